/*
 * Provides the Milvus connection type. The form collects host, port, optional database,
 * credentials and a TLS switch, and createClient turns those values into a gRPC URI plus a token
 * for MilvusVectorStoreClient. testConnection builds a client, lists databases as its probe and
 * rewrites any failure through MilvusErrors. getPersistentData stores the raw form values, and
 * restoreClient rebuilds the client through createClient, so the URI and token are derived again
 * on each restore.
 */
package com.mivelor.server.plugin.vectorstore.builtin;

import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.plugin.vectorstore.VectorStoreProvider;

import io.milvus.v2.service.database.response.ListDatabasesResp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Milvus vector-store provider (gRPC SDK).
 *
 * <p>Connections authenticate with a Milvus token (explicit or built from
 * username and password). The database field is optional; leaving it empty
 * connects at the instance level.
 */
@Component
public class MilvusProvider implements VectorStoreProvider {

    private static final Logger log = LoggerFactory.getLogger(MilvusProvider.class);

    @Override public String getId() { return "MILVUS_TOKEN"; }
    @Override public String getDataSourceType() { return "MILVUS"; }
    @Override public String getDisplayName() { return "Milvus"; }

    @Override
    public String getDescription() {
        return "Milvus 向量数据库 (gRPC SDK，collection 级向量检索)";
    }

    @Override public int getPriority() { return 70; }
    @Override public boolean isAvailable() { return true; }

    /**
     * The TLS select uses the string values "false" and "true", which isTruthy accepts. The schema
     * has no token field, so buildToken falls back to username and password unless a caller adds a
     * token key.
     */
    @Override
    public AuthProviderExtension.AuthFormSchema getFormSchema() {
        return new AuthProviderExtension.AuthFormSchema(java.util.List.of(
                AuthProviderExtension.FormField.text("host", "主机地址").required()
                        .placeholder("如 c-xxxx.milvus.aliyuncs.com 或 localhost"),
                AuthProviderExtension.FormField.text("port", "端口").required()
                        .defaultValue("19530").placeholder("Milvus gRPC 端口"),
                AuthProviderExtension.FormField.text("database", "数据库名")
                        .placeholder("留空连接整个实例（默认 default 库）"),
                AuthProviderExtension.FormField.text("username", "用户名").required().placeholder("默认 root"),
                AuthProviderExtension.FormField.password("password", "密码").required(),
                AuthProviderExtension.FormField.select("tls", "启用 TLS（公网实例建议开启）")
                        .options(java.util.List.of(
                                new AuthProviderExtension.SelectOption("关闭", "false"),
                                new AuthProviderExtension.SelectOption("开启", "true")))
                        .defaultValue("false")
        ), true);
    }

    /** Builds the gRPC URI the SDK expects: {@code scheme://host:port}. */
    public static String normalizeUri(String host, String port, boolean tls) {
        // The host must be non-null; createClient rejects a null or blank host before calling
        // here.
        String h = host.trim();
        if (!h.startsWith("http://") && !h.startsWith("https://")) {
            h = (tls ? "https://" : "http://") + h;
        }
        String afterScheme = h.substring(h.indexOf("://") + 3);
        if (!afterScheme.contains(":") && port != null && !port.isBlank()) {
            h = h + ":" + port.trim();
        }
        return h;
    }

    /**
     * Resolves the credential token: explicit {@code token} field wins, otherwise
     * {@code username:password}, with an empty password when none is given.
     */
    static String buildToken(Map<String, Object> formData) {
        // A non-blank token takes precedence and is trimmed. Otherwise the username is required
        // and is joined unchanged with the password, so root and secret give root:secret, and a
        // missing password gives root:.
        Object explicit = formData.get("token");
        if (explicit != null && !explicit.toString().isBlank()) {
            return explicit.toString().trim();
        }
        Object username = formData.get("username");
        Object password = formData.get("password");
        if (username == null || username.toString().isBlank()) {
            throw new IllegalArgumentException("Milvus 连接缺少用户名（或 API Key）");
        }
        return username + ":" + (password != null ? password.toString() : "");
    }

    @Override
    public VectorStoreClient createClient(Map<String, Object> formData) throws Exception {
        String host = (String) formData.get("host");
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("Milvus 连接缺少主机地址");
        }
        // getOrDefault supplies 19530 only when the port key is absent, and String.valueOf also
        // accepts a numeric port value.
        String port = String.valueOf(formData.getOrDefault("port", "19530"));
        boolean tls = isTruthy(formData.get("tls"));
        // The database is passed to MilvusVectorStoreClient exactly as given, including null or
        // blank.
        String database = (String) formData.get("database");
        String uri = normalizeUri(host, port, tls);
        String token = buildToken(formData);
        log.info("Creating Milvus client: uri={}, database={}", uri, database);
        return new MilvusVectorStoreClient(uri, token, database);
    }

    /**
     * Accepts a Boolean directly, or the strings true and on in any case; every other value, such
     * as 1 or yes, counts as false.
     */
    private static boolean isTruthy(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean b) return b;
        return "true".equalsIgnoreCase(v.toString()) || "on".equalsIgnoreCase(v.toString());
    }

    @Override
    public ProjectResponse testConnection(Map<String, Object> formData) throws Exception {
        // try-with-resources closes the client before the catch runs. createClient's own
        // IllegalArgumentException for a missing host or username is caught and rewrapped as well,
        // with the original kept as the cause.
        try (VectorStoreClient client = createClient(formData)) {
            ListDatabasesResp resp = client.getNativeClient().listDatabases();
            String db = client.getDefaultDatabase();
            String name = (db == null || db.isBlank()) ? "(整个实例)" : db;
            // A null database list is reported as zero databases instead of failing.
            int dbCount = resp.getDatabaseNames() != null ? resp.getDatabaseNames().size() : 0;
            return ProjectResponse.of(name, "Milvus", "Milvus",
                    "Milvus 连接成功，实例共 " + dbCount + " 个 database");
        } catch (Exception e) {
            throw new RuntimeException(MilvusErrors.friendly(e), e);
        }
    }

    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        // Raw values are stored rather than the derived URI or token, so restoreClient rebuilds
        // both with the current rules. tls is written only when truthy, as "true", and an absent
        // key reads back as off. Missing fields are stored as null values.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("host", (String) formData.get("host"));
        data.put("port", String.valueOf(formData.getOrDefault("port", "19530")));
        data.put("database", (String) formData.get("database"));
        data.put("username", (String) formData.get("username"));
        data.put("password", (String) formData.get("password"));
        Object tls = formData.get("tls");
        if (isTruthy(tls)) data.put("tls", "true");
        Object token = formData.get("token");
        if (token != null && !token.toString().isBlank()) {
            data.put("token", token.toString());
        }
        return data;
    }

    @Override
    public VectorStoreClient restoreClient(Map<String, String> persistentData) throws Exception {
        // The copy widens the String map to Object values so createClient reads it like submitted
        // form data.
        Map<String, Object> formData = new LinkedHashMap<>(persistentData);
        return createClient(formData);
    }
}

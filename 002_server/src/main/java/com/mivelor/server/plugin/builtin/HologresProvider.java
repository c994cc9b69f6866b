/*
 * Connects to Hologres through the standard PostgreSQL JDBC driver, with the AccessKey pair passed
 * in as the credentials. createClient reads host, port, database and the key pair from the form
 * and builds a jdbc:postgresql URL with fixed timeouts. It wraps that URL in a
 * DefaultDataSourceClient. testConnection builds a client, runs one query for the current database
 * and user, and closes everything through try-with-resources. getPersistentData saves the same
 * five fields, and restoreClient sends them back through createClient.
 */
package com.mivelor.server.plugin.builtin;

import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.AuthProviderExtension.AuthFormSchema;
import com.mivelor.server.plugin.AuthProviderExtension.FormField;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.DataSourceProvider;
import com.mivelor.server.plugin.DefaultDataSourceClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Hologres 数据源 Provider — 阿里云实时数仓
 *
 * <p>Hologres 兼容 PostgreSQL 协议，使用标准 PG JDBC Driver 并通过阿里云 AccessKey
 * 进行认证。</p>
 */
@Component
public class HologresProvider implements DataSourceProvider {

    private static final Logger log = LoggerFactory.getLogger(HologresProvider.class);

    @Override
    public String getId() {
        return "HOLOGRES_AK_SK";
    }

    @Override
    public String getDataSourceType() {
        return "HOLOGRES";
    }

    @Override
    public String getDisplayName() {
        return "Hologres";
    }

    @Override
    public String getDescription() {
        return "阿里云 Hologres 实时数仓 (PostgreSQL 兼容, AK/SK 认证)";
    }

    @Override
    public int getPriority() {
        return 80;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public AuthFormSchema getFormSchema() {
        return new AuthFormSchema(
                List.of(
                        FormField.text("host", "主机地址")
                                .required().placeholder("Hologres 实例域名"),
                        FormField.text("port", "端口")
                                .required().defaultValue("80")
                                .placeholder("从控制台网络信息获取"),
                        FormField.text("database", "数据库名")
                                .required(),
                        FormField.text("accessKeyId", "AccessKey ID")
                                .required(),
                        FormField.password("accessKeySecret", "AccessKey Secret")
                                .required()
                ),
                true
        );
    }

    @Override
    public DataSourceClient createClient(Map<String, Object> formData) throws Exception {
        String host = (String) formData.get("host");
        // String.valueOf turns a numeric port such as Integer 80 into "80", and a missing key
        // gives "80". A key present with a null value makes getOrDefault return null, which
        // becomes the text "null".
        String port = String.valueOf(formData.getOrDefault("port", "80"));
        String database = (String) formData.get("database");
        String accessKeyId = (String) formData.get("accessKeyId");
        String accessKeySecret = (String) formData.get("accessKeySecret");

        String jdbcUrl = String.format(
                "jdbc:postgresql://%s:%s/%s?connectTimeout=10&loginTimeout=10&socketTimeout=310",
                requireUrlSafe("host", host), requireUrlSafe("port", port),
                URLEncoder.encode(database, StandardCharsets.UTF_8));

        // Only host, port and database are logged; the key pair is left out.
        log.info("Creating Hologres client: host={}, port={}, database={}", host, port, database);

        return new DefaultDataSourceClient("HOLOGRES", jdbcUrl, accessKeyId, accessKeySecret,
                database, "org.postgresql.Driver");
    }

    @Override
    public ProjectResponse testConnection(Map<String, Object> formData) throws Exception {
        // The cast holds because createClient always returns a DefaultDataSourceClient. Resources
        // close in reverse order: result set, statement, connection, client. Connection or query
        // failures propagate to the caller.
        try (DataSourceClient client = createClient(formData);
             Connection conn = ((DefaultDataSourceClient) client).getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT current_database() AS name, current_user AS owner")) {
            if (rs.next()) {
                String dbName = rs.getString("name");
                String owner = rs.getString("owner");
                return ProjectResponse.of(dbName, owner, "Hologres", "Hologres 实例连接成功");
            }
            // A query that returns no row still counts as a connection, with "unknown" for both
            // name and owner.
            return ProjectResponse.of("unknown", "unknown", "Hologres", "Hologres 连接成功但无法读取信息");
        }
    }

    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        // LinkedHashMap keeps the insertion order of the fields. The port is stored as text with
        // the same "80" default as createClient, so a restore rebuilds an identical URL.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("host", (String) formData.get("host"));
        data.put("port", String.valueOf(formData.getOrDefault("port", "80")));
        data.put("database", (String) formData.get("database"));
        data.put("accessKeyId", (String) formData.get("accessKeyId"));
        data.put("accessKeySecret", (String) formData.get("accessKeySecret"));
        return data;
    }

    /**
     * (?s) lets "." match line breaks, so a delimiter anywhere in multi-line input is still found.
     * The class rejects / ? # & = @, backslash and any whitespace; for example "h/x" as host
     * throws "Invalid host". A null value passes unchanged and String.format then writes "null".
     */
    private static String requireUrlSafe(String name, String value) {
        if (value != null && value.matches("(?s).*[/?#&=@\\\\\\s].*")) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return value;
    }

    /**
     * Saved values are already strings, so String.valueOf on the port leaves them as they are.
     */
    @Override
    public DataSourceClient restoreClient(Map<String, String> persistentData) throws Exception {
        Map<String, Object> formData = new LinkedHashMap<>(persistentData);
        return createClient(formData);
    }
}

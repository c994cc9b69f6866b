/*
 * Provides StarRocks as a data source, reached over the MySQL wire protocol with the MySQL
 * Connector/J driver. The form collects host, port (9030 by default), an optional database, user
 * and password. createClient checks and encodes these into a JDBC URL, then wraps it in a
 * DefaultDataSourceClient. testConnection opens that client and reads back the current database
 * and user. restoreClient passes the saved fields through createClient again, so the host and port
 * checks also run on restore.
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
 * StarRocks 数据源提供者
 * <p>
 * 通过 MySQL 兼容协议连接 StarRocks 数据库。
 * 实现 DataSourceProvider 接口。
 */
@Component
public class StarRocksProvider implements DataSourceProvider {

    private static final Logger log = LoggerFactory.getLogger(StarRocksProvider.class);

    @Override
    public String getId() {
        return "STARROCKS_PASSWORD";
    }

    @Override
    public String getDataSourceType() {
        return "STARROCKS";
    }

    @Override
    public String getDisplayName() {
        return "StarRocks";
    }

    @Override
    public String getDescription() {
        return "StarRocks MPP OLAP 数据库 (MySQL 兼容协议)";
    }

    @Override
    public int getPriority() {
        return 75;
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
                                .required()
                                .placeholder("StarRocks FE 节点地址"),
                        FormField.text("port", "端口")
                                .required()
                                .defaultValue("9030")
                                .placeholder("FE MySQL 协议端口"),
                        FormField.text("database", "数据库名")
                                .placeholder("留空连接整个实例（浏览全部数据库）"),
                        FormField.text("username", "用户名")
                                .required(),
                        FormField.password("password", "密码")
                                .required()
                ),
                true
        );
    }

    @Override
    public DataSourceClient createClient(Map<String, Object> formData) throws Exception {
        String host = (String) formData.get("host");
        // getOrDefault applies only when the key is absent; a key present with null becomes the
        // text "null", which portComponent rejects.
        String port = String.valueOf(formData.getOrDefault("port", "9030"));
        String database = (String) formData.get("database");
        String username = (String) formData.get("username");
        String password = (String) formData.get("password");

        String jdbcUrl = String.format(
                "jdbc:mysql://%s:%s/%s?useSSL=false&characterEncoding=utf8&useUnicode=true" +
                "&connectTimeout=10000&socketTimeout=310000",
                hostComponent(host), portComponent(port), databaseComponent(database));

        // Logs only host, port and database, never the username or password.
        log.info("Creating StarRocks client: host={}, port={}, database={}", host, port, database);

        // The database name is passed unencoded here; only the URL copy is percent-encoded.
        return new DefaultDataSourceClient("STARROCKS", jdbcUrl, username, password, database,
                "com.mysql.cj.jdbc.Driver");
    }

    private static String hostComponent(String host) {
        // Rejects any character that could end the host part or inject URL parts or parameters,
        // such as path, query, fragment, separators and @. Whitespace and control characters are
        // also rejected. The host is not trimmed.
        if (host == null || host.isBlank() || host.chars().anyMatch(c ->
                "/?#&,;=@()\\".indexOf(c) >= 0 || Character.isWhitespace(c) || Character.isISOControl(c))) {
            throw new IllegalArgumentException("Invalid StarRocks host: " + host);
        }
        return host;
    }

    private static String portComponent(String port) {
        int value;
        try {
            // Trims before parsing and returns the parsed number, so " 09030 " becomes "9030".
            // Values outside 1–65535, such as 0 or 70000, are rejected.
            value = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid StarRocks port: " + port);
        }
        if (value < 1 || value > 65535) {
            throw new IllegalArgumentException("Invalid StarRocks port: " + port);
        }
        return String.valueOf(value);
    }

    private static String databaseComponent(String database) {
        if (database == null) {
            return "";
        }
        // URLEncoder uses form encoding, which turns spaces into "+", while a literal "+" is
        // already encoded as %2B. Replacing "+" therefore only changes spaces: "a b+c" becomes
        // a%20b%2Bc.
        return URLEncoder.encode(database, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public ProjectResponse testConnection(Map<String, Object> formData) throws Exception {
        // The cast holds because createClient always returns a DefaultDataSourceClient.
        // Try-with-resources closes the result set, statement, connection and client in reverse
        // order.
        try (DataSourceClient client = createClient(formData);
                Connection conn = ((DefaultDataSourceClient) client).getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT DATABASE() AS name, CURRENT_USER() AS owner")) {
            if (rs.next()) {
                String dbName = rs.getString("name");
                // DATABASE() is null when the URL names no database, so a whole-instance label is
                // shown instead.
                if (dbName == null || dbName.isBlank()) dbName = "(整个实例)";
                String owner = rs.getString("owner");
                return ProjectResponse.of(dbName, owner, "StarRocks", "StarRocks 连接成功");
            }
            // Reached only if the query returns no row; the connection itself still worked.
            return ProjectResponse.of("unknown", "unknown", "StarRocks", "StarRocks 连接成功但无法读取信息");
        }
    }

    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("host", (String) formData.get("host"));
        // Uses the same port default as createClient, so a restored client gets the same URL.
        data.put("port", String.valueOf(formData.getOrDefault("port", "9030")));
        data.put("database", (String) formData.get("database"));
        data.put("username", (String) formData.get("username"));
        data.put("password", (String) formData.get("password"));
        return data;
    }

    @Override
    public DataSourceClient restoreClient(Map<String, String> persistentData) throws Exception {
        // Widened to a mutable Object map because createClient reads the form-data shape.
        Map<String, Object> formData = new LinkedHashMap<>(persistentData);
        return createClient(formData);
    }
}

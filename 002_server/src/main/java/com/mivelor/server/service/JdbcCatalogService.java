/*
 * Reads database metadata and sample rows over JDBC and turns them into catalog tree nodes, schema
 * and column lists, and query-result DTOs. Every method that touches the database casts the client
 * to DefaultDataSourceClient and opens its own connection. Each connection is closed through
 * try-with-resources, so none outlives a call. Trees come from information_schema queries:
 * HOLOGRES gives database → schema → "Tables" group → table. STARROCKS gives database → "Tables"
 * group → table, or one such branch per database when none is named. Failures are logged and
 * become error nodes, empty lists or an empty result instead of exceptions.
 */
package com.mivelor.server.service;

import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.ColumnDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.DefaultDataSourceClient;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Catalog Service for JDBC data sources (Hologres/StarRocks).
 */
@Service
public class JdbcCatalogService {

    private static final Logger log = LoggerFactory.getLogger(JdbcCatalogService.class);

    /**
     * Error nodes use the "table-group" type with an empty child list, so they show as a leaf
     * whose label carries the readable error.
     */
    private static CatalogNodeDTO catalogErrorNode(String id, Exception e) {
        CatalogNodeDTO node = new CatalogNodeDTO(id,
                "加载失败: " + friendlyCatalogError(e), "table-group");
        node.setChildren(List.of());
        return node;
    }

    /** 沿 cause 链识别连接超时，给出可读提示 */
    static String friendlyCatalogError(Exception e) {
        // Walks the whole cause chain, so an SQLException wrapping a SocketTimeoutException still
        // yields the fixed unreachable-host message. The two driver exceptions are matched by
        // simple class name rather than by type.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException || t instanceof ConnectException
                    || "CommunicationsException".equals(t.getClass().getSimpleName())
                    || "SQLTransientConnectionException".equals(t.getClass().getSimpleName())) {
                return "无法连接到数据库（主机不可达或连接超时）";
            }
        }
        // Otherwise the top-level message is used, falling back to the class name when the message
        // is null.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Doubles embedded double quotes so the name stays inside a quoted identifier. */
    private static String escapeIdentifier(String name) {
        // Example: my"table becomes my""table; null passes through as null.
        return name == null ? null : name.replace("\"", "\"\"");
    }

    /** Wraps the name in the driver's identifier quote, doubling any embedded quote. */
    private static String quoteIdentifier(String name, String quote) {
        // A null or blank quote falls back to a double quote; blank also covers the single space
        // JDBC reports when a driver has no identifier quoting. Example with a backtick: a`b
        // becomes `a``b`.
        String q = (quote == null || quote.isBlank()) ? "\"" : quote.trim();
        return q + name.replace(q, q + q) + q;
    }

    /**
     * Build the catalog tree rooted at a database node.
     *
     *   database
     *   └── schema (Hologres) / table-group (StarRocks)
     *       └── table
     */
    public CatalogNodeDTO buildCatalogTree(DataSourceClient client, String database, String connectionId) {
        String dsType = client.getDataSourceType();
        // A null database falls back to the client's default, and that name is then used for node
        // ids, labels and queries.
        String dbName = database != null ? database : client.getDefaultDatabase();

        // Database node: represents the connected cluster / database
        CatalogNodeDTO root = new CatalogNodeDTO("database:" + dbName, dbName, "database");
        root.setIsExpanded(true);
        root.setMetadata(Map.of("dataSourceType", dsType, "database", dbName));

        try {
            // Types other than HOLOGRES and STARROCKS get a database node with no children set.
            if ("HOLOGRES".equals(dsType)) {
                root.setChildren(buildSchemaTree(client, dbName, connectionId));
            } else if ("STARROCKS".equals(dsType)) {
                // When a specific database is given, show its tables directly.
                // Otherwise list all databases as child nodes.
                if (dbName != null && !dbName.isEmpty()) {
                    root.setChildren(buildTableGroupTree(client, dbName, connectionId));
                } else {
                    root.setChildren(buildDatabaseTree(client, connectionId));
                }
            }
        } catch (Exception e) {
            // Anything the branch builders let escape, such as a failed client cast, lands here
            // and replaces the children with a single error node.
            log.error("Failed to build catalog tree for {} database={}", dsType, dbName, e);
            root.setChildren(List.of(catalogErrorNode(dbName + ":error", e)));
        }

        return root;
    }

    /**
     * Build schema -> table-group tree for Hologres (Postgres-compatible).
     */
    private List<CatalogNodeDTO> buildSchemaTree(DataSourceClient client, String dbName, String connectionId) {
        List<CatalogNodeDTO> schemaNodes = new ArrayList<>();

        try {
            // This connection stays open while loadTablesForSchema opens its own for each schema,
            // so two connections are held at once per schema row.
            try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT schema_name FROM information_schema.schemata WHERE schema_name NOT IN " +
                         "('pg_catalog', 'information_schema', 'pg_toast', 'hologres', 'hologres_statistic', 'hg_internal', 'hg_recyclebin') " +
                         "AND schema_name NOT LIKE 'pg_temp%' AND schema_name NOT LIKE 'pg_toast%' " +
                         "ORDER BY schema_name")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String schemaName = rs.getString("schema_name");
                    // Ids take the form schema:db:schema, e.g. schema:sales:public.
                    CatalogNodeDTO schemaNode = new CatalogNodeDTO("schema:" + dbName + ":" + schemaName, schemaName, "schema");
                    schemaNode.setMetadata(Map.of("dataSourceType", "HOLOGRES", "database", dbName, "schema", schemaName));

                    // Add a "Tables" child node holding the schema's tables
                    List<CatalogNodeDTO> tableNodes = loadTablesForSchema(client, dbName, schemaName, connectionId);
                    // The group id uses only the schema name. A table-load failure for one schema
                    // becomes an error node under this group alone, and the remaining schemas
                    // still load.
                    CatalogNodeDTO tableGroup = new CatalogNodeDTO("table-group:" + schemaName, "Tables", "table-group");
                    tableGroup.setChildren(tableNodes);
                    schemaNode.setChildren(List.of(tableGroup));

                    schemaNodes.add(schemaNode);
                }
            }
            return schemaNodes;
        } catch (SQLException e) {
            log.error("Failed to load schemas for {}", dbName, e);
            // A failure of the schema query itself replaces the whole list with one error node,
            // which becomes the database's only child.
            return List.of(catalogErrorNode(dbName + ":error", e));
        }
    }

    /**
     * Build table-group tree for StarRocks when a specific database is selected.
     * Lists tables directly without schema nesting.
     */
    private List<CatalogNodeDTO> buildTableGroupTree(DataSourceClient client, String dbName, String connectionId) {
        // A null schema makes the table query filter on the database name and leaves the schema
        // out of node ids.
        List<CatalogNodeDTO> tables = loadTablesForSchema(client, dbName, null, connectionId);
        CatalogNodeDTO tableGroup = new CatalogNodeDTO("table-group:" + dbName, "Tables", "table-group");
        tableGroup.setChildren(tables);
        return List.of(tableGroup);
    }

    /**
     * List all schemas for the given database / cluster.
     */
    public List<String> listSchemas(DataSourceClient client, String database) {
        List<String> schemas = new ArrayList<>();

        // The database argument appears only in the log message; the query lists the schemas of
        // whatever database the connection points to, excluding sys as well. On error, the caller
        // gets the names read before the failure, possibly none.
        try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT schema_name FROM information_schema.schemata WHERE schema_name NOT IN " +
                     "('pg_catalog', 'information_schema', 'pg_toast', 'hologres', 'hologres_statistic', 'hg_internal', 'hg_recyclebin', 'sys') " +
                     "AND schema_name NOT LIKE 'pg_temp%' AND schema_name NOT LIKE 'pg_toast%' " +
                     "ORDER BY schema_name")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                schemas.add(rs.getString("schema_name"));
            }
        } catch (SQLException e) {
            log.error("Failed to list schemas for {}", database, e);
        }

        return schemas;
    }

    /**
     * Load table nodes of one schema (Hologres) or database (StarRocks, schema == null).
     * On failure returns a single error node.
     */
    private List<CatalogNodeDTO> loadTablesForSchema(DataSourceClient client, String dbName, String schema, String connectionId) {
        List<CatalogNodeDTO> tableNodes = new ArrayList<>();

        try {
            try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT table_name, table_type FROM information_schema.tables " +
                         "WHERE table_schema = ? ORDER BY table_name")) {
                // For Hologres, schema is the actual schema name; for StarRocks, we use dbName as schema param
                String schemaParam = schema != null ? schema : dbName;
                // Example: with schema null and dbName ods, the filter is table_schema = 'ods'.
                ps.setString(1, schemaParam);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String tableName = rs.getString("table_name");
                    String tableType = rs.getString("table_type");

                    // Ids read table:db:schema:table when a schema is given, e.g.
                    // table:sales:public:orders, and table:db:table otherwise, e.g.
                    // table:ods:orders.
                    CatalogNodeDTO tableNode = new CatalogNodeDTO(
                            "table:" + dbName + ":" + (schema != null ? schema + ":" : "") + tableName,
                            tableName, "table");
                    // Map.of rejects null values, hence the defaults for schema and tableType.
                    // Without a schema, the schema entry repeats the database name, and
                    // previewTable omits a schema that equals the database.
                    tableNode.setMetadata(Map.of(
                            "dataSourceType", client.getDataSourceType(),
                            "database", dbName,
                            "schema", schema != null ? schema : dbName,
                            "tableType", tableType != null ? tableType : "BASE TABLE"
                    ));
                    tableNodes.add(tableNode);
                }
            }
            return tableNodes;
        } catch (SQLException e) {
            log.error("Failed to load tables for {}.{}", dbName, schema, e);
            // Example: database ods with a null schema gives the error id ods::tables:error.
            return List.of(catalogErrorNode(dbName + ":" + (schema != null ? schema : "") + ":tables:error", e));
        }
    }

    /**
     * Build database-level nodes for StarRocks (used when no specific db is given).
     */
    private List<CatalogNodeDTO> buildDatabaseTree(DataSourceClient client, String connectionId) {
        List<CatalogNodeDTO> dbNodes = new ArrayList<>();
        // As in the schema tree, the outer connection stays open while each database's tables load
        // on a separate connection.
        try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection();
             Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(
                    "SELECT SCHEMA_NAME FROM information_schema.schemata " +
                    "WHERE SCHEMA_NAME NOT IN ('information_schema', '_statistics_', 'sys') " +
                    "ORDER BY SCHEMA_NAME");
            while (rs.next()) {
                String db = rs.getString("SCHEMA_NAME");
                CatalogNodeDTO dbNode = new CatalogNodeDTO("database:" + db, db, "database");
                dbNode.setMetadata(Map.of("dataSourceType", "STARROCKS", "database", db));

                // Same layout as the single-database view: tables under a "Tables" group node
                List<CatalogNodeDTO> tables = loadTablesForSchema(client, db, null, connectionId);
                // Unlike the single-database branch, this group also carries metadata naming its
                // database.
                CatalogNodeDTO tableGroup = new CatalogNodeDTO("table-group:" + db, "Tables", "table-group");
                tableGroup.setChildren(tables);
                tableGroup.setMetadata(Map.of("dataSourceType", "STARROCKS", "database", db));

                dbNode.setChildren(List.of(tableGroup));
                dbNodes.add(dbNode);
            }
        } catch (SQLException e) {
            log.error("Failed to build StarRocks database tree", e);
            // Only a failure of the database listing replaces the whole list; per-database table
            // failures remain error nodes inside their own branch.
            return List.of(catalogErrorNode("databases:error", e));
        }
        return dbNodes;
    }

    /**
     * Load tables for a specific schema (public wrapper).
     */
    public List<CatalogNodeDTO> loadTablesPublic(DataSourceClient client, String database, String schema) {
        // No connection id is passed on, and loadTablesForSchema does not use it to build the
        // nodes.
        return loadTablesForSchema(client, database, schema, null);
    }

    /**
     * Preview table data via SELECT * FROM table LIMIT n (limit clamped to 1..500).
     * Uses double-quoted identifiers first, then falls back to the driver's identifier quote.
     */
    public QueryResultDTO previewTable(DataSourceClient client, String database, String schema, String tableName, int limit) {
        // Build qualified table name: "schema"."table" or just "table"
        String schemaPart = (schema != null && !schema.isEmpty() && !schema.equals(database)) ? "\"" + escapeIdentifier(schema) + "\"." : "";
        // The limit is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500. Example: schema
        // public, table orders and limit 1000 give SELECT * FROM "public"."orders" LIMIT 500. The
        // schema is left out when it is empty or equals the database name.
        String sql = "SELECT * FROM " + schemaPart + "\"" + escapeIdentifier(tableName) + "\" LIMIT " + Math.min(Math.max(limit, 1), 500);
        try {
            try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection();
                 Statement stmt = conn.createStatement()) {
                // Each attempt may run for up to 30 seconds before the driver cancels it.
                stmt.setQueryTimeout(30);
                ResultSet rs = stmt.executeQuery(sql);
                return extractResult(rs);
            }
        } catch (SQLException e) {
            // Retry with the driver's identifier quote if the first attempt fails
            try {
                try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection();
                     Statement stmt = conn.createStatement()) {
                    stmt.setQueryTimeout(30);
                    String quote = conn.getMetaData().getIdentifierQuoteString();
                    // Same statement shape, but quoteIdentifier uses the driver's quote string,
                    // e.g. a backtick, and doubles that quote inside names.
                    String fallback = "SELECT * FROM " + (schema != null && !schema.isEmpty() && !schema.equals(database) ? quoteIdentifier(schema, quote) + "." : "") + quoteIdentifier(tableName, quote) + " LIMIT " + Math.min(Math.max(limit, 1), 500);
                    ResultSet rs = stmt.executeQuery(fallback);
                    return extractResult(rs);
                }
            } catch (SQLException e2) {
                // Only the second failure is logged and the first exception is dropped. The caller
                // gets an empty result with zero rows rather than an error.
                log.error("Preview failed for {}.{}", database, tableName, e2);
                QueryResultDTO err = new QueryResultDTO();
                err.setColumns(Collections.emptyList());
                err.setRows(Collections.emptyList());
                err.setRowCount(0);
                return err;
            }
        }
    }

    /**
     * Extract QueryResultDTO from a ResultSet, reading at most 500 rows.
     */
    private QueryResultDTO extractResult(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        for (int i = 1; i <= columnCount; i++) {
            QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
            // Names come from column labels, so aliases show up, and rows are keyed the same way.
            col.setName(metaData.getColumnLabel(i));
            col.setType(metaData.getColumnTypeName(i));
            col.setOdpsType(metaData.getColumnTypeName(i));
            columns.add(col);
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        int rowCount = 0;
        // Caps rows at 500 whatever the statement asked for; previewTable never asks for more.
        while (rs.next() && rowCount < 500) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                Object value = rs.getObject(i);
                // Long and BigInteger values are returned as strings, e.g. 9007199254740993
                // becomes "9007199254740993"; Timestamps use their toString form.
                if (value instanceof Long || value instanceof BigInteger) {
                    value = String.valueOf(value);
                }
                if (value instanceof Timestamp) {
                    value = value.toString();
                }
                if (value instanceof byte[]) {
                    // Binary values are replaced by a size marker, so a 12-byte value becomes
                    // [BLOB:12 bytes] and its contents are never returned.
                    value = "[BLOB:" + ((byte[]) value).length + " bytes]";
                }
                // Two columns with the same label share one key, so the later column's value
                // overwrites the earlier one in that row.
                row.put(metaData.getColumnLabel(i), value);
            }
            rows.add(row);
            rowCount++;
        }

        QueryResultDTO result = new QueryResultDTO();
        result.setColumns(columns);
        result.setRows(rows);
        // rowCount equals the number of rows read, never above 500.
        result.setRowCount(rowCount);
        return result;
    }

    /**
     * Get columns for a specific table.
     */
    public List<ColumnDTO> getTableColumns(DataSourceClient client, String database, String schema, String tableName) {
        List<ColumnDTO> columns = new ArrayList<>();
        try (Connection conn = ((com.mivelor.server.plugin.DefaultDataSourceClient) client).getConnection()) {
            // The database is passed as catalog and, when schema is null, as the schema pattern
            // too. The null column pattern asks for every column; schema and table arguments are
            // JDBC patterns, where _ and % match any characters.
            String catalogParam = database;
            String schemaParam = schema != null ? schema : database;
            String tableParam = tableName;
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet rs = metaData.getColumns(catalogParam, schemaParam, tableParam, null);
            while (rs.next()) {
                ColumnDTO col = new ColumnDTO();
                col.setName(rs.getString("COLUMN_NAME"));
                col.setType(rs.getString("TYPE_NAME"));
                col.setComment(rs.getString("REMARKS"));
                // Nullable is true only for YES; NO and the empty string that JDBC uses for
                // unknown both give false.
                col.setNullable("YES".equals(rs.getString("IS_NULLABLE")));
                columns.add(col);
            }
        } catch (SQLException e) {
            // On failure the caller gets the columns read so far, possibly none, and no error
            // reaches it.
            log.error("Failed to load columns for {}.{}.{}", database, schema, tableName, e);
        }
        return columns;
    }
}

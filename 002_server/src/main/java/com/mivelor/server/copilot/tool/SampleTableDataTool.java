/*
 * Returns sample rows from a table, choosing the path by connection type. Vector-store connections
 * go to the Milvus collection preview and JDBC connections to the catalog table preview. Any other
 * connection is treated as MaxCompute: it first tries a direct table read and, if that throws,
 * builds a backtick-quoted SELECT with LIMIT and runs it through the SQL service. The row limit is
 * clamped once before branching, and every success payload carries a "method" label naming the
 * path that produced it.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.Odps;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.tool.SqlToolService;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcCatalogService;
import com.mivelor.server.service.TableService;
import com.mivelor.server.service.milvus.MilvusCatalogService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sample rows from a table.
 *
 * <p>Strategy for MaxCompute:
 * <ol>
 *   <li>Try {@code tableService.previewTableData()} — fetches rows via Table.read()</li>
 *   <li>Fallback: SQL sampling path</li>
 * </ol>
 */
@Component
public class SampleTableDataTool implements ToolDef {

    private static final Logger log = LoggerFactory.getLogger(SampleTableDataTool.class);
    /**
     * The shared mapper builds the parameter schema and serializes every success payload into the
     * JSON string handed to ToolResult.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SqlToolService sqlSvc;
    private final ConnectionService connectionService;
    private final TableService tableService;
    private final JdbcCatalogService jdbcCatalogService;
    private final MilvusCatalogService milvusCatalogService;

    public SampleTableDataTool(SqlToolService sqlSvc, ConnectionService connectionService, TableService tableService,
                               JdbcCatalogService jdbcCatalogService, MilvusCatalogService milvusCatalogService) {
        this.sqlSvc = sqlSvc;
        this.connectionService = connectionService;
        this.tableService = tableService;
        this.jdbcCatalogService = jdbcCatalogService;
        this.milvusCatalogService = milvusCatalogService;
    }

    @Override public String getId() { return "sampleTableData"; }

    @Override
    public String getDescription() {
        return "Sample rows from a table to preview data shape and values. "
             + "MaxCompute/ODPS + Hologres/StarRocks: table name. "
             + "Milvus: pass the collection name — previews rows via a no-filter query.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        var schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        var props = schema.putObject("properties");
        props.putObject("table").put("type", "string").put("description", "Table name, optionally project.table");
        // The 1-50 range and the default of 10 are enforced in execute, not by the schema, so
        // out-of-range values are clamped rather than rejected.
        props.putObject("limit").put("type", "integer").put("description", "Number of rows (1-50, default 10)");
        var cols = props.putObject("columns");
        cols.put("type", "array");
        cols.putObject("items").put("type", "string");
        // Only the MaxCompute SQL fallback honours this list; the Milvus, JDBC and table.read()
        // paths always return every column.
        cols.put("description", "Columns to select (default: all)");
        schema.putArray("required").add("table");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        String tableArg = ToolDef.extractString(args, "table", "table");
        if (tableArg == null || tableArg.isBlank()) {
            return ToolResult.error("Parameter 'table' is required");
        }

        var extra = CopilotToolExtra.from(context);
        // A null project name is rejected here, but a blank one passes; the vector-store and JDBC
        // branches then use the client's default database.
        if (extra.connectionId() == null || extra.projectName() == null) {
            return ToolResult.error("No connection context available");
        }

        // asInt(10) yields 10 for values Jackson cannot convert. The clamp then maps 0 or
        // negatives to 1 and anything above 50 to 50, so 200 becomes 50.
        int limit = args.has("limit") ? args.get("limit").asInt(10) : 10;
        limit = Math.max(1, Math.min(50, limit));

        // Vector-store branch — preview rows via a no-filter query
        if (connectionService.isVectorStoreConnection(extra.connectionId())) {
            try {
                VectorStoreClient client = connectionService.getVectorStoreClient(extra.connectionId());
                String db = (extra.projectName() != null && !extra.projectName().isBlank())
                        ? extra.projectName() : client.getDefaultDatabase();
                QueryResultDTO dto = milvusCatalogService.previewCollection(client, db, tableArg, limit);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("columns", dto.getColumns());
                result.put("rows", dto.getRows());
                result.put("rowCount", dto.getRowCount());
                result.put("method", "milvus.query()");
                return ToolResult.success("sampleTableData", MAPPER.writeValueAsString(result));
            } catch (Exception e) {
                // Some exceptions have a null message, so toString() is used to keep the error
                // text non-empty.
                return ToolResult.error("QUERY_FAILED: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }

        // JDBC branch (Hologres/StarRocks)
        if (connectionService.isJdbcConnection(extra.connectionId())) {
            try {
                DataSourceClient client = connectionService.getDataSourceClient(extra.connectionId());
                String dsType = connectionService.getDataSourceType(extra.connectionId());
                String database = (extra.projectName() != null && !extra.projectName().isBlank())
                        ? extra.projectName() : client.getDefaultDatabase();

                String schema = null;
                // Other JDBC types pass a null schema, leaving the choice to previewTable.
                if ("HOLOGRES".equals(dsType)) {
                    // Hologres tables are read from the public schema
                    schema = "public";
                }

                QueryResultDTO dto = jdbcCatalogService.previewTable(client, database, schema, tableArg, limit);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("columns", dto.getColumns());
                result.put("rows", dto.getRows());
                result.put("rowCount", dto.getRowCount());
                result.put("method", "jdbc.previewTable()");
                return ToolResult.success("sampleTableData", MAPPER.writeValueAsString(result));
            } catch (Exception e) {
                return ToolResult.error("QUERY_FAILED: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }

        // MaxCompute branch — try table.read() first
        ToolResult fastResult = tryTableRead(extra, tableArg, limit);
        if (fastResult != null) {
            return fastResult;
        }

        // Fallback: SQL sampling
        return fallbackSqlSample(extra, tableArg, args, limit);
    }

    /**
     * Fast path: use Odps SDK table.read() via TableService.previewTableData().
     * Returns null if the table cannot be read (caller should fallback to SQL).
     */
    private ToolResult tryTableRead(CopilotToolExtra extra, String tableArg, int limit) {
        try {
            Odps odps = connectionService.getClient(extra.connectionId());
            // Parse project.schema.table, project.table or table
            String project = extra.projectName();
            String schema = "default";
            String table = tableArg;
            // The name is split on dots. "p.s.t" gives project p, schema s and table t. "p.t"
            // gives project p with schema "default". "t" keeps the context project and "default".
            // Any other part count passes the whole argument through unchanged as the table name.
            String[] parts = tableArg.split("\\.");
            if (parts.length == 3) {
                project = parts[0];
                schema = parts[1];
                table = parts[2];
            } else if (parts.length == 2) {
                project = parts[0];
                table = parts[1];
            }

            QueryResultDTO dto = tableService.previewTableData(odps, project, schema, table, limit);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("columns", dto.getColumns());
            result.put("rows", dto.getRows());
            result.put("rowCount", dto.getRowCount());
            result.put("method", "table.read()");
            return ToolResult.success("sampleTableData", MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            // Any failure falls back to SQL sampling
            log.debug("table.read() fast path failed, falling back to SQL: {}", e.getMessage());
            // Every exception, including lookup and permission failures, is swallowed into null so
            // the caller retries via SQL; the cause is logged only at debug level.
            return null;
        }
    }

    /**
     * Fallback: sample data via SQL SELECT.
     */
    private ToolResult fallbackSqlSample(CopilotToolExtra extra, String tableArg, JsonNode args, int limit) {
        String sql;
        try {
            String cols = "*";
            // Each array element is converted with asText and then quoted, so a bad column name
            // aborts the sample before any SQL is sent.
            if (args.has("columns") && args.get("columns").isArray()) {
                cols = StreamSupport.stream(args.get("columns").spliterator(), false)
                        .map(JsonNode::asText)
                        .map(SampleTableDataTool::quoteIdentifier)
                        .collect(Collectors.joining(", "));
            }
            // The -1 limit keeps empty segments, so "proj..t" or a trailing dot produces a blank
            // part that quoteIdentifier rejects. "proj.tbl" becomes `proj`.`tbl`.
            String table = Arrays.stream(tableArg.split("\\.", -1))
                    .map(SampleTableDataTool::quoteIdentifier)
                    .collect(Collectors.joining("."));
            // For example, table "proj.tbl", limit 5 and no columns give: SELECT * FROM
            // `proj`.`tbl` LIMIT 5;
            sql = "SELECT " + cols + " FROM " + table + " LIMIT " + limit + ";";
        } catch (IllegalArgumentException e) {
            // Only identifier validation errors land here; they are reported with the same
            // QUERY_FAILED prefix as execution failures.
            return ToolResult.error("QUERY_FAILED: " + e.getMessage());
        }
        try {
            Map<String, Object> raw = sqlSvc.executeQuery(extra.connectionId(), sql, null);
            // Report executeQuery's own failure instead of returning an empty sample.
            Boolean success = (Boolean) raw.get("success");
            // A missing success flag counts as failure, so a malformed response is not returned as
            // an empty sample.
            if (success == null || !success) {
                String errMsg = raw.containsKey("errorMessage") ? raw.get("errorMessage").toString() : "Sample query failed";
                return ToolResult.error("QUERY_FAILED: " + errMsg);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            if (raw.containsKey("columns")) result.put("columns", raw.get("columns"));
            if (raw.containsKey("rows")) result.put("rows", raw.get("rows"));
            if (raw.containsKey("rowCount")) result.put("rowCount", raw.get("rowCount"));
            // The generated SQL is always echoed so the agent can see exactly what was sampled;
            // logviewUrl is copied into the payload when present.
            result.put("sql", sql);
            result.put("method", "sql");
            if (raw.containsKey("logviewUrl")) result.put("logviewUrl", raw.get("logviewUrl"));
            return ToolResult.success("sampleTableData", MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            return ToolResult.error("QUERY_FAILED: " + e.getMessage());
        }
    }

    /**
     * Blank or null names and any name containing a backtick are rejected, since a backtick would
     * end the quoted identifier early. Surrounding whitespace is trimmed, so " id " becomes `id`.
     */
    private static String quoteIdentifier(String name) {
        if (name == null || name.isBlank() || name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("Invalid identifier: " + name);
        }
        return "`" + name.trim() + "`";
    }
}

/*
 * Copilot tool that returns a table's column schema as a JSON string, choosing the backend from
 * the kind of connection held in the tool context. execute first splits the table argument into a
 * project and a table. A vector store connection then reads collection fields through
 * MilvusCatalogService. A JDBC connection reads columns through JdbcCatalogService, with Hologres
 * addressed by schema and other types by database. Every other connection falls through to
 * AgentToolService.getTableSchema. Each branch turns an exception from its lookup into an error
 * result instead of throwing it.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.dto.ColumnDTO;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcCatalogService;
import com.mivelor.server.service.milvus.MilvusCatalogService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class FetchTableSchemaTool implements ToolDef {

    /**
     * Shared mapper used both to build the parameter schema and to serialize each result map into
     * the success payload.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AgentToolService toolSvc;
    private final ConnectionService connectionService;
    private final JdbcCatalogService jdbcCatalogService;
    private final MilvusCatalogService milvusCatalogService;

    public FetchTableSchemaTool(AgentToolService toolSvc, ConnectionService connectionService,
                                 JdbcCatalogService jdbcCatalogService, MilvusCatalogService milvusCatalogService) {
        this.toolSvc = toolSvc;
        this.connectionService = connectionService;
        this.jdbcCatalogService = jdbcCatalogService;
        this.milvusCatalogService = milvusCatalogService;
    }

    @Override public String getId() { return "fetchTableSchema"; }

    @Override
    public String getDescription() {
        return "Fetch the schema (columns, types, partitions) of a table. " +
               "MaxCompute/ODPS + Hologres/StarRocks: table name (optionally project.table). " +
               "Milvus: pass the collection name — returns field definitions (name/type/dimension/primary_key).";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        // The only parameter. A dotted value such as sales.orders is split in execute into project
        // sales and table orders.
        props.putObject("table").put("type", "string").put("description", "Table name, optionally qualified as project.table");
        schema.putArray("required").add("table");
        return schema;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        String tableArg = ToolDef.extractString(args, "table", "table");
        // A missing, empty or whitespace-only name is rejected before any connection is consulted.
        if (tableArg == null || tableArg.isBlank()) return ToolResult.error("Parameter 'table' is required");
        var extra = CopilotToolExtra.from(context);
        // Both values are needed: the connection id picks the backend, and the project name is the
        // fallback for unqualified table names.
        if (extra.connectionId() == null || extra.projectName() == null) {
            return ToolResult.error("No connection context available");
        }

        // ── Resolve project and table name ──────────────────────────────────
        String project;
        String table;
        // The split is on the first dot only, so a.b.c gives project a and table b.c, and a
        // leading dot gives an empty project.
        if (tableArg.contains(".")) {
            var parts = tableArg.split("\\.", 2);
            project = parts[0];
            table = parts[1];
        } else {
            // An unqualified name falls back to the conversation's current project.
            project = extra.projectName();
            table = tableArg;
        }

        // ── Vector store dispatch (Milvus) ──────────────────────────────────
        if (connectionService.isVectorStoreConnection(extra.connectionId())) {
            try {
                // The vector store test runs before the JDBC test, so a connection that satisfied
                // both would be served here.
                VectorStoreClient client = connectionService.getVectorStoreClient(extra.connectionId());
                // For Milvus the project part is used as the database name and the table part as
                // the collection name.
                List<ColumnDTO> cols = milvusCatalogService.getCollectionFields(client, project, table);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("table", table);
                result.put("database", project != null ? project : client.getDefaultDatabase());
                result.put("columns", cols);
                return ToolResult.success("fetchTableSchema", MAPPER.writeValueAsString(result));
            } catch (Exception e) {
                return ToolResult.error("CONNECTION_FAILED: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }

        // ── JDBC dispatch (Hologres / StarRocks) ────────────────────────────
        if (connectionService.isJdbcConnection(extra.connectionId())) {
            try {
                // Reached only for JDBC connections that are not vector stores.
                DataSourceClient client = connectionService.getDataSourceClient(extra.connectionId());
                String dsType = connectionService.getDataSourceType(extra.connectionId());
                // Hologres lookups default to the public schema, while other JDBC types pass a
                // null schema and address the table by database instead.
                String schema = "HOLOGRES".equals(dsType) ? "public" : null;
                String database = client.getDefaultDatabase();
                // A qualified Hologres name sets the schema, so analytics.events gives schema
                // analytics with the client's default database. For any other type the project
                // replaces the database, including the conversation project when the name was
                // unqualified, which Hologres ignores.
                if (project != null && !project.isBlank()) {
                    if ("HOLOGRES".equals(dsType)) {
                        if (tableArg.contains(".")) schema = project; // keep user-provided schema override
                    } else {
                        database = project;
                    }
                }
                List<ColumnDTO> cols = jdbcCatalogService.getTableColumns(client, database, schema, table);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("table", table);
                result.put("database", database);
                // The schema key appears only when a schema was set, which is only for Hologres.
                if (schema != null) result.put("schema", schema);
                result.put("columns", cols);
                return ToolResult.success("fetchTableSchema", MAPPER.writeValueAsString(result));
            } catch (Exception e) {
                return ToolResult.error("CONNECTION_FAILED: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }

        // ── ODPS default ────────────────────────────────────────────────────
        try {
            // All remaining connections go through the agent service, and its map is serialized
            // unchanged.
            Map<String, Object> result = toolSvc.getTableSchema(extra.connectionId(), project, table);
            return ToolResult.success("fetchTableSchema", MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            // The message text is matched to tell a missing table from other failures. Only these
            // two substrings yield TABLE_NOT_FOUND.
            if (msg.contains("not found") || msg.contains("NoSuchObject")) {
                return ToolResult.error("TABLE_NOT_FOUND: " + table);
            }
            return ToolResult.error("CONNECTION_FAILED: " + msg);
        }
    }
}

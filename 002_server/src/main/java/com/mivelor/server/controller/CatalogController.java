/*
 * Serves the catalog browser under /api/v1: the connection tree, table lists (paged or searched),
 * schema nodes, column lists, the schema-mode check and schema names. Each endpoint except
 * loadMoreSchemas first checks the connection kind in a fixed order: object storage, then vector
 * store, then JDBC. The first match handles the request, and anything else falls through to
 * CatalogService. CatalogService calls receive a supplier that calls connectionService.getClient
 * only when invoked, instead of a client already built. Most endpoints read the connection id from
 * the X-Connection-Id header, but checkSchemaModel and getSchemas take it as a query parameter.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.ColumnDTO;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.service.CatalogService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcCatalogService;
import com.mivelor.server.service.MetadataCacheService;
import com.mivelor.server.service.OssCatalogService;
import com.mivelor.server.service.milvus.MilvusCatalogService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class CatalogController {

    private final CatalogService catalogService;
    private final ConnectionService connectionService;
    private final MetadataCacheService metadataCacheService;
    private final JdbcCatalogService jdbcCatalogService;
    private final OssCatalogService ossCatalogService;
    private final MilvusCatalogService milvusCatalogService;

    public CatalogController(CatalogService catalogService, ConnectionService connectionService,
                              MetadataCacheService metadataCacheService,
                              JdbcCatalogService jdbcCatalogService,
                              OssCatalogService ossCatalogService,
                              MilvusCatalogService milvusCatalogService) {
        this.catalogService = catalogService;
        this.connectionService = connectionService;
        this.metadataCacheService = metadataCacheService;
        this.jdbcCatalogService = jdbcCatalogService;
        this.ossCatalogService = ossCatalogService;
        this.milvusCatalogService = milvusCatalogService;
    }

    @GetMapping("/catalog")
    public ApiResponse<CatalogNodeDTO> getCatalog(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestParam(required = false) String project) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            // The display name comes from scanning every connection for a matching id. "OSS" is
            // used when no match is found.
            String connName = connectionService.listConnections().stream()
                    .filter(c -> c.getId().equals(connectionId))
                    .map(ConnectionResponse::getName)
                    .findFirst()
                    .orElse("OSS");
            CatalogNodeDTO tree = ossCatalogService.buildOssCatalogTree(connectionId, connName);
            return ApiResponse.ok(tree);
        }
        if (connectionService.isVectorStoreConnection(connectionId)) {
            com.mivelor.server.plugin.vectorstore.VectorStoreClient client =
                    connectionService.getVectorStoreClient(connectionId);
            // For vector stores the project parameter is passed on as given, even when it is null.
            CatalogNodeDTO tree = milvusCatalogService.buildCatalogTree(client, project, connectionId);
            return ApiResponse.ok(tree);
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            DataSourceClient client = connectionService.getDataSourceClient(connectionId);
            CatalogNodeDTO tree = jdbcCatalogService.buildCatalogTree(client, project, connectionId);
            return ApiResponse.ok(tree);
        }
        // On the default backend a null or blank project, for example "  ", is replaced by the
        // connection's default project.
        String targetProject = (project != null && !project.isBlank())
            ? project : connectionService.getDefaultProject(connectionId);
        CatalogNodeDTO tree = catalogService.buildCatalogTree(
            () -> connectionService.getClient(connectionId),
            targetProject,
            connectionId
        );
        return ApiResponse.ok(tree);
    }

    /**
     * Load tables for a project.
     * For the default backend, when {@code q} is supplied the table index is searched
     * instead of paging.
     */
    @GetMapping("/catalog/tables")
    public ApiResponse<Map<String, Object>> loadMoreTables(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "200") int pageSize) {
        // Object storage lists no tables here, but the reply keeps the same four keys as a paged
        // result so the client reads it the same way.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            Map<String, Object> result = new java.util.HashMap<>();
            result.put("tables", List.of());
            result.put("hasMore", false);
            result.put("nextOffset", 0);
            result.put("indexReady", true);
            return ApiResponse.ok(result);
        }
        // Vector-store and JDBC branches return their whole list at once. offset and pageSize are
        // ignored, hasMore is false and indexReady is true.
        if (connectionService.isVectorStoreConnection(connectionId)) {
            VectorStoreClient client = connectionService.getVectorStoreClient(connectionId);
            List<CatalogNodeDTO> tables = milvusCatalogService.listCollections(client, project);
            Map<String, Object> result = new HashMap<>();
            result.put("tables", tables);
            result.put("hasMore", false);
            result.put("nextOffset", 0);
            result.put("indexReady", true);
            return ApiResponse.ok(result);
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            DataSourceClient client = connectionService.getDataSourceClient(connectionId);
            // schema is passed through and may be null.
            List<CatalogNodeDTO> tables = jdbcCatalogService.loadTablesPublic(client, project, schema);
            Map<String, Object> result = new HashMap<>();
            result.put("tables", tables);
            result.put("hasMore", false);
            result.put("nextOffset", 0);
            result.put("indexReady", true);
            return ApiResponse.ok(result);
        }
        // A query that is not blank switches to searching the table index. The trimmed query is
        // used, and pageSize is passed to searchTables as its last argument. The reply never
        // offers more pages, and indexReady reports whatever the search returned.
        if (q != null && !q.trim().isEmpty()) {
            CatalogService.TableSearchResult search = catalogService.searchTables(
                    connectionId, () -> connectionService.getClient(connectionId),
                    project, schema, q.trim(), pageSize);
            Map<String, Object> result = new HashMap<>();
            result.put("tables", search.tables());
            result.put("hasMore", false);
            result.put("nextOffset", 0);
            result.put("indexReady", search.indexReady());
            return ApiResponse.ok(result);
        }
        // Without a query the paged load runs, and the service builds the whole result map,
        // including hasMore and nextOffset.
        Map<String, Object> result = catalogService.loadMoreTables(
                connectionId,
                () -> connectionService.getClient(connectionId),
                project, schema, offset, pageSize
        );
        return ApiResponse.ok(result);
    }

    /**
     * Load more schema nodes for lazy loading in the frontend tree
     */
    @GetMapping("/catalog/schema-nodes")
    public ApiResponse<Map<String, Object>> loadMoreSchemas(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestParam String project,
            @RequestParam(defaultValue = "0") int offset) {
        // There is no connection-kind check, so every connection goes to CatalogService.
        return ApiResponse.ok(catalogService.loadMoreSchemas(
                connectionId,
                () -> connectionService.getClient(connectionId),
                project, offset
        ));
    }

    @GetMapping("/tables/{tableName}/columns")
    public ApiResponse<List<CatalogNodeDTO>> getTableColumns(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam(required = false) String project,
            @RequestParam(required = false) String schema) {
        // Object-storage connections have no columns, so the reply is an empty list.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.ok(List.of());
        }
        if (connectionService.isVectorStoreConnection(connectionId)) {
            VectorStoreClient client = connectionService.getVectorStoreClient(connectionId);
            // A null or blank project falls back to the client's default database.
            String database = (project != null && !project.isBlank()) ? project : client.getDefaultDatabase();
            List<com.mivelor.server.dto.ColumnDTO> cols =
                    milvusCatalogService.getCollectionFields(client, database, tableName);
            // Each ColumnDTO becomes a column node. For example, table orders and column id give
            // the node id "column:orders:id". The metadata holds the same type under both "type"
            // and "dataType". Map.of throws NullPointerException if getType() returns null.
            List<CatalogNodeDTO> nodes = cols.stream().map(col -> {
                CatalogNodeDTO node = new CatalogNodeDTO(
                        "column:" + tableName + ":" + col.getName(), col.getName(), "column");
                node.setMetadata(Map.of("type", col.getType(), "dataType", col.getType()));
                return node;
            }).toList();
            return ApiResponse.ok(nodes);
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            DataSourceClient client = connectionService.getDataSourceClient(connectionId);
            // In this branch only a null project falls back to the default database. An empty
            // string is passed on as the database name.
            String database = (project != null) ? project : client.getDefaultDatabase();
            List<com.mivelor.server.dto.ColumnDTO> cols =
                    jdbcCatalogService.getTableColumns(client, database, schema, tableName);
            // The mapping to nodes is the same as in the vector-store branch above.
            List<CatalogNodeDTO> nodes = cols.stream().map(col -> {
                CatalogNodeDTO node = new CatalogNodeDTO(
                        "column:" + tableName + ":" + col.getName(), col.getName(), "column");
                node.setMetadata(Map.of("type", col.getType(), "dataType", col.getType()));
                return node;
            }).toList();
            return ApiResponse.ok(nodes);
        }
        // Same project fallback as in getCatalog. The service returns tree nodes directly.
        String targetProject = (project != null && !project.isBlank())
            ? project : connectionService.getDefaultProject(connectionId);
        List<CatalogNodeDTO> columns = catalogService.getTableColumnsAsNodes(
            connectionId,
            () -> connectionService.getClient(connectionId),
            targetProject,
            schema,
            tableName
        );
        return ApiResponse.ok(columns);
    }

    /**
     * Uses the same dispatch and project fallbacks as getTableColumns, but returns plain ColumnDTO
     * objects instead of tree nodes.
     */
    @GetMapping("/tables/{tableName}/schema")
    public ApiResponse<List<ColumnDTO>> getTableSchema(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam(required = false) String project,
            @RequestParam(required = false) String schema) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.ok(List.of());
        }
        if (connectionService.isVectorStoreConnection(connectionId)) {
            VectorStoreClient client = connectionService.getVectorStoreClient(connectionId);
            String database = (project != null && !project.isBlank()) ? project : client.getDefaultDatabase();
            return ApiResponse.ok(milvusCatalogService.getCollectionFields(client, database, tableName));
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            DataSourceClient client = connectionService.getDataSourceClient(connectionId);
            String database = (project != null) ? project : client.getDefaultDatabase();
            List<ColumnDTO> columns = jdbcCatalogService.getTableColumns(client, database, schema, tableName);
            return ApiResponse.ok(columns);
        }
        String targetProject = (project != null && !project.isBlank())
            ? project : connectionService.getDefaultProject(connectionId);
        List<ColumnDTO> columns = catalogService.getTableColumns(
            connectionId,
            () -> connectionService.getClient(connectionId),
            targetProject,
            schema,
            tableName
        );
        return ApiResponse.ok(columns);
    }

    @GetMapping("/catalog/check-schema-model")
    public ApiResponse<Map<String, Boolean>> checkSchemaModel(
            @RequestParam String connectionId,
            @RequestParam String project) {
        // Object storage and vector stores always report the schema level as disabled.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.ok(Map.of("enabled", false));
        }
        if (connectionService.isVectorStoreConnection(connectionId)) {
            return ApiResponse.ok(Map.of("enabled", false));
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            // Among JDBC backends only Hologres has a schema level; the others expose
            // plain databases.
            boolean enabled = "HOLOGRES".equals(connectionService.getDataSourceType(connectionId));
            // A null data source type also gives false, because equals is called on the constant.
            return ApiResponse.ok(Map.of("enabled", enabled));
        }
        // For other connections the service decides for the given project. The project is passed
        // without the default-project fallback used elsewhere.
        boolean enabled = catalogService.checkSchemaModel(
            connectionId,
            () -> connectionService.getClient(connectionId),
            project
        );
        return ApiResponse.ok(Map.of("enabled", enabled));
    }

    /**
     * Get list of schemas for a project.
     */
    @GetMapping("/catalog/schemas")
    public ApiResponse<List<String>> getSchemas(
            @RequestParam String connectionId,
            @RequestParam String project) {
        // Object storage has no schemas, so the reply is an empty list.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.ok(List.of());
        }
        if (connectionService.isVectorStoreConnection(connectionId)) {
            // Vector stores have no schema concept.
            return ApiResponse.ok(List.of());
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            DataSourceClient client = connectionService.getDataSourceClient(connectionId);
            // JDBC schemas are listed by the client for the given project, whatever the database
            // type.
            return ApiResponse.ok(jdbcCatalogService.listSchemas(client, project));
        }
        // The default backend fetches schemas through the lazily called client supplier, using the
        // project as given.
        List<String> schemas = catalogService.getSchemas(
            connectionId,
            () -> connectionService.getClient(connectionId),
            project
        );
        return ApiResponse.ok(schemas);
    }
}

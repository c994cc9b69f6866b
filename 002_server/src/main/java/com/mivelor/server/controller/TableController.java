/*
 * Exposes REST endpoints that read, preview and manage one named table for the connection given in
 * the X-Connection-Id header. Every handler first asks ConnectionService what kind of connection
 * the id names and returns an error response for object storage connections before any client is
 * fetched. Metadata and preview branch further: vector store and JDBC connections get a minimal
 * metadata object or are served by their own catalog services. Everything else, and every DDL,
 * history, restore, snapshot and ACL request that passes the object storage check, fetches an Odps
 * client and delegates to TableService.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.dto.TableMetadataDTO;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcCatalogService;
import com.mivelor.server.service.TableService;
import com.mivelor.server.service.milvus.MilvusCatalogService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/tables")
public class TableController {

    /**
     * Handles every Odps-backed operation, always with the client that connectionService returned
     * for the same request.
     */
    private final TableService tableService;
    /**
     * Classifies the connection id and hands out the matching client; each handler consults it
     * before any other service.
     */
    private final ConnectionService connectionService;
    private final JdbcCatalogService jdbcCatalogService;
    private final MilvusCatalogService milvusCatalogService;

    public TableController(TableService tableService,
                           ConnectionService connectionService,
                           JdbcCatalogService jdbcCatalogService,
                           MilvusCatalogService milvusCatalogService) {
        this.tableService = tableService;
        this.connectionService = connectionService;
        this.jdbcCatalogService = jdbcCatalogService;
        this.milvusCatalogService = milvusCatalogService;
    }

    /**
     * Get table metadata
     */
    @GetMapping("/{tableName}/metadata")
    public ApiResponse<TableMetadataDTO> getMetadata(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema) {
        // This check comes first in every handler, so an object storage id never reaches
        // getClient.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表元数据查询");
        }
        // Metadata comes from the path name alone with type COLLECTION; project and schema are
        // ignored and no remote call is made.
        if (connectionService.isVectorStoreConnection(connectionId)) {
            // Milvus Collection doesn't have MaxCompute-style metadata
            TableMetadataDTO meta = new TableMetadataDTO();
            meta.setName(tableName);
            meta.setTableType("COLLECTION");
            return ApiResponse.ok(meta);
        }
        // Same shape as the vector store branch but typed BASE TABLE, again without contacting the
        // database.
        if (connectionService.isJdbcConnection(connectionId)) {
            // JDBC tables don't have MaxCompute-style metadata; return basic info
            TableMetadataDTO meta = new TableMetadataDTO();
            meta.setName(tableName);
            meta.setTableType("BASE TABLE");
            return ApiResponse.ok(meta);
        }
        // Reached only when the id is none of the three kinds tested above; the connection id is
        // also passed on to TableService.
        Odps odps = connectionService.getClient(connectionId);
        TableMetadataDTO metadata = tableService.getTableMetadata(odps, project, schema, tableName, connectionId);
        return ApiResponse.ok(metadata);
    }

    /**
     * Get table DDL
     */
    @GetMapping("/{tableName}/ddl")
    public ApiResponse<Map<String, String>> getDDL(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema) {
        // Unlike metadata and preview, there is no vector store or JDBC branch, so every other id
        // goes straight to getClient.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表操作");
        }
        Odps odps = connectionService.getClient(connectionId);
        String ddl = tableService.getTableDDL(odps, project, schema, tableName);
        // The DDL is wrapped in a one-entry map under the key ddl; Map.of rejects null values, so
        // a null DDL would throw here.
        return ApiResponse.ok(Map.of("ddl", ddl));
    }

    /**
     * Preview table data
     */
    @GetMapping("/{tableName}/preview")
    public ApiResponse<QueryResultDTO> previewData(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestParam(required = false) String partition,
            @RequestParam(defaultValue = "100") int limit) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表数据预览");
        }
        if (connectionService.isVectorStoreConnection(connectionId)) {
            // Milvus collection preview — `tableName` is actually the collection
            // name; `project` is the Milvus database (may be empty for default).
            VectorStoreClient vsClient =
                    connectionService.getVectorStoreClient(connectionId);
            // A null or blank project selects the client's default database, e.g. project=""
            // previews the collection in vsClient.getDefaultDatabase().
            String database = (project == null || project.isBlank())
                    ? vsClient.getDefaultDatabase() : project;
            return ApiResponse.ok(
                    milvusCatalogService.previewCollection(vsClient, database, tableName, limit));
        }
        if (connectionService.isJdbcConnection(connectionId)) {
            // JDBC preview passes project and schema unchanged; the partition parameter is used
            // only on the Odps path below.
            DataSourceClient dsClient = connectionService.getDataSourceClient(connectionId);
            return ApiResponse.ok(
                    jdbcCatalogService.previewTable(dsClient, project, schema, tableName, limit));
        }
        Odps odps = connectionService.getClient(connectionId);
        // limit defaults to 100 when absent and is forwarded as given, together with the optional
        // partition.
        QueryResultDTO result = tableService.previewTableData(odps, project, schema, tableName, limit, partition);
        return ApiResponse.ok(result);
    }

    /**
     * Get table change history
     */
    @GetMapping("/{tableName}/history")
    public ApiResponse<QueryResultDTO> getHistory(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestParam(defaultValue = "50") int limit) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表操作");
        }
        // limit defaults to 50 when the query parameter is absent and is forwarded unchanged.
        Odps odps = connectionService.getClient(connectionId);
        QueryResultDTO result = tableService.getTableHistory(odps, project, schema, tableName, limit);
        return ApiResponse.ok(result);
    }

    /**
     * Restore table by LSN.
     */
    @PostMapping("/{tableName}/restore")
    public ApiResponse<Map<String, String>> restoreTable(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestBody Map<String, String> body) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表操作");
        }
        // The client is fetched before the lsn is validated, so a request with no lsn still calls
        // getClient.
        Odps odps = connectionService.getClient(connectionId);
        // Only the lsn key is read from the body; any other keys are ignored.
        String lsn = body.get("lsn");
        if (lsn == null || lsn.isBlank()) {
            return ApiResponse.error("lsn is required");
        }
        tableService.restoreTable(odps, project, schema, tableName, lsn);
        // Success is always reported as status OK; a failure inside restoreTable leaves this
        // method as an exception, not an error response.
        return ApiResponse.ok(Map.of("status", "OK"));
    }

    /**
     * Create a snapshot of table data
     */
    @PostMapping("/{tableName}/snapshot")
    public ApiResponse<Map<String, String>> createSnapshot(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestBody Map<String, Object> body) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表操作");
        }
        Odps odps = connectionService.getClient(connectionId);
        // A snapshotName that is present but not a JSON string makes this cast throw
        // ClassCastException.
        String snapshotName = (String) body.get("snapshotName");
        // The default of 30 applies only when the key is absent; a present value must be a JSON
        // number, e.g. 7.9 becomes 7 through intValue, and an explicit null throws
        // NullPointerException.
        int lifecycleDays = body.containsKey("lifecycleDays") ? ((Number) body.get("lifecycleDays")).intValue() : 30;
        // Validated after lifecycleDays is parsed, so a malformed lifecycleDays fails before a
        // missing name is reported.
        if (snapshotName == null || snapshotName.isBlank()) {
            return ApiResponse.error("snapshotName is required");
        }
        tableService.createSnapshot(odps, project, schema, tableName, snapshotName, lifecycleDays);
        return ApiResponse.ok(Map.of("status", "OK"));
    }

    /**
     * List snapshots of the table
     */
    @GetMapping("/{tableName}/snapshots")
    public ApiResponse<QueryResultDTO> listSnapshots(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表操作");
        }
        Odps odps = connectionService.getClient(connectionId);
        QueryResultDTO result = tableService.listSnapshots(odps, project, schema, tableName);
        return ApiResponse.ok(result);
    }

    /**
     * Get table ACL information
     */
    @GetMapping("/{tableName}/acl")
    public ApiResponse<TableMetadataDTO.TableACLDTO> getACL(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema) {
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持表操作");
        }
        Odps odps = connectionService.getClient(connectionId);
        TableMetadataDTO.TableACLDTO acl = tableService.getTableACL(odps, project, schema, tableName);
        return ApiResponse.ok(acl);
    }
}

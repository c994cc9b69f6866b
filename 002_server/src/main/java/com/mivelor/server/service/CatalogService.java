/*
 * Builds a project's catalog of schemas, tables and columns from ODPS metadata, and serves the
 * tree's paging and table-name search. Most public entry points hand a loader lambda to
 * MetadataCacheService together with catalogExecutor, then block on the returned future in
 * awaitCatalog. Failures are turned into HTTP status errors by catalogFailure.
 * buildCatalogSnapshot first publishes a tree that holds only the first pages, then keeps draining
 * the same table and schema iterators to fill the search index that searchTables reads. Loaders
 * call checkActive before each remote iterator step, and column lookups check the schema cache
 * before calling ODPS.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Project;
import com.aliyun.odps.Schema;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.ColumnDTO;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * 目录树构建服务。
 * <p>
 * 将 ODPS Table/Schema 对象转换为 CatalogNodeDTO 树形结构，
 * 供前端目录面板渲染。同时处理 Schema Model 检测和分页逻辑。
 */
@Service
public class CatalogService {

    private static final Logger log = LoggerFactory.getLogger(CatalogService.class);
    /**
     * Runs every catalog load and holds the cached schema lists, table schemas and search index
     * that the loaders publish into.
     */
    private final MetadataCacheService metadataCacheService;
    /**
     * Executor handed to each cache load; the request thread only waits on the future it gets
     * back.
     */
    private final ExecutorService catalogExecutor;
    /**
     * Wraps the caller's client into the metadata client whose endpoint, timeouts and retry count
     * are logged when a snapshot starts.
     */
    private final OdpsClientFactory odpsClientFactory;

    public CatalogService(MetadataCacheService metadataCacheService,
                          @Qualifier("catalogExecutor") ExecutorService catalogExecutor,
                          OdpsClientFactory odpsClientFactory) {
        this.metadataCacheService = metadataCacheService;
        this.catalogExecutor = catalogExecutor;
        this.odpsClientFactory = odpsClientFactory;
    }

    /**
     * Project property whose value, compared to "true" ignoring case, selects the schema layout; a
     * missing property counts as false.
     */
    private static final String SCHEMA_MODEL_ENABLED = "odps.schema.model.enabled";
    /**
     * Table nodes per group page; it is also the offset written into the first load-more node, so
     * the next page starts right after the tree's last table.
     */
    private static final int TABLE_PAGE_SIZE = 200;
    /**
     * Schema nodes per page in the tree, and the offset carried by the schema load-more node.
     */
    private static final int SCHEMA_PAGE_SIZE = 50;

    // 匹配字母、数字、下划线和中文以外的字符，搜索前将其移除
    private static final Pattern SAFE_KEYWORD = Pattern.compile("[^a-zA-Z0-9_\\u4e00-\\u9fff]");

    /**
     * 构建目录树。
     *
     * @param odpsSource   按需提供的 ODPS 客户端
     * @param project      项目名
     * @param connectionId 连接 ID
     * @return 目录树根节点
     */
    public CatalogNodeDTO buildCatalogTree(Supplier<Odps> odpsSource,
                                           String project,
                                           String connectionId) {
        // buildCatalogSnapshot is void, so the tree leaves the loader only through
        // load.publishTree and the index only through load.publishIndex.
        return awaitCatalog(metadataCacheService.loadCatalogTree(connectionId, project, catalogExecutor,
                load -> buildCatalogSnapshot(odpsSource, project, load)));
    }

    /**
     * Runs in two stages on the executor: a bounded tree of at most 50 schemas with 200 tables per
     * group is published first, then every remaining table is read into the search index.
     */
    private void buildCatalogSnapshot(Supplier<Odps> odpsSource, String project,
                                      MetadataCacheService.CatalogLoad load) {
        load.phase("client");
        // The supplier is invoked only here, inside the background task, so the request thread
        // never builds the client itself.
        Odps odps = odpsClientFactory.createMetadataClient(odpsSource.get());
        log.info("[Catalog] metadata-client: project={}, endpoint={}, connectTimeoutSec={}, readTimeoutSec={}, sdkRetries={}",
                project, odps.getEndpoint(), odps.getRestClient().getConnectTimeout(),
                odps.getRestClient().getReadTimeout(), odps.getRestClient().getRetryTimes());
        load.phase("project-model");
        // isSchemaModelEnabled maps its own failures through catalogFailure, so a failed project
        // lookup aborts the snapshot before any node is built.
        boolean schemaModel = isSchemaModelEnabled(odps, project);
        CatalogNodeDTO root = new CatalogNodeDTO("project:" + project, project, "project");
        root.setIsExpanded(true);
        root.setMetadata(Map.of("schemaModelEnabled", schemaModel));

        // entries is shared by every table group; continuations collects the iterators that
        // stopped at the page limit, so the index stage can resume them instead of listing again.
        List<MetadataCacheService.SearchableTableEntry> entries = new ArrayList<>();
        List<TableContinuation> continuations = new ArrayList<>();
        // Kept outside the branch so the index stage can continue the same schema iterator past
        // the first page.
        Iterator<Schema> schemas = null;
        if (schemaModel) {
            load.phase("schemas");
            schemas = odps.schemas().iterator(project);
            List<CatalogNodeDTO> schemaNodes = new ArrayList<>();
            // checkActive comes before each hasNext, so a cancelled load stops before the next
            // remote call.
            while (schemaNodes.size() < SCHEMA_PAGE_SIZE) {
                load.checkActive();
                if (!schemas.hasNext()) break;
                String schema = schemas.next().getName();
                schemaNodes.add(buildSchemaNode(odps, project, schema, entries, continuations, load));
            }
            load.checkActive();
            // Example: with 120 schemas, the first 50 get nodes and hasNext is true, so a
            // load-more node with offset 50 is added; with exactly 50 schemas, no load-more node
            // is added.
            if (schemas.hasNext()) schemaNodes.add(schemaLoadMore(project, SCHEMA_PAGE_SIZE));
            root.setChildren(schemaNodes);
        } else {
            // Without schema model the root has a single table group whose schema is null.
            root.setChildren(List.of(buildTableGroup(odps, project, null, entries, continuations, load)));
        }

        // Published before indexing so the tree can be shown while the remaining tables are still
        // being listed.
        load.publishTree(root);
        load.phase("search-index");
        // Each continuation resumes just after the 201st table of its group; that table was
        // already added to entries, so no name is lost or counted twice.
        for (TableContinuation continuation : continuations) {
            collectIndex(continuation.iterator(), continuation.schema(), entries, load);
        }
        // Schemas beyond the first page never got nodes, so their tables are listed here in full
        // with a new iterator per schema.
        if (schemas != null) {
            while (true) {
                load.checkActive();
                if (!schemas.hasNext()) break;
                String schema = schemas.next().getName();
                load.phase("search-index:" + schema);
                collectIndex(odps.tables().iterator(project, schema, null, false), schema, entries, load);
            }
        }
        // The index is published only once every iterator has been drained.
        load.publishIndex(entries);
    }

    /**
     * Adds one entry per table the iterator still yields, each tagged with the given schema (null
     * for projects without schema model) and type "table".
     */
    private void collectIndex(Iterator<Table> iterator, String schema,
                              List<MetadataCacheService.SearchableTableEntry> entries,
                              MetadataCacheService.CatalogLoad load) {
        while (true) {
            load.checkActive();
            if (!iterator.hasNext()) return;
            entries.add(new MetadataCacheService.SearchableTableEntry(
                    iterator.next().getName(), schema, "table"));
        }
    }

    /**
     * Node id example: project "p" and schema "s" give "p:schema:s"; only a schema named
     * "default", in any case, starts expanded.
     */
    private CatalogNodeDTO buildSchemaNode(Odps odps, String project, String schema,
                                           List<MetadataCacheService.SearchableTableEntry> entries,
                                           List<TableContinuation> continuations,
                                           MetadataCacheService.MetadataTask<?> task) {
        CatalogNodeDTO node = new CatalogNodeDTO(project + ":schema:" + schema, schema, "schema");
        node.setChildren(List.of(buildTableGroup(odps, project, schema, entries, continuations, task)));
        node.setIsExpanded("default".equalsIgnoreCase(schema));
        return node;
    }

    /**
     * The offset tells loadMoreSchemas how many schemas to skip, and the scope "schemas" sets this
     * node apart from table load-more nodes, which carry no scope.
     */
    private CatalogNodeDTO schemaLoadMore(String project, int offset) {
        CatalogNodeDTO more = new CatalogNodeDTO("project:" + project + ":load-more", "加载更多...", "load-more");
        more.setMetadata(Map.of("project", project, "offset", offset, "scope", "schemas"));
        return more;
    }

    /**
     * Cached per offset under "schemas:" plus the offset; the schema listing restarts from the
     * beginning and skips offset entries. Throwaway entry and continuation lists are passed, so
     * tables listed while building these schema nodes do not reach the search index. The nodes are
     * returned under the key "tables".
     */
    public Map<String, Object> loadMoreSchemas(String connectionId, Supplier<Odps> source,
                                               String project, int offset) {
        return awaitCatalog(metadataCacheService.loadCatalogMetadata(connectionId, project,
                "schemas:" + offset, catalogExecutor, task -> {
            task.phase("schema-page");
            Odps odps = odpsClientFactory.createMetadataClient(source.get());
            Iterator<Schema> iterator = odps.schemas().iterator(project);
            for (int skipped = 0; skipped < offset; skipped++) {
                task.checkActive();
                if (!iterator.hasNext()) {
                    // When fewer than offset schemas exist, nextOffset is the number actually
                    // skipped; for example, offset 50 with 30 schemas returns nextOffset 30.
                    return Map.of("tables", List.of(), "hasMore", false, "nextOffset", skipped);
                }
                iterator.next();
            }
            List<CatalogNodeDTO> nodes = new ArrayList<>();
            while (nodes.size() < SCHEMA_PAGE_SIZE) {
                task.checkActive();
                if (!iterator.hasNext()) break;
                nodes.add(buildSchemaNode(odps, project, iterator.next().getName(),
                        new ArrayList<>(), new ArrayList<>(), task));
            }
            task.checkActive();
            // Example: offset 50 with 75 schemas gives 25 nodes, hasMore false and nextOffset 75.
            return Map.of("tables", nodes, "hasMore", iterator.hasNext(),
                    "nextOffset", offset + nodes.size());
        }));
    }

    /**
     * Builds one table group of at most 200 table nodes. Reading a 201st table marks the group as
     * having more and stores its iterator as a continuation. Example: 500 tables give 200 nodes,
     * 201 index entries, a continuation for the last 299 tables, and a load-more node with offset
     * 200.
     */
    private CatalogNodeDTO buildTableGroup(Odps odps, String project, String schema,
                                           List<MetadataCacheService.SearchableTableEntry> entries,
                                           List<TableContinuation> continuations,
                                           MetadataCacheService.MetadataTask<?> load) {
        load.phase(schema == null ? "tables" : "tables:" + schema);
        Iterator<Table> iterator = schema == null
                ? odps.tables().iterator(project)
                : odps.tables().iterator(project, schema, null, false);
        List<CatalogNodeDTO> tables = new ArrayList<>();
        boolean hasMore = false;
        while (true) {
            load.checkActive();
            if (!iterator.hasNext()) break;
            Table table = iterator.next();
            entries.add(new MetadataCacheService.SearchableTableEntry(
                    table.getName(), schema, "table"));
            // The check comes after the entry is added, so the 201st table is indexed here while
            // its node is left to paging; with exactly 200 tables, hasNext turns false and no
            // load-more node is added.
            if (tables.size() == TABLE_PAGE_SIZE) {
                hasMore = true;
                continuations.add(new TableContinuation(schema, iterator));
                break;
            }
            // Id example: "p:table:orders" without a schema, "p:s:table:orders" with one;
            // loadMoreTables and searchTables build the same ids.
            String id = schema == null
                    ? project + ":table:" + table.getName()
                    : project + ":" + schema + ":table:" + table.getName();
            CatalogNodeDTO node = new CatalogNodeDTO(id, table.getName(), "table");
            node.setMetadata(schema == null
                    ? Map.of("tableType", "table")
                    : Map.of("tableType", "table", "schema", schema));
            tables.add(node);
        }
        // Group id "p:tables" or "p:s:tables"; the load-more node's id appends ":load-more".
        String groupId = schema == null
                ? project + ":tables"
                : project + ":" + schema + ":tables";
        CatalogNodeDTO group = new CatalogNodeDTO(groupId, "表", "table-group");
        group.setIsExpanded(true);
        if (hasMore) {
            CatalogNodeDTO more = new CatalogNodeDTO(groupId + ":load-more", "加载更多...", "load-more");
            // A HashMap is used because schema is added only when present, and Map.of rejects null
            // values.
            var metadata = new HashMap<String, Object>();
            metadata.put("project", project);
            metadata.put("offset", TABLE_PAGE_SIZE);
            if (schema != null) metadata.put("schema", schema);
            more.setMetadata(metadata);
            tables.add(more);
            // loadedCount is always TABLE_PAGE_SIZE, because hasMore is set only when a page is
            // full.
            group.setMetadata(Map.of("hasMore", true, "loadedCount", TABLE_PAGE_SIZE));
        }
        group.setChildren(tables);
        return group;
    }

    /**
     * Pairs a schema with an iterator left just past its group's first page; after the tree is
     * built, the index stage drains it.
     */
    private record TableContinuation(String schema, Iterator<Table> iterator) {}

    /**
     * Waits with no time limit. Interruption restores the thread's interrupt flag and becomes 409;
     * execution failures and cancellation are mapped by catalogFailure.
     */
    private <T> T awaitCatalog(CompletableFuture<T> future) {
        try {
            return future.get();
        } catch (InterruptedException error) {
            // Restoring the flag lets code further up the stack still see the interruption after
            // the 409 is thrown.
            Thread.currentThread().interrupt();
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Catalog request cancelled", error);
        } catch (ExecutionException | CancellationException error) {
            throw catalogFailure(error);
        }
    }

    /**
     * Checks run in a fixed order: a timeout anywhere in the cause chain, cancellation, an
     * existing status exception, an ODPS status, any ODPS error, then a plain runtime exception.
     */
    private RuntimeException catalogFailure(Throwable error) {
        Throwable cause = error;
        // Strips wrapper layers only while they still carry a cause, so a bare wrapper is kept as
        // the cause.
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // A timeout found anywhere in the chain gives 504, even when an ODPS error wraps it.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof TimeoutException
                    || current instanceof SocketTimeoutException) {
                return new ResponseStatusException(HttpStatus.GATEWAY_TIMEOUT,
                        current.getMessage(), cause);
            }
        }
        // Only a cancellation that is itself the unwrapped cause gives 409; one deeper in the
        // chain is not checked here.
        if (cause instanceof CancellationException) {
            return new ResponseStatusException(HttpStatus.CONFLICT,
                    "Catalog request cancelled", cause);
        }
        // A status exception raised inside a loader is passed on unchanged.
        if (cause instanceof ResponseStatusException status) return status;
        OdpsException upstream = null;
        // The first OdpsException with a status gives that code; for example, a status of 404
        // becomes a 404 response. upstream ends holding the deepest OdpsException when none has a
        // status.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof OdpsException odps) {
                upstream = odps;
                if (odps.getStatus() != null) {
                    return new ResponseStatusException(HttpStatusCode.valueOf(odps.getStatus()),
                            odps.getMessage(), cause);
                }
            }
        }
        // ODPS errors without any status become 502.
        if (upstream != null) {
            return new ResponseStatusException(HttpStatus.BAD_GATEWAY,
                    upstream.getMessage(), cause);
        }
        // Any other runtime exception is returned unchanged; checked exceptions become 502 with
        // their own message.
        if (cause instanceof RuntimeException runtime) return runtime;
        return new ResponseStatusException(HttpStatus.BAD_GATEWAY, cause.getMessage(), cause);
    }

    /**
     * 检测项目是否启用了 Schema Model。
     * <p>
     * 判断依据：项目属性 odps.schema.model.enabled 是否为 true。
     *
     * @param odps        ODPS 客户端
     * @param projectName 项目名
     * @return true 表示使用 Schema Model 组织表
     */
    public boolean isSchemaModelEnabled(Odps odps, String projectName) {
        // Calls ODPS directly on the caller's thread, with no cache and no executor;
        // checkSchemaModel wraps it in a task.
        try {
            // 通过项目 API 获取属性
            Project project = odps.projects().get(projectName);
            // reload fetches the project's current properties from the service before the property
            // is read.
            project.reload();
            String enabled = project.getProperty(SCHEMA_MODEL_ENABLED);
            return "true".equalsIgnoreCase(enabled);
        } catch (Exception e) {
            // Any failure, including an unknown project, leaves as the exception chosen by
            // catalogFailure.
            throw catalogFailure(e);
        }
    }

    /**
     * 通过元数据任务检测项目是否启用了 Schema Model。
     */
    public boolean checkSchemaModel(String connectionId,
                                    Supplier<Odps> source,
                                    String project) {
        // Runs the same check as a cached task under the operation "schema-model".
        return awaitCatalog(metadataCacheService.loadCatalogMetadata(connectionId, project,
                "schema-model", catalogExecutor, task -> {
            task.phase("project-model");
            return isSchemaModelEnabled(odpsClientFactory.createMetadataClient(source.get()), project);
        }));
    }

    /**
     * 获取项目下的 Schema 名称列表（带缓存）。
     */
    public List<String> getSchemas(String connectionId,
                                   Supplier<Odps> source,
                                   String project) {
        // The cache is checked inside the task, so even a cache hit runs on the executor; only a
        // miss lists every schema.
        return awaitCatalog(metadataCacheService.loadCatalogMetadata(connectionId, project,
                "schema-list", catalogExecutor, task -> {
            task.phase("schema-list");
            Optional<List<String>> cached = metadataCacheService.getSchemaList(connectionId, project);
            if (cached.isPresent()) return cached.get();
            Odps odps = odpsClientFactory.createMetadataClient(source.get());
            Iterator<Schema> iterator = odps.schemas().iterator(project);
            List<String> names = new ArrayList<>();
            while (true) {
                task.checkActive();
                if (!iterator.hasNext()) break;
                names.add(iterator.next().getName());
            }
            // List.copyOf makes an unmodifiable list, so the published snapshot and the returned
            // value cannot be changed by callers.
            List<String> snapshot = List.copyOf(names);
            task.publishSchemaList(snapshot);
            return snapshot;
        }));
    }

    /**
     * 表树分页加载更多。
     * <p>
     * 从 offset 开始返回一批表节点和分页状态信息。
     *
     * @param connectionId 连接 ID
     * @param source       按需提供的 ODPS 客户端
     * @param project      项目名
     * @param schema       Schema 名（Schema Model 时使用，否则为 null）
     * @param offset       偏移量
     * @param pageSize     每页数量
     * @return 包含 tables(表节点列表)、hasMore(布尔)、nextOffset(整数) 的 Map
     */
    public Map<String, Object> loadMoreTables(String connectionId,
                                              Supplier<Odps> source,
                                              String project,
                                              String schema,
                                              int offset,
                                              int pageSize) {
        // The key encodes schema, offset and page size, for example "tables::200:200" without a
        // schema or "tables:s:200:200" with one; null and empty schema share a key, and both are
        // treated as no schema below.
        var operation = "tables:" + (schema == null ? "" : schema) + ":" + offset + ":" + pageSize;
        return awaitCatalog(metadataCacheService.loadCatalogMetadata(connectionId, project,
                operation, catalogExecutor, task -> {
            task.phase("table-page");
            return loadMoreTables(odpsClientFactory.createMetadataClient(source.get()),
                    project, schema, offset, pageSize, task);
        }));
    }

    /**
     * Restarts the listing, skips offset tables, then reads at most pageSize + 1 tables.
     */
    private Map<String, Object> loadMoreTables(Odps odps,
                                               String project,
                                               String schema,
                                               int offset,
                                               int pageSize,
                                               MetadataCacheService.MetadataTask<?> task) {
        Iterator<Table> iter;
        if (schema != null && !schema.isEmpty()) {
            iter = odps.tables().iterator(project, schema, null, false);
        } else {
            iter = odps.tables().iterator(project);
        }

        // 跳过前 offset 个
        for (int skipped = 0; skipped < offset; skipped++) {
            task.checkActive();
            // If offset is larger than the table count, skipping stops early and the page comes
            // back empty with nextOffset equal to offset.
            if (!iter.hasNext()) break;
            iter.next();
        }

        // 收集 pageSize 个 + 1 个来判断 hasMore
        var tableNodes = new ArrayList<CatalogNodeDTO>();
        int count = 0;
        boolean hasMore = false;
        // The extra table only sets hasMore and is neither returned nor counted. Example: offset
        // 200 and pageSize 200 give 150 nodes, hasMore false and nextOffset 350 over 350 tables;
        // over 450 tables they give 200 nodes, hasMore true and nextOffset 400.
        for (int i = 0; i <= pageSize; i++) {
            task.checkActive();
            if (!iter.hasNext()) break;
            Table t = iter.next();
            if (i == pageSize) {
                hasMore = true;
                break;
            }
            // Same id format as the tree's table nodes, so paged nodes match ids built elsewhere.
            String nodeIdPrefix = (schema != null && !schema.isEmpty())
                    ? project + ":" + schema + ":table:" + t.getName()
                    : project + ":table:" + t.getName();
            CatalogNodeDTO tableNode = new CatalogNodeDTO(nodeIdPrefix, t.getName(), "table");
            var meta = new HashMap<String, Object>();
            meta.put("tableType", "table");
            if (schema != null && !schema.isEmpty()) {
                meta.put("schema", schema);
            }
            tableNode.setMetadata(meta);
            tableNodes.add(tableNode);
            count++;
        }

        var result = new HashMap<String, Object>();
        result.put("tables", tableNodes);
        result.put("hasMore", hasMore);
        result.put("nextOffset", offset + count);
        return result;
    }

    /**
     * Falls back to "default" when the table reports no schema or the lookup throws.
     */
    private String getTableSchemaName(Table table) {
        try {
            String schemaName = table.getSchemaName();
            return schemaName != null ? schemaName : "default";
        } catch (Exception e) {
            return "default";
        }
    }

    /**
     * 获取指定表的列信息，返回树形节点结构。
     * <p>
     * 列作为表节点的子节点，包含普通列和分区列两类。
     *
     * @param connectionId 连接 ID
     * @param source       按需提供的 ODPS 客户端
     * @param project      项目名
     * @param schemaName   Schema 名
     * @param tableName    表名
     * @return 列节点列表（含分区列分组）
     */
    public List<CatalogNodeDTO> getTableColumnsAsNodes(String connectionId,
                                                       Supplier<Odps> source,
                                                       String project,
                                                       String schemaName,
                                                       String tableName) {
        // The prefix has no ":table:" segment; for example, "p:s:orders" gives column id
        // "p:s:orders:col:id".
        String nodeIdPrefix = (schemaName != null && !schemaName.isEmpty())
                ? project + ":" + schemaName + ":" + tableName
                : project + ":" + tableName;
        MetadataCacheService.CachedTableSchema cs = awaitCatalog(loadTableSchema(
                connectionId, source, project, schemaName, tableName));
        return buildColumnNodes(cs, nodeIdPrefix);
    }

    /**
     * Cached under columnsOperation(schemaName, tableName), with the schema cache checked inside
     * the task. On a miss the table is fetched and reloaded, and its schema is built and published
     * under the schemaName as passed, which may be null. Errors pass through catalogFailure.
     */
    private CompletableFuture<MetadataCacheService.CachedTableSchema> loadTableSchema(
            String connectionId, Supplier<Odps> source, String project,
            String schemaName, String tableName) {
        return metadataCacheService.loadCatalogMetadata(connectionId, project,
                MetadataCacheService.columnsOperation(schemaName, tableName),
                catalogExecutor, task -> {
            task.phase("columns:" + tableName);
            Optional<MetadataCacheService.CachedTableSchema> cached =
                    metadataCacheService.getTableSchema(connectionId, project, schemaName, tableName);
            if (cached.isPresent()) return cached.get();
            Odps odps = odpsClientFactory.createMetadataClient(source.get());
            try {
                Table table = (schemaName != null && !schemaName.isEmpty())
                        ? odps.tables().get(project, schemaName, tableName)
                        : odps.tables().get(project, tableName);
                // reload pulls the table's metadata from the service before the schema, comment
                // and type flags are read.
                table.reload();
                // Checked after the remote reload, so a load cancelled meanwhile stops before
                // publishing.
                task.checkActive();
                MetadataCacheService.CachedTableSchema schema =
                        buildCachedSchema(table.getSchema(), table);
                task.publishTableSchema(schemaName, tableName, schema);
                return schema;
            } catch (Exception error) {
                throw catalogFailure(error);
            }
        });
    }

    /**
     * Regular columns come first as flat nodes in schema order; partition columns get their own
     * group node only when at least one exists, with ids such as "p:orders:part:dt".
     */
    private List<CatalogNodeDTO> buildColumnNodes(MetadataCacheService.CachedTableSchema cs,
                                                  String nodeIdPrefix) {
        var nodes = new ArrayList<CatalogNodeDTO>();
        for (MetadataCacheService.ColumnInfo ci : cs.columns()) {
            var node = new CatalogNodeDTO(nodeIdPrefix + ":col:" + ci.name(), ci.name(), "column");
            var meta = new HashMap<String, Object>();
            meta.put("dataType", ci.type());
            meta.put("comment", ci.comment());
            meta.put("isPartition", false);
            node.setMetadata(meta);
            nodes.add(node);
        }
        if (!cs.partitionColumns().isEmpty()) {
            var partNodes = new ArrayList<CatalogNodeDTO>();
            for (MetadataCacheService.ColumnInfo ci : cs.partitionColumns()) {
                var node = new CatalogNodeDTO(nodeIdPrefix + ":part:" + ci.name(), ci.name(), "partition-column");
                var meta = new HashMap<String, Object>();
                meta.put("dataType", ci.type());
                meta.put("comment", ci.comment());
                meta.put("isPartition", true);
                node.setMetadata(meta);
                partNodes.add(node);
            }
            var partGroup = new CatalogNodeDTO(nodeIdPrefix + ":partitions", "分区列", "partition-group");
            partGroup.setChildren(partNodes);
            nodes.add(partGroup);
        }
        return nodes;
    }

    /**
     * Each type is stored as its TypeInfo type name. A failing view or external check leaves that
     * flag false instead of losing the columns; getComment has no such guard.
     */
    private MetadataCacheService.CachedTableSchema buildCachedSchema(TableSchema tableSchema, Table table) {
        var cols = tableSchema.getColumns().stream()
                .map(c -> new MetadataCacheService.ColumnInfo(c.getName(),
                        c.getTypeInfo().getTypeName(), c.getComment()))
                .collect(Collectors.toList());
        var partCols = tableSchema.getPartitionColumns().stream()
                .map(c -> new MetadataCacheService.ColumnInfo(c.getName(),
                        c.getTypeInfo().getTypeName(), c.getComment()))
                .collect(Collectors.toList());
        boolean isView = false;
        boolean isExternal = false;
        try { isView = table.isVirtualView(); } catch (Exception ignored) {}
        try { isExternal = table.isExternalTable(); } catch (Exception ignored) {}
        return new MetadataCacheService.CachedTableSchema(
                cols, partCols, table.getComment(), isView, isExternal);
    }

    /**
     * Reuses the cached schema path and flattens it: regular columns flagged false, then partition
     * columns flagged true.
     */
    public List<ColumnDTO> getTableColumns(String connectionId,
                                           Supplier<Odps> source,
                                           String project, String schemaName, String tableName) {
        MetadataCacheService.CachedTableSchema schema = awaitCatalog(loadTableSchema(
                connectionId, source, project, schemaName, tableName));
        var columns = new ArrayList<ColumnDTO>();
        for (MetadataCacheService.ColumnInfo column : schema.columns()) {
            columns.add(new ColumnDTO(column.name(), column.type(), column.comment(), false));
        }
        for (MetadataCacheService.ColumnInfo column : schema.partitionColumns()) {
            columns.add(new ColumnDTO(column.name(), column.type(), column.comment(), true));
        }
        return columns;
    }

    /**
     * @param tables 匹配结果（无匹配或索引未就绪时为空）
     * @param indexReady 索引是否就绪。false 表示索引仍在构建中，调用方可据此提示用户"索引构建中"
     */
    public record TableSearchResult(List<CatalogNodeDTO> tables, boolean indexReady) {}

    /**
     * 通过缓存索引进行表名模糊匹配。
     * <p>启用缓存且索引尚未构建完成时（indexReady=false）立即返回空结果，不阻塞调用线程。
     *
     * @return 匹配结果集 + 索引就绪标志
     */
    public TableSearchResult searchTables(String connectionId,
                                          Supplier<Odps> odpsSource,
                                          String project,
                                          String schema,
                                          String keyword,
                                          int limit) {
        // Removes every character that is not an ASCII letter, digit, underscore or in the CJK
        // range; for example "ord-er*" becomes "order".
        String sanitized = SAFE_KEYWORD.matcher(keyword).replaceAll("");
        // A keyword that is empty after stripping returns no matches with indexReady true and
        // starts no load.
        if (sanitized.isEmpty()) return new TableSearchResult(List.of(), true);

        // The index loader is the full snapshot builder, so a search can start a complete catalog
        // build that also publishes a tree.
        CompletableFuture<List<MetadataCacheService.SearchableTableEntry>> index =
                metadataCacheService.loadCatalogIndex(connectionId, project,
                        catalogExecutor,
                        load -> buildCatalogSnapshot(odpsSource, project, load));

        // With a positive TTL an unfinished index returns at once; with a TTL of zero or less, the
        // call falls through and blocks until the index is built.
        if (metadataCacheService.getTtlMinutes() > 0 && !index.isDone()) {
            return new TableSearchResult(List.of(), false);
        }

        List<MetadataCacheService.SearchableTableEntry> entries = awaitCatalog(index);
        String lowerKeyword = sanitized.toLowerCase();
        // Case-insensitive substring match in index order. A null or empty schema filter matches
        // all entries, while a non-empty one drops entries whose schema is null. The limit is
        // applied after both filters, and Stream.limit throws on a negative value.
        List<CatalogNodeDTO> results = entries.stream()
                .filter(e -> e.name().toLowerCase().contains(lowerKeyword))
                .filter(e -> schema == null || schema.isEmpty()
                        || schema.equals(e.schema()))
                .limit(limit)
                .map(e -> {
                    String nodeId = (e.schema() != null && !e.schema().isEmpty())
                            ? project + ":" + e.schema() + ":table:" + e.name()
                            : project + ":table:" + e.name();
                    CatalogNodeDTO node = new CatalogNodeDTO(nodeId, e.name(), "table");
                    var meta = new HashMap<String, Object>();
                    meta.put("tableType", e.type());
                    if (e.schema() != null && !e.schema().isEmpty()) {
                        meta.put("schema", e.schema());
                    }
                    node.setMetadata(meta);
                    return node;
                })
                .collect(Collectors.toList());

        // Logged after sanitizing, so the raw keyword does not appear in the log.
        log.debug("searchTables (cache): keyword='{}', results={}", sanitized, results.size());
        return new TableSearchResult(results, true);
    }
}

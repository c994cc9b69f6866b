/*
 * Serves an agent's MaxCompute metadata tools: listing tables, reading one or several table
 * schemas, listing partitions and reading table statistics. Each public tool method checks its
 * inputs and gets a client from ConnectionService. It falls back to the client's default project
 * and splits the table argument with TableNameResolver, using a per-project schema-model flag that
 * is cached after the first lookup. Every tool method reports results and failures in an ordered
 * map with a success key instead of throwing. Schema reads check a per-session cache in the
 * AgentContext, then the shared MetadataCacheService cache, and only then ODPS. Fresh results are
 * written back to both caches. Multi-table reads fan single reads out over a per-call pool.
 * Statistics are fetched on a shared daemon pool with a timeout.
 */
package com.mivelor.server.agent.core.tool;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.TableNameResolver;
import com.mivelor.server.dto.TableMetadataDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.TableService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Holds state across calls and threads: getMultiTableSchema runs getTableSchema on several threads
 * at once, which is why the per-project flag cache and the partitioned-table map are concurrent
 * maps.
 */
@Slf4j
@Service
public class SchemaToolService {

    private final ConnectionService connectionService;
    private final TableService tableService;
    /**
     * Supplies the shared schema cache that getTableSchema reads after the session cache misses.
     * It also supplies the write version that getTableSchema captures before reading and hands
     * back when storing.
     */
    private final com.mivelor.server.service.MetadataCacheService metadataCacheService;
    /**
     * Consulted only through resolveSchemaModelEnabled, once per project name for the lifetime of
     * this service.
     */
    private final com.mivelor.server.service.CatalogService catalogService;

    /**
     * Maps a bare table name to its partition column names, filled by both the ODPS path and the
     * cache path of getTableSchema. Because the key carries no project, the same table name in two
     * projects shares one entry and the last write wins.
     */
    @Deprecated
    private final Map<String, List<String>> knownPartitionedTables = new java.util.concurrent.ConcurrentHashMap<>();

    /** 项目级 schema 模型开关缓存：projectName → boolean */
    private final Map<String, Boolean> schemaModelCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Key under which the per-session map of single-table schema results is kept inside the
     * AgentContext.
     */
    private static final String SCHEMA_RESULT_CACHE_KEY = "schemaResultCache";
    /**
     * Wall-clock cap (20 s) on {@link TableService#getTableMetadata} calls made by
     * getTableStatistics, so a slow ODPS metadata service cannot hang the tool call.
     */
    private static final long STATS_FETCH_TIMEOUT_MS = 20_000L;
    /**
     * Created once per service instance and shared by every getTableStatistics call; shut down by
     * shutdownStatsFetchExecutor.
     */
    private final java.util.concurrent.ExecutorService statsFetchExecutor = buildStatsFetchExecutor();

    private static java.util.concurrent.ExecutorService buildStatsFetchExecutor() {
        // Core and maximum are both 8, so at most 8 fetches run at once. The unbounded
        // LinkedBlockingQueue means further submissions wait in line instead of being rejected,
        // and that wait counts against the caller's 20 s timeout.
        java.util.concurrent.ThreadPoolExecutor ex = new java.util.concurrent.ThreadPoolExecutor(
                8, 8, 60L, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "table-stats-fetch");
                    // Daemon threads do not keep the JVM alive if the pool is never shut down.
                    t.setDaemon(true);
                    return t;
                });
        // With core equal to maximum, the 60 s keep-alive would otherwise never apply, so idle
        // threads would stay forever; this lets all 8 exit after 60 s idle.
        ex.allowCoreThreadTimeOut(true);
        return ex;
    }

    @jakarta.annotation.PreDestroy
    void shutdownStatsFetchExecutor() {
        // shutdownNow interrupts fetches in progress and discards queued ones when Spring destroys
        // the bean.
        statsFetchExecutor.shutdownNow();
    }

    public SchemaToolService(ConnectionService connectionService, TableService tableService,
                             com.mivelor.server.service.MetadataCacheService metadataCacheService,
                             com.mivelor.server.service.CatalogService catalogService) {
        this.connectionService = connectionService;
        this.tableService = tableService;
        this.metadataCacheService = metadataCacheService;
        this.catalogService = catalogService;
    }

    private boolean resolveSchemaModelEnabled(Odps odps, String projectName) {
        // The first call for a project name asks CatalogService, and later calls for that name
        // reuse the stored answer even across connections, since the key is the project name
        // alone. If the lookup throws, nothing is stored and the exception reaches the caller's
        // catch block.
        return schemaModelCache.computeIfAbsent(projectName, k -> catalogService.isSchemaModelEnabled(odps, k));
    }

    public Map<String, List<String>> getKnownPartitionedTables() {
        // Returns the live map itself, so callers see later additions and their own changes affect
        // this service.
        return knownPartitionedTables;
    }

    public Map<String, Object> listTables(String connectionId, String projectName) {
        // First page of up to 100 tables, with no name filter.
        return listTables(connectionId, projectName, 0, 100, null);
    }

    public Map<String, Object> listTables(String connectionId, String projectName, int offset, int limit) {
        return listTables(connectionId, projectName, offset, limit, null);
    }

    /**
     * List tables in a project page by page, optionally filtered to names containing
     * {@code namePattern} (case-insensitive substring).
     *
     * <p>{@link #LIST_TABLES_SCAN_CAP} bounds how far we walk per call; {@code offset} lets the
     * agent page past anything we already returned.
     *
     * <p>When {@code namePattern} is supplied we drop non-matching tables before paging, and
     * report {@code matchedTotal} plus a {@code hint} telling the agent whether the scan was
     * exhaustive or stopped at the scan cap.
     */
    public Map<String, Object> listTables(String connectionId, String projectName, int offset, int limit, String namePattern) {
        // A LinkedHashMap keeps the output keys in the order they are put, which is the order the
        // agent sees.
        Map<String, Object> result = new LinkedHashMap<>();
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "❌ 请先连接 MaxCompute 数据源后再查看表列表。");
            log.warn("[Agent] listTables: no connection available");
            return result;
        }
        // Negative offsets become 0 and the limit is clamped to 1..500; for example limit 0 gives
        // 1 and limit 1000 gives 500.
        int effectiveOffset = Math.max(0, offset);
        int effectiveLimit = Math.max(1, Math.min(limit, 500));
        // A blank pattern means no filter. The trimmed text is kept for reporting, and a
        // lowercased copy, using the default locale, is used for matching.
        String rawPattern = (namePattern == null || namePattern.isBlank()) ? null : namePattern.trim();
        String pattern = rawPattern == null ? null : rawPattern.toLowerCase();
        try {
            Odps odps = connectionService.getClient(connectionId);
            if (projectName == null || projectName.isEmpty()) {
                // The default project replaces a missing one here, so the result and every hint
                // name the project actually scanned.
                projectName = odps.getDefaultProject();
            }
            List<Map<String, Object>> tables = new ArrayList<>();
            // Walks the project's tables through the SDK iterator, reading only as far as the loop
            // below asks.
            Iterator<Table> iter = odps.tables().iterator(projectName);
            int scanned = 0;
            int matched = 0;
            boolean scanCapped = false;
            while (iter.hasNext()) {
                // The cap is checked only after hasNext reports another table, so at most 5000
                // tables are read. scanCapped becomes true only when a 5001st table exists.
                if (scanned >= LIST_TABLES_SCAN_CAP) {
                    scanCapped = true;
                    break;
                }
                Table table = iter.next();
                scanned++;
                String name = table.getName();
                if (pattern != null && !name.toLowerCase().contains(pattern)) {
                    continue;
                }
                // matched counts every hit, including those skipped by the offset, so with offset
                // 100 the first 100 matches are passed over and the 101st is the first returned.
                matched++;
                if (matched <= effectiveOffset) {
                    continue;
                }
                // Once the page is full, a pattern scan goes on only to count the remaining
                // matches for matchedTotal; it adds no more rows.
                if (tables.size() >= effectiveLimit) {
                    if (pattern == null) break;
                    continue;
                }
                Map<String, Object> tableInfo = new LinkedHashMap<>();
                tableInfo.put("name", name);
                tableInfo.put("type", "TABLE");
                tables.add(tableInfo);
            }
            // With a pattern the loop keeps scanning after the page fills, so hasMore compares the
            // full match count with what was skipped plus returned; without a pattern it breaks as
            // soon as the page fills, after already reading the next table, so that read table or
            // the iterator tells whether more tables exist.
            // Example: offset 100, 50 returned, 180 matched gives hasMore true.
            boolean hasMore = matched > effectiveOffset + tables.size()
                    || (pattern == null && iter.hasNext());
            result.put("success", true);
            result.put("project", projectName);
            result.put("tables", tables);
            result.put("count", tables.size());
            result.put("offset", effectiveOffset);
            result.put("hasMore", hasMore);
            if (rawPattern != null) {
                result.put("namePattern", rawPattern);
                result.put("matchedTotal", matched);
                // The pattern scan is exhaustive unless it stopped at the scan cap.
                result.put("exhaustive", !scanCapped);
                // Only a pattern scan that covered the whole project with zero hits gets the hint
                // allowing the agent to answer that no such table exists.
                if (matched == 0 && !scanCapped) {
                    result.put("hint", "已扫描项目 " + projectName + " 的全部 " + scanned
                            + " 张表，确认没有名称包含 \"" + rawPattern + "\" 的表。可以据此回答「不存在」。");
                }
            }
            // All three hints share the key "hint", so if hasMore is also true the hint written
            // below replaces this one.
            if (scanCapped) {
                result.put("scanCapped", true);
                result.put("hint", "已达单次扫描上限 " + LIST_TABLES_SCAN_CAP
                        + " 张表，结果可能不完整 —— 此时**不能**断定某张表不存在，请换更具体的 namePattern。");
            }
            if (hasMore) {
                result.put("truncated", true);
                // 提示 LLM：清单被截断时不要据此断定某张表不存在，应改用 namePattern 或继续翻页。
                result.put("hint", "本页只是清单的一部分，项目里还有更多表未返回。"
                        + "**不要因为某张表没出现在本页就断定它不存在** —— 要确认某个名字是否存在，"
                        + "带 namePattern 参数再查一次（例如中文「用户表」→ namePattern=\"user\"），"
                        + "它会扫描整个项目并给出精确命中数；或用 offset 继续翻页。");
            }
            log.info("[Agent] listTables: returned {} tables in project {} (offset={}, limit={}, namePattern={}, matched={}, scanned={}, hasMore={}, scanCapped={})",
                    tables.size(), projectName, effectiveOffset, effectiveLimit, rawPattern, matched, scanned, hasMore, scanCapped);
        } catch (Exception e) {
            // Any failure, from getting the client or from the iterator, ends in success false
            // with the exception message, and is always marked non-retryable.
            log.error("[Agent] listTables failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("retryable", false);
        }
        return result;
    }

    /** Hard cap on how many tables {@link #listTables} walks per call. */
    private static final int LIST_TABLES_SCAN_CAP = 5000;

    public Map<String, Object> getTableSchema(String connectionId, String projectName, String tableName) {
        // A null context turns off the session cache and all AgentContext registration; the shared
        // cache and the partitioned-table map are still used.
        return getTableSchema(connectionId, projectName, tableName, null);
    }

    /**
     * Steps run in a fixed order: validate, capture the write version, resolve the project, check
     * the session cache, resolve the name, check the shared cache, read ODPS, then store and
     * register. Caches are written only after the result is complete, so failures are never
     * cached.
     */
    public Map<String, Object> getTableSchema(String connectionId, String projectName, String tableName, AgentContext ctx) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "❌ 请先连接 MaxCompute 数据源后再查看表结构。");
            log.warn("[Agent] getTableSchema: no connection available");
            return result;
        }
        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "缺少必需参数: table (表名不能为空)");
            return result;
        }
        // Captured before any cache lookup or ODPS read and passed unchanged to putTableSchema
        // together with the fresh schema.
        long schemaWriteVersion = metadataCacheService.captureSchemaWriteVersion();
        try {
            Odps odps = connectionService.getClient(connectionId);
            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }
            // L1: Session-level cache — avoid repeated ODPS calls within the same chat session
            if (ctx != null) {
                // The L1 lookup key is the project (the default one when none is given) plus the raw
                // argument, lowercased, while results are stored under the resolved project plus the
                // table name and display name. A qualified argument therefore hits L1 only when it
                // equals one of those keys.
                Map<String, Object> cached = getSchemaResultFromCache(ctx, projectName, tableName);
                if (cached != null) {
                    log.debug("[Agent] getTableSchema: L1 session cache hit for {}", tableName);
                    // A shallow copy, so adding the cache-hit flag leaves the stored entry
                    // untouched, while the column lists are still shared with it.
                    Map<String, Object> cachedCopy = new LinkedHashMap<>(cached);
                    cachedCopy.put("schema_cache_hit", true);
                    return cachedCopy;
                }
            }
            boolean schemaEnabled = resolveSchemaModelEnabled(odps, projectName);
            // Splits the argument into optional project, schema and table parts, using the
            // schema-model flag of the current project.
            TableNameResolver.TableReference ref = TableNameResolver.resolve(tableName, projectName, schemaEnabled);
            // A project named inside the table argument overrides the projectName parameter for
            // both the cache keys and the ODPS lookup.
            String actualProject = ref.hasProject() ? ref.getProject() : projectName;
            String schemaName = ref.getSchema();
            String actualTable = ref.getTable();

            // L2: Backend Caffeine cache — fast path for subsequent calls across sessions
            Optional<com.mivelor.server.service.MetadataCacheService.CachedTableSchema> l2Cached =
                    metadataCacheService.getTableSchema(connectionId, actualProject, schemaName, actualTable);
            if (l2Cached.isPresent()) {
                var cs = l2Cached.get();
                log.debug("[Agent] getTableSchema: L2 Caffeine cache hit for {}", tableName);
                // Results rebuilt from the shared cache carry no sampleValue, because the cached
                // column entries hold only name, type and comment.
                return rebuildSchemaResult(cs, actualProject, schemaName, actualTable, ref, ctx);
            }

            com.aliyun.odps.Table table;
            // The three-part lookup is used only when the resolver produced a schema; otherwise
            // the table is looked up by project and name.
            if (schemaName != null) {
                table = odps.tables().get(actualProject, schemaName, actualTable);
            } else {
                table = odps.tables().get(actualProject, actualTable);
            }
            // Load the table metadata from the server.
            table.reload();
            com.aliyun.odps.TableSchema schema = table.getSchema();
            List<Map<String, Object>> columns = new ArrayList<>();
            // Columns keep the schema's order, and each type is the SDK type name, for example
            // BIGINT or STRING.
            for (com.aliyun.odps.Column col : schema.getColumns()) {
                Map<String, Object> colInfo = new LinkedHashMap<>();
                colInfo.put("name", col.getName());
                colInfo.put("type", col.getTypeInfo().getTypeName());
                colInfo.put("comment", col.getComment());
                // The isPartition flag lets consumers tell the two kinds apart once regular and
                // partition columns are merged into one list.
                colInfo.put("isPartition", false);
                columns.add(colInfo);
            }
            List<Map<String, Object>> partitionColumns = new ArrayList<>();
            for (com.aliyun.odps.Column col : schema.getPartitionColumns()) {
                Map<String, Object> colInfo = new LinkedHashMap<>();
                colInfo.put("name", col.getName());
                colInfo.put("type", col.getTypeInfo().getTypeName());
                colInfo.put("comment", col.getComment());
                colInfo.put("isPartition", true);
                partitionColumns.add(colInfo);
            }
            // Sample one partition value per partition column as a hint for
            // writing a selective partition filter.
            if (!partitionColumns.isEmpty()) {
                // Runs before the result is assembled, so the partition column entries already
                // carry sampleValue when they are put into the result.
                attachPartitionSampleValues(table, partitionColumns);
            }
            result.put("success", true);
            result.put("project", actualProject);
            if (schemaName != null) {
                result.put("schema", schemaName);
            }
            result.put("table", actualTable);
            result.put("columns", columns);
            result.put("partitionColumns", partitionColumns);
            result.put("columnCount", columns.size());
            result.put("isPartitioned", !partitionColumns.isEmpty());
            result.put("tableComment", table.getComment());
            log.info("[Agent] getTableSchema: {} has {} columns, {} partition columns",
                    ref.getFullName(), columns.size(), partitionColumns.size());
            // The shared cache keeps only name, type and comment per column, plus the table
            // comment and view and external flags. sampleValue and isPartition are dropped, and
            // rebuildSchemaResult restores isPartition from which list a column is in.
            metadataCacheService.putTableSchema(connectionId, actualProject, schemaName, actualTable,
                    new com.mivelor.server.service.MetadataCacheService.CachedTableSchema(
                            columns.stream().map(c -> new com.mivelor.server.service.MetadataCacheService.ColumnInfo(
                                    (String) c.get("name"), (String) c.get("type"), (String) c.get("comment"))).collect(java.util.stream.Collectors.toList()),
                            partitionColumns.stream().map(c -> new com.mivelor.server.service.MetadataCacheService.ColumnInfo(
                                    (String) c.get("name"), (String) c.get("type"), (String) c.get("comment"))).collect(java.util.stream.Collectors.toList()),
                            table.getComment(), table.isVirtualView(), table.isExternalTable()),
                    schemaWriteVersion);
            if (!partitionColumns.isEmpty()) {
                List<String> partColNames = partitionColumns.stream().map(c -> (String) c.get("name")).collect(Collectors.toList());
                // Registered under the bare table name, both in the service-wide map and in the
                // session.
                knownPartitionedTables.put(actualTable, partColNames);
                if (ctx != null) {
                    ctx.addKnownPartitionedTable(actualTable, partColNames);
                }
            }
            if (ctx != null) {
                Map<String, String> colMap = new LinkedHashMap<>();
                for (Map<String, Object> col : columns) {
                    // Keys are lowercased column names mapping to type names; partition columns
                    // are not in this map and appear only in partCols.
                    colMap.put(((String) col.get("name")).toLowerCase(), (String) col.get("type"));
                }
                List<String> partCols = partitionColumns.stream().map(c -> (String) c.get("name")).collect(Collectors.toList());
                // For INFORMATION_SCHEMA system tables in SYSTEM_CATALOG, register under the short
                // table name but keep the fully qualified name as display name.
                String displayName = actualTable;
                if ("INFORMATION_SCHEMA".equalsIgnoreCase(schemaName) && "SYSTEM_CATALOG".equalsIgnoreCase(actualProject)) {
                    displayName = "SYSTEM_CATALOG.INFORMATION_SCHEMA." + actualTable;
                }
                // The session entry is keyed by the bare table name, while the display name may be
                // the fully qualified system-catalog name set above.
                ctx.addKnownTableSchema(actualTable, new AgentContext.TableSchema(displayName, colMap, partCols));
                // Also store under canonical lowercase project and table name for cache lookup
                putSchemaResultToCache(ctx, actualProject, actualTable, result);
                // If display name differs, also store under the display name for cross-lookup
                if (!actualTable.equalsIgnoreCase(displayName)) {
                    putSchemaResultToCache(ctx, actualProject, displayName, result);
                }
            }
        } catch (Exception e) {
            // A missing table usually surfaces here from get or reload; it yields success false
            // and is always marked non-retryable.
            log.error("[Agent] getTableSchema failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("retryable", false);
        }
        return result;
    }

    /** L2 缓存命中时重建 getTableSchema 返回值。 */
    private Map<String, Object> rebuildSchemaResult(
            com.mivelor.server.service.MetadataCacheService.CachedTableSchema cs,
            String project, String schemaName, String table,
            TableNameResolver.TableReference ref, AgentContext ctx) {
        // Builds the same key layout as the ODPS path, except that it has no sampleValue and
        // always sets schema_cache_hit.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("project", project);
        if (schemaName != null) result.put("schema", schemaName);
        result.put("table", table);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (var ci : cs.columns()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", ci.name()); m.put("type", ci.type()); m.put("comment", ci.comment());
            m.put("isPartition", false);
            columns.add(m);
        }
        List<Map<String, Object>> partitionColumns = new ArrayList<>();
        for (var ci : cs.partitionColumns()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", ci.name()); m.put("type", ci.type()); m.put("comment", ci.comment());
            m.put("isPartition", true);
            partitionColumns.add(m);
        }
        result.put("columns", columns);
        result.put("partitionColumns", partitionColumns);
        result.put("columnCount", columns.size());
        result.put("isPartitioned", !partitionColumns.isEmpty());
        result.put("tableComment", cs.comment());
        // The flag is also stored in the session entry written below, so later session hits carry
        // it as well.
        result.put("schema_cache_hit", true);
        // Populate AgentContext so other tools benefit
        if (!partitionColumns.isEmpty()) {
            List<String> partColNames = partitionColumns.stream()
                    .map(c -> (String) c.get("name")).collect(Collectors.toList());
            // Keeps the service-wide partitioned-table map current even when ODPS is not
            // contacted.
            knownPartitionedTables.put(table, partColNames);
            if (ctx != null) ctx.addKnownPartitionedTable(table, partColNames);
        }
        if (ctx != null) {
            Map<String, String> colMap = new LinkedHashMap<>();
            for (Map<String, Object> col : columns) {
                colMap.put(((String) col.get("name")).toLowerCase(), (String) col.get("type"));
            }
            List<String> partCols = partitionColumns.stream().map(c -> (String) c.get("name")).collect(Collectors.toList());
            // Unlike the ODPS path, the display name here is always the bare table name and only
            // the lowercased project and table name is cached, so an L2 hit for an
            // INFORMATION_SCHEMA table registers no qualified name.
            ctx.addKnownTableSchema(table, new AgentContext.TableSchema(table, colMap, partCols));
            putSchemaResultToCache(ctx, project, table, result);
        }
        return result;
    }

    public Map<String, Object> getMultiTableSchema(String connectionId, String projectName, List<String> tableNames) {
        // A null context means no progress events and no session caching for the tables read.
        return getMultiTableSchema(connectionId, projectName, tableNames, null);
    }

    public Map<String, Object> getMultiTableSchema(String connectionId, String projectName, List<String> tableNames, AgentContext ctx) {
        // Start time for the cost block; both the duration and the execution time reported are
        // measured from here.
        long startedAt = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();
        // Checked before names are cleaned, so a list holding only blanks passes this check, runs
        // no batches and ends in the failure branch with an empty error list.
        if (tableNames == null || tableNames.isEmpty()) {
            result.put("success", false);
            result.put("error", "缺少必需参数: tables (表名列表不能为空)");
            return result;
        }
        final int batchSize = 10;
        // One thread per table up to four; for example 2 tables give 2 threads and 25 tables give
        // 4.
        final int maxConcurrency = Math.min(4, Math.max(1, tableNames.size()));
        // Drops nulls and blanks, trims, and removes duplicates while keeping first-seen order.
        // The comparison is case-sensitive, so "A" and "a" are both fetched.
        List<String> normalizedTables = tableNames.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .toList();
        Map<String, Object> schemas = new LinkedHashMap<>();
        List<String> failedTables = new ArrayList<>();
        // A new pool for each call, shut down in the finally block below.
        ExecutorService executor = Executors.newFixedThreadPool(maxConcurrency);
        java.util.function.Consumer<Map<String, Object>> eventEmitter = ctx != null ? ctx.getEventEmitter() : null;
        try {
            int completed = 0;
            for (int offset = 0; offset < normalizedTables.size(); offset += batchSize) {
                // Batches of 10, for example 25 tables give ranges 0-9, 10-19 and 20-24. Every
                // future of a batch is waited on before the next batch is submitted.
                List<String> batch = normalizedTables.subList(offset, Math.min(offset + batchSize, normalizedTables.size()));
                List<CompletableFuture<Map.Entry<String, Map<String, Object>>>> futures = batch.stream()
                        .map(tableName -> CompletableFuture.supplyAsync(() -> Map.entry(tableName,
                                getTableSchema(connectionId, projectName, tableName, ctx)), executor))
                        .toList();
                for (CompletableFuture<Map.Entry<String, Map<String, Object>>> future : futures) {
                    try {
                        // Each future gets its own 30 s wait, started when this loop reaches it,
                        // so a batch can take longer than 30 s in total.
                        Map.Entry<String, Map<String, Object>> entry = future.get(30, TimeUnit.SECONDS);
                        String tableName = entry.getKey();
                        Map<String, Object> schema = entry.getValue();
                        if (Boolean.TRUE.equals(schema.get("success"))) {
                            // Successful schemas are keyed by the trimmed argument as given, not
                            // by the resolved project or table name.
                            schemas.put(tableName, schema);
                        } else {
                            failedTables.add(tableName + ": " + schema.getOrDefault("error", "unknown"));
                        }
                    } catch (java.util.concurrent.TimeoutException te) {
                        // A timed-out entry is recorded as a generic message without the table
                        // name, and the loop moves on to the next future.
                        failedTables.add("timeout after 30s");
                        // For a CompletableFuture, cancel does not interrupt a task that is
                        // already running; it only completes the future as cancelled.
                        future.cancel(true);
                    } catch (Exception ex) {
                        failedTables.add(ex.getMessage() != null ? ex.getMessage() : "unknown error");
                    }
                    // Failures and timeouts count as completed, so the progress reaches the total
                    // even when some tables fail.
                    completed++;
                }
                // Progress is reported once per batch, for example at 10, 20 and 25 of 25.
                if (eventEmitter != null) {
                    emitEvent(eventEmitter, "tool_progress", Map.of(
                            "tool", "getMultiTableSchema",
                            "completed", completed,
                            "total", normalizedTables.size(),
                            "message", "已获取 " + completed + "/" + normalizedTables.size() + " 张表的结构信息"
                    ));
                }
            }
        } finally {
            // shutdown stops new work but does not wait, so a task still running after a timeout
            // finishes in the background.
            executor.shutdown();
        }
        // Success false only when no table at all succeeded; otherwise partial failures are listed
        // with success true.
        if (schemas.isEmpty()) {
            result.put("success", false);
            result.put("error", "未能获取任何表结构: " + String.join(", ", failedTables));
            result.put("retryable", false);
            result.put("tableCount", 0);
            result.put("failedTables", failedTables);
            // Cost reports the elapsed time as both duration and execution, zero queue time and
            // zero rows.
            result.put("cost", buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, 0, null, null));
            log.warn("[Agent] getMultiTableSchema: failed to retrieve any table schemas, requested: {}", tableNames);
            return result;
        }
        result.put("success", true);
        result.put("schemas", schemas);
        result.put("tableCount", schemas.size());
        result.put("batchSize", batchSize);
        result.put("maxConcurrency", maxConcurrency);
        if (!failedTables.isEmpty()) {
            result.put("partialFailure", true);
            result.put("failedTables", failedTables);
        }
        // Rows here is the number of schemas returned.
        result.put("cost", buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, schemas.size(), null, null));
        // The requested count is the raw list size, including blanks and duplicates that were not
        // fetched.
        log.info("[Agent] getMultiTableSchema: retrieved {} of {} tables", schemas.size(), tableNames.size());
        return result;
    }

    /**
     * Fetch the first partition of the table and copy its partition spec values
     * into the column entries as {@code sampleValue}. Failure here is non-fatal:
     * the schema is still returned, only without the hint.
     */
    private void attachPartitionSampleValues(com.aliyun.odps.Table table, List<Map<String, Object>> partitionColumns) {
        // The budget is checked only between steps; an SDK call already in progress is not cut
        // short, so one slow call can run past 3 s.
        long deadline = System.currentTimeMillis() + 3000; // 3s budget
        try {
            if (System.currentTimeMillis() > deadline) return;
            // 只取**首个**分区的值填进 sampleValue 给 LLM 当提示；
            // 用 iterator.next() 读一个，剩下的不再遍历。
            Iterator<com.aliyun.odps.Partition> iterator = table.getPartitions().iterator();
            if (System.currentTimeMillis() > deadline) return;
            // A partitioned table with no partitions yet leaves every column without a
            // sampleValue.
            if (!iterator.hasNext()) return;
            if (System.currentTimeMillis() > deadline) return;
            com.aliyun.odps.Partition first = iterator.next();
            com.aliyun.odps.PartitionSpec spec = first.getPartitionSpec();
            for (Map<String, Object> colInfo : partitionColumns) {
                String name = (String) colInfo.get("name");
                if (name == null) continue;
                // Values are looked up in the first partition's spec by column name; an absent or
                // empty value leaves that column without sampleValue.
                String value = spec.get(name);
                if (value != null && !value.isEmpty()) {
                    colInfo.put("sampleValue", value);
                }
            }
        } catch (Exception ex) {
            // Swallow: sample value is a hint, not a contract.
            log.debug("[Agent] attachPartitionSampleValues: failed to sample partition for {}: {}",
                    table != null ? table.getName() : "?", ex.getMessage());
        }
    }

    /**
     * List partitions of a table. Defaults to returning at most 100 records in "sample" mode.
     */
    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName) {
        // Defaults: up to 100 partitions in sample mode.
        return getTablePartitions(connectionId, projectName, tableName, 100, "sample");
    }

    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName, int limit) {
        // Given limit, sample mode.
        return getTablePartitions(connectionId, projectName, tableName, limit, "sample");
    }

    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName, int limit, String mode) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "请先连接 MaxCompute 数据源");
            return result;
        }
        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "表名称不能为空");
            return result;
        }
        // Cap the number of partitions returned (between 1 and 1000).
        final int effectiveLimit = Math.min(Math.max(1, limit), 1000);
        // "countOnly" and "count" only count; "full" lifts the extra-partition stop; any other
        // text, such as "sample", behaves as sample mode. The mode is echoed back as trimmed text.
        String normalizedMode = (mode == null || mode.isBlank()) ? "sample" : mode.trim();
        boolean countOnly = "countOnly".equalsIgnoreCase(normalizedMode) || "count".equalsIgnoreCase(normalizedMode);
        boolean fullMode = "full".equalsIgnoreCase(normalizedMode);
        // The 10 s budget starts before the client is fetched and the table is reloaded, so that
        // time is already taken from it.
        final long countBudgetDeadlineMs = System.currentTimeMillis() + 10000L;
        try {
            Odps odps = connectionService.getClient(connectionId);
            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }
            boolean schemaEnabled = resolveSchemaModelEnabled(odps, projectName);
            TableNameResolver.TableReference ref = TableNameResolver.resolve(tableName, projectName, schemaEnabled);
            String actualProject = ref.hasProject() ? ref.getProject() : projectName;
            String schemaName = ref.getSchema();
            String actualTable = ref.getTable();
            com.aliyun.odps.Table table;
            if (schemaName != null) {
                table = odps.tables().get(actualProject, schemaName, actualTable);
            } else {
                table = odps.tables().get(actualProject, actualTable);
            }
            table.reload();
            // A table without partition columns returns early with success true and empty lists,
            // so callers need no special error handling.
            if (table.getSchema().getPartitionColumns().isEmpty()) {
                result.put("success", true);
                result.put("project", actualProject);
                if (schemaName != null) {
                    result.put("schema", schemaName);
                }
                result.put("table", actualTable);
                result.put("isPartitioned", false);
                result.put("message", ref.getFullName() + " 不是分区表，无需查询分区信息");
                result.put("partitionColumns", Collections.emptyList());
                result.put("partitions", Collections.emptyList());
                result.put("partitionCount", 0);
                result.put("mode", normalizedMode);
                log.info("[Agent] getTablePartitions: {} is not a partitioned table, skipped", ref.getFullName());
                return result;
            }
            List<Map<String, Object>> partitionColumns = new ArrayList<>();
            // Unlike getTableSchema, these entries carry no isPartition flag.
            for (com.aliyun.odps.Column col : table.getSchema().getPartitionColumns()) {
                Map<String, Object> colInfo = new LinkedHashMap<>();
                colInfo.put("name", col.getName());
                colInfo.put("type", col.getTypeInfo().getTypeName());
                colInfo.put("comment", col.getComment());
                partitionColumns.add(colInfo);
            }

            // Walk the partition stream; only the first effectiveLimit partitions are
            // materialized, the rest are just counted.
            List<Map<String, Object>> partitions = new ArrayList<>();
            int count = 0;
            int totalCount = 0;
            boolean truncated = false;
            boolean estimated = false;
            for (com.aliyun.odps.Partition p : table.getPartitions()) {
                totalCount++;
                // Count-only mode never builds entries; the budget check makes totalCount a lower
                // bound once it runs out.
                if (countOnly) {
                    if (System.currentTimeMillis() > countBudgetDeadlineMs) {
                        estimated = true;
                        break;
                    }
                    continue;
                }
                // Partitions within the limit are built without any time check; the budget is only
                // consulted past the limit. Reading size and record count may make calls for each
                // partition.
                if (count < effectiveLimit) {
                    Map<String, Object> partInfo = new LinkedHashMap<>();
                    partInfo.put("spec", p.getPartitionSpec().toString());
                    partInfo.put("size", p.getSize());
                    partInfo.put("recordCount", p.getRecordNum());
                    partitions.add(partInfo);
                    count++;
                } else {
                    // The budget and the 10,000 extra-partition check run on every partition
                    // past the limit, so counting stops once either is exceeded.
                    truncated = true;
                    if (System.currentTimeMillis() > countBudgetDeadlineMs) {
                        estimated = true;
                        break;
                    }
                    // Outside full mode, counting stops once more than limit plus 10,000
                    // partitions were seen.
                    if (!fullMode && totalCount > effectiveLimit + 10000) {
                        estimated = true;
                        break;
                    }
                }
            }
            // truncated is set only when at least one partition beyond the limit was seen.
            if (truncated) {
                log.info("[Agent] getTablePartitions: {} has {}+ partitions, returning {} (limited)",
                        ref.getFullName(), totalCount, partitions.size());
            }
            result.put("success", true);
            result.put("project", actualProject);
            if (schemaName != null) {
                result.put("schema", schemaName);
            }
            result.put("table", actualTable);
            result.put("mode", normalizedMode);
            result.put("isPartitioned", !partitionColumns.isEmpty());
            result.put("partitionColumns", partitionColumns);
            // partitionCount is the number of entries returned, while totalCount is the number of
            // partitions seen, which may be a lower bound when estimated.
            result.put("partitions", countOnly ? Collections.emptyList() : partitions);
            result.put("partitionCount", partitions.size());
            result.put("totalCount", totalCount);
            result.put("truncated", truncated);
            result.put("estimated", estimated);
            result.put("limit", effectiveLimit);
            if (countOnly && estimated) {
                // Only estimated count-only results get lowerBoundCount; in other modes estimated
                // alone signals that totalCount is a floor.
                result.put("lowerBoundCount", totalCount);
            }
            if (countOnly) {
                if (estimated) {
                    result.put("message",
                            String.format("分区表 %s 的分区数量超过当前快速统计时间预算，至少为 %d 个分区。",
                                    ref.getFullName(), totalCount));
                } else {
                    result.put("message", String.format("分区表 %s 共有 %d 个分区。",
                            ref.getFullName(), totalCount));
                }
            } else if (truncated) {
                result.put("message", String.format(
                        "分区表 %s 共有 %d%s 个分区，当前返回前 %d 个。如需更多分区，请指定更大的 limit 参数（最大1000）。",
                        ref.getFullName(), totalCount, estimated ? "+" : "", partitions.size()));
            }
            log.info("[Agent] getTablePartitions: {} has {} partitions (total: {}, truncated: {})",
                    ref.getFullName(), partitions.size(), totalCount, truncated);
        } catch (Exception e) {
            log.error("[Agent] getTablePartitions failed", e);
            // Always non-retryable, unlike getTableStatistics, which classifies the cause.
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("retryable", false);
        }
        return result;
    }

    /**
     * Resolves the name like the other tools, then reads metadata through TableService on the
     * shared pool under a 20 s cap, and flattens it into the result.
     */
    public Map<String, Object> getTableStatistics(String connectionId, String projectName, String tableName) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "请先连接 MaxCompute 数据源");
            return result;
        }
        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "表名称不能为空");
            return result;
        }
        try {
            Odps odps = connectionService.getClient(connectionId);
            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }
            boolean schemaEnabled = resolveSchemaModelEnabled(odps, projectName);
            TableNameResolver.TableReference ref = TableNameResolver.resolve(tableName, projectName, schemaEnabled);
            String actualProject = ref.hasProject() ? ref.getProject() : projectName;
            String schemaName = ref.getSchema();
            String actualTable = ref.getTable();
            // Run the ODPS metadata fetch off the tool-call thread with a hard timeout.
            // See field javadoc on STATS_FETCH_TIMEOUT_MS.
            final String fProject = actualProject;
            final String fSchema = schemaName;
            final String fTable = actualTable;
            Future<TableMetadataDTO> metaFuture = statsFetchExecutor.submit(
                    () -> tableService.getTableMetadata(odps, fProject, fSchema, fTable,
                            connectionId, false));
            TableMetadataDTO metadata;
            try {
                // The 20 s include any time spent waiting in the pool's queue while all 8 threads
                // are busy.
                metadata = metaFuture.get(STATS_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                // If the task has not started it will not run; if it is running, its thread is
                // interrupted.
                metaFuture.cancel(true);
                result.put("success", false);
                result.put("error", "获取表统计信息超时（>" + (STATS_FETCH_TIMEOUT_MS / 1000)
                        + "s）：ODPS 元数据服务可能繁忙，请稍后重试");
                // Timeouts are marked retryable so the agent may try again.
                result.put("retryable", true);
                log.warn("[Agent] getTableStatistics timed out after {}ms for {}.{}",
                        STATS_FETCH_TIMEOUT_MS, actualProject, actualTable);
                return result;
            } catch (java.util.concurrent.ExecutionException ee) {
                // The real cause is rethrown so the outer catch reports its message and classifies
                // it; a non-Exception cause such as an Error is wrapped in a RuntimeException.
                Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
                if (cause instanceof Exception ex) {
                    throw ex;
                }
                throw new RuntimeException(cause);
            }
            // A negative record count means unknown: recordCount is then omitted and
            // recordCountKnown is false. Zero is kept as a real count.
            Long normalizedRecordCount = normalizeNonNegativeCount(metadata.getRecordNum());
            result.put("success", true);
            result.put("project", actualProject);
            if (schemaName != null) {
                result.put("schema", schemaName);
            }
            result.put("table", actualTable);
            // ---- basic identity & type ----
            if (metadata.getTableId() != null) result.put("tableId", metadata.getTableId());
            result.put("owner", metadata.getOwner());
            result.put("tableType", metadata.getTableType());
            result.put("comment", metadata.getComment());
            result.put("isVirtualView", metadata.isVirtualView());
            result.put("isExternalTable", metadata.isExternalTable());
            result.put("isMaterializedView", metadata.isMaterializedView());
            result.put("isMaterializedViewOutdated", metadata.isMaterializedViewOutdated());
            result.put("isTransactional", metadata.isTransactional());
            result.put("isArchived", metadata.isArchived());
            // ---- size & records ----
            if (normalizedRecordCount != null) {
                result.put("recordCount", normalizedRecordCount);
            }
            result.put("recordCountKnown", normalizedRecordCount != null);
            result.put("sizeBytes", metadata.getSize());
            // Size in binary units, for example 1536 bytes gives "1.50 KB".
            result.put("sizeReadable", formatSize(metadata.getSize()));
            result.put("lifecycle", metadata.getLifecycle());
            if (metadata.getHubLifecycle() != null) result.put("hubLifecycle", metadata.getHubLifecycle());
            // ---- timestamps ----
            result.put("createdTime", metadata.getCreatedTime());
            result.put("lastModifiedTime", metadata.getLastModifiedTime());
            if (metadata.getLastMetaModifiedTime() != null) {
                result.put("lastMetaModifiedTime", metadata.getLastMetaModifiedTime());
            }
            // ---- virtual view details ----
            if (metadata.getViewText() != null) result.put("viewText", metadata.getViewText());
            // ---- optional storage handler / location / resources ----
            if (metadata.getStorageHandler() != null) result.put("storageHandler", metadata.getStorageHandler());
            if (metadata.getLocation() != null) result.put("location", metadata.getLocation());
            if (metadata.getResourcesRaw() != null) result.put("resources", metadata.getResourcesRaw());
            // ---- serde / cluster / shard info ----
            if (metadata.getSerDePropertiesRaw() != null) result.put("serDeProperties", metadata.getSerDePropertiesRaw());
            if (metadata.getClusterInfo() != null) result.put("clusterInfo", metadata.getClusterInfo());
            if (metadata.getShard() != null) result.put("shard", metadata.getShard());
            // ---- tags / label / encryption ----
            if (metadata.getTagsRaw() != null) result.put("tags", metadata.getTagsRaw());
            if (metadata.getTableLabel() != null) result.put("tableLabel", metadata.getTableLabel());
            if (metadata.getCryptoAlgoName() != null) result.put("cryptoAlgoName", metadata.getCryptoAlgoName());
            // The log line shows the arguments as passed, not the resolved project and table.
            log.info("[Agent] getTableStatistics: {}.{} has {} records, {} bytes",
                    projectName, tableName, normalizedRecordCount != null ? normalizedRecordCount : "unknown", metadata.getSize());
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that Future.get cleared when it threw, so callers
                // further up can still see it.
                Thread.currentThread().interrupt();
            }
            // Decides retryable from the whole cause chain, so a wrapped socket error still counts
            // as transient.
            boolean retryable = isTransientFailure(e);
            log.error("[Agent] getTableStatistics failed (retryable={})", retryable, e);
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("retryable", retryable);
        }
        return result;
    }

    /**
     * Classify an exception as a transient (retryable) failure by walking its cause chain for
     * timeout / connection / network markers.
     */
    private static boolean isTransientFailure(Throwable e) {
        // Any IOException counts, which includes the socket and host exceptions listed with it.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof java.util.concurrent.TimeoutException
                    || t instanceof InterruptedException
                    || t instanceof java.net.SocketTimeoutException
                    || t instanceof java.net.ConnectException
                    || t instanceof java.net.SocketException
                    || t instanceof java.net.UnknownHostException
                    || t instanceof java.io.IOException) {
                return true;
            }
            String msg = t.getMessage();
            if (msg != null) {
                // Markers are matched case-insensitively with Locale.ROOT, so a message like "Read
                // timed out" returns true.
                String lower = msg.toLowerCase(Locale.ROOT);
                if (lower.contains("timeout") || lower.contains("timed out")
                        || lower.contains("connection reset") || lower.contains("connection refused")
                        || lower.contains("connect timed out") || lower.contains("read timed out")) {
                    return true;
                }
            }
            // Stops if a throwable reports itself as its cause.
            if (t.getCause() == t) break;
        }
        return false;
    }

    private String formatSize(long bytes) {
        // Binary thresholds with two decimals, using the default locale's number format; for
        // example 5,242,880 bytes gives "5.00 MB". Negative sizes fall into the first branch.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private Long normalizeNonNegativeCount(long value) {
        // Negative values become null so callers can tell an unknown count from a real one; 0
        // stays 0.
        return value >= 0 ? value : null;
    }

    private Map<String, Object> buildCost(long durationMs, long queueMs, long executionMs, int rows, Long bytesScanned, Integer tokenEstimate) {
        Map<String, Object> cost = new LinkedHashMap<>();
        // Negative durations or row counts are clamped to 0; bytesScanned and tokenEstimate are
        // added only when given.
        cost.put("durationMs", Math.max(durationMs, 0L));
        cost.put("queueMs", Math.max(queueMs, 0L));
        cost.put("executionMs", Math.max(executionMs, 0L));
        cost.put("rows", Math.max(rows, 0));
        if (bytesScanned != null) {
            cost.put("bytesScanned", bytesScanned);
        }
        if (tokenEstimate != null) {
            cost.put("tokenEstimate", tokenEstimate);
        }
        return cost;
    }

    private void emitEvent(java.util.function.Consumer<Map<String, Object>> emitter, String type, Object data) {
        // Wraps the payload as a map with type and data keys; a null emitter makes this a no-op.
        if (emitter != null) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", type);
            event.put("data", data);
            emitter.accept(event);
        }
    }

    // ===== 会话级 Schema 单表结果缓存 =====

    @SuppressWarnings("unchecked")
    private Map<String, Object> getSchemaResultFromCache(AgentContext ctx, String project, String table) {
        // The session map sits in the context under SCHEMA_RESULT_CACHE_KEY. The stored entry
        // itself is returned, and getTableSchema copies it before changing anything.
        Object cache = ctx.get(SCHEMA_RESULT_CACHE_KEY);
        if (cache instanceof Map<?, ?> map) {
            Object cached = map.get(schemaResultCacheKey(project, table));
            if (cached instanceof Map<?, ?>) return (Map<String, Object>) cached;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void putSchemaResultToCache(AgentContext ctx, String project, String table, Map<String, Object> result) {
        // The map is created lazily on the first put and stored in the context; later puts reuse
        // that same map.
        Object cache = ctx.get(SCHEMA_RESULT_CACHE_KEY);
        Map<String, Map<String, Object>> schemaCache;
        if (cache instanceof Map<?, ?> existing) {
            schemaCache = (Map<String, Map<String, Object>>) existing;
        } else {
            schemaCache = new LinkedHashMap<>();
            ctx.put(SCHEMA_RESULT_CACHE_KEY, schemaCache);
        }
        // Stores a shallow copy of the result, replacing any earlier entry under the same key.
        schemaCache.put(schemaResultCacheKey(project, table), new LinkedHashMap<>(result));
    }

    /** Session cache key: the lowercased project and table name, so projects never share an entry. */
    private static String schemaResultCacheKey(String project, String table) {
        // Lowercases both parts with the default locale, for example ("Proj", "Orders") gives
        // "proj.orders".
        return project.toLowerCase() + "." + table.toLowerCase();
    }
}

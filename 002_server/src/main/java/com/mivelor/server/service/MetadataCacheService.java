/*
 * Caches catalog metadata for each connection and project in a group of Caffeine caches whose TTL
 * is read from and saved to the preference repository, and lets concurrent callers with the same
 * key share one running catalog load. Callers read cached values through the get methods or start
 * work through loadCatalogTree, loadCatalogIndex or loadCatalogMetadata. Those register a task
 * under catalogLock, schedule a deadline for it and hand its worker to the caller's executor.
 * Loader code reports its phase and publishes results through the task, and each publish first
 * checks that the task is still registered and its cache group has not been swapped. TTL changes
 * and invalidations bump schemaWriteVersion and cancel matching tasks, so table schemas computed
 * before them are dropped.
 */
package com.mivelor.server.service;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.TableMetadataDTO;
import com.mivelor.server.repository.PreferenceRepository;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * TTL cache for catalog metadata with a configurable TTL.
 * The TTL is persisted through the preference repository.
 * <p>
 * - A TTL of 0 minutes disables caching
 */
@Service
@DependsOn("databaseConfig")
public class MetadataCacheService {

    private static final Logger log = LoggerFactory.getLogger(MetadataCacheService.class);

    /**
     * The TTL is stored under this key as a decimal string of minutes.
     */
    private static final String PREF_KEY = "metaCacheTtlMinutes";
    /**
     * Used when no preference is stored or it cannot be parsed, and by getTtlMinutes before init
     * has built the first holder.
     */
    private static final int DEFAULT_TTL_MINUTES = 5;
    /**
     * Both setTtlMinutes and loadTtlFromPreferences clamp into 0..10, so a request for 25 minutes
     * becomes 10.
     */
    private static final int MAX_TTL_MINUTES = 10;

    private final PreferenceRepository preferenceRepository;

    // --- Cache size limits ---
    private static final int MAX_TABLE_SCHEMA = 2000;
    private static final int MAX_SCHEMA_LIST = 100;
    private static final int MAX_TABLE_METADATA = 500;
    /**
     * This cap is also reused for the catalog tree and catalog index failure caches in
     * CacheHolder.
     */
    private static final int MAX_TABLE_SEARCH_INDEX = 50;
    /**
     * The deadline is scheduled in registerTask before the worker reaches the executor, so time
     * spent queued counts toward these 90 seconds.
     */
    static final long CATALOG_DEADLINE_MS = 90_000;

    // --- Cache holder, swapped atomically on TTL changes ---
    private final AtomicReference<CacheHolder> holder = new AtomicReference<>();

    /**
     * Guards schemaWriteVersion, catalogLoads, holder swaps and every publish; each access to
     * catalogLoads in this class happens while holding it.
     */
    private final Object catalogLock = new Object();
    /**
     * Incremented by TTL changes and every invalidation; tasks and callers of
     * captureSchemaWriteVersion compare against it so schema writes started before a change are
     * dropped.
     */
    private long schemaWriteVersion;
    /**
     * Catalog tree and index loads are keyed by the connection-and-project key; other metadata
     * loads use that key plus a newline and the operation name.
     */
    private final Map<String, MetadataTask<?>> catalogLoads = new HashMap<>();
    /**
     * Single daemon thread that only fires load deadlines, so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService catalogDeadlines = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("catalog-deadline").factory());

    public MetadataCacheService(PreferenceRepository preferenceRepository) {
        this.preferenceRepository = preferenceRepository;
    }

    @PostConstruct
    void init() {
        int ttl = loadTtlFromPreferences();
        holder.set(new CacheHolder(ttl));
        log.info("[MetadataCache] initialized, TTL={}min (0=disabled)", ttl);
    }

    // =========================================================================
    //  TTL configuration
    // =========================================================================

    public int getTtlMinutes() {
        CacheHolder h = holder.get();
        // Falls back to the default 5 here, while getStats reports 0 for the same null holder.
        return h != null ? h.ttlMinutes : DEFAULT_TTL_MINUTES;
    }

    /**
     * Sets the TTL and rebuilds all caches atomically.
     * Persists the setting immediately.
     * Setting 0 disables caching; old entries are no longer consulted.
     */
    public void setTtlMinutes(int minutes) {
        // Out-of-range input is clamped rather than rejected: -3 becomes 0 and 25 becomes 10.
        int clamped = Math.max(0, Math.min(MAX_TTL_MINUTES, minutes));
        synchronized (catalogLock) {
            // Saved before the equality check, so an unchanged value is still written to the
            // repository.
            preferenceRepository.set(PREF_KEY, String.valueOf(clamped));
            CacheHolder old = holder.get();
            // Same TTL keeps the current holder and all its entries.
            if (old != null && old.ttlMinutes == clamped) return;
            // Bumping the version makes any putTableSchema carrying the old version a no-op; the
            // empty prefix then cancels every in-flight load, and the new holder makes tasks built
            // against the old one fail checkActive.
            schemaWriteVersion++;
            cancelCatalogLoads("", "ttl-changed");
            holder.set(new CacheHolder(clamped));
        }
        log.info("[MetadataCache] TTL changed to {}min, caches rebuilt", clamped);
    }

    private int loadTtlFromPreferences() {
        try {
            // A missing value gives the default; a non-numeric value or a repository exception is
            // caught below and also gives the default.
            String val = preferenceRepository.get(PREF_KEY);
            if (val == null) return DEFAULT_TTL_MINUTES;
            int parsed = Integer.parseInt(val);
            return Math.max(0, Math.min(MAX_TTL_MINUTES, parsed));
        } catch (Exception e) {
            log.warn("[MetadataCache] failed to load TTL preference, using default", e);
            return DEFAULT_TTL_MINUTES;
        }
    }

    private boolean isDisabled() {
        CacheHolder h = holder.get();
        // A null holder means init has not run yet; TTL 0 means caching is switched off.
        return h == null || h.ttlMinutes == 0;
    }

    // =========================================================================
    //  Public cache data types
    // =========================================================================

    public record CachedTableSchema(
            List<ColumnInfo> columns,
            List<ColumnInfo> partitionColumns,
            String comment,
            boolean isView,
            boolean isExternalTable
    ) {}

    public record ColumnInfo(String name, String type, String comment) {}

    // =========================================================================
    //  Cache 1: Table schema
    // =========================================================================

    public Optional<CachedTableSchema> getTableSchema(String connId, String project,
                                                       String schema, String table) {
        // With TTL 0 the caches have zero capacity anyway; this check skips the lookup entirely.
        if (isDisabled()) return Optional.empty();
        // Table names are lowercased in the key, so lookups ignore table-name case but not schema
        // or project case.
        CachedTableSchema val = holder.get().tableSchemaCache.getIfPresent(buildKey(connId, project, schema, table));
        return Optional.ofNullable(val);
    }

    /**
     * Callers capture this before fetching a schema and pass it to putTableSchema; for example,
     * capturing 7, then an invalidateTable raising it to 8, makes the later put with 7 a no-op.
     */
    public long captureSchemaWriteVersion() {
        synchronized (catalogLock) {
            return schemaWriteVersion;
        }
    }

    public void putTableSchema(String connId, String project, String schema,
                                String table, CachedTableSchema value, long expectedVersion) {
        synchronized (catalogLock) {
            // Holding catalogLock makes the version check and the put atomic with respect to
            // invalidations and TTL swaps.
            if (isDisabled() || expectedVersion != schemaWriteVersion) {
                return;
            }
            holder.get().tableSchemaCache.put(buildKey(connId, project, schema, table), value);
        }
    }

    // =========================================================================
    //  Cache 2: Schema list
    // =========================================================================

    public Optional<List<String>> getSchemaList(String connId, String project) {
        if (isDisabled()) return Optional.empty();
        // Keyed with empty schema and table parts; in this class only
        // MetadataTask.publishSchemaList writes this cache.
        List<String> val = holder.get().schemaListCache.getIfPresent(buildKey(connId, project, null, null));
        return Optional.ofNullable(val);
    }

    // =========================================================================
    //  Cache 3: Table metadata
    // =========================================================================

    public Optional<TableMetadataDTO> getTableMetadata(String connId, String project,
                                                        String schema, String table) {
        if (isDisabled()) return Optional.empty();
        TableMetadataDTO val = holder.get().tableMetadataCache.getIfPresent(
                buildKey(connId, project, schema, table));
        return Optional.ofNullable(val);
    }

    public void putTableMetadata(String connId, String project, String schema,
                                  String table, TableMetadataDTO dto) {
        if (isDisabled()) return;
        // Unlike putTableSchema this write is unversioned and taken without catalogLock, so it
        // lands in whichever holder is current at that moment.
        holder.get().tableMetadataCache.put(buildKey(connId, project, schema, table), dto);
    }

    // =========================================================================
    //  Cache 4: Table search index
    // =========================================================================

    public record SearchableTableEntry(String name, String schema, String type) {}

    public Optional<List<SearchableTableEntry>> getTableSearchIndex(String connId, String project) {
        // Empty when disabled; otherwise whatever the last successful publishIndex stored for this
        // connection and project.
        if (isDisabled()) return Optional.empty();
        List<SearchableTableEntry> val = holder.get().tableSearchIndexCache
                .getIfPresent(buildKey(connId, project, null, null));
        return Optional.ofNullable(val);
    }

    public CompletableFuture<CatalogNodeDTO> loadCatalogTree(String connId, String project,
            ExecutorService executor, Consumer<CatalogLoad> loader) {
        // The returned future completes as soon as the tree is published, while the same load may
        // still be building the index.
        return getOrStartCatalogLoad(connId, project, executor, loader, false).firstPage;
    }

    public CompletableFuture<List<SearchableTableEntry>> loadCatalogIndex(String connId, String project,
            ExecutorService executor, Consumer<CatalogLoad> loader) {
        // May complete exceptionally from a cached index failure without starting any load.
        return getOrStartCatalogLoad(connId, project, executor, loader, true).result;
    }

    private CatalogLoad getOrStartCatalogLoad(String connId, String project, ExecutorService executor,
            Consumer<CatalogLoad> loader, boolean forIndex) {
        // Assigned under the lock but executed after releasing it, so the executor call never runs
        // while catalogLock is held.
        CatalogLoad load;
        synchronized (catalogLock) {
            String key = buildKey(connId, project, null, null);
            CacheHolder cache = holder.get();
            CatalogNodeDTO tree = cache.catalogTreeCache.getIfPresent(key);
            List<SearchableTableEntry> entries = cache.tableSearchIndexCache.getIfPresent(key);
            Throwable failure = cache.catalogIndexFailureCache.getIfPresent(key);
            // A tree request is served by a cached tree; an index request is served by cached
            // entries or by a cached failure.
            if ((!forIndex && tree != null) || (forIndex && (entries != null || failure != null))) {
                // This load is never registered and has no worker; it only carries pre-completed
                // futures, and for a tree-only hit its result future stays incomplete.
                CatalogLoad cached = new CatalogLoad(key, connId, project, cache);
                if (tree != null) cached.firstPage.complete(tree);
                if (entries != null) cached.result.complete(entries);
                else if (failure != null) cached.result.completeExceptionally(failure);
                log.info("[Catalog] cache-hit: connectionId={}, project={}, index={}",
                        connId, project, forIndex);
                return cached;
            }

            MetadataTask<?> existing = catalogLoads.get(key);
            // Catalog loads and metadata operations use different keys, so the type check only
            // guards against sharing with a non-catalog task; a joined load serves both tree and
            // index callers.
            if (existing instanceof CatalogLoad catalog) {
                log.info("[Catalog] joined: connectionId={}, project={}", connId, project);
                return catalog;
            }

            load = new CatalogLoad(key, connId, project, cache);
            // Registering before leaving the lock lets a concurrent caller for the same key join
            // this load instead of starting another.
            registerTask(load, () -> loader.accept(load));
        }
        executeTask(load, executor);
        return load;
    }

    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> loadCatalogMetadata(String connId, String project,
            String operation, ExecutorService executor, Function<MetadataTask<T>, T> loader) {
        MetadataTask<T> task;
        synchronized (catalogLock) {
            // For example, connection "c1", project "p" and operation "columns:s:t" give the key
            // "c1\np\n\n\ncolumns:s:t".
            String key = buildKey(connId, project, null, null) + "\n" + operation;
            // Unchecked: callers must use the same result type for a given operation, because
            // joiners get the existing task's future.
            MetadataTask<T> existing = (MetadataTask<T>) catalogLoads.get(key);
            // A joiner shares the running task's future; its own loader is not run.
            if (existing != null) return existing.result;
            task = new MetadataTask<>(key, connId, project, holder.get());
            // The loader's return value is published through publishResult, which throws if the
            // task has been invalidated meanwhile.
            registerTask(task, () -> task.publishResult(loader.apply(task)));
        }
        executeTask(task, executor);
        return task.result;
    }

    /**
     * Must be called with catalogLock held; it wires the worker, registers the task and schedules
     * its deadline.
     */
    private void registerTask(MetadataTask<?> task, Runnable loader) {
        task.worker = new FutureTask<>(() -> {
            try {
                // A task cancelled or invalidated while still queued fails here before its loader
                // starts.
                task.checkActive();
                loader.run();
                // The loader has to complete the task itself; for a CatalogLoad that means both
                // the tree and the index futures.
                if (!task.isComplete()) throw new IllegalStateException(
                        "Catalog loader returned without completing its result");
            } catch (Throwable error) {
                // No interrupt is requested because this already runs on the worker thread; Errors
                // are rethrown so the FutureTask records them.
                failCatalogLoad(task, error, false);
                if (error instanceof Error fatal) throw fatal;
            } finally {
                synchronized (catalogLock) {
                    // The two-argument remove only drops this exact task, so a newer task
                    // registered under the same key survives.
                    catalogLoads.remove(task.key, task);
                    task.timeout.cancel(false);
                }
            }
            return null;
        });
        catalogLoads.put(task.key, task);
        try {
            // Scheduling happens while catalogLock is held, so even a deadline firing at once
            // blocks in failCatalogLoad until timeout has been assigned.
            task.timeout = catalogDeadlines.schedule(() -> failCatalogLoad(
                    task, new TimeoutException(
                    "Catalog metadata deadline exceeded after " + CATALOG_DEADLINE_MS + "ms"), true),
                    CATALOG_DEADLINE_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException | Error error) {
            // If the scheduler rejects the deadline, for example after shutdown, the task is
            // failed, unregistered and its worker cancelled before the error propagates.
            task.fail(error);
            catalogLoads.remove(task.key, task);
            task.worker.cancel(false);
            throw error;
        }
    }

    private void executeTask(MetadataTask<?> task, ExecutorService executor) {
        try {
            // The FutureTask swallows the loader's exceptions into itself; failures reach callers
            // only through the task's futures.
            executor.execute(task.worker);
        } catch (RuntimeException | Error error) {
            // A rejected submission fails the task and cancels its worker so it never runs;
            // RuntimeExceptions stop here and reach callers only as a failed future.
            failCatalogLoad(task, error, true);
            if (error instanceof Error fatal) throw fatal;
        }
    }

    private void failCatalogLoad(MetadataTask<?> task, Throwable error, boolean interrupt) {
        synchronized (catalogLock) {
            // Only the registered task can be failed, so a deadline firing after the load finished
            // or was cancelled does nothing.
            if (catalogLoads.get(task.key) != task) {
                return;
            }
            catalogLoads.remove(task.key, task);
            task.fail(error);
            // Interrupt is requested by the deadline and by a rejected submission, so a running
            // loader sees it at its next checkActive.
            if (interrupt) task.worker.cancel(true);
            task.timeout.cancel(false);
            log.warn("[Catalog] failed: connectionId={}, project={}, phase={}, elapsedMs={}, error={}",
                    task.connectionId, task.project, task.phase, task.elapsedMs(), error.toString());
        }
    }

    private void cancelCatalogLoads(String prefix, String reason) {
        // Copies the values first because cancelTask removes entries while iterating; callers hold
        // catalogLock, and the empty prefix matches every key.
        for (MetadataTask<?> task : List.copyOf(catalogLoads.values())) {
            if (task.key.startsWith(prefix)) cancelTask(task, reason);
        }
    }

    private void cancelTask(MetadataTask<?> task, String reason) {
        // Returns early when the task already finished, failed or was cancelled, so each task is
        // cancelled at most once.
        if (!catalogLoads.remove(task.key, task)) {
            return;
        }
        task.fail(new CancellationException(reason));
        task.worker.cancel(true);
        task.timeout.cancel(false);
        log.info("[Catalog] cancelled: connectionId={}, project={}, phase={}, elapsedMs={}, reason={}",
                task.connectionId, task.project, task.phase, task.elapsedMs(), reason);
    }

    @PreDestroy
    void shutdownCatalogLoads() {
        // Cancels every load first; shutdownNow then makes any later deadline scheduling fail
        // inside registerTask.
        synchronized (catalogLock) {
            cancelCatalogLoads("", "shutdown");
        }
        catalogDeadlines.shutdownNow();
    }

    /**
     * Inner class so it can check catalogLock, holder and catalogLoads; loader code receives it to
     * report phases and publish results.
     */
    public class MetadataTask<T> {
        final String key;
        final String connectionId;
        final String project;
        final CacheHolder cacheHolder;
        final CompletableFuture<T> result = new CompletableFuture<>();
        private final long startedAt = System.nanoTime();
        /**
         * Captured at construction, which in this class always happens under catalogLock, so it
         * matches the version current at registration.
         */
        private final long schemaVersion = schemaWriteVersion;
        private FutureTask<Void> worker;
        private ScheduledFuture<?> timeout;
        /**
         * Volatile because the worker writes it while failure and cancel logging may read it from
         * other threads.
         */
        private volatile String phase = "queued";

        private MetadataTask(String key, String connectionId, String project, CacheHolder cacheHolder) {
            this.key = key;
            this.connectionId = connectionId;
            this.project = project;
            this.cacheHolder = cacheHolder;
        }

        public void checkActive() {
            synchronized (catalogLock) {
                // Fails when the worker was interrupted, when the task was removed or replaced in
                // catalogLoads, or when the TTL change swapped the holder.
                if (Thread.currentThread().isInterrupted()
                        || catalogLoads.get(key) != this
                        || holder.get() != cacheHolder) {
                    throw new CancellationException("Catalog load invalidated");
                }
            }
        }

        public void phase(String next) {
            // Checking first means a cancelled or timed-out load stops at its next phase change.
            checkActive();
            phase = next;
            log.info("[Catalog] phase: connectionId={}, project={}, phase={}, elapsedMs={}, sdkRetries=0",
                    connectionId, project, phase, elapsedMs());
        }

        public void publishSchemaList(List<String> schemas) {
            synchronized (catalogLock) {
                checkActive();
                // Uses the task's own holder, which checkActive has just confirmed is current.
                if (cacheHolder.ttlMinutes > 0) {
                    cacheHolder.schemaListCache.put(buildKey(connectionId, project, null, null), schemas);
                }
            }
        }

        public void publishTableSchema(String schema, String table, CachedTableSchema value) {
            synchronized (catalogLock) {
                checkActive();
                // checkActive has confirmed cacheHolder is still the current holder, so the
                // versioned put lands in it.
                putTableSchema(connectionId, project, schema, table, value, schemaVersion);
            }
        }

        void publishResult(T value) {
            synchronized (catalogLock) {
                checkActive();
                // complete is a no-op if the result is already done, for example failed by a
                // deadline.
                result.complete(value);
            }
        }

        boolean isComplete() {
            return result.isDone();
        }

        void fail(Throwable error) {
            result.completeExceptionally(error);
        }

        long elapsedMs() {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt);
        }
    }

    public final class CatalogLoad extends MetadataTask<List<SearchableTableEntry>> {
        private final CompletableFuture<CatalogNodeDTO> firstPage = new CompletableFuture<>();

        private CatalogLoad(String key, String connectionId, String project, CacheHolder cacheHolder) {
            super(key, connectionId, project, cacheHolder);
        }

        public void publishTree(CatalogNodeDTO tree) {
            synchronized (catalogLock) {
                checkActive();
                if (cacheHolder.ttlMinutes > 0) cacheHolder.catalogTreeCache.put(key, tree);
                firstPage.complete(tree);
                log.info("[Catalog] tree-ready: connectionId={}, project={}, elapsedMs={}",
                        connectionId, project, elapsedMs());
            }
        }

        public void publishIndex(List<SearchableTableEntry> entries) {
            // Copied before taking the lock so the stored and published list cannot change
            // afterwards.
            List<SearchableTableEntry> snapshot = List.copyOf(entries);
            synchronized (catalogLock) {
                checkActive();
                // Enforces the tree-then-index order; throwing here fails the whole load through
                // the worker's catch.
                if (!firstPage.isDone()) throw new IllegalStateException(
                        "Catalog tree must complete before its index");
                if (cacheHolder.ttlMinutes > 0) {
                    cacheHolder.tableSearchIndexCache.put(key, snapshot);
                    // A successful index clears any previously cached failure for the same key.
                    cacheHolder.catalogIndexFailureCache.invalidate(key);
                }
                // Reentrant: catalogLock is already held, and publishResult checks activity again
                // before completing.
                publishResult(snapshot);
                log.info("[Catalog] index-ready: connectionId={}, project={}, tables={}, elapsedMs={}",
                        connectionId, project, snapshot.size(), elapsedMs());
            }
        }

        @Override
        boolean isComplete() {
            // Both futures must be done, so a loader that published the tree but returned without
            // an index is treated as failed.
            return firstPage.isDone() && result.isDone();
        }

        @Override
        void fail(Throwable error) {
            // Caches the failure only when the tree succeeded but the index did not, TTL is on,
            // the holder is still current and the error is not a cancellation; a tree published at
            // 20s followed by the 90s deadline stores the TimeoutException, and later index
            // requests get it until expiry or invalidation.
            if (!result.isDone() && firstPage.isDone() && !firstPage.isCompletedExceptionally()
                    && cacheHolder.ttlMinutes > 0 && holder.get() == cacheHolder
                    && !(error instanceof CancellationException)) {
                cacheHolder.catalogIndexFailureCache.put(key, error);
            }
            // Has no effect when the tree already completed, so tree callers keep their value.
            firstPage.completeExceptionally(error);
            super.fail(error);
        }
    }

    public static String columnsOperation(String schema, String table) {
        // Produces "columns:<schema>:<lowercased table>", with an empty schema for null; the table
        // must not be null.
        return "columns:" + (schema == null ? "" : schema)
                + ":" + table.toLowerCase(Locale.ROOT);
    }

    // =========================================================================
    //  Invalidation
    // =========================================================================

    public void invalidateTable(String connId, String project, String schema, String table) {
        synchronized (catalogLock) {
            CacheHolder h = holder.get();
            if (h == null) return;
            // Bumping the version drops in-flight schema writes for any table, not only this one.
            schemaWriteVersion++;
            // Matches the key loadCatalogMetadata builds for this table's columns operation, so
            // only that task is cancelled; tree, index and schema list stay cached.
            MetadataTask<?> columns = catalogLoads.get(buildKey(connId, project, null, null)
                    + "\n" + columnsOperation(schema, table));
            if (columns != null) cancelTask(columns, "table-invalidated");
            String key = buildKey(connId, project, schema, table);
            h.tableSchemaCache.invalidate(key);
            h.tableMetadataCache.invalidate(key);
        }
        log.debug("[MetadataCache] invalidated table {}.{}.{}", project, schema, table);
    }

    public void invalidateProject(String connId, String project) {
        synchronized (catalogLock) {
            // The trailing newline keeps project "ab" from matching keys of project "abc".
            invalidateCatalogPrefix(connId + "\n" + (project != null ? project : "") + "\n",
                    "project-invalidated");
        }
        log.debug("[MetadataCache] invalidated project {}", project);
    }

    public void invalidateConnection(String connId) {
        synchronized (catalogLock) {
            // Matches every key of this connection, including metadata task keys, which start with
            // the same prefix.
            invalidateCatalogPrefix(connId + "\n", "connection-invalidated");
        }
        log.debug("[MetadataCache] invalidated connection {}", connId);
    }

    /**
     * Callers hold catalogLock; the version bump, task cancellation and removal from all six
     * caches happen as one step.
     */
    private void invalidateCatalogPrefix(String prefix, String reason) {
        CacheHolder h = holder.get();
        if (h == null) return;
        schemaWriteVersion++;
        cancelCatalogLoads(prefix, reason);
        invalidateByPrefix(h.tableSchemaCache, prefix);
        invalidateByPrefix(h.schemaListCache, prefix);
        invalidateByPrefix(h.tableMetadataCache, prefix);
        invalidateByPrefix(h.tableSearchIndexCache, prefix);
        invalidateByPrefix(h.catalogTreeCache, prefix);
        invalidateByPrefix(h.catalogIndexFailureCache, prefix);
    }

    public void invalidateAll() {
        synchronized (catalogLock) {
            // The empty prefix matches every key in every cache and every in-flight load.
            invalidateCatalogPrefix("", "all-invalidated");
        }
        log.info("[MetadataCache] all caches invalidated");
    }

    // =========================================================================
    //  Statistics
    // =========================================================================

    public Map<String, Object> getStats() {
        CacheHolder h = holder.get();
        Map<String, Object> stats = new LinkedHashMap<>();
        // Reports 0 when init has not run, unlike getTtlMinutes.
        stats.put("ttlMinutes", h != null ? h.ttlMinutes : 0);
        stats.put("disabled", isDisabled());
        if (h != null) {
            stats.put("tableSchema", cacheStats(h.tableSchemaCache));
            stats.put("schemaList", cacheStats(h.schemaListCache));
            stats.put("tableMetadata", cacheStats(h.tableMetadataCache));
            stats.put("tableSearchIndex", cacheStats(h.tableSearchIndexCache));
            stats.put("catalogTree", cacheStats(h.catalogTreeCache));
            synchronized (catalogLock) {
                stats.put("catalogInFlight", catalogLoads.size());
            }
        }
        return stats;
    }

    // =========================================================================
    //  Internal helpers
    // =========================================================================

    private String buildKey(String connId, String project, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        // Parts are joined with newlines and nulls become empty; ("c1", "p", null, null) gives
        // "c1\np\n\n", which the prefix invalidations rely on.
        sb.append(connId != null ? connId : "").append('\n');
        sb.append(project != null ? project : "").append('\n');
        sb.append(schema != null ? schema : "").append('\n');
        sb.append(table != null ? table.toLowerCase(Locale.ROOT) : "");
        return sb.toString();
    }

    private <V> void invalidateByPrefix(Cache<String, V> cache, String prefix) {
        // Removing through the asMap key view takes the entries out of the cache itself.
        cache.asMap().keySet().removeIf(k -> k.startsWith(prefix));
    }

    private <V> Map<String, Object> cacheStats(Cache<String, V> cache) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("size", cache.estimatedSize());
        CacheStats s = cache.stats();
        m.put("hitCount", s.hitCount());
        m.put("missCount", s.missCount());
        // For example 3 hits and 1 miss give "75.0%"; with no lookups recorded it reports "N/A".
        m.put("hitRate", (s.hitCount() + s.missCount()) > 0
                ? String.format("%.1f%%", s.hitRate() * 100) : "N/A");
        m.put("evictionCount", s.evictionCount());
        return m;
    }

    // =========================================================================
    //  CacheHolder: holds the current TTL plus a group of Cache instances
    // =========================================================================

    private static class CacheHolder {
        /**
         * Immutable group swapped as a whole by setTtlMinutes, so readers holding an old holder
         * never see a mix of TTLs.
         */
        final int ttlMinutes;
        final Cache<String, CachedTableSchema> tableSchemaCache;
        final Cache<String, List<String>> schemaListCache;
        final Cache<String, TableMetadataDTO> tableMetadataCache;
        final Cache<String, List<SearchableTableEntry>> tableSearchIndexCache;
        final Cache<String, CatalogNodeDTO> catalogTreeCache;
        final Cache<String, Throwable> catalogIndexFailureCache;

        CacheHolder(int ttlMinutes) {
            this.ttlMinutes = ttlMinutes;
            // TTL 0 or below gets zero-capacity caches; the callers also skip them by checking
            // ttlMinutes or isDisabled.
            if (ttlMinutes <= 0) {
                this.tableSchemaCache = buildNoopCache();
                this.schemaListCache = buildNoopCache();
                this.tableMetadataCache = buildNoopCache();
                this.tableSearchIndexCache = buildNoopCache();
                this.catalogTreeCache = buildNoopCache();
                this.catalogIndexFailureCache = buildNoopCache();
            } else {
                this.tableSchemaCache = buildCache(ttlMinutes, MAX_TABLE_SCHEMA);
                this.schemaListCache = buildCache(ttlMinutes, MAX_SCHEMA_LIST);
                this.tableMetadataCache = buildCache(ttlMinutes, MAX_TABLE_METADATA);
                this.tableSearchIndexCache = buildCache(ttlMinutes, MAX_TABLE_SEARCH_INDEX);
                // Tree and failure caches share the 50-entry cap with the search index.
                this.catalogTreeCache = buildCache(ttlMinutes, MAX_TABLE_SEARCH_INDEX);
                this.catalogIndexFailureCache = buildCache(ttlMinutes, MAX_TABLE_SEARCH_INDEX);
            }
        }

        private static <V> Cache<String, V> buildCache(int ttlMinutes, int maxSize) {
            // Entries expire TTL minutes after being written, and reads do not extend them;
            // recordStats supplies the counts used by getStats.
            return Caffeine.newBuilder()
                    .maximumSize(maxSize)
                    .expireAfterWrite(ttlMinutes, TimeUnit.MINUTES)
                    .recordStats()
                    .build();
        }

        private static <V> Cache<String, V> buildNoopCache() {
            // Built without recordStats, so getStats shows zero counts while caching is disabled.
            return Caffeine.newBuilder().maximumSize(0).build();
        }
    }
}

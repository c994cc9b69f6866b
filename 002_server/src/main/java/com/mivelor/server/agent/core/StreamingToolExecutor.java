package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.execution.SqlActionArgs;
import com.mivelor.server.agent.core.execution.SqlSafetyClassifier;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingToolExecutor {

    private static final Logger log = LoggerFactory.getLogger(StreamingToolExecutor.class);

    private static final long DEFAULT_TOOL_TIMEOUT_MS = 120_000;

    private long toolTimeoutMs = DEFAULT_TOOL_TIMEOUT_MS;

    private static final int PARALLEL_POOL_SIZE = 4;

    public static final int MAX_READONLY_SQL_CONCURRENCY = 8;

    private static final Set<String> CONCURRENCY_SAFE_TOOLS = Set.of(
            "listTables",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics",
            "searchSqlSnippets"
    );

    private static final Set<String> CONCURRENCY_UNSAFE_TOOLS = Set.of(
            "saveReport",
            "generateChart",
            "finish",
            "runAnalysis"
    );

    private final SkillRegistry skillRegistry;
    private final ExecutorService parallelExecutor;
    /** True when this instance created the {@link #parallelExecutor} itself; it owns and
     *  shuts down that executor. False when an externally-managed executor was injected. */
    private final boolean ownsExecutor;
    private final ConcurrencyPolicy concurrencyPolicy;

    private ToolRunner toolRunner;
    private SqlConcurrencyGuard sqlConcurrencyGuard;
    private EventEmitterRegistry eventEmitterRegistry;

    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    /**
     * Self-contained construction: the default concurrency policy and a private 4-thread
     * worker pool that this instance owns and shuts down.
     */
    public StreamingToolExecutor(SkillRegistry skillRegistry) {
        this(skillRegistry, new ConcurrencyPolicy(PARALLEL_POOL_SIZE));
    }

    /** Private worker pool with a caller-supplied concurrency policy. Owns its pool. */
    public StreamingToolExecutor(SkillRegistry skillRegistry, ConcurrencyPolicy concurrencyPolicy) {
        this(skillRegistry, concurrencyPolicy, null);
    }

    /**
     * When {@code parallelExecutor} is non-null it is used as the batch-parallel worker pool;
     * this instance does NOT own it and {@link #shutdown()} is a no-op on it. When null, a
     * private 4-thread pool is built and owned by this instance.
     */
    public StreamingToolExecutor(SkillRegistry skillRegistry,
                                 ConcurrencyPolicy concurrencyPolicy,
                                 ExecutorService parallelExecutor) {
        this.skillRegistry = skillRegistry;
        this.concurrencyPolicy = concurrencyPolicy;
        if (parallelExecutor != null) {
            this.parallelExecutor = parallelExecutor;
            this.ownsExecutor = false;
        } else {
            // Daemon threads keep the owned pool from holding the JVM open if shutdown is never
            // called.
            this.parallelExecutor = Executors.newFixedThreadPool(PARALLEL_POOL_SIZE, r -> {
                Thread t = new Thread(r, "StreamingToolExecutor-worker");
                t.setDaemon(true);
                return t;
            });
            this.ownsExecutor = true;
        }
        // Default runner delegates to the skill registry; it can be replaced via setToolRunner.
        this.toolRunner = (action, ctx) -> skillRegistry.executeSkill(action.getTool(), action.getArgs(), ctx);
    }

    public void setToolRunner(ToolRunner toolRunner) {
        // A null runner is ignored, so the runner field is never null.
        if (toolRunner != null) {
            this.toolRunner = toolRunner;
        }
    }

    /** Test seam: shrink the per-tool timeout. Package-private. */
    void setToolTimeoutMsForTest(long millis) {
        // Non-positive values are ignored, so the timeout always stays positive.
        if (millis > 0) {
            this.toolTimeoutMs = millis;
        }
    }

    public void setSqlConcurrencyGuard(SqlConcurrencyGuard guard) {
        this.sqlConcurrencyGuard = guard;
    }

    /** Effective cap for concurrent read-only SQLs in one batch. */
    int effectiveReadonlySqlConcurrency() {
        // Without a guard the cap is the static maximum of 8. Otherwise the guard derives the cap
        // from that maximum.
        if (sqlConcurrencyGuard == null) return MAX_READONLY_SQL_CONCURRENCY;
        return sqlConcurrencyGuard.effectiveCap(MAX_READONLY_SQL_CONCURRENCY);
    }

    public boolean isConcurrencySafe(String toolName) {
        if (toolName == null) return false;
        // Action-aware tools (executeQuery / executeSqlSnippet) require the full action
        // to decide SQL safety, so the name-only overload returns false for them.
        if (ACTION_AWARE_TOOL_NAMES.contains(toolName)) {
            log.debug("[StreamingToolExecutor] '{}' is action-aware; name-only check returns false. Use Action overload.", toolName);
            return false;
        }
        // Prefer the injected policy when present; otherwise fall back to the static sets.
        if (concurrencyPolicy != null) {
            return concurrencyPolicy.isParallelSafe(toolName);
        }
        if (CONCURRENCY_SAFE_TOOLS.contains(toolName)) return true;
        if (CONCURRENCY_UNSAFE_TOOLS.contains(toolName)) return false;
        // Unknown tools default to unsafe.
        log.debug("[StreamingToolExecutor] Unknown tool '{}' treated as concurrency-unsafe", toolName);
        return false;
    }

    // executeQuery / executeSqlSnippet are conditionally concurrency-safe: read-only SQL
    // can fan out, other SQL must serialize. The Action path routes them through
    // SqlActionArgs + SqlSafetyClassifier.
    private static final Set<String> ACTION_AWARE_TOOL_NAMES = Set.of(
            "executeQuery",
            "executeSqlSnippet"
    );

    /**
     * This overload checks only the static tool sets and ignores concurrencyPolicy. Any tool not
     * listed here, including runAnalysis, is treated as unsafe.
     */
    public boolean isConcurrencySafe(AgentAction action) {
        if (action == null) return false;
        String toolName = action.getTool();
        if (CONCURRENCY_SAFE_TOOLS.contains(toolName)) return true;
        if ("saveReport".equals(toolName) || "generateChart".equals(toolName) || "finish".equals(toolName)) return false;
        // SQL tools are parallel-safe only when their primary SQL is classified as read-only.
        // Missing arguments or blank SQL count as not read-only.
        if ("executeQuery".equals(toolName) || "executeSqlSnippet".equals(toolName)) {
            return isReadOnlySqlAction(action);
        }
        return false;
    }

    public boolean isReadOnlySqlAction(AgentAction action) {
        if (action == null || action.getArgs() == null) return false;
        String sql = SqlActionArgs.primarySql(action.getArgs());
        if (sql == null || sql.isBlank()) return false;
        return SqlSafetyClassifier.isReadOnlySql(sql);
    }

    public List<ToolExecutionResult> executePartitioned(
            List<AgentAction> actions, AgentContext context) {
        return executePartitioned(actions, context, null);
    }

    public List<ToolExecutionResult> executePartitioned(
            List<AgentAction> actions, AgentContext context,
            BiConsumer<AgentAction, ToolExecutionResult> onComplete) {
        // A null or empty input returns an immutable empty list.
        if (actions == null || actions.isEmpty()) {
            return Collections.emptyList();
        }

        // A single action always runs inline on the calling thread, with no partitioning and no
        // per-tool timeout.
        if (actions.size() == 1) {
            ToolExecutionResult result = executeSingleTool(actions.get(0), context);
            if (onComplete != null) onComplete.accept(actions.get(0), result);
            return List.of(result);
        }

        List<Partition> partitions = buildPartitions(actions);
        log.info("[StreamingToolExecutor] Built {} partitions for {} actions",
                partitions.size(), actions.size());

        List<ToolExecutionResult> allResults = new ArrayList<>();
        for (Partition partition : partitions) {
            // A parallel partition holding a single action runs inline on the caller thread,
            // skipping the pool and the timeout machinery.
            if (partition.isParallel() && partition.getActions().size() > 1) {
                log.info("[StreamingToolExecutor] Executing {} tools in parallel",
                        partition.getActions().size());
                List<ToolExecutionResult> partitionResults =
                        executeParallel(partition.getActions(), context, onComplete);
                allResults.addAll(partitionResults);
            } else {
                for (AgentAction action : partition.getActions()) {
                    ToolExecutionResult r = executeSingleTool(action, context);
                    if (onComplete != null) onComplete.accept(action, r);
                    allResults.add(r);
                }
            }
        }
        return allResults;
    }

    // Groups consecutive concurrency-safe actions into parallel partitions, starting a new
    // partition once the read-only SQL cap is reached.
    List<Partition> buildPartitions(List<AgentAction> actions) {
        List<Partition> partitions = new ArrayList<>();
        List<AgentAction> currentBatch = new ArrayList<>();
        boolean currentParallel = true;
        int currentReadonlySqlCount = 0;
        final int readonlySqlCap = effectiveReadonlySqlConcurrency();

        for (AgentAction action : actions) {
            boolean safe = isConcurrencySafe(action);
            boolean isReadonlySql = ACTION_AWARE_TOOL_NAMES.contains(action.getTool())
                    && isReadOnlySqlAction(action);
            // The cap is only checked for read-only SQL actions that may run in parallel. When the
            // current batch already holds readonlySqlCap of them, the batch is closed and a fresh
            // parallel batch starts. For example, with a cap of 8, ten read-only queries in a row
            // become partitions of 8 and 2.
            boolean capHit = safe && isReadonlySql && currentReadonlySqlCount >= readonlySqlCap;
            if (capHit) {
                if (!currentBatch.isEmpty()) {
                    // The batch is copied before clear(), because the Partition keeps the list it
                    // is given.
                    partitions.add(new Partition(new ArrayList<>(currentBatch), currentParallel));
                    currentBatch.clear();
                }
                currentParallel = true;
                currentReadonlySqlCount = 0;
            }
            // Safe actions join the current batch only while it is a parallel one. An unsafe
            // action always closes the batch and starts a serial batch of its own kind.
            if (safe && currentParallel) {
                currentBatch.add(action);
                if (isReadonlySql) currentReadonlySqlCount++;
            } else {
                if (!currentBatch.isEmpty()) {
                    partitions.add(new Partition(new ArrayList<>(currentBatch), currentParallel));
                    currentBatch.clear();
                }
                currentBatch.add(action);
                // A serial batch collects consecutive unsafe actions. The next safe action closes
                // it because currentParallel is false, so every change between safe and unsafe
                // starts a new partition.
                currentParallel = safe;
                // A batch started by a read-only SQL action already counts that action against the
                // cap.
                currentReadonlySqlCount = isReadonlySql ? 1 : 0;
            }
        }
        if (!currentBatch.isEmpty()) {
            // The last batch is handed over without copying, since it is no longer used here.
            partitions.add(new Partition(currentBatch, currentParallel));
        }
        return partitions;
    }

    private List<ToolExecutionResult> executeParallel(
            List<AgentAction> actions, AgentContext context,
            BiConsumer<AgentAction, ToolExecutionResult> onComplete) {
        // Every tool call runs on parallelExecutor, and the waiter blocks on a completion
        // queue instead of polling the futures.
        final int n = actions.size();
        final String sessionId = context != null ? context.getSessionId() : null;
        final ToolExecutionResult[] results = new ToolExecutionResult[n];
        final boolean[] settled = new boolean[n];
        final List<CompletableFuture<ToolExecutionResult>> futures = new ArrayList<>(n);
        final BlockingQueue<Object[]> completions = new LinkedBlockingQueue<>();
        // Per-tool timeout: each future sets its own absolute deadline when it starts executing,
        // so time spent waiting in the queue does not count against it. Tools still queued at
        // the batch deadline are timed out by the batchCeiling fallback below.
        final AtomicLongArray deadlineAt = new AtomicLongArray(n);
        // Worker thread currently running each tool, so a timed-out or abandoned tool can be
        // interrupted.
        final AtomicReferenceArray<Thread> workers = new AtomicReferenceArray<>(n);
        final long batchStart = System.currentTimeMillis();
        // Tools still waiting in the queue have no own deadline yet, so they fall back to one
        // ceiling for the whole batch, sized as if the tools ran one after another. For example, a
        // 120000 ms timeout and 3 tools give batchStart + 360000 ms.
        final long batchCeiling = batchStart + toolTimeoutMs * n;

        for (int i = 0; i < n; i++) {
            final int idx = i;
            final AgentAction action = actions.get(i);
            Supplier<ToolExecutionResult> task = () -> executeSingleTool(action, context);
            // The registry may wrap the task with the session's emitter, so that it is visible on
            // the worker thread.
            Supplier<ToolExecutionResult> emitterWrapped = eventEmitterRegistry != null
                    ? eventEmitterRegistry.wrapSupplier(sessionId, task)
                    : task;
            Supplier<ToolExecutionResult> wrapped = () -> {
                // The deadline is set only when a worker actually starts the tool, so time spent
                // queued behind other tools is not charged to this one. A value of 0 in deadlineAt
                // means the tool has not started yet.
                deadlineAt.set(idx, System.currentTimeMillis() + toolTimeoutMs);
                workers.set(idx, Thread.currentThread());
                try {
                    return emitterWrapped.get();
                } finally {
                    synchronized (workers) {
                        // A null slot means the join loop interrupted this tool; the flag is
                        // cleared so it does not leak into the next task on this pool thread.
                        if (workers.getAndSet(idx, null) == null) Thread.interrupted();
                    }
                }
            };
            CompletableFuture<ToolExecutionResult> future =
                    CompletableFuture.supplyAsync(wrapped, parallelExecutor);
            // Errors other than LinkageError are not turned into a result: they are unwrapped and
            // forwarded to the join loop, which rethrows them.
            future.whenComplete((res, err) -> {
                // supplyAsync may wrap the thrown exception in a CompletionException. It is
                // unwrapped so the type checks below see the real failure.
                Throwable failure = (err instanceof CompletionException
                        && err.getCause() != null) ? err.getCause() : err;
                // LinkageError is left out here because executeSingleTool already turns it into a
                // per-tool failure. This branch only applies to other Errors, and those are
                // forwarded for the join loop to rethrow.
                if (failure instanceof Error error && !(failure instanceof LinkageError)) {
                    completions.offer(new Object[]{idx, error});
                    return;
                }
                ToolExecutionResult r;
                // cancel() on a timed-out or interrupted tool lands here. The join loop normally
                // ignores this result because the slot is already settled.
                if (failure instanceof CancellationException) {
                    // A cancelled future still yields a failed result.
                    log.debug("[StreamingToolExecutor] Tool '{}' future cancelled after timeout",
                            action.getTool());
                    r = ToolExecutionResult.failure(action.getTool(), "工具执行超时", action.getArgs());
                } else if (failure == null && res != null) {
                    r = res;
                } else {
                    log.error("[StreamingToolExecutor] Tool '{}' execution failed",
                            action.getTool(), failure);
                    // Fail-closed: a non-Error Throwable or a null result is a failed tool call.
                    r = ToolExecutionResult.failure(action.getTool(),
                            failure != null ? "执行失败: " + describeFailure(failure) : "执行失败: 无结果",
                            action.getArgs());
                }
                completions.offer(new Object[]{idx, r});
            });
            futures.add(future);
        }

        // Join in completion order; after each wake, sweep for tools past their own deadline (the
        // blocked wait is capped at the earliest pending deadline, so a stuck tool fires at its own
        // deadline even though it produces no completion event). Timed-out tools get a failure
        // result NOW — settled is tracked separately from results so the cancel()'d future's
        // later completion notification is recognized and skipped instead of overwriting it.
        int settledCount = 0;
        while (settledCount < n) {
            long now = System.currentTimeMillis();
            long nextTimeout = Long.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                if (settled[i]) continue;
                long d = deadlineAt.get(i);
                // A deadline of 0 means the tool has not started, so the batch ceiling applies
                // instead.
                long eff = d > 0 ? d : batchCeiling;
                if (eff < nextTimeout) nextTimeout = eff;
            }
            // At least one pending tool is past its effective deadline. Every tool that has
            // expired gets a timeout failure, and then the loop starts over so the next deadline
            // is recomputed.
            if (now >= nextTimeout) {
                for (int i = 0; i < n; i++) {
                    if (settled[i]) continue;
                    long d = deadlineAt.get(i);
                    long eff = d > 0 ? d : batchCeiling;
                    if (now >= eff) {
                        // The slot is marked settled before cancel(). The cancelled future's
                        // whenComplete still posts a completion, and the settled check on the join
                        // path drops that late item so it cannot replace this result.
                        settled[i] = true;
                        settledCount++;
                        log.warn("[StreamingToolExecutor] Tool '{}' timed out", actions.get(i).getTool());
                        results[i] = ToolExecutionResult.failure(actions.get(i).getTool(),
                                "工具执行超时", actions.get(i).getArgs());
                        futures.get(i).cancel(true);
                        interruptWorker(workers, i);
                        if (onComplete != null) onComplete.accept(actions.get(i), results[i]);
                    }
                }
                continue;
            }
            // The wait is capped at 500 ms and at the nearest deadline. A tool that starts while
            // we wait sets a fresh deadline, and that deadline is only seen on the next sweep.
            // Math.max(1, …) keeps the poll from using a zero or negative timeout.
            long slice = Math.min(500, nextTimeout - now);
            Object[] item;
            try {
                item = completions.poll(Math.max(1, slice), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored for the caller. Every unfinished tool is then
                // failed and cancelled, so the returned list still holds one result per action and
                // has no null slots.
                Thread.currentThread().interrupt();
                // Mark the unfinished tools as settled BEFORE cancel() (cancel notifies whenComplete)
                // so the orphaned completions they emit later are ignored.
                for (int i = 0; i < n; i++) {
                    if (!settled[i]) {
                        settled[i] = true;
                        settledCount++;
                        results[i] = ToolExecutionResult.failure(actions.get(i).getTool(),
                                "执行被中断", actions.get(i).getArgs());
                        futures.get(i).cancel(true);
                        interruptWorker(workers, i);
                        if (onComplete != null) onComplete.accept(actions.get(i), results[i]);
                    }
                }
                // After the break the loop is left even though settledCount may have reached n
                // anyway. The results array is fully populated at this point.
                break;
            }
            if (item == null) continue;
            int idx = (Integer) item[0];
            // A fatal Error, other than LinkageError, cancels every sibling future and propagates
            // out of the batch instead of becoming a per-tool result.
            if (item[1] instanceof Error fatal) {
                for (CompletableFuture<ToolExecutionResult> f : futures) f.cancel(true);
                throw fatal;
            }
            // A completion for a slot that was already settled by a timeout or an interrupt is
            // discarded.
            if (settled[idx]) continue;
            settled[idx] = true;
            settledCount++;
            results[idx] = (ToolExecutionResult) item[1];
            if (onComplete != null) onComplete.accept(actions.get(idx), results[idx]);
        }
        // Results keep the order of the input actions, not the order in which tools finished.
        // onComplete, however, fires in completion order.
        return Arrays.asList(results);
    }

    /** Interrupts the worker still running tool i, if any; that worker clears the flag in its finally. */
    private static void interruptWorker(AtomicReferenceArray<Thread> workers, int i) {
        synchronized (workers) {
            Thread worker = workers.getAndSet(i, null);
            if (worker != null) worker.interrupt();
        }
    }

    public ToolExecutionResult executeSingleTool(AgentAction action, AgentContext context) {
        String toolName = action.getTool();
        Map<String, Object> args = action.getArgs();
        long startTime = System.currentTimeMillis();
        // Only read-only SQL actions feed the SQL concurrency guard's outcome history.
        boolean trackQuota = ACTION_AWARE_TOOL_NAMES.contains(toolName) && isReadOnlySqlAction(action);

        try {
            // toolRunner is expected to return a non-null map. A null result throws on the success
            // lookup and becomes a failure in the catch below.
            Map<String, Object> result = toolRunner.run(action, context);

            long duration = System.currentTimeMillis() - startTime;
            // Emit a provisional tool_result_ready frame as soon as this tool finishes, before
            // sibling parallel tools are joined. Emission failures never break the tool run.
            emitToolResultReady(context, toolName, action.getToolCallId(), result, duration);
            // Only a Boolean TRUE under "success" counts. A missing key or a string "true" makes
            // the call a failure.
            boolean success = Boolean.TRUE.equals(result.get("success"));
            // A result with success=false and blocked=true is a blocked call, not a failure.
            boolean blocked = !success && Boolean.TRUE.equals(result.get("blocked"));

            if (success) {
                if (trackQuota) recordQuotaOutcome(true);
                log.info("[StreamingToolExecutor] Tool '{}' succeeded in {}ms", toolName, duration);
                return ToolExecutionResult.success(toolName, result, args, duration);
            } else if (blocked) {
                String error = result.get("error") != null ? result.get("error").toString() : "工具执行被阻塞";
                log.warn("[StreamingToolExecutor] Tool '{}' blocked: {}", toolName, error);
                return ToolExecutionResult.blocked(toolName, result, error, args, duration);
            } else {
                if (trackQuota) recordQuotaOutcome(false);
                // When the handler reports a failure without an error, name the returned keys.
                String error = result.get("error") != null ? result.get("error").toString()
                        : "Unknown error (工具未回传 error 字段,result keys=" + result.keySet() + ")";
                log.warn("[StreamingToolExecutor] Tool '{}' failed: {}", toolName, error);
                return ToolExecutionResult.failure(toolName, result, error, args, duration);
            }
        } catch (Exception | LinkageError e) {
            // LinkageError (e.g. NoClassDefFoundError) does not extend Exception; catching it
            // turns a broken tool class into a per-tool failure.
            if (trackQuota) recordQuotaOutcome(false);
            long duration = System.currentTimeMillis() - startTime;
            log.error("[StreamingToolExecutor] Tool '{}' threw exception", toolName, e);
            // describeFailure walks the cause chain so wrapped failures show their causes.
            return ToolExecutionResult.failure(toolName, "执行失败: " + describeFailure(e), args, duration);
        }
    }

    /**
     * Flatten a failure and its cause chain into one line:
     * {@code outer.Class: msg; caused by inner.Class: msg; …}, bounded to 2048 chars. Only non-blank
     * messages are attached, so a wrapper with a null message is still named by its class.
     */
    private static String describeFailure(Throwable failure) {
        StringBuilder detail = new StringBuilder();
        int depth = 0;
        // The loop stops after 8 causes or 2048 characters, which also ends a cyclic cause chain.
        // Each message is cut to the room left, and the final substring trims any class name that
        // went over the limit.
        while (failure != null && depth < 8 && detail.length() < 2048) {
            if (!detail.isEmpty()) {
                detail.append("; caused by ");
            }
            detail.append(failure.getClass().getName());
            String message = failure.getMessage();
            if (message != null && !message.isBlank()) {
                // For example, with 2000 characters already written, at most 48 characters of this
                // message are appended.
                detail.append(": ").append(message, 0,
                        Math.min(message.length(), Math.max(0, 2048 - detail.length())));
            }
            failure = failure.getCause();
            depth++;
        }
        return detail.substring(0, Math.min(detail.length(), 2048));
    }

    /**
     * Emit a provisional tool_result_ready frame as a tool finishes.
     *
     * <p>Resolves the sink from the {@link AgentContext} or, failing that, from the
     * {@link EventEmitterRegistry} by session id. All exceptions are swallowed — this path
     * must never break the tool.</p>
     */
    private void emitToolResultReady(AgentContext context, String toolName, String toolCallId,
                                     Map<String, Object> result, long durationMs) {
        if (context == null) return;
        Consumer<Map<String, Object>> emitter = context.getEventEmitter();
        // The sink on the context takes priority. The registry is only asked when the context has
        // no sink and does carry a session id.
        if (emitter == null && eventEmitterRegistry != null) {
            String sessionId = context.getSessionId();
            if (sessionId != null) {
                emitter = eventEmitterRegistry.getEmitter(sessionId);
            }
        }
        if (emitter == null) return;
        try {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("toolName", toolName);
            if (toolCallId != null) {
                event.put("toolUseId", toolCallId);
            }
            event.put("status", Boolean.TRUE.equals(result.get("success")) ? "success" : "error");
            event.put("provisional", true);
            event.put("durationMs", durationMs);
            if (result.get("rowCount") != null) {
                event.put("rowCount", result.get("rowCount"));
            }
            if (result.get("message") != null) {
                event.put("message", result.get("message"));
            }
            // Failure reason, keeping the tail of long messages.
            Object err = result.get("error");
            if (err != null) {
                String s = String.valueOf(err);
                // Only the last 600 characters are kept, prefixed by an ellipsis. A 1000-character
                // error keeps characters 400 to 999.
                event.put("error", s.length() > 600 ? "…" + s.substring(s.length() - 600) : s);
            }
            if (result.get("outputPath") != null) {
                event.put("artifactPath", result.get("outputPath"));
            }
            AgentEventEmitter.emit(emitter, "tool_result_ready", event);
        } catch (Exception e) {
            // Never let observability break tool execution.
            log.debug("[StreamingToolExecutor] Failed to emit tool_result_ready: {}", e.getMessage());
        }
    }

    private void recordQuotaOutcome(boolean success) {
        if (sqlConcurrencyGuard != null) {
            sqlConcurrencyGuard.record(success);
        }
    }

    public void shutdown() {
        // Only the self-constructed pool is stopped here; an injected pool is left alone.
        if (!ownsExecutor) return;
        parallelExecutor.shutdown();
        try {
            // Running tools get 5 seconds to finish before the pool is interrupted.
            if (!parallelExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                parallelExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored after forcing the pool down.
            parallelExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @FunctionalInterface
    public interface ToolRunner {
        Map<String, Object> run(AgentAction action, AgentContext context);
    }

    public static class Partition {
        private final List<AgentAction> actions;
        private final boolean parallel;

        public Partition(List<AgentAction> actions, boolean parallel) {
            this.actions = actions;
            this.parallel = parallel;
        }

        public List<AgentAction> getActions() { return actions; }
        public boolean isParallel() { return parallel; }
    }

    public static class ToolExecutionResult {
        private final String toolName;
        private final boolean success;
        /** A blocked call; disjoint with {@code success}, so it is neither a success nor a failure. */
        private final boolean blocked;
        private final Map<String, Object> result;
        private final String error;
        private final Map<String, Object> args;
        private final long durationMs;

        /**
         * Factories never create a result that is both successful and blocked.
         */
        private ToolExecutionResult(String toolName, boolean success, boolean blocked,
                                    Map<String, Object> result,
                                    String error, Map<String, Object> args, long durationMs) {
            this.toolName = toolName;
            this.success = success;
            this.blocked = blocked;
            this.result = result;
            this.error = error;
            this.args = args;
            this.durationMs = durationMs;
        }

        public static ToolExecutionResult success(String toolName, Map<String, Object> result,
                                                   Map<String, Object> args, long durationMs) {
            return new ToolExecutionResult(toolName, true, false, result, null, args, durationMs);
        }

        public static ToolExecutionResult success(String toolName, Map<String, Object> result,
                                                   Map<String, Object> args) {
            return success(toolName, result, args, 0);
        }

        public static ToolExecutionResult failure(String toolName, Map<String, Object> result,
                                                   String error, Map<String, Object> args, long durationMs) {
            return new ToolExecutionResult(toolName, false, false, result, error, args, durationMs);
        }

        public static ToolExecutionResult failure(String toolName, String error,
                                                   Map<String, Object> args, long durationMs) {
            return failure(toolName, null, error, args, durationMs);
        }

        public static ToolExecutionResult failure(String toolName, String error,
                                                   Map<String, Object> args) {
            return failure(toolName, error, args, 0);
        }

        /** A blocked call; neither success nor failure. */
        public static ToolExecutionResult blocked(String toolName, Map<String, Object> result,
                                                  String error, Map<String, Object> args, long durationMs) {
            return new ToolExecutionResult(toolName, false, true, result, error, args, durationMs);
        }

        public String getToolName() { return toolName; }
        public boolean isSuccess() { return success; }
        public boolean isBlocked() { return blocked; }
        public Map<String, Object> getResult() { return result; }
        public String getError() { return error; }
        public Map<String, Object> getArgs() { return args; }
        public long getDurationMs() { return durationMs; }

        /**
         * The blocked flag and args are left out of the map. A blocked result appears as success
         * false, with its error.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("tool", toolName);
            map.put("success", success);
            if (result != null) map.put("result", result);
            if (error != null) map.put("error", error);
            map.put("durationMs", durationMs);
            return map;
        }
    }
}

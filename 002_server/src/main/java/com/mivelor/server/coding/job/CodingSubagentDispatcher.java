/*
 * Runs coding child jobs on a fixed-size worker pool, each as a streaming run of a Harness engine
 * session, and turns each run into durable job state through CodingJobService. enqueue registers a
 * worker future, a cancellation flag and an optional parent abort flag before it submits the task.
 * runChild then claims the job, builds an isolated child context and goal, and runs the engine
 * while two event consumers store progress, tool, stdout and diagnostic events. recordOutcome
 * picks the terminal state, and a finally block removes every per-job map entry. These jobId-keyed
 * concurrent maps connect runChild to cancel and to a 300 ms watcher that passes parent aborts on
 * to children. They also feed a 5 s scheduled task that writes heartbeats, sweeps stale running
 * jobs inside a reap window and now and then prunes old events.
 */
package com.mivelor.server.coding.job;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.config.AgentFeatureSettings;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.session.MessageStore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.permission.AgentFileReadTracker;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.coding.SourceEditReceipt;
import com.mivelor.server.coding.agent.CodingAgentDef;
import com.mivelor.server.coding.agent.CodingAgentFactory;

import jakarta.annotation.PreDestroy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * {@link CodingJobExecutor} that runs each enqueued child as a Harness run on a bounded worker pool.
 * Owns the JVM-local parts of the lifecycle (worker attachment, parent-abort cascade, cancel) and
 * maps each run's outcome ({@link #recordOutcome}) to the durable job state kept in
 * {@link CodingJobService}.
 */
@Component
public class CodingSubagentDispatcher implements CodingJobExecutor {

    private static final Logger log = LoggerFactory.getLogger(CodingSubagentDispatcher.class);

        /**
         * Configured once and then only read. FAIL_ON_TRAILING_TOKENS makes readTree reject input
         * that has extra content after the first JSON value, so an object followed by a log line
         * is treated as unparseable instead of being cut down to its first value. The same mapper
         * also does the convertValue round trips in boundedSourceEdit.
         */
        private static final ObjectMapper TOOL_RESULT_MAPPER = new ObjectMapper()
                        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
        /**
         * Tool outputs longer than this many characters (524,288) are not parsed as JSON at all.
         * The completed-tool payload then falls back to the first text line of the raw output.
         */
        private static final int TOOL_RESULT_PARSE_CAP = 512 * 1024;
    /**
     * Character cap for summaries, error texts and progress messages written to the job timeline.
     * abbreviate keeps the last 500 characters, while firstDiagnosticLine keeps the first 500.
     */
    private static final int TOOL_SUMMARY_CAP = 500;

    /** 心跳与收割的调度间隔。 */
    private static final long HEARTBEAT_INTERVAL_MS = 5_000L;

    /** 心跳过期阈值：超过此值未更新 heartbeat 即视为 worker 已死。 */
    private static final long HEARTBEAT_TIMEOUT_MS = 30_000L;

    /**
     * 历史保留期清理的驱动节拍：每 5s 一拍，{@code 720} 拍 ≈ 1 小时才真正扫表删一次。
     */
    private static final int PRUNE_EVERY_N_TICKS = 720;

    /**
     * 收割窗口时长：启动或新 attach 之后的这段时间内，定时任务会把心跳过期的 job 标记为 INTERRUPTED。
     */
    private static final long REAP_GRACE_MS = 60_000L;

    /**
     * 可访问数据的 kind：有连接上下文时，goal 中追加数据访问与结果校验要求。
     */
    private static final Set<String> DB_CAPABLE_KINDS = Set.of("localAnalysis", "sql", "maxframe", "udf");

    private final CodingJobService jobService;
    private final ExecutionContextBuilder executionContextBuilder;
    /**
     * Looked up for each child via getIfAvailable, so a missing engine bean becomes a
     * harness_unavailable failure for that job rather than a startup error.
     */
    private final ObjectProvider<HarnessEngine> harnessEngineProvider;
    private final CodingAgentFactory codingAgentFactory;
    private final AgentFeatureFlags featureFlags;
    /**
     * Cleared for each child session in runChild's finally, which null-checks it.
     */
    private final AgentFileReadTracker fileReadTracker;
        /**
         * Used to kill background processes left under a child session; sweepChildProcesses
         * returns early when it is null.
         */
        private final BackgroundProcessRegistry backgroundProcessRegistry;

    /**
     * Optional advanced config, so a context without this bean still boots. Its
     * {@code stepTimeoutMs} is put into each child's context.
     */
    @Autowired(required = false)
    private AgentAdvancedConfig advancedConfig;

    /** Optional copy of a parent turn's effective reasoning/model choice. */
    @Autowired(required = false)
    private CodingReasoningInheritance reasoningInheritance;

    /**
     * Parent-resume hook, lazy + optional: null when the context has no such bean, in which case
     * no parent resume is triggered.
     */
    @Autowired(required = false)
    @Lazy
    private ParentResumeTrigger parentResumeTrigger;

    /** child 执行线程池，大小由 {@code maxGlobalJobs} 决定。 */
    private final ThreadPoolExecutor workerPool;

    /** 单线程级联监视：JVM-local parent abort 信号 → 取消各 child。 */
    private final ScheduledExecutorService abortWatcher;

    /** 正在运行的 child jobId → 其 Harness engine（cancel 通过它取消）。 */
    private final Map<String, HarnessEngine> childEngines = new ConcurrentHashMap<>();

    /** child jobId → 父 abort 标志（JVM-local，级联用）。 */
    private final Map<String, AtomicBoolean> parentAbortFlags = new ConcurrentHashMap<>();

    /** 队列中+运行中的 child jobId → 其 worker future。 */
    private final Map<String, Future<?>> workerFutures = new ConcurrentHashMap<>();

    /** 运行中 child jobId → 其独立 childSessionId（取消用）。 */
    private final Map<String, String> childSessionIds = new ConcurrentHashMap<>();

    /** 运行中 child jobId → 累计 token（供 token_usage 事件）。 */
    private final Map<String, AtomicLong> jobTokens = new ConcurrentHashMap<>();

    /** jobId → 引擎最终停止原因，供 max-steps/tool-use 等非成功终止落为持久失败事实。 */
    private final Map<String, String> harnessTerminations = new ConcurrentHashMap<>();

    /** jobId → 是否已被请求取消；worker 启动前后都会检查。 */
    private final Map<String, AtomicBoolean> cancellationRequests = new ConcurrentHashMap<>();

    /** 收割窗口截止时刻：启动或新 attach 后的 60s 内才扫描心跳过期的 job。 */
    private final AtomicLong reapUntilMs = new AtomicLong(0L);

    /** 保留期清理节拍计数（跨 {@link #heartbeatAndReap}，决定多久扫一次）。 */
    private final AtomicInteger pruneTicks = new AtomicInteger(0);

    /** 用于读取父 session 的确认策略；可为 null。 */
    private final SessionManager sessionManager;

    /**
     * 无 SessionManager 的构造；委托到完整构造，sessionManager 为 null 时不传递父 session 的确认策略。
     */
    public CodingSubagentDispatcher(@Lazy CodingJobService jobService,
                                      @Lazy ExecutionContextBuilder executionContextBuilder,
                                      ObjectProvider<HarnessEngine> harnessEngineProvider,
                                      CodingAgentFactory codingAgentFactory,
                                      AgentFeatureFlags featureFlags,
                                      BackgroundProcessRegistry backgroundProcessRegistry,
                                      AgentFileReadTracker fileReadTracker) {
        this(jobService, executionContextBuilder, harnessEngineProvider, codingAgentFactory,
             featureFlags, backgroundProcessRegistry, fileReadTracker, null);
    }

    /** Spring 实际注入入口。 */
    @Autowired
    public CodingSubagentDispatcher(@Lazy CodingJobService jobService,
                                      @Lazy ExecutionContextBuilder executionContextBuilder,
                                      ObjectProvider<HarnessEngine> harnessEngineProvider,
                                      CodingAgentFactory codingAgentFactory,
                                      AgentFeatureFlags featureFlags,
                                      BackgroundProcessRegistry backgroundProcessRegistry,
                                      AgentFileReadTracker fileReadTracker,
                                      SessionManager sessionManager) {
        this.jobService = jobService;
        this.executionContextBuilder = executionContextBuilder;
        this.harnessEngineProvider = harnessEngineProvider;
        this.codingAgentFactory = codingAgentFactory;
        this.featureFlags = featureFlags;
        this.backgroundProcessRegistry = backgroundProcessRegistry;
        this.fileReadTracker = fileReadTracker;
        this.sessionManager = sessionManager;

        // Pool size comes from maxGlobalJobs with a floor of 1, so a setting of 0 or below still
        // gives one worker. Core and max sizes are equal and the queue is unbounded, so extra jobs
        // wait in FIFO order instead of being rejected. allowCoreThreadTimeOut lets idle workers
        // exit after 60 s.
        int poolSize = Math.max(1, featureFlags.getCoding().getMaxGlobalJobs());
        this.workerPool = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), namedFactory("coding-worker"));
        this.workerPool.allowCoreThreadTimeOut(true);
        // The watcher polls parent abort flags every 300 ms after a 300 ms initial delay. Because
        // the delay is fixed, a slow sweep pushes the next one back instead of overlapping it.
        this.abortWatcher = Executors.newSingleThreadScheduledExecutor(namedFactory("coding-abort-watch"));
        this.abortWatcher.scheduleWithFixedDelay(this::cascadeParentAborts, 300, 300, TimeUnit.MILLISECONDS);
    }

    private static ThreadFactory namedFactory(String prefix) {
        // Each factory keeps its own counter, so worker threads are named coding-worker-1,
        // coding-worker-2 and so on, separately from coding-abort-watch-1. The threads are daemons
        // and do not keep the JVM alive at exit.
        final AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    // ===================== CodingJobExecutor contract =====================

    @Override
    public void enqueue(CodingJob job, CodingJobRequest request, AgentContext parentContext) {
        // Only the depth is captured, not the parent context itself. With no parent the depth is
        // 0, and runChild gives the child depth 1.
        final int parentDepth = parentContext != null ? parentContext.getCodingDepth() : 0;
        @SuppressWarnings("unchecked")
        final FutureTask<Void>[] holder = new FutureTask[1];
        // holder lets the task's body see the FutureTask it runs in. The lambda captures the
        // array, and holder[0] is filled before execute, so runChild receives its own future and
        // can later remove only that entry from workerFutures.
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            runChild(job, request, parentDepth, holder[0]);
            return null;
        });
        holder[0] = task;
        // 先登记 future 再提交线程池；putIfAbsent 拒绝同 jobId 已有 worker 时的重复 attach。
        if (workerFutures.putIfAbsent(job.jobId(), task) != null) {
            // A rejected duplicate leaves the existing worker and all its map entries untouched.
            throw new IllegalStateException("job " + job.jobId() + " still has an attached worker");
        }

        // Keep the parent turn's abort flag so the abort watcher can cascade a parent abort into this child.
        if (parentContext != null) {
            // The flag is looked up by key. A value that is not an AtomicBoolean is ignored, and
            // the child then gets no abort cascading.
            Object flag = parentContext.get("__parentAbortFlag");
            if (flag instanceof AtomicBoolean ab) {
                parentAbortFlags.put(job.jobId(), ab);
            }
        }
        // Created before submission so that a cancel arriving while the job is still queued is
        // kept and seen by runChild's first check.
        cancellationRequests.put(job.jobId(), new AtomicBoolean(false));
        // Each new attach moves the end of the reap window to 60 s from now.
        armReapWindow();
        try {
            workerPool.execute(task);
        } catch (RejectedExecutionException ex) {
            // Rejected (e.g. during shutdown): undo the registrations made above.
            cancellationRequests.remove(job.jobId());
            parentAbortFlags.remove(job.jobId());
            workerFutures.remove(job.jobId(), task);
            throw ex;
        }
    }

    /** JVM-local 运行真相：该 job 是否仍有 worker future。 */
    @Override
    public boolean isAttached(String jobId) {
        return workerFutures.containsKey(jobId);
    }

    /**
     * 取消：置取消标志；仅当 child 已有 engine 与 child session 时取消其 Harness 运行、中断 worker、
     * 清理后台子进程并返回 true，否则返回 false。
     */
    @Override
    public boolean cancel(String jobId) {
        // The flag is set even when the run cannot be stopped yet. runChild checks it before
        // building the context and again after creating the session, so a cancel that returns
        // false for a queued or starting job still ends as cancelled if it arrives before that
        // second check.
        AtomicBoolean request = cancellationRequests.get(jobId);
        if (request != null) {
            request.set(true);
        }
        HarnessEngine engine = childEngines.get(jobId);
        String childSessionId = childSessionIds.get(jobId);
        // Both entries exist only once runChild has got going. childSessionIds is filled right
        // after a successful claim, and childEngines is filled just before the second cancellation
        // check.
        if (engine != null && childSessionId != null) {
            engine.cancel(childSessionId);
            interruptWorker(jobId);
            // interrupt worker 后后台子进程可能仍活，一并清理。
            sweepChildProcesses(jobId);
            return true;
        }
        return false;
    }

    /**
     * 中断该 job 的 worker future（若存在）。
     */
    private void interruptWorker(String jobId) {
        Future<?> f = workerFutures.get(jobId);
        if (f != null) {
            // This is reached only after the engine and session are registered, so the task is
            // already running, and true interrupts its worker thread.
            f.cancel(true);  // interrupt if running
        }
    }

    /**
     * 清理该 jobId 的 child session 名下的后台子进程；失败只记日志。
     */
    private void sweepChildProcesses(String jobId) {
        if (backgroundProcessRegistry == null) {
            return;
        }
        // The session id is looked up here, not passed in. The sweep must therefore run before
        // runChild's finally removes the childSessionIds entry; after that it does nothing.
        String childSessionId = childSessionIds.get(jobId);
        if (childSessionId == null) {
            return;
        }
        try {
            // Returns the number of processes killed; a count of zero is not logged.
            int killed = backgroundProcessRegistry.cleanupSession(childSessionId);
            if (killed > 0) {
                log.info("[CodingSubagent] swept {} background process(es) for job {} (child {})",
                        killed, jobId, childSessionId);
            }
        } catch (RuntimeException ex) {
            log.warn("[CodingSubagent] sweepChildProcesses failed for job {}: {}", jobId, ex.toString());
        }
    }

    /**
     * abort 级联：父被 abort → 取消各运行中的 child。每个 child 的取消被单独 try/catch 隔离，
     * 单点失败不影响其余 child。
     */
    void cascadeParentAborts() {
        // The outer catch matters because an exception escaping a scheduleWithFixedDelay task
        // stops all later runs. Abort cascading would then end for the life of the process.
        try {
            if (parentAbortFlags.isEmpty()) {
                return;
            }
            // Iterates a live ConcurrentHashMap view. Entries that workers add or remove during
            // the sweep may or may not be seen, and no ConcurrentModificationException is thrown.
            for (Map.Entry<String, AtomicBoolean> e : parentAbortFlags.entrySet()) {
                try {
                    AtomicBoolean flag = e.getValue();
                    // A set flag stays set, so the child is checked again on every tick until
                    // runChild removes its entry. The engine, session and isRunning checks skip a
                    // child that has no engine yet or whose run has already stopped.
                    if (flag == null || !flag.get()) {
                        continue;
                    }
                    HarnessEngine engine = childEngines.get(e.getKey());
                    String childSessionId = childSessionIds.get(e.getKey());
                    if (engine != null && childSessionId != null && engine.isRunning(childSessionId)) {
                        log.info("[CodingSubagent] parent abort cascaded to child job {}", e.getKey());
                        engine.cancel(childSessionId);
                        interruptWorker(e.getKey());
                        // 同 cancel() 路径，一并清理后台子进程。
                        sweepChildProcesses(e.getKey());
                    }
                } catch (RuntimeException ex) {
                    // 单个 child 的取消故障隔离：记日志后继续处理其余 child。
                    log.warn("[CodingSubagent] abort cascade failed for job {}: {}",
                             e.getKey(), ex.toString());
                }
            }
        } catch (RuntimeException ex) {
            log.warn("[CodingSubagent] abort cascade sweep failed: {}", ex.toString());
        }
    }

    // ===================== Bounded tool-loop execution =====================

    private void runChild(CodingJob job, CodingJobRequest request, int parentDepth, Future<?> self) {
        // Worker body for one job, in this order: claim, cancellation checks, child context and
        // agent setup, the streaming run, outcome recording, then cleanup. Every return inside the
        // try still passes through finally, so each registration made for the job is removed
        // however the run ends.
        final String jobId = job.jobId();
        final String childSessionId = job.childSessionId();

        // 认领失败则不执行，只清理本次登记的状态。
        if (!jobService.markRunning(jobId)) {
            // A failed claim returns before the try, so finally never runs and no auto-resume is
            // tried. Only the entries enqueue made are removed, and only while workerFutures still
            // maps to this task, so a newer attach for the same jobId keeps its flags and future.
            if (self == null || workerFutures.get(jobId) == self) {
                parentAbortFlags.remove(jobId);
                cancellationRequests.remove(jobId);
                if (self == null) {
                    workerFutures.remove(jobId);
                } else {
                    workerFutures.remove(jobId, self);
                }
            }
            return;
        }
        // 登记 childSessionId，供取消与 abort 级联定位该 child session。
        childSessionIds.put(jobId, childSessionId);
        // Set to true only when the job ends as cancelled. maybeAutoResumeParent reads it so that
        // a cancelled child never resumes its parent.
        boolean cancelled = false;
        try {
            AtomicBoolean cancelRequest = cancellationRequests.get(jobId);
            AtomicBoolean parentAbort = parentAbortFlags.get(jobId);
            // First cancellation check, made before any context or session is built. If both flags
            // are set, the parent abort wins and the reason is recorded as parent aborted.
            if ((cancelRequest != null && cancelRequest.get())
                    || (parentAbort != null && parentAbort.get())
                    || Thread.currentThread().isInterrupted()) {
                jobService.markCancelled(jobId, parentAbort != null && parentAbort.get()
                        ? "parent aborted" : "cancelled by user");
                cancelled = true;
                return;
            }
            // ----- 构造子 ExecutionContext（隔离：独立 sessionId + codingDepth+1 + codingJobId）-----
            AgentContext childCtx = executionContextBuilder.resolveExecutionContext(childSessionId);
            // The builder may return nothing for a new child session id. An empty context is then
            // used, holding only the fields set below.
            if (childCtx == null) {
                childCtx = new AgentContext();
            }
            childCtx.setSessionId(childSessionId);
            // The child's depth is one more than the parent's; for example, a child of a top-level
            // turn (depth 0) runs at depth 1.
            childCtx.setCodingDepth(parentDepth + 1);
            childCtx.setCodingJobId(jobId);
            childCtx.setCodingJobKind(job.kind());
            if (job.connectionId() != null) {
                childCtx.setConnectionId(job.connectionId());
            }
            if (job.project() != null) {
                childCtx.setProjectName(job.project());
            }
            // Propagate the parent session id and, when known, the parent session's confirmation policy.
            if (job.parentSessionId() != null) {
                // The policy is copied only when a SessionManager exists and the parent session is
                // found with a non-null policy; otherwise the key is simply absent.
                childCtx.put("parentSessionId", job.parentSessionId());
                Session parentSession = sessionManager != null ? sessionManager.getSession(job.parentSessionId()) : null;
                if (parentSession != null && parentSession.getConfirmationPolicy() != null) {
                    childCtx.put("parentConfirmationPolicy", parentSession.getConfirmationPolicy());
                }
            }
            // Propagate the configured per-step timeout to the child.
            if (advancedConfig != null) {
                childCtx.put("stepTimeoutMs", advancedConfig.getStepTimeoutMs());
            }
            String childGoal = composeGoal(job, request);
            // child 上下文事件 → job 事件流
            Consumer<Map<String, Object>> childEmitter = buildChildEmitter(job);
            // Events raised through the context, such as tool results, stdout previews and
            // diagnostics, travel through this emitter. Engine-level events travel separately
            // through the consumer passed to runStreaming.
            childCtx.setEventEmitter(childEmitter);
            HarnessEngine engine = harnessEngineProvider.getIfAvailable();
            // This return still runs finally. childEngines has no entry yet, so the message-store
            // cleanup is skipped.
            if (engine == null) {
                jobService.markFailed(jobId, "harness_unavailable",
                        "Harness SDK engine is not configured");
                return;
            }
            // Inheritance is optional. Without the bean, both the inherited options and the model
            // override are skipped, and the factory receives null options.
            CodingReasoningInheritance.Inherited inherited = (reasoningInheritance == null) ? null
                    : reasoningInheritance.parse(jobService.inheritedReasoning(jobId));
            CodingAgentDef agent = codingAgentFactory.create(job.kind(), childCtx,
                    reasoningInheritance == null ? null : reasoningInheritance.options(inherited));
            com.aliyun.odps.agentic.model.Session session = engine.createSession(agent, childSessionId);
            if (reasoningInheritance != null) {
                session = reasoningInheritance.applyModel(session, inherited);
            }
            // Once the engine is registered here, cancel and the abort cascade can act on this
            // job. The check right after catches a cancel or abort that arrived earlier and could
            // only set a flag.
            childEngines.put(jobId, engine);
            if ((cancelRequest != null && cancelRequest.get())
                    || (parentAbort != null && parentAbort.get())
                    || Thread.currentThread().isInterrupted()) {
                jobService.markCancelled(jobId, "cancelled before Harness run");
                cancelled = true;
                return;
            }

            // Blocks this worker until the run ends. Events are stored while it runs, and the
            // Finished or SessionAborted event fills harnessTerminations, which recordOutcome then
            // reads.
            Message result = engine.runStreaming(session, agent, childGoal, buildHarnessEventConsumer(job));
            cancelled = recordOutcome(job, result, childCtx);
        } catch (RuntimeException ex) {
            log.error("[CodingSubagent] child job {} failed", jobId, ex);
            // cancel and the abort cascade interrupt this thread. If the thread is interrupted,
            // the exception is recorded as a cancellation; otherwise it is recorded as a failure
            // carrying the deepest cause's message.
            if (Thread.currentThread().isInterrupted()) {
                jobService.markCancelled(jobId, "cancelled");
                cancelled = true;
            } else {
                jobService.markFailed(jobId, "harness_runtime_exception", rootMessage(ex));
            }
        } finally {
            // Runs first in finally because it reads parentAbortFlags, which is removed a few
            // steps below. Running it later would let a parent-aborted child resume its parent.
            maybeAutoResumeParent(job, cancelled);
            // child 结束（任何终态或提前 return）后清理其后台子进程、读文件记录、消息存储与本地登记。
            sweepChildProcesses(jobId);
            if (fileReadTracker != null) {
                fileReadTracker.clearSession(childSessionId);
            }
            // remove both unregisters the engine and shows whether a session was created. Only in
            // that case is the child's message store cleared, and a failure there is only logged
            // so the rest of the cleanup still runs.
            HarnessEngine finishedEngine = childEngines.remove(jobId);
            if (finishedEngine != null) {
                try {
                    MessageStore store = finishedEngine.getMessageStore();
                    if (store != null) {
                        store.clear(childSessionId);
                    }
                } catch (RuntimeException e) {
                    log.warn("[CodingSubagent] failed to release child message store: job={} error={}",
                            jobId, e.toString());
                }
            }
            // Every per-job map is cleared so that a later run of the same jobId starts clean.
            // Otherwise jobTokens and harnessTerminations would carry token counts and stop
            // reasons into the next run.
            parentAbortFlags.remove(jobId);
            childSessionIds.remove(jobId);
            jobTokens.remove(jobId);
            harnessTerminations.remove(jobId);
            cancellationRequests.remove(jobId);
            // 仅当 workerFutures 仍是本次执行的 future（self）时才移除；self 为 null 时无条件移除。
            if (self != null) {
                // The conditional remove keeps a newer attach's future if one has replaced this
                // one. isAttached turns false only after this line.
                workerFutures.remove(jobId, self);
            } else {
                workerFutures.remove(jobId);
            }
        }
    }

    /** Map a Harness run outcome → durable job terminal state (cancel/error/success). */
    private boolean recordOutcome(CodingJob job, Message result, AgentContext childCtx) {
        // Returns true only for cancellation outcomes, which blocks parent auto-resume. The checks
        // run in a fixed order: the token event, a null result, an interrupt or abort/cancel text
        // in the error, the recorded stop reason (cancelled, max-steps, pending tool work), any
        // remaining error, and finally success.
        final String jobId = job.jobId();
        AtomicLong tokens = jobTokens.get(jobId);
        // The token_usage event is appended before any terminal state is set, so it also appears
        // for failed or cancelled runs. Zero or missing counts write nothing.
        if (tokens != null && tokens.get() > 0) {
            jobService.appendEvent(jobId, "token_usage",
                    "child 消耗 " + tokens.get() + " tokens", Map.of("tokensUsed", tokens.get()));
        }
        if (result == null) {
            jobService.markFailed(jobId, "null_result", "child returned null result");
            return false;
        }
        String error = result.error();
        // Matching is case-insensitive and by substring. For example, an error of "Run Aborted" or
        // "request cancelled" becomes a cancellation, not a harness_error.
        if (Thread.currentThread().isInterrupted()
                || containsIgnoreCase(error, "abort")
                || containsIgnoreCase(error, "cancel")) {
            jobService.markCancelled(jobId, error != null ? error : "cancelled");
            return true;
        }

        // Filled by the event consumer from the engine's final event. It is null when no Finished
        // or SessionAborted event arrived.
        String termination = harnessTerminations.get(jobId);
        if ("cancelled".equals(termination)) {
            jobService.markCancelled(jobId, "cancelled");
            return true;
        }
        // max-steps counts as a failure even when the agent produced text. That text, when
        // non-blank, becomes the failure message.
        if ("max-steps".equals(termination)) {
            String content = result.getTextContent();
            jobService.markFailed(jobId, "max_steps",
                    content == null || content.isBlank()
                            ? "AI Coding agent exhausted its step budget before completion" : content);
            return false;
        }
        // A stop reason showing that tool work was still pending, for example tool_calls, fails
        // the job as incomplete. Any error text is appended after a dash.
        if (isIncompleteTermination(termination)) {
            String message = "AI Coding agent stopped with pending tool work: " + termination;
            if (error != null && !error.isBlank()) {
                message = message + " — " + error;
            }
            jobService.markFailed(jobId, "incomplete_harness_run", message);
            return false;
        }
        if (error != null && !error.isBlank()) {
            jobService.markFailed(jobId, "harness_error", error);
            return false;
        }

        // The artifact path comes from draft ids that tools stored in the child context, and
        // __maxframeDraftId wins over __udfDraftId. For example, id 42 under the first key gives
        // maxframe-draft:42.
        String artifactPath = null;
        if (childCtx != null) {
            Object draftId = childCtx.get("__maxframeDraftId");
            if (draftId != null) {
                artifactPath = "maxframe-draft:" + draftId;
            }
            if (artifactPath == null) {
                Object udfDraftId = childCtx.get("__udfDraftId");
                if (udfDraftId != null) {
                    artifactPath = "udf-draft:" + udfDraftId;
                }
            }
        }
        String content = result.getTextContent();
        // The whole final text becomes the summary with no length cap; blank text falls back to a
        // fixed message.
        String summary = (content != null && !content.isBlank())
                ? content  : "AI Coding task completed";
        jobService.markSucceeded(jobId, artifactPath, summary);
        return false;
    }

    private static boolean containsIgnoreCase(String value, String needle) {
        // Only the value is lowercased, not the needle, so callers must pass the needle in lower
        // case. A null value never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static boolean isIncompleteTermination(String termination) {
        if (termination == null) {
            return false;
        }
        // Exact match after lowercasing, so TOOL-USE counts but a longer reason that only starts
        // with tool-use does not. A null stop reason is never treated as incomplete.
        String normalized = termination.toLowerCase(Locale.ROOT);
        return normalized.equals("tool-use")
                || normalized.equals("tool-calls")
                || normalized.equals("tool_calls")
                || normalized.equals("unknown")
                || normalized.equals("error");
    }

    /** 把 child harness run 的事件持久化到 job 事件时间线。尽力而为，不阻断主流程。 */
    HarnessEngine.AgentEventConsumer buildHarnessEventConsumer(CodingJob job) {
        // Builds one consumer for each run. Its lastProgressMs and toolStarts belong to that run,
        // while jobTokens and harnessTerminations are shared maps keyed by jobId. A
        // RuntimeException while storing an event is logged at debug level and dropped, so a
        // failing event store does not stop the run.
        final String jobId = job.jobId();
        final AtomicLong lastProgressMs = new AtomicLong(0L);
        final Map<String, long[]> toolStarts = new ConcurrentHashMap<>();
        return event -> {
            if (event == null) {
                return;
            }
            try {
                if (event instanceof AgentEvent.LlmStart llmStart) {
                    // Progress rises 8 points per LLM step and is capped at 90; step 5 gives 40
                    // and step 12 gives 90. A step number below 1 counts as 1.
                    int n = Math.max(1, llmStart.step());
                    jobService.updateProgress(jobId, Math.min(90, n * 8));
                    jobService.appendEvent(jobId, "step", "第 " + n + " 步", null);
                } else if (event instanceof AgentEvent.StepFinish finished) {
                    jobService.appendEvent(jobId, "steps_completed",
                            "共 " + finished.step() + " 步", null);
                } else if (event instanceof AgentEvent.ToolCallStarted started) {
                    // Wall-clock millis are kept for startedAt and nanoTime for the duration, so
                    // clock changes do not distort durationMs. Calls without a callId are not
                    // tracked, and their completion events carry no timing.
                    long[] start = new long[] { System.currentTimeMillis(), System.nanoTime() };
                    if (started.callId() != null) {
                        toolStarts.put(started.callId(), start);
                    }
                    Map<String, Object> data = toolEventPayload(started.tool(), started.callId(), null);
                    data.put("startedAt", start[0]);
                    jobService.appendEvent(jobId, "tool_started",
                            started.tool(), data);
                } else if (event instanceof AgentEvent.ToolCallCompleted completed) {
                    long completedAt = System.nanoTime();
                    Map<String, Object> data = completedToolEventPayload(completed);
                    addToolTiming(data, completed.callId(), toolStarts, completedAt);
                    jobService.appendEvent(jobId, "tool_completed",
                            completed.tool() + " · " + data.getOrDefault("summary", ""),
                            data);
                } else if (event instanceof AgentEvent.ToolCallFailed failed) {
                    long completedAt = System.nanoTime();
                    Map<String, Object> data = toolEventPayload(
                            failed.tool(), failed.callId(), "error");
                    addToolTiming(data, failed.callId(), toolStarts, completedAt);
                    jobService.appendEvent(jobId, "tool_result",
                            failed.tool() + " · error · " + abbreviate(failed.error(), TOOL_SUMMARY_CAP),
                            data);
                } else if (event instanceof AgentEvent.ToolCallProgress progress) {
                    long now = System.currentTimeMillis();
                    long last = lastProgressMs.get();
                    // lastProgressMs starts at 0, so the first progress event always passes, and
                    // after that at most one is stored per 1500 ms. compareAndSet lets only one of
                    // several concurrent callers take a slot.
                    if (now - last >= PROGRESS_THROTTLE_MS && lastProgressMs.compareAndSet(last, now)) {
                        Map<String, Object> metadata = progress.metadata() == null
                                ? Map.of() : progress.metadata();
                        Object message = metadata.get("message");
                        jobService.appendEvent(jobId, "tool_progress",
                                message != null ? abbreviate(String.valueOf(message), TOOL_SUMMARY_CAP)
                                        : progress.title(), metadata);
                    }
                } else if (event instanceof AgentEvent.CostUpdate cost) {
                    // This path and the child emitter's turn_metrics path add to the same per-job
                    // counter, and recordOutcome reports the sum.
                    if (cost.tokens() != null && cost.tokens().total() > 0) {
                        jobTokens.computeIfAbsent(jobId, ignored -> new AtomicLong())
                                .addAndGet(cost.tokens().total());
                    }
                } else if (event instanceof AgentEvent.CompactionStart compaction) {
                    jobService.appendEvent(jobId, "context_compaction", compaction.reason().name(), null);
                } else if (event instanceof AgentEvent.Error errorEvent) {
                    jobService.appendEvent(jobId, "error", abbreviate(errorEvent.message(), TOOL_SUMMARY_CAP), null);
                } else if (event instanceof AgentEvent.SessionAborted) {
                    // Clearing on abort or finish drops the start entries of tool calls that never
                    // completed.
                    toolStarts.clear();
                    // A session abort records "cancelled" as the stop reason, which recordOutcome
                    // turns into a cancellation even when the result carries no error.
                    harnessTerminations.put(jobId, "cancelled");
                    jobService.appendEvent(jobId, "cancelled", "Harness session aborted", null);
                } else if (event instanceof AgentEvent.Finished finished) {
                    toolStarts.clear();
                    harnessTerminations.put(jobId, finished.reason());
                    jobService.appendEvent(jobId, "agent_finished", finished.reason(),
                            Map.of("steps", finished.totalSteps()));
                }
            } catch (RuntimeException ex) {
                log.debug("[CodingSubagent] persist Harness event for job {} failed: {}",
                        jobId, ex.getMessage());
            }
        };
    }

    private static String abbreviate(String value, int maxLength) {
        // Keeps the tail, not the head: a 600-character error becomes the ellipsis plus its last
        // 500 characters. A null value gives an empty string.
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value
                : "…" + value.substring(value.length() - maxLength);
    }

    private static Map<String, Object> toolEventPayload(String tool, String callId, String result) {
        // LinkedHashMap keeps the insertion order tool, callId, status in the stored payload, and
        // it stays mutable so callers can add timing and result fields. Null arguments are left
        // out rather than stored as nulls.
        Map<String, Object> data = new LinkedHashMap<>();
        if (tool != null) {
            data.put("tool", tool);
        }
        if (callId != null) {
            data.put("callId", callId);
        }
        if (result != null) {
            data.put("status", result);
        }
        return data;
    }

    private static void addToolTiming(Map<String, Object> data, String callId,
                                      Map<String, long[]> starts, long completedAt) {
        // Uses remove, not get, so each start is used only once. For example, a start nanoTime of
        // 1 000 000 000 and a completion at 1 250 000 000 give durationMs 250.
        long[] start = callId != null ? starts.remove(callId) : null;
        if (start == null) {
            return;
        }
        data.put("startedAt", start[0]);
        data.put("durationMs", TimeUnit.NANOSECONDS.toMillis(completedAt - start[1]));
    }

    private static Map<String, Object> completedToolEventPayload(AgentEvent.ToolCallCompleted completed) {
        // Builds a flat event payload plus a nested result map from the tool output. For a JSON
        // object it copies a status line, boolean flags, short path fields and a bounded
        // sourceEdit. For any other output (not JSON, too large, or a JSON scalar) it yields only
        // a one-line summary.
        Map<String, Object> data = toolEventPayload(completed.tool(), completed.callId(),
                completed.isError() ? "error" : "success");
        data.put("isError", completed.isError());
        Map<String, Object> result = new LinkedHashMap<>();
        JsonNode parsed = parseToolResultOutput(completed.output());
        String summary = null;
                if (parsed != null && parsed.isObject()) {
                        // status may be a string or an object with a message field, and
                        // diagnosticLine handles both. Because path() returns a missing node
                        // rather than null, absent or non-text values simply produce null.
                        String resultStatus = diagnosticLine(parsed.path("status"));
                        if (resultStatus != null) {
                                result.put("status", resultStatus);
                                data.put("resultStatus", resultStatus);
                        }
                        for (String field : java.util.List.of("ok", "success", "isError")) {
                                JsonNode value = parsed.path(field);
                                if (value.isBoolean()) {
                                        result.put(field, value.booleanValue());
                                }
                        }
                        for (String field : java.util.List.of(
                                        "target", "path", "outputPath", "artifactPath", "draftId")) {
                                JsonNode value = parsed.path(field);
                                // Path-like fields are copied only when they are text, non-blank
                                // and at most 4096 characters long. Numbers and longer strings are
                                // dropped without notice.
                                if (value.isTextual() && !value.textValue().isBlank()
                                                && value.textValue().length() <= 4096) {
                                        result.put(field, value.textValue());
                                        data.put(field, value.textValue());
                                }
                        }
                        // sourceEdit is ignored on error results, so a failed edit never shows a
                        // diff.
                        Map<String, Object> sourceEdit = completed.isError() ? null
                                        : boundedSourceEdit(parsed.path("sourceEdit"));
                        if (sourceEdit != null) {
                                result.put("sourceEdit", sourceEdit);
                                data.put("sourceEdit", sourceEdit);
                        }
              // The first non-empty candidate wins, in this order: summary, error, the first
              // diagnostic's message, message, status. Each is cut to its first line of at most
              // 500 characters.
              for (JsonNode candidate : java.util.List.of(
                      parsed.path("summary"), parsed.path("error"),
                      parsed.path("diagnostics").path(0).path("message"),
                      parsed.path("message"), parsed.path("status"))) {
                  summary = diagnosticLine(candidate);
                  if (summary != null) {
                      break;
                  }
              }
        } else {
            // For non-object JSON, a JSON string is unwrapped before its first line is taken. For
            // numbers, arrays or unparseable output, the raw text is used instead.
            summary = firstDiagnosticLine(parsed != null && parsed.isTextual()
                    ? parsed.textValue() : completed.output());
        }
        // With no summary the key is absent, and the event title built by the consumer then ends
        // with an empty part after the separator.
        if (summary != null) {
            data.put("summary", summary);
            result.put("summary", summary);
        }
        data.put("result", result);
        return data;
    }

        /**
         * Returns the receipt as a plain map only when every bound holds, and otherwise null. The
         * bounds are: serialized size at most 160 KiB, at most 200 hunks and 200 lines in total,
         * no null line text, at most 24 000 characters across all lines, a non-null target of up
         * to 4096 characters, and a non-null language of up to 80.
         */
        private static Map<String, Object> boundedSourceEdit(JsonNode node) {
                if (!node.isObject()) {
                                return null;
                }
                if (node.toString().length() > 160 * 1024) {
                                return null;
                }
                        try {
                                // convertValue maps the tree onto SourceEditReceipt and throws
                                // IllegalArgumentException when the shape does not fit; the catch
                                // turns that into null.
                                SourceEditReceipt receipt = TOOL_RESULT_MAPPER.convertValue(
                                                node, SourceEditReceipt.class);
                                if (receipt.hunks().size() > 200
                                                || receipt.target() == null
                                                || receipt.target().length() > 4096
                                                || receipt.language() == null
                                                || receipt.language().length() > 80) {
                                        return null;
                                }
                                int lineCount = 0;
                                int characterCount = 0;
                                for (SourceEditReceipt.Hunk hunk : receipt.hunks()) {
                                        // Line counts add up across hunks. Three hunks of 80 lines
                                        // each fail on the third, since 240 exceeds 200.
                                        lineCount += hunk.lines().size();
                                        if (lineCount > 200) {
                                                return null;
                                        }
                                        for (SourceEditReceipt.Line line : hunk.lines()) {
                                                if (line.text() == null) return null;
                                                characterCount += line.text().length();
                                                if (characterCount > 24000) return null;
                                        }
                                }
                                // Because of the round trip through the typed receipt, the stored
                                // map holds only what SourceEditReceipt serializes.
                                return TOOL_RESULT_MAPPER.convertValue(receipt, new TypeReference<>() {});
                        } catch (IllegalArgumentException ex) {
                                return null;
                        }
        }

    private static JsonNode parseToolResultOutput(String output) {
        // The cap counts characters, not bytes. Null or longer output is treated as not JSON.
        if (output == null || output.length() > TOOL_RESULT_PARSE_CAP) {
            return null;
        }
        try {
            return TOOL_RESULT_MAPPER.readTree(output);
        } catch (JsonProcessingException ignored) {
            // Fallback for output with one leading line before the JSON, such as a header line
            // followed by an object. Everything after the first newline is parsed instead, and
            // only that single line is skipped.
            int separator = output.indexOf('\n');
            if (separator < 0) {
                return null;
            }
            try {
                return TOOL_RESULT_MAPPER.readTree(output.substring(separator + 1));
            } catch (JsonProcessingException ignoredSuffix) {
                return null;
            }
        }
    }

    private static String diagnosticLine(JsonNode node) {
        // An object node is replaced by its message field, and only text nodes produce a value.
        JsonNode value = node != null && node.isObject() ? node.path("message") : node;
        return value != null && value.isTextual() ? firstDiagnosticLine(value.textValue()) : null;
    }

    private static String firstDiagnosticLine(String text) {
        if (text == null) {
            return null;
        }
        // Truncation happens before the line split, so a first line longer than 500 characters is
        // cut at 500. A lone carriage return also ends the line: "  fail\r\nmore" becomes "fail"
        // after trimming. Blank results become null.
        String bounded = text.substring(0, Math.min(text.length(), TOOL_SUMMARY_CAP));
        int newline = bounded.indexOf('\n');
        int carriageReturn = bounded.indexOf('\r');
        if (newline >= 0) {
            bounded = bounded.substring(0, newline);
        }
        if (carriageReturn >= 0 && carriageReturn < bounded.length()) {
            bounded = bounded.substring(0, carriageReturn);
        }
        return bounded.isBlank() ? null : bounded.trim();
    }

    /**
     * 自动续跑：child 非取消终止、父未 abort 且开启 autoResume 时，通知父 session 有 child 结果可用。
     */
    private void maybeAutoResumeParent(CodingJob job, boolean cancelled) {
        try {
            // Each gate returns without logging. The whole check sits in a try, so a failing
            // trigger is only logged and never interrupts the cleanup that follows in runChild's
            // finally.
            AgentFeatureSettings.CodingFlags coding = featureFlags != null ? featureFlags.getCoding() : null;
            if (coding == null || !coding.isAutoResume()) {
                return;
            }
            // 取消路径不续跑（cancel ≠ 完成）；含父 abort 级联取消的 child。
            if (cancelled) {
                return;
            }
            AtomicBoolean parentAbort = parentAbortFlags.get(job.jobId());
            if (parentAbort != null && parentAbort.get()) {
                return;
            }
            if (parentResumeTrigger == null) {
                return;  // 无 resume hook
            }
            String parent = job.parentSessionId();
            if (parent == null || parent.isBlank()) {
                return;  // 无父 session 无处注入
            }
            // Only the parent session id is passed on. The trigger is injected @Lazy, so its
            // creation is deferred until this first call.
            parentResumeTrigger.onChildOutcomeReady(parent);
        } catch (RuntimeException ex) {
            log.warn("[CodingSubagent] autoResume trigger failed for job {}: {}",
                    job.jobId(), ex.toString());
        }
    }

    /** 每出现一次即计为一步并写 step 事件的类型。 */
    private static final Set<String> STEP_TICK_TYPES = Set.of("turn_metrics");
    /** 工具结果事件（可附 artifactPath）。 */
    private static final Set<String> TOOL_TYPES = Set.of("tool_result_ready");
    /** 诊断事件：data 按类型结构各异，提取可读字段入库。 */
    private static final Set<String> DIAGNOSTIC_TYPES = Set.of(
            "loop_detected", "no_progress_warning", "no_progress_stop",
            "tool_frequency_warning", "tool_frequency_stop",
            "graceful_wrap_up", "context_compaction",
            "async_query_waiting", "context_overflow_retry",
            "input_context_stop", "error", "agent_suspended");

    /** Emitted event type carrying accumulated stdout preview, persisted as stdout deltas. */
    private static final String STDOUT_PROGRESS_TYPE = "tool_progress";
    /** Minimum ms between two persisted progress/stdout events. */
    private static final long PROGRESS_THROTTLE_MS = 1500L;
    /** 单条 stdout 事件载荷上限（字符）：超出取尾部，防事件表撑爆。 */
    private static final int STDOUT_EVENT_CAP = 4000;

    /**
     * 构造 child 事件发射器（注入子 AgentContext.eventEmitter），按 type 把事件折叠后落库。
     * emitter 内部捕获持久化异常，不影响 child 运行。
     */
    Consumer<Map<String, Object>> buildChildEmitter(CodingJob job) {
        // Builds one emitter per child run, with its own stepSeen, lastStdoutMs and lastStdout.
        // Events are routed by type. turn_metrics counts as a step. tool_result_ready becomes
        // tool_result, plus artifact_written when artifactPath is set. tool_progress becomes a
        // throttled stdout delta. Listed diagnostic types are stored with readable text, and every
        // other type is dropped.
        final String jobId = job.jobId();
        final AtomicInteger stepSeen = new AtomicInteger(0);
        // stdout throttling state: last persisted time + last persisted preview.
        final AtomicLong lastStdoutMs = new AtomicLong(0L);
        final AtomicReference<String> lastStdout = new AtomicReference<>("");
        return event -> {
            if (event == null) {
                return;
            }
            // A missing type becomes the string "null", which matches no set and is dropped. Data
            // that is not a map is replaced by an empty map, so the lookups below never meet null.
            String type = String.valueOf(event.get("type"));
            Object rawData = event.get("data");
            Map<String, Object> data = (rawData instanceof Map<?, ?> m) ? castMap(m) : Map.of();
            try {
                if (STEP_TICK_TYPES.contains(type)) {
                    int steps = stepSeen.incrementAndGet();
                    // Keeps its own step counter, separate from the LLM step numbers in the
                    // Harness consumer; both compute progress as min(90, steps × 8).
                    jobService.updateProgress(jobId, Math.min(90, steps * 8));
                    jobService.appendEvent(jobId, "step", describeTurn(steps, data), null);
                    Object totalTokens = data.get("totalTokens");
                    if (totalTokens instanceof Number tokenCount && tokenCount.longValue() > 0) {
                        jobTokens.computeIfAbsent(jobId, k -> new AtomicLong())
                                .addAndGet(tokenCount.longValue());
                    }
                } else if (TOOL_TYPES.contains(type)) {
                    jobService.appendEvent(jobId, "tool_result", describeTool(data), data);
                    // artifact_written: a tool result carrying artifactPath means an artifact was written.
                    Object artifact = data.get("artifactPath");
                    if (artifact != null) {
                        String path = String.valueOf(artifact);
                        // artifact_written is a separate event added after the tool_result, with
                        // the path as its title. The tool_result data still carries the original
                        // artifactPath.
                        jobService.appendEvent(jobId, "artifact_written", path,
                                Map.of("path", path));
                    }
                } else if (STDOUT_PROGRESS_TYPE.equals(type)) {
                    // "message" holds the accumulated stdout preview; persist only the new part as a stdout event.
                    Object msg = data.get("message");
                    if (msg != null) {
                        emitStdoutDelta(jobId, String.valueOf(msg), lastStdoutMs, lastStdout);
                    }
                } else if (DIAGNOSTIC_TYPES.contains(type)) {
                    jobService.appendEvent(jobId, type, describeDiagnostic(event, data), null);
                }
                // 其它类事件：不持久化
            } catch (RuntimeException e) {
                log.debug("[CodingSubagent] persist event {} for job {} failed: {}",
                        type, jobId, e.getMessage());
            }
        };
    }

    /**
     * stdout 增量持久化：preview 累计增长 → 节流后把新增输出作为 stdout 事件落库。
     * 节流：每 {@value #PROGRESS_THROTTLE_MS}ms 最多发一条，payload 截尾 {@value #STDOUT_EVENT_CAP} 字符。
     * 增量 = 最近一次已持久化 preview 后的尾巴；preview 不以其开头时回退整段。
     */
    private void emitStdoutDelta(String jobId, String preview, AtomicLong lastMs,
                                 AtomicReference<String> lastText) {
        // The first call, with lastMs at 0, always passes; later calls need 1500 ms since the last
        // stored delta. Skipped previews are not lost as long as later previews keep the earlier
        // text as a prefix, because each delta is measured against the last stored preview.
        long now = System.currentTimeMillis();
        long prevMs = lastMs.get();
        if (prevMs != 0L && now - prevMs < PROGRESS_THROTTLE_MS) {
            return;  // throttled; a later chunk carries the accumulated preview forward
        }
        String prev = lastText.get();
        // If the last stored preview was "abc" and the new one is "abcdef", the delta is "def". If
        // the new preview no longer starts with "abc", for example because it was itself cut, the
        // whole preview is sent again.
        String delta = preview.startsWith(prev) ? preview.substring(prev.length()) : preview;
        // A blank delta leaves lastMs and lastText unchanged, so it does not throttle the next
        // real change.
        if (delta.isBlank()) {
            return;
        }
        lastMs.set(now);
        // lastText stores the full preview, not the capped delta, so the prefix match stays exact.
        // The delta itself is then cut to its last 4000 characters.
        lastText.set(preview);
        if (delta.length() > STDOUT_EVENT_CAP) {
            delta = "…" + delta.substring(delta.length() - STDOUT_EVENT_CAP);
        }
        jobService.appendEvent(jobId, "stdout", delta, null);
    }

    private String describeTurn(int step, Map<String, Object> data) {
        // Optional parts are added only when present, and a tool name whose string form is "null"
        // is skipped.
        StringBuilder sb = new StringBuilder("第 ").append(step).append(" 步");
        Object tool = data.get("primaryToolName");
        if (tool != null && !"null".equals(String.valueOf(tool))) {
            sb.append(" · 工具 ").append(tool);
        }
        Object fin = data.get("finishReason");
        if (fin != null) {
            sb.append(" · ").append(fin);
        }
        return sb.toString();
    }

    private String describeTool(Map<String, Object> data) {
        // The title is the tool name (or "tool"), then status, duration, row count and
        // error-or-message, joined by " · ". An error wins over a message, and long text keeps its
        // last 500 characters.
        StringBuilder sb = new StringBuilder();
        Object tool = data.get("toolName");
        sb.append(tool != null ? tool : "tool");
        Object status = data.get("status");
        if (status != null) {
            sb.append(" · ").append(status);
        }
        Object dur = data.get("durationMs");
        if (dur != null) {
            sb.append(" · ").append(dur).append("ms");
        }
        Object rows = data.get("rowCount");
        if (rows != null) {
            sb.append(" · ").append(rows).append(" 行");
        }
        Object err = data.get("error");
        Object msg = (err != null) ? err : data.get("message");
        if (msg != null) {
            String s = String.valueOf(msg);
            sb.append(" · ").append(s.length() > 500 ? "…" + s.substring(s.length() - 500) : s);
        }
        return sb.toString();
    }

    private String describeDiagnostic(Map<String, Object> event, Map<String, Object> data) {
        // Looks for text in this order: message, reason, text, then the raw data itself when it is
        // not a map, such as a plain string payload. Keeps the first 500 characters, unlike the
        // tail-keeping cuts elsewhere, and returns null when nothing is found.
        Object msg = data.get("message");
        if (msg == null) {
            msg = data.get("reason");
        }
        if (msg == null) {
            msg = data.get("text");
        }
        if (msg == null) {
            Object raw = event.get("data");
            if (raw != null && !(raw instanceof Map)) {
                msg = raw;
            }
        }
        if (msg == null) {
            return null;
        }
        String s = String.valueOf(msg);
        return s.length() > 500 ? s.substring(0, 500) : s;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        // Unchecked cast of the same map instance; the key types are not verified.
        return (Map<String, Object>) m;
    }

    /**
     * 把 job goal、resume 说明、inputRefs、执行上下文（project/connectionId）及按 kind 的强制要求
     * 拼成子代理的用户消息。
     */
    String composeGoal(CodingJob job, CodingJobRequest request) {
        // Builds the child's user message by appending blocks to the original goal in a fixed
        // order: resume note, revised instructions, input refs, execution context, the data access
        // and result validation rules, then the rules for specific kinds.
        String originalGoal = job.goal() == null ? "" : job.goal();
        StringBuilder sb = new StringBuilder(originalGoal);
        if (request != null && request.isResume()) {
            sb.append("\n\nResumed job: an earlier attempt at this task already ran. Its conversation is not")
                    .append(" available to you, but files it wrote in your workspace may already exist — inspect them")
                    .append(" before redoing work.");
            // The revised goal is added only when, after stripping, it is non-empty and differs
            // from the stripped original. The same goal with extra trailing spaces adds nothing.
            String revised = request.goal() == null ? "" : request.goal().strip();
            if (!revised.isEmpty() && !revised.equals(originalGoal.strip())) {
                sb.append("\n\nUpdated instructions from the parent agent (they take precedence over the")
                        .append(" original task where the two conflict):\n").append(revised);
            }
        }
        // A null request and a null inputRefs list both leave out the inputs section.
        List<String> refs = request != null ? request.inputRefs() : List.of();
        if (refs != null && !refs.isEmpty()) {
            sb.append("\n\nInputs available to you:");
            for (String ref : refs) {
                sb.append("\n- ").append(ref);
            }
        }
        if (job.connectionId() != null || job.project() != null) {
            sb.append("\n\nExecution context: ");
            if (job.project() != null) {
                // The trailing space separates the project from connectionId. With only a project,
                // the line ends in a space.
                sb.append("MaxCompute project=").append(job.project()).append(' ');
            }
            if (job.connectionId() != null) {
                sb.append("connectionId=").append(job.connectionId());
            }
        }
        // 数据访问要求只在有连接上下文（connectionId 或 project）时注入。
        boolean hasConnection = job.connectionId() != null || job.project() != null;
        // Both the data access and validation blocks need a connection or project and a kind in
        // DB_CAPABLE_KINDS. The kind-specific blocks below do not depend on a connection.
        if (hasConnection && job.kind() != null && DB_CAPABLE_KINDS.contains(job.kind())) {
            sb.append("\n\nData access (MANDATORY): You already hold an authenticated MaxCompute connection")
                    .append(job.project() != null ? " (project=" + job.project() + ")" : "")
                    .append(". Use the executeQuery tool to run SQL and fetch data. Do NOT try to open your own")
                    .append(" connection, read/decrypt credentials, set environment variables, or invoke the")
                    .append(" odps / pyodps CLI from the shell — those paths are unavailable and will only burn your")
                    .append(" tool budget until a guardrail stops you. For local Python analysis: first executeQuery to")
                    .append(" pull the rows, then process the returned rows in Python (executeCommand).");
            // Result-quality validation (all DB kinds): a successful run only means the code executed —
            // it says nothing about whether the data is correct. Direct the agent to inspect join coverage and
            // output plausibility, and to FAIL (not report success) when key columns come out empty.
            sb.append("\n\nResult validation (MANDATORY): A successful run means the code executed — it does NOT")
                    .append(" mean the data is correct. Before you finish, inspect the actual output: check the row count")
                    .append(" and print a small sample. For any JOIN, verify the match rate — i.e. how many rows ended up")
                    .append(" with NULL in the joined-in columns — and for the key output columns check the non-null rate.")
                    .append(" If key columns are almost entirely NULL, the row count is 0 or implausible, or a JOIN barely")
                    .append(" matched, treat it as a FAILURE, not success: diagnose the cause (mismatched join keys, wrong")
                    .append(" data types, over-restrictive filters) and fix it. If the root cause is the SOURCE data itself")
                    .append(" (e.g. non-overlapping key spaces), do NOT report success — state the data problem explicitly")
                    .append(" in your final summary so the caller can act on it.");
        }
        // Appended for this kind even when no connection context exists.
        if ("maxframe".equals(job.kind())) {
            sb.append("\n\nExecution channel (MANDATORY): Perform ALL data mutations — CREATE TABLE, INSERT/")
                    .append("UPDATE/DELETE, MERGE, or writing an output table — via the maxframeNotebook tool")
                    .append(" (action:'write' to author the notebook, then action:'run' to execute it). That code runs")
                    .append(" inside the MaxFrame runtime and is NOT subject to the interactive confirmation gate.")
                    .append(" You may use executeQuery ONLY for read-only SELECT exploration; NEVER run mutating SQL")
                    .append(" through executeQuery — it will suspend on the confirmation gate and fail the task.")
                    .append(" Iterate write→run only after a failed run. A RUN_OK tool result directly contains")
                    .append(" per-cell run IDs, stdout/stderr and runtime metadata: inspect that evidence and finish;")
                    .append(" do NOT search workspace logs or rerun a successful notebook merely to recover output.");
        }
        if ("udf".equals(job.kind())) {
            sb.append("\n\nUDF Draft lifecycle (MANDATORY): Author only through udfDraft action:'write', then")
                    .append(" call udfDraft action:'build' after every source change until the authoritative Studio")
                    .append(" Draft build succeeds. Do NOT copy the source to /tmp or use executeCommand/py_compile")
                    .append(" as a substitute for the Draft build. Register only if the user explicitly requested")
                    .append(" publication; action:'register' owns the required CodingJob confirmation.");
        }
        return sb.toString();
    }

    /** 取根因消息（不含整条栈）：最深 cause 的 message，为 null 时取其类名。 */
    private static String rootMessage(Throwable t) {
        // Walks down to the deepest cause, and the self-reference check stops at a cause that
        // points to itself. When the deepest message is null, the simple class name, such as
        // IllegalStateException, is used.
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) {
            c = c.getCause();
        }
        String m = c.getMessage();
        return m != null ? m : c.getClass().getSimpleName();
    }

    // ===================== heartbeat + orphan reaper =====================

    @EventListener(ApplicationReadyEvent.class)
    public void onStartup() {
        // Once the application is ready, arms the reap window and runs one sweep right away with a
        // cutoff 30 s in the past. Any exception is logged so startup goes on.
        try {
            armReapWindow();
            int interrupted = jobService.markStaleRunningInterrupted(
                    System.currentTimeMillis() - HEARTBEAT_TIMEOUT_MS);
            if (interrupted > 0) {
                log.warn("[CodingSubagent] 启动时发现 {} 个心跳过期 job，已标记为 INTERRUPTED（可 resume）",
                        interrupted);
            }
        } catch (Exception e) {
            log.warn("[CodingSubagent] 启动收割失败（不阻断启动）: {}", e.getMessage());
        }
    }

        /**
         * Runs every 5 s. It writes a heartbeat for every attached job, re-arms the reap window
         * while any job is attached, sweeps stale jobs only inside that window, and then considers
         * pruning history. With a 30 s timeout, an attached job's heartbeat goes stale only after
         * about six missed writes.
         */
        @Scheduled(fixedRate = HEARTBEAT_INTERVAL_MS)
    public void heartbeatAndReap() {
                // 为所有已 attach 的 job 写心跳；心跳过期的 job 会被收割为 INTERRUPTED。
                for (String jobId : workerFutures.keySet()) {
                        try {
                                jobService.heartbeat(jobId);
                        } catch (Exception e) {
                                log.debug("[CodingSubagent] heartbeat 写失败: jobId={}, {}", jobId, e.getMessage());
                        }
                }
        // Since the window is re-armed while anything is attached, reaping goes on as long as jobs
        // run here and stops 60 s after the last one detaches.
        if (!workerFutures.isEmpty()) {
            armReapWindow();
        }
        // Outside the window the stale sweep is skipped entirely.
        if (System.currentTimeMillis() <= reapUntilMs.get()) {
            try {
                int interrupted = jobService.markStaleRunningInterrupted(
                        System.currentTimeMillis() - HEARTBEAT_TIMEOUT_MS);
                if (interrupted > 0) {
                    log.warn("[CodingSubagent] 收割 {} 个心跳过期 job → INTERRUPTED（可 resume）", interrupted);
                }
            } catch (Exception e) {
                // 故障隔离：记录后不阻断后续心跳（下个 tick 再试）
                log.debug("[CodingSubagent] 定时收割失败: {}", e.getMessage());
            }
        }
        maybePruneHistory();
    }

    /**
     * 每 {@value #PRUNE_EVERY_N_TICKS} 拍（≈1 小时）最多清一次超保留期的历史事件。
     * {@code eventRetentionDays<=0} 时禁用。
     */
    private void maybePruneHistory() {
        // The tick counter advances only while retention is greater than 0, so disabled ticks do
        // not count toward the next prune.
        int retentionDays = featureFlags.getCoding().getEventRetentionDays();
        if (retentionDays <= 0) {
            return;
        }
        // Pruning happens on every 720th enabled tick, which at 5 s per tick is about once an
        // hour. The first prune comes 720 ticks after start, not at startup.
        if (pruneTicks.incrementAndGet() % PRUNE_EVERY_N_TICKS != 0) {
            return;
        }
        // Long arithmetic avoids int overflow: 30 days gives 2 592 000 000 ms, which is beyond the
        // int range. Events older than now minus this span are pruned.
        long retentionMs = retentionDays * 24L * 60L * 60L * 1000L;
        try {
            int removed = jobService.pruneEventsBefore(System.currentTimeMillis() - retentionMs);
            if (removed > 0) {
                log.info("[CodingSubagent] 保留期清理：删除 {} 行历史事件（job 行保留）", removed);
            }
        } catch (Exception e) {
            // 本拍失败不影响后续拍
            log.debug("[CodingSubagent] 保留期清理失败: {}", e.getMessage());
        }
    }

    private void armReapWindow() {
        // Sets rather than extends, so the window always ends 60 s after the most recent call.
        reapUntilMs.set(System.currentTimeMillis() + REAP_GRACE_MS);
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts the running workers and the watcher and drops queued jobs without
        // running them. Later enqueue calls are rejected, and enqueue's catch undoes their
        // registrations.
        abortWatcher.shutdownNow();
        workerPool.shutdownNow();
    }
}

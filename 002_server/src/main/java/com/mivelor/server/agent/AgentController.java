/*
 * Serves agent session operations (create, stream, delete, interrupt, resume, plan edits, tool
 * confirmation, goal execution) and streams agent progress over Server-Sent Events. Chat, replan
 * and slash calls write to a per-request SseEmitter tracked in activeHandles and emitterHandles.
 * executeAccepted and all resume and confirmation paths write into AgentEventBuffer through
 * eventForwarder, which runtimeEvents replays by sequence number or replaces with a snapshot. Work
 * runs on agentRequestExecutor, and each continuation lease from tryBeginContinuation must be
 * returned with endContinuation on every exit. Buffered tasks synthesize a failed complete event
 * when none was emitted, and finished runs may trigger guarded coding auto-resume.
 */
package com.mivelor.server.agent;

import com.aliyun.odps.agentic.config.AgentFeatureSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.OutputStyle;
import com.mivelor.server.agent.core.PlanDiffCalculator;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.multimodal.AttachmentImagePreparer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionEventPublisher;
import com.mivelor.server.agent.session.SessionLifecycleEvent;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionPurgeService;
import com.mivelor.server.agent.session.SessionStateSupport;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.skills.ToolSkillRegistrar;
import com.mivelor.server.agent.skills.builtin.AigcToolFamily;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.agent.workspace.WorkspaceInstructionLoader;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import com.mivelor.server.repository.ImportTaskRepository;
import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);
    /**
     * One shared ObjectMapper serializes every SSE payload in toJson, and the same JSON text is
     * measured by utf8Length for the runtime replay byte budgets, so the size checks match what is
     * actually written.
     */
    private static final ObjectMapper EVENT_JSON = new ObjectMapper();
    /**
     * Process-wide counters, one per route family, are incremented only inside logRouteMetric;
     * their running sum is logged as totalHits next to each route metric line.
     */
    private static final LongAdder META_FAST_PATH_HITS = new LongAdder();
    private static final LongAdder LIGHTWEIGHT_CHAT_HITS = new LongAdder();
    private static final LongAdder DIRECT_SKILL_HITS = new LongAdder();
    private static final LongAdder NORMAL_FALLBACKS = new LongAdder();
    /** 同 sessionId + 同消息在该窗口内只执行一次。 */
    private static final long MESSAGE_DEDUP_WINDOW_MS = 2000L;
    /**
     * These three maps are keyed by the route kind name and are shared by every controller
     * instance. The average logged per route is total latency divided by latency count, for
     * example 10, 20 and 30 ms give 60 / 3 = 20 ms.
     */
    private static final Map<String, LongAdder> ROUTE_HIT_COUNTS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> ROUTE_LATENCY_TOTAL_MS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> ROUTE_LATENCY_COUNTS = new ConcurrentHashMap<>();

    private final AgentEngine agentEngine;
    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final SessionEventPublisher sessionEventPublisher;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final AuditTrailService auditTrailService;
    /**
     * Null when the eight-argument constructor is used; executeAccepted then treats every request
     * as having no prepared images.
     */
    private final AttachmentImagePreparer imagePreparer;

    /**
     * Consecutive failed keep-alive comments needed before a direct-emitter handle is detached;
     * with the default 15 s interval, a dead connection is dropped on the second failed tick,
     * about 30 s after the first.
     */
    private static final int HEARTBEAT_FAILURE_THRESHOLD = 2;

    /**
     * 维护 SseEmitter → SerializedSseWriter 的关系与生命周期。
     * 同 sessionId 的 Emitter 注册会置换旧 Emitter，并关闭 old.writer。
     *
     * <p>Emitter 的发送经过 {@link SerializedSseWriter}（由 {@link #registerEmitter} 创建），
     * 避免并发写入损坏 ResponseBodyEmitter stream。</p>
     */
    private static final class EmitterHandle {
        final SseEmitter emitter;
        final SerializedSseWriter writer;
        final String sessionId;
        final long createdAt = System.currentTimeMillis();
        /**
         * Single closed flag for the handle; markClosed flips it with compare-and-set so that
         * cleanup done by timeout, error, send failure or replacement happens only once.
         */
        final AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * 首次 write 前注入 4KB comment padding，只发送一次。
         */
        final AtomicBoolean paddingSent = new AtomicBoolean(false);
        /**
         * Reset to 0 by any successful heartbeat, so only an unbroken run of failures reaches
         * HEARTBEAT_FAILURE_THRESHOLD.
         */
        final AtomicInteger heartbeatFailures = new AtomicInteger(0);
        /**
         * Volatile because configureEmitter sets it after the handle is already published in the
         * maps, and markClosed may read it from a servlet callback or executor thread.
         */
        volatile ScheduledFuture<?> heartbeatTask;

        /**
         * The writer is built here around the emitter, so every send for this handle goes through
         * one SerializedSseWriter and its error handler.
         */
        EmitterHandle(SseEmitter emitter, String sessionId, SerializedSseWriter.SendErrorHandler errorHandler) {
            this.emitter = emitter;
            this.sessionId = sessionId;
            this.writer = new SerializedSseWriter(emitter, errorHandler);
        }

        boolean isActive() {
            return !closed.get();
        }

        /**
         * Returns true only for the first caller; later callers learn the handle was already
         * closed and skip their own cleanup. cancel(false) lets a heartbeat tick already in
         * progress finish instead of interrupting it.
         */
        boolean markClosed() {
            boolean first = closed.compareAndSet(false, true);
            if (first && heartbeatTask != null) {
                heartbeatTask.cancel(false);
            }
            return first;
        }
    }

    /**
     * Latest handle per session id; a new registration replaces the previous one, and removals use
     * remove(key, value) so a stale callback cannot evict a newer handle.
     */
    private final Map<String, EmitterHandle> activeHandles = new ConcurrentHashMap<>();
    /**
     * Reverse lookup used by sendEvent; once an emitter's entry is removed, events sent to it are
     * dropped and logged instead of written.
     */
    private final Map<SseEmitter, EmitterHandle> emitterHandles = new ConcurrentHashMap<>();
    /**
     * Session ids already warned about missing listeners, so the WARN in sendEvent appears once
     * per session; registerEmitter clears the id so a new connection can warn again.
     */
    private final Set<String> noListenerWarnedSessions = ConcurrentHashMap.newKeySet();
    private final AgentRunMetricsService metricsService;
    /**
     * Fingerprint string to the last time in milliseconds it was seen; pruned on every
     * isDuplicateMessage call.
     */
    private final ConcurrentHashMap<String, Long> recentMessageFingerprints = new ConcurrentHashMap<>();
    /**
     * Optional; when present and SSE recording is enabled, sendEmitterPayload records each event
     * before it is queued.
     */
    @Autowired(required = false)
    private EventRecorder eventRecorder;
    @Autowired
    private AgentToolService agentToolService;

    @Autowired
    private AgentEventBuffer eventBuffer;

    /**
     * Upper bound on remembered cancelled anchors. The key set of a ConcurrentHashMap keeps no
     * insertion order, so trimming removes whatever entries its iterator yields first.
     */
    private static final int MAX_CANCELLED_EXECUTION_ANCHORS = 1024;
    private final Set<ExecutionAnchor> cancelledExecutionAnchors = ConcurrentHashMap.newKeySet();

    /** Runtime-events emitter 注册表，可选注入。 */
    @Autowired(required = false)
    private EventEmitterRegistry eventEmitterRegistry;

    /**
     * 执行期 SSE 事件转发器。
     */
    @Autowired
    private BufferedExecutionEventForwarder eventForwarder;

    /**
     * Optional pool for all long-running agent work; when it is absent both submit methods reject
     * the request rather than running it on the caller's thread.
     */
    @Autowired(required = false)
    @Qualifier("agentRequestExecutor")
    private ExecutorService agentRequestExecutor;

    /**
     * Optional; without it neither direct emitters nor runtime-event streams get keep-alive
     * comments.
     */
    @Autowired(required = false)
    @Qualifier("sseHeartbeatExecutor")
    private ScheduledExecutorService heartbeatExecutor;

    @Autowired(required = false)
    private BackgroundProcessRegistry backgroundProcessRegistry;

    @Autowired(required = false)
    private MessageCompactionService messageCompactionService;

    @Autowired(required = false)
    private SessionPurgeService sessionPurgeService;

    /**
     * Lazy and optional; a null service makes the coding live probe return false and turns coding
     * auto-resume into a no-op.
     */
    @Autowired(required = false)
    @Lazy
    private CodingJobService codingJobService;

    /**
     * Agent 功能开关，可选注入。
     */
    @Autowired(required = false)
    private AgentFeatureFlags agentFeatureFlags;

    /**
     * Async query 注册表，可选注入。
     */
    @Autowired(required = false)
    private AsyncQueryRegistry asyncQueryRegistry;

    /**
     * 工具激活服务，可选注入。
     */
    @Autowired(required = false)
    private ToolActivationService toolActivationService;

    /**
     * Record equality covers both fields, so a cancelled anchor only matches the same session and
     * anchor pair.
     */
    private record ExecutionAnchor(String sessionId, String responseAnchorId) {
    }

    /**
     * 正在进行中的 auto-resume（防重入）。
     */
    private final java.util.Set<String> autoResumeInFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * 同一 (parentSession, stepId) 连续 no-progress auto-resume 计数。
     */
    private final java.util.Map<String, Integer> autoResumeNoProgress = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 同一 (parent, step) 连续基础设施失败的 resume 计数。
     */
    private final java.util.Map<String, Integer> autoResumeInfraStreak = new java.util.concurrent.ConcurrentHashMap<>();

    /** 基础设施 resume 连续失败上限。 */
    private static final int INFRA_RESUME_MAX_STREAK = 8;

    /** 退避调度器（daemon，单线程）。 */
    private final java.util.concurrent.ScheduledExecutorService infraResumeScheduler =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "infra-resume-backoff");
                t.setDaemon(true);
                return t;
            });

    /** 单个 parent step 连续 no-progress auto-resume 的上限。 */
    private static final int AUTO_RESUME_MAX_NO_PROGRESS = 2;

    /**
     * Interval for both direct-emitter and runtime-event heartbeats; zero or a negative value
     * disables scheduling.
     */
    @Value("${agent.sse.heartbeat-interval-seconds:15}")
    private long heartbeatIntervalSeconds;

    /**
     * Replay budgets for runtimeEvents: more than 1000 backlog events or more than 4 MiB (4194304
     * bytes) of JSON switches the reconnect to snapshot recovery instead of replaying.
     */
    @Value("${agent.runtime-events.replay-max-events:1000}")
    private int runtimeReplayMaxEvents = 1000;

    @Value("${agent.runtime-events.replay-max-bytes:4194304}")
    private long runtimeReplayMaxBytes = 4194304L;

    /**
     * Budgets for live events queued while replay is still running; the default pending byte limit
     * is 8 MiB (8388608 bytes), and overflow also forces snapshot recovery.
     */
    @Value("${agent.runtime-events.pending-live-max-events:1000}")
    private int runtimePendingLiveMaxEvents = 1000;

    @Value("${agent.runtime-events.pending-live-max-bytes:8388608}")
    private long runtimePendingLiveMaxBytes = 8388608L;

    /** Workspace 指令加载器。创建会话时携带 workspacePath 则调用。 */
    private WorkspaceInstructionLoader workspaceInstructionLoader;

    /** 导入任务仓储，可选注入。 */
    @Autowired(required = false)
    private com.mivelor.server.repository.ImportTaskRepository importTaskRepository;

    /**
     * Delegates to the main constructor with no image preparer, so attachments never produce
     * native images through this path.
     */
    public AgentController(
            AgentEngine agentEngine,
            SkillRegistry skillRegistry,
            SessionManager sessionManager,
            SessionEventPublisher sessionEventPublisher,
            PendingConfirmationStore pendingConfirmationStore,
            AuditTrailService auditTrailService,
            ToolSkillRegistrar toolSkillRegistrar,
            AgentRunMetricsService metricsService) {
        this(
                agentEngine,
                skillRegistry,
                sessionManager,
                sessionEventPublisher,
                pendingConfirmationStore,
                auditTrailService,
                toolSkillRegistrar,
                metricsService,
                null
        );
    }

    /**
     * Built-in Java skills are registered into the registry during construction, so they exist
     * before any request can reach hasSkill or executeDirectSkill.
     */
    @Autowired
    public AgentController(
            AgentEngine agentEngine,
            SkillRegistry skillRegistry,
            SessionManager sessionManager,
            SessionEventPublisher sessionEventPublisher,
            PendingConfirmationStore pendingConfirmationStore,
            AuditTrailService auditTrailService,
            ToolSkillRegistrar toolSkillRegistrar,
            AgentRunMetricsService metricsService,
            AttachmentImagePreparer imagePreparer) {
        this.imagePreparer = imagePreparer;
        this.agentEngine = agentEngine;
        this.skillRegistry = skillRegistry;
        this.sessionManager = sessionManager;
        this.sessionEventPublisher = sessionEventPublisher;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.auditTrailService = auditTrailService;
        this.metricsService = metricsService;

        // 注册内置 Java skill
        toolSkillRegistrar.registerAll(skillRegistry);
    }

    /**
     * Optional setter injection; a null loader makes both workspace entry points answer 503
     * instead of failing.
     */
    @Autowired(required = false)
    public void setWorkspaceInstructionLoader(WorkspaceInstructionLoader workspaceInstructionLoader) {
        this.workspaceInstructionLoader = workspaceInstructionLoader;
    }

    /**
     * Builds the handle, publishes it in both maps and retires any previous handle for the same
     * session. The error handler must reach the handle it belongs to, so it reads it through a
     * one-slot array filled after construction; a send error before that point is ignored because
     * the slot is still null.
     */
    private EmitterHandle registerEmitter(String sessionId, SseEmitter emitter) {
        // 错误回调需要引用尚未构造的 handle，用局部数组承载，构造后再回填。
        EmitterHandle[] handleRef = new EmitterHandle[1];
        SerializedSseWriter.SendErrorHandler errorHandler = (eventType, error) -> {
            EmitterHandle h = handleRef[0];
            if (h == null) return;
            if (isExpectedClientDisconnect(error)) {
                log.debug("[Agent] SSE client disconnect via writer eventType={}: {}", eventType, describeError(error));
            } else {
                log.warn("[Agent] SSE writer send failure eventType={}: {}", eventType, describeError(error));
            }
            // 发送失败时清理 handle
            cleanupHandleOnSendFailure(h, h.emitter);
        };
        EmitterHandle handle = new EmitterHandle(emitter, sessionId, errorHandler);
        handleRef[0] = handle;
        // The emitter lookup is published before the session slot, so sendEvent can already
        // resolve the handle once it is reachable by session id.
        emitterHandles.put(emitter, handle);
        noListenerWarnedSessions.remove(sessionId);
        // An old handle for the session is closed and unlinked; the identity check stops a
        // repeated put of the same handle from closing it.
        EmitterHandle old = activeHandles.put(sessionId, handle);
        if (old != null && old != handle) {
            old.markClosed();                     // 置 closed + cancel heartbeat
            emitterHandles.remove(old.emitter);
            old.writer.close();
        }
        return handle;
    }

    /**
     * 设置防 buffering 响应头，避免反向代理/容器缓冲导致 SSE 事件延迟下发。
     *
     * <p>三项头：
     * <ul>
     *   <li>Cache-Control: no-cache, no-transform —— 禁止代理缓存并禁止内容变换</li>
     *   <li>X-Accel-Buffering: no —— 禁用 nginx buffering</li>
     *   <li>Connection: keep-alive</li>
     * </ul>
     * response=null 时直接返回。
     */
    private static void applyAntiBufferHeaders(HttpServletResponse response) {
        // A null response happens only when a caller has none; headers are set before the emitter
        // is returned so they are in place before the first byte is written.
        if (response == null) return;
        response.setHeader("Cache-Control", "no-cache, no-transform");
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Connection", "keep-alive");
        // 关闭响应 body 缓冲；调用失败时忽略，不影响主流程。
        try {
            // The servlet API rejects setBufferSize after content has been written, so a failure
            // here leaves the container's default buffering in place.
            response.setBufferSize(0);
        } catch (Exception ignore) {
            // 已 commit 等情况下可能抛异常，忽略即可
        }
    }

    /**
     * 首次 send 前注入 4KB comment padding，冲刷反向代理缓冲。
     * SSE 注释帧会被前端解析时忽略。
     *
     * <p>经 {@link SerializedSseWriter#send} 写入，与后续业务事件共用写入顺序。
     * 幂等：paddingSent CAS 保证同一 emitter 只发一次。</p>
     */
    private void sendInitialPadding(EmitterHandle handle) {
        // The compare-and-set makes the padding a one-time write per handle even if this is
        // reached twice.
        if (handle == null || !handle.paddingSent.compareAndSet(false, true)) {
            return;
        }
        // 4KB 空格注释
        handle.writer.send(SseEmitter.event().comment(" ".repeat(4096)));
    }

    /**
     * Wires timeout, completion and error callbacks, starts the heartbeat and sends the padding,
     * in that order, so any failure in the padding send already has cleanup attached.
     */
    private EmitterHandle configureEmitter(String sessionId, SseEmitter emitter) {
        EmitterHandle handle = registerEmitter(sessionId, emitter);
        emitter.onTimeout(() -> {
            log.warn("[Agent] SSE timeout: sessionId={}", sessionId);
            // Only the first closer proceeds; a handle already closed by replacement or error
            // skips the cleanup below.
            if (!handle.markClosed()) {
                return;
            }
            // 超时只断开这一条传输通道，后端运行保持进行。
            if (activeHandles.get(sessionId) == handle) {
                // Removal is conditional on this handle still being current, because a reconnect
                // may already have registered a newer one under the same session id.
                activeHandles.remove(sessionId, handle);
                log.info("[Agent] SSE timeout detached session {}; backend run remains active", sessionId);
            }
            emitterHandles.remove(emitter);
            handle.writer.close();
        });
        // Completion only unlinks the handle; the emitter is already finished, so the writer is
        // not closed here.
        emitter.onCompletion(() -> {
            handle.markClosed();
            activeHandles.remove(sessionId, handle);
            emitterHandles.remove(emitter);
        });
        // Errors that match isExpectedClientDisconnect, such as a broken pipe, are logged at
        // DEBUG; anything else at WARN. The backend run is never stopped from here.
        emitter.onError(error -> {
            if (!handle.markClosed()) {
                return;
            }
            activeHandles.remove(sessionId, handle);
            emitterHandles.remove(emitter);
            if (isExpectedClientDisconnect(error)) {
                log.debug("[Agent] SSE client disconnected: sessionId={}, error={}", sessionId, describeError(error));
            } else {
                log.warn("[Agent] SSE error: sessionId={}, error={}", sessionId, describeError(error));
            }
            handle.writer.close();
        });

        // heartbeat：用 SSE 注释帧（":ka"）保活。
        if (heartbeatExecutor != null && heartbeatIntervalSeconds > 0) {
            // Fixed-rate ticks start one interval after registration, so the padding is the first
            // write and the first keep-alive follows 15 s later by default.
            handle.heartbeatTask = heartbeatExecutor.scheduleAtFixedRate(
                    () -> {
                        if (!handle.isActive()) {
                            return;
                        }
                        if (handle.writer.sendComment("ka")) {
                            handle.heartbeatFailures.set(0);
                            return;
                        }
                        // 发送失败：累计连续失败次数，达到阈值后清理 handle 并关闭 writer。
                        if (!handle.isActive()) {
                            return;
                        }
                        int fails = handle.heartbeatFailures.incrementAndGet();
                        if (fails >= HEARTBEAT_FAILURE_THRESHOLD) {
                            log.warn("[Agent] SSE heartbeat writer closed for {} consecutive ticks sessionId={}",
                                    fails, sessionId);
                            cleanupHandleOnSendFailure(handle, emitter);
                            handle.writer.close();
                        }
                    },
                    heartbeatIntervalSeconds,
                    heartbeatIntervalSeconds,
                    TimeUnit.SECONDS
            );
        }

        // 首次 send 前注入 4KB padding。
        sendInitialPadding(handle);

        return handle;
    }

    /**
     * Used for validation errors that return before the emitter is registered; any exception from
     * complete is dropped because there is nothing left to clean up.
     */
    private void completeUnregisteredEmitter(SseEmitter emitter) {
        if (emitter == null) return;
        try {
            emitter.complete();
        } catch (Exception ignore) {
        }
    }

    /**
     * Wraps the task so the handle is always unlinked and its writer finishes after queued writes,
     * whatever the task does. Returns false when no executor exists or it rejects the task, after
     * handleRejectedAgentRequest has reported the failure.
     */
    private boolean submitAgentRequest(String sessionId,
                                       EmitterHandle handle,
                                       boolean updateSessionOnReject,
                                       Runnable task) {
        Runnable wrapped = () -> {
            try {
                task.run();
            } finally {
                // Conditional removal keeps a newer handle registered for the same session when
                // this run ends.
                if (sessionId != null && !sessionId.isBlank() && handle != null) {
                    activeHandles.remove(sessionId, handle);
                    emitterHandles.remove(handle.emitter);
                }
                if (handle != null) {
                    handle.markClosed();
                    handle.writer.completeAfterPendingWrites();
                }
            }
        };

        // No synchronous fallback: without the executor the request fails with the busy message,
        // and the session is marked failed when the caller asks for it.
        if (agentRequestExecutor == null) {
            // 没有执行器时直接拒绝，不退化为同步执行。
            log.error("[Agent] agentRequestExecutor is unavailable for sessionId={}", sessionId);
            handleRejectedAgentRequest(sessionId, handle, updateSessionOnReject);
            return false;
        }
        try {
            agentRequestExecutor.execute(wrapped);
            return true;
        } catch (RejectedExecutionException rejected) {
            handleRejectedAgentRequest(sessionId, handle, updateSessionOnReject);
            return false;
        }
    }

    /**
     * Reports a request the executor would not take. When updateSession is set, the run context
     * and status become failed with the busy message. The error event is sent while the handle is
     * still registered, because sendEvent drops events for unlinked emitters.
     */
    private void handleRejectedAgentRequest(String sessionId,
                                            EmitterHandle handle,
                                            boolean updateSession) {
        String message = "系统繁忙，请稍后重试";
        if (updateSession && sessionId != null && !sessionId.isBlank()) {
            Session session = sessionManager.getSession(sessionId);
            if (session != null) {
                sessionManager.updateRunContext(
                        sessionId,
                        session.getMode() != null ? session.getMode() : "act",
                        "failed",
                        session.getPlanApprovalStatus());
                sessionManager.updateSession(sessionId, "failed", Map.of("error", message));
            }
        }
        if (handle != null) {
            sendEvent(handle.emitter, "error", Map.of("error", message));
            handle.markClosed();
            handle.writer.completeAfterPendingWrites();
            if (sessionId != null && !sessionId.isBlank()) {
                activeHandles.remove(sessionId, handle);
                emitterHandles.remove(handle.emitter);
            }
        }
    }

    /**
     * Skips blank or null ids so the metrics service only tracks real sessions; called before work
     * is submitted so byte counters already exist when events flow.
     */
    private void ensureMetricsSessionRegistered(String sessionId) {
        if (metricsService == null) {
            return;
        }
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        metricsService.ensureSession(sessionId);
    }

    /**
     * Each factory passes a timeout of 0, which the servlet async context treats as no timeout;
     * the methods are overridable so other emitter instances can be supplied.
     */
    protected SseEmitter createChatEmitter() {
        return new SseEmitter(0L);
    }

    protected SseEmitter createExecuteEmitter() {
        return new SseEmitter(0L);
    }

    protected SseEmitter createSessionIndexEmitter() {
        return new SseEmitter(0L);
    }

    protected SseEmitter createSessionDetailEmitter() {
        return new SseEmitter(0L);
    }

    protected SseEmitter createRuntimeEventsEmitter() {
        return new SseEmitter(0L);
    }

    // ==================== Session Management ====================

    public ResponseEntity<Map<String, Object>> createSession(Map<String, String> request) {
        String type = request.getOrDefault("type", "agent");
        String title = request.get("title");
        String id = request.get("id");
        String connectionId = request.get("connectionId");
        String projectName = request.get("projectName");
        String workspacePath = request.get("workspacePath");

        // 先把 workspacePath 解析进 snapshot，再创建 session。
        WorkspaceInstructionLoader.WorkspaceSnapshot preLoadedWorkspace = null;
        if (workspacePath != null && !workspacePath.isBlank()) {
            if (workspaceInstructionLoader == null) {
                return ResponseEntity.status(503).body(Map.of(
                        "success", false,
                        "error", "workspace feature unavailable (loader not wired)"
                ));
            }
            try {
                preLoadedWorkspace = workspaceInstructionLoader.load(workspacePath);
            } catch (IllegalArgumentException e) {
                return ResponseEntity.badRequest().body(Map.of(
                        "success", false,
                        "error", e.getMessage()
                ));
            }
        }

        // A non-blank client id is used as the session id; otherwise SessionManager chooses one.
        Session session = (id != null && !id.isBlank())
                ? sessionManager.createSession(id, type, title)
                : sessionManager.createSession(type, title);

        // 如果请求中携带了上下文信息，绑定到 Session
        bindContextToSession(session, connectionId, projectName);

        // 应用 workspace 到 session
        if (preLoadedWorkspace != null) {
            final WorkspaceInstructionLoader.WorkspaceSnapshot snapshot = preLoadedWorkspace;
            // The workspace is written through applySessionMutation rather than on the returned
            // object, so the change goes through the session manager's mutation path.
            sessionManager.applySessionMutation(session.getId(), s -> {
                s.setWorkspacePath(snapshot.canonicalPath());
                s.setWorkspaceInstructions(snapshot.instructions());
            });
        }

        return ResponseEntity.ok(toFullSessionPayload(session));
    }

    /**
     * 更新 session.workspacePath，重载 instructions。
     * body: { "workspacePath": "/abs/path" } 或 { "workspacePath": null/"" } 用于清除。
     */
    public ResponseEntity<Map<String, Object>> updateSessionWorkspace(
            String id,
            Map<String, String> request) {
        if (sessionManager.getSession(id) == null) {
            return ResponseEntity.notFound().build();
        }
        String workspacePath = request != null ? request.get("workspacePath") : null;
        // 清除分支使用原子 applySessionMutation。
        if (workspacePath == null || workspacePath.isBlank()) {
            Session cleared = sessionManager.applySessionMutation(id, s -> {
                s.setWorkspacePath(null);
                s.setWorkspaceInstructions(null);
            });
            if (cleared == null) {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok(Map.of("success", true, "id", id));
        }
        Session session = sessionManager.getSession(id);
        ResponseEntity<Map<String, Object>> bindError = bindWorkspace(session, workspacePath);
        if (bindError != null) {
            return bindError;
        }
        return ResponseEntity.ok(Map.of(
                "success", true,
                "id", id,
                "workspacePath", session.getWorkspacePath()
        ));
    }

    /**
     * 更新会话的工具确认策略。
     * body: { "mode": "ASK" | "AUTO" | "FULL_ACCESS" }
     */
    public ResponseEntity<Map<String, Object>> updatePermissionMode(
            String id,
            Map<String, String> request) {
        if (sessionManager.getSession(id) == null) {
            return ResponseEntity.notFound().build();
        }
        String raw = request != null ? request.get("mode") : null;
        if (raw == null || raw.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "mode is required"));
        }
        String normalized = raw.trim().toUpperCase(java.util.Locale.ROOT);
        if (!java.util.Set.of("ASK", "AUTO", "FULL_ACCESS").contains(normalized)) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "error", "mode must be one of ASK / AUTO / FULL_ACCESS"
            ));
        }
        Session updated = sessionManager.applySessionMutation(id, s -> s.setConfirmationPolicy(normalized));
        if (updated == null) {
            return ResponseEntity.notFound().build();
        }
        if (auditTrailService != null) {
            auditTrailService.record(id, "permission_mode_changed", Map.of("mode", normalized));
        }
        return ResponseEntity.ok(Map.of("success", true, "id", id, "permissionMode", normalized));
    }

    /** 加载 workspace 并通过 applySessionMutation 写入 session。返回 null 表示成功，非 null 为错误响应。 */
    private ResponseEntity<Map<String, Object>> bindWorkspace(Session session, String rawPath) {
        if (workspaceInstructionLoader == null) {
            return ResponseEntity.status(503).body(Map.of(
                    "success", false,
                    "error", "workspace feature unavailable (loader not wired)"
            ));
        }
        WorkspaceInstructionLoader.WorkspaceSnapshot snapshot;
        try {
            snapshot = workspaceInstructionLoader.load(rawPath);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "error", e.getMessage()
            ));
        }
        sessionManager.applySessionMutation(session.getId(), s -> {
            s.setWorkspacePath(snapshot.canonicalPath());
            s.setWorkspaceInstructions(snapshot.instructions());
        });
        return null;
    }

    /**
     * 把请求中的 connectionId 和 projectName 绑定到 Session 对象。
     */
    private void bindContextToSession(Session session, String connectionId, String projectName) {
        if (session == null) {
            return;
        }
        boolean changed = false;
        if (connectionId != null && !connectionId.isBlank()) {
            session.setConnectionId(connectionId);
            changed = true;
        }
        if (projectName != null && !projectName.isBlank()) {
            session.setProjectName(projectName);
            changed = true;
        }
        if (changed) {
            log.debug("[Agent] Session {} bound to connectionId={}, project={}",
                    session.getId(), session.getConnectionId(), session.getProjectName());
        }
    }

    public ResponseEntity<Map<String, Object>> getSession(String id) {
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(toFullSessionPayload(session));
    }

    /**
     * Lists sessions of every type, unlike listAgentSessionIndexItems, which the index stream uses
     * and which keeps only "agent" sessions.
     */
    public ResponseEntity<Map<String, Object>> listSessions() {
        List<Map<String, Object>> sessionMaps = new ArrayList<>();
        for (Session s : sessionManager.listSessions()) {
            sessionMaps.add(toSessionIndexPayload(s));
        }
        return ResponseEntity.ok(Map.of("sessions", sessionMaps));
    }

    /**
     * The title passes through deriveSessionTitle and is then locked, so later automatic titling
     * is expected to leave it alone.
     */
    public ResponseEntity<Map<String, Object>> renameSession(String id, Map<String, String> request) {
        if (sessionManager.getSession(id) == null) return ResponseEntity.notFound().build();
        String rawTitle = request != null ? request.get("title") : null;
        if (rawTitle == null || rawTitle.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "title required"));
        }
        String title = SessionManager.deriveSessionTitle(rawTitle);
        Session updated = sessionManager.applySessionMutation(id, session -> {
            session.setTitle(title);
            session.setTitleLocked(true);
        });
        if (updated == null) return ResponseEntity.notFound().build();
        return ResponseEntity.ok(Map.of("success", true, "id", id, "title", updated.getTitle()));
    }

    /**
     * Streams the session list: an initial session_snapshot, then one event per lifecycle change.
     * The unsubscribe and close actions are held in one-slot arrays because the writer's error
     * handler and the subscription need them before they exist.
     */
    public SseEmitter streamSessionIndex(HttpServletResponse httpResponse) {
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createSessionIndexEmitter();
        AtomicBoolean closed = new AtomicBoolean(false);
        Runnable[] unsubscribeRef = new Runnable[]{() -> {}};
        Runnable[] closeRef = new Runnable[]{() -> {}};

        SerializedSseWriter writer = createSerializedSseWriter(emitter, (eventType, error) -> {
            if (error instanceof IOException) {
                IOException io = (IOException) error;
                if (isExpectedClientDisconnect(io)) {
                    log.debug("[Agent] Client disconnected while sending event {}: {}", eventType, describeError(io));
                } else {
                    log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(io));
                }
            } else if (error != null) {
                log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(error));
            }
            closeRef[0].run();
        });

        // Idempotent close shared by the error handler, the subscription, emitter callbacks and a
        // failed first send; only the first call unsubscribes and closes the writer.
        Runnable close = () -> {
            if (!closed.compareAndSet(false, true)) return;
            unsubscribeRef[0].run();
            writer.close();
        };
        closeRef[0] = close;

        // Subscribing before the snapshot is sent means no lifecycle change falls into a gap; an
        // update can therefore reach the client before the snapshot.
        unsubscribeRef[0] = sessionEventPublisher.subscribe(event -> {
            if (writer.isClosed()) return;
            if (!sendSessionIndexLifecycleEventSerialized(writer, event)) {
                close.run();
            }
        });

        emitter.onTimeout(close);
        emitter.onCompletion(close);
        emitter.onError(ex -> close.run());

        // A failed snapshot write closes the stream at once, so the publisher does not keep
        // feeding a dead writer.
        if (!writer.sendEvent("session_snapshot", toJson(Map.of(
                "type", "session_snapshot",
                "data", Map.of(
                        "sessions", listAgentSessionIndexItems(),
                        "timestamp", System.currentTimeMillis()
                )
        )))) {
            close.run();
        }
        return emitter;
    }

    /**
     * Overridable factory so the index, detail and runtime streams can use another writer
     * implementation.
     */
    protected SerializedSseWriter createSerializedSseWriter(SseEmitter emitter,
                                                            SerializedSseWriter.SendErrorHandler errorHandler) {
        return new SerializedSseWriter(emitter, errorHandler);
    }

    /**
     * Maps lifecycle types to named events. KEEPALIVE becomes a comment; CREATED and UPDATED
     * reload the session and fall back to an id-only payload when it is gone. The boolean is the
     * send result, and false makes the caller close the stream.
     */
    private boolean sendSessionIndexLifecycleEventSerialized(SerializedSseWriter writer,
                                                             SessionLifecycleEvent event) {
        if (writer.isClosed() || event == null) return false;
        String sessionId = event.sessionId() != null ? event.sessionId() : "";
        return switch (event.type()) {
            case KEEPALIVE -> writer.sendComment("ka");
            case CREATED, UPDATED -> {
                String eventType = event.type() == SessionLifecycleEvent.Type.CREATED
                        ? "session_created" : "session_updated";
                Session session = event.sessionId() != null ? sessionManager.getSession(event.sessionId()) : null;
                Map<String, Object> sessionPayload = session != null
                        ? toSessionIndexPayload(session)
                        : Map.<String, Object>of("id", sessionId);
                yield writer.sendEvent(eventType, toJson(Map.of(
                        "type", eventType,
                        "data", Map.of(
                                "session", sessionPayload,
                                "sessionId", sessionId,
                                "timestamp", event.timestamp()
                        )
                )));
            }
            case DELETED -> writer.sendEvent("session_deleted", toJson(Map.of(
                    "type", "session_deleted",
                    "data", Map.of(
                            "sessionId", sessionId,
                            "timestamp", event.timestamp()
                    )
            )));
            case DELETE_FAILED -> writer.sendEvent("session_delete_failed", toJson(Map.of(
                    "type", "session_delete_failed",
                    "data", Map.of(
                            "sessionId", sessionId,
                            "timestamp", event.timestamp()
                    )
            )));
        };
    }

    /**
     * Returns 404 before any header or emitter is set up. Unlike the index stream it only forwards
     * events for this session id and ends itself once the session is deleted or deletion fails.
     */
    public ResponseEntity<SseEmitter> streamSessionDetail(String id, HttpServletResponse httpResponse) {
        Session session = sessionManager.getSession(id);
        if (session == null) return ResponseEntity.notFound().build();
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createSessionDetailEmitter();
        AtomicBoolean closed = new AtomicBoolean(false);
        Runnable[] unsubscribeRef = new Runnable[]{() -> {}};
        Runnable[] closeRef = new Runnable[]{() -> {}};

        SerializedSseWriter writer = createSerializedSseWriter(emitter, (eventType, error) -> {
            if (error instanceof IOException) {
                IOException io = (IOException) error;
                if (isExpectedClientDisconnect(io)) {
                    log.debug("[Agent] Client disconnected while sending event {}: {}", eventType, describeError(io));
                } else {
                    log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(io));
                }
            } else if (error != null) {
                log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(error));
            }
            closeRef[0].run();
        });

        Runnable close = () -> {
            if (!closed.compareAndSet(false, true)) return;
            unsubscribeRef[0].run();
            writer.close();
        };
        closeRef[0] = close;

        unsubscribeRef[0] = sessionEventPublisher.subscribe(event -> {
            if (writer.isClosed()) return;
            if (!sendSessionDetailLifecycleEvent(writer, id, event)) {
                close.run();
            }
        });

        emitter.onTimeout(close);
        emitter.onCompletion(close);
        emitter.onError(ex -> close.run());

        if (!writer.sendEvent("session_state", toJson(Map.of(
                "type", "session_state",
                "data", Map.of(
                        "session", toLiveSessionPayload(session),
                        "timestamp", System.currentTimeMillis()
                )
        )))) {
            close.run();
        }
        return ResponseEntity.ok(emitter);
    }

    /**
     * Without a snapshot, the next sequence and the content blocks are read from the live buffer
     * in separate calls, so they may reflect slightly different moments.
     */
    private Map<String, Object> toFullSessionPayload(Session session) {
        // 无快照：enrich 与 carrier 投影各自读取 live 缓冲区。
        return toFullSessionPayload(session, null);
    }

    /**
     * 构建全量会话呈现载荷；{@code nextEventSeq}、{@code snapshotSequence} 及就地 enrich 的
     * contentBlocks 全部基于 {@code fixedSnapshot}，使同一次呈现共享同一 seq 坐标系。
     *
     * @param fixedSnapshot 本次呈现使用的单一物化快照；为 {@code null} 时回退到 live-buffer 路径。
     */
    private Map<String, Object> toFullSessionPayload(Session session,
                                                     AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        Map<String, Object> payload = session != null ? sessionManager.buildFullSessionPayload(session.getId()) : null;
        if (payload == null) return null;
        List<Map<String, Object>> pendingConfirmations = collectPendingConfirmations(session);
        if (!pendingConfirmations.isEmpty()) {
            payload.put("pendingConfirmations", pendingConfirmations);
        }
        int nextEventSeq;
        // With a snapshot, nextEventSeq is one past its sequence, e.g. snapshot 41 gives 42, so a
        // client resuming from this payload asks for exactly the events after it.
        if (fixedSnapshot != null) {
            nextEventSeq = fixedSnapshot.snapshotSequence() + 1;
        } else {
            nextEventSeq = eventBuffer != null ? eventBuffer.getNextSeq(session.getId()) : 0;
        }
        payload.put("nextEventSeq", nextEventSeq);
        if (fixedSnapshot != null) {
            payload.put("snapshotSequence", fixedSnapshot.snapshotSequence());
        }
        // 将事件缓冲区的 blocks 合并进助手消息的 contentBlocks。
        enrichMessagesWithContentBlocks(payload, session.getId(), fixedSnapshot);
        // 为仍在进行中的回复追加一个助手 carrier，blocks 取自同一快照。
        projectInFlightAssistantCarrier(payload, session, fixedSnapshot);
        return payload;
    }

    /**
     * 会话仍在运行且有当前 anchor 或 turn 时，若消息中尚无同一 identity 的助手消息，
     * 则向本次呈现的 {@code messages} 追加一个合成的 {@code assistant} carrier，
     * 其 {@code contentBlocks} 取自 {@code fixedSnapshot}（或 live 缓冲区）。
     * carrier 只存在于本次 payload 中。
     */
    private void projectInFlightAssistantCarrier(Map<String, Object> payload, Session session,
                                                 AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        // Runs only for sessions still producing output: null, completed, cancelled, failed,
        // stopped_early and idle run states return without change.
        if (eventBuffer == null || session == null) {
            return;
        }
        String runState = session.getRunState();
        if (runState == null || "completed".equals(runState) || "cancelled".equals(runState)
                || "failed".equals(runState) || "stopped_early".equals(runState)
                || "idle".equals(runState)) {
            return;
        }
        String anchorId = session.getCurrentResponseAnchorId();
        String turnId = session.getCurrentTurnId();
        boolean hasAnchor = anchorId != null && !anchorId.isBlank();
        boolean hasTurn = turnId != null && !turnId.isBlank();
        if (!hasAnchor && !hasTurn) {
            return;
        }
        Object msgsObj = payload.get("messages");
        if (!(msgsObj instanceof List<?>)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> messages = (List<Map<String, Object>>) msgsObj;
        // Identity prefers the anchor: anchor "r1" gives "a:r1", and only with no anchor does turn
        // "t7" give "t:t7"; an assistant message already carrying that identity suppresses the
        // carrier.
        String targetIdentity = hasAnchor ? "a:" + anchorId : "t:" + turnId;
        // 已有同一 identity 的助手消息时不追加
        for (Map<String, Object> existing : messages) {
            if (existing == null || !"assistant".equals(existing.get("role"))) {
                continue;
            }
            if (targetIdentity.equals(resolveEnrichIdentity(existing))) {
                return;
            }
        }
        List<Map<String, Object>> blocks = materializedBlocksFor(session.getId(), anchorId, turnId, fixedSnapshot);
        // No blocks means nothing has streamed yet, so no empty carrier is added.
        if (blocks == null || blocks.isEmpty()) {
            return;
        }
        Map<String, Object> carrier = new LinkedHashMap<>();
        carrier.put("role", "assistant");
        carrier.put("content", "");
        if (hasAnchor) {
            carrier.put("responseAnchorId", anchorId);
        }
        if (hasTurn) {
            carrier.put("turnId", turnId);
        }
        carrier.put("contentBlocks", blocks);
        carrier.put("timestamp", String.valueOf(session.getUpdatedAt()));
        // Marks the carrier as synthetic so consumers can tell it apart from a persisted message.
        carrier.put("_inFlightProjection", true);
        messages.add(carrier);
    }

    /**
     * 就地为助手消息补充 contentBlocks。同一 identity 的多条助手消息只处理最后一条；
     * 已带 contentBlocks 的消息仅在传入 {@code fixedSnapshot} 时才重新填充。
     *
     * @param fixedSnapshot 本次呈现所用的单一物化快照；为 {@code null} 时回退 live 路径。
     */
    private void enrichMessagesWithContentBlocks(Map<String, Object> payload, String sessionId,
                                                 AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        // Two passes over the messages. The first records each assistant message's identity and
        // the last index per identity; the second fills blocks only at that last index. With
        // assistant messages at 2 and 5 both "a:x", index 5 gets blocks and index 2 stays
        // unchanged.
        if (eventBuffer == null) return;
        Object msgsObj = payload.get("messages");
        if (!(msgsObj instanceof List<?>)) return;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> messages = (List<Map<String, Object>>) msgsObj;

        // 每个 identity 最后一条助手消息的索引
        String[] identityOf = new String[messages.size()];
        Map<String, Integer> lastIndexByIdentity = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> msg = messages.get(i);
            if (msg == null || !"assistant".equals(msg.get("role"))) continue;
            String identity = resolveEnrichIdentity(msg);
            identityOf[i] = identity;
            if (identity != null) {
                lastIndexByIdentity.put(identity, i);
            }
        }

        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> msg = messages.get(i);
            if (msg == null || !"assistant".equals(msg.get("role"))) continue;
            // metadata 不是 Map 时以消息本身代替
            Object metaObj = msg.get("metadata");
            // Messages that keep identity fields at top level rather than in a metadata map are
            // read through the message itself.
            Map<String, Object> metadata = metaObj instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : msg;

            // Existing contentBlocks are kept on the live path but overwritten when a snapshot is
            // given, so every block in a recovery payload comes from the same sequence point.
            if (!metadata.containsKey("contentBlocks") || fixedSnapshot != null) {
                String anchorId = metadata.get("responseAnchorId") instanceof String s ? s : null;
                String turnId = metadata.get("turnId") instanceof String s ? s : null;
                // 兼容顶层元数据字段
                if (anchorId == null && turnId == null) {
                    anchorId = msg.get("responseAnchorId") instanceof String s ? s : null;
                    turnId = msg.get("turnId") instanceof String s ? s : null;
                }
                if (anchorId != null || turnId != null) {
                    if (identityOf[i] != null) {
                        Integer lastIdx = lastIndexByIdentity.get(identityOf[i]);
                        if (lastIdx != null && lastIdx != i) {
                            // 同一 identity 的较早条目保持原样
                            continue;
                        }
                    }

                    List<Map<String, Object>> blocks = materializedBlocksFor(sessionId, anchorId, turnId, fixedSnapshot);
                    // An empty result leaves the message as it was; blocks are written on the
                    // message itself, not on its metadata.
                    if (!blocks.isEmpty()) {
                        msg.put("contentBlocks", blocks);
                    }
                }
            }
        }
    }

    /**
     * 按 anchor/turn 取物化 blocks：{@code fixedSnapshot} 非 null 时取自该快照，
     * 否则取自 live 缓冲区。
     */
    private List<Map<String, Object>> materializedBlocksFor(String sessionId, String anchorId, String turnId,
                                                            AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        // Returns blocks for the anchor or turn from whichever source is chosen; the live buffer
        // is only touched when no snapshot was captured.
        if (fixedSnapshot != null) {
            return fixedSnapshot.blocksFor(anchorId, turnId);
        }
        return eventBuffer.getMaterializedBlocks(sessionId, anchorId, turnId);
    }

    /**
     * 助手消息的投影 identity(无则 null)：优先 {@code responseAnchorId},否则 {@code turnId}。
     */
    private static String resolveEnrichIdentity(Map<String, Object> msg) {
        // Uses the same field lookup order as the enrichment pass, so identities computed here and
        // there agree.
        Object metaObj = msg.get("metadata");
        Map<String, Object> metadata = metaObj instanceof Map<?, ?> m
                ? (Map<String, Object>) m : msg;
        String anchorId = metadata.get("responseAnchorId") instanceof String s ? s : null;
        String turnId = metadata.get("turnId") instanceof String s ? s : null;
        if (anchorId == null && turnId == null) {
            anchorId = msg.get("responseAnchorId") instanceof String s ? s : null;
            turnId = msg.get("turnId") instanceof String s ? s : null;
        }
        if (anchorId != null && !anchorId.isBlank()) return "a:" + anchorId;
        if (turnId != null && !turnId.isBlank()) return "t:" + turnId;
        return null;
    }

    /**
     * Lighter payload than the full one, used by the detail stream, with current pending
     * confirmations attached when any exist.
     */
    private Map<String, Object> toLiveSessionPayload(Session session) {
        Map<String, Object> payload = session != null ? sessionManager.buildLiveSessionPayload(session.getId()) : null;
        if (payload == null) return null;
        List<Map<String, Object>> pendingConfirmations = collectPendingConfirmations(session);
        if (!pendingConfirmations.isEmpty()) {
            payload.put("pendingConfirmations", pendingConfirmations);
        }
        return payload;
    }

    private List<Map<String, Object>> listAgentSessionIndexItems() {
        return sessionManager.listSessions().stream()
                .filter(session -> "agent".equals(session.getType()))
                .map(this::toSessionIndexPayload)
                .collect(Collectors.toList());
    }

    /**
     * Ids missing from the store are dropped; each stored confirmation is copied into a new
     * LinkedHashMap so callers can add keys without touching the store's map.
     */
    private List<Map<String, Object>> collectPendingConfirmations(Session session) {
        if (session == null || session.getPendingConfirmationIds() == null || session.getPendingConfirmationIds().isEmpty()) {
            return Collections.emptyList();
        }
        return session.getPendingConfirmationIds().stream()
                .map(pendingConfirmationStore::get)
                .filter(Objects::nonNull)
                .map(LinkedHashMap::new)
                .collect(Collectors.toList());
    }

    /**
     * Compact per-session record for index streams and lists; detailStatus "index" tells clients
     * it is not the full payload. Collections are copied so the payload does not share lists with
     * the session.
     */
    private Map<String, Object> toSessionIndexPayload(Session session) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", session.getId());
        payload.put("type", session.getType());
        payload.put("title", session.getTitle());
        payload.put("titleLocked", session.isTitleLocked());
        payload.put("status", session.getStatus());
        payload.put("goal", session.getGoal());
        payload.put("createdAt", session.getCreatedAt());
        payload.put("updatedAt", session.getUpdatedAt());
        payload.put("mode", session.getMode());
        payload.put("runState", session.getRunState());
        payload.put("planApprovalStatus", session.getPlanApprovalStatus());
        payload.put("detailStatus", "index");
        payload.put("stateVersion", session.getStateVersion());
        payload.put("messageCount", session.getMessageCount());
        payload.put("latestUserMessage", latestSessionMessage(session, "user"));
        Map<String, Object> latestAssistant = latestSessionMessage(session, "assistant");
        String latestSummary = latestAssistantSummary(session);
        Map<String, Object> latestProgress = session.getLatestProgressSnapshot() != null
                ? new LinkedHashMap<>(session.getLatestProgressSnapshot())
                : null;
        payload.put("latestAssistantMessage", latestAssistant);
        payload.put("latestAssistantSummary", latestSummary);
        payload.put("pendingClarification", session.getPendingClarification());
        payload.put("pendingConfirmationIds",
                session.getPendingConfirmationIds() != null
                        ? new ArrayList<>(session.getPendingConfirmationIds())
                        : Collections.emptyList());
        payload.put("pendingConfirmations", collectPendingConfirmations(session));
        payload.put("checklist", session.getChecklist() != null
                ? new ArrayList<>(session.getChecklist())
                : Collections.emptyList());
        payload.put("bridgeMetadata", session.getBridgeMetadata() != null
                ? new LinkedHashMap<>(session.getBridgeMetadata())
                : null);
        payload.put("latestProgressSnapshot", latestProgress);
        // Runs after the maps are already in the payload; because the same objects were inserted,
        // the removals show in what is returned.
        deduplicateTerminalIndexText(session.getRunState(), latestAssistant, latestSummary, latestProgress);
        payload.put("plan", extractPlanSnapshot(session));
        payload.put("currentResponseAnchorId", session.getCurrentResponseAnchorId());
        payload.put("scheduledTaskId", session.getScheduledTaskId());
        payload.put("triggerType", session.getTriggerType());
        return payload;
    }

    /**
     * For terminal run states, text equal to the summary is dropped from the latest assistant
     * message and from the progress snapshot. With summary "Done", an assistant content "Done" and
     * progress message "Done" are both removed, leaving the summary as the only copy.
     */
    private static void deduplicateTerminalIndexText(String runState,
                                                     Map<String, Object> latestAssistant,
                                                     String latestSummary,
                                                     Map<String, Object> latestProgress) {
        boolean terminal = "completed".equals(runState)
                || "failed".equals(runState)
                || "stopped_early".equals(runState)
                || "cancelled".equals(runState);
        if (!terminal || latestSummary == null) return;
        if (latestAssistant != null && latestSummary.equals(latestAssistant.get("content"))) {
            latestAssistant.remove("content");
        }
        if (latestProgress != null) {
            if (latestSummary.equals(latestProgress.get("summary"))) {
                latestProgress.remove("summary");
            }
            if (latestSummary.equals(latestProgress.get("message"))) {
                latestProgress.remove("message");
            }
        }
    }

    private Map<String, Object> latestSessionMessage(Session session, String role) {
        if (session == null || session.getMessages() == null) return null;
        List<Map<String, Object>> messages = session.getMessages();
        // Scans from the newest message and skips blank or non-string content. A numeric timestamp
        // string such as "1712" becomes 1712; a non-numeric one or none falls back to the
        // session's updatedAt.
        for (int index = messages.size() - 1; index >= 0; index--) {
            Map<String, Object> message = messages.get(index);
            if (!role.equals(message.get("role"))) continue;
            if (!(message.get("content") instanceof String content) || content.isBlank()) continue;
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("role", message.get("role"));
            payload.put("content", message.get("content"));
            Object timestampObj = message.get("timestamp");
            String timestamp = timestampObj != null ? String.valueOf(timestampObj) : null;
            if (timestamp != null) {
                try { payload.put("timestamp", Long.parseLong(timestamp)); }
                catch (NumberFormatException e) { payload.put("timestamp", session.getUpdatedAt()); }
            } else {
                payload.put("timestamp", session.getUpdatedAt());
            }
            return payload;
        }
        return null;
    }

    /**
     * Precedence is active plan, then approved plan, then draft; null when the session has none.
     */
    private Map<String, Object> extractPlanSnapshot(Session session) {
        if (session.getPlan() != null) return session.getPlan().toMap();
        if (session.getApprovedPlan() != null) return session.getApprovedPlan().toMap();
        if (session.getDraftPlan() != null) return session.getDraftPlan().toMap();
        return null;
    }

    private String latestAssistantSummary(Session session) {
        if (session == null) return null;
        // The result text is only used when status is completed, failed or stopped_early;
        // otherwise the search continues with finalSummary, progress summary and finally the
        // newest assistant message.
        boolean isTerminal = "completed".equals(session.getStatus())
                || "failed".equals(session.getStatus())
                || "stopped_early".equals(session.getStatus());
        if (isTerminal) {
            Object result = session.getResult();
            if (result instanceof String && !((String) result).isBlank()) {
                return (String) result;
            }
        }
        if (session.getExecutionView() instanceof Map<?, ?> executionView) {
            Object finalSummary = executionView.get("finalSummary");
            if (finalSummary instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        if (session.getLatestProgressSnapshot() instanceof Map<?, ?> progress) {
            Object summary = progress.get("summary");
            if (summary instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        Map<String, Object> latestAssistant = latestSessionMessage(session, "assistant");
        if (latestAssistant != null) {
            Object content = latestAssistant.get("content");
            if (content instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        return null;
    }

    /**
     * Interrupts the run and kills background processes before detaching the stream and purging,
     * so nothing keeps writing for a session that is being removed. "success" reports whether the
     * persisted session was deleted.
     */
    public ResponseEntity<Map<String, Object>> deleteSession(String id) {
        agentEngine.interrupt(id);

        // 级联清理：杀死该会话关联的所有后台进程
        if (backgroundProcessRegistry != null) {
            int killed = backgroundProcessRegistry.cleanupSession(id);
            if (killed > 0) {
                log.info("[AgentController] deleteSession killed {} background processes for session {}", killed, id);
            }
        }

        EmitterHandle handle = activeHandles.remove(id);
        if (handle != null) {
            handle.markClosed();
            emitterHandles.remove(handle.emitter);
            handle.writer.close();
        }

        boolean diskDeleted;
        if (sessionPurgeService != null) {
            diskDeleted = sessionPurgeService.purge(id);
        } else {
            // Fallback path: no purge service wired, clean up each store directly.
            pendingConfirmationStore.clearSessionGrants(id);
            if (messageCompactionService != null) {
                messageCompactionService.evictSessionFoldCache(id);
            }
            if (eventBuffer != null) {
                eventBuffer.evictAndDelete(id);
            }
            diskDeleted = sessionManager.deleteSession(id);
            AigcToolFamily.clearSessionBookkeeping(id);
        }
        return ResponseEntity.ok(Map.of("success", diskDeleted, "sessionId", id));
    }

    // interruptSession — 中断 Agent 会话的当前执行
    public ResponseEntity<Map<String, Object>> interruptSession(String id) {
        return interruptSessionNow(id);
    }

    public ResponseEntity<Map<String, Object>> interruptSession(String id, String responseAnchorId) {
        // A blank anchor falls back to an unconditional interrupt.
        if (responseAnchorId == null || responseAnchorId.isBlank()) {
            return interruptSessionNow(id);
        }
        // The anchor is recorded even when it is not current, so an execution for it still queued
        // on the executor is dropped when it starts.
        markExecutionAnchorCancelled(id, responseAnchorId);
        Session session = sessionManager.getSession(id);
        // Only a session whose current anchor matches and whose status is not terminal is
        // interrupted; otherwise the reply reports interrupted=false.
        if (session == null || !responseAnchorId.equals(session.getCurrentResponseAnchorId())
                || isTerminalSessionStatus(session.getStatus())) {
            return ResponseEntity.ok(Map.of("success", true, "interrupted", false));
        }
        interruptSessionNow(id);
        return ResponseEntity.ok(Map.of("success", true, "interrupted", true));
    }

    /**
     * Marks the session interrupted, stops the engine loop and closes any direct stream for the
     * session.
     */
    private ResponseEntity<Map<String, Object>> interruptSessionNow(String id) {
        sessionManager.interruptSession(id, null);
        agentEngine.interrupt(id);
        EmitterHandle handle = activeHandles.remove(id);
        if (handle != null) {
            handle.markClosed();
            emitterHandles.remove(handle.emitter);
            handle.writer.close();
        }
        return ResponseEntity.ok(Map.of("success", true));
    }

    /**
     * Unlike isTerminalStatus, counts "interrupted" as terminal and ignores "cancelled" and
     * "stopped_early".
     */
    private static boolean isTerminalSessionStatus(String status) {
        return "completed".equals(status) || "failed".equals(status) || "interrupted".equals(status);
    }

    /**
     * Adds the anchor, then trims the set back to MAX_CANCELLED_EXECUTION_ANCHORS; the
     * empty-iterator check ends the loop if another thread drained the set meanwhile.
     */
    private void markExecutionAnchorCancelled(String sessionId, String responseAnchorId) {
        cancelledExecutionAnchors.add(new ExecutionAnchor(sessionId, responseAnchorId));
        while (cancelledExecutionAnchors.size() > MAX_CANCELLED_EXECUTION_ANCHORS) {
            Iterator<ExecutionAnchor> iterator = cancelledExecutionAnchors.iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Null session, null anchor or blank anchor is never treated as cancelled.
     */
    private boolean isExecutionAnchorCancelled(String sessionId, String responseAnchorId) {
        return sessionId != null && responseAnchorId != null && !responseAnchorId.isBlank()
                && cancelledExecutionAnchors.contains(new ExecutionAnchor(sessionId, responseAnchorId));
    }

    private ResponseEntity<Map<String, Object>> turnCancelledResponse(String sessionId, String responseAnchorId) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of(
                        "accepted", false,
                        "sessionId", sessionId,
                        "responseAnchorId", responseAnchorId,
                        "code", "TURN_CANCELLED"));
    }

    /**
     * Called first inside each queued executeAccepted task. For a cancelled anchor it marks the
     * session interrupted and emits a complete with terminationCode user_aborted, so a client
     * waiting on the runtime stream still sees a terminal event, and the caller's backstop is
     * skipped.
     */
    private boolean skipCancelledAcceptedExecution(String sessionId, String responseAnchorId, AtomicBoolean terminalEmitted) {
        if (!isExecutionAnchorCancelled(sessionId, responseAnchorId)) {
            return false;
        }
        sessionManager.interruptSession(sessionId, null);
        emitToBuffer(sessionId, "complete", Map.of(
                "success", false,
                "cancelled", true,
                "terminationCode", "user_aborted",
                "responseAnchorId", responseAnchorId));
        terminalEmitted.set(true);
        return true;
    }

    // resumeSession — 从中断位置恢复 Agent Run（ReAct 对话续执行）
    public ResponseEntity<Map<String, Object>> resumeSession(String id) {
        // Order matters: take the continuation lease, refuse while a non-retiring loop runs,
        // consume the checkpoint, then submit. Every early return hands the lease back, and an
        // accepted task releases it itself when it finishes.
        Session session = sessionManager.resumeSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        AgentRuntimeControl continuationControl = agentEngine.tryBeginContinuation(id);
        if (continuationControl == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of(
                            "success", false,
                            "resumed", false,
                            "reason", "RESUME_IN_PROGRESS"));
        }

        // 检查同会话是否有非退休中的活跃循环，有则不恢复
        if (agentEngine.hasNonRetiringLoop(id)) {
            agentEngine.endContinuation(id, continuationControl);
            return ResponseEntity.ok(Map.of("success", true, "resumed", false, "reason", "ACTIVE_LOOP",
                    "status", String.valueOf(session.getStatus()), "runState", String.valueOf(session.getRunState())));
        }

        // The checkpoint is consumed before submission and put back on rejection, so a later
        // explicit resume can still use it.
        String checkpointId = sessionManager.consumeResumeCheckpointId(id);
        boolean accepted = submitBufferedAgentRequest(id,
                true,
                buildResumeRunnable(id, checkpointId, continuationControl));
        if (!accepted) {
            // 执行器拒绝：结束续执行并放回 checkpointId，便于下次显式恢复重试
            agentEngine.endContinuation(id, continuationControl);
            if (checkpointId != null) {
                sessionManager.setResumeCheckpoint(id, checkpointId);
            }
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("success", false, "resumed", false, "reason", "EXECUTOR_REJECTED"));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", true);
        response.put("resumed", true);
        // Reports whether the run restarts from a checkpoint or from the interrupted state.
        response.put("resumeType", checkpointId != null ? "checkpoint_resume" : "interrupted_resume");
        if (checkpointId != null) {
            response.put("checkpointId", checkpointId);
        }
        response.put("status", String.valueOf(session.getStatus()));
        response.put("runState", String.valueOf(session.getRunState()));
        return ResponseEntity.accepted().body(response);
    }

    // injectMessage — 实时注入消息到正在执行的 Agent Run（steering injection）
    public ResponseEntity<Map<String, Object>> injectMessage(String id, Map<String, String> request) {
        // Writes the message as a steering injection into a running loop, or as a plain user
        // message when none is active. nextEventSeq tells the client where to read the runtime
        // stream from.
        String message = request.get("message");
        if (message == null || message.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "message is required"));
        }
        String responseAnchorId = request.get("responseAnchorId");
        if (responseAnchorId != null && !responseAnchorId.isBlank()) {
            sessionManager.updateSession(id, null, Map.of("currentResponseAnchorId", responseAnchorId));
        }

        String clientUserMessageId = sanitizeClientMessageId(request.get("userMessageId"));
        Map<String, Object> userMsgMetadata = clientUserMessageId != null ? Map.of("id", clientUserMessageId) : null;

        // 无活跃循环时直接写入消息，避免消息丢失
        boolean hasActiveLoop = agentEngine.hasActiveLoop(id);
        // Without an active loop the message is persisted and not injected; the reason is
        // NO_ACTIVE_RUN for terminal sessions and STALE_RUNNING otherwise.
        if (!hasActiveLoop) {
            if (userMsgMetadata != null) {
                sessionManager.addMessage(id, "user", message, userMsgMetadata);
            } else {
                sessionManager.addMessage(id, "user", message);
            }

            int nextSeq = eventBuffer != null ? eventBuffer.getNextSeq(id) : 0;
            Session session = sessionManager.getSession(id);
            String reason = (session != null && isTerminalStatus(session.getStatus()))
                    ? "NO_ACTIVE_RUN" : "STALE_RUNNING";
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "injected", false,
                    "reason", reason,
                    "nextEventSeq", nextSeq));
        }

        // Sequence is read before injecting, so events caused by the injection are at or after the
        // returned value.
        int nextSeq = eventBuffer != null ? eventBuffer.getNextSeq(id) : 0;
        boolean injected = agentEngine.injectMessage(id, message);
        // The steering text is persisted with its prefix even when the loop refuses the injection,
        // so the message is not lost.
        sessionManager.addMessage(id, "user", "[User Steering] " + message);
        if (!injected) {
            return ResponseEntity.ok(Map.of("success", true, "injected", false,
                    "reason", "LOOP_RETIRING", "nextEventSeq", nextSeq));
        }
        return ResponseEntity.ok(Map.of("success", true, "injected", true, "nextEventSeq", nextSeq));
    }

    private static boolean isTerminalStatus(String status) {
        return status != null && ("completed".equals(status) || "failed".equals(status)
                || "cancelled".equals(status) || "stopped_early".equals(status));
    }

    // chat — 发送消息到 Agent 进行一轮 ReAct 交互
    public SseEmitter chat(String sessionId, String message, HttpServletResponse httpResponse) {
        // Direct-emitter chat: events go straight to this request's SSE stream rather than the
        // event buffer. On any Throwable an error event carries the root-cause message and class,
        // and the handle is closed so later events are dropped.
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createChatEmitter();
        EmitterHandle handle = configureEmitter(sessionId, emitter);
        ensureMetricsSessionRegistered(sessionId);

        submitAgentRequest(sessionId, handle, false, () -> {
            try {
                sendEvent(emitter, "user_message", Map.of("content", message));
                // With a registry, engine events raised during chat are routed to this emitter for
                // the duration of the call.
                String response = (eventEmitterRegistry != null)
                        ? eventEmitterRegistry.runWithEmitter(
                                sessionId,
                                event -> sendEvent(emitter, (String) event.get("type"), event.get("data")),
                                () -> agentEngine.chat(sessionId, message))
                        : agentEngine.chat(sessionId, message);
                sendEvent(emitter, "complete", Map.of("result", response));
                handle.writer.completeAfterPendingWrites();
            } catch (Throwable e) {
                log.error("[Agent] Chat error", e);
                sendEvent(emitter, "error", Map.of(
                        "error", BuiltinMaxComputeLLMClient.messageWithRootCause(e, "对话处理失败"),
                        "errorClass", e.getClass().getName()));
                handle.markClosed();
                handle.writer.completeAfterPendingWrites();
            }
        });

        return emitter;
    }

    /**
     * Chooses the progress text for a fast route; a null decision or an unlisted kind gets a
     * generic message.
     */
    private String buildFastChatProgressMessage(FastRequestRouter.FastRouteDecision decision) {
        if (decision == null) {
            return "正在整理回复...";
        }
        return switch (decision.getKind()) {
            case USAGE_GUIDE -> "正在整理使用说明...";
            case SKILL_LIST -> "正在整理可调用能力列表...";
            case PROJECT_LIST -> "正在整理当前项目列表...";
            case LIGHTWEIGHT_CHAT -> "正在整理概念说明...";
            default -> "正在整理能力说明...";
        };
    }

    private Map<String, Object> buildFastChatCompletionUpdates(String responseAnchorId,
                                                               Session session,
                                                               String fallbackSummary) {
        Map<String, Object> updates = new LinkedHashMap<>();
        // The stored summary is the first non-blank of the execution view's finalSummary, the
        // progress summary, the session result and the chat response, so text the engine already
        // recorded wins over the raw reply.
        String finalSummary = session != null
                ? firstNonBlankString(
                session.getExecutionView() != null ? session.getExecutionView().get("finalSummary") : null,
                session.getLatestProgressSnapshot() != null ? session.getLatestProgressSnapshot().get("summary") : null,
                session.getResult(),
                fallbackSummary)
                : fallbackSummary;
        updates.put("result", finalSummary);
        updates.put("mode", "review");
        updates.put("runState", "completed");
        updates.put("planApprovalStatus", "not_required");
        updates.put("currentThought", null);
        if (responseAnchorId != null && !responseAnchorId.isBlank()) {
            updates.put("currentResponseAnchorId", responseAnchorId);
        }
        if (finalSummary != null && !finalSummary.isBlank()) {
            updates.put("latestProgressSnapshot", Map.of(
                    "message", "快速问答完成",
                    "summary", finalSummary));
        } else {
            updates.put("latestProgressSnapshot", Map.of("message", "快速问答完成"));
        }
        return updates;
    }

    // confirmTool — 处理工具确认 / 验收结果；认领成功后异步提交续执行，未提交时释放认领
    public ResponseEntity<Map<String, Object>> confirmTool(Map<String, Object> request) {
        // Resolves a tool confirmation or acceptance. Tool confirmations first take a continuation
        // lease (409 when busy), then atomically resolve and claim; only the claim holder persists
        // the decision and submits the resume. Any path that does not commit the claim releases it
        // and the lease in the finally block.
        String confirmationId = request.get("confirmationId") != null ? String.valueOf(request.get("confirmationId"))
                : null;
        if (confirmationId == null || confirmationId.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "error", "confirmationId is required"));
        }
        Boolean approved = request.get("approved") instanceof Boolean ? (Boolean) request.get("approved") : null;
        if (approved == null) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "error", "approved flag is required"));
        }
        Map<String, Object> existingConfirmation = pendingConfirmationStore.get(confirmationId);
        if (existingConfirmation == null) {
            return ResponseEntity.notFound().build();
        }
        String existingType = existingConfirmation.get("type") != null
                ? String.valueOf(existingConfirmation.get("type")) : null;
        // 验收类确认不需要续执行控制
        AgentRuntimeControl continuationControl = "acceptance_required".equals(existingType) ? null
                : agentEngine.tryBeginContinuation(String.valueOf(existingConfirmation.get("sessionId")));
        if (!"acceptance_required".equals(existingType) && continuationControl == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of("success", false, "approved", false, "resumed", false,
                            "reason", "RESUME_IN_PROGRESS"));
        }
        Map<String, Object> modifiedArgs = request.get("modifiedArgs") instanceof Map
                ? (Map<String, Object>) request.get("modifiedArgs") : null;
        String reason = request.get("reason") != null ? String.valueOf(request.get("reason")) : null;
        boolean alwaysAllow = Boolean.TRUE.equals(request.get("alwaysAllow"));
        PendingConfirmationStore.Resolution resolution;
        try {
            // A failure while resolving returns the lease before the exception propagates.
            resolution = pendingConfirmationStore.resolveAndClaim(confirmationId, approved, modifiedArgs, reason);
        } catch (RuntimeException e) {
            if (continuationControl != null) {
                agentEngine.endContinuation(String.valueOf(existingConfirmation.get("sessionId")),
                        continuationControl);
            }
            throw e;
        }
        Map<String, Object> confirmation = resolution.confirmation();
        if (confirmation == null) {
            if (continuationControl != null) {
                agentEngine.endContinuation(String.valueOf(existingConfirmation.get("sessionId")),
                        continuationControl);
            }
            return ResponseEntity.notFound().build();
        }
        boolean resolvedApproved = resolution.approved();
        // Another request already holds the continuation for this confirmation, so this call only
        // reports the stored decision with alreadyResolved=true and does not resume.
        if (!resolution.continuationClaimed()) {
            // 续执行已由其他请求认领：幂等返回
            if (continuationControl != null) {
                agentEngine.endContinuation(String.valueOf(confirmation.get("sessionId")), continuationControl);
            }
            Map<String, Object> idempotentResponse = new LinkedHashMap<>();
            idempotentResponse.put("success", true);
            idempotentResponse.put("approved", resolvedApproved);
            idempotentResponse.put("confirmation", SessionStateSupport.castDeepCopyMap(confirmation));
            idempotentResponse.put("alreadyResolved", true);
            idempotentResponse.put("resumed", false);
            return ResponseEntity.ok(idempotentResponse);
        }
        boolean claimCommitted = false;
        try {
            String sessionId = confirmation.get("sessionId") != null ? String.valueOf(confirmation.get("sessionId"))
                    : null;
            String confirmationType = confirmation.get("type") != null ? String.valueOf(confirmation.get("type"))
                    : null;
            Map<String, Object> responseConfirmation = SessionStateSupport.castDeepCopyMap(confirmation);
            // Always-allow grants are recorded only when this call resolved the confirmation,
            // approved it and it is a tool confirmation, so replays cannot add grants.
            if (resolution.resolvedNow() && resolvedApproved && alwaysAllow && sessionId != null
                    && "tool_confirmation_required".equals(confirmationType)) {
                Map<String, Object> grantArgs = confirmation.get("args") instanceof Map
                        ? (Map<String, Object>) confirmation.get("args") : null;
                pendingConfirmationStore.grantAlwaysAllow(sessionId, String.valueOf(confirmation.get("tool")),
                        grantArgs);
            }
            Session session = sessionId != null ? sessionManager.getSession(sessionId) : null;
            boolean resumeAccepted = true;
            if (sessionId != null) {
                if ("acceptance_required".equals(confirmationType)) {
                    String decisionReason = confirmation.get("reason") instanceof String saved ? saved : reason;
                    if (!resolvedApproved) {
                        agentEngine.recordAcceptanceFeedback(sessionId, confirmationId, decisionReason);
                    }
                    // Acceptance is applied when resolved now, or when the session still lists it
                    // as pending, which covers a retry after an earlier claim was released.
                    if (resolution.resolvedNow()
                            || session != null && session.getPendingConfirmationIds().contains(confirmationId)) {
                        session = resolvedApproved ? sessionManager.acceptResult(sessionId, confirmationId)
                                : sessionManager.rejectAcceptance(sessionId, confirmationId, decisionReason);
                    }
                } else {
                    if (resolution.resolvedNow()) {
                        if (resolvedApproved) {
                            session = sessionManager.resolvePendingConfirmation(sessionId, confirmationId);
                            agentEngine.savePhaseCheckpoint(sessionId, "tool_confirmed");
                            auditTrailService.recordToolConfirmation(sessionId,
                                    String.valueOf(confirmation.get("tool")), confirmationId, true);
                        } else {
                            session = sessionManager.rejectPendingConfirmation(sessionId, confirmationId, reason);
                        }
                    }
                    // Tool confirmations resume the run in a buffered task; the decision reason is
                    // only passed on rejection.
                    resumeAccepted = submitBufferedConfirmationResume(sessionId, confirmationId, resolvedApproved,
                            resolvedApproved ? null : reason, continuationControl);
                }
            }
            // The claim is committed for acceptance decisions and for submitted resumes; in every
            // other case the finally block releases the claim and the lease.
            claimCommitted = sessionId != null && ("acceptance_required".equals(confirmationType) || resumeAccepted);
            if (claimCommitted) {
                pendingConfirmationStore.markContinuationSubmitted(confirmationId);
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("success", confirmation != null);
            response.put("approved", resolvedApproved);
            response.put("resumed", resumeAccepted);
            response.put("alreadyResolved", !resolution.resolvedNow());
            response.put("confirmation", responseConfirmation);
            response.put("session", session != null ? toFullSessionPayload(session) : null);
            return ResponseEntity.ok(response);
        } finally {
            if (!claimCommitted) {
                pendingConfirmationStore.releaseResolutionClaim(confirmationId);
                if (continuationControl != null) {
                    agentEngine.endContinuation(String.valueOf(confirmation.get("sessionId")), continuationControl);
                }
            }
        }
    }

    public ResponseEntity<Map<String, Object>> answerClarification(
            String id,
            Map<String, String> request
    ) {
        // Records the answer only; resumeExecution=true tells the client it should start the next
        // execution itself.
        String answer = request.get("answer");
        Session session = sessionManager.resolveClarification(id, answer);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(Map.of(
            "success", true,
            "resumeExecution", true,
            "goal", session.getGoal(),
            "session", toFullSessionPayload(session)
        ));
    }

    public ResponseEntity<Map<String, Object>> approvePlan(String id) {
        // Saves a plan_approved checkpoint and audits the approval after the session accepts it; a
        // null session means not found.
        Session session = sessionManager.approvePlan(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        agentEngine.savePhaseCheckpoint(id, "plan_approved");
        auditTrailService.recordPlanEvent(id, "approved",
                session.getPlan() != null ? session.getPlan().getId() : null);

        return ResponseEntity.ok(Map.of(
            "success", true,
            "plan", session.getPlan() != null ? session.getPlan().toMap() : null,
            "checklist", session.getChecklist(),
            "session", toFullSessionPayload(session)
        ));
    }

    public ResponseEntity<Map<String, Object>> rejectPlan(String id, Map<String, String> request) {
        String reason = request != null ? request.get("reason") : null;
        Session session = sessionManager.rejectPlan(id, reason);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(Map.of(
            "success", true,
            "session", toFullSessionPayload(session)
        ));
    }

    /**
     * 重规划 SSE 端点 — 合并拒绝和重启。
     * <p>
     * 接收拒绝原因、可选的反馈标注，然后：
     * 1. 拒绝当前计划并保存用户反馈
     * 2. 流式重启，事件直接推送到 SSE emitter
     * </p>
     */
    public SseEmitter replan(String id, Map<String, Object> body) {
        // The plan is rejected with the reason and feedback before the stream starts. For phase
        // "acceptance" a non-blank reason is first stored as an acceptance_feedback user message;
        // both phases then prepare the same replan.
        String rejectionReason = body != null ? (String) body.get("reason") : null;
        @SuppressWarnings("unchecked")
        List<String> feedbackPoints = body != null && body.get("feedbackPoints") instanceof List
                ? (List<String>) body.get("feedbackPoints") : null;

        // Reject the plan / acceptance
        String phase = body != null ? (String) body.getOrDefault("phase", "plan") : "plan";
        if ("acceptance".equals(phase)) {
            // 反馈作为 user message 写入 session
            if (rejectionReason != null && !rejectionReason.isBlank()) {
                sessionManager.addMessage(id, "user", "[acceptance_feedback] " + rejectionReason);
            }
            // Reset session state for next execution
            sessionManager.rejectPlanAndPrepareReplan(id, rejectionReason, feedbackPoints);
        } else {
            sessionManager.rejectPlanAndPrepareReplan(id, rejectionReason, feedbackPoints);
        }

        // Start streaming replan immediately
        SseEmitter emitter = createChatEmitter();
        EmitterHandle replanHandle = configureEmitter(id, emitter);
        boolean submitted = submitAgentRequest(id, replanHandle, true, () -> {
            try {
                // Engine events raised during replan are forwarded to this request's emitter under
                // their own type, or "event" when none is given.
                Consumer<Map<String, Object>> replanEmitter = event -> {
                    String evtType = String.valueOf(event.getOrDefault("type", "event"));
                    Object evtData = event.get("data");
                    sendEvent(emitter, evtType, evtData);
                };

                ExecutionPlan newPlan = eventEmitterRegistry != null
                        ? eventEmitterRegistry.runWithEmitter(id, replanEmitter, () -> agentEngine.replan(id))
                        : agentEngine.replan(id);

                Session currentSession = sessionManager.getSession(id);

                Map<String, Object> result = new LinkedHashMap<>();
                result.put("success", newPlan != null);
                if (newPlan != null) {
                    result.put("plan", newPlan.toMap());
                }
                if (currentSession != null) {
                    result.put("checklist", currentSession.getChecklist());
                    result.put("session", toFullSessionPayload(currentSession));
                }

                sendEvent(emitter, "replan_result", result);

                agentEngine.savePhaseCheckpoint(id, "plan_replanned");

            } catch (Exception e) {
                log.error("[Agent] Replan failed for session {}", id, e);
                sendEvent(emitter, "error", Map.of("error", e.getMessage() != null ? e.getMessage() : "Replan failed"));
            } finally {
                // The handle is always closed after the task, so the stream ends after
                // replan_result or the error event.
                replanHandle.markClosed();
                replanHandle.writer.completeAfterPendingWrites();
            }
        });
        if (!submitted) {
            handleRejectedAgentRequest(id, replanHandle, true);
        }

        return emitter;
    }

    public ResponseEntity<Map<String, Object>> revisePlan(String id, Map<String, String> request) {
        String revisionRequest = request.get("revisionRequest");
        // Planning runs on the request thread. A null draft still returns success with an empty
        // plan and checklist, so clients must check the plan rather than the flag.
        Session session = sessionManager.revisePlan(id, revisionRequest);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Re-run planning with the updated goal to generate a revised plan
        ExecutionPlan draftPlan = agentEngine.createDraftPlan(id, session.getGoal());
        if (draftPlan == null) {
            Session cur = sessionManager.getSession(id);
            return ResponseEntity.ok(Map.of(
                "success", true,
                "plan", Collections.emptyMap(),
                "checklist", Collections.emptyList(),
                "session", cur != null ? toFullSessionPayload(cur) : null
            ));
        }

        List<Map<String, Object>> checklist = agentEngine.buildChecklist(draftPlan, session.getGoal());
        sessionManager.setDraftPlan(id, draftPlan, checklist);
        Session updatedSession = sessionManager.getSession(id);
        agentEngine.savePhaseCheckpoint(id, "plan_revised");

        return ResponseEntity.ok(Map.of(
            "success", true,
            "plan", draftPlan.toMap(),
            "checklist", checklist,
            "session", updatedSession != null ? toFullSessionPayload(updatedSession) : null
        ));
    }

    public ResponseEntity<Map<String, Object>> getPlans(String id) {
        // The active plan wins over the draft; an approved plan with neither is not returned here.
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Map.of rejects null values; a session may have no plan yet
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("plan", session.getPlan() != null ? session.getPlan().toMap() :
                session.getDraftPlan() != null ? session.getDraftPlan().toMap() : null);
        payload.put("checklist", session.getChecklist());
        return ResponseEntity.ok(payload);
    }

    /**
     * 获取会话的计划版本历史
     */
    public ResponseEntity<Map<String, Object>> getPlanVersions(String id) {
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(Map.of("versions", sessionManager.getPlanVersions(id)));
    }

    // ========== 暂停/编辑/恢复 API ==========

    /**
     * 请求暂停执行以编辑计划。Agent 会在当前步骤完成后暂停。
     */
    public ResponseEntity<Map<String, Object>> pauseForPlanEdit(String id) {
        // Only an executing session can be paused; the engine pauses after the current step, so
        // the reply confirms the request, not the pause.
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        if (!"executing".equals(session.getRunState())) {
            return ResponseEntity.badRequest().body(Map.of(
                "error", "只有执行中的会话才能暂停编辑计划",
                "currentRunState", session.getRunState() != null ? session.getRunState() : "unknown"
            ));
        }

        agentEngine.requestPauseForPlanEdit(id);
        return ResponseEntity.ok(Map.of(
            "success", true,
            "message", "暂停请求已发送，当前步骤完成后将进入编辑模式"
        ));
    }

    public ResponseEntity<Map<String, Object>> skipPlanStep(
            String id, String stepId, Map<String, String> body
    ) {
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        if (!"paused_for_plan_edit".equals(session.getRunState())) {
            return ResponseEntity.status(409).body(Map.of(
                "error", "只有暂停编辑状态的会话才能修改计划"
            ));
        }

        // 校验步骤状态：仅允许跳过 pending 步骤
        ExecutionPlan plan = session.getPlan();
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                if (stepId.equals(step.getId()) && !"pending".equals(step.getStatus())) {
                    return ResponseEntity.status(409).body(Map.of(
                        "error", "只能跳过 pending 状态的步骤",
                        "currentStatus", step.getStatus()
                    ));
                }
            }
        }

        ExecutionPlan updated = sessionManager.applyPlanMutation(id, p -> p.skipStep(stepId));
        if (updated == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "跳过步骤失败"));
        }
        return ResponseEntity.ok(Map.of("success", true, "plan", updated.toMap()));
    }

    public ResponseEntity<Map<String, Object>> insertPlanStep(
            String id, Map<String, Object> body
    ) {
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        if (!"paused_for_plan_edit".equals(session.getRunState())) {
            return ResponseEntity.status(409).body(Map.of(
                "error", "只有暂停编辑状态的会话才能修改计划"
            ));
        }

        String afterStepId = (String) body.get("afterStepId");
        String description = (String) body.get("description");
        String tool = (String) body.get("tool");
        @SuppressWarnings("unchecked")
        Map<String, Object> args = body.get("args") instanceof Map
                ? (Map<String, Object>) body.get("args") : null;

        if (description == null || description.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "description 不能为空"));
        }
        if (tool == null || tool.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "tool 不能为空"));
        }

        ExecutionPlan updated = sessionManager.applyPlanMutation(id,
                p -> p.insertStep(afterStepId, description, tool, args));
        if (updated == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "插入步骤失败"));
        }
        return ResponseEntity.ok(Map.of("success", true, "plan", updated.toMap()));
    }

    public ResponseEntity<Map<String, Object>> reorderPlanSteps(
            String id, Map<String, Object> body
    ) {
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        if (!"paused_for_plan_edit".equals(session.getRunState())) {
            return ResponseEntity.status(409).body(Map.of(
                "error", "只有暂停编辑状态的会话才能修改计划"
            ));
        }

        @SuppressWarnings("unchecked")
        List<String> stepOrder = body.get("stepOrder") instanceof List
                ? (List<String>) body.get("stepOrder") : null;
        if (stepOrder == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "stepOrder 必须是字符串数组"));
        }

        ExecutionPlan updated = sessionManager.applyPlanMutation(id,
                p -> p.reorderPendingSteps(stepOrder));
        if (updated == null) {
            return ResponseEntity.badRequest().body(Map.of("error", "重排步骤失败"));
        }
        return ResponseEntity.ok(Map.of("success", true, "plan", updated.toMap()));
    }

    public ResponseEntity<Map<String, Object>> resumeFromPlanEdit(String id) {
        // A null session covers both a missing session and one not in edit state, reported
        // together as one 400.
        Session session = sessionManager.resumeFromPlanEdit(id);
        if (session == null) {
            return ResponseEntity.badRequest().body(Map.of(
                "error", "恢复执行失败：会话不存在或不在编辑状态"
            ));
        }

        agentEngine.savePhaseCheckpoint(id, "plan_edit_resumed");

        return ResponseEntity.ok(Map.of(
            "success", true,
            "plan", session.getPlan() != null ? session.getPlan().toMap() : null,
            "checklist", session.getChecklist(),
            "session", toFullSessionPayload(session)
        ));
    }

    /**
     * 计算两个版本之间的 diff
     */
    public ResponseEntity<Map<String, Object>> getPlanDiff(String id, int fromVersion, int toVersion) {
        // Version numbers are 1-based. With three versions, from 1 to 3 compares indices 0 and 2,
        // while 0 or 4 is a 400 that reports totalVersions.
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        List<Map<String, Object>> versions = sessionManager.getPlanVersions(id);
        if (fromVersion < 1 || fromVersion > versions.size()
                || toVersion < 1 || toVersion > versions.size()) {
            return ResponseEntity.badRequest().body(Map.of(
                "error", "版本号超出范围",
                "totalVersions", versions.size()
            ));
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> beforeSnapshot = (Map<String, Object>) versions.get(fromVersion - 1).get("planSnapshot");
        @SuppressWarnings("unchecked")
        Map<String, Object> afterSnapshot = (Map<String, Object>) versions.get(toVersion - 1).get("planSnapshot");

        Map<String, Object> diff = PlanDiffCalculator.computeDiff(beforeSnapshot, afterSnapshot);
        return ResponseEntity.ok(Map.of("diff", diff, "fromVersion", fromVersion, "toVersion", toVersion));
    }

    /**
     * 获取审计事件
     */
    public ResponseEntity<Map<String, Object>> getAuditEvents(String id) {
        return ResponseEntity.ok(Map.of("events", auditTrailService.getEvents(id)));
    }

    public ResponseEntity<Map<String, Object>> approveConfirmation(
            String id, String confirmationId, Map<String, Object> request) {
        // Delegate to the unified confirm endpoint
        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("confirmationId", confirmationId);
        decision.put("approved", true);
        if (request != null) {
            if (request.get("modifiedArgs") != null) decision.put("modifiedArgs", request.get("modifiedArgs"));
            if (request.get("alwaysAllow") != null) decision.put("alwaysAllow", request.get("alwaysAllow"));
        }
        return confirmTool(decision);
    }

    public ResponseEntity<Map<String, Object>> rejectConfirmation(
            String id, String confirmationId, Map<String, String> request) {
        // Delegate to the unified confirm endpoint
        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("confirmationId", confirmationId);
        decision.put("approved", false);
        if (request != null && request.get("reason") != null) decision.put("reason", request.get("reason"));
        return confirmTool(decision);
    }

    public ResponseEntity<Map<String, Object>> rejectAndContinue(
            String id, Map<String, String> request) {
        String feedback = request.get("feedback");
        String mode = request.getOrDefault("mode", "replan"); // "replan" 或 "continue"

        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        AgentRuntimeControl continuationControl = agentEngine.tryBeginContinuation(id);
        if (continuationControl == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                "success", false,
                "resumed", false,
                "reason", "RESUME_IN_PROGRESS"
            ));
        }
        boolean continuationSubmitted = false;
        try {
            if (agentEngine.hasNonRetiringLoop(id)) {
                return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                    "success", false,
                    "resumed", false,
                    "reason", "ACTIVE_LOOP"
                ));
            }

            // 先拒绝所有待处理的验收确认，再按 mode 分流:
            // - replan: 强制重新规划（将用户反馈附在目标上）
            // - continue: 从当前状态恢复执行
            boolean rejectedPendingAcceptance = false;
            // Iterates a copy because rejectAcceptance changes the session's pending list during
            // the loop.
            for (String confirmationId : List.copyOf(session.getPendingConfirmationIds())) {
                Map<String, Object> pending = pendingConfirmationStore.get(confirmationId);
                if (pending == null || !"acceptance_required".equals(pending.get("type"))) {
                    continue;
                }
                PendingConfirmationStore.Resolution resolution =
                        pendingConfirmationStore.resolveAndClaim(confirmationId, false, null, feedback);
                // An acceptance already claimed elsewhere stops the whole call with 409;
                // acceptances rejected earlier in the loop stay committed.
                if (!resolution.continuationClaimed()) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                        "success", false,
                        "resumed", false,
                        "reason", "ACCEPTANCE_ALREADY_RESOLVED"
                    ));
                }
                boolean decisionCommitted = false;
                try {
                    // The reason saved with the confirmation wins over the request's feedback, so
                    // a concurrent resolver's text is kept.
                    String savedFeedback = resolution.confirmation().get("reason") instanceof String saved
                            ? saved : feedback;
                    agentEngine.recordAcceptanceFeedback(id, confirmationId, savedFeedback);
                    session = sessionManager.rejectAcceptance(id, confirmationId, savedFeedback);
                    pendingConfirmationStore.markContinuationSubmitted(confirmationId);
                    decisionCommitted = true;
                    rejectedPendingAcceptance = true;
                } finally {
                    if (!decisionCommitted) {
                        pendingConfirmationStore.releaseResolutionClaim(confirmationId);
                    }
                }
            }
            // With no pending acceptance, feedback is recorded under a random id and, when
            // non-blank, also stored as a user message, so it still reaches the next plan or run.
            if (!rejectedPendingAcceptance) {
                agentEngine.recordAcceptanceFeedback(id, UUID.randomUUID().toString(), feedback);
            }
            if (!rejectedPendingAcceptance && feedback != null && !feedback.isBlank()) {
                sessionManager.addMessage(id, "user", "[acceptance_feedback] " + feedback);
            }

            if ("replan".equals(mode)) {
                // 强制重新规划
                String revisedGoal = session.getGoal() + "\n\n用户反馈：" + (feedback != null ? feedback : "需要改进");
                ExecutionPlan draftPlan = agentEngine.createDraftPlan(id, revisedGoal);
                if (draftPlan == null) {
                    return ResponseEntity.ok(Map.of(
                        "success", true, "mode", "replan",
                        "plan", Collections.emptyMap(),
                        "checklist", Collections.emptyList(),
                        "session", toFullSessionPayload(sessionManager.getSession(id))
                    ));
                }
                List<Map<String, Object>> checklist = agentEngine.buildChecklist(draftPlan, revisedGoal);
                sessionManager.setDraftPlan(id, draftPlan, checklist);
                agentEngine.savePhaseCheckpoint(id, "acceptance_rejected_replan");
                return ResponseEntity.ok(Map.of(
                    "success", true, "mode", "replan",
                    "plan", draftPlan.toMap(),
                    "checklist", checklist,
                    "session", toFullSessionPayload(sessionManager.getSession(id))
                ));
            } else {
                // 继续执行
                session = sessionManager.applySessionMutation(id, current -> {
                    current.setMode("act");
                    current.setRunState("executing");
                    current.setStatus("active");
                });
                agentEngine.savePhaseCheckpoint(id, "acceptance_rejected_continue");

                // 提交不指定 checkpoint 的 resume 任务
                boolean accepted = submitBufferedAgentRequest(id, true,
                        buildResumeRunnable(id, null, continuationControl));
                if (!accepted) {
                    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                        "success", false,
                        "resumed", false,
                        "reason", "EXECUTOR_REJECTED"
                    ));
                }
                continuationSubmitted = true;
                return ResponseEntity.ok(Map.of(
                    "success", true, "resumed", true, "mode", "continue",
                    "session", toFullSessionPayload(sessionManager.getSession(id))
                ));
            }
        } finally {
            if (!continuationSubmitted) {
                agentEngine.endContinuation(id, continuationControl);
            }
        }
    }

    // ========== Checkpoint endpoints ==========

    /**
     * 列出指定会话的所有 Checkpoint。
     *
     * @param id 会话 ID
     * @return 包含 Checkpoint 列表的响应
     */
    public ResponseEntity<Map<String, Object>> listCheckpoints(String id) {
        return ResponseEntity.ok(Map.of("checkpoints", agentEngine.getCheckpoints(id)));
    }

    /**
     * 从检查点恢复执行
     * Body: { "checkpointId": "cp_abc123" }
     */
    public ResponseEntity<Map<String, Object>> resumeFromCheckpoint(
            String id,
            Map<String, String> request) {
        // The checkpoint is validated, stored on the session and then consumed by resumeSession,
        // so both entry points share one resume path.
        String checkpointId = request.get("checkpointId");
        if (checkpointId == null || checkpointId.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "error", "checkpointId is required"));
        }
        // 校验检查点合法性
        if (!agentEngine.isCheckpointResumable(checkpointId)) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "resumed", false, "error", "checkpoint not found or expired"));
        }
        sessionManager.setResumeCheckpoint(id, checkpointId);
        return resumeSession(id);
    }

    /**
     * Sends an event through the emitter's active handle; when there is none, the event is
     * dropped and logged (WARN once per session, DEBUG afterwards).
     */
    private boolean sendEvent(SseEmitter emitter, String type, Object data) {
        EmitterHandle handle = emitterHandles.get(emitter);
        if (handle == null || !handle.isActive()) {
            // Unregistered emitters share the warning key "unknown", so only the first of them
            // logs at WARN.
            String warnKey = handle != null ? handle.sessionId : "unknown";
            if (noListenerWarnedSessions.add(warnKey)) {
                log.warn("[Agent] Skipping event {} - no active SSE client (emitter completed/detached, session={}); backend run continues but its events reach no listener",
                         type, warnKey);
            } else {
                log.debug("[Agent] Skipping event {} - emitter already completed", type);
            }
            return false;
        }
        return sendEmitterPayload(handle, type, data);
    }

    /**
     * Writes an unnamed data-only event whose JSON holds type and data; a string eventId becomes
     * the SSE id, which the client reports on reconnect.
     */
    private boolean sendRawBufferedEvent(SerializedSseWriter writer, Map<String, Object> event) {
        if (writer == null) {
            return false;
        }
        SseEmitter.SseEventBuilder builder = SseEmitter.event().data(toJson(event));
        if (event.get("eventId") instanceof String eventId) {
            builder.id(eventId);
        }
        return writer.send(builder);
    }

    /**
     * Send an event through the per-session writer, recording it with
     * {@code eventRecorder} first when SSE recording is enabled and counting the sent bytes.
     */
    private boolean sendEmitterPayload(EmitterHandle handle, String type, Object data) {
        // The event is recorded before it is queued, so recordings include events the writer later
        // fails to send. Bytes are counted as UTF-8 length and only for events that were queued.
        if (handle == null) {
            return false;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("data", data);
        if (eventRecorder != null && eventRecorder.isSseRecordingEnabled()) {
            eventRecorder.recordSseEvent(handle.sessionId, event);
        }
        String jsonPayload = toJson(event);
        boolean queued = handle.writer.sendEvent(type, jsonPayload);
        if (queued && metricsService != null) {
            long bytes = jsonPayload.getBytes(StandardCharsets.UTF_8).length;
            metricsService.recordSseBytes(handle.sessionId, bytes);
        }
        return queued;
    }

    /**
     * Clean up EmitterHandle and associated resources when an SSE send fails.
     */
    private void cleanupHandleOnSendFailure(EmitterHandle handle, SseEmitter emitter) {
        // Unlinks the handle without closing its writer; callers close the writer themselves when
        // needed. The markClosed check keeps the log line to one per handle.
        if (handle == null) {
            return;
        }
        if (!handle.markClosed()) {
            return; // Already closed
        }
        activeHandles.remove(handle.sessionId, handle);
        emitterHandles.remove(emitter);
        log.info("[Agent] SSE channel detached for session {} after send failure; backend run remains active",
            handle.sessionId);
    }

    /**
     * Prefers the exception message and falls back to the simple class name, so log lines never
     * read "null".
     */
    private String describeError(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return error.getClass().getSimpleName();
    }

    /**
     * Walks the whole cause chain; matches on simple class names and lower-cased message
     * fragments, so wrapped disconnects from different containers are recognized.
     */
    private boolean isExpectedClientDisconnect(Throwable error) {
        Throwable current = error;
        while (current != null) {
            String simpleName = current.getClass().getSimpleName();
            if ("ClientAbortException".equals(simpleName) ||
                "EofException".equals(simpleName) ||
                "EOFException".equals(simpleName)) {
                return true;
            }

            String message = current.getMessage();
            if (message != null) {
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("broken pipe") ||
                    normalized.contains("connection reset") ||
                    normalized.contains("forcibly closed") ||
                    normalized.contains("response not usable after response errors")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Returns true for events about other sessions and for missing data, so unrelated traffic
     * never closes the stream. Deleted and delete-failed events end the stream after their write,
     * since the session is gone.
     */
    private boolean sendSessionDetailLifecycleEvent(SerializedSseWriter writer, String sessionId, SessionLifecycleEvent event) {
        if (event == null || sessionId == null) {
            return true;
        }

        switch (event.type()) {
            case CREATED:
            case UPDATED:
                if (!sessionId.equals(event.sessionId())) {
                    return true;
                }
                Session session = sessionManager.getSession(sessionId);
                if (session == null) {
                    return true;
                }
                return writer.sendEvent("session_state", toJson(Map.of(
                    "type", "session_state",
                    "data", Map.of(
                        "session", toLiveSessionPayload(session),
                        "timestamp", event.timestamp()
                    )
                )));
            case KEEPALIVE:
                return writer.sendEvent("keepalive", toJson(Map.of(
                    "type", "keepalive",
                    "data", Map.of("timestamp", event.timestamp())
                )));
            case DELETED:
                if (!sessionId.equals(event.sessionId())) {
                    return true;
                }
                boolean deletedSent = writer.sendEvent("session_deleted", toJson(Map.of(
                    "type", "session_deleted",
                    "data", Map.of("sessionId", sessionId, "timestamp", event.timestamp())
                )));
                writer.completeAfterPendingWrites();
                return deletedSent;
            case DELETE_FAILED:
                if (!sessionId.equals(event.sessionId())) {
                    return true;
                }
                boolean deleteFailedSent = writer.sendEvent("session_delete_failed", toJson(Map.of(
                    "type", "session_delete_failed",
                    "data", Map.of("sessionId", sessionId, "timestamp", event.timestamp())
                )));
                writer.completeAfterPendingWrites();
                return deleteFailedSent;
            default:
                return true;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asEventMap(Object data) {
        if (data instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) data);
        }
        return new LinkedHashMap<>();
    }

    /** Client-supplied user message id; null if absent, blank or longer than 128 chars. */
    private static String sanitizeClientMessageId(Object raw) {
        if (raw instanceof String s) {
            String t = s.trim();
            return (t.isEmpty() || t.length() > 128) ? null : t;
        }
        return null;
    }

    /**
     * Builds user_message metadata for {@link Session#addMessage}: {@code turnId} plus
     * optional {@code id} (client message id) so appendSessionMessageIfNeeded can dedupe by id.
     */
    private static Map<String, Object> buildUserMessageMetadata(String turnId, String clientUserMessageId) {
        // Returns an immutable empty map when neither value exists; executeAccepted copies the
        // result before adding attachments.
        if (turnId == null && clientUserMessageId == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        if (turnId != null) {
            meta.put("turnId", turnId);
        }
        if (clientUserMessageId != null) {
            meta.put("id", clientUserMessageId);
        }
        return meta;
    }

    /**
     * 追加消息到 Session 历史（如果不是重复的）
     * 通过 SessionManager.applySessionMutation 写入
     */
    private void appendSessionMessageIfNeeded(String sessionId, String role, String content, Map<String, Object> metadata) {
        // Three filters guard against doubled user messages: the two-second fingerprint window, a
        // matching client id with the same role and content, and an identical last message. A
        // client id reused with different text is dropped from the metadata and the message is
        // still appended.
        if (sessionId == null || role == null || content == null || content.isBlank()) {
            return;
        }
        if (isDuplicateMessage(sessionId, role, content)) {
            log.debug("[Agent] Skipping duplicate message within dedup window: sessionId={}, role={}", sessionId, role);
            return;
        }
        // 带客户端 id 时：同 id 且 role/content 一致视为重试，跳过；同 id 但内容不同则去掉 id 再追加。
        sessionManager.applySessionMutation(sessionId, s -> {
            List<Map<String, Object>> currentMessages = s.getMessages();
            Object clientId = metadata == null ? null : metadata.get("id");
            Map<String, Object> effectiveMetadata = metadata;
            if (clientId instanceof String cid && !cid.isBlank()) {
                Map<String, Object> hit = currentMessages == null
                        ? null
                        : currentMessages.stream()
                        .filter(m -> cid.equals(m.get("id")))
                        .findFirst()
                        .orElse(null);
                if (hit != null) {
                    if (role.equals(String.valueOf(hit.get("role")))
                            && content.equals(String.valueOf(hit.get("content")))) {
                        log.warn("[Agent] userMessageId retry dedup hit, skip append: sessionId={}, id={}",
                            sessionId, cid);
                        return;
                    }
                    log.warn("[Agent] userMessageId collides with existing row (role/content mismatch), ignore client id and fallback append: sessionId={}, id={}",
                        sessionId, cid);
                    effectiveMetadata = new LinkedHashMap<>(metadata);
                    effectiveMetadata.remove("id");
                }
            }
            // 与最后一条消息 role/content 相同时不再追加
            Map<String, Object> lastMsg = (currentMessages != null && !currentMessages.isEmpty())
                    ? currentMessages.get(currentMessages.size() - 1) : null;
            String lastRole = lastMsg != null ? String.valueOf(lastMsg.get("role")) : null;
            String lastContent = lastMsg != null ? String.valueOf(lastMsg.get("content")) : null;
            if (!Objects.equals(lastRole, role)
                    || !Objects.equals(lastContent, content)) {
                // 无 metadata 时走无 metadata 分支；有 metadata 再带上 metadata 字段。
                if (effectiveMetadata != null && !effectiveMetadata.isEmpty()) {
                    s.addMessage(role, content, effectiveMetadata);
                } else {
                    s.addMessage(role, content);
                }
            }
        });
    }

    /**
     * 检查消息是否在去重窗口内（2 秒）
     */
    private boolean isDuplicateMessage(String sessionId, String role, String content) {
        // Example: "s1:user:hi" seen at t=1000 and again at t=2500 is a duplicate (1500 < 2000);
        // at t=3200 it is new again, and its timestamp is refreshed.
        String fingerprint = sessionId + ":" + role + ":" + content;
        long now = System.currentTimeMillis();

        // 清理过期的指纹（超过 2 秒的）
        recentMessageFingerprints.entrySet().removeIf(e -> now - e.getValue() > MESSAGE_DEDUP_WINDOW_MS);

        Long prev = recentMessageFingerprints.putIfAbsent(fingerprint, now);
        // putIfAbsent decides who saw the fingerprint first, so two concurrent identical messages
        // yield one append.
        if (prev != null && now - prev < MESSAGE_DEDUP_WINDOW_MS) {
            return true; // 2 秒内重复
        }
        if (prev != null) {
            // 指纹已存在但不在窗口内：刷新时间戳
            recentMessageFingerprints.put(fingerprint, now);
        }
        return false;
    }

    /**
     * The session state is updated even when the SSE send is dropped, so persisted state does not
     * depend on a listener being connected.
     */
    private void emitCanonicalExecutionEvent(SseEmitter emitter, String sessionId, String type, Map<String, Object> data) {
        sendEvent(emitter, type, data);
        if (sessionId != null && sessionManager != null) {
            sessionManager.applyExecutionEvent(sessionId, type, data);
        }
    }

    /**
     * 直接执行 skill（快速路径）
     * 引擎事件经 handleExecutionEvent 转发
     */
    private void executeFastDirectSkill(SseEmitter emitter, String sessionId,
                                         String userMessage, String turnId,
                                         FastRequestRouter.FastRouteDecision decision) {
        // Puts the session into direct-execution state with a progress message naming the skill,
        // then runs the skill with events routed through handleExecutionEvent; events without a
        // type are dropped.
        sessionManager.prepareForDirectExecution(
            sessionId,
            userMessage,
            userMessage,
            turnId,
            "已识别为可直接执行的只读请求，正在调用 " + decision.getSkillName() + "…");
        agentEngine.executeDirectSkill(sessionId, userMessage, decision, event -> {
            if (event == null || event.get("type") == null) {
                return;
            }
            handleExecutionEvent(emitter, event, sessionId);
        });
    }

    /**
     * 通过 Slash 命令显式调用 skill（bypass LLM）
     * Body: { "sessionId": "uuid", "skillName": "mysql_metadata", "args": { "database": "mydb" } }
     */
    @SuppressWarnings("unchecked")
    public SseEmitter invokeSkillBySlash(Map<String, Object> request, HttpServletResponse httpResponse) {
        // Runs a named skill without the LLM and streams the result on a direct emitter.
        // Validation failures are sent raw on the still-unregistered emitter, which is then
        // completed.
        applyAntiBufferHeaders(httpResponse);
        String sessionId = request.get("sessionId") != null ? String.valueOf(request.get("sessionId")) : null;
        String skillName = request.get("skillName") != null ? String.valueOf(request.get("skillName")).trim() : null;
        Object rawArgs = request.get("args");
        Map<String, Object> args = rawArgs instanceof Map<?, ?>
                ? new LinkedHashMap<>((Map<String, Object>) rawArgs) : new LinkedHashMap<>();
        // confirmed/__perm* 系统字段不允许从用户 args 注入
        args.keySet().removeIf(k -> k != null && (k.equals("confirmed") || k.startsWith("__perm")));

        SseEmitter emitter = createExecuteEmitter();

        if (sessionId == null || sessionId.isBlank()) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "sessionId is required", "code", "MISSING_SESSION_ID"))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        if (skillName == null || skillName.isEmpty()) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "skillName is required", "code", "MISSING_SKILL_NAME"))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        if (!skillRegistry.hasSkill(skillName)) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                            "error", "skill not found: " + skillName, "code", "SKILL_NOT_FOUND"))); }
            catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        // 子任务内部专用工具不允许通过 Slash 直接调用
        if (toolActivationService != null && toolActivationService.isChildOnlyTool(skillName)) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "该工具为 AI Coding 子任务内部专用，无法直接调用。"
                            + "请用自然语言描述任务，AI 将通过 code 工具委派执行。",
                    "code", "CHILD_ONLY_SKILL", "skillName", skillName))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        Session existingSession = sessionManager.getSession(sessionId);
        // A missing session passes; an existing session must be "agent" or "multi_agent".
        if (existingSession != null && !"agent".equals(existingSession.getType())
                && !"multi_agent".equals(existingSession.getType())) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "Only agent session can invoke skill", "code", "INVALID_SESSION_TYPE",
                    "actualType", existingSession.getType()))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        EmitterHandle handle = configureEmitter(sessionId, emitter);
        String goal = "调用 skill: " + skillName;
        String responseAnchorId = request.get("responseAnchorId") != null
                ? String.valueOf(request.get("responseAnchorId")) : null;
        // Slash 命令显式触发的 skill 调用直接执行
        FastRequestRouter.FastRouteDecision decision = FastRequestRouter.FastRouteDecision.directSkill(
                skillName, args, "manual_slash_invoke");
        // Nanosecond start time for the metric logged in the task's finally block.
        long startedAt = System.nanoTime();

        // On rejection submitAgentRequest has already sent the busy error and closed the handle,
        // so both outcomes return the same emitter.
        if (!submitAgentRequest(sessionId, handle, true, () -> {
            try {
                executeFastDirectSkill(emitter, sessionId, goal, responseAnchorId, decision);
                handle.writer.completeAfterPendingWrites();
            } catch (Exception e) {
                log.error("[Agent] Slash direct skill invoke error: skill={}", skillName, e);
                if (sessionManager != null) {
                    sessionManager.updateSession(sessionId, "failed", Map.of(
                            "error", e.getMessage() != null ? e.getMessage() : "slash skill invoke failed",
                            "mode", "act",
                            "runState", "failed",
                            "planApprovalStatus", "not_required"
                    ));
                }
                sendEvent(emitter, "error", Map.of(
                        "error", e.getMessage() != null ? e.getMessage() : "slash skill invoke failed"
                ));
                handle.markClosed();
                handle.writer.completeAfterPendingWrites();
            } finally {
                logRouteMetric("slash_direct_skill", decision.getKind().name(),
                        decision.getReason(), skillName, null,
                        elapsedMillis(startedAt), 0L, DIRECT_SKILL_HITS);
            }
        })) {
            return emitter;
        }
        return emitter;
    }

    private long elapsedMillis(long startedAtNanos) {
        // Clamped at zero and truncated to whole milliseconds, e.g. 2,500,000 ns gives 2 ms.
        return Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
    }

    /**
     * 根据路由决策生成路由标签
     */
    private String resolveRouteLabel(FastRequestRouter.FastRouteDecision decision, Session session, String analysisMode) {
        // Multi-agent wins first (session type or forced mode), then direct skill, meta or
        // lightweight chat as "fast_path", and everything else is "react".
        if (session != null && "multi_agent".equals(session.getType())) {
            return "multi_agent";
        }
        if ("force".equals(analysisMode)) {
            return "multi_agent";
        }
        if (decision.isDirectSkillRoute()) {
            return "fast_path";
        }
        if (decision.isMetaRoute() || decision.isLightweightChatRoute()) {
            return "fast_path";
        }
        return "react";
    }

    /**
     * 记录路由指标
     */
    private void logRouteMetric(String metricName, String routeKind, String reason,
                                String matchedSkill, String fallbackReason,
                                long latencyMs, long routingLatencyMs, LongAdder overallCounter) {
        // Increments the family counter, updates the per-kind figures and logs both in one info
        // line.
        overallCounter.increment();
        RouteMetricSnapshot snapshot = recordRouteMetric(routeKind, latencyMs);
        log.info("[Agent] Route metric: metric={}, routeKind={}, matchedSkill={}, reason={}, fallbackReason={}, latencyMs={}, routingLatencyMs={}, totalHits={}, routeHits={}, avgLatencyMs={}",
                metricName, routeKind, matchedSkill, reason, fallbackReason, latencyMs, routingLatencyMs,
                overallCounter.sum(), snapshot.routeHits(), snapshot.averageLatencyMs());
    }

    /**
     * 记录路由级别指标
     */
    private RouteMetricSnapshot recordRouteMetric(String routeKind, long latencyMs) {
        // computeIfAbsent creates each per-kind adder once; latency is clamped at zero before it
        // is added to the total.
        LongAdder hitCounter = ROUTE_HIT_COUNTS.computeIfAbsent(routeKind, ignored -> new LongAdder());
        hitCounter.increment();
        LongAdder totalLatency = ROUTE_LATENCY_TOTAL_MS.computeIfAbsent(routeKind, ignored -> new LongAdder());
        totalLatency.add(Math.max(0L, latencyMs));
        LongAdder latencyCount = ROUTE_LATENCY_COUNTS.computeIfAbsent(routeKind, ignored -> new LongAdder());
        latencyCount.increment();
        long count = latencyCount.sum();
        long averageLatencyMs = count > 0 ? totalLatency.sum() / count : 0L;
        return new RouteMetricSnapshot(hitCounter.sum(), averageLatencyMs);
    }

    private record RouteMetricSnapshot(long routeHits, long averageLatencyMs) {
    }

    /**
     * 返回第一个非空的字符串值
     */
    private String firstNonBlankString(Object... candidates) {
        // Non-string candidates are converted with String.valueOf and trimmed, so (null, "  ", 5)
        // returns "5".
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate != null) {
                String value = String.valueOf(candidate).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * 处理引擎事件并转发到 SSE
     * 部分事件同时通过 {@code emitCanonicalExecutionEvent} 写入 Session
     */
    private void handleExecutionEvent(SseEmitter emitter, Map<String, Object> event, String sessionId) {
        // Routes engine events for the direct-emitter path. Events that change run state go
        // through emitCanonicalExecutionEvent (SSE plus session); plan, plan_start,
        // checklist_updated and unknown types go to SSE only; plan_step_auto_skipped only updates
        // the session.
        String type = (String) event.get("type");
        Object data = event.get("data");

        switch (type) {
            case "plan_start":
                // 只转发 SSE；handle 不可用时丢弃
                sendEvent(emitter, "plan_start", data);
                break;
            case "plan":
                sendEvent(emitter, "plan", data);
                break;
            case "thought":
                emitCanonicalExecutionEvent(emitter, sessionId, "thought", asEventMap(data));
                break;
            case "tool_call":
                emitCanonicalExecutionEvent(emitter, sessionId, "tool_call", asEventMap(data));
                break;
            case "tool_result":
                emitCanonicalExecutionEvent(emitter, sessionId, "tool_result", asEventMap(data));
                break;
            case "step_start":
            case "step_complete":
            case "finish_deferred":
            case "completion_guard_blocked":
            case "task_type_changed":
            case "query_status":
            case "checklist_updated":
                // checklist_updated 只转发 SSE，其余同时写入 Session
                if ("checklist_updated".equals(type)) {
                    sendEvent(emitter, "checklist_updated", data);
                } else {
                    emitCanonicalExecutionEvent(emitter, sessionId, type, asEventMap(data));
                }
                break;
            case "complete":
                emitCanonicalExecutionEvent(emitter, sessionId, "complete", asEventMap(data));
                break;
            case "plan_step_auto_skipped":
                // 不广播 SSE，仅持久化到 Session
                if (sessionId != null && sessionManager != null) {
                    sessionManager.applyExecutionEvent(sessionId, type, asEventMap(data));
                }
                break;
            case "plan_step_skipped_not_applicable":
            case "plan_step_skipped_by_tool":
                emitCanonicalExecutionEvent(emitter, sessionId, type, asEventMap(data));
                break;
            default:
                // 其他事件只转发 SSE
                sendEvent(emitter, type, data);
                break;
        }
    }

    public ResponseEntity<Map<String, Object>> executeAccepted(Map<String, Object> request) {
        // Accepts a goal and returns 202 at once, running the work in a buffered task whose events
        // the client reads via runtimeEvents from nextEventSeq. The request is validated, the
        // session created or updated and the user message stored, then one branch is chosen:
        // clarification, steering injection, direct skill, checkpoint resume, normal execution, or
        // fast chat.
        String sessionId = request.get("sessionId") != null ? String.valueOf(request.get("sessionId")) : null;
        if (sessionId != null && sessionId.isBlank()) {
            sessionId = null;
        }
        if (sessionId == null) {
            log.warn("[Agent] ExecuteAccepted rejected: missing sessionId");
            return ResponseEntity.badRequest().body(Map.of(
                    "accepted", false,
                    "error", "sessionId is required",
                    "code", "MISSING_SESSION_ID"));
        }
        String goal = request.get("goal") != null ? String.valueOf(request.get("goal")) : null;
        String responseAnchorId = request.get("responseAnchorId") != null ? String.valueOf(request.get("responseAnchorId")) : null;
        // An anchor already cancelled is refused with 409 TURN_CANCELLED before anything is
        // stored.
        if (isExecutionAnchorCancelled(sessionId, responseAnchorId)) {
            return turnCancelledResponse(sessionId, responseAnchorId);
        }
        @SuppressWarnings("unchecked")
        List<String> selectedDomains = extractStringList(request.get("selectedDomains"));
        String outputStyleStr = request.get("outputStyle") != null ? String.valueOf(request.get("outputStyle")) : null;
        OutputStyle outputStyle = OutputStyle.fromName(outputStyleStr);
        String reqConnectionId = request.get("connectionId") != null ? String.valueOf(request.get("connectionId")) : null;
        String reqProjectName = request.get("projectName") != null ? String.valueOf(request.get("projectName")) : null;
        String analysisMode = request.get("analysisMode") != null ? String.valueOf(request.get("analysisMode")) : null;

        // 保存原始用户请求（不含附件元信息），供后续存入会话消息使用
        String requestGoalRaw = goal;

        // 处理附件文件：将文件信息注入到 goal 描述中，让 LLM 知道用户上传了哪些文件
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachedFiles = request.get("attachedFiles") instanceof List<?> rawList
                ? ((List<?>) rawList).stream().filter(item -> item instanceof Map).map(item -> (Map<String, Object>) item).toList()
                : null;

        // 处理图片附件：由 imagePreparer 准备可随本轮消息发送的图片
        AttachmentImagePreparer.Prepared preparedImages =
                (imagePreparer != null && attachedFiles != null && !attachedFiles.isEmpty())
                ? imagePreparer.prepare(attachedFiles, AttachmentImagePreparer.defaultAttachmentDir())
                : AttachmentImagePreparer.Prepared.NONE;

        // The attachment description is appended only to the goal the engine sees; requestGoalRaw
        // keeps the user's text for messages and titles.
        if (attachedFiles != null && !attachedFiles.isEmpty() && goal != null && !goal.isBlank()) {
            // 附件文件服务器落盘目录；文件按 fileId 存放且无后缀，附上绝对路径让 LLM 能用 executeCommand(python) 读取图片/视频等多模态内容。
            Path attachmentDir = Paths.get(System.getProperty("java.io.tmpdir"), "maxquery-import");
            StringBuilder fileSuffix = new StringBuilder("\n\nThe user has attached the following files:\n");
            // 已作为图片随本轮消息发送的 fileId：明确告知 LLM 可直接查看，无需再用 python 打开。
            Set<String> sentImageIds = new HashSet<>();
            for (ContentBlock.Image img : preparedImages.images()) {
                sentImageIds.add(img.fileId());
            }
            for (Map<String, Object> af : attachedFiles) {
                String fileId = String.valueOf(af.getOrDefault("fileId", ""));
                String fileName = String.valueOf(af.getOrDefault("fileName", ""));
                String fileType = String.valueOf(af.getOrDefault("fileType", ""));
                Object fileSizeObj = af.get("fileSize");
                long fileSize = fileSizeObj instanceof Number n ? n.longValue() : 0;
                String purpose = String.valueOf(af.getOrDefault("purpose", ""));
                String purposeLabel = "import".equals(purpose) ? "data import"
                        : "context".equals(purpose) ? "analysis context"
                        : "blob".equals(purpose) ? "binary file"
                        : purpose;
                // Sizes use binary units: 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives
                // "3.0 MB".
                String sizeStr = fileSize < 1024 ? fileSize + " B"
                        : fileSize < 1024 * 1024 ? String.format("%.1f KB", fileSize / 1024.0)
                        : String.format("%.1f MB", fileSize / (1024.0 * 1024));
                fileSuffix.append(String.format("- [fileId: %s] %s (%s, %s) — purpose: %s", fileId, fileName, fileType, sizeStr, purposeLabel));
                // 校验 fileId 防路径穿越后再拼绝对路径
                if (fileId.matches("[A-Za-z0-9._-]+") && !fileId.contains("..")) {
                    fileSuffix.append(" — server path: ").append(attachmentDir.resolve(fileId));
                }
                String imageNote = preparedImages.notes().get(fileId);
                if (imageNote != null) {
                    fileSuffix.append(" — image ").append(imageNote);
                } else if (sentImageIds.contains(fileId)) {
                    fileSuffix.append(" — this image is attached to this message and directly visible to you");
                }
                fileSuffix.append('\n');
            }
            fileSuffix.append("\nFor import files, use the dataImport tool. For context files, use dataImport(action=\"read_file\") to read their content.");
            // PPT 由 aigc importFile 直接解析，无需 LLM 用 python 自己读。
            fileSuffix.append("\nPPT/PPTX: import directly with aigc(action=importFile, params={fileId}); the result includes a per-slide text outline you can continue from — do NOT parse PPT with python (it is redundant and pulls in external dependencies).");
            // 给幻灯片配图只用 importFile + fillImage，由排版引擎选位。
            fileSuffix.append("\nImages meant for a slide deck: import with aigc(action=importFile, params={fileId}) — it reports an assetPath — then place it with aigc(action=fillImage, params={slideId, assetPath}); the layout engine picks the position, so never send coordinates and never re-generate the image with a prompt.");
            // 本轮是否已随消息发送图片（决定下文的引导语）
            boolean sentNative = preparedImages.hasImages();
            if (sentNative) {
                fileSuffix.append("\nVideos and other binary multimodal files you need to READ: use executeCommand(action=python) at the server path above (files are stored by fileId with no extension; determine the format from the original file name). Images marked as attached above are already visible to you — do NOT open them with python.");
            } else {
                fileSuffix.append("\nImages/videos you only need to READ (extract text, inspect content) and other binary multimodal files: use executeCommand(action=python) at the server path above (files are stored by fileId with no extension; determine the format from the original file name).");
            }
            goal = goal + fileSuffix;
        }

        // The sequence is read before any event of this request is buffered, so reading from it
        // includes route_decision and every later event.
        int streamStartSeq = eventBuffer.getNextSeq(sessionId != null ? sessionId : "");
        System.currentTimeMillis();

        // 用 sessionId 取已有 session（此处不创建）
        Session existingSession = sessionManager.getSession(sessionId);
        // Context from the request is bound before the type check, so a rejected non-agent session
        // still gets the connection and project.
        bindContextToSession(existingSession, reqConnectionId, reqProjectName);

        // session 类型校验：只有 agent / multi_agent session 可执行，其他类型直接拒绝。
        if (existingSession != null && !"agent".equals(existingSession.getType())
                && !"multi_agent".equals(existingSession.getType())) {
            log.warn("[Agent] ExecuteAccepted rejected: session {} is not agent type (actual: {})",
                    sessionId, existingSession.getType());
            return ResponseEntity.badRequest().body(Map.of(
                    "accepted", false,
                    "error", "Only agent session can execute",
                    "code", "INVALID_SESSION_TYPE",
                    "actualType", existingSession.getType()));
        }

        // 支持仅凭 sessionId 执行（不传 goal 时从 session 恢复）；用户可见消息只用原始输入
        if ((goal == null || goal.isBlank()) && existingSession != null) {
            goal = existingSession.getGoal();
        }
        String userVisibleGoal = (requestGoalRaw != null && !requestGoalRaw.isBlank())
                ? requestGoalRaw : (goal != null ? goal : "");
        log.info("[Agent] ExecuteAccepted request: sessionId={}, goal={}", sessionId, goal);

        // 校验通过后才创建 session；标题由用户可见的问句导出。
        if (existingSession == null && goal != null && !goal.isBlank()) {
            existingSession = sessionManager.createSession(sessionId, "agent", SessionManager.deriveSessionTitle(userVisibleGoal));
            bindContextToSession(existingSession, reqConnectionId, reqProjectName);
        }

        // Per-turn 边界：分配新 turnId 并写入 session
        String turnId;
        // Every accepted turn gets a fresh turn id stored on the session; without a session the
        // turn id stays null.
        if (existingSession != null) {
            turnId = existingSession.nextTurnId();
            existingSession.setCurrentTurnId(turnId);
        } else {
            // 无 session 时不生成 turnId
            turnId = null;
        }

        // 记录用户消息（附带附件元信息）
        String clientUserMessageId = sanitizeClientMessageId(request.get("userMessageId"));
        Map<String, Object> userMsgMetadata = new LinkedHashMap<>(buildUserMessageMetadata(turnId, clientUserMessageId));
        if (attachedFiles != null && !attachedFiles.isEmpty()) {
            userMsgMetadata.put("attachments", attachedFiles.stream().map(a -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("fileId", String.valueOf(a.getOrDefault("fileId", "")));
                m.put("fileName", String.valueOf(a.getOrDefault("fileName", "")));
                m.put("fileType", String.valueOf(a.getOrDefault("fileType", "")));
                Object fs = a.get("fileSize");
                m.put("fileSize", fs instanceof Number n ? n.longValue() : 0L);
                m.put("purpose", String.valueOf(a.getOrDefault("purpose", "blob")));
                return m;
            }).toList());
        }
        // 写入会话消息时用 userVisibleGoal（原始用户输入），goal（含附件说明）仅供 AgentEngine 执行
        if (existingSession != null && goal != null && !goal.isBlank()) {
            String previousGoal = existingSession.getGoal();
            String approvedPlanGoal = existingSession.getApprovedPlan() != null ? existingSession.getApprovedPlan().getGoal() : null;
            // A changed goal, or one differing from the approved plan's goal, resets the plan
            // unless the message is steering for a run already going.
            boolean goalChanged = previousGoal != null && !goal.equals(previousGoal);
            boolean planGoalMismatch = approvedPlanGoal != null && !goal.equals(approvedPlanGoal);
            // 执行中/续跑中（activeLoop 活着，或自动续跑已登记）收到的是给本轮引导的
            // 运行中用户消息：并入本轮执行语境，不重置计划。重置仅适用于本轮无执行在跑时的新目标。
            boolean absorbAsSteering = agentEngine.hasActiveLoop(sessionId)
                    || (sessionId != null && autoResumeInFlight.contains(sessionId));
            if ((goalChanged || planGoalMismatch) && !absorbAsSteering) {
                sessionManager.resetPlanForNewGoal(sessionId, goal, userVisibleGoal, userMsgMetadata);
                existingSession = sessionManager.getSession(sessionId);
            } else {
                // 普通续聊（goal 未变且与审批计划一致），或执行中引导并入：只追加一条用户消息。
                appendSessionMessageIfNeeded(sessionId, "user", userVisibleGoal, userMsgMetadata);
            }
        } else {
            appendSessionMessageIfNeeded(sessionId, "user", userVisibleGoal, userMsgMetadata);
        }

        // 保存选择的业务域（直接设到会话中）
        if (selectedDomains != null) {
            sessionManager.setSelectedDomains(sessionId, selectedDomains);
        }

        // 保存 @ 表格引用（上限 10 张）
        @SuppressWarnings("unchecked")
        List<String> tableReferences = extractStringList(request.get("tableReferences"));
        // More than ten table references are cut to the first ten; subList is a view, and
        // pendingTableRefs copies it below.
        if (tableReferences != null && tableReferences.size() > 10) {
            tableReferences = tableReferences.subList(0, 10);
        }
        if (existingSession != null) {
            if (tableReferences != null && !tableReferences.isEmpty()) {
                existingSession.setTableReferences(tableReferences);
            } else {
                existingSession.setTableReferences(null);
                existingSession.setTableReferenceSchemas(null);
            }
        }
        // @表名结构在异步块中解析，不阻塞请求线程；异步块只捕获此处的不可变副本。
        final List<String> pendingTableRefs = (existingSession != null && tableReferences != null && !tableReferences.isEmpty())
                ? new ArrayList<>(tableReferences) : null;

        // 本轮图片暂存到 session，供 AgentEngine 使用
        if (existingSession != null) {
            existingSession.setAttachedImages(preparedImages.hasImages() ? preparedImages.images() : null);
        }

        // AIGC 上下文写入 session；请求未携带时清空
        if (existingSession != null) {
            if (request.get("aigcContext") instanceof Map<?, ?> aigcCtx) {
                @SuppressWarnings("unchecked")
                Map<String, Object> aigcCtxMap = (Map<String, Object>) aigcCtx;
                existingSession.setAigcContext(aigcCtxMap);
            } else {
                existingSession.setAigcContext(null);
            }
        }

        // goal 仍为空时：若有待续跑的 checkpoint 则放行走 resume 分支，否则创建澄清请求。
        if ((goal == null || goal.isBlank())
                && (existingSession == null
                    || existingSession.getResumeCheckpointId() == null
                    || existingSession.getResumeCheckpointId().isBlank())) {
            Map<String, Object> clarification = agentEngine.createClarificationRequest(sessionId, goal);
            sessionManager.setPendingClarification(sessionId, clarification);
            // 通知前端进入澄清状态并渲染澄清卡片
            emitToBuffer(sessionId, "mode_changed", Map.of(
                    "mode", "clarify",
                    "runState", "clarifying"
            ));
            emitToBuffer(sessionId, "clarification_required", clarification);
            return ResponseEntity.accepted().body(Map.of(
                    "accepted", true,
                    "sessionId", sessionId != null ? sessionId : "",
                    "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                    "nextEventSeq", streamStartSeq
            ));
        }

        // Checked after the user message is stored, so an unconfigured LLM still leaves the
        // message in the session.
        if (!agentEngine.isConfigured()) {
            return ResponseEntity.status(503).body(Map.of(
                    "accepted", false,
                    "error", "请先在设置中配置 AI API",
                    "code", "LLM_NOT_CONFIGURED"));
        }

        // 同 session 已有活跃执行循环，或自动续跑已决定但尚未启动时，不并发启动新循环，
        // 而是把本轮消息作为引导注入正在进行的执行。
        boolean autoResumePending = sessionId != null && autoResumeInFlight.contains(sessionId);
        if (sessionId != null && (agentEngine.hasActiveLoop(sessionId) || autoResumePending)) {
            log.info("[Agent] ExecuteAccepted concurrent guard: session {} busy (activeLoop={}, autoResumePending={}), downgrading to inject (goal={})",
                    sessionId, agentEngine.hasActiveLoop(sessionId), autoResumePending,
                    goal != null ? goal.substring(0, Math.min(50, goal.length())) : "");
            if (goal != null && !goal.isBlank()) {
                // 仅有自动续跑待启动（无活跃循环）时，先补写一条用户消息再注入。
                if (autoResumePending && !agentEngine.hasActiveLoop(sessionId)) {
                    sessionManager.addMessage(sessionId, "user", goal);
                }
                agentEngine.injectMessage(sessionId, goal);
            }
            return ResponseEntity.accepted().body(Map.of(
                    "accepted", true,
                    "injected", true,
                    "sessionId", sessionId,
                    "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                    "nextEventSeq", streamStartSeq));
        }

        // analysisMode=force: upgrade session type to multi_agent
        if ("force".equals(analysisMode) && existingSession != null && !"multi_agent".equals(existingSession.getType())) {
            existingSession.upgradeType("multi_agent");
            log.info("[Agent] Session type upgraded to multi_agent: sessionId={}", sessionId);
        }

        String finalGoal = goal;

        // 快速路由：meta-skill、轻量文本问答或直达 skill 走快路径。
        long routeDecisionStartedAt = System.nanoTime();
        // A blank goal skips routing with the "blank_goal" decision, which takes the normal
        // branch.
        FastRequestRouter.FastRouteDecision fastDecision = (goal != null && !goal.isBlank())
                ? agentEngine.resolveFastRoute(sessionId, finalGoal)
                : FastRequestRouter.FastRouteDecision.none("blank_goal");
        long routeDecisionLatencyMs = elapsedMillis(routeDecisionStartedAt);
        String routeLabel = resolveRouteLabel(fastDecision, existingSession, analysisMode);
        emitToBuffer(sessionId, "route_decision", Map.of(
                "routeKind", fastDecision.getKind().name(),
                "routeLabel", routeLabel,
                "reason", fastDecision.getReason() != null ? fastDecision.getReason() : "",
                "latencyMs", routeDecisionLatencyMs));

        String finalSessionId = sessionId;
        Session finalSession = existingSession;

        if (!fastDecision.isMetaRoute() && !fastDecision.isLightweightChatRoute()) {
            if (fastDecision.isDirectSkillRoute()) {
                ensureMetricsSessionRegistered(sessionId);
                FastRequestRouter.FastRouteDecision directDecision = fastDecision;
                long fastRouteStartedAt = System.nanoTime();
                // 直达 skill 也提交到执行池，避免阻塞请求线程
                submitBufferedAgentRequest(sessionId, true, () -> {
                    AtomicBoolean terminalEmitted = new AtomicBoolean(false);
                    Throwable abnormalCause = null;
                    try {
                        if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                            return;
                        }
                        executeFastDirectSkillBuffered(finalSessionId, finalGoal, responseAnchorId, directDecision);
                        terminalEmitted.set(true);
                    } catch (Throwable t) {
                        abnormalCause = t;
                        log.error("[Agent] ExecuteAccepted direct skill error", t);
                        try {
                            sessionManager.updateSession(finalSessionId, "failed", Map.of(
                                    "error", String.valueOf(t.getMessage()),
                                    "mode", "act",
                                    "runState", "failed",
                                    "planApprovalStatus", "not_required"));
                            emitToBuffer(finalSessionId, "error", Map.of(
                                    "error", t.getMessage() != null ? t.getMessage() : "直达 skill 执行失败",
                                    "errorClass", t.getClass().getName()));
                            terminalEmitted.set(true);
                        } catch (Throwable inner) {
                            // emit error 自身抛错 — 由 finally 的 backstop 兜底（terminalEmitted 仍 false）
                            log.error("[Agent] Failed to emit error event in direct-skill catch (will rely on backstop)", inner);
                        }
                    } finally {
                        // Runs even after a cancelled skip; the backstop does nothing once a
                        // terminal event was emitted.
                        emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause);
                        logRouteMetric("direct_skill_hit",
                                directDecision.getKind().name(),
                                directDecision.getReason(),
                                directDecision.getSkillName(),
                                null,
                                elapsedMillis(fastRouteStartedAt),
                                routeDecisionLatencyMs,
                                DIRECT_SKILL_HITS);
                    }
                });
                return ResponseEntity.accepted().body(Map.of(
                        "accepted", true,
                        "sessionId", sessionId != null ? sessionId : "",
                        "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                        "nextEventSeq", streamStartSeq));
            }

            logRouteMetric("normal_fallback",
                    fastDecision.getKind().name(),
                    fastDecision.getReason(),
                    null,
                    fastDecision.getReason(),
                    routeDecisionLatencyMs,
                    routeDecisionLatencyMs,
                    NORMAL_FALLBACKS);

            // A stored resume checkpoint turns the normal branch into a checkpoint resume under a
            // continuation lease; a busy lease is a 409.
            String resumeCheckpointId = existingSession != null ? existingSession.getResumeCheckpointId() : null;
            if (resumeCheckpointId != null && !resumeCheckpointId.isBlank()) {
                AgentRuntimeControl continuationControl = agentEngine.tryBeginContinuation(sessionId);
                if (continuationControl == null) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                            "accepted", false,
                            "sessionId", sessionId,
                            "code", "RESUME_IN_PROGRESS"));
                }
                // 消费 checkpoint；提交被拒时归还，避免静默退化成普通执行。
                String checkpointId = sessionManager.consumeResumeCheckpointId(sessionId);
                boolean resumeAccepted = submitBufferedAgentRequest(sessionId, true, () -> {
                    AtomicBoolean terminalEmitted = new AtomicBoolean(false);
                    Throwable abnormalCause = null;
                    AgentRuntimeResult outcome = null;
                    try {
                        if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                            return;
                        }
                        Consumer<Map<String, Object>> resumeEmitter =
                                trackTerminalEvents(terminalEmitted, event -> emitToBuffer(finalSessionId, (String) event.get("type"), event.get("data")));
                        outcome = (eventEmitterRegistry != null)
                                ? eventEmitterRegistry.runWithReplacementEmitter(
                                        finalSessionId,
                                        resumeEmitter,
                                        () -> agentEngine.resumeFromCheckpoint(finalSessionId, checkpointId))
                                : agentEngine.resumeFromCheckpoint(finalSessionId, checkpointId);
                        // 续跑被延后时视为已有终态，跳过终态兜底。
                        if (isDeferredResume(outcome)) {
                            terminalEmitted.set(true);
                        }
                    } catch (Throwable t) {
                        abnormalCause = t;
                        log.error("[Agent] ExecuteAccepted resume from checkpoint error", t);
                        try {
                            sessionManager.updateRunContext(finalSessionId, "act", "failed", null);
                            sessionManager.updateSession(finalSessionId, "failed",
                                    Map.of("error", String.valueOf(t.getMessage())));
                            emitToBuffer(finalSessionId, "error",
                                    Map.of("error", String.valueOf(t.getMessage()), "errorClass", t.getClass().getName()));
                            terminalEmitted.set(true);
                        } catch (Throwable inner) {
                            log.error("[Agent] Failed to emit error event in resume catch (will rely on backstop)", inner);
                        }
                    } finally {
                        try {
                            // The nested finally returns the lease even if the backstop itself
                            // throws.
                            emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause, outcome);
                        } finally {
                            agentEngine.endContinuation(finalSessionId, continuationControl);
                        }
                    }
                });
                // On rejection the lease is returned and the checkpoint restored, so the session
                // is not left with a consumed checkpoint and no run.
                if (!resumeAccepted) {
                    agentEngine.endContinuation(sessionId, continuationControl);
                    sessionManager.setResumeCheckpoint(sessionId, checkpointId);
                    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                            "accepted", false,
                            "sessionId", sessionId,
                            "code", "EXECUTOR_REJECTED"));
                }
                return ResponseEntity.accepted().body(Map.of(
                        "accepted", true,
                        "sessionId", sessionId != null ? sessionId : "",
                        "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                        "nextEventSeq", streamStartSeq));
            }

            // 正常分支：提前把 session 状态推到执行中，再异步提交执行。
            ensureMetricsSessionRegistered(sessionId);
            // Session state becomes executing and mode_changed is buffered before submission, so
            // clients see the run start even while the task waits in the queue.
            sessionManager.prepareForDirectExecution(sessionId, goal, goal, responseAnchorId, "正在执行任务…");
            // The default style, or none, is stored as null so only non-default styles are
            // persisted.
            if (outputStyle != null && !outputStyle.isDefault()) {
                sessionManager.setOutputStyle(sessionId, outputStyle.getName());
            } else {
                sessionManager.setOutputStyle(sessionId, null);
            }
            // 通知前端进入执行状态
            emitToBuffer(sessionId, "mode_changed", Map.of(
                    "mode", "act",
                    "runState", "executing",
                    "planApprovalStatus", "not_required"
            ));
            submitBufferedAgentRequest(sessionId, true, () -> {
                AtomicBoolean terminalEmitted = new AtomicBoolean(false);
                Throwable abnormalCause = null;
                AgentRuntimeResult outcome = null;
                try {
                    // 用户在排队期间已取消时直接退出，不读表、不发 thought。
                    if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                        return;
                    }
                    // SSE: 用户消息
                    // 用 userVisibleGoal（原始输入）而非 goal（含附件说明）
                    emitToBuffer(finalSessionId, "user_message", Map.of("content", userVisibleGoal));
                    // SSE: Agent 分析/规划中提示；含表格引用时提示先读取表结构。
                    // 携带 messageParams 以便前端按当前语言本地化。
                    emitToBuffer(finalSessionId, "thought",
                            pendingTableRefs != null
                                    ? AgentEventEmitter.statusThoughtEvent("statusReadingReferencedTables", Map.of("count", pendingTableRefs.size()),
                                            "正在读取你 @ 引用的 " + pendingTableRefs.size() + " 张表结构并规划执行…")
                                    : AgentEventEmitter.statusThoughtEvent("statusAnalyzingAndPlanning", "正在分析你的问题并规划执行…"));
                    // 异步构建表格引用上下文
                    if (pendingTableRefs != null && finalSession != null) {
                        String connId = finalSession.getConnectionId();
                        String project = finalSession.getProjectName();
                        // Schemas are resolved inside the task so the request thread never waits
                        // on metadata lookups; a failure or unsuccessful lookup stores null, and
                        // the run continues without schemas.
                        Map<String, Object> resolvedSchemas = null;
                        if (connId != null && project != null) {
                            try {
                                Map<String, Object> schemas = agentToolService.getMultiTableSchema(
                                        connId, project, pendingTableRefs);
                                if (Boolean.TRUE.equals(schemas.get("success"))) {
                                    resolvedSchemas = schemas;
                                }
                            } catch (Exception e) {
                                log.warn("[Agent] Failed to resolve @table references (async): {}", e.getMessage());
                            }
                        }
                        finalSession.setTableReferenceSchemas(resolvedSchemas);
                    }
                    Consumer<Map<String, Object>> normalEmitter =
                            trackTerminalEvents(terminalEmitted, event -> handleBufferedExecutionEvent(finalSessionId, event));
                    // The engine runs with the registry routing its events into the buffer for
                    // this session when a registry exists.
                    outcome = (eventEmitterRegistry != null)
                            ? eventEmitterRegistry.runWithEmitter(finalSessionId, normalEmitter,
                                    () -> agentEngine.execute(finalSessionId, finalGoal, turnId))
                            : agentEngine.execute(finalSessionId, finalGoal, turnId);

                    if (outcome != null) {
                        log.info("[Agent] ExecuteAccepted completed: success={}", outcome.isSuccess());
                    }
                } catch (Throwable t) {
                    abnormalCause = t;
                    log.error("[Agent] ExecuteAccepted error", t);
                    try {
                        // 与 resume 分支对称：runContext 置为 failed，并发送 error 事件。
                        sessionManager.updateRunContext(finalSessionId, "act", "failed", null);
                        sessionManager.updateSession(finalSessionId, "failed", Map.of("error", String.valueOf(t.getMessage())));
                        emitToBuffer(finalSessionId, "error",
                                Map.of("error", String.valueOf(t.getMessage()), "errorClass", t.getClass().getName()));
                        terminalEmitted.set(true);
                    } catch (Throwable inner) {
                        log.error("[Agent] Failed to emit error event in catch (will rely on backstop)", inner);
                    }
                } finally {
                    // After the backstop, coding auto-resume may start if the session is idle and
                    // child outcomes remain unreported.
                    emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause, outcome);
                    // 执行结束后，若空闲则续接 coding 任务。
                    enqueueCodingContinuationIfIdle(finalSessionId);
                }
            });
            return ResponseEntity.accepted().body(Map.of(
                    "accepted", true,
                    "sessionId", sessionId != null ? sessionId : "",
                    "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                    "nextEventSeq", streamStartSeq));
        }

        // A session is created here when none exists yet, with the title taken from the goal.
        if (finalSession == null) {
            Session created = sessionManager.createSession(sessionId, "agent", SessionManager.deriveSessionTitle(goal));
            bindContextToSession(created, reqConnectionId, reqProjectName);
        }

        ensureMetricsSessionRegistered(sessionId);
        String progressMessage = buildFastChatProgressMessage(fastDecision);
        sessionManager.prepareForDirectExecution(sessionId, goal, goal, responseAnchorId, progressMessage);
        FastRequestRouter.FastRouteDecision chatDecision = fastDecision;
        long fastRouteStartedAt = System.nanoTime();
        submitBufferedAgentRequest(sessionId, true, () -> {
            AtomicBoolean sawComplete = new AtomicBoolean(false);
            AtomicBoolean sawError = new AtomicBoolean(false);
            AtomicBoolean terminalEmitted = new AtomicBoolean(false);
            Throwable abnormalCause = null;
            try {
                // 用户在排队期间已取消时直接退出。
                if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                    return;
                }
                // 快速问答分支显式通知前端进入执行状态。
                emitToBuffer(finalSessionId, "mode_changed", Map.of(
                        "mode", "act",
                        "runState", "executing",
                        "planApprovalStatus", "not_required"
                ));
                // The chat path tracks complete and error separately, because chat may report
                // failure through an error event and still return text.
                Consumer<Map<String, Object>> fastChatEmitter = event -> {
                    String type = event != null ? String.valueOf(event.get("type")) : null;
                    if ("complete".equals(type)) {
                        sawComplete.set(true);
                        terminalEmitted.set(true);
                    } else if ("error".equals(type)) {
                        sawError.set(true);
                        terminalEmitted.set(true);
                    }
                    forwardFastChatEventToBuffer(finalSessionId, event);
                };
                String chatResponse = (eventEmitterRegistry != null)
                        ? eventEmitterRegistry.runWithEmitter(finalSessionId, fastChatEmitter,
                                () -> agentEngine.chat(finalSessionId, finalGoal, chatDecision))
                        : agentEngine.chat(finalSessionId, finalGoal, chatDecision);
                // chat() 部分失败时不抛异常，而是发出 error 事件并返回错误文本：
                // 仅当收到 error 事件、且未收到 complete 时按失败归档，不写成 completed。
                if (sawError.get() && !sawComplete.get()) {
                    Map<String, Object> updates = new LinkedHashMap<>();
                    updates.put("error", (chatResponse != null && !chatResponse.isBlank()) ? chatResponse : "快速问答失败");
                    updates.put("mode", "review");
                    updates.put("runState", "failed");
                    updates.put("planApprovalStatus", "not_required");
                    updates.put("currentThought", null);
                    if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                        updates.put("currentResponseAnchorId", responseAnchorId);
                    }
                    updates.put("latestProgressSnapshot", Map.of("message", "快速问答失败",
                            "error", (chatResponse != null && !chatResponse.isBlank()) ? chatResponse : "快速问答失败"));
                    sessionManager.updateSession(finalSessionId, "failed", updates);
                } else {
                    sessionManager.updateSession(finalSessionId, "completed",
                            buildFastChatCompletionUpdates(responseAnchorId, sessionManager.getSession(finalSessionId), chatResponse));
                }
            } catch (Throwable t) {
                abnormalCause = t;
                log.error("[Agent] ExecuteAccepted fast chat error", t);
                try {
                    // 落失败状态（清空 currentThought、写失败快照）并发送 error 事件。
                    Map<String, Object> updates = new LinkedHashMap<>();
                    updates.put("error", t.getMessage() != null ? t.getMessage() : "能力咨询处理失败");
                    updates.put("mode", "review");
                    updates.put("runState", "failed");
                    updates.put("planApprovalStatus", "not_required");
                    updates.put("currentThought", null);
                    if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                        updates.put("currentResponseAnchorId", responseAnchorId);
                    }
                    // latest snapshot 换成 failed 终态。
                    updates.put("latestProgressSnapshot", Map.of("message", "快速问答失败",
                            "error", t.getMessage() != null ? t.getMessage() : "能力咨询处理失败"));
                    sessionManager.updateSession(finalSessionId, "failed", updates);
                    emitToBuffer(finalSessionId, "error",
                            Map.of("error", t.getMessage() != null ? t.getMessage() : "能力咨询处理失败",
                                    "errorClass", t.getClass().getName()));
                    terminalEmitted.set(true);
                } catch (Throwable inner) {
                    // terminalEmitted 仍 false - 由 finally 的 backstop 兜底补发
                    log.error("[Agent] Failed to emit error event in fast-chat catch (will rely on backstop)", inner);
                }
            } finally {
                emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause);
                // The metric family follows the decision: meta routes count as meta fast path
                // hits, all others as lightweight chat hits.
                boolean metaFastPath = chatDecision.isMetaRoute();
                logRouteMetric(metaFastPath ? "meta_fast_path_hit" : "lightweight_chat_hit",
                        chatDecision.getKind().name(),
                        chatDecision.getReason(),
                        chatDecision.getSkillName(),
                        null,
                        elapsedMillis(fastRouteStartedAt),
                        routeDecisionLatencyMs,
                        metaFastPath ? META_FAST_PATH_HITS : LIGHTWEIGHT_CHAT_HITS);
            }
        });
        return ResponseEntity.accepted().body(Map.of(
                "accepted", true,
                "sessionId", sessionId != null ? sessionId : "",
                "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                "nextEventSeq", streamStartSeq));
    }

    /**
     * 连接或重连到运行时事件流（SSE）。
     * since 参数用于增量补发，传 0 表示从头消费缓冲区。
     */
    public SseEmitter runtimeEvents(String sessionId,
                                     int since,
                                     HttpServletResponse httpResponse) {
        // 关闭反向代理的响应缓冲
        applyAntiBufferHeaders(httpResponse);
        // Reconnectable stream over AgentEventBuffer. It subscribes to live events first, replays
        // the backlog after `since`, then drains live events queued meanwhile, switching to direct
        // sends under one monitor. Exceeding a replay or pending budget sends an authoritative
        // snapshot and ends the stream.
        SseEmitter emitter = createRuntimeEventsEmitter();
        AtomicBoolean detached = new AtomicBoolean(false);
        Runnable[] unsubscribeRef = new Runnable[]{ () -> {} };
        Runnable[] closeRef = new Runnable[]{ () -> {} };
        // The heartbeat future is kept so close can cancel it; the one-slot arrays let callbacks
        // reach actions defined later.
        ScheduledFuture<?>[] heartbeatRef = new ScheduledFuture<?>[1];
        SerializedSseWriter serializedWriter = createSerializedSseWriter(emitter, (eventType, error) -> {
            if (error instanceof IOException ioException && isExpectedClientDisconnect(ioException)) {
                log.debug("[Agent] Client disconnected while sending runtime event {}: {}", eventType, describeError(ioException));
            } else if (error != null) {
                log.warn("[Agent] Failed to send runtime event {}: {}", eventType, describeError(error));
            }
            closeRef[0].run();
        });
        // Unsubscribing and cancelling happen once, but closing the writer is repeated on every
        // call.
        Runnable close = () -> {
            if (detached.compareAndSet(false, true)) {
                unsubscribeRef[0].run();
                if (heartbeatRef[0] != null) {
                    heartbeatRef[0].cancel(false);
                }
            }
            serializedWriter.close();
        };
        closeRef[0] = close;
        emitter.onTimeout(close);
        emitter.onCompletion(close);
        emitter.onError(error -> close.run());

        // SSE 心跳保活：定期发送注释行
        if (heartbeatExecutor != null && heartbeatIntervalSeconds > 0) {
            heartbeatRef[0] = heartbeatExecutor.scheduleAtFixedRate(() -> {
                if (detached.get()) {
                    return;
                }
                serializedWriter.sendComment("ka");
            }, heartbeatIntervalSeconds, heartbeatIntervalSeconds, TimeUnit.SECONDS);
        }

        // replay 期间实时事件先写入本地 pending 队列；replay 完成后在同一个 monitor 下排空 pending
        // 并切换到直接发送。超出 replay 或 pending 预算时改走快照恢复。
        final Object replayMonitor = new Object();
        final List<Map<String, Object>> pendingLive = new ArrayList<>();
        final long[] pendingLiveBytes = new long[]{0};
        // Starts at since - 1, so since=10 gives 9 and any live event with seq 9 or lower is
        // treated as already delivered.
        final AtomicInteger highestSentSeq = new AtomicInteger(since - 1);
        final AtomicBoolean recoveryRequired = new AtomicBoolean(false);
        final String[] recoveryReason = new String[]{null};
        final boolean[] replaying = new boolean[]{true};
        final boolean[] terminalSeen = new boolean[]{false};

        // Subscribing before the backlog is read means events published in between land in
        // pendingLive instead of being lost.
        unsubscribeRef[0] = eventBuffer.subscribe(sessionId, rawEvent -> {
            synchronized (replayMonitor) {
                if (detached.get() || recoveryRequired.get()) {
                    return;
                }
                if (replaying[0]) {
                    // While replaying, each live event is measured and queued; with the default
                    // budget the 1001st queued event, or the one pushing queued bytes past 8 MiB,
                    // switches to snapshot recovery.
                    long eventBytes = utf8Length(toJson(rawEvent));
                    if (pendingLive.size() + 1 > runtimePendingLiveMaxEvents
                            || pendingLiveBytes[0] + eventBytes > runtimePendingLiveMaxBytes) {
                        recoveryRequired.set(true);
                        recoveryReason[0] = "pending_live_overflow";
                        return;
                    }
                    pendingLive.add(rawEvent);
                    pendingLiveBytes[0] += eventBytes;
                    return;
                }
                Object seqObj = rawEvent.get("seq");
                // After replay, events at or below the highest sent seq are skipped, so an event
                // seen both in replay and live is sent once.
                if (seqObj instanceof Number n && n.intValue() <= highestSentSeq.get()) {
                    return;
                }
                if (!sendRawBufferedEvent(serializedWriter, rawEvent)) {
                    close.run();
                    return;
                }
                if (seqObj instanceof Number n) {
                    highestSentSeq.accumulateAndGet(n.intValue(), Math::max);
                }
                // A complete or error event ends the stream after it is flushed; the client
                // reconnects for the next turn.
                if (isTurnTerminalStreamEvent(rawEvent)) {
                    serializedWriter.completeAfterPendingWrites();
                }
            }
        });

        // Negative since values are treated as 0, which replays from the start of the buffer.
        AgentEventBuffer.ReplayWindow replayWindow = eventBuffer.readReplayWindow(sessionId, Math.max(0, since));
        // The buffer can require a snapshot itself; otherwise the event count is checked first,
        // then the cumulative byte size, each failing with its own reason.
        if (replayWindow.snapshotRequired()) {
            recoveryRequired.set(true);
            recoveryReason[0] = replayWindow.reason();
        } else if (replayWindow.events().size() > runtimeReplayMaxEvents) {
            recoveryRequired.set(true);
            recoveryReason[0] = "replay_event_budget_exceeded";
        } else {
            long replayBytes = 0L;
            for (Map<String, Object> event : replayWindow.events()) {
                replayBytes += utf8Length(toJson(event));
                if (replayBytes > runtimeReplayMaxBytes) {
                    recoveryRequired.set(true);
                    recoveryReason[0] = "replay_byte_budget_exceeded";
                    break;
                }
            }
        }
        if (!recoveryRequired.get()) {
            // The highest seq is advanced before each send; a failed send closes the stream and
            // returns without recovery.
            for (Map<String, Object> rawEvent : replayWindow.events()) {
                if (detached.get() || recoveryRequired.get()) {
                    break;
                }
                Object replaySeq = rawEvent.get("seq");
                if (replaySeq instanceof Number n) {
                    highestSentSeq.accumulateAndGet(n.intValue(), Math::max);
                }
                if (!sendRawBufferedEvent(serializedWriter, rawEvent)) {
                    close.run();
                    return emitter;
                }
            }
        }
        synchronized (replayMonitor) {
            if (detached.get() || recoveryRequired.get()) {
                // recovery 路径由后面的 sendAuthoritativeRuntimeRecovery 处理；detach 后不再写。
            } else {
                // Pending events are sorted by seq before draining; events without a seq sort
                // first and are always sent.
                pendingLive.sort(Comparator.comparingInt(event -> {
                    Object seqObj = event.get("seq");
                    return seqObj instanceof Number n ? n.intValue() : Integer.MIN_VALUE;
                }));
                for (Map<String, Object> rawEvent : pendingLive) {
                    Object seqObj = rawEvent.get("seq");
                    if (seqObj instanceof Number n && n.intValue() <= highestSentSeq.get()) {
                        continue;
                    }
                    if (!sendRawBufferedEvent(serializedWriter, rawEvent)) {
                        close.run();
                        return emitter;
                    }
                    if (seqObj instanceof Number n) {
                        highestSentSeq.accumulateAndGet(n.intValue(), Math::max);
                    }
                    if (isTurnTerminalStreamEvent(rawEvent)) {
                        terminalSeen[0] = true;
                    }
                }
                // Cleared inside the monitor, so live events after this point go straight to the
                // writer in seq order behind the drained ones.
                replaying[0] = false;
                // A terminal event in either the backlog or the drained pending events ends the
                // stream once writes are flushed.
                if (replayedTerminal(replayWindow.events()) || terminalSeen[0]) {
                    serializedWriter.completeAfterPendingWrites();
                }
            }
        }
        // In recovery mode the subscription stays but ignores events, and the snapshot is the last
        // thing written.
        if (recoveryRequired.get()) {
            sendAuthoritativeRuntimeRecovery(
                    sessionId, serializedWriter,
                    recoveryReason[0] != null ? recoveryReason[0] : "replay_window_invalid");
        }
        return emitter;
    }

    /**
     * 发送权威会话快照作为恢复基线；快照不可用时发送 runtime_recovery_error。
     */
    private void sendAuthoritativeRuntimeRecovery(String sessionId,
                                                  SerializedSseWriter writer,
                                                  String reason) {
        // The snapshot is captured before the payload is built, so the seq fields and every
        // content block come from one point. For snapshotSequence 57 the event has seq 57,
        // nextEventSeq 58 and eventId "<session>-snapshot-57". A missing session yields a
        // non-retryable runtime_recovery_error.
        AgentEventBuffer.MaterializedSnapshot snapshot = eventBuffer.captureMaterializedSnapshot(sessionId);
        Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
        Map<String, Object> sessionPayload = session != null ? toFullSessionPayload(session, snapshot) : null;
        if (sessionPayload == null) {
            Map<String, Object> errorData = new LinkedHashMap<>();
            errorData.put("code", "SNAPSHOT_UNAVAILABLE");
            errorData.put("message", "Authoritative session snapshot is unavailable; reload the session before reconnecting");
            errorData.put("retryable", false);
            errorData.put("reason", reason);
            sendRawBufferedEvent(writer, new LinkedHashMap<>(Map.of("type", "runtime_recovery_error", "data", errorData)));
            writer.completeAfterPendingWrites();
            return;
        }
        int snapshotSequence = snapshot.snapshotSequence();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("session", sessionPayload);
        data.put("snapshotSequence", snapshotSequence);
        data.put("nextEventSeq", snapshotSequence + 1);
        data.put("seq", snapshotSequence);
        data.put("eventId", sessionId + "-snapshot-" + snapshotSequence);
        data.put("reason", reason);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "runtime_snapshot");
        event.put("data", data);
        event.put("seq", snapshotSequence);
        event.put("eventId", sessionId + "-snapshot-" + snapshotSequence);
        if (!sendRawBufferedEvent(writer, event)) {
            writer.close();
            return;
        }
        writer.completeAfterPendingWrites();
    }

    /**
     * Computes UTF-8 size without allocating bytes: "a" is 1, "é" 2, "中" 3 and a surrogate pair 4;
     * an unpaired surrogate counts as 3.
     */
    private static long utf8Length(String value) {
        long bytes = 0L;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch <= 0x7F) bytes += 1;
            else if (ch <= 0x7FF) bytes += 2;
            else if (Character.isHighSurrogate(ch) && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else bytes += 3;
        }
        return bytes;
    }

    private static boolean replayedTerminal(List<Map<String, Object>> backlog) {
        return backlog.stream().anyMatch(AgentController::isTurnTerminalStreamEvent);
    }

    /**
     * Only complete and error end a runtime stream; agent_suspended does not.
     */
    private static boolean isTurnTerminalStreamEvent(Map<String, Object> event) {
        Object type = event.get("type");
        return "complete".equals(type) || "error".equals(type);
    }

    /**
     * 向会话的事件缓冲区发送一个事件。
     */
    private void emitToBuffer(String sessionId, String type, Object data) {
        // Thin delegations to eventForwarder so every buffered path publishes through the same
        // forwarder.
        eventForwarder.emit(sessionId, type, data);
    }

    private void emitCanonicalToBuffer(String sessionId, String type, Map<String, Object> data) {
        eventForwarder.emitCanonical(sessionId, type, data);
    }

    private void handleBufferedExecutionEvent(String sessionId, Map<String, Object> event) {
        eventForwarder.forward(sessionId, event);
    }

    private void forwardFastChatEventToBuffer(String sessionId, Map<String, Object> event) {
        eventForwarder.forward(sessionId, event);
    }

    private void executeFastDirectSkillBuffered(String sessionId,
                                                String goal,
                                                String responseAnchorId,
                                                FastRequestRouter.FastRouteDecision routeDecision) {
        // Buffered twin of executeFastDirectSkill; events without a type are dropped before
        // forwarding.
        sessionManager.prepareForDirectExecution(
                sessionId,
                goal,
                goal,
                responseAnchorId,
                "已识别为可直接执行的只读请求，正在调用 " + routeDecision.getSkillName() + "…");
        agentEngine.executeDirectSkill(
                sessionId,
                goal,
                routeDecision,
                event -> {
                    if (event != null && event.get("type") != null) {
                        handleBufferedExecutionEvent(sessionId, event);
                    }
                });
    }

    /**
     * 包装下游事件消费者，记录是否已经产生终态事件（complete / error / agent_suspended）。
     */
    private Consumer<Map<String, Object>> trackTerminalEvents(final AtomicBoolean terminalEmitted,
                                                              final Consumer<Map<String, Object>> downstream) {
        // The flag is set before forwarding, so a downstream failure on the terminal event still
        // stops a duplicate backstop; agent_suspended counts as terminal here.
        return event -> {
            if (event != null) {
                Object type = event.get("type");
                if ("complete".equals(type) || "error".equals(type) || "agent_suspended".equals(type)) {
                    terminalEmitted.set(true);
                }
            }
            downstream.accept(event);
        };
    }

    private Runnable buildResumeRunnable(final String id,
                                          final String checkpointId,
                                          final AgentRuntimeControl continuationControl) {
        // Resume task shared by resumeSession, rejectAndContinue and boot resume. It resumes from
        // the checkpoint when one is given, otherwise from the interrupted state, and always
        // returns the lease after the backstop.
        return () -> {
            final AtomicBoolean terminalEmitted = new AtomicBoolean(false);
            Throwable abnormalCause = null;
            AgentRuntimeResult runtimeResult = null;
            try {
                Consumer<Map<String, Object>> resumeEmitter = trackTerminalEvents(terminalEmitted, event -> {
                    String evtType = (String) event.get("type");
                    Object evtData = event.get("data");
                    emitToBuffer(id, evtType, evtData);
                });
                runtimeResult = (eventEmitterRegistry != null)
                        ? eventEmitterRegistry.runWithReplacementEmitter(id, resumeEmitter,
                        () -> checkpointId != null
                                ? agentEngine.resumeFromCheckpoint(id, checkpointId)
                                : agentEngine.resumeExecution(id))
                        : (checkpointId != null
                        ? agentEngine.resumeFromCheckpoint(id, checkpointId)
                        : agentEngine.resumeExecution(id));
                // 另一个续接正在执行时不补发 backstop
                if (isDeferredResume(runtimeResult)) {
                    terminalEmitted.set(true);
                }
            } catch (Throwable t) {
                abnormalCause = t;
                log.error("[Agent] Session resume failed: session={}", id, t);
                emitToBuffer(id, "error",
                        Map.of("error", t.getMessage() != null ? t.getMessage() : "会话恢复失败",
                                "errorClass", t.getClass().getName()));
                terminalEmitted.set(true);
            } finally {
                try {
                    emitBackstopCompleteIfNeeded(id, terminalEmitted, abnormalCause, runtimeResult);
                } finally {
                    agentEngine.endContinuation(id, continuationControl);
                }
            }
        };
    }

    /**
     * 获取续接租约并提交恢复任务；租约被占用、已有活跃 loop 或提交被拒绝时返回 false。
     */
    private boolean submitBootResume(String id) {
        // Takes the lease, refuses while a non-retiring loop runs and submits the resume; every
        // refusal returns the lease, and an accepted task returns it itself.
        AgentRuntimeControl lease = agentEngine.tryBeginContinuation(id);
        if (lease == null) {
            return false; // 续接租约已被占用
        }
        if (agentEngine.hasNonRetiringLoop(id)) {
            agentEngine.endContinuation(id, lease);
            return false;
        }
        boolean submitted = submitBufferedAgentRequest(id, true,
                buildResumeRunnable(id, null, lease));
        if (!submitted) {
            agentEngine.endContinuation(id, lease); // 拒绝时 runnable 不运行，归还租约
        }
        return submitted;
    }

    /**
     * 定期扫描异步查询注册表中已完成但未发布结果的会话，对处于 waiting_analysis 的会话提交续接。
     */
    @Scheduled(fixedDelayString = "${maxquery.agent.async-resume-scan-ms:1000}")
    void resumeCompletedAsyncQueries() {
        if (asyncQueryRegistry == null) return;
        for (String id : asyncQueryRegistry.completedUnsurfacedSessionIds()) {
            Session session = sessionManager.getSession(id);
            if (session == null || !"waiting_analysis".equals(session.getRunState())) {
                continue;
            }
            if (submitBootResume(id)) {
                log.info("[Agent] Async SQL result ready; SDK continuation submitted: session={}", id);
            }
        }
    }

    @PostConstruct
    void registerImportTaskLiveProbe() {
        agentEngine.setImportTaskLiveProbe((sessionId, taskIds) -> {
            if (importTaskRepository == null || taskIds == null) {
                return false;
            }
            return taskIds.stream().anyMatch(taskId -> importTaskRepository.findById(taskId)
                    .map(task -> !"completed".equals(task.getStatus()) && !"failed".equals(task.getStatus()))
                    .orElse(false));
        });
    }

    @PostConstruct
    void registerCodingJobLiveProbe() {
        // With job ids, any non-terminal job keeps the session live; with none, the probe checks
        // the jobs returned by listRecentByParent with a limit of 5.
        agentEngine.setCodingJobLiveProbe((sessionId, jobIds) -> {
            if (codingJobService == null) return false;
            if (jobIds != null && !jobIds.isEmpty()) {
                return jobIds.stream().anyMatch(jobId -> codingJobService.getJob(jobId)
                        .map(job -> job.status() != null && !job.status().isTerminal())
                        .orElse(false));
            }
            // 未绑定任务时回退扫描该 session 近期的非终态任务
            return codingJobService.listRecentByParent(sessionId, 5).stream()
                    .anyMatch(job -> job.status() != null && !job.status().isTerminal());
        });
    }

    @PostConstruct
    void drainBootResumeCandidates() {
        List<String> candidates = sessionManager.getAndClearBootResumeCandidates();
        for (String id : candidates) {
            boolean submitted = submitBootResume(id);
            log.info("[Agent] Boot auto-resume: session={} submitted={}", id, submitted);
        }
    }

    @PostConstruct
    void reconnectBootAsyncQueries() {
        // Sessions whose async queries cannot be reconnected are set to interrupted with runState
        // paused, to be resumed by hand.
        for (String id : sessionManager.getAndClearBootAsyncResumeCandidates()) {
            int restored = agentEngine.reconnectAsyncQueriesFromLastCheckpoint(id);
            if (restored > 0) {
                log.info("[Agent] Boot async SQL polling reconnected: session={} entries={}", id, restored);
            } else {
                sessionManager.updateSession(id, "interrupted", Map.of("runState", "paused"));
                log.warn("[Agent] Boot async SQL reconnect unavailable; session paused for manual recovery: {}", id);
            }
        }
    }

    /**
     * 续接是否因另一个续接正在执行而被推迟（错误串为 resume_in_progress）。
     */
    private boolean isDeferredResume(AgentRuntimeResult result) {
        // Matches the engine's exact error text, so only that deferral skips the backstop.
        return result != null
                && !result.isSuccess()
                && "resume_in_progress: another continuation is executing".equals(result.getError());
    }

    /**
     * Backstop：尚未发出终态事件时补发 complete(success=false, terminationCode=agent_runtime_unknown)。
     */
    private void emitBackstopCompleteIfNeeded(String sessionId,
                                              AtomicBoolean terminalEmitted,
                                              Throwable cause) {
        emitBackstopCompleteIfNeeded(sessionId, terminalEmitted, cause, null);
    }

    private void emitBackstopCompleteIfNeeded(String sessionId,
                                              AtomicBoolean terminalEmitted,
                                              Throwable cause,
                                              AgentRuntimeResult runtimeResult) {
        // Absorption into a running loop skips the backstop because that loop emits the terminal
        // event; with a throwable present the backstop is sent anyway.
        if (terminalEmitted.get()) return;
        if (cause == null && runtimeResult != null && runtimeResult.isAbsorbedByActiveLoop()) {
            log.info("[Agent] Backstop skipped: request absorbed into a running loop which owns the terminal event, sessionId={}", sessionId);
            return;
        }
        String causeMsg;
        if (cause != null) {
            String msg = cause.getMessage();
            // The cause becomes "SimpleName: message", e.g. "IllegalStateException: boom", or just
            // the class name when the message is blank.
            causeMsg = cause.getClass().getSimpleName() + (msg != null && !msg.isBlank() ? ": " + msg : "");
        } else {
            causeMsg = "abnormal_termination_no_terminal_event";
        }
        Map<String, Object> backstop = new LinkedHashMap<>();
        backstop.put("success", false);
        backstop.put("error", causeMsg);
        backstop.put("terminationCode", "agent_runtime_unknown");
        backstop.put("structuredTerminationCode", TerminationCode.UNKNOWN.name());
        backstop.put("runState", "failed");
        backstop.put("severity", "error");
        backstop.put("userInitiated", false);
        backstop.put("canResume", false);
        backstop.put("backstop", true);
        // 先持久化会话状态，再广播 complete 事件
        try {
            sessionManager.updateRunContext(sessionId, "act", "failed", null);
            sessionManager.updateSession(sessionId, "failed", Map.of("error", causeMsg));
        } catch (Throwable innerThrowable) {
            log.error("[Agent] Backstop failed to persist session status for sessionId={}", sessionId, innerThrowable);
        }
        emitToBuffer(sessionId, "complete", backstop);
        terminalEmitted.set(true);
        log.warn("[Agent] Backstop synthesized complete(success=false) sessionId={} cause={}", sessionId, causeMsg);
    }

    /**
     * 与 buildResumeRunnable 对应：确认后的续接同样经过统一 backstop。
     */
    private boolean submitBufferedConfirmationResume(String sessionId,
                                                     String confirmationId,
                                                     boolean approved,
                                                     String reason,
                                                     AgentRuntimeControl continuationControl) {
        // Resume after a confirmation decision with the same terminal tracking and backstop as the
        // other resumes. Returning from the catch block still runs the finally block, so the lease
        // is always returned.
        boolean submitted = submitBufferedAgentRequest(sessionId, true, () -> {
            final AtomicBoolean terminalEmitted = new AtomicBoolean(false);
            Throwable abnormalCause = null;
            AgentRuntimeResult runtimeResult = null;
            try {
                Consumer<Map<String, Object>> resumeEmitter = trackTerminalEvents(terminalEmitted, event -> {
                    String evtType = (String) event.get("type");
                    Object evtData = event.get("data");
                    emitToBuffer(sessionId, evtType, evtData);
                });
                runtimeResult = (eventEmitterRegistry != null)
                        ? eventEmitterRegistry.runWithReplacementEmitter(sessionId, resumeEmitter,
                        () -> agentEngine.resumeAfterConfirmation(sessionId, confirmationId, approved, reason))
                        : agentEngine.resumeAfterConfirmation(sessionId, confirmationId, approved, reason);
                if (isDeferredResume(runtimeResult)) {
                    terminalEmitted.set(true); // 另一个续接正在执行，不补发 backstop
                }
            } catch (Throwable confirmationResumeError) {
                abnormalCause = confirmationResumeError;
                log.error("[Agent] Resume after confirmation error: session={}", sessionId, confirmationResumeError);
                // 先持久化失败状态，再发送 error 事件
                try {
                    sessionManager.updateRunContext(sessionId, "act", "failed", null);
                    sessionManager.updateSession(sessionId, "failed",
                            Map.of("error", String.valueOf(confirmationResumeError.getMessage())));
                    emitToBuffer(sessionId, "error",
                            Map.of("error", String.valueOf(confirmationResumeError.getMessage()),
                                    "errorClass", confirmationResumeError.getClass().getName()));
                    terminalEmitted.set(true);
                    return;
                } catch (Throwable innerThrowable) {
                    log.error("[Agent] Failed to emit error event in confirmation resume catch", innerThrowable);
                    return;
                }
            } finally {
                try {
                    emitBackstopCompleteIfNeeded(sessionId, terminalEmitted, abnormalCause, runtimeResult);
                } finally {
                    agentEngine.endContinuation(sessionId, continuationControl);
                }
            }
        });
        // A rejected submission releases the resolution claim and the lease at once, because the
        // task will never run.
        if (!submitted) {
            pendingConfirmationStore.releaseResolutionClaim(confirmationId);
            agentEngine.endContinuation(sessionId, continuationControl);
        }
        return submitted;
    }

    /**
     * Buffered counterpart of submitAgentRequest: there is no emitter, so rejection is reported
     * through handleRejectedBufferedRequest into the buffer, and only when updateSessionOnReject
     * is set.
     */
    private boolean submitBufferedAgentRequest(String sessionId, boolean updateSessionOnReject, Runnable task) {
        if (agentRequestExecutor == null) {
            log.error("[Agent] agentRequestExecutor unavailable for sessionId={}", sessionId);
            if (updateSessionOnReject) {
                handleRejectedBufferedRequest(sessionId);
            }
            return false;
        }

        try {
            agentRequestExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException rejected) {
            log.warn("[Agent] Agent request rejected for sessionId={}", sessionId);
            if (updateSessionOnReject) {
                handleRejectedBufferedRequest(sessionId);
            }
            return false;
        }
    }

    // ── ParentResumeTrigger ──────────────────────────────
    // Lets the parent LLM auto-resume and pick up a child's outcome without user input.
    // Guard logic (single-flight + circuit-breaker) is enforced inside
    // enqueueCodingContinuationIfIdle(), not here.

    @Override
    public void onChildOutcomeReady(String parentSessionId) {
        // A child job outcome goes through the same guarded enqueue as the end of a parent run.
        enqueueCodingContinuationIfIdle(parentSessionId);
    }

    private void enqueueCodingContinuationIfIdle(String sessionId) {
        // Gates run in order: feature flag, service, session exists, not interrupted, no active
        // loop, unreported outcomes exist, breaker closed, and finally the single-flight claim.
        // Any runtime exception drops the claim.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // Cheap feature gate: treat null flags/coding or autoResume=false as no-op.
        try {
            AgentFeatureSettings.CodingFlags coding = agentFeatureFlags != null ? agentFeatureFlags.getCoding() : null;
            if (coding == null || !coding.isAutoResume()) {
                return;
            }
            if (codingJobService == null) {
                return;
            }
            Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
            if (session == null) {
                return;
            }
            if ("interrupted".equals(session.getStatus())) {
                return;
            }
            if (agentEngine.hasActiveLoop(sessionId)) {
                return;
            }
            // With nothing left to report, both counters reset so a later child outcome starts
            // fresh.
            if (!codingJobService.hasUnreportedNonCancelledOutcomes(sessionId)) {
                autoResumeNoProgress.remove(sessionId);
                autoResumeInfraStreak.remove(sessionId);
                return;
            }
            // Circuit breaker: after two rounds in a row without progress, stop dispatching
            // active resumes for this session.
            if (autoResumeNoProgress.getOrDefault(sessionId, 0) >= AUTO_RESUME_MAX_NO_PROGRESS) {
                log.warn("[Agent] autoResume circuit-open for sessionId={} after {} no-progress rounds; "
                        + "giving up active resume (passive backfeed on next user turn still applies)",
                        sessionId, AUTO_RESUME_MAX_NO_PROGRESS);
                return;
            }
            // Set.add is the single-flight claim; a second caller for the same session returns
            // here.
            if (!autoResumeInFlight.add(sessionId)) {
                return;
            }
            boolean submitted = false;
            try {
                submitted = submitBufferedAgentRequest(sessionId, false, buildCodingContinuationTask(sessionId));
            } finally {
                // The claim is dropped only when submission fails; a submitted task drops it when
                // it finishes.
                if (!submitted) {
                    autoResumeInFlight.remove(sessionId);
                }
            }
        } catch (RuntimeException ex) {
            autoResumeInFlight.remove(sessionId);
            log.warn("[Agent] autoResume enqueue failed for sessionId={}: {}", sessionId, ex.toString());
        }
    }

    /**
     * 判定 auto-resume 轮次失败是否属于"瞬时基础设施故障"（目前：LLM 端点连不上）。
     * 这类失败不消耗 no-progress 断路器，而是退避重试。
     */
    private static boolean isInfraTransientResumeFailure(AgentRuntimeResult outcome, Throwable abnormalCause) {
        // Counts the engine's llm_unreachable class and, along the cause chain, connection
        // failures and socket timeouts whose message mentions "connect"; read timeouts count as no
        // progress instead.
        if (outcome != null && outcome.getErrorDetail() != null
                && "llm_unreachable".equals(outcome.getErrorDetail().get("failureClass"))) {
            return true;
        }
        for (Throwable t = abnormalCause; t != null; t = t.getCause()) {
            if (t instanceof ConnectException
                    || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException
                    || t instanceof HttpConnectTimeoutException) {
                return true;
            }
            if (t instanceof SocketTimeoutException) {
                // 只把"连接阶段"超时算作基础设施故障，读超时按业务进展判定
                String m = t.getMessage();
                if (m != null && m.toLowerCase(Locale.ROOT).contains("connect")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Runnable buildCodingContinuationTask(String sessionId) {
        // One auto-resume round: re-run the session goal in a fresh turn with a random
        // "auto-resume-" anchor, then classify the round by comparing unreported outcome counts
        // before and after.
        return () -> {
            AtomicBoolean terminalEmitted = new AtomicBoolean(false);
            // Track the execute() result and any abnormal throwable so the finally block can
            // classify the round (infra-transient failure vs. no progress).
            AgentRuntimeResult outcome = null;
            Throwable abnormalCause = null;
            // Snapshot the unreported count so finally can tell whether this round made progress.
            int unreportedBefore = codingJobService != null
                    ? codingJobService.countUnreportedNonCancelledOutcomes(sessionId) : 0;
            try {
                Session session = sessionManager.getSession(sessionId);
                if (session == null) {
                    return;
                }
                String goal = session.getGoal();
                String turnId = session.nextTurnId();
                session.setCurrentTurnId(turnId);
                String anchorId = "auto-resume-" + UUID.randomUUID();
                sessionManager.prepareForDirectExecution(
                        sessionId,
                        null,
                        goal,
                        anchorId,
                        "正在根据子任务结果继续…");
                // Announce the act/executing state to the buffer.
                emitToBuffer(sessionId, "mode_changed", Map.of(
                        "mode", "act",
                        "runState", "executing",
                        "planApprovalStatus", "not_required"
                ));
                Consumer<Map<String, Object>> normalEmitter = trackTerminalEvents(
                        terminalEmitted,
                        event -> handleBufferedExecutionEvent(sessionId, event));
                outcome = (eventEmitterRegistry != null
                        ? eventEmitterRegistry.runWithEmitter(sessionId, normalEmitter,
                                () -> agentEngine.execute(sessionId, goal, turnId))
                        : agentEngine.execute(sessionId, goal, turnId));
            } catch (Throwable t) {
                abnormalCause = t;
                log.error("[Agent] autoResume continuation error for sessionId={}", sessionId, t);
                try {
                    sessionManager.updateRunContext(sessionId, "act", "failed", null);
                    sessionManager.updateSession(sessionId, "failed", Map.of("error", String.valueOf(t.getMessage())));
                    emitToBuffer(sessionId, "error", Map.of("error", String.valueOf(t.getMessage()), "errorClass", t.getClass().getName()));
                    terminalEmitted.set(true);
                } catch (Throwable inner) {
                    log.error("[Agent] autoResume failed to emit error event (will rely on backstop)", inner);
                }
            } finally {
                emitBackstopCompleteIfNeeded(sessionId, terminalEmitted, abnormalCause, outcome);
                // 基础设施瞬时故障（LLM 端点连不上等）不消耗 no-progress 断路器，改用独立退避计数重试。
                boolean infra = isInfraTransientResumeFailure(outcome, abnormalCause);
                int unreportedAfter = codingJobService != null
                        ? codingJobService.countUnreportedNonCancelledOutcomes(sessionId) : 0;
                // No progress on an infrastructure failure grows the infra streak; any other
                // no-progress round grows the no-progress count.
                if (codingJobService != null) {
                    if (unreportedAfter < unreportedBefore) {
                        autoResumeNoProgress.remove(sessionId);
                        autoResumeInfraStreak.remove(sessionId);
                    } else if (infra) {
                        autoResumeInfraStreak.merge(sessionId, 1, Integer::sum);
                    } else {
                        autoResumeNoProgress.merge(sessionId, 1, Integer::sum);
                    }
                }
                // The claim is released before re-enqueueing so the next enqueue can take it
                // again.
                autoResumeInFlight.remove(sessionId);
                int infraStreak = autoResumeInfraStreak.getOrDefault(sessionId, 0);
                if (infra && infraStreak > 0 && infraStreak <= INFRA_RESUME_MAX_STREAK) {
                    // Delay doubles per streak from 5 s: streak 1 gives 5000 ms, 3 gives 20000 ms,
                    // and 5 or more gives 80000 ms because the exponent stops at 4. After streak 8
                    // no more retries are scheduled.
                    long delayMs = Math.min(5_000L * (1L << Math.min(infraStreak - 1, 4)), 90_000L);
                    log.info("[Agent] infra-transient resume failure; backoff re-enqueue "
                            + "in {}ms (streak={}) sessionId={}", delayMs, infraStreak, sessionId);
                    infraResumeScheduler.schedule(
                            () -> enqueueCodingContinuationIfIdle(sessionId), delayMs, TimeUnit.MILLISECONDS);
                } else if (infra) {
                    log.warn("[Agent] infra backoff streak exhausted ({}); leaving to manual/next user turn sessionId={}",
                            infraStreak, sessionId);
                } else {
                    // Non-infrastructure rounds re-enqueue at once; the gates stop the loop when
                    // no outcomes remain or after two rounds without progress.
                    enqueueCodingContinuationIfIdle(sessionId);
                }
            }
        };
    }

    /**
     * Marks the session failed with the busy message, keeping its mode and approval status, then
     * buffers the error so runtime-event clients see it; the event is buffered even when the
     * session is missing.
     */
    private void handleRejectedBufferedRequest(String sessionId) {
        String message = "系统繁忙，请稍后重试";
        if (sessionId != null && !sessionId.isBlank()) {
            Session session = sessionManager.getSession(sessionId);
            if (session != null) {
                sessionManager.updateRunContext(sessionId,
                        session.getMode() != null ? session.getMode() : "act",
                        "failed",
                        session.getPlanApprovalStatus());
                sessionManager.updateSession(sessionId, "failed", Map.of("error", message));
            }
        }
        emitToBuffer(sessionId, "error", Map.of("error", message));
    }

    /**
     * Serialization failures become IllegalArgumentException, which the buffered tasks catch as
     * Throwable and report as errors.
     */
    private String toJson(Object obj) {
        try {
            return EVENT_JSON.writeValueAsString(obj);
        } catch (JsonProcessingException failure) {
            throw new IllegalArgumentException("Unable to serialize agent event payload", failure);
        }
    }

    /**
     * Null list items are dropped and the rest converted with String.valueOf; a String[] becomes
     * an immutable List.of, and any other type returns null.
     */
    private List<String> extractStringList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
            return result;
        }
        if (value instanceof String[] array) {
            return List.of(array);
        }
        return null;
    }
}

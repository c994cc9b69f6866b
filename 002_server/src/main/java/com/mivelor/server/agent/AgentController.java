package com.mivelor.server.agent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.multimodal.AttachmentImagePreparer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionEventPublisher;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionPurgeService;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.skills.ToolSkillRegistrar;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.agent.workspace.WorkspaceInstructionLoader;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);
    private static final ObjectMapper EVENT_JSON = new ObjectMapper();
    private static final LongAdder META_FAST_PATH_HITS = new LongAdder();
    private static final LongAdder LIGHTWEIGHT_CHAT_HITS = new LongAdder();
    private static final LongAdder DIRECT_SKILL_HITS = new LongAdder();
    private static final LongAdder NORMAL_FALLBACKS = new LongAdder();
    /** 同 sessionId + 同消息在该窗口内只执行一次。 */
    private static final long MESSAGE_DEDUP_WINDOW_MS = 2000L;
    private static final Map<String, LongAdder> ROUTE_HIT_COUNTS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> ROUTE_LATENCY_TOTAL_MS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> ROUTE_LATENCY_COUNTS = new ConcurrentHashMap<>();

    private final AgentEngine agentEngine;
    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final SessionEventPublisher sessionEventPublisher;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final AuditTrailService auditTrailService;
    private final AttachmentImagePreparer imagePreparer;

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
        final AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * 首次 write 前注入 4KB comment padding，只发送一次。
         */
        final AtomicBoolean paddingSent = new AtomicBoolean(false);
        final AtomicInteger heartbeatFailures = new AtomicInteger(0);
        volatile ScheduledFuture<?> heartbeatTask;

        EmitterHandle(SseEmitter emitter, String sessionId, SerializedSseWriter.SendErrorHandler errorHandler) {
            this.emitter = emitter;
            this.sessionId = sessionId;
            this.writer = new SerializedSseWriter(emitter, errorHandler);
        }

        boolean isActive() {
            return !closed.get();
        }

        /**
         * Returns true only for the first caller; the timeout and error callbacks use this to run
         * their cleanup exactly once even if several close paths race.
         */
        boolean markClosed() {
            boolean first = closed.compareAndSet(false, true);
            // The heartbeat is cancelled without interrupting a tick already running; such a tick
            // sees the closed flag through isActive and returns.
            if (first && heartbeatTask != null) {
                heartbeatTask.cancel(false);
            }
            return first;
        }
    }

    private final Map<String, EmitterHandle> activeHandles = new ConcurrentHashMap<>();
    private final Map<SseEmitter, EmitterHandle> emitterHandles = new ConcurrentHashMap<>();
    private final Set<String> noListenerWarnedSessions = ConcurrentHashMap.newKeySet();
    private final AgentRunMetricsService metricsService;
    private final ConcurrentHashMap<String, Long> recentMessageFingerprints = new ConcurrentHashMap<>();
    @Autowired(required = false)
    private EventRecorder eventRecorder;
    @Autowired
    private AgentToolService agentToolService;

    @Autowired
    private AgentEventBuffer eventBuffer;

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

    @Autowired(required = false)
    @Qualifier("agentRequestExecutor")
    private ExecutorService agentRequestExecutor;

    @Autowired(required = false)
    @Qualifier("sseHeartbeatExecutor")
    private ScheduledExecutorService heartbeatExecutor;

    @Autowired(required = false)
    private BackgroundProcessRegistry backgroundProcessRegistry;

    @Autowired(required = false)
    private MessageCompactionService messageCompactionService;

    @Autowired(required = false)
    private SessionPurgeService sessionPurgeService;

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

    @Value("${agent.sse.heartbeat-interval-seconds:15}")
    private long heartbeatIntervalSeconds;

    @Value("${agent.runtime-events.replay-max-events:1000}")
    private int runtimeReplayMaxEvents = 1000;

    @Value("${agent.runtime-events.replay-max-bytes:4194304}")
    private long runtimeReplayMaxBytes = 4194304L;

    @Value("${agent.runtime-events.pending-live-max-events:1000}")
    private int runtimePendingLiveMaxEvents = 1000;

    @Value("${agent.runtime-events.pending-live-max-bytes:8388608}")
    private long runtimePendingLiveMaxBytes = 8388608L;

    /** Workspace 指令加载器。创建会话时携带 workspacePath 则调用。 */
    private WorkspaceInstructionLoader workspaceInstructionLoader;

    /** 导入任务仓储，可选注入。 */
    @Autowired(required = false)
    private com.mivelor.server.repository.ImportTaskRepository importTaskRepository;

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

    @Autowired(required = false)
    public void setWorkspaceInstructionLoader(WorkspaceInstructionLoader workspaceInstructionLoader) {
        this.workspaceInstructionLoader = workspaceInstructionLoader;
    }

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
        // The emitter map is filled before the session map so that callbacks keyed by emitter can
        // already find this handle once it becomes the active one.
        emitterHandles.put(emitter, handle);
        // Clearing the warned flag lets a later "no listener" warning be logged again if this new
        // stream also goes away.
        noListenerWarnedSessions.remove(sessionId);
        // A new registration for the same sessionId replaces the previous handle; the old one is
        // marked closed (which cancels its heartbeat), dropped from the emitter map and its writer
        // closed, so only one live stream per session receives events.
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
        if (response == null) return;
        response.setHeader("Cache-Control", "no-cache, no-transform");
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Connection", "keep-alive");
        // 关闭响应 body 缓冲；调用失败时忽略，不影响主流程。
        try {
            // A zero buffer size asks the container to send writes out immediately; it can throw
            // once the response is committed, which is ignored because the headers are already the
            // main effect.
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
        // The compare-and-set makes this a no-op on every call after the first for the same
        // handle, and on a null handle.
        if (handle == null || !handle.paddingSent.compareAndSet(false, true)) {
            return;
        }
        // 4KB 空格注释
        handle.writer.send(SseEmitter.event().comment(" ".repeat(4096)));
    }

    private EmitterHandle configureEmitter(String sessionId, SseEmitter emitter) {
        EmitterHandle handle = registerEmitter(sessionId, emitter);
        emitter.onTimeout(() -> {
            log.warn("[Agent] SSE timeout: sessionId={}", sessionId);
            // Only the first closer proceeds; if completion, error or heartbeat cleanup already
            // closed the handle, the timeout does nothing more.
            if (!handle.markClosed()) {
                return;
            }
            // 超时只断开这一条传输通道，后端运行保持进行。
            if (activeHandles.get(sessionId) == handle) {
                // Timeout removes only the transport; the agent run keeps going and a later
                // registration for the same session can pick up its events.
                activeHandles.remove(sessionId, handle);
                log.info("[Agent] SSE timeout detached session {}; backend run remains active", sessionId);
            }
            emitterHandles.remove(emitter);
            handle.writer.close();
        });
        emitter.onCompletion(() -> {
            handle.markClosed();
            // The two-argument remove deletes the entry only if it still maps to this handle,
            // leaving a newer stream for the session untouched.
            activeHandles.remove(sessionId, handle);
            emitterHandles.remove(emitter);
        });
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
            handle.heartbeatTask = heartbeatExecutor.scheduleAtFixedRate(
                    () -> {
                        if (!handle.isActive()) {
                            return;
                        }
                        // Any successful comment write resets the streak, so the threshold counts
                        // consecutive failures only.
                        if (handle.writer.sendComment("ka")) {
                            handle.heartbeatFailures.set(0);
                            return;
                        }
                        // 发送失败：累计连续失败次数，达到阈值后清理 handle 并关闭 writer。
                        if (!handle.isActive()) {
                            return;
                        }
                        int fails = handle.heartbeatFailures.incrementAndGet();
                        // With a threshold of 2 and the default 15 second interval, a dead stream
                        // is cleaned up on the second failed tick, about 30 seconds after the
                        // first miss.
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

    private void completeUnregisteredEmitter(SseEmitter emitter) {
        if (emitter == null) return;
        try {
            emitter.complete();
        } catch (Exception ignore) {
        }
    }

    private boolean submitAgentRequest(String sessionId,
                                       EmitterHandle handle,
                                       boolean updateSessionOnReject,
                                       Runnable task) {
        // The wrapper always releases the stream when the task ends, normally or by exception: it
        // unregisters the handle only if still current, then closes it and lets queued writes
        // drain before completing.
        Runnable wrapped = () -> {
            try {
                task.run();
            } finally {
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

        // Without an executor the request is rejected rather than run on the calling thread, which
        // would block the request until the whole run finished.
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

    private void handleRejectedAgentRequest(String sessionId,
                                            EmitterHandle handle,
                                            boolean updateSession) {
        String message = "系统繁忙，请稍后重试";
        // The session is marked failed only when the caller asks for it and the id is non-blank;
        // an unknown session is skipped silently.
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
            // The error event is sent before the handle is closed so it is queued ahead of
            // completion and still reaches the client.
            sendEvent(handle.emitter, "error", Map.of("error", message));
            handle.markClosed();
            handle.writer.completeAfterPendingWrites();
            if (sessionId != null && !sessionId.isBlank()) {
                activeHandles.remove(sessionId, handle);
                emitterHandles.remove(handle.emitter);
            }
        }
    }

    private void ensureMetricsSessionRegistered(String sessionId) {
        if (metricsService == null) {
            return;
        }
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        metricsService.ensureSession(sessionId);
    }

    protected SseEmitter createChatEmitter() {
        // A timeout of 0 means the emitter never times out on its own; streams end through
        // completion, error or heartbeat cleanup. The same holds for the other create methods,
        // which subclasses can override.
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

        // A blank id counts as absent and the manager picks the id.
        Session session = (id != null && !id.isBlank())
                ? sessionManager.createSession(id, type, title)
                : sessionManager.createSession(type, title);

        // 如果请求中携带了上下文信息，绑定到 Session
        bindContextToSession(session, connectionId, projectName);

        // 应用 workspace 到 session
        if (preLoadedWorkspace != null) {
            final WorkspaceInstructionLoader.WorkspaceSnapshot snapshot = preLoadedWorkspace;
            // The workspace fields are set through applySessionMutation rather than on the
            // returned object, so they are written the way other session updates are.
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
            // The session may have been removed between the existence check and the mutation; that
            // case also answers 404.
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
        // Mode is matched case-insensitively with a fixed locale, so " auto " is stored as "AUTO"
        // regardless of the server's default locale.
        String normalized = raw.trim().toUpperCase(java.util.Locale.ROOT);
        if (!java.util.Set.of("ASK", "AUTO", "FULL_ACCESS").contains(normalized)) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "error", "mode must be one of ASK / AUTO / FULL_ACCESS"
            ));
        }
        // Only the normalized value is stored and audited, and the audit entry is written only
        // after the mutation found the session.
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
        // Blank values never overwrite existing context; the debug line is logged only when at
        // least one field was actually set.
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

    public ResponseEntity<Map<String, Object>> listSessions() {
        List<Map<String, Object>> sessionMaps = new ArrayList<>();
        for (Session s : sessionManager.listSessions()) {
            sessionMaps.add(toSessionIndexPayload(s));
        }
        return ResponseEntity.ok(Map.of("sessions", sessionMaps));
    }

}

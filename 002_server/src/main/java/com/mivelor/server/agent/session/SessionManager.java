/*
 * Keeps agent sessions in an in-memory cache backed by workspace files. Most state changes go
 * through one path: a mutation runs under the session's lock, the version counter goes up, the
 * session is written to disk either at once or after a short per-session debounce, and then a
 * lifecycle event is published. Plan-lifecycle and confirmation operations are forwarded to helper
 * services, which receive this manager's lookup, mutation and persistence functions when it is
 * constructed. A startup scan downgrades sessions that were left running, rehydrates stored
 * confirmations and queues sessions for later resume; those queues are read through consume-once
 * getters. Deleted ids are tombstoned so that lookups cannot reload them, and finished query
 * results are archived under stable UUID refs.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.permission.AgentFileReadTracker;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Concurrency rests on concurrent maps for the cache, the tombstones and the pending writes; on a
 * per-session stateLock held around mutations and around debounced or flushed writes; and on one
 * scheduler thread that performs every delayed save.
 */
@Component
public class SessionManager {
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    public static final int HOT_MESSAGE_LIMIT = 100;
    public static final int HOT_PLAN_VERSION_LIMIT = 20;
    public static final int HOT_SCHEMA_LIMIT = 100;
    public static final int HOT_QUERY_RESULT_LIMIT = 10;
    public static final int HOT_QUERY_RESULT_PREVIEW_ROWS = 20;
    public static final int HOT_INTERMEDIATE_RESULT_LIMIT = 20;
    public static final int HOT_EXECUTION_STEP_LIMIT = 200;
    public static final int HOT_EXECUTION_TOOL_CALL_LIMIT = 400;
    public static final int HOT_EXECUTION_DIAGNOSTIC_LIMIT = 200;

    private final WorkspaceService workspaceService;
    private final SessionEventPublisher sessionEventPublisher;
    private final SessionPersistenceService persistenceService;
    /** 运行统计聚合服务；未注入时为 null。 */
    private AgentRunMetricsService metricsService;
    /**
     * Volatile so that a store attached through setter injection is visible to every thread. It
     * stays null when no store bean exists, and then startup rehydration and terminal confirmation
     * cleanup are both skipped.
     */
    private volatile PendingConfirmationStore pendingConfirmationStore;
    private final EventApplier eventApplier;
    private final PlanLifecycleService planLifecycle;
    private final InteractionService interaction;
    /**
     * Cache of loaded sessions, filled lazily by getSession from disk. Entries leave the cache
     * only through deleteSession or through evictSessionFromMemory for terminal sessions.
     */
    private final Map<String, Session> activeSessions = new ConcurrentHashMap<>();
    /**
     * Ids deleted while this process runs. getSession returns null for them even when their files
     * remain on disk. Only the createSession overloads remove an id from this set, and the set
     * lives only in memory.
     */
    private final Set<String> deletedSessionIds = ConcurrentHashMap.newKeySet();

    /** mutateSession 持久化合并 debounce 默认窗口（200ms）：同一会话窗口内的多次 mutation
     *  合并为一次磁盘写，进程在窗口内崩溃可能丢失最近一次进度。 */
    public static final long PERSIST_DEBOUNCE_MS_DEFAULT = 200L;

    /**
     * A value of zero or below turns debouncing off, because persistOnly debounces only when this
     * value is positive; every write is then synchronous.
     */
    private final long persistDebounceMs;
    /**
     * A single daemon thread runs every delayed save in due-time order. Being a daemon, it does
     * not keep the JVM alive, which is why shutdown() flushes pending writes before stopping it.
     */
    private final ScheduledExecutorService persistDebounceScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "session-persist-debounce");
        t.setDaemon(true);
        return t;
    });
    /** sessionId -> 当前挂起的待落盘 ScheduledFuture。同一 sessionId 的新 mutation 会取消旧 future
     *  并重新排期。 */
    private final Map<String, ScheduledFuture<?>> pendingDebouncedWrites = new ConcurrentHashMap<>();

    /**
     * Optional. Terminal cleanup of pending confirmations needs both this buffer and the
     * confirmation store, and does nothing if either one is absent.
     */
    @Autowired(required = false)
    private AgentEventBuffer eventBuffer;


    /**
     * Convenience constructor: it uses a no-op publisher, a persistence service built over the
     * same workspace, and the default 200 ms debounce window.
     */
    public SessionManager(WorkspaceService workspaceService) {
        this(workspaceService, SessionEventPublisher.noop(), new SessionPersistenceService(workspaceService));
    }

    @Autowired
    public SessionManager(WorkspaceService workspaceService,
                          SessionEventPublisher sessionEventPublisher,
                          SessionPersistenceService persistenceService) {
        this(workspaceService, sessionEventPublisher, persistenceService, PERSIST_DEBOUNCE_MS_DEFAULT);
    }

    /** 测试可注入自定义 debounce 窗口（例如 0 = 同步写，>0 = debounce）。 */
    public SessionManager(WorkspaceService workspaceService,
                          SessionEventPublisher sessionEventPublisher,
                          SessionPersistenceService persistenceService,
                          long persistDebounceMs) {
        this.workspaceService = workspaceService;
        // A null publisher is replaced by the no-op one, so publishLifecycleEvent and
        // deleteSession can call it without null checks.
        this.sessionEventPublisher = sessionEventPublisher != null ? sessionEventPublisher : SessionEventPublisher.noop();
        this.persistenceService = persistenceService;
        this.persistDebounceMs = persistDebounceMs;
        // The applier receives a callback that appends an assistant message through addMessage.
        // That callback goes through its own mutateSession call; it does not touch the session
        // object the caller is mutating.
        this.eventApplier = new EventApplier(
                (sessionId, content) -> addMessage(sessionId, "assistant", content));
        final PlanVersionRecorder planVersionRecorder = (session, plan, action) -> recordPlanVersion(session, plan, action);
        final PersistAndPublishFn persistAndPublishFn = (session, type, touch) -> persistAndPublish(session, type, touch);
        // The helper services get method references instead of this manager. Their reads therefore
        // go through the tombstone-aware getSession, and their writes go through mutateSession's
        // lock, version bump and persistence.
        this.planLifecycle = new PlanLifecycleService(
                this::getSession, this::mutateSession, planVersionRecorder, persistAndPublishFn);
        this.interaction = new InteractionService(
                this::getSession, this::mutateSession, persistAndPublishFn);
    }

    /**
     * 启动时扫描持久化的会话状态：仍处于 running 的会话降级为 interrupted（保留 goal/checkpoint/plan/result）；
     * waiting_analysis 的会话排队等待异步 SQL 轮询重连；带待确认的会话从工作区恢复待确认，
     * 并在确认均已处理且有批准时排队 boot auto-resume。
     */
    @PostConstruct
    void recoverInterruptedSessionsOnStartup() {
        // The outer catch stops a failed directory listing from making the @PostConstruct method
        // throw, which would fail bean creation. The inner catch keeps one unreadable session from
        // stopping the scan of the others.
        try {
            int recovered = 0;
            int rehydrated = 0;
            for (Map<String, Object> rawState : workspaceService.listSessionStates()) {
                String sessionId = (String) rawState.get("id");
                if (sessionId == null) continue;
                // Candidacy is decided from the raw listed state. The full session is loaded only
                // for candidates.
                boolean running = "running".equals(rawState.get("status"));
                String originalRunState = (String) rawState.get("runState");
                boolean waitingAnalysis = "waiting_analysis".equals(originalRunState);
                // 非 running 但停在 waiting_confirmation / waiting_analysis 的会话也需要恢复处理（不降级）。
                boolean suspendedPersisted = !running && ("waiting_confirmation".equals(originalRunState) || waitingAnalysis);
                // Example: status "idle" with runState "waiting_confirmation" is still processed,
                // while status "completed" with any other runState is skipped.
                if (!running && !suspendedPersisted) continue;
                try {
                    Session session = persistenceService != null
                            ? persistenceService.loadSession(sessionId)
                            : Session.fromMap(rawState);
                    // A recovered session is not placed in activeSessions; a later getSession
                    // loads it again from disk.
                    if (session == null) continue;
                    // waiting_analysis 是异步 SQL 轮询等待，不降级，下面单独排队重连。
                    if (running && !waitingAnalysis) {
                        // The raw listing and the freshly loaded session can disagree. A session
                        // is downgraded only if the loaded copy still says running, and the
                        // continue also skips the confirmation handling below.
                        if (!"running".equals(session.getStatus())) continue; // 竞态兜底
                        session.setStatus("interrupted");
                        session.setRunState("paused");
                        session.setUpdatedAt(System.currentTimeMillis());
                        if (persistenceService != null) persistenceService.saveSession(session);
                        recovered++;
                        log.info("[SessionManager] Startup recovery: session {} running \u2192 interrupted (process died mid-execution)", sessionId);
                    }
                    // Reached for both running and non-running waiting_analysis sessions. Their
                    // status and runState are left as persisted.
                    if (waitingAnalysis) {
                        bootAsyncResumeCandidates.add(sessionId);
                        log.info("[SessionManager] Startup recovery: session {} queued for async SQL polling reconnect", sessionId);
                    }
                    // 从工作区恢复持久化的待确认
                    if (pendingConfirmationStore != null && session.getPendingConfirmationIds() != null
                            && !session.getPendingConfirmationIds().isEmpty()) {
                        // The first element of the returned array is counted as the number of
                        // confirmations rehydrated for this session.
                        int[] loaded = pendingConfirmationStore.loadPersistedForSession(sessionId);
                        if (loaded[0] > 0) {
                            rehydrated += loaded[0];
                            log.info("[SessionManager] Startup recovery: rehydrated {} persisted confirmation(s) for session {}",
                                    loaded[0], sessionId);
                        }
                        // 用户已批准但进程在恢复执行前退出：所有待确认均已处理且至少一条 approved 时，
                        // 排队 boot auto-resume。仅 runState=waiting_confirmation 触发。
                        if ("waiting_confirmation".equals(originalRunState)) {
                            // Example: pending ids [a, b] with stored statuses approved and
                            // rejected give allResolved true and anyApproved true, so the session
                            // is queued. If b is missing from the store or still pending, the loop
                            // stops early and the session is not queued. If both are rejected,
                            // nothing is queued.
                            boolean allResolved = true;
                            boolean anyApproved = false;
                            for (String cid : session.getPendingConfirmationIds()) {
                                Map<String, Object> c = pendingConfirmationStore.get(cid);
                                String st = c == null ? null : String.valueOf(c.get("status"));
                                if (st == null || "pending".equals(st)) { allResolved = false; break; }
                                if ("approved".equals(st)) anyApproved = true;
                            }
                            if (allResolved && anyApproved) {
                                bootResumeCandidates.add(sessionId);
                                log.info("[SessionManager] Startup recovery: session {} queued for boot auto-resume (approved confirmation with lost resume)", sessionId);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("[SessionManager] Startup recovery failed for session {}: {}", sessionId, e.getMessage());
                }
            }
            if (recovered > 0 || rehydrated > 0) {
                log.info("[SessionManager] Startup recovery completed: {} running session(s) marked interrupted, {} confirmation(s) rehydrated", recovered, rehydrated);
            }
        } catch (Exception e) {
            log.warn("[SessionManager] Startup recovery scan failed: {}", e.getMessage());
        }
    }

    /**
     * 终态会话清理失联 pending 待确认：置 discarded 并发 confirmation_discarded 事件。
     * 仅对缓存中尚存的会话做最佳努力清理。
     */
    private void discardPendingConfirmationsOnTerminal(String sessionId) {
        // Only the in-memory cache is consulted, so a session that was evicted or never loaded
        // gets no cleanup here.
        if (pendingConfirmationStore == null || eventBuffer == null) return;
        Session session = activeSessions.get(sessionId);
        List<String> ids = session != null ? session.getPendingConfirmationIds() : null;
        if (ids == null || ids.isEmpty()) return;
        // The loop runs over a copy of the id list, so changes to the live list during the loop do
        // not disturb it.
        for (String cid : new ArrayList<>(ids)) {
            Map<String, Object> c = pendingConfirmationStore.get(cid);
            // Confirmations that already carry another status, such as approved or rejected, are
            // left alone. An event is appended only when markDiscarded reports that it changed the
            // entry.
            if (c == null || !"pending".equals(String.valueOf(c.get("status")))) continue;
            if (pendingConfirmationStore.markDiscarded(cid)) {
                eventBuffer.append(sessionId, Map.of(
                        "type", "confirmation_discarded",
                        "data", Map.of(
                                "confirmationId", cid,
                                "tool", String.valueOf(c.getOrDefault("tool", "")),
                                "message", "会话已终止，该确认未获用户答复（非自动确认）")));
            }
        }
    }

    /**
     * Used only by updateSession to trigger confirmation cleanup. The persistence, debounce and
     * eviction paths use isTerminalSession instead.
     */
    private static boolean isTerminalStatus(String status) {
        return "completed".equals(status) || "failed".equals(status) || "cancelled".equals(status);
    }

    @Autowired(required = false)
    public void attachPendingConfirmationStore(PendingConfirmationStore store) {
        this.pendingConfirmationStore = store;
    }

    /**
     * 启动恢复扫描中停在 waiting_confirmation、待确认均已处理且有批准的 session id，
     * 等待自动 resume。
     */
    private final List<String> bootResumeCandidates = Collections.synchronizedList(new ArrayList<>());

    /**
     * 启动恢复扫描中标记为 waiting_analysis（异步 SQL 查询轮询中）的 session id，
     * 等待重新连接异步 SQL 轮询。
     */
    private final List<String> bootAsyncResumeCandidates = Collections.synchronizedList(new ArrayList<>());

    /** 返回并清空当前 boot 期待 resume 的 session id 列表（消费一次语义）。 */
    public List<String> getAndClearBootResumeCandidates() {
        List<String> out;
        // Copying and clearing inside the list's own monitor, the lock
        // Collections.synchronizedList uses, means no add can slip in between the two steps. A
        // second call returns an empty list.
        synchronized (bootResumeCandidates) {
            out = new ArrayList<>(bootResumeCandidates);
            bootResumeCandidates.clear();
        }
        return out;
    }

    /** 返回并清空当前 boot 期待异步 SQL 重连的 session id 列表（消费一次语义）。 */
    public List<String> getAndClearBootAsyncResumeCandidates() {
        List<String> out;
        // Same consume-once pattern as the resume list: copy and clear under the list monitor.
        synchronized (bootAsyncResumeCandidates) {
            out = new ArrayList<>(bootAsyncResumeCandidates);
            bootAsyncResumeCandidates.clear();
        }
        return out;
    }

    public void setMetricsService(AgentRunMetricsService metricsService) {
        this.metricsService = metricsService;
    }

    /** 文件权限 / 已读跟踪状态：deleteSession 时清理。Spring 注入。 */
    private FilePermissionService filePermissionService;
    private AgentFileReadTracker fileReadTracker;
    /** SDK 消息持久化仓：deleteSession 时级联清理。未注入时为 null。 */
    private StudioSdkMessageStore sdkMessages;

    /** Spring 注入文件权限服务 + 已读跟踪器，供 deleteSession 级联清理。 */
    @Autowired(required = false)
    public void attachFilePermissionState(
            FilePermissionService filePermissionService,
            AgentFileReadTracker fileReadTracker) {
        this.filePermissionService = filePermissionService;
        this.fileReadTracker = fileReadTracker;
    }

    /** Spring 注入 SDK 消息持久化仓，供 deleteSession 级联清理。 */
    @Autowired(required = false)
    public void attachSdkMessageHistory(StudioSdkMessageStore sdkMessages) {
        this.sdkMessages = sdkMessages;
    }

    // === 会话创建 ===

    public Session createSession(String type, String title) {
        // The generated id has the form type-yyyyMMdd-HHmm plus eight random hex characters, so
        // two sessions created in the same minute still get distinct ids.
        String sessionId = generateSessionId(type);
        Session session = new Session(sessionId, type, deriveSessionTitle(title));

        // Clearing the tombstone keeps creation consistent with getSession even if a generated id
        // matches a deleted one.
        deletedSessionIds.remove(sessionId);
        activeSessions.put(sessionId, session);
        persistAndPublish(session, SessionLifecycleEvent.Type.CREATED, false);
        log.info("[SessionManager] Created session: id={}, type={}", sessionId, type);
        return session;
    }

    public Session createSession(String externalId, String type, String title) {
        Session session = new Session(externalId, type, deriveSessionTitle(title));

        // 同一 sessionId 刚被删除后可能被重新创建；必须解除墓碑，
        // 否则 activeSessions.put 会成功但 getSession 因 tombstone 读不出来。
        deletedSessionIds.remove(externalId);
        // deleteSession removed this id's SDK history. reviveSession is called before the id is
        // used again.
        if (sdkMessages != null) sdkMessages.reviveSession(externalId);

        // put replaces any cached session with the same id, discarding its in-memory state. The
        // new object is then saved and published as CREATED, which increments its stateVersion.
        activeSessions.put(externalId, session);
        persistAndPublish(session, SessionLifecycleEvent.Type.CREATED, false);
        log.info("[SessionManager] Created session with external id: {}", externalId);
        return session;
    }

    /**
     * Example: "  \n  Hello   world \n next" gives "Hello world", since only the first non-blank
     * line is kept and runs of whitespace collapse to single spaces. A 45-character line gives its
     * first 30 characters plus "...", 33 characters in all. Null, blank or all-whitespace input
     * gives the default title.
     */
    public static String deriveSessionTitle(String rawTitle) {
        if (rawTitle == null || rawTitle.isBlank()) {
            return "新对话";
        }
        String firstNonEmptyLine = Arrays.stream(rawTitle.replace("\r\n", "\n").split("\n"))
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("新对话");
        String collapsed = firstNonEmptyLine.replaceAll("\\s+", " ").trim();
        if (collapsed.isEmpty()) {
            return "新对话";
        }
        if (collapsed.length() <= 30) {
            return collapsed;
        }
        return collapsed.substring(0, 30) + "...";
    }

    /**
     * Only an empty, blank or default title is replaced automatically. The first goal therefore
     * names the session, and later goals do not rename it.
     */
    private static boolean shouldRefreshTitle(Session session) {
        // title-lock：用户手改标题后，自动刷新入口都被锁住。
        if (session.isTitleLocked()) return false;
        String title = session.getTitle();
        return title == null || title.isBlank() || "新对话".equals(title);
    }

    /**
     * Public hook for arbitrary mutations. It uses synchronous persistence.
     */
    public Session applySessionMutation(String sessionId, Consumer<Session> mutation) {
        return mutateSession(sessionId, mutation);
    }

    /** 执行中事件应用走 DEBOUNCED 持久化模式：同一 sessionId 高频事件合并为单次磁盘写；
     *  生命周期事件仍同步发布。落盘延迟最坏 {@link #persistDebounceMs}，进程崩溃可能丢最近 1 次进度。 */
    public Session applyExecutionEvent(String sessionId, String type, Map<String, Object> data) {
        // A change that makes the session terminal is still written synchronously, because
        // mutateSession overrides the requested mode.
        return mutateSession(sessionId, session -> applyExecutionEvent(session, type, data), PersistMode.DEBOUNCED);
    }

    // === 会话查询 ===

    public Session getSession(String sessionId) {
        // Fast path for tombstoned ids, avoiding the map operation.
        if (deletedSessionIds.contains(sessionId)) {
            return null;
        }
        // When the lambda returns null, ConcurrentHashMap stores nothing, so a session that is
        // missing on disk is retried on the next call. The tombstone is checked again inside the
        // lambda because deleteSession may add it after the first check. The disk load runs while
        // the map holds its lock for that key.
        Session session = activeSessions.computeIfAbsent(sessionId, id -> {
            if (deletedSessionIds.contains(id)) {
                return null;
            }
            return loadSession(id);
        });
        return session;
    }

    public List<Session> getActiveSessions() {
        return new ArrayList<>(activeSessions.values());
    }

    public List<Session> listSessions() {
        // Cached entries go in first and take precedence over disk copies, so changes still
        // waiting in a debounce window appear in the list.
        Map<String, Session> merged = new LinkedHashMap<>(activeSessions);
        try {
            for (Map<String, Object> rawState : workspaceService.listSessionStates()) {
                String sessionId = (String) rawState.get("id");
                if (sessionId == null || deletedSessionIds.contains(sessionId) || merged.containsKey(sessionId)) {
                    continue;
                }
                // The already-listed raw state is passed to the loader. Sessions found only on
                // disk are returned but not added to the cache.
                Session session = persistenceService != null
                        ? persistenceService.loadSession(sessionId, rawState)
                        : Session.fromMap(rawState);
                if (session != null) {
                    merged.put(sessionId, session);
                }
            }
        } catch (Exception e) {
            // If listing fails, the result contains only the cached sessions.
            log.debug("[SessionManager] Failed to list persisted sessions: {}", e.getMessage());
        }
        List<Session> sessions = new ArrayList<>(merged.values());
        // Sorted newest first by updatedAt.
        sessions.sort(Comparator.comparingLong(Session::getUpdatedAt).reversed());
        return sessions;
    }

    // === 会话更新 ===

    @SuppressWarnings("unchecked")
    public void updateSession(String sessionId, String status, Map<String, Object> updates) {
        // 终态（completed/failed/cancelled）不应残留 pending 待确认：先清理失联的待确认。
        if (isTerminalStatus(status)) {
            // Runs before the status change and outside the session lock, and reads pending ids
            // from the cached session.
            discardPendingConfirmationsOnTerminal(sessionId);
        }
        // The status is always overwritten, even with null. Any update key that is present but
        // null clears its field. For example, {"error": null} clears the error, while a missing
        // "error" key leaves it unchanged.
        Session session = mutateSession(sessionId, current -> {
            current.setStatus(status);

            if (updates != null) {
                if (updates.containsKey("goal")) {
                    current.setGoal((String) updates.get("goal"));
                }
                if (updates.containsKey("title") && !current.isTitleLocked()) {
                    // title-lock: 用户已手改时忽略 updates 里的 title。
                    current.setTitle(deriveSessionTitle((String) updates.get("title")));
                }
                if (updates.containsKey("result")) {
                    current.setResult(updates.get("result"));
                }
                if (updates.containsKey("error")) {
                    Object errorObj = updates.get("error");
                    current.setError(errorObj != null ? errorObj.toString() : null);
                }
                if (updates.containsKey("currentResponseAnchorId")) {
                    Object anchorId = updates.get("currentResponseAnchorId");
                    current.setCurrentResponseAnchorId(anchorId != null ? String.valueOf(anchorId) : null);
                }
                if (updates.containsKey("latestProgressSnapshot")) {
                    // A snapshot value that is not a Map clears the snapshot.
                    Map<String, Object> snapshot = updates.get("latestProgressSnapshot") instanceof Map
                            ? (Map<String, Object>) updates.get("latestProgressSnapshot")
                            : null;
                    current.setLatestProgressSnapshot(snapshot);
                }
                if (updates.containsKey("mode")) {
                    Object mode = updates.get("mode");
                    current.setMode(mode != null ? String.valueOf(mode) : null);
                }
                if (updates.containsKey("runState")) {
                    Object runState = updates.get("runState");
                    current.setRunState(runState != null ? String.valueOf(runState) : null);
                }
                if (updates.containsKey("planApprovalStatus")) {
                    Object planApprovalStatus = updates.get("planApprovalStatus");
                    current.setPlanApprovalStatus(planApprovalStatus != null ? String.valueOf(planApprovalStatus) : null);
                }
                if (updates.containsKey("currentThought")) {
                    String currentThought = updates.get("currentThought") != null
                            ? String.valueOf(updates.get("currentThought"))
                            : null;
                    // currentThought is stored in the execution view map, which
                    // ensureExecutionView creates if it is absent.
                    current.ensureExecutionView().put("currentThought", currentThought);
                }
            }
        });
        // mutateSession returns null only when getSession finds nothing, meaning the id is
        // tombstoned or cannot be loaded.
        if (session == null) {
            log.warn("[SessionManager] Session not found: {}", sessionId);
            return;
        }
        log.debug("[SessionManager] Updated session: id={}, status={}", sessionId, status);
    }

    /**
     * A null argument keeps the current value, so this method cannot clear a field. It is written
     * through the debounced path.
     */
    public Session updateRunContext(String sessionId, String mode, String runState, String planApprovalStatus) {
        return mutateSession(sessionId, session -> {
            if (mode != null) session.setMode(mode);
            if (runState != null) session.setRunState(runState);
            if (planApprovalStatus != null) session.setPlanApprovalStatus(planApprovalStatus);
        }, PersistMode.DEBOUNCED);
    }

    /**
     * The direct route skips planning: all plan, checklist, scope, clarification, result and
     * confirmation state is cleared; planApprovalStatus becomes not_required; and the execution
     * view is replaced by a fresh map.
     */
    public Session prepareForDirectExecution(String sessionId,
                                             String goal,
                                             String titleSeed,
                                             String responseAnchorId,
                                             String progressMessage) {
        return mutateSession(sessionId, session -> {
            if (goal != null && !goal.isBlank()) {
                session.setGoal(goal);
            }
            // title-lock: `shouldRefreshTitle` 已检查 lock 抑制自动刷新；这里无需重复。
            if (shouldRefreshTitle(session)) {
                session.setTitle(deriveSessionTitle(titleSeed != null ? titleSeed : goal));
            }
            if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                session.setCurrentResponseAnchorId(responseAnchorId);
            }

            session.setPlan(null);
            session.setDraftPlan(null);
            session.setApprovedPlan(null);
            session.setChecklist(new ArrayList<>());
            session.setScopeContract(null);
            session.setPendingClarification(null);
            // getPendingConfirmationIds 返回 live 列表，直接 clear。
            session.getPendingConfirmationIds().clear();
            session.setResumeCheckpointId(null);
            session.setResult(null);
            session.setError(null);
            session.setArtifactSummaries(null);
            session.setStatus("running");
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("not_required");

            Map<String, Object> progress = new LinkedHashMap<>();
            if (progressMessage != null && !progressMessage.isBlank()) {
                progress.put("message", progressMessage);
            }
            // The snapshot is set to null, not to an empty map, when there is no progress message.
            session.setLatestProgressSnapshot(progress.isEmpty() ? null : progress);

            Map<String, Object> view = new LinkedHashMap<>();
            view.put("currentThought", progressMessage);
            view.put("finalSummary", null);
            view.put("steps", new ArrayList<>());
            view.put("toolCalls", new ArrayList<>());
            view.put("diagnostics", new ArrayList<>());
            session.setExecutionView(view);
            session.clearPendingArchivedQueryResults();
        });
    }

    public Session prepareForExecution(String sessionId,
                                       String goal,
                                       String titleSeed,
                                       String responseAnchorId,
                                       String progressMessage) {
        // Unlike the direct route, this keeps existing plans and the checklist. It resets only the
        // progress and the execution-view lists for a new planning run.
        return mutateSession(sessionId, session -> {
            if (goal != null && !goal.isBlank()) {
                session.setGoal(goal);
            }
            // title-lock: `shouldRefreshTitle` 已检查 lock 抑制自动刷新；这里无需重复。
            if (shouldRefreshTitle(session)) {
                session.setTitle(deriveSessionTitle(titleSeed != null ? titleSeed : goal));
            }
            if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                session.setCurrentResponseAnchorId(responseAnchorId);
            }
            session.setStatus("running");
            session.setMode("plan");
            session.setRunState("planning");
            // 已 approved 的计划不回退为 draft。
            if (!"approved".equals(session.getPlanApprovalStatus())) {
                session.setPlanApprovalStatus("draft");
            }

            // The snapshot is copied so that clearing completion metadata does not modify the map
            // the session currently holds.
            Map<String, Object> progress = session.getLatestProgressSnapshot() != null
                    ? new LinkedHashMap<>(session.getLatestProgressSnapshot())
                    : new LinkedHashMap<>();
            eventApplier.clearCompletionMetadata(progress);
            if (progressMessage != null && !progressMessage.isBlank()) {
                progress.put("message", progressMessage);
            }
            session.setLatestProgressSnapshot(progress.isEmpty() ? null : progress);

            // The existing view map is reused. Completion metadata and step, tool-call and
            // diagnostic lists are reset, and any other keys survive.
            Map<String, Object> view = session.ensureExecutionView();
            eventApplier.clearCompletionMetadata(view);
            view.put("currentThought", progressMessage);
            view.put("finalSummary", null);
            view.put("activeStepId", null);
            view.put("steps", new ArrayList<>());
            view.put("toolCalls", new ArrayList<>());
            view.put("diagnostics", new ArrayList<>());
            session.clearPendingArchivedQueryResults();
        });
    }

    public Session updateBridgeState(String sessionId,
                                     Map<String, Object> bridgeMetadata,
                                     Map<String, Object> latestProgressSnapshot,
                                     List<Map<String, Object>> artifactSummaries) {
        // A null argument leaves that field unchanged, so this method cannot clear one. Writes are
        // debounced.
        return mutateSession(sessionId, session -> {
            if (bridgeMetadata != null) {
                session.setBridgeMetadata(bridgeMetadata);
            }
            if (latestProgressSnapshot != null) {
                session.setLatestProgressSnapshot(latestProgressSnapshot);
            }
            if (artifactSummaries != null) {
                session.setArtifactSummaries(artifactSummaries);
            }
        }, PersistMode.DEBOUNCED);
    }

    public Session setPendingClarification(String sessionId, Map<String, Object> clarification) {
        return mutateSession(sessionId, session -> {
            session.setMode("clarify");
            session.setRunState("clarifying");
            session.setPendingClarification(clarification);
        });
    }

    public Session resolveClarification(String sessionId, String answer) {
        // A blank answer still clears the pending clarification and moves to ready_to_plan, but
        // adds no message and leaves the goal unchanged.
        return mutateSession(sessionId, session -> {
            if (answer != null && !answer.isBlank()) {
                String normalizedAnswer = answer.trim();
                // 澄清答案合并进 goal，并以 "[clarification] {answer}" 写入消息流。
                session.setGoal(mergeClarificationIntoGoal(session.getGoal(), session.getPendingClarification(), normalizedAnswer));
                session.addMessage("user", "[clarification] " + normalizedAnswer);
            }
            session.setPendingClarification(null);
            session.setMode("plan");
            session.setRunState("ready_to_plan");
        });
    }

    public Session setSelectedDomains(String sessionId, List<String> selectedDomains) {
        return mutateSession(sessionId, session -> session.setSelectedDomains(selectedDomains));
    }

    private static List<String> canonicalizeSelectedDomains(List<String> selectedDomains) {
        return SessionStateSupport.canonicalizeSelectedDomains(selectedDomains);
    }

    private static String canonicalizeSelectedDomain(String domain) {
        return SessionStateSupport.canonicalizeSelectedDomain(domain);
    }

    public Session setOutputStyle(String sessionId, String outputStyle) {
        return mutateSession(sessionId, session -> session.setOutputStyle(outputStyle));
    }

    /** 持久化本轮语义匹配是否命中。 */
    public Session setSemanticEnabled(String sessionId, Boolean semanticEnabled) {
        return mutateSession(sessionId, session -> session.setSemanticEnabled(semanticEnabled));
    }

    /** 持久化本轮语义匹配解析路径。 */
    public Session setSemanticPath(String sessionId, String semanticPath) {
        return mutateSession(sessionId, session -> session.setSemanticPath(semanticPath));
    }

    public Session setMatchedDomain(String sessionId, String matchedDomain) {
        return mutateSession(sessionId, session -> session.setMatchedDomain(matchedDomain));
    }

    public Session setMatchedScenario(String sessionId, String matchedScenario) {
        return mutateSession(sessionId, session -> session.setMatchedScenario(matchedScenario));
    }

    /**
     * Unlike the single setters, this writes all four fields, nulls included, under one lock and
     * one persist.
     */
    public Session setSemanticState(String sessionId,
                                    Boolean semanticEnabled,
                                    String semanticPath,
                                    String matchedDomain,
                                    String matchedScenario) {
        return mutateSession(sessionId, session -> {
            session.setSemanticEnabled(semanticEnabled);
            session.setSemanticPath(semanticPath);
            session.setMatchedDomain(matchedDomain);
            session.setMatchedScenario(matchedScenario);
        });
    }

    /**
     * Example: goal "Sales report" and answer "by region", with a non-executionNeed clarification,
     * give the goal plus a blank line plus the supplement prefix and "by region". Repeating the
     * same answer leaves the goal unchanged, because of the contains check. With a blank goal, the
     * canonical answer alone becomes the goal, without any prefix.
     */
    private String mergeClarificationIntoGoal(String currentGoal, Map<String, Object> pendingClarification, String answer) {
        if (answer == null || answer.isBlank()) {
            return currentGoal;
        }
        if (currentGoal == null || currentGoal.isBlank()) {
            return canonicalizeClarificationAnswer(pendingClarification, answer);
        }
        String addition = buildClarificationGoalSuffix(pendingClarification, answer);
        if (currentGoal.contains(addition)) {
            return currentGoal;
        }
        return currentGoal + "\n\n" + addition;
    }

    private String buildClarificationGoalSuffix(Map<String, Object> pendingClarification, String answer) {
        String normalizedAnswer = canonicalizeClarificationAnswer(pendingClarification, answer);
        // The executionNeed type takes the execution-mode prefix; any other or missing type takes
        // the supplement prefix.
        if (pendingClarification != null && "executionNeed".equals(String.valueOf(pendingClarification.get("clarificationType")))) {
            return "执行方式：" + normalizedAnswer;
        }
        return "补充信息：" + normalizedAnswer;
    }

    private String canonicalizeClarificationAnswer(Map<String, Object> pendingClarification, String answer) {
        // executionNeed 类澄清：把答案归一为"只生成 SQL"或"执行查询"两种标准表述。
        if (pendingClarification != null
                && "executionNeed".equals(String.valueOf(pendingClarification.get("clarificationType")))) {
            // The check order matters. The phrase that rejects execution contains the phrase for
            // running the query, so the generate-only test must come first, or such answers would
            // be read as a request to execute.
            String normalized = answer.toLowerCase(Locale.ROOT);
            if (normalized.contains("只生成") || normalized.contains("不执行查询") || normalized.contains("仅输出sql")) {
                return "只生成sql，不需要执行查询";
            }
            if (normalized.contains("执行查询") || normalized.contains("分析结果") || normalized.contains("返回结果")) {
                return "执行查询并返回分析结果";
            }
        }
        return answer;
    }

    public Session setDraftPlan(String sessionId, ExecutionPlan draftPlan, List<Map<String, Object>> checklist) {
        // The plan-lifecycle operations below are forwarded as they are. The service works through
        // the getSession, mutateSession, recordPlanVersion and persistAndPublish functions it was
        // given.
        return planLifecycle.setDraftPlan(sessionId, draftPlan, checklist);
    }

    public Session approvePlan(String sessionId) {
        return planLifecycle.approvePlan(sessionId);
    }

    public Session autoApprovePlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        return planLifecycle.autoApprovePlan(sessionId, plan, checklist);
    }

    public Session rebaseApprovedPlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        return planLifecycle.rebaseApprovedPlan(sessionId, plan, checklist);
    }

    public Session mergeCompletionContractIntoScope(String sessionId, CompletionContract contract) {
        return planLifecycle.mergeCompletionContractIntoScope(sessionId, contract);
    }

    public Session rejectPlan(String sessionId, String reason) {
        return planLifecycle.rejectPlan(sessionId, reason);
    }

    public Session rejectPlanAndPrepareReplan(String sessionId, String rejectionReason, List<String> feedbackPoints) {
        return planLifecycle.rejectPlanAndPrepareReplan(sessionId, rejectionReason, feedbackPoints);
    }

    /**
     * 将现有计划记录为已取代并清空计划相关状态，使后续必须重新规划。
     * reason 为空时记为 incompatible_goal。
     */
    public Session markPlanSuperseded(String sessionId, String reason) {
        // The plan to record is chosen in priority order: approved plan, then current plan, then
        // draft. If there is none, the lambda returns without changes, but mutateSession still
        // bumps the version and persists.
        return mutateSession(sessionId, session -> {
            ExecutionPlan existing = session.getApprovedPlan() != null ? session.getApprovedPlan()
                    : (session.getPlan() != null ? session.getPlan() : session.getDraftPlan());
            if (existing == null) {
                return;
            }
            // Example: a null or blank reason records the action "superseded:incompatible_goal".
            String action = "superseded:" + (reason != null && !reason.isBlank() ? reason : "incompatible_goal");
            recordPlanVersion(session, existing, action);
            session.setApprovedPlan(null);
            session.setPlan(null);
            session.setDraftPlan(null);
            session.setPlanApprovalStatus("not_required");
            session.setScopeContract(null);
            session.setChecklist(new ArrayList<>());
        });
    }

    public Session revisePlan(String sessionId, String revisionRequest) {
        return planLifecycle.revisePlan(sessionId, revisionRequest);
    }

    public Session pauseForPlanEdit(String sessionId) {
        return planLifecycle.pauseForPlanEdit(sessionId);
    }

    public Session resumeFromPlanEdit(String sessionId) {
        return planLifecycle.resumeFromPlanEdit(sessionId);
    }

    public Session executePlanEditResume(String sessionId) {
        return planLifecycle.executePlanEditResume(sessionId);
    }

    public ExecutionPlan applyPlanMutation(String sessionId, Consumer<ExecutionPlan> mutation) {
        return planLifecycle.applyPlanMutation(sessionId, mutation);
    }

    public Session addPendingConfirmation(String sessionId, String confirmationId) {
        // The confirmation, checkpoint and acceptance operations below are forwarded to the
        // interaction service, which mutates through this manager's mutateSession.
        return interaction.addPendingConfirmation(sessionId, confirmationId);
    }

    public Session resolvePendingConfirmation(String sessionId, String confirmationId) {
        return interaction.resolvePendingConfirmation(sessionId, confirmationId);
    }

    public Session rejectPendingConfirmation(String sessionId, String confirmationId, String reason) {
        return interaction.rejectPendingConfirmation(sessionId, confirmationId, reason);
    }

    public Session applyApprovedScopeChange(String sessionId, Map<String, Object> confirmation) {
        return interaction.applyApprovedScopeChange(sessionId, confirmation);
    }

    public Session setResumeCheckpoint(String sessionId, String checkpointId) {
        return interaction.setResumeCheckpoint(sessionId, checkpointId);
    }

    public String consumeResumeCheckpointId(String sessionId) {
        return interaction.consumeResumeCheckpointId(sessionId);
    }

    public boolean consumePlanEditResumeIntent(String sessionId) {
        return interaction.consumePlanEditResumeIntent(sessionId);
    }

    public Session setAwaitingAcceptance(String sessionId, String confirmationId) {
        return interaction.setAwaitingAcceptance(sessionId, confirmationId);
    }

    public Session acceptResult(String sessionId, String confirmationId) {
        return interaction.acceptResult(sessionId, confirmationId);
    }

    public Session rejectAcceptance(String sessionId, String confirmationId, String reason) {
        return interaction.rejectAcceptance(sessionId, confirmationId, reason);
    }

    public Session resetPlanForNewGoal(String sessionId, String goal) {
        return resetPlanForNewGoal(sessionId, goal, null);
    }

    public Session resetPlanForNewGoal(String sessionId, String goal, Map<String, Object> userMessageMetadata) {
        return resetPlanForNewGoal(sessionId, goal, goal, userMessageMetadata);
    }

    /**
     * 在单次 mutateSession + 落盘内切换到新目标：替换 goal，清空计划与执行相关状态。
     * 与上一次 goal 不同时，把 {@code [goal_updated] {visibleGoal}} 以 user role 追加到消息流。
     *
     * @param visibleGoal 写入 {@code [goal_updated]} 消息与标题的展示文本
     */
    public Session resetPlanForNewGoal(String sessionId, String goal, String visibleGoal, Map<String, Object> userMessageMetadata) {
        // Everything happens in one mutation and one write. The session ends in status "active"
        // with runState planning, not "running".
        return mutateSession(sessionId, session -> {
            String previousGoal = session.getGoal();
            session.setGoal(goal);
            // title-lock: `shouldRefreshTitle` 已检查 lock 抑制自动刷新；这里无需重复。
            if (shouldRefreshTitle(session)) {
                session.setTitle(deriveSessionTitle(visibleGoal));
            }
            session.setPlan(null);
            session.setDraftPlan(null);
            session.setApprovedPlan(null);
            session.setChecklist(new ArrayList<>());
            session.setScopeContract(null);
            session.setTaskProfileSnapshot(null);
            session.setCompletionContractSnapshot(null);
            session.setSemanticHintSnapshot(null);
            // per-turn：新目标会重新匹配语义，旧路径/域/场景清空。
            session.setSemanticPath(null);
            session.setMatchedDomain(null);
            session.setMatchedScenario(null);
            session.setPendingClarification(null);
            // getPendingConfirmationIds 返回 live 列表，直接 clear。
            session.getPendingConfirmationIds().clear();
            session.setResumeCheckpointId(null);
            session.setResult(null);
            session.setError(null);
            session.setLatestProgressSnapshot(null);
            session.setArtifactSummaries(null);
            session.setCurrentResponseAnchorId(null);
            session.setExecutionView(new LinkedHashMap<>(), false);
            session.clearPendingArchivedQueryResults();
            session.setMode("plan");
            session.setRunState("planning");
            session.setPlanApprovalStatus("draft");
            session.setStatus("active");
            // A goal_updated message is appended only when there was a non-blank previous goal and
            // the new goal differs from it. The first goal of a session adds no message.
            if (previousGoal != null && !previousGoal.isBlank()
                    && goal != null && !goal.equals(previousGoal)) {
                // 幂等去重：客户端通过 metadata.id 传入的 userMessageId 作为幂等键。
                // 若该 id 对应的 goal_updated 消息已存在，判定为客户端重试，跳过 append。
                Object clientId = userMessageMetadata == null ? null : userMessageMetadata.get("id");
                Map<String, Object> effectiveMetadata = userMessageMetadata;
                // Example: metadata {"id": "m1"}. If message m1 already exists as a user message
                // with the same goal_updated text, the append is skipped, though the reset above
                // still persists. If m1 exists with a different role or text, the id is removed
                // and the message is appended. If there is no m1, the message is appended with its
                // metadata, id included.
                if (clientId instanceof String cid && !cid.isBlank()) {
                    Map<String, Object> hit = session.getMessages().stream()
                            .filter(m -> cid.equals(m.get("id")))
                            .findFirst()
                            .orElse(null);
                    if (hit != null) {
                        String expected = "[goal_updated] " + visibleGoal;
                        if ("user".equals(String.valueOf(hit.get("role")))
                                && expected.equals(String.valueOf(hit.get("content")))) {
                            log.warn("[SessionManager] resetPlanForNewGoal retry dedup hit, skip append: sessionId={}, id={}",
                                    sessionId, cid);
                            return;
                        }
                        // id 撞到不同 role/content 的消息：丢弃客户端 id，按普通消息追加。
                        log.warn("[SessionManager] userMessageId collides with existing row (role/content mismatch), ignore client id and fallback append: sessionId={}, id={}",
                                sessionId, cid);
                        effectiveMetadata = new LinkedHashMap<>(userMessageMetadata);
                        effectiveMetadata.remove("id");
                    }
                }
                // 无 metadata 时走不带 metadata 的重载。
                if (effectiveMetadata == null || effectiveMetadata.isEmpty()) {
                    session.addMessage("user", "[goal_updated] " + visibleGoal);
                } else {
                    session.addMessage("user", "[goal_updated] " + visibleGoal, effectiveMetadata);
                }
            }
        });
    }

    // === 会话中断与恢复 ===

    public void interruptSession(String sessionId, String checkpoint) {
        // A missing session is ignored silently; nothing is logged.
        Session session = mutateSession(sessionId, current -> {
            current.setStatus("interrupted");
            current.setRunState("paused");
            current.setCheckpoint(checkpoint);
        });
        if (session == null) {
            return;
        }
        log.info("[SessionManager] Interrupted session: id={}", sessionId);
    }

    public Session resumeSession(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            log.warn("[SessionManager] Session not found for resume: {}", sessionId);
            return null;
        }

        // A session that is not interrupted is returned as it is, without a write or an event.
        if (!"interrupted".equals(session.getStatus())) {
            log.debug("[SessionManager] Session is not interrupted: {}", sessionId);
            return session;
        }

        // Only the status changes. runState stays paused and the checkpoint is kept.
        session = mutateSession(sessionId, current -> current.setStatus("active"));
        log.info("[SessionManager] Resumed session: id={}, checkpoint={}", sessionId, session.getCheckpoint());
        return session;
    }

    /**
     * 删除会话。委托给 {@link WorkspaceService#moveSessionToTrash(String)}；失败时降级为直接删除目录。
     *
     * <p>内存状态：{@code deletedSessionIds} 记录已删 id，防止已删会话被 getSession 重新加载。
     */
    public boolean deleteSession(String sessionId) {
        // 先级联清理 SDK 消息历史，再移动会话目录。
        if (sdkMessages != null) {
            // The SDK history is deleted first, whether or not the directory removal below
            // succeeds.
            sdkMessages.deleteSession(sessionId);
        }
        boolean removed = false;
        try {
            Path trashed = workspaceService.moveSessionToTrash(sessionId);
            removed = true;
            log.info("[SessionManager] Moved session to trash: id={}, trash={}", sessionId, trashed);
        } catch (Exception e) {
            // 移入回收站失败时降级为直接删除目录。
            log.warn("[SessionManager] moveSessionToTrash failed id={}: {} \u2014 falling back to direct delete",
                    sessionId, e.getMessage());
            try {
                // The fallback deletes the workspace-relative directory sessions/<id>.
                workspaceService.deleteDirectory("sessions/" + sessionId);
                removed = true;
                log.info("[SessionManager] Deleted session (fallback): id={}", sessionId);
            } catch (Exception e2) {
                log.error("[SessionManager] Session {} deletion failed (move + delete both failed), file may still exist on disk", sessionId, e2);
            }
        }
        // The tombstone and cache removal happen even when both removal attempts failed. The
        // session then disappears from getSession and listSessions in this process while its files
        // may remain.
        deletedSessionIds.add(sessionId);
        // A pending debounced write for this id is not cancelled here. When it fires, it finds no
        // cached session and returns without saving.
        activeSessions.remove(sessionId);
        // 清理持久化层缓存中的已删会话。
        if (persistenceService != null) {
            persistenceService.forgetSession(sessionId);
        }
        // 清理该会话的文件权限状态与已读集合。
        if (filePermissionService != null) filePermissionService.clearSession(sessionId);
        if (fileReadTracker != null) fileReadTracker.clearSession(sessionId);
        if (removed) {
            sessionEventPublisher.publishDeleted(sessionId);
            return true;
        }
        sessionEventPublisher.publishDeleteFailed(sessionId);
        return false;
    }

    // === 消息管理 ===

    public void addMessage(String sessionId, String role, String content) {
        // Both overloads persist synchronously and publish an update event for each message.
        mutateSession(sessionId, session -> session.addMessage(role, content));
    }

    public void addMessage(String sessionId, String role, String content, Map<String, Object> metadata) {
        mutateSession(sessionId, session -> session.addMessage(role, content, metadata));
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMessages(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return Collections.emptyList();
        }
        // The protocol archive and the legacy archive are concatenated in that order. A failure in
        // either one only drops that part.
        List<Map<String, Object>> archived = new ArrayList<>();
        try {
            List<Map<String, Object>> protocol = workspaceService.loadSessionMessages(sessionId);
            if (protocol != null) {
                archived.addAll(protocol);
            }
        } catch (Exception e) {
            log.debug("[SessionManager] Failed to load message archive for session {}: {}", sessionId, e.getMessage());
        }
        try {
            List<Map<String, Object>> legacy = workspaceService.loadSessionLegacyMessages(sessionId);
            if (legacy != null) {
                archived.addAll(legacy);
            }
        } catch (Exception e) {
            log.debug("[SessionManager] Failed to load legacy message archive for session {}: {}", sessionId, e.getMessage());
        }

        List<Map<String, Object>> hotMessages = new ArrayList<>(session.getMessages());
        if (archived.isEmpty()) {
            return hotMessages;
        }

        // 归档消息在前，热消息按 id 覆盖或追加。
        LinkedHashMap<String, Map<String, Object>> mergedById = new LinkedHashMap<>();
        // Archived entries without an id are dropped. Entries are copied through deepCopyObject,
        // and the original map is used if the copy is not a Map.
        for (Map<String, Object> m : archived) {
            if (m == null || m.get("id") == null) {
                continue;
            }
            Object copied = deepCopyObject(m);
            mergedById.put(String.valueOf(m.get("id")), copied instanceof Map ? (Map<String, Object>) copied : m);
        }
        for (Map<String, Object> m : hotMessages) {
            if (m == null) {
                continue;
            }
            // A hot message with the same id replaces the archived one, keeping the archived
            // position, because LinkedHashMap keeps the order of first insertion. An id-less hot
            // message gets a key from the current map size; for example, after 3 archived entries
            // it becomes "hot-3".
            String id = m.get("id") != null ? String.valueOf(m.get("id")) : "hot-" + mergedById.size();
            Object copied = deepCopyObject(m);
            mergedById.put(id, copied instanceof Map ? (Map<String, Object>) copied : m);
        }
        return new ArrayList<>(mergedById.values());
    }

    public List<Map<String, Object>> getPlanVersions(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return Collections.emptyList();
        }
        try {
            List<Map<String, Object>> archived = workspaceService.loadSessionPlanVersions(sessionId);
            // The archive wins whenever it is non-empty. In-memory versions are used only when the
            // archive is empty or cannot be read.
            return archived.isEmpty() ? new ArrayList<>(session.getPlanVersions()) : archived;
        } catch (Exception e) {
            log.debug("[SessionManager] Failed to load plan versions for session {}: {}", sessionId, e.getMessage());
            return new ArrayList<>(session.getPlanVersions());
        }
    }

    public Map<String, Object> buildFullSessionPayload(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return null;
        }
        return buildFullSessionPayload(session);
    }

    public Map<String, Object> buildLiveSessionPayload(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return null;
        }
        return session.toLivePayload();
    }

    /** Stores a complete query result archive and returns it with its durable resultRef. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> publishQueryResult(String sessionId, String turnId, String toolCallId,
                                                  Map<String, Object> result) {
        // The input is copied before any change. A null result becomes an empty map, which fails
        // the publishability check and is returned without a ref.
        Map<String, Object> copy = result != null
                ? (Map<String, Object>) deepCopyObject(result)
                : new LinkedHashMap<>();
        // Fail-closed: only a finished normal SQL query with columns and rows may be
        // treated as a complete result archive.
        if (!isPublishableQueryResult(copy)) {
            // Any incoming resultRef is removed so that an unfinished or failed result cannot pass
            // as an archived one.
            copy.remove("resultRef");
            return copy;
        }
        // The id checks run only after the publishability check, so invalid ids raise an exception
        // only for publishable results.
        validateQuerySessionId(sessionId);
        if (turnId == null || turnId.isBlank() || toolCallId == null || toolCallId.isBlank()) {
            throw new IllegalArgumentException("Query result requires original turnId and toolCallId");
        }
        Session session = getSession(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        // The same session/turn/toolCall always maps to the same ref, so republishing is idempotent.
        String identity = sessionId.length() + ":" + sessionId
                + turnId.length() + ":" + turnId
                + toolCallId.length() + ":" + toolCallId;
        // nameUUIDFromBytes produces a name-based UUID whose string form is lowercase and
        // canonical, so it passes validateQueryResultRef when read back.
        String stableRef = UUID.nameUUIDFromBytes(
                identity.getBytes(StandardCharsets.UTF_8)).toString();
        // Holding the session lock serializes the check-then-save for a ref, so concurrent
        // publishes of the same call write the archive once.
        session.stateLock.lock();
        try {
            String ref = stableRef;
            Map<String, Object> existing = workspaceService.loadSessionQueryResult(sessionId, ref);
            // If an archive already exists, it is returned and the new copy is discarded. The
            // first publish wins, including its timestamp and rowCount.
            if (existing != null) return (Map<String, Object>) deepCopyObject(existing);
            copy.put("resultRef", ref);
            copy.put("turnId", turnId);
            copy.put("toolCallId", toolCallId);
            copy.putIfAbsent("timestamp", System.currentTimeMillis());
            // The cast is safe because isPublishableQueryResult required rows to be a List.
            copy.putIfAbsent("rowCount", ((List<?>) copy.get("rows")).size());
            workspaceService.saveSessionQueryResult(sessionId, ref, copy);
            session.addPublishedQueryResult(copy);
            return copy;
        } catch (IOException e) {
            // An archive failure is raised as IllegalStateException, and its message tells the
            // caller not to run the SQL again.
            throw new IllegalStateException(
                    "RESULT_PERSIST_FAILED: query completed but archive failed; do not rerun SQL: "
                            + e.getMessage(),
                    e);
        } finally {
            session.stateLock.unlock();
        }
    }

    public static boolean isPublishableQueryResult(Map<String, Object> result) {
        // An explicit success of false fails, but a missing success key is accepted.
        if (result == null || Boolean.FALSE.equals(result.get("success"))) return false;
        for (String flag : List.of("running", "cancelled", "blocked",
                "waitingConfirmation", "awaitingToolConfirmation", "suspended")) {
            if (Boolean.TRUE.equals(result.get(flag))) return false;
        }
        // explicit async must be completed; allowed finished statuses are fail-closed.
        Object status = result.get("status");
        // Example: async true with status "success" fails, since async results need exactly
        // "completed". Status "SUCCESS" without async passes after lowercasing. A null status is
        // allowed, and columns and rows must both be Lists.
        if (Boolean.TRUE.equals(result.get("async"))
                && !"completed".equals(status)) return false;
        if (status != null && !Set.of("completed", "success", "succeeded")
                .contains(String.valueOf(status).toLowerCase(Locale.ROOT))) return false;
        return result.get("columns") instanceof List<?> && result.get("rows") instanceof List<?>;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> readQueryResult(String sessionId, String resultRef) {
        validateQuerySessionId(sessionId);
        validateQueryResultRef(resultRef);
        Session session = getSession(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("Session not found: " + sessionId);
        }
        session.stateLock.lock();
        try {
            // Pending in-memory results are checked before the disk archive, and both sources
            // return a copy.
            Map<String, Object> result = session.getPendingArchivedQueryResults().get(resultRef);
            if (result == null) {
                result = workspaceService.loadSessionQueryResult(sessionId, resultRef);
            }
            return result == null ? null : (Map<String, Object>) deepCopyObject(result);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Cannot read query result " + resultRef + ": " + e.getMessage(), e);
        } finally {
            session.stateLock.unlock();
        }
    }

    public List<Map<String, Object>> readTurnQueryResults(String sessionId, String turnId) {
        // A blank turnId returns an empty list before the session id is validated.
        if (turnId == null || turnId.isBlank()) {
            return List.of();
        }
        validateQuerySessionId(sessionId);
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            for (Map<String, Object> index : workspaceService.listSessionQueryResultRefs(sessionId)) {
                // Each ref in the index is read in full and filtered by turnId, so the cost grows
                // with the session's total number of results. A non-UUID ref in the index makes
                // the whole call throw IllegalArgumentException.
                Map<String, Object> result = readQueryResult(sessionId, String.valueOf(index.get("ref")));
                if (result != null && turnId.equals(result.get("turnId"))) results.add(result);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list query results: " + e.getMessage(), e);
        }
        return results;
    }

    private static void validateQuerySessionId(String sessionId) {
        // The id must be a single path-segment name. Empty, ".", "..", and any id containing a
        // slash, a backslash or NUL are rejected.
        if (sessionId == null || sessionId.isBlank() || sessionId.equals(".") || sessionId.equals("..")
                || sessionId.indexOf('/') >= 0 || sessionId.indexOf('\\') >= 0 || sessionId.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid sessionId");
        }
    }

    private static void validateQueryResultRef(String ref) {
        try {
            // The string must survive a parse and re-print unchanged. Uppercase hex, or a short
            // form that UUID.fromString accepts, prints differently and is rejected. The parser's
            // own exception is re-thrown with the same message.
            if (ref == null || !UUID.fromString(ref).toString().equals(ref)) {
                throw new IllegalArgumentException("resultRef must be a canonical UUID");
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("resultRef must be a canonical UUID", e);
        }
    }

    /**
     * 扫描缓存中终态且 terminalAt 不晚于 cutoffMillis 的会话 id。terminalAt=null 的会话跳过。
     */
    public List<String> findEvictableTerminalSessionIds(long cutoffMillis) {
        // Example: with a cutoff of 1000, sessions with terminalAt 900 or 1000 qualify, 1001 does
        // not, and a null terminalAt is skipped. Each candidate must also pass isTerminalSession.
        List<String> evictable = new ArrayList<>();
        for (Session session : activeSessions.values()) {
            if (session == null) continue;
            Long terminalAt = session.getTerminalAt();
            if (terminalAt == null) continue;
            if (terminalAt > cutoffMillis) continue;
            if (isTerminalSession(session)) {
                evictable.add(session.getId());
            }
        }
        return evictable;
    }

    /**
     * 从 activeSessions cache 中移除终态会话，只动内存 cache，不动磁盘；
     * 下次 listSessions/getSession 重新从盘加载。
     *
     * <p>并发安全：evict 前在 session.stateLock 内重检 {@link #isTerminalSession}，
     * 防止候选 id 列表已陈旧（会话在扫描后被恢复执行）。</p>
     */
    public void evictSessionFromMemory(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) return;
        Session session = activeSessions.get(sessionId);
        if (session == null) return;
        session.stateLock.lock();
        try {
            // Re-checked under the lock, because the session may have been resumed since the id
            // was collected.
            if (!isTerminalSession(session)) return;
            // Any write made while the session was terminal went out synchronously in persistOnly,
            // so cancelling here drops no terminal state.
            cancelPendingDebouncedWrite(sessionId);
            // The two-argument remove takes out only this exact instance, leaving any session
            // cached again under the same id.
            activeSessions.remove(sessionId, session);
        } finally {
            session.stateLock.unlock();
        }
    }

    // === 内部辅助方法 ===

    private enum PersistMode { SYNC, DEBOUNCED }

    private Session mutateSession(String sessionId, Consumer<Session> mutation) {
        return mutateSession(sessionId, mutation, PersistMode.SYNC);
    }

    private Session mutateSession(String sessionId, Consumer<Session> mutation, PersistMode mode) {
        Session session = getSession(sessionId);
        if (session == null) {
            return null;
        }
        // stateLock 保护 "mutate + stateVersion++ + 写盘" 的整体原子性。
        session.stateLock.lock();
        try {
            // Terminal status is checked before and after the mutation. Only an actual transition
            // into a terminal state forces a synchronous write.
            boolean wasTerminal = isTerminalSession(session);
            mutation.accept(session);
            boolean isTerminalNow = isTerminalSession(session);
            // 切换到终态时强制 SYNC 直写，防止 debounce 未 flush 时进程崩溃致终态丢失。
            // 非终态转换仍尊重调用方的 mode。
            PersistMode effective = (!wasTerminal && isTerminalNow) ? PersistMode.SYNC : mode;
            persistOnly(session, SessionLifecycleEvent.Type.UPDATED, true, effective);
        } finally {
            session.stateLock.unlock();
        }
        // Published after the unlock, so listeners run without the session lock held.
        publishLifecycleEvent(session, SessionLifecycleEvent.Type.UPDATED);
        return session;
    }

    private void persistAndPublish(Session session, SessionLifecycleEvent.Type eventType, boolean touchTimestamp) {
        persistAndPublish(session, eventType, touchTimestamp, PersistMode.SYNC);
    }

    private void persistAndPublish(Session session, SessionLifecycleEvent.Type eventType, boolean touchTimestamp, PersistMode mode) {
        persistOnly(session, eventType, touchTimestamp, mode);
        publishLifecycleEvent(session, eventType);
    }

    private void persistOnly(Session session, SessionLifecycleEvent.Type eventType, boolean touchTimestamp, PersistMode mode) {
        if (session == null) {
            return;
        }
        // touchTimestamp is true for all mutateSession calls and false for creation.
        if (touchTimestamp) {
            session.setUpdatedAt(System.currentTimeMillis());
        }
        // CREATED/UPDATED 递增 stateVersion 并刷新 lastEventAt。
        if (eventType == SessionLifecycleEvent.Type.CREATED
                || eventType == SessionLifecycleEvent.Type.UPDATED) {
            session.setStateVersion(session.getStateVersion() + 1);
            session.setLastEventAt(System.currentTimeMillis());
        }
        // The execution-view projections are synced before any write. A debounced write therefore
        // saves whatever the view holds when it fires.
        eventApplier.syncExecutionViewMetadata(session);
        eventApplier.syncExecutionViewPlanProjection(session);
        // Example: a DEBOUNCED update with a 200 ms window on a running session is scheduled. The
        // same update on a terminal session, or with a window of 0, or with the CREATED type, is
        // saved at once, and any pending delayed write for it is cancelled.
        boolean shouldDebounce = mode == PersistMode.DEBOUNCED
                && eventType == SessionLifecycleEvent.Type.UPDATED
                && persistDebounceMs > 0L
                && !isTerminalSession(session);
        if (shouldDebounce) {
            scheduleDebouncedSave(session);
        } else {
            cancelPendingDebouncedWrite(session.getId());
            saveSession(session);
        }
    }

    /**
     * 调度一次 debounced 落盘；同一 sessionId 已存在待写入则取消旧 future 重新排期。
     * 调度线程不持锁：真正 saveSession 执行时再进入 session.stateLock，与同步写互斥。
     * 回调里只在 {@code pendingDebouncedWrites} 中仍是自身时才移除，
     * 防止 "cancelPendingDebouncedWrite + 新 schedule" 竞态下误删新 future。
     */
    private void scheduleDebouncedSave(Session session) {
        String sessionId = session.getId();
        if (sessionId == null) {
            return;
        }
        // compute makes cancelling the old future and scheduling the new one a single step for
        // each session id.
        pendingDebouncedWrites.compute(sessionId, (id, existing) -> {
            if (existing != null) {
                existing.cancel(false);
            }
            // A one-element array, because the task must compare the map entry with its own
            // future, which exists only after schedule returns.
            ScheduledFuture<?>[] selfRef = new ScheduledFuture<?>[1];
            ScheduledFuture<?> scheduled = persistDebounceScheduler.schedule(() -> {
                // 只有当 pendingDebouncedWrites 里仍是自己时才 remove（防 compute 竞态）
                pendingDebouncedWrites.computeIfPresent(id, (k, v) -> v == selfRef[0] ? null : v);
                // The cached session is read at fire time, so the write includes every mutation
                // made during the window. An evicted or deleted session is skipped.
                Session live = activeSessions.get(id);
                if (live == null) {
                    return;
                }
                live.stateLock.lock();
                try {
                    saveSession(live);
                } catch (Throwable t) {
                    // Failures are logged, not left unseen inside the completed future.
                    log.warn("[SessionManager] debounced save failed for {}: {}", id, t.getMessage());
                } finally {
                    live.stateLock.unlock();
                }
            }, persistDebounceMs, TimeUnit.MILLISECONDS);
            selfRef[0] = scheduled;
            return scheduled;
        });
    }

    private void cancelPendingDebouncedWrite(String sessionId) {
        if (sessionId == null) {
            return;
        }
        ScheduledFuture<?> future = pendingDebouncedWrites.remove(sessionId);
        if (future != null) {
            // cancel(false) does not interrupt a save that is already running. That save holds the
            // session lock, so it finishes before or after the caller's write, never during it.
            future.cancel(false);
        }
    }

    /**
     * flush 所有挂起的 debounced 写入（供停机收尾 / 关键操作前同步落盘）。
     * 重新拿 stateLock 立即 save；任何一条失败只打 WARN 不阻塞其他会话。
     * 本方法不关闭 {@link #persistDebounceScheduler}，关闭由 {@link #shutdown()} 负责。
     */
    public void flushPendingPersistWrites() {
        // Ids are snapshotted first. Writes scheduled while the flush runs stay pending and are
        // not flushed by this call.
        Set<String> ids = new HashSet<>(pendingDebouncedWrites.keySet());
        for (String id : ids) {
            ScheduledFuture<?> f = pendingDebouncedWrites.remove(id);
            if (f != null) {
                f.cancel(false);
            }
            Session s = activeSessions.get(id);
            if (s == null) {
                continue;
            }
            s.stateLock.lock();
            try {
                saveSession(s);
            } catch (Throwable t) {
                log.warn("[SessionManager] flush save failed for {}: {}", id, t.getMessage());
            } finally {
                s.stateLock.unlock();
            }
        }
    }

    /** Spring 容器关停钩子：尽力 flush + shutdown scheduler，防 pending debounce 丢写。 */
    @PreDestroy
    public void shutdown() {
        try {
            flushPendingPersistWrites();
        } finally {
            persistDebounceScheduler.shutdown();
            try {
                // A save that is already running gets up to 2 seconds to finish before the
                // scheduler is forced down.
                if (!persistDebounceScheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                    persistDebounceScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller still sees the interruption.
                Thread.currentThread().interrupt();
                persistDebounceScheduler.shutdownNow();
            }
        }
    }

    private void publishLifecycleEvent(Session session, SessionLifecycleEvent.Type eventType) {
        if (eventType == null) {
            return;
        }
        // Sessions give CREATED, UPDATED and DELETED events their id. KEEPALIVE carries no session
        // id, and other types publish nothing.
        if (eventType == SessionLifecycleEvent.Type.CREATED) {
            sessionEventPublisher.publishCreated(session.getId());
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.UPDATED) {
            sessionEventPublisher.publishUpdated(session.getId());
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.DELETED) {
            sessionEventPublisher.publishDeleted(session.getId());
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.KEEPALIVE) {
            sessionEventPublisher.publish(SessionLifecycleEvent.keepalive());
        }
    }

    private void recordPlanVersion(Session session, ExecutionPlan plan, String action) {
        if (plan == null) {
            return;
        }

        Map<String, Object> version = new LinkedHashMap<>();
        // The version is one more than getPlanVersionCount(); for example, with 3 recorded
        // versions the new entry is version 4. The snapshot stores the approval status at
        // recording time.
        version.put("version", session.getPlanVersionCount() + 1);
        version.put("action", action);
        version.put("timestamp", System.currentTimeMillis());
        version.put("planSnapshot", plan.toMap());
        version.put("planApprovalStatus", session.getPlanApprovalStatus());
        session.addPlanVersion(version);
        log.debug("[SessionManager] Plan version recorded: v{}, action={}", version.get("version"), action);
    }

    private void applyExecutionEvent(Session session, String type, Map<String, Object> rawData) {
        eventApplier.applyExecutionEvent(session, type, rawData);
    }

    private boolean isTerminalSession(Session session) {
        return SessionStateSupport.isTerminalSession(session);
    }

    private String firstNonBlankString(Object... candidates) {
        return SessionStateSupport.firstNonBlankString(candidates);
    }

    private Object deepCopyObject(Object value) {
        return SessionStateSupport.deepCopyObject(value);
    }

    private String generateSessionId(String type) {
        LocalDateTime now = LocalDateTime.now();
        String datePart = now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String timePart = now.format(DateTimeFormatter.ofPattern("HHmm"));
        // The date and time parts come from the local clock and zone. The suffix is the first 8
        // hex characters of a random UUID.
        return type + "-" + datePart + "-" + timePart + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private Map<String, Object> buildFullSessionPayload(Session session) {
        // Builds on the live payload and adds the full message history merged with the archives,
        // the plan versions, and the archived execution view, which is preferred over the
        // in-memory one.
        Map<String, Object> payload = session.toLivePayload();
        payload.put("detailStatus", "full");
        payload.put("messageCount", session.getMessageCount());
        payload.put("messages", getMessages(session.getId()));
        payload.put("planVersions", getPlanVersions(session.getId()));
        try {
            Map<String, Object> archivedExecutionView = workspaceService.loadSessionExecutionView(session.getId());
            payload.put("executionView", archivedExecutionView != null
                    ? deepCopyObject(archivedExecutionView)
                    : deepCopyObject(session.getExecutionView()));
        } catch (Exception e) {
            log.debug("[SessionManager] Failed to load execution view archive for session {}: {}", session.getId(), e.getMessage());
            payload.put("executionView", deepCopyObject(session.getExecutionView()));
        }
        return payload;
    }

    private void saveSession(Session session) {
        // Without a persistence service, saves do nothing and loads return null, so getSession
        // finds only sessions created in this process.
        if (persistenceService != null) {
            persistenceService.saveSession(session);
        }
    }

    private Session loadSession(String sessionId) {
        if (persistenceService != null) {
            return persistenceService.loadSession(sessionId);
        }
        return null;
    }
}

package com.mivelor.server.agent;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import com.mivelor.server.repository.ImportTaskRepository;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);

    private final AgentEngine agentEngine;
    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;

    @Autowired
    private AgentEventBuffer eventBuffer;

    @Autowired(required = false)
    private EventEmitterRegistry eventEmitterRegistry;

    @Autowired
    private BufferedExecutionEventForwarder eventForwarder;

    @Autowired(required = false)
    @Qualifier("sseHeartbeatExecutor")
    private ScheduledExecutorService heartbeatExecutor;

    @Autowired(required = false)
    @Lazy
    private CodingJobService codingJobService;

    @Autowired(required = false)
    private AsyncQueryRegistry asyncQueryRegistry;

    @Value("${agent.sse.heartbeat-interval-seconds:15}")
    private long heartbeatIntervalSeconds;

    @Value("${agent.runtime-events.replay-max-events:1000}")
    private int runtimeReplayMaxEvents = 1000;

    @Value("${agent.runtime-events.replay-max-bytes:4194304}")
    private long runtimeReplayMaxBytes = 4 * 1024 * 1024;

    @Value("${agent.runtime-events.pending-live-max-events:1000}")
    private int runtimePendingLiveMaxEvents = 1000;

    @Value("${agent.runtime-events.pending-live-max-bytes:8388608}")
    private long runtimePendingLiveMaxBytes = 8 * 1024 * 1024;

    @Autowired(required = false)
    private ImportTaskRepository importTaskRepository;

    /**
     * 连接或重连到运行时事件流（SSE）。
     * since 参数用于增量补发，传 0 表示从头消费缓冲区。
     */
    public SseEmitter runtimeEvents(String sessionId,
                                     int since,
                                     HttpServletResponse httpResponse) {
        // 关闭反向代理的响应缓冲
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createRuntimeEventsEmitter();
        AtomicBoolean detached = new AtomicBoolean(false);
        Runnable[] unsubscribeRef = new Runnable[]{ () -> {} };
        Runnable[] closeRef = new Runnable[]{ () -> {} };
        ScheduledFuture<?>[] heartbeatRef = new ScheduledFuture<?>[1];
        SerializedSseWriter serializedWriter = createSerializedSseWriter(emitter, (eventType, error) -> {
            if (error instanceof IOException ioException && isExpectedClientDisconnect(ioException)) {
                log.debug("[Agent] Client disconnected while sending runtime event {}: {}", eventType, describeError(ioException));
            } else if (error != null) {
                log.warn("[Agent] Failed to send runtime event {}: {}", eventType, describeError(error));
            }
            closeRef[0].run();
        });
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
        // Starts at since - 1 so that an event whose seq equals since still counts as unsent. With
        // since = 0 the first forwarded seq must be at least 0.
        final AtomicInteger highestSentSeq = new AtomicInteger(since - 1);
        final AtomicBoolean recoveryRequired = new AtomicBoolean(false);
        final String[] recoveryReason = new String[]{null};
        final boolean[] replaying = new boolean[]{true};
        final boolean[] terminalSeen = new boolean[]{false};

        // Subscribe before reading the replay window, so that no event published between the read
        // and the subscription is lost. Events seen in both places are dropped later by comparing
        // their seq with highestSentSeq.
        unsubscribeRef[0] = eventBuffer.subscribe(sessionId, rawEvent -> {
            synchronized (replayMonitor) {
                if (detached.get() || recoveryRequired.get()) {
                    return;
                }
                // While the replay is running, live events are only queued. If the pending queue
                // would pass either the event-count or byte budget, the stream switches to
                // snapshot recovery and no further events are queued.
                if (replaying[0]) {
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
                // After the replay, live events whose seq is at or below the highest sent seq were
                // already delivered by the replay or pending drain, and are skipped. Events
                // without a numeric seq are always sent.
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
                // A complete or error event ends the turn. The emitter completes only after the
                // writes already queued have flushed.
                if (isTurnTerminalStreamEvent(rawEvent)) {
                    serializedWriter.completeAfterPendingWrites();
                }
            }
        });

        // since is clamped to 0, so a negative value reads from the start of the buffer, just as 0
        // does.
        AgentEventBuffer.ReplayWindow replayWindow = eventBuffer.readReplayWindow(sessionId, Math.max(0, since));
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
                // Adds up the UTF-8 size of the serialized events. The first event that pushes the
                // total past runtimeReplayMaxBytes stops the check.
                if (replayBytes > runtimeReplayMaxBytes) {
                    recoveryRequired.set(true);
                    recoveryReason[0] = "replay_byte_budget_exceeded";
                    break;
                }
            }
        }
        if (!recoveryRequired.get()) {
            for (Map<String, Object> rawEvent : replayWindow.events()) {
                // recoveryRequired can flip mid-replay because of a pending-queue overflow in the
                // subscriber. The replay then stops and the snapshot takes over.
                if (detached.get() || recoveryRequired.get()) {
                    break;
                }
                Object replaySeq = rawEvent.get("seq");
                // highestSentSeq is raised before the send, so a concurrent live event with the
                // same seq is treated as delivered.
                if (replaySeq instanceof Number n) {
                    highestSentSeq.accumulateAndGet(n.intValue(), Math::max);
                }
                if (!sendRawBufferedEvent(serializedWriter, rawEvent)) {
                    close.run();
                    return emitter;
                }
            }
        }
        // Draining and clearing replaying[0] happen under the same monitor the subscriber uses. No
        // live event can then slip between the drain and the switch to direct sending.
        synchronized (replayMonitor) {
            if (detached.get() || recoveryRequired.get()) {
                // recovery 路径由后面的 sendAuthoritativeRuntimeRecovery 处理；detach 后不再写。
            } else {
                // Live events may have been queued out of seq order. Events without a numeric seq
                // sort first.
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
                replaying[0] = false;
                // The terminal check looks at both the replay window and the drained queue. Either
                // way the turn is already over, so the stream completes.
                if (replayedTerminal(replayWindow.events()) || terminalSeen[0]) {
                    serializedWriter.completeAfterPendingWrites();
                }
            }
        }
        // Runs outside the monitor. Live events are ignored from here on because recoveryRequired
        // stays true.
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
        AgentEventBuffer.MaterializedSnapshot snapshot = eventBuffer.captureMaterializedSnapshot(sessionId);
        Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
        // A missing session manager, missing session, or null payload all lead to the
        // non-retryable error event.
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
        // Example: snapshot sequence 41 tells the client that the next live event it should expect
        // has seq 42.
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
     * Counts UTF-8 bytes without building an encoded copy of the string. A valid surrogate pair
     * counts as 4 bytes and uses two chars. A lone surrogate counts as 3 bytes.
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

    private static boolean isTurnTerminalStreamEvent(Map<String, Object> event) {
        Object type = event.get("type");
        // agent_suspended is left out here, unlike in trackTerminalEvents. A suspension does not
        // complete the SSE stream.
        return "complete".equals(type) || "error".equals(type);
    }

    /**
     * 向会话的事件缓冲区发送一个事件。
     */
    private void emitToBuffer(String sessionId, String type, Object data) {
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
                    // Events with no type are dropped and not forwarded to the buffer.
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
                // When a registry exists, events from the resumed run go through resumeEmitter,
                // which marks terminalEmitted.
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
                // This error event counts as the terminal event, so the backstop does not add a
                // complete after it.
                emitToBuffer(id, "error",
                        Map.of("error", t.getMessage() != null ? t.getMessage() : "会话恢复失败",
                                "errorClass", t.getClass().getName()));
                terminalEmitted.set(true);
            } finally {
                try {
                    // endContinuation runs in the inner finally, so the lease is returned even if
                    // the backstop throws.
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
        AgentRuntimeControl lease = agentEngine.tryBeginContinuation(id);
        if (lease == null) {
            return false; // 续接租约已被占用
        }
        // A loop that is already running and not retiring owns the session. The lease just taken
        // is released at once.
        if (agentEngine.hasNonRetiringLoop(id)) {
            agentEngine.endContinuation(id, lease);
            return false;
        }
        boolean submitted = submitBufferedAgentRequest(id, true,
                buildResumeRunnable(id, null, lease));
        if (!submitted) {
            // If the task is rejected, the runnable never runs and never reaches its finally, so
            // the lease is returned here instead.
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
            // Only sessions whose run state is waiting_analysis get a resume. Other sessions stay
            // in the registry's list and are looked at again on the next scan.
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
            // A task counts as live unless its status is completed or failed. Unknown ids count as
            // not live.
            return taskIds.stream().anyMatch(taskId -> importTaskRepository.findById(taskId)
                    .map(task -> !"completed".equals(task.getStatus()) && !"failed".equals(task.getStatus()))
                    .orElse(false));
        });
    }

    @PostConstruct
    void registerCodingJobLiveProbe() {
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
        // The candidates are cleared as they are read, so each boot candidate is submitted at most
        // once.
        List<String> candidates = sessionManager.getAndClearBootResumeCandidates();
        for (String id : candidates) {
            boolean submitted = submitBootResume(id);
            log.info("[Agent] Boot auto-resume: session={} submitted={}", id, submitted);
        }
    }

    @PostConstruct
    void reconnectBootAsyncQueries() {
        for (String id : sessionManager.getAndClearBootAsyncResumeCandidates()) {
            int restored = agentEngine.reconnectAsyncQueriesFromLastCheckpoint(id);
            if (restored > 0) {
                log.info("[Agent] Boot async SQL polling reconnected: session={} entries={}", id, restored);
            } else {
                // If no entries could be reconnected, the session is paused rather than left
                // waiting on a poll that will never come.
                sessionManager.updateSession(id, "interrupted", Map.of("runState", "paused"));
                log.warn("[Agent] Boot async SQL reconnect unavailable; session paused for manual recovery: {}", id);
            }
        }
    }

    /**
     * 续接是否因另一个续接正在执行而被推迟（错误串为 resume_in_progress）。
     */
    private boolean isDeferredResume(AgentRuntimeResult result) {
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
        // Runs at most once for each terminalEmitted flag, because it sets the flag on its way
        // out.
        if (terminalEmitted.get()) return;
        // If the request was absorbed into a running loop, that loop sends the terminal event.
        // This applies only when nothing was thrown.
        if (cause == null && runtimeResult != null && runtimeResult.isAbsorbedByActiveLoop()) {
            log.info("[Agent] Backstop skipped: request absorbed into a running loop which owns the terminal event, sessionId={}", sessionId);
            return;
        }
        String causeMsg;
        if (cause != null) {
            String msg = cause.getMessage();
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
        if (!submitted) {
            // A rejected submission frees the confirmation claim and the lease, so the
            // confirmation can be resolved again.
            pendingConfirmationStore.releaseResolutionClaim(confirmationId);
            agentEngine.endContinuation(sessionId, continuationControl);
        }
        return submitted;
    }
}

package com.mivelor.server.agent;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionPurgeService;
import com.mivelor.server.agent.session.SessionStateSupport;
import com.mivelor.server.agent.skills.builtin.AigcToolFamily;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import jakarta.servlet.http.HttpServletResponse;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);

    // engine — Agent 引擎，ReAct 循环核心执行器
    private final AgentEngine agentEngine;

    // sessionManager — 会话管理器，处理会话 CRUD
    private final SessionManager sessionManager;

    // pendingConfirmationStore — 待确认项存储，存储待确认的写操作和计划审批
    private final PendingConfirmationStore pendingConfirmationStore;

    private final AuditTrailService auditTrailService;

    private static final class EmitterHandle {
        final SseEmitter emitter;
        final SerializedSseWriter writer;
        final String sessionId;
        final long createdAt;
        final AtomicBoolean closed;
        final AtomicBoolean paddingSent;
        final AtomicInteger heartbeatFailures;
        volatile ScheduledFuture<?> heartbeatTask;

        EmitterHandle(SseEmitter emitter, String sessionId,
                      SerializedSseWriter.SendErrorHandler errorHandler) {
            this.createdAt = System.currentTimeMillis();
            this.closed = new AtomicBoolean(false);
            this.paddingSent = new AtomicBoolean(false);
            this.heartbeatFailures = new AtomicInteger(0);
            this.emitter = emitter;
            this.sessionId = sessionId;
            this.writer = new SerializedSseWriter(emitter, errorHandler);
        }

        boolean isActive() {
            return !closed.get();
        }

        /**
         * Returns true only for the first caller. The heartbeat is cancelled without interrupting,
         * and only by that first caller, so closing twice is harmless.
         */
        boolean markClosed() {
            boolean first = closed.compareAndSet(false, true);
            if (first && heartbeatTask != null) {
                heartbeatTask.cancel(false);
            }
            return first;
        }
    }

    private final Map<String, EmitterHandle> activeHandles = new ConcurrentHashMap<>();
    private final Map<SseEmitter, EmitterHandle> emitterHandles = new ConcurrentHashMap<>();

    // eventBuffer — 事件缓冲区
    @Autowired
    private AgentEventBuffer eventBuffer;

    private final Set<ExecutionAnchor> cancelledExecutionAnchors = ConcurrentHashMap.newKeySet();
    // eventEmitterRegistry — 事件发射器注册表（可选依赖）
    @Autowired(required = false)
    private EventEmitterRegistry eventEmitterRegistry;

    // backgroundProcessRegistry — 后台进程注册表，删除会话时级联清理
    @Autowired(required = false)
    private BackgroundProcessRegistry backgroundProcessRegistry;

    @Autowired(required = false)
    private MessageCompactionService messageCompactionService;

    @Autowired(required = false)
    private SessionPurgeService sessionPurgeService;

    private record ExecutionAnchor(String sessionId, String responseAnchorId) {
    }

    public ResponseEntity<Map<String, Object>> deleteSession(String id) {
        agentEngine.interrupt(id);

        // 级联清理：杀死该会话关联的所有后台进程
        if (backgroundProcessRegistry != null) {
            int killed = backgroundProcessRegistry.cleanupSession(id);
            if (killed > 0) {
                log.info("[AgentController] deleteSession killed {} background processes for session {}", killed, id);
            }
        }

        // Removing the handle from activeHandles first ensures only one caller closes it. The
        // handle is then dropped from emitterHandles too, so both maps stay in step.
        EmitterHandle handle = activeHandles.remove(id);
        if (handle != null) {
            handle.markClosed();
            emitterHandles.remove(handle.emitter);
            handle.writer.close();
        }

        boolean diskDeleted;
        // When the purge service is present it is used alone and its result is reported as
        // success; the fallback clears each store itself and reports only the session-manager
        // delete result.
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
        if (responseAnchorId == null || responseAnchorId.isBlank()) {
            return interruptSessionNow(id);
        }
        // The anchor is recorded as cancelled before the current-anchor check, so a turn with this
        // anchor that is accepted later is still dropped by skipCancelledAcceptedExecution even if
        // it has not yet become the session's current anchor.
        markExecutionAnchorCancelled(id, responseAnchorId);
        Session session = sessionManager.getSession(id);
        // The running execution is interrupted only when the anchor matches the current one and
        // the status is not terminal; otherwise the reply is success with interrupted=false.
        if (session == null || !responseAnchorId.equals(session.getCurrentResponseAnchorId())
                || isTerminalSessionStatus(session.getStatus())) {
            return ResponseEntity.ok(Map.of("success", true, "interrupted", false));
        }
        interruptSessionNow(id);
        return ResponseEntity.ok(Map.of("success", true, "interrupted", true));
    }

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

    private static boolean isTerminalSessionStatus(String status) {
        return "completed".equals(status) || "failed".equals(status) || "interrupted".equals(status);
    }

    private void markExecutionAnchorCancelled(String sessionId, String responseAnchorId) {
        cancelledExecutionAnchors.add(new ExecutionAnchor(sessionId, responseAnchorId));
        // Keeps at most 1024 cancelled anchors. Entries are dropped in the set's iteration order,
        // which for a concurrent key set is not insertion order, so any anchor may be evicted once
        // the limit is passed.
        while (cancelledExecutionAnchors.size() > 1024) {
            Iterator<ExecutionAnchor> iterator = cancelledExecutionAnchors.iterator();
            // Another thread may have emptied the set between size() and iterator(), so this stops
            // the loop instead of calling next() on an empty iterator.
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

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
     * Returns true and writes a terminal "complete" event marked user_aborted when the turn's
     * anchor was cancelled before it started; terminalEmitted is set so the caller does not emit a
     * second terminal event.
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
        Session session = sessionManager.resumeSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // A null control means another continuation already holds this session, so the reply is
        // 409 with RESUME_IN_PROGRESS. Every later early return must call endContinuation, or the
        // session stays locked.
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

        // The checkpoint id is consumed before submitting; if the executor rejects the task it is
        // put back below, so a later explicit resume can still use it.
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
        // A checkpoint id means a checkpoint resume; null means a plain resume from the
        // interrupted state.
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
        String message = request.get("message");
        if (message == null || message.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "message is required"));
        }
        String responseAnchorId = request.get("responseAnchorId");
        // A non-blank anchor becomes the session's current anchor before injecting, so a later
        // anchored interrupt matches this turn.
        if (responseAnchorId != null && !responseAnchorId.isBlank()) {
            sessionManager.updateSession(id, null, Map.of("currentResponseAnchorId", responseAnchorId));
        }

        String clientUserMessageId = sanitizeClientMessageId(request.get("userMessageId"));
        Map<String, Object> userMsgMetadata = clientUserMessageId != null ? Map.of("id", clientUserMessageId) : null;

        // 无活跃循环时直接写入消息，避免消息丢失
        boolean hasActiveLoop = agentEngine.hasActiveLoop(id);
        // With no active loop the message is stored as a plain user message so it is not lost. The
        // reason is NO_ACTIVE_RUN when the session status is terminal and STALE_RUNNING otherwise;
        // nextEventSeq is 0 when there is no event buffer.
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

        // The sequence number is read before injecting, so the client can resume the event stream
        // from the first event the injection causes.
        int nextSeq = eventBuffer != null ? eventBuffer.getNextSeq(id) : 0;
        boolean injected = agentEngine.injectMessage(id, message);
        // Stored with a "[User Steering] " prefix even when the engine refuses the injection; the
        // reply then says LOOP_RETIRING.
        sessionManager.addMessage(id, "user", "[User Steering] " + message);
        if (!injected) {
            return ResponseEntity.ok(Map.of("success", true, "injected", false,
                    "reason", "LOOP_RETIRING", "nextEventSeq", nextSeq));
        }
        return ResponseEntity.ok(Map.of("success", true, "injected", true, "nextEventSeq", nextSeq));
    }

    /**
     * Unlike isTerminalSessionStatus, this also counts "cancelled" and "stopped_early" as terminal
     * and leaves out "interrupted", so an interrupted session gives STALE_RUNNING.
     */
    private static boolean isTerminalStatus(String status) {
        return status != null && ("completed".equals(status) || "failed".equals(status)
                || "cancelled".equals(status) || "stopped_early".equals(status));
    }

    // chat — 发送消息到 Agent 进行一轮 ReAct 交互
    public SseEmitter chat(String sessionId, String message, HttpServletResponse httpResponse) {
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createChatEmitter();
        EmitterHandle handle = configureEmitter(sessionId, emitter);
        ensureMetricsSessionRegistered(sessionId);

        submitAgentRequest(sessionId, handle, false, () -> {
            try {
                sendEvent(emitter, "user_message", Map.of("content", message));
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
                // On error the handle is marked closed before completing, which also cancels its
                // heartbeat task; the success path completes without marking it closed.
                handle.markClosed();
                handle.writer.completeAfterPendingWrites();
            }
        });

        return emitter;
    }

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
        // The first non-blank of: execution-view finalSummary, latest progress summary, the
        // session result, then the fallback.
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
            // If resolveAndClaim throws, the continuation control begun above is ended before
            // rethrowing; otherwise tryBeginContinuation would keep returning null and every later
            // resume or confirm would get RESUME_IN_PROGRESS.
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
        // A false continuationClaimed means another request already owns the continuation, so this
        // call ends its own control and answers with alreadyResolved=true and resumed=false
        // without touching the session.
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
            // The always-allow grant is recorded only on the request that resolved the
            // confirmation just now, with approval, for a tool confirmation with a sessionId;
            // repeated or late confirm calls never add grants.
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
                    // A reason saved on the confirmation wins over the reason in this request.
                    String decisionReason = confirmation.get("reason") instanceof String saved ? saved : reason;
                    if (!resolvedApproved) {
                        agentEngine.recordAcceptanceFeedback(sessionId, confirmationId, decisionReason);
                    }
                    // Accept or reject is applied when this call resolved it, or when the session
                    // still lists the confirmation as pending, so a retried request can finish a
                    // transition an earlier call left undone.
                    if (resolution.resolvedNow()
                            || session != null && session.getPendingConfirmationIds().contains(confirmationId)) {
                        session = resolvedApproved ? sessionManager.acceptResult(sessionId, confirmationId)
                                : sessionManager.rejectAcceptance(sessionId, confirmationId, decisionReason);
                    }
                } else {
                    // Session state and checkpoint change only on the first resolution, but the
                    // resume is submitted in either case, since the claim above ensures only one
                    // caller reaches this point.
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
                    resumeAccepted = submitBufferedConfirmationResume(sessionId, confirmationId, resolvedApproved,
                            resolvedApproved ? null : reason, continuationControl);
                }
            }
            // The claim is committed for acceptance confirmations regardless of resumeAccepted,
            // since they never submit a continuation; for other types it is committed only when
            // the executor accepted the resume. A null sessionId never commits, so the finally
            // block releases the claim.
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
            // Runs on every exit from the try, including exceptions: if the claim was not
            // committed, the resolution claim is released and the continuation control is ended so
            // a later confirm request can claim again instead of seeing it as taken.
            if (!claimCommitted) {
                pendingConfirmationStore.releaseResolutionClaim(confirmationId);
                if (continuationControl != null) {
                    agentEngine.endContinuation(String.valueOf(confirmation.get("sessionId")), continuationControl);
                }
            }
        }
    }
}

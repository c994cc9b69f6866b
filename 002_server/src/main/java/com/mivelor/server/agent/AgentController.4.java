package com.mivelor.server.agent;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.PlanDiffCalculator;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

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

    private final AgentEngine agentEngine;
    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final AuditTrailService auditTrailService;

    private static final class EmitterHandle {
        final SseEmitter emitter;
        final SerializedSseWriter writer;
        final String sessionId;
        final long createdAt = System.currentTimeMillis();
        final AtomicBoolean closed = new AtomicBoolean(false);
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
         * Only the first caller wins the compare-and-set and cancels the heartbeat; later calls
         * return false, so close handling runs once even if the stream ends and errors at the same
         * time.
         */
        boolean markClosed() {
            boolean first = closed.compareAndSet(false, true);
            if (first && heartbeatTask != null) {
                // Passing false lets an in-flight heartbeat finish instead of interrupting it
                // partway through a write.
                heartbeatTask.cancel(false);
            }
            return first;
        }
    }

    public ResponseEntity<Map<String, Object>> answerClarification(
            String id,
            Map<String, String> request
    ) {
        // A missing answer key passes null to resolveClarification.
        String answer = request.get("answer");
        Session session = sessionManager.resolveClarification(id, answer);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Map.of throws on null values, so this response assumes the resolved session has a
        // non-null goal.
        return ResponseEntity.ok(Map.of(
            "success", true,
            "resumeExecution", true,
            "goal", session.getGoal(),
            "session", toFullSessionPayload(session)
        ));
    }

    public ResponseEntity<Map<String, Object>> approvePlan(String id) {
        Session session = sessionManager.approvePlan(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        agentEngine.savePhaseCheckpoint(id, "plan_approved");
        auditTrailService.recordPlanEvent(id, "approved",
                session.getPlan() != null ? session.getPlan().getId() : null);

        // If no plan exists, Map.of gets a null value and throws.
        return ResponseEntity.ok(Map.of(
            "success", true,
            "plan", session.getPlan() != null ? session.getPlan().toMap() : null,
            "checklist", session.getChecklist(),
            "session", toFullSessionPayload(session)
        ));
    }

    public ResponseEntity<Map<String, Object>> rejectPlan(String id, Map<String, String> request) {
        // A missing body is allowed here and rejects with a null reason.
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
        // A reason that is not a String makes this cast throw; a feedbackPoints value that is not
        // a list is treated as absent.
        String rejectionReason = body != null ? (String) body.get("reason") : null;
        @SuppressWarnings("unchecked")
        List<String> feedbackPoints = body != null && body.get("feedbackPoints") instanceof List
                ? (List<String>) body.get("feedbackPoints") : null;

        // Reject the plan / acceptance
        String phase = body != null ? (String) body.getOrDefault("phase", "plan") : "plan";
        // Acceptance feedback goes into the conversation as a user message before the reset; for
        // both phases the plan is rejected and the session is prepared for replanning.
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
        // The handle wraps the emitter in a serialized writer, so events from the engine thread
        // and heartbeats are not interleaved on the stream.
        EmitterHandle replanHandle = configureEmitter(id, emitter);
        // The last flag marks this request as a replan; if the executor refuses it, the same
        // handle is closed through handleRejectedAgentRequest below.
        boolean submitted = submitAgentRequest(id, replanHandle, true, () -> {
            try {
                Consumer<Map<String, Object>> replanEmitter = event -> {
                    String evtType = String.valueOf(event.getOrDefault("type", "event"));
                    Object evtData = event.get("data");
                    sendEvent(emitter, evtType, evtData);
                };

                // Without a registry, replan still runs but engine events are not forwarded to
                // this stream; only replan_result or error is sent.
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
                // A null exception message is replaced with fixed text, because Map.of rejects
                // null values.
                sendEvent(emitter, "error", Map.of("error", e.getMessage() != null ? e.getMessage() : "Replan failed"));
            } finally {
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
        Session session = sessionManager.revisePlan(id, revisionRequest);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Re-run planning with the updated goal to generate a revised plan
        ExecutionPlan draftPlan = agentEngine.createDraftPlan(id, session.getGoal());
        // When no draft plan is produced, the call still reports success, with an empty plan and
        // checklist.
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
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Map.of rejects null values; a session may have no plan yet
        Map<String, Object> payload = new LinkedHashMap<>();
        // Falls back from the approved plan to the draft plan, so a session that is still in
        // planning shows its draft.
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
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        // Pausing is only a request; the engine pauses after the current step, so the run state
        // changes later.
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
        // Only an existing step that is not pending is refused here; an unknown step id passes
        // through and is left to skipStep, whose failure shows up as a null result.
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

        // afterStepId may be null; what that position means is up to insertStep.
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
        // A null result covers both an unknown session and one that is not paused for editing, so
        // both get 400 rather than 404.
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
        Session session = sessionManager.getSession(id);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        List<Map<String, Object>> versions = sessionManager.getPlanVersions(id);
        // Versions are 1-based: with 3 stored versions, only 1 through 3 are accepted, and version
        // n is read from index n-1.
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

        // from and to may be equal or in reverse order; both are passed through unchanged.
        Map<String, Object> diff = PlanDiffCalculator.computeDiff(beforeSnapshot, afterSnapshot);
        return ResponseEntity.ok(Map.of("diff", diff, "fromVersion", fromVersion, "toVersion", toVersion));
    }

    /**
     * 获取审计事件
     */
    public ResponseEntity<Map<String, Object>> getAuditEvents(String id) {
        return ResponseEntity.ok(Map.of("events", auditTrailService.getEvents(id)));
    }

    @Autowired(required = false)
    private EventEmitterRegistry eventEmitterRegistry;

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
        // Both approve and reject build the same decision map, so confirmTool is the only path
        // that resolves confirmations.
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

        // A null control means another continuation already holds this session, so the request is
        // refused with 409 rather than starting a second resume.
        AgentRuntimeControl continuationControl = agentEngine.tryBeginContinuation(id);
        if (continuationControl == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                "success", false,
                "resumed", false,
                "reason", "RESUME_IN_PROGRESS"
            ));
        }
        // Until set true, the finally block hands the claimed continuation back through
        // endContinuation; only a successfully submitted resume task keeps it and becomes
        // responsible for ending it.
        boolean continuationSubmitted = false;
        try {
            // Checked after the continuation is claimed, so returning here still releases the
            // claim in the outer finally.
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
            // Iterates over a copy because rejecting an acceptance can change the session's
            // pending confirmation ids while the loop runs.
            for (String confirmationId : List.copyOf(session.getPendingConfirmationIds())) {
                Map<String, Object> pending = pendingConfirmationStore.get(confirmationId);
                if (pending == null || !"acceptance_required".equals(pending.get("type"))) {
                    continue;
                }
                // The claim makes this caller the only one allowed to act on the decision; a
                // confirmation already resolved elsewhere yields a 409 without touching session
                // state.
                PendingConfirmationStore.Resolution resolution =
                        pendingConfirmationStore.resolveAndClaim(confirmationId, false, null, feedback);
                if (!resolution.continuationClaimed()) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                        "success", false,
                        "resumed", false,
                        "reason", "ACCEPTANCE_ALREADY_RESOLVED"
                    ));
                }
                // If recording feedback or updating the session throws, the claim is released so
                // the confirmation is not left claimed with no continuation behind it.
                boolean decisionCommitted = false;
                try {
                    // Prefers the reason the store actually saved with the resolution, so the
                    // audit feedback and session message match the stored decision; it falls back
                    // to the request feedback.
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
            // With no acceptance confirmation to reject, the feedback is still recorded under a
            // freshly generated id so it is not lost.
            if (!rejectedPendingAcceptance) {
                agentEngine.recordAcceptanceFeedback(id, UUID.randomUUID().toString(), feedback);
            }
            // The user message is only added here when nothing was rejected, so feedback is not
            // written into the conversation twice.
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
                // A rejected submission leaves continuationSubmitted false, so the finally block
                // ends the continuation and reports 503.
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

}

package com.mivelor.server.agent.core;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.planning.DraftPlanPreparation;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.workspace.WorkspaceService;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final LLMClient llmClient;
    private final WorkspaceService workspaceService;
    private final SessionManager sessionManager;
    private final AgentAdvancedConfig advancedConfig;
    private final FastRequestRouter fastRequestRouter;
    private final AgentSessionState state;
    private final CheckpointManager checkpointManager;
    @Autowired(required = false)
    private StudioSdkMessageStore studioSdkMessageStore;

    private final ExecutionContextBuilder executionContextBuilder;
    private final ChecklistSyncService checklistSyncService;
    private final GenericPlanBuilder genericPlanBuilder;
    private final PlanOptimizer planOptimizer;
    private final SemanticPlanRouter semanticPlanRouter;
    private final PlanGenerator planGenerator;
    private MessageStore messageStore;

    /**
     * Persists queued injected user messages that the turn did not consume, and reports
     * them to the caller as pending user input.
     *
     * @return the number of messages successfully persisted-and-removed (the rest stay queued)
     */
    int drainAndPersistPendingMessages(String sessionId,
                                       AgentRuntimeControl control,
                                       EventEmitterRegistry eventEmitterRegistry) {
        if (control == null || !control.hasUserMessages()) {
            return 0;
        }
        // CRITICAL: dequeue ONLY when we can durably land each message.
        // Polling a message here removes it from the in-memory queue — if we then fail to persist it,
        // it's silently lost. So: if there's no message store, or an append fails, we STOP draining
        // and leave the rest queued for a later turn.
        if (studioSdkMessageStore == null && messageStore == null) {
            // Only the size is read here; nothing is polled, so every message stays queued for a
            // later turn.
            int stuck = control.userMessageQueueSize();
            log.warn("[AgentEngine] message store is unavailable — {} injected user message(s) for session {} left in queue untouched (dequeuing them would drop them)", stuck, sessionId);
            // They're still pending — tell the UI so it can mark them "待发送"
            // instead of showing a silently-consumed message.
            emitPendingUserInput(eventEmitterRegistry, sessionId, 0, stuck);
            return 0;
        }
        int persistedCount = 0;
        while (true) {
            String pendingMsg;
            try {
                // Zero timeout makes this a non-blocking poll, so an empty queue returns null at
                // once instead of holding the turn open.
                pendingMsg = control.pollUserMessage(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // Restore the interrupt flag so callers still see the interruption; messages not
                // yet polled stay queued.
                Thread.currentThread().interrupt();
                break;
            }
            if (pendingMsg == null) {
                break; // queue drained
            }
            try {
                // The Studio store takes precedence over the generic store when both exist, so
                // sequence ids come from one source per session.
                long seq = studioSdkMessageStore != null
                        ? studioSdkMessageStore.nextStudioSequenceId(sessionId)
                        : messageStore.nextSequenceId(sessionId);
                appendControlMessage(sessionId, Message.user(
                        "[User Steering] " + pendingMsg, seq));
                persistedCount++;
                log.info("[AgentEngine] Persisted unconsumed injected user message for session {} ({} chars)",
                        sessionId, pendingMsg.length());
            } catch (Exception persistErr) {
                // Cannot safely land this one → put it back and stop so it drains on a later turn.
                control.offerUserMessage(pendingMsg);
                log.warn("[AgentEngine] Failed to persist unconsumed injected message for session {}: {} — re-queued it and stopped draining", sessionId, persistErr.getMessage());
                break;
            }
        }

        // Read the queue size after draining so the count covers both messages never polled and
        // any that were re-queued after a failed append.
        int unpersistedCount = control.userMessageQueueSize();
        // No event when nothing was persisted and nothing remains, so a turn with an already-empty
        // queue stays silent.
        if (persistedCount > 0 || unpersistedCount > 0) {
            log.info("[AgentEngine] Turn finished for session {}: persisted {} / still pending {} injected user message(s)",
                    sessionId, persistedCount, unpersistedCount);
            emitPendingUserInput(eventEmitterRegistry, sessionId, persistedCount, unpersistedCount);
        }
        return persistedCount;
    }

    private void emitPendingUserInput(EventEmitterRegistry registry,
                                      String sessionId,
                                      int persistedCount,
                                      int unpersistedCount) {
        // Without a registry the event is dropped; the drain result itself is unaffected.
        if (registry == null) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        // pendingCount carries the persisted count, not the still-queued count; unpersistedCount
        // holds the messages still in the queue.
        payload.put("pendingCount", persistedCount);
        payload.put("sessionId", sessionId);
        payload.put("persisted", persistedCount > 0);
        payload.put("unpersistedCount", unpersistedCount);
        // The hint depends only on whether anything is still unpersisted. For example, 2 persisted
        // and 1 stuck produces the resend hint with count 1.
        payload.put("hint", unpersistedCount > 0
                ? "有 " + unpersistedCount + " 条用户消息未能落库，需重发；已落库的可由下一轮 execute 处理"
                : "前端可自动发起下一轮 execute 处理已落库的用户消息");
        registry.emit("pending_user_input_detected", payload);
    }

    public boolean isConfigured() {
        return llmClient.isConfigured();
    }

    private ExecutionPlan generatePlan(String goal, AgentContext context) {
        // With no plan generator available, planning yields null instead of throwing.
        return planGenerator != null ? planGenerator.generatePlan(goal, context, null) : null;
    }

    private ExecutionPlan generatePlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        return planGenerator != null ? planGenerator.generatePlan(goal, context, eventEmitter) : null;
    }

    DraftPlanPreparation prepareDraftPlanCombined(String sessionId,
                                                  String goal,
                                                  AgentContext context,
                                                  Consumer<Map<String, Object>> eventEmitter) {
        return planGenerator != null
                ? planGenerator.prepareDraftPlanCombined(sessionId, goal, context, eventEmitter)
                : null;
    }

    public FastRequestRouter.FastRouteDecision resolveFastRoute(String sessionId, String goal) {
        // A null config does not disable fast routing; only an explicit disabled setting does.
        if (advancedConfig != null && !advancedConfig.isFastRouteEnabled()) {
            return FastRequestRouter.FastRouteDecision.none("fast_route_disabled");
        }

        AgentContext context = null;
        // A blank or null session id skips context building, and the router then receives a null
        // context.
        if (sessionId != null && !sessionId.isBlank()) {
            try {
                context = executionContextBuilder != null
                        ? executionContextBuilder.buildContext(sessionId)
                        : new AgentContext();
            } catch (Exception e) {
                log.debug("[AgentEngine] Failed to build fast-route context for session {}: {}", sessionId, e.getMessage());
            }
        }
        return fastRequestRouter != null
                ? fastRequestRouter.route(goal, context)
                : FastRequestRouter.FastRouteDecision.none("no-router");
    }

    public AgentContext createFastRouteContext(String sessionId, String goal, Consumer<Map<String, Object>> eventEmitter) {
        AgentContext context;
        try {
            // If the builder is null this throws, and the fallback below then supplies an empty
            // context.
            context = executionContextBuilder.resolveExecutionContext(sessionId);
        } catch (Exception e) {
            log.debug("[AgentEngine] Failed to resolve execution context for fast route, fallback to empty context: {}", e.getMessage());
            context = new AgentContext();
            // The fallback context must still carry the session id, because the lookups below and
            // later consumers depend on it.
            context.setSessionId(sessionId);
        }
        Session fastSession = sessionManager != null ? sessionManager.getSession(sessionId) : null;
        // The session type defaults to "agent" when there is no session manager or no session for
        // this id.
        context.setSessionType(fastSession != null ? fastSession.getType() : "agent");
        context.setGoal(goal);
        context.setEventEmitter(eventEmitter);
        // An existing checker is kept. The default reads the interrupt flag of the thread that
        // calls this method, not a thread that might run the work later.
        if (context.get("interruptChecker") == null) {
            context.put("interruptChecker",
                    (AgentToolService.InterruptChecker) Thread.currentThread()::isInterrupted);
        }
        // Sharing the active run's abort flag lets an abort of the parent run reach work started
        // with this context. If no run is active, no flag is set.
        AgentRuntimeControl rc = state.getActiveControl(sessionId);
        if (rc != null) {
            AtomicBoolean flag = rc.abortedFlag();
            context.put("__parentAbortFlag", flag);
        }
        return context;
    }

    private ExecutionPlan tryBuildSemanticSimpleDirectPlan(String goal,
                                                           AgentContext context,
                                                           Consumer<Map<String, Object>> eventEmitter) {
        return semanticPlanRouter != null
                ? semanticPlanRouter.tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter)
                : null;
    }

    private ExecutionPlan tryBuildDeterministicSemanticPlan(String goal,
                                                            AgentContext context,
                                                            Consumer<Map<String, Object>> eventEmitter) {
        return semanticPlanRouter != null
                ? semanticPlanRouter.tryBuildDeterministicSemanticPlan(goal, context, eventEmitter)
                : null;
    }

    private String extractLatestUserFeedback(List<Map<String, Object>> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        // The scan runs newest first and returns the most recent user message with non-blank
        // content.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> message = messages.get(i);
            // String.valueOf turns a missing role into "null", so entries without a role are
            // skipped instead of throwing.
            if (message == null || !"user".equals(String.valueOf(message.get("role")))) {
                continue;
            }
            Object contentObj = message.get("content");
            String content = contentObj != null ? String.valueOf(contentObj) : null;
            if (content == null || content.isBlank()) {
                continue;
            }
            // Only one leading tag from this fixed set is removed, together with the whitespace
            // after it. For example, "[plan_rejected]  too slow" becomes "too slow".
            return content.replaceFirst("^\\[(acceptance_rejected|confirmation_rejected|plan_rejected|plan_revision|clarification|goal_updated|User Steering)]\\s*", "").trim();
        }
        return null;
    }

    /** 保存指定阶段的检查点。 */
    public void savePhaseCheckpoint(String sessionId, String phase) {
        if (checkpointManager != null) {
            checkpointManager.savePhaseCheckpoint(sessionId, phase);
        }
    }

    /** 获取最近检查点 ID */
    public String getLastCheckpointId(String sessionId) {
        return checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
    }

    /**
     * 尝试从最近一次 checkpoint 重连异步查询。
     */
    public int reconnectAsyncQueriesFromLastCheckpoint(String sessionId) {
        // With no checkpoint manager, 0 reconnected queries is reported.
        return checkpointManager != null
                ? checkpointManager.reconnectAsyncQueriesFromLatestCheckpoint(sessionId) : 0;
    }

    // Delegation methods: each forwards to the corresponding service when it is available.

    public boolean shouldSkipClarification(String goal, AgentContext context) {
        // With no optimizer, clarification is never skipped.
        return planOptimizer != null && planOptimizer.shouldSkipClarification(goal, context);
    }

    public ExecutionPlan buildPlanFromSteps(String goal, List<Map<String, Object>> stepsData, AgentContext context) {
        return planOptimizer != null ? planOptimizer.buildPlanFromSteps(goal, stepsData, context) : null;
    }

    public void enrichPlanningContext(String goal, AgentContext context) {
        if (planOptimizer != null) planOptimizer.enrichPlanningContext(goal, context);
    }

    public ExecutionPlan buildGenericProfilePlanIfEligible(String goal, AgentContext context) {
        return genericPlanBuilder != null ? genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context) : null;
    }

    public void updateChecklistFromStep(String sessionId, int stepIndex, boolean success,
                                         Map<String, Object> stepData,
                                         Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) checklistSyncService.updateChecklistFromStep(sessionId, stepIndex, success, stepData, eventEmitter);
    }

    public void updateChecklistFromAutoSkippedStep(String sessionId,
                                                    Map<String, Object> stepData,
                                                    Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) checklistSyncService.updateChecklistFromAutoSkippedStep(sessionId, stepData, eventEmitter);
    }

    public void emitUpdatedPlanAfterAutoSkip(String sessionId, AgentContext context,
                                              Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) checklistSyncService.emitUpdatedPlanAfterAutoSkip(sessionId, context, eventEmitter);
    }

    public AgentContext resolveExecutionContext(String sessionId) {
        return executionContextBuilder != null ? executionContextBuilder.resolveExecutionContext(sessionId)
                : new AgentContext();
    }

    /**
     * 组装当前 session 归档数据目录的紧凑 manifest。
     * <p>manifest 只列计数 + 前几条 ref，完整目录仍需 sessionArchive(list)。
     * 返回 null 表示归档为空或无法读取。
     */
    private String buildSessionArchiveManifest(String sessionId) {
        // Returns null rather than an empty manifest when there is no workspace service or no
        // usable session id.
        if (workspaceService == null || sessionId == null || sessionId.isBlank()) return null;
        try {
            java.util.List<java.util.Map<String, Object>> refs = workspaceService.listSessionQueryResultRefs(sessionId);
            // A null ref list counts as zero query results.
            int qrCount = refs != null ? refs.size() : 0;
            int msgCount = 0;
            int planVerCount = 0;
            // Message and plan-version counts are optional. A failed load leaves that count at 0
            // instead of dropping the whole manifest.
            try { msgCount = workspaceService.loadSessionMessages(sessionId).size(); } catch (Exception ignored) { /* non-fatal */ }
            try { planVerCount = workspaceService.loadSessionPlanVersions(sessionId).size(); } catch (Exception ignored) { /* non-fatal */ }
            // All three counts at zero means an empty archive, which is reported as null.
            if (qrCount == 0 && msgCount == 0 && planVerCount == 0) return null;

            StringBuilder sb = new StringBuilder();
            sb.append("[Archived Session Data]\n");
            if (qrCount > 0) {
                sb.append("queryResults=").append(qrCount).append(" (refs: ");
                // At most 10 refs are listed to keep the manifest compact. For example, 23 results
                // show 10 refs followed by ", …".
                int show = Math.min(qrCount, 10);
                for (int i = 0; i < show; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(refs.get(i).get("ref"));
                }
                if (qrCount > show) sb.append(", …");
                sb.append(")\n");
            }
            if (planVerCount > 0) sb.append("planVersions=").append(planVerCount).append('\n');
            if (msgCount > 0) sb.append("messages=").append(msgCount).append('\n');
            sb.append("Use sessionArchive(action=list/read/grep) to fetch details.");
            return sb.toString();
        } catch (Exception e) {
            log.debug("[AgentEngine] buildSessionArchiveManifest failed: {}", e.getMessage());
            return null; // best-effort
        }
    }

}

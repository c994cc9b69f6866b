package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.dto.ConversationRecord;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final SessionManager sessionManager;
    private final AgentSessionState state;
    private final EventRecorder eventRecorder;
    private final ChecklistSyncService checklistSyncService;
    private final SemanticHintSyncService semanticHintSyncService;
    private final PlanCompatChecker planCompatChecker;
    private final PlanOptimizer planOptimizer;
    private final PlanGenerator planGenerator;
    private EventEmitterRegistry eventEmitterRegistry;

    /**
     * Leaves null or step-less plans as they are. Otherwise the plan's steps are replaced by the
     * optimizer's prepared list, changing the same plan object.
     */
    private ExecutionPlan normalizeDraftPlanForDiscovery(String goal, AgentContext context, ExecutionPlan plan) {
        if (plan == null || planOptimizer == null) {
            return plan;
        }
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps == null || steps.isEmpty()) {
            return plan;
        }
        plan.setSteps(planOptimizer.prepareGeneratedPlanSteps(goal, context, steps));
        return plan;
    }

    /**
     * Rebuilds the approved plan only when it has drifted from the goal and context. It returns
     * the original plan unchanged when there are missing inputs, when the plan is still
     * compatible, or when neither a draft nor a fallback plan can be produced.
     */
    private ExecutionPlan maybeRebaseApprovedPlan(String sessionId, String goal, AgentContext context,
                                                  ExecutionPlan approvedPlan,
                                                  Consumer<Map<String, Object>> eventEmitter) {
        if (approvedPlan == null || goal == null || goal.isBlank() || context == null) {
            return approvedPlan;
        }
        if (isApprovedPlanCompatible(approvedPlan, goal, context)) {
            return approvedPlan;
        }
        log.warn("[AgentEngine] Approved plan drift detected, rebuilding in place. session={}, planId={}, goal={}",
            sessionId, approvedPlan.getId(), goal);
        // Semantic hint state and the context plan are cleared first, so the rebuilt draft is not
        // shaped by the old plan.
        if (semanticHintSyncService != null) {
            semanticHintSyncService.clearSemanticHintState(context);
        }
        context.setPlan(null);
        ExecutionPlan rebuiltPlan = createDraftPlan(context, goal, null);
        if (rebuiltPlan == null) {
            rebuiltPlan = fallbackPlanUnlessNoneDeclared(goal, context);
        }
        if (rebuiltPlan == null) {
            return approvedPlan;
        }
        List<Map<String, Object>> checklist = buildChecklist(rebuiltPlan, goal);
        // Replace the approved plan and its checklist in the session.
        if (sessionId != null && !sessionId.isBlank() && sessionManager != null) {
            sessionManager.rebaseApprovedPlan(sessionId, rebuiltPlan, checklist);
        }
        // The null check is on eventEmitter, but the emit goes through eventEmitterRegistry. The
        // checklist update is sent only when a caller-supplied emitter exists.
        if (eventEmitter != null) {
            eventEmitterRegistry.emit("checklist_updated", Map.of("checklist", checklist));
        }
        return rebuiltPlan;
    }

    /**
     * With no checker configured, every approved plan counts as compatible, so no rebase ever
     * happens.
     */
    private boolean isApprovedPlanCompatible(ExecutionPlan plan, String goal, AgentContext context) {
        if (planCompatChecker != null) {
            return planCompatChecker.isApprovedPlanCompatible(plan, goal, context);
        }
        return true;
    }

    /**
     * 构建 Checklist
     */
    public List<Map<String, Object>> buildChecklist(ExecutionPlan plan, String goal) {
        return checklistSyncService != null
            ? checklistSyncService.buildChecklist(plan, goal)
            : buildChecklistFallback(plan, goal);
    }

    /**
     * Used when no ChecklistSyncService is present. It always builds a single pending item titled
     * with the goal, or "执行任务" when the goal is null or blank.
     */
    private List<Map<String, Object>> buildChecklistFallback(ExecutionPlan plan, String goal) {
        List<Map<String, Object>> checklist = new ArrayList<>();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", "checklist-1");
        item.put("title", goal != null && !goal.isBlank() ? goal : "执行任务");
        item.put("status", "pending");
        checklist.add(item);
        return checklist;
    }

    /**
     * 创建澄清请求 (Delegates to PlanGenerator)
     */
    public Map<String, Object> createClarificationRequest(String sessionId, String goal) {
        // Returns null when no PlanGenerator is configured, so callers must handle null.
        return planGenerator != null
            ? planGenerator.createClarificationRequest(sessionId, goal)
            : null;
    }

    /**
     * 分析目标完整性 (Delegates to PlanGenerator)
     */
    public Map<String, Object> analyzeGoalCompleteness(String sessionId, String goal) {
        return planGenerator != null
            ? planGenerator.analyzeGoalCompleteness(sessionId, goal)
            : null;
    }

    /**
     * 初始化 ConversationRecord
     */
    private ConversationRecord initConversationRecord(String sessionId, String goal) {
        ConversationRecord record = new ConversationRecord();
        // When there is no sessionId, an id is made from the current time in milliseconds. Two
        // records created in the same millisecond would get the same id.
        record.setId(sessionId != null ? sessionId : "conv-" + System.currentTimeMillis());
        record.setTitle(AgentUtils.generateTitle(goal));
        record.setType("agent");
        record.setStatus("active");
        record.setUserMessage(goal);
        record.setCreatedAt(System.currentTimeMillis());
        return record;
    }

    /**
     * 录制工具调用 (Delegates to EventRecorder)
     */
    private void recordToolCallFromEvent(String sessionId, Map<String, Object> event) {
        if (eventRecorder != null) {
            eventRecorder.recordToolCallFromEvent(sessionId, event);
        }
    }

    /**
     * 录制表信息 (Delegates to EventRecorder)
     */
    public void recordTable(String sessionId, String project, String tableName, List<String> fields) {
        if (eventRecorder != null) {
            eventRecorder.recordTable(sessionId, project, tableName, fields);
        }
    }

    /**
     * 录制 SQL 信息 (Delegates to EventRecorder)
     */
    public void recordSQL(String sessionId, String sql, long executionTime, int rowCount, String status) {
        if (eventRecorder != null) {
            eventRecorder.recordSQL(sessionId, sql, executionTime, rowCount, status);
        }
    }

    /**
     * 录制洞察 (Delegates to EventRecorder)
     */
    public void recordInsight(String sessionId, String insight) {
        if (eventRecorder != null) {
            eventRecorder.recordInsight(sessionId, insight);
        }
    }

    /**
     * Resumes a paused session. A queued continuation control is reused if one exists; otherwise a
     * fresh one is made. Only one successor may be reserved per session at a time.
     */
    public AgentRuntimeResult resumeExecution(String sessionId) {
        AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        AgentRuntimeControl successorControl = queuedControl != null
            ? queuedControl
            : AgentRuntimeControl.fresh();
        // Claim the session slot, then wait for the predecessor to terminate
        // before this continuation is allowed to start executing.
        AgentRuntimeControl predecessorControl;
        try {
            predecessorControl = state.reserveSuccessor(sessionId, successorControl);
        } catch (AgentSessionState.SuccessorAlreadyReservedException busy) {
            // Another continuation already holds the slot for this session,
            // so report failure explicitly.
            log.info("[AgentEngine] Continuation already in flight; deferring resume: session={}", sessionId);
            return AgentRuntimeResult.failure("resume_in_progress: another continuation is executing",
                java.util.Collections.emptyList());
        }
        // Tracks whether executeReserved took over the successor control. Until then, every exit
        // path, including an exception from awaitTermination, must retire the control so the
        // reserved slot does not stay held.
        boolean successorConsumed = false;
        try {
            if (predecessorControl != null) {
                // Blocks until the earlier run has finished, so the two runs never execute at the
                // same time.
                predecessorControl.awaitTermination();
            }
            // Activation fails when the successor was aborted while waiting. The abort reason is
            // returned, or "user_aborted" when no reason was recorded.
            if (!successorControl.tryActivate()) {
                String abortReason = successorControl.getAbortReason();
                return AgentRuntimeResult.failure(
                    abortReason != null && !abortReason.isBlank() ? abortReason : "user_aborted",
                    java.util.Collections.emptyList()
                );
            }
            // After activation the session state must point at this exact control. Any other
            // outcome breaks the single-active-run rule, so it is thrown rather than returned as a
            // failure.
            if (!state.isActiveControl(sessionId, successorControl)) {
                throw new IllegalStateException(
                    "Resume successor was not activated for session " + sessionId
                );
            }
            // Set before the call, so the finally block no longer retires the control once
            // executeReserved has taken it over, even if that call throws.
            successorConsumed = true;
            return executeReserved(sessionId, "", null, successorControl);
        } finally {
            if (!successorConsumed) {
                retireControl(sessionId, successorControl);
            }
        }
    }
}

/*
 * Keeps a session's checklist, a list of string-keyed maps with an "id", "title" and "status", in
 * step with the execution plan and with step results. buildChecklist and buildChecklistItem turn
 * plan steps into items, mapping each plan status through mapPlanStepStatusToChecklistStatus.
 * updateChecklistFromStep and updateChecklistFromAutoSkippedStep then change one item of the
 * stored session checklist, write the list back through SessionManager and emit a
 * "checklist_updated" event. Items that are "done", "completed" or "skipped" are final, and
 * neither update method changes them. On the remediation path, the rebuilt list is placed in the
 * AgentContext under "checklist", and syncSessionPlanAndChecklist copies that list and the context
 * plan into the session.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 检查清单同步服务：检查清单的构建与更新。
 */
@Component
public class ChecklistSyncService {

    private static final Logger log = LoggerFactory.getLogger(ChecklistSyncService.class);

    private final SessionManager sessionManager;
    private final AgentSessionState state;

    public ChecklistSyncService(SessionManager sessionManager, AgentSessionState state) {
        this.sessionManager = sessionManager;
        this.state = state;
    }

    /**
     * 构建初始检查清单：从执行计划步骤映射，或从目标构建单步清单。
     */
    public List<Map<String, Object>> buildChecklist(ExecutionPlan plan, String goal) {
        // Item ids are 1-based while "planStepIndex" stays 0-based, so a three-step plan gives
        // "checklist-1" to "checklist-3" for indexes 0 to 2.
        List<Map<String, Object>> checklist = new ArrayList<>();
        if (plan != null && plan.getSteps() != null && !plan.getSteps().isEmpty()) {
            for (int i = 0; i < plan.getSteps().size(); i++) {
                ExecutionPlan.PlanStep step = plan.getSteps().get(i);
                checklist.add(buildChecklistItem(step, i, "checklist-" + (i + 1)));
            }
        } else {
            // With no usable plan steps the list still holds exactly one pending item, titled by
            // the goal, or by a fixed default title when the goal is null or blank. It has no
            // "tool", "description" or "planStepIndex", so tool inference can never match it.
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", "checklist-1");
            item.put("title", goal != null && !goal.isBlank() ? goal : "执行任务");
            item.put("status", "pending");
            checklist.add(item);
        }
        return checklist;
    }

    /**
     * 根据执行结果更新检查清单状态。
     */
    public void updateChecklistFromStep(
            String sessionId,
            int stepIndex,
            boolean success,
            Map<String, Object> stepData,
            Consumer<Map<String, Object>> eventEmitter) {
        // With no session manager, an unknown session or an empty checklist there is nothing to
        // update, and the call returns quietly.
        if (sessionManager == null) return;
        Session session = sessionManager.getSession(sessionId);
        if (session == null || session.getChecklist() == null || session.getChecklist().isEmpty()) return;
        // stepData must not be null. "tool" is read as text, and "guardBlocked" and "deferred"
        // count only when they hold Boolean true.
        String stepTool = stepData.get("tool") != null ? String.valueOf(stepData.get("tool")) : null;
        boolean guardBlocked = Boolean.TRUE.equals(stepData.get("guardBlocked"));
        boolean deferred = Boolean.TRUE.equals(stepData.get("deferred"));
        if (deferred) {
            log.debug("[ChecklistSync] Skip checklist update for deferred event, tool={}, stepIndex={}", stepTool, stepIndex);
            return;
        }
        // Any failed step that was guard-blocked, or whose tool is "finish", is ignored, so a
        // rejected finish attempt never marks an item blocked.
        if (!success && (guardBlocked || "finish".equals(stepTool))) {
            log.debug("[ChecklistSync] Skip checklist update for guard-blocked finish, stepIndex={}", stepIndex);
            return;
        }

        // The target item is chosen in this order: "completedPlanStepIndex", then
        // "startedPlanStepIndex", then a unique match on tool name. For example, a step with no
        // indexes and tool "executeQuery" maps to the only unfinished item with that tool, and to
        // nothing when two such items exist.
        Integer checklistIdx = null;
        Object completedIdx = stepData.get("completedPlanStepIndex");
        if (completedIdx instanceof Number number) {
            checklistIdx = number.intValue();
        } else {
            Object startedIdx = stepData.get("startedPlanStepIndex");
            if (startedIdx instanceof Number number) {
                checklistIdx = number.intValue();
            } else {
                checklistIdx = inferChecklistIndexFromTool(stepTool, session.getChecklist());
            }
            if (checklistIdx == null) {
                log.debug("[ChecklistSync] Skip checklist update: no checklist mapping for tool={}, stepIndex={}", stepTool, stepIndex);
                return;
            }
        }

        List<Map<String, Object>> checklist = session.getChecklist();
        // Out-of-range indexes, including negative ones taken from stepData, are dropped without
        // an event.
        if (checklistIdx < 0 || checklistIdx >= checklist.size()) {
            return;
        }

        Map<String, Object> item = checklist.get(checklistIdx);
        String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
        // Final states win, so a late failure cannot turn a done item back into blocked.
        if ("done".equals(status) || "completed".equals(status) || "skipped".equals(status)) {
            return;
        }
        // Success records a timestamp and clears any earlier blockedReason, so an item blocked
        // once can later become done. Failure stores the step's "error" text, or a fixed fallback
        // message.
        if (success) {
            item.put("status", "done");
            item.put("completedAt", System.currentTimeMillis());
            item.remove("blockedReason");
        } else {
            item.put("status", "blocked");
            item.put("blockedReason", stepData.get("error") != null ? String.valueOf(stepData.get("error")) : "执行失败");
        }
        // The item was edited in place on the list the session returned. That same list is written
        // back through applySessionMutation before the event carries it out.
        sessionManager.applySessionMutation(sessionId, current -> current.setChecklist(checklist));
        AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", checklist));
        log.debug("[ChecklistSync] Checklist updated: step {} → checklist[{}] status={}",
                stepIndex,
                checklistIdx,
                item.get("status"));
    }

    /**
     * 自动跳过步骤时更新检查清单。
     */
    public void updateChecklistFromAutoSkippedStep(
            String sessionId,
            Map<String, Object> stepData,
            Consumer<Map<String, Object>> eventEmitter) {
        if (sessionManager == null) return;
        Session session = sessionManager.getSession(sessionId);
        if (session == null || session.getChecklist() == null || session.getChecklist().isEmpty()) return;

        // There is no tool inference here: without a numeric "planStepIndex" the call does
        // nothing.
        Object rawPlanStepIndex = stepData.get("planStepIndex");
        if (!(rawPlanStepIndex instanceof Number number)) {
            return;
        }
        int checklistIdx = number.intValue();
        List<Map<String, Object>> checklist = session.getChecklist();
        if (checklistIdx < 0 || checklistIdx >= checklist.size()) {
            return;
        }

        Map<String, Object> item = checklist.get(checklistIdx);
        String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
        if ("done".equals(status) || "completed".equals(status) || "skipped".equals(status)) {
            return;
        }
        // "skipReason" takes stepData's "reason" value, or "auto_skipped" when that key is absent.
        item.put("status", "skipped");
        item.put("skippedAt", System.currentTimeMillis());
        item.put("skipReason", stepData.getOrDefault("reason", "auto_skipped"));
        sessionManager.applySessionMutation(sessionId, current -> current.setChecklist(checklist));
        AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", checklist));
        log.debug("[ChecklistSync] Checklist auto-skipped: checklist[{}] status=skipped", checklistIdx);
    }

    /**
     * 自动跳过后发送更新的计划事件。
     */
    public void emitUpdatedPlanAfterAutoSkip(String sessionId, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        if (eventEmitter == null) {
            return;
        }
        // The plan is taken from the context first, then from the session's approved plan, then
        // from the session's plan. If all three are null, no event is sent.
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null && sessionManager != null) {
            Session session = sessionManager.getSession(sessionId);
            if (session != null) {
                plan = session.getApprovedPlan() != null ? session.getApprovedPlan() : session.getPlan();
            }
        }
        if (plan == null) {
            return;
        }
        AgentEventEmitter.emit(eventEmitter, "plan", Map.of("plan", plan.toMap(false)));
    }

    /**
     * 若最后一步为 finish 且检查清单中缺少 finish 检查项，则追加该项。
     */
    public void appendMissingFinishChecklistItemIfNeeded(Session session, List<ExecutionPlan.PlanStep> steps) {
        // An item is added only when the last plan step normalizes to tool "finish"; "finish"
        // steps earlier in the plan are ignored.
        if (session == null || steps == null || steps.isEmpty()) return;

        ExecutionPlan.PlanStep finishStep = steps.get(steps.size() - 1);
        if (!"finish".equals(PlanStepSynchronizer.normalizePlanTool(finishStep.getTool()))) {
            return;
        }

        List<Map<String, Object>> checklist = session.getChecklist();
        // A null checklist is replaced by a new list that is set on the session first, so the item
        // added below lands in the session's own list.
        if (checklist == null) {
            checklist = new ArrayList<>();
            session.setChecklist(checklist);
        }

        // An item counts as the finish item if its tool normalizes to "finish" or its "stepId"
        // equals the finish step's id, so repeated calls add at most one.
        boolean hasFinish = checklist.stream().anyMatch(item ->
                "finish".equals(PlanStepSynchronizer.normalizePlanTool(item.get("tool") != null ? String.valueOf(item.get("tool")) : null))
                        || (item.get("stepId") != null && Objects.equals(item.get("stepId"), finishStep.getId()))
        );
        if (hasFinish) {
            return;
        }

        // The id follows the list length while planStepIndex follows the plan: a 3-item checklist
        // and a 5-step plan give "checklist-4" with planStepIndex 4. No event is emitted for this
        // change.
        checklist.add(buildChecklistItem(finishStep, steps.size() - 1, "checklist-" + (checklist.size() + 1)));
    }

    /**
     * 构建单个检查清单项。
     */
    public Map<String, Object> buildChecklistItem(ExecutionPlan.PlanStep step, int planStepIndex, String checklistId) {
        // Keys keep insertion order. "description" is the tool behind a fixed prefix, which
        // extractChecklistTool reads back when "tool" is missing. Optional keys appear only when
        // non-blank or non-empty, and list values are new ArrayList copies of the step's lists.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", checklistId);
        item.put("title", step.getDescription());
        item.put("description", step.getTool() != null ? "工具: " + step.getTool() : null);
        item.put("tool", step.getTool());
        item.put("stepId", step.getId());
        item.put("planStepIndex", planStepIndex);
        item.put("status", mapPlanStepStatusToChecklistStatus(step.getStatus()));
        if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
            item.put("checkId", step.getCheckId());
        }
        if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
            item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
        }
        if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
            item.put("outputs", new ArrayList<>(step.getOutputs()));
        }
        return item;
    }

    /**
     * 将计划步骤状态映射为检查清单状态。
     */
    public String mapPlanStepStatusToChecklistStatus(String status) {
        // Null, blank and unlisted statuses all become "pending". For example, "failed" becomes
        // "blocked" and "skipped_not_applicable" becomes "skipped".
        if (status == null || status.isBlank()) return "pending";
        return switch (status) {
            case "running" -> "in_progress";
            case "completed" -> "done";
            case "failed" -> "blocked";
            case "skipped", "skipped_not_applicable" -> "skipped";
            default -> "pending";
        };
    }

    /** 按 tool 推断唯一匹配的未完成检查项索引；无匹配或匹配不唯一时返回 null。 */
    private Integer inferChecklistIndexFromTool(String stepTool, List<Map<String, Object>> checklist) {
        // Unfinished items are scanned in order, and each whose tool equals stepTool exactly is
        // collected. Only a single hit is accepted, so a tool shared by several open items yields
        // null.
        if (stepTool == null || checklist == null || checklist.isEmpty()) {
            return null;
        }
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < checklist.size(); i++) {
            Map<String, Object> item = checklist.get(i);
            String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
            if ("done".equals(status) || "completed".equals(status) || "skipped".equals(status)) {
                continue;
            }
            String itemTool = extractChecklistTool(item);
            if (stepTool.equals(itemTool)) {
                matches.add(i);
            }
        }
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /**
     * "tool" wins when it is a non-blank string. Otherwise the tool is recovered from a
     * description that starts with the prefix buildChecklistItem writes, with the remainder
     * trimmed.
     */
    private String extractChecklistTool(Map<String, Object> item) {
        if (item == null) return null;
        Object tool = item.get("tool");
        if (tool instanceof String s && !s.isBlank()) {
            return s;
        }
        Object description = item.get("description");
        if (description instanceof String desc && desc.startsWith("工具: ")) {
            return desc.substring("工具: ".length()).trim();
        }
        return null;
    }

    /**
     * 根据补救后的 agentPlan 重建检查清单并广播。
     */
    public void rebuildChecklistFromPlan(AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        // The new list replaces the context's "checklist" value outright, with statuses taken only
        // from the plan steps. The session is untouched here; syncSessionPlanAndChecklist is what
        // copies this list into it.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) return;
        List<Map<String, Object>> checklist = new ArrayList<>();
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        for (int i = 0; i < steps.size(); i++) {
            checklist.add(buildChecklistItemForRemediation(steps.get(i), i));
        }
        context.put("checklist", checklist);
        AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", checklist));
    }

    /**
     * 同步 Session 持久对象中的 plan 和 checklist 与 AgentContext。
     */
    public void syncSessionPlanAndChecklist(AgentContext context) {
        // A context "checklist" value that is not a List is written as an empty list, which clears
        // the session checklist. The list's elements are not checked to be maps.
        if (context == null || sessionManager == null || context.getSessionId() == null) return;
        Object checklistObj = context.get("checklist");
        List<Map<String, Object>> checklist = checklistObj instanceof List<?> ? (List<Map<String, Object>>) checklistObj : List.of();
        sessionManager.applySessionMutation(context.getSessionId(), session -> {
            session.setPlan(context.getPlan());
            session.setChecklist(checklist);
        });
    }

    /**
     * 构建补救场景下的检查清单项（带完整步骤信息）。
     * Helper for rebuildChecklistFromPlan.
     */
    private Map<String, Object> buildChecklistItemForRemediation(ExecutionPlan.PlanStep step, int index) {
        // Same layout as buildChecklistItem, except that there is no "description" key and a
        // non-blank step "skipReason" is carried over. The id always follows the plan index.
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", "checklist-" + (index + 1));
        item.put("title", step.getDescription());
        item.put("tool", step.getTool());
        item.put("stepId", step.getId());
        item.put("planStepIndex", index);
        item.put("status", mapPlanStepStatusToChecklistStatus(step.getStatus()));
        if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
            item.put("checkId", step.getCheckId());
        }
        if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
            item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
        }
        if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
            item.put("outputs", new ArrayList<>(step.getOutputs()));
        }
        if (step.getSkipReason() != null && !step.getSkipReason().isBlank()) {
            item.put("skipReason", step.getSkipReason());
        }
        return item;
    }
}

/*
 * Moves a session's plan through its states: draft awaiting approval, approved and executing,
 * rejected or under revision, and paused for a manual edit. Each transition runs as one callback
 * inside mutateSessionFn, which sets mode, runState and planApprovalStatus together and usually
 * records a labelled plan version through PlanVersionRecorder. Whenever a plan becomes the
 * approved one, buildScopeContract derives a scope map from its steps and the checklist: allowed
 * actions, tools, capabilities, artifacts, write count and permission flags. A completion contract
 * can later widen that map. Editing follows a set order: pauseForPlanEdit, then any number of
 * applyPlanMutation calls, then resumeFromPlanEdit, then executePlanEditResume.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.sql.SqlPredicates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计划生命周期服务。
 * <p>
 * 封装计划草稿创建、审批、拒绝、修订、重基线、计划编辑暂停/恢复以及作用域契约构建等逻辑。
 */
public class PlanLifecycleService {

    private static final Logger log = LoggerFactory.getLogger(PlanLifecycleService.class);

    /**
     * Reads a session by id without changing it. Used for the null and run-state checks that come
     * before a mutation.
     */
    private final Function<String, Session> getSessionFn;
    /**
     * Applies a change to the session with the given id and returns the result. Every transition
     * except applyPlanMutation goes through it, and pauseForPlanEdit treats a null return as "no
     * such session".
     */
    private final BiFunction<String, Consumer<Session>, Session> mutateSessionFn;
    private final PlanVersionRecorder planVersionRecorder;
    /**
     * Called directly only by applyPlanMutation, which edits the plan under the session lock
     * instead of going through mutateSessionFn.
     */
    private final PersistAndPublishFn persistAndPublishFn;

    public PlanLifecycleService(
            Function<String, Session> getSessionFn,
            BiFunction<String, Consumer<Session>, Session> mutateSessionFn,
            PlanVersionRecorder planVersionRecorder,
            PersistAndPublishFn persistAndPublishFn) {
        this.getSessionFn = getSessionFn;
        this.mutateSessionFn = mutateSessionFn;
        this.planVersionRecorder = planVersionRecorder;
        this.persistAndPublishFn = persistAndPublishFn;
    }

    /**
     * Only the draft and checklist are replaced. approvedPlan and the scope contract are left as
     * they were until approvePlan runs.
     */
    public Session setDraftPlan(String sessionId, ExecutionPlan draftPlan, List<Map<String, Object>> checklist) {
        return mutateSessionFn.apply(sessionId, session -> {
            // Tool names are normalized before the draft is stored and recorded, so later approval
            // and the scope contract see the normalized names.
            normalizePlanTools(draftPlan);
            session.setDraftPlan(draftPlan);
            session.setChecklist(checklist != null ? checklist : new ArrayList<>());
            session.setMode("plan");
            session.setRunState("awaiting_plan_approval");
            session.setPlanApprovalStatus("awaiting_approval");
            planVersionRecorder.record(session, draftPlan, "draft");
        });
    }

    public Session approvePlan(String sessionId) {
        return mutateSessionFn.apply(sessionId, session -> {
            // With no draft, the existing approvedPlan is kept, and the scope contract is still
            // rebuilt from it. A null approvedPlan yields empty lists and zero writes. The draft
            // is not cleared after promotion.
            if (session.getDraftPlan() != null) {
                session.setApprovedPlan(session.getDraftPlan());
                session.setPlan(session.getDraftPlan());
            }
            session.setScopeContract(buildScopeContract(session.getApprovedPlan(), session.getChecklist()));
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("approved");
            planVersionRecorder.record(session, session.getApprovedPlan(), "approved");
        });
    }

    /**
     * Skips the draft and approval step entirely and leaves any existing draftPlan untouched.
     */
    public Session autoApprovePlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        return mutateSessionFn.apply(sessionId, session -> {
            normalizePlanTools(plan);
            session.setApprovedPlan(plan);
            session.setPlan(plan);
            session.setChecklist(checklist != null ? checklist : new ArrayList<>());
            // The raw checklist argument is passed here, so a null checklist builds the contract
            // from the plan steps alone, which gives the same result as an empty list.
            session.setScopeContract(buildScopeContract(plan, checklist));
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("approved");
            planVersionRecorder.record(session, plan, "approved");
        });
    }

    /**
     * 以新计划重基线已批准计划：清除草稿，覆盖 approvedPlan/plan 与 checklist，
     * 重建作用域契约，并记录为 auto_rebased 版本。
     */
    public Session rebaseApprovedPlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        return mutateSessionFn.apply(sessionId, session -> {
            normalizePlanTools(plan);
            // Clearing the draft stops a later approvePlan from copying an older draft over the
            // rebased plan.
            session.setDraftPlan(null);
            session.setApprovedPlan(plan);
            session.setPlan(plan);
            session.setChecklist(checklist != null ? checklist : new ArrayList<>());
            session.setScopeContract(buildScopeContract(plan, checklist));
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("approved");
            planVersionRecorder.record(session, plan, "auto_rebased");
        });
    }

    public Session mergeCompletionContractIntoScope(String sessionId, CompletionContract contract) {
        // A null contract changes nothing; the current session is returned without running a
        // mutation.
        if (contract == null) {
            return getSessionFn.apply(sessionId);
        }
        return mutateSessionFn.apply(sessionId, session -> {
            // The existing map is copied, so the stored contract is replaced only at
            // setScopeContract. With no contract yet, one is built from the approved plan, falling
            // back to the current plan.
            Map<String, Object> scopeContract = session.getScopeContract() != null
                    ? new LinkedHashMap<>(session.getScopeContract())
                    : buildScopeContract(
                            session.getApprovedPlan() != null ? session.getApprovedPlan() : session.getPlan(),
                            session.getChecklist());
            // This calls the private map-level overload below, not this method again.
            mergeCompletionContractIntoScope(scopeContract, contract);
            session.setScopeContract(scopeContract);
        });
    }

    public Session rejectPlan(String sessionId, String reason) {
        return mutateSessionFn.apply(sessionId, session -> {
            // The draft is recorded before the state changes and is left in place. A null or blank
            // reason adds no message.
            planVersionRecorder.record(session, session.getDraftPlan(), "rejected");
            session.setMode("plan");
            session.setRunState("planning");
            session.setPlanApprovalStatus("rejected");
            if (reason != null && !reason.isBlank()) {
                session.addMessage("user", "[plan_rejected] " + reason);
            }
        });
    }

    public Session rejectPlanAndPrepareReplan(String sessionId, String rejectionReason, List<String> feedbackPoints) {
        return mutateSessionFn.apply(sessionId, session -> {
            planVersionRecorder.record(session, session.getDraftPlan(), "rejected");

            Map<String, Object> replanContext = new LinkedHashMap<>();
            // Null inputs are stored as an empty string and an empty list, so readers of
            // replanContext always find both keys.
            replanContext.put("rejectionReason", rejectionReason != null ? rejectionReason : "");
            replanContext.put("feedbackPoints", feedbackPoints != null ? feedbackPoints : List.of());
            if (session.getDraftPlan() != null) {
                replanContext.put("previousPlanSnapshot", session.getDraftPlan().toMap());
            }
            // Wall-clock milliseconds since the epoch at the moment of rejection.
            replanContext.put("replanRequestedAt", System.currentTimeMillis());
            replanContext.put("planVersion", session.getPlanVersionCount());

            // For example, reason "too slow" with feedback ["a", "b"] gives "[plan_replan] 拒绝原因:
            // too slow | 反馈: a; b". A null reason uses the fallback text, and empty feedback omits
            // the whole feedback part.
            StringBuilder replanMsg = new StringBuilder("[plan_replan] 拒绝原因: ");
            replanMsg.append(rejectionReason != null ? rejectionReason : "未说明");
            if (feedbackPoints != null && !feedbackPoints.isEmpty()) {
                replanMsg.append(" | 反馈: ");
                for (int i = 0; i < feedbackPoints.size(); i++) {
                    if (i > 0) replanMsg.append("; ");
                    replanMsg.append(feedbackPoints.get(i));
                }
            }
            session.addMessage("user", replanMsg.toString());

            session.setMode("plan");
            session.setRunState("replanning");
            session.setPlanApprovalStatus("rejected");
            // bridgeMetadata is created on demand. Any replanContext from an earlier rejection is
            // overwritten.
            if (session.getBridgeMetadata() == null) {
                session.setBridgeMetadata(new LinkedHashMap<>());
            }
            session.getBridgeMetadata().put("replanContext", replanContext);
        });
    }

    public Session revisePlan(String sessionId, String revisionRequest) {
        return mutateSessionFn.apply(sessionId, session -> {
            // The current draft is recorded under the "revised" label before the status moves to
            // revising. A blank request adds no message.
            planVersionRecorder.record(session, session.getDraftPlan(), "revised");
            session.setMode("plan");
            session.setRunState("planning");
            session.setPlanApprovalStatus("revising");
            if (revisionRequest != null && !revisionRequest.isBlank()) {
                session.addMessage("user", "[plan_revision] " + revisionRequest);
            }
        });
    }

    /**
     * 计划编辑窗口：用户在执行时手工编辑计划，智能体暂停并等待。
     * 状态明确为 paused_for_plan_edit，不写失败或异常。
     */
    public Session pauseForPlanEdit(String sessionId) {
        Session session = mutateSessionFn.apply(sessionId, current -> {
            // Snapshots the live plan, not the draft, so the state before the edit can be compared
            // with the "post_edit" version recorded on resume.
            planVersionRecorder.record(current, current.getPlan(), "pre_edit_snapshot");
            current.setMode("plan");
            current.setRunState("paused_for_plan_edit");
            current.setPlanApprovalStatus("editing");
        });
        if (session == null) return null;
        log.info("[PlanLifecycle] Session {} paused for plan edit", sessionId);
        return session;
    }

    public Session resumeFromPlanEdit(String sessionId) {
        Session existing = getSessionFn.apply(sessionId);
        // Acts only from the paused state, so a second call after a successful resume returns null
        // and records nothing.
        if (existing == null || !"paused_for_plan_edit".equals(existing.getRunState())) {
            return null;
        }
        Session session = mutateSessionFn.apply(sessionId, current -> {
            planVersionRecorder.record(current, current.getPlan(), "post_edit");
            // The scope is rebuilt from the edited plan and the checklist that applyPlanMutation
            // regenerated.
            current.setScopeContract(buildScopeContract(current.getPlan(), current.getChecklist()));
            // runState stays paused_for_plan_edit here. Only executePlanEditResume sets executing,
            // and the resume-intent flag marks the span between the two calls.
            current.setMode("act");
            current.setPlanEditResumeIntent(true);
            // The edited plan becomes the approved plan, so a later approvePlan with no draft
            // keeps it.
            current.setApprovedPlan(current.getPlan());
            current.setPlanApprovalStatus("approved");
        });
        log.info("[PlanLifecycle] Session {} plan edit resume intent set", sessionId);
        return session;
    }

    /**
     * Requires only that the session exists. It sets executing and clears the intent flag raised
     * by resumeFromPlanEdit.
     */
    public Session executePlanEditResume(String sessionId) {
        Session existing = getSessionFn.apply(sessionId);
        if (existing == null) return null;
        Session session = mutateSessionFn.apply(sessionId, current -> {
            current.setRunState("executing");
            current.setPlanEditResumeIntent(false);
        });
        log.info("[PlanLifecycle] Session {} executing from plan edit resume", sessionId);
        return session;
    }

    /**
     * Edits the live plan in place and returns it. It returns null when the session is missing,
     * not paused for editing, or has no plan.
     */
    public ExecutionPlan applyPlanMutation(String sessionId, Consumer<ExecutionPlan> mutation) {
        Session session = getSessionFn.apply(sessionId);
        if (session == null || !"paused_for_plan_edit".equals(session.getRunState())) {
            return null;
        }
        // The lock is held across the mutation, the checklist rebuild and the publish, and it is
        // released in the finally block even if the mutation throws.
        session.stateLock.lock();
        try {
            ExecutionPlan plan = session.getPlan();
            if (plan == null) return null;
            mutation.accept(plan);
            // The checklist is regenerated from the steps, so any checklist items that do not come
            // from the plan are replaced.
            rebuildChecklistFromPlan(session, plan);
            persistAndPublishFn.apply(session, SessionLifecycleEvent.Type.UPDATED, true);
            return plan;
        } finally {
            session.stateLock.unlock();
        }
    }

    /**
     * Builds one checklist item per step, in step order. The id is 1-based ("checklist-1" for step
     * 0), while planStepIndex keeps the 0-based position.
     */
    private void rebuildChecklistFromPlan(Session session, ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) return;
        List<Map<String, Object>> checklist = new ArrayList<>();
        for (int i = 0; i < plan.getSteps().size(); i++) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", "checklist-" + (i + 1));
            item.put("title", step.getDescription());
            item.put("tool", step.getTool());
            item.put("stepId", step.getId());
            item.put("planStepIndex", i);
            if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
                item.put("checkId", step.getCheckId());
            }
            if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
            }
            if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                item.put("outputs", new ArrayList<>(step.getOutputs()));
            }
            // Maps step status to checklist status. For example, "running" becomes "in_progress",
            // and any unlisted value such as "blocked" becomes "pending".
            String clStatus = switch (step.getStatus()) {
                case "completed" -> "done";
                case "skipped", "skipped_not_applicable" -> "skipped";
                case "running" -> "in_progress";
                case "failed" -> "failed";
                default -> "pending";
            };
            item.put("status", clStatus);
            checklist.add(item);
        }
        session.setChecklist(checklist);
    }

    // ================================================================
    // 私有辅助方法
    // ================================================================

    private void normalizePlanTools(ExecutionPlan plan) {
        // Rewrites tool names on the existing step objects. Steps with a null tool keep it.
        if (plan == null || plan.getSteps() == null) return;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (step.getTool() != null) {
                step.setTool(PlanStepSynchronizer.normalizePlanTool(step.getTool()));
            }
        }
    }

    /**
     * allowedActions is a list, so a checklist title that equals a step description appears twice.
     * Tools and capabilities go through LinkedHashSet, which removes duplicates and keeps
     * first-seen order.
     */
    private Map<String, Object> buildScopeContract(ExecutionPlan approvedPlan, List<Map<String, Object>> checklist) {
        Map<String, Object> scopeContract = new LinkedHashMap<>();
        List<String> allowedActions = new ArrayList<>();
        LinkedHashSet<String> allowedTools = new LinkedHashSet<>();
        LinkedHashSet<String> allowedCapabilities = new LinkedHashSet<>();
        List<String> declaredArtifacts = new ArrayList<>();
        boolean allowFileWrite = false;
        boolean allowSchemaMutation = false;
        boolean allowDataMutation = false;
        int writeOperations = 0;

        if (checklist != null) {
            for (Map<String, Object> item : checklist) {
                Object title = item.get("title");
                if (title != null && !String.valueOf(title).isBlank()) {
                    allowedActions.add(String.valueOf(title));
                }
            }
        }

        if (approvedPlan != null && approvedPlan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : approvedPlan.getSteps()) {
                if (step.getDescription() != null && !step.getDescription().isBlank()) {
                    allowedActions.add(step.getDescription());
                }
                String tool = step.getTool();
                // A step without a tool contributes only its description.
                if (tool == null || tool.isBlank()) continue;
                allowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor(tool));
                allowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool(tool, step.getArgs()));
                // For example, two saveReport steps and one executeQuery with mutating SQL give
                // maxWriteOperations 3, allowFileWrite and allowDataMutation true, and
                // declaredArtifacts ["report"]. generateChart adds an artifact but no write.
                switch (tool) {
                    case "executeQuery" -> {
                        // The SQL is read from the "sql" argument, falling back to "query" and
                        // then to an empty string.
                        String sql = step.getArgs() != null
                                ? String.valueOf(step.getArgs().getOrDefault("sql", step.getArgs().getOrDefault("query", "")))
                                : "";
                        if (isMutatingSql(sql)) {
                            allowDataMutation = true;
                            writeOperations += 1;
                        }
                    }
                    case "saveReport" -> {
                        allowFileWrite = true;
                        writeOperations += 1;
                        if (!declaredArtifacts.contains("report")) {
                            declaredArtifacts.add("report");
                        }
                    }
                    case "generateChart" -> {
                        if (!declaredArtifacts.contains("chart")) {
                            declaredArtifacts.add("chart");
                        }
                    }
                    default -> { }
                }
            }
        }

        scopeContract.put("allowedActions", allowedActions);
        scopeContract.put("forbiddenActions", new ArrayList<>());
        scopeContract.put("allowedTools", new ArrayList<>(allowedTools));
        scopeContract.put("allowedCapabilities", new ArrayList<>(allowedCapabilities));
        scopeContract.put("maxWriteOperations", writeOperations);
        scopeContract.put("requiresApprovalOnScopeChange", true);
        scopeContract.put("declaredArtifacts", declaredArtifacts);
        scopeContract.put("allowFileWrite", allowFileWrite);
        scopeContract.put("allowSchemaMutation", allowSchemaMutation);
        scopeContract.put("allowDataMutation", allowDataMutation);
        return scopeContract;
    }

    /**
     * Only widens the scope: it adds tools, capabilities and artifacts, sets allowFileWrite for
     * reports and raises maxWriteOperations. It never removes entries or lowers counts.
     */
    private void mergeCompletionContractIntoScope(Map<String, Object> scopeContract, CompletionContract contract) {
        if (scopeContract == null || contract == null) {
            return;
        }
        // A missing or non-list value is treated as empty. Lists are copied before merging, so the
        // stored lists are replaced rather than edited.
        @SuppressWarnings("unchecked")
        List<String> allowedTools = scopeContract.get("allowedTools") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("allowedTools"))
                : new ArrayList<>();
        LinkedHashSet<String> mergedAllowedTools = new LinkedHashSet<>(allowedTools);
        if (contract.getAllowedTools() != null) {
            for (String tool : contract.getAllowedTools()) {
                // Each contract tool goes through the same descriptor expansion used for plan
                // steps.
                mergedAllowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor(tool));
            }
        }
        @SuppressWarnings("unchecked")
        List<String> allowedCapabilities = scopeContract.get("allowedCapabilities") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("allowedCapabilities"))
                : new ArrayList<>();
        LinkedHashSet<String> mergedAllowedCapabilities = new LinkedHashSet<>(allowedCapabilities);
        if (contract.getAllowedCapabilities() != null) {
            mergedAllowedCapabilities.addAll(contract.getAllowedCapabilities());
        }
        @SuppressWarnings("unchecked")
        List<String> declaredArtifacts = scopeContract.get("declaredArtifacts") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("declaredArtifacts"))
                : new ArrayList<>();
        int maxWriteOperations = scopeContract.get("maxWriteOperations") instanceof Number
                ? ((Number) scopeContract.get("maxWriteOperations")).intValue()
                : 0;

        if (contract.requiresDeliverable(DeliverableType.REPORT)) {
            mergedAllowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor("saveReport"));
            mergedAllowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool("saveReport", Collections.emptyMap()));
            scopeContract.put("allowFileWrite", true);
            // Ensures at least one write for a report: 0 becomes 1, and 3 stays 3.
            maxWriteOperations = Math.max(maxWriteOperations, 1);
            if (!declaredArtifacts.contains("report")) {
                declaredArtifacts.add("report");
            }
        }
        if (contract.requiresDeliverable(DeliverableType.CHART)) {
            mergedAllowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor("generateChart"));
            mergedAllowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool("generateChart", Collections.emptyMap()));
            if (!declaredArtifacts.contains("chart")) {
                declaredArtifacts.add("chart");
            }
        }

        scopeContract.put("allowedTools", new ArrayList<>(mergedAllowedTools));
        scopeContract.put("allowedCapabilities", new ArrayList<>(mergedAllowedCapabilities));
        scopeContract.put("declaredArtifacts", declaredArtifacts);
        scopeContract.put("maxWriteOperations", maxWriteOperations);
        // Defaults are added only for keys that are absent, which covers maps not produced by
        // buildScopeContract. Existing values are kept.
        scopeContract.putIfAbsent("forbiddenActions", new ArrayList<>());
        scopeContract.putIfAbsent("requiresApprovalOnScopeChange", true);
        scopeContract.putIfAbsent("allowFileWrite", false);
        scopeContract.putIfAbsent("allowSchemaMutation", false);
        scopeContract.putIfAbsent("allowDataMutation", false);
    }

    private boolean isMutatingSql(String sql) {
        // Delegates the classification to SqlPredicates, so scope building and any other caller
        // use one rule.
        return SqlPredicates.isMutatingSql(sql);
    }
}

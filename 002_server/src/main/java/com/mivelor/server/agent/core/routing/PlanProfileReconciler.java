/*
 * Aligns a task profile with the plan already built for it. It scans the plan's steps for
 * report-saving and chart tools and merges the deliverables those steps imply. It then applies
 * evidence rules, recomputes the completion policy through CompletionPolicyResolver, and lets
 * populateProfileFields adjust intent, workflow and flags. shouldReconcile is a quick pre-check
 * over the same tool names. reconcile works on a copy and returns the very same instance it was
 * given when nothing needs aligning.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Plan-Profile 同步校正器
 */
@Component
public class PlanProfileReconciler {

    private static final Logger log = LoggerFactory.getLogger(PlanProfileReconciler.class);

    /**
     * 同步/校正 Profile
     *
     * @param current 当前的 Profile
     * @param context Agent 上下文（包含已生成的 Plan）
     * @return 校正后的 Profile
     */
    public TaskProfile reconcile(TaskProfile current, AgentContext context) {
        // A missing profile, context or plan, or a plan with no steps, leaves the input untouched
        // and returns it as is.
        if (current == null || context == null || context.getPlan() == null) {
            return current;
        }

        ExecutionPlan plan = context.getPlan();
        if (plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return current;
        }

        // 1. 从 Plan 中提取实际包含的交付物
        Set<DeliverableType> planDerived = EnumSet.noneOf(DeliverableType.class);

        // 基础答案总是包含
        planDerived.add(DeliverableType.ANSWER);

        // Tool names are normalized before comparison. A saveReport step adds REPORT only if the
        // profile already lists REPORT; chart steps add CHART regardless of the profile.
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());

            if ("saveReport".equals(tool) && current.hasDeliverable(DeliverableType.REPORT)) {
                planDerived.add(DeliverableType.REPORT);
            } else if ("generateChart".equals(tool) || "createChart".equals(tool)) {
                planDerived.add(DeliverableType.CHART);
            }
        }

        // 2. 比较并校正 Profile
        TaskProfile reconciled = current.copy();
        // From here on, edits go to the copy. A null deliverable set on the copy is read as empty.
        Set<DeliverableType> currentDeliverables = reconciled.getDeliverables();
        if (currentDeliverables == null) {
            currentDeliverables = EnumSet.noneOf(DeliverableType.class);
        }

        // 如果 Profile 缺失了 Plan 中明确要求的交付物，则进行补全
        boolean changed = !currentDeliverables.containsAll(planDerived);

        // 即使交付物集合没变，如果关键字段（如 requiresArtifactSave）没对齐，也视为 changed
        boolean needsFieldAlignment = needsFieldPopulation(reconciled, planDerived);

        // Example: deliverables {ANSWER, REPORT}, intent QUERY, and a plan with saveReport.
        // containsAll is true, but needsFieldPopulation returns true because of QUERY, so the
        // fields are still rewritten.
        if (changed || needsFieldAlignment) {
            // The merge goes into a new EnumSet, which then replaces the profile's deliverable
            // set.
            Set<DeliverableType> finalized = EnumSet.copyOf(currentDeliverables);
            finalized.addAll(planDerived);

            // 自动纠偏：如果最终有保存报告，强制要求证据集
            if (finalized.contains(DeliverableType.REPORT)
                    && !finalized.contains(DeliverableType.EVIDENCE_SET)) {
                finalized.add(DeliverableType.EVIDENCE_SET);
            }

            reconciled.setDeliverables(finalized);

            // 自动纠偏：如果要保存报告，强制要求至少有一条证据
            if (finalized.contains(DeliverableType.REPORT)) {
                if (reconciled.getEvidenceRequirement() == null
                        || reconciled.getEvidenceRequirement() == EvidenceRequirement.NONE) {
                    reconciled.setEvidenceRequirement(EvidenceRequirement.BASIC);
                }
            }

            // 自动纠偏：如果执行 DIAGNOSE 或 MINE，强制要求证据
            if (reconciled.getPrimaryIntent() == PrimaryIntent.DIAGNOSE
                    || reconciled.getPrimaryIntent() == PrimaryIntent.MINE) {
                if (reconciled.getEvidenceRequirement() == null
                        || reconciled.getEvidenceRequirement() == EvidenceRequirement.NONE) {
                    reconciled.setEvidenceRequirement(EvidenceRequirement.STRICT);
                }
            }

            // 重新计算完成策略
            CompletionPolicyType correctedPolicy =
                    CompletionPolicyResolver.resolve(
                            reconciled.getPrimaryIntent(),
                            finalized,
                            reconciled.getEvidenceRequirement(),
                            reconciled.getExecutionNeed());
            reconciled.setCompletionPolicy(correctedPolicy);

            // 动态调整其他派生字段
            populateProfileFields(reconciled, finalized);

            // Both the reason and the log list only the plan-derived set, not the merged
            // deliverables.
            reconciled.setRefinementReason("Plan-aware reconciliation: " + planDerived);
            log.info(
                    "[PlanProfileReconciler] Reconciled profile: deliverables={}, completionPolicy={}",
                    planDerived,
                    correctedPolicy);
            return reconciled;
        }

        return current; // No changes needed
    }

    /**
     * 判断是否需要执行同步校正
     */
    public boolean shouldReconcile(AgentContext context) {
        // Returns true at the first step that uses one of the three tools. Unlike reconcile, it
        // does not check whether the profile already lists REPORT, so a saveReport step alone
        // gives true.
        if (context == null || context.getPlan() == null) {
            return false;
        }

        ExecutionPlan plan = context.getPlan();
        if (plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return false;
        }

        // 检查 Plan 是否包含涉及交付物调整的工具调用
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("saveReport".equals(tool)
                    || "generateChart".equals(tool)
                    || "createChart".equals(tool)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否需要同步字段
     */
    private boolean needsFieldPopulation(TaskProfile profile, Set<DeliverableType> planDerived) {
        // REPORT takes priority: when it is derived, the chart conditions are never checked. The
        // fields count as misaligned when the intent is null or QUERY, or when artifact saving is
        // off.
        if (planDerived.contains(DeliverableType.REPORT)) {
            return profile.getPrimaryIntent() == null
                    || profile.getPrimaryIntent() == PrimaryIntent.QUERY
                    || !profile.isRequiresArtifactSave();
        }
        if (planDerived.contains(DeliverableType.CHART)) {
            // For charts, the fields count as misaligned when the visualization flag is off. They
            // also count as misaligned when the intent is null and VISUALIZE is not among the
            // secondary intents.
            return (profile.getPrimaryIntent() == null
                            && !profile.hasSecondaryIntent(PrimaryIntent.VISUALIZE))
                    || !profile.isRequiresVisualization();
        }
        return false;
    }

    /**
     * 根据交付物集合填充 Profile 字段
     */
    private void populateProfileFields(
            TaskProfile profile, Set<DeliverableType> deliverables) {
        boolean hasReport = deliverables.contains(DeliverableType.REPORT);
        boolean hasChart = deliverables.contains(DeliverableType.CHART);
        boolean hasEvidenceLike = deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS);

        // For a report, a null or QUERY intent becomes ANALYZE, and a null or query-style workflow
        // becomes MULTI_STEP_ANALYSIS. Direct answers are turned off and evidence is raised to at
        // least BASIC.
        if (hasReport) {
            if (profile.getPrimaryIntent() == null
                    || profile.getPrimaryIntent() == PrimaryIntent.QUERY) {
                profile.setPrimaryIntent(PrimaryIntent.ANALYZE);
            }
            if (profile.getWorkflow() == null || profile.getWorkflow().isQueryWorkflow()) {
                profile.setWorkflow(WorkflowType.MULTI_STEP_ANALYSIS);
            }
            profile.setRequiresArtifactSave(true);
            profile.setAllowDirectAnswer(false);
            if (profile.getEvidenceRequirement() == null
                    || profile.getEvidenceRequirement() == EvidenceRequirement.NONE) {
                profile.setEvidenceRequirement(EvidenceRequirement.BASIC);
            }
        }

        // The chart branch runs after the report branch. So when both are present, the intent is
        // usually ANALYZE already and VISUALIZE is only added as a secondary intent.
        if (hasChart) {
            if (profile.getPrimaryIntent() == null
                    || profile.getPrimaryIntent() == PrimaryIntent.QUERY) {
                profile.setPrimaryIntent(PrimaryIntent.VISUALIZE);
            } else if (profile.getPrimaryIntent() != PrimaryIntent.VISUALIZE) {
                profile.addSecondaryIntent(PrimaryIntent.VISUALIZE);
            }
            if (profile.getWorkflow() == null || profile.getWorkflow().isQueryWorkflow()) {
                profile.setWorkflow(
                        hasReport
                                ? WorkflowType.MULTI_STEP_ANALYSIS
                                : WorkflowType.VISUALIZATION);
            }
            profile.setRequiresVisualization(true);
            profile.setAllowDirectAnswer(false);
        }

        // The report branch leaves a VISUALIZE intent untouched, because it only replaces null or
        // QUERY. This step swaps the two so that ANALYZE leads and VISUALIZE becomes secondary.
        if (hasReport
                && hasChart
                && profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE) {
            profile.setPrimaryIntent(PrimaryIntent.ANALYZE);
            profile.addSecondaryIntent(PrimaryIntent.VISUALIZE);
        }

        // needsEvidence holds for any evidence-like deliverable, or for an evidence requirement
        // that reports requiresEvidence.
        profile.setNeedsStructuredSummary(hasReport || hasChart || hasEvidenceLike);
        profile.setNeedsEvidence(
                hasEvidenceLike
                        || (profile.getEvidenceRequirement() != null
                                && profile.getEvidenceRequirement().requiresEvidence()));
    }
}

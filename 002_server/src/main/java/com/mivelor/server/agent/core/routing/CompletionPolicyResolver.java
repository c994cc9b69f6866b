/*
 * Maps a task's intent, deliverables, evidence level and execution need to one completion policy.
 * It checks rules in a fixed priority order and returns the first one that matches. The plan
 * reconciler in this package calls the single static method after changing deliverables, so the
 * policy is recomputed from the current profile fields.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;

import java.util.Set;

/**
 * 完成策略解析器 — 根据主意图和交付物确定终态策略
 */
public final class CompletionPolicyResolver {

    private CompletionPolicyResolver() {}

    /**
     * 根据主意图与交付物确定完成策略（终态）
     *
     * @param primaryIntent     主意图
     * @param deliverables      交付物集合（可为 null）
     * @param evidenceRequirement 证据需求级别（可为 null）
     * @param executionNeed     执行需求（可为 null）
     * @return 完成策略
     */
    public static CompletionPolicyType resolve(
            PrimaryIntent primaryIntent,
            Set<DeliverableType> deliverables,
            EvidenceRequirement evidenceRequirement,
            ExecutionNeed executionNeed) {

        // 按执行需求短路：与交付物、意图无关，直接以执行路由为准
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            // SCHEMA_ONLY_SQL and NONE both end the check before deliverables are examined, so
            // even a REPORT deliverable yields ANSWER_COMPLETE. A null execution need falls
            // through to the rules below.
            return CompletionPolicyType.ANSWER_COMPLETE;
        }
        if (executionNeed == ExecutionNeed.NONE) {
            return CompletionPolicyType.ANSWER_COMPLETE;
        }

        // A null deliverable set is treated as empty, so the contains checks below need no null
        // guards.
        Set<DeliverableType> effective = deliverables == null ? Set.of() : deliverables;

        // The order of these checks sets precedence. For example, a QUALITY_ASSESS intent with a
        // REPORT deliverable still yields QUALITY_ASSESSMENT_REQUIRED, because report and chart
        // are tested only after the three analysis kinds.
        if (primaryIntent == PrimaryIntent.QUALITY_ASSESS
                || effective.contains(DeliverableType.QUALITY_SCORECARD)) {
            return CompletionPolicyType.QUALITY_ASSESSMENT_REQUIRED;
        }

        if (primaryIntent == PrimaryIntent.DIAGNOSE
                || effective.contains(DeliverableType.ANOMALY_LIST)) {
            return CompletionPolicyType.ANOMALY_ANALYSIS_REQUIRED;
        }

        if (primaryIntent == PrimaryIntent.MINE
                || effective.contains(DeliverableType.MINING_FINDINGS)) {
            return CompletionPolicyType.MINING_FINDINGS_REQUIRED;
        }

        boolean needsReport = effective.contains(DeliverableType.REPORT);
        boolean needsChart = effective.contains(DeliverableType.CHART);

        if (needsReport && needsChart) {
            return CompletionPolicyType.REPORT_AND_CHART_REQUIRED;
        }

        if (needsReport) {
            return CompletionPolicyType.REPORT_REQUIRED;
        }

        if (needsChart) {
            return CompletionPolicyType.CHART_REQUIRED;
        }

        // Evidence counts as required when an EVIDENCE_SET deliverable is present, or when the
        // requirement's requiresEvidence is true. A null requirement counts as no requirement.
        boolean requiresEvidence = effective.contains(DeliverableType.EVIDENCE_SET)
                || (evidenceRequirement != null && evidenceRequirement.requiresEvidence());
        if (requiresEvidence) {
            return CompletionPolicyType.EVIDENCE_REQUIRED;
        }

        return CompletionPolicyType.ANSWER_COMPLETE;
    }

}

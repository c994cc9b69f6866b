package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * These are shared helpers that the required-deliverable policies use to build their pass or fail
 * decisions.
 */
public final class CompletionPolicySupport {

    private CompletionPolicySupport() {
    }

    static CompletionDecision evaluateRequiredDeliverables(
            TaskProfile profile,
            AgentContext context,
            Set<DeliverableType> requiredDeliverables,
            String blockCode,
            List<String> baseSuggestions) {
        // With a null context every required deliverable counts as missing, though evidence
        // counting is still called with that null context.
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        List<String> blockers = new ArrayList<>();
        List<DeliverableType> missingDeliverables = new ArrayList<>();

        for (DeliverableType type : requiredDeliverables) {
            // A flag alone is not enough for EVIDENCE_SET: it is reported missing when the
            // evidence count is zero, even if the tracker says it is satisfied.
            if (tracker != null && tracker.satisfies(type)) {
                // EVIDENCE_SET 除标志位外还要求真实证据项数 > 0
                if (type == DeliverableType.EVIDENCE_SET && estimateEvidenceCount(context, tracker) <= 0) {
                    missingDeliverables.add(type);
                    blockers.add(describeMissingDeliverable(type));
                }
                continue;
            }
            missingDeliverables.add(type);
            blockers.add(describeMissingDeliverable(type));
        }

        // Evidence is checked against the profile even when EVIDENCE_SET is not among this
        // policy's required items.
        List<String> missingEvidence = collectMissingEvidence(profile, tracker, context);
        if (!missingEvidence.isEmpty()) {
            blockers.addAll(missingEvidence);
        }

        // An empty required set with no evidence demand passes at once.
        if (blockers.isEmpty()) {
            return CompletionDecision.pass();
        }

        return CompletionDecision.fail(
                "任务未完成",
                blockers,
                missingDeliverables,
                missingEvidence,
                blockCode,
                baseSuggestions != null ? baseSuggestions : defaultSuggestions(missingDeliverables, missingEvidence)
        );
    }

    /**
     * 判定上一轮 completion 阻塞是否已被解除。
     * 无结构化阻塞信息（missingDeliverables+missingEvidence 皆空）时返回 false ——
     * 只认结构化字段，不回退到 blockers 文字。
     */
    public static boolean blockersResolved(AgentContext context, CompletionDecision decision) {
        if (context == null || decision == null) return false;
        DeliverableTracker tracker = context.getDeliverableTracker();
        if (tracker == null) return false;

        List<DeliverableType> missingDeliverables = decision.getMissingDeliverables();
        List<String> missingEvidence = decision.getMissingEvidence();
        boolean hasStructured = (missingDeliverables != null && !missingDeliverables.isEmpty())
                || (missingEvidence != null && !missingEvidence.isEmpty());
        // A decision carrying only text blockers never counts as resolved, which keeps the loop
        // blocked until a structured check runs again.
        if (!hasStructured) return false;

        if (missingDeliverables != null) {
            for (DeliverableType type : missingDeliverables) {
                if (!tracker.satisfies(type)) return false;
                // EVIDENCE_SET 解除阻塞也要有真实证据
                if (type == DeliverableType.EVIDENCE_SET
                        && estimateEvidenceCount(context, tracker) <= 0) return false;
            }
        }
        if (missingEvidence != null && !missingEvidence.isEmpty()) {
            // Every missing-evidence entry is cleared by any evidence count above zero; the
            // entries are not matched one by one.
            if (estimateEvidenceCount(context, tracker) <= 0) return false;
        }
        return true;
    }

    static List<String> collectMissingEvidence(TaskProfile profile, DeliverableTracker tracker, AgentContext context) {
        List<String> missingEvidence = new ArrayList<>();
        if (profile == null) {
            return missingEvidence;
        }
        boolean requiresEvidence = profile.getEvidenceRequirement() != null
                && profile.getEvidenceRequirement().requiresEvidence();
        boolean evidenceDeliverableRequired = profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (requiresEvidence || evidenceDeliverableRequired) {
            int evidenceCount = estimateEvidenceCount(context, tracker);
            if (evidenceCount <= 0) {
                missingEvidence.add("尚未形成可验证的证据集");
            }
        }
        return missingEvidence;
    }

    static int estimateEvidenceCount(AgentContext context, DeliverableTracker tracker) {
        // 证据数统一取自 DeliverableTrackerUpdater，tracker 参数未使用
        return DeliverableTrackerUpdater.countCurrentEvidenceItems(context);
    }

    /**
     * Null entries and duplicates are dropped; the EnumSet gives iteration, and so blocker order,
     * in enum declaration order.
     */
    static Set<DeliverableType> requiredDeliverables(DeliverableType... deliverables) {
        EnumSet<DeliverableType> set = EnumSet.noneOf(DeliverableType.class);
        if (deliverables != null) {
            for (DeliverableType deliverable : deliverables) {
                if (deliverable != null) {
                    set.add(deliverable);
                }
            }
        }
        return set;
    }

    private static String describeMissingDeliverable(DeliverableType type) {
        // The switch has no default, so adding a DeliverableType without a case here will not
        // compile.
        return switch (type) {
            case ANSWER -> "尚未生成有效答案";
            case EVIDENCE_SET -> "尚未形成证据集";
            case REPORT -> "尚未保存报告";
            case CHART -> "尚未生成图表";
            case QUALITY_SCORECARD -> "尚未生成质量评分卡";
            case ANOMALY_LIST -> "尚未生成异常列表";
            case MINING_FINDINGS -> "尚未生成挖掘发现";
            case SQL -> "尚未生成 SQL";
            case TABLE -> "尚未生成数据表";
            case CHECKLIST -> "检查清单尚未完成";
            case PATCH -> "尚未生成补丁";
            case MEDIA_ARTIFACT -> "尚未产出成稿（演示稿/音频/视频）";
        };
    }

    private static List<String> defaultSuggestions(List<DeliverableType> missingDeliverables, List<String> missingEvidence) {
        List<String> suggestions = new ArrayList<>();
        for (DeliverableType type : missingDeliverables) {
            switch (type) {
                case ANSWER -> suggestions.add("提供明确回答或结论摘要");
                case EVIDENCE_SET -> suggestions.add("补充支撑结论的查询证据");
                case REPORT -> suggestions.add("调用 saveReport 保存正式报告");
                case CHART -> suggestions.add("调用 generateChart 生成图表");
                case QUALITY_SCORECARD -> suggestions.add("整理质量检查维度并形成评分卡");
                case ANOMALY_LIST -> suggestions.add("归纳异常点并给出异常列表");
                case MINING_FINDINGS -> suggestions.add("整理模式发现或分群结论");
                case SQL -> suggestions.add("输出可执行 SQL");
                case TABLE -> suggestions.add("提供结构化表格结果");
                case MEDIA_ARTIFACT -> suggestions.add("调用 aigc 工具完成成稿内容（如 composeDeck / addSlide / audioSetScript / submitClip）");
                default -> {
                }
            }
        }
        // A generic evidence hint is added only when no suggestion already mentions evidence, so
        // the evidence advice is not repeated.
        if (!missingEvidence.isEmpty() && suggestions.stream().noneMatch(item -> item.contains("证据"))) {
            suggestions.add("补充至少一条支持结论的证据");
        }
        return suggestions;
    }
}

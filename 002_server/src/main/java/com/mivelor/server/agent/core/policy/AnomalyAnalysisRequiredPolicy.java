package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 异常分析策略：回答 + 异常列表 + 证据集。
 */
@Component
public class AnomalyAnalysisRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.ANOMALY_ANALYSIS_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
        // Passes only when the tracker satisfies ANSWER, ANOMALY_LIST and EVIDENCE_SET, and the
        // evidence count is above zero. The two suggestions always replace the per-type defaults,
        // even when only one item is missing.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.ANOMALY_LIST, DeliverableType.EVIDENCE_SET),
                "MISSING_ANOMALY_ANALYSIS",
                List.of("归纳异常点并形成异常列表", "补充异常判断的支撑证据")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        // Keep this text in step with the set passed to evaluateRequiredDeliverables, since logs
        // show this text and not the set.
        return "需要有口头回答 + 异常列表 + 证据集";
    }
}

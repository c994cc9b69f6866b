package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 图表完成策略：需要回答 + 图表。
 */
@Component
public class ChartRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.CHART_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
        // Passes only when ANSWER and CHART are both satisfied, and any evidence the profile
        // requires has a count above zero. The fixed suggestions name the generateChart tool, so
        // renaming that tool means changing this text.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.CHART),
                "MISSING_CHART",
                List.of("调用 generateChart 生成图表", "整理图表所需的坐标轴和数据列")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        // Kept in step with the set evaluated above so logs match the real rule.
        return "需要有口头回答 + 图表";
    }
}

package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 组合完成策略：可配置多个交付物要求。
 */
@Component
public class CompositeCompletionPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.COMPOSITE;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
        // Assumes a non-null profile, unlike the support helpers, which tolerate a null profile.
        Set<DeliverableType> deliverables = profile.getDeliverables();

        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                deliverables,
                "COMPOSITE_REQUIREMENTS_UNMET",
                null
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        StringBuilder sb = new StringBuilder("需要: ");
        Set<DeliverableType> deliverables = profile.getDeliverables();

        List<String> items = new ArrayList<>();
        // Only four deliverable types are named here. Other required types, such as CHECKLIST, are
        // still enforced but do not appear, and a set without any of the four gives just "需要: ".
        if (deliverables.contains(DeliverableType.ANSWER)) items.add("回答");
        if (deliverables.contains(DeliverableType.REPORT)) items.add("报告");
        if (deliverables.contains(DeliverableType.CHART)) items.add("图表");
        if (deliverables.contains(DeliverableType.SQL)) items.add("SQL");

        sb.append(String.join(" + ", items));
        return sb.toString();
    }
}

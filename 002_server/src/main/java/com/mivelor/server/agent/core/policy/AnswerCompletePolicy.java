package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 基础完成策略：需要口头回答。
 */
@Component
public class AnswerCompletePolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.ANSWER_COMPLETE;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
        // Evidence can still block this policy: when the profile requires evidence,
        // collectMissingEvidence adds blockers even though only ANSWER is listed here.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER),
                "MISSING_ANSWER",
                List.of("提供明确回答或结果摘要")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        // This only describes ANSWER; a profile that also asks for evidence can fail here with
        // blockers this text does not mention.
        return "需要有口头回答";
    }
}

/*
 * Completion policy for mining tasks. Evaluation passes the shared deliverable check three
 * required items: an answer, mining findings and an evidence set. It also passes reason code
 * MISSING_MINING_FINDINGS and hints to organize pattern findings or cluster results and to add
 * statistical evidence for them.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MiningFindingsRequiredPolicy implements CompletionPolicy {

  @Override
  public CompletionPolicyType supports() {
    return CompletionPolicyType.MINING_FINDINGS_REQUIRED;
  }

  @Override
  public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
    return CompletionPolicySupport.evaluateRequiredDeliverables(
        profile,
        context,
        CompletionPolicySupport.requiredDeliverables(
            DeliverableType.ANSWER,
            DeliverableType.MINING_FINDINGS,
            DeliverableType.EVIDENCE_SET),
        "MISSING_MINING_FINDINGS",
        List.of("整理模式发现或分群结果", "补充发现结论的统计证据"));
  }

  @Override
  public String describeRequirements(TaskProfile profile) {
    // Summary text mirrors the three deliverables that evaluate requires, so keep the two in step.
    return "需要有口头回答 + 挖掘发现 + 证据集";
  }
}

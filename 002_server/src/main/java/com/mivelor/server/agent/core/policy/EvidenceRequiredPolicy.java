/*
 * Completion policy for the evidence-required type. Evaluation hands the shared deliverable check
 * two required items, an answer and an evidence set. If either is missing, the result carries
 * reason code MISSING_EVIDENCE and hints to add evidence queries that support the conclusion and
 * to assemble the evidence set before finishing.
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
public class EvidenceRequiredPolicy implements CompletionPolicy {

  @Override
  public CompletionPolicyType supports() {
    return CompletionPolicyType.EVIDENCE_REQUIRED;
  }

  @Override
  public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
    return CompletionPolicySupport.evaluateRequiredDeliverables(
        profile,
        context,
        CompletionPolicySupport.requiredDeliverables(
            DeliverableType.ANSWER,
            DeliverableType.EVIDENCE_SET),
        "MISSING_EVIDENCE",
        List.of("补充支撑结论的证据查询", "整理证据集后再 finish"));
  }

  @Override
  public String describeRequirements(TaskProfile profile) {
    // This summary must name the same deliverables that evaluate checks, so change both together.
    return "需要有口头回答 + 证据集";
  }
}

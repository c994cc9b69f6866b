/*
 * Completion policy for quality-assessment tasks. Finishing needs an answer and a quality
 * scorecard, which the shared deliverable helper checks. The helper receives reason code
 * MISSING_QUALITY_SCORECARD and hints to organize the quality check dimensions and conclusions and
 * to form the scorecard before ending.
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
public class QualityAssessmentRequiredPolicy implements CompletionPolicy {

  @Override
  public CompletionPolicyType supports() {
    return CompletionPolicyType.QUALITY_ASSESSMENT_REQUIRED;
  }

  @Override
  public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
    return CompletionPolicySupport.evaluateRequiredDeliverables(
        profile,
        context,
        CompletionPolicySupport.requiredDeliverables(
            DeliverableType.ANSWER,
            DeliverableType.QUALITY_SCORECARD),
        "MISSING_QUALITY_SCORECARD",
        List.of("整理质量检查维度与结论", "形成质量评分卡后再结束"));
  }

  @Override
  public String describeRequirements(TaskProfile profile) {
    // Must stay in line with the two deliverables listed in evaluate.
    return "需要有口头回答 + 质量评分卡";
  }
}

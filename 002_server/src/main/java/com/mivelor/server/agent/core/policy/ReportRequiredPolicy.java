/*
 * Completion policy for report tasks. Finishing requires an answer plus a formal report, judged by
 * the shared deliverable check. If either is missing, the check gets reason code MISSING_REPORT
 * and hints to call saveReport and to add the conclusions and evidence the report needs.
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
public class ReportRequiredPolicy implements CompletionPolicy {

  @Override
  public CompletionPolicyType supports() {
    return CompletionPolicyType.REPORT_REQUIRED;
  }

  @Override
  public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
    return CompletionPolicySupport.evaluateRequiredDeliverables(
        profile,
        context,
        CompletionPolicySupport.requiredDeliverables(
            DeliverableType.ANSWER,
            DeliverableType.REPORT),
        "MISSING_REPORT",
        List.of("调用 saveReport 保存正式报告", "补充报告所需的结论与证据"));
  }

  @Override
  public String describeRequirements(TaskProfile profile) {
    // Kept consistent with the two deliverables checked in evaluate.
    return "需要有口头回答 + 正式报告";
  }
}

/*
 * Completion policy for report-and-chart tasks. The shared deliverable check must find an answer,
 * a saved report and a chart. Otherwise it yields MISSING_REPORT_OR_CHART with hints to first form
 * a formal conclusion and save the report, then generate charts that support it.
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
public class ReportAndChartRequiredPolicy implements CompletionPolicy {

  @Override
  public CompletionPolicyType supports() {
    return CompletionPolicyType.REPORT_AND_CHART_REQUIRED;
  }

  @Override
  public CompletionDecision evaluate(TaskProfile profile, AgentContext context, AgentStep step) {
    return CompletionPolicySupport.evaluateRequiredDeliverables(
        profile,
        context,
        CompletionPolicySupport.requiredDeliverables(
            DeliverableType.ANSWER,
            DeliverableType.REPORT,
            DeliverableType.CHART),
        "MISSING_REPORT_OR_CHART",
        List.of("先形成正式结论并保存报告", "再生成支撑结论的图表"));
  }

  @Override
  public String describeRequirements(TaskProfile profile) {
    // Text lists the same three deliverables as evaluate and should change with them.
    return "需要有口头回答 + 正式报告 + 图表";
  }
}

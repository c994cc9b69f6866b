/*
 * Contract for a policy keyed by reasoning depth: it decides whether it applies to a task and
 * validates the work before the task may finish.
 */
package com.mivelor.server.agent.core.policy;

import com.aliyun.odps.agentic.config.ReasoningDepth;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.TaskProfile;

public interface ReasoningPolicy {

  ReasoningDepth supports();

  boolean shouldActivate(TaskProfile profile, AgentContext context);

  ReasoningDecision validateBeforeFinish(TaskProfile profile, AgentContext context);

  /**
   * Phase changes are accepted without conditions unless an implementation overrides this check.
   */
  default ReasoningDecision validatePhaseTransition(
      TaskProfile profile, AgentContext context, String fromPhase, String toPhase, String triggerTool) {
    return ReasoningDecision.valid();
  }

  default String describeRequirements(TaskProfile profile) {
    return "需要进行推理分析";
  }
}

/*
 * Maps each reasoning depth to the reasoning policy injected for it. When the depth is null, the
 * profile is null or no policy is registered for the depth, it returns a fallback policy instead.
 * The fallback never activates and always accepts finishing.
 */
package com.mivelor.server.agent.core.policy;

import com.aliyun.odps.agentic.config.ReasoningDepth;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReasoningPolicyRegistry {

  private static final Logger log = LoggerFactory.getLogger(ReasoningPolicyRegistry.class);

  private final Map<ReasoningDepth, ReasoningPolicy> policies;
  private final ReasoningPolicy defaultPolicy;

  /**
   * Built once from every injected ReasoningPolicy. If two policies report the same depth, the
   * later one in the list replaces the earlier. A null depth from supports() makes EnumMap.put
   * throw.
   */
  public ReasoningPolicyRegistry(List<ReasoningPolicy> policyList) {
    this.policies = new EnumMap<>(ReasoningDepth.class);

    for (ReasoningPolicy policy : policyList) {
      policies.put(policy.supports(), policy);
      log.debug("Registered reasoning policy: {}", policy.supports());
    }

    // The fallback is kept out of the map, so hasPolicy(NONE) is false unless a registered policy
    // claims NONE.
    this.defaultPolicy = new NoReasoningPolicy();
    log.info("ReasoningPolicyRegistry initialized with {} policies", policies.size());
  }

  public ReasoningPolicy get(ReasoningDepth depth) {
    if (depth == null) {
      return defaultPolicy;
    }
    ReasoningPolicy policy = policies.get(depth);
    if (policy == null) {
      log.debug("No policy found for depth {}, using default", depth);
      return defaultPolicy;
    }
    return policy;
  }

  /**
   * For example, a profile whose depth has no registered entry falls through get and receives the
   * fallback.
   */
  public ReasoningPolicy getForProfile(TaskProfile profile) {
    if (profile == null || profile.getReasoningDepth() == null) {
      return defaultPolicy;
    }
    return get(profile.getReasoningDepth());
  }

  public boolean hasPolicy(ReasoningDepth depth) {
    return policies.containsKey(depth);
  }

  /** Fallback used when no policy is registered for a reasoning depth. */
  private static class NoReasoningPolicy implements ReasoningPolicy {

    @Override
    public ReasoningDepth supports() {
      return ReasoningDepth.NONE;
    }

    @Override
    public boolean shouldActivate(TaskProfile profile, AgentContext context) {
      return false;
    }

    @Override
    public ReasoningDecision validateBeforeFinish(TaskProfile profile, AgentContext context) {
      return ReasoningDecision.valid("无需深度推理");
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
      return "无需推理分析";
    }
  }
}

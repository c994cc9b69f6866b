/*
 * Adapts the shared reasoning-config resolver to this server. The model name is fetched from
 * AIConfigService through a supplier, and a task profile is reduced to a single flag that is true
 * only when its primary intent is MODIFY.
 */
package com.mivelor.server.agent.core.routing;

import com.aliyun.odps.agentic.config.EffectiveReasoningConfig;
import com.aliyun.odps.agentic.config.ReasoningDepth;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.profile.ModelCapabilityRegistry;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.service.AIConfigService;

import org.springframework.stereotype.Component;

@Component
public class ReasoningConfigResolver extends com.aliyun.odps.agentic.config.ReasoningConfigResolver {

    public ReasoningConfigResolver(
            AgentAdvancedConfig config,
            ModelCapabilityRegistry capabilities,
            AIConfigService provider) {
        // The lambda reads the model name only when the base class calls the supplier. It yields
        // null when no config service was injected.
        super(config, capabilities, () -> provider == null ? null : provider.getModelName());
    }

    /**
     * A null profile, or any intent other than MODIFY, passes false.
     */
    public EffectiveReasoningConfig resolve(ReasoningDepth depth, TaskProfile profile) {
        return super.resolve(
                depth, profile != null && profile.getPrimaryIntent() == PrimaryIntent.MODIFY);
    }
}

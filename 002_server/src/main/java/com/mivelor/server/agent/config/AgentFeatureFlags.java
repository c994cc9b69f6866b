/*
 * Binds properties under the agent prefix onto the inherited feature settings and keeps copies
 * typed as AgentFeatureFlags; the cast in deepCopy throws ClassCastException if the superclass
 * ever returns another type.
 */
package com.mivelor.server.agent.config;

import com.aliyun.odps.agentic.config.AgentFeatureSettings;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "agent")
public class AgentFeatureFlags extends AgentFeatureSettings {

    @Override
    protected AgentFeatureFlags newCopy() {
        return new AgentFeatureFlags();
    }

    @Override
    public AgentFeatureFlags deepCopy() {
        return (AgentFeatureFlags) super.deepCopy();
    }
}

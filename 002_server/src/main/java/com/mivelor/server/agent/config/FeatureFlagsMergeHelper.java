/*
 * Picks the feature flags for one session: the global flags unless the session sets a runtime
 * grounding validator, in which case that value is written into the runtime section of the object
 * returned by deepCopy.
 */
package com.mivelor.server.agent.config;

import com.aliyun.odps.agentic.config.AgentFeatureSettings;
import com.mivelor.server.agent.session.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FeatureFlagsMergeHelper {

    private static final Logger log = LoggerFactory.getLogger(FeatureFlagsMergeHelper.class);

    private FeatureFlagsMergeHelper() {}

    public static AgentFeatureFlags merge(AgentFeatureFlags globalFlags, Session session) {
        // Null global flags give null. A null session, or one without an override, receives the
        // shared global instance itself, so callers must not mutate what is returned.
        if (globalFlags == null) return null;
        if (session == null) return globalFlags;

        boolean hasOverride = session.getRuntimeGroundingValidator() != null;
        if (!hasOverride) return globalFlags;

        AgentFeatureFlags merged = globalFlags.deepCopy();
        AgentFeatureSettings.RuntimeFlags mergedRuntime = merged.getRuntime();

        if (session.getRuntimeGroundingValidator() != null) {
            mergedRuntime.setGroundingValidator(session.getRuntimeGroundingValidator());
        }

        log.debug("[FeatureFlagsMerge] Session override applied: groundingValidator={}",
                mergedRuntime.getGroundingValidator());

        return merged;
    }
}

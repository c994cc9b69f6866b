/*
 * Exposes the maxquery.copilot.thinking.enabled property, false when unset, as a Boolean fixed at
 * construction.
 */
package com.mivelor.server.copilot;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CopilotThinkingConfig {
    private final boolean enabled;
    public CopilotThinkingConfig(
            @Value("${maxquery.copilot.thinking.enabled:false}") boolean enabled) {
        this.enabled = enabled;}
    public Boolean enableThinking() {
        return enabled;}
}

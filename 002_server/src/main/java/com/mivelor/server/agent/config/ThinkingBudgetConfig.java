/*
 * Binds properties under agent.thinking onto the inherited ThinkingBudget fields and registers the
 * result as a Spring component.
 */
package com.mivelor.server.agent.config;

import com.aliyun.odps.agentic.config.ThinkingBudget;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "agent.thinking")
public class ThinkingBudgetConfig extends ThinkingBudget {
}

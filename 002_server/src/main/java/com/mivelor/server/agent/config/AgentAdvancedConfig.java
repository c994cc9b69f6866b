/*
 * Makes the library's advanced agent settings a Spring bean stored through the application's
 * JdbcTemplate, wrapped in StudioSdkSqlDatabase, and runs the inherited init once dependency
 * injection is complete.
 */
package com.mivelor.server.agent.config;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.config.AgentAdvancedSettings;
import com.mivelor.server.agent.core.runtime.StudioSdkSqlDatabase;

import jakarta.annotation.PostConstruct;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AgentAdvancedConfig extends AgentAdvancedSettings {

    public AgentAdvancedConfig(JdbcTemplate jdbc) {
        super(new StudioSdkSqlDatabase(jdbc));
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
    }

    /**
     * A null config counts as not Qwen DashScope, so the non-DashScope temperature is used.
     */
    public double getModelAwareTemperature(AIConfigSnapshot config) {
        return super.getModelAwareTemperature(config != null && config.isQwenDashScope());
    }
}

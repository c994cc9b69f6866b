/*
 * Feeds the library's agent rules from Spring configuration. Spring calls bindEnvironment, which
 * reads a fixed list of maxquery.agent.rules keys and passes the ones it finds to configure.
 * Separately, the advanced config is supplied through setAdvancedConfig when such a bean exists.
 */
package com.mivelor.server.agent.config;

import com.aliyun.odps.agentic.config.AgentRules;

import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AgentRulesConfig extends AgentRules {

    @Autowired
    public void bindEnvironment(Environment environment) {
        // LinkedHashMap keeps the keys in the order listed below, so configure receives them in
        // that order.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String key : new String[]{
                "maxquery.agent.rules.default-max-iterations",
                "maxquery.agent.rules.min-iterations",
                "maxquery.agent.rules.simple-query-fast-path-max-iterations",
                "maxquery.agent.rules.reasoning-base-iterations",
                "maxquery.agent.rules.max-retries",
                "maxquery.agent.rules.retry-delay-base-ms",
                "maxquery.agent.rules.max-finish-attempts",
                "maxquery.agent.rules.max-same-sql-failures",
                "maxquery.agent.rules.max-consecutive-failures",
                "maxquery.agent.rules.confirmation-timeout-ms",
                "maxquery.agent.rules.recent-call-limit",
                "maxquery.agent.rules.remediation-re-execute-limit",
                "maxquery.agent.rules.no-snippet-match-loop-cutoff",
                "maxquery.agent.rules.checkpoint-interval",
                "maxquery.agent.rules.checkpoint-ttl-ms",
                "maxquery.agent.rules.poll-interval-ms",
                "maxquery.agent.rules.poll-info-log-interval-sec",
                "maxquery.agent.rules.row-explosion-threshold",
                "maxquery.agent.rules.stale-partition-days",
                "maxquery.agent.rules.global-timeout-ms",
                "maxquery.agent.rules.async-query-enabled",
                "maxquery.agent.rules.async-query-timeout-ms",
                "maxquery.agent.rules.async-soft-timeout-ms",
                "maxquery.agent.rules.async-soft-timeout-override-ms",
                "maxquery.agent.rules.async-query-await-all-ms"
        }) {
            // Values stay raw strings, and converting them is left to configure. A key missing
            // from every property source is left out rather than stored as null, so configure
            // never sees it.
            String value = environment.getProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        configure(values);
    }

    /**
     * With required = false, Spring skips this setter instead of failing startup when no
     * AgentAdvancedConfig bean exists.
     */
    @Autowired(required = false)
    public void setAdvancedConfig(AgentAdvancedConfig config) {
        super.setAdvancedConfig(config);
    }
}

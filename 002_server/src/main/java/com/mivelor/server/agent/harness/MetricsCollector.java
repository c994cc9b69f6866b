package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.AgentContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从 AgentContext 收集执行指标
 */
public class MetricsCollector {

    /**
     * Takes a snapshot of the context's counters; the map holds only numbers and booleans, so an
     * ExecutionRecord holding it stays serializable.
     */
    public Map<String, Object> collect(AgentContext context) {
        Map<String, Object> metrics = new LinkedHashMap<>();
        // Compared against System.currentTimeMillis(), so the creation time must come from the
        // same clock.
        metrics.put("contextAgeMs", System.currentTimeMillis() - context.getCreatedAtMillis());
        metrics.put("criticInvocationCount", context.getCriticInvocationCount());
        metrics.put("failureSignals", context.getFailureSignals());
        // Only the count is kept, not the schemas, so the snapshot stays small.
        metrics.put("knownTableCount", context.getKnownTableSchemas().size());
        metrics.put("recoveryModeActive", context.isRecoveryModeActive());
        return metrics;
    }
}

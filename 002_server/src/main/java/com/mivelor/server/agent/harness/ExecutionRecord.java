/*
 * Captures one agent run for a goal. The start time is fixed at construction, while the end time,
 * result, success flag, metrics and error are filled in afterwards through setters.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.dto.AgentRuntimeResult;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * 执行记录（由 AgentHarness 以 Java 序列化写入文件并回放）
 */
public class ExecutionRecord implements Serializable {

    /**
     * Records written with this value can only be read back while it stays unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String goal;
    private final Instant startTime;
    private Instant endTime;
    private AgentRuntimeResult result;
    private boolean success;
    private Map<String, Object> metrics;
    private String error;

    public ExecutionRecord(String goal, Instant startTime) {
        this.goal = goal;
        this.startTime = startTime;
    }

    public String getGoal() { return goal; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public void setEndTime(Instant endTime) { this.endTime = endTime; }
    public void setResult(AgentRuntimeResult result) { this.result = result; }
    public void setMetrics(Map<String, Object> metrics) { this.metrics = metrics; }
    public void setError(String error) { this.error = error; }

    public long getDurationMs() {
        // Requires setEndTime first, since Duration.between rejects a null end; the difference is
        // truncated to whole milliseconds.
        return Duration.between(startTime, endTime).toMillis();
    }
}

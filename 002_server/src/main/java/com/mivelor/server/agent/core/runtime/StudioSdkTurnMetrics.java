/*
 * Turns each LLM response into one turn metric, numbered in call order. A response with no tool
 * use is recorded at once with zero tool latency. A response with tool use waits in pending until
 * onToolBatchCompleted supplies the batch latency. Only one turn can wait at a time: a later
 * response replaces or clears an unrecorded pending turn, which is then never recorded.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.metrics.AgentRuntimeMetricsRecorder;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.LoopResponse;

import java.util.Map;
import java.util.function.Consumer;

/**
 * 按 LLM 响应和随后同批工具耗时聚合 Agent Loop 轮次指标。
 */
public final class StudioSdkTurnMetrics implements StudioProtocolLlmClient.TurnObserver {

    private final AgentRuntimeMetricsRecorder recorder;
    private final Consumer<Map<String, Object>> events;
    private int turn;
    private Pending pending;

    public StudioSdkTurnMetrics(
            String sessionId,
            AgentRunMetricsService metrics,
            Consumer<Map<String, Object>> events
    ) {
        this.recorder = AgentRuntimeMetricsRecorder.forSession(sessionId, metrics);
        this.events = events;
    }

    @Override
    public void onResponse(
            LoopResponse response,
            LoopRequest.RequestLane lane,
            long startedAtMs,
            long llmLatencyMs
    ) {
        // The number increments for every response, whether or not its turn is eventually
        // recorded.
        int number = ++turn;
        int tools = (int) response.content().stream()
                .filter(ContentBlock.ToolUse.class::isInstance)
                .count();
        if (tools == 0) {
            // Clears any earlier turn still waiting for tool latency before recording this one
            // with zero tool time and zero tools.
            pending = null;
            recorder.recordTurn(number, startedAtMs, response, lane, llmLatencyMs, 0L, 0, events);
            return;
        }
        pending = new Pending(number, startedAtMs, response, lane, llmLatencyMs, tools);
    }

    public void onToolBatchCompleted(long latencyMs) {
        // Pending is cleared before recording, so a second completion call records nothing; with
        // no pending turn the call does nothing.
        var done = pending;
        pending = null;
        if (done == null) {
            return;
        }
        recorder.recordTurn(
                done.number, done.startedAtMs, done.response, done.lane,
                done.llmLatencyMs, latencyMs, done.toolCount, events);
    }

    /**
     * Snapshot of a tool-using turn kept until its tool batch latency is known.
     */
    private record Pending(
            int number,
            long startedAtMs,
            LoopResponse response,
            LoopRequest.RequestLane lane,
            long llmLatencyMs,
            int toolCount
    ) {
    }
}

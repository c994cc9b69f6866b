package com.mivelor.server.agent.core.metrics;

import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.TurnMetrics;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.LoopResponse;
import com.mivelor.server.agent.core.protocol.StopReason;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-turn recording bridge for {@link AgentRunMetricsService}.
 */
public final class AgentRuntimeMetricsRecorder {

    private static final Logger log = LoggerFactory.getLogger(AgentRuntimeMetricsRecorder.class);

    private final String sessionId;
    private final AgentRunMetricsService metricsService;

    /**
     * Binds the recorder to one session.
     *
     * @param sessionId      non-blank session identifier
     * @param metricsService non-null metrics service
     * @throws IllegalArgumentException if either parameter is null or sessionId is blank
     */
    public AgentRuntimeMetricsRecorder(String sessionId, AgentRunMetricsService metricsService) {
        if (sessionId == null || sessionId.isBlank()) {
            throw new IllegalArgumentException("sessionId required");
        }
        if (metricsService == null) {
            throw new IllegalArgumentException("AgentRunMetricsService required");
        }
        this.sessionId = sessionId;
        this.metricsService = metricsService;
    }

    /**
     * Record one turn.
     *
     * <p>Constructs a {@link TurnMetrics} from the LLM response usage, stop reason, and measured
     * latencies/token counts, forwards it to
     * {@link AgentRunMetricsService#recordTurn(String, TurnMetrics)}, then emits a
     * {@code turn_metrics} event via {@link AgentEventEmitter#emit}.
     *
     * @param turnNumber      turn index
     * @param turnStartTimeMs epoch millis when the turn began
     * @param response        the response for this turn (may be null)
     * @param lane            the request lane; PLANNER marks thinking as enabled
     * @param llmLatencyMs    measured wall-clock of the LLM call
     * @param toolLatencyMs   total wall-clock of tool calls in this turn
     * @param toolUseCount    number of tool-use blocks in the response
     * @param eventEmitter    sink for the structured event
     */
    public void recordTurn(int turnNumber,
                            long turnStartTimeMs,
                            LoopResponse response,
                            LoopRequest.RequestLane lane,
                            long llmLatencyMs,
                            long toolLatencyMs,
                            int toolUseCount,
                            Consumer<Map<String, Object>> eventEmitter) {
        // Each call makes a fresh random turn id, so recording the same turn twice gives two
        // separate entries. End time is taken now, after the LLM and tool calls.
        TurnMetrics metrics = new TurnMetrics();
        metrics.setTurnId(UUID.randomUUID().toString());
        metrics.setTurnNumber(turnNumber);
        metrics.setStartTimeMs(turnStartTimeMs);
        metrics.setEndTimeMs(System.currentTimeMillis());
        metrics.setProtocolMode(TurnMetrics.ProtocolMode.NATIVE_TOOL_CALLING);

        metrics.setLlmLatencyMs(llmLatencyMs);
        metrics.setToolLatencyMs(toolLatencyMs);
        metrics.setToolCallCount(toolUseCount);
        // One recorder call represents exactly one LLM call; retries inside the turn are not
        // counted here.
        metrics.setLlmCallCount(1);

        // Negative prompt or completion counts are skipped, and cache counts are set only when
        // positive, so missing provider values keep the TurnMetrics defaults.
        if (response != null && response.usage() != null) {
            LoopResponse.TokenUsage u = response.usage();
            if (u.promptTokens() >= 0) metrics.setInputTokens(u.promptTokens());
            if (u.completionTokens() >= 0) metrics.setOutputTokens(u.completionTokens());
            if (u.cachedPromptTokens() > 0) metrics.setCachedPromptTokens(u.cachedPromptTokens());
            if (u.cacheCreationInputTokens() > 0) metrics.setCacheCreationInputTokens(u.cacheCreationInputTokens());
        }

        // Only the first tool-use block names the primary tool; with toolUseCount 0 the content is
        // not scanned.
        if (response != null && toolUseCount > 0) {
            for (ContentBlock block : response.content()) {
                if (block instanceof ContentBlock.ToolUse tu) {
                    metrics.setPrimaryToolName(tu.name());
                    break;
                }
            }
        }

        // Any other stop reason is recorded as its lower-cased enum name; a null response or stop
        // reason becomes "unknown".
        StopReason sr = response == null ? null : response.stopReason();
        if (sr == StopReason.END_TURN) {
            metrics.setFinishReason("end_turn");
        } else if (sr == StopReason.TOOL_USE) {
            metrics.setFinishReason("tool_use");
        } else if (sr != null) {
            metrics.setFinishReason(sr.name().toLowerCase());
        } else {
            metrics.setFinishReason("unknown");
        }

        metrics.setMergedDecisionUsed(false);
        // Thinking is inferred from the lane alone, not from the response.
        metrics.setThinkingEnabled(lane == LoopRequest.RequestLane.PLANNER);

        // The service records before the event is emitted, so a throwing service suppresses the
        // event.
        metricsService.recordTurn(sessionId, metrics);
        AgentEventEmitter.emit(eventEmitter, "turn_metrics", metrics.toMap());
    }

    /**
     * Logs the tool-calling mode at debug level; no event is emitted.
     *
     * @param mode         tool-calling mode
     * @param fallbackUsed true if this mode was reached via fallback
     * @param toolName     specific tool name when known, else null
     * @param turnNumber   turn at which the mode was decided
     * @param eventEmitter structured-event sink (unused)
     */
    public void emitToolCallingMode(String mode, boolean fallbackUsed, String toolName,
                                      int turnNumber, Consumer<Map<String, Object>> eventEmitter) {
        // eventEmitter is accepted but never used.
        log.debug("[AgentRuntimeMetricsRecorder] toolCallingMode={} fallback={} tool={} iter={}",
                mode, fallbackUsed, toolName, turnNumber);
    }

    public AgentRunMetricsService getMetricsService() {
        return metricsService;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Convenience factory — same as constructor but reads fluently:
     * {@code AgentRuntimeMetricsRecorder.forSession(sessionId, service)}.
     */
    public static AgentRuntimeMetricsRecorder forSession(String sessionId, AgentRunMetricsService service) {
        return new AgentRuntimeMetricsRecorder(sessionId, service);
    }
}

package com.mivelor.server.agent.core.protocol;

import com.mivelor.server.agent.core.PromptEnvelope;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pure request object passed to AgentLoop — decoupled from any Claude-specific types.
 *
 * @param messages          accumulated conversation messages (provider-neutral)
 * @param availableTools    tool schemas available for this turn
 * @param config            provider-specific config
 * @param lane              request lane (PLANNER/TOOL_CALL/VERIFIER/FINAL_ANSWER); must not be null
 * @param systemEnvelope    system prompt content for this turn; may be null
 */
public record LoopRequest(
        List<Message> messages,
        List<ToolSchema> availableTools,
        Map<String, Object> config,
        RequestLane lane,
        PromptEnvelope systemEnvelope
) {

    /**
     * Request lane of a call.
     * PLANNER: plan generation
     * TOOL_CALL: tool-assisted iterations
     * VERIFIER: post-attempt checking
     * FINAL_ANSWER: final answer generation
     */
    public enum RequestLane { PLANNER, TOOL_CALL, VERIFIER, FINAL_ANSWER }

    public LoopRequest {
        // Null lists and maps become empty, and non-null ones are wrapped read-only, so later code
        // can iterate without null checks but cannot add to them.
        messages = messages == null ? Collections.emptyList() : Collections.unmodifiableList(messages);
        availableTools = availableTools == null ? Collections.emptyList() : Collections.unmodifiableList(availableTools);
        config = config == null ? Collections.emptyMap() : Collections.unmodifiableMap(config);
        // Lane is checked after the collections are normalized; a null lane is rejected rather
        // than defaulted.
        if (lane == null) {
            throw new IllegalArgumentException("lane cannot be null — caller must declare RequestLane explicitly");
        }
    }

    /** Constructor without systemEnvelope. */
    public LoopRequest(List<Message> messages, List<ToolSchema> availableTools,
                       Map<String, Object> config, RequestLane lane) {
        this(messages, availableTools, config, lane, null);
    }

    /** Convenience constructor with default PLANNER lane. */
    public LoopRequest(List<Message> messages, List<ToolSchema> availableTools,
                       Map<String, Object> config) {
        // Only this constructor picks a lane on the caller's behalf, and it is always PLANNER.
        this(messages, availableTools, config, RequestLane.PLANNER, null);
    }

    /**
     * Provider-neutral tool schema.
     */
    public record ToolSchema(
            String name,
            String description,
            Map<String, Object> jsonSchema
    ) {
        public ToolSchema {
            // Blank names are rejected here, so every ToolSchema has a usable name; a null schema
            // becomes an empty map.
            if (name == null || name.isBlank()) throw new IllegalArgumentException("tool name cannot be blank");
            jsonSchema = jsonSchema == null ? Collections.emptyMap() : Collections.unmodifiableMap(jsonSchema);
        }
    }
}

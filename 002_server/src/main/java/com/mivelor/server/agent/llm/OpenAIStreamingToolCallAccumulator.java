/*
 * Reassembles tool calls that arrive in fragments across streamed chunks. accept takes each
 * chunk's tool-call array and merges entries into one Builder per index. It tells the
 * StreamHandler that a call has started as soon as the call's name is known, and it passes
 * argument fragments along. After the stream ends, completeOpenToolCalls fires the end and
 * complete events for each call, and the query methods then report whether calls were seen and
 * whether their arguments parsed. Builders belong to one instance, while the synthetic id counter
 * is shared by all instances.
 */
package com.mivelor.server.agent.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Accumulates OpenAI-compatible streaming tool-call deltas into complete calls. */
final class OpenAIStreamingToolCallAccumulator {
    private static final Logger log = LoggerFactory.getLogger(
            OpenAIStreamingToolCallAccumulator.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Static, so synthetic ids such as tool_call_1 and tool_call_2 stay unique across every
     * accumulator in the JVM.
     */
    private static final AtomicLong SYNTHETIC_ID_SEQUENCE = new AtomicLong();

    /**
     * LinkedHashMap keeps calls in first-seen order, which is also the order in which completion
     * events fire.
     */
    private final Map<Integer, Builder> builders = new LinkedHashMap<>();
    private int nextSyntheticIndex;
    private boolean sawToolCalls;

    void accept(JsonNode toolCalls, LLMClient.StreamHandler handler) {
        if (toolCalls == null || !toolCalls.isArray() || toolCalls.isEmpty()) {
            return;
        }
        sawToolCalls = true;
        for (JsonNode toolCallNode : toolCalls) {
            // An entry without an integer index takes the next synthetic key, counting from 0
            // upward, so each such entry becomes a separate call.
            int index = toolCallNode.path("index").isInt()
                    ? toolCallNode.path("index").asInt()
                    : nextSyntheticIndex++;
            Builder builder = builders.computeIfAbsent(index, Builder::new);
            builder.merge(toolCallNode, handler);
        }
    }

    /**
     * Each builder completes at most once, so calling this again emits nothing new.
     */
    void completeOpenToolCalls(LLMClient.StreamHandler handler) {
        for (Builder builder : builders.values()) {
            builder.complete(handler);
        }
    }

    boolean sawToolCalls() {
        return sawToolCalls;
    }

    boolean hasCompletedToolCalls() {
        for (Builder builder : builders.values()) {
            if (builder.isCompatiblyComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also true for a builder that only ever received an id, since such a builder has no name.
     */
    boolean hasIncompleteToolCalls() {
        for (Builder builder : builders.values()) {
            if (!builder.isCompatiblyComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank values count as absent, so an empty delta never overwrites a field already collected.
     */
    static String textOrNull(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        String value = node.asText();
        return value == null || value.isBlank() ? null : value;
    }

    private static final class Builder {
        private final int index;
        private final StringBuilder arguments = new StringBuilder();
        /**
         * Argument fragments that arrive before the name are kept here and replayed in order right
         * after the start event.
         */
        private final List<String> pendingDeltas = new ArrayList<>();
        private String id;
        /**
         * The id announced at start; it stays fixed even if a real id arrives later.
         */
        private String emittedId;
        private String type = "function";
        private String name;
        private boolean started;
        private boolean completed;
        private boolean sawArgumentsDelta;

        Builder(int index) {
            this.index = index;
        }

        void merge(JsonNode toolCallNode, LLMClient.StreamHandler handler) {
            if (completed) {
                log.trace("[LLM] Ignoring trailing tool-call delta after completion: index={}", index);
                return;
            }
            String idDelta = textOrNull(toolCallNode.path("id"));
            if (idDelta != null) {
                id = idDelta;
            }
            String typeDelta = textOrNull(toolCallNode.path("type"));
            if (typeDelta != null) {
                type = typeDelta;
            }

            JsonNode function = toolCallNode.path("function");
            String nameDelta = textOrNull(function.path("name"));
            if (nameDelta != null) {
                name = nameDelta;
                startIfReady(handler);
            }
            JsonNode argumentsNode = function.path("arguments");
            if (!argumentsNode.isMissingNode() && !argumentsNode.isNull()) {
                String argumentDelta = argumentsNode.asText();
                // Empty fragments are skipped, so sawArgumentsDelta means real argument text
                // arrived.
                if (!argumentDelta.isEmpty()) {
                    sawArgumentsDelta = true;
                    arguments.append(argumentDelta);
                    emitArgumentDelta(argumentDelta, handler);
                }
            }
        }

        private void startIfReady(LLMClient.StreamHandler handler) {
            if (started || name == null || name.isBlank()) {
                return;
            }
            // If no id is known yet, a synthetic one is announced; a real id that arrives
            // afterwards only appears in the final ToolCall.
            emittedId = id == null || id.isBlank()
                    ? "tool_call_" + SYNTHETIC_ID_SEQUENCE.incrementAndGet()
                    : id;
            handler.onToolUseStart(name, emittedId);
            started = true;
            if (!pendingDeltas.isEmpty()) {
                for (String delta : pendingDeltas) {
                    handler.onToolUseInputDelta(emittedId, delta);
                }
                pendingDeltas.clear();
            }
        }

        private void emitArgumentDelta(String delta, LLMClient.StreamHandler handler) {
            if (started) {
                handler.onToolUseInputDelta(emittedId, delta);
            } else {
                pendingDeltas.add(delta);
            }
        }

        boolean isCompatiblyComplete() {
            // Arguments must have arrived and must parse as JSON; a truncated fragment such as
            // {"a": fails to parse and counts as incomplete.
            if (name == null || name.isBlank() || !sawArgumentsDelta) {
                return false;
            }
            try {
                return OBJECT_MAPPER.readTree(arguments.toString()) != null;
            } catch (Exception ignored) {
                return false;
            }
        }

        void complete(LLMClient.StreamHandler handler) {
            // A builder with neither a name nor an id is skipped and stays uncompleted.
            if (completed || ((name == null || name.isBlank()) && (id == null || id.isBlank()))) {
                return;
            }
            completed = true;
            // With only an id, no start or end event fires, but onCompleteToolCall still receives
            // the call.
            if (name != null && !name.isBlank()) {
                startIfReady(handler);
                handler.onToolUseEnd(emittedId);
            }
            handler.onCompleteToolCall(toToolCall());
        }

        private LLMClient.ToolCall toToolCall() {
            LLMClient.ToolCall call = new LLMClient.ToolCall();
            call.setId(id == null || id.isBlank() ? emittedId : id);
            call.setType(type == null || type.isBlank() ? "function" : type);
            LLMClient.ToolCall.FunctionCall functionCall = new LLMClient.ToolCall.FunctionCall();
            functionCall.setName(name);
            // A call with no argument text still carries {}.
            functionCall.setArguments(arguments.length() == 0 ? "{}" : arguments.toString());
            call.setFunction(functionCall);
            return call;
        }
    }
}

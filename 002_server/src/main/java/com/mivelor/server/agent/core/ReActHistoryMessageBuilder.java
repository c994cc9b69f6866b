package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.dto.AgentThought;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.message.CacheHint;
import com.mivelor.server.agent.llm.message.LlmMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Rebuilds LLM {@code history} messages (assistant tool_calls + tool turns) from
 * ReAct {@link AgentStep} trajectory.
 *
 * <p>Each previous step emits two messages:
 * <ol>
 *   <li><b>assistant</b> with {@link LLMClient.ToolCall} carrying the original toolCallId,
 *       tool name, and serialized args</li>
 *   <li><b>tool</b> with {@code toolCallId} referencing the assistant entry above, and
 *       the formatted observation as content</li>
 * </ol>
 * The most recent tool message carries a {@link CacheHint#EPHEMERAL} marker.
 */
@Component
public class ReActHistoryMessageBuilder {

    /**
     * Step-level guard (below) drops any step with no action, a finish action, or no observation;
     * none of them produce messages. Skipping a step never emits a half pair, because the
     * assistant and tool turns are added together.
     */
    private static final Logger log = LoggerFactory.getLogger(ReActHistoryMessageBuilder.class);

    /** Maximum chars for a tool result of the last 3 steps. */
    private static final int RECENT_RESULT_MAX_CHARS = 4000;
    /** Maximum chars for a tool result of older steps. */
    private static final int OLDER_RESULT_MAX_CHARS = 800;
    /**
     * Error text from blocked or failed tools uses this one cap whether or not the step is recent.
     */
    private static final int ERROR_MAX_CHARS = 1500;
    /** Upper bound on serialized tool_call args size to keep prompts bounded. */
    private static final int ARGS_MAX_CHARS = 4000;

    /**
     * A default ObjectMapper is used. The args go through plain Jackson serialization, with no
     * custom modules shown.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Build the rebuilt history block.
     *
     * @param steps previous ReAct steps in chronological order; the {@code finish}
     *              step (action.tool == "finish") is excluded.
     * @return list of messages, possibly empty; never null
     */
    public List<LlmMessage> buildHistoryMessages(List<? extends AgentStep> steps) {
        // Null or empty input returns an immutable empty list. Only the non-empty path returns a
        // mutable ArrayList.
        if (steps == null || steps.isEmpty()) {
            return List.of();
        }
        // Capacity is two messages per step, one assistant turn and one tool turn.
        List<LlmMessage> messages = new ArrayList<>(steps.size() * 2);
        int totalSteps = steps.size();
        int lastToolMessageIndex = -1;
        Set<String> seenToolCallIds = new HashSet<>();

        for (int i = 0; i < totalSteps; i++) {
            AgentStep step = steps.get(i);
            AgentAction action = step.getAction();
            // "finish" is compared without regard to case, so "FINISH" and "Finish" are also
            // dropped. It can appear at any position, not only at the end.
            if (action == null || "finish".equalsIgnoreCase(action.getTool())) {
                // Skip the terminal finish step.
                continue;
            }
            AgentObservation obs = step.getObservation();
            if (obs == null) {
                continue;
            }

            // The id is resolved before uniqueness is applied. Each assistant and tool pair shares
            // one id, and no two pairs in the output share an id.
            String toolCallId = ensureUniqueToolCallId(
                    resolveToolCallId(action, step.getIteration(), i), seenToolCallIds);
            String thoughtContent = extractThoughtContent(step);
            // Args are serialized once per step. The same string goes into the assistant
            // tool_call.
            String serializedArgs = serializeArgs(action.getArgs());

            // 1. assistant turn carrying the original tool_call
            LLMClient.ToolCall toolCall = new LLMClient.ToolCall(
                    toolCallId, action.getTool(), serializedArgs);
            // Blank thoughts become null, so the assistant turn carries only tool_calls with no
            // empty text.
            messages.add(LlmMessage.assistantWithToolCalls(
                    (thoughtContent == null || thoughtContent.isBlank()) ? null : thoughtContent,
                    List.of(toolCall)));

            // 2. tool turn with formatted observation, truncated by recency
            boolean isRecent = i >= totalSteps - 3;
            String formatted = formatObservation(obs, isRecent);
            messages.add(LlmMessage.tool(toolCallId, formatted));
            lastToolMessageIndex = messages.size() - 1;
        }

        // Mark the most-recent cacheable boundary (last tool message).
        if (lastToolMessageIndex >= 0) {
            LlmMessage tail = messages.get(lastToolMessageIndex);
            // Uses withCacheHint and puts the result back at the same index. The list position is
            // kept by replacing the entry, not by adding one.
            messages.set(lastToolMessageIndex, tail.withCacheHint(CacheHint.EPHEMERAL));
        }
        return messages;
    }

    /**
     * Reuse the original toolCallId when present; fall back to a synthetic id keyed by
     * iteration and position when it is missing.
     */
    private String resolveToolCallId(AgentAction action, int iteration, int positionalIndex) {
        // Blank ids count as missing and get the synthetic fallback.
        String existing = action.getToolCallId();
        if (existing != null && !existing.isBlank()) {
            return existing;
        }
        // Synthetic fallback: deterministic per replay, unique within a single replay.
        return "tc-replay-" + iteration + "-" + positionalIndex;
    }

    /**
     * Defensive de-duplication: when two steps share the same {@code toolCallId},
     * suffix the later occurrence. Logs once per duplicate.
     */
    private String ensureUniqueToolCallId(String candidate, Set<String> seen) {
        // Set.add returns false when the id was already seen, and it registers the id in the same
        // step.
        if (seen.add(candidate)) {
            return candidate;
        }
        // Suffixes start at 2, so the second use of "x" becomes "x-dup-2", then "x-dup-3". The
        // loop also skips suffixes already taken by real ids.
        int dupCounter = 2;
        String unique;
        do {
            unique = candidate + "-dup-" + dupCounter++;
        } while (!seen.add(unique));
        log.warn("[ReActHistoryMessageBuilder] duplicate toolCallId detected: '{}' → '{}'",
                candidate, unique);
        return unique;
    }

    private String extractThoughtContent(AgentStep step) {
        AgentThought t = step.getThought();
        if (t == null) {
            return null;
        }
        // Content is preferred over reasoning. Reasoning is used only when content is null or
        // blank.
        if (t.getContent() != null && !t.getContent().isBlank()) {
            return t.getContent();
        }
        if (t.getReasoning() != null && !t.getReasoning().isBlank()) {
            return t.getReasoning();
        }
        return null;
    }

    private String serializeArgs(Map<String, Object> args) {
        // Null and empty args both serialize as "{}".
        if (args == null || args.isEmpty()) {
            return "{}";
        }
        try {
            String json = objectMapper.writeValueAsString(args);
            if (json.length() > ARGS_MAX_CHARS) {
                // The cut keeps the first 4000 chars, so the result can be invalid JSON. The
                // appended marker makes the string longer than ARGS_MAX_CHARS.
                json = json.substring(0, ARGS_MAX_CHARS) + "...(truncated)";
            }
            return json;
        } catch (JsonProcessingException e) {
            log.warn("[ReActHistoryMessageBuilder] args serialize fail, fallback to toString: {}",
                    e.getMessage());
            // Despite the log text, the fallback returns "{}" and not args.toString().
            return "{}";
        }
    }

    private String formatObservation(AgentObservation obs, boolean isRecent) {
        // The caller already skips null observations, so this branch only applies when the method
        // is reached another way.
        if (obs == null) {
            return "[ERROR] tool execution state lost";
        }
        // Blocked is checked before success, so a blocked observation is never shown as a result
        // even if it is also marked successful.
        if (obs.isBlocked()) {
            String err = obs.getError() != null ? obs.getError() : "blocked";
            StringBuilder sb = new StringBuilder();
            sb.append("[BLOCK] ").append(truncate(err, ERROR_MAX_CHARS));
            Object raw = obs.getResult();
            // Remediation hints are read only when the result is a Map. Absent keys add no lines.
            if (raw instanceof Map<?, ?> map) {
                Object suggested = map.get("deferred_remediation_action");
                Object blockReason = map.get("deferred_remediation_reason");
                if (suggested != null) {
                    sb.append("\nsuggested_action: ").append(suggested);
                }
                if (blockReason != null) {
                    sb.append("\nblock_reason: ").append(blockReason);
                }
            }
            return sb.toString();
        }
        if (obs.isSuccess()) {
            String formatted;
            try {
                // If the formatter throws, String.valueOf is used, which renders a null result as
                // "null" and never returns null.
                formatted = ResultFormatter.formatForLLM(obs.getResult());
            } catch (Exception e) {
                formatted = String.valueOf(obs.getResult());
            }
            int maxLen = isRecent ? RECENT_RESULT_MAX_CHARS : OLDER_RESULT_MAX_CHARS;
            if (formatted != null && formatted.length() > maxLen) {
                formatted = formatted.substring(0, maxLen) + "...(truncated, full result cached)";
            }
            // A null from the formatter becomes "(empty result)".
            return formatted != null ? formatted : "(empty result)";
        }
        String err = obs.getError() != null ? obs.getError() : "tool execution failed";
        return "[ERROR] " + truncate(err, ERROR_MAX_CHARS);
    }

    private String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // A null input returns an empty string. Cut strings get the marker added after the limit,
        // so the output can exceed max.
        return s.length() > max ? s.substring(0, max) + "...(truncated)" : s;
    }

}

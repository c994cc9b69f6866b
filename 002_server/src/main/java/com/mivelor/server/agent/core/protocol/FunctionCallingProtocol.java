package com.mivelor.server.agent.core.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.core.SystemPromptBuilder;
import com.mivelor.server.agent.core.SystemPromptSection;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.LlmContextOverflow;
import com.mivelor.server.agent.llm.LlmHistoryMessageBuilder;
import com.mivelor.server.agent.llm.message.LlmContentBlock;
import com.mivelor.server.agent.llm.message.LlmMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * {@link AgentLoopProtocol} implementation backed by function calling through
 * {@link LLMClient#chatWithToolsForLane}.
 *
 * <p>This adapter bridges the agent loop's typed {@link LoopRequest}/{@link LoopResponse}
 * value objects with the {@link LLMClient} wire types
 * ({@link LLMClient.ToolDefinition}, {@link LLMClient.ChatCompletionResponse}).</p>
 *
 * <p>Each {@link #callLlm(LoopRequest)} invocation issues exactly one LLM call.
 * Every tool call in the response becomes its own {@link ContentBlock.ToolUse}
 * block.</p>
 *
 * <p>If the underlying client throws {@link UnsupportedOperationException},
 * this protocol maps the error to {@link LoopResponse#protocolError(String)}.</p>
 *
 * @see AgentLoopProtocol
 * @see LLMClient#chatWithToolsForLane
 */
@Component
public class FunctionCallingProtocol implements AgentLoopProtocol {

    public static final String PROTOCOL_NAME = "function_calling";
    private static final Logger log = LoggerFactory.getLogger(FunctionCallingProtocol.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final LLMClient llmClient;
    private final LlmHistoryMessageBuilder historyBuilder;

    public FunctionCallingProtocol(LLMClient llmClient, LlmHistoryMessageBuilder historyBuilder) {
        this.llmClient = llmClient;
        this.historyBuilder = historyBuilder;
    }

    @Override
    public LoopResponse callLlm(LoopRequest request) {
        if (request == null) {
            return LoopResponse.protocolError("LoopRequest is null");
        }

        List<LlmMessage> typed = historyBuilder.buildHistoryMessages(request.messages());
        PromptEnvelope envelope = composeEnvelope(request);
        List<LLMClient.ToolDefinition> tools = translateTools(request.availableTools());
        LLMClient.RequestLaneHint laneHint = mapLane(request.lane());
        LLMClient.RequestOptions options = buildRequestOptions(request.config(), laneHint);

        // Dynamic timeout override: estimate input tokens from history messages and tool count,
        // then compute a lane-aware timeout unless the caller explicitly set one.
        if (options.getTimeoutMs() == null) {
            int estimatedInputTokens = estimateInputTokens(typed, tools);
            int dynamicTimeoutMs = computeLaneAwareTimeout(laneHint, estimatedInputTokens,
                    readInt(request.config(), "timeoutMs"));
            options = options.withTimeout(dynamicTimeoutMs);
            if (log.isDebugEnabled()) {
                log.debug("[FunctionCallingProtocol] Dynamic timeout: lane={} inputTokensEstimate={} timeoutMs={} historyMessages={}",
                        laneHint, estimatedInputTokens, dynamicTimeoutMs, typed.size());
            }
        }

        LLMClient.ChatCompletionResponse resp;
        try {
            resp = llmClient.chatWithToolsForLane(envelope, typed, tools, options, laneHint);
        } catch (UnsupportedOperationException uoe) {
            // Local interruptions are rethrown before any mapping, so cancellation is never
            // reported as a protocol error.
            if (FailoverLLMClient.isLocalInterruption(uoe)) {
                throw uoe;
            }
            // Client impls may throw UnsupportedOperationException for
            // chatWithToolsForLane. Map to PROTOCOL_ERROR.
            log.warn("LLMClient does not support chatWithToolsForLane: {}", uoe.getMessage());
            return LoopResponse.protocolError("client lacks chatWithToolsForLane: " + uoe.getMessage());
        } catch (RuntimeException ex) {
            if (FailoverLLMClient.isLocalInterruption(ex)) {
                throw ex;
            }
            // Context overflow is rethrown so the caller can see it and react, rather than getting
            // a generic protocol error.
            if (LlmContextOverflow.matches(ex)) {
                throw ex;
            }
            log.error("FunctionCallingProtocol.callLlm failed", ex);
            // Propagate OpenAPI exceptions unchanged instead of wrapping them
            // as LoopResponse.protocolError().
            if (BuiltinMaxComputeLLMClient.findOpenApiException(ex) != null) {
                throw ex;
            }
            // Connect failures are re-thrown so the caller can handle them.
            if (FailoverLLMClient.isConnectFailure(ex)) {
                throw new RuntimeException("llm call failed: " +
                        BuiltinMaxComputeLLMClient.messageWithRootCause(ex, "unknown error"), ex);
            }
            return LoopResponse.protocolError("llm call failed: " +
                    BuiltinMaxComputeLLMClient.messageWithRootCause(ex, "unknown error"));
        }

        return mapResponse(resp);
    }

    /**
     * Append tool results as tool {@link Message}s to a copy of the history and
     * return it. The original list is left untouched; when there are no
     * executions the history itself (or an empty list) is returned.
     */
    @Override
    public List<Message> appendToolResults(List<Message> history,
                                           List<AgentLoopProtocol.ToolExecution> executions) {
        if (executions == null || executions.isEmpty()) {
            // With no executions the same list instance is returned, so the result may alias the
            // caller's history.
            return history == null ? List.of() : history;
        }
        List<Message> next = new ArrayList<>(history == null ? List.of() : history);
        // New tool messages continue the sequence from the last history entry; an empty history
        // starts at 1.
        long seq = next.isEmpty() ? 1L : next.get(next.size() - 1).sequenceId() + 1L;
        for (AgentLoopProtocol.ToolExecution exec : executions) {
            String toolUseId = exec.toolUseId() != null
                    ? exec.toolUseId()
                    : "tool_" + UUID.randomUUID().toString().substring(0, 8);
            next.add(Message.tool(toolUseId, exec.result(), exec.isError(), seq++));
        }
        return next;
    }

    @Override
    public String protocolName() {
        return PROTOCOL_NAME;
    }

    // =========================================================================
    // request translation
    // =========================================================================

    private PromptEnvelope composeEnvelope(LoopRequest request) {
        PromptEnvelope base = request.systemEnvelope();
        // A structured envelope is used only when it has at least one section; otherwise system
        // text comes only from inline system messages.
        if (base != null && base.getSections() != null && !base.getSections().isEmpty()) {
            // Even when a structured envelope is provided, splice in any inline
            // system-role messages as a final, uncached tail section. Build a
            // copy through the builder when there is anything to add.
            String reminders = extractReminderText(request.messages());
            // Blank covers both no system messages and system messages with no text blocks.
            if (reminders.isBlank()) {
                return base;
            }
            SystemPromptBuilder b = new SystemPromptBuilder();
            for (SystemPromptSection sec : base.getSections()) {
                b.add(sec);
            }
            // Reminders go into an uncached section with order 99, after the base sections, so the
            // cacheable prefix is left as it is.
            b.addUncached("runtimeReminders", reminders, 99);
            return PromptEnvelope.fromBuilder(b);
        }
        // No structured envelope: fall back to inline system-role concatenation.
        return extractSystemEnvelope(request.messages());
    }

    private String extractReminderText(List<Message> messages) {
        if (messages == null || messages.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Message msg : messages) {
            if (!"system".equals(msg.role())) continue;
            if (sb.length() > 0) sb.append("\n\n");
            // Only Text blocks from system messages count; other block types are dropped.
            sb.append(extractSystemText(msg.blocks()));
        }
        return sb.toString();
    }

    private PromptEnvelope extractSystemEnvelope(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return PromptEnvelope.fromPlainText("");
        }
        StringBuilder sys = new StringBuilder();
        for (Message msg : messages) {
            if (!"system".equals(msg.role())) continue;
            if (sys.length() > 0) sys.append("\n\n");
            sys.append(extractSystemText(msg.blocks()));
        }
        return PromptEnvelope.fromPlainText(sys.toString());
    }

    private static String extractSystemText(List<ContentBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (ContentBlock b : blocks) {
            if (b instanceof ContentBlock.Text t) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(t.text());
            }
        }
        return sb.toString();
    }

    private List<LLMClient.ToolDefinition> translateTools(List<LoopRequest.ToolSchema> schemas) {
        if (schemas == null || schemas.isEmpty()) {
            return List.of();
        }
        List<LLMClient.ToolDefinition> out = new ArrayList<>(schemas.size());
        for (LoopRequest.ToolSchema s : schemas) {
            // A tool without a schema gets an empty parameter map instead of null.
            Map<String, Object> params = s.jsonSchema() == null ? Collections.emptyMap() : s.jsonSchema();
            out.add(new LLMClient.ToolDefinition(s.name(), s.description(), params));
        }
        return out;
    }

    /**
     * Map the agent-loop lane to an {@link LLMClient.RequestLaneHint};
     * a null lane maps to PLANNER.
     */
    private static LLMClient.RequestLaneHint mapLane(LoopRequest.RequestLane lane) {
        if (lane == null) {
            return LLMClient.RequestLaneHint.PLANNER;
        }
        return switch (lane) {
            case PLANNER -> LLMClient.RequestLaneHint.PLANNER;
            case TOOL_CALL -> LLMClient.RequestLaneHint.TOOL_CALL;
            case VERIFIER -> LLMClient.RequestLaneHint.VERIFIER;
            case FINAL_ANSWER -> LLMClient.RequestLaneHint.FINAL_ANSWER;
        };
    }

    private LLMClient.RequestOptions buildRequestOptions(Map<String, Object> config, LLMClient.RequestLaneHint lane) {
        Integer maxTokens = readInt(config, "maxTokens");
        Double temperature = readDouble(config, "temperature");
        Integer timeoutMs = readInt(config, "timeoutMs");

        // Thinking budget: prefer the per-lane budget
        // (thinking.budget.toolCall/verifier/finalAnswer) when the lane
        // matches, and fall back to the single reasoningBudgetTokens
        // knob otherwise.
        Integer reasoningBudget = resolveLaneBudget(config, lane);

        // Thinking mode: an explicit thinkingMode key overrides the lane
        // policy entirely; otherwise the lane policy decides.
        LLMClient.RequestOptions.ThinkingMode thinkingMode = readThinkingMode(config, lane);

        Double topP = readDouble(config, "topP");
        Integer topK = readInt(config, "topK");
        Double frequencyPenalty = readDouble(config, "frequencyPenalty");
        Double presencePenalty = readDouble(config, "presencePenalty");
        Double repetitionPenalty = readDouble(config, "repetitionPenalty");
        Integer seed = readInt(config, "seed");

        LLMClient.RequestGroup group = mapLaneToRequestGroup(lane);

        LLMClient.RequestOptions options = new LLMClient.RequestOptions(
                maxTokens, temperature, timeoutMs, false, group,
                reasoningBudget, thinkingMode,
                topP, topK, frequencyPenalty, presencePenalty, repetitionPenalty, seed,
                null, null, null);
        options = options.withRegionId(readString(config, "regionId"));
        options = options.withConnectionId(readString(config, "connectionId"));
        return options;
    }

    /**
     * Pick the per-lane thinking budget for the resolved lane hint, falling
     * back to the single {@code reasoningBudgetTokens} knob when the
     * per-lane value is missing or the lane is the default PLANNER lane.
     */
    private static Integer resolveLaneBudget(Map<String, Object> config, LLMClient.RequestLaneHint lane) {
        // Per-lane budget keys are not read for PLANNER; it uses only reasoningBudgetTokens.
        if (lane == null || lane == LLMClient.RequestLaneHint.PLANNER) {
            return readInt(config, "reasoningBudgetTokens");
        }
        String key = switch (lane) {
            case TOOL_CALL -> "thinking.budget.toolCall";
            case VERIFIER -> "thinking.budget.verifier";
            case FINAL_ANSWER -> "thinking.budget.finalAnswer";
            case PLANNER -> null;
        };
        if (key != null) {
            Integer laneBudget = readInt(config, key);
            if (laneBudget != null) return laneBudget;
        }
        return readInt(config, "reasoningBudgetTokens");
    }

    /**
     * Read the thinking mode from the {@code thinkingMode} config key when
     * supplied; otherwise map the lane to its default mode:
     *
     * <ul>
     *   <li>With {@code thinking.lanePolicy=legacy}, thinking is ON for
     *       {@code PLANNER} only and OFF for every other lane.</li>
     *   <li>{@code PLANNER}, {@code VERIFIER} and {@code FINAL_ANSWER} force
     *       thinking ON.</li>
     *   <li>{@code TOOL_CALL} depends on {@code reasoningDepth},
     *       {@code reasoningProfile} and {@code thinking.evidencePending}.</li>
     * </ul>
     */
    private static LLMClient.RequestOptions.ThinkingMode readThinkingMode(
            Map<String, Object> config, LLMClient.RequestLaneHint lane) {
        if (config != null) {
            Object raw = config.get("thinkingMode");
            // An explicit thinkingMode wins over the lane policy; an unknown string name is
            // ignored and the lane policy applies instead.
            if (raw instanceof LLMClient.RequestOptions.ThinkingMode m) return m;
            if (raw instanceof String s) {
                try {
                    return LLMClient.RequestOptions.ThinkingMode.valueOf(s);
                } catch (IllegalArgumentException ignored) {
                    // fall through to default policy
                }
            }
        }
        LLMClient.RequestLaneHint effective = lane == null ? LLMClient.RequestLaneHint.PLANNER : lane;
        // Legacy policy is checked before the per-lane switch, so it also turns off thinking for
        // VERIFIER and FINAL_ANSWER.
        if ("legacy".equalsIgnoreCase(readString(config, "thinking.lanePolicy"))) {
            // Compatibility mode: thinking on for planning only, off for all other lanes.
            return effective == LLMClient.RequestLaneHint.PLANNER
                    ? LLMClient.RequestOptions.ThinkingMode.FORCE_ON
                    : LLMClient.RequestOptions.ThinkingMode.FORCE_OFF;
        }
        return switch (effective) {
            case PLANNER, FINAL_ANSWER -> LLMClient.RequestOptions.ThinkingMode.FORCE_ON;
            case TOOL_CALL -> resolveToolCallThinking(config);
            case VERIFIER -> LLMClient.RequestOptions.ThinkingMode.FORCE_ON;
        };
    }

    private static LLMClient.RequestOptions.ThinkingMode resolveToolCallThinking(Map<String, Object> config) {
        String depth = readString(config, "reasoningDepth");
        // A missing reasoningDepth turns thinking off for tool calls, just as NONE does.
        if (depth == null || "NONE".equalsIgnoreCase(depth)) {
            return LLMClient.RequestOptions.ThinkingMode.FORCE_OFF;
        }
        if ("fixed".equalsIgnoreCase(readString(config, "reasoningProfile"))) {
            return "LIGHT".equalsIgnoreCase(depth)
                    ? LLMClient.RequestOptions.ThinkingMode.FORCE_OFF
                    : LLMClient.RequestOptions.ThinkingMode.FORCE_ON;
        }
        if ("DEEP".equalsIgnoreCase(depth)) {
            return LLMClient.RequestOptions.ThinkingMode.FORCE_ON;
        }
        // Only a Boolean TRUE counts; the string "true" leaves thinking off.
        boolean evidencePending = Boolean.TRUE.equals(config == null ? null : config.get("thinking.evidencePending"));
        return evidencePending
                ? LLMClient.RequestOptions.ThinkingMode.FORCE_ON
                : LLMClient.RequestOptions.ThinkingMode.FORCE_OFF;
    }

    private static LLMClient.RequestGroup mapLaneToRequestGroup(LLMClient.RequestLaneHint lane) {
        if (lane == null) {
            return LLMClient.RequestGroup.AGENT_THOUGHT;
        }
        return switch (lane) {
            case TOOL_CALL -> LLMClient.RequestGroup.TOOL_CALL;
            case VERIFIER -> LLMClient.RequestGroup.VERIFIER;
            // FINAL_ANSWER maps to the STREAM group, not to a group of its own.
            case FINAL_ANSWER -> LLMClient.RequestGroup.STREAM;
            case PLANNER -> LLMClient.RequestGroup.AGENT_THOUGHT;
        };
    }

    private static Integer readInt(Map<String, Object> map, String key) {
        if (map == null) return null;
        Object v = map.get(key);
        if (v == null) return null;
        // Numbers are truncated by intValue, so 1.9 becomes 1; text that is not an integer reads
        // as absent, not as an error.
        if (v instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Double readDouble(Map<String, Object> map, String key) {
        if (map == null) return null;
        Object v = map.get(key);
        if (v == null) return null;
        if (v instanceof Number n) return n.doubleValue();
        try {
            return Double.parseDouble(v.toString());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String readString(Map<String, Object> map, String key) {
        if (map == null) return null;
        Object value = map.get(key);
        if (value == null) return null;
        String text = value.toString().trim();
        // Values that are blank after trimming read as absent (null).
        return text.isEmpty() ? null : text;
    }

    // =========================================================================
    // response mapping
    // =========================================================================

    private static LoopResponse mapResponse(LLMClient.ChatCompletionResponse resp) {
        if (resp == null) {
            return LoopResponse.protocolError("ChatCompletionResponse is null");
        }

        List<ContentBlock> blocks = new ArrayList<>();

        // When the model emitted a separate reasoning channel, surface it as a
        // Thinking block ahead of any final answer text.
        if (resp.hasReasoningContent()) {
            // The Thinking block is added first so that block order is reasoning, then text, then
            // tool uses.
            blocks.add(new ContentBlock.Thinking(resp.getReasoningContent(), null));
        }

        if (resp.getContent() != null && !resp.getContent().isEmpty()) {
            blocks.add(new ContentBlock.Text(resp.getContent()));
        }

        if (resp.hasToolCalls()) {
            for (LLMClient.ToolCall tc : resp.getToolCalls()) {
                Map<String, Object> input = parseArguments(tc);
                // Mark tool call as incomplete if response was truncated
                if (resp.isToolCallsIncomplete()) {
                    // Copied before marking, because the parsed map may be immutable (emptyMap or
                    // Map.of). Every tool call in a truncated response is flagged, not only the
                    // last one.
                    input = new LinkedHashMap<>(input);
                    input.put("_incomplete", true);
                }
                // A generated id is random, so a tool call without an id gets a different id on
                // every mapping.
                String id = tc.getId() != null ? tc.getId() : "tu_" + UUID.randomUUID().toString().substring(0, 8);
                String name = tc.getFunction() != null ? tc.getFunction().getName() : "unknown";
                blocks.add(new ContentBlock.ToolUse(id, name, input));
            }
        }

        StopReason reason = mapStopReason(resp);
        LoopResponse.TokenUsage usage = new LoopResponse.TokenUsage(
                resp.getPromptTokens(),
                resp.getCompletionTokens(),
                resp.getPromptTokens() + resp.getCompletionTokens(),
                resp.getCachedPromptTokens(),
                resp.getCacheCreationInputTokens()
        );
        return new LoopResponse(reason, blocks, usage, resp.getProviderFinishReason());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseArguments(LLMClient.ToolCall tc) {
        String toolName = tc.getFunction() != null ? tc.getFunction().getName() : null;
        if (tc.getFunction() == null || tc.getFunction().getArguments() == null) {
            log.debug("tool_call.arguments is null for tool={} (id={})", toolName, tc.getId());
            return Collections.emptyMap();
        }
        String args = tc.getFunction().getArguments().trim();
        if (args.isEmpty()) {
            log.debug("tool_call.arguments is empty for tool={} (id={})", toolName, tc.getId());
            return Collections.emptyMap();
        }
        try {
            Object parsed = JSON.readValue(args, Object.class);
            if (parsed instanceof Map<?, ?> m) {
                return (Map<String, Object>) m;
            }
            if (parsed == null) {
                return Collections.emptyMap();
            }
            // Valid JSON that is not an object, such as an array or a scalar, is wrapped under
            // "_raw" so callers always get a map.
            return Map.of("_raw", parsed);
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse tool_call.arguments as JSON (len={}): {}",
                    args.length(), e.getMessage());
            // Try to repair malformed JSON by balancing brackets
            Map<String, Object> repaired = tryRepairBrackets(args);
            if (repaired != null) {
                log.info("Repaired malformed JSON brackets for tool_call.arguments");
                return repaired;
            }
            // Try sanitizing control characters (common with multi-line content)
            String sanitized = sanitizeJsonString(args);
            // Reparse only when sanitizing changed something, since the unchanged text is known to
            // fail.
            if (!sanitized.equals(args)) {
                try {
                    Object parsed2 = JSON.readValue(sanitized, Object.class);
                    if (parsed2 instanceof Map<?, ?> m2) {
                        log.info("Recovered tool_call.arguments after sanitizing control chars");
                        return (Map<String, Object>) m2;
                    }
                } catch (JsonProcessingException sanitizeEx) {
                    // sanitization didn't help, fall through
                }
            }
            // Detect truncation: "Unexpected end-of-input" means the JSON was cut off
            String parseErr = e.getMessage() != null ? e.getMessage() : "";
            // The truncation flag depends on the message text of Jackson's parse exception for the
            // first, unrepaired text.
            boolean truncated = parseErr.contains("Unexpected end-of-input")
                    || parseErr.contains("was expecting closing");
            if (truncated) {
                return Map.of("_raw", args, "_truncated", true);
            }
            return Map.of("_raw", args);
        }
    }

    /**
     * Sanitize a JSON string by replacing literal control characters (other than tab)
     * inside string values with spaces.
     */
    private static String sanitizeJsonString(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        boolean inString = false;
        char prev = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // Uses the same one-character escape check as tryRepairBrackets, so both passes agree
            // on which regions are string content.
            if (c == '"' && prev != '\\') {
                inString = !inString;
            }
            // Only raw control characters inside strings are replaced; outside strings they are
            // JSON whitespace and stay as they are. Tab is kept as it is.
            if (inString && c < 0x20 && c != '\t') {
                // Replace control chars inside strings with a space
                sb.append(' ');
            } else {
                sb.append(c);
            }
            prev = c;
        }
        return sb.toString();
    }

    /**
     * Attempt to repair bracket mismatches in JSON.
     * Handles cases like {@code [...}} when {@code {...}} was expected.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> tryRepairBrackets(String json) {
        StringBuilder sb = new StringBuilder(json);
        ArrayDeque<Character> stack = new ArrayDeque<>();
        boolean inString = false;
        char prev = 0;
        boolean modified = false;

        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            // Quote tracking only checks the single previous character, so brackets inside strings
            // are skipped; an escaped backslash just before a quote ("\\\"") is seen as escaping
            // that quote.
            if (c == '"' && prev != '\\') {
                inString = !inString;
            }
            if (!inString) {
                if (c == '{' || c == '[') {
                    stack.push(c);
                } else if (c == '}') {
                    if (stack.isEmpty()) {
                        // Extra closing brace; remove it
                        sb.deleteCharAt(i--);
                        modified = true;
                    } else if (stack.peek() == '[') {
                        // A '}' met while '[' is on top: if a '{' is open further down, the brace
                        // is dropped so that outer object can close later; otherwise it is
                        // rewritten to ']' to close the array.
                        if (hasDeeper(stack, '{')) {
                            sb.deleteCharAt(i--);
                            modified = true;
                        } else {
                            sb.setCharAt(i, ']');
                            stack.pop();
                            modified = true;
                        }
                    } else {
                        stack.pop();
                    }
                } else if (c == ']') {
                    if (stack.isEmpty()) {
                        // Extra closing bracket; remove it
                        sb.deleteCharAt(i--);
                        modified = true;
                    } else if (stack.peek() == '{') {
                        // Mirror of the brace case: a ']' met while '{' is on top is dropped when
                        // a '[' is open deeper, otherwise rewritten to '}'.
                        if (hasDeeper(stack, '[')) {
                            sb.deleteCharAt(i--);
                            modified = true;
                        } else {
                            sb.setCharAt(i, '}');
                            stack.pop();
                            modified = true;
                        }
                    } else {
                        stack.pop();
                    }
                }
            }
            prev = c;
        }

        // Close any remaining open brackets
        while (!stack.isEmpty()) {
            char open = stack.pop();
            sb.append(open == '{' ? '}' : ']');
            modified = true;
        }

        // When nothing changed, the input brackets already balance, so reparsing could not succeed
        // where the first parse failed; null sends the caller on to sanitizing.
        if (!modified) {
            return null; // No mismatched brackets found
        }

        try {
            Object parsed = JSON.readValue(sb.toString(), Object.class);
            if (parsed instanceof Map<?, ?> m) {
                return (Map<String, Object>) m;
            }
        } catch (JsonProcessingException ignored) {
        }
        // A repaired text that still fails to parse, or parses to a non-object, counts as not
        // repaired.
        return null;
    }

    private static boolean hasDeeper(ArrayDeque<Character> stack, char target) {
        for (Character ch : stack) {
            if (ch == target) return true;
        }
        return false;
    }

    private static StopReason mapStopReason(LLMClient.ChatCompletionResponse resp) {
        String fr = resp.getFinishReason();
        String pfr = resp.getProviderFinishReason();
        String reason = fr != null ? fr : pfr;
        if (reason == null) {
            reason = "";
        }
        String r = reason.toLowerCase(Locale.ROOT);
        String raw = pfr == null ? "" : pfr.toLowerCase(Locale.ROOT);
        // Abort is checked first, so an aborted turn is a PROTOCOL_ERROR even if it also carries
        // tool calls or a length marker.
        if ("abort".equals(r) || "aborted".equals(r) || "abort".equals(raw) || "aborted".equals(raw)) {
            return StopReason.PROTOCOL_ERROR;
        }
        // Concatenating both lowercased reasons lets one substring test cover either source; e.g.
        // finish reason "stop" with provider reason "length" still yields MAX_TOKENS, because the
        // length check runs before the stop checks.
        String normalized = r + " " + raw;
        if (normalized.contains("length") || normalized.contains("max_tokens") || normalized.contains("max-tokens")) {
            return StopReason.MAX_TOKENS;
        }
        if (normalized.contains("filter") || normalized.contains("refus") || normalized.contains("block")) {
            return StopReason.REFUSAL;
        }
        // Each reason must be empty or a known terminal form, or the turn is a PROTOCOL_ERROR; an
        // unrecognised provider reason fails even when the normalized finish reason is plain
        // "stop".
        if (!isRecognizedTerminalReason(r) || !isRecognizedTerminalReason(raw)) {
            return StopReason.PROTOCOL_ERROR;
        }
        // Tool calls take priority over normal termination signals so that a turn
        // with both text and tool_use is not treated as END_TURN.
        if (resp.hasToolCalls()) {
            return StopReason.TOOL_USE;
        }
        if (r.contains("tool")) {
            return StopReason.TOOL_USE;
        }
        if (r.contains("stop") || r.contains("end_turn")
                || r.contains("complete")) {
            return StopReason.END_TURN;
        }
        // Any recognized reason left over, including an empty one, ends the turn.
        return StopReason.END_TURN;
    }

    private static boolean isRecognizedTerminalReason(String reason) {
        return reason.isEmpty()
                || reason.contains("stop")
                || reason.contains("end_turn")
                || reason.contains("complete")
                || reason.contains("tool")
                || "done".equals(reason)
                || "finished".equals(reason);
    }

    // =========================================================================
    // dynamic timeout computation
    // =========================================================================

    private static final int IMAGE_TOKEN_ESTIMATE = 1100;

    /**
     * Estimate total input tokens from history messages and tool count.
     * Uses a rough 2-chars-per-token heuristic, a fixed estimate per image
     * and a floor of 1000 tokens.
     */
    private static int estimateInputTokens(List<LlmMessage> messages, List<LLMClient.ToolDefinition> tools) {
        int tokens = 0;
        if (messages != null) {
            for (LlmMessage msg : messages) {
                String content = msg.content();
                if (content != null) {
                    // Rough 2 characters per token; e.g. 10,000 characters of history count as
                    // about 5,000 tokens.
                    tokens += content.length() / 2;
                }
                for (LlmContentBlock blk : msg.contentBlocks()) {
                    if ("image_url".equals(blk.type())) {
                        tokens += IMAGE_TOKEN_ESTIMATE;
                    } else if (blk.text() != null) {
                        tokens += blk.text().length() / 2;
                    }
                }
            }
        }
        if (tools != null) {
            // Each tool definition adds ~200 tokens of schema overhead
            tokens += tools.size() * 200;
        }
        // Floor of 1000 tokens; with 12 tools and little history the estimate is 12 × 200 = 2400.
        return Math.max(tokens, 1000);
    }

    /**
     * Compute a lane-aware timeout adjusted for input token volume:
     * <ul>
     *   <li>TOOL_CALL: at least input × 1000/500 + 15000ms, cap 150s</li>
     *   <li>FINAL_ANSWER: at least input × 1000/300 + 30000ms, cap 240s</li>
     *   <li>PLANNER: at least input × 1000/300 + 30000ms, cap 300s</li>
     *   <li>VERIFIER: flat base timeout, cap 60s</li>
     * </ul>
     *
     * @param lane               the lane hint (null defaults to TOOL_CALL)
     * @param estimatedInputTokens rough token count from {@link #estimateInputTokens}
     * @param configuredTimeoutMs base timeout from config (null or non-positive means 120s)
     * @return dynamic timeout in milliseconds
     */
    private static int computeLaneAwareTimeout(LLMClient.RequestLaneHint lane, int estimatedInputTokens,
                                                Integer configuredTimeoutMs) {
        // A missing or non-positive configured timeout falls back to a 120s base; the lane caps
        // still apply, so the verifier gets 60s.
        int base = configuredTimeoutMs != null && configuredTimeoutMs > 0
                ? configuredTimeoutMs
                : 120000;
        // A null lane falls back to TOOL_CALL here, unlike mapLane, which uses PLANNER. callLlm
        // never passes null, because it gets its lane from mapLane.
        if (lane == null) {
            lane = LLMClient.RequestLaneHint.TOOL_CALL;
        }
        return switch (lane) {
            case TOOL_CALL -> {
                // 1s per 500 input tokens, +15s overhead, cap 150s
                int adaptive = Math.max(base, estimatedInputTokens * 1000 / 500 + 15000);
                yield Math.min(adaptive, 150000);
            }
            case FINAL_ANSWER -> {
                // 1s per 300 input tokens, +30s overhead, cap 240s
                int adaptive = Math.max(base, estimatedInputTokens * 1000 / 300 + 30000);
                yield Math.min(adaptive, 240000);
            }
            case PLANNER -> {
                int adaptive = Math.max(base, estimatedInputTokens * 1000 / 300 + 30000);
                yield Math.min(adaptive, 300000);
            }
            case VERIFIER -> {
                // Flat timeout, cap 60s
                yield Math.min(base, 60000);
            }
        };
    }
}

/*
 * Declares the contract every model client meets: blocking, asynchronous, streaming and
 * tool-calling calls, in overloads that take a plain system prompt, a PromptEnvelope, a list of
 * string maps or typed LlmMessage lists. Non-streaming calls return a ChatCompletionResponse.
 * Streaming calls return nothing and report text, thinking, tool use, usage, completion and errors
 * through a chunk consumer or a StreamHandler. Default methods either forward to a required
 * overload (the async, lane and envelope variants) or report that the call is unsupported, and
 * both supports flags default to false. RequestOptions carries the per-call settings.
 */
package com.mivelor.server.agent.llm;

import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.llm.message.LlmMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * 模型调用入口：纯文本、流式文本、工具调用（含流式）和类型化消息数组。
 *
 * <p>实现方：{@link OpenAICompatibleClient}（用户配置的 OpenAI 兼容端点）、
 * {@link BuiltinMaxComputeLLMClient}（内置模型），以及包装层 {@link RoutingLLMClient}
 * 和 {@link FailoverLLMClient}。</p>
 */
public interface LLMClient {

    /**
     * Lets callers check whether the client can be used before making a call.
     */
    boolean isConfigured();

    String getModelName();

    /**
     * The overloads without RequestOptions leave every per-call setting to the implementation.
     */
    String chat(String systemPrompt, String userMessage);

    String chat(String systemPrompt, String userMessage, RequestOptions options);

    String chat(String systemPrompt, List<Map<String, String>> messages);

    String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options);

    /**
     * Runs the blocking chat on the common ForkJoinPool because no executor is passed, so a slow
     * model call occupies one of that pool's threads. An exception thrown by chat completes the
     * future exceptionally instead of reaching the caller directly.
     */
    default CompletableFuture<String> chatAsync(String systemPrompt, String userMessage) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, userMessage));
    }

    default CompletableFuture<String> chatAsync(String systemPrompt, String userMessage, RequestOptions options) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, userMessage, options));
    }

    default CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, messages));
    }

    default CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages,
                                                RequestOptions options) {
        return CompletableFuture.supplyAsync(() -> chat(systemPrompt, messages, options));
    }

    /**
     * Text reaches the caller only through onChunk, since the method returns nothing.
     */
    void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk);

    void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options);

    /**
     * All results, including tool calls, usage, the stop reason and errors, reach the caller
     * through the handler's callbacks.
     */
    void chatStreamWithTools(String systemPrompt, String userMessage,
                             List<ToolDefinition> tools, StreamHandler handler);

    void chatStreamWithTools(String systemPrompt, String userMessage,
                             List<ToolDefinition> tools, StreamHandler handler, RequestOptions options);

    /**
     * Takes the system side as a PromptEnvelope rather than a flat string, so an implementation
     * can use its structure.
     */
    void chatStreamWithTools(PromptEnvelope envelope, String userMessage,
                             List<ToolDefinition> tools, StreamHandler handler, RequestOptions options);

    /**
     * The default does not throw. It reports the unsupported multi-turn case through
     * handler.onError, on the same path as a failed stream, so callers must expect onError here
     * instead of onComplete.
     */
    default void chatStreamWithTools(String systemPrompt, List<Map<String, String>> messages,
                                     List<ToolDefinition> tools, StreamHandler handler, RequestOptions options) {
        handler.onError(new UnsupportedOperationException("当前模型客户端不支持多轮流式工具调用"));
    }

    /**
     * Returns the whole non-streamed result: text, reasoning, any tool calls, the finish reason
     * and token usage.
     */
    ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools);

    ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                         List<ToolDefinition> tools);

    ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                         List<ToolDefinition> tools, RequestOptions options);

    ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                         List<ToolDefinition> tools, RequestOptions options);

    /**
     * Typed-message variant. Callers can check supportsTypedMessages before relying on it.
     */
    ChatCompletionResponse chatWithTools(PromptEnvelope envelope, List<LlmMessage> messages,
                                         List<ToolDefinition> tools, RequestOptions options);

    /**
     * The default ignores the lane hint and forwards everything else to the typed chatWithTools.
     * Only an override can make the lane change the thinking mode or the model.
     */
    default ChatCompletionResponse chatWithToolsForLane(PromptEnvelope envelope, List<LlmMessage> messages,
                                                        List<ToolDefinition> tools, RequestOptions options,
                                                        RequestLaneHint lane) {
        return chatWithTools(envelope, messages, tools, options);
    }

    ChatCompletionResponse chatWithMetadata(String systemPrompt, String userMessage, RequestOptions options);

    ChatCompletionResponse chatWithMetadata(PromptEnvelope envelope, List<LlmMessage> messages,
                                            RequestOptions options);

    /**
     * Flattens the envelope to its plain text and calls the string overload. A null envelope
     * becomes an empty system prompt instead of a NullPointerException.
     */
    default ChatCompletionResponse chatWithMetadata(PromptEnvelope envelope, String userMessage,
                                                    RequestOptions options) {
        return chatWithMetadata(envelope != null ? envelope.getPlainText() : "", userMessage, options);
    }

    /**
     * Defaults to false. A client must override this to tell callers that the streaming tool
     * overloads report tool calls.
     */
    default boolean supportsStreamingToolCalls() {
        return false;
    }

    /**
     * Defaults to false, so callers know the LlmMessage overloads need an override to be
     * supported.
     */
    default boolean supportsTypedMessages() {
        return false;
    }

    /** 非流式调用的完整结果：正文、推理、工具调用、结束原因和用量。 */
    class ChatCompletionResponse {
        private String content;
        private String reasoningContent;
        /**
         * Starts as an empty list, and the setter turns null into an empty list, so getToolCalls
         * never returns null.
         */
        private List<ToolCall> toolCalls = new ArrayList<>();
        /**
         * Set independently of toolCalls, so a response can hold calls and still be flagged
         * incomplete.
         */
        private boolean toolCallsIncomplete;
        private String finishReason;
        private String providerFinishReason;
        private String model;
        /**
         * Token counts stay 0 when the provider reports no usage.
         */
        private int promptTokens;
        private int completionTokens;
        private int reasoningTokens;
        private int cachedPromptTokens;
        private int cacheCreationInputTokens;

        public ChatCompletionResponse() {
        }

        public ChatCompletionResponse(String content) {
            this.content = content;
        }

        /**
         * Goes through setToolCalls, so a null list here also ends up as an empty list.
         */
        public ChatCompletionResponse(String content, List<ToolCall> toolCalls) {
            this.content = content;
            setToolCalls(toolCalls);
        }

        public boolean hasToolCalls() {
            return toolCalls != null && !toolCalls.isEmpty();
        }

        /**
         * Blank text counts as absent. For example, "  " gives false even though the field is
         * non-null.
         */
        public boolean hasReasoningContent() {
            return reasoningContent != null && !reasoningContent.isBlank();
        }

        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getReasoningContent() { return reasoningContent; }
        public void setReasoningContent(String reasoningContent) { this.reasoningContent = reasoningContent; }
        public List<ToolCall> getToolCalls() { return toolCalls; }
        public void setToolCalls(List<ToolCall> toolCalls) {
            this.toolCalls = toolCalls != null ? toolCalls : new ArrayList<>();
        }
        public boolean isToolCallsIncomplete() { return toolCallsIncomplete; }
        public void setToolCallsIncomplete(boolean toolCallsIncomplete) { this.toolCallsIncomplete = toolCallsIncomplete; }
        public String getFinishReason() { return finishReason; }
        public void setFinishReason(String finishReason) { this.finishReason = finishReason; }
        public String getProviderFinishReason() { return providerFinishReason; }
        public void setProviderFinishReason(String providerFinishReason) { this.providerFinishReason = providerFinishReason; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public int getPromptTokens() { return promptTokens; }
        public void setPromptTokens(int promptTokens) { this.promptTokens = promptTokens; }
        public int getCompletionTokens() { return completionTokens; }
        public void setCompletionTokens(int completionTokens) { this.completionTokens = completionTokens; }
        public int getReasoningTokens() { return reasoningTokens; }
        public void setReasoningTokens(int reasoningTokens) { this.reasoningTokens = reasoningTokens; }
        public int getCachedPromptTokens() { return cachedPromptTokens; }
        public void setCachedPromptTokens(int cachedPromptTokens) { this.cachedPromptTokens = cachedPromptTokens; }
        public int getCacheCreationInputTokens() { return cacheCreationInputTokens; }
        public void setCacheCreationInputTokens(int cacheCreationInputTokens) { this.cacheCreationInputTokens = cacheCreationInputTokens; }
    }

    /** 流式文本调用的附带结果（用于截断检测）。 */
    record ChatStreamResult(String finishReason) {

        /** True when the provider stopped because the output token limit was reached. */
        public static boolean isTokenLimit(String finishReason) {
            // Compares the lower-cased reason against four provider spellings. For example,
            // "MAX_TOKENS" becomes "max_tokens" and gives true, "stop" gives false, and null
            // short-circuits to false before any switch.
            return finishReason != null && switch (finishReason.toLowerCase(java.util.Locale.ROOT)) {
                case "length", "max_tokens", "max-tokens", "max_output_tokens" -> true;
                default -> false;
            };
        }
    }

    /** 模型返回的一次工具调用。 */
    class ToolCall {
        private String id;
        /**
         * Defaults to "function" and is not changed by the convenience constructor.
         */
        private String type = "function";
        private FunctionCall function;

        public ToolCall() {
        }

        /**
         * Builds the nested FunctionCall, so name() and the arguments can be read straight away.
         * The type stays "function".
         */
        public ToolCall(String id, String name, String arguments) {
            this.id = id;
            this.function = new FunctionCall();
            this.function.setName(name);
            this.function.setArguments(arguments);
        }

        public String id() { return id; }
        /**
         * Returns null instead of throwing when no function is set, such as on a ToolCall made
         * with the no-arg constructor.
         */
        public String name() { return function != null ? function.getName() : null; }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public FunctionCall getFunction() { return function; }
        public void setFunction(FunctionCall function) { this.function = function; }

        public static class FunctionCall {
            private String name;
            private String arguments;

            public String getName() { return name; }
            public void setName(String name) { this.name = name; }
            public String getArguments() { return arguments; }
            public void setArguments(String arguments) { this.arguments = arguments; }
        }
    }

    /** 发给模型的一个 function 工具定义。 */
    class ToolDefinition {
        private final FunctionDef function;

        public ToolDefinition(String name, String description, Map<String, Object> parameters) {
            this.function = new FunctionDef(name, description, parameters);
        }

        /**
         * Always "function". There is no field behind it, so every definition serializes with the
         * same type.
         */
        public String getType() { return "function"; }
        public FunctionDef getFunction() { return function; }

        public static class FunctionDef {
            private final String name;
            private final String description;
            private final Map<String, Object> parameters;

            FunctionDef(String name, String description, Map<String, Object> parameters) {
                this.name = name;
                this.description = description;
                // A null schema becomes an empty immutable map, so getParameters never returns
                // null.
                this.parameters = parameters != null ? parameters : Map.of();
            }

            public String getName() { return name; }
            public String getDescription() { return description; }
            public Map<String, Object> getParameters() { return parameters; }
        }
    }

    /** 流式工具调用的回调。 */
    interface StreamHandler {
        /**
         * Only the text, tool-use start, input, end, completion and error callbacks are required.
         * Thinking, complete tool calls and usage default to doing nothing.
         */
        void onTextDelta(String delta);

        default void onThinkingDelta(String delta) {
        }

        void onToolUseStart(String toolName, String toolUseId);

        void onToolUseInputDelta(String delta);

        /**
         * The default drops the tool-use id and forwards only the delta. A handler that needs to
         * tell concurrent tool inputs apart must override this one.
         */
        default void onToolUseInputDelta(String toolUseId, String delta) {
            onToolUseInputDelta(delta);
        }

        void onToolUseEnd(String toolUseId);

        /**
         * Called with a fully assembled ToolCall. The default ignores it, so handlers that only
         * collect deltas need not implement it.
         */
        default void onCompleteToolCall(ToolCall toolCall) {
        }

        default void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens) {
        }

        /**
         * The default drops the cache-creation count and forwards the other three. Handlers that
         * track cache writes must override this overload.
         */
        default void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens, int cacheCreationTokens) {
            onUsage(promptTokens, completionTokens, cachedPromptTokens);
        }

        /**
         * The normal end of a stream. An error is reported through onError instead.
         */
        void onComplete(String stopReason);

        void onError(Exception e);
    }

    /** 按调用用途分组：限流冷却和断路器按组计数。 */
    enum RequestGroup {
        AGENT_PLAN, AGENT_THOUGHT, SEMANTIC_ENHANCEMENT, SEMANTIC_SUGGESTION, STREAM, TOOL_CALL, VERIFIER
    }

    /** 调用方对本次调用所在车道的提示（决定默认思考模式与模型覆盖）。 */
    enum RequestLaneHint {
        PLANNER, TOOL_CALL, FINAL_ANSWER, VERIFIER
    }

    /** 单次调用的参数；null 表示用配置或服务端的默认值。 */
    class RequestOptions {

        /**
         * AUTO is what the constructor stores when no mode is given.
         */
        public enum ThinkingMode { AUTO, FORCE_ON, FORCE_OFF }

        /** tool_choice：auto / none / required / 指定某个工具。 */
        public static final class ToolChoice {
            public enum Type { AUTO, NONE, REQUIRED, NAMED }

            private final Type type;
            private final String toolName;

            /**
             * The constructor is private, and the only factory shown is auto(), which carries no
             * tool name.
             */
            private ToolChoice(Type type, String toolName) {
                this.type = type;
                this.toolName = toolName;
            }

            public static ToolChoice auto() { return new ToolChoice(Type.AUTO, null); }

            public Type getType() { return type; }
            public String getToolName() { return toolName; }
        }

        /**
         * Every boxed field may be null, meaning the configured or server default applies.
         * enhancementMode, being primitive, defaults to false.
         */
        private Integer maxTokens;
        private Double temperature;
        private Integer timeoutMs;
        private boolean enhancementMode;
        private RequestGroup requestGroup;
        private Integer reasoningBudgetTokens;
        private ThinkingMode thinkingMode;
        private Double topP;
        private Integer topK;
        private Double frequencyPenalty;
        private Double presencePenalty;
        private Double repetitionPenalty;
        private Integer seed;
        private List<String> stop;
        private Map<String, Object> responseFormat;
        private ToolChoice toolChoice;
        private String modelOverride;
        private Map<String, Object> translationOptions;
        private String regionId;
        private String connectionId;

        public RequestOptions(Integer maxTokens, Double temperature, Integer timeoutMs, boolean enhancementMode,
                              RequestGroup requestGroup, Integer reasoningBudgetTokens, ThinkingMode thinkingMode) {
            // Fills the ten sampling, output-shape and tool-choice arguments with null.
            this(maxTokens, temperature, timeoutMs, enhancementMode, requestGroup, reasoningBudgetTokens,
                    thinkingMode, null, null, null, null, null, null, null, null, null);
        }

        public RequestOptions(Integer maxTokens, Double temperature, Integer timeoutMs, boolean enhancementMode,
                              RequestGroup requestGroup, Integer reasoningBudgetTokens, ThinkingMode thinkingMode,
                              Double topP, Integer topK, Double frequencyPenalty, Double presencePenalty,
                              Double repetitionPenalty, Integer seed, List<String> stop,
                              Map<String, Object> responseFormat, ToolChoice toolChoice) {
            this.maxTokens = maxTokens;
            this.temperature = temperature;
            this.timeoutMs = timeoutMs;
            this.enhancementMode = enhancementMode;
            this.requestGroup = requestGroup;
            this.reasoningBudgetTokens = reasoningBudgetTokens;
            // Stores AUTO in place of null, so getThinkingMode never returns null for an instance
            // built through a constructor.
            this.thinkingMode = thinkingMode != null ? thinkingMode : ThinkingMode.AUTO;
            this.topP = topP;
            this.topK = topK;
            this.frequencyPenalty = frequencyPenalty;
            this.presencePenalty = presencePenalty;
            this.repetitionPenalty = repetitionPenalty;
            this.seed = seed;
            this.stop = stop;
            this.responseFormat = responseFormat;
            this.toolChoice = toolChoice;
        }

        /**
         * Carries over the four fields that the long constructor does not take. The stop list and
         * the two maps are shared by reference with the original, not duplicated.
         */
        private RequestOptions copy() {
            RequestOptions c = new RequestOptions(maxTokens, temperature, timeoutMs, enhancementMode, requestGroup,
                    reasoningBudgetTokens, thinkingMode, topP, topK, frequencyPenalty, presencePenalty,
                    repetitionPenalty, seed, stop, responseFormat, toolChoice);
            c.modelOverride = modelOverride;
            c.translationOptions = translationOptions;
            c.regionId = regionId;
            c.connectionId = connectionId;
            return c;
        }

        /**
         * Each static factory sets only the values it names and leaves the rest null. For example,
         * of(1024, 0.2) gives maxTokens 1024, temperature 0.2, no timeout, no group, thinking mode
         * AUTO and enhancementMode false.
         */
        public static RequestOptions of(int maxTokens, double temperature) {
            return new RequestOptions(maxTokens, temperature, null, false, null, null, null);
        }

        public static RequestOptions withMaxTokens(int maxTokens) {
            return new RequestOptions(maxTokens, null, null, false, null, null, null);
        }

        public static RequestOptions withMaxTokensAndTimeout(int maxTokens, int timeoutMs) {
            return new RequestOptions(maxTokens, null, timeoutMs, false, null, null, null);
        }

        public static RequestOptions withTimeoutOnly(int timeoutMs) {
            return new RequestOptions(null, null, timeoutMs, false, null, null, null);
        }

        public static RequestOptions forEnhancement() {
            return new RequestOptions(null, null, null, true, null, null, null);
        }

        public static RequestOptions forEnhancement(int maxTokens, double temperature, int timeoutMs) {
            return new RequestOptions(maxTokens, temperature, timeoutMs, true, null, null, null);
        }

        public static RequestOptions withThinkingBudget(int budget, ThinkingMode mode) {
            return new RequestOptions(null, null, null, false, null, budget, mode);
        }

        public static RequestOptions withThinkingBudgetAndMaxTokens(int budget, ThinkingMode mode, int maxTokens) {
            return new RequestOptions(maxTokens, null, null, false, null, budget, mode);
        }

        /**
         * Each with method copies first and changes only the copy, so a shared base instance keeps
         * its values.
         */
        public RequestOptions withThinkingBudget(int budget) {
            RequestOptions c = copy();
            c.reasoningBudgetTokens = budget;
            return c;
        }

        public RequestOptions withModelOverride(String modelOverride) {
            RequestOptions c = copy();
            c.modelOverride = modelOverride;
            return c;
        }

        public RequestOptions withGroup(RequestGroup group) {
            RequestOptions c = copy();
            c.requestGroup = group;
            return c;
        }

        public RequestOptions withTimeout(int timeoutMs) {
            RequestOptions c = copy();
            c.timeoutMs = timeoutMs;
            return c;
        }

        public RequestOptions withTemperature(double temperature) {
            RequestOptions c = copy();
            c.temperature = temperature;
            return c;
        }

        public RequestOptions withResponseFormat(Map<String, Object> responseFormat) {
            RequestOptions c = copy();
            c.responseFormat = responseFormat;
            return c;
        }

        public RequestOptions withRegionId(String regionId) {
            RequestOptions c = copy();
            c.regionId = regionId;
            return c;
        }

        public RequestOptions withConnectionId(String connectionId) {
            RequestOptions c = copy();
            c.connectionId = connectionId;
            return c;
        }

        public Integer getMaxTokens() { return maxTokens; }
        public Double getTemperature() { return temperature; }
        public Integer getTimeoutMs() { return timeoutMs; }
        public boolean isEnhancementMode() { return enhancementMode; }
        public RequestGroup getRequestGroup() { return requestGroup; }
        public Integer getReasoningBudgetTokens() { return reasoningBudgetTokens; }
        public ThinkingMode getThinkingMode() { return thinkingMode; }
        public Double getTopP() { return topP; }
        public Integer getTopK() { return topK; }
        public Double getFrequencyPenalty() { return frequencyPenalty; }
        public Double getPresencePenalty() { return presencePenalty; }
        public Double getRepetitionPenalty() { return repetitionPenalty; }
        public Integer getSeed() { return seed; }
        public List<String> getStop() { return stop; }
        public Map<String, Object> getResponseFormat() { return responseFormat; }
        public ToolChoice getToolChoice() { return toolChoice; }
        public String getModelOverride() { return modelOverride; }
        /**
         * Unlike withModelOverride, this changes the instance in place, which also affects any
         * other holder of the same object.
         */
        public void setModelOverride(String modelOverride) { this.modelOverride = modelOverride; }
        public Map<String, Object> getTranslationOptions() { return translationOptions; }
        public void setTranslationOptions(Map<String, ?> translationOptions) {
            // Stores an immutable copy, so later changes to the caller's map are not seen.
            // Map.copyOf throws on null keys or values.
            this.translationOptions = translationOptions != null ? Map.copyOf(translationOptions) : null;
        }
        public String getRegionId() { return regionId; }
        public String getConnectionId() { return connectionId; }
    }
}

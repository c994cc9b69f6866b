/*
 * Sends chat requests to the OpenAI-style endpoint named by the active AIConfigSnapshot, in
 * blocking, async and SSE-streaming forms, and returns reply text, ChatCompletionResponse objects
 * or StreamHandler callbacks. Every entry point reads the snapshot first. It then builds a JSON
 * body through buildRequestBodyFromSnapshot, which picks model, sampling, thinking, caching and
 * tool fields from the RequestLane and the provider flags. Non-streaming calls post through one
 * shared java.net.http HttpClient, and streams go through a cached RestTemplate whose extractor
 * parses data lines. Typed-message calls always stream into a StreamToResponseCollector and turn
 * its collected deltas into one response afterwards.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.llm.LlmApiException;
import com.aliyun.odps.agentic.net.NetworkTransport;
import com.aliyun.odps.agentic.session.RetryLogic;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.llm.message.LlmMessage;
import com.mivelor.server.service.AIConfigService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Per-request state lives in method locals and in one-element arrays captured by the stream
 * lambdas, so the only shared mutable fields are the RestTemplate cache and the emitter registry.
 */
public class OpenAICompatibleClient implements LLMClient, ChatStreamMetadataCapable {

    private static final Logger log = LoggerFactory.getLogger(OpenAICompatibleClient.class);

    /**
     * Chooses per-call defaults inside buildRequestBodyFromSnapshot: TOOL_CALL may swap in the
     * configured tool-call model and FINAL_ANSWER caps max_tokens. On isQwenDashScope snapshots
     * the lane picks the default temperature. On reasoning models in AUTO mode with no budget,
     * PLANNER is the only lane that turns thinking on.
     */
    public enum RequestLane { PLANNER, TOOL_CALL, VERIFIER, FINAL_ANSWER }

    /**
     * Connect timeout for both transports. It is also the floor that every resolved read timeout
     * is raised to, so a requested 5000 ms becomes 10000 ms.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
    /**
     * Read timeout used when neither the options nor a positive configured step timeout supply
     * one.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 60000;
    /**
     * Read timeout for requests whose options report enhancement mode. It is consulted only when
     * the options carry no explicit timeout.
     */
    private static final int ENHANCEMENT_READ_TIMEOUT_MS = 300000;
    /**
     * Socket read timeout of the streaming RestTemplate: the longest silent gap allowed between
     * two reads of the SSE body, whatever the request's own timeout is.
     */
    private static final int STREAM_IDLE_TIMEOUT_MS = 60000;
    /** After this many unparseable SSE lines, a warning is logged to avoid silent degradation. */
    private static final int SSE_PARSE_ERROR_WARN_THRESHOLD = 10;
    /**
     * A stream must end within readTimeout times this factor. With the 60000 ms default that is
     * 120000 ms in total, counted from before the request is sent.
     */
    private static final long STREAM_TOTAL_DEADLINE_MULTIPLIER = 2L;

    /**
     * Re-read on every call, so a changed active configuration applies to the next request without
     * rebuilding this client.
     */
    private final AIConfigService aiConfigService;
    /**
     * May be null. Each use then falls back to a built-in value: 4096 output tokens, a 4096
     * final-answer cap, temperature 0.7 and a 60000 ms timeout.
     */
    private final AgentAdvancedConfig advancedConfig;
    private final ObjectMapper objectMapper;
    /**
     * Assigned after construction and read from stream callbacks. While it is null, collectors
     * emit no ephemeral events, so their first-emit time stays unset and streamed output is never
     * counted as published.
     */
    private volatile EventEmitterRegistry eventEmitterRegistry;
    /**
     * RestTemplates keyed by read timeout in milliseconds; computeIfAbsent builds each one once,
     * even when first requested from several threads.
     */
    private final ConcurrentHashMap<Integer, RestTemplate> restTemplateCache = new ConcurrentHashMap<>();
    /**
     * Carries every non-streaming and async call, including the diagnostic retry after an empty
     * aborted stream.
     */
    private final HttpClient sharedHttpClient;

    /**
     * Uses HTTP/2 for the shared client.
     */
    public OpenAICompatibleClient(AIConfigService aiConfigService, AgentAdvancedConfig advancedConfig) {
        this(aiConfigService, advancedConfig, "HTTP_2");
    }

    /**
     * @param httpVersionConfig "HTTP_1_1" selects HTTP/1.1 for the shared HttpClient;
     *                          any other value selects HTTP/2.
     */
    public OpenAICompatibleClient(AIConfigService aiConfigService, AgentAdvancedConfig advancedConfig,
                                   String httpVersionConfig) {
        this.aiConfigService = aiConfigService;
        this.advancedConfig = advancedConfig;
        this.objectMapper = new ObjectMapper();
        // Matched case-insensitively, so "http_1_1" also selects HTTP/1.1; null or any other
        // string gives HTTP/2.
        HttpClient.Version version = "HTTP_1_1".equalsIgnoreCase(httpVersionConfig)
                ? HttpClient.Version.HTTP_1_1 : HttpClient.Version.HTTP_2;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP. The builder fixes only the
        // connect timeout, and each request sets its own response timeout.
        this.sharedHttpClient = NetworkTransport.httpClientBuilder()
                .connectTimeout(Duration.ofMillis(DEFAULT_CONNECT_TIMEOUT_MS))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(version)
                .build();
        log.info("[LLM] OpenAICompatibleClient initialized with shared HttpClient version={}", version);
    }

    /**
     * Callable at any time. Because the field is volatile, collectors of streams already running
     * see the new registry at their next throttled emit.
     */
    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    @Override
    public boolean isConfigured() {
        // Uses the same null and isValid test that every request path applies before sending.
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        return snapshot != null && snapshot.isValid();
    }

    @Override
    public String getModelName() {
        // Returns the snapshot's model and ignores any options or TOOL_CALL-lane override that a
        // request body may use.
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        return snapshot != null ? snapshot.modelName() : null;
    }

    @Override
    public String chat(String systemPrompt, String userMessage) {
        // Wraps the single user message as a one-element role/content list; the PLANNER lane is
        // applied further down the chain.
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chat(systemPrompt, messages);
    }

    @Override
    public String chat(String systemPrompt, String userMessage, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chat(systemPrompt, messages, options);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages) {
        return chat(systemPrompt, messages, null);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        // Non-streaming PLANNER-lane call that keeps only the reply text and drops tool calls and
        // token counts.
        ChatCompletionResponse response = chatWithMetadata(systemPrompt, messages, options, RequestLane.PLANNER);
        return response.getContent();
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(String systemPrompt, String userMessage, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chatWithMetadata(systemPrompt, messages, options, RequestLane.PLANNER);
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            String userMessage,
            RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        // Same as the string variant, except the system part comes from a PromptEnvelope, rendered
        // with cache markers where the provider accepts them.
        return chatWithMetadata(envelope, messages, options, RequestLane.PLANNER);
    }

    /**
     * Blocking call whose system messages come from the envelope through the eight-argument
     * builder with deferDynamicTail false, so the whole envelope sits ahead of the conversation
     * messages.
     */
    public ChatCompletionResponse chatWithMetadata(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<Map<String, String>> messages,
            RequestOptions options,
            RequestLane lane) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        // The not-configured error is thrown before the try block, so it reaches the caller
        // unwrapped rather than as a call failure.
        if (snapshot == null || !snapshot.isValid()) {
            throw new RuntimeException("LLM 未配置，请先在设置中配置 AI API");
        }
        // Resolved once and used as the HttpClient request timeout; resolveReadTimeoutMs documents
        // the order of sources.
        int timeoutMs = resolveReadTimeoutMs(options);
        long startTime = System.currentTimeMillis();
        RequestGroup group = options != null ? options.getRequestGroup() : null;
        try {
            // Passes stream false, so for reasoning models the builder forces or omits thinking
            // controls as its non-streaming rules require.
            ObjectNode requestBody = buildRequestBodyFromSnapshot(
                    snapshot,
                    envelope,
                    messages,
                    false,
                    null,
                    options,
                    lane);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(snapshot.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + snapshot.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> response = sharedHttpClient.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // A 2xx reply with a null body also counts as a failure. httpFailure turns the status,
            // the flattened headers and the body into an LlmApiException.
            if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null) {
                log.error("[LLM] ChatWithMetadata(Envelope) failed: status={}, body={}",
                        response.statusCode(), response.body());
                throw httpFailure(response);
            }
            // parseToolResponse is used even without tools, so token, reasoning and cache figures
            // come back along with the content.
            ChatCompletionResponse result = OpenAIResponseParser.parseToolResponse(objectMapper, response.body());
            long elapsedMs = System.currentTimeMillis() - startTime;
            log.info("[LLM] ChatWithMetadata(Envelope) success: lane={}, group={}, elapsed={}ms, tokens={}/{}, reasoning={}, cached={}, cacheCreate={}",
                    lane, group, elapsedMs,
                    result.getPromptTokens(), result.getCompletionTokens(),
                    result.getReasoningTokens(), result.getCachedPromptTokens(),
                    result.getCacheCreationInputTokens());
            return result;
        } catch (Exception e) {
            log.error("[LLM] ChatWithMetadata(Envelope) exception: {}", e.getMessage());
            // LlmApiException passes through unchanged so callers keep its status, headers and
            // body. Any other failure, such as a serialization, I/O or interrupt error, is wrapped
            // with the original as cause.
            if (e instanceof LlmApiException api) {
                throw api;
            }
            throw new RuntimeException("LLM 调用失败: " + e.getMessage(), e);
        }
    }

    /** Build an {@link LlmApiException} from a failed non-streaming response. */
    private static LlmApiException httpFailure(HttpResponse<String> response) {
        return LlmApiException.fromHttpStatus(
                response.statusCode(), flattenHeaders(response.headers().map()), response.body());
    }

    /** Build an {@link LlmApiException} from a failed streaming response. */
    private static LlmApiException httpFailure(ClientHttpResponse response, String errorBody) throws IOException {
        return LlmApiException.fromHttpStatus(
                response.getStatusCode().value(), flattenHeaders(response.getHeaders().asMultiValueMap()), errorBody);
    }

    /** Joins multi-valued headers into comma-separated strings. */
    private static Map<String, String> flattenHeaders(java.util.Map<String, List<String>> headers) {
        Map<String, String> flattened = new java.util.LinkedHashMap<>();
        // For example, a header with values ["a", "b"] becomes "a, b". LinkedHashMap keeps the
        // order in which the source map iterates.
        headers.forEach((name, values) -> flattened.put(name, String.join(", ", values)));
        return flattened;
    }

    @Override
    public boolean supportsTypedMessages() {
        return true;
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<LlmMessage> typedMessages,
            RequestOptions options) {
        // Typed calls take TOOL_CALL only when the options' request group is TOOL_CALL; any other
        // group, or null options, gives PLANNER.
        return invokeWithTypedMessages(envelope, typedMessages, null, options,
                options != null && options.getRequestGroup() == RequestGroup.TOOL_CALL
                        ? RequestLane.TOOL_CALL : RequestLane.PLANNER);
    }

    @Override
    public ChatCompletionResponse chatWithTools(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<LlmMessage> typedMessages,
            List<ToolDefinition> tools,
            RequestOptions options) {
        // Always the TOOL_CALL lane, so the tool-call model override and the TOOL_CALL thinking
        // and temperature defaults apply.
        return invokeWithTypedMessages(envelope, typedMessages, tools, options, RequestLane.TOOL_CALL);
    }

    /** Lane-hinted typed tool-call entry. */
    @Override
    public ChatCompletionResponse chatWithToolsForLane(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<LlmMessage> typedMessages,
            List<ToolDefinition> tools,
            RequestOptions options,
            RequestLaneHint lane) {
        return invokeWithTypedMessages(envelope, typedMessages, tools, options, mapLaneHint(lane));
    }

    private static RequestLane mapLaneHint(LLMClient.RequestLaneHint hint) {
        // Maps the hint to the lane of the same name; a null hint falls back to PLANNER, like the
        // untyped paths.
        if (hint == null) return RequestLane.PLANNER;
        return switch (hint) {
            case PLANNER -> RequestLane.PLANNER;
            case TOOL_CALL -> RequestLane.TOOL_CALL;
            case VERIFIER -> RequestLane.VERIFIER;
            case FINAL_ANSWER -> RequestLane.FINAL_ANSWER;
        };
    }

    /**
     * Streams every typed call, even though the caller gets one complete response, by collecting
     * deltas in a StreamToResponseCollector. Errors that the stream reports to the collector are
     * rethrown later by toResponse.
     */
    private ChatCompletionResponse invokeWithTypedMessages(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<LlmMessage> typedMessages,
            List<ToolDefinition> tools,
            RequestOptions options,
            RequestLane lane) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }
        // A null or empty list is rejected before any body is built, because at least one user
        // message must follow the system head.
        if (typedMessages == null || typedMessages.isEmpty()) {
            throw new IllegalArgumentException("typedMessages 不能为空 — 至少需要一条 user 消息");
        }
        int timeoutMs = resolveReadTimeoutMs(options);
        long startTime = System.currentTimeMillis();
        try {
            // Built with no map messages and deferDynamicTail true, so at this point messages
            // holds only the envelope's cacheable head. Typed messages are appended next and the
            // dynamic tail after them, keeping the head identical from call to call.
            ObjectNode requestBody = buildRequestBodyFromSnapshot(
                    snapshot, envelope, java.util.List.of(), true, tools, options, lane, true);
            JsonNode existingMessages = requestBody.path("messages");
            // A new array is created only if the builder produced none.
            ArrayNode messagesArr = existingMessages.isArray() ? (ArrayNode) existingMessages : requestBody.putArray("messages");
            appendLlmMessages(messagesArr, typedMessages, snapshot);
            String dynamicTail = PromptEnvelopeDecomposer.dynamicTail(envelope);
            if (!dynamicTail.isBlank()) {
                // Placing the changing part of the envelope after the history keeps everything in
                // front of it stable between turns.
                CacheControlBreakpointPolicy.addPlainSystemPrompt(messagesArr, dynamicTail, true);
            }
            if (snapshot.isDashScopeEndpoint()) {
                // Requests the same usage chunk as the other DashScope stream paths; that chunk
                // feeds onUsage and reasoningTokensOut.
                requestBody.putObject("stream_options").put("include_usage", true);
            }

            StreamToResponseCollector collector = new StreamToResponseCollector();
            // A one-element array lets the stream parser hand the last reported reasoning-token
            // count out of the lambda. It stays 0 when no usage chunk arrives.
            int[] reasoningTokensOut = {0};
            // Does not throw for stream failures; it reports them to the collector through
            // onError, and toResponse raises them in the next step.
            executeToolStreamRequest(snapshot, requestBody, timeoutMs, collector, reasoningTokensOut);
            ChatCompletionResponse result = collector.toResponse(reasoningTokensOut[0]);
            boolean usedJsonDiagnostic = false;
            // An aborted finish is handled in two ways. If any text or tool call arrived, the call
            // fails. If nothing arrived, one non-streaming request with the same messages is sent
            // so that the provider's JSON reply is parsed or its error status is surfaced.
            if ("abort".equalsIgnoreCase(result.getFinishReason()) || "aborted".equalsIgnoreCase(result.getFinishReason())) {
                if (result.hasToolCalls() || (result.getContent() != null && !result.getContent().isBlank())) {
                    throw new RuntimeException("LLM provider aborted the stream before completion");
                }
                // Built fresh with stream false, so it carries no stream_options. Its messages are
                // then replaced with a deep copy of the streamed request's, including the typed
                // history and the dynamic tail.
                ObjectNode diagnostic = buildRequestBodyFromSnapshot(
                        snapshot, envelope, java.util.List.of(), false, tools, options, lane, true);
                diagnostic.set("messages", requestBody.path("messages").deepCopy());
                log.warn("[LLM] Empty aborted tool stream; requesting a JSON response once for provider diagnostics");
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(snapshot.normalizedApiUrl()))
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + snapshot.apiKey())
                        .timeout(java.time.Duration.ofMillis(timeoutMs))
                        .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(diagnostic)))
                        .build();
                HttpResponse<String> response = sharedHttpClient.send(request,
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // A non-2xx status becomes an LlmApiException that carries the provider's status,
                // headers and body.
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw httpFailure(response);
                }
                result = OpenAIResponseParser.parseToolResponse(objectMapper, response.body());
                usedJsonDiagnostic = true;
                // Only one diagnostic request is made; a second abort ends the call.
                if ("abort".equalsIgnoreCase(result.getFinishReason()) || "aborted".equalsIgnoreCase(result.getFinishReason())) {
                    throw new RuntimeException("LLM provider aborted the JSON response before completion");
                }
            }
            long elapsedMs = System.currentTimeMillis() - startTime;
            log.info("[LLM] ChatTyped success: lane={}, msgCount={}, elapsed={}ms, tokens={}/{}, reasoning={}, cached={}, cacheCreate={}, jsonDiagnostic={}",
                    lane, typedMessages.size(), elapsedMs,
                    result.getPromptTokens(), result.getCompletionTokens(),
                    result.getReasoningTokens(), result.getCachedPromptTokens(),
                    result.getCacheCreationInputTokens(), usedJsonDiagnostic);
            // TTFT trace: provider first callback vs first downstream emit.
            log.info("[TTFT] llm lane={}, providerFirstByte={}ms, firstEmit={}ms, llmTotal={}ms, promptTokens={}, cachedPromptTokens={}",
                    lane,
                    collector.providerFirstByteMs(),
                    collector.firstEmitMs(),
                    elapsedMs,
                    result.getPromptTokens(),
                    result.getCachedPromptTokens());
            return result;
        } catch (Exception e) {
            // LlmApiException and the abort errors are unchecked and rethrown as they are. Only
            // checked exceptions from send or serialization reach the wrapping below.
            if (e instanceof RuntimeException re) throw re;
            log.error("[LLM] ChatTyped exception: {}", e.getMessage());
            throw new RuntimeException("LLM 调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as the envelope version, but the system prompt is a string that may carry the
     * dynamic-boundary marker. Failures log lane, group and elapsed time before they are rethrown.
     */
    public ChatCompletionResponse chatWithMetadata(String systemPrompt, List<Map<String, String>> messages, RequestOptions options, RequestLane lane) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            throw new RuntimeException("LLM 未配置，请先在设置中配置 AI API");
        }

        int timeoutMs = resolveReadTimeoutMs(options);
        long startTime = System.currentTimeMillis();
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            // The system string goes through the seven-argument builder, which splits it at the
            // boundary marker when the provider takes explicit cache control.
            ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, false, null, options, lane);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(snapshot.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + snapshot.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> response = sharedHttpClient.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null) {
                throw httpFailure(response);
            }

            ChatCompletionResponse result = OpenAIResponseParser.parseToolResponse(objectMapper, response.body());
            long elapsedMs = System.currentTimeMillis() - startTime;
            log.info("[LLM] ChatWithMetadata success: lane={}, group={}, timeout={}ms, elapsed={}ms, model={}, tokens={}/{}, reasoning={}",
                    lane, group, timeoutMs, elapsedMs, snapshot.modelName(),
                    result.getPromptTokens(), result.getCompletionTokens(), result.getReasoningTokens());
            return result;
        } catch (Exception e) {
            long elapsedMs = System.currentTimeMillis() - startTime;
            log.error("[LLM] ChatWithMetadata failed: lane={}, group={}, elapsed={}ms, error={}", lane, group, elapsedMs, e.getMessage());
            if (e instanceof LlmApiException api) {
                throw api;
            }
            throw new RuntimeException("LLM 调用失败: " + e.getMessage(), e);
        }
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage) {
        return chatAsync(systemPrompt, userMessage, null);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage, RequestOptions options) {
        // A missing configuration comes back as a failed future instead of a throw, so callers see
        // every failure through the future.
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            return CompletableFuture.failedFuture(new RuntimeException("LLM 未配置"));
        }
        int timeoutMs = resolveReadTimeoutMs(options);
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            List<Map<String, String>> messages = new ArrayList<>();
            messages.add(Map.of("role", "user", "content", userMessage));
            return sendAsyncRequest(snapshot, systemPrompt, messages, options, timeoutMs, group);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages) {
        return chatAsync(systemPrompt, messages, null);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            return CompletableFuture.failedFuture(new RuntimeException("LLM 未配置"));
        }
        int timeoutMs = resolveReadTimeoutMs(options);
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            return sendAsyncRequest(snapshot, systemPrompt, messages, options, timeoutMs, group);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Uses the six-argument builder, so async calls always take the PLANNER lane. The future
     * yields only the reply text from parseContent.
     */
    private CompletableFuture<String> sendAsyncRequest(AIConfigSnapshot snapshot, String systemPrompt,
            List<Map<String, String>> messages, RequestOptions options, int timeoutMs, RequestGroup group) {
        try {
            ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, false, null, options);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(snapshot.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + snapshot.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            long startTime = System.currentTimeMillis();
            return sharedHttpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .orTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .thenApply(response -> {
                        long elapsedMs = System.currentTimeMillis() - startTime;
                        if (response.statusCode() >= 200 && response.statusCode() < 300 && response.body() != null) {
                            log.info("[LLM] Async chat success: group={}, timeout={}ms, elapsed={}ms, model={}", group, timeoutMs, elapsedMs, snapshot.modelName());
                            return OpenAIResponseParser.parseContent(objectMapper, response.body());
                        }
                        // Throwing inside thenApply fails the future; exceptionally then receives
                        // it wrapped in a CompletionException.
                        throw httpFailure(response);
                    })
                    .exceptionally(ex -> {
                        long elapsedMs = System.currentTimeMillis() - startTime;
                        log.error("[LLM] Async chat failed: group={}, elapsed={}ms, error={}", group, elapsedMs, ex.getMessage());
                        throw new CompletionException("LLM 异步调用失败: " + ex.getMessage(), ex);
                    });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, java.util.function.Consumer<String> onChunk) {
        chatStream(systemPrompt, userMessage, onChunk, null);
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, java.util.function.Consumer<String> onChunk, RequestOptions options) {
        chatStreamResult(systemPrompt, userMessage, onChunk, options);
    }

    /**
     * Streams a plain-text reply to onChunk and returns the provider's finish reason. Reasoning
     * deltas go to the same consumer prefixed with "[reasoning]", and a stream that ends without a
     * finish reason fails as a network EOF.
     */
    @Override
    public ChatStreamResult chatStreamResult(String systemPrompt, String userMessage, java.util.function.Consumer<String> onChunk, RequestOptions options) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }

        if (options != null && options.getReasoningBudgetTokens() != null && options.getReasoningBudgetTokens() > 0) {
            log.info("[LLM] chatStream thinking_budget={}, thinkingMode={}", options.getReasoningBudgetTokens(), options.getThinkingMode());
        }

        // Takes no message history: the request always has exactly one user turn after the system
        // prompt.
        List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));

        // Uses the six-argument builder with stream true, so the PLANNER-lane thinking default
        // applies to reasoning models in AUTO mode.
        ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, true, null, options);

        int timeoutMs = resolveReadTimeoutMs(options);

        // Ask DashScope to send a final usage chunk on the stream.
        if (snapshot.isDashScopeEndpoint()) {
            requestBody.putObject("stream_options").put("include_usage", true);
            log.debug("[LLM] Qwen-aware: stream_options.include_usage=true (provider={})", snapshot.modelName());
        }

        int[] parseErrCount = {0};                // counter instead of silent skip
        String[] finishReason = {null};           // observed finish terminator, if any
        boolean[] outputPublished = {false};      // set on the first emitted text/reasoning delta
        // FORCE_OFF drops reasoning deltas even if the provider still sends them, and dropped
        // deltas don't count as published output.
        boolean suppressReasoning = options != null
                && options.getThinkingMode() == RequestOptions.ThinkingMode.FORCE_OFF;
        long streamDeadlineNanos = computeStreamDeadlineNanos(timeoutMs);      // total deadline
        try {
            // Shares the RestTemplate that has the no-op error handler, so a non-2xx status
            // reaches the extractor below instead of raising RestTemplate's own exception.
            RestTemplate restTemplate = getOrCreateStreamRestTemplate();
            restTemplate.execute(
                    URI.create(snapshot.normalizedApiUrl()),
                    HttpMethod.POST,
                    req -> {
                        req.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                        req.getHeaders().setBearerAuth(snapshot.apiKey());
                        byte[] body = objectMapper.writeValueAsBytes(requestBody);
                        req.getBody().write(body);
                    },
                    res -> {
                        HttpStatusCode status = res.getStatusCode();
                        if (!status.is2xxSuccessful()) {
                            // The error body is read and closed before throwing. The friendly text
                            // is only logged; the thrown LlmApiException carries the raw body.
                            String errorBody = readErrorBody(res.getBody());
                            log.warn("[LLM] API 错误 HTTP {}: {}", status.value(), buildFriendlyLlmError(status.value(), errorBody));
                            throw httpFailure(res, errorBody);
                        }

                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(res.getBody(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Total stream deadline
                                checkStreamDeadline(streamDeadlineNanos, timeoutMs);

                                // Only lines starting with "data: ", space included, are parsed.
                                // Event names, SSE comments and blank separator lines fall through
                                // untouched.
                                if (line.startsWith("data: ")) {
                                    String data = line.substring(6).trim();
                                    // "[DONE]" stops reading but is not a finish. Without an
                                    // earlier finish_reason, the check after the loop still fails
                                    // the call.
                                    if ("[DONE]".equals(data)) break;

                                    try {
                                        JsonNode root = objectMapper.readTree(data);
                                        // Fail on an in-band error object.
                                        detectInBandError(root);

                                        JsonNode choices = root.path("choices");
                                        if (!choices.isMissingNode() && choices.isArray() && choices.size() > 0) {
                                            // Blank values are ignored, and a later non-blank
                                            // value overwrites an earlier one, so the last
                                            // terminator seen is the one returned.
                                            String finish = OpenAIStreamingToolCallAccumulator.textOrNull(choices.path(0).path("finish_reason"));
                                            if (finish != null && !finish.isBlank()) {
                                                finishReason[0] = finish;
                                            }
                                            JsonNode deltaNode = choices.path(0).path("delta");
                                            JsonNode reasoningDelta = deltaNode.path("reasoning_content");
                                            if (!reasoningDelta.isMissingNode() && !reasoningDelta.isNull()) {
                                                String reasoningText = reasoningDelta.asText();
                                                if (!reasoningText.isEmpty() && !suppressReasoning) {
                                                    outputPublished[0] = true;
                                                    onChunk.accept("[reasoning]" + reasoningText);
                                                }
                                            }
                                            JsonNode contentDelta = deltaNode.path("content");
                                            if (!contentDelta.isMissingNode() && !contentDelta.isNull()) {
                                                String text = contentDelta.asText();
                                                if (!text.isEmpty()) {
                                                    outputPublished[0] = true;
                                                    onChunk.accept(text);
                                                }
                                            }
                                        }

                                        // Log the usage block if the chunk carries one.
                                        JsonNode usageNode = root.path("usage");
                                        if (!usageNode.isMissingNode() && !usageNode.isNull()) {
                                            int promptTokens = usageNode.path("prompt_tokens").asInt(0);
                                            int completionTokens = usageNode.path("completion_tokens").asInt(0);
                                            // Reasoning tokens are read from
                                            // completion_tokens_details, then from
                                            // output_tokens_details, then default to 0. For
                                            // example,
                                            // {"output_tokens_details":{"reasoning_tokens":12}}
                                            // gives 12. On this path they are only logged.
                                            int reasoningTokens = usageNode.path("completion_tokens_details")
                                                    .path("reasoning_tokens")
                                                    .asInt(usageNode.path("output_tokens_details")
                                                            .path("reasoning_tokens").asInt(0));
                                            RequestGroup streamGroup = options != null ? options.getRequestGroup() : null;
                                            log.info("[LLM] Stream usage: group={}, model={}, tokens={}/{}, reasoning={}",
                                                    streamGroup, snapshot.modelName(),
                                                    promptTokens, completionTokens, reasoningTokens);
                                        }
                                    } catch (InBandStreamErrorException inBand) {
                                        // rethrow past the parse-error handler
                                        throw inBand;
                                    } catch (com.fasterxml.jackson.core.JsonProcessingException parseErr) {
                                        // A bad line is skipped and counted. The warning fires
                                        // once, at exactly the tenth such line, and every other
                                        // bad line is traced.
                                        parseErrCount[0]++;
                                        if (parseErrCount[0] == SSE_PARSE_ERROR_WARN_THRESHOLD) {
                                            log.warn("[LLM] SSE stream accumulated {} unparseable lines (possible HTML error page or non-JSON payload); sample line: {}",
                                                    parseErrCount[0], data);
                                        } else {
                                            log.trace("[LLM] Skipping unparseable SSE line: {}", data);
                                        }
                                    }
                                }
                            }
                        }
                        // Runs only after the loop ends without an exception, so a [DONE] or a
                        // closed body with no finish_reason becomes a network failure wrapping an
                        // EOFException.
                        if (finishReason[0] == null) {
                            throw LlmApiException.fromNetwork(new java.io.EOFException(
                                    "LLM stream ended before a finish event"));
                        }
                        return null;
                    });
        } catch (Exception e) {
            log.error("[LLM] Stream request failed", e);
            // After any chunk has reached onChunk, the error is rethrown as an LlmApiException
            // with false in the slot that InBandStreamErrorException fills from
            // RetryLogic.retryable, so the call is not marked for replay.
            if (outputPublished[0]) {
                throw new LlmApiException(e.getMessage(), null, false, null, null, e);
            }
            if (e instanceof LlmApiException api) {
                throw api;
            }
            throw new RuntimeException("LLM 流式调用失败: " + e.getMessage(), e);
        }
        // Non-null here, because a missing finish reason has already failed the call.
        return new ChatStreamResult(finishReason[0]);
    }

    /**
     * Keyed by the fixed idle timeout, so every stream shares one RestTemplate regardless of its
     * request timeout. The request timeout acts on streams only through the total deadline.
     */
    private RestTemplate getOrCreateStreamRestTemplate() {
        return restTemplateCache.computeIfAbsent(STREAM_IDLE_TIMEOUT_MS, ms -> {
            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
            requestFactory.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
            requestFactory.setReadTimeout(STREAM_IDLE_TIMEOUT_MS);
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            restTemplate.setErrorHandler(NO_OP_ERROR_HANDLER);
            return restTemplate;
        });
    }

    /**
     * Builds a RestTemplate whose read timeout is the cache key and which keeps RestTemplate's
     * default error handler.
     */
    private RestTemplate getOrCreateRestTemplate(int timeoutMs) {
        return restTemplateCache.computeIfAbsent(timeoutMs, ms -> {
            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
            requestFactory.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
            requestFactory.setReadTimeout(ms);
            return new RestTemplate(requestFactory);
        });
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools, StreamHandler handler) {
        chatStreamWithTools(systemPrompt, userMessage, tools, handler, null);
    }

    @Override
    public boolean supportsStreamingToolCalls() {
        return true;
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools, StreamHandler handler, RequestOptions options) {
        List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));
        chatStreamWithTools(systemPrompt, messages, tools, handler, options);
    }

    @Override
    public void chatStreamWithTools(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            String userMessage,
            List<ToolDefinition> tools,
            StreamHandler handler,
            RequestOptions options) {
        List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));
        chatStreamWithTools(envelope, messages, tools, handler, options);
    }

    /**
     * Reports every outcome through the handler, the not-configured case included, instead of
     * throwing.
     */
    @Override
    public void chatStreamWithTools(String systemPrompt, List<Map<String, String>> messages, List<ToolDefinition> tools, StreamHandler handler, RequestOptions options) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            handler.onError(new RuntimeException("LLM 未配置"));
            return;
        }

        Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
        // A positive reasoning budget moves the call to the PLANNER lane. That skips the tool-call
        // model override and, on isQwenDashScope snapshots without a custom temperature, raises
        // the default temperature from 0.2 to 0.55.
        RequestLane lane = (budget != null && budget > 0) ? RequestLane.PLANNER : RequestLane.TOOL_CALL;
        ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, true, tools, options, lane);
        int timeoutMs = resolveReadTimeoutMs(options);

        // Same include_usage request as chatStreamResult, for tool-call streams.
        if (snapshot.isDashScopeEndpoint()) {
            requestBody.putObject("stream_options").put("include_usage", true);
            log.debug("[LLM] Qwen-aware tools stream: stream_options.include_usage=true (provider={})", snapshot.modelName());
        }

        executeToolStreamRequest(snapshot, requestBody, timeoutMs, handler, null);
    }

    /**
     * Envelope counterpart of the list-based method. Because deferDynamicTail is false, the full
     * envelope goes ahead of the messages.
     */
    private void chatStreamWithTools(
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<Map<String, String>> messages,
            List<ToolDefinition> tools,
            StreamHandler handler,
            RequestOptions options) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            handler.onError(new RuntimeException("LLM 未配置"));
            return;
        }

        Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
        RequestLane lane = (budget != null && budget > 0) ? RequestLane.PLANNER : RequestLane.TOOL_CALL;
        ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, envelope, messages, true, tools, options, lane);
        int timeoutMs = resolveReadTimeoutMs(options);

        if (snapshot.isDashScopeEndpoint()) {
            requestBody.putObject("stream_options").put("include_usage", true);
            log.debug("[LLM] Qwen-aware tools stream: stream_options.include_usage=true (provider={})", snapshot.modelName());
        }

        executeToolStreamRequest(snapshot, requestBody, timeoutMs, handler, null);
    }

    /**
     * Parses an SSE tool-call stream into handler callbacks and reports the outcome only through
     * the handler. A finish_reason yields onComplete; a [DONE] that passes
     * decideMissingFinishReasonFallback yields a synthesized "tool_calls" completion; anything
     * else yields onError. reasoningTokensOut may be null.
     */
    private void executeToolStreamRequest(AIConfigSnapshot snapshot, ObjectNode requestBody, int timeoutMs, StreamHandler handler, int[] reasoningTokensOut) {
        OpenAIStreamingToolCallAccumulator toolCallAccumulator = new OpenAIStreamingToolCallAccumulator();
        String[] finishReason = {null};
        int[] parseErrCount = {0};                // counter for unparseable SSE data lines
        boolean[] sawDone = {false};              // compatibility provider completed by DONE without finish_reason
        boolean[] sawTextDelta = {false};         // whether any text delta was seen
        long streamDeadlineNanos = computeStreamDeadlineNanos(timeoutMs);
        try {
            RestTemplate restTemplate = getOrCreateStreamRestTemplate();
            restTemplate.execute(
                    URI.create(snapshot.normalizedApiUrl()),
                    HttpMethod.POST,
                    req -> {
                        req.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                        req.getHeaders().setBearerAuth(snapshot.apiKey());
                        byte[] body = objectMapper.writeValueAsBytes(requestBody);
                        req.getBody().write(body);
                    },
                    res -> {
                        HttpStatusCode status = res.getStatusCode();
                        if (!status.is2xxSuccessful()) {
                            String errorBody = readErrorBody(res.getBody());
                            throw httpFailure(res, errorBody);
                        }
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(res.getBody(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // The deadline is checked only when a line arrives. A silent
                                // connection is ended by the 60000 ms socket read timeout instead.
                                checkStreamDeadline(streamDeadlineNanos, timeoutMs);
                                if (!line.startsWith("data: ")) continue;
                                String data = line.substring(6).trim();
                                // [DONE] is recorded because it is the first condition of the
                                // missing-finish_reason fallback.
                                if ("[DONE]".equals(data)) {
                                    sawDone[0] = true;
                                    break;
                                }
                                try {
                                    handleToolStreamData(
                                            data, handler, toolCallAccumulator, finishReason, sawTextDelta, reasoningTokensOut);
                                } catch (InBandStreamErrorException inBand) {
                                    throw inBand;
                                } catch (com.fasterxml.jackson.core.JsonProcessingException parseErr) {
                                    parseErrCount[0]++;
                                    if (parseErrCount[0] == SSE_PARSE_ERROR_WARN_THRESHOLD) {
                                        log.warn("[LLM] Tool-stream SSE accumulated {} unparseable lines (possible HTML error page or non-JSON payload); sample line: {}",
                                                parseErrCount[0], data);
                                    } else {
                                        log.trace("[LLM] Skipping unparseable tool-stream SSE line: {}", data);
                                    }
                                }
                            }
                        }
                        return null;
                    });

            // Open tool calls are flushed before onComplete, so the handler has received every
            // tool call by the time it sees completion.
            if (finishReason[0] != null) {
                toolCallAccumulator.completeOpenToolCalls(handler);
                handler.onComplete(finishReason[0]);
                return;
            }
            // Example: [DONE] arrived, one tool call finished, none is half-built and 2 lines
            // failed to parse, giving "tool_calls". With 10 parse errors, or without [DONE], the
            // result is null and the call fails below.
            String fallbackReason = decideMissingFinishReasonFallback(
                    toolCallAccumulator, sawDone[0], parseErrCount[0]);
            if (fallbackReason != null) {
                log.warn("[LLM] Stream tools completed via missing finish_reason compatibility: stopReason={}, sawText={}, parseErrors={}",
                        fallbackReason, sawTextDelta[0], parseErrCount[0]);
                toolCallAccumulator.completeOpenToolCalls(handler);
                handler.onComplete(fallbackReason);
                return;
            }
            // Reaching this point means the body ended with neither a finish_reason nor an
            // accepted fallback, so the handler gets an error rather than a completion.
            RuntimeException missingFinishReason = new RuntimeException(
                    "LLM 流结束但未返回 finish_reason（可能因网络中断 / max_tokens / content_filter / HTML error page）");
            log.warn("[LLM] Stream tools completed without finish_reason, sawDone={}, sawText={}, sawToolCalls={}, completedToolCalls={}, incompleteToolCalls={}, parseErrors={}",
                    sawDone[0], sawTextDelta[0], toolCallAccumulator.sawToolCalls(),
                    toolCallAccumulator.hasCompletedToolCalls(), toolCallAccumulator.hasIncompleteToolCalls(),
                    parseErrCount[0]);
            handler.onError(missingFinishReason);
        } catch (Exception e) {
            // On a total-deadline timeout a collector first gets its open tool calls and a
            // completion carrying the last finish reason, possibly null. toResponse can then
            // return the collected calls marked incomplete instead of only failing.
            if (isStreamDeadlineExceeded(e) && handler instanceof StreamToResponseCollector collector) {
                toolCallAccumulator.completeOpenToolCalls(handler);
                collector.onComplete(finishReason[0]);
            }
            // LlmApiException keeps its status and body; any other exception, including the
            // ResourceAccessException that RestTemplate uses to wrap I/O errors, is wrapped.
            RuntimeException error = e instanceof LlmApiException api
                    ? api
                    : new RuntimeException("LLM 流式工具调用失败: " + e.getMessage(), e);
            log.error("[LLM] Stream tools request failed", e);
            handler.onError(error);
        }
    }

    /**
     * Thrown by the per-line SSE parser when a chunk carries an in-band
     * {@code error} object, so it is rethrown instead of being swallowed
     * by the {@code JsonProcessingException} catch branch.
     */
    static final class InBandStreamErrorException extends LlmApiException {
        private final String code;

        InBandStreamErrorException(String message, String code, String body) {
            // The retry flag is whatever RetryLogic.retryable decides for an ApiError that has no
            // status code. The whole chunk JSON is kept as the response body.
            super(message, null, com.aliyun.odps.agentic.session.RetryLogic.retryable(
                    new com.aliyun.odps.agentic.session.RetryLogic.ApiError(message, null, true, null, body),
                    null) != null, null, body, null);
            this.code = code;
        }

        String getCode() { return code; }
    }

    /**
     * hasError always returns false, so RestTemplate hands every status to the response extractor,
     * which reads the error body and builds the LlmApiException itself.
     */
    private static final ResponseErrorHandler NO_OP_ERROR_HANDLER = new ResponseErrorHandler() {
        @Override
        public boolean hasError(ClientHttpResponse response) {
            return false;
        }
        @Override
        public void handleError(URI url, HttpMethod method, ClientHttpResponse response) {
        }
    };

    private static String readErrorBody(InputStream body) {
        // Returns "" for a null or unreadable stream, so a failed body read never hides the HTTP
        // status; try-with-resources closes the stream either way.
        if (body == null) {
            return "";
        }
        try (InputStream stream = body) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            return "";
        }
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chatWithTools(systemPrompt, messages, tools);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chatWithTools(systemPrompt, messages, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages, List<ToolDefinition> tools) {
        // Null options mean the TOOL_CALL lane, the configured step timeout, no reasoning budget
        // and tool_choice auto.
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }

        try {
            ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, false, tools, null, RequestLane.TOOL_CALL);

            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            int timeoutMs = resolveReadTimeoutMs(null);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(snapshot.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + snapshot.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> response = sharedHttpClient.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null) {
                throw httpFailure(response);
            }

            return OpenAIResponseParser.parseToolResponse(objectMapper, response.body());
        } catch (Exception e) {
            log.error("[LLM] Tool request failed", e);
            if (e instanceof LlmApiException api) {
                throw api;
            }
            throw new RuntimeException("LLM 工具调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * Retries once without the reasoning budget when the provider rejects it with a 400 whose body
     * names thinking_budget, reasoning_budget_tokens or reasoning_effort.
     */
    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages, List<ToolDefinition> tools, RequestOptions options) {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        if (snapshot == null || !snapshot.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }

        try {
            Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
            RequestOptions.ThinkingMode mode = options != null ? options.getThinkingMode() : RequestOptions.ThinkingMode.AUTO;
            // As in the streaming tool path, a positive budget selects the PLANNER lane and no
            // budget selects TOOL_CALL.
            RequestLane lane = (budget != null && budget > 0) ? RequestLane.PLANNER : RequestLane.TOOL_CALL;
            log.debug("[LLM] chatWithTools with options: budget={}, mode={}, lane={}", budget, mode, lane);

            ObjectNode requestBody = buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, false, tools, options, lane);

            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            int timeoutMs = resolveReadTimeoutMs(options);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(snapshot.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + snapshot.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> response = sharedHttpClient.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (response.statusCode() >= 200 && response.statusCode() < 300 && response.body() != null) {
                return OpenAIResponseParser.parseToolResponse(objectMapper, response.body());
            } else if (response.statusCode() == 400 && budget != null && budget > 0) {
                String errorBody = response.body();
                if (errorBody != null && (errorBody.contains("thinking_budget") || errorBody.contains("reasoning_budget_tokens") || errorBody.contains("reasoning_effort"))) {
                    log.warn("[LLM] Provider rejected reasoning budget param ({}), retrying without budget",
                            errorBody.contains("reasoning_effort") ? "reasoning_effort" : "thinking_budget");
                    RequestOptions fallbackOptions = options != null
                            ? options.withThinkingBudget(0)
                            : RequestOptions.withThinkingBudget(0, RequestOptions.ThinkingMode.FORCE_ON);
                    return chatWithTools(systemPrompt, messages, tools, fallbackOptions);
                }
            }
            // Reached on any other non-2xx status, on a null body, or on a 400 that names no
            // budget parameter.
            throw httpFailure(response);
        } catch (Exception e) {
            log.error("[LLM] Tool request with options failed", e);
            if (e instanceof LlmApiException api) {
                throw api;
            }
            throw new RuntimeException("LLM 工具调用失败: " + e.getMessage(), e);
        }
    }

    private static String buildFriendlyLlmError(int statusCode, String body) {
        return LlmFriendlyError.of(statusCode, body);
    }

    /**
     * Writes thinking_budget and/or reasoning_effort for a positive budget, according to what the
     * snapshot supports. When the registry marks the two as exclusive and thinking_budget was
     * written, reasoning_effort is left out.
     */
    private void applyModelSpecificBudgetParam(ObjectNode body, AIConfigSnapshot snapshot, Integer budget) {
        if (budget == null || budget <= 0) {
            return;
        }
        com.aliyun.odps.agentic.config.ModelCapabilityRegistry.ReasoningControls controls =
                com.aliyun.odps.agentic.config.ModelCapabilityRegistry.controls("dashscope", snapshot.modelName());
        if (snapshot.supportsReasoningBudget()) {
            body.put("thinking_budget", budget);
        }
        if (snapshot.supportsReasoningEffort()
                && (!controls.budgetAndEffortExclusive() || !body.has("thinking_budget"))) {
            // Examples: 1024 gives "fast". 2000 gives "balanced" if the model offers "medium" and
            // "fast" if it doesn't. 3000 without "medium" gives "deep", and 5000 always gives
            // "deep". The registry maps the depth to the value actually sent.
            String depth = budget <= 1024 ? "fast"
                    : controls.efforts().contains("medium") && budget <= 4096 ? "balanced"
                    : budget > 2048 ? "deep" : "fast";
            body.put("reasoning_effort", controls.effortForDepth(depth));
        }
    }

    /**
     * A subclass can override this to substitute the clock used by the stream deadline checks.
     */
    protected long streamTimeNanos() {
        return System.nanoTime();
    }

    private long computeStreamDeadlineNanos(int readTimeoutMs) {
        // int times long is computed in long, so even Integer.MAX_VALUE ms doubles without
        // overflow.
        long totalMs = readTimeoutMs * STREAM_TOTAL_DEADLINE_MULTIPLIER;
        return streamTimeNanos() + TimeUnit.MILLISECONDS.toNanos(totalMs);
    }

    private void checkStreamDeadline(long deadlineNanos, int readTimeoutMs) throws SocketTimeoutException {
        // Compared against the absolute deadline fixed before the request was sent, so connecting
        // and waiting for the first byte also use up the budget.
        if (streamTimeNanos() > deadlineNanos) {
            long totalMs = readTimeoutMs * STREAM_TOTAL_DEADLINE_MULTIPLIER;
            throw new StreamDeadlineExceededException(totalMs, readTimeoutMs);
        }
    }

    private static boolean isStreamDeadlineExceeded(Throwable error) {
        // Walks the whole cause chain because RestTemplate wraps I/O exceptions thrown during
        // execute, so the deadline exception usually arrives as a cause.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof StreamDeadlineExceededException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extends SocketTimeoutException so checkStreamDeadline can throw it from inside the
     * extractor, whose signature allows IOException, and it stays recognisable as a timeout.
     */
    private static final class StreamDeadlineExceededException extends SocketTimeoutException {
        private StreamDeadlineExceededException(long totalMs, int readTimeoutMs) {
            super("LLM stream total deadline exceeded ("
                    + totalMs + "ms, readTimeout=" + readTimeoutMs + "ms)");
        }
    }

    private int resolveReadTimeoutMs() {
        // Same as passing null options.
        return resolveReadTimeoutMs(null);
    }

    /**
     * Order of sources: explicit options timeout, then enhancement mode, then the configured step
     * timeout, then the 60000 ms default. Examples: options 5000 gives 10000; options 120000 gives
     * 120000; a step timeout of 0 gives 60000; null advancedConfig gives 60000.
     */
    private int resolveReadTimeoutMs(RequestOptions options) {
        if (options != null && options.getTimeoutMs() != null) {
            return Math.max(DEFAULT_CONNECT_TIMEOUT_MS, options.getTimeoutMs());
        }
        if (options != null && options.isEnhancementMode()) {
            return ENHANCEMENT_READ_TIMEOUT_MS;
        }
        long configuredTimeoutMs = advancedConfig != null
                ? advancedConfig.getStepTimeoutMs()
                : DEFAULT_READ_TIMEOUT_MS;
        if (configuredTimeoutMs <= 0) {
            return DEFAULT_READ_TIMEOUT_MS;
        }
        long bounded = Math.max(DEFAULT_CONNECT_TIMEOUT_MS, configuredTimeoutMs);
        // The step timeout is a long, so it is capped at Integer.MAX_VALUE before narrowing to
        // int.
        return (int) Math.min(Integer.MAX_VALUE, bounded);
    }

    private ObjectNode buildRequestBodyFromSnapshot(AIConfigSnapshot snapshot, String systemPrompt,
                                                     List<Map<String, String>> messages, boolean stream,
                                                     List<ToolDefinition> tools,
                                                     RequestOptions options) {
        // Defaults to the PLANNER lane; only the async and plain-stream paths use this overload.
        return buildRequestBodyFromSnapshot(snapshot, systemPrompt, messages, stream, tools, options, RequestLane.PLANNER);
    }

    /**
     * Builds the complete request body: model, sampling controls, thinking switches, system prompt
     * with optional cache markers, conversation messages, and tools with tool_choice. It throws an
     * LlmApiException with status 400 when max_tokens does not exceed thinking_budget.
     */
    private ObjectNode buildRequestBodyFromSnapshot(AIConfigSnapshot snapshot, String systemPrompt,
                                                     List<Map<String, String>> messages, boolean stream,
                                                     List<ToolDefinition> tools,
                                                     RequestOptions options, RequestLane lane) {
        ObjectNode body = objectMapper.createObjectNode();

        String resolvedModel = snapshot.modelName();
        // Model precedence: a non-blank options override, then, on the TOOL_CALL lane only, the
        // configured tool-call model, then the snapshot's model; both overrides are trimmed.
        if (options != null && options.getModelOverride() != null && !options.getModelOverride().isBlank()) {
            resolvedModel = options.getModelOverride().trim();
        } else if (lane == RequestLane.TOOL_CALL && advancedConfig != null) {
            String override = advancedConfig.getToolCallLaneModel();
            if (override != null && !override.isBlank()) {
                resolvedModel = override.trim();
                log.info("[LLM] D6 TOOL_CALL lane model override: {} -> {}", snapshot.modelName(), resolvedModel);
            }
        }
        // Rebuilds the local snapshot around the resolved model so every capability check below,
        // such as temperature support and reasoning-model flags, judges the model actually sent.
        snapshot = new AIConfigSnapshot(snapshot.originalApiUrl(), snapshot.normalizedApiUrl(), snapshot.apiKey(),
                resolvedModel, snapshot.loadedAt(), snapshot.useBuiltinAI());

        body.put("model", resolvedModel);
        body.put("stream", stream);
        double temperature = resolveTemperature(snapshot, options, lane);
        int maxTokens;
        // Output budget precedence: options, then the configured default, then 4096.
        if (options != null && options.getMaxTokens() != null) {
            maxTokens = options.getMaxTokens();
        } else if (advancedConfig != null) {
            maxTokens = advancedConfig.getDefaultMaxOutputTokens();
        } else {
            maxTokens = 4096;
        }
        if (lane == RequestLane.FINAL_ANSWER) {
            // Example: options ask for 8000, the final-answer cap is 4096, so FINAL_ANSWER
            // requests send 4096; other lanes keep 8000.
            int finalAnswerCap = advancedConfig != null ? advancedConfig.getFinalAnswerMaxTokens() : 4096;
            if (maxTokens > finalAnswerCap) {
                maxTokens = finalAnswerCap;
            }
        }
        // Only send temperature when the registry says the model accepts it.
        if (com.aliyun.odps.agentic.config.ModelCapabilityRegistry.supportsTemperature(
                snapshot.isDashScopeEndpoint() ? "dashscope" : "openai-compatible",
                snapshot.modelName())) {
            body.put("temperature", temperature);
        }
        body.put("max_tokens", maxTokens);
        // Written after max_tokens and before the thinking fields; none of these keys overlap.
        applyRequestControls(body, snapshot, options);
        if (options != null && options.getTranslationOptions() != null && !options.getTranslationOptions().isEmpty()) {
            body.set("translation_options", objectMapper.valueToTree(options.getTranslationOptions()));
        }

        // The thinking decision applies only to reasoning models; for other models no
        // enable_thinking or budget field is written.
        if (snapshot.isQwenReasoningModel()) {
            Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
            RequestOptions.ThinkingMode mode = options != null ? options.getThinkingMode() : RequestOptions.ThinkingMode.AUTO;

            // Always-on models get thinking controls only on streaming requests, and
            // enable_thinking only when the registry says the model has a thinking switch.
            if (snapshot.isThinkingAlwaysOnModel()) {
                if (stream) {
                    com.aliyun.odps.agentic.config.ModelCapabilityRegistry.ReasoningControls thinkingControls =
                            com.aliyun.odps.agentic.config.ModelCapabilityRegistry.controls("dashscope", snapshot.modelName());
                    if (thinkingControls.thinkingSwitch()) {
                        body.put("enable_thinking", true);
                    }
                    applyModelSpecificBudgetParam(body, snapshot, budget);
                    log.debug("[LLM] Thinking-always-on model: switch={}, lane={}, mode={}, budget={}, model={}",
                            thinkingControls.thinkingSwitch(), lane, mode, budget, snapshot.modelName());
                } else {
                    log.warn("[LLM] Thinking-always-on model {} on non-streaming path: omitting thinking controls. "
                            + "Route through streaming chatStreamWithTools for deterministic behavior. lane={}",
                            snapshot.modelName(), lane);
                }
            } else if (!stream) {
                // Non-streaming requests to other reasoning models always send
                // enable_thinking=false, even under FORCE_ON or a positive budget; only the log
                // level differs.
                body.put("enable_thinking", false);
                if (mode != RequestOptions.ThinkingMode.FORCE_ON && (budget == null || budget <= 0)) {
                    log.debug("[LLM] Non-streaming request: enable_thinking=false (DashScope 400 guard, lane={})", lane);
                } else {
                    log.warn("[LLM] Non-streaming request: forcing enable_thinking=false despite mode={}/budget={} (DashScope 400 guard, lane={}, model={})", mode, budget, lane, snapshot.modelName());
                }
            } else if (mode == RequestOptions.ThinkingMode.FORCE_ON) {
                // The stream-only branches in order: FORCE_ON enables thinking with the budget
                // params, FORCE_OFF disables it, and in AUTO a budget of 0 disables, a positive
                // budget enables, and no budget defers to the lane.
                body.put("enable_thinking", true);
                applyModelSpecificBudgetParam(body, snapshot, budget);
                log.debug("[LLM] Thinking: enable_thinking=true (FORCE_ON, budget={}, model={})", budget, snapshot.modelName());
            } else if (mode == RequestOptions.ThinkingMode.FORCE_OFF) {
                body.put("enable_thinking", false);
                log.debug("[LLM] Thinking: mode=FORCE_OFF, enable_thinking=false");
            } else if (budget != null && budget == 0) {
                body.put("enable_thinking", false);
                log.debug("[LLM] Thinking: budget=0, enable_thinking=false (AUTO)");
            } else if (budget != null && budget > 0) {
                body.put("enable_thinking", true);
                applyModelSpecificBudgetParam(body, snapshot, budget);
                log.debug("[LLM] Thinking: enable_thinking=true (AUTO, budget={}, model={})", budget, snapshot.modelName());
            } else {
                // Example: a streaming AUTO request with no budget on the TOOL_CALL lane sends
                // enable_thinking=false, while the same request on PLANNER sends true.
                switch (lane) {
                    case PLANNER -> {
                        body.put("enable_thinking", true);
                        log.debug("[LLM] Thinking: lane=PLANNER, enable_thinking=true (auto)");
                    }
                    case TOOL_CALL, VERIFIER, FINAL_ANSWER -> {
                        body.put("enable_thinking", false);
                        log.debug("[LLM] Thinking: lane={}, enable_thinking=false (auto)", lane);
                    }
                }
            }
        }

        // Reject output budgets that leave no room beyond thinking_budget.
        if (body.has("thinking_budget") && maxTokens <= body.path("thinking_budget").asInt()) {
            throw new LlmApiException(
                    "Invalid LLM output budget: max_tokens [" + maxTokens
                            + "] must be greater than thinking_budget [" + body.path("thinking_budget").asInt() + "]",
                    400,
                    false, null, null, null);
        }

        ArrayNode messagesArray = body.putArray("messages");
        // A blank prompt adds no system message. The envelope builders pass "" here and insert
        // their own system messages afterwards.
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            // The marker splits the prompt into a cached and a dynamic part on explicit-cache
            // providers; elsewhere it is stripped and the text is sent as one plain system
            // message.
            if (systemPrompt.contains("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__")) {
                if (com.mivelor.server.agent.llm.CacheControlGate.supportsExplicitCacheControl(snapshot)) {
                    com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addSystemPromptWithCaching(
                            messagesArray, systemPrompt);
                } else {
                    com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addPlainSystemPrompt(
                            messagesArray,
                            PromptEnvelopeDecomposer.stripDynamicBoundary(systemPrompt),
                            false);
                }
            } else {
                ObjectNode systemMsg = messagesArray.addObject();
                systemMsg.put("role", "system");
                systemMsg.put("content", systemPrompt);
            }
        }
        // Only role and content are copied from each map; other keys are dropped, and a missing
        // key becomes JSON null.
        for (Map<String, String> msg : messages) {
            ObjectNode msgNode = messagesArray.addObject();
            msgNode.put("role", msg.get("role"));
            msgNode.put("content", msg.get("content"));
        }
        // Tail breakpoint only on explicit-cache providers and when there is a message to anchor.
        if (com.mivelor.server.agent.llm.CacheControlGate.supportsExplicitCacheControl(snapshot)
                && !messages.isEmpty()) {
            com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addTailCacheMarker(
                    messagesArray, objectMapper);
        }

        if (tools != null && !tools.isEmpty()) {
            List<ToolDefinition> sortedTools = new ArrayList<>(tools);
            // Sorting by function name makes the same set of tools serialize identically whatever
            // order the caller passes them in.
            sortedTools.sort(Comparator.comparing(t -> t.getFunction().getName()));

            ArrayNode toolsArray = body.putArray("tools");
            for (ToolDefinition tool : sortedTools) {
                ObjectNode toolNode = toolsArray.addObject();
                toolNode.put("type", tool.getType());
                ObjectNode funcNode = toolNode.putObject("function");
                funcNode.put("name", tool.getFunction().getName());
                funcNode.put("description", tool.getFunction().getDescription());
                funcNode.set("parameters", objectMapper.valueToTree(tool.getFunction().getParameters()));
            }
            // Mark the tools tail with cache_control where the policy allows it.
            com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addToolsCacheMarker(toolsArray, snapshot);
            // tool_choice and parallel_tool_calls are written only when at least one tool is
            // present.
            applyToolChoice(body, snapshot, options != null ? options.getToolChoice() : null);
            // parallel_tool_calls is sent only for two or more tools; with a single tool the field
            // is omitted.
            if (tools.size() > 1) {
                body.put("parallel_tool_calls", true);
            }
        }

        return body;
    }

    /**
     * Options win. Otherwise isQwenDashScope snapshots with no custom temperature use lane
     * defaults (PLANNER 0.55, TOOL_CALL and VERIFIER 0.2, FINAL_ANSWER 0.3), and the rest use the
     * configured temperature or 0.7.
     */
    private double resolveTemperature(AIConfigSnapshot snapshot, RequestOptions options, RequestLane lane) {
        if (options != null && options.getTemperature() != null) {
            return options.getTemperature();
        }
        if (snapshot != null && snapshot.isQwenDashScope() && !hasAdvancedTemperatureOverride()) {
            return switch (lane != null ? lane : RequestLane.PLANNER) {
                case PLANNER -> 0.55;
                case TOOL_CALL, VERIFIER -> 0.2;
                case FINAL_ANSWER -> 0.3;
            };
        }
        return advancedConfig != null ? advancedConfig.getTemperature() : 0.7;
    }

    private boolean hasAdvancedTemperatureOverride() {
        if (advancedConfig == null) {
            return false;
        }
        // A configured 0.7 counts as no override, so it still yields lane defaults; 0.5 is an
        // override and is used as is on every lane.
        return Math.abs(advancedConfig.getTemperature() - 0.7) > 0.000001;
    }

    /**
     * top_p defaults to 1.0 on isQwenDashScope snapshots even with null options. The remaining
     * fields are copied only when set, and top_k and repetition_penalty only for isQwenDashScope
     * snapshots.
     */
    private void applyRequestControls(ObjectNode body, AIConfigSnapshot snapshot, RequestOptions options) {
        Double topP = options != null ? options.getTopP() : null;
        if (topP != null) {
            body.put("top_p", topP);
        } else if (snapshot != null && snapshot.isQwenDashScope()) {
            body.put("top_p", 1.0);
        }
        if (options == null) {
            return;
        }
        if (options.getFrequencyPenalty() != null) {
            body.put("frequency_penalty", options.getFrequencyPenalty());
        }
        if (options.getPresencePenalty() != null) {
            body.put("presence_penalty", options.getPresencePenalty());
        }
        if (options.getSeed() != null) {
            body.put("seed", options.getSeed());
        }
        if (options.getStop() != null && !options.getStop().isEmpty()) {
            ArrayNode stopArray = body.putArray("stop");
            for (String stop : options.getStop()) {
                // Null and blank stop strings are left out of the array.
                if (stop != null && !stop.isBlank()) {
                    stopArray.add(stop);
                }
            }
        }
        if (options.getResponseFormat() != null && !options.getResponseFormat().isEmpty()) {
            body.set("response_format", objectMapper.valueToTree(options.getResponseFormat()));
        }
        if (snapshot != null && snapshot.isQwenDashScope()) {
            if (options.getTopK() != null) {
                body.put("top_k", options.getTopK());
            }
            if (options.getRepetitionPenalty() != null) {
                body.put("repetition_penalty", options.getRepetitionPenalty());
            }
        }
    }

    private void applyToolChoice(ObjectNode body, AIConfigSnapshot snapshot, RequestOptions.ToolChoice toolChoice) {
        // A null choice means auto. On DashScope endpoints NAMED and REQUIRED are also lowered to
        // auto, so only AUTO and NONE are ever sent there.
        RequestOptions.ToolChoice effective = toolChoice != null ? toolChoice : RequestOptions.ToolChoice.auto();
        if (snapshot != null && snapshot.isDashScopeEndpoint()
                && (effective.getType() == RequestOptions.ToolChoice.Type.NAMED
                || effective.getType() == RequestOptions.ToolChoice.Type.REQUIRED)) {
            log.debug("[LLM] Downgrading DashScope tool_choice {} to auto for provider compatibility", effective.getType());
            effective = RequestOptions.ToolChoice.auto();
        }
        switch (effective.getType()) {
            case AUTO -> body.put("tool_choice", "auto");
            case NONE -> body.put("tool_choice", "none");
            case REQUIRED -> body.put("tool_choice", "required");
            case NAMED -> {
                ObjectNode choice = body.putObject("tool_choice");
                choice.put("type", "function");
                ObjectNode function = choice.putObject("function");
                function.put("name", effective.getToolName());
            }
        }
    }

    /**
     * Builds the body with an empty system prompt, then rebuilds messages with the envelope's
     * system parts first and the body's own messages, including any tail cache marker, after them.
     * deferDynamicTail sends only the cacheable head, leaving the caller to append the dynamic
     * tail.
     */
    private ObjectNode buildRequestBodyFromSnapshot(
            AIConfigSnapshot snapshot,
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<Map<String, String>> messages,
            boolean stream,
            List<ToolDefinition> tools,
            RequestOptions options,
            RequestLane lane,
            boolean deferDynamicTail) {
        ObjectNode body = buildRequestBodyFromSnapshot(snapshot, "", messages, stream, tools, options, lane);
        ArrayNode mergedMessages = objectMapper.createArrayNode();
        if (deferDynamicTail) {
            String head = PromptEnvelopeDecomposer.cacheableHead(envelope);
            if (com.mivelor.server.agent.llm.CacheControlGate.supportsExplicitCacheControl(snapshot)) {
                com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addCachedSystemPrompt(mergedMessages, head);
            } else {
                com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addPlainSystemPrompt(mergedMessages, head, false);
            }
        } else if (com.mivelor.server.agent.llm.CacheControlGate.supportsExplicitCacheControl(snapshot)) {
            addSystemPromptWithEnvelopeCaching(mergedMessages, envelope);
        } else {
            com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addPlainSystemPrompt(
                    mergedMessages,
                    PromptEnvelopeDecomposer.renderPlainText(envelope),
                    false);
        }
        // Order after merging: system messages from the envelope, then the conversation messages
        // from the base builder.
        JsonNode existingMessages = body.path("messages");
        if (existingMessages.isArray()) {
            for (JsonNode message : existingMessages) {
                mergedMessages.add(message);
            }
        }
        body.set("messages", mergedMessages);
        return body;
    }

    private ObjectNode buildRequestBodyFromSnapshot(
            AIConfigSnapshot snapshot,
            com.mivelor.server.agent.core.PromptEnvelope envelope,
            List<Map<String, String>> messages,
            boolean stream,
            List<ToolDefinition> tools,
            RequestOptions options,
            RequestLane lane) {
        return buildRequestBodyFromSnapshot(
                snapshot, envelope, messages, stream, tools, options, lane, false);
    }

    /**
     * A null envelope adds nothing. Without a structured split the whole fallback text goes
     * through the cached system-prompt policy; otherwise the cached part comes first and the
     * uncached part follows as a plain system message.
     */
    private void addSystemPromptWithEnvelopeCaching(
            ArrayNode messagesArray,
            com.mivelor.server.agent.core.PromptEnvelope envelope) {
        if (envelope == null) {
            return;
        }
        PromptEnvelopeDecomposer.CanonicalSystemPrompt canonical =
                PromptEnvelopeDecomposer.buildCanonicalSystemPromptJson(envelope);
        if (!canonical.hasStructured()) {
            com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addSystemPromptWithCaching(
                    messagesArray, canonical.fallbackPlainText);
            return;
        }
        com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addCachedSystemPrompt(
                messagesArray, canonical.cachedPart);
        com.mivelor.server.agent.llm.CacheControlBreakpointPolicy.addPlainSystemPrompt(
                messagesArray, canonical.uncachedPart, true);
    }

    /**
     * Serializes one typed message; {@code tool_call_id} is written only for
     * tool messages that carry one.
     */
    void appendLlmMessage(ArrayNode messagesArray, LlmMessage message,
                          com.aliyun.odps.agentic.config.AIConfigSnapshot snapshot) {
        if (message == null) return;
        ObjectNode node = messagesArray.addObject();
        node.put("role", message.role().wire());
        // tool_call_id is written only for TOOL messages that carry an id.
        if (message.role() == LlmMessage.Role.TOOL && message.toolCallId() != null) {
            node.put("tool_call_id", message.toolCallId());
        }
        if (message.name() != null && !message.name().isBlank()) {
            node.put("name", message.name());
        }
        // The cache marker is only added on providers that accept explicit cache_control.
        boolean wantCacheMarker = message.cacheHint() == com.mivelor.server.agent.llm.message.CacheHint.EPHEMERAL
                && CacheControlGate.supportsExplicitCacheControl(snapshot);
        // Blank text counts as no content; non-empty content blocks count even when the text is
        // blank.
        boolean hasContent = (message.content() != null && !message.content().isBlank())
                || (message.contentBlocks() != null && !message.contentBlocks().isEmpty());
        if (hasContent) {
            // Content blocks take precedence over the text field, and the single-text cache
            // wrapper applies only when no blocks are present.
            if (message.contentBlocks() != null && !message.contentBlocks().isEmpty()) {
                serializeContentBlocks(node, message.contentBlocks(), snapshot);
            } else if (wantCacheMarker) {
                // Wrap as a content array with an ephemeral cache_control marker.
                var contentArr = node.putArray("content");
                var block = contentArr.addObject();
                block.put("type", "text");
                block.put("text", message.content());
                block.putObject("cache_control").put("type", "ephemeral");
            } else {
                node.put("content", message.content());
            }
        } else if (message.role() == LlmMessage.Role.ASSISTANT) {
            // Assistant turns without content send `content: null`.
            node.putNull("content");
        }
        // Each tool call keeps its id and function name and arguments when present; a missing type
        // becomes "function".
        if (message.toolCalls() != null && !message.toolCalls().isEmpty()) {
            var tcArr = node.putArray("tool_calls");
            for (var tc : message.toolCalls()) {
                var tcNode = tcArr.addObject();
                if (tc.getId() != null) tcNode.put("id", tc.getId());
                tcNode.put("type", tc.getType() != null ? tc.getType() : "function");
                if (tc.getFunction() != null) {
                    var fn = tcNode.putObject("function");
                    if (tc.getFunction().getName() != null) fn.put("name", tc.getFunction().getName());
                    if (tc.getFunction().getArguments() != null) fn.put("arguments", tc.getFunction().getArguments());
                }
            }
        }
    }

    /**
     * Writes content as an array. A missing type defaults to "text", image blocks with a blank URL
     * are skipped, and cache_control is added only to non-image EPHEMERAL blocks on providers that
     * accept explicit cache control.
     */
    private void serializeContentBlocks(ObjectNode node,
                                        List<com.mivelor.server.agent.llm.message.LlmContentBlock> blocks,
                                        com.aliyun.odps.agentic.config.AIConfigSnapshot snapshot) {
        var arr = node.putArray("content");
        boolean canCache = CacheControlGate.supportsExplicitCacheControl(snapshot);
        for (var blk : blocks) {
            String type = blk.type() != null ? blk.type() : "text";
            if ("image_url".equals(type)) {
                if (blk.imageUrl() == null || blk.imageUrl().isBlank()) continue;
                var b = arr.addObject();
                b.put("type", "image_url");
                b.putObject("image_url").put("url", blk.imageUrl());
                continue;
            }
            var b = arr.addObject();
            b.put("type", type);
            if (blk.text() != null) b.put("text", blk.text());
            if (canCache && blk.cacheHint() == com.mivelor.server.agent.llm.message.CacheHint.EPHEMERAL) {
                b.putObject("cache_control").put("type", "ephemeral");
            }
        }
    }

    /**
     * A null list adds nothing, and appendLlmMessage skips null entries, so the messages array
     * only ever gains real messages.
     */
    void appendLlmMessages(ArrayNode messagesArray, List<LlmMessage> messages,
                           com.aliyun.odps.agentic.config.AIConfigSnapshot snapshot) {
        if (messages == null) return;
        for (LlmMessage m : messages) appendLlmMessage(messagesArray, m, snapshot);
    }

    /**
     * Returns "tool_calls" only when [DONE] was seen, at least one tool call started and finished,
     * none was left half-built, and fewer than the warning threshold of lines failed to parse;
     * otherwise null.
     */
    private String decideMissingFinishReasonFallback(OpenAIStreamingToolCallAccumulator toolCallAccumulator,
                                                     boolean sawDone,
                                                     int parseErrCount) {
        if (!sawDone) {
            return null;
        }
        if (!toolCallAccumulator.sawToolCalls()) {
            return null;
        }
        if (!toolCallAccumulator.hasCompletedToolCalls()) {
            return null;
        }
        if (toolCallAccumulator.hasIncompleteToolCalls()) {
            return null;
        }
        if (parseErrCount >= SSE_PARSE_ERROR_WARN_THRESHOLD) {
            return null;
        }
        return "tool_calls";
    }

    /**
     * Only an object under "error" triggers a throw. The message joins code, request id and
     * provider text when present, and the whole chunk is kept as the body.
     */
    private static void detectInBandError(JsonNode root) {
        JsonNode errorNode = root.path("error");
        if (!errorNode.isObject()) {
            return;
        }
        String errMsg = OpenAIStreamingToolCallAccumulator.textOrNull(errorNode.path("message"));
        String errCode = OpenAIStreamingToolCallAccumulator.textOrNull(errorNode.path("code"));
        String reqId = OpenAIStreamingToolCallAccumulator.textOrNull(errorNode.path("request_id"));
        StringBuilder sb = new StringBuilder("LLM 流内错误");
        if (errCode != null) sb.append(" code=").append(errCode);
        if (reqId != null) sb.append(" request_id=").append(reqId);
        if (errMsg != null) sb.append(": ").append(errMsg);
        throw new InBandStreamErrorException(sb.toString(), errCode, root.toString());
    }

    /**
     * Handles one data line: records a finish reason, forwards reasoning, text and tool-call
     * deltas, and reports usage. Invalid JSON propagates as JsonProcessingException so the caller
     * can count it.
     */
    private void handleToolStreamData(String data, StreamHandler handler,
                                      OpenAIStreamingToolCallAccumulator toolCallAccumulator,
                                      String[] finishReason,
                                      boolean[] sawTextDelta,
                                      int[] reasoningTokensOut) throws com.fasterxml.jackson.core.JsonProcessingException {
        JsonNode root = objectMapper.readTree(data);
        // An in-band SSE error envelope { "error": {...} } surfaces as a stream error.
        detectInBandError(root);
        JsonNode choices = root.path("choices");
        if (!choices.isMissingNode() && choices.isArray() && choices.size() > 0) {
            JsonNode choice = choices.path(0);
            String reason = OpenAIStreamingToolCallAccumulator.textOrNull(choice.path("finish_reason"));
            // A null finish_reason leaves any earlier value in place, so a reason survives later
            // chunks such as a trailing usage chunk.
            if (reason != null) {
                finishReason[0] = reason;
            }
            JsonNode deltaNode = choice.path("delta");
            if (!deltaNode.isMissingNode() && !deltaNode.isNull()) {
                JsonNode reasoningDelta = deltaNode.path("reasoning_content");
                if (!reasoningDelta.isMissingNode() && !reasoningDelta.isNull()) {
                    String reasoningText = reasoningDelta.asText();
                    if (!reasoningText.isEmpty()) {
                        handler.onThinkingDelta(reasoningText);
                    }
                }
                JsonNode contentDelta = deltaNode.path("content");
                if (!contentDelta.isMissingNode() && !contentDelta.isNull()) {
                    String text = contentDelta.asText();
                    if (!text.isEmpty()) {
                        sawTextDelta[0] = true;
                        handler.onTextDelta(text);
                    }
                }
                JsonNode toolCalls = deltaNode.path("tool_calls");
                if (toolCalls.isArray() && toolCalls.size() > 0) {
                    // Tool-call fragments go to the accumulator, which assembles them and calls
                    // back into the handler.
                    toolCallAccumulator.accept(toolCalls, handler);
                }
            }
        }

        // Usage may put the cached count under top-level cached_tokens and
        // reasoning_tokens under output_tokens_details. Missing fields count as 0.
        JsonNode usageNode = root.path("usage");
        if (!usageNode.isMissingNode() && !usageNode.isNull()) {
            int promptTokens = usageNode.path("prompt_tokens").asInt(0);
            int completionTokens = usageNode.path("completion_tokens").asInt(0);
            JsonNode details = usageNode.path("prompt_tokens_details");
            int cachedPromptTokens = details.path("cached_tokens").asInt(
                    usageNode.path("cached_tokens").asInt(0));
            int cacheCreationInputTokens = details.path("cache_creation_input_tokens").asInt(0);
            int reasoningTokens = usageNode.path("completion_tokens_details").path("reasoning_tokens")
                    .asInt(usageNode.path("output_tokens_details").path("reasoning_tokens").asInt(0));
            // The caller's array is updated from each usage chunk, so the last one wins; external
            // stream callers pass null.
            if (reasoningTokensOut != null && reasoningTokensOut.length > 0) {
                reasoningTokensOut[0] = reasoningTokens;
            }
            // Called once per usage chunk; collectors overwrite their counts, so only the last
            // chunk's numbers survive.
            handler.onUsage(promptTokens, completionTokens, cachedPromptTokens, cacheCreationInputTokens);
            log.debug("[LLM] Tools stream usage: prompt={}, completion={}, cached={}, cacheCreate={}, reasoning={}",
                    promptTokens, completionTokens, cachedPromptTokens, cacheCreationInputTokens, reasoningTokens);
        }
    }

    /**
     * Turns stream callbacks into one ChatCompletionResponse and throttles ephemeral progress
     * events. It is used on one stream at a time and only read by toResponse after the stream
     * returns.
     */
    private class StreamToResponseCollector implements StreamHandler {
        private final StringBuilder content = new StringBuilder();
        private final StringBuilder reasoning = new StringBuilder();
        private final StringBuilder toolInput = new StringBuilder();
        private final List<ToolCall> toolCalls = new ArrayList<>();
        private String finishReason;
        private String currentToolName;
        private String currentToolId;
        private int promptTokens;
        private int completionTokens;
        private int cachedPromptTokens;
        private int cacheCreationInputTokens;
        private volatile Exception error;

        // Throttle ephemeral event emission.
        private static final long EMIT_INTERVAL_NS = 200_000_000L;
        /**
         * Start at 0, so the first delta of each kind emits whenever nanoTime already exceeds the
         * interval.
         */
        private long lastTextEmitNanos = 0;
        private long lastReasoningEmitNanos = 0;
        private long lastToolInputEmitNanos = 0;

        // TTFT instrumentation: first provider callback vs first emit through
        // EventEmitterRegistry.
        private final long createdNanos = System.nanoTime();
        private long firstCallbackNanos = 0;
        private long firstEmitNanos = 0;

        /**
         * Keeps only the first timestamp; 0 marks "not yet", so later calls change nothing.
         */
        private void markCallback() {
            if (firstCallbackNanos == 0) {
                firstCallbackNanos = System.nanoTime();
            }
        }

        private void markEmit() {
            if (firstEmitNanos == 0) {
                firstEmitNanos = System.nanoTime();
            }
        }

        long providerFirstByteMs() {
            // Returns -1 when no callback arrived; otherwise the milliseconds from collector
            // creation to the first callback.
            return firstCallbackNanos == 0 ? -1 : (firstCallbackNanos - createdNanos) / 1_000_000;
        }

        long firstEmitMs() {
            return firstEmitNanos == 0 ? -1 : (firstEmitNanos - createdNanos) / 1_000_000;
        }

        @Override
        public void onTextDelta(String delta) {
            // Each event carries the whole text accumulated so far, so an event skipped by the 200
            // ms throttle loses nothing downstream.
            markCallback();
            content.append(delta);
            if (eventEmitterRegistry != null) {
                long now = System.nanoTime();
                if (now - lastTextEmitNanos > EMIT_INTERVAL_NS) {
                    eventEmitterRegistry.emitEphemeral("text_delta", Map.of("content", content.toString()));
                    markEmit();
                    lastTextEmitNanos = now;
                }
            }
        }

        @Override
        public void onThinkingDelta(String delta) {
            markCallback();
            reasoning.append(delta);
            if (eventEmitterRegistry != null) {
                long now = System.nanoTime();
                if (now - lastReasoningEmitNanos > EMIT_INTERVAL_NS) {
                    eventEmitterRegistry.emitEphemeral("reasoning_delta", Map.of("content", reasoning.toString()));
                    markEmit();
                    lastReasoningEmitNanos = now;
                }
            }
        }

        @Override
        public void onToolUseStart(String name, String id) {
            markCallback();
            currentToolName = name;
            currentToolId = id;
            // Each tool call starts with an empty input buffer, so tool_input_delta events show
            // only the current call's arguments.
            toolInput.setLength(0);
        }

        @Override
        public void onToolUseInputDelta(String delta) {
            markCallback();
            toolInput.append(delta);
            if (eventEmitterRegistry != null) {
                long now = System.nanoTime();
                if (now - lastToolInputEmitNanos > EMIT_INTERVAL_NS) {
                    eventEmitterRegistry.emitEphemeral("tool_input_delta", Map.of("content", toolInput.toString(), "toolName", currentToolName != null ? currentToolName : "", "toolCallId", currentToolId != null ? currentToolId : ""));
                    markEmit();
                    lastToolInputEmitNanos = now;
                }
            }
        }

        @Override
        public void onToolUseEnd(String id) {
            toolInput.setLength(0);
        }

        @Override
        public void onComplete(String reason) {
            // May be called with null on the deadline path; toResponse then treats the stream as
            // unfinished.
            this.finishReason = reason;
        }

        @Override
        public void onError(Exception e) {
            this.error = e;
        }

        @Override
        public void onCompleteToolCall(ToolCall tc) {
            markCallback();
            toolCalls.add(tc);
        }

        @Override
        public void onUsage(int pt, int ct, int cached, int cacheCreate) {
            this.promptTokens = pt;
            this.completionTokens = ct;
            this.cachedPromptTokens = cached;
            this.cacheCreationInputTokens = cacheCreate;
        }

        ChatCompletionResponse toResponse(int reasoningTokens) {
            // An abort counts as an error only once something was emitted downstream. With nothing
            // emitted the response is returned, and invokeWithTypedMessages decides whether to
            // send its diagnostic request.
            if (error == null && firstEmitNanos != 0
                    && ("abort".equalsIgnoreCase(finishReason) || "aborted".equalsIgnoreCase(finishReason))) {
                error = new RuntimeException("LLM provider aborted the stream before completion");
            }
            // Incomplete means the total deadline ran out with no finish reason after at least one
            // whole tool call had arrived, and the error is not a local interruption. Such a
            // stream is returned, not thrown.
            boolean incomplete = isStreamDeadlineExceeded(error)
                    && finishReason == null
                    && !toolCalls.isEmpty()
                    && !FailoverLLMClient.isLocalInterruption(error);
            if (error != null && !incomplete) {
                // Once progress events have been emitted, the error becomes an LlmApiException
                // with false in the retry slot, keeping the status, headers and body that
                // RetryLogic extracts where available.
                if (firstEmitNanos != 0) {
                    RetryLogic.ApiError api = RetryLogic.extractApiError(error);
                    throw new LlmApiException(
                            "流式工具调用已发布部分输出，禁止重放: " + error.getMessage(),
                            api != null ? api.statusCode() : null,
                            false,
                            api != null ? api.responseHeaders() : null,
                            api != null ? api.responseBody() : null,
                            error);
                }
                if (error instanceof LlmApiException api) throw api;
                throw new RuntimeException("流式工具调用失败: " + error.getMessage(), error);
            }
            // Empty text and an empty tool-call list become null rather than empty values.
            ChatCompletionResponse resp = new ChatCompletionResponse(
                    content.length() > 0 ? content.toString() : null,
                    toolCalls.isEmpty() ? null : toolCalls
            );
            // An incomplete stream reports "tool_calls" as its finish reason, while
            // setProviderFinishReason keeps what the provider actually sent, possibly null.
            resp.setFinishReason(incomplete ? "tool_calls" : finishReason);
            resp.setProviderFinishReason(finishReason);
            resp.setToolCallsIncomplete(incomplete);
            if (incomplete) {
                // Appends a notice to any collected text stating that none of the batch's tool
                // calls ran and that smaller, independent calls should be used instead.
                String hint = "[stream limit] Tool generation exceeded this request's time budget. "
                        + "No tool call in this batch was executed; use smaller independently valid calls.";
                resp.setContent(content.length() > 0 ? content + "\n" + hint : hint);
            }
            resp.setReasoningContent(reasoning.length() > 0 ? reasoning.toString() : null);
            resp.setPromptTokens(promptTokens);
            resp.setCompletionTokens(completionTokens);
            resp.setCachedPromptTokens(cachedPromptTokens);
            resp.setCacheCreationInputTokens(cacheCreationInputTokens);
            resp.setReasoningTokens(reasoningTokens);
            return resp;
        }
    }
}

/*
 * Resolves a MaxCompute connection that has an AccessKey into a gateway target, made of a URL and
 * a signing SDK Config, and builds OpenAPI calls from it. Every chat and tool method ends in
 * complete, which assembles an OpenAI-style JSON body and hands it to post. streamChatCompletions
 * and invokeModelApi also use post, while the quota lookup and the realtime handshake use the
 * target directly. SDK failures are mapped to the nested exception types, and the static helpers
 * turn error chains into front-end fields. The session-to-thread map is the state shared across
 * calls.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.auth.credentials.Credential;
import com.aliyun.auth.credentials.provider.StaticCredentialProvider;
import com.aliyun.core.ws.HandshakeRequest;
import com.aliyun.maxcompute20220104.models.ListMaxAgentQuotaUsageResponse;
import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.llm.Usage;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teaopenapi.models.OpenApiRequest;
import com.aliyun.teaopenapi.models.Params;
import com.aliyun.teautil.models.RuntimeOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.llm.message.LlmMessage;
import com.mivelor.server.network.NetworkProxyService;
import com.mivelor.server.realtime.PopRealtimeHandshake;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;

import org.springframework.beans.factory.annotation.Value;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The built-in model ("built-in AI"): chat completions go through the MaxCompute OpenAPI gateway
 * ({@link BuiltinMaxComputeModelRoute}'s path), signed with the credentials of a MaxCompute
 * connection. The gateway answers non-streaming, so the streaming methods replay the finished
 * answer through their callbacks. The DashScope model APIs (embedding, rerank, multimodal
 * generation, speech) and the MaxAgent quota go through the same gateway.
 */
public class BuiltinMaxComputeLLMClient implements LLMClient {

    /**
     * One mapper serves all calls: it builds request trees, converts them to maps for the SDK and
     * re-serializes response bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CHAT_PATH = "/api/v1/ai/llm/chat/completions";
    private static final String PREF_KEY_CONNECTION_ID = "active.connectionId";

    /** DashScope model APIs served through the gateway; each path is the DashScope path under /api/v1/ai. */
    public enum ModelApi {
        TEXT_EMBEDDING("/services/embeddings/text-embedding/text-embedding"),
        TEXT_RERANK("/services/rerank/text-rerank/text-rerank"),
        MULTIMODAL_GENERATION("/services/aigc/multimodal-generation/generation"),
        SPEECH_SYNTHESIS("/services/audio/tts/SpeechSynthesizer");

        /**
         * invokeModelApi appends this to /api/v1/ai, so TEXT_EMBEDDING posts to
         * /api/v1/ai/services/embeddings/text-embedding/text-embedding.
         */
        private final String path;

        ModelApi(String path) {
            this.path = path;
        }
    }

    /** A model API answer; the body stream is closed with the response. */
    public record ModelApiResponse(int statusCode, Map<String, String> headers, InputStream body) implements AutoCloseable {
        @Override
        public void close() throws java.io.IOException {
            // A null body is skipped, so closing a response built without a stream does not fail.
            if (body != null) body.close();
        }
    }

    /** A gateway error with its request id and the error details the gateway gave. */
    public static class BuiltinAIOpenApiException extends RuntimeException {
        private final String requestId;
        private final String errorDetails;
        /**
         * Boxed because the SDK exception may carry no HTTP status.
         */
        private final Integer statusCode;

        public BuiltinAIOpenApiException(String message, String requestId, String errorDetails,
                                         Integer statusCode, Throwable cause) {
            super(message, cause);
            this.requestId = requestId;
            this.errorDetails = errorDetails;
            this.statusCode = statusCode;
        }

        public String getRequestId() { return requestId; }
        public String getErrorDetails() { return errorDetails; }
        public Integer getStatusCode() { return statusCode; }
    }

    /** No MaxCompute connection with an AccessKey is available to sign the call. */
    public static class BuiltinAICredentialMissingException extends RuntimeException {
        public BuiltinAICredentialMissingException(String message) {
            super(message);
        }
    }

    /** The gateway refuses the account (service not opened or suspended). */
    public static class BuiltinAIServiceBlockedException extends RuntimeException {
        public BuiltinAIServiceBlockedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final AIConfigService aiConfigService;
    private final ConnectionService connectionService;
    private final PreferenceRepository preferenceRepository;
    private final NetworkProxyService networkProxyService;
    private final String regionId;
    private final String debugBranch;
    private final String environment;
    /**
     * Maps a session id to the thread running its streamChatCompletions call. It is concurrent
     * because requests register entries and cancellations remove them from different threads.
     */
    private final Map<String, Thread> streaming = new ConcurrentHashMap<>();

    /** The OpenAPI base URL; %s stands for the region's OpenAPI host. */
    @Value("${maxquery.maxcompute.openapi-url:https://%s}")
    String openApiUrl = "https://%s";

    /**
     * regionId is the fallback when a connection's endpoint yields no region, debugBranch is sent
     * as a header only when non-blank, and environment selects the OpenAPI host.
     */
    public BuiltinMaxComputeLLMClient(AIConfigService aiConfigService, ConnectionService connectionService,
                                      PreferenceRepository preferenceRepository,
                                      NetworkProxyService networkProxyService, String regionId,
                                      String debugBranch, String environment) {
        this.aiConfigService = aiConfigService;
        this.connectionService = connectionService;
        this.preferenceRepository = preferenceRepository;
        this.networkProxyService = networkProxyService;
        this.regionId = regionId;
        this.debugBranch = debugBranch;
        this.environment = environment;
    }

    // ============== gateway plumbing ==============

    private record Target(URI url, Config config) {
    }

    /**
     * Resolution order is the explicit id, then the stored active connection id, then the first
     * known connection. A blank id counts as absent at each step, and a null preference repository
     * skips the second step.
     */
    private Target target(String connectionId) {
        String connId = connectionId;
        if (connId == null || connId.isBlank()) {
            connId = preferenceRepository != null ? preferenceRepository.get(PREF_KEY_CONNECTION_ID) : null;
        }
        if (connId == null || connId.isBlank()) {
            connId = connectionService.getFirstConnectionId();
        }
        Odps odps = connId != null ? connectionService.getClient(connId) : null;
        // Without a client, or with an account that is not an AliyunAccount, there are no
        // AccessKeys to sign with, so this fails before any network call.
        if (odps == null || !(odps.getAccount() instanceof AliyunAccount account)) {
            throw new BuiltinAICredentialMissingException("内置 AI 需要一个使用 AccessKey 的 MaxCompute 连接");
        }
        // The region comes from the connection's endpoint and falls back to the configured
        // regionId; the same choice feeds both the host and the Config.
        String region = MaxComputeEndpointResolver.resolveRegionId(odps.getEndpoint());
        URI url = URI.create(openApiUrl.formatted(MaxComputeEndpointResolver.openApiEndpoint(
                region != null ? region : regionId, environment)));
        // The Config takes the URL's authority as its endpoint and the upper-cased scheme as its
        // protocol, so an https URL signs with protocol HTTPS.
        Config config = new Config().setRegionId(region != null ? region : regionId)
                .setEndpoint(url.getAuthority()).setProtocol(url.getScheme().toUpperCase(Locale.ROOT))
                .setAccessKeyId(account.getAccessId()).setAccessKeySecret(account.getAccessKey());
        return new Target(url, config);
    }

    private RuntimeOptions runtime(Target target, Integer timeoutMs) {
        // The connect timeout is fixed at 10 s. The read timeout is the caller's value when
        // positive, otherwise 300 000 ms, so null, 0 or -1 all mean five minutes.
        RuntimeOptions runtime = new RuntimeOptions().setConnectTimeout(10_000)
                .setReadTimeout(timeoutMs != null && timeoutMs > 0 ? timeoutMs : 300_000);
        // The proxy is looked up for the gateway origin (scheme plus authority) and, when present,
        // set for both HTTP and HTTPS.
        String proxy = networkProxyService.openApiProxyUrl(target.url().getScheme() + "://" + target.url().getAuthority());
        if (proxy != null && !proxy.isBlank()) runtime.setHttpProxy(proxy).setHttpsProxy(proxy);
        return runtime;
    }

    /**
     * Returns the SDK's raw result map, whose body, headers and statusCode entries the callers
     * read. bodyType json has the body parsed, while invokeModelApi passes binary and accepts a
     * stream or any other value.
     */
    private Map<String, ?> post(String connectionId, String action, String path, Object body,
                                String bodyType, Integer timeoutMs) {
        // This is resolved outside the try, so a missing-credential error propagates unwrapped.
        Target target = target(connectionId);
        Map<String, String> headers = new LinkedHashMap<>();
        if (debugBranch != null && !debugBranch.isBlank()) headers.put("x-debug-branch", debugBranch);
        Params params = new Params().setAction(action).setVersion("2022-01-04")
                .setProtocol(target.config().protocol).setPathname(path).setMethod("POST").setAuthType("AK")
                .setStyle("ROA").setReqBodyType("json").setBodyType(bodyType);
        try {
            // A new SDK client is built for each call from the Config just resolved, so no client
            // state is shared between calls.
            com.aliyun.teaopenapi.Client client = new com.aliyun.teaopenapi.Client(target.config());
            return client.callApi(params, new OpenApiRequest().setHeaders(headers).setBody(body),
                    runtime(target, timeoutMs));
        } catch (TeaException e) {
            throw toOpenApiException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("内置 AI 调用失败: " + messageWithRootCause(e, "unknown error"), e);
        }
    }

    private static RuntimeException toOpenApiException(TeaException e) {
        // The request id is read from RequestId, falling back to requestId when that key is
        // absent; details join the error code and message.
        Object requestId = e.getData() != null ? e.getData().getOrDefault("RequestId", e.getData().get("requestId")) : null;
        String details = e.getCode() + " " + e.getMessage();
        // Only a 403 whose code contains forbidden, in any letter case, counts as a blocked
        // service. For example, 403 with code Forbidden becomes BuiltinAIServiceBlockedException,
        // while 403 with another code, or Forbidden with 400, becomes BuiltinAIOpenApiException. A
        // null status or code does not throw here.
        if (Integer.valueOf(403).equals(e.getStatusCode()) && String.valueOf(e.getCode()).toLowerCase(Locale.ROOT).contains("forbidden")) {
            return new BuiltinAIServiceBlockedException("内置 AI 服务不可用: " + details, e);
        }
        return new BuiltinAIOpenApiException("内置 AI 调用失败: " + e.getMessage(),
                requestId != null ? String.valueOf(requestId) : null, details, e.getStatusCode(), e);
    }

    /**
     * Builds the body in a fixed order: model, stream false, messages, tools, then max_tokens and
     * temperature only when the options set them. Each shown caller fills either the plain
     * messages or the typed ones and passes the other as null.
     */
    private ChatCompletionResponse complete(String systemPrompt, List<Map<String, String>> messages,
                                            List<LlmMessage> typed, List<ToolDefinition> tools,
                                            RequestOptions options) {
        ObjectNode body = JSON.createObjectNode();
        // A model override in the options wins over the active config's model name.
        body.put("model", options != null && options.getModelOverride() != null ? options.getModelOverride() : getModelName());
        body.put("stream", false);
        ArrayNode msgs = body.putArray("messages");
        // A null or blank system prompt adds no system message, so a null envelope's empty text is
        // omitted.
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            msgs.addObject().put("role", "system").put("content", systemPrompt);
        }
        if (messages != null) {
            for (Map<String, String> m : messages) {
                // A plain message without content is sent with an empty string.
                msgs.addObject().put("role", m.get("role")).put("content", m.getOrDefault("content", ""));
            }
        }
        if (typed != null) {
            for (LlmMessage m : typed) {
                // Typed messages carry their wire role and an empty string for null content. Tool
                // results also carry their tool_call_id, and any tool calls become function
                // entries whose arguments default to {} when a call has no function.
                ObjectNode node = msgs.addObject().put("role", m.role().wire()).put("content", m.content() != null ? m.content() : "");
                if (m.toolCallId() != null) node.put("tool_call_id", m.toolCallId());
                if (!m.toolCalls().isEmpty()) {
                    ArrayNode calls = node.putArray("tool_calls");
                    for (ToolCall tc : m.toolCalls()) {
                        ObjectNode call = calls.addObject().put("id", tc.getId()).put("type", "function");
                        call.putObject("function").put("name", tc.name())
                                .put("arguments", tc.getFunction() != null ? tc.getFunction().getArguments() : "{}");
                    }
                }
            }
        }
        if (tools != null && !tools.isEmpty()) {
            ArrayNode toolArray = body.putArray("tools");
            for (ToolDefinition tool : tools) {
                // putObject returns the nested function node, so name, description and parameters
                // go inside function while type stays on the outer entry.
                ObjectNode fn = toolArray.addObject().put("type", tool.getType()).putObject("function");
                fn.put("name", tool.getFunction().getName()).put("description", tool.getFunction().getDescription());
                fn.set("parameters", JSON.valueToTree(tool.getFunction().getParameters()));
            }
        }
        if (options != null && options.getMaxTokens() != null) body.put("max_tokens", options.getMaxTokens());
        if (options != null && options.getTemperature() != null) body.put("temperature", options.getTemperature());
        // Null options mean the default connection resolution and the 300 000 ms read timeout.
        Map<String, ?> result = post(options != null ? options.getConnectionId() : null, "ChatCompletions", CHAT_PATH,
                JSON.convertValue(body, Map.class), "json", options != null ? options.getTimeoutMs() : null);
        try {
            // The parsed body is written back to JSON text for the parser; any failure here is
            // wrapped in a RuntimeException carrying its message.
            return OpenAIResponseParser.parseToolResponse(JSON, JSON.writeValueAsString(result.get("body")));
        } catch (Exception e) {
            throw new RuntimeException("解析内置 AI 响应失败: " + e.getMessage(), e);
        }
    }

    /**
     * Feeds a finished answer to the streaming callbacks in order: reasoning, then text, then for
     * each tool call a start, one input delta with the whole arguments, an end and a complete,
     * then usage and completion. Empty text sends no text delta.
     */
    private static void replay(ChatCompletionResponse response, StreamHandler handler) {
        if (response.hasReasoningContent()) handler.onThinkingDelta(response.getReasoningContent());
        if (response.getContent() != null && !response.getContent().isEmpty()) handler.onTextDelta(response.getContent());
        for (ToolCall call : response.getToolCalls()) {
            handler.onToolUseStart(call.name(), call.getId());
            handler.onToolUseInputDelta(call.getId(), call.getFunction() != null ? call.getFunction().getArguments() : "{}");
            handler.onToolUseEnd(call.getId());
            handler.onCompleteToolCall(call);
        }
        handler.onUsage(response.getPromptTokens(), response.getCompletionTokens(),
                response.getCachedPromptTokens(), response.getCacheCreationInputTokens());
        handler.onComplete(response.getFinishReason());
    }

    // ============== LLMClient ==============

    @Override
    public boolean isConfigured() {
        var snapshot = aiConfigService.getActiveConfigSnapshot();
        // True whenever the active config selects the built-in AI; whether a usable connection
        // exists is only checked when a call resolves its target.
        return snapshot != null && snapshot.useBuiltinAI();
    }

    @Override
    public String getModelName() {
        var snapshot = aiConfigService.getActiveConfigSnapshot();
        // Null without an active config; complete then sends a null model unless the options
        // override it.
        return snapshot != null ? snapshot.modelName() : null;
    }

    @Override
    public String chat(String systemPrompt, String userMessage) {
        return chat(systemPrompt, userMessage, null);
    }

    @Override
    public String chat(String systemPrompt, String userMessage, RequestOptions options) {
        return chatWithMetadata(systemPrompt, userMessage, options).getContent();
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages) {
        return chat(systemPrompt, messages, null);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        return complete(systemPrompt, messages, null, null, options).getContent();
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk) {
        chatStream(systemPrompt, userMessage, onChunk, null);
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options) {
        // The whole answer arrives as a single chunk, nothing is emitted for a null or empty
        // answer, and errors propagate to the caller.
        String content = chat(systemPrompt, userMessage, options);
        if (content != null && !content.isEmpty()) onChunk.accept(content);
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools,
                                    StreamHandler handler) {
        chatStreamWithTools(systemPrompt, userMessage, tools, handler, null);
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools,
                                    StreamHandler handler, RequestOptions options) {
        // Unlike chatWithTools, failures here, credential and gateway errors included, go to
        // handler.onError instead of being thrown.
        try {
            replay(chatWithTools(systemPrompt, userMessage, tools, options), handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    @Override
    public void chatStreamWithTools(PromptEnvelope envelope, String userMessage, List<ToolDefinition> tools,
                                    StreamHandler handler, RequestOptions options) {
        chatStreamWithTools(envelope != null ? envelope.getPlainText() : "", userMessage, tools, handler, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools) {
        return chatWithTools(systemPrompt, userMessage, tools, null);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                                List<ToolDefinition> tools) {
        return chatWithTools(systemPrompt, messages, tools, null);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools,
                                                RequestOptions options) {
        // Map.of rejects nulls, so a null userMessage throws NullPointerException before any
        // request is built.
        return complete(systemPrompt, List.of(Map.of("role", "user", "content", userMessage)), null, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                                List<ToolDefinition> tools, RequestOptions options) {
        return complete(systemPrompt, messages, null, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(PromptEnvelope envelope, List<LlmMessage> messages,
                                                List<ToolDefinition> tools, RequestOptions options) {
        return complete(envelope != null ? envelope.getPlainText() : "", null, messages, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(String systemPrompt, String userMessage, RequestOptions options) {
        return complete(systemPrompt, List.of(Map.of("role", "user", "content", userMessage)), null, null, options);
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(PromptEnvelope envelope, List<LlmMessage> messages,
                                                   RequestOptions options) {
        return complete(envelope != null ? envelope.getPlainText() : "", null, messages, null, options);
    }

    @Override
    public boolean supportsTypedMessages() {
        // True because complete serializes typed messages with their tool call ids and tool calls.
        return true;
    }

    // ============== SDK route (copilot) ==============

    /** The built-in model as an SDK model whose route points at the gateway for the connection. */
    public Model builtinModelForConnection(String connectionId, String modelName, ModelLimit limit) {
        // Resolving the target fails fast for a connection without AccessKeys; only the scheme and
        // authority are passed to the route.
        Target target = target(connectionId);
        return BuiltinMaxComputeModelRoute.model(target.url().getScheme() + "://" + target.url().getAuthority(),
                modelName, limit);
    }

    /** Runs one SDK request through the gateway and hands its answer on as events. */
    public void streamChatCompletions(LlmRequest request, Consumer<LLMEvent> events, String connectionId) {
        String key = request.sessionId();
        // Only requests with a session id can be cancelled; the entry maps that id to the calling
        // thread.
        if (key != null) streaming.put(key, Thread.currentThread());
        try {
            // The route's protocol builds this body, not complete, so its format follows the
            // model's route.
            ObjectNode body = request.model().route().protocol().buildRequestBody(request, request.model().route().url());
            Map<String, ?> result = post(connectionId, "ChatCompletions", CHAT_PATH,
                    JSON.convertValue(body, Map.class), "json", null);
            // cancelStreaming interrupts this thread. If the call still returns, the interrupt
            // flag turns the answer into a CancellationException instead of events.
            if (Thread.currentThread().isInterrupted()) {
                throw new java.util.concurrent.CancellationException("LLM request cancelled");
            }
            ChatCompletionResponse response = OpenAIResponseParser.parseToolResponse(JSON, JSON.writeValueAsString(result.get("body")));
            if (response.hasReasoningContent()) {
                // Reasoning is sent as one start, delta and end triple under the fixed id r0.
                events.accept(new LLMEvent.ReasoningStart("r0"));
                events.accept(new LLMEvent.ReasoningDelta(response.getReasoningContent()));
                events.accept(new LLMEvent.ReasoningEnd("r0", null));
            }
            if (response.getContent() != null && !response.getContent().isEmpty()) {
                events.accept(new LLMEvent.TextDelta(response.getContent()));
            }
            for (ToolCall call : response.getToolCalls()) {
                // Each tool call is emitted whole with its complete arguments, which default to {}
                // when there is no function.
                events.accept(new LLMEvent.ToolCall(call.getId(), call.name(),
                        call.getFunction() != null ? call.getFunction().getArguments() : "{}", false));
            }
            events.accept(new LLMEvent.Usage(new Usage(response.getPromptTokens(), response.getCompletionTokens(),
                    response.getCachedPromptTokens(), response.getCacheCreationInputTokens())));
            String finish = response.getFinishReason();
            // Any tool call wins, so finish length with tool calls still gives tool-calls. Without
            // tool calls, length maps to max-tokens and every other reason, such as stop, maps to
            // end-turn.
            events.accept(new LLMEvent.Finish(response.hasToolCalls() ? "tool-calls"
                    : "length".equals(finish) ? "max-tokens" : "end-turn"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions, such as one from writing the body as JSON, are wrapped; runtime
            // ones pass through.
            throw new RuntimeException(e);
        } finally {
            // The two-argument remove drops the entry only while it still points to this thread,
            // so a newer request for the same session on another thread stays registered.
            if (key != null) streaming.remove(key, Thread.currentThread());
        }
    }

    public void cancelStreaming(String sessionId) {
        // Because the entry is removed first, a second cancel for the same session does nothing; a
        // null or unknown id is a no-op.
        Thread running = sessionId != null ? streaming.remove(sessionId) : null;
        if (running != null) running.interrupt();
    }

    /** The signed handshake of the gateway's realtime WebSocket for the model, with the active connection's keys. */
    public HandshakeRequest realtimeHandshake(String model) throws Exception {
        // No connection id is passed, so this uses the active or first connection; the handshake
        // is signed with that connection's key pair and the gateway host.
        Target target = target(null);
        Map<String, String> debugHeaders = new LinkedHashMap<>();
        if (debugBranch != null && !debugBranch.isBlank()) debugHeaders.put("x-debug-branch", debugBranch);
        return PopRealtimeHandshake.prepare(target.url().getAuthority(), target.config().regionId, model,
                StaticCredentialProvider.create(Credential.builder().accessKeyId(target.config().accessKeyId)
                        .accessKeySecret(target.config().accessKeySecret).build()), debugHeaders);
    }

    public ListMaxAgentQuotaUsageResponse listMaxAgentQuotaUsageForConnection(String connectionId) {
        Target target = target(connectionId);
        try {
            // Uses the generated MaxCompute client with the same Config and a 30 s read timeout
            // instead of post.
            return new com.aliyun.maxcompute20220104.Client(target.config())
                    .listMaxAgentQuotaUsageWithOptions(new LinkedHashMap<>(), runtime(target, 30_000));
        } catch (TeaException e) {
            throw toOpenApiException(e);
        } catch (Exception e) {
            throw new RuntimeException("查询 MaxAgent 用量失败: " + messageWithRootCause(e, "unknown error"), e);
        }
    }

    /** Calls a DashScope model API through the gateway; the body is the DashScope request body. */
    @SuppressWarnings("unchecked")
    public ModelApiResponse invokeModelApi(ModelApi api, Map<String, Object> body) {
        // No connection id is passed, so the default connection resolution applies.
        Map<String, ?> result = post(null, "InvokeModelApi", "/api/v1/ai" + api.path, body, "binary", null);
        Map<String, String> headers = result.get("headers") instanceof Map<?, ?> h ? (Map<String, String>) h : Map.of();
        // A missing or non-numeric statusCode is reported as 200, and missing headers as an empty
        // map.
        int status = result.get("statusCode") instanceof Number n ? n.intValue() : 200;
        Object raw = result.get("body");
        // A stream body is handed on as is; any other value becomes the UTF-8 bytes of its
        // String.valueOf text.
        InputStream stream = raw instanceof InputStream in ? in
                : new ByteArrayInputStream(String.valueOf(raw).getBytes(StandardCharsets.UTF_8));
        return new ModelApiResponse(status, headers, stream);
    }

    // ============== error helpers ==============

    /** The message, with the root cause's message appended when it differs; the fallback when there is none. */
    public static String messageWithRootCause(Throwable error, String fallback) {
        if (error == null) return fallback;
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String message = error.getMessage();
        String rootMessage = root.getMessage();
        // With outer message call failed and root message timeout, the result is call failed
        // (timeout). A blank outer message gives timeout, an outer message already containing
        // timeout stays as is, and no message anywhere gives the fallback.
        if (message == null || message.isBlank()) {
            return rootMessage != null && !rootMessage.isBlank() ? rootMessage : fallback;
        }
        if (root != error && rootMessage != null && !rootMessage.isBlank() && !message.contains(rootMessage)) {
            return message + " (" + rootMessage + ")";
        }
        return message;
    }

    public static BuiltinAIOpenApiException findOpenApiException(Throwable error) {
        // Walks from the outermost error inward and returns the first BuiltinAIOpenApiException; a
        // null error, or a chain without one, yields null.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof BuiltinAIOpenApiException e) return e;
            if (t.getCause() == t) break;
        }
        return null;
    }

    /** The error fields the front end shows: error, and for gateway errors the request id and details. */
    public static Map<String, Object> frontendErrorPayload(Throwable error, String message) {
        Map<String, Object> payload = new LinkedHashMap<>();
        // An explicit message wins over the derived one. BuiltinAIServiceBlockedException is not a
        // BuiltinAIOpenApiException, so unless one sits deeper in its chain it adds no requestId
        // or errorDetails.
        payload.put("error", message != null ? message : messageWithRootCause(error, "unknown error"));
        BuiltinAIOpenApiException openApi = findOpenApiException(error);
        if (openApi != null) {
            if (openApi.getRequestId() != null) payload.put("requestId", openApi.getRequestId());
            if (openApi.getErrorDetails() != null) payload.put("errorDetails", openApi.getErrorDetails());
        }
        return payload;
    }

    /** A response header by case-insensitive name, or null. */
    public static String responseHeader(ListMaxAgentQuotaUsageResponse response, String name) {
        if (response == null || response.getHeaders() == null) return null;
        // Scans every header and returns the first case-insensitive match, so content-type and
        // Content-Type are found alike.
        for (Map.Entry<String, String> e : response.getHeaders().entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }
}

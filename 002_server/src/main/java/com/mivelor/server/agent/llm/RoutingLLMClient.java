/*
 * Implements LLMClient and ChatStreamMetadataCapable by forwarding each call to one of two
 * clients, chosen at call time from the active AI config snapshot. Every method resolves its
 * target anew. So two calls in sequence, such as supportsStreamingToolCalls followed by
 * chatStreamWithTools, can reach different clients if the config changes between them. Apart from
 * chatStreamResult, which needs the metadata capability, the methods only forward their arguments
 * and return the results unchanged.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.llm.message.LlmMessage;
import com.mivelor.server.service.AIConfigService;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 根据当前 AI 配置实时决定走内置 / 外部 LLM。
 */
public class RoutingLLMClient implements LLMClient, ChatStreamMetadataCapable {

    /**
     * Read on every call; no snapshot is cached here.
     */
    private final AIConfigService aiConfigService;
    private final LLMClient externalClient;
    private final LLMClient builtinClient;

    public RoutingLLMClient(AIConfigService aiConfigService,
                            LLMClient externalClient,
                            LLMClient builtinClient) {
        // The two clients are fixed at construction; only the choice between them changes.
        this.aiConfigService = aiConfigService;
        this.externalClient = externalClient;
        this.builtinClient = builtinClient;
    }

    private LLMClient delegate() {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        // A null snapshot or a disabled built-in flag selects the external client, so the external
        // client is the default.
        return snapshot != null && snapshot.useBuiltinAI() ? builtinClient : externalClient;
    }

    @Override
    public String chat(String systemPrompt, String userMessage) {
        return delegate().chat(systemPrompt, userMessage);
    }

    @Override
    public String chat(String systemPrompt, String userMessage, RequestOptions options) {
        // RequestOptions pass through unchanged to the selected client.
        return delegate().chat(systemPrompt, userMessage, options);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages) {
        return delegate().chat(systemPrompt, messages);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        return delegate().chat(systemPrompt, messages, options);
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk) {
        // onChunk is passed straight through, so chunk delivery and threading follow the chosen
        // client.
        delegate().chatStream(systemPrompt, userMessage, onChunk);
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options) {
        delegate().chatStream(systemPrompt, userMessage, onChunk, options);
    }

    @Override
    public ChatStreamResult chatStreamResult(String systemPrompt, String userMessage,
                                             Consumer<String> onChunk, RequestOptions options) {
        LLMClient client = delegate();
        // Only clients that also implement ChatStreamMetadataCapable can report stream metadata
        // such as truncation; any other client causes an UnsupportedOperationException, which
        // callers must be ready to handle.
        if (client instanceof ChatStreamMetadataCapable capable) {
            return capable.chatStreamResult(systemPrompt, userMessage, onChunk, options);
        }
        throw new UnsupportedOperationException("当前模型客户端不支持截断检测");
    }

    @Override
    public boolean supportsStreamingToolCalls() {
        // Reflects only the currently selected client; a later chatStreamWithTools call resolves
        // its client again.
        return delegate().supportsStreamingToolCalls();
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                     List<ToolDefinition> tools, StreamHandler handler) {
        // Tool-call events reach the handler directly from the chosen client; this class adds no
        // buffering.
        delegate().chatStreamWithTools(systemPrompt, userMessage, tools, handler);
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                     List<ToolDefinition> tools, StreamHandler handler,
                                     RequestOptions options) {
        delegate().chatStreamWithTools(systemPrompt, userMessage, tools, handler, options);
    }

    @Override
    public void chatStreamWithTools(PromptEnvelope envelope, String userMessage,
                                    List<ToolDefinition> tools, StreamHandler handler,
                                    RequestOptions options) {
        // The envelope is forwarded intact, leaving its split into cacheable and dynamic parts to
        // the chosen client.
        delegate().chatStreamWithTools(envelope, userMessage, tools, handler, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                                List<ToolDefinition> tools) {
        // Non-streaming tool calls return the chosen client's response object as is.
        return delegate().chatWithTools(systemPrompt, userMessage, tools);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt,
                                                List<Map<String, String>> messages,
                                                List<ToolDefinition> tools) {
        return delegate().chatWithTools(systemPrompt, messages, tools);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage,
                                                List<ToolDefinition> tools, RequestOptions options) {
        return delegate().chatWithTools(systemPrompt, userMessage, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt,
                                                List<Map<String, String>> messages,
                                                List<ToolDefinition> tools,
                                                RequestOptions options) {
        return delegate().chatWithTools(systemPrompt, messages, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(String systemPrompt, String userMessage,
                                                   RequestOptions options) {
        return delegate().chatWithMetadata(systemPrompt, userMessage, options);
    }

    @Override
    public boolean supportsTypedMessages() {
        // Typed-message support depends on the selected client, so check it right before calling
        // the typed overloads.
        return delegate().supportsTypedMessages();
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(PromptEnvelope envelope,
                                                   List<LlmMessage> typedMessages,
                                                   RequestOptions options) {
        return delegate().chatWithMetadata(envelope, typedMessages, options);
    }

    @Override
    public ChatCompletionResponse chatWithTools(PromptEnvelope envelope,
                                                List<LlmMessage> typedMessages,
                                                List<ToolDefinition> tools,
                                                RequestOptions options) {
        return delegate().chatWithTools(envelope, typedMessages, tools, options);
    }

    @Override
    public ChatCompletionResponse chatWithToolsForLane(PromptEnvelope envelope,
                                                       List<LlmMessage> typedMessages,
                                                       List<ToolDefinition> tools,
                                                       RequestOptions options,
                                                       RequestLaneHint lane) {
        // The lane hint is passed through untouched; how it affects the request is up to the
        // chosen client.
        return delegate().chatWithToolsForLane(envelope, typedMessages, tools, options, lane);
    }

    @Override
    public boolean isConfigured() {
        // Reports the configuration of the currently selected client only, not of both clients.
        return delegate().isConfigured();
    }

    @Override
    public String getModelName() {
        // The model name also follows the active config, so it can change between calls.
        return delegate().getModelName();
    }
}

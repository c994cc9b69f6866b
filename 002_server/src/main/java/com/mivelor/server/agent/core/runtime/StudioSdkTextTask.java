/*
 * Runs one-shot text calls to the application's own LLMClient through the agentic SDK's
 * HarnessEngine, so each call becomes a single agent run without tools. Each public method wraps
 * its provider call as a Supplier or Function that returns text. runWithProviderCall places that
 * call inside an adapter SDK client that emits the reply as one text delta plus a stop finish,
 * builds an engine, runs a text-only agent, and shuts the engine down. Session variants add a
 * message store, work directory and caller-given session id, the streaming path forwards chunks
 * and captures a finish reason, and the async path adds cancellation. Nothing is shared between
 * calls: each builds its own engine and agent.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.llm.TextConversationProjection;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.llm.ChatStreamMetadataCapable;
import com.mivelor.server.agent.llm.LLMClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 窄范围 SDK 文本调用边界。工具、解析和领域协议不进入 messages。
 */
public final class StudioSdkTextTask {

    /**
     * Holds only static entry points.
     */
    private StudioSdkTextTask() {
    }

    public static String run(
            LLMClient provider,
            String systemPrompt,
            String userMessage,
            LLMClient.RequestOptions options
    ) {
        return runWithProviderCall(systemPrompt, userMessage,
                () -> provider.chat(systemPrompt, userMessage, options));
    }

    public static String runInSession(
            StudioSdkMessageStore store,
            Path workDir,
            String sessionId,
            String systemPrompt,
            String userMessage,
            Supplier<String> providerCall
    ) {
        // The provider call ignores the SDK request, but the engine gets the store and work
        // directory, and the run uses the given session id instead of a fresh session.
        return runWithProviderCall(systemPrompt, userMessage, providerCall, store, workDir, sessionId);
    }

    public static String runInSessionWithHistory(
            StudioSdkMessageStore store,
            Path workDir,
            String sessionId,
            String systemPrompt,
            String userMessage,
            Function<List<Map<String, String>>, String> providerCall
    ) {
        // The caller's function receives the request's recent conversation, projected by
        // TextConversationProjection into role and content maps, so it can send history to its
        // model.
        return runWithProviderCall(systemPrompt, userMessage,
                request -> providerCall.apply(TextConversationProjection.recent(request)), store, workDir, sessionId);
    }

    public static String runMessages(
            LLMClient provider,
            String systemPrompt,
            List<Map<String, String>> messages,
            LLMClient.RequestOptions options
    ) {
        // The SDK turn carries only the last message with role "user" (the reduce keeps the later
        // of each pair), while the provider still gets the full list. Example: user "a", assistant
        // "b", user "c" gives "c". A user message without content gives "", and so does a list
        // with no user message.
        String latestUser = messages.stream()
                .filter(message -> "user".equals(message.get("role")))
                .map(message -> message.getOrDefault("content", ""))
                .reduce((first, second) -> second)
                .orElse("");
        return runWithProviderCall(systemPrompt, latestUser,
                () -> provider.chat(systemPrompt, messages, options));
    }

    public static LLMClient.ChatCompletionResponse runMetadata(
            LLMClient provider,
            String systemPrompt,
            String userMessage,
            LLMClient.RequestOptions options
    ) {
        return runMetadataCall(systemPrompt, userMessage,
                () -> provider.chatWithMetadata(systemPrompt, userMessage, options));
    }

    public static LLMClient.ChatCompletionResponse runMetadata(
            LLMClient provider,
            PromptEnvelope envelope,
            String userMessage,
            LLMClient.RequestOptions options
    ) {
        // The SDK sees the envelope's plain text as the system prompt, while the provider receives
        // the full envelope.
        return runMetadataCall(envelope.getPlainText(), userMessage,
                () -> provider.chatWithMetadata(envelope, userMessage, options));
    }

    private static LLMClient.ChatCompletionResponse runMetadataCall(
            String systemPrompt,
            String userMessage,
            Supplier<LLMClient.ChatCompletionResponse> providerCall
    ) {
        // Captures the whole response because the SDK run returns only text. A null response
        // yields null content, so no text delta is emitted and this method returns null.
        AtomicReference<LLMClient.ChatCompletionResponse> result = new AtomicReference<>();
        runWithProviderCall(systemPrompt, userMessage, () -> {
            LLMClient.ChatCompletionResponse response = providerCall.get();
            result.set(response);
            return response == null ? null : response.getContent();
        });
        return result.get();
    }

    public static CompletableFuture<String> runAsync(
            LLMClient provider,
            String systemPrompt,
            String userMessage,
            LLMClient.RequestOptions options
    ) {
        // Holds the in-flight provider future so that cancelling the returned future can reach it.
        AtomicReference<CompletableFuture<String>> pending = new AtomicReference<>();
        CompletableFuture<String> result = new CompletableFuture<>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // The provider call is cancelled only when this future actually moved to
                // cancelled, not when it was already complete.
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                if (cancelled) {
                    CompletableFuture<String> call = pending.get();
                    if (call != null) {
                        call.cancel(mayInterruptIfRunning);
                    }
                }
                return cancelled;
            }
        };
        // Runs on CompletableFuture's default async pool and skips all work if the result was
        // cancelled before the task started.
        CompletableFuture.runAsync(() -> {
            if (result.isCancelled()) {
                return;
            }
            try {
                result.complete(runWithProviderCall(systemPrompt, userMessage, () -> {
                    if (result.isCancelled()) {
                        throw new CancellationException();
                    }
                    CompletableFuture<String> call = provider.chatAsync(systemPrompt, userMessage, options);
                    pending.set(call);
                    // A cancel that lands between chatAsync and pending.set finds no call to
                    // cancel, so this re-check cancels the call that was just started.
                    if (result.isCancelled()) {
                        call.cancel(true);
                        throw new CancellationException();
                    }
                    // Blocks the worker thread until the provider finishes; join wraps provider
                    // failures in CompletionException.
                    return call.join();
                }));
            } catch (Throwable failure) {
                // Every failure, including CancellationException, goes into the result; on an
                // already cancelled result this has no effect.
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /**
     * Streaming 文本结果和完成原因。
     */
    public record StreamingResult(String text, String finishReason) {
        public boolean isTokenLimit() {
            return LLMClient.ChatStreamResult.isTokenLimit(finishReason);
        }
    }

    public static String runStreaming(
            LLMClient provider,
            String systemPrompt,
            String userMessage,
            LLMClient.RequestOptions options,
            Consumer<String> onChunk
    ) {
        // Runs without metadata, so the finish reason stays "stop" and only the text is returned.
        return runStreamingInternal(provider, systemPrompt, userMessage, options, onChunk, false).text();
    }

    /**
     * 带完成原因的 Streaming — 纯文本调用入口。
     */
    public static StreamingResult runStreamingResult(
            LLMClient provider,
            String systemPrompt,
            String userMessage,
            LLMClient.RequestOptions options,
            Consumer<String> onChunk
    ) {
        // Rejects clients that cannot report a finish reason before any engine is built.
        if (!(provider instanceof ChatStreamMetadataCapable)) {
            throw new UnsupportedOperationException("当前模型客户端不支持截断检测");
        }
        return runStreamingInternal(provider, systemPrompt, userMessage, options, onChunk, true);
    }

    private static StreamingResult runStreamingInternal(
            LLMClient provider,
            String systemPrompt,
            String userMessage,
            LLMClient.RequestOptions options,
            Consumer<String> onChunk,
            boolean readMetadata
    ) {
        // Defaults to "stop" and is overwritten only by a non-blank finish reason from the
        // metadata path.
        AtomicReference<String> finishReason = new AtomicReference<>("stop");
        com.aliyun.odps.agentic.llm.LLMClient sdkProvider = new com.aliyun.odps.agentic.llm.LLMClient() {
            @Override
            public void stream(LlmRequest request, Consumer<LLMEvent> events) {
                if (readMetadata && provider instanceof ChatStreamMetadataCapable capable) {
                    var result = capable.chatStreamResult(systemPrompt, userMessage, chunk -> {
                        if (chunk != null) events.accept(new LLMEvent.TextDelta(chunk));
                    }, options);
                    if (result == null) {
                        // A capable client that returns no result fails the stream here instead of
                        // reporting a guessed reason.
                        throw new IllegalStateException("模型客户端未返回截断检测元数据");
                    }
                    if (result.finishReason() != null && !result.finishReason().isBlank()) {
                        finishReason.set(result.finishReason());
                    }
                } else {
                    provider.chatStream(systemPrompt, userMessage, chunk -> {
                        if (chunk != null) events.accept(new LLMEvent.TextDelta(chunk));
                    }, options);
                }
                // The SDK receives "max-tokens" for any token-limit reason, while StreamingResult
                // keeps the provider's raw reason.
                events.accept(new LLMEvent.Finish(
                        LLMClient.ChatStreamResult.isTokenLimit(finishReason.get())
                                ? "max-tokens" : finishReason.get()));
            }

            @Override
            public boolean supports(String providerId) {
                return true;
            }

            @Override
            public boolean requiresProviderProjection() {
                return false;
            }
        };

        HarnessEngine sdk = newEngine(sdkProvider);
        try {
            AgentDef agent = textAgent(systemPrompt);
            Session session = sdk.createSession(agent).withTitle("Studio text task");
            // Only agent text deltas reach onChunk, and the returned text comes from the finished
            // run.
            String text = sdk.runStreaming(session, agent, userMessage, event -> {
                if (event instanceof AgentEvent.TextDelta delta) {
                    onChunk.accept(delta.delta());
                }
            }).getTextContent();
            return new StreamingResult(text, finishReason.get());
        } finally {
            // Shutting down in finally releases the engine even when the provider or SDK throws.
            sdk.shutdown();
        }
    }

    private static String runWithProviderCall(
            String systemPrompt,
            String userMessage,
            Supplier<String> providerCall
    ) {
        // A null store selects a fresh engine and session, and then workDir and sessionId go
        // unused.
        return runWithProviderCall(systemPrompt, userMessage, providerCall, null, null, null);
    }

    private static String runWithProviderCall(
            String systemPrompt,
            String userMessage,
            Supplier<String> providerCall,
            StudioSdkMessageStore store,
            Path workDir,
            String sessionId
    ) {
        return runWithProviderCall(systemPrompt, userMessage, request -> providerCall.get(), store, workDir, sessionId);
    }

    private static String runWithProviderCall(
            String systemPrompt,
            String userMessage,
            Function<LlmRequest, String> providerCall,
            StudioSdkMessageStore store,
            Path workDir,
            String sessionId
    ) {
        com.aliyun.odps.agentic.llm.LLMClient sdkProvider = new com.aliyun.odps.agentic.llm.LLMClient() {
            @Override
            public void stream(LlmRequest request, Consumer<LLMEvent> events) {
                // Calls the provider once per SDK model step. A null or empty reply emits no text
                // delta, only the stop finish.
                String reply = providerCall.apply(request);
                if (reply != null && !reply.isEmpty()) {
                    events.accept(new LLMEvent.TextDelta(reply));
                }
                events.accept(new LLMEvent.Finish("stop"));
            }

            @Override
            public boolean supports(String providerId) {
                return true;
            }

            @Override
            public boolean requiresProviderProjection() {
                return false;
            }
        };
        AgentDef agent = textAgent(systemPrompt);
        // Without a store the plain engine is used; with one, the engine also gets the store and
        // work directory, with the same model and limits.
        HarnessEngine sdk = store == null ? newEngine(sdkProvider)
                : HarnessEngine.builder()
                        .llmClient(sdkProvider)
                        .model(Model.of("studio", "text-task", new ModelLimit(100_000, null, 4096)))
                        .messageStore(store)
                        .workDir(workDir)
                        .build();
        try {
            // Store-backed runs use a session built from the caller's id, so they work with that
            // id's stored messages instead of a new titled session.
            var session = store == null ? sdk.createSession(agent).withTitle("Studio text task")
                    : new Session(sessionId, "Studio");
            return sdk.run(session, agent, userMessage).getTextContent();
        } finally {
            sdk.shutdown();
        }
    }

    /**
     * Text-only agent: the exact system prompt is the given text, and the agent has no instruction
     * files, no builtin tools and no title generation. LLM failures propagate, so provider
     * exceptions surface from the run. Steps are capped at 2, and the host manages context
     * projection.
     */
    private static AgentDef textAgent(String systemPrompt) {
        return new AgentDef() {
            @Override
            public String getName() {
                return "studio-text";
            }

            @Override
            public Optional<String> getExactSystemPrompt() {
                return Optional.of(systemPrompt);
            }

            @Override
            public String getSystemPrompt(Function<String, String> ignored) {
                // The supplied function is ignored; the prompt is returned unchanged.
                return systemPrompt;
            }

            @Override
            public List<String> getInstructionFiles() {
                return List.of();
            }

            @Override
            public boolean includeBuiltinTools() {
                return false;
            }

            @Override
            public boolean generateTitle() {
                return false;
            }

            @Override
            public boolean propagateLlmFailures() {
                return true;
            }

            @Override
            public int getMaxSteps() {
                return 2;
            }

            @Override
            public boolean hostManagesContextProjection() {
                return true;
            }
        };
    }

    /**
     * Shared by the streaming and store-less paths, with the same model id and limits as the
     * store-backed branch.
     */
    private static HarnessEngine newEngine(com.aliyun.odps.agentic.llm.LLMClient sdkProvider) {
        return HarnessEngine.builder()
                .llmClient(sdkProvider)
                .model(Model.of("studio", "text-task", new ModelLimit(100_000, null, 4096)))
                .build();
    }
}

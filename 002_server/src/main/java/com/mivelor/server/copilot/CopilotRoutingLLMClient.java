/*
 * Sends each LLM stream call to one of two clients based on the request's model. Builtin models go
 * to the builtin client and run on the future's async executor while the caller blocks until the
 * run ends. All other models go to the direct client. The builtinRuns map links a session id to
 * its running builtin future, which allows one run per session and lets cancel stop it.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmApiException;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.SseLlmClient;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.BuiltinMaxComputeModelRoute;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class CopilotRoutingLLMClient extends SseLlmClient {
    private final SseLlmClient direct;
    private final BuiltinMaxComputeLLMClient builtin;
    // Running builtin-model requests, keyed by session id
    private final Map<String, CompletableFuture<Void>> builtinRuns = new ConcurrentHashMap<>();
    /**
     * Unlike the other constructor, this one passes no request timeout to the parent class.
     */
    public CopilotRoutingLLMClient(SseLlmClient direct, BuiltinMaxComputeLLMClient builtin) { this.direct = direct; this.builtin = builtin; }
    public CopilotRoutingLLMClient(SseLlmClient direct, BuiltinMaxComputeLLMClient builtin, Supplier<Duration> requestTimeout) { super(requestTimeout); this.direct = direct; this.builtin = builtin; }
    @Override public void stream(LlmRequest request, Consumer<LLMEvent> eventConsumer) {
        if (BuiltinMaxComputeModelRoute.isBuiltinModel(request.model())) { streamBuiltin(request, eventConsumer); return; }
        direct.stream(request, eventConsumer);
    }
    private void streamBuiltin(LlmRequest request, Consumer<LLMEvent> eventConsumer) {
        // A request with no session id gets a random key, so its run never collides with another
        // one and cannot be cancelled by session id.
        String key = request.sessionId() != null ? request.sessionId() : UUID.randomUUID().toString();
        CompletableFuture<Void> future = new CompletableFuture<>();
        // At most one builtin run per session; the task is started only once this run is registered.
        if (builtinRuns.putIfAbsent(key, future) != null) { throw new IllegalStateException("Session already has an active LLM request: " + key); }
        // If the supplier throws, the future completes exceptionally. get then reports the
        // original exception as the cause, and a checked exception is wrapped as a network error.
        future.completeAsync(() -> {
            try { builtin.streamChatCompletions(request, eventConsumer, null); }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) { throw LlmApiException.fromNetwork(e); }
            return null;
        });
        // The caller is blocked until the run ends. CompletableFuture.cancel does not interrupt
        // the running task, so cancel stops it separately through builtin.cancelStreaming.
        try { future.get(); } catch (CancellationException e) { throw new LlmApiException("LLM request cancelled", null, false, null, null, e); }
        catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw LlmApiException.fromNetwork(e.getCause());
        } finally { builtinRuns.remove(key, future); }
    }
    @Override public void stream(LlmRequest request, Consumer<LLMEvent> eventConsumer, Runnable onSubmitted) {
        // onSubmitted runs before the builtin run is registered, so it still runs when
        // registration fails because the session is busy.
        if (BuiltinMaxComputeModelRoute.isBuiltinModel(request.model())) { onSubmitted.run(); stream(request, eventConsumer); return; }
        direct.stream(request, eventConsumer, onSubmitted);
    }
    @Override public void cancel(String sessionId) {
        direct.cancel(sessionId);
        // Removing the entry first lets a new run register for the session. Cancelling the future
        // wakes the waiting caller with a cancellation error.
        CompletableFuture<Void> future = builtinRuns.remove(sessionId);
        if (future != null) future.cancel(true);
        builtin.cancelStreaming(sessionId);
    }
    @Override public boolean supports(String providerId) { return direct.supports(providerId) || "dashscope".equals(providerId); }
}

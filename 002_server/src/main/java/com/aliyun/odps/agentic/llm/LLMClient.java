package com.aliyun.odps.agentic.llm;

import java.util.function.Consumer;

/** Streams one model call as events. */
public interface LLMClient {

    void stream(LlmRequest request, Consumer<LLMEvent> events);

    boolean supports(String providerId);

    /** True when the engine must project the history into provider messages for this client. */
    default boolean requiresProviderProjection() {
        // Clients get projected messages by default; returning false skips the projection.
        return true;
    }
}

/*
 * Declares a streaming chat call that passes each text chunk to a consumer and returns an
 * LLMClient.ChatStreamResult.
 */
package com.mivelor.server.agent.llm;

import java.util.function.Consumer;

public interface ChatStreamMetadataCapable {
    LLMClient.ChatStreamResult chatStreamResult(String systemPrompt, String userPrompt, Consumer<String> onChunk,
                                                LLMClient.RequestOptions options);
}

package com.mivelor.server.agent.core.protocol;

import java.util.Collections;
import java.util.List;

/**
 * Provider-neutral response of one loop call.
 *
 * @param stopReason        why the LLM stopped generating
 * @param content           response content blocks
 * @param usage             token usage for this call
 * @param rawProviderResponse opaque raw response
 */
public record LoopResponse(
        StopReason stopReason,
        List<ContentBlock> content,
        TokenUsage usage,
        String rawProviderResponse
) {

    public LoopResponse {
        // Every response must say why it stopped; a null content list becomes empty.
        if (stopReason == null) throw new IllegalArgumentException("stopReason cannot be null");
        content = content == null ? Collections.emptyList() : Collections.unmodifiableList(content);
    }

    /**
     * Create a protocol error response.
     * Convention: content text starts with "[protocol_error] ".
     */
    public static LoopResponse protocolError(String reason) {
        // Usage and raw response are null here, not TokenUsage.UNKNOWN, so readers of usage must
        // handle null.
        return new LoopResponse(StopReason.PROTOCOL_ERROR,
                List.of(new ContentBlock.Text("[protocol_error] " + reason)), null, null);
    }

    public record TokenUsage(
            int promptTokens,
            int completionTokens,
            int totalTokens,
            int cachedPromptTokens,
            int cacheCreationInputTokens
    ) {
        /** Sentinel for when token usage is unavailable; -1 marks the unknown counts. */
        public static final TokenUsage UNKNOWN = new TokenUsage(-1, -1, -1, 0, 0);
    }
}

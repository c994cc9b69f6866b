package com.mivelor.server.controller;

import com.mivelor.server.agent.llm.ChatStreamMetadataCapable;
import com.mivelor.server.agent.llm.LLMClient;

/**
 * Helpers shared by the quick one-shot answer endpoint.
 */
final class QuickAnswerSupport {

    /**
     * Hard ceiling on the model's answer length, so a single answer stays short and
     * predictably fast.
     */
    static final int ANSWER_MAX_TOKENS = 768;

    /**
     * True if the configured client provides stream metadata via
     * {@link ChatStreamMetadataCapable}, which is needed to detect a truncated answer.
     */
    static boolean supportsTruncationDetection(LLMClient client) {
        // Truncation can only be detected through stream metadata, so clients that do not provide
        // it are refused rather than risk returning silently cut-off answers.
        return client instanceof ChatStreamMetadataCapable;
    }

    /** Error text for a client that does not support truncation detection. */
    static final String METADATA_UNSUPPORTED_MESSAGE =
            "当前模型客户端不支持截断检测，请使用兼容的模型客户端";

    /** Error text returned when the answer hit the length limit and is incomplete. */
    static final String TRUNCATED_MESSAGE = "回答达到长度上限，结果不完整，请缩小问题范围后重试";

    private QuickAnswerSupport() {
    }

    /**
     * RequestOptions for a quick one-shot answer. Caps output at 768
     * tokens and disables thinking to keep it fast.
     */
    static LLMClient.RequestOptions requestOptions(int timeoutMs, String connectionId) {
        // A thinking budget of 0 combined with FORCE_OFF disables reasoning. The low temperature
        // of 0.2 keeps the one-shot answers close to deterministic.
        return LLMClient.RequestOptions
                .withThinkingBudgetAndMaxTokens(0, LLMClient.RequestOptions.ThinkingMode.FORCE_OFF, ANSWER_MAX_TOKENS)
                .withTimeout(timeoutMs)
                .withTemperature(0.2)
                .withConnectionId(connectionId);
    }

    /**
     * Reasoning chunks published by some streaming clients are not answer text.
     * Keep them out of the quick endpoint's visible answer buffer.
     */
    static String visibleAnswerChunk(String chunk) {
        // A null chunk becomes an empty string, so callers can append the result without checking
        // for null.
        if (chunk == null || chunk.startsWith("[reasoning]")) return "";
        return chunk;
    }
}

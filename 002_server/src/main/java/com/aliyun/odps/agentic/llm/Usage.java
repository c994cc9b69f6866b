package com.aliyun.odps.agentic.llm;

/** Token usage a provider reports for one call. */
public record Usage(int promptTokens, int completionTokens, int cachedPromptTokens, int cacheCreationTokens) {
}

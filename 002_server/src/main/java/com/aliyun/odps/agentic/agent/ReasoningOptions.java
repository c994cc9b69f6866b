package com.aliyun.odps.agentic.agent;

/** Reasoning settings of a run; a null field leaves the provider's default. */
public record ReasoningOptions(Boolean enableThinking, Integer thinkingBudget, String reasoningEffort) {
}

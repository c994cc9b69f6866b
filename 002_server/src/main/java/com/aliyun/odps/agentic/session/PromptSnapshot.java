package com.aliyun.odps.agentic.session;

import java.util.List;
import java.util.Map;

/** What one model call was given: the prompt, the tools and the messages as role/content maps. */
public record PromptSnapshot(String agentName, Map<String, Boolean> enabledTools, String modelId,
                             List<Map<String, Object>> modelMessages, String systemPrompt) {
}

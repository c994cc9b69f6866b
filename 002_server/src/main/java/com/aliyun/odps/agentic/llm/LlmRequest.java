package com.aliyun.odps.agentic.llm;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.tool.ToolDef;

import java.util.List;

/**
 * One model call: the system prompt parts, the messages to send (the projected view), the full
 * stored history they came from, the tools and the sampling options. On a final step the tools
 * are off and {@code finalStepHint} asks the model for its answer.
 */
public record LlmRequest(String sessionId, Model model, List<String> system, List<Message> messages,
                         List<Message> sourceMessages, List<ToolDef> tools, Options options,
                         boolean finalStep, String finalStepHint) {

    public LlmRequest {
        system = system == null ? List.of() : system;
        // Without a projected view, the stored history is sent as it is. When both are null,
        // messages stays null.
        messages = messages == null ? sourceMessages : messages;
        // After construction, system, tools and options are never null.
        tools = tools == null ? List.of() : tools;
        options = options == null ? Options.NONE : options;
    }

    /** Sampling and reasoning options; null leaves the provider's default. */
    public record Options(Double temperature, Double topP, Integer maxTokens, Boolean enableThinking,
                          Integer thinkingBudget, String reasoningEffort) {
        public static final Options NONE = new Options(null, null, null, null, null, null);
    }
}

package com.aliyun.odps.agentic.llm;

/** What a streaming model call produces, in order. */
public sealed interface LLMEvent {

    record TextDelta(String text) implements LLMEvent {
    }

    /**
     * Reasoning arrives as a Start, any number of Deltas, then an End with the same id.
     */
    record ReasoningStart(String id) implements LLMEvent {
    }

    record ReasoningDelta(String text) implements LLMEvent {
    }

    /**
     * The signature may be null; SseLlmClient always sends null.
     */
    record ReasoningEnd(String id, String signature) implements LLMEvent {
    }

    /** A complete tool call; {@code incomplete} when its arguments were cut off. */
    record ToolCall(String id, String name, String argsJson, boolean incomplete) implements LLMEvent {
    }

    record Usage(com.aliyun.odps.agentic.llm.Usage usage) implements LLMEvent {
    }

    /** The end of the call: {@code end-turn}, {@code tool-calls}, {@code max-tokens} or the provider's own reason. */
    record Finish(String reason) implements LLMEvent {
    }
}

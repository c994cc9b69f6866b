/*
 * Holds one typed chat message: role, text or content blocks, assistant tool calls, the tool-call
 * id for tool replies, a name and an optional cache hint. The factories cover the usual roles, and
 * the compact constructor makes both lists immutable and non-null, so readers need no null checks.
 */
package com.mivelor.server.agent.llm.message;

import com.mivelor.server.agent.llm.LLMClient;

import java.util.List;

/**
 * 发给模型的一条类型化消息（OpenAI messages 数组的一项）。
 * 无内容块时 contentBlocks 为空列表，无工具调用时 toolCalls 为空列表。
 */
public record LlmMessage(
        Role role,
        String content,
        List<LlmContentBlock> contentBlocks,
        List<LLMClient.ToolCall> toolCalls,
        String toolCallId,
        String name,
        CacheHint cacheHint) {

    public enum Role {
        SYSTEM, USER, ASSISTANT, TOOL;

        /** 线上 role 字段的取值。 */
        public String wire() {
            // The wire value is the lower-cased constant name. For example, ASSISTANT becomes
            // "assistant".
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public LlmMessage {
        // List.copyOf snapshots the caller's list and rejects null elements with a
        // NullPointerException.
        contentBlocks = contentBlocks != null ? List.copyOf(contentBlocks) : List.of();
        toolCalls = toolCalls != null ? List.copyOf(toolCalls) : List.of();
    }

    public static LlmMessage user(String content) {
        return new LlmMessage(Role.USER, content, null, null, null, null, null);
    }

    public static LlmMessage userWithBlocks(List<LlmContentBlock> blocks) {
        return new LlmMessage(Role.USER, null, blocks, null, null, null, null);
    }

    public static LlmMessage assistant(String content) {
        return new LlmMessage(Role.ASSISTANT, content, null, null, null, null, null);
    }

    public static LlmMessage assistantWithToolCalls(String content, List<LLMClient.ToolCall> toolCalls) {
        return new LlmMessage(Role.ASSISTANT, content, null, toolCalls, null, null, null);
    }

    public static LlmMessage tool(String toolCallId, String content) {
        return new LlmMessage(Role.TOOL, content, null, null, toolCallId, null, null);
    }

    /**
     * Copies every field and replaces only the hint. The lists are already immutable, so the copy
     * can share them.
     */
    public LlmMessage withCacheHint(CacheHint hint) {
        return new LlmMessage(role, content, contentBlocks, toolCalls, toolCallId, name, hint);
    }
}

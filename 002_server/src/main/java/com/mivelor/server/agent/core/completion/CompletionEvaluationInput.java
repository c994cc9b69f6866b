/*
 * Gathers what completion checks need from one agent turn: the message history, the tool
 * executions paired from it, the final text and an optional AgentStep. fromMessages pairs each
 * tool result with its tool use by id, fromLegacyStep carries only the step, and
 * fromMessagesAndLegacy does both. The query methods filter the paired executions, and
 * hasMessageData and isLegacyOnly tell a caller which source to rely on.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 完成评估的消息驱动输入快照。
 *
 * <h3>两个构造路径</h3>
 * <ul>
 *   <li>{@link #fromMessages} — 从消息历史中配对 ToolUse/ToolResult。</li>
 *   <li>{@link #fromLegacyStep(AgentStep)} — 仅从 AgentStep 构建（无消息数据）。</li>
 * </ul>
 */
public record CompletionEvaluationInput(
        List<Message> messages,
        List<AgentLoopProtocol.ToolExecution> toolExecutions,
        String finalText,
        AgentStep legacyStep
) {

    /**
     * Null lists become empty, and non-null ones are copied with List.copyOf, so the record's
     * lists are unmodifiable and a null element throws NullPointerException.
     */
    public CompletionEvaluationInput {
        messages = messages == null ? List.of() : List.copyOf(messages);
        toolExecutions = toolExecutions == null ? List.of() : List.copyOf(toolExecutions);
    }

    /**
     * 从消息历史构建。配对 ToolUse 和 ToolResult（通过 id）——
     * 返回的 ToolExecution 保留 toolUseId 以便后续查询。
     */
    public static CompletionEvaluationInput fromMessages(List<Message> messages, String finalText) {
        if (messages == null || messages.isEmpty()) {
            return new CompletionEvaluationInput(List.of(), List.of(), finalText, null);
        }
        // 第一遍：建立 id → ToolUse 索引（assistant 消息中）
        Map<String, ContentBlock.ToolUse> useById = new LinkedHashMap<>();
        for (Message m : messages) {
            if (!"assistant".equals(m.role())) continue;
            for (ContentBlock block : m.blocks()) {
                if (block instanceof ContentBlock.ToolUse tu) {
                    // When two uses share an id, the later ToolUse replaces the earlier one in
                    // this map.
                    useById.put(tu.id(), tu);
                }
            }
        }
        // 第二遍：按顺序收集所有 ToolResult，配对工具名称
        List<AgentLoopProtocol.ToolExecution> execs = new ArrayList<>();
        // Because every use is indexed first, a result is paired even when its use appears after
        // it. A result with no matching use keeps a null tool name, so successfulByTool never
        // selects it.
        for (Message m : messages) {
            if (!"tool".equals(m.role())) continue;
            for (ContentBlock block : m.blocks()) {
                if (block instanceof ContentBlock.ToolResult tr) {
                    ContentBlock.ToolUse paired = useById.get(tr.toolUseId());
                    String toolName = paired != null ? paired.name() : null;
                    // 是否成功的过滤留给调用者
                    execs.add(new AgentLoopProtocol.ToolExecution(
                            tr.toolUseId(),
                            toolName,
                            tr.content(),
                            tr.isError()));
                }
            }
        }
        return new CompletionEvaluationInput(messages, execs, finalText, null);
    }

    /** 仅从 legacy step 构建，不含消息数据。 */
    public static CompletionEvaluationInput fromLegacyStep(AgentStep step) {
        return new CompletionEvaluationInput(List.of(), List.of(), null, step);
    }

    /** 兼容双模式场景——调用方已持有原始消息 + finalText + 可选的 legacy step。 */
    public static CompletionEvaluationInput fromMessagesAndLegacy(
            List<Message> messages, String finalText, AgentStep legacyStep) {
        // Pairing comes from fromMessages, and the step is attached afterwards. With null or empty
        // messages this amounts to fromLegacyStep plus finalText.
        CompletionEvaluationInput base = fromMessages(messages, finalText);
        return new CompletionEvaluationInput(base.messages(), base.toolExecutions(), finalText, legacyStep);
    }

    /** 消息驱动数据是否可用（否则调用者应退回到 legacy 路径）。 */
    public boolean hasMessageData() {
        // True as soon as any message exists, even one with no tool calls.
        return !messages.isEmpty() || !toolExecutions.isEmpty();
    }

    /** 是否是 legacy 退化场景（无消息数据，仅 legacy step）。 */
    public boolean isLegacyOnly() {
        // Requires a non-null legacy step, so an input with neither messages nor a step is neither
        // legacy-only nor message-backed.
        return legacyStep != null && messages.isEmpty() && toolExecutions.isEmpty();
    }

    // ==================== Query API ====================

    /** 所有成功（非 error）的工具执行，按消息顺序。 */
    public List<AgentLoopProtocol.ToolExecution> successful() {
        if (toolExecutions.isEmpty()) return List.of();
        List<AgentLoopProtocol.ToolExecution> out = new ArrayList<>();
        for (AgentLoopProtocol.ToolExecution e : toolExecutions) {
            if (!e.isError()) out.add(e);
        }
        return out;
    }

    /** 按工具名称筛选成功执行。 */
    public List<AgentLoopProtocol.ToolExecution> successfulByTool(String toolName) {
        // A null name gives an empty list, and executions with a null name never match.
        if (toolName == null || toolExecutions.isEmpty()) return List.of();
        List<AgentLoopProtocol.ToolExecution> out = new ArrayList<>();
        for (AgentLoopProtocol.ToolExecution e : toolExecutions) {
            if (!e.isError() && toolName.equals(e.toolName())) out.add(e);
        }
        return out;
    }

    /** 成功的 executeQuery 执行。 */
    public List<AgentLoopProtocol.ToolExecution> successfulExecuteQueries() {
        return successfulByTool("executeQuery");
    }

    /** 按 id 查找对应的 ToolUse。 */
    public ContentBlock.ToolUse findToolUseById(String id) {
        // Scans assistant messages in order and returns the first ToolUse with that id, or null.
        if (id == null || messages.isEmpty()) return null;
        for (Message m : messages) {
            if (!"assistant".equals(m.role())) continue;
            for (ContentBlock block : m.blocks()) {
                if (block instanceof ContentBlock.ToolUse tu && id.equals(tu.id())) return tu;
            }
        }
        return null;
    }
}

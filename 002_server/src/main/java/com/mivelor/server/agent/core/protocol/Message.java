package com.mivelor.server.agent.core.protocol;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public record Message(
        String role,               // "system" | "user" | "assistant" | "tool"
        List<ContentBlock> blocks, // ordered content parts
        long sequenceId,           // message sequence number
        String subagentId,         // owner subagent, null when none
        String planStepId,         // plan step id, null when not applicable
        Instant createdAt          // creation time
) {

    public Message {
        if (role == null || role.isBlank()) {
            throw new IllegalArgumentException("role cannot be null/blank");
        }
        // Blocks are wrapped read-only, so changing content goes through withBlocks.
        blocks = blocks == null ? Collections.emptyList() : Collections.unmodifiableList(blocks);
    }

    /** 兼容旧构造函数：自动从 blocks 中提取 planStepId，createdAt 默认 Instant.now()。 */
    public Message(String role, List<ContentBlock> blocks, long sequenceId, String subagentId) {
        // planStepId comes from the first ToolUse block that carries "_planStepId"; createdAt is
        // the time of construction.
        this(role, blocks, sequenceId, subagentId, extractPlanStepIdFromBlocks(blocks), Instant.now());
    }

    public static Message system(String text, long seq) {
        return new Message("system", List.of(new ContentBlock.Text(text)), seq, null);
    }

    public static Message user(String text, long seq) {
        return new Message("user", List.of(new ContentBlock.Text(text)), seq, null);
    }

    /**
     * User message with images. Image blocks are placed before the text block.
     * If images is null or empty, falls back to plain user message.
     */
    public static Message userWithImages(String text, List<ContentBlock.Image> images, long seq) {
        if (images == null || images.isEmpty()) {
            return user(text, seq);
        }
        // Images come first and the text block comes last, so a null text still yields an empty
        // text block.
        List<ContentBlock> blocks = new java.util.ArrayList<>(images.size() + 1);
        blocks.addAll(images); // images first
        blocks.add(new ContentBlock.Text(text == null ? "" : text)); // text last
        return new Message("user", blocks, seq, null);
    }

    public static Message assistant(List<ContentBlock> blocks, long seq) {
        return new Message("assistant", blocks, seq, null);
    }

    public static Message tool(String toolUseId, Object content, boolean isError, long seq) {
        return new Message("tool", List.of(new ContentBlock.ToolResult(toolUseId, content, isError)), seq, null);
    }

    /** 用新的 blocks 创建 Message，保留其他字段。 */
    public Message withBlocks(List<ContentBlock> newBlocks) {
        // Goes through the full constructor, so planStepId and createdAt are kept rather than
        // re-derived from the new blocks.
        return new Message(role, newBlocks, sequenceId, subagentId, planStepId, createdAt);
    }

    /** 静态工具方法：从单个 ContentBlock 中提取 _planStepId。 */
    public static String extractPlanStepId(ContentBlock block) {
        if (block instanceof ContentBlock.ToolUse tu) {
            Map<String, Object> input = tu.input();
            if (input == null) return null;
            Object raw = input.get("_planStepId");
            if (raw == null) return null;
            // Numeric ids are cut to int, so 3.0 and 3 both become "3".
            if (raw instanceof Number n) return String.valueOf(n.intValue());
            String s = String.valueOf(raw);
            // A blank string counts as no id, the same as a missing one.
            return s.isBlank() ? null : s;
        }
        return null;
    }

    private static String extractPlanStepIdFromBlocks(List<ContentBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) return null;
        for (ContentBlock block : blocks) {
            String id = extractPlanStepId(block);
            if (id != null) return id;
        }
        return null;
    }
}

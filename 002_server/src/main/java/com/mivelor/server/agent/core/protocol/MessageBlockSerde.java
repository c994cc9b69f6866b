/*
 * Converts ContentBlock and Message records to and from plain String-keyed maps and lists, and
 * back again. serialize writes a "type" discriminator plus the fields of each block variant, and
 * deserialize switches on that discriminator to rebuild the matching record. serializeMessage and
 * deserializeMessage wrap these per-block calls for whole messages, and the two metadata helpers
 * rebuild ToolUseMetadata and ToolResultMetadata, falling back to their EMPTY sentinels. Every
 * method is static and stateless, so calls need no particular order.
 */
package com.mivelor.server.agent.core.protocol;

import com.mivelor.server.agent.dto.AgentDisplay;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageBlockSerde {

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static methods.
     */
    private MessageBlockSerde() {}

    /**
     * Returns null for a null block. A LinkedHashMap keeps "type" as the first key. A block of any
     * variant not listed below yields an empty map, which deserialize later rejects as having no
     * type.
     */
    public static Map<String, Object> serialize(ContentBlock block) {
        if (block == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (block instanceof ContentBlock.Text text) {
            map.put("type", "text");
            map.put("text", text.text());
            
        } else if (block instanceof ContentBlock.ToolUse toolUse) {
            map.put("type", "tool_use");
            map.put("id", toolUse.id());
            map.put("name", toolUse.name());
            if (toolUse.input() != null) {
                // The input is copied one level deep, so adding keys to the returned map does not
                // touch the block's own input map. A null input leaves the key out, and
                // deserialize then gives an empty map.
                map.put("input", new LinkedHashMap<>(toolUse.input()));
            }
            ToolUseMetadata m = toolUse.metadata();
            // Metadata is skipped when it is null, is the EMPTY sentinel, or reports itself empty.
            // Each null field is also left out, so "metadata" appears only when at least one field
            // is set.
            if (m != null && m != ToolUseMetadata.EMPTY && !m.isEmpty()) {
                Map<String, Object> meta = new LinkedHashMap<>();
                if (m.status() != null) meta.put("status", m.status());
                if (m.planStepId() != null) meta.put("planStepId", m.planStepId());
                if (m.planStepIndex() != null) meta.put("planStepIndex", m.planStepIndex());
                if (m.startedAt() != null) meta.put("startedAt", m.startedAt());
                if (!meta.isEmpty()) map.put("metadata", meta);
            }
            
        } else if (block instanceof ContentBlock.ToolResult toolResult) {
            map.put("type", "tool_result");
            map.put("toolUseId", toolResult.toolUseId());
            map.put("content", toolResult.content());
            map.put("isError", toolResult.isError());
            ToolResultMetadata trm = toolResult.metadata();
            if (trm != null && trm != ToolResultMetadata.EMPTY && !trm.isEmpty()) {
                Map<String, Object> meta = new LinkedHashMap<>();
                if (trm.toolName() != null) meta.put("toolName", trm.toolName());
                if (trm.status() != null) meta.put("status", trm.status());
                if (trm.planStepId() != null) meta.put("planStepId", trm.planStepId());
                if (trm.planStepIndex() != null) meta.put("planStepIndex", trm.planStepIndex());
                if (trm.display() != null) {
                    Map<String, Object> displayMap = new LinkedHashMap<>();
                    if (trm.display().getType() != null) {
                        // The display type is written under both "kind" and "type";
                        // deserializeToolResultMetadata reads "kind" first and uses "type" only as
                        // a fallback.
                        displayMap.put("kind", trm.display().getType());
                        displayMap.put("type", trm.display().getType());
                    }
                    if (trm.display().getPayload() != null) displayMap.put("payload", trm.display().getPayload());
                    if (trm.display().getTitle() != null) displayMap.put("title", trm.display().getTitle());
                    if (trm.display().getActions() != null) displayMap.put("actions", trm.display().getActions());
                    if (!displayMap.isEmpty()) meta.put("display", displayMap);
                }
                if (trm.errorMessage() != null) meta.put("errorMessage", trm.errorMessage());
                if (trm.startedAt() != null) meta.put("startedAt", trm.startedAt());
                if (trm.durationMs() != null) meta.put("durationMs", trm.durationMs());
                if (trm.resultSummary() != null) meta.put("resultSummary", trm.resultSummary());
                if (!meta.isEmpty()) map.put("metadata", meta);
            }
            
        } else if (block instanceof ContentBlock.Image image) {
            map.put("type", "image");
            map.put("fileId", image.fileId());
            // The image path is stored under the key "path" from normalizedPath(), and deserialize
            // passes it back as the second constructor argument.
            map.put("path", image.normalizedPath());
            map.put("mediaType", image.mediaType());
            map.put("sha256", image.sha256());
            map.put("width", image.width());
            map.put("height", image.height());
            
        } else if (block instanceof ContentBlock.Thinking thinking) {
            map.put("type", "thinking");
            map.put("text", thinking.text());
            // A null signature is omitted, and deserialize reads the missing key back as null.
            if (thinking.signature() != null) {
                map.put("signature", thinking.signature());
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ContentBlock deserialize(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        String type = (String) map.get("type");
        if (type == null) {
            return null;
        }
        switch (type) {
            case "text":
                return new ContentBlock.Text((String) map.get("text"));
            case "tool_use": {
                String id = (String) map.get("id");
                String name = (String) map.get("name");
                Map<String, Object> input = (Map<String, Object>) map.get("input");
                ToolUseMetadata tuMeta = deserializeToolUseMetadata((Map<String, Object>) map.get("metadata"));
                // A missing input becomes an empty mutable map rather than null.
                return new ContentBlock.ToolUse(id, name, input != null ? new LinkedHashMap<>(input)
                        : new LinkedHashMap<>(), tuMeta);
            }
            case "tool_result": {
                String toolUseId = (String) map.get("toolUseId");
                Object content = map.get("content");
                // A missing or null isError reads as false through Boolean.TRUE.equals.
                Boolean isError = (Boolean) map.get("isError");
                ToolResultMetadata trMeta = deserializeToolResultMetadata((Map<String, Object>) map.get("metadata"));
                return new ContentBlock.ToolResult(toolUseId, content, Boolean.TRUE.equals(isError), trMeta);
            }
            case "image":
                return new ContentBlock.Image(
                        (String) map.get("fileId"),
                        (String) map.get("path"),
                        (String) map.get("mediaType"),
                        (String) map.get("sha256"),
                        map.get("width") instanceof Number w ? w.intValue() : 0,
                        map.get("height") instanceof Number h ? h.intValue() : 0
                );
            case "thinking": {
                String text = (String) map.get("text");
                String signature = (String) map.get("signature");
                return new ContentBlock.Thinking(text, signature);
            }
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> serializeMessage(Message message) {
        if (message == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("role", message.role());
        map.put("sequenceId", message.sequenceId());
        if (message.subagentId() != null) {
            map.put("subagentId", message.subagentId());
        }
        if (message.planStepId() != null) {
            map.put("planStepId", message.planStepId());
        }
        if (message.createdAt() != null) {
            map.put("createdAt", message.createdAt().toString());
        }
        List<ContentBlock> blocks = message.blocks();
        if (blocks != null && !blocks.isEmpty()) {
            List<Map<String, Object>> blocksData = new ArrayList<>(blocks.size());
            for (ContentBlock block : blocks) {
                Map<String, Object> serialized = serialize(block);
                if (serialized != null) {
                    blocksData.add(serialized);
                }
            }
            map.put("blocks", blocksData);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Message deserializeMessage(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        String role = (String) map.get("role");
        if (role == null || role.isBlank()) {
            return null;
        }

        Object seqRaw = map.get("sequenceId");
        // A missing or non-numeric sequenceId becomes 0. Any Number is accepted, so both Integer
        // and Long values work.
        long sequenceId = seqRaw instanceof Number n ? n.longValue() : 0;
        String subagentId = (String) map.get("subagentId");

        // Try blocks first (preserves structured content)
        List<ContentBlock> blocks = new ArrayList<>();
        Object blocksRaw = map.get("blocks");
        // List items that are not maps, and maps that deserialize rejects, are skipped without
        // error.
        if (blocksRaw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map) {
                    ContentBlock cb = deserialize((Map<String, Object>) item);
                    if (cb != null) {
                        blocks.add(cb);
                    }
                }
            }
        }

        // Fallback: if no blocks parsed, try plain text content
        if (blocks.isEmpty()) {
            Object contentRaw = map.get("content");
            // A non-blank String "content" is used only when no block survived. For example,
            // {"role":"user","content":"hi"} yields a single Text block "hi".
            if (contentRaw instanceof String s && !s.isBlank()) {
                blocks.add(new ContentBlock.Text(s));
            }
        }

        // planStepId is trimmed first, so a whitespace-only value counts as absent.
        String explicitPlanStepId = trimToNull((String) map.get("planStepId"));
        Instant createdAt = parseInstant(map.get("createdAt"));

        if (explicitPlanStepId == null && createdAt == null) {
            // With neither value stored, the four-argument constructor takes planStepId from the
            // blocks and stamps the current time, the same result the path below gives for that
            // case.
            return new Message(role, blocks, sequenceId, subagentId);
        }

        if (explicitPlanStepId == null) {
            // A stored planStepId wins over any _planStepId found in tool_use inputs.
            explicitPlanStepId = extractPlanStepIdFromBlocks(blocks);
        }

        // A missing or unparsable createdAt is replaced by the current time, so such a message
        // does not round-trip its timestamp exactly.
        return new Message(role, blocks, sequenceId, subagentId, explicitPlanStepId,
                createdAt != null ? createdAt : Instant.now());
    }

    @SuppressWarnings("unchecked")
    public static ToolUseMetadata deserializeToolUseMetadata(Map<String, Object> meta) {
        if (meta == null || meta.isEmpty()) {
            return ToolUseMetadata.EMPTY;
        }
        String status = (String) meta.get("status");
        String planStepId = (String) meta.get("planStepId");
        Integer planStepIndex = meta.get("planStepIndex") instanceof Number n ? n.intValue() : null;
        Long startedAt = meta.get("startedAt") instanceof Number n ? n.longValue() : null;
        return new ToolUseMetadata(status, planStepId, planStepIndex, startedAt);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ToolResultMetadata deserializeToolResultMetadata(Map<String, Object> meta) {
        if (meta == null || meta.isEmpty()) {
            return ToolResultMetadata.EMPTY;
        }
        String toolName = (String) meta.get("toolName");
        String status = (String) meta.get("status");
        String planStepId = (String) meta.get("planStepId");
        Integer planStepIndex = meta.get("planStepIndex") instanceof Number n ? n.intValue() : null;
        String errorMessage = (String) meta.get("errorMessage");
        Long startedAt = meta.get("startedAt") instanceof Number n ? n.longValue() : null;
        Long durationMs = meta.get("durationMs") instanceof Number n ? n.longValue() : null;
        String resultSummary = (String) meta.get("resultSummary");

        AgentDisplay display = null;
        Object displayRaw = meta.get("display");
        if (displayRaw instanceof Map<?, ?> dm) {
            Map<String, Object> displayMap = (Map<String, Object>) dm;
            String displayType = null;
            // "kind" is preferred, and "type" is used only when "kind" is not a String.
            if (displayMap.get("kind") instanceof String kind) {
                displayType = kind;
            } else if (displayMap.get("type") instanceof String t) {
                displayType = t;
            }
            display = new AgentDisplay(displayType, (String) displayMap.get("title"),
                    (Map<String, Object>) displayMap.get("payload"));
            // actions are set only when the value is a List; the raw cast does not check element
            // types.
            if (displayMap.get("actions") instanceof List<?> actions) {
                display.setActions((List) actions);
            }
        }

        return new ToolResultMetadata(toolName, status, planStepId, planStepIndex, display,
                errorMessage, startedAt, durationMs, resultSummary);
    }

    /**
     * Returns null for null, empty or whitespace-only input, and otherwise the trimmed string.
     */
    private static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Numbers are read as epoch milliseconds and strings as ISO-8601 instants, so 0 gives
     * 1970-01-01T00:00:00Z. Any other type, a blank string or a parse failure returns null, and
     * the caller then uses the current time.
     */
    private static Instant parseInstant(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Number n) {
            try {
                return Instant.ofEpochMilli(n.longValue());
            } catch (Exception e) {
                return null;
            }
        }
        if (raw instanceof String s && !s.isBlank()) {
            try {
                return Instant.parse(s.trim());
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null id that Message.extractPlanStepId finds. For example, a Text
     * block followed by a ToolUse whose input holds _planStepId 2.0 gives "2", because numbers go
     * through intValue.
     */
    private static String extractPlanStepIdFromBlocks(List<ContentBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }
        for (ContentBlock block : blocks) {
            String id = Message.extractPlanStepId(block);
            if (id != null) {
                return id;
            }
        }
        return null;
    }
}

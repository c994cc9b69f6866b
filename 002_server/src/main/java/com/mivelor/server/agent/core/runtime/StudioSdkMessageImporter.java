/*
 * Converts Studio protocol messages into SDK message records, one per source message. Both public
 * entry points delegate to importMessages. Historical mode records each creation time in host
 * metadata and uses synthetic timestamps. Control mode keeps the real creation time (or now). Each
 * imported message gets an id derived from its sequence, a parent link to the previous message in
 * the same call, parts mapped from the blocks, and Studio-only values in host metadata. Tool
 * results take their tool name from a tool call seen earlier in the same import.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageBlockSerde;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports one Studio history snapshot as SDK messages.
 */
public final class StudioSdkMessageImporter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Imports a history. Same-role adjacent messages remain distinct rows. */
    public List<com.aliyun.odps.agentic.model.Message> importHistory(
            String sessionId, List<Message> studioMessages) {
        return importMessages(sessionId, studioMessages, true);
    }

    /** Imports one live host-control message without reading or rewriting durable SDK rows. */
    public com.aliyun.odps.agentic.model.Message importControlMessage(
            String sessionId, Message controlMessage) {
        return importMessages(sessionId, List.of(controlMessage), false).getFirst();
    }

    private List<com.aliyun.odps.agentic.model.Message> importMessages(
            String sessionId, List<Message> studioMessages, boolean historical) {
        List<com.aliyun.odps.agentic.model.Message> imported = new ArrayList<>();
        // Scoped to one call, so a result whose tool call was imported in an earlier call must
        // carry toolName in its own metadata.
        Map<String, String> toolNames = new HashMap<>();
        long previousSequence = -1;
        String previousId = null;
        for (Message source : studioMessages) {
            // A non-positive sequenceId becomes the previous sequence plus 1. For example, 5, 0, 7
            // imports as 5, 6, 7, while 5, 0, 6 throws at the third message. A leading 0 becomes 0
            // (-1 + 1).
            long sequence = source.sequenceId() > 0 ? source.sequenceId() : previousSequence + 1;
            if (sequence <= previousSequence) {
                throw new IllegalArgumentException("Studio history has nonmonotonic sequenceId");
            }
            previousSequence = sequence;
            List<MessagePart> parts = new ArrayList<>();
            boolean hasToolCall = false;
            for (ContentBlock block : source.blocks()) {
                if (block instanceof ContentBlock.Text text) {
                    parts.add(new MessagePart.TextPart(text.text()));
                } else if (block instanceof ContentBlock.Thinking thinking) {
                    // Thinking keeps its text and signature; the middle argument is null.
                    parts.add(new MessagePart.ReasoningPart(thinking.text(), null, thinking.signature()));
                } else if (block instanceof ContentBlock.Image image) {
                    parts.add(new MessagePart.ImageReferencePart(image.fileId(), image.normalizedPath(),
                            image.mediaType(), image.sha256(), image.width(), image.height()));
                } else if (block instanceof ContentBlock.ToolUse call) {
                    hasToolCall = true;
                    toolNames.put(call.id(), call.name());
                    parts.add(new MessagePart.ToolCallPart(call.id(), call.name(),
                            json(call.input()), metadata(block)));
                } else if (block instanceof ContentBlock.ToolResult result) {
                    String name = toolNames.get(result.toolUseId());
                    if (name == null) name = result.metadata().toolName();
                    if (name == null) {
                        throw new IllegalStateException("Tool result has no matching use: " + result.toolUseId());
                    }
                    Map<String, Object> meta = new LinkedHashMap<>(metadata(block));
                    // Records whether the content was a String (stored raw) or another value
                    // (stored as JSON), so the two can be told apart on the way back. The direct
                    // skill runner sets "json" the same way.
                    boolean stringResult = result.content() instanceof String;
                    meta.put("studioResultType", stringResult ? "string" : "json");
                    parts.add(new MessagePart.ToolResultPart(result.toolUseId(), name,
                            stringResult ? (String) result.content() : json(result.content()),
                            result.isError(), meta));
                } else {
                    throw new UnsupportedOperationException("Cannot import Studio block " +
                            block.getClass().getSimpleName());
                }
            }
            // Ids come only from the sequence, so they are unique within one import because
            // sequences strictly increase there.
            String id = "studio-seq-" + sequence;
            Map<String, Object> host = new LinkedHashMap<>();
            host.put("studioSequenceId", sequence);
            // The original non-positive value is kept when a sequence was synthesized.
            if (source.sequenceId() <= 0) host.put("studioLegacySequenceId", source.sequenceId());
            if (source.subagentId() != null) host.put("studioSubagentId", source.subagentId());
            if (source.planStepId() != null) host.put("studioPlanStepId", source.planStepId());
            if (historical) {
                if (source.createdAt() == null) {
                    host.put("studioCreatedAtNull", true);
                } else {
                    host.put("studioCreatedAt", source.createdAt().toString());
                }
            }
            // Studio "tool" messages become USER, the role the SDK uses for messages holding tool
            // results.
            Role role = switch (source.role()) {
                case "system" -> Role.SYSTEM;
                case "user", "tool" -> Role.USER;
                case "assistant" -> Role.ASSISTANT;
                default -> throw new IllegalArgumentException("Unknown Studio role: " + source.role());
            };
            // Historical rows get synthetic, strictly increasing timestamps; the original time is kept in host metadata.
            imported.add(new com.aliyun.odps.agentic.model.Message(id, sessionId, role, previousId, null,
                    List.copyOf(parts), null, null, role == Role.ASSISTANT
                    ? (hasToolCall ? "tool-calls" : "end-turn") : null, null,
                    null, null, null,
                    historical ? Instant.EPOCH.plusMillis(imported.size() + 1L)
                            : source.createdAt() != null ? source.createdAt() : Instant.now(), host));
            // Each message becomes the parent of the next, forming a single chain starting from a
            // null parent.
            previousId = id;
        }
        return List.copyOf(imported);
    }

    private static Map<String, Object> metadata(ContentBlock block) {
        Object value = MessageBlockSerde
                .serialize(block).get("metadata");
        // Block metadata is read from the serializer's "metadata" entry; anything that is not a
        // map becomes an empty map.
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /**
     * Checked serialization errors are rethrown unchecked so the import fails as a whole.
     */
    private static String json(Object value) {
        try { return MAPPER.writeValueAsString(value); }
        catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize Studio history block", e);
        }
    }
}

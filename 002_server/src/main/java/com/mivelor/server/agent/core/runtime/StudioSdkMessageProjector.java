/*
 * Flattens SDK message history into Studio Message rows with increasing sequence ids, without
 * touching any store. Text, reasoning, tool-call and image parts collect into one row under the
 * message's mapped role. Every tool result splits off into its own "tool" row, so one SDK message
 * can yield several rows. Host metadata can pin sequence ids, plan steps, subagent ids and
 * timestamps. Stored tool arguments and JSON-typed tool results are parsed back into objects.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageBlockSerde;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Side-effect free projection from the SDK history into the legacy Studio
 * {@link Message} rows.
 */
public final class StudioSdkMessageProjector {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Reusable target type so that tool arguments always parse to a string-keyed map.
     */
    private static final TypeReference<Map<String, Object>> ARG_TYPE =
            new TypeReference<>() {};

    /**
     * Projects a whole history from the start, so the first row gets sequence 1 unless host
     * metadata pins it.
     */
    public List<Message> project(List<com.aliyun.odps.agentic.model.Message> sdkMessages) {
        return projectAfterSequence(sdkMessages, 0L);
    }

    /**
     * Each emitted row takes the next id after lastSequenceId. Callers number one message at a
     * time by passing the previous call's last id.
     */
    public List<Message> projectAfterSequence(
            List<com.aliyun.odps.agentic.model.Message> sdkMessages,
            long lastSequenceId) {
        if (lastSequenceId < 0) {
            throw new IllegalArgumentException("lastSequenceId must be nonnegative");
        }
        List<Message> output = new ArrayList<>();
        long sequence = lastSequenceId;
        for (var source : sdkMessages) {
            // A stored Studio sequence id n makes the next row take at least n. The counter
            // becomes max(current, n - 1) before the increment, so with current 3 and n 7 the row
            // gets 7, while n 2 gives 4. Only n 0 on the first row of a projection started at 0
            // sets -1, so that row gets 0.
            Object originalSequence = source.hostMetadata().get("studioSequenceId");
            if (originalSequence instanceof Number n) {
                sequence = n.longValue() == 0 && output.isEmpty() && sequence == 0
                        ? -1 : Math.max(sequence, n.longValue() - 1);
            }
            // Non-result parts accumulate here until a tool result or the end of the message
            // flushes them as one row.
            List<ContentBlock> ordinary = new ArrayList<>();
            for (var part : source.parts()) {
                switch (part) {
                    case MessagePart.TextPart text -> ordinary.add(new ContentBlock.Text(text.text()));
                    case MessagePart.ReasoningPart reasoning -> ordinary.add(new ContentBlock.Thinking(
                            reasoning.text(), reasoning.signature()));
                    case MessagePart.ToolCallPart call -> ordinary.add(new ContentBlock.ToolUse(
                            call.callID(), call.name(), parseArgs(call.input()),
                            MessageBlockSerde.deserializeToolUseMetadata(call.metadata())));
                    // Pending blocks are flushed first to keep order. Parts [text, call, result,
                    // text] after sequence 0 give assistant row 1 (text and call), tool row 2,
                    // then assistant row 3.
                    case MessagePart.ToolResultPart result -> {
                        if (!ordinary.isEmpty()) {
                            output.add(projectMessage(source, role(source.role()), ordinary, ++sequence));
                            ordinary = new ArrayList<>();
                        }
                        output.add(projectMessage(source, "tool", List.of(new ContentBlock.ToolResult(
                                result.callID(), resultValue(result), result.isError(),
                                MessageBlockSerde.deserializeToolResultMetadata(result.metadata()))), ++sequence));
                    }
                    case MessagePart.ImageReferencePart image -> ordinary.add(new ContentBlock.Image(
                            image.fileId(), image.normalizedPath(), image.mediaType(), image.sha256(),
                            image.width(), image.height()));
                    // Any other part type fails the whole projection rather than being dropped.
                    default -> throw new UnsupportedOperationException(
                            "Cannot project SDK message part " + part.getClass().getSimpleName()
                                    + " into Studio history");
                }
            }
            // If every part went out with a tool-result row, nothing is pending and no extra row
            // is emitted.
            if (ordinary.isEmpty() && !source.parts().isEmpty()) {
                continue;
            }
            // A message with no parts still yields one row, holding a single empty text block, so
            // it keeps a sequence id.
            if (ordinary.isEmpty()) {
                ordinary.add(new ContentBlock.Text(""));
            }
            output.add(projectMessage(source, role(source.role()), ordinary, ++sequence));
        }
        // The returned list is unmodifiable.
        return List.copyOf(output);
    }

    private static Message projectMessage(
            com.aliyun.odps.agentic.model.Message source, String role,
            List<ContentBlock> blocks, long sequence) {
        // Subagent and plan-step ids are read from host metadata as strings. A stored plan step
        // takes precedence over any found in the blocks.
        String subagentId = (String) source.hostMetadata().get("studioSubagentId");
        String planStepId = (String) source.hostMetadata().get("studioPlanStepId");
        if (planStepId == null) {
            // Otherwise the first block that yields a plan step wins. Message.extractPlanStepId is
            // tried before a tool result's own metadata.
            for (ContentBlock block : blocks) {
                planStepId = Message.extractPlanStepId(block);
                if (planStepId != null) break;
                if (block instanceof ContentBlock.ToolResult result) {
                    planStepId = result.metadata().planStepId();
                    if (planStepId != null) break;
                }
            }
        }
        // The timestamp starts as the SDK creation time and is replaced by a stored ISO-8601
        // studioCreatedAt string. It is cleared last when studioCreatedAtNull is true, so that
        // flag overrides both.
        Instant createdAt = source.createdAt();
        Object originalTime = source.hostMetadata().get("studioCreatedAt");
        if (originalTime instanceof String time) {
            createdAt = Instant.parse(time);
        }
        if (Boolean.TRUE.equals(source.hostMetadata().get("studioCreatedAtNull"))) {
            createdAt = null;
        }
        return new Message(role, List.copyOf(blocks), sequence, subagentId, planStepId, createdAt);
    }

    /**
     * Tool inputs are stored as JSON object text. A parse failure surfaces as
     * IllegalStateException instead of a partial row.
     */
    private static Map<String, Object> parseArgs(String input) {
        try {
            return MAPPER.readValue(input, ARG_TYPE);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("SDK stored invalid tool arguments", ex);
        }
    }

    /**
     * Results marked with studioResultType "json" are parsed back to maps, lists or scalars. Every
     * other result keeps its raw output string.
     */
    private static Object resultValue(MessagePart.ToolResultPart result) {
        if (!"json".equals(result.metadata().get("studioResultType"))) {
            return result.output();
        }
        try {
            return MAPPER.readValue(result.output(), Object.class);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("SDK stored invalid structured tool result", ex);
        }
    }

    /**
     * Maps the three SDK roles to the lowercase Studio role names.
     */
    private static String role(Role role) {
        return switch (role) {
            case SYSTEM -> "system";
            case USER -> "user";
            case ASSISTANT -> "assistant";
        };
    }
}

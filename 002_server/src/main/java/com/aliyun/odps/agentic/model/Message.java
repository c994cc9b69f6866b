/*
 * Holds one stored message of a session with its parts, token counts and metadata, and joins its
 * text parts into one string.
 */
package com.aliyun.odps.agentic.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** One stored message of a session. */
public record Message(
        String id,
        String sessionId,
        Role role,
        String parentMessageId,
        Tokens tokens,
        List<MessagePart> parts,
        String agent,
        String model,
        String finish,
        String error,
        Boolean summary,
        Map<String, Boolean> tools,
        Double cost,
        Instant createdAt,
        Map<String, Object> hostMetadata) {

    public Message {
        // Null parts and hostMetadata become empty immutable collections, so readers can iterate
        // without null checks; a missing createdAt is set to the current time.
        parts = parts == null ? List.of() : parts;
        hostMetadata = hostMetadata == null ? Map.of() : hostMetadata;
        if (createdAt == null) createdAt = Instant.now();
    }

    public Message(String id, String sessionId, Role role, List<MessagePart> parts) {
        this(id, sessionId, role, null, null, parts, null, null, null, null, null, null, null, Instant.now(), Map.of());
    }

    /** The text parts joined. */
    public String getTextContent() {
        // Only TextPart pieces with non-null text are concatenated, with no separator: "Hel" and
        // "lo" give "Hello", and a message with no text parts gives "".
        return parts.stream()
                .filter(p -> p instanceof MessagePart.TextPart)
                .map(p -> ((MessagePart.TextPart) p).text())
                .filter(t -> t != null)
                .collect(Collectors.joining());
    }
}

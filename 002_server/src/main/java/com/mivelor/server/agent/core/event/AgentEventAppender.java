/*
 * Spring component that wraps a typed payload into a type/data event map and hands it to
 * AgentEventBuffer, either appended to the buffer or broadcast without being stored.
 */
package com.mivelor.server.agent.core.event;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AgentEventAppender {

    private final AgentEventBuffer eventBuffer;

    public AgentEventAppender(AgentEventBuffer eventBuffer) {
        this.eventBuffer = eventBuffer;
    }

    @SuppressWarnings("unchecked")
    public int append(String sessionId, String type, Object data) {
        // A null session or type returns -1 without touching the buffer.
        if (sessionId == null || type == null) {
            return -1;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        // Map payloads are shallow-copied so later edits by the caller do not alter the stored
        // event; other payloads pass through as is.
        Object copied = data instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) data)
                : data;
        // Only tool_result map payloads get identity enrichment from the buffer, whose returned
        // map replaces the copy.
        if ("tool_result".equals(type) && copied instanceof Map<?, ?> rawTrace) {
            copied = eventBuffer.enrichToolResultIdentity(sessionId, (Map<String, Object>) rawTrace);
        }
        event.put("data", copied);
        return eventBuffer.append(sessionId, event);
    }

    /**
     * Broadcasts an event without appending it to the event buffer.
     */
    @SuppressWarnings("unchecked")
    public int appendEphemeral(String sessionId, String type, Object data) {
        if (sessionId == null || type == null) {
            return -1;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("data", data instanceof Map ? new LinkedHashMap<>((Map<String, Object>) data) : data);
        return eventBuffer.broadcastEphemeral(sessionId, event);
    }
}

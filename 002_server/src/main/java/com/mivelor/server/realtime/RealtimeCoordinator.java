package com.mivelor.server.realtime;

import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the realtime voice relay and its tool gateway.
 */
public final class RealtimeCoordinator {

    private RealtimeCoordinator() {}

    /**
     * The assistant text written in the given turn: the last assistant message stamped with that
     * turnId and non-blank text content. Null when there is no turn or no such message, so an
     * earlier turn's answer is never passed off as this one.
     */
    public static String currentTurnAssistantText(List<Map<String, Object>> messages, String turnId) {
        // A blank turnId matches nothing, so this returns null instead of matching messages
        // stamped with an empty id.
        if (messages == null || turnId == null || turnId.isBlank()) {
            return null;
        }
        // Scans from the newest message, so the last match wins. Null entries are skipped.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = messages.get(i);
            if (m != null && "assistant".equals(m.get("role")) && turnId.equals(m.get("turnId"))
                    && m.get("content") instanceof String content && !content.isBlank()) {
                return content;
            }
        }
        return null;
    }
}

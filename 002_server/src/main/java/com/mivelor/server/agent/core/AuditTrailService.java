/*
 * Records audit events per session in memory as maps of type, timestamp and details, and hands out
 * snapshots of them. Events without a session id go to a shared bucket. recordPlanEvent and
 * recordToolConfirmation build details and event types and pass them to record.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Keeps the audit events of each session (permission changes, confirmations, plan approvals, blocked tools).
 */
@Service
public class AuditTrailService {

    private static final Logger log = LoggerFactory.getLogger(AuditTrailService.class);
    private static final String NO_SESSION = "_global";

    /**
     * Each session's list is a plain ArrayList, so every read and write locks on the list itself.
     */
    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();

    public void record(String sessionId, String type, Map<String, ?> details) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("timestamp", System.currentTimeMillis());
        // Details are copied at record time; null gives an empty map.
        event.put("details", details != null ? new LinkedHashMap<>(details) : Map.of());
        List<Map<String, Object>> list = events.computeIfAbsent(sessionId != null ? sessionId : NO_SESSION,
                k -> new ArrayList<>());
        synchronized (list) {
            list.add(event);
        }
        log.info("[Audit] session={} type={} details={}", sessionId, type, details);
    }

    public void recordPlanEvent(String sessionId, String event, String planId) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("event", event);
        details.put("planId", planId);
        // The type is prefixed, so event approved is stored as plan_approved.
        record(sessionId, "plan_" + event, details);
    }

    public void recordToolConfirmation(String sessionId, String tool, String confirmationId, boolean approved) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("tool", tool);
        details.put("confirmationId", confirmationId);
        details.put("approved", approved);
        record(sessionId, approved ? "tool_approved" : "tool_rejected", details);
    }

    public List<Map<String, Object>> getEvents(String sessionId) {
        List<Map<String, Object>> list = events.get(sessionId != null ? sessionId : NO_SESSION);
        if (list == null) {
            return List.of();
        }
        synchronized (list) {
            // Returns an immutable snapshot; an unknown session gives an empty list.
            return List.copyOf(list);
        }
    }
}

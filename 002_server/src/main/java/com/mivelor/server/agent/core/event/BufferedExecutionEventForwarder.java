/*
 * Spring component that routes buffered execution events by type. Known execution types go through
 * emitCanonical, which emits the event and also applies it to session state through
 * SessionManager; plan_step_auto_skipped only updates session state, and all other types are only
 * emitted. Emitting enriches map payloads with session, response anchor and turn identifiers,
 * appends the event through AgentEventAppender and, when an EventRecorder bean exists with SSE
 * recording on, records the same event.
 */
package com.mivelor.server.agent.core.event;

import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BufferedExecutionEventForwarder {

    private final AgentEventAppender eventAppender;
    private final SessionManager sessionManager;
    /**
     * Optional field injection, so the forwarder works without a recorder; it stays null when
     * Spring has none to inject.
     */
    @Autowired(required = false)
    private EventRecorder eventRecorder;

    public BufferedExecutionEventForwarder(AgentEventAppender eventAppender, SessionManager sessionManager) {
        this.eventAppender = eventAppender;
        this.sessionManager = sessionManager;
    }

    public void forward(String sessionId, Map<String, Object> event) {
        if (sessionId == null || event == null) {
            return;
        }
        Object typeObj = event.get("type");
        // Events with a missing, non-string or blank type are dropped silently.
        if (!(typeObj instanceof String type) || type.isBlank()) {
            return;
        }
        Object data = event.get("data");
        switch (type) {
            case "thought", "tool_call", "tool_result", "complete" ->
                    emitCanonical(sessionId, type, asEventMap(data));
            case "step_start", "step_complete", "finish_deferred", "completion_guard_blocked",
                    "task_type_changed", "query_status", "error",
                    "plan_step_skipped_not_applicable", "plan_step_skipped_by_tool" ->
                    emitCanonical(sessionId, type, asEventMap(data));
            case "plan_step_auto_skipped" -> {
                if (sessionManager != null) sessionManager.applyExecutionEvent(sessionId, type, asEventMap(data));
            }
            // Plan events keep their raw data, which may be a non-map, and are not applied to
            // session state.
            case "plan_start", "plan", "checklist_updated" -> emit(sessionId, type, data);
            default -> emit(sessionId, type, data);
        }
    }

    public void emit(String sessionId, String type, Object data) {
        if (sessionId == null || type == null) {
            return;
        }
        Object enrichedData = enrich(sessionId, data);
        eventAppender.append(sessionId, type, enrichedData);
        if (eventRecorder != null && eventRecorder.isSseRecordingEnabled()) {
            Map<String, Object> recorded = new LinkedHashMap<>();
            recorded.put("type", type);
            recorded.put("data", enrichedData);
            eventRecorder.recordSseEvent(sessionId, recorded);
        }
    }

    public void emitCanonical(String sessionId, String type, Map<String, Object> data) {
        // Emits first, then applies the original map to session state; enrich works on a copy, so
        // applyExecutionEvent does not see the added identifiers.
        emit(sessionId, type, data);
        if (sessionId != null && sessionManager != null) {
            sessionManager.applyExecutionEvent(sessionId, type, data);
        }
    }

    @SuppressWarnings("unchecked")
    public Object enrich(String sessionId, Object data) {
        if (!(data instanceof Map<?, ?> rawData)) {
            return data;
        }
        Map<String, Object> enriched = new LinkedHashMap<>((Map<String, Object>) rawData);
        // putIfAbsent keeps any ids the payload already carries; messageId is set to the response
        // anchor id, and blank anchor or turn ids are skipped.
        enriched.putIfAbsent("sessionId", sessionId);
        Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
        if (session != null) {
            String responseAnchorId = session.getCurrentResponseAnchorId();
            if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                enriched.putIfAbsent("responseAnchorId", responseAnchorId);
                enriched.putIfAbsent("messageId", responseAnchorId);
            }
            String turnId = session.getCurrentTurnId();
            if (turnId != null && !turnId.isBlank()) {
                enriched.putIfAbsent("turnId", turnId);
            }
        }
        return enriched;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asEventMap(Object data) {
        if (data instanceof Map<?, ?> map) {
            return new LinkedHashMap<>((Map<String, Object>) map);
        }
        return new LinkedHashMap<>();
    }
}

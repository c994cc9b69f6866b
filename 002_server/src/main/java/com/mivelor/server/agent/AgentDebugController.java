/*
 * Serves recorded SSE events of an agent session for debugging through EventRecorder. replay-dump
 * refuses with 503 when recording is disabled and returns 404 when the session has no events.
 * Otherwise it writes the events as JSONL to a temporary file, reads the file back into memory,
 * deletes it, and returns the bytes as a download named after the session. replay-status reports
 * the recording flag and event count whether recording is on or not.
 */
package com.mivelor.server.agent;

import com.mivelor.server.agent.core.recording.EventRecorder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/agent/sessions")
public class AgentDebugController {

    private static final Logger log = LoggerFactory.getLogger(AgentDebugController.class);

    private final EventRecorder eventRecorder;

    public AgentDebugController(EventRecorder eventRecorder) {
        this.eventRecorder = eventRecorder;
    }

    @GetMapping("/{sessionId}/replay-dump")
    public ResponseEntity<?> getReplayDump(@PathVariable String sessionId) {
        // The recording flag is checked before any lookup, so a disabled recorder answers 503 with
        // a configuration hint instead of an empty 404.
        if (!eventRecorder.isSseRecordingEnabled()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("error", "SSE recording is disabled",
                                 "hint", "Set agent.debug.sse-recording.enabled=true in application.properties"));
        }

        List<Map<String, Object>> events = eventRecorder.getSseEvents(sessionId);
        // An unknown session and a session with no recorded events both produce 404.
        if (events.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        try {
            Path tempFile = Files.createTempFile("sse-replay-" + sessionId, ".jsonl");
            // The recorder writes the file, and the response is built from the file's contents
            // rather than from the in-memory list.
            eventRecorder.dumpSessionAsJsonl(sessionId, tempFile);

            byte[] content = Files.readAllBytes(tempFile);
            // The temp file is removed once its bytes are in memory. The response body is held
            // fully in memory, and its size fixes the Content-Length.
            Files.deleteIfExists(tempFile);

            String filename = sessionId + ".jsonl";
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + filename + "\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(content.length)
                    .body(content);
        } catch (IOException e) {
            log.error("[AgentDebugController] Failed to dump replay for session {}", sessionId, e);
            return ResponseEntity.internalServerError()
                    .body(Map.of("error", "Failed to generate JSONL dump: " + e.getMessage()));
        }
    }

    /**
     * Always returns 200, even when recording is disabled, so a client can poll it to learn
     * whether replay-dump will work.
     */
    @GetMapping("/{sessionId}/replay-status")
    public ResponseEntity<Map<String, Object>> getReplayStatus(@PathVariable String sessionId) {
        List<Map<String, Object>> events = eventRecorder.getSseEvents(sessionId);
        return ResponseEntity.ok(Map.of(
                "sessionId", sessionId,
                "recordingEnabled", eventRecorder.isSseRecordingEnabled(),
                "eventCount", events.size()
        ));
    }
}

/*
 * Runs agent sessions for an external bridge client and exposes them as runs. createRun tags a new
 * session with the bridge trigger type, and each turn, the first included, is submitted to the
 * agent executor. Events from a turn are handed to the forwarder, and clients read a run's events
 * back from the event buffer by seq number, either by polling getEvents or over an SSE stream. An
 * in-memory RunState per run holds the current turn's Future, which decides whether the run is
 * active, plus the highest acknowledged seq. Input, continuation and cancellation check that state
 * before starting or stopping a turn.
 */
package com.mivelor.server.openclaw;

import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * OpenClaw bridge runs. A run is an agent session created for OpenClaw (trigger type
 * {@code openclaw}); its events are the session's buffered agent events with their seq numbers.
 * Every method returns null for an unknown run, which the controller answers with 404.
 */
@Service
public class OpenClawBridgeService {

    private static final Logger log = LoggerFactory.getLogger(OpenClawBridgeService.class);

    static final String TRIGGER_TYPE = "openclaw";
    /**
     * 30 × 60,000 ms = 1,800,000 ms, or thirty minutes; when it expires, onTimeout unsubscribes
     * the stream from the buffer.
     */
    private static final long SSE_TIMEOUT_MS = 30 * 60_000L;
    /**
     * Event types after which a stream is completed; send checks every outgoing event against
     * them.
     */
    private static final Set<String> TERMINAL_EVENTS = Set.of("complete", "error", "cancelled");

    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;
    private final EventEmitterRegistry eventEmitterRegistry;
    private final BufferedExecutionEventForwarder eventForwarder;
    private final AgentEventBuffer eventBuffer;
    private final ExecutorService agentRequestExecutor;

    /** runId → the agent turn in flight and the last seq the client acknowledged. */
    private final Map<String, RunState> runs = new ConcurrentHashMap<>();

    /**
     * Kept only in memory, so after a restart every run reads as inactive and ackedSeq starts over
     * at -1.
     */
    private static final class RunState {
        volatile Future<?> turn;
        volatile long ackedSeq = -1;
    }

    public OpenClawBridgeService(SessionManager sessionManager, AgentEngine agentEngine,
                                 EventEmitterRegistry eventEmitterRegistry,
                                 BufferedExecutionEventForwarder eventForwarder,
                                 AgentEventBuffer eventBuffer,
                                 @Qualifier("agentRequestExecutor") ExecutorService agentRequestExecutor) {
        this.sessionManager = sessionManager;
        this.agentEngine = agentEngine;
        this.eventEmitterRegistry = eventEmitterRegistry;
        this.eventForwarder = eventForwarder;
        this.eventBuffer = eventBuffer;
        this.agentRequestExecutor = agentRequestExecutor;
    }

    public Map<String, Object> capabilities() {
        // LinkedHashMap keeps the keys in insertion order in the response.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bridge", "maxquery");
        out.put("version", 1);
        out.put("operations", List.of("runs", "events", "sse", "input", "continue", "cancel", "artifacts"));
        return out;
    }

    public Map<String, Object> createRun(String prompt, String title, List<String> domains) {
        // A null or blank title falls back to one derived from the prompt.
        Session session = sessionManager.createSession("agent",
                title != null && !title.isBlank() ? title : SessionManager.deriveSessionTitle(prompt));
        String runId = session.getId();
        // The trigger type is set before the turn starts, so runSession already recognizes the id.
        // Domains are set only when the list is non-empty and left untouched otherwise.
        sessionManager.applySessionMutation(runId, s -> {
            s.setTriggerType(TRIGGER_TYPE);
            if (domains != null && !domains.isEmpty()) {
                s.setSelectedDomains(domains);
            }
        });
        // A fresh RunState replaces any earlier one for this id before the turn is submitted.
        runs.put(runId, new RunState());
        startTurn(runId, prompt, title);
        log.info("[OpenClaw] Run created: runId={}", runId);
        return getRun(runId);
    }

    public Map<String, Object> getRun(String runId) {
        Session s = runSession(runId);
        if (s == null) {
            return null;
        }
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("runId", runId);
        run.put("title", s.getTitle());
        run.put("status", s.getStatus());
        run.put("runState", s.getRunState());
        // active comes from the in-memory turn Future, apart from the stored status and runState.
        run.put("active", isActive(runId));
        run.put("error", s.getError());
        run.put("selectedDomains", s.getSelectedDomains());
        run.put("pendingClarification", s.getPendingClarification());
        run.put("nextSeq", eventBuffer.getNextSeq(runId));
        // The newest non-blank assistant message, or null before the agent has replied.
        run.put("answer", lastAssistantText(runId));
        run.put("createdAt", s.getCreatedAt());
        run.put("updatedAt", s.getUpdatedAt());
        return run;
    }

    public Map<String, Object> getEvents(String runId, Long afterSeq, Long ack) {
        if (runSession(runId) == null) {
            return null;
        }
        // computeIfAbsent keeps ack tracking working for runs created before the last restart.
        RunState state = runs.computeIfAbsent(runId, k -> new RunState());
        // The acknowledged seq only moves forward, and a smaller or repeated ack is ignored. Acks
        // are recorded and echoed back; nothing here drops events at or below them.
        if (ack != null && ack > state.ackedSeq) {
            state.ackedSeq = ack;
        }
        // Example: after=5 reads from seq 6, and with no after value reading starts at seq 0.
        List<Map<String, Object>> events = eventBuffer.readSince(runId, fromSeq(afterSeq));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("runId", runId);
        out.put("events", events);
        out.put("nextSeq", eventBuffer.getNextSeq(runId));
        out.put("ackedSeq", state.ackedSeq);
        out.put("active", isActive(runId));
        out.put("status", sessionManager.getSession(runId).getStatus());
        return out;
    }

    /** Replays the events after {@code afterSeq}, then streams live ones until the run ends. */
    public SseEmitter openSseChannel(String runId, Long afterSeq) {
        if (runSession(runId) == null) {
            return null;
        }
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);
        int from = fromSeq(afterSeq);
        // One lock per stream makes the replay and the buffer's callback take turns, so sends
        // never interleave on the emitter.
        Object lock = new Object();
        // Starts one below the first wanted seq: with after=5 it is 5, and replay begins at 6.
        int[] lastSent = {from - 1};
        Runnable[] unsubscribe = new Runnable[1];
        // Subscribe before replaying so nothing falls between the two; seq numbers drop repeats.
        unsubscribe[0] = eventBuffer.subscribe(runId, event -> {
            synchronized (lock) {
                send(emitter, event, lastSent);
            }
        });
        // Each way the stream can end detaches the subscriber, so the buffer stops calling into a
        // closed emitter.
        emitter.onCompletion(() -> unsubscribe[0].run());
        emitter.onTimeout(() -> unsubscribe[0].run());
        emitter.onError(e -> unsubscribe[0].run());
        synchronized (lock) {
            for (Map<String, Object> event : eventBuffer.readSince(runId, from)) {
                send(emitter, event, lastSent);
            }
            // A run that has already finished gets its replay and is closed right away, instead of
            // staying open until the timeout.
            if (!isActive(runId)) {
                emitter.complete();
            }
        }
        return emitter;
    }

    private static void send(SseEmitter emitter, Map<String, Object> event, int[] lastSent) {
        // An event without a numeric seq is numbered one past the last one sent. Any seq at or
        // below lastSent is skipped, which drops events seen both in the replay and through the
        // live subscription.
        int seq = event.get("seq") instanceof Number n ? n.intValue() : lastSent[0] + 1;
        if (seq <= lastSent[0]) {
            return;
        }
        lastSent[0] = seq;
        try {
            // The SSE id is the seq, so a reconnecting client can pass the last id it saw as the
            // after value.
            emitter.send(SseEmitter.event().id(String.valueOf(seq))
                    .name(String.valueOf(event.getOrDefault("type", "message"))).data(event));
            // The terminal event is sent first, and the stream is completed after it.
            if (TERMINAL_EVENTS.contains(String.valueOf(event.get("type")))) {
                emitter.complete();
            }
        } catch (IOException | IllegalStateException e) {
            // A failed send, because the client is gone or the emitter has already completed, ends
            // the stream with that error.
            emitter.completeWithError(e);
        }
    }

    /**
     * Input while the agent loop runs is injected into it; otherwise an answer to a pending
     * clarification resolves it, and any other input starts the next turn.
     */
    public Map<String, Object> submitInput(String runId, Map<String, Object> request) {
        Session s = runSession(runId);
        if (s == null) {
            return null;
        }
        // "text" takes precedence, and "input" is read only when "text" is absent or null.
        // Non-string values become text through String.valueOf.
        Object raw = request.get("text") != null ? request.get("text") : request.get("input");
        String text = raw == null ? "" : String.valueOf(raw);
        if (text.isBlank()) {
            return Map.of("runId", runId, "accepted", false, "error", "text is required");
        }
        String mode;
        // Injection is tried first. If no loop is running or the engine declines the message, the
        // run must be idle before a new turn starts.
        if (agentEngine.hasActiveLoop(runId) && agentEngine.injectMessage(runId, text)) {
            mode = "injected";
        } else if (isActive(runId)) {
            return Map.of("runId", runId, "accepted", false, "error", "run is still active");
        } else {
            if (s.getPendingClarification() != null) {
                // The answer resolves the clarification and is then also sent as the prompt of the
                // new turn.
                sessionManager.resolveClarification(runId, text);
                mode = "clarification";
            } else {
                mode = "turn";
            }
            startTurn(runId, text, null);
        }
        return Map.of("runId", runId, "accepted", true, "mode", mode);
    }

    public Map<String, Object> continueRun(String runId, String prompt, List<String> domains) {
        if (runSession(runId) == null) {
            return null;
        }
        if (isActive(runId)) {
            return Map.of("runId", runId, "accepted", false, "error", "run is still active");
        }
        // Domains are replaced only when a non-empty list is given; null or empty keeps the
        // current selection.
        if (domains != null && !domains.isEmpty()) {
            sessionManager.applySessionMutation(runId, s -> s.setSelectedDomains(domains));
        }
        startTurn(runId, prompt, null);
        return getRun(runId);
    }

    public Map<String, Object> cancelRun(String runId) {
        if (runSession(runId) == null) {
            return null;
        }
        // Activity is read before interrupting, because the interrupt and the cancel can let the
        // Future finish, which would make the check report false.
        boolean wasActive = isActive(runId);
        // Stops a running loop through the engine and cancels the Future with interruption; a turn
        // still waiting in the executor queue never starts.
        agentEngine.interrupt(runId, "user_aborted");
        RunState state = runs.get(runId);
        if (state != null && state.turn != null) {
            state.turn.cancel(true);
        }
        if (wasActive) { // a finished run keeps the state it ended in
            sessionManager.applySessionMutation(runId, s -> {
                s.setStatus("cancelled");
                s.setRunState("cancelled");
            });
            // "cancelled" is one of TERMINAL_EVENTS, so an SSE stream that receives this event
            // completes.
            eventForwarder.emit(runId, "cancelled", Map.of("runId", runId));
        }
        log.info("[OpenClaw] Run cancelled: runId={}, wasActive={}", runId, wasActive);
        // cancelled and wasActive always carry the same value.
        return Map.of("runId", runId, "cancelled", wasActive, "wasActive", wasActive);
    }

    public Map<String, Object> getArtifacts(String runId) {
        Session s = runSession(runId);
        if (s == null) {
            return null;
        }
        List<Map<String, Object>> artifacts = s.getArtifactSummaries();
        // A null summary list is reported as empty.
        return Map.of("runId", runId, "artifacts", artifacts == null ? List.of() : artifacts);
    }

    // ---------------------------------------------------------------------

    private void startTurn(String runId, String prompt, String title) {
        // Reuses the run's state, so only the newest turn's Future is tracked, and submitting a
        // second turn replaces the first in isActive checks.
        RunState state = runs.computeIfAbsent(runId, k -> new RunState());
        state.turn = agentRequestExecutor.submit(() -> {
            try {
                // Session preparation, recording the user message and the agent call all run on
                // the executor thread, so the caller returns right away.
                sessionManager.prepareForDirectExecution(runId, prompt, title, null, "OpenClaw 运行中…");
                sessionManager.addMessage(runId, "user", prompt);
                // Each event passed to the callback during execute is forwarded under this runId.
                eventEmitterRegistry.runWithEmitter(runId,
                        event -> eventForwarder.forward(runId, event),
                        () -> agentEngine.execute(runId, prompt));
            } catch (Exception e) {
                // Any exception marks the session failed and emits an "error" event, which
                // completes open SSE streams. String.valueOf turns a null message into the text
                // "null" because Map.of rejects null values.
                log.error("[OpenClaw] Run failed: runId={}: {}", runId, e.getMessage(), e);
                sessionManager.applySessionMutation(runId, s -> {
                    s.setStatus("failed");
                    s.setRunState("failed");
                    s.setError(e.getMessage());
                });
                eventForwarder.emit(runId, "error", Map.of("message", String.valueOf(e.getMessage())));
            }
        });
    }

    /** {@code after=N} asks for the events after seq N; without it the stream starts at seq 0. */
    private static int fromSeq(Long afterSeq) {
        // Negative after values clamp to 0, so after=-1 and after=-7 both start at seq 0.
        return afterSeq == null ? 0 : (int) Math.max(0, afterSeq + 1);
    }

    private boolean isActive(String runId) {
        RunState state = runs.get(runId);
        // A run with no state or no submitted turn counts as idle, and a cancelled Future counts
        // as done.
        return state != null && state.turn != null && !state.turn.isDone();
    }

    /** The session behind a run, or null when the id is unknown or not an OpenClaw run. */
    private Session runSession(String runId) {
        if (runId == null) {
            return null;
        }
        Session s = sessionManager.getSession(runId);
        // Sessions of other trigger types are hidden, so bridge calls cannot read or change them.
        return s != null && TRIGGER_TYPE.equals(s.getTriggerType()) ? s : null;
    }

    private String lastAssistantText(String runId) {
        List<Map<String, Object>> messages = sessionManager.getMessages(runId);
        // Scans from newest to oldest and skips assistant messages whose content is blank or not a
        // String.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = messages.get(i);
            if ("assistant".equals(m.get("role")) && m.get("content") instanceof String c && !c.isBlank()) {
                return c;
            }
        }
        return null;
    }
}

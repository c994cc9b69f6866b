package com.mivelor.server.agent.core.compaction;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Per-session circuit breaker for the compaction + blob-dereference path.
 *
 * <p>When a session has failed ≥3 consecutive times, the breaker opens and further
 * attempts are refused.
 *
 * <p>Breaker is per-session (sessionId key) so that one bad session does not poison others.
 * State decays via a 5-minute reset window (after which the circuit self-closes).
 */
@Component
public class MessageCompactionCircuitBreaker {

    private static final int FAILURE_THRESHOLD = 3;
    private static final Duration RESET_AFTER = Duration.ofMinutes(5);

    /**
     * openedAt is set only once the threshold is crossed and cleared on reset; failures is atomic
     * because rounds may report concurrently.
     */
    private static final class State {
        final AtomicInteger failures = new AtomicInteger(0);
        volatile Instant openedAt = null;
    }

    private final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<>();

    /**
     * Returns whether compaction (incl. dereference) may proceed for this session.
     *
     * <p>If the breaker is (a) below threshold, or (b) has a reset window that has elapsed,
     * allow the attempt. Otherwise refuse.
     */
    public boolean isAvailable(String sessionId) {
        // A null session is never tracked and is always allowed.
        if (sessionId == null) return true;
        State s = states.get(sessionId);
        if (s == null) return true;
        if (s.failures.get() < FAILURE_THRESHOLD) return true;
        // Beyond threshold — check reset window.
        if (s.openedAt != null && Duration.between(s.openedAt, Instant.now()).compareTo(RESET_AFTER) > 0) {
            // Window elapsed — close the circuit so we can try again.
            s.failures.set(0);
            s.openedAt = null;
            return true;
        }
        return false;
    }

    /** Record a successful round; resets the session's failure count. */
    public void recordSuccess(String sessionId) {
        if (sessionId == null) return;
        State s = states.get(sessionId);
        // Success never creates state, so untracked sessions stay absent from the map.
        if (s == null) return;
        s.failures.set(0);
        s.openedAt = null;
    }

    /** Record a failed round; opens the breaker once the threshold is reached. */
    public void recordFailure(String sessionId) {
        if (sessionId == null) return;
        // Entries are never removed from the map, only reset.
        State s = states.computeIfAbsent(sessionId, k -> new State());
        int n = s.failures.incrementAndGet();
        // The open time is not moved forward by later failures while the circuit is already open.
        if (n >= FAILURE_THRESHOLD && s.openedAt == null) {
            s.openedAt = Instant.now();
        }
    }

    public int currentFailures(String sessionId) {
        if (sessionId == null) return 0;
        State s = states.get(sessionId);
        return s == null ? 0 : s.failures.get();
    }
}

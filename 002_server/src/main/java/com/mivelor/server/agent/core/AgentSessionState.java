package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.dto.ConversationRecord;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * AgentSessionState — Owns all per-session mutable state for the Agent core.
 *<p>
 * Each cache is session-id keyed and backed by a ConcurrentHashMap (or a
 * concurrent key set). External callers should go through the accessor
 * methods rather than touching the maps directly.
 *<p>
 * Invariant: no method on this class performs I/O, network calls, or blocks
 * on external services. Pure state manipulation only.
 */
@Component
public class AgentSessionState {

    /**
     * Per-session control handle for the currently active run; user messages
     * for the session are routed to it.
     */
    private final Map<String, AgentRuntimeControl> activeControls =
            new ConcurrentHashMap<>();

    // --- Checkpoints (temporary, per-session) ---
    private final Map<String, List<Checkpoint>> sessionCheckpoints =
            new ConcurrentHashMap<>();

    // --- Current AgentContext (checkpoint-restorable runtime reference) ---
    private final Map<String, AgentContext> sessionContexts =
            new ConcurrentHashMap<>();

    // --- ConversationRecord cache ---
    private final Map<String, ConversationRecord> currentConversations =
            new ConcurrentHashMap<>();

    // --- Per-session schema ---
    private final Map<String, Map<String, Map<String, Object>>> sessionSchemas =
            new ConcurrentHashMap<>();

    private final Map<String, AgentRuntimeControl> continuationControls =
            new ConcurrentHashMap<>();

    // =========================================================================
    // Active Control
    // =========================================================================

    public AgentRuntimeControl getActiveControl(String sessionId) {
        return activeControls.get(sessionId);
    }

    public void putActiveControl(String sessionId, AgentRuntimeControl control) {
        // Marks the control running after it becomes visible in the map, so a reader may briefly
        // see it before the mark.
        activeControls.put(sessionId, control);
        control.markRunning();
    }

    public AgentRuntimeControl putActiveControlIfAbsent(String sessionId,
                                                          AgentRuntimeControl control) {
        return activeControls.putIfAbsent(sessionId, control);
    }

    public boolean replaceActiveControl(String sessionId,
                                         AgentRuntimeControl expected,
                                         AgentRuntimeControl next) {
        return activeControls.replace(sessionId, expected, next);
    }

    public static final class SuccessorAlreadyReservedException
            extends IllegalStateException {
        public SuccessorAlreadyReservedException(String sessionId) {
            super("A successor loop is already reserved for session " + sessionId);
        }
    }

    /**
     * Installs the successor directly when no control is active; otherwise
     * reserves it on the current control. Returns the predecessor, or null
     * when the successor was installed directly. Throws
     * {@link SuccessorAlreadyReservedException} when the current control
     * refuses the reservation.
     */
    public AgentRuntimeControl reserveSuccessor(String sessionId,
                                                 AgentRuntimeControl successor) {
        AtomicReference<AgentRuntimeControl> predecessor = new AtomicReference<>();
        // compute runs atomically per key, so installing or reserving a successor cannot race with
        // completeActiveControl on the same session.
        activeControls.compute(sessionId, (key, current) -> {
            if (current == null) {
                return successor;
            }
            if (!current.reserveSuccessor(successor)) {
                // Throwing inside compute leaves the mapping unchanged and propagates to the
                // caller.
                throw new SuccessorAlreadyReservedException(sessionId);
            }
            predecessor.set(current);
            return current;
        });
        return predecessor.get();
    }

    public boolean completeActiveControl(String sessionId,
                                          AgentRuntimeControl control) {
        AtomicBoolean completed = new AtomicBoolean(false);
        activeControls.compute(sessionId, (key, current) -> {
            // Identity check: a stale control that is no longer current completes nothing and
            // leaves the map as is.
            if (current != control) {
                return current;
            }
            completed.set(true);
            AgentRuntimeControl next = control.successor();
            // Skips successors that already terminated so the map never holds a dead control; if
            // all are dead the entry is removed by returning null.
            while (next != null
                    && next.lifecycle() == AgentRuntimeControl.Lifecycle.TERMINATED) {
                next = next.successor();
            }
            return next;
        });
        // The control is marked terminated even when it was not the current one, and completion is
        // reported only via the return value.
        control.markTerminated();
        return completed.get();
    }

    public boolean routeUserMessage(String sessionId, String message) {
        AgentRuntimeControl control = activeControls.get(sessionId);
        return control != null && control.routeUserMessage(message);
    }

    public boolean isActiveControl(String sessionId,
                                    AgentRuntimeControl control) {
        return activeControls.get(sessionId) == control;
    }

    public boolean removeActiveControl(String sessionId,
                                        AgentRuntimeControl control) {
        boolean removed = activeControls.remove(sessionId, control);
        if (removed) {
            control.markTerminated();
        }
        return removed;
    }

    public boolean containsActiveControl(String sessionId) {
        return activeControls.containsKey(sessionId);
    }

    /** True when the active control is neither retiring nor terminated. */
    public boolean hasNonRetiringControl(String sessionId) {
        AgentRuntimeControl control = activeControls.get(sessionId);
        if (control == null) {
            return false;
        }
        // Locks the control so both lifecycle checks see one consistent state.
        synchronized (control) {
            AgentRuntimeControl.Lifecycle lifecycle = control.lifecycle();
            return lifecycle != AgentRuntimeControl.Lifecycle.RETIRING
                    && lifecycle != AgentRuntimeControl.Lifecycle.TERMINATED;
        }
    }

    // =========================================================================
    // Continuation Control (atomic reservation)
    // =========================================================================

    /**
     * Reserves a fresh continuation control iff no other continuation is
     * reserved for this session. Of two concurrent same-session calls exactly
     * one gets the control; the other gets null. The winner releases the
     * reservation through endContinuation.
     */
    public AgentRuntimeControl tryBeginContinuation(String sessionId) {
        if (sessionId == null) return null;
        // A fresh control is built on every call and discarded if another continuation already
        // holds the slot.
        AgentRuntimeControl control = AgentRuntimeControl.fresh();
        return continuationControls.putIfAbsent(sessionId, control) == null
                ? control : null;
    }

    public AgentRuntimeControl getContinuationControl(String sessionId) {
        return sessionId != null ? continuationControls.get(sessionId) : null;
    }

    /**
     * Releases the continuation reservation only if it is still held by the
     * given control.
     */
    public void endContinuation(String sessionId,
                                 AgentRuntimeControl control) {
        if (sessionId == null || control == null) {
            return;
        }
        // Two-argument remove releases only the caller's own reservation, never a newer one taken
        // after it ended.
        continuationControls.remove(sessionId, control);
    }

    // =========================================================================
    // Checkpoint management
    // =========================================================================

    public List<Checkpoint> getCheckpoints(String sessionId) {
        // The empty default is immutable; use addCheckpoint rather than adding to the returned
        // list.
        return sessionCheckpoints.getOrDefault(sessionId, Collections.emptyList());
    }

    public void addCheckpoint(String sessionId, Checkpoint cp) {
        // CopyOnWriteArrayList lets readers iterate while checkpoints are appended concurrently.
        sessionCheckpoints.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>()).add(cp);
    }

    /**
     * Returns the mutable checkpoint list for direct operations.
     * May return null when no checkpoints exist yet.
     */
    public List<Checkpoint> getCheckpointList(String sessionId) {
        return sessionCheckpoints.get(sessionId);
    }

    public void removeCheckpoints(String sessionId) {
        sessionCheckpoints.remove(sessionId);
    }

    public int estimateCheckpointStepIndex(String sessionId) {
        List<Checkpoint> existing = sessionCheckpoints.get(sessionId);
        // Step index of the last appended checkpoint, or 0 when the session has none.
        return existing != null && !existing.isEmpty()
                ? existing.get(existing.size() - 1).getStepIndex() : 0;
    }

    /**
     * Returns the id of the most recent checkpoint, or null when none exist.
     */
    public String getLastCheckpointId(String sessionId) {
        List<Checkpoint> cps = sessionCheckpoints.get(sessionId);
        return cps != null && !cps.isEmpty() ? cps.get(cps.size() - 1).getId() : null;
    }

    // =========================================================================
    // Session context (restoration cache)
    // =========================================================================

    public AgentContext getSessionContext(String sessionId) {
        return sessionContexts.get(sessionId);
    }

    public void putSessionContext(String sessionId, AgentContext ctx) {
        sessionContexts.put(sessionId, ctx);
    }

    public void removeSessionContext(String sessionId) {
        sessionContexts.remove(sessionId);
    }

    // =========================================================================
    // ConversationRecord cache
    // =========================================================================

    public ConversationRecord getConversation(String sessionId) {
        return currentConversations.get(sessionId);
    }

    public void putConversation(String sessionId, ConversationRecord conv) {
        currentConversations.put(sessionId, conv);
    }

    public void removeConversation(String sessionId) {
        currentConversations.remove(sessionId);
    }

    // =========================================================================
    // Per-session schemas
    // =========================================================================

    public Map<String, Map<String, Object>> getSessionSchemas(String sessionId) {
        return sessionSchemas.get(sessionId);
    }

    public Map<String, Map<String, Object>> computeSessionSchemas(String sessionId) {
        return sessionSchemas.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>());
    }

    public void removeSessionSchemas(String sessionId) {
        sessionSchemas.remove(sessionId);
    }

    // =========================================================================
    // Force-compaction flags
    // =========================================================================

    private final Set<String> forceCompactNextTurn = ConcurrentHashMap.newKeySet();

    public void requestForceCompact(String sessionId) {
        forceCompactNextTurn.add(sessionId);
    }

    /**
     * Returns true exactly once per forced-compaction request.
     * Uses {@link Set#remove} for atomic check-and-clear: the consumer that
     * observes the flag wins, and the flag is guaranteed to be cleared.
     */
    public boolean consumeForceCompact(String sessionId) {
        return forceCompactNextTurn.remove(sessionId);
    }

    // =========================================================================
    // Global cleanup (releases all session state)
    // =========================================================================

    public void evictAll(String sessionId) {
        // The active control is marked terminated, while a pending continuation is aborted, so
        // each holder sees its own shutdown signal.
        AgentRuntimeControl removedControl = activeControls.remove(sessionId);
        if (removedControl != null) {
            removedControl.markTerminated();
        }
        currentConversations.remove(sessionId);
        sessionContexts.remove(sessionId);
        sessionSchemas.remove(sessionId);
        sessionCheckpoints.remove(sessionId);
        AgentRuntimeControl pendingContinuation =
                continuationControls.remove(sessionId);
        if (pendingContinuation != null) {
            pendingContinuation.abort();
        }
        // Clearing the flag prevents a reused session id from inheriting a pending forced
        // compaction.
        forceCompactNextTurn.remove(sessionId);
    }
}

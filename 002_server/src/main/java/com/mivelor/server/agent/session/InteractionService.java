/*
 * Drives a session's confirmation, acceptance, scope-contract and resume state by changing fields
 * on Session objects obtained through injected callbacks. Most methods pass a Consumer to
 * mutateSessionFn and return the Session it gives back, moving runState, status and mode through
 * string values such as awaiting_tool_confirmation, executing, paused, awaiting_acceptance and
 * completed. applyApprovedScopeChange reads the session with getSessionFn, builds a new scope
 * contract from copies, and only then hands it to mutateSessionFn. The two consume methods instead
 * lock Session.stateLock themselves and call persistAndPublishFn only when they actually cleared a
 * value.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.contract.CompletionContractBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractionService {

    private static final Logger log = LoggerFactory.getLogger(InteractionService.class);

    private final Function<String, Session> getSessionFn;
    /**
     * Takes a session id and a change to apply; every method that alters state here goes through
     * it, except the two consume methods, which lock and publish themselves.
     */
    private final BiFunction<String, Consumer<Session>, Session> mutateSessionFn;
    private final PersistAndPublishFn persistAndPublishFn;

    public InteractionService(Function<String, Session> getSessionFn,
                              BiFunction<String, Consumer<Session>, Session> mutateSessionFn,
                              PersistAndPublishFn persistAndPublishFn) {
        this.getSessionFn = getSessionFn;
        this.mutateSessionFn = mutateSessionFn;
        this.persistAndPublishFn = persistAndPublishFn;
    }

    /**
     * The id is added at most once, so a repeated request does not leave a duplicate that would
     * need two resolves; the run state is set either way.
     */
    public Session addPendingConfirmation(String sessionId, String confirmationId) {
        return mutateSessionFn.apply(sessionId, session -> {
            List<String> ids = session.getPendingConfirmationIds();
            if (!ids.contains(confirmationId)) ids.add(confirmationId);
            session.setRunState("awaiting_tool_confirmation");
        });
    }

    public Session resolvePendingConfirmation(String sessionId, String confirmationId) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            // Execution resumes only when the last pending id is gone and the session is in one of
            // the three waiting states, e.g. with ids [a, b], resolving a leaves the state
            // unchanged.
            if (session.getPendingConfirmationIds().isEmpty()
                    && ("awaiting_tool_confirmation".equals(session.getRunState())
                    || "waiting_confirmation".equals(session.getRunState())
                    || "paused".equals(session.getRunState()))) {
                session.setRunState("executing");
            }
        });
    }

    public Session rejectPendingConfirmation(String sessionId, String confirmationId, String reason) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            // The session is paused only when no other confirmation is still pending; the reason
            // is recorded as a user message whether or not it pauses.
            if (session.getPendingConfirmationIds().isEmpty()) {
                session.setStatus("paused");
                session.setMode("act");
                session.setRunState("paused");
            }
            if (reason != null && !reason.isBlank()) {
                session.addMessage("user", "[confirmation_rejected] " + reason);
            }
        });
    }

    public Session applyApprovedScopeChange(String sessionId, Map<String, Object> confirmation) {
        Session s = getSessionFn.apply(sessionId);
        if (s == null || confirmation == null) return s;
        // Works on a copy of the contract and fresh list copies, so the session's stored contract
        // is untouched until the single replacement at the end.
        Map<String, Object> scope = s.getScopeContract() != null
                ? new LinkedHashMap<>(s.getScopeContract()) : new LinkedHashMap<>();

        List<String> tools = scope.get("allowedTools") instanceof List
                ? new ArrayList<>((List<String>) scope.get("allowedTools")) : new ArrayList<>();
        List<String> capabilities = scope.get("allowedCapabilities") instanceof List
                ? new ArrayList<>((List<String>) scope.get("allowedCapabilities")) : new ArrayList<>();
        List<String> actions = scope.get("allowedActions") instanceof List
                ? new ArrayList<>((List<String>) scope.get("allowedActions")) : new ArrayList<>();
        List<String> artifacts = scope.get("declaredArtifacts") instanceof List
                ? new ArrayList<>((List<String>) scope.get("declaredArtifacts")) : new ArrayList<>();
        List<String> forbidden = scope.get("forbiddenActions") instanceof List
                ? new ArrayList<>((List<String>) scope.get("forbiddenActions")) : new ArrayList<>();
        // A missing or non-numeric value counts as 0 for both the write limit and the current
        // write count.
        int maxWrites = scope.get("maxWriteOperations") instanceof Number
                ? ((Number) scope.get("maxWriteOperations")).intValue() : 0;
        int currentWriteCount = scope.get("_writeOpCount") instanceof Number
                ? ((Number) scope.get("_writeOpCount")).intValue() : 0;

        String tool = confirmation.get("tool") != null ? String.valueOf(confirmation.get("tool")) : null;
        Map<String, Object> args = confirmation.get("args") instanceof Map
                ? (Map<String, Object>) confirmation.get("args") : Collections.emptyMap();
        boolean approvedWriteExpansion = false;

        // The tool is appended only if the contract's own check does not already allow it, which
        // avoids duplicate entries and entries already covered by the existing list.
        if (tool != null && !tool.isBlank() && !CompletionContractBuilder
                .isToolAllowed(new LinkedHashSet<>(tools), tool)) {
            tools.add(tool);
        }
        if (tool != null) {
            // Approval overrides a prior prohibition: every forbidden entry equal to the tool name
            // is removed.
            forbidden.removeIf(tool::equals);
        }
        // Capability codes are resolved from both the tool and its arguments, so the same tool can
        // add different codes depending on args.
        if (tool != null && !tool.isBlank()
                && !CompletionContractBuilder
                .isCapabilityAllowed(new LinkedHashSet<>(capabilities), tool, args)) {
            capabilities.addAll(CompletionContractBuilder
                    .resolveCapabilityCodesForTool(tool, args));
        }
        if (confirmation.get("message") != null) {
            String action = String.valueOf(confirmation.get("message"));
            if (!action.isBlank()) actions.add(action);
        }
        // Each of these flags, or the saveReport tool, widens the contract and marks a write
        // expansion; file writes also declare a report artifact once.
        if (Boolean.TRUE.equals(args.get("allowFileWrite"))) {
            scope.put("allowFileWrite", true);
            if (!artifacts.contains("report")) artifacts.add("report");
            approvedWriteExpansion = true;
        }
        if (Boolean.TRUE.equals(args.get("allowSchemaMutation"))) {
            scope.put("allowSchemaMutation", true);
            approvedWriteExpansion = true;
        }
        if (Boolean.TRUE.equals(args.get("allowDataMutation")) || Boolean.TRUE.equals(args.get("mutatingSql"))) {
            scope.put("allowDataMutation", true);
            approvedWriteExpansion = true;
        }
        if ("saveReport".equals(tool)) {
            scope.put("allowFileWrite", true);
            if (!artifacts.contains("report")) artifacts.add("report");
            approvedWriteExpansion = true;
        }
        if ("generateChart".equals(tool)) {
            if (!artifacts.contains("chart")) artifacts.add("chart");
        }
        // Grants room for exactly one more write when needed, e.g. maxWrites 0 and _writeOpCount 2
        // gives 3; a higher existing limit such as 5 is kept.
        if (approvedWriteExpansion) {
            maxWrites = Math.max(maxWrites, currentWriteCount + 1);
        }

        scope.put("allowedTools", tools);
        scope.put("allowedCapabilities", capabilities);
        scope.put("allowedActions", actions);
        scope.put("declaredArtifacts", artifacts);
        scope.put("maxWriteOperations", maxWrites);
        scope.put("forbiddenActions", forbidden);
        // putIfAbsent keeps any true flags set above and only fills false where the key was never
        // present.
        scope.putIfAbsent("requiresApprovalOnScopeChange", true);
        scope.putIfAbsent("allowFileWrite", false);
        scope.putIfAbsent("allowSchemaMutation", false);
        scope.putIfAbsent("allowDataMutation", false);

        // Replaces the whole contract, so the value computed from the earlier read overwrites
        // whatever the session held at this moment.
        return mutateSessionFn.apply(sessionId, current -> current.setScopeContract(scope));
    }

    /**
     * Registers the id like a tool confirmation but moves the session into review mode, waiting on
     * the user to accept the result.
     */
    public Session setAwaitingAcceptance(String sessionId, String confirmationId) {
        return mutateSessionFn.apply(sessionId, session -> {
            List<String> ids = session.getPendingConfirmationIds();
            if (!ids.contains(confirmationId)) ids.add(confirmationId);
            session.setStatus("active");
            session.setMode("review");
            session.setRunState("awaiting_acceptance");
        });
    }

    /**
     * Acceptance completes the session regardless of any other pending ids.
     */
    public Session acceptResult(String sessionId, String confirmationId) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            session.setStatus("completed");
            session.setMode("review");
            session.setRunState("completed");
        });
    }

    /**
     * Unlike rejectPendingConfirmation, this pauses unconditionally and sets the plan approval
     * status to approved before returning to act mode.
     */
    public Session rejectAcceptance(String sessionId, String confirmationId, String reason) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            session.setStatus("paused");
            session.setMode("act");
            session.setRunState("paused");
            session.setPlanApprovalStatus("approved");
            if (reason != null && !reason.isBlank()) {
                session.addMessage("user", "[acceptance_rejected] " + reason);
            }
        });
    }

    /** Stores the checkpoint id to resume from and leaves the session paused in act mode. */
    public Session setResumeCheckpoint(String sessionId, String checkpointId) {
        // The session is marked active but with a paused run state; consumeResumeCheckpointId
        // later takes the id back out.
        return mutateSessionFn.apply(sessionId, session -> {
            session.setResumeCheckpointId(checkpointId);
            session.setStatus("active");
            session.setMode("act");
            session.setRunState("paused");
        });
    }

    /** Returns and clears resumeCheckpointId under the session's state lock. */
    public String consumeResumeCheckpointId(String sessionId) {
        // Locks and edits the Session directly rather than using mutateSessionFn; the persist call
        // runs only when an id was cleared, so a second call returns null without publishing.
        Session s = getSessionFn.apply(sessionId);
        if (s == null) return null;
        s.stateLock.lock();
        try {
            String checkpointId = s.getResumeCheckpointId();
            if (checkpointId != null) {
                s.setResumeCheckpointId(null);
                persistAndPublishFn.apply(s, SessionLifecycleEvent.Type.UPDATED, true);
            }
            return checkpointId;
        } finally {
            s.stateLock.unlock();
        }
    }

    /**
     * Read-and-clear the {@code planEditResumeIntent} flag under {@link Session#stateLock}.
     * The flag is one-shot.
     */
    public boolean consumePlanEditResumeIntent(String sessionId) {
        // Follows the same read-and-clear pattern as consumeResumeCheckpointId: only the first
        // call after the flag is set returns true and publishes an update.
        Session s = getSessionFn.apply(sessionId);
        if (s == null) return false;
        s.stateLock.lock();
        try {
            boolean intent = s.isPlanEditResumeIntent();
            if (intent) {
                s.setPlanEditResumeIntent(false);
                persistAndPublishFn.apply(s, SessionLifecycleEvent.Type.UPDATED, true);
            }
            return intent;
        } finally {
            s.stateLock.unlock();
        }
    }
}

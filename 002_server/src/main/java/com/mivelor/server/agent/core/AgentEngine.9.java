package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.HarnessEngine;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final SessionManager sessionManager;
    private final AgentSessionState state;
    private final CheckpointManager checkpointManager;
    private final ExecutionContextBuilder executionContextBuilder;
    private final PlanOptimizer planOptimizer;
    private final ChatService chatService;
    private AsyncQueryRegistry asyncQueryRegistry;

    private final Map<String, HarnessEngine> activeSdkEngines = new ConcurrentHashMap<>();
    private EventEmitterRegistry eventEmitterRegistry;

    /**
     * Resume execution from a checkpoint.
     */
    public AgentRuntimeResult resumeFromCheckpoint(String sessionId, String checkpointId) {
        currentEmitterOrWarn("resumeFromCheckpoint", sessionId);
        log.info("[AgentEngine] Resuming from checkpoint: {} for session: {}", checkpointId, sessionId);

        // Load checkpoint
        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
        if (checkpoint == null) {
            return AgentRuntimeResult.failure("Checkpoint not found: " + checkpointId, Collections.emptyList());
        }

        // Check if checkpoint is expired (24 hours)
        long age = System.currentTimeMillis() - checkpoint.getTimestamp();
        // 86400000 ms is 24 hours; a checkpoint exactly 24 hours old is still accepted, matching
        // the <= test in isCheckpointResumable.
        if (age > 86400000) {
            return AgentRuntimeResult.failure("Checkpoint expired: " + checkpointId, Collections.emptyList());
        }

        // Reuse any queued continuation control as the successor and reserve it behind the current run
        AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        AgentRuntimeControl successorControl = queuedControl != null ? queuedControl : AgentRuntimeControl.fresh();
        AgentRuntimeControl predecessorControl;
        boolean successorConsumed = false;
        try {
            // Reservation must happen before awaiting the predecessor; if another successor is
            // already reserved the resume is refused rather than queued, so at most one
            // continuation waits per session.
            predecessorControl = state.reserveSuccessor(sessionId, successorControl);
        } catch (AgentSessionState.SuccessorAlreadyReservedException busy) {
            log.info("[AgentEngine] Continuation already in flight; deferring resume: session={}", sessionId);
            return AgentRuntimeResult.failure(
                    "resume_in_progress: another continuation is executing",
                    Collections.emptyList()
            );
        }

        // From here until executeReserved takes over, every exit path (early failure return or
        // exception) must retire the successor in the finally block, or the session keeps a
        // reserved control that blocks later continuations.
        try {
            if (predecessorControl != null) {
                // Blocks until the previous run has fully terminated, so the restored context
                // written below cannot be overwritten by the predecessor's cleanup.
                predecessorControl.awaitTermination();
            }
            // Activation fails when the successor was aborted while waiting, for example by
            // interrupt, which aborts the pending continuation as well as the active control.
            if (!successorControl.tryActivate()) {
                String abortReason = successorControl.getAbortReason();
                return AgentRuntimeResult.failure(
                        abortReason == null || abortReason.isBlank() ? "user_aborted" : abortReason,
                        Collections.emptyList());
            }

            // Build resume context
            AgentContext context = executionContextBuilder != null
                    ? executionContextBuilder.buildResumeContext(sessionId)
                    : new AgentContext();

            // Restore goal from checkpoint
            context.setGoal(checkpoint.getGoal());

            // Restore plan from checkpoint snapshot
            ExecutionPlan restoredPlan = null;
            // A null or empty snapshot leaves the context without a plan rather than installing an
            // empty one.
            if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
                restoredPlan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
                if (restoredPlan != null) {
                    // The restored plan is marked executing so the loop treats it as a plan in
                    // progress, whatever status it had when saved.
                    restoredPlan.setStatus("executing");
                    context.setPlan(restoredPlan);
                }
            }

            // Restore completed steps
            context.put("restoredSteps", checkpoint.getCompletedSteps());
            context.put("resumedFromStep", checkpoint.getStepIndex());
            // resumePrepared tells the loop the context is already populated, so executeReserved
            // should reuse it instead of building a fresh one.
            context.put("resumePrepared", true);

            // Register the new context
            state.putSessionContext(sessionId, context);

            // Restore runtime session state from checkpoint
            checkpointManager.restoreSessionStateFromCheckpoint(sessionId, checkpoint, context);

            // Emit resumed event with full checkpoint state
            Map<String, Object> resumeEventData = new LinkedHashMap<>();
            resumeEventData.put("checkpointId", checkpointId);
            resumeEventData.put("stepIndex", checkpoint.getStepIndex());
            resumeEventData.put("goal", checkpoint.getGoal());
            resumeEventData.put("restoredStepCount", checkpoint.getCompletedSteps() != null
                    ? checkpoint.getCompletedSteps().size() : 0);
            resumeEventData.put("plan", restoredPlan != null ? restoredPlan.toMap() : null);
            resumeEventData.put("mode", checkpoint.getMode());
            resumeEventData.put("runState", checkpoint.getRunState());
            resumeEventData.put("hasPendingConfirmations",
                    checkpoint.getPendingConfirmationIds() != null && !checkpoint.getPendingConfirmationIds().isEmpty());
            resumeEventData.put("checklistItemCount", checkpoint.getChecklistSnapshot() != null
                    ? checkpoint.getChecklistSnapshot().size() : 0);
            resumeEventData.put("hasScopeContract", checkpoint.getScopeContractSnapshot() != null);
            // The resumed event goes out before the pending confirmations and checklist, so
            // listeners see the restored plan and step index first.
            eventEmitterRegistry.emit("resumed", resumeEventData);

            // Re-emit pending confirmation events
            if (checkpoint.getPendingConfirmations() != null && !checkpoint.getPendingConfirmations().isEmpty()) {
                for (Map<String, Object> confirmation : checkpoint.getPendingConfirmations()) {
                    // Confirmations saved without a string "type" are emitted as
                    // tool_confirmation_required.
                    String confirmationType = confirmation.get("type") instanceof String
                            ? (String) confirmation.get("type") : "tool_confirmation_required";
                    eventEmitterRegistry.emit(confirmationType, confirmation);
                }
            }

            // Re-emit the restored checklist
            if (checkpoint.getChecklistSnapshot() != null && !checkpoint.getChecklistSnapshot().isEmpty()) {
                eventEmitterRegistry.emit("checklist_restored", Map.of("checklist", checkpoint.getChecklistSnapshot()));
            }

            // Guards against the successor having been replaced or retired during the restore
            // steps; throwing here lets the finally block retire it instead of running an orphaned
            // control.
            if (!state.isActiveControl(sessionId, successorControl)) {
                throw new IllegalStateException("Checkpoint successor was not activated for session " + sessionId);
            }
            // Ownership of the successor passes to executeReserved, which becomes responsible for
            // retiring it, so the finally block must skip retirement.
            successorConsumed = true;
            return executeReserved(sessionId, checkpoint.getGoal(), null, successorControl);
        } finally {
            if (!successorConsumed) {
                retireControl(sessionId, successorControl);
            }
        }
    }

    /**
     * Resume execution from a checkpoint, passing resumeInput to the loop as user feedback.
     */
    public AgentRuntimeResult resumeFromCheckpoint(String sessionId, String checkpointId, String resumeInput) {
        currentEmitterOrWarn("resumeFromCheckpoint", sessionId);
        log.info("[AgentEngine] Resuming from checkpoint: {} for session: {} with resumeInput", checkpointId, sessionId);

        // Load checkpoint
        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
        if (checkpoint == null) {
            return AgentRuntimeResult.failure("Checkpoint not found: " + checkpointId, Collections.emptyList());
        }

        // Check if checkpoint is expired (24 hours)
        long age = System.currentTimeMillis() - checkpoint.getTimestamp();
        if (age > 86400000) {
            return AgentRuntimeResult.failure("Checkpoint expired: " + checkpointId, Collections.emptyList());
        }

        // Reuse any queued continuation control as the successor and reserve it behind the current run
        AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        AgentRuntimeControl successorControl = queuedControl != null ? queuedControl : AgentRuntimeControl.fresh();
        AgentRuntimeControl predecessorControl;
        boolean successorConsumed = false;
        try {
            predecessorControl = state.reserveSuccessor(sessionId, successorControl);
        } catch (AgentSessionState.SuccessorAlreadyReservedException busy) {
            log.info("[AgentEngine] Continuation already in flight; deferring resume: session={}", sessionId);
            return AgentRuntimeResult.failure(
                    "resume_in_progress: another continuation is executing",
                    Collections.emptyList()
            );
        }

        try {
            if (predecessorControl != null) {
                predecessorControl.awaitTermination();
            }
            if (!successorControl.tryActivate()) {
                String abortReason = successorControl.getAbortReason();
                return AgentRuntimeResult.failure(
                        abortReason == null || abortReason.isBlank() ? "user_aborted" : abortReason,
                        Collections.emptyList());
            }

            // Build resume context
            AgentContext context = executionContextBuilder != null
                    ? executionContextBuilder.buildResumeContext(sessionId)
                    : new AgentContext();

            // Restore goal from checkpoint
            context.setGoal(checkpoint.getGoal());

            // Add resumeInput to context for loop to consume
            if (resumeInput != null && !resumeInput.isBlank()) {
                context.setUserFeedback(resumeInput);
                log.info("[AgentEngine] Set resumeInput for session: {}", sessionId);
            }

            // Restore plan from checkpoint snapshot
            ExecutionPlan restoredPlan = null;
            if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
                restoredPlan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
                if (restoredPlan != null) {
                    restoredPlan.setStatus("executing");
                    context.setPlan(restoredPlan);
                }
            }

            // Restore completed steps
            context.put("restoredSteps", checkpoint.getCompletedSteps());
            context.put("resumedFromStep", checkpoint.getStepIndex());
            context.put("resumePrepared", true);

            // Register the new context
            state.putSessionContext(sessionId, context);

            // Restore runtime session state from checkpoint
            checkpointManager.restoreSessionStateFromCheckpoint(sessionId, checkpoint, context);

            // Emit resumed event with full checkpoint state
            Map<String, Object> resumeEventData = new LinkedHashMap<>();
            resumeEventData.put("checkpointId", checkpointId);
            resumeEventData.put("stepIndex", checkpoint.getStepIndex());
            resumeEventData.put("goal", checkpoint.getGoal());
            resumeEventData.put("restoredStepCount", checkpoint.getCompletedSteps() != null
                    ? checkpoint.getCompletedSteps().size() : 0);
            resumeEventData.put("plan", restoredPlan != null ? restoredPlan.toMap() : null);
            resumeEventData.put("mode", checkpoint.getMode());
            resumeEventData.put("runState", checkpoint.getRunState());
            resumeEventData.put("hasPendingConfirmations",
                    checkpoint.getPendingConfirmationIds() != null && !checkpoint.getPendingConfirmationIds().isEmpty());
            resumeEventData.put("checklistItemCount", checkpoint.getChecklistSnapshot() != null
                    ? checkpoint.getChecklistSnapshot().size() : 0);
            resumeEventData.put("hasScopeContract", checkpoint.getScopeContractSnapshot() != null);
            // Unlike the flag above, the raw resumeInput is sent even when null or blank.
            resumeEventData.put("resumeInput", resumeInput);
            eventEmitterRegistry.emit("resumed", resumeEventData);

            // Re-emit pending confirmation events
            if (checkpoint.getPendingConfirmations() != null && !checkpoint.getPendingConfirmations().isEmpty()) {
                for (Map<String, Object> confirmation : checkpoint.getPendingConfirmations()) {
                    String confirmationType = confirmation.get("type") instanceof String
                            ? (String) confirmation.get("type") : "tool_confirmation_required";
                    eventEmitterRegistry.emit(confirmationType, confirmation);
                }
            }

            // Re-emit the restored checklist
            if (checkpoint.getChecklistSnapshot() != null && !checkpoint.getChecklistSnapshot().isEmpty()) {
                eventEmitterRegistry.emit("checklist_restored", Map.of("checklist", checkpoint.getChecklistSnapshot()));
            }

            if (!state.isActiveControl(sessionId, successorControl)) {
                throw new IllegalStateException("Checkpoint successor was not activated for session " + sessionId);
            }
            successorConsumed = true;
            return executeReserved(sessionId, checkpoint.getGoal(), null, successorControl);
        } finally {
            if (!successorConsumed) {
                retireControl(sessionId, successorControl);
            }
        }
    }

    /**
     * Check if a checkpoint is resumable
     */
    public boolean isCheckpointResumable(String checkpointId) {
        // A missing manager or a blank id counts as not resumable rather than an error.
        if (checkpointManager == null || checkpointId == null || checkpointId.isBlank()) {
            return false;
        }
        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
        // Uses the same 24 hour limit as resumeFromCheckpoint, so a true result here matches the
        // expiry test there at the time of the call.
        return checkpoint != null && System.currentTimeMillis() - checkpoint.getTimestamp() <= 86400000;
    }

    /**
     * Get all checkpoints for a session
     */
    public List<Map<String, Object>> getCheckpoints(String sessionId) {
        return checkpointManager != null ? checkpointManager.getCheckpoints(sessionId) : List.of();
    }

    /**
     * Regenerate an execution plan for an existing session based on previous feedback.
     * Uses the current session goal and context to generate a new plan.
     *
     * @param sessionId The session to replan
     * @return New execution plan, or null if replanning failed
     */
    public ExecutionPlan replan(String sessionId) {
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("replan", sessionId);

        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            log.warn("[AgentEngine] Cannot replan: session not found: {}", sessionId);
            return null;
        }

        String goal = session.getGoal();
        if (goal == null || goal.isBlank()) {
            log.warn("[AgentEngine] Cannot replan: no goal in session: {}", sessionId);
            return null;
        }

        // Get previous feedback from session metadata if available
        String rejectionReason = "";
        List<String> feedbackPoints = List.of();
        Map<String, Object> bridgeMetadata = session.getBridgeMetadata();
        // Both lookups are type-checked; a non-Map replanContext or non-List feedbackPoints is
        // ignored and the defaults stay.
        if (bridgeMetadata != null && bridgeMetadata.get("replanContext") instanceof Map) {
            Map<String, Object> replanContext = (Map<String, Object>) bridgeMetadata.get("replanContext");
            rejectionReason = (String) replanContext.getOrDefault("rejectionReason", "");
            if (replanContext.get("feedbackPoints") instanceof List) {
                feedbackPoints = (List<String>) replanContext.get("feedbackPoints");
            }
        }

        log.info("[AgentEngine] Replanning for session: {}, reason: {}, feedback: {}", sessionId, rejectionReason, feedbackPoints);

        // Build enhanced goal with feedback context
        String enhancedGoal = goal;
        if (rejectionReason != null && !rejectionReason.isBlank()) {
            // Feedback is appended to the goal in Chinese text for the planner; with reason "too
            // slow" and points [a, b] the goal gains "\n\n用户反馈: too slow" then "\n需要关注的问题: a; b".
            enhancedGoal = goal + "\n\n用户反馈: " + rejectionReason;
        }
        if (feedbackPoints != null && !feedbackPoints.isEmpty()) {
            enhancedGoal = enhancedGoal + "\n需要关注的问题: " + String.join("; ", feedbackPoints);
        }

        // Emit replanning started event
        eventEmitterRegistry.emit("replan_started", Map.of(
                "reason", rejectionReason != null ? rejectionReason : "",
                "feedbackPoints", feedbackPoints != null ? feedbackPoints : List.of()
        ));

        try {
            // Create new plan with enhanced goal
            AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
            context.setGoal(enhancedGoal);

            ExecutionPlan newPlan = createDraftPlan(context, enhancedGoal, eventEmitter);
            if (newPlan == null) {
                // The fallback may also return null, in which case nothing is stored or emitted
                // and null is returned.
                newPlan = fallbackPlanUnlessNoneDeclared(enhancedGoal, context);
            }

            if (newPlan != null) {
                // Store the new plan in session draft
                sessionManager.setDraftPlan(sessionId, newPlan, session.getChecklist());

                // Emit the new plan
                planOptimizer.emitPlanSteps(eventEmitter, newPlan);

                log.info("[AgentEngine] Replan completed for session: {}", sessionId);
            }

            return newPlan;

        } catch (Exception e) {
            log.error("[AgentEngine] Replan failed for session: {}", sessionId, e);
            // Falls back to the exception class name because Map.of rejects a null value.
            String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            eventEmitterRegistry.emit("replan_failed", Map.of("error", errorMessage));
            return null;
        }
    }

    public void evictSessionRuntimeState(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        state.evictAll(sessionId);
    }

    /**
     * Process a follow-up user message in an existing session via the chat service.
     */
    public String chat(String sessionId, String message) {
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("chat", sessionId);
        // Without a chat service the caller gets a fixed Chinese prompt to configure the AI API
        // instead of an error.
        return chatService != null
                ? chatService.chat(sessionId, message, eventEmitter, null)
                : "请先在设置中配置 AI API。";
    }

    /**
     * Follow-up chat with a pre-resolved {@link FastRequestRouter.FastRouteDecision}.
     */
    public String chat(String sessionId, String message,
                       FastRequestRouter.FastRouteDecision preResolved) {
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("chat", sessionId);
        return chatService != null
                ? chatService.chat(sessionId, message, eventEmitter, preResolved)
                : "请先在设置中配置 AI API。";
    }

    public void interrupt(String sessionId) {
        interrupt(sessionId, null);
    }

    public void interrupt(String sessionId, String reason) {
        AgentRuntimeControl control = state.getActiveControl(sessionId);
        // Both the running control and a queued continuation are aborted, so an interrupt also
        // stops a resume that is still waiting for the predecessor to finish.
        AgentRuntimeControl pendingContinuation = state.getContinuationControl(sessionId);
        if (control != null) {
            if (reason != null && !reason.isBlank()) {
                control.abortWithReason(reason);
            } else {
                control.abort();
            }
        }
        // Skips the second abort when the continuation and the active control are the same object.
        if (pendingContinuation != null && pendingContinuation != control) {
            if (reason != null && !reason.isBlank()) {
                pendingContinuation.abortWithReason(reason);
            } else {
                pendingContinuation.abort();
            }
        }
        if (control != null || pendingContinuation != null) {
            if (reason != null && !reason.isBlank()) {
                log.info("[AgentEngine] Interrupted session: {} reason={}", sessionId, reason);
            } else {
                log.info("[AgentEngine] Interrupted session: {}", sessionId);
            }
        }
        // Also cancel the SDK engine running for this session
        HarnessEngine sdk = activeSdkEngines != null ? activeSdkEngines.get(sessionId) : null;
        if (sdk != null) {
            sdk.cancel(sessionId);
        }
        // Cancel all async queries registered for this session
        if (asyncQueryRegistry != null && sessionId != null) {
            // Only a positive count is logged; zero cancelled queries is silent.
            int n = asyncQueryRegistry.cancelAll(sessionId);
            if (n > 0) {
                log.info("[AgentEngine] interrupt: cancelled {} async queries for session {}", n, sessionId);
            }
        }
    }

    /**
     * Interrupts the session unless its deliverable tracker reports the answer as ready,
     * in which case the turn is left to drain. Falls back to a hard interrupt when the
     * session has no context.
     */
    public void softInterruptIfDeliverableReady(String sessionId, String fallbackReason) {
        AgentContext ctx = state.getSessionContext(sessionId);
        if (ctx == null) {
            log.warn("[AgentEngine] softInterruptIfDeliverableReady: no context for session {}, falling back to hard interrupt", sessionId);
            interrupt(sessionId, fallbackReason);
            return;
        }
        DeliverableTracker tracker = ctx.getDeliverableTracker();
        // When the answer is already ready the turn is left to finish so the deliverable is not
        // lost; otherwise this acts as a hard interrupt.
        if (tracker != null && tracker.isAnswerReady()) {
            log.info("[AgentEngine] softInterruptIfDeliverableReady: send_failure but answer ready, letting turn drain (session={}, reason={})",
                    sessionId, fallbackReason);
            return;
        }
        interrupt(sessionId, fallbackReason);
    }

    /**
     * Check if a session has an active execution loop
     */
    public boolean hasActiveLoop(String sessionId) {
        return state.containsActiveControl(sessionId);
    }

    /**
     * Check if a session has a currently registered loop that has not entered
     * terminal cleanup.
     */
    public boolean hasNonRetiringLoop(String sessionId) {
        return state.hasNonRetiringControl(sessionId);
    }

    /**
     * Reserve the successor control behind the currently active run.
     */
    public AgentRuntimeControl tryBeginContinuation(String sessionId) {
        return state.tryBeginContinuation(sessionId);
    }

    public void endContinuation(String sessionId, AgentRuntimeControl control) {
        state.endContinuation(sessionId, control);
    }

    /**
     * Request the running agent loop to pause for a plan edit.
     * No-op if no active control exists for the session.
     */
    public void requestPauseForPlanEdit(String sessionId) {
        AgentRuntimeControl control = state.getActiveControl(sessionId);
        if (control != null) {
            control.requestPause();
            log.info("[AgentEngine] Pause requested for plan edit, session: {}", sessionId);
        } else {
            log.warn("[AgentEngine] No active control for pause request, session: {}", sessionId);
        }
    }

    /**
     * Inject a user message into the active agent loop (steering).
     * Returns true if the message was routed to a running or queued continuation.
     */
    public boolean injectMessage(String sessionId, String message) {
        boolean routed = routeUserMessageToActiveRun(sessionId, message);
        if (routed) {
            log.info("[AgentEngine] Routed user message to active/successor control: {}", sessionId);
        } else {
            log.warn("[AgentEngine] No accepting control for session: {}", sessionId);
        }
        return routed;
    }

    private boolean routeUserMessageToActiveRun(String sessionId, String message) {
        AgentRuntimeControl control = state.getActiveControl(sessionId);
        if (control == null) {
            return false;
        }
        // Locks the control so its lifecycle and successor cannot change between the check and the
        // routing below.
        synchronized (control) {
            // SDK steering is only tried while the run is RUNNING with no successor reserved; once
            // a continuation is queued, messages go to the control so the successor picks them up.
            if (control.lifecycle() == AgentRuntimeControl.Lifecycle.RUNNING
                    && control.successor() == null) {
                HarnessEngine sdk = activeSdkEngines.get(sessionId);
                // If steering is refused or no SDK engine is registered, the message falls through
                // to the control's own queue.
                if (sdk != null && sdk.steer(sessionId, "Studio", "[User Steering] " + message)) {
                    return true;
                }
            }
            return control.routeUserMessage(message);
        }
    }

    private void retireControl(String sessionId, AgentRuntimeControl control) {
        // Marks the control retiring first, so hasNonRetiringLoop reports false while pending
        // messages are drained.
        control.beginRetiring();
        try {
            drainAndPersistPendingMessages(sessionId, control, eventEmitterRegistry);
        } finally {
            // The active control is cleared even when draining throws, so the session is never
            // left holding a retired control.
            state.completeActiveControl(sessionId, control);
        }
    }

}

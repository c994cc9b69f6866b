package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.session.RunOutcome;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.completion.CompletionEvaluationInput;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.ActionExecutor;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.runtime.ActionExecutorToolDispatcher;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.StatusEmittingDispatcher;
import com.mivelor.server.agent.core.runtime.StudioAsyncObservationSupplier;
import com.mivelor.server.agent.core.runtime.StudioCodingOutcomeAcknowledger;
import com.mivelor.server.agent.core.runtime.StudioCompletionRunPolicy;
import com.mivelor.server.agent.core.runtime.StudioPlannedToolBatchSupplier;
import com.mivelor.server.agent.core.runtime.StudioProtocolLlmClient;
import com.mivelor.server.agent.core.runtime.StudioSdkAgentDef;
import com.mivelor.server.agent.core.runtime.StudioSdkEventBridge;
import com.mivelor.server.agent.core.runtime.StudioSdkHistoryPreparer;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.core.runtime.StudioSdkReasoningBackfillObserver;
import com.mivelor.server.agent.core.runtime.StudioSdkRequestContextSupplier;
import com.mivelor.server.agent.core.runtime.StudioSdkTerminationException;
import com.mivelor.server.agent.core.runtime.StudioSdkTurnMetrics;
import com.mivelor.server.agent.core.runtime.StudioSdkWatchdog;
import com.mivelor.server.agent.core.runtime.StudioToolBatchExecutor;
import com.mivelor.server.agent.core.runtime.StudioToolDispatcher;
import com.mivelor.server.agent.core.session.SessionStateSaver;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.skills.builtin.DeepResearchSkill;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.workspace.WorkspaceService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AgentEngine — runs agent turns on the SDK harness engine.
 */
@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final WorkspaceService workspaceService;
    private final PromptManager promptManager;
    private final IntermediateStore intermediateStore;
    private final AgentAdvancedConfig advancedConfig;
    private final AgentRunMetricsService metricsService;

    private final AgentSessionState state;

    private final CheckpointManager checkpointManager;

    // --- Studio SDK Loop Wiring ---
    @Autowired(required = false)
    private StudioSdkMessageStore studioSdkMessageStore;
    @Autowired(required = false)
    private CodingJobService codingJobService;
    private final SessionStateSaver sessionStateSaver;
    private AsyncQueryRegistry asyncQueryRegistry;
    private ActionExecutorToolDispatcher actionExecutorToolDispatcher;
    @Autowired(required = false)
    private AgentLoopProtocol studioAgentProtocol;
    @Autowired(required = false)
    private PendingPlanActionFactory pendingPlanActionFactory;
    @Autowired(required = false)
    private MessageCompactionService studioCompactionService;

    // --- Engines of runs in progress, keyed by session id ---
    private final Map<String, HarnessEngine> activeSdkEngines = new ConcurrentHashMap<>();
    private MessageStore messageStore;


    /**
     * Result of a runtime-only loop run (no completion evaluation).
     */
    private static final class RuntimeOutcome {
        final AgentRuntimeResult result;
        final CompletionEvaluationInput input;

        RuntimeOutcome(AgentRuntimeResult result, CompletionEvaluationInput input) {
            this.result = result;
            this.input = input;
        }
    }

    /** Remove the async query entries of a session. */
    private void cleanupAsyncQueries(String sessionId, AgentContext context) {
        if (asyncQueryRegistry == null || sessionId == null) return;
        // Cancel running queries and remove their receipts, then persist the recovery snapshot.
        int removed = asyncQueryRegistry.cleanupSession(sessionId,
                () -> {
                    DeepResearchSkill.refreshReceipts(context, asyncQueryRegistry);
                    if (sessionStateSaver != null) {
                        sessionStateSaver.saveRecoverySnapshot(sessionId, context);
                    }
                });
        // Logged only when entries were actually removed.
        if (removed > 0) {
            log.info("[AgentEngine] cleaned up {} async query entries for session {}", removed, sessionId);
        }
    }

    /**
     * Runs one turn on the SDK harness engine and maps its outcome to a runtime result
     * plus the input for completion evaluation.
     */
    private RuntimeOutcome executeViaSdk(
            String sessionId,
            AgentContext context,
            String goal,
            java.util.function.Consumer<Map<String, Object>> eventEmitter,
            int[] stepCounter,
            ActionExecutor actionExecutor,
            AgentRuntimeControl runtimeControl,
            boolean continuation) {

        // A completion guard is required; the dispatcher also emits tool status events.
        if (actionExecutor.getCompletionGuard() == null) {
            throw new IllegalStateException("Studio SDK run has no per-session completion guard");
        }
        StudioToolDispatcher dispatcher = new StatusEmittingDispatcher(
                actionExecutorToolDispatcher.newDispatcher(actionExecutor), eventEmitter);
        StudioSdkTurnMetrics turnMetrics =
                new StudioSdkTurnMetrics(sessionId, metricsService, eventEmitter);

        // Tool batch executor reporting each completed batch to the turn metrics
        StudioToolBatchExecutor batchExecutor = new StudioToolBatchExecutor(
                dispatcher, context, turnMetrics::onToolBatchCompleted);

        // Tool schemas are rebuilt from the context on every call
        java.util.function.Supplier<List<LoopRequest.ToolSchema>> toolSchemaSupplier =
                () -> buildToolSchemas(context);
        // Stored so code holding only the context can rebuild tool schemas later in the run.
        if (context != null) {
            context.put("__toolSchemaRefresher",
                    (java.util.function.Supplier<List>) toolSchemaSupplier::get);
        }

        // Bridge: committed messages and early tool results → SSE events.
        java.util.Map<String, ContentBlock.ToolUse> pendingToolUses = new java.util.concurrent.ConcurrentHashMap<>();
        // Shared mutable state for the bridge callbacks; the one-element arrays and concurrent
        // collections let lambdas update it across calls.
        long[] turnState = new long[]{-1L, 0L};
        java.util.Set<String> emittedEarly = java.util.concurrent.ConcurrentHashMap.newKeySet();
        java.util.function.Consumer<Message> committed = msg -> bridgeMessageToSse(
                msg, sessionId, goal, eventEmitter, stepCounter, context,
                pendingToolUses, turnState, emittedEarly);
        java.util.function.BiConsumer<Message, Integer> early = (msg, idx) -> bridgeToolResultEarly(
                msg, idx, sessionId, eventEmitter, stepCounter, context,
                pendingToolUses, emittedEarly);
        StudioSdkEventBridge bridge = new StudioSdkEventBridge(
                studioSdkMessageStore, sessionId, committed, early);
        StudioSdkRequestContextSupplier requestContext = new StudioSdkRequestContextSupplier(
                context, promptManager, buildAgentConfig(context),
                () -> !toolSchemaSupplier.get().isEmpty());

        // LLM client speaking the Studio protocol
        StudioSdkHistoryPreparer historyPreparer = new StudioSdkHistoryPreparer(
                sessionId, studioCompactionService, intermediateStore, state,
                metricsService, eventEmitter);
        StudioCodingOutcomeAcknowledger outcomeAcknowledger =
                new StudioCodingOutcomeAcknowledger(turnMetrics, context, codingJobService);
        StudioProtocolLlmClient llmClient = new StudioProtocolLlmClient(
                studioAgentProtocol, toolSchemaSupplier,
                requestContext, historyPreparer, outcomeAcknowledger);
        // Defaults of 400,000 context tokens and 16,384 output tokens apply only when no advanced
        // config is wired.
        int contextLimit = advancedConfig != null ? advancedConfig.getContextLengthTokens() : 400_000;
        int outputLimit = advancedConfig != null ? advancedConfig.getDefaultMaxOutputTokens() : 16_384;
        Model model = Model.of("studio", "main", new ModelLimit(contextLimit, null, outputLimit));

        HarnessEngine sdk = HarnessEngine.builder()
                .llmClient(llmClient)
                .model(model)
                .messageStore(studioSdkMessageStore)
                .workDir(workspaceService.getWorkspaceRootPath())
                .build();

        java.util.function.Supplier<List<com.aliyun.odps.agentic.model.MessagePart.ToolCallPart>> completionPlanBatch =
                pendingPlanActionFactory != null
                        ? new StudioPlannedToolBatchSupplier(pendingPlanActionFactory, context)
                        : List::of;
        java.util.function.Supplier<List<String>> completionObservations = asyncQueryRegistry != null
                ? new StudioAsyncObservationSupplier(asyncQueryRegistry, sessionId)
                : List::of;

        // Without config a run allows 50 steps, each up to 600,000 ms (10 minutes).
        int maxSteps = advancedConfig != null ? advancedConfig.getMaxSteps() : 50;
        long stepTimeoutMs = advancedConfig != null ? advancedConfig.getStepTimeoutMs() : 600_000L;
        StudioSdkWatchdog watchdog =
                new StudioSdkWatchdog(context, maxSteps, stepTimeoutMs, eventEmitter);

        // A fresh turn drops the steps kept from a previous confirmation; a continuation keeps
        // them so completion evaluation sees steps from both halves of the turn.
        if (!continuation) {
            context.remove("confirmationExecutionSteps");
            context.remove("confirmationExecutionTurnId");
        }
        java.util.function.Supplier<List<? extends AgentStep>> completionExecutedSteps =
                () -> combineConfirmationExecutionSteps(context, batchExecutor.executedSteps());
        StudioCompletionRunPolicy completionPolicy = new StudioCompletionRunPolicy(
                actionExecutor.getCompletionGuard(), context, completionExecutedSteps,
                completionPlanBatch, completionObservations, runtimeControl, watchdog,
                eventEmitter);
        // Lets the history preparer hide reminders that the completion policy has already
        // resolved, before they reach the model.
        historyPreparer.setShadowFilter(completionPolicy::retractResolvedReminder);
        List<Map<String, Object>> checklist = context.get("checklist") instanceof List<?>
                ? (List<Map<String, Object>>) context.get("checklist") : null;
        // Build the tool schemas once before the system prompt is rendered
        toolSchemaSupplier.get();
        ActiveToolSet activeSet = context.get("activeToolSet") instanceof ActiveToolSet
                ? (ActiveToolSet) context.get("activeToolSet")
                : null;
        String systemPrompt = promptManager.buildActSystemPrompt(
                context, checklist, context.getOutputStyle(), activeSet).getPlainText();

        StudioSdkAgentDef agent = new StudioSdkAgentDef(
                systemPrompt,
                toolSchemaSupplier,
                batchExecutor,
                completionPolicy,
                maxSteps);

        String[] finishReason = new String[]{null};
        StudioSdkReasoningBackfillObserver reasoningObserver =
                new StudioSdkReasoningBackfillObserver(context);
        HarnessEngine.AgentEventConsumer consumer = evt -> {
            // Backfill reasoning before the bridge handles the event.
            reasoningObserver.accept(evt);
            // Defer the final answer while the run is being finalized, has reached
            // the step limit, or has persisted an assistant message without tool calls.
            boolean exhaustionFinalization = watchdog.finalization() != null;
            // The BeforeLLMCall that reaches maxSteps is the last call allowed, so its answer is
            // held back for finalization like the other two cases.
            boolean stepLimitExhaustion = evt instanceof AgentEvent.BeforeLLMCall call
                    && call.step() >= agent.getMaxSteps();
            // An assistant message ending for a reason other than "tool-calls" or "unknown" and
            // carrying no tool call is treated as the final answer.
            boolean seenFinalAssistantText = evt instanceof AgentEvent.MessagePersisted persisted
                    && persisted.message().role() == Role.ASSISTANT
                    && persisted.message().finish() != null
                    && !"tool-calls".equals(persisted.message().finish())
                    && !"unknown".equals(persisted.message().finish())
                    && persisted.message().parts().stream()
                    .noneMatch(MessagePart.ToolCallPart.class::isInstance);
            // Deferral must happen before bridge.accept so the event being handled is already
            // covered by it.
            if (exhaustionFinalization || stepLimitExhaustion || seenFinalAssistantText) {
                bridge.deferFinalAnswer();
            }
            bridge.accept(evt);
            // Recorded after bridging; the last Finished event wins and drives the stop-reason
            // mapping below.
            if (evt instanceof AgentEvent.Finished f) {
                finishReason[0] = f.reason();
            }
        };

        try {
            studioSdkMessageStore.setProjectionEnricher(sessionId,
                    msg -> enrichMessageBlocks(msg, context, pendingToolUses));
            List<com.aliyun.odps.agentic.model.Message> persistedMessages =
                    studioSdkMessageStore.getMessages(sessionId);
            com.aliyun.odps.agentic.model.Session odpsSession =
                    new com.aliyun.odps.agentic.model.Session(sessionId, "Studio");

            // Attached images go first; a new turn also carries the goal text.
            List<com.aliyun.odps.agentic.model.MessagePart> userParts = new ArrayList<>();
            for (ContentBlock.Image img : context.consumeAttachedImages()) {
                userParts.add(new com.aliyun.odps.agentic.model.MessagePart.ImageReferencePart(
                        img.fileId(), img.normalizedPath(), img.mediaType(),
                        img.sha256(), img.width(), img.height()));
            }
            String sdkGoal = goal != null ? goal : "";
            // A continuation with no persisted history is still treated as a new turn, because
            // there is nothing to resume; only then is the goal text sent.
            boolean newTurn = !continuation || persistedMessages.isEmpty();
            if (newTurn) {
                userParts.add(new com.aliyun.odps.agentic.model.MessagePart.TextPart(sdkGoal));
            }
            // Registered just before the run starts and removed in finally, so the map holds an
            // engine only while its run is in progress.
            activeSdkEngines.put(sessionId, sdk);
            // Resume without parts when nothing was attached, so a continuation does not append an
            // empty user message.
            RunOutcome outcome = newTurn
                    ? sdk.runUntilPause(odpsSession, agent, userParts, consumer)
                    : userParts.isEmpty()
                        ? sdk.resumeUntilPause(odpsSession, agent, consumer)
                        : sdk.resumeUntilPause(odpsSession, agent, userParts, consumer);
            // Confirmation steps are kept only when the run suspends with a non-blank turn id; any
            // other outcome clears them so the next run does not merge stale steps.
            if (outcome.suspended()
                    && context.get("turnId") instanceof String turnId
                    && !turnId.isBlank()) {
                context.put("confirmationExecutionSteps", completionExecutedSteps.get());
                context.put("confirmationExecutionTurnId", turnId);
            } else {
                context.remove("confirmationExecutionSteps");
                context.remove("confirmationExecutionTurnId");
            }

            // An aborted run fails with the abort reason.
            if (runtimeControl.isAborted()) {
                String reason = runtimeControl.getAbortReason();
                // A blank or missing abort reason becomes "user_aborted".
                return new RuntimeOutcome(
                        AgentRuntimeResult.failure(reason != null && !reason.isBlank() ? reason : "user_aborted",
                                Collections.emptyList()),
                        CompletionEvaluationInput.fromMessages(Collections.emptyList(), null));
            }

            // A suspended run saves its recovery snapshot and checkpoint first.
            if (outcome.suspended()) {
                if (sessionStateSaver != null) sessionStateSaver.saveRecoverySnapshot(sessionId, context);
                if (checkpointManager != null) {
                    checkpointManager.flushOnEndTurn(sessionId, context.getGoal(), stepCounter[0], context);
                }
            }

            String finalText = outcome.message() != null ? outcome.message().getTextContent() : "";
            // A suspended run reports either waiting_confirmation or analysis_wait.
            if (outcome.suspended()) {
                if (outcome.message() != null) bridge.publishFinalAnswer(outcome.message());
                String suspendReason = outcome.suspendReason();
                // Any suspend reason starting with "waiting_confirmation" maps to that wire
                // reason; every other reason, including null, maps to "analysis_wait".
                String wireReason = suspendReason != null && suspendReason.startsWith("waiting_confirmation")
                        ? "waiting_confirmation"
                        : "analysis_wait";
                if (eventEmitter != null) {
                    AgentEventEmitter.emit(eventEmitter, "agent_suspended",
                            Map.of("reason", wireReason, "payload", finalText));
                }
                return new RuntimeOutcome(
                        AgentRuntimeResult.suspended(suspendReason, finalText),
                        CompletionEvaluationInput.fromMessages(Collections.emptyList(), null));
            }

            // Map SDK finish reasons to runtime stop reasons.
            String sdkStopReason = "max-steps".equals(finishReason[0])
                    ? "max_turns_exhausted"
                    : "completion-policy-rejected-max-steps".equals(finishReason[0])
                    ? "finish_policy_exhausted"
                    : watchdog.finalization() != null
                        && watchdog.finalization().reason().equals(finishReason[0])
                        ? finishReason[0]
                        : null;

            // A stopped run gets a stop notice on its answer and a stop receipt.
            if (sdkStopReason != null) {
                if (outcome.message() != null) {
                    com.aliyun.odps.agentic.model.Message notice =
                            completionPolicy.withStopNotice(outcome.message(), sdkStopReason);
                    // The store is updated only when withStopNotice returned a new message; an
                    // unchanged reference means no notice was added.
                    if (notice != outcome.message()) {
                        studioSdkMessageStore.updateMessage(sessionId, notice);
                    }
                    finalText = notice.getTextContent();
                    bridge.publishFinalAnswer(notice);
                }
                // Keyed by session and turn id so repeated handling of the same turn writes the
                // receipt once.
                studioSdkMessageStore.appendSystemMessageOnce(
                        sessionId, "runtime-stop:" + sessionId + ":" + context.get("turnId"),
                        completionPolicy.stoppedRunReceipt(sdkStopReason));
            } else if (outcome.message() != null) {
                bridge.publishFinalAnswer(outcome.message());
            }

            // Completion input is built from the full stored history after the stop notice and
            // receipt have been written, so it includes them.
            List<Message> messages = messageStore.loadAll(sessionId);
            CompletionEvaluationInput completionInput =
                    CompletionEvaluationInput.fromMessages(messages, finalText);
            // These checks repeat the stop-reason mapping above to choose the result type;
            // "max-steps" yields max-iterations with error "max_turns_exhausted", the policy limit
            // yields a failure.
            if ("max-steps".equals(finishReason[0])) {
                AgentRuntimeResult result = AgentRuntimeResult.maxIterationsReached(
                        finalText, Collections.emptyList());
                result.setError("max_turns_exhausted");
                return new RuntimeOutcome(result, completionInput);
            }
            if ("completion-policy-rejected-max-steps".equals(finishReason[0])) {
                return new RuntimeOutcome(
                        AgentRuntimeResult.failure("finish_policy_exhausted",
                                Collections.emptyList()),
                        completionInput);
            }
            if (watchdog.finalization() != null
                    && watchdog.finalization().reason().equals(finishReason[0])) {
                AgentRuntimeResult result = AgentRuntimeResult.failure(
                        finishReason[0], Collections.emptyList());
                // A watchdog stop is a failure that still carries the final text as both result
                // and partial result.
                result.setResult(finalText);
                result.setPartialResult(finalText);
                return new RuntimeOutcome(result, completionInput);
            }

            return new RuntimeOutcome(
                    AgentRuntimeResult.success(finalText, Collections.emptyList()),
                    completionInput);
        } catch (RuntimeException ex) {
            // Computed once before other handling so logging, failure code and error detail all
            // use the same view of the exception.
            boolean localInterruption = FailoverLLMClient.isLocalInterruption(ex);
            log.error("[AgentEngine] SDK main run failed for session={}", sessionId, ex);
            if (checkpointManager != null) {
                // Checkpoint flush failures are only logged, so they cannot hide the original run
                // failure.
                try { checkpointManager.flushOnEndTurn(sessionId, context.getGoal(), stepCounter[0], context); }
                catch (Exception e) { log.warn("[AgentEngine] Checkpoint flush after SDK exception failed: {}", e.getMessage()); }
            }
            String reason = resolveSdkFailureCode(
                    runtimeControl.isAborted(), runtimeControl.getAbortReason(),
                    ex, localInterruption);
            AgentRuntimeResult result = AgentRuntimeResult.failure(reason, Collections.emptyList());
            if (ex instanceof StudioSdkTerminationException terminal) {
                // Only the policy- or reminder-exhaustion codes, outside a local interruption or
                // abort, produce a final answer with a stop notice and receipt.
                boolean finalAnswer = !localInterruption && !runtimeControl.isAborted()
                        && ("finish_policy_exhausted".equals(terminal.code())
                            || "end_turn_reminder_exhausted".equals(terminal.code()));
                // For input_context_exhausted the exception detail is shown instead of a partial
                // answer; other codes show nothing.
                String terminalText = "input_context_exhausted".equals(reason)
                        ? terminal.detail()
                        : finalAnswer
                            ? terminal.partialAnswer()
                            : null;
                if (terminalText != null && !terminalText.isBlank()) {
                    com.aliyun.odps.agentic.model.Message terminalMessage =
                            new com.aliyun.odps.agentic.model.Message(
                                    UUID.randomUUID().toString(), sessionId,
                                    com.aliyun.odps.agentic.model.Role.ASSISTANT,
                                    List.of(new MessagePart.TextPart(terminalText)));
                    if (finalAnswer) {
                        terminalText = completionPolicy.withStopNotice(
                                terminalMessage, terminal.code()).getTextContent();
                        // Rebuilt with the same id so the stored message is replaced rather than
                        // duplicated.
                        terminalMessage = new com.aliyun.odps.agentic.model.Message(
                                terminalMessage.id(), sessionId,
                                com.aliyun.odps.agentic.model.Role.ASSISTANT,
                                List.of(new MessagePart.TextPart(terminalText)));
                    }
                    terminalText = terminalMessage.getTextContent();
                    result.setResult(terminalText);
                    result.setPartialResult(terminalText);
                    // If storing fails, the text is still sent as an assistant_text event so the
                    // client sees it.
                    try {
                        studioSdkMessageStore.updateMessage(sessionId, terminalMessage);
                        bridge.publishFinalAnswer(terminalMessage);
                    } catch (RuntimeException storeFailure) {
                        log.warn("[AgentEngine] Could not persist SDK terminal text: code={}, exceptionType={}",
                                terminal.code(), storeFailure.getClass().getSimpleName());
                        AgentEventEmitter.emit(eventEmitter, "assistant_text",
                                Map.of("content", terminalText));
                    }
                }
                if (finalAnswer) {
                    // A failed receipt write is only logged; the failure result is still returned.
                    try {
                        studioSdkMessageStore.appendSystemMessageOnce(
                                sessionId,
                                "runtime-stop:" + sessionId + ":"
                                        + context.get("turnId"),
                                completionPolicy.stoppedRunReceipt(terminal.code()));
                    } catch (RuntimeException storeFailure) {
                        log.warn("[AgentEngine] Could not persist SDK stop receipt: code={}, exceptionType={}",
                                terminal.code(), storeFailure.getClass().getSimpleName());
                    }
                }
            }
            // Local interruptions skip OpenAPI error detail and failure classification.
            if (!localInterruption) {
                BuiltinMaxComputeLLMClient.BuiltinAIOpenApiException openApi =
                        BuiltinMaxComputeLLMClient.findOpenApiException(ex);
                if (openApi != null) {
                    result.setErrorDetail(new LinkedHashMap<>(
                            BuiltinMaxComputeLLMClient.frontendErrorPayload(ex, openApi.getMessage())));
                }
                applyFailureClassification(result, ex);
            }
            // Completion input has no history on failure, only the result text, which is null
            // unless terminal text was set.
            return new RuntimeOutcome(result,
                    CompletionEvaluationInput.fromMessages(Collections.emptyList(), result.getResult()));
        } finally {
            // The two-argument remove drops the entry only while it still maps to this run's
            // engine, so a later run of the same session that already registered its own engine is
            // not unregistered here.
            activeSdkEngines.remove(sessionId, sdk);
            // Cleared in finally so the enricher, which closes over this run's context and pending
            // tool uses, never outlives the run, even when it fails.
            studioSdkMessageStore.setProjectionEnricher(sessionId, null);
            sdk.shutdown();
        }
    }


}

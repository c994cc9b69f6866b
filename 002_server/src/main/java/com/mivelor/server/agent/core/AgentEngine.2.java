package com.mivelor.server.agent.core;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.completion.CompletionEvaluationInput;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.execution.ActionExecutorFactory;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.hooks.HookRegistry;
import com.mivelor.server.agent.core.intent.StepListDetector;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.runtime.ActionExecutorToolDispatcher;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.core.runtime.TerminationCodeTranslator;
import com.mivelor.server.agent.core.session.SessionStateSaver;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionTitleService;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.dto.ConversationRecord;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    /**
     * Optional probe asking whether coding-job ids are still tracked live;
     * installed on execution contexts that have none of their own.
     */
    private BiPredicate<String, List<String>> codingJobLiveProbe;

    /**
     * Optional probe asking whether import-task ids are still live; mirrors
     * {@link #codingJobLiveProbe}.
     */
    private BiPredicate<String, List<String>> importTaskLiveProbe;

    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;

    /**
     * Optional delegate that generates a session title; may be absent.
     */
    @Autowired(required = false)
    private SessionTitleService sessionTitleService;
    private final AgentAdvancedConfig advancedConfig;
    private final AgentRulesConfig rulesConfig;
    private final AgentRunMetricsService metricsService;
    private final AgentFeatureFlags featureFlags;
    private final AgentSessionState state;
    private final CheckpointManager checkpointManager;
    @Autowired(required = false)
    private StudioSdkMessageStore studioSdkMessageStore;
    private final EventRecorder eventRecorder;
    private final ExecutionContextBuilder executionContextBuilder;
    private final ChecklistSyncService checklistSyncService;
    private final SessionStateSaver sessionStateSaver;
    private final PlanOptimizer planOptimizer;
    private final ChatService chatService;
    private AsyncQueryRegistry asyncQueryRegistry;
    /**
     * Optional registry of OS-level background processes; exited ones are
     * reaped when a run ends.
     */
    private BackgroundProcessRegistry backgroundProcessRegistry;

    // Hooks backbone, handed to the action executor assembly; may be null.
    private HookRegistry hookRegistry;

    /**
     * Tool-call dispatcher; required by the SDK execution path.
     */
    private ActionExecutorToolDispatcher actionExecutorToolDispatcher;

    @Autowired(required = false)
    private AgentLoopProtocol studioAgentProtocol;

    @Autowired(required = false)
    private MessageCompactionService studioCompactionService;

    private EventEmitterRegistry eventEmitterRegistry;

    private ActionExecutorFactory actionExecutorFactory;

    /** Message store required by the SDK path. */
    private MessageStore messageStore;

    /** Result of a runtime run paired with its completion-evaluation input. */
    private static final class RuntimeOutcome {
        final AgentRuntimeResult result;
        final CompletionEvaluationInput input;
        RuntimeOutcome(AgentRuntimeResult result, CompletionEvaluationInput input) {
            this.result = result;
            this.input = input;
        }
    }

    /**
     * Runs one agent turn for a session end to end: resolves the turn id, builds the execution
     * context, plans, runs the SDK loop and emits exactly one terminal outcome. A run either
     * returns early (planning failure, suspension, plan-edit pause) or emits "complete". The
     * finally block always finishes metrics, drops the conversation record, restores the emitter
     * binding and reaps exited background processes.
     */
    private AgentRuntimeResult executeOwned(String sessionId, String goal, String explicitTurnId,
                                             AgentRuntimeControl runtimeControl,
                                             boolean continuation) {
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("execute", sessionId);

        log.info("[AgentEngine] Starting execution for session: {}, goalLength={}, goalSummary={}",
            sessionId, goal != null ? goal.length() : 0,
            goal != null ? goal.substring(0, Math.min(50, goal.length())) : "");
        metricsService.startSession(sessionId);

        // turnId：优先使用调用方传入的 turnId；否则沿用 session 字段；都为空时用
        // nextTurnId() 分配一个。setCurrentTurnId 推进字段指向最新 turn。
        Session session = sessionManager.getSession(sessionId);
        String turnId;
        if (explicitTurnId != null && !explicitTurnId.isBlank()) {
            turnId = explicitTurnId;
            if (session != null) session.setCurrentTurnId(turnId);
            log.info("[AgentEngine] Turn from caller: turnId={}, session={}", turnId, sessionId);
        } else if (session != null && session.getCurrentTurnId() != null
                && !session.getCurrentTurnId().isBlank()) {
            turnId = session.getCurrentTurnId();
            log.info("[AgentEngine] Turn resumed from session field: turnId={}, session={}", turnId, sessionId);
        } else {
            // Without a session, the id is derived from wall-clock milliseconds. Two fallback
            // allocations in the same millisecond would produce the same id.
            turnId = session != null ? session.nextTurnId() : "turn-" + System.currentTimeMillis();
            if (session != null) session.setCurrentTurnId(turnId);
            log.info("[AgentEngine] Turn allocated (fallback): turnId={}, session={}", turnId, sessionId);
        }

        // 新 turn 到达：清除上一回合用户拒绝确认的标记
        if (goal != null && !goal.isBlank() && session != null && session.isUserDeniedConfirmation()) {
            sessionManager.applySessionMutation(sessionId, s -> s.setUserDeniedConfirmation(false));
        }

        ConversationRecord conversation = initConversationRecord(sessionId, goal);
        state.putConversation(sessionId, conversation);

        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
        if (context != null && context.getLiveCodingJobProbe() == null) {
            context.setLiveCodingJobProbe(this.codingJobLiveProbe);
        }
        if (context != null && context.getLiveImportTaskProbe() == null) {
            context.setLiveImportTaskProbe(this.importTaskLiveProbe);
        }

        // 续跑入口（continuation=true）且 goal 为空时回填 session.getGoal()；
        // 非续跑路径保持原 goal。
        context.setGoal(continuation && (goal == null || goal.isBlank()) && session != null
            ? session.getGoal() : goal);
        context.setSessionType(session != null ? session.getType() : "agent");
        if ("multi_agent".equals(context.getSessionType()) && !context.isReasoningActive()) {
            context.initReasoning();
        }
        // 新轮/换轮复位确认门续跑数据；同一 turn 的续跑保留。
        if (!continuation || !Objects.equals(context.get("turnId"), turnId)) {
            context.remove("confirmationExecutionSteps");
            context.remove("confirmationExecutionTurnId");
        }
        context.put("turnId", turnId);

        // 执行起点 wall-clock，用于 complete 事件的 startedAt。
        context.put("executionStartMs", Long.valueOf(System.currentTimeMillis()));

        // 编排型 skill 的 slash 命令激活：入口尽早识别。非编排或未注册 skill 的 slash 不激活。
        if (goal != null && goal.trim().startsWith("/")) {
            String trimmedGoal = goal.trim();
            int firstSpace = trimmedGoal.indexOf(' ');
            // Example: "/report sales q3" gives slashName "report" and trailing goal "sales q3".
            // For a lone "/report", indexOf returns -1 and the whole remainder becomes the name.
            // For "/", the name is empty and nothing is activated.
            String slashName = firstSpace > 0
                ? trimmedGoal.substring(1, firstSpace) : trimmedGoal.substring(1);
            if (!slashName.isEmpty() && skillRegistry != null && skillRegistry.hasSkill(slashName)) {
                Skill slashSkill = (Skill) skillRegistry.getSkill(slashName);
                if (slashSkill != null && slashSkill.isOrchestration()) {
                    context.put("activatedToolSkill", slashName);
                    // slash 后的参数作为 goal
                    if (firstSpace > 0) {
                        String trailing = trimmedGoal.substring(firstSpace + 1).trim();
                        if (!trailing.isEmpty()) {
                            context.setGoal(trailing);
                        }
                    }
                    // 升级 session 到 multi_agent
                    if (session != null && !"multi_agent".equals(session.getType())) {
                        session.upgradeType("multi_agent");
                        log.info("[AgentEngine] Auto-upgraded session to multi_agent for /{}: {}",
                            slashName, sessionId);
                    }
                    context.setSessionType("multi_agent");
                    if (!context.isReasoningActive()) {
                        context.initReasoning();
                    }
                    log.info("[AgentEngine] Slash-tool activation: {} (orchestration), "
                        + "contextGoal='{}' for session: {}",
                        slashName, context.getGoal() != null
                            ? context.getGoal().substring(
                                0, Math.min(80, context.getGoal().length()))
                            : "", sessionId);
                }
            }
        }

        // Re-detect step-list intent from the goal and record it on the context.
        try {
            StepListDetector.Result stepListResult = StepListDetector.detect(goal);
            if (stepListResult.stepListDetected()) {
                // Slash-activated tool skills suppress stepListDetected even if StepListDetector is true
                if (context.get("activatedToolSkill") != null) {
                    log.info("[AgentEngine] Slash-activated tool: suppressing stepListDetected for session: {}", sessionId);
                } else {
                    context.put("stepListDetected", true);
                    context.put("stepListReason", stepListResult.reason());
                    context.put("stepListMarkerCount", stepListResult.markerCount());
                    log.info("[AgentEngine] StepListDetector triggered on execute() context: "
                        + "reason={}, markers={}, session={}",
                        stepListResult.reason(), stepListResult.markerCount(), sessionId);
                }
            }
        } catch (Exception e) {
            log.warn("[AgentEngine] StepListDetector re-detection failed (non-fatal): {}", e.getMessage());
        }

        applySimpleQueryFastPathIfEligible(goal, context, eventEmitter);

        refreshExecutionContractAndProgress(context, eventEmitter, true);

        state.putSessionContext(sessionId, context);

        // Capture latest user feedback from a paused session
        if (session != null && "paused".equals(session.getRunState())) {
            String latestFeedback = extractLatestUserFeedback(session.getMessages());
            if (latestFeedback != null && !latestFeedback.isBlank()) {
                context.setUserFeedback(latestFeedback);
                log.info("[AgentEngine] Restored paused-session user feedback for session: {}", sessionId);
            }
        }

        Map<String, Map<String, Object>> previousSchemas = state.getSessionSchemas(sessionId);
        if (previousSchemas != null && !previousSchemas.isEmpty()) {
            context.put("previousSchemas", previousSchemas);
            log.info("[AgentEngine] Injected {} table schema(s) for session: {}",
                previousSchemas.size(), sessionId);
        }

        // Inject the earlier-turn archive manifest, when there is one.
        String archiveManifest = buildSessionArchiveManifest(sessionId);
        if (archiveManifest != null && !archiveManifest.isBlank()) {
            context.put("archiveManifest", archiveManifest);
        }

        eventEmitterRegistry.emit("plan_start", Collections.singletonMap("goal", goal));

        try {
            resolveExecutablePlan(sessionId, goal, context, session, conversation, eventEmitter);
        } catch (RuntimeException planEx) {
            // Only aborted runs and non-recoverable planning failures become a failure event with
            // cleanup. Any other RuntimeException propagates to the caller, after the finally-free
            // setup above has already stored the context and conversation.
            if (runtimeControl.isAborted() || PlanGenerator.isNonRecoverableFailure(planEx)) {
                log.error("[AgentEngine] Planning-phase LLM call failed (non-recoverable) for session={}",
                    sessionId, planEx);
                return emitPlanPhaseFailureAndCleanup(sessionId, runtimeControl, planEx, context);
            }
            throw planEx;
        }

        AgentFeatureFlags effectiveFlags = chatService != null
            ? chatService.mergeSessionFeatureFlags(sessionId, featureFlags)
            : featureFlags;
        // Async queries take effect only when the registry is present and the rules enable them.
        // Otherwise the await-all wait is 0 and the executor receives no registry.
        long asyncAwaitAllMs = (asyncQueryRegistry != null && rulesConfig != null && rulesConfig.isAsyncQueryEnabled())
            ? rulesConfig.getAsyncQueryAwaitAllMs() : 0L;
        AsyncQueryRegistry effectiveAsyncRegistry = (asyncQueryRegistry != null && rulesConfig != null && rulesConfig.isAsyncQueryEnabled())
            ? asyncQueryRegistry : null;
        Duration stepTimeoutDuration = advancedConfig != null
            ? Duration.ofMillis(advancedConfig.getStepTimeoutMs())
            : null;
        if (actionExecutorFactory == null) {
            throw new IllegalStateException(
                "ActionExecutorFactory 未注入；Spring 装配异常。请检查 @Component 扫描。");
        }
        ActionExecutorFactory.Assembly assembly = actionExecutorFactory.assemble(
            stepTimeoutDuration,
            effectiveFlags,
            hookRegistry,
            effectiveAsyncRegistry,
            asyncAwaitAllMs,
            runtimeControl
        );
        // Late-bind the emitter registry onto the assembly.
        if (eventEmitterRegistry != null) {
            assembly.attachEventEmitterRegistry(eventEmitterRegistry);
        }

        // Single-element array so the lambda below can increment the count; Java lambdas only
        // capture effectively final locals. It counts "step_complete" events seen so far.
        final int[] stepCounter = {0};
        final Consumer<Map<String, Object>> outerEmitter = eventEmitter;
        // Inner emitter: forwards events outward, records them, and keeps
        // checkpoints and the checklist in step with the run.
        final Consumer<Map<String, Object>> innerEmitter = event -> {
            // Quiescing starts before the event goes outward, so the runtime is already winding
            // down by the time a client sees the interaction request.
            if ("interaction_required".equals(event.get("type"))) {
                runtimeControl.beginQuiescing();
            }
            if (outerEmitter != null) {
                outerEmitter.accept(event);
            }
            if (eventRecorder != null) {
                eventRecorder.recordToolCallFromEvent(sessionId, event);
            }
            // Save intermediate tool results
            if (eventRecorder != null) {
                eventRecorder.saveIntermediateResult(sessionId, event, stepCounter[0]);
            }
            if ("step_complete".equals(event.get("type"))) {
                stepCounter[0]++;
                // Persist a step-level runtime checkpoint when a manager is wired.
                if (checkpointManager != null) {
                    checkpointManager.saveRuntimeCheckpoint(sessionId, context.getGoal(),
                        stepCounter[0], context);
                }
                Map<String, Object> stepData = event.get("data") instanceof Map
                    ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                boolean stepSuccess = Boolean.TRUE.equals(stepData.get("success"));
                // The checklist index is the zero-based step number. After the increment above,
                // the first completed step maps to index 0.
                checklistSyncService.updateChecklistFromStep(
                    sessionId, stepCounter[0] - 1, stepSuccess, stepData, eventEmitter);
            } else if ("tool_result".equals(event.get("type"))) {
                // tool_result also advances the checklist.
                Map<String, Object> stepData = event.get("data") instanceof Map
                    ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                boolean stepSuccess = Boolean.TRUE.equals(stepData.get("success"));
                // Unlike step_complete, tool_result does not advance stepCounter. It reports
                // against the most recently completed step, so a tool_result before any
                // step_complete passes index -1.
                checklistSyncService.updateChecklistFromStep(
                    sessionId, stepCounter[0] - 1, stepSuccess, stepData, eventEmitter);
            } else if ("plan_step_auto_skipped".equals(event.get("type"))
                    || "plan_step_skipped_not_applicable".equals(event.get("type"))) {
                // A skipped step: reconcile the checklist, then re-emit the updated plan.
                Map<String, Object> stepData = event.get("data") instanceof Map
                    ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                checklistSyncService.updateChecklistFromAutoSkippedStep(
                    sessionId, stepData, eventEmitter);
                checklistSyncService.emitUpdatedPlanAfterAutoSkip(sessionId, context, eventEmitter);
            }
        };
        assembly.attachEventEmitter(innerEmitter);
        // Register innerEmitter for this session before the SDK loop runs.
        // bindThread is paired with unbindThread in the finally block so that
        // pooled worker threads keep no stale session binding.
        Consumer<Map<String, Object>> displacedEmitter = null;
        if (eventEmitterRegistry != null) {
            eventEmitterRegistry.bindThread(sessionId);
            // The previously registered emitter is captured here so the finally block can put it
            // back. Without the restore, a nested or overlapping run on the same session would
            // leave the outer run's emitter replaced.
            displacedEmitter = eventEmitterRegistry.registerAndCapture(sessionId, innerEmitter);
        }
        // Every later abort and quiesce call goes through runtimeControl. An assembly holding a
        // different control object would ignore those signals, so the run fails fast here instead.
        if (assembly.runtimeControl() != runtimeControl) {
            throw new IllegalStateException("ActionExecutor assembly did not retain the reserved runtime control");
        }
        context.setEventEmitter(eventEmitter);
        // Share the run's abort flag through the context so sub-agents can
        // stop together with the parent.
        AtomicBoolean parentAbortFlag = runtimeControl.abortedFlag();
        // Sub-agents read this shared flag to stop when the parent run is aborted. Because the
        // flag object is shared, later aborts are seen without copying.
        context.put("__parentAbortFlag", parentAbortFlag);
        if (session != null) {
            if (session.getChecklist() != null && !session.getChecklist().isEmpty()) {
                context.put("checklist", session.getChecklist());
            }
            if (session.getPendingConfirmationIds() != null && !session.getPendingConfirmationIds().isEmpty()) {
                context.put("pendingConfirmationIds", session.getPendingConfirmationIds());
            }
        }

        boolean preserveAsyncQueries = false;
        boolean asyncQueriesCleaned = false;
        try {
            // The SDK loop is the only execution path.
            if (studioAgentProtocol == null || studioSdkMessageStore == null
                    || messageStore == null || studioCompactionService == null
                    || actionExecutorToolDispatcher == null) {
                throw new IllegalStateException(
                    "SDK / Studio protocol / ActionExecutor dispatcher 未注入；Spring 装配异常，请检查 @Component 扫描。");
            }
            RuntimeOutcome sdkOutcome = executeViaSdk(sessionId, context, goal, eventEmitter, stepCounter,
                assembly.actionExecutor(), runtimeControl, continuation);

            AgentRuntimeResult result = sdkOutcome.result;
            CompletionEvaluationInput evaluationInput = sdkOutcome.input;

            // A suspended run must keep its async queries alive for the resume. It therefore sets
            // preserveAsyncQueries, which stops the finally block from cleaning them up, and
            // returns without emitting "complete".
            if (result.isSuspended()) {
                // Any suspend reason beginning with "waiting_confirmation" (including suffixed
                // variants) maps to that run state. Every other reason, and a null reason, maps to
                // "waiting_analysis".
                String runState = result.getSuspendReason() != null
                    && result.getSuspendReason().startsWith("waiting_confirmation")
                    ? "waiting_confirmation" : "waiting_analysis";
                preserveAsyncQueries = true;
                // Suspended: keep the run open, persist a marker and do not
                // emit complete; the wait reason goes into runState.
                conversation.setStatus("running");
                conversation.setUpdatedAt(System.currentTimeMillis());
                if (session != null) {
                    // Suspend marker bound to the current turn and response anchor.
                    String anchorId = session.getCurrentResponseAnchorId();
                    Map<String, Object> suspendMeta = new LinkedHashMap<>();
                    if (turnId != null) suspendMeta.put("turnId", turnId);
                    if (anchorId != null) suspendMeta.put("responseAnchorId", anchorId);
                    suspendMeta.put("suspended", true);
                    // An empty assistant message carries the suspend marker, tagged with the turn
                    // and the response anchor when those exist. This lets a later read of the
                    // history tell where this turn stopped.
                    session.addMessage("assistant", "", suspendMeta);
                }
                sessionManager.updateSession(sessionId, "running",
                    Map.of("runState", runState));
                log.info("[AgentEngine] Session {} suspended ({}), not emitting complete", sessionId, runState);
                return result;
            }

            // A plan-edit pause keeps its async queries, because the run is expected to continue
            // after the edit. Every other outcome cleans them up here, and the flag prevents a
            // second cleanup in finally.
            if (!"PAUSED_FOR_PLAN_EDIT".equals(result.getReason())) {
                cleanupAsyncQueries(sessionId, context);
                asyncQueriesCleaned = true;
            }
            // Generate a session title asynchronously after a successful run.
            if (result.isSuccess() && sessionTitleService != null) {
                sessionTitleService.maybeGenerateTitleAsync(sessionId);
            }
            // The conversation status is set before the plan-edit check below. A plan-edit pause
            // therefore records "completed" or "failed" from result.isSuccess().
            conversation.setStatus(result.isSuccess() ? "completed" : "failed");
            conversation.setAssistantMessage(result.getResult() != null ? result.getResult().toString() : null);
            conversation.setDuration(System.currentTimeMillis() - conversation.getCreatedAt());
            conversation.setUpdatedAt(System.currentTimeMillis());

            Map<String, AgentContext.TableSchema> knownSchemas = context.getKnownTableSchemas();
            if (knownSchemas != null && !knownSchemas.isEmpty()) {
                // Only schemas that have columns are stored. Entries merge into the session's
                // existing schema map, so schemas learned in earlier turns are kept unless the
                // same key overwrites them.
                Map<String, Map<String, Object>> schemas = state.computeSessionSchemas(sessionId);
                for (Map.Entry<String, AgentContext.TableSchema> entry : knownSchemas.entrySet()) {
                    AgentContext.TableSchema ts = entry.getValue();
                    if (ts != null && ts.getColumns() != null) {
                        schemas.put(entry.getKey(), ts.toMap());
                    }
                }
            }

            if ("PAUSED_FOR_PLAN_EDIT".equals(result.getReason())) {
                log.info("[AgentEngine] Execution paused for plan edit, session {}", sessionId);
                if (checkpointManager != null) {
                    checkpointManager.savePhaseCheckpoint(sessionId, "paused_for_plan_edit");
                }

                sessionManager.pauseForPlanEdit(sessionId);
                Session pausedSession = sessionManager.getSession(sessionId);
                Map<String, Object> pausedPayload = new LinkedHashMap<>();
                pausedPayload.put("plan", pausedSession != null && pausedSession.getPlan() != null
                    ? pausedSession.getPlan().toMap() : Map.of());
                String checkpointId = checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
                if (checkpointId != null) {
                    pausedPayload.put("checkpointId", checkpointId);
                }
                eventEmitterRegistry.emit("plan_paused_for_edit", pausedPayload);
                return result;
            }

            if (result.isSuccess()) {
                Map<String, Object> completePayload = new LinkedHashMap<>();
                completePayload.put("success", true);
                // Echo the per-ask turn id.
                completePayload.put("turnId", turnId);
                // finalAnswer and result carry the same text. Both are set only when the result is
                // non-blank.
                if (result.getResult() != null && !result.getResult().isBlank()) {
                    completePayload.put("finalAnswer", result.getResult());
                    completePayload.put("result", result.getResult());
                }
                // 终态元数据：startedAt / completedAt 及补充的完成元数据。
                Object execStartObj = context.get("executionStartMs");
                if (execStartObj instanceof Number execStartNum) {
                    completePayload.put("startedAt", Long.valueOf(execStartNum.longValue()));
                }
                completePayload.put("completedAt", Long.valueOf(System.currentTimeMillis()));
                planOptimizer.appendCompletionMetadata(completePayload, result);
                // Surface pending follow-up suggestions.
                Object pendingFollowUps = context.get("pendingFollowUps");
                if (pendingFollowUps instanceof List<?> list && !list.isEmpty()) {
                    completePayload.put("followUps", list);
                }
                eventEmitterRegistry.emit("complete", completePayload);
                // Record the structured termination code for success.
                metricsService.recordTerminationCode(sessionId, TerminationCode.NATURAL_COMPLETION, "end_turn");
                if (checkpointManager != null) {
                    checkpointManager.clearCheckpoints(sessionId);
                }
                // Persist working memory on the terminal event.
                persistWorkingMemoryOnTerminal(sessionId, context);
            } else {
                if (checkpointManager != null) {
                    checkpointManager.saveFinalCheckpoint(sessionId, context.getGoal(), result, context);
                }

                // Translate the raw termination signal into the structured
                // termination payload.
                String rawCode = AgentUtils.firstNonBlankString(result.getError(), result.getReason());
                String rawMessage = AgentUtils.safeErrorMessage(result.getError(), result.getReason(), null);
                TerminationCodeTranslator.Translation translation =
                    TerminationCodeTranslator.translate(rawCode, rawMessage);
                Map<String, Object> completePayload = new LinkedHashMap<>();
                completePayload.put("success", false);
                // Echo the per-ask turn id.
                completePayload.put("turnId", turnId);
                // Keep the already-produced partial result on failure.
                if (result.getResult() != null && !result.getResult().isBlank()) {
                    String partial = result.getResult();
                    completePayload.put("finalAnswer", partial);
                    completePayload.put("result", partial);
                    completePayload.put("partialResult", partial);
                }
                completePayload.put("error", translation.userMessage());
                completePayload.put("terminationCode", translation.terminationCode());
                completePayload.put("runState", translation.runState());
                completePayload.put("severity", translation.severity().name().toLowerCase());
                completePayload.put("userInitiated", translation.isUserInitiated());
                // canResume is always true on failure, and the last checkpoint id, saved just
                // above, is attached when available.
                completePayload.put("canResume", true);
                if (result.getErrorDetail() != null) {
                    // Error-detail entries are merged last except for checkpointId and
                    // structuredTerminationCode. Any matching key, such as "error" or "runState",
                    // overrides the translated value.
                    completePayload.putAll(result.getErrorDetail());
                }
                String checkpointId = checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
                if (checkpointId != null) {
                    completePayload.put("checkpointId", checkpointId);
                }
                // Structured termination code, also recorded in the run metrics.
                TerminationCode structuredCode = TerminationCode.fromStringCode(rawCode, false);
                completePayload.put("structuredTerminationCode", structuredCode.name());
                metricsService.recordTerminationCode(sessionId, structuredCode, rawCode);
                eventEmitterRegistry.emit("complete", completePayload);
                // Failure terminal also persists working memory.
                persistWorkingMemoryOnTerminal(sessionId, context);
            }
            // State is saved after the terminal event on both paths. A save failure is only
            // logged, because the client already holds the outcome.
            if (sessionStateSaver != null) {
                try {
                    sessionStateSaver.saveSessionState(sessionId, context, evaluationInput,
                        result.isSuccess(), result.getResult(),
                        result.isSuccess() ? null : result.getError(),
                        result.isSuccess() ? null : result.getErrorDetail());
                } catch (Exception persistErr) {
                    // The final event is already emitted; a persist failure is
                    // logged and does not change the result.
                    log.warn("[AgentEngine] post-emit saveSessionState failed (non-fatal, EventBuffer JSONL is durable): {}",
                        persistErr.getMessage());
                }
            }
            return result;
        } finally {
            // This runs on every exit, including the early returns for suspension and plan-edit
            // pause and any thrown exception. It covers all exits after the try begins, but not
            // planning failures, which return before the try.
            TurnMetrics.SessionAggregates aggregates = metricsService.finishSession(sessionId);
            if (aggregates != null) {
                Map<String, Object> aggregatesMap = aggregates.toMap();
                sessionManager.applySessionMutation(sessionId, s -> s.setMetricsAggregates(aggregatesMap));
                log.debug("[AgentEngine] Session {} metrics: turns={}, nativeRate={}, p50Latency={}ms",
                    sessionId, aggregates.getTotalTurns(),
                    aggregates.getNativeToolCallingRate(), aggregates.getP50LatencyMs());
            }
            // The session context is not cleared here.
            state.removeConversation(sessionId);
            // Restore the displaced emitter, then unbind the thread.
            if (eventEmitterRegistry != null) {
                eventEmitterRegistry.restore(sessionId, innerEmitter, displacedEmitter);
                // Unbinding runs after the restore, because the worker thread may be pooled. A
                // stale binding would route the next task's events to this session.
                eventEmitterRegistry.unbindThread();
            }
            // Cleanup happens here only when the body neither preserved async queries (suspension)
            // nor already cleaned them, for example when an exception was thrown mid-run. A
            // plan-edit pause sets neither flag, so its queries are cleaned up here anyway.
            if (!preserveAsyncQueries && !asyncQueriesCleaned) {
                cleanupAsyncQueries(sessionId, context);
            }
            // Reap exited background processes of this session.
            if (backgroundProcessRegistry != null && sessionId != null) {
                backgroundProcessRegistry.reapExited(sessionId);
            }
        }
    }
}

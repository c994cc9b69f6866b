/*
 * Runs one agent turn per session from start to finish. It claims a per-session runtime control so
 * that only one run owns a session at a time, then prepares the AgentContext: turn id,
 * slash-activated skills, step-list and fast-path routing, schemas and archive manifest. It
 * resolves or builds a plan and runs the turn on a HarnessEngine, whose messages are bridged into
 * client events. Each result is mapped to a suspended, paused, succeeded or failed outcome, and
 * each outcome emits its own terminal event and persists checkpoints, working memory and session
 * state. The resume entry points reserve a successor control behind the running one, wait for it
 * to end, and re-enter the same execution path with that reserved control. Shared per-session data
 * lives in AgentSessionState and activeSdkEngines, which is how interrupt and steering reach the
 * engine of the running turn.
 */
package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.session.RunOutcome;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.completion.CompletionEvaluationInput;
import com.mivelor.server.agent.core.completion.FinishSummaryQualityService;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.ActionExecutor;
import com.mivelor.server.agent.core.execution.ActionExecutorFactory;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.execution.DirectSkillExecutor;
import com.mivelor.server.agent.core.hooks.HookRegistry;
import com.mivelor.server.agent.core.intent.StepListDetector;
import com.mivelor.server.agent.core.memory.WorkingMemory;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.planning.DraftPlanPreparation;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.planning.PlanStepFactory;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.core.policy.CompletionPolicyRegistry;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.protocol.AgentDisplayKind;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.protocol.ToolResultMetadata;
import com.mivelor.server.agent.core.protocol.ToolUseMetadata;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.remediation.DeterministicRemediationService;
import com.mivelor.server.agent.core.routing.PlanProfileReconciler;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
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
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.core.runtime.TerminationCodeTranslator;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.core.session.SessionStateSaver;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.dto.AgentDisplay;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.MaxComputeEndpointResolver;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionTitleService;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.skills.builtin.DeepResearchSkill;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.dto.ConversationRecord;
import com.mivelor.server.knowledge.SemanticPlanBuilder;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * One Spring bean serves every session. Per-run data therefore travels through method parameters,
 * the AgentContext or maps keyed by session id, not through instance fields; the two live probes
 * below are the exception and apply to all sessions.
 */
@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    /**
     * Optional process-wide probes installed through the setters below. executeOwned copies each
     * one into a run's context only when that context has no probe of its own, so a probe set by
     * the context builder always wins. Both stay null until a setter is called.
     */
    private BiPredicate<String, List<String>> codingJobLiveProbe;
    private BiPredicate<String, List<String>> importTaskLiveProbe;

    public void setCodingJobLiveProbe(BiPredicate<String, List<String>> probe) {
        this.codingJobLiveProbe = probe;
    }

    public void setImportTaskLiveProbe(BiPredicate<String, List<String>> probe) {
        this.importTaskLiveProbe = probe;
    }

    /**
     * Holds the same text that resumeExecution, resumeAfterConfirmation and resumeFromCheckpoint
     * return inline when another continuation already holds the successor slot. Callers that
     * compare against this constant depend on the two spellings staying identical.
     */
    public static final String DEFERRED_RESUME_IN_PROGRESS = "resume_in_progress: another continuation is executing";

    /**
     * Tags a failed result with failureClass=llm_unreachable only when FailoverLLMClient
     * classifies the exception as a connect failure. A null result or any other exception leaves
     * the result unchanged. Existing detail entries are copied into a new LinkedHashMap before the
     * put, so they are kept alongside the new key and the result's previous map is never written
     * to.
     */
    public static void applyFailureClassification(AgentRuntimeResult failure, RuntimeException ex) {
        if (failure == null || !FailoverLLMClient.isConnectFailure(ex)) {
            return;
        }
        Map<String, Object> detail = failure.getErrorDetail() != null
                ? new LinkedHashMap<>(failure.getErrorDetail()) : new LinkedHashMap<>();
        detail.put("failureClass", "llm_unreachable");
        failure.setErrorDetail(detail);
    }

    private static final int CHECKPOINT_INTERVAL = 2;
    /**
     * 86,400,000 ms is 24 hours (24 × 3,600 × 1,000). The checkpoint resume and resumability
     * checks compare age against the same figure, written inline.
     */
    private static final long CHECKPOINT_TTL = 86400000L;

    /**
     * Consulted only by isConfigured. The turn's model calls go through the per-run
     * StudioProtocolLlmClient that executeViaSdk builds, which shadows this field inside that
     * method.
     */
    private final LLMClient llmClient;
    private final SkillRegistry skillRegistry;
    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final SessionManager sessionManager;
    /**
     * Optional bean; stays null when none exists. The asynchronous title step after a successful
     * run is then skipped.
     */
    @Autowired(required = false)
    private SessionTitleService sessionTitleService;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final PromptManager promptManager;
    private final IntermediateStore intermediateStore;
    private final SqlFixer sqlFixer;
    private final AgentAdvancedConfig advancedConfig;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;
    private final RoutingOrchestrator routingOrchestrator;
    private final CompletionPolicyRegistry completionPolicyRegistry;
    private final PlanProfileReconciler planProfileReconciler;
    private final SemanticPlanBuilder semanticPlanBuilder;
    private final AgentRulesConfig rulesConfig;
    private final CompletionContractBuilder completionContractBuilder;
    private final ExecutionContractRefresher executionContractRefresher;
    private final FastRequestRouter fastRequestRouter;
    private final AgentRunMetricsService metricsService;
    private final AgentFeatureFlags featureFlags;
    private final ThinkingBudgetConfig thinkingBudgetConfig;
    private final MaxComputeSqlRewriter sqlRewriter;
    private ToolSchemaValidator toolSchemaValidator;
    private SqlSnippetSearchService snippetSearchService;
    private SqlVerifier sqlVerifier;
    private SqlGroundingNormalizer sqlGroundingNormalizer;

    /**
     * Per-session runtime registry: active and successor controls, queued continuation controls,
     * cached contexts, conversation records and known table schemas are all stored and looked up
     * here by session id.
     */
    private final AgentSessionState state;

    private final DirectSkillExecutor directSkillExecutor;

    private final CheckpointManager checkpointManager;

    /**
     * Injected optionally, but executeOwned refuses to run without it. Together with the protocol,
     * messageStore, the compaction service and the tool dispatcher, it must be present for any
     * turn to start. It is also the preferred store for control messages and confirmation slots.
     */
    @Autowired(required = false)
    private StudioSdkMessageStore studioSdkMessageStore;

    @Autowired(required = false)
    private CodingJobService codingJobService;

    private final EventRecorder eventRecorder;

    private final ExecutionContextBuilder executionContextBuilder;
    private final ChecklistSyncService checklistSyncService;
    private final DeterministicRemediationService deterministicRemediationService;
    private final FinishSummaryQualityService finishSummaryQualityService;
    private final SessionStateSaver sessionStateSaver;
    private final SemanticHintSyncService semanticHintSyncService;
    private final PlanCompatChecker planCompatChecker;
    private final PlanStepFactory planStepFactory;
    private final GenericPlanBuilder genericPlanBuilder;
    private final PlanOptimizer planOptimizer;
    private final SemanticPlanRouter semanticPlanRouter;
    private final PlanGenerator planGenerator;
    private final ChatService chatService;

    /**
     * Built by the engine itself, not injected. It is used only after a confirmed tool runs
     * directly in resumeAfterConfirmation, to move deliverable state in the context forward before
     * the loop resumes.
     */
    private final DeliverableTrackerUpdater deliverableTrackerUpdater = new DeliverableTrackerUpdater();

    @Autowired(required = false)
    private FilePermissionService filePermissionService;

    /**
     * Async queries are active only when this registry exists and rulesConfig enables them.
     * Otherwise executeOwned passes no registry and a 0 ms await window to the executor, and the
     * cleanup and cancel calls become no-ops.
     */
    private AsyncQueryRegistry asyncQueryRegistry;
    @Autowired(required = false)
    public void setAsyncQueryRegistry(AsyncQueryRegistry asyncQueryRegistry) {
        this.asyncQueryRegistry = asyncQueryRegistry;
    }

    /**
     * When present, executeOwned's finally reaps exited background processes of the session after
     * each run.
     */
    private BackgroundProcessRegistry backgroundProcessRegistry;
    @Autowired(required = false)
    public void setBackgroundProcessRegistry(BackgroundProcessRegistry backgroundProcessRegistry) {
        this.backgroundProcessRegistry = backgroundProcessRegistry;
    }

    /**
     * Passed unchanged into every ActionExecutor assembly; may be null.
     */
    private HookRegistry hookRegistry;
    @Autowired(required = false)
    public void setHookRegistry(HookRegistry hookRegistry) {
        this.hookRegistry = hookRegistry;
    }

    /**
     * Turns the per-run ActionExecutor into the Studio tool dispatcher that the SDK batch executor
     * calls.
     */
    private ActionExecutorToolDispatcher actionExecutorToolDispatcher;

    @Autowired(required = false)
    public void setActionExecutorToolDispatcher(ActionExecutorToolDispatcher dispatcher) {
        this.actionExecutorToolDispatcher = dispatcher;
    }

    @Autowired(required = false)
    private AgentLoopProtocol studioAgentProtocol;

    /**
     * When absent, the completion policy gets an empty planned tool batch instead of one derived
     * from pending plan actions.
     */
    @Autowired(required = false)
    private PendingPlanActionFactory pendingPlanActionFactory;

    /**
     * Compaction service handed to the history preparer of every SDK turn; executeOwned refuses to
     * run without it.
     */
    @Autowired(required = false)
    private MessageCompactionService studioCompactionService;

    /**
     * HarnessEngine of the turn currently running, per session. executeViaSdk registers it before
     * the run and removes it in its finally with remove(key, value), so a cleanup by an older run
     * never removes a newer engine. interrupt and routeUserMessageToActiveRun read this map to
     * cancel or steer.
     */
    private final Map<String, HarnessEngine> activeSdkEngines = new ConcurrentHashMap<>();

    /**
     * Routes events to the emitter bound to the current execution scope. The execute, planning and
     * resume paths call emit on it directly, so they need this bean even though it is injected
     * optionally.
     */
    private EventEmitterRegistry eventEmitterRegistry;

    @Autowired(required = false)
    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    /**
     * Safe accessor for the current per-execute emitter. Logs a WARN if null
     * (meaning the method was called outside a {@code runWithEmitter} scope).
     */
    private Consumer<java.util.Map<String, Object>> currentEmitterOrWarn(String where, String sessionId) {
        if (eventEmitterRegistry == null) {
            return null;
        }
        Consumer<java.util.Map<String, Object>> e = eventEmitterRegistry.currentEmitter();
        if (e == null) {
            log.warn("[AgentEngine] {}() called without registered emitter — early events "
                    + "will be silently dropped. Caller should wrap with "
                    + "eventEmitterRegistry.runWithEmitter(). session={}", where, sessionId);
        }
        return e;
    }

    /**
     * Required at run time: executeOwned throws before running anything when it is missing.
     */
    private ActionExecutorFactory actionExecutorFactory;

    @Autowired(required = false)
    public void setActionExecutorFactory(ActionExecutorFactory factory) {
        this.actionExecutorFactory = factory;
    }

    /**
     * Protocol-level message store. It supplies the full history for completion evaluation after a
     * run. It is also the fallback target for control messages and confirmation slots when the SDK
     * store is absent, and one of the prerequisites for direct tool execution after approval.
     */
    private MessageStore messageStore;

    @Autowired(required = false)
    public void setMessageStore(MessageStore messageStore) {
        this.messageStore = messageStore;
    }

    /**
     * Mandatory setter injection. buildToolSchemas calls it on every schema rebuild, which happens
     * each time the tool-schema supplier is read.
     */
    private ToolActivationService toolActivationService;

    @Autowired
    public void setToolActivationService(ToolActivationService service) {
        this.toolActivationService = service;
    }

    /**
     * Mandatory; turns the visible tool names into definitions at the schema level chosen by the
     * active tool set.
     */
    private ToolDefinitionFactory toolDefinitionFactory;

    @Autowired
    public void setToolDefinitionFactory(ToolDefinitionFactory factory) {
        this.toolDefinitionFactory = factory;
    }

    /**
     * Mostly stores collaborators. A few are made here instead: the CompletionContractBuilder is
     * always new, and the ExecutionContractRefresher falls back to one built from that builder and
     * the session manager. The metrics service is also handed to the session manager, so both
     * record into the same service.
     */
    public AgentEngine(LLMClient llmClient, SkillRegistry skillRegistry, ConnectionService connectionService,
            WorkspaceService workspaceService, SessionManager sessionManager,
            PendingConfirmationStore pendingConfirmationStore, PromptManager promptManager,
            IntermediateStore intermediateStore, SqlFixer sqlFixer, AgentAdvancedConfig advancedConfig,
            SqlErrorContextEnricher sqlErrorContextEnricher, RoutingOrchestrator routingOrchestrator,
            CompletionPolicyRegistry completionPolicyRegistry, PlanProfileReconciler planProfileReconciler,
            SemanticPlanBuilder semanticPlanBuilder, AgentRulesConfig rulesConfig,
            AgentRunMetricsService metricsService, AgentFeatureFlags featureFlags,
            ThinkingBudgetConfig thinkingBudgetConfig, AgentSessionState state,
            @Lazy DirectSkillExecutor directSkillExecutor, CheckpointManager checkpointManager,
            EventRecorder eventRecorder, ExecutionContextBuilder executionContextBuilder,
            ChecklistSyncService checklistSyncService, SessionStateSaver sessionStateSaver,
            SemanticHintSyncService semanticHintSyncService, PlanCompatChecker planCompatChecker,
            PlanStepFactory planStepFactory, GenericPlanBuilder genericPlanBuilder, PlanOptimizer planOptimizer,
            SemanticPlanRouter semanticPlanRouter, PlanGenerator planGenerator, ChatService chatService,
            FastRequestRouter fastRequestRouter, ExecutionContractRefresher executionContractRefresher,
            SqlVerifier sqlVerifier, SqlGroundingNormalizer sqlGroundingNormalizer,
            @Autowired(required = false) ToolSchemaValidator toolSchemaValidator,
            @Autowired(required = false) SqlSnippetSearchService snippetSearchService,
            @Autowired(required = false) MaxComputeSqlRewriter sqlRewriter,
            DeterministicRemediationService deterministicRemediationService,
            FinishSummaryQualityService finishSummaryQualityService) {
        this.llmClient = llmClient;
        this.skillRegistry = skillRegistry;
        this.connectionService = connectionService;
        this.workspaceService = workspaceService;
        this.sessionManager = sessionManager;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.promptManager = promptManager;
        this.intermediateStore = intermediateStore;
        this.sqlFixer = sqlFixer;
        this.advancedConfig = advancedConfig;
        this.sqlErrorContextEnricher = sqlErrorContextEnricher;
        this.routingOrchestrator = routingOrchestrator;
        this.completionPolicyRegistry = completionPolicyRegistry;
        this.planProfileReconciler = planProfileReconciler;
        this.semanticPlanBuilder = semanticPlanBuilder;
        this.rulesConfig = rulesConfig;
        this.metricsService = metricsService;
        this.featureFlags = featureFlags;
        // Never injected. The fallback refresher below shares this same builder instance.
        this.completionContractBuilder = new CompletionContractBuilder();
        this.thinkingBudgetConfig = thinkingBudgetConfig;
        this.state = state;
        this.directSkillExecutor = directSkillExecutor;
        this.checkpointManager = checkpointManager;
        this.eventRecorder = eventRecorder;
        this.executionContextBuilder = executionContextBuilder;
        this.checklistSyncService = checklistSyncService;
        this.sessionStateSaver = sessionStateSaver;
        this.semanticHintSyncService = semanticHintSyncService;
        this.planCompatChecker = planCompatChecker;
        this.planStepFactory = planStepFactory;
        this.genericPlanBuilder = genericPlanBuilder;
        this.planOptimizer = planOptimizer;
        this.semanticPlanRouter = semanticPlanRouter;
        this.planGenerator = planGenerator;
        this.chatService = chatService;
        // Side effect on another bean. The session manager records metrics through the same
        // service that executeOwned opens with startSession and closes with finishSession.
        sessionManager.setMetricsService(metricsService);
        this.fastRequestRouter = fastRequestRouter;
        // Fall back to a locally built refresher when none is injected
        this.executionContractRefresher = executionContractRefresher != null ? executionContractRefresher
                : new ExecutionContractRefresher(completionContractBuilder, sessionManager);
        this.sqlVerifier = sqlVerifier;
        this.sqlGroundingNormalizer = sqlGroundingNormalizer;
        this.toolSchemaValidator = toolSchemaValidator;
        this.snippetSearchService = snippetSearchService;
        this.sqlRewriter = sqlRewriter;
        this.deterministicRemediationService = deterministicRemediationService;
        this.finishSummaryQualityService = finishSummaryQualityService;
    }

    /**
     * No caller turn id: executeOwned then reuses the session's current turn id or allocates a new
     * one.
     */
    public AgentRuntimeResult execute(String sessionId, String goal) {
        return execute(sessionId, goal, null);
    }

    /**
     * Public entry for a fresh run; passing null as the control makes executeWithControl claim the
     * session slot itself.
     */
    public AgentRuntimeResult execute(String sessionId, String goal, String explicitTurnId) {
        return executeWithControl(sessionId, goal, explicitTurnId, null);
    }

    /**
     * Used by the resume paths, which have already reserved, activated and verified their control.
     * executeWithControl only checks again that the control is still the session's active one
     * before running.
     */
    AgentRuntimeResult executeReserved(String sessionId, String goal, String explicitTurnId,
            AgentRuntimeControl reservedControl) {
        return executeWithControl(sessionId, goal, explicitTurnId, reservedControl);
    }

    /**
     * Claims the session's active control (or uses an already reserved one) and runs the turn.
     * If another run owns the session, the goal is routed into that run when possible;
     * otherwise this waits for it to terminate and tries again.
     */
    private AgentRuntimeResult executeWithControl(String sessionId, String goal, String explicitTurnId,
            AgentRuntimeControl reservedControl) {
        // Non-reserved calls start with a fresh control that must first win the session slot in
        // the loop below.
        AgentRuntimeControl runtimeControl = reservedControl != null ? reservedControl : AgentRuntimeControl.fresh();
        if (reservedControl == null) {
            // Claim loop. putActiveControlIfAbsent returns null only when this control was
            // installed. Otherwise the caller either replaces a TERMINATED owner, routes its goal
            // into the live run, or blocks until the owner ends and tries again. Example: with two
            // concurrent execute calls, one installs its control; the other finds it RUNNING,
            // tries to steer, and if steering is refused waits and then loops.
            while (true) {
                AgentRuntimeControl existing = state.putActiveControlIfAbsent(sessionId, runtimeControl);
                if (existing == null) {
                    break;
                }
                // A terminated owner whose slot was not yet released. replaceActiveControl swaps
                // only if that exact owner is still registered; if the swap fails the loop runs
                // again. markRunning is only needed on this replacement path.
                if (existing.lifecycle() == AgentRuntimeControl.Lifecycle.TERMINATED) {
                    if (state.replaceActiveControl(sessionId, existing, runtimeControl)) {
                        runtimeControl.markRunning();
                        break;
                    }
                } else {
                    // A live owner receives the goal as steering text, with a null goal sent as an
                    // empty string. The caller then returns success with result
                    // injected_into_active_loop and no steps, without running a turn of its own.
                    if (routeUserMessageToActiveRun(sessionId, goal != null ? goal : "")) {
                        log.info("[AgentEngine] Session {} already owns a run; routed goal to its active/successor control",
                                sessionId);
                        return AgentRuntimeResult.success("injected_into_active_loop", Collections.emptyList());
                    }
                    // Blocks this thread until the current owner terminates, then retries the
                    // claim from the top of the loop.
                    existing.awaitTermination();
                }
            }
        } else if (!state.isActiveControl(sessionId, reservedControl)) {
            // A reserved control that lost the session slot between reservation and this call must
            // not run.
            throw new IllegalStateException("Reserved runtime control is no longer active for session " + sessionId);
        }
        // From here this call owns the control. The finally retires it on every exit, including
        // early failures and exceptions: it drains unconsumed steering messages and frees the slot
        // for any waiter.
        try {
            // tryActivate fails when the control was aborted first, for example by interrupt while
            // this thread waited. The abort reason, or user_aborted when it is blank, becomes the
            // failure reason.
            if (!runtimeControl.tryActivate()) {
                String abortReason = runtimeControl.getAbortReason();
                return AgentRuntimeResult.failure(abortReason != null && !abortReason.isBlank() ? abortReason
                        : "user_aborted", Collections.emptyList());
            }
            return executeOwned(sessionId, goal, explicitTurnId, runtimeControl, reservedControl != null);
        } finally {
            retireControl(sessionId, runtimeControl);
        }
    }

    /** Result of a runtime run paired with its completion-evaluation input. */
    private static final class RuntimeOutcome {
        /**
         * The input is null only when executeViaSdk fails to build one, which it never returns.
         * The session-state save after the complete event persists it together with the result.
         */
        final AgentRuntimeResult result;
        final CompletionEvaluationInput input;
        RuntimeOutcome(AgentRuntimeResult result, CompletionEvaluationInput input) {
            this.result = result;
            this.input = input;
        }
    }

    /**
     * Runs one owned turn. It prepares the context, resolves the plan, assembles the executor,
     * runs the SDK loop, and maps the result to one terminal path: suspended, paused for plan
     * edit, success complete or failure complete. continuation is true for reserved controls from
     * the resume paths. It changes goal backfill, whether confirmation steps from before a
     * suspension are kept, and whether a new user message is sent to the engine.
     */
    private AgentRuntimeResult executeOwned(String sessionId, String goal, String explicitTurnId,
                                             AgentRuntimeControl runtimeControl,
                                             boolean continuation) {
        // Emitter of the caller's runWithEmitter scope; null outside such a scope, in which case
        // only registry-routed events reach the client.
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("execute", sessionId);

        // Only the length and the first 50 characters of the goal are logged.
        log.info("[AgentEngine] Starting execution for session: {}, goalLength={}, goalSummary={}",
            sessionId, goal != null ? goal.length() : 0,
            goal != null ? goal.substring(0, Math.min(50, goal.length())) : "");
        // Opened here and closed either in the run section's finally or by
        // emitPlanPhaseFailureAndCleanup when planning fails.
        metricsService.startSession(sessionId);

        // turnId：优先使用调用方传入的 turnId；否则沿用 session 字段；都为空时用
        // nextTurnId() 分配一个。setCurrentTurnId 推进字段指向最新 turn。
        Session session = sessionManager.getSession(sessionId);
        // Turn id choice. Example: a resume with no explicit id, on a session whose currentTurnId
        // is turn-3, keeps turn-3. A first turn on a session with no current id gets
        // session.nextTurnId(). Without any session the id is turn- followed by the epoch
        // milliseconds, and nothing stores it.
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
            turnId = session != null ? session.nextTurnId() : "turn-" + System.currentTimeMillis();
            if (session != null) session.setCurrentTurnId(turnId);
            log.info("[AgentEngine] Turn allocated (fallback): turnId={}, session={}", turnId, sessionId);
        }

        // 新 turn 到达：清除上一回合用户拒绝确认的标记
        if (goal != null && !goal.isBlank() && session != null && session.isUserDeniedConfirmation()) {
            // Only a non-blank goal clears the denial flag, so a blank-goal continuation right
            // after a rejection still carries it.
            sessionManager.applySessionMutation(sessionId, s -> s.setUserDeniedConfirmation(false));
        }

        // The record lives in state for this run only; the finally, or the plan-failure cleanup,
        // removes it.
        ConversationRecord conversation = initConversationRecord(sessionId, goal);
        state.putConversation(sessionId, conversation);

        // Resolved anew for each run. The two live probes are filled only where the context has
        // none, so probes set by the builder are kept.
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
        // Session type defaults to agent without a session. multi_agent sessions always start with
        // reasoning initialized.
        context.setSessionType(session != null ? session.getType() : "agent");
        if ("multi_agent".equals(context.getSessionType()) && !context.isReasoningActive()) {
            context.initReasoning();
        }
        // 新轮/换轮复位确认门续跑数据；同一 turn 的续跑保留。
        if (!continuation || !Objects.equals(context.get("turnId"), turnId)) {
            // Runs for a new turn, and for a continuation whose context still holds a different
            // turn id. The comparison above reads the context's previous turnId because the put
            // below has not happened yet. Example: a confirmation resume in the same turn keeps
            // the steps executed before the pause so completion checks still see them.
            context.remove("confirmationExecutionSteps");
            context.remove("confirmationExecutionTurnId");
        }
        // The wall-clock start saved next is a boxed Long; the success complete payload reads it
        // back through a Number check.
        context.put("turnId", turnId);

        // 执行起点 wall-clock，用于 complete 事件的 startedAt。
        context.put("executionStartMs", Long.valueOf(System.currentTimeMillis()));

        // 编排型 skill 的 slash 命令激活：入口尽早识别。非编排或未注册 skill 的 slash 不激活。
        if (goal != null && goal.trim().startsWith("/")) {
            // Example: "/name sales by month" gives slashName "name" and context goal "sales by
            // month". "/name" alone keeps the goal as typed. "/ x" gives an empty name and nothing
            // is activated.
            String trimmedGoal = goal.trim();
            int firstSpace = trimmedGoal.indexOf(' ');
            String slashName = firstSpace > 0
                ? trimmedGoal.substring(1, firstSpace) : trimmedGoal.substring(1);
            if (!slashName.isEmpty() && skillRegistry != null && skillRegistry.hasSkill(slashName)) {
                Skill slashSkill = skillRegistry.getSkill(slashName);
                // Only orchestration skills activate here. A registered non-orchestration skill
                // leaves the goal unchanged, slash included, and activatedToolSkill unset.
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
                        // upgradeType changes the session object. The context type is set to
                        // multi_agent regardless, so the prompt and tool activation see it even
                        // when there is no session.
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
            // Detection runs on the raw goal, not on the slash-trimmed context goal. Any exception
            // is logged and ignored, which simply leaves step-list routing off for this turn.
            StepListDetector.Result stepListResult = StepListDetector.detect(goal);
            if (stepListResult.stepListDetected()) {
                // Slash-activated tool skills suppress stepListDetected even if StepListDetector is true
                if (context.get("activatedToolSkill") != null) {
                    // A slash-activated orchestration skill takes precedence. The step-list flags
                    // stay unset, so resolveExecutablePlan does not force a pre-stage plan.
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

        // Sets the task profile, a fresh DeliverableTracker, simpleQueryFastPath and
        // reasoningDisabled on the context. resolveExecutablePlan reads the fast-path flag later,
        // so this must run before planning.
        applySimpleQueryFastPathIfEligible(goal, context, eventEmitter);

        // Refreshed again after a plan is attached in resolveExecutablePlan, so the contract
        // follows both the routed profile and the plan.
        refreshExecutionContractAndProgress(context, eventEmitter, true);

        // Cached under the session id so other entry points can read the context back, for example
        // the confirmation direct-execution path and softInterruptIfDeliverableReady.
        state.putSessionContext(sessionId, context);

        // Capture latest user feedback from a paused session
        if (session != null && "paused".equals(session.getRunState())) {
            // Only for sessions paused earlier. The newest non-blank user message, stripped of one
            // known control prefix, becomes the user feedback.
            String latestFeedback = extractLatestUserFeedback(session.getMessages());
            if (latestFeedback != null && !latestFeedback.isBlank()) {
                context.setUserFeedback(latestFeedback);
                log.info("[AgentEngine] Restored paused-session user feedback for session: {}", sessionId);
            }
        }

        Map<String, Map<String, Object>> previousSchemas = state.getSessionSchemas(sessionId);
        // Schemas learned in earlier turns, which the end of each run stores in state, are offered
        // back to this turn's context.
        if (previousSchemas != null && !previousSchemas.isEmpty()) {
            context.put("previousSchemas", previousSchemas);
            log.info("[AgentEngine] Injected {} table schema(s) for session: {}",
                previousSchemas.size(), sessionId);
        }

        // Inject the earlier-turn archive manifest, when there is one.
        String archiveManifest = buildSessionArchiveManifest(sessionId);
        // The manifest builder returns null when nothing is archived or the refs cannot be read,
        // and the key is then absent.
        if (archiveManifest != null && !archiveManifest.isBlank()) {
            context.put("archiveManifest", archiveManifest);
        }

        // Announces planning with the raw goal. A continuation may carry null here, which
        // singletonMap accepts.
        eventEmitterRegistry.emit("plan_start", Collections.singletonMap("goal", goal));

        // Planning failures are split. Aborted runs and non-recoverable LLM failures become a
        // complete failure event through emitPlanPhaseFailureAndCleanup. Any other
        // RuntimeException propagates to the caller, and executeWithControl's finally still
        // retires the control.
        try {
            resolveExecutablePlan(sessionId, goal, context, session, conversation, eventEmitter);
        } catch (RuntimeException planEx) {
            if (runtimeControl.isAborted() || PlanGenerator.isNonRecoverableFailure(planEx)) {
                log.error("[AgentEngine] Planning-phase LLM call failed (non-recoverable) for session={}",
                    sessionId, planEx);
                return emitPlanPhaseFailureAndCleanup(sessionId, runtimeControl, planEx, context);
            }
            throw planEx;
        }

        // Session-level feature-flag overrides are merged over the global flags when a chat
        // service exists; otherwise the global flags apply as they are.
        AgentFeatureFlags effectiveFlags = chatService != null
            ? chatService.mergeSessionFeatureFlags(sessionId, featureFlags)
            : featureFlags;
        // The await window and the registry passed to the executor share one condition: a registry
        // present and async queries enabled by the rules. Either both are active, or the executor
        // gets null and 0 ms.
        long asyncAwaitAllMs = (asyncQueryRegistry != null && rulesConfig != null && rulesConfig.isAsyncQueryEnabled())
            ? rulesConfig.getAsyncQueryAwaitAllMs() : 0L;
        AsyncQueryRegistry effectiveAsyncRegistry = (asyncQueryRegistry != null && rulesConfig != null && rulesConfig.isAsyncQueryEnabled())
            ? asyncQueryRegistry : null;
        // Null when there is no advanced config; the factory then receives that null as the step
        // timeout.
        Duration stepTimeoutDuration = advancedConfig != null
            ? Duration.ofMillis(advancedConfig.getStepTimeoutMs())
            : null;
        if (actionExecutorFactory == null) {
            throw new IllegalStateException(
                "ActionExecutorFactory 未注入；Spring 装配异常。请检查 @Component 扫描。");
        }
        // The assembly binds the executor to this run's control. The identity check further down
        // relies on it keeping that same instance.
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

        // A one-element array lets the lambdas below count completed steps; the SDK bridges share
        // and advance it too. Example: after two step_complete events it holds 2, and the
        // checklist was updated for indexes 0 and 1.
        final int[] stepCounter = {0};
        final Consumer<Map<String, Object>> outerEmitter = eventEmitter;
        // Inner emitter: forwards events outward, records them, and keeps
        // checkpoints and the checklist in step with the run.
        final Consumer<Map<String, Object>> innerEmitter = event -> {
            // The control starts quiescing before the interaction_required event leaves, so the
            // run is already winding down when the client sees the prompt.
            if ("interaction_required".equals(event.get("type"))) {
                runtimeControl.beginQuiescing();
            }
            if (outerEmitter != null) {
                outerEmitter.accept(event);
            }
            // The outer emitter receives each event before it is recorded. Intermediate results
            // are saved under the current counter, before step_complete increments it.
            if (eventRecorder != null) {
                eventRecorder.recordToolCallFromEvent(sessionId, event);
            }
            // Save intermediate tool results
            if (eventRecorder != null) {
                eventRecorder.saveIntermediateResult(sessionId, event, stepCounter[0]);
            }
            if ("step_complete".equals(event.get("type"))) {
                // The checkpoint number is the count after incrementing, while the checklist index
                // is that count minus one. Example: the third completed step saves checkpoint 3
                // and updates checklist item 2.
                stepCounter[0]++;
                // Persist a step-level runtime checkpoint when a manager is wired.
                if (checkpointManager != null) {
                    checkpointManager.saveRuntimeCheckpoint(sessionId, context.getGoal(),
                        stepCounter[0], context);
                }
                Map<String, Object> stepData = event.get("data") instanceof Map
                    ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                boolean stepSuccess = Boolean.TRUE.equals(stepData.get("success"));
                checklistSyncService.updateChecklistFromStep(
                    sessionId, stepCounter[0] - 1, stepSuccess, stepData, eventEmitter);
            } else if ("tool_result".equals(event.get("type"))) {
                // tool_result also advances the checklist.
                Map<String, Object> stepData = event.get("data") instanceof Map
                    ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                // tool_result updates the checklist at counter minus one without incrementing, so
                // a result that arrives before any completed step passes index -1.
                boolean stepSuccess = Boolean.TRUE.equals(stepData.get("success"));
                checklistSyncService.updateChecklistFromStep(
                    sessionId, stepCounter[0] - 1, stepSuccess, stepData, eventEmitter);
            } else if ("plan_step_auto_skipped".equals(event.get("type"))
                    || "plan_step_skipped_not_applicable".equals(event.get("type"))) {
                // A skipped step: reconcile the checklist, then re-emit the updated plan.
                Map<String, Object> stepData = event.get("data") instanceof Map
                    ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                // A skipped plan step updates its checklist item first, then re-emits the whole
                // updated plan.
                checklistSyncService.updateChecklistFromAutoSkippedStep(
                    sessionId, stepData, eventEmitter);
                checklistSyncService.emitUpdatedPlanAfterAutoSkip(sessionId, context, eventEmitter);
            }
        };
        // Executor events go through innerEmitter, while the context further down receives the
        // plain outer emitter.
        assembly.attachEventEmitter(innerEmitter);
        // Register innerEmitter for this session before the SDK loop runs.
        // bindThread is paired with unbindThread in the finally block so that
        // pooled worker threads keep no stale session binding.
        Consumer<Map<String, Object>> displacedEmitter = null;
        // bindThread is paired with unbindThread in the run section's finally. registerAndCapture
        // returns the emitter it replaced for this session, possibly null, and restore puts it
        // back using both values.
        if (eventEmitterRegistry != null) {
            eventEmitterRegistry.bindThread(sessionId);
            displacedEmitter = eventEmitterRegistry.registerAndCapture(sessionId, innerEmitter);
        }
        // Abort, quiescing and tool execution must all act on the control this call owns.
        if (assembly.runtimeControl() != runtimeControl) {
            throw new IllegalStateException("ActionExecutor assembly did not retain the reserved runtime control");
        }
        context.setEventEmitter(eventEmitter);
        // Share the run's abort flag through the context so sub-agents can
        // stop together with the parent.
        AtomicBoolean parentAbortFlag = runtimeControl.abortedFlag();
        // Sub-agents read this key from the context, and the flag object itself is shared rather
        // than a copy of its value.
        context.put("__parentAbortFlag", parentAbortFlag);
        // The checklist and pending confirmation ids are copied only when non-empty. An empty or
        // null session list leaves any earlier context value in place.
        if (session != null) {
            if (session.getChecklist() != null && !session.getChecklist().isEmpty()) {
                context.put("checklist", session.getChecklist());
            }
            if (session.getPendingConfirmationIds() != null && !session.getPendingConfirmationIds().isEmpty()) {
                context.put("pendingConfirmationIds", session.getPendingConfirmationIds());
            }
        }

        // The two flags keep async cleanup from running twice, and skip it for suspended runs,
        // whose queries must survive until the run resumes.
        boolean preserveAsyncQueries = false;
        boolean asyncQueriesCleaned = false;
        try {
            // The SDK loop is the only execution path.
            if (studioAgentProtocol == null || studioSdkMessageStore == null
                    || messageStore == null || studioCompactionService == null
                    || actionExecutorToolDispatcher == null) {
                // All five collaborators are checked before any SDK state exists, so a wiring gap
                // fails the run up front.
                throw new IllegalStateException(
                    "SDK / Studio protocol / ActionExecutor dispatcher 未注入；Spring 装配异常，请检查 @Component 扫描。");
            }
            RuntimeOutcome sdkOutcome = executeViaSdk(sessionId, context, goal, eventEmitter, stepCounter,
                assembly.actionExecutor(), runtimeControl, continuation);

            AgentRuntimeResult result = sdkOutcome.result;
            CompletionEvaluationInput evaluationInput = sdkOutcome.input;

            // Suspended runs return before the success and failure branches, so they emit no
            // complete event, clear no checkpoints and keep async queries alive.
            if (result.isSuspended()) {
                // Example: a suspend reason beginning with waiting_confirmation maps to runState
                // waiting_confirmation; any other reason, including null, maps to
                // waiting_analysis.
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
                    // An empty assistant message flagged suspended=true marks where the run
                    // stopped. It carries the turn and response anchor ids when they exist.
                    session.addMessage("assistant", "", suspendMeta);
                }
                sessionManager.updateSession(sessionId, "running",
                    Map.of("runState", runState));
                log.info("[AgentEngine] Session {} suspended ({}), not emitting complete", sessionId, runState);
                return result;
            }

            // A plan-edit pause keeps its async queries. Every other finished run cancels them
            // here and sets the flag, so the finally does not repeat the work.
            if (!"PAUSED_FOR_PLAN_EDIT".equals(result.getReason())) {
                cleanupAsyncQueries(sessionId, context);
                asyncQueriesCleaned = true;
            }
            // Generate a session title asynchronously after a successful run.
            if (result.isSuccess() && sessionTitleService != null) {
                sessionTitleService.maybeGenerateTitleAsync(sessionId);
            }
            conversation.setStatus(result.isSuccess() ? "completed" : "failed");
            conversation.setAssistantMessage(result.getResult() != null ? result.getResult().toString() : null);
            conversation.setDuration(System.currentTimeMillis() - conversation.getCreatedAt());
            conversation.setUpdatedAt(System.currentTimeMillis());

            Map<String, AgentContext.TableSchema> knownSchemas = context.getKnownTableSchemas();
            if (knownSchemas != null && !knownSchemas.isEmpty()) {
                // Only schemas with columns are stored, under their context keys. The map returned
                // by computeSessionSchemas is written in place, and the next turn reads it through
                // getSessionSchemas.
                Map<String, Map<String, Object>> schemas = state.computeSessionSchemas(sessionId);
                for (Map.Entry<String, AgentContext.TableSchema> entry : knownSchemas.entrySet()) {
                    AgentContext.TableSchema ts = entry.getValue();
                    if (ts != null && ts.getColumns() != null) {
                        schemas.put(entry.getKey(), ts.toMap());
                    }
                }
            }

            // A plan-edit pause returns before any complete event. The client gets
            // plan_paused_for_edit with the session plan, or an empty map, plus the last
            // checkpoint id when one exists. Working memory is not persisted on this path.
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
                // Success clears all checkpoints, since nothing remains to resume. finalAnswer and
                // result are included only for a non-blank answer.
                Map<String, Object> completePayload = new LinkedHashMap<>();
                completePayload.put("success", true);
                // Echo the per-ask turn id.
                completePayload.put("turnId", turnId);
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
                // The optimizer adds its own completion metadata to the payload before emission.
                planOptimizer.appendCompletionMetadata(completePayload, result);
                // Surface pending follow-up suggestions.
                Object pendingFollowUps = context.get("pendingFollowUps");
                // Follow-up suggestions are forwarded only when they form a non-empty list.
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
                // The final checkpoint is saved first, so that getLastCheckpointId below can
                // include it in the payload. canResume is always true on failure.
                if (checkpointManager != null) {
                    checkpointManager.saveFinalCheckpoint(sessionId, context.getGoal(), result, context);
                }

                // Translate the raw termination signal into the structured
                // termination payload.
                String rawCode = AgentUtils.firstNonBlankString(result.getError(), result.getReason());
                // rawCode prefers the error over the reason. The translation turns it into the
                // user message, termination code, run state, severity and whether the user started
                // the stop.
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
                completePayload.put("canResume", true);
                // Detail keys are merged after the standard fields, so a detail entry with the
                // same name replaces the value set above. checkpointId and
                // structuredTerminationCode are written after the merge.
                if (result.getErrorDetail() != null) {
                    completePayload.putAll(result.getErrorDetail());
                }
                String checkpointId = checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
                if (checkpointId != null) {
                    completePayload.put("checkpointId", checkpointId);
                }
                // Structured termination code, also recorded in the run metrics.
                TerminationCode structuredCode = TerminationCode.fromStringCode(rawCode, false);
                // The metric keeps both the structured code and the raw string it came from.
                completePayload.put("structuredTerminationCode", structuredCode.name());
                metricsService.recordTerminationCode(sessionId, structuredCode, rawCode);
                eventEmitterRegistry.emit("complete", completePayload);
                // Failure terminal also persists working memory.
                persistWorkingMemoryOnTerminal(sessionId, context);
            }
            // State is persisted after the complete event. A failure here is only logged, and the
            // returned result stays the same.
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
            // Only successful runs may enter acceptance review, and only after session state is
            // saved.
            if (result.isSuccess()) {
                requestAcceptanceIfPlanApproved(sessionId, context, result.getResult());
            }
            return result;
        } finally {
            // Runs for every exit of the SDK section, including suspension and exceptions.
            // Aggregates, when present, are stored on the session through a mutation.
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
                // Restores whichever emitter this run displaced, then clears the thread binding so
                // pooled threads keep no stale session.
                eventEmitterRegistry.restore(sessionId, innerEmitter, displacedEmitter);
                eventEmitterRegistry.unbindThread();
            }
            // Covers exceptions and early returns that skipped the cleanup above. Suspended runs
            // are excluded because their queries must outlive the run.
            if (!preserveAsyncQueries && !asyncQueriesCleaned) {
                cleanupAsyncQueries(sessionId, context);
            }
            // Reap exited background processes of this session.
            if (backgroundProcessRegistry != null && sessionId != null) {
                backgroundProcessRegistry.reapExited(sessionId);
            }
        }
    }

    /**
     * A run that carried out a plan the user approved ends in review: its result waits for the
     * user's acceptance, which completes the session, or rejection, which pauses it in act mode.
     */
    private void requestAcceptanceIfPlanApproved(String sessionId, AgentContext context, String resultText) {
        Session session = sessionManager.getSession(sessionId);
        // Needs a confirmation store, a session, a plan on the context and the plan status
        // approved. Any missing piece leaves the result final. A null result text becomes an empty
        // message.
        if (pendingConfirmationStore == null || session == null || context.getPlan() == null
                || !"approved".equals(session.getPlanApprovalStatus())) {
            return;
        }
        String message = resultText != null ? resultText : "";
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("result", message);
        args.put("planId", context.getPlan().getId());
        // The confirmation is created with type acceptance_required and tool finish. Its id is
        // stored as the session's awaited acceptance and sent in both id and confirmationId of the
        // interaction event.
        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId, "acceptance_required", "验收执行结果", message, "finish", args);
        String confirmationId = (String) confirmation.get("id");
        sessionManager.setAwaitingAcceptance(sessionId, confirmationId);
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("id", confirmationId);
        eventData.put("confirmationId", confirmationId);
        eventData.put("interactionType", "acceptance");
        eventData.put("type", "acceptance_required");
        eventData.put("source", "guard");
        eventData.put("title", confirmation.get("title"));
        eventData.put("message", message);
        eventData.put("question", message);
        eventEmitterRegistry.emit("interaction_required", eventData);
    }

    /** Remove the async query entries of a session. */
    private void cleanupAsyncQueries(String sessionId, AgentContext context) {
        // No-op without the registry or a session id.
        if (asyncQueryRegistry == null || sessionId == null) return;
        // Cancel running queries and remove their receipts, then persist the recovery snapshot.
        int removed = asyncQueryRegistry.cleanupSession(sessionId,
                () -> {
                    // This callback is handed to cleanupSession. It refreshes the research
                    // receipts on the context and then saves the recovery snapshot.
                    DeepResearchSkill.refreshReceipts(context, asyncQueryRegistry);
                    if (sessionStateSaver != null) {
                        sessionStateSaver.saveRecoverySnapshot(sessionId, context);
                    }
                });
        // Only a positive count is logged; removing nothing is silent.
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
        // A missing completion guard was rejected above. The guard feeds the completion policy
        // below, which decides whether the loop may finish. The dispatcher wrapper sends tool
        // status events to the outer emitter.
        StudioToolDispatcher dispatcher = new StatusEmittingDispatcher(
                actionExecutorToolDispatcher.newDispatcher(actionExecutor), eventEmitter);
        // Per-turn metrics: the batch executor reports each finished batch to it, and the
        // coding-outcome acknowledger also holds it.
        StudioSdkTurnMetrics turnMetrics =
                new StudioSdkTurnMetrics(sessionId, metricsService, eventEmitter);

        // Tool batch executor reporting each completed batch to the turn metrics
        StudioToolBatchExecutor batchExecutor = new StudioToolBatchExecutor(
                dispatcher, context, turnMetrics::onToolBatchCompleted);

        // Tool schemas are rebuilt from the context on every call
        java.util.function.Supplier<List<LoopRequest.ToolSchema>> toolSchemaSupplier =
                () -> buildToolSchemas(context);
        // Exposes the same supplier through the context under a raw List type, so other code can
        // rebuild this run's schemas on demand.
        if (context != null) {
            context.put("__toolSchemaRefresher",
                    (java.util.function.Supplier<List>) toolSchemaSupplier::get);
        }

        // Bridge: committed messages and early tool results → SSE events.
        java.util.Map<String, ContentBlock.ToolUse> pendingToolUses = new java.util.concurrent.ConcurrentHashMap<>();
        // State shared by the two bridges and the projection enricher, for this turn only.
        // pendingToolUses maps a call id to its ToolUse until the result is emitted. emittedEarly
        // holds ids whose result already went out. turnState starts at -1 for the last assistant
        // sequence and 0 for the per-message counter.
        long[] turnState = new long[]{-1L, 0L};
        java.util.Set<String> emittedEarly = java.util.concurrent.ConcurrentHashMap.newKeySet();
        java.util.function.Consumer<Message> committed = msg -> bridgeMessageToSse(
                msg, sessionId, goal, eventEmitter, stepCounter, context,
                pendingToolUses, turnState, emittedEarly);
        java.util.function.BiConsumer<Message, Integer> early = (msg, idx) -> bridgeToolResultEarly(
                msg, idx, sessionId, eventEmitter, stepCounter, context,
                pendingToolUses, emittedEarly);
        // Committed messages go to the committed consumer. Single tool results from a running
        // batch go to early with their index in the batch.
        StudioSdkEventBridge bridge = new StudioSdkEventBridge(
                studioSdkMessageStore, sessionId, committed, early);
        // The request context receives the agent config map, built once here, and a check of
        // whether any tool is currently exposed.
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
        // Defaults without advanced config are 400,000 context tokens and 16,384 output tokens.
        int contextLimit = advancedConfig != null ? advancedConfig.getContextLengthTokens() : 400_000;
        int outputLimit = advancedConfig != null ? advancedConfig.getDefaultMaxOutputTokens() : 16_384;
        Model model = Model.of("studio", "main", new ModelLimit(contextLimit, null, outputLimit));

        // A new engine for every turn. The finally of this method unregisters it and shuts it
        // down.
        HarnessEngine sdk = HarnessEngine.builder()
                .llmClient(llmClient)
                .model(model)
                .messageStore(studioSdkMessageStore)
                .workDir(workspaceService.getWorkspaceRootPath())
                .build();

        // Without a PendingPlanActionFactory the completion policy sees an empty planned batch,
        // and without an async registry it sees no async observations.
        java.util.function.Supplier<List<com.aliyun.odps.agentic.model.MessagePart.ToolCallPart>> completionPlanBatch =
                pendingPlanActionFactory != null
                        ? new StudioPlannedToolBatchSupplier(pendingPlanActionFactory, context)
                        : List::of;
        java.util.function.Supplier<List<String>> completionObservations = asyncQueryRegistry != null
                ? new StudioAsyncObservationSupplier(asyncQueryRegistry, sessionId)
                : List::of;

        // Defaults are 50 steps and 600,000 ms, which is 10 minutes, per step.
        int maxSteps = advancedConfig != null ? advancedConfig.getMaxSteps() : 50;
        long stepTimeoutMs = advancedConfig != null ? advancedConfig.getStepTimeoutMs() : 600_000L;
        StudioSdkWatchdog watchdog =
                new StudioSdkWatchdog(context, maxSteps, stepTimeoutMs, eventEmitter);

        // A new turn starts with no retained confirmation steps. A continuation keeps them, so
        // steps executed while waiting for confirmation still count in this turn.
        if (!continuation) {
            context.remove("confirmationExecutionSteps");
            context.remove("confirmationExecutionTurnId");
        }
        // Evaluated on every read. It combines the retained confirmation steps of the current turn
        // with the steps this batch executor has run, deduplicated by tool-call id.
        java.util.function.Supplier<List<? extends AgentStep>> completionExecutedSteps =
                () -> combineConfirmationExecutionSteps(context, batchExecutor.executedSteps());
        StudioCompletionRunPolicy completionPolicy = new StudioCompletionRunPolicy(
                actionExecutor.getCompletionGuard(), context, completionExecutedSteps,
                completionPlanBatch, completionObservations, runtimeControl, watchdog,
                eventEmitter);
        // The history preparer filters with the policy's retractResolvedReminder, which links
        // history preparation to the completion policy.
        historyPreparer.setShadowFilter(completionPolicy::retractResolvedReminder);
        // The schema build on the next line runs toolActivationService and stores activeToolSet in
        // the context. The system prompt built after it reads that set, so the build must come
        // first.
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

        // Holds the reason of the Finished event; stays null when the run ends without one.
        String[] finishReason = new String[]{null};
        StudioSdkReasoningBackfillObserver reasoningObserver =
                new StudioSdkReasoningBackfillObserver(context);
        // Each event first gets reasoning backfilled, then may mark the final answer as deferred,
        // then goes to the bridge, and a Finished event records its reason.
        HarnessEngine.AgentEventConsumer consumer = evt -> {
            // Backfill reasoning before the bridge handles the event.
            reasoningObserver.accept(evt);
            // Defer the final answer while the run is being finalized, has reached
            // the step limit, or has persisted an assistant message without tool calls.
            boolean exhaustionFinalization = watchdog.finalization() != null;
            // Example: with 50 max steps, a BeforeLLMCall at step 50 defers the answer because
            // that call is the last one.
            boolean stepLimitExhaustion = evt instanceof AgentEvent.BeforeLLMCall call
                    && call.step() >= agent.getMaxSteps();
            // Example: an assistant message persisted with finish stop and only text parts defers
            // the answer. Finish tool-calls, unknown, null, or any tool-call part does not.
            boolean seenFinalAssistantText = evt instanceof AgentEvent.MessagePersisted persisted
                    && persisted.message().role() == Role.ASSISTANT
                    && persisted.message().finish() != null
                    && !"tool-calls".equals(persisted.message().finish())
                    && !"unknown".equals(persisted.message().finish())
                    && persisted.message().parts().stream()
                    .noneMatch(MessagePart.ToolCallPart.class::isInstance);
            if (exhaustionFinalization || stepLimitExhaustion || seenFinalAssistantText) {
                bridge.deferFinalAnswer();
            }
            bridge.accept(evt);
            if (evt instanceof AgentEvent.Finished f) {
                finishReason[0] = f.reason();
            }
        };

        try {
            // Installed before any message is read, so projections carry plan step metadata;
            // removed in the finally.
            studioSdkMessageStore.setProjectionEnricher(sessionId,
                    msg -> enrichMessageBlocks(msg, context, pendingToolUses));
            List<com.aliyun.odps.agentic.model.Message> persistedMessages =
                    studioSdkMessageStore.getMessages(sessionId);
            com.aliyun.odps.agentic.model.Session odpsSession =
                    new com.aliyun.odps.agentic.model.Session(sessionId, "Studio");

            // Attached images go first; a new turn also carries the goal text.
            List<com.aliyun.odps.agentic.model.MessagePart> userParts = new ArrayList<>();
            // Images are consumed from the context, so they are sent once only.
            for (ContentBlock.Image img : context.consumeAttachedImages()) {
                userParts.add(new com.aliyun.odps.agentic.model.MessagePart.ImageReferencePart(
                        img.fileId(), img.normalizedPath(), img.mediaType(),
                        img.sha256(), img.width(), img.height()));
            }
            String sdkGoal = goal != null ? goal : "";
            // A continuation whose store holds no messages still starts a new turn with the goal.
            // Example: a confirmation resume with history and no images resumes without user
            // parts; with images it resumes with just those parts.
            boolean newTurn = !continuation || persistedMessages.isEmpty();
            if (newTurn) {
                userParts.add(new com.aliyun.odps.agentic.model.MessagePart.TextPart(sdkGoal));
            }
            // Registered before the run starts, so interrupt and steering can reach this engine
            // while it runs.
            activeSdkEngines.put(sessionId, sdk);
            RunOutcome outcome = newTurn
                    ? sdk.runUntilPause(odpsSession, agent, userParts, consumer)
                    : userParts.isEmpty()
                        ? sdk.resumeUntilPause(odpsSession, agent, consumer)
                        : sdk.resumeUntilPause(odpsSession, agent, userParts, consumer);
            // A suspended outcome in a turn with a non-blank turnId keeps the steps executed so
            // far under that id, for the resume. Every other outcome clears them.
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
                // Abort is checked first. It wins over suspension and any finish reason, and
                // yields an empty evaluation input.
                String reason = runtimeControl.getAbortReason();
                return new RuntimeOutcome(
                        AgentRuntimeResult.failure(reason != null && !reason.isBlank() ? reason : "user_aborted",
                                Collections.emptyList()),
                        CompletionEvaluationInput.fromMessages(Collections.emptyList(), null));
            }

            // A suspended run saves its recovery snapshot and checkpoint first.
            if (outcome.suspended()) {
                // Recovery snapshot and checkpoint are flushed before returning, so the later
                // resume can rebuild state.
                if (sessionStateSaver != null) sessionStateSaver.saveRecoverySnapshot(sessionId, context);
                if (checkpointManager != null) {
                    checkpointManager.flushOnEndTurn(sessionId, context.getGoal(), stepCounter[0], context);
                }
            }

            // Empty when the engine returned no message.
            String finalText = outcome.message() != null ? outcome.message().getTextContent() : "";
            // A suspended run reports either waiting_confirmation or analysis_wait.
            if (outcome.suspended()) {
                if (outcome.message() != null) bridge.publishFinalAnswer(outcome.message());
                String suspendReason = outcome.suspendReason();
                // The wire reason has two values only, while the full suspend reason stays on the
                // result. Example: any reason beginning with waiting_confirmation gives
                // waiting_confirmation; anything else, including null, gives analysis_wait.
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
                // A non-null stop reason comes from three finish reasons: max-steps maps to
                // max_turns_exhausted, completion-policy-rejected-max-steps maps to
                // finish_policy_exhausted, and the watchdog's own finalization reason passes
                // through unchanged. Any other finish reason is a normal end.
                if (outcome.message() != null) {
                    com.aliyun.odps.agentic.model.Message notice =
                            completionPolicy.withStopNotice(outcome.message(), sdkStopReason);
                    // withStopNotice may return the same message. The store is updated only when
                    // it produced a new one, and the final text comes from the notice either way.
                    if (notice != outcome.message()) {
                        studioSdkMessageStore.updateMessage(sessionId, notice);
                    }
                    finalText = notice.getTextContent();
                    bridge.publishFinalAnswer(notice);
                }
                // The key runtime-stop:<session>:<turnId> lets appendSystemMessageOnce add at most
                // one stop receipt per turn.
                studioSdkMessageStore.appendSystemMessageOnce(
                        sessionId, "runtime-stop:" + sessionId + ":" + context.get("turnId"),
                        completionPolicy.stoppedRunReceipt(sdkStopReason));
            } else if (outcome.message() != null) {
                bridge.publishFinalAnswer(outcome.message());
            }

            // Completion input is built from the full stored protocol history plus the final text.
            List<Message> messages = messageStore.loadAll(sessionId);
            CompletionEvaluationInput completionInput =
                    CompletionEvaluationInput.fromMessages(messages, finalText);
            // Mapping matches the stop reasons above. Max steps gives a max-iterations result with
            // error max_turns_exhausted. Policy exhaustion gives a failure without text. A
            // watchdog finalization gives a failure that keeps the text as result and partial
            // result. Anything else is success.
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
                result.setResult(finalText);
                result.setPartialResult(finalText);
                return new RuntimeOutcome(result, completionInput);
            }

            return new RuntimeOutcome(
                    AgentRuntimeResult.success(finalText, Collections.emptyList()),
                    completionInput);
        } catch (RuntimeException ex) {
            // Local interruption is judged before any other work. It decides both the failure code
            // and whether provider error details are attached.
            boolean localInterruption = FailoverLLMClient.isLocalInterruption(ex);
            log.error("[AgentEngine] SDK main run failed for session={}", sessionId, ex);
            if (checkpointManager != null) {
                // The checkpoint flush has its own catch, so a flush failure cannot hide the
                // original exception.
                try { checkpointManager.flushOnEndTurn(sessionId, context.getGoal(), stepCounter[0], context); }
                catch (Exception e) { log.warn("[AgentEngine] Checkpoint flush after SDK exception failed: {}", e.getMessage()); }
            }
            String reason = resolveSdkFailureCode(
                    runtimeControl.isAborted(), runtimeControl.getAbortReason(),
                    ex, localInterruption);
            AgentRuntimeResult result = AgentRuntimeResult.failure(reason, Collections.emptyList());
            // Only termination exceptions can carry text. For input_context_exhausted the detail
            // becomes the answer. For finish_policy_exhausted and end_turn_reminder_exhausted,
            // when the run was neither interrupted nor aborted, the partial answer gets a stop
            // notice and a receipt.
            if (ex instanceof StudioSdkTerminationException terminal) {
                boolean finalAnswer = !localInterruption && !runtimeControl.isAborted()
                        && ("finish_policy_exhausted".equals(terminal.code())
                            || "end_turn_reminder_exhausted".equals(terminal.code()));
                String terminalText = "input_context_exhausted".equals(reason)
                        ? terminal.detail()
                        : finalAnswer
                            ? terminal.partialAnswer()
                            : null;
                if (terminalText != null && !terminalText.isBlank()) {
                    // A new assistant message with a random id holds the text. When a notice is
                    // added, the same id is reused, so the stored and published message stay one
                    // entry.
                    com.aliyun.odps.agentic.model.Message terminalMessage =
                            new com.aliyun.odps.agentic.model.Message(
                                    UUID.randomUUID().toString(), sessionId,
                                    com.aliyun.odps.agentic.model.Role.ASSISTANT,
                                    List.of(new MessagePart.TextPart(terminalText)));
                    if (finalAnswer) {
                        terminalText = completionPolicy.withStopNotice(
                                terminalMessage, terminal.code()).getTextContent();
                        terminalMessage = new com.aliyun.odps.agentic.model.Message(
                                terminalMessage.id(), sessionId,
                                com.aliyun.odps.agentic.model.Role.ASSISTANT,
                                List.of(new MessagePart.TextPart(terminalText)));
                    }
                    terminalText = terminalMessage.getTextContent();
                    result.setResult(terminalText);
                    result.setPartialResult(terminalText);
                    // If storing fails, the text still reaches the client as an assistant_text
                    // event.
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
                // The receipt uses the same once-per-turn key as the normal stop path, and its
                // storage failure is only logged.
                if (finalAnswer) {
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
            // Provider error details and the llm_unreachable class are attached only to failures
            // not caused by a local interruption.
            if (!localInterruption) {
                BuiltinMaxComputeLLMClient.BuiltinAIOpenApiException openApi =
                        BuiltinMaxComputeLLMClient.findOpenApiException(ex);
                if (openApi != null) {
                    result.setErrorDetail(new LinkedHashMap<>(
                            BuiltinMaxComputeLLMClient.frontendErrorPayload(ex, openApi.getMessage())));
                }
                applyFailureClassification(result, ex);
            }
            // The evaluation input carries only the failure's result text, not the message
            // history.
            return new RuntimeOutcome(result,
                    CompletionEvaluationInput.fromMessages(Collections.emptyList(), result.getResult()));
        } finally {
            // Runs for every outcome. The engine is unregistered only if it is still the one
            // mapped, the enricher is removed, and the engine is shut down.
            activeSdkEngines.remove(sessionId, sdk);
            studioSdkMessageStore.setProjectionEnricher(sessionId, null);
            sdk.shutdown();
        }
    }

    /**
     * Priority order: the abort reason (user_aborted when blank), then runtime_interrupted, then a
     * termination exception's own code, then not_ready: plus the message for unsupported
     * operations, and otherwise a generic code with root-cause text. Example: an aborted run that
     * also threw a termination exception reports the abort reason.
     */
    static String resolveSdkFailureCode(
            boolean aborted,
            String abortReason,
            RuntimeException error,
            boolean locallyInterrupted) {
        if (aborted) {
            return abortReason == null || abortReason.isBlank() ? "user_aborted" : abortReason;
        }
        if (locallyInterrupted) {
            return "runtime_interrupted";
        }
        if (error instanceof StudioSdkTerminationException known) {
            return known.code();
        }
        if (error instanceof UnsupportedOperationException) {
            return "not_ready:" + error.getMessage();
        }
        return "agent_runtime_exception: " + BuiltinMaxComputeLLMClient
                .messageWithRootCause(error, "unknown error");
    }

    /**
     * Build ToolSchema list for {@link LoopRequest}. {@code activeToolSet} decides which
     * tools are exposed; schemas are built via {@link ToolDefinitionFactory}.
     */
    private List<LoopRequest.ToolSchema> buildToolSchemas(AgentContext context) {
        // Runs on every supplier read, so tool visibility follows context changes during the turn.
        ActiveToolSet activeToolSet = toolActivationService.activate(context);

        List<String> visibleTools = activeToolSet.toolNames();
        boolean planExists = context != null
                && context.getPlan() != null
                && context.getPlan().getSteps() != null
                && !context.getPlan().getSteps().isEmpty();

        boolean orchestrationActivated = context != null
                && context.get("activatedToolSkill") != null
                && context.get("researchTree") == null;

        // The plan tool is hidden when a non-empty plan exists, or when an orchestration skill was
        // slash-activated with no research tree yet. Example: a three-step plan with tools [plan,
        // executeQuery] exposes only executeQuery. The rest of the active set is copied unchanged.
        if (planExists || orchestrationActivated) {
            visibleTools = visibleTools.stream()
                    .filter(n -> !"plan".equals(n))
                    .toList();
            activeToolSet = new ActiveToolSet(
                    visibleTools, activeToolSet.finishAllowed(),
                    activeToolSet.reason(), activeToolSet.schemaLevel(),
                    activeToolSet.levelOverrides());
        }

        List<LLMClient.ToolDefinition> defs = toolDefinitionFactory.build(
                visibleTools,
                activeToolSet.schemaLevel(),
                activeToolSet.levelOverrides());
        List<LoopRequest.ToolSchema> out = new ArrayList<>(defs.size());
        for (LLMClient.ToolDefinition def : defs) {
            LLMClient.ToolDefinition.FunctionDef fn = def.getFunction();
            out.add(new LoopRequest.ToolSchema(
                    fn.getName(),
                    fn.getDescription(),
                    fn.getParameters()));
        }
        // The possibly filtered set is stored, so the prompt and other readers see the list the
        // model gets.
        if (context != null) {
            context.put("activeToolSet", activeToolSet);
        }
        // Debug-only size estimate: description lengths plus the string length of each JSON
        // schema.
        if (log.isDebugEnabled()) {
            int totalChars = 0;
            for (LoopRequest.ToolSchema t : out) {
                if (t.description() != null)
                    totalChars += t.description().length();
                if (t.jsonSchema() != null)
                    totalChars += t.jsonSchema().toString().length();
            }
            log.debug("[buildToolSchemas] tools={}, level={}, chars={}, fallbacks={}, cacheHitRatio={}%",
                    out.size(), activeToolSet.schemaLevel(), totalChars,
                    toolDefinitionFactory.getFallbackProfileCount(),
                    String.format("%.1f", toolDefinitionFactory.getCacheHitRatio() * 100));
        }
        return out;
    }

    /**
     * Merges retained confirmation steps with current steps. Retained ones count only when their
     * turn id equals the context's current turnId. The result is an unmodifiable list.
     */
    private static List<AgentStep> combineConfirmationExecutionSteps(
            AgentContext context,
            List<? extends AgentStep> currentSteps) {
        List<AgentStep> steps = new ArrayList<>();
        if (context.get("confirmationExecutionTurnId") instanceof String turnId
                && !turnId.isBlank()
                && turnId.equals(context.get("turnId"))
                && context.get("confirmationExecutionSteps") instanceof List<?> retained) {
            for (Object value : retained) {
                if (value instanceof AgentStep step) steps.add(step);
            }
        }
        steps.addAll(currentSteps);
        // Steps are keyed by tool-call id, or by the step object when it has none. A later step
        // replaces an earlier one, but the key keeps its first position. Example: retained c1
        // resolved plus current c1 still waiting keeps the resolved one.
        Map<Object, AgentStep> byCall = new LinkedHashMap<>();
        for (AgentStep step : steps) {
            if (step == null) continue;
            String callId = step.getAction() != null ? step.getAction().getToolCallId() : null;
            Object key = callId != null && !callId.isBlank() ? callId : step;
            AgentStep previous = byCall.get(key);
            if (previous != null
                    && previous.getObservation() != null
                    && !previous.getObservation().isWaitingConfirmation()
                    && step.getObservation() != null
                    && step.getObservation().isWaitingConfirmation()) {
                // A resolved step is not replaced by a later waiting step for the same call.
                continue;
            }
            byCall.put(key, step);
        }
        return List.copyOf(byCall.values());
    }

    /**
     * With the SDK store, a missing slot is an error. The protocol store's fallback call does not
     * report whether a slot was found.
     */
    private void replaceWaitingConfirmationResult(
            String sessionId, String toolCallId, Object result, boolean isError) {
        if (studioSdkMessageStore != null) {
            if (!studioSdkMessageStore.replaceWaitingConfirmation(
                    sessionId, toolCallId, result, isError)) {
                throw new IllegalStateException("SDK confirmation slot not found: " + toolCallId);
            }
        } else if (messageStore != null) messageStore.replaceWaitingConfirmation(
                sessionId, toolCallId, result, isError);
    }

    /**
     * Goes to the SDK store when it exists, else to the protocol store. With neither, the message
     * is dropped.
     */
    private void appendControlMessage(String sessionId, Message message) {
        if (studioSdkMessageStore != null) {
            studioSdkMessageStore.appendExternalStudioMessage(sessionId, message);
        } else if (messageStore != null) {
            messageStore.append(sessionId, message);
        }
    }

    /**
     * The feedback id makes the SDK append idempotent: the key studio-acceptance-feedback-<id>
     * adds the message once even if called again. Blank feedback becomes a default instruction to
     * keep improving the earlier result.
     */
    public void recordAcceptanceFeedback(String sessionId, String feedbackId, String feedback) {
        if (feedbackId == null || feedbackId.isBlank()) {
            throw new IllegalArgumentException("Acceptance feedback identity is required");
        }
        String content = "[ACCEPTANCE FEEDBACK] "
                + (feedback == null || feedback.isBlank()
                ? "用户未接受上次结果，请根据已有结果继续改进。"
                : feedback.strip());
        if (studioSdkMessageStore != null) {
            studioSdkMessageStore.appendSystemMessageOnce(
                    sessionId, "studio-acceptance-feedback-" + feedbackId, content);
        } else {
            appendControlMessage(sessionId, Message.system(
                    content, messageStore.nextSequenceId(sessionId)));
        }
    }

    /**
     * Zero and negative values are left out of the map.
     */
    private static void putIfPositive(Map<String, Object> cfg, String key, int value) {
        if (value > 0) {
            cfg.put(key, value);
        }
    }

    /**
     * Built once per turn for the request context. Example: a 900,000 ms step timeout is put as
     * 900000; larger longs are clamped to Integer.MAX_VALUE before the int cast.
     */
    private Map<String, Object> buildAgentConfig(AgentContext context) {
        Map<String, Object> cfg = new LinkedHashMap<>();
        if (advancedConfig != null) {
            // The protocol reads maxTokens and timeoutMs from this map into the request options.
            putIfPositive(cfg, "maxTokens", advancedConfig.getDefaultMaxOutputTokens());
            putIfPositive(cfg, "timeoutMs", (int) Math.min(Integer.MAX_VALUE, advancedConfig.getStepTimeoutMs()));
        }
        if (thinkingBudgetConfig != null) {
            int plannerBudget = thinkingBudgetConfig.getPlannerBudget();
            // The planner budget becomes the general reasoning budget. Per-lane budgets are added
            // only when positive, while the lane policy and adaptive settings are always added
            // when a budget config exists.
            if (plannerBudget > 0) {
                cfg.put("reasoningBudgetTokens", plannerBudget);
            }
            // 按车道的 thinking budget 透传
            putIfPositive(cfg, "thinking.budget.toolCall", thinkingBudgetConfig.getToolCallBudget());
            putIfPositive(cfg, "thinking.budget.verifier", thinkingBudgetConfig.getVerifierBudget());
            putIfPositive(cfg, "thinking.budget.finalAnswer", thinkingBudgetConfig.getFinalAnswerBudget());
            cfg.put("thinking.lanePolicy", thinkingBudgetConfig.getLaneThinkingPolicy());
            // 自适应 budget 配置
            cfg.put("thinking.adaptive.enabled", thinkingBudgetConfig.isAdaptiveEnabled());
            cfg.put("thinking.adaptive.maxMultiplier", thinkingBudgetConfig.getAdaptiveMaxMultiplier());
            cfg.put("thinking.adaptive.ceiling", thinkingBudgetConfig.getAdaptiveBudgetCeiling());
        }
        cfg.put("preLLMBatch.enabled", true);
        // 连接身份与区域取自请求的 AgentContext
        if (context != null && context.getConnectionId() != null && !context.getConnectionId().isBlank()) {
            cfg.put("connectionId", context.getConnectionId());
            // A region lookup failure only logs. The map then carries the connection id without a
            // region.
            try {
                String regionId = MaxComputeEndpointResolver
                        .resolveRegionId(connectionService.getClient(context.getConnectionId()).getEndpoint());
                if (regionId != null) {
                    cfg.put("regionId", regionId);
                } else {
                    log.warn("[AgentEngine] Cannot resolve MaxCompute region from connection endpoint: connectionId={}",
                            context.getConnectionId());
                }
            } catch (RuntimeException e) {
                log.warn("[AgentEngine] Cannot load selected MaxCompute connection region: connectionId={}",
                        context.getConnectionId(), e);
            }
        }
        return cfg;
    }

    /**
     * 把 {@link Message} 桥接为 SSE 事件。
     *
     * <p>
     * 按 Message role 映射：
     * <ul>
     * <li>assistant 含 ToolUse block → {@code tool_call}</li>
     * <li>assistant 含 Thinking block → {@code thought}</li>
     * <li>assistant 含非空 Text block → {@code assistant_text}</li>
     * <li>tool 消息含 ToolResult → {@code tool_result}（未早推时），并推进 stepCounter、保存 checkpoint</li>
     * <li>user 消息含 {@code [User Steering] } 前缀 Text → {@code user_steering}</li>
     * <li>system 消息以 {@code [reminder]} 开头 → {@code completion_guard_blocked}</li>
     * </ul>
     * 容错：处理失败只 WARN 跳过本条。
     * </p>
     */
    private void bridgeMessageToSse(
            Message msg,
            String sessionId,
            String goal,
            Consumer<Map<String, Object>> eventEmitter,
            int[] stepCounter,
            AgentContext context,
            Map<String, ContentBlock.ToolUse> pendingToolUses,
            long[] turnState,
            Set<String> emittedEarly) {
        // Called for each committed message. Any exception drops only this message's events. For
        // each assistant message, turnState[0] takes its sequence id and turnState[1] is reset to
        // 0.
        if (msg == null) {
            return;
        }
        try {
            boolean isAssistant = "assistant".equals(msg.role());
            if (isAssistant) {
                turnState[0] = msg.sequenceId();
                turnState[1] = 0L;
            }
            switch (msg.role()) {
                case "assistant" -> {
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.ToolUse tu) {
                            // putIfAbsent keeps an enriched ToolUse that the projection enricher
                            // may have stored already, so the result can still read its start
                            // time.
                            if (tu.id() != null)
                                pendingToolUses.putIfAbsent(tu.id(), tu);
                            PlanStepRef ref = resolvePlanStepRef(tu, context);
                            Map<String, Object> actionData = new LinkedHashMap<>();
                            actionData.put("tool", tu.name() != null ? tu.name() : "unknown");
                            actionData.put("args", tu.input() != null ? tu.input() : Map.of());
                            actionData.put("toolCallId", tu.id() != null ? tu.id() : "");
                            if (ref.planStepId() != null) {
                                actionData.put("planStepId", ref.planStepId());
                            }
                            if (ref.planStepIndex() != null) {
                                actionData.put("planStepIndex", ref.planStepIndex());
                            }
                            // Plan step fields are added only when they resolve, so events for
                            // off-plan calls carry no index.
                            Map<String, Object> canonicalToolCall = AgentEventEmitter.buildCanonicalToolCallEvent(
                                    actionData, sessionId
                            );
                            eventEmitterRegistry.emit("tool_call", (Object) canonicalToolCall);
                        } else if (block instanceof ContentBlock.Thinking th) {
                            Map<String, Object> thoughtData = new LinkedHashMap<>();
                            thoughtData.put("content", th.text() != null ? th.text() : "");
                            eventEmitterRegistry.emit("thought", (Object) thoughtData);
                        } else if (block instanceof ContentBlock.Text txt) {
                            String text = txt.text();
                            if (text != null && !text.isBlank()) {
                                Map<String, Object> textData = new LinkedHashMap<>();
                                textData.put("content", text);
                                eventEmitterRegistry.emit("assistant_text", (Object) textData);
                            }
                        }
                    }
                }
                case "user" -> {
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.Text txt) {
                            // Only text with the exact "[User Steering] " prefix becomes an event,
                            // and the prefix is stripped. drainAndPersistPendingMessages writes
                            // unconsumed messages with the same prefix.
                            if (txt.text() != null && txt.text().startsWith("[User Steering] ")) {
                                Map<String, Object> steeringData = new LinkedHashMap<>();
                                steeringData.put(
                                        "content", txt.text().substring("[User Steering] ".length()).trim());
                                steeringData.put("timestamp", System.currentTimeMillis());
                                AgentEventEmitter.emit(eventEmitter, "user_steering", steeringData);
                            }
                        }
                    }
                }
                case "tool" -> {
                    // A result already emitted early is not sent again, but it still advances the
                    // counter and checkpoint here, so each tool message advances them once. remove
                    // also clears the id from the early set.
                    String tuid = firstToolResultId(msg);
                    // 已由 bridgeToolResultEarly 发出的结果不再重发，否则就地 emit。
                    boolean alreadyEmitted = tuid != null && emittedEarly.remove(tuid);
                    boolean foundToolResult = alreadyEmitted
                            || emitToolResultHalf(msg, sessionId, eventEmitter, stepCounter[0], context, pendingToolUses);
                    if (foundToolResult) {
                        stepCounter[0]++;
                        if (checkpointManager != null) {
                            checkpointManager.saveRuntimeCheckpoint(sessionId, context.getGoal(), stepCounter[0], context);
                        }
                    }
                }
                case "system" -> {
                    // Only the first text block of a system message is checked for the reminder
                    // prefix.
                    String reminder = "";
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.Text t) {
                            reminder = t.text();
                            break;
                        }
                    }
                    if (reminder != null && reminder.startsWith("[reminder]")) {
                        eventEmitterRegistry.emit(
                                "completion_guard_blocked",
                                AgentEventEmitter.completionGuardBlockedEvent(reminder, null)
                        );
                    }
                }
                default -> {
                }
            }
        } catch (Exception ex) {
            log.warn(
                    "[AgentEngine] bridgeMessageToSse failed: role={}, seq={}, error={}",
                    msg.role(),
                    msg.sequenceId(),
                    ex.getMessage()
            );
        }
    }

    /**
     * 批次工具结果的早推入口：单个工具结果一到即发出 {@code tool_result}。
     *
     * <p>
     * stepIndex 取 {@code stepCounter[0] + batchIndex}（batchIndex 负数按 0 计）。发出成功的 toolCallId
     * 记入 {@code emittedEarly}，使 {@link #bridgeMessageToSse} 处理同一条 tool 消息时不再重发。
     * 任何异常只 WARN。
     * </p>
     */
    private void bridgeToolResultEarly(
            Message toolMsg,
            int batchIndex,
            String sessionId,
            Consumer<Map<String, Object>> eventEmitter,
            int[] stepCounter,
            AgentContext context,
            Map<String, ContentBlock.ToolUse> pendingToolUses,
            Set<String> emittedEarly) {
        // Example: with stepCounter[0] at 4, the third result of a batch (index 2) is reported at
        // step 6. The counter itself advances only when the tool message commits.
        if (toolMsg == null) return;
        String tuid = firstToolResultId(toolMsg);
        if (tuid == null) return;
        try {
            int stepIndex = stepCounter[0] + Math.max(batchIndex, 0);
            boolean emitted = emitToolResultHalf(
                    toolMsg, sessionId, eventEmitter, stepIndex, context, pendingToolUses);
            if (emitted) {
                emittedEarly.add(tuid);
            }
        } catch (Exception ex) {
            log.warn(
                    "[AgentEngine] bridgeToolResultEarly failed: tuid={}, error={} — 批末 append 将兜底重发 canonical",
                    tuid,
                    ex.getMessage()
            );
        }
    }

    /**
     * Returns the id of the first ToolResult block, or null when there is none.
     */
    private static String firstToolResultId(Message msg) {
        if (msg == null || msg.blocks() == null)
            return null;
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.ToolResult tr)
                return tr.toolUseId();
        }
        return null;
    }

    /**
     * 从工具失败结果中取出可读的错误原因（errorMessage 优先，缺省回退 error）。
     *
     * @param errMap 结果载荷 map（可为 null）
     * @return 非空白的 errorMessage，否则非空白的 error，都缺返回 null
     */
    static String resolveToolErrorText(Map<?, ?> errMap) {
        // Example: {errorMessage: " ", error: "timeout"} yields "timeout". Non-string values are
        // skipped, and a map with neither key yields null.
        if (errMap == null) return null;
        for (String key : new String[] {"errorMessage", "error"}) {
            if (errMap.get(key) instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /**
     * 把消息中的第一个 {@link ContentBlock.ToolResult} 作为 {@code tool_result} 事件发出。
     *
     * <p>
     * 仅当消息含 {@link ContentBlock.ToolResult} 时返回 {@code true}（用于 {@link #bridgeMessageToSse}
     * 推进 stepCounter）。
     */
    private boolean emitToolResultHalf(
            Message msg,
            String sessionId,
            Consumer<Map<String, Object>> eventEmitter,
            int stepIndex,
            AgentContext context,
            Map<String, ContentBlock.ToolUse> pendingToolUses) {

        // Handles only the first ToolResult block; the loop breaks after it.
        boolean foundToolResult = false;
        boolean success = true;
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.ToolResult tr) {
                foundToolResult = true;
                success = !tr.isError();
                Object resultPayload = tr.content();
                String toolUseId = tr.toolUseId();

                ContentBlock.ToolUse origin = toolUseId != null ? pendingToolUses.get(toolUseId) : null;

                Map<String, Object> resultMap = resultPayload instanceof Map<?, ?> m
                        ? (Map<String, Object>) m
                        : null;

                // A failed result with plain-text content is wrapped as {success: false, error:
                // text}, so the event carries either a map or null.
                if (!success && resultMap == null && resultPayload instanceof String text && !text.isBlank()) {
                    resultMap = Map.of("success", false, "error", text);
                }

                // The tool name falls back to unknown when the matching call was not seen in this
                // run.
                Map<String, Object> obsData = new LinkedHashMap<>();
                obsData.put("tool", origin != null && origin.name() != null ? origin.name() : "unknown");
                obsData.put("toolCallId", toolUseId != null ? toolUseId : "");
                obsData.put("success", success);
                obsData.put("result", resultMap);
                obsData.put("stepIndex", stepIndex);

                // executeCommand 命令回显：把调用入参透传为 toolInput
                if (origin != null && "executeCommand".equals(origin.name())
                        && origin.input() != null) {
                    obsData.put("toolInput", origin.input());
                }

                // 失败且非 guard 拦截时附上可读的错误原因
                if (!success && resultMap != null && !Boolean.TRUE.equals(resultMap.get("guardBlocked"))) {
                    // Guard-blocked failures carry no error line in the event.
                    String errorMsg = resolveToolErrorText(resultMap);
                    if (errorMsg != null) {
                        obsData.put("error", errorMsg);
                    }
                }

                // Plan 步骤关联：同 bridgeMessageToSse
                if (origin != null) {
                    PlanStepRef obsRef = resolvePlanStepRef(origin, context);
                    if (obsRef.planStepId() != null)
                        obsData.put("planStepId", obsRef.planStepId());
                    if (obsRef.planStepIndex() != null)
                        obsData.put("planStepIndex", obsRef.planStepIndex());
                }

                {
                    Map<String, Object> canonicalToolResult = AgentEventEmitter.buildCanonicalToolResultEvent(obsData);
                    eventEmitterRegistry.emit("tool_result", (Object) canonicalToolResult);

                    // 只把成功的工具结果写入工作内存
                    if (success && origin != null) {
                        // Only successful calls with a known origin feed working memory. A failure
                        // there only logs, because the event has already gone out.
                        try {
                            recordToolResultToWorkingMemory(context, origin, resultPayload);
                        } catch (Exception wmEx) {
                            // 工作内存写入失败不影响已发出的事件
                            log.warn("[AgentEngine] recordToolResultToWorkingMemory failed (canonical 已发出，不影响渲染): tuid={}, error={}", toolUseId, wmEx.getMessage());
                        }
                    }
                }

                // 清理已消费的 ToolUse
                if (toolUseId != null)
                    pendingToolUses.remove(toolUseId);
                // The id was dropped from pendingToolUses just above, so a second result for the
                // same call resolves to tool unknown.
                break;
            }
        }
        return foundToolResult;
    }

    /**
     * 解析工具调用的 Plan 步骤关联。
     *
     * <p>
     * 解析顺序：
     * <ol>
     * <li>读取入参中的 {@code _planStepId} 字段</li>
     * <li>Number → planStepIndex 与 planStepId 都取其整数值</li>
     * <li>{@code off-plan} → 只保留 planStepId</li>
     * <li>其它 String id → 在 plan.steps 中按 id 匹配获取 index，匹配不到时尝试按整数解析</li>
     * <li>缺失 → 两者皆为 null</li>
     * </ol>
     *
     * @param tu      工具调用
     * @param context AgentContext
     * @return PlanStepRef（planStepId 可 null，planStepIndex 可 null）
     */
    private PlanStepRef resolvePlanStepRef(ContentBlock.ToolUse tu, AgentContext context) {
        // Example: _planStepId 2 gives ("2", 2). "step-b" at position 1 of the plan gives
        // ("step-b", 1). "5" matching no id parses to index 5. "off-plan" in any case gives
        // ("off-plan", null). A number like 2.7 is truncated to 2.
        if (tu == null || tu.input() == null) return PlanStepRef.EMPTY;
        Object planStepHint = tu.input().get("_planStepId");
        String planStepId = null;
        Integer planStepIndex = null;
        if (planStepHint instanceof Number n) {
            planStepIndex = n.intValue();
            planStepId = String.valueOf(n.intValue());
        } else if (planStepHint instanceof String s && !s.isBlank()) {
            planStepId = s;
            if (!"off-plan".equalsIgnoreCase(s) && context != null
                    && context.getPlan() != null && context.getPlan().getSteps() != null) {
                List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
                for (int i = 0; i < steps.size(); i++) {
                    if (s.equals(steps.get(i).getId())) {
                        planStepIndex = i;
                        break;
                    }
                }
                if (planStepIndex == null) {
                    try { planStepIndex = Integer.parseInt(s); } catch (NumberFormatException ignored) {}
                }
            }
        }
        return new PlanStepRef(planStepId, planStepIndex);
    }

    private record PlanStepRef(String planStepId, Integer planStepIndex) {

        /**
         * Returned when the call or its input is missing; both fields null.
         */
        static final PlanStepRef EMPTY = new PlanStepRef(null, null);
    }

    /**
     * 工具消息元数据自动增强：填充 ToolUse 的 metadata.planStepId/planStepIndex/status/startedAt；
     * 填充 ToolResult 的 metadata.status/planStepId/planStepIndex。
     *
     * @param pendingToolUses 本轮 turn 中已增强的 ToolUse 映射 (toolUseId → enriched ToolUse)，
     *                        用于 ToolResult 查找对应 ToolUse 的 input/startedAt
     * @return 增强后的 Message（如无需增强则原样返回）
     */
    private Message enrichMessageBlocks(Message msg, AgentContext context, Map<String, ContentBlock.ToolUse> pendingToolUses) {
        // Only blocks whose metadata is the EMPTY sentinel, compared by identity, are enriched, so
        // a message projected twice keeps its first start time. An unchanged message is returned
        // as the same object.
        if (msg == null || msg.blocks() == null || msg.blocks().isEmpty()) {
            return msg;
        }
        boolean changed = false;
        java.util.List<ContentBlock> enrichedBlocks = new ArrayList<>(msg.blocks().size());
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.ToolUse tu && tu.metadata() == ToolUseMetadata.EMPTY) {
                // 工具调用：填充 planStepId/planStepIndex/status/startedAt
                PlanStepRef ref = resolvePlanStepRef(tu, context);
                ToolUseMetadata meta = new ToolUseMetadata(
                        "running", ref.planStepId(), ref.planStepIndex(), System.currentTimeMillis());
                ContentBlock.ToolUse enrichedTu = new ContentBlock.ToolUse(tu.id(), tu.name(), tu.input(), meta);
                enrichedBlocks.add(enrichedTu);
                // put overwrites any raw entry the bridge stored, unlike putIfAbsent there, so the
                // later result finds the start time.
                if (tu.id() != null) pendingToolUses.put(tu.id(), enrichedTu);
                changed = true;
            } else if (block instanceof ContentBlock.ToolResult tr && tr.metadata() == ToolResultMetadata.EMPTY) {
                // 工具结果：填充 metadata（含 display 自动格式化）
                ContentBlock.ToolUse origin = tr.toolUseId() != null ? pendingToolUses.get(tr.toolUseId()) : null;
                ToolResultMetadata meta = buildToolResultMetadata(tr, origin, context);
                enrichedBlocks.add(new ContentBlock.ToolResult(tr.toolUseId(), tr.content(), tr.isError(), meta));
                changed = true;
            } else {
                enrichedBlocks.add(block);
            }
        }
        if (!changed) return msg;
        return msg.withBlocks(enrichedBlocks);
    }

    // ── 渲染 enrichment — 自动把工具结果的 display 写入 metadata ──

    /**
     * 构造 ToolResult 的 metadata：含结构化工具名/状态/错误/显示时间/display 负载。
     * display 的填充规则：
     * <ul>
     *   <li>错误结果：type="error"，payload 包含 errorMessage/errorCode/errorReason/guardBlocked/guardType/
     *       sqlFixSuggestion/pendingPlanSteps/nextPendingStep</li>
     *   <li>成功结果：调用 {@link ResultFormatter#formatDisplay}；
     *       返回 null 或异常时仅设 type（由 resolveDisplayKind 推导），原始结果作 payload</li>
     * </ul>
     */
    private ToolResultMetadata buildToolResultMetadata(ContentBlock.ToolResult tr,
                                                         ContentBlock.ToolUse origin,
                                                         AgentContext context) {
        // Example: an executeQuery result that formatDisplay cannot format still gets a
        // query-result type with the raw map as payload. A non-map success payload gets no display
        // at all.
        String toolName = origin != null ? origin.name() : null;
        String status = tr.isError() ? "error" : "success";
        String planStepId = null;
        Integer planStepIndex = null;
        if (origin != null) {
            PlanStepRef ref = resolvePlanStepRef(origin, context);
            planStepId = ref.planStepId();
            planStepIndex = ref.planStepIndex();
        }

        AgentDisplay display = null;
        String errorMessage = null;

        // 错误结果：构建 type="error" 渲染负载
        if (tr.isError() && tr.content() instanceof Map<?, ?> errMap) {
            // Error results get a display only when at least one known field is present; non-map
            // error content gets none.
            java.util.Map<String, Object> payload = new LinkedHashMap<>();
            String resolvedText = resolveToolErrorText(errMap);
            if (resolvedText != null) {
                errorMessage = resolvedText;
                payload.put("errorMessage", resolvedText);
            }
            Object codeObj = errMap.get("errorCode");
            if (codeObj instanceof String cs && !cs.isBlank()) payload.put("errorCode", cs);
            Object reasonObj = errMap.get("reason");
            if (reasonObj instanceof String rs && !rs.isBlank()) payload.put("errorReason", rs);
            if (Boolean.TRUE.equals(errMap.get("guardBlocked"))) payload.put("guardBlocked", true);
            Object guardType = errMap.get("guardType");
            if (guardType instanceof String gt && !gt.isBlank()) payload.put("guardType", gt);
            Object fix = errMap.get("sqlFixSuggestion");
            if (fix instanceof String fs && !fs.isBlank()) payload.put("sqlFixSuggestion", fs);
            Object pending = errMap.get("pendingPlanSteps");
            if (pending instanceof java.util.List<?> pl && !pl.isEmpty()) {
                payload.put("pendingPlanSteps", pl);
            }
            Object next = errMap.get("nextPendingStep");
            if (next instanceof java.util.Map<?, ?> nm && !nm.isEmpty()) {
                payload.put("nextPendingStep", nm);
            }
            if (!payload.isEmpty()) {
                display = new AgentDisplay("error", errorMessage, payload);
            }
        } else if (!tr.isError() && origin != null && tr.content() instanceof Map<?, ?> rawMap) {
            // 规则：
            //   1) formatDisplay 返回非 null → 完整 display
            //   2) formatDisplay 返回 null 或抛异常，且 displayKind 非 null
            //      → 兜底产出 type-only，rawMap 作 payload
            //   3) 其余情况 → display 保持 null
            String displayKind = resolveDisplayKind(origin.name(), tr.content());

            // The raw map is reused as the fallback payload without copying.
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> rawTyped = (java.util.Map<String, Object>) rawMap;
            try {
                AgentDisplay formatted = ResultFormatter.formatDisplay(origin.name(), rawTyped);
                if (formatted != null) {
                    // executeCommand：把调用入参中的 action/command/code 合并到 display 负载
                    if ("executeCommand".equals(origin.name()) && origin.input() != null) {
                        // The call's action, command and code arguments are copied into the
                        // payload and replace any keys of the same name.
                        java.util.Map<String, Object> enrichedPayload = new LinkedHashMap<>(formatted.getPayload());
                        Object action = origin.input().get("action");
                        if (action != null) enrichedPayload.put("action", action);
                        Object command = origin.input().get("command");
                        if (command != null) enrichedPayload.put("command", command);
                        Object code = origin.input().get("code");
                        if (code != null) enrichedPayload.put("code", code);
                        formatted = new AgentDisplay(formatted.getType(), formatted.getTitle(), enrichedPayload);
                    }
                    display = formatted;
                } else if (displayKind != null) {
                    // 兜底：formatDisplay 不支持此工具 → resolveDisplayKind 给类型，rawMap 作 payload
                    display = new AgentDisplay(displayKind, null, rawTyped);
                }
            } catch (Exception e) {
                // formatDisplay 内部异常时也走兜底，保证 metadata.display 至少是 type-only
                if (displayKind != null) {
                    display = new AgentDisplay(displayKind, null, rawTyped);
                }
            }
        }

        // ═══ 填充 startedAt/durationMs/resultSummary ═══
        Long startedAt = origin != null && origin.metadata() != null && origin.metadata() != ToolUseMetadata.EMPTY
                ? origin.metadata().startedAt() : null;
        // Duration runs from the enricher's start stamp to now. A call without enriched metadata
        // has no timing.
        Long durationMs = startedAt != null ? System.currentTimeMillis() - startedAt : null;
        // The summary prefers a non-blank display title, then the error message.
        String resultSummary = display != null && display.getTitle() != null && !display.getTitle().isBlank()
                ? display.getTitle() : (errorMessage != null ? errorMessage : null);

        return new ToolResultMetadata(toolName, status, planStepId, planStepIndex, display, errorMessage, startedAt,
                durationMs, resultSummary);
    }

    /**
     * 把工具结果的核心字段回填 {@link WorkingMemory}。
     * <p>
     * 设计要点：
     * <ul>
     *   <li>只对核心语义工具记录（executeQuery/executeSqlSnippet/generateChart），其它工具（startAnalysis/
     *       saveReport 等）不污染 Memory</li>
     *   <li>所有异常都在 log 里吞掉——Memory 写入失败不应传播到主流程</li>
     *   <li>SQL 摘要优先取 result.summary，其次由 rows 结构化生成，再次退化为返回行数</li>
     *   <li>不依赖 ToolResultMetadata——该 record 未携带 rowCount/chartType 这类结构化字段，
     *       从 result map 中按 key 软取值，保持鲁棒性</li>
     * </ul>
     */
    private void recordToolResultToWorkingMemory(AgentContext context,
                                                   ContentBlock.ToolUse origin,
                                                   Object resultPayload) {
        // Needs a context, an origin call, a working memory and a tool name; any missing piece
        // skips recording.
        if (context == null || origin == null) return;
        WorkingMemory wm;
        try { wm = context.getWorkingMemory(); } catch (Exception e) { return; } // 无 memory 则静默跳过
        if (wm == null) return;

        String toolName = origin.name();
        if (toolName == null) return;

        java.util.Map<String, Object> input = origin.input() != null ? origin.input() : java.util.Map.of();
        java.util.Map<?, ?> resultMap = (resultPayload instanceof java.util.Map<?, ?> m) ? m : null;

        try {
            switch (toolName) {
                case "executeQuery", "executeSqlSnippet" -> {
                    // SQL 文本：优先 input.sql，其次 input.snippet，再次 result.sql
                    String sql = asString(input.get("sql"));
                    if (sql == null) sql = asString(input.get("snippet"));
                    if (sql == null && resultMap != null) sql = asString(resultMap.get("sql"));
                    // Example: executeQuery with input sql "SELECT 1" records that text. When
                    // input has neither sql nor snippet, the result's sql is used.
                    if (sql == null || sql.isBlank()) return; // 无 SQL 原文无法回放，跳过
                    Integer rowCount = null;
                    String instanceId = null;
                    String summary = null;
                    if (resultMap != null) {
                        Object rc = resultMap.get("rowCount");
                        if (rc instanceof Number n) rowCount = n.intValue();
                        instanceId = asString(resultMap.get("instanceId"));
                        summary = asString(resultMap.get("summary"));
                        // 结构化摘要优先
                        if (summary == null) {
                            Object rowsObj = resultMap.get("rows");
                            if (rowsObj instanceof java.util.List<?> rowsList) {
                                // Example: rows with rowCount 12 and no summary get a summarizer
                                // text. Without a rows list, the fallback is the row-count
                                // sentence.
                                summary = QueryAnswerSummarizer.summarize(sql, rowsList, rowCount);
                            }
                        }
                        if (summary == null && rowCount != null) summary = "查询返回 " + rowCount + " 行";
                    }
                    wm.recordSql(sql, summary, rowCount, instanceId);
                }
                case "generateChart" -> {
                    // chartType is looked up in input chartType, input chart_type, then result
                    // chartType. No type means nothing is recorded.
                    String chartType = asString(input.get("chartType"));
                    if (chartType == null) chartType = asString(input.get("chart_type"));
                    if (chartType == null && resultMap != null) chartType = asString(resultMap.get("chartType"));
                    if (chartType == null || chartType.isBlank()) return;
                    String summary = null;
                    String artifactId = null;
                    if (resultMap != null) {
                        summary = asString(resultMap.get("summary"));
                        if (summary == null) summary = asString(resultMap.get("title"));
                        artifactId = asString(resultMap.get("artifactId"));
                        if (artifactId == null) artifactId = asString(resultMap.get("chartId"));
                    }
                    wm.recordChart(chartType, summary, artifactId);
                }
                default -> {
                    // 其它工具（startAnalysis / saveReport / listTables / renderUI 等）不入 Memory
                }
            }
        } catch (Exception ex) {
            log.debug("[AgentEngine] WorkingMemory record skip: tool={}, err={}", toolName, ex.getMessage());
        }
    }

    /**
     * Blank strings count as missing. Non-strings use toString, so the number 5 becomes "5".
     */
    private static String asString(Object o) {
        if (o == null) return null;
        if (o instanceof String s) return s.isBlank() ? null : s;
        return o.toString();
    }

    /**
     * 按 tool 名 + payload 形态决策 displayKind；未知工具一律为 TEXT。
     */
    static String resolveDisplayKind(String toolName, Object payload) {
        // Examples: auxDataSource with columns but no sampleRows is text. dataImport with
        // importTaskId is a link. aigc with a map lacking a string displayKind is text, while a
        // non-map aigc payload is an AIGC edit. A null tool name is text.
        if (toolName == null) return AgentDisplayKind.TEXT.wireName();
        AgentDisplayKind kind = switch (toolName) {
            // ── 查询结果族 ──
            case "executeQuery", "executeSqlSnippet",
                 "getTablePreview",
                 "runOdpsQuery", "listTables" ->
                    AgentDisplayKind.QUERY_RESULT;
            // ── auxDataSource：含 rows/entries/buckets/connections 或 columns+sampleRows → QUERY_RESULT，否则 TEXT ──
            case "auxDataSource" -> {
                if (payload instanceof java.util.Map<?, ?> m
                        && (m.containsKey("rows") || m.containsKey("entries")
                            || m.containsKey("buckets") || m.containsKey("connections")
                            || (m.containsKey("columns") && m.containsKey("sampleRows")))) {
                    yield AgentDisplayKind.QUERY_RESULT;
                }
                yield AgentDisplayKind.TEXT;
            }
            // ── 图表族 ──
            case "generateChart", "renderChart" -> AgentDisplayKind.CHART;
            // ── Schema 族：多表结构 ──
            case "getMultiTableSchema" -> AgentDisplayKind.MULTI_SCHEMA;
            // ── 分区族 ──
            case "getTablePartitions", "getPartitions" -> AgentDisplayKind.PARTITIONS;
            // ── 知识族 ──
            case "searchSqlKnowledge", "snippetSearch" -> AgentDisplayKind.SNIPPET_SPLIT;
            // ── 报告族 ──
            case "saveReport" -> AgentDisplayKind.LINK;
            // ── 计划族 ──
            case "plan_generated", "replan" -> AgentDisplayKind.PLAN;
            // ── 命令/文件族 ──
            case "executeCommand" -> AgentDisplayKind.TERMINAL;
            // ── 分析运行族 ──
            case "runAnalysis", "startAnalysis",
                 "prepareEvidence", "computeEvidence" -> AgentDisplayKind.ANALYSIS_RUN;
            case "sessionArchive" -> AgentDisplayKind.TEXT;
            // ── 渲染 UI ──
            case "renderUI" -> AgentDisplayKind.RENDER_UI;
            // ── 数据导入：含 importTaskId → LINK；其它情况 TEXT ──
            case "dataImport" ->
                payload instanceof java.util.Map<?, ?> m && m.containsKey("importTaskId")
                        ? AgentDisplayKind.LINK : AgentDisplayKind.TEXT;
            // ── 多步研究族：deepResearch 研究进展 ──
            case "deepResearch" -> AgentDisplayKind.RESEARCH_PROGRESS;
            // ── 图像生成 ──
            case "image" -> AgentDisplayKind.IMAGE;
            // ── AIGC 编辑器 ──
            // payload 为 Map 且缺少字符串型 displayKind → TEXT，否则 AIGC_EDIT
            case "aigc" -> payload instanceof java.util.Map<?, ?> m
                    && !(m.get("displayKind") instanceof String)
                    ? AgentDisplayKind.TEXT : AgentDisplayKind.AIGC_EDIT;
            default -> AgentDisplayKind.TEXT;
        };
        return kind.wireName();
    }

    /**
     * 将 WorkingMemory 快照持久化到 Session。
     * 本方法内部吞异常——Memory 持久化不应阻断主流程。
     */
    private void persistWorkingMemoryOnTerminal(String sessionId, AgentContext context) {
        // Called only from the success and failure complete paths, not for suspension or a
        // plan-edit pause.
        if (workspaceService == null || sessionId == null || sessionId.isBlank()) return;
        if (context == null) return;
        try {
            WorkingMemory wm = context.getWorkingMemory();
            if (wm == null) return;
            java.util.Map<String, Object> snapshot = wm.toSnapshot();
            workspaceService.saveSessionWorkingMemory(sessionId, snapshot);
        } catch (Exception e) {
            log.warn("[AgentEngine] persistWorkingMemoryOnTerminal failed for session {}: {}", sessionId, e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 用户显式领域（语义包选择）检测
    // ═══════════════════════════════════════════════════════════

    /**
     * 用户是否显式选择了领域（context 中 selectedDomains 为非空列表）。
     */
    static boolean hasSelectedDomains(AgentContext context) {
        // Any non-empty list counts, whatever its elements. Any other value counts as no
        // selection.
        if (context == null) return false;
        Object raw = context.get("selectedDomains");
        if (raw instanceof java.util.List<?> list) {
            return !list.isEmpty();
        }
        return false;
    }

    /**
     * 判断简单查询是否可走 simpleQueryFast。
     * 当用户显式领域存在时，始终返回 false（强制走 playbook 路径）。
     *
     * @param isFastPath  fastPath 标志
     * @param isSimpleQuery  simpleQuery 标志
     * @param hasSelectedDomains  用户是否显式选择了领域
     * @return true = 可走快速路径
     */
    static boolean canSkipPlanForSimpleQuery(boolean isFastPath, boolean isSimpleQuery,
                                              boolean hasSelectedDomains) {
        // Example: (true, false, false) returns true; (true, true, true) returns false because
        // selected domains override both flags.
        if (hasSelectedDomains) {
            return false; // 用户显式选域，强制走 playbook
        }
        return isFastPath || isSimpleQuery;
    }

    /**
     * 简单查询快速路径判定。
     *
     * <p>用户显式选域时强制走 playbook 确定性路径。
     */
    private void applySimpleQueryFastPathIfEligible(String goal, AgentContext context,
                                                    Consumer<Map<String, Object>> eventEmitter) {
        // 已有 TaskProfile 且 goal 为空时直接复用，不重新路由
        if (context.getTaskProfile() != null && (goal == null || goal.isBlank())) {
            // A continuation with a blank goal keeps the existing profile and tracker; nothing is
            // routed again.
            return;
        }
        // Without the router, the chat service's simple-query check alone decides. No task profile
        // is set then.
        if (routingOrchestrator == null) {
            // routingOrchestrator 缺席时降级到 chatService.isSimpleQuery 判定
            if (chatService != null && chatService.isSimpleQuery(goal, context)) {
                context.put("simpleQueryFastPath", true);
                // 简单查询跳过 thinking
                context.put("reasoningDisabled", true);
                eventEmitterRegistry.emit("task_type_changed", Map.of(
                        "source", "simple_query_fast_path",
                        "routeCategory", "profile_route",
                        "directSkillRoute", false,
                        "simpleQueryFastPath", true,
                        "reason", "简单查询任务，跳过复杂推理"));
            }
            return;
        }
        // A routed turn replaces the profile and resets the tracker, so deliverables from an
        // earlier turn do not count.
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(goal, context);
        // 将 TaskProfile 存入上下文，并重置 DeliverableTracker
        context.setTaskProfile(profile);
        context.setDeliverableTracker(new DeliverableTracker());
        // 用户选域时强制绕过 fastpath，确保走 playbook 确定性路径
        List<String> selectedDomains = context != null
                ? (List<String>) context.get("selectedDomains") : null;
        // Unlike hasSelectedDomains, this path treats the entries as strings; they are joined into
        // the event reason below.
        boolean hasSelectedDomains = selectedDomains != null && !selectedDomains.isEmpty();
        // The fast path needs the router's approval and no selected domains, and it also turns
        // reasoning off.
        if (routingOrchestrator.shouldUseFastPath(profile, context) && !hasSelectedDomains) {
            context.put("simpleQueryFastPath", true);
            // 简单查询跳过 thinking
            context.put("reasoningDisabled", true);
            eventEmitterRegistry.emit("task_type_changed", Map.of(
                    "source", "profile_router",
                    "routeCategory", "profile_route",
                    "directSkillRoute", false,
                    "simpleQueryFastPath", true,
                    "reason", "通过 TaskProfile 路由识别为简单查询任务",
                    "profile", profile.toMap()));
            log.info("[AgentEngine] TaskProfile resolved: primaryIntent={}, workflow={}, fastPath={}",
                    profile.getPrimaryIntent(),
                    profile.getWorkflow(),
                    true);
        } else {
            // 纯 QUERY 画像时跳过 thinking
            // QUERY 画像 = 只取数返回结果，无证据取证，无报告生成
            // profile 含证据/报告交付物时不跳过 thinking
            if (profile != null
                    && profile.getPrimaryIntent() == PrimaryIntent.QUERY
                    && !profile.isNeedsEvidence()
                    && !profile.hasDeliverable(DeliverableType.EVIDENCE_SET)
                    && !profile.hasDeliverable(DeliverableType.MINING_FINDINGS)
                    && !profile.hasDeliverable(DeliverableType.REPORT)
                    && isQueryOnlyDeliverables(profile.getDeliverables())) {
                // Example: a QUERY profile with deliverables {ANSWER, TABLE} and no evidence need
                // turns reasoning off. Adding REPORT keeps it on.
                context.put("reasoningDisabled", true);
                log.info("[AgentEngine] QUERY-only profile without evidence/report: reasoningDisabled=true");
            }
            // Selected domains change only the reason text of the event; the fast path is already
            // off for them.
            String reason = hasSelectedDomains
                    ? ("语义包选中(" + String.join(",", selectedDomains) + ")，优先走确定性 playbook 路径")
                    : "通过 TaskProfile 路由识别";
            eventEmitterRegistry.emit("task_type_changed", Map.of(
                    "source", "profile_router",
                    "routeCategory", "profile_route",
                    "directSkillRoute", false,
                    "simpleQueryFastPath", false,
                    "reason", reason,
                    "profile", profile.toMap()));
            log.info("[AgentEngine] TaskProfile resolved: primaryIntent={}, workflow={}, fastPath={}, selectedDomains={}",
                    profile != null ? profile.getPrimaryIntent() : null,
                    profile != null ? profile.getWorkflow() : null,
                    false,
                    hasSelectedDomains ? selectedDomains : List.of());
        }
    }

    /**
     * 检查 deliverables 是否全部属于纯查询类型（ANSWER + SQL + TABLE）。
     * 用于判断 QUERY 画像是否可以安全跳过 LLM thinking。
     *
     * @param deliverables 画像的期望交付物集合
     * @return true 表示所有交付物都是纯查询类型
     */
    private static boolean isQueryOnlyDeliverables(Set<DeliverableType> deliverables) {
        // Example: {ANSWER, SQL} is query-only; any other type in the set makes it false. An empty
        // or null set counts as query-only.
        if (deliverables == null || deliverables.isEmpty()) {
            return true; // 空集合视为纯查询
        }
        for (DeliverableType d : deliverables) {
            if (d != DeliverableType.ANSWER && d != DeliverableType.SQL && d != DeliverableType.TABLE) {
                return false;
            }
        }
        return true;
    }

    // ===== Direct Skill Execution =====

    /**
     * Result of a direct skill execution.
     */
    public record DirectSkillResult(
            boolean success,
            String summary,
            String error,
            Map<String, Object> rawResult
    ) {
    }

    /**
     * Execute a skill directly bypass ReAct loop — thin wrapper delegating to DirectSkillExecutor.
     *
     * @param sessionId session identifier
     * @param goal raw user request text
     * @param decision the fast-route decision with skill and pre-extracted args
     * @param eventEmitter SSE event sink
     * @return execution result (success/failure summary, raw output map)
     */
    public DirectSkillResult executeDirectSkill(String sessionId, String goal,
                                                 FastRequestRouter.FastRouteDecision decision,
                                                 Consumer<Map<String, Object>> eventEmitter) {
        // Delegates entirely to DirectSkillExecutor; this engine adds no state or events of its
        // own.
        return directSkillExecutor.execute(sessionId, goal, decision, eventEmitter);
    }

    // ── Plan-Aware TaskProfile Reconciliation ────────────────

    /**
     * After initial planning, reconcile TaskProfile deliverables with the plan.
     * This ensures profile deliverables match what the plan intends to do.
     *
     * @param context the agent context (may be null)
     * @param eventEmitter when non-null, a task type change event is emitted on reconciliation
     */
    private void reconcileProfileFromPlan(AgentContext context,
                                           Consumer<Map<String, Object>> eventEmitter) {
        // A declared execution need is applied first, so the reconciler sees it. The reconciler
        // signals no change by returning the same instance; only a new instance is stored and
        // announced.
        if (context == null) return;

        ExecutionPlan plan = context.getPlan();
        // 计划声明了 executionNeed 时交由执行优化器应用
        if (plan != null && plan.getExecutionNeed() != null && planOptimizer != null) {
            planOptimizer.applyDeclaredExecutionNeed(plan.getGoal(), plan.getExecutionNeed(), context);
        }

        if (planProfileReconciler == null) return;

        TaskProfile current = context.getTaskProfile();
        if (current == null) return;

        TaskProfile reconciled = planProfileReconciler.reconcile(current, context);
        if (reconciled != current) {
            context.setTaskProfile(reconciled);
            log.info("[AgentEngine] Profile reconciled from plan: deliverables={}, completionPolicy={}",
                    reconciled.getDeliverables(), reconciled.getCompletionPolicy());
            // The event goes through the registry, but only when the caller supplied an emitter.
            if (eventEmitter != null) {
                eventEmitterRegistry.emit("task_type_changed", Map.of(
                        "source", "plan_reconciler",
                        "routeCategory", "profile_route",
                        "directSkillRoute", false,
                        "reason", "Plan-aware profile reconciliation",
                        "profile", reconciled.toMap()));
            }
        }
    }

    private void refreshExecutionContractAndProgress(AgentContext context,
                                                     Consumer<Map<String, Object>> eventEmitter,
                                                     boolean emitEvent) {
        // Every call in this class passes emitEvent=true.
        executionContractRefresher.refresh(context, eventEmitter, emitEvent);
    }

    private ExecutionPlan fallbackPlanUnlessNoneDeclared(String goal, AgentContext context) {
        // A profile declaring execution need NONE means no plan at all. Otherwise the generic
        // builder's fallback plan is returned.
        if (context != null
                && context.getTaskProfile() != null
                && context.getTaskProfile().getExecutionNeed() == ExecutionNeed.NONE) {
            return null;
        }
        return genericPlanBuilder.buildFallbackPlan(goal);
    }

    public ExecutionPlan createDraftPlan(String sessionId, String goal) {
        // Public variant with no emitter, so plan steps are not streamed. A null draft falls back
        // unless the need is NONE.
        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
        ExecutionPlan plan = createDraftPlan(context, goal, null);
        if (plan != null) {
            return plan;
        }
        return fallbackPlanUnlessNoneDeclared(goal, context);
    }

    public DraftPlanPreparation prepareDraftPlan(String sessionId, String goal) {
        // Tries plan sources in order and returns at the first hit. For simple queries: the
        // semantic direct plan, then the generic plan. Then a deterministic semantic plan, an
        // early generic plan, an execution-need clarification, a direct draft, the combined
        // planner, a completeness clarification, and finally a draft or fallback.
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("prepareDraftPlan", sessionId);
        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
        // Fast path for simple query goals
        if (QueryIntentClassifier.isSimpleQueryGoal(goal)) {
            // Try the semantic simple direct plan first.
            ExecutionPlan semanticSimplePlan = tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter);
            if (semanticSimplePlan != null) {
                eventEmitterRegistry.emit("mode_changed", Map.of(
                        "mode", "plan",
                        "runState", "planning",
                        "planApprovalStatus", "draft",
                        "queryType", "semantic_simple_direct"
                ));
                planOptimizer.emitPlanSteps(eventEmitter, semanticSimplePlan);
                log.info("[AgentEngine] Semantic simple direct plan built (simple query with domain knowledge): goal={}", goal);
                return DraftPlanPreparation.withPlan(semanticSimplePlan);
            }
            // Fallback: generic profile plan.
            ExecutionPlan genericPlan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
            if (genericPlan != null) {
                // A generic plan for a simple query gets a profile resolved here when none exists;
                // with no router it stays null.
                if (context.getTaskProfile() == null) {
                    context.setTaskProfile(routingOrchestrator != null ? routingOrchestrator.resolveTaskProfile(goal, context) : null);
                }
                eventEmitterRegistry.emit("mode_changed", Map.of(
                        "mode", "plan",
                        "runState", "planning",
                        "planApprovalStatus", "draft",
                        "queryType", "simple_query"
                ));
                planOptimizer.emitPlanSteps(eventEmitter, genericPlan);
                log.info("[AgentEngine] Simple query using generic profile plan: goal={}", goal);
                return DraftPlanPreparation.withPlan(genericPlan);
            }
        }

        // Emit planning progress for user visibility
        planOptimizer.emitPlanningThought(eventEmitter, "正在分析任务类型…");
        planOptimizer.enrichPlanningContext(goal, context);
        planOptimizer.emitPlanningThought(eventEmitter, "正在检索相关数据表信息…");

        // Returned without a mode_changed event, unlike the generic and direct-draft branches.
        ExecutionPlan deterministicPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
        if (deterministicPlan != null) {
            return DraftPlanPreparation.withPlan(deterministicPlan);
        }

        // Without a router or a resolved task profile, try the generic profile plan early.
        if (routingOrchestrator == null || context.getTaskProfile() == null) {
            // Reached only without a router or a resolved profile, so a routed goal never takes
            // this early generic plan.
            ExecutionPlan genericProfilePlan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
            if (genericProfilePlan != null) {
                eventEmitterRegistry.emit("mode_changed", Map.of(
                        "mode", "plan",
                        "runState", "planning",
                        "planApprovalStatus", "draft"
                ));
                planOptimizer.emitPlanSteps(eventEmitter, genericProfilePlan);
                log.info("[AgentEngine] Using early generic profile-based plan: intent={}, tables={}",
                        context != null && context.getTaskProfile() != null ? context.getTaskProfile().getPrimaryIntent() : null,
                        planCompatChecker.resolveGenericPlanTables(goal, context));
                return DraftPlanPreparation.withPlan(genericProfilePlan);
            }
        }

        // Clarification is considered only after the deterministic and generic plans failed.
        if (planOptimizer.requiresExecutionNeedClarification(goal, context)) {
            return DraftPlanPreparation.withClarification(planOptimizer.buildExecutionNeedClarification(sessionId, goal, context));
        }

        if (planOptimizer.shouldSkipClarification(goal, context) || planOptimizer.shouldSkipClarificationForResolvedExecutionNeed(goal, context)) {
            eventEmitterRegistry.emit("mode_changed", Map.of(
                    "mode", "plan",
                    "runState", "planning",
                    "planApprovalStatus", "draft"
            ));
            // A null draft under execution need NONE is a valid outcome: no plan, rather than a
            // fallback.
            ExecutionPlan plan = createDraftPlan(context, goal, eventEmitter);
            if (plan == null
                    && context.getTaskProfile() != null
                    && context.getTaskProfile().getExecutionNeed() == ExecutionNeed.NONE) {
                return DraftPlanPreparation.withPlan(null);
            }
            return DraftPlanPreparation.withPlan(plan != null ? plan : fallbackPlanUnlessNoneDeclared(goal, context));
        }

        // The combined planner may return a plan or a clarification. Null means it had nothing,
        // and the separate completeness check runs next.
        DraftPlanPreparation combinedResult = prepareDraftPlanCombined(sessionId, goal, context, eventEmitter);
        if (combinedResult != null) {
            return combinedResult;
        }

        Map<String, Object> clarification = analyzeGoalCompleteness(sessionId, goal);
        if (clarification != null) {
            return DraftPlanPreparation.withClarification(clarification);
        }

        eventEmitterRegistry.emit("mode_changed", Map.of(
                "mode", "plan",
                "runState", "planning",
                "planApprovalStatus", "draft"
        ));

        ExecutionPlan plan = createDraftPlan(context, goal, eventEmitter);
        if (plan == null
                && context.getTaskProfile() != null
                && context.getTaskProfile().getExecutionNeed() == ExecutionNeed.NONE) {
            return DraftPlanPreparation.withPlan(null);
        }
        return DraftPlanPreparation.withPlan(plan != null ? plan : fallbackPlanUnlessNoneDeclared(goal, context));
    }

    private ExecutionPlan createDraftPlan(AgentContext context, String goal,
                                          Consumer<Map<String, Object>> eventEmitter) {
        // Deterministic, generic and fallback plans are normalized for discovery. A plan from the
        // LLM generator is returned as generated.
        planOptimizer.enrichPlanningContext(goal, context);

        ExecutionPlan deterministicPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
        if (deterministicPlan != null) {
            return normalizeDraftPlanForDiscovery(goal, context, deterministicPlan);
        }

        // Without a router or a resolved task profile, try the generic profile plan before LLM generation.
        if (routingOrchestrator == null || context.getTaskProfile() == null) {
            ExecutionPlan genericProfilePlan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
            if (genericProfilePlan != null) {
                if (eventEmitter != null) {
                    planOptimizer.emitPlanSteps(eventEmitter, genericProfilePlan);
                }
                log.info("[AgentEngine] Using generic profile-based plan: intent={}, tables={}",
                        context != null && context.getTaskProfile() != null ? context.getTaskProfile().getPrimaryIntent() : null,
                        planCompatChecker.resolveGenericPlanTables(goal, context));
                return normalizeDraftPlanForDiscovery(goal, context, genericProfilePlan);
            }
        }

        // Reached when the deterministic plan failed, and the generic plan either failed or was
        // not tried.
        ExecutionPlan plan = generatePlan(goal, context, eventEmitter);
        if (plan != null) {
            return plan;
        }

        return normalizeDraftPlanForDiscovery(goal, context, fallbackPlanUnlessNoneDeclared(goal, context));
    }

    private void resolveExecutablePlan(String sessionId, String goal, AgentContext context,
                                       Session session, ConversationRecord conversation,
                                       Consumer<Map<String, Object>> eventEmitter) {
        // Plan source priority: the context plan, then the session's approved plan, then its draft
        // plan. A found plan is attached and executed. Otherwise a simple-query skip, a
        // selected-domain plan, a forced step-list plan or Optional Plan mode follows.
        ExecutionPlan executablePlan = context.getPlan();
        boolean planFromApproved = false;
        // planFromApproved exempts the approved plan from the goal check below. With status
        // approved, it is checked for drift by maybeRebaseApprovedPlan instead.
        if (executablePlan == null && session != null && session.getApprovedPlan() != null) {
            executablePlan = session.getApprovedPlan();
            planFromApproved = true;
        }
        if (executablePlan == null && session != null && session.getPlan() != null) {
            executablePlan = session.getPlan();
        }

        // 同 goal 检测：不清 plan，直接复用
        // 不同 goal 检测：如果存在未审批的旧 plan，清除它
        if (executablePlan != null && !planFromApproved && session != null) {
            // A blank goal is a resume and keeps the plan. A plan with a null goal never matches a
            // non-blank goal, so it is superseded then when it did not come from the approved slot.
            String oldGoal = executablePlan.getGoal();
            // Example: old goal "monthly sales" and new goal "weekly sales" supersede the plan,
            // while a blank goal keeps it.
            if (goal == null || goal.isBlank() || (oldGoal != null && oldGoal.equals(goal))) {
                // 同 goal：复用现有 plan
                log.info("[AgentEngine] Same goal detected, reusing existing plan: session={}", sessionId);
            } else {
                // 不同 goal：标记旧 plan 已被取代并清除
                log.info("[AgentEngine] Existing unapproved plan superseded by new goal: session={}, goalLength={}", sessionId, goal != null ? goal.length() : 0);
                String previousPlanId = executablePlan.getId() != null ? executablePlan.getId() : "";
                // The previous plan id is sent as an empty string when the plan had none.
                sessionManager.markPlanSuperseded(sessionId, "unapproved_plan_replan");
                eventEmitterRegistry.emit("plan_superseded", Map.of(
                        "sessionId", sessionId,
                        "reason", "unapproved_plan_replan",
                        "previousPlanId", previousPlanId
                ));
                executablePlan = null;
                context.setPlan(null);
            }
        }

        boolean approved = session != null && "approved".equals(session.getPlanApprovalStatus());
        boolean isFastPath = Boolean.TRUE.equals(context.get("simpleQueryFastPath"));
        boolean stepListDetected = Boolean.TRUE.equals(context.get("stepListDetected"));

        // Step-list prompts disable the fast path so a pre-stage plan is built
        if (stepListDetected) {
            // The step-list override is written back to the context, so later readers also see
            // false.
            isFastPath = false;
            context.put("simpleQueryFastPath", false);
        }

        // Whether the user selected data domains; feeds the simple-query skip check.
        boolean hasSelectedDomainsForRoute = hasSelectedDomains(context);

        // Approved plan rebase
        if (approved && executablePlan != null) {
            // Rebase applies only when the session status is approved. An approved-slot plan under
            // another status runs as stored.
            executablePlan = maybeRebaseApprovedPlan(sessionId, goal, context, executablePlan, eventEmitter);
        }

        if (executablePlan != null) {
            // Ensure the plan ends with a terminal finish step.
            planOptimizer.ensureExecutablePlanHasTerminalFinishStep(sessionId, executablePlan, context);
            // Every plan run here ends with a terminal finish step.
            executablePlan.setStatus("executing");
            sessionManager.updateRunContext(sessionId, "act", "executing", approved ? "approved" : null);
            context.setPlan(executablePlan);
            conversation.setPlan(com.mivelor.server.dto.ExecutionPlan.fromCore(executablePlan));
            // Plans without timings get zeroed timings with resumedFromApproved=true, whichever
            // slot they came from.
            if (executablePlan.getTimings() == null) {
                executablePlan.setTimings(Map.of(
                        "totalMs", 0,
                        "deterministicHit", false,
                        "llmPlanMs", 0,
                        "resumedFromApproved", true
                ));
            }
            eventEmitterRegistry.emit("plan", Map.of("plan", planOptimizer.planToMap(executablePlan)));
            // Profile reconciliation and the contract refresh run after the plan is attached, so
            // both see it.
            reconcileProfileFromPlan(context, eventEmitter);
            refreshExecutionContractAndProgress(context, eventEmitter, true);
            return;
        }

        // Fast-path / simple query detection — skip Optional Plan pre-stage generation and let ReAct start directly
        if (!stepListDetected && canSkipPlanForSimpleQuery(isFastPath, chatService != null && chatService.isSimpleQuery(goal, context), hasSelectedDomainsForRoute)) {
            // No plan is built. The client gets a placeholder plan event flagged skipped, with one
            // generic step.
            log.info("[AgentEngine] {} detected without approved plan, skipping plan generation",
                    isFastPath ? "Fast path query" : "Simple query");
            sessionManager.updateRunContext(sessionId, "act", "executing", null);
            eventEmitterRegistry.emit("plan", Map.of(
                    "goal", goal,
                    "steps", List.of("直接执行查询"),
                    "skipped", true,
                    "reason", isFastPath ? "Fast Path 简单查询任务" : "简单查询任务"
            ));
        } else {
            // Selected-domain fast path: build a semantic plan from the user-selected domains
            // before letting ReAct explore from scratch.
            List<String> selectedDomains = context != null ? (List<String>) context.get("selectedDomains") : null;
            // Selected domains try the simple direct plan first for simple-query goals, then the
            // deterministic semantic plan. Null from both falls through to the branches below.
            boolean hasSelectedDomains = selectedDomains != null && !selectedDomains.isEmpty();
            ExecutionPlan selectedDomainPlan = null;
            if (hasSelectedDomains) {
                log.info("[AgentEngine] Selected-domain fast path: domains={}, attempting deterministic semantic plan", selectedDomains);
                // Simple query goals try the semantic simple direct plan first.
                if (QueryIntentClassifier.isSimpleQueryGoal(goal)) {
                    selectedDomainPlan = tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter);
                }
                // Otherwise fall back to the deterministic semantic plan.
                if (selectedDomainPlan == null) {
                    selectedDomainPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
                }
            }

            // Inject the selected-domain plan; otherwise force plan generation for step-list prompts
            if (selectedDomainPlan != null) {
                executablePlan = selectedDomainPlan;
                context.setPlan(executablePlan);
                Session planSession = sessionManager.getSession(sessionId);
                if (planSession != null) {
                    planSession.setPlan(executablePlan);
                    // Injected plans need no approval: the session status becomes not_required.
                    planSession.setPlanApprovalStatus("not_required");
                }
                executablePlan.setStatus("executing");
                sessionManager.updateRunContext(sessionId, "act", "executing", "not_required");
                eventEmitterRegistry.emit("plan", Map.of("plan", planOptimizer.planToMap(executablePlan)));
                reconcileProfileFromPlan(context, eventEmitter);
                refreshExecutionContractAndProgress(context, eventEmitter, true);
                log.info("[AgentEngine] Selected-domain plan injected: sessionId={}, planId={}, steps={}",
                        sessionId, executablePlan.getId(), executablePlan.getSteps().size());
            } else if (stepListDetected) {
                String reason = (String) context.get("stepListReason");
                Object markerCountObj = context.get("stepListMarkerCount");
                log.info("[AgentEngine] Step-list prompt detected (reason={}, markers={}), forcing plan generation for session: {}",
                        reason, markerCountObj, sessionId);
                // Step-list plans use the full draft path, LLM generation included, and get a
                // finish step like other executed plans.
                ExecutionPlan stepListPlan = createDraftPlan(context, goal, eventEmitter);
                if (stepListPlan != null) {
                    planOptimizer.ensureExecutablePlanHasTerminalFinishStep(sessionId, stepListPlan, context);
                    executablePlan = stepListPlan;
                    context.setPlan(executablePlan);
                    Session planSession = sessionManager.getSession(sessionId);
                    if (planSession != null) {
                        planSession.setPlan(executablePlan);
                        planSession.setPlanApprovalStatus("not_required");
                    }
                    executablePlan.setStatus("executing");
                    sessionManager.updateRunContext(sessionId, "act", "executing", "not_required");
                    eventEmitterRegistry.emit("plan", Map.of("plan", planOptimizer.planToMap(executablePlan)));
                    reconcileProfileFromPlan(context, eventEmitter);
                    refreshExecutionContractAndProgress(context, eventEmitter, true);
                    log.info("[AgentEngine] Step-list plan injected: sessionId={}, planId={}, steps={}",
                            sessionId, executablePlan.getId(), executablePlan.getSteps().size());
                } else {
                    // Plan generation failed for step-list — fallback and let ReAct handle it
                    log.warn("[AgentEngine] Step-list detected but createDraftPlan returned null, fallback to Optional Plan: {}", sessionId);
                    // A failed step-list draft falls back to Optional Plan, where the model may
                    // call the plan tool itself.
                    sessionManager.updateRunContext(sessionId, "act", "executing", null);
                    eventEmitterRegistry.emit("plan", Map.of(
                            "goal", goal,
                            "steps", List.of("ReAct 自由思考：按需调用 plan 工具"),
                            "skipped", true,
                            "reason", "Step-list plan 生成失败，降级到 Optional Plan"
                    ));
                }
            } else {
                // Optional Plan: 不预生成 steps，LLM 在 ReAct Loop 中通过 plan 工具自主决定何时创建 Plan
                log.info("[AgentEngine] Skipping pre-stage plan generation, LLM decides in ReAct loop for session: {}", sessionId);
                sessionManager.updateRunContext(sessionId, "act", "executing", null);
                eventEmitterRegistry.emit("plan", Map.of(
                        "goal", goal,
                        "steps", List.of("ReAct 自由思考：按需调用 plan 工具"),
                        "skipped", true,
                        "reason", "Optional Plan 模式"
                ));
            }
        }

    }

    /**
     * Emit the standard plan-phase failure complete payload, persist the failure
     * to the session store, and return an AgentRuntimeResult.failure.
     */
    private AgentRuntimeResult emitPlanPhaseFailureAndCleanup(String sessionId,
                                                               AgentRuntimeControl runtimeControl,
                                                               RuntimeException planEx,
                                                               AgentContext context) {
        // Planning counterpart of executeOwned's failure branch. Cancelled runs (interrupted or
        // aborted) carry no provider detail and map their code through fromStringCode. Other
        // failures report LLM_ERROR with frontend error details. It also does the cleanup the run
        // section's finally would do, because that section never started.
        boolean locallyInterrupted = FailoverLLMClient.isLocalInterruption(planEx);
        String rootCause = BuiltinMaxComputeLLMClient.messageWithRootCause(planEx, "planning failed");
        String rawCode = resolveSdkFailureCode(runtimeControl.isAborted(), runtimeControl.getAbortReason(), planEx, locallyInterrupted);
        boolean cancelled = locallyInterrupted || runtimeControl.isAborted();
        TerminationCodeTranslator.Translation translation =
                TerminationCodeTranslator.translate(rawCode, rootCause);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("success", false);
        payload.put("error", translation.userMessage());
        payload.put("terminationCode", translation.terminationCode());
        payload.put("runState", translation.runState());
        payload.put("severity", translation.severity().name().toLowerCase());
        payload.put("userInitiated", translation.isUserInitiated());
        payload.put("canResume", true);
        Map<String, Object> detail = cancelled
                ? Collections.emptyMap()
                : BuiltinMaxComputeLLMClient.frontendErrorPayload(planEx, rootCause);
        payload.putAll(detail);
        // 结构化 TerminationCode：非取消的失败映射到 LLM_ERROR
        TerminationCode structuredCode = cancelled
                ? TerminationCode.fromStringCode(rawCode, false)
                : TerminationCode.LLM_ERROR;
        payload.put("structuredTerminationCode", structuredCode.name());

        AgentRuntimeResult result = AgentRuntimeResult.failure(rawCode, Collections.emptyList());
        // 保留 error detail
        if (!detail.isEmpty()) {
            result.setErrorDetail(detail);
        }

        cleanupAsyncQueries(sessionId, context);
        // 持久化 failure final checkpoint
        if (checkpointManager != null) {
            checkpointManager.saveFinalCheckpoint(sessionId, context.getGoal(), result, context);
        }

        // Metrics
        metricsService.recordTerminationCode(sessionId, structuredCode, rawCode);

        eventEmitterRegistry.emit("complete", payload);

        try {
            // The translated run state goes to both the run context and the session update.
            // Persistence failures only log.
            sessionManager.updateRunContext(sessionId, "act", translation.runState(), null);
            sessionManager.updateSession(sessionId, translation.runState(), Map.of("error", String.valueOf(translation.userMessage())));
        } catch (Exception persistErr) {
            log.warn("[AgentEngine] plan-phase failure status persist failed (non-fatal): {}", persistErr.getMessage());
        }
        // finishSession 先于 removeConversation 调用
        try {
            metricsService.finishSession(sessionId);
        } catch (Exception e) {
            log.warn("[AgentEngine] plan-phase finishSession failed (non-fatal): {}", e.getMessage());
        }
        // The conversation record is dropped last, after the metrics session is finished.
        state.removeConversation(sessionId);
        return result;
    }

    private ExecutionPlan normalizeDraftPlanForDiscovery(String goal, AgentContext context, ExecutionPlan plan) {
        // Plans without steps, and calls made without an optimizer, return unchanged. Otherwise
        // the steps are replaced on the same plan object.
        if (plan == null || planOptimizer == null) {
            return plan;
        }
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps == null || steps.isEmpty()) {
            return plan;
        }
        plan.setSteps(planOptimizer.prepareGeneratedPlanSteps(goal, context, steps));
        return plan;
    }

    private ExecutionPlan maybeRebaseApprovedPlan(String sessionId, String goal, AgentContext context,
                                                  ExecutionPlan approvedPlan,
                                                  Consumer<Map<String, Object>> eventEmitter) {
        // Keeps the approved plan when there is no goal or context, when it is compatible, or when
        // no replacement can be built.
        if (approvedPlan == null || goal == null || goal.isBlank() || context == null) {
            return approvedPlan;
        }
        if (isApprovedPlanCompatible(approvedPlan, goal, context)) {
            return approvedPlan;
        }
        log.warn("[AgentEngine] Approved plan drift detected, rebuilding in place. session={}, planId={}, goal={}",
            sessionId, approvedPlan.getId(), goal);
        // Semantic hints and the context plan are cleared before rebuilding, so the new draft is
        // not shaped by the old plan.
        if (semanticHintSyncService != null) {
            semanticHintSyncService.clearSemanticHintState(context);
        }
        context.setPlan(null);
        ExecutionPlan rebuiltPlan = createDraftPlan(context, goal, null);
        if (rebuiltPlan == null) {
            rebuiltPlan = fallbackPlanUnlessNoneDeclared(goal, context);
        }
        if (rebuiltPlan == null) {
            return approvedPlan;
        }
        List<Map<String, Object>> checklist = buildChecklist(rebuiltPlan, goal);
        // Replace the approved plan and its checklist in the session.
        if (sessionId != null && !sessionId.isBlank() && sessionManager != null) {
            // Replaces the session's approved plan and its checklist together. checklist_updated
            // is emitted only when an emitter exists.
            sessionManager.rebaseApprovedPlan(sessionId, rebuiltPlan, checklist);
        }
        if (eventEmitter != null) {
            eventEmitterRegistry.emit("checklist_updated", Map.of("checklist", checklist));
        }
        return rebuiltPlan;
    }

    private boolean isApprovedPlanCompatible(ExecutionPlan plan, String goal, AgentContext context) {
        // Without a checker, every approved plan counts as compatible.
        if (planCompatChecker != null) {
            return planCompatChecker.isApprovedPlanCompatible(plan, goal, context);
        }
        return true;
    }

    /**
     * 构建 Checklist
     */
    public List<Map<String, Object>> buildChecklist(ExecutionPlan plan, String goal) {
        return checklistSyncService != null
            ? checklistSyncService.buildChecklist(plan, goal)
            : buildChecklistFallback(plan, goal);
    }

    private List<Map<String, Object>> buildChecklistFallback(ExecutionPlan plan, String goal) {
        // Example: goal "sales by region" gives one pending item titled with that goal; a blank
        // goal gets a default title.
        List<Map<String, Object>> checklist = new ArrayList<>();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", "checklist-1");
        item.put("title", goal != null && !goal.isBlank() ? goal : "执行任务");
        item.put("status", "pending");
        checklist.add(item);
        return checklist;
    }

    /**
     * 创建澄清请求 (Delegates to PlanGenerator)
     */
    public Map<String, Object> createClarificationRequest(String sessionId, String goal) {
        // Null when no plan generator is present, which callers treat as no clarification needed.
        return planGenerator != null
            ? planGenerator.createClarificationRequest(sessionId, goal)
            : null;
    }

    /**
     * 分析目标完整性 (Delegates to PlanGenerator)
     */
    public Map<String, Object> analyzeGoalCompleteness(String sessionId, String goal) {
        return planGenerator != null
            ? planGenerator.analyzeGoalCompleteness(sessionId, goal)
            : null;
    }

    /**
     * 初始化 ConversationRecord
     */
    private ConversationRecord initConversationRecord(String sessionId, String goal) {
        // A null session id falls back to conv- followed by the epoch milliseconds.
        ConversationRecord record = new ConversationRecord();
        record.setId(sessionId != null ? sessionId : "conv-" + System.currentTimeMillis());
        record.setTitle(AgentUtils.generateTitle(goal));
        record.setType("agent");
        record.setStatus("active");
        record.setUserMessage(goal);
        record.setCreatedAt(System.currentTimeMillis());
        return record;
    }

    /**
     * 录制工具调用 (Delegates to EventRecorder)
     */
    private void recordToolCallFromEvent(String sessionId, Map<String, Object> event) {
        if (eventRecorder != null) {
            eventRecorder.recordToolCallFromEvent(sessionId, event);
        }
    }

    /**
     * 录制表信息 (Delegates to EventRecorder)
     */
    public void recordTable(String sessionId, String project, String tableName, List<String> fields) {
        if (eventRecorder != null) {
            eventRecorder.recordTable(sessionId, project, tableName, fields);
        }
    }

    /**
     * 录制 SQL 信息 (Delegates to EventRecorder)
     */
    public void recordSQL(String sessionId, String sql, long executionTime, int rowCount, String status) {
        if (eventRecorder != null) {
            eventRecorder.recordSQL(sessionId, sql, executionTime, rowCount, status);
        }
    }

    /**
     * 录制洞察 (Delegates to EventRecorder)
     */
    public void recordInsight(String sessionId, String insight) {
        if (eventRecorder != null) {
            eventRecorder.recordInsight(sessionId, insight);
        }
    }

    public AgentRuntimeResult resumeExecution(String sessionId) {
        // Continuation protocol shared with the other resume methods. Reuse a queued continuation
        // control or make one, reserve it behind the active run, wait for the predecessor,
        // activate, check it became the active control, then hand it to executeReserved. A second
        // concurrent reservation fails with resume_in_progress.
        AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        AgentRuntimeControl successorControl = queuedControl != null
            ? queuedControl
            : AgentRuntimeControl.fresh();
        // Claim the session slot, then wait for the predecessor to terminate
        // before this continuation is allowed to start executing.
        AgentRuntimeControl predecessorControl;
        try {
            predecessorControl = state.reserveSuccessor(sessionId, successorControl);
        } catch (AgentSessionState.SuccessorAlreadyReservedException busy) {
            // Another continuation already holds the slot for this session,
            // so report failure explicitly.
            log.info("[AgentEngine] Continuation already in flight; deferring resume: session={}", sessionId);
            return AgentRuntimeResult.failure("resume_in_progress: another continuation is executing",
                java.util.Collections.emptyList());
        }
        // The control is retired here only if it never reached executeReserved, which retires it
        // itself.
        boolean successorConsumed = false;
        try {
            if (predecessorControl != null) {
                predecessorControl.awaitTermination();
            }
            if (!successorControl.tryActivate()) {
                String abortReason = successorControl.getAbortReason();
                return AgentRuntimeResult.failure(
                    abortReason != null && !abortReason.isBlank() ? abortReason : "user_aborted",
                    java.util.Collections.emptyList()
                );
            }
            if (!state.isActiveControl(sessionId, successorControl)) {
                throw new IllegalStateException(
                    "Resume successor was not activated for session " + sessionId
                );
            }
            successorConsumed = true;
            // A blank goal makes executeOwned backfill the session goal and send no new user
            // message when history exists.
            return executeReserved(sessionId, "", null, successorControl);
        } finally {
            if (!successorConsumed) {
                retireControl(sessionId, successorControl);
            }
        }
    }

    public AgentRuntimeResult resumeAfterConfirmation(String sessionId, String confirmationId, boolean approved, String reason) {
        // Resolves a pending confirmation. It writes the decision into the call's waiting slot,
        // emits the matching tool_result, may run the approved tool directly, and appends an
        // instruction for the model. Then the loop continues as the reserved successor. A missing
        // confirmation yields an empty type and takes the generic branch.
        log.info("[AgentEngine] Resuming after confirmation: session={}, confirmationId={}, approved={}",
                sessionId, confirmationId, approved);

        String confirmationTurnId = null;
        Map<String, Object> confirmation = pendingConfirmationStore != null
                ? pendingConfirmationStore.get(confirmationId) : null;
        String confirmationType = confirmation != null
                ? String.valueOf(confirmation.getOrDefault("type", ""))
                : "";
        final AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        final AgentRuntimeControl control = queuedControl != null ? queuedControl : AgentRuntimeControl.fresh();
        AgentRuntimeControl predecessor;
        try {
            // 1. Reserve the successor slot before waiting for the predecessor.
            predecessor = state.reserveSuccessor(sessionId, control);
        } catch (AgentSessionState.SuccessorAlreadyReservedException ex) {
            // Another continuation owns the session slot. Leave the queued control intact for the owner.
            log.info("[AgentEngine] Continuation already in flight; deferring resume: session={}", sessionId);
            return AgentRuntimeResult.failure("resume_in_progress: another continuation is executing", Collections.emptyList());
        }
        // Stays true until the control is handed to executeReserved, so every earlier return or
        // exception retires it in the finally.
        boolean rejectedBeforeActivation = true;
        try {
            // 2. Wait for that predecessor to exit. This wait must precede claim/execute/session mutation.
            if (predecessor != null) {
                log.info("[AgentEngine] Confirmation resume reserved successor; waiting for prior loop teardown: session={}", sessionId);
                predecessor.awaitTermination();
            }
            // 3. Only once the slot is actually free, may this resume become the active loop.
            if (!control.tryActivate()) {
                String abortReason = control.getAbortReason();
                return AgentRuntimeResult.failure(abortReason != null && !abortReason.isBlank() ? abortReason : "user_aborted", Collections.emptyList());
            }

            String injectionText;

            // Answers are summarized with the selected option first and free text as an addition;
            // with neither, a plain continue message is used. A blank selected option falls
            // through to the free-text check.
            // A renderUI card waiting for input is answered like an askUser question.
            boolean userQuestion = "askUser".equals(confirmationType) || "renderUI".equals(confirmationType);
            // Example: selectedOption "Q3" with freeText "exclude refunds" produces a summary of
            // the choice plus the note. Free text alone produces a reply summary. Neither produces
            // a plain confirmation. The confirmation cannot be null here because its type matched.
            if (userQuestion && approved) {
                // Normal askUser approval: user selected option(s) or provided free text.
                // Inject user response as plain system message and resume loop.
                Map<String, Object> args = confirmation.get("args") instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                String selectedOption = args.get("selectedOption") instanceof String s ? s : null;
                String freeText = args.get("freeText") instanceof String s ? s : null;
                String userAnswerSummary;
                if (selectedOption != null && !selectedOption.isBlank()) {
                    userAnswerSummary = "用户选择了: \"" + selectedOption + "\""
                            + (freeText != null && !freeText.isBlank() ? " (补充说明: " + freeText + ")" : "");
                    injectionText = "[USER RESPONSE] " + userAnswerSummary + ". 请根据用户的选择继续执行。";
                } else if (freeText != null && !freeText.isBlank()) {
                    userAnswerSummary = "用户回复: \"" + freeText + "\"";
                    injectionText = "[USER RESPONSE] " + userAnswerSummary + ". 请根据用户的回复继续执行。";
                } else {
                    userAnswerSummary = "用户已确认继续执行";
                    injectionText = "[USER RESPONSE] " + userAnswerSummary + "。";
                }
                // Replace placeholder askUser result with real user response
                String askToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> askUserResult = new LinkedHashMap<>();
                askUserResult.put("success", true);
                askUserResult.put("userResponse", userAnswerSummary);
                // selectedOption is stored even when blank; freeText only when non-blank.
                if (selectedOption != null) askUserResult.put("selectedOption", selectedOption);
                if (freeText != null && !freeText.isBlank()) askUserResult.put("freeText", freeText);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, askToolCallId, askUserResult, false);
                }
                // The running status goes out before tool_result, so the client sees the call move
                // to running and then resolve.
                if (askToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), askToolCallId, "running");
                    // Build canonical tool_result data for askUser
                    Map<String, Object> askResultEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            confirmationType, askToolCallId, null, true, null, askUserResult);
                    eventEmitterRegistry.emit("tool_result", askResultEvent);
                }
            } else if (userQuestion && !approved) {
                // Rejected — inform agent via plain system message
                String rejectSummary = "用户拒绝了该操作"
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[USER RESPONSE] " + rejectSummary + ". 请停止当前操作并告知用户。";
                // Replace placeholder with rejection result
                String askToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> rejectResult = new LinkedHashMap<>();
                rejectResult.put("success", false);
                rejectResult.put("userResponse", rejectSummary);
                rejectResult.put("error", rejectSummary);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, askToolCallId, rejectResult, true);
                }
                if (askToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), askToolCallId, "running");
                    Map<String, Object> rejectEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            confirmationType, askToolCallId, null, false, rejectSummary, rejectResult);
                    eventEmitterRegistry.emit("tool_result", rejectEvent);
                }
            } else if ("scope_change_detected".equals(confirmationType)) {
                // Scope-change decisions never claim the tool-execution lease; the tool itself is not run here.
                String scopeToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                // Approval updates the scope contract but does not run the tool. The result says
                // executed=false and retryRequired=true, and the model is told to repeat the call
                // with its original arguments.
                String scopeDecision = approved ? "用户已批准本次任务范围变更" : "用户拒绝了任务范围变更";
                Map<String, Object> scopeResult = new LinkedHashMap<>();
                scopeResult.put("success", approved);
                scopeResult.put("scopeChangeApproved", approved);
                scopeResult.put("executed", false);
                scopeResult.put("retryRequired", approved);
                scopeResult.put("message", scopeDecision);
                if (!approved) {
                    scopeResult.put("error", scopeDecision);
                }
                if (approved) {
                    // A copy of the confirmation with status approved is passed on; the stored
                    // record is left as it is.
                    Map<String, Object> approvalResult = new LinkedHashMap<>(confirmation);
                    approvalResult.put("status", "approved");
                    sessionManager.applyApprovedScopeChange(sessionId, approvalResult);
                    injectionText = "[SCOPE CHANGE] 用户已批准本次任务范围变更。The scope contract has been updated; "
                            + "the original operation has not executed. Re-execute the tool with its original arguments. "
                            + "Do not add authorization fields to the tool arguments.";
                } else {
                    injectionText = "[SCOPE CHANGE] 用户拒绝了任务范围变更"
                            + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "")
                            + ". Do not repeat this denied operation or use another tool to bypass the scope. "
                            + "Report the limitation and continue only within the unchanged scope.";
                }
                if (scopeToolCallId != null && messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, scopeToolCallId, scopeResult, !approved);
                }
                if (scopeToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), scopeToolCallId, "running");
                    String scopeTool = confirmation.get("tool") instanceof String s ? s : "unknown";
                    eventEmitterRegistry.emit("tool_result", AgentEventEmitter.buildCanonicalToolResultData(
                            scopeTool,
                            scopeToolCallId,
                            null,
                            approved,
                            approved ? null : scopeDecision,
                            scopeResult));
                }
            } else if ("file_access_required".equals(confirmationType) && !approved) {
                // User denied local file access: inform the agent and stop
                Map<String, Object> args = confirmation.get("args") instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                // The target comes from the internal __permTarget argument; a missing one uses a
                // generic label.
                String target = args.get("__permTarget") instanceof String s ? s : "该文件";
                String rejectSummary = "用户拒绝了对 " + target + " 的访问"
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[FILE ACCESS] " + rejectSummary + "，请停止访问该文件并告知用户。";
                // Replace placeholder with rejection result
                String fpToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> rejectResult = new LinkedHashMap<>();
                rejectResult.put("success", false);
                rejectResult.put("error", rejectSummary);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, fpToolCallId, rejectResult, true);
                }
                if (fpToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), fpToolCallId, "running");
                    // Use the tool name from the confirmation record; fall back to "fileOps" if missing.
                    String fpTool = confirmation.get("tool") instanceof String s && !s.isBlank()
                            ? s : "fileOps";
                    Map<String, Object> rejectEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            fpTool, fpToolCallId, null, false, rejectSummary, rejectResult);
                    eventEmitterRegistry.emit("tool_result", rejectEvent);
                }
            } else if ("file_mutation".equals(confirmationType) && !approved) {
                // User denied local file mutation: mirror file_access_required rejection handling.
                // Replace the placeholder tool_result, emit a canonical tool_result, and steer
                // the agent to NOT retry the mutation.
                Map<String, Object> fmArgs = confirmation.get("args") instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                // The action label comes from the confirmation args. The model is steered to
                // continue with read-only work.
                String mutationAction = fmArgs.get("action") instanceof String s ? s : "文件变更";
                String fmRejectSummary = "用户拒绝了" + mutationAction + "操作"
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[FILE MUTATION] " + fmRejectSummary + "，请勿重试该变更操作；如实告知用户并根据只读操作继续。";
                String fmToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> fmRejectResult = new LinkedHashMap<>();
                fmRejectResult.put("success", false);
                fmRejectResult.put("error", fmRejectSummary);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, fmToolCallId, fmRejectResult, true);
                }
                if (fmToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), fmToolCallId, "running");
                    String fmTool = confirmation.get("tool") instanceof String s && !s.isBlank()
                            ? s : "localFileBrowser";
                    Map<String, Object> fmRejectEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            fmTool, fmToolCallId, null, false, fmRejectSummary, fmRejectResult);
                    eventEmitterRegistry.emit("tool_result", fmRejectEvent);
                }
            } else if ("tool_confirmation_required".equals(confirmationType) && !approved) {
                // The tool name and call id come from the confirmation, defaulting to "tool" and
                // null.
                String rejectedTool = confirmation.get("tool") instanceof String s ? s : "tool";
                String rejectedCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                String rejection = "用户拒绝执行工具 " + rejectedTool
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[TOOL CONFIRMATION] " + rejection
                        + "，请勿重试该操作；如实告知用户。";
                Map<String, Object> rejectedResult = new LinkedHashMap<>();
                rejectedResult.put("success", false);
                rejectedResult.put("error", rejection);
                replaceWaitingConfirmationResult(sessionId, rejectedCallId, rejectedResult, true);
                if (rejectedCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), rejectedCallId, "running");
                    eventEmitterRegistry.emit("tool_result", AgentEventEmitter.buildCanonicalToolResultData(
                            rejectedTool, rejectedCallId, null, false, rejection, rejectedResult));
                }
            } else if (approved && ("tool_confirmation_required".equals(confirmationType)
                    || "file_access_required".equals(confirmationType)
                    || "file_mutation".equals(confirmationType))) {
                // Approved tool, file-access and file-mutation confirmations may run the tool
                // directly. The args are copied, so removing internal keys below leaves the stored
                // confirmation untouched.
                String tool = confirmation != null ? (String) confirmation.get("tool") : null;
                Map<String, Object> toolArgs = confirmation != null && confirmation.get("args") instanceof Map<?, ?> argsMap
                        ? new LinkedHashMap<String, Object>((Map<String, Object>) argsMap)
                        : null;
                // tryCommitActionStart fails when the control was aborted, which happens before
                // any side effect.
                if (!control.tryCommitActionStart()) {
                    String abortReason = control.getAbortReason();
                    return AgentRuntimeResult.failure(abortReason != null && !abortReason.isBlank() ? abortReason : "user_aborted", Collections.emptyList());
                }
                // claimDirectExecution makes one approval the owner of the side effect. Without a
                // store, this call counts as the owner.
                boolean directExecutionOwned = pendingConfirmationStore == null
                        || pendingConfirmationStore.claimDirectExecution(confirmationId);
                if (!directExecutionOwned) {
                    // Another approval is already the side-effect owner. Never execute again.
                    String toolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                    boolean completed = Boolean.TRUE.equals(confirmation.get("directExecutionCompleted"));
                    Map<String, Object> previousResult = confirmation.get("directExecutionResult") instanceof Map<?, ?> rm
                            ? new LinkedHashMap<String, Object>((Map<String, Object>) rm)
                            : new LinkedHashMap<>();
                    // An owner that never recorded completion is reported as failed with an
                    // unknown outcome. Example: when two approvals race, the loser sees
                    // directExecutionCompleted false and tells the model to verify state instead
                    // of retrying.
                    if (!completed) {
                        previousResult.put("success", false);
                        previousResult.put("error", "The approved tool execution was already started; its outcome is unknown.");
                    }
                    boolean previousSuccess = Boolean.TRUE.equals(previousResult.get("success"));
                    if (messageStore != null) {
                        replaceWaitingConfirmationResult(sessionId, toolCallId, previousResult, !previousSuccess);
                    }
                    if (eventEmitterRegistry != null) {
                        Map<String, Object> resultEvent = AgentEventEmitter.buildCanonicalToolResultData(
                                tool,
                                toolCallId,
                                null,
                                previousSuccess,
                                previousResult.get("error") instanceof String error ? error : null,
                                previousResult);
                        eventEmitterRegistry.emit("tool_result", resultEvent);
                    }
                    // confirmationTurnId stays null on this path.
                    injectionText = completed
                            ? "[TOOL CONFIRMATION] The approved tool was already executed. Summarize the persisted result and do not call it again."
                            : "[TOOL CONFIRMATION] The approved tool execution started previously, but completion was not recorded. Do not execute it again; verify current state before reporting the outcome.";
                } else {
                boolean isFilePermResume = "file_access_required".equals(confirmationType);
                boolean isFileMutationResume = "file_mutation".equals(confirmationType);
                // once-scope file permissions must be released after this retry:
                // capture the grant parameters before stripping the __perm markers.
                boolean fileGrantOnce = false;
                // Grant parameters are captured before the __perm fields are stripped, because
                // they are needed to release a once-scope grant later.
                String fileGrantTarget = null, fileGrantKind = null;
                boolean fileGrantIsDir = false;
                if (isFilePermResume && toolArgs != null) {
                    String permTarget = toolArgs.get("__permTarget") instanceof String s ? s : null;
                    String permKind = toolArgs.get("__permKind") instanceof String s ? s : "file:read";
                    boolean permIsDir = Boolean.TRUE.equals(toolArgs.get("__permIsDir"));
                    // Scope defaults to once. Anything other than always, in any case, counts as
                    // once. Kind defaults to file:read.
                    String scope = toolArgs.get("__permissionScope") instanceof String s ? s : "once";
                    fileGrantOnce = !"always".equalsIgnoreCase(scope);
                    fileGrantTarget = permTarget;
                    fileGrantKind = permKind;
                    fileGrantIsDir = permIsDir;
                    // The grant must exist before the retry below runs the tool.
                    if (filePermissionService != null && permTarget != null) {
                        filePermissionService.grant(sessionId, permKind, permTarget, permIsDir, scope);
                    }
                    // Remove internal fields before re-executing the tool
                    toolArgs.remove("__permTarget");
                    toolArgs.remove("__permKind");
                    toolArgs.remove("__permIsDir");
                    toolArgs.remove("__permissionScope");
                }
                // file_mutation approve: strip any internal __ fields and mark the retried
                // args as explicitly confirmed.
                if (isFileMutationResume && toolArgs != null) {
                    // Mutation retries drop every argument prefixed with "__" and carry
                    // confirmed=true.
                    toolArgs.keySet().removeIf(k -> k != null && k.startsWith("__"));
                    toolArgs.put("confirmed", true);
                }
                // tool_confirmation_required: mark approved executeCommand/fileOps retries
                // as explicitly confirmed.
                boolean isToolConfirmResume = "tool_confirmation_required".equals(confirmationType);
                // For tool confirmations, only executeCommand and fileOps retries are marked
                // confirmed.
                if (isToolConfirmResume && toolArgs != null
                        && ("executeCommand".equals(tool) || "fileOps".equals(tool))) {
                    toolArgs.put("confirmed", true);
                }
                // Direct tool execution after confirmation approval
                if (confirmation != null && tool != null && toolArgs != null && skillRegistry != null && messageStore != null) {
                    // Reached only with the confirmation, tool, args, skill registry and
                    // messageStore all present. Otherwise the model is asked to re-execute the
                    // tool itself.
                    try {
                        // The cached context of the running turn is preferred, so approval flags
                        // and the turn id belong to that run.
                        AgentContext cachedCtx = state.getSessionContext(sessionId);
                        // Fall back to building a context when none is cached.
                        AgentContext directCtx = cachedCtx != null ? cachedCtx
                                : executionContextBuilder != null ? executionContextBuilder.resolveExecutionContext(sessionId)
                                : null;

                        // File mutation and SQL execution need a context even when none could be resolved.
                        Set<String> directExecutionTools = Set.of("executeQuery", "executeSqlSnippet");
                        boolean isSqlDirectExecution = directExecutionTools.contains(tool);

                        // File-mutation and SQL paths build a bare context holding only the
                        // session id when none exists. Other tools may run with a null context.
                        if ((isFileMutationResume || isSqlDirectExecution) && directCtx == null) {
                            directCtx = new AgentContext();
                            directCtx.setSessionId(sessionId);
                        }

                        if (isFileMutationResume) {
                            directCtx.put("fileMutationApproved", Boolean.TRUE);
                        }
                        if (isFilePermResume && directCtx != null) {
                            directCtx.put("fileAccessApproved", Boolean.TRUE);
                        }

                        String toolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;

                        if (toolCallId != null && eventEmitterRegistry != null) {
                            AgentEventEmitter.emitToolUseStatusDelta(
                                    eventEmitterRegistry.currentEmitter(), toolCallId, "running");
                        }

                        Map<String, Object> toolResult;
                        try {
                            // An approved SQL snippet that carries its SQL runs as executeQuery,
                            // without its snippet fields.
                            String executionTool = tool;
                            Map<String, Object> executionArgs = toolArgs;
                            // Example: an approved executeSqlSnippet carrying sql "SELECT 1" runs
                            // as executeQuery with snippetId and rewriteMode removed. Without sql
                            // it runs as executeSqlSnippet.
                            if ("executeSqlSnippet".equals(tool)
                                    && toolArgs.get("sql") instanceof String approvedSql
                                    && !approvedSql.isBlank()) {
                                executionTool = "executeQuery";
                                executionArgs = new LinkedHashMap<String, Object>(toolArgs);
                                executionArgs.remove("snippetId");
                                executionArgs.remove("rewriteMode");
                            }
                            if (isSqlDirectExecution) {
                                Session directSession = sessionManager.getSession(sessionId);
                                // SQL runs need a turn id. The cached context's id is used unless
                                // it is missing or the context was not cached; then the session's
                                // current id, or a new one from nextTurnId; without a session, a
                                // random UUID.
                                String turnId = directCtx.get("turnId") instanceof String s && !s.isBlank() ? s : null;
                                if ((cachedCtx == null || turnId == null) && directSession != null) {
                                    String sessionTurnId = directSession.getCurrentTurnId();
                                    turnId = sessionTurnId != null && !sessionTurnId.isBlank()
                                            ? sessionTurnId : directSession.nextTurnId();
                                }
                                if (turnId == null) {
                                    // Without a session, fall back to a random turn id.
                                    turnId = directSession != null ? directSession.nextTurnId() : UUID.randomUUID().toString();
                                }
                                if (directSession != null
                                        && (directSession.getCurrentTurnId() == null || directSession.getCurrentTurnId().isBlank())) {
                                    directSession.setCurrentTurnId(turnId);
                                }
                                if ((directCtx.getGoal() == null || directCtx.getGoal().isBlank()) && directSession != null) {
                                    directCtx.setGoal(directSession.getGoal());
                                }
                                directCtx.put("turnId", turnId);
                                // Becomes the turn id of the resumed loop, so the executed step
                                // counts in that same turn.
                                confirmationTurnId = turnId;
                                toolResult = directSkillExecutor.executeAndPublish(
                                        sessionId,
                                        turnId,
                                        toolCallId,
                                        executionTool,
                                        executionArgs,
                                        directCtx);
                            } else {
                                // Other confirmed tools run through the skill registry.
                                toolResult = skillRegistry.executeSkill(tool, toolArgs, directCtx);
                            }
                        } finally {
                            // The approval flags are one-shot: clear them even when execution throws.
                            if (isFileMutationResume) {
                                directCtx.remove("fileMutationApproved");
                            }
                            if (isFilePermResume && directCtx != null) {
                                directCtx.remove("fileAccessApproved");
                            }
                        }

                        // Record completion before the result replaces the waiting placeholder.
                        if (pendingConfirmationStore != null) {
                            // Recording completion first means a racing second approval reports
                            // this result instead of running the tool again.
                            pendingConfirmationStore.completeDirectExecution(confirmationId, toolResult);
                        }

                        boolean toolSuccess = Boolean.TRUE.equals(toolResult.get("success"));

                        // Bridge deliverable state after successful direct execution so subsequent
                        // loop iterations see updated state.
                        if (toolSuccess && directCtx != null) {
                            // On success the direct run is stored as an AgentStep in the context's
                            // confirmation steps under the current turn id.
                            // combineConfirmationExecutionSteps then includes it in the resumed
                            // turn's completion checks. Failures here only log.
                            try {
                                AgentAction directAction = new AgentAction(tool, toolArgs);
                                directAction.setToolCallId(toolCallId);
                                AgentObservation directObs = AgentObservation.success(toolResult, 0L);
                                deliverableTrackerUpdater.update(directAction, directObs, directCtx);

                                // Record the confirmed result as an execution step for the resumed turn.
                                AgentStep approvedStep = new AgentStep();
                                approvedStep.setAction(directAction);
                                approvedStep.setObservation(directObs);
                                directCtx.put("confirmationExecutionSteps",
                                        combineConfirmationExecutionSteps(directCtx, List.of(approvedStep)));
                                directCtx.put("confirmationExecutionTurnId", directCtx.get("turnId"));

                                directCtx.put("resumePrepared", true);
                                state.putSessionContext(sessionId, directCtx);
                            } catch (Exception bridgeEx) {
                                log.warn("[AgentEngine] Deliverable bridge after direct execution failed (non-fatal): {}",
                                        bridgeEx.getMessage());
                            }
                        }

                        // Replaces the waiting placeholder with the real result; isError follows
                        // the success flag.
                        replaceWaitingConfirmationResult(sessionId, toolCallId, toolResult, !toolSuccess);

                        // Emit canonical tool_result
                        if (eventEmitterRegistry != null) {
                            Map<String, Object> resultEvent = AgentEventEmitter.buildCanonicalToolResultData(
                                    tool, toolCallId, null, toolSuccess, toolResult.get("error") instanceof String e ? e : null, toolResult);
                            eventEmitterRegistry.emit("tool_result", resultEvent);
                        }

                        log.info("[AgentEngine] Direct tool execution after confirmation: tool={}, success={}", tool, toolSuccess);

                        String resultSummary = toolSuccess
                                ? "执行成功" : "执行失败: " + toolResult.get("error");
                        // The wording depends on the confirmation type, but each variant tells the
                        // model the tool already ran and must not be called again.
                        injectionText = isFilePermResume
                                ? "[FILE ACCESS] 用户已授权访问，工具 '" + tool + "' 已直接执行。结果: " + resultSummary
                                + "。请据此为用户总结，勿重复调用该工具。"
                                : isFileMutationResume
                                ? "[FILE MUTATION] 用户已批准变更，工具 '" + tool + "' 已直接执行。结果: " + resultSummary
                                + "。请据此为用户总结，勿重复调用该工具。"
                                : "[TOOL CONFIRMATION] User approved. Tool '" + tool + "' executed directly. Result: "
                                + resultSummary + ". Summarize the outcome for the user. Do NOT call the tool again.";
                    } catch (Exception ex) {
                        // A failure after launch is stored as the direct-execution result, so a
                        // later approval will not rerun it, and the model is told not to retry
                        // automatically.
                        log.warn("[AgentEngine] Direct tool execution failed after launch; automatic retry is suppressed", ex);
                        Map<String, Object> failedResult = new LinkedHashMap<>();
                        failedResult.put("success", false);
                        failedResult.put("error", ex.getMessage() != null ? ex.getMessage() : "Confirmed tool execution failed");
                        if (pendingConfirmationStore != null) {
                            pendingConfirmationStore.completeDirectExecution(confirmationId, failedResult);
                        }
                        String failedToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                        if (failedToolCallId != null && messageStore != null) {
                            replaceWaitingConfirmationResult(sessionId, failedToolCallId, failedResult, true);
                        }
                        if (failedToolCallId != null && eventEmitterRegistry != null) {
                            eventEmitterRegistry.emit("tool_result", AgentEventEmitter.buildCanonicalToolResultData(
                                    tool, failedToolCallId, null, false, String.valueOf(failedResult.get("error")), failedResult));
                        }
                        injectionText = "[TOOL CONFIRMATION] The approved tool execution failed or may have partially completed. Do not execute it again automatically; verify current state before reporting the outcome.";
                    }
                } else {
                    // Without direct execution, ask the agent to re-execute the tool
                    injectionText = "[TOOL CONFIRMATION] User APPROVED the operation (confirmationId=" + confirmationId
                            + "). Re-execute the tool with confirmationApproved=true.";
                }
                // Release a once-scope grant now that the retry has consumed it (success or failure).
                if (isFilePermResume && fileGrantOnce && filePermissionService != null && fileGrantTarget != null) {
                    // Runs after both success and failure of the retry. Grants with scope always
                    // are kept.
                    filePermissionService.clearOnce(sessionId, fileGrantKind, fileGrantTarget, fileGrantIsDir);
                }
                } // end ownership gate (direct tool execution)
            } else {
                // Other confirmation types — inject generic result message
                injectionText = approved
                        ? "[TOOL CONFIRMATION] User APPROVED the operation (confirmationId=" + confirmationId
                        + "). Re-execute the tool with confirmationApproved=true."
                        : "[TOOL CONFIRMATION] User REJECTED the operation (confirmationId=" + confirmationId
                        + ", reason=" + (reason != null ? reason : "no reason given")
                        + "). Do NOT retry. Inform the user and proceed.";
            }

            // Mark rejected file and tool confirmations as user-denied on the session
            if (!approved && ("file_access_required".equals(confirmationType)
                    || "tool_confirmation_required".equals(confirmationType)
                    || "file_mutation".equals(confirmationType))) {
                // Denied file and tool confirmations set the session's denial flag. The next
                // execute with a non-blank goal clears it.
                sessionManager.applySessionMutation(sessionId, sess ->
                        sess.setUserDeniedConfirmation(true));
            }

            // Append the confirmation result as a control message BEFORE running the loop.
            if (studioSdkMessageStore != null) {
                // The instruction is appended before the loop, so the resumed model reads it
                // first. The SDK store assigns its own sequence id.
                long seq = studioSdkMessageStore.nextStudioSequenceId(sessionId);
                appendControlMessage(sessionId, Message.system(injectionText, seq));
            } else if (messageStore != null) {
                // Ensure messageStore is hot-seeded before appending; otherwise the resumed loop
                // would see only the control message and lose the full conversation history
                if (!messageStore.isHotCached(sessionId)) {
                    List<Message> coldMessages = messageStore.loadAll(sessionId);
                    if (!coldMessages.isEmpty()) {
                        messageStore.seed(sessionId, coldMessages);
                        log.info("[AgentEngine] Seeded {} messages from cold-tier before resume append, session={}",
                                coldMessages.size(), sessionId);
                    }
                }
                long seq = messageStore.nextSequenceId(sessionId);
                appendControlMessage(sessionId, Message.system(injectionText, seq));
            }

            // Continue the agent loop after confirmation with the reserved successor control.
            if (!state.isActiveControl(sessionId, control)) {
                // Activation is checked again right before handoff. A lost slot throws, and the
                // finally retires the control.
                throw new IllegalStateException("Confirmation successor was not activated for session " + sessionId);
            }
            rejectedBeforeActivation = false;
            // A blank goal creates no new user turn. confirmationTurnId is set only by the SQL
            // direct path; otherwise the session's current turn id is reused.
            AgentRuntimeResult result = executeReserved(sessionId, "", confirmationTurnId, control);
            log.info("[AgentEngine] Resume after confirmation completed: session={}, success={}",
                    sessionId, result != null ? result.isSuccess() : "null");
            return result;
        } finally {
            // Retire the reserved control unless it was handed to executeReserved.
            if (rejectedBeforeActivation) {
                retireControl(sessionId, control);
            }
        }
    }

    /**
     * Resume execution from a checkpoint.
     */
    public AgentRuntimeResult resumeFromCheckpoint(String sessionId, String checkpointId) {
        // Called only for its warning; the emitter itself is not used here.
        currentEmitterOrWarn("resumeFromCheckpoint", sessionId);
        log.info("[AgentEngine] Resuming from checkpoint: {} for session: {}", checkpointId, sessionId);

        // Load checkpoint
        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
        if (checkpoint == null) {
            return AgentRuntimeResult.failure("Checkpoint not found: " + checkpointId, Collections.emptyList());
        }

        // Check if checkpoint is expired (24 hours)
        long age = System.currentTimeMillis() - checkpoint.getTimestamp();
        // 86,400,000 ms is 24 hours. A checkpoint exactly that old still passes, both here and in
        // isCheckpointResumable.
        if (age > 86400000) {
            return AgentRuntimeResult.failure("Checkpoint expired: " + checkpointId, Collections.emptyList());
        }

        // Reuse any queued continuation control as the successor and reserve it behind the current run
        AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        // Same successor protocol as resumeExecution. The checkpoint is validated before anything
        // is reserved, so a missing or expired checkpoint never touches the session slot.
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

            // Restore plan from checkpoint snapshot
            ExecutionPlan restoredPlan = null;
            if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
                // A snapshot that fails to parse leaves the context without a plan. A parsed plan
                // is forced to status executing.
                restoredPlan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
                if (restoredPlan != null) {
                    restoredPlan.setStatus("executing");
                    context.setPlan(restoredPlan);
                }
            }

            // Restore completed steps
            context.put("restoredSteps", checkpoint.getCompletedSteps());
            // The restored steps and resume index sit beside resumePrepared. The cached context is
            // replaced by this new one before session state is restored from the checkpoint.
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
            // The resumed event summarizes what was restored: counts, plan, mode, run state, and
            // whether confirmations or a scope contract exist.
            eventEmitterRegistry.emit("resumed", resumeEventData);

            // Re-emit pending confirmation events
            if (checkpoint.getPendingConfirmations() != null && !checkpoint.getPendingConfirmations().isEmpty()) {
                // Each pending confirmation is re-emitted with its own type as the event name,
                // defaulting to tool_confirmation_required.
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
            // The checkpoint goal is non-blank, so routing runs again and the denial flag is
            // cleared. The engine receives a new user message only when the stored history is
            // empty.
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
        // Same as the two-argument overload, except that resumeInput becomes the context's user
        // feedback and is echoed in the resumed event. Null or blank input sets no feedback.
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
        // Same 24-hour rule as the resume methods. No manager or a blank id means not resumable.
        if (checkpointManager == null || checkpointId == null || checkpointId.isBlank()) {
            return false;
        }
        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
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
        // Example: goal "sales by region", rejection reason "use net revenue" and points ["add
        // chart"] give the goal followed by a feedback line and an issues line. The new plan
        // becomes the session draft with the existing checklist. Exceptions during planning emit
        // replan_failed and return null.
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
            // The context goal is overwritten with the feedback-enhanced goal, so the planners see
            // the feedback.
            context.setGoal(enhancedGoal);

            ExecutionPlan newPlan = createDraftPlan(context, enhancedGoal, eventEmitter);
            if (newPlan == null) {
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
            String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            eventEmitterRegistry.emit("replan_failed", Map.of("error", errorMessage));
            return null;
        }
    }

    public void evictSessionRuntimeState(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // A null or blank id is ignored; otherwise every runtime entry of the session is evicted.
        state.evictAll(sessionId);
    }

    /**
     * Process a follow-up user message in an existing session via the chat service.
     */
    public String chat(String sessionId, String message) {
        Consumer<Map<String, Object>> eventEmitter = currentEmitterOrWarn("chat", sessionId);
        // Without a chat service, a fixed message asking to configure the AI API is returned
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
        // Aborts both the active control and a distinct queued continuation, then cancels the
        // running SDK engine and all async queries of the session. With nothing running, only the
        // async cancel can have an effect.
        AgentRuntimeControl control = state.getActiveControl(sessionId);
        AgentRuntimeControl pendingContinuation = state.getContinuationControl(sessionId);
        if (control != null) {
            if (reason != null && !reason.isBlank()) {
                control.abortWithReason(reason);
            } else {
                control.abort();
            }
        }
        // The identity check avoids aborting the same control twice.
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
        // A missing context is treated as "no answer ready" and leads to a hard interrupt.
        AgentContext ctx = state.getSessionContext(sessionId);
        if (ctx == null) {
            log.warn("[AgentEngine] softInterruptIfDeliverableReady: no context for session {}, falling back to hard interrupt", sessionId);
            interrupt(sessionId, fallbackReason);
            return;
        }
        DeliverableTracker tracker = ctx.getDeliverableTracker();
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
        // Only flags the control; the running loop acts on the request and later ends with
        // PAUSED_FOR_PLAN_EDIT.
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
        // Runs under the control's monitor. A RUNNING control with no successor first tries direct
        // steering into the SDK engine with the "[User Steering] " prefix. Otherwise, or if
        // steering is refused, the message goes to control.routeUserMessage, whose answer is
        // returned. Example: while a resume is reserved behind the run, messages are handed to the
        // control.
        AgentRuntimeControl control = state.getActiveControl(sessionId);
        if (control == null) {
            return false;
        }
        synchronized (control) {
            if (control.lifecycle() == AgentRuntimeControl.Lifecycle.RUNNING
                    && control.successor() == null) {
                HarnessEngine sdk = activeSdkEngines.get(sessionId);
                if (sdk != null && sdk.steer(sessionId, "Studio", "[User Steering] " + message)) {
                    return true;
                }
            }
            return control.routeUserMessage(message);
        }
    }

    private void retireControl(String sessionId, AgentRuntimeControl control) {
        // beginRetiring comes first, so the control is marked as winding down before its queue is
        // drained. completeActiveControl runs even if draining throws, which frees the slot for
        // waiters.
        control.beginRetiring();
        try {
            drainAndPersistPendingMessages(sessionId, control, eventEmitterRegistry);
        } finally {
            state.completeActiveControl(sessionId, control);
        }
    }

    /**
     * Persists queued injected user messages that the turn did not consume, and reports
     * them to the caller as pending user input.
     *
     * @return the number of messages successfully persisted-and-removed (the rest stay queued)
     */
    int drainAndPersistPendingMessages(String sessionId,
                                       AgentRuntimeControl control,
                                       EventEmitterRegistry eventEmitterRegistry) {
        // Example: with three queued messages where the second append fails, the first is
        // persisted and the second is offered back. Draining stops there, so the event reports 1
        // persisted and 2 still pending.
        if (control == null || !control.hasUserMessages()) {
            return 0;
        }
        // CRITICAL: dequeue ONLY when we can durably land each message.
        // Polling a message here removes it from the in-memory queue — if we then fail to persist it,
        // it's silently lost. So: if there's no message store, or an append fails, we STOP draining
        // and leave the rest queued for a later turn.
        if (studioSdkMessageStore == null && messageStore == null) {
            int stuck = control.userMessageQueueSize();
            log.warn("[AgentEngine] message store is unavailable — {} injected user message(s) for session {} left in queue untouched (dequeuing them would drop them)", stuck, sessionId);
            // They're still pending — tell the UI so it can mark them "待发送"
            // instead of showing a silently-consumed message.
            emitPendingUserInput(eventEmitterRegistry, sessionId, 0, stuck);
            return 0;
        }
        int persistedCount = 0;
        while (true) {
            String pendingMsg;
            try {
                pendingMsg = control.pollUserMessage(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
            if (pendingMsg == null) {
                break; // queue drained
            }
            try {
                // Each message is stored as a user message with the steering prefix, so
                // bridgeMessageToSse and the next run recognize it as steering.
                long seq = studioSdkMessageStore != null
                        ? studioSdkMessageStore.nextStudioSequenceId(sessionId)
                        : messageStore.nextSequenceId(sessionId);
                appendControlMessage(sessionId, Message.user(
                        "[User Steering] " + pendingMsg, seq));
                persistedCount++;
                log.info("[AgentEngine] Persisted unconsumed injected user message for session {} ({} chars)",
                        sessionId, pendingMsg.length());
            } catch (Exception persistErr) {
                // Cannot safely land this one → put it back and stop so it drains on a later turn.
                control.offerUserMessage(pendingMsg);
                log.warn("[AgentEngine] Failed to persist unconsumed injected message for session {}: {} — re-queued it and stopped draining", sessionId, persistErr.getMessage());
                break;
            }
        }

        int unpersistedCount = control.userMessageQueueSize();
        if (persistedCount > 0 || unpersistedCount > 0) {
            log.info("[AgentEngine] Turn finished for session {}: persisted {} / still pending {} injected user message(s)",
                    sessionId, persistedCount, unpersistedCount);
            emitPendingUserInput(eventEmitterRegistry, sessionId, persistedCount, unpersistedCount);
        }
        return persistedCount;
    }

    private void emitPendingUserInput(EventEmitterRegistry registry,
                                      String sessionId,
                                      int persistedCount,
                                      int unpersistedCount) {
        if (registry == null) {
            return;
        }
        // pendingCount equals the persisted count. The hint asks the client to resend when
        // something stayed unpersisted, and otherwise to start the next execute.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("pendingCount", persistedCount);
        payload.put("sessionId", sessionId);
        payload.put("persisted", persistedCount > 0);
        payload.put("unpersistedCount", unpersistedCount);
        payload.put("hint", unpersistedCount > 0
                ? "有 " + unpersistedCount + " 条用户消息未能落库，需重发；已落库的可由下一轮 execute 处理"
                : "前端可自动发起下一轮 execute 处理已落库的用户消息");
        registry.emit("pending_user_input_detected", payload);
    }

    public boolean isConfigured() {
        // Reflects the injected client only.
        return llmClient.isConfigured();
    }

    private ExecutionPlan generatePlan(String goal, AgentContext context) {
        // Two-argument form calls the generator without an emitter.
        return planGenerator != null ? planGenerator.generatePlan(goal, context, null) : null;
    }

    private ExecutionPlan generatePlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        return planGenerator != null ? planGenerator.generatePlan(goal, context, eventEmitter) : null;
    }

    DraftPlanPreparation prepareDraftPlanCombined(String sessionId,
                                                  String goal,
                                                  AgentContext context,
                                                  Consumer<Map<String, Object>> eventEmitter) {
        return planGenerator != null
                ? planGenerator.prepareDraftPlanCombined(sessionId, goal, context, eventEmitter)
                : null;
    }

    public FastRequestRouter.FastRouteDecision resolveFastRoute(String sessionId, String goal) {
        // Config can switch fast routing off. A context build failure is tolerated, and routing
        // then proceeds with a null context.
        if (advancedConfig != null && !advancedConfig.isFastRouteEnabled()) {
            return FastRequestRouter.FastRouteDecision.none("fast_route_disabled");
        }

        AgentContext context = null;
        if (sessionId != null && !sessionId.isBlank()) {
            try {
                context = executionContextBuilder != null
                        ? executionContextBuilder.buildContext(sessionId)
                        : new AgentContext();
            } catch (Exception e) {
                log.debug("[AgentEngine] Failed to build fast-route context for session {}: {}", sessionId, e.getMessage());
            }
        }
        return fastRequestRouter != null
                ? fastRequestRouter.route(goal, context)
                : FastRequestRouter.FastRouteDecision.none("no-router");
    }

    public AgentContext createFastRouteContext(String sessionId, String goal, Consumer<Map<String, Object>> eventEmitter) {
        // Falls back to a context holding only the session id when resolution fails. The interrupt
        // checker reads the calling thread's interrupt flag, and the active control's abort flag
        // is shared when a run exists.
        AgentContext context;
        try {
            context = executionContextBuilder.resolveExecutionContext(sessionId);
        } catch (Exception e) {
            log.debug("[AgentEngine] Failed to resolve execution context for fast route, fallback to empty context: {}", e.getMessage());
            context = new AgentContext();
            context.setSessionId(sessionId);
        }
        Session fastSession = sessionManager != null ? sessionManager.getSession(sessionId) : null;
        context.setSessionType(fastSession != null ? fastSession.getType() : "agent");
        context.setGoal(goal);
        context.setEventEmitter(eventEmitter);
        if (context.get("interruptChecker") == null) {
            context.put("interruptChecker",
                    (AgentToolService.InterruptChecker) Thread.currentThread()::isInterrupted);
        }
        AgentRuntimeControl rc = state.getActiveControl(sessionId);
        if (rc != null) {
            AtomicBoolean flag = rc.abortedFlag();
            context.put("__parentAbortFlag", flag);
        }
        return context;
    }

    private ExecutionPlan tryBuildSemanticSimpleDirectPlan(String goal,
                                                           AgentContext context,
                                                           Consumer<Map<String, Object>> eventEmitter) {
        return semanticPlanRouter != null
                ? semanticPlanRouter.tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter)
                : null;
    }

    private ExecutionPlan tryBuildDeterministicSemanticPlan(String goal,
                                                            AgentContext context,
                                                            Consumer<Map<String, Object>> eventEmitter) {
        return semanticPlanRouter != null
                ? semanticPlanRouter.tryBuildDeterministicSemanticPlan(goal, context, eventEmitter)
                : null;
    }

    private String extractLatestUserFeedback(List<Map<String, Object>> messages) {
        // Scans from newest to oldest and returns the first non-blank user content with one known
        // bracketed prefix removed. Example: "[plan_rejected] use daily grain" returns "use daily
        // grain".
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> message = messages.get(i);
            if (message == null || !"user".equals(String.valueOf(message.get("role")))) {
                continue;
            }
            Object contentObj = message.get("content");
            String content = contentObj != null ? String.valueOf(contentObj) : null;
            if (content == null || content.isBlank()) {
                continue;
            }
            return content.replaceFirst("^\\[(acceptance_rejected|confirmation_rejected|plan_rejected|plan_revision|clarification|goal_updated|User Steering)]\\s*", "").trim();
        }
        return null;
    }

    /** 保存指定阶段的检查点。 */
    public void savePhaseCheckpoint(String sessionId, String phase) {
        if (checkpointManager != null) {
            checkpointManager.savePhaseCheckpoint(sessionId, phase);
        }
    }

    /** 获取最近检查点 ID */
    public String getLastCheckpointId(String sessionId) {
        return checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
    }

    /**
     * 尝试从最近一次 checkpoint 重连异步查询。
     */
    public int reconnectAsyncQueriesFromLastCheckpoint(String sessionId) {
        // Returns 0 without a checkpoint manager.
        return checkpointManager != null
                ? checkpointManager.reconnectAsyncQueriesFromLatestCheckpoint(sessionId) : 0;
    }

    // Delegation methods: each forwards to the corresponding service when it is available.

    public boolean shouldSkipClarification(String goal, AgentContext context) {
        return planOptimizer != null && planOptimizer.shouldSkipClarification(goal, context);
    }

    public ExecutionPlan buildPlanFromSteps(String goal, List<Map<String, Object>> stepsData, AgentContext context) {
        return planOptimizer != null ? planOptimizer.buildPlanFromSteps(goal, stepsData, context) : null;
    }

    public void enrichPlanningContext(String goal, AgentContext context) {
        if (planOptimizer != null) planOptimizer.enrichPlanningContext(goal, context);
    }

    public ExecutionPlan buildGenericProfilePlanIfEligible(String goal, AgentContext context) {
        return genericPlanBuilder != null ? genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context) : null;
    }

    public void updateChecklistFromStep(String sessionId, int stepIndex, boolean success,
                                         Map<String, Object> stepData,
                                         Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) checklistSyncService.updateChecklistFromStep(sessionId, stepIndex, success, stepData, eventEmitter);
    }

    public void updateChecklistFromAutoSkippedStep(String sessionId,
                                                    Map<String, Object> stepData,
                                                    Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) checklistSyncService.updateChecklistFromAutoSkippedStep(sessionId, stepData, eventEmitter);
    }

    public void emitUpdatedPlanAfterAutoSkip(String sessionId, AgentContext context,
                                              Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) checklistSyncService.emitUpdatedPlanAfterAutoSkip(sessionId, context, eventEmitter);
    }

    public AgentContext resolveExecutionContext(String sessionId) {
        return executionContextBuilder != null ? executionContextBuilder.resolveExecutionContext(sessionId)
                : new AgentContext();
    }

    /**
     * 组装当前 session 归档数据目录的紧凑 manifest。
     * <p>manifest 只列计数 + 前几条 ref，完整目录仍需 sessionArchive(list)。
     * 返回 null 表示归档为空或无法读取。
     */
    private String buildSessionArchiveManifest(String sessionId) {
        // Example: 12 query results, 3 plan versions and no messages give a header, a queryResults
        // line listing the first 10 refs then an ellipsis, a planVersions line, and the usage
        // hint. Message and plan-version load failures count as zero, while a refs failure returns
        // null.
        if (workspaceService == null || sessionId == null || sessionId.isBlank()) return null;
        try {
            java.util.List<java.util.Map<String, Object>> refs = workspaceService.listSessionQueryResultRefs(sessionId);
            int qrCount = refs != null ? refs.size() : 0;
            int msgCount = 0;
            int planVerCount = 0;
            try { msgCount = workspaceService.loadSessionMessages(sessionId).size(); } catch (Exception ignored) { /* non-fatal */ }
            try { planVerCount = workspaceService.loadSessionPlanVersions(sessionId).size(); } catch (Exception ignored) { /* non-fatal */ }
            if (qrCount == 0 && msgCount == 0 && planVerCount == 0) return null;

            StringBuilder sb = new StringBuilder();
            sb.append("[Archived Session Data]\n");
            if (qrCount > 0) {
                sb.append("queryResults=").append(qrCount).append(" (refs: ");
                int show = Math.min(qrCount, 10);
                for (int i = 0; i < show; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(refs.get(i).get("ref"));
                }
                if (qrCount > show) sb.append(", …");
                sb.append(")\n");
            }
            if (planVerCount > 0) sb.append("planVersions=").append(planVerCount).append('\n');
            if (msgCount > 0) sb.append("messages=").append(msgCount).append('\n');
            sb.append("Use sessionArchive(action=list/read/grep) to fetch details.");
            return sb.toString();
        } catch (Exception e) {
            log.debug("[AgentEngine] buildSessionArchiveManifest failed: {}", e.getMessage());
            return null; // best-effort
        }
    }
}

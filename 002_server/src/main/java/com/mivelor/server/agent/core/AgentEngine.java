package com.mivelor.server.agent.core;

import com.aliyun.odps.agentic.HarnessEngine;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.completion.FinishSummaryQualityService;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.execution.ActionExecutorFactory;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.execution.DirectSkillExecutor;
import com.mivelor.server.agent.core.hooks.HookRegistry;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.planning.PlanStepFactory;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.core.policy.CompletionPolicyRegistry;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.remediation.DeterministicRemediationService;
import com.mivelor.server.agent.core.routing.PlanProfileReconciler;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.core.runtime.ActionExecutorToolDispatcher;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.core.session.SessionStateSaver;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionTitleService;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.knowledge.SemanticPlanBuilder;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    /**
     * Optional probes, set from outside, that take a session id and a list of ids. They stay null
     * until their setters are called.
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
     * Result text used when a continuation is deferred because another one is already running for
     * the session.
     */
    public static final String DEFERRED_RESUME_IN_PROGRESS = "resume_in_progress: another continuation is executing";

    /**
     * Marks a failure result as "llm_unreachable" only when the exception is a connect failure as
     * judged by FailoverLLMClient. Any other exception, or a null result, leaves the result
     * untouched.
     */
    public static void applyFailureClassification(AgentRuntimeResult failure, RuntimeException ex) {
        if (failure == null || !FailoverLLMClient.isConnectFailure(ex)) {
            return;
        }
        // Existing error details are copied into a new map before the key is added, so the map the
        // result held before is not mutated in place.
        Map<String, Object> detail = failure.getErrorDetail() != null
                ? new LinkedHashMap<>(failure.getErrorDetail()) : new LinkedHashMap<>();
        detail.put("failureClass", "llm_unreachable");
        failure.setErrorDetail(detail);
    }

    /**
     * Checkpoint cadence and lifetime; the TTL is 86,400,000 ms, which is 24 hours.
     */
    private static final int CHECKPOINT_INTERVAL = 2;
    private static final long CHECKPOINT_TTL = 86400000L;

    private final LLMClient llmClient;
    private final SkillRegistry skillRegistry;
    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final SessionManager sessionManager;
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

    private final AgentSessionState state;

    private final DirectSkillExecutor directSkillExecutor;

    private final CheckpointManager checkpointManager;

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
     * Built directly instead of injected, so every engine instance has its own updater.
     */
    private final DeliverableTrackerUpdater deliverableTrackerUpdater = new DeliverableTrackerUpdater();

    @Autowired(required = false)
    private FilePermissionService filePermissionService;

    private AsyncQueryRegistry asyncQueryRegistry;
    @Autowired(required = false)
    public void setAsyncQueryRegistry(AsyncQueryRegistry asyncQueryRegistry) {
        this.asyncQueryRegistry = asyncQueryRegistry;
    }

    private BackgroundProcessRegistry backgroundProcessRegistry;
    @Autowired(required = false)
    public void setBackgroundProcessRegistry(BackgroundProcessRegistry backgroundProcessRegistry) {
        this.backgroundProcessRegistry = backgroundProcessRegistry;
    }

    private HookRegistry hookRegistry;
    @Autowired(required = false)
    public void setHookRegistry(HookRegistry hookRegistry) {
        this.hookRegistry = hookRegistry;
    }

    private ActionExecutorToolDispatcher actionExecutorToolDispatcher;

    @Autowired(required = false)
    public void setActionExecutorToolDispatcher(ActionExecutorToolDispatcher dispatcher) {
        this.actionExecutorToolDispatcher = dispatcher;
    }

    @Autowired(required = false)
    private AgentLoopProtocol studioAgentProtocol;

    @Autowired(required = false)
    private PendingPlanActionFactory pendingPlanActionFactory;

    @Autowired(required = false)
    private MessageCompactionService studioCompactionService;

    /**
     * Concurrent map because SDK engines are registered and removed per session from concurrent
     * turns.
     */
    private final Map<String, HarnessEngine> activeSdkEngines = new ConcurrentHashMap<>();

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
        // With no registry wired there is no emitter; null is returned without a warning, and
        // callers must handle null in both cases.
        if (eventEmitterRegistry == null) {
            return null;
        }
        Consumer<java.util.Map<String, Object>> e = eventEmitterRegistry.currentEmitter();
        // A null emitter here means early events for this call are dropped; the warning names the
        // calling method and session to trace it.
        if (e == null) {
            log.warn("[AgentEngine] {}() called without registered emitter — early events "
                    + "will be silently dropped. Caller should wrap with "
                    + "eventEmitterRegistry.runWithEmitter(). session={}", where, sessionId);
        }
        return e;
    }

    private ActionExecutorFactory actionExecutorFactory;

    /**
     * Optional collaborators are injected through setters with required = false, so each may stay
     * null. Code that uses them must check for null.
     */
    @Autowired(required = false)
    public void setActionExecutorFactory(ActionExecutorFactory factory) {
        this.actionExecutorFactory = factory;
    }

    private MessageStore messageStore;

    @Autowired(required = false)
    public void setMessageStore(MessageStore messageStore) {
        this.messageStore = messageStore;
    }

    private ToolActivationService toolActivationService;

    /**
     * These two setters are required; startup fails if no bean of these types exists.
     */
    @Autowired
    public void setToolActivationService(ToolActivationService service) {
        this.toolActivationService = service;
    }

    private ToolDefinitionFactory toolDefinitionFactory;

    @Autowired
    public void setToolDefinitionFactory(ToolDefinitionFactory factory) {
        this.toolDefinitionFactory = factory;
    }

    /**
     * directSkillExecutor is injected lazily, which allows it to depend on this engine without a
     * construction-time cycle. The three optional parameters may be null.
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
        // The completion contract builder is always created locally, never injected. The fallback
        // refresher below shares this instance.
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
        // The session manager gets the metrics service during construction, so metrics are wired
        // before any turn runs.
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
     * Convenience overloads: no explicit turn id and no reserved control, so the caller competes
     * for the session slot.
     */
    public AgentRuntimeResult execute(String sessionId, String goal) {
        return execute(sessionId, goal, null);
    }

    public AgentRuntimeResult execute(String sessionId, String goal, String explicitTurnId) {
        return executeWithControl(sessionId, goal, explicitTurnId, null);
    }

    /**
     * Package-private entry for callers that already hold an active control for the session.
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
        // A reserved control is used as given; otherwise a fresh one is made and must win the
        // per-session slot before the turn may run.
        AgentRuntimeControl runtimeControl = reservedControl != null ? reservedControl : AgentRuntimeControl.fresh();
        if (reservedControl == null) {
            // Loops until this call owns the slot. Each pass either installs the fresh control,
            // swaps out a terminated one, hands the goal to the live run, or blocks until that run
            // ends and retries.
            while (true) {
                // Atomic claim: a null result means no control was present and the fresh one is
                // now the active control for the session.
                AgentRuntimeControl existing = state.putActiveControlIfAbsent(sessionId, runtimeControl);
                if (existing == null) {
                    break;
                }
                // A terminated control still sitting in the slot is replaced by compare-and-swap,
                // so two waiting callers cannot both take over; the loser sees the winner's
                // control on the next pass.
                if (existing.lifecycle() == AgentRuntimeControl.Lifecycle.TERMINATED) {
                    if (state.replaceActiveControl(sessionId, existing, runtimeControl)) {
                        // Only the replacement path marks the control running here; the plain
                        // claim path leaves it to tryActivate below.
                        runtimeControl.markRunning();
                        break;
                    }
                } else {
                    // A null goal is routed as an empty string. When routing succeeds no new run
                    // starts, and the caller gets a success result that carries no actions.
                    if (routeUserMessageToActiveRun(sessionId, goal != null ? goal : "")) {
                        log.info("[AgentEngine] Session {} already owns a run; routed goal to its active/successor control",
                                sessionId);
                        return AgentRuntimeResult.success("injected_into_active_loop", Collections.emptyList());
                    }
                    // Blocks until the other run ends, then loops to try the claim again. The
                    // caller can wait through several runs in a row if each new owner refuses the
                    // routed goal.
                    existing.awaitTermination();
                }
            }
        } else if (!state.isActiveControl(sessionId, reservedControl)) {
            throw new IllegalStateException("Reserved runtime control is no longer active for session " + sessionId);
        }
        try {
            // Activation can fail when the control was aborted before the turn began. The stored
            // abort reason is returned, or "user_aborted" when that reason is null or blank.
            if (!runtimeControl.tryActivate()) {
                String abortReason = runtimeControl.getAbortReason();
                return AgentRuntimeResult.failure(abortReason != null && !abortReason.isBlank() ? abortReason
                        : "user_aborted", Collections.emptyList());
            }
            // The last flag tells executeOwned whether the control came from a reservation or was
            // claimed here.
            return executeOwned(sessionId, goal, explicitTurnId, runtimeControl, reservedControl != null);
        } finally {
            // The control is always retired, including on abort or exception, so waiters blocked
            // in awaitTermination can proceed and the slot does not stay held.
            retireControl(sessionId, runtimeControl);
        }
    }

}

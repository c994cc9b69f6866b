/*
 * Builds a separate ActionExecutor for each session out of services that Spring injects once into
 * this factory. Shared services live in final fields and are passed unchanged into every executor.
 * Each call to create or assemble makes its own PlanStepSynchronizer, ActionValidator,
 * PendingPlanActionFactory, FinishGroundingService and MetricsDashboard, then passes them with the
 * shared fields through buildActionExecutor. The assemble path also builds the confirmation
 * handler, SQL error handler and CompletionGuard, installs the runtime control and optional
 * services, and returns an Assembly. The Assembly keeps references to those parts so a caller can
 * later attach an event registry or an event emitter to all of them at once.
 */
package com.mivelor.server.agent.core.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.MaxComputeSqlRewriter;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.SqlErrorContextEnricher;
import com.mivelor.server.agent.core.SqlFixer;
import com.mivelor.server.agent.core.SqlVerifier;
import com.mivelor.server.agent.core.ToolSchemaValidator;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.FinishGroundingService;
import com.mivelor.server.agent.core.completion.FinishSummaryQualityService;
import com.mivelor.server.agent.core.hooks.HookRegistry;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.remediation.DeterministicRemediationService;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.AgentToolExecutorPool;
import com.mivelor.server.agent.core.sql.SqlReviewService;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.observability.MetricsDashboard;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;

import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring 单例工厂：为每个会话装配一个独立的 ActionExecutor。
 *
 * 共享的下游依赖（SkillRegistry/SessionManager/SqlFixer 等）在构造器里注入；
 * 每次装配都会新建会话级组件（PlanStepSynchronizer、ActionValidator、MetricsDashboard 等）。
 *
 * 使用方式：
 * - assemble(...) 一次性返回 runtimeControl + actionExecutor + 初始化完成的组件
 * - create(...) 用于调用方自行提供 ConfirmationHandler / SqlErrorHandler 的场景
 */
@Component
public class ActionExecutorFactory {

    private static final Logger log = LoggerFactory.getLogger(ActionExecutorFactory.class);
    /**
     * Confirmation timeout of 120,000 ms (two minutes), used by assemble only when rulesConfig is
     * null; create never reads it.
     */
    private static final long CONFIRMATION_TIMEOUT_MS_FALLBACK = 120_000L;

    /**
     * These injected services are held for the factory's lifetime, and the same instances are
     * handed to every executor it builds, so any state they keep is shared across sessions.
     */
    private final SessionManager sessionManager;
    private final SkillRegistry skillRegistry;
    private final AgentRulesConfig rulesConfig;
    private final SqlFixer sqlFixer;
    private final SqlGroundingNormalizer sqlGroundingNormalizer;
    private final SqlVerifier sqlVerifier;
    private final SqlSnippetSearchService snippetSearchService;
    private final ToolSchemaValidator toolSchemaValidator;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;
    private final DeterministicRemediationService deterministicRemediationService;
    private final FinishSummaryQualityService finishSummaryQualityService;
    private final SqlReviewService sqlReviewService;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final EventEmitterRegistry eventEmitterRegistry;
    /**
     * May be null when no such bean exists; assemble then skips setSqlRewriter, and create never
     * sets it at all.
     */
    private final MaxComputeSqlRewriter sqlRewriter;
    // 可选的工具执行线程池
    private final AgentToolExecutorPool toolExecutorPool;
    /**
     * The critic is configured on a CompletionGuard only when both this and advancedConfig are
     * non-null.
     */
    private final LLMClient llmClient;
    private final AgentAdvancedConfig advancedConfig;
    /**
     * May be null; it is passed as-is into each ConfirmationHandler without a null check.
     */
    private final AuditTrailService auditTrailService;
    // 复用 ObjectMapper 供 PendingPlanActionFactory 使用
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 供每次装配的 FinishGroundingService 共享的查询 grounding 服务
    private final ReActQueryGroundingService queryGroundingService;

    /**
     * Six parameters are optional and arrive as null when no bean is present. snippetSearchService
     * and toolSchemaValidator go straight into the ActionExecutor constructor even when null.
     * sqlRewriter, toolExecutorPool and sqlReviewService are guarded before use, and
     * auditTrailService goes unguarded into ConfirmationHandler.
     */
    @Autowired
    public ActionExecutorFactory(SessionManager sessionManager,
                                  SkillRegistry skillRegistry,
                                  AgentRulesConfig rulesConfig,
                                  SqlFixer sqlFixer,
                                  SqlGroundingNormalizer sqlGroundingNormalizer,
                                  SqlVerifier sqlVerifier,
                                  @Autowired(required = false) SqlSnippetSearchService snippetSearchService,
                                  @Autowired(required = false) ToolSchemaValidator toolSchemaValidator,
                                  SqlErrorContextEnricher sqlErrorContextEnricher,
                                  DeterministicRemediationService deterministicRemediationService,
                                  FinishSummaryQualityService finishSummaryQualityService,
                                  PendingConfirmationStore pendingConfirmationStore,
                                  EventEmitterRegistry eventEmitterRegistry,
                                  @Autowired(required = false) MaxComputeSqlRewriter sqlRewriter,
                                  @Autowired(required = false) AgentToolExecutorPool toolExecutorPool,
                                  @Autowired(required = false) SqlReviewService sqlReviewService,
                                  LLMClient llmClient,
                                  AgentAdvancedConfig advancedConfig,
                                  @Autowired(required = false) AuditTrailService auditTrailService) {
        this.sessionManager = sessionManager;
        this.skillRegistry = skillRegistry;
        this.rulesConfig = rulesConfig;
        this.sqlFixer = sqlFixer;
        this.sqlGroundingNormalizer = sqlGroundingNormalizer;
        this.sqlVerifier = sqlVerifier;
        this.snippetSearchService = snippetSearchService;
        this.toolSchemaValidator = toolSchemaValidator;
        this.sqlErrorContextEnricher = sqlErrorContextEnricher;
        this.deterministicRemediationService = deterministicRemediationService;
        this.finishSummaryQualityService = finishSummaryQualityService;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.eventEmitterRegistry = eventEmitterRegistry;
        this.sqlRewriter = sqlRewriter;
        this.toolExecutorPool = toolExecutorPool;
        this.sqlReviewService = sqlReviewService;
        this.llmClient = llmClient;
        this.advancedConfig = advancedConfig;
        this.auditTrailService = auditTrailService;
        // Created here rather than injected, so one instance belongs to this factory and is shared
        // by every FinishGroundingService it builds.
        this.queryGroundingService = new ReActQueryGroundingService();
    }

    /**
     * Holds the parts built by one assemble call so the event wiring methods can reach each of
     * them after construction. The constructor is package-private, so instances come from this
     * package, in practice from assemble.
     */
    public static final class Assembly {
        private final ActionExecutor actionExecutor;
        private final AgentRuntimeControl runtimeControl;
        private final PlanStepSynchronizer planStepSynchronizer;
        private final FinishGroundingService finishGroundingService;
        private final SqlErrorHandler sqlErrorHandler;
        private final DeterministicRemediationService deterministicRemediationService;

        Assembly(ActionExecutor actionExecutor,
                 AgentRuntimeControl runtimeControl,
                 PlanStepSynchronizer planStepSynchronizer,
                 FinishGroundingService finishGroundingService,
                 SqlErrorHandler sqlErrorHandler,
                 DeterministicRemediationService deterministicRemediationService) {
            this.actionExecutor = actionExecutor;
            this.runtimeControl = runtimeControl;
            this.planStepSynchronizer = planStepSynchronizer;
            this.finishGroundingService = finishGroundingService;
            this.sqlErrorHandler = sqlErrorHandler;
            this.deterministicRemediationService = deterministicRemediationService;
        }

        public ActionExecutor actionExecutor() {
            return actionExecutor;
        }

        public AgentRuntimeControl runtimeControl() {
            return runtimeControl;
        }

        /**
         * A null registry makes this a no-op. Otherwise the same registry is set on five
         * components. deterministicRemediationService here is the factory's shared field, not a
         * per-session object, so this call sets the registry on an instance every Assembly
         * references.
         */
        public void attachEventEmitterRegistry(EventEmitterRegistry registry) {
            if (registry == null) {
                return;
            }
            planStepSynchronizer.setEventEmitterRegistry(registry);
            finishGroundingService.setEventEmitterRegistry(registry);
            sqlErrorHandler.setEventEmitterRegistry(registry);
            if (deterministicRemediationService != null) {
                deterministicRemediationService.setEventEmitterRegistry(registry);
            }
            actionExecutor.setEventEmitterRegistry(registry);
        }

        /**
         * There is no null check here, so a null emitter is passed through to setEmitter. The
         * executor is then given the same runtimeControl object that assemble already installed,
         * after its emitter has been replaced.
         */
        public void attachEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
            runtimeControl.setEmitter(eventEmitter);
            actionExecutor.setRuntimeControl(runtimeControl);
        }
    }

    /**
     * 使用调用方提供的处理器创建 ActionExecutor
     *
     * @param confirmationHandler 确认处理器
     * @param sqlErrorHandler     SQL 错误处理器
     * @param stepTimeout         超时
     * @param featureFlags        特性开关
     */
    public ActionExecutor create(ConfirmationHandler confirmationHandler,
                                 SqlErrorHandler sqlErrorHandler,
                                 Duration stepTimeout,
                                 AgentFeatureFlags featureFlags) {
        // Makes the same per-session parts as assemble, but it does not build a confirmation
        // handler, SQL error handler or CompletionGuard. It also does not set a runtime control,
        // SQL rewriter or review service. The caller supplies the two handlers, and only the
        // executor is returned, with no Assembly.
        PlanStepSynchronizer planStepSynchronizer = new PlanStepSynchronizer(skillRegistry, null);
        ActionValidator actionValidator = new ActionValidator();
        PendingPlanActionFactory pendingPlanActionFactory = new PendingPlanActionFactory(skillRegistry, objectMapper);
        FinishGroundingService finishGroundingService = new FinishGroundingService(queryGroundingService);
        MetricsDashboard metricsDashboard = new MetricsDashboard();

        // A null stepTimeout becomes 0 ms. For example, Duration.ofSeconds(30) becomes 30000.
        ActionExecutor executor = buildActionExecutor(
                planStepSynchronizer,
                actionValidator,
                confirmationHandler,
                pendingPlanActionFactory,
                finishGroundingService,
                sqlErrorHandler,
                stepTimeout != null ? stepTimeout.toMillis() : 0L,
                featureFlags,
                metricsDashboard);
        // The shared tool pool is optional. Without it, no shared executor is set on the
        // ActionExecutor.
        if (toolExecutorPool != null) {
            executor.setSharedExecutor(toolExecutorPool.nestedExecutor());
        }
        return executor;
    }

    /**
     * 一次性装配当前会话运行期依赖。
     *
     * <p>ActionExecutor、AgentRuntimeControl、PlanStepSynchronizer、FinishGroundingService、
     * SqlErrorHandler、CompletionGuard 都在这里完成初始化。
     */
    public Assembly assemble(Duration stepTimeout,
                             AgentFeatureFlags featureFlags,
                             HookRegistry hookRegistry,
                             AsyncQueryRegistry asyncQueryRegistry,
                             long asyncAwaitAllMs) {
        // Passes AgentRuntimeControl.fresh(), so each call through this overload gets its own
        // runtime control instead of a caller-supplied one.
        return assemble(stepTimeout, featureFlags, hookRegistry, asyncQueryRegistry, asyncAwaitAllMs,
                AgentRuntimeControl.fresh());
    }

    public Assembly assemble(Duration stepTimeout,
                             AgentFeatureFlags featureFlags,
                             HookRegistry hookRegistry,
                             AsyncQueryRegistry asyncQueryRegistry,
                             long asyncAwaitAllMs,
                             AgentRuntimeControl runtimeControl) {
        // toMillis truncates: Duration.ofMinutes(2) gives 120000, and a null timeout gives 0.
        long stepTimeoutMs = stepTimeout != null ? stepTimeout.toMillis() : 0L;
        // rulesConfig is a required constructor argument, yet it is still null-checked here,
        // falling back to the 120,000 ms constant.
        long confirmationTimeoutMs = rulesConfig != null
                ? rulesConfig.getConfirmationTimeoutMs()
                : CONFIRMATION_TIMEOUT_MS_FALLBACK;

        PlanStepSynchronizer planStepSynchronizer = new PlanStepSynchronizer(skillRegistry, null);
        ActionValidator actionValidator = new ActionValidator();
        PendingPlanActionFactory pendingPlanActionFactory = new PendingPlanActionFactory(skillRegistry, objectMapper);
        FinishGroundingService finishGroundingService = new FinishGroundingService(queryGroundingService);
        MetricsDashboard metricsDashboard = new MetricsDashboard();

        ConfirmationHandler confirmationHandler = new ConfirmationHandler(
                pendingConfirmationStore,
                sessionManager,
                confirmationTimeoutMs,
                eventEmitterRegistry,
                auditTrailService);
        // The handler gets null as its first argument and TurnState::new as a supplier, so it can
        // create a new TurnState on demand rather than sharing one.
        SqlErrorHandler sqlErrorHandler = new SqlErrorHandler(null, TurnState::new);
        // The guard receives the same PlanStepSynchronizer instance as the executor, so both work
        // against one set of plan-step state for this session.
        CompletionGuard completionGuard = new CompletionGuard(planStepSynchronizer);
        // When no async registry is given, asyncAwaitAllMs is not passed to the guard at all.
        if (asyncQueryRegistry != null) {
            completionGuard.configureAsyncRegistry(asyncQueryRegistry, asyncAwaitAllMs);
        }
        // 将 LLM Critic 配置注入 CompletionGuard
        if (llmClient != null && advancedConfig != null) {
            completionGuard.configureCritic(llmClient, advancedConfig);
        }
        // Without feature flags, the guard keeps whatever critic failure threshold it has by
        // default.
        if (featureFlags != null) {
            completionGuard.configureCriticFailureSignalThreshold(featureFlags.getCriticFailureSignalThreshold());
        }

        ActionExecutor actionExecutor = buildActionExecutor(
                planStepSynchronizer,
                actionValidator,
                confirmationHandler,
                pendingPlanActionFactory,
                finishGroundingService,
                sqlErrorHandler,
                stepTimeoutMs,
                featureFlags,
                metricsDashboard);
        // This check runs only after all per-session parts are built, so a null control throws
        // IllegalArgumentException and those parts are discarded. The five-argument overload
        // supplies AgentRuntimeControl.fresh() instead.
        if (runtimeControl == null) {
            throw new IllegalArgumentException("runtimeControl is required");
        }
        // These setters run after construction because ActionExecutor takes these collaborators
        // through setters, not through its constructor. The guard built above is attached here.
        actionExecutor.setRuntimeControl(runtimeControl);
        actionExecutor.setCompletionGuard(completionGuard);
        if (toolExecutorPool != null) {
            actionExecutor.setSharedExecutor(toolExecutorPool.nestedExecutor());
        }
        // Optional services are installed only when present; the executor otherwise keeps whatever
        // it has by default.
        if (sqlRewriter != null) {
            actionExecutor.setSqlRewriter(sqlRewriter);
        }
        if (sqlReviewService != null) {
            actionExecutor.setSqlReviewService(sqlReviewService);
        }

        // Records only whether the hook and async registries were non-null, not their contents.
        log.debug("[ActionExecutorFactory] Assembled per-session ActionExecutor (hookRegistry={}, asyncRegistry={})",
                hookRegistry != null, asyncQueryRegistry != null);
        // Packs the per-session executor, control, synchronizer, grounding service and error
        // handler together with the shared remediation service, so attachEventEmitterRegistry can
        // reach each of them.
        return new Assembly(
                actionExecutor,
                runtimeControl,
                planStepSynchronizer,
                finishGroundingService,
                sqlErrorHandler,
                deterministicRemediationService);
    }

    /**
     * The single place that fixes the argument order of the ActionExecutor constructor, which both
     * create and assemble rely on. It mixes the per-session arguments with shared fields,
     * including snippetSearchService and toolSchemaValidator, which may be null.
     */
    private ActionExecutor buildActionExecutor(PlanStepSynchronizer planStepSynchronizer,
                                               ActionValidator actionValidator,
                                               ConfirmationHandler confirmationHandler,
                                               PendingPlanActionFactory pendingPlanActionFactory,
                                               FinishGroundingService finishGroundingService,
                                               SqlErrorHandler sqlErrorHandler,
                                               long stepTimeoutMs,
                                               AgentFeatureFlags featureFlags,
                                               MetricsDashboard metricsDashboard) {
        return new ActionExecutor(
                planStepSynchronizer,
                actionValidator,
                sessionManager,
                confirmationHandler,
                pendingPlanActionFactory,
                finishGroundingService,
                skillRegistry,
                sqlErrorHandler,
                rulesConfig,
                stepTimeoutMs,
                sqlFixer,
                sqlGroundingNormalizer,
                featureFlags,
                sqlVerifier,
                snippetSearchService,
                toolSchemaValidator,
                sqlErrorContextEnricher,
                metricsDashboard,
                deterministicRemediationService,
                finishSummaryQualityService);
    }

}

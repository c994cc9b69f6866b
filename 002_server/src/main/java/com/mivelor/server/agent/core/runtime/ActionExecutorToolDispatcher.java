/*
 * Adapts an ActionExecutor into per-batch tool dispatchers for the agent loop. Each dispatcher
 * gates, binds, runs and reports the tool calls it receives. The Spring component holds the shared
 * collaborators, and newDispatcher hands them to a fresh Stateful instance. That instance owns a
 * step list, a TurnState and an iteration counter for as long as the caller keeps it. A batch
 * first rewrites or blocks every ToolUse through plan-step id binding, the deterministic-plan gate
 * and skip validation. It then maps the allowed calls to AgentActions and runs one of them
 * directly, or several through a StreamingToolExecutor. After each run it publishes SQL query
 * results, records the step and syncs plan and deliverable state, and results come back in the
 * order of the incoming ToolUse list.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ConcurrencyPolicy;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.SqlConcurrencyGuard;
import com.mivelor.server.agent.core.StreamingToolExecutor;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.ActionExecutor;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.plan.AdvanceResult;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.util.PlanStepUtils;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 把 {@link ActionExecutor} 适配为 {@link StudioToolDispatcher}。
 *
 * <p>{@link #newDispatcher} 每次返回一个独立实例，各自持有
 * {@code executedSteps / turnState / iteration} 状态。工具执行前做 {@code _planStepId}
 * 绑定与 deterministic plan 门禁；执行后发布查询结果，并同步 plan step 状态与
 * deliverable tracker。单工具直接调用 {@code executeAction}，多工具交给
 * {@link StreamingToolExecutor} 执行。
 */
@Component
public class ActionExecutorToolDispatcher {

    private static final Logger log = LoggerFactory.getLogger(ActionExecutorToolDispatcher.class);

    /**
     * Constructor-injected collaborators shared by every dispatcher this component creates; they
     * are copied into each Stateful at creation time.
     */
    private final SkillRegistry skillRegistry;
    private final PlanStepSynchronizer planStepSynchronizer;
    private final DeliverableTrackerUpdater deliverableTrackerUpdater;

    /** 可选，可为 null；为 null 时不向 StreamingToolExecutor 提供共享线程池。 */
    private final AgentToolExecutorPool toolExecutorPool;
    /**
     * Null when the three-argument constructor is used; the multi-tool path only installs it on
     * the streaming executor when it is non-null.
     */
    private final SqlConcurrencyGuard sqlConcurrencyGuard;
    /**
     * Optional and setter-injected; it is passed to the streaming executor as-is, so that executor
     * can receive null.
     */
    private EventEmitterRegistry eventEmitterRegistry;
    private SessionManager sessionManager;
    /**
     * Both this field and sessionManager are filled only by setQueryResultPublisher; until that
     * runs, publishable query results fail with RESULT_PERSIST_FAILED and async entries are not
     * bound.
     */
    private AsyncQueryRegistry asyncQueryRegistry;
    /**
     * Optional; when absent, newDispatcher falls back to 8 parallel tools.
     */
    private AgentAdvancedConfig advancedConfig;

    @Autowired
    public void setQueryResultPublisher(SessionManager sessionManager,
                                        AsyncQueryRegistry asyncQueryRegistry) {
        this.sessionManager = sessionManager;
        this.asyncQueryRegistry = asyncQueryRegistry;
    }

    @Autowired(required = false)
    public void setEventEmitterRegistry(EventEmitterRegistry eventEmitterRegistry) {
        this.eventEmitterRegistry = eventEmitterRegistry;
    }

    @Autowired(required = false)
    public void setAdvancedConfig(AgentAdvancedConfig advancedConfig) {
        this.advancedConfig = advancedConfig;
    }

    /**
     * Convenience constructor with no shared tool pool and no SQL guard; dispatchers built this
     * way give the streaming executor a null executor and never call setSqlConcurrencyGuard.
     */
    public ActionExecutorToolDispatcher(SkillRegistry skillRegistry,
                                         PlanStepSynchronizer planStepSynchronizer,
                                         DeliverableTrackerUpdater deliverableTrackerUpdater) {
        this(skillRegistry, planStepSynchronizer, deliverableTrackerUpdater, null, null);
    }

    /**
     * Constructor used by Spring; the pool and guard come from the container.
     */
    @Autowired
    public ActionExecutorToolDispatcher(SkillRegistry skillRegistry,
                                         PlanStepSynchronizer planStepSynchronizer,
                                         DeliverableTrackerUpdater deliverableTrackerUpdater,
                                         AgentToolExecutorPool toolExecutorPool,
                                         SqlConcurrencyGuard sqlConcurrencyGuard) {
        this.skillRegistry = skillRegistry;
        this.planStepSynchronizer = planStepSynchronizer;
        this.deliverableTrackerUpdater = deliverableTrackerUpdater;
        this.toolExecutorPool = toolExecutorPool;
        this.sqlConcurrencyGuard = sqlConcurrencyGuard;
    }

    /**
     * 新建一个 {@link StudioToolDispatcher}，内部携带专属的
     * {@code executedSteps / turnState / iteration} 累加器。
     */
    public StudioToolDispatcher newDispatcher(ActionExecutor actionExecutor) {
        if (actionExecutor == null) {
            throw new IllegalArgumentException("ActionExecutor required");
        }
        // Read once per dispatcher, so a config change only affects dispatchers created after it.
        int maxParallel = advancedConfig != null ? advancedConfig.getMaxParallelTools() : 8;
        return new Stateful(actionExecutor, skillRegistry,
                planStepSynchronizer, deliverableTrackerUpdater, toolExecutorPool,
                sqlConcurrencyGuard, eventEmitterRegistry, maxParallel, sessionManager,
                asyncQueryRegistry);
    }

    // ==================== 内部 Stateful 实现 ====================

    /**
     * 每个 dispatcher 实例各自持有状态，互相隔离。
     */
    static final class Stateful implements StudioToolDispatcher {

        private final ActionExecutor actionExecutor;
        private final SkillRegistry skillRegistry;
        private final PlanStepSynchronizer planStepSynchronizer;
        private final DeliverableTrackerUpdater deliverableTrackerUpdater;
        private final AgentToolExecutorPool toolExecutorPool;
        private final SqlConcurrencyGuard sqlConcurrencyGuard;
        private final EventEmitterRegistry eventEmitterRegistry;
        private final int maxParallelTools;
        private final SessionManager sessionManager;
        private final AsyncQueryRegistry asyncQueryRegistry;

        /**
         * One TurnState per dispatcher, handed to every executeAction call, including calls made
         * from streaming worker threads.
         */
        private final TurnState turnState = new TurnState();
        /**
         * Guarded by synchronizing on the list itself, because streaming workers append to it
         * concurrently; readers get copies via executedSteps().
         */
        private final List<AgentStep> steps = new ArrayList<>();
        /**
         * Incremented once per non-empty batch, so every tool in a batch, parallel ones included,
         * sees the same iteration number.
         */
        private int iteration = 0;

        Stateful(ActionExecutor actionExecutor,
                 SkillRegistry skillRegistry,
                 PlanStepSynchronizer planStepSynchronizer,
                 DeliverableTrackerUpdater deliverableTrackerUpdater,
                 AgentToolExecutorPool toolExecutorPool,
                 SqlConcurrencyGuard sqlConcurrencyGuard,
                 EventEmitterRegistry eventEmitterRegistry,
                 int maxParallelTools,
                 SessionManager sessionManager,
                 AsyncQueryRegistry asyncQueryRegistry) {
            this.actionExecutor = actionExecutor;
            this.skillRegistry = skillRegistry;
            this.planStepSynchronizer = planStepSynchronizer;
            this.deliverableTrackerUpdater = deliverableTrackerUpdater;
            this.toolExecutorPool = toolExecutorPool;
            this.sqlConcurrencyGuard = sqlConcurrencyGuard;
            this.eventEmitterRegistry = eventEmitterRegistry;
            this.maxParallelTools = maxParallelTools;
            this.sessionManager = sessionManager;
            this.asyncQueryRegistry = asyncQueryRegistry;
        }

        /**
         * Runs a one-element batch; get(0) cannot fail because a singleton input always yields
         * exactly one execution, either blocked or run.
         */
        @Override
        public AgentLoopProtocol.ToolExecution dispatch(ContentBlock.ToolUse tu, AgentContext ctx) {
            return dispatchBatch(List.of(tu), ctx).get(0);
        }

        /**
         * Same as the three-argument form with no early-completion callback.
         */
        @Override
        public List<AgentLoopProtocol.ToolExecution> dispatchBatch(List<ContentBlock.ToolUse> toolUses,
                                                                    AgentContext ctx) {
            return dispatchBatch(toolUses, ctx, null);
        }

        @Override
        public List<AgentLoopProtocol.ToolExecution> dispatchBatch(List<ContentBlock.ToolUse> toolUses,
                                                                    AgentContext ctx,
                                                                    Consumer<AgentLoopProtocol.ToolExecution> onEarlyComplete) {
            // An empty or null batch returns immediately and does not advance iteration.
            if (toolUses == null || toolUses.isEmpty()) {
                return List.of();
            }
            iteration++;
            log.info("[ToolDispatcher][watchdog] iteration={} dispatching {} tool(s): {}",
                    iteration, toolUses.size(),
                    toolUses.stream().map(ContentBlock.ToolUse::name).toList());

            // Without a context there is no plan, so binding and all gates pass every tool
            // through.
            ExecutionPlan currentPlan = ctx != null ? ctx.getPlan() : null;

            // 先做 _planStepId 绑定（必要时按 frontier 自动重新绑定），
            // 再做 deterministic plan 门禁与 plan(action=skip) 校验。
            List<ContentBlock.ToolUse> effectiveToolUses = new ArrayList<>(toolUses.size());
            // Computed once per batch; an empty list switches off the deterministic off-plan gate
            // for the whole batch.
            List<ExecutionPlan.PlanStep> pendingVerifiedSqlSteps = collectPendingVerifiedSqlSteps(currentPlan);

            // Index-aligned with toolUses: a null slot means the tool may run, a non-null slot is
            // the result returned in its place.
            AgentLoopProtocol.ToolExecution[] gateBlocked = new AgentLoopProtocol.ToolExecution[toolUses.size()];
            int allowedCount = 0;
            for (int i = 0; i < toolUses.size(); i++) {
                ContentBlock.ToolUse tu = toolUses.get(i);

                // Binding may return a copy of the ToolUse with a different _planStepId; that copy
                // is what later mapping and execution use.
                BindingDecision bindingDecision = enforcePlanStepIdBinding(tu, currentPlan);
                ContentBlock.ToolUse effective = bindingDecision.toolUse();
                effectiveToolUses.add(effective);
                if (bindingDecision.blocked() != null) {
                    gateBlocked[i] = bindingDecision.blocked();
                } else {
                    // The gate receives the original tu, so a _planStepId added by auto-binding
                    // does not help a call pass this check.
                    gateBlocked[i] = gateOffPlanInDeterministicPlan(tu, currentPlan, pendingVerifiedSqlSteps);
                }

                // Skip validation runs whenever a plan call with action=skip got past the gate,
                // even with no pending verified SQL steps; with no plan at all, such a call ends
                // as step_not_found.
                if (gateBlocked[i] == null && "plan".equals(tu.name()) && isSkipAction(tu)) {
                    gateBlocked[i] = validateSkipPlanStepDuringDeterministic(
                            tu, currentPlan, pendingVerifiedSqlSteps);
                }

                if (gateBlocked[i] == null) {
                    allowedCount++;
                    continue;
                }
                // Each blocked call is logged at warn level with its hint and the reason string
                // pulled from the blocked payload.
                log.warn("[ToolDispatcher] blocked tool={} hint={} reason={} pendingVerifiedSqlSteps={}",
                        tu.name(),
                        extractPlanStepIdHint(tu),
                        extractBlockReason(gateBlocked[i]),
                        pendingVerifiedSqlSteps.size());
            }
            // When every call is blocked, the gate results are returned without executing
            // anything; the list is fixed-size.
            if (allowedCount == 0) {
                return Arrays.asList(gateBlocked);
            }

            // 对放行的工具按显式 _planStepId 解析出数字 index；未命中则为 null。
            List<Integer> matchedIndices = new ArrayList<>(toolUses.size());
            // The effective ToolUse goes to the synchronizer here, so an auto-bound _planStepId
            // can yield a numeric index.
            for (int i = 0; i < toolUses.size(); i++) {
                if (gateBlocked[i] != null) {
                    matchedIndices.add(null);
                } else {
                    matchedIndices.add(bindPlanStepIdBeforeExecute(effectiveToolUses.get(i), currentPlan));
                }
            }

            // 先把每个 ToolUse 映射成 AgentAction（带 toolCallId / planStepIndex 关联）
            List<AgentAction> actions = new ArrayList<>(toolUses.size());
            // Actions stay index-aligned with toolUses; blocked slots hold null and are filtered
            // out before streaming.
            for (int i = 0; i < toolUses.size(); i++) {
                if (gateBlocked[i] != null) {
                    actions.add(null);
                    continue;
                }
                ContentBlock.ToolUse tu = effectiveToolUses.get(i);
                AgentAction action = toAgentAction(tu, currentPlan);
                Integer matchedIdx = matchedIndices.get(i);
                // Applied after toAgentAction, so a synchronizer match replaces whatever index
                // toAgentAction derived, including a null it set after a read-target mismatch;
                // negative indices are ignored.
                if (matchedIdx != null && matchedIdx >= 0) {
                    action.setPlanStepIndex(matchedIdx);
                }
                actions.add(action);
            }

            // A one-tool batch always runs inline on the calling thread, never through the
            // streaming executor.
            if (toolUses.size() == 1) {
                // 单工具路径：直接调用 executeAction
                if (gateBlocked[0] != null) {
                    return List.of(gateBlocked[0]);
                }
                AgentAction action = actions.get(0);
                // The current-tool-call snapshot is visible in the context only while
                // executeAction runs; the finally clears it on both success and exception.
                if (ctx != null) {
                    ctx.setCurrentToolCall(buildCurrentToolCall(action));
                }
                AgentObservation obs;
                try {
                    // executedSteps() passes a snapshot, so the executor cannot mutate the
                    // dispatcher's own step list.
                    obs = actionExecutor.executeAction(action, ctx, executedSteps(), turnState, iteration);
                } catch (RuntimeException ex) {
                    // An exception becomes an error execution; no step is appended and no plan or
                    // deliverable sync happens for that call.
                    log.error("[ToolDispatcher] single executeAction failed", ex);
                    return List.of(errorExecution(toolUses.get(0), ex));
                } finally {
                    if (ctx != null) {
                        ctx.clearCurrentToolCall();
                    }
                }
                // Publishing comes first so that appendStep and the plan sync see the final
                // observation, which may have been rewritten into a RESULT_PERSIST_FAILED error.
                publishQueryResult(action, obs, ctx);
                appendStep(action, obs);
                bridgePlanAndDeliverable(action, obs, ctx);
                // The effective ToolUse keeps the original id, so the caller can match this result
                // to its request.
                return List.of(toToolExecution(effectiveToolUses.get(0), obs));
            }

            // 多工具路径：收集未被拦截的 AgentAction，交给 StreamingToolExecutor 分区执行
            List<AgentAction> allowedActions = new ArrayList<>();
            // Allowed actions keep their original relative order; results are later mapped back by
            // that order alone.
            for (AgentAction a : actions) {
                if (a != null) allowedActions.add(a);
            }

            // A fresh streaming executor is built per batch with the configured parallel limit and
            // is shut down in the finally below.
            StreamingToolExecutor streaming = new StreamingToolExecutor(
                    skillRegistry,
                    new ConcurrencyPolicy(maxParallelTools),
                    toolExecutorPool != null ? toolExecutorPool.executor() : null);
            streaming.setEventEmitterRegistry(eventEmitterRegistry);
            if (sqlConcurrencyGuard != null) {
                streaming.setSqlConcurrencyGuard(sqlConcurrencyGuard);
            }
            // worker 内同样执行结果发布 + plan sync + deliverable tracker，与单工具路径行为对齐。
            streaming.setToolRunner((action, c) -> {
                c.setCurrentToolCall(buildCurrentToolCall(action));
                AgentObservation obs;
                try {
                    obs = actionExecutor.executeAction(action, c,
                            executedSteps(), turnState, iteration);
                } finally {
                    c.clearCurrentToolCall();
                }
                publishQueryResult(action, obs, c);
                appendStep(action, obs);
                bridgePlanAndDeliverable(action, obs, c);
                // The observation is flattened into the map form the streaming executor returns as
                // its result.
                return Stateful.wrapObservation(obs);
            });

            // 早完成回包：把 StreamingToolExecutor.ToolExecutionResult 按 toolCallId
            // 找回对应的 effective ToolUse，再合成 ToolExecution 推给调用方。
            List<ContentBlock.ToolUse> effectiveForEarly = effectiveToolUses;
            // Stays null when the caller passed no early-completion consumer.
            BiConsumer<AgentAction, StreamingToolExecutor.ToolExecutionResult> execOnComplete =
                    onEarlyComplete == null ? null : (action, res) -> {
                        // Looks the call up by id, which binding never changes; a result whose id
                        // is missing from the batch is not forwarded early.
                        ContentBlock.ToolUse tu = findEffectiveByCallId(effectiveForEarly, action.getToolCallId());
                        if (tu != null) {
                            onEarlyComplete.accept(toToolExecution(tu, res));
                        }
                    };

            List<StreamingToolExecutor.ToolExecutionResult> results;
            try {
                // Results come back in allowedActions order; the finally shuts the executor down
                // even if partitioned execution throws.
                results = streaming.executePartitioned(allowedActions, ctx, execOnComplete);
            } finally {
                streaming.shutdown();
            }

            // results 数量与 allowedActions 不一致时记录错误，缺失的结果用占位保持 1:1。
            if (results.size() != allowedActions.size()) {
                // A count mismatch is only logged; the loop below fills missing trailing results
                // with failure placeholders.
                log.error("[ToolDispatcher] partitioned size mismatch: allowedTools={} results={}",
                        allowedActions.size(), results.size());
            }
            // 把 results 映射回原顺序
            List<AgentLoopProtocol.ToolExecution> out = new ArrayList<>(toolUses.size());
            int streamedIdx = 0;
            // Walks the original order and advances streamedIdx only for allowed slots; for
            // example, three tools with the second blocked and one streamed result give [result 0,
            // blocked, "streaming result missing"].
            for (int i = 0; i < toolUses.size(); i++) {
                if (gateBlocked[i] != null) {
                    out.add(gateBlocked[i]);
                } else if (streamedIdx < results.size()) {
                    out.add(toToolExecution(effectiveToolUses.get(i), results.get(streamedIdx++)));
                } else {
                    // Placeholder execution flagged as an error, keeping one output per input
                    // ToolUse.
                    out.add(new AgentLoopProtocol.ToolExecution(
                            effectiveToolUses.get(i).id(),
                            effectiveToolUses.get(i).name(),
                            "tool_failed: streaming result missing",
                            true));
                }
            }
            return out;
        }

        /**
         * 在 effectiveToolUses 里找 toolCallId 对应的 ToolUse；找不到返回 null。
         */
        private static ContentBlock.ToolUse findEffectiveByCallId(
                List<ContentBlock.ToolUse> effectiveToolUses, String toolCallId) {
            // Returns the first ToolUse with a matching id; later duplicates are never reached.
            if (effectiveToolUses == null || toolCallId == null) return null;
            for (ContentBlock.ToolUse tu : effectiveToolUses) {
                if (tu != null && toolCallId.equals(tu.id())) return tu;
            }
            return null;
        }

        /** 这些工具是规划入口本身，不应被 _planStepId 绑定约束。 */
        private static final Set<String> PLAN_STEP_ID_EXEMPT_TOOLS = Set.of("plan");

        /**
         * Matches the input key action against the exact lower-case string skip; any other type or
         * spelling is not a skip.
         */
        private static boolean isSkipAction(ContentBlock.ToolUse tu) {
            if (tu == null || tu.input() == null) return false;
            Object action = tu.input().get("action");
            return "skip".equals(action);
        }

        /** deterministic plan 门禁下始终放行的工具。 */
        private static final Set<String> ALWAYS_ALLOWED_TOOLS = Set.of(
                "finish",
                "plan",
                "saveReport");

        /** deterministic plan 下放行的只读工具。 */
        private static final Set<String> READ_ONLY_TOOLS = Set.of(
                "listTables",
                "getMultiTableSchema",
                "getTableSchema",
                "getTablePartitions",
                "getTableStatistics",
                "searchSqlKnowledge");

        /**
         * Pairs the ToolUse to execute, which may be a rebound copy, with a blocked execution; a
         * null blocked value means the call proceeds.
         */
        private record BindingDecision(ContentBlock.ToolUse toolUse, AgentLoopProtocol.ToolExecution blocked) {
            static BindingDecision pass(ContentBlock.ToolUse toolUse) {
                return new BindingDecision(toolUse, null);
            }
        }

        /**
         * Index and id of the single frontier step that a tool call can be bound to.
         */
        private record AutoBindCandidate(int index, String stepId) {}

        /**
         * Resolves which plan step a call belongs to without blocking it; at most, the ToolUse is
         * swapped for a copy with a new _planStepId.
         */
        private BindingDecision enforcePlanStepIdBinding(ContentBlock.ToolUse tu,
                                                         ExecutionPlan plan) {
            // No plan, or a plan with no steps, leaves every call untouched.
            if (tu == null || plan == null) return BindingDecision.pass(tu);
            if (plan.getSteps() == null || plan.getSteps().isEmpty()) return BindingDecision.pass(tu);
            String tool = tu.name();
            // Tools with no name are exempt along with the plan tool.
            if (tool == null || PLAN_STEP_ID_EXEMPT_TOOLS.contains(tool)) {
                return BindingDecision.pass(tu);
            }

            String hint = extractPlanStepIdHint(tu);
            // A target-bound read that declares off-plan keeps that declaration and skips
            // auto-binding.
            if (PlanStepSynchronizer.isTargetBoundRead(tool, tu.input())
                    && "off-plan".equalsIgnoreCase(hint)) {
                return BindingDecision.pass(tu);
            }
            // An explicit step hint other than off-plan is kept when the synchronizer matches it
            // to a pending or running step.
            if (hint != null && !hint.isBlank() && !"off-plan".equalsIgnoreCase(hint)) {
                // With no synchronizer, the hint cannot be checked and is kept as given.
                if (planStepSynchronizer == null) return BindingDecision.pass(tu);
                AdvanceResult result = planStepSynchronizer.advanceByExplicitId(tu, plan);
                if (result instanceof AdvanceResult.Matched m) {
                    ExecutionPlan.PlanStep step = m.step();
                    // A match to a step that is neither pending nor running, such as one already
                    // finished, falls through to frontier rebinding.
                    if (isActivePlanStep(step)) {
                        return BindingDecision.pass(tu);
                    }
                } else if (result instanceof AdvanceResult.Error e) {
                    // LLM 自报的 _planStepId 与工具不匹配：记录 debug 日志，随后尝试按 frontier 重新绑定。
                    log.debug("[ToolDispatcher] LLM provided _planStepId={} but expectedTool={} actualTool={}; rebinding",
                            hint, e.expectedTool(), e.actualTool());
                } else if (result instanceof AdvanceResult.Warning) {
                    // LLM 自报的 stepId 不在当前 plan 中：只在存在唯一 frontier 候选时重新绑定，否则原样放行。
                    log.debug("[ToolDispatcher] LLM provided unknown _planStepId={}; rebinding by tool name", hint);
                }
                // Rebinding replaces the hint only when exactly one frontier step fits; otherwise
                // the original, possibly wrong, hint is kept.
                AutoBindCandidate autoBind = findUniqueFrontierAutoBind(tu, plan);
                if (autoBind != null) {
                    ContentBlock.ToolUse rebound = withPlanStepId(tu, autoBind.stepId());
                    return BindingDecision.pass(rebound);
                }
                return BindingDecision.pass(tu);
            }

            // Reached with no hint, a blank hint, or off-plan on a tool that is not a target-bound
            // read, so a unique frontier match also overrides an explicit off-plan here.
            AutoBindCandidate autoBind = findUniqueFrontierAutoBind(tu, plan);
            if (autoBind == null) return BindingDecision.pass(tu);
            ContentBlock.ToolUse rebound = withPlanStepId(tu, autoBind.stepId());
            log.debug("[ToolDispatcher] auto-bound _planStepId tool={} -> {} (frontierIndex={})",
                    tool, autoBind.stepId(), autoBind.index());
            return BindingDecision.pass(rebound);
        }

        /**
         * 在第一个 pending step（及其同一 parallelGroup 中的 pending step）里查找唯一与工具匹配的 step；
         * 不唯一或 step 无 id 时返回 null。
         */
        private static AutoBindCandidate findUniqueFrontierAutoBind(ContentBlock.ToolUse tu,
                                                                    ExecutionPlan plan) {
            // The frontier is the first pending step plus every later pending step sharing its
            // non-blank parallelGroup, even when they are not contiguous.
            if (tu == null || plan == null || plan.getSteps() == null) return null;
            List<ExecutionPlan.PlanStep> steps = plan.getSteps();
            Integer firstPending = null;
            for (int i = 0; i < steps.size(); i++) {
                if (isActivePendingStep(steps.get(i))) {
                    firstPending = i;
                    break;
                }
            }
            // No pending step means nothing to bind to.
            if (firstPending == null) return null;

            ExecutionPlan.PlanStep frontier = steps.get(firstPending);
            List<Integer> frontierIndices = new ArrayList<>();
            String group = frontier.getParallelGroup();
            if (group != null && !group.isBlank()) {
                // Example: steps [s1 done, s2 pending group A, s3 pending group B, s4 pending
                // group A] give frontier indices 1 and 3, and s3 is not considered.
                for (int i = firstPending; i < steps.size(); i++) {
                    ExecutionPlan.PlanStep step = steps.get(i);
                    if (isActivePendingStep(step) && group.equals(step.getParallelGroup())) {
                        frontierIndices.add(i);
                    }
                }
            } else {
                frontierIndices.add(firstPending);
            }

            List<Integer> matching = new ArrayList<>();
            for (Integer idx : frontierIndices) {
                ExecutionPlan.PlanStep step = steps.get(idx);
                // A candidate must match both the tool, equivalents included, and the read targets
                // the synchronizer checks against the step.
                if (toolMatchesPlanStep(tu.name(), step)
                        && PlanStepSynchronizer.readTargetsMatchPlanStep(tu.name(), tu.input(), step)) {
                    matching.add(idx);
                }
            }
            // Zero matches, or two or more, such as two parallel executeQuery steps in one group,
            // give no binding rather than a guess.
            if (matching.size() != 1) {
                return null;
            }
            int idx = matching.get(0);
            String stepId = steps.get(idx).getId();
            // A matching step without a usable id cannot be written into _planStepId, so it is
            // treated as no match.
            return stepId == null || stepId.isBlank() ? null : new AutoBindCandidate(idx, stepId);
        }

        /**
         * Active means a status of exactly pending or running; the comparison is case-sensitive.
         */
        private static boolean isActivePlanStep(ExecutionPlan.PlanStep step) {
            if (step == null) return false;
            String status = step.getStatus();
            return "pending".equals(status) || "running".equals(status);
        }

        /**
         * Only pending steps can be frontier or auto-bind targets; running steps are excluded
         * here.
         */
        private static boolean isActivePendingStep(ExecutionPlan.PlanStep step) {
            return step != null && "pending".equals(step.getStatus());
        }

        /**
         * Both names are normalized first; the equivalence lookup is keyed by the actual tool
         * only, so the relation holds in the direction the TOOL_EQUIVALENTS entries give.
         */
        private static boolean toolMatchesPlanStep(String tool, ExecutionPlan.PlanStep step) {
            if (tool == null || step == null || step.getTool() == null) return false;
            String actual = PlanStepSynchronizer.normalizePlanTool(tool);
            String expected = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if (actual == null || expected == null) return false;
            if (actual.equals(expected)) return true;
            Set<String> equivalents = PlanStepSynchronizer.TOOL_EQUIVALENTS.getOrDefault(actual, Set.of(actual));
            return equivalents.contains(expected);
        }

        /**
         * Copies the input map before setting _planStepId, so the caller's ToolUse is untouched;
         * id, name and metadata carry over unchanged.
         */
        private static ContentBlock.ToolUse withPlanStepId(ContentBlock.ToolUse tu, String stepId) {
            Map<String, Object> input = tu.input() != null
                    ? new LinkedHashMap<>(tu.input()) : new LinkedHashMap<>();
            input.put("_planStepId", stepId);
            return new ContentBlock.ToolUse(tu.id(), tu.name(), input, tu.metadata());
        }

        /**
         * Reads reason only from a map payload; string results and payloads without that key yield
         * null, which is used only in the block log.
         */
        private static String extractBlockReason(AgentLoopProtocol.ToolExecution execution) {
            if (execution == null || !(execution.result() instanceof Map<?, ?> result)) return null;
            Object reason = result.get("reason");
            return reason != null ? String.valueOf(reason) : null;
        }

        /**
         * deterministic plan 门禁。
         * 当存在带 verified SQL 的 pending step 时，拦截 off-plan 工具调用。放行：
         *  - ALWAYS_ALLOWED_TOOLS（finish / plan / saveReport）；
         *  - READ_ONLY_TOOLS 与 semanticPack 的 listMetrics / getMetric；
         *  - 声明的 _planStepId 指向 plan 中存在且工具名匹配的 step。
         * skipPlanStep 另行按 skip 规则校验。
         */
        private AgentLoopProtocol.ToolExecution gateOffPlanInDeterministicPlan(ContentBlock.ToolUse tu,
                                                                                ExecutionPlan plan,
                                                                                List<ExecutionPlan.PlanStep> pendingVerifiedSqlSteps) {
            // The gate is off without a plan or when no pending step carries verified SQL; every
            // later branch assumes it is on.
            if (tu == null || plan == null) return null;
            if (pendingVerifiedSqlSteps == null || pendingVerifiedSqlSteps.isEmpty()) return null;
            String name = tu.name();
            if (name == null) return null;
            if (ALWAYS_ALLOWED_TOOLS.contains(name)) return null;

            // A skipPlanStep call gets the same argument checks as plan(action=skip) instead of
            // the off-plan reasons below.
            if ("skipPlanStep".equals(name)) {
                return validateSkipPlanStepDuringDeterministic(tu, plan, pendingVerifiedSqlSteps);
            }
            // Schema lookups, knowledge search and the two semanticPack metric reads pass even
            // without a step id.
            if (READ_ONLY_TOOLS.contains(name) || isRuntimeSemanticRead(tu)) return null;

            // 模型显式绑定 _planStepId + 工具名匹配 → 允许
            String hint = extractPlanStepIdHint(tu);
            String reason;
            // An explicit off-plan declaration is itself blocked while verified SQL steps are
            // pending.
            if ("off-plan".equalsIgnoreCase(hint)) {
                reason = "explicit_off_plan";
            } else if (hint == null || hint.isBlank()) {
                reason = "missing_plan_step_id";
            } else {
                // Example: executeQuery with _planStepId s3, where s3 expects getTableSchema,
                // finds the index but ends as tool_name_mismatch; an unknown id ends as
                // unknown_plan_step_id.
                Integer idx = findStepIndexById(plan, hint);
                if (idx == null) {
                    reason = "unknown_plan_step_id";
                } else {
                    ExecutionPlan.PlanStep step = plan.getSteps().get(idx);
                    if (step == null) return null;
                    if (toolMatchesPlanStep(name, step)) return null;
                    reason = "tool_name_mismatch";
                }
            }
            return buildOffPlanBlockedExecution(tu, pendingVerifiedSqlSteps, reason);
        }

        /**
         * Only the listMetrics and getMetric actions of semanticPack count as reads; other
         * semanticPack actions go through the id checks.
         */
        private static boolean isRuntimeSemanticRead(ContentBlock.ToolUse tu) {
            if (tu == null || !"semanticPack".equals(tu.name()) || tu.input() == null) return false;
            Object action = tu.input().get("action");
            return "listMetrics".equals(action) || "getMetric".equals(action);
        }

        /**
         * 校验 plan skip：必须带 args（stepId/stepIndex + reason），reason 至少 8 字符，
         * 且目标 step 存在并处于 pending 状态；校验通过返回 null。
         */
        private AgentLoopProtocol.ToolExecution validateSkipPlanStepDuringDeterministic(
                ContentBlock.ToolUse tu,
                ExecutionPlan plan,
                List<ExecutionPlan.PlanStep> pendingVerifiedSqlSteps) {
            // Checks run in a fixed order and the first failure wins: missing args, missing
            // target, weak reason, step not found, step not pending.
            Map<String, Object> args = tu.input();
            if (args == null) {
                return buildSkipPlanStepBlockedExecution(tu, pendingVerifiedSqlSteps,
                        "missing_args", "plan(action=skip) 调用必须带 args（stepId/stepIndex + reason）");
            }
            Object stepIdObj = args.get("stepId");
            Object stepIdxObj = args.get("stepIndex");
            // stepId must be a string; blank strings count as absent.
            String stepId = stepIdObj instanceof String s ? s.trim() : null;
            Integer stepIdx = null;
            // A numeric stepIndex is truncated, so 2.7 becomes 2; a string must parse as an
            // integer, so "2.0" is treated as absent.
            if (stepIdxObj instanceof Number n) stepIdx = n.intValue();
            else if (stepIdxObj instanceof String s) {
                try { stepIdx = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
            }
            if ((stepId == null || stepId.isEmpty()) && stepIdx == null) {
                return buildSkipPlanStepBlockedExecution(tu, pendingVerifiedSqlSteps,
                        "missing_step_target", "plan(action=skip) 调用必须显式带 stepId（字符串）或 stepIndex（数字）");
            }
            Object reasonObj = args.get("reason");
            String reasonText = reasonObj instanceof String s ? s.trim() : null;
            // The reason is trimmed before its length is compared with
            // PlanStepUtils.MIN_SKIP_REASON_LENGTH, so padding spaces do not count.
            if (reasonText == null || reasonText.length() < PlanStepUtils.MIN_SKIP_REASON_LENGTH) {
                return buildSkipPlanStepBlockedExecution(tu, pendingVerifiedSqlSteps,
                        "weak_reason", "plan(action=skip) 必须提供具体跳过原因（≥8 字符），避免误跳 verified SQL 步骤");
            }
            // 找目标 step，确认其在 plan 中且仍为 pending
            ExecutionPlan.PlanStep target = null;
            // A given stepId wins over stepIndex; if that id is not found, the result is
            // step_not_found even when stepIndex would be valid.
            if (stepId != null && !stepId.isEmpty()) {
                Integer idx = findStepIndexById(plan, stepId);
                if (idx != null) target = plan.getSteps().get(idx);
            } else if (stepIdx != null && plan != null && plan.getSteps() != null
                    && stepIdx >= 0 && stepIdx < plan.getSteps().size()) {
                // stepIndex is range-checked against the plan's step list; out-of-range or
                // negative values give step_not_found.
                target = plan.getSteps().get(stepIdx);
            }
            if (target == null) {
                return buildSkipPlanStepBlockedExecution(tu, pendingVerifiedSqlSteps,
                        "step_not_found", "stepId/stepIndex 在当前 plan 中无对应 step");
            }
            // Only pending steps may be skipped; the current status is echoed in the message.
            if (!"pending".equals(target.getStatus())) {
                return buildSkipPlanStepBlockedExecution(tu, pendingVerifiedSqlSteps,
                        "step_not_pending",
                        "目标 step 当前 status=" + target.getStatus() + "，无需 skip");
            }
            // 通过校验
            return null;
        }

        /**
         * Builds an error execution whose payload lists every pending verified SQL step as a hint;
         * the list is empty when no such steps exist.
         */
        private static AgentLoopProtocol.ToolExecution buildSkipPlanStepBlockedExecution(
                ContentBlock.ToolUse tu,
                List<ExecutionPlan.PlanStep> pendingVerifiedSqlSteps,
                String reason,
                String message) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "skip_plan_step_blocked");
            err.put("reason", reason);
            err.put("message", message);
            err.put("guardBlocked", true);
            err.put("guardType", "skip_plan_step_blocked");
            List<Map<String, Object>> hints = new ArrayList<>();
            for (ExecutionPlan.PlanStep step : pendingVerifiedSqlSteps) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("planStepId", step.getId());
                info.put("tool", step.getTool());
                info.put("description", step.getDescription());
                hints.add(info);
            }
            err.put("pendingPlanSteps", hints);
            return new AgentLoopProtocol.ToolExecution(tu.id(), tu.name(), err, true);
        }

        /**
         * Same list the gate and skip checks use for their on/off decision and hints.
         */
        private static List<ExecutionPlan.PlanStep> collectPendingVerifiedSqlSteps(ExecutionPlan plan) {
            return PlanStepUtils.collectPendingVerifiedSqlSteps(plan);
        }

        /**
         * Trims string hints and turns numbers into text, so 3 becomes "3" and 3.0 becomes "3.0";
         * other types count as no hint.
         */
        private static String extractPlanStepIdHint(ContentBlock.ToolUse tu) {
            if (tu == null || tu.input() == null) return null;
            Object hint = tu.input().get("_planStepId");
            if (hint instanceof String s) return s.trim();
            if (hint instanceof Number n) return String.valueOf(n);
            return null;
        }

        /**
         * The payload includes each pending step's SQL when it is a string, so the model can
         * resend it unchanged through executeQuery.
         */
        private static AgentLoopProtocol.ToolExecution buildOffPlanBlockedExecution(ContentBlock.ToolUse tu,
                                                                                    List<ExecutionPlan.PlanStep> pendingVerifiedSqlSteps,
                                                                                    String reason) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "off_plan_blocked");
            err.put("reason", reason);
            err.put("guardBlocked", true);
            err.put("guardType", "off_plan_blocked");
            err.put("message", "[deterministic plan active] 当前计划已有预绑定 verified SQL 的步骤待执行，"
                    + "禁止 off-plan 工具调用。请按计划用 executeQuery 调用对应步骤，"
                    + "并把步骤 args.sql 原样作为 sql 参数传入（_planStepId 必须设为该步骤 id）。");
            List<Map<String, Object>> hints = new ArrayList<>();
            for (ExecutionPlan.PlanStep step : pendingVerifiedSqlSteps) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("planStepId", step.getId());
                info.put("tool", step.getTool());
                info.put("description", step.getDescription());
                Object sql = step.getArgs() != null ? step.getArgs().get("sql") : null;
                if (sql instanceof String s) info.put("sql", s);
                hints.add(info);
            }
            err.put("pendingPlanSteps", hints);
            return new AgentLoopProtocol.ToolExecution(tu.id(), tu.name(), err, true);
        }

        /**
         * 在调用 ActionExecutor.executeAction 之前，按
         * {@link PlanStepSynchronizer#advanceByExplicitId} 解析 tool_use 的 {@code _planStepId}，
         * 返回匹配 step 的数字 index；若无 plan、无 synchronizer、binding 未命中或解析失败则返回 null。
         */
        private Integer bindPlanStepIdBeforeExecute(ContentBlock.ToolUse tu, ExecutionPlan plan) {
            // Only a Matched result yields an index; off-plan, warning, error and unknown results
            // give null, and toAgentAction's own parsing then stands.
            if (tu == null) return null;
            if (plan == null) return null;
            if (planStepSynchronizer == null) return null;
            try {
                AdvanceResult result = planStepSynchronizer.advanceByExplicitId(tu, plan);
                if (result == null) return null;
                if (result.isMatched()) {
                    AdvanceResult.Matched m = (AdvanceResult.Matched) result;
                    // The index comes from the plan's list, not from the synchronizer, and can
                    // still be null if the matched step is not in that list.
                    Integer idx = findStepIndex(plan, m.step());
                    log.debug("[ToolDispatcher] matched _planStepId={} -> tool={} numericIndex={}",
                            m.planStepId(), tu.name(), idx);
                    return idx;
                }
                if (result.isOffPlan()) {
                    log.info("[ToolDispatcher] off-plan tool_use tool={} (LLM declared off-plan)",
                            tu.name());
                    return null;
                }
                if (result.isWarning()) {
                    AdvanceResult.Warning w = (AdvanceResult.Warning) result;
                    // 未知的 _planStepId：不采纳，仅记录 debug 日志。
                    log.debug("[ToolDispatcher] LLM provided unknown _planStepId tool={} planStepId={} reason={}",
                            tu.name(), w.planStepId(), w.message());
                    return null;
                }
                if (result.isError()) {
                    AdvanceResult.Error e = (AdvanceResult.Error) result;
                    // _planStepId 与工具不匹配：不绑定，仅记录 debug 日志。
                    log.debug("[ToolDispatcher] LLM _planStepId tool mismatch tool={} planStepId={} expected={} actual={}",
                            tu.name(), e.planStepId(), e.expectedTool(), e.actualTool());
                    return null;
                }
                return null;
            } catch (RuntimeException ex) {
                log.warn("[ToolDispatcher] bindPlanStepIdBeforeExecute failed for tool={}: {}",
                        tu.name(), ex.getMessage());
                return null;
            }
        }

        /**
         * 在 {@link ExecutionPlan#getSteps()} 中按对象引用查找；找不到退而按 id 字符串比较。
         */
        private static Integer findStepIndex(ExecutionPlan plan, ExecutionPlan.PlanStep target) {
            // Identity lookup first covers a step object taken straight from the plan; the id
            // fallback handles a matched step object that is not in the list itself.
            if (plan == null || target == null) return null;
            List<ExecutionPlan.PlanStep> steps = plan.getSteps();
            if (steps == null) return null;
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i) == target) return i;
            }
            String id = target.getId();
            if (id != null) {
                for (int i = 0; i < steps.size(); i++) {
                    if (id.equals(steps.get(i).getId())) return i;
                }
            }
            return null;
        }

        /**
         * 工具执行后，把结果同步给 plan step 状态机与 deliverable tracker。
         * 异常只记录日志，不向上抛出。
         */
        private void bridgePlanAndDeliverable(AgentAction action,
                                              AgentObservation obs,
                                              AgentContext ctx) {
            // Without a context, nothing is synced; this covers the single-tool path called with a
            // null context.
            if (action == null || obs == null || ctx == null) return;
            try {
                // finish 动作不在此处同步 plan step 完成状态。
                boolean isFinishAction = "finish".equals(action.getTool());
                if (!isFinishAction && planStepSynchronizer != null) {
                    // Plan sync runs before the deliverable update, and finish is excluded from
                    // it.
                    planStepSynchronizer.syncPlanStepComplete(action, obs, ctx);
                }
                if (deliverableTrackerUpdater != null) {
                    deliverableTrackerUpdater.update(action, obs, ctx);
                }
            } catch (RuntimeException ex) {
                // Failures are logged with only the message, so tool results are never turned into
                // errors by bookkeeping.
                log.warn("[ToolDispatcher] bridgePlanAndDeliverable failed for tool={}: {}",
                        action.getTool(), ex.getMessage());
            }
        }

        /**
         * 在 observation 返回之前发布 executeQuery / executeSqlSnippet 的成功查询结果；
         * 发布失败时把 observation 改写为不可重试的错误。
         */
        @SuppressWarnings("unchecked")
        private void publishQueryResult(AgentAction action, AgentObservation obs, AgentContext context) {
            // Only successful executeQuery or executeSqlSnippet observations with a map result and
            // a context continue; blocked or confirmation-waiting results are left alone.
            if (obs == null || !obs.isSuccess() || obs.isBlocked() || obs.isWaitingConfirmation()
                    || context == null || !(obs.getResult() instanceof Map<?, ?> raw)
                    || (!"executeQuery".equals(action.getTool())
                    && !"executeSqlSnippet".equals(action.getTool()))) {
                return;
            }
            Map<String, Object> result = (Map<String, Object>) raw;
            // turnId is null when the context has no string under that key; it is passed along
            // as-is.
            String turnId = context.get("turnId") instanceof String tid ? tid : null;
            if (asyncQueryRegistry != null
                    && result.get("asyncFutureId") instanceof String fid) {
                // The async entry is bound to this turn and call only if it belongs to the same
                // session; this happens before the publishability check, so even unpublishable
                // results bind it.
                asyncQueryRegistry.get(fid).filter(entry -> context.getSessionId().equals(entry.getSessionId()))
                        .ifPresent(entry -> entry.bindOriginTurn(turnId, action.getToolCallId()));
            }
            if (!SessionManager.isPublishableQueryResult(result)) {
                return;
            }
            try {
                if (sessionManager == null) {
                    throw new IllegalStateException("Query result publisher unavailable");
                }
                // On success, the observation's result is replaced by whatever the session manager
                // returns.
                obs.setResult(sessionManager.publishQueryResult(context.getSessionId(), turnId,
                        action.getToolCallId(), result));
            } catch (RuntimeException e) {
                String message = "RESULT_PERSIST_FAILED: 查询已完成但结果归档失败，请勿重新执行 SQL。原因: "
                        + e.getMessage();
                log.error("[ToolDispatcher] query result publication failed", e);
                // Failure rewrites the observation in place with retryable false, so the recorded
                // step and the returned execution both show the error rather than query data.
                obs.setSuccess(false);
                obs.setError(message);
                obs.setResult(Map.of(
                        "success", false,
                        "errorCode", "RESULT_PERSIST_FAILED",
                        "error", message,
                        "retryable", false));
            }
        }

        /**
         * Called from the caller thread and from worker threads, so it takes the list lock.
         */
        private void appendStep(AgentAction action, AgentObservation obs) {
            AgentStep step = new AgentStep();
            step.setAction(action);
            step.setObservation(obs);
            synchronized (steps) {
                steps.add(step);
            }
        }

        @Override
        public List<AgentStep> executedSteps() {
            synchronized (steps) {
                // Returns an unmodifiable copy taken under the lock, so callers never see a list
                // mid-append.
                return List.copyOf(steps);
            }
        }

        /**
         * 构建当前工具调用快照：从 AgentAction 中提取 toolCallId、plan step id 与 index、工具名。
         */
        private static AgentContext.CurrentToolCall buildCurrentToolCall(AgentAction action) {
            // Off-plan and blank hints give a null planStepId; the index comes from the action,
            // not from the hint.
            if (action == null) return null;
            String planStepId = null;
            if (action.getArgs() != null) {
                Object hint = action.getArgs().get("_planStepId");
                if (hint instanceof String s && !s.isBlank() && !"off-plan".equalsIgnoreCase(s)) {
                    planStepId = s.trim();
                } else if (hint instanceof Number n) {
                    planStepId = String.valueOf(n);
                }
            }
            return new AgentContext.CurrentToolCall(
                    action.getToolCallId(),
                    planStepId,
                    action.getPlanStepIndex(),
                    action.getTool());
        }

        // -------------------------------------------------- mapping helpers

        private static AgentAction toAgentAction(ContentBlock.ToolUse tu, ExecutionPlan plan) {
            // 优先采用 LLM 自报的 _planStepId（按 step id 或数字解析），并保留在 args 中；
            // 无法解析时 planStepIndex 留 null。目标绑定型读取工具若与 step 不匹配则解除绑定。
            Map<String, Object> args = tu.input() != null
                    ? new LinkedHashMap<>(tu.input()) : new LinkedHashMap<>();
            // The args map is a copy, so removing _planStepId below does not touch the ToolUse
            // input.
            AgentAction a = new AgentAction(tu.name(), args);
            a.setToolCallId(tu.id());
            Object planStepHint = args.get("_planStepId");
            // A string hint is first treated as a step id, alias-normalized, then as a plain
            // integer; for example, "2" with no step named "2" gives index 2, and "s9" with no
            // such step gives null.
            if (planStepHint instanceof String s
                    && !s.isBlank()
                    && !"off-plan".equalsIgnoreCase(s)) {
                Integer idxByString = plan != null ? findStepIndexById(plan, s) : null;
                if (idxByString != null) {
                    a.setPlanStepIndex(idxByString);
                } else {
                    try {
                        a.setPlanStepIndex(Integer.parseInt(s));
                    } catch (NumberFormatException ignore) {
                        // 非法字符串；保持 null
                    }
                }
            } else if (planStepHint instanceof Number n) {
                // Numeric hints are used as indices directly with truncation; no range check is
                // done here except for target-bound reads below.
                a.setPlanStepIndex(n.intValue());
            }
            // For target-bound reads, the index must be in range and the step's read targets must
            // match, or the binding is dropped.
            if (PlanStepSynchronizer.isTargetBoundRead(tu.name(), args)) {
                Integer index = a.getPlanStepIndex();
                boolean matches = index != null
                        && plan != null
                        && plan.getSteps() != null
                        && index >= 0
                        && index < plan.getSteps().size()
                        && PlanStepSynchronizer.readTargetsMatchPlanStep(tu.name(), args, plan.getSteps().get(index));
                if (!matches) {
                    a.setPlanStepIndex(null);
                    // The hint is removed from args unless it was off-plan; an absent hint becomes
                    // the text "null", so removal is then a no-op.
                    if (!"off-plan".equalsIgnoreCase(String.valueOf(planStepHint))) {
                        args.remove("_planStepId");
                    }
                }
            }
            return a;
        }

        /**
         * 在 {@link ExecutionPlan#getSteps()} 中按 step.id（含别名归一化）查找数字下标；找不到返回 null。
         */
        private static Integer findStepIndexById(ExecutionPlan plan, String id) {
            // Compares each step id with the raw id and its normalized alias; the first step
            // matching either wins, and null steps are skipped.
            if (plan == null || id == null) return null;
            String normalizedId = PlanStepSynchronizer.normalizeStepIdAlias(id);
            List<ExecutionPlan.PlanStep> steps = plan.getSteps();
            if (steps == null) return null;
            for (int i = 0; i < steps.size(); i++) {
                ExecutionPlan.PlanStep s = steps.get(i);
                if (s != null && (id.equals(s.getId()) || normalizedId.equals(s.getId()))) {
                    return i;
                }
            }
            return null;
        }

        private static AgentLoopProtocol.ToolExecution toToolExecution(ContentBlock.ToolUse tu, AgentObservation obs) {
            // A missing observation is reported as a tool failure rather than a null result.
            if (obs == null) {
                return new AgentLoopProtocol.ToolExecution(
                        tu.id(), tu.name(), "tool_failed: null observation", true);
            }
            if (obs.isSuccess()) {
                return new AgentLoopProtocol.ToolExecution(
                        tu.id(), tu.name(), obs.getResult(), false);
            }
            // Map keys from the failed result are stringified and copied first, so the error,
            // blocked and confirmation entries added after override same-named keys.
            Map<String, Object> errPayload = new LinkedHashMap<>();
            if (obs.getResult() instanceof Map<?, ?> m) {
                m.forEach((k, v) -> errPayload.put(String.valueOf(k), v));
            } else if (obs.getResult() != null) {
                errPayload.put("result", obs.getResult());
            }
            if (obs.getError() != null) errPayload.put("error", obs.getError());
            if (obs.isBlocked()) errPayload.put("blocked", true);
            if (obs.isWaitingConfirmation()) {
                errPayload.put("waitingConfirmation", true);
                errPayload.put("confirmationId", obs.getConfirmationId());
            }
            // Waiting for confirmation is not reported as an error; every other failure is.
            return new AgentLoopProtocol.ToolExecution(
                    tu.id(), tu.name(), errPayload, !obs.isWaitingConfirmation());
        }

        private static AgentLoopProtocol.ToolExecution toToolExecution(
                ContentBlock.ToolUse tu, StreamingToolExecutor.ToolExecutionResult tr) {
            if (tr == null) {
                return new AgentLoopProtocol.ToolExecution(
                        tu.id(), tu.name(), "tool_failed: null result", true);
            }
            if (tr.isSuccess()) {
                return new AgentLoopProtocol.ToolExecution(
                        tu.id(), tu.name(), tr.getResult(), false);
            }
            Map<String, Object> errPayload = new LinkedHashMap<>();
            // The streaming result map is merged as-is; any failure, blocked or not, is reported
            // as an error.
            if (tr.getResult() != null) errPayload.putAll(tr.getResult());
            if (tr.getError() != null) errPayload.put("error", tr.getError());
            if (tr.isBlocked()) errPayload.put("blocked", true);
            return new AgentLoopProtocol.ToolExecution(
                    tu.id(), tu.name(), errPayload, true);
        }

        /**
         * The payload keeps the exception message and simple class name but not the stack trace,
         * which only the log gets.
         */
        private static AgentLoopProtocol.ToolExecution errorExecution(ContentBlock.ToolUse tu, Throwable ex) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error", "tool_failed: " + ex.getMessage());
            err.put("exception", ex.getClass().getSimpleName());
            return new AgentLoopProtocol.ToolExecution(
                    tu.id(), tu.name(), err, true);
        }

        /**
         * Builds the map the streaming runner returns.
         */
        private static Map<String, Object> wrapObservation(AgentObservation obs) {
            Map<String, Object> result = new LinkedHashMap<>();
            // 等待确认不算失败：success 取 isSuccess() || isWaitingConfirmation()。
            boolean effectiveSuccess = obs.isSuccess() || obs.isWaitingConfirmation();
            result.put("success", effectiveSuccess);
            if (obs.getResult() != null) {
                if (obs.getResult() instanceof Map<?, ?> m) {
                    for (Map.Entry<?, ?> e : m.entrySet()) {
                        // Result map entries are copied after success is set, so a result carrying
                        // its own success key replaces the computed value.
                        result.put(String.valueOf(e.getKey()), e.getValue());
                    }
                } else {
                    result.put("result", obs.getResult());
                }
            }
            // Later keys such as error, duration and blocked override result entries with the same
            // names; duration is always present.
            if (obs.getError() != null) result.put("error", obs.getError());
            result.put("duration", obs.getDuration());
            if (obs.isBlocked()) result.put("blocked", true);
            if (obs.isWaitingConfirmation()) {
                result.put("waitingConfirmation", true);
                // confirmationId is omitted when null, unlike the single-tool error payload, which
                // always writes it.
                if (obs.getConfirmationId() != null) {
                    result.put("confirmationId", obs.getConfirmationId());
                }
            }
            return result;
        }
    }
}

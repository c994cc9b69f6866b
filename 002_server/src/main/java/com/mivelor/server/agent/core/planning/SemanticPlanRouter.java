/*
 * Decides, for one agent request, whether the goal is served by a deterministic plan built from
 * semantic hints, by a hint-only ReAct path, or by the generic path. Both public methods read
 * "selectedDomains" from the context, ask SemanticPlanBuilder for hints and build a plan only when
 * the hints allow it. Each decision records a path label on the context, mirrors it into the
 * session and usually emits a "semantic_routing" event. The simple-direct method never clears
 * state and rejects plans with more than one executeQuery step. The full method clears earlier
 * hint state first and ends on the generic path whenever its main block throws.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.SemanticHintBundle;
import com.mivelor.server.knowledge.SemanticPlanBuilder;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 语义规划入口。
 *
 * 语义确定性规划入口：
 * <ul>
 *   <li>简单直查路径：是否用语义计划短路复杂规划。</li>
 *   <li>语义优先规划：hints → 确定性 plan 的核心规划入口。</li>
 * </ul>
 *
 * hint 状态同步由 {@link SemanticHintSyncService}，规划思考与步骤推送由 {@link PlanOptimizer} 负责。
 */
@Component
public class SemanticPlanRouter {

    private static final Logger log = LoggerFactory.getLogger(SemanticPlanRouter.class);

    /**
     * semanticPlanBuilder and sessionManager are null-checked before use. semanticHintSyncService
     * and planOptimizer are called without checks, so the code relies on them being present.
     */
    private final SemanticPlanBuilder semanticPlanBuilder;
    private final SemanticHintSyncService semanticHintSyncService;
    private final SessionManager sessionManager;
    private final PlanOptimizer planOptimizer;

    public SemanticPlanRouter(SemanticPlanBuilder semanticPlanBuilder,
                              SemanticHintSyncService semanticHintSyncService,
                              SessionManager sessionManager,
                              PlanOptimizer planOptimizer) {
        this.semanticPlanBuilder = semanticPlanBuilder;
        this.semanticHintSyncService = semanticHintSyncService;
        this.sessionManager = sessionManager;
        this.planOptimizer = planOptimizer;
    }

    // ------------------------------------------------------------------
    // 简单直查规划
    // ------------------------------------------------------------------

    /**
     * 尝试构建语义简单直查规划。
     *
     * <p>用户选了语义包且 hints 有效时，使用 SemanticPlanBuilder 构建确定性计划；
     * 计划中查询步骤超过一个时放弃该路径。
     *
     * @param goal 用户目标
     * @param context Agent 上下文
     * @param eventEmitter 事件发射器
     * @return 确定性 ExecutionPlan，不满足条件时返回 null
     */
    public ExecutionPlan tryBuildSemanticSimpleDirectPlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        // Without a builder no semantic route exists; unlike the full method, this returns without
        // touching the context or the session.
        if (semanticPlanBuilder == null) {
            return null;
        }

        // The context entry must be a List, and this cast sits outside the try. Copying it into a
        // HashSet drops duplicates, so ["sales","sales","hr"] becomes two domains.
        List<String> selectedDomains = context != null ? (List<String>) context.get("selectedDomains") : null;
        Set<String> selectedDomainsSet = selectedDomains != null ? new HashSet<>(selectedDomains) : null;

        // This branch returns without emitting a routing event, so the caller sees no decision for
        // this case.
        if (selectedDomainsSet == null || selectedDomainsSet.isEmpty()) {
            log.debug("[SemanticPlan] tryBuildSemanticSimpleDirectPlan: No selected domains, skip semantic planning");
            return null;
        }

        try {
            SemanticHintBundle hints = semanticPlanBuilder.suggestHints(goal, context, selectedDomainsSet);
            // Hints must be non-null, non-empty and report useful content; failing any of these
            // returns null before the context is changed.
            if (hints == null || hints.isEmpty() || !hints.hasUsefulHints()) {
                return null;
            }

            // 注册 semantic 路径
            if (context != null && hints.hasUsefulHints()) {
                // The context and the session are marked as semantic_agent_path before the plan is
                // built. A later null return, from a missing plan or too many query steps, leaves
                // these marks in place.
                context.put("semanticHintSnapshot", hints.toMap());
                context.setSemanticPath("semantic_agent_path");
                context.setMatchedDomain(hints.getPackId());
                context.setMatchedScenario(hints.getScenarioId());

                // The session sync is best-effort: a failure is logged and planning goes on with
                // only the context updated.
                if (sessionManager != null && context.getSessionId() != null) {
                    try {
                        sessionManager.setSemanticState(context.getSessionId(),
                                true,
                                "semantic_agent_path",
                                hints.getPackId(),
                                hints.getScenarioId());
                    } catch (Exception e) {
                        log.warn("[SemanticPlan] simple-direct sync semantic state failed: {}", e.getMessage());
                    }
                }
            }

            ExecutionPlan plan = semanticPlanBuilder.buildDeterministicPlanFromHints(goal, context, hints);
            if (plan == null) {
                return null;
            }

            // 安全校验：简单直查计划最多只允许一个查询步骤
            int stepCount = plan.getSteps().size();
            // Only steps whose normalized tool is executeQuery are counted, while stepCount counts
            // every step. A plan with two such steps plus one other gives stepCount 3 and
            // dataQuerySteps 2, which is rejected.
            int dataQuerySteps = plan.getSteps().stream()
                    .filter(s -> "executeQuery".equals(PlanStepSynchronizer.normalizePlanTool(s.getTool()))).toList().size();
            if (dataQuerySteps > 1) {
                log.info("[SemanticPlan] Simple direct path: too many query steps ({}), falling back to full deterministic", dataQuerySteps);
                return null;
            }

            log.info("[SemanticPlan] Semantic simple direct plan: packId={}, scenarioId={}, steps={}, querySteps={}",
                    hints.getPackId(), hints.getScenarioId(), stepCount, dataQuerySteps);

            emitRoutingDecision(eventEmitter, "semantic_agent_path", hints.getPackId(), hints.getScenarioId(),
                    "命中语义包简单直查路径，使用确定性计划（" + stepCount + " 步）");

            return plan;
        } catch (Exception e) {
            // Any exception from hint lookup, plan building or event emission becomes null.
            // Context values already set above are not rolled back.
            log.warn("[SemanticPlan] Simple direct path failed, falling back: {}", e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 语义规划
    // ------------------------------------------------------------------

    /**
     * 语义优先规划入口。
     *
     * <p>使用 SemanticPlanBuilder 进行确定性规划：
     * <ul>
     *     <li>用户选了语义包 → 驱动确定性 hints 构建</li>
     *     <li>hints 足够强 → 直接生成确定性 ExecutionPlan</li>
     *     <li>hints 不足 → 作为软提示注入 ReAct 路径</li>
     * </ul>
     *
     * @param goal 用户目标
     * @param context Agent 上下文
     * @param eventEmitter 事件发射器
     * @return 确定性 ExecutionPlan，不满足条件时返回 null
     */
    public ExecutionPlan tryBuildDeterministicSemanticPlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        // Without a builder, the context is reset to generic_agent_path and synced to the session.
        // No routing event is emitted in this case.
        if (semanticPlanBuilder == null) {
            if (context != null) {
                semanticHintSyncService.clearSemanticHintState(context);
                context.setSemanticPath("generic_agent_path");
                semanticHintSyncService.syncGenericPathToSession(context);
            }
            return null;
        }

        // 仅当用户显式选了语义包时触发
        List<String> selectedDomains = context != null ? (List<String>) context.get("selectedDomains") : null;
        Set<String> selectedDomainsSet = selectedDomains != null ? new HashSet<>(selectedDomains) : null;

        try {
            // Hint state is cleared before any branch, so a snapshot or path left by an earlier
            // call cannot carry into this call's outcome.
            semanticHintSyncService.clearSemanticHintState(context);

            if (selectedDomainsSet == null || selectedDomainsSet.isEmpty()) {
                if (context != null) {
                    context.setSemanticPath("generic_agent_path");
                    semanticHintSyncService.syncGenericPathToSession(context);
                }
                log.info("[SemanticPlan] No selected semantic domains, skip deterministic semantic routing");
                emitRoutingDecision(eventEmitter, "generic_agent_path", null, null, "未选择语义包，走通用 ReAct 路径");
                return null;
            }

            SemanticHintBundle hints = semanticPlanBuilder.suggestHints(goal, context, selectedDomainsSet);

            // 将有效 hints 存入 context 并持久化，不管是否能直接构建确定性计划。
            if (context != null && hints != null && hints.hasUsefulHints()) {
                context.put("semanticHintSnapshot", hints.toMap());
                semanticHintSyncService.persistSemanticHintSnapshot(context, hints.toMap());
                log.debug("[SemanticPlan] Stored semanticHintSnapshot: matchType={}, confidence={}",
                        hints.getMatchType(), hints.getConfidence());
            }

            // Null or empty hints send the request to the generic path and clear anything stored
            // just above.
            if (hints == null || hints.isEmpty()) {
                if (context != null) {
                    semanticHintSyncService.clearSemanticHintState(context);
                    context.setSemanticPath("generic_agent_path");
                    semanticHintSyncService.syncGenericPathToSession(context);
                }
                log.info("[SemanticPlan] suggestHints returned empty, using generic_agent_path");
                emitRoutingDecision(eventEmitter, "generic_agent_path", null, null, "选中语义包未命中任何场景，回退到通用路径");
                return null;
            }

            // Hints that are present but too weak for a deterministic plan go to
            // semantic_hint_path. They are injected into the context as soft guidance for ReAct
            // and synced to the session.
            if (!hints.canBuildDeterministicPlan()) {
                if (context != null) {
                    context.setSemanticPath("semantic_hint_path");
                    semanticHintSyncService.injectHintsToContext(hints, context);
                    semanticHintSyncService.syncHintPathToSession(context, hints);
                }
                log.info("[SemanticPlan] suggestHints returned HINT_ONLY: packId={}, confidence={}",
                        hints.getPackId(), hints.getConfidence());
                emitRoutingDecision(eventEmitter, "semantic_hint_path", hints.getPackId(), hints.getScenarioId(), "命中语义包但置信度不足确定性计划，作为软提示注入 ReAct");
                return null;
            }

            // The effective domains are read here but used only later, in the planning-thought
            // text and the log line.
            Set<String> effectiveDomains = hints.getEffectiveDomains();
            ExecutionPlan plan = semanticPlanBuilder.buildDeterministicPlanFromHints(goal, context, hints);
            // A null plan falls back exactly as the weak-hints case does; only the log and the
            // event reason differ.
            if (plan == null) {
                if (context != null) {
                    context.setSemanticPath("semantic_hint_path");
                    semanticHintSyncService.injectHintsToContext(hints, context);
                    semanticHintSyncService.syncHintPathToSession(context, hints);
                }
                log.info("[SemanticPlan] buildDeterministicPlanFromHints failed, fallback to semantic_hint_path");
                emitRoutingDecision(eventEmitter, "semantic_hint_path", hints.getPackId(), hints.getScenarioId(), "命中语义包但构建确定性计划失败，回退为软提示");
                return null;
            }

            // 成功构建确定性计划，记录路径
            if (context != null) {
                context.setSemanticPath("semantic_agent_path");
                // Null pack and scenario ids become empty strings for the context and the session.
                // The routing event still receives the raw values, so it leaves those keys out
                // when they are null.
                String matchedDomain = hints.getPackId() != null ? hints.getPackId() : "";
                String matchedScenario = hints.getScenarioId() != null ? hints.getScenarioId() : "";
                context.setMatchedDomain(matchedDomain);
                context.setMatchedScenario(matchedScenario);

                // 同步到 session
                if (sessionManager != null && context.getSessionId() != null) {
                    try {
                        sessionManager.setSemanticState(context.getSessionId(),
                                true,
                                "semantic_agent_path",
                                matchedDomain,
                                matchedScenario);
                    } catch (Exception e) {
                        log.warn("[SemanticPlan] Failed to sync semantic state: {}", e.getMessage());
                    }
                }
            }

            // 发射相关事件
            AgentEventEmitter.emit(eventEmitter, "mode_changed",
                    Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft"));

            // task_type_changed is sent only when both a profile and an emitter exist. Map.of
            // throws on null values, so domain and scenario default to "" when templateMatch is
            // null, and profile.toMap() must not return null.
            TaskProfile profile = context != null ? context.getTaskProfile() : null;
            if (profile != null && eventEmitter != null) {
                AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                        "source", "playbook_match",
                        "routeCategory", "semantic_plan",
                        "directSkillRoute", false,
                        "simpleQueryFastPath", false,
                        "reason", "通过 Semantic View Playbook 匹配生成确定性计划",
                        "domain", plan.getTemplateMatch() != null ? plan.getTemplateMatch().getOrDefault("packId", "") : "",
                        "scenario", plan.getTemplateMatch() != null ? plan.getTemplateMatch().getOrDefault("scenarioId", "") : "",
                        "profile", profile.toMap()));
            }

            // Display text prefers the effective domains, then the user's selection, then
            // "auto-selected". With effective domains empty and the selection [sales], it reads
            // "[sales]".
            String domainDisplay = effectiveDomains != null && !effectiveDomains.isEmpty()
                    ? effectiveDomains.toString()
                    : selectedDomains != null ? selectedDomains.toString() : "auto-selected";
            planOptimizer.emitPlanningThought(eventEmitter,
                    "正在使用语义域 " + domainDisplay + " 生成确定性计划...");

            // Plan steps are pushed only with an emitter, but emitPlanningThought above is called
            // even when eventEmitter is null.
            if (eventEmitter != null) {
                planOptimizer.emitPlanSteps(eventEmitter, plan);
            }

            log.info("[SemanticPlan] Using deterministic plan: pack={}, scenario={}, domains={}",
                    plan.getTemplateMatch() != null ? plan.getTemplateMatch().get("packId") : null,
                    plan.getTemplateMatch() != null ? plan.getTemplateMatch().get("scenarioId") : null,
                    domainDisplay);

            // This final routing event reports the step count of the plan being returned, e.g. "（3
            // 步）" for a three-step plan.
            emitRoutingDecision(eventEmitter, "semantic_agent_path", hints.getPackId(), hints.getScenarioId(), "命中语义包，已生成确定性计划（" + plan.getSteps().size() + " 步）");

            return plan;
        } catch (Exception e) {
            // Any exception in the main block, including one thrown after the plan was built,
            // resets the context to generic_agent_path and clears the stored snapshot.
            if (context != null) {
                semanticHintSyncService.clearSemanticHintState(context);
                context.setSemanticPath("generic_agent_path");
                semanticHintSyncService.syncGenericPathToSession(context);
            }
            log.warn("[SemanticPlan] Semantic planning failed: {}", e.getMessage());
            // When getMessage() is null, the reason falls back to the exception's simple class
            // name, so the event always carries a non-empty cause.
            emitRoutingDecision(eventEmitter, "generic_agent_path", null, null, "语义规划异常: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 共享辅助方法
    // ------------------------------------------------------------------

    /** 发射 semantic_routing 决策事件。 */
    private void emitRoutingDecision(Consumer<Map<String, Object>> eventEmitter,
                                     String path, String packId, String scenarioId, String reason) {
        // With no emitter, routing decisions are recorded only on the context and in the logs.
        if (eventEmitter == null) {
            return;
        }
        // LinkedHashMap keeps "path" first and the other keys in insertion order. Null arguments
        // are left out, so a generic-path event carries only path and reason.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("path", path);
        if (packId != null) payload.put("packId", packId);
        if (scenarioId != null) payload.put("scenarioId", scenarioId);
        if (reason != null) payload.put("reason", reason);
        AgentEventEmitter.emit(eventEmitter, "semantic_routing", payload);
    }
}

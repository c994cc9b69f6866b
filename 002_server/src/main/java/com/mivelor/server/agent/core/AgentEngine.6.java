package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.planning.DraftPlanPreparation;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.core.runtime.TerminationCodeTranslator;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.dto.ConversationRecord;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final SessionManager sessionManager;
    private final RoutingOrchestrator routingOrchestrator;
    private final ExecutionContractRefresher executionContractRefresher;
    private final AgentRunMetricsService metricsService;
    private final AgentSessionState state;
    private final CheckpointManager checkpointManager;
    private final ExecutionContextBuilder executionContextBuilder;
    private final PlanCompatChecker planCompatChecker;
    private final GenericPlanBuilder genericPlanBuilder;
    private final PlanOptimizer planOptimizer;
    private final ChatService chatService;
    private EventEmitterRegistry eventEmitterRegistry;

    private void refreshExecutionContractAndProgress(AgentContext context,
                                                     Consumer<Map<String, Object>> eventEmitter,
                                                     boolean emitEvent) {
        executionContractRefresher.refresh(context, eventEmitter, emitEvent);
    }

    /**
     * Returns null only when the task profile explicitly declares ExecutionNeed.NONE. A null
     * context or a null profile still gets the generic fallback plan.
     */
    private ExecutionPlan fallbackPlanUnlessNoneDeclared(String goal, AgentContext context) {
        if (context != null
                && context.getTaskProfile() != null
                && context.getTaskProfile().getExecutionNeed() == ExecutionNeed.NONE) {
            return null;
        }
        return genericPlanBuilder.buildFallbackPlan(goal);
    }

    public ExecutionPlan createDraftPlan(String sessionId, String goal) {
        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
        // Passing a null emitter means no plan steps are streamed to the client from this entry
        // point.
        ExecutionPlan plan = createDraftPlan(context, goal, null);
        if (plan != null) {
            return plan;
        }
        return fallbackPlanUnlessNoneDeclared(goal, context);
    }

    public DraftPlanPreparation prepareDraftPlan(String sessionId, String goal) {
        // The emitter is obtained before any branch runs, so every path below emits through the
        // same consumer.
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
                // The profile is resolved only when it is missing. Without a router it is set to
                // null explicitly.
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

        ExecutionPlan deterministicPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
        if (deterministicPlan != null) {
            return DraftPlanPreparation.withPlan(deterministicPlan);
        }

        // Without a router or a resolved task profile, try the generic profile plan early.
        if (routingOrchestrator == null || context.getTaskProfile() == null) {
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

        // Clarification for the execution need takes precedence over the skip-clarification
        // shortcut below.
        if (planOptimizer.requiresExecutionNeedClarification(goal, context)) {
            return DraftPlanPreparation.withClarification(planOptimizer.buildExecutionNeedClarification(sessionId, goal, context));
        }

        if (planOptimizer.shouldSkipClarification(goal, context) || planOptimizer.shouldSkipClarificationForResolvedExecutionNeed(goal, context)) {
            eventEmitterRegistry.emit("mode_changed", Map.of(
                    "mode", "plan",
                    "runState", "planning",
                    "planApprovalStatus", "draft"
            ));
            ExecutionPlan plan = createDraftPlan(context, goal, eventEmitter);
            // When a declared NONE execution need yields a null plan, the result is a prepared
            // result with no plan, not the fallback plan.
            if (plan == null
                    && context.getTaskProfile() != null
                    && context.getTaskProfile().getExecutionNeed() == ExecutionNeed.NONE) {
                return DraftPlanPreparation.withPlan(null);
            }
            return DraftPlanPreparation.withPlan(plan != null ? plan : fallbackPlanUnlessNoneDeclared(goal, context));
        }

        // The combined preparation runs before the separate completeness analysis. A non-null
        // result ends preparation.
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
        // This enriches the context again even when prepareDraftPlan already did so before calling
        // here.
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

        // An LLM-generated plan is returned as is, while deterministic, generic and fallback plans
        // all pass through normalizeDraftPlanForDiscovery.
        ExecutionPlan plan = generatePlan(goal, context, eventEmitter);
        if (plan != null) {
            return plan;
        }

        // The fallback may be null under ExecutionNeed.NONE, so normalizeDraftPlanForDiscovery can
        // receive null here.
        return normalizeDraftPlanForDiscovery(goal, context, fallbackPlanUnlessNoneDeclared(goal, context));
    }

    private void resolveExecutablePlan(String sessionId, String goal, AgentContext context,
                                       Session session, ConversationRecord conversation,
                                       Consumer<Map<String, Object>> eventEmitter) {
        // Plan lookup order: the context's own plan wins, then the session's approved plan, then
        // the session's draft plan. Only the approved source sets planFromApproved, so an approved
        // plan is never superseded by the goal check below.
        ExecutionPlan executablePlan = context.getPlan();
        boolean planFromApproved = false;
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
            // A plan with a null goal never matches, so it is always treated as superseded when it
            // did not come from the approved slot.
            String oldGoal = executablePlan.getGoal();
            if (oldGoal != null && oldGoal.equals(goal)) {
                // 同 goal：复用现有 plan
                log.info("[AgentEngine] Same goal detected, reusing existing plan: session={}", sessionId);
            } else {
                // 不同 goal：标记旧 plan 已被取代并清除
                log.info("[AgentEngine] Existing unapproved plan superseded by new goal: session={}, goalLength={}", sessionId, goal != null ? goal.length() : 0);
                // An empty string stands in for a missing id because Map.of rejects null values.
                String previousPlanId = executablePlan.getId() != null ? executablePlan.getId() : "";
                // The session is marked superseded before the plan_superseded event is emitted.
                // Both the local variable and the context plan are then cleared, so the code below
                // treats this run as having no plan.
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
            // Both the local flag and the context entry are reset, so later readers of
            // simpleQueryFastPath also see false for this run.
            isFastPath = false;
            context.put("simpleQueryFastPath", false);
        }

        // Whether the user selected data domains; feeds the simple-query skip check.
        boolean hasSelectedDomainsForRoute = hasSelectedDomains(context);

        // Approved plan rebase
        if (approved && executablePlan != null) {
            // Rebasing only applies to a plan the session has approved. The call may return a
            // different plan object, so the result replaces executablePlan.
            executablePlan = maybeRebaseApprovedPlan(sessionId, goal, context, executablePlan, eventEmitter);
        }

        // Any plan that survives to this point is executed without another approval round. The
        // method returns early, so the skip, selected-domain and step-list branches below never
        // run.
        if (executablePlan != null) {
            // Ensure the plan ends with a terminal finish step.
            planOptimizer.ensureExecutablePlanHasTerminalFinishStep(sessionId, executablePlan, context);
            executablePlan.setStatus("executing");
            sessionManager.updateRunContext(sessionId, "act", "executing", approved ? "approved" : null);
            context.setPlan(executablePlan);
            conversation.setPlan(com.mivelor.server.dto.ExecutionPlan.fromCore(executablePlan));
            // Timings are filled only when absent. Map.of produces an immutable map, and
            // resumedFromApproved is reported as true even when the plan came from the context or
            // draft slot.
            if (executablePlan.getTimings() == null) {
                executablePlan.setTimings(Map.of(
                        "totalMs", 0,
                        "deterministicHit", false,
                        "llmPlanMs", 0,
                        "resumedFromApproved", true
                ));
            }
            eventEmitterRegistry.emit("plan", Map.of("plan", planOptimizer.planToMap(executablePlan)));
            // Profile reconciliation runs before the contract refresh, so the refresh sees the
            // profile as it stands after the plan was applied.
            reconcileProfileFromPlan(context, eventEmitter);
            refreshExecutionContractAndProgress(context, eventEmitter, true);
            return;
        }

        // Fast-path / simple query detection — skip Optional Plan pre-stage generation and let ReAct start directly
        if (!stepListDetected && canSkipPlanForSimpleQuery(isFastPath, chatService != null && chatService.isSimpleQuery(goal, context), hasSelectedDomainsForRoute)) {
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
                // The session is fetched again rather than reusing the session parameter. Approval
                // status is set to not_required because an injected plan skips the approval step.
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
                log.info("[AgentEngine] Selected-domain plan injected: sessionId={}, planId={}, steps={}",
                        sessionId, executablePlan.getId(), executablePlan.getSteps().size());
            } else if (stepListDetected) {
                String reason = (String) context.get("stepListReason");
                Object markerCountObj = context.get("stepListMarkerCount");
                log.info("[AgentEngine] Step-list prompt detected (reason={}, markers={}), forcing plan generation for session: {}",
                        reason, markerCountObj, sessionId);
                // createDraftPlan may return a fallback plan, or null when the task profile
                // declares ExecutionNeed.NONE. The null case goes to the Optional Plan branch
                // below.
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
        // A local interruption counts as a cancellation just like a runtime abort, and both
        // suppress the frontend error detail below.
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
        // canResume is always true for plan-phase failures, whatever the termination code.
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

        // Async queries are cleaned up before the final checkpoint is saved, so the checkpoint
        // reflects the state after cleanup.
        cleanupAsyncQueries(sessionId, context);
        // 持久化 failure final checkpoint
        if (checkpointManager != null) {
            checkpointManager.saveFinalCheckpoint(sessionId, context.getGoal(), result, context);
        }

        // Metrics
        metricsService.recordTerminationCode(sessionId, structuredCode, rawCode);

        // The complete event is sent before the session status is persisted. A persistence failure
        // is logged and never changes what the client received.
        eventEmitterRegistry.emit("complete", payload);

        try {
            sessionManager.updateRunContext(sessionId, "act", translation.runState(), null);
            sessionManager.updateSession(sessionId, translation.runState(), Map.of("error", String.valueOf(translation.userMessage())));
        } catch (Exception persistErr) {
            log.warn("[AgentEngine] plan-phase failure status persist failed (non-fatal): {}", persistErr.getMessage());
        }
        // finishSession 先于 removeConversation 调用
        try {
            // finishSession must run while the conversation is still registered. Its failure is
            // swallowed so that removeConversation always runs.
            metricsService.finishSession(sessionId);
        } catch (Exception e) {
            log.warn("[AgentEngine] plan-phase finishSession failed (non-fatal): {}", e.getMessage());
        }
        state.removeConversation(sessionId);
        return result;
    }
}

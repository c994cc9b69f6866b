/*
 * Turns a user goal into an ExecutionPlan or a clarification request by calling the configured
 * LLMClient through StudioSdkTextTask, then passing the model's JSON text to PlanStepFactory for
 * step extraction and to PlanOptimizer for plan assembly and event emission. generatePlan streams
 * when an event consumer is given, reporting progress thoughts as steps parse, and salvages
 * partial steps into a degraded plan when the full parse fails. prepareDraftPlanCombined asks one
 * call for either a clarification or a draft plan, while analyzeGoalCompleteness asks only whether
 * clarification is needed. Failures that isNonRecoverableFailure accepts are rethrown, and other
 * failures return null so callers can take another path. The planning thinking budget comes from
 * the task profile's reasoning depth and how structured the goal already is.
 */
package com.mivelor.server.agent.core.planning;

import com.aliyun.odps.agentic.config.ReasoningDepth;
import com.aliyun.odps.agentic.llm.LlmApiException;
import com.aliyun.odps.agentic.session.AgentError;
import com.aliyun.odps.agentic.session.AgentErrorException;
import com.aliyun.odps.agentic.session.RetryLogic;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.PromptManager;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * LLM-based plan generation and response parsing.
 */
@Component
public class PlanGenerator {

    private static final Logger log = LoggerFactory.getLogger(PlanGenerator.class);

    /**
     * Used by all three LLM-calling methods, each of which first checks isConfigured and returns
     * null without any call when it is false.
     */
    private final LLMClient llmClient;
    private final PromptManager promptManager;
    private final AgentAdvancedConfig advancedConfig;
    private final PlanOptimizer planOptimizer;
    private final PlanStepFactory planStepFactory;
    private final ExecutionContextBuilder executionContextBuilder;
    /**
     * When null, planBudgetForDepth falls back to its own per-depth budget instead of a configured
     * planner budget.
     */
    private final ThinkingBudgetConfig thinkingBudgetConfig;

    public PlanGenerator(LLMClient llmClient,
                         PromptManager promptManager,
                         AgentAdvancedConfig advancedConfig,
                         PlanOptimizer planOptimizer,
                         PlanStepFactory planStepFactory,
                         ExecutionContextBuilder executionContextBuilder,
                         ThinkingBudgetConfig thinkingBudgetConfig) {
        this.llmClient = llmClient;
        this.promptManager = promptManager;
        this.advancedConfig = advancedConfig;
        this.planOptimizer = planOptimizer;
        this.planStepFactory = planStepFactory;
        this.executionContextBuilder = executionContextBuilder;
        this.thinkingBudgetConfig = thinkingBudgetConfig;
    }

    /**
     * Keeps, in order, the structured tokens of the goal that AgentUtils judges to be explicit
     * table names; a null or blank goal yields an immutable empty list. planBudgetForDepth only
     * cares whether two or more are found.
     */
    static List<String> extractExplicitTableNames(String goal) {
        if (goal == null || goal.isBlank()) return List.of();
        List<String> tables = new ArrayList<>();
        for (String token : AgentUtils.extractStructuredTokens(goal)) {
            if (AgentUtils.isLikelyExplicitTableToken(token)) {
                tables.add(token);
            }
        }
        return tables;
    }

    /**
     * Delegates to the optimizer's schema-step prefill and does nothing when no optimizer is
     * wired.
     */
    public void bindExplicitPlanTables(String goal, AgentContext context, List<ExecutionPlan.PlanStep> steps) {
        if (planOptimizer != null) {
            planOptimizer.prefillSchemaStepArgs(goal, context, steps);
        }
    }

    // -------------------------------------------------------------------------
    // Streaming plan generation
    // -------------------------------------------------------------------------
    public ExecutionPlan generatePlan(String goal, AgentContext context,
                                       Consumer<Map<String, Object>> eventEmitter) {
        // Taken before the configured check and prompt building, so totalMs covers the whole
        // method, not just the LLM call.
        long planStartMs = System.currentTimeMillis();
        boolean semanticAlreadyAttempted = context != null
                && (context.get("semanticHintSnapshot") != null || context.getSemanticPath() != null);
        // An unconfigured client returns null before any thought event is emitted.
        if (!llmClient.isConfigured()) {
            return null;
        }

        try {
            planOptimizer.emitPlanningThought(eventEmitter, "正在生成执行计划，请稍候…");
            String prompt = promptManager.buildPlanPrompt(goal, context);
            // The step timeout is configured in seconds; int multiplication converts it to
            // milliseconds.
            int timeoutMs = advancedConfig.getStepTimeout() * 1000;
            int planBudget = planBudgetForDepth(goal, context);
            // Thinking is forced on exactly when a positive budget was computed; a zero budget
            // forces it off rather than leaving the choice to the client.
            LLMClient.RequestOptions.ThinkingMode planThinkingMode =
                    planBudget > 0
                            ? LLMClient.RequestOptions.ThinkingMode.FORCE_ON
                            : LLMClient.RequestOptions.ThinkingMode.FORCE_OFF;
            // The thinking budget is added on top of the plan token limit so reasoning does not
            // consume the answer's tokens; for example 4096 plus a budget of 2048 requests 6144.
            // addExact throws ArithmeticException on int overflow, which the catch below handles.
            LLMClient.RequestOptions planOptions =
                    new LLMClient.RequestOptions(
                            Math.addExact(advancedConfig.getPlanMaxTokens(), planBudget),
                            advancedConfig.getTemperature(),
                            timeoutMs,
                            false,
                            LLMClient.RequestGroup.AGENT_PLAN,
                            planBudget,
                            planThinkingMode)
                            .withConnectionId(context != null ? context.getConnectionId() : null);

            // The streaming path runs only when there is a consumer to receive progress; otherwise
            // the blocking call further down is used.
            if (eventEmitter != null) {
                StringBuilder fullResponse = new StringBuilder();
                long llmStartMs = System.currentTimeMillis();
                // Track how many steps were already reported, so only newly parsed steps are emitted.
                int[] reportedSteps = {0};
                // The callback runs once per chunk; reportedSteps is a one-element array so the
                // lambda can update the counter it captures.
                StudioSdkTextTask.runStreaming(llmClient,
                        promptManager.getPlanSystemPrompt(context),
                        prompt, planOptions,
                        chunk -> {
                            // Reasoning chunks are kept out of the buffer so both the incremental
                            // and the final parse see only answer text.
                            if (chunk == null || chunk.startsWith("[reasoning]")) return;
                            fullResponse.append(chunk);
                            // Only attempt an incremental parse once a closing brace has arrived.
                            if (chunk.indexOf('}') < 0) return;
                            // Re-parses the whole buffer each time, so the work grows with the
                            // response length.
                            emitNewlyParsedSteps(eventEmitter, fullResponse.toString(), reportedSteps);
                        });
                // Measured after runStreaming returns, so it includes the incremental parsing done
                // inside the callback.
                long llmPlanMs = System.currentTimeMillis() - llmStartMs;
                // The final parse of the complete buffer decides the result; the progress thoughts
                // emitted earlier do not feed into it.
                ExecutionPlan finalPlan = parsePlanResponse(fullResponse.toString(), goal, context);
                if (finalPlan != null) {
                    planOptimizer.emitPlanSteps(eventEmitter, finalPlan);
                    // Map.of gives an immutable three-entry map; deterministicHit is always false
                    // on this LLM path.
                    finalPlan.setTimings(Map.of(
                            "totalMs", System.currentTimeMillis() - planStartMs,
                            "deterministicHit", false,
                            "llmPlanMs", llmPlanMs
                    ));
                    return finalPlan;
                }
                // Degraded fallback: salvage any complete steps from a truncated response
                List<ExecutionPlan.PlanStep> fallbackSteps =
                        planStepFactory.parsePartialSteps(fullResponse.toString());
                if (fallbackSteps != null && !fallbackSteps.isEmpty()) {
                    // The declared execution need is read from the same raw text and applied to
                    // the context before the salvaged steps are prepared.
                    ExecutionNeed declaredNeed = planStepFactory.extractDeclaredExecutionNeed(fullResponse.toString());
                    planOptimizer.applyDeclaredExecutionNeed(goal, declaredNeed, context);
                    fallbackSteps = planOptimizer.prepareGeneratedPlanSteps(goal, context, fallbackSteps);
                    ExecutionPlan fallbackPlan = new ExecutionPlan();
                    // The id comes from the millisecond clock, so two fallback plans built in the
                    // same millisecond share an id.
                    fallbackPlan.setId("plan-" + System.currentTimeMillis());
                    fallbackPlan.setGoal(goal);
                    fallbackPlan.setStatus("planning");
                    fallbackPlan.setSteps(fallbackSteps);
                    fallbackPlan.setExecutionNeed(declaredNeed);
                    // Marks the plan as salvaged so it can be told apart from a fully parsed one.
                    fallbackPlan.setDegraded(true);
                    planOptimizer.emitPlanSteps(eventEmitter, fallbackPlan);
                    fallbackPlan.setTimings(Map.of(
                            "totalMs", System.currentTimeMillis() - planStartMs,
                            "deterministicHit", false,
                            "llmPlanMs", llmPlanMs
                    ));
                    return fallbackPlan;
                }
                // Nothing salvageable gives the same null result as an unconfigured client.
                return null;
            }

            // Without a consumer no thoughts or plan steps are emitted; only timings are attached
            // to a parsed plan.
            long llmStartMs = System.currentTimeMillis();
            String response = StudioSdkTextTask.run(
                    llmClient, promptManager.getPlanSystemPrompt(context), prompt, planOptions);
            long llmPlanMs = System.currentTimeMillis() - llmStartMs;
            ExecutionPlan plan = parsePlanResponse(response, goal, context);
            if (plan != null) {
                plan.setTimings(Map.of(
                        "totalMs", System.currentTimeMillis() - planStartMs,
                        "deterministicHit", false,
                        "llmPlanMs", llmPlanMs
                ));
            }
            return plan;

        } catch (Exception e) {
            // API failures that retry logic will not retry, and local interruptions, are rethrown,
            // with checked exceptions wrapped; every other failure is logged and turned into null.
            if (isNonRecoverableFailure(e)) {
                log.error("[PlanGenerator] Planning LLM call failed (non-recoverable), propagating: {}", e.getMessage());
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
            log.warn("[PlanGenerator] Failed to generate plan (benign, using fallback): {}", e.getMessage());
            return null;
        }
    }

    /**
     * Incrementally parses the accumulated streaming buffer and emits only the steps
     * that were not reported in a previous invocation. {@code reportedSteps[0]} tracks
     * the count already emitted. Cheap no-op when a partial parse yields no new step.
     */
    private void emitNewlyParsedSteps(Consumer<Map<String, Object>> eventEmitter,
                                      String partialResponse, int[] reportedSteps) {
        List<ExecutionPlan.PlanStep> steps;
        try {
            steps = planStepFactory.parsePartialSteps(partialResponse);
        } catch (Exception e) {
            return; // incremental parse is best-effort; the final parse is authoritative
        }
        // Emits only when the parse found more steps than already reported; an equal or smaller
        // count, as a partial parse can give, leaves the counter alone.
        if (steps == null || steps.size() <= reportedSteps[0]) {
            return;
        }
        // For example, with two steps reported and a buffer now yielding three, the counter
        // becomes 3 and one thought reading "已规划 3 步" plus the third step's description is sent.
        reportedSteps[0] = steps.size();
        // Only the last step is named, so when several new steps appear in one chunk the earlier
        // ones get no description of their own.
        ExecutionPlan.PlanStep last = steps.get(steps.size() - 1);
        String desc = last.getDescription();
        String progress = "正在生成执行计划…已规划 " + steps.size() + " 步";
        if (desc != null && !desc.isBlank()) {
            progress = progress + "：" + desc.trim();
        }
        planOptimizer.emitPlanningThought(eventEmitter, progress);
    }

    // -------------------------------------------------------------------------
    // Combined clarification + draft plan generation (single LLM call)
    // -------------------------------------------------------------------------
    public DraftPlanPreparation prepareDraftPlanCombined(String sessionId,
                                                         String goal,
                                                         AgentContext context,
                                                         Consumer<Map<String, Object>> eventEmitter) {
        // Returns null without enriching the context when no client is configured.
        if (!llmClient.isConfigured()) return null;

        try {
            // The context is enriched before the decision prompt is built from it.
            planOptimizer.enrichPlanningContext(goal, context);
            planOptimizer.emitPlanningThought(eventEmitter, "正在生成执行计划，请稍候…");

            String prompt = promptManager.buildPlanDecisionPrompt(goal, context);
            int timeoutMs = advancedConfig.getStepTimeout() * 1000;
            // Unlike generatePlan, this call sets no thinking budget or thinking mode, only token
            // limit, timeout and connection id.
            String response = StudioSdkTextTask.run(
                    llmClient, promptManager.getPlanDecisionSystemPrompt(context), prompt,
                    LLMClient.RequestOptions.withMaxTokens(advancedConfig.getPlanMaxTokens())
                            .withTimeout(timeoutMs)
                            .withConnectionId(context != null ? context.getConnectionId() : null));

            // A null result, from parsing or from the catch below, tells the caller to use another
            // planning path.
            return parseDraftPreparationResponse(sessionId, goal, context, response, eventEmitter);
        } catch (Exception e) {
            if (isNonRecoverableFailure(e)) {
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
            log.warn("[PlanGenerator] Combined clarification+plan generation failed, fallback to legacy path: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Decides between clarification, draft plan or null from the model's JSON; it never calls the
     * LLM itself.
     */
    private DraftPlanPreparation parseDraftPreparationResponse(String sessionId, String goal,
                                                               AgentContext context,
                                                               String response,
                                                               Consumer<Map<String, Object>> eventEmitter) {
        // No JSON found in the response means null, the same as any other parse failure.
        String json = AgentUtils.extractJson(response);
        if (json == null) return null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = mapper.readValue(json, Map.class);

            // Only a real JSON boolean counts; a string such as "true" or a missing key leaves
            // ready null.
            Boolean ready = parsed.get("ready") instanceof Boolean b ? b : null;
            @SuppressWarnings("unchecked")
            Map<String, Object> clarification =
                    parsed.get("clarification") instanceof Map ? (Map<String, Object>) parsed.get("clarification") : null;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> stepsData =
                    parsed.get("steps") instanceof List ? (List<Map<String, Object>>) parsed.get("steps") : Collections.emptyList();

            // ready=false always clarifies, even when steps are present; with ready absent, a
            // clarification object and no steps also clarify; ready=true with no steps falls
            // through to the empty-plan branch.
            boolean shouldClarify = Boolean.FALSE.equals(ready)
                    || (ready == null && clarification != null && stepsData.isEmpty());
            if (shouldClarify) {
                return DraftPlanPreparation.withClarification(
                        buildClarificationFromCombined(sessionId, goal, parsed, clarification));
            }

            // Empty plan: a declared executionNeed=NONE is only honored when the keyword
            // prior does not demand SQL; otherwise fall back to the legacy planner.
            if (stepsData.isEmpty()) {
                // The execution need is read only when the plan is empty; the same key is read
                // again below for a non-empty plan.
                ExecutionNeed declared = ExecutionNeed.fromPlannerDeclaration(parsed.get("executionNeed"));
                // A NONE declaration is not honored when the keyword prior says the goal needs
                // SQL.
                if (declared == ExecutionNeed.NONE && planOptimizer != null
                        && planOptimizer.keywordPriorRequiresSql(goal, context)) {
                    log.warn("[PlanGenerator] planner declared NONE with empty plan but keyword prior requires SQL — recheck via prior fallback: goal={}", goal);
                    if (eventEmitter != null) {
                        AgentEventEmitter.emit(eventEmitter, "thought",
                                AgentEventEmitter.statusThoughtEvent("planDeclaredNoneRecheck", null,
                                        "规划模型声明无需取数，但与任务关键词先验分歧——按取数任务重新规划…"));
                    }
                    return null; // fall back to the legacy planner
                }
                // Otherwise the declared need is recorded on the context, but null is still
                // returned, so the caller still takes its other path.
                planOptimizer.applyDeclaredExecutionNeed(goal, declared, context);
                return null;
            }

            // Sent before the plan is built, so it goes out even when buildPlanFromSteps then
            // returns null.
            AgentEventEmitter.emit(eventEmitter, "mode_changed",
                    Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft"));

            ExecutionPlan plan = planOptimizer.buildPlanFromSteps(
                    goal, stepsData, context,
                    ExecutionNeed.fromPlannerDeclaration(parsed.get("executionNeed")));
            if (plan == null) return null;

            if (eventEmitter != null) {
                planOptimizer.emitPlanSteps(eventEmitter, plan);
            }
            // Plan steps are emitted only when a consumer exists, but the plan is returned either
            // way.
            return DraftPlanPreparation.withPlan(plan);
        } catch (Exception e) {
            // Every exception here, including malformed JSON or a failed cast, is logged and
            // turned into null without the non-recoverable check.
            log.warn("[PlanGenerator] Failed to parse combined draft preparation response: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Fields in the nested clarification object win, then same-named top-level fields, then fixed
     * default text.
     */
    private Map<String, Object> buildClarificationFromCombined(String sessionId,
                                                                String goal,
                                                                Map<String, Object> parsed,
                                                                Map<String, Object> clarification) {
        Map<String, Object> request = new LinkedHashMap<>();
        // The id joins the session id and the current milliseconds, so it is unique per session
        // only down to the millisecond.
        request.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
        request.put("question",
                clarification != null && clarification.get("question") != null
                        ? clarification.get("question")
                        : parsed.getOrDefault("question", "请补充更多任务细节"));
        request.put("reason",
                clarification != null && clarification.get("reason") != null
                        ? clarification.get("reason")
                        : parsed.getOrDefault("reason", "目标描述不够明确"));
        request.put("contextSummary", goal);
        // When a clarification object exists only its options are looked at, top-level options are
        // ignored; a non-array value is replaced by three default options.
        Object options = clarification != null ? clarification.get("options") : parsed.get("options");
        request.put("options", options instanceof List ? options
                : List.of("补充分析目标", "补充数据范围", "补充预期产物"));
        return request;
    }

    /**
     * Returns true at once for a wrapped OpenAPI exception or a local interruption.
     */
    public static boolean isNonRecoverableFailure(Exception failure) {
        if (BuiltinMaxComputeLLMClient.findOpenApiException(failure) != null
                || FailoverLLMClient.isLocalInterruption(failure)) {
            return true;
        }
        // Walks the cause chain and stops at the first API-type cause; that one alone decides the
        // result.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof LlmApiException
                    || cause instanceof RetryLogic.ApiErrorException
                    || cause instanceof AgentErrorException agent && agent.error() instanceof AgentError.ApiError) {
                // The API error is extracted from the outermost failure, not from the matched
                // cause; a null from retryable means no retry applies, so the failure counts as
                // non-recoverable.
                return RetryLogic.retryable(RetryLogic.extractApiError(failure), null) == null;
            }
        }
        // Exceptions with no API-type cause anywhere in the chain count as recoverable.
        return false;
    }

    // -------------------------------------------------------------------------
    // Goal completeness & clarification
    // -------------------------------------------------------------------------
    public Map<String, Object> analyzeGoalCompleteness(String sessionId, String goal) {
        if (!llmClient.isConfigured()) return null;

        try {
            // Without a context builder a bare context holding only the session id is used, so the
            // prompt sees no other session state.
            AgentContext context = executionContextBuilder != null
                    ? executionContextBuilder.resolveExecutionContext(sessionId)
                    : buildContextFallback(sessionId);
            String prompt = promptManager.buildClarificationAnalysisPrompt(goal, context);
            int timeoutMs = advancedConfig.getStepTimeout() * 1000;
            String response = StudioSdkTextTask.run(
                    llmClient, "你是一个需求分析助手，负责判断用户输入是否需要补充信息。请严格按要求返回 JSON。", prompt,
                    LLMClient.RequestOptions.withMaxTokens(advancedConfig.getClarifyMaxTokens())
                            .withTimeout(timeoutMs)
                            .withConnectionId(context != null ? context.getConnectionId() : null));

            String json = AgentUtils.extractJson(response);
            if (json == null) return null;

            ObjectMapper mapper = new ObjectMapper();
            @SuppressWarnings("unchecked")
            Map<String, Object> analysis = mapper.readValue(json, Map.class);

            // A missing or non-boolean ready is treated as ready, so null is returned both when no
            // clarification is needed and when analysis fails recoverably.
            boolean ready = analysis.get("ready") instanceof Boolean b ? b : true;
            if (ready) return null;

            Map<String, Object> clarification = new LinkedHashMap<>();
            clarification.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
            clarification.put("question", analysis.getOrDefault("question", "请补充更多任务细节"));
            clarification.put("reason", analysis.getOrDefault("reason", "目标描述不够明确"));
            clarification.put("contextSummary", goal);
            Object options = analysis.get("options");
            // A non-array options value is replaced by the same three default options used
            // elsewhere.
            clarification.put("options", options instanceof List ? options : List.of("补充分析目标", "补充数据范围", "补充预期产物"));
            return clarification;

        } catch (Exception e) {
            if (isNonRecoverableFailure(e)) {
                throw e instanceof RuntimeException re ? re : new RuntimeException(e);
            }
            log.warn("[PlanGenerator] Goal completeness analysis failed, proceeding without clarification: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Builds a fixed clarification with no LLM call; its default options differ from the LLM-based
     * ones in the second entry.
     */
    public Map<String, Object> createClarificationRequest(String sessionId, String goal) {
        Map<String, Object> clarification = new LinkedHashMap<>();
        clarification.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
        clarification.put("question", "请补充本次 Agent 任务的目标、范围或预期产物");
        clarification.put("reason", "任务描述为空或信息不足，无法生成可审批计划");
        clarification.put("contextSummary", goal);
        clarification.put("options", List.of("补充分析目标", "补充需要修改的范围", "补充预期产物"));
        return clarification;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------
    private ExecutionPlan parsePlanResponse(String response, String goal, AgentContext context) {
        // Returns null when no step factory is wired or no steps could be extracted, which is what
        // triggers salvage in the streaming path.
        List<Map<String, Object>> stepsData = planStepFactory != null
                ? planStepFactory.extractPlanStepsFromResponse(response)
                : null;
        if (stepsData == null) {
            return null;
        }
        // The declared execution need is pulled from the same raw response as the steps.
        return planOptimizer.buildPlanFromSteps(goal, stepsData, context,
                planStepFactory.extractDeclaredExecutionNeed(response));
    }

    private AgentContext buildContextFallback(String sessionId) {
        AgentContext context = new AgentContext();
        context.setSessionId(sessionId);
        return context;
    }

    /**
     * Returns 0 when there is no profile or depth, and for NONE or LIGHT depth.
     */
    private int planBudgetForDepth(String goal, AgentContext context) {
        if (context == null || context.getTaskProfile() == null) return 0;

        ReasoningDepth depth = context.getTaskProfile().getReasoningDepth();
        if (depth == null) return 0;

        if (depth == ReasoningDepth.NONE || depth == ReasoningDepth.LIGHT) {
            return 0;
        }
        // The per-depth value is used only when no ThinkingBudgetConfig is wired; otherwise the
        // configured planner budget, clamped at 0, applies to both MEDIUM and DEEP.
        int depthBudget = switch (depth) {
            case MEDIUM -> 1024;
            case DEEP -> 2048;
            default -> 0;
        };
        int configBudget = thinkingBudgetConfig != null
                ? Math.max(0, thinkingBudgetConfig.getPlannerBudget())
                : depthBudget;

        // A step list counts as detected from either the boolean flag or the presence of a reason.
        boolean stepListDetected = Boolean.TRUE.equals(context.get("stepListDetected"))
                || context.get("stepListReason") != null;
        List<String> explicitTables = extractExplicitTableNames(goal);
        // One explicit table is not enough; two or more are needed.
        boolean hasExplicitTables = explicitTables.size() >= 2;

        int effectiveBudget;
        // A step list plus two or more tables means the goal is already structured, so thinking is
        // turned off.
        if (stepListDetected && hasExplicitTables) {
            effectiveBudget = 0;
            log.info("[PlanGenerator] Structured prompt with explicit tables ({}) → thinking_budget=0 (depth={})",
                    explicitTables.size(), depth);
        } else if (!stepListDetected && !hasExplicitTables) {
            effectiveBudget = configBudget;
            log.info("[PlanGenerator] planBudget for depth={}: config={}, effective={}",
                    depth, thinkingBudgetConfig != null ? thinkingBudgetConfig.getPlannerBudget() : "null", effectiveBudget);
        } else {
            // With exactly one signal the budget is capped at 128; for example DEEP with a
            // configured 3000 becomes 128, and a configured 64 stays 64.
            effectiveBudget = Math.min(configBudget, 128);
            log.info("[PlanGenerator] Partial structure (stepList={}, tables={}) → thinking_budget={} (depth={})",
                    stepListDetected, explicitTables.size(), effectiveBudget, depth);
        }
        return effectiveBudget;
    }
}

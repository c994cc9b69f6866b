/*
 * Lets the agent create, revise or skip steps of the execution plan held in the AgentContext. For
 * create, a goal is chosen from the argument and the context, and up to three plan sources are
 * tried in order (semantic router, generic builder, plan generator). The first plan with steps is
 * stored in the context, refreshed into the execution contract, optionally persisted to the
 * session, announced as a "plan" event and turned into a system directive that names the first
 * step to run. Revise and skip hand the change to PlanStepSynchronizer and turn the map it returns
 * into a SkillResult.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.core.util.PlanStepUtils;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PlanSkill implements Skill {
    private static final String NAME = "plan";
    private static final String DESCRIPTION = "Generate multi-step plan (complex tasks only)";

    /**
     * Any collaborator may be left null by the shorter constructors; execute checks each optional
     * one before use and skips that stage, e.g. there is no contract refresh without
     * contractRefresher and no session write without sessionManager.
     */
    private final PlanGenerator planGenerator;
    private final ExecutionContractRefresher contractRefresher;
    private final SessionManager sessionManager;
    private final GenericPlanBuilder genericPlanBuilder;
    private final SemanticPlanRouter semanticPlanRouter;

    /**
     * The shorter constructors delegate to the five-argument one, passing null for each
     * collaborator they omit.
     */
    public PlanSkill(PlanGenerator planGenerator) {
        this(planGenerator, null, null, null, null);
    }

    public PlanSkill(PlanGenerator planGenerator, ExecutionContractRefresher contractRefresher) {
        this(planGenerator, contractRefresher, null, null, null);
    }

    public PlanSkill(PlanGenerator planGenerator,
                     ExecutionContractRefresher contractRefresher,
                     SessionManager sessionManager) {
        this(planGenerator, contractRefresher, sessionManager, null, null);
    }

    public PlanSkill(PlanGenerator planGenerator,
                     ExecutionContractRefresher contractRefresher,
                     SessionManager sessionManager,
                     GenericPlanBuilder genericPlanBuilder) {
        this(planGenerator, contractRefresher, sessionManager, genericPlanBuilder, null);
    }

    public PlanSkill(PlanGenerator planGenerator,
                     ExecutionContractRefresher contractRefresher,
                     SessionManager sessionManager,
                     GenericPlanBuilder genericPlanBuilder,
                     SemanticPlanRouter semanticPlanRouter) {
        this.planGenerator = planGenerator;
        this.contractRefresher = contractRefresher;
        this.sessionManager = sessionManager;
        this.genericPlanBuilder = genericPlanBuilder;
        this.semanticPlanRouter = semanticPlanRouter;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.enumeration("action", "Action: create (default, generate new plan), revise (modify current step), or skip (skip a step)", false, List.of("create", "revise", "skip")),
                SkillParameter.string("goal", "For create: planning goal (optional, defaults to current session goal)", false),
                SkillParameter.string("description", "For revise: new step description (blank = keep current)", false),
                SkillParameter.string("tool", "For revise: new tool name (blank = keep current)", false),
                SkillParameter.string("argsJson", "For revise: new args JSON (blank = keep current)", false),
                SkillParameter.string("stepId", "For skip: step ID to skip (e.g. step-schema); takes priority over stepIndex", false),
                SkillParameter.number("stepIndex", "For skip: step index (0-based); used when stepId is absent. skip REQUIRES one of stepId/stepIndex — a skip carrying neither is rejected (no implicit current step)", false),
                SkillParameter.string("reason", "For skip: reason for skipping (≥8 chars, required)", false)
        };
    }

    @Override
    public Set<ToolCapability> getRequiredCapabilities() {
        return Collections.emptySet(); // No MaxCompute access needed
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Every action needs the context: create reads the goal from it and stores the plan there,
        // and revise and skip edit the plan it holds.
        if (context == null) {
            return SkillResult.failure("AgentContext not available");
        }

        // A missing action defaults to create, and any value other than revise or skip also takes
        // the create path.
        String action = SkillArgUtils.asString(args != null ? args.get("action") : null, "create");

        // Handle 'revise' action: update current step
        if ("revise".equals(action)) {
            return executeRevise(args, context);
        }

        // Handle 'skip' action: mark step as skipped
        if ("skip".equals(action)) {
            return executeSkip(args, context);
        }

        // Default: 'create' action
        String contextGoal = context.getGoal();
        String argGoal = SkillArgUtils.asString(args != null ? args.get("goal") : null, null);

        // The argument goal wins unless it drops an explicit table named in the context goal.
        String goal = chooseAuthoritativeGoal(argGoal, contextGoal);

        if (goal == null || goal.isBlank()) {
            return SkillResult.failure("缺少目标描述，无法生成计划");
        }

        try {
            // Sources are tried in order and the first non-null plan wins; planSource records
            // which one produced it (playbook, deterministic or llm) for the plan event.
            ExecutionPlan plan = null;
            String planSource = "llm";
            if (semanticPlanRouter != null) {
                plan = semanticPlanRouter.tryBuildDeterministicSemanticPlan(goal, context, context.getEventEmitter());
                if (plan != null) {
                    planSource = "playbook";
                }
            }
            if (plan == null && genericPlanBuilder != null) {
                plan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
                if (plan != null) {
                    planSource = "deterministic";
                }
            }
            if (plan == null) {
                plan = planGenerator.generatePlan(goal, context, context.getEventEmitter());
                planSource = "llm";
            }

            // A source that returns a plan with no steps is not retried with the next source; the
            // plan is rejected here instead.
            if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
                return SkillResult.failure("计划生成失败或返回空步骤");
            }

            // Bind explicit table names from the goal to the plan steps
            if (planGenerator != null) {
                // Binding runs whatever the plan source was, so playbook and deterministic plans
                // get the same table binding as LLM plans.
                planGenerator.bindExplicitPlanTables(goal, context, plan.getSteps());
            }

            // Store plan in context
            context.setPlan(plan);
            // The refresh runs after setPlan because it is given only the context and so sees the
            // new plan through it.
            if (contractRefresher != null) {
                contractRefresher.refresh(context, context.getEventEmitter(), true);
            }

            // Persist to session
            if (sessionManager != null && context.getSessionId() != null) {
                // A separate final local is needed because plan is reassigned above, and the
                // lambda can only capture effectively final variables; the session gets approval
                // status not_required, matching the emitted event.
                final var finalPlan = plan;
                sessionManager.applySessionMutation(context.getSessionId(), session -> {
                    session.setPlan(finalPlan);
                    session.setPlanApprovalStatus("not_required");
                });
            }

            // Emit plan event
            if (context.getEventEmitter() != null) {
                // LinkedHashMap keeps the payload keys in insertion order; source marks the event
                // as coming from this tool, while plan_source names the plan source.
                Map<String, Object> planPayload = new LinkedHashMap<>();
                planPayload.put("plan", plan.toMap(false));
                planPayload.put("source", "plan_tool");
                planPayload.put("planApprovalStatus", "not_required");
                planPayload.put("plan_source", planSource);
                AgentEventEmitter.emit(context.getEventEmitter(), "plan", planPayload);
            }

            // Set system directive to guide next step
            String nextStepHint = null;
            // The directive targets the first non-null step whose tool is not finish; if there is
            // no such step, neither a directive nor nextStepHint is set.
            ExecutionPlan.PlanStep firstStep = findFirstExecutableStep(plan);
            if (firstStep != null) {
                // Falls back to the step id when the description is null, so a step without a
                // description is still named.
                String desc = firstStep.getDescription() != null
                        ? firstStep.getDescription() : firstStep.getId();
                String tool = firstStep.getTool();
                StringBuilder feedback = new StringBuilder();
                feedback.append("计划已生成（共 ").append(plan.getSteps().size()).append(" 步）。")
                        .append("必须立即执行步骤 1/").append(plan.getSteps().size())
                        .append("：").append(desc);
                if (tool != null && !tool.isBlank()) {
                    feedback.append("（预期工具：").append(tool).append("）");
                }
                feedback.append("。未完成所有计划步骤前禁止调用 finish。");
                // The directive tells the model to run that step at once and not to call finish
                // before all plan steps are done.
                context.setSystemDirective(feedback.toString());
                nextStepHint = desc;
            }

            // Build result data with steps summary
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("planId", plan.getId());
            data.put("goal", plan.getGoal());
            data.put("stepCount", plan.getSteps().size());
            // The summary covers every step, finish steps included, with 0-based indexes that line
            // up with the stepIndex that skip accepts.
            data.put("steps", summarizeSteps(plan));
            if (nextStepHint != null) {
                data.put("nextStepHint", nextStepHint);
            }

            return SkillResult.success("已生成 " + plan.getSteps().size() + " 步计划，接下来按步骤依次执行", data);
        } catch (Exception e) {
            // Any exception from planning, binding, refresh or persistence becomes a failure
            // carrying the root-cause message, with the given text as fallback.
            return SkillResult.failure("生成计划时发生异常: "
                    + BuiltinMaxComputeLLMClient.messageWithRootCause(e, "规划失败"));
        }
    }

    /**
     * Keeps the argument goal unless it would lose a table named explicitly in the context goal. A
     * blank goal counts as absent, and with both absent the result is null. Example: if the
     * context goal names tables a.t1 and a.t2, an argument goal naming only a.t1 fails containsAll
     * and the context goal is returned. An argument goal naming A.T1, a.t2 and a.t3 keeps the
     * argument, since tables are compared lowercased.
     */
    static String chooseAuthoritativeGoal(String argGoal, String contextGoal) {
        boolean hasArgGoal = argGoal != null && !argGoal.isBlank();
        boolean hasContextGoal = contextGoal != null && !contextGoal.isBlank();
        if (!hasArgGoal) {
            return hasContextGoal ? contextGoal : null;
        }
        if (!hasContextGoal) {
            return argGoal;
        }
        List<String> contextTables = extractExplicitTables(contextGoal);
        if (contextTables.isEmpty()) {
            return argGoal;
        }
        List<String> argTables = extractExplicitTables(argGoal);
        return argTables.containsAll(contextTables) ? argGoal : contextGoal;
    }

    /**
     * Collects the tokens AgentUtils considers likely explicit table names, lowercased with
     * Locale.ROOT and de-duplicated in first-seen order.
     */
    private static List<String> extractExplicitTables(String text) {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        for (String token : AgentUtils.extractStructuredTokens(text)) {
            if (AgentUtils.isLikelyExplicitTableToken(token)) {
                tables.add(token.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return new ArrayList<>(tables);
    }

    private ExecutionPlan.PlanStep findFirstExecutableStep(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return null;
        }
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (step == null) {
                continue;
            }
            String tool = step.getTool();
            if (tool != null && "finish".equalsIgnoreCase(tool.trim())) {
                continue;
            }
            return step;
        }
        return null;
    }

    private List<Map<String, Object>> summarizeSteps(ExecutionPlan plan) {
        List<Map<String, Object>> summaries = new ArrayList<>();
        int idx = 0;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // idx is the position in the step list, the same numbering that skip uses for
            // stepIndex.
            entry.put("index", idx++);
            entry.put("id", step.getId());
            entry.put("description", step.getDescription());
            // The tool key is left out of the entry rather than written as null.
            if (step.getTool() != null) {
                entry.put("tool", step.getTool());
            }
            summaries.add(entry);
        }
        return summaries;
    }

    /**
     * Skip a plan step named by stepId or stepIndex. The reason must be at least 8 chars.
     */
    private SkillResult executeSkip(Map<String, Object> args, AgentContext context) {
        // Validate reason first
        String reason = SkillArgUtils.asString(args != null ? args.get("reason") : null, null);
        // The reason is checked before the target, so a short reason fails even when the step
        // exists; the length counts the trimmed text, so padding with spaces does not pass.
        if (reason == null || reason.trim().length() < PlanStepUtils.MIN_SKIP_REASON_LENGTH) {
            return SkillResult.failure(String.format(
                    "reason 必须 ≥%d 字符，避免误跳 verified SQL 步骤", PlanStepUtils.MIN_SKIP_REASON_LENGTH));
        }
        reason = reason.trim();

        // Explicit target: stepId (preferred) or stepIndex (fallback).
        // There is no implicit "current step" targeting.
        Integer stepIndex = null;
        String stepId = SkillArgUtils.asString(args != null ? args.get("stepId") : null, null);
        // A non-blank stepId wins even when stepIndex is also given, and an unknown id fails here
        // instead of falling back to stepIndex.
        if (stepId != null && !stepId.isBlank()) {
            // Resolve stepId to current index at this moment
            Integer resolved = resolveStepIdToIndex(context, stepId.trim());
            if (resolved == null) {
                return SkillResult.failure(String.format(
                        "stepId='%s' 在当前 plan 中无对应 step", stepId));
            }
            stepIndex = resolved;
        } else {
            Object raw = args != null ? args.get("stepIndex") : null;
            if (raw != null) {
                // Integer.MIN_VALUE marks an unparseable value and is turned into null, so a bad
                // index reaches the synchronizer the same way a missing one does.
                stepIndex = SkillArgUtils.asInt(raw, Integer.MIN_VALUE);
                if (stepIndex == Integer.MIN_VALUE) {
                    stepIndex = null;
                }
            }
        }

        // stepIndex is null here when neither target was usable; the returned map carries success
        // plus error or message, which are mapped to the SkillResult below.
        Map<String, Object> result =
                PlanStepSynchronizer.skipPlanStepByIndex(context, stepIndex, reason, null);
        // Only Boolean.TRUE counts as success; a missing or non-Boolean flag is treated as
        // failure.
        boolean ok = Boolean.TRUE.equals(result.get("success"));
        if (!ok) {
            return SkillResult.failure(String.valueOf(result.getOrDefault("error", "skip failed")));
        }
        // The whole synchronizer map is returned as the result data.
        return SkillResult.success(
                String.valueOf(result.getOrDefault("message", "步骤已跳过")), result);
    }

    /**
     * Maps a step id to its position in the context's plan at the time of the call. Ids compare
     * exactly and case-sensitively, and the first match wins; with no plan, no steps or no match
     * the result is null.
     */
    private static Integer resolveStepIdToIndex(AgentContext context, String stepId) {
        if (context == null || context.getPlan() == null) {
            return null;
        }
        List<com.mivelor.server.agent.core.ExecutionPlan.PlanStep> steps =
                context.getPlan().getSteps();
        if (steps == null) {
            return null;
        }
        for (int i = 0; i < steps.size(); i++) {
            com.mivelor.server.agent.core.ExecutionPlan.PlanStep s = steps.get(i);
            if (s != null && stepId.equals(s.getId())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Revise the current plan step's description, tool and/or args in place.
     * New args come from an "args" map or, failing that, from "argsJson".
     */
    private SkillResult executeRevise(Map<String, Object> args, AgentContext context) {
        String description = SkillArgUtils.asString(args != null ? args.get("description") : null, null);
        String tool = SkillArgUtils.asString(args != null ? args.get("tool") : null, null);
        Map<String, Object> newArgs = null;
        Object argsField = args != null ? args.get("args") : null;
        // An args map takes priority over argsJson; its entries are copied with keys converted by
        // String.valueOf and null keys dropped, e.g. {1: "x", null: "y"} becomes {"1": "x"}.
        if (argsField instanceof Map<?, ?> m) {
            newArgs = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getKey() != null) {
                    newArgs.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } else {
            // argsJson is read only when args is not a map, and a blank string leaves newArgs
            // null.
            String argsJson = SkillArgUtils.asString(args != null ? args.get("argsJson") : null, null);
            if (argsJson != null && !argsJson.isBlank()) {
                try {
                    ObjectMapper m = new ObjectMapper();
                    // JSON that does not parse into a Map throws, which is returned as a failure
                    // before the synchronizer is called.
                    newArgs = m.readValue(argsJson, Map.class);
                } catch (Exception ex) {
                    return SkillResult.failure("argsJson parse failed: " + ex.getMessage());
                }
            }
        }
        // Null description, tool or newArgs are passed through unchanged; what a null means for
        // the step is decided by PlanStepSynchronizer.
        Map<String, Object> result = PlanStepSynchronizer.reviseCurrentPlanStep(
                context, description, tool, newArgs, null);
        boolean ok = Boolean.TRUE.equals(result.get("success"));
        if (!ok) {
            return SkillResult.failure(String.valueOf(result.getOrDefault("error", "revise failed")));
        }
        return SkillResult.success(
                String.valueOf(result.getOrDefault("message", "Step revised")), result);
    }

}

/*
 * Plan steps move through status strings. "completed" and "skipped" count as done, while "failed"
 * and "running" stay open, so a later call can match the same step again. Each status change here
 * ends with advancePastFinished, which points the plan's current index at the first open step and
 * marks the plan completed once no step is open. It then emits a plan_step_updated event carrying
 * the step id, index, status and any skip reason. Tool names are compared only after alias mapping
 * and the equivalence table, and a table-bound read must also name a table the step names. The set
 * of registered tools is static, so one update is seen by every instance.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.skills.SkillRegistry;
import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the session's execution plan in step with what the agent actually runs: marks the matching
 * step completed or failed after each tool call, binds calls that name a plan step, skips steps that do
 * not apply, and holds the static rules (tool aliases, dependencies, target-bound reads) the plan code shares.
 */
public class PlanStepSynchronizer {

    /** Tools that may stand in for each other when a call is matched to a plan step (looked up by the actual tool). */
    public static final Map<String, Set<String>> TOOL_EQUIVALENTS = Map.of(
            "getTableSchema", Set.of("getTableSchema", "getMultiTableSchema"),
            "getMultiTableSchema", Set.of("getMultiTableSchema", "getTableSchema"),
            "executeSqlSnippet", Set.of("executeSqlSnippet", "executeQuery"));

    /**
     * Maps loose names the model writes to canonical tool names, so " sql " becomes
     * "executeQuery". Names not in the map pass through trimmed but otherwise unchanged.
     */
    private static final Map<String, String> TOOL_ALIASES = Map.of(
            "query", "executeQuery", "runSql", "executeQuery", "executeSql", "executeQuery",
            "sql", "executeQuery", "getSchema", "getTableSchema", "describeTable", "getTableSchema",
            "chart", "generateChart", "report", "saveReport");
    /**
     * Compared in lower case after trimming, so "Think" counts. Open steps with these names are
     * completed by completeCognitiveSteps rather than by a real tool call.
     */
    private static final Set<String> COGNITIVE_TOOLS = Set.of(
            "think", "analyze", "analysis", "reason", "reasoning", "reflect", "summarize", "synthesize", "review");
    private static final Set<String> TARGET_BOUND_READS = Set.of(
            "getTableSchema", "getMultiTableSchema", "getTablePartitions", "getTableStatistics");
    private static final Set<String> PARTITION_TOOLS = Set.of("getTablePartitions");
    /**
     * Case-insensitive and anchored, with an optional "step" or "s" prefix and one optional
     * separator before the digits. "Step 3" and "s_3" match, but "step--3" and "task3" do not.
     */
    private static final Pattern STEP_NUMBER = Pattern.compile("(?i)^(?:step|s)?[-_ ]?(\\d+)$");
    /**
     * The English words need word boundaries and ignore case, while the Chinese phrases match
     * anywhere. A single hit anywhere in the description is enough.
     */
    private static final Pattern CONCRETE_SIGNAL = Pattern.compile(
            "(?i)\\b(select|insert|create|execute|run|query|sql|chart|report|schema|table)\\b|查询|执行|建表|图表|报告|表结构");

    /**
     * Replaced as a whole by updateRegisteredTools rather than edited in place, and volatile, so
     * readers in any thread see either the old or the new immutable set.
     */
    private static volatile Set<String> registeredTools = Set.of();

    private final SkillRegistry skillRegistry;
    private final Consumer<Map<String, Object>> eventEmitter;
    /**
     * When set, it takes precedence over eventEmitter in emit.
     */
    private EventEmitterRegistry eventEmitterRegistry;

    public PlanStepSynchronizer(SkillRegistry skillRegistry, Consumer<Map<String, Object>> eventEmitter) {
        this.skillRegistry = skillRegistry;
        this.eventEmitter = eventEmitter;
    }

    public void setEventEmitterRegistry(EventEmitterRegistry eventEmitterRegistry) {
        this.eventEmitterRegistry = eventEmitterRegistry;
    }

    // ── static rules ──

    public static String normalizePlanTool(String tool) {
        if (tool == null) {
            return null;
        }
        String trimmed = tool.trim();
        return TOOL_ALIASES.getOrDefault(trimmed, trimmed);
    }

    public static boolean isCognitiveToolName(String tool) {
        // Not passed through alias mapping, so only the literal names in COGNITIVE_TOOLS count.
        return tool != null && COGNITIVE_TOOLS.contains(tool.trim().toLowerCase(Locale.ROOT));
    }

    public static boolean isRegisteredToolName(String tool) {
        // Exact, case-sensitive lookup with no alias mapping, so "sql" counts only if "sql" itself
        // was registered.
        return tool != null && registeredTools.contains(tool);
    }

    public static void updateRegisteredTools(Collection<String> tools) {
        // Set.copyOf makes an immutable snapshot, so later changes to the caller's collection are
        // not seen. A null collection clears the set.
        registeredTools = tools != null ? Set.copyOf(tools) : Set.of();
    }

    public static boolean hasConcreteExecutionSignal(String description) {
        return description != null && CONCRETE_SIGNAL.matcher(description).find();
    }

    /** "1", "s1", "step_1" and "Step 1" all become "step-1"; other ids are returned as they are. */
    public static String normalizeStepIdAlias(String id) {
        if (id == null) {
            return null;
        }
        Matcher m = STEP_NUMBER.matcher(id.trim());
        // BigInteger drops leading zeros and accepts numbers of any length, so "step_007" becomes
        // "step-7". An id like "load-data" does not match and is only trimmed.
        return m.matches() ? "step-" + new BigInteger(m.group(1)) : id.trim();
    }

    /** A step is ready when every step it depends on is completed or skipped. */
    public static boolean areDependenciesReady(ExecutionPlan.PlanStep step, AgentContext context) {
        if (step == null || step.getDependsOn() == null || step.getDependsOn().isEmpty()) {
            return true;
        }
        // Without a plan there is nothing to wait on, so the step counts as ready.
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null || plan.getSteps() == null) {
            return true;
        }
        for (String dep : step.getDependsOn()) {
            String depId = normalizeStepIdAlias(dep);
            for (ExecutionPlan.PlanStep other : plan.getSteps()) {
                // A dependency may name a step by its raw id or by its alias. A dependency that
                // names no existing step is ignored and so never blocks. A failed dependency does
                // block, because failed is not done.
                if (other != null && (dep.equals(other.getId()) || depId.equals(other.getId()))
                        && !isDone(other)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A read whose result depends on which table it reads (schema, partitions, statistics). */
    public static boolean isTargetBoundRead(String tool, Map<String, Object> input) {
        // The input must name at least one table. A schema call with no table arguments is not
        // target-bound and matches any step.
        return tool != null && TARGET_BOUND_READS.contains(normalizePlanTool(tool)) && !targets(input).isEmpty();
    }

    /** True unless both the call and the step name target tables and they share none. */
    public static boolean readTargetsMatchPlanStep(String tool, Map<String, Object> args, ExecutionPlan.PlanStep step) {
        if (!isTargetBoundRead(tool, args) || step == null) {
            return true;
        }
        Set<String> stepTargets = targets(step.getArgs());
        if (stepTargets.isEmpty()) {
            return true;
        }
        // Both sides pass through simple() first. A call on "proj.`Orders`" therefore matches a
        // step on "orders", because both reduce to "orders".
        return targets(args).stream().anyMatch(stepTargets::contains);
    }

    public static Map<String, Object> skipPlanStepByIndex(AgentContext context, Integer index, String reason,
                                                          Consumer<Map<String, Object>> emitter) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null || plan.getSteps() == null || index == null || index < 0 || index >= plan.getSteps().size()) {
            return Map.of("success", false, "error", "no plan step at index " + index);
        }
        ExecutionPlan.PlanStep step = plan.getSteps().get(index);
        // Only completed or skipped steps are refused. A failed or running step can still be
        // skipped.
        if (isDone(step)) {
            return Map.of("success", false, "error", "step " + step.getId() + " is already " + step.getStatus());
        }
        // The status must change before advancePastFinished runs, or the current index would stop
        // on this step.
        step.setStatus("skipped");
        step.setSkipReason(reason);
        advancePastFinished(plan);
        // Two separate maps are built because the returned one gets a "success" key that the
        // emitted event must not carry. This static path uses the passed emitter, not an
        // instance's registry.
        Map<String, Object> result = stepEvent(step, index);
        result.put("success", true);
        if (emitter != null) {
            emitter.accept(Map.of("type", "plan_step_updated", "data", stepEvent(step, index)));
        }
        return result;
    }

    public static Map<String, Object> reviseCurrentPlanStep(AgentContext context, String description, String tool,
                                                            Map<String, Object> args,
                                                            Consumer<Map<String, Object>> emitter) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        ExecutionPlan.PlanStep step = plan != null ? plan.getCurrentStep() : null;
        // Only the current step can be revised. A plan whose current index is past every step, or
        // points at a done step, is refused.
        if (step == null || isDone(step)) {
            return Map.of("success", false, "error", "no current plan step to revise");
        }
        if (description != null && !description.isBlank()) {
            step.setDescription(description);
        }
        if (tool != null && !tool.isBlank()) {
            step.setTool(normalizePlanTool(tool));
        }
        if (args != null) {
            // Args are replaced whole, not merged. Null args keep the old ones, and the step's
            // status is left as it is.
            step.setArgs(args);
        }
        Map<String, Object> result = stepEvent(step, plan.getCurrentStepIndex());
        result.put("success", true);
        result.put("message", "Step " + step.getId() + " revised");
        if (emitter != null) {
            emitter.accept(Map.of("type", "plan_step_updated", "data", stepEvent(step, plan.getCurrentStepIndex())));
        }
        return result;
    }

    // ── instance: sync with executed actions ──

    /** Marks the first open step whose tool matches the action completed (or failed) and moves the plan on. */
    public void syncPlanStepComplete(AgentAction action, AgentObservation observation, AgentContext context) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (action == null || observation == null || plan == null || plan.getSteps() == null) {
            return;
        }
        // The normalized name is used for tool matching, while the raw name goes to the target
        // check, which normalizes again itself.
        String tool = normalizePlanTool(action.getTool());
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        // Only the first step in plan order that passes every check is updated, so one action
        // settles at most one step. Steps with unfinished dependencies or other target tables are
        // passed over.
        for (int i = 0; i < steps.size(); i++) {
            ExecutionPlan.PlanStep step = steps.get(i);
            if (step == null || isDone(step) || !toolMatches(tool, step.getTool())
                    || !areDependenciesReady(step, context)
                    || !readTargetsMatchPlanStep(action.getTool(), action.getArgs(), step)) {
                continue;
            }
            if (observation.isSuccess()) {
                step.setStatus("completed");
                step.setResult(observation.getResult());
            } else {
                // A failed step stays open and keeps its retry count, so a retry of the same tool
                // matches it again and raises the count, e.g. from 1 to 2.
                step.setStatus("failed");
                step.setRetryCount(step.getRetryCount() + 1);
                step.setError(String.valueOf(observation.getResult()));
            }
            advancePastFinished(plan);
            emit(stepEvent(step, i));
            return;
        }
    }

    /** Binds a tool call that names its plan step (input planStepId) to that step and starts it. */
    public AdvanceResult advanceByExplicitId(ContentBlock.ToolUse toolUse, ExecutionPlan plan) {
        // A call without input or without a planStepId is reported as off-plan, and no step is
        // touched.
        Object hint = toolUse.input() != null ? toolUse.input().get("planStepId") : null;
        if (hint == null || plan == null || plan.getSteps() == null) {
            return new AdvanceResult.OffPlan(toolUse.name());
        }
        String id = String.valueOf(hint);
        String normalized = normalizeStepIdAlias(id);
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (step == null || !(id.equals(step.getId()) || normalized.equals(step.getId()))) {
                continue;
            }
            String expected = normalizePlanTool(step.getTool());
            String actual = normalizePlanTool(toolUse.name());
            // A step with no tool or a cognitive tool accepts any call. On a mismatch the Error
            // leaves the step's status unchanged.
            if (expected != null && !isCognitiveToolName(expected) && !toolMatches(actual, expected)) {
                return new AdvanceResult.Error("plan step " + step.getId() + " expects " + expected + ", got " + actual,
                        step.getId(), expected, actual);
            }
            // Only a pending step is started and timestamped. A call bound to a running, failed or
            // completed step still returns Matched without changing it.
            if ("pending".equals(step.getStatus())) {
                step.setStatus("running");
                step.setStartedAtMs(System.currentTimeMillis());
            }
            return new AdvanceResult.Matched(step, step.getId());
        }
        return new AdvanceResult.Warning("no plan step with id " + id, id);
    }

    public void markPlanStepSkippedNotApplicable(AgentAction action, AgentContext context, String reason) {
        if (action != null) {
            markPendingPlanStepSkippedNotApplicable(action.getTool(), context, reason);
        }
    }

    /** Skips the first open step for the tool; returns its index, or null when there is none. */
    public Integer markPendingPlanStepSkippedNotApplicable(String tool, AgentContext context, String reason) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null || plan.getSteps() == null) {
            return null;
        }
        String normalized = normalizePlanTool(tool);
        for (int i = 0; i < plan.getSteps().size(); i++) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(i);
            // Unlike syncPlanStepComplete, this ignores dependencies and table targets and takes
            // the first open step with a matching tool.
            if (step != null && !isDone(step) && toolMatches(normalized, step.getTool())) {
                skip(plan, step, i, reason);
                return i;
            }
        }
        return null;
    }

    /** Partition look-ups are not needed when no known table of the session is partitioned. */
    public void autoSkipPendingPartitionStepsIfNotNeeded(AgentContext context) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        // With no known schemas it cannot tell whether partitions matter, so nothing is skipped.
        if (plan == null || plan.getSteps() == null || context.getKnownTableSchemas() == null
                || context.getKnownTableSchemas().isEmpty()) {
            return;
        }
        boolean anyPartitioned = context.getKnownTableSchemas().values().stream()
                .anyMatch(s -> s != null && s.getPartitionColumns() != null && !s.getPartitionColumns().isEmpty());
        if (anyPartitioned) {
            return;
        }
        for (int i = 0; i < plan.getSteps().size(); i++) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(i);
            // Every open partition step is skipped, and each one emits its own event.
            if (step != null && !isDone(step) && PARTITION_TOOLS.contains(normalizePlanTool(step.getTool()))) {
                skip(plan, step, i, "no_partitioned_tables");
            }
        }
    }

    /** Once a report is saved, the open thinking steps are covered by it. */
    public void autoCompletePendingCognitiveStepsAfterReport(AgentContext context, String source) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null || plan.getSteps() == null) {
            return;
        }
        // The report step must be completed. A failed or running saveReport step leaves the
        // thinking steps open.
        boolean reportDone = plan.getSteps().stream()
                .anyMatch(s -> s != null && "saveReport".equals(normalizePlanTool(s.getTool())) && "completed".equals(s.getStatus()));
        if (reportDone) {
            completeCognitiveSteps(plan, source);
        }
    }

    /** When every concrete step is finished, the remaining thinking steps are done by the final answer. */
    public void autoCompletePendingCognitiveStepsWhenConcreteStepsFinished(AgentContext context, String source) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null || plan.getSteps() == null) {
            return;
        }
        // A failed or pending non-cognitive step keeps the cognitive steps open. An empty plan has
        // none open, so the completion still runs, finding nothing to complete.
        boolean concreteOpen = plan.getSteps().stream()
                .anyMatch(s -> s != null && !isDone(s) && !isCognitiveToolName(s.getTool()));
        if (!concreteOpen) {
            completeCognitiveSteps(plan, source);
        }
    }

    private void completeCognitiveSteps(ExecutionPlan plan, String source) {
        // Each open cognitive step is completed and announced, with a result of "auto_completed:"
        // plus the source. The plan index is moved once, after the loop.
        for (int i = 0; i < plan.getSteps().size(); i++) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(i);
            if (step != null && !isDone(step) && isCognitiveToolName(step.getTool())) {
                step.setStatus("completed");
                step.setResult("auto_completed:" + source);
                emit(stepEvent(step, i));
            }
        }
        advancePastFinished(plan);
    }

    private void skip(ExecutionPlan plan, ExecutionPlan.PlanStep step, int index, String reason) {
        step.setStatus("skipped");
        step.setSkipReason(reason);
        advancePastFinished(plan);
        emit(stepEvent(step, index));
    }

    /**
     * With neither emitter set, the update is not sent anywhere.
     */
    private void emit(Map<String, Object> data) {
        if (eventEmitterRegistry != null) {
            eventEmitterRegistry.emit("plan_step_updated", data);
        } else if (eventEmitter != null) {
            eventEmitter.accept(Map.of("type", "plan_step_updated", "data", data));
        }
    }

    private static Map<String, Object> stepEvent(ExecutionPlan.PlanStep step, int index) {
        // Mutable and ordered, so static callers can add "success" and "message" to the same map.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("stepId", step.getId());
        data.put("stepIndex", index);
        data.put("status", step.getStatus());
        if (step.getSkipReason() != null) {
            data.put("skipReason", step.getSkipReason());
        }
        return data;
    }

    private static void advancePastFinished(ExecutionPlan plan) {
        int i = 0;
        // Finds the first open step. Statuses [completed, skipped, failed, pending] give index 2,
        // and a null step counts as done. When all steps are done the index equals the size and
        // the plan is marked completed.
        while (i < plan.getSteps().size() && isDone(plan.getSteps().get(i))) {
            i++;
        }
        plan.setCurrentStepIndex(i);
        if (i >= plan.getSteps().size()) {
            plan.setStatus("completed");
        }
    }

    private static boolean isDone(ExecutionPlan.PlanStep step) {
        return step == null || "completed".equals(step.getStatus()) || "skipped".equals(step.getStatus());
    }

    private static boolean toolMatches(String actual, String expected) {
        String a = normalizePlanTool(actual);
        String e = normalizePlanTool(expected);
        if (a == null || e == null) {
            return false;
        }
        // The equivalence lookup is keyed by the actual tool. An executeSqlSnippet call satisfies
        // an executeQuery step, but an executeQuery call does not satisfy an executeSqlSnippet
        // step, since executeQuery has no entry and falls back to itself.
        return a.equals(e) || TOOL_EQUIVALENTS.getOrDefault(a, Set.of(a)).contains(e);
    }

    private static Set<String> targets(Map<String, Object> args) {
        if (args == null) {
            return Set.of();
        }
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        // All four keys are gathered together. Collection elements are taken one by one and
        // strings are split on commas, so "db.A, b" yields {"a", "b"}.
        for (String key : List.of("table", "tableName", "tables", "tableNames")) {
            Object v = args.get(key);
            if (v instanceof Collection<?> c) {
                c.forEach(t -> out.add(simple(String.valueOf(t))));
            } else if (v != null && !String.valueOf(v).isBlank()) {
                for (String t : String.valueOf(v).split(",")) {
                    out.add(simple(t));
                }
            }
        }
        return out;
    }

    private static String simple(String table) {
        // Strips backticks, lowercases and keeps the part after the last dot, so "`proj`.`Sales`"
        // becomes "sales".
        String t = table.replace("`", "").trim().toLowerCase(Locale.ROOT);
        return t.substring(t.lastIndexOf('.') + 1);
    }
}

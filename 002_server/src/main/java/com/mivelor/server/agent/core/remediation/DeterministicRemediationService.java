/*
 * Applies the automatic fixes listed under a tool result's "remediation" key and records what was
 * done under "remediation_taken". Entries are handled grouped by action kind in a fixed order.
 * AUTO_FIX and AUTO_RETRY run the tool again through the skill registry and, on success, replace
 * the result map. SKIP_STEP and FALLBACK_SCHEMA_FIRST edit the plan held in the AgentContext,
 * rebuild the checklist from it and sync the session. The context also holds the counters that cap
 * re-runs and fallback loops, and events go to whichever emitter the registry gives at call time.
 */
package com.mivelor.server.agent.core.remediation;

import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 确定性 remediation 执行服务。
 * <p>
 * 按固定优先级处理可自动执行的 remediation：{@code AUTO_FIX}、{@code AUTO_RETRY}、
 * {@code SKIP_STEP} 与 {@code FALLBACK_SCHEMA_FIRST}；不可自动执行的条目记录为 {@code deferred}，
 * 其余 remediation 仍交给后续链路消费或观察。
 * </p>
 */
@Component
public class DeterministicRemediationService {

    private static final Logger log = LoggerFactory.getLogger(DeterministicRemediationService.class);

    private final SkillRegistry skillRegistry;
    private final PlanStepSynchronizer planStepSynchronizer;
    private final ChecklistSyncService checklistSyncService;
    private final AgentRulesConfig rulesConfig;
    /**
     * Not final: either setter may replace it, and the last call wins. A null value means events
     * are emitted with a null emitter.
     */
    private EventEmitterRegistry eventEmitterRegistry;

    @Autowired
    public DeterministicRemediationService(SkillRegistry skillRegistry,
                                          PlanStepSynchronizer planStepSynchronizer,
                                          ChecklistSyncService checklistSyncService,
                                          @Autowired(required = false) AgentRulesConfig rulesConfig) {
        this.skillRegistry = skillRegistry;
        this.planStepSynchronizer = planStepSynchronizer;
        this.checklistSyncService = checklistSyncService;
        // May be null because the bean is optional; the rule getters below fall back to fixed
        // defaults in that case.
        this.rulesConfig = rulesConfig;
    }

    /**
     * 注入事件发射器。
     *
     * <p>主要用于测试路径，生产环境优先使用 {@link #setEventEmitterRegistry(EventEmitterRegistry)} 注入的多会话 registry。</p>
     */
    public void setEventEmitter(Consumer<Map<String, Object>> testEmitter) {
        // Passing null clears any registry set before, including one injected for production.
        if (testEmitter == null) {
            this.eventEmitterRegistry = null;
            return;
        }
        this.eventEmitterRegistry = EventEmitterRegistry.forSingleEmitter(testEmitter);
    }

    /**
     * 注入多会话 EventEmitter 注册表（生产环境路径）。
     */
    @Autowired(required = false)
    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    private Consumer<Map<String, Object>> getEffectiveEmitter() {
        // Looked up on every call rather than cached, so each event goes to the emitter the
        // registry holds at that moment.
        return eventEmitterRegistry != null ? eventEmitterRegistry.currentEmitter() : null;
    }

    private int ruleRemediationReExecuteLimit() {
        // With the default of 1, a stored count of 0 allows one re-run; the count then becomes 1
        // and later attempts with the same fingerprint are refused.
        return rulesConfig != null ? rulesConfig.getRemediationReExecuteLimit() : 1;
    }

    private int ruleNoSnippetMatchLoopCutoff() {
        // With the default of 2, loop counts 0 and 1 may fall back, and a count of 2 hits the
        // cutoff.
        return rulesConfig != null ? rulesConfig.getNoSnippetMatchLoopCutoff() : 2;
    }

    /**
     * 对执行结果应用确定性 remediation。
     *
     * <p>按 AUTO_FIX、AUTO_RETRY、SKIP_STEP、FALLBACK_SCHEMA_FIRST、REPLAN、ASK_LLM_REWRITE、ASK_USER 的顺序处理；
     * 仅前四类在 {@code autoExecutable} 为 true 时会被执行，不可自动执行的条目记录为 deferred。
     * 执行记录写入返回结果的 {@code remediation_taken}。</p>
     */
    public Map<String, Object> applyDeterministicRemediation(AgentAction action,
                                                             Map<String, Object> result,
                                                             AgentContext context) {
        // A null action or result returns the result unchanged, which may itself be null.
        if (action == null || result == null) {
            return result;
        }
        Object remediationObj = result.get("remediation");
        // A missing, non-list or empty remediation value leaves the result untouched, and no
        // "remediation_taken" key is added.
        if (!(remediationObj instanceof List<?> rawRemediation) || rawRemediation.isEmpty()) {
            return result;
        }
        // Elements that are not maps are dropped, and the rest are cast without checks.
        List<Map<String, Object>> remediationEntries = rawRemediation.stream()
                .filter(Map.class::isInstance)
                .map(entry -> (Map<String, Object>) entry)
                .toList();
        if (remediationEntries.isEmpty()) {
            return result;
        }

        List<Map<String, Object>> remediationTaken = new ArrayList<>();
        // Starts as the input map. A successful AUTO_FIX or AUTO_RETRY swaps in the new result, so
        // a later success replaces an earlier one.
        Map<String, Object> currentResult = result;

        // The outer loop fixes the priority and the inner loop keeps input order within one kind.
        // Entries whose action matches none of these seven names are never touched and leave no
        // trace.
        for (String actionName : List.of(
                "AUTO_FIX", "AUTO_RETRY",
                "SKIP_STEP", "FALLBACK_SCHEMA_FIRST",
                "REPLAN", "ASK_LLM_REWRITE", "ASK_USER"
        )) {
            for (Map<String, Object> remediationEntry : remediationEntries) {
                if (!actionName.equals(String.valueOf(remediationEntry.get("action")))) {
                    continue;
                }
                // Only a real Boolean TRUE counts. A missing value or the string "true" makes the
                // entry "deferred", whatever its kind.
                if (!Boolean.TRUE.equals(remediationEntry.get("autoExecutable"))) {
                    remediationTaken.add(buildRemediationTrace(remediationEntry, "deferred"));
                    continue;
                }
                boolean applied = false;
                switch (actionName) {
                    case "AUTO_FIX" -> {
                        Map<String, Object> fixResult = applyAutoFixRemediation(action, context, remediationEntry);
                        if (fixResult != null) {
                            currentResult = fixResult;
                            applied = true;
                        }
                    }
                    case "AUTO_RETRY" -> {
                        Map<String, Object> retryResult = applyAutoRetryRemediation(action, context, remediationEntry);
                        if (retryResult != null) {
                            currentResult = retryResult;
                            applied = true;
                        }
                    }
                    case "SKIP_STEP" -> applied = applySkipStepRemediation(action, context, remediationEntry);
                    case "FALLBACK_SCHEMA_FIRST" -> applied = applySchemaFirstFallbackRemediation(action, context, remediationEntry);
                    // REPLAN, ASK_LLM_REWRITE and ASK_USER entries marked auto-executable fall
                    // through here with applied false, so they get no trace and are left for later
                    // stages.
                    default -> {
                    }
                }
                // A failed or refused attempt adds nothing, so the trace lists only deferred and
                // applied entries.
                if (applied) {
                    remediationTaken.add(buildRemediationTrace(remediationEntry, "applied"));
                }
            }
        }
        if (!remediationTaken.isEmpty()) {
            // Written into the current map, which is the new result after a successful re-run. The
            // map must be mutable.
            currentResult.put("remediation_taken", remediationTaken);
        }
        return currentResult;
    }

    /**
     * AUTO_FIX 执行入口。
     * 使用 remediationEntry 中的 replacementArgs 作为参数补丁，对原始 action.args 做增量覆盖后重执行工具。
     * 重执行失败时返回 null（保持原始结果），成功时返回新的执行结果 Map。
     * 每个 tool+参数指纹的重执行次数受 remediationReExecuteLimit 限制，避免死循环。
     */
    private Map<String, Object> applyAutoFixRemediation(AgentAction action, AgentContext context,
                                                         Map<String, Object> remediationEntry) {
        Object replacementArgsObj = remediationEntry.get("replacementArgs");
        // A missing, non-map or empty replacementArgs means there is nothing to patch; null keeps
        // the previous result.
        if (!(replacementArgsObj instanceof Map<?, ?> replacementArgs) || replacementArgs.isEmpty()) {
            return null;
        }
        // A non-blank replacementTool switches the tool; otherwise the action's own tool is run
        // again.
        String tool = remediationEntry.get("replacementTool") instanceof String rt && !rt.isBlank()
                ? rt : action.getTool();

        // Replacement keys override the original ones. For example, original {table=a, limit=10}
        // plus replacement {limit=100} gives {table=a, limit=100}.
        Map<String, Object> fixedArgs = new LinkedHashMap<>();
        if (action.getArgs() instanceof Map<?, ?> originalArgs) {
            fixedArgs.putAll((Map<String, Object>) originalArgs);
        }
        fixedArgs.putAll((Map<String, Object>) replacementArgs);

        // The counter key is built from the tool and the hash of the merged args, e.g.
        // "auto_fix|executeQuery|12345". Arg maps with equal hashes share one counter.
        String fixFingerprint = "auto_fix|" + tool + "|" + fixedArgs.hashCode();
        int fixCount = context != null && context.get(fixFingerprint) instanceof Number n ? n.intValue() : 0;
        if (fixCount >= ruleRemediationReExecuteLimit()) {
            log.warn("[Remediation] AUTO_FIX skipped: already applied {} times for {}", fixCount, tool);
            return null;
        }
        // The count is raised before the tool runs, so a failing or throwing run still uses up an
        // attempt. Without a context nothing is stored and the limit never takes effect.
        if (context != null) {
            context.put(fixFingerprint, fixCount + 1);
        }

        String reason = remediationEntry.get("reason") instanceof String r ? r : "auto_fix";
        log.debug("[Remediation] AUTO_FIX applying: tool={}, reason={}", tool, reason);

        AgentEventEmitter.emit(getEffectiveEmitter(), "remediation_auto_fix", Map.of(
                "tool", tool,
                "reason", reason,
                "replacementArgs", new LinkedHashMap<>(replacementArgs)
        ));

        try {
            // Any exception thrown while running or reading the result is caught below, and the
            // method returns null.
            Map<String, Object> fixResult = skillRegistry.executeSkill(tool, fixedArgs, context);
            if (Boolean.TRUE.equals(fixResult.get("success"))) {
                log.info("[Remediation] AUTO_FIX succeeded for tool={}: {}", tool, reason);
                // Marks the new map so later consumers can tell it came from a patched re-run.
                fixResult.put("remediation_auto_fixed", true);
                return fixResult;
            } else {
                log.warn("[Remediation] AUTO_FIX re-execution failed for tool={}: {}", tool, fixResult.get("error"));
                return null;
            }
        } catch (Exception e) {
            log.warn("[Remediation] AUTO_FIX execution exception for tool={}: {}", tool, e.getMessage());
            return null;
        }
    }

    /**
     * AUTO_RETRY 执行入口。
     * 透传重试：使用原始 action 的工具和参数再执行一次。
     * 区别于 AUTO_FIX：不做参数修补，仅作为工具层面的瞬时故障恢复。
     * 每个 tool+argsHash 的重试次数受 remediationReExecuteLimit 限制，避免无限重试。
     */
    private Map<String, Object> applyAutoRetryRemediation(AgentAction action, AgentContext context,
                                                           Map<String, Object> remediationEntry) {
        // Unlike AUTO_FIX, the key hashes the original args; Objects.hashCode gives 0 when they
        // are null.
        String retryFingerprint = "auto_retry|" + action.getTool() + "|" + Objects.hashCode(action.getArgs());
        int retryAttempts = context != null && context.get(retryFingerprint) instanceof Number n ? n.intValue() : 0;
        if (retryAttempts >= ruleRemediationReExecuteLimit()) {
            log.warn("[Remediation] AUTO_RETRY skipped: already retried {} times for {}", retryAttempts, action.getTool());
            return null;
        }
        if (context != null) {
            // Raised before execution, just as in AUTO_FIX.
            context.put(retryFingerprint, retryAttempts + 1);
        }

        String reason = remediationEntry.get("reason") instanceof String r ? r : "auto_retry";
        log.debug("[Remediation] AUTO_RETRY applying: tool={}, attempt={}", action.getTool(), retryAttempts + 1);

        AgentEventEmitter.emit(getEffectiveEmitter(), "remediation_auto_retry", Map.of(
                "tool", action.getTool(),
                "reason", reason,
                "attempt", retryAttempts + 1
        ));

        try {
            // The args are copied into a new map; null or non-map args become an empty map.
            Map<String, Object> args = action.getArgs() instanceof Map<?, ?> a
                    ? new LinkedHashMap<>((Map<String, Object>) a) : new LinkedHashMap<>();
            Map<String, Object> retryResult = skillRegistry.executeSkill(action.getTool(), args, context);
            if (Boolean.TRUE.equals(retryResult.get("success"))) {
                log.info("[Remediation] AUTO_RETRY succeeded for tool={}: {}", action.getTool(), reason);
                retryResult.put("remediation_auto_retried", true);
                return retryResult;
            } else {
                log.warn("[Remediation] AUTO_RETRY failed for tool={}: {}", action.getTool(),
                        retryResult.get("error"));
                return null;
            }
        } catch (Exception e) {
            log.warn("[Remediation] AUTO_RETRY execution exception for tool={}: {}", action.getTool(), e.getMessage());
            return null;
        }
    }

    /**
     * Returns false only when the action or context is missing; otherwise it returns true after
     * the plan step is marked skipped.
     */
    private boolean applySkipStepRemediation(AgentAction action, AgentContext context,
                                             Map<String, Object> remediationEntry) {
        if (action == null || context == null) {
            return false;
        }
        String reason = remediationEntry.get("reason") != null
                ? String.valueOf(remediationEntry.get("reason"))
                : "deterministic_skip";
        // The step is marked first so that the checklist rebuilt from the plan and the session
        // sync both see the skip.
        planStepSynchronizer.markPlanStepSkippedNotApplicable(action, context, reason);
        checklistSyncService.rebuildChecklistFromPlan(context, getEffectiveEmitter());
        checklistSyncService.syncSessionPlanAndChecklist(context);
        return true;
    }

    private boolean applySchemaFirstFallbackRemediation(AgentAction action, AgentContext context,
                                                        Map<String, Object> remediationEntry) {
        // Needs a plan with a step list, because fallback steps are inserted into it in place.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return false;
        }

        // 防死循环：no_snippet_match_loop_cutoff 计数保护
        int noSnippetLoopCount = context.get("noSnippetMatchLoopCount") instanceof Number n
                ? n.intValue() : 0;
        // Stops further fallbacks once the count reaches the cutoff, and emits a cutoff event so
        // the stop is visible.
        if (noSnippetLoopCount >= ruleNoSnippetMatchLoopCutoff()) {
            log.warn("[Remediation] FALLBACK_SCHEMA_FIRST cutoff: already looped {} times, skipping further fallback",
                    noSnippetLoopCount);
            AgentEventEmitter.emit(getEffectiveEmitter(), "remediation_cutoff", Map.of(
                    "reason", "no_snippet_match_loop_cutoff",
                    "loopCount", noSnippetLoopCount,
                    "maxAllowed", ruleNoSnippetMatchLoopCutoff()
            ));
            return false;
        }

        // The reason records whether the knowledge search found no snippet or the step simply did
        // not apply.
        String skipReason = action != null && "searchSqlKnowledge".equals(action.getTool())
                ? "no_snippet_match"
                : "step_not_applicable";
        // Skips the pending executeSqlSnippet step; the returned index, possibly null, anchors
        // where fallback steps go.
        Integer skippedIndex = planStepSynchronizer.markPendingPlanStepSkippedNotApplicable(
                "executeSqlSnippet", context, skipReason);
        // Steps are inserted before the checklist rebuild so the rebuilt checklist includes them.
        boolean insertedFallbackStep = ensureSchemaFirstFallbackSteps(context, action, skippedIndex);
        checklistSyncService.rebuildChecklistFromPlan(context, getEffectiveEmitter());
        checklistSyncService.syncSessionPlanAndChecklist(context);

        // 更新 noSnippetMatch 循环计数
        context.put("noSnippetMatchLoopCount", noSnippetLoopCount + 1);
        context.put("lastRemediationReason", skipReason);
        // 触发 FALLBACK_SCHEMA_FIRST 时，设置 forceSchemaFirstFallback 标志
        context.put("forceSchemaFirstFallback", true);

        if (insertedFallbackStep) {
            // 插入了回退步骤时，标记建议受约束重规划
            context.put("constrainedReplanSuggested", true);
        }

        Map<String, Object> event = new LinkedHashMap<>();
        // The trace reason comes from the entry; fallback_schema_first is used only when the key
        // is absent.
        event.put("reason", remediationEntry.getOrDefault("reason", "fallback_schema_first"));
        event.put("skipReason", skipReason);
        event.put("insertedFallbackStep", insertedFallbackStep);
        // The event carries the plan after the skip and any insertions.
        event.put("plan", context.getPlan().toMap(false));
        AgentEventEmitter.emit(getEffectiveEmitter(), "plan_updated", event);
        return true;
    }

    private boolean ensureSchemaFirstFallbackSteps(AgentContext context, AgentAction action, Integer skippedSnippetIndex) {
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        // Terminal steps count for finish; if there is no finish step, new steps may go up to the
        // end of the list.
        int finishIndex = findFirstPlanStepIndex(steps, "finish", 0, true);
        if (finishIndex < 0) {
            finishIndex = steps.size();
        }

        // The anchor is the action's step index, or the current index minus one floored at 0. A
        // later skipped snippet index pushes it forward.
        int anchorIndex = action != null && action.getPlanStepIndex() != null
                ? action.getPlanStepIndex()
                : Math.max(context.getPlan().getCurrentStepIndex() - 1, 0);
        if (skippedSnippetIndex != null) {
            anchorIndex = Math.max(anchorIndex, skippedSnippetIndex);
        }

        // Both searches start after the anchor and ignore steps in a terminal non-blocking status,
        // so earlier or finished steps of the same tool do not count.
        int schemaIndex = findFirstPlanStepIndex(steps, "getMultiTableSchema", anchorIndex + 1, false);
        int executeQueryIndex = findFirstPlanStepIndex(steps, "executeQuery", anchorIndex + 1, false);
        boolean inserted = false;

        // Example: [0 search, 1 executeSqlSnippet, 2 finish] with anchor 1 has no schema step, so
        // one is inserted at min(2, 2) = 2, and finish moves to 3.
        if (schemaIndex < 0 || schemaIndex > finishIndex) {
            int insertIndex = Math.min(finishIndex, Math.max(anchorIndex + 1, 0));
            // The id uses the current millisecond, so ids carry no order beyond the clock.
            ExecutionPlan.PlanStep schemaStep = createFallbackPlanStep(
                    "fallback-schema-" + System.currentTimeMillis(),
                    "知识库未命中，回退到 schema-first 获取表结构",
                    "getMultiTableSchema"
            );
            // Carries the action's "tables" argument into the schema step so it fetches the same
            // tables; without one, the step has no args.
            List<String> targetTables = action != null && action.getArgs() != null
                    ? SkillArgUtils.asStringList(action.getArgs().get("tables"))
                    : List.of();
            if (!targetTables.isEmpty()) {
                schemaStep.setArgs(new LinkedHashMap<>(Map.of("tables", targetTables)));
            }
            steps.add(insertIndex, schemaStep);
            schemaIndex = insertIndex;
            // An executeQuery at or after the insert point moves down by one so its index stays
            // correct.
            if (executeQueryIndex >= insertIndex && executeQueryIndex >= 0) {
                executeQueryIndex++;
            }
            finishIndex++;
            inserted = true;
        }

        // A query step is needed if none exists, it lies past finish, or it comes before the
        // schema step. In the example above it goes at min(3, 3) = 3, just before finish.
        if (executeQueryIndex < 0 || executeQueryIndex > finishIndex || executeQueryIndex < schemaIndex) {
            int insertIndex = Math.min(finishIndex, schemaIndex + 1);
            steps.add(insertIndex, createFallbackPlanStep(
                    "fallback-execute-" + System.currentTimeMillis(),
                    "基于 schema-first 结果生成并执行查询",
                    "executeQuery"
            ));
            inserted = true;
        }

        // Moves the plan's current index to the first step still open, which may be a newly
        // inserted one; the returned index is not used.
        resolvePlanStepIndex(context);
        return inserted;
    }

    private ExecutionPlan.PlanStep createFallbackPlanStep(String id, String description, String tool) {
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId(id);
        step.setDescription(description);
        step.setTool(tool);
        step.setStatus("pending");
        return step;
    }

    /**
     * Tools are compared after normalization; allowTerminal decides whether steps in a terminal
     * non-blocking status may match.
     */
    private int findFirstPlanStepIndex(List<ExecutionPlan.PlanStep> steps, String tool, int fromIndex, boolean allowTerminal) {
        if (steps == null || steps.isEmpty()) {
            return -1;
        }
        int start = Math.max(fromIndex, 0);
        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(tool);
        for (int i = start; i < steps.size(); i++) {
            ExecutionPlan.PlanStep step = steps.get(i);
            if (!Objects.equals(normalizedTool, PlanStepSynchronizer.normalizePlanTool(step.getTool()))) {
                continue;
            }
            if (!allowTerminal && PendingPlanActionFactory.isTerminalNonBlockingPlanStatus(step.getStatus())) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Sets the current index to the first step not in a terminal non-blocking status, or to the
     * step count when every step is done.
     */
    private int resolvePlanStepIndex(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return 0;
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (!PendingPlanActionFactory.isTerminalNonBlockingPlanStatus(step.getStatus())) {
                context.getPlan().setCurrentStepIndex(i);
                return i;
            }
        }
        context.getPlan().setCurrentStepIndex(planSteps.size());
        return planSteps.size();
    }

    /**
     * Only the action and status are always present; reason, replacementTool and replanHint are
     * copied only when not null.
     */
    private Map<String, Object> buildRemediationTrace(Map<String, Object> remediationEntry, String status) {
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("action", remediationEntry.get("action"));
        trace.put("status", status);
        if (remediationEntry.get("reason") != null) {
            trace.put("reason", remediationEntry.get("reason"));
        }
        if (remediationEntry.get("replacementTool") != null) {
            trace.put("replacementTool", remediationEntry.get("replacementTool"));
        }
        if (remediationEntry.get("replanHint") != null) {
            trace.put("replanHint", remediationEntry.get("replanHint"));
        }
        return trace;
    }
}

/*
 * Turns pending steps of the agent's execution plan into AgentAction objects that can run without
 * another model decision, and decides which steps may run together.
 * tryCreateActionFromPendingPlanStep picks one ready step. tryCreatePlanBatch takes the first
 * ready step as a frontier and adds same-parallelGroup peers, or adjacent read-only SQL steps when
 * the frontier has no group. expandIntoParallelGroupBatch widens an already chosen head action
 * with its group siblings. All three paths filter steps the same way: the status must not be
 * excluded or "running", the tool must be non-blank, dependencies must be ready and the tool must
 * be registered; then the args are normalized per tool and checked for required content. Batches
 * are capped at 8 actions, the head or frontier included.
 */
package com.mivelor.server.agent.core.plan;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.execution.SqlActionArgs;
import com.mivelor.server.agent.core.execution.SqlSafetyClassifier;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 把待执行计划步骤转换为可执行 {@link AgentAction}，并判断哪些步骤可批量前沿执行。
 */
@Component
public class PendingPlanActionFactory {
    private static final Logger log = LoggerFactory.getLogger(PendingPlanActionFactory.class);
    /**
     * The only tools that may be fanned out without an explicit parallelGroup; both are also in
     * the batch-expansion whitelist.
     */
    private static final Set<String> IMPLICIT_FANOUT_SQL_TOOLS = Set.of("executeQuery", "executeSqlSnippet");

    /**
     * Consulted for tool availability and for each skill's declared parameters, which decide
     * whether a step needs required args.
     */
    private final SkillRegistry skillRegistry;
    /**
     * Used only in asTrimmedString to render Map or List arg values as JSON text.
     */
    private final ObjectMapper objectMapper;

    public PendingPlanActionFactory(SkillRegistry skillRegistry, ObjectMapper objectMapper) {
        this.skillRegistry = skillRegistry;
        this.objectMapper = objectMapper;
    }

    /**
     * 把第一个依赖已就绪的待执行计划步骤转换为可执行动作。
     *
     * @return 构造好的 AgentAction；若条件不满足（无可执行计划步骤、工具缺失、参数不足）返回 null
     */
    public AgentAction tryCreateActionFromPendingPlanStep(AgentContext context) {
        // Null here means "no plan-driven action", so the caller has to choose the action some
        // other way.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(i);
            String status = planStep.getStatus();
            // Completed, skipped, failed and running steps are never offered again; only steps in
            // some other status are candidates.
            if (isPlanStepFrontierExcluded(status) || "running".equals(status)) {
                continue;
            }
            String tool = planStep.getTool();
            // A step without a tool is passed over rather than ending the scan, so a later step
            // can still be chosen.
            if (tool == null || tool.isBlank()) {
                continue;
            }
            // 跳过依赖未就绪的步骤，让独立步骤优先执行
            if (!PlanStepSynchronizer.areDependenciesReady(planStep, context)) {
                log.debug("[PendingPlanAction] step {} 依赖未就绪，跳过让独立步骤优先执行", i);
                continue;
            }
            // 取第一个未 skipped/completed 的计划步骤，并做工具与必填参数校验
            String normalizedTool = PlanStepSynchronizer.normalizePlanTool(tool);
            // Unlike the earlier checks, an unregistered tool ends the whole search with null
            // instead of moving on, so only the first ready step is ever considered.
            if (!skillRegistry.getAvailableSkills().contains(normalizedTool)) {
                log.warn("[PendingPlanAction] Plan-driven fallback: tool {} not available in skill registry", normalizedTool);
                return null;
            }

            AgentAction action = new AgentAction();
            action.setTool(normalizedTool);
            // 记录此 action 关联的计划步骤索引
            action.setPlanStepIndex(i);
            // 使用基于计划步骤索引的 tool-call ID
            action.setToolCallId(ToolCallIdGenerator.planId(i));
            // The plan step's own map is copied, and normalizePlanArgsForTool copies again, so
            // nothing below writes into the plan.
            Map<String, Object> planArgs = planStep.getArgs() != null && !planStep.getArgs().isEmpty()
                    ? new LinkedHashMap<>(planStep.getArgs())
                    : null;
            Map<String, Object> effectiveArgs = normalizePlanArgsForTool(normalizedTool, planArgs);
            // 白名单工具或声明了必填参数的工具，缺少有效参数时不排队执行
            if (requiresMeaningfulArgs(normalizedTool) && !hasMeaningfulActionArgs(normalizedTool, effectiveArgs)) {
                log.warn("[PendingPlanAction] Plan-driven fallback: skip tool {} at step {} because no usable plan args are available", normalizedTool, i);
                return null;
            }
            // When normalization leaves no args, setArgs is not called at all, so the action keeps
            // whatever args AgentAction starts with.
            if (effectiveArgs != null && !effectiveArgs.isEmpty()) {
                action.setArgs(effectiveArgs);
            }
            log.info("[PendingPlanAction] Plan-driven fallback: inferred action {} from plan step {} (status: {})",
                    normalizedTool, i, status);
            return action;
        }
        return null;
    }

    /**
     * 分析 head action 是否应该并行执行。
     * 若 head action 关联的计划步骤启用了 parallelGroup，
     * 则构造同组可并行的 AgentAction 列表（最多 8 个）。
     *
     * @param head 待执行的首个动作
     * @param context Agent 运行时上下文
     * @return 可并行执行的动作列表；若不满足条件则只有 head 本身
     */
    public List<AgentAction> expandIntoParallelGroupBatch(AgentAction head, AgentContext context) {
        if (head == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            // A null head gives an empty list; any other failed precondition returns the head
            // alone, so callers always get something to run when they passed one in.
            return head == null ? List.of() : List.of(head);
        }

        String headTool = head.getTool();
        // 只有安全白名单中的工具才允许并行批处理
        if (!isSafeForBatchExpansion(headTool)) {
            return List.of(head);
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        // Returns -1 unless the head's own planStepIndex is valid and matches; no search by tool
        // or args is attempted.
        int headIdx = resolveHeadPlanStepIndex(head, planSteps);
        if (headIdx < 0) {
            return List.of(head);
        }

        ExecutionPlan.PlanStep headStep = planSteps.get(headIdx);
        String headGroup = headStep.getParallelGroup();
        if (headGroup == null || headGroup.isBlank()) {
            return List.of(head);
        }

        // head 未携带 planStepIndex 时补上
        if (head.getPlanStepIndex() == null) {
            // Mutates the caller's head action in place so that every batch member carries a step
            // index.
            head.setPlanStepIndex(headIdx);
        }

        List<AgentAction> batch = new ArrayList<>();
        batch.add(head);
        // The cap of 8 counts the head. The scan covers the whole plan, before and after headIdx,
        // whereas tryCreatePlanBatch only looks after its frontier.
        for (int i = 0; i < planSteps.size() && batch.size() < 8; i++) {
            if (i == headIdx) continue;
            ExecutionPlan.PlanStep step = planSteps.get(i);
            // Peers go through a dependency-readiness check here, as in
            // tryCreatePlanBatch. Terminal, failed and running steps are skipped.
            if (isPlanStepFrontierExcluded(step.getStatus()) || "running".equals(step.getStatus())) continue;
            if (!headGroup.equals(step.getParallelGroup())) continue;
            if (!PlanStepSynchronizer.areDependenciesReady(step, context)) continue;
            String tool = step.getTool();
            if (tool == null || tool.isBlank()) continue;
            String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
            if (!skillRegistry.getAvailableSkills().contains(normalized)) continue;
            // 兄弟动作也必须在安全白名单内，否则跳过该步骤
            if (!isSafeForBatchExpansion(normalized)) continue;

            Map<String, Object> planArgs = step.getArgs() != null && !step.getArgs().isEmpty()
                    ? new LinkedHashMap<>(step.getArgs()) : null;
            Map<String, Object> effectiveArgs = normalizePlanArgsForTool(normalized, planArgs);
            if (requiresMeaningfulArgs(normalized) && !hasMeaningfulActionArgs(normalized, effectiveArgs)) continue;

            AgentAction peer = new AgentAction();
            peer.setTool(normalized);
            peer.setPlanStepIndex(i);
            // Peers use planExpandId while the head keeps its existing ID, so the two kinds of
            // tool-call IDs come from different generators.
            peer.setToolCallId(ToolCallIdGenerator.planExpandId(i));
            if (effectiveArgs != null && !effectiveArgs.isEmpty()) {
                // 没有主 SQL 时用 verifiedQuerySql 补上 sql
                String peerSql = SqlActionArgs.primarySql(effectiveArgs);
                if (peerSql == null && effectiveArgs.containsKey("verifiedQuerySql")) {
                    Object vqs = effectiveArgs.get("verifiedQuerySql");
                    if (vqs != null && !String.valueOf(vqs).trim().isEmpty()) {
                        effectiveArgs.put("sql", vqs);
                    }
                }
                peer.setArgs(effectiveArgs);
            }
            batch.add(peer);
        }
        return batch;
    }

    /**
     * The explicit index is accepted only if it is in range, the head's read targets match that
     * step, and the head is either not a target-bound read, has null args, or has a _planStepId
     * other than "off-plan" (compared case-insensitively). Example: a target-bound read at index 3
     * with _planStepId "OFF-PLAN" yields -1, so the head runs alone.
     */
    private int resolveHeadPlanStepIndex(AgentAction head, List<ExecutionPlan.PlanStep> planSteps) {
        Integer explicitIdx = head.getPlanStepIndex();
        if (explicitIdx != null
                && explicitIdx >= 0
                && explicitIdx < planSteps.size()
                && PlanStepSynchronizer.readTargetsMatchPlanStep(head.getTool(), head.getArgs(), planSteps.get(explicitIdx))
                && (!PlanStepSynchronizer.isTargetBoundRead(head.getTool(), head.getArgs())
                || head.getArgs() == null
                || !"off-plan".equalsIgnoreCase(String.valueOf(head.getArgs().get("_planStepId"))))) {
            return explicitIdx;
        }
        return -1;
    }

    /**
     * 允许批量前沿执行的工具白名单。
     * 批量执行时，只有这些工具可以被并行化。
     */
    private boolean isSafeForBatchExpansion(String tool) {
        if (tool == null) return false;
        return switch (tool) {
            // Six metadata and knowledge lookups plus the two SQL tools; any other tool name, such
            // as executeCommand or saveReport, is never batched.
            case "listTables",
                 "getTableSchema",
                 "getMultiTableSchema",
                 "getTablePartitions",
                 "getTableStatistics",
                 "searchSqlKnowledge",
                 "executeQuery",
                 "executeSqlSnippet" -> true;
            default -> false;
        };
    }

    /**
     * 前沿执行 batch：找到第一个依赖已就绪的 pending 步骤作为前沿，再往后收集同 parallelGroup 的 pending 步骤，组成批量动作；
     * 若前沿没有 parallelGroup，则尝试把紧邻的只读 SQL 步骤提升为隐式前沿 batch。
     * <p>
     * 与 {@link #expandIntoParallelGroupBatch} 的区别:
     * - expandIntoParallelGroup 只扩充已选中的 head action 的兄弟;
     * - tryCreatePlanBatch 则把计划中最前沿的步骤本身作为 batch 的首个动作。
     *
     * @return 批量动作列表；前沿不可执行时返回空 list
     */
    public List<AgentAction> tryCreatePlanBatch(AgentContext context) {
        // This method signals "nothing to run" with an empty list, while
        // tryCreateActionFromPendingPlanStep uses null.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        int frontierIdx = -1;
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(i);
            if (isPlanStepFrontierExcluded(planStep.getStatus()) || "running".equals(planStep.getStatus())) {
                continue;
            }
            if (planStep.getTool() == null || planStep.getTool().isBlank()) {
                continue;
            }
            // 依赖未就绪的步骤只做排序跳过
            if (!PlanStepSynchronizer.areDependenciesReady(planStep, context)) {
                log.debug("[PlanBatch] step {} 依赖未就绪，跳过让独立步骤优先执行", i);
                continue;
            }
            // Once a frontier is fixed, an unregistered tool or insufficient args return an empty
            // list; later ready steps are not tried as a replacement frontier.
            frontierIdx = i;
            break;
        }
        if (frontierIdx < 0) {
            return List.of();
        }
        ExecutionPlan.PlanStep frontierStep = planSteps.get(frontierIdx);
        String frontierTool = PlanStepSynchronizer.normalizePlanTool(frontierStep.getTool());
        if (!skillRegistry.getAvailableSkills().contains(frontierTool)) {
            log.warn("[PlanBatch] Frontier tool {} not available — deferring to LLM", frontierTool);
            return List.of();
        }
        Map<String, Object> frontierPlanArgs = frontierStep.getArgs() != null && !frontierStep.getArgs().isEmpty()
                ? new LinkedHashMap<>(frontierStep.getArgs()) : null;
        Map<String, Object> frontierEffectiveArgs = normalizePlanArgsForTool(frontierTool, frontierPlanArgs);
        if (requiresMeaningfulArgs(frontierTool) && !hasMeaningfulActionArgs(frontierTool, frontierEffectiveArgs)) {
            log.warn("[PlanBatch] Frontier step {} args insufficient — deferring to LLM", frontierIdx);
            return List.of();
        }

        String frontierGroup = frontierStep.getParallelGroup();
        if (frontierGroup == null || frontierGroup.isBlank()) {
            // A frontier without a group can still form a batch, but only through the stricter
            // contiguous read-only SQL rule.
            return tryCreateImplicitSqlFanoutBatch(planSteps, frontierIdx, frontierTool, frontierEffectiveArgs, context);
        }

        // frontier 有显式 parallelGroup — 收集后续同组步骤
        List<AgentAction> batch = new ArrayList<>();
        // The frontier itself is not checked against isSafeForBatchExpansion; only the peers added
        // below must be whitelisted.
        batch.add(buildActionForStep(frontierTool, frontierIdx, frontierEffectiveArgs));
        // Peers that fail a check are skipped with continue rather than ending the scan, so
        // non-adjacent group members can join, up to 8 actions in total.
        for (int i = frontierIdx + 1; i < planSteps.size() && batch.size() < 8; i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (isPlanStepFrontierExcluded(step.getStatus()) || "running".equals(step.getStatus())) continue;
            if (!frontierGroup.equals(step.getParallelGroup())) continue;
            // 前置依赖未就绪的候选直接跳过
            if (!PlanStepSynchronizer.areDependenciesReady(step, context)) continue;
            String tool = step.getTool();
            if (tool == null || tool.isBlank()) continue;
            String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
            if (!skillRegistry.getAvailableSkills().contains(normalized)) continue;
            if (!isSafeForBatchExpansion(normalized)) continue;
            Map<String, Object> peerPlanArgs = step.getArgs() != null && !step.getArgs().isEmpty()
                    ? new LinkedHashMap<>(step.getArgs()) : null;
            Map<String, Object> peerEffectiveArgs = normalizePlanArgsForTool(normalized, peerPlanArgs);
            if (requiresMeaningfulArgs(normalized) && !hasMeaningfulActionArgs(normalized, peerEffectiveArgs)) continue;
            batch.add(buildActionForStep(normalized, i, peerEffectiveArgs));
        }
        return batch;
    }

    /**
     * Returns just the frontier action when the frontier is not an eligible read-only SQL step.
     * Otherwise it appends the following eligible steps in order and stops at the first step that
     * has a blank tool, an unregistered tool or is ineligible; excluded and running steps are
     * skipped without stopping. Example: [0 executeQuery SELECT, 1 completed, 2 executeSqlSnippet
     * SELECT, 3 getTableSchema] with frontier 0 yields steps 0 and 2, stopping at 3.
     */
    private List<AgentAction> tryCreateImplicitSqlFanoutBatch(List<ExecutionPlan.PlanStep> planSteps,
                                                              int frontierIdx,
                                                              String frontierTool,
                                                              Map<String, Object> frontierEffectiveArgs,
                                                              AgentContext context) {
        // 前沿为无 parallelGroup 的只读 SQL 步骤时，连续收集后续同类步骤；遇到不符合条件的步骤即停止
        AgentAction frontierAction = buildActionForStep(frontierTool, frontierIdx, frontierEffectiveArgs);
        ExecutionPlan.PlanStep frontierStep = planSteps.get(frontierIdx);
        // The frontier action was already built, so an ineligible frontier still runs, just on its
        // own.
        if (!isImplicitFanoutEligibleReadOnlySqlStep(frontierStep, frontierTool, frontierEffectiveArgs, context)) {
            return List.of(frontierAction);
        }

        List<AgentAction> batch = new ArrayList<>();
        batch.add(frontierAction);
        for (int i = frontierIdx + 1; i < planSteps.size() && batch.size() < 8; i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (isPlanStepFrontierExcluded(step.getStatus()) || "running".equals(step.getStatus())) continue;
            String tool = step.getTool();
            if (tool == null || tool.isBlank()) break;
            String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
            if (!skillRegistry.getAvailableSkills().contains(normalized)) break;
            Map<String, Object> peerPlanArgs = step.getArgs() != null && !step.getArgs().isEmpty()
                    ? new LinkedHashMap<>(step.getArgs()) : null;
            Map<String, Object> peerEffectiveArgs = normalizePlanArgsForTool(normalized, peerPlanArgs);
            if (!isImplicitFanoutEligibleReadOnlySqlStep(step, normalized, peerEffectiveArgs, context)) {
                break;
            }
            batch.add(buildActionForStep(normalized, i, peerEffectiveArgs));
        }

        if (batch.size() > 1) {
            log.info("[PlanBatch] Implicit SQL fanout resolved: size={}, frontierIdx={}", batch.size(), frontierIdx);
        }
        return batch;
    }

    /**
     * Readiness of dependencies is checked here because the fanout loop does not check it. A step
     * qualifies only if its tool is an implicit fanout SQL tool, it has no parallelGroup, its
     * dependencies are ready, its SQL is present, and SqlSafetyClassifier judges that SQL
     * read-only.
     */
    private boolean isImplicitFanoutEligibleReadOnlySqlStep(ExecutionPlan.PlanStep step,
                                                            String normalizedTool,
                                                            Map<String, Object> effectiveArgs,
                                                            AgentContext context) {
        if (step == null || normalizedTool == null) {
            return false;
        }
        if (!IMPLICIT_FANOUT_SQL_TOOLS.contains(normalizedTool)) {
            return false;
        }
        if (step.getParallelGroup() != null && !step.getParallelGroup().isBlank()) {
            return false;
        }
        if (!PlanStepSynchronizer.areDependenciesReady(step, context)) {
            return false;
        }
        if (!hasMeaningfulActionArgs(normalizedTool, effectiveArgs)) {
            return false;
        }
        return isReadOnlySql(effectiveArgs);
    }

    private boolean isReadOnlySql(Map<String, Object> args) {
        // The SQL is taken from the normalized args, so it is the same text the action will carry
        // under "sql".
        String sql = SqlActionArgs.primarySql(args);
        return SqlSafetyClassifier.isReadOnlySql(sql);
    }

    /**
     * Every action built here gets a planId-based ID, including batch peers, unlike the peers
     * built in expandIntoParallelGroupBatch.
     */
    private AgentAction buildActionForStep(String tool, int planStepIndex, Map<String, Object> args) {
        AgentAction action = new AgentAction();
        action.setTool(tool);
        action.setPlanStepIndex(planStepIndex);
        action.setToolCallId(ToolCallIdGenerator.planId(planStepIndex));
        if (args != null && !args.isEmpty()) {
            action.setArgs(args);
        }
        return action;
    }

    /**
     * Statuses that count as finished and never block the plan; "failed" is deliberately not among
     * them.
     */
    public static boolean isTerminalNonBlockingPlanStatus(String status) {
        return "completed".equals(status)
                || "skipped".equals(status)
                || "skipped_not_applicable".equals(status);
    }

    /**
     * Excluded statuses are the terminal ones plus "failed", so a failed step is never picked
     * again automatically; "running" is checked separately by each caller.
     */
    public static boolean isPlanStepFrontierExcluded(String status) {
        return isTerminalNonBlockingPlanStatus(status) || "failed".equals(status);
    }

    /**
     * The checklist's own terminal set: it accepts "done" but not "skipped_not_applicable", unlike
     * isTerminalNonBlockingPlanStatus.
     */
    public static boolean isChecklistTerminalStatus(String status) {
        return "done".equals(status)
                || "completed".equals(status)
                || "skipped".equals(status);
    }

    /**
     * Looks only at status. Dependencies and tools are ignored here, so this index can point at a
     * step that tryCreateActionFromPendingPlanStep would pass over.
     */
    public int findPendingPlanStepIndex(List<ExecutionPlan.PlanStep> planSteps) {
        if (planSteps == null) {
            return -1;
        }
        for (int i = 0; i < planSteps.size(); i++) {
            String status = planSteps.get(i).getStatus();
            if (!isPlanStepFrontierExcluded(status) && !"running".equals(status)) {
                return i;
            }
        }
        return -1;
    }

    private boolean requiresMeaningfulArgs(String tool) {
        // The listed tools always need args. "finish" is listed here but has no case in
        // hasMeaningfulActionArgs, so its check falls through to hasAllRequiredParams.
        return switch (tool) {
            case "executeQuery", "executeSqlSnippet", "searchSqlKnowledge", "executeCommand",
                 "finish", "saveReport", "generateChart", "getTableSchema", "getMultiTableSchema" -> true;
            default -> declaresRequiredParams(tool);
        };
    }

    /**
     * 兜底：不在硬编码白名单里的工具，读取其 parameters 声明中是否存在 required=true 的字段。
     */
    private boolean declaresRequiredParams(String tool) {
        // A missing registry, an unknown skill, a failing getParameters() or a null array all mean
        // "no required params", so the step may run without args.
        if (skillRegistry == null || tool == null) {
            return false;
        }
        Skill skill = skillRegistry.getSkill(tool);
        if (skill == null) {
            return false;
        }
        SkillParameter[] params;
        try {
            params = skill.getParameters();
        } catch (RuntimeException e) {
            log.debug("[PendingPlanAction] getParameters() failed for tool {}: {}", tool, e.getMessage());
            return false;
        }
        if (params == null) {
            return false;
        }
        for (SkillParameter p : params) {
            if (p != null && p.isRequired()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMeaningfulActionArgs(String tool, Map<String, Object> args) {
        // No args at all fail every tool, including tools checked by hasAllRequiredParams.
        if (args == null || args.isEmpty()) {
            return false;
        }
        return switch (tool) {
            // Example: saveReport needs both title and content, while generateChart is satisfied
            // by either chartType or any non-null data value.
            case "executeQuery", "executeSqlSnippet" -> SqlActionArgs.primarySql(args) != null;
            case "searchSqlKnowledge" -> asTrimmedString(args.get("query")) != null;
            case "executeCommand" -> asTrimmedString(args.get("command")) != null
                    || asTrimmedString(args.get("code")) != null;
            case "saveReport" -> asTrimmedString(args.get("title")) != null
                    && asTrimmedString(args.get("content")) != null;
            case "generateChart" -> asTrimmedString(args.get("chartType")) != null
                    || args.get("data") != null;
            case "getTableSchema" -> asTrimmedString(args.get("table")) != null
                    || asTrimmedString(args.get("tableName")) != null;
            case "getMultiTableSchema" -> !SkillArgUtils.asStringList(args.get("tables")).isEmpty();
            // 其他工具：对声明了 required 参数的技能做通用校验，缺失即拒绝排队；
            // 无 required 声明的技能非空 map 即可。
            default -> hasAllRequiredParams(tool, args);
        };
    }

    /**
     * 若技能工具声明了 required 参数，则要求这些参数在 args 中非空（String 非 blank，集合与 Map 非空）。
     * 未声明 required 或读不到技能定义时返回 true。
     */
    private boolean hasAllRequiredParams(String tool, Map<String, Object> args) {
        // Defaults the other way from declaresRequiredParams: when the skill definition cannot be
        // read, the args are accepted.
        if (skillRegistry == null || tool == null) {
            return true;
        }
        Skill skill = skillRegistry.getSkill(tool);
        if (skill == null) {
            return true;
        }
        SkillParameter[] params;
        try {
            params = skill.getParameters();
        } catch (RuntimeException e) {
            return true;
        }
        if (params == null) {
            return true;
        }
        for (SkillParameter p : params) {
            if (p == null || !p.isRequired()) {
                continue;
            }
            Object v = args.get(p.getName());
            if (v == null) {
                return false;
            }
            // Only null, blank strings, empty collections and empty maps fail; values such as 0 or
            // false count as present.
            if (v instanceof String s && s.trim().isEmpty()) {
                return false;
            }
            if (v instanceof Collection<?> c && c.isEmpty()) {
                return false;
            }
            if (v instanceof Map<?, ?> m && m.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null whenever the tool's key field is missing, which callers treat as "no usable
     * args". SQL tools are reduced to "sql" plus an optional differing "verifiedQuerySql", so all
     * other keys are dropped. Example: {"sql": "SELECT 1", "verifiedQuerySql": "SELECT 1",
     * "limit": 10} becomes {"sql": "SELECT 1"} if primarySql picks "SELECT 1".
     */
    private Map<String, Object> normalizePlanArgsForTool(String tool, Map<String, Object> args) {
        if (tool == null) {
            return null;
        }
        Map<String, Object> normalized = args != null ? new LinkedHashMap<>(args) : new LinkedHashMap<>();
        switch (tool) {
            case "executeQuery", "executeSqlSnippet" -> {
                // 通过 SqlActionArgs 选择主 SQL
                String sql = SqlActionArgs.primarySql(normalized);
                if (sql == null || sql.isBlank()) return null;
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("sql", sql);
                // 保留 verifiedQuerySql（如果存在且与 sql 不同）
                if (normalized.containsKey("verifiedQuerySql")) {
                    String vqs = asTrimmedString(normalized.get("verifiedQuerySql"));
                    if (vqs != null && !vqs.equals(sql)) {
                        result.put("verifiedQuerySql", vqs);
                    }
                }
                return result;
            }
            case "getTableSchema" -> {
                // "table" is preferred over "tableName". The chosen value is written back under
                // "table", and "tableName" stays in the map.
                String table = asTrimmedString(normalized.get("table"));
                if (table == null) {
                    table = asTrimmedString(normalized.get("tableName"));
                }
                if (table == null || table.isBlank()) {
                    return null;
                }
                normalized.put("table", table);
                return normalized;
            }
            case "getMultiTableSchema" -> {
                List<String> tables = SkillArgUtils.asStringList(normalized.get("tables"));
                if (tables.isEmpty()) {
                    return null;
                }
                // Replaces the raw value with its string-list form so the action carries a uniform
                // list.
                normalized.put("tables", tables);
                return normalized;
            }
            case "saveReport" -> {
                String title = asTrimmedString(normalized.get("title"));
                String content = asTrimmedString(normalized.get("content"));
                // The title is derived before validation, so a missing title is filled from the
                // content's first heading or the default; only missing content rejects the step.
                title = normalizeReportTitle(title, content);
                if (title == null || title.isBlank() || content == null || content.isBlank()) {
                    return null;
                }
                // Map.of is wrapped in a LinkedHashMap so the result stays mutable;
                // expandIntoParallelGroupBatch may later put "sql" into these args.
                return new LinkedHashMap<>(Map.of(
                        "title", title,
                        "content", content
                ));
            }
            case "finish" -> {
                String summary = asTrimmedString(normalized.get("summary"));
                if (summary == null || summary.isBlank()) {
                    return null;
                }
                return new LinkedHashMap<>(Map.of("summary", summary));
            }
            // Other tools keep every key as given, and an empty map becomes null.
            default -> {
                return normalized.isEmpty() ? null : normalized;
            }
        }
    }

    /**
     * Example: content "# Sales\nbody" gives "Sales". Only one '#' is stripped, so "## Q1\nx"
     * gives "# Q1". Content of just "#" falls through to the default title.
     */
    private String normalizeReportTitle(String title, String content) {
        if (title != null && !title.isBlank()) {
            return title;
        }
        if (content == null || content.isBlank()) {
            return "报告";
        }
        String trimmed = content.trim();
        if (trimmed.startsWith("#")) {
            int newline = trimmed.indexOf('\n');
            // Because the trimmed text starts with '#', any newline is at index 1 or later, so
            // this branch runs whenever the content has more than one line.
            if (newline > 0) {
                String heading = trimmed.substring(1, newline).trim();
                if (!heading.isBlank()) {
                    return heading;
                }
            }
            String heading = trimmed.substring(1).trim();
            if (!heading.isBlank()) {
                return heading;
            }
        }
        return "报告";
    }

    /**
     * Blank text becomes null. Maps and lists become JSON, and if serialization fails the value
     * falls through to String.valueOf. Numbers and other values are rendered with String.valueOf
     * and trimmed.
     */
    private String asTrimmedString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        if (value instanceof Map<?, ?> || value instanceof List<?>) {
            try {
                String json = objectMapper.writeValueAsString(value).trim();
                return json.isEmpty() ? null : json;
            } catch (Exception e) {
                log.debug("[PendingPlanAction] Failed to stringify complex field: {}", e.getMessage());
            }
        }
        String rendered = String.valueOf(value).trim();
        return rendered.isEmpty() ? null : rendered;
    }
}

/*
 * Decides whether the next step of an agent's plan can run directly, without asking the language
 * model. It scans the plan's steps in order, skipping finished, running, tool-less and
 * dependency-blocked ones. It builds an action from a step's tool and args only when exactly one
 * eligible candidate remains. Each refusal returns a not-determined result with a short reason
 * code such as no_plan or multiple_pending_candidates, so the caller can fall back to the model.
 * Dependency readiness and tool-name normalization come from PlanStepSynchronizer, and tool
 * availability comes from the skill registry.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.SqlActionArgs;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plan 驱动的确定性 Action 解析器。
 *
 * <p>当 Plan 中只有唯一一个可执行的待处理步骤时，直接由该步骤构造 Action，
 * 否则返回未确定的结果及原因。
 */
public class PlanDrivenActionResolver {

    private static final Logger log = LoggerFactory.getLogger(PlanDrivenActionResolver.class);

    /**
     * Consulted on every resolve call to confirm that the chosen step's normalized tool is a
     * registered skill.
     */
    private final SkillRegistry skillRegistry;

    public PlanDrivenActionResolver(SkillRegistry skillRegistry) {
        this.skillRegistry = skillRegistry;
    }

    /**
     * 按 Plan 状态确定唯一可执行步骤，返回一个“确定性 LLM 输出”。
     */
    public DeterministicActionResolution resolveDeterministicAction(String goal,
                                                                   AgentContext context,
                                                                   List<? extends AgentStep> steps) {
        // The guards run in this order because the later ones dereference the context and its
        // plan.
        if (context == null) {
            return DeterministicActionResolution.notDetermined("no_context");
        }

        if (context.getPlan() == null || context.getPlan().getSteps() == null) {
            return DeterministicActionResolution.notDetermined("no_plan");
        }

        // 明确禁用 deterministic 接管的条件
        if (context.isRecoveryModeActive()) {
            return DeterministicActionResolution.notDetermined("recovery_mode_active");
        }

        // pendingConfirmationIds 存在时不走 deterministic
        if (context.get("pendingConfirmationIds") != null) {
            return DeterministicActionResolution.notDetermined("pending_confirmation");
        }

        // frontier is the first eligible step in plan order, and frontierIdx is its index, which
        // becomes the action's step index and part of its toolCallId. candidateCount counts every
        // eligible step, not only the first.
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        ExecutionPlan.PlanStep frontier = null;
        int frontierIdx = -1;
        int candidateCount = 0;

        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(i);
            String st = planStep.getStatus();
            // Terminal non-blocking and running steps are ignored. For a plan [done, running,
            // pending] the only candidate is index 2.
            if (PendingPlanActionFactory.isTerminalNonBlockingPlanStatus(st) || "running".equals(st)) {
                continue;
            }

            String tool = planStep.getTool();
            if (tool == null || tool.isBlank()) {
                continue;
            }

            // Steps whose dependencies are not ready yet are skipped rather than counted, so a
            // blocked later step does not stop an earlier one from being taken over.
            if (!PlanStepSynchronizer.areDependenciesReady(planStep, context)) {
                continue;
            }

            String normalizedTool = PlanStepSynchronizer.normalizePlanTool(tool);

            // finish 由 LLM 决策
            if ("finish".equals(normalizedTool)) {
                return DeterministicActionResolution.notDetermined("finish_step_requires_llm");
            }

            candidateCount++;
            // Only the first eligible step is kept; later ones just raise the count that triggers
            // the multiple-candidates refusal.
            if (frontier == null) {
                frontier = planStep;
                frontierIdx = i;
            }
        }

        if (frontier == null) {
            return DeterministicActionResolution.notDetermined("no_pending_steps");
        }

        // 多个 pending 候选时不接管（由 LLM 决策）
        if (candidateCount > 1) {
            return DeterministicActionResolution.notDetermined("multiple_pending_candidates");
        }

        // Normalized again because the loop's normalizedTool is scoped to the loop body.
        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(frontier.getTool());

        if (!skillRegistry.getAvailableSkills().contains(normalizedTool)) {
            return DeterministicActionResolution.notDetermined("tool_not_available:" + normalizedTool);
        }

        AgentAction action = new AgentAction();
        action.setTool(normalizedTool);
        action.setPlanStepIndex(frontierIdx);
        // The id has the form tc-det-<sequence>-<index>, so step index 2 yields something like
        // tc-det-…-2.
        action.setToolCallId(ToolCallIdGenerator.deterministicId(frontierIdx));

        // Args are copied only when the step has a non-empty map; otherwise the action keeps its
        // own default args.
        if (frontier.getArgs() != null && !frontier.getArgs().isEmpty()) {
            action.setArgs(frontier.getArgs());
        }

        // 确保参数“可用”；若不可用，不执行 deterministic（改走 LLM）
        if (requiresMeaningfulArgs(normalizedTool)) {
            // Gated tools whose args fail the check are handed back to the model instead of
            // running with incomplete input.
            if (!hasUsableArgs(normalizedTool, action.getArgs())) {
                return DeterministicActionResolution.notDetermined("no_usable_args:" + normalizedTool);
            }
        }

        log.info("[PlanDrivenResolver] Deterministic action resolved: tool={}, stepIndex={}, source=APPROVED_PLAN_STEP",
                normalizedTool, frontierIdx);
        return DeterministicActionResolution.determined(action,
                DeterministicActionResolution.Source.APPROVED_PLAN_STEP,
                "single_pending_approved_plan_step:" + normalizedTool);
    }

    /**
     * 需要有效参数才能直接执行的工具。
     */
    private boolean requiresMeaningfulArgs(String tool) {
        // Only these five tools are gated; any other tool resolves even with no args at all.
        return switch (tool) {
            case "executeSqlSnippet", "executeQuery", "generateChart", "saveReport", "getMultiTableSchema" -> true;
            default -> false;
        };
    }

    /**
     * A null or empty map fails every tool, including ungated ones, but this method is only called
     * for gated tools.
     */
    private boolean hasUsableArgs(String tool, Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return false;
        }
        return switch (tool) {
            case "executeSqlSnippet", "executeQuery" -> {
                String sql = SqlActionArgs.primarySql(args);
                yield sql != null && !sql.isBlank();
            }
            case "generateChart" -> {
                String chartType = asTrimmedString(args.get("chartType"));
                // Either field is enough, so {"data": []} passes without a chartType.
                yield chartType != null || args.get("data") != null;
            }
            case "saveReport" -> {
                String title = asTrimmedString(args.get("title"));
                String content = asTrimmedString(args.get("content"));
                // Both fields must be non-blank after trimming; a report with a title but blank
                // content fails.
                yield title != null && content != null;
            }
            case "getMultiTableSchema" -> !SkillArgUtils.asStringList(args.get("tables")).isEmpty();
            default -> true;
        };
    }

    /**
     * Non-string values are rendered with String.valueOf, so 42 becomes "42". Blank results come
     * back as null, which the callers treat as missing.
     */
    private String asTrimmedString(Object value) {
        if (value == null) return null;
        if (value instanceof String s) {
            String trimmed = s.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        String str = String.valueOf(value).trim();
        return str.isEmpty() ? null : str;
    }
}

/*
 * Picks out the plan steps that are still "pending" and hold a non-blank SQL string for one of two
 * query tools. The runnable collector also drops steps whose dependencies PlanStepSynchronizer
 * reports as not ready, and the boolean and "next" helpers build on it, each rebuilding the whole
 * list. The unfiltered collector needs only the plan. All results keep the plan's step order.
 */
package com.mivelor.server.agent.core.util;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 计划步骤工具类
 * 封装步骤状态检查和下一跳查找逻辑
 */
public final class PlanStepUtils {

    public static final int MIN_SKIP_REASON_LENGTH = 8;

    private PlanStepUtils() {
    }

    /**
     * 收集当前上下文中所有「可立即执行」的 pending 已校验 SQL 步骤（依赖就绪）。
     */
    public static List<ExecutionPlan.PlanStep> collectRunnablePendingVerifiedSqlSteps(AgentContext ctx) {
        // A null context, plan or step list returns an immutable empty list, so callers must not
        // add to the result.
        if (ctx == null) return List.of();
        ExecutionPlan plan = ctx.getPlan();
        if (plan == null || plan.getSteps() == null) return List.of();
        List<ExecutionPlan.PlanStep> out = new ArrayList<>();
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (!isPendingVerifiedSqlStep(step)) continue;
            // Steps with unmet dependencies are skipped here, but later calls may include them
            // once PlanStepSynchronizer reports them ready for this context.
            if (!PlanStepSynchronizer.areDependenciesReady(step, ctx)) continue;
            out.add(step);
        }
        return out;
    }

    /**
     * 是否存在至少一个可立即执行的 pending 已校验 SQL 步骤。
     */
    public static boolean hasRunnablePendingVerifiedSqlSteps(AgentContext ctx) {
        return !collectRunnablePendingVerifiedSqlSteps(ctx).isEmpty();
    }

    /**
     * 下一可执行已校验 SQL 步骤（当前取列表首个，即计划顺序中第一条满足依赖的步骤）。
     */
    public static Optional<ExecutionPlan.PlanStep> nextRunnablePendingVerifiedSql(AgentContext ctx) {
        List<ExecutionPlan.PlanStep> all = collectRunnablePendingVerifiedSqlSteps(ctx);
        // Takes the first match in plan order: if step A has unmet dependencies and B and C are
        // both ready, B is returned.
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
    }

    /**
     * 枚举计划中全部 pending 已校验 SQL 步骤（含依赖未满足的步骤）。
     */
    public static List<ExecutionPlan.PlanStep> collectPendingVerifiedSqlSteps(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) return List.of();
        List<ExecutionPlan.PlanStep> out = new ArrayList<>();
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (isPendingVerifiedSqlStep(step)) {
                out.add(step);
            }
        }
        return out;
    }

    /**
     * A step qualifies only if its status is exactly "pending" (case-sensitive), its tool is
     * executeQuery or executeSqlSnippet, and args.sql is a non-blank String, so a non-string sql
     * value is rejected.
     */
    private static boolean isPendingVerifiedSqlStep(ExecutionPlan.PlanStep step) {
        if (step == null) return false;
        if (!"pending".equals(step.getStatus())) return false;
        String tool = step.getTool();
        if (!"executeQuery".equals(tool) && !"executeSqlSnippet".equals(tool)) return false;
        Map<String, Object> args = step.getArgs();
        if (args == null) return false;
        Object sql = args.get("sql");
        return sql instanceof String s && !s.isBlank();
    }
}

/*
 * Works out how many seconds a confirm wait may last: the step timeout in the context tightens the
 * cap when one is set, otherwise the cap is used as is.
 */
package com.mivelor.server.coding.job;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.TimeoutBudget;

/**
 * confirm-wait 等待时长的计算：上下文里有步骤超时时按该预算收紧上限，否则用给定上限。
 */
public final class ConfirmWaitBudget {

    private ConfirmWaitBudget() {
    }

    /**
     * @param capSeconds          上限秒数
     * @param safetyMarginSeconds 从步骤预算中扣除的安全边际；结果最小为 2s
     */
    public static long effectiveConfirmSeconds(AgentContext ctx, long capSeconds, long safetyMarginSeconds) {
        Object stepTimeout = ctx == null ? null : ctx.get("stepTimeoutMs");
        if (stepTimeout instanceof Number n && n.longValue() > 0) {
            // Integer division truncates; if the deadline is 30000 ms with margin 5 and cap 60,
            // the result is min(60, 25) = 25, and a budget at or below 2 is raised to 2.
            long budgetSec = TimeoutBudget.skillCancelDeadline(n.longValue()) / 1000L - safetyMarginSeconds;
            return Math.max(2L, Math.min(capSeconds, budgetSec));
        }
        return capSeconds;
    }
}

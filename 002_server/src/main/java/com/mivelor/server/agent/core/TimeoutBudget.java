package com.mivelor.server.agent.core;

/**
 * 单步超时预算分配。
 *
 * <p>所有与单步超时相关的 deadline 都由 stepTimeoutMs 统一推导：
 * <ol>
 *   <li>{@link #sqlPollDeadline} = max(1s, stepTimeoutMs - SQL_FETCH_RESERVE_MS)</li>
 *   <li>{@link #skillCancelDeadline} = stepTimeoutMs + SKILL_CANCEL_GRACE_MS</li>
 *   <li>{@link #joinDeadline} = max(1s, stepTimeoutMs - JOIN_RETURN_RESERVE_MS)</li>
 * </ol>
 */
public final class TimeoutBudget {

    private TimeoutBudget() {}

    /** 技能级超时之后额外给出的宽限时间。 */
    public static final long SKILL_CANCEL_GRACE_MS = 5_000L;

    /** SQL 轮询 deadline 距离单步超时的裕量，用于取结果与返回响应。 */
    public static final long SQL_FETCH_RESERVE_MS = 15_000L;

    /** joinInstance 等待上限距离单步超时的裕量。 */
    public static final long JOIN_RETURN_RESERVE_MS = 5_000L;

    /** 轮询 deadline 下界：无论调用方传多小的 stepTimeoutMs，deadline 都不低于 1s。 */
    private static final long MIN_POLL_DEADLINE_MS = 1_000L;

    /** 技能级硬超时时刻（ms）。 */
    public static long skillCancelDeadline(long stepTimeoutMs) {
        // No upper bound or overflow check; a 30s step gives 35s.
        return stepTimeoutMs + SKILL_CANCEL_GRACE_MS;
    }

    /** SQL 轮询 deadline：在此时刻内没拿到结果则中止，把时间预留给"取结果 + 返回"。 */
    public static long sqlPollDeadline(long stepTimeoutMs) {
        // With a 10s step the raw value is -5s, so the 1s floor applies; with 60s the poll
        // deadline is 45s.
        return Math.max(MIN_POLL_DEADLINE_MS, stepTimeoutMs - SQL_FETCH_RESERVE_MS);
    }

    /** joinInstance 等待上限。 */
    public static long joinDeadline(long stepTimeoutMs) {
        // A 4s step gives 1s via the floor, a 60s step gives 55s, so join always ends before the
        // step timeout when the step exceeds 6s.
        return Math.max(MIN_POLL_DEADLINE_MS,
                stepTimeoutMs - JOIN_RETURN_RESERVE_MS);
    }
}

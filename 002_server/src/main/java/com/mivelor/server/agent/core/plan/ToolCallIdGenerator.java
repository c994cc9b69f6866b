package com.mivelor.server.agent.core.plan;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 稳定的 {@code tc-*} toolCallId 生成工具。
 *
 * <p>所有 ID 都包含 per-JVM {@link #SEQ} 计数器，保证并发 / 单次会话内的唯一性。
 */
public final class ToolCallIdGenerator {

    private ToolCallIdGenerator() {}

    /**
     * The seed is the current milliseconds mod 10^8, multiplied by 1000, for example 12345678
     * becomes 12345678000. This spreads ids from separate JVM starts apart. The counter is shared
     * by every prefix, so no two ids from one JVM ever share a sequence number.
     */
    private static final AtomicLong SEQ = new AtomicLong(
            (System.currentTimeMillis() % 100_000_000L) * 1000);

    /** Plan 驱动的 planStep 执行。 */
    public static String planId(int planStepIndex) {
        return "tc-plan-" + SEQ.incrementAndGet() + "-" + planStepIndex;
    }

    /** 动态扩展步骤执行。 */
    public static String planExpandId(int planStepIndex) {
        return "tc-plan-expand-" + SEQ.incrementAndGet() + "-" + planStepIndex;
    }

    /** Deterministic 分支。 */
    public static String deterministicId(int planStepIndex) {
        return "tc-det-" + SEQ.incrementAndGet() + "-" + planStepIndex;
    }

    /** LLM ReAct 分支。 */
    public static String reactId(int index) {
        return "tc-react-" + SEQ.incrementAndGet() + "-" + index;
    }

    /** existing 为空或空白时返回 fallback。 */
    public static String fillIfMissing(String existing, String fallback) {
        // A blank existing id is treated as missing, just like null.
        return existing != null && !existing.isBlank() ? existing : fallback;
    }
}

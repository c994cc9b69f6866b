/*
 * Settings record for message compaction. The two factories differ only in the token budget; both
 * keep 3 recent tool messages and 3 sample rows, and set both preserve flags to true.
 */
package com.mivelor.server.agent.core.compaction;

/**
 * 可配置策略参数
 * @param tokenBudget       chat模型context window
 * @param keepRecentToolMessages 保留最近N条source工具结果的完整内容
 * @param sampleRowCount 被折叠的工具结果保留前N行作为样本
 */
public record CompactionPolicy(
        int tokenBudget,
        int keepRecentToolMessages,
        int sampleRowCount,
        boolean preserveErrors,
        boolean preserveFinishSummaries) {

    public static final int DEFAULT_TOKEN_BUDGET = 90_000;
    public static final int DEFAULT_KEEP_RECENT_TOOL_MESSAGES = 3;
    public static final int DEFAULT_SAMPLE_ROW_COUNT = 3;

    public static CompactionPolicy defaults() {
        return new CompactionPolicy(
                DEFAULT_TOKEN_BUDGET,
                DEFAULT_KEEP_RECENT_TOOL_MESSAGES,
                DEFAULT_SAMPLE_ROW_COUNT,
                true,
                true);
    }

    /**
     * Use when the chat model's context window differs from the 90,000-token default; the budget
     * is not checked, so zero or negative values pass through unchanged.
     */
    public static CompactionPolicy withBudget(int tokenBudget) {
        return new CompactionPolicy(
                tokenBudget,
                DEFAULT_KEEP_RECENT_TOOL_MESSAGES,
                DEFAULT_SAMPLE_ROW_COUNT,
                true,
                true);
    }
}

package com.mivelor.server.agent.core.compaction;

import com.mivelor.server.agent.core.protocol.Message;

import java.util.List;

/**
 *
 * @param messages            new message list
 * @param originalTokenEstimate estimated tokens before compaction
 * @param compactedTokenEstimate estimated tokens after compaction
 * @param compactedCount      how many source工具结果被折叠
 * @param auditEntries        per-message audit details
 * @param summaryUsage roll-up compaction 自身的 LLM usage；null：无谓compaction或不可用
 */
public record CompactionResult(
        List<Message> messages,
        int originalTokenEstimate,
        int compactedTokenEstimate,
        int compactedCount,
        List<CompactionAuditEntry> auditEntries,
        SummaryUsage summaryUsage) {

    /**
     * @param promptTokens      LLM prompt tokens被用于生成摘要
     * @param completionTokens  LLM completion tokens
     * @param cachedPromptTokens cached prompt tokens
     */
    public record SummaryUsage(int promptTokens, int completionTokens, int cachedPromptTokens) {
        /**
         * Cached prompt tokens are excluded, and negative counts are clamped to zero before
         * summing.
         */
        public int totalTokens() {
            return Math.max(0, promptTokens) + Math.max(0, completionTokens);
        }
    }

    /**
     * Convenience constructor: compaction with no summary LLM call.
     */
    public CompactionResult(List<Message> messages,
                            int originalTokenEstimate,
                            int compactedTokenEstimate,
                            int compactedCount,
                            List<CompactionAuditEntry> auditEntries) {
        this(messages, originalTokenEstimate, compactedTokenEstimate, compactedCount, auditEntries, null);
    }

    /**
     * Depends only on the folded count, not on tokens saved.
     */
    public boolean wasCompacted() {
        return compactedCount > 0;
    }

    public int savedTokens() {
        return originalTokenEstimate - compactedTokenEstimate;
    }

    public boolean hasSummaryUsage() {
        // A usage record with zero total still counts as absent.
        return summaryUsage != null && summaryUsage.totalTokens() > 0;
    }

    /**
     * Passes the same estimate as before and after, so savedTokens() is 0 and wasCompacted() is
     * false.
     */
    public static CompactionResult unchanged(List<Message> messages, int tokenEstimate) {
        return new CompactionResult(messages, tokenEstimate, tokenEstimate, 0, List.of());
    }
}

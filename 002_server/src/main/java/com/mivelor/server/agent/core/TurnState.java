/*
 * Holds the mutable state of one agent loop turn, shared by whatever code drives that loop.
 * Per-key counters for tool retries, SQL failure fingerprints and structural errors live in
 * ConcurrentHashMap instances, and recent tool names live in a concurrent key set; these are
 * updated with atomic map operations. Plain int fields track finish attempts, guard blocks and
 * consecutive reuse-mode blocks. Per-turn LLM metrics are set or accumulated during the turn and
 * zeroed together by resetTurnMetrics, which leaves every other counter as it is.
 */
package com.mivelor.server.agent.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每轮 Agent Loop 的可变状态（强状态外化 + 显式命名）。
 */
public class TurnState {

    // ==================== 重试追踪 ====================

    /** 工具级重试计数：toolKey → 当前重试次数 */
    private final Map<String, Integer> retryCount = new ConcurrentHashMap<>();

    /**
     * A tool key that has never been counted reads as 0, so callers can compare against a limit
     * without a null check.
     */
    public int getRetryCount(String toolKey) {
        return retryCount.getOrDefault(toolKey, 0);
    }

    public void incrementRetryCount(String toolKey) {
        // merge stores 1 for an absent key and otherwise adds 1 in a single map operation, so an
        // unseen key goes to 1 and a key at 2 goes to 3.
        retryCount.merge(toolKey, 1, Integer::sum);
    }

    public void setRetryCount(String toolKey, int count) {
        // A count of zero or below removes the entry instead of storing it, so the map only holds
        // positive counts; setRetryCount("k", 0) and removeRetryCount("k") both make
        // getRetryCount("k") return 0.
        if (count <= 0) retryCount.remove(toolKey);
        else retryCount.put(toolKey, count);
    }

    public void removeRetryCount(String toolKey) {
        retryCount.remove(toolKey);
    }

    public void clearRetryCount() {
        retryCount.clear();
    }

    // ==================== 最近工具调用 ====================

    /** 最近工具调用集合 */
    private final Set<String> recentToolCalls = ConcurrentHashMap.newKeySet();

    /**
     * Lookup is by exact tool string in a set, so it tells whether the tool appeared, not how
     * often.
     */
    public boolean containsRecentToolCall(String tool) {
        return recentToolCalls.contains(tool);
    }

    /**
     * Adding a tool that is already present changes nothing, so calling it twice for the same name
     * leaves the size at 1.
     */
    public void addRecentToolCall(String tool) {
        recentToolCalls.add(tool);
    }

    /**
     * This counts distinct tool strings, not calls; three calls to two different tools give 2.
     */
    public int getRecentToolCallSize() {
        return recentToolCalls.size();
    }

    public void clearRecentToolCalls() {
        recentToolCalls.clear();
    }

    /**
     * Set.copyOf returns an unmodifiable copy, so later adds or clears on the live set do not show
     * up in a snapshot already taken.
     */
    public Set<String> getRecentToolCallsSnapshot() {
        return Set.copyOf(recentToolCalls);
    }

    // ==================== 指纹追踪 ====================

    /** SQL 失败指纹计数：fingerprint → 失败次数 */
    private final Map<String, Integer> sqlFailureFingerprintCount = new ConcurrentHashMap<>();

    // ==================== 结构化错误追踪 ====================

    /** 结构化错误计数：key → 出错次数 */
    private final Map<String, Integer> structuralErrorCountPerStep = new ConcurrentHashMap<>();

    // ==================== FINISH 追踪 ====================

    /** FINISH 尝试次数 */
    private int finishAttempts = 0;

    public int getFinishAttempts() {
        return finishAttempts;
    }

    /**
     * Unlike the map-based counters, this is a plain field updated with ++.
     */
    public void incrementFinishAttempts() {
        finishAttempts++;
    }

    public void resetFinishAttempts() {
        this.finishAttempts = 0;
    }

    // ==================== 确认拦截追踪 ====================

    /** 确认拦截后 rollback 次数 */
    private int guardBlockedRollbackCount = 0;

    public int getGuardBlockedRollbackCount() {
        return guardBlockedRollbackCount;
    }

    public void incrementGuardBlockedRollbackCount() {
        guardBlockedRollbackCount++;
    }

    // ==================== FINISH 门禁 ====================

    /** FINISH 被门禁阻塞的次数 */
    private int finishGuardBlockCount = 0;

    /** 最近一次 reuse-mode 阻塞指纹 */
    private String lastReuseModeBlockedFingerprint;

    public int getFinishGuardBlockCount() {
        return finishGuardBlockCount;
    }

    public void incrementFinishGuardBlockCount() {
        this.finishGuardBlockCount++;
    }

    public void resetFinishGuardBlockCount() {
        this.finishGuardBlockCount = 0;
    }

    /** 同一指纹连续 reuse-mode 阻塞次数 */
    private int consecutiveReuseModeBlockedCount = 0;

    // ==================== 回合执行元数据 ====================

    private boolean nativeToolCallingUsed;
    /**
     * The latency and token fields can be overwritten by their setters or summed across several
     * LLM calls in one turn by their add methods; resetTurnMetrics sets them back to 0.
     */
    private long lastTurnLlmLatencyMs;
    private int lastTurnInputTokens;
    private int lastTurnOutputTokens;
    private int lastTurnCachedPromptTokens;
    private int lastTurnCacheCreationInputTokens;
    private int llmCallCount;
    private boolean turnMergedDecisionUsed;
    private boolean turnThinkingEnabled;

    /** 记录一次 reuse-mode 阻塞，返回同一指纹的连续次数；空指纹时重置 */
    public int recordReuseModeBlocked(String fingerprint) {
        // A null or blank fingerprint clears the tracked fingerprint, so the method returns 0 and
        // the next real fingerprint starts a new run at 1.
        if (fingerprint == null || fingerprint.isBlank()) {
            resetReuseModeBlocked();
            return consecutiveReuseModeBlockedCount;
        }
        // A repeat of the last fingerprint extends the run, and a different one replaces it and
        // restarts at 1; the sequence A, A, B, A returns 1, 2, 1, 1.
        if (fingerprint.equals(lastReuseModeBlockedFingerprint)) {
            consecutiveReuseModeBlockedCount++;
        } else {
            lastReuseModeBlockedFingerprint = fingerprint;
            consecutiveReuseModeBlockedCount = 1;
        }
        return consecutiveReuseModeBlockedCount;
    }

    /**
     * Both fields are cleared together, so the next recordReuseModeBlocked call cannot match a
     * fingerprint from before the reset.
     */
    public void resetReuseModeBlocked() {
        this.lastReuseModeBlockedFingerprint = null;
        this.consecutiveReuseModeBlockedCount = 0;
    }

    public int getConsecutiveReuseModeBlockedCount() {
        return consecutiveReuseModeBlockedCount;
    }

    public boolean isNativeToolCallingUsed() {
        return nativeToolCallingUsed;
    }

    public void setNativeToolCallingUsed(boolean nativeToolCallingUsed) {
        this.nativeToolCallingUsed = nativeToolCallingUsed;
    }

    public long getLastTurnLlmLatencyMs() {
        return lastTurnLlmLatencyMs;
    }

    public void setLastTurnLlmLatencyMs(long lastTurnLlmLatencyMs) {
        this.lastTurnLlmLatencyMs = lastTurnLlmLatencyMs;
    }

    public void addLastTurnLlmLatencyMs(long delta) {
        // This sums instead of replacing; two calls of 300 and 450 ms after a reset leave 750.
        this.lastTurnLlmLatencyMs += delta;
    }

    public int getLastTurnInputTokens() {
        return lastTurnInputTokens;
    }

    public void setLastTurnInputTokens(int lastTurnInputTokens) {
        this.lastTurnInputTokens = lastTurnInputTokens;
    }

    public void addLastTurnInputTokens(int delta) {
        this.lastTurnInputTokens += delta;
    }

    public int getLastTurnOutputTokens() {
        return lastTurnOutputTokens;
    }

    public void setLastTurnOutputTokens(int lastTurnOutputTokens) {
        this.lastTurnOutputTokens = lastTurnOutputTokens;
    }

    public void addLastTurnOutputTokens(int delta) {
        this.lastTurnOutputTokens += delta;
    }

    public int getLastTurnCachedPromptTokens() {
        return lastTurnCachedPromptTokens;
    }

    public void setLastTurnCachedPromptTokens(int lastTurnCachedPromptTokens) {
        this.lastTurnCachedPromptTokens = lastTurnCachedPromptTokens;
    }

    public void addLastTurnCachedPromptTokens(int delta) {
        this.lastTurnCachedPromptTokens += delta;
    }

    public int getLastTurnCacheCreationInputTokens() {
        return lastTurnCacheCreationInputTokens;
    }

    public void setLastTurnCacheCreationInputTokens(int lastTurnCacheCreationInputTokens) {
        this.lastTurnCacheCreationInputTokens = lastTurnCacheCreationInputTokens;
    }

    public void addLastTurnCacheCreationInputTokens(int delta) {
        this.lastTurnCacheCreationInputTokens += delta;
    }

    public int getLlmCallCount() {
        return llmCallCount;
    }

    public void setLlmCallCount(int llmCallCount) {
        this.llmCallCount = llmCallCount;
    }

    public void incrementLlmCallCount() {
        // Counts LLM calls within the turn; resetTurnMetrics returns it to 0.
        this.llmCallCount++;
    }

    public boolean isMergedDecisionUsed() {
        return turnMergedDecisionUsed;
    }

    public void setMergedDecisionUsed(boolean mergedDecisionUsed) {
        this.turnMergedDecisionUsed = mergedDecisionUsed;
    }

    public boolean isThinkingEnabled() {
        return turnThinkingEnabled;
    }

    public void setThinkingEnabled(boolean thinkingEnabled) {
        this.turnThinkingEnabled = thinkingEnabled;
    }

    /**
     * Only the turn metadata fields are zeroed here. Retry counts, recent tool calls, SQL and
     * structural error counts, the finish and guard counters and reuse-mode tracking keep their
     * values and need their own clear or reset methods.
     */
    public void resetTurnMetrics() {
        this.nativeToolCallingUsed = false;
        this.lastTurnLlmLatencyMs = 0;
        this.lastTurnInputTokens = 0;
        this.lastTurnOutputTokens = 0;
        this.lastTurnCachedPromptTokens = 0;
        this.lastTurnCacheCreationInputTokens = 0;
        this.llmCallCount = 0;
        this.turnMergedDecisionUsed = false;
        this.turnThinkingEnabled = false;
    }

    // ==================== 指纹追踪 ====================

    public int getSqlFailureCount(String fingerprint) {
        // An unseen fingerprint reads as 0 failures.
        return sqlFailureFingerprintCount.getOrDefault(fingerprint, 0);
    }

    public void incrementSqlFailureCount(String fingerprint) {
        // The first failure for a fingerprint stores 1, and each later failure adds 1 in one
        // atomic merge.
        sqlFailureFingerprintCount.merge(fingerprint, 1, Integer::sum);
    }

    public void clearSqlFailureFingerprints() {
        sqlFailureFingerprintCount.clear();
    }

    // ==================== 结构化错误追踪 ====================

    public int getStructuralErrorCount(String key) {
        // An unseen key reads as 0 errors.
        return structuralErrorCountPerStep.getOrDefault(key, 0);
    }

    public void incrementStructuralErrorCount(String key) {
        // This uses the same merge counting as the other maps, so an unseen key goes to 1 and an
        // existing count goes up by 1.
        structuralErrorCountPerStep.merge(key, 1, Integer::sum);
    }

    public void clearStructuralErrorCounts() {
        structuralErrorCountPerStep.clear();
    }
}

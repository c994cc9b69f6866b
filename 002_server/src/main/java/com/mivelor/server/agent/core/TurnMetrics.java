/*
 * Records metrics for one agent turn and rolls a list of them up into session totals. A caller
 * fills a TurnMetrics through its setters, and the latency, token, cache-ratio and boolean helpers
 * derive their values from those fields each time they are read. toMap flattens the raw and
 * derived values into a string-keyed map. SessionAggregates.fromMetrics walks a list of turns
 * once, summing counters, counting turns per protocol mode, merged-decision use and thinking use,
 * and then derives total latency, p50/p95 latency and two per-turn rates. Neither class is
 * synchronized, so each instance should be filled by one thread or guarded by the caller.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-turn metrics for agent observability and evaluation.
 */
public class TurnMetrics {

    /**
     * Aggregation counts turns per constant, and isNativeToolCallingUsed tests only
     * NATIVE_TOOL_CALLING, so a turn with REPAIR or with no mode set reads as not native.
     */
    public enum ProtocolMode {
        NATIVE_TOOL_CALLING,
        REPAIR
    }

    // Identifiers
    private String turnId;
    private int turnNumber;
    /**
     * startTimeMs and endTimeMs both default to 0 and are combined only in getTotalLatencyMs, so
     * both should be set before that result or toMap is read.
     */
    private long startTimeMs;
    private long endTimeMs;

    // LLM metrics
    private long llmLatencyMs;
    private int inputTokens;
    private int outputTokens;
    /**
     * The numerator of getCacheHitRatio, with inputTokens as the denominator.
     * cacheCreationInputTokens is stored and exported but feeds no computed metric.
     */
    private int cachedPromptTokens;
    private int cacheCreationInputTokens;
    private String llmModelUsed;

    // Tool metrics
    private long toolLatencyMs;
    private int toolCallCount;
    private int toolRetryCount;
    private String primaryToolName;

    // Protocol metrics
    private int llmCallCount;
    /**
     * Stays null until set. toMap then writes null, isNativeToolCallingUsed returns false, and
     * fromMetrics counts the turn toward neither nativeToolCallingTurns nor repairTurns.
     */
    private ProtocolMode protocolMode;
    private int schemaViolationCount;
    private int verifierRepairCount;

    // Decision context
    private String finishReason;
    private boolean mergedDecisionUsed;
    private boolean thinkingEnabled;

    // Getters and Setters

    public String getTurnId() {
        return turnId;
    }

    public void setTurnId(String turnId) {
        this.turnId = turnId;
    }

    public int getTurnNumber() {
        return turnNumber;
    }

    public void setTurnNumber(int turnNumber) {
        this.turnNumber = turnNumber;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    public long getLlmLatencyMs() {
        return llmLatencyMs;
    }

    public void setLlmLatencyMs(long llmLatencyMs) {
        this.llmLatencyMs = llmLatencyMs;
    }

    public int getInputTokens() {
        return inputTokens;
    }

    public void setInputTokens(int inputTokens) {
        this.inputTokens = inputTokens;
    }

    public int getOutputTokens() {
        return outputTokens;
    }

    public void setOutputTokens(int outputTokens) {
        this.outputTokens = outputTokens;
    }

    public int getCachedPromptTokens() {
        return cachedPromptTokens;
    }

    public void setCachedPromptTokens(int cachedPromptTokens) {
        this.cachedPromptTokens = cachedPromptTokens;
    }

    public int getCacheCreationInputTokens() {
        return cacheCreationInputTokens;
    }

    public void setCacheCreationInputTokens(int cacheCreationInputTokens) {
        this.cacheCreationInputTokens = cacheCreationInputTokens;
    }

    public String getLlmModelUsed() {
        return llmModelUsed;
    }

    public void setLlmModelUsed(String llmModelUsed) {
        this.llmModelUsed = llmModelUsed;
    }

    public long getToolLatencyMs() {
        return toolLatencyMs;
    }

    public void setToolLatencyMs(long toolLatencyMs) {
        this.toolLatencyMs = toolLatencyMs;
    }

    public int getToolCallCount() {
        return toolCallCount;
    }

    public void setToolCallCount(int toolCallCount) {
        this.toolCallCount = toolCallCount;
    }

    public int getToolRetryCount() {
        return toolRetryCount;
    }

    public void setToolRetryCount(int toolRetryCount) {
        this.toolRetryCount = toolRetryCount;
    }

    public String getPrimaryToolName() {
        return primaryToolName;
    }

    public void setPrimaryToolName(String primaryToolName) {
        this.primaryToolName = primaryToolName;
    }

    public int getLlmCallCount() {
        return llmCallCount;
    }

    public void setLlmCallCount(int llmCallCount) {
        this.llmCallCount = llmCallCount;
    }

    public ProtocolMode getProtocolMode() {
        return protocolMode;
    }

    public void setProtocolMode(ProtocolMode protocolMode) {
        this.protocolMode = protocolMode;
    }

    public int getSchemaViolationCount() {
        return schemaViolationCount;
    }

    public void setSchemaViolationCount(int schemaViolationCount) {
        this.schemaViolationCount = schemaViolationCount;
    }

    public int getVerifierRepairCount() {
        return verifierRepairCount;
    }

    public void setVerifierRepairCount(int verifierRepairCount) {
        this.verifierRepairCount = verifierRepairCount;
    }

    public String getFinishReason() {
        return finishReason;
    }

    public void setFinishReason(String finishReason) {
        this.finishReason = finishReason;
    }

    public boolean isMergedDecisionUsed() {
        return mergedDecisionUsed;
    }

    public void setMergedDecisionUsed(boolean mergedDecisionUsed) {
        this.mergedDecisionUsed = mergedDecisionUsed;
    }

    public boolean isThinkingEnabled() {
        return thinkingEnabled;
    }

    public void setThinkingEnabled(boolean thinkingEnabled) {
        this.thinkingEnabled = thinkingEnabled;
    }

    // Computed metrics

    public long getTotalLatencyMs() {
        // Plain subtraction with no guard. Start 1000 and end 1450 give 450. With neither time set
        // the result is 0, but with only the start set it is the negated start time.
        return endTimeMs - startTimeMs;
    }

    public int getTotalTokens() {
        // Sums only input and output. Cached and cache-creation counts are separate fields and are
        // not added here. The arithmetic is ordinary int addition.
        return inputTokens + outputTokens;
    }

    public double getCacheHitRatio() {
        // Zero or negative input would make the division meaningless, so 0.0 is returned instead
        // of NaN or Infinity.
        if (inputTokens <= 0) {
            return 0.0;
        }
        // The cast forces floating-point division. For example, 300 cached of 1200 input tokens
        // gives 0.25, while integer division would give 0.
        return (double) cachedPromptTokens / inputTokens;
    }

    public boolean hasToolCall() {
        // Each of these three predicates tests a single stored field, so each reflects whatever
        // the setters last wrote.
        return toolCallCount > 0;
    }

    public boolean isNativeToolCallingUsed() {
        return protocolMode == ProtocolMode.NATIVE_TOOL_CALLING;
    }

    public boolean hasSchemaViolation() {
        return schemaViolationCount > 0;
    }

    /**
     * Convert to a map of metric values.
     */
    public Map<String, Object> toMap() {
        // Builds a fresh HashMap on every call, so key order is unspecified and later changes to
        // this object do not alter a map already returned. Null String fields are stored as null
        // values, which HashMap permits.
        Map<String, Object> map = new HashMap<>();
        // The turn id is exported under the key metricsTurnId rather than turnId. Any consumer
        // reading the map must use that key.
        map.put("metricsTurnId", turnId);
        map.put("turnNumber", turnNumber);
        map.put("startTimeMs", startTimeMs);
        map.put("endTimeMs", endTimeMs);
        // Derived values such as totalLatencyMs, totalTokens and cacheHitRatio are computed at
        // call time from the current fields rather than cached.
        map.put("totalLatencyMs", getTotalLatencyMs());
        map.put("llmLatencyMs", llmLatencyMs);
        map.put("toolLatencyMs", toolLatencyMs);
        map.put("inputTokens", inputTokens);
        map.put("outputTokens", outputTokens);
        map.put("totalTokens", getTotalTokens());
        map.put("cachedPromptTokens", cachedPromptTokens);
        map.put("cacheCreationInputTokens", cacheCreationInputTokens);
        map.put("cacheHitRatio", getCacheHitRatio());
        map.put("llmModelUsed", llmModelUsed);
        map.put("toolCallCount", toolCallCount);
        map.put("toolRetryCount", toolRetryCount);
        map.put("primaryToolName", primaryToolName);
        map.put("llmCallCount", llmCallCount);
        // The enum is exported as its constant name string, for example "REPAIR". A null mode is
        // written as a null value rather than causing name() to throw.
        map.put("protocolMode", protocolMode != null ? protocolMode.name() : null);
        map.put("schemaViolationCount", schemaViolationCount);
        map.put("verifierRepairCount", verifierRepairCount);
        map.put("finishReason", finishReason);
        map.put("mergedDecisionUsed", mergedDecisionUsed);
        map.put("thinkingEnabled", thinkingEnabled);
        return map;
    }

    /**
     * Session-level aggregated metrics.
     */
    public static class SessionAggregates {
        /**
         * Most fields are filled by fromMetrics, which writes them directly. The episodic fields,
         * however, are only changed through their setters and stay at zero unless a caller sets
         * them after aggregation.
         */
        private String sessionId;
        private int totalTurns;
        private int nativeToolCallingTurns;
        private int repairTurns;
        private int mergedDecisionTurns;
        private int thinkingEnabledTurns;
        private int totalLlmCallCount;
        private int totalSchemaViolationCount;
        private int totalVerifierRepairCount;
        private int totalToolCallCount;
        private int totalToolRetryCount;
        private long totalLlmLatencyMs;
        private long totalToolLatencyMs;
        private long totalSessionLatencyMs;
        /**
         * Both hold single observed turn latencies chosen by sorted index in fromMetrics, not
         * interpolated values.
         */
        private long p50LatencyMs;
        private long p95LatencyMs;
        private int totalInputTokens;
        private int totalOutputTokens;
        private int totalCachedPromptTokens;
        private int totalCacheCreationInputTokens;
        /**
         * sessionSseBytes, snapshotBytes and snapshotCount are copied unchanged from the
         * fromMetrics arguments and are not derived from the turn list.
         */
        private long sessionSseBytes;
        private long snapshotBytes;
        private int snapshotCount;
        /**
         * Both rates use totalTurns as the denominator and stay 0.0 when the list is empty.
         */
        private double nativeToolCallingRate;
        private double schemaViolationRate;
        /**
         * Exported by toMap alongside the other fields, but no method here computes these values.
         */
        private long episodicQueryCount;
        private long episodicHitCount;
        private long episodicCrossSessionHit;
        private double episodicAvgTop1Score;

        // Getters and Setters

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public int getTotalTurns() {
            return totalTurns;
        }

        public void setTotalTurns(int totalTurns) {
            this.totalTurns = totalTurns;
        }

        public int getNativeToolCallingTurns() {
            return nativeToolCallingTurns;
        }

        public void setNativeToolCallingTurns(int nativeToolCallingTurns) {
            this.nativeToolCallingTurns = nativeToolCallingTurns;
        }

        public int getRepairTurns() {
            return repairTurns;
        }

        public void setRepairTurns(int repairTurns) {
            this.repairTurns = repairTurns;
        }

        public int getMergedDecisionTurns() {
            return mergedDecisionTurns;
        }

        public void setMergedDecisionTurns(int mergedDecisionTurns) {
            this.mergedDecisionTurns = mergedDecisionTurns;
        }

        public int getThinkingEnabledTurns() {
            return thinkingEnabledTurns;
        }

        public void setThinkingEnabledTurns(int thinkingEnabledTurns) {
            this.thinkingEnabledTurns = thinkingEnabledTurns;
        }

        public int getTotalLlmCallCount() {
            return totalLlmCallCount;
        }

        public void setTotalLlmCallCount(int totalLlmCallCount) {
            this.totalLlmCallCount = totalLlmCallCount;
        }

        public int getTotalSchemaViolationCount() {
            return totalSchemaViolationCount;
        }

        public void setTotalSchemaViolationCount(int totalSchemaViolationCount) {
            this.totalSchemaViolationCount = totalSchemaViolationCount;
        }

        public int getTotalVerifierRepairCount() {
            return totalVerifierRepairCount;
        }

        public void setTotalVerifierRepairCount(int totalVerifierRepairCount) {
            this.totalVerifierRepairCount = totalVerifierRepairCount;
        }

        public int getTotalToolCallCount() {
            return totalToolCallCount;
        }

        public void setTotalToolCallCount(int totalToolCallCount) {
            this.totalToolCallCount = totalToolCallCount;
        }

        public int getTotalToolRetryCount() {
            return totalToolRetryCount;
        }

        public void setTotalToolRetryCount(int totalToolRetryCount) {
            this.totalToolRetryCount = totalToolRetryCount;
        }

        public long getTotalLlmLatencyMs() {
            return totalLlmLatencyMs;
        }

        public void setTotalLlmLatencyMs(long totalLlmLatencyMs) {
            this.totalLlmLatencyMs = totalLlmLatencyMs;
        }

        public long getTotalToolLatencyMs() {
            return totalToolLatencyMs;
        }

        public void setTotalToolLatencyMs(long totalToolLatencyMs) {
            this.totalToolLatencyMs = totalToolLatencyMs;
        }

        public long getTotalSessionLatencyMs() {
            return totalSessionLatencyMs;
        }

        public void setTotalSessionLatencyMs(long totalSessionLatencyMs) {
            this.totalSessionLatencyMs = totalSessionLatencyMs;
        }

        public long getP50LatencyMs() {
            return p50LatencyMs;
        }

        public void setP50LatencyMs(long p50LatencyMs) {
            this.p50LatencyMs = p50LatencyMs;
        }

        public long getP95LatencyMs() {
            return p95LatencyMs;
        }

        public void setP95LatencyMs(long p95LatencyMs) {
            this.p95LatencyMs = p95LatencyMs;
        }

        public int getTotalInputTokens() {
            return totalInputTokens;
        }

        public void setTotalInputTokens(int totalInputTokens) {
            this.totalInputTokens = totalInputTokens;
        }

        public int getTotalOutputTokens() {
            return totalOutputTokens;
        }

        public void setTotalOutputTokens(int totalOutputTokens) {
            this.totalOutputTokens = totalOutputTokens;
        }

        public int getTotalCachedPromptTokens() {
            return totalCachedPromptTokens;
        }

        public void setTotalCachedPromptTokens(int totalCachedPromptTokens) {
            this.totalCachedPromptTokens = totalCachedPromptTokens;
        }

        public int getTotalCacheCreationInputTokens() {
            return totalCacheCreationInputTokens;
        }

        public void setTotalCacheCreationInputTokens(int totalCacheCreationInputTokens) {
            this.totalCacheCreationInputTokens = totalCacheCreationInputTokens;
        }

        public long getSessionSseBytes() {
            return sessionSseBytes;
        }

        public void setSessionSseBytes(long sessionSseBytes) {
            this.sessionSseBytes = sessionSseBytes;
        }

        public long getSnapshotBytes() {
            return snapshotBytes;
        }

        public void setSnapshotBytes(long snapshotBytes) {
            this.snapshotBytes = snapshotBytes;
        }

        public int getSnapshotCount() {
            return snapshotCount;
        }

        public void setSnapshotCount(int snapshotCount) {
            this.snapshotCount = snapshotCount;
        }

        public double getNativeToolCallingRate() {
            return nativeToolCallingRate;
        }

        public void setNativeToolCallingRate(double nativeToolCallingRate) {
            this.nativeToolCallingRate = nativeToolCallingRate;
        }

        public double getSchemaViolationRate() {
            return schemaViolationRate;
        }

        public void setSchemaViolationRate(double schemaViolationRate) {
            this.schemaViolationRate = schemaViolationRate;
        }

        public long getEpisodicQueryCount() {
            return episodicQueryCount;
        }

        public void setEpisodicQueryCount(long episodicQueryCount) {
            this.episodicQueryCount = episodicQueryCount;
        }

        public long getEpisodicHitCount() {
            return episodicHitCount;
        }

        public void setEpisodicHitCount(long episodicHitCount) {
            this.episodicHitCount = episodicHitCount;
        }

        public long getEpisodicCrossSessionHit() {
            return episodicCrossSessionHit;
        }

        public void setEpisodicCrossSessionHit(long episodicCrossSessionHit) {
            this.episodicCrossSessionHit = episodicCrossSessionHit;
        }

        public double getEpisodicAvgTop1Score() {
            return episodicAvgTop1Score;
        }

        public void setEpisodicAvgTop1Score(double episodicAvgTop1Score) {
            this.episodicAvgTop1Score = episodicAvgTop1Score;
        }

        /**
         * Calculate aggregates from a list of per-turn metrics.
         */
        public static SessionAggregates fromMetrics(String sessionId,
                                                    List<TurnMetrics> metrics,
                                                    long sessionSseBytes,
                                                    long snapshotBytes,
                                                    int snapshotCount) {
            // Scalar arguments and the turn count are set before the empty check, so even an empty
            // list yields an object carrying the session id, byte counts and snapshot count. A
            // null list fails at metrics.size().
            SessionAggregates agg = new SessionAggregates();
            agg.setSessionId(sessionId);
            // This count is also the denominator for both rates below, and it includes turns whose
            // protocol mode is null.
            agg.setTotalTurns(metrics.size());
            agg.setSessionSseBytes(sessionSseBytes);
            agg.setSnapshotBytes(snapshotBytes);
            agg.setSnapshotCount(snapshotCount);

            // Returning here with all sums at zero avoids indexing into an empty latency list and
            // dividing by zero turns.
            if (metrics.isEmpty()) {
                return agg;
            }

            // Collect latencies for percentile calculation
            List<Long> turnLatencies = new ArrayList<>();

            for (TurnMetrics m : metrics) {
                // The nested class may write the private fields of its own instance directly.
                // Token and count sums use int arithmetic, while latency sums use long.
                agg.totalLlmLatencyMs += m.getLlmLatencyMs();
                agg.totalToolLatencyMs += m.getToolLatencyMs();
                agg.totalInputTokens += m.getInputTokens();
                agg.totalOutputTokens += m.getOutputTokens();
                agg.totalCachedPromptTokens += m.getCachedPromptTokens();
                agg.totalCacheCreationInputTokens += m.getCacheCreationInputTokens();
                agg.totalSchemaViolationCount += m.getSchemaViolationCount();
                agg.totalVerifierRepairCount += m.getVerifierRepairCount();
                agg.totalToolCallCount += m.getToolCallCount();
                agg.totalToolRetryCount += m.getToolRetryCount();
                agg.totalLlmCallCount += m.getLlmCallCount();

                // Each turn contributes end minus start, not llm plus tool latency. The session
                // total and percentiles therefore measure wall-clock time per turn.
                turnLatencies.add(m.getTotalLatencyMs());

                // A switch on a null enum throws NullPointerException, so turns without a mode are
                // skipped here. They are still counted in every other sum.
                if (m.getProtocolMode() != null) {
                    switch (m.getProtocolMode()) {
                        case NATIVE_TOOL_CALLING:
                            agg.nativeToolCallingTurns++;
                            break;
                        case REPAIR:
                            agg.repairTurns++;
                            break;
                        // This branch has no effect with the two current constants. A constant
                        // added later would be counted in neither mode.
                        default:
                            break;
                    }
                }

                if (m.isMergedDecisionUsed()) {
                    agg.mergedDecisionTurns++;
                }

                if (m.isThinkingEnabled()) {
                    agg.thinkingEnabledTurns++;
                }
            }

            // Calculate total session latency
            agg.totalSessionLatencyMs = turnLatencies.stream().mapToLong(Long::longValue).sum();

            // Calculate percentiles
            Collections.sort(turnLatencies);
            // The latency total is summed before this point, while the list is unsorted. Order
            // does not change a sum, so computing it before the sort is equivalent.
            int size = turnLatencies.size();
            // Takes the upper middle element for even sizes. Sorted [100, 200, 300, 400] has size
            // 4, index 2, and yields 300. A single turn yields index 0.
            agg.p50LatencyMs = turnLatencies.get(size / 2);
            // The index is truncated and stays below size, because 0.95 times size is less than
            // size for any positive size. Size 4 gives (int) 3.8, which is 3, and size 20 gives
            // 19, so small lists return their largest latency.
            agg.p95LatencyMs = turnLatencies.get((int) (size * 0.95));

            // Calculate rates
            agg.nativeToolCallingRate = (double) agg.nativeToolCallingTurns / agg.totalTurns;
            // Divides total violations, not violating turns, by turns, so the rate can exceed 1.
            // Five violations over two turns give 2.5, whereas 3 native turns out of 4 give a
            // native rate of 0.75.
            agg.schemaViolationRate = (double) agg.totalSchemaViolationCount / agg.totalTurns;

            // Aggregation reads each TurnMetrics without changing it. Only the local latency list
            // is sorted.
            return agg;
        }

        /**
         * Convert to a map of aggregate values.
         */
        public Map<String, Object> toMap() {
            // Like the per-turn toMap, this builds a new HashMap on each call. Its keys match the
            // field names one to one, including the episodic fields that fromMetrics leaves at
            // zero.
            Map<String, Object> map = new HashMap<>();
            map.put("sessionId", sessionId);
            map.put("totalTurns", totalTurns);
            map.put("nativeToolCallingTurns", nativeToolCallingTurns);
            map.put("repairTurns", repairTurns);
            map.put("mergedDecisionTurns", mergedDecisionTurns);
            map.put("thinkingEnabledTurns", thinkingEnabledTurns);
            map.put("totalLlmCallCount", totalLlmCallCount);
            map.put("totalSchemaViolationCount", totalSchemaViolationCount);
            map.put("totalVerifierRepairCount", totalVerifierRepairCount);
            map.put("totalToolCallCount", totalToolCallCount);
            map.put("totalToolRetryCount", totalToolRetryCount);
            map.put("totalLlmLatencyMs", totalLlmLatencyMs);
            map.put("totalToolLatencyMs", totalToolLatencyMs);
            map.put("totalSessionLatencyMs", totalSessionLatencyMs);
            map.put("p50LatencyMs", p50LatencyMs);
            map.put("p95LatencyMs", p95LatencyMs);
            map.put("totalInputTokens", totalInputTokens);
            map.put("totalOutputTokens", totalOutputTokens);
            map.put("totalCachedPromptTokens", totalCachedPromptTokens);
            map.put("totalCacheCreationInputTokens", totalCacheCreationInputTokens);
            map.put("sessionSseBytes", sessionSseBytes);
            map.put("snapshotBytes", snapshotBytes);
            map.put("snapshotCount", snapshotCount);
            map.put("nativeToolCallingRate", nativeToolCallingRate);
            map.put("schemaViolationRate", schemaViolationRate);
            // These four values appear in the map exactly as last set through their setters, which
            // is zero for a freshly aggregated object.
            map.put("episodicQueryCount", episodicQueryCount);
            map.put("episodicHitCount", episodicHitCount);
            map.put("episodicCrossSessionHit", episodicCrossSessionHit);
            map.put("episodicAvgTop1Score", episodicAvgTop1Score);
            return map;
        }
    }
}

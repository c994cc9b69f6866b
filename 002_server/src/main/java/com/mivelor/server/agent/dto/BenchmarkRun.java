/*
 * Mutable record of one benchmark run, holding its status, timing, pass and fail counts, token,
 * byte and latency totals, and a list of per-case results. The class computes nothing: every
 * total, rate and percentile is a plain field that a caller sets, so they agree with the results
 * list only if the caller keeps them in step. The nested result type pairs each case's expected
 * route kind and skill with the actual ones, so a single record shows both.
 */
package com.mivelor.server.agent.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One benchmark run: its cases' results and the totals over them. */
public class BenchmarkRun {

    /**
     * Lifecycle state of the run; nothing here moves it forward, so callers change it through
     * setStatus.
     */
    public enum Status { RUNNING, COMPLETED, FAILED }

    private String runId;
    /**
     * A new run starts as RUNNING with null timestamps, zero counters and an empty results list.
     */
    private Status status = Status.RUNNING;
    private Instant startTime;
    private Instant endTime;
    /**
     * Stored apart from the start and end time and not derived from them here, so the two can
     * disagree if only one is set.
     */
    private long totalDurationMs;
    private int totalCases;
    private int passedCount;
    private int failedCount;
    private int skippedCount;
    /**
     * Set by the caller as a double; this class fixes no scale, whether fraction or percentage.
     */
    private double passRate;
    /**
     * Token totals are ints, so sums beyond 2,147,483,647 cannot be held; the byte totals that
     * follow are longs.
     */
    private int totalInputTokens;
    private int totalOutputTokens;
    private long totalSseBytes;
    private long totalSnapshotBytes;
    /**
     * Held as an int, so an average such as 2.6 turns must be rounded or truncated by whoever sets
     * it.
     */
    private int avgTurnCount;
    private int nativeToolCallingTurns;
    /**
     * Stored next to the turn count rather than computed from it.
     */
    private double nativeToolCallingRate;
    /**
     * Latency percentiles are plain values set by the caller; nothing here sorts or ranks case
     * latencies.
     */
    private long p50LatencyMs;
    private long p95LatencyMs;
    /**
     * Starts as an empty mutable list. getResults returns it directly so callers can append, while
     * setResults swaps in another list, null included.
     */
    private List<CaseResult> results = new ArrayList<>();
    /**
     * Created once and never replaced: with no setter, entries are added through getMetadata, and
     * the LinkedHashMap keeps them in insertion order.
     */
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    /** The outcome of one case. */
    public static class CaseResult {

        /**
         * TIMEOUT is a verdict of its own even though timedOut also records a timeout; the two are
         * set independently.
         */
        public enum Verdict { PASS, FAIL, TIMEOUT, SKIP, ERROR }

        private String caseId;
        private String question;
        private Verdict verdict;
        /**
         * error and errorMessage are two separate strings, and each is set on its own.
         */
        private String error;
        private String errorMessage;
        private String result;
        /**
         * Starts as an empty mutable list that callers append to through the getter.
         */
        private List<String> mismatches = new ArrayList<>();
        private long durationMs;
        /**
         * Kept apart from durationMs; neither is derived from the other here.
         */
        private long latencyMs;
        private boolean timedOut;
        /**
         * Null until a caller sets it.
         */
        private Map<String, Object> metricsAggregates;
        /**
         * Expected values are copied next to the actual ones so a single result shows both sides
         * of the comparison.
         */
        private String expectedRouteKind;
        private String expectedSkill;
        private String actualRouteKind;
        private String actualSkill;
        private String actualIntent;
        private String actualWorkflow;

        public String getCaseId() { return caseId; }
        public void setCaseId(String caseId) { this.caseId = caseId; }
        public String getQuestion() { return question; }
        public void setQuestion(String question) { this.question = question; }
        public Verdict getVerdict() { return verdict; }
        public void setVerdict(Verdict verdict) { this.verdict = verdict; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
        public String getResult() { return result; }
        public void setResult(String result) { this.result = result; }
        public List<String> getMismatches() { return mismatches; }
        public void setMismatches(List<String> mismatches) { this.mismatches = mismatches; }
        public long getDurationMs() { return durationMs; }
        public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
        public long getLatencyMs() { return latencyMs; }
        public void setLatencyMs(long latencyMs) { this.latencyMs = latencyMs; }
        public boolean isTimedOut() { return timedOut; }
        public void setTimedOut(boolean timedOut) { this.timedOut = timedOut; }
        public Map<String, Object> getMetricsAggregates() { return metricsAggregates; }
        public void setMetricsAggregates(Map<String, Object> metricsAggregates) { this.metricsAggregates = metricsAggregates; }
        public String getExpectedRouteKind() { return expectedRouteKind; }
        public void setExpectedRouteKind(String expectedRouteKind) { this.expectedRouteKind = expectedRouteKind; }
        public String getExpectedSkill() { return expectedSkill; }
        public void setExpectedSkill(String expectedSkill) { this.expectedSkill = expectedSkill; }
        public String getActualRouteKind() { return actualRouteKind; }
        public void setActualRouteKind(String actualRouteKind) { this.actualRouteKind = actualRouteKind; }
        public String getActualSkill() { return actualSkill; }
        public void setActualSkill(String actualSkill) { this.actualSkill = actualSkill; }
        public String getActualIntent() { return actualIntent; }
        public void setActualIntent(String actualIntent) { this.actualIntent = actualIntent; }
        public String getActualWorkflow() { return actualWorkflow; }
        public void setActualWorkflow(String actualWorkflow) { this.actualWorkflow = actualWorkflow; }
    }

    public String getRunId() { return runId; }
    public void setRunId(String runId) { this.runId = runId; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }
    public Instant getEndTime() { return endTime; }
    public void setEndTime(Instant endTime) { this.endTime = endTime; }
    public long getTotalDurationMs() { return totalDurationMs; }
    public void setTotalDurationMs(long totalDurationMs) { this.totalDurationMs = totalDurationMs; }
    public int getTotalCases() { return totalCases; }
    public void setTotalCases(int totalCases) { this.totalCases = totalCases; }
    public int getPassedCount() { return passedCount; }
    public void setPassedCount(int passedCount) { this.passedCount = passedCount; }
    public int getFailedCount() { return failedCount; }
    public void setFailedCount(int failedCount) { this.failedCount = failedCount; }
    public int getSkippedCount() { return skippedCount; }
    public void setSkippedCount(int skippedCount) { this.skippedCount = skippedCount; }
    public double getPassRate() { return passRate; }
    public void setPassRate(double passRate) { this.passRate = passRate; }
    public int getTotalInputTokens() { return totalInputTokens; }
    public void setTotalInputTokens(int totalInputTokens) { this.totalInputTokens = totalInputTokens; }
    public int getTotalOutputTokens() { return totalOutputTokens; }
    public void setTotalOutputTokens(int totalOutputTokens) { this.totalOutputTokens = totalOutputTokens; }
    public long getTotalSseBytes() { return totalSseBytes; }
    public void setTotalSseBytes(long totalSseBytes) { this.totalSseBytes = totalSseBytes; }
    public long getTotalSnapshotBytes() { return totalSnapshotBytes; }
    public void setTotalSnapshotBytes(long totalSnapshotBytes) { this.totalSnapshotBytes = totalSnapshotBytes; }
    public int getAvgTurnCount() { return avgTurnCount; }
    public void setAvgTurnCount(int avgTurnCount) { this.avgTurnCount = avgTurnCount; }
    public int getNativeToolCallingTurns() { return nativeToolCallingTurns; }
    public void setNativeToolCallingTurns(int nativeToolCallingTurns) { this.nativeToolCallingTurns = nativeToolCallingTurns; }
    public double getNativeToolCallingRate() { return nativeToolCallingRate; }
    public void setNativeToolCallingRate(double nativeToolCallingRate) { this.nativeToolCallingRate = nativeToolCallingRate; }
    public long getP50LatencyMs() { return p50LatencyMs; }
    public void setP50LatencyMs(long p50LatencyMs) { this.p50LatencyMs = p50LatencyMs; }
    public long getP95LatencyMs() { return p95LatencyMs; }
    public void setP95LatencyMs(long p95LatencyMs) { this.p95LatencyMs = p95LatencyMs; }
    public List<CaseResult> getResults() { return results; }
    public void setResults(List<CaseResult> results) { this.results = results; }
    public Map<String, Object> getMetadata() { return metadata; }
}

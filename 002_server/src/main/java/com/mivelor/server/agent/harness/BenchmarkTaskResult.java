/*
 * Holds the measured durations and success rate of one benchmark goal and turns them into summary
 * statistics. Callers set the durations, then call calculateStatistics to fill the mean, min, max
 * and p95 fields, which toReport and Jackson read as stored. The goal is fixed at construction and
 * is the only constructor argument Jackson uses.
 */
package com.mivelor.server.agent.harness;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个任务的基准测试结果
 */
public class BenchmarkTaskResult {

    private final String goal;
    private List<Long> durations = new ArrayList<>();
    private double successRate;
    @JsonProperty
    private double averageDurationMs;
    @JsonProperty
    private long minDurationMs;
    @JsonProperty
    private long maxDurationMs;
    @JsonProperty
    private long p95DurationMs;

    @JsonCreator
    public BenchmarkTaskResult(@JsonProperty("goal") String goal) {
        this.goal = goal;
    }

    public String getGoal() { return goal; }
    public List<Long> getDurations() { return durations; }
    public void setDurations(List<Long> durations) { this.durations = durations; }
    public double getSuccessRate() { return successRate; }
    public void setSuccessRate(double successRate) { this.successRate = successRate; }
    public double getAverageDurationMs() { return averageDurationMs; }

    /**
     * Computes mean, min, max and nearest-rank p95 from the durations; with no durations they
     * all stay 0.
     */
    public void calculateStatistics() {
        // An empty or null list returns early and leaves whatever values the statistic fields
        // already hold.
        if (durations == null || durations.isEmpty()) {
            return;
        }
        List<Long> sorted = durations.stream().sorted().toList();
        averageDurationMs = sorted.stream().mapToLong(Long::longValue).average().orElse(0);
        minDurationMs = sorted.get(0);
        maxDurationMs = sorted.get(sorted.size() - 1);
        // Nearest-rank index is ceil(n * 0.95) - 1: with 10 durations it is 9, the maximum, and
        // with 100 durations it is 94.
        p95DurationMs = sorted.get((int) Math.ceil(sorted.size() * 0.95) - 1);
    }

    Map<String, Object> toReport() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("goal", goal);
        // Iterations is the number of recorded durations, or 0 when the list is null.
        report.put("iterations", durations != null ? durations.size() : 0);
        report.put("successRate", successRate);
        report.put("averageDurationMs", averageDurationMs);
        report.put("minDurationMs", minDurationMs);
        report.put("maxDurationMs", maxDurationMs);
        report.put("p95DurationMs", p95DurationMs);
        return report;
    }
}

/*
 * Collects per-goal BenchmarkTaskResult entries for one benchmark run, together with its goal
 * count and iteration count, and derives run-wide figures from them on demand. The two averages
 * are never stored: each call to their getters recomputes them from the current task list, so
 * adding a task changes them at once. toReport flattens the run and each task into ordered maps
 * and writes absent start or end times as null.
 */
package com.mivelor.server.agent.harness;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 性能基准测试结果
 *
 * <p>CiCdTestRunner 以 Jackson 写入并读回 baseline.json；起止时间不写入，
 * 两个平均值只写出、读回时按任务结果重新计算。
 */
@JsonIgnoreProperties(value = {"averageDurationMs", "overallSuccessRate"}, allowGetters = true)
public class BenchmarkResult {

    private Instant startTime;
    private Instant endTime;
    @JsonProperty
    private int goalCount;
    @JsonProperty
    private int iterations;
    private List<BenchmarkTaskResult> taskResults = new ArrayList<>();

    public void setStartTime(Instant startTime) { this.startTime = startTime; }
    public void setEndTime(Instant endTime) { this.endTime = endTime; }
    public void setGoalCount(int goalCount) { this.goalCount = goalCount; }
    public void setIterations(int iterations) { this.iterations = iterations; }
    public List<BenchmarkTaskResult> getTaskResults() { return taskResults; }

    public void addTaskResult(BenchmarkTaskResult taskResult) {
        taskResults.add(taskResult);
    }

    /**
     * Mean of the per-task means, so each goal carries equal weight.
     */
    public double getAverageDurationMs() {
        // Example: tasks averaging 100 ms and 300 ms give 200 ms, however many durations each
        // holds; with no tasks the result is 0.
        return taskResults.stream().mapToDouble(BenchmarkTaskResult::getAverageDurationMs).average().orElse(0);
    }

    /**
     * Mean of the per-task success rates; every task runs the same number of iterations.
     */
    public double getOverallSuccessRate() {
        // Example: success rates 1.0 and 0.5 give 0.75; with no tasks the result is 0.
        return taskResults.stream().mapToDouble(BenchmarkTaskResult::getSuccessRate).average().orElse(0);
    }

    public Map<String, Object> toReport() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("startTime", startTime != null ? startTime.toString() : null);
        report.put("endTime", endTime != null ? endTime.toString() : null);
        report.put("goalCount", goalCount);
        report.put("iterations", iterations);
        report.put("averageDurationMs", getAverageDurationMs());
        report.put("overallSuccessRate", getOverallSuccessRate());
        report.put("taskResults", taskResults.stream().map(BenchmarkTaskResult::toReport).toList());
        return report;
    }
}

/*
 * Runs agent regression suites and benchmarks for a build pipeline and writes their outcomes as
 * JSON under a base directory. A regression run executes each test case's goal under a random
 * session id, applies the case's validator, collects one result per case and writes a timestamped
 * report to reports/. Benchmarks are delegated to an AgentHarness rooted at recordings/. A
 * benchmark can be stored as reports/baseline.json and later compared against; the comparison
 * flags a regression when the average duration is more than 10% slower or the success rate drops
 * by more than 5 percentage points. The nested classes hold test inputs and result objects, whose
 * toReport methods build maps that tolerate null fields.
 */
package com.mivelor.server.agent.harness;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CI/CD 测试运行器
 *
 * <p>运行回归测试套件和性能基准测试套件，
 * 生成测试报告和性能对比报告。
 */
public class CiCdTestRunner {

    private static final Logger log = LoggerFactory.getLogger(CiCdTestRunner.class);

    /**
     * One mapper is shared by all instances; the JavaTimeModule lets Jackson write and read
     * java.time values such as the Instant fields in RegressionTestResult.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    private final AgentEngine engine;
    private final Path reportDir;
    private final Path recordingsDir;

    public CiCdTestRunner(AgentEngine engine, Path baseDir) {
        this.engine = engine;
        this.reportDir = baseDir.resolve("reports");
        this.recordingsDir = baseDir.resolve("recordings");

        // Unlike AgentHarness, a directory failure is only logged here. Later report and baseline
        // writes then fail and are logged by their own catch blocks, while runPerformanceBenchmark
        // builds an AgentHarness whose own createDirectories call throws.
        try {
            Files.createDirectories(reportDir);
            Files.createDirectories(recordingsDir);
        } catch (IOException e) {
            log.warn("[CiCdTestRunner] Failed to create directories", e);
        }
    }

    /**
     * 运行回归测试套件
     */
    public RegressionTestResult runRegressionSuite(List<TestCase> testCases) {
        log.info("[CiCdTestRunner] Starting regression test suite with {} test cases", testCases.size());

        Instant startTime = Instant.now();
        List<TestCaseResult> results = new ArrayList<>();

        for (TestCase testCase : testCases) {
            log.info("[CiCdTestRunner] Running test case: {}", testCase.getName());

            try {
                // A fresh random UUID per case gives each case its own session id, unlike the
                // name-based ids used by the harness.
                String sessionId = UUID.randomUUID().toString();
                Instant testStart = Instant.now();

                AgentRuntimeResult result
                        = engine.execute(sessionId, testCase.getGoal(), null);

                long duration = Duration.between(testStart, Instant.now()).toMillis();

                // 验证结果
                boolean passed = testCase.getValidator().apply(result);

                TestCaseResult testResult = new TestCaseResult(
                        testCase.getName(),
                        passed,
                        duration,
                        result != null ? result.getResult() : "No result",
                        passed ? null : "Validation failed"
                );
                results.add(testResult);

                if (passed) {
                    log.info("[CiCdTestRunner] ✓ Test passed: {} ({}ms)",
                            testCase.getName(), duration);
                } else {
                    log.error("[CiCdTestRunner] ✗ Test failed: {} ({}ms)",
                            testCase.getName(), duration);
                }

            } catch (Exception e) {
                log.error("[CiCdTestRunner] ✗ Test error: {}", testCase.getName(), e);
                // An errored case is recorded with duration 0, a null summary and the exception
                // message as its error, so its elapsed time does not appear among the per-case
                // durations; the loop then continues with the next case.
                results.add(new TestCaseResult(
                        testCase.getName(),
                        false,
                        0,
                        null,
                        e.getMessage()
                ));
            }
        }

        // Covers the whole loop, including validation and logging, so it is at least the sum of
        // the recorded per-case durations.
        long totalDuration = Duration.between(startTime, Instant.now()).toMillis();

        // Instant.now() is read again for the end time, so endTime can be slightly later than
        // startTime plus totalDurationMs; the report is saved before the summary is logged, and a
        // failed write is only logged inside saveReport.
        RegressionTestResult suiteResult = new RegressionTestResult(
                startTime,
                Instant.now(),
                totalDuration,
                testCases.size(),
                results
        );

        // 保存测试报告
        saveReport(suiteResult);

        // Counted from the recorded results, so an errored case counts as failed; the logged
        // total, testCases.size(), equals results.size() because each case adds exactly one entry.
        long passed = results.stream().filter(TestCaseResult::isPassed).count();
        long failed = results.size() - passed;

        log.info("[CiCdTestRunner] Regression test suite completed:");
        log.info("[CiCdTestRunner]   Total: {}", testCases.size());
        log.info("[CiCdTestRunner]   Passed: {}", passed);
        log.info("[CiCdTestRunner]   Failed: {}", failed);
        log.info("[CiCdTestRunner]   Duration: {}ms", totalDuration);

        return suiteResult;
    }

    /**
     * 运行性能基准测试
     */
    public BenchmarkResult runPerformanceBenchmark(List<String> goals, int iterations) {
        log.info("[CiCdTestRunner] Starting performance benchmark: {} goals, {} iterations",
                goals.size(), iterations);

        // A new harness is built on each call, sharing this runner's engine and recordings
        // directory; its constructor throws UncheckedIOException if the directory cannot be
        // created.
        AgentHarness harness = new AgentHarness(engine, recordingsDir);
        return harness.runBenchmark(goals, iterations);
    }

    /**
     * 比较性能和基线
     */
    public PerformanceComparison compareWithBaseline(BenchmarkResult currentResult) {
        // A missing or unreadable baseline yields null here, and the comparison then reports zero
        // change, no regression and "No baseline found".
        BenchmarkResult baseline = loadBaseline();

        if (baseline == null) {
            return new PerformanceComparison(currentResult, null, "No baseline found");
        }

        double currentAvgDuration = calculateAverageDuration(currentResult);
        double baselineAvgDuration = calculateAverageDuration(baseline);

        double durationChange = currentAvgDuration - baselineAvgDuration;
        // The change is relative to the baseline average: a 200ms baseline and a 230ms current run
        // give +30ms, which is 15.0%; a baseline average of 0 forces the result to 0 instead of
        // dividing by zero.
        double durationChangePercent = (baselineAvgDuration == 0) ? 0
                : (durationChange / baselineAvgDuration) * 100;

        double currentSuccessRate = currentResult.getOverallSuccessRate();
        double baselineSuccessRate = baseline.getOverallSuccessRate();
        double successRateChange = currentSuccessRate - baselineSuccessRate;

        // Either condition alone is enough: 15% slower is a regression, and a success rate that
        // falls from 0.90 to 0.84 (a change of -0.06) is one even if duration improved; exactly
        // +10% or exactly -0.05 is not.
        boolean isRegression = durationChangePercent > 10 || successRateChange < -0.05;

        String message;
        if (isRegression) {
            // successRateChange is a fraction and is multiplied by 100 for display, so -0.06
            // prints as -6.0%.
            message = String.format("Performance regression: duration +%.1f%%, success rate %.1f%%",
                    durationChangePercent, successRateChange * 100);
        } else {
            message = String.format("Performance OK: duration %.1f%%, success rate %.1f%%",
                    durationChangePercent, successRateChange * 100);
        }

        return new PerformanceComparison(currentResult, baseline,
                durationChangePercent, successRateChange, isRegression, message);
    }

    /**
     * 计算平均持续时间
     */
    private double calculateAverageDuration(BenchmarkResult result) {
        // Averages the per-task averages without weighting by iteration count: task A [100, 300]
        // averages 200 and task B [50] averages 50, giving 125 rather than the pooled 150. Tasks
        // with no durations contribute 0 to the mean, and a null or empty result returns 0.
        if (result == null || result.getTaskResults() == null || result.getTaskResults().isEmpty()) {
            return 0;
        }

        return result.getTaskResults().stream()
                .mapToDouble(task -> {
                    if (task.getDurations() == null || task.getDurations().isEmpty()) {
                        return 0;
                    }
                    return task.getDurations().stream()
                            .mapToLong(Long::longValue)
                            .average()
                            .orElse(0);
                })
                .average()
                .orElse(0);
    }

    /**
     * 保存为基线
     */
    public void saveAsBaseline(BenchmarkResult result) {
        // The file name is fixed, so each save replaces the previous baseline; failures are
        // logged, not thrown, so the caller cannot tell from the return whether the baseline was
        // stored.
        Path baselineFile = reportDir.resolve("baseline.json");
        try {
            objectMapper.writeValue(baselineFile.toFile(), result);
            log.info("[CiCdTestRunner] Baseline saved to {}", baselineFile);
        } catch (IOException e) {
            log.error("[CiCdTestRunner] Failed to save baseline", e);
        }
    }

    /**
     * 加载基线
     */
    private BenchmarkResult loadBaseline() {
        Path baselineFile = reportDir.resolve("baseline.json");
        // An absent file is the normal no-baseline case and returns null without logging; a file
        // that exists but cannot be read or mapped is logged as a warning and also returns null.
        if (!Files.exists(baselineFile)) {
            return null;
        }

        try {
            return objectMapper.readValue(baselineFile.toFile(), BenchmarkResult.class);
        } catch (IOException e) {
            log.warn("[CiCdTestRunner] Failed to load baseline", e);
            return null;
        }
    }

    /**
     * 保存测试报告
     */
    private void saveReport(RegressionTestResult result) {
        // Local time at second resolution, so the file names sort in time order; two reports in
        // the same second get the same name, and the later write replaces the earlier one.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now());
        Path reportFile = reportDir.resolve("regression_" + timestamp + ".json");

        try {
            // The whole result object goes to Jackson, not toReport(); its Instant fields are
            // written by the Java time module registered on the mapper.
            objectMapper.writeValue(reportFile.toFile(), result);
            log.info("[CiCdTestRunner] Report saved to {}", reportFile);
        } catch (IOException e) {
            log.error("[CiCdTestRunner] Failed to save report", e);
        }
    }

    /**
     * 测试用例
     */
    public static class TestCase {

        private final String name;
        private final String goal;
        /**
         * Returns a boxed Boolean that runRegressionSuite unboxes, so a null return is recorded as
         * an error for that case.
         */
        private final Function<AgentRuntimeResult, Boolean> validator;

        public TestCase(String name, String goal, Function<AgentRuntimeResult, Boolean> validator) {
            this.name = name;
            this.goal = goal;
            this.validator = validator;
        }

        public String getName() {
            return name;
        }

        public String getGoal() {
            return goal;
        }

        public Function<AgentRuntimeResult, Boolean> getValidator() {
            return validator;
        }
    }

    /**
     * 测试用例结果
     */
    public static class TestCaseResult {

        private final String name;
        private final boolean passed;
        /**
         * Wall-clock milliseconds around engine.execute only, measured before validation runs; 0
         * for cases that threw.
         */
        private final long durationMs;
        private final String summary;
        /**
         * Null for passing cases, "Validation failed" when the validator returns false, or the
         * exception message for errored cases, which may itself be null.
         */
        private final String error;

        public TestCaseResult(String name, boolean passed, long durationMs,
                String summary, String error) {
            this.name = name;
            this.passed = passed;
            this.durationMs = durationMs;
            this.summary = summary;
            this.error = error;
        }

        public String getName() {
            return name;
        }

        public boolean isPassed() {
            return passed;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public String getSummary() {
            return summary;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * 回归测试结果
     */
    public static class RegressionTestResult {

        private final Instant startTime;
        private final Instant endTime;
        private final long totalDurationMs;
        /**
         * The number of cases submitted, used as the pass-rate denominator rather than
         * results.size(); runRegressionSuite always makes the two equal.
         */
        private final int totalTests;
        private final List<TestCaseResult> results;

        public RegressionTestResult(Instant startTime, Instant endTime, long totalDurationMs,
                int totalTests, List<TestCaseResult> results) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.totalDurationMs = totalDurationMs;
            this.totalTests = totalTests;
            this.results = results;
        }

        /**
         * Recomputed from results on each call rather than stored, so it reflects the list as it
         * is at that moment.
         */
        public long getPassedCount() {
            return results.stream().filter(TestCaseResult::isPassed).count();
        }

        public long getFailedCount() {
            return results.stream().filter(r -> !r.isPassed()).count();
        }

        public double getPassRate() {
            // An empty suite gives 0 instead of dividing by zero; 8 passed out of 10 gives 0.8.
            return totalTests == 0 ? 0 : (double) getPassedCount() / totalTests;
        }

        public Instant getStartTime() {
            return startTime;
        }

        public Instant getEndTime() {
            return endTime;
        }

        public long getTotalDurationMs() {
            return totalDurationMs;
        }

        public int getTotalTests() {
            return totalTests;
        }

        public List<TestCaseResult> getResults() {
            return results;
        }

        public Map<String, Object> toReport() {
            // Map.of throws on null values, so startTime and endTime must be set; its iteration
            // order is also unspecified, unlike the insertion-ordered per-result entries.
            return Map.of(
                    "startTime", startTime.toString(),
                    "endTime", endTime.toString(),
                    "totalDurationMs", totalDurationMs,
                    "totalTests", totalTests,
                    "passedCount", getPassedCount(),
                    "failedCount", getFailedCount(),
                    "passRate", getPassRate(),
                    "results", results.stream()
                            .map(r -> {
                                // summary/error 可能为 null，Map.of 不接受 null 值
                                Map<String, Object> entry = new LinkedHashMap<>();
                                entry.put("name", r.getName());
                                entry.put("passed", r.isPassed());
                                entry.put("durationMs", r.getDurationMs());
                                entry.put("summary", r.getSummary());
                                entry.put("error", r.getError());
                                return entry;
                            })
                            .toList()
            );
        }
    }

    /**
     * 性能对比结果
     */
    public static class PerformanceComparison {

        private final BenchmarkResult current;
        private final BenchmarkResult baseline;
        private final double durationChangePercent;
        private final double successRateChange;
        private final boolean isRegression;
        private final String message;

        /**
         * Used for the no-baseline case: both changes are 0 and isRegression is false, whatever
         * current holds.
         */
        public PerformanceComparison(BenchmarkResult current, BenchmarkResult baseline, String message) {
            this(current, baseline, 0, 0, false, message);
        }

        public PerformanceComparison(BenchmarkResult current, BenchmarkResult baseline,
                double durationChangePercent, double successRateChange,
                boolean isRegression, String message) {
            this.current = current;
            this.baseline = baseline;
            this.durationChangePercent = durationChangePercent;
            this.successRateChange = successRateChange;
            this.isRegression = isRegression;
            this.message = message;
        }

        public BenchmarkResult getCurrent() {
            return current;
        }

        public BenchmarkResult getBaseline() {
            return baseline;
        }

        public double getDurationChangePercent() {
            return durationChangePercent;
        }

        public double getSuccessRateChange() {
            return successRateChange;
        }

        public boolean isRegression() {
            return isRegression;
        }

        public String getMessage() {
            return message;
        }

        public Map<String, Object> toReport() {
            // current/baseline 可能为 null，Map.of 不接受 null 值
            Map<String, Object> report = new LinkedHashMap<>();
            // The nested maps come from BenchmarkResult.toReport; LinkedHashMap keeps these keys
            // in insertion order in the output.
            report.put("current", current != null ? current.toReport() : null);
            report.put("baseline", baseline != null ? baseline.toReport() : null);
            report.put("durationChangePercent", durationChangePercent);
            report.put("successRateChange", successRateChange);
            report.put("isRegression", isRegression);
            report.put("message", message);
            return report;
        }
    }
}

/*
 * Drives an AgentEngine for testing. It can run a goal and serialize the outcome and its metrics
 * to a file, then read such a file back. It can also run a goal once with a fault flag placed in
 * the context, time repeated runs of each goal into benchmark statistics, or repeat one goal to
 * see whether success and tool-call order stay the same. Each method that runs the agent calls
 * engine.execute with the session id, the goal and a null third argument. Benchmark and
 * determinism runs build a fresh AgentContext per iteration, while recording and fault runs use
 * the caller's context. The recording directory is created up front, and one metrics collector
 * lives as long as the harness.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent 测试和性能基准工装
 *
 * <p>记录执行、注入故障、性能基准测试。
 */
public class AgentHarness {

    private static final Logger log = LoggerFactory.getLogger(AgentHarness.class);

    private final AgentEngine engine;
    private final Path recordingDir;
    /**
     * Created once per harness; recordExecution asks it to collect metrics from the caller's
     * context after the engine run finishes.
     */
    private final MetricsCollector metricsCollector;

    public AgentHarness(AgentEngine engine, Path recordingDir) {
        this.engine = engine;
        this.recordingDir = recordingDir;
        this.metricsCollector = new MetricsCollector();

        try {
            // Creating the directory here, with any missing parents, turns a bad path into an
            // UncheckedIOException at construction rather than a failure partway through a run; a
            // directory that already exists is not an error.
            Files.createDirectories(recordingDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create recording directory", e);
        }
    }

    /**
     * 记录执行过程
     */
    public ExecutionRecord recordExecution(String goal, AgentContext context, Path outputPath) {
        log.info("[AgentHarness] Starting execution recording: {}", goal);

        Instant startTime = Instant.now();
        // The start instant is taken before execute, so the duration derived from the start and
        // end times covers the whole engine call.
        ExecutionRecord record = new ExecutionRecord(goal, startTime);

        try {
            // 执行 Agent
            AgentRuntimeResult result = engine.execute(context.getSessionId(), goal, null);

            // 记录结果
            record.setResult(result);
            // The end time is set before metrics are collected and the file is written, so those
            // steps are not counted in the recorded duration.
            record.setEndTime(Instant.now());
            record.setSuccess(result.isSuccess());

            // 收集指标
            record.setMetrics(metricsCollector.collect(context));

            // 保存到文件
            saveRecord(record, outputPath);

            log.info("[AgentHarness] Recording completed: {} (success={}, duration={}ms)",
                    goal, result.isSuccess(), record.getDurationMs());

        } catch (Exception e) {
            record.setError(e.getMessage());
            record.setEndTime(Instant.now());
            // A failed run is still written to outputPath, with its error message and end time,
            // before the exception is rethrown, so a recording file exists for both outcomes; if
            // this save throws, its UncheckedIOException propagates in place of the original
            // exception.
            saveRecord(record, outputPath);

            log.error("[AgentHarness] Recording failed: {}", e.getMessage());
            throw e;
        }

        return record;
    }

    /**
     * 回放执行过程
     */
    public ExecutionRecord replayExecution(Path inputPath) {
        log.info("[AgentHarness] Starting execution replay: {}", inputPath);

        try {
            // Replay only deserializes the stored record and never calls the engine, so the
            // returned goal, result and success flag are those of the original run; any failure,
            // including a load error already wrapped by loadRecord, is wrapped again as "Replay
            // failed".
            ExecutionRecord record = loadRecord(inputPath);

            // 仅加载记录，不重新执行
            log.info("[AgentHarness] Replay completed: {} (original success={})",
                    record.getGoal(), record.isSuccess());

            return record;

        } catch (Exception e) {
            log.error("[AgentHarness] Replay failed: {}", e.getMessage());
            throw new RuntimeException("Replay failed", e);
        }
    }

    /**
     * 注入故障并测试
     */
    public AgentRuntimeResult testWithFault(String goal, AgentContext context, FaultType faultType) {
        log.info("[AgentHarness] Testing with fault injection: {} ({})", goal, faultType);

        // 注入故障（通过 context 标志）
        FaultInjector injector = new FaultInjector(faultType);
        // The flag is written into the context before execute, so it is already present when the
        // run starts.
        injector.inject(engine, context);

        try {
            // 执行测试
            AgentRuntimeResult result = engine.execute(context.getSessionId(), goal, null);
            return result;
        } finally {
            // 清理故障注入
            injector.cleanup();
        }
    }

    /**
     * 运行性能基准测试
     */
    public BenchmarkResult runBenchmark(List<String> goals, int iterations) {
        log.info("[AgentHarness] Starting benchmark: {} goals, {} iterations each",
                goals.size(), iterations);

        BenchmarkResult benchmark = new BenchmarkResult();
        benchmark.setStartTime(Instant.now());
        benchmark.setGoalCount(goals.size());
        benchmark.setIterations(iterations);

        // Goals are benchmarked one after another, each for the full iteration count, so the
        // engine is called goals.size() times iterations, e.g. 3 goals at 5 iterations is 15 runs.
        for (String goal : goals) {
            BenchmarkTaskResult taskResult = benchmarkTask(goal, iterations);
            benchmark.addTaskResult(taskResult);
        }

        benchmark.setEndTime(Instant.now());

        log.info("[AgentHarness] Benchmark completed: {} tasks, avg duration={}ms",
                goals.size(), benchmark.getAverageDurationMs());

        return benchmark;
    }

    /**
     * 单个任务基准测试
     */
    private BenchmarkTaskResult benchmarkTask(String goal, int iterations) {
        BenchmarkTaskResult taskResult = new BenchmarkTaskResult(goal);
        List<Long> durations = new ArrayList<>();
        int successCount = 0;

        for (int i = 0; i < iterations; i++) {
            // 创建新的 context
            AgentContext context = new AgentContext();
            // Session ids combine the goal and the iteration index, so each iteration of one goal
            // gets a distinct id such as benchmark_summarize_0, benchmark_summarize_1.
            context.setSessionId("benchmark_" + goal + "_" + i);
            context.setGoal(goal);

            // 执行并计时
            Instant startTime = Instant.now();
            try {
                AgentRuntimeResult result = engine.execute(context.getSessionId(), goal, null);
                long duration = Duration.between(startTime, Instant.now()).toMillis();
                durations.add(duration);

                if (result.isSuccess()) {
                    successCount++;
                }
            } catch (Exception e) {
                long duration = Duration.between(startTime, Instant.now()).toMillis();
                // A failed iteration still adds its elapsed time to the duration list, so it
                // affects the latency statistics but never counts as a success.
                durations.add(duration);
                log.warn("[AgentHarness] Benchmark iteration {} failed: {}", i, e.getMessage());
            }
        }

        taskResult.setDurations(durations);
        // The success rate divides successes by all iterations, including those that threw: 4
        // iterations with 3 successful results give 0.75; with iterations at 0 the double division
        // 0.0/0 yields NaN.
        taskResult.setSuccessRate((double) successCount / iterations);
        taskResult.calculateStatistics();

        return taskResult;
    }

    /**
     * 验证输出一致性（相同输入多次执行应该产生相同输出）
     */
    public DeterminismResult verifyDeterminism(String goal, int runs) {
        log.info("[AgentHarness] Verifying determinism: {} ({} runs)", goal, runs);

        List<AgentRuntimeResult> results = new ArrayList<>();
        // Each run gets a fresh context with session id determinism_<i>, so ids are distinct
        // within one call but repeat across calls.
        for (int i = 0; i < runs; i++) {
            AgentContext context = new AgentContext();
            context.setSessionId("determinism_" + i);
            context.setGoal(goal);

            try {
                AgentRuntimeResult result = engine.execute(context.getSessionId(), goal, null);
                results.add(result);
            } catch (Exception e) {
                log.warn("[AgentHarness] Determinism test run {} failed: {}", i, e.getMessage());
            }
        }

        // 比较结果一致性
        boolean deterministic = results.size() == runs && areResultsConsistent(results);

        DeterminismResult determinismResult = new DeterminismResult(
                goal, runs, deterministic, results);

        log.info("[AgentHarness] Determinism test completed: {} (deterministic={})",
                goal, deterministic);

        return determinismResult;
    }

    /**
     * 检查结果是否一致
     */
    private boolean areResultsConsistent(List<AgentRuntimeResult> results) {
        // An empty list counts as inconsistent; this is what makes runs of 0 report false, since
        // the size check passes with 0 equal to 0.
        if (results.isEmpty()) {
            return false;
        }

        AgentRuntimeResult first = results.get(0);

        // Every result is compared with the first, including the first itself, which always
        // matches. Because success must equal the first's, the tool comparison below runs only
        // when all results succeeded; a set of runs that all failed is judged consistent on the
        // success flag alone.
        for (AgentRuntimeResult result : results) {
            // 比较成功状态
            if (result.isSuccess() != first.isSuccess()) {
                return false;
            }

            // 比较工具调用序列（简化版本）
            if (result.isSuccess() && first.isSuccess()) {
                if (!hasSameToolSequence(result, first)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 检查两个结果是否有相同的工具调用序列
     */
    private boolean hasSameToolSequence(AgentRuntimeResult r1, AgentRuntimeResult r2) {
        // Only tool names and their order are compared, not arguments or outputs: [search, write]
        // against [search, write] matches, while [search, write] against [search] fails on size
        // alone.
        List<? extends AgentStep> steps1 = r1.getSteps();
        List<? extends AgentStep> steps2 = r2.getSteps();

        if (steps1.size() != steps2.size()) {
            return false;
        }

        for (int i = 0; i < steps1.size(); i++) {
            // A step without an action maps to a null tool name; Objects.equals treats two nulls
            // as equal, so action-less steps at the same position match each other but not a step
            // that has a tool.
            String tool1 = steps1.get(i).getAction() != null ? steps1.get(i).getAction().getTool() : null;
            String tool2 = steps2.get(i).getAction() != null ? steps2.get(i).getAction().getTool() : null;

            if (!Objects.equals(tool1, tool2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 保存执行记录
     */
    private void saveRecord(ExecutionRecord record, Path path) {
        try {
            // Uses Java serialization, so the record and everything it references must be
            // Serializable, or writeObject throws and surfaces as UncheckedIOException;
            // Files.newOutputStream overwrites an existing file at path.
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(path))) {
                out.writeObject(record);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save execution record", e);
        }
    }

    /**
     * 加载执行记录
     */
    private ExecutionRecord loadRecord(Path path) {
        try {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(path))) {
                // The cast assumes the file holds an ExecutionRecord as written by saveRecord; any
                // other object type fails with a ClassCastException, which this catch does not
                // wrap.
                return (ExecutionRecord) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Failed to load execution record", e);
        }
    }

    /**
     * 故障注入器
     */
    private static class FaultInjector {

        private final FaultType faultType;

        FaultInjector(FaultType faultType) {
            this.faultType = faultType;
        }

        /**
         * Each enum constant maps to its own context key set to true; a null faultType makes the
         * switch throw NullPointerException.
         */
        void inject(AgentEngine engine, AgentContext context) {
            log.info("[FaultInjector] Injecting fault: {}", faultType);

            switch (faultType) {
                case NETWORK_TIMEOUT ->
                    context.put("simulateNetworkTimeout", true);
                case DATABASE_ERROR ->
                    context.put("simulateDatabaseError", true);
                case DISK_FULL ->
                    context.put("simulateDiskFull", true);
                case MEMORY_PRESSURE ->
                    context.put("simulateMemoryPressure", true);
                case CONCURRENT_MODIFICATION ->
                    context.put("simulateConcurrentModification", true);
            }
        }

        void cleanup() {
            // 清理故障注入
            log.info("[FaultInjector] Cleaning up fault injection");
        }
    }

    /**
     * 故障类型枚举
     */
    public enum FaultType {

        /**
         * Each constant corresponds one-to-one to a simulate* context key set in
         * FaultInjector.inject.
         */
        NETWORK_TIMEOUT,
        DATABASE_ERROR,
        DISK_FULL,
        MEMORY_PRESSURE,
        CONCURRENT_MODIFICATION
    }
}

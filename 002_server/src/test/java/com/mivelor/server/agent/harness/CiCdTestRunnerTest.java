/*
 * Checks that a baseline saved to the given directory is read back and used to flag a slower run
 * as a regression.
 */
package com.mivelor.server.agent.harness;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CiCdTestRunnerTest {

    @Test
    void baselineReadBackFlagsSlowerRunAsRegression(@TempDir Path dir) {
        CiCdTestRunner runner = new CiCdTestRunner(null, dir);
        runner.saveAsBaseline(benchmark(100, 200));

        // By mean, 150 against 160 is about 6.7% slower, which is not flagged.
        assertThat(runner.compareWithBaseline(benchmark(105, 215)).isRegression()).isFalse();
        CiCdTestRunner.PerformanceComparison slower = runner.compareWithBaseline(benchmark(140, 220));
        assertThat(slower.isRegression()).isTrue();
        // Means go from 150 to 180: (180 − 150) / 150 = 20%.
        assertThat(slower.getDurationChangePercent()).isEqualTo(20.0);
    }

    /**
     * One task named count orders with the given durations and full success; its statistics are
     * computed before it joins the result.
     */
    private static BenchmarkResult benchmark(long... durations) {
        BenchmarkTaskResult task = new BenchmarkTaskResult("count orders");
        task.setDurations(Arrays.stream(durations).boxed().toList());
        task.setSuccessRate(1.0);
        task.calculateStatistics();
        BenchmarkResult result = new BenchmarkResult();
        result.addTaskResult(task);
        return result;
    }
}

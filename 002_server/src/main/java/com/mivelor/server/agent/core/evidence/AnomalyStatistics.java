package com.mivelor.server.agent.core.evidence;

import java.util.Arrays;
import java.util.List;

/**
 * Statistics shared by the anomaly analyses.
 */
public final class AnomalyStatistics {

    private AnomalyStatistics() {
    }

    /** Linear-interpolated percentile (p in 0..100) of an ascending array; 0 when empty. */
    public static double percentile(double[] sorted, double p) {
        if (sorted == null || sorted.length == 0) {
            return 0;
        }
        // p is clamped to 0..100. With five values, p 50 gives rank 2.0, the middle element; p 90
        // gives rank 3.6, 60% of the way from index 3 to index 4. Input must already be ascending.
        double rank = Math.max(0, Math.min(100, p)) / 100.0 * (sorted.length - 1);
        int lo = (int) Math.floor(rank);
        int hi = (int) Math.ceil(rank);
        return sorted[lo] + (sorted[hi] - sorted[lo]) * (rank - lo);
    }

    /**
     * How far the most extreme value stands from the rest, from 0 to 1: its robust z-score (median and
     * median absolute deviation, or the standard deviation when the MAD is 0) divided by 3, capped at 1.
     */
    public static double continuousScore(List<Double> values) {
        if (values == null || values.size() < 2) {
            return 0;
        }
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        double median = percentile(sorted, 50);
        double[] deviations = Arrays.stream(sorted).map(v -> Math.abs(v - median)).sorted().toArray();
        // The factor 1.4826 scales the MAD to the standard deviation of normally distributed data.
        double spread = 1.4826 * percentile(deviations, 50);
        if (spread == 0) {
            double mean = Arrays.stream(sorted).average().orElse(0);
            // Sample standard deviation (n - 1), used when at least half the values equal the
            // median.
            spread = Math.sqrt(Arrays.stream(sorted).map(v -> (v - mean) * (v - mean)).sum() / (sorted.length - 1));
        }
        if (spread == 0) {
            return 0;
        }
        // The last element is the largest distance from the median. A z of 4.5 caps at 1.0, and
        // 1.5 gives 0.5.
        double maxZ = deviations[deviations.length - 1] / spread;
        return Math.min(1.0, maxZ / 3.0);
    }
}

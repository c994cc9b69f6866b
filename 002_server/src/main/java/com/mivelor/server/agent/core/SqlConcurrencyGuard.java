package com.mivelor.server.agent.core;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Adaptive concurrency guard for SQL execution / diagnosis tasks.
 *
 * <p>Maintains a {@code windowSize}-sized sliding window of recent SQL execution
 * outcomes (success / failure). When the failure rate exceeds
 * {@code failureRateThreshold} (after at least {@code minSamples} have been
 * recorded), {@link #effectiveCap(int)} throttles the concurrency cap
 * back toward {@code fallbackCap}.
 *
 * <p>Thread-safe — the state-touching methods are {@code synchronized}.
 */
@Component
public class SqlConcurrencyGuard {

    private static final Logger log = LoggerFactory.getLogger(SqlConcurrencyGuard.class);

    private final int fallbackCap;
    private final double failureRateThreshold;
    private final int windowSize;
    private final int minSamples;

    /**
     * outcomes holds at most windowSize entries after each record call. failureCount always equals
     * the number of false entries in it.
     */
    private final Deque<Boolean> outcomes = new ArrayDeque<>();
    private int failureCount = 0;

    @Autowired
    public SqlConcurrencyGuard(
            @Value("${agent.sql.concurrency.fallback-cap:4}") int fallbackCap,
            @Value("${agent.sql.concurrency.failure-rate-threshold:0.20}") double failureRateThreshold,
            @Value("${agent.sql.concurrency.window-size:20}") int windowSize,
            @Value("${agent.sql.concurrency.min-samples:10}") int minSamples) {
        this.fallbackCap = Math.max(1, fallbackCap);
        // Thresholds of 0 or less, or 1 or more, fall back to 0.20. A threshold of 1 could never
        // be exceeded, since the check is a strict greater-than.
        this.failureRateThreshold = failureRateThreshold > 0 && failureRateThreshold < 1
                ? failureRateThreshold : 0.20;
        // Clamp to a minimal window of 5 samples.
        this.windowSize = Math.max(5, windowSize);
        // minSamples > windowSize would make effectiveCap permanently return baseline.
        this.minSamples = Math.max(1, Math.min(minSamples, this.windowSize));
        log.info("[SqlConcurrencyGuard] fallbackCap={}, threshold={}, windowSize={}, minSamples={}",
                this.fallbackCap, this.failureRateThreshold, this.windowSize, this.minSamples);
    }

    /**
     * Direct constructor without {@link Value} placeholder resolution; the threshold
     * is taken as given and the window is only clamped to at least 1.
     */
    SqlConcurrencyGuard(int fallbackCap, double failureRateThreshold,
                        int windowSize, int minSamples, boolean ignoreValueBindingHint) {
        // This constructor keeps the threshold unchecked. A value of 1 or more means throttling
        // never happens, and a negative value throttles once minSamples is reached. The last
        // parameter is never read.
        this.fallbackCap = Math.max(1, fallbackCap);
        this.failureRateThreshold = failureRateThreshold;
        this.windowSize = Math.max(1, windowSize);
        this.minSamples = Math.max(1, Math.min(minSamples, this.windowSize));
    }

    /**
     * Record one SQL execution outcome, evicting the oldest ones beyond the window.
     */
    public synchronized void record(boolean success) {
        outcomes.addLast(success);
        if (!success) {
            failureCount++;
        }
        // A while loop is used and not an if, but each call adds only one entry, so it evicts at
        // most one.
        while (outcomes.size() > windowSize) {
            Boolean evicted = outcomes.removeFirst();
            // failureCount only falls when a failure leaves the window, which keeps it equal to
            // the number of false entries.
            if (evicted != null && !evicted) {
                failureCount--;
            }
        }
    }

    /** Convenience for "record(true)". */
    public void recordSuccess() {
        record(true);
    }

    /** Convenience for "record(false)". */
    public void recordFailure() {
        record(false);
    }

    /**
     * Return the concurrency cap that callers should respect for a new
     * execute_sql / diagnosis batch.
     *
     * @param baseline the configured fan-out for the calling tool
     * @return {@code min(baseline, fallbackCap)} when the recent failure
     * rate exceeds {@code failureRateThreshold} (and at least {@code minSamples}
     * have been recorded); otherwise {@code baseline}.
     */
    public synchronized int effectiveCap(int baseline) {
        // Too few samples means no throttling. After reset the cap is baseline until minSamples
        // outcomes are recorded again.
        if (outcomes.size() < minSamples) {
            return baseline;
        }
        // outcomes.size() is at least minSamples, which is at least 1, so there is no division by
        // zero. For example, 5 failures in 20 outcomes is 0.25, above the default 0.20, so the cap
        // drops to min(baseline, 4).
        double failureRate = (double) failureCount / outcomes.size();
        if (failureRate > failureRateThreshold) {
            // The result never exceeds baseline. A baseline below fallbackCap is returned
            // unchanged, with no warning.
            int throttled = Math.min(baseline, fallbackCap);
            if (throttled < baseline) {
                log.warn("[SqlConcurrencyGuard] throttled {} -> {} (failureRate={} > {}, samples={})",
                        baseline, throttled,
                        String.format("%.2f", failureRate),
                        String.format("%.2f", failureRateThreshold),
                        outcomes.size());
            }
            return throttled;
        }
        return baseline;
    }

    /** Reset internal counters. */
    public synchronized void reset() {
        outcomes.clear();
        failureCount = 0;
    }

    /** Current window occupancy. */
    public synchronized int getWindowSize() {
        return outcomes.size();
    }

    /** Current failure count inside the sliding window. */
    public synchronized int getFailureCount() {
        return failureCount;
    }
}

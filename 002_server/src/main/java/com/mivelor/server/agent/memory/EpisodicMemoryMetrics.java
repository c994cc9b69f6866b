package com.mivelor.server.agent.memory;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Counters of episodic memory recall (queries, hits, hits from another session, the mean top-1
 * score). Nothing recalls episodes yet, so they stay at zero.
 */
@Component
public class EpisodicMemoryMetrics {

    private final AtomicLong queryCount = new AtomicLong();
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong crossSessionHit = new AtomicLong();
    /**
     * volatile so other threads read the latest value. No method here writes it, so it reads 0.0.
     */
    private volatile double averageTop1Score;

    public long getQueryCount() {
        return queryCount.get();
    }

    public long getHitCount() {
        return hitCount.get();
    }

    public long getCrossSessionHit() {
        return crossSessionHit.get();
    }

    public double getAverageTop1Score() {
        return averageTop1Score;
    }
}

package com.mivelor.server.agent.memory;

import org.springframework.stereotype.Component;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cumulative counters of episodic-memory recall since start: queries, hits, hits from another
 * session and the average top-1 score. Read by the metrics snapshot and the memory admin API.
 */
@Component
public class EpisodicMemoryMetrics {

    private final AtomicLong queryCount = new AtomicLong();
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong crossSessionHit = new AtomicLong();
    private volatile double top1ScoreSum;

    public long getQueryCount() {
        return queryCount.get();
    }

    public long getHitCount() {
        return hitCount.get();
    }

    public long getCrossSessionHit() {
        return crossSessionHit.get();
    }

    /** Mean top-1 score over the queries that hit; 0 before the first hit. */
    public double getAverageTop1Score() {
        long hits = hitCount.get();
        return hits == 0 ? 0.0 : top1ScoreSum / hits;
    }
}

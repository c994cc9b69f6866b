package com.mivelor.server.service.query;

import com.mivelor.server.service.query.FetchState.Phase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Keeps the result-fetch progress of each MaxCompute instance in memory: QueryService writes it
 * while it waits for and reads a result, the fetch-status endpoint reads it.
 */
@Component
public class FetchProgressTracker {

    /** At most this many instances are kept; the oldest entries go first when it is reached. */
    private static final int MAX_ENTRIES = 500;

    private final Map<String, FetchState> states = new ConcurrentHashMap<>();
    /**
     * This map holds the nanoTime of each instance's last write. It is used only to find the
     * oldest entry, since nanoTime readings are comparable only with each other.
     */
    private final Map<String, Long> touched = new ConcurrentHashMap<>();

    public FetchState get(String instanceId) {
        return instanceId == null ? null : states.get(instanceId);
    }

    /** A new fetch attempt begins: waiting for the instance to terminate. */
    public void waiting(String instanceId) {
        FetchState previous = states.get(instanceId);
        // Each call starts a new attempt: the counter goes up by one and rowsRead goes back to 0.
        put(instanceId, new FetchState(Phase.WAITING, previous == null ? 1 : previous.attempt() + 1, 0, null, null,
                "Waiting for the instance to finish"));
    }

    /** Rows are being read; rowsTotal may be null while it is unknown. */
    public void reading(String instanceId, long rowsRead, Long rowsTotal) {
        // 250 of 1000 rows gives 25. The result is capped at 100 when more rows than the total are
        // read. A null or non-positive total gives null.
        Integer percent = rowsTotal == null || rowsTotal <= 0 ? null
                : (int) Math.min(100, rowsRead * 100 / rowsTotal);
        put(instanceId, new FetchState(Phase.READING, attempt(instanceId), rowsRead, rowsTotal, percent, "Reading rows"));
    }

    public void done(String instanceId, long rowsRead) {
        // When done, the total is the row count actually read.
        put(instanceId, new FetchState(Phase.DONE, attempt(instanceId), rowsRead, rowsRead, 100, null));
    }

    public void failed(String instanceId, String message) {
        FetchState previous = states.get(instanceId);
        // A failure keeps the last known counts and percent, so the client sees where the fetch
        // stopped.
        put(instanceId, new FetchState(Phase.FAILED, attempt(instanceId), previous == null ? 0 : previous.rowsRead(),
                previous == null ? null : previous.rowsTotal(), previous == null ? null : previous.boundaryPercent(),
                message));
    }

    private int attempt(String instanceId) {
        FetchState previous = states.get(instanceId);
        return previous == null ? 1 : previous.attempt();
    }

    private void put(String instanceId, FetchState state) {
        states.put(instanceId, state);
        touched.put(instanceId, System.nanoTime());
        // Each put evicts at most one entry: the one least recently written, found by a scan of
        // all timestamps.
        if (states.size() > MAX_ENTRIES) {
            touched.entrySet().stream().min(Map.Entry.comparingByValue()).ifPresent(oldest -> {
                touched.remove(oldest.getKey());
                states.remove(oldest.getKey());
            });
        }
    }
}

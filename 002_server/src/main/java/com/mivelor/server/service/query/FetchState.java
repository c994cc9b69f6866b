package com.mivelor.server.service.query;

/**
 * One instance's result-fetch progress, as {@link FetchProgressTracker} last recorded it.
 *
 * @param rowsTotal       null while the total is not known
 * @param boundaryPercent the share of the total read so far, null while the total is not known
 */
public record FetchState(Phase phase, int attempt, long rowsRead, Long rowsTotal,
                         Integer boundaryPercent, String message) {

    /**
     * WAITING leads to READING, then to DONE or FAILED. Calling waiting again starts a new
     * attempt.
     */
    public enum Phase {
        WAITING, READING, DONE, FAILED
    }
}

/*
 * Defines the job lifecycle states, grouping SUCCEEDED, FAILED and CANCELLED as terminal and
 * PENDING, RUNNING and AWAITING_CONFIRM as active; INTERRUPTED is in neither group.
 */
package com.mivelor.server.coding.job;

/**
 * Coding Sub-Agent Jobs — lifecycle states.
 *
 * <p>Terminal states are SUCCEEDED / FAILED / CANCELLED.
 */
public enum CodingJobStatus {
    PENDING,
    RUNNING,
    AWAITING_CONFIRM,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    INTERRUPTED;

    public boolean isTerminal() {
        return this == SUCCEEDED || this == FAILED || this == CANCELLED;
    }

    public boolean isActive() {
        return this == PENDING || this == RUNNING || this == AWAITING_CONFIRM;
    }

    public static CodingJobStatus fromString(String s) {
        // A null or unrecognised name, such as lowercase "running", yields PENDING instead of
        // throwing.
        if (s == null) return PENDING;
        try {
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            return PENDING;
        }
    }
}

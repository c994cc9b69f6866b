/*
 * One stored job event; eventId orders the log for incremental reads.
 */
package com.mivelor.server.coding.job;

public record CodingJobEvent(
        long eventId,
        String jobId,
        String eventType,
        String message,
        String payloadJson,
        long createdAt
) {}

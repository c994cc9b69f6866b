/*
 * Immutable row of the coding_jobs table as the repository reads and writes it; the optional
 * timestamps are Long, and version is the counter that casUpdate checks.
 */
package com.mivelor.server.coding.job;

public record CodingJob(
        String jobId,
        String parentSessionId,
        String childSessionId,
        String kind,
        String goal,
        CodingJobStatus status,
        int progressPct,
        String parentToolCallId,
        String connectionId,
        String project,
        String artifactPath,
        String resultSummary,
        String errorMessage,
        String errorCode,
        long version,
        Long heartbeatAt,
        long createdAt,
        long updatedAt,
        Long startedAt,
        Long finishedAt
) {}

/*
 * One compile attempt of a draft; the database assigns id, and kind separates Java builds from
 * Python syntax checks.
 */
package com.mivelor.server.udf.storage;

public record UdfCompileHistoryEntity(
        Long id,
        String draftId,
        long ts,
        String status,
        String diagnosticsJson,
        boolean diagnosticsTruncated,
        String fullLogPath,
        String jarSha256,
        long durationMs,
        String kind
) {}

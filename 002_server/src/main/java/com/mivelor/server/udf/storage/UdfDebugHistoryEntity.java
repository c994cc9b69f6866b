/*
 * One debug run of a draft; duration and exit code are boxed so an unfinished run can hold null.
 */
package com.mivelor.server.udf.storage;

public record UdfDebugHistoryEntity(
        String id,
        String draftId,
        long startedAt,
        Long durationMs,
        Integer exitCode,
        String inputTable,
        Integer inputRowCount,
        String status,
        String logPath
) {}

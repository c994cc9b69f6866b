package com.mivelor.server.maxframe.storage;

/** One check, run or notebook cell run of a draft, a row of maxframe_run_history. */
public record MaxFrameRunHistoryEntity(
        String id,
        String draftId,
        String sessionId,
        String mode,
        long startedAt,
        Long durationMs,
        String status,
        String logviewUrl,
        String dagJson,
        String diagnosticsJson,
        String previewJson,
        String outputTablesJson,
        String stdoutLogPath,
        String stderrLogPath,
        String errorJson,
        String cellId,
        String cellLabel,
        Integer cellLine
) {}

/*
 * One run-history record: run, draft and session ids, mode, status and timing, JSON payloads for
 * DAG, diagnostics, preview, outputs and error, log paths with captured text and truncation flags,
 * and cell position.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameRunHistoryDto(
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
        String stdoutText,
        String stderrText,
        boolean stdoutTruncated,
        boolean stderrTruncated,
        String errorJson,
        String cellId,
        String cellLabel,
        Integer cellLine
) {}

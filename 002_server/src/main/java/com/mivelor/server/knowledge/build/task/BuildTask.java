package com.mivelor.server.knowledge.build.task;

/**
 * 构建任务快照。所有字段从 {@code semantic_build_tasks} 行映射而来。
 */
public record BuildTask(
        String taskId,
        String domain,
        BuildTaskStatus status,
        String currentStage,
        int stageProgressPct,
        int overallProgressPct,
        String waitReason,
        String waitPayloadJson,
        long waitSeq,
        String requestJson,
        String snapshotJson,
        String miningSignalsJson,
        String errorMessage,
        String errorCode,
        String connectionId,
        String project,
        long version,
        Long heartbeatAt,
        long createdAt,
        long updatedAt,
        Long startedAt,
        Long finishedAt,
        String originSessionId
) {
}

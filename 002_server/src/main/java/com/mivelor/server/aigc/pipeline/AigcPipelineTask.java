package com.mivelor.server.aigc.pipeline;

/** 任務主行 */
public record AigcPipelineTask(
        String taskId,
        String projectId,
        AigcPipelineStatus status,
        String currentPhase,
        int overallProgressPct,
        String configJson,
        String errorMessage,
        String errorCode,
        long version,
        Long heartbeatAt,
        long createdAt,
        long updatedAt,
        Long startedAt,
        Long finishedAt
) {}

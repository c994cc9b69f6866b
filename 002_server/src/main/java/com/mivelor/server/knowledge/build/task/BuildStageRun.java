package com.mivelor.server.knowledge.build.task;

/**
 * 单个阶段执行（含重试）的一行 stage run 记录。
 *
 * @param stageRunId     自增
 * @param taskId         关联任务
 * @param stage          阶段编码（mining/draft/enhance/publish）
 * @param attempt        第几次执行
 * @param status         执行状态（开始时为 RUNNING）
 * @param startedAt      开始时间（毫秒纪元）
 * @param finishedAt     结束时间，未结束为 null
 * @param errorMessage   失败时填错误消息
 * @param outputSummary  阶段输出摘要
 */
public record BuildStageRun(
        long stageRunId,
        String taskId,
        String stage,
        int attempt,
        String status,
        long startedAt,
        Long finishedAt,
        String errorMessage,
        String outputSummary
) {
}

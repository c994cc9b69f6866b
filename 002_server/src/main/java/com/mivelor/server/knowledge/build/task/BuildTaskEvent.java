package com.mivelor.server.knowledge.build.task;

/**
 * 任务事件日志单行。
 *
 * @param eventId      自增事件 ID
 * @param taskId       关联任务
 * @param eventType    事件类型
 * @param stage        关联阶段
 * @param message      事件文案
 * @param payloadJson  事件 payload（结构随 event_type 变化）
 * @param createdAt    创建时间（毫秒纪元）
 */
public record BuildTaskEvent(
        long eventId,
        String taskId,
        String eventType,
        String stage,
        String message,
        String payloadJson,
        long createdAt
) {
}

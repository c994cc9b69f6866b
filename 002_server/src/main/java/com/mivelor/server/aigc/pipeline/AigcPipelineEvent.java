package com.mivelor.server.aigc.pipeline;

/** 事件流追加行 */
public record AigcPipelineEvent(
        long eventId,
        String taskId,
        String eventType,
        Long itemId,
        String message,
        String payloadJson,
        long createdAt
) {}

/*
 * Record for one generation step of a task, holding its type, dependency JSON, retry counters,
 * result path and timing. Type and status are plain strings rather than enums. The constants below
 * are the values that the repository's SQL literals and the controller's done count compare
 * against.
 */
package com.mivelor.server.aigc.pipeline;

/** 子項：單個圖片/視頻/音頻生成步驟 */
public record AigcPipelineItem(
        long itemId,
        String taskId,
        String type,
        String refId,
        String dependsOnJson,
        String status,
        int attempt,
        int maxRetries,
        String resultPath,
        String errorMessage,
        Long startedAt,
        Long finishedAt
) {
    /** 子項 type 常量 */
    public static final String PORTRAIT = "portrait";
    public static final String ENVIRONMENT = "environment";
    public static final String KEYFRAME = "keyframe";
    public static final String VIDEO_FINAL = "video-final";
    public static final String EXTRACT_FRAMES = "extract-frames";
    public static final String COMPOSE = "compose";
    public static final String MUSIC = "music";
    public static final String COMPOSE_AUDIO = "compose-audio";

    /** 子項狀態 */
    public static final String PENDING = "PENDING";
    /**
     * These must match the literals written by the repository's SQL, such as 'PENDING' on insert
     * and 'RUNNING', 'SUCCEEDED', 'FAILED' and 'SKIPPED' in the mark methods.
     */
    public static final String RUNNING = "RUNNING";
    public static final String SUCCEEDED = "SUCCEEDED";
    public static final String FAILED = "FAILED";
    public static final String SKIPPED = "SKIPPED";
}

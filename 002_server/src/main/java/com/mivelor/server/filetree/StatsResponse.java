package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

/** 文件树统计响应：目录直接子项 + 递归统计。 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StatsResponse(
    int directChildren,
    /** 递归可见文件数。 */
    Integer descendantFiles,
    /** 递归可见目录数。 */
    Integer descendantDirectories,
    /** 递归可见总项数。 */
    Integer totalCount,
    /** 统计是否为精确值。 */
    boolean exact,
    /** 索引状态；不适用时为 null。 */
    String indexState,
    /** 统计对应的版本；不适用时为 null。 */
    String version) {
}

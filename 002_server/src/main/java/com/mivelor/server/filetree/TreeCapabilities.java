package com.mivelor.server.filetree;

import com.fasterxml.jackson.annotation.JsonInclude;

/** 目录级能力（非文件级权限）。 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TreeCapabilities(
    boolean searchable,
    boolean paginated,
    boolean recursiveStats,
    /** 是否支持移动节点。 */
    boolean supportsMove,
    /** 是否支持创建目录。 */
    boolean supportsCreateDirectory,
    /** 是否允许把文件加入对话。 */
    boolean supportsAddToChat,
    /** 树中是否存在托管只读路径。 */
    boolean managedReadOnlyPaths) {
}

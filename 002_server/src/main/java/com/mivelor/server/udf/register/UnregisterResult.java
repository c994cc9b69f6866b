package com.mivelor.server.udf.register;

/**
 * 反注册结果：状态、function / resource 是否已删，以及 resource 删除失败时的 warning。
 */
public record UnregisterResult(String status, boolean droppedFunction, boolean droppedResource, String warning) {
}

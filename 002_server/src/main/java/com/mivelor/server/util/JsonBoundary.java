package com.mivelor.server.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JsonNode → 标准 plain 容器边界转换器。
 *
 * <p>{@link #plain} 使用内部共享的 {@link ObjectMapper}。
 */
public final class JsonBoundary {
    /**
     * ObjectMapper is thread-safe after configuration, so one shared instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonBoundary() {}

    /**
     * 把 {@link JsonNode} 转为标准 plain 容器：Map/List/String/Number/Boolean/null。
     */
    public static Object plain(JsonNode node) {
        // Both a Java null and a JSON null node map to null.
        if (node == null || node.isNull()) return null;
        try {
            // Converting to Object.class yields LinkedHashMap, ArrayList, String, Number or
            // Boolean.
            return MAPPER.treeToValue(node, Object.class);
        } catch (Exception e) {
            throw new IllegalStateException("JsonNode → plain 容器转换失败: " + e.getMessage(), e);
        }
    }
}

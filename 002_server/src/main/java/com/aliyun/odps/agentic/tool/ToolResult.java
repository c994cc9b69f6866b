package com.aliyun.odps.agentic.tool;

import com.aliyun.odps.agentic.model.MessagePart;

import java.util.List;
import java.util.Map;

/** The result of a tool call: a title, metadata for the host, the text the model sees, and attachments. */
public record ToolResult(String title, Map<String, Object> metadata, String output, List<MessagePart> attachments) {

    public ToolResult {
        // Null metadata or attachments become empty immutable collections.
        metadata = metadata == null ? Map.of() : metadata;
        attachments = attachments == null ? List.of() : attachments;
    }

    public static ToolResult success(String title, String output) {
        return new ToolResult(title, Map.of(), output, List.of());
    }

    public static ToolResult success(String output) {
        // The title is empty.
        return success("", output);
    }

    public static ToolResult error(String message) {
        // The error flag lives in metadata, and isError reads only that key.
        return new ToolResult("Error", Map.of("error", true), message, List.of());
    }

    public boolean isError() {
        return Boolean.TRUE.equals(metadata.get("error"));
    }
}

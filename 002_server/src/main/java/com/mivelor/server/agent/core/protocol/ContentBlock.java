package com.mivelor.server.agent.core.protocol;

import java.util.Map;

/** Sealed union of content blocks — compiler-enforced exhaustive handling. */
public sealed interface ContentBlock
        permits ContentBlock.Text, ContentBlock.ToolUse, ContentBlock.ToolResult,
                ContentBlock.Thinking, ContentBlock.Image {

    record Text(String text) implements ContentBlock {}

    /**
     * Model-requested tool invocation. Blocks without extra metadata carry
     * {@link ToolUseMetadata#EMPTY}.
     */
    record ToolUse(
            String id,
            String name,
            Map<String, Object> input,
            ToolUseMetadata metadata
    ) implements ContentBlock {

        /** Convenience constructor — defaults metadata to EMPTY. */
        public ToolUse(String id, String name, Map<String, Object> input) {
            // Every ToolUse built without metadata shares the single EMPTY instance, so callers
            // compare against it rather than against null.
            this(id, name, input, ToolUseMetadata.EMPTY);
        }
    }

    /**
     * The toolUseId pairs a result with the id of the ToolUse that requested it. The isError flag
     * marks a failed call whose content is returned anyway.
     */
    record ToolResult(String toolUseId, Object content, boolean isError, ToolResultMetadata metadata) implements ContentBlock {

        /** Convenience constructor — defaults metadata to EMPTY. */
        public ToolResult(String toolUseId, Object content, boolean isError) {
            this(toolUseId, content, isError, ToolResultMetadata.EMPTY);
        }
    }

    /**
     * The signature travels with the thinking text so both can be sent back together.
     */
    record Thinking(String text, String signature) implements ContentBlock {}

    /**
     * Image content block. The ContentBlock itself carries only the locator
     * and image attributes, not the bytes.
     */
    record Image(
            String fileId,
            String normalizedPath,
            String mediaType,
            String sha256,
            int width,
            int height
    ) implements ContentBlock {}
}

package com.aliyun.odps.agentic.model;

import java.util.List;
import java.util.Map;

/** One piece of a message's content. */
public sealed interface MessagePart {

    /**
     * MessagePart is sealed: a new record here must also be handled by every exhaustive switch
     * over it. The short form sets synthetic and ignored to false.
     */
    record TextPart(String text, boolean synthetic, boolean ignored) implements MessagePart {
        public TextPart(String text) {
            this(text, false, false);
        }
    }

    record ReasoningPart(String text, Map<String, Object> metadata, String signature) implements MessagePart {
    }

    /** A tool call; {@code input} is the JSON text of its arguments. */
    record ToolCallPart(String callID, String name, String input, Map<String, Object> metadata) implements MessagePart {
        public ToolCallPart(String callID, String name, String input) {
            this(callID, name, input, Map.of());
        }

        /**
         * Null metadata becomes an empty map, whichever constructor is used.
         */
        public ToolCallPart {
            metadata = metadata == null ? Map.of() : metadata;
        }
    }

    record ToolResultPart(String callID, String name, String output, boolean isError,
                          Map<String, Object> metadata) implements MessagePart {
        public ToolResultPart(String callID, String name, String output, boolean isError) {
            this(callID, name, output, isError, Map.of());
        }

        /**
         * Null metadata becomes an empty map, whichever constructor is used.
         */
        public ToolResultPart {
            metadata = metadata == null ? Map.of() : metadata;
        }
    }

    /** An inline image, base64 encoded. */
    record ImagePart(String data, String mediaType) implements MessagePart {
    }

    /** An image kept on disk and sent by reference. */
    record ImageReferencePart(String fileId, String normalizedPath, String mediaType, String sha256,
                              Integer width, Integer height) implements MessagePart {
    }

    record FilePart(String url, String filename, String mime) implements MessagePart {
    }

    /** Marks which files a message made visible. */
    record SnapshotPart(String id, List<String> files) implements MessagePart {
    }

    record DocumentPart(String name, String mediaType, String text) implements MessagePart {
    }
}

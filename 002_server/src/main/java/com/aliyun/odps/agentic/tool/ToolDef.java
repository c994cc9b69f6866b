package com.aliyun.odps.agentic.tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** A tool the model can call: its id, description, JSON schema of its arguments, and its work. */
public interface ToolDef {

    String getId();

    String getDescription();

    ObjectNode getParametersSchema();

    ToolResult execute(JsonNode args, ToolContext context);

    /** The first of the named fields that holds a value, as text; null when none does. */
    static String extractString(JsonNode args, String... names) {
        // Names are tried in order, first match wins, so "filePath" is checked before "file_path".
        if (args == null) return null;
        for (String name : names) {
            JsonNode value = args.get(name);
            // A JSON null counts as absent, and the search moves on to the next name.
            if (value != null && !value.isNull() && !value.isMissingNode()) {
                // Scalars give plain text, so the number 5 gives "5"; objects and arrays give
                // their JSON text.
                return value.isValueNode() ? value.asText() : value.toString();
            }
        }
        return null;
    }
}

package com.aliyun.odps.agentic.tool.builtin;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;

/** What the file tools share: paths resolve against the session's work folder and stay inside it. */
abstract class WorkDirTool implements ToolDef {

    static final ObjectMapper JSON = new ObjectMapper();

    static Path workDir(ToolContext context) {
        // With no context or no work folder, paths fall back to the process's current directory.
        Path dir = context == null || context.workDir() == null ? Path.of("") : context.workDir();
        return dir.toAbsolutePath().normalize();
    }

    /** The path, resolved against the work folder when relative. */
    static Path resolve(String path, ToolContext context) {
        Path p = Path.of(path);
        // normalize removes "..", so "../x" lands outside the folder and requireInside refuses it.
        // Absolute paths are kept as given and then checked.
        return (p.isAbsolute() ? p : workDir(context).resolve(p)).toAbsolutePath().normalize();
    }

    /** Refuses a path outside the work folder. */
    static void requireInside(Path path, ToolContext context) throws IOException {
        // Path.startsWith compares whole name elements, so "/work2" does not count as inside
        // "/work".
        if (!path.startsWith(workDir(context))) {
            throw new IOException("Path is outside the work folder: " + path);
        }
    }

    static ObjectNode schema() {
        ObjectNode s = JSON.createObjectNode().put("type", "object");
        s.putObject("properties");
        s.putArray("required");
        return s;
    }

    static void prop(ObjectNode schema, String name, String type, String description, boolean required) {
        ((ObjectNode) schema.get("properties")).putObject(name).put("type", type).put("description", description);
        // Only required properties are listed in "required".
        if (required) schema.withArray("required").add(name);
    }
}

/*
 * Writes a whole file for the Copilot: the path is resolved against the session's working
 * directory, the write guard checks the target, the user is asked through EditTool, and only then
 * does the guard save the new text. The old text is read before approval and save so the returned
 * source-edit receipt can show both versions; a rejection or an I/O failure comes back as an error
 * result instead of an exception.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.aliyun.odps.agentic.tool.builtin.EditTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.coding.SourceEditReceipt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Guarded Copilot "write" tool: creates or overwrites a whole file through the write guard. */
@Component
public class WriteFileTool implements ToolDef {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Checks targets and performs the write itself; this tool never writes to disk directly.
     */
    private final CopilotFileWriteGuard fileWriteGuard;

    public WriteFileTool(CopilotFileWriteGuard fileWriteGuard) {
        this.fileWriteGuard = fileWriteGuard;
    }

    @Override
    public String getId() {
        return "write";
    }

    @Override
    public String getDescription() {
        return "Write a file with the given content, creating it or replacing its whole text.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode s = JSON.createObjectNode().put("type", "object");
        ObjectNode props = s.putObject("properties");
        props.putObject("filePath").put("type", "string").put("description", "Path of the file to write");
        props.putObject("content").put("type", "string").put("description", "The file's full new text");
        s.putArray("required").add("filePath").add("content");
        return s;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // Accepts either filePath or file_path as the argument name.
        String filePath = ToolDef.extractString(args, "filePath", "file_path");
        String content = ToolDef.extractString(args, "content");
        if (filePath == null || filePath.isBlank()) return ToolResult.error("filePath is required");
        // Only a missing content is refused; an empty string is written as an empty file.
        if (content == null) return ToolResult.error("content is required");
        try {
            Path p = Path.of(filePath);
            // Without a working directory, relative paths resolve against the process's current
            // directory.
            Path base = context.workDir() == null ? Path.of("") : context.workDir();
            // Normalizing drops . and .. segments before the guard sees the path, e.g.
            // base/a/../b.py becomes base/b.py.
            Path path = (p.isAbsolute() ? p : base.resolve(p)).toAbsolutePath().normalize();
            // Runs before the file is read or the user is asked, so a refused target never reaches
            // the approval prompt.
            fileWriteGuard.validateTarget(path, context);
            // null marks a new file; the receipt then shows an empty original.
            String original = Files.isRegularFile(path) ? Files.readString(path, StandardCharsets.UTF_8) : null;
            // A rejection returns before save, so nothing is written.
            if (!EditTool.approved(context, getId(), path, "Write " + path)) {
                return ToolResult.error("The user rejected writing " + path);
            }
            fileWriteGuard.save(path, original, content, context);
            String name = path.getFileName().toString();
            // Chosen from the file suffix only; anything other than .py, .sql or .java is
            // plaintext.
            String language = name.endsWith(".py") ? "python" : name.endsWith(".sql") ? "sql"
                    : name.endsWith(".java") ? "java" : "plaintext";
            return ToolResult.success(name, JSON.writeValueAsString(Map.of("sourceEdit",
                    SourceEditReceipt.of(path.toString(), language, original == null ? "" : original, content))));
        } catch (IOException | InvalidPathException e) {
            return ToolResult.error("Failed to write file: " + e.getMessage());
        }
    }
}

/*
 * Wraps the SDK edit tool so that file targets pass through CopilotFileWriteGuard, and writes go
 * through the guard's save instead of the superclass. execute checks the path once up front and
 * then lets the superclass run the edit, which can call back into the validateTarget, save and
 * editResult overrides. A successful edit returns a source-edit receipt built from the original
 * and modified text, tagged with a language chosen from the file extension.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.aliyun.odps.agentic.tool.builtin.EditTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.coding.SourceEditReceipt;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Guarded Copilot wrapper for the SDK edit tool. */
@Component
public class CopilotEditTool extends EditTool {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final CopilotFileWriteGuard fileWriteGuard;

    public CopilotEditTool(CopilotFileWriteGuard fileWriteGuard) {
        super(true);
        this.fileWriteGuard = fileWriteGuard;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // Accepts either the camelCase or the snake_case argument name.
        String filePath = ToolDef.extractString(args, "filePath", "file_path");
        if (filePath == null || filePath.isBlank()) return ToolResult.error("filePath is required");
        try {
            // The same guard is also wired into the validateTarget override below.
            fileWriteGuard.validateTarget(Path.of(filePath), context);
            return super.execute(args, context);
        } catch (IOException | InvalidPathException e) {
            return ToolResult.error("Failed to edit file: " + e.getMessage());
        }
    }

    @Override
    protected void validateTarget(Path path, ToolContext context) throws IOException {
        fileWriteGuard.validateTarget(path, context);
    }

    @Override
    protected void save(Path path, String original, String modified, ToolContext context)
            throws IOException {
        fileWriteGuard.save(path, original, modified, context);
    }

    @Override
    protected ToolResult editResult(Path path, String original, String modified, ToolContext context)
            throws IOException {
        String name = path.getFileName().toString();
        // The extension check is case-sensitive, so "Main.PY" is tagged plaintext.
        String language = name.endsWith(".py") ? "python"
                : name.endsWith(".sql") ? "sql"
                : name.endsWith(".java") ? "java" : "plaintext";
        // The result is named by the bare file name, while the receipt carries the full path.
        return ToolResult.success(name, JSON.writeValueAsString(Map.of(
                "sourceEdit", SourceEditReceipt.of(
                        path.toString(), language, original, modified))));
    }
}

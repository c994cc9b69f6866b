package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.mivelor.server.maxframe.service.MaxFrameNotebookCellEditor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * Confines Copilot file writes to the session's work folder (the SQL workspace) or the bound
 * MaxFrame notebook, and refuses a notebook that changed since the turn's baseline.
 */
@Component
public class CopilotFileWriteGuard {

    private final MaxFrameNotebookCellEditor notebookEditor;

    public CopilotFileWriteGuard(MaxFrameNotebookCellEditor notebookEditor) {
        this.notebookEditor = notebookEditor;
    }

    /** Returns the checked target, resolved against the work folder. */
    public Path validateTarget(Path path, ToolContext context) throws IOException {
        // Without a work folder every target is refused except the bound notebook. Normalizing
        // removes ".." segments before the prefix check, so "work/../x" is compared as "x".
        Path workDir = context.workDir() == null ? null : context.workDir().toAbsolutePath().normalize();
        // a relative path is the model's, relative to the work folder like the edit tool resolves it
        Path target = (workDir == null ? path : workDir.resolve(path)).toAbsolutePath().normalize();
        Path notebook = boundNotebook(context);
        // The notebook check runs first, so the bound notebook may be written even when it lies
        // outside the work folder.
        if (notebook != null && notebook.equals(target)) return target;
        // Path.startsWith compares whole name elements, so "/work2/a" is not inside "/work".
        if (workDir == null || !target.startsWith(workDir)) {
            throw new IOException("Copilot may only write inside its workspace or the bound notebook: " + target);
        }
        return target;
    }

    public void save(Path path, String original, String modified, ToolContext context) throws IOException {
        Path target = validateTarget(path, context);
        // equals(null) is false, so with no bound notebook this branch never runs.
        if (target.equals(boundNotebook(context))) {
            Object baseline = context.extra().get(MaxFrameCopilotToolExtra.KEY_SOURCE_BASELINE);
            String current = Files.readString(target, StandardCharsets.UTF_8);
            // Each check is skipped when its value is null; when both are present, the file on
            // disk must match both.
            if ((baseline != null && !baseline.equals(current)) || (original != null && !original.equals(current))) {
                throw new IOException("The notebook changed since it was read; read it again: " + target);
            }
        } else if (original != null && Files.exists(target)
                && !original.equals(Files.readString(target, StandardCharsets.UTF_8))) {
            throw new IOException("The file changed since it was read; read it again: " + target);
        }
        // Missing parent folders are created, so a new file may go into a new subfolder.
        if (target.getParent() != null) Files.createDirectories(target.getParent());
        Files.writeString(target, modified, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the context carries no draft id.
     */
    private Path boundNotebook(ToolContext context) {
        String draftId = (String) context.extra().get(MaxFrameCopilotToolExtra.KEY_DRAFT_ID);
        return draftId == null ? null : notebookEditor.sourcePath(draftId);
    }
}

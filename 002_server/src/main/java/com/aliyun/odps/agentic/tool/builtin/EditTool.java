/*
 * Edits a file by swapping one exact, unique piece of its text, after an optional read check and
 * the user's approval. Arguments are read under camel or snake names, the path is resolved and
 * checked, the current text is compared with the session's read fingerprint, the replacement is
 * computed, the user is asked, and the file is written; the new text is then recorded as read.
 * Subclasses can change the target check, the saving and the result through three protected hooks.
 */
package com.aliyun.odps.agentic.tool.builtin;

import com.aliyun.odps.agentic.tool.FileReadTracker;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Replaces one exact, unique piece of a file's text. With {@code requireRead}, the file must have
 * been read in the session and be unchanged since, so the model never edits text it has not seen.
 */
public class EditTool extends WorkDirTool {

    private final boolean requireRead;

    public EditTool(boolean requireRead) {
        this.requireRead = requireRead;
    }

    @Override
    public String getId() {
        return "edit";
    }

    @Override
    public String getDescription() {
        return "Edit a file by replacing oldString with newString. oldString must match the file's text "
                + "exactly and occur once; include surrounding lines to make it unique. Read the file first.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode s = schema();
        prop(s, "filePath", "string", "Path of the file to edit", true);
        prop(s, "oldString", "string", "Exact text to replace; must occur once", true);
        prop(s, "newString", "string", "Replacement text", true);
        return s;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        // Each argument accepts both its camelCase and snake_case spelling.
        String filePath = ToolDef.extractString(args, "filePath", "file_path");
        String oldString = ToolDef.extractString(args, "oldString", "old_string");
        String newString = ToolDef.extractString(args, "newString", "new_string");
        if (filePath == null || filePath.isBlank()) return ToolResult.error("filePath is required");
        // A missing oldString is left to replaceExact, whose exception comes back as an error
        // below.
        if (newString == null) return ToolResult.error("newString is required");
        try {
            Path path = resolve(filePath, context);
            validateTarget(path, context);
            if (!Files.isRegularFile(path)) return ToolResult.error("File not found: " + filePath);
            // The text is read before the tracker check so the fingerprint is compared with what
            // is on disk now.
            String original = Files.readString(path, StandardCharsets.UTF_8);
            FileReadTracker tracker = FileReadTracker.from(context);
            // Without a tracker, as with no session id and no tracker in the extras, the read
            // check is skipped even when required.
            if (requireRead && tracker != null) {
                // Reads are keyed by the resolved path's text, so a read must be marked under that
                // same form to count.
                if (!tracker.wasRead(path.toString())) {
                    return ToolResult.error("Read the file before editing it: " + filePath);
                }
                if (!tracker.isCurrent(path.toString(), original)) {
                    return ToolResult.error("The file changed since it was read; read it again: " + filePath);
                }
            }
            // The replacement is worked out before asking, so a missing or repeated oldString
            // fails without a prompt.
            String modified = replaceExact(original, oldString, newString);
            if (!approved(context, getId(), path, "Edit " + path)) {
                return ToolResult.error("The user rejected the edit of " + path);
            }
            save(path, original, modified, context);
            // Recording the written text lets a further edit pass the fingerprint check without
            // reading the file again.
            if (tracker != null) tracker.markRead(path.toString(), modified);
            return editResult(path, original, modified, context);
        } catch (IllegalArgumentException e) {
            return ToolResult.error(e.getMessage());
        } catch (IOException e) {
            return ToolResult.error("Failed to edit file: " + e.getMessage());
        }
    }

    /** A file change is asked of the user, as the permission named like the tool, when the run has an asker. */
    public static boolean approved(ToolContext context, String permission, Path path, String description) {
        // With no asker the change is allowed.
        return context.permissionAsker() == null
                || context.permissionAsker().ask(permission, path.toString(), description);
    }

    /** By default a target must lie inside the work folder. */
    protected void validateTarget(Path path, ToolContext context) throws IOException {
        requireInside(path, context);
    }

    /**
     * The original is unused here but is passed on to overrides.
     */
    protected void save(Path path, String original, String modified, ToolContext context) throws IOException {
        Files.writeString(path, modified, StandardCharsets.UTF_8);
    }

    protected ToolResult editResult(Path path, String original, String modified, ToolContext context)
            throws IOException {
        return ToolResult.success(path.getFileName().toString(), "Edited " + path);
    }

    /**
     * The source with its one occurrence of {@code oldString} replaced.
     *
     * @throws IllegalArgumentException when oldString is empty, missing, or occurs more than once
     */
    public static String replaceExact(String source, String oldString, String newString) {
        if (source == null) throw new IllegalArgumentException("no text to edit");
        if (oldString == null || oldString.isEmpty()) throw new IllegalArgumentException("oldString must not be empty");
        int at = source.indexOf(oldString);
        if (at < 0) throw new IllegalArgumentException("oldString not found in the text");
        // Searching again from at + 1 also finds overlapping copies: in "aaa", "aa" is found at 0
        // and again at 1, so it is rejected.
        if (source.indexOf(oldString, at + 1) >= 0) {
            throw new IllegalArgumentException("oldString occurs more than once; include more context to make it unique");
        }
        // A null newString deletes the match.
        return source.substring(0, at) + (newString == null ? "" : newString) + source.substring(at + oldString.length());
    }
}

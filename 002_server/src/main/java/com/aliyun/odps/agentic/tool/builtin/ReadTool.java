/*
 * Reads a UTF-8 file inside the work folder and returns a window of its lines, each prefixed by
 * its 1-based number, with a note on how to read on when lines remain. After a successful read,
 * the whole text is handed to the session's FileReadTracker when the context has one. exactWindow
 * is a separate helper that cuts lines out of a text with their original terminators.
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

/** Reads a text file of the work folder as numbered lines, optionally a window of them. */
public class ReadTool extends WorkDirTool {

    private static final int DEFAULT_LIMIT = 2000;

    @Override
    public String getId() {
        return "read";
    }

    @Override
    public String getDescription() {
        return "Read a text file in the work folder. Returns numbered lines; use offset (1-based line) and "
                + "limit to read a window of a long file.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode s = schema();
        prop(s, "filePath", "string", "Path of the file, relative to the work folder or absolute inside it", true);
        prop(s, "offset", "integer", "First line to read (1-based)", false);
        prop(s, "limit", "integer", "Number of lines to read (default 2000)", false);
        return s;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        String filePath = ToolDef.extractString(args, "filePath", "file_path", "path");
        if (filePath == null || filePath.isBlank()) return ToolResult.error("filePath is required");
        try {
            Path path = resolve(filePath, context);
            requireInside(path, context);
            if (!Files.isRegularFile(path)) return ToolResult.error("File not found: " + filePath);
            // Text that is not valid UTF-8 fails here with MalformedInputException and is reported
            // as a read failure.
            String source = Files.readString(path, StandardCharsets.UTF_8);
            // The -1 limit keeps trailing empty parts so indexes line up with line numbers; \r\n
            // is tried first so it counts as one break.
            String[] lines = source.split("\r\n|\r|\n", -1);
            // A final terminator leaves an empty last part that is not a line: "a\nb\n" splits
            // into three parts but has 2 lines, "a\nb" has 2, and an empty file has 0.
            int total = source.isEmpty() ? 0 : source.endsWith("\n") || source.endsWith("\r") ? lines.length - 1 : lines.length;
            int start = Math.max(1, args.path("offset").asInt(1));
            int limit = args.path("limit").asInt(DEFAULT_LIMIT);
            // An offset or limit below 1 becomes 1; with 5000 lines, offset 1 and limit 2000, end
            // is 2000 and the note reports 3000 more lines from offset 2001. An offset past the
            // last line prints nothing.
            int end = Math.min(total, start + Math.max(1, limit) - 1);
            StringBuilder out = new StringBuilder();
            for (int i = start; i <= end; i++) {
                out.append(String.format("%6d\t", i)).append(lines[i - 1]).append('\n');
            }
            if (end < total) out.append("(").append(total - end).append(" more lines; read with offset ").append(end + 1).append(")\n");
            FileReadTracker tracker = FileReadTracker.from(context);
            // The tracker gets the whole file text, not just the window shown.
            if (tracker != null) tracker.markRead(path.toString(), source);
            return ToolResult.success(path.getFileName().toString(), out.toString());
        } catch (IOException | RuntimeException e) {
            return ToolResult.error("Failed to read file: " + e.getMessage());
        }
    }

    /**
     * Lines {@code start} to {@code end} (1-based, inclusive) exactly as stored, each with its own
     * line terminator ({@code \n}, {@code \r\n} or {@code \r}).
     */
    public static String exactWindow(String source, int start, int end) {
        if (source == null || end < start) return "";
        int line = 1;
        // from holds the start index of line start once reached and -1 before; a start of 1 or
        // less begins at index 0.
        int from = start <= 1 ? 0 : -1;
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            int next = i + 1;
            if (c == '\r' && next < n && source.charAt(next) == '\n') next++;
            if (c == '\n' || c == '\r') {
                // Example: "a\nb\r\nc" with start and end 2 sets from to 2 after the first \n,
                // then returns "b\r\n" once the \r\n is passed.
                if (line == end) return source.substring(Math.max(from, 0), next);
                line++;
                if (line == start) from = next;
            }
            i = next;
        }
        // An end past the last line returns from start to the end of the text; a start past it
        // returns an empty string.
        return from < 0 ? "" : source.substring(from);
    }
}

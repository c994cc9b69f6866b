/*
 * Searches the lines of UTF-8 text files under the work folder, or under a folder inside it, for a
 * regular expression and lists each hit as path:line: text. The regex is compiled first, then the
 * root is resolved and confined as in the other file tools. GlobTool.files supplies the sorted
 * candidate files, narrowed by the include glob. Files that are not valid UTF-8 are skipped, and
 * printing stops after GlobTool.LIMIT matching lines while counting goes on.
 */
package com.aliyun.odps.agentic.tool.builtin;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Searches the text files of the work folder for a regular expression. */
public class GrepTool extends WorkDirTool {

    @Override
    public String getId() {
        return "grep";
    }

    @Override
    public String getDescription() {
        return "Search file contents in the work folder with a regular expression. Returns path:line: text "
                + "for each match; include narrows the files by glob (e.g. *.py).";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode s = schema();
        prop(s, "pattern", "string", "Regular expression to search for", true);
        prop(s, "path", "string", "Folder to search in (default: the work folder)", false);
        prop(s, "include", "string", "Glob of the files to search (default: all)", false);
        return s;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        String regex = ToolDef.extractString(args, "pattern");
        if (regex == null || regex.isEmpty()) return ToolResult.error("pattern is required");
        String base = ToolDef.extractString(args, "path");
        String include = ToolDef.extractString(args, "include");
        try {
            // Compiled before any file access, so a bad regex is reported without walking the
            // tree.
            Pattern pattern = Pattern.compile(regex);
            Path root = base == null || base.isBlank() ? workDir(context) : resolve(base, context);
            requireInside(root, context);
            List<Path> files = GlobTool.files(root, include == null || include.isBlank() ? "**" : "**/" + include);
            StringBuilder out = new StringBuilder();
            int matches = 0;
            for (Path file : files) {
                List<String> lines;
                try {
                    lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                } catch (MalformedInputException binary) {
                    continue;
                }
                for (int i = 0; i < lines.size(); i++) {
                    // find matches anywhere in the line, not only the whole line.
                    if (!pattern.matcher(lines.get(i)).find()) continue;
                    // Counting goes on past the limit so the closing note gives the exact number
                    // left out; i + 1 turns the index into a 1-based line number.
                    if (++matches <= GlobTool.LIMIT) {
                        out.append(workDir(context).relativize(file)).append(':').append(i + 1).append(": ")
                                .append(lines.get(i)).append('\n');
                    }
                }
            }
            if (matches == 0) out.append("No matches");
            else if (matches > GlobTool.LIMIT) out.append("(").append(matches - GlobTool.LIMIT).append(" more matches)\n");
            return ToolResult.success(regex, out.toString());
        } catch (PatternSyntaxException e) {
            return ToolResult.error("Invalid pattern: " + e.getDescription());
        } catch (IOException | RuntimeException e) {
            return ToolResult.error("Grep failed: " + e.getMessage());
        }
    }
}

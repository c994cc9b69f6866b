/*
 * Finds regular files under the work folder, or under a folder inside it, whose path relative to
 * the search root matches a glob, and lists them relative to the work folder. execute checks the
 * arguments, resolves and confines the search root through WorkDirTool, then calls files, which
 * walks the tree and sorts the matches. GrepTool reuses files and LIMIT to pick and cap what it
 * searches.
 */
package com.aliyun.odps.agentic.tool.builtin;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.Stream;

/** Lists the files of the work folder that match a glob, such as {@code **&#47;*.sql}. */
public class GlobTool extends WorkDirTool {

    /**
     * Most paths listed per call; GrepTool also uses it to cap the matching lines it prints.
     */
    static final int LIMIT = 200;

    @Override
    public String getId() {
        return "glob";
    }

    @Override
    public String getDescription() {
        return "Find files in the work folder by glob pattern (e.g. **/*.sql). Returns relative paths.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode s = schema();
        prop(s, "pattern", "string", "Glob pattern relative to the search folder", true);
        prop(s, "path", "string", "Folder to search in (default: the work folder)", false);
        return s;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        String pattern = ToolDef.extractString(args, "pattern");
        if (pattern == null || pattern.isBlank()) return ToolResult.error("pattern is required");
        String base = ToolDef.extractString(args, "path");
        try {
            // A blank or absent path searches the whole work folder.
            Path root = base == null || base.isBlank() ? workDir(context) : resolve(base, context);
            requireInside(root, context);
            List<Path> found = files(root, pattern);
            StringBuilder out = new StringBuilder();
            // Paths are made relative to the work folder, not to root, so a search in folder sub
            // prints lines like sub/a.sql.
            found.stream().limit(LIMIT).forEach(p -> out.append(workDir(context).relativize(p)).append('\n'));
            if (found.isEmpty()) out.append("No files found");
            else if (found.size() > LIMIT) out.append("(").append(found.size() - LIMIT).append(" more)\n");
            return ToolResult.success(pattern, out.toString());
        } catch (IOException | RuntimeException e) {
            return ToolResult.error("Glob failed: " + e.getMessage());
        }
    }

    /** Regular files under root whose relative path matches the glob, sorted. */
    static List<Path> files(Path root, String glob) throws IOException {
        // A missing root, or one that is a file, yields no paths rather than an error.
        if (!Files.isDirectory(root)) return List.of();
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        PathMatcher nested = glob.startsWith("**/") ? FileSystems.getDefault().getPathMatcher("glob:" + glob.substring(3)) : null;
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> {
                        Path rel = root.relativize(p);
                        return matcher.matches(rel) || nested != null && nested.matches(rel);
                    })
                    .sorted()
                    .toList();
        }
    }
}

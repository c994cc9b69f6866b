/*
 * Turns SKILL.md text into SkillManifest objects, either from class-path resources found through
 * ManifestResources or from the subfolders of a directory. parse splits off the front matter and
 * reads it with a small line parser into a map whose keys are lowercased, with hyphens and
 * underscores removed. It then builds the manifest from that map and the remaining body. Read
 * failures propagate as IOException for the caller to handle.
 */
package com.aliyun.odps.agentic.skill.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads skill manifests: {@code SKILL.md} files whose front matter (between {@code ---} lines)
 * holds {@code key: value} lines; lists are {@code [a, b]} or {@code - item} lines.
 */
public class SkillManifestLoader {

    /** Where skills bundled with the host sit on the class path. */
    public static final String BUILTIN_PATTERN = "classpath*:skills/*/SKILL.md";
    /**
     * The file name looked for in each skill folder.
     */
    public static final String SKILL_FILE = "SKILL.md";

    private final ManifestResources resources;

    public SkillManifestLoader(ManifestResources resources) {
        this.resources = resources;
    }

    /** The skills bundled on the class path. */
    public List<SkillManifest> loadBuiltin() throws IOException {
        List<SkillManifest> out = new ArrayList<>();
        // One IOException, from finding or reading any resource, aborts the whole load.
        for (ManifestResources.Resource r : resources.find(BUILTIN_PATTERN)) {
            try (InputStream in = r.getInputStream()) {
                out.add(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), "BUILTIN", r.sourcePath()));
            }
        }
        return out;
    }

    /** Every {@code <dir>/<skill>/SKILL.md}; a missing directory gives none. */
    public List<SkillManifest> loadDirectory(Path dir, String source) throws IOException {
        List<SkillManifest> out = new ArrayList<>();
        // A null or missing directory yields an empty list rather than an error.
        if (dir == null || !Files.isDirectory(dir)) return out;
        try (Stream<Path> children = Files.list(dir)) {
            // Only direct children are checked, sorted by path so the result order is stable;
            // folders without a SKILL.md file are skipped.
            for (Path child : children.sorted().toList()) {
                Path file = child.resolve(SKILL_FILE);
                if (Files.isRegularFile(file)) {
                    // The absolute, normalized path becomes sourcePath, which parse uses for the
                    // default name.
                    out.add(parse(Files.readString(file, StandardCharsets.UTF_8), source,
                            file.toAbsolutePath().normalize().toString()));
                }
            }
        }
        return out;
    }

    /** Parses one manifest; the name defaults to the folder that holds the file. */
    public SkillManifest parse(String text, String source, String sourcePath) {
        Map<String, Object> meta = new LinkedHashMap<>();
        // CRLF line ends are normalized first so that the "---\n" checks below also match them.
        String body = text == null ? "" : text.replace("\r\n", "\n");
        if (body.startsWith("---\n")) {
            // The front matter ends at the first following line that starts with ---, and without
            // one the whole text stays the body; in "---\nname: x\n---\nBody", end is 11, the
            // block is "name: x" and the body is "Body".
            int end = body.indexOf("\n---", 4);
            if (end > 0) {
                parseFrontMatter(body.substring(4, end), meta);
                // Skips the rest of the closing line; if no newline follows it, the body is empty.
                int next = body.indexOf('\n', end + 4);
                body = next < 0 ? "" : body.substring(next + 1);
            }
        }
        String name = str(meta.get("name"));
        // Example: "/a/skills/pdf/SKILL.md" gives "pdf", and a path with one slash such as
        // "pdf/SKILL.md" also gives "pdf"; a path with no slash, or whose only slash comes first,
        // leaves the name null.
        if (name == null && sourcePath != null) {
            String p = sourcePath.replace('\\', '/');
            int slash = p.lastIndexOf('/');
            int prev = slash > 0 ? p.lastIndexOf('/', slash - 1) : -1;
            if (slash > 0) name = p.substring(prev + 1, slash);
        }
        // Keys are looked up in normalized form, so sandbox-level, sandbox_level and sandboxLevel
        // all match "sandboxlevel".
        return new SkillManifest(name, str(meta.get("description")), str(meta.get("version")), source, sourcePath,
                str(meta.get("implementation")), str(meta.get("sandboxlevel")), list(meta.get("requires")),
                list(meta.get("composedwith")), joined(list(meta.get("allowedtools"))), body.strip());
    }

    private static void parseFrontMatter(String block, Map<String, Object> meta) {
        String listKey = null;
        // listKey remembers a key whose value was empty, so the "- item" lines that follow collect
        // into its list.
        for (String raw : block.split("\n")) {
            String line = raw.strip();
            // Blank lines and lines starting with # are skipped without closing an open list.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A "- " line with no open list falls through and is read as a key line.
            if (line.startsWith("- ") && listKey != null) {
                @SuppressWarnings("unchecked")
                List<String> items = (List<String>) meta.computeIfAbsent(listKey, k -> new ArrayList<String>());
                items.add(unquote(line.substring(2).strip()));
                continue;
            }
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped.
            if (colon <= 0) continue;
            String key = line.substring(0, colon).strip().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
            String value = line.substring(colon + 1).strip();
            // Any key line closes an open list.
            listKey = null;
            // An empty value only opens a list; the key enters meta once an item follows, so a key
            // with no items stays absent.
            if (value.isEmpty()) {
                listKey = key;
            } else if (value.startsWith("[") && value.endsWith("]")) {
                String inner = value.substring(1, value.length() - 1).strip();
                // Items are split on every comma, so a quoted item that contains a comma is split
                // too.
                meta.put(key, inner.isEmpty() ? List.of()
                        : Arrays.stream(inner.split(",")).map(s -> unquote(s.strip())).toList());
            } else {
                meta.put(key, unquote(value));
            }
        }
    }

    private static String unquote(String s) {
        // Strips one pair of matching double or single quotes; a lone quote character is kept.
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static String str(Object v) {
        // Non-strings and blank text yield null, so a name given as a list is treated as missing.
        return v instanceof String s && !s.isBlank() ? s : null;
    }

    private static String joined(List<String> items) {
        // Joins with ", ", so [a, b] becomes "a, b".
        return items == null ? null : String.join(", ", items);
    }

    private static List<String> list(Object v) {
        // A scalar value becomes a list by splitting on commas, so "a, b" and [a, b] give the same
        // result.
        if (v instanceof List<?> l) return l.stream().map(String::valueOf).toList();
        if (v instanceof String s && !s.isBlank()) return Arrays.stream(s.split(",")).map(String::strip).toList();
        return null;
    }
}

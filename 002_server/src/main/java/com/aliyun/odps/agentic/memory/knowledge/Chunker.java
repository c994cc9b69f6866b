package com.aliyun.odps.agentic.memory.knowledge;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a document's text into chunks for the index: paragraphs are packed up to a size limit,
 * a Markdown heading starts a new chunk, and each chunk keeps the path of headings above it.
 */
public class Chunker {

    public static final int MAX_CHARS = 1200;

    /** One piece of a document; headerPath is "H1 > H2" or null. */
    public record Chunk(String content, String headerPath) {
    }

    public List<Chunk> chunk(String text) {
        List<Chunk> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        List<String> headers = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        String currentPath = null;
        // CRLF is turned into LF first, so that blank lines, including lines holding only
        // whitespace, split paragraphs in both styles.
        for (String paragraph : text.replace("\r\n", "\n").split("\n\\s*\n")) {
            String p = paragraph.strip();
            if (p.isEmpty()) continue;
            int level = headingLevel(p);
            if (level > 0) {
                // Flushing before the path changes keeps earlier text under its own headings.
                flush(out, current, currentPath);
                while (headers.size() >= level) headers.removeLast();
                while (headers.size() < level - 1) headers.add("");
                // A heading pops same-level and deeper entries and fills skipped levels with
                // blanks that the path drops; "# A" then "### C" gives "A > C". The heading line
                // also stays in the chunk text.
                headers.add(p.substring(level).strip().lines().findFirst().orElse(""));
                currentPath = String.join(" > ", headers.stream().filter(h -> !h.isEmpty()).toList());
            }
            // The 2 is the blank line used to join paragraphs.
            if (current.length() > 0 && current.length() + p.length() + 2 > MAX_CHARS) flush(out, current, currentPath);
            // The buffer is empty here. A 3000-character paragraph gives two 1200-character
            // chunks, and its last 600 characters start the next buffer.
            while (p.length() > MAX_CHARS) {
                out.add(new Chunk(p.substring(0, MAX_CHARS), currentPath));
                p = p.substring(MAX_CHARS);
            }
            if (current.length() > 0) current.append("\n\n");
            current.append(p);
        }
        flush(out, current, currentPath);
        return out;
    }

    /**
     * A heading is 1 to 6 '#' followed by a space, so "#tag" and seven '#' are not headings.
     */
    private static int headingLevel(String paragraph) {
        int level = 0;
        while (level < paragraph.length() && level < 6 && paragraph.charAt(level) == '#') level++;
        return level > 0 && level < paragraph.length() && paragraph.charAt(level) == ' ' ? level : 0;
    }

    private static void flush(List<Chunk> out, StringBuilder current, String path) {
        // An empty path is stored as null.
        if (current.length() > 0) out.add(new Chunk(current.toString(), path == null || path.isEmpty() ? null : path));
        current.setLength(0);
    }
}

/*
 * Masks SQL comments and quoted literals in one left-to-right scan. It either drops their contents
 * or replaces them with spaces, in which case offsets in the output line up with the input.
 */
package com.mivelor.server.agent.core;

/**
 * Blanks out comments and string literals in SQL so pattern rules see only the code.
 */
public class SqlTextSanitizer {

    /** Drops comments and empties string literals ('abc' becomes ''). */
    public String sanitize(String sql) {
        if (sql == null) {
            return null;
        }
        return mask(sql, false);
    }

    /** Replaces comment and literal content with spaces, keeping every character position. */
    public String sanitizePreservingLength(String sql) {
        if (sql == null) {
            return null;
        }
        return mask(sql, true);
    }

    /**
     * Handles line comments, block comments, and single- or double-quoted literals. Every other
     * character is copied unchanged.
     */
    private static String mask(String sql, boolean keepLength) {
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // A line comment runs up to the newline, which is itself kept. With no newline, it
                // runs to the end of the text.
                int end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                pad(out, end - i, keepLength);
                i = end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                pad(out, end - i, keepLength);
                if (!keepLength) {
                    out.append(' ');
                }
                i = end;
            } else if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && sql.charAt(j) != c) {
                    // A backslash skips the next character, so 'it\'s' is one literal. A doubled
                    // quote is read as two adjacent literals.
                    j += sql.charAt(j) == '\\' ? 2 : 1;
                }
                // After a trailing backslash j can step past n, so end is capped at n.
                int end = Math.min(j + 1, n);
                out.append(c);
                pad(out, Math.max(0, end - i - 2), keepLength);
                // The quotes are kept and only the inside is blanked, so in length mode the
                // literal's size is unchanged. An unclosed literal still gets a closing quote. A
                // lone quote at the very end stays a single character.
                if (end - i >= 2) {
                    out.append(c);
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static void pad(StringBuilder out, int count, boolean keepLength) {
        if (keepLength) {
            out.append(" ".repeat(count));
        }
    }
}

package com.mivelor.server.agent.core.report;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recovers saveReport arguments from JSON text cut off by the token limit: the string values of
 * title, format and content are read as far as they go. Returns null when no content can be found.
 */
public final class ReportArgsSalvager {

    private static final Pattern KEY = Pattern.compile("\"(title|format|content)\"\\s*:\\s*\"");

    private ReportArgsSalvager() {
    }

    public static Map<String, Object> salvage(String raw) {
        if (raw == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher m = KEY.matcher(raw);
        int from = 0;
        // Scanning resumes after each value's closing quote, so a key-like text inside a value is
        // not taken as a new key. Escaped quotes are consumed by the escape branch and never end a
        // value.
        while (from < raw.length() && m.find(from)) {
            StringBuilder value = new StringBuilder();
            int i = m.end();
            while (i < raw.length() && raw.charAt(i) != '"') {
                char c = raw.charAt(i);
                if (c == '\\' && i + 1 < raw.length()) {
                    char e = raw.charAt(++i);
                    switch (e) {
                        case 'n' -> value.append('\n');
                        case 't' -> value.append('\t');
                        case 'r' -> value.append('\r');
                        case 'u' -> {
                            if (i + 4 < raw.length()) {
                                value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                                i += 4;
                            }
                        }
                        default -> value.append(e);
                    }
                } else {
                    value.append(c);
                }
                i++;
            }
            out.put(m.group(1), value.toString());
            // For a truncated value, i has reached the end, so from passes the length and the loop
            // stops.
            from = i + 1;
        }
        Object content = out.get("content");
        // For {"title":"Q1","content":"a\nb with the closing quote lost, the result holds title
        // "Q1" and content "a", newline, "b". Format alone, or blank content, gives null.
        return content instanceof String s && !s.isBlank() ? out : null;
    }
}

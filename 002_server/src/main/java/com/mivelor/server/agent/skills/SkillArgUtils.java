package com.mivelor.server.agent.skills;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lenient coercion of tool arguments as models send them: numbers as strings, booleans as
 * "true"/"1", lists as JSON text or comma-separated text, rows as lists of objects.
 */
public final class SkillArgUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SkillArgUtils() {
    }

    public static String asString(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value instanceof String s ? s : String.valueOf(value);
    }

    /** The first alias whose value is present and not blank, else the default. */
    public static String asString(Map<String, ?> args, List<String> aliases, String defaultValue) {
        if (args == null) {
            return defaultValue;
        }
        for (String alias : aliases) {
            Object value = args.get(alias);
            // A blank value is skipped in favour of the next alias: {"name": " ", "title": "x"}
            // with aliases [name, title] gives "x". The value is returned untrimmed.
            if (value != null && !String.valueOf(value).isBlank()) {
                return asString(value, defaultValue);
            }
        }
        return defaultValue;
    }

    public static int asInt(Object value, int defaultValue) {
        if (value instanceof Number n) {
            // intValue truncates fractions, so 3.9 becomes 3.
            return n.intValue();
        }
        if (value instanceof String s && !s.isBlank()) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                try {
                    // Text that is not an integer is retried as a double and truncated: "2.9"
                    // gives 2 and "1e3" gives 1000.
                    return (int) Double.parseDouble(s.trim());
                } catch (NumberFormatException ignored) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public static boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            // Any non-zero number, including 0.5, counts as true.
            return n.doubleValue() != 0;
        }
        if (value instanceof String s) {
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "true", "1", "yes", "y", "on" -> true;
                case "false", "0", "no", "n", "off" -> false;
                // Unrecognised text falls back to the default, not to false.
                default -> defaultValue;
            };
        }
        return defaultValue;
    }

    /** A list of trimmed, non-blank strings from a list, a JSON array text or a comma-separated text. */
    public static List<String> asStringList(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof String s) {
            String text = s.trim();
            // Text starting with "[" is first parsed as a JSON array. If parsing fails, the raw
            // text is split by commas with the brackets kept, so "[a, b" gives "[a" and "b".
            if (text.startsWith("[")) {
                try {
                    return asStringList(MAPPER.readValue(text, List.class));
                } catch (Exception ignored) {
                    // not JSON: split below
                }
            }
            for (String part : text.split(",")) {
                if (!part.isBlank()) out.add(part.trim());
            }
        } else if (value instanceof Iterable<?> items) {
            for (Object item : items) {
                // Elements are turned into text with String.valueOf, so numbers and nested lists
                // appear as their string form.
                if (item != null && !String.valueOf(item).isBlank()) out.add(String.valueOf(item).trim());
            }
        }
        // Any other type, including numbers, maps and null, gives an empty list.
        return out;
    }

    /** The map elements of a list (or of a JSON array text) as string-keyed rows; other elements are skipped. */
    public static List<Map<String, Object>> asRowList(Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object source = value;
        if (value instanceof String s && s.trim().startsWith("[")) {
            try {
                source = MAPPER.readValue(s.trim(), List.class);
            } catch (Exception ignored) {
                // Unparseable JSON gives no rows rather than an error. Non-JSON text is not
                // Iterable and also gives none.
                return rows;
            }
        }
        if (source instanceof Iterable<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> map) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // Keys are stringified, so a null key becomes "null", and later keys that
                    // stringify alike overwrite earlier ones.
                    map.forEach((k, v) -> row.put(String.valueOf(k), v));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A column name without surrounding whitespace, quotes, backticks or brackets; null stays null. */
    public static String sanitizeFieldName(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        // The two ends need only each be a wrapper character, not the same one, and wrapping is
        // removed layer by layer: "[`a`]" gives "a", and "\"col]" gives "col". A lone quote stays
        // as it is.
        while (s.length() >= 2 && isWrapper(s.charAt(0)) && isWrapper(s.charAt(s.length() - 1))) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    private static boolean isWrapper(char c) {
        return c == '`' || c == '"' || c == '\'' || c == '[' || c == ']';
    }
}

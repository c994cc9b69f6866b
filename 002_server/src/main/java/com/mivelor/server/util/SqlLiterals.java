package com.mivelor.server.util;

/** String literals for MaxCompute SQL, which escapes with a backslash inside '…' and "…". */
public final class SqlLiterals {

    private SqlLiterals() {}

    /** The text to put between quotes; null becomes the empty string. */
    public static String escape(String value) {
        // Here null becomes empty text; quote maps null to NULL instead. Example: it's -> it\'s.
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\'' -> sb.append("\\'");
                case '"' -> sb.append("\\\"");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                // NUL characters are dropped, not escaped.
                case '\0' -> { }
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A single-quoted literal; null becomes NULL. */
    public static String quote(String value) {
        return value == null ? "NULL" : "'" + escape(value) + "'";
    }
}

/*
 * Parses a dotted table name of one to three parts, optionally backtick-quoted, into catalog,
 * schema and table, and keeps the trimmed input as raw. Input that cannot be parsed leaves all
 * three parts null, and shortName then falls back to raw.
 */
package com.mivelor.server.knowledge;

public record QualifiedTableName(String catalog, String schema, String table, String raw) {
    public static QualifiedTableName parse(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.isEmpty()) {
            return new QualifiedTableName(null, null, null, "");
        }
        // The -1 limit keeps trailing empty parts, so "a.b." yields three parts and is rejected
        // below instead of passing as a.b.
        String[] parts = trimmed.split("\\.", -1);
        if (parts.length > 3) {
            return new QualifiedTableName(null, null, null, trimmed);
        }
        String[] cleaned = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String s = unquote(parts[i]);
            // An empty or empty-quoted part, as in a..b or `x`.``, leaves the whole name unparsed.
            if (s.isEmpty()) {
                return new QualifiedTableName(null, null, null, trimmed);
            }
            cleaned[i] = s;
        }
        return switch (cleaned.length) {
            case 1 -> new QualifiedTableName(null, null, cleaned[0], trimmed);
            // Two parts give catalog and table with no schema: `proj`.`orders` yields catalog proj
            // and table orders.
            case 2 -> new QualifiedTableName(cleaned[0], null, cleaned[1], trimmed);
            default -> new QualifiedTableName(cleaned[0], cleaned[1], cleaned[2], trimmed);
        };
    }

    public boolean isThreePart() {
        return catalog != null && schema != null && table != null;
    }

    public boolean isTwoPart() {
        return catalog != null && schema == null && table != null;
    }

    public String shortName() {
        return table != null ? table : raw;
    }

    public String catalogOr(String fallbackCatalog) {
        return catalog != null ? catalog : fallbackCatalog;
    }

    private static String unquote(String s) {
        String v = s == null ? "" : s.trim();
        if (v.length() >= 2 && v.charAt(0) == '`' && v.charAt(v.length() - 1) == '`') {
            return v.substring(1, v.length() - 1).trim();
        }
        return v;
    }
}

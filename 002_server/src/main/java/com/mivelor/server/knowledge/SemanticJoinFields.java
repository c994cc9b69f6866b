/*
 * Reads join fields from a loosely typed map by trying a primary key and then its alias, returning
 * trimmed text or an empty string; referencesTable builds on source and target.
 */
package com.mivelor.server.knowledge;

import java.util.Map;

/**
 * Canonical accessors for join metadata that may contain either table-centric
 * fields (source/target) or SQL-centric aliases (leftTable/rightTable).
 */
public final class SemanticJoinFields {

    private SemanticJoinFields() {}

    public static String source(Map<String, Object> join) {
        return firstNonBlank(join, "source", "leftTable");
    }

    public static String target(Map<String, Object> join) {
        return firstNonBlank(join, "target", "rightTable");
    }

    public static String joinType(Map<String, Object> join) {
        return firstNonBlank(join, "joinType", "type");
    }

    public static String condition(Map<String, Object> join) {
        return firstNonBlank(join, "condition");
    }

    public static boolean referencesTable(Map<String, Object> join, String table) {
        // Rejecting a blank table matters because the accessors return "" rather than null, so an
        // empty name would otherwise match a join with no source.
        if (join == null || table == null || table.isBlank()) {
            return false;
        }
        return table.equals(source(join)) || table.equals(target(join));
    }

    /**
     * Keys are tried in order, and a blank value falls through, so source "  " with leftTable
     * "orders" yields "orders".
     */
    private static String firstNonBlank(Map<String, Object> join, String... keys) {
        if (join == null) return "";
        for (String key : keys) {
            Object value = join.get(key);
            if (value != null) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }
}

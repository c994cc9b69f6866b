/*
 * Parses the execution need a planner declares, ignoring case and surrounding whitespace, so "
 * execute_sql_required " maps to EXECUTE_SQL_REQUIRED. Non-strings and unknown text give null, and
 * AMBIGUOUS is never returned by parsing.
 */
package com.mivelor.server.agent.core.profile;

import java.util.Locale;

public enum ExecutionNeed {
    SCHEMA_ONLY_SQL,
    EXECUTE_SQL_REQUIRED,
    AMBIGUOUS,
    NONE;

    /**
     * Parses a planner-declared need; unknown or non-string values yield {@code null}.
     */
    public static ExecutionNeed fromPlannerDeclaration(Object value) {
        if (!(value instanceof String text)) {
            return null;
        }
        return switch (text.trim().toUpperCase(Locale.ROOT)) {
            case "EXECUTE_SQL_REQUIRED" -> EXECUTE_SQL_REQUIRED;
            case "SCHEMA_ONLY_SQL" -> SCHEMA_ONLY_SQL;
            case "NONE" -> NONE;
            default -> null;
        };
    }
}

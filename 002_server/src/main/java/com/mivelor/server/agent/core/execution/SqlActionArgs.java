package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.dto.AgentAction;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Single source of truth for extracting SQL text from {@link AgentAction} args.
 * Prefers {@code "sql"} key; falls back to {@code "query"} then {@code "verifiedQuerySql"}.
 */
public final class SqlActionArgs {

    private SqlActionArgs() {}

    /**
     * Extract the primary SQL string from action args.
     * Order: args["sql"] → args["query"] → args["verifiedQuerySql"].
     *
     * @param args action args map (nullable)
     * @return trimmed SQL string, or null if all keys are absent/blank
     */
    public static String primarySql(Map<String, Object> args) {
        if (args == null) return null;
        // Each key is tried only when the earlier one is absent, blank or the text "null", so an
        // empty "sql" falls through to "query".
        String sql = asTrimmed(args.get("sql"));
        if (sql != null) return sql;
        sql = asTrimmed(args.get("query"));
        if (sql != null) return sql;
        return asTrimmed(args.get("verifiedQuerySql"));
    }

    /**
     * Extract SQL and warn if "sql" and "verifiedQuerySql" disagree.
     * Returns "sql" (LLM-generated) even when logging a discrepancy.
     */
    public static String primarySqlWithConflictLog(Map<String, Object> args, org.slf4j.Logger log) {
        String sql = primarySql(args);
        // Only a present, non-blank verifiedQuerySql is compared, and the comparison is an exact
        // match after trimming.
        if (sql != null && args != null && args.containsKey("verifiedQuerySql")) {
            String vqs = asTrimmed(args.get("verifiedQuerySql"));
            // A null logger skips the warning, and the returned value is the same either way.
            if (vqs != null && !sql.equals(vqs) && log != null) {
                log.warn("[SqlActionArgs] sql and verifiedQuerySql differ — using sql (LLM-generated)");
            }
        }
        return sql;
    }

    /**
     * Extract primary SQL from an {@link AgentAction}.
     */
    public static String primarySqlFromAction(AgentAction action) {
        if (action == null) return null;
        return primarySql(action.getArgs());
    }

    private static String asTrimmed(Object v) {
        if (v == null) return null;
        // String.valueOf accepts any value type, so a number stored under "sql" turns into its
        // text form.
        String s = String.valueOf(v).trim();
        // The literal string "null" counts as absent, the same as a real null.
        return s.isEmpty() || "null".equals(s) ? null : s;
    }
}

/*
 * Sorts an agent tool call into one of four risk tiers from the tool name and its arguments. SQL
 * tools are judged by their statement text: classifySql splits it with
 * splitStatementsForFingerprint, names each statement's verb with statementVerbLabel, looks inside
 * WITH statements for an INSERT, and keeps the most severe tier found. File and aigc tools are
 * judged by their action argument, and other tools by fixed name sets. The class holds only
 * constant sets and cannot be instantiated.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.sql.SqlPredicates;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Risk tier of a tool call: read-only, local write (workspace files, commands), remote write (data or
 * objects in the warehouse) or destructive (drops, deletes, overwrites).
 */
public final class ActionRiskClassifier {

    /**
     * Declared from least to most severe; classifySql compares ordinals, so reordering these
     * changes which tier wins.
     */
    public enum RiskTier {
        R0_READONLY, R1_LOCAL_WRITE, R2_REMOTE_WRITE, R3_DESTRUCTIVE
    }

    private static final Set<String> SQL_TOOLS = Set.of("executeQuery", "executeSqlSnippet", "runSql", "run_sql");
    private static final Set<String> LOCAL_WRITE_TOOLS = Set.of(
            "saveReport", "executeCommand", "writeFile", "editFile", "Write", "Edit", "udfDraft", "maxframeNotebook");
    private static final Set<String> REMOTE_WRITE_TOOLS = Set.of("dataImport");
    private static final Set<String> FILE_WRITE_ACTIONS = Set.of("write", "edit", "delete", "move", "mkdir");
    private static final Set<String> READ_VERBS = Set.of(
            "SELECT", "WITH", "SHOW", "DESC", "DESCRIBE", "EXPLAIN", "USE", "SET", "LIST", "WHOAMI", "VALUES");
    private static final Set<String> WRITE_VERBS = Set.of(
            "INSERT", "UPDATE", "MERGE", "CREATE", "ALTER", "LOAD", "UNLOAD", "GRANT", "REVOKE", "MSCK",
            "ADD", "CALL", "TUNNEL", "INSERT_OVERWRITE", "DELETE", "DROP", "TRUNCATE", "RENAME");
    /**
     * DELETE, DROP and TRUNCATE also sit in WRITE_VERBS so statementVerbLabel recognizes them;
     * classifySql checks this set before READ_VERBS.
     */
    private static final Set<String> DESTRUCTIVE_VERBS = Set.of("DELETE", "DROP", "TRUNCATE", "INSERT_OVERWRITE");

    private ActionRiskClassifier() {
    }

    /**
     * A null tool, a SQL tool with neither sql nor query, or any tool not named below is
     * read-only.
     */
    public static RiskTier classify(String tool, Map<String, Object> args) {
        if (tool == null) {
            return RiskTier.R0_READONLY;
        }
        Map<String, Object> a = args != null ? args : Map.of();
        if (SQL_TOOLS.contains(tool)) {
            // sql wins over query when both are present.
            Object sql = a.get("sql") != null ? a.get("sql") : a.get("query");
            return sql != null ? classifySql(String.valueOf(sql)) : RiskTier.R0_READONLY;
        }
        if ("fileOps".equals(tool)) {
            Object action = a.get("action");
            return action != null && FILE_WRITE_ACTIONS.contains(String.valueOf(action).toLowerCase(Locale.ROOT))
                    ? RiskTier.R1_LOCAL_WRITE : RiskTier.R0_READONLY;
        }
        if ("aigc".equals(tool)) {
            Object action = a.get("action");
            // The action only has to begin with one of these words in any case, so addTag and
            // DELETE_ALL both count as local writes.
            return action != null && String.valueOf(action).matches("(?i)(add|remove|update|edit|set|create|delete).*")
                    ? RiskTier.R1_LOCAL_WRITE : RiskTier.R0_READONLY;
        }
        if (LOCAL_WRITE_TOOLS.contains(tool)) {
            return RiskTier.R1_LOCAL_WRITE;
        }
        if (REMOTE_WRITE_TOOLS.contains(tool)) {
            return RiskTier.R2_REMOTE_WRITE;
        }
        return RiskTier.R0_READONLY;
    }

    /** The highest tier over all statements; blank SQL is read-only, an unknown verb counts as a remote write. */
    public static RiskTier classifySql(String sql) {
        RiskTier max = RiskTier.R0_READONLY;
        for (String stmt : splitStatementsForFingerprint(sql)) {
            String verb = statementVerbLabel(stmt);
            // A WITH statement takes its tier from its text: WITH alone stays read-only, while an
            // INSERT in it raises the tier.
            if ("WITH".equals(verb)) {
                verb = cteWriteVerb(stmt);
            }
            RiskTier tier;
            // A statement whose first word is in neither verb set, such as OPTIMIZE t, lands here
            // as a remote write.
            if (verb == null) {
                tier = RiskTier.R2_REMOTE_WRITE;
            } else if (DESTRUCTIVE_VERBS.contains(verb) || "ALTER".equals(verb) && dropsInAlter(stmt)) {
                tier = RiskTier.R3_DESTRUCTIVE;
            } else if (READ_VERBS.contains(verb)) {
                tier = RiskTier.R0_READONLY;
            } else {
                tier = RiskTier.R2_REMOTE_WRITE;
            }
            // For SELECT 1; DROP TABLE t the first statement gives R0 and the second R3, so R3 is
            // returned.
            if (tier.ordinal() > max.ordinal()) {
                max = tier;
            }
        }
        return max;
    }

    private static String cteWriteVerb(String stmt) {
        // Quoted text and comments are blanked first, so a literal such as 'insert' is not a verb.
        String upper = stmt.replaceAll("(?s)'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|--[^\\n]*|/\\*.*?\\*/", " ")
                .toUpperCase(Locale.ROOT);
        // Tested before plain INSERT, which would also match this text.
        if (upper.matches("(?s).*\\bINSERT\\s+OVERWRITE\\b.*")) {
            return "INSERT_OVERWRITE";
        }
        return upper.matches("(?s).*\\bINSERT\\b.*") ? "INSERT" : "WITH";
    }

    private static boolean dropsInAlter(String stmt) {
        return stmt.toUpperCase(Locale.ROOT).matches("(?s).*\\bDROP\\b.*");
    }

    /** Splits SQL on semicolons outside quotes and comments; returns the non-blank statements, trimmed. */
    public static List<String> splitStatementsForFingerprint(String sql) {
        List<String> out = new ArrayList<>();
        if (sql == null) {
            return out;
        }
        StringBuilder cur = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            // Quoted text is copied whole, a backslash skips the next character, and an
            // unterminated quote runs to the end of the input, so a semicolon inside never splits.
            if (c == '\'' || c == '"' || c == '`') {
                int j = i + 1;
                while (j < n && sql.charAt(j) != c) {
                    j += sql.charAt(j) == '\\' ? 2 : 1;
                }
                int end = Math.min(j, n - 1);
                cur.append(sql, i, end + 1);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = end < 0 ? n - 1 : end;
                cur.append(sql, i, end + 1);
                i = end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                // end moves onto the closing slash so it is copied and skipped; an unclosed block
                // comment takes the rest of the input.
                end = end < 0 ? n - 1 : end + 1;
                cur.append(sql, i, end + 1);
                i = end;
            } else if (c == ';') {
                // The semicolon itself is dropped: SELECT ';'; SHOW x yields SELECT ';' and SHOW
                // x.
                addStatement(out, cur);
            } else {
                cur.append(c);
            }
        }
        addStatement(out, cur);
        return out;
    }

    private static void addStatement(List<String> out, StringBuilder cur) {
        String stmt = cur.toString().trim();
        // Cleared before the check so the next statement starts empty whether or not this one is
        // kept.
        cur.setLength(0);
        // Kept when something remains after SqlPredicates strips leading comments and SETs, or
        // when it begins with SET, so a lone SET statement is not lost.
        if (!SqlPredicates.leadingCommentsAndSetsStripped(stmt + ";").isEmpty()
                || stmt.toUpperCase(Locale.ROOT).startsWith("SET")) {
            if (!stmt.isEmpty()) {
                out.add(stmt);
            }
        }
    }

    /** The statement's verb (INSERT OVERWRITE as INSERT_OVERWRITE), or null when it has no known verb. */
    public static String statementVerbLabel(String stmt) {
        if (stmt == null) {
            return null;
        }
        String body = stmt.trim();
        // A SET statement keeps its text so its verb reads as SET.
        if (!body.toUpperCase(Locale.ROOT).startsWith("SET")) {
            body = SqlPredicates.leadingCommentsAndSetsStripped(body);
        }
        // Digits and every other non-letter except underscore separate words, and the limit of 4
        // stops splitting after the third word; a leading delimiter, as in (SELECT, gives an empty
        // first element that is skipped below.
        String[] words = body.toUpperCase(Locale.ROOT).split("[^A-Z_]+", 4);
        int first = words.length > 0 && words[0].isEmpty() ? 1 : 0;
        // A blank body splits to one empty element, so first is 1 and null is returned.
        if (words.length <= first) {
            return null;
        }
        String verb = words[first];
        if ("INSERT".equals(verb) && words.length > first + 1 && "OVERWRITE".equals(words[first + 1])) {
            return "INSERT_OVERWRITE";
        }
        // Words outside both sets give null.
        return READ_VERBS.contains(verb) || WRITE_VERBS.contains(verb) ? verb : null;
    }
}

/*
 * Decides whether a chat message explicitly asks to run SQL, and extracts that SQL.
 * extractExplicitSql tries three routes in a fixed order: a leading execution cue (Chinese or
 * English "run"/"execute" wording), then a message that is nothing but one fenced code block, then
 * a message that itself begins with a SQL keyword. Each route accepts a candidate only if its
 * first word is in SQL_STATEMENT_PREFIXES. Trailing semicolons or Chinese full stops are stripped
 * before the SQL is returned. The two boolean checks reuse that result, and the read-only one
 * passes it to SqlPredicates.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.sql.SqlPredicates;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExplicitSqlExecutionDetector {
    /**
     * Used with matches(), so the whole trimmed message must be one fenced block with an optional
     * sql tag; any text before or after the fence rejects it.
     */
    private static final Pattern STANDALONE_SQL_FENCE_PATTERN = Pattern.compile(
            "^```(?:sql)?\\s*(.*?)```\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Only needs the fence at the very start of the text that follows an execution cue; anything
     * after the closing fence is ignored.
     */
    private static final Pattern LEADING_SQL_FENCE_PATTERN = Pattern.compile(
            "\\A```(?:sql)?\\s*(.*?)```",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Anchored at both ends with DOTALL, so group 1 takes everything after the cue words and an
     * optional ASCII or full-width colon, e.g. "请执行：select 1;" captures "select 1;".
     */
    private static final Pattern SQL_EXECUTION_CUE_PATTERN = Pattern.compile(
            "(?is)^(?:请|麻烦)?\\s*(?:帮我\\s*)?(?:执行|运行|跑一下|跑下|run|execute|please\\s+run)(?:\\s*(?:这条|以下|如下|下面|一下|this))?(?:\\s*sql(?:\\s*查询)?)?\\s*[:：]?\\s*(.+)$"
    );

    /**
     * Matched as whole leading words; "show partitions" is the only two-word entry, so "show
     * tables" is not treated as SQL.
     */
    private static final Set<String> SQL_STATEMENT_PREFIXES = Set.of(
            "select",
            "with",
            "desc",
            "describe",
            "explain",
            "show partitions",
            "insert",
            "update",
            "delete",
            "merge",
            "create",
            "alter",
            "drop",
            "truncate",
            "grant",
            "revoke",
            "replace",
            "rename",
            "msck",
            "use"
    );

    private ExplicitSqlExecutionDetector() {
    }

    public static boolean hasExplicitExecutionIntent(String text) {
        return extractExplicitSql(text) != null;
    }

    /**
     * An extracted statement counts as read-only intent only if it is not mutating; no statement
     * at all gives false.
     */
    public static boolean hasExplicitReadOnlyExecutionIntent(String text) {
        String sql = extractExplicitSql(text);
        return sql != null && !isMutatingSql(sql);
    }

    public static String extractExplicitSql(String text) {
        if (text == null) {
            return null;
        }

        String normalized = text.trim();
        if (normalized.isBlank()) {
            return null;
        }

        // Once a cue matches, its result is returned even when null, so "run the tests" yields
        // null and the fence and bare-keyword routes are never tried.
        Matcher executionCueMatcher = SQL_EXECUTION_CUE_PATTERN.matcher(normalized);
        if (executionCueMatcher.find()) {
            return normalizeSqlCandidate(executionCueMatcher.group(1));
        }

        String fencedSql = extractStandaloneFencedSql(normalized);
        if (fencedSql != null && startsWithSqlStatement(fencedSql)) {
            return stripTrailingPunctuation(fencedSql);
        }

        if (startsWithSqlStatement(normalized)) {
            return stripTrailingPunctuation(normalized);
        }

        return null;
    }

    public static boolean isMutatingSql(String sql) {
        return SqlPredicates.isMutatingSql(sql);
    }

    private static String normalizeSqlCandidate(String candidate) {
        if (candidate == null) {
            return null;
        }

        String trimmed = candidate.trim();
        if (trimmed.isBlank()) {
            return null;
        }

        String fencedSql = extractLeadingFencedSql(trimmed);
        if (fencedSql != null && startsWithSqlStatement(fencedSql)) {
            return stripTrailingPunctuation(fencedSql);
        }

        if (startsWithSqlStatement(trimmed)) {
            return stripTrailingPunctuation(trimmed);
        }

        return null;
    }

    private static String extractStandaloneFencedSql(String text) {
        Matcher matcher = STANDALONE_SQL_FENCE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1).trim();
    }

    private static String extractLeadingFencedSql(String text) {
        Matcher matcher = LEADING_SQL_FENCE_PATTERN.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1).trim();
    }

    /**
     * Lower-cases with Locale.ROOT, so "SELECT" and "select" match alike whatever the server
     * locale.
     */
    static boolean startsWithSqlStatement(String text) {
        String lower = text.stripLeading().toLowerCase(Locale.ROOT);
        for (String prefix : SQL_STATEMENT_PREFIXES) {
            if (startsWithCommand(lower, prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The keyword must end the text or be followed by whitespace: "describe t" matches through
     * "describe" but not through "desc", because "r" follows it, and "selected" never matches.
     */
    private static boolean startsWithCommand(String text, String command) {
        if (!text.startsWith(command)) {
            return false;
        }
        return text.length() == command.length() || Character.isWhitespace(text.charAt(command.length()));
    }

    private static String stripTrailingPunctuation(String value) {
        if (value == null) {
            return null;
        }
        // Trims first so that a trailing space does not hide the punctuation; "select 1;; "
        // becomes "select 1".
        return value.trim().replaceAll("[。；;]+$", "").trim();
    }
}

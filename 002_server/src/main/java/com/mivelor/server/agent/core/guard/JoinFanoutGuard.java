package com.mivelor.server.agent.core.guard;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Advisory structural checker for JOIN + aggregation fan-out risk.
 *
 * <p>A JOIN on a non-unique (1:N) key duplicates fact rows; downstream
 * {@code SUM/COUNT/AVG} then silently inflates. This guard flags a join as a
 * <b>potential</b> fan-out risk when the SQL aggregates ({@code SUM/COUNT/AVG})
 * but the {@code GROUP BY} does not cover the join key, because uniqueness cannot
 * be statically verified. Non-joins, non-aggregated queries and grain-matched joins
 * (GROUP BY covers the key) produce no warning.</p>
 *
 * <p>{@link #analyze} returns warning strings; {@link #hasJoin} exposes the cheap
 * JOIN predicate.</p>
 */
public final class JoinFanoutGuard {

    private JoinFanoutGuard() {}

    /** JOIN <table> [AS] <alias>? ON <onCondition>  (ON body captured up to next clause). */
    // [\w$.]* lets namespace-qualified tables (dwd.reg.dim_product) match;
    // simpleTableName() strips the qualification.
    private static final Pattern JOIN_PATTERN = Pattern.compile(
            "\\bJOIN\\s+[`\"]?([A-Za-z_][\\w$.]*)[`\"]?(?:\\s+(?:AS\\s+)?([A-Za-z_]\\w*))?"
                    + "\\s+ON\\s+(.+?)"
                    + "(?=\\b(?:LEFT|RIGHT|FULL|INNER|CROSS)\\b|\\bJOIN\\b|\\bWHERE\\b|\\bGROUP\\s+BY\\b"
                    + "|\\bHAVING\\b|\\bORDER\\s+BY\\b|\\bLIMIT\\b|;|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * A fan-out-sensitive aggregate. {@code MAX/MIN} and window functions are
     * duplicate-robust and are not matched.
     */
    private static final Pattern AGGREGATE_PATTERN = Pattern.compile(
            "\\b(SUM|COUNT|AVG)\\s*\\(", Pattern.CASE_INSENSITIVE);

    /**
     * An equality-key operand: a bare column (optionally {@code `"}-quoted, with an
     * optional alias/namespace prefix) OR a function-wrapped key such as
     * {@code toDate(col)}. The parens are {@code =}-free one-deep, so the operand is
     * matched whole.
     */
    private static final String OPERAND = "[\\w`\".]+(?:\\s*\\([^()=]*\\))?";

    /** ON-condition equality key {@code lhs = rhs}; used to capture equality joins. */
    private static final Pattern EQUALITY_KEY_PATTERN =
            Pattern.compile("(" + OPERAND + ")\\s*=\\s*(" + OPERAND + ")");

    /** GROUP BY clause up to the next aggregate-context boundary. */
    private static final Pattern GROUP_BY_PATTERN = Pattern.compile(
            "\\bGROUP\\s+BY\\s+(.+?)"
                    + "(?=\\bHAVING\\b|\\bORDER\\s+BY\\b|\\bLIMIT\\b|\\)|;|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Cheap predicate: SQL contains a JOIN keyword. */
    public static boolean hasJoin(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }
        // String literals are stripped first, so a JOIN written inside a quoted string does not
        // count.
        String stripped = PartitionEnforcementGuard.stripStringLiterals(sql);
        return Pattern.compile("\\bJOIN\\b", Pattern.CASE_INSENSITIVE).matcher(stripped).find();
    }

    /**
     * Analyze a SQL statement for JOIN + aggregation fan-out risk.
     *
     * @return warnings describing join columns that are not covered by GROUP BY;
     *         empty list when no join+aggregate combination is found or all joins
     *         appear grain-matched.
     */
    public static List<String> analyze(String sql) {
        List<String> warnings = new ArrayList<>();
        if (sql == null || sql.isBlank()) {
            return warnings;
        }
        String stripped = PartitionEnforcementGuard.stripStringLiterals(sql);

        List<JoinInfo> joins = extractJoins(stripped);
        if (joins.isEmpty()) {
            return warnings;
        }

        // The check is on the whole statement, so an aggregate in a subquery also makes every join
        // count as aggregated.
        boolean hasAggregate = AGGREGATE_PATTERN.matcher(stripped).find();
        if (!hasAggregate) {
            return warnings;
        }

        // A join key cannot be statically proven unique, so any join+aggregate is a
        // potential fan-out risk. It is skipped only when GROUP BY already covers the
        // join key(s), i.e. aggregation is at the join granularity.
        Set<String> groupByCols = extractGroupByColumns(stripped);

        // With no GROUP BY at all, a single warning covers every join, and the per-join checks are
        // skipped.
        if (groupByCols.isEmpty()) {
            warnings.add("[JoinFanoutGuard] SQL joins " + joins.size() + " table(s) and aggregates "
                    + "(SUM/COUNT/AVG) without GROUP BY — if the join key is non-unique (1:N), fact "
                    + "rows are duplicated and aggregates are silently inflated. Verify join key "
                    + "uniqueness or pre-aggregate the N-side before joining.");
            return warnings;
        }

        for (JoinInfo join : joins) {
            // A JOIN that has no equality in its ON clause always gets a warning when the query
            // aggregates.
            if (!join.hasEqualityKey) {
                // No ON equality key to match GROUP BY against — cannot prove the grain.
                warnings.add("[JoinFanoutGuard] JOIN on '" + join.table + "' has a non-equality ON "
                        + "condition combined with aggregation — cardinality cannot be verified; "
                        + "check for fan-out (duplicated rows inflating SUM/COUNT).");
                continue;
            }
            // When every equality is function-wrapped, there are no keys to compare and the join
            // produces no warning.
            if (join.keyColumns.isEmpty()) {
                // Only function-wrapped equality keys: nothing to compare against GROUP BY.
                continue;
            }
            // Both sides of each equality must appear in GROUP BY; with a.id = b.id the name "id"
            // is stored only once.
            boolean covered = join.keyColumns.stream().allMatch(groupByCols::contains);
            if (!covered) {
                warnings.add("[JoinFanoutGuard] JOIN on '" + join.table + "' uses key(s) "
                        + join.keyColumns + " while GROUP BY ("
                        + String.join(", ", groupByCols) + ") does not cover the join granularity. "
                        + "Consider verifying that the JOIN does not produce fan-out — if the join "
                        + "key is non-unique (1:N), fact rows are duplicated and SUM/COUNT are "
                        + "inflated; pre-aggregate the N-side or use COUNT(DISTINCT ...) in that case.");
            }
        }

        return warnings;
    }

    // ==================== Helpers ====================

    private record JoinInfo(String table, Set<String> keyColumns, boolean hasEqualityKey) {}

    /** Extract JOIN table names and their equality-ON columns (best-effort). */
    private static List<JoinInfo> extractJoins(String strippedSql) {
        List<JoinInfo> joins = new ArrayList<>();
        Matcher m = JOIN_PATTERN.matcher(strippedSql);
        // Each match is one JOIN; a JOIN with no ON clause, such as CROSS JOIN or USING, does not
        // match and is never examined.
        while (m.find()) {
            String table = PartitionEnforcementGuard.simpleTableName(m.group(1));
            String onCondition = m.group(3);
            Set<String> keyCols = new LinkedHashSet<>();
            boolean hasEquality = false;

            Matcher keyMatcher = EQUALITY_KEY_PATTERN.matcher(onCondition);
            // Any equality anywhere in the ON body counts, including a constant filter such as
            // b.flag = 1, which adds "flag" and "1" as keys.
            while (keyMatcher.find()) {
                hasEquality = true;
                String lhs = keyMatcher.group(1);
                String rhs = keyMatcher.group(2);

                // A function-wrapped key (e.g. toDate(col)) has no syntactic counterpart in
                // GROUP BY, so it is not recorded as a key column.
                if (isFunctionWrapped(lhs) || isFunctionWrapped(rhs)) {
                    continue;
                }

                // Bare operands only; normalizeColumn does a benign `(…)` name cleanup.
                keyCols.add(normalizeColumn(lhs));
                keyCols.add(normalizeColumn(rhs));
            }
            joins.add(new JoinInfo(table, keyCols, hasEquality));
        }
        return joins;
    }

    /** True when the operand contains a function call (`(` … `)`) — see extractJoins(). */
    private static boolean isFunctionWrapped(String operand) {
        return operand != null && operand.indexOf('(') >= 0;
    }

    /** Extract column names from a GROUP BY clause (split on commas). */
    private static Set<String> extractGroupByColumns(String strippedSql) {
        Set<String> cols = new LinkedHashSet<>();
        Matcher m = GROUP_BY_PATTERN.matcher(strippedSql);
        while (m.find()) {
            // A comma inside a function call also splits the text, so GROUP BY f(a, b) becomes the
            // two fragments "f(a" and "b)".
            for (String part : m.group(1).split(",")) {
                String col = normalizeColumn(part);
                if (!col.isEmpty()) {
                    cols.add(col);
                }
            }
        }
        return cols;
    }

    /** Normalize a column reference: {@code alias.col} → {@code col}, strip {@code `"}. */
    private static String normalizeColumn(String raw) {
        if (raw == null) {
            return "";
        }
        // Unwrap a function wrapper BEFORE stripping the prefix, so a dotted expression
        // like standard_hash(a.col) is not split at the dot to degenerate to "col)".
        String col = raw.trim().replace("`", "").replace("\"", "");
        int open = col.indexOf('(');
        int close = col.lastIndexOf(')');
        // Only the outermost parentheses are removed; a nested call still keeps its inner text.
        if (open >= 0 && close > open) {
            col = col.substring(open + 1, close);
        }
        // Strip alias/namespace prefix AFTER unwrapping (a.col → col; standard_hash(a.col) → a.col → col).
        int dot = col.lastIndexOf('.');
        if (dot >= 0) {
            col = col.substring(dot + 1);
        }
        // Names are compared in lowercase so the check ignores case, for example ID matches id.
        return col.trim().toLowerCase(Locale.ROOT);
    }
}

package com.mivelor.server.agent.core.guard;

import com.mivelor.server.agent.core.AgentContext;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Partition pruning guard: finds queries on partitioned tables (known from the session's table schemas)
 * that do not filter on the partition column, and adds a filter on the last N days to generated SQL.
 */
public final class PartitionEnforcementGuard {

    /**
     * Partition dates are compared as eight-digit year-month-day strings with no separators.
     */
    private static final DateTimeFormatter PARTITION_DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'");
    private static final Pattern TABLE_REF = Pattern.compile("\\b(?:FROM|JOIN)\\s+([\\w.`]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHERE = Pattern.compile("\\bWHERE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAIL = Pattern.compile(
            "\\b(GROUP\\s+BY|ORDER\\s+BY|LIMIT|HAVING|UNION)\\b|;\\s*$", Pattern.CASE_INSENSITIVE);

    /** Whether a filter was added, the resulting SQL (or filter) and the added condition. */
    public record EnforcementResult(boolean applied, String sql, String condition) {
    }

    private PartitionEnforcementGuard() {
    }

    /** One warning per partitioned table the SQL reads without naming its partition column. */
    public static List<String> analyzeMissingPartitionFilters(String sql, AgentContext context) {
        List<String> warnings = new ArrayList<>();
        if (sql == null || context == null) {
            return warnings;
        }
        // Literals are emptied so that a FROM or a column name inside a string is not read as SQL.
        String code = stripStringLiterals(sql);
        Matcher m = TABLE_REF.matcher(code);
        List<String> seen = new ArrayList<>();
        while (m.find()) {
            String table = simpleTableName(m.group(1));
            String column = partitionColumn(table, context);
            // Each partitioned table gets at most one warning, however many FROM or JOIN clauses
            // name it.
            if (column == null || seen.contains(table)) {
                continue;
            }
            seen.add(table);
            // Any mention of the column anywhere in the query counts as filtering, including in
            // the select list.
            if (!mentions(code, column)) {
                warnings.add("表 " + table + " 是分区表，但查询未过滤分区列 " + column + "，将全表扫描");
            }
        }
        return warnings;
    }

    /** Adds the partition condition to a complete SELECT that reads the table without filtering it. */
    public static EnforcementResult enforceOnSql(String sql, String table, AgentContext context, int days) {
        String name = simpleTableName(table);
        String column = partitionColumn(name, context);
        if (sql == null || column == null) {
            return new EnforcementResult(false, sql, null);
        }
        // Masking keeps every offset unchanged, so positions found in masked can be used to cut
        // the original sql.
        String masked = maskStringLiterals(sql);
        boolean readsTable = false;
        Matcher refs = TABLE_REF.matcher(masked);
        while (refs.find()) {
            readsTable |= simpleTableName(refs.group(1)).equals(name);
        }
        if (!readsTable || mentions(masked, column)) {
            return new EnforcementResult(false, sql, null);
        }
        String condition = condition(column, days);
        Matcher where = WHERE.matcher(masked);
        String result;
        if (where.find()) {
            int at = whereEnd(masked, where.end());
            // The existing WHERE body is wrapped in parentheses so an OR in it cannot escape the
            // added AND. "WHERE a=1 OR b=2" becomes "WHERE cond AND (a=1 OR b=2)".
            result = sql.substring(0, where.end()) + " " + condition + " AND ("
                    + sql.substring(where.end(), at).trim() + ")"
                    + (at < sql.length() ? " " + sql.substring(at) : "");
        } else {
            Matcher tail = TAIL.matcher(masked);
            // Without a WHERE, the clause goes before the first GROUP BY, ORDER BY, LIMIT, HAVING
            // or UNION, or before a trailing semicolon.
            int at = tail.find() ? tail.start() : sql.length();
            result = sql.substring(0, at).stripTrailing() + " WHERE " + condition
                    + (at < sql.length() ? " " + sql.substring(at) : "");
        }
        return new EnforcementResult(true, result, condition);
    }

    /** Adds the partition condition to a WHERE expression (blank means none) that lacks it. */
    public static EnforcementResult enforceOnFilter(String filter, String table, AgentContext context, int days) {
        String column = partitionColumn(simpleTableName(table), context);
        // A string literal naming the column does not count as a filter. A table with no known
        // partition column is returned unchanged.
        if (column == null || filter != null && mentions(stripStringLiterals(filter), column)) {
            return new EnforcementResult(false, filter, null);
        }
        String condition = condition(column, days);
        String result = filter == null || filter.isBlank() ? condition : "(" + filter + ") AND " + condition;
        return new EnforcementResult(true, result, condition);
    }

    /** project.table, `table` and TABLE all give "table". */
    public static String simpleTableName(String name) {
        if (name == null) {
            return null;
        }
        String clean = name.replace("`", "").trim().toLowerCase(Locale.ROOT);
        return clean.substring(clean.lastIndexOf('.') + 1);
    }

    /** Empties every single-quoted literal ('abc' becomes ''). */
    public static String stripStringLiterals(String sql) {
        return sql == null ? null : STRING_LITERAL.matcher(sql).replaceAll("''");
    }

    /** Blanks the contents of every single-quoted literal, keeping the length of the SQL. */
    private static String maskStringLiterals(String sql) {
        StringBuilder out = new StringBuilder(sql);
        Matcher m = STRING_LITERAL.matcher(sql);
        while (m.find()) {
            for (int i = m.start() + 1; i < m.end() - 1; i++) {
                out.setCharAt(i, ' ');
            }
        }
        return out.toString();
    }

    /** End of the WHERE clause starting at from: a tail keyword at the same depth, or the paren that closes it. */
    private static int whereEnd(String masked, int from) {
        // Transparent bounds let the \b in TAIL see the character before the region, so "XLIMIT"
        // is not taken as LIMIT.
        Matcher tail = TAIL.matcher(masked).useTransparentBounds(true);
        int depth = 0;
        for (int i = from; i < masked.length(); i++) {
            char c = masked.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                return i;
            } else if (depth == 0 && tail.region(i, masked.length()).lookingAt()) {
                return i;
            }
        }
        return masked.length();
    }

    private static String condition(String column, int days) {
        // days below 1 are raised to 1. With days 7, the condition keeps partitions from seven
        // days before today onward.
        return column + " >= '" + LocalDate.now().minusDays(Math.max(days, 1)).format(PARTITION_DATE) + "'";
    }

    private static boolean mentions(String code, String column) {
        // This is a whole-word match that ignores case. Quoting treats any regex characters in the
        // name as plain text.
        return Pattern.compile("\\b" + Pattern.quote(column) + "\\b", Pattern.CASE_INSENSITIVE).matcher(code).find();
    }

    private static String partitionColumn(String table, AgentContext context) {
        if (table == null || context == null || context.getKnownTableSchemas() == null) {
            return null;
        }
        // Schema keys are compared by simple name, and the first match that has partition columns
        // wins.
        for (Map.Entry<String, AgentContext.TableSchema> e : context.getKnownTableSchemas().entrySet()) {
            AgentContext.TableSchema schema = e.getValue();
            if (schema != null && table.equals(simpleTableName(e.getKey()))
                    && schema.getPartitionColumns() != null && !schema.getPartitionColumns().isEmpty()) {
                // Only the first partition column is used.
                return schema.getPartitionColumns().get(0);
            }
        }
        return null;
    }
}

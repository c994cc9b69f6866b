/*
 * Substitutes ${ds} placeholders in SQL with a quoted yyyyMMdd date. The date is found in the goal
 * text, and yesterday's date is used when none is found. resolve returns the SQL unchanged and
 * marked resolved when it has no ${name} placeholder. If any other ${name} remains after
 * substitution, resolve returns the original SQL, not the partly substituted text, flagged
 * unresolved with the first leftover name.
 */
package com.mivelor.server.agent.core.execution;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves SQL templates with unresolved ${param} references.
 * Currently supports the date parameter ${ds}.
 */
public final class SqlTemplateResolver {

    private SqlTemplateResolver() {}

    public record ResolveResult(String sql, boolean resolved, String unresolvedParam) {}

    private static final Pattern TEMPLATE_PARAM = Pattern.compile("\\$\\{(\\w+)\\}");
    private static final Pattern QUOTED_DS = Pattern.compile("'\\$\\{ds\\}'");
    private static final Pattern BARE_DS = Pattern.compile("\\$\\{ds\\}");
    private static final Pattern FULL_DATE = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})");
    private static final Pattern COMPACT_DATE = Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})(\\d{2})(?!\\d)");
    private static final Pattern CN_DATE = Pattern.compile("(\\d{1,2})月(\\d{1,2})[日号]");

    public static ResolveResult resolve(String sql, String goal) {
        if (sql == null || !TEMPLATE_PARAM.matcher(sql).find()) {
            return new ResolveResult(sql, true, null);
        }

        String result = sql;
        String dsValue = resolveDs(goal);

        // The quoted form goes first. Otherwise the bare pass would also match inside '${ds}' and
        // produce doubled quotes.
        result = QUOTED_DS.matcher(result).replaceAll("'" + dsValue + "'");
        result = BARE_DS.matcher(result).replaceAll("'" + dsValue + "'");

        Matcher remaining = TEMPLATE_PARAM.matcher(result);
        if (remaining.find()) {
            return new ResolveResult(sql, false, remaining.group(1));
        }

        return new ResolveResult(result, true, null);
    }

    static String resolveDs(String goal) {
        String extracted = extractDateFromGoal(goal);
        if (extracted != null) {
            return extracted;
        }
        return defaultDs();
    }

    static String extractDateFromGoal(String goal) {
        if (goal == null || goal.isBlank()) {
            return null;
        }

        // The formats are tried in order: separated year-month-day, then eight compact digits,
        // then Chinese month-day. The first hit wins.
        Matcher full = FULL_DATE.matcher(goal);
        if (full.find()) {
            return formatDate(full.group(1), full.group(2), full.group(3));
        }

        Matcher compact = COMPACT_DATE.matcher(goal);
        // Only a standalone run of exactly eight digits that forms a real date is taken.
        while (compact.find()) {
            if (isRealDate(compact.group(1), compact.group(2), compact.group(3))) {
                return formatDate(compact.group(1), compact.group(2), compact.group(3));
            }
        }

        Matcher cn = CN_DATE.matcher(goal);
        if (cn.find()) {
            // A Chinese month-day has no year, so the current year in the system default zone is
            // assumed.
            int year = LocalDate.now().getYear();
            return formatDate(String.valueOf(year), cn.group(1), cn.group(2));
        }

        return null;
    }

    static String defaultDs() {
        // Yesterday is computed in the system default zone.
        return LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    private static boolean isRealDate(String year, String month, String day) {
        try {
            // LocalDate.of rejects month 13 or day 31 in a 30-day month with DateTimeException.
            // parseInt cannot fail because the groups are digits.
            LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    private static String formatDate(String year, String month, String day) {
        int y = Integer.parseInt(year);
        int m = Integer.parseInt(month);
        int d = Integer.parseInt(day);
        // Pads a single-digit month or day to two digits, so month 3 day 5 becomes 0305.
        return String.format("%04d%02d%02d", y, m, d);
    }
}

package com.mivelor.server.agent.sqlknowledge;

import org.springframework.stereotype.Component;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Moves the date literals of a saved SQL snippet to another day before it runs: today, yesterday
 * or a given date (the latest partition). Only literals compared with the snippet's partition
 * field are changed, or every compared date literal when the snippet names no field; each keeps
 * its format (yyyyMMdd or yyyy-MM-dd).
 */
@Component
public class SqlSnippetRewriter {

    /**
     * LATEST_PARTITION is treated as yesterday; no partition lookup happens in this class.
     */
    public enum RewriteMode { ORIGINAL, TODAY, YESTERDAY, LATEST_PARTITION }

    public static final class RewriteResult {
        private final String originalSql;
        private final String rewrittenSql;
        private final String rewriteReason;
        private final boolean wasRewritten;

        RewriteResult(String originalSql, String rewrittenSql, String rewriteReason) {
            this.originalSql = originalSql;
            this.rewrittenSql = rewrittenSql;
            // A result counts as rewritten only when the text differs. When no literal matched,
            // the reason is null even if one was given.
            this.wasRewritten = !rewrittenSql.equals(originalSql);
            this.rewriteReason = wasRewritten ? rewriteReason : null;
        }

        public String getOriginalSql() { return originalSql; }
        public String getRewrittenSql() { return rewrittenSql; }
        public String getRewriteReason() { return rewriteReason; }
        public boolean isWasRewritten() { return wasRewritten; }
    }

    /** "today", "yesterday", "latestPartition"; anything else (null included) runs the snippet as saved. */
    public static RewriteMode parseMode(String mode) {
        if (mode == null) return RewriteMode.ORIGINAL;
        // Case and underscores are ignored, so "LATEST_PARTITION" and "latestPartition" both
        // match.
        return switch (mode.trim().toLowerCase(Locale.ROOT).replace("_", "")) {
            case "today" -> RewriteMode.TODAY;
            case "yesterday" -> RewriteMode.YESTERDAY;
            case "latestpartition" -> RewriteMode.LATEST_PARTITION;
            default -> RewriteMode.ORIGINAL;
        };
    }

    public RewriteResult rewrite(String sql, RewriteMode mode, String partitionField) {
        return switch (mode == null ? RewriteMode.ORIGINAL : mode) {
            case TODAY -> rewriteWithDate(sql, partitionField, LocalDate.now(), "今天（" + LocalDate.now() + "）");
            case YESTERDAY, LATEST_PARTITION -> rewriteWithDate(sql, partitionField, LocalDate.now().minusDays(1),
                    "昨天（" + LocalDate.now().minusDays(1) + "）");
            case ORIGINAL -> new RewriteResult(sql, sql, null);
        };
    }

    public RewriteResult rewriteWithDate(String sql, String partitionField, LocalDate date, String reason) {
        // A blank field matches any identifier. A given field is quoted so that its characters
        // match literally.
        String field = partitionField == null || partitionField.isBlank()
                ? "[a-zA-Z_]\\w*" : Pattern.quote(partitionField.trim());
        // In a between clause the second literal is rewritten too, so both ends become the same
        // date.
        Pattern comparison = Pattern.compile("(\\b" + field + "(?:\\s*(?:=|>=|<=|>|<)|\\s+between)\\s*')(\\d{8}|\\d{4}-\\d{2}-\\d{2})(')"
                + "(?:(\\s+and\\s*')(\\d{8}|\\d{4}-\\d{2}-\\d{2})('))?",
                Pattern.CASE_INSENSITIVE);
        Matcher m = comparison.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // Groups 1 and 3 keep the column, operator and quotes unchanged; only the digits
            // change.
            String replacement = m.group(1) + formatLike(m.group(2), date) + m.group(3);
            if (m.group(5) != null) {
                replacement += m.group(4) + formatLike(m.group(5), date) + m.group(6);
            }
            // Quoted so the replacement text is inserted literally.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return new RewriteResult(sql, out.toString(), reason);
    }

    /** The date in the literal's own form: yyyyMMdd for an 8-digit literal, else yyyy-MM-dd. */
    private static String formatLike(String literal, LocalDate date) {
        return literal.length() == 8 ? date.format(DateTimeFormatter.BASIC_ISO_DATE) : date.toString();
    }
}

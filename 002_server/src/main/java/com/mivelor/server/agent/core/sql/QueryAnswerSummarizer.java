/*
 * Turns at most three result rows into one line, showing each row's first six columns as key=value
 * or plain values. Rows are joined with semicolons, and the method returns null when the result
 * cannot fit.
 */
package com.mivelor.server.agent.core.sql;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Turns a small query result into a one-line business answer ("total_amount=1200, orders=35").
 * Returns null when the result is empty or too large to state in a line.
 */
public final class QueryAnswerSummarizer {

    private static final int MAX_ROWS = 3;
    private static final int MAX_COLUMNS = 6;

    private QueryAnswerSummarizer() {
    }

    public static String summarize(String sql, List<?> rows, Integer rowCount) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        // The reported row count wins over the list size, so a list of 2 rows that reports
        // rowCount 40 is refused.
        int total = rowCount != null ? rowCount : rows.size();
        if (total > MAX_ROWS || rows.size() > MAX_ROWS) {
            return null;
        }
        String joined = rows.stream()
                .map(QueryAnswerSummarizer::rowText)
                .filter(s -> s != null && !s.isBlank())
                .collect(Collectors.joining("; "));
        return joined.isBlank() ? null : joined;
    }

    private static String rowText(Object row) {
        // A map row keeps its own iteration order, so a LinkedHashMap {a=1, b=2} gives "a=1, b=2",
        // and only the first six entries appear.
        if (row instanceof Map<?, ?> map) {
            return map.entrySet().stream()
                    .limit(MAX_COLUMNS)
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.joining(", "));
        }
        if (row instanceof List<?> cells) {
            return cells.stream().limit(MAX_COLUMNS).map(String::valueOf).collect(Collectors.joining(", "));
        }
        // Other objects use String.valueOf. A null row gives null, which the blank filter in
        // summarize drops.
        return row != null ? String.valueOf(row) : null;
    }
}

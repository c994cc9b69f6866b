/*
 * Builds and interprets a multi-window trend check for one metric column. validateParams and
 * buildQueries parse the same window list and end date. buildQueries then emits one SQL
 * aggregation that sums the metric over trailing day windows ending at the end date, counts the
 * distinct dates that carry a non-null metric, and derives daily-average ratios for every window
 * pair. computeResult re-parses the windows from the same arguments to read rows by the fixed
 * aliases, totals them across rows, and returns one trend finding plus an optional
 * dimension-dispersion finding. The class holds no mutable state, so the argument map is the only
 * link between query building and result interpretation.
 */
package com.mivelor.server.agent.core.evidence.modes;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.evidence.Finding;
import com.mivelor.server.agent.core.evidence.ModeHandler;
import com.mivelor.server.agent.core.evidence.ModeSpec;
import com.mivelor.server.agent.core.evidence.QuerySpec;
import com.mivelor.server.agent.core.evidence.SchemaInferenceHelper;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Multi-window trend analysis — daily-scale average comparison across arbitrary window sets.
 */
public class WindowMode implements ModeHandler {

    /**
     * Used when no windows argument is given at all; parseWindows turns it into the ascending
     * array 1, 7, 14, 30.
     */
    private static final String DEFAULT_WINDOWS = "1,7,14,30";
    /**
     * Caps the rows the SQL returns and is echoed in the scope text, so readers know grouped
     * results are only the top slice.
     */
    private static final int DIMENSION_LIMIT = 100;

    @Override
    public String mode() { return "window"; }

    @Override
    public ModeSpec spec() {
        // Declares metric and tables as required and supplies defaults for windows and
        // date_column; the "ds" default matches the fallback used in buildQueries.
        return ModeSpec.of(
                "window",
                "Multi-window trend analysis (default 1d/7d/14d/30d; positive integer day windows)",
                List.of("metric", "tables"),
                Map.of("windows", DEFAULT_WINDOWS, "date_column", "ds"),
                "Look at trend direction, short-term shifts, multi-window daily-average ratio comparison "
                + "(not for forecasting future values)"
        );
    }

    /**
     * Returns null when the arguments are usable, otherwise a user-facing message; window and
     * end-date parsing run here only for the exceptions they may throw.
     */
    @Override
    public String validateParams(Map<String, Object> argv, AgentContext context) {
        if (isBlank(argv.get("metric"))) return "Required: metric (metric column name)";
        if (isBlank(argv.get("tables"))) return "Required: tables (list of table names)";
        try {
            parseWindows(argv.get("windows"));
            parseEndDate(argv.get("end_date"));
            return null;
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> argv, AgentContext context) {
        // Validation is repeated so a caller that skips validateParams still gets an
        // IllegalArgumentException before any SQL text is assembled.
        String validationError = validateParams(argv, context);
        if (validationError != null) throw new IllegalArgumentException(validationError);

        String metric = str(argv.get("metric"));
        // Only one table is queried even though tables is a list.
        String table = firstTable(argv.get("tables"));
        String dateCol = strOr(argv.get("date_column"), "ds");
        int[] windows = parseWindows(argv.get("windows"));
        String dimensions = joinList(argv.get("dimensions"));
        LocalDate end = parseEndDate(argv.get("end_date"));
        // Date literals in the SQL must match how the date column is stored, so their format comes
        // from schema inference rather than from the form used to parse end_date.
        DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, context);
        String endDate = end.format(sqlFmt);
        // parseWindows returns a sorted array, so the last element is the longest window and the
        // outer WHERE range covers every shorter window.
        int maxWindow = windows[windows.length - 1];
        // Windows include the end date, so a w-day window starts w-1 days earlier; with windows
        // 1,7,30 the range starts 29 days before the end date, and the 1-day window is the end
        // date alone.
        String maxStart = end.minusDays(maxWindow - 1L).format(sqlFmt);
        boolean grouped = dimensions != null && !dimensions.isBlank();
        List<String> rawCols = new ArrayList<>();
        List<String> outputCols = new ArrayList<>();
        List<String> expectedCols = new ArrayList<>();

        // The dimensions string goes verbatim into the select list and GROUP BY, while
        // expectedCols receives the individual trimmed names as separate result columns.
        if (grouped) {
            rawCols.add(dimensions);
            outputCols.add(dimensions);
            expectedCols.addAll(Arrays.stream(dimensions.split(",")).map(String::trim).toList());
        }
        for (int w : windows) {
            // Each window gets a conditional SUM and a coverage count of distinct dates with a
            // non-null metric, so a window is fully covered only when that count equals w.
            String predicate = String.format("%s BETWEEN '%s' AND '%s'", dateCol,
                    end.minusDays(w - 1L).format(sqlFmt), endDate);
            rawCols.add(String.format(
                    "SUM(CASE WHEN %s THEN %s ELSE 0 END) AS %s", predicate, metric, metricColumn(w)));
            rawCols.add(String.format(
                    "COUNT(DISTINCT CASE WHEN %s AND (%s) IS NOT NULL THEN %s END) AS %s",
                    predicate, metric, dateCol, coverageColumn(w)));
            outputCols.add(metricColumn(w));
            expectedCols.add(metricColumn(w));
        }
        // Ratios are emitted for every (shorter, longer) pair, not just neighbours, so windows
        // 1,7,30 yield 1/7, 1/30 and 7/30.
        for (int i = 0; i < windows.length - 1; i++) {
            for (int j = i + 1; j < windows.length; j++) {
                int sw = windows[i];
                int lw = windows[j];
                String ratioCol = ratioColumn(sw, lw);
                // Computes (m_sw / sw) / (m_lw / lw) as m_sw * lw / m_lw / sw, and yields NULL
                // unless both windows are fully covered, or when the longer total is zero; e.g.
                // sw=7 with total 140 and lw=30 with total 300 gives 140*30/300/7 = 2.0.
                outputCols.add(String.format(
                        "CASE WHEN %s = %d AND %s = %d THEN ROUND(%s * %d.0 / NULLIF(%s, 0) / %d.0, 4) END AS %s",
                        coverageColumn(sw), sw, coverageColumn(lw), lw, metricColumn(sw), lw,
                        metricColumn(lw), sw, ratioCol));
                expectedCols.add(ratioCol);
            }
        }
        for (int w : windows) {
            outputCols.add(coverageColumn(w));
            expectedCols.add(coverageColumn(w));
        }
        rawCols.add("COUNT(1) AS row_cnt");
        outputCols.add("row_cnt");
        expectedCols.add("row_cnt");
        // The CTE aggregates and the outer select adds the ratio expressions over its aliases.
        // HAVING drops groups with no in-range rows; without GROUP BY it also removes the single
        // all-zero row an empty range would produce, leaving an empty result. Rows are ordered by
        // the longest window's total and cut at DIMENSION_LIMIT.
        String sql = String.format("""
                WITH raw AS (
                  SELECT %s
                  FROM %s
                  WHERE %s BETWEEN '%s' AND '%s'
                %s  HAVING COUNT(CASE WHEN %s BETWEEN '%s' AND '%s' THEN 1 END) > 0
                )
                SELECT %s
                FROM raw
                ORDER BY %s DESC
                LIMIT %d;""",
                String.join(",\n    ", rawCols), table,
                dateCol, maxStart, endDate,
                grouped ? "  GROUP BY " + dimensions + "\n" : "",
                dateCol, maxStart, endDate,
                String.join(",\n  ", outputCols),
                metricColumn(maxWindow), DIMENSION_LIMIT);

        return List.of(QuerySpec.agg("Q1", "Multi-window trend aggregation", sql, expectedCols));
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> queryResults,
                                       Map<String, Object> argv) {
        // An empty result, including the case where HAVING removed the only row, yields a
        // low-confidence "No data" finding.
        if (queryResults.isEmpty() || queryResults.get(0).isEmpty())
            return List.of(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "No data", "Query returned empty result", 0.5, "Q1", Map.of()));

        // Windows are re-parsed from the same arguments so the aliases read here match those built
        // into the SQL.
        int[] windows = parseWindows(argv.get("windows"));

        List<Map<String, Object>> rows = queryResults.get(0);
        // Treated as grouped when dimensions were requested or more than one row came back, so the
        // scope caveat applies whenever totals span several groups.
        boolean grouped = joinList(argv.get("dimensions")) != null || rows.size() > 1;
        String scope = grouped ? "returned_dimensions" : "queried_range";
        String scopeText = grouped
                ? String.format("Returned %d dimension groups only (limit %d, ordered by %dd total); "
                        + "not a global conclusion. ", rows.size(), DIMENSION_LIMIT,
                        windows[windows.length - 1])
                : "Queried date range only. ";
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("windows", Arrays.stream(windows).boxed().toList());
        context.put("scope", scope);
        context.put("returned_rows", rows.size());
        if (grouped) {
            context.put("dimension_limit", DIMENSION_LIMIT);
        }
        context.put("caveat", scopeText + "Observed-date coverage does not prove partition "
                + "completeness; nested-window ratios are descriptive, not forecasts or a measured "
                + "acceleration rate.");

        double[] windowTotals = new double[windows.length];
        boolean coverageComplete = true;
        // Each window's metric is summed over all returned rows; context stores that sum and the
        // smallest coverage seen on any row, with missing coverage counted as zero days.
        for (int i = 0; i < windows.length; i++) {
            int w = windows[i];
            double sum = 0.0;
            double minCoveredDays = w;
            for (Map<String, Object> row : rows) {
                Double metric = numericValue(row.get(metricColumn(w)));
                Double coveredDays = numericValue(row.get(coverageColumn(w)));
                if (metric != null) {
                    sum += metric;
                }
                // Coverage is complete only if every row has a finite metric and exactly w covered
                // days in every window; one short group marks the whole result incomplete.
                if (metric == null || coveredDays == null || coveredDays != (double) w) {
                    coverageComplete = false;
                }
                minCoveredDays = Math.min(minCoveredDays,
                        coveredDays == null ? 0.0 : coveredDays);
            }
            windowTotals[i] = sum;
            context.put(metricColumn(w), sum);
            context.put(coverageColumn(w), minCoveredDays);
        }
        context.put("coverage_complete", coverageComplete);

        if (!coverageComplete) {
            return List.of(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "Insufficient window coverage",
                    scopeText + "Missing/unknown metric-day coverage: only returned partial totals are "
                            + "reported; no trend or acceleration is inferred.",
                    0.3, "Q1", context));
        }
        // With one window there is no pair to compare, so only its total is reported.
        if (windows.length == 1) {
            return List.of(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "Single-window summary",
                    scopeText + String.format("%dd total=%.2f; one window cannot establish a ratio, "
                            + "trend or acceleration.", windows[0], windowTotals[0]), 0.5, "Q1", context));
        }

        // Compare daily averages, not raw window totals, so windows of different lengths
        // have a comparable scale.
        double[] dailyRatios = new double[windows.length - 1];
        List<String> comparisonParts = new ArrayList<>();
        boolean ratiosDefined = true;
        // Every pair is checked, but only adjacent pairs (j == i+1) land in dailyRatios, while all
        // pairs go into context and the text; e.g. windows 1,7 with totals 20 and 70 give
        // (20/1)/(70/7) = 2.0.
        for (int i = 0; i < dailyRatios.length; i++) {
            for (int j = i + 1; j < windows.length; j++) {
                // A negative shorter total or a non-positive longer total leaves that pair
                // undefined; the loop continues, but the result then falls back to the
                // ratios-unavailable finding.
                if (windowTotals[i] < 0.0 || windowTotals[j] <= 0.0) {
                    ratiosDefined = false;
                    continue;
                }
                double ratio = (windowTotals[i] / windows[i]) / (windowTotals[j] / windows[j]);
                if (j == i + 1) {
                    dailyRatios[i] = ratio;
                }
                context.put(ratioColumn(windows[i], windows[j]), ratio);
                comparisonParts.add(String.format("%dd/%dd daily-average ratio=%.2f",
                        windows[i], windows[j], ratio));
            }
        }
        if (!ratiosDefined) {
            return List.of(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "Window ratios unavailable",
                    scopeText + "Non-positive comparison totals or negative metrics do not support "
                            + "ratio-based trend classification.",
                    0.4, "Q1", context));
        }

        // Descriptive labels only; a third window is not treated as a measured second
        // derivative or acceleration rate.
        boolean allIncreasing = dailyRatios.length >= 2
                && dailyRatios[0] > 1.3
                && Arrays.stream(dailyRatios).skip(1).allMatch(r -> r > 1.10);

        // Rules are checked in order and the first match wins. The rising label needs at least
        // three windows, a first adjacent ratio above 1.3 and all later ones above 1.10; e.g.
        // ratios 1.5, 1.2, 1.15 give confidence min(0.95, 0.7 + 0.5*0.3) = 0.85.
        String title;
        Finding.Severity severity;
        double confidence;

        if (allIncreasing) {
            title = "Higher daily averages in shorter windows";
            severity = Finding.Severity.WARNING;
            confidence = Math.min(0.95, 0.7 + (dailyRatios[0] - 1.0) * 0.3);
        } else if (dailyRatios[0] < 0.5) {
            title = "Low shortest-window daily average";
            severity = Finding.Severity.CRITICAL;
            confidence = 0.9;
        } else if (dailyRatios.length > 1 && Arrays.stream(dailyRatios).skip(1).allMatch(r -> r < 0.7)) {
            title = "Lower intermediate-window daily averages";
            severity = Finding.Severity.WARNING;
            confidence = 0.8;
        } else if (Arrays.stream(dailyRatios).allMatch(r -> r >= 0.7 && r <= 1.3)) {
            title = "Similar adjacent-window daily averages";
            severity = Finding.Severity.POSITIVE;
            confidence = 0.75;
        } else {
            title = "Window average shift";
            severity = Finding.Severity.INFO;
            confidence = 0.6;
        }

        List<Finding> findings = new ArrayList<>();
        String invariantLabel = grouped ? title + " (returned dimensions only)" : title;
        findings.add(new Finding("F1", Finding.FindingType.TREND, severity, invariantLabel,
                scopeText + String.join(", ", comparisonParts)
                        + (windows.length == 2
                        ? "; two windows do not establish acceleration."
                        : "; descriptive multi-window comparison."),
                confidence, "Q1", context));

        // Dimension-shift hint: scan returned dimension groups only. Because SQL is limited
        // and ordered by the longest window's metric, do not treat this as a global test.
        if (grouped && rows.size() > 5) {
            // Uses the two shortest windows; at least two exist here because single-window input
            // returned earlier. Per-row ratios use the same daily-average formula, and undefined
            // rows become NaN and are filtered out.
            int sw = windows[0];
            int lw = windows[1];
            double[] dimRatios = rows.stream().mapToDouble(r -> {
                double shortTotal = toDouble(r.get(metricColumn(sw)));
                double longTotal = toDouble(r.get(metricColumn(lw)));
                if (shortTotal < 0.0 || longTotal <= 0.0) {
                    return Double.NaN;
                }
                return (shortTotal / sw) / (longTotal / lw);
            }).filter(Double::isFinite).toArray();
            // At least six finite ratios are required before dispersion is measured.
            if (dimRatios.length > 5) {
                double mean = Arrays.stream(dimRatios).average().orElse(1.0);
                // Population standard deviation over returned rows; a spread of zero means every
                // ratio equals the mean, so the outlier test is skipped.
                double std = Math.sqrt(Arrays.stream(dimRatios).map(r -> (r - mean) * (r - mean))
                        .average().orElse(0));
                if (std > 0) {
                    // A row is an outlier when its ratio lies more than three standard deviations
                    // from the mean of the returned rows.
                    long outliers = Arrays.stream(dimRatios)
                            .filter(r -> Math.abs(r - mean) > 3 * std).count();
                    if (outliers > 0) {
                        findings.add(new Finding("F2", Finding.FindingType.ANOMALY, Finding.Severity.WARNING,
                                String.format("Returned-dimension ratio deviation: %d groups beyond 3σ", outliers),
                                scopeText + String.format("%s: mean=%.2f, std=%.2f, outliers=%d/%d; "
                                        + "descriptive returned-group dispersion, not a global anomaly test",
                                        ratioColumn(sw, lw), mean, std, outliers, dimRatios.length),
                                0.7, "Q1", Map.of("mean", mean, "std", std, "outlierCount", outliers,
                                        "scope", scope, "ratio_column", ratioColumn(sw, lw))));
                    }
                }
            }
        }

        return findings;
    }

    /**
     * Returns distinct positive day counts in ascending order; the TreeSet sorts and removes
     * duplicates, so "30,7,7" becomes 7, 30. Splitting with limit -1 keeps empty trailing parts,
     * so "1,7," fails on its empty entry instead of ignoring it.
     */
    private int[] parseWindows(Object windowsArg) {
        String windowsStr = windowsArg == null ? DEFAULT_WINDOWS : joinList(windowsArg);
        String invalid = "Unsupported windows: provide one or more positive integer day "
                + "counts (CSV or list); no SQL will run";
        if (windowsStr == null || windowsStr.isBlank()) {
            throw new IllegalArgumentException(invalid);
        }
        SortedSet<Integer> windows = new TreeSet<>();
        for (String part : windowsStr.split(",", -1)) {
            try {
                int window = Integer.parseInt(part.trim());
                if (window < 1) {
                    throw new IllegalArgumentException(invalid);
                }
                windows.add(window);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(invalid);
            }
        }
        return windows.stream().mapToInt(Integer::intValue).toArray();
    }

    private LocalDate parseEndDate(Object endDateArg) {
        // A missing end_date falls back to yesterday(). A hyphen selects yyyy-MM-dd parsing,
        // otherwise compact yyyyMMdd; parse failures are DateTimeExceptions and become
        // IllegalArgumentException for validateParams to report.
        String endDate = strOr(endDateArg, yesterday());
        try {
            return LocalDate.parse(endDate, endDate.contains("-")
                    ? DateTimeFormatter.ISO_LOCAL_DATE : DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeException ex) {
            throw new IllegalArgumentException("Unsupported end_date: expected a valid "
                    + "yyyyMMdd or yyyy-MM-dd date; no SQL will run");
        }
    }

    // Output aliases never depend on metric/dimension names.
    private static String metricColumn(int window) {
        // Window 7 gives "m_7d"; the SQL and computeResult both rely on these aliases.
        return "m_" + window + "d";
    }

    private static String coverageColumn(int window) {
        return "covered_days_" + window + "d";
    }

    private static String ratioColumn(int shorterWindow, int longerWindow) {
        return "ratio_" + shorterWindow + "d_" + longerWindow + "d";
    }

    /**
     * Accepts numbers or numeric strings; null turns into the text "null" and fails parsing, and
     * NaN or infinite values also return null, so callers treat all of these as missing.
     */
    private static Double numericValue(Object value) {
        try {
            double numeric = value instanceof Number number
                    ? number.doubleValue() : Double.parseDouble(String.valueOf(value));
            return Double.isFinite(numeric) ? numeric : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}

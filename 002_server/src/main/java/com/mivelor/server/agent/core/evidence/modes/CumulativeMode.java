/*
 * Measures how much of a value column falls at or below a series of thresholds and checks whether
 * a target share is reached. buildQueries emits one query, Q1, over an eight-day window. Q1 counts
 * all rows, counts rows at or below each threshold into cnt_le_<n> columns and adds the average
 * and maximum, optionally grouped by dimension columns. computeResult sums those counts over every
 * returned row, divides by the total and reports the first threshold whose cumulative share
 * reaches the target, as one finding, F1. Both methods call getThresholds on the arguments, so the
 * columns built and read line up only when the thresholds argument is the same for both calls.
 */
package com.mivelor.server.agent.core.evidence.modes;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.evidence.Finding;
import com.mivelor.server.agent.core.evidence.ModeHandler;
import com.mivelor.server.agent.core.evidence.ModeSpec;
import com.mivelor.server.agent.core.evidence.QuerySpec;
import com.mivelor.server.agent.core.evidence.SchemaInferenceHelper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * cumulative mode -- cumulative distribution / SLA compliance rate.
 *
 * Applicable when analyzing the distribution of response times, value ranges, etc.
 */
public class CumulativeMode implements ModeHandler {

    @Override public String mode() { return "cumulative"; }

    @Override
    public ModeSpec spec() {
        // These thresholds and this target are the same values getThresholds and computeResult
        // fall back to.
        return ModeSpec.of("cumulative", "Cumulative distribution / SLA compliance rate",
                List.of("tables", "value_column"),
                Map.of("thresholds", List.of(1, 2, 3, 5, 7, 10, 15, 30),
                        "target", 0.95),
                "Compute the cumulative distribution function (CDF) or SLA compliance rate (e.g. P95 latency, compliance ratio)");
    }

    @Override
    public String validateParams(Map<String, Object> args, AgentContext ctx) {
        // null is returned only when both the table and the value column are present.
        if (isBlank(args.get("tables"))) return "Required: tables (table name)";
        if (isBlank(args.get("value_column"))) return "Required: value_column (value column name)";
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> args, AgentContext ctx) {
        String table = firstTable(args.get("tables"));
        String valueCol = str(args.get("value_column"));
        String dateCol = strOr(args.get("date_column"), "ds");
        String endDate = strOr(args.get("end_date"), yesterday());
        String dimensions = joinList(args.get("dimensions"));
        List<Number> thresholds = getThresholds(args);

        // Dimension columns lead the select list, with a trailing comma so the count columns can
        // follow directly; when dimensions is null the query has no GROUP BY and aggregates into a
        // single row.
        String groupBy = dimensions != null ? dimensions + "," : "";
        StringBuilder caseCols = new StringBuilder();
        caseCols.append("  COUNT(1) AS total_cnt,\n");
        List<String> expectedCols = new ArrayList<>(); expectedCols.add("total_cnt");
        for (Number t : thresholds) {
            // The alias uses the integer part while the condition uses the threshold as given, so
            // 2.5 yields column cnt_le_2 compared against <= 2.5.
            String colName = "cnt_le_" + t.intValue();
            // Each row is counted under every threshold it does not exceed, so the counts are
            // cumulative: a value of 3 lands in cnt_le_3, cnt_le_5 and every larger threshold.
            caseCols.append(String.format("  SUM(CASE WHEN %s <= %s THEN 1 ELSE 0 END) AS %s,\n",
                    valueCol, t, colName));
            expectedCols.add(colName);
        }

        LocalDate end = SchemaInferenceHelper.parseDate(endDate);
        DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
        endDate = end.format(sqlFmt);
        // Start is seven days before the end and BETWEEN is inclusive, giving eight calendar days;
        // both bounds use the format resolved for the date column.
        String startDate = end.minusDays(7).format(sqlFmt);
        // With no dimensions both the select prefix and the GROUP BY clause are empty strings;
        // LIMIT 100 caps the number of dimension groups returned.
        String sql = String.format("""
                SELECT %s
                %s  ROUND(AVG(%s), 4) AS avg_val,
                  ROUND(MAX(%s), 4) AS max_val
                FROM %s
                WHERE %s BETWEEN '%s' AND '%s'
                %sLIMIT 100;""", groupBy, caseCols, valueCol, valueCol,
                table, dateCol, startDate, endDate, dimensions != null ? "GROUP BY " + dimensions + "\n" : "");

        expectedCols.addAll(List.of("avg_val", "max_val"));
        return List.of(QuerySpec.agg("Q1", "Cumulative distribution bucketing", sql, expectedCols));
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> queryResults, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        if (queryResults.isEmpty() || queryResults.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.QUALITY, Finding.Severity.INFO,
                    "No data", "Query returned empty", 0.5, "Q1", Map.of()));
            return findings;
        }

        List<Number> thresholds = getThresholds(args);
        Map<String, Double> row = new LinkedHashMap<>();
        // Merging sums counts over all dimension groups, so the result is one overall distribution
        // regardless of grouping.
        for (Map<String, Object> r : queryResults.get(0)) {
            row.merge("total_cnt", toDouble(r.get("total_cnt")), Double::sum);
            for (Number t : thresholds) {
                String key = "cnt_le_" + t.intValue();
                row.merge(key, toDouble(r.get(key)), Double::sum);
            }
        }
        double total = toDouble(row.get("total_cnt"));
        // Guards the division below; a zero total ends with an INFO finding instead of NaN shares.
        if (total <= 0) {
            findings.add(new Finding("F1", Finding.FindingType.QUALITY, Finding.Severity.INFO,
                    "Zero sample", "total_cnt=0", 0.5, "Q1", Map.of()));
            return findings;
        }

        double target = doubleOr(args.get("target"), 0.95);
        Number targetThreshold = null; double targetPct = 0;
        Map<String, Double> distribution = new LinkedHashMap<>();

        // Thresholds are scanned in list order and only the first reaching the target is kept, so
        // an ascending list yields the smallest qualifying threshold. Example: with a total of
        // 200, cnt_le_5 = 180 gives 0.90 and cnt_le_7 = 192 gives 0.96, so with target 0.95 the
        // threshold is 7.
        for (Number t : thresholds) {
            double cnt = toDouble(row.get("cnt_le_" + t.intValue()));
            double pct = cnt / total;
            // Keys use the threshold's own text, for example "<=5".
            distribution.put("<=" + t, pct);
            if (targetThreshold == null && pct >= target) {
                targetThreshold = t; targetPct = pct;
            }
        }

        if (targetThreshold != null) {
            findings.add(new Finding("F1", Finding.FindingType.QUALITY, Finding.Severity.POSITIVE,
                    String.format("P%.0f met: %.0f%% of data <= %s", target * 100, targetPct * 100, targetThreshold),
                    String.format("Target SLA=%.0f%%, compliance threshold=%s", target * 100, targetThreshold),
                    0.9, "Q1", Map.of("targetThreshold", targetThreshold, "distribution", distribution)));
        } else {
            // After the loop lastPct holds the share for the last threshold in the list, reported
            // as the maximum coverage; with an ascending list it is the highest share.
            double lastPct = 0;
            for (Number t : thresholds) lastPct = toDouble(row.get("cnt_le_" + t.intValue())) / total;
            findings.add(new Finding("F1", Finding.FindingType.QUALITY, Finding.Severity.WARNING,
                    String.format("SLA not met: max threshold (%s) covers only %.0f%% (target %.0f%%)",
                            thresholds.get(thresholds.size() - 1), lastPct * 100, target * 100),
                    "Consider widening the threshold range or checking the long-tail distribution", 0.85, "Q1",
                    Map.of("maxCoverage", lastPct, "distribution", distribution)));
        }
        return findings;
    }

    /**
     * A non-empty list argument is used as given; a missing, empty or non-list value falls back to
     * the default eight thresholds.
     */
    private List<Number> getThresholds(Map<String, Object> args) {
        Object t = args.get("thresholds");
        if (t instanceof List && !((List<?>) t).isEmpty()) return (List<Number>) t;
        return List.of(1, 2, 3, 5, 7, 10, 15, 30);
    }
}

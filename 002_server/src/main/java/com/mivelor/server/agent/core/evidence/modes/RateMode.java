/*
 * Flags ratio metrics whose raw rate is unreliable because of small samples. buildQueries turns
 * the numerator, denominator, table and optional dimensions into one aggregate query Q1 that keeps
 * only groups with enough denominator. computeResult reads Q1's rows back by their num_total and
 * denom_total aliases and compares each row's raw rate with its Wilson score lower bound. The
 * number of rows whose relative gap exceeds 20% decides between one warning finding and one
 * positive finding.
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
import java.util.List;
import java.util.Map;

/**
 * evidence_build mode: rate.
 *
 * Wilson Score rate smoothing — detects small-sample conversion rate misjudgment.
 * Compares the raw rate with the Wilson lower bound to flag divergence.
 */
public class RateMode implements ModeHandler {

    /**
     * Two-sided 95% normal quantile; computeResult passes this fixed value for every row.
     */
    private static final double DEFAULT_Z = 1.96; // 95% confidence

    @Override
    public String mode() { return "rate"; }

    @Override
    public ModeSpec spec() {
        return ModeSpec.of("rate",
                "Wilson rate smoothing (small-sample misjudgment detection)",
                List.of("numerator", "denominator", "tables"),
                Map.of("min_denominator", 30, "confidence", 0.95),
                "Analyze ratio metrics (conversion rate/pass rate, etc.) and smooth small-sample bias with Wilson intervals");
    }

    @Override
    public String validateParams(Map<String, Object> args, AgentContext ctx) {
        // Checks run in this order and return the message for the first missing argument; null
        // means the arguments are accepted.
        if (isBlank(args.get("numerator"))) return "Required: numerator (numerator column name)";
        if (isBlank(args.get("denominator"))) return "Required: denominator (denominator column name)";
        if (isBlank(args.get("tables"))) return "Required: tables (table name)";
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> args, AgentContext ctx) {
        String numerator = str(args.get("numerator"));
        String denominator = str(args.get("denominator"));
        String table = firstTable(args.get("tables"));
        String dimensions = joinList(args.get("dimensions"));
        // The HAVING clause drops groups whose summed denominator is below this value (default
        // 30).
        int minDenom = intOr(args.get("min_denominator"), 30);
        String dateCol = strOr(args.get("date_column"), "ds");
        String endDate = strOr(args.get("end_date"), null);

        // Without dimensions the query groups by the constant 1, which gives one overall row; with
        // dimensions, the trailing comma in selectDims joins the dimension columns to the SUM
        // columns.
        String groupBy = dimensions != null ? dimensions : "1";
        String selectDims = dimensions != null ? dimensions + "," : "";

        String whereClause;
        if (endDate != null) {
            // 最近7天（使用日期格式检测）
            LocalDate end = SchemaInferenceHelper.parseDate(endDate);
            // Both window ends use the layout resolved for the date column so they compare with
            // the stored values; BETWEEN keeps both the end date and the date seven days before
            // it.
            DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
            whereClause = String.format("%s BETWEEN '%s' AND '%s'", dateCol,
                    end.minusDays(7).format(sqlFmt), end.format(sqlFmt));
        } else {
            // 无截止日期：从2020-01-01起
            DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
            whereClause = dateCol + " >= '" + LocalDate.of(2020, 1, 1).format(sqlFmt) + "'";
        }

        String sql = String.format("""
                SELECT %s
                  SUM(%s) AS num_total,
                  SUM(%s) AS denom_total,
                  ROUND(SUM(%s) * 1.0 / NULLIF(SUM(%s), 0), 6) AS raw_rate
                FROM %s
                WHERE %s
                GROUP BY %s
                HAVING SUM(%s) >= %d
                ORDER BY denom_total DESC
                LIMIT 100;""", selectDims, numerator, denominator, numerator, denominator,
                table, whereClause, groupBy, denominator, minDenom);

        return List.of(QuerySpec.agg("Q1", "Wilson rate count aggregation", sql,
                List.of("num_total", "denom_total", "raw_rate")));
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> qr, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        // Empty results, such as when every group fails the HAVING threshold, give one
        // informational finding.
        if (qr.isEmpty() || qr.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, Finding.Severity.INFO,
                    "No data", "Insufficient sample or empty table", 0.5, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = qr.get(0);
        int smallSampleCount = 0;
        int totalRows = rows.size();
        double maxGap = 0;
        String maxGapDim = "";

        for (Map<String, Object> row : rows) {
            double num = toDouble(row.get("num_total"));
            double denom = toDouble(row.get("denom_total"));

            // Skipped rows still count in totalRows, which lowers the flagged ratio.
            if (denom <= 0) continue;
            double rawRate = num / denom;
            double wilsonLower = wilsonLowerBound(num, denom, DEFAULT_Z);
            // The 0.001 floor avoids dividing by zero when num is 0. Example: 5 of 10 gives a raw
            // rate of 0.5 and a lower bound of about 0.237, so the gap is about 0.53 and the row
            // is flagged.
            double gap = Math.abs(rawRate - wilsonLower) / Math.max(rawRate, 0.001);

            if (gap > 0.2) { // 原始率比Wilson下界高20%以上，小样本偏差
                smallSampleCount++;
                if (gap > maxGap) {
                    maxGap = gap;
                    maxGapDim = row.toString().substring(0, Math.min(row.toString().length(), 80));
                }
            }
        }

        // F1: small-sample bias
        if (smallSampleCount > 0) {
            // Confidence rises with the flagged share: 3 flagged of 10 rows gives 0.6 + 0.3 × 0.3
            // = 0.69.
            double ratio = (double) smallSampleCount / totalRows;
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, Finding.Severity.WARNING,
                    String.format("Small-sample misleading: %d/%d dimensions with Wilson deviation >20%%", smallSampleCount, totalRows),
                    String.format("Max deviation=%.1f%%, the raw rates for these dimensions are unreliable — refer to the Wilson lower bound", maxGap * 100),
                    Math.min(0.95, 0.6 + ratio * 0.3), "Q1",
                    Map.of("smallSampleCount", smallSampleCount, "totalRows", totalRows,
                            "maxGap", maxGap)));
        } else {
            // This branch is also reached when every row was skipped for a non-positive
            // denominator.
            findings.add(new Finding("F1", Finding.FindingType.PATTERN, Finding.Severity.POSITIVE,
                    "Sufficient sample",
                    String.format("All %d dimensions have Wilson deviation <20%% — raw rates are trustworthy", totalRows),
                    0.85, "Q1", Map.of("totalRows", totalRows)));
        }

        return findings;
    }

    /** Wilson score interval lower bound */
    static double wilsonLowerBound(double successes, double total, double z) {
        // Computes (p + z²/2n − z·sqrt(p(1−p)/n + z²/4n²)) / (1 + z²/n), returns 0 for a
        // non-positive total and clamps the result at 0. For 5 of 10 with z 1.96: centre 0.692,
        // interval 0.365, denominator 1.384, result about 0.237.
        if (total <= 0) return 0;
        double p = successes / total;
        double z2 = z * z;
        double denominator = 1 + z2 / total;
        double centre = p + z2 / (2 * total);
        double interval = z * Math.sqrt((p * (1 - p) + z2 / (4 * total)) / total);
        return Math.max(0, (centre - interval) / denominator);
    }

}

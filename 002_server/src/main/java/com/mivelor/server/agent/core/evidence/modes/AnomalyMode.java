/*
 * Implements the anomaly evidence mode. validateParams checks the metric, the table and the
 * baseline length, and buildQueries turns the same arguments into one SQL query that sums the
 * metric per day over the lookback window and adds window statistics. computeResult then scores
 * each returned day with up to three votes: a global Z-score, the IQR fences and the change from
 * the previous day. A day is reported when its votes reach min_vote. Every finding cites the
 * single query by its label Q1, and the fallback values used in all three calls match the defaults
 * advertised in spec().
 */
package com.mivelor.server.agent.core.evidence.modes;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.evidence.AnomalyStatistics;
import com.mivelor.server.agent.core.evidence.Finding;
import com.mivelor.server.agent.core.evidence.ModeHandler;
import com.mivelor.server.agent.core.evidence.ModeSpec;
import com.mivelor.server.agent.core.evidence.QuerySpec;
import com.mivelor.server.agent.core.evidence.SchemaInferenceHelper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * anomaly mode -- multi-method voting anomaly detection.
 * <p>
 * Uses Z-Score + IQR + period-over-period spike, three lightweight statistical methods,
 * anomaly confirmed when >=2 methods flag it.
 * <p>
 * Applicable: given a time range, determine whether each day's data is anomalous.
 * Does not determine overall trend and does not forecast future values.
 */
public class AnomalyMode implements ModeHandler {

    @Override
    public String mode() {
        return "anomaly";
    }

    @Override
    public ModeSpec spec() {
        // The defaults listed here mirror the fallbacks hard-coded in validateParams, buildQueries
        // and computeResult, so changing only one place lets the advertised values and the applied
        // values differ.
        return ModeSpec.of("anomaly",
                "Multi-method anomaly detection (Z-Score + IQR + period-over-period spike voting; confirmed only when >=2 methods flag it)",
                List.of("metric", "tables"),
                Map.of(
                        "date_column", "ds",
                        "lookback_days", 30,
                        "z_threshold", 2.5,
                        "change_threshold", 0.5,
                        "min_vote", 2
                ),
                "Detect anomaly points/spikes in a time series (not overall trend, not forecasting future values)");
    }

    @Override
    public String validateParams(Map<String, Object> args, AgentContext ctx) {
        // A non-null return is the rejection message, and reaching the final null means the
        // arguments passed.
        if (isBlank(args.get("metric"))) return "Required: metric (target metric column to check)";
        if (isBlank(args.get("tables"))) return "Required: tables (data tables)";
        int lookback = intOr(args.get("lookback_days"), 30);
        // An omitted lookback falls back to 30, as in buildQueries, so it passes. Seven days
        // matches the minimum row count computeResult needs before voting, although days missing
        // from the table can still leave fewer rows.
        if (lookback < 7) return "lookback_days must be at least 7 days to establish a baseline";
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> args, AgentContext ctx) {
        String metric = str(args.get("metric"));
        String table = firstTable(args.get("tables"));
        String dateCol = strOr(args.get("date_column"), "ds");
        int lookback = intOr(args.get("lookback_days"), 30);

        // The window ends at end_date, or at yesterday when that is absent, and starts lookback
        // days earlier. BETWEEN includes both ends, so a lookback of 30 spans 31 calendar days.
        LocalDate end = SchemaInferenceHelper.parseDate(strOr(args.get("end_date"), yesterday()));
        // Both bounds are formatted with the pattern resolved for this column and context before
        // they are placed into the SQL text.
        DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
        String startDate = end.minusDays(lookback).format(sqlFmt);
        String endDate = end.format(sqlFmt);

        // Dimensions are aggregated away so the votes run on a single daily series
        String sql = String.format("""
                WITH daily AS (
                  SELECT %s AS ds_val, SUM(%s) AS metric_val
                  FROM %s
                  WHERE %s BETWEEN '%s' AND '%s'
                  GROUP BY %s
                )
                SELECT ds_val, metric_val,
                  LAG(metric_val, 1) OVER (ORDER BY ds_val) AS prev_val,
                  AVG(metric_val) OVER () AS global_mean,
                  STDDEV(metric_val) OVER () AS global_std
                FROM daily
                ORDER BY ds_val
                LIMIT %d;""",
                dateCol, metric, table,
                dateCol, startDate, endDate,
                dateCol,
                lookback + 5);

        // The window functions repeat the global mean and standard deviation on every row. LIMIT
        // lookback + 5 leaves slack above the lookback + 1 days the range holds, e.g. 35 against
        // 31 by default.
        return List.of(QuerySpec.agg("Q1",
                "Anomaly-detection baseline series (daily granularity + statistics + period-over-period)", sql,
                List.of("ds_val", "metric_val", "prev_val", "global_mean", "global_std")));
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> queryResults, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        // No result set, or fewer than 7 daily rows, yields a single low-confidence INFO finding
        // instead of statistics built on too small a sample.
        if (queryResults.isEmpty() || queryResults.get(0).size() < 7) {
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, Finding.Severity.INFO,
                    "Insufficient data", "At least 7 days of data are required to establish a statistical baseline",
                    0.3, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = queryResults.get(0);
        double zThreshold = doubleOr(args.get("z_threshold"), 2.5);
        double changeThreshold = doubleOr(args.get("change_threshold"), 0.5);
        int minVote = intOr(args.get("min_vote"), 2);

        // Reading these from the first row is enough because OVER () gives every row the same mean
        // and standard deviation.
        double globalMean = toDouble(rows.get(0).get("global_mean"));
        double globalStd = toDouble(rows.get(0).get("global_std"));

        // Compute IQR
        double[] allValues = rows.stream()
                .mapToDouble(r -> toDouble(r.get("metric_val"))).sorted().toArray();
        // Example: q1 = 90 and q3 = 110 give iqr = 20 and fences at 60 and 140. percentile relies
        // on the ascending order produced just above.
        double q1 = percentile(allValues, 25);
        double q3 = percentile(allValues, 75);
        double iqr = q3 - q1;
        double lowerFence = q1 - 1.5 * iqr;
        double upperFence = q3 + 1.5 * iqr;

        // Multi-method voting (each row scored independently)
        List<Map<String, Object>> anomalyPoints = new ArrayList<>();
        // Each day is scored against the same global baseline, so one extreme day also shifts the
        // mean, std and quartiles used to judge every other day.
        for (Map<String, Object> row : rows) {
            double val = toDouble(row.get("metric_val"));
            double prevVal = toDouble(row.get("prev_val"));
            String ds = str(row.get("ds_val"));

            int voteCount = 0;
            List<String> methods = new ArrayList<>();

            // Method 1: Z-Score
            if (globalStd > 0) {
                // Example: mean 100, std 10 and value 130 give Z = 3.00, above the default 2.5, so
                // the day gets a vote. A zero std, as from a constant series, skips this vote and
                // avoids dividing by zero.
                double zScore = Math.abs(val - globalMean) / globalStd;
                if (zScore > zThreshold) {
                    voteCount++;
                    methods.add(String.format("Z=%.2f", zScore));
                }
            }

            // Method 2: IQR
            if (iqr > 0 && (val < lowerFence || val > upperFence)) {
                // When iqr is zero the fences collapse onto q1, so without this guard every value
                // that differs from q1 would be flagged.
                voteCount++;
                methods.add("IQR out-of-range");
            }

            // Method 3: period-over-period spike
            if (prevVal > 0) {
                // Only a positive previous day is used as the base, which avoids dividing by zero
                // or by a negative value. Example: 80 followed by 130 gives 0.625, above 0.5, and
                // is labelled PoP +63%.
                double changeRate = Math.abs(val - prevVal) / prevVal;
                if (changeRate > changeThreshold) {
                    voteCount++;
                    String direction = val > prevVal ? "+" : "-";
                    methods.add(String.format("PoP %s%.0f%%", direction, changeRate * 100));
                }
            }

            // The vote count ranges from 0 to 3, so min_vote 1 flags any single method and a
            // min_vote above 3 flags nothing. deviation_pct is relative to the mean, e.g. 130
            // against 100 gives 30.0, and it is 0 when the mean is not positive.
            if (voteCount >= minVote) {
                double deviationPct = globalMean > 0 ? (val - globalMean) / globalMean * 100 : 0;
                var point = new LinkedHashMap<String, Object>();
                point.put("date", ds);
                point.put("value", round(val, 2));
                point.put("vote_count", voteCount);
                point.put("methods", String.join("+", methods));
                point.put("deviation_pct", round(deviationPct, 1));
                anomalyPoints.add(point);
            }
        }

        // When no day is flagged, one POSITIVE finding restates the thresholds, e.g. PoP<50% for
        // the default 0.5.
        if (anomalyPoints.isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.POSITIVE,
                    "No statistically significant anomaly",
                    String.format("Last %d days are within normal range (Z<%.1f, within IQR, PoP<%.0f%%)",
                            rows.size(), zThreshold, changeThreshold * 100),
                    0.85, "Q1", Map.of(
                    "anomaly_count", 0,
                    "baseline_mean", round(globalMean, 2),
                    "baseline_std", round(globalStd, 2))));
        } else {
            // Three or more anomalous days escalate the finding to CRITICAL, while one or two stay
            // at WARNING.
            Finding.Severity severity = anomalyPoints.size() >= 3 ? Finding.Severity.CRITICAL : Finding.Severity.WARNING;
            // The headline day is the one with the most votes, and its fields fill the summary
            // text below.
            Map<String, Object> worst = anomalyPoints.stream()
                    .max(Comparator.comparingInt(p -> (int) p.get("vote_count"))).orElse(anomalyPoints.get(0));

            var context = new LinkedHashMap<String, Object>();
            context.put("anomaly_count", anomalyPoints.size());
            context.put("anomaly_points", anomalyPoints);
            context.put("baseline_mean", round(globalMean, 2));
            context.put("baseline_std", round(globalStd, 2));
            context.put("iqr_range", Map.of("q1", round(q1, 2), "q3", round(q3, 2),
                    "lower_fence", round(lowerFence, 2), "upper_fence", round(upperFence, 2)));
            context.put("detection_config", Map.of(
                    "z_threshold", zThreshold, "change_threshold", changeThreshold, "min_vote", minVote));

            // Confidence starts at 0.6 and rises by 0.08 per anomalous day, capped at 0.95: one
            // day gives 0.68, four give 0.92, and five or more hit the cap. The context keeps the
            // full point list, the fences and the settings actually applied.
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, severity,
                    String.format("Detected %d anomaly points", anomalyPoints.size()),
                    String.format("Most significant: %s (value=%.1f, deviation from mean %.1f%%, methods: %s)",
                            worst.get("date"), (Double) worst.get("value"), (Double) worst.get("deviation_pct"),
                            worst.get("methods")),
                    Math.min(0.95, 0.6 + anomalyPoints.size() * 0.08), "Q1", context));
        }
        return findings;
    }

    /**
     * Delegates to AnomalyStatistics; the only caller passes the ascending array built in
     * computeResult.
     */
    private double percentile(double[] sorted, double p) {
        return AnomalyStatistics.percentile(sorted, p);
    }
}

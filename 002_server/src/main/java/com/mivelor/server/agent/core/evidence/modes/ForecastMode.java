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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Time-series forecasting mode — simplified implementation of the Holt-Winters double exponential smoothing method.
 *
 * <p>Pull historical data and compute a point forecast + confidence interval for the next N days.</p>
 *
 * <p>Required params: metric (target metric), tables (source table)</p>
 * <p>Optional params: date_column, forecast_horizon, history_days, confidence_level, dimensions, end_date</p>
 *
 * <p>Flow:</p>
 * <ol>
 *   <li>Pull daily metric values (history_days days back)</li>
 *   <li>Compute level + trend components via Holt's double exponential smoothing</li>
 *   <li>Generate point forecasts + 80%/90%/95% confidence intervals</li>
 *   <li>Output trend direction</li>
 * </ol>
 *
 * <p>Notes: This is not historical anomaly detection (TrendMode), nor does it analyze existing trends (TrendMode).
 * Forecasting answers "how will this metric go over the next N days?"
 * Algorithm: Double exponential smoothing (constant α=0.3, β=0.1; no external dependencies, Java no Python/sklearn required)</p>
 */
public class ForecastMode implements ModeHandler {

    @Override
    public String mode() {
        return "forecast";
    }

    @Override
    public ModeSpec spec() {
        return ModeSpec.of(
                "forecast",
                "Time-series forecasting (Holt-Winters double exponential smoothing, with confidence intervals)",
                List.of("metric", "tables"),
                Map.of("forecast_horizon", 7, "date_column", "ds",
                       "history_days", 90, "confidence_level", 0.9),
                "Forecast a metric's direction and confidence interval for the next N days "
                        + "(not historical anomaly detection, not analyzing existing trends)"
        );
    }

    @Override
    public String validateParams(Map<String, Object> params, AgentContext ctx) {
        if (isBlank(params.get("metric"))) return "Required: metric (target metric column to forecast)";
        if (isBlank(params.get("tables"))) return "Required: tables (data tables)";
        int horizon = intOr(params.get("forecast_horizon"), 7);
        // Upper and lower bounds are both inclusive. computeResult reads horizon again and indexes
        // confLower[horizon - 1], which needs horizon ≥ 1.
        if (horizon < 1 || horizon > 90) return "forecast_horizon must be between 1 and 90";
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> params, AgentContext ctx) {
        // ═══ Required params extraction ═══
        String metric = str(params.get("metric"));
        // Only the first table of tables is queried.
        String table = firstTable(params.get("tables"));
        String dateCol = strOr(params.get("date_column"), "ds");
        int historyDays = intOr(params.get("history_days"), 90);

        // Date computation
        java.time.LocalDate endDate = SchemaInferenceHelper.parseDate(strOr(params.get("end_date"), yesterday()));
        java.time.format.DateTimeFormatter fmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
        // history_days = 90 gives 91 dates through BETWEEN. The LIMIT of historyDays + 10 (100)
        // leaves room for all of them.
        String startDate = endDate.minusDays(historyDays).format(fmt);
        String eDate = endDate.format(fmt);

        // ═══ Issue one aggregation query to get daily series ═══
        // Dimensions are aggregated away so the forecast runs on a single daily series
        String sql = String.format(
                "SELECT %s AS ds_val, SUM(%s) AS metric_val, COUNT(1) AS row_cnt " +
                        "FROM %s " +
                        "WHERE %s BETWEEN '%s' AND '%s' " +
                        "GROUP BY %s " +
                        "ORDER BY ds_val " +
                        "LIMIT %d;",
                dateCol, metric,
                table,
                dateCol, startDate, eDate,
                dateCol,
                historyDays + 10
        );

        // ORDER BY ds_val matters because the smoothing loop consumes rows as consecutive steps.
        // Missing days are not filled, so a gap counts as one step.
        return List.of(
                QuerySpec.agg("Q1", "Daily-granularity historical series (base data for forecasting)", sql,
                        List.of("ds_val", "metric_val", "row_cnt"))
        );
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> results, Map<String, Object> params) {
        List<Finding> findings = new ArrayList<>();

        // Fewer than 7 daily rows stops the forecast. This also guarantees that values[0] and
        // values[1] exist below.
        if (results.isEmpty() || results.get(0).size() < 7) {
            findings.add(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "Insufficient history", "At least 7 days of data are required for forecasting",
                    0.3, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> series = results.get(0);
        int horizon = intOr(params.get("forecast_horizon"), 7);
        // Values below 0.9 all fall into the 80% tier for the z-score.
        double confLevel = doubleOr(params.get("confidence_level"), 0.9);

        // ═══ Holt's double exponential smoothing ═══
        // 1. Extract time series
        double[] values = series.stream()
                .mapToDouble(r -> toDouble(r.get("metric_val")))
                .toArray();
        String[] dates = series.stream()
                .map(r -> str(r.get("ds_val")))
                .toArray(String[]::new);

        // 2. Compute smoothing parameters (fixed: α=0.3, β=0.1)
        double alpha = 0.3;  // level smoothing
        double beta = 0.1;   // trend smoothing

        // 3. Initialize
        double level = values[0];
        // The initial trend is the first difference, e.g. 100 then 104 gives 4.
        double trend = values.length > 1 ? values[1] - values[0] : 0.0;
        double[] fitted = new double[values.length];
        // The first fitted value equals the first actual, so index 0 adds no residual.
        fitted[0] = level;

        // 4. Iteratively update + compute residuals
        for (int i = 1; i < values.length; i++) {
            // The old level is kept because the trend update needs level minus the previous level.
            // Example with level 100, trend 5, value 110: fitted = 105, level = 0.3·110 + 0.7·105
            // = 106.5, trend = 0.1·6.5 + 0.9·5 = 5.15.
            double previousLevel = level;
            // The fitted value is taken before the update, so each residual is a one-step-ahead
            // error.
            fitted[i] = level + trend;
            level = alpha * values[i] + (1 - alpha) * (level + trend);
            trend = beta * (level - previousLevel) + (1 - beta) * trend;
        }

        // 5. Residual standard deviation (used for confidence intervals)
        double sumSqRes = 0;
        for (int i = 0; i < values.length; i++) {
            double res = values[i] - fitted[i];
            sumSqRes += res * res;
        }
        // Divides by n, including the zero residual at index 0.
        double residualStd = Math.sqrt(sumSqRes / values.length);

        // 6. Generate forecasts (steps 1~horizon)
        double[] forecast = new double[horizon];
        double[] confLower = new double[horizon];
        double[] confUpper = new double[horizon];

        // Z-score (95%→1.96, 90%→1.645, otherwise 80%→1.28)
        double zScore = confLevel >= 0.95 ? 1.96 : confLevel >= 0.9 ? 1.645 : 1.28;

        // The band widens with sqrt(h). At h = 4 it is twice as wide as at h = 1.
        for (int h = 1; h <= horizon; h++) {
            forecast[h - 1] = level + trend * h;
            double se = zScore * residualStd * Math.sqrt(h);
            confLower[h - 1] = forecast[h - 1] - se;
            confUpper[h - 1] = forecast[h - 1] + se;
        }

        // ═══ Trend direction judgment ═══
        String trendDir;
        Finding.Severity sev;
        // The slope is judged relative to the level: more than ±1% of the level per step. A level
        // of 0 or below is always "stable".
        if (level > 0 && (trend / level) > 0.01) {
            trendDir = "up";
            sev = Finding.Severity.POSITIVE;
        } else if (level > 0 && (trend / level) < -0.01) {
            trendDir = "down";
            sev = Finding.Severity.WARNING;
        } else {
            trendDir = "stable";
            sev = Finding.Severity.INFO;
        }

        // Mean forecast vs current level
        double avgForecast = Arrays.stream(forecast).average().orElse(0);
        double lastActual = values[values.length - 1];
        // A last value of 0 or below reports a change of 0 instead of dividing by it.
        double changePct = lastActual > 0 ? (avgForecast - lastActual) / lastActual * 100 : 0;

        // ═══ Build detail ═══
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("predicted_values", arrayToList(forecast));
        detail.put("confidence_lower", arrayToList(confLower));
        detail.put("confidence_upper", arrayToList(confUpper));
        detail.put("trend_direction", trendDir);
        detail.put("trend_slope_per_day", round(trend, 2));
        detail.put("last_actual", round(lastActual, 2));
        detail.put("avg_predicted", round(avgForecast, 2));
        detail.put("change_percent", round(changePct, 1));
        detail.put("residual_std", round(residualStd, 2));
        // The actual row count is recorded here, not the requested history_days.
        detail.put("history_days", values.length);
        // The summary shows the last step's interval, the widest one. Confidence is 0.6 +
        // n/120·0.3, capped at 0.95. For example, 30 rows give 0.675 and 120 rows give 0.9.
        detail.put("horizon", horizon);

        // ═══ One TREND Finding ═══
        findings.add(new Finding("F1", Finding.FindingType.TREND, sev,
                String.format("Forecast trend for the next %d days: %s", horizon, trendDir),
                String.format("Forecast mean=%.1f (current=%.1f, expected change %.1f%%), %.0f%% confidence interval [%.1f, %.1f]",
                        avgForecast, lastActual, changePct,
                        confLevel * 100, confLower[horizon - 1], confUpper[horizon - 1]),
                Math.min(0.95, 0.6 + values.length / 120.0 * 0.3),
                "Q1", detail));

        return findings;
    }

    /** Convert double[] to a List with each value rounded to 2 decimals. */
    private List<Double> arrayToList(double[] arr) {
        // Every output value is rounded to 2 decimals.
        List<Double> list = new ArrayList<>(arr.length);
        for (double v : arr) list.add(round(v, 2));
        return list;
    }

}

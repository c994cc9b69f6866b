/*
 * Turns an attribution request into a single SQL query and then into a single finding.
 * validateParams checks the arguments and the shape of the metric. buildQueries emits query Q1 for
 * the chosen method, and computeResult reads Q1's rows back using the same method argument. The
 * method value (dimension_single by default) selects one of four builder/compute pairs, and each
 * pair must agree on the column aliases the SQL produces, such as delta, total_baseline, f1..fn or
 * c1..cn. Dimension methods accept only additive SUM or non-DISTINCT COUNT metrics, checked by
 * parsing with JSqlParser, while correlation needs some aggregate because it groups by date. The
 * handler keeps no state between calls; everything flows through the args map.
 */
package com.mivelor.server.agent.core.evidence.modes;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.evidence.Finding;
import com.mivelor.server.agent.core.evidence.ModeHandler;
import com.mivelor.server.agent.core.evidence.ModeSpec;
import com.mivelor.server.agent.core.evidence.QuerySpec;
import com.mivelor.server.util.SqlLiterals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;

/**
 * Attribution analysis mode handler.
 *
 * <p>4 methods:
 * <ul>
 *   <li>dimension_single — single-dimension attribution, largest contributors to the baseline-vs-compare delta</li>
 *   <li>dimension_cross — multi-dimension cross attribution</li>
 *   <li>metric_factor — factor decomposition (e.g. delta(f1*f2) = Δf1*f2_base + Δf2*f1_base + interaction)</li>
 *   <li>metric_correlation — correlation attribution</li>
 * </ul>
 */
public class AttributionMode implements ModeHandler {

    /**
     * Handler key; it matches the name passed to ModeSpec.of in spec().
     */
    @Override
    public String mode() { return "attribution"; }

    /**
     * The defaults declared here match the fallbacks the builders and computeDimension use when an
     * argument is absent: method dimension_single, date column ds, top_n 10 and
     * min_contribution_pct 1.0.
     */
    @Override
    public ModeSpec spec() {
        return ModeSpec.of("attribution",
            "Change attribution analysis (dimension contribution / factor decomposition / correlation — who drove the metric change)",
            List.of("metric", "tables", "baseline_range", "compare_range"),
            Map.of("method", "dimension_single", "date_column", "ds", "top_n", 10, "min_contribution_pct", 1.0),
            "Which dimension/factor drove the metric change, and why the metric fell/rose");
    }

    /**
     * Returns null when the arguments are acceptable, otherwise the message for the first problem
     * found. The checks run in this order: the four required arguments, then the method-specific
     * arguments, then the shape of the metric.
     */
    @Override
    public String validateParams(Map<String, Object> args, AgentContext ctx) {
        if (isBlank(args.get("metric"))) return "Required: metric (metric expression)";
        if (isBlank(args.get("tables"))) return "Required: tables (list of table names)";
        if (args.get("baseline_range") == null) return "Required: baseline_range [start, end]";
        if (args.get("compare_range") == null) return "Required: compare_range [start, end]";

        String method = strOr(args.get("method"), "dimension_single");
        switch (method) {
            case "dimension_single", "dimension_cross" -> {
                // A dimensions value for which joinList yields null is rejected here, before the
                // dimension count is checked.
                if (joinList(args.get("dimensions")) == null)
                    return "Required: dimensions (attribution dimensions)";
                List<String> dims = parseDimList(args.get("dimensions"));
                if ("dimension_single".equals(method)) {
                    // A dimensions list that parses to zero entries passes this check, and
                    // buildDimensionSingle then falls back to the joinList text as the dimension.
                    if (dims.size() > 1) return "dimension_single supports only a single dimension; for multi-dimension attribution set method=dimension_cross";
                } else {
                    // Cross attribution groups by every listed dimension at once, so only two or
                    // three are allowed; one or four dimensions are rejected.
                    if (dims.size() < 2 || dims.size() > 3) return "dimension_cross requires 2-3 dimensions";
                }
            }
            case "metric_factor" -> {
                if (args.get("factors") == null) return "Required: factors [{name,expr}]";
            }
            case "metric_correlation" -> {
                if (args.get("candidate_metrics") == null) return "Required: candidate_metrics [{name,expr}]";
            }
            default -> { return "Unsupported method: " + method; }
        }
        // metric_factor gets no metric shape check; its metric is only used as the total column,
        // which the factor products are compared against later.
        String metric = str(args.get("metric"));
        if ("dimension_single".equals(method) || "dimension_cross".equals(method)) {
            if (!isAdditiveMetric(metric)) {
                return unsupportedDimensionMetric(method, metric);
            }
        } else if ("metric_correlation".equals(method) && !containsCorrelationAggregate(metric)) {
            // Example: ROUND(AVG(price), 2) passes because the visitor walks into ROUND's
            // arguments, while a bare column such as gmv fails.
            return "Unsupported metric for method=metric_correlation: an aggregate expression is required (it GROUPs BY date), e.g. SUM(gmv), COUNT(DISTINCT uid), AVG(price); no SQL will run; got: " + metric;
        }
        return null;
    }

    /**
     * Repeats the additivity check and throws, so no dimension SQL is built for a non-additive
     * metric even when validateParams was not called first. An unknown method yields an empty
     * query list rather than an error.
     */
    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> args, AgentContext ctx) {
        String method = strOr(args.get("method"), "dimension_single");
        if ("dimension_single".equals(method) || "dimension_cross".equals(method)) {
            String metric = str(args.get("metric"));
            if (!isAdditiveMetric(metric)) {
                throw new IllegalArgumentException(unsupportedDimensionMetric(method, metric));
            }
        }
        return switch (method) {
            case "dimension_single" -> buildDimensionSingle(args, ctx);
            case "dimension_cross" -> buildDimensionCross(args, ctx);
            case "metric_factor" -> buildMetricFactor(args, ctx);
            case "metric_correlation" -> buildMetricCorrelation(args, ctx);
            default -> List.of();
        };
    }

    /**
     * Q1's rows are expected at results.get(0). The same args must be passed as to buildQueries so
     * that the method selects the compute step that matches the columns the SQL produced.
     */
    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> results, Map<String, Object> args) {
        String method = strOr(args.get("method"), "dimension_single");
        return switch (method) {
            case "dimension_single" -> computeDimensionSingle(results, args);
            case "dimension_cross" -> computeDimensionCross(results, args);
            case "metric_factor" -> computeMetricFactor(results, args);
            case "metric_correlation" -> computeCorrelation(results, args);
            default -> List.of(new Finding("F1", Finding.FindingType.ATTRIBUTION, Finding.Severity.INFO,
                "Unknown method: " + method, null, 0.5, "Q1", Map.of()));
        };
    }

    // ========================================================
    // dimension_single
    // ========================================================

    private List<QuerySpec> buildDimensionSingle(Map<String, Object> args, AgentContext ctx) {
        String metric = str(args.get("metric"));
        String table = firstTable(args.get("tables"));
        String dateCol = strOr(args.get("date_column"), "ds");
        List<String> singleDims = parseDimList(args.get("dimensions"));
        // When parseDimList finds nothing, the joinList text of dimensions is used as the single
        // dimension expression.
        String dim = singleDims.isEmpty() ? joinList(args.get("dimensions")) : singleDims.get(0);
        int topN = intOr(args.get("top_n"), 10);
        // parseRange always returns two entries (empty strings when unparseable), so escRange can
        // index 0 and 1 without a length check.
        String[] baseline = escRange(parseRange(args.get("baseline_range")));
        String[] compare = escRange(parseRange(args.get("compare_range")));
        // Either empty or a chain of " AND col = 'value'" terms, appended directly after each
        // period's BETWEEN condition.
        String parentWhere = buildParentFilter(args.get("parent_filter"));

        // Aggregate each period by dimension value, UNION ALL the two periods,
        // then GROUP BY dimension value to align baseline/compare side by side.
        String sql = String.format("""
            WITH baseline AS (
              SELECT %s AS dim_val, %s AS metric_val
              FROM %s WHERE %s BETWEEN '%s' AND '%s'%s
              GROUP BY %s
            ),
            compare AS (
              SELECT %s AS dim_val, %s AS metric_val
              FROM %s WHERE %s BETWEEN '%s' AND '%s'%s
              GROUP BY %s
            ),
            combined AS (
              SELECT dim_val, COALESCE(metric_val, 0) AS baseline_val, 0 AS compare_val FROM baseline
              UNION ALL
              SELECT dim_val, 0 AS baseline_val, COALESCE(metric_val, 0) AS compare_val FROM compare
            ),
            aligned AS (
              SELECT dim_val, SUM(baseline_val) AS baseline_val, SUM(compare_val) AS compare_val
              FROM combined GROUP BY dim_val
            )
            SELECT dim_val,
              '%s' AS dim_name,
              baseline_val,
              compare_val,
              compare_val - baseline_val AS delta,
              SUM(baseline_val) OVER () AS total_baseline,
              SUM(compare_val) OVER () AS total_compare
            FROM aligned
            ORDER BY ABS(compare_val - baseline_val) DESC
            LIMIT %d;""",
            dim, metric, table, dateCol, baseline[0], baseline[1], parentWhere, dim,
            dim, metric, table, dateCol, compare[0], compare[1], parentWhere, dim,
            dim, topN + 5);

        // The window SUMs are evaluated before LIMIT, so total_baseline and total_compare cover
        // every dimension value even though only top_n + 5 rows come back; computeDimension relies
        // on this to size the Other residual. A value present in only one period gets 0 for the
        // other through the combined and aligned steps. For example, a channel absent from
        // baseline with 40 in compare yields baseline_val 0 and delta 40.
        return List.of(QuerySpec.agg("Q1", "Single-dimension attribution (UNION ALL + GROUP BY)", sql,
            List.of("dim_val", "dim_name", "baseline_val", "compare_val", "delta",
                "total_baseline", "total_compare")));
    }

    // ========================================================
    // dimension_cross
    // ========================================================

    private List<QuerySpec> buildDimensionCross(Map<String, Object> args, AgentContext ctx) {
        String metric = str(args.get("metric"));
        String table = firstTable(args.get("tables"));
        String dateCol = strOr(args.get("date_column"), "ds");
        List<String> dims = parseDimList(args.get("dimensions"));
        int topN = intOr(args.get("top_n"), 10);
        String[] baseline = escRange(parseRange(args.get("baseline_range")));
        String[] compare = escRange(parseRange(args.get("compare_range")));
        String parentWhere = buildParentFilter(args.get("parent_filter"));

        // For dims [region, channel], groupCols is "region, channel" and selectDims is "region AS
        // region_val, channel AS channel_val".
        String groupCols = String.join(", ", dims);
        String selectDims = dims.stream().map(d -> d + " AS " + d + "_val").collect(Collectors.joining(", "));
        // The *_val aliases are the only names visible after the baseline and compare CTEs, so the
        // later UNION ALL and GROUP BY must use these names rather than the raw dimensions.
        String dimensionValues = dims.stream().map(d -> d + "_val").collect(Collectors.joining(", "));
        // For dims [region, channel] this produces CONCAT(region_val, '×', channel_val), which
        // becomes the combined dim_val label.
        String dimConcat = "CONCAT(" + dims.stream().map(d -> d + "_val").collect(Collectors.joining(", '×', ")) + ")";

        // The format arguments below must stay in the same order as the %s placeholders. Cross
        // rows are fetched with top_n + 10 as the limit, a larger margin than the single-dimension
        // query uses.
        String sql = String.format("""
            WITH baseline AS (
              SELECT %s, %s AS metric_val
              FROM %s WHERE %s BETWEEN '%s' AND '%s'%s
              GROUP BY %s
            ),
            compare AS (
              SELECT %s, %s AS metric_val
              FROM %s WHERE %s BETWEEN '%s' AND '%s'%s
              GROUP BY %s
            ),
            combined AS (
              SELECT %s, COALESCE(metric_val, 0) AS baseline_val, 0 AS compare_val FROM baseline
              UNION ALL
              SELECT %s, 0 AS baseline_val, COALESCE(metric_val, 0) AS compare_val FROM compare
            ),
            aligned AS (
              SELECT %s, SUM(baseline_val) AS baseline_val, SUM(compare_val) AS compare_val
              FROM combined GROUP BY %s
            )
            SELECT %s AS dim_val,
              baseline_val,
              compare_val,
              compare_val - baseline_val AS delta,
              SUM(baseline_val) OVER () AS total_baseline,
              SUM(compare_val) OVER () AS total_compare,
              %s
            FROM aligned
            ORDER BY ABS(compare_val - baseline_val) DESC
            LIMIT %d;""",
            // baseline CTE: selectDims + metric + groupCols
            // e.g. "channel_cd AS channel_cd_val, txn_amt AS metric_val ... GROUP BY channel_cd"
            selectDims, metric, table, dateCol, baseline[0], baseline[1], parentWhere, groupCols,
            // compare CTE
            selectDims, metric, table, dateCol, compare[0], compare[1], parentWhere, groupCols,
            // combined CTE: the per-dimension *_val columns
            dimensionValues, dimensionValues,
            // aligned CTE: GROUP BY combined alias names
            dimensionValues, dimensionValues,
            // SELECT: dimConcat
            dimConcat,
            // dimensionValues for SELECT pass-through
            dimensionValues,
            topN + 10);

        List<String> expectedCols = new ArrayList<>(List.of("dim_val", "baseline_val", "compare_val",
            "delta", "total_baseline", "total_compare"));
        // Each dimension's *_val column is added to the expected columns, so computeDimension can
        // rebuild dimension_values per row.
        expectedCols.addAll(dims.stream().map(d -> d + "_val").toList());

        return List.of(QuerySpec.agg("Q1", "Multi-dimension cross attribution", sql, expectedCols));
    }

    // ========================================================
    // metric_factor
    // ========================================================

    private List<QuerySpec> buildMetricFactor(Map<String, Object> args, AgentContext ctx) {
        String metric = str(args.get("metric"));
        String table = firstTable(args.get("tables"));
        String dateCol = strOr(args.get("date_column"), "ds");
        String[] baseline = escRange(parseRange(args.get("baseline_range")));
        String[] compare = escRange(parseRange(args.get("compare_range")));
        // validateParams only checks that factors is non-null; each entry is expected to be a map
        // whose expr is an SQL expression and whose name is used in the output.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> factors = (List<Map<String, Object>>) args.get("factors");

        // One row per period (baseline/compare) with each factor value and the metric total;
        // the factor contributions are computed in Java from these two rows.
        StringBuilder factorCols = new StringBuilder();
        List<String> expectedCols = new ArrayList<>(List.of("period", "total"));
        // Factor i becomes column f(i+1). For example, two factors produce "  expr1 AS f1,\n
        // expr2 AS f2,\n", and the trailing comma leaves the metric as the last column, aliased
        // total.
        for (int i = 0; i < factors.size(); i++) {
            String expr = str(factors.get(i).get("expr"));
            factorCols.append(String.format("  %s AS f%d,\n", expr, i + 1));
            expectedCols.add("f" + (i + 1));
        }

        // Neither SELECT has a GROUP BY, so with aggregate expressions each half returns one row.
        // LIMIT 10 applies to the combined UNION ALL result. computeMetricFactor finds the two
        // rows by their period label, not by position.
        String sql = String.format("""
            SELECT 'baseline' AS period,
            %s  %s AS total
            FROM %s WHERE %s BETWEEN '%s' AND '%s'
            UNION ALL
            SELECT 'compare' AS period,
            %s  %s AS total
            FROM %s WHERE %s BETWEEN '%s' AND '%s'
            LIMIT 10""",
            factorCols, metric, table, dateCol, baseline[0], baseline[1],
            factorCols, metric, table, dateCol, compare[0], compare[1]);

        return List.of(QuerySpec.agg("Q1", "Factor decomposition (baseline + comparison aggregation)", sql, expectedCols));
    }

    // ========================================================
    // metric_correlation
    // ========================================================

    private List<QuerySpec> buildMetricCorrelation(Map<String, Object> args, AgentContext ctx) {
        String metric = str(args.get("metric"));
        String table = firstTable(args.get("tables"));
        String dateCol = strOr(args.get("date_column"), "ds");
        String[] baseline = escRange(parseRange(args.get("baseline_range")));
        String[] compare = escRange(parseRange(args.get("compare_range")));

        // validateParams only checks that candidate_metrics is non-null; each entry supplies an
        // expr for the SQL and a name for the output.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> candidates = (List<Map<String, Object>>) args.get("candidate_metrics");

        // Daily aggregates: one row per day, metric + candidates
        StringBuilder candCols = new StringBuilder();
        List<String> expectedCols = new ArrayList<>(List.of("ds_val", "target_val"));
        // Candidate i becomes column c(i+1). Each fragment starts with a comma, so an empty
        // candidate list still leaves valid SQL with only ds_val and target_val.
        for (int i = 0; i < candidates.size(); i++) {
            String expr = str(candidates.get(i).get("expr"));
            candCols.append(String.format(",\n  %s AS c%d", expr, i + 1));
            expectedCols.add("c" + (i + 1));
        }

        // WHERE covers both baseline and compare so the correlation is computed over the full window
        String sql = String.format("""
            SELECT %s AS ds_val, %s AS target_val%s
            FROM %s
            WHERE %s BETWEEN '%s' AND '%s'
            GROUP BY %s
            ORDER BY %s
            LIMIT 400""",
            dateCol, metric, candCols,
            table,
            dateCol, baseline[0], compare[1],
            dateCol, dateCol);

        // The window runs from baseline start to compare end, so baseline is expected to come
        // first; if the compare end sorts before the baseline start, BETWEEN matches no rows.
        // LIMIT 400 caps the number of daily rows, and computeCorrelation needs at least 7 of
        // them.
        return List.of(QuerySpec.agg("Q1", "Correlation attribution (daily-granularity multi-metric)", sql, expectedCols));
    }

    // ========================================================
    // computeResult
    // ========================================================

    private List<Finding> computeDimensionSingle(List<List<Map<String, Object>>> results, Map<String, Object> args) {
        return computeDimension(results, args, "dimension_single");
    }
    private List<Finding> computeDimensionCross(List<List<Map<String, Object>>> results, Map<String, Object> args) {
        return computeDimension(results, args, "dimension_cross");
    }

    /**
     * Shared by both dimension methods. It converts aligned rows into percentage contributions of
     * the net delta, keeps those that pass the top_n and min_contribution_pct limits, adds an
     * Other residual when the shown segments do not sum to about 100%, and derives severity, title
     * and confidence from the first kept segment.
     */
    private List<Finding> computeDimension(List<List<Map<String, Object>>> results, Map<String, Object> args, String method) {
        List<Finding> findings = new ArrayList<>();
        // An empty Q1 result still produces one INFO finding, so callers always get a single
        // finding back.
        if (results.isEmpty() || results.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, Finding.Severity.INFO,
                "No data", "The attribution query returned no results", 0.5, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = results.get(0);
        int topN = intOr(args.get("top_n"), 10);
        double minPct = doubleOr(args.get("min_contribution_pct"), 1.0);
        // The totals are window sums repeated on every row, so reading them from the first row is
        // enough.
        double totalBaseline = toDouble(rows.get(0).get("total_baseline"));
        double totalCompare = toDouble(rows.get(0).get("total_compare"));
        double totalDelta = totalCompare - totalBaseline;

        // With a near-zero net change, every contribution percentage would divide by about 0, so a
        // structural-shift finding is returned instead of segments.
        if (Math.abs(totalDelta) < 1e-10) {
            findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, Finding.Severity.INFO,
                "Total unchanged, internal structure shifted",
                String.format("Baseline=%.2f, comparison=%.2f, total change is approximately 0", totalBaseline, totalCompare),
                0.6, "Q1", Map.of("method", method, "total_baseline", totalBaseline,
                    "total_compare", totalCompare, "total_delta", totalDelta)));
            return findings;
        }

        List<String> allDims = parseDimList(args.get("dimensions"));

        // Contributions
        List<Map<String, Object>> segments = new ArrayList<>();
        double topPctSum = 0;
        double shownBaselineSum = 0;
        double shownCompareSum = 0;

        for (Map<String, Object> row : rows) {
            double delta = toDouble(row.get("delta"));
            // Example: with a total delta of -50, a row delta of -30 gives 60%, and a row delta of
            // +10 gives -20%, meaning it moved against the net change.
            double contributionPct = (delta / totalDelta) * 100;

            // Rows arrive sorted by |delta| and share one totalDelta, so |pct| never rises down
            // the list; the first row below minPct is followed only by smaller ones. Skipping
            // comes before the top_n check, so a skipped row does not use up a slot.
            if (Math.abs(contributionPct) < minPct) continue;
            if (segments.size() >= topN) break;

            double baselineVal = toDouble(row.get("baseline_val"));
            double compareVal = toDouble(row.get("compare_val"));
            // A newly-added segment (baseline contribution ~0, compare positive) has an undefined change rate
            boolean isNew = Math.abs(baselineVal) < 1e-9 && compareVal > 0;

            Map<String, Object> seg = new LinkedHashMap<>();
            // value must be a readable string (never the "null" literal produced by concatenating Java objects)
            Object dimValue = row.get("dim_val");
            // A null dimension value stays null here rather than becoming the text "null", and it
            // is shown as "(NULL)" in the title later.
            seg.put("value", dimValue == null ? null : dimValue.toString());

            // The per-dimension map is built only when the row carries every *_val column.
            // Otherwise the CONCAT label from SQL stays as the value.
            if ("dimension_cross".equals(method) && !allDims.isEmpty()
                    && allDims.stream().allMatch(d -> row.containsKey(d + "_val"))) {
                Map<String, Object> dimensionValues = new LinkedHashMap<>();
                for (String d : allDims) dimensionValues.put(d, row.get(d + "_val"));
                seg.put("dimension_values", dimensionValues);
                // The label is rebuilt in Java so that a null part shows as "(NULL)" joined with
                // ×, instead of relying on how CONCAT treats nulls.
                seg.put("value", dimensionValues.values().stream()
                    .map(v -> v == null ? "(NULL)" : v.toString())
                    .collect(Collectors.joining("×")));
            }

            seg.put("baseline", round(baselineVal, 2));
            seg.put("compare", round(compareVal, 2));
            seg.put("delta", round(delta, 2));
            seg.put("contribution_pct", round(contributionPct, 1));
            if (isNew) {
                // new segment: change rate is undefined (divide by-zero is meaningless), tag is_new
                seg.put("change_rate", null);
                seg.put("is_new", true);
            } else {
                // New segments (baseline about 0 and compare above 0) get a null rate above. Any
                // other non-positive baseline gets a rate of 0. Example: baseline 80 and compare
                // 100 give 25.0.
                double changeRate = baselineVal > 0 ? ((compareVal - baselineVal) / baselineVal) * 100 : 0;
                seg.put("change_rate", round(changeRate, 1));
            }
            segments.add(seg);

            // These sums include negative contributions, so offsetting segments can push topPctSum
            // above 100.
            topPctSum += contributionPct;
            shownBaselineSum += baselineVal;
            shownCompareSum += compareVal;
        }

        // Add a residual segment (collapse small segments + absorb total inconsistencies)
        if (!segments.isEmpty()) {
            // Example: shown contributions of 60% and 25% leave a residual of 15%. A gap of 1
            // point or less adds no Other segment.
            double residualPct = round(100 - topPctSum, 1);
            // Only generate a residual segment when the gap is significant (>1pp)
            if (Math.abs(topPctSum - 100) > 1.0) {
                // The residual values come from the full-table window totals minus what was shown.
                // They therefore also absorb rows cut by LIMIT, rows below minPct, and rows beyond
                // top_n.
                double residualBaseline = totalBaseline - shownBaselineSum;
                double residualCompare = totalCompare - shownCompareSum;
                double residualDelta = residualCompare - residualBaseline;
                double residualChangeRate = residualBaseline > 0 ? ((residualCompare - residualBaseline) / residualBaseline) * 100 : 0;

                Map<String, Object> residual = new LinkedHashMap<>();
                residual.put("value", "Other");
                residual.put("is_residual", true);
                residual.put("baseline", round(residualBaseline, 2));
                residual.put("compare", round(residualCompare, 2));
                residual.put("delta", round(residualDelta, 2));
                residual.put("contribution_pct", residualPct);
                residual.put("change_rate", round(residualChangeRate, 1));
                segments.add(residual);
            }
        }

        // Severity
        double topContrib = segments.isEmpty() ? 0 : Math.abs(toDouble(segments.get(0).get("contribution_pct")));
        // Severity uses the first segment's absolute percentage, which is the largest shown
        // because of the SQL ordering. Above 50 is CRITICAL, above 30 is WARNING, otherwise INFO.
        Finding.Severity severity = topContrib > 50 ? Finding.Severity.CRITICAL :
            topContrib > 30 ? Finding.Severity.WARNING : Finding.Severity.INFO;

        // Drill-down suggestions
        List<String> drilldownCandidates = allDims.size() > 1 ? allDims.subList(1, allDims.size()) : List.of();

        // A null value becomes "(NULL)" and an empty string becomes "(empty string)", so the title
        // never shows a blank.
        String topValue = segments.isEmpty() ? "N/A" : Objects.toString(segments.get(0).get("value"), "(NULL)");
        if (topValue.isEmpty()) topValue = "(empty string)";
        double topPct = segments.isEmpty() ? 0 : toDouble(segments.get(0).get("contribution_pct"));
        String direction = totalDelta > 0 ? "increase" : "decrease";
        // A negative top percentage means the biggest mover went against the net direction, so the
        // title says it offset the change instead of claiming it contributed.
        String title = segments.isEmpty()
            ? "Attribution: No segments meet the display thresholds"
            : topPct < 0
                ? String.format("Attribution: %s offset the net %s (contribution=%.1f%%)",
                    topValue, direction, topPct)
                : String.format("Attribution: %s contributed %.1f%% of the net %s",
                    topValue, topPct, direction);

        Map<String, Object> context = new LinkedHashMap<>();
        context.put("method", method);
        context.put("dimensions", allDims);
        context.put("segments", segments);
        context.put("total_baseline", round(totalBaseline, 2));
        context.put("total_compare", round(totalCompare, 2));
        context.put("total_delta", round(totalDelta, 2));
        if (!drilldownCandidates.isEmpty()) {
            context.put("drilldown_candidates", drilldownCandidates);
        }
        if (args.get("parent_filter") != null) {
            context.put("parent_filter", args.get("parent_filter"));
        }
        context.put("caveat", "Contributions decompose the observed net change, not causation; "
            + "negative percentages offset the total direction.");

        // Confidence grows with the top contribution and is capped at 0.95. Example: a top
        // contribution of 60% gives 0.6 + 0.18 = 0.78.
        findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, severity, title,
            String.format("Total change: %.2f -> %.2f (delta=%.2f)", totalBaseline, totalCompare, totalDelta),
            Math.min(0.95, 0.6 + topContrib / 100 * 0.3), "Q1", context));

        return findings;
    }

    /**
     * Decomposes the total delta into one contribution per factor, with the remainder reported as
     * interaction. It then checks whether the product of the factors actually reproduces the
     * total, which sets the confidence.
     */
    private List<Finding> computeMetricFactor(List<List<Map<String, Object>>> results, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        // Fewer than two rows cannot hold both periods, so an INFO finding is returned without
        // further lookup.
        if (results.isEmpty() || results.get(0).size() < 2) {
            findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, Finding.Severity.INFO,
                "No data", "Factor decomposition needs both baseline and comparison rows", 0.5, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = results.get(0);
        Map<String, Object> baseRow = null, compRow = null;
        // Rows are matched by their period label. If a label repeats, the last row with that label
        // wins.
        for (Map<String, Object> row : rows) {
            if ("baseline".equals(str(row.get("period")))) baseRow = row;
            else if ("compare".equals(str(row.get("period")))) compRow = row;
        }
        if (baseRow == null || compRow == null) {
            findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, Finding.Severity.INFO,
                "Missing data", "baseline/compare rows not found", 0.5, "Q1", Map.of()));
            return findings;
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> factorDefs = (List<Map<String, Object>>) args.get("factors");
        int n = factorDefs.size();
        double[] fb = new double[n];
        double[] fc = new double[n];
        for (int i = 0; i < n; i++) {
            fb[i] = toDouble(baseRow.get("f" + (i + 1)));
            fc[i] = toDouble(compRow.get("f" + (i + 1)));
        }

        double totalBaseline = toDouble(baseRow.get("total"));
        double totalCompare = toDouble(compRow.get("total"));
        double totalDelta = totalCompare - totalBaseline;

        // Factor i contribution = prod(f_i at compare, all other factors at base) - prod(all factors at base)
        // For the 2-factor case: contribution_1 = (f1_comp - f1_base) * f2_base, contribution_2 = (f2_comp - f2_base) * f1_base
        // Whatever is left of the total delta is reported as the interaction term.
        List<Map<String, Object>> factors = new ArrayList<>();
        double contributionSum = 0;
        // Both branches compute Δf_i multiplied by the other factors at baseline. Example: f1 goes
        // from 100 to 120 and f2 from 0.5 to 0.4; then c1 = 20 × 0.5 = 10 and c2 = -0.1 × 100 =
        // -10.
        for (int i = 0; i < n; i++) {
            double contribution;
            if (n == 2) {
                int j = 1 - i;
                contribution = (fc[i] - fb[i]) * fb[j]; // Δf_i × f_j_base (j is the other factor; for n=2, j = 1-i)
            } else {
                // Generic: contribution_i = prod(f_i at compare, others at base) - prod(f_j base)
                double withChange = 1.0, withoutChange = 1.0;
                for (int k = 0; k < n; k++) {
                    if (k == i) { withChange *= fc[k]; withoutChange *= fb[k]; }
                    else { withChange *= fb[k]; withoutChange *= fb[k]; }
                }
                contribution = withChange - withoutChange;
            }
            // When the total delta is about 0, percentages are reported as 0 instead of dividing
            // by it.
            double pct = Math.abs(totalDelta) > 1e-10 ? (contribution / totalDelta) * 100 : 0;

            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", str(factorDefs.get(i).get("name")));
            f.put("baseline_value", round(fb[i], 4));
            f.put("compare_value", round(fc[i], 4));
            f.put("contribution", round(contribution, 2));
            f.put("contribution_pct", round(pct, 1));
            factors.add(f);
            contributionSum += contribution;
        }

        // Multiplicative-model verification: factor product must approximately reconstruct the total metric.
        // If it cannot, the factors are not a multiplicative decomposition of the metric and the attribution is unreliable.
        double prodBaseline = 1.0, prodCompare = 1.0;
        // Uses the same 5% relative tolerance for both periods. Example: a product of 50 against a
        // total of 52 differs by about 3.8%, which still counts as multiplicative.
        for (int i = 0; i < n; i++) { prodBaseline *= fb[i]; prodCompare *= fc[i]; }
        boolean multiplicative = relativelyClose(prodBaseline, totalBaseline, 0.05)
            && relativelyClose(prodCompare, totalCompare, 0.05);

        // Confidence: when the multiplicative check fails, lower the confidence and attach a caveat
        double confidence = 0.8;
        // Continuing the example above: totals 50 and 48 give a delta of -2, the contributions sum
        // to 0, so the interaction is -2 (100% of the delta).
        double interaction = totalDelta - contributionSum;
        double interactionPct = Math.abs(totalDelta) > 1e-10 ? (interaction / totalDelta) * 100 : 0;

        String formula = factorDefs.stream()
            .map(f -> str(f.get("name")))
            .collect(Collectors.joining(" × "));
        // WARNING when any single factor accounts for more than half of the delta in absolute
        // terms; the residual interaction is not considered.
        Finding.Severity severity = factors.stream()
            .mapToDouble(f -> Math.abs(toDouble(f.get("contribution_pct"))))
            .max().orElse(0) > 50 ? Finding.Severity.WARNING : Finding.Severity.INFO;

        Map<String, Object> context = new LinkedHashMap<>();
        context.put("method", "metric_factor");
        context.put("formula", formula);
        context.put("factors", factors);
        context.put("interaction_term", round(interaction, 2));
        context.put("interaction_pct", round(interactionPct, 1));
        context.put("total_baseline", round(totalBaseline, 2));
        context.put("total_compare", round(totalCompare, 2));
        context.put("total_delta", round(totalDelta, 2));
        // A failed reconstruction halves the confidence from 0.8 to 0.4 and records the products
        // against the totals in the caveat.
        if (!multiplicative) {
            confidence = 0.4;
            context.put("multiplicativity_check", "failed");
            context.put("caveat", String.format(
                "Factor product does not reconstruct the metric (Πf_baseline=%.2f vs total=%.2f; Πf_compare=%.2f vs total=%.2f); "
                + "the provided factors are not a valid multiplicative decomposition — treat this attribution as unreliable",
                prodBaseline, totalBaseline, prodCompare, totalCompare));
        }

        // The main driver is the factor with the largest absolute rounded percentage, whatever its
        // sign.
        String topFactor = factors.stream().max(Comparator.comparingDouble(f -> Math.abs(toDouble(f.get("contribution_pct")))))
            .map(f -> str(f.get("name"))).orElse("N/A");
        findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, severity,
            String.format("Factor attribution: %s is the main driver of change", topFactor),
            String.format("Formula %s, total change: %.2f -> %.2f (delta=%.2f)",
                formula, totalBaseline, totalCompare, totalDelta),
            confidence, "Q1", context));
        return findings;
    }

    /**
     * Correlates the target's daily series with each candidate's daily series using Pearson r.
     * Results are ranked by |r|, and severity depends on whether any are strong.
     */
    private List<Finding> computeCorrelation(List<List<Map<String, Object>>> results, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        // Fewer than 7 daily rows yield a low-confidence INFO finding instead of coefficients.
        if (results.isEmpty() || results.get(0).size() < 7) {
            findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, Finding.Severity.INFO,
                "Insufficient data", "Correlation analysis needs at least 7 days of data", 0.3, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = results.get(0);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> candidates = (List<Map<String, Object>>) args.get("candidate_metrics");
        String metric = str(args.get("metric"));

        // Rows keep the SQL's date order, and position i in target lines up with position i in
        // every candidate array.
        double[] target = rows.stream().mapToDouble(r -> toDouble(r.get("target_val"))).toArray();
        List<Map<String, Object>> correlations = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            int idx = i + 1;
            // idx is a separate effectively-final copy of the loop counter so that the lambda can
            // capture it.
            double[] cand = rows.stream().mapToDouble(r -> toDouble(r.get("c" + idx))).toArray();
            double r = pearsonR(target, cand);
            String direction = r >= 0 ? "positive" : "negative";
            // Strength bands: |r| above 0.7 is strong, above 0.4 is moderate, anything else is
            // weak. Example: r = -0.55 is moderate and negative.
            String strength = Math.abs(r) > 0.7 ? "strong" : Math.abs(r) > 0.4 ? "moderate" : "weak";

            Map<String, Object> corr = new LinkedHashMap<>();
            corr.put("metric", str(candidates.get(i).get("name")));
            corr.put("pearson_r", round(r, 3));
            corr.put("direction", direction);
            corr.put("strength", strength);
            correlations.add(corr);
        }

        // Sort by |r| descending
        correlations.sort((a, b) -> Double.compare(Math.abs(toDouble(b.get("pearson_r"))), Math.abs(toDouble(a.get("pearson_r")))));

        // Counts only candidates above 0.7; a single one raises severity to WARNING.
        long strongCount = correlations.stream().filter(c -> "strong".equals(c.get("strength"))).count();
        Finding.Severity severity = strongCount > 0 ? Finding.Severity.WARNING : Finding.Severity.INFO;

        Map<String, Object> context = new LinkedHashMap<>();
        context.put("method", "metric_correlation");
        context.put("target_metric", metric);
        context.put("correlations", correlations);
        // Correlation is computed on raw level series (no differencing / no significance test) —
        // trending series inflate correlation; correlation != causation.
        context.put("caveat", "Correlation is based on raw level series (no differencing / no significance test); "
            + "trending series may show inflated correlation. It indicates correlation, not causation — "
            + "interpret with business context");

        // Confidence is scaled by |r| and capped at 0.6 (a strong trend may be spurious correlation)
        String topMetric = correlations.isEmpty() ? "N/A" : str(correlations.get(0).get("metric"));
        double topR = correlations.isEmpty() ? 0.0 : toDouble(correlations.get(0).get("pearson_r"));
        // Example: a top |r| of 0.5 gives 0.35 + 0.15 = 0.5, while 0.9 would give 0.62 and is
        // capped to 0.6.
        findings.add(new Finding("F1", Finding.FindingType.ATTRIBUTION, severity,
            String.format("Correlation: %s is most correlated with the target metric (r=%.2f, correlation not causation)", topMetric, topR),
            String.format("Analyzed %d candidate metrics, %d strongly correlated (|r|>0.7); note: based on raw-series correlation, trends may inflate it — interpret with business context", candidates.size(), strongCount),
            Math.min(0.6, 0.35 + Math.abs(topR) * 0.3), "Q1", context));
        return findings;
    }

    /** Closeness check: |a-b| no greater than relTol*max(|b|, eps). Avoids zero/negative-denominator blowups. */
    private static boolean relativelyClose(double actual, double expected, double tol) {
        // When expected is 0, the floor of 1e-9 means actual must lie within tol × 1e-9 of zero to
        // pass.
        double denom = Math.max(Math.abs(expected), 1e-9);
        return Math.abs(actual - expected) / denom <= tol;
    }

    /**
     * Pearson correlation over the first n common positions: the sum of co-deviations divided by
     * the square root of the product of the squared deviations.
     */
    private double pearsonR(double[] x, double[] y) {
        int n = Math.min(x.length, y.length);
        // Fewer than three points are treated as no correlation.
        if (n < 3) return 0;
        double mx = 0, my = 0;
        for (int i = 0; i < n; i++) { mx += x[i]; my += y[i]; }
        mx /= n; my /= n;
        double num = 0, dx = 0, dy = 0;
        for (int i = 0; i < n; i++) {
            num += (x[i] - mx) * (y[i] - my);
            dx += (x[i] - mx) * (x[i] - mx);
            dy += (y[i] - my) * (y[i] - my);
        }
        // A constant series has zero variance, and r is then reported as 0 instead of NaN.
        return (dx > 0 && dy > 0) ? num / Math.sqrt(dx * dy) : 0;
    }

    // ========================================================
    // Helper methods
    // ========================================================

    private static String unsupportedDimensionMetric(String method, String metric) {
        // Shared by validateParams, which returns this message, and buildQueries, which throws it.
        return "Unsupported metric for method=" + method
            + ": dimension contribution requires an additive direct SUM(row expression) or "
            + "non-DISTINCT COUNT(* / row expression) aggregate; AVG, DISTINCT aggregates, ratios, "
            + "nested/unknown functions and window aggregates are not supported (mean/distinct "
            + "contribution decomposition is not implemented); no SQL will run; got: " + metric;
    }

    /**
     * Accepts only a top-level SUM or COUNT with one argument and no modifiers such as DISTINCT,
     * KEEP or ORDER BY. The argument must be COUNT's *, or a row-level expression of columns,
     * literals, arithmetic, CAST or CASE. Examples: SUM(price*qty) and COUNT(*) pass; SUM(DISTINCT
     * x), AVG(x), SUM(ABS(x)) and SUM(x)/COUNT(*) fail.
     */
    private static boolean isAdditiveMetric(String metric) {
        try {
            // Unwrapping first lets a fully parenthesised metric such as (SUM(x)) be judged by its
            // inner call.
            Expression expression = unwrap(CCJSqlParserUtil.parseExpression(metric, false));
            if (!(expression instanceof Function function)) {
                return false;
            }
            String name = function.getName().toUpperCase(Locale.ROOT);
            // A multipart name (schema-qualified call) is rejected, so only a plain SUM or COUNT
            // counts.
            if (!Set.of("SUM", "COUNT").contains(name)
                    || function.getMultipartName().size() != 1
                    || function.isDistinct() || function.isUnique() || function.isEscaped()
                    || function.getNamedParameters() != null || function.getAttribute() != null
                    || function.getKeep() != null || function.getHavingClause() != null
                    || function.getLimit() != null || function.getNullHandling() != null
                    || function.getExtraKeyword() != null
                    || (function.getOrderByElements() != null && !function.getOrderByElements().isEmpty())) {
                return false;
            }
            ExpressionList<?> parameters = function.getParameters();
            if (parameters == null || parameters.size() != 1) {
                return false;
            }
            Expression argument = unwrap(parameters.get(0));
            // The * form is accepted only for COUNT; SUM(*) is not a row expression and falls
            // through to false.
            return ("COUNT".equals(name) && argument instanceof AllColumns)
                || isRowExpression(argument, 0);
        } catch (JSQLParserException | RuntimeException ex) {
            // Any metric the parser cannot handle is treated as non-additive rather than surfacing
            // an exception.
            return false;
        }
    }

    private static Expression unwrap(Expression expression) {
        // Repeats so that nested single-item parentheses such as ((x)) reduce to x; a list with
        // several items is left as it is.
        while (expression instanceof ParenthesedExpressionList<?> list && list.size() == 1) {
            expression = list.get(0);
        }
        return expression;
    }

    private static boolean isRowExpression(Expression expression, int depth) {
        // The depth cap of 32 bounds recursion on deeply nested expressions; anything deeper
        // counts as not a row expression.
        if (expression == null || depth > 32) {
            return false;
        }
        expression = unwrap(expression);
        // Leaf cases: column references and numeric, NULL or string literals.
        if (expression instanceof Column || expression instanceof LongValue
                || expression instanceof DoubleValue
                || expression instanceof NullValue
                || expression instanceof StringValue) {
            return true;
        }
        if (expression instanceof SignedExpression signed) {
            return isRowExpression(signed.getExpression(), depth + 1);
        }
        // Every BinaryExpression subtype is accepted when both sides are row expressions; this
        // covers arithmetic as well as comparisons used inside CASE.
        if (expression instanceof BinaryExpression binary) {
            return isRowExpression(binary.getLeftExpression(), depth + 1)
                && isRowExpression(binary.getRightExpression(), depth + 1);
        }
        if (expression instanceof CastExpression cast) {
            return isRowExpression(cast.getLeftExpression(), depth + 1);
        }
        // A CASE counts only if its optional switch and ELSE parts and every WHEN/THEN pair
        // qualify. A CASE with no WHEN clauses is rejected.
        if (expression instanceof CaseExpression caseExpr) {
            if (caseExpr.getSwitchExpression() != null
                    && !isRowExpression(caseExpr.getSwitchExpression(), depth + 1)) {
                return false;
            }
            if (caseExpr.getElseExpression() != null
                    && !isRowExpression(caseExpr.getElseExpression(), depth + 1)) {
                return false;
            }
            return caseExpr.getWhenClauses() != null
                && !caseExpr.getWhenClauses().isEmpty()
                && caseExpr.getWhenClauses().stream().allMatch(when ->
                    isRowExpression(when.getWhenExpression(), depth + 1)
                    && isRowExpression(when.getThenExpression(), depth + 1));
        }
        // Any other node, including function calls and subqueries, is rejected; this is what
        // excludes nested aggregates.
        return false;
    }

    /** Aggregate function names that make a metric usable as a per-date aggregate for metric_correlation. */
    private static final java.util.Set<String> CORRELATION_AGGREGATES = java.util.Set.of(
        "SUM", "COUNT", "AVG", "MIN", "MAX", "MEDIAN",
        "STDDEV", "STDDEV_POP", "STDDEV_SAMP", "VARIANCE", "VAR_POP", "VAR_SAMP",
        "PERCENTILE", "PERCENTILE_APPROX", "APPROX_DISTINCT", "COLLECT_SET",
        "COLLECT_LIST", "ANY_VALUE", "CORR", "COVAR_POP", "COVAR_SAMP",
        "WM_CONCAT", "ARRAY_AGG");

    /**
     * Walks the whole parsed metric looking for a call whose upper-cased name is in
     * CORRELATION_AGGREGATES. Examples: SUM(a)/COUNT(b) and ROUND(AVG(p), 2) pass, and a bare
     * column fails.
     */
    private static boolean containsCorrelationAggregate(String metric) {
        try {
            Expression expression = CCJSqlParserUtil.parseExpression(metric, false);
            // A one-element array lets the anonymous visitor record the result, because it cannot
            // assign a captured local variable.
            final boolean[] aggregate = {false};
            expression.accept(new ExpressionVisitorAdapter<Void>() {
                @Override
                public <S> Void visit(Function function, S context) {
                    if (CORRELATION_AGGREGATES.contains(function.getName().toUpperCase(Locale.ROOT))) {
                        aggregate[0] = true;
                        return null;
                    }
                    // Calls that are not aggregates are handed back to the adapter, so their
                    // arguments are still searched.
                    return super.visit(function, context);
                }

                // Analytic (OVER) expressions are not descended into, so a window aggregate alone
                // does not make the metric qualify.
                @Override
                public <S> Void visit(AnalyticExpression expression, S context) { return null; }
            }, null);
            // Parse failures fall through to false below, which validateParams reports as an
            // unsupported metric.
            return aggregate[0];
        } catch (JSQLParserException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * A list is taken item by item, trimmed, with empty items kept. A string has its outer
     * brackets dropped and is split on commas, with empty items removed. Example: "[region,
     * channel]" gives [region, channel]. Any other type yields an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<String> parseDimList(Object val) {
        if (val instanceof List) return ((List<Object>) val).stream()
            .map(Object::toString).map(String::trim).collect(Collectors.toList());
        if (val instanceof String s) {
            s = s.trim();
            if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
            return Arrays.stream(s.split(","))
                .map(String::trim).filter(x -> !x.isEmpty())
                .collect(Collectors.toList());
        }
        return List.of();
    }

    /**
     * Every range bound and parent-filter value is passed through SqlLiterals.escape before being
     * placed inside single quotes in the SQL.
     */
    private static String esc(String v) { return SqlLiterals.escape(v); }

    private static String[] escRange(String[] r) { return new String[]{esc(r[0]), esc(r[1])}; }

    /**
     * Takes the first two entries of a list, or the first two comma-separated parts of a string,
     * after stripping outer brackets. Any other input yields two empty strings.
     */
    @SuppressWarnings("unchecked")
    private String[] parseRange(Object val) {
        if (val instanceof List && ((List<?>) val).size() >= 2) {
            return new String[]{((List<Object>) val).get(0).toString().trim(), ((List<Object>) val).get(1).toString().trim()};
        }
        if (val instanceof String s) {
            s = s.trim();
            if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
            String[] parts = s.split(",");
            if (parts.length >= 2) return new String[]{parts[0].trim(), parts[1].trim()};
        }
        return new String[]{"", ""};
    }

    /**
     * Builds the filter only from a list of maps. Entries whose column or value is blank, and
     * items that are not maps, are skipped; any non-list input gives an empty filter.
     */
    @SuppressWarnings("unchecked")
    private String buildParentFilter(Object val) {
        if (val == null) return "";
        if (val instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (List<Object>) val) {
                if (item instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) item;
                    String col = str(m.get("column"));
                    String v = str(m.get("value"));
                    // Example: [{column: region, value: east}] becomes " AND region = 'east'", and
                    // several entries are chained with AND.
                    if (!col.isEmpty() && !v.isEmpty()) sb.append(String.format(" AND %s = '%s'", col, esc(v)));
                }
            }
            return sb.toString();
        }
        return "";
    }

}

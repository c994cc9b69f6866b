/*
 * Detects whether a few entities produce most of the activity in a table. buildQueries turns the
 * arguments into one SQL query, Q1. Q1 groups an eight-day date window by the entity column and
 * returns, for the 30 busiest entities, action counts, distinct counts of each identifier column,
 * an optional diversity ratio and each entity's share of all actions. computeResult reads only the
 * first result set, sums squared shares into an HHI, takes the top row's share, counts
 * low-diversity entities and reduces this to exactly one finding, F1. validateParams rejects
 * arguments missing any of the three values buildQueries relies on.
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
 * concentration mode -- concentration detection (HHI + device-farm fingerprinting).
 *
 * Applicable when detecting whether a small number of entities contribute abnormally
 * many actions, to identify suspicious "device farms".
 */
public class ConcentrationMode implements ModeHandler {

    @Override public String mode() { return "concentration"; }

    @Override
    public ModeSpec spec() {
        return ModeSpec.of("concentration", "Concentration / device-farm detection",
                List.of("tables", "entity_column", "identifier_columns"),
                Map.of("top_n", 30),
                "Detect entity concentration (HHI index) and device-farm / fraud-traffic behavior");
    }

    @Override
    public String validateParams(Map<String, Object> args, AgentContext ctx) {
        // Checks run in order, so only the first missing argument is reported; null is returned
        // only when all three are present.
        if (isBlank(args.get("tables"))) return "Required: tables (table name)";
        if (isBlank(args.get("entity_column"))) return "Required: entity_column (entity column, e.g. device_id/ip)";
        if (isBlank(args.get("identifier_columns"))) return "Required: identifier_columns (list of identifier columns)";
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> args, AgentContext ctx) {
        String table = firstTable(args.get("tables"));
        String entity = str(args.get("entity_column"));
        // Defaults are date column "ds", an end date of yesterday and no diversity column; without
        // a diversity column, diversity_ratio is dropped from both the query and the expected
        // columns.
        String dateCol = strOr(args.get("date_column"), "ds");
        String endDate = strOr(args.get("end_date"), yesterday());
        String diversityCol = strOr(args.get("diversity_column"), null);
        List<String> identCols = getList(args.get("identifier_columns"));

        LocalDate end = SchemaInferenceHelper.parseDate(endDate);
        DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
        endDate = end.format(sqlFmt);
        // Start is seven days before the end and BETWEEN includes both bounds, so the window
        // covers eight calendar days; both literals use the format the helper resolves for the
        // date column.
        String startDate = end.minusDays(7).format(sqlFmt);
        StringBuilder distinctCols = new StringBuilder();
        // expectedCols collects the aliases the SQL produces so Q1's result can be checked against
        // them; each identifier column adds a distinct_<col> alias.
        List<String> expectedCols = new ArrayList<>(List.of(entity, "total_actions"));
        for (String col : identCols) {
            // Each line ends with a comma because the action_share expression always follows it in
            // the template.
            distinctCols.append(String.format("  COUNT(DISTINCT %s) AS distinct_%s,\n", col, col));
            expectedCols.add("distinct_" + col);
        }
        String diversityExpr = "";
        if (diversityCol != null) {
            // Distinct diversity values divided by rows per entity, rounded to four places; NULLIF
            // turns a zero row count into NULL instead of a division error. Example: 1,000 actions
            // from 5 distinct values give 0.005.
            diversityExpr = String.format(",\n  ROUND(COUNT(DISTINCT %s) * 1.0 / NULLIF(COUNT(1), 0), 4) AS diversity_ratio",
                    diversityCol);
            expectedCols.add("diversity_ratio");
        }

        // SUM(COUNT(1)) OVER() totals counts across all groups before ORDER BY and LIMIT apply, so
        // action_share is relative to every entity in the window, not only the 30 returned.
        String sql = String.format("""
                SELECT %s,
                  COUNT(1) AS total_actions,
                %s  ROUND(COUNT(1) * 1.0 / NULLIF(SUM(COUNT(1)) OVER(), 0), 6) AS action_share%s
                FROM %s
                WHERE %s BETWEEN '%s' AND '%s'
                GROUP BY %s
                ORDER BY total_actions DESC
                LIMIT 30;""", entity, distinctCols, diversityExpr,
                table, dateCol, startDate, endDate, entity);
        expectedCols.add("action_share");
        return List.of(QuerySpec.agg("Q1", "Concentration-detection aggregation", sql, expectedCols));
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> queryResults, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        // An empty result still yields one INFO finding, so F1 is always present.
        if (queryResults.isEmpty() || queryResults.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, Finding.Severity.INFO,
                    "No data", "Query returned empty", 0.5, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = queryResults.get(0);
        // HHI here sums squared shares over the returned rows only; rows arrive ordered by
        // total_actions descending, so row 0 holds the largest share.
        double hhi = 0; double topShare = 0; int suspiciousCount = 0;

        for (int i = 0; i < rows.size(); i++) {
            double share = toDouble(rows.get(i).get("action_share"));
            hhi += share * share;
            if (i == 0) topShare = share;
            // An entity counts as suspicious only when its diversity ratio is positive but under
            // 1%; a ratio of exactly zero is not counted.
            double diversity = toDouble(rows.get(i).get("diversity_ratio"));
            if (diversity > 0 && diversity < 0.01) suspiciousCount++;
        }

        // Either condition alone triggers this branch. Example: shares 0.40 and 0.20 give HHI 0.16
        // + 0.04 = 0.20, below 0.25, but the top share 0.40 exceeds 0.10, so the finding is
        // CRITICAL with confidence min(0.95, 0.7 + 0.20) = 0.90.
        if (hhi > 0.25 || topShare > 0.10) {
            // The detail string uses positional indexes, so suspiciousCount prints first and the
            // row count second.
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, Finding.Severity.CRITICAL,
                    String.format("High concentration: HHI=%.4f, Top1 share=%.1f%%", hhi, topShare * 100),
                    String.format("%2$d of the top %1$d entities have low diversity (<1%%), possible fraud-traffic/device-farm",
                            rows.size(), suspiciousCount),
                    Math.min(0.95, 0.7 + hhi), "Q1", Map.of("hhi", hhi, "topShare", topShare, "suspiciousCount", suspiciousCount)));
        } else if (suspiciousCount > 0) {
            // Reached only when both concentration limits hold yet at least one low-diversity
            // entity exists.
            findings.add(new Finding("F1", Finding.FindingType.ANOMALY, Finding.Severity.WARNING,
                    String.format("%d entities have abnormally low diversity", suspiciousCount),
                    String.format("HHI=%.4f (normal range), but low-diversity entities warrant attention", hhi),
                    0.7, "Q1", Map.of("hhi", hhi, "suspiciousCount", suspiciousCount)));
        } else {
            findings.add(new Finding("F1", Finding.FindingType.PATTERN, Finding.Severity.POSITIVE,
                    "Concentration normal", String.format("HHI=%.4f, Top1 share=%.1f%%, no abnormal concentration", hhi, topShare * 100),
                    0.8, "Q1", Map.of("hhi", hhi, "topShare", topShare)));
        }
        return findings;
    }

    /**
     * Accepts a list as given, or a comma-separated string with spaces around commas trimmed, so
     * "a, b ,c" becomes [a, b, c]; any other value, including null, yields an empty list.
     */
    private List<String> getList(Object obj) {
        if (obj instanceof List) return (List<String>) obj;
        if (obj instanceof String s) return List.of(s.trim().split("\\s*,\\s*"));
        return List.of();
    }
}

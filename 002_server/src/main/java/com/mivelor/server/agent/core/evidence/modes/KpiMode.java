/*
 * Compares a list of KPI expressions between two dates, optionally split by dimension columns, and
 * reports which KPIs moved by more than 20 percent. buildQueries builds two queries from one
 * shared KPI select list: one for the current date and one for a comparison date, which defaults
 * to seven days earlier. computeResult pairs each current row with the comparison row that has the
 * same dimension values and computes a change rate per KPI. It returns one finding. Both methods
 * read kpis as a list of maps with name and expr. Each name serves as the column alias in the SQL
 * and as the lookup key in the result rows.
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
 * KPI joint analysis mode — period-over-period / year-over-year + multi-metric synchronized change.
 *
 * Required: tables (table), kpis (KPI definition list [{name, expr, type}])
 */
public class KpiMode implements ModeHandler {

    @Override
    public String mode() { return "kpi"; }

    @Override
    public ModeSpec spec() {
        // date_column is the only declared default; date, compare_ds and dimensions are optional
        // and fall back inside buildQueries.
        return ModeSpec.of("kpi", "Multi-KPI joint analysis + period-over-period",
                List.of("kpis", "tables"),
                Map.of("date_column", "ds"),
                "Compare period-over-period / year-over-year joint changes across multiple KPIs at once");
    }

    @Override
    public String validateParams(Map<String, Object> params, AgentContext ctx) {
        if (isBlank(params.get("tables"))) return "Required: tables (table name)";
        Object kpis = params.get("kpis");
        if (kpis == null) return "Required: kpis (list of KPI definitions [{name, expr, type}])";
        // Only a missing kpis or an empty list is rejected here; the entries themselves are not
        // checked.
        if (kpis instanceof List<?> list && list.isEmpty()) return "kpis cannot be an empty list";
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> params, AgentContext ctx) {
        String table = firstTable(params.get("tables"));
        String dc = strOr(params.get("date_column"), "ds");
        String dt = strOr(params.get("date"), yesterday());
        String cds = strOr(params.get("compare_ds"), null);
        String dims = joinList(params.get("dimensions"));
        java.time.format.DateTimeFormatter fmt = SchemaInferenceHelper.resolveSqlDateFormat(dc, ctx);
        java.time.LocalDate dtParsed = SchemaInferenceHelper.parseDate(dt);
        // Both dates are parsed and reformatted with the column's format. Without compare_ds the
        // comparison date is seven days before the current one, so a weekday is compared with the
        // same weekday.
        dt = dtParsed.format(fmt);
        if (cds == null) cds = dtParsed.minusDays(7).format(fmt);
        else cds = SchemaInferenceHelper.parseDate(cds).format(fmt);

        // KPI definitions
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> kpis = (List<Map<String, Object>>) params.get("kpis");

        // Dimension columns lead the select list with a trailing comma so the KPI columns can
        // follow. With dimensions both queries group by them; without them each query returns one
        // aggregate row.
        String dimWhere = dims != null ? dims + "," : "";
        String groupBy = dims != null ? "GROUP BY " + dims + "\n" : "";
        StringBuilder kpiSelect = new StringBuilder();
        List<String> expected = new ArrayList<>();
        for (Map<String, Object> kpi : kpis) {
            String name = str(kpi.get("name"));
            String expr = str(kpi.get("expr"));
            // A KPI with an empty expr is summed by its own name as a column.
            if (expr.isEmpty()) expr = "SUM(" + name + ")";
            kpiSelect.append(String.format("  %s AS %s,\n", expr, name));
            expected.add(name);
        }
        // The two queries differ only in the date used for the period literal and the WHERE
        // filter; LIMIT 100 caps the rows per date.
        String sql1 = String.format(
                "SELECT %s\n%s  '%s' AS period\nFROM %s\nWHERE %s = '%s'\n%sLIMIT 100;",
                dimWhere, kpiSelect, dt, table, dc, dt, groupBy);
        String sql2 = String.format(
                "SELECT %s\n%s  '%s' AS period\nFROM %s\nWHERE %s = '%s'\n%sLIMIT 100;",
                dimWhere, kpiSelect, cds, table, dc, cds, groupBy);
        // period is appended after the loop because the select list ends with the period literal.
        expected.add("period");

        return List.of(
                QuerySpec.agg("Q1", "Current-day KPI aggregation(" + dt + ")", sql1, expected),
                QuerySpec.agg("Q2", "Comparison-day KPI aggregation(" + cds + ")", sql2, expected)
        );
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> results, Map<String, Object> params) {
        List<Finding> findings = new ArrayList<>();
        // Fewer than two result lists, or no current rows, gives one INFO finding.
        if (results.size() < 2 || results.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "No data", "Current-day or comparison-day data is empty", 0.5, "Q1", Map.of()));
            return findings;
        }
        List<Map<String, Object>> curr = results.get(0);
        List<Map<String, Object>> prev = results.get(1);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> kpis = (List<Map<String, Object>>) params.get("kpis");
        // An empty comparison query gets its own INFO finding pointing at Q2.
        if (prev.isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.INFO,
                    "No comparison-day data", "Comparison-day aggregation returned no rows — period-over-period change is not assessable", 0.5, "Q2", Map.of()));
            return findings;
        }
        List<String> kpiNames = new ArrayList<>();
        for (Map<String, Object> kpi : kpis) kpiNames.add(str(kpi.get("name")));

        // For each KPI, compute period-over-period change rate
        List<String> changes = new ArrayList<>();
        List<String> changedNames = new ArrayList<>();
        for (Map<String, Object> row1 : curr) {
            Map<String, Object> row2 = matchingRow(row1, prev, kpiNames);
            // Current rows with no matching comparison row are skipped, so a dimension value
            // present on only one date is not reported.
            if (row2 == null) continue;
            String dimLabel = dimensionLabel(row1, kpiNames);
            for (String name : kpiNames) {
                double v1 = toDouble(row1.get(name));
                double v2 = toDouble(row2.get(name));
                String change = null;
                if (v2 != 0) {
                    // The rate is relative to the absolute comparison value. Example: current 150
                    // against 120 gives 0.25, reported as 25.0%; current 110 gives about 0.083 and
                    // is not reported.
                    double rate = (v1 - v2) / Math.abs(v2);
                    if (Math.abs(rate) > 0.2) {  // >20% change counts as notable
                        change = String.format("%s: %.1f%%", name, rate * 100);
                    }
                } else if (v1 != 0) {
                    // A zero comparison value gives no rate, so any non-zero current value is
                    // reported as new; both zero counts as unchanged.
                    change = String.format("%s: 0 → %.4g (new)", name, v1);
                }
                if (change != null) {
                    // changedNames counts distinct KPIs while changes keeps one text per dimension
                    // row, so a KPI changing in three rows adds three texts but counts once.
                    if (!changedNames.contains(name)) {
                        changedNames.add(name);
                    }
                    changes.add(dimLabel + change);
                }
            }
        }

        int changed = changedNames.size();
        if (changed > 0) {
            // Confidence starts at 0.6 and grows by 0.1 per changed KPI up to 0.9, so 1 changed
            // KPI gives 0.7 and 3 or more give 0.9.
            findings.add(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.WARNING,
                    String.format("%d/%d KPIs changed >20%% period-over-period", changed, kpis.size()),
                    "Changed metrics: " + String.join(", ", changes),
                    Math.min(0.9, 0.6 + changed * 0.1), "Q1", Map.of("alertCount", changed, "alerts", changes)));
        } else {
            findings.add(new Finding("F1", Finding.FindingType.TREND, Finding.Severity.POSITIVE,
                    "KPIs overall stable", String.format("All %d KPIs changed <20%% period-over-period", kpis.size()),
                    0.8, "Q1", Map.of("kpiCount", kpis.size())));
        }
        return findings;
    }

    /**
     * Returns the first row whose columns other than KPIs and period all equal those of row,
     * compared as String.valueOf text; a key absent from the other row compares as null. With no
     * dimension columns the first row in rows matches, and null comes back when nothing matches.
     */
    private static Map<String, Object> matchingRow(Map<String, Object> row, List<Map<String, Object>> rows, List<String> kpiNames) {
        for (Map<String, Object> other : rows) {
            boolean same = true;
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (kpiNames.contains(e.getKey()) || "period".equals(e.getKey())) continue;
                if (!String.valueOf(e.getValue()).equals(String.valueOf(other.get(e.getKey())))) {
                    same = false;
                    break;
                }
            }
            if (same) return other;
        }
        return null;
    }

    /**
     * Builds a prefix such as [region=east channel=app] from the same columns matchingRow
     * compares, in the map's iteration order; with no such columns it returns an empty string.
     */
    private static String dimensionLabel(Map<String, Object> row, List<String> kpiNames) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (kpiNames.contains(e.getKey()) || "period".equals(e.getKey())) continue;
            sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
        }
        return sb.length() > 0 ? "[" + sb.toString().trim() + "] " : "";
    }
}

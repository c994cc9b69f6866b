/*
 * Measures how often an action event follows a trigger event with the same key within a time
 * window. buildQueries turns the five required table and column params into one aggregate SQL
 * query over a 7-day date range. computeResult reads that query's single row and grades the share
 * of matched triggers into one finding. buildQueries reads the required params without checking
 * them, so they must first pass validateParams. Both steps read window_minutes with the same
 * default of 10.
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
 * Event correlation mode — time-window correlation between two event streams.
 *
 * <p>Analyzes whether action-event 2 occurred within N minutes of trigger-event 1.</p>
 *
 * <p>Required params: trigger_table, action_table, join_key, trigger_time, action_time</p>
 * <p>Optional params: window_minutes (default 10), date_column (default ds), end_date; the lookback is fixed at 7 days</p>
 */
public class EventMode implements ModeHandler {

    @Override
    public String mode() {
        return "event";
    }

    @Override
    public ModeSpec spec() {
        // Only window_minutes gets a declared default here; date_column and end_date fall back to
        // ds and yesterday() inside buildQueries.
        return ModeSpec.of(
                "event",
                "Time-window event correlation",
                List.of("trigger_table", "action_table", "join_key", "trigger_time", "action_time"),
                Map.of("window_minutes", 10),
                "Analyze correlated actions within N minutes after a trigger event "
                        + "(e.g. operator response after an alert)"
        );
    }

    @Override
    public String validateParams(Map<String, Object> params, AgentContext ctx) {
        // Checks run in a fixed order and return the message for the first blank param only, so a
        // caller missing several params sees them one at a time.
        if (isBlank(params.get("trigger_table"))) return "Required: trigger_table (trigger-event table)";
        if (isBlank(params.get("action_table"))) return "Required: action_table (action-event table)";
        if (isBlank(params.get("join_key"))) return "Required: join_key (correlation key)";
        if (isBlank(params.get("trigger_time"))) return "Required: trigger_time (trigger time column)";
        if (isBlank(params.get("action_time"))) return "Required: action_time (action time column)";
        // Null means every required param is present.
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> params, AgentContext ctx) {
        // ═══ Required params extraction ═══
        String trigTable = str(params.get("trigger_table"));
        String actTable = str(params.get("action_table"));
        String joinKey = str(params.get("join_key"));
        String trigTime = str(params.get("trigger_time"));
        String actTime = str(params.get("action_time"));
        // The value is inserted into DATEADD as minutes, bounding how late an action may follow
        // its trigger.
        int windowMin = intOr(params.get("window_minutes"), 10);
        String dateCol = strOr(params.get("date_column"), "ds");

        // Date computation
        LocalDate endDate = SchemaInferenceHelper.parseDate(strOr(params.get("end_date"), yesterday()));
        // The format is resolved from the date column and context, so the quoted date literals
        // take the form chosen for that column.
        java.time.format.DateTimeFormatter fmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
        String eDate = endDate.format(fmt);
        // BETWEEN includes both ends, so with one value per day both CTEs scan eight days. Actions
        // are filtered by the same range, so a trigger near the end can only match actions dated
        // inside it.
        String sDate = endDate.minusDays(7).format(fmt);

        // ═══ Build query ═══
        String sql = String.format(
                "WITH triggers AS (\n" +
                        "  SELECT %s, CAST(%s AS DATETIME) AS trigger_ts\n" +
                        "  FROM %s\n" +
                        "  WHERE %s BETWEEN '%s' AND '%s'\n" +
                        "),\n" +
                        "actions AS (\n" +
                        "  SELECT %s, CAST(%s AS DATETIME) AS action_ts\n" +
                        "  FROM %s\n" +
                        "  WHERE %s BETWEEN '%s' AND '%s'\n" +
                        "),\n" +
                        "matched AS (\n" +
                        "  SELECT t.%s,\n" +
                        "    t.trigger_ts,\n" +
                        "    MIN(a.action_ts) AS action_ts,\n" +
                        "    CASE WHEN MIN(a.action_ts) IS NOT NULL THEN 1 ELSE 0 END AS has_action,\n" +
                        "    DATEDIFF(MIN(a.action_ts), t.trigger_ts, 'ss') AS delay_sec\n" +
                        "  FROM triggers t\n" +
                        "  LEFT JOIN actions a\n" +
                        "    ON t.%s = a.%s\n" +
                        "    AND a.action_ts >= t.trigger_ts\n" +
                        "    AND a.action_ts <= DATEADD(t.trigger_ts, %d, 'mi')\n" +
                        "  GROUP BY t.%s, t.trigger_ts\n" +
                        ")\n" +
                        "SELECT\n" +
                        "  COUNT(1) AS total_triggers,\n" +
                        "  SUM(has_action) AS matched_count,\n" +
                        "  ROUND(SUM(has_action) * 1.0 / NULLIF(COUNT(1), 0), 4) AS match_rate,\n" +
                        "  ROUND(AVG(CASE WHEN has_action=1 THEN delay_sec END), 2) AS avg_delay_sec,\n" +
                        "  ROUND(MAX(CASE WHEN has_action=1 THEN delay_sec END), 2) AS max_delay_sec\n" +
                        "FROM matched\n" +
                        "LIMIT 1;",
                joinKey, trigTime, trigTable, dateCol, sDate, eDate,
                joinKey, actTime, actTable, dateCol, sDate, eDate,
                joinKey, joinKey, joinKey, windowMin, joinKey
        );

        // Each trigger is left-joined to actions with the same join_key timed from the trigger up
        // to windowMin minutes later, and MIN keeps the earliest one. Example: with a 10-minute
        // window, a trigger at 08:00 with actions at 08:04 and 08:09 gives has_action 1 and
        // delay_sec 240. Triggers sharing key and timestamp collapse into one group. NULLIF avoids
        // a division by zero, and the delay figures ignore unmatched triggers.
        return List.of(
                QuerySpec.agg("Q1", "Time-window event correlation", sql,
                        List.of("total_triggers", "matched_count", "match_rate", "avg_delay_sec", "max_delay_sec"))
        );
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> results, Map<String, Object> params) {
        List<Finding> findings = new ArrayList<>();

        // An empty result list or a query with no rows yields one INFO finding instead of reading
        // a row.
        if (results.isEmpty() || results.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.RELATIONSHIP, Finding.Severity.INFO,
                    "No data", "No trigger events", 0.5, "Q1", Map.of()));
            return findings;
        }

        Map<String, Object> row = results.get(0).get(0);
        double totalTriggers = toDouble(row.get("total_triggers"));
        double matchedCount = toDouble(row.get("matched_count"));
        double matchRate = toDouble(row.get("match_rate"));
        double avgDelay = toDouble(row.get("avg_delay_sec"));

        // An aggregate query returns one row even when no triggers fall in range, with
        // total_triggers 0, so this guard catches the case the first check lets through.
        if (totalTriggers <= 0) {
            findings.add(new Finding("F1", Finding.FindingType.RELATIONSHIP, Finding.Severity.INFO,
                    "No trigger events", "total_triggers=0", 0.5, "Q1", Map.of()));
            return findings;
        }

        // Read again with the same default as buildQueries, so the message names the window the
        // query used.
        int windowMin = intOr(params.get("window_minutes"), 10);

        // ── F1 event correlation intensity ──
        if (matchRate >= 0.5) {
            // A rate of at least 0.5 counts as strong; the rate is multiplied by 100 for display,
            // so 0.6 prints as 60.0%.
            findings.add(new Finding("F1", Finding.FindingType.RELATIONSHIP, Finding.Severity.POSITIVE,
                    String.format("Strong event correlation: %.1f%% of triggers had a follow-up action within %d minutes", matchRate * 100, windowMin),
                    String.format("Total triggers=%,.0f, matched=%,.0f, avg delay=%.1fs", totalTriggers, matchedCount, avgDelay),
                    0.85, "Q1", Map.of("matchRate", matchRate, "avgDelaySec", avgDelay)));
        } else if (matchRate >= 0.1) {
            // Reached for rates from 0.1 up to below 0.5. Example: 48 matched out of 120 triggers
            // gives 0.4.
            findings.add(new Finding("F1", Finding.FindingType.RELATIONSHIP, Finding.Severity.INFO,
                    String.format("Moderate event correlation: %.1f%% (window=%d minutes)", matchRate * 100, windowMin),
                    String.format("Avg delay=%.1fs; consider widening the window", avgDelay),
                    0.7, "Q1", Map.of("matchRate", matchRate, "avgDelaySec", avgDelay)));
        } else {
            // Below 0.1, for example 5 matched out of 120 triggers gives about 0.042.
            findings.add(new Finding("F1", Finding.FindingType.RELATIONSHIP, Finding.Severity.WARNING,
                    String.format("Weak event correlation: only %.1f%% matched within the %d-minute window", matchRate * 100, windowMin),
                    "The events may have no causal relationship, or the window is too short",
                    0.75, "Q1", Map.of("matchRate", matchRate, "avgDelaySec", avgDelay)));
        }

        return findings;
    }
}

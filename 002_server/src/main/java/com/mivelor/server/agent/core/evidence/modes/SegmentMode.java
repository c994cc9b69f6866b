/*
 * Splits each entity's time-ordered rows into runs of the same state and reports the largest run.
 * buildQueries emits one query Q1. It uses LAG to fetch each entity's previous state, marks a
 * change where the state differs, and turns a running sum of changes into segment_id. It then
 * counts rows per segment, optionally adds a duration in seconds, and can apply a seven-day
 * partition filter. computeResult counts segments per state and warns when the largest segment has
 * more than 10 rows.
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
 * evidence_build mode: segment.
 *
 * State segment splitting + duration computation.
 * LAG → is_change → cumulative segment_id → duration.
 */
public class SegmentMode implements ModeHandler {

    @Override
    public String mode() { return "segment"; }

    @Override
    public ModeSpec spec() {
        // The only default, computeDuration false, keeps the duration column out of the query.
        return ModeSpec.of("segment",
                "State segment splitting + duration computation",
                List.of("tables", "entity_column", "state_column", "time_column"),
                Map.of("computeDuration", false),
                "Split time periods by state field and compute the duration of each segment (e.g. device online/offline segments)");
    }

    @Override
    public String validateParams(Map<String, Object> args, AgentContext ctx) {
        if (isBlank(args.get("tables"))) return "Required: tables (table name)";
        if (isBlank(args.get("entity_column"))) return "Required: entity_column (entity identifier column)";
        if (isBlank(args.get("state_column"))) return "Required: state_column (state column)";
        if (isBlank(args.get("time_column"))) return "Required: time_column (time column)";
        String stateCol = str(args.get("state_column"));
        String timeCol = str(args.get("time_column"));
        // Rejects using one column as both state and time, because comparing that column with its
        // own predecessor under its own ordering would start a new segment at each distinct time
        // value.
        if (stateCol != null && stateCol.equals(timeCol)) {
            return "state_column and time_column cannot be the same (state_column should be a state/category column such as campaign_status; time_column should be a time column such as stat_date)";
        }
        return null;
    }

    @Override
    public List<QuerySpec> buildQueries(Map<String, Object> args, AgentContext ctx) {
        String table = firstTable(args.get("tables"));
        String entity = str(args.get("entity_column"));
        String state = str(args.get("state_column"));
        String timeCol = str(args.get("time_column"));
        String dateCol = strOr(args.get("date_column"), null);
        String endDate = strOr(args.get("end_date"), null);
        // Only a real Boolean true enables duration; a string such as "true" leaves it off.
        boolean computeDuration = Boolean.TRUE.equals(args.get("computeDuration"));

        // 可选分区过滤：如果指定了 date_column，按日期范围过滤（截止日期默认昨天）。
        // 使用 SchemaInferenceHelper.parseDate() 解析多种日期格式，
        // 再通过 resolveSqlDateFormat() 检测目标列格式用于 SQL 输出。
        boolean hasPartition = (dateCol != null && !dateCol.isEmpty());
        // startDate stays null when there is no partition column, and the WHERE clause is then
        // empty.
        String startDate = null;
        if (hasPartition) {
            if (endDate == null || endDate.isEmpty()) {
                endDate = yesterday(); // 昨天
            }
            // 使用 SchemaInferenceHelper 解析多种格式的日期
            LocalDate end = SchemaInferenceHelper.parseDate(endDate);
            // 使用 resolveSqlDateFormat 将目标列格式应用到 SQL 中
            DateTimeFormatter sqlFmt = SchemaInferenceHelper.resolveSqlDateFormat(dateCol, ctx);
            // endDate is replaced with the formatted string so the SQL uses the column's own
            // layout; the window runs from seven days before the end date through the end date,
            // both inclusive.
            endDate = end.format(sqlFmt);
            startDate = end.minusDays(7).format(sqlFmt);
        }

        // Optional duration column (seconds between first and last row of a segment)
        String durationCol = "";
        if (computeDuration) {
            // The 'ss' unit makes DATEDIFF return the seconds between a segment's first and last
            // time; the leading comma and newline attach the column to the final SELECT list.
            durationCol = ",\n    DATEDIFF(MAX(CAST(" + timeCol + " AS DATETIME)), MIN(CAST(" + timeCol + " AS DATETIME)), 'ss') AS duration_sec";
        }

        // 构建分区过滤WHERE子句
        String whereClause = hasPartition
                ? String.format("  WHERE %s BETWEEN '%s' AND '%s'\n", dateCol, startDate, endDate)
                : "";

        // 使用LAG做状态切割
        String sql = String.format("""
                WITH step1 AS (
                  SELECT %s, %s, %s,
                    LAG(%s) OVER(PARTITION BY %s ORDER BY %s) AS prev_state
                  FROM %s
                %s),
                step2 AS (
                  SELECT *,
                    CASE WHEN %s != NVL(prev_state, '') THEN 1 ELSE 0 END AS is_change
                  FROM step1
                ),
                step3 AS (
                  SELECT *,
                    SUM(is_change) OVER(PARTITION BY %s ORDER BY %s
                      ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) AS segment_id
                  FROM step2
                )
                SELECT %s, segment_id,
                  MIN(%s) AS seg_start_state,
                  COUNT(1) AS seg_row_count%s
                FROM step3
                GROUP BY %s, segment_id
                ORDER BY COUNT(1) DESC
                LIMIT 100;""", entity, state, timeCol,
                state, entity, timeCol, table, whereClause, state, entity, timeCol,
                entity, state, durationCol, entity);

        // How the query splits segments: one entity's states A, A, B, B, A give is_change 1, 0, 1,
        // 0, 1, because the first row is compared with '' through NVL. Their segment_id values are
        // 1, 1, 2, 2, 3, so the final SELECT yields three segments with 2, 2 and 1 rows, and MIN
        // over a segment returns its single state. These column names must match the aliases in
        // that SELECT.
        List<String> cols = new ArrayList<>(List.of(entity, "segment_id", "seg_start_state", "seg_row_count"));
        if (computeDuration) cols.add("duration_sec");
        return List.of(new QuerySpec("Q1", "State segment splitting aggregation", sql, cols, 100, 60000, hasPartition, false));
    }

    @Override
    public List<Finding> computeResult(List<List<Map<String, Object>>> qr, Map<String, Object> args) {
        List<Finding> findings = new ArrayList<>();
        // No rows yields one informational SEGMENT finding.
        if (qr.isEmpty() || qr.get(0).isEmpty()) {
            findings.add(new Finding("F1", Finding.FindingType.SEGMENT, Finding.Severity.INFO,
                    "No data", "No state transition records", 0.5, "Q1", Map.of()));
            return findings;
        }

        List<Map<String, Object>> rows = qr.get(0);
        // Counts segments, not rows, per state; LinkedHashMap keeps first-seen order, which
        // follows the query's descending row counts.
        Map<String, Integer> stateFreq = new LinkedHashMap<>();
        int maxRowCount = 0;
        String maxState = "";

        for (Map<String, Object> r : rows) {
            String state = str(r.get("seg_start_state"));
            int cnt = (int) toDouble(r.get("seg_row_count"));

            stateFreq.merge(state, 1, Integer::sum);
            // The strict comparison keeps the earliest row on ties, and because rows arrive sorted
            // by count descending, this is the first row with a count above zero.
            if (cnt > maxRowCount) { maxRowCount = cnt; maxState = state; }
        }

        // F1: largest segment (bottleneck hint)
        if (maxRowCount > 10) {
            // The threshold counts rows, not elapsed time, so a segment of 11 rows triggers the
            // warning even when duration_sec is short.
            findings.add(new Finding("F1", Finding.FindingType.SEGMENT, Finding.Severity.WARNING,
                    String.format("Potential bottleneck: longest segment of state '%s' contains %d rows", maxState, maxRowCount),
                    String.format("State distribution: %s", stateFreq),
                    0.75, "Q1", Map.of("maxState", maxState, "maxRowCount", maxRowCount, "stateFreq", stateFreq)));
        } else {
            // rows.size() is the number of segments returned, at most the query's LIMIT of 100.
            findings.add(new Finding("F1", Finding.FindingType.SEGMENT, Finding.Severity.POSITIVE,
                    String.format("State transitions normal: %d segments, %d state types", rows.size(), stateFreq.size()),
                    "No notable bottleneck", 0.8, "Q1", Map.of("segmentCount", rows.size(), "stateTypes", stateFreq.size())));
        }

        return findings;
    }

}

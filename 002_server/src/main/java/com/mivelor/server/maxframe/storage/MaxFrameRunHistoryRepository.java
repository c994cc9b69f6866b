/*
 * Reads and writes maxframe_run_history rows through the UDF JdbcTemplate. insert stores a
 * complete row. updateOnFinish later overwrites duration, status, DAG, diagnostics and error by id
 * and leaves the other columns as they were. listByDraft returns a draft's rows newest first, and
 * one shared row mapper turns each row into an entity.
 */
package com.mivelor.server.maxframe.storage;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class MaxFrameRunHistoryRepository {
    private final JdbcTemplate jt;
    public MaxFrameRunHistoryRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) { this.jt = jt; }

    /**
     * duration_ms and cell_line go through getObject first, because getLong and getInt return 0
     * for NULL; this keeps "not set" apart from a real zero.
     */
    private static final RowMapper<MaxFrameRunHistoryEntity> MAPPER = (rs, i) -> new MaxFrameRunHistoryEntity(
            rs.getString("id"),
            rs.getString("draft_id"),
            rs.getString("session_id"),
            rs.getString("mode"),
            rs.getLong("started_at"),
            rs.getObject("duration_ms") == null ? null : rs.getLong("duration_ms"),
            rs.getString("status"),
            rs.getString("logview_url"),
            rs.getString("dag_json"),
            rs.getString("diagnostics_json"),
            rs.getString("preview_json"),
            rs.getString("output_tables_json"),
            rs.getString("stdout_log_path"),
            rs.getString("stderr_log_path"),
            rs.getString("error_json"),
            rs.getString("cell_id"),
            rs.getString("cell_label"),
            rs.getObject("cell_line") == null ? null : rs.getInt("cell_line"));

    public void insert(MaxFrameRunHistoryEntity e) {
        // Null durationMs and cellLine values are bound as SQL NULL, and the column order matches
        // the placeholders.
        jt.update("INSERT INTO maxframe_run_history(id, draft_id, session_id, mode, started_at, duration_ms,\n"
                + "  status, logview_url, dag_json, diagnostics_json, preview_json, output_tables_json,\n"
                + "  stdout_log_path, stderr_log_path, error_json, cell_id, cell_label, cell_line)\n"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                e.id(), e.draftId(), e.sessionId(), e.mode(), e.startedAt(), e.durationMs(),
                e.status(), e.logviewUrl(), e.dagJson(), e.diagnosticsJson(), e.previewJson(), e.outputTablesJson(),
                e.stdoutLogPath(), e.stderrLogPath(), e.errorJson(), e.cellId(), e.cellLabel(), e.cellLine());
    }

    public List<MaxFrameRunHistoryEntity> listByDraft(String draftId) {
        // Rows come newest first by start time, matching the draft and started_at index; an
        // unknown draft gives an empty list.
        return jt.query("SELECT * FROM maxframe_run_history WHERE draft_id=? ORDER BY started_at DESC",
                MAPPER, draftId);
    }

    public int updateOnFinish(String id, long durationMs, String status, String dagJson,
                              String diagnosticsJson, String errorJson) {
        // Returns the number of rows changed: 1 when the id exists, since id is the primary key,
        // and 0 otherwise. session_id, logview, preview, output tables and log paths are left
        // unchanged.
        return jt.update("UPDATE maxframe_run_history SET duration_ms=?, status=?, dag_json=?, diagnostics_json=?,"
                + " error_json=? WHERE id=?", durationMs, status, dagJson, diagnosticsJson, errorJson, id);
    }
}

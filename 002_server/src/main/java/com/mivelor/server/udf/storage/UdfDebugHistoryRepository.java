/*
 * Stores debug runs per draft in udf_debug_history. insert opens a row under a caller-chosen TEXT
 * id; updateOnFinish fills in duration, exit code, status and log path by that id.
 * markRunningKilled switches a row that is still RUNNING to KILLED. The list and latest queries
 * return runs newest-started first.
 */
package com.mivelor.server.udf.storage;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UdfDebugHistoryRepository {
    private final JdbcTemplate jt;
    public UdfDebugHistoryRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) { this.jt = jt; }

    /**
     * getLong and getInt return 0 for SQL NULL, so nullable columns are checked with getObject to
     * keep null apart from a real 0.
     */
    private static final RowMapper<UdfDebugHistoryEntity> MAPPER = (rs, i) -> new UdfDebugHistoryEntity(
            rs.getString("id"),
            rs.getString("draft_id"),
            rs.getLong("started_at"),
            rs.getObject("duration_ms") == null ? null : rs.getLong("duration_ms"),
            rs.getObject("exit_code") == null ? null : rs.getInt("exit_code"),
            rs.getString("input_table"),
            rs.getObject("input_row_count") == null ? null : rs.getInt("input_row_count"),
            rs.getString("status"),
            rs.getString("log_path"));

    public void insert(UdfDebugHistoryEntity e) {
        jt.update("INSERT INTO udf_debug_history(id, draft_id, started_at, duration_ms, exit_code,\n"
                + "  input_table, input_row_count, status, log_path)\n"
                + "VALUES (?,?,?,?,?,?,?,?,?)",
                e.id(), e.draftId(), e.startedAt(), e.durationMs(), e.exitCode(),
                e.inputTable(), e.inputRowCount(), e.status(), e.logPath());
    }

    public List<UdfDebugHistoryEntity> listByDraft(String draftId) {
        return jt.query("SELECT * FROM udf_debug_history WHERE draft_id=? ORDER BY started_at DESC",
                MAPPER, draftId);
    }

    /**
     * Returns the rows changed: 0 when no entry has this id, otherwise 1, since id is the primary
     * key. It has no status condition, so it also overwrites KILLED.
     */
    public int updateOnFinish(String id, long durationMs, int exitCode, String status, String logPath) {
        return jt.update("UPDATE udf_debug_history SET duration_ms=?, exit_code=?, status=?, log_path=? WHERE id=?",
                durationMs, exitCode, status, logPath, id);
    }

    public java.util.Optional<UdfDebugHistoryEntity> findById(String id) {
        // id is the primary key, so the list holds at most one row.
        return jt.query("SELECT * FROM udf_debug_history WHERE id=?", MAPPER, id).stream().findFirst();
    }

    public java.util.Optional<UdfDebugHistoryEntity> findLatestByDraftId(String draftId) {
        return jt.query(
                "SELECT * FROM udf_debug_history WHERE draft_id=? ORDER BY started_at DESC LIMIT 1",
                MAPPER, draftId).stream().findFirst();
    }

    /** Marks the entry KILLED if it is still RUNNING; {@code reason} is not stored. */
    public void markRunningKilled(String id, String reason) {
        // The status check makes this a no-op for runs already finished or killed.
        jt.update("UPDATE udf_debug_history SET status='KILLED' WHERE id=? AND status='RUNNING'", id);
    }
}

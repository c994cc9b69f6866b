/*
 * Records compile and syntax-check results per draft in udf_compile_history and reads them back
 * newest first. insert leaves kind to the column default 'JAVA', while insertPython writes
 * 'PY_SYNTAX'. The mapper turns the stored 0/1 flag and a possibly null id back into the entity.
 */
package com.mivelor.server.udf.storage;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UdfCompileHistoryRepository {
    private final JdbcTemplate jt;
    public UdfCompileHistoryRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) { this.jt = jt; }

    /**
     * getLong yields 0 for SQL NULL, so id is checked with getObject first; only a stored 1 counts
     * as truncated.
     */
    private static final RowMapper<UdfCompileHistoryEntity> MAPPER = (rs, i) -> new UdfCompileHistoryEntity(
            rs.getObject("id") == null ? null : rs.getLong("id"),
            rs.getString("draft_id"),
            rs.getLong("ts"),
            rs.getString("status"),
            rs.getString("diagnostics_json"),
            rs.getInt("diagnostics_truncated") == 1,
            rs.getString("full_log_path"),
            rs.getString("jar_sha256"),
            rs.getLong("duration_ms"),
            rs.getString("kind"));

    public void insert(UdfCompileHistoryEntity e) {
        // The entity's id and kind are not written: id comes from the INTEGER PRIMARY KEY and kind
        // takes its default 'JAVA'.
        jt.update("INSERT INTO udf_compile_history(draft_id, ts, status, diagnostics_json,\n"
                + "  diagnostics_truncated, full_log_path, jar_sha256, duration_ms)\n"
                + "VALUES (?,?,?,?,?,?,?,?)",
                e.draftId(), e.ts(), e.status(), e.diagnosticsJson(),
                e.diagnosticsTruncated() ? 1 : 0, e.fullLogPath(), e.jarSha256(), e.durationMs());
    }

    public List<UdfCompileHistoryEntity> listByDraft(String draftId) {
        return jt.query("SELECT * FROM udf_compile_history WHERE draft_id=? ORDER BY ts DESC",
                MAPPER, draftId);
    }

    /**
     * LIMIT 1 on ts DESC is served by the (draft_id, ts DESC) index; no rows gives Optional.empty.
     */
    public java.util.Optional<UdfCompileHistoryEntity> findLatestByDraftId(String draftId) {
        List<UdfCompileHistoryEntity> rows = jt.query(
                "SELECT * FROM udf_compile_history WHERE draft_id=? ORDER BY ts DESC LIMIT 1",
                MAPPER, draftId);
        return rows.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(rows.get(0));
    }

    public void clearFullLogPath(long id) {
        // Only the log path is cleared; the rest of the history row stays.
        jt.update("UPDATE udf_compile_history SET full_log_path=NULL WHERE id=?", id);
    }

    /** Python 语法检查历史不产生 .jar，记为 kind='PY_SYNTAX'。 */
    public int insertPython(String draftId, long ts, String status,
                            String diagnosticsJson, String fullLogPath, long durationMs) {
        // Returns the affected row count, 1 on success; truncated is fixed at 0 and no jar hash is
        // stored.
        return jt.update("INSERT INTO udf_compile_history(draft_id, ts, status, diagnostics_json,\n"
                        + "  diagnostics_truncated, full_log_path, jar_sha256, duration_ms, kind)\n"
                        + "VALUES (?,?,?,?,0,?,NULL,?,?)",
                draftId, ts, status, diagnosticsJson, fullLogPath, durationMs, "PY_SYNTAX");
    }
}

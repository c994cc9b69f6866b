/*
 * Persists coding jobs and their event log through JdbcTemplate, using SQL that relies on SQLite's
 * strftime for millisecond-scaled timestamps. Row mappers rebuild CodingJob and CodingJobEvent and
 * turn SQL NULL into null Longs. State-changing writes go through fragment-based updates guarded
 * by the job's version, a given status or the active status set, and each of these bumps version
 * and updated_at. Heartbeat refreshes, inherited-context writes and outcome-report marks leave
 * version unchanged. Events get database-generated ids and are read back in ascending id order;
 * pruning removes old events but keeps job rows.
 */
package com.mivelor.server.coding.job;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * coding_jobs / coding_job_events 的 JDBC 仓储。
 */
@Repository
public class CodingJobRepository {

    private final JdbcTemplate jdbc;

    public CodingJobRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The column-to-component mapping must follow the CodingJob record order. Status text goes
     * through CodingJobStatus.fromString, and the three optional timestamps use nullableLong.
     */
    private static final RowMapper<CodingJob> JOB_MAPPER = (rs, rowNum) -> new CodingJob(
            rs.getString("job_id"),
            rs.getString("parent_session_id"),
            rs.getString("child_session_id"),
            rs.getString("kind"),
            rs.getString("goal"),
            CodingJobStatus.fromString(rs.getString("status")),
            rs.getInt("progress_pct"),
            rs.getString("parent_tool_call_id"),
            rs.getString("connection_id"),
            rs.getString("project"),
            rs.getString("artifact_path"),
            rs.getString("result_summary"),
            rs.getString("error_message"),
            rs.getString("error_code"),
            rs.getLong("version"),
            nullableLong(rs, "heartbeat_at"),
            rs.getLong("created_at"),
            rs.getLong("updated_at"),
            nullableLong(rs, "started_at"),
            nullableLong(rs, "finished_at")
    );

    private static final RowMapper<CodingJobEvent> EVENT_MAPPER = (rs, rowNum) -> new CodingJobEvent(
            rs.getLong("event_id"),
            rs.getString("job_id"),
            rs.getString("event_type"),
            rs.getString("message"),
            rs.getString("payload_json"),
            rs.getLong("created_at")
    );

    /**
     * ResultSet.getLong returns 0 for SQL NULL, so wasNull is what tells an absent timestamp apart
     * from a real 0.
     */
    private static Long nullableLong(ResultSet rs, String col) throws SQLException {
        long v = rs.getLong(col);
        return rs.wasNull() ? null : v;
    }

    /**
     * The 20 placeholders follow the record's component order. Status is stored as the enum name,
     * which is the text the status filters elsewhere compare against.
     */
    public void insert(CodingJob j) {
        jdbc.update("""
            INSERT INTO coding_jobs (
                job_id, parent_session_id, child_session_id, kind, goal, status, progress_pct,
                parent_tool_call_id, connection_id, project, artifact_path, result_summary,
                error_message, error_code, version, heartbeat_at,
                created_at, updated_at, started_at, finished_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """,
                j.jobId(), j.parentSessionId(), j.childSessionId(), j.kind(), j.goal(),
                j.status().name(), j.progressPct(),
                j.parentToolCallId(), j.connectionId(), j.project(), j.artifactPath(),
                j.resultSummary(), j.errorMessage(), j.errorCode(),
                j.version(), j.heartbeatAt(),
                j.createdAt(), j.updatedAt(), j.startedAt(), j.finishedAt());
    }

    /**
     * queryForObject throws on zero rows, and that exception is mapped to Optional.empty here.
     */
    public Optional<CodingJob> findById(String jobId) {
        try {
            return Optional.ofNullable(
                    jdbc.queryForObject("SELECT * FROM coding_jobs WHERE job_id = ?", JOB_MAPPER, jobId));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    // ---------- 父侧继承上下文 ----------

    /** 保存父侧推理上下文快照 JSON。 */
    public void updateInheritedReasoning(String jobId, String json) {
        // inherited_reasoning is not part of CodingJob, so it is reachable only through this pair
        // of methods. This write touches neither version nor updated_at.
        jdbc.update("UPDATE coding_jobs SET inherited_reasoning = ? WHERE job_id = ?", json, jobId);
    }

    /** 读取父侧继承上下文快照 JSON;无行返回 null。 */
    public String findInheritedReasoning(String jobId) {
        // A missing job and a stored NULL both come back as null, so callers cannot tell them
        // apart.
        try {
            return jdbc.queryForObject(
                    "SELECT inherited_reasoning FROM coding_jobs WHERE job_id = ?", String.class, jobId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /** 所有父会话合计最近 N 条。 */
    public List<CodingJob> findRecent(int limit) {
        // Ordered by updated_at, so any update, including a heartbeat refresh, moves a job up the
        // list.
        return jdbc.query("SELECT * FROM coding_jobs ORDER BY updated_at DESC LIMIT ?", JOB_MAPPER, limit);
    }

    /** 最近 N 条作业(按父会话隔离)。 */
    public List<CodingJob> findRecentByParent(String parentSessionId, int limit) {
        return jdbc.query(
                "SELECT * FROM coding_jobs WHERE parent_session_id = ? ORDER BY updated_at DESC LIMIT ?",
                JOB_MAPPER, parentSessionId, limit);
    }

    /** 仍处于活跃态的作业。 */
    public List<CodingJob> findActiveAll() {
        // The active set (PENDING, RUNNING, AWAITING_CONFIRM) is repeated literally in the other
        // active queries and in updateIfActive. Changing one copy without the others makes the
        // lists and counts disagree.
        return jdbc.query(
                "SELECT * FROM coding_jobs WHERE status IN ('PENDING','RUNNING','AWAITING_CONFIRM') "
                        + "ORDER BY created_at DESC", JOB_MAPPER);
    }

    // ---------- 活跃与未回传作业 ----------

    /**
     * 父会话最新创建的一条活跃作业。
     */
    public Optional<CodingJob> findLatestActiveByParent(String parentSessionId) {
        try {
            // LIMIT 1 keeps queryForObject to a single row even when the parent has several active
            // jobs; the newest by created_at wins.
            return Optional.ofNullable(jdbc.queryForObject(
                    "SELECT * FROM coding_jobs WHERE parent_session_id = ? "
                            + "AND status IN ('PENDING','RUNNING','AWAITING_CONFIRM') "
                            + "ORDER BY created_at DESC LIMIT 1",
                    JOB_MAPPER, parentSessionId));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /** 父会话活跃作业数(含 PENDING)。 */
    public int countActiveByParent(String parentSessionId) {
        // COUNT always returns a row, so the null guard only protects the unboxing.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM coding_jobs WHERE parent_session_id = ? "
                        + "AND status IN ('PENDING','RUNNING','AWAITING_CONFIRM')",
                Integer.class, parentSessionId);
        return n == null ? 0 : n;
    }

    /** 全局活跃作业数。 */
    public int countActiveGlobal() {
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM coding_jobs WHERE status IN ('PENDING','RUNNING','AWAITING_CONFIRM')",
                Integer.class);
        return n == null ? 0 : n;
    }

    /** 父会话下已终态但结果未回传的作业。 */
    public List<CodingJob> findUnreportedOutcomesByParent(String parentSessionId, int max) {
        // Returns jobs oldest updated_at first, bounded by max. CANCELLED is included here but
        // excluded from the count below.
        return jdbc.query(
                "SELECT * FROM coding_jobs WHERE parent_session_id = ? "
                        + "AND status IN ('SUCCEEDED','FAILED','CANCELLED','INTERRUPTED') "
                        + "AND outcome_reported_at IS NULL ORDER BY updated_at ASC LIMIT ?",
                JOB_MAPPER, parentSessionId, max);
    }

    /**
     * 父会话是否仍有结果未回传的非 CANCELLED 终态作业。
     */
    public boolean hasUnreportedNonCancelledOutcomes(String parentSessionId) {
        return countUnreportedNonCancelledOutcomes(parentSessionId) > 0;
    }

    /** 父会话下结果未回传的非 CANCELLED 终态作业数。 */
    public int countUnreportedNonCancelledOutcomes(String parentSessionId) {
        // Same filter as above minus CANCELLED, so a parent whose only unreported outcomes are
        // cancellations counts 0.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM coding_jobs WHERE parent_session_id = ? "
                        + "AND status IN ('SUCCEEDED','FAILED','INTERRUPTED') "
                        + "AND outcome_reported_at IS NULL",
                Integer.class, parentSessionId);
        return n != null ? n : 0;
    }

    /** 标记作业结果已回传。幂等,只写一次。 */
    public void markOutcomeReported(String jobId) {
        // The IS NULL guard keeps the first report time, so repeat calls update nothing. Version
        // and updated_at stay unchanged.
        jdbc.update(
                "UPDATE coding_jobs SET outcome_reported_at = strftime('%s','now')*1000 "
                        + "WHERE job_id = ? AND outcome_reported_at IS NULL", jobId);
    }

    /**
     * 清空作业结果回传时间戳，使其重新算作未回传。
     */
    public void clearOutcomeReported(String jobId) {
        // Unconditional reset: if the job is still terminal, it appears again in both unreported
        // queries.
        jdbc.update("UPDATE coding_jobs SET outcome_reported_at = NULL WHERE job_id = ?", jobId);
    }

    /**
     * 以 version 为栅栏做 CAS 更新。version 不等 → 返回 false。
     */
    public boolean casUpdate(String jobId, long expectedVersion, String setSql, Object... setArgs) {
        // Validation runs before any SQL is built, so a bad fragment throws
        // IllegalArgumentException instead of reaching the database.
        assertSafeSetFragment(setSql, setArgs.length);
        // Binding order mirrors placeholder order: fragment args, then job_id, then version.
        // Example: setSql "status = ?, progress_pct = ?" with ("RUNNING", 10) binds ["RUNNING",
        // 10, jobId, expectedVersion].
        Object[] args = new Object[setArgs.length + 2];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = jobId;
        args[setArgs.length + 1] = expectedVersion;
        int affected = jdbc.update(
                "UPDATE coding_jobs SET " + setSql + ", version = version + 1, "
                        + "updated_at = strftime('%s','now')*1000 WHERE job_id = ? AND version = ?",
                args);
        // Zero rows means either the version has moved on or the job does not exist.
        return affected == 1;
    }

    /**
     * 无条件更新,仍自增 version。
     */
    public void update(String jobId, String setSql, Object... setArgs) {
        // No version or status guard: this overwrites whatever is stored, yet still bumps version,
        // so a concurrent casUpdate holding the old version then fails.
        assertSafeSetFragment(setSql, setArgs.length);
        Object[] args = new Object[setArgs.length + 1];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = jobId;
        jdbc.update("UPDATE coding_jobs SET " + setSql + ", version = version + 1, "
                + "updated_at = strftime('%s','now')*1000 WHERE job_id = ?", args);
    }

    /**
     * 值变化才落库的进度写:仅当 progressPct 真的变了才更新并自增 version,返回是否更新了。
     */
    public boolean updateProgressIfChanged(String jobId, int progressPct) {
        // The progress_pct <> ? guard makes an unchanged value a no-op. Writing 40 over 40 touches
        // no row, keeps version and returns false, and a missing job also returns false.
        int affected = jdbc.update(
                "UPDATE coding_jobs SET progress_pct = ?, version = version + 1, "
                        + "updated_at = strftime('%s','now')*1000 "
                        + "WHERE job_id = ? AND progress_pct <> ?",
                progressPct, jobId, progressPct);
        return affected == 1;
    }

    /**
     * 仅当状态仍 PENDING/RUNNING/AWAITING_CONFIRM 时才更新。
     */
    public boolean updateIfActive(String jobId, String setSql, Object... setArgs) {
        assertSafeSetFragment(setSql, setArgs.length);
        Object[] args = new Object[setArgs.length + 1];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = jobId;
        // Returns false once the job's status is outside the active set, so a terminal job is left
        // as it is.
        int affected = jdbc.update(
                "UPDATE coding_jobs SET " + setSql + ", version = version + 1, "
                        + "updated_at = strftime('%s','now')*1000 "
                        + "WHERE job_id = ? AND status IN ('PENDING','RUNNING','AWAITING_CONFIRM')",
                args);
        return affected == 1;
    }

    /**
     * SET 片段校验:禁止 null 与分号,并校验占位符数与绑定参数数一致。
     */
    private static void assertSafeSetFragment(String setSql, int argCount) {
        if (setSql == null) {
            throw new IllegalArgumentException("setSql 不能为 null");
        }
        if (setSql.indexOf(';') >= 0) {
            throw new IllegalArgumentException("setSql 片段禁止包含 ';'（防堆叠语句注入）: " + setSql);
        }
        // Counts every '?' character, including any inside a quoted literal, so "message = 'why?'"
        // with no args fails the check.
        int placeholders = 0;
        for (int i = 0; i < setSql.length(); i++) {
            if (setSql.charAt(i) == '?') {
                placeholders++;
            }
        }
        if (placeholders != argCount) {
            throw new IllegalArgumentException(
                    "setSql 占位符数(" + placeholders + ") 与绑定参数数(" + argCount + ") 不一致: " + setSql);
        }
    }

    /** 仅当状态仍为指定值时才更新。 */
    public boolean updateIfStatus(String jobId, String expectedStatus, String setSql, Object... setArgs) {
        // expectedStatus is compared with the stored text, which insert writes as the enum name,
        // e.g. "AWAITING_CONFIRM". It binds after job_id.
        assertSafeSetFragment(setSql, setArgs.length);
        Object[] args = new Object[setArgs.length + 2];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = jobId;
        args[setArgs.length + 1] = expectedStatus;
        int affected = jdbc.update(
                "UPDATE coding_jobs SET " + setSql + ", version = version + 1, "
                        + "updated_at = strftime('%s','now')*1000 WHERE job_id = ? AND status = ?",
                args);
        return affected == 1;
    }

    /** 刷新心跳。返回 true 表示该 job 仍存在且被刷新。 */
    public boolean updateHeartbeat(String jobId) {
        // Touches heartbeat_at and updated_at but not version, so a heartbeat does not invalidate
        // a version held for casUpdate.
        int n = jdbc.update(
                "UPDATE coding_jobs SET heartbeat_at = strftime('%s','now')*1000, "
                        + "updated_at = strftime('%s','now')*1000 WHERE job_id = ?", jobId);
        return n == 1;
    }

    /** 把 RUNNING/AWAITING_CONFIRM 且无心跳或心跳早于 {@code heartbeatBefore} 的 job 置为 INTERRUPTED。 */
    public int markStaleRunningInterrupted(long heartbeatBefore) {
        // PENDING jobs are never touched, and a job that never sent a heartbeat is interrupted
        // whatever its age. Example: heartbeatBefore = now − 60000 interrupts RUNNING or
        // AWAITING_CONFIRM jobs silent for over a minute. Returns the number of rows changed.
        return jdbc.update(
                "UPDATE coding_jobs SET status = 'INTERRUPTED', error_code = 'HEARTBEAT_EXPIRED', "
                        + "error_message = '服务重启或 worker 异常导致心跳超时', "
                        + "version = version + 1, "
                        + "updated_at = strftime('%s','now')*1000, finished_at = strftime('%s','now')*1000 "
                        + "WHERE status IN ('RUNNING','AWAITING_CONFIRM') "
                        + "AND (heartbeat_at IS NULL OR heartbeat_at < ?)",
                heartbeatBefore);
    }

    /**
     * event_id is left to the database. created_at comes from SQLite at one-second resolution,
     * scaled to milliseconds.
     */
    public void appendEvent(String jobId, String eventType, String message, String payloadJson) {
        jdbc.update("""
                INSERT INTO coding_job_events (job_id, event_type, message, payload_json, created_at)
                VALUES (?, ?, ?, ?, strftime('%s','now')*1000)
                """, jobId, eventType, message, payloadJson);
    }

    /** 取 {@code sinceEventId} 之后的事件(升序,截断于 limit)。 */
    public List<CodingJobEvent> findEventsSince(String jobId, long sinceEventId, int limit) {
        // event_id > ? makes the bound exclusive: passing the id of the last event already held
        // returns only newer ones.
        return jdbc.query(
                "SELECT * FROM coding_job_events WHERE job_id = ? AND event_id > ? "
                        + "ORDER BY event_id ASC LIMIT ?",
                EVENT_MAPPER, jobId, sinceEventId, limit);
    }

    public List<CodingJobEvent> findRecentEvents(String jobId, int limit) {
        // The inner query takes the newest limit events and the outer one puts them back in
        // ascending order; with ids 1..500 and limit 200 it returns 301..500.
        return jdbc.query(
                "SELECT * FROM (SELECT * FROM coding_job_events WHERE job_id = ? ORDER BY event_id DESC LIMIT ?) "
                        + "ORDER BY event_id ASC", EVENT_MAPPER, jobId, limit);
    }

    /**
     * 删除 {@code updatedBefore} 之前更新的终态作业的事件记录，以及已无作业行的残留事件；
     * 作业主记录保留。
     */
    public int pruneEventsBefore(long updatedBefore) {
        // Removes only the events of terminal jobs whose updated_at is before the cutoff; active
        // jobs keep their full log.
        int events = jdbc.update(
                "DELETE FROM coding_job_events WHERE job_id IN ("
                        + "  SELECT job_id FROM coding_jobs "
                        + "  WHERE status IN ('SUCCEEDED','FAILED','CANCELLED','INTERRUPTED') "
                        + "  AND updated_at < ?)",
                updatedBefore);
        // 作业行已不存在但事件残留。
        events += jdbc.update(
                "DELETE FROM coding_job_events WHERE job_id NOT IN (SELECT job_id FROM coding_jobs)");
        // The total counts both deletes. The orphan sweep ignores updatedBefore and runs on every
        // call.
        return events;
    }
}

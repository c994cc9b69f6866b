/*
 * Persists build tasks, their event log and their per-stage run rows through `JdbcTemplate`, using
 * SQLite functions (`strftime`, `last_insert_rowid`) for millisecond timestamps. Task writes use
 * optimistic locking. A caller loads a task, passes its `version` to a `cas*` method, and the
 * update matches on `task_id` and that version while bumping it. A `false` result means another
 * writer changed the row first. Heartbeat sweeps change status in bulk by timeout. Events are
 * append-only and read incrementally by `event_id`. Stage runs are inserted as `RUNNING` and later
 * finished. `TASK_MAPPER` decodes `status` with `BuildTaskStatus.valueOf`, so a status string
 * outside the enum throws on read.
 */
package com.mivelor.server.knowledge.build.task;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * 构建任务仓储。封装 {@code semantic_build_tasks} / {@code _events} / {@code _stage_runs} 三张表的 CRUD 操作，
 * 提供版本号 CAS 装载 + 增量事件游标查询 + 级联清理。
 */
@Repository
public class BuildTaskRepository {

    /**
     * Single shared template used by every query; the class holds no other state.
     */
    private final JdbcTemplate jdbc;

    public BuildTaskRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ── 行映射 ────────────────────────────────────────────────────────────────────

    private static final RowMapper<BuildTask> TASK_MAPPER = (rs, i) -> new BuildTask(
            rs.getString("task_id"),
            rs.getString("domain"),
            BuildTaskStatus.valueOf(rs.getString("status")),
            rs.getString("current_stage"),
            rs.getInt("stage_progress_pct"),
            rs.getInt("overall_progress_pct"),
            rs.getString("wait_reason"),
            rs.getString("wait_payload_json"),
            rs.getLong("wait_seq"),
            rs.getString("request_json"),
            rs.getString("snapshot_json"),
            rs.getString("mining_signals_json"),
            rs.getString("error_message"),
            rs.getString("error_code"),
            rs.getString("connection_id"),
            rs.getString("project"),
            rs.getLong("version"),
            nullableLong(rs, "heartbeat_at"),
            rs.getLong("created_at"),
            rs.getLong("updated_at"),
            nullableLong(rs, "started_at"),
            nullableLong(rs, "finished_at"),
            rs.getString("origin_session_id")
    );

    /**
     * Maps one `semantic_build_task_events` row; `payload_json` is passed through as a raw string.
     */
    private static final RowMapper<BuildTaskEvent> EVENT_MAPPER = (rs, i) -> new BuildTaskEvent(
            rs.getLong("event_id"),
            rs.getString("task_id"),
            rs.getString("event_type"),
            rs.getString("stage"),
            rs.getString("message"),
            rs.getString("payload_json"),
            rs.getLong("created_at")
    );

    /**
     * `finished_at` goes through `nullableLong`, so an unfinished run keeps null instead of 0.
     */
    private static final RowMapper<BuildStageRun> STAGE_RUN_MAPPER = (rs, i) -> new BuildStageRun(
            rs.getLong("stage_run_id"),
            rs.getString("task_id"),
            rs.getString("stage"),
            rs.getInt("attempt"),
            rs.getString("status"),
            rs.getLong("started_at"),
            nullableLong(rs, "finished_at"),
            rs.getString("error_message"),
            rs.getString("output_summary")
    );

    /**
     * `getLong` returns 0 for SQL NULL; `wasNull` tells a real 0 from a missing value so nullable
     * columns map to null.
     */
    private static Long nullableLong(ResultSet rs, String col) throws SQLException {
        long v = rs.getLong(col);
        return rs.wasNull() ? null : v;
    }

    // ── 任务 CRUD ────────────────────────────────────────────────────────────────

    public void insert(BuildTask t) {
        // The column list and the 23 placeholders must stay in the same order as the arguments
        // below. Status is stored as the enum name. `version` and the timestamps are written
        // exactly as the caller supplies them.
        jdbc.update("""
                INSERT INTO semantic_build_tasks (
                    task_id, domain, status, current_stage,
                    stage_progress_pct, overall_progress_pct,
                    wait_reason, wait_payload_json, wait_seq,
                    request_json, snapshot_json, mining_signals_json,
                    error_message, error_code, connection_id, project,
                    version, heartbeat_at,
                    created_at, updated_at, started_at, finished_at, origin_session_id
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                t.taskId(), t.domain(), t.status().name(), t.currentStage(),
                t.stageProgressPct(), t.overallProgressPct(),
                t.waitReason(), t.waitPayloadJson(), t.waitSeq(),
                t.requestJson(), t.snapshotJson(), t.miningSignalsJson(),
                t.errorMessage(), t.errorCode(), t.connectionId(), t.project(),
                t.version(), t.heartbeatAt(),
                t.createdAt(), t.updatedAt(), t.startedAt(), t.finishedAt(), t.originSessionId()
        );
    }

    public Optional<BuildTask> findById(String taskId) {
        try {
            // `queryForObject` throws `EmptyResultDataAccessException` when no row matches; that
            // case is turned into `Optional.empty()`.
            return Optional.ofNullable(jdbc.queryForObject(
                    "SELECT * FROM semantic_build_tasks WHERE task_id = ?", TASK_MAPPER, taskId));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * 返回指定 domain 上最新的"活跃"任务（PENDING/RUNNING/WAITING_USER/CANCEL_REQUESTED），无则 empty。
     */
    public Optional<BuildTask> findActiveByDomain(String domain) {
        // The literal status list mirrors `BuildTaskStatus.ACTIVE` and must be kept in step with
        // it by hand. `ORDER BY created_at DESC LIMIT 1` returns only the newest active task if
        // several exist.
        List<BuildTask> rows = jdbc.query("""
                SELECT * FROM semantic_build_tasks
                WHERE domain = ? AND status IN ('PENDING','RUNNING','WAITING_USER','CANCEL_REQUESTED')
                ORDER BY created_at DESC LIMIT 1
                """, TASK_MAPPER, domain);
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    /**
     * 列出最近的任务（按更新时间倒序）。
     */
    public List<BuildTask> findRecent(int limit) {
        // Ordering by `updated_at` puts recently touched tasks first, not recently created ones.
        return jdbc.query("""
                SELECT * FROM semantic_build_tasks
                ORDER BY updated_at DESC LIMIT ?
                """, TASK_MAPPER, limit);
    }

    /**
     * 列出所有活跃任务。
     */
    public List<BuildTask> findActiveAll() {
        return jdbc.query("""
                SELECT * FROM semantic_build_tasks
                WHERE status IN ('PENDING','RUNNING','WAITING_USER','CANCEL_REQUESTED')
                ORDER BY created_at DESC
                """, TASK_MAPPER);
    }

    /**
     * 查找心跳超时的 RUNNING 任务。
     *
     * @param heartbeatBefore 上一次心跳的最晚可接受边界（毫秒纪元）；heartbeat_at &lt; 此值或为空即视为超时
     */
    public List<BuildTask> findStaleRunning(long heartbeatBefore) {
        // A RUNNING task that never wrote a heartbeat (NULL) counts as stale, just like one whose
        // heartbeat is older than the boundary.
        return jdbc.query("""
                SELECT * FROM semantic_build_tasks
                WHERE status = 'RUNNING'
                  AND (heartbeat_at IS NULL OR heartbeat_at < ?)
                """, TASK_MAPPER, heartbeatBefore);
    }

    /**
     * 版本号 CAS 更新 + 业务字段一次性 set（CAS + patch 合一）。
     *
     * <p>典型调用：
     * <pre>
     * BuildTask loaded = repo.findById(taskId).orElseThrow();
     * repo.casUpdate(taskId, loaded.version(), """
     *     status = 'RUNNING', started_at = ?, heartbeat_at = ?
     *     """, now, now);
     * </pre>
     *
     * <p><b>并发契约</b>：传入的 patch SQL 片段应只引用 bind 参数，不要写"条件读取旧 status 后写入"
     * 的写法；若需要按源 status 守卫，改用 {@link #casUpdateIfStatusIn} 显式列出允许的 status 集合。
     */
    public boolean casUpdate(String taskId, long expectedVersion, String setSql, Object... setArgs) {
        // The argument order must match the placeholders: the caller's SET arguments first, then
        // `task_id`, then the expected version for the WHERE clause.
        Object[] args = new Object[setArgs.length + 2];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = taskId;
        args[setArgs.length + 1] = expectedVersion;
        // Bumping `version` in the same statement makes every other holder of the old version fail
        // its next CAS. `updated_at` comes from second-resolution `strftime` × 1000, so it always
        // ends in 000 milliseconds.
        int affected = jdbc.update("UPDATE semantic_build_tasks SET " + setSql
                + ", version = version + 1, updated_at = strftime('%s','now')*1000"
                + " WHERE task_id = ? AND version = ?", args);
        // Zero affected rows covers both a missing task and a version mismatch; the boolean does
        // not tell the two apart.
        return affected == 1;
    }

    /**
     * CAS 更新 + status 白名单（乐观锁）：仅当版本号与 status 同时匹配时更新。
     *
     * <p>把"判定 + patch"合并到一条 SQL，消除读出状态与写入之间被并发更新 status 的窗口。
     *
     * @param allowed 允许的源 status 集合；为空或不在其中视为 CAS 失败
     */
    public boolean casUpdateIfStatusIn(String taskId, long expectedVersion,
                                       List<BuildTaskStatus> allowed,
                                       String setSql, Object... setArgs) {
        // An empty or null whitelist fails the CAS without touching the database.
        if (allowed == null || allowed.isEmpty()) return false;
        StringBuilder inClause = new StringBuilder();
        Object[] args = new Object[setArgs.length + 2 + allowed.size()];
        int p = 0;
        // Arguments follow placeholder order: SET arguments, then `task_id`, then version, then
        // one status name per `IN` slot.
        for (Object a : setArgs) args[p++] = a;
        args[p++] = taskId;
        args[p++] = expectedVersion;
        for (int i = 0; i < allowed.size(); i++) {
            // Builds one `?` per allowed status; for example `[RUNNING, WAITING_USER]` yields
            // `"?,?"` bound to `"RUNNING"` and `"WAITING_USER"`.
            if (i > 0) inClause.append(',');
            inClause.append('?');
            args[p++] = allowed.get(i).name();
        }
        int affected = jdbc.update("UPDATE semantic_build_tasks SET " + setSql
                + ", version = version + 1, updated_at = strftime('%s','now')*1000"
                + " WHERE task_id = ? AND version = ? AND status IN (" + inClause + ")", args);
        return affected == 1;
    }

    /**
     * CAS 更新 + wait_seq 守卫：仅当版本号与 wait_seq 同时匹配时更新。
     */
    public boolean casUpdateWithWaitSeq(String taskId, long expectedVersion, long expectedWaitSeq,
                                         String setSql, Object... setArgs) {
        // Adds the expected `wait_seq` as the last bound value. The update then succeeds only if
        // no newer wait has been opened since the caller read the task.
        Object[] args = new Object[setArgs.length + 3];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = taskId;
        args[setArgs.length + 1] = expectedVersion;
        args[setArgs.length + 2] = expectedWaitSeq;
        int affected = jdbc.update("UPDATE semantic_build_tasks SET " + setSql
                + ", version = version + 1, updated_at = strftime('%s','now')*1000"
                + " WHERE task_id = ? AND version = ? AND wait_seq = ?", args);
        return affected == 1;
    }

    /**
     * 心跳更新；写现在到 heartbeat_at。
     */
    public boolean updateHeartbeat(String taskId) {
        // Touches `heartbeat_at` and `updated_at` without bumping `version`, so heartbeats never
        // invalidate a version a worker already holds.
        int n = jdbc.update("UPDATE semantic_build_tasks SET heartbeat_at = strftime('%s','now')*1000,"
                + " updated_at = strftime('%s','now')*1000 WHERE task_id = ?", taskId);
        return n == 1;
    }

    /**
     * 把所有 heartbeat 超时的 RUNNING 任务标记为 INTERRUPTED。
     *
     * @param heartbeatBefore 心跳边界
     * @return 受影响行数
     */
    public int markStaleRunningInterrupted(long heartbeatBefore) {
        // Bulk sweep over the same stale condition as `findStaleRunning`. It bumps `version`, so a
        // worker that wakes later with its old version fails its next CAS.
        return jdbc.update("""
                UPDATE semantic_build_tasks
                SET status = 'INTERRUPTED',
                    error_code = 'HEARTBEAT_EXPIRED',
                    error_message = '服务重启或worker异常导致心跳超时',
                    version = version + 1,
                    updated_at = strftime('%s','now')*1000,
                    finished_at = strftime('%s','now')*1000
                WHERE status = 'RUNNING'
                  AND (heartbeat_at IS NULL OR heartbeat_at < ?)
                """, heartbeatBefore);
    }

    /**
     * 把心跳超时的 CANCEL_REQUESTED 任务标记为 CANCELLED；已有 finished_at 时保留原值。
     *
     * @param heartbeatBefore 心跳边界
     * @return 受影响行数
     */
    public int markStaleCancelRequestedToCancelled(long heartbeatBefore) {
        // `COALESCE` keeps any `finished_at` already set and only fills it when it is NULL.
        return jdbc.update("""
                UPDATE semantic_build_tasks
                SET status = 'CANCELLED',
                    version = version + 1,
                    updated_at = strftime('%s','now')*1000,
                    finished_at = COALESCE(finished_at, strftime('%s','now')*1000)
                WHERE status = 'CANCEL_REQUESTED'
                  AND (heartbeat_at IS NULL OR heartbeat_at < ?)
                """, heartbeatBefore);
    }

    // ── 事件 CRUD ────────────────────────────────────────────────────────────────

    public void appendEvent(String taskId, String eventType, String stage, String message, String payloadJson) {
        // `created_at` is taken from the database clock, not the caller's, so events share the
        // same time source as task timestamps.
        jdbc.update("""
                INSERT INTO semantic_build_task_events (task_id, event_type, stage, message, payload_json, created_at)
                VALUES (?, ?, ?, ?, ?, strftime('%s','now')*1000)
                """, taskId, eventType, stage, message, payloadJson);
    }

    /**
     * 增量拉取 sinceEventId 之后的事件，最多 limit 行；按 event_id 升序。
     */
    public List<BuildTaskEvent> findEventsSince(String taskId, long sinceEventId, int limit) {
        // Cursor read: pass the largest `event_id` already seen to get only newer rows, at most
        // `limit` of them, oldest first.
        return jdbc.query("""
                SELECT * FROM semantic_build_task_events
                WHERE task_id = ? AND event_id > ?
                ORDER BY event_id ASC
                LIMIT ?
                """, EVENT_MAPPER, taskId, sinceEventId, limit);
    }

    /**
     * 拉取最新 N 行事件（按 event_id 升序）。
     */
    public List<BuildTaskEvent> findRecentEvents(String taskId, int limit) {
        // The inner query takes the newest `limit` rows descending; the outer query re-sorts them
        // ascending. The last row's `event_id` can then seed `findEventsSince`.
        return jdbc.query("""
                SELECT * FROM (
                    SELECT * FROM semantic_build_task_events
                    WHERE task_id = ? ORDER BY event_id DESC LIMIT ?
                ) ORDER BY event_id ASC
                """, EVENT_MAPPER, taskId, limit);
    }

    // ── 阶段 run CRUD ────────────────────────────────────────────────────────────

    /**
     * 阶段开始：插入新 run 行，状态 RUNNING；返回 stage_run_id。
     */
    public long startStageRun(String taskId, String stage, int attempt) {
        // Each call inserts a new row, so retries of a stage produce separate rows told apart by
        // `attempt`.
        jdbc.update("""
                INSERT INTO semantic_build_stage_runs (task_id, stage, attempt, status, started_at)
                VALUES (?, ?, ?, 'RUNNING', strftime('%s','now')*1000)
                """, taskId, stage, attempt);
        // Reads the rowid of the row just inserted; a null result is reported as 0.
        Long id = jdbc.queryForObject("SELECT last_insert_rowid()", Long.class);
        return id == null ? 0L : id;
    }

    public void finishStageRun(long stageRunId, String status, String errorMessage, String outputSummary) {
        // Sets `finished_at` to the current time on every call; an unknown `stageRunId` updates
        // nothing and raises no error.
        jdbc.update("""
                UPDATE semantic_build_stage_runs
                SET status = ?, finished_at = strftime('%s','now')*1000,
                    error_message = ?, output_summary = ?
                WHERE stage_run_id = ?
                """, status, errorMessage, outputSummary, stageRunId);
    }

    public List<BuildStageRun> findStageRuns(String taskId) {
        // Ascending `stage_run_id` lists runs in insertion order across all stages.
        return jdbc.query("""
                SELECT * FROM semantic_build_stage_runs
                WHERE task_id = ? ORDER BY stage_run_id ASC
                """, STAGE_RUN_MAPPER, taskId);
    }

    /**
     * 统计某 stage 已有的 run 行数。
     */
    public int countAttempts(String taskId, String stage) {
        // Counts every run row for the stage, whatever its status, including one still RUNNING.
        Integer n = jdbc.queryForObject("""
                SELECT COUNT(*) FROM semantic_build_stage_runs WHERE task_id = ? AND stage = ?
                """, Integer.class, taskId, stage);
        return n == null ? 0 : n;
    }

    // ── 级联清理 ─────────────────────────────────────────────────────────────────

    /**
     * 级联删除任务：先删 events / stage_runs 再删 tasks 行。
     *
     * @return true 表示 tasks 表实际删除了行
     */
    public boolean deleteTaskCascade(String taskId) {
        // Child rows are removed before the task row. The result reflects only the task delete: it
        // is false for an unknown id even if child rows were removed.
        jdbc.update("DELETE FROM semantic_build_task_events WHERE task_id = ?", taskId);
        jdbc.update("DELETE FROM semantic_build_stage_runs WHERE task_id = ?", taskId);
        int n = jdbc.update("DELETE FROM semantic_build_tasks WHERE task_id = ?", taskId);
        return n > 0;
    }
}

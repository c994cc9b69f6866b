/*
 * Stores pipeline tasks, items and events in three tables through JdbcTemplate. It uses
 * SQLite-specific SQL such as strftime('%s','now')*1000, which gives millisecond timestamps with
 * second precision, and last_insert_rowid(). Task state changes go through casUpdate, which only
 * succeeds while the caller's version still matches and then increments it.
 * markStaleRunningInterrupted also increments the version, so a worker holding the old version
 * loses its next CAS, while updateHeartbeat leaves the version alone. Item rows are updated
 * directly without versions, and events are append-only and read back ordered by event_id, which
 * serves as the polling cursor.
 */
package com.mivelor.server.aigc.pipeline;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * AIGC 一鍵生成流水線 - 持久化層。
 *
 * <p>CAS（樂觀鎖）原語 {@link #casUpdate} 以 "where task_id=? and version=?" 更新任務，
 * 命中後 version 自增。
 */
@Repository
public class AigcPipelineRepository {

    private final JdbcTemplate jdbc;

    public AigcPipelineRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ==================== Mappers ====================

    private static final RowMapper<AigcPipelineTask> TASK_MAPPER = (rs, i) -> new AigcPipelineTask(
            rs.getString("task_id"),
            rs.getString("project_id"),
            AigcPipelineStatus.valueOf(rs.getString("status")),
            rs.getString("current_phase"),
            rs.getInt("overall_progress_pct"),
            rs.getString("config_json"),
            rs.getString("error_message"),
            rs.getString("error_code"),
            rs.getLong("version"),
            nullableLong(rs, "heartbeat_at"),
            rs.getLong("created_at"),
            rs.getLong("updated_at"),
            nullableLong(rs, "started_at"),
            nullableLong(rs, "finished_at")
    );

    /**
     * Item status is kept as the raw column string, unlike task status, which is parsed into
     * AigcPipelineStatus.
     */
    private static final RowMapper<AigcPipelineItem> ITEM_MAPPER = (rs, i) -> new AigcPipelineItem(
            rs.getLong("item_id"),
            rs.getString("task_id"),
            rs.getString("type"),
            rs.getString("ref_id"),
            rs.getString("depends_on_json"),
            rs.getString("status"),
            rs.getInt("attempt"),
            rs.getInt("max_retries"),
            rs.getString("result_path"),
            rs.getString("error_message"),
            nullableLong(rs, "started_at"),
            nullableLong(rs, "finished_at")
    );

    /**
     * item_id goes through nullableLong because task-level events carry no item.
     */
    private static final RowMapper<AigcPipelineEvent> EVENT_MAPPER = (rs, i) -> new AigcPipelineEvent(
            rs.getLong("event_id"),
            rs.getString("task_id"),
            rs.getString("event_type"),
            nullableLong(rs, "item_id"),
            rs.getString("message"),
            rs.getString("payload_json"),
            rs.getLong("created_at")
    );

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked right afterwards to tell a real 0 from
     * a missing value.
     */
    private static Long nullableLong(ResultSet rs, String col) throws SQLException {
        long v = rs.getLong(col);
        return rs.wasNull() ? null : v;
    }

    // ==================== Task CRUD ====================

    public void insert(AigcPipelineTask t) {
        // version and heartbeat are written exactly as the record holds them, so the caller sets
        // the starting version that later casUpdate calls must match.
        jdbc.update("""
                INSERT INTO aigc_pipeline_tasks (
                    task_id, project_id, status, current_phase, overall_progress_pct,
                    config_json, error_message, error_code, version, heartbeat_at,
                    created_at, updated_at, started_at, finished_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                t.taskId(), t.projectId(), t.status().name(), t.currentPhase(),
                t.overallProgressPct(), t.configJson(), t.errorMessage(), t.errorCode(),
                t.version(), t.heartbeatAt(), t.createdAt(), t.updatedAt(),
                t.startedAt(), t.finishedAt()
        );
    }

    public Optional<AigcPipelineTask> findById(String taskId) {
        try {
            // queryForObject throws when there are zero rows, and that case is turned into an
            // empty Optional.
            return Optional.ofNullable(jdbc.queryForObject(
                    "SELECT * FROM aigc_pipeline_tasks WHERE task_id = ?", TASK_MAPPER, taskId));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /** 查指定專案最新的活動中（未終態）任務。 */
    public Optional<AigcPipelineTask> findActiveByProject(String projectId) {
        // Active means one of the five non-terminal statuses listed; if several tasks match, only
        // the newest by created_at is returned.
        List<AigcPipelineTask> rows = jdbc.query(
                "SELECT * FROM aigc_pipeline_tasks WHERE project_id = ? "
                + "AND status IN ('PENDING','RUNNING','PAUSE_REQUESTED','PAUSED','CANCEL_REQUESTED') "
                + "ORDER BY created_at DESC LIMIT 1",
                TASK_MAPPER, projectId);
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    /** 列表查詢（最近 N 條）。 */
    public List<AigcPipelineTask> findRecent(int limit) {
        // Ordered by updated_at, so a task touched by a heartbeat or a state change moves to the
        // top.
        return jdbc.query(
                "SELECT * FROM aigc_pipeline_tasks ORDER BY updated_at DESC LIMIT ?",
                TASK_MAPPER, limit);
    }

    public List<AigcPipelineTask> findRecentByProject(String projectId, int limit) {
        return jdbc.query(
                "SELECT * FROM aigc_pipeline_tasks WHERE project_id = ? ORDER BY updated_at DESC LIMIT ?",
                TASK_MAPPER, projectId, limit);
    }

    /** 查所有未終態任務。 */
    public List<AigcPipelineTask> findActiveAll() {
        return jdbc.query(
                "SELECT * FROM aigc_pipeline_tasks WHERE status IN "
                + "('PENDING','RUNNING','PAUSE_REQUESTED','PAUSED','CANCEL_REQUESTED') "
                + "ORDER BY created_at DESC",
                TASK_MAPPER);
    }

    /**
     * CAS 原子更新：UPDATE ... WHERE task_id = ? AND version = ?
     *
     * <p>{@code setSql} 不帶 SET 關鍵字；本方法自動將 version +1 並刷新 updated_at。
     *
     * @return 是否命中；未命中表示並發衝突。
     */
    public boolean casUpdate(String taskId, long expectedVersion, String setSql, Object... setArgs) {
        // The argument order must match the placeholders: the caller's SET values come first, then
        // task_id and the expected version for the WHERE clause. For example, casUpdate("t1", 4,
        // "status = ?", "PAUSED") runs with [PAUSED, t1, 4] and leaves version 5 on a match.
        Object[] args = new Object[setArgs.length + 2];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        args[setArgs.length] = taskId;
        args[setArgs.length + 1] = expectedVersion;
        int affected = jdbc.update(
                "UPDATE aigc_pipeline_tasks SET " + setSql + ", version = version + 1, "
                        + "updated_at = strftime('%s','now')*1000 WHERE task_id = ? AND version = ?",
                args
        );
        // Zero affected rows means the task is gone or another writer has already moved the
        // version on; the caller must reload the task before trying again.
        return affected == 1;
    }

    /** 心跳刷新：非 CAS 語義，不遞增 version。 */
    public boolean updateHeartbeat(String taskId) {
        // Also refreshes updated_at, which moves the task up in findRecent results, but leaves
        // version unchanged so that an in-flight CAS is not disturbed.
        int n = jdbc.update(
                "UPDATE aigc_pipeline_tasks SET heartbeat_at = strftime('%s','now')*1000, "
                        + "updated_at = strftime('%s','now')*1000 WHERE task_id = ?",
                taskId
        );
        return n == 1;
    }

    /**
     * 把心跳超時的 RUNNING / *_REQUESTED 任務標記為 INTERRUPTED。
     */
    public int markStaleRunningInterrupted(long heartbeatBefore) {
        // A task with no heartbeat at all counts as stale, while PENDING and PAUSED rows are left
        // untouched. The return value is the number of tasks changed, and because version
        // increments, a worker still driving such a task fails its next casUpdate.
        return jdbc.update(
                "UPDATE aigc_pipeline_tasks SET status = 'INTERRUPTED', "
                        + "error_code = 'HEARTBEAT_EXPIRED', "
                        + "error_message = '服务重启或 worker 异常导致心跳超时', "
                        + "version = version + 1, updated_at = strftime('%s','now')*1000, "
                        + "finished_at = strftime('%s','now')*1000 "
                        + "WHERE status IN ('RUNNING','PAUSE_REQUESTED','CANCEL_REQUESTED') "
                        + "AND (heartbeat_at IS NULL OR heartbeat_at < ?)",
                heartbeatBefore
        );
    }

    // ==================== Events ====================

    public void appendEvent(String taskId, String eventType, Long itemId, String message, String payloadJson) {
        // event_id is assigned by the database and created_at is stamped there too; itemId may be
        // null for task-level events.
        jdbc.update(
                "INSERT INTO aigc_pipeline_events (task_id, event_type, item_id, message, payload_json, created_at) "
                        + "VALUES (?, ?, ?, ?, ?, strftime('%s','now')*1000)",
                taskId, eventType, itemId, message, payloadJson
        );
    }

    /** 增量事件流：since=eventId（不含本身）→ 起始游標；limit 防止單次返回過大。 */
    public List<AigcPipelineEvent> findEventsSince(String taskId, long sinceEventId, int limit) {
        // event_id > since excludes the cursor itself, so passing the last id seen never returns
        // that event again.
        return jdbc.query(
                "SELECT * FROM aigc_pipeline_events WHERE task_id = ? AND event_id > ? "
                        + "ORDER BY event_id ASC LIMIT ?",
                EVENT_MAPPER, taskId, sinceEventId, limit
        );
    }

    public List<AigcPipelineEvent> findRecentEvents(String taskId, int limit) {
        // The inner query takes the newest limit rows by descending id and the outer query puts
        // them back in ascending order, so a limit of 200 over 350 events returns the last 200,
        // oldest first.
        return jdbc.query(
                "SELECT * FROM (SELECT * FROM aigc_pipeline_events WHERE task_id = ? "
                        + "ORDER BY event_id DESC LIMIT ?) ORDER BY event_id ASC",
                EVENT_MAPPER, taskId, limit
        );
    }

    // ==================== Items ====================

    public long insertItem(String taskId, String type, String refId, String dependsOnJson, int maxRetries) {
        // Every new item starts as PENDING with attempt 0 and no start or finish time.
        jdbc.update(
                "INSERT INTO aigc_pipeline_items (task_id, type, ref_id, depends_on_json, status, attempt, max_retries) "
                        + "VALUES (?, ?, ?, ?, 'PENDING', 0, ?)",
                taskId, type, refId, dependsOnJson, maxRetries
        );
        Long id = jdbc.queryForObject("SELECT last_insert_rowid()", Long.class);
        // The id comes from the insert just above; a null result is reported as 0.
        return id == null ? 0 : id;
    }

    /** 直接以 SUCCEEDED 插入並帶 resultPath。 */
    public void insertDoneItem(String taskId, String type, String refId, int maxRetries, String resultPath) {
        // Inserts an already completed item with no depends_on_json and no started_at, attempt 0,
        // and finished_at set to now.
        jdbc.update(
                "INSERT INTO aigc_pipeline_items (task_id, type, ref_id, status, attempt, max_retries, result_path, finished_at) "
                        + "VALUES (?, ?, ?, 'SUCCEEDED', 0, ?, ?, strftime('%s','now')*1000)",
                taskId, type, refId, maxRetries, resultPath
        );
    }

    public List<AigcPipelineItem> findItems(String taskId) {
        // Ordered by item_id, which is the insertion order of the items.
        return jdbc.query(
                "SELECT * FROM aigc_pipeline_items WHERE task_id = ? ORDER BY item_id ASC",
                ITEM_MAPPER, taskId);
    }

    public Optional<AigcPipelineItem> findItem(long itemId) {
        try {
            return Optional.ofNullable(jdbc.queryForObject(
                    "SELECT * FROM aigc_pipeline_items WHERE item_id = ?", ITEM_MAPPER, itemId));
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    public void markItemRunning(long itemId, int attempt) {
        // COALESCE keeps the first started_at across retries, while finished_at and error_message
        // left by a previous failure are cleared.
        jdbc.update(
                "UPDATE aigc_pipeline_items SET status = 'RUNNING', attempt = ?, "
                        + "started_at = COALESCE(started_at, strftime('%s','now')*1000), "
                        + "finished_at = NULL, error_message = NULL WHERE item_id = ?",
                attempt, itemId
        );
    }

    public void markItemSucceeded(long itemId, String resultPath) {
        // Clears any error message left by an earlier failed attempt.
        jdbc.update(
                "UPDATE aigc_pipeline_items SET status = 'SUCCEEDED', result_path = ?, "
                        + "error_message = NULL, finished_at = strftime('%s','now')*1000 WHERE item_id = ?",
                resultPath, itemId
        );
    }

    public void markItemFailed(long itemId, String errorMessage) {
        // result_path and attempt keep their previous values.
        jdbc.update(
                "UPDATE aigc_pipeline_items SET status = 'FAILED', error_message = ?, "
                        + "finished_at = strftime('%s','now')*1000 WHERE item_id = ?",
                errorMessage, itemId
        );
    }

    public void markItemSkipped(long itemId) {
        // Only status and finished_at change, so an earlier error_message stays in place.
        jdbc.update(
                "UPDATE aigc_pipeline_items SET status = 'SKIPPED', finished_at = strftime('%s','now')*1000 WHERE item_id = ?",
                itemId
        );
    }

    public void resetItemToPending(long itemId) {
        // attempt and started_at are kept, so the retry count carries across the reset, and the
        // next markItemRunning call sets the new attempt.
        jdbc.update(
                "UPDATE aigc_pipeline_items SET status = 'PENDING', error_message = NULL, finished_at = NULL WHERE item_id = ?",
                itemId
        );
    }

    /** 統計某任務下指定狀態的子項數。 */
    public int countByStatus(String taskId, String status) {
        // Status is compared as an exact string, so callers should pass the AigcPipelineItem
        // constants.
        Integer n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM aigc_pipeline_items WHERE task_id = ? AND status = ?",
                Integer.class, taskId, status);
        return n == null ? 0 : n;
    }

    /** 連帶刪除事件/項，再刪任務本身。 */
    public boolean deleteTaskCascade(String taskId) {
        // Events and items are deleted before the task row. The return value reflects only the
        // task row, so false means no task existed, even if stray items or events were removed.
        jdbc.update("DELETE FROM aigc_pipeline_events WHERE task_id = ?", taskId);
        jdbc.update("DELETE FROM aigc_pipeline_items WHERE task_id = ?", taskId);
        int n = jdbc.update("DELETE FROM aigc_pipeline_tasks WHERE task_id = ?", taskId);
        return n > 0;
    }
}

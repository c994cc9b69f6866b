package com.mivelor.server.imagegen;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * 视频生成任务持久化（video_generation_jobs 表），重启后轮询仍能找回任务。
 */
@Repository
public class VideoJobRepository {

    public record Entry(String taskId, String operationId, String model, String sessionId,
                        String aigcProjectId, String status, String localPath, String error,
                        String provenanceJson, long createdAt) {
    }

    private final JdbcTemplate jdbcTemplate;

    private final RowMapper<Entry> rowMapper = (rs, rowNum) -> new Entry(
            rs.getString("task_id"), rs.getString("operation_id"), rs.getString("model"),
            rs.getString("session_id"), rs.getString("aigc_project_id"), rs.getString("status"),
            rs.getString("local_path"), rs.getString("error"), rs.getString("provenance_json"),
            rs.getLong("created_at"));

    public VideoJobRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public Entry find(String taskId) {
        List<Entry> list = jdbcTemplate.query(
                "SELECT * FROM video_generation_jobs WHERE task_id = ?", rowMapper, taskId);
        return list.isEmpty() ? null : list.get(0);
    }

    public void save(Entry e) {
        jdbcTemplate.update(
                "INSERT OR REPLACE INTO video_generation_jobs (task_id, operation_id, model, session_id, " +
                "aigc_project_id, status, local_path, error, provenance_json, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                e.taskId(), e.operationId(), e.model(), e.sessionId(), e.aigcProjectId(),
                e.status(), e.localPath(), e.error(), e.provenanceJson(), e.createdAt());
    }

    /** 删除早于 cutoff（毫秒）的终态任务。 */
    public int deleteExpiredTerminal(long cutoff) {
        return jdbcTemplate.update(
                "DELETE FROM video_generation_jobs WHERE created_at < ? AND status IN ('SUCCEEDED', 'FAILED')",
                cutoff);
    }
}

package com.mivelor.server.repository;

import com.mivelor.server.entity.ImportTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Import task data access via JdbcTemplate
 */
@Repository
public class ImportTaskRepository {
    
    private final JdbcTemplate jdbcTemplate;
    
    public ImportTaskRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
    
    // Row mapper for ImportTask
    private final RowMapper<ImportTask> importTaskRowMapper = new RowMapper<ImportTask>() {
        @Override
        public ImportTask mapRow(ResultSet rs, int rowNum) throws SQLException {
            ImportTask task = new ImportTask();
            task.setId(rs.getString("id"));
            task.setFileName(rs.getString("file_name"));
            task.setFilePath(rs.getString("file_path"));
            task.setFileSize(rs.getLong("file_size"));
            task.setFileType(rs.getString("file_type"));
            task.setTargetProject(rs.getString("target_project"));
            task.setTargetTable(rs.getString("target_table"));
            task.setImportMode(rs.getString("import_mode"));
            task.setDdl(rs.getString("ddl"));
            task.setPartitionInfo(rs.getString("partition_info"));
            task.setStatus(rs.getString("status"));
            task.setProgress(rs.getInt("progress"));
            task.setCreatedAt(rs.getLong("created_at"));
            // getLong returns 0 for SQL NULL, so wasNull is checked to leave completedAt unset
            // rather than storing 0 for an unfinished task.
            Long completedAt = rs.getLong("completed_at");
            if (!rs.wasNull()) {
                task.setCompletedAt(completedAt);
            }
            task.setErrorMessage(rs.getString("error_message"));
            task.setImportLog(rs.getString("import_log"));
            task.setConnectionId(rs.getString("connection_id"));
            return task;
        }
    };
    
    /**
     * Find all import tasks
     * @return List of all import tasks, ordered by creation time descending
     */
    public List<ImportTask> findAll() {
        String sql = "SELECT * FROM import_tasks ORDER BY created_at DESC";
        return jdbcTemplate.query(sql, importTaskRowMapper);
    }
    
    /**
     * Find import task by ID
     * @param id Task ID
     * @return Optional containing the task, or empty if not found
     */
    public Optional<ImportTask> findById(String id) {
        String sql = "SELECT * FROM import_tasks WHERE id = ?";
        try {
            // queryForObject throws when no row matches; that exception is caught below and turned
            // into an empty Optional.
            ImportTask task = jdbcTemplate.queryForObject(sql, importTaskRowMapper, id);
            return Optional.ofNullable(task);
        } catch (Exception e) {
            return Optional.empty();
        }
    }
    
    /**
     * Save or update import task
     * @param task Task to save
     * @return Saved task
     */
    public ImportTask save(ImportTask task) {
        // Insert or update is chosen by a prior lookup by id, so two concurrent saves of a new id
        // can both take the insert branch.
        Optional<ImportTask> existing = findById(task.getId());
        
        if (!existing.isPresent()) {
            // Insert new task
            String sql = "INSERT INTO import_tasks (id, file_name, file_path, file_size, file_type, " +
                         "target_project, target_table, import_mode, ddl, partition_info, " +
                         "status, progress, created_at, completed_at, error_message, import_log, connection_id) " +
                         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Parameter order must match the seventeen column names listed above one for one; the
            // id goes first here.
            jdbcTemplate.update(sql, 
                task.getId(), task.getFileName(), task.getFilePath(), task.getFileSize(), task.getFileType(),
                task.getTargetProject(), task.getTargetTable(), task.getImportMode(), task.getDdl(), task.getPartitionInfo(),
                task.getStatus(), task.getProgress(), task.getCreatedAt(), task.getCompletedAt(), task.getErrorMessage(),
                task.getImportLog(), task.getConnectionId());
        } else {
            // Update existing task
            String sql = "UPDATE import_tasks SET file_name = ?, file_path = ?, file_size = ?, file_type = ?, " +
                         "target_project = ?, target_table = ?, import_mode = ?, ddl = ?, partition_info = ?, " +
                         "status = ?, progress = ?, created_at = ?, completed_at = ?, error_message = ?, " +
                         "import_log = ?, connection_id = ? WHERE id = ?";
            // The id goes last here because it binds the WHERE clause; every other column is
            // overwritten with the task's current values, nulls included.
            jdbcTemplate.update(sql, 
                task.getFileName(), task.getFilePath(), task.getFileSize(), task.getFileType(),
                task.getTargetProject(), task.getTargetTable(), task.getImportMode(), task.getDdl(), task.getPartitionInfo(),
                task.getStatus(), task.getProgress(), task.getCreatedAt(), task.getCompletedAt(), task.getErrorMessage(),
                task.getImportLog(), task.getConnectionId(), task.getId());
        }
        
        return task;
    }
    
    /**
     * Delete import task by ID
     * @param id Task ID
     */
    public void deleteById(String id) {
        String sql = "DELETE FROM import_tasks WHERE id = ?";
        jdbcTemplate.update(sql, id);
    }
    
    /**
     * Update task progress
     * @param id Task ID
     * @param progress Progress value
     * @param status New status
     */
    public void updateProgress(String id, int progress, String status) {
        // Only progress and status change here; completed_at, error_message and the log keep their
        // stored values.
        String sql = "UPDATE import_tasks SET progress = ?, status = ? WHERE id = ?";
        jdbcTemplate.update(sql, progress, status, id);
    }
    
    /**
     * Update task status with optional error message
     * @param id Task ID
     * @param status New status
     * @param completedAt Completion timestamp (null if not completed)
     * @param errorMessage Error message (null if no error)
     */
    public void updateStatus(String id, String status, Long completedAt, String errorMessage) {
        // Get existing log
        Optional<ImportTask> taskOpt = findById(id);
        String existingLog = "";
        // A missing task or a null log starts the new log from an empty string instead of
        // appending to "null".
        if (taskOpt.isPresent() && taskOpt.get().getImportLog() != null) {
            existingLog = taskOpt.get().getImportLog();
        }
        
        // Append status update to log
        String newLog = existingLog + "[Status Update] " + 
            (status.equals("completed") ? "Task completed at " : "Task failed at ") + 
            new Date().toString() + "\n";
        
        // The error line is appended only when a message is given, after the status line.
        if (errorMessage != null) {
            newLog += "Error: " + errorMessage + "\n";
        }
        
        // The log is read and written in separate statements, so an updateLog call between them is
        // overwritten.
        String sql = "UPDATE import_tasks SET status = ?, completed_at = ?, error_message = ?, import_log = ? WHERE id = ?";
        jdbcTemplate.update(sql, status, completedAt, errorMessage, newLog, id);
    }
    
    /**
     * Update task import log
     * @param id Task ID
     * @param log Log content
     */
    public void updateLog(String id, String log) {
        String sql = "UPDATE import_tasks SET import_log = ? WHERE id = ?";
        jdbcTemplate.update(sql, log, id);
    }
}

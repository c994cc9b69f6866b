/*
 * Saves and loads query history rows in query_history through JdbcTemplate. Listings select only
 * the summary columns and map them without rows, while findById selects every column and maps
 * rows_json too. Both paths share map, whose withRows flag must match whether rows_json was
 * selected. save upserts by id with SQLite's INSERT OR REPLACE.
 */
package com.mivelor.server.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** Past queries in query_history; a row keeps its result as JSON or, when large, in result_file_path. */
@Repository
public class QueryHistoryRepository {

    /**
     * Leaves out rows_json so listings do not load the stored rows; map must then be called with
     * withRows false, since reading an unselected column throws.
     */
    private static final String SUMMARY_COLUMNS = "id, sql_text, columns_json, row_count, duration, timestamp, "
            + "status, error, connection_id, logview_url, result_file_path";

    private final JdbcTemplate jdbcTemplate;

    public QueryHistoryRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** The newest entries first, without their rows; keyword matches the SQL text. */
    public List<QueryHistoryEntity> findAllSummary(int limit, String keyword, String connectionId) {
        // WHERE 1=1 lets each optional filter be appended with AND whether or not another filter
        // came before it.
        StringBuilder sql = new StringBuilder("SELECT " + SUMMARY_COLUMNS + " FROM query_history WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (keyword != null && !keyword.isBlank()) {
            sql.append(" AND sql_text LIKE ?");
            // Example: the keyword " orders " becomes the pattern %orders%; any % or _ inside the
            // keyword is not escaped and acts as a LIKE wildcard.
            args.add("%" + keyword.trim() + "%");
        }
        if (connectionId != null && !connectionId.isBlank()) {
            sql.append(" AND connection_id = ?");
            args.add(connectionId);
        }
        // limit is added to args last so the argument order matches the placeholders, with the
        // filters first.
        sql.append(" ORDER BY timestamp DESC LIMIT ?");
        args.add(limit);
        return jdbcTemplate.query(sql.toString(), (rs, n) -> map(rs, false), args.toArray());
    }

    /** The whole entry with its rows, or null. */
    public QueryHistoryEntity findById(String id) {
        List<QueryHistoryEntity> found = jdbcTemplate.query(
                "SELECT * FROM query_history WHERE id = ?", (rs, n) -> map(rs, true), id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Inserts the entry, or replaces the one with the same id; an entry without an id gets one. */
    public void save(QueryHistoryEntity entity) {
        if (entity.getId() == null || entity.getId().isBlank()) {
            // Sets the id on the passed entity, so the caller can read the generated id after save
            // returns.
            entity.setId(UUID.randomUUID().toString());
        }
        // INSERT OR REPLACE deletes any row with the same id and inserts a new one, so every
        // column takes the entity's value, nulls included; a null sqlText is stored as an empty
        // string.
        jdbcTemplate.update("INSERT OR REPLACE INTO query_history (id, sql_text, columns_json, rows_json, row_count, "
                        + "duration, timestamp, status, error, connection_id, logview_url, result_file_path) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                entity.getId(), entity.getSqlText() == null ? "" : entity.getSqlText(), entity.getColumnsJson(),
                entity.getRowsJson(), entity.getRowCount(), entity.getDuration(), entity.getTimestamp(),
                entity.getStatus(), entity.getError(), entity.getConnectionId(), entity.getLogviewUrl(),
                entity.getResultFilePath());
    }

    public void deleteById(String id) {
        jdbcTemplate.update("DELETE FROM query_history WHERE id = ?", id);
    }

    /**
     * Removes every row regardless of connection.
     */
    public void deleteAll() {
        jdbcTemplate.update("DELETE FROM query_history");
    }

    private static QueryHistoryEntity map(ResultSet rs, boolean withRows) throws SQLException {
        QueryHistoryEntity e = new QueryHistoryEntity();
        e.setId(rs.getString("id"));
        e.setSqlText(rs.getString("sql_text"));
        e.setColumnsJson(rs.getString("columns_json"));
        // Skipped for summaries, leaving rowsJson null on those entities.
        if (withRows) e.setRowsJson(rs.getString("rows_json"));
        // getInt and getLong return 0 for SQL NULL, so a missing count, duration or timestamp
        // reads as 0.
        e.setRowCount(rs.getInt("row_count"));
        e.setDuration(rs.getLong("duration"));
        e.setTimestamp(rs.getLong("timestamp"));
        e.setStatus(rs.getString("status"));
        e.setError(rs.getString("error"));
        e.setConnectionId(rs.getString("connection_id"));
        e.setLogviewUrl(rs.getString("logview_url"));
        e.setResultFilePath(rs.getString("result_file_path"));
        return e;
    }

    /**
     * Mutable bean used both for saving and for results; rowsJson is null when the entity came
     * from findAllSummary.
     */
    public static class QueryHistoryEntity {

        private String id;
        private String sqlText;
        private String columnsJson;
        private String rowsJson;
        private int rowCount;
        private long duration;
        private long timestamp;
        private String status;
        private String error;
        private String connectionId;
        private String logviewUrl;
        private String resultFilePath;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSqlText() {
            return sqlText;
        }

        public void setSqlText(String sqlText) {
            this.sqlText = sqlText;
        }

        public String getColumnsJson() {
            return columnsJson;
        }

        public void setColumnsJson(String columnsJson) {
            this.columnsJson = columnsJson;
        }

        public String getRowsJson() {
            return rowsJson;
        }

        public void setRowsJson(String rowsJson) {
            this.rowsJson = rowsJson;
        }

        public int getRowCount() {
            return rowCount;
        }

        public void setRowCount(int rowCount) {
            this.rowCount = rowCount;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public String getLogviewUrl() {
            return logviewUrl;
        }

        public void setLogviewUrl(String logviewUrl) {
            this.logviewUrl = logviewUrl;
        }

        public String getResultFilePath() {
            return resultFilePath;
        }

        public void setResultFilePath(String resultFilePath) {
            this.resultFilePath = resultFilePath;
        }
    }
}

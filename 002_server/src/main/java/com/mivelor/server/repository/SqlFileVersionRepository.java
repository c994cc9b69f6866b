/*
 * Stores and reads snapshots of SQL file contents in the sql_file_versions table through
 * JdbcTemplate. Each method that takes a file-tree relative path passes it through key(), which
 * prefixes the current root key from SqlFileSystemService, so data written under one root is not
 * found under another. Rows read back go through unkey() in the row mappers, so callers see
 * relative paths again. trimToLimit prunes a file's history after snapshots are added.
 */
package com.mivelor.server.repository;

import com.mivelor.server.service.SqlFileSystemService;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * SQL 文件版本快照 仓储
 *
 * 所有键方法做复合键封装：
 * 有 root 时库中 file_path 为 "rootKey|rel"，
 * 入参是 file-tree 相对路径，需 key() 包装成库键再查询 / 写入。
 */
@Repository
public class SqlFileVersionRepository {

    /**
     * Plain holder for one snapshot row; filePath holds the relative path, not the stored
     * composite key, once a mapper has filled it.
     */
    public static class SqlFileVersionEntity {
        private String id;
        private String filePath;
        private String content;
        private int versionNumber;
        private String snapshotType;
        private String description;
        private long createdAt;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getFilePath() { return filePath; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public int getVersionNumber() { return versionNumber; }
        public void setVersionNumber(int versionNumber) { this.versionNumber = versionNumber; }
        public String getSnapshotType() { return snapshotType; }
        public void setSnapshotType(String snapshotType) { this.snapshotType = snapshotType; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public long getCreatedAt() { return createdAt; }
        public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    }

    private final JdbcTemplate jdbcTemplate;

    public SqlFileVersionRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** 相对路径 → 库键 "rootKey|rel"（无 root 时退化为纯 rel）。 */
    private static String key(String rel) {
        // The root key is read on every call rather than cached, so a root change takes effect for
        // the next query.
        String rk = SqlFileSystemService.rootKey();
        // Backslashes become forward slashes, so "dir\\a.sql" and "dir/a.sql" map to the same
        // stored key; with root key "r1" both become "r1|dir/a.sql".
        String normalized = rel == null ? null : rel.replace('\\', '/');
        return rk.isEmpty() ? normalized : rk + "|" + normalized;
    }

    /** 库键 "rootKey|rel" → 相对路径（行映射回填时用）。 */
    private static String unkey(String stored) {
        String rk = SqlFileSystemService.rootKey();
        // Only a prefix matching the current root is stripped; the backslash normalisation done by
        // key() is not reversed.
        if (!rk.isEmpty() && stored != null && stored.startsWith(rk + "|")) {
            return stored.substring(rk.length() + 1);
        }
        return stored;
    }

    public void save(SqlFileVersionEntity entity) {
        // INSERT OR REPLACE makes SQLite drop any existing row that conflicts on a unique
        // constraint before inserting, so saving with an existing id overwrites that snapshot.
        String sql = "INSERT OR REPLACE INTO sql_file_versions " +
                     "(id, file_path, content, version_number, snapshot_type, description, created_at) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?)";
        jdbcTemplate.update(sql,
                entity.getId(),
                key(entity.getFilePath()),
                entity.getContent(),
                entity.getVersionNumber(),
                entity.getSnapshotType(),
                entity.getDescription(),
                entity.getCreatedAt());
    }

    public List<SqlFileVersionEntity> findByFilePath(String filePath) {
        String sql = "SELECT id, file_path, content, version_number, snapshot_type, description, created_at " +
                     "FROM sql_file_versions WHERE file_path = ? ORDER BY version_number DESC";
        return jdbcTemplate.query(sql, MAPPER, key(filePath));
    }

    /**
     * Skips the content column so listings stay light; entities come back with content left null.
     */
    public List<SqlFileVersionEntity> findByFilePathSummary(String filePath) {
        String sql = "SELECT id, file_path, version_number, snapshot_type, description, created_at " +
                     "FROM sql_file_versions WHERE file_path = ? ORDER BY version_number DESC";
        return jdbcTemplate.query(sql, SUMMARY_MAPPER, key(filePath));
    }

    public SqlFileVersionEntity findById(String id) {
        String sql = "SELECT id, file_path, content, version_number, snapshot_type, description, created_at " +
                     "FROM sql_file_versions WHERE id = ? LIMIT 1";
        // query() with a list is used instead of queryForObject, so a missing id yields null
        // rather than an exception.
        List<SqlFileVersionEntity> results = jdbcTemplate.query(sql, MAPPER, id);
        return results.isEmpty() ? null : results.get(0);
    }

    public void deleteById(String id) {
        String sql = "DELETE FROM sql_file_versions WHERE id = ?";
        jdbcTemplate.update(sql, id);
    }

    public void deleteByFilePath(String filePath) {
        String sql = "DELETE FROM sql_file_versions WHERE file_path = ?";
        jdbcTemplate.update(sql, key(filePath));
    }

    public int getMaxVersionNumber(String filePath) {
        // COALESCE turns the NULL from MAX over no rows into 0, so a file with no snapshots
        // reports 0.
        String sql = "SELECT COALESCE(MAX(version_number), 0) FROM sql_file_versions WHERE file_path = ?";
        Integer max = jdbcTemplate.queryForObject(sql, Integer.class, key(filePath));
        return max != null ? max : 0;
    }

    public void updateFilePath(String oldPath, String newPath) {
        String sql = "UPDATE sql_file_versions SET file_path = ? WHERE file_path = ?";
        // Moves every snapshot of the old path to the new one; both paths are keyed under the
        // current root.
        jdbcTemplate.update(sql, key(newPath), key(oldPath));
    }

    /**
     * 修剪版本：pre-execution 快照保留最新 maxCount 个，随后该文件全部版本保留最新 maxCount 个。
     */
    public void trimToLimit(String filePath, int maxCount) {
        // Example with maxCount 3, pre-execution versions 1, 2, 4, 6 and other versions 3, 5, 7:
        // the first delete removes version 1, then the second keeps 7, 6, 5 and removes 4, 3, 2.
        String k = key(filePath);
        String deletePreExec =
                "DELETE FROM sql_file_versions " +
                "WHERE file_path = ? AND snapshot_type = 'pre-execution' " +
                "AND id NOT IN (" +
                "  SELECT id FROM sql_file_versions " +
                "  WHERE file_path = ? AND snapshot_type = 'pre-execution' " +
                "  ORDER BY version_number DESC LIMIT ?" +
                ")";
        // The same key fills both placeholders for file_path, the outer DELETE and the inner
        // subquery; with maxCount 0 the subquery returns nothing and every matching row is
        // deleted.
        jdbcTemplate.update(deletePreExec, k, k, maxCount);

        // This second pass counts every snapshot type together, so it can still remove
        // pre-execution snapshots that survived the first pass.
        String deleteManual =
                "DELETE FROM sql_file_versions " +
                "WHERE file_path = ? " +
                "AND id NOT IN (" +
                "  SELECT id FROM sql_file_versions " +
                "  WHERE file_path = ? " +
                "  ORDER BY version_number DESC LIMIT ?" +
                ")";
        jdbcTemplate.update(deleteManual, k, k, maxCount);
    }

    // Row mapper（summary 不含 content）
    private final RowMapper<SqlFileVersionEntity> MAPPER = (rs, rowNum) -> {
        // Fills every column including content; used by the full lookups and by findById.
        SqlFileVersionEntity entity = new SqlFileVersionEntity();
        entity.setId(rs.getString("id"));
        entity.setFilePath(unkey(rs.getString("file_path")));
        entity.setContent(rs.getString("content"));
        entity.setVersionNumber(rs.getInt("version_number"));
        entity.setSnapshotType(rs.getString("snapshot_type"));
        entity.setDescription(rs.getString("description"));
        entity.setCreatedAt(rs.getLong("created_at"));
        return entity;
    };
    /**
     * Same as MAPPER but never reads content, matching the summary query that omits that column.
     */
    private final RowMapper<SqlFileVersionEntity> SUMMARY_MAPPER = (rs, rowNum) -> {
        SqlFileVersionEntity entity = new SqlFileVersionEntity();
        entity.setId(rs.getString("id"));
        entity.setFilePath(unkey(rs.getString("file_path")));
        entity.setVersionNumber(rs.getInt("version_number"));
        entity.setSnapshotType(rs.getString("snapshot_type"));
        entity.setDescription(rs.getString("description"));
        entity.setCreatedAt(rs.getLong("created_at"));
        return entity;
    };
}

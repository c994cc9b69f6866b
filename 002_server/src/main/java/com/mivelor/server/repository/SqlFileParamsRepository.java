package com.mivelor.server.repository;

import com.mivelor.server.service.SqlFileSystemService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * SQL 文件参数存取 仓储
 *
 * 所有键方法做复合键封装：
 * 有 root 时库中 file_path 为 "rootKey|rel"，
 * 入参是 file-tree 相对路径，需 key() 包装成库键再查询 / 写入。
 */
@Repository
public class SqlFileParamsRepository {

    private final JdbcTemplate jdbcTemplate;

    public SqlFileParamsRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** 相对路径 → 库键 "rootKey|rel"（无 root 时退化为纯 rel）。 */
    private static String key(String rel) {
        String rk = SqlFileSystemService.rootKey();
        // Backslashes become forward slashes so the same file gives the same key on any platform;
        // a null path stays null.
        String normalized = rel == null ? null : rel.replace('\\', '/');
        // With a root key, "a\\b.sql" under root "r1" becomes "r1|a/b.sql"; with an empty root key
        // only the normalized path is used.
        return rk.isEmpty() ? normalized : rk + "|" + normalized;
    }

    /**
     * 获取指定文件的所有参数
     * @param filePath 文件路径
     * @return 参数名 -> 参数值 的映射
     */
    public Map<String, String> getParams(String filePath) {
        Map<String, String> params = new HashMap<>();
        String sql = "SELECT param_name, param_value FROM sql_file_params WHERE file_path = ?";
        // Rows are put into the map in result order, so a repeated param_name keeps the value read
        // last.
        jdbcTemplate.query(sql, rs -> {
            params.put(rs.getString("param_name"), rs.getString("param_value"));
        }, key(filePath));
        return params;
    }

    /**
     * 保存指定文件的参数
     * @param filePath 文件路径
     * @param params 参数名 -> 参数值 的映射
     */
    public void saveParams(String filePath, Map<String, String> params) {
        // Each entry is written on its own; params not in the map are left in place, and a failure
        // midway keeps the rows already written.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // INSERT OR REPLACE depends on a uniqueness constraint over the file and parameter
            // name, replacing the stored value and updated_at.
            String sql = "INSERT OR REPLACE INTO sql_file_params (file_path, param_name, param_value, updated_at) " +
                         "VALUES (?, ?, ?, strftime('%s', 'now'))";
            jdbcTemplate.update(sql, key(filePath), entry.getKey(), entry.getValue());
        }
    }

    /**
     * 删除指定文件的所有参数
     * @param filePath 文件路径
     */
    public void deleteByFilePath(String filePath) {
        String sql = "DELETE FROM sql_file_params WHERE file_path = ?";
        jdbcTemplate.update(sql, key(filePath));
    }

    /**
     * 更新文件路径
     * @param oldPath 旧文件路径
     * @param newPath 新文件路径
     */
    public void updateFilePath(String oldPath, String newPath) {
        String sql = "UPDATE sql_file_params SET file_path = ? WHERE file_path = ?";
        // Both paths go through key(), so a rename stays within the current root key.
        jdbcTemplate.update(sql, key(newPath), key(oldPath));
    }
}

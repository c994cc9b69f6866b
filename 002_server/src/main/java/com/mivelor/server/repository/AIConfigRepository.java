/*
 * Keeps AI endpoint settings in the ai_config table through JdbcTemplate, encrypting the API key
 * on write and decrypting it on read so callers only handle plain keys. save inserts when the id
 * is null and otherwise updates by id, and every read goes through one row mapper that reverses
 * the encryption and turns the stored integer flag back into a boolean.
 */
package com.mivelor.server.repository;

import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.util.SecurityUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class AIConfigRepository {
    private final JdbcTemplate jdbcTemplate;

    /** Encrypt an API-key column. Null / empty pass through unchanged. */
    private static String encSecret(String s) {
        return (s == null || s.isEmpty()) ? s : SecurityUtil.encrypt(s);
    }

    /**
     * Decrypt an API-key column. Null / empty pass through; if decryption fails
     * the stored value is returned as-is.
     */
    private static String decSecret(String s) {
        if (s == null || s.isEmpty()) return s;
        try {
            return SecurityUtil.decrypt(s);
        } catch (Exception e) {
            // Any decryption exception is swallowed, so one unreadable key never makes findAll or
            // findById throw; the caller then sees the stored string.
            return s;
        }
    }

    public AIConfigRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    private final RowMapper<AIConfig> aiConfigRowMapper = new RowMapper<>() {
        @Override
        public AIConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
            AIConfig config = new AIConfig();
            config.setId(rs.getLong("id"));
            config.setApiUrl(rs.getString("api_url"));
            config.setApiKey(decSecret(rs.getString("api_key")));
            config.setModelName(rs.getString("model_name"));
            // Stored as 0 or 1; any nonzero value reads as true, and SQL NULL reads as 0 and so as
            // false.
            config.setUseBuiltinAI(rs.getInt("use_builtin_ai") != 0);
            config.setCreatedAt(rs.getLong("created_at"));
            config.setUpdatedAt(rs.getLong("updated_at"));
            return config;
        }
    };

    public List<AIConfig> findAll() {
        return jdbcTemplate.query("SELECT * FROM ai_config ORDER BY id DESC",
                aiConfigRowMapper);
    }

    public AIConfig findById(Long id) {
        // queryForObject throws EmptyResultDataAccessException when no row matches, so an unknown
        // id surfaces as an exception rather than null.
        return jdbcTemplate.queryForObject("SELECT * FROM ai_config WHERE id = ?", aiConfigRowMapper, id);
    }

    public AIConfig save(AIConfig config) {
        if (config.getId() == null) {
            String sql = "INSERT INTO ai_config (api_url, api_key, model_name, use_builtin_ai, created_at, updated_at) VALUES (?, ?, ?, ?, strftime('%s', 'now'), strftime('%s', 'now'))";
            jdbcTemplate.update(sql, config.getApiUrl(), encSecret(config.getApiKey()), config.getModelName(),
                    config.isUseBuiltinAI() ? 1 : 0);
            // Reads the rowid SQLite assigned to this insert so the returned object carries its
            // new id; the timestamps the statement set are not read back into config.
            Long id = jdbcTemplate.queryForObject("SELECT last_insert_rowid()", Long.class);
            config.setId(id);
        } else {
            String sql = "UPDATE ai_config SET api_url = ?, api_key = ?, model_name = ?, use_builtin_ai = ?, updated_at = strftime('%s', 'now') WHERE id = ?";
            // Every field is rewritten, so passing a config with a null key clears the stored key;
            // created_at stays as inserted.
            jdbcTemplate.update(sql, config.getApiUrl(), encSecret(config.getApiKey()), config.getModelName(),
                    config.isUseBuiltinAI() ? 1 : 0, config.getId());
        }
        return config;
    }

    public void deleteById(Long id) {
        jdbcTemplate.update("DELETE FROM ai_config WHERE id = ?", id);
    }

    public boolean exists() {
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ai_config", Integer.class);
        return count != null && count > 0;
    }
}

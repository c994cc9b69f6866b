/*
 * Stores one citywalk configuration row in an SQL table through Spring's JdbcTemplate, and treats
 * the row with the highest id as current. The API key is encrypted on write and decrypted when
 * rows are mapped. save inserts the first row, or else overwrites the latest row in place.
 */
package com.mivelor.server.citywalk;

import com.mivelor.server.util.SecurityUtil;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class CitywalkConfigRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * Null and empty keys are written unchanged, so they never reach the encryption call.
     */
    private String encSecret(String secret) {
        return (secret != null && !secret.isEmpty()) ? com.mivelor.server.util.SecurityUtil.encrypt(secret) : secret;
    }

    /**
     * Mirrors encSecret: null and empty values pass through untouched in both directions.
     */
    private String decSecret(String stored) {
        if (stored == null || stored.isEmpty()) return stored;
        try {
            return com.mivelor.server.util.SecurityUtil.decrypt(stored);
        } catch (Exception e) {
            // Value could not be decrypted; return it as stored
            return stored;
        }
    }

    public CitywalkConfigRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    private final RowMapper<CitywalkConfig> rowMapper = (rs, rowNum) -> {
        CitywalkConfig c = new CitywalkConfig();
        c.setId(rs.getLong("id"));
        c.setApiUrl(rs.getString("api_url"));
        c.setApiKey(decSecret(rs.getString("api_key")));
        c.setModel(rs.getString("model"));
        // Any nonzero integer counts as enabled; save writes only 1 or 0.
        c.setEnabled(rs.getInt("enabled") != 0);
        // Timestamps hold Unix seconds, set in SQL by strftime('%s','now') rather than by the
        // caller.
        c.setCreatedAt(rs.getLong("created_at"));
        c.setUpdatedAt(rs.getLong("updated_at"));
        return c;
    };

    public CitywalkConfig findLatest() {
        List<CitywalkConfig> list = jdbcTemplate.query(
                "SELECT * FROM citywalk_config ORDER BY id DESC LIMIT 1", rowMapper);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * synchronized serialises saves on this instance, so two callers cannot both find no row and
     * insert twice; created_at is set only on insert.
     */
    public synchronized CitywalkConfig save(CitywalkConfig c) {
        CitywalkConfig existing = findLatest();
        if (existing == null) {
            jdbcTemplate.update(
                    "INSERT INTO citywalk_config (api_url, api_key, model, enabled, created_at, updated_at) " +
                    "VALUES (?, ?, ?, ?, strftime('%s','now'), strftime('%s','now'))",
                    c.getApiUrl(), encSecret(c.getApiKey()), c.getModel(), c.isEnabled() ? 1 : 0);
            // The new id is read back as the highest id, not from a generated key.
            CitywalkConfig fresh = findLatest();
            if (fresh != null) c.setId(fresh.getId());
        } else {
            jdbcTemplate.update(
                    "UPDATE citywalk_config SET api_url = ?, api_key = ?, model = ?, enabled = ?, updated_at = strftime('%s','now') WHERE id = ?",
                    c.getApiUrl(), encSecret(c.getApiKey()), c.getModel(), c.isEnabled() ? 1 : 0, existing.getId());
            c.setId(existing.getId());
        }
        return c;
    }
}

/*
 * Stores one image-generation configuration in the image_gen_config table through JdbcTemplate.
 * findLatest() reads the row with the highest id. save() inserts when the table is empty and
 * otherwise overwrites that latest row, so callers work with a single current config. The api_key
 * column is encrypted on write and decrypted on read with SecurityUtil; both directions pass null
 * or empty keys through unchanged.
 */
package com.mivelor.server.imagegen;

import com.mivelor.server.util.SecurityUtil;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ImageGenConfigRepository {

    private final JdbcTemplate jdbcTemplate;

    /** api_key 列加解密：空值原样写入，读取解密失败返回原文。 */
    private String encSecret(String secret) {
        return (secret == null || secret.isEmpty()) ? secret : SecurityUtil.encrypt(secret);
    }

    private String decSecret(String stored) {
        if (stored == null || stored.isEmpty()) return stored;
        try {
            return SecurityUtil.decrypt(stored);
        } catch (Exception e) {
            // A stored value that fails to decrypt is returned as is, so plain-text keys still
            // load instead of breaking the query.
            return stored;
        }
    }

    public ImageGenConfigRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    private final RowMapper<ImageGenConfig> rowMapper = (rs, rowNum) -> {
        ImageGenConfig c = new ImageGenConfig();
        c.setId(rs.getLong("id"));
        c.setApiUrl(rs.getString("api_url"));
        c.setApiKey(decSecret(rs.getString("api_key")));
        c.setModel(rs.getString("model"));
        c.setEditModel(rs.getString("edit_model"));
        c.setVideoModel(rs.getString("video_model"));
        c.setVideoEditModel(rs.getString("video_edit_model"));
        c.setDefaultSize(rs.getString("default_size"));
        c.setStyle(rs.getString("style"));
        c.setNegativePrompt(rs.getString("negative_prompt"));
        // enabled is an integer column: any nonzero value reads as true, and save writes 1 or 0.
        c.setEnabled(rs.getInt("enabled") != 0);
        c.setCreatedAt(rs.getLong("created_at"));
        c.setUpdatedAt(rs.getLong("updated_at"));
        return c;
    };

    public ImageGenConfig findLatest() {
        List<ImageGenConfig> list = jdbcTemplate.query(
                "SELECT * FROM image_gen_config ORDER BY id DESC LIMIT 1",
                rowMapper);
        // Returns null rather than throwing when the table is empty.
        return list.isEmpty() ? null : list.get(0);
    }

    public ImageGenConfig save(ImageGenConfig c) {
        // Choosing insert or update from the latest row means older rows with lower ids are never
        // read or changed here.
        ImageGenConfig existing = findLatest();
        if (existing == null) {
            // Both timestamps are set by the database as epoch seconds, so the object's own
            // createdAt and updatedAt are ignored.
            jdbcTemplate.update(
                    "INSERT INTO image_gen_config (api_url, api_key, model, edit_model, " +
                    "video_model, video_edit_model, default_size, style, negative_prompt, enabled, " +
                    "created_at, updated_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, strftime('%s','now'), strftime('%s','now'))",
                    c.getApiUrl(), encSecret(c.getApiKey()), c.getModel(), c.getEditModel(),
                    c.getVideoModel(), c.getVideoEditModel(),
                    c.getDefaultSize(), c.getStyle(), c.getNegativePrompt(),
                    c.isEnabled() ? 1 : 0);
            // SQLite's last_insert_rowid() supplies the generated id, which is copied onto the
            // passed object.
            Long id = jdbcTemplate.queryForObject("SELECT last_insert_rowid()", Long.class);
            c.setId(id);
        } else {
            jdbcTemplate.update(
                    "UPDATE image_gen_config SET api_url = ?, api_key = ?, model = ?, " +
                    "edit_model = ?, video_model = ?, video_edit_model = ?, default_size = ?, " +
                    "style = ?, negative_prompt = ?, enabled = ?, " +
                    "updated_at = strftime('%s','now') WHERE id = ?",
                    c.getApiUrl(), encSecret(c.getApiKey()), c.getModel(), c.getEditModel(),
                    c.getVideoModel(), c.getVideoEditModel(),
                    c.getDefaultSize(), c.getStyle(), c.getNegativePrompt(),
                    c.isEnabled() ? 1 : 0, existing.getId());
            // The update leaves created_at untouched. The same passed object is mutated and
            // returned with the existing id, not a fresh copy.
            c.setId(existing.getId());
        }
        return c;
    }
}

/*
 * Persists the single AIGC config as the newest row of the aigc_config table through JdbcTemplate.
 * findLatest reads the row with the highest id, and save either inserts the first row or
 * overwrites that newest row in place. The API key passes through encSecret before every write and
 * through decSecret inside the row mapper on every read.
 */
package com.mivelor.server.aigc;

import com.mivelor.server.util.SecurityUtil;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class AigcConfigRepository {

    private final JdbcTemplate jdbcTemplate;

    /** apiKey 是密钥，落库时加密（兼容历史明文，读时能解则解，解不了原样返回）。 */
    private String encSecret(String secret) {
        // Null and empty keys are written as they are, so an empty key never becomes ciphertext.
        return secret == null || secret.isEmpty() ? secret : SecurityUtil.encrypt(secret);
    }
    private String decSecret(String stored) {
        if (stored == null || stored.isEmpty()) return stored;
        try { return SecurityUtil.decrypt(stored); } catch (Exception e) { return stored; }
    }

    public AigcConfigRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Primitive getters return 0 for SQL NULL, so a NULL id, timestamp or playback_rate reads back
     * as 0 rather than null.
     */
    private final RowMapper<AigcConfig> rowMapper = (rs, rowNum) -> {
        AigcConfig c = new AigcConfig();
        c.setId(rs.getLong("id"));
        c.setApiUrl(rs.getString("api_url"));
        c.setApiKey(decSecret(rs.getString("api_key")));
        c.setLlmModel(rs.getString("llm_model"));
        c.setT2iModel(rs.getString("t2i_model"));
        c.setEditModel(rs.getString("edit_model"));
        c.setI2vModel(rs.getString("i2v_model"));
        c.setR2vModel(rs.getString("r2v_model"));
        c.setT2vModel(rs.getString("t2v_model"));
        c.setVisionModel(rs.getString("vision_model"));
        c.setTtsModel(rs.getString("tts_model"));
        c.setPlaybackRate(rs.getDouble("playback_rate"));
        c.setMusicModel(rs.getString("music_model"));
        c.setEnabled(rs.getInt("enabled") != 0);
        c.setArchiveEnabled(rs.getInt("archive_enabled") != 0);
        c.setArchiveConnId(rs.getString("archive_conn_id"));
        c.setArchiveProject(rs.getString("archive_project"));
        c.setArchiveTable(rs.getString("archive_table"));
        c.setCreatedAt(rs.getLong("created_at"));
        c.setUpdatedAt(rs.getLong("updated_at"));
        return c;
    };

    /**
     * ORDER BY id DESC with LIMIT 1 picks the newest row. An empty table gives null, which save
     * treats as first use.
     */
    public AigcConfig findLatest() {
        List<AigcConfig> list = jdbcTemplate.query(
            "SELECT * FROM aigc_config ORDER BY id DESC LIMIT 1", rowMapper);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * synchronized keeps the read-then-insert-or-update sequence from interleaving between threads
     * calling this bean, so two concurrent first saves through it cannot both insert.
     */
    public synchronized AigcConfig save(AigcConfig c) {
        AigcConfig existing = findLatest();
        if (existing == null) {
            jdbcTemplate.update(
                "INSERT INTO aigc_config (api_url, api_key, llm_model, t2i_model, edit_model, i2v_model, r2v_model, t2v_model, vision_model, tts_model, playback_rate, music_model, enabled, archive_enabled, archive_conn_id, archive_project, archive_table, created_at, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, strftime('%s','now'), strftime('%s','now'))",
                c.getApiUrl(), encSecret(c.getApiKey()), c.getLlmModel(), c.getT2iModel(), c.getEditModel(), c.getI2vModel(), c.getR2vModel(), c.getT2vModel(), c.getVisionModel(), c.getTtsModel(),
                c.getPlaybackRate(), c.getMusicModel(),
                c.isEnabled() ? 1 : 0, c.isArchiveEnabled() ? 1 : 0, c.getArchiveConnId(),
                c.getArchiveProject(), c.getArchiveTable());
            // The insert does not return the generated key, so the id is read back as the newest
            // row's id.
            AigcConfig fresh = findLatest();
            if (fresh != null) c.setId(fresh.getId());
        } else {
            // Every column is overwritten, including api_key, so a null apiKey on the bean clears
            // the stored key instead of keeping it.
            jdbcTemplate.update(
                "UPDATE aigc_config SET api_url = ?, api_key = ?, llm_model = ?, t2i_model = ?, edit_model = ?, i2v_model = ?, r2v_model = ?, t2v_model = ?, vision_model = ?, tts_model = ?, playback_rate = ?, music_model = ?, " +
                "enabled = ?, archive_enabled = ?, archive_conn_id = ?, archive_project = ?, archive_table = ?, updated_at = strftime('%s','now') " +
                "WHERE id = ?",
                c.getApiUrl(), encSecret(c.getApiKey()), c.getLlmModel(), c.getT2iModel(), c.getEditModel(), c.getI2vModel(), c.getR2vModel(), c.getT2vModel(), c.getVisionModel(), c.getTtsModel(),
                c.getPlaybackRate(), c.getMusicModel(),
                c.isEnabled() ? 1 : 0, c.isArchiveEnabled() ? 1 : 0, c.getArchiveConnId(),
                c.getArchiveProject(), c.getArchiveTable(),
                existing.getId());
            c.setId(existing.getId());
        }
        // The same bean comes back with its id set. Its apiKey stays plaintext because only the
        // value sent to the database is encrypted.
        return c;
    }
}

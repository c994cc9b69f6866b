/*
 * Maps rows of the aigc_voice_clones table to AigcVoiceClone objects and runs every read and write
 * on that table through one shared JdbcTemplate. The database sets created_at and last_used_at
 * itself with strftime('%s','now'), which gives Unix seconds. Because of that, insert reads the
 * row back by voice_id to learn the generated id and created_at.
 */
package com.mivelor.server.aigc;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class AigcVoiceCloneRepository {

    private final JdbcTemplate jdbcTemplate;

    public AigcVoiceCloneRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * getDouble and getLong return 0 for SQL NULL, so wasNull is checked right after each nullable
     * read; this keeps a missing duration or last_used_at as Java null instead of 0.
     */
    private final RowMapper<AigcVoiceClone> rowMapper = (rs, rowNum) -> {
        AigcVoiceClone e = new AigcVoiceClone();
        e.setId(rs.getLong("id"));
        e.setVoiceId(rs.getString("voice_id"));
        e.setName(rs.getString("name"));
        e.setTargetModel(rs.getString("target_model"));
        e.setOriginalAudioPath(rs.getString("original_audio_path"));
        double d = rs.getDouble("duration");
        e.setDuration(rs.wasNull() ? null : d);
        e.setStatus(rs.getString("status"));
        e.setCreatedAt(rs.getLong("created_at"));
        long lu = rs.getLong("last_used_at");
        e.setLastUsedAt(rs.wasNull() ? null : lu);
        return e;
    };

    /**
     * Returns the newest rows first; id DESC orders rows that share the same created_at second.
     */
    public List<AigcVoiceClone> listAll() {
        return jdbcTemplate.query(
                "SELECT * FROM aigc_voice_clones ORDER BY created_at DESC, id DESC", rowMapper);
    }

    public AigcVoiceClone findById(long id) {
        List<AigcVoiceClone> list = jdbcTemplate.query(
                "SELECT * FROM aigc_voice_clones WHERE id = ?", rowMapper, id);
        // Returns null rather than throwing when no row matches; the same holds for findByVoiceId.
        return list.isEmpty() ? null : list.get(0);
    }

    public AigcVoiceClone findByVoiceId(String voiceId) {
        List<AigcVoiceClone> list = jdbcTemplate.query(
                "SELECT * FROM aigc_voice_clones WHERE voice_id = ?", rowMapper, voiceId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 插入后回填 id / created_at（voice_id 唯一）。 */
    public synchronized AigcVoiceClone insert(AigcVoiceClone v) {
        // A null status is stored as "active" and last_used_at always starts as NULL; this method
        // is synchronized, so inserts on this instance run one at a time.
        jdbcTemplate.update(
                "INSERT INTO aigc_voice_clones "
                        + "(voice_id, name, target_model, original_audio_path, duration, status, created_at, last_used_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, strftime('%s','now'), NULL)",
                v.getVoiceId(), v.getName(), v.getTargetModel(),
                v.getOriginalAudioPath(), v.getDuration(),
                v.getStatus() == null ? "active" : v.getStatus());
        // The row is read back by voice_id, which the method comment says is unique. If it is not
        // found, v comes back with its id and createdAt unchanged.
        AigcVoiceClone fresh = findByVoiceId(v.getVoiceId());
        if (fresh != null) {
            v.setId(fresh.getId());
            v.setCreatedAt(fresh.getCreatedAt());
        }
        return v;
    }

    public void delete(long id) {
        jdbcTemplate.update("DELETE FROM aigc_voice_clones WHERE id = ?", id);
    }

    public void markStatus(long id, String status) {
        jdbcTemplate.update("UPDATE aigc_voice_clones SET status = ? WHERE id = ?", status, id);
    }

    public void touchLastUsed(long id) {
        jdbcTemplate.update(
                "UPDATE aigc_voice_clones SET last_used_at = strftime('%s','now') WHERE id = ?", id);
    }
}

/*
 * Keeps the realtime agent configuration in the realtime_agent_config table, where whichever row
 * has the highest id is the active one. Every method here reaches that row through the same ORDER
 * BY id DESC LIMIT 1 selection, either directly or through findLatest. Flags are stored as integer
 * columns and become booleans on read. save writes every setting except the daily token counters,
 * which only saveDailyUsage changes.
 */
package com.mivelor.server.realtime;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class RealtimeAgentConfigRepository {

    private final JdbcTemplate jdbcTemplate;

    public RealtimeAgentConfigRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Builds a config from one row, reading each integer flag column as true for any non-zero
     * value.
     */
    private final RowMapper<RealtimeAgentConfig> rowMapper = (rs, rowNum) -> {
        RealtimeAgentConfig c = new RealtimeAgentConfig();
        c.setId(rs.getLong("id"));
        c.setEnabled(rs.getInt("enabled") != 0);
        c.setModel(rs.getString("model"));
        c.setVoice(rs.getString("voice"));
        c.setVadMode(rs.getString("vad_mode"));
        c.setSilenceDurationMs(rs.getInt("silence_duration_ms"));
        c.setInterruptEnabled(rs.getInt("interrupt_enabled") != 0);
        c.setTranscriptEnabled(rs.getInt("transcript_enabled") != 0);
        String captionMode = rs.getString("caption_mode");
        // Falls back when caption_mode is null or not one of CAPTION_MODES: transcript_enabled 1
        // gives cinematic and 0 gives off. This must stay after setTranscriptEnabled because it
        // reads that value.
        c.setCaptionMode(captionMode != null && RealtimeAgentConfig.CAPTION_MODES.contains(captionMode)
                ? captionMode : (c.isTranscriptEnabled() ? "cinematic" : "off"));
        c.setOutputMode(rs.getString("output_mode"));
        c.setCustomInstructions(rs.getString("custom_instructions"));
        c.setLanguage(rs.getString("language"));
        c.setGlEffects(rs.getInt("gl_effects") != 0);
        String style = rs.getString("orb_style");
        // A null orb_style is derived from gl_effects, read just above: 1 gives nebula and 0 gives
        // crystal. Unlike caption mode, any non-null style is kept without checking.
        c.setOrbStyle(style != null ? style : (c.isGlEffects() ? "nebula" : "crystal"));
        c.setProactiveBroadcast(rs.getInt("proactive_broadcast") != 0);
        c.setEnableSearch(rs.getInt("enable_search") != 0);
        c.setIdleSleepSec(rs.getInt("idle_sleep_sec"));
        c.setDailyTokenCapK(rs.getInt("daily_token_cap_k"));
        c.setHistoryLimit(rs.getInt("history_limit"));
        c.setCreatedAt(rs.getLong("created_at"));
        c.setUpdatedAt(rs.getLong("updated_at"));
        c.setDailyTokensUsed(rs.getLong("daily_tokens_used"));
        c.setDailyTokensDay(rs.getLong("daily_tokens_day"));
        return c;
    };

    /** @return [dailyTokensDay, dailyTokensUsed] */
    public long[] loadDailyUsage() {
        // Maps the whole latest row only to pick out its two counters.
        var list = jdbcTemplate.query(
                "SELECT * FROM realtime_agent_config ORDER BY id DESC LIMIT 1",
                rowMapper);
        // With no row yet, the result is zero day and zero usage rather than null.
        if (list.isEmpty()) {
            return new long[]{0L, 0L};
        }
        return new long[]{list.get(0).getDailyTokensDay(), list.get(0).getDailyTokensUsed()};
    }

    /**
     * Writes only to the latest row. On an empty table the subquery finds no id, so no row matches
     * and nothing is stored.
     */
    public void saveDailyUsage(long epochDay, long tokens) {
        jdbcTemplate.update(
                "UPDATE realtime_agent_config SET daily_tokens_day=?, daily_tokens_used=? " +
                "WHERE id=(SELECT id FROM realtime_agent_config ORDER BY id DESC LIMIT 1)",
                epochDay, tokens);
    }

    public RealtimeAgentConfig findLatest() {
        var list = jdbcTemplate.query(
                "SELECT * FROM realtime_agent_config ORDER BY id DESC LIMIT 1",
                rowMapper);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Insert if absent, update otherwise. Returns the persisted row. */
    public RealtimeAgentConfig save(RealtimeAgentConfig c) {
        // Whether a current row exists decides between insert and update, and the update path
        // targets that row's id.
        RealtimeAgentConfig existing = findLatest();
        // Timestamps are Unix seconds. An insert gives created_at and updated_at the same value,
        // while an update changes only updated_at.
        long now = System.currentTimeMillis() / 1000L;
        if (existing == null) {
            // The twenty placeholders follow the column list in order. The daily token columns are
            // not listed, so a new row gets whatever the table itself provides for them.
            jdbcTemplate.update(
                    "INSERT INTO realtime_agent_config\n" +
                    "(enabled, model, voice, vad_mode, silence_duration_ms, interrupt_enabled,\n" +
                    " transcript_enabled, caption_mode, output_mode, custom_instructions, proactive_broadcast,\n" +
                    " idle_sleep_sec, daily_token_cap_k, history_limit, language, gl_effects, orb_style, enable_search, created_at, updated_at)\n" +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n",
                    c.isEnabled() ? 1 : 0,
                    c.getModel(), c.getVoice(), c.getVadMode(), c.getSilenceDurationMs(),
                    c.isInterruptEnabled() ? 1 : 0,
                    c.isTranscriptEnabled() ? 1 : 0, c.getCaptionMode(), c.getOutputMode(),
                    c.getCustomInstructions(),
                    c.isProactiveBroadcast() ? 1 : 0,
                    c.getIdleSleepSec(), c.getDailyTokenCapK(), c.getHistoryLimit(),
                    c.getLanguage(), c.isGlEffects() ? 1 : 0, c.getOrbStyle(), c.isEnableSearch() ? 1 : 0, now, now);
        } else {
            // The last two arguments are the timestamp for updated_at and then the id of the row
            // found above.
            jdbcTemplate.update(
                    "UPDATE realtime_agent_config SET\n" +
                    "enabled=?, model=?, voice=?, vad_mode=?, silence_duration_ms=?, interrupt_enabled=?,\n" +
                    "transcript_enabled=?, caption_mode=?, output_mode=?, custom_instructions=?, proactive_broadcast=?,\n" +
                    "idle_sleep_sec=?, daily_token_cap_k=?, history_limit=?, language=?, gl_effects=?, orb_style=?, enable_search=?, updated_at=?\n" +
                    "WHERE id=?\n",
                    c.isEnabled() ? 1 : 0,
                    c.getModel(), c.getVoice(), c.getVadMode(), c.getSilenceDurationMs(),
                    c.isInterruptEnabled() ? 1 : 0,
                    c.isTranscriptEnabled() ? 1 : 0, c.getCaptionMode(), c.getOutputMode(),
                    c.getCustomInstructions(),
                    c.isProactiveBroadcast() ? 1 : 0,
                    c.getIdleSleepSec(), c.getDailyTokenCapK(), c.getHistoryLimit(),
                    c.getLanguage(), c.isGlEffects() ? 1 : 0, c.getOrbStyle(), c.isEnableSearch() ? 1 : 0, now, existing.getId());
            // Only this path copies the id back onto the caller's object; after an insert the
            // argument keeps its previous id.
            c.setId(existing.getId());
        }
        // Returns a fresh read rather than c, so the result carries the stored id, timestamps and
        // daily counters.
        return findLatest();
    }
}

/*
 * Records conversation turns per voice session in realtime_agent_turns and keeps the table within
 * a global size cap. Each append numbers the new turn after the highest index already stored for
 * its session, inserts it, and then deletes the oldest rows beyond the given history limit across
 * all sessions. Reads return either the newest turns overall or one session's turns in insertion
 * order, mapped into the Turn record.
 */
package com.mivelor.server.realtime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Persists realtime voice turns (one row per turn, with optional tool call
 * details) to the database.
 */
@Repository
public class RealtimeTurnStore {

    private static final Logger log = LoggerFactory.getLogger(RealtimeTurnStore.class);

    private final JdbcTemplate jdbcTemplate;

    public RealtimeTurnStore(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public record Turn(
        long id,
        String voiceSessionId,
        int turnIndex,
        String role,
        String text,
        String toolName,
        String toolArgs,
        String toolResultDigest,
        Integer audioMs,
        long createdAt
    ) {}

    /**
     * A single stateless mapper is shared by both list queries.
     */
    private static final RowMapper<Turn> MAPPER = new TurnRowMapper();

    private static final class TurnRowMapper implements RowMapper<Turn> {
        @Override
        public Turn mapRow(ResultSet rs, int rowNum) throws SQLException {
            // audio_ms is read as an object so that a SQL NULL stays null instead of becoming 0.
            return new Turn(
                rs.getLong("id"),
                rs.getString("voice_session_id"),
                rs.getInt("turn_index"),
                rs.getString("role"),
                rs.getString("text"),
                rs.getString("tool_name"),
                rs.getString("tool_args"),
                rs.getString("tool_result_digest"),
                (Integer) rs.getObject("audio_ms"),
                rs.getLong("created_at")
            );
        }
    }

    /**
     * Synchronized so that, within this instance, reading the max index and inserting happen
     * together, and two appends to one session cannot take the same index.
     */
    public synchronized void append(
        String voiceSessionId,
        String role,
        String text,
        String toolName,
        String toolArgs,
        String toolResultDigest,
        Integer audioMs,
        int historyLimit
    ) {
        // Find next turn index for this voice session
        Integer maxIdx = jdbcTemplate.queryForObject(
            "SELECT MAX(turn_index) FROM realtime_agent_turns WHERE voice_session_id = ?",
            Integer.class, voiceSessionId);
        // MAX over no rows is null, so a session's first turn gets index 0 and later turns get 1,
        // 2 and so on.
        int next = (maxIdx == null) ? 0 : maxIdx + 1;

        jdbcTemplate.update(
            "INSERT INTO realtime_agent_turns\n" +
            "(voice_session_id, turn_index, role, text, tool_name, tool_args, tool_result_digest, audio_ms)\n" +
            "VALUES (?,?,?,?,?,?,?,?)\n",
            voiceSessionId, next, role, text, toolName, toolArgs, toolResultDigest, audioMs);

        // Evict beyond historyLimit
        evictBeyondLimit(historyLimit);
    }

    /** Delete rows beyond the global historyLimit cap (id DESC, keep top N). */
    public void evictBeyondLimit(int limit) {
        // A limit of zero or less turns eviction off rather than emptying the table.
        if (limit <= 0) return;
        // The subquery skips the newest limit ids and selects all older ones. For example, with
        // limit 3 and ids 1 to 5, ids 1 and 2 are deleted.
        jdbcTemplate.update(
            "DELETE FROM realtime_agent_turns WHERE id IN (\n" +
            "  SELECT id FROM realtime_agent_turns ORDER BY id DESC LIMIT -1 OFFSET ?\n" +
            ")\n",
            limit);
    }

    public List<Turn> listRecent(int limit) {
        // Returns the newest turns first, and the row count is the smaller of limit and 500.
        return jdbcTemplate.query(
            "SELECT * FROM realtime_agent_turns ORDER BY id DESC LIMIT ?",
            MAPPER, Math.min(limit, 500));
    }

    public List<Turn> listByVoiceSession(String voiceSessionId) {
        // Returns turns oldest first by id, with no row limit.
        return jdbcTemplate.query(
            "SELECT * FROM realtime_agent_turns WHERE voice_session_id = ? ORDER BY id ASC",
            MAPPER, voiceSessionId);
    }

    public long count() {
        Long n = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM realtime_agent_turns", Long.class);
        // A null count is reported as zero.
        return n == null ? 0 : n;
    }

    /** Usage summary: currently only the number of stored turns. */
    public Map<String, Object> dailyUsageSummary() {
        // Total turns stored, not limited to the current day
        return Map.of("turns", count());
    }
}

/*
 * Writes and reads AI chat messages in udf_ai_chat, grouped by draft and session and returned
 * oldest first.
 */
package com.mivelor.server.udf.storage;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UdfAiChatRepository {
    private final JdbcTemplate jt;
    public UdfAiChatRepository(@Qualifier("udfJdbcTemplate") JdbcTemplate jt) { this.jt = jt; }

    /**
     * Columns are read by name, so the SELECT * queries below map whatever the column order.
     */
    private static final RowMapper<UdfAiChatEntity> MAPPER = (rs, i) -> new UdfAiChatEntity(
            rs.getString("id"), rs.getString("draft_id"), rs.getString("session_id"),
            rs.getString("role"), rs.getString("content_json"),
            rs.getLong("created_at"));

    /**
     * id is the caller's TEXT primary key and draft_id must name an existing draft, so a duplicate
     * id or an unknown draft makes the insert fail.
     */
    public void insert(UdfAiChatEntity e) {
        jt.update("INSERT INTO udf_ai_chat(id, draft_id, session_id, role, content_json, created_at)\n"
                + "VALUES (?,?,?,?,?,?)",
                e.id(), e.draftId(), e.sessionId(), e.role(), e.contentJson(), e.createdAt());
    }

    public List<UdfAiChatEntity> listBySession(String draftId, String sessionId) {
        return jt.query("SELECT * FROM udf_ai_chat WHERE draft_id=? AND session_id=?\nORDER BY created_at ASC",
                MAPPER, draftId, sessionId);
    }

    /**
     * Removes every message of that one session; the draft's other sessions stay.
     */
    public void deleteBySession(String draftId, String sessionId) {
        jt.update("DELETE FROM udf_ai_chat WHERE draft_id=? AND session_id=?", draftId, sessionId);
    }
}

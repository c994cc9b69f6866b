/*
 * Stores Copilot conversations in two tables of the UDF SQLite file through the shared
 * udfJdbcTemplate: a summary row per conversation id and a list of message events keyed by the
 * same id. Writers keep the summary current with upsertConversation or updateMessageCount, and add
 * or rewrite events with saveMessage or updateThought. Readers list summaries by most recent
 * update and replay one conversation's events by timestamp. The message table has no foreign key
 * to the summary table, so only matching conv_id values link the two.
 */
package com.mivelor.server.udf.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Persistent storage for Copilot conversations.
 *
 * <p>Two tables:
 * <ul>
 *   <li>{@code copilot_conversation} — conversation metadata (one row per conv)</li>
 *   <li>{@code copilot_conversation_message} — flat ordered list of events</li>
 * </ul>
 *
 * <p>Kept on the same SQLite file as UDF metadata. Conversations are scoped by
 * either {@code draft_id} or {@code context_id}.
 */
@Repository
public class CopilotConversationRepository {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final JdbcTemplate jdbc;

    public CopilotConversationRepository(
            @Qualifier("udfJdbcTemplate") JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    // ---------- Conversation row ----------

    public void upsertConversation(String convId,
                                   String draftId,
                                   String contextId,
                                   String title,
                                   String firstMessage,
                                   int messageCount,
                                   String model) {
        // One timestamp serves as updated_at and, on first insert, as created_at, so a new row
        // starts with both equal.
        long now = System.currentTimeMillis();
        // Updates first and inserts only when no row matched. Later calls therefore ignore draftId
        // and contextId and keep created_at, so a conversation stays in the scope it was created
        // under.
        int updated = jdbc.update("""
                UPDATE copilot_conversation SET title=?, first_message=?, message_count=?, model=?, updated_at=?
                WHERE conv_id=?""",
                title, firstMessage, messageCount, model, now, convId);
        if (updated == 0) {
            jdbc.update("""
                    INSERT INTO copilot_conversation (conv_id, draft_id, context_id, title, first_message, message_count, model, created_at, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                    convId, draftId, contextId, title, firstMessage, messageCount, model, now, now);
        }
    }

    /**
     * Also moves updated_at, which lifts the conversation to the top of listByDraftOrContext.
     */
    public void updateMessageCount(String convId, int count) {
        jdbc.update("UPDATE copilot_conversation SET message_count=?, updated_at=? WHERE conv_id=?",
                count, System.currentTimeMillis(), convId);
    }

    public record ConversationSummary(String convId, String draftId, String contextId,
                                      String title, String firstMessage,
                                      int messageCount, String model,
                                      long createdAt, long updatedAt) {}

    /**
     * The one id is matched against both draft_id and context_id, so a caller need not know which
     * scope it holds. Rows come most recently updated first; with limit 20, a draft with 30
     * conversations gets the 20 touched last. In SQLite a negative limit returns all rows.
     */
    public List<ConversationSummary> listByDraftOrContext(String id, int limit) {
        return jdbc.query("""
                SELECT conv_id, draft_id, context_id, title, first_message, message_count, model, created_at, updated_at
                FROM copilot_conversation
                WHERE draft_id = ? OR context_id = ?
                ORDER BY updated_at DESC LIMIT ?""",
                (rs, n) -> new ConversationSummary(
                        rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5),
                        rs.getInt(6), rs.getString(7),
                        rs.getLong(8), rs.getLong(9)),
                id, id, limit);
    }

    // ---------- Messages ----------

    public void saveMessage(String convId, String kind, String contentJson, long ts) {
        jdbc.update(
                "INSERT INTO copilot_conversation_message (conv_id, kind, content_json, ts) VALUES (?, ?, ?, ?)",
                convId, kind, contentJson, ts);
    }

    /** Replaces the content of the thought message whose JSON {@code thoughtId} matches. */
    public void updateThought(String convId, String thoughtId, String contentJson) {
        // json_extract reads thoughtId from inside the stored JSON. Every thought row of that
        // conversation carrying the same id is overwritten, and nothing changes when none matches.
        jdbc.update("""
                UPDATE copilot_conversation_message SET content_json=?
                WHERE conv_id=? AND kind='thought' AND json_extract(content_json, '$.thoughtId')=?""",
                contentJson, convId, thoughtId);
    }

    public record MessageRow(String kind, String contentJson, long ts) {}

    /**
     * Ascending ts replays events in the order of their timestamps, served by the (conv_id, ts)
     * index.
     */
    public List<MessageRow> getMessages(String convId) {
        return jdbc.query(
                "SELECT kind, content_json, ts FROM copilot_conversation_message WHERE conv_id = ? ORDER BY ts ASC",
                (rs, n) -> new MessageRow(rs.getString(1), rs.getString(2), rs.getLong(3)),
                convId);
    }

    public void deleteConversation(String convId) {
        // Messages are deleted explicitly and first, since nothing cascades to them from the
        // summary row.
        jdbc.update("DELETE FROM copilot_conversation_message WHERE conv_id = ?", convId);
        jdbc.update("DELETE FROM copilot_conversation WHERE conv_id = ?", convId);
    }
}

/*
 * Persists chat messages per session in one SQLite database reached through a single JDBC
 * connection, and every public method is synchronized on the store, so only one statement or
 * transaction runs at a time. Writes go through upsert inside inTransaction, which also records
 * the session in a second table of owned sessions. Reads sort rows by creation time, then by a
 * per-session sequence number. Each message is stored as a JSON document that toJson builds field
 * by field and fromJson rebuilds, so those two methods must change together.
 */
package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.model.Tokens;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A message store in one SQLite file: a JSON row per message, read back in the order the messages
 * were created. A session written here is marked as owned, and the mark outlives clear.
 */
public class SQLiteMessageStore implements MessageStore {

    /**
     * Reads and writes fields directly, ignoring getters and setters, and skips JSON properties
     * the target class does not have, so rows with extra properties still load.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * One connection for the store's whole life; the synchronized methods keep its use to one
     * thread at a time, and inTransaction switches its auto-commit mode.
     */
    private final Connection connection;

    /**
     * Creates any missing parent folders, opens or creates the database file, and creates both
     * tables; any failure, including a bad path, surfaces as IllegalStateException.
     */
    public SQLiteMessageStore(String path) {
        try {
            Path file = Path.of(path);
            // A bare file name has no parent, so no folder is created for it.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            try (Statement st = connection.createStatement()) {
                // Makes SQLite wait up to 5000 ms for a lock held by another connection instead of
                // failing at once.
                st.execute("PRAGMA busy_timeout = 5000");
                // The primary key makes (session_id, id) unique, which the upsert's ON CONFLICT
                // clause relies on; seq orders messages that share a created_at millisecond.
                st.execute("CREATE TABLE IF NOT EXISTS sdk_message (session_id TEXT NOT NULL, id TEXT NOT NULL,"
                        + " created_at INTEGER NOT NULL, seq INTEGER NOT NULL, body TEXT NOT NULL,"
                        + " PRIMARY KEY (session_id, id))");
                // Kept apart from sdk_message so that deleting a session's messages leaves its
                // mark in place.
                st.execute("CREATE TABLE IF NOT EXISTS sdk_owned_session (session_id TEXT PRIMARY KEY)");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open message store " + path, e);
        }
    }

    @Override
    public synchronized List<Message> getMessages(String sessionId) {
        List<Message> out = new ArrayList<>();
        // Ordering by created_at and then seq returns messages created in the same millisecond in
        // insertion order; a session with no rows gives an empty list.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT body FROM sdk_message WHERE session_id = ? ORDER BY created_at, seq")) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(fromJson(rs.getString(1)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read messages of " + sessionId, e);
        }
        return out;
    }

    @Override
    public synchronized void updateMessage(String sessionId, Message message) {
        // Delegates so that a single message is also written together with the owned mark in one
        // transaction.
        updateMessages(sessionId, List.of(message));
    }

    /** Adds or replaces each message, in one transaction. */
    public synchronized void updateMessages(String sessionId, List<Message> messages) {
        // The mark and every upsert commit together, or all roll back when any of them throws; an
        // empty list still marks the session.
        inTransaction(() -> {
            markOwned(sessionId);
            for (Message message : messages) upsert(sessionId, message);
        });
    }

    @Override
    public synchronized void replaceMessages(String sessionId, List<Message> messages) {
        inTransaction(() -> {
            markOwned(sessionId);
            // Deleting before re-inserting drops messages absent from the new list, and seq
            // restarts at 1 because the subquery then sees no rows; on failure the transaction
            // restores the old messages.
            deleteMessages(sessionId);
            for (Message message : messages) upsert(sessionId, message);
        });
    }

    @Override
    public synchronized void removeMessage(String sessionId, String messageId) {
        // Leaves the owned mark and the seq values of the other rows as they are; an unknown id
        // deletes nothing.
        update("DELETE FROM sdk_message WHERE session_id = ? AND id = ?", sessionId, messageId);
    }

    @Override
    public synchronized void clear(String sessionId) {
        // Only messages go; isSessionOwned keeps answering true until removeOwned is called.
        deleteMessages(sessionId);
    }

    /** True once a message of the session was written here, even after clear. */
    public synchronized boolean isSessionOwned(String sessionId) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM sdk_owned_session WHERE session_id = ?")) {
            ps.setString(1, sessionId);
            try (ResultSet rs = ps.executeQuery()) {
                // Any row means the session was marked; at most one row exists because session_id
                // is the primary key.
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read session mark of " + sessionId, e);
        }
    }

    /** Drops the owned mark of a session. */
    public synchronized void removeOwned(String sessionId) {
        update("DELETE FROM sdk_owned_session WHERE session_id = ?", sessionId);
    }

    /**
     * Runs only from callers that already hold the store's lock.
     */
    private void markOwned(String sessionId) {
        // INSERT OR IGNORE makes repeated marking a no-op instead of a key violation.
        update("INSERT OR IGNORE INTO sdk_owned_session (session_id) VALUES (?)", sessionId);
    }

    private void deleteMessages(String sessionId) {
        update("DELETE FROM sdk_message WHERE session_id = ?", sessionId);
    }

    private void upsert(String sessionId, Message message) {
        // A new row gets a seq one above the session's current maximum, or 1 for an empty session;
        // for example, rows with seq 1 and 2 give 3. On conflict only created_at and body change,
        // so an updated message keeps its first seq but can move in order if its created_at
        // changed.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO sdk_message (session_id, id, created_at, seq, body) VALUES (?, ?, ?,"
                        + " (SELECT COALESCE(MAX(seq), 0) + 1 FROM sdk_message WHERE session_id = ?), ?)"
                        + " ON CONFLICT(session_id, id) DO UPDATE SET created_at = excluded.created_at,"
                        + " body = excluded.body")) {
            ps.setString(1, sessionId);
            ps.setString(2, message.id());
            // createdAt must be set, because its epoch milliseconds are the primary sort key.
            ps.setLong(3, message.createdAt().toEpochMilli());
            ps.setString(4, sessionId);
            ps.setString(5, toJson(message));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write message " + message.id(), e);
        }
    }

    private void update(String sql, String... args) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Wrapping the SQLException in a runtime exception lets inTransaction catch it and
            // roll back.
            throw new IllegalStateException("Message store update failed", e);
        }
    }

    private void inTransaction(Runnable work) {
        try {
            // Turning auto-commit off opens the transaction that the later commit or rollback
            // ends.
            connection.setAutoCommit(false);
            try {
                work.run();
                connection.commit();
            } catch (RuntimeException e) {
                // Catches runtime exceptions, which include the IllegalStateException thrown by
                // update and upsert, so any failed statement undoes the whole batch before the
                // exception is rethrown.
                connection.rollback();
                throw e;
            } finally {
                // Restored on every path so that later single statements commit on their own
                // again.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // SQLExceptions thrown by setAutoCommit, commit or rollback themselves are wrapped
            // here.
            throw new IllegalStateException("Message store transaction failed", e);
        }
    }

    /**
     * Builds the row's JSON by hand: scalar fields by name, nested values through the field-only
     * mapper.
     */
    static String toJson(Message message) {
        ObjectNode node = JSON.createObjectNode();
        node.put("id", message.id());
        node.put("sessionId", message.sessionId());
        node.put("role", message.role() == null ? null : message.role().name());
        node.put("parentMessageId", message.parentMessageId());
        node.set("tokens", JSON.valueToTree(message.tokens()));
        ArrayNode parts = node.putArray("parts");
        for (MessagePart part : message.parts()) {
            ObjectNode p = JSON.valueToTree(part);
            // Stores the part's simple class name so fromJson can find the class again; this works
            // only for classes nested in MessagePart.
            p.put("type", part.getClass().getSimpleName());
            parts.add(p);
        }
        node.put("agent", message.agent());
        node.put("model", message.model());
        node.put("finish", message.finish());
        node.put("error", message.error());
        // summary and cost are left out when null; fromJson reads an absent key as null.
        if (message.summary() != null) node.put("summary", message.summary());
        node.set("tools", JSON.valueToTree(message.tools()));
        if (message.cost() != null) node.put("cost", message.cost());
        // Written as ISO-8601 text by Instant.toString and read back with Instant.parse.
        node.put("createdAt", message.createdAt().toString());
        node.set("hostMetadata", JSON.valueToTree(message.hostMetadata()));
        return node.toString();
    }

    /**
     * Rebuilds a Message from toJson's output; any failure, such as an unknown part type or a
     * missing createdAt, becomes IllegalStateException.
     */
    static Message fromJson(String text) {
        try {
            JsonNode node = JSON.readTree(text);
            List<MessagePart> parts = new ArrayList<>();
            for (JsonNode p : node.path("parts")) {
                // Resolves the stored type name to the nested class MessagePart$<type>; the type
                // key is then removed so that only the part's own fields are bound.
                Class<?> type = Class.forName(MessagePart.class.getName() + "$" + p.path("type").asText());
                ((ObjectNode) p).remove("type");
                parts.add((MessagePart) JSON.treeToValue(p, type));
            }
            return new Message(
                    str(node, "id"), str(node, "sessionId"),
                    node.hasNonNull("role") ? Role.valueOf(node.get("role").asText()) : null,
                    str(node, "parentMessageId"),
                    node.hasNonNull("tokens") ? JSON.treeToValue(node.get("tokens"), Tokens.class) : null,
                    parts, str(node, "agent"), str(node, "model"), str(node, "finish"), str(node, "error"),
                    node.hasNonNull("summary") ? node.get("summary").asBoolean() : null,
                    node.hasNonNull("tools") ? JSON.convertValue(node.get("tools"), new TypeReference<Map<String, Boolean>>() { }) : null,
                    node.hasNonNull("cost") ? node.get("cost").asDouble() : null,
                    Instant.parse(node.path("createdAt").asText()),
                    node.hasNonNull("hostMetadata") ? JSON.convertValue(node.get("hostMetadata"), new TypeReference<Map<String, Object>>() { }) : null);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable stored message", e);
        }
    }

    /**
     * Returns null for a missing or JSON-null field; any other value comes back as its text form.
     */
    private static String str(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }
}

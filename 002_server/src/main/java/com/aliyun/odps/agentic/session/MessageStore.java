package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.model.Message;

import java.util.List;

/** Keeps the messages of each session, in order. */
public interface MessageStore {

    /**
     * In stored order; empty for an unknown session in the in-memory store.
     */
    List<Message> getMessages(String sessionId);

    /** Adds the message, or replaces the one with the same id. */
    void updateMessage(String sessionId, Message message);

    /**
     * Replaces a session's whole history at once.
     */
    void replaceMessages(String sessionId, List<Message> messages);

    void removeMessage(String sessionId, String messageId);

    void clear(String sessionId);

    /** A store that keeps messages in memory only. */
    static MessageStore inMemory() {
        return new InMemoryMessageStore();
    }
}

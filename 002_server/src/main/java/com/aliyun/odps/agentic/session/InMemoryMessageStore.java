/*
 * Keeps each session's messages in an ordered list keyed by session id. Every method is
 * synchronized on the store, so the ArrayLists only change under that lock, and reads return an
 * unmodifiable copy.
 */
package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The engine's store when none is given: messages live as long as the engine. */
final class InMemoryMessageStore implements MessageStore {

    private final Map<String, List<Message>> sessions = new ConcurrentHashMap<>();

    @Override
    public synchronized List<Message> getMessages(String sessionId) {
        return List.copyOf(sessions.getOrDefault(sessionId, List.of()));
    }

    @Override
    public synchronized void updateMessage(String sessionId, Message message) {
        // An unseen session gets a new list. A matching id is replaced in place so its position is
        // kept; otherwise the message is appended.
        List<Message> list = sessions.computeIfAbsent(sessionId, id -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(message.id())) {
                list.set(i, message);
                return;
            }
        }
        list.add(message);
    }

    @Override
    public synchronized void replaceMessages(String sessionId, List<Message> messages) {
        // Copies the given list, so the caller's later changes do not reach the store.
        sessions.put(sessionId, new ArrayList<>(messages));
    }

    @Override
    public synchronized void removeMessage(String sessionId, String messageId) {
        List<Message> list = sessions.get(sessionId);
        // Removing from an unknown session, or removing an absent id, does nothing.
        if (list != null) list.removeIf(m -> m.id().equals(messageId));
    }

    @Override
    public synchronized void clear(String sessionId) {
        sessions.remove(sessionId);
    }
}

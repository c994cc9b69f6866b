package com.aliyun.odps.agentic.memory.index;

import com.aliyun.odps.agentic.memory.context.MemorySessionSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Where the episode indexer reads sessions from, and hears of their changes. */
public interface SessionEpisodeSource {

    /**
     * DELETE_FAILED and KEEPALIVE report no change to a session's content.
     */
    enum Type { CREATED, UPDATED, DELETED, DELETE_FAILED, KEEPALIVE }

    /**
     * sessionId may be null; the indexer drops such changes.
     */
    record Change(Type type, String sessionId) {
    }

    Map<String, Object> loadSessionState(String id) throws IOException;

    List<Map<String, Object>> loadSessionMessages(String id) throws IOException;

    Map<String, Object> loadSessionExecutionView(String id) throws IOException;

    /**
     * Unlike the other loads, this one declares no IOException.
     */
    MemorySessionSource.SessionView loadSession(String id);

    List<Map<String, Object>> listSessionStates() throws IOException;

    /** Returns the handle that ends the subscription. */
    Runnable subscribe(Consumer<Change> listener);
}

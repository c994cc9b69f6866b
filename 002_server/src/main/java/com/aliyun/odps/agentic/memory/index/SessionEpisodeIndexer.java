package com.aliyun.odps.agentic.memory.index;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an index of session episodes (each session's goal and state) up to date with the
 * changes its source reports.
 */
public class SessionEpisodeIndexer {

    private final SessionEpisodeSource source;
    private final Map<String, Map<String, Object>> episodes = new ConcurrentHashMap<>();

    public SessionEpisodeIndexer(SessionEpisodeSource source) {
        this.source = source;
        source.subscribe(this::onChange);
    }

    private void onChange(SessionEpisodeSource.Change change) {
        // Keepalives and failed deletes leave a session unchanged, and a null id cannot key the
        // concurrent map.
        if (change.sessionId() == null || change.type() == SessionEpisodeSource.Type.KEEPALIVE
                || change.type() == SessionEpisodeSource.Type.DELETE_FAILED) {
            return;
        }
        if (change.type() == SessionEpisodeSource.Type.DELETED) {
            episodes.remove(change.sessionId());
            return;
        }
        try {
            // Creates and updates both reload the whole session state.
            Map<String, Object> state = source.loadSessionState(change.sessionId());
            // A null state leaves any earlier entry in place, because the concurrent map refuses
            // null values.
            if (state != null) episodes.put(change.sessionId(), state);
        } catch (Exception ignored) {
            // An unreadable session stays out of the index until its next change.
        }
    }
}

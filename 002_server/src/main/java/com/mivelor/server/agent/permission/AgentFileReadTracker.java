package com.mivelor.server.agent.permission;

import com.mivelor.server.io.SafeFileIo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tracks, per session, the files that the Agent has read or written (created/modified).
 * Paths are stored in canonical form so different spellings of the same file match.
 */
@Component
public class AgentFileReadTracker {

    private static final Logger log = LoggerFactory.getLogger(AgentFileReadTracker.class);

    public static final String CTX_KEY_FILE_ACCESS_APPROVED = "fileAccessApproved";

    /**
     * Keys are session ids; values are concurrent sets of canonical path strings, so parallel tool
     * calls in one session can add entries without extra locking.
     */
    private final Map<String, Set<String>> readBySession = new ConcurrentHashMap<>();

    public void markRead(String sessionId, Path path) {
        mark(sessionId, path, "read");
    }

    /** Record a file written/created by the Agent. */
    public void markWritten(String sessionId, Path path) {
        mark(sessionId, path, "written");
    }

    /** True if {@code path} was previously read or written in {@code sessionId}. */
    public boolean hasRead(String sessionId, Path path) {
        if (sessionId == null || path == null) return false;
        Set<String> set = readBySession.get(sessionId);
        return set != null && set.contains(canonical(path));
    }

    /** Remove all tracked state for a session. */
    public void clearSession(String sessionId) {
        if (sessionId == null) return;
        readBySession.remove(sessionId);
    }

    private void mark(String sessionId, Path path, String kind) {
        if (sessionId == null || path == null) return;
        String key = canonical(path);
        // Reads and writes share one set, so a file the Agent created counts as already read for
        // hasRead.
        readBySession.computeIfAbsent(sessionId, k -> ConcurrentHashMap.newKeySet()).add(key);
        log.debug("[AgentFileReadTracker] {} session={}, path={}", kind, sessionId, key);
    }

    /**
     * Normalizes first so "a/../b" and "b" give the same key. If the real-path lookup fails, as
     * for a file not yet created, the normalized absolute path is used instead, so markWritten
     * still records something.
     */
    private static String canonical(Path path) {
        Path abs = path.toAbsolutePath().normalize();
        try {
            return SafeFileIo.realContainmentPath(abs).toString();
        } catch (IOException ignored) {
            return abs.toString();
        }
    }
}

package com.aliyun.odps.agentic.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which files a session has read and the fingerprint of the text it saw, so an edit can
 * refuse a file that was never read or that changed since.
 */
public final class FileReadTracker {

    /** Key under which a host may hand its own tracker through {@link ToolContext#extra()}. */
    public static final String EXTRA_KEY = "fileReadTracker";

    /**
     * Shared by every context with the same session id.
     */
    private static final Map<String, FileReadTracker> SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, String> reads = new ConcurrentHashMap<>();

    /** The tracker of the context's session; null without a context. */
    public static FileReadTracker from(ToolContext context) {
        if (context == null) return null;
        // A tracker handed in through extra wins over the session's tracker, even when a session
        // id is set.
        if (context.extra().get(EXTRA_KEY) instanceof FileReadTracker own) return own;
        // With neither its own tracker nor a session id, there is no tracker, and edits then skip
        // the read check.
        if (context.sessionId() == null) return null;
        return SESSIONS.computeIfAbsent(context.sessionId(), k -> new FileReadTracker());
    }

    /** SHA-256 of the text, in hex. */
    public static String fingerprint(String content) {
        try {
            // Null text is fingerprinted like empty text, so the two count as the same content.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public void markRead(String path, String content) {
        // Paths are matched as exact strings, so one file under two spellings counts as two paths.
        reads.put(path, fingerprint(content));
    }

    public boolean wasRead(String path) {
        return reads.containsKey(path);
    }

    /** True when the path was read and its text is still what was read. */
    public boolean isCurrent(String path, String content) {
        // A path never read has no entry, and equals(null) is false.
        return fingerprint(content).equals(reads.get(path));
    }
}

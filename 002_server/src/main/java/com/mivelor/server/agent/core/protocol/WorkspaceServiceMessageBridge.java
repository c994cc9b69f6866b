/*
 * Connects MessageStore to WorkspaceService by installing loadFromWorkspace as the store's
 * cold-tier loader and writeThroughAsync as its write-through hook once the bean is constructed.
 * Every workspace write runs as a task on one writer thread, so writes for all sessions apply in
 * the order they were queued. A failed write adds its session to writeFailedSessions, and append,
 * flush and rewriteAll report false while that flag is set. Message-to-row conversion in both
 * directions goes through MessageBlockSerde.
 */
package com.mivelor.server.agent.core.protocol;

import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkspaceServiceMessageBridge {
    private static final Logger log =
            LoggerFactory.getLogger(WorkspaceServiceMessageBridge.class);

    private final MessageStore messageStore;
    private final WorkspaceService workspaceService;

    /**
     * A single worker, so tasks run one at a time in submission order; flush relies on this.
     */
    private final ExecutorService writeExecutor = createWriteExecutor();
    /**
     * A session id enters this set whenever one of its writes fails. Only a successful rewriteAll
     * removes it, so after one failure, append and flush keep returning false for that session
     * until a rewrite succeeds.
     */
    private final Set<String> writeFailedSessions = ConcurrentHashMap.newKeySet();

    @Autowired
    public WorkspaceServiceMessageBridge(
            MessageStore messageStore,
            WorkspaceService workspaceService) {
        this.messageStore = messageStore;
        this.workspaceService = workspaceService;
    }

    /** Single daemon writer thread with a bounded queue; when the queue is
     *  full the caller runs the write itself. */
    private static ExecutorService createWriteExecutor() {
        // Numbers the threads the factory creates, giving names such as ws-msg-writer-1.
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "ws-msg-writer-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        // Core and max are both 1 and the queue holds 1024 tasks. When it is full,
        // CallerRunsPolicy runs the new write on the submitting thread instead of queueing it.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(
                1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1024),
                factory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Keeps the one core thread alive while idle; the 60-second keep-alive would only apply to
        // threads above the core count.
        exec.allowCoreThreadTimeOut(false);
        return exec;
    }

    @PostConstruct
    void wireBridge() {
        // Each hook is installed in its own try block, so a failure installing one still leaves
        // the other installed.
        try {
            messageStore.setColdTierLoader(this::loadFromWorkspace);
        } catch (Exception e) {
            log.warn("[Bridge] failed to wire cold-tier loader (cold-tier disabled): {}", e.getMessage());
        }
        try {
            messageStore.setMessageWriter(this::writeThroughAsync);
        } catch (Exception e) {
            log.warn("[Bridge] failed to wire write-through writer (workspace double-write disabled): {}", e.getMessage());
        }
    }

    @PreDestroy
    void shutdown() {
        // Stops new submissions and lets queued writes finish. After 5 seconds, shutdownNow
        // interrupts the worker and drops the writes that have not started.
        writeExecutor.shutdown();
        try {
            if (!writeExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("[Bridge] writeExecutor did not terminate within 5s; forcing shutdown");
                writeExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before forcing shutdown so callers higher up can see it.
            Thread.currentThread().interrupt();
            writeExecutor.shutdownNow();
        }
    }

    /**
     * MessageStore calls this after each in-memory append. The message is converted to a row on
     * the caller's thread before queueing, and a null row is skipped. The call does not wait for
     * the write; a failure only sets the session's failed flag and is logged.
     */
    void writeThroughAsync(String sessionId, Message message) {
        if (sessionId == null || sessionId.isBlank() || message == null) return;
        final Map<String, Object> row = messageToMap(message);
        if (row == null) return;
        writeExecutor.submit(() -> {
            try {
                workspaceService.appendSessionMessage(sessionId, row);
            } catch (IOException e) {
                writeFailedSessions.add(sessionId);
                log.warn("[Bridge] write-through IO failed for session {} seq {}: {}",
                        sessionId, message.sequenceId(), e.getMessage());
            } catch (Exception e) {
                writeFailedSessions.add(sessionId);
                log.warn("[Bridge] write-through failed for session {} seq {}: {}",
                        sessionId, message.sequenceId(), e.getMessage());
            }
        });
    }

    /**
     * Queues the same write as writeThroughAsync but waits up to timeoutMs for it. A timeout does
     * not cancel the task, so the write may still happen after false is returned. With timeoutMs
     * 0, the method returns false unless the task had already finished.
     */
    public boolean append(String sessionId, Message message, long timeoutMs) {
        if (sessionId == null || sessionId.isBlank() || message == null) return false;
        final Map<String, Object> row = messageToMap(message);
        if (row == null) return false;
        try {
            writeExecutor.submit(() -> {
                try {
                    workspaceService.appendSessionMessage(sessionId, row);
                } catch (Exception ex) {
                    writeFailedSessions.add(sessionId);
                    log.warn("[Bridge] confirmed append failed for session {} seq {}: {}",
                            sessionId, message.sequenceId(), ex.getMessage());
                }
            }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            log.warn("[Bridge] append not confirmed within {}ms for session {}: {}",
                    timeoutMs, sessionId, e.getMessage());
            return false;
        }
        // Reports any earlier failure for the session too, not only this write.
        return !writeFailedSessions.contains(sessionId);
    }

    public boolean flush(String sessionId, long timeoutMs) {
        // A blank session has nothing to wait for and counts as flushed.
        if (sessionId == null || sessionId.isBlank()) return true;
        try {
            // The writer is single-threaded, so a no-op task completes only
            // after every previously queued write.
            writeExecutor.submit(() -> {}).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            log.warn("[Bridge] flush interrupted for session {}", sessionId);
            return false;
        } catch (Exception e) {
            log.warn("[Bridge] flush did not drain within {}ms for session {}: {}",
                    timeoutMs, sessionId, e.getMessage());
            return false;
        }
        return !writeFailedSessions.contains(sessionId);
    }

    /**
     * Converts the whole list on the caller's thread, dropping messages whose row is null, and
     * saves the rows as the session's full history. The task runs after writes already queued, so
     * they cannot land after it. An empty list still saves an empty row list.
     */
    public boolean rewriteAll(String sessionId, List<Message> messages, long timeoutMs) {
        if (sessionId == null || sessionId.isBlank() || messages == null) return false;
        final List<Map<String, Object>> rows = new ArrayList<>(messages.size());
        for (Message m : messages) {
            Map<String, Object> row = messageToMap(m);
            if (row != null) rows.add(row);
        }
        try {
            writeExecutor.submit(() -> {
                try {
                    workspaceService.saveSessionMessages(sessionId, rows);
                    // Clears the failed flag only after a full rewrite succeeds.
                    writeFailedSessions.remove(sessionId);
                } catch (Exception ex) {
                    writeFailedSessions.add(sessionId);
                    log.warn("[Bridge] NDJSON rewrite failed for session {}: {}",
                            sessionId, ex.getMessage());
                }
            }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            log.warn("[Bridge] NDJSON rewrite not confirmed within {}ms for session {}: {}",
                    timeoutMs, sessionId, e.getMessage());
            return false;
        }
        return !writeFailedSessions.contains(sessionId);
    }

    /**
     * Serves as MessageStore's cold-tier loader. Rows that mapToMessage turns into null are
     * skipped. Any exception returns an empty list, so a failed read looks the same to the store
     * as a session with no history.
     */
    public List<Message> loadFromWorkspace(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) return List.of();
        try {
            List<Map<String, Object>> raw = workspaceService.loadSessionMessages(sessionId);
            if (raw == null || raw.isEmpty()) return List.of();
            List<Message> out = new ArrayList<>(raw.size());
            for (Map<String, Object> m : raw) {
                Message msg = mapToMessage(m);
                if (msg != null) out.add(msg);
            }
            return List.copyOf(out);
        } catch (IOException e) {
            log.warn("[Bridge] loadFromWorkspace IO failed for session {}: {}",
                    sessionId, e.getMessage());
            return List.of();
        } catch (Exception e) {
            log.warn("[Bridge] loadFromWorkspace deserialization failed for session {}: {}",
                    sessionId, e.getMessage());
            return List.of();
        }
    }

    /**
     * Used on the write paths, where a null result means the message is not written.
     */
    public static Map<String, Object> messageToMap(Message message) {
        return MessageBlockSerde.serializeMessage(message);
    }

    public static Message mapToMessage(Map<String, Object> map) {
        return MessageBlockSerde.deserializeMessage(map);
    }
}

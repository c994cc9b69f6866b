package com.mivelor.server.agent.core.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Session-scoped event log with sequence numbers.
 * Persists to disk as JSONL (append-only) for session recovery.
 *
 * <h3>Disk persistence contract</h3>
 * <ul>
 *   <li>Each event is appended to {@code {logDir}/{sessionId}.jsonl} as a single-line JSON</li>
 *   <li>On {@link #evict(String)}, the writer is flushed + closed but the .jsonl file is
 *       retained. The session is considered reconnectable.</li>
 *   <li>When a session is explicitly deleted, {@link #evictAndDelete(String)} is called
 *       which also removes the .jsonl.</li>
 *   <li>On first access of a session not held in memory, the tail of the .jsonl is
 *       replayed into the in-memory buffer (capped at {@link #startupLoadLimit}), and
 *       {@code nextSeq} is inferred from the highest loaded sequence.</li>
 * </ul>
 */
@Component
public class AgentEventBuffer {

    private static final Logger log = LoggerFactory.getLogger(AgentEventBuffer.class);

    private static final ObjectMapper JSON = new ObjectMapper();

    private final ConcurrentHashMap<String, SessionEventLog> sessions = new ConcurrentHashMap<>();
    /**
     * Sessions that were explicitly deleted via {@link #evictAndDelete(String)}.
     * Appends and ephemeral broadcasts to these IDs are refused so that late events
     * can not resurrect the session after deletion.
     * Bounded: oldest tombstones age out once {@link #DELETED_TOMBSTONE_CAP} is exceeded.
     */
    private static final int DELETED_TOMBSTONE_CAP = 1024;
    /**
     * Insertion-ordered map; removeEldestEntry drops the oldest tombstone once more than 1024 are
     * held, after which that id can accept events again.
     */
    private final Set<String> deletedSessions = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>(128, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > DELETED_TOMBSTONE_CAP;
                }
            }));

    private final ConcurrentHashMap<String, MaterializedBlockStore> materializedBlocks = new ConcurrentHashMap<>();
    private final SessionMaterializer materializer = new SessionMaterializer();

    @Value("${agent.event-log.dir:${user.home}/.maxquery/workspace/runtime-events}")
    private String eventLogDir;

    @Value("${agent.event-log.startup-load-limit:500}")
    private int startupLoadLimit;

    @Value("${agent.event-log.persistence-enabled:true}")
    private boolean persistenceEnabled;

    private Path eventLogRoot;
    private ScheduledExecutorService flushScheduler;

    @PostConstruct
    void initPersistence() {
        if (!persistenceEnabled) {
            log.info("[AgentEventBuffer] JSONL persistence DISABLED via config");
            return;
        }
        try {
            this.eventLogRoot = Paths.get(eventLogDir).toAbsolutePath().normalize();
            Files.createDirectories(eventLogRoot);
            log.info("[AgentEventBuffer] JSONL persistence enabled, root={}, startupLoadLimit={}",
                    eventLogRoot, startupLoadLimit);
            // Periodic flush: the writers stay buffered, and this bounds how long written
            // lines can sit in memory before reaching the file.
            this.flushScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "agent-event-flush");
                t.setDaemon(true);
                return t;
            });
            // Flushes every open writer every 50 ms, which bounds how long an appended line can
            // stay only in memory.
            this.flushScheduler.scheduleAtFixedRate(this::flushAllWriters, 50, 50, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.warn("[AgentEventBuffer] Failed to init JSONL root dir={}, persistence disabled: {}",
                    eventLogDir, e.getMessage());
            // Falling back here keeps the service running with in-memory buffers only;
            // eventLogRoot then stays null.
            persistenceEnabled = false;
        }
    }

    @PreDestroy
    void shutdown() {
        if (flushScheduler != null) {
            // The flusher stops first so it cannot flush writers while they are being closed.
            flushScheduler.shutdownNow();
        }
        if (!persistenceEnabled) {
            return;
        }
        int flushed = 0;
        for (SessionEventLog logEntry : sessions.values()) {
            if (logEntry.flushAndCloseQuiet()) {
                flushed++;
            }
        }
        log.info("[AgentEventBuffer] Shutdown flush completed, sessions={}", flushed);
    }

    private void flushAllWriters() {
        for (SessionEventLog logEntry : sessions.values()) {
            logEntry.flushQuiet();
        }
    }

    public int append(String sessionId, Map<String, Object> event) {
        if (deletedSessions.contains(sessionId)) {
            // Session was explicitly deleted; drop the event.
            return -1;
        }
        SessionEventLog logEntry = sessionLog(sessionId);
        logEntry.publicationLock.lock();
        try {
            // Rechecked under the publication lock, which evict also takes, so a concurrent
            // delete either waits for this append or is seen here.
            if (deletedSessions.contains(sessionId)) {
                sessions.remove(sessionId, logEntry);
                return -1;
            }
            return logEntry.append(event, () -> materializeEvent(sessionId, event));
        } finally {
            logEntry.publicationLock.unlock();
        }
    }

    /**
     * Broadcast an ephemeral event to live subscribers only.
     * The event gets a seq number but is **not** written to the JSONL
     * append-only log or the main buffer.
     *
     * <p>Ephemeral events are still visible to {@link #subscribe(String, Consumer)}
     * listeners.</p>
     */
    public int broadcastEphemeral(String sessionId, Map<String, Object> event) {
        if (deletedSessions.contains(sessionId)) {
            return -1;
        }
        return sessionLog(sessionId).broadcastOnly(event);
    }

    private SessionEventLog sessionLog(String sessionId) {
        return sessions.computeIfAbsent(sessionId, k -> {
            // With persistence off the log gets a null path and never touches disk.
            SessionEventLog created = new SessionEventLog(k, persistenceEnabled ? eventLogRoot : null);
            if (persistenceEnabled && eventLogRoot != null) {
                // Runs inside computeIfAbsent, so concurrent first accesses load the file only
                // once and wait for it.
                created.lazyLoadFromDisk(startupLoadLimit);
            }
            return created;
        });
    }

    /**
     * Read events with seq ≥ sinceSeq.
     * If the session is not held in memory and persistence is enabled,
     * the session will be lazy-rehydrated from its .jsonl log.
     */
    public List<Map<String, Object>> readSince(String sessionId, int sinceSeq) {
        SessionEventLog existing = sessions.get(sessionId);
        if (existing != null) {
            return existing.readSince(sinceSeq);
        }
        if (persistenceEnabled && eventLogRoot != null) {
            // Missing sessions are created and rehydrated here, so a read can recreate the
            // in-memory log of an evicted session.
            return sessionLog(sessionId).readSince(sinceSeq);
        }
        return List.of();
    }

    public ReplayWindow readReplayWindow(String sessionId, int sinceSeq) {
        int normalizedSince = Math.max(0, sinceSeq);
        SessionEventLog existing = sessions.get(sessionId);
        if (existing != null) {
            return existing.readReplayWindow(normalizedSince);
        }
        if (persistenceEnabled && eventLogRoot != null) {
            return sessionLog(sessionId).readReplayWindow(normalizedSince);
        }
        // Without any log, a positive cursor is ahead of the empty stream and needs a snapshot; a
        // cursor of 0 is valid.
        return new ReplayWindow(List.of(), 0, normalizedSince > 0, normalizedSince > 0 ? "cursor_ahead" : null);
    }

    /**
     * Capture a defensive copy of the materialized content blocks together with the highest
     * sequence number already folded into that snapshot.
     */
    public MaterializedSnapshot captureMaterializedSnapshot(String sessionId) {
        MaterializedBlockStore store = materializedBlocks.computeIfAbsent(
                sessionId, ignored -> new MaterializedBlockStore());
        store.lock.lock();
        try {
            // Rehydration happens under the store lock; the lock is reentrant, so
            // rehydrateBlocksFromDisk can lock again.
            rehydrateBlocksFromDisk(sessionId);
            // The round trip through Jackson gives a deep copy, so callers cannot change the
            // shared block maps.
            List<Map<String, Object>> copied = JSON.convertValue(
                    store.blocks,
                    new TypeReference<List<Map<String, Object>>>() {});
            return new MaterializedSnapshot(copied, store.maxAppliedSeq);
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * A consistent materialized snapshot. Both the block list and the "snapshot sequence"
     * are captured while holding the same per-session lock used by append-time materialization.
     */
    public record MaterializedSnapshot(
            List<Map<String, Object>> blocks,
            int snapshotSequence) {

        public MaterializedSnapshot {
            // A null block list becomes an empty one, and the list is wrapped read-only.
            blocks = Collections.unmodifiableList(blocks != null ? blocks : List.of());
        }

        /**
         * Return copies of the blocks matching the given identity.
         *
         * <p>If both {@code responseAnchorId} and {@code turnId} are blank or {@code null},
         * this returns <b>all</b> blocks (no filtering).</p>
         */
        public List<Map<String, Object>> blocksFor(String responseAnchorId, String turnId) {
            String normalizedTurnId = normalizeIdentity(turnId);
            String normalizedAnchorId = normalizeIdentity(responseAnchorId);
            boolean matchAll = normalizedAnchorId == null && normalizedTurnId == null;
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> block : blocks) {
                if (matchAll || matchesMaterializedIdentity(block, normalizedAnchorId, normalizedTurnId)) {
                    result.add(new LinkedHashMap<>(block));
                }
            }
            return result;
        }
    }

    public record ReplayWindow(List<Map<String, Object>> events, int nextSeq, boolean snapshotRequired, String reason) {
        public ReplayWindow {
            // The event list is copied, so later changes to the source list do not show through,
            // and null elements are rejected.
            events = List.copyOf(events);
        }
    }

    public Runnable subscribe(String sessionId, Consumer<Map<String, Object>> listener) {
        return sessionLog(sessionId).subscribe(listener);
    }

    public int getNextSeq(String sessionId) {
        SessionEventLog existing = sessions.get(sessionId);
        if (existing != null) {
            return existing.getNextSeq();
        }
        if (persistenceEnabled && eventLogRoot != null) {
            return sessionLog(sessionId).getNextSeq();
        }
        return 0;
    }

    /**
     * Evict session from the in-memory cache and close the JSONL writer.
     * The .jsonl file on disk is preserved — the session can be lazy-rehydrated
     * on next access.
     *
     * <p>Use {@link #evictAndDelete(String)} if the user explicitly deleted the session.</p>
     */
    public void evict(String sessionId) {
        SessionEventLog removed = sessions.remove(sessionId);
        if (removed != null) {
            // Waits for an in-flight append on this log so its line and blocks land before the close.
            removed.publicationLock.lock();
        }
        try {
            // Blocks are dropped too; a later read rebuilds them from the retained file.
            materializedBlocks.remove(sessionId);
            if (removed != null) {
                removed.flushAndCloseQuiet();
                log.debug("[AgentEventBuffer] Evicted session {}", sessionId);
            }
        } finally {
            if (removed != null) {
                removed.publicationLock.unlock();
            }
        }
    }

    /**
     * Evict + delete the JSONL file on disk. Used when the user explicitly deletes
     * the session.
     */
    public void evictAndDelete(String sessionId) {
        // Tombstone first so any subsequent append is refused and can not
        // resurrect the session that was just deleted.
        if (sessionId != null) {
            // The tombstone is added before eviction so a concurrent append cannot recreate the
            // in-memory log or reopen the file.
            deletedSessions.add(sessionId);
        }
        evict(sessionId);
        if (persistenceEnabled && eventLogRoot != null && sessionId != null) {
            Path jsonlPath = eventLogRoot.resolve(SessionEventLog.sanitizeSessionFileName(sessionId) + ".jsonl");
            try {
                if (Files.deleteIfExists(jsonlPath)) {
                    log.debug("[AgentEventBuffer] Deleted persisted log {}", jsonlPath.getFileName());
                }
            } catch (IOException e) {
                log.warn("[AgentEventBuffer] Failed to delete persisted log {}: {}", jsonlPath, e.getMessage());
            }
        }
    }

    public List<Map<String, Object>> getMaterializedBlocks(String sessionId) {
        return filterMaterializedBlocks(sessionId, null, null);
    }

    /**
     * Enrich {@code data} with the anchor/turn identity of the tool block currently
     * materialized for {@code sessionId}.
     *
     * <p>Returns {@code data} unchanged if it already carries a non-blank
     * {@code responseAnchorId} or {@code turnId}. Otherwise the in-memory materialized
     * blocks are consulted first; if that yields nothing, the blocks are rehydrated
     * from the session's JSONL file once and the lookup is retried. If neither source
     * matches, {@code data} is returned unchanged.</p>
     */
    Map<String, Object> enrichToolResultIdentity(String sessionId, Map<String, Object> data) {
        // Short-circuit: if caller already set anchor or turn, nothing to do.
        if ((data.get("responseAnchorId") instanceof String anchor && !anchor.isBlank())
                || (data.get("turnId") instanceof String turn && !turn.isBlank())) {
            return data;
        }
        // Fast path: in-memory materialized blocks.
        Map<String, Object> enriched = SessionMaterializer.withToolIdentity(
                getMaterializedBlocks(sessionId), data);
        // Fallback: rehydrate from disk and retry once.
        if (enriched == data && rehydrateBlocksFromDisk(sessionId)) {
            enriched = SessionMaterializer.withToolIdentity(
                    getMaterializedBlocks(sessionId), data);
        }
        return enriched;
    }

    /**
     * Identity-aware content block read used by REST replay to avoid cross-response bleed-through.
     */
    public List<Map<String, Object>> getMaterializedBlocks(String sessionId, String responseAnchorId, String turnId) {
        if (sessionId == null) {
            return List.of();
        }
        String normalizedTurnId = normalizeIdentity(turnId);
        String normalizedAnchorId = normalizeIdentity(responseAnchorId);
        // After eviction or restart the store may hold only newly appended events, so blocks are
        // rebuilt from disk once before filtering.
        rehydrateBlocksFromDisk(sessionId);
        return filterMaterializedBlocks(sessionId, normalizedAnchorId, normalizedTurnId);
    }

    private List<Map<String, Object>> filterMaterializedBlocks(String sessionId, String responseAnchorId, String turnId) {
        MaterializedBlockStore store = sessionId != null ? materializedBlocks.get(sessionId) : null;
        if (store == null) {
            return List.of();
        }
        store.lock.lock();
        try {
            if (store.blocks.isEmpty()) {
                return List.of();
            }
            // Without anchor or turn the filter is a no-op and every block of the session is returned.
            boolean matchAll = responseAnchorId == null && turnId == null;
            List<Map<String, Object>> result = new ArrayList<>(store.blocks.size());
            for (Map<String, Object> block : store.blocks) {
                if (matchAll || matchesMaterializedIdentity(block, responseAnchorId, turnId)) {
                    result.add(new LinkedHashMap<>(block));
                }
            }
            return result;
        } finally {
            store.lock.unlock();
        }
    }

    private boolean rehydrateBlocksFromDisk(String sessionId) {
        // Tombstoned sessions are never rebuilt, even if their file could not be deleted.
        if (!persistenceEnabled || eventLogRoot == null || deletedSessions.contains(sessionId)) {
            return false;
        }
        MaterializedBlockStore store = materializedBlocks.computeIfAbsent(sessionId, ignored -> new MaterializedBlockStore());
        if (store.rehydrated) {
            return false;
        }
        Path jsonlPath = eventLogRoot.resolve(SessionEventLog.sanitizeSessionFileName(sessionId) + ".jsonl");
        store.lock.lock();
        try {
            // Rechecked under the lock because another thread may have finished rehydrating
            // between the unlocked check and acquiring the lock.
            if (store.rehydrated) {
                return false;
            }
            SessionEventLog liveLog = sessions.get(sessionId);
            if (liveLog != null) {
                // Buffered lines are flushed first so the file read below contains every event
                // already appended.
                liveLog.flushQuiet();
            }
            if (!Files.exists(jsonlPath)) {
                return false;
            }
            List<Map<String, Object>> rebuilt = new ArrayList<>();
            int maxSeq = -1;
            int events = 0;
            try (BufferedReader reader = Files.newBufferedReader(jsonlPath, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }
                    Map<String, Object> event;
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> parsed = JSON.readValue(line, Map.class);
                        event = parsed;
                    } catch (IOException parseErr) {
                        log.debug("[AgentEventBuffer] Skip malformed JSONL line in {}: {}",
                                jsonlPath.getFileName(), parseErr.getMessage());
                        continue;
                    }
                    events++;
                    materializer.apply(rebuilt, event);
                    int seq = seqOf(event);
                    if (seq > maxSeq) {
                        maxSeq = seq;
                    }
                }
            }
            // The block list is rebuilt from the whole file rather than merged, replacing any
            // blocks materialized in memory so far.
            store.blocks = rebuilt;
            // maxAppliedSeq only grows, so a file whose seqs are lower than those already applied
            // cannot move it backwards.
            if (maxSeq > store.maxAppliedSeq) {
                store.maxAppliedSeq = maxSeq;
            }
            // Set only on success; a missing file or a failed read leaves it false so a later call
            // tries again.
            store.rehydrated = true;
            log.info("[AgentEventBuffer] Rehydrated {} contentBlocks from {} ({} events, maxSeq={})",
                    rebuilt.size(), jsonlPath.getFileName(), events, maxSeq);
            return true;
        } catch (Exception e) {
            log.warn("[AgentEventBuffer] Rehydrate blocks failed for {}: {}", sessionId, e.getMessage());
            return false;
        } finally {
            store.lock.unlock();
        }
    }

    private static int seqOf(Map<String, Object> event) {
        Object seq = event != null ? event.get("seq") : null;
        // Non-numeric or missing seq maps to -1, which callers treat as no sequence.
        return seq instanceof Number n ? n.intValue() : -1;
    }

    private static String normalizeIdentity(String value) {
        return value != null && !value.isBlank() ? value : null;
    }

    private static boolean matchesMaterializedIdentity(
            Map<String, Object> block,
            String responseAnchorId,
            String turnId) {
        // Anchor takes precedence over turn; when an anchor is given the turn id is ignored.
        if (responseAnchorId != null) {
            Object blockAnchorId = block.get("responseAnchorId");
            return responseAnchorId.equals(blockAnchorId != null ? String.valueOf(blockAnchorId) : null);
        }
        if (turnId != null) {
            Object blockTurnId = block.get("turnId");
            return turnId.equals(blockTurnId != null ? String.valueOf(blockTurnId) : null);
        }
        return true;
    }

    private void materializeEvent(String sessionId, Map<String, Object> event) {
        MaterializedBlockStore store = materializedBlocks.computeIfAbsent(
                sessionId, ignored -> new MaterializedBlockStore());
        int seq = seqOf(event);
        store.lock.lock();
        try {
            // Skip events already folded into the blocks.
            if (seq >= 0 && seq <= store.maxAppliedSeq) {
                return;
            }
            materializer.apply(store.blocks, event);
            if (seq > store.maxAppliedSeq) {
                store.maxAppliedSeq = seq;
            }
        } finally {
            store.lock.unlock();
        }
    }

    private static final class MaterializedBlockStore {
        private final ReentrantLock lock = new ReentrantLock();
        private List<Map<String, Object>> blocks = new ArrayList<>();
        private int maxAppliedSeq = -1;
        private boolean rehydrated;
    }

    private static class SessionEventLog {
        /** Protects all mutable state below (buffer, nextSeq, prunedThroughSeq, diskLoaded, jsonlWriter). */
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Serializes append/broadcast publication so durable events and their snapshot
         * materialization become visible in a single session-scoped order.
         */
        private final ReentrantLock publicationLock = new ReentrantLock();
        /** In-memory ring buffer; guarded by {@link #lock}. */
        private final ArrayDeque<Map<String, Object>> buffer = new ArrayDeque<>(MAX_CAPACITY);
        /**
         * Live subscriber list. {@link CopyOnWriteArrayList} guarantees safe iteration under
         * concurrent {@code add} / {@code remove}.
         */
        private final List<Consumer<Map<String, Object>>> subscribers = new CopyOnWriteArrayList<>();
        private int nextSeq = 0;
        private int prunedThroughSeq = 0;
        // Sliding window. Loss boundary = prunedThroughSeq.
        // A replay cursor below prunedThroughSeq requires a snapshot.
        private static final int MAX_CAPACITY = 2000;

        private final String sessionId;
        /** Absolute path to {sessionId}.jsonl; null if persistence disabled. */
        private final Path jsonlPath;
        /** Lazily opened; guarded by {@link #lock}. */
        private BufferedWriter jsonlWriter;
        /** Set true after lazy load-from-disk. Guarded by {@link #lock}. */
        private boolean diskLoaded;
        /** Set after each line written to the JSONL writer. */
        private volatile boolean needsFlush;

        SessionEventLog(String sessionId, Path eventLogRoot) {
            this.sessionId = sessionId;
            this.jsonlPath = eventLogRoot != null
                    ? eventLogRoot.resolve(sanitizeSessionFileName(sessionId) + ".jsonl")
                    : null;
        }

        int append(Map<String, Object> event, Runnable materialize) {
            // publicationLock is held across broadcast, so a slow subscriber blocks further
            // appends and ephemeral broadcasts for this session.
            publicationLock.lock();
            try {
                int seq;
                boolean persistOk = true;
                lock.lock();
                try {
                    // Seq assignment, data stamping, buffering and the JSONL write all run under
                    // one lock so buffer order matches seq order and file order.
                    seq = nextSeq++;
                    event.put("seq", seq);
                    event.put("eventId", "evt-" + seq);
                    Object dataObj = event.get("data");
                    if (dataObj instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> dataMap = (Map<String, Object>) dataObj;
                        try {
                            dataMap.put("seq", seq);
                            dataMap.put("eventId", "evt-" + seq);
                        } catch (UnsupportedOperationException e) {
                            Map<String, Object> mutable = new LinkedHashMap<>(dataMap);
                            mutable.put("seq", seq);
                            mutable.put("eventId", "evt-" + seq);
                            event.put("data", mutable);
                        }
                    }
                    if (buffer.size() >= MAX_CAPACITY) {
                        Map<String, Object> removed = buffer.pollFirst();
                        int removedSeq = seqOf(removed);
                        if (removedSeq >= 0) {
                            // prunedThroughSeq becomes one past the evicted seq. Example: evicting
                            // seq 41 sets it to 42, so a cursor of 41 or lower needs a snapshot.
                            prunedThroughSeq = Math.max(prunedThroughSeq, removedSeq + 1);
                        }
                    }
                    // The buffer and file hold a shallow copy, so later top-level changes to the
                    // caller's map do not alter stored history, while subscribers receive the
                    // caller's map.
                    Map<String, Object> stored = new LinkedHashMap<>(event);
                    buffer.addLast(stored);
                    // Only durable appends should touch append-only history and derived materialization.
                    if (jsonlPath != null) {
                        persistOk = appendToJsonl(stored);
                    }
                } finally {
                    lock.unlock();
                }
                // Materialization runs outside lock but inside publicationLock, so snapshot blocks
                // advance in seq order and before subscribers see the event. It still runs when
                // persistence failed.
                materialize.run();
                // Skip broadcast when append-only durability failed. Keeps the live SSE
                // stream consistent with the recoverable JSONL history.
                if (persistOk) {
                    // On a failed persist the seq is consumed and buffered but never broadcast.
                    broadcast(event, false);
                }
                return seq;
            } finally {
                publicationLock.unlock();
            }
        }

        /**
         * Invoke all subscribers with the event. Failures inside one subscriber are
         * swallowed so the remaining subscribers still see the event; they are logged
         * at DEBUG level.
         */
        private void broadcast(Map<String, Object> event, boolean ephemeral) {
            for (Consumer<Map<String, Object>> sub : subscribers) {
                try {
                    sub.accept(event);
                } catch (Exception e) {
                    log.debug("[AgentEventBuffer] Subscriber threw during {}broadcast: {}",
                            ephemeral ? "ephemeral " : "", e.getMessage());
                }
            }
        }

        List<Map<String, Object>> readSince(int sinceSeq) {
            lock.lock();
            try {
                List<Map<String, Object>> result = new ArrayList<>();
                for (Map<String, Object> e : buffer) {
                    Object seqObj = e.get("seq");
                    if (seqObj instanceof Number && ((Number) seqObj).intValue() >= sinceSeq) {
                        result.add(new LinkedHashMap<>(e));
                    }
                }
                return result;
            } finally {
                lock.unlock();
            }
        }

        ReplayWindow readReplayWindow(int sinceSeq) {
            lock.lock();
            try {
                List<Map<String, Object>> result = new ArrayList<>();
                for (Map<String, Object> e : buffer) {
                    Object seqObj = e.get("seq");
                    if (seqObj instanceof Number && ((Number) seqObj).intValue() >= sinceSeq) {
                        result.add(new LinkedHashMap<>(e));
                    }
                }
                // A cursor past nextSeq cannot be satisfied, so the client must take a snapshot. A
                // cursor equal to nextSeq is valid and yields no events.
                if (sinceSeq > nextSeq) {
                    return new ReplayWindow(result, nextSeq, true, "cursor_ahead");
                }
                // Events below prunedThroughSeq have left the ring, so the returned list is
                // incomplete and a snapshot is required.
                if (sinceSeq < prunedThroughSeq) {
                    return new ReplayWindow(result, nextSeq, true, "cursor_pruned");
                }
                return new ReplayWindow(result, nextSeq, false, null);
            } finally {
                lock.unlock();
            }
        }

        int getNextSeq() {
            lock.lock();
            try {
                return nextSeq;
            } finally {
                lock.unlock();
            }
        }

        Runnable subscribe(Consumer<Map<String, Object>> listener) {
            subscribers.add(listener);
            // The returned handle removes this exact listener instance; registering the same
            // listener twice needs two unsubscribe calls.
            return () -> subscribers.remove(listener);
        }

        /**
         * Ephemeral broadcast: assigns seq but does NOT write to JSONL or the in-memory
         * buffer. Subscribers receive the event live.
         */
        int broadcastOnly(Map<String, Object> event) {
            publicationLock.lock();
            try {
                int seq;
                lock.lock();
                try {
                    // Ephemeral events consume seqs from the same counter but never enter the
                    // buffer or file, so replay shows gaps at those seqs.
                    seq = nextSeq++;
                    event.put("seq", seq);
                    // Ephemeral eventIds carry the session id and an eph marker, keeping them
                    // distinct from the evt- ids of durable events.
                    event.put("eventId", sessionId + "-eph-" + seq);
                } finally {
                    lock.unlock();
                }
                broadcast(event, true);
                return seq;
            } finally {
                publicationLock.unlock();
            }
        }

        /**
         * Load the tail of the persisted JSONL (at most {@code limit} events) into the
         * in-memory buffer and restore {@code nextSeq} so new events continue monotonically.
         * Runs at most once per log; acquires {@link #lock} itself.
         */
        void lazyLoadFromDisk(int limit) {
            lock.lock();
            try {
                if (diskLoaded) {
                    return;
                }
                // Set before any I/O so a failed or partial load is never retried for this log
                // instance.
                diskLoaded = true;
                if (jsonlPath == null || !Files.exists(jsonlPath)) {
                    return;
                }
                TailLines tail = readTailLines(jsonlPath, limit);
                int loadedMaxSeq = -1;
                for (String line : tail.lines()) {
                    if (line == null || line.isBlank()) {
                        continue;
                    }
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> event = JSON.readValue(line, Map.class);
                        // The tail limit can exceed the ring capacity, so the oldest loaded events
                        // are dropped; prunedThroughSeq is not raised for these drops here.
                        if (buffer.size() >= MAX_CAPACITY) {
                            buffer.pollFirst();
                        }
                        buffer.addLast(event);
                        Object seqObj = event.get("seq");
                        if (seqObj instanceof Number) {
                            int s = ((Number) seqObj).intValue();
                            if (s > loadedMaxSeq) {
                                loadedMaxSeq = s;
                            }
                        }
                    } catch (IOException parseErr) {
                        log.debug("[AgentEventBuffer] Skip malformed JSONL line in {}: {}",
                                jsonlPath.getFileName(), parseErr.getMessage());
                    }
                }
                if (loadedMaxSeq >= 0) {
                    // nextSeq resumes one past the highest seq seen, so new events never reuse a
                    // persisted seq. If no loaded line carries a numeric seq, nextSeq stays 0.
                    nextSeq = loadedMaxSeq + 1;
                    // If we truncated, anything older than the oldest loaded seq is now unreadable.
                    if (tail.truncated() && !buffer.isEmpty()) {
                        int firstLoadedSeq = seqOf(buffer.peekFirst());
                        if (firstLoadedSeq >= 0) {
                            // A replay cursor below the first loaded seq cannot be served from
                            // memory, so it must yield cursor_pruned instead of a silent gap.
                            prunedThroughSeq = Math.max(prunedThroughSeq, firstLoadedSeq);
                        }
                    }
                    log.info("[AgentEventBuffer] Lazy-loaded {} events from {}, nextSeq={}",
                            buffer.size(), jsonlPath.getFileName(), nextSeq);
                }
            } catch (Exception e) {
                log.warn("[AgentEventBuffer] Lazy-load failed for {}: {}", jsonlPath, e.getMessage());
            } finally {
                lock.unlock();
            }
        }

        /**
         * Flush+close the writer. Does NOT delete the .jsonl — caller of
         * {@link #evictAndDelete} handles file cleanup.
         * Acquires {@link #lock} since it sets {@code jsonlWriter = null}.
         *
         * @return true if a writer was open and flushed/closed.
         */
        boolean flushAndCloseQuiet() {
            lock.lock();
            try {
                if (jsonlWriter == null) {
                    return false;
                }
                try {
                    jsonlWriter.flush();
                    jsonlWriter.close();
                } catch (IOException e) {
                    log.debug("[AgentEventBuffer] flushAndClose failed for {}: {}", sessionId, e.getMessage());
                }
                // The writer is cleared even when flush or close threw, so the next append reopens
                // the file in append mode.
                jsonlWriter = null;
                return true;
            } finally {
                lock.unlock();
            }
        }

        /** Best-effort flush used by the scheduled flusher; acquires {@link #lock}. */
        void flushQuiet() {
            lock.lock();
            try {
                if (jsonlWriter != null) {
                    try {
                        jsonlWriter.flush();
                    } catch (IOException e) {
                        // swallow; next flush or shutdown will retry
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Appends the event JSON as a single line to the JSONL file, opening the
         * writer lazily. The line stays in the writer's buffer until the next flush.
         *
         * @return true if the JSON line was written; false on any I/O or serialization
         *         failure. Callers treat a false return as "do not broadcast".
         */
        private boolean appendToJsonl(Map<String, Object> event) {
            try {
                if (jsonlWriter == null) {
                    // The file is opened in append mode, so reopening after eviction continues the
                    // existing history.
                    Files.createDirectories(jsonlPath.getParent());
                    jsonlWriter = Files.newBufferedWriter(
                            jsonlPath, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                jsonlWriter.write(JSON.writeValueAsString(event));
                // Writes the platform line separator; on CRLF systems the tail reader strips the
                // trailing CR.
                jsonlWriter.write(System.lineSeparator());
                // needsFlush is set but not read in this class; periodic flushing flushes every
                // open writer regardless.
                needsFlush = true;
                return true;
            } catch (JsonProcessingException jsonErr) {
                // Serialization bug: this seq is lost from the stream, so log at ERROR.
                log.error("[AgentEventBuffer] JSONL persist failed (non-serializable), skipping broadcast seq={}: {}",
                        event.get("seq"), jsonErr.getMessage());
                return false;
            } catch (IOException ioErr) {
                // I/O failure: same treatment as serialization failure, so no seq is
                // broadcast that cannot be recovered after reconnect.
                log.error("[AgentEventBuffer] JSONL persist failed, skipping broadcast for {}: {}",
                        sessionId, ioErr.getMessage());
                return false;
            }
        }

        private record TailLines(List<String> lines, boolean truncated) {}

        /**
         * Reads up to {@code n} tail lines of the file at {@code path}. Reads the file
         * backwards in 8KB blocks until {@code n+1} newlines have been counted, then
         * slices out the tail chunk and splits by newline.
         */
        private static TailLines readTailLines(Path path, int n) throws IOException {
            // A non-positive limit loads nothing and reports no truncation, so nextSeq stays 0 and
            // prunedThroughSeq is not raised even if a file exists.
            if (n <= 0) {
                return new TailLines(List.of(), false);
            }
            final int BLOCK = 8192;
            try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
                long fileLen = raf.length();
                if (fileLen == 0) {
                    return new TailLines(List.of(), false);
                }
                long pos = fileLen;
                int newlineCount = 0;
                long startOffset = 0L;
                byte[] block = new byte[BLOCK];

                outer:
                while (pos > 0) {
                    // Reads min(8192, pos) bytes per step, so the final step near the file start
                    // is shorter than a full block. Example: a 20000-byte file reads 8192, 8192,
                    // then 3616 bytes.
                    int toRead = (int) Math.min(BLOCK, pos);
                    pos -= toRead;
                    raf.seek(pos);
                    raf.readFully(block, 0, toRead);
                    // Walk the block from end to start counting newlines. When we cross
                    // the (n+1)-th newline from the right, that file offset marks
                    // the start of the first line we want to keep.
                    for (int i = toRead - 1; i >= 0; i--) {
                        if (block[i] == '\n') {
                            newlineCount++;
                            if (newlineCount > n) {
                                // startOffset lands one byte past the (n+1)-th newline from the
                                // end, so exactly n complete lines (plus any trailing partial
                                // line) follow it. Counting n+1 rather than n accounts for the
                                // newline that ends the last line.
                                startOffset = pos + i + 1;
                                break outer;
                            }
                        }
                    }
                }

                raf.seek(startOffset);
                // The tail spans startOffset to EOF; with no (n+1)-th newline found startOffset
                // stays 0 and the whole file is read. Example: n=500 on a 600-line file puts
                // startOffset just past newline 501 from the end, leaving 500 lines plus the empty
                // string after the final newline.
                byte[] tailBytes = new byte[(int) (fileLen - startOffset)];
                raf.readFully(tailBytes);
                String content = new String(tailBytes, StandardCharsets.UTF_8);
                List<String> result = new ArrayList<>();
                // The -1 limit keeps empty strings, including interior blank lines, so the line
                // count matches the newline count before the final trailing entry is dropped.
                for (String line : content.split("\n", -1)) {
                    // Trim trailing CR for Windows line endings.
                    if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') {
                        line = line.substring(0, line.length() - 1);
                    }
                    result.add(line);
                }
                // Drop the trailing empty string produced by the last "\n" so blank
                // no-payload lines elsewhere in the file are preserved but the EOF one is not.
                if (!result.isEmpty() && result.get(result.size() - 1).isEmpty()
                        && content.charAt(content.length() - 1) == '\n') {
                    result.remove(result.size() - 1);
                }
                // truncated is true only when earlier bytes were skipped, which lets the caller
                // mark everything before the first loaded seq as unreadable.
                return new TailLines(result, startOffset > 0);
            }
        }

        /**
         * Filesystem-safe mapping of a sessionId to a file name. The character class is an
         * explicit whitelist (alphanumerics + {@code . _ -}); every other character, including
         * path separators, is replaced with {@code _}.
         */
        private static String sanitizeSessionFileName(String sessionId) {
            // Distinct ids can map to the same file name, for example "a/b" and "a:b" both
            // becoming "a_b". A null id maps to "unknown".
            return sessionId == null ? "unknown" : sessionId.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }
}

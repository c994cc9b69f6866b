package com.mivelor.server.agent.core.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Per-session conversation store.
 *
 * <p>Owns an in-memory hot tier keyed by session id and exposes optional
 * hooks:
 * <ul>
 *   <li>{@link #setColdTierLoader(Function)} — loads history for sessions
 *       that are not in the hot tier (used by {@link #loadAll(String)}).</li>
 *   <li>{@link #setMessageWriter(BiConsumer)} — invoked synchronously after
 *       every successful in-memory append; exceptions are logged and
 *       swallowed. {@link #clear(String)} is not mirrored to the writer.</li>
 *   <li>{@link #setMessageEnricher(Function)} — applied to every appended
 *       message before it is stored or written; disabled by default.</li>
 * </ul>
 */
@Component
public class MessageStore {
    private static final Logger log = LoggerFactory.getLogger(MessageStore.class);

    /** Hot tier: in-memory message lists per session. */
    private final Map<String, List<Message>> sessionMessages = new ConcurrentHashMap<>();

    /** Per-session sequence counter. Lazily created on first nextSequenceId.
     *  Seeded from max sequenceId in seed() to avoid duplicate IDs. */
    private final Map<String, AtomicLong> sessionSequence = new ConcurrentHashMap<>();

    /**
     * Both hooks are volatile so a setter call from a wiring thread is seen by request threads
     * without locking; callers copy the field into a local once so a concurrent clear cannot null
     * it between the check and the call.
     */
    private volatile Function<String, List<Message>> coldTierLoader;
    private volatile BiConsumer<String, Message> messageWriter;
    /** Optional enricher applied to every appended message before it hits
     *  the hot tier + writer hook. Disabled (null) by default. */
    private volatile Function<Message, Message> messageEnricher;

    /** Wiring for the cold-tier loader. */
    public void setColdTierLoader(Function<String, List<Message>> coldTierLoader) {
        this.coldTierLoader = coldTierLoader;
        log.info("[MessageStore] cold-tier loader {}", coldTierLoader == null ? "cleared" : "installed");
    }

    /** Wiring for the write-through hook. */
    public void setMessageWriter(BiConsumer<String, Message> messageWriter) {
        this.messageWriter = messageWriter;
        log.info("[MessageStore] write-through writer {}", messageWriter == null ? "cleared" : "installed");
    }

    /** Wiring for the optional metadata enricher. The enricher is applied
     *  to every appended Message before it lands in the hot tier or
     *  reaches {@link #messageWriter}; a null result or an exception keeps
     *  the original Message. Pass {@code null} to clear (default). */
    public void setMessageEnricher(Function<Message, Message> messageEnricher) {
        this.messageEnricher = messageEnricher;
        log.info("[MessageStore] message enricher {}", messageEnricher == null ? "cleared" : "installed");
    }

    /** Atomically increment and return the next sequence ID for a session
     *  (seeded from the max existing sequenceId by {@link #seed}). */
    public long nextSequenceId(String sessionId) {
        // The counter starts at 0, so the first id for an unseeded session is 1. After clear() or
        // eviction the counter is dropped and restarts at 1 unless seed() runs first.
        return sessionSequence.computeIfAbsent(sessionId, k -> new AtomicLong(0)).incrementAndGet();
    }

    /**
     * Append a message to the session's ordered history. Returns the new
     * list size, or 0 when the session id is blank or the message is null.
     * When a message writer has been installed (see
     * {@link #setMessageWriter(BiConsumer)}), it is invoked AFTER the
     * in-memory append.
     */
    public int append(String sessionId, Message message) {
        // Rejected input never reaches the enricher, the hot tier or the writer, so a 0 return
        // means nothing was stored.
        if (sessionId == null || sessionId.isBlank() || message == null) {
            return 0;
        }
        Message effectiveMessage = message;
        // The field is read once into a local so the null check and the call see the same enricher
        // even if it is swapped concurrently.
        Function<Message, Message> enricher = this.messageEnricher;
        if (enricher != null) {
            try {
                Message enriched = enricher.apply(message);
                if (enriched != null) {
                    effectiveMessage = enriched;
                }
            } catch (Exception e) {
                log.warn("[MessageStore] enricher failed for session {}: {}", sessionId, e.getMessage());
            }
        }
        // Synchronization is enforced by the Collections.synchronizedList
        // wrapping created on first write.
        List<Message> list = sessionMessages.computeIfAbsent(
                sessionId, k -> Collections.synchronizedList(new ArrayList<>()));
        // The message is added before the writer runs, so a failing or slow writer never drops it
        // from the hot tier. The size is read right after, but another thread may append in
        // between, so it can exceed this message's own position.
        list.add(effectiveMessage);
        int size = list.size();
        // The writer runs on the calling thread after the list add; because messages are submitted
        // in append order, a single-threaded downstream writer persists them in that order.
        BiConsumer<String, Message> writer = this.messageWriter;
        if (writer != null) {
            try {
                writer.accept(sessionId, effectiveMessage);
            } catch (Exception e) {
                // Persistence must not break the caller — the in-memory
                // list above stays the source of truth; log only.
                log.warn("[MessageStore] write-through failed for session {} seq {}: {}",
                        sessionId, effectiveMessage.sequenceId(), e.getMessage());
            }
        }
        return size;
    }

    /**
     * Snapshot the current message list for a session. Always returns a
     * non-null immutable copy — never {@code null}.
     */
    public List<Message> snapshot(String sessionId) {
        // Callers get a copy taken under the list lock, so later appends or replacements never
        // show through a returned snapshot.
        List<Message> list = sessionMessages.get(sessionId);
        if (list == null) {
            return List.of();
        }
        // The lock is the synchronizedList's own monitor, the same one its add and set use, so the
        // copy cannot observe a half-finished mutation.
        synchronized (list) {
            return List.copyOf(list);
        }
    }

    /**
     * Replaces a placeholder tool result whose content map carries
     * {@code waitingConfirmation=true} with the final tool result.
     *
     * <p>When {@code toolUseId} is non-null, the placeholder with that
     * toolUseId is replaced; if none matches, a warning is logged and the
     * last placeholder in the session is replaced instead. When
     * {@code toolUseId} is null, the last placeholder is replaced.
     *
     * @param toolUseId optional — when non-null, only the placeholder
     *                  matching this id is targeted first.
     * @return the replaced placeholder's toolUseId, or null if no
     *         placeholder was found.
     */
    public String replaceWaitingConfirmation(String sessionId, String toolUseId,
                                             Object newContent, boolean isError) {
        List<Message> list = sessionMessages.get(sessionId);
        if (list == null) {
            return null;
        }
        // Both scans run under one lock, so the targeted attempt and the fallback see the same
        // list state and no append can interleave between them.
        synchronized (list) {
            if (toolUseId != null) {
                // Targeted lookup — only replace the placeholder with
                // the matching toolUseId.
                String replaced = replaceWaitingConfirmationAt(list, toolUseId, newContent, isError);
                if (replaced != null) {
                    return replaced;
                }
                // toolUseId didn't match any placeholder — fall back to
                // the last-placeholder scan.
                log.warn("[MessageStore] waitingConfirmation placeholder for toolUseId={} not found in session {}, falling back to last placeholder",
                        toolUseId, sessionId);
            }
            // Fallback: replace the LAST waitingConfirmation placeholder.
            return replaceWaitingConfirmationAt(list, null, newContent, isError);
        }
    }

    /** Scan used by {@link #replaceWaitingConfirmation(String, String, Object, boolean)};
     *  runs inside the synchronized(list) block. Iterates from the end of
     *  the list; if {@code targetToolUseId} is null, replaces the first
     *  placeholder encountered (= last in time), otherwise the placeholder
     *  whose toolUseId matches. Returns the toolUseId of the replaced
     *  placeholder, or null if not found. */
    private String replaceWaitingConfirmationAt(List<Message> list, String targetToolUseId,
                                                Object newContent, boolean isError) {
        // Scanning backwards makes the null-target case replace the newest placeholder; with a
        // target id, the newest matching placeholder wins if the id appears more than once.
        for (int i = list.size() - 1; i >= 0; i--) {
            Message msg = list.get(i);
            if (!"tool".equals(msg.role()) || msg.blocks() == null) continue;
            for (ContentBlock block : msg.blocks()) {
                if (!(block instanceof ContentBlock.ToolResult tr)) continue;
                if (!(tr.content() instanceof Map<?, ?> map)) continue;
                if (!Boolean.TRUE.equals(map.get("waitingConfirmation"))) continue;
                if (targetToolUseId != null && !targetToolUseId.equals(tr.toolUseId())) continue;
                // The replacement keeps the placeholder's sequenceId and position, so sequence
                // lookups and ordering are unchanged. This in-place set is not passed to the
                // writer hook.
                list.set(i, Message.tool(tr.toolUseId(), newContent, isError, msg.sequenceId()));
                return tr.toolUseId();
            }
        }
        return null;
    }

    /**
     * The hot list and the sequence counter are removed together; clearing only the list would let
     * a later seed or append reuse stale ids.
     */
    public void clear(String sessionId) {
        sessionMessages.remove(sessionId);
        sessionSequence.remove(sessionId);
    }

    /**
     * Evict the hot-tier cache for a session. The cold tier remains the
     * source of truth — subsequent {@link #loadAll(String)} calls read
     * through the cold-tier loader.
     *
     * @return {@code true} when the hot-tier cache was dropped (= a
     *         cold-tier loader is wired); {@code false} when the session
     *         id is blank or no cold-tier loader is installed.
     */
    public boolean evictHotCache(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return false;
        }
        // Without a cold-tier loader, eviction would lose the only
        // copy of the session's history.
        if (coldTierLoader == null) {
            return false;
        }
        // Eviction also drops the sequence counter, so new appends restart numbering at 1 unless
        // the session is seeded again from the cold tier.
        clear(sessionId);
        return true;
    }

    /**
     * Hydrate a hot-tier session from a flat list. Replaces any existing
     * entry. Null or empty {@code messages} clears the session.
     */
    public void seed(String sessionId, List<Message> messages) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        if (messages == null || messages.isEmpty()) {
            clear(sessionId);
            return;
        }
        // Build a fresh synchronized list and swap it in.
        List<Message> list = Collections.synchronizedList(new ArrayList<>(messages));
        sessionMessages.put(sessionId, list);
        // Seed the per-session sequence counter from the highest
        // existing sequenceId so the next nextSequenceId() call does
        // NOT collide with a historical message.
        long maxSeq = 0;
        for (Message m : messages) {
            // Null entries are skipped here but still kept in the stored list. Example: sequence
            // ids 3, 7, 5 seed the counter at 7, so the next id is 8.
            if (m != null && m.sequenceId() > maxSeq) {
                maxSeq = m.sequenceId();
            }
        }
        // The list is replaced before the counter is re-seeded, so a nextSequenceId call racing
        // this method can still get an id from the old counter.
        sessionSequence.put(sessionId, new AtomicLong(maxSeq));
    }

    /**
     * Read-only load. Returns a copy of the hot-tier list when present;
     * otherwise invokes the cold-tier loader (if installed) and returns a
     * detached snapshot WITHOUT promoting it into the hot tier.
     */
    public List<Message> loadAll(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return List.of();
        }
        // The hot tier takes priority. A hot but empty list never falls through to the cold tier.
        List<Message> hot = sessionMessages.get(sessionId);
        if (hot != null) {
            synchronized (hot) {
                return List.copyOf(hot);
            }
        }
        Function<String, List<Message>> loader = this.coldTierLoader;
        if (loader == null) {
            return List.of();
        }
        try {
            List<Message> cold = loader.apply(sessionId);
            // The cold result is copied, not cached, so repeated loads of a cold session call the
            // loader each time and isHotCached stays false.
            return cold == null ? List.of() : List.copyOf(cold);
        } catch (Exception e) {
            // Loader failures become an empty list, so callers cannot tell a failed load from a
            // session with no history.
            log.warn("[MessageStore] cold-tier loadAll failed for session {}: {}", sessionId, e.getMessage());
            return List.of();
        }
    }

    /**
     * The blank check comes first, so an empty step id returns before any hot or cold load
     * happens.
     */
    public List<Message> loadByPlanStepId(String sessionId, String planStepId) {
        if (planStepId == null || planStepId.isBlank()) {
            return List.of();
        }
        List<Message> all = loadAll(sessionId);
        if (all.isEmpty()) {
            return List.of();
        }
        List<Message> filtered = new ArrayList<>();
        for (Message m : all) {
            if (m != null && planStepId.equals(m.planStepId())) {
                filtered.add(m);
            }
        }
        return Collections.unmodifiableList(filtered);
    }

    /**
     * Lookup by sequenceId, independent of list index. Walks
     * {@link #loadAll(String)}, which falls back to the cold-tier loader
     * when the session is not hot-cached.
     */
    public Optional<Message> findBySequenceId(String sessionId, long sequenceId) {
        List<Message> all = loadAll(sessionId);
        if (all.isEmpty()) {
            return Optional.empty();
        }
        for (Message m : all) {
            // This is a linear scan over a full copy. If ids repeat, the earliest matching message
            // in list order is returned.
            if (m != null && m.sequenceId() == sequenceId) {
                return Optional.of(m);
            }
        }
        return Optional.empty();
    }

    public int sessionCount() {
        return sessionMessages.size();
    }

    /** Lookup-only helper. Returns true when the session is already in
     *  the hot tier. */
    public boolean isHotCached(String sessionId) {
        return sessionId != null && sessionMessages.containsKey(sessionId);
    }
}

/*
 * Serves as the SDK's message store for agent sessions, keeping history in a SQLite file under the
 * workspace root and re-deriving the legacy Studio rows after each change. Most operations first
 * call live(), which ignores tombstoned sessions. Once per session per process, live() hydrates:
 * it imports legacy Studio rows into an unowned, empty SDK history, or rewrites a stale
 * projection. Mutations write the SDK rows first, then push the projection through the bridge and
 * seed the Studio store with the same rows. The push is a single append when possible, otherwise a
 * full rewrite. Instance locking keeps each read-then-write sequence together.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.session.MessageStore;
import com.aliyun.odps.agentic.session.SQLiteMessageStore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageBlockSerde;
import com.mivelor.server.agent.core.protocol.WorkspaceServiceMessageBridge;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Synchronous authoritative {@link com.aliyun.odps.agentic.session.MessageStore}
 * for SDK history.
 *
 * <p>A failed legacy-projection update throws instead of silently continuing
 * from a partially mutated history. The Studio history is only a projection.</p>
 */
@Component
public final class StudioSdkMessageStore implements MessageStore {
    /**
     * Time limit passed to every bridge append, rewrite and flush.
     */
    private static final long REWRITE_TIMEOUT_MS = 10_000L;

    /** Cap on the deleted-session tombstone set so a long-lived process cannot
     * accumulate ids without bound. */
    private static final int DELETED_TOMBSTONE_CAP = 1024;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Logger log = LoggerFactory.getLogger(StudioSdkMessageStore.class);

    /**
     * Holds the history; its file path is fixed at construction.
     */
    private final SQLiteMessageStore sdkStore;
    /**
     * Seeded with the projection after each bridge write, and read as legacy history during
     * hydration.
     */
    private final com.mivelor.server.agent.core.protocol.MessageStore studioStore;
    private final WorkspaceServiceMessageBridge bridge;
    private final StudioSdkMessageProjector projector = new StudioSdkMessageProjector();
    /**
     * Converts Studio rows into SDK messages, both for legacy migration and for external control
     * messages.
     */
    private final StudioSdkMessageImporter importer = new StudioSdkMessageImporter();
    /**
     * Session ids already reconciled in this process. Removing an id makes the next live() call
     * reconcile it again.
     */
    private final Set<String> hydrated = ConcurrentHashMap.newKeySet();
    /** Optional per-session transform applied to the persisted copy only. */
    private final Map<String, Function<Message, Message>> projectionEnrichers = new ConcurrentHashMap<>();
    // FIFO-bounded tombstone so re-hydration cannot resurrect a deleted session.
    private final Set<String> deletedSessions = Collections.newSetFromMap(
            new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > DELETED_TOMBSTONE_CAP;
                }
            });

    public StudioSdkMessageStore(
            WorkspaceService workspace, com.mivelor.server.agent.core.protocol.MessageStore studioStore,
            WorkspaceServiceMessageBridge bridge) {
        // Opens the SQLite store at agent-sdk-messages.db in the workspace root.
        this.sdkStore = new SQLiteMessageStore(
                workspace.getWorkspaceRootPath().resolve("agent-sdk-messages.db").toString());
        this.studioStore = studioStore;
        this.bridge = bridge;
    }

    public synchronized void updateMessage(String sessionId, com.aliyun.odps.agentic.model.Message message) {
        if (!live(sessionId)) return;
        // The snapshot must be taken before the write. Afterwards the candidate's id is already
        // present and the tail check could never pass.
        List<com.aliyun.odps.agentic.model.Message> before = sdkStore.getMessages(sessionId);
        boolean strictTailAppend = isStrictTailAppend(before, message);
        // Persist the enriched copy.
        sdkStore.updateMessage(sessionId, enrichForStudio(sessionId, message));
        persistProjectionAfterUpdate(sessionId, before, strictTailAppend);
    }

    /** An SDK update is eligible for in-place append only when it is a brand-new id
     *  that sorts to the tail by timestamp. Every other shape (identical id, null
     *  timestamp, or a back-dated message) returns false to force a full rewrite. */
    private static boolean isStrictTailAppend(List<com.aliyun.odps.agentic.model.Message> before,
            com.aliyun.odps.agentic.model.Message candidate) {
        // A message missing an id or timestamp can't be placed, so it always takes the rewrite
        // path.
        if (candidate == null || candidate.id() == null || candidate.createdAt() == null) {
            return false;
        }
        // Any complete message counts as a tail append to an empty history.
        if (before.isEmpty()) {
            return true;
        }
        com.aliyun.odps.agentic.model.Message tail = before.getLast();
        boolean idNew = before.stream().noneMatch(m -> candidate.id().equals(m.id()));
        // Equal timestamps still count as after: a candidate at 10:00 following a tail at 10:00
        // qualifies. A tail with no timestamp forces a rewrite.
        boolean chronologicallyAfter = tail.createdAt() != null
                && !candidate.createdAt().isBefore(tail.createdAt());
        return idNew && chronologicallyAfter;
    }

    public synchronized void replaceMessages(String sessionId, List<com.aliyun.odps.agentic.model.Message> messages) {
        if (!live(sessionId)) return;
        // Each message is enriched before the whole history is replaced in one call.
        List<com.aliyun.odps.agentic.model.Message> enriched = messages.stream()
                .map(message -> enrichForStudio(sessionId, message)).toList();
        sdkStore.replaceMessages(sessionId, enriched);
        // SDK history is now committed. A later Studio-projection failure must not
        // abort the call; invalidate the hydration mark so the next live operation
        // repairs the legacy projection first.
        try {
            persistProjection(sessionId);
        } catch (RuntimeException failure) {
            hydrated.remove(sessionId);
            log.warn("SDK history committed; Studio projection will be repaired for {}", sessionId, failure);
        }
    }

    /** Register a persisted-copy transform (see {@link #projectionEnrichers}).
     *  Pass {@code null} to deregister at session end. */
    public void setProjectionEnricher(String sessionId, Function<Message, Message> enricher) {
        // Takes no instance lock and relies on the concurrent map.
        if (enricher == null) {
            projectionEnrichers.remove(sessionId);
        } else {
            projectionEnrichers.put(sessionId, enricher);
        }
    }

    /** Derive the persisted (enriched) variant of {@code source}, or return it as-is
     *  when no enricher is registered or it produced no tool blocks. Only tool call
     *  and tool result metadata is touched. */
    private com.aliyun.odps.agentic.model.Message enrichForStudio(
            String sessionId, com.aliyun.odps.agentic.model.Message source) {
        var enricher = projectionEnrichers.get(sessionId);
        if (enricher == null) {
            return source;
        }
        // Enrich per projected Studio row, index the enriched blocks by id, then
        // overlay their metadata onto SDK parts with the same id
        // (ToolUse.id == ToolCallPart.callID; ToolResult.toolUseId == ToolResultPart.callID).
        List<Message> slimByBlock = projector.projectAfterSequence(List.of(source), 0L);
        java.util.Map<String, ContentBlock.ToolUse> enrichedUses = new java.util.LinkedHashMap<>();
        java.util.Map<String, ContentBlock.ToolResult> enrichedResults = new java.util.LinkedHashMap<>();
        for (Message slim : slimByBlock) {
            Message enrichedMsg = enricher.apply(slim);
            // An enricher that returns null leaves the row as projected.
            Message effective = enrichedMsg != null ? enrichedMsg : slim;
            // A later block with the same id replaces an earlier one in the index. Only tool
            // blocks are collected, so enricher changes to text, role or other fields are
            // discarded.
            for (ContentBlock block : effective.blocks()) {
                if (block instanceof ContentBlock.ToolUse use) {
                    enrichedUses.put(use.id(), use);
                }
                if (block instanceof ContentBlock.ToolResult result) {
                    enrichedResults.put(result.toolUseId(), result);
                }
            }
        }
        // With no tool blocks, the original instance is returned unchanged.
        if (enrichedUses.isEmpty() && enrichedResults.isEmpty()) {
            return source;
        }
        List<MessagePart> parts = new ArrayList<>(source.parts().size());
        for (MessagePart part : source.parts()) {
            if (part instanceof MessagePart.ToolCallPart call && enrichedUses.containsKey(call.callID())) {
                // Block metadata is laid over the part's own metadata: on shared keys the block
                // value wins, and the part's other keys stay.
                var md = new java.util.LinkedHashMap<String, Object>(call.metadata());
                md.putAll(blockMetadata(enrichedUses.get(call.callID())));
                parts.add(new MessagePart.ToolCallPart(call.callID(), call.name(), call.input(), md));
            } else if (part instanceof MessagePart.ToolResultPart result && enrichedResults.containsKey(result.callID())) {
                var md = new java.util.LinkedHashMap<String, Object>(result.metadata());
                md.putAll(blockMetadata(enrichedResults.get(result.callID())));
                parts.add(new MessagePart.ToolResultPart(
                        result.callID(), result.name(), result.output(), result.isError(), md));
            } else {
                parts.add(part);
            }
        }
        // Rebuilt with every other field copied from the source.
        return new com.aliyun.odps.agentic.model.Message(source.id(), source.sessionId(), source.role(),
                source.parentMessageId(), source.tokens(), List.copyOf(parts), source.agent(), source.model(),
                source.finish(), source.error(), source.summary(), source.tools(), source.cost(),
                source.createdAt(), source.hostMetadata());
    }

    /** Extract a block's serialized metadata map, or empty when absent. */
    private static Map<String, Object> blockMetadata(ContentBlock block) {
        // Reads the "metadata" entry of the serialized block. Anything that is not a map yields an
        // empty map.
        var serialized = MessageBlockSerde.serialize(block);
        Object md = serialized.get("metadata");
        return (md instanceof Map<?, ?> map) ? (Map<String, Object>) map : Map.of();
    }

    public synchronized List<com.aliyun.odps.agentic.model.Message> getMessages(String sessionId) {
        // A deleted session reads as empty rather than failing.
        return live(sessionId) ? sdkStore.getMessages(sessionId) : List.of();
    }

    /** Whether SDK is the authoritative history for the session. */
    public synchronized boolean isSdkOwned(String sessionId) {
        // Bypasses live(), so it neither hydrates nor checks tombstones. The ownership marker
        // alone, or any stored row, counts as ownership.
        return sdkStore.isSessionOwned(sessionId) || !sdkStore.getMessages(sessionId).isEmpty();
    }

    public synchronized void removeMessage(String sessionId, String messageId) {
        if (!live(sessionId)) return;
        sdkStore.removeMessage(sessionId, messageId);
        // A removal can shift or drop rows anywhere, so the whole projection is rewritten.
        persistProjection(sessionId);
    }

    @Override public synchronized void clear(String sessionId) {
        if (!live(sessionId)) return;
        sdkStore.clear(sessionId);
        persistProjection(sessionId);
    }

    /** Compatibility Studio projection for one SDK message, identified by ID. */
    public synchronized List<Message> projectedForMessage(String sessionId, String sdkMessageId) {
        if (!live(sessionId)) return List.of();
        // Numbering is chained message by message from the last projected id. The rows of the
        // first message with the requested id are returned.
        long cursor = 0;
        for (var source : sdkStore.getMessages(sessionId)) {
            var projected = projector.projectAfterSequence(List.of(source), cursor);
            if (source.id().equals(sdkMessageId)) return projected;
            if (!projected.isEmpty()) cursor = projected.getLast().sequenceId();
        }
        // Reached only when no stored message has the id.
        throw new IllegalArgumentException("Unknown SDK message: " + sdkMessageId);
    }

    /** Delete the precise flattened Studio suffix after {@code anchor} while
     *  preserving preceding SDK/Studio sequence identity. */
    public synchronized void truncateAtSequence(String sessionId, long anchor) {
        if (!live(sessionId)) return;
        long cursor = 0;
        // A non-positive anchor keeps nothing and empties the history.
        boolean truncated = anchor <= 0;
        List<com.aliyun.odps.agentic.model.Message> retained = new ArrayList<>();
        List<com.aliyun.odps.agentic.model.Message> original = sdkStore.getMessages(sessionId);
        for (var source : original) {
            // Once the cut point is passed, every later message is dropped.
            if (truncated) continue;
            var projected = projector.projectAfterSequence(List.of(source), cursor);
            if (projected.isEmpty()) {
                retained.add(source);
                continue;
            }
            long first = projected.getFirst().sequenceId();
            long last = projected.getLast().sequenceId();
            // The whole message lies after the anchor, so it and everything after it are dropped.
            if (first > anchor) {
                truncated = true;
                continue;
            }
            // The message lies entirely at or before the anchor: it is kept whole and the cursor
            // moves to its last row.
            if (last <= anchor) {
                cursor = last;
                retained.add(source);
                continue;
            }

            // One SDK assistant row may have projected to assistant text and a
            // later tool result. Preserve the prefix that precisely reaches the
            // requested Studio sequence; refuse impossible cuts through the row.
            boolean exact = false;
            // Tries longer and longer prefixes, from one part up to all but the last. Example:
            // parts [text, call, result, text] project to rows 5, 6 and 7. With anchor 6, the
            // three-part prefix ends at 6 and is kept. With anchor 5, the one-part prefix [text]
            // already matches.
            for (int parts = 1; parts < source.parts().size(); parts++) {
                var prefix = new com.aliyun.odps.agentic.model.Message(source.id(), source.sessionId(),
                        source.role(), source.parentMessageId(), source.tokens(),
                        List.copyOf(source.parts().subList(0, parts)), source.agent(), source.model(),
                        source.finish(), source.error(), source.summary(), source.tools(), source.cost(),
                        source.createdAt(), source.hostMetadata());
                var prefixProjection = projector.projectAfterSequence(List.of(prefix), cursor);
                if (!prefixProjection.isEmpty() && prefixProjection.getLast().sequenceId() == anchor) {
                    retained.add(prefix);
                    exact = true;
                    break;
                }
            }
            // No prefix ends exactly at the anchor. Nothing has been written yet, so the exception
            // leaves the stored history untouched.
            if (!exact) {
                throw new IllegalStateException("Checkpoint cuts through SDK message " + source.id()
                        + " at Studio sequence " + anchor);
            }
            truncated = true;
        }
        // Writes only when something was dropped, or when nothing is retained, which also covers
        // an empty history.
        if (retained.isEmpty() || !retained.equals(original)) {
            sdkStore.replaceMessages(sessionId, retained);
        }
        // The projection is rewritten even when the SDK rows did not change.
        persistProjection(sessionId);
    }

    /** Replace the suspended confirmation placeholder with the real tool result. */
    public synchronized boolean replaceWaitingConfirmation(
            String sessionId, String toolUseId, Object content, boolean isError) {
        if (!live(sessionId)) return false;
        List<com.aliyun.odps.agentic.model.Message> messages = sdkStore.getMessages(sessionId);
        // Scans backwards from the newest message and newest part, so only the latest matching
        // placeholder is replaced.
        for (int m = messages.size() - 1; m >= 0; m--) {
            var source = messages.get(m);
            List<MessagePart> parts = source.parts();
            for (int p = parts.size() - 1; p >= 0; p--) {
                // A null toolUseId matches any waiting placeholder. Otherwise the id check runs
                // first, so other results' JSON is never parsed.
                if (parts.get(p) instanceof MessagePart.ToolResultPart result
                        && (toolUseId == null || toolUseId.equals(result.callID()))
                        && isWaitingConfirmation(result)) {
                    var metadata = new java.util.LinkedHashMap<String, Object>(result.metadata());
                    // Strings are stored as-is and typed "string". Any other content is
                    // JSON-serialized and typed "json", so the projector parses it back into an
                    // object.
                    metadata.put("studioResultType", content instanceof String ? "string" : "json");
                    String output;
                    try {
                        output = content instanceof String text
                                ? text : JSON.writeValueAsString(content);
                    } catch (JsonProcessingException ex) {
                        throw new IllegalStateException("Cannot serialize confirmed tool result", ex);
                    }
                    List<MessagePart> replaced = new ArrayList<>(parts);
                    replaced.set(p, new MessagePart.ToolResultPart(result.callID(), result.name(),
                            output, isError, metadata));
                    // Written directly under the same message id, without the session enricher.
                    sdkStore.updateMessage(sessionId, new com.aliyun.odps.agentic.model.Message(
                            source.id(), source.sessionId(), source.role(), source.parentMessageId(),
                            source.tokens(), List.copyOf(replaced), source.agent(), source.model(),
                            source.finish(), source.error(), source.summary(), source.tools(),
                            source.cost(), source.createdAt(), source.hostMetadata()));
                    persistProjection(sessionId);
                    return true;
                }
            }
        }
        // Also returned when the session is deleted.
        return false;
    }

    public synchronized long nextStudioSequenceId(String sessionId) {
        if (!live(sessionId)) return 1L;
        // Computed from a full projection on every call, so it reflects stored sequence pins and
        // split tool rows. An empty or deleted session starts at 1.
        List<Message> existing = projector.project(sdkStore.getMessages(sessionId));
        return existing.isEmpty() ? 1L : existing.getLast().sequenceId() + 1L;
    }

    public synchronized void appendSystemMessageOnce(String sessionId, String identity, String text) {
        // Identity is validated before the deleted-session check, so a blank identity fails even
        // for a deleted session.
        if (identity == null || identity.isBlank()) {
            throw new IllegalArgumentException("Feedback identity is required");
        }
        if (!live(sessionId)) return;
        // The identity doubles as the SDK message id, so repeated calls add at most one row.
        boolean exists = sdkStore.getMessages(sessionId).stream()
                .anyMatch(m -> identity.equals(m.id()));
        if (!exists) {
            sdkStore.updateMessage(sessionId, new com.aliyun.odps.agentic.model.Message(
                    identity, sessionId, Role.SYSTEM,
                    List.of(new MessagePart.TextPart(text))));
        }
        // The projection is rewritten even when the message already existed.
        persistProjection(sessionId);
    }

    /** Append an authorized out-of-band system/user control message through the
     *  same SQLite commit boundary as model-produced SDK messages. */
    public synchronized void appendExternalStudioMessage(String sessionId, Message message) {
        if (!live(sessionId)) return;
        // The role is checked after live(), so a deleted session silently ignores any message.
        if (!"system".equals(message.role()) && !"user".equals(message.role())) {
            throw new IllegalArgumentException(
                    "Only system/user control messages may enter SDK history");
        }
        List<Message> existing = projector.project(sdkStore.getMessages(sessionId));
        long last = existing.isEmpty() ? 0 : existing.getLast().sequenceId();
        // The sequence must exceed the last projected id: if history ends at 12, sequence 12 is
        // rejected and 13 accepted.
        if (message.sequenceId() <= last) {
            throw new IllegalArgumentException(
                    "External Studio sequence must advance SDK history");
        }
        var imported = importer.importControlMessage(sessionId, message);
        sdkStore.updateMessage(sessionId, imported);
        persistProjection(sessionId);
    }

    private static boolean isWaitingConfirmation(MessagePart.ToolResultPart result) {
        // Only JSON-typed results can be placeholders; a string result with the same text is not
        // one.
        if (!"json".equals(result.metadata().get("studioResultType"))) return false;
        try {
            Object value = JSON.readValue(result.output(), Object.class);
            // True only for a JSON object whose waitingConfirmation is exactly true. Malformed
            // JSON throws and aborts the caller's search.
            return value instanceof Map<?, ?> map
                    && Boolean.TRUE.equals(map.get("waitingConfirmation"));
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Invalid suspended tool result JSON", ex);
        }
    }

    public void deleteSession(String sessionId) {
        synchronized (this) {
            // The tombstone makes live() refuse the id from here on. Dropping the hydration mark
            // forces reconciliation if the session is revived.
            deletedSessions.add(sessionId);
            hydrated.remove(sessionId);
            projectionEnrichers.remove(sessionId);
            // Clear the legacy projection unconditionally, even for a session
            // that was never hydrated in this process.
            studioStore.clear(sessionId);
            // Purge SDK rows and the ownership marker; failures are logged so the
            // deletion still completes.
            try {
                // isSdkOwned re-enters the same lock and skips hydration, so the deleted session
                // is not reimported here.
                if (isSdkOwned(sessionId)) {
                    sdkStore.clear(sessionId);
                }
            } catch (RuntimeException e) {
                log.warn("[StudioSdkMessageStore] SDK history purge failed for deleted session {}: {}", sessionId,
                        e.getMessage());
            }
            try {
                // Attempted even when the row purge failed.
                sdkStore.removeOwned(sessionId);
            } catch (RuntimeException e) {
                log.warn("[StudioSdkMessageStore] SDK ownership purge failed for deleted session {}: {}", sessionId,
                        e.getMessage());
            }
        }
        // Runs after the lock is released, so other calls are not held while the bridge flush
        // waits up to REWRITE_TIMEOUT_MS.
        bridge.flush(sessionId, REWRITE_TIMEOUT_MS);
    }

    public synchronized void reviveSession(String sessionId) {
        // Only lifts the tombstone; the next live() call hydrates the session again.
        deletedSessions.remove(sessionId);
    }

    private boolean live(String sessionId) {
        if (deletedSessions.contains(sessionId)) return false;
        // Hydration failures propagate, so the calling operation performs no mutation.
        hydrate(sessionId);
        return true;
    }

    private void hydrate(String sessionId) {
        if (hydrated.contains(sessionId)) return;
        List<com.aliyun.odps.agentic.model.Message> sdk = sdkStore.getMessages(sessionId);
        List<Message> studio = studioStore.loadAll(sessionId);
        // Only migrate legacy history (no SDK ownership marker). Once SDK owns the
        // session, an empty store means an intentional clear() and stale Studio
        // rows must not resurrect deleted messages.
        if (sdk.isEmpty() && !sdkStore.isSessionOwned(sessionId) && !studio.isEmpty()) {
            // Imported rows are written in bulk. The Studio rows they came from are left as they
            // are.
            sdkStore.updateMessages(sessionId, importer.importHistory(sessionId, studio));
        } else if ((!sdk.isEmpty() || sdkStore.isSessionOwned(sessionId))
                && !projector.project(sdk).equals(studio)) {
            persistProjection(sessionId);
        }
        // Marked only after reconciliation succeeds, so a failed rewrite is retried on the next
        // call.
        hydrated.add(sessionId);
    }

    private void persistProjectionAfterUpdate(
            String sessionId, List<com.aliyun.odps.agentic.model.Message> before,
            boolean strictTailAppend) {
        List<Message> projected = projector.project(sdkStore.getMessages(sessionId));
        // The single-row append applies only when the update added exactly one projected row. A
        // new message [text, call, result] adds two rows, so it takes the full rewrite.
        if (strictTailAppend && projected.size() == projector.project(before).size() + 1 && !projected.isEmpty()) {
            Message appended = projected.getLast();
            if (bridge.append(sessionId, appended, REWRITE_TIMEOUT_MS)) {
                // The Studio store is still seeded with the full projection after an append.
                studioStore.seed(sessionId, projected);
                return;
            }
        }
        // Also the fallback when the bridge append returns false.
        persistProjection(sessionId, projected);
    }

    private void persistProjection(String sessionId) {
        persistProjection(sessionId, projector.project(sdkStore.getMessages(sessionId)));
    }

    private void persistProjection(String sessionId, List<Message> projected) {
        // A failed rewrite on an interrupted thread throws nothing, and the Studio store is still
        // seeded.
        if (!bridge.rewriteAll(sessionId, projected, REWRITE_TIMEOUT_MS)
                && !Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("Could not persist Studio history projection for " + sessionId);
        }
        studioStore.seed(sessionId, projected);
    }
}

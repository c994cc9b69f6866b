/*
 * Keeps approval prompts for agent tool calls as mutable string-keyed maps, indexed in memory by
 * id and written as one JSON file per record under the session's confirmations folder through
 * WorkspaceService. A record starts pending. It then becomes approved or rejected through a
 * decision, discarded through markDiscarded, or expired when a resume scan finds it too old, and
 * each of these status changes calls persist. awaitDecision hands out a CompletableFuture that the
 * deciding, discarding or expiring path completes. Changes to one record lock on the record map
 * itself, so callers must work on the single instance that get and the in-memory map hand out.
 * Always-allow grants are a separate, session-scoped, in-memory set keyed by a fingerprint of tool
 * and arguments.
 */
package com.mivelor.server.agent.session;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.service.milvus.MilvusScript;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring creates one instance by default, and all state sits in this instance's fields, so every
 * caller shares the same records, waiters, grants and claims.
 */
@Component
public class PendingConfirmationStore {

    private static final Logger log = LoggerFactory.getLogger(PendingConfirmationStore.class);

    /** Outcome + whether THIS call claimed the continuation for the resolution. */
    public record Resolution(Map<String, Object> confirmation, boolean continuationClaimed, boolean resolvedNow) {
        /**
         * Returns false for a null confirmation, so a Resolution for an unknown id reads as not
         * approved.
         */
        public boolean approved() {
            return confirmation != null && "approved".equals(confirmation.get("status"));
        }
    }

    /** Default age after which a pending persisted confirmation is marked expired. */
    public static final long DEFAULT_PENDING_TTL_MS = 3_600_000L;

    /**
     * Maps each confirmation id to the live record map that callers receive and mutate. Consumed
     * approvals are removed from it, and so are approved, rejected or expired records once
     * cleanupResolvedInMemory runs; their files stay on disk.
     */
    private final Map<String, Map<String, Object>> confirmations = new ConcurrentHashMap<>();
    /**
     * Holds at most one waiter per id, created by awaitDecision. A decision, discard or expiry
     * removes and completes it; consuming an approval removes it without completing it.
     */
    private final Map<String, CompletableFuture<Map<String, Object>>> decisionFutures = new ConcurrentHashMap<>();
    /** sessionId -> grant keys (see {@link #alwaysAllowGrantKey}). */
    private final Map<String, Set<String>> sessionAlwaysAllowGrants = new ConcurrentHashMap<>();
    /** Confirmation ids currently being resolved (continuation phase). */
    private final Set<String> resolutionClaims = ConcurrentHashMap.newKeySet();
    /**
     * Every path passed to it has the form sessions/<sessionId>/confirmations/<id>.json.
     */
    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Suffix that keeps two ids created in the same millisecond distinct.
     */
    private final AtomicLong idCounter = new AtomicLong(0);
    /** An approved confirmation can authorize only one matching tool retry within this window. */
    private static final long APPROVAL_REUSE_WINDOW_MS = 120_000L;

    public PendingConfirmationStore(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    public Map<String, Object> create(String sessionId, String type, String title, String message, String tool, Map<String, Object> args) {
        // Ids look like <sessionId>-confirmation-<millis>-<n>. extractSessionId relies on this to
        // find the file of a record that is not in memory, and clearSessionGrants matches on the
        // prefix.
        String confirmationId = sessionId + "-confirmation-" + System.currentTimeMillis() + "-" + idCounter.incrementAndGet();
        Map<String, Object> confirmation = new LinkedHashMap<>();
        confirmation.put("id", confirmationId);
        confirmation.put("sessionId", sessionId);
        confirmation.put("type", type);
        confirmation.put("title", title);
        confirmation.put("message", message);
        confirmation.put("tool", tool);
        // Null args become an empty map, so the merge in applyDecision and comparableArgs always
        // find a map.
        confirmation.put("args", args != null ? args : new LinkedHashMap<>());
        confirmation.put("status", "pending");
        confirmation.put("createdAt", System.currentTimeMillis());
        // The record is in memory before the write, and persist swallows write failures, so the
        // record stays usable even if the file is never written.
        confirmations.put(confirmationId, confirmation);
        persist(sessionId, confirmationId, confirmation);
        return confirmation;
    }

    public void persistCurrent(String confirmationId) {
        Map<String, Object> confirmation = confirmations.get(confirmationId);
        // Looks only at in-memory records and does not load one from disk.
        if (confirmation == null) return;
        // Serializes under the record lock so that no other locked mutator changes the map while
        // it is being written.
        synchronized (confirmation) {
            persist(String.valueOf(confirmation.get("sessionId")), confirmationId, confirmation);
        }
    }

    /** Check-then-create is synchronized so concurrent tool calls share one prompt. */
    public synchronized Map<String, Object> acquireFileAccessConfirmation(String sessionId, String title, String message,
                                                                          String tool, Map<String, Object> args,
                                                                          String toolCallId) {
        // Both public acquire methods and the helper synchronize on the store, so the
        // find-then-create runs as one step relative to other acquire calls. create and the other
        // mutators do not take this lock. "fileOps" is used only when tool is null or blank.
        return acquireSingleSlotConfirmation(sessionId, "file_access_required", title, message, tool, args, toolCallId, "fileOps");
    }

    /** See {@link #acquireFileAccessConfirmation}: one pending LocalFileBrowser prompt per session+type. */
    public synchronized Map<String, Object> acquireFileMutationConfirmation(String sessionId, String title, String message,
                                                                            String tool, Map<String, Object> args,
                                                                            String toolCallId) {
        // Same single-slot logic for type file_mutation, with "localFileBrowser" as the fallback
        // tool name.
        return acquireSingleSlotConfirmation(sessionId, "file_mutation", title, message, tool, args, toolCallId, "localFileBrowser");
    }

    private synchronized Map<String, Object> acquireSingleSlotConfirmation(String sessionId, String type,
                                                                           String title, String message,
                                                                           String tool, Map<String, Object> args,
                                                                           String toolCallId, String fallbackTool) {
        // Returns the existing pending record of this type whatever its tool, args or toolCallId,
        // so later callers get the first caller's values.
        Map<String, Object> existing = findPendingByType(sessionId, type);
        if (existing != null) return existing;
        Map<String, Object> created = create(sessionId, type, title, message,
                tool != null && !tool.isBlank() ? tool : fallbackTool, args);
        // The toolCallId is added after create has already written the file, so the record is
        // written a second time to include it.
        if (toolCallId != null) {
            created.put("toolCallId", toolCallId);
            persist(sessionId, (String) created.get("id"), created);
        }
        return created;
    }

    public Map<String, Object> findPendingFileAccess(String sessionId) {
        return findPendingByType(sessionId, "file_access_required");
    }

    /**
     * Returns the earliest pending confirmation for the session with the given
     * {@code type}, or {@code null}.
     */
    public Map<String, Object> findPendingByType(String sessionId, String type) {
        // A null or blank session or a null type returns null without scanning.
        if (sessionId == null || sessionId.isBlank() || type == null) return null;
        Map<String, Object> earliest = null;
        long earliestAt = Long.MAX_VALUE;
        for (Map<String, Object> c : confirmations.values()) {
            if (!sessionId.equals(c.get("sessionId"))) continue;
            if (!type.equals(c.get("type"))) continue;
            if (!"pending".equals(c.get("status"))) continue;
            // A missing or non-numeric createdAt counts as 0, so that record wins over any
            // timestamped one. On a tie the first one seen is kept, in an iteration order that
            // ConcurrentHashMap does not fix.
            long createdAt = c.get("createdAt") instanceof Number n ? n.longValue() : 0L;
            if (earliest == null || createdAt < earliestAt) {
                earliest = c;
                earliestAt = createdAt;
            }
        }
        return earliest;
    }

    public List<Map<String, Object>> listPending(String sessionId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // A null or blank session gives an empty list, not null. Entries are the live record maps,
        // not copies.
        if (sessionId == null || sessionId.isBlank()) return out;
        for (Map<String, Object> c : confirmations.values()) {
            if (!sessionId.equals(c.get("sessionId"))) continue;
            if (!"pending".equals(c.get("status"))) continue;
            out.add(c);
        }
        return out;
    }

    public Map<String, Object> get(String confirmationId) {
        Map<String, Object> inMemory = confirmations.get(confirmationId);
        if (inMemory != null) {
            return inMemory;
        }
        // On a memory miss, the session id is parsed out of the confirmation id to build the file
        // path; an id not in the create format yields null.
        String sessionId = extractSessionId(confirmationId);
        if (sessionId == null) {
            return null;
        }
        try {
            String content = workspaceService.readFile("sessions/" + sessionId + "/confirmations/" + confirmationId + ".json");
            Map<String, Object> loaded = objectMapper.readValue(content, new TypeReference<LinkedHashMap<String, Object>>() {});
            // putIfAbsent makes concurrent loaders of the same id end up with one shared instance,
            // which the per-record locks depend on.
            Map<String, Object> concurrent = confirmations.putIfAbsent(confirmationId, loaded);
            return concurrent != null ? concurrent : loaded;
        } catch (Exception e) {
            // A missing file, a read error or bad JSON all look the same to the caller as an
            // unknown id.
            return null;
        }
    }

    /**
     * The claim in resolutionClaims is taken before the record is read. It is released on every
     * path that returns continuationClaimed=false, and stays held otherwise until
     * releaseResolutionClaim or clearSessionGrants removes it.
     */
    public Resolution resolveAndClaim(String confirmationId, boolean approved,
                                      Map<String, Object> modifiedArgs, String reason) {
        if (!claimResolution(confirmationId)) {
            // Another caller holds the claim, so no decision is applied, even to a still-pending
            // record; the current state is returned unclaimed.
            return new Resolution(get(confirmationId), false, false);
        }
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) {
            releaseResolutionClaim(confirmationId);
            return new Resolution(null, false, false);
        }
        synchronized (confirmation) {
            String status = String.valueOf(confirmation.getOrDefault("status", "pending"));
            // Repeating a decision is allowed. Example: a record already approved, called with
            // approved=true and no continuationSubmitted, gives Resolution(record, true, false)
            // and keeps the claim. Called with approved=false, sameDecision is false, the claim is
            // released and the result is (record, false, false).
            if ("approved".equals(status) || "rejected".equals(status)) {
                boolean sameDecision = approved == "approved".equals(status);
                boolean alreadySubmitted = Boolean.TRUE.equals(confirmation.get("continuationSubmitted"));
                if (!sameDecision || alreadySubmitted) {
                    releaseResolutionClaim(confirmationId);
                }
                return new Resolution(confirmation, sameDecision && !alreadySubmitted, false);
            }
            // Expired, discarded or any other status cannot be decided, so the claim is dropped.
            if (!"pending".equals(status)) {
                releaseResolutionClaim(confirmationId);
                return new Resolution(confirmation, false, false);
            }
            // Only a pending record reaches this point, so resolvedNow is true only for the call
            // that actually changed the status.
            applyDecision(confirmationId, confirmation, approved, modifiedArgs, reason);
            return new Resolution(confirmation, true, true);
        }
    }

    public Map<String, Object> approve(String confirmationId, Map<String, Object> modifiedArgs) {
        // Unlike resolveAndClaim, this takes no resolution claim; whichever decision arrives first
        // sticks.
        return resolveDecision(confirmationId, true, modifiedArgs, null);
    }

    public Map<String, Object> reject(String confirmationId, String reason) {
        return resolveDecision(confirmationId, false, null, reason);
    }

    private Map<String, Object> resolveDecision(String confirmationId, boolean approved, Map<String, Object> modifiedArgs, String reason) {
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) {
            return null;
        }
        synchronized (confirmation) {
            String status = String.valueOf(confirmation.getOrDefault("status", "pending"));
            // A record that is no longer pending is returned unchanged, so a second approve or
            // reject has no effect.
            if (!"pending".equals(status)) {
                return confirmation;
            }
            applyDecision(confirmationId, confirmation, approved, modifiedArgs, reason);
        }
        return confirmation;
    }

    /**
     * The caller must hold the record's lock. The record is persisted before the waiter is
     * completed, so a woken waiter finds the write already attempted.
     */
    private void applyDecision(String confirmationId, Map<String, Object> confirmation,
                               boolean approved, Map<String, Object> modifiedArgs, String reason) {
        confirmation.put("status", approved ? "approved" : "rejected");
        confirmation.put("resolvedAt", System.currentTimeMillis());
        if (approved && modifiedArgs != null && !modifiedArgs.isEmpty()) {
            // Edited args are merged only for approvals of types other than file_mutation.
            // Example: args {path:a, mode:r} merged with {mode:w} becomes {path:a, mode:w}. A new
            // map replaces the old one, so holders of the old args map do not see the edit.
            if (!"file_mutation".equals(confirmation.get("type"))) {
                Map<String, Object> merged = confirmation.get("args") instanceof Map<?, ?> existing
                        ? new LinkedHashMap<>((Map<String, Object>) existing)
                        : new LinkedHashMap<>();
                merged.putAll(modifiedArgs);
                confirmation.put("args", merged);
            }
        } else if (!approved && reason != null && !reason.isBlank()) {
            confirmation.put("reason", reason);
        }
        persist((String) confirmation.get("sessionId"), confirmationId, confirmation);
        // Removing the future before completing it leaves no finished future in the map for this
        // id.
        CompletableFuture<Map<String, Object>> future = decisionFutures.remove(confirmationId);
        if (future != null) {
            future.complete(confirmation);
        }
    }

    /**
     * An unknown id does not short-circuit. A future is still registered and completes only if a
     * decision, discard or expiry later reaches this id.
     */
    public CompletableFuture<Map<String, Object>> awaitDecision(String confirmationId) {
        Map<String, Object> existing = get(confirmationId);
        if (existing != null) {
            String status = String.valueOf(existing.getOrDefault("status", "pending"));
            if (!"pending".equals(status)) {
                return CompletableFuture.completedFuture(existing);
            }
        }
        CompletableFuture<Map<String, Object>> future = decisionFutures.computeIfAbsent(confirmationId, k -> new CompletableFuture<>());
        // Re-reading after registration covers a decision that landed between the first check and
        // computeIfAbsent. That decision found no future to complete, so without this check the
        // new future would never finish. The two-argument remove only drops this exact future.
        existing = get(confirmationId);
        if (existing != null) {
            String status = String.valueOf(existing.getOrDefault("status", "pending"));
            if (!"pending".equals(status)) {
                decisionFutures.remove(confirmationId, future);
                future.complete(existing);
            }
        }
        return future;
    }

    /**
     * Copies only the top level of the snapshot and replaces any in-memory record with the same
     * id. It writes no file and wakes no waiter.
     */
    public void restore(Map<String, Object> confirmationSnapshot) {
        if (confirmationSnapshot == null) return;
        String id = (String) confirmationSnapshot.get("id");
        if (id == null || id.isBlank()) return;
        confirmations.put(id, new LinkedHashMap<>(confirmationSnapshot));
    }

    /** Read every persisted confirmation file for a session into memory. */
    public int[] loadPersistedForSession(String sessionId) {
        // Uses the default TTL of 3,600,000 ms, which is 60 × 60 × 1000, one hour.
        return loadPersistedForSession(sessionId, DEFAULT_PENDING_TTL_MS);
    }

    public int[] loadPersistedForSession(String sessionId, long pendingTtlMs) {
        // Returns {orphansLoaded, expiredCount}, or {0, 0} when there is no session or no
        // workspace service.
        if (sessionId == null || sessionId.isBlank() || workspaceService == null) return new int[]{0, 0};
        int orphansLoaded = 0;
        int expiredCount = 0;
        long now = System.currentTimeMillis();
        try {
            List<String> files = workspaceService.listFiles("sessions/" + sessionId + "/confirmations");
            for (String fileName : files) {
                if (fileName == null || !fileName.endsWith(".json")) continue;
                String confirmationId = fileName.substring(0, fileName.length() - ".json".length());
                Map<String, Object> loaded;
                // A record already in memory is not re-read, so its in-memory state wins over the
                // file, but it still goes through the TTL check.
                if (confirmations.containsKey(confirmationId)) {
                    loaded = confirmations.get(confirmationId);
                } else {
                    try {
                        String content = workspaceService.readFile("sessions/" + sessionId + "/confirmations/" + fileName);
                        loaded = objectMapper.readValue(content, new TypeReference<LinkedHashMap<String, Object>>() {});
                    } catch (Exception e) {
                        log.warn("[PendingConfirmationStore] failed to load confirmation file {} for session {}: {}",
                                fileName, sessionId, e.getMessage());
                        continue;
                    }
                    // Jackson returns null for a JSON literal null, so such a file is skipped.
                    if (loaded == null) continue;
                    confirmations.put(confirmationId, loaded);
                    orphansLoaded += 1;
                }
                // Expiry applies only to pending records. A pendingTtlMs of 0 or less disables it,
                // and a createdAt that is missing or 0 never expires. Example: with a TTL of
                // 3,600,000, a record created 3,600,001 ms ago expires, while one exactly
                // 3,600,000 ms old stays pending.
                if (pendingTtlMs > 0 && "pending".equals(loaded.get("status"))) {
                    Object createdAtObj = loaded.get("createdAt");
                    long createdAt = createdAtObj instanceof Number n ? n.longValue() : 0L;
                    if (createdAt > 0 && (now - createdAt) > pendingTtlMs) {
                        loaded.put("status", "expired");
                        loaded.put("resolvedAt", now);
                        loaded.put("reason", "ttl_expired");
                        persist(sessionId, confirmationId, loaded);
                        expiredCount += 1;
                        // Completes any waiter with the expired record, so awaitDecision callers
                        // are released instead of staying blocked on a prompt that can no longer
                        // be answered.
                        CompletableFuture<Map<String, Object>> future = decisionFutures.remove(confirmationId);
                        if (future != null && !future.isDone()) {
                            future.complete(loaded);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only listFiles can raise IOException here, so the scan ends before any file is
            // handled and both counts stay zero.
            log.warn("[PendingConfirmationStore] listFiles failed for session {}: {}", sessionId, e.getMessage());
        }
        if (orphansLoaded > 0 || expiredCount > 0) {
            log.info("[PendingConfirmationStore] resume scan sessionId={} orphansLoaded={} expired={}",
                    sessionId, orphansLoaded, expiredCount);
        }
        return new int[]{orphansLoaded, expiredCount};
    }

    // ==================== always-allow grants ====================

    private static String rawSql(Map<String, Object> args) {
        if (args == null) return null;
        // A non-null "sql" value wins over "query". If "sql" holds a non-string, "query" is not
        // consulted and the result is null. Blank text also counts as no SQL.
        Object sqlObj = args.get("sql") != null ? args.get("sql") : args.get("query");
        return (sqlObj instanceof String sql && !sql.isBlank()) ? sql : null;
    }

    /** No stable fingerprint => {@code null}; callers must refuse to grant in that case. */
    public static String alwaysAllowGrantKey(String tool, Map<String, Object> args) {
        // A grant matches later calls only when their keys are equal, so this key sets how broad a
        // grant is; a null key means no grant can be made or found.
        if (tool == null) return null;
        // These two tools never get a key, so grantAlwaysAllow refuses them and
        // hasAlwaysAllowGrant is false for them.
        if ("executeCommand".equals(tool) || "fileOps".equals(tool)) {
            return null;
        }
        String sql = rawSql(args);
        if (sql == null) {
            // Without SQL, auxDataSource is keyed by its action or by the operation name of a
            // parsed Milvus script. A script that fails to parse gives null. With no matching
            // action and no script, the code falls through and the key is the bare tool name.
            if ("auxDataSource".equals(tool) && args != null) {
                Object action = args.get("action");
                if ("importRows".equals(action)) return "auxDataSource:importRows";
                if ("registerExternalTable".equals(action)) return "auxDataSource:registerExternalTable";
                Object script = args.get("script");
                if (script instanceof String s && !s.isBlank()) {
                    try {
                        MilvusScript.Op op = MilvusScript.parse(s).op;
                        return "auxDataSource:milvus:" + op.name();
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            // Every other tool without SQL is keyed by its name alone, so one grant covers any
            // arguments; the two tools named here are excluded.
            if ("maxframeNotebook".equals(tool)) return null;
            if ("dataImport".equals(tool)) return null;
            return tool;
        }
        // Statement verb labels go into a TreeSet, so the key is sorted and deduplicated. Example:
        // statements labelled B, A, B give tool:A+B. No statements, or any statement without a
        // label, gives null.
        List<String> statements = ActionRiskClassifier.splitStatementsForFingerprint(sql);
        if (statements.isEmpty()) return null;
        Set<String> labels = new TreeSet<>();
        for (String stmt : statements) {
            String label = ActionRiskClassifier.statementVerbLabel(stmt);
            if (label == null) {
                return null;
            }
            labels.add(label);
        }
        return tool + ":" + String.join("+", labels);
    }

    public boolean grantAlwaysAllow(String sessionId, String tool, Map<String, Object> args) {
        // A blank tool is refused here, although alwaysAllowGrantKey itself rejects only null.
        if (sessionId == null || sessionId.isBlank() || tool == null || tool.isBlank()) return false;
        String grantKey = alwaysAllowGrantKey(tool, args);
        if (grantKey == null) {
            log.info("[PendingConfirmationStore] always-allow refused (no fingerprint) sessionId={} tool={}", sessionId, tool);
            return false;
        }
        // Grants exist only in this map, per session, and a set makes a repeated grant a no-op.
        sessionAlwaysAllowGrants.computeIfAbsent(sessionId, k -> ConcurrentHashMap.newKeySet()).add(grantKey);
        log.info("[PendingConfirmationStore] always-allow granted sessionId={} grantKey={}", sessionId, grantKey);
        return true;
    }

    public boolean hasAlwaysAllowGrant(String sessionId, String tool, Map<String, Object> args) {
        if (sessionId == null || tool == null) return false;
        // The key is recomputed from the current call's args, so a grant applies to any call with
        // the same fingerprint, not only the call that was approved.
        String key = alwaysAllowGrantKey(tool, args);
        if (key == null) return false;
        Set<String> grants = sessionAlwaysAllowGrants.get(sessionId);
        return grants != null && grants.contains(key);
    }

    // ==================== discard / cleanup ====================

    /** Flip a pending confirmation to "discarded" (records are kept, never deleted). */
    public boolean markDiscarded(String confirmationId) {
        // Works only on in-memory records, so an id that exists only on disk returns false. Only a
        // pending record changes.
        Map<String, Object> c = confirmations.get(confirmationId);
        if (c == null) return false;
        synchronized (c) {
            if (!"pending".equals(String.valueOf(c.get("status")))) {
                return false;
            }
            c.put("status", "discarded");
            c.put("discardedAt", System.currentTimeMillis());
            persist(String.valueOf(c.get("sessionId")), confirmationId, c);
            // Completes any waiter with the discarded record.
            CompletableFuture<Map<String, Object>> future = decisionFutures.remove(confirmationId);
            if (future != null) {
                future.complete(c);
            }
            return true;
        }
    }

    public void clearSessionGrants(String sessionId) {
        if (sessionId == null) return;
        Set<String> removed = sessionAlwaysAllowGrants.remove(sessionId);
        if (removed != null && !removed.isEmpty()) {
            log.info("[PendingConfirmationStore] cleared {} always-allow grant(s) for session {}", removed.size(), sessionId);
        }
        // Also drops resolution claims whose ids carry this session's create-format prefix.
        resolutionClaims.removeIf(id -> id != null && id.startsWith(sessionId + "-confirmation-"));
    }

    public boolean claimResolution(String confirmationId) {
        // Set.add returns false if the id is already claimed, and a null id is never claimable.
        return confirmationId != null && resolutionClaims.add(confirmationId);
    }

    public void releaseResolutionClaim(String confirmationId) {
        if (confirmationId != null) {
            resolutionClaims.remove(confirmationId);
        }
    }

    public void markContinuationSubmitted(String confirmationId) {
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) return;
        synchronized (confirmation) {
            // resolveAndClaim reads this flag. Once it is set, repeating the same decision no
            // longer hands out the claim.
            confirmation.put("continuationSubmitted", true);
            confirmation.put("continuationSubmittedAt", System.currentTimeMillis());
            persist(String.valueOf(confirmation.get("sessionId")), confirmationId, confirmation);
        }
    }

    public boolean claimDirectExecution(String confirmationId) {
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) return false;
        synchronized (confirmation) {
            // Check-and-set under the record lock, so only the first caller for a record gets
            // true. Nothing in this class clears the flag.
            if (Boolean.TRUE.equals(confirmation.get("directExecutionStarted"))) {
                return false;
            }
            confirmation.put("directExecutionStarted", true);
            confirmation.put("directExecutionStartedAt", System.currentTimeMillis());
            persist(String.valueOf(confirmation.get("sessionId")), confirmationId, confirmation);
            return true;
        }
    }

    public void completeDirectExecution(String confirmationId, Map<String, Object> result) {
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) return;
        synchronized (confirmation) {
            confirmation.put("directExecutionCompleted", true);
            confirmation.put("directExecutionCompletedAt", System.currentTimeMillis());
            // Stores a top-level copy of the result, or an empty map for null. Whether
            // claimDirectExecution ran first is not checked.
            confirmation.put("directExecutionResult", result != null ? new LinkedHashMap<>(result) : Map.of());
            persist(String.valueOf(confirmation.get("sessionId")), confirmationId, confirmation);
        }
    }

    private static boolean toolCallMatches(Map<String, Object> confirmation, String requestToolCallId) {
        Object stored = confirmation.get("toolCallId");
        // A missing id on either side counts as a match; only two different non-blank ids exclude.
        // Example: stored "a" with request null matches, stored "a" with request "b" does not.
        if (!(stored instanceof String s) || s.isBlank()) {
            return true;
        }
        if (requestToolCallId == null || requestToolCallId.isBlank()) {
            return true;
        }
        return s.equals(requestToolCallId);
    }

    private static boolean isStaleApproval(Map<String, Object> confirmation) {
        Object resolved = confirmation.get("resolvedAt");
        // Measured from resolvedAt. Example: an approval resolved 120,001 ms ago is stale, one
        // resolved 120,000 ms ago is not, and one with no resolvedAt is never stale.
        if (resolved instanceof Number ms) {
            return System.currentTimeMillis() - ms.longValue() > APPROVAL_REUSE_WINDOW_MS;
        }
        return false;
    }

    /** Atomically claim the approved tool retry whose name and comparable args match. */
    public Map<String, Object> consumeApprovedToolConfirmation(String sessionId, String tool, Map<String, Object> args) {
        return consumeApprovedToolConfirmation(sessionId, tool, args, null);
    }

    /** A matching {@code toolCallId} narrows the claim; rows without one keep name+args matching. */
    public Map<String, Object> consumeApprovedToolConfirmation(String sessionId, String tool,
                                                               Map<String, Object> args, String requestToolCallId) {
        // sessionId must be non-null. The first record that passes every filter wins, in
        // ConcurrentHashMap iteration order, and expectedArgs is computed only once per scan.
        Map<String, Object> expectedArgs = comparableArgs(args);
        var it = confirmations.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Map<String, Object> confirmation = entry.getValue();
            if (!sessionId.equals(confirmation.get("sessionId"))) continue;
            if (!"approved".equals(confirmation.get("status"))) continue;
            if (Boolean.TRUE.equals(confirmation.get("approvalConsumed"))) continue;
            if (isStaleApproval(confirmation)) continue;
            if (!"tool_confirmation_required".equals(confirmation.get("type"))) continue;
            if (!toolCallMatches(confirmation, requestToolCallId)) continue;
            if (!Objects.equals(tool, confirmation.get("tool"))) continue;
            if (!Objects.equals(expectedArgs, comparableArgs(confirmation.get("args")))) continue;
            synchronized (confirmation) {
                // Repeats the unlocked check under the lock, so two concurrent callers cannot both
                // consume one approval; the loser keeps scanning.
                if (Boolean.TRUE.equals(confirmation.get("approvalConsumed"))) continue;
                confirmation.put("approvalConsumed", true);
                confirmation.put("approvalConsumedAt", System.currentTimeMillis());
                persist(String.valueOf(confirmation.get("sessionId")), entry.getKey(), confirmation);
            }
            // The consumed record leaves memory, and its file keeps approvalConsumed=true, so a
            // later reload through get is skipped by the consumed check. The waiter entry is
            // dropped without being completed.
            it.remove();
            decisionFutures.remove(entry.getKey());
            return confirmation;
        }
        return null;
    }

    /**
     * Drops confirmationApproved and keys starting with __perm before comparison. Map.equals
     * ignores insertion order. A non-map value gives an empty map, so null args match a record
     * whose args are empty.
     */
    private Map<String, Object> comparableArgs(Object value) {
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> comparable = new LinkedHashMap<>();
            raw.forEach((key, item) -> {
                String name = String.valueOf(key);
                if (!"confirmationApproved".equals(name) && !name.startsWith("__perm")) {
                    comparable.put(name, item);
                }
            });
            return comparable;
        }
        return Collections.emptyMap();
    }

    public List<Map<String, Object>> getPendingBySession(String sessionId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> confirmation : confirmations.values()) {
            // Same result as listPending, except sessionId must be non-null; there is no blank
            // check here.
            if (sessionId.equals(confirmation.get("sessionId")) && "pending".equals(confirmation.get("status"))) {
                result.add(confirmation);
            }
        }
        return result;
    }

    public void cleanupResolvedInMemory(String sessionId) {
        // Pending and discarded records stay in memory, because isResolvedStatus excludes them.
        confirmations.entrySet().removeIf(entry ->
                sessionId.equals(entry.getValue().get("sessionId")) && isResolvedStatus(entry.getValue().get("status")));
        decisionFutures.entrySet().removeIf(entry -> {
            Map<String, Object> confirmation = confirmations.get(entry.getKey());
            if (confirmation == null) {
                // For ids no longer in memory, a finished future of any session is removed, and so
                // is any future whose id parses to this session, even an unfinished one, without
                // being completed.
                return entry.getValue().isDone() || extractSessionId(entry.getKey()) != null && sessionId.equals(extractSessionId(entry.getKey()));
            }
            return sessionId.equals(confirmation.get("sessionId")) && (entry.getValue().isDone() || isResolvedStatus(confirmation.get("status")));
        });
    }

    /**
     * Overwrites the whole file with the record. Serialization errors are also IOExceptions, so
     * they are ignored too and memory can differ from disk.
     */
    private void persist(String sessionId, String confirmationId, Map<String, Object> confirmation) {
        try {
            workspaceService.writeFile("sessions/" + sessionId + "/confirmations/" + confirmationId + ".json", objectMapper.writeValueAsString(confirmation));
        } catch (IOException ignored) {
        }
    }

    private String extractSessionId(String confirmationId) {
        // Uses the last occurrence, which the create format makes correct even when the session id
        // itself contains "-confirmation-". An empty prefix or a missing marker returns null.
        int idx = confirmationId.lastIndexOf("-confirmation-");
        if (idx <= 0) {
            return null;
        }
        return confirmationId.substring(0, idx);
    }

    private boolean isResolvedStatus(Object status) {
        String value = status != null ? String.valueOf(status) : "";
        // Discarded and pending are not counted as resolved.
        return "approved".equals(value) || "rejected".equals(value) || "expired".equals(value);
    }
}

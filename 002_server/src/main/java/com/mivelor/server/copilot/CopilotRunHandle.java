/*
 * Holds the shared state of one accepted Copilot turn: its identity and session lock, worker
 * thread and event sink, progress and cancellation flags, and the tool, CAD and image-grade
 * bookkeeping that the run's threads consult. Tool calls are registered with startTool, paused and
 * resumed by approval request id, polled with expiredToolMessage against System.nanoTime, and
 * removed with endTool. CAD builds and image-grade rounds, writes and exports are capped budgets:
 * a compare-and-set loop reserves a slot, and release must be paired with it. Image-grade tracking
 * binds a baseline first; each write or rollback then clears the export receipt, verification,
 * observed frames and completion. Observations mark a version verified, and a version mismatch
 * flags an external change.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.session.AgentEvent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One accepted Copilot turn.
 */
public final class CopilotRunHandle {
    public final String runId;
    /** Session lock owned by this run. */
    public final String lockKey;
    /** Identity of the lock generation acquired by this run. */
    public final Object lockToken;
    public final Thread thread;
    public final Consumer<AgentEvent> sink;
    public final long startedNanos = System.nanoTime();
    /**
     * Starts at startedNanos, so a run with no reported progress measures idleness from its start;
     * nanoTime values are only meaningful as differences.
     */
    public final AtomicLong lastProgressNanos = new AtomicLong(startedNanos);
    public volatile String phase = "starting";
    /** True while a model call is open. */
    public volatile boolean modelRequestInFlight;
    /**
     * A non-null reason is what cancelled() tests, and it makes startTool refuse new steps.
     */
    public volatile String cancellationReason;
    /**
     * Count of one, so a single countDown releases every waiter.
     */
    public final CountDownLatch cancellationDone = new CountDownLatch(1);
    public volatile boolean finished;
    /**
     * Reserved CAD builds, capped at 3 by reserveCadBuild.
     */
    private final java.util.concurrent.atomic.AtomicInteger cadBuilds =
            new java.util.concurrent.atomic.AtomicInteger();

    private static final int CAD_ARGUMENT_FAILURE_LIMIT = 3;
    private static final int CAD_ARGUMENT_FINGERPRINT_LIMIT = 8;
    /**
     * Access-ordered (third argument true), so getOrDefault and put move a fingerprint to the end
     * and pollFirstEntry evicts the least recently touched one.
     */
    private final LinkedHashMap<CadArgumentFailure, Integer> cadArgumentFailures =
        new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Empty means recovery is not exhausted; it is set once, when the first fingerprint reaches
     * the limit, and never cleared.
     */
    private String cadArgumentRecoveryDetail = "";
    private final java.util.concurrent.atomic.AtomicInteger imageGradeCandidateRounds =
        new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger imageGradeCanonicalWrites =
        new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger imageGradeExports =
        new java.util.concurrent.atomic.AtomicInteger();
    public static final int IMAGE_GRADE_MAX_CANDIDATE_ROUNDS = 5;
    private volatile String imageGradeBaselineHash;
    private volatile String imageGradeBaselineVersionId;
    /**
     * -1 until a baseline or write sets it; guarded by the instance lock rather than volatile.
     */
    private long imageGradeDocumentVersion = -1;
    private volatile String imageGradeAppliedVersionId;
    /**
     * An empty map means no export has been recorded for the current write.
     */
    private volatile Map<String, Object> imageGradeExportReceipt = Map.of();
    private volatile Map<String, Object> imageGradeExpectedExportReceipt;
    private volatile long imageGradeVerifiedDocumentVersion = -1;
    private long imageGradeObservedDocumentVersion = -1;
    /**
     * Holds frame names seen for imageGradeObservedDocumentVersion only.
     */
    private final java.util.Set<String> imageGradeVisibleFrames = new java.util.HashSet<>();
    private volatile boolean imageGradeExternallyChanged;
    /** Run-local completion receipt. */
    private volatile Map<String, Object> imageGradeCompletion = Map.of();
    /**
     * Keyed by call id; approvals maps an approval request id to the call id it paused.
     */
    private final Map<String, ToolStep> toolSteps = new HashMap<>();
    private final Map<String, String> approvals = new HashMap<>();

    /**
     * Refuses once the run is finished or cancelled; a repeated call id replaces the earlier step
     * and restarts its deadline.
     */
    public synchronized boolean startTool(String tool, String callId, long timeoutMs) {
        if (finished || cancelled()) return false;
        toolSteps.put(callId, new ToolStep(tool, Thread.currentThread(), timeoutMs));
        return true;
    }

    public synchronized void endTool(String callId) {
        toolSteps.remove(callId);
    }

    public synchronized void pauseTool(String requestId, String callId) {
        ToolStep step = toolSteps.get(callId);
        if (step != null) {
            approvals.put(requestId, callId);
            // Can be negative if the step had already passed its deadline, in which case resuming
            // puts the deadline in the past and the next poll reports it.
            step.remainingNanos = step.deadlineNanos - System.nanoTime();
            step.paused = true;
        }
    }

    public synchronized void resumeTool(String requestId) {
        // An unknown request id makes remove return null, and HashMap.get(null) then finds
        // nothing, so the call does nothing.
        ToolStep step = toolSteps.get(approvals.remove(requestId));
        if (step != null) {
            step.deadlineNanos = System.nanoTime() + step.remainingNanos;
            step.paused = false;
        }
    }

    /**
     * Compares by subtraction so nanoTime wraparound is handled; returns the first expired
     * unpaused step in HashMap order, or null when none has expired.
     */
    public synchronized String expiredToolMessage(long now) {
        for (ToolStep step : toolSteps.values()) {
            if (!step.paused && now - step.deadlineNanos >= 0) {
                // Seconds use integer division, e.g. a timeout of 90500 ms shows as 90.
                return "工具「" + step.tool
                        + "\u300d执行超过单步超时 "
                        + (step.timeoutMs / 1000) + " 秒，正在中止本轮。已完成的工具结果仍保留。";
            }
        }
        return null;
    }

    public synchronized boolean hasToolSteps() {
        return !toolSteps.isEmpty();
    }

    public synchronized void interruptTools() {
        for (ToolStep step : toolSteps.values()) {
            // Steps running on the run's own thread are skipped, so only separate tool threads
            // receive the interrupt.
            if (step.thread != thread) {
                step.thread.interrupt();
            }
        }
    }

    private static final class ToolStep {
        final String tool;
        final Thread thread;
        final long timeoutMs;
        long deadlineNanos;
        long remainingNanos;
        boolean paused;

        ToolStep(String tool, Thread thread, long timeoutMs) {
            this.tool = tool;
            this.thread = thread;
            this.timeoutMs = timeoutMs;
            // The deadline counts from registration, not from when the tool starts working.
            this.deadlineNanos = System.nanoTime()
                    + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        }
    }

    public int cadBuilds() {
        return cadBuilds.get();
    }

    public boolean reserveCadBuild() {
        for (;;) {
            // Retries when another thread changes the count between get and compareAndSet; with
            // used at 2 the next call takes it to 3 and later calls return false.
            int used = cadBuilds.get();
            if (used >= 3) return false;
            if (cadBuilds.compareAndSet(used, used + 1)) return true;
        }
    }

    public void releaseCadBuild() {
        // Decrements unconditionally, so a release without a successful reserve undercounts.
        cadBuilds.decrementAndGet();
    }

    /**
     * Records a CAD argument rejection for the given action and unexpected fields
     * and returns the capped repeat count; the first exhausted fingerprint is
     * retained for the run.
     */
    public synchronized int recordCadArgumentFailure(String action, java.util.Collection<String> unexpectedFields) {
        Objects.requireNonNull(action);
        // An empty field set records nothing and returns 0.
        if (unexpectedFields.isEmpty()) return 0;
        // Deduplicated and sorted, so ["b","a","a"] and ["a","b"] produce the same fingerprint.
        var fingerprint = new CadArgumentFailure(action, unexpectedFields.stream()
            .distinct().sorted().toList());
        // Capped, so a fourth identical failure still returns 3.
        int count = Math.min(CAD_ARGUMENT_FAILURE_LIMIT,
            cadArgumentFailures.getOrDefault(fingerprint, 0) + 1);
        // Evicts only when adding a new fingerprint to an already full map of 8.
        if (!cadArgumentFailures.containsKey(fingerprint)
                && cadArgumentFailures.size() >= CAD_ARGUMENT_FINGERPRINT_LIMIT) {
            cadArgumentFailures.pollFirstEntry();
        }
        cadArgumentFailures.put(fingerprint, count);
        // Only the first fingerprint to reach the limit writes the detail; later ones keep the
        // earlier text.
        if (count >= CAD_ARGUMENT_FAILURE_LIMIT && !cadArgumentRecoveryExhausted()) {
            String detail = "action=" + safeCadArgumentName(action) + "; unsupported keys="
                + fingerprint.fields().stream().limit(8).map(CopilotRunHandle::safeCadArgumentName).toList()
                + (fingerprint.fields().size() > 8 ? " (additional keys omitted)" : "");
            // Truncated to exactly 512 characters: 509 plus the three dots.
            cadArgumentRecoveryDetail = detail.length() > 512 ? detail.substring(0, 509) + "..." : detail;
        }
        return count;
    }

    public synchronized boolean cadArgumentRecoveryExhausted() {
        return !cadArgumentRecoveryDetail.isEmpty();
    }

    public synchronized String cadArgumentRecoveryDetail() {
        return cadArgumentRecoveryDetail;
    }

    public synchronized void clearCadArgumentFailures(String action) {
        // Once recovery is exhausted the counts are frozen; otherwise every fingerprint for this
        // action is dropped.
        if (!cadArgumentRecoveryExhausted()) {
            cadArgumentFailures.keySet().removeIf(fingerprint -> fingerprint.action().equals(action));
        }
    }

    private static String safeCadArgumentName(String name) {
        // Names over 64 characters become 61 plus "..."; control, format and line or paragraph
        // separator characters become "?".
        String bounded = name.length() > 64 ? name.substring(0, 61) + "..." : name;
        return bounded.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]", "?");
    }

    /**
     * Record equality compares action and the sorted field list, which is what lets map lookups
     * merge repeats.
     */
    private record CadArgumentFailure(String action, List<String> fields) {}

    public boolean reserveImageGradeCandidateRound() {
        return reserve(imageGradeCandidateRounds, IMAGE_GRADE_MAX_CANDIDATE_ROUNDS);
    }

    public void releaseImageGradeCandidateRound() {
        imageGradeCandidateRounds.decrementAndGet();
    }

    public boolean reserveImageGradeCanonicalWrite() {
        return reserve(imageGradeCanonicalWrites, 2);
    }

    public void releaseImageGradeCanonicalWrite() {
        imageGradeCanonicalWrites.decrementAndGet();
    }

    public boolean reserveImageGradeExport() {
        return reserve(imageGradeExports, 1);
    }

    public void releaseImageGradeExport() {
        imageGradeExports.decrementAndGet();
    }

    /**
     * Each counter is read separately, so the three entries are not one atomic snapshot; remaining
     * is limit minus used.
     */
    public Map<String, Object> imageGradeBudget() {
        return Map.of(
            "candidateRounds", budget(imageGradeCandidateRounds, IMAGE_GRADE_MAX_CANDIDATE_ROUNDS),
            "canonicalWrites", budget(imageGradeCanonicalWrites, 2),
            "exports", budget(imageGradeExports, 1));
    }

    private static Map<String, Integer> budget(AtomicInteger counter, int limit) {
        int used = counter.get();
        return Map.of("limit", limit, "used", used, "remaining", limit - used);
    }

    public synchronized void bindImageGradeBaseline(String hash, String versionId, long version) {
        // Only the first bind with a non-null hash sticks; the document version is kept if a write
        // already set it.
        if (imageGradeBaselineHash == null) {
            imageGradeBaselineHash = hash;
            imageGradeBaselineVersionId = versionId;
            if (imageGradeDocumentVersion < 0) imageGradeDocumentVersion = version;
        }
    }

    public synchronized void observeImageGradeDocumentVersion(long version) {
        // Prefers the document version in the completion receipt, falling back to the last bound
        // or written version; -1 means nothing to compare.
        long expected = imageGradeCompletion.get("documentVersion") instanceof Number completed
            ? completed.longValue() : imageGradeDocumentVersion;
        if (expected >= 0 && expected != version) markImageGradeExternalChange();
    }

    public synchronized void markImageGradeExternalChange() {
        // Nothing in this class resets the flag, so once set it blocks later observations for the
        // rest of the run.
        imageGradeExternallyChanged = true;
        imageGradeCompletion = Map.of();
        imageGradeVerifiedDocumentVersion = -1;
    }

    public boolean imageGradeExternallyChanged() {
        return imageGradeExternallyChanged;
    }

    public String imageGradeBaselineHash() {
        return imageGradeBaselineHash;
    }

    public String imageGradeBaselineVersionId() {
        return imageGradeBaselineVersionId;
    }

    public String imageGradeAppliedVersionId() {
        return imageGradeAppliedVersionId;
    }

    public String imageGradeExportedVersionId() {
        return (String) imageGradeExportReceipt.get("versionId");
    }

    public Map<String, Object> imageGradeExportReceipt() {
        return imageGradeExportReceipt;
    }

    /** Returns -1 until both the original and current frames were observed for the applied document version. */
    public long imageGradeVerifiedDocumentVersion() {
        return imageGradeVerifiedDocumentVersion;
    }

    public synchronized void recordImageGradeWrite(String versionId, long version) {
        imageGradeDocumentVersion = version;
        imageGradeAppliedVersionId = versionId;
        // A new document version invalidates the previous export, verification, frame observations
        // and completion.
        imageGradeExportReceipt = Map.of();
        imageGradeVerifiedDocumentVersion = -1;
        imageGradeObservedDocumentVersion = -1;
        imageGradeVisibleFrames.clear();
        imageGradeCompletion = Map.of();
    }

    public synchronized void bindImageGradeExportBaseline(Map<String, Object> receipt) {
        // Only the first expected receipt is bound here, but recordImageGradeExport overwrites it.
        if (imageGradeExpectedExportReceipt == null) {
            imageGradeExpectedExportReceipt = (Map<String, Object>) immutableImageGradeReceipt(receipt);
        }
    }

    public Map<String, Object> imageGradeExpectedExportReceipt() {
        return imageGradeExpectedExportReceipt;
    }

    public synchronized void recordImageGradeExport(Map<String, Object> receipt) {
        imageGradeExportReceipt = (Map<String, Object>) immutableImageGradeReceipt(receipt);
        imageGradeExpectedExportReceipt = imageGradeExportReceipt;
    }

    @SuppressWarnings("unchecked")
    private static Object immutableImageGradeReceipt(Object value) {
        if (value instanceof Map<?, ?> map) {
            var copy = new LinkedHashMap<String, Object>();
            map.forEach((key, entry) -> copy.put((String) key, immutableImageGradeReceipt(entry)));
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(CopilotRunHandle::immutableImageGradeReceipt).toList();
        }
        if (value != null && value.getClass().isArray()) {
            var copy = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) copy.add(immutableImageGradeReceipt(Array.get(value, i)));
            return Collections.unmodifiableList(copy);
        }
        return value;
    }

    public synchronized void recordImageGradeRollback(long version) {
        // A rollback is a write with no applied version id, so it clears the same derived state.
        recordImageGradeWrite(null, version);
    }

    public synchronized void recordImageGradeObservation(long version, java.util.Set<String> targets) {
        // Ignored after an external change or for any version other than the last written or bound
        // one.
        if (imageGradeExternallyChanged || version != imageGradeDocumentVersion) return;
        if (imageGradeObservedDocumentVersion != version) {
            imageGradeObservedDocumentVersion = version;
            imageGradeVisibleFrames.clear();
        }
        // Frames may arrive across several calls, e.g. {original} and then {current, thumb}
        // verifies the version on the second call; other names are dropped.
        for (String target : targets) {
            if ("original".equals(target) || "current".equals(target)) imageGradeVisibleFrames.add(target);
        }
        if (imageGradeVisibleFrames.containsAll(java.util.Set.of("original", "current"))) {
            imageGradeVerifiedDocumentVersion = version;
        }
    }

    public void completeImageGrade(Map<String, Object> receipt) {
        // Not synchronized; publication relies on the volatile field.
        imageGradeCompletion = (Map<String, Object>) immutableImageGradeReceipt(receipt);
    }

    public Map<String, Object> imageGradeCompletion() {
        return imageGradeCompletion;
    }

    private static boolean reserve(java.util.concurrent.atomic.AtomicInteger counter, int limit) {
        for (;;) {
            int used = counter.get();
            if (used >= limit) return false;
            if (counter.compareAndSet(used, used + 1)) return true;
        }
    }

    public CopilotRunHandle(String runId, String lockKey, Object lockToken, Thread thread,
                     Consumer<AgentEvent> sink) {
        this.runId = runId;
        this.lockKey = lockKey;
        this.lockToken = lockToken;
        this.thread = thread;
        this.sink = sink;
    }

    public boolean cancelled() {
        return cancellationReason != null;
    }
}

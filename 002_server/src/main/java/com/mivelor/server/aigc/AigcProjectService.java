package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.aigc.pipeline.AigcPipelineService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Project CRUD backed by per-project JSON documents in the workspace.
 *
 * <h3>Optimistic locking</h3>
 * {@link #save(String, Map)} does an unconditional write (last-write-wins).
 * {@link #save(String, Map, Long)} enforces optimistic concurrency: the
 * caller's {@code documentVersion} is compared against the on-disk value
 * and rejected with a {@link VersionConflictException} if they don't
 * match.
 */
@Service
public class AigcProjectService {

    /** Thrown when a caller supplies an expected documentVersion that
     *  doesn't match the on-disk documentVersion. Carries the actual
     *  on-disk value. */
    public static class VersionConflictException extends RuntimeException {
        private final long diskVersion;
        public VersionConflictException(long diskVersion, Long expected) {
            super("project version conflict: disk documentVersion=" + diskVersion
                    + ", expected=" + expected);
            this.diskVersion = diskVersion;
        }
        public long getDiskVersion() { return diskVersion; }
    }

    private static final Logger log = LoggerFactory.getLogger(AigcProjectService.class);

    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper;
    private final AigcPipelineService pipelineService;
    private final ImageGradeRenderEngine imageGradeRenderer;

    private static final DateTimeFormatter ID_TS =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.systemDefault());

    /**
     * Serializes every read-modify-write of a project document and of the
     * list index, so two consecutive creates can't pick the same id and
     * concurrent writers can't interleave between read and write.
     */
    private final Object indexLock = new Object();

    public AigcProjectService(WorkspaceService workspaceService, ObjectMapper objectMapper,
                              @Lazy AigcPipelineService pipelineService,
                              ImageGradeRenderEngine imageGradeRenderer) {
        this.workspaceService = workspaceService;
        this.objectMapper = objectMapper;
        this.pipelineService = pipelineService;
        this.imageGradeRenderer = imageGradeRenderer;
    }

    public Map<String, Object> create(String title, String type) throws IOException {
        synchronized (indexLock) {
            return createLocked(title, type);
        }
    }

    /** Internal — caller already holds indexLock. */
    private Map<String, Object> createLocked(String title, String type) throws IOException {
        long now = System.currentTimeMillis();
        // A null type is mapped to "" because Set.of(...).contains(null) throws
        // NullPointerException.
        String t = Set.of("audio", "slides", "cad", "image-grade").contains(type == null ? "" : type)
                ? type : "video";
        String base = "aigc_" + t + "_" + ID_TS.format(Instant.ofEpochMilli(now));
        String id = base;
        // This runs under indexLock, so no other create can claim the same id between this probe
        // and the write. A millisecond timestamp clash gets a random 8-hex suffix, and the probe
        // repeats until the id is free.
        while (workspaceService.readAigcProjectJson(id) != null) {
            id = base + "-" + UUID.randomUUID().toString().substring(0, 8);
        }

        Map<String, Object> project = new LinkedHashMap<>();
        project.put("id", id);
        project.put("title", title != null && !title.isBlank() ? title : "untitled");
        // Unknown or missing types fall back to "video".
        project.put("type", t);
        project.put("sourceText", "");
        project.put("createdAt", now);
        project.put("updatedAt", now);
        project.put("documentVersion", 0L);

        if ("audio".equals(t)) {
            project.put("audioSegments", new ArrayList<>());
            Map<String, Object> audioSettings = new LinkedHashMap<>();
            audioSettings.put("format", "mp3");
            audioSettings.put("defaultGender", "female");
            audioSettings.put("defaultInstrumental", false);
            audioSettings.put("thinking", false);
            project.put("audioSettings", audioSettings);
        } else if ("slides".equals(t)) {
            project.put("slides", new ArrayList<>());
            Map<String, Object> slideSettings = new LinkedHashMap<>();
            slideSettings.put("theme", "default");
            slideSettings.put("aspect", "16:9");
            project.put("slideSettings", slideSettings);
        } else if ("cad".equals(t)) {
            // CAD project: empty scene code, no model yet, empty version list.
            project.put("cadCode", "");
            project.put("cadModel", null);
            project.put("cadVersions", new ArrayList<>());
        } else if ("image-grade".equals(t)) {
            project.put("imageGrade", ImageGradeDocumentService.emptyDocument());
        } else {
            project.put("segments", new ArrayList<>());
            project.put("characters", new ArrayList<>());
            project.put("environments", new ArrayList<>());
        }

        workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(project));
        return project;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> get(String id) throws IOException {
        String json = workspaceService.readAigcProjectJson(id);
        if (json == null) return null;
        return objectMapper.readValue(json, Map.class);
    }

    /**
     * Unconditional write (last-write-wins); {@code documentVersion} is
     * still bumped from the on-disk value.
     */
    public Map<String, Object> save(String id, Map<String, Object> project) throws IOException {
        // Unguarded save() — bump from on-disk truth.
        return save(id, project, null);
    }

    /**
     * Version-guarded save that uses the {@code documentVersion} carried by
     * {@code project} itself (0 when absent) as the expected on-disk version.
     */
    public Map<String, Object> saveFresh(String id, Map<String, Object> project) throws IOException {
        Object v = project.get("documentVersion");
        // A non-numeric or missing documentVersion becomes expected version 0. The save then
        // succeeds only when disk is at 0 or the project doesn't exist.
        return save(id, project, v instanceof Number n ? n.longValue() : 0L);
    }

    /**
     * Optimistic-concurrency save with bounded retry: read the fresh on-disk
     * doc, apply {@code mutator}, and write it guarded by its version. On a
     * {@link VersionConflictException} the doc is re-read and the mutator
     * re-applied.
     *
     * <p>After {@code maxAttempts} conflicts the exception propagates.
     * Throws {@link IllegalArgumentException} if the project doesn't exist.
     */
    public Map<String, Object> saveWithRetry(String id,
                                              UnaryOperator<Map<String, Object>> mutator,
                                              int maxAttempts) throws IOException {
        int attempt = 1;
        while (true) {
            Map<String, Object> fresh = get(id);
            if (fresh == null) {
                throw new IllegalArgumentException("Project not found: " + id);
            }
            Map<String, Object> mutated = mutator.apply(fresh);
            try {
                // saveFresh checks the version the mutated doc carries. A mutator that rewrites
                // documentVersion therefore changes the guard.
                return saveFresh(id, mutated);
            } catch (VersionConflictException vc) {
                // maxAttempts of 1 or less means no retry: the first conflict is rethrown.
                if (attempt >= maxAttempts) {
                    throw vc;
                }
                log.debug("[AIGC] saveWithRetry conflict on {} (attempt {}/{}): {}",
                        id, attempt, maxAttempts, vc.getMessage());
                attempt++;
            }
        }
    }

    /**
     * Write server-owned fields (e.g. {@code finalPptxPath}) by
     * READ → PATCH → WRITE under {@link #indexLock}.
     *
     * <p>Patches only the given fields onto the latest on-disk document, so
     * a writer that read the document earlier can't clobber edits made in
     * the meantime. Does not change {@code documentVersion}.
     *
     * <p>Silently no-ops if the project was deleted out from under us.
     */
    public void updateServerFields(String id, Map<String, Object> fields) throws IOException {
        synchronized (indexLock) {
            Map<String, Object> fresh = get(id);
            if (fresh == null) {
                return; // project deleted concurrently — nothing to write.
            }
            // Fields are merged onto the latest doc. documentVersion stays the same, so clients
            // holding the current version are not forced into a conflict.
            fresh.putAll(fields);
            fresh.put("updatedAt", System.currentTimeMillis());
            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(fresh));
        }
    }

    /**
     * Optimistic-concurrency save. Contract:
     *
     * <ol>
     *   <li>If {@code expectedDocVersion} is null, no version check is
     *       made.</li>
     *   <li>Otherwise read current on-disk doc; reject with
     *       {@link VersionConflictException} unless
     *       {@code expectedDocVersion == onDisk.documentVersion}.</li>
     *   <li>Stamp {@code documentVersion = onDisk.documentVersion + 1} and
     *       write.</li>
     * </ol>
     *
     * <p>Race safety: the read-check-write trio runs under {@link #indexLock}
     * so two concurrent saves presenting the same expectedVersion can't both
     * pass the check.
     */
    public Map<String, Object> save(String id, Map<String, Object> project, Long expectedDocVersion)
            throws IOException {
        return save(id, project, expectedDocVersion, null);
    }

    /** Update just the project title under indexLock; bumps
     *  documentVersion. Returns null if the project doesn't exist. */
    public Map<String, Object> rename(String id, String title) throws IOException {
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("title must not be blank");
        }
        synchronized (indexLock) {
            Map<String, Object> onDisk = get(id);
            if (onDisk == null) return null;
            Map<String, Object> next = new java.util.LinkedHashMap<>(onDisk);
            next.put("id", id);
            next.put("title", title.trim());
            next.put("updatedAt", System.currentTimeMillis());
            // The title is trimmed only when stored, so a title with only surrounding spaces is
            // still rejected above as blank.
            next.put("documentVersion", asLong(onDisk.get("documentVersion")) + 1L);
            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(next));
            return next;
        }
    }

    public Map<String, Object> save(String id, Map<String, Object> project, Long expectedDocVersion,
                                    Long editSettledSeq) throws IOException {
        // id and updatedAt are stamped onto the caller's map before the lock is taken. The
        // caller's map is changed in place, even when a version conflict is thrown afterwards.
        project.put("id", id);
        project.put("updatedAt", System.currentTimeMillis());

        synchronized (indexLock) {
            Map<String, Object> onDisk = get(id);
            long diskV = (onDisk == null) ? 0L : asLong(onDisk.get("documentVersion"));

            // Comparing a Long with a long unboxes the Long, so this is a numeric comparison, not
            // a reference comparison. A missing project counts as diskV = 0, so an expected
            // version of 0 passes and creates the document at version 1.
            if (expectedDocVersion != null && expectedDocVersion != diskV) {
                throw new VersionConflictException(diskV, expectedDocVersion);
            }

            // Always bump from the on-disk value to keep documentVersion
            // strictly monotonic even for unguarded writes.
            project.put("documentVersion", diskV + 1L);
            // The client echoes back the doc it loaded, so its session
            // ownership may be stale; merge the on-disk values in.
            retainSessionOwnership(project, onDisk);

            // Server-owned fields: any value present on disk replaces
            // whatever the incoming doc carries.
            retainServerFields(project, onDisk);

            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(project));
            // Advance the settled edit cursor after the disk write so a
            // reader that sees the new value also finds the saved doc.
            if (editSettledSeq != null) {
                noteReplicatedLocked(id, editSettledSeq);
            }
        }
        return project;
    }

    /** Server-owned fields a client save must never erase. */
    private static final java.util.List<String> SERVER_OWNED_FIELDS = java.util.List.of(
            "finalPptxPath", "finalKeynotePath",
            "lastExportSourceDocumentVersion",
            // Edit-replication counters.
            "lastDispatchedEditSeq", "lastDispatchedStructuralSeq", "lastSettledEditSeq", "lastEditDispatchAtMs");

    private void retainServerFields(Map<String, Object> project, Map<String, Object> onDisk) {
        // A missing on-disk document counts as non-CAD, so a first save can never bring in CAD
        // spec fields.
        if (onDisk == null || !"cad".equals(onDisk.get("type"))) {
            // Non-CAD saves must never create or overwrite CAD spec fields.
            project.remove("cadSpec");
            project.remove("cadSpecHistory");
            project.remove("cadEvaluations");
        }
        if (onDisk == null) return;
        for (String f : SERVER_OWNED_FIELDS) {
            Object v = onDisk.get(f);
            // A non-null on-disk value always wins over the incoming one.
            if (v != null) project.put(f, v);
        }
        // For CAD projects the type and the CAD-owned fields are taken from
        // disk; fields absent on disk are dropped from the incoming doc.
        if ("cad".equals(onDisk.get("type"))) {
            project.put("type", "cad");
            for (String field : CAD_OWNED_FIELDS) {
                // containsKey keeps a key whose value is explicitly null on disk, such as cadModel
                // from create(), instead of removing it.
                if (onDisk.containsKey(field)) {
                    project.put(field, onDisk.get(field));
                } else {
                    project.remove(field);
                }
            }
        }
        if ("image-grade".equals(onDisk.get("type"))) {
            project.put("type", "image-grade");
            // The image-grade document comes only from disk, even when it is null, so a generic
            // save can't change it. Edits go through mutateImageGrade.
            project.put("imageGrade", onDisk.get("imageGrade"));
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> mutateImageGrade(String id, long expectedVersion,
                                           boolean incrementVersion,
                                           UnaryOperator<Map<String, Object>> mutator)
            throws IOException {
        // A negative expectedVersion can never match a documentVersion stamped here, which starts
        // at 0, so it is rejected as invalid input rather than as a version conflict.
        if (expectedVersion < 0) {
            throw new IllegalArgumentException("expectedVersion_invalid");
        }
        synchronized (indexLock) {
            Map<String, Object> onDisk = get(id);
            if (onDisk == null || !"image-grade".equals(onDisk.get("type"))) {
                throw new IllegalArgumentException("image_grade_project_not_found");
            }
            long diskVersion = asLong(onDisk.get("documentVersion"));
            if (expectedVersion != diskVersion) {
                throw new VersionConflictException(diskVersion, expectedVersion);
            }
            // The mutator gets a shallow copy of the on-disk map. The fields stamped after it runs
            // (id, type, version, updatedAt) override anything the mutator set.
            Map<String, Object> next = mutator.apply(new LinkedHashMap<>(onDisk));
            next.put("id", id);
            next.put("type", "image-grade");
            // With incrementVersion false the version stays as it is, so a client holding
            // diskVersion can still save afterward.
            next.put("documentVersion", diskVersion + (incrementVersion ? 1 : 0));
            next.put("updatedAt", System.currentTimeMillis());
            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(next));
            return next;
        }
    }

    /** CAD fields owned by the server. A generic client save carries each
     *  one over from disk and never overwrites it. */
    private static final java.util.List<String> CAD_OWNED_FIELDS = java.util.List.of(
            "cadCode", "cadAssembly", "cadRevision", "cadSourceHash", "cadModel",
            "cadVersions", "cadBuild", "cadBuildEpoch", "cadBuildStartedAt",
            "cadInputs", "cadReferences",
            "cadSpec", "cadSpecHistory", "cadEvaluations", "cadFeaturesUsed");

    /** Serialized CAD write: reads disk truth, applies one mutation and
     *  advances documentVersion when {@code incrementVersion}. The expected
     *  version is optional; when present it is checked against disk. */
    Map<String, Object> mutateCad(String id, Long expectedVersion, boolean incrementVersion,
            UnaryOperator<Map<String, Object>> mutator) throws IOException {
        synchronized (indexLock) {
            Map<String, Object> onDisk = get(id);
            if (onDisk == null || !"cad".equals(onDisk.get("type"))) {
                throw new IllegalArgumentException("CAD project not found: " + id);
            }
            long diskVersion = asLong(onDisk.get("documentVersion"));
            // The boxed expectedVersion is unboxed only after the null check; null means the
            // caller skips the version guard entirely.
            if (expectedVersion != null && expectedVersion != diskVersion) {
                throw new VersionConflictException(diskVersion, expectedVersion);
            }
            Map<String, Object> next = mutator.apply(new LinkedHashMap<>(onDisk));
            next.put("id", id);
            next.put("type", "cad");
            next.put("documentVersion", diskVersion + (incrementVersion ? 1 : 0));
            next.put("updatedAt", System.currentTimeMillis());
            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(next));
            return next;
        }
    }

    /**
     * Per-project replication counters.
     *
     * <p>{@code dispatched} — the highest seq stamped by
     * {@link #stampEditDispatch}.
     *
     * <p>{@code settled} — the highest seq the editor reported as
     * replicated and saved.
     *
     * <p>Non-structural dispatches advance only {@code dispatched};
     * structural ones advance {@code structuralDispatched} too.
     * {@link #awaitReplication} waits for {@code settled >= structuralDispatched}.
     *
     * <p>Guarded by the instance monitor.
     */
    private static final class ReplicationState {
        long dispatched;
        /** Highest {@code dispatched} seq that was a structural op. Waiters
         *  gate on this, not {@code dispatched}. */
        long structuralDispatched;
        long settled;
        /** Wall-clock of the most recent {@link #stampEditDispatch}; lets a
         *  waiter tell a recent in-flight edit from a stale counter (see
         *  {@link #REPLICATION_HORIZON_MS}). */
        long dispatchedAtMs;
    }

    /** A structural dispatch older than this is treated as never going to
     *  settle, so {@link #awaitReplication} returns without waiting. */
    private static final long REPLICATION_HORIZON_MS = 120_000L;

    /**
     * In-memory replication mirror per project, lazily seeded from the
     * project document on first touch; {@link #delete} evicts. Each cached
     * {@link ReplicationState} is also the monitor its counters are updated
     * and waited on under.
     */
    private final ConcurrentHashMap<String, ReplicationState> replication =
            new ConcurrentHashMap<>();

    /** Cap on {@code touchedSessionIds}, keeping the most recent N sessions. */
    private static final int MAX_TOUCHED_SESSIONS = 10;

    /**
     * Snapshot of a project's replication cursors, returned by
     * {@link #awaitReplication}.
     *
     * @param caughtUp      {@code settled >= targetSeq} (the structural target).
     * @param pendingBatches {@code targetSeq - settled}, or 0 when caught up.
     * @param waitedMs      how long this call blocked.
     * @param targetSeq     the structural seq waited for.
     * @param settledSeq    the settled seq at return time.
     * @param oldestBatchAgeMs ms since the most recent dispatch was stamped.
     * @param pendingCosmetic {@code overallTarget − max(settled, targetSeq)}, floored at 0.
     * @param overallTarget the raw {@code dispatched} seq (structural + cosmetic).
     */
    public record ReplicationStatus(boolean caughtUp, long pendingBatches, long waitedMs,
                                     long targetSeq, long settledSeq, long oldestBatchAgeMs,
                                     long pendingCosmetic, long overallTarget) {
        /** Fully-caught-up sentinel. */
        public static final ReplicationStatus CAUGHT_UP =
                new ReplicationStatus(true, 0, 0, 0, 0, 0, 0, 0);

        /** Caught up and no cosmetic batches pending. */
        public boolean fullyCaughtUp() { return caughtUp && pendingCosmetic == 0; }
    }

    /**
     * Returns the cached mirror for {@code id}, seeding it from the given
     * project document on a cache miss. A concurrent first-touch race
     * resolves through {@code putIfAbsent}.
     */
    private ReplicationState mirrorFor(String id, Map<String, Object> diskProject) {
        ReplicationState existing = replication.get(id);
        if (existing != null) return existing;
        ReplicationState st = new ReplicationState();
        st.dispatched = asLong(diskProject.get("lastDispatchedEditSeq"));
        st.structuralDispatched = asLong(diskProject.get("lastDispatchedStructuralSeq"));
        st.settled = asLong(diskProject.get("lastSettledEditSeq"));
        st.dispatchedAtMs = asLong(diskProject.get("lastEditDispatchAtMs"));
        // putIfAbsent ensures every caller gets the same instance for an id. Two different
        // monitors would let a notifyAll go unseen by a waiter.
        ReplicationState race = replication.putIfAbsent(id, st);
        return race != null ? race : st;
    }

    /** Resolve the mirror for a project — cache first, else load and seed.
     *  Null if the project doesn't exist. */
    private ReplicationState replicationState(String id) throws IOException {
        ReplicationState st = replication.get(id);
        if (st != null) return st;
        Map<String, Object> p = get(id);
        if (p == null) return null;
        return mirrorFor(id, p);
    }

    /**
     * Stamp a dispatched edit: bump this project's
     * {@code lastDispatchedEditSeq} (and {@code lastDispatchedStructuralSeq}
     * when {@code structural}) and return the new seq, or -1 when the
     * project id is blank or the project doesn't exist.
     *
     * <p>Non-structural edits advance only {@code dispatched}, so they
     * never block {@link #awaitReplication}.
     */
    public long stampEditDispatch(String projectId, boolean structural) throws IOException {
        if (projectId == null || projectId.isBlank()) return -1;
        synchronized (indexLock) {
            Map<String, Object> p = get(projectId);
            if (p == null) return -1;
            long seq = asLong(p.get("lastDispatchedEditSeq")) + 1;
            long now = System.currentTimeMillis();
            p.put("lastDispatchedEditSeq", seq);
            if (structural) p.put("lastDispatchedStructuralSeq", seq);
            p.put("lastEditDispatchAtMs", now);
            workspaceService.writeAigcProjectJson(projectId, objectMapper.writeValueAsString(p));
            // Advance the in-memory mirror to match, under its monitor.
            ReplicationState st = mirrorFor(projectId, p);
            synchronized (st) {
                st.dispatched = seq;
                if (structural) st.structuralDispatched = seq;
                st.dispatchedAtMs = now;
            }
            return seq;
        }
    }

    /** Treats every dispatched edit as structural (advances both counters). */
    public long stampEditDispatch(String projectId) throws IOException {
        return stampEditDispatch(projectId, true);
    }

    /**
     * Advance the settled cursor because the editor has replicated and saved
     * up to {@code settledSeq}. Monotonic — a stale seq is ignored — and
     * wakes any waiters. Null id or {@code settledSeq <= 0} is a no-op.
     */
    public void noteReplicated(String projectId, long settledSeq) throws IOException {
        if (projectId == null || settledSeq <= 0) return;
        synchronized (indexLock) {
            noteReplicatedLocked(projectId, settledSeq);
        }
    }

    /**
     * {@link #noteReplicated} body minus the lock — caller must hold
     * {@link #indexLock}. Persists a higher settled cursor to the doc,
     * advances the in-memory mirror and notifies waiters.
     */
    private void noteReplicatedLocked(String projectId, long settledSeq) throws IOException {
        Map<String, Object> p = get(projectId);
        if (p == null) return;
        // The doc is written only when the cursor goes up, so duplicate or out-of-order reports
        // cause no disk write.
        if (settledSeq > asLong(p.get("lastSettledEditSeq"))) {
            p.put("lastSettledEditSeq", settledSeq);
            workspaceService.writeAigcProjectJson(projectId, objectMapper.writeValueAsString(p));
        }
        // Advance the mirror + notify under one hold of its monitor so a
        // waiter's check-then-wait can't miss the notifyAll.
        ReplicationState st = mirrorFor(projectId, p);
        synchronized (st) {
            // Settled is only ever raised here, never lowered. A stale or repeated report still
            // wakes waiters, but leaves the counter unchanged.
            if (settledSeq > st.settled) st.settled = settledSeq;
            st.notifyAll();
        }
    }

    /**
     * Replication barrier: block until {@code settled >= structuralDispatched}
     * or {@code timeoutMs} elapses, and return the snapshot.
     *
     * <p>{@code timeoutMs <= 0} returns the current snapshot without
     * waiting. A blank id or unknown project yields CAUGHT_UP.
     *
     * <p>If the most recent dispatch is older than
     * {@link #REPLICATION_HORIZON_MS}, returns immediately with
     * {@code caughtUp=false} instead of waiting.
     */
    public ReplicationStatus awaitReplication(String projectId, long timeoutMs) throws IOException {
        if (projectId == null || projectId.isBlank()) return ReplicationStatus.CAUGHT_UP;
        ReplicationState st = replicationState(projectId);
        if (st == null) return ReplicationStatus.CAUGHT_UP;
        long startedAt = System.currentTimeMillis();
        synchronized (st) {
            // Waits on the structural seq, but reports the full dispatched
            // target in the snapshot.
            long structuralTarget = st.structuralDispatched;
            long overallTarget = st.dispatched;
            // The cosmetic backlog is the dispatched seqs beyond whichever is higher, settled or
            // the structural target. For example, with dispatched=9, structural=6 and settled=4,
            // pendingCosmeticNow = 9 - 6 = 3, and the 2 structural batches are counted separately.
            long pendingCosmeticNow = Math.max(0, overallTarget - Math.max(st.settled, structuralTarget));

            if (st.settled >= structuralTarget) {
                return new ReplicationStatus(true, 0, 0, structuralTarget, st.settled,
                        st.structuralDispatched > st.settled
                                ? System.currentTimeMillis() - st.dispatchedAtMs : 0L,
                        pendingCosmeticNow, overallTarget);
            }

            // A stamp older than the horizon is not waited on.
            long age = startedAt - st.dispatchedAtMs;
            // dispatchedAtMs is 0 for a project that was never stamped, so the age is huge and
            // this path is taken. That only happens when settled < structuralTarget, which a fresh
            // mirror (all zeros) never reaches.
            if (age > REPLICATION_HORIZON_MS) {
                return new ReplicationStatus(false, structuralTarget - st.settled, 0,
                        structuralTarget, st.settled, age, pendingCosmeticNow, overallTarget);
            }

            // A non-positive timeout makes the deadline equal startedAt, so the loop below breaks
            // on its first check and the snapshot comes back without waiting.
            long deadline = startedAt + Math.max(0, timeoutMs);
            // The loop re-checks after every wake because wait() can return spuriously, or on a
            // notify for a seq that is still short of the target.
            while (st.settled < structuralTarget) {
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) break;
                try {
                    // wait() releases this monitor. noteReplicatedLocked changes settled under the
                    // same monitor before calling notifyAll, so a change between the check and the
                    // wait can't be missed.
                    st.wait(remain);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored so callers higher up still see the
                    // interruption. The method then reports whatever state it has reached.
                    break;
                }
            }
            long waited = System.currentTimeMillis() - startedAt;
            boolean caughtUp = st.settled >= structuralTarget;
            long pendingCosmetic = Math.max(0, st.dispatched - Math.max(st.settled, structuralTarget));
            // These values are read again after waiting, because settled and dispatched may have
            // moved while the monitor was released.
            return new ReplicationStatus(caughtUp, Math.max(0, structuralTarget - st.settled), waited,
                    structuralTarget, st.settled,
                    System.currentTimeMillis() - st.dispatchedAtMs, pendingCosmetic, st.dispatched);
        }
    }

    /**
     * Preserve the project's session ownership across a save.
     * {@code originSessionId} from disk always wins. {@code touchedSessionIds}
     * starts from the incoming list and re-appends every on-disk entry, so a
     * client save can never shrink it; the list is capped at
     * {@link #MAX_TOUCHED_SESSIONS}, dropping the oldest.
     */
    @SuppressWarnings("unchecked")
    private void retainSessionOwnership(Map<String, Object> project, Map<String, Object> onDisk) {
        if (onDisk == null) return;
        Object diskOrigin = onDisk.get("originSessionId");
        if (diskOrigin != null && !String.valueOf(diskOrigin).isBlank()) {
            project.put("originSessionId", diskOrigin);
        }
        java.util.List<String> merged = normalizedTouched(project.get("touchedSessionIds"));
        for (String s : normalizedTouched(onDisk.get("touchedSessionIds"))) {
            // An on-disk entry already in the incoming list is moved to the end. On-disk order
            // therefore wins and disk entries count as the most recent.
            merged.remove(s);      // re-append at the most recent end
            merged.add(s);
        }
        while (merged.size() > MAX_TOUCHED_SESSIONS) merged.remove(0);
        // An empty merge leaves the incoming value untouched, including any raw non-list value it
        // held.
        if (!merged.isEmpty()) project.put("touchedSessionIds", merged);
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<String> normalizedTouched(Object raw) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (raw instanceof java.util.List<?> list) {
            for (Object o : list) {
                // Non-strings, blank strings and duplicates are dropped, keeping the first
                // occurrence. Any non-list input gives an empty list.
                if (o instanceof String s && !s.isBlank() && !out.contains(s)) out.add(s);
            }
        }
        return out;
    }

    /**
     * Stamp {@code originSessionId} only if it's absent — an existing origin
     * is never changed.
     */
    public void stampOriginSessionIfAbsent(String id, String sessionId) throws IOException {
        if (id == null || id.isBlank() || sessionId == null || sessionId.isBlank()) return;
        synchronized (indexLock) {
            Map<String, Object> project = get(id);
            if (project == null) return;
            Object existing = project.get("originSessionId");
            // A blank existing origin counts as absent, so it can be replaced.
            if (existing != null && !String.valueOf(existing).isBlank()) return; // already set
            project.put("originSessionId", sessionId);
            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(project));
        }
    }

    /**
     * Record that {@code sessionId} referenced this project. Maintains a
     * deduped, most-recent-last list in {@code touchedSessionIds}, capped at
     * {@link #MAX_TOUCHED_SESSIONS}.
     *
     * <p>Runs under {@link #indexLock} and writes the project document
     * directly, without going through the version-guarded {@link #save}.
     */
    public void touchSession(String id, String sessionId) throws IOException {
        if (id == null || id.isBlank() || sessionId == null || sessionId.isBlank()) return;
        synchronized (indexLock) {
            Map<String, Object> project = get(id);
            if (project == null) return;
            java.util.List<String> touched = normalizedTouched(project.get("touchedSessionIds"));
            touched.remove(sessionId);   // re-append so it sits at the recent end
            touched.add(sessionId);
            while (touched.size() > MAX_TOUCHED_SESSIONS) touched.remove(0);
            project.put("touchedSessionIds", touched);
            workspaceService.writeAigcProjectJson(id, objectMapper.writeValueAsString(project));
        }
    }

    /**
     * Delete the project folder and its pipelines. Pipeline cleanup is
     * best-effort: a failure is logged but doesn't block project deletion.
     */
    public void delete(String id) throws IOException {
        try {
            // Pipelines are removed before the project directory. A failure here is swallowed on
            // purpose so that deletion still goes ahead.
            pipelineService.deleteByProject(id);
        } catch (Exception e) {
            log.warn("[AIGC] pipeline cleanup for project {} failed (continuing to delete dir): {}",
                    id, e.getMessage());
        }
        workspaceService.deleteAigcProject(id);
        imageGradeRenderer.invalidateCache(id);
        // Drop the replication mirror and wake any waiter still parked in
        // awaitReplication for this project.
        ReplicationState st = replication.remove(id);
        if (st != null) {
            synchronized (st) {
                st.notifyAll();
            }
        }
    }

    /** Lightweight list using _index.json as cache. */
    public List<Map<String, Object>> list() throws IOException {
        // The project ids are listed outside indexLock, so a project created in between won't show
        // until the next list call.
        List<String> ids = workspaceService.listAigcProjectIds();

        // _index.json cache: { "entries": { projectId: { lastModified, summary } } }
        // Held under indexLock so a concurrent create() can't race the
        // read-merge-write below.
        synchronized (indexLock) {
            Map<String, Map<String, Object>> entries = loadIndexEntries();
            boolean changed = false;
            Set<String> currentIds = new HashSet<>(ids);

            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : ids) {
                try {
                    Path jsonPath = workspaceService.aigcProjectJsonPath(id);
                    if (!Files.exists(jsonPath)) continue;

                    long lastMod = Files.getLastModifiedTime(jsonPath).toMillis();
                    Map<String, Object> entry = entries.get(id);

                    if (entry != null) {
                        Object cachedTs = entry.get("lastModified");
                        long cachedLastMod = (cachedTs instanceof Number n) ? n.longValue() : -1L;
                        // A cache hit needs an exact mtime match. Any write to the project JSON
                        // changes its mtime and forces the summary to be rebuilt.
                        if (cachedLastMod == lastMod) {
                            Map<String, Object> cached = (Map<String, Object>) entry.get("summary");
                            // An entry without a summary falls through to a full read.
                            if (cached != null) { out.add(cached); continue; }
                        }
                    }

                    Map<String, Object> p = get(id);
                    if (p == null) continue;

                    Map<String, Object> summary = extractSummary(id, p);
                    out.add(summary);

                    Map<String, Object> newEntry = new LinkedHashMap<>();
                    newEntry.put("lastModified", lastMod);
                    newEntry.put("summary", summary);
                    entries.put(id, newEntry);
                    changed = true;
                } catch (Exception e) {
                    log.warn("Skip unreadable AIGC project {}: {}", id, e.getMessage());
                }
            }

            // Remove dead refs
            Set<String> stale = new HashSet<>(entries.keySet());
            // Index entries for ids no longer in the workspace are pruned. This also forces a
            // persist.
            stale.removeAll(currentIds);
            if (!stale.isEmpty()) { stale.forEach(entries::remove); changed = true; }

            if (changed) persistIndex(entries);

            // The list is sorted newest first by updatedAt. Missing or unparseable values count as
            // 0 and sort last.
            out.sort((a, b) -> Long.compare(
                    asLong(b.get("updatedAt")), asLong(a.get("updatedAt"))));
            return out;
        }
    }

    private Map<String, Object> extractSummary(String id, Map<String, Object> p) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("id", id);
        summary.put("title", p.getOrDefault("title", id));
        summary.put("updatedAt", p.getOrDefault("updatedAt", 0L));
        // Origin / touched sessions for per-session project listing.
        Object origin = p.get("originSessionId");
        summary.put("originSessionId", origin);
        Object touched = p.get("touchedSessionIds");
        summary.put("touchedSessionIds", touched);

        int segmentCount = 0;
        int completedCount = 0;
        // The completion model depends on the project's type.
        String type = (p.get("type") instanceof String ts && !ts.isBlank()) ? ts : "video";
        summary.put("type", type);

        if ("image-grade".equals(type)) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> document = p.get("imageGrade") instanceof Map<?, ?> m
                    ? (Map<Object, Object>) m : Map.of();
            boolean hasOriginal = document.get("original") != null;
            int versionCount = document.get("versions") instanceof List<?> versions
                    ? versions.size() : 0;
            summary.put("hasOriginal", hasOriginal);
            summary.put("versionCount", versionCount);
            // One "segment" (the photo) that is complete once an original exists.
            summary.put("segmentCount", hasOriginal ? 1 : 0);
            summary.put("completedCount", hasOriginal ? 1 : 0);
            summary.put("completionPct", hasOriginal ? 100 : 0);
        } else if ("audio".equals(type)) {
            if (p.get("audioSegments") instanceof List<?> segs) {
                segmentCount = segs.size();
                for (Object s : segs) {
                    if (s instanceof Map<?, ?> seg) {
                        Object av = seg.get("activeVersionId");
                        if (av != null && !String.valueOf(av).isBlank()) completedCount++;
                    }
                }
            }
            String audioFormat = null;
            if (p.get("audioSettings") instanceof Map<?, ?> as && as.get("format") != null) {
                audioFormat = String.valueOf(as.get("format"));
            }
            summary.put("segmentCount", segmentCount);
            summary.put("completedCount", completedCount);
            // The percentage is rounded from float. For example, 2 of 3 completed gives
            // round(66.67) = 67.
            summary.put("completionPct", segmentCount > 0 ? Math.round(completedCount * 100f / segmentCount) : 0);
            summary.put("audioFormat", audioFormat);
        } else if ("slides".equals(type)) {
            int placeholderTotal = 0;
            if (p.get("slides") instanceof List<?> slides) {
                segmentCount = slides.size();  // slide count
                // Count "done" = image placeholders that have a resolved image.
                for (Object s : slides) {
                    if (!(s instanceof Map<?, ?> slide)) continue;
                    if (!(slide.get("elements") instanceof List<?> els)) continue;
                    for (Object e : els) {
                        if (!(e instanceof Map<?, ?> el)) continue;
                        if (!"image".equals(el.get("type"))) continue;
                        placeholderTotal++;
                        Object img = el.get("imagePath");
                        if (img != null && !String.valueOf(img).isBlank()) completedCount++;
                    }
                }
            }
            summary.put("segmentCount", segmentCount);
            summary.put("completedCount", completedCount);
            summary.put("placeholderTotal", placeholderTotal);
            // Progress is per-image; if no placeholders yet, fall back to
            // showing 100% if any slides exist so the bar isn't misleadingly zero.
            summary.put("completionPct", placeholderTotal > 0
                    ? Math.round(completedCount * 100f / placeholderTotal)
                    : (segmentCount > 0 ? 100 : 0));
        } else {
            if (p.get("segments") instanceof List<?> segs) {
                segmentCount = segs.size();
                for (Object s : segs) {
                    if (s instanceof Map<?, ?> seg) {
                        Object fv = seg.get("finalVideoPath");
                        if (fv != null && !String.valueOf(fv).isBlank()) completedCount++;
                    }
                }
            }
            String resolution = null;
            if (p.get("settings") instanceof Map<?, ?> settings && settings.get("videoResolution") != null) {
                resolution = String.valueOf(settings.get("videoResolution"));
            }
            summary.put("segmentCount", segmentCount);
            summary.put("completedCount", completedCount);
            summary.put("completionPct", segmentCount > 0 ? Math.round(completedCount * 100f / segmentCount) : 0);
            summary.put("videoResolution", resolution);
        }
        return summary;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> loadIndexEntries() {
        Path path = workspaceService.aigcIndexJsonPath();
        if (!Files.exists(path)) return new LinkedHashMap<>();
        try {
            String raw = Files.readString(path);
            Map<String, Object> root = objectMapper.readValue(raw, Map.class);
            Object e = root.get("entries");
            if (e instanceof Map<?, ?> m) {
                // The inner maps are not type-checked. A malformed entry surfaces in list(), where
                // the per-id catch skips it.
                return new LinkedHashMap<>((Map<String, Map<String, Object>>) m);
            }
            return new LinkedHashMap<>();
        } catch (Exception e) {
            // A corrupt index is treated as empty, so list() rebuilds every summary and rewrites
            // the file.
            log.warn("[AIGC] _index.json parse failed (will rebuild): {}", e.getMessage());
            return new LinkedHashMap<>();
        }
    }

    private void persistIndex(Map<String, Map<String, Object>> entries) {
        try {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("entries", entries);
            Path path = workspaceService.aigcIndexJsonPath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, objectMapper.writeValueAsString(root));
        } catch (Exception e) {
            // Index write failures are only logged. list() still returns correct summaries, and
            // the cache is rebuilt on the next call.
            log.warn("[AIGC] failed to write _index.json: {}", e.getMessage());
        }
    }

    private static long asLong(Object v) {
        if (v instanceof Number n) return n.longValue();
        // Null, non-numeric strings and overflowing values all become 0. Because of this, counters
        // and versions read from a malformed document restart from 0.
        try { return Long.parseLong(String.valueOf(v)); } catch (Exception e) { return 0L; }
    }
}

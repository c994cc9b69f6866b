package com.mivelor.server.workspace;

import com.mivelor.server.agent.session.SessionPurgeService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 对话归档清理：最后活跃时间（updatedAt）超过 TTL 的 session 整目录删除，总占用超过配额时按最旧优先继续删除。
 * <p>
 * 关键配置（application.yml）：
 * <ul>
 *   <li>maxquery.workspace.sweeper.ttlDays: 默认 30</li>
 *   <li>maxquery.workspace.sweeper.maxDiskMb: 默认 10240（10GB）</li>
 *   <li>maxquery.workspace.sweeper.dryRun: 默认 true（只记日志不删）</li>
 * </ul>
 *
 * <p>审计日志：每次删除记录 {@code [WorkspaceSweeperService] deleted sessionId=... bytes=N reason=ttl_expired/disk_cap_exceeded}。
 */
@Component
public class WorkspaceSweeperService {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceSweeperService.class);

    private final WorkspaceService workspaceService;

    /**
     * Shared session-deletion path. When present, TTL, disk-cap, and orphan deletions go
     * through it instead of deleting or trashing the directory directly.
     */
    @Autowired(required = false)
    private SessionPurgeService sessionPurgeService;

    /** 会话保留时长（最后活跃时间早于此即删除） */
    private final long ttlMs;
    private final long maxDiskBytes;
    /** dryRun=true 时只记日志不删除 */
    private final boolean dryRun;

    /**
     * Whether the periodic trash+orphan tick also sweeps orphan session directories.
     */
    private final boolean orphanCleanupEnabled;

    /**
     * Safety window: a session directory whose newest file is younger than this is treated
     * as in-flight (e.g. agent just spawned). The min-protect prevents accidentally taking
     * out a session that hasn't had a chance to populate state.json yet.
     */
    private final long orphanMinAgeMs;

    @Autowired
    public WorkspaceSweeperService(
            WorkspaceService workspaceService,
            @Value("${maxquery.workspace.sweeper.ttlDays:30}") int ttlDays,
            @Value("${maxquery.workspace.sweeper.maxDiskMb:10240}") int maxDiskMb,
            @Value("${maxquery.workspace.sweeper.dryRun:true}") boolean dryRun,
            @Value("${maxquery.workspace.sweeper.orphanCleanup.enabled:true}") boolean orphanCleanupEnabled,
            @Value("${maxquery.workspace.sweeper.orphan.min-age-minutes:60}") int orphanMinAgeMinutes) {
        this.workspaceService = workspaceService;
        // The long literals force 64-bit arithmetic before the int can overflow. With the default
        // 30 days this gives 30 * 86,400,000 = 2,592,000,000 ms, which is already past
        // Integer.MAX_VALUE. A value of 0 or less turns the TTL pass off.
        this.ttlMs = ttlDays * 24L * 3600L * 1000L;
        // With the default of 10240 MB this gives 10,737,418,240 bytes, which does not fit in an
        // int. A value of 0 or less turns the cap pass off.
        this.maxDiskBytes = maxDiskMb * 1024L * 1024L;
        this.dryRun = dryRun;
        this.orphanCleanupEnabled = orphanCleanupEnabled;
        this.orphanMinAgeMs = orphanMinAgeMinutes * 60L * 1000L;
        log.info("[WorkspaceSweeperService] initialized ttlDays={} maxDiskMb={} dryRun={} orphanCleanupEnabled={} orphanMinAgeMinutes={}",
                ttlDays, maxDiskMb, dryRun, orphanCleanupEnabled, orphanMinAgeMinutes);
    }

    /**
     * Convenience constructor: orphan cleanup ON with a 60-minute protect window.
     */
    public WorkspaceSweeperService(WorkspaceService workspaceService, int ttlDays, int maxDiskMb, boolean dryRun) {
        // Mirrors the annotation defaults of the injected constructor, except that dryRun is given
        // explicitly here.
        this(workspaceService, ttlDays, maxDiskMb, dryRun, true, 60);
    }

    /** 定时扫描（每天 04:07 触发） */
    @Scheduled(cron = "0 7 4 * * *") // 04:07 每天
    public void scheduledSweep() {
        try {
            SweepResult result = performSweep(System.currentTimeMillis());
            log.info("[WorkspaceSweeperService] scheduled sweep done: {}", result);
        } catch (Exception e) {
            // Exceptions are caught so that a failed run does not propagate out of the scheduler;
            // the next daily trigger runs normally.
            log.warn("[WorkspaceSweeperService] scheduled sweep failed (non-fatal): {}", e.getMessage(), e);
        }
    }

    /**
     * Combined orphan-sweep + trash-purge tick. By default runs every 10 minutes after a 30s
     * startup delay.
     *
     * <p>Orphan sweep (when enabled): see {@link #sweepOrphans(long)}. Trash purge is delegated
     * to {@link WorkspaceService#purgeTrash()}.
     */
    @Scheduled(initialDelayString = "${maxquery.workspace.sweeper.orphan.initial-delay-ms:30000}",
               fixedDelayString = "${maxquery.workspace.sweeper.orphan.interval-ms:600000}")
    public void sweepTrashAndOrphans() {
        try {
            // When orphan cleanup is disabled, trash purging still runs every tick.
            int movedOrphans = orphanCleanupEnabled ? sweepOrphans(System.currentTimeMillis()) : 0;
            int purged = workspaceService.purgeTrash();
            if (movedOrphans > 0 || purged > 0) {
                log.info("[WorkspaceSweeperService] trash+orphan sweep done: movedOrphans={} purged={}",
                        movedOrphans, purged);
            }
        } catch (Exception e) {
            log.warn("[WorkspaceSweeperService] trash+orphan sweep failed (non-fatal): {}", e.getMessage(), e);
        }
    }

    /**
     * Scans {@code <root>/sessions/} for orphan directories (see {@link #isSweepableOrphan})
     * and removes them: through the shared purge service when present, otherwise by moving
     * them to the trash. Returns the count of directories handled.
     */
    int sweepOrphans(long nowMs) {
        // Must match the layout used by scanSessions and by the purge and trash calls, which all
        // address sessions by directory name.
        Path sessionsDir = workspaceService.getWorkspaceRootPath().resolve("sessions");
        if (!Files.isDirectory(sessionsDir)) {
            return 0;
        }
        List<Path> dirs;
        try (Stream<Path> stream = Files.list(sessionsDir)) {
            // Plain files directly under sessions/ are ignored. A listing failure ends this tick
            // with 0 and the scan is retried on the next one.
            dirs = stream.filter(Files::isDirectory).toList();
        } catch (IOException e) {
            log.warn("[WorkspaceSweeperService] orphan scan failed: {}", e.getMessage());
            return 0;
        }
        int moved = 0;
        for (Path dir : dirs) {
            if (!isSweepableOrphan(dir, nowMs)) continue;
            if (dryRun) {
                log.info("[WorkspaceSweeperService] DRY-RUN would remove orphan sessionId={} reason=orphan",
                        dir.getFileName());
                continue;
            }
            try {
                String sessionId = dir.getFileName().toString();
                if (sessionPurgeService != null) {
                    // Only a true return counts as handled. With no purge service, any call that
                    // returns without throwing counts.
                    if (sessionPurgeService.purge(sessionId)) moved++;
                } else {
                    workspaceService.moveSessionToTrash(sessionId);
                    moved++;
                }
            } catch (Exception e) {
                log.warn("[WorkspaceSweeperService] failed to move orphan {} to trash: {}",
                        dir.getFileName(), e.getMessage());
            }
        }
        return moved;
    }

    /**
     * True iff {@code sessionDir} matches the orphan shape: no {@code state.json} (not a
     * current-format session) AND newest file older than {@link #orphanMinAgeMs} AND not a
     * subagent whose owning parent session is still alive.
     *
     * <p>Subagent safety: sub-agent directories are named {@code parent-sub-N}. While the
     * parent is alive the child may legitimately be idle, so mtime alone would orphan it
     * mid-flight. Any directory whose owning parent still has a {@code state.json} is skipped.
     */
    private boolean isSweepableOrphan(Path sessionDir, long nowMs) {
        // A directory with state.json is a live current-format session and belongs to the TTL/cap
        // sweep, never to the orphan sweep.
        if (Files.exists(sessionDir.resolve("state.json"))) return false;
        // This check runs before the mtime walk, so an idle child of a live parent is kept however
        // old its files are.
        if (hasOwningParentSession(sessionDir)) return false;
        long newestMtime = newestMtime(sessionDir);
        // Example with the 60-minute window: a directory whose newest file was written 59 minutes
        // ago is kept, and one written exactly 60 minutes ago is swept.
        return nowMs - newestMtime >= orphanMinAgeMs;
    }

    /**
     * Returns true when {@code sessionDir} is shaped like {@code <parentId>-sub-N} AND the
     * sibling directory {@code parentId} still contains a {@code state.json}. Top-level
     * (parent) sessions always return false (dir name doesn't match the sub marker).
     */
    private boolean hasOwningParentSession(Path sessionDir) {
        String owner = owningSessionIdOf(sessionDir.getFileName().toString());
        if (owner == null) return false;
        return Files.exists(sessionDir.resolveSibling(owner).resolve("state.json"));
    }

    /**
     * Extracts the owning session id from a sub-agent session directory name. Returns
     * {@code null} when the name isn't of the pattern {@code <parent>-sub-N} with a
     * non-empty parent part.
     */
    static String owningSessionIdOf(String dirName) {
        if (dirName == null) return null;
        // lastIndexOf makes nested children belong to their direct parent, so "a-sub-1-sub-2" maps
        // to "a-sub-1". The N part is not checked, so "x-sub-foo" still maps to "x".
        int at = dirName.lastIndexOf("-sub-");
        // at == 0 covers names like "-sub-3", where the parent part would be empty. Such names,
        // and names with no marker at all (-1), are treated as top-level sessions.
        if (at <= 0) return null;
        return dirName.substring(0, at);
    }

    private long newestMtime(Path dir) {
        long dirMtime;
        try {
            dirMtime = Files.getLastModifiedTime(dir).toMillis();
        } catch (IOException e) {
            dirMtime = 0L;
        }
        try (Stream<Path> stream = Files.walk(dir)) {
            return stream.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException ex) {
                            return 0L;
                        }
                    })
                    .max()
                    .orElse(dirMtime);
        } catch (IOException e) {
            return dirMtime;
        }
    }

    /**
     * 执行一次完整扫描（TTL + 配额双重清理）。
     * <p>算法：
     * <ol>
     *   <li>扫描所有 session 目录，读 updatedAt 与目录大小</li>
     *   <li>pass 1：超过 TTL 的无条件删除（记审计）</li>
     *   <li>pass 2：若 pass 1 后总占用仍 > maxDiskBytes，按 updatedAt 升序删除直到落在配额内</li>
     * </ol>
     */
    public SweepResult performSweep(long nowMs) {
        List<SessionEntry> entries = scanSessions();
        List<SessionEntry> ttlVictims = new ArrayList<>();
        long totalBytes = 0L;
        List<SessionEntry> survivors = new ArrayList<>();
        for (SessionEntry e : entries) {
            totalBytes += e.sizeBytes;
            // An updatedAt of 0 means no timestamp could be read, and such entries are never TTL
            // victims. In the cap pass below they sort first, so they are the first to be evicted.
            if (ttlMs > 0 && e.updatedAt > 0 && (nowMs - e.updatedAt) > ttlMs) {
                ttlVictims.add(e);
            } else {
                survivors.add(e);
            }
        }

        long ttlBytesFreed = 0L;
        for (SessionEntry e : ttlVictims) {
            ttlBytesFreed += e.sizeBytes;
            deleteSessionDir(e, "ttl_expired");
        }

        // Computed from the victim list rather than from what was actually deleted. In dry-run
        // mode, or when a delete fails, the cap pass still proceeds as if the TTL bytes were
        // already gone.
        long survivorBytes = totalBytes - ttlBytesFreed;
        long capBytesFreed = 0L;
        List<SessionEntry> capVictims = new ArrayList<>();
        if (maxDiskBytes > 0 && survivorBytes > maxDiskBytes) {
            // 按 updatedAt 升序删，最旧的先删
            survivors.sort(Comparator.comparingLong(s -> s.updatedAt));
            for (SessionEntry e : survivors) {
                // The check comes before each removal, so eviction stops as soon as the projected
                // usage fits. Example: survivors total 12 GB against a 10 GB cap, oldest first 1.5
                // GB, 1 GB, 3 GB. The first two are removed (9.5 GB left) and the third is kept.
                if (survivorBytes - capBytesFreed <= maxDiskBytes) break;
                capVictims.add(e);
                // Counted even in dry-run mode and even when the delete fails, so capBytesFreed
                // reports planned bytes, not confirmed bytes.
                capBytesFreed += e.sizeBytes;
                deleteSessionDir(e, "disk_cap_exceeded");
            }
        }

        return new SweepResult(entries.size(), ttlVictims.size(), capVictims.size(), ttlBytesFreed, capBytesFreed,
                totalBytes, dryRun);
    }

    private List<SessionEntry> scanSessions() {
        Path sessionsDir = workspaceService.getWorkspaceRootPath().resolve("sessions");
        if (!Files.isDirectory(sessionsDir)) {
            return new ArrayList<>();
        }
        // Sub-agent workspaces (parent-sub-N) are not swept as independent sessions: a child
        // rolls its bytes into its owning parent and only parent entries are eligible for
        // TTL/cap eviction. Children are left to sweepOrphans.
        Map<String, Long> childBytesByOwner = new LinkedHashMap<>();
        List<SessionEntry> result = new ArrayList<>();
        try (Stream<Path> stream = Files.list(sessionsDir)) {
            stream.filter(Files::isDirectory).forEach(dir -> {
                String sessionId = dir.getFileName().toString();
                long sizeBytes = computeDirSize(dir);
                String owner = owningSessionIdOf(sessionId);
                if (owner != null) {
                    // Child bytes are summed per owner name whether or not that owner directory
                    // exists. Bytes for an owner that has no entry in result are simply not
                    // counted, because the fold below only visits existing parents.
                    childBytesByOwner.merge(owner, sizeBytes, Long::sum);
                    return;
                }
                // Only top-level directories get an entry. This keeps each child's fate tied to
                // its parent's updatedAt rather than to its own.
                long updatedAt = readUpdatedAt(sessionId);
                result.add(new SessionEntry(sessionId, updatedAt, sizeBytes));
            });
        } catch (IOException e) {
            // A failed listing yields the entries collected so far (possibly none), so the sweep
            // then acts on that partial list.
            log.warn("[WorkspaceSweeperService] scan failed: {}", e.getMessage());
        }
        if (childBytesByOwner.isEmpty()) return result;
        // Fold each owned child's bytes into its parent entry (counted toward that parent's fate).
        List<SessionEntry> folded = new ArrayList<>(result.size());
        for (SessionEntry e : result) {
            long extra = childBytesByOwner.getOrDefault(e.sessionId, 0L);
            folded.add(extra == 0 ? e : new SessionEntry(e.sessionId, e.updatedAt, e.sizeBytes + extra));
        }
        return folded;
    }

    private long readUpdatedAt(String sessionId) {
        try {
            Map<String, Object> state = workspaceService.loadSessionState(sessionId);
            if (state != null) {
                Object v = state.get("updatedAt");
                // Any numeric JSON type is accepted. A missing key, a non-number value or a load
                // failure falls through to filesystem times.
                if (v instanceof Number n) return n.longValue();
            }
        } catch (Exception ignored) {
            // fall through to filesystem mtime
        }
        // fallback: state.json file mtime（或目录最新 mtime）
        Path sessionDir = workspaceService.getWorkspaceRootPath().resolve("sessions").resolve(sessionId);
        try {
            Path statePath = sessionDir.resolve("state.json");
            if (Files.exists(statePath)) {
                return Files.getLastModifiedTime(statePath).toMillis();
            }
        } catch (IOException ignored) {}
        // 没有 state 文件则取目录最新 mtime
        try (Stream<Path> stream = Files.walk(sessionDir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; }
                    })
                    .max().orElse(0L);
        } catch (IOException ignored) {
            return 0L;
        }
    }

    private long computeDirSize(Path dir) {
        long[] sum = {0L};
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile).forEach(p -> {
                // Files that vanish or cannot be sized mid-walk add nothing instead of aborting
                // the total.
                try { sum[0] += Files.size(p); } catch (IOException ignored) {}
            });
        } catch (IOException e) {
            log.warn("[WorkspaceSweeperService] computeDirSize failed for {}: {}", dir, e.getMessage());
        }
        return sum[0];
    }

    private void deleteSessionDir(SessionEntry entry, String reason) {
        // Dry-run returns before any purge or delete call, but the caller still counts the entry
        // and its bytes in SweepResult.
        if (dryRun) {
            log.info("[WorkspaceSweeperService] DRY-RUN would delete sessionId={} bytes={} reason={}",
                    entry.sessionId, entry.sizeBytes, reason);
            return;
        }
        try {
            if (sessionPurgeService != null) {
                // A false return is logged separately and skips the "deleted" audit line, so that
                // line appears only for confirmed removals.
                if (!sessionPurgeService.purge(entry.sessionId)) {
                    log.warn("[WorkspaceSweeperService] failed to purge sessionId={}: shared deletion returned false",
                            entry.sessionId);
                    return;
                }
            } else {
                workspaceService.deleteDirectory("sessions/" + entry.sessionId);
            }
            log.info("[WorkspaceSweeperService] deleted sessionId={} bytes={} reason={}",
                    entry.sessionId, entry.sizeBytes, reason);
        } catch (Exception e) {
            log.warn("[WorkspaceSweeperService] failed to delete sessionId={}: {}", entry.sessionId, e.getMessage());
        }
    }

    public boolean isDryRun() {
        return dryRun;
    }

    private static final class SessionEntry {
        final String sessionId;
        final long updatedAt;
        final long sizeBytes;

        SessionEntry(String sessionId, long updatedAt, long sizeBytes) {
            this.sessionId = sessionId;
            this.updatedAt = updatedAt;
            this.sizeBytes = sizeBytes;
        }
    }

    public record SweepResult(int totalSessions, int ttlExpired, int diskCapEvicted,
                              long ttlBytesFreed, long capBytesFreed, long totalBytesBefore, boolean dryRun) {
        @Override
        public String toString() {
            return String.format(
                    "totalSessions=%d ttlExpired=%d diskCapEvicted=%d ttlBytesFreed=%d capBytesFreed=%d totalBytesBefore=%d dryRun=%s",
                    totalSessions, ttlExpired, diskCapEvicted, ttlBytesFreed, capBytesFreed, totalBytesBefore, dryRun);
        }
    }
}

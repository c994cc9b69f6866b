/*
 * Keeps one JSON file per tile result under the workspace's dashboard-cache directory, keyed by
 * dashboard id, tile id and an optional filter hash. A write wraps the payload in a metadata
 * envelope (ids, filter hash, write time, SQL), writes it atomically, and then deletes the flat
 * legacy file with the same name. A read tries the per-dashboard path first and falls back to the
 * flat layout. ageSeconds turns the stored write time into an age for freshness checks.
 * Invalidation deletes matching files in both layouts, or empties one dashboard's directory. I/O
 * and JSON failures are logged and not rethrown.
 */
package com.mivelor.server.service.dashboard;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.io.SafeFileIo;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 看板热力缓存文件仓库（文件落盘）。
 *
 * <p>磁贴结果落在工作区独立路径 {@code dashboard-cache/<dashboardId>/<tileId>[_<filterHash>].json}，
 * 单文件单磁贴，单磁贴可读可清。
 *
 * <p>文件内自包含一份元数据头（dashboardId / tileId / filterHash / cachedAt / sql），
 * 供新鲜度判断使用。
 */
@Component
public class DashboardCacheFileStore {

    private static final Logger log = LoggerFactory.getLogger(DashboardCacheFileStore.class);

    /**
     * Relative to the workspace root; the path builders and cacheDir all start from it, so
     * renaming it orphans existing cache files.
     */
    public static final String CACHE_DIR = "dashboard-cache";

    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper;

    public DashboardCacheFileStore(WorkspaceService workspaceService, ObjectMapper objectMapper) {
        this.workspaceService = workspaceService;
        this.objectMapper = objectMapper;
    }

    /** 相对工作区根的缓存文件路径（新版按看板分目录）。 */
    public String relativePathFor(String dashboardId, String tileId, String filterHash) {
        // Each id passes through sanitize, so it stays a single path segment; for example ("d1",
        // "t/1", "9f") gives "dashboard-cache/d1/t_1_9f.json".
        return CACHE_DIR + "/" + sanitize(dashboardId) + "/" + fileName(tileId, filterHash);
    }

    /** 旧版扁平路径（迁移期双读回退用，无副作用）。 */
    private String legacyRelativePathFor(String tileId, String filterHash) {
        // The same file name as the new layout but without the dashboard segment.
        return CACHE_DIR + "/" + fileName(tileId, filterHash);
    }

    private static String fileName(String tileId, String filterHash) {
        String base = sanitize(tileId);
        // A null or blank hash adds no suffix: ("t1", "") gives "t1.json", while ("t1", "9f")
        // gives "t1_9f.json".
        if (filterHash != null && !filterHash.isBlank()) base += "_" + sanitize(filterHash);
        return base + ".json";
    }

    /**
     * 写入（覆盖）一份磁贴结果缓存。
     *
     * @param payload 至少含 columns / rows / rowCount / truncated / logviewUrl
     */
    public void writeTile(String dashboardId, String tileId, String filterHash,
                          String effectiveSql, Map<String, Object> payload) {
        Map<String, Object> envelope = new java.util.LinkedHashMap<>();
        envelope.put("dashboardId", dashboardId);
        envelope.put("tileId", tileId);
        // A null hash is stored as "", which matches the no-suffix file name chosen for it.
        envelope.put("filterHash", filterHash == null ? "" : filterHash);
        // Epoch milliseconds at write time; ageSeconds measures from this value, so TTL counts
        // from when the file was written.
        envelope.put("cachedAt", System.currentTimeMillis());
        envelope.put("sql", effectiveSql);
        envelope.put("columns", payload.get("columns"));
        envelope.put("rows", payload.get("rows"));
        envelope.put("rowCount", payload.get("rowCount"));
        // A payload without "truncated" is stored as false rather than null.
        envelope.put("truncated", payload.getOrDefault("truncated", Boolean.FALSE));
        envelope.put("logviewUrl", payload.get("logviewUrl"));
        try {
            String json = objectMapper.writeValueAsString(envelope);
            // The legacy file is deleted only after this write returns normally, so a failed write
            // leaves the old copy readable. Any failure here is logged at warn and swallowed, and
            // the caller cannot tell it happened.
            writeAtomic(relativePathFor(dashboardId, tileId, filterHash), json);
            // 写入成功后清掉旧版扁平同名文件（迁移期双读，不产生双份）
            deleteQuietly(legacyRelativePathFor(tileId, filterHash));
        } catch (Exception e) {
            log.warn("[DashboardCacheFileStore] 写缓存失败 dash={} tile={} filterHash={}: {}",
                    dashboardId, tileId, filterHash, e.getMessage());
        }
    }

    private void writeAtomic(String relativePath, String content) throws IOException {
        // The path is resolved against the current workspace root on every call rather than once,
        // so a root change applies to the next write.
        Path target = workspaceService.getWorkspaceRootPath().resolve(relativePath).normalize();
        SafeFileIo.atomicWriteString(target, content);
    }

    /**
     * 读缓存文件。文件不存在或现读出错返回 null（视作未命中）。
     * 包含元数据头的 Map（含 columns/rows/cachedAt/...）。
     */
    public Map<String, Object> readTile(String dashboardId, String tileId, String filterHash) {
        // 新版路径优先；未命中回退旧版扁平路径（迁移期兼容）
        Map<String, Object> hit = readAt(relativePathFor(dashboardId, tileId, filterHash));
        if (hit != null) return hit;
        return readAt(legacyRelativePathFor(tileId, filterHash));
    }

    private Map<String, Object> readAt(String relativePath) {
        try {
            String content = workspaceService.readFile(relativePath);
            // An empty or blank file counts as a miss, the same as a missing file.
            if (content == null || content.isBlank()) return null;
            // Jackson maps JSON integers to Integer or Long by size; a millisecond cachedAt does
            // not fit in an int and comes back as Long.
            return objectMapper.readValue(content, (Class<Map<String, Object>>) (Class<?>) Map.class);
        } catch (Exception e) {
            // Logged at debug because a miss is the normal case on a first read.
            log.debug("[DashboardCacheFileStore] 读缓存未命中/失败 {}: {}", relativePath, e.getMessage());
            return null;
        }
    }

    /** 距上次刷新的秒数（envelope 为 null 返回 MAX_VALUE，视作过期）。 */
    public long ageSeconds(Map<String, Object> envelope) {
        if (envelope == null) return Long.MAX_VALUE;
        Object at = envelope.get("cachedAt");
        // Matching on Number accepts both Integer and Long; a missing or non-numeric cachedAt
        // falls through to MAX_VALUE and so always counts as expired.
        if (at instanceof Number n) {
            long ageMs = System.currentTimeMillis() - n.longValue();
            // A timestamp in the future clamps to 0. Integer division floors, so 59,999 ms gives
            // 59 seconds.
            return ageMs < 0 ? 0 : ageMs / 1000;
        }
        return Long.MAX_VALUE;
    }

    // ─── 失效：磁贴改/删的兜底清理 ──────────────────────────────

    /** 删除单个磁贴的缓存文件。 */
    public void invalidate(String dashboardId, String tileId) {
        // Removes every filter-hash variant of the tile in both layouts; a missing directory is
        // skipped without error.
        deleteMatching(cacheDir().resolve(sanitize(dashboardId)), tileId); // 新版：在该看板目录里删
        deleteMatching(cacheDir(), tileId);                                // 旧版扁平：迁移期一并删
    }

    /** 删除一个看板新版目录下的全部缓存文件及该目录。 */
    public void invalidateDashboard(String dashboardId) {
        // 新版：整目录删
        Path dir = cacheDir().resolve(sanitize(dashboardId));
        // Only the per-dashboard directory is cleared; flat legacy files are left in place. If
        // listing fails, the method returns before trying to remove the directory.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.forEach(this::deleteQuietlyAt);
            } catch (IOException e) {
                log.warn("[DashboardCacheFileStore] 遍历看板缓存目录失败 dash={}: {}", dashboardId, e.getMessage());
                return;
            }
            // Deleting a non-empty directory throws an IOException, which is logged here at debug
            // level.
            try { Files.deleteIfExists(dir); } catch (IOException ignored) {
                log.debug("[DashboardCacheFileStore] 删看板缓存目录失败 {}: {}", dir, ignored.getMessage());
            }
        }
    }

    private void deleteMatching(Path dir, String tileId) {
        if (!Files.isDirectory(dir)) return;
        String prefix = sanitize(tileId);
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> {
                String fn = p.getFileName().toString();
                // A file is selected by its exact name "<id>.json" or by the prefix "<id>_" plus
                // ".json", which together cover the unfiltered file and every hashed variant.
                return fn.endsWith(".json") && (fn.equals(prefix + ".json") || fn.startsWith(prefix + "_"));
            }).forEach(this::deleteQuietlyAt);
        } catch (IOException e) {
            log.warn("[DashboardCacheFileStore] 遍历缓存目录失败 {}: {}", dir, e.getMessage());
        }
    }

    private void deleteQuietly(String relativePath) {
        deleteQuietlyAt(workspaceService.getWorkspaceRootPath().resolve(relativePath).normalize());
    }

    private void deleteQuietlyAt(Path p) {
        // deleteIfExists makes an already-missing file a silent no-op; only real I/O errors are
        // logged.
        try { Files.deleteIfExists(p); } catch (IOException e) {
            log.warn("[DashboardCacheFileStore] 删缓存失败 {}: {}", p, e.getMessage());
        }
    }

    private Path cacheDir() {
        return workspaceService.getWorkspaceRootPath().resolve(CACHE_DIR);
    }

    private static String sanitize(String s) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes "_", so "a/b"
        // maps to "a_b"; distinct ids can collide after this, and null maps to "unknown".
        // A result made only of dots has each dot turned into "_" so it stays a plain name.
        if (s == null) return "unknown";
        String r = s.replaceAll("[^A-Za-z0-9._-]", "_");
        return r.matches("\\.+") ? r.replace('.', '_') : r;
    }
}

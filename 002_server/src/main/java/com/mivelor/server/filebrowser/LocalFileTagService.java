/*
 * Stores user tags on local files and directories in the local_file_tags table, keyed by root_id,
 * a computed file identity and tag_name. addTags and removeTags validate the whole batch first,
 * then handle each path on its own and report a per-path status map instead of failing the batch.
 * listTags walks a directory and calls tagsFor on each entry, which looks rows up by the same root
 * and identity the writers computed. syncPathsAfterMove recomputes the identity at each new
 * location and rewrites the stored path of matching rows, so it finds only rows whose identity
 * survived the move.
 */
package com.mivelor.server.filebrowser;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 本地磁盘文件标签：表 local_file_tags，身份优先取文件的 POSIX (dev,ino)；
 * 移动后可通过 syncPathsAfterMove 同步路径。
 */
@Service
public class LocalFileTagService {

    private static final Logger log = LoggerFactory.getLogger(LocalFileTagService.class);

    /**
     * Every tag read and write runs through this template; the service holds no other state.
     */
    private final JdbcTemplate jdbcTemplate;

    /** 批量打/移上限。 */
    static final int MAX_BATCH_FILES = 500;
    /**
     * Up to 20 tags per request, so one addTags call with 500 files can issue up to 10,000
     * upserts.
     */
    static final int MAX_BATCH_TAGS = 20;
    /** tag_name 长度上限。 */
    static final int MAX_TAG_NAME_LEN = 64;
    /** reason 长度上限。 */
    static final int MAX_REASON_LEN = 500;

    public LocalFileTagService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** 稳定文件身份键：unix:dev:ino（POSIX）；拿不到降级（文件路径+size+mtime）。 */
    public static String fileIdentity(Path p) {
        // ino 为 0 视为无效身份，走兜底。
        try {
            // These attributes exist only where the unix attribute view is supported; elsewhere
            // getAttribute throws and the fallbacks below apply. Example: dev 2049 and ino 131
            // give identity "2049:131", which stays the same after a rename on the same device.
            Object dev = Files.getAttribute(p, "unix:dev");
            Object ino = Files.getAttribute(p, "unix:ino");
            // The Long cast and the zero check send a non-Long or zero inode to the fallbacks as
            // well, since a failed cast is caught.
            if (dev != null && ino != null && ((Long) ino) != 0L) return dev + ":" + ino;
        } catch (Exception e) { /* 属性不可用 -> 退化兜底 */ }
        // 无真实 (dev,ino) 时退化为 size:mtime:路径 兜底。
        try {
            BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
            // Both fallback forms embed the path, so unlike dev:ino they change whenever the file
            // moves. The "f:" form also changes when the size or modification time changes.
            return "f:" + attrs.size() + ":" + attrs.lastModifiedTime().toMillis() + ":" + p;
        } catch (Exception e) { return "p:" + p; }
    }

    /** 所属沙箱根路径串。 */
    public static String rootIdOf(Path canonical) {
        Path root = LocalPathGuard.rootOf(canonical);
        // Null when LocalPathGuard.rootOf gives no root; callers then pass that null as root_id in
        // their queries.
        return root != null ? root.toString() : null;
    }

    /**
     * 校验批量打/移标签请求：文件/标签数量上限 + 标签名/理由长度与控制字符。
     * 非法参数直接抛 IllegalArgumentException。
     */
    static void validateTagBatch(List<String> rawPaths, List<String> tags, String reason) {
        // Checks run in order and the first failure throws. Example: 501 paths fail with "too many
        // files in one batch: 501 > 500". A null or empty tags list passes, and removeTags treats
        // that as "remove all".
        if (rawPaths == null || rawPaths.isEmpty()) throw new IllegalArgumentException("files required");
        if (rawPaths.size() > MAX_BATCH_FILES)
            throw new IllegalArgumentException("too many files in one batch: " + rawPaths.size() + " > " + MAX_BATCH_FILES);
        if (tags != null && tags.size() > MAX_BATCH_TAGS)
            throw new IllegalArgumentException("too many tags in one batch: " + tags.size() + " > " + MAX_BATCH_TAGS);
        if (tags != null) {
            for (String t : tags) {
                if (t == null || t.isBlank()) throw new IllegalArgumentException("tag name required");
                if (t.length() > MAX_TAG_NAME_LEN)
                    throw new IllegalArgumentException("tag name too long (>" + MAX_TAG_NAME_LEN + "): " + t);
                // isISOControl rejects U+0000–U+001F and U+007F–U+009F, so a tab or newline inside
                // a tag name fails.
                if (t.chars().anyMatch(Character::isISOControl))
                    throw new IllegalArgumentException("tag name contains control characters");
            }
        }
        if (reason != null && reason.length() > MAX_REASON_LEN)
            throw new IllegalArgumentException("reason too long (>" + MAX_REASON_LEN + ")");
    }

    /**
     * 批量打标签：每个文件 × 每个标签一行，已存在则更新（UPSERT）。
     * @param source 标签来源
     */
    public List<Map<String, Object>> addTags(List<String> rawPaths, List<String> tags, String color, String reason, String source) {
        // Validation errors escape before any row is written; errors on individual paths later are
        // caught and reported per path.
        validateTagBatch(rawPaths, tags, reason);
        List<Map<String, Object>> results = new ArrayList<>();
        for (String raw : rawPaths) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("path", raw);
            try {
                Path p = LocalPathGuard.canonicalize(raw);
                // Directories are accepted as well as regular files; a path that is neither is
                // reported as skipped.
                if (!Files.isRegularFile(p) && !Files.isDirectory(p)) {
                    r.put("status", "skipped"); r.put("detail", "not an existing file: " + p);
                    results.add(r); continue;
                }
                String rootId = rootIdOf(p);
                String identity = fileIdentity(p);
                for (String tag : tags) {
                    // The conflict key is (root_id, file_identity, tag_name), so re-tagging keeps
                    // one row per tag. path and updated_at are overwritten, created_at keeps its
                    // first value, and COALESCE keeps the stored color or reason when the new one
                    // is null.
                    jdbcTemplate.update("""
                        INSERT INTO local_file_tags (root_id, file_identity, path, tag_name, color, reason, source, created_at, updated_at)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT(root_id, file_identity, tag_name)
                        DO UPDATE SET path = excluded.path, color = COALESCE(excluded.color, local_file_tags.color),
                                      reason = COALESCE(excluded.reason, local_file_tags.reason), updated_at = excluded.updated_at
                        """,
                        rootId, identity, p.toString(), tag, color, reason, source,
                        System.currentTimeMillis(), System.currentTimeMillis());
                }
                r.put("status", "tagged"); r.put("identity", identity); r.put("tags", tags);
                results.add(r);
            } catch (Exception e) {
                r.put("status", "failed"); r.put("detail", e.getMessage());
                results.add(r);
            }
        }
        return results;
    }

    /** 批量移标签：按标签名移除；tags 为空则移除该文件全部标签。 */
    public List<Map<String, Object>> removeTags(List<String> rawPaths, List<String> tags) {
        validateTagBatch(rawPaths, tags, null);
        List<Map<String, Object>> results = new ArrayList<>();
        for (String raw : rawPaths) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("path", raw);
            try {
                // Unlike addTags, the path is not checked for existence, so the delete uses
                // whatever identity fileIdentity derives for it.
                Path p = LocalPathGuard.canonicalize(raw);
                String rootId = rootIdOf(p);
                String identity = fileIdentity(p);
                int n;
                // A null or empty tags list deletes every row of the file; otherwise each tag name
                // gets its own delete. n sums the deleted rows, and the status is "removed" even
                // when n is 0.
                if (tags == null || tags.isEmpty()) {
                    n = jdbcTemplate.update("DELETE FROM local_file_tags WHERE root_id = ? AND file_identity = ?",
                            rootId, identity);
                } else {
                    n = 0;
                    for (String tag : tags) {
                        n += jdbcTemplate.update("DELETE FROM local_file_tags WHERE root_id = ? AND file_identity = ? AND tag_name = ?",
                                rootId, identity, tag);
                    }
                }
                r.put("status", "removed"); r.put("removed", n);
                results.add(r);
            } catch (Exception e) {
                r.put("status", "failed"); r.put("detail", e.getMessage());
                results.add(r);
            }
        }
        return results;
    }

    /** 列出指定目录下所有带标签的文件和子目录。 */
    public List<Map<String, Object>> listTags(String rootId, String parentPath, boolean recursive) throws Exception {
        Path dir = LocalPathGuard.canonicalize(parentPath != null && !parentPath.isBlank() ? rootId + "/" + parentPath : rootId);
        if (!Files.isDirectory(dir)) throw new IllegalArgumentException("not a directory: " + dir);
        List<Map<String, Object>> out = new ArrayList<>();
        // With maxDepth 1, walkFileTree hands child directories to visitFile instead of
        // preVisitDirectory, so they are still looked up; depth 6 goes further down.
        final int depth = recursive ? 6 : 1;
        Files.walkFileTree(dir, Set.of(), depth, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // The 500-entry cap is checked only in visitFile, before each lookup.
                if (out.size() >= MAX_BATCH_FILES) return FileVisitResult.TERMINATE;
                Map<String, Object> tags = tagsFor(file);
                if (tags != null) out.add(tags);
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                // The starting directory itself is left out; only entries beneath it are reported.
                if (!d.equals(dir)) {
                    Map<String, Object> tags = tagsFor(d);
                    if (tags != null) out.add(tags);
                }
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) { return FileVisitResult.CONTINUE; }
        });
        return out;
    }

    /**
     * Runs one query per path and returns null when the path has no rows or the lookup fails, so
     * callers add only tagged paths. Rows come back sorted by tag_name and are renamed to
     * name/color/reason/source; updated_at is selected but not copied.
     */
    public Map<String, Object> tagsFor(Path p) {
        try {
            String rootId = rootIdOf(p);
            String identity = fileIdentity(p);
            List<Map<String, Object>> tags = jdbcTemplate.queryForList(
                    "SELECT tag_name, color, reason, source, updated_at FROM local_file_tags WHERE root_id = ? AND file_identity = ? ORDER BY tag_name",
                    rootId, identity);
            if (tags.isEmpty()) return null;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("path", p.toString());
            m.put("identity", identity);
            List<Map<String, Object>> normalized = new ArrayList<>();
            for (Map<String, Object> t : tags) {
                Map<String, Object> n = new LinkedHashMap<>();
                n.put("name", t.get("tag_name"));
                n.put("color", t.get("color"));
                n.put("reason", t.get("reason"));
                n.put("source", t.get("source"));
                normalized.add(n);
            }
            m.put("tags", normalized);
            return m;
        } catch (Exception e) {
            log.debug("[LocalFileTagService] tagsFor {} failed: {}", p, e.getMessage());
            return null;
        }
    }

    /**
     * 移动后路径同步：对每项的 newPath 重算文件身份，更新同身份标签行的 path。
     */
    public void syncPathsAfterMove(List<Map<String, String>> moves) {
        // Entries without a "newPath" key are skipped below.
        if (moves == null || moves.isEmpty()) return;
        int updated = 0;
        for (Map<String, String> m : moves) {
            String newPath = m.get("newPath");
            if (newPath == null) continue;
            try {
                Path p = LocalPathGuard.canonicalize(newPath);
                String identity = fileIdentity(p);
                // The update matches on file_identity alone, across all roots, and counts every
                // row it changes. A failure on one entry is logged at debug and the remaining
                // entries still run.
                updated += jdbcTemplate.update("UPDATE local_file_tags SET path = ?, updated_at = ? WHERE file_identity = ?",
                        p.toString(), System.currentTimeMillis(), identity);
            } catch (Exception e) {
                log.debug("[LocalFileTagService] sync path {} failed: {}", newPath, e.getMessage());
            }
        }
        // Only a non-zero total is logged at info.
        if (updated > 0) log.info("[LocalFileTagService] synced {} tag rows to new locations", updated);
    }
}

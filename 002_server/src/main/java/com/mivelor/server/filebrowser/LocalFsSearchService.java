/*
 * Searches a local directory tree for entries whose names contain a query, ignoring case, and
 * streams the matches to a sink supplied by the caller. searchStream registers a cancel flag in
 * the shared running map, starts a virtual thread that walks the tree, and returns the id at once.
 * cancel flips that flag, and the walk reads it at each visited entry. Matches collect in a reused
 * buffer that is flushed every 50 entries and again at the end, after which onDone reports whether
 * the walk finished, stopped early or threw.
 */
package com.mivelor.server.filebrowser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本机文件名搜索：在 root/basePath 下递归按名称（不区分大小写的子串）匹配，
 * 结果分批推给 sink，可按 searchId 取消。
 */
@Service
public class LocalFsSearchService {

    private static final Logger log = LoggerFactory.getLogger(LocalFsSearchService.class);
    /**
     * Number of matches sent per onBatch call: with 120 matches the sink gets batches of 50, 50
     * and 20.
     */
    private static final int BATCH_SIZE = 50;
    /** 单次搜索的时间上限（SSE 自身 60 秒超时）。 */
    private static final long TIME_BUDGET_MS = 55_000L;

    /**
     * Cancel flags of searches whose thread is still running, keyed by searchId. An entry is
     * removed when its thread ends, so a later cancel for that id returns false.
     */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    /** clientId/sequence 由调用方回显用；scope 为 "folder" 时只搜 basePath 之下。 */
    public record SearchRequest(String clientId, int sequence, String rootId, String basePath, String query,
                                String scope, int maxResults, boolean showHidden) {
    }

    /** 一条命中：path 相对 root。 */
    public record SearchEntry(String path, String parentPath, String name, String entryType,
                              Long sizeBytes, long updatedAtMs) {
    }

    /** state：completed / cancelled / failed；partial 时 reason 说明原因。 */
    public record SearchResult(String searchId, String state, int totalFound, boolean partial,
                               String reason, int deniedCount, long elapsedMs) {
    }

    public interface SearchSink {
        void onBatch(List<SearchEntry> batch);

        void onDone(SearchResult result);
    }

    /** 启动搜索并立即返回 searchId；搜索在后台线程进行。 */
    public String searchStream(SearchRequest request, SearchSink sink) {
        String searchId = UUID.randomUUID().toString();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // The flag is registered before the thread starts, so a cancel call made right after
        // searchStream returns already finds it.
        running.put(searchId, cancelled);
        Thread.ofVirtual().name("local-search-" + searchId).start(() -> {
            try {
                run(searchId, request, sink, cancelled);
            } finally {
                // Removing the entry in finally drops it even when run or the sink throws.
                running.remove(searchId);
            }
        });
        return searchId;
    }

    /** 取消正在进行的搜索；未知或已结束的 id 返回 false。 */
    public boolean cancel(String searchId) {
        // A null id is answered with false instead of being passed to the map lookup.
        AtomicBoolean flag = searchId == null ? null : running.get(searchId);
        if (flag == null) return false;
        flag.set(true);
        return true;
    }

    private void run(String searchId, SearchRequest request, SearchSink sink, AtomicBoolean cancelled) {
        long start = System.currentTimeMillis();
        // A null or blank query becomes the empty needle, which the check inside the try turns
        // into a "failed" result with reason "query required".
        String needle = request.query() == null ? "" : request.query().trim().toLowerCase(Locale.ROOT);
        // A maxResults of zero or less still allows one match.
        int max = Math.max(1, request.maxResults());
        List<SearchEntry> batch = new ArrayList<>();
        // These are one-element arrays because the anonymous visitor can only capture effectively
        // final locals but must update the counters.
        int[] found = {0};
        int[] denied = {0};
        // Holds the reason the walk stopped early: "cancelled", "timeout" or "max_results". It
        // stays null when the whole tree was walked.
        String[] stop = {null};
        try {
            if (needle.isEmpty()) throw new IllegalArgumentException("query required");
            String rootId = request.rootId();
            Path root = LocalPathGuard.canonicalize(rootId);
            // A base path is used only for scope "folder". Any other scope, or a null basePath,
            // searches the whole root.
            String base = !"folder".equals(request.scope()) || request.basePath() == null ? "" : request.basePath();
            Path start0 = base.isBlank() ? root : LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(rootId, base));
            // Rejects a base path that canonicalizes to a place outside the root, for example one
            // that climbs out through "..".
            if (!start0.startsWith(root)) throw new IllegalArgumentException("basePath outside root: " + base);
            Files.walkFileTree(start0, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The start directory is always entered, even when its own name begins with a
                    // dot. A hidden subdirectory is skipped together with everything under it.
                    if (!dir.equals(start0) && skip(dir)) return FileVisitResult.SKIP_SUBTREE;
                    return visit(dir, attrs);
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (skip(file)) return FileVisitResult.CONTINUE;
                    return visit(file, attrs);
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // Only access denials are counted, but every failure lets the walk go on.
                    if (exc instanceof AccessDeniedException) denied[0]++;
                    return FileVisitResult.CONTINUE;
                }

                private boolean skip(Path p) {
                    return !request.showHidden() && p.getFileName() != null
                            && p.getFileName().toString().startsWith(".");
                }

                private FileVisitResult visit(Path p, BasicFileAttributes attrs) {
                    // Cancellation and the time budget are checked on every visited entry,
                    // matching or not, so a long walk with few matches still stops promptly.
                    if (cancelled.get()) {
                        stop[0] = "cancelled";
                        return FileVisitResult.TERMINATE;
                    }
                    if (System.currentTimeMillis() - start > TIME_BUDGET_MS) {
                        stop[0] = "timeout";
                        return FileVisitResult.TERMINATE;
                    }
                    // The start directory itself is never reported, and neither is a path without
                    // a file name, such as a filesystem root.
                    if (p.equals(start0) || p.getFileName() == null) return FileVisitResult.CONTINUE;
                    String name = p.getFileName().toString();
                    if (name.toLowerCase(Locale.ROOT).contains(needle)) {
                        // The result path is relative to the root and uses forward slashes. For
                        // "docs/a.txt" the parent is "docs"; for "a.txt" it is the empty string.
                        String rel = LocalFsSourceAdapter.relativeUnderRoot(rootId, p.toString()).replace('\\', '/');
                        int slash = rel.lastIndexOf('/');
                        boolean dir = attrs.isDirectory();
                        batch.add(new SearchEntry(rel, slash < 0 ? "" : rel.substring(0, slash), name,
                                dir ? "directory" : "file", dir ? null : attrs.size(),
                                attrs.lastModifiedTime().toMillis()));
                        found[0]++;
                        // Flushing here keeps at most 50 entries buffered while the walk
                        // continues.
                        if (batch.size() >= BATCH_SIZE) flush(batch, sink);
                        // Reaching max ends the walk and marks the result partial with reason
                        // "max_results".
                        if (found[0] >= max) {
                            stop[0] = "max_results";
                            return FileVisitResult.TERMINATE;
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            flush(batch, sink);
            // A timeout or max_results stop still reports state "completed", with partial set to
            // true and the reason filled in.
            String state = "cancelled".equals(stop[0]) ? "cancelled" : "completed";
            sink.onDone(new SearchResult(searchId, state, found[0], stop[0] != null, stop[0], denied[0],
                    System.currentTimeMillis() - start));
        } catch (Exception e) {
            log.debug("local search {} failed: {}", searchId, e.getMessage());
            // Matches found before the failure are delivered before the failed result.
            flush(batch, sink);
            sink.onDone(new SearchResult(searchId, "failed", found[0], true, e.getMessage(), denied[0],
                    System.currentTimeMillis() - start));
        }
    }

    private static void flush(List<SearchEntry> batch, SearchSink sink) {
        if (batch.isEmpty()) return;
        // The sink gets a copy because the buffer is cleared and refilled after this call.
        sink.onBatch(List.copyOf(batch));
        batch.clear();
    }
}

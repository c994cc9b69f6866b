/*
 * Downloads every object under a bucket prefix into a folder named after the prefix's last
 * segment, beneath a caller-given absolute directory, and can also download a single object to a
 * given file path. preview and create check the target directory and prefix, then page through the
 * whole listing with listAll. If create is unconfirmed and over the count or byte threshold, it
 * returns an unregistered preview; otherwise it stores a TaskState in the tasks map and starts a
 * runner thread. runTask hands each key to a six-thread pool that calls downloadOne, waits on a
 * latch, then sets the final status. Callers poll get and raise a cancel flag through cancel, and
 * each file is streamed into a .part sibling and then atomically moved into place.
 */
package com.mivelor.server.service;

import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageModels;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * OSS 文件夹"复制到本地"：把 connection→bucket→folder 这一级选中的文件夹整树下载到目标目录。
 *
 * - 不过 query 引擎（直接走 listRawObjects / getObjectStream）
 * - 列表分页 + 6 worker 并发 + stream→tmp→atomic move 落盘
 * - 进度查询：内存状态 + 异步任务轮询
 * - 静默跳过同 size 已存在文件
 *
 * !!重要边界!!：
 *   - 这是**桌面产品**能力；服务器形态下"本地"指 server 机器。
 *   - 超过阈值时启动前需要用户确认（已知对象数 / 总大小）。
 *   - 失败的对象会删除其 .part 临时文件。
 */
@Service
public class OssFolderDownloadService {

    private static final Logger log = LoggerFactory.getLogger(OssFolderDownloadService.class);

    /** 二次确认阈值：对象数 > 该值 或 总字节 > 该值 → 未确认时不开始下载。 */
    public static final long CONFIRM_OBJECT_COUNT = 5000L;
    /**
     * This is 1,073,741,824 bytes; the check uses strict greater-than, so exactly this many bytes
     * needs no confirmation.
     */
    public static final long CONFIRM_TOTAL_BYTES = 1024L * 1024L * 1024L; // 1 GB

    /**
     * Number of worker threads, and therefore the most objects downloaded at the same time across
     * all tasks.
     */
    private static final int DOWNLOAD_CONCURRENCY = 6;
    /**
     * Requested page size per listRawObjects call; a folder of 2,500 files takes three requests at
     * full pages.
     */
    private static final int LIST_PAGE_SIZE = 1000;

    private final ConnectionService connectionService;
    /**
     * Started tasks keyed by their UUID string; get and cancel look them up here, and preview
     * results are never stored.
     */
    private final Map<String, TaskState> tasks = new ConcurrentHashMap<>();
    /**
     * Daemon threads, so the pool does not keep the JVM alive; every worker carries the same
     * thread name.
     */
    private final ExecutorService downloadPool = Executors.newFixedThreadPool(DOWNLOAD_CONCURRENCY, r -> {
        Thread t = new Thread(r, "oss-folder-download");
        t.setDaemon(true);
        return t;
    });

    public OssFolderDownloadService(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /** 一条下载失败记录；key 是源对象 key，error 是错误信息。 */
    public record FailedItem(String key, String error) {}

    /** 下载任务状态。 */
    public static final class TaskState {
        /**
         * Null for preview results, which never enter the tasks map.
         */
        public final String id;
        public final String bucket;
        public final String prefix;
        public final String targetDir;
        /** RUNNING / DONE / PARTIAL / CANCELLED / FAILED */
        public volatile String status = "RUNNING";
        /**
         * totalCount and totalBytes are filled from the listing before the runner thread starts.
         */
        public volatile long totalCount;
        public volatile long totalBytes;
        /**
         * Counts keys that were downloaded, skipped or failed; jobs that short-circuit on
         * cancellation never count, so a cancelled task can end below totalCount.
         */
        public final AtomicLong doneCount = new AtomicLong();
        /**
         * Adds the listed size of each downloaded or skipped object, not the number of bytes
         * actually copied.
         */
        public final AtomicLong bytesDone = new AtomicLong();
        public final AtomicLong skippedCount = new AtomicLong();
        /**
         * The key a worker most recently started; with six workers it names just one of the
         * objects in flight.
         */
        public volatile String currentKey;
        // synchronizedList：worker pool 并发写，读方可能同时读取。
        public final List<FailedItem> failed = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set only by cancel while the status is RUNNING; read by the submit loop and by each
         * worker before it starts.
         */
        public volatile boolean cancelRequested;
        public volatile String error;
        TaskState(String id, String bucket, String prefix, String targetDir) {
            this.id = id;
            this.bucket = bucket;
            this.prefix = prefix;
            this.targetDir = targetDir;
        }
    }

    /** 启动结果：含 task 句柄 + 是否需要二次确认。 */
    public record CreateResult(TaskState task, boolean needsConfirmation) {}

    /**
     * 预览：只 list 不下载，返回总对象数 + 总字节。
     * 用户确认后再调 create(..., confirm=true)。
     */
    public CreateResult preview(String connectionId, String bucket, String prefix, String targetDir) {
        requireSafeAbsoluteDir(targetDir);
        // The prefix is split on both slash kinds, and any ".." segment, drive-letter segment such
        // as "C:", or segment starting with "~" is rejected; "a/../b" fails while "a/b" passes.
        if (prefix != null && Arrays.stream(prefix.split("[/\\\\]"))
                .anyMatch(s -> "..".equals(s) || s.matches("^[a-zA-Z]:$") || s.startsWith("~"))) {
            throw new SecurityException("prefix path traversal not allowed");
        }
        if (prefix == null) prefix = "";
        // "my/folder" becomes "my/folder/", so the listing cannot match siblings such as
        // "my/folder2/"; a null or empty prefix lists the whole bucket.
        if (!prefix.isEmpty() && !prefix.endsWith("/")) prefix = prefix + "/";
        ObjectStorageClient client = connectionService.getObjectStorageClient(connectionId);
        // 列一次但不下：和 create 用同一份 listAll 实现。
        List<String> keys = new ArrayList<>();
        // Passing null for sizes skips recording per-object sizes, since a preview never
        // downloads.
        long totalBytes = listAll(client, bucket, prefix, keys, null);
        // The result has a null id and is not registered, so it cannot be polled or cancelled;
        // needsConfirmation is always true here.
        TaskState p = new TaskState(null, bucket, prefix, targetDir);
        p.totalCount = keys.size();
        p.totalBytes = totalBytes;
        return new CreateResult(p, true);
    }

    /**
     * 全量列出 prefix 下所有对象到 keys 列表（可选同步记录每个对象 size 到 sizes）。
     * preview 和 create 共用。
     * 返回总字节数（累加 keys 时同步计算）。
     */
    private long listAll(ObjectStorageClient client, String bucket, String prefix,
                         List<String> keys, List<long[]> sizes) {
        long totalBytes = 0L;
        String marker = null;
        do {
            ObjectStorageModels.ListObjectsResult page =
                    client.listRawObjects(bucket, prefix, marker, LIST_PAGE_SIZE);
            for (ObjectStorageModels.ObjectSummary s : page.getObjects()) {
                // Keys ending in "/" are folder placeholder objects; they are skipped and add
                // nothing to the count or the byte total.
                if (s.getKey().endsWith("/")) continue;
                keys.add(s.getKey());
                totalBytes += s.getSizeBytes();
                // One single-element array per kept key, so sizes.get(i) always pairs with
                // keys.get(i).
                if (sizes != null) sizes.add(new long[] { s.getSizeBytes() });
            }
            marker = page.getNextMarker();
            // 截断但没 nextMarker 时无法继续翻页，停止列举
            if (page.isTruncated() && (marker == null || marker.isEmpty())) {
                log.warn("[OssFolderDownload] 列表被截断但无 nextMarker（桶 {} 前缀 {}），结果可能不完整", bucket, prefix);
                break;
            }
            // Checked after each whole page; with full pages of 1,000 files the exception comes
            // after page 501, at 501,000 keys.
            if (keys.size() > 500_000) {
                throw new IllegalStateException("folder listing exceeds 500k objects（预算上限，防请求线程被巨桶拖死）");
            }
        } while (marker != null && !marker.isEmpty());
        return totalBytes;
    }

    /**
     * 启动下载：先 list 一遍写进 totalCount/totalBytes，再异步 6 worker 拉对象。
     * 已存在同 size 静默跳过；不同 size 直接覆盖（stream + 原子 rename）。
     *
     * 未确认且超过阈值时不启动，返回 needsConfirmation=true 的预览结果。
     *
     * @param prefix 文件夹前缀，比如 {@code my/folder/}（不带尾斜杠也允许，会自动补）
     * @param targetDir 目标父目录绝对路径
     */
    public CreateResult create(String connectionId, String bucket, String prefix, String targetDir, boolean confirm) {
        requireSafeAbsoluteDir(targetDir);
        // 和 preview 同样的 prefix 遍历防护，无论 confirm 与否都生效。
        if (prefix != null && Arrays.stream(prefix.split("[/\\\\]"))
                .anyMatch(s -> "..".equals(s) || s.matches("^[a-zA-Z]:$") || s.startsWith("~"))) {
            throw new SecurityException("prefix path traversal not allowed");
        }
        if (connectionId == null || connectionId.isBlank()) {
            throw new IllegalArgumentException("connectionId 不能为空");
        }
        // Unlike preview, create also requires the id to name an object-storage connection before
        // any client is fetched.
        if (!connectionService.isObjectStorageConnection(connectionId)) {
            throw new IllegalArgumentException("connectionId " + connectionId + " 不是 OSS 数据源连接");
        }
        if (prefix == null) prefix = "";
        if (!prefix.isEmpty() && !prefix.endsWith("/")) prefix = prefix + "/";

        ObjectStorageClient client = connectionService.getObjectStorageClient(connectionId);
        // list 阶段也用本服务的 listAll，和 preview 同一份实现
        List<long[]> sizes = new ArrayList<>(); // [size]; index correlates with keys list
        List<String> keys = new ArrayList<>();
        long totalBytes = listAll(client, bucket, prefix, keys, sizes);

        // 二次确认：超过阈值（对象数 > 5000 或 总字节 > 1 GB）且未确认，返回不开始的 TaskState。
        boolean needsConfirmation = !confirm && (keys.size() > CONFIRM_OBJECT_COUNT || totalBytes > CONFIRM_TOTAL_BYTES);
        if (needsConfirmation) {
            TaskState preview = new TaskState(null, bucket, prefix, targetDir);
            preview.totalCount = keys.size();
            preview.totalBytes = totalBytes;
            return new CreateResult(preview, true);
        }

        // The task is registered before the runner starts, so get can find it as soon as create
        // returns.
        TaskState task = new TaskState(UUID.randomUUID().toString(), bucket, prefix, targetDir);
        task.totalCount = keys.size();
        task.totalBytes = totalBytes;
        tasks.put(task.id, task);

        // 一条异步任务线程下载；worker pool 只发单对象下载。total 已在 list 阶段累加。
        Thread runner = new Thread(() -> runTask(task, client, keys, sizes), "oss-folder-download-runner");
        runner.setDaemon(true);
        runner.start();
        log.info("[OssFolderDownload] task {} started: {} objects, {} bytes → {}",
                task.id, keys.size(), totalBytes, targetDir);
        return new CreateResult(task, false);
    }

    /**
     * Returns null for unknown ids, including the null id of a preview.
     */
    public TaskState get(String taskId) { return tasks.get(taskId); }

    public TaskState cancel(String taskId) {
        TaskState t = tasks.get(taskId);
        // Only a RUNNING task is flagged; finished tasks are returned unchanged, and downloads
        // already in progress still run to completion.
        if (t != null && "RUNNING".equals(t.status)) {
            t.cancelRequested = true;
        }
        return t;
    }

    /** 文件夹名从 prefix 末段提取（my/folder/ → folder）。 */
    static String folderNameOf(String prefix) {
        // "my/folder/" gives "folder" and "folder" gives "folder"; an empty prefix gives "", and
        // resolving "" leaves the target directory itself as the root.
        String p = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        int idx = p.lastIndexOf('/');
        return idx >= 0 ? p.substring(idx + 1) : p;
    }

    /**
     * 防用户传"../../../etc"或相对路径。要求绝对路径且不含 .. 段。
     * 不依赖 normalize 后比对，单一拒绝清单更可控。
     */
    static void requireSafeAbsoluteDir(String userPath) {
        if (userPath == null || userPath.isBlank()) {
            throw new SecurityException("targetDir required");
        }
        Path raw;
        try {
            // Paths.get parses with the platform's rules, so what counts as absolute differs
            // between Windows and Unix-like systems.
            raw = Paths.get(userPath);
        } catch (InvalidPathException e) {
            // Paths.get 对格式错误的路径抛此异常；转换为 SecurityException
            throw new SecurityException("invalid path: " + e.getMessage());
        }
        if (!raw.isAbsolute()) {
            throw new SecurityException("absolute path required");
        }
        // 任一层有 .. 段直接拒绝
        for (Path seg : raw) {
            if ("..".equals(seg.toString())) {
                throw new SecurityException("path traversal not allowed");
            }
        }
    }

    private void runTask(TaskState task, ObjectStorageClient client, List<String> keys, List<long[]> sizes) {
        Path root;
        try {
            // The download root is targetDir joined with the prefix's last segment; if it cannot
            // be created, the task ends FAILED and nothing is downloaded.
            root = Paths.get(task.targetDir).resolve(folderNameOf(task.prefix));
            Files.createDirectories(root);
        } catch (Exception e) {
            task.status = "FAILED";
            task.error = "目标目录不可用: " + e.getMessage();
            return;
        }

        // 任务级 latch：所有 worker 完成（或被取消）才能标终态；提交线程不阻塞，
        // 每次循环都检查 cancelRequested。
        CountDownLatch latch = new CountDownLatch(keys.size());
        int submitted = 0;
        // Submission stops at the first iteration that sees the cancel flag.
        for (int i = 0; i < keys.size() && !task.cancelRequested; i++) {
            final String key = keys.get(i);
            final long size = sizes.get(i)[0];
            downloadPool.submit(() -> {
                try {
                    // 已入队的 job 在 worker 入口再看一眼取消标志，命中时快速短路。
                    if (task.cancelRequested) return;
                    downloadOne(task, client, root, key, size);
                } catch (Throwable e) {
                    // 兜底: 不论是 RuntimeException 还是 Error，吞掉后只记进失败列表
                    task.failed.add(new FailedItem(key, e.getMessage()));
                    task.doneCount.incrementAndGet();
                    log.warn("[OssFolderDownload] {} 逃逸异常计入失败: {}", key, e.getMessage());
                } finally {
                    // Counting down in finally means each submitted job releases the latch exactly
                    // once, whether it completes, short-circuits or throws.
                    latch.countDown();
                }
            });
            submitted++;
        }
        // 没入队的 job 对 latch 而言也要补足，否则 await 会永远卡死
        for (int i = submitted; i < keys.size(); i++) latch.countDown();

        // If the runner is interrupted, the status is set right away even though pool workers may
        // still be running.
        try { latch.await(); } catch (InterruptedException ie) {
            // 恢复中断标志，随后照常标记终态
            Thread.currentThread().interrupt();
        }
        // Cancellation takes precedence over failures; PARTIAL covers any failed entry, including
        // keys rejected for their path.
        if (task.cancelRequested) task.status = "CANCELLED";
        else task.status = task.failed.isEmpty() ? "DONE" : "PARTIAL";
        log.info("[OssFolderDownload] task {} finished: status={} done={}/{} skipped={} failed={}",
                task.id, task.status, task.doneCount.get(), task.totalCount,
                task.skippedCount.get(), task.failed.size());
    }

    private void downloadOne(TaskState task, ObjectStorageClient client, Path root, String key, long size) {
        task.currentKey = key;
        // Relies on the key starting with task.prefix: prefix "my/folder/" and key
        // "my/folder/sub/a.csv" give "sub/a.csv", which keeps its subdirectory.
        String rel = key.substring(task.prefix.length()); // 去掉 prefix 得到子路径（含子目录）
        // 拒绝含反斜杠的子路径：Windows 上反斜杠会被当作目录分隔符，路径可能被归并。
        if (rel.contains("\\")) {
            task.failed.add(new FailedItem(key, "backslash in key unsupported (path aliasing on Windows)"));
            task.doneCount.incrementAndGet();
            log.warn("[OssFolderDownload] 拒绝反斜杠对象键（win 归并风险）: {}", key);
            return;
        }
        // 防 key 里预埋 ..：normalize 后看是否仍位于 root 之下。
        Path normRoot = root.toAbsolutePath().normalize();
        // A key remainder such as "../x", or an absolute one such as "/etc/x", resolves outside
        // normRoot and is rejected here.
        Path target = normRoot.resolve(rel).normalize();
        if (!target.startsWith(normRoot)) {
            task.failed.add(new FailedItem(key, "illegal key path (escapes target directory)"));
            task.doneCount.incrementAndGet();
            log.warn("[OssFolderDownload] 拒绝路径穿越对象键: {}", key);
            return;
        }
        // normalize 不解符号链接——若目标目录中已有 symlink 指向 targetDir 之外，
        // 上面的 startsWith 检查会按字面路径放行；这里解符号链接后再比较。
        if (escapesViaSymlink(normRoot, target)) {
            task.failed.add(new FailedItem(key, "illegal key path (symlink escapes target directory)"));
            task.doneCount.incrementAndGet();
            log.warn("[OssFolderDownload] 拒绝符号链接越界对象键: {}", key);
            return;
        }
        Path tmp = null;
        try {
            // 已存在 + size 相等 → skip
            if (Files.exists(target) && Files.size(target) == size) {
                task.skippedCount.incrementAndGet();
                task.doneCount.incrementAndGet();
                task.bytesDone.addAndGet(size);
                return;
            }
            // Creates the subdirectories taken from the key, for example root/sub for "sub/a.csv".
            Files.createDirectories(target.getParent());
            // The temporary name is the file name plus the first 8 characters of the task id plus
            // ".part", so two tasks writing the same target use different temporary files.
            tmp = target.resolveSibling(target.getFileName() + "." + task.id.substring(0, 8) + ".part");
            // The stream is closed by try-with-resources before the move, so the temporary file is
            // complete when it is renamed.
            try (InputStream in = client.getObjectStream(task.bucket, key, null, null)) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            // With ATOMIC_MOVE, a file system that cannot rename atomically throws
            // AtomicMoveNotSupportedException, which the catch below records as a failure for this
            // key.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            task.doneCount.incrementAndGet();
            task.bytesDone.addAndGet(size);
        } catch (Exception e) {
            // worker 吞异常一条标记即可，其他对象继续；用户能在 failed 列表里挑出来单独重试
            task.failed.add(new FailedItem(key, e.getMessage()));
            task.doneCount.incrementAndGet();
            // 删除残留 .part；删除失败时吞掉异常不阻塞主流程。
            try { if (tmp != null) Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            log.warn("[OssFolderDownload] {} failed: {}", key, e.getMessage());
        }
    }

    /**
     * 单对象下载到本地绝对路径。
     *
     * 复用 streaming + atomic move 写法保证目标位置不留半截文件。
     *
     * <p>注意：这里 targetPath 用 {@link #requireSafeAbsoluteDir} 共用同一份防护（绝对路径 + ..段拒绝）。</p>
     */
    public Map<String, Object> downloadSingleObject(String connectionId, String bucket, String key, String targetPath) {
        requireSafeAbsoluteDir(targetPath);
        if (connectionId == null || connectionId.isBlank()) {
            throw new IllegalArgumentException("connectionId 不能为空");
        }
        if (!connectionService.isObjectStorageConnection(connectionId)) {
            throw new IllegalArgumentException("connectionId " + connectionId + " 不是 OSS 数据源连接");
        }
        ObjectStorageClient client = connectionService.getObjectStorageClient(connectionId);
        // targetPath is the destination file itself, not a directory; there is no same-size skip,
        // so an existing file is always replaced.
        Path target = Paths.get(targetPath);
        Path tmp = null;
        try {
            if (target.getParent() != null) Files.createDirectories(target.getParent());
            tmp = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID().toString().substring(0, 8) + ".part");
            long size;
            try (InputStream in = client.getObjectStream(bucket, key, null, null)) {
                // The size reported is the byte count Files.copy actually wrote, not a listed
                // size.
                size = Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return Map.of("path", target.toString(), "bytes", size);
        } catch (Exception e) {
            // 失败时删除半截 .part，和 downloadOne 一致
            try { if (tmp != null) Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            // Every failure, including the move and listing-side errors, is rethrown as
            // IllegalStateException with the original as its cause.
            throw new IllegalStateException("下载失败: " + e.getMessage(), e);
        }
    }

    @PreDestroy
    void shutdown() {
        // shutdownNow interrupts running pool workers; runner threads are separate daemon threads
        // and are not stopped here.
        downloadPool.shutdownNow();
    }

    /**
     * 判 target 是否经由已有的符号链接越出 normRoot。
     * 只对 target 的**最深已存在祖先**调 toRealPath 解一遍符号链接，然后再把 target 的剩余段拼回来，
     * 最后判是否仍落在 realRoot 下——target 本身可不存在，但其最深已存在祖先的真身是可解析的。
     *
     * <p>解析过程中出现 IOException / RuntimeException 时返回 true（无法确认落点即视为越界）。</p>
     */
    static boolean escapesViaSymlink(Path normRoot, Path target) {
        try {
            // toRealPath requires normRoot to exist; runTask creates it before any download
            // starts.
            Path realRoot = normRoot.toRealPath();
            // 找 target 的最深已存在祖先
            Path probe = target;
            // Walks upward from target until it reaches a path that exists, which can be the
            // target file itself.
            while (probe != null && !Files.exists(probe)) {
                probe = probe.getParent();
            }
            // Reached only when no ancestor exists at all; that case is treated as not escaping.
            if (probe == null) return false;
            Path realAncestor = probe.toRealPath();
            Path realTarget = realAncestor.resolve(probe.relativize(target));
            return !realTarget.startsWith(realRoot);
        } catch (IOException | RuntimeException e) {
            // 解析失败 → 无法确认真实落点，按越界处理
            return true;
        }
    }
}

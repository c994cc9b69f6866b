/*
 * Runs local folder analyses in the background and lets callers poll for the outcome. createJob
 * checks the goal, resolves the folder under the root, stores a RUNNING record and starts a
 * virtual thread that calls run. run collects up to MAX_SCAN non-hidden regular files and passes
 * them to describe, LocalDedupService or organizePlan according to the goal; its result replaces
 * the RUNNING record. getJob reads the same shared map and first evicts finished jobs.
 */
package com.mivelor.server.filebrowser;

import org.springframework.stereotype.Service;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * 本机文件分析任务（后台运行，按 jobId 轮询）。goal：
 * inspect（条目与元数据）、findDuplicates（字节相同的文件组）、
 * dedupAnalyze（{@link LocalDedupService} 三层查重报告）、plan（按类型整理的移动计划）。
 */
@Service
public class LocalAiFileService {

    /** 单个任务最多扫描的文件数。 */
    private static final int MAX_SCAN = 20_000;
    /** 已结束的任务保留 1 小时。 */
    private static final long JOB_TTL_MS = 3_600_000L;

    private final LocalDedupService dedupService;
    private final Map<String, JobResponse> jobs = new ConcurrentHashMap<>();
    /**
     * Start time of each job, used only for eviction; fail stores its own creation time here as
     * well.
     */
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public LocalAiFileService(LocalDedupService dedupService) {
        this.dedupService = dedupService;
    }

    /** state：RUNNING / COMPLETED / FAILED。 */
    public record JobResponse(String jobId, String state, String goal, int scannedCount, long elapsedMs,
                              boolean partial, String partialReason, List<Map<String, Object>> entries,
                              List<List<String>> duplicates, List<Map<String, Object>> plan,
                              LocalDedupService.DedupReport dedup) {
    }

    public JobResponse createJob(String rootId, String basePath, String goal, boolean recursive) {
        String jobId = "lai-" + UUID.randomUUID().toString().substring(0, 12);
        String g = goal == null || goal.isBlank() ? "inspect" : goal;
        // An unknown goal fails at once and starts no thread, but the FAILED record is still
        // stored, so getJob can return it.
        if (!List.of("inspect", "findDuplicates", "dedupAnalyze", "plan").contains(g)) {
            return fail(jobId, g, 0, "unknown goal: " + g);
        }
        Path base;
        try {
            // Both paths go through LocalPathGuard.canonicalize before the startsWith test, so the
            // two sides of the comparison are in the same form.
            Path root = LocalPathGuard.canonicalize(rootId);
            base = basePath == null || basePath.isBlank() ? root
                    : LocalPathGuard.canonicalize(LocalFsSourceAdapter.joinUnderRoot(rootId, basePath));
            if (!base.startsWith(root) || !Files.isDirectory(base)) {
                return fail(jobId, g, 0, "not a directory under root: " + basePath);
            }
        } catch (RuntimeException e) {
            // Any runtime exception while resolving the path becomes a stored FAILED job that
            // carries the exception message.
            return fail(jobId, g, 0, e.getMessage());
        }
        // The RUNNING record is put into jobs before the thread starts, so a poll that arrives
        // first finds the job rather than nothing.
        JobResponse running = new JobResponse(jobId, "RUNNING", g, 0, 0, false, null, null, null, null, null);
        jobs.put(jobId, running);
        long start = System.currentTimeMillis();
        startTimes.put(jobId, start);
        Thread.ofVirtual().name("local-ai-" + jobId).start(() -> {
            try {
                jobs.put(jobId, run(jobId, g, rootId, base, recursive, start));
            } catch (Exception e) {
                // An exception from run ends the job as FAILED, with partial set to true and the
                // message as reason, instead of leaving it RUNNING.
                jobs.put(jobId, new JobResponse(jobId, "FAILED", g, 0, System.currentTimeMillis() - start,
                        true, e.getMessage(), null, null, null, null));
            }
        });
        return running;
    }

    public Optional<JobResponse> getJob(String jobId) {
        long now = System.currentTimeMillis();
        // Eviction happens only on reads, and RUNNING jobs are never evicted. The hour counts from
        // the start time, not the finish time, so a job that ran 50 minutes stays visible for
        // about 10 more minutes.
        jobs.entrySet().removeIf(e -> !"RUNNING".equals(e.getValue().state())
                && now - startTimes.getOrDefault(e.getKey(), now) > JOB_TTL_MS);
        return Optional.ofNullable(jobId == null ? null : jobs.get(jobId));
    }

    private JobResponse fail(String jobId, String goal, int scanned, String reason) {
        JobResponse failed = new JobResponse(jobId, "FAILED", goal, scanned, 0, true, reason, null, null, null, null);
        jobs.put(jobId, failed);
        startTimes.put(jobId, System.currentTimeMillis());
        return failed;
    }

    private JobResponse run(String jobId, String goal, String rootId, Path base, boolean recursive, long start)
            throws IOException {
        List<Path> files = new ArrayList<>();
        boolean partial;
        // The stream from Files.list holds an open directory, so it is closed here; the
        // walkReadable stream is backed by a list, and closing it does no harm.
        try (Stream<Path> s = recursive ? walkReadable(base) : Files.list(base)) {
            // Drops base itself, names starting with a dot and anything that is not a regular
            // file. Only each file's own name is checked, so in recursive mode files inside
            // dot-directories still pass.
            s.filter(p -> !p.equals(base))
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .filter(Files::isRegularFile)
                    .limit(MAX_SCAN + 1L)
                    .forEach(files::add);
        }
        // Taking MAX_SCAN + 1 files is how overflow is detected: if 20,001 are found, the job is
        // partial and the list is cut back to 20,000.
        partial = files.size() > MAX_SCAN;
        if (partial) files = files.subList(0, MAX_SCAN);
        String reason = partial ? "more than " + MAX_SCAN + " files" : null;

        List<Map<String, Object>> entries = null;
        List<List<String>> duplicates = null;
        List<Map<String, Object>> plan = null;
        LocalDedupService.DedupReport dedup = null;
        switch (goal) {
            case "inspect" -> entries = files.stream().map(p -> describe(rootId, p)).toList();
            // Runs the full three-level analysis and keeps only the byte-level clusters, each as
            // its sorted relative paths with the suggested keep path first.
            case "findDuplicates" -> duplicates = dedupService.analyze(rootId, files).clusters().stream()
                    .filter(c -> "byte".equals(c.level())).map(LocalDedupService.DedupCluster::paths).toList();
            case "dedupAnalyze" -> dedup = dedupService.analyze(rootId, files);
            default -> plan = organizePlan(rootId, base, files);
        }
        return new JobResponse(jobId, "COMPLETED", goal, files.size(), System.currentTimeMillis() - start,
                partial, reason, entries, duplicates, plan, dedup);
    }

    /** 递归收集 base 下的文件，跳过无法读取的目录；收集数超过 MAX_SCAN 即停止。 */
    private static Stream<Path> walkReadable(Path base) throws IOException {
        // Collects through a visitor rather than Files.walk so that unreadable entries are skipped
        // instead of aborting the whole walk.
        List<Path> out = new ArrayList<>();
        Files.walkFileTree(base, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (!file.getFileName().toString().startsWith(".") && Files.isRegularFile(file)) {
                    out.add(file);
                }
                // Stops as soon as MAX_SCAN + 1 files are held, which is enough for run to detect
                // overflow without reading further.
                return out.size() > MAX_SCAN ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
        return out.stream();
    }

    /**
     * path, name and extension are always present; sizeBytes and updatedAtMs are added only while
     * the metadata reads succeed, so a file whose size reads but whose time fails keeps sizeBytes
     * alone.
     */
    private static Map<String, Object> describe(String rootId, Path p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", rel(rootId, p));
        m.put("name", p.getFileName().toString());
        m.put("extension", extension(p));
        try {
            m.put("sizeBytes", Files.size(p));
            m.put("updatedAtMs", Files.getLastModifiedTime(p).toMillis());
        } catch (IOException ignored) {
            // 元数据读不到时只给路径
        }
        return m;
    }

    /** 把 base 下直接散放的文件按类型归到同名子目录。 */
    private static List<Map<String, Object>> organizePlan(String rootId, Path base, List<Path> files) {
        List<Map<String, Object>> plan = new ArrayList<>();
        for (Path p : files) {
            // Only direct children of base are planned, so nested files from a recursive scan are
            // skipped. Example: base/Scan.JPG has extension jpg, category Images and target
            // base/Images/Scan.JPG.
            if (!p.getParent().equals(base)) continue;
            String category = category(extension(p));
            Map<String, Object> op = new LinkedHashMap<>();
            op.put("from", rel(rootId, p));
            op.put("to", rel(rootId, base.resolve(category).resolve(p.getFileName())));
            op.put("category", category);
            plan.add(op);
        }
        return plan;
    }

    private static String category(String ext) {
        return switch (ext) {
            case "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tiff", "svg" -> "Images";
            case "pdf", "doc", "docx", "txt", "md", "rtf", "pages" -> "Documents";
            case "xls", "xlsx", "csv", "tsv", "numbers" -> "Spreadsheets";
            case "ppt", "pptx", "key" -> "Presentations";
            case "mp4", "mov", "avi", "mkv", "mp3", "wav", "m4a" -> "Media";
            case "zip", "rar", "7z", "tar", "gz", "dmg" -> "Archives";
            default -> "Others";
        };
    }

    private static String extension(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // dot > 0 ignores a leading dot, so README gives an empty string and backup.tar.gz gives
        // gz.
        return dot > 0 ? n.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    private static String rel(String rootId, Path p) {
        return LocalFsSourceAdapter.relativeUnderRoot(rootId, p.toString()).replace('\\', '/');
    }
}

/*
 * Serves read-only local file operations as result maps that carry a "success" flag, with failures
 * returned through the error helper rather than thrown. Listing and searching turn a rootId, plus
 * an optional parentPath, into a directory through LocalPathGuard.canonicalize. File reads take
 * two steps: the caller first runs checkReadTarget or checkOfficeReadTarget, and only when the
 * returned ReadCheck has no error passes its file and size to readTextContent or
 * readOfficeContent. No state is shared between calls apart from the static limits.
 */
package com.mivelor.server.filebrowser;

import com.mivelor.server.io.TextFileReadSupport;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地文件只读浏览的共用实现：列根目录、列目录、搜文件、读文本/Office 内容。
 */
public final class LocalFileBrowserSharedActions {

    /**
     * Limit of 1 MiB (1,048,576 bytes), used in two places: checkReadTarget rejects larger files
     * with it, and readTextContent hands it to the line reader as the byte limit.
     */
    public static final long MAX_TEXT_READ_BYTES = 1024 * 1024;

    /**
     * fileName 缺失、相对路径缺 rootId 或路径非法时统一返回的引导提示：
     * 相对路径需配合 rootId，绝对路径直接放入 fileName。
     */
    private static final String MISSING_TARGET_HINT =
            "fileName required; rootId is required only for a relative fileName"
                    + "（fileName 为相对路径时需 rootId；若是绝对路径，直接放入 fileName，无需 rootId；"
                    + "含非法字符的路径同样拒绝）";

    private LocalFileBrowserSharedActions() {}

    /**
     * Failure maps are immutable Map.of instances that hold only success=false and the message.
     */
    private static Map<String, Object> error(String msg) {
        return Map.of("success", false, "error", msg);
    }

    public static Map<String, Object> listRoots() {
        // Each root becomes a path/label pair. The label is the last path segment, or the whole
        // path when there is none, as for a filesystem root such as "/" whose getFileName is null.
        List<Map<String, String>> roots = LocalPathGuard.listRoots().stream()
                .map(p -> Map.of("path", p.toString(),
                        "label", p.getFileName() != null ? p.getFileName().toString() : p.toString()))
                .toList();
        return Map.of("success", true, "roots", roots, "count", roots.size());
    }

    public static Map<String, Object> listEntries(String rootId, String parentPath, String afterName, Integer pageSize) {
        if (rootId == null || rootId.isBlank()) return error("rootId required (obtain from listRoots)");
        // parentPath is joined to rootId with "/" before canonicalizing, so rootId "/data" with
        // parentPath "docs" gives "/data/docs". A null or blank parentPath lists the root itself.
        Path dir = LocalPathGuard.canonicalize(
                parentPath != null && !parentPath.isBlank() ? rootId + "/" + parentPath : rootId);
        if (!Files.isDirectory(dir)) return error("not a directory: " + dir);
        // A null, zero or negative pageSize falls back to LIST_DEFAULT_LIMIT (200).
        int limit = pageSize != null && pageSize > 0 ? pageSize : LIST_DEFAULT_LIMIT;
        List<Map<String, Object>> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            List<Path> sorted = new ArrayList<>();
            // The whole directory is read into memory and sorted, so the afterName cursor below
            // sees the same order on every call.
            stream.forEach(sorted::add);
            sorted.sort((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()));
            for (Path p : sorted) {
                // This is cursor paging. Entries whose names sort at or before afterName, ignoring
                // case, are skipped. Entries are sorted by name ignoring case, so each page
                // continues after the last name of the previous page.
                if (afterName != null && p.getFileName().toString().compareToIgnoreCase(afterName) <= 0) continue;
                // The limit check comes after the cursor skip, so skipped names don't count toward
                // the page. Example: with names a.txt, B.md and c and afterName "b.md", both a.txt
                // and B.md are skipped (B.md compares equal), and the page starts at c.
                if (entries.size() >= limit) break;
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("name", p.getFileName().toString());
                e.put("type", Files.isDirectory(p) ? "directory" : "file");
                // Size is optional: when Files.size fails, the entry is still listed, just without
                // sizeBytes.
                try { e.put("sizeBytes", Files.size(p)); } catch (Exception sizeError) {
                    // ignore unreadable attributes for optional size
                }
                entries.add(e);
            }
        } catch (Exception e) {
            return error("failed to list: " + e.getMessage());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("entries", entries);
        result.put("count", entries.size());
        // hasMore is true whenever the page came back full. A caller passes the last returned name
        // as afterName and keeps paging until a page shorter than the limit arrives.
        result.put("hasMore", entries.size() >= limit);
        return result;
    }

    public static Map<String, Object> searchFiles(String rootId, String query, boolean recursive) {
        if (rootId == null || rootId.isBlank()) return error("rootId required");
        Path base = LocalPathGuard.canonicalize(rootId);
        // Matching is a case-insensitive substring test. A null query becomes "", which every name
        // contains, so the result is then the first SEARCH_RESULT_CAP names met.
        String q = query != null ? query.toLowerCase() : "";
        List<Map<String, String>> found = new ArrayList<>();
        try {
            if (recursive) {
                // The recursive walk goes at most 16 levels deep, and the empty option set means
                // symbolic links are not followed.
                Files.walkFileTree(base, Set.of(), 16, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // The cap is checked before matching, so the walk stops on the first visit
                        // after the 100th match.
                        if (found.size() >= SEARCH_RESULT_CAP) return FileVisitResult.TERMINATE;
                        if (file.getFileName().toString().toLowerCase().contains(q)) {
                            found.add(Map.of("path", file.toString(),
                                    "name", file.getFileName().toString()));
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } else {
                // Non-recursive mode tests only the direct children of base, in the order the
                // directory stream yields them. Directories match by name just as files do.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(base)) {
                    for (Path p : stream) {
                        if (found.size() >= SEARCH_RESULT_CAP) break;
                        if (p.getFileName().toString().toLowerCase().contains(q)) {
                            found.add(Map.of("path", p.toString(), "name", p.getFileName().toString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            return error("search failed: " + e.getMessage());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("found", found);
        result.put("count", found.size());
        // partial says the cap of 100 was reached and further matches may exist.
        result.put("partial", found.size() >= SEARCH_RESULT_CAP);
        return result;
    }

    /**
     * Holds the checked file and the size measured during the check, which the read methods report
     * back as sizeBytes.
     */
    public record ReadTarget(Path file, long sizeBytes) {}

    /** 读取前校验结果：成功时携带目标文件，失败时携带一份已构造好的错误 Map。 */
    public record ReadCheck(ReadTarget target, Map<String, Object> error) {}

    /**
     * fileName 可以是 rootId 的相对路径，也可以是绝对路径；这里统一组合成候选路径串，
     * 无法组合时返回 null。
     */
    private static String combineRootAndFile(String rootId, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        // Path.of 对含 NUL 等非法字符会抛 InvalidPathException：这里捕获并折成 null。
        try {
            // Example: rootId "/data" with fileName "docs/a.txt" gives "/data/docs/a.txt", while
            // an absolute fileName such as "/tmp/a.txt" is returned as given and rootId is
            // ignored.
            Path file = Path.of(fileName);
            if (file.isAbsolute()) {
                return file.toString();
            }
            // 相对路径必须有 rootId 才能解析。
            if (rootId == null || rootId.isBlank()) {
                return null;
            }
            return Path.of(rootId).resolve(file).toString();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Each returned ReadCheck has exactly one of target and error set. The combined path goes
     * through LocalPathGuard.canonicalizeForWrite, not the canonicalize used by the listing
     * methods, and must then be a regular file of at most 1 MiB.
     */
    public static ReadCheck checkReadTarget(String rootId, String fileName) {
        String combined = combineRootAndFile(rootId, fileName);
        if (combined == null) {
            // fileName 缺失、相对路径缺 rootId 或路径非法，统一返回引导提示。
            return new ReadCheck(null, error(MISSING_TARGET_HINT));
        }
        Path file = LocalPathGuard.canonicalizeForWrite(combined);
        if (!Files.isRegularFile(file)) return new ReadCheck(null, error("not a file: " + file));
        long size;
        try {
            size = Files.size(file);
        } catch (Exception e) {
            return new ReadCheck(null, error("read failed: " + e.getMessage()));
        }
        // The bound is inclusive: a file of exactly 1,048,576 bytes passes, and one byte more is
        // rejected.
        if (size > MAX_TEXT_READ_BYTES) {
            return new ReadCheck(null, error("file too large: " + size + " bytes (max 1MB)"));
        }
        return new ReadCheck(new ReadTarget(file, size), null);
    }

    /** 读文本 content 的截断长度。 */
    public static final int CONTENT_TRUNCATE_BYTES = 64 * 1024;
    /** 列目录默认分页大小。 */
    public static final int LIST_DEFAULT_LIMIT = 200;
    /** 搜文件结果上限。 */
    public static final int SEARCH_RESULT_CAP = 100;

    /**
     * Office 读取前的目标校验：同 {@link #checkReadTarget}，但大小上限放宽到 50MB。
     */
    public static ReadCheck checkOfficeReadTarget(String rootId, String fileName) {
        // Same steps and outcomes as checkReadTarget; only the size limit differs.
        String combined = combineRootAndFile(rootId, fileName);
        if (combined == null) {
            return new ReadCheck(null, error(MISSING_TARGET_HINT));
        }
        Path file = LocalPathGuard.canonicalizeForWrite(combined);
        if (!Files.isRegularFile(file)) return new ReadCheck(null, error("not a file: " + file));
        long size;
        try {
            size = Files.size(file);
        } catch (Exception e) {
            return new ReadCheck(null, error("read failed: " + e.getMessage()));
        }
        // 52428800 bytes is 50 × 1024 × 1024, the 50MB named in the error text.
        if (size > 52428800L) {
            return new ReadCheck(null, error("file too large: " + size + " bytes (max 50MB for Office extraction)"));
        }
        return new ReadCheck(new ReadTarget(file, size), null);
    }

    /**
     * Word/Excel/PPT 读取：交给抽取服务提取文本。
     * 抽取失败时返回 success=false 的错误 Map，不抛异常。
     */
    public static Map<String, Object> readOfficeContent(LocalTextExtractService extractor,
                                                         Path file, long size, String fileName) {
        if (extractor == null) {
            // 抽取服务未就绪：返就地结构化错误，不 NPE。
            return error("Office document extraction is not available in this context (extract service not wired).");
        }
        // The extractor receives only the path; the size checked earlier is reported back as
        // sizeBytes but not passed in.
        LocalTextExtractService.ExtractedDoc doc = extractor.extract(file);
        if (doc == null) {
            // 加密 / 损坏 / 无文本层：清晰软失败。
            return error("extraction failed (encrypted/corrupt/no text layer): " + fileName);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("fileName", fileName);
        result.put("sizeBytes", size);
        result.put("format", "office-extracted");
        result.put("meta", doc.meta());
        result.put("title", doc.title());
        result.put("content", doc.text());
        // truncated is inferred from the text itself and is true only when the extracted text ends
        // with the "…(truncated)" marker.
        result.put("truncated", doc.text().endsWith("…(truncated)"));
        return result;
    }

    public static Map<String, Object> readTextContent(Path file, long size, String fileName) {
        TextFileReadSupport.ReadOutcome outcome = TextFileReadSupport.readLines(file, 0, Integer.MAX_VALUE, MAX_TEXT_READ_BYTES);
        if (outcome.error() != null) return error(outcome.error());
        StringBuilder content = new StringBuilder();
        boolean truncated = false;
        for (String line : outcome.lines()) {
            // The newline is appended before the length check, so separators count toward the
            // limit too.
            if (content.length() > 0) {
                content.append('\n');
            }
            // The limit is compared with String lengths, which count UTF-16 chars rather than
            // encoded bytes. Example: with 65,530 chars held, the newline makes 65,531, and a
            // 10-char line would reach 65,541 > 65,536, so room is 5, five chars are kept and the
            // loop stops.
            if (content.length() + line.length() <= CONTENT_TRUNCATE_BYTES) {
                content.append(line);
            } else {
                // 超出上限时截断，content 末尾追加截断标记。
                int room = CONTENT_TRUNCATE_BYTES - content.length();
                // When the separator already filled the limit, room is not positive, so none of
                // the line is kept and only the marker follows.
                if (room > 0) {
                    content.append(line, 0, room);
                }
                truncated = true;
                break;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("fileName", fileName);
        result.put("sizeBytes", size);
        // A truncated content is the kept text followed by the marker. The encoding is whatever
        // the reader reports.
        result.put("content", truncated ? content.append("... (truncated)").toString() : content.toString());
        result.put("encoding", outcome.encoding());
        return result;
    }
}

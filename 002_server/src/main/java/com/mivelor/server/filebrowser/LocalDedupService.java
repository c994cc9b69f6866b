/*
 * Finds local files that look like duplicates at three levels and returns them as clusters, each
 * with a suggested file to keep. analyze runs the levels in order over the same capped list. The
 * SHA-256 hashes computed by the byte level are reused by allSameBytes, so the later levels skip
 * groups that are fully byte-identical. cluster sorts each group and turns its paths into paths
 * relative to the root, and the stats are totalled from the B clusters.
 */
package com.mivelor.server.filebrowser;

import org.springframework.stereotype.Service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本机查重，三层：
 * <ul>
 *   <li>byte：大小与 SHA-256 相同，判定 B（确认重复）；</li>
 *   <li>copy-marker：去掉 "(1)"、" copy"、"副本" 等复制标记后同名同扩展名但字节不同，判定 C（版本链，需人工）；</li>
 *   <li>content：抽取出的正文相同但字节不同（重新排版的变体），判定 C。</li>
 * </ul>
 * 每个簇的 keepPath 为建议保留的文件（无复制标记、路径最短、最早修改者）。
 */
@Service
public class LocalDedupService {

    /** 超过此数量的文件只分析前面部分，报告标 partial。 */
    static final int MAX_FILES = 20_000;

    /**
     * Anchored at the end of the stem and case-insensitive; matches a trailing (n), "- copy" with
     * an optional (n), "copy" with an optional number, or 副本 with an optional number.
     */
    private static final Pattern COPY_MARKER = Pattern.compile(
            "(?i)(\\s*\\(\\d+\\)|\\s*-\\s*copy(\\s*\\(\\d+\\))?|\\s+copy(\\s+\\d+)?|\\s*-?\\s*副本(\\s*\\d+)?)$");

    private final LocalTextExtractService textExtractService;

    public LocalDedupService(LocalTextExtractService textExtractService) {
        this.textExtractService = textExtractService;
    }

    public record DedupCluster(String clusterId, String level, String verdict, String keepPath,
                               List<String> paths, long sizeBytes, String reason) {
    }

    public record DedupReport(Map<String, Object> stats, boolean partial, String partialReason,
                              List<DedupCluster> clusters) {
    }

    /** files 为绝对路径；报告中的路径相对 rootId。 */
    public DedupReport analyze(String rootId, List<Path> files) {
        boolean partial = files.size() > MAX_FILES;
        List<Path> scan = partial ? files.subList(0, MAX_FILES) : files;
        List<DedupCluster> clusters = new ArrayList<>();
        // Only files hashed by the byte level appear here; allSameBytes treats a missing hash as
        // different bytes.
        Map<Path, String> hashes = new LinkedHashMap<>();

        // byte 层：先按大小分组，只对同大小的文件算哈希
        Map<Long, List<Path>> bySize = new LinkedHashMap<>();
        for (Path p : scan) {
            try {
                // A file whose size cannot be read is left out of the byte level but still takes
                // part in the two later levels.
                bySize.computeIfAbsent(Files.size(p), k -> new ArrayList<>()).add(p);
            } catch (IOException ignored) {
                // 读不到大小的文件跳过
            }
        }
        int hashed = 0;
        for (Map.Entry<Long, List<Path>> e : bySize.entrySet()) {
            // Hashing only size buckets of two or more avoids reading files that cannot have a
            // byte twin.
            if (e.getValue().size() < 2) continue;
            Map<String, List<Path>> byHash = new LinkedHashMap<>();
            for (Path p : e.getValue()) {
                String h = sha256(p);
                if (h == null) continue;
                hashed++;
                hashes.put(p, h);
                byHash.computeIfAbsent(h, k -> new ArrayList<>()).add(p);
            }
            for (List<Path> group : byHash.values()) {
                if (group.size() > 1) {
                    clusters.add(cluster(rootId, "byte", "B", group, e.getKey(), "identical bytes (SHA-256)"));
                }
            }
        }

        // copy-marker 层：同目录下去掉复制标记后同名，字节不同
        Map<String, List<Path>> byStem = new LinkedHashMap<>();
        for (Path p : scan) {
            // Keyed by parent directory plus the stripped lower-case name, so Report (1).pdf and
            // report.PDF in one folder share a key, while the same names in two different folders
            // do not.
            byStem.computeIfAbsent(p.getParent() + "/" + stripCopyMarker(p.getFileName().toString()),
                    k -> new ArrayList<>()).add(p);
        }
        for (List<Path> group : byStem.values()) {
            // A group needs at least one marked name, so two unmarked files that differ only in
            // letter case are not reported. Groups whose bytes all match are left to the byte
            // level, and files of different sizes were never hashed, so they count as different.
            if (group.size() > 1 && !allSameBytes(group, hashes) && group.stream().anyMatch(LocalDedupService::hasCopyMarker)) {
                // sizeBytes is the first member's size only, or -1 when that size cannot be read.
                clusters.add(cluster(rootId, "copy-marker", "C", group, sizeOf(group.get(0)),
                        "same name apart from a copy marker, different bytes (version chain)"));
            }
        }

        // content 层：可抽取文档的正文相同，字节不同
        Map<String, List<Path>> byText = new LinkedHashMap<>();
        for (Path p : scan) {
            String name = p.getFileName().toString();
            if (!LocalTextExtractService.isExtractable(name) && !LocalTextExtractService.isPlainText(name)) continue;
            // Plain-text files use only the prefix that readPlainTextPrefix returns; other
            // extractable types go through extract.
            String text = LocalTextExtractService.isPlainText(name)
                    ? textExtractService.readPlainTextPrefix(p)
                    : extractText(p);
            if (text == null) continue;
            // Collapsing whitespace and letter case makes a reflowed copy of the same text
            // normalize to the same string.
            String normalized = text.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
            // Texts shorter than 16 characters after normalizing are ignored, so near-empty
            // documents do not cluster together.
            if (normalized.length() < 16) continue;
            byText.computeIfAbsent(sha256(normalized), k -> new ArrayList<>()).add(p);
        }
        for (List<Path> group : byText.values()) {
            if (group.size() > 1 && !allSameBytes(group, hashes)) {
                clusters.add(cluster(rootId, "content", "C", group, sizeOf(group.get(0)),
                        "same text content, different bytes (re-layout variant)"));
            }
        }

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("scannedFiles", scan.size());
        stats.put("hashedFiles", hashed);
        stats.put("clusters", clusters.size());
        // Only byte clusters carry verdict B. Three identical 10 MB files give 2 confirmed
        // duplicates and 20 MB reclaimable, because one copy is kept.
        stats.put("confirmedDuplicates", clusters.stream().filter(c -> "B".equals(c.verdict()))
                .mapToInt(c -> c.paths().size() - 1).sum());
        stats.put("reclaimableBytes", clusters.stream().filter(c -> "B".equals(c.verdict()))
                .mapToLong(c -> c.sizeBytes() * (c.paths().size() - 1)).sum());
        return new DedupReport(stats, partial, partial ? "more than " + MAX_FILES + " files" : null, clusters);
    }

    static String stripCopyMarker(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        Matcher m = COPY_MARKER.matcher(stem);
        // m.start() > 0 keeps a stem that is nothing but a marker, so (1).txt stays (1).txt
        // instead of becoming .txt; Report - Copy (2).docx becomes report.docx.
        String base = m.find() && m.start() > 0 ? stem.substring(0, m.start()) : stem;
        return (base + ext).toLowerCase(Locale.ROOT);
    }

    private static boolean hasCopyMarker(Path p) {
        // True when stripping changed the name; both sides are lower-cased, so letter case alone
        // never counts as a marker.
        return !stripCopyMarker(p.getFileName().toString()).equals(p.getFileName().toString().toLowerCase(Locale.ROOT));
    }

    private static boolean allSameBytes(List<Path> group, Map<Path, String> hashes) {
        String first = hashes.get(group.get(0));
        return first != null && group.stream().allMatch(p -> first.equals(hashes.get(p)));
    }

    private DedupCluster cluster(String rootId, String level, String verdict, List<Path> group, long size, String reason) {
        List<Path> sorted = new ArrayList<>(group);
        // Unmarked names sort first, then shorter paths, then older files; a file whose time
        // cannot be read sorts last among otherwise equal files. The first path becomes keepPath.
        sorted.sort(Comparator.comparing(LocalDedupService::hasCopyMarker)
                .thenComparingInt(p -> p.toString().length())
                .thenComparingLong(LocalDedupService::modifiedAt));
        List<String> rel = sorted.stream()
                .map(p -> LocalFsSourceAdapter.relativeUnderRoot(rootId, p.toString()).replace('\\', '/'))
                .toList();
        // The id is derived from the sorted relative paths, so the same group gives the same id on
        // every run.
        return new DedupCluster(level + "-" + Integer.toHexString(rel.hashCode()), level, verdict, rel.get(0), rel, size, reason);
    }

    private String extractText(Path p) {
        LocalTextExtractService.ExtractedDoc doc = textExtractService.extract(p);
        return doc == null ? null : doc.text();
    }

    private static long sizeOf(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            return -1L;
        }
    }

    private static long modifiedAt(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    private static String sha256(Path p) {
        try (InputStream in = Files.newInputStream(p)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // null tells the byte level to skip this file instead of failing the whole analysis.
            return null;
        }
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

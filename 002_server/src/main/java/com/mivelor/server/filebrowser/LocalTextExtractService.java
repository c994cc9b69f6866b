package com.mivelor.server.filebrowser;

import com.aliyun.odps.agentic.memory.knowledge.DocumentTextExtractor;
import com.mivelor.server.knowledge.FileTextExtractor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads local files as agent-friendly text plus meta-info. OOXML/BIFF
 * document formats delegate to {@link FileTextExtractor#extractRich}.
 * Every failure degrades to "no text".
 */
@Service
public class LocalTextExtractService {

    private static final Logger log = LoggerFactory.getLogger(LocalTextExtractService.class);

    /** Hard cap on the input file size (50 MB). */
    public static final long MAX_EXTRACT_FILE_BYTES = 50L * 1024 * 1024;

    /** Hard cap on extracted text length (chars). */
    public static final int MAX_EXTRACT_CHARS = 200_000;

    /**
     * Extraction result: the (possibly truncated) text, the first non-empty
     * line as title, and the extractor's metadata.
     */
    public record ExtractedDoc(String text, String title, String meta) {}

    /** Shared document text extractor. */
    private final FileTextExtractor extractor;

    /**
     * Permit decompression ratios down to 0.01 and cap each zip entry at
     * 256 MB when POI opens OOXML files.
     */
    static {
        // ZipSecureFile settings are JVM-wide and affect every POI use. A ratio of 0.01 allows up
        // to a 100x expansion per entry.
        ZipSecureFile.setMinInflateRatio(0.01);
        // Per-entry uncompressed limit, kept finite for OOM safety.
        ZipSecureFile.setMaxEntrySize(256L * 1024 * 1024);
    }

    @Autowired
    public LocalTextExtractService(FileTextExtractor extractor) {
        this.extractor = extractor;
    }

    /**
     * Builds its own extractor for use outside Spring wiring.
     */
    public LocalTextExtractService() {
        this(new FileTextExtractor());
    }

    /**
     * Raw plain-text prefix of {@code file}: at most {@link #MAX_EXTRACT_CHARS}
     * bytes decoded as UTF-8. Returns null for an empty or unreadable file.
     */
    public String readPlainTextPrefix(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // The cap counts bytes, not chars. A multi-byte UTF-8 character split at the cut
            // decodes to a replacement character.
            byte[] buf = in.readNBytes(MAX_EXTRACT_CHARS);
            if (buf.length == 0) return null;
            return new String(buf, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.debug("prefix read failed for {}: {}", file, e.getMessage());
            return null;
        }
    }

    /** True for legacy/OOXML office document suffixes. */
    public static boolean isExtractable(String fileName) {
        if (fileName == null) return false;
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".docx") || lower.endsWith(".pptx") || lower.endsWith(".xlsx")
                || lower.endsWith(".doc") || lower.endsWith(".ppt") || lower.endsWith(".xls");
    }

    /** True when the file is plain readable text by suffix (case-insensitive). */
    public static boolean isPlainText(String fileName) {
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".txt") || lower.endsWith(".md") || lower.endsWith(".csv")
                || lower.endsWith(".log") || lower.endsWith(".json") || lower.endsWith(".tsv");
    }

    /**
     * Read an office document {@code file} as agent-friendly plain text via
     * {@link FileTextExtractor}. Returns null for unreadable / over-large /
     * unsupported / encrypted / corrupt files.
     */
    public ExtractedDoc extract(Path file) {
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            long size = Files.size(file);
            // The size is checked before any parsing, so oversized files never reach POI.
            if (size > MAX_EXTRACT_FILE_BYTES) return null;
            String name = file.getFileName().toString();

            if (!isExtractable(name)) return null;
            FileTextExtractor.RichExtraction rich = extractor.extractRich(file);
            if (rich == null || !rich.result().ok()) return null;
            String text = withSlideMarkers(rich.result());
            if (text == null || text.isBlank()) return null;

            // The marker is added only when text is cut, so the result can be slightly longer than
            // MAX_EXTRACT_CHARS. The title comes from the untruncated text.
            String truncated = text.length() > MAX_EXTRACT_CHARS
                    ? text.substring(0, MAX_EXTRACT_CHARS) + "\n…(truncated)"
                    : text;
            return new ExtractedDoc(truncated, firstTitle(rich.result().text()), rich.meta());
        } catch (EncryptedDocumentException e) {
            // Password-protected file: a legitimate skip, DEBUG-level only.
            log.debug("encrypted doc skipped: {}", file);
            return null;
        } catch (OutOfMemoryError oom) {
            log.warn("extract OOM for {} ({}B)", file, sizeOfQuiet(file));
            return null;
        } catch (Exception e) {
            log.debug("extract failed for {}: {}", file, e.getMessage());
            return null;
        }
    }

    /**
     * Inserts "【幻灯片N】" markers at the first line of each slide for
     * anchors carrying a slide number. Anchors without one are skipped.
     */
    private static String withSlideMarkers(DocumentTextExtractor.ExtractResult r) {
        String text = r.text();
        if (text == null || r.anchors().isEmpty()) return text;
        Map<Integer, Integer> slideStarts = new HashMap<>();
        for (DocumentTextExtractor.AnchorSpan a : r.anchors()) {
            if (a.slideNo() != null) {
                // Keeps the earliest line for each slide, since one slide can have several
                // anchors.
                slideStarts.merge(a.slideNo(), a.lineStart(), Math::min);
            }
        }
        if (slideStarts.isEmpty()) return text;
        List<String> lines = new ArrayList<>(text.lines().toList());
        // Markers are inserted from the highest line down so earlier indices stay valid. With
        // slides at lines 0 and 5, line 5 is inserted first, then line 0. The min() clamp appends
        // any start past the end.
        slideStarts.entrySet().stream()
                .sorted(Map.Entry.<Integer, Integer>comparingByValue(
                        Comparator.reverseOrder()))
                .forEach(e -> lines.add(
                        Math.min(e.getValue(), lines.size()),
                        "【幻灯片" + e.getKey() + "】"));
        // String.lines() drops a trailing newline, so it is restored here.
        return String.join("\n", lines) + (text.endsWith("\n") ? "\n" : "");
    }

    private static long sizeOfQuiet(Path file) {
        try { return Files.size(file); } catch (Exception e) { return -1; }
    }

    /** Derive "the file's title" from extracted text (first non-empty line). */
    private static String firstTitle(String text) {
        for (String line : text.split("\\R")) {
            String s = line.strip();
            // The title is capped at 120 chars after stripping.
            if (!s.isEmpty()) return s.length() > 120 ? s.substring(0, 120) : s;
        }
        return "";
    }

}

/*
 * Renders PPTX slides to PNG previews and extracts per-slide text to find which slide contains an
 * excerpt, caching every result on disk under a key derived from the blob reference. Each public
 * entry point computes that key, checks the cache directory, and otherwise fetches the source
 * through getBlobFile, parses it with POI's XMLSlideShow and writes results through a temp file
 * plus atomic move. getOrRenderSlide and prefetch share renderPool and the inflightRenders map:
 * the first registers one future per key and slide index, and the second skips indexes that
 * already have one. A static block sets POI's zip inflate-ratio and entry-size limits once, when
 * the class loads.
 */
package com.mivelor.server.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.filebrowser.BlobRefs;
import com.mivelor.server.filebrowser.LocalFsSourceAdapter;
import com.mivelor.server.filebrowser.LocalPathGuard;
import com.mivelor.server.util.ImageIoPictureRenderer;

import jakarta.annotation.PreDestroy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * PPTX 幻灯片渲染预览服务——基于 Apache POI XSLFSlide.draw(Graphics2D)。
 *
 * 防护：
 *   1. 源文件大小上限（mutable 500MB，其余用缓存上限）
 *   2. 仅渲染前 200 页
 *   3. 长边最大 1920px（不放大）
 *   4. ZipSecureFile 膨胀比与单条目大小限制
 *   5. 预加载单页 30s 超时
 */
@Service
public class PptxPreviewService {

    private static final Logger log = LoggerFactory.getLogger(PptxPreviewService.class);

    /** 单页渲染超时 (秒) */
    private static final long SLIDE_RENDER_TIMEOUT_SECONDS = 30;

    /**
     * 渲染上限：仅渲染前 200 页，更大文档需要下载查看。
     */
    private static final int MAX_RENDER_SLIDES = 200;

    /** 最大输出尺寸 px (长边) */
    private static final int MAX_LONG_EDGE = 1920;

    /** 缓存目录 */
    private final Path cacheDir;

    /**
     * Supplies the cache directory, hashing, temp-file detection and access recording for derived
     * previews.
     */
    private final BlobCacheService blobCacheService;
    private final BlobService blobService;
    private final ObjectMapper objectMapper;

    /** 渲染线程池 */
    private final ExecutorService renderPool = Executors.newFixedThreadPool(2);
    /** 渲染并发去重：inflight 渲染 Future */
    private final ConcurrentHashMap<String, CompletableFuture<Path>> inflightRenders = new ConcurrentHashMap<>();

    /**
     * cacheDir comes from the blob cache, so rendered previews and downloaded sources live in one
     * directory, which the listing and cleanup scans walk.
     */
    public PptxPreviewService(BlobCacheService blobCacheService, BlobService blobService, ObjectMapper objectMapper) {
        this.blobCacheService = blobCacheService;
        this.blobService = blobService;
        this.objectMapper = objectMapper;
        this.cacheDir = blobCacheService.getCacheDir();
    }

    /** PPTX 元信息 */
    public record PptxMeta(int slideCount, int width, int height) {}

    /**
     * Lets running renders finish for up to 5 seconds, then interrupts them; if interrupted while
     * waiting, forces shutdown and restores the thread's interrupt flag.
     */
    @PreDestroy
    public void shutdown() {
        renderPool.shutdown();
        try {
            if (!renderPool.awaitTermination(5, TimeUnit.SECONDS)) {
                renderPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            renderPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("[PptxPreview] renderPool shutdown");
    }

    /**
     * 获取 PPTX 元信息 (页数+分辨率)。命中磁盘缓存则直接返回。
     */
    public PptxMeta getMeta(String blobRef, String connectionId) throws IOException {
        // Local files get a key that changes with size and mtime, so an edited file never reuses
        // stale metadata.
        String key = cacheKey(blobRef);
        Path metaPath = cacheDir.resolve(key + ".meta.json");

        // Jackson reads small JSON numbers as Integer, so the casts hold for files this method
        // wrote; a parse or cast failure deletes the file and falls through to regeneration.
        if (Files.exists(metaPath)) {
            try {
                Map<String, Object> map = objectMapper.readValue(metaPath.toFile(), Map.class);
                blobCacheService.touchDerivedPreview(metaPath);
                return new PptxMeta(
                        (Integer) map.get("slideCount"),
                        (Integer) map.get("width"),
                        (Integer) map.get("height")
                );
            } catch (Exception e) {
                log.warn("[PptxPreview] corrupt meta cache, regenerating: {}", e.getMessage());
                Files.deleteIfExists(metaPath);
            }
        }

        // 首次探查: 下载源→解析→缓存
        Path pptxFile = getBlobFile(blobRef, connectionId);
        try (InputStream fis = Files.newInputStream(pptxFile);
             XMLSlideShow ppt = new XMLSlideShow(fis)) {
            // Output size matches what renderSingleSlide and prefetch compute: a 960x540 page
            // gives scale 1.0 and stays 960x540, while 4000x2250 gives scale 0.48 and 1920x1080.
            Dimension pageSize = ppt.getPageSize();
            int slideCount = ppt.getSlides().size();

            double scale = computeScale(pageSize);
            int w = (int) Math.ceil(pageSize.width * scale);
            int h = (int) Math.ceil(pageSize.height * scale);

            PptxMeta meta = new PptxMeta(slideCount, w, h);

            // 写入缓存
            Path tmp = Files.createTempFile(cacheDir, "meta-", ".tmp");
            objectMapper.writeValue(tmp.toFile(), Map.of(
                    "slideCount", slideCount, "width", w, "height", h));
            // The atomic move means a concurrent reader sees either no meta file or a complete
            // one.
            Files.move(tmp, metaPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            log.info("[PptxPreview] meta cached: {} slides, {}x{}", slideCount, w, h);
            return meta;
        } finally {
            // Only deletes the source if it is a temporary download; files held in the blob cache
            // stay.
            cleanupTempFile(pptxFile);
        }
    }

    /**
     * Returns a 1-based slide number or empty; the excerpt is cut to MAX_LOCATE_TEXT_CHARS before
     * probing, so scoring cost stays bounded.
     */
    public OptionalInt locateSlide(String blobRef, String connectionId, String excerpt) throws IOException {
        if (excerpt == null || excerpt.isBlank()) return OptionalInt.empty();
        String boundedExcerpt = excerpt.length() > MAX_LOCATE_TEXT_CHARS
                ? excerpt.substring(0, MAX_LOCATE_TEXT_CHARS)
                : excerpt;
        return locateSlideInTexts(getSlideTexts(blobRef, connectionId), boundedExcerpt);
    }

    /**
     * Scores each slide by the probes it contains and picks a unique best. Example: "# Quarterly
     * Revenue\n- grew 20%" gives the whole probe "#quarterlyrevenue-grew20%" (25 chars) plus
     * "quarterlyrevenue" (16) and "grew20%" (7), and the required longest match is min(12, 25) =
     * 12. A slide with only "grew 20%" scores 49 but its longest probe is 7, so it is skipped. A
     * slide with "Quarterly Revenue" scores 256 and wins unless another slide ties it.
     */
    static OptionalInt locateSlideInTexts(List<String> slideTexts, String excerpt) {
        String normalizedExcerpt = normalizeForLocate(excerpt);
        if (normalizedExcerpt.length() < MIN_LOCATE_PROBE_CHARS) return OptionalInt.empty();

        // The LinkedHashSet drops duplicate probes, so a one-line excerpt is not counted twice.
        Set<String> probes = new LinkedHashSet<>();
        probes.add(normalizedExcerpt);
        // Splits the raw excerpt because normalization removes the line breaks.
        for (String line : excerpt.split("\\R")) {
            // Strips a leading Markdown heading, bullet, quote or numbered-list marker, which
            // never appears in slide text.
            String withoutMarkdownPrefix = line.replaceFirst("^\\s*(?:#{1,6}|[-*+>]|\\d+[.)])\\s*", "");
            String probe = normalizeForLocate(withoutMarkdownPrefix);
            if (probe.length() >= MIN_LOCATE_PROBE_CHARS) probes.add(probe);
        }

        long bestScore = 0;
        int bestIndex = -1;
        boolean ambiguous = false;
        int requiredLongest = Math.min(12, normalizedExcerpt.length());
        for (int i = 0; i < slideTexts.size(); i++) {
            String slideText = normalizeForLocate(slideTexts.get(i));
            long score = 0;
            int longest = 0;
            for (String probe : probes) {
                if (!slideText.contains(probe)) continue;
                longest = Math.max(longest, probe.length());
                // Squared lengths favour long matches: one 20-char probe (400) beats three 10-char
                // probes (300).
                score += (long) probe.length() * probe.length();
            }
            // The full-excerpt bonus lifts any slide containing the whole excerpt far above slides
            // that only match individual lines.
            if (slideText.contains(normalizedExcerpt)) score += 1_000_000_000L;
            // The longest-match floor keeps short generic lines from selecting a slide on their
            // own.
            if (longest < requiredLongest || score == 0) continue;
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
                ambiguous = false;
            } else if (score == bestScore) {
                ambiguous = true;
            }
        }
        // Converts the 0-based list index to a 1-based slide number; a tie for best returns empty
        // rather than guessing.
        return bestIndex >= 0 && !ambiguous ? OptionalInt.of(bestIndex + 1) : OptionalInt.empty();
    }


    /**
     * Text for the first MAX_RENDER_SLIDES slides is cached as a JSON list whose index i is slide
     * i+1, mirroring the meta cache's read, touch and delete-on-corruption flow.
     */
    private List<String> getSlideTexts(String blobRef, String connectionId) throws IOException {
        String key = cacheKey(blobRef);
        Path textPath = cacheDir.resolve(key + TEXT_SUFFIX);
        if (Files.exists(textPath)) {
            try {
                List<String> cached = objectMapper.readValue(textPath.toFile(), new TypeReference<>() {});
                blobCacheService.touchDerivedPreview(textPath);
                return cached;
            } catch (Exception e) {
                log.warn("[PptxPreview] corrupt text cache, regenerating: {}", e.getMessage());
                Files.deleteIfExists(textPath);
            }
        }

        Path pptxFile = getBlobFile(blobRef, connectionId);
        try (InputStream fis = Files.newInputStream(pptxFile);
             XMLSlideShow ppt = new XMLSlideShow(fis)) {
            List<String> texts = new ArrayList<>();
            // Uses the same cap as rendering, so a located slide is always one that can be
            // rendered.
            int limit = Math.min(ppt.getSlides().size(), MAX_RENDER_SLIDES);
            for (int i = 0; i < limit; i++) {
                texts.add(extractSlideText(ppt.getSlides().get(i)));
            }
            Path tmp = Files.createTempFile(cacheDir, "pptx-text-", ".tmp");
            try {
                objectMapper.writeValue(tmp.toFile(), texts);
                Files.move(tmp, textPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return texts;
            } catch (IOException e) {
                // On a failed write or move, removes the temp file before rethrowing so the cache
                // directory keeps no partial output.
                Files.deleteIfExists(tmp);
                throw e;
            }
        } finally {
            cleanupTempFile(pptxFile);
        }
    }

    /**
     * Joins the text of each non-blank text shape with newlines, in POI's shape order; other
     * top-level shape kinds, such as tables and groups, are not XSLFTextShape and add nothing.
     */
    static String extractSlideText(XSLFSlide slide) {
        StringBuilder text = new StringBuilder();
        for (XSLFShape shape : slide.getShapes()) {
            if (shape instanceof XSLFTextShape textShape) {
                String t = textShape.getText();
                if (t != null && !t.isBlank()) text.append(t).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * NFKC folds compatibility forms such as full-width letters, lowercasing uses the root locale
     * to avoid locale-specific case rules, and removing all whitespace makes line wrapping
     * irrelevant; null becomes "" so it fails the minimum-length check.
     */
    private static String normalizeForLocate(String text) {
        if (text == null) return "";
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "");
    }

    /**
     * 获取或渲染单页幻灯片，返回磁盘上的 PNG 文件路径。
     */
    public Path getOrRenderSlide(String blobRef, String connectionId, int index) throws Exception {
        // A zero-byte file is not treated as a cache hit and is rendered again.
        String key = cacheKey(blobRef);
        Path slidePath = slideFilePath(key, index);

        // 磁盘缓存命中
        if (Files.exists(slidePath) && Files.size(slidePath) > 0) {
            blobCacheService.touchDerivedPreview(slidePath);
            return slidePath;
        }

        // 并发去重——同 key+index 只渲染一次
        String flightKey = key + ":" + index;
        // computeIfAbsent gives every caller for one key and index the same future, so concurrent
        // requests share one render; the task removes its entry after completing the future, so
        // later callers find the PNG on disk instead.
        CompletableFuture<Path> future = inflightRenders.computeIfAbsent(flightKey, k -> {
            CompletableFuture<Path> f = new CompletableFuture<>();
            renderPool.submit(() -> {
                try {
                    Path result = renderSingleSlide(blobRef, connectionId, key, index);
                    f.complete(result);
                } catch (Exception e) {
                    f.completeExceptionally(e);
                } finally {
                    inflightRenders.remove(flightKey);
                }
            });
            return f;
        });

        // Waits with no timeout; an out-of-range index or render error arrives as an
        // ExecutionException wrapping the original exception.
        return future.get();
    }

    /**
     * 预加载指定范围的幻灯片。
     */
    public void prefetch(String blobRef, String connectionId, int from, int to) {
        // Runs on renderPool, parses the file once and renders each uncached slide in the range
        // using the same scale as single-slide rendering.
        renderPool.submit(() -> {
            Path pptxFile = null;
            try {
                String key = cacheKey(blobRef);
                pptxFile = getBlobFile(blobRef, connectionId);
                try (InputStream fis = Files.newInputStream(pptxFile);
                     XMLSlideShow ppt = new XMLSlideShow(fis)) {

                    List<XSLFSlide> slides = ppt.getSlides();
                    // A negative or too-large `to` means the last slide, then the index is capped
                    // at 199. Example: 250 slides, from 190, to 300 renders 190 through 199.
                    int end = Math.min(to >= 0 && to < slides.size() ? to : slides.size() - 1, MAX_RENDER_SLIDES - 1);
                    Dimension pageSize = ppt.getPageSize();
                    double scale = computeScale(pageSize);
                    int w = (int) Math.ceil(pageSize.width * scale);
                    int h = (int) Math.ceil(pageSize.height * scale);

                    for (int i = from; i <= end; i++) {
                        Path slidePath = slideFilePath(key, i);
                        if (Files.exists(slidePath) && Files.size(slidePath) > 0) {
                            blobCacheService.touchDerivedPreview(slidePath);
                            continue; // 已缓存
                        }
                        // 并发去重
                        String flightKey = key + ":" + i;
                        // Skips slides that getOrRenderSlide is already rendering; prefetch itself
                        // registers nothing in inflightRenders.
                        if (inflightRenders.containsKey(flightKey)) continue;

                        final int slideIdx = i;
                        XSLFSlide slide = slides.get(slideIdx);
                        try {
                            // Drawing runs on CompletableFuture's default async executor so this
                            // pool thread can stop waiting after SLIDE_RENDER_TIMEOUT_SECONDS.
                            CompletableFuture<Void> task = CompletableFuture.runAsync(() -> {
                                try {
                                    renderSlideToFile(slide, w, h, scale, slidePath);
                                } catch (IOException ex) {
                                    throw new RuntimeException(ex);
                                }
                            });
                            // A timeout only ends the wait; the slide is then skipped and the
                            // range continues.
                            task.get(SLIDE_RENDER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            log.debug("[PptxPreview] prefetch rendered slide {}", slideIdx);
                        } catch (TimeoutException te) {
                            log.warn("[PptxPreview] prefetch slide {} timed out ({}s), skipping", slideIdx, SLIDE_RENDER_TIMEOUT_SECONDS);
                            Files.deleteIfExists(slidePath); // 清除可能不完整的文件
                        } catch (Exception e) {
                            // Any other per-slide failure is logged and the loop moves on to the
                            // next slide.
                            log.warn("[PptxPreview] prefetch slide {} failed: {}", slideIdx, e.getMessage());
                        }
                    }
                }
                log.info("[PptxPreview] prefetch complete [{}, {}]", from, to);
            } catch (Exception e) {
                log.warn("[PptxPreview] prefetch failed: {}", e.getMessage());
            } finally {
                cleanupTempFile(pptxFile);
            }
        });
    }

    /**
     * 列出缓存目录中已渲染的 slide 文件名。
     */
    public List<String> listCachedSlideFiles(String key) {
        // Returns bare file names in whatever order Files.list yields; an IOException while
        // listing returns what was collected so far, possibly nothing.
        List<String> files = new ArrayList<>();
        String prefix = key + SLIDE_PREFIX;
        try (Stream<Path> stream = Files.list(cacheDir)) {
            stream.filter(p -> {
                String name = p.getFileName().toString();
                return name.startsWith(prefix) && name.endsWith(SLIDE_EXT);
            }).forEach(p -> files.add(p.getFileName().toString()));
        } catch (IOException ignored) {}
        return files;
    }

    /**
     * 清理缓存目录中指定 key 的所有 PPTX 相关文件。
     */
    public void cleanupPptxFiles(String key) {
        // Removes the meta JSON, text JSON and slide PNGs for one full cache key; a file that
        // cannot be deleted is silently left.
        String metaName = key + META_SUFFIX;
        String textName = key + TEXT_SUFFIX;
        String slidePrefix = key + SLIDE_PREFIX;
        try (Stream<Path> stream = Files.list(cacheDir)) {
            stream.filter(p -> {
                String name = p.getFileName().toString();
                return name.equals(metaName)
                        || name.equals(textName)
                        || (name.startsWith(slidePrefix) && name.endsWith(SLIDE_EXT));
            }).forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) {} });
        } catch (IOException e) {
            log.debug("[PptxPreview] cleanup failed for key {}: {}", key.substring(0, 8), e.getMessage());
        }
    }

    // ── 内部方法 ──

    private Path renderSingleSlide(String blobRef, String connectionId, String key, int index) throws Exception {
        // The budget check comes before the range check, so an index of 200 or more fails with the
        // budget message even when the deck is shorter.
        Path pptxFile = getBlobFile(blobRef, connectionId);
        try (InputStream fis = Files.newInputStream(pptxFile);
             XMLSlideShow ppt = new XMLSlideShow(fis)) {

            List<XSLFSlide> slides = ppt.getSlides();
            // 超出渲染页数预算的索引直接拒绝
            if (index >= MAX_RENDER_SLIDES)
                throw new IllegalArgumentException(
                        "幻灯片索引超出渲染页数预算 (" + MAX_RENDER_SLIDES + ")——大文档请下载后查看");
            if (index < 0 || index >= slides.size()) {
                throw new IllegalArgumentException("Slide index out of range: " + index + " / " + slides.size());
            }

            Dimension pageSize = ppt.getPageSize();
            double scale = computeScale(pageSize);
            int w = (int) Math.ceil(pageSize.width * scale);
            int h = (int) Math.ceil(pageSize.height * scale);

            Path slidePath = slideFilePath(key, index);
            XSLFSlide slide = slides.get(index);
            // Renders only the requested slide, although the whole deck was parsed to reach it.
            renderSlideToFile(slide, w, h, scale, slidePath);
            return slidePath;
        } finally {
            cleanupTempFile(pptxFile);
        }
    }

    /**
     * The white fill is needed because TYPE_INT_RGB has no alpha and a fresh image is black, which
     * would show behind slides without a background. g.scale maps slide points to output pixels,
     * for example 0.48 turns a 4000-point width into 1920 px.
     */
    private void renderSlideToFile(XSLFSlide slide, int width, int height, double scale, Path target) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            ImageIoPictureRenderer.configure(g);
            g.scale(scale, scale);
            slide.draw(g);
        } finally {
            g.dispose();
        }

        // 原子写入：先写临时文件，成功后重命名
        Path tmp = Files.createTempFile(cacheDir, "slide-", ".tmp");
        try {
            ImageIO.write(img, "png", tmp.toFile());
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    /**
     * A file already in the blob cache is returned without the size check; only fresh downloads
     * are measured.
     */
    private Path getBlobFile(String blobRef, String connectionId) throws IOException {
        Optional<Path> cached = blobCacheService.getCachedBlob(blobRef);
        if (cached.isPresent() && Files.exists(cached.get())) {
            return cached.get();
        }
        // 流式下载
        try (BlobService.BlobDownloadHandle handle = blobService.downloadBlob(connectionId, blobRef)) {
            Path file = blobCacheService.downloadToFile(blobRef, handle.getStream());

            // 实际文件大小校验 (mutable Blob 用 500MB 上限, immutable 用缓存上限)
            long size = Files.size(file);
            // Mutable refs are capped at 500 MB, others at the cache's own limit. The message
            // rounds down to whole MB, so 600,000,000 bytes reads "572MB, over 500MB".
            long previewCap = BlobRefs.isMutable(blobRef)
                    ? 500L * 1024 * 1024   // mutable Blob 原文大小上限 500MB
                    : BlobCacheService.maxCacheableBytes();
            if (size > previewCap) {
                // The oversized download is deleted before throwing, so callers never receive a
                // path to clean up.
                cleanupTempFile(file);
                throw new IOException(
                        "PPTX 文件过大 (" + (size / 1024 / 1024) + "MB)，超过 "
                                + (previewCap / 1024 / 1024) + "MB 上限");
            }

            return file;
        }
    }

    /**
     * Null-tolerant, so prefetch can call it when getBlobFile failed before assigning a file.
     */
    private void cleanupTempFile(Path file) {
        if (file != null && blobCacheService.isTempFile(file)) {
            try { Files.deleteIfExists(file); } catch (IOException ignored) {}
        }
    }

    /**
     * Zero-pads to four digits, e.g. index 7 becomes key + ".slide-0007.png", so names sort in
     * slide order.
     */
    private Path slideFilePath(String key, int index) {
        return cacheDir.resolve(key + SLIDE_PREFIX + String.format("%04d", index) + SLIDE_EXT);
    }

    /**
     * Fits the longer edge to MAX_LONG_EDGE and never upscales: 960x540 gives min(2.0, 3.56)
     * capped to 1.0.
     */
    private double computeScale(Dimension pageSize) {
        double scale = Math.min(
                (double) MAX_LONG_EDGE / pageSize.width,
                (double) MAX_LONG_EDGE / pageSize.height
        );
        return Math.min(scale, 1.0);
    }

    /**
     * Each call also scans cacheDir to delete files from the legacy naming scheme. Local refs add
     * a size:mtime fingerprint, e.g. a 2048-byte file modified at millisecond 5000 gets
     * "2048:5000", hashed into the suffix; if the path is not a regular file or stat fails, the
     * plain namespace is used.
     */
    private String cacheKey(String blobRef) {
        String namespace = blobCacheService.sha256Hex(blobRef) + ".pptx.imageio-picture-tiff-v3";
        cleanupLegacyPreview(blobCacheService.sha256Hex(blobRef + ":" + LEGACY_CACHE_VERSION));

        if (LocalFsSourceAdapter.isLocalBlobRef(blobRef)) {
            try {
                String abs = LocalFsSourceAdapter.parseLocalBlobRef(blobRef);
                Path p = LocalPathGuard.canonicalize(abs);
                if (!Files.isRegularFile(p)) return namespace;
                String fingerprint = Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis();
                cleanupLegacyPreview(blobCacheService.sha256Hex(
                        blobRef + ":" + fingerprint + ":" + LEGACY_CACHE_VERSION));
                return namespace + ".local-" + blobCacheService.sha256Hex(fingerprint);
            } catch (Exception e) {
                log.debug("[preview] local stat failed, fallback to ref key: {}", e.getMessage());
            }
        }
        return namespace;
    }

    /**
     * Legacy names have ".pptx" between the hashed key and each suffix; delete and scan errors are
     * only logged at debug, so cleanup never blocks a preview.
     */
    private void cleanupLegacyPreview(String legacyKey) {
        String metaName = legacyKey + ".pptx" + META_SUFFIX;
        String textName = legacyKey + ".pptx" + TEXT_SUFFIX;
        String slidePrefix = legacyKey + ".pptx" + SLIDE_PREFIX;
        try (Stream<Path> files = Files.list(cacheDir)) {
            files.filter(path -> {
                String name = path.getFileName().toString();
                return name.equals(metaName)
                        || name.equals(textName)
                        || (name.startsWith(slidePrefix) && name.endsWith(SLIDE_EXT));
            }).forEach(path -> {
                try { Files.deleteIfExists(path); }
                catch (IOException deleteError) {
                    log.debug("[PptxPreview] failed to delete legacy preview {}", path, deleteError);
                }
            });
        } catch (IOException e) {
            log.debug("[PptxPreview] failed to scan legacy previews", e);
        }
    }

    private static final String META_SUFFIX = ".meta.json";
    /**
     * Shared by getSlideTexts, cleanupPptxFiles and cleanupLegacyPreview, so renaming it orphans
     * existing text caches.
     */
    private static final String TEXT_SUFFIX = ".legacy-text.json";
    private static final String SLIDE_PREFIX = ".slide-";
    private static final String SLIDE_EXT = ".png";
    /**
     * Hashed with the blob ref, and with the local fingerprint, to rebuild the keys
     * cleanupLegacyPreview deletes.
     */
    private static final String LEGACY_CACHE_VERSION = "imageio-picture-tiff-v1";
    /**
     * Bounds how much excerpt text locateSlide normalizes and probes.
     */
    private static final int MAX_LOCATE_TEXT_CHARS = 12_000;
    /**
     * Probes and whole excerpts shorter than this after normalization are ignored.
     */
    private static final int MIN_LOCATE_PROBE_CHARS = 6;

    static {
        // 最小膨胀比 0.01，即解压后最多为压缩大小的 100 倍
        ZipSecureFile.setMinInflateRatio(0.01);
        // 256MB
        ZipSecureFile.setMaxEntrySize(256L * 1024 * 1024);
    }
}

/*
 * Serves previews of legacy binary Office files: slide images and page metadata for .ppt, and
 * plain text for .doc, parsed with Apache POI. Each public method derives a cache key with
 * previewCacheKey and returns the matching file in the blob cache directory when it exists.
 * Otherwise it obtains the blob through getBlobFile, parses it, writes the result to a temp file
 * and atomically moves it into place. Slide rendering runs on a two-thread pool; inflightRenders
 * lets concurrent requests for one slide share a single render, and prefetchPpt renders a range in
 * the background.
 */
package com.mivelor.server.service;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * OLE2 文档预览（.ppt / .doc）。
 *
 * <p>基于 Apache POI {@code HSLF}/{@code HWPF} 解析二进制 OLE2 文档。
 *
 * <p>资源约束：可变文件 ≤ 500MB，其余按 {@link BlobCacheService#maxCacheableBytes()} 上限；
 * 渲染缩放至长边 {@code ≤ 1920px}；预取时单张渲染超时 {@code 30s}；最多渲染前 200 张幻灯片。
 *
 * <ul>
 *   <li>{@link #getPptMeta}、{@link #getOrRenderPptSlide}、{@link #extractDocText}：
 *       BlobDownloadHandle try-with-resources</li>
 *   <li>{@link #prefetchPpt}：提交渲染线程池后立即返回</li>
 *   <li>缓存命中：直接 {@code Files.exists()} 检查 → 返回</li>
 * </ul>
 *
 * <p>缓存（key = {sha256(blobRef)}.ppt.imageio-picture-tiff-v3，本地文件再追加 .local-{sha256(size:mtime)}）：
 * <pre>
 * fileCacheDir/{key}.meta.json              — .ppt 元数据
 * fileCacheDir/{key}.slide-0000.png         — .ppt 幻灯片 PNG（4 位补零）
 * fileCacheDir/{key}.doc.txt                — .doc 提取文本
 * </pre>
 */
@Service
public class Ole2PreviewService {

    private static final Logger log = LoggerFactory.getLogger(Ole2PreviewService.class);

    // 放宽 POI 的压缩比与单条目大小限制
    static {
        // These ZIP limits are static POI settings, so they apply to every POI use in the same
        // JVM, not just this service.
        ZipSecureFile.setMinInflateRatio(0.01);
        ZipSecureFile.setMaxEntrySize(268435456L);
    }

    private final BlobCacheService blobCacheService;
    private final BlobService blobService;
    private final ObjectMapper objectMapper;
    /**
     * The same directory the blob cache uses; temp files are created here as well, so the atomic
     * moves stay within one file system.
     */
    private final Path cacheDir;

    // 渲染线程池：2 线程
    private final ExecutorService renderPool = Executors.newFixedThreadPool(2);

    // 每张幻灯片的渲染进行中标记
    private final ConcurrentHashMap<String, CompletableFuture<Path>> inflightRenders = new ConcurrentHashMap<>();

    /** 最大渲染幻灯片数 */
    private static final int MAX_RENDER_SLIDES = 200;

    /** 最大渲染长边像素 */
    private static final int MAX_LONG_EDGE = 1920;

    /** 单页超时 */
    private static final long SLIDE_RENDER_TIMEOUT_SECONDS = 30;

    public Ole2PreviewService(BlobCacheService blobCacheService,
                              BlobService blobService,
                              ObjectMapper objectMapper) {
        this.blobCacheService = blobCacheService;
        this.blobService = blobService;
        this.objectMapper = objectMapper;
        this.cacheDir = blobCacheService.getCacheDir();
    }

    @PreDestroy
    public void shutdown() {
        // Lets running renders finish for up to 5 seconds, then interrupts them; an interrupt
        // during the wait also forces shutdown and restores the thread's interrupt flag.
        renderPool.shutdown();
        try {
            if (!renderPool.awaitTermination(5, TimeUnit.SECONDS)) {
                renderPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            renderPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("[Ole2Preview] renderPool shutdown");
    }

    // ==================== PPT 元数据 ====================

    /** .ppt 元数据 */
    public record PptMeta(int slideCount, int width, int height) {}

    /**
     * 获取 .ppt 元数据（幻灯片数、渲染尺寸）。
     */
    public PptMeta getPptMeta(String blobRef, String connectionId) throws IOException {
        // The key is recomputed on every call, and computing it also scans the cache directory for
        // legacy files to delete.
        String key = previewCacheKey(blobRef);
        Path metaPath = cacheDir.resolve(key + ".meta.json");

        // 尝试缓存命中
        if (Files.exists(metaPath)) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = objectMapper.readValue(metaPath.toFile(), Map.class);
                blobCacheService.touchDerivedPreview(metaPath);
                return new PptMeta(
                        (int) map.get("slideCount"),
                        (int) map.get("width"),
                        (int) map.get("height")
                );
            } catch (Exception e) {
                log.warn("[Ole2Preview] corrupt meta cache, regenerating: {}", e.getMessage());
                // After the bad file is deleted, control falls through to the download path, so a
                // corrupt cache costs one reparse.
                Files.deleteIfExists(metaPath);
            }
        }

        // 下载并解析
        Path pptFile = getBlobFile(blobRef, connectionId);
        try (InputStream fis = Files.newInputStream(pptFile);
             HSLFSlideShow ppt = new HSLFSlideShow(fis)) {
            Dimension pageSize = ppt.getPageSize();
            // slideCount is the document's full count; the 200-slide render budget is enforced
            // separately in renderSinglePptSlide and prefetchPpt.
            int slideCount = ppt.getSlides().size();
            double scale = computeScale(pageSize);
            // The stored width and height are the scaled render size, not the page size, so they
            // match the PNGs that renderSlideToFile produces.
            int w = (int) Math.ceil(pageSize.width * scale);
            int h = (int) Math.ceil(pageSize.height * scale);

            PptMeta meta = new PptMeta(slideCount, w, h);

            // 写入元数据缓存
            Path tmp = Files.createTempFile(cacheDir, "meta-", ".tmp");
            objectMapper.writeValue(tmp.toFile(), Map.of(
                    "slideCount", slideCount,
                    "width", w,
                    "height", h
            ));
            Files.move(tmp, metaPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

            log.info("[Ole2Preview] .ppt meta cached: {} slides, {}x{}", slideCount, w, h);
            return meta;
        } finally {
            // Deletes the file only when the blob cache reports it as temporary; a cached blob
            // stays in place.
            cleanupTempFile(pptFile);
        }
    }

    // ==================== PPT 幻灯片渲染 ====================

    /**
     * 获取指定幻灯片 PNG（无则渲染）。
     */
    public Path getOrRenderPptSlide(String blobRef, String connectionId, int index) throws Exception {
        String key = previewCacheKey(blobRef);
        Path slidePath = pptSlideFilePath(key, index);

        // A zero-length file is treated as missing and rendered again.
        if (Files.exists(slidePath) && Files.size(slidePath) > 0) {
            blobCacheService.touchDerivedPreview(slidePath);
            return slidePath;
        }

        // 合并并发请求
        String flightKey = key + ":ppt:" + index;
        // computeIfAbsent registers one future per slide key, so a request arriving while a render
        // is running gets the same future instead of submitting a second render.
        CompletableFuture<Path> future = inflightRenders.computeIfAbsent(flightKey, k -> {
            CompletableFuture<Path> f = new CompletableFuture<>();
            renderPool.submit(() -> {
                try {
                    Path result = renderSinglePptSlide(blobRef, connectionId, key, index);
                    f.complete(result);
                } catch (Exception e) {
                    f.completeExceptionally(e);
                } finally {
                    // Removing the key when the task ends sends the next request back to the PNG
                    // check on disk, so a failed render is retried by the next caller rather than
                    // remembered.
                    inflightRenders.remove(flightKey);
                }
            });
            return f;
        });

        // Blocks the caller until the render finishes; a render failure surfaces as an
        // ExecutionException wrapping the original exception.
        return future.get();
    }

    /**
     * 异步预取 .ppt 幻灯片 [from, to]。
     */
    public void prefetchPpt(String blobRef, String connectionId, int from, int to) {
        // Returns at once; the document is downloaded and parsed once, and the range is rendered
        // slide by slide inside this single pool task.
        renderPool.submit(() -> {
            Path pptFile = null;
            try {
                String key = previewCacheKey(blobRef);
                pptFile = getBlobFile(blobRef, connectionId);
                try (InputStream fis = Files.newInputStream(pptFile);
                     HSLFSlideShow ppt = new HSLFSlideShow(fis)) {
                    List<HSLFSlide> slides = ppt.getSlides();
                    // A negative or too-large `to` means the last slide, and the result is capped
                    // at index 199: 50 slides with to = -1 give end 49, and 250 slides with to =
                    // 300 give min(249, 199) = 199.
                    int end = Math.min(to >= 0 && to < slides.size() ? to : slides.size() - 1, MAX_RENDER_SLIDES - 1);
                    Dimension pageSize = ppt.getPageSize();
                    double scale = computeScale(pageSize);
                    int w = (int) Math.ceil(pageSize.width * scale);
                    int h = (int) Math.ceil(pageSize.height * scale);

                    for (int i = from; i <= end; i++) {
                        Path slidePath = pptSlideFilePath(key, i);
                        if (Files.exists(slidePath) && Files.size(slidePath) > 0) {
                            blobCacheService.touchDerivedPreview(slidePath);
                            continue;
                        }
                        String flightKey = key + ":ppt:" + i;
                        // Slides that a request is already rendering are skipped; the prefetch
                        // itself does not register in inflightRenders.
                        if (inflightRenders.containsKey(flightKey)) continue;

                        final int slideIdx = i;
                        final HSLFSlide slide = slides.get(slideIdx);
                        try {
                            // runAsync without an executor runs the render on the common ForkJoin
                            // pool, and this pool thread waits at most 30 seconds for it.
                            CompletableFuture<Void> task = CompletableFuture.runAsync(() -> {
                                try {
                                    renderSlideToFile(slide, w, h, scale, slidePath);
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            });
                            task.get(SLIDE_RENDER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            log.debug("[Ole2Preview] prefetch rendered .ppt slide {}", slideIdx);
                        } catch (TimeoutException te) {
                            log.warn("[Ole2Preview] prefetch .ppt slide {} timed out ({}s), skipping", slideIdx, SLIDE_RENDER_TIMEOUT_SECONDS);
                            // On timeout the slide's target file is deleted and the loop moves on;
                            // any other per-slide failure is only logged and does not stop the
                            // range.
                            Files.deleteIfExists(slidePath);
                        } catch (Exception e) {
                            log.warn("[Ole2Preview] prefetch .ppt slide {} failed: {}", slideIdx, e.getMessage());
                        }
                    }
                }
                log.info("[Ole2Preview] .ppt prefetch complete [{}, {}]", from, to);
            } catch (Exception e) {
                // A failure to download or parse the document ends the whole prefetch, and it is
                // only logged because no caller waits on this task.
                log.warn("[Ole2Preview] .ppt prefetch failed: {}", e.getMessage());
            } finally {
                cleanupTempFile(pptFile);
            }
        });
    }

    // ==================== DOC 文本提取 ====================

    /**
     * 提取 .doc 纯文本（缓存命中直接返回）。
     */
    public String extractDocText(String blobRef, String connectionId) throws IOException {
        String key = previewCacheKey(blobRef);
        Path textPath = cacheDir.resolve(key + ".doc.txt");

        // 缓存命中
        if (Files.exists(textPath)) {
            try {
                String cached = Files.readString(textPath, StandardCharsets.UTF_8);
                blobCacheService.touchDerivedPreview(textPath);
                return cached;
            } catch (IOException e) {
                log.warn("[Ole2Preview] corrupt doc-text cache, regenerating: {}", e.getMessage());
                Files.deleteIfExists(textPath);
            }
        }

        // 下载并提取
        Path docFile = getBlobFile(blobRef, connectionId);
        try (InputStream fis = Files.newInputStream(docFile);
             HWPFDocument doc = new HWPFDocument(fis);
             WordExtractor extractor = new WordExtractor(doc)) {
            String text = extractor.getText();

            // 写入缓存
            Path tmp = Files.createTempFile(cacheDir, "doctxt-", ".tmp");
            // A failure to write the cache is logged and the extracted text is still returned; the
            // temp file is removed so no partial file remains.
            try {
                Files.writeString(tmp, text, StandardCharsets.UTF_8);
                Files.move(tmp, textPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Files.deleteIfExists(tmp);
                log.warn("[Ole2Preview] failed to cache doc text: {}", e.getMessage());
            }
            return text;
        } finally {
            cleanupTempFile(docFile);
        }
    }

    // ==================== 内部渲染 ====================

    private Path renderSinglePptSlide(String blobRef, String connectionId, String key, int index) throws Exception {
        Path pptFile = getBlobFile(blobRef, connectionId);
        try (InputStream fis = Files.newInputStream(pptFile);
             HSLFSlideShow ppt = new HSLFSlideShow(fis)) {
            List<HSLFSlide> slides = ppt.getSlides();
            // The budget check comes before the range check, so index 250 in a 100-slide deck
            // reports the budget error rather than out-of-range.
            if (index >= MAX_RENDER_SLIDES) {
                throw new IllegalArgumentException("幻灯片索引超出渲染页数预算 (" + MAX_RENDER_SLIDES + ")——大文档请下载后查看");
            }
            if (index < 0 || index >= slides.size()) {
                throw new IllegalArgumentException("Slide index out of range: " + index + " / " + slides.size());
            }

            // Page size and scale are computed the same way as in getPptMeta, so the PNG matches
            // the dimensions reported there.
            Dimension pageSize = ppt.getPageSize();
            double scale = computeScale(pageSize);
            int w = (int) Math.ceil(pageSize.width * scale);
            int h = (int) Math.ceil(pageSize.height * scale);
            Path slidePath = pptSlideFilePath(key, index);

            renderSlideToFile(slides.get(index), w, h, scale, slidePath);
            return slidePath;
        } finally {
            cleanupTempFile(pptFile);
        }
    }

    private void renderSlideToFile(HSLFSlide slide, int width, int height, double scale,
                                   Path target) throws IOException {
        // TYPE_INT_RGB has no alpha and starts black, so the white fill gives slides without their
        // own background a white page.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            ImageIoPictureRenderer.configure(g);
            // The slide draws in its own page coordinates and this transform maps them to pixels;
            // for example, scale 0.5 draws a 3840-wide page into 1920 pixels.
            g.scale(scale, scale);
            slide.draw(g);
        } finally {
            g.dispose();
        }

        // 原子写入
        Path tmp = Files.createTempFile(cacheDir, "slide-", ".tmp");
        try {
            ImageIO.write(img, "png", tmp.toFile());
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    // ==================== 工具方法 ====================

    private Path getBlobFile(String blobRef, String connectionId) throws IOException {
        Optional<Path> cached = blobCacheService.getCachedBlob(blobRef);
        // A cached entry whose file no longer exists is ignored, and the blob is downloaded again.
        if (cached.isPresent() && Files.exists(cached.get())) {
            return cached.get();
        }
        try (BlobService.BlobDownloadHandle handle = blobService.downloadBlob(connectionId, blobRef)) {
            Path file = blobCacheService.downloadToFile(blobRef, handle.getStream());
            long size = Files.size(file);
            // 文档预览单文件硬上限：可变文件 500MB，其余按 maxCacheableBytes()
            long previewCap = BlobRefs.isMutable(blobRef)
                    ? 500L * 1024 * 1024 : BlobCacheService.maxCacheableBytes();
            // For example, a mutable ref of 600MB exceeds the 500MB cap: the file is removed if it
            // is temporary, and the message reports 600MB against 500MB; integer division
            // truncates, so 500.5MB would read as 500MB.
            if (size > previewCap) {
                cleanupTempFile(file);
                throw new IOException("文件过大 (" + (size / 1024 / 1024) + "MB)，超过 "
                        + (previewCap / 1024 / 1024) + "MB 上限");
            }
            return file;
        }
    }

    private void cleanupTempFile(Path file) {
        if (file != null && blobCacheService.isTempFile(file)) {
            try { Files.deleteIfExists(file); } catch (IOException ignored) {}
        }
    }

    private Path pptSlideFilePath(String key, int index) {
        // Zero-padded to four digits, so index 7 gives ".slide-0007.png".
        return cacheDir.resolve(key + ".slide-" + String.format("%04d", index) + ".png");
    }

    private double computeScale(Dimension pageSize) {
        // Fits the longer side to 1920 pixels without upscaling: a 720x540 page gives min(2.67,
        // 3.56), capped to 1.0, so 720x540; a 3840x2160 page gives min(0.5, 0.89) = 0.5, so
        // 1920x1080; a zero dimension gives an infinite ratio, which the cap turns into 1.0.
        double scale = Math.min(
                (double) MAX_LONG_EDGE / pageSize.width,
                (double) MAX_LONG_EDGE / pageSize.height
        );
        return Math.min(scale, 1.0); // 不上采样
    }

    private static final String PPT_META_SUFFIX = ".meta.json";
    private static final String PPT_SLIDE_PREFIX = ".slide-";
    private static final String SLIDE_EXT = ".png";

    private static final String DOC_TEXT_SUFFIX = ".doc.txt";

    /**
     * Old key format: hash of the ref joined with this version string; files named by such keys
     * are removed by cleanupLegacyPreview.
     */
    private static final String LEGACY_CACHE_VERSION = "imageio-picture-tiff-v1";

    private String previewCacheKey(String blobRef) {
        // One namespace serves the meta, slides and doc text of the same ref, told apart by their
        // file suffixes.
        String namespace = blobCacheService.sha256Hex(blobRef) + ".ppt.imageio-picture-tiff-v3";
        String legacyRefKey = blobCacheService.sha256Hex(blobRef + ":" + LEGACY_CACHE_VERSION);
        cleanupLegacyPreview(legacyRefKey);
        // For local files the size and modification time are hashed into the key, so editing the
        // file on disk yields a new key and old previews are not reused; e.g. size 2048 and mtime
        // 5000 hash "2048:5000"; if the path is not a regular file or stat fails, the plain
        // namespace is used.
        if (LocalFsSourceAdapter.isLocalBlobRef(blobRef)) {
            try {
                String abs = LocalFsSourceAdapter.parseLocalBlobRef(blobRef);
                Path p = LocalPathGuard.canonicalize(abs);
                if (!Files.isRegularFile(p)) return namespace;
                String fingerprint = Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis();
                // Also removes files under the old-format key built from this fingerprint.
                cleanupLegacyPreview(blobCacheService.sha256Hex(blobRef + ":" + fingerprint + ":" + LEGACY_CACHE_VERSION));
                return namespace + ".local-" + blobCacheService.sha256Hex(fingerprint);
            } catch (Exception e) {
                log.debug("[preview] local stat failed, fallback to ref key: {}", e.getMessage());
            }
        }
        return namespace;
    }

    private void cleanupLegacyPreview(String legacyKey) {
        String metaName = legacyKey + ".ppt" + PPT_META_SUFFIX;
        String textName = legacyKey + DOC_TEXT_SUFFIX;
        String slidePrefix = legacyKey + ".ppt" + PPT_SLIDE_PREFIX;
        // Lists the whole cache directory on each call and deletes only the files named by the
        // legacy key: its .ppt meta file, its .doc.txt file and its .ppt slide PNGs.
        try (Stream<Path> files = Files.list(cacheDir)) {
            files.filter(path -> {
                        String name = path.getFileName().toString();
                        return name.equals(metaName) || name.equals(textName)
                                || name.startsWith(slidePrefix) && name.endsWith(SLIDE_EXT);
                    })
                    .forEach(path -> {
                        // A failed delete is logged at debug level, and the scan continues with
                        // the next file.
                        try { Files.deleteIfExists(path); } catch (IOException e) { log.debug("[Ole2Preview] failed to delete legacy preview {}", path, e); }
                    });
        } catch (IOException e) {
            log.debug("[Ole2Preview] failed to scan legacy previews", e);
        }
    }
}

/*
 * Turns TIFF blobs into cached PNG page previews and cached JSON page metadata. getMeta reads the
 * page count and scaled page sizes once and stores them in the shared cache directory.
 * getOrRenderPage checks the requested index against that metadata, then returns a cached PNG or
 * waits on a render that runs on a two-thread pool shared with prefetch. Concurrent
 * getOrRenderPage calls for the same page share one future. Source files come from the blob cache
 * or a fresh download, and downloaded temp copies are deleted once each operation finishes.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TiffPreviewService {

    /**
     * Caps both the page index a caller may request and the page count countPages accepts, so a
     * file with more pages than this is refused entirely, not truncated.
     */
    static final int MAX_RENDER_PAGES = 200;
    static final int MAX_LONG_EDGE = 1920;
    /**
     * MAX_RASTER_PIXELS and MAX_RASTER_BYTES bound the decoded raster after subsampling. At 32
     * bits per pixel the byte cap allows 25,165,824 pixels, so the pixel cap binds; at 64 bits it
     * allows 12,582,912, so the byte cap binds.
     */
    static final long MAX_RASTER_PIXELS = 16_000_000L;
    static final long MAX_RASTER_BYTES = 96L * 1024 * 1024;

    private static final long RENDER_TIMEOUT_SECONDS = 30;
    /**
     * Part of every cache key, so changing it leaves all earlier meta and page files unreachable.
     */
    private static final String CACHE_VERSION = "imageio-tiff-v1";
    private static final Logger log = LoggerFactory.getLogger(TiffPreviewService.class);

    private final BlobCacheService blobCacheService;
    private final BlobService blobService;
    private final ObjectMapper objectMapper;
    private final Path cacheDir;
    /**
     * Page renders and prefetch tasks share these two threads; one prefetch holds a thread for its
     * whole page range.
     */
    private final ExecutorService renderPool = Executors.newFixedThreadPool(2);
    /**
     * Keyed by "cacheKey:index"; the render task removes its own entry when it finishes, whether
     * it succeeded or failed.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Path>> inflightRenders = new ConcurrentHashMap<>();

    public TiffPreviewService(BlobCacheService blobCacheService, BlobService blobService,
                              ObjectMapper objectMapper) {
        this.blobCacheService = blobCacheService;
        this.blobService = blobService;
        this.objectMapper = objectMapper;
        this.cacheDir = blobCacheService.getCacheDir();
    }

    /**
     * Lets queued renders finish for up to 5 seconds before interrupting them.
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
    }

    public TiffMeta getMeta(String blobRef, String connectionId) throws IOException {
        String key = previewCacheKey(blobRef);
        Path metaPath = cacheDir.resolve(key + ".meta.json");
        // A metadata file that fails to parse is deleted and rebuilt from the source below instead
        // of failing the request.
        if (Files.isRegularFile(metaPath)) {
            try {
                TiffMeta cached = objectMapper.readValue(metaPath.toFile(), TiffMeta.class);
                blobCacheService.touchDerivedPreview(metaPath);
                return cached;
            } catch (Exception e) {
                log.warn("[TiffPreview] corrupt meta cache, regenerating: {}", e.getMessage());
                Files.deleteIfExists(metaPath);
            }
        }

        Path source = getBlobFile(blobRef, connectionId);
        try {
            TiffMeta meta = readMeta(source);
            // Writing to a temp file and moving it atomically means concurrent readers see either
            // no meta file or a complete one.
            Path tmp = Files.createTempFile(cacheDir, "tiff-meta-", ".tmp");
            try {
                objectMapper.writeValue(tmp.toFile(), meta);
                Files.move(tmp, metaPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Files.deleteIfExists(tmp);
                throw e;
            }
            return meta;
        } finally {
            cleanupTempFile(source);
        }
    }

    /**
     * The budget check runs before any I/O. The page-count check needs metadata, which may require
     * downloading the blob.
     */
    public Path getOrRenderPage(String blobRef, String connectionId, int index) throws Exception {
        if (index < 0 || index >= MAX_RENDER_PAGES) {
            throw new IllegalArgumentException("TIFF 页索引超出渲染预算: " + index);
        }
        TiffMeta meta = getMeta(blobRef, connectionId);
        if (index >= meta.pageCount()) {
            throw new IllegalArgumentException("TIFF 页索引越界: " + index + " / " + meta.pageCount());
        }

        String key = previewCacheKey(blobRef);
        Path pagePath = pageFilePath(key, index);
        // A zero-length file is treated as missing and is rendered again.
        if (Files.isRegularFile(pagePath) && Files.size(pagePath) > 0) {
            blobCacheService.touchDerivedPreview(pagePath);
            return pagePath;
        }

        // Concurrent requests for the same page share one render
        String flightKey = key + ":" + index;
        // The task is submitted inside computeIfAbsent, so only the caller that creates the map
        // entry starts a render, and later callers for the same page wait on the same future.
        CompletableFuture<Path> future = inflightRenders.computeIfAbsent(flightKey, ignored -> {
            CompletableFuture<Path> created = new CompletableFuture<>();
            renderPool.submit(() -> {
                try {
                    created.complete(renderSinglePage(blobRef, connectionId, key, index));
                } catch (Exception e) {
                    created.completeExceptionally(e);
                } finally {
                    inflightRenders.remove(flightKey);
                }
            });
            return created;
        });

        try {
            return future.get(RENDER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // CompletableFuture.cancel does not interrupt the pool task, so the render may still
            // finish and write the PNG for a later request.
            future.cancel(true);
            throw new IOException("TIFF 页面渲染超时", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /**
     * A negative `to` means the last page, and both ends are clamped to the file. For example,
     * with 5 pages, from -3 and to -1 render pages 0 to 4, and to 10 also stops at 4. The source
     * is fetched once and reused for every page, and a failed page is logged without stopping the
     * rest.
     */
    public void prefetch(String blobRef, String connectionId, int from, int to) {
        renderPool.submit(() -> {
            Path source = null;
            try {
                TiffMeta meta = getMeta(blobRef, connectionId);
                String key = previewCacheKey(blobRef);
                int start = Math.max(0, from);
                int end = Math.min(to < 0 ? meta.pageCount() - 1 : to, meta.pageCount() - 1);
                source = getBlobFile(blobRef, connectionId);
                for (int i = start; i <= end; i++) {
                    Path pagePath = pageFilePath(key, i);
                    if (Files.isRegularFile(pagePath) && Files.size(pagePath) > 0) continue;
                    // Skips pages that a getOrRenderPage call is already rendering. The check and
                    // the render below are not atomic.
                    if (inflightRenders.containsKey(key + ":" + i)) continue;
                    try {
                        renderSinglePage(source, key, i);
                    } catch (Exception e) {
                        log.warn("[TiffPreview] prefetch page {} failed: {}", i, e.getMessage());
                    }
                }
            } catch (Exception e) {
                log.warn("[TiffPreview] prefetch failed: {}", e.getMessage());
            } finally {
                cleanupTempFile(source);
            }
        });
    }

    /**
     * Runs the decode budget check on every page, so a file with one oversized page gets no
     * metadata and no page can be previewed. countPages guarantees at least one page, so get(0) is
     * safe.
     */
    private TiffMeta readMeta(Path source) throws IOException {
        return withReader(source, reader -> {
            int pageCount = countPages(reader);
            List<Integer> widths = new ArrayList<>(pageCount);
            List<Integer> heights = new ArrayList<>(pageCount);
            for (int i = 0; i < pageCount; i++) {
                int width = reader.getWidth(i);
                int height = reader.getHeight(i);
                assertDecodeBudget(reader, i, width, height);
                Dimension scaled = scaledDimensions(width, height);
                widths.add(scaled.width);
                heights.add(scaled.height);
            }
            return new TiffMeta(pageCount, widths.get(0), heights.get(0),
                    List.copyOf(widths), List.copyOf(heights));
        });
    }

    // Probes page indexes until the reader runs out of images
    private static int countPages(ImageReader reader) throws IOException {
        int count = 0;
        while (count <= MAX_RENDER_PAGES) {
            try {
                reader.getWidth(count);
                count++;
            } catch (IndexOutOfBoundsException end) {
                if (count == 0) {
                    throw new IOException("TIFF 不包含可预览页面");
                }
                return count;
            }
        }
        throw new IOException("TIFF 页数超过 " + MAX_RENDER_PAGES + " 页预览预算");
    }

    /**
     * Fetches the source for a single render and removes any downloaded temp copy afterwards;
     * prefetch calls the Path overload so it downloads once.
     */
    private Path renderSinglePage(String blobRef, String connectionId, String key, int index) throws IOException {
        Path source = getBlobFile(blobRef, connectionId);
        try {
            return renderSinglePage(source, key, index);
        } finally {
            cleanupTempFile(source);
        }
    }

    private Path renderSinglePage(Path source, String key, int index) throws IOException {
        return withReader(source, reader -> {
            final int width;
            final int height;
            try {
                width = reader.getWidth(index);
                height = reader.getHeight(index);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException("TIFF 页索引越界: " + index, e);
            }
            // Rechecks the budget on the render path, because page files can be rendered when the
            // cached metadata was built under different limits or not by this reader.
            int bitsPerPixel = assertDecodeBudget(reader, index, width, height);

            ImageReadParam param = reader.getDefaultReadParam();
            // Subsampling makes the decoder skip pixels while it reads, so the full-resolution
            // raster is never held in memory.
            int period = decodePeriod(width, height, bitsPerPixel);
            if (period > 1) {
                param.setSourceSubsampling(period, period, 0, 0);
            }

            BufferedImage decoded = reader.read(index, param);
            if (decoded == null) {
                throw new IOException("TIFF 页面解码失败: " + index);
            }

            Dimension target = scaledDimensions(width, height);
            // TYPE_INT_RGB has no alpha channel, and the white fill makes transparent source
            // pixels render as white. drawImage then scales the subsampled image up or down to the
            // target size.
            BufferedImage output = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = output.createGraphics();
            try {
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, target.width, target.height);
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                graphics.drawImage(decoded, 0, 0, target.width, target.height, null);
            } finally {
                graphics.dispose();
            }

            Path pagePath = pageFilePath(key, index);
            Path tmp = Files.createTempFile(cacheDir, "tiff-page-", ".tmp");
            try {
                // ImageIO.write returns false when no PNG writer is registered, so that case is
                // turned into an exception here.
                if (!ImageIO.write(output, "png", tmp.toFile())) {
                    throw new IOException("JDK ImageIO 缺少 PNG writer");
                }
                Files.move(tmp, pagePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                return pagePath;
            } catch (IOException e) {
                Files.deleteIfExists(tmp);
                throw e;
            } finally {
                decoded.flush();
                output.flush();
            }
        });
    }

    @FunctionalInterface
    private interface ReaderWork<T> {
        T read(ImageReader reader) throws IOException;
    }

    private <T> T withReader(Path source, ReaderWork<T> work) throws IOException {
        // Check the TIFF magic bytes ("II*\0" or "MM\0*") before handing the file to ImageIO
        try (InputStream probe = Files.newInputStream(source)) {
            byte[] header = probe.readNBytes(4);
            boolean littleEndian = header.length == 4 && header[0] == 'I' && header[1] == 'I'
                    && header[2] == 42 && header[3] == 0;
            boolean bigEndian = header.length == 4 && header[0] == 'M' && header[1] == 'M'
                    && header[2] == 0 && header[3] == 42;
            if (!littleEndian && !bigEndian) {
                throw new IOException("文件不是 TIFF 格式");
            }
        }

        // setInput with seekForwardOnly false allows random access to any page index, and
        // ignoreMetadata true skips metadata the preview does not use.
        try (ImageInputStream input = ImageIO.createImageInputStream(source.toFile())) {
            if (input == null) {
                throw new IOException("无法创建 TIFF 输入流");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("JDK ImageIO 不支持此 TIFF 编码");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, false, true);
                return work.read(reader);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * The scale is capped at 1, so small pages keep their size. For example, 4000x3000 gives
     * min(1, 0.48, 0.64) = 0.48, or 1920x1440. ceil and max(1, …) keep both sides at least 1
     * pixel.
     */
    private static Dimension scaledDimensions(int width, int height) {
        double scale = Math.min(1.0d, Math.min((double) MAX_LONG_EDGE / width, (double) MAX_LONG_EDGE / height));
        return new Dimension(
                Math.max(1, (int) Math.ceil(width * scale)),
                Math.max(1, (int) Math.ceil(height * scale)));
    }

    /**
     * The pixel check applies to the full page before subsampling, at five times MAX_RASTER_PIXELS
     * (80,000,000). The byte check covers one tile, or the whole page when the reader reports no
     * tiling. For example, an untiled 8000x8000 page at 48 bits passes the pixel check with
     * 64,000,000 pixels but needs 384,000,000 bytes and is rejected.
     */
    private static int assertDecodeBudget(ImageReader reader, int index, int width, int height) throws IOException {
        long pixels = (long) width * height;
        if (width <= 0 || height <= 0 || pixels > MAX_RASTER_PIXELS * 5L) {
            throw new IOException("TIFF 页面尺寸超过解码预算: " + width + "x" + height
                    + " (limit " + (MAX_RASTER_PIXELS * 5L) + "px)");
        }
        int bitsPerPixel = ImageIoPictureRenderer.bitsPerPixel(reader, index);
        long tileWidth = Math.min(width, positiveOr(reader.getTileWidth(index), width));
        long tileHeight = Math.min(height, positiveOr(reader.getTileHeight(index), height));
        long decodeBytes = tileWidth * tileHeight * bitsPerPixel / 8;
        if (decodeBytes > 320_000_000L) {
            throw new IOException("TIFF 页面位深超过解码预算: " + width + "x" + height + "x" + bitsPerPixel
                    + "bit (limit 320000000 bytes)");
        }
        return bitsPerPixel;
    }

    // Smallest subsampling step that keeps the decoded raster within the pixel/byte budget
    static int decodePeriod(int width, int height, int bitsPerPixel) {
        // Worked example: 10000x8000 at 24 bits gives a budget of min(16,000,000, 33,554,432) =
        // 16,000,000. The sqrt estimate is 2, but 5000x4000 = 20,000,000 is still over budget, so
        // the loop moves to 3 (3334x2667 = 8,891,778).
        long budget = Math.max(1L, Math.min(MAX_RASTER_PIXELS,
                (MAX_RASTER_BYTES * 8) / Math.max(1, bitsPerPixel)));
        int period = Math.max(1, (int) Math.sqrt((double) width * height / budget));
        while (Math.ceilDiv((long) width, period) * Math.ceilDiv((long) height, period) > budget) {
            period++;
        }
        return period;
    }

    /**
     * Falls back to the full page dimension when the reader reports a non-positive tile size.
     */
    private static int positiveOr(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    /**
     * For local file refs, a hash of the size and modified time is added to the key, so editing
     * the file on disk makes old pages and meta unreachable. When the file is missing or cannot be
     * read, the key falls back to the ref alone.
     */
    private String previewCacheKey(String blobRef) {
        String namespace = blobCacheService.sha256Hex(blobRef) + ".tiff." + CACHE_VERSION;
        if (LocalFsSourceAdapter.isLocalBlobRef(blobRef)) {
            try {
                String absolute = LocalFsSourceAdapter.parseLocalBlobRef(blobRef);
                Path path = LocalPathGuard.canonicalize(absolute);
                if (!Files.isRegularFile(path)) return namespace;
                String fingerprint = Files.size(path) + ":" + Files.getLastModifiedTime(path).toMillis();
                return namespace + ".local-" + blobCacheService.sha256Hex(fingerprint);
            } catch (Exception e) {
                log.debug("[TiffPreview] local stat failed, fallback to ref key: {}", e.getMessage());
            }
        }
        return namespace;
    }

    /**
     * Callers must pass the result to cleanupTempFile; a downloaded copy may be temporary. Mutable
     * refs are capped at 500 MiB, while other refs use the cache's own cacheable-size limit.
     */
    private Path getBlobFile(String blobRef, String connectionId) throws IOException {
        Optional<Path> cached = blobCacheService.getCachedBlob(blobRef);
        if (cached.isPresent() && Files.exists(cached.get())) {
            return cached.get();
        }
        try (BlobService.BlobDownloadHandle handle = blobService.downloadBlob(connectionId, blobRef)) {
            Path file = blobCacheService.downloadToFile(blobRef, handle.getStream());
            long size = Files.size(file);
            long previewCap = BlobRefs.isMutable(blobRef)
                    ? 500L * 1024 * 1024
                    : BlobCacheService.maxCacheableBytes();
            // An oversized download is deleted before the error is thrown, so callers never
            // receive a path they would need to clean up.
            if (size > previewCap) {
                cleanupTempFile(file);
                throw new IOException("TIFF 文件过大，超过 " + (previewCap / 1024 / 1024) + "MB 预览上限");
            }
            return file;
        }
    }

    /**
     * Deletes only files the blob cache reports as temporary, so cached blobs survive. Delete
     * failures are ignored.
     */
    private void cleanupTempFile(Path file) {
        if (file != null && blobCacheService.isTempFile(file)) {
            try { Files.deleteIfExists(file); } catch (IOException ignored) {}
        }
    }

    /**
     * The index is zero-padded to four digits, so page 7 of key k becomes k.page-0007.png.
     */
    private Path pageFilePath(String key, int index) {
        return cacheDir.resolve(key + ".page-" + String.format("%04d", index) + ".png");
    }

    /**
     * width and height repeat page 0's scaled size; widths and heights hold the scaled size of
     * each page in order.
     */
    public record TiffMeta(
            int pageCount,
            int width,
            int height,
            List<Integer> widths,
            List<Integer> heights
    ) {}
}

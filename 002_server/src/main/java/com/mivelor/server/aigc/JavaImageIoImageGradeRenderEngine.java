/*
 * Renders a graded image preview or export. It validates and decodes source bytes, applies the
 * enabled operations of an edit graph tile by tile with optional masks, then crops, resizes and
 * encodes the result as PNG, 16-bit PNG or JPEG, and records quality analysis next to the bytes.
 * render is the main path: argument checks, framing and pixel-budget checks, a cache lookup, a
 * render permit, a cached decode of the source, tiled adjustment, resampling, encoding, and
 * finally retaining the result in the ImageGradeRenderCache. renderCached and cacheRendered build
 * the same cache key as render, so a result can be read or stored without rendering. Every cache
 * access runs between cache.begin and cache.end for one lease, and pixel work happens in linear
 * light before gamut mapping and the transfer encode write it back. Static helpers also embed an
 * sRGB ICC profile into PNG or JPEG export bytes and read JPEG orientation from EXIF.
 */
package com.mivelor.server.aigc;

import jakarta.annotation.PreDestroy;

import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.springframework.stereotype.Component;

@Component
public class JavaImageIoImageGradeRenderEngine implements ImageGradeRenderEngine {
    /**
     * Part of every cache key, so entries stored under a different contract string never match a
     * lookup here.
     */
    public static final String CONTRACT = "java-imageio-linear-srgb-hi16-v9";
    /**
     * Edge length of the square tiles that adjust processes; it is also reported as tileSize in
     * each freshly rendered result.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Allowed previewTier values. render rejects any other value, while the tier is left out of
     * the cache key and is only copied onto the returned result.
     */
    private static final Set<String> PREVIEW_TIERS = Set.of("interactive", "fit", "candidate",
            "snapshot", "full", "export");
    private final ImageGradeRenderCache cache;
    /**
     * The no-argument constructor builds its own cache from two sizes, 128 × 1024 × 1024 and 32 ×
     * 1024 × 1024 bytes.
     */
    public JavaImageIoImageGradeRenderEngine() { this(new ImageGradeRenderCache(128L * 1024L * 1024L, 32L * 1024L * 1024L)); }
    JavaImageIoImageGradeRenderEngine(ImageGradeRenderCache cache) {
        this.cache = cache;
    }
    @Override public String contract() { return CONTRACT; }
    @Override public void invalidateCache(String projectId) { cache.invalidate(projectId); }
    @PreDestroy public void clearCache() { cache.clear(); }
    /**
     * Looks up a finished result without rendering. The key is built exactly as in render, so a
     * hit here is what render would have returned, and null means a miss. A hit is rewrapped so
     * the caller's previewTier replaces the stored one, while the bytes, analysis and other fields
     * are reused.
     */
    @Override public Rendered renderCached(byte[] source, ImageGradeEditGraph graph,
            int maxEdge, String format, double quality, String previewTier,
            ImageGradeCrop crop, Map<String, byte[]> maskArtifacts, CacheScope scope) {
        Map<String, byte[]> masks = maskArtifacts == null ? Map.of() : maskArtifacts;
        // Mask hashes go into a TreeMap so the key does not depend on the caller's map order, and
        // a null artifact is keyed as "missing" rather than skipped.
        Map<String, String> maskHashes = new TreeMap<>();
        masks.forEach((hash, bytes) -> maskHashes.put(hash, bytes == null ? "missing" : digest(bytes)));
        ImageGradeRenderCache.RenderKey key = new ImageGradeRenderCache.RenderKey(
                scope, digest(source), graph.fingerprint(), Map.copyOf(maskHashes), maxEdge,
                format, quality, "shared-pixels", crop, CONTRACT);
        // The lease is always ended in finally, even when the lookup throws.
        ImageGradeRenderCache.Lease lease = cache.begin(scope);
        try {
            Rendered cached = cache.rendered(lease, key);
            if (cached == null) return null;
            return new Rendered(cached.bytes(), cached.mimeType(), cached.width(),
                    cached.height(), cached.analysis(), cached.colorManagement(),
                    previewTier, cached.tileSize(), cached.authoritative(), cached.graphHash());
        } finally {
            cache.end(lease);
        }
    }
    @Override public Rendered render(byte[] source, ImageGradeEditGraph graph, int maxEdge,
            String format, double quality, String previewTier, ImageGradeCrop crop,
            Map<String, byte[]> maskArtifacts) {
        return render(source, graph, maxEdge, format, quality, previewTier, crop,
                maskArtifacts, null);
    }
    /**
     * Stores an externally produced result under the same key render would compute; neither the
     * source nor the result is validated before it is retained.
     */
    @Override public void cacheRendered(byte[] source, ImageGradeEditGraph graph, int maxEdge,
            String format, double quality, String previewTier, ImageGradeCrop crop,
            Map<String, byte[]> maskArtifacts, CacheScope scope, Rendered rendered) {
        Map<String, byte[]> masks = maskArtifacts == null ? Map.of() : maskArtifacts;
        Map<String, String> maskHashes = new TreeMap<>();
        masks.forEach((hash, bytes) -> maskHashes.put(hash, bytes == null ? "missing" : digest(bytes)));
        ImageGradeRenderCache.RenderKey key = new ImageGradeRenderCache.RenderKey(
                scope, digest(source), graph.fingerprint(), Map.copyOf(maskHashes), maxEdge,
                format, quality, "shared-pixels", crop, CONTRACT);
        ImageGradeRenderCache.Lease lease = cache.begin(scope);
        try { cache.retain(lease, key, rendered); } finally { cache.end(lease); }
    }
    /**
     * Checks arguments in a fixed order before any hashing or decoding, then returns a cached
     * result when one exists. Only on a miss does it acquire a render permit and do the pixel
     * work. maxEdge 0 means no downscaling; any other value up to 4096 caps the longer output
     * edge.
     */
    @Override public Rendered render(byte[] source, ImageGradeEditGraph graph, int maxEdge,
            String format, double quality, String previewTier, ImageGradeCrop crop,
            Map<String, byte[]> maskArtifacts, CacheScope scope) {
        // The same byte limit is applied again to the encoded output further down.
        if (source == null || source.length == 0
                || source.length > 201326592)
            throw new IllegalArgumentException("image_bytes_budget");
        if (graph == null || maxEdge < 0 || maxEdge > 4096)
            throw new IllegalArgumentException("preview_size_invalid");
        if (!PREVIEW_TIERS.contains(previewTier))
            throw new IllegalArgumentException("preview_tier_invalid");
        // quality must be finite and between 0.1 and 1. Only the JPEG writer uses it, but it
        // enters the key for every format.
        if (!List.of("png", "png16", "jpeg").contains(format)
                || !Double.isFinite(quality) || quality < .1 || quality > 1)
            throw new IllegalArgumentException("export_format_invalid");
        // Framing and header checks run before hashing, so malformed or over-budget input fails
        // early. sourcePixels reads only the header dimensions, which also size the render permit.
        validateFraming(source);
        long sourcePixels = sourcePixels(source);
        Map<String, byte[]> masks = maskArtifacts == null ? Map.of() : maskArtifacts;
        Map<String, String> maskHashes = new TreeMap<>();
        masks.forEach((hash, bytes) -> maskHashes.put(hash,
                bytes == null ? "missing" : digest(bytes)));
        String sourceHash = digest(source);
        ImageGradeRenderCache.RenderKey key = new ImageGradeRenderCache.RenderKey(
                scope, sourceHash, graph.fingerprint(), Map.copyOf(maskHashes), maxEdge,
                format, quality, "shared-pixels", crop, CONTRACT);
        ImageGradeRenderCache.Lease lease = cache.begin(scope);
        ImageGradeRenderCache.SourceUse prepared = null;
        ImageGradeRenderGuard.Permit renderPermit = null;
        BufferedImage image = null, renderedImage = null, artifact = null;
        try {
            // The cache is consulted before the permit is acquired, so a hit never waits on
            // ImageGradeRenderGuard.
            Rendered cached = cache.rendered(lease, key);
            if (cached != null)
                return new Rendered(cached.bytes(), cached.mimeType(), cached.width(),
                        cached.height(), cached.analysis(), cached.colorManagement(),
                        previewTier, cached.tileSize(), cached.authoritative(),
                        cached.graphHash());
            // acquire may block and throw InterruptedException, which is handled below by
            // restoring the interrupt flag.
            renderPermit = ImageGradeRenderGuard.acquire(sourcePixels);
            // decode is handed to the cache as a supplier keyed by the source hash rather than
            // being called directly.
            prepared = cache.source(lease, sourceHash, () -> decode(source));
            // adjust writes into image, so when any operation is enabled the cached decode is
            // copied first. With none enabled, adjust returns before writing anything and the
            // cached image is used directly.
            image = graph.operations().stream().anyMatch(ImageGradeEditGraph.Operation::enabled)
                    ? ImageGradeColorPipeline.copy(prepared.value().image())
                    : prepared.value().image();
            Map<String, Object> colorManagement = new LinkedHashMap<>(prepared.value().colorManagement());
            // crop.pixels turns the crop into a pixel rectangle on the oriented canvas; without a
            // crop the region of interest is the whole image.
            ImageGradeCrop.PixelRect cropPixels = crop == null ? null
                    : crop.pixels(image.getWidth(), image.getHeight());
            Rectangle roi = cropPixels == null
                    ? new Rectangle(0, 0, image.getWidth(), image.getHeight())
                    : new Rectangle(cropPixels.x(), cropPixels.y(), cropPixels.width(),
                    cropPixels.height());
            // The graph is applied only inside roi; original pixels are read from the decoded
            // source and results are written into image.
            adjust(image, graph, masks, prepared.value().image(), roi);
            // getSubimage shares image's raster, so selected sees the adjusted pixels without
            // another copy.
            BufferedImage selected = cropPixels == null ? image
                    : image.getSubimage(cropPixels.x(), cropPixels.y(), cropPixels.width(),
                    cropPixels.height());
            // Example: a 4000 × 3000 selection with maxEdge 1024 gives scale 0.256 and a 1024 ×
            // 768 target. A selection already within maxEdge keeps scale 1, so images are never
            // enlarged.
            double scale = maxEdge == 0 ? 1
                    : Math.min(1, maxEdge / (double) Math.max(selected.getWidth(), selected.getHeight()));
            // Rounding can reach zero for very thin selections, so each side is held at 1 or more.
            int targetWidth = Math.max(1, (int) Math.round(selected.getWidth() * scale));
            int targetHeight = Math.max(1, (int) Math.round(selected.getHeight() * scale));
            renderedImage = ImageGradeResampler.resize(selected, targetWidth, targetHeight);
            byte[] bytes = encode(renderedImage, format, quality);
            if (bytes.length > 201326592)
                throw new IllegalArgumentException("image_bytes_budget");
            // png16 is the only 16-bit output, and the depth is reported in both the
            // color-management and the analysis maps.
            int outputBitDepth = "png16".equals(format) ? 16 : 8;
            colorManagement.put("outputBitDepth", outputBitDepth);
            Map<String, Object> analysis;
            // A JPEG written at full selection size is decoded back and analysed as the artifact,
            // since lossy compression and the white matte change its pixels. Alpha figures still
            // come from selected because the JPEG carries no alpha.
            if ("jpeg".equals(format) && renderedImage.getWidth() == selected.getWidth()
                    && renderedImage.getHeight() == selected.getHeight()) {
                artifact = ImageIO.read(new ByteArrayInputStream(bytes));
                if (artifact == null) throw new IllegalArgumentException("image_encode_invalid");
                analysis = ImageGradeQualityAnalyzer.analyze(artifact);
                analysis.put("analysisStage", "decoded-artifact");
                analysis.putAll(alphaCoverage(selected));
            } else {
                analysis = ImageGradeQualityAnalyzer.analyze(selected);
                analysis.put("analysisStage", "full-resolution-output");
                analysis.put("sourceTransparentPixelRatio",
                        analysis.get("transparentPixelRatio"));
                analysis.put("sourceMeanAlpha", analysis.get("meanAlpha"));
            }
            analysis.put("outputBitDepth", outputBitDepth);
            // cropPixels is non-null whenever crop is, so these entries describe the crop in
            // normalized, pixel and canvas terms.
            if (crop != null) {
                analysis.put("crop", crop.toMap());
                analysis.put("cropPixels", cropPixels.toMap());
                analysis.put("canvas", Map.of("width", image.getWidth(), "height", image.getHeight()));
            }
            // Results built here are marked authoritative and carry TILE_SIZE and the graph
            // fingerprint.
            Rendered result = new Rendered(bytes, "jpeg".equals(format)
                    ? "image/jpeg" : "image/png", targetWidth, targetHeight,
                    analysis, colorManagement, previewTier, TILE_SIZE, true,
                    graph.fingerprint());
            // Retained under the key computed before rendering, so the next identical request
            // becomes a cache hit.
            cache.retain(lease, key, result);
            return result;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException("image_render_interrupted", exception);
        } catch (IOException e) { throw new IllegalArgumentException("image_decode_invalid", e); }
        finally {
            // Intermediate images are flushed in reverse order of creation. The reference checks
            // avoid flushing one object twice, and the prepared source image is flushed only when
            // the cache reports it was not retained. The permit is released last, after the lease
            // ends.
            if (artifact != null) artifact.flush();
            if (renderedImage != null && renderedImage != image) renderedImage.flush();
            if (image != null) image.flush();
            if (prepared != null && !prepared.retained()) prepared.value().image().flush();
            cache.end(lease);
            if (renderPermit != null) renderPermit.close();
        }
    }
    /**
     * Decodes only the first image of the stream. It first checks the reader's format name against
     * a fixed list and the declared size against a 40,000,000-pixel budget, then applies input
     * color management and EXIF orientation. The warning listener turns any reader warning into a
     * decode failure. The oriented image and the color receipt form the cache entry, and
     * intermediates that are not returned are flushed in finally.
     */
    private static ImageGradeRenderCache.Source decode(byte[] source) {
        BufferedImage decoded = null, managed = null, oriented = null;
        try (MemoryCacheImageInputStream stream =
                     new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(source))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IllegalArgumentException("image_format_unsupported");
            ImageReader reader = readers.next();
            try {
                // Format names are upper-cased with Locale.ROOT, and TIF is folded into TIFF
                // before the allow-list check.
                String sourceFormat = reader.getFormatName().toUpperCase(Locale.ROOT);
                if (sourceFormat.equals("TIF")) sourceFormat = "TIFF";
                if (!List.of("PNG", "JPEG", "JPG", "BMP", "GIF", "TIFF", "TIF").contains(sourceFormat))
                    throw new IllegalArgumentException("image_format_unsupported");
                reader.addIIOReadWarningListener((ignored, warning) -> {
                    throw new IllegalArgumentException("image_decode_invalid");
                });
                // seekForwardOnly and ignoreMetadata are both set; orientation is read separately
                // from the raw bytes by jpegOrientation.
                reader.setInput(stream, true, true);
                // Dimensions come from the header before read(0), so an oversized image is
                // rejected before its pixels are allocated. width × height is computed as a long
                // to avoid int overflow.
                int width = reader.getWidth(0), height = reader.getHeight(0);
                if (width <= 0 || height <= 0
                        || ((long) width * height > 40000000L))
                    throw new IllegalArgumentException("image_pixels_budget");
                decoded = reader.read(0);
                if (decoded == null) throw new IllegalArgumentException("image_decode_invalid");
                ImageGradeInputColor.Managed input =
                        ImageGradeInputColor.manage(source, sourceFormat, decoded);
                // Multi-frame formats are reduced to index 0, and the receipt records that policy.
                if (sourceFormat.equals("GIF") || sourceFormat.equals("TIFF")
                        || sourceFormat.equals("TIF")) {
                    input.receipt().put("sequencePolicy", "first-frame-or-page");
                    input.receipt().put("sourceImageIndex", 0);
                }
                managed = input.image();
                // jpegOrientation returns 1 for anything not starting with the JPEG start bytes,
                // so other formats pass through orient unchanged.
                oriented = orient(managed, jpegOrientation(source));
                return new ImageGradeRenderCache.Source(oriented, input.receipt());
            } finally { reader.dispose(); }
        } catch (IOException e) {
            throw new IllegalArgumentException("image_decode_invalid", e);
        } finally {
            // Each intermediate is flushed only if it is not the image being returned; managed and
            // decoded may be the same object as oriented.
            if (managed != null && managed != oriented) managed.flush();
            if (decoded != null && decoded != managed && decoded != oriented) decoded.flush();
        }
    }
    /**
     * Pairs a prepared processor with its graph mask and the decoded mask coverage image. The
     * coverage image is null when the operation has no mask or its mask is not raster or semantic.
     */
    private record PreparedOperation(ImageGradeOperationRegistry.Prepared processor,
                                     ImageGradeEditGraph.Mask mask,
                                     BufferedImage maskArtifact) {}

    /**
     * Applies every enabled operation to the pixels of roi, one tile at a time. Each tile is read
     * from source with a halo border and converted to linear light, then runs through all
     * operations in graph order. Only the tile's own pixels are written back into image, through
     * gamut mapping and the transfer encode. Reading from source rather than image keeps halos
     * free of already-written tiles, so the result does not depend on tile order.
     */
    private static void adjust(BufferedImage image, ImageGradeEditGraph graph,
                               Map<String, byte[]> maskArtifacts, BufferedImage source, Rectangle roi) {
        Map<String, ImageGradeEditGraph.Mask> masks = graph.masksById();
        Map<String, BufferedImage> decodedMasks = decodeMasks(graph, maskArtifacts);
        List<PreparedOperation> prepared = graph.operations().stream()
                .filter(ImageGradeEditGraph.Operation::enabled)
                .map(operation -> {
                    ImageGradeEditGraph.Mask mask = masks.get(operation.maskId());
                    // displayLut operations are prepared with the full artifact map; other types
                    // go through the operation registry with their parameters.
                    return new PreparedOperation("displayLut".equals(operation.type())
                            ? ImageGradeDisplayLut.prepare(operation.parameters(),
                            maskArtifacts)
                            : ImageGradeOperationRegistry.prepare(
                            operation.type(), operation.parameters()), mask,
                            mask == null ? null : decodedMasks.get(mask.artifactHash()));
                }).toList();
        // With nothing enabled, the decoded masks are released and image is left untouched.
        if (prepared.isEmpty()) {
            decodedMasks.values().forEach(BufferedImage::flush);
            return;
        }
        int sourceDepth = ImageGradeColorPipeline.bitDepth(source);
        try {
            // withAirlight may replace active dehaze processors with copies bound to an airlight
            // estimate.
            List<PreparedOperation> operations = withAirlight(prepared, source);
            // The halo sums each operation's support radius plus its mask feather radius, since an
            // operation can read pixels already changed by the one before. Example: operations
            // with radii 8 and 4, one of them with a feather radius of 10, give a halo of 22
            // pixels.
            int halo = operations.stream().mapToInt(operation -> operation.processor()
                    .supportRadius() + (operation.mask() == null ? 0
                    : operation.mask().featherSupportRadius(image.getWidth(),
                    image.getHeight()))).sum();
            int roiRight = roi.x + roi.width, roiBottom = roi.y + roi.height;
            // Tiles step by TILE_SIZE from the roi origin, and the last tile in each direction is
            // clipped. A roi 600 wide starting at 0 gives tiles at 0, 256 and 512 with widths 256,
            // 256 and 88.
            for (int tileY = roi.y; tileY < roiBottom; tileY += TILE_SIZE) {
                for (int tileX = roi.x; tileX < roiRight; tileX += TILE_SIZE) {
                    int tileWidth = Math.min(TILE_SIZE, roiRight - tileX);
                    int tileHeight = Math.min(TILE_SIZE, roiBottom - tileY);
                    // The expanded rectangle is clamped to the image, so an edge tile gets a
                    // smaller or zero halo on that side.
                    int expandedX = Math.max(0, tileX - halo), expandedY = Math.max(0, tileY - halo);
                    int expandedRight = Math.min(image.getWidth(), tileX + tileWidth + halo);
                    int expandedBottom = Math.min(image.getHeight(), tileY + tileHeight + halo);
                    int expandedWidth = expandedRight - expandedX;
                    int expandedHeight = expandedBottom - expandedY;
                    int size = expandedWidth * expandedHeight;
                    float[] red = new float[size], green = new float[size],
                            blue = new float[size], alphaValues = new float[size];
                    float[] components = new float[4];
                    for (int localY = 0; localY < expandedHeight; localY++) {
                        for (int localX = 0; localX < expandedWidth; localX++) {
                            int index = localY * expandedWidth + localX;
                            // Color components are decoded to linear light using the source's bit
                            // depth; alpha is carried through unchanged.
                            ImageGradeColorPipeline.readSrgb(source, expandedX + localX,
                                    expandedY + localY, components);
                            red[index] = (float) ImageGradeTransfer.decode(components[0], sourceDepth);
                            green[index] = (float) ImageGradeTransfer.decode(components[1], sourceDepth);
                            blue[index] = (float) ImageGradeTransfer.decode(components[2], sourceDepth);
                            alphaValues[index] = components[3];
                        }
                    }
                    // Luma for luminance masks is taken once from the linear source values, so
                    // every operation's mask sees the original tone rather than the output of
                    // earlier operations.
                    float[] sourceLuma = new float[size];
                    for (int i = 0; i < size; i++) {
                        sourceLuma[i] = (float) clamp(0.2126 * red[i]
                                + 0.7152 * green[i] + 0.0722 * blue[i]);
                    }
                    for (PreparedOperation operation : operations) {
                        // An operation without a mask gets full coverage everywhere.
                        float[] operationMask = new float[size];
                        if (operation.mask() == null) Arrays.fill(operationMask, 1);
                        else for (int localY = 0; localY < expandedHeight; localY++) {
                            for (int localX = 0; localX < expandedWidth; localX++) {
                                int index = localY * expandedWidth + localX;
                                operationMask[index] = (float) maskAlpha(operation.mask(),
                                        operation.maskArtifact(), expandedX + localX,
                                        expandedY + localY, image.getWidth(),
                                        image.getHeight(), sourceLuma[index]);
                            }
                        }
                        int featherRadius = operation.mask() == null ? 0
                                : operation.mask().featherSupportRadius(
                                image.getWidth(), image.getHeight());
                        // Feathering blurs the mask and keeps the smaller of the two values at
                        // each pixel. It can therefore only soften coverage inward and never
                        // spreads it past the hard mask edge.
                        if (featherRadius > 0) {
                            float[] smoothed = ImageGradeBlur.gaussian(
                                    operationMask, expandedWidth, expandedHeight,
                                    featherRadius);
                            for (int i = 0; i < size; i++) {
                                operationMask[i] = Math.min(operationMask[i], smoothed[i]);
                            }
                        }
                        // Spatial processors receive the whole expanded buffers together with the
                        // mask and do their own blending.
                        if (operation.processor().spatial()) {
                            operation.processor().apply(red, green, blue, operationMask,
                                    alphaValues, expandedWidth, expandedHeight);
                            continue;
                        }
                        double[] rgb = new double[3];
                        // Per-pixel processors are blended by mask coverage, and pixels with zero
                        // coverage are skipped. Example: red 0.4, processed 0.8 and coverage 0.25
                        // give 0.4 + 0.25 × 0.4 = 0.5.
                        for (int i = 0; i < size; i++) {
                            float alpha = operationMask[i];
                            if (alpha <= 0) continue;
                            rgb[0] = red[i]; rgb[1] = green[i]; rgb[2] = blue[i];
                            operation.processor().apply(rgb);
                            red[i] = (float) (red[i] + alpha * (rgb[0] - red[i]));
                            green[i] = (float) (green[i] + alpha * (rgb[1] - green[i]));
                            blue[i] = (float) (blue[i] + alpha * (rgb[2] - blue[i]));
                        }
                    }
                    // Only the central tile is written back; the halo exists only to feed
                    // neighbourhood operations.
                    int offsetX = tileX - expandedX, offsetY = tileY - expandedY;
                    float[] output = new float[4];
                    double[] mapped = new double[3];
                    for (int localY = 0; localY < tileHeight; localY++) {
                        for (int localX = 0; localX < tileWidth; localX++) {
                            int sourceIndex = (offsetY + localY) * expandedWidth
                                    + offsetX + localX;
                            mapped[0] = red[sourceIndex];
                            mapped[1] = green[sourceIndex];
                            mapped[2] = blue[sourceIndex];
                            // Gamut mapping acts on linear values before the transfer encode
                            // converts them back for writing.
                            ImageGradeGamut.map(mapped);
                            output[0] = (float) ImageGradeTransfer.encode(mapped[0]);
                            output[1] = (float) ImageGradeTransfer.encode(mapped[1]);
                            output[2] = (float) ImageGradeTransfer.encode(mapped[2]);
                            output[3] = alphaValues[sourceIndex];
                            ImageGradeColorPipeline.writeSrgb(image, tileX + localX,
                                    tileY + localY, output);
                        }
                    }
                }
            }
        } finally { decodedMasks.values().forEach(BufferedImage::flush); }
    }
    /**
     * Binds each active dehaze processor, up to the last one, to an airlight estimate from a
     * downsized proxy of source. Walking the list in order, it replays the per-pixel operations
     * that come before the last active dehaze on the proxy with their masks. Each dehaze's
     * estimate therefore reflects the non-spatial edits before it; spatial operations are not
     * replayed. If no dehaze is active, the input list is returned as is.
     */
    private static List<PreparedOperation> withAirlight(
            List<PreparedOperation> operations, BufferedImage source) {
        int last = -1;
        for (int i = 0; i < operations.size(); i++) {
            if (operations.get(i).processor() instanceof ImageGradeDehaze dehaze && dehaze.active()) {
                last = i;
            }
        }
        if (last < 0) return operations;
        ImageGradeDehaze.Proxy proxy = ImageGradeDehaze.Proxy.of(source);
        List<PreparedOperation> result = new ArrayList<>(operations);
        double[] rgb = new double[3];
        for (int index = 0; index <= last; index++) {
            PreparedOperation operation = result.get(index);
            if (operation.processor() instanceof ImageGradeDehaze dehaze
                    && dehaze.active()) {
                operation = new PreparedOperation(dehaze.withAirlight(proxy.airlight()),
                        operation.mask(), operation.maskArtifact());
                result.set(index, operation);
            }
            // The last active dehaze is not replayed, because no later estimate needs its effect.
            if (operation.processor().spatial() || index == last) continue;
            for (int y = 0; y < proxy.height; y++) for (int x = 0; x < proxy.width; x++) {
                int i = y * proxy.width + x;
                double luminance = clamp(0.2126 * proxy.red[i]
                        + 0.7152 * proxy.green[i] + 0.0722 * proxy.blue[i]);
                // The mask weight uses the proxy pixel's source coordinates and the proxy's own
                // current luma, whereas the full-size path uses the original source luma.
                double weight = maskAlpha(operation.mask(), operation.maskArtifact(),
                        proxy.sourceX[x], proxy.sourceY[y], source.getWidth(),
                        source.getHeight(), luminance);
                if (weight <= 0) continue;
                rgb[0] = proxy.red[i]; rgb[1] = proxy.green[i]; rgb[2] = proxy.blue[i];
                operation.processor().apply(rgb);
                proxy.red[i] += (float) (weight * (rgb[0] - proxy.red[i]));
                proxy.green[i] += (float) (weight * (rgb[1] - proxy.green[i]));
                proxy.blue[i] += (float) (weight * (rgb[2] - proxy.blue[i]));
            }
        }
        return result;
    }

    /**
     * Decodes each raster or semantic mask artifact into a coverage image, once per hash. If an
     * artifact is missing, empty or oversized, or the mask service rejects it, everything decoded
     * so far is flushed before the exception is thrown, so the caller never receives a partial
     * map.
     */
    private static Map<String, BufferedImage> decodeMasks(ImageGradeEditGraph graph,
                                                          Map<String, byte[]> artifacts) {
        Map<String, BufferedImage> decoded = new HashMap<>();
        for (ImageGradeEditGraph.Mask mask : graph.masks()) {
            if (!"raster".equals(mask.type()) && !"semantic".equals(mask.type())) continue;
            byte[] bytes = artifacts.get(mask.artifactHash());
            if (bytes == null || bytes.length == 0
                    || bytes.length > 201326592) {
                decoded.values().forEach(BufferedImage::flush);
                throw new IllegalArgumentException("mask_artifact_unavailable");
            }
            // Masks that share an artifact hash reuse one decoded coverage image; the availability
            // check above still runs for each of them.
            if (decoded.containsKey(mask.artifactHash())) continue;
            BufferedImage source = null;
            try {
                source = ImageGradeMaskArtifactService.decode(bytes);
                decoded.put(mask.artifactHash(), ImageGradeMaskArtifactService.coverage(source));
            } catch (IllegalArgumentException exception) {
                decoded.values().forEach(BufferedImage::flush);
                throw new IllegalArgumentException("mask_artifact_invalid", exception);
            } finally {
                // Only the coverage image is kept; the decoded artifact itself is released.
                if (source != null) source.flush();
            }
        }
        return decoded;
    }
    /** Bilinearly samples a grayscale mask image at normalized coordinates. */
    static double sampleMask(BufferedImage image, double u, double v) {
        // Coordinates are clamped to 0..1 and mapped onto pixel centres. Example: width 3 and u
        // 0.25 give x 0.5, blending columns 0 and 1 half and half; at u 1, x1 is held at the last
        // column.
        double x = clamp(u) * Math.max(0, image.getWidth() - 1);
        double y = clamp(v) * Math.max(0, image.getHeight() - 1);
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        int x1 = Math.min(image.getWidth() - 1, x0 + 1), y1 = Math.min(image.getHeight() - 1, y0 + 1);
        double tx = x - x0, ty = y - y0;
        double top = maskValue(image.getRGB(x0, y0)) * (1 - tx) + maskValue(image.getRGB(x1, y0)) * tx;
        double bottom = maskValue(image.getRGB(x0, y1)) * (1 - tx) + maskValue(image.getRGB(x1, y1)) * tx;
        return top * (1 - ty) + bottom * ty;
    }
    /**
     * Reads the low 24 bits as RGB and returns their weighted sum over 255 with the same luma
     * weights used in adjust, so white gives 1 and black 0; the alpha byte is ignored.
     */
    private static double maskValue(int pixel) {
        return (.2126 * ((pixel >>> 16) & 255)
                + .7152 * ((pixel >>> 8) & 255)
                + .0722 * (pixel & 255)) / 255;
    }
    /**
     * Computes mask coverage in 0..1 for one pixel. u and v normalize x and y so that 0 and 1 are
     * the first and last pixel, and a one-pixel side maps to 0. The result is clamped and then
     * inverted if the mask asks for it; unknown types give full coverage.
     */
    private static double maskAlpha(ImageGradeEditGraph.Mask mask, BufferedImage artifact,
                                    int x, int y, int width, int height, double luminance) {
        if (mask == null) return 1;
        // Raster and semantic masks need a decoded artifact, so reaching this point without one is
        // an error.
        if (("raster".equals(mask.type()) || "semantic".equals(mask.type())) && artifact == null) {
            throw new IllegalArgumentException("mask_artifact_unavailable");
        }
        double u = width <= 1 ? 0 : x / (double) (width - 1);
        double v = height <= 1 ? 0 : y / (double) (height - 1);
        Map<String, Object> p = mask.parameters();
        double alpha = switch (mask.type()) {
            // Projects (u, v) onto the start-to-end vector, giving 0 at start and 1 at end, and
            // ramps up over the feather width. Example: start (0,0), end (1,0), feather 0.2 and u
            // 0.1 give a projection of 0.1 and a smoothstep of 0.5.
            case "linear" -> {
                double startX = number(p, "startX", 0), startY = number(p, "startY", 0);
                double endX = number(p, "endX", 1), endY = number(p, "endY", 0);
                double dx = endX - startX, dy = endY - startY;
                double denom = Math.max(1e-9, dx * dx + dy * dy);
                yield smoothstep(0, Math.max(1e-6, mask.feather()),
                        ((u - startX) * dx + (v - startY) * dy) / denom);
            }
            // Coverage is full inside radius minus feather and falls to zero at radius. Example:
            // radius 0.5, feather 0.1 and distance 0.45 give 1 − 0.5 = 0.5.
            case "radial" -> {
                double cx = number(p, "centerX", .5), cy = number(p, "centerY", .5);
                double radius = Math.max(1e-6, number(p, "radius", .5));
                yield 1 - smoothstep(Math.max(0, radius - mask.feather()), radius,
                        Math.hypot(u - cx, v - cy));
            }
            // Defines a luminance band that rises over feather below minimum, falls over feather
            // above maximum, and is 1 in between.
            case "luminance" -> {
                double minimum = clamp(number(p, "minimum", 0)), maximum = clamp(number(p, "maximum", 1));
                double feather = Math.max(1e-6, mask.feather());
                yield smoothstep(minimum - feather, minimum, luminance)
                        * (1 - smoothstep(maximum, maximum + feather, luminance));
            }
            case "raster", "semantic" -> sampleMask(artifact, u, v);
            default -> 1;
        };
        alpha = clamp(alpha);
        return mask.inverted() ? 1 - alpha : alpha;
    }
    /**
     * Parameters that are absent or not numeric fall back to the given default.
     */
    private static double number(Map<String, Object> values, String field, double fallback) {
        return values.get(field) instanceof Number number ? number.doubleValue() : fallback;
    }
    /**
     * A Hermite ramp from 0 at edge0 to 1 at edge1. When the edges coincide or are reversed, it
     * becomes a hard step at edge1.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        if (edge1 <= edge0) return value >= edge1 ? 1 : 0;
        double t = clamp((value - edge0) / (edge1 - edge0));
        return t * t * (3 - 2 * t);
    }
    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
    /**
     * Lower-case hex SHA-256, used for the source and mask hashes in cache keys.
     */
    private static String digest(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }
    /**
     * A package-level pass-through to ImageGradeQualityAnalyzer.
     */
    static Map<String, Object> analyze(BufferedImage image) {
        return ImageGradeQualityAnalyzer.analyze(image);
    }

    /**
     * Counts pixels with any transparency and averages alpha over all pixels, reading one ARGB row
     * at a time. Example: two pixels with alphas 255 and 0 give a ratio of 0.5 and a mean alpha of
     * 0.5.
     */
    private static Map<String, Object> alphaCoverage(BufferedImage image) {
        long transparent = 0;
        double total = 0;
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            ImageGradeColorPipeline.readArgb8Row(image, y, row);
            for (int pixel : row) {
                int alpha = (pixel >>> 24) & 255;
                if (alpha < 255) transparent++;
                total += alpha / 255.;
            }
        }
        long pixels = (long) image.getWidth() * image.getHeight();
        return Map.of("sourceTransparentPixelRatio", transparent / (double) pixels,
                "sourceMeanAlpha", total / pixels);
    }
    /** Embeds the sRGB ICC profile into JPEG or PNG export bytes; other formats are returned unchanged. */
    static byte[] attachExportIcc(byte[] bytes, String format) throws IOException {
        if ("jpeg".equals(format)) return attachJpegIcc(bytes);
        if ("png".equals(format) || "png16".equals(format)) return attachPngIcc(bytes);
        return bytes;
    }
    /**
     * Rebuilds the PNG with an iCCP chunk placed right after IHDR. The payload is the profile
     * name, a zero terminator, a zero compression-method byte and the deflated sRGB profile.
     * Chunks after the signature are copied verbatim. A chunk whose declared length runs past the
     * end, or a stream with no IHDR, fails as image_encode_invalid.
     */
    static byte[] attachPngIcc(byte[] png) throws IOException {
        byte[] icc = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        byte[] name = "sRGB".getBytes(StandardCharsets.US_ASCII);
        byte[] compressed;
        try (Deflater deflater = new Deflater();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            deflater.setInput(icc); deflater.finish();
            byte[] chunk = new byte[4096];
            while (!deflater.finished()) buffer.write(chunk, 0, deflater.deflate(chunk));
            compressed = buffer.toByteArray();
        }
        byte[] data = new byte[name.length + 2 + compressed.length];
        System.arraycopy(name, 0, data, 0, name.length);
        data[name.length] = 0; data[name.length + 1] = 0;
        System.arraycopy(compressed, 0, data, name.length + 2, compressed.length);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(png, 0, 8);
        boolean inserted = false;
        // Each chunk takes 12 bytes for length, type and CRC plus its data; the loop stops once
        // fewer than 12 bytes remain.
        for (int index = 8; index + 12 <= png.length;) {
            int length = ((png[index] & 255) << 24)
                    | ((png[index + 1] & 255) << 16)
                    | ((png[index + 2] & 255) << 8) | (png[index + 3] & 255);
            if (length < 0 || index + 12 + length > png.length)
                throw new IllegalArgumentException("image_encode_invalid");
            output.write(png, index, 12 + length);
            String type = new String(png, index + 4, 4, StandardCharsets.US_ASCII);
            if ("IHDR".equals(type) && !inserted) {
                writePngChunk(output, "iCCP", data);
                inserted = true;
            }
            index += 12 + length;
        }
        if (!inserted) throw new IllegalArgumentException("image_encode_invalid");
        return output.toByteArray();
    }
    /**
     * Writes the length big-endian, then the type and data, then a CRC32 over the type and data.
     */
    private static void writePngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        int length = data.length;
        out.write((length >>> 24) & 255); out.write((length >>> 16) & 255);
        out.write((length >>> 8) & 255); out.write(length & 255);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4); out.write(data, 0, data.length);
        CRC32 crc = new CRC32(); crc.update(typeBytes); crc.update(data);
        long value = crc.getValue();
        out.write((int) (value >>> 24) & 255); out.write((int) (value >>> 16) & 255);
        out.write((int) (value >>> 8) & 255); out.write((int) value & 255);
    }
    /**
     * Inserts a single ICC_PROFILE segment directly after the two start bytes, ahead of every
     * existing segment. The limit on the profile keeps segmentLength, which counts its own two
     * length bytes but not the marker, within the 16 bits written for it: 2 + 12 + 2 + 65,503 =
     * 65,519.
     */
    private static byte[] attachJpegIcc(byte[] jpeg) throws IOException {
        byte[] icc = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        if (icc.length > 65_503) throw new IllegalArgumentException("image_icc_budget");
        byte[] profileMark = "ICC_PROFILE\0".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int segmentLength = 2 + profileMark.length + 2 + icc.length;
        byte[] segment = new byte[2 + segmentLength];
        segment[0] = (byte) 0xFF; segment[1] = (byte) 0xE2;
        segment[2] = (byte) (segmentLength >> 8); segment[3] = (byte) segmentLength;
        System.arraycopy(profileMark, 0, segment, 4, profileMark.length);
        // The two bytes after the mark are the sequence number and the total count, both 1 because
        // the profile fits in one segment.
        segment[4 + profileMark.length] = 1;
        segment[5 + profileMark.length] = 1;
        System.arraycopy(icc, 0, segment, 6 + profileMark.length, icc.length);
        byte[] output = new byte[jpeg.length + segment.length];
        System.arraycopy(jpeg, 0, output, 0, 2);
        System.arraycopy(segment, 0, output, 2, segment.length);
        System.arraycopy(jpeg, 2, output, 2 + segment.length, jpeg.length - 2);
        return output;
    }
    /**
     * Always encodes as JPEG with the given quality, so any alpha is flattened onto white.
     */
    static byte[] encodeForExport(BufferedImage decoded, double quality) throws IOException {
        return encode(decoded, "jpeg", quality);
    }
    /**
     * png16 keeps the image as it is and requires both the capability probe and a source deeper
     * than 8 bits. png and jpeg are first converted to 8-bit sRGB, and JPEG is also flattened onto
     * white and stripped of alpha. The first registered writer for the format is used with default
     * metadata for the image type, and only JPEG sets an explicit compression quality.
     */
    private static byte[] encode(BufferedImage image, String format, double quality)
            throws IOException, IIOInvalidTreeException {
        String writerFormat = "png16".equals(format) ? "png" : format;
        BufferedImage outputImage = image;
        if ("png16".equals(format)) {
            if (!ImageGradeCapabilityProbe.png16().available()) {
                throw new IllegalArgumentException("png16_output_unavailable");
            }
            if (ImageGradeColorPipeline.bitDepth(image) <= 8) {
                throw new IllegalArgumentException("png16_source_precision_unavailable");
            }
        } else {
            outputImage = to8Bit(image, "jpeg".equals(format));
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(writerFormat);
            if (!writers.hasNext()) throw new IllegalArgumentException("image_encode_unavailable");
            ImageWriter writer = writers.next();
            try {
                writer.setOutput(output);
                ImageWriteParam params = writer.getDefaultWriteParam();
                if ("jpeg".equals(format)) {
                    params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    params.setCompressionQuality((float) quality);
                }
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(outputImage), params);
                writer.write(null, new IIOImage(outputImage, null, metadata), params);
                output.flush();
                return bytes.toByteArray();
            } finally { writer.dispose(); }
        } finally {
            // The converted copy is flushed; the caller's image is left alone.
            if (outputImage != image) outputImage.flush();
        }
    }
    /**
     * Copies into a new 8-bit sRGB image pixel by pixel. With whiteMatte, each color is composited
     * over white, so color 0.2 at alpha 0.5 becomes 0.2 × 0.5 + 0.5 = 0.6, and alpha is set to 1.
     */
    private static BufferedImage to8Bit(BufferedImage source, boolean whiteMatte) {
        boolean alpha = source.getColorModel().hasAlpha() && !whiteMatte;
        BufferedImage target = ImageGradeColorPipeline.createSrgb(
                source.getWidth(), source.getHeight(), 8, alpha);
        float[] pixel = new float[4];
        for (int y = 0; y < source.getHeight(); y++) for (int x = 0; x < source.getWidth(); x++) {
            ImageGradeColorPipeline.readSrgb(source, x, y, pixel);
            if (whiteMatte) {
                pixel[0] = pixel[0] * pixel[3] + 1 - pixel[3];
                pixel[1] = pixel[1] * pixel[3] + 1 - pixel[3];
                pixel[2] = pixel[2] * pixel[3] + 1 - pixel[3];
                pixel[3] = 1;
            }
            ImageGradeColorPipeline.writeSrgb(target, x, y, pixel);
        }
        return target;
    }
    /**
     * Remaps pixels for orientations 2 to 8 into a raster of the same type; orientations 5 to 8
     * swap width and height. Example: orientation 6 on a 4 × 3 image gives a 3 × 4 result with
     * source (0,0) at (2,0), the top-right corner. Orientation 1 returns the source itself, and
     * jpegOrientation only ever yields values from 1 to 8.
     */
    private static BufferedImage orient(BufferedImage source, int orientation) {
        if (orientation == 1) return source;
        int w = source.getWidth(), h = source.getHeight();
        int targetWidth = orientation >= 5 ? h : w;
        int targetHeight = orientation >= 5 ? w : h;
        WritableRaster raster = source.getRaster()
                .createCompatibleWritableRaster(targetWidth, targetHeight);
        BufferedImage result = new BufferedImage(source.getColorModel(), raster,
                source.isAlphaPremultiplied(), null);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int dx = switch (orientation) {
                case 2, 3 -> w - 1 - x; case 5, 8 -> y;
                case 6, 7 -> h - 1 - y; default -> x;
            };
            int dy = switch (orientation) {
                case 2 -> y; case 3, 4 -> h - 1 - y; case 5, 6 -> x;
                case 7, 8 -> w - 1 - x; default -> y;
            };
            result.getRaster().setDataElements(dx, dy,
                    source.getRaster().getDataElements(x, y, null));
        }
        return result;
    }
    /** Reads the EXIF orientation tag from the JPEG APP1 segments; 1 when absent or unreadable. */
    private static int jpegOrientation(byte[] bytes) {
        // Walks the marker segments from the start bytes. It returns 1 at either of the two
        // markers checked below, on a bad length, or when the bytes stop being a marker.
        if (bytes.length < 4 || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8) return 1;
        for (int offset = 2; offset + 4 <= bytes.length && bytes[offset] == (byte) 0xFF;) {
            int marker = bytes[offset + 1] & 255;
            if (marker == 0xDA || marker == 0xD9) return 1;
            int length = ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
            // length counts its own two bytes, so the next segment starts at offset + 2 + length.
            if (length < 2 || offset + 2L + length > bytes.length) return 1;
            if (marker == 0xE1 && length >= 16 && bytes[offset + 4] == 'E'
                    && bytes[offset + 5] == 'x' && bytes[offset + 6] == 'i'
                    && bytes[offset + 7] == 'f' && bytes[offset + 8] == 0
                    && bytes[offset + 9] == 0) {
                // The TIFF block starts after the 6-byte Exif header, so its size is length minus
                // the 2 length bytes and the 6 header bytes. slice makes its offsets start at 0,
                // as the offsets inside EXIF expect.
                ByteBuffer tiff = ByteBuffer.wrap(bytes, offset + 10, length - 8).slice();
                int order = tiff.getShort(0) & 65535;
                // The byte-order mark must be one of the two accepted values, and the value 42
                // must read correctly under that order.
                if (order != 0x4949 && order != 0x4D4D) return 1;
                tiff.order(order == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                if (tiff.getShort(2) != 42) return 1;
                long ifd = Integer.toUnsignedLong(tiff.getInt(4));
                if (ifd + 2 > tiff.limit()) return 1;
                int count = Short.toUnsignedInt(tiff.getShort((int) ifd));
                // Each directory entry is 12 bytes and follows a 2-byte count; the loop stops at
                // the buffer end even if the count claims more entries.
                for (int i = 0; i < count && ifd + 2L + (i + 1L) * 12 <= tiff.limit(); i++) {
                    int entry = (int) ifd + 2 + i * 12;
                    // Only a short-typed, single-value entry with the tested tag is accepted; its
                    // value sits inline at entry + 8.
                    if (Short.toUnsignedInt(tiff.getShort(entry)) == 0x0112
                            && tiff.getShort(entry + 2) == 3 && tiff.getInt(entry + 4) == 1) {
                        int orientation = Short.toUnsignedInt(tiff.getShort(entry + 8));
                        return orientation >= 1 && orientation <= 8 ? orientation : 1;
                    }
                }
            }
            offset += 2 + length;
        }
        return 1;
    }
    /**
     * Reads only the header dimensions of the first image and applies the same pixel budget as
     * decode, so render can size its permit before any pixels are decoded. Unlike decode, it does
     * not check the format allow-list.
     */
    private static long sourcePixels(byte[] source) {
        try (MemoryCacheImageInputStream stream =
                     new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(source))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IllegalArgumentException("image_format_unsupported");
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                if (width <= 0 || height <= 0
                        || ((long) width * height > 40000000L)) {
                    throw new IllegalArgumentException("image_pixels_budget");
                }
                return (long) width * height;
            } finally { reader.dispose(); }
        } catch (IOException exception) {
            throw new IllegalArgumentException("image_decode_invalid", exception);
        }
    }
    /**
     * Checks the container structure before decoding. Input that starts with the eight-byte
     * signature constant is walked chunk by chunk. The first chunk must have the tested header
     * type and length 13, every chunk must fit and carry a matching CRC32, a chunk of the type
     * that sets data must appear, and the terminating chunk must be empty and end at the last
     * byte. JPEG input only needs its start and end bytes; BMP, GIF and TIFF pass by detected MIME
     * type.
     */
    private static void validateFraming(byte[] bytes) {
        if (bytes.length >= 8 && ByteBuffer.wrap(bytes).getLong() == -8552249625308161526L) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            boolean data = false;
            for (int offset = 8; offset <= bytes.length - 12;) {
                int length = buffer.getInt(offset);
                int type = buffer.getInt(offset + 4);
                if (length < 0 || offset + 12L + length > bytes.length
                        || (offset == 8 && (type != 0x49484452 || length != 13))) {
                    throw new IllegalArgumentException("image_decode_invalid");
                }
                CRC32 crc = new CRC32();
                // The CRC covers the 4 type bytes and the data, and is compared with the int
                // stored right after the data.
                crc.update(bytes, offset + 4, length + 4);
                if ((int) crc.getValue() != buffer.getInt(offset + 8 + length)) {
                    throw new IllegalArgumentException("image_decode_invalid");
                }
                if (type == 0x49444154) data = true;
                offset += length + 12;
                if (type == 0x49454E44) {
                    if (length == 0 && data && offset == bytes.length) return;
                    throw new IllegalArgumentException("image_decode_invalid");
                }
            }
            // Running out of bytes before the terminating chunk is also a framing error.
            throw new IllegalArgumentException("image_decode_invalid");
        }
        if (bytes.length >= 4 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8
                && bytes[bytes.length - 2] == (byte) 0xFF
                && bytes[bytes.length - 1] == (byte) 0xD9) return;
        String detected = ImageGradeSourceImporter.detectMimeType(bytes);
        if (Set.of("image/bmp", "image/gif", "image/tiff").contains(detected)) return;
        throw new IllegalArgumentException("image_format_unsupported");
    }
}

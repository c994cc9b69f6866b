/*
 * Converts a local attachment into an image block a model can take, and keeps the result on disk
 * beside the source so later calls can reuse it. normalize checks the file's size, hashes its
 * bytes and first tries readSidecar. On a miss it detects the MIME type, passes webp bytes through
 * unchanged, or, for png/jpeg/gif/bmp/tiff, checks header dimensions and decodes. When the longest
 * edge or the base64 size is over its limit, reencode walks the quality ladder to produce a JPEG.
 * Every success goes through persist, which writes the artifact and a small JSON sidecar carrying
 * the source hash used as the cache key. Failures return a Result with a RejectReason and detail
 * text instead of throwing.
 */
package com.mivelor.server.service;

import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 多模态附件规范化器：把原始附件收敛为适合喂给模型的规范产物。
 *
 * <p>规范化产物与源文件同目录放置（{@code <fileId>.mmnorm} + {@code <fileId>.mmnorm.json}），
 * 以源文件 sha256 作缓存 key，跨调用复用、源文件变更自动失效。</p>
 *
 * <p>两档管线：</p>
 * <ul>
 *   <li>Tier-A（png/jpg/gif/bmp/tiff）：读头优先的分辨率上限 → javax.imageio 解码 →
 *       超 {@code maxEdge} 或超体积则 Thumbnailator 长边缩放 + 质量阶梯，输出 JPEG；</li>
 *   <li>Tier-B（webp）：编码白名单，体积达标则透传原字节，否则无法本地缩放 → 拒绝；</li>
 *   <li>矢量（svg）及任何无法安全归一的格式：跳过并返回明确原因。</li>
 * </ul>
 */
@Service
public class AttachmentImageNormalizer {

    private static final Logger log = LoggerFactory.getLogger(AttachmentImageNormalizer.class);

    /** Tier-A：可安全解码并按目标尺寸重编码的位图格式 */
    private static final Set<String> TIER_A = Set.of(
            "image/png", "image/jpeg", "image/gif", "image/bmp", "image/tiff");

    /** Tier-B：编码白名单（仅能按体积透传，不能本地缩放） */
    private static final Set<String> TIER_B = Set.of("image/webp");

    private final BlobCacheService blobCacheService;
    /**
     * Longest allowed edge in pixels; larger images are scaled down so their longest side equals
     * this value.
     */
    private final int maxEdge;
    /**
     * Limit on the base64-encoded size, not the raw size; every output is checked through
     * base64Len.
     */
    private final long maxBase64Bytes;
    /**
     * JPEG qualities tried in order during re-encoding; the first output that fits the base64
     * limit is kept.
     */
    private final double[] qualityLadder;
    private final long maxSourceBytes;
    /**
     * Upper bound on width times height as read from the image header, checked before any pixels
     * are decoded.
     */
    private final long maxPixels;

    public AttachmentImageNormalizer(BlobCacheService blobCacheService,
                                     @Value("${agent.multimodal.max-edge:1024}") int maxEdge,
                                     @Value("${agent.multimodal.max-base64-bytes:3145728}") long maxBase64Bytes,
                                     @Value("${agent.multimodal.jpeg-quality-ladder:0.85,0.75,0.6}") String ladder,
                                     @Value("${agent.multimodal.max-source-bytes:33554432}") long maxSourceBytes,
                                     @Value("${agent.multimodal.max-pixels:40000000}") long maxPixels) {
        // Each non-positive numeric setting falls back to its built-in default, and an unparseable
        // ladder falls back to 0.85, 0.75, 0.6.
        this.blobCacheService = blobCacheService;
        this.maxEdge = maxEdge > 0 ? maxEdge : 1024;
        this.maxBase64Bytes = maxBase64Bytes > 0 ? maxBase64Bytes : 3145728L;
        this.qualityLadder = parseLadder(ladder);
        this.maxSourceBytes = maxSourceBytes > 0 ? maxSourceBytes : 33554432L;
        this.maxPixels = maxPixels > 0 ? maxPixels : 40_000_000L;
    }

    /** 拒绝原因 */
    public enum RejectReason {
        /** 源文件不存在或不可读 */
        FILE_MISSING,
        /** 非图片（魔数识别不出图片格式） */
        NOT_AN_IMAGE,
        /** 矢量格式（svg） */
        VECTOR_UNSUPPORTED,
        /** 图片格式但解码失败（畸形/损坏） */
        DECODE_FAILED,
        /** 源文件字节超过输入上限 */
        SOURCE_TOO_LARGE,
        /** 声明分辨率超过解码上限 */
        RESOLUTION_TOO_LARGE,
        /** 缩放 + 质量阶梯后仍超限 */
        TOO_LARGE_AFTER_LADDER
    }

    /**
     * 规范化结果。image 非空 = 成功（缓存 sha256/MIME/尺寸）；
     * 失败时 image 为空，reason 给出原因（detail 为诊断文本）。
     */
    public record Result(ContentBlock.Image image, RejectReason reason, String detail) {

        /**
         * Success is judged only by the presence of an image; reason and detail are null in that
         * case.
         */
        public boolean ok() {
            return image != null;
        }

        static Result ok(ContentBlock.Image image) {
            return new Result(image, null, null);
        }

        static Result reject(RejectReason reason, String detail) {
            return new Result(null, reason, detail);
        }
    }

    /**
     * 规范化一个源附件。源文件字节不变则跨调用命中缓存；超限/非图片 → 拒绝。
     *
     * @param source 源文件本地路径
     * @param fileId 内部文件 ID（规范化产物以其命名）
     */
    public Result normalize(Path source, String fileId) {
        // Missing paths, non-regular files and read errors are all reported as FILE_MISSING.
        if (source == null || !Files.isRegularFile(source)) {
            return Result.reject(RejectReason.FILE_MISSING, String.valueOf(source));
        }
        // 输入字节上限
        try {
            // Size is checked before reading, so a file above maxSourceBytes is never loaded into
            // memory.
            long size = Files.size(source);
            if (size > maxSourceBytes) {
                return Result.reject(RejectReason.SOURCE_TOO_LARGE, size + "B > " + maxSourceBytes + "B");
            }
        } catch (Exception e) {
            return Result.reject(RejectReason.FILE_MISSING, e.getMessage());
        }

        byte[] bytes;
        try {
            bytes = Files.readAllBytes(source);
        } catch (Exception e) {
            return Result.reject(RejectReason.FILE_MISSING, e.getMessage());
        }
        if (bytes.length == 0) {
            return Result.reject(RejectReason.NOT_AN_IMAGE, "empty file");
        }
        // The hash of the raw source bytes is the cache key: a changed source gives a new hash,
        // the old sidecar no longer matches, and the pipeline runs again.
        String sourceSha = sha256Hex(bytes);
        Path artifact = source.resolveSibling(fileId + ".mmnorm");
        Path sidecar = source.resolveSibling(fileId + ".mmnorm.json");

        // A hit returns the stored artifact without detecting, decoding or re-encoding.
        ContentBlock.Image hit = readSidecar(sidecar, artifact, sourceSha, fileId);
        if (hit != null) {
            return Result.ok(hit);
        }

        String mime = blobCacheService.detectMimeTypeFromBytes(bytes);
        // When detection finds no image type, a head that looks like SVG is reported as
        // VECTOR_UNSUPPORTED and anything else as NOT_AN_IMAGE, with the detected type as detail.
        if (mime == null || !mime.startsWith("image/")) {
            return looksLikeSvg(bytes)
                    ? Result.reject(RejectReason.VECTOR_UNSUPPORTED, "svg")
                    : Result.reject(RejectReason.NOT_AN_IMAGE, String.valueOf(mime));
        }

        // ---- Tier-B：编码白名单。体积安全才透传原字节，否则无法本地缩放 → 拒绝 ----
        if (TIER_B.contains(mime)) {
            // webp cannot be resized here, so it passes only if its base64 size already fits; its
            // width and height are stored as 0 because it is never decoded.
            if (base64Len(bytes.length) > maxBase64Bytes) {
                return Result.reject(RejectReason.TOO_LARGE_AFTER_LADDER,
                        mime + " " + bytes.length + "B (cannot resize locally)");
            }
            return persist(artifact, sidecar, bytes, mime, 0, 0, sourceSha, fileId);
        }

        // Any image type outside both tiers is rejected.
        if (!TIER_A.contains(mime)) {
            return Result.reject(RejectReason.NOT_AN_IMAGE, mime);
        }

        // ---- Tier-A：读头尺寸预检 → 解码 → 按需缩放/编码 ----
        long[] headerDims = readHeaderDimensions(bytes);
        // Header dimensions are multiplied as longs, so 8000x6000 gives 48,000,000, which is over
        // the 40,000,000 default and is rejected without decoding. Null dimensions skip this check
        // and leave it to decoding.
        if (headerDims != null && headerDims[0] * headerDims[1] > maxPixels) {
            return Result.reject(RejectReason.RESOLUTION_TOO_LARGE,
                    headerDims[0] + "x" + headerDims[1] + " > " + maxPixels + "px");
        }
        BufferedImage decoded;
        try {
            decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return Result.reject(RejectReason.DECODE_FAILED, e.getMessage());
        }
        // ImageIO.read returns null when no registered reader accepts the bytes, which is reported
        // as a decode failure.
        if (decoded == null) {
            return Result.reject(RejectReason.DECODE_FAILED, mime + " reader returned null");
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();

        boolean withinEdge = Math.max(w, h) <= maxEdge;
        // An image already within both limits is stored as its original bytes and MIME type, with
        // no JPEG conversion.
        if (withinEdge && base64Len(bytes.length) <= maxBase64Bytes) {
            // 无需缩放、体积安全：原字节存盘（保留原格式与原质量）
            return persist(artifact, sidecar, bytes, mime, w, h, sourceSha, fileId);
        }

        // If only the byte size is too big, the image is re-encoded at its own longest edge;
        // otherwise the target is maxEdge. The loop stops at the first quality whose output has a
        // base64 length that fits.
        int targetEdge = withinEdge ? Math.max(w, h) : maxEdge;
        for (double quality : qualityLadder) {
            byte[] out = reencode(bytes, targetEdge, quality);
            if (out != null && base64Len(out.length) <= maxBase64Bytes) {
                // Stored dimensions come from scaled: 4000x3000 with edge 1024 gives a ratio of
                // 0.256 and 1024x768.
                int nw = withinEdge ? w : scaled(w, h, targetEdge, true);
                int nh = withinEdge ? h : scaled(w, h, targetEdge, false);
                return persist(artifact, sidecar, out, "image/jpeg", nw, nh, sourceSha, fileId);
            }
        }
        // Reached only when every ladder step failed to encode or stayed over the base64 limit.
        return Result.reject(RejectReason.TOO_LARGE_AFTER_LADDER, w + "x" + h + " " + mime);
    }

    // ---------- 内部实现 ----------

    /**
     * 读头优先的解析度预检：只读图片头拿宽高，不解码像素。
     * 拿不到尺寸（null）→ 交给后续解码兜底，不在此判死刑。
     */
    private static long[] readHeaderDimensions(byte[] bytes) {
        // Reads only the header: setInput with seek-forward-only and ignore-metadata, then the
        // first image's width and height. The reader is disposed either way, and any failure
        // returns null.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (in == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                return new long[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Thumbnailator 长边缩放 + 质量阶梯的一档，输出 JPEG */
    private byte[] reencode(byte[] bytes, int edge, double quality) {
        // Re-encodes from the original bytes on each call, fitting the image into an edge-by-edge
        // box with its aspect ratio kept; an encoding failure returns null so the caller tries the
        // next quality.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thumbnails.of(new InputStream[]{new ByteArrayInputStream(bytes)})
                    .size(edge, edge)
                    .keepAspectRatio(true)
                    .outputFormat("jpg")
                    .outputQuality(quality)
                    .toOutputStream(out);
            return out.toByteArray();
        } catch (Exception e) {
            log.debug("[ImageNormalize] reencode fail (edge={} q={}): {}", edge, quality, e.getMessage());
            return null;
        }
    }

    /** 产物与 sidecar 落盘，返回规范化结果 */
    private Result persist(Path artifact, Path sidecar, byte[] bytes, String mime,
                           int w, int h, String sourceSha, String fileId) {
        // The stored hash is of the output bytes, separate from the source hash written into the
        // sidecar.
        String sha = sha256Hex(bytes);
        try {
            Files.write(artifact, bytes);
            Files.writeString(sidecar, sidecarJson(mime, sha, w, h, sourceSha), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warn("[ImageNormalize] persist failed for {}: {}", fileId, e.getMessage());
            // A write failure is reported as FILE_MISSING, with the IO message as detail.
            return Result.reject(RejectReason.FILE_MISSING, e.getMessage());
        }
        return Result.ok(new ContentBlock.Image(fileId, artifact.toString(), mime, sha, w, h));
    }

    /**
     * Hand-built JSON whose key layout, with no spaces after colons, must match the literal
     * patterns that readSidecar and its helpers search for.
     */
    private static String sidecarJson(String mime, String sha, int w, int h, String sourceSha) {
        return "{\"mediaType\":\"" + mime + "\",\"sha256\":\"" + sha
                + "\",\"width\":" + w + ",\"height\":" + h
                + ",\"sourceSha256\":\"" + sourceSha + "\"}";
    }

    /** 源 sha 命中且产物与 sidecar 均在 → 复用，跳过整条管线 */
    private ContentBlock.Image readSidecar(Path sidecar, Path artifact, String sourceSha, String fileId) {
        try {
            // Both files must exist; a sidecar without its artifact counts as a miss.
            if (!Files.isRegularFile(sidecar) || !Files.isRegularFile(artifact)) {
                return null;
            }
            String json = Files.readString(sidecar, StandardCharsets.UTF_8);
            // Matches the source hash as a substring of the exact serialized form, so the sidecar
            // has to keep the layout that sidecarJson writes.
            if (sourceSha != null && !json.contains("\"sourceSha256\":\"" + sourceSha + "\"")) {
                return null;
            }
            String mime = jsonString(json, "mediaType");
            String sha = jsonString(json, "sha256");
            if (mime == null || sha == null) {
                return null;
            }
            // A missing or unreadable width or height comes back as 0 from jsonInt.
            return new ContentBlock.Image(fileId, artifact.toString(), mime, sha,
                    jsonInt(json, "width"), jsonInt(json, "height"));
        } catch (Exception e) {
            // Any read or parse error counts as a miss, so the pipeline runs again instead of
            // failing.
            return null;
        }
    }

    /** base64 编码后长度（4 字节输出块 / 每 3 字节输入，向上取整） */
    private static long base64Len(int rawLen) {
        // Rounds up to whole 3-byte groups at 4 characters each: 10 bytes gives 4 * (12 / 3) = 16.
        return 4L * ((rawLen + 2) / 3);
    }

    /** 等比缩放后的目标边长（仅在原长边 > edge 时缩） */
    private static int scaled(int w, int h, int edge, boolean wantWidth) {
        // Returns the original side when no shrink is needed; otherwise it scales by
        // edge/longSide, rounds, and never returns less than 1, so a very thin image keeps at
        // least one pixel on its short side.
        int longSide = Math.max(w, h);
        if (longSide <= edge) {
            return wantWidth ? w : h;
        }
        double ratio = (double) edge / longSide;
        return Math.max(1, (int) Math.round((wantWidth ? w : h) * ratio));
    }

    private static boolean looksLikeSvg(byte[] bytes) {
        // Only the first 256 bytes are checked. They are read as ISO-8859-1 so each byte maps to
        // one character, then lowercased before searching for svg markers.
        int len = Math.min(bytes.length, 256);
        String head = new String(bytes, 0, len, StandardCharsets.ISO_8859_1).toLowerCase();
        return head.contains("<svg") || (head.contains("<?xml") && head.contains("svg"));
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            // Returns null if SHA-256 is unavailable.
            return null;
        }
    }

    private static String jsonString(String json, String field) {
        // Finds the first occurrence of the key and returns the text up to the next quote; a
        // missing key or an unterminated value gives null.
        String key = "\"" + field + "\":\"";
        int i = json.indexOf(key);
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = json.indexOf('"', start);
        return end < 0 ? null : json.substring(start, end);
    }

    private static int jsonInt(String json, String field) {
        // Collects digits and minus signs after the key; a missing key or an unparseable number
        // gives 0.
        String key = "\"" + field + "\":";
        int i = json.indexOf(key);
        if (i < 0) {
            return 0;
        }
        int start = i + key.length();
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
            end++;
        }
        try {
            return Integer.parseInt(json.substring(start, end));
        } catch (Exception e) {
            return 0;
        }
    }

    private static double[] parseLadder(String raw) {
        try {
            // Any unparseable entry discards the whole setting and returns the default ladder.
            String[] parts = raw.split(",");
            double[] out = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                out[i] = Double.parseDouble(parts[i].trim());
            }
            return out;
        } catch (Exception e) {
            return new double[]{0.85, 0.75, 0.6};
        }
    }
}

/*
 * Normalizes an image to a small RGB JPEG, asks a vision-language model for one JSON description
 * of it, and turns the reply into a VisionRecord that is cached per project under the image's
 * SHA-256. recognize drives the whole path: it downsamples, checks readCache, and otherwise builds
 * the prompt, calls the model, runs parseVisionRecord and stores the result with writeCache. Cache
 * entries carry PROMPT_VER, and readCache treats any other version, or a usableAs outside
 * VisionRecord.USABLE_AS_ENUM, as a miss. The exposed semaphore is never acquired inside this
 * class.
 */
package com.mivelor.server.aigc.corpus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.aigc.AigcConfig;
import com.mivelor.server.aigc.AigcLlmService;
import com.mivelor.server.aigc.AigcLlmService.VisionResult;
import com.mivelor.server.aigc.SlideExportService;
import com.mivelor.server.aigc.corpus.CorpusManifest.VisionRecord;
import com.mivelor.server.workspace.WorkspaceService;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 图片 VL 识图 + 持久化缓存。
 * <p>识图失败（字段缺失/解析失败）时 Recognition.vision 为 null。
 */
@Service
public class CorpusVisionService {

    private static final Logger log = LoggerFactory.getLogger(CorpusVisionService.class);

    /**
     * When the longer side exceeds this, the image is scaled so that side becomes exactly 1280;
     * for example, 4000x3000 becomes 1280x960.
     */
    static final int DOWNSAMPLE_LONG_EDGE = 1280;
    static final float JPEG_QUALITY = 0.82f;
    /**
     * Caps how much sibling text is appended to the prompt; longer hints are cut, not rejected.
     */
    static final int SIBLING_TEXT_HINT_CHARS = 300;

    /**
     * Written into every cache entry and compared on read, so changing this value makes all
     * earlier cached results count as misses.
     */
    static final String PROMPT_VER = "v1.1";

    /**
     * parseVisionRecord requires caption and usableAs from this reply and fills every other field
     * with a default when it is missing.
     */
    static final String VISION_PROMPT = """
            识别这张图片，输出且仅输出一个 JSON 对象，字段如下：
            {
              "caption": "≤40 字，一句话说清这是什么",
              "ocr": "图中最显要的文字，最多 60 字，超出即截断；无则空串",
              "subjects": ["主体1", "主体2"],
              "style": "photo | illustration | screenshot | diagram | chart | logo | scan",
              "palette": ["#RRGGBB"],
              "usableAs": "恰好一个枚举值（字符串，禁止数组）：illustration | screenshot | diagram | chart | character | environment | logo | background",
              "confidence": 0.0
            }
            usableAs 语义：screenshot=软件界面/UI 截图（产品功能或工作流的屏幕截取）；character=真人/人物肖像（可用于人物参考）；
            environment=场景/环境/地点；background=纯背景/质感图；chart=数据图表；diagram=示意图/架构图；logo=标志；
            illustration=其余一切配图。style 是「它长什么样」，usableAs 是「它该怎么用」，两者独立判断。
            """;

    /**
     * On a cache hit, cacheHit is true and totalTokens is 0; downsampleMs is measured on both
     * paths, including when vision is null.
     */
    public record Recognition(CorpusManifest.VisionRecord vision, boolean cacheHit, long totalTokens, long downsampleMs) {}

    private final ObjectMapper objectMapper;
    private final AigcLlmService llmService;
    private final SlideExportService slideExportService;
    private final WorkspaceService workspaceService;
    /** 全局 VL 并发闸，默认 6。 */
    private final Semaphore visionSemaphore;

    /**
     * workspaceService may be absent; then readCache always misses and isVisionAvailable returns
     * false. A concurrency of 0 or less still yields one permit.
     */
    public CorpusVisionService(ObjectMapper objectMapper, AigcLlmService llmService,
                               SlideExportService slideExportService,
                               @Autowired(required = false) WorkspaceService workspaceService,
                               @Value("${aigc.corpus.vision.concurrency:6}") int visionConcurrency) {
        this.objectMapper = objectMapper;
        this.llmService = llmService;
        this.slideExportService = slideExportService;
        this.workspaceService = workspaceService;
        this.visionSemaphore = new Semaphore(Math.max(1, visionConcurrency));
    }

    /** 无 apiKey 或无工作区时返回 false。 */
    public boolean isVisionAvailable(AigcConfig config) {
        return config != null && config.getApiKey() != null && !config.getApiKey().isBlank()
                && workspaceService != null;
    }

    /**
     * recognize never takes a permit itself, so any cap on parallel model calls holds only if
     * callers acquire and release around their calls.
     */
    public Semaphore semaphore() {
        return visionSemaphore;
    }

    /**
     * 对图片做 VL 识图。缓存命中不消耗 token（totalTokens=0）。
     *
     * @param imageBytes 原始图片字节（发送前经 downsample）
     * @param sha256 图片哈希，作缓存键
     * @param siblingTextHint 同目录相关文本，截取前 300 字（用于消歧，可 null）
     * @param fileName 原始文件名（注入 prompt 文本，作消歧线索）
     */
    public Recognition recognize(String projectId, AigcConfig config, byte[] imageBytes, String sha256,
                                 String siblingTextHint, String fileName) throws Exception {
        long t0 = System.nanoTime();
        // Downsampling runs before the cache lookup, so bytes that cannot be decoded throw
        // IOException even when a cached record exists.
        byte[] jpeg = downsampleToJpeg(imageBytes);
        long downsampleMs = (System.nanoTime() - t0) / 1_000_000;

        VisionRecord cached = readCache(projectId, sha256);
        if (cached != null) {
            // A hit is rebuilt with source "cache" and reports zero tokens, since no model call
            // was made.
            return new Recognition(new VisionRecord(cached.caption(), cached.ocr(), cached.subjects(),
                    cached.style(), cached.palette(), cached.usableAs(), cached.confidence(), "cache"),
                    true, 0L, downsampleMs);
        }

        String dataUrl = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg);
        StringBuilder prompt = new StringBuilder(VISION_PROMPT);
        // The file name line is always added, empty when the name is null.
        prompt.append("\n文件名：").append(fileName == null ? "" : fileName);
        if (siblingTextHint != null && !siblingTextHint.isBlank()) {
            // append(CharSequence, start, end) copies only the first 300 characters; a
            // 1000-character hint contributes 300.
            prompt.append("\n同目录相关文本（仅作判图参考）：").append(siblingTextHint, 0, Math.min(SIBLING_TEXT_HINT_CHARS, siblingTextHint.length()));
        }

        VisionResult vr = llmService.recognizeImageStructured(config, dataUrl, prompt.toString());
        VisionRecord vision = parseVisionRecord(vr.text());
        if (vision == null) {
            // 字段缺失或 JSON 解析失败 → 视为未识图，vision 为 null。
            log.warn("[CorpusVision] project={} sha={} 字段缺失/解析失败 → SKIPPED, downsampleMs={}", projectId, sha256.substring(0, Math.min(8, sha256.length())), downsampleMs);
            // Tokens spent are still reported, but nothing is cached, so the next call for this
            // hash asks the model again.
            return new Recognition(null, false, vr.totalTokens(), downsampleMs);
        }
        // writeCache only logs its failures, so a result is returned even when persisting it
        // fails.
        writeCache(projectId, sha256, vision);
        log.info("[CorpusVision] project={} sha={} usableAs={} style={} tokens={} downsampleMs={}",
                projectId, sha256.substring(0, Math.min(8, sha256.length())), vision.usableAs(),
                vision.style(), vr.totalTokens(), downsampleMs);
        return new Recognition(vision, false, vr.totalTokens(), downsampleMs);
    }

    /**
     * 图像归一化：最长边 ≤1280，重编码 JPEG q=0.82。
     */
    static byte[] downsampleToJpeg(byte[] imageBytes) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(imageBytes));
        // ImageIO.read returns null when no installed reader recognizes the bytes.
        if (src == null) {
            throw new IOException("无法解码图片字节");
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int longEdge = Math.max(w, h);
        BufferedImage scaled = src;
        if (longEdge > DOWNSAMPLE_LONG_EDGE) {
            // Worked example: 3000x2000 gives ratio 1280/3000, about 0.4267, so the output is
            // 1280x853.
            double ratio = (double) DOWNSAMPLE_LONG_EDGE / longEdge;
            // Math.max keeps very thin images at least one pixel wide; 5000x1 would otherwise
            // round its height to 0.
            int nw = Math.max(1, (int) Math.round(w * ratio));
            int nh = Math.max(1, (int) Math.round(h * ratio));
            // The target is opaque RGB and starts zero-filled, so transparent source areas come
            // out black.
            scaled = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, nw, nh, null);
            g.dispose();
        } else if (src.getType() != BufferedImage.TYPE_INT_RGB) {
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            scaled = rgb;
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // setCompressionQuality throws unless the mode is MODE_EXPLICIT, so this order is
        // required.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(JPEG_QUALITY);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources, and the writer is disposed in finally even
        // when encoding fails.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bos)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(scaled, null, null), param);
        } finally {
            writer.dispose();
        }
        return bos.toByteArray();
    }

    /** 原始维度（供 manifest dims 填充；失败返回 null）。 */
    static CorpusManifest.Dims readDims(byte[] imageBytes) {
        // Decodes the full image just to read its size; an undecodable image or any exception
        // yields null.
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes));
            return img == null ? null : new CorpusManifest.Dims(img.getWidth(), img.getHeight());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for blank, non-JSON or non-object replies and for a missing caption or
     * usableAs; all other fields fall back to empty or 0.0.
     */
    VisionRecord parseVisionRecord(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        JsonNode node;
        try {
            // Removes a Markdown code fence first, so a fenced JSON reply still parses.
            node = objectMapper.readTree(stripCodeFence(raw.trim()));
        } catch (Exception e) {
            return null;
        }
        if (!node.isObject()) {
            return null;
        }
        String caption = node.path("caption").asText("");
        String style = node.path("style").asText("");
        // usableAs 是单值枚举；数组形式取首个元素兼容（空数组 → null）
        JsonNode uaNode = node.get("usableAs");
        String usableAs = null;
        if (uaNode != null && uaNode.isTextual()) {
            usableAs = uaNode.asText();
        } else if (uaNode != null && uaNode.isArray() && !uaNode.isEmpty() && uaNode.get(0).isTextual()) {
            usableAs = uaNode.get(0).asText();
        }
        // caption 或 usableAs 缺失 → 返回 null。其余字段缺失给默认值。
        if (caption.isBlank() || usableAs == null || usableAs.isBlank()) {
            return null;
        }
        double confidence = node.path("confidence").asDouble(0.0);
        // usableAs 不在枚举集 → 按 style 启发映射兜底 + confidence 置 0
        if (!VisionRecord.USABLE_AS_ENUM.contains(usableAs)) {
            // Unknown usableAs values are replaced using style; "photo" with style "chart" becomes
            // "chart", and with style "photo" it becomes "illustration". The confidence is forced
            // to 0 in both cases.
            usableAs = "chart".equals(style) ? "chart"
                    : "diagram".equals(style) ? "diagram"
                    : "screenshot".equals(style) ? "screenshot" : "illustration";
            confidence = 0.0;
        }
        // 一致性守卫：style=screenshot 但 usableAs 被识成别的 → 翻回 screenshot
        if ("screenshot".equals(style) && !"screenshot".equals(usableAs)) {
            usableAs = "screenshot";
        }
        List<String> subjects = new ArrayList<>();
        // Non-text array elements are skipped rather than failing the whole record.
        if (node.path("subjects").isArray()) {
            for (JsonNode s : node.path("subjects")) {
                if (s.isTextual()) {
                    subjects.add(s.asText());
                }
            }
        }
        List<String> palette = new ArrayList<>();
        if (node.path("palette").isArray()) {
            for (JsonNode p : node.path("palette")) {
                if (p.isTextual()) {
                    palette.add(p.asText());
                }
            }
        }
        String ocr = node.path("ocr").asText("");
        return new VisionRecord(caption, ocr, subjects, style, palette, usableAs, confidence, "vl");
    }

    /**
     * Turns "```json\n{...}\n```" into "{...}". If the input starts with a fence but has no
     * newline, the opening fence stays and the JSON parse then fails.
     */
    private static String stripCodeFence(String s) {
        if (s.startsWith("```")) {
            int nl = s.indexOf('\n');
            if (nl > 0) {
                s = s.substring(nl + 1);
            }
            if (s.endsWith("```")) {
                s = s.substring(0, s.length() - 3);
            }
        }
        return s.trim();
    }

    // ==================== 持久化缓存 ====================

    private String cacheRelPath(String projectId, String sha256) {
        // Full workspace path that readCache uses; writeCache stores the same file name relative
        // to the project through SlideExportService.
        return "multimodal/aigc/" + projectId + "/assets/.vision/" + sha256 + ".json";
    }

    private VisionRecord readCache(String projectId, String sha256) {
        if (workspaceService == null) {
            return null;
        }
        try {
            byte[] bytes = workspaceService.readSessionFileBytes(cacheRelPath(projectId, sha256));
            if (bytes == null) {
                return null;
            }
            JsonNode node = objectMapper.readTree(bytes);
            // A missing promptVer reads as "" and therefore never matches.
            if (!PROMPT_VER.equals(node.path("promptVer").asText(""))) {
                return null;
            }
            // vision 节点不存在 → 按未命中处理。
            JsonNode v = node.path("vision");
            if (!v.isObject()) {
                return null;
            }
            // 缺失字段给默认值。
            List<String> subjects = new ArrayList<>();
            // path() on a missing field yields a node with no elements, so absent arrays become
            // empty lists.
            for (JsonNode s : v.path("subjects")) {
                if (s.isTextual()) {
                    subjects.add(s.asText());
                }
            }
            List<String> palette = new ArrayList<>();
            for (JsonNode p : v.path("palette")) {
                if (p.isTextual()) {
                    palette.add(p.asText());
                }
            }
            String usableAs = v.path("usableAs").asText("");
            // 旧缓存 usableAs 非法 → 按未命中处理
            if (!VisionRecord.USABLE_AS_ENUM.contains(usableAs)) {
                return null;
            }
            return new VisionRecord(
                    v.path("caption").asText(""),
                    v.path("ocr").asText(""),
                    subjects,
                    v.path("style").asText(""),
                    palette,
                    usableAs,
                    v.path("confidence").asDouble(0.0),
                    "cache");
        } catch (Exception e) {
            // Any read or parse error also counts as a miss instead of failing recognition.
            log.warn("[CorpusVision] 缓存读取失败（按未命中继续）: {}", e.getMessage());
            return null;
        }
    }

    private void writeCache(String projectId, String sha256, VisionRecord vision) {
        try {
            // The payload holds the promptVer and vision keys that readCache looks up.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("promptVer", PROMPT_VER);
            payload.put("vision", vision);
            slideExportService.persistArtifact(projectId, "assets/.vision/" + sha256 + ".json",
                    objectMapper.writeValueAsBytes(payload));
        } catch (Exception e) {
            log.warn("[CorpusVision] 缓存写入失败（不影响主链路）: {}", e.getMessage());
        }
    }

    /** 判断是否为图片扩展名。 */
    public static boolean isImageFile(String lowerName) {
        // Expects a name that is already lower-cased, for example through lower(); "PHOTO.PNG"
        // would not match.
        return lowerName != null && (lowerName.endsWith(".png") || lowerName.endsWith(".jpg")
                || lowerName.endsWith(".jpeg") || lowerName.endsWith(".webp") || lowerName.endsWith(".gif"));
    }

    public static boolean isTextFile(String lowerName) {
        return lowerName != null && (lowerName.endsWith(".md") || lowerName.endsWith(".txt")
                || lowerName.endsWith(".docx"));
    }

    /**
     * null becomes "", and Locale.ROOT avoids locale-specific case mapping such as the Turkish
     * dotless i.
     */
    static String lower(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}

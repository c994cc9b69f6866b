/*
 * Turns the picture content of slide decks, PDFs and standalone images into OCR text chunks tied
 * to a slide or page. extractVision asks OcrService whether a backend is usable, then dispatches
 * on the extension; slide and PDF pages are rendered to PNGs by SlideRenders and sent to OCR in
 * one batch, with results matched back to inputs by file path. For decks, OCR lines already
 * present in the slide's XML text are dropped, and embedded pictures are OCR'd only for slides
 * whose page render added nothing new. Images are written under the asset work directory, and each
 * chunk references its file.
 */
package com.mivelor.server.knowledge.vision;

import com.aliyun.odps.agentic.memory.knowledge.DocumentTextExtractor;
import com.aliyun.odps.agentic.memory.knowledge.KnowledgeVisionIndexer;
import com.mivelor.server.knowledge.FileTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFShapeContainer;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 系统 OCR 视觉抽取。把文档里的"图"渲染/抽出 → 经系统 OCR → 与 XML 文字去重,
 * 作为额外的 VisionChunk 返回。
 *
 * <p>所有 OCR 都经 {@link OcrService} 走系统 OCR 通道(Mac Vision / Windows WinRT)。
 *
 * <p><b>范围</b>:
 * <ul>
 *   <li>pptx/ppt:每页渲染整页图 OCR + 嵌入图 OCR,按行与 XML 正文去重。</li>
 *   <li>PDF:逐页渲染图 OCR(页码每页一条)。</li>
 *   <li>独立图片:整图 OCR。</li>
 *   <li>其他类型(如 docx/xlsx/csv)不抽图。</li>
 * </ul>
 *
 * <p>图片文件 OCR 失败 ⇒ 抛 {@link KnowledgeVisionIndexer.VisionExtractionException};
 * 其他类型 OCR 失败则降级跳过,只返回空列表。OCR provider 不可用时整体跳过。
 */
@Component
public class KbVisionIndexer implements KnowledgeVisionIndexer {

    private static final Logger log = LoggerFactory.getLogger(KbVisionIndexer.class);

    private static final int MAX_OCR_CHUNK_CHARS = 2000;

    /** 单个 pptx/ppt 最多处理的嵌入图数 */
    private static final int MAX_EMBEDDED_IMAGES = 50;

    /** 跳过过小的嵌入图(<2KB) */
    private static final int MIN_IMAGE_BYTES = 2048;

    /** 跳过过小尺寸的嵌入图(<48px 边,如 1x1 占位/装饰图) */
    private static final int MIN_IMAGE_EDGE = 48;

    private final OcrService ocrService;
    private final FileTextExtractor textExtractor;

    @Autowired
    public KbVisionIndexer(OcrService ocrService, FileTextExtractor textExtractor) {
        this.ocrService = ocrService;
        this.textExtractor = textExtractor;
    }

    /** 便捷构造:使用默认 FileTextExtractor */
    public KbVisionIndexer(OcrService ocrService) {
        this(ocrService, new FileTextExtractor());
    }

    /** 视觉状态:可用时为后端名,否则为不可用原因。 */
    public String visionStatus() {
        OcrProvider.OcrCapability cap = ocrService.probe();
        return cap.available() ? ocrService.providerName() + " ready" : "unavailable: " + cap.reason();
    }

    @Override
    public List<KnowledgeVisionIndexer.VisionChunk> extractVision(Path file, String ext, Path assetWorkDir) {
        if (!ocrService.probe().available()) {
            // 系统 OCR 不可用(Linux/无引擎/已关闭):视觉阶段整体跳过,不产出视觉块。
            return List.of();
        }
        try {
            // The directory must exist before any renderer or image copy writes into it;
            // createDirectories does nothing if it is already there.
            Files.createDirectories(assetWorkDir);
            // The extension is matched exactly, so it must arrive lowercase and without a dot;
            // "PNG" or ".png" falls to the default and yields no chunks.
            return switch (ext) {
                case "pptx" -> fromSlides(file, assetWorkDir, true);
                case "ppt" -> fromSlides(file, assetWorkDir, false);
                case "pdf" -> fromScannedPdf(file, assetWorkDir);
                case "jpg", "jpeg", "png", "webp", "gif", "bmp" -> fromImage(file, ext, assetWorkDir);
                // docx/xlsx/csv 不抽图
                default -> List.of();
            };
        } catch (KnowledgeVisionIndexer.VisionExtractionException e) {
            // Already the exception type callers expect, so it passes through unwrapped instead of
            // reaching the generic handler below.
            throw e;
        } catch (Exception e) {
            // For standalone image extensions any other failure is wrapped in
            // VisionExtractionException, so the error reaches the caller instead of being
            // downgraded to an empty result.
            if (DocumentTextExtractor.IMAGE_EXTS.contains(ext)) {
                throw new KnowledgeVisionIndexer.VisionExtractionException("系统 OCR 调用失败: " + e.getMessage(), e);
            }
            // The per-page loops throw InterruptedException when the thread is interrupted;
            // re-setting the flag keeps the interruption visible to the caller after the empty
            // result is returned.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("[Vision] 视觉抽取降级跳过 {}: {}", file.getFileName(), e.getMessage());
            return List.of();
        }
    }

    // ── PPT/PPTX:渲染图 + 嵌入图 OCR ──

    private List<KnowledgeVisionIndexer.VisionChunk> fromSlides(Path file, Path workDir, boolean xslf) throws Exception {
        // ① XML 正文(逐页),用于去重
        DocumentTextExtractor.ExtractResult extracted = textExtractor.extract(file);
        // A failed text extraction aborts the deck; the exception is caught in extractVision and
        // the file degrades to no visual chunks.
        if (!extracted.ok()) {
            throw new IllegalStateException(extracted.error());
        }
        // Keyed by slide number; slides missing from this map dedup against an empty string, so
        // only the short-fragment filter applies to them.
        Map<Integer, String> slideTexts = FileTextExtractor.slideTextsByNumber(extracted);

        // ② 整页渲染
        List<SlideRenders.RenderedPage> renders = xslf
                ? SlideRenders.renderPptx(file, workDir)
                : SlideRenders.renderPpt(file, workDir);

        // ③ 嵌入图提取(按页分组)
        List<EmbeddedImage> images = xslf
                ? xslfImages(file)
                : hslfImages(file);

        // 两类全空 → 该 PPT 无视觉内容
        if (renders.isEmpty() && images.isEmpty()) {
            return List.of();
        }

        List<KnowledgeVisionIndexer.VisionChunk> out = new ArrayList<>();
        // One batch call covers every rendered page; the map is keyed by path, so the order the
        // provider returns results in does not matter.
        Map<Path, OcrProvider.OcrResult> ocrByPath = ocr(renders.stream().map(SlideRenders.RenderedPage::png).toList());
        // ④ 整页图 OCR + XML 去重
        Set<Integer> slidesWithNewOcr = new HashSet<>();
        for (SlideRenders.RenderedPage rp : renders) {
            // Checked between pages so a cancelled indexing job stops early; the thrown exception
            // is handled in extractVision.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            OcrProvider.OcrResult r = ocrByPath.get(rp.png());
            if (r == null || !r.ok()) {
                continue;
            }
            String deduped = dedupAgainst(r.text(), slideTexts.getOrDefault(rp.pageNo(), ""));
            if (deduped.isBlank()) {
                continue;
            }
            slidesWithNewOcr.add(rp.pageNo());
            // Slide chunks leave the two numeric slots after the text null and carry the slide
            // number in the fourth, whereas PDF chunks fill those two slots with the page number.
            out.add(new KnowledgeVisionIndexer.VisionChunk(cap(deduped), null, null, rp.pageNo(),
                    "slide_ocr", rp.png(), "slide_render"));
        }

        // ⑤ 嵌入图兜底:整页图 OCR 未获得新内容的页,才补嵌入图。
        List<EmbeddedImage> fallback = new ArrayList<>();
        List<Path> fallbackFiles = new ArrayList<>();
        int imageBudget = MAX_EMBEDDED_IMAGES;
        for (EmbeddedImage img : images) {
            // The budget is spent on every image visited, including ones skipped for covered
            // slides: with 60 images, the 51st sees a budget of 0 and the loop stops, so only the
            // first 50 are ever considered.
            if (imageBudget-- <= 0) {
                break; // 超出图片数上限
            }
            if (slidesWithNewOcr.contains(img.slideNo())) {
                continue;
            }
            // For slide 3, picture 7 and ".png" this gives img-s003-07.png; ordinals also count
            // pictures rejected during extraction, so gaps are possible, but names stay unique per
            // slide and ordinal.
            Path imgFile = workDir.resolve(String.format("img-s%03d-%02d%s", img.slideNo(), img.ordinal(), img.ext()));
            Files.write(imgFile, img.data());
            fallback.add(img);
            fallbackFiles.add(imgFile);
        }
        if (!fallbackFiles.isEmpty()) {
            Map<Path, OcrProvider.OcrResult> imgOcr = ocr(fallbackFiles);
            for (EmbeddedImage img : fallback) {
                // Must rebuild exactly the path written above, since the OCR map is keyed by that
                // path; changing one format string alone would make every lookup miss.
                Path imgFile = workDir.resolve(String.format("img-s%03d-%02d%s", img.slideNo(), img.ordinal(), img.ext()));
                OcrProvider.OcrResult r = imgOcr.get(imgFile);
                if (r == null || !r.ok()) {
                    continue;
                }
                // Embedded-image text is checked only against the slide's XML text, not against
                // other images on the same slide.
                String deduped = dedupAgainst(r.text(), slideTexts.getOrDefault(img.slideNo(), ""));
                if (!deduped.isBlank()) {
                    out.add(new KnowledgeVisionIndexer.VisionChunk(cap(deduped), null, null, img.slideNo(),
                            "image_ocr", imgFile, "embedded_image"));
                }
            }
        }
        return out;
    }

    // ── 独立图片:整图 OCR ──

    private List<KnowledgeVisionIndexer.VisionChunk> fromImage(Path file, String ext, Path workDir) throws Exception {
        // Copies the file into the work directory as source.<ext>, overwriting a previous copy, so
        // the chunk refers to the copy.
        Path image = workDir.resolve("source." + ext);
        Files.copy(file, image, StandardCopyOption.REPLACE_EXISTING);
        // A null result means the backend returned nothing for this path; ok() is not used below
        // because it would treat a text-free image as a failure.
        OcrProvider.OcrResult r = ocr(List.of(image)).get(image);
        if (r == null) {
            // OCR 未返回该图结果 → 失败
            throw new KnowledgeVisionIndexer.VisionExtractionException("系统 OCR 未返回识别结果");
        }
        if (r.error() != null) {
            // OCR 识别失败 ⇒ 文件不可入库
            throw new KnowledgeVisionIndexer.VisionExtractionException("系统 OCR 识别失败: " + r.error());
        }
        if (r.text() == null || r.text().isBlank()) {
            return List.of(); // 图中无文字,但 OCR 本身成功
        }
        return List.of(new KnowledgeVisionIndexer.VisionChunk(cap(r.text().strip()), null, null, null,
                "image_ocr", image, "image"));
    }

    // ── PDF:整页渲染 + OCR ──

    private List<KnowledgeVisionIndexer.VisionChunk> fromScannedPdf(Path file, Path workDir) throws Exception {
        List<SlideRenders.RenderedPage> pages = SlideRenders.renderPdfPages(file, workDir);
        if (pages.isEmpty()) {
            return List.of();
        }
        Map<Path, OcrProvider.OcrResult> ocrByPath = ocr(pages.stream().map(SlideRenders.RenderedPage::png).toList());
        List<KnowledgeVisionIndexer.VisionChunk> out = new ArrayList<>();
        for (SlideRenders.RenderedPage rp : pages) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            OcrProvider.OcrResult r = ocrByPath.get(rp.png());
            if (r == null || !r.ok()) {
                continue;
            }
            // The page number is passed in both slots after the text, and the slide slot is null.
            out.add(new KnowledgeVisionIndexer.VisionChunk(cap(r.text().strip()), rp.pageNo(), rp.pageNo(),
                    null, "pdf_ocr", rp.png(), "pdf_page"));
        }
        return out;
    }

    private Map<Path, OcrProvider.OcrResult> ocr(List<Path> images) throws Exception {
        Map<Path, OcrProvider.OcrResult> map = new LinkedHashMap<>();
        if (images.isEmpty()) {
            return map;
        }
        for (OcrProvider.OcrResult r : ocrService.ocr(images)) {
            // Results are matched by the path each one reports, so the provider must echo the
            // exact Path it was given.
            map.put(r.image(), r);
        }
        return map;
    }

    private OcrProvider.OcrResult ocrOne(Path image) throws Exception {
        List<OcrProvider.OcrResult> out = ocrService.ocr(List.of(image));
        return out.isEmpty() ? null : out.get(0);
    }

    // ── 去重:剔除 OCR 里已被 XML 文字覆盖的行 ──

    /**
     * 剔除 OCR 行中已被 XML 文字覆盖的部分(逐行:行归一化后完全包含于 XML 归一化文本才剔除)。
     * 归一化后不足 2 个字符的行也剔除。
     */
    static String dedupAgainst(String ocrText, String xmlText) {
        if (ocrText == null || ocrText.isBlank()) {
            return "";
        }
        String xmlNorm = normalize(xmlText);
        StringBuilder kept = new StringBuilder();
        // Lines are split on newline only; a trailing carriage return disappears in normalize.
        // Example with XML "Total Sales": OCR lines "Total  Sales", "Q" and "Growth 5%" normalize
        // to "totalsales" (covered, dropped), "q" (too short, dropped) and "growth5%" (kept),
        // giving "Growth 5%".
        for (String line : ocrText.split("\n")) {
            String ln = normalize(line);
            if (ln.length() < 2) {
                continue; // 单字符残片剔除
            }
            // Containment is by substring, so a line such as "sales" is also dropped against
            // "totalsales"; an empty XML text disables this check.
            if (!xmlNorm.isEmpty() && xmlNorm.contains(ln)) {
                continue; // 该行已被 XML 文字覆盖 → 重复剔除
            }
            if (kept.length() > 0) {
                kept.append('\n');
            }
            kept.append(line.strip());
        }
        return kept.toString();
    }

    private static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // Removes all whitespace, including inside words, and lowercases with Locale.ROOT so the
        // result does not depend on the server's default locale.
        return s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    private static String cap(String text) {
        return text.length() <= MAX_OCR_CHUNK_CHARS ? text : text.substring(0, MAX_OCR_CHUNK_CHARS);
    }

    // ── 嵌入图提取(POI) ──

    /** 嵌入图:所属页 + 同页序号 + 原始字节 + 扩展名 */
    private record EmbeddedImage(int slideNo, int ordinal, byte[] data, String ext) {
    }

    private static List<EmbeddedImage> xslfImages(Path file) throws Exception {
        List<EmbeddedImage> out = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file); XMLSlideShow ppt = new XMLSlideShow(in)) {
            int slideNo = 0;
            for (XSLFSlide slide : ppt.getSlides()) {
                slideNo++;
                List<XSLFPictureShape> pics = new ArrayList<>();
                collectXslfPictures(slide, pics);
                int ordinal = 0;
                for (XSLFPictureShape pic : pics) {
                    ordinal++;
                    byte[] data = pic.getPictureData().getData();
                    String ext = extOfImage(pic.getPictureData().getContentType(), data);
                    if (ext == null) {
                        continue;
                    }
                    out.add(new EmbeddedImage(slideNo, ordinal, data, ext));
                }
            }
        }
        return out;
    }

    private static void collectXslfPictures(XSLFShapeContainer container, List<XSLFPictureShape> out) {
        for (XSLFShape shape : container.getShapes()) {
            if (shape instanceof XSLFPictureShape ps) {
                out.add(ps);
            } else if (shape instanceof XSLFGroupShape gs) {
                collectXslfPictures(gs, out); // 递归组内图
            }
        }
    }

    private static List<EmbeddedImage> hslfImages(Path file) throws Exception {
        List<EmbeddedImage> out = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file); HSLFSlideShow ppt = new HSLFSlideShow(in)) {
            int slideNo = 0;
            for (HSLFSlide slide : ppt.getSlides()) {
                slideNo++;
                int ordinal = 0;
                // Only top-level shapes are scanned here; pictures inside grouped shapes are not
                // descended into, unlike the pptx path.
                for (HSLFShape shape : slide.getShapes()) {
                    if (shape instanceof HSLFPictureShape pic) {
                        ordinal++;
                        byte[] data = pic.getPictureData().getData();
                        String ext = extOfImage(null, data);
                        if (ext == null) {
                            continue;
                        }
                        out.add(new EmbeddedImage(slideNo, ordinal, data, ext));
                    }
                }
            }
        }
        return out;
    }

    /** 按 content-type 定扩展名;跳过过小图与无法解码的图。null = 不值得 OCR。 */
    private static String extOfImage(String contentType, byte[] data) {
        // A picture under 2048 bytes, null data included, is rejected before any decoding.
        if (data == null || data.length < MIN_IMAGE_BYTES) {
            return null;
        }
        // Content types other than the four listed, and any non-empty unknown value, give null and
        // the picture is skipped.
        String ext = switch (contentType == null ? "" : contentType) {
            case "image/png" -> ".png";
            case "image/jpeg" -> ".jpg";
            case "image/gif" -> ".gif";
            case "image/bmp" -> ".bmp";
            case "" -> ".png"; // 无 content-type(如 HSLF picture),按 png 尝试
            default -> null;
        };
        if (ext == null) {
            return null;
        }
        // 解码检查,丢弃任一边 < MIN_IMAGE_EDGE 的图
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            // ImageIO.read returns null when no installed reader accepts the data. Example: a
            // 40x200 picture is rejected because its width is under 48.
            if (img == null || img.getWidth() < MIN_IMAGE_EDGE || img.getHeight() < MIN_IMAGE_EDGE) {
                return null;
            }
            return ext;
        } catch (Exception e) {
            return null;
        }
    }
}

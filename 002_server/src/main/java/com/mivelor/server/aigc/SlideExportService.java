/*
 * Turns a project's slide JSON (slides with background, notes and positioned elements) into a
 * .pptx with Apache POI XSLF, then reuses that .pptx to render per-slide PNG previews, a combined
 * preview PDF and single-slide snapshots. exportPptx is the core: it sorts slides by index and
 * elements by z, maps fractional x/y/w/h to page points, and sends each element to the text, image
 * or shape builder, which writes extra DrawingML (gradients, alpha, crops, shadows) straight into
 * the XML beans. Every preview path first calls exportPptx, re-reads the bytes, draws each slide
 * onto a 2×-scaled Graphics2D and saves the PNG through WorkspaceService. The three injected
 * collaborators are optional: workspace-dependent public methods throw IllegalStateException
 * without WorkspaceService, image elements are skipped, and archiving or server-field updates are
 * left out when their service is absent.
 */
package com.mivelor.server.aigc;

import com.mivelor.server.aigc.archive.AigcArchiveService;
import com.mivelor.server.aigc.archive.ArchiveContext;
import com.mivelor.server.util.ImageIoPictureRenderer;
import com.mivelor.server.workspace.WorkspaceService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.common.usermodel.fonts.FontGroup;
import org.apache.poi.sl.usermodel.LineDecoration;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.sl.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlip;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuideList;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStopList;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLinearShadeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOuterShadowEffect;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveFixedPercentage;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetGeometry2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRelativeRect;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STPathShadeType;
import org.openxmlformats.schemas.drawingml.x2006.main.STShapeType;
import org.openxmlformats.schemas.presentationml.x2006.main.CTBackgroundProperties;
import org.openxmlformats.schemas.presentationml.x2006.main.CTCommonSlideData;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AIGC 幻灯片服务端管线：在 slide-element 的 JSON 产物上做重活。
 * <ul>
 *   <li><b>导出</b>：JSON → .pptx（Apache POI XSLF，支持文本/形状/图片/渐变与 alpha 填充）</li>
 *   <li><b>渲染</b>：.pptx → 每页 PNG（POI sl-draw，尽力而为——个别图元不支持时
 *       降级为留白 + 文字提示，不抛错阻断预览）</li>
 * </ul>
 * 事实源是项目 slides JSON 数组：
 * {id,index,background,notes,elements[{id,type,x,y,w,h,z,text,richText,style,shapeKind,fill,stroke,...}]}。
 */
@Service
public class SlideExportService {

    private static final Logger log = LoggerFactory.getLogger(SlideExportService.class);

    /** 16:9 画布（未知/空画幅的回退）。 */
    static final Dimension PAGE_16_9 = new Dimension(960, 540);
    /** 4:3 画布（等高 540，宽 720）。 */
    static final Dimension PAGE_4_3 = new Dimension(720, 540);
    /** 5:2 画布（等高 540，宽 1350）。 */
    static final Dimension PAGE_5_2 = new Dimension(1350, 540);

    /**
     * 随画幅取画布尺寸：16:9 (960,540)；4:3 (720,540)；5:2 (1350,540)。
     * 未知/空值回退 16:9。
     */
    static Dimension pageSizeFor(String aspect) {
        // Only exact strings match, so "4:3 " with a trailing space or "16:10" falls back to the
        // 16:9 canvas; the Dimension is in points and is passed to XMLSlideShow.setPageSize.
        if ("4:3".equals(aspect)) {
            return PAGE_4_3;
        }
        if ("5:2".equals(aspect)) {
            return PAGE_5_2;
        }
        return PAGE_16_9;
    }

    /** 默认文字色 / 回退字号 */
    private static final Color DEFAULT_TEXT_COLOR = new Color(0x1F, 0x29, 0x37);
    /**
     * Used when style.fontSize is missing, non-numeric, zero or negative.
     */
    private static final int DEFAULT_FONT_SIZE = 18;

    /** 预览超采样倍率：页面 pt × 2 = 预览像素。 */
    private static final double PREVIEW_SCALE = 2.0;

    // ===== 渲染调优常量 =====
    /** 图片统一圆角（pt；按短边换算成比例）。 */
    private static final double IMAGE_CORNER_RADIUS_PT = 8.0;
    /** 卡片图片描边（1pt 微线 + 低透明），浅底用深描边、深底用浅描边。 */
    private static final Color IMAGE_RING_COLOR = new Color(0x00, 0x00, 0x00, 20);
    /**
     * Alpha 20 of 255 keeps the card ring faint on either background.
     */
    private static final Color IMAGE_RING_COLOR_DARK_BG = new Color(0xFF, 0xFF, 0xFF, 20);
    private static final double IMAGE_RING_W_PT = 1.0;
    /** scrim 渐变（CSS stops）。 */
    private static final String SCRIM_GRADIENT_CSS = "linear-gradient(180deg, #00000000 45%, #0000008C 100%)";
    /** 卡片阴影几何（EMU）：模糊 16pt / 位移 6pt / 方向 90°（正下方）。 */
    static final long SHADOW_BLUR_EMU = 16 * 12_700L;
    /**
     * At 12,700 EMU per point, a 16pt blur is 203,200 EMU and a 6pt offset is 76,200 EMU; the
     * direction is in 60,000ths of a degree, so 90° becomes 5,400,000.
     */
    static final long SHADOW_DIST_EMU = 6 * 12_700L;
    static final int SHADOW_DIR_60K = 90 * 60_000;
    /** 卡片阴影不透明度（1/1000 %）：浅底 18% / 深底 12%。 */
    private static final int SHADOW_ALPHA_1000TH = 18000;
    private static final int SHADOW_ALPHA_DARK_1000TH = 12000;
    /** 页面底色薄渐变参数。 */
    private static final int PAGE_WASH_ANGLE_DEG = 160;
    private static final double PAGE_WASH_TOP_T = .045;     // mixHex(bg,#FFF, .045)
    private static final int PAGE_WASH_MID_PCT = 52;        // 底色驻留 52%
    private static final double PAGE_WASH_BOTTOM_T = .05;   // mixHex(bg,#000, .05)
    /** chrome 页脚/页码：字号(pt)、留白比例、兜底色。 */
    private static final int CHROME_FONT_PT = 11;
    private static final Color CHROME_FALLBACK_COLOR = new Color(0x9C, 0xA3, 0xAF);
    /**
     * Footer and page-number widths are fractions of page width; on a 960pt page the footer box is
     * 432pt wide and the page-number box 192pt.
     */
    private static final double CHROME_M_X = 0.054;       // 外边距 X（画布宽比例）
    private static final double CHROME_M_BOTTOM = 0.056;  // 外边距 Y（画布高比例）
    private static final double CHROME_FOOTER_W = 0.45;
    private static final double CHROME_PAGENO_W = 0.20;
    /** chrome 自绘形状名前缀：用于在遍历时识别并排除自绘的页脚/页码。 */
    static final String CHROME_SHAPE_PREFIX = "mq-chrome-";
    /**
     * Both names share CHROME_SHAPE_PREFIX, so one prefix test picks out all self-drawn chrome and
     * the scrim.
     */
    static final String CHROME_SHAPE_FOOTER = CHROME_SHAPE_PREFIX + "footer";
    static final String CHROME_SHAPE_PAGENO = CHROME_SHAPE_PREFIX + "pageno";
    /** scrim 蒙版自绘形状名：与 chrome 同前缀，一并排除。 */
    static final String SCRIM_SHAPE_NAME = "mq-chrome-scrim";

    /**
     * Any of these may be null because the constructor accepts missing beans.
     */
    private final WorkspaceService workspaceService;
    private final AigcProjectService projectService;
    private final AigcArchiveService archiveService;

    /**
     * required = false lets the service be created even when none of these beans exist; each
     * method checks for null before use.
     */
    public SlideExportService(@Autowired(required = false) WorkspaceService workspaceService,
                              @Autowired(required = false) AigcProjectService projectService,
                              @Autowired(required = false) AigcArchiveService archiveService) {
        this.workspaceService = workspaceService;
        this.projectService = projectService;
        this.archiveService = archiveService;
    }

    /** 导出返回结果 */
    public record ExportedDeck(byte[] bytes, String relPath, int pageCount, String aspect) {}

    /**
     * 导出并持久化 pptx 产物。
     * 渲染 → 写 {@code export/deck_<ts>.pptx} → 回写 project.finalPptxPath 并同步服务端字段。
     */
    public ExportedDeck exportAndPersist(String projectId,
                                         Map<String, Object> project) throws IOException {
        // Taken before the export so the archive record's start time covers rendering and
        // persisting.
        long t0 = System.currentTimeMillis();
        // exportPptx throws IllegalArgumentException when there are no slides, so nothing is
        // written or archived in that case.
        byte[] pptx = exportPptx(project);
        // Each export writes a new file named by the current millisecond timestamp instead of
        // replacing a fixed name.
        String relPath = persistArtifact(projectId,
                "export/deck_" + System.currentTimeMillis() + ".pptx", pptx);
        // Read before the map is changed; a missing or non-numeric documentVersion is recorded as
        // 0.
        long sourceDocVersion = project.get("documentVersion") instanceof Number n ? n.longValue() : 0L;
        // The caller's project map is modified in place, so it sees the new path even when
        // projectService is absent.
        project.put("finalPptxPath", relPath);
        // The page count is the raw size of the slides list.
        int pageCount = project.get("slides") instanceof List<?> sl ? sl.size() : 0;
        String aspect = (project.get("slideSettings") instanceof Map<?, ?> ss && ss.get("aspect") != null)
                ? String.valueOf(ss.get("aspect")) : "16:9";
        // Archiving runs after the file is saved and before the server fields are updated; its
        // failures are swallowed and do not affect the result.
        archiveExport(projectId, project, pptx, aspect, pageCount, t0);
        // Without projectService only the in-memory map carries the new path; the stored project
        // is not updated here.
        if (projectService != null) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("finalPptxPath", relPath);
            fields.put("lastExportSourceDocumentVersion", sourceDocVersion);
            projectService.updateServerFields(projectId, fields);
        }
        return new ExportedDeck(pptx, relPath, pageCount, aspect);
    }

    /** 把导出的 .pptx 投进归档；失败只 debug 吞——不阻断导出。 */
    private void archiveExport(String projectId, Map<String, Object> project, byte[] pptx,
                                String aspect, int pageCount, long startedAt) {
        // With no archive service configured, nothing is archived.
        if (archiveService == null) return;
        try {
            // extraPutAllJson is built by plain concatenation, which is valid JSON only because
            // pageCount is an int.
            archiveService.archive(ArchiveContext.builder()
                    .source("slides")
                    .project(projectId, nullableStr(project.get("type")), nullableStr(project.get("title")))
                    .stage("slides-export").artifactKind("slides")
                    .ref("slide-element", null, null)
                    .bytes(pptx).resolution(aspect)
                    .extraPutAllJson("{\"pageCount\":" + pageCount + "}")
                    .startedAt(startedAt).finishedAt(System.currentTimeMillis()).status("SUCCEEDED")
                    .build());
        } catch (Exception e) {
            log.debug("AIGC slides-export 归档投递失败(已吞): {}", e.getMessage());
        }
    }

    /**
     * Unlike str, this keeps null as null, so a missing type or title reaches the archive as null
     * and not as an empty string.
     */
    private static String nullableStr(Object v) { return v == null ? null : String.valueOf(v); }

    // ===================================================================
    // JSON → .pptx
    // ===================================================================

    public byte[] exportPptx(Map<String, Object> project) throws IOException {
        // Only Map entries are kept; other entries in the list are dropped before sorting.
        List<Map<String, Object>> slides = new ArrayList<>();
        if (project.get("slides") instanceof List<?> raw) {
            for (Object s : raw) if (s instanceof Map<?, ?> m) slides.add((Map<String, Object>) m);
        }
        // A missing slides key, a non-list value or a list with no maps all end here.
        if (slides.isEmpty()) throw new IllegalArgumentException("项目没有可导出的幻灯片页");

        // Without slideSettings every deck-level option (aspect, fonts, chrome, page numbers)
        // takes its default.
        Map<String, Object> slideSettings = project.get("slideSettings") instanceof Map<?, ?> ss
                ? (Map<String, Object>) ss : Map.of();
        String aspect = slideSettings.get("aspect") != null ? String.valueOf(slideSettings.get("aspect")) : "16:9";
        // 字体：先取 slideSettings.resolvedFont；有显式 slideSettings.fontFamily → 两槽归一为该字体；
        // 仍缺 → 按宿主 OS 取默认界面字体。
        String deckLatin = "";
        String deckEa = "";
        // resolvedFont supplies separate Latin and East Asian families.
        if (slideSettings.get("resolvedFont") instanceof Map<?, ?> rf) {
            deckLatin = str(rf.get("latin"));
            deckEa = str(rf.get("ea"));
        }
        String explicit = str(slideSettings.get("fontFamily")).trim();
        // A non-blank fontFamily overrides both slots, even if resolvedFont gave different values.
        if (!explicit.isEmpty()) {
            deckLatin = explicit;
            deckEa = explicit;
        }
        // If either slot is still blank, both are replaced by the platform pair, so a resolvedFont
        // with only latin "Inter" on Windows ends up as Segoe UI + Microsoft YaHei.
        if (deckLatin.isBlank() || deckEa.isBlank()) {
            // 未解析到字体 → 按平台映射默认界面字体
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("mac")) { deckLatin = "Helvetica Neue"; deckEa = "PingFang SC"; }
            else if (os.contains("windows")) { deckLatin = "Segoe UI"; deckEa = "Microsoft YaHei"; }
            else { deckLatin = "Noto Sans"; deckEa = "Noto Sans CJK SC"; }
        }
        // 模板 chrome（页脚/页码）：导出时按页自绘
        boolean chromePageNo = Boolean.TRUE.equals(slideSettings.get("pageNumbers"));
        String   chromeFooter = str(slideSettings.get("footerText")).trim();
        // An empty or unparsable chrome colour falls back to the grey constant.
        Color    chromeColor  = parseColor(str(slideSettings.get("resolvedChromeColor")));
        if (chromeColor == null) chromeColor = CHROME_FALLBACK_COLOR;

        // Both the slideshow and the buffer are closed when the method returns or throws.
        try (XMLSlideShow ppt = new XMLSlideShow();
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ppt.setPageSize(pageSizeFor(aspect));
            // Page width and height are read back from POI so every element anchor uses the same
            // point units as the deck.
            double pageW = ppt.getPageSize().getWidth();
            double pageH = ppt.getPageSize().getHeight();
            // 按 index 排序
            slides.sort(Comparator.comparingInt(s -> asInt(s.get("index"), 0)));

            for (Map<String, Object> slideData : slides) {
                // Slides are created in sorted order, so the .pptx order follows the index field
                // and not the JSON array order.
                XSLFSlide slide = ppt.createSlide();
                // 页底色：优先薄渐变；不成则退为普通填充
                String bgRaw = str(slideData.get("background"));
                // The gradient wash is tried first; a solid fill is used only if it fails, and a
                // value such as "rgb(1,2,3)" that neither path parses leaves the slide without a
                // background.
                if (!applyBackgroundWash(slide, bgRaw)) {
                    Color bg = parseColor(bgRaw);
                    if (bg != null) slide.getBackground().setFillColor(bg);
                }
                // 底色明暗：决定描边/阴影着色
                boolean darkBg = hexLuminance(bgRaw) < 0.5;

                List<Map<String, Object>> elements = new ArrayList<>();
                if (slideData.get("elements") instanceof List<?> els) {
                    for (Object e : els) if (e instanceof Map<?, ?> m) elements.add((Map<String, Object>) m);
                }
                // Elements with lower z are added first, so higher z values sit above them in the
                // shape tree.
                elements.sort(Comparator.comparingInt(e -> asInt(e.get("z"), 0)));

                for (Map<String, Object> el : elements) {
                    // Coordinates are page fractions; x = 0.1 on a 960pt page gives 96pt, and a
                    // missing value gives 0.
                    Rectangle2D.Double anchor = new Rectangle2D.Double(
                            asDouble(el.get("x")) * pageW, asDouble(el.get("y")) * pageH,
                            asDouble(el.get("w")) * pageW, asDouble(el.get("h")) * pageH);
                    // Any type other than image or shape, including a missing one, is built as a
                    // text box.
                    switch (str(el.get("type"))) {
                        case "image" -> addImage(ppt, slide, el, anchor, darkBg);
                        case "shape" -> addShape(slide, el, anchor, darkBg);
                        default      -> addText(slide, el, anchor, deckLatin, deckEa);
                    }
                }

                // chrome（页脚/页码）：首页不注入，位于元素之上、备注之前
                int pageNo = asInt(slideData.get("index"), 0) + 1;
                if (pageNo > 1) {
                    addChrome(slide, pageNo, chromePageNo, chromeFooter, chromeColor, pageW, pageH, deckLatin, deckEa);
                }

                // 演讲者备注
                String notes = str(slideData.get("notes"));
                // Blank notes are skipped, so no notes slide is created for such pages.
                if (!notes.isBlank()) addNotes(ppt, slide, notes);
            }
            // Writing happens inside the try so the stream is complete before toByteArray copies
            // it.
            ppt.write(baos);
            byte[] bytes = baos.toByteArray();
            log.info("[AIGC] slides export: {} slides, aspect={}, {} bytes", slides.size(), aspect, bytes.length);
            return bytes;
        }
    }

    /** 文本框：零内边距、自动换行，溢出时自动缩小字号（normAutofit）。 */
    private void addText(XSLFSlide slide, Map<String, Object> el, Rectangle2D anchor, String deckLatin, String deckEa) {
        // The box gets zero insets so text starts exactly at the element's anchor edges, matching
        // the JSON box geometry.
        XSLFTextBox box = slide.createTextBox();
        box.setAnchor(anchor);
        // clearText removes the box's default paragraph, so the first paragraph added below is the
        // first line shown.
        box.clearText();
        box.setLeftInset(0); box.setRightInset(0); box.setTopInset(0); box.setBottomInset(0);
        box.setWordWrap(true);
        box.setTextAutofit(TextShape.TextAutofit.NORMAL);

        // A missing style map is treated as empty, so every text property takes its default.
        Map<?, ?> style = el.get("style") instanceof Map<?, ?> m ? m : Map.of();

        // style.verticalAlign → 文本框垂直锚点
        switch (str(style.get("verticalAlign"))) {
            case "middle" -> box.setVerticalAlignment(VerticalAlignment.MIDDLE);
            case "bottom" -> box.setVerticalAlignment(VerticalAlignment.BOTTOM);
            default -> { }   // top = 默认
        }

        // richText 按 <br>/<div> 切段落、按标签切 run；否则纯 text 按换行切段落
        String rich = str(el.get("richText"));
        // Non-blank richText wins over text; plain text is split with limit -1 so trailing empty
        // lines survive, e.g. "a\n" gives two paragraphs, "a" and "".
        List<List<RunSeg>> paragraphs = !rich.isBlank()
                ? richTextToParagraphs(rich)
                : Arrays.stream(str(el.get("text")).split("\n", -1))
                        .map(l -> List.<RunSeg>of(new RunSeg(l, null, null, null, null)))
                        .toList();
        // Every paragraph gets the same alignment and line spacing from the element's style.
        for (List<RunSeg> segs : paragraphs) {
            XSLFTextParagraph p = box.addNewTextParagraph();
            // 段落对齐；左对齐亦显式置位
            switch (str(style.get("align"))) {
                case "center" -> p.setTextAlign(TextParagraph.TextAlign.CENTER);
                case "right"  -> p.setTextAlign(TextParagraph.TextAlign.RIGHT);
                default       -> p.setTextAlign(TextParagraph.TextAlign.LEFT);
            }
            // style.lineSpacing(倍数) → POI 百分比行距
            double ls = asDouble(style.get("lineSpacing"));
            // lineSpacing is a multiplier, so 1.2 becomes 120 percent; zero, negative or missing
            // values use 145 percent.
            p.setLineSpacing(ls > 0 ? ls * 100 : 145);   // 未指定 = 1.45 倍
            for (RunSeg seg : segs) {
                XSLFTextRun run = p.addNewTextRun();
                // A blank line still gets one run with empty text so the paragraph keeps its
                // height.
                run.setText(seg.text());
                // 基线来自 style；段内 color/bold/italic/underline 叠加其上
                applyRunBase(run, style, deckLatin, deckEa);
                if (Boolean.TRUE.equals(seg.bold()))      run.setBold(true);
                if (Boolean.TRUE.equals(seg.italic()))    run.setItalic(true);
                if (Boolean.TRUE.equals(seg.underline())) run.setUnderlined(true);
                // An unparsable segment colour is ignored and the style colour set by applyRunBase
                // stays.
                if (seg.color() != null) {
                    Color c = parseColor(seg.color());
                    if (c != null) run.setFontColor(c);
                }
                // The gradient is applied after the colour so it replaces the solid fill;
                // applyRunFineTuning then finds no solid fill on gradient runs, which get opacity
                // through their stops instead.
                applyRunGradient(run, style, el.get("opacity"));    // 渐变字：style.gradient(CSS) → <a:gradFill>
                applyRunFineTuning(run, style, el.get("opacity"));  // 字距(spc) + 逐 run 透明
            }
        }
    }

    /** 文本 run 外观基线：字族/字号/颜色/粗斜下划线（style 字段）。 */
    private static void applyRunBase(XSLFTextRun run, Map<?, ?> style, String deckLatin, String deckEa) {
        // A per-element fontFamily takes precedence over the deck's Latin/East Asian pair.
        String font = str(style.get("fontFamily"));
        if (!font.isBlank()) {
            run.setFontFamily(font);
        } else if (!deckLatin.isBlank() || !deckEa.isBlank()) {
            if (!deckLatin.isBlank()) run.setFontFamily(deckLatin, FontGroup.LATIN);
            if (!deckEa.isBlank()) run.setFontFamily(deckEa, FontGroup.EAST_ASIAN);
        }
        double size = asDouble(style.get("fontSize"));
        // Zero, negative or non-numeric fontSize falls back to DEFAULT_FONT_SIZE.
        run.setFontSize(size > 0 ? size : DEFAULT_FONT_SIZE);
        Color color = parseColor(str(style.get("color")));
        // Every run gets an explicit colour, so renderers never fall back to a theme text colour.
        run.setFontColor(color != null ? color : DEFAULT_TEXT_COLOR);
        if (Boolean.TRUE.equals(style.get("bold")))      run.setBold(true);
        if (Boolean.TRUE.equals(style.get("italic")))    run.setItalic(true);
        if (Boolean.TRUE.equals(style.get("underline"))) run.setUnderlined(true);
    }

    /** 富文本解析用的段：文本 + 四个修饰位；null = 未设（沿用容器 style）。 */
    record RunSeg(String text, Boolean bold, Boolean italic, Boolean underline, String color) {
        /** 以当前格式状态快照构造。 */
        RunSeg(String text, StyleState st) {
            // Copies the four fields of the current stack frame, so later changes to the stack do
            // not affect segments already recorded.
            this(text, st.bold, st.italic, st.underline, st.color);
        }
    }

    /** 嵌套标签累积的格式状态（b/i/u/font）——随 tag 入栈出栈。 */
    private static final class StyleState {
        /**
         * Each field is null until a tag sets it; richTextToParagraphs only ever sets bold, italic
         * and underline to true.
         */
        Boolean bold, italic, underline;
        String color;

        /**
         * Pushing a copy keeps the parent frame unchanged, so popping on a closing tag restores
         * the outer formatting.
         */
        StyleState copy() {
            StyleState s = new StyleState();
            s.bold = bold; s.italic = italic; s.underline = underline; s.color = color;
            return s;
        }
    }

    // richText HTML 子集 → 段落×run 切分。<br> 与（非段首的）开 <div> 是段落边界；其余已知标签改变格式状态，
    // 未知标签先剥离。
    private static final Pattern RT_TAG = Pattern.compile(
            "<(/?)(b|strong|i|em|u|font|br|div)(?:\\s+color=\"([^\"]*)\")?\\s*/?>", Pattern.CASE_INSENSITIVE);

    /**
     * Example: "a<b>b</b><br>c" gives two paragraphs, [a plain, b bold] and [c]; the regex
     * captures "/" in group 1 for closing tags, the tag name in group 2, and group 3 only when
     * color="…" is the tag's sole attribute, so <font face="x" color="#f00"> is not matched and is
     * stripped as a foreign tag.
     */
    static List<List<RunSeg>> richTextToParagraphs(String html) {
        List<List<RunSeg>> paras = new ArrayList<>();
        List<RunSeg> cur = new ArrayList<>();
        Deque<StyleState> stack = new ArrayDeque<>();
        // The bottom frame holds no formatting and is never popped, because a pop needs more than
        // one frame.
        stack.push(new StyleState());
        Matcher m = RT_TAG.matcher(html);
        int pos = 0;
        while (m.find()) {
            // Text between known tags is stripped of other tags before entities are decoded. An
            // escaped "&lt;b&gt;" therefore stays as the literal text "<b>" and is not parsed as
            // markup.
            String text = decodeEntities(stripForeignTags(html.substring(pos, m.start())));
            // Text is recorded with the formatting at the top of the stack at that point.
            if (!text.isEmpty()) cur.add(new RunSeg(text, stack.peek()));
            // closing is the empty string for opening tags and "/" for closing ones.
            String tag = m.group(2).toLowerCase(), closing = m.group(1);
            // Every <br> ends a paragraph, even an empty one, so "<br><br>" gives empty
            // paragraphs; an opening <div> ends one only when it already has text, so a leading
            // "<div>x</div>" does not create an empty first paragraph.
            if (tag.equals("br") || (tag.equals("div") && closing.isEmpty() && !cur.isEmpty())) {
                paras.add(cur); cur = new ArrayList<>();   // 段落边界：结束当前段落
            } else if (!tag.equals("div")) {
                if (closing.isEmpty()) {
                    StyleState next = stack.peek().copy();
                    if (tag.equals("b") || tag.equals("strong")) next.bold = true;
                    if (tag.equals("i") || tag.equals("em"))     next.italic = true;
                    if (tag.equals("u"))                         next.underline = true;
                    if (tag.equals("font") && m.group(3) != null) next.color = m.group(3);
                    stack.push(next);
                } else if (stack.size() > 1) {
                    stack.pop();
                }
            }
            // Moving pos past the tag keeps it out of the next text slice.
            pos = m.end();
        }
        // Text after the last known tag is stripped and decoded the same way.
        String tail = decodeEntities(stripForeignTags(html.substring(pos)));
        if (!tail.isEmpty()) cur.add(new RunSeg(tail, stack.peek()));
        // 至少返回一段（空串→一个空段）；最后一个段落收尾
        if (!cur.isEmpty() || paras.isEmpty()) paras.add(cur);
        return paras;
    }

    // 未知标签（含未闭合的尾部标签）一律剥离，只留文本。
    private static final Pattern FOREIGN_TAG = Pattern.compile("<[A-Za-z/!][^>]*(?:>|$)");
    /**
     * Removes "<" followed by a letter, "/" or "!" up to the next ">" or the end of the string, so
     * "a < b" survives but a dangling "<span" is cut off.
     */
    static String stripForeignTags(String s) { return FOREIGN_TAG.matcher(s).replaceAll(""); }

    /**
     * Decoding &amp; last turns "&amp;lt;" into the literal "&lt;" and not into "<".
     */
    private static String decodeEntities(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");   // &amp; 最后解，免二次解码
    }

    /**
     * 字距(letterSpacing) + 逐 run 不透明度(opacity) 细调。
     * 字距 → CTTextCharacterProperties.spc（×100）；不透明度 → 乘到实心色的 alpha 上。
     * 两者都缺省时跳过；opacity 仅作用于实心色。
     */
    private static void applyRunFineTuning(XSLFTextRun run, Map<?, ?> style, Object opacityVal) {
        // letterSpacing must be a Number; a numeric string is ignored.
        boolean hasSpc = style.get("letterSpacing") instanceof Number;
        double opacity = opacityVal instanceof Number n ? n.doubleValue() : 1;
        // Opacity 1 or more, negative, missing or non-numeric leaves the run as it is; 0 counts
        // and makes the colour fully transparent.
        boolean hasOpacity = opacity >= 0 && opacity < 1;
        if (!hasSpc && !hasOpacity) return;
        // Only regular text runs carry rPr here; other run kinds are left unchanged.
        if (!(run.getXmlObject() instanceof CTRegularTextRun ctRun)) return;
        CTTextCharacterProperties rPr = ctRun.isSetRPr() ? ctRun.getRPr() : ctRun.addNewRPr();
        // spc is in hundredths of a point, so letterSpacing 1.5 becomes 150.
        if (hasSpc) rPr.setSpc((int) Math.round(((Number) style.get("letterSpacing")).doubleValue() * 100));
        // Only an sRGB solid fill is changed, so gradient runs are left to applyRunGradient.
        if (hasOpacity && rPr.isSetSolidFill() && rPr.getSolidFill().isSetSrgbClr())
            mulAlpha(rPr.getSolidFill().getSrgbClr(), opacity);
    }

    // ===================================================================
    // 图片元素：读 workspace 字节 → 校正类型 → 挂图 + 矢量底稿/裁切/透明/修饰。
    // ===================================================================

    private void addImage(XMLSlideShow ppt, XSLFSlide slide, Map<String, Object> el, Rectangle2D anchor, boolean darkBg) {
        // A blank path or a missing workspace skips the image without a log line.
        String path = str(el.get("imagePath"));
        if (path.isBlank() || workspaceService == null) return;
        try {
            byte[] bytes = workspaceService.readSessionFileBytes(path);
            if (bytes == null) {
                log.warn("[AIGC] slide image missing, skip: {}", path);
                return;
            }
            String lower = path.toLowerCase();
            // Unknown extensions default to PNG; this value is used only when byte sniffing fails,
            // as for SVG.
            PictureData.PictureType extType =
                    (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? PictureData.PictureType.JPEG
                            : lower.endsWith(".gif") ? PictureData.PictureType.GIF
                            : lower.endsWith(".bmp") ? PictureData.PictureType.BMP
                            : (lower.endsWith(".tiff") || lower.endsWith(".tif")) ? PictureData.PictureType.TIFF
                            : lower.endsWith(".emf") ? PictureData.PictureType.EMF
                            : lower.endsWith(".wmf") ? PictureData.PictureType.WMF
                            : lower.endsWith(".svg") ? PictureData.PictureType.SVG
                            : PictureData.PictureType.PNG;
            // pptx 不支持 webp——跳过该图，不阻断导出
            if (Boolean.TRUE.equals(sniffIsWebp(bytes))) {
                log.warn("[AIGC] slide image is webp bytes (unsupported by pptx), skip: {}", path);
                return;
            }
            // 按字节魔数校正 PictureType——扩展名可能与实际内容不符
            PictureData.PictureType sniffed = sniffPictureType(bytes);
            PictureData.PictureType type = sniffed != null ? sniffed : extType;
            if (sniffed != null && sniffed != extType) {
                log.warn("[AIGC] slide image extension/bytes mismatch, using sniffed type {}: {}", sniffed, path);
            }
            // The picture data goes into the package first, then a picture shape refers to it.
            XSLFPictureData pd = ppt.addPicture(bytes, type);
            XSLFPictureShape pic = slide.createPicture(pd);
            pic.setAnchor(anchor);
            // 栅格主位 + svgBlip 矢量底稿
            attachSvgVector(ppt, pic, el, path, type);
            // 比例不符时按 cover 语义裁切（srcRect）
            applyCoverCrop(pic, bytes, anchor);
            applyPictureOpacity(pic, el.get("opacity"));
            applyImageTreatment(slide, pic, str(el.get("imageTreatment")), anchor, darkBg);
        } catch (Exception e) {
            // 单张图失败不阻断整次导出（其余文字/形状照出）
            log.warn("[AIGC] slide image add failed, skip: {} ({})", path, e.getMessage());
        }
    }

    /**
     * 给栅格主位图片挂 svgBlip 矢量底稿（vectorPath）。主位本身是 SVG 时只告警不处理；
     * vectorPath 非 svg、与 imagePath 主干名不一致或读取失败时保留纯栅格。
     */
    private void attachSvgVector(XMLSlideShow ppt, XSLFPictureShape pic, Map<String, Object> el,
                                 String imagePath, PictureData.PictureType mainType) {
        String vectorPath = str(el.get("vectorPath"));
        // A main SVG image returns here before vectorPath is checked, so no vector is attached in
        // that case.
        if (mainType == PictureData.PictureType.SVG) {
            log.warn("[AIGC] slide image is a bare svg main blip (PowerPoint cannot render it); "
                    + "regenerate the diagram to migrate to png+svgBlip: {}", imagePath);
            return;
        }
        if (vectorPath.isBlank()) return;
        if (!vectorPath.toLowerCase().endsWith(".svg")) {
            log.warn("[AIGC] slide vectorPath is not svg, ignore: {}", vectorPath);
            return;
        }
        // 主位/底稿主干名校验：不一致视为过期底稿，不挂
        if (!sameAssetStem(imagePath, vectorPath)) {
            log.warn("[AIGC] slide vectorPath/imagePath fingerprint mismatch (stale vector), ignore: {} vs {}",
                    vectorPath, imagePath);
            return;
        }
        try {
            byte[] svg = workspaceService.readSessionFileBytes(vectorPath);
            // A missing or zero-length vector file leaves the raster image alone.
            if (svg == null || svg.length == 0) {
                log.warn("[AIGC] slide vector asset missing, raster only: {}", vectorPath);
                return;
            }
            // The SVG is stored as its own picture part and linked to the existing picture as its
            // vector version.
            pic.setSvgImage(ppt.addPicture(svg, PictureData.PictureType.SVG));
        } catch (Exception | LinkageError e) {
            // 挂载失败（含类加载错误）退为纯栅格
            log.warn("[AIGC] slide svgBlip attach failed, raster only: {} ({})", vectorPath, e.getMessage());
        }
    }

    /** 主位与底稿的主干名（去目录与扩展名）一致且非空。 */
    private static boolean sameAssetStem(String a, String b) {
        // An empty stem never matches, so two paths that both end in "/" are not treated as the
        // same asset.
        return assetStem(a).equals(assetStem(b)) && !assetStem(a).isEmpty();
    }

    private static String assetStem(String p) {
        if (p == null) return "";
        // Only "/" separates directories here; without one the whole string is the file name.
        String name = p.substring(p.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".svg" whole, so its stem is ".svg" and not empty.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 自动裁切：图片原生比例 ≠ 占位比例时居中裁切而非拉伸（CSS object-fit: cover 语义）。
     * 裁切比例写进 blipFill/srcRect（0~100000）。
     */
    private void applyCoverCrop(XSLFPictureShape pic, byte[] bytes, Rectangle2D anchor) {
        try {
            // The image is fully decoded just to read its pixel size; formats ImageIO cannot read
            // return null.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) return;   // 解不出（svg 等）→ 保持拉伸
            int iw = img.getWidth(), ih = img.getHeight();
            // Zero-sized images or anchors would divide by zero in the ratios below.
            if (iw <= 0 || ih <= 0 || anchor.getWidth() <= 0 || anchor.getHeight() <= 0) return;
            double boxAspect = anchor.getWidth() / anchor.getHeight();
            double imgAspect = (double) iw / ih;
            // A ratio difference below 0.001 counts as a match and leaves the srcRect alone.
            if (Math.abs(boxAspect - imgAspect) < 0.001) return;   // 比例吻合无需裁切
            if (!(pic.getXmlObject() instanceof CTPicture ctPic)) return;
            CTBlipFillProperties blipFill = ctPic.getBlipFill();
            if (blipFill == null) return;
            // An existing srcRect is reused, and only the two edges of the chosen axis are set.
            CTRelativeRect src = blipFill.isSetSrcRect() ? blipFill.getSrcRect() : blipFill.addNewSrcRect();
            // Wider image: a 1600×900 picture (1.778) in a square box gives (1 − 1/1.778)/2 =
            // 0.21875, so 21875 is cut from left and right and the middle 56.25% stays visible.
            if (imgAspect > boxAspect) {
                int crop = (int) Math.round((1 - boxAspect / imgAspect) / 2 * 100000);
                src.setL(crop);
                src.setR(crop);
            } else {
                // Taller image: a 900×1600 picture (0.5625) in a 16:9 box gives (1 −
                // 0.5625/1.778)/2 ≈ 0.3418, so 34180 is cut from top and bottom.
                int crop = (int) Math.round((1 - imgAspect / boxAspect) / 2 * 100000);
                src.setT(crop);
                src.setB(crop);
            }
        } catch (Exception e) {
            log.warn("[AIGC] slide image cover-crop failed, keep stretched: {}", e.getMessage());
        }
    }

    /**
     * 图片修饰：rounded = 圆角剪裁；card = 圆角 + 1pt 微描边 + 低调阴影；
     * scrim = 在图片上叠一块底部渐变蒙版矩形。
     */
    private void applyImageTreatment(XSLFSlide slide, XSLFPictureShape pic, String treatment, Rectangle2D anchor, boolean darkBg) {
        // A null treatment is treated as none.
        switch (treatment == null ? "" : treatment) {
            case "rounded", "card" -> {
                applyPictureRoundRect(pic, anchor);
                if ("card".equals(treatment)) {
                    // The ring is dark on light slides and light on dark ones, in line with the
                    // shadow colour.
                    pic.setLineColor(darkBg ? IMAGE_RING_COLOR_DARK_BG : IMAGE_RING_COLOR);
                    pic.setLineWidth(IMAGE_RING_W_PT);
                    // The shadow is written only when the picture already has shape properties.
                    if (pic.getXmlObject() instanceof CTPicture ctPic && ctPic.getSpPr() != null) {
                        writeCardShadow(ctPic.getSpPr(), darkBg);
                    }
                }
            }
            case "scrim" -> {
                // The scrim is created after the picture, so it sits above it; its name carries
                // the chrome prefix so it is grouped with the other self-drawn shapes.
                XSLFAutoShape scrim = slide.createAutoShape();
                scrim.setShapeType(ShapeType.RECT);
                if (scrim.getXmlObject() instanceof CTShape ctScrim && ctScrim.getNvSpPr() != null
                        && ctScrim.getNvSpPr().getCNvPr() != null) {
                    ctScrim.getNvSpPr().getCNvPr().setName(SCRIM_SHAPE_NAME);
                }
                scrim.setAnchor(anchor);
                // A null line colour removes the scrim's outline.
                scrim.setLineColor(null);
                // The stops come from SCRIM_GRADIENT_CSS through the same parser as shape fills,
                // with offsets 45% and 100%.
                if (!applyGradientFill(scrim, SCRIM_GRADIENT_CSS)) {
                    slide.removeShape(scrim);   // 渐变写入失败则蒙版无意义，撤掉不留死块
                }
            }
            default -> { /* 无修饰 */ }
        }
    }

    /** 图片剪成圆角矩形：prstGeom=roundRect + 调角 adj（8pt 相对短边的比例）。 */
    private static void applyPictureRoundRect(XSLFPictureShape pic, Rectangle2D anchor) {
        // Only a CTPicture has the spPr that holds the preset geometry.
        if (!(pic.getXmlObject() instanceof CTPicture ctPic)) return;
        CTShapeProperties spPr = ctPic.getSpPr();
        double minSide = Math.min(anchor.getWidth(), anchor.getHeight());
        if (spPr == null || minSide <= 0) return;
        CTPresetGeometry2D geom = spPr.isSetPrstGeom() ? spPr.getPrstGeom() : spPr.addNewPrstGeom();
        geom.setPrst(STShapeType.ROUND_RECT);
        // Example: a 200×100pt picture gives 8/100 = 0.08, so adj 8000; a 10pt short side gives
        // 0.8, capped at 0.5, which is 50000 and fully rounded ends.
        int adj = (int) Math.round(Math.min(0.5, IMAGE_CORNER_RADIUS_PT / minSide) * 100000);
        CTGeomGuideList av = geom.isSetAvLst() ? geom.getAvLst() : geom.addNewAvLst();
        // An existing adj guide is reused so the geometry keeps a single adj entry.
        CTGeomGuide gd = av.getGdList().stream()
                .filter(g -> "adj".equals(g.getName())).findFirst().orElseGet(av::addNewGd);
        gd.setName("adj");
        gd.setFmla("val " + adj);
    }

    /** 文本色渐变：style.gradient(CSS) → <a:gradFill>，opacity 乘到各停靠点 alpha。 */
    private static void applyRunGradient(XSLFTextRun run, Map<?, ?> style, Object opacityVal) {
        // A non-gradient value leaves the solid colour from applyRunBase in place.
        String css = str(style.get("gradient"));
        if (!isCssGradient(css)) return;
        GradSpec g = parseCssGradient(css);
        if (g == null) return;
        double opacity = opacityVal instanceof Number n ? n.doubleValue() : 1;
        // Opacity is multiplied into each stop; a stop with alpha 1 at opacity 0.5 becomes 0.5,
        // and the record is rebuilt because records are immutable.
        if (opacity >= 0 && opacity < 1) g = new GradSpec(g.radial(), g.angle(),
                g.stops().stream().map(st -> new GradStop(st.r(), st.g(), st.b(), st.a() * opacity, st.offset())).toList());
        if (!(run.getXmlObject() instanceof CTRegularTextRun ctRun)) return;
        CTTextCharacterProperties rPr = ctRun.isSetRPr() ? ctRun.getRPr() : ctRun.addNewRPr();
        // Removes the solid fill written by applyRunBase, since a run may carry only one fill.
        if (rPr.isSetSolidFill()) rPr.unsetSolidFill();   // 填充组互斥：渐变胜实心
        if (rPr.isSetGradFill()) rPr.unsetGradFill();
        CTGradientFillProperties grad = rPr.addNewGradFill();
        writeGradFill(grad, g);
        // OOXML 子元素顺序：gradFill 须位于 latin/ea/cs/sym 之前——把新建节点移到第一个字体元素前
        try (XmlCursor from = grad.newCursor(); XmlCursor to = rPr.newCursor()) {
            if (to.toFirstChild()) {
                do {
                    String local = to.getName() == null ? "" : to.getName().getLocalPart();
                    if ("latin".equals(local) || "ea".equals(local)
                            || "cs".equals(local) || "sym".equals(local)) {
                        from.moveXml(to);
                        break;
                    }
                } while (to.toNextSibling());
            }
        }
    }

    /** 逐图透明度 → blip alphaModFix.amt（0~100000）。 */
    private static void applyPictureOpacity(XSLFPictureShape pic, Object opacityVal) {
        // A missing or non-numeric opacity leaves the picture alone.
        if (!(opacityVal instanceof Number n)) return;
        double o = n.doubleValue();
        // NaN also fails this check, so it counts as "no opacity".
        if (!(o >= 0 && o < 1)) return;   // 无透明度 = 不动
        if (!(pic.getXmlObject() instanceof CTPicture ctPic) || ctPic.getBlipFill() == null) return;
        CTBlip blip = ctPic.getBlipFill().getBlip();
        if (blip == null) return;   // 无 blip——跳过
        // amt is in thousandths of a percent, so opacity 0.4 becomes 40000.
        blip.addNewAlphaModFix().setAmt((int) Math.round(o * 100000));
    }

    /** 形状逐元素不透明度：乘到纯色填充、渐变各停靠点与线条纯色的 alpha 上。 */
    private static void applyShapeOpacity(CTShapeProperties spPr, double opacity) {
        // Example: a fill stop already at alpha 50000 with opacity 0.5 ends at 25000, because
        // mulAlpha scales the existing alpha instead of replacing it.
        if (spPr == null) return;
        if (spPr.isSetSolidFill() && spPr.getSolidFill().isSetSrgbClr())
            mulAlpha(spPr.getSolidFill().getSrgbClr(), opacity);
        if (spPr.isSetGradFill() && spPr.getGradFill().getGsLst() != null) {
            for (CTGradientStop gs : spPr.getGradFill().getGsLst().getGsList()) {
                if (gs.isSetSrgbClr()) mulAlpha(gs.getSrgbClr(), opacity);
            }
        }
        if (spPr.isSetLn() && spPr.getLn().isSetSolidFill() && spPr.getLn().getSolidFill().isSetSrgbClr())
            mulAlpha(spPr.getLn().getSolidFill().getSrgbClr(), opacity);
    }

    /** 把颜色现有 alpha（缺省 = 100000）乘以 factor，替换为单个 alpha 子元素。 */
    private static void mulAlpha(CTSRgbColor clr, double factor) {
        // A value that is not a Number counts as fully opaque (100000).
        List<CTPositiveFixedPercentage> existing = clr.getAlphaList();
        Object raw = existing.isEmpty() ? null : existing.get(0).getVal();
        int base = raw instanceof Number num ? num.intValue() : 100000;
        while (clr.sizeOfAlphaArray() > 0) clr.removeAlpha(0);
        // The factor is clamped to 0..1; a base of 100000 with factor 0.3 gives 30000.
        clr.addNewAlpha().setVal((int) Math.round(Math.max(0, Math.min(1, factor)) * base));
    }

    /** 按文件头魔数识别图片类型；无法识别返回 null。 */
    static PictureData.PictureType sniffPictureType(byte[] b) {
        // Inputs shorter than four bytes return null; checks run PNG, JPEG, GIF, BMP, TIFF in
        // either byte order, EMF and then WMF, and SVG, WebP or anything else returns null so the
        // caller keeps the extension type.
        if (b == null || b.length < 4) return null;
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return PictureData.PictureType.PNG;
        if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return PictureData.PictureType.JPEG;
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return PictureData.PictureType.GIF;
        if (b[0] == 'B' && b[1] == 'M') return PictureData.PictureType.BMP;
        if ((b[0] == 'I' && b[1] == 'I' && b[2] == '*' && b[3] == 0)
                || (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == '*')) return PictureData.PictureType.TIFF;
        // The EMF check needs at least 44 bytes because its signature sits at offsets 40 to 43.
        if (b.length >= 44 && b[0] == 1 && b[1] == 0 && b[2] == 0 && b[3] == 0
                && b[40] == ' ' && b[41] == 'E' && b[42] == 'M' && b[43] == 'F') return PictureData.PictureType.EMF;
        if ((b[0] & 0xff) == 0xD7 && (b[1] & 0xff) == 0xCD && (b[2] & 0xff) == 0xC6 && (b[3] & 0xff) == 0x9A)
            return PictureData.PictureType.WMF;
        return null;
    }

    /** RIFF....WEBP 文件头。 */
    static boolean sniffIsWebp(byte[] b) {
        // Only "RIFF" at offset 0 and "WEBP" at offset 8 are compared; the size bytes in between
        // are not checked.
        return b != null && b.length >= 12
                && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P';
    }

    /** 阴影资格：仅缺省/rect/roundRect 形状落卡片阴影。 */
    static boolean canCardShadow(String kind) {
        // A null kind counts as a plain rectangle and is eligible.
        return kind == null || "rect".equals(kind) || "roundRect".equals(kind);
    }

    /** 卡片投影：外阴影写进 spPr/effectLst。 */
    private void writeCardShadow(CTShapeProperties spPr, boolean darkBg) {
        // Each call adds a new effect list with one outer shadow.
        org.openxmlformats.schemas.drawingml.x2006.main.CTEffectList effectLst =
                spPr.addNewEffectLst();
        CTOuterShadowEffect shdw = effectLst.addNewOuterShdw();
        shdw.setBlurRad(SHADOW_BLUR_EMU);
        shdw.setDist(SHADOW_DIST_EMU);
        shdw.setDir(SHADOW_DIR_60K);
        CTSRgbColor sc = shdw.addNewSrgbClr();
        // 深底用白色投影（黑投影在深底不可见），浅底用黑色投影
        sc.setVal(darkBg ? new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF} : new byte[]{0, 0, 0});
        sc.addNewAlpha().setVal(darkBg ? SHADOW_ALPHA_DARK_1000TH : SHADOW_ALPHA_1000TH);
    }

    /**
     * Builds one auto shape: geometry, flips, fill, stroke, line ends, then shadow, corner radius
     * and opacity on the same spPr.
     */
    private void addShape(XSLFSlide slide, Map<String, Object> el, Rectangle2D anchor, boolean darkBg) {
        XSLFAutoShape shape = slide.createAutoShape();
        shape.setAnchor(anchor);

        String kind = str(el.get("shapeKind"));
        // Unknown or missing shapeKind values are drawn as rectangles.
        switch (kind) {
            case "ellipse" -> shape.setShapeType(ShapeType.ELLIPSE);
            case "roundRect" -> shape.setShapeType(ShapeType.ROUND_RECT);
            case "line" -> shape.setShapeType(ShapeType.LINE);
            case "arrow" -> shape.setShapeType(arrowShapeType(str(el.get("arrowDir"))));
            case "triangle" -> shape.setShapeType(ShapeType.TRIANGLE);
            case "diamond" -> shape.setShapeType(ShapeType.DIAMOND);
            case "chevron" -> shape.setShapeType(ShapeType.CHEVRON);
            case "pentagon" -> shape.setShapeType(ShapeType.PENTAGON);
            case "hexagon" -> shape.setShapeType(ShapeType.HEXAGON);
            case "parallelogram" -> shape.setShapeType(ShapeType.PARALLELOGRAM);
            default -> shape.setShapeType(ShapeType.RECT);
        }
        if (Boolean.TRUE.equals(el.get("flipH"))) shape.setFlipHorizontal(true);
        if (Boolean.TRUE.equals(el.get("flipV"))) shape.setFlipVertical(true);

        // 填充：CSS 渐变写进 a:gradFill；否则（或写入失败）退为实心色（渐变取首个颜色）
        String fillVal = str(el.get("fill"));
        // The gradient is used only for a CSS gradient that parses to at least two stops;
        // otherwise the first hex colour is used, e.g. "linear-gradient(90deg, #112233, #445566)"
        // falls back to #112233, and an empty fill sets nothing.
        boolean grad = isCssGradient(fillVal) && applyGradientFill(shape, fillVal);
        if (!grad) {
            Color fill = parseColorOrGradientFallback(fillVal);
            if (fill != null) shape.setFillColor(fill);
        }
        // 描边
        Color stroke = parseColorOrGradientFallback(str(el.get("stroke")));
        if (stroke != null) {
            shape.setLineColor(stroke);
            // Lines get 1.6pt and every other outlined shape 1.5pt; with no stroke the outline is
            // not set.
            shape.setLineWidth("line".equals(kind) ? 1.6 : 1.5);
        }
        // line 元素端点装饰，写 a:headEnd/a:tailEnd
        if ("line".equals(kind)) {
            applyLineDecoration(shape, str(el.get("lineHead")), true);
            applyLineDecoration(shape, str(el.get("lineTail")), false);
        }
        // 阴影 / 圆角半径 / 不透明度：都写在同一份 spPr 上
        CTShapeProperties spPrVis = shape.getXmlObject() instanceof CTShape ctVis ? ctVis.getSpPr() : null;
        if (spPrVis != null) {
            if (Boolean.TRUE.equals(el.get("shadow")) && canCardShadow(kind)) writeCardShadow(spPrVis, darkBg);
            // cornerRadius（绝对值）→ roundRect adj = clamp(cornerRadius/短边, 0, 0.5)×100000
            if ("roundRect".equals(kind) && el.get("cornerRadius") instanceof Number crn
                    && spPrVis.getPrstGeom() != null) {
                double minSide = Math.min(anchor.getWidth(), anchor.getHeight());
                if (crn.doubleValue() > 0 && minSide > 0) {
                    int adj = (int) Math.round(Math.max(0.0,
                            Math.min(0.5, crn.doubleValue() / minSide)) * 100000);
                    CTPresetGeometry2D geom = spPrVis.getPrstGeom();
                    CTGeomGuideList av = geom.isSetAvLst() ? geom.getAvLst() : geom.addNewAvLst();
                    CTGeomGuide gd = av.addNewGd();
                    gd.setName("adj");
                    gd.setFmla("val " + adj);
                }
            }
            // Opacity is applied last, so it scales alphas already written; a stop parsed from
            // "#FF000080" (50196) at opacity 0.5 becomes 25098.
            if (el.get("opacity") instanceof Number on && on.doubleValue() >= 0 && on.doubleValue() < 1)
                applyShapeOpacity(spPrVis, on.doubleValue());
        }
    }

    /** arrow 元素 arrowDir → 方向化箭头几何（默认右）。 */
    private static ShapeType arrowShapeType(String dir) {
        // Null or unknown directions give a right-pointing arrow.
        return switch (dir == null ? "" : dir) {
            case "left" -> ShapeType.LEFT_ARROW;
            case "up" -> ShapeType.UP_ARROW;
            case "down" -> ShapeType.DOWN_ARROW;
            default -> ShapeType.RIGHT_ARROW;
        };
    }

    /** lineHead/lineTail 选项 → LineDecoration；none/缺省不写。 */
    private static void applyLineDecoration(XSLFAutoShape shape, String cap, boolean head) {
        // Unknown caps, "none" and null all map to null, so no decoration is written.
        LineDecoration.DecorationShape d = switch (cap == null ? "" : cap) {
            case "arrow" -> LineDecoration.DecorationShape.ARROW;
            case "triangle" -> LineDecoration.DecorationShape.TRIANGLE;
            case "stealth" -> LineDecoration.DecorationShape.STEALTH;
            case "diamond" -> LineDecoration.DecorationShape.DIAMOND;
            case "oval" -> LineDecoration.DecorationShape.OVAL;
            default -> null;
        };
        if (d == null) return;
        if (head) shape.setLineHeadDecoration(d); else shape.setLineTailDecoration(d);
    }

    // ===== CSS 渐变 → OOXML gradFill（形状填充 / 文本色 / 页底色共用）=====

    private static boolean isCssGradient(String v) {
        // The test is a case-sensitive prefix check, so "Linear-gradient(" is not treated as a
        // gradient.
        return v != null && (v.startsWith("linear-gradient(") || v.startsWith("radial-gradient("));
    }

    /** 把 CSS 渐变写成 shape 的 a:gradFill（替换 solidFill）；解析失败返回 false 交调用方单色降级。 */
    private static boolean applyGradientFill(XSLFAutoShape shape, String css) {
        // false lets addShape fall back to a solid colour, and lets the scrim code remove its
        // empty shape.
        GradSpec g = parseCssGradient(css);
        if (g == null || g.stops.size() < 2) return false;
        if (!(shape.getXmlObject() instanceof CTShape ct)) return false;
        CTShapeProperties spPr = ct.getSpPr();
        if (spPr == null) return false;
        // The solid fill is removed first because a shape may carry only one fill.
        if (spPr.isSetSolidFill()) spPr.unsetSolidFill();   // 填充组互斥——渐变胜实心色
        if (spPr.isSetGradFill()) spPr.unsetGradFill();
        writeGradFill(spPr.addNewGradFill(), g);
        return true;
    }

    /** GradSpec → a:gradFill：停靠点（pos 0~100000 + srgbClr/alpha）+ 线性角度或径向 path。 */
    private static void writeGradFill(CTGradientFillProperties grad, GradSpec g) {
        CTGradientStopList gsLst = grad.addNewGsLst();
        for (GradStop s : g.stops) {
            CTGradientStop gs = gsLst.addNewGs();
            // Offsets are percentages clamped to 0..100 and stored in thousandths, so 45% becomes
            // 45000.
            gs.setPos((int) Math.round(Math.max(0, Math.min(100, s.offset)) * 1000));
            CTSRgbColor c = gs.addNewSrgbClr();
            c.setVal(new byte[]{(byte) s.r, (byte) s.g, (byte) s.b});
            // Alpha is written only below 1, e.g. 0.5 becomes 50000; opaque stops carry no alpha
            // child.
            if (s.a < 1) c.addNewAlpha().setVal((int) Math.round(Math.max(0, Math.min(1, s.a)) * 100000));
        }
        if (g.radial) {
            // Radial gradients always use a circle path with no focus rectangle.
            grad.addNewPath().setPath(STPathShadeType.CIRCLE);
        } else {
            // CSS 角度（0deg 向上）→ DrawingML lin ang（0° 向右，60000 分之一度）
            CTLinearShadeProperties lin = grad.addNewLin();
            // Example: CSS 180deg ("to bottom") becomes 90°, or 5,400,000; CSS 0deg becomes −90,
            // which the double modulo turns into 270°, because Java's % can return a negative
            // value.
            lin.setAng((int) Math.round(((g.angle - 90) % 360 + 360) % 360 * 60000));
            // scaled = true lets the angle scale with the shape's aspect ratio.
            lin.setScaled(true);
        }
    }

    /** 页面底色薄渐变：160°，顶缘混 4.5% 白、底色驻留 52%、底缘混 5% 黑。非十六进制底色返回 null。 */
    private static String pageWashCss(String background) {
        // Example: "#336699" gives "linear-gradient(160deg, #3C6D9E 0%, #336699 52%, #306191
        // 100%)"; an 8-digit colour with alpha fails normHex and falls back to a solid fill.
        String bg = normHex(background);
        if (bg == null) return null;   // 非十六进制底色保持平涂
        String top = mixHex(bg, "#FFFFFF", PAGE_WASH_TOP_T);
        String bot = mixHex(bg, "#000000", PAGE_WASH_BOTTOM_T);
        return "linear-gradient(" + PAGE_WASH_ANGLE_DEG + "deg, "
                + top + " 0%, "
                + bg + " " + PAGE_WASH_MID_PCT + "%, "
                + bot + " 100%)";
    }

    /** 底色相对亮度（BT.709 加权，0~1）；无法解析按浅色处理。 */
    private static double hexLuminance(String hex) {
        Color c = parseColor(hex);
        if (c == null) return 1;
        // Alpha is ignored; "#336699" gives (10.84 + 72.95 + 11.05)/255 ≈ 0.372, which counts as
        // dark.
        return (0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue()) / 255;
    }

    /** 规范化为 #RRGGBB（大写）；非法 → null。 */
    private static String normHex(String v) {
        if (v == null) return null;
        // Accepts six hex digits with or without "#", after trimming; "abcdef" becomes "#ABCDEF",
        // while 3- and 8-digit forms return null.
        Matcher m = Pattern.compile("^#?([0-9a-fA-F]{6})$").matcher(v.trim());
        return m.find() ? ("#" + m.group(1).toUpperCase()) : null;
    }

    /** 线性混色 → #RRGGBB；任一无法解析时原样返回 a。 */
    private static String mixHex(String a, String b, double t) {
        Color ca = parseColor(a), cb = parseColor(b);
        if (ca == null || cb == null) return a;
        // Each channel moves t of the way from a to b and is rounded, e.g. red 51 toward 255 at
        // 0.045 becomes 60.
        return String.format("#%02X%02X%02X",
                Math.round(ca.getRed() + (cb.getRed() - ca.getRed()) * t),
                Math.round(ca.getGreen() + (cb.getGreen() - ca.getGreen()) * t),
                Math.round(ca.getBlue() + (cb.getBlue() - ca.getBlue()) * t));
    }

    /** 页底色：CSS 渐变原样、十六进制色转薄渐变，写进 cSld/bg/bgPr；不成返回 false。 */
    private static boolean applyBackgroundWash(XSLFSlide slide, String raw) {
        // A CSS gradient is used as given and a hex colour becomes the wash; a blank value returns
        // false and, with no colour to parse, the slide has no background, which the preview shows
        // as white.
        String css = isCssGradient(raw) ? raw : pageWashCss(raw);
        if (css == null) return false;
        GradSpec g = parseCssGradient(css);
        if (g == null || g.stops.size() < 2) return false;
        CTCommonSlideData cSld = slide.getXmlObject().getCSld();
        // Any existing background is removed so the slide has a single bg element.
        if (cSld.isSetBg()) cSld.unsetBg();
        CTBackgroundProperties bgPr = cSld.addNewBg().addNewBgPr();
        writeGradFill(bgPr.addNewGradFill(), g);
        bgPr.addNewEffectLst();   // bgPr 需带 effectLst
        return true;
    }

    /** 解析得到的渐变停靠点：0-255 分量 + alpha(0-1) + 位置(0-100%)。 */
    private record GradStop(int r, int g, int b, double a, double offset) {}

    /**
     * angle is in CSS degrees, normalized to 0..360 by parseCssGradient.
     */
    private record GradSpec(boolean radial, double angle, List<GradStop> stops) {}

    /** 解析 linear-gradient(<deg>, #hex[ pct], …) / radial-gradient(#hex…)；少于两个停靠点返回 null。 */
    private static GradSpec parseCssGradient(String css) {
        // Example: "linear-gradient(135deg, #FF0000, #0000FF 80%)" gives angle 135, red at 0% and
        // blue at 80%.
        if (css == null) return null;
        String s = css.trim();
        boolean radial;
        // Both a known prefix and a closing ")" are required; anything else returns null.
        if (s.startsWith("linear-gradient(") && s.endsWith(")")) radial = false;
        else if (s.startsWith("radial-gradient(") && s.endsWith(")")) radial = true;
        else return null;
        // The body runs from the first "(" to the last character, so nested parentheses inside it
        // are kept.
        String body = s.substring(s.indexOf('(') + 1, s.length() - 1);
        List<String> parts = splitTopLevel(body);
        if (parts.isEmpty()) return null;
        int stopStart = 0;
        double angle = 180;
        String head = parts.get(0).trim();
        // A first part with no "#" is treated as a direction or shape token and is not used as a
        // stop. Only linear gradients read a "deg" angle from it. Without the token the angle
        // stays at 180, which is CSS "to bottom".
        if (!head.contains("#")) {
            stopStart = 1;
            if (!radial) {
                Matcher am = Pattern.compile("(-?\\d+(?:\\.\\d+)?)deg").matcher(head);
                if (am.find()) angle = Double.parseDouble(am.group(1));
            }
        }
        List<GradStop> stops = new ArrayList<>();
        // total counts every part after the head, so three stops without percentages get offsets
        // 0, 50 and 100.
        int total = parts.size() - stopStart;
        for (int i = stopStart; i < parts.size(); i++) {
            GradStop st = parseStop(parts.get(i).trim(), stops.size(), total);
            if (st != null) stops.add(st);
        }
        if (stops.size() < 2) return null;
        // Negative angles are wrapped, e.g. −45 becomes 315.
        return new GradSpec(radial, ((angle % 360) + 360) % 360, stops);
    }

    /**
     * Only hex stops match, so "rgba(…)" or "transparent" parts return null and are dropped from
     * the gradient.
     */
    private static GradStop parseStop(String part, int idx, int total) {
        // #RRGGBB[AA] [pct%]——8 位 hex 末两位为 alpha；缺位置时按序均分
        Matcher m = Pattern
                .compile("^(#[0-9a-fA-F]{6}(?:[0-9a-fA-F]{2})?)(?:\\s+(-?\\d+(?:\\.\\d+)?)%)?$").matcher(part);
        if (!m.find()) return null;
        Color c = parseColor(m.group(1));
        if (c == null) return null;
        // An explicit percentage wins; otherwise the stop's offset comes from its position among
        // the stops accepted so far.
        double off = m.group(2) != null ? Double.parseDouble(m.group(2))
                : (total > 1 ? idx * 100.0 / (total - 1) : 0);
        // The alpha byte is scaled to 0..1, so "#00000000" gives alpha 0.
        return new GradStop(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0, off);
    }

    /** 按顶层逗号切分（括号内的逗号不切）。 */
    private static List<String> splitTopLevel(String s) {
        // Commas inside parentheses are kept, so "rgba(0,0,0,.5) 10%, #fff" splits into two parts.
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            if (ch == ',' && depth == 0) { out.add(cur.toString().trim()); cur.setLength(0); }
            else cur.append(ch);
        }
        // A blank final part is dropped; empty parts between commas are kept as "" and later fail
        // to parse as stops.
        if (!cur.toString().isBlank()) out.add(cur.toString().trim());
        return out;
    }

    // ===================================================================
    // 模板 chrome：页脚 + 页码，导出时直接绘制。
    // ===================================================================

    /**
     * 在页面底部绘制页脚（左，居左）与页码（右，居右）；两者共用底部留白带作为文本框高度。
     */
    private void addChrome(XSLFSlide slide, int pageNo, boolean showPageNo, String footer, Color color,
                           double pageW, double pageH, String deckLatin, String deckEa) {
        // With neither a footer nor page numbers nothing is added.
        if (!showPageNo && footer.isBlank()) return;
        // On a 960×540 page the band starts at y = 509.76 and is 30.24pt high; the footer sits at
        // x = 51.84, and the page number at x = 716.16 with its right edge at 908.16.
        double y = (1 - CHROME_M_BOTTOM) * pageH;
        double h = CHROME_M_BOTTOM * pageH;
        if (!footer.isBlank()) addChromeBox(slide, CHROME_SHAPE_FOOTER, footer,
                TextParagraph.TextAlign.LEFT, color, deckLatin, deckEa,
                CHROME_M_X * pageW, y, CHROME_FOOTER_W * pageW, h);
        // 页码框右边缘对齐 (1-CHROME_M_X)·pageW
        if (showPageNo) addChromeBox(slide, CHROME_SHAPE_PAGENO, String.valueOf(pageNo),
                TextParagraph.TextAlign.RIGHT, color, deckLatin, deckEa,
                (1 - CHROME_M_X - CHROME_PAGENO_W) * pageW, y, CHROME_PAGENO_W * pageW, h);
    }

    /** 一个零内边距、垂直居中的单段文本框；shapeName 作为自绘 chrome 的稳定标识。 */
    private void addChromeBox(XSLFSlide slide, String shapeName, String text, TextParagraph.TextAlign align, Color color,
                              String deckLatin, String deckEa, double x, double y, double w, double h) {
        // The shape name, not the content, marks this box as chrome.
        XSLFTextBox box = slide.createTextBox();
        if (box.getXmlObject() instanceof CTShape ct && ct.getNvSpPr() != null && ct.getNvSpPr().getCNvPr() != null)
            ct.getNvSpPr().getCNvPr().setName(shapeName);
        box.setAnchor(new Rectangle2D.Double(x, y, w, h));
        box.clearText();
        box.setLeftInset(0); box.setRightInset(0); box.setTopInset(0); box.setBottomInset(0);
        box.setWordWrap(true);
        box.setTextAutofit(TextShape.TextAutofit.NORMAL);
        box.setVerticalAlignment(VerticalAlignment.MIDDLE);
        XSLFTextParagraph p = box.addNewTextParagraph();
        p.setTextAlign(align);
        XSLFTextRun run = p.addNewTextRun();
        run.setText(text);
        // Chrome uses only the deck fonts and a fixed 11pt size, whatever the element styles are.
        if (!deckLatin.isBlank()) run.setFontFamily(deckLatin, FontGroup.LATIN);
        if (!deckEa.isBlank()) run.setFontFamily(deckEa, FontGroup.EAST_ASIAN);
        run.setFontSize((double) CHROME_FONT_PT);
        run.setFontColor(color);
    }

    /** 演讲者备注：写入该页 notes slide 的 body 占位符。 */
    private void addNotes(XMLSlideShow ppt, XSLFSlide slide, String notes) {
        // POI returns the slide's notes slide, creating it if needed.
        XSLFNotes notesSlide = ppt.getNotesSlide(slide);
        // Only the first BODY placeholder gets the text; if there is none the notes are dropped.
        for (XSLFTextShape placeholder : notesSlide.getPlaceholders()) {
            if (placeholder.getTextType() == Placeholder.BODY) {
                placeholder.setText(notes);
                return;
            }
        }
    }

    // ===================================================================
    // 产物持久化 / 读取（经 WorkspaceService）
    // ===================================================================

    /** 持久化二进制产物，返回 workspace 根相对路径。 */
    public String persistArtifact(String projectId, String relativeWithinProject, byte[] bytes) throws IOException {
        // Returns whatever relative path the workspace service assigns to the saved file.
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        return workspaceService.saveAigcArtifact(projectId, relativeWithinProject, bytes);
    }

    /** workspace 根相对路径 → 绝对路径 */
    public Path resolveAbsolute(String workspaceRelPath) throws IOException {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        return workspaceService.resolveWorkspacePath(workspaceRelPath);
    }

    /** 读工作区二进制产物原始字节。 */
    public byte[] readArtifact(String workspaceRelPath) throws IOException {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        return workspaceService.readSessionFileBytes(workspaceRelPath);
    }

    /** 预览像素尺寸 = ceil(页面 pt × 2)；如 960×540pt → 1920×1080。 */
    static Dimension previewPixelSize(Dimension pageSize) {
        // Example: a 4:3 page of 720×540pt renders at 1440×1080 pixels.
        return new Dimension((int) Math.ceil(pageSize.width * PREVIEW_SCALE),
                (int) Math.ceil(pageSize.height * PREVIEW_SCALE));
    }

    /** JSON → pptx → 渲染每页 PNG。返回各页图片的 workspace 根相对路径。 */
    public List<String> renderPreviews(String projectId, Map<String, Object> project) throws IOException {
        // Renders every slide; the private overload with an index is the shared implementation.
        return renderPreviews(projectId, project, null);
    }

    /**
     * 把整套 deck 渲染成逐页 PNG，再合成一份预览 PDF（返回字节）。
     * 单页图片缺失或路径解析失败时跳过该页；一页都没有时抛 IOException。
     */
    public byte[] renderPreviewPdf(String projectId, Map<String, Object> project) throws IOException {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        String aspect = (project.get("slideSettings") instanceof Map<?, ?> ss && ss.get("aspect") != null)
                ? String.valueOf(ss.get("aspect")) : "16:9";
        // Previews are rebuilt from the JSON on each call and overwrite the earlier slide PNGs.
        List<String> previews = renderPreviews(projectId, project);
        if (previews.isEmpty()) throw new IOException("没有可导出的幻灯片");
        // 收集预览 PNG 绝对路径（按页序）
        List<Path> images = new ArrayList<>();
        // Page order is kept; pages whose PNG cannot be resolved are skipped, so the PDF can have
        // fewer pages than the deck.
        for (String rel : previews) {
            try {
                Path image = workspaceService.resolveWorkspacePath(rel);
                if (Files.isRegularFile(image)) images.add(image);
                else log.warn("[AIGC] preview PDF image missing, skip: {}", rel);
            } catch (Exception e) {   // 单页失败只跳过该页
                log.warn("[AIGC] preview PDF resolve failed, skip: {} ({})", rel, e.getMessage());
            }
        }
        // The PDF page size in points equals the deck size, so each 2× PNG is placed at half its
        // pixel size.
        return composePreviewPdf(images, pageSizeFor(aspect));
    }

    /** JSON → pptx → 渲染 PNG；onlyIndex 非 null 时只渲该页。 */
    private List<String> renderPreviews(String projectId, Map<String, Object> project, Integer onlyIndex)
            throws IOException {
        // onlyIndex counts positions in the exported deck, which is already sorted by index.
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        // The whole deck is exported even when only one page will be rendered.
        byte[] pptx = exportPptx(project);
        List<String> out = new ArrayList<>();
        // Re-reading the bytes gives the drawing code the deck exactly as it was written.
        try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(pptx))) {
            Dimension pageSize = ppt.getPageSize();
            double scale = PREVIEW_SCALE;
            Dimension px = previewPixelSize(pageSize);
            int w = px.width;
            int h = px.height;

            List<XSLFSlide> slides = ppt.getSlides();
            for (int i = 0; i < slides.size(); i++) {
                if (onlyIndex != null && i != onlyIndex) continue;
                // TYPE_INT_RGB has no alpha, which is why the white fill comes first.
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                try {
                    // 白底：无显式背景的页面不会被绘制底色
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, w, h);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    ImageIoPictureRenderer.configure(g);
                    // Scaling before draw maps one slide point to two pixels.
                    g.scale(scale, scale);
                    slides.get(i).draw(g);
                } catch (Throwable t) {
                    // 个别图元（EMF/WMF 等）不支持时降级为留白 + 提示，单页不阻断整套
                    log.warn("[AIGC] slide preview page {} render failed: {}", i, t.toString());
                    g.setTransform(new AffineTransform());
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, w, h);
                    g.setColor(new Color(0x9C, 0xA3, 0xAF));
                    g.drawString("本页含暂不支持预览的内容（如 EMF/WMF 矢量图）", 24, 32);
                } finally {
                    g.dispose();
                }

                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                // Files are named by deck position, so slide_0.png is the first slide after
                // sorting.
                out.add(workspaceService.saveAigcArtifact(projectId,
                        "preview/slide_" + i + ".png", png.toByteArray()));
            }
        }
        log.info("[AIGC] slides preview rendered: {} pages for {}", out.size(), projectId);
        return out;
    }

    /** 把已渲染的页预览 PNG 逐页铺满合成一份 PDF；无图片时抛 IOException。 */
    static byte[] composePreviewPdf(List<Path> images, Dimension pageSize) throws IOException {
        // Null or empty input throws before a document is created.
        if (images == null || images.isEmpty()) throw new IOException("没有可导出的幻灯片");
        try (PDDocument doc = new PDDocument()) {
            for (Path imagePath : images) {
                PDImageXObject image = PDImageXObject.createFromFile(imagePath.toString(), doc);
                // The page is sized in points to match the deck, and the image is stretched to
                // fill it.
                PDPage page = new PDPage(new PDRectangle(pageSize.width, pageSize.height));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(image, 0, 0, pageSize.width, pageSize.height);
                }
            }
            // Guards against saving a document with no pages.
            if (doc.getNumberOfPages() == 0) throw new IOException("没有可导出的幻灯片");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** 单页重渲：该页 index 的预览 PNG；序号越界返回空列表。 */
    public List<String> renderSinglePreview(String projectId, Map<String, Object> project, int index) throws IOException {
        // index is a position in the raw slides list (maps only, unsorted), not the slide's index
        // field; the output file uses the same number.
        List<Map<String, Object>> slides = new ArrayList<>();
        if (project.get("slides") instanceof List<?> raw) {
            for (Object s : raw) if (s instanceof Map<?, ?> m) slides.add((Map<String, Object>) m);
        }
        // Out-of-range indices return an empty list without rendering.
        if (index < 0 || index >= slides.size()) return List.of();
        return List.of(renderSingleSlidePng(projectId, project, slides.get(index), "preview/slide_" + index + ".png"));
    }

    /** 解析预览 PNG 相对路径的绝对路径；不可用或解析失败返 null。 */
    public Path resolvePreviewAbsolutePath(String relPath) {
        // Returns null instead of throwing, whether the workspace is missing, the path is blank or
        // resolution fails.
        if (workspaceService == null || relPath == null || relPath.isBlank()) return null;
        try {
            return workspaceService.resolveWorkspacePath(relPath);
        } catch (Exception e) {
            return null;
        }
    }

    /** 渲染一个未落盘的单页快照，写到预览命名空间的临时键 _review_snapshot。 */
    public String renderSlideSnapshot(String projectId, Map<String, Object> project,
                                      Map<String, Object> slideSnapshot) throws IOException {
        // The fixed file name means each snapshot overwrites the previous one.
        if (slideSnapshot == null) throw new IllegalArgumentException("slideSnapshot 不能为空");
        return renderSingleSlidePng(projectId, project, slideSnapshot, "preview/_review_snapshot.png");
    }

    /** 共享单页渲染体：单页包成 deck → exportPptx → 首页预览 PNG（2× 超采样）。 */
    private String renderSingleSlidePng(String projectId, Map<String, Object> project,
                                        Map<String, Object> slideJson, String outRel) throws IOException {
        if (workspaceService == null) throw new IllegalStateException("Workspace 不可用");
        // A shallow copy keeps the caller's slides list unchanged while deck settings such as
        // aspect, fonts and chrome still apply.
        Map<String, Object> tmp = new LinkedHashMap<>(project);
        List<Object> one = new ArrayList<>();
        one.add(slideJson);
        tmp.put("slides", one);
        // Chrome on the single page follows the slide's own index field, so an index of 0 still
        // renders without footer or page number.
        byte[] pptx = exportPptx(tmp);
        try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(pptx))) {
            // Guards against a deck with no slides before get(0) is called.
            if (ppt.getSlides().isEmpty()) throw new IOException("单页渲染为空");
            Dimension px = previewPixelSize(ppt.getPageSize());
            BufferedImage img = new BufferedImage(px.width, px.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, px.width, px.height);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                ImageIoPictureRenderer.configure(g);
                g.scale(PREVIEW_SCALE, PREVIEW_SCALE);
                // Unlike renderPreviews there is no fallback page here; a drawing failure
                // propagates to the caller.
                ppt.getSlides().get(0).draw(g);
            } finally {
                g.dispose();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            // The PNG is saved under outRel, and the workspace-relative path is returned.
            return workspaceService.saveAigcArtifact(projectId, outRel, png.toByteArray());
        }
    }

    /** docx 字节 → 纯文本（去首尾空白）；空文件、无文本或解析失败均抛 IllegalArgumentException。 */
    public static String extractDocxText(byte[] docxBytes) {
        // Null or zero-length input fails before any parsing.
        if (docxBytes == null || docxBytes.length == 0) throw new IllegalArgumentException("文件为空");
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docxBytes));
             XWPFWordExtractor extractor = new XWPFWordExtractor(doc)) {
            String text = extractor.getText();
            if (text == null || text.isBlank()) throw new IllegalArgumentException("文档无可提取文本");
            return text.trim();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Any other parse failure is wrapped, so callers only need to handle
            // IllegalArgumentException.
            throw new IllegalArgumentException("无法解析 docx 文档: " + e.getMessage(), e);
        }
    }

    /**
     * Non-null values are converted with String.valueOf, so a number 5 becomes "5".
     */
    private static String str(Object v) { return v == null ? "" : String.valueOf(v); }

    private static int asInt(Object v, int def) {
        if (v instanceof Number n) return n.intValue();
        // "3" parses to 3, while "3.0" or null returns def; a Double 2.9 becomes 2 through
        // intValue.
        try { return Integer.parseInt(String.valueOf(v)); } catch (Exception e) { return def; }
    }

    private static double asDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        // null becomes the string "null", which fails to parse and returns 0.
        try { return Double.parseDouble(String.valueOf(v)); } catch (Exception e) { return 0; }
    }

    /** '#RRGGBB' / 'RRGGBB' / '#RRGGBBAA'（8 位含 alpha）→ Color；解析失败 null。 */
    static Color parseColor(String hex) {
        // Example: "#FF000080" gives red with alpha 128; other lengths go through Color.decode,
        // and anything it rejects returns null.
        if (hex == null || hex.isBlank()) return null;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            if (s.length() == 8) {   // RRGGBBAA —— alpha 单独拆出（Color.decode 不支持 8 位）
                return new Color(Integer.parseInt(s.substring(0, 2), 16),
                        Integer.parseInt(s.substring(2, 4), 16),
                        Integer.parseInt(s.substring(4, 6), 16),
                        Integer.parseInt(s.substring(6, 8), 16));
            }
            return Color.decode("#" + s);
        } catch (Exception e) {
            return null;
        }
    }

    /** 纯色直接解析；CSS 渐变取其中第一个十六进制颜色。 */
    private static Color parseColorOrGradientFallback(String value) {
        if (value == null || value.isBlank()) return null;
        String s = value.trim();
        // Values that are not gradients are parsed as plain colours.
        if (!s.startsWith("linear-gradient(") && !s.startsWith("radial-gradient(")) return parseColor(s);
        Matcher m = Pattern
                .compile("#([0-9a-fA-F]{8}|[0-9a-fA-F]{6})")
                .matcher(s);
        if (m.find()) return parseColor("#" + m.group(1));
        return null;
    }
}

package com.mivelor.server.aigc;

import com.mivelor.server.workspace.WorkspaceService;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.sl.usermodel.ShapeType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFBackground;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Imports an existing .pptx into the slide JSON protocol — editable text boxes,
 * shapes and images the frontend can re-open.
 *
 * <p>Geometry is converted from points to 0~1 fractions of the page. The slide
 * aspect is derived from the pptx page ratio (16:9 / 5:2 / 4:3).</p>
 *
 * <p>What gets imported (all other shapes are skipped and counted):</p>
 * <ul>
 *   <li>Text shapes → {@code type:'text'} elements with text + a style subset
 *       (bold/italic/underline, fontSize, family, color, gradient text, line
 *       spacing, horizontal align) + {@code verticalAlign}.</li>
 *   <li>Picture shapes → {@code type:'image'} elements; the binary is
 *       de-duplicated into the workspace under {@code slides/_assets/}.</li>
 *   <li>Auto-shapes with a solid or gradient fill, an outline, or no text →
 *       {@code type:'shape'} elements carrying a {@code shapeKind}, the fill/stroke
 *       colours, roundRect {@code cornerRadius}, the card {@code shadow} flag,
 *       {@code flipH/flipV}, line markers ({@code lineHead/lineTail}) and the arrow
 *       orientation ({@code arrowDir}). Drawn underneath the shape's text.</li>
 *   <li>Group shapes → recursed into and flattened; each child's geometry is
 *       mapped from the group's {@code chOff/chExt} child-space into the group's box.</li>
 *   <li>Non-placeholder shapes of the slide's master and layout.</li>
 *   <li>Per-slide speaker notes → {@code notes}.</li>
 *   <li>Slide background: a solid fill or a linear/radial gradient (as a CSS
 *       gradient), falling back slide → layout → master; a background picture is
 *       emitted as a full-page image element.</li>
 * </ul>
 */
@Service
public class SlideImportService {

    private static final Logger log = LoggerFactory.getLogger(SlideImportService.class);

    private final WorkspaceService workspaceService;

    /** Sentinel project {@code slideSettings.theme} meaning "use importedPalette". */
    static final String IMPORTED_THEME_KEY = "imported";

    /**
     * The constructor accepts a null workspace; every path that saves an asset checks for it
     * first.
     */
    public SlideImportService(@Autowired(required = false) WorkspaceService workspaceService) {
        // Without a workspace the bean still builds; only image paths need it and
        // those guard for null.
        this.workspaceService = workspaceService;
    }

    /**
     * The slides list is mutable and applyImportResult writes into it.
     */
    public record ImportResult(List<Map<String, Object>> slides, int skipped,
                               Map<String, Object> palette, String aspect,
                               Map<String, Object> chrome) {}

    // Theme values that mean "the user has not picked one" — an import is free to
    // own the look when ANY of these is in place.
    private static final java.util.Set<String> UNCHOSEN_THEMES = java.util.Set.of("", "default");

    /**
     * Fold a parsed import into the in-memory project map. Mutates {@code project}
     * in place.
     *
     * <ul>
     *   <li>{@code mode = "replace"} → imported slides become the project's slides;
     *       otherwise they are APPENDED after any existing slides (indices
     *       renumbered).</li>
     *   <li>The palette is written to {@code slideSettings.importedPalette}; the
     *       theme switches to {@link #IMPORTED_THEME_KEY} only on replace or when
     *       the existing theme is unchosen.</li>
     *   <li>Chrome fields are merged into {@code slideSettings}: an existing value
     *       wins on an append; a replace takes the import's.</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    public static void applyImportResult(Map<String, Object> project, ImportResult result, String mode) {
        boolean replace = "replace".equals(mode);

        List<Map<String, Object>> merged = new ArrayList<>();
        // Entries of existing slides that are not maps are silently dropped on append.
        if (!replace && project.get("slides") instanceof List<?> existing) {
            for (Object s : existing) {
                if (s instanceof Map<?, ?> m) merged.add((Map<String, Object>) m);
            }
        }
        int base = merged.size();
        for (int i = 0; i < result.slides().size(); i++) {
            Map<String, Object> s = result.slides().get(i);
            // The imported slide maps are renumbered in place, so the caller's ImportResult
            // reflects the new indices.
            s.put("index", base + i);
            merged.add(s);
        }
        project.put("slides", merged);

        // A copy is made, so a failed merge does not half-write the original settings map.
        Map<String, Object> settings = project.get("slideSettings") instanceof Map<?, ?> ss
                ? new LinkedHashMap<>((Map<String, Object>) ss) : new LinkedHashMap<>();
        mergeImportedPalette(settings, result, mode);
        // Adopt the imported deck's real aspect so it renders at its true ratio.
        // On replace — or on an append with no slides or no aspect yet — the import
        // is authoritative; otherwise the project keeps its own aspect.
        if (result.aspect() != null
                && (replace || base == 0 || settings.get("aspect") == null)) {
            settings.put("aspect", result.aspect());
        }
        mergeChromeSettings(settings, result, mode);
        // An empty settings map is never written, so a project without slideSettings stays without
        // one.
        if (!settings.isEmpty()) project.put("slideSettings", settings);
    }

    /**
     * Record the extracted deck as {@code importedPalette}; switch the active
     * {@code theme} to {@link #IMPORTED_THEME_KEY} only on an explicit replace or
     * when the existing theme was never chosen.
     */
    static void mergeImportedPalette(Map<String, Object> settings, ImportResult result, String mode) {
        // An empty palette leaves both importedPalette and theme untouched, even on replace.
        if (result.palette().isEmpty()) return; // nothing detected → keep current look
        settings.put("importedPalette", result.palette());
        // A non-string theme counts as unchosen ("") and is overwritten.
        String theme = settings.get("theme") instanceof String s ? s.trim() : "";
        if ("replace".equals(mode) || UNCHOSEN_THEMES.contains(theme)) {
            settings.put("theme", IMPORTED_THEME_KEY);
        }
    }

    /**
     * Merge imported chrome values into {@code slideSettings}. Unless {@code mode}
     * is {@code replace}, a pre-existing non-null value wins, so only gaps are
     * filled; on replace the import wins. Keys absent from the import are left
     * untouched.
     */
    static void mergeChromeSettings(Map<String, Object> settings, ImportResult result, String mode) {
        boolean replace = "replace".equals(mode);
        for (Map.Entry<String, Object> e : result.chrome().entrySet()) {
            // Only a null or missing key is a gap; an existing false or empty string still wins on
            // append.
            if (!replace && settings.get(e.getKey()) != null) continue;
            settings.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Classify an imported shape as one of the tagged {@code mq-chrome-*} shapes
     * (pageno / footer / scrim), or null for ordinary content. Must never throw —
     * the caller parses the shape as content when this yields null.
     */
    private static String chromeKindOf(XSLFShape shape) {
        String name;
        try { name = shape.getShapeName(); } catch (Exception | LinkageError ignored) { return null; }
        // An unknown mq-chrome-* name is treated as ordinary content.
        if (name == null || !name.startsWith("mq-chrome-")) return null;
        if ("mq-chrome-pageno".equals(name)) return "pageno";
        if ("mq-chrome-footer".equals(name)) return "footer";
        if ("mq-chrome-scrim".equals(name)) return "scrim";
        return null;
    }

    /** Tolerance (as a page fraction) for a scrim to count as lying over a photo. */
    private static final double SCRIM_ABSORB_EPS = 0.01;

    /**
     * Fold a scrim overlay into the underlying photo: the last emitted image whose
     * box matches the scrim gets {@code imageTreatment:'scrim'} and no extra element
     * is painted. False when no such image was emitted yet.
     */
    private static boolean absorbScrim(List<Map<String, Object>> elements, Rectangle2D a,
                                        double pageW, double pageH) {
        // Compared in page fractions: a 0.01 tolerance on a 960 pt wide page allows about 9.6 pt
        // of drift on x and w.
        double x = a.getX() / pageW, y = a.getY() / pageH;
        double w = a.getWidth() / pageW, h = a.getHeight() / pageH;
        // The search runs newest first, so the most recently emitted matching photo gets the scrim
        // when several overlap.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Map<String, Object> el = elements.get(i);
            if (!"image".equals(el.get("type"))) continue;
            // numOf yields NaN for a missing coordinate, and any comparison with NaN fails, so an
            // image lacking geometry never matches.
            if (Math.abs(numOf(el.get("x")) - x) > SCRIM_ABSORB_EPS) continue;
            if (Math.abs(numOf(el.get("y")) - y) > SCRIM_ABSORB_EPS) continue;
            if (Math.abs(numOf(el.get("w")) - w) > SCRIM_ABSORB_EPS) continue;
            if (Math.abs(numOf(el.get("h")) - h) > SCRIM_ABSORB_EPS) continue;
            // Only the first match is tagged; an already-tagged image may be tagged again, with
            // the same value.
            el.put("imageTreatment", "scrim");
            return true;
        }
        return false;
    }

    private static double numOf(Object v) {
        return v instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    /**
     * Parse pptx bytes into slide JSON. Unsupported shapes are counted into
     * {@link ImportResult#skipped()}.
     */
    public ImportResult importPptx(String projectId, byte[] pptxBytes) throws IOException {
        if (pptxBytes == null || pptxBytes.length == 0) {
            throw new IllegalArgumentException("文件为空");
        }

        List<Map<String, Object>> out = new ArrayList<>();
        int skipped = 0;

        String aspect = "16:9";
        Map<String, Object> chrome = new LinkedHashMap<>();

        try (XMLSlideShow ppt = new XMLSlideShow(new ByteArrayInputStream(pptxBytes))) {
            double pageW = ppt.getPageSize().getWidth();
            double pageH = ppt.getPageSize().getHeight();
            if (pageW <= 0 || pageH <= 0) throw new IllegalArgumentException("无效页面尺寸");
            // Snap the deck's native ratio to the nearest supported aspect
            // (5:2 = 2.5, 16:9 = 1.777…, 4:3 = 1.333…).
            double ratio = pageW / pageH;
            // The cut-offs sit between the supported ratios: 2.139 lies between 1.777 (16:9) and
            // 2.5 (5:2), and 1.55 lies between 1.333 (4:3) and 1.777. A 720×540 pt page has ratio
            // 1.333 and maps to 4:3; a 960×540 page has ratio 1.777 and maps to 16:9.
            aspect = ratio >= 2.139 ? "5:2" : ratio >= 1.55 ? "16:9" : "4:3";
            // Width of the target aspect box in points, used to scale sizes.
            double targetW = SlideExportService.pageSizeFor(aspect).getWidth();

            int index = 0;
            for (XSLFSlide slide : ppt.getSlides()) {
                String slideId = "slide-" + shortId();
                List<Map<String, Object>> elements = new ArrayList<>();
                // The resolved background picture becomes an ordinary bottom image.
                appendSlideBackgroundImage(projectId, slideId, slide, elements);
                // Decoration from the master/layout, before the slide's own shapes.
                appendTemplateShapes(projectId, slideId, slide, pageW, pageH, targetW, elements);
                for (XSLFShape shape : slide.getShapes()) {
                    // Tagged chrome shapes go to the project's chrome settings
                    // instead of being emitted as content.
                    String chromeKind = chromeKindOf(shape);
                    // A scrim is absorbed only by an image emitted earlier on this slide,
                    // including the background picture and template images.
                    if ("scrim".equals(chromeKind)) {
                        // Absorb the scrim into the photo it covers; a scrim with no
                        // matching photo is parsed as ordinary content.
                        Rectangle2D sa = shape.getAnchor();
                        if (sa != null && absorbScrim(elements, sa, pageW, pageH)) {
                            continue;
                        }
                        // Clearing the kind routes an unabsorbed scrim down the content path
                        // below.
                        chromeKind = null;
                    }
                    if (chromeKind != null) {
                        // A page-number shape only sets the flag; its text and position are
                        // discarded.
                        if ("pageno".equals(chromeKind)) {
                            chrome.put("pageNumbers", Boolean.TRUE);
                        } else if (shape instanceof XSLFTextShape ts) {
                            // footer: capture the first non-blank footer text
                            String t = ts.getText();
                            // The first footer found in slide order wins; later slides cannot
                            // override it.
                            if (t != null && !t.isBlank() && !chrome.containsKey("footerText")) {
                                chrome.put("footerText", t.trim());
                            }
                        }
                        // A footer that is not a text shape is still swallowed here and is not
                        // counted as skipped.
                        continue; // chrome is never emitted as a content element
                    }
                    java.awt.geom.Rectangle2D a = shape.getAnchor();
                    // Shapes with no area are dropped without counting toward skipped.
                    if (a == null || a.getWidth() <= 0 || a.getHeight() <= 0) {
                        continue; // no usable geometry
                    }
                    // elements.size() serves as the next z, so z follows append order, including
                    // background and template elements.
                    int produced = convertShape(projectId, slideId, shape, a, pageW, pageH,
                            targetW, elements.size(), elements);
                    if (produced == 0) {
                        // unsupported shape (table/chart/ole)
                        skipped++;
                    }
                }
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("id", slideId);
                s.put("index", index++);
                s.put("background", resolveBackground(slide));
                s.put("elements", elements);
                String notes = extractNotes(ppt, slide);
                if (notes != null && !notes.isBlank()) s.put("notes", notes.trim());
                s.put("status", "generated");
                out.add(s);
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            throw new IllegalArgumentException("无法解析 pptx: " + e.getMessage(), e);
        }

        // A deck whose slide list is empty fails here, after the slideshow is closed.
        if (out.isEmpty()) throw new IllegalArgumentException("pptx 中没有可导入的页面");
        Map<String, Object> palette = derivePalette(out);
        log.info("[AIGC] slides import: {} pages, {} shapes skipped, aspect={}, palette={}, chrome={}",
                out.size(), skipped, aspect, palette, chrome.keySet());
        return new ImportResult(out, skipped, palette, aspect, chrome);
    }

    // ===== slide background ===================================================

    /**
     * The background this slide renders with — a CSS gradient string when the
     * slide's own fill is a gradient, otherwise a hex colour resolved
     * {@code slide → layout → master}. Opaque white when nothing resolves.
     */
    private static String resolveBackground(XSLFSlide slide) {
        // Gradients first: POI reports no fill colour for them, so without this a
        // gradient-filled slide would flatten to white.
        String grad = gradCssOf(slide);
        // Only the slide's own gradient is checked; a gradient on the layout or master is not
        // resolved here and the fill-colour chain applies.
        if (grad != null) return grad;
        Color bg = fillColorOf(slide.getBackground());
        if (bg == null && slide.getSlideLayout() != null) {
            bg = fillColorOf(slide.getSlideLayout().getBackground());
        }
        if (bg == null && slide.getSlideMaster() != null) {
            bg = fillColorOf(slide.getSlideMaster().getBackground());
        }
        // A colour with alpha below 255 keeps its alpha byte in the hex (#RRGGBBAA).
        return bg != null ? toHex(bg) : "#FFFFFF";
    }

    /**
     * The slide's OWN gradient background as {@code linear-gradient(<deg>deg, #aa a%,
     * …)} / {@code radial-gradient(circle at center, …)}, or null. Never throws.
     */
    private static String gradCssOf(XSLFSlide slide) {
        try {
            org.openxmlformats.schemas.presentationml.x2006.main.CTCommonSlideData cSld =
                    slide.getXmlObject().getCSld();
            if (cSld == null || !cSld.isSetBg()) return null;
            org.openxmlformats.schemas.presentationml.x2006.main.CTBackground bg = cSld.getBg();
            if (!bg.isSetBgPr() || !bg.getBgPr().isSetGradFill()) return null;
            org.openxmlformats.schemas.drawingml.x2006.main.CTGradientFillProperties grad =
                    bg.getBgPr().getGradFill();
            org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStopList gsLst =
                    grad.getGsLst();
            // A single stop is not treated as a gradient; the slide then falls through to its
            // solid fill.
            if (gsLst == null || gsLst.sizeOfGsArray() < 2) return null;
            // A 3-stop linear gradient at 70° with stops at 0/52/100% collapses back
            // to the flat hex of its middle stop.
            if (gsLst.sizeOfGsArray() == 3 && !grad.isSetPath()) {
                double ang = grad.isSetLin()
                        ? grad.getLin().getAng() / 60000.0 : -1;
                double pos0 = toDouble(gsLst.getGsArray(0).getPos()) / 1000.0;
                double pos1 = toDouble(gsLst.getGsArray(1).getPos()) / 1000.0;
                double pos2 = toDouble(gsLst.getGsArray(2).getPos()) / 1000.0;
                org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop mid =
                        gsLst.getGsArray(1);
                if (Math.abs(ang - 70) < 0.6 && pos0 == 0 && Math.abs(pos1 - 52) < 0.6
                        && pos2 == 100 && mid.isSetSrgbClr()) {
                    byte[] v = mid.getSrgbClr().getVal();
                    if (v != null && v.length >= 3) {
                        return String.format("#%02X%02X%02X",
                                v[0] & 0xFF, v[1] & 0xFF, v[2] & 0xFF);
                    }
                }
            }
            return gradientToCss(grad);
        } catch (Exception | LinkageError ignored) {
            return null; // unsupported gradient → caller falls back to solid/white
        }
    }

    /** The background's solid fill colour, or null when absent or unreadable. */
    private static Color fillColorOf(XSLFBackground background) {
        if (background == null) return null;
        try {
            return background.getFillColor();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Carry the non-placeholder shapes of the slide's master, then its layout,
     * onto the slide as ordinary elements.
     */
    private void appendTemplateShapes(String projectId, String slideId, XSLFSlide slide, double pageW,
                                      double pageH, double targetW, List<Map<String, Object>> out) {
        List<XSLFSheet> layers = new ArrayList<>();
        // The master goes in first, so layout shapes stack above master shapes.
        if (slide.getSlideMaster() != null) layers.add(slide.getSlideMaster());
        if (slide.getSlideLayout() != null) layers.add(slide.getSlideLayout());
        for (XSLFSheet layer : layers) {
            for (XSLFShape shape : layer.getShapes()) {
                // Only text shapes can be placeholders here; a placeholder picture on a master is
                // copied like other shapes.
                if (isPlaceholder(shape)) continue;
                Rectangle2D a = shape.getAnchor();
                if (a == null || a.getWidth() <= 0 || a.getHeight() <= 0) continue;
                // The template result count is ignored, so unsupported template shapes are not
                // counted as skipped.
                convertShape(projectId, slideId, shape, a, pageW, pageH, targetW, out.size(), out);
            }
        }
    }

    private static boolean isPlaceholder(XSLFShape shape) {
        if (!(shape instanceof XSLFTextShape ts)) return false;
        try {
            return ts.getPlaceholder() != null;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /**
     * Emit the background picture (slide, else layout, else master) as a full-page
     * {@code type:'image'} element at the bottom. No workspace or no resolvable
     * background image → no-op.
     */
    private void appendSlideBackgroundImage(String projectId, String slideId, XSLFSlide slide,
                                            List<Map<String, Object>> out) {
        if (workspaceService == null) return;
        Object[] found = findBackgroundBlip(slide);
        // The first sheet with a picture fill wins; the slide's own picture overrides layout and
        // master.
        if (found == null && slide.getSlideLayout() != null) found = findBackgroundBlip(slide.getSlideLayout());
        if (found == null && slide.getSlideMaster() != null) found = findBackgroundBlip(slide.getSlideMaster());
        if (found == null) return;

        XSLFSheet sheet = (XSLFSheet) found[0];
        String embedId = (String) found[1];
        try {
            // The relation is looked up on the sheet that owns the fill, because embed ids are
            // local to that sheet.
            org.apache.poi.ooxml.POIXMLDocumentPart part = sheet.getRelationById(embedId);
            if (!(part instanceof XSLFPictureData pd)) return;
            byte[] data = pd.getData();
            if (data == null || data.length == 0) return;
            String rel = saveImportedAsset(projectId, data, pictureExt(pd.getContentType()));

            Map<String, Object> el = new LinkedHashMap<>();
            el.put("id", "el-" + shortId());
            el.put("type", "image");
            el.put("imagePath", rel);
            // The image always spans the full page regardless of any stretch or tile settings in
            // the blip fill.
            el.put("x", 0.0); el.put("y", 0.0); el.put("w", 1.0); el.put("h", 1.0);
            el.put("z", 0); // bottom layer, under any imported content
            out.add(el);
        } catch (Exception e) {
            log.warn("[AIGC] import slide bg image failed, skip: {}", e.getMessage());
        }
    }

    /**
     * Persist imported picture bytes under {@code slides/_assets/}, named by a
     * SHA-256 prefix of the content so identical bytes map to the same file.
     */
    private String saveImportedAsset(String projectId, byte[] data, String ext) throws IOException {
        // A re-import reuses an existing asset of the same name instead of re-writing it.
        return workspaceService.saveAigcArtifactIfAbsent(projectId,
                "slides/_assets/" + sha256Prefix(data) + "." + ext, data);
    }

    /** Leading 8 bytes of the SHA-256 as 16 hex chars — keeps asset filenames short. */
    private static String sha256Prefix(byte[] data) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(16);
            // Eight digest bytes give 16 lower-case hex chars, so two different images collide
            // only when their first 64 bits match.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", digest[i]));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // SHA-256 is mandated by the JDK spec; never throw out of an import over it.
            return "len" + data.length + "h" + Integer.toHexString(java.util.Arrays.hashCode(data));
        }
    }

    /**
     * Locate a picture background fill on a sheet (slide/layout/master). Returns
     * {@code [sheet, embedRelId]}, or null. Read from the raw OOXML.
     */
    private static Object[] findBackgroundBlip(XSLFSheet sheet) {
        try {
            org.openxmlformats.schemas.presentationml.x2006.main.CTBackground bg = backgroundOf(sheet);
            if (bg == null || bg.getBgPr() == null) return null;
            org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties blipFill =
                    bg.getBgPr().getBlipFill();
            if (blipFill == null || blipFill.getBlip() == null) return null;
            String embed = blipFill.getBlip().getEmbed();
            if (embed == null || embed.isBlank()) return null;
            return new Object[]{sheet, embed};
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /** The {@code <p:bg>} of a sheet, typed by its concrete subtype (slide/layout/master). */
    private static org.openxmlformats.schemas.presentationml.x2006.main.CTBackground backgroundOf(XSLFSheet sheet) {
        org.apache.xmlbeans.XmlObject xml = sheet.getXmlObject();
        if (xml instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTSlide s
                && s.getCSld() != null) {
            return s.getCSld().getBg();
        }
        if (xml instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTSlideLayout l
                && l.getCSld() != null) {
            return l.getCSld().getBg();
        }
        if (xml instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTSlideMaster m
                && m.getCSld() != null) {
            return m.getCSld().getBg();
        }
        return null;
    }

    private static String pictureExt(String contentType) {
        String ct = contentType == null ? "" : contentType.toLowerCase();
        // Matching is by substring on the lower-cased MIME type; an unknown or null type is stored
        // as png.
        if (ct.contains("jpeg") || ct.contains("jpg")) return "jpg";
        if (ct.contains("gif")) return "gif";
        if (ct.contains("bmp")) return "bmp";
        if (ct.contains("tiff")) return "tiff";
        if (ct.contains("svg")) return "svg";
        if (ct.contains("emf")) return "emf";
        if (ct.contains("wmf")) return "wmf";
        return "png";
    }

    // ===== palette derivation =================================================

    /**
     * Sample the extracted slides to reconstruct a palette map by voting.
     * <ul>
     *   <li>{@code background} — most-voted slide background ({@code #FFFFFF} when none).</li>
     *   <li>{@code bodyColor} — most-voted text color; ALSO the fallback title color.</li>
     *   <li>{@code titleColor} — the text color of the LARGEST font; kept only when
     *       it contrasts with the background, else falls back to bodyColor.</li>
     *   <li>{@code accentColor} — most-voted VIVID (saturated) shape fill.</li>
     *   <li>{@code surfaceColor} — most-voted NEUTRAL-LIGHT shape fill (a card tone).</li>
     * </ul>
     * Color keys absent from the deck are left out.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> derivePalette(List<Map<String, Object>> slides) {
        Map<String, Integer> bgVotes = new LinkedHashMap<>();
        Map<String, Integer> textVotes = new LinkedHashMap<>();
        Map<String, Integer> fillVotes = new LinkedHashMap<>();
        String titleColor = null;
        long maxFont = 0;

        for (Map<String, Object> slide : slides) {
            // Keys are upper-cased, so #ffffff and #FFFFFF pool their votes. A gradient background
            // votes as its whole CSS string.
            String bg = str(slide.get("background"));
            if (!bg.isBlank()) bgVotes.merge(bg.toUpperCase(), 1, Integer::sum);
            if (!(slide.get("elements") instanceof List<?> els)) continue;
            for (Object o : els) {
                if (!(o instanceof Map<?, ?> el)) continue;
                Map<String, Object> e = (Map<String, Object>) el;
                String type = str(e.get("type"));
                if ("text".equals(type) && e.get("style") instanceof Map<?, ?> st) {
                    String c = str(st.get("color")).toUpperCase();
                    // A text element without a colour contributes neither a vote nor a title
                    // candidate, even at the largest size.
                    if (c.isBlank()) continue;
                    textVotes.merge(c, 1, Integer::sum);
                    long fs = asInt(st.get("fontSize"), 0);
                    // Strictly greater-than, so among equal sizes the first text seen keeps the
                    // title role. fontSize here is the fitted size, not the declared one.
                    if (fs > maxFont) { maxFont = fs; titleColor = c; } // largest run ≈ title
                } else if ("shape".equals(type)) {
                    String f = str(e.get("fill")).toUpperCase();
                    // Only plain #RRGGBB fills vote; fills with an alpha byte (9 chars) and
                    // gradient strings are ignored.
                    if (f.length() == 7) fillVotes.merge(f, 1, Integer::sum);
                }
            }
        }

        Map<String, Object> palette = new LinkedHashMap<>();
        // On a vote tie, max keeps the earliest-inserted key, so the colour seen first in slide
        // order wins.
        String bg = topKey(bgVotes).orElse("#FFFFFF");
        palette.put("background", bg);

        String bodyColor = topKey(textVotes).orElse(null);
        // Only trust the "largest run" as the title when it reads against the
        // background; otherwise adopt the body color.
        if (titleColor != null && !hasContrast(titleColor, bg)) titleColor = bodyColor;
        if (titleColor != null) palette.put("titleColor", titleColor);
        if (bodyColor != null) palette.put("bodyColor", bodyColor);

        // Accent and surface are picked from disjoint sets: vivid needs a channel spread of 48 or
        // more, while neutral-light needs a spread below 32 and a top channel of at least 200.
        fillVotes.entrySet().stream()
                .filter(en -> isVivid(en.getKey()))
                .max(Map.Entry.comparingByValue())
                .ifPresent(en -> palette.put("accentColor", en.getKey()));
        fillVotes.entrySet().stream()
                .filter(en -> isNeutralLight(en.getKey()))
                .max(Map.Entry.comparingByValue())
                .ifPresent(en -> palette.put("surfaceColor", en.getKey()));
        return palette;
    }

    private static Optional<String> topKey(Map<String, Integer> votes) {
        return votes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey);
    }

    private static String str(Object v) { return v == null ? "" : String.valueOf(v); }

    private static int asInt(Object v, int def) {
        // A Double font size is truncated toward zero, not rounded.
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(v)); } catch (Exception e) { return def; }
    }

    /** True when {@code fg} and {@code bg} differ enough in luma to be legible together. */
    static boolean hasContrast(String fg, String bg) {
        int[] a = rgbOf(fg), b = rgbOf(bg);
        // A gradient or alpha-bearing colour is not 7-char hex, so it always passes.
        if (a == null || b == null) return true; // no colour to compare → assume fine
        double la = 0.299 * a[0] + 0.587 * a[1] + 0.114 * a[2];
        double lb = 0.299 * b[0] + 0.587 * b[1] + 0.114 * b[2];
        // Rec. 601 luma; a gap of at least 96 out of 255 counts as legible. Black on white gives
        // 255.
        return Math.abs(la - lb) >= 96;
    }

    /** A vivid (saturated) fill → candidate accent. Grey/white/black are rejected
     *  by the chroma gate. */
    private static boolean isVivid(String hex) {
        int[] rgb = rgbOf(hex);
        if (rgb == null) return false;
        int max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        int min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        // Chroma = max − min channel. #3366CC has a spread of 153 and is vivid; #808080 has 0 and
        // is not.
        return (max - min) >= 48;
    }

    /** A neutral-light fill (light + near-grey) → candidate surface/card tone. */
    private static boolean isNeutralLight(String hex) {
        int[] rgb = rgbOf(hex);
        if (rgb == null) return false;
        int max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        int min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        // #F5F5F5 qualifies (spread 0, max 245); #D0D8E8 does not (spread 24, but max 232 ≥ 200,
        // so it does qualify); #B0B0B0 fails on max.
        return (max - min) < 32 && max >= 200;
    }

    private static int[] rgbOf(String hex) {
        // Only #RRGGBB is accepted; 3-digit and 8-digit forms return null.
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#') return null;
        try {
            return new int[] { Integer.parseInt(hex.substring(1, 3), 16),
                               Integer.parseInt(hex.substring(3, 5), 16),
                               Integer.parseInt(hex.substring(5, 7), 16) };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convert one pptx shape to zero-or-more elements, appended to {@code out}.
     * Returns the number of elements produced (0 = unsupported shape). A text-bearing
     * auto-shape emits a {@code type:'shape'} background under its {@code type:'text'}
     * element; a picture emits one image; a group recurses. {@code z} is the next
     * free z so child elements stay stacked in document order.
     */
    private int convertShape(String projectId, String slideId, XSLFShape shape,
                             Rectangle2D a, double pageW, double pageH, double targetW,
                             int z, List<Map<String, Object>> out) {
        if (shape instanceof XSLFGroupShape group) {
            // Map each child's box from the group's child coordinate space
            // (chOff/chExt) into the group's anchor; a null interior keeps the
            // child's own anchor.
            Rectangle2D interior = safeInteriorAnchor(group);
            int produced = 0;
            for (XSLFShape child : group.getShapes()) {
                Rectangle2D ca = child.getAnchor();
                if (ca == null || ca.getWidth() <= 0 || ca.getHeight() <= 0) continue;
                // Children are converted with the mapped box, but their own getAnchor is never
                // re-read, so nested groups compose one level at a time.
                Rectangle2D mapped = mapGroupChildToSlide(a, interior, ca);
                // z + produced hands each child the next free z, so a two-element child (shape
                // plus text) pushes its later siblings up by two. produced sums across nested
                // groups.
                produced += convertShape(projectId, slideId, child, mapped,
                        pageW, pageH, targetW, z + produced, out);
            }
            return produced;
        }

        // The element map is built before the type is known; picture and text branches fill in
        // type. A shape that produces nothing discards it.
        Map<String, Object> el = geometry(a, pageW, pageH, z);

        if (shape instanceof XSLFPictureShape pic) {
            // Pictures cannot be stored without a workspace, so they count as skipped.
            if (workspaceService == null) return 0;
            // Falls back to the SVG image when no regular picture data is readable.
            XSLFPictureData pd = safePictureData(pic);
            // Picture data of zero length is not rejected here, unlike the background path.
            if (pd == null) return 0;
            try {
                byte[] data = pd.getData();
                String rel = saveImportedAsset(projectId, data, pictureExt(pd.getContentType()));
                el.put("type", "image");
                el.put("imagePath", rel);
                // Rounded clip geometry / card shadow → imageTreatment; none → no key.
                String treatment = readImageTreatment(pic);
                if (treatment != null) el.put("imageTreatment", treatment);
                out.add(el);
                return 1;
            } catch (Exception e) {
                log.warn("[AIGC] import picture failed, skip: {}", e.getMessage());
                return 0;
            }
        }

        if (shape instanceof XSLFTextShape ts) {
            String text = ts.getText();
            boolean hasText = text != null && !text.isBlank();

            // Background graphic first (z), text on top.
            Map<String, Object> shapeEl = null;
            if (shape instanceof XSLFAutoShape as) {
                String gradientFill = readGradientFill(as);
                // When the gradient is present the solid colour is not read, so the gradient
                // string alone fills the shape.
                Color fill = (gradientFill != null) ? null : safeFillColor(as);
                Color line = safeLineColor(as);
                // Only emit a shape for a real graphic: a fill, an outline, or a
                // text-less primitive. A plain text box gets no shape element.
                if (gradientFill != null || fill != null || line != null || !hasText) {
                    shapeEl = geometry(a, pageW, pageH, z);
                    shapeEl.put("type", "shape");
                    String kind = shapeKindOf(as);
                    shapeEl.put("shapeKind", kind);
                    // A gradient fill rides the {@code fill} string as a CSS gradient.
                    if (gradientFill != null) shapeEl.put("fill", gradientFill);
                    else if (fill != null) shapeEl.put("fill", toHex(fill));
                    if (line != null) shapeEl.put("stroke", toHex(line));
                    // Corner radius from the a:avLst adj guide, with the shape's span
                    // scaled by target/source page width.
                    if ("roundRect".equals(kind)) {
                        // The corner radius is converted to the same target-page units as the font
                        // sizes.
                        double normalize = pageW > 0 ? (targetW / pageW) : 1;
                        double cr = readCornerRadiusPx(as, a, normalize);
                        // A radius of 0 is still emitted; only -1 (nothing readable) leaves the
                        // key out.
                        if (cr >= 0) shapeEl.put("cornerRadius", Math.round(cr));
                    }
                    // Only the exact card-shadow tuple counts as {@code shadow}.
                    if (SlideExportService.canCardShadow(kind)
                            && hasOurCardShadow(spPrOf(as))) {
                        shapeEl.put("shadow", true);
                    }
                    // Flips, line markers and arrow orientation.
                    applyShapeExtras(as, kind, shapeEl);
                }
            }

            if (hasText) {
                el.put("type", "text");
                el.put("text", text);
                el.put("style", extractTextStyle(ts, text, a, pageW, targetW));
                if (shapeEl != null) {
                    // Shape and text share one geometry box; the shape takes z and the text z + 1,
                    // which is why this branch reports 2.
                    shapeEl.put("z", z);
                    el.put("z", z + 1);
                    out.add(shapeEl); // background graphic under the text
                    out.add(el);
                    return 2;
                }
                out.add(el);
                return 1;
            }
            if (shapeEl != null) { out.add(shapeEl); return 1; }
        }

        return 0; // unsupported (table/chart/ole) — caller counts as a skip
    }

    /** Project a group child's anchor from the group's child space into the slide
     *  frame. When {@code interior} (chOff/chExt) is unknown/degenerate, fall back
     *  to the child's own anchor rather than divide by zero. */
    private static Rectangle2D mapGroupChildToSlide(Rectangle2D groupAnchor,
                                                    Rectangle2D interior, Rectangle2D child) {
        // A zero-width or zero-height interior would divide by zero, so the raw child anchor is
        // used unscaled.
        if (interior == null || interior.getWidth() <= 0 || interior.getHeight() <= 0) {
            return child;
        }
        // Scale factors from child space to the group box. A group at 100,100 sized 200×100 with
        // chOff 0,0 and chExt 400×200 gives sx = sy = 0.5, so a child at 200,0 sized 100×100 lands
        // at 200,100 sized 50×50.
        double sx = groupAnchor.getWidth() / interior.getWidth();
        double sy = groupAnchor.getHeight() / interior.getHeight();
        return new Rectangle2D.Double(
                groupAnchor.getX() + (child.getX() - interior.getX()) * sx,
                groupAnchor.getY() + (child.getY() - interior.getY()) * sy,
                child.getWidth() * sx,
                child.getHeight() * sy);
    }

    /** Best-effort interior (chOff/chExt) anchor; null on any access failure. */
    private static Rectangle2D safeInteriorAnchor(XSLFGroupShape group) {
        try {
            return group.getInteriorAnchor();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** Common geometry fields shared by every emitted element. */
    private static Map<String, Object> geometry(Rectangle2D a, double pageW, double pageH, int z) {
        Map<String, Object> el = new LinkedHashMap<>();
        el.put("id", "el-" + shortId());
        // pageW and pageH are checked positive by the caller, so these divisions are finite.
        el.put("x", clamp01(a.getX() / pageW));
        el.put("y", clamp01(a.getY() / pageH));
        el.put("w", clamp01(a.getWidth() / pageW));
        el.put("h", clamp01(a.getHeight() / pageH));
        el.put("z", z);
        return el;
    }

    /** Map the POI {@link ShapeType} to a {@code shapeKind}. Anything not in this
     *  set collapses to {@code rect}. */
    private static String shapeKindOf(XSLFAutoShape as) {
        ShapeType t = as.getShapeType();
        // A null type maps through the empty string to rect.
        return switch (t == null ? "" : t.name()) {
            case "ELLIPSE" -> "ellipse";
            case "ROUND_RECT", "ROUND_1_RECT", "ROUND_2_SAME_RECT",
                 "ROUND_2_DIAG_RECT" -> "roundRect";
            case "LINE", "STRAIGHT_CONNECTOR_1" -> "line";
            case "RIGHT_ARROW", "LEFT_ARROW", "UP_ARROW", "DOWN_ARROW" -> "arrow";
            case "TRIANGLE", "ISOSCELES_TRIANGLE" -> "triangle";
            case "DIAMOND" -> "diamond";
            case "CHEVRON", "HOME_PLATE" -> "chevron";
            default -> "rect";
        };
    }

    /** Recognise the exported card shadow: an outer shadow with blur 203200 EMU
     *  (16pt), dist 76200 EMU (6pt) and dir 5400000 (90°). */
    private static boolean hasOurCardShadow(org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPr) {
        try {
            if (spPr == null || !spPr.isSetEffectLst()) return false;
            var shdw = spPr.getEffectLst().getOuterShdw();
            // All three values must match exactly; any other blur, distance or direction reads as
            // no card shadow.
            return shdw != null
                    && shdw.getBlurRad() == 203200L
                    && shdw.getDist() == 76200L
                    && shdw.getDir() == 5400000;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    private static org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPrOf(XSLFAutoShape as) {
        try {
            if (as.getXmlObject() instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTShape ct) {
                return ct.getSpPr();
            }
        } catch (Exception | LinkageError ignored) { /* fall through */ }
        return null;
    }

    private static org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPrOf(XSLFPictureShape pic) {
        try {
            if (pic.getXmlObject() instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTPicture ctPic) {
                return ctPic.getSpPr();
            }
        } catch (Exception | LinkageError ignored) { /* fall through */ }
        return null;
    }

    /**
     * Image treatment from the picture's framing: a roundRect clip with the card
     * shadow → 'card'; a roundRect clip alone → 'rounded'; anything else → null.
     */
    private static String readImageTreatment(XSLFPictureShape pic) {
        org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPr = spPrOf(pic);
        if (spPr == null || !spPr.isSetPrstGeom()) return null;
        try {
            String prst = spPr.getPrstGeom().getPrst() == null
                    ? "" : spPr.getPrstGeom().getPrst().toString();
            if (!"roundRect".equals(prst)) return null;
            // A card needs both the roundRect clip and the exact shadow; a shadow without the clip
            // yields null.
            return hasOurCardShadow(spPr) ? "card" : "rounded";
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Geometry-specific extras beyond the shared fields: flips, line markers and
     * arrow orientation. Each read is guarded so a failure only drops that key.
     */
    private static void applyShapeExtras(XSLFAutoShape as, String kind,
                                         Map<String, Object> shapeEl) {
        try { if (as.getFlipHorizontal()) shapeEl.put("flipH", true); } catch (Exception | LinkageError ignored) {}
        try { if (as.getFlipVertical()) shapeEl.put("flipV", true); } catch (Exception | LinkageError ignored) {}
        if ("line".equals(kind)) {
            String head = capOf(safeHeadDecoration(as));
            String tail = capOf(safeTailDecoration(as));
            if (head != null) shapeEl.put("lineHead", head);
            if (tail != null) shapeEl.put("lineTail", tail);
        } else if ("arrow".equals(kind)) {
            // Arrow kinds other than left, up and down, including RIGHT_ARROW, resolve to right.
            shapeEl.put("arrowDir", switch (as.getShapeType() == null
                    ? "" : as.getShapeType().name()) {
                case "LEFT_ARROW" -> "left";
                case "UP_ARROW" -> "up";
                case "DOWN_ARROW" -> "down";
                default -> "right";
            });
        }
    }

    // Each probe returns null on absence and on any Exception or LinkageError.
    private static org.apache.poi.sl.usermodel.LineDecoration.DecorationShape safeHeadDecoration(XSLFAutoShape as) {
        try { return as.getLineHeadDecoration(); } catch (Exception | LinkageError e) { return null; }
    }

    private static org.apache.poi.sl.usermodel.LineDecoration.DecorationShape safeTailDecoration(XSLFAutoShape as) {
        try { return as.getLineTailDecoration(); } catch (Exception | LinkageError e) { return null; }
    }

    // Map a POI line-end marker to its name; NONE → no marker.
    private static String capOf(org.apache.poi.sl.usermodel.LineDecoration.DecorationShape d) {
        if (d == null) return null;
        return switch (d) {
            case TRIANGLE -> "triangle";
            case ARROW -> "arrow";
            case STEALTH -> "stealth";
            case DIAMOND -> "diamond";
            case OVAL -> "oval";
            // NONE maps to null, so no marker key is written for it.
            case NONE -> null;
        };
    }

    private static Color safeFillColor(XSLFAutoShape as) {
        try {
            Color c = as.getFillColor();
            // Skip a fully-transparent fill so we never store `fill:'#RRGGBB00'`.
            return (c != null && c.getAlpha() == 0) ? null : c;
        } catch (Exception | LinkageError e) { // resolving the fill can throw on odd shapes
            return null;
        }
    }

    /** The shape's outline colour, or {@code null} for an unstyled/none/fully
     *  transparent outline. A partial line alpha is carried in the colour's alpha. */
    private static Color safeLineColor(XSLFAutoShape as) {
        Color c;
        try {
            c = as.getLineColor();
        } catch (Exception | LinkageError e) { return null; }
        if (c == null) return null;
        // The alpha is read from raw XML, because the colour returned by getLineColor is used for
        // its RGB only.
        int a = lineAlphaVal(as); // 0–100000, or -1 absent
        if (a < 0 || a >= 100000) return c;       // no or full alpha — plain colour
        if (a == 0) return null;                  // invisible line — drop the stroke
        // Percent alpha is rescaled to 0–255: 50000 (50%) gives 50000 × 255 / 100000 = 127.5,
        // which rounds to 128.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.round(a * 255f / 100000f));
    }

    /** The alpha (in thousandths of a percent) of the a:ln solidFill's first alpha
     *  child, or -1 when the line fill carries none. */
    private static int lineAlphaVal(XSLFAutoShape as) {
        try {
            if (!(as.getXmlObject() instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTShape ct)) return -1;
            org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPr = ct.getSpPr();
            if (spPr == null || !spPr.isSetLn()) return -1;
            org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties ln = spPr.getLn();
            if (!ln.isSetSolidFill()) return -1;
            org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties sf = ln.getSolidFill();
            java.util.List<org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveFixedPercentage> alphas =
                    sf.isSetSrgbClr() ? sf.getSrgbClr().getAlphaList()
                            : sf.isSetSchemeClr() ? sf.getSchemeClr().getAlphaList() : null;
            if (alphas == null || alphas.isEmpty()) return -1;
            Object v = alphas.get(0).getVal();
            if (v instanceof Number n) return n.intValue();
            String s = String.valueOf(v).trim();
            // The alpha may arrive as a number or as a percent string. "50%" becomes 50000 and a
            // bare "50000" stays 50000.
            return s.endsWith("%")
                    ? (int) Math.round(Double.parseDouble(s.substring(0, s.length() - 1)) * 1000)
                    : (int) Math.round(Double.parseDouble(s));
        } catch (Exception | LinkageError e) {
            return -1; // any access error → alpha unknown → plain colour
        }
    }

    /** Picture data, falling back to the SVG image; null when neither is readable. */
    private static XSLFPictureData safePictureData(XSLFPictureShape pic) {
        try {
            XSLFPictureData d = pic.getPictureData();
            if (d != null) return d;
        } catch (Exception | LinkageError ignored) { /* fall through */ }
        try {
            return pic.getSvgImage();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    // ===== text style mapping =================================================

    /** Map a text shape's first non-blank run + its paragraph onto the style vocab. */
    private static Map<String, Object> extractTextStyle(XSLFTextShape ts, String text, Rectangle2D anchor,
                                                        double pageW, double targetW) {
        Map<String, Object> style = new LinkedHashMap<>();
        // Source points are scaled by the same page-width ratio as geometry.
        double normalize = pageW > 0 ? (targetW / pageW) : 1;
        double lineSpacing = 1.2;

        // Skip blank runs: the first run with visible text drives the style.
        XSLFTextRun r0 = null;
        XSLFTextParagraph styledPara = null; // the paragraph that owns r0
        for (XSLFTextParagraph p : ts.getTextParagraphs()) {
            // When every run is blank, the first paragraph still provides spacing and align.
            if (styledPara == null) styledPara = p; // fallback: first paragraph
            for (XSLFTextRun r : p.getTextRuns()) {
                String raw = r.getRawText();
                if (raw == null || raw.isBlank()) continue;
                r0 = r; styledPara = p; break;
            }
            if (r0 != null) break;
        }
        // The default of 18 is used unscaled, whereas a declared size is multiplied by normalize.
        long declared = 18; // default when the run declares no size
        if (r0 != null) {
            Double size = r0.getFontSize();
            // Ignore non-positive sizes.
            if (size != null && size > 0) declared = Math.round(size * normalize);
            org.apache.poi.sl.usermodel.PaintStyle paint = r0.getFontColor();
            if (paint instanceof org.apache.poi.sl.usermodel.PaintStyle.SolidPaint sp
                    && sp.getSolidColor() != null && sp.getSolidColor().getColor() != null) {
                style.put("color", toHex(sp.getSolidColor().getColor()));
            }
            // Gradient text fill (a:gradFill on the run) as a CSS gradient string.
            String runGrad = readRunGradient(r0);
            if (runGrad != null) style.put("gradient", runGrad);
            if (r0.isBold()) style.put("bold", true);
            if (r0.isItalic()) style.put("italic", true);
            if (r0.isUnderlined()) style.put("underline", true);
            String fam = r0.getFontFamily();
            if (fam != null && !fam.isBlank()) style.put("fontFamily", fam);
        }
        if (styledPara != null) {
            // lnSpc <a:spcPct val|100> → lineSpacing factor (POI returns the % value).
            Double ls = styledPara.getLineSpacing();
            // A positive value is a percentage: 150 gives 1.5. A negative value is fixed points;
            // -24 with declared 20 and normalize 1 gives 1.2.
            if (ls != null && ls > 0) lineSpacing = clampSpacing(ls / 100.0);
            else if (ls != null && ls < 0 && declared > 0) {
                // Fixed leading in points → factor against the run's declared size.
                lineSpacing = clampSpacing(-ls * normalize / declared);
            }
            // align is written whenever any paragraph exists, defaulting to "left".
            style.put("align", dominantAlign(ts));
        }
        // Vertical align is a body property — read it off the shape.
        String va = verticalAlignOf(ts);
        if (va != null) style.put("verticalAlign", va);

        // Shrink a declared size whose text overflows its box.
        long fitted = fitFontSize(text, (anchor.getWidth() * normalize),
                (anchor.getHeight() * normalize), declared, lineSpacing);
        style.put("fontSize", fitted);
        style.put("lineSpacing", lineSpacing);
        return style;
    }

    /** Map the body-property anchor: middle → "middle", bottom → "bottom", else
     *  null (top, the renderer default). */
    private static String verticalAlignOf(XSLFTextShape ts) {
        try {
            org.apache.poi.sl.usermodel.VerticalAlignment va = ts.getVerticalAlignment();
            if (va == org.apache.poi.sl.usermodel.VerticalAlignment.MIDDLE) return "middle";
            if (va == org.apache.poi.sl.usermodel.VerticalAlignment.BOTTOM) return "bottom";
            return null;
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    private static double clampSpacing(double v) {
        // Keep a usable range: no degenerate leading and no runaway factor.
        return Math.max(0.9, Math.min(2.5, v));
    }

    /** The horizontal align shared by the most non-blank paragraphs. */
    private static String dominantAlign(XSLFTextShape ts) {
        Map<String, Integer> votes = new LinkedHashMap<>();
        for (XSLFTextParagraph p : ts.getTextParagraphs()) {
            String raw = p.getText();
            if (raw == null || raw.isBlank()) continue;
            org.apache.poi.sl.usermodel.TextParagraph.TextAlign a = p.getTextAlign();
            // JUSTIFY, DIST and any other alignment count as left.
            String key = (a == org.apache.poi.sl.usermodel.TextParagraph.TextAlign.CENTER) ? "center"
                    : (a == org.apache.poi.sl.usermodel.TextParagraph.TextAlign.RIGHT) ? "right" : "left";
            votes.merge(key, 1, Integer::sum);
        }
        // On a tie, the alignment first seen in paragraph order wins; with no non-blank paragraph
        // the result is "left".
        return topKey(votes).orElse("left");
    }

    /** Cap {@code declared} so the wrapped text fits its box, estimating the text
     *  area with a CJK glyph ≈1.0 em and a Latin glyph ≈0.55 em. Shrinks only when
     *  the text overflows, never below 9. Box and result are in target units. */
    static long fitFontSize(String text, double boxWpt, double boxHpt,
                            long declared, double lineSpacing) {
        if (text == null || text.isBlank() || boxWpt <= 0 || boxHpt <= 0) return declared;
        double units = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') continue;
            // Everything from U+2E80 upward counts as full width, including non-CJK symbols in
            // that range. Line breaks contribute nothing.
            units += (c >= 0x2E80) ? 1.0 : 0.55; // CJK vs Latin width (em units)
        }
        if (units <= 0) return declared;
        // Estimated square-em area: the box area divided by the text's em count, padded by line
        // spacing (floored at 1.0) and a 0.95 fill factor, then square-rooted and scaled by 1.15.
        // For a 400×100 box, 20 Latin chars (11 em) and spacing 1.2: sqrt(40000 / 12.54) ≈ 56.5,
        // times 1.15 ≈ 64.9, floored to 64. A declared 18 is below that and stays 18.
        long fit = (long) Math.floor(1.15 * Math.sqrt(
                boxWpt * boxHpt / (0.95 * Math.max(1.0, lineSpacing) * units)));
        // The result never exceeds the declared size and never drops below 9, so a 9 can exceed
        // the fitted estimate for very long text.
        return Math.max(9, Math.min(declared, fit));
    }

    // ===== notes ==============================================================

    private static String extractNotes(XMLSlideShow ppt, XSLFSlide slide) {
        XSLFNotes notes = slide.getNotes();
        if (notes == null) return null;
        StringBuilder sb = new StringBuilder();
        for (XSLFTextShape ph : notes.getPlaceholders()) {
            // Multiple body placeholders are concatenated with no separator.
            if (ph.getTextType() == Placeholder.BODY) sb.append(ph.getText());
        }
        return sb.toString();
    }

    // ===== misc ===============================================================

    private static String shortId() {
        // The first 10 hex chars of a random UUID (40 bits); ids are not checked for collisions.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /**
     * Geometry outside the page is pinned to its edge; a box extending past the page keeps its
     * clamped width independently of x.
     */
    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static String toHex(Color c) {
        // Colour components always print as two upper-case hex digits.
        String base = String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
        // Carry an alpha channel when translucent; an opaque colour stays plain #RRGGBB.
        return (c.getAlpha() < 255)
                ? base + String.format("%02X", c.getAlpha()) : base;
    }

    // ===== gradient fills =====================================================
    //
    // A gradient rides one opaque-hex + percent-stop CSS string. Detection reads
    // the raw a:gradFill XML.

    /** {@code <a:gradFill>} of a shape's spPr as a CSS gradient string, or null
     *  (no gradient, or an unsupported form → caller falls back to solid). */
    private static String readGradientFill(XSLFAutoShape as) {
        try {
            if (!(as.getXmlObject() instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTShape ct)) return null;
            org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPr = ct.getSpPr();
            if (spPr == null || !spPr.isSetGradFill()) return null;
            return gradientToCss(spPr.getGradFill());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** {@code <a:gradFill>} of a text run's rPr as a CSS gradient string, or null. */
    private static String readRunGradient(XSLFTextRun r) {
        try {
            if (!(r.getXmlObject() instanceof org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun ctr)
                    || !ctr.isSetRPr()) return null;
            org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties rPr = ctr.getRPr();
            if (!rPr.isSetGradFill()) return null;
            return gradientToCss(rPr.getGradFill());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Render a DrawingML {@code a:gradFill} as a CSS gradient: {@code a:path}
     * presence → radial, otherwise linear from {@code a:lin ang} (60000ths of a
     * degree, default 90deg). Returns null for anything not expressible
     * (non-sRGB stops, fewer than two stops, …).
     */
    private static String gradientToCss(
            org.openxmlformats.schemas.drawingml.x2006.main.CTGradientFillProperties g) {
        try {
            if (g == null) return null;
            org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStopList gsLst = g.getGsLst();
            if (gsLst == null) return null;
            org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop[] gsArr = gsLst.getGsArray();
            if (gsArr.length < 2) return null;
            StringBuilder stops = new StringBuilder();
            for (org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop gs : gsArr) {
                org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor c = gs.getSrgbClr();
                // One unresolvable stop voids the whole gradient, so the caller falls back to the
                // solid fill or to none.
                if (c == null) return null; // scheme/system colours can't resolve here
                byte[] rgb = c.getVal();
                if (rgb == null || rgb.length < 3) return null;
                // Stop positions are in thousandths of a percent, so 52000 becomes 52%. A missing
                // or unparsable pos reads as 0.
                double pos = toDouble(gs.getPos()) / 1000.0; // 1/1000 % → percent
                if (stops.length() > 0) stops.append(", ");
                stops.append(hexFromRgbAlpha(rgb, c)).append(' ').append(fmtNum(pos)).append('%');
            }
            // Any a:path (circle, rect or shape) becomes a centred circle; the path type and
            // fill-to-rect are not read.
            if (g.isSetPath()) {
                return "radial-gradient(circle at center, " + stops + ")";
            }
            // DrawingML angles run clockwise from pointing right, in 60000ths of a degree. CSS
            // 0deg points up, so 90 is added. ang 0 gives 90deg (left to right), and 5400000 (90°)
            // gives 180deg (top to bottom). With no a:lin, 90deg is used.
            double ang = g.isSetLin() ? (g.getLin().getAng() / 60000.0 + 90.0) % 360.0 : 90.0;
            // Normalises into [0, 360) even when the source angle is negative.
            ang = ((ang % 360) + 360) % 360; // CSS linear-gradient 0deg = to-top
            return "linear-gradient(" + fmtNum(ang) + "deg, " + stops + ")";
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Resolve the first {@code a:prstGeom/a:avLst/a:gd name="adj"} guide with a
     * {@code "val N"} formula to a corner radius of
     * {@code min(w,h) × normalize × N/100000}. Returns -1 when there is no such
     * guide, its formula is not {@code "val N"}, or on access failure.
     */
    private static double readCornerRadiusPx(XSLFAutoShape as, Rectangle2D a, double normalize) {
        try {
            if (!(as.getXmlObject() instanceof org.openxmlformats.schemas.presentationml.x2006.main.CTShape ct)) return -1;
            org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties spPr = ct.getSpPr();
            if (spPr == null || !spPr.isSetPrstGeom()) return -1;
            org.openxmlformats.schemas.drawingml.x2006.main.CTPresetGeometry2D geom = spPr.getPrstGeom();
            if (!geom.isSetAvLst()) return -1;
            for (org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide gd : geom.getAvLst().getGdList()) {
                if (!"adj".equals(gd.getName())) continue;
                String fmla = gd.getFmla();
                // Only the first adj guide is considered. A non-"val" formula stops the search
                // with -1 rather than trying later guides.
                if (fmla == null || !fmla.startsWith("val ")) return -1;
                double adj = Double.parseDouble(fmla.substring(4).trim());
                // Radius = shorter side × normalize × adj/100000. A 200×100 shape with adj 16667
                // and normalize 1 gives 100 × 0.16667 ≈ 16.7, which the caller rounds to 17.
                double srcMinSide = Math.min(a.getWidth(), a.getHeight()) * normalize;
                // A negative adj is clamped to a radius of 0.
                return Math.max(0, srcMinSide * (adj / 100000.0));
            }
            return -1;
        } catch (Exception | LinkageError e) {
            return -1;
        }
    }

    private static double toDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? 0 : Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return 0; }
    }

    // Hex of a gradient stop; the first a:alpha child (in 1/100000) below full
    // opacity is appended as an alpha byte.
    private static String hexFromRgbAlpha(byte[] rgb,
            org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor c) {
        String base = String.format("#%02X%02X%02X", rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
        java.util.List<org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveFixedPercentage> alphas =
                c.getAlphaList();
        if (alphas != null && !alphas.isEmpty()) {
            // a:alpha is in 1/100000, so 50000 gives 0.5, then 128, written as "80". Full opacity
            // (100000) adds no byte.
            double a = toDouble(alphas.get(0).getVal()) / 100000.0;
            // Values above 100000 count as opaque; negative values are clamped to 00.
            if (a < 1.0) {
                return base + String.format("%02X", (int) Math.round(Math.max(0, Math.min(1, a)) * 255));
            }
        }
        return base;
    }

    private static String fmtNum(double v) {
        // Rounding to one decimal: 33.333 becomes "33.3", and 52.0 prints as "52" with no trailing
        // ".0".
        double r = Math.round(v * 10.0) / 10.0;   // one decimal is plenty for CSS
        return (r == Math.floor(r)) ? String.valueOf((long) r) : String.valueOf(r);
    }

}

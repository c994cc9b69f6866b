/*
 * Rebuilds a PDF's text layer as Markdown using fixed layout rules. PDFBox reports positioned
 * character runs page by page; each run is split into cells at wide horizontal gaps, and runs
 * sharing a baseline are merged into visual lines. Close cells are then re-merged unless nearby
 * lines show the same column boundary. A character-weighted font-size histogram picks the body
 * size and up to three larger heading sizes. A single pass then emits headings, checkbox lists,
 * GFM tables and joined paragraphs, and image XObjects are exported as PNG through a callback and
 * linked at the end.
 */
package com.mivelor.server.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * 把 PDF 重排成可读 Markdown。
 *
 * <p>抽取规则（零 LLM）：
 * <ul>
 *   <li>按页 + 基线 Y 把 writeString 块归并成「行」，行内按 X 间距拆成单元。</li>
 *   <li>表格：连续两行及以上左边距对齐、首行有 ≥2 个单元 → GFM 表格（首行当表头）。</li>
 *   <li>标题：字号显著大于正文的行当标题，层级按字号从大到小映射 #/##/###；较短的独立行也可作 ## 标题。</li>
 *   <li>列表：行首 □ ☐ ☑ ■ 或 [ ] [x] [X] 渲染为 GFM checkbox。</li>
 *   <li>图片：图片 XObject 导出成 PNG，追加在文末。</li>
 * </ul>
 */
public final class PdfMarkdownExtractor {

    /**
     * PDF 没有可提取的文字层（如扫描件）时抛出。
     */
    public static final class NoTextLayerException extends RuntimeException {
        public NoTextLayerException(String message) {
            super(message);
        }
    }

    private PdfMarkdownExtractor() {}

    /** 抽取结果：md 正文 + 识别到的标题清单 + 抽出的图片相对路径清单 + 警告。 */
    public record PdfMdExtraction(String markdown, List<String> headings, List<String> images,
                                  java.util.List<String> warnings) {}

    /** 图片落盘回调：把 PNG bytes 写到给定的相对路径。 */
    @FunctionalInterface
    public interface ImageWriter {
        /**
         * Called once per kept image with a path of the form prefix/p<page>-<index>.png; an
         * exception thrown here is caught per image and recorded as a warning instead of aborting
         * extraction.
         */
        void write(String relPath, byte[] pngBytes) throws java.io.IOException;
    }

    // 小图标/装饰图过滤门槛：PNG bytes 低于此值的图片不抽取
    static final int MIN_IMAGE_BYTES = 8 * 1024;

    // 标题字号阈值：行最大字号 ≥ 正文字号 × 此值 才算标题（从严）
    static final double HEADING_MIN_RATIO = 1.12;

    // 标题层级上限：最多取三档标题字号，映射到 # ~ ###
    private static final int MAX_HEADING_LEVEL = 3;

    // 单元内相邻字符的 X 间距软阈值（× 字号）：超过即拆成新单元
    private static final double COL_GAP_RATIO = 0.8;

    // 列对齐容差（× 字号）：行首 X 与列 X 相差不超过此值即视为同列，吸收字距抖动
    private static final double COL_ALIGN_TOLERANCE_RATIO = 0.45;

    // 写满判定：行尾 X ≥ 右边界 × 此值即视为写满，下一行作续行拼接
    private static final double RIGHT_FILL_RATIO = 0.85;

    // 结构标题：行前间隙 ≥ 行距中位数 × 此值
    private static final double HEADING_GAP_RATIO = 1.20;

    // 结构标题的最大字数
    private static final int HEADING_MAX_CHARS = 30;

    // 同一视觉行内按基线 Y 归并的容差（pt）
    private static final float LINE_Y_TOLERANCE = 2f;

    // 相邻行在同一 X 重复出现列边界的判定容差（pt）
    private static final float COLUMN_EVIDENCE_X_TOLERANCE = 1f;

    /**
     * 抽取 PDF 的文本层并重建为 md。无文本层抛 NoTextLayerException。
     *
     * @param pdfFile     PDF 文件路径
     * @param assetsRel   图片相对目录前缀（为 null 时不抽图）
     * @param imageWriter 图片落盘回调（为 null 时不抽图）
     */
    public static PdfMdExtraction extract(Path pdfFile, String assetsRel, ImageWriter imageWriter) throws IOException {
        // Delegates with page markers turned off.
        return extract(pdfFile, assetsRel, imageWriter, false);
    }

    /**
     * @param pageAnchors true 时在每页起首输出 PAGE 标记
     */
    public static PdfMdExtraction extract(Path pdfFile, String assetsRel, ImageWriter imageWriter, boolean pageAnchors)
            throws IOException {
        // Text collection and image export both run inside this block because the document is
        // closed when it exits.
        try (PDDocument doc = Loader.loadPDF(pdfFile.toFile())) {
            java.util.List<VisualLine> lines = collectVisualLines(doc);
            // writeString already drops blank runs, so this normally fires only when no run
            // produced any cell at all.
            if (lines.isEmpty() || lines.stream().allMatch(l -> l.text().isBlank())) {
                throw new NoTextLayerException("该 PDF 没有可提取的文本层（可能是扫描件）");
            }
            // 正文字号 = 累计字符数最多的字号（按 0.5pt 取整）
            java.util.Map<Float, Integer> histogram = new java.util.TreeMap<>();
            for (VisualLine l : lines) {
                if (l.text().isBlank() || l.maxFontSize() <= 0) continue;
                // Each line counts under its largest size, weighted by its character count, so
                // long body paragraphs outweigh short large lines. Example: 10.3pt rounds as
                // round(20.6)=21 → 10.5.
                histogram.merge(Math.round(l.maxFontSize() * 2f) / 2f, l.text().length(), Integer::sum);
            }
            // Stream.max keeps the first of equal maxima and the TreeMap iterates in ascending
            // size order, so a tie goes to the smaller size; 0 disables size-based headings.
            float bodySize = histogram.entrySet().stream().max(java.util.Map.Entry.comparingByValue())
                    .map(java.util.Map.Entry::getKey).orElse(0f);
            // 标题字号档位：比正文大 ≥ HEADING_MIN_RATIO 的字号，取最大的几档
            java.util.List<Float> headingSizes = histogram.keySet().stream()
                    .filter(sz -> bodySize > 0 && sz >= bodySize * HEADING_MIN_RATIO)
                    .sorted((a, b) -> Float.compare(b, a))
                    .limit(MAX_HEADING_LEVEL)
                    .sorted()
                    .toList(); // 升序：越靠后字号越大 #号越少

            java.util.List<String> warnings = new java.util.ArrayList<>();
            // When either argument is null no images are exported and the Markdown gets no image
            // links; per-image failures only add warnings.
            java.util.List<String> images = (assetsRel == null || imageWriter == null)
                    ? java.util.List.of() : extractImages(doc, assetsRel, imageWriter, warnings);
            // Filled by rebuildMarkdown in document order with the raw text of both size-based and
            // structural headings.
            java.util.List<String> headings = new java.util.ArrayList<>();
            // Example: body 10 with sizes 11, 12, 14, 18 and 24 present gives a cutoff of 11.2,
            // keeps the three largest (24, 18, 14) and passes [14, 18, 24]; 12 is dropped.
            String md = rebuildMarkdown(lines, bodySize, headingSizes, images, headings, pageAnchors);
            return new PdfMdExtraction(md, headings, images, warnings);
        }
    }

    /** 同一视觉行内的一个单元（按 X 间距拆开）。 */
    private record Cell(String text, float x, float xEnd) {}

    /** 视觉行：同一基线上的单元 + 字号 + 是否粗体 + 所在页。 */
    private record VisualLine(List<Cell> cells, float y, float maxFontSize, boolean bold, int page) {
        /**
         * Always joins cells with a single space, even between CJK characters, unlike
         * joinCellText.
         */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (Cell c : cells) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(c.text());
            }
            return sb.toString();
        }
        /**
         * An empty cell list yields 0, but every line built here has at least one cell because
         * empty blocks are never added.
         */
        float firstX() { return cells.isEmpty() ? 0 : cells.get(0).x(); }
        float xEnd() { return cells.isEmpty() ? 0 : cells.get(cells.size() - 1).xEnd(); }
    }

    // 一次 writeString 回调产生的原始块（单元 + 基线 + 字号）
    private record RawBlock(List<Cell> cells, float y, float maxFontSize, boolean bold, int page) {}

    /**
     * 跑 PDFBox 收集视觉行：覆盖 writeString 拿每块的 TextPosition，按 X 间距拆 Cell；
     * 再把同页同基线（±容差）的块归并成一行。
     */
    private static List<VisualLine> collectVisualLines(PDDocument doc) throws IOException {
        // 第一遍：逐页 writeString 拆出 RawBlock
        List<RawBlock> blocks = new ArrayList<>();
        // A one-element array lets the anonymous stripper read the page number that the loop below
        // updates before each getText call.
        int[] currentPage = {0};

        // The stripper's returned text is discarded; only this override matters, and it appends to
        // blocks as a side effect.
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> textPositions) {
                // Runs that are only whitespace never become blocks, so they cannot create empty
                // lines.
                if (text == null || text.isBlank()) return;
                float maxSize = 0;
                boolean bold = false;
                for (TextPosition tp : textPositions) {
                    float sz = tp.getFontSizeInPt();
                    if (sz > maxSize) maxSize = sz;
                    String fontName = tp.getFont() != null ? tp.getFont().getName() : null;
                    // Font names are matched by substring, and a single such glyph marks the whole
                    // block bold.
                    if (fontName != null && (fontName.toLowerCase().contains("bold")
                            || fontName.toLowerCase().contains("black")
                            || fontName.toLowerCase().contains("heavy"))) {
                        bold = true;
                    }
                }
                if (maxSize <= 0) return;
                // 按 X 间距拆 Cell
                List<Cell> cells = splitCells(textPositions, maxSize);
                if (cells.isEmpty()) return;
                // The block's Y comes from its first glyph. rebuildMarkdown treats a decrease in Y
                // as a page change, so Y grows down the page.
                blocks.add(new RawBlock(cells, textPositions.get(0).getY(), maxSize, bold, currentPage[0]));
            }
        };
        // Position sorting delivers runs top to bottom and left to right. The merge below depends
        // on this because it only compares each block with the last line.
        stripper.setSortByPosition(true);

        // Extracting one page per call ties every block to the right page number; pages are
        // counted from 1.
        for (int p = 1; p <= doc.getNumberOfPages(); p++) {
            currentPage[0] = p;
            stripper.setStartPage(p);
            stripper.setEndPage(p);
            stripper.getText(doc);
        }

        // 第二遍：按 页+基线（±容差）归并成 VisualLine
        List<VisualLine> lines = new ArrayList<>();
        for (RawBlock b : blocks) {
            VisualLine last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // A block joins the last line only if it is on the same page, within 2pt, and not
            // above it. Example: with the last line at y=100, a block at 101.5 merges, but one at
            // 98.5 starts a new line. The merged line keeps the first Y, so drift is bounded by
            // that Y.
            if (last != null && b.page() == last.page()
                    && Math.abs(b.y() - last.y()) <= LINE_Y_TOLERANCE && b.y() >= last.y() - 0.01f) {
                // 同行：合并进去，重新按 X 排序（合并后 X 可能乱序）
                List<Cell> merged = new ArrayList<>(last.cells());
                merged.addAll(b.cells());
                // List.sort is stable, so cells that start at the same X keep their arrival order.
                merged.sort((a, c) -> Float.compare(a.x(), c.x()));
                float maxSize = Math.max(last.maxFontSize(), b.maxFontSize());
                lines.set(lines.size() - 1, new VisualLine(merged, last.y(), maxSize,
                        last.bold() || b.bold(), last.page()));
            } else {
                lines.add(new VisualLine(new ArrayList<>(b.cells()), b.y(), b.maxFontSize(), b.bold(), b.page()));
            }
        }
        // 把间距小的相邻单元合并成一个；前后行在同一 X 重复出现的列边界视为真表格列，不合并。
        List<VisualLine> normalized = new ArrayList<>(lines.size());
        // Column evidence is read from the unmerged lines, so neighbours are compared by their
        // original cell indices.
        for (int i = 0; i < lines.size(); i++) {
            VisualLine line = lines.get(i);
            normalized.add(new VisualLine(coalesceNearbyCells(lines, i), line.y(), line.maxFontSize(),
                    line.bold(), line.page()));
        }
        return normalized;
    }

    /**
     * Returns lists with fewer than two cells unchanged. Otherwise it folds each cell into the
     * running one when the gap is at most 0.8 × the line's max font size and no column boundary is
     * confirmed. Example: at 10pt the threshold is 8pt, so a cell ending at 50 and the next
     * starting at 56 are joined.
     */
    private static List<Cell> coalesceNearbyCells(List<VisualLine> lines, int lineIndex) {
        VisualLine line = lines.get(lineIndex);
        List<Cell> cells = line.cells();
        if (cells.size() < 2) return cells;
        float threshold = (float) (line.maxFontSize() * COL_GAP_RATIO);
        List<Cell> merged = new ArrayList<>();
        Cell current = cells.get(0);
        for (int i = 1; i < cells.size(); i++) {
            Cell next = cells.get(i);
            // i indexes the original cell list, not the merged one, which matches how neighbours
            // are indexed.
            boolean alignedColumn = hasRepeatedColumnBoundary(lines, lineIndex, i);
            if (next.x() - current.xEnd() <= threshold && !alignedColumn) {
                current = new Cell(joinCellText(current.text(), next.text()), current.x(),
                        Math.max(current.xEnd(), next.xEnd()));
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);
        return merged;
    }

    /**
     * 当前行第 cellIndex 个单元的起点，若前后两行内左边距相同的行在同一 X 也有单元起点 → 真表格列，不合并。
     */
    private static boolean hasRepeatedColumnBoundary(List<VisualLine> lines, int lineIndex, int cellIndex) {
        // Checks up to two lines above and below. A neighbour counts only if its left edge and its
        // cell at the same index both lie within 1pt. Example: cells at 72 and 200 are confirmed
        // by a neighbour at 72.5 with its second cell at 200.8.
        VisualLine line = lines.get(lineIndex);
        float firstX = line.firstX();
        float boundaryX = line.cells().get(cellIndex).x();
        int from = Math.max(0, lineIndex - 2);
        int to = Math.min(lines.size() - 1, lineIndex + 2);
        for (int i = from; i <= to; i++) {
            if (i == lineIndex) continue;
            VisualLine other = lines.get(i);
            // Neighbours with too few cells give no evidence either way.
            if (other.cells().size() <= cellIndex) continue;
            if (Math.abs(other.firstX() - firstX) > COLUMN_EVIDENCE_X_TOLERANCE) continue;
            if (Math.abs(other.cells().get(cellIndex).x() - boundaryX) <= COLUMN_EVIDENCE_X_TOLERANCE) return true;
        }
        return false;
    }

    /**
     * 把一次 writeString 收到的字符按 X 间距拆成单元：
     * 与前一字符末端 (x + width) 的间距超过 fontSize × COL_GAP_RATIO 且不是空白 → 开新 Cell。
     */
    private static List<Cell> splitCells(List<TextPosition> tps, float fontSize) {
        List<Cell> cells = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // -1 in cellStart and prevEnd means no glyph has been seen yet.
        float cellStart = -1;
        float prevEnd = -1;
        float threshold = (float) (fontSize * COL_GAP_RATIO);
        for (TextPosition tp : tps) {
            String ch = tp.getUnicode();
            // 跳过空字符与页标记占位符
            if (ch == null || ch.isEmpty()) continue;
            if (ch.charAt(0) == PAGE_MARKER_START || ch.charAt(0) == PAGE_MARKER_END) continue;
            float gap = prevEnd < 0 ? 0 : (tp.getX() - prevEnd);
            // Example: at 12pt the threshold is 9.6pt, so a glyph at x=150 after a previous end of
            // 138 (gap 12) starts a new cell. A whitespace glyph never starts a cell even after a
            // wide gap; it is appended and later stripped.
            if (prevEnd >= 0 && gap > threshold && !ch.isBlank()) {
                // 开新 Cell
                String cellText = cur.toString().strip();
                // A cell that is only whitespace is dropped, but the reset below still runs.
                if (!cellText.isEmpty()) cells.add(new Cell(cellText, cellStart, prevEnd));
                cur.setLength(0);
                cellStart = -1;
            }
            if (cellStart < 0) cellStart = tp.getX();
            cur.append(ch);
            // Whitespace glyphs also advance prevEnd, so the next gap is measured from the end of
            // a trailing space.
            prevEnd = tp.getX() + tp.getWidth();
        }
        String tail = cur.toString().strip();
        // xEnd is the end of the last glyph appended, which may be whitespace that strip removed
        // from the text.
        if (!tail.isEmpty()) cells.add(new Cell(tail, cellStart, prevEnd));
        return cells;
    }

    // ──────────────────── 抽图 ────────────────────

    /**
     * @return 每张抽出图片的相对路径（如 &lt;assetsBase&gt;/p1-1.png）
     */
    private static List<String> extractImages(PDDocument doc, String assetsBase, ImageWriter writer,
                                              List<String> warnings) {
        // Page numbers in the paths count from 1 like the text pages. idx counts only kept images,
        // so file numbers on a page have no gaps.
        List<String> images = new ArrayList<>();
        try {
            for (int p = 0; p < doc.getNumberOfPages(); p++) {
                PDPage page = doc.getPage(p);
                PDResources resources = page.getResources();
                if (resources == null) continue;
                int idx = 0;
                // Only images listed directly in the page's resources are exported; form XObjects
                // fail the instanceof check and are skipped.
                for (COSName name : resources.getXObjectNames()) {
                    try {
                        PDXObject xobj = resources.getXObject(name);
                        if (!(xobj instanceof PDImageXObject img)) continue;
                        BufferedImage bi = img.getImage();
                        if (bi == null) continue;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Each image is decoded and PNG-encoded before the size filter, so the 8
                        // KiB threshold applies to encoded PNG size, not pixel dimensions.
                        ImageIO.write(bi, "png", bos);
                        byte[] bytes = bos.toByteArray();
                        if (bytes.length < MIN_IMAGE_BYTES) continue;
                        idx++;
                        String rel = assetsBase + "/p" + (p + 1) + "-" + idx + ".png";
                        writer.write(rel, bytes);
                        images.add(rel);
                    } catch (Exception e) {
                        warnings.add("第 " + (p + 1) + " 页一张图片抽取失败：" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            warnings.add("图片抽取不完整：" + e.getMessage());
        }
        return images;
    }

    // ──────────────────── md 重建 ────────────────────

    /**
     * 表格状态：表头行确定列 X，后续左边距对齐的行作为表体。
     */
    private static final class TableState {
        /**
         * All three lists are filled when a table is confirmed. header and colXs come from the
         * same candidate line, so every row has header.size() entries.
         */
        final List<Float> colXs = new ArrayList<>(); // 列起始 X（表头行确定）
        final List<String> header = new ArrayList<>(); // 表头文字
        final List<List<String>> rows = new ArrayList<>(); // 表体行
    }

    /**
     * Works in one pass over the lines. Its state is a pending multi-cell candidate, an open
     * table, a paragraph buffer and a list flag, and each branch flushes whatever state would
     * otherwise swallow the current line.
     */
    private static String rebuildMarkdown(List<VisualLine> lines, float bodySize, List<Float> headingSizes,
                                          List<String> images, List<String> headingsOut, boolean pageAnchors) {
        // 行距中位数（结构标题识别用）
        List<Float> gaps = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            // Only positive differences count, so the first line of each page (where Y drops) is
            // excluded. For an even count the upper median is used: [10, 12, 14, 30] gives 14. The
            // default of 12 applies when no gap is positive.
            float g = lines.get(i).y() - lines.get(i - 1).y();
            if (g > 0) gaps.add(g);
        }
        gaps.sort(Float::compare);
        float medianGap = gaps.isEmpty() ? 12f : gaps.get(gaps.size() / 2);
        // 右边界：行尾 X 的 95 分位（续行拼接判定用）
        List<Float> xEnds = new ArrayList<>();
        for (VisualLine l : lines) xEnds.add(l.xEnd());
        xEnds.sort(Float::compare);
        // Example: with 40 lines the index is 38, the second-largest end. With one line it is
        // index 0.
        float rightEdge = xEnds.isEmpty() ? 500f : xEnds.get(Math.min(xEnds.size() - 1, (int) (xEnds.size() * 0.95)));
        // 左边距：所有行首 X 的最小值
        float marginX = lines.stream().map(VisualLine::firstX).min(Float::compare).orElse(0f);

        StringBuilder md = new StringBuilder();
        // 段落累积器
        StringBuilder paragraph = new StringBuilder();
        // 表格候选：有 ≥2 个单元的行，等下一行对齐确认
        List<String> pendingHeader = null;
        List<Float> pendingColXs = null;
        TableState table = null;
        boolean lastWasList = false;

        for (int i = 0; i < lines.size(); i++) {
            VisualLine line = lines.get(i);
            String text = line.text();
            // The marker is written before the line is processed; on the very first line there is
            // nothing to flush.
            if (pageAnchors && (i == 0 || line.page() != lines.get(i - 1).page())) {
                // 每页起首：先吐出上一页未完成的表格/段落，再输出页标记
                if (i > 0) {
                    if (table != null) { emitTable(md, table); table = null; }
                    if (pendingHeader != null) { emitParagraphLine(md, pendingHeader, pendingColXs); pendingHeader = null; pendingColXs = null; }
                    paragraph = flushParagraph(md, paragraph);
                    lastWasList = false;
                }
                emitPageMarker(md, line.page());
            }
            // The first line gets an unbounded gap so it can pass the gap test for structural
            // headings.
            float gapBefore = i == 0 ? Float.MAX_VALUE : line.y() - lines.get(i - 1).y();
            // 行 Y 回退 → 换页
            boolean pageBreak = i > 0 && line.y() < lines.get(i - 1).y();
            boolean isCheckbox = text.startsWith("□") || text.startsWith("☐") || text.startsWith("☑") || text.startsWith("■") ||
                    text.startsWith("[ ]") || text.startsWith("[x]") || text.startsWith("[X]");

            // 列表结束后补一个空行
            if (lastWasList && !isCheckbox) { md.append('\n'); lastWasList = false; }

            if (isCheckbox) {
                // 列表行：先结束表格/段落状态，再输出 checkbox
                if (table != null) { emitTable(md, table); table = null; }
                if (pendingHeader != null) { emitParagraphLine(md, pendingHeader, pendingColXs); pendingHeader = null; pendingColXs = null; }
                paragraph = flushParagraph(md, paragraph);
                // The bracket forms are three characters and the symbol forms one, hence the two
                // cut lengths. Example: "[x] done" becomes "- [x] done".
                boolean checked = text.startsWith("☑") || text.startsWith("■") || text.startsWith("[x]") || text.startsWith("[X]");
                String body = text.startsWith("[") ? text.substring(3).strip() : text.substring(1).strip();
                md.append(checked ? "- [x] " : "- [ ] ").append(body).append('\n');
                lastWasList = true;
            } else {
                // Example for the structural test: with a median gap of 14 the line needs a gap of
                // at least 16.8 (or a page break), must start within 2pt of the left margin, and
                // must be 1 to 30 characters long.
                int headingLevel = headingLevelOf(line, bodySize, headingSizes);
                // 结构标题：与正文同字号，但行前间隙大（或换页）、贴左边距、较短、
                // 不以句中标点结尾且不含填空线的行，按 ## 输出。
                boolean structuralHeading = headingLevel == 0
                        && (gapBefore >= medianGap * HEADING_GAP_RATIO || pageBreak)
                        && line.firstX() <= marginX + 2f
                        && text.length() <= HEADING_MAX_CHARS && !text.isEmpty()
                        && !"。，、；：".contains(text.substring(text.length() - 1)) && !text.contains("____");
                if (headingLevel > 0 || structuralHeading) {
                    if (table != null) { emitTable(md, table); table = null; }
                    if (pendingHeader != null) { emitParagraphLine(md, pendingHeader, pendingColXs); pendingHeader = null; pendingColXs = null; }
                    paragraph = flushParagraph(md, paragraph);
                    // Structural headings are always written at level 2.
                    int lvl = headingLevel > 0 ? headingLevel : 2;
                    md.append("#".repeat(lvl)).append(' ').append(text).append("\n\n");
                    headingsOut.add(text);
                } else {
                    // Example: a 10pt line gets a 4.5pt alignment tolerance.
                    float tol = (float) (line.maxFontSize() * COL_ALIGN_TOLERANCE_RATIO);
                    if (table != null) {
                        // 先判续行：行首贴某个中间列 → 并回上一行该列；否则行首贴首列 → 新表体行；否则表格结束。
                        Integer contCol = continuationColumn(line, table.colXs, tol);
                        if (contCol != null && !table.rows.isEmpty()) {
                            List<String> lastRow = table.rows.get(table.rows.size() - 1);
                            lastRow.set(contCol, joinCellText(lastRow.get(contCol), cellTextsJoined(line.cells())));
                        } else if (Math.abs(line.firstX() - table.colXs.get(0)) <= tol) {
                            table.rows.add(mapRowToColumns(line, table.colXs, tol));
                        } else {
                            paragraph = flushParagraph(md, paragraph);
                            emitTable(md, table);
                            table = null;
                        }
                    }
                    if (table != null) {
                        // 本行已并入表格
                    } else if (pendingHeader != null) {
                        // 上一行是表格候选
                        if (Math.abs(line.firstX() - pendingColXs.get(0)) <= tol) {
                            // 同左边距 → 两行同列，确认为表格
                            table = new TableState();
                            table.colXs.addAll(pendingColXs);
                            table.header.addAll(pendingHeader);
                            table.rows.add(mapRowToColumns(line, table.colXs, tol));
                            pendingHeader = null;
                            pendingColXs = null;
                        } else {
                            // 左边距不同：候选行当段落输出，本行重新判定
                            emitParagraphLine(md, pendingHeader, pendingColXs);
                            pendingHeader = null;
                            pendingColXs = null;
                        }
                    }
                    if (table == null) {
                        // A multi-cell line flushes any open paragraph and is never joined to it.
                        if (line.cells().size() >= 2) {
                            // 多列候选
                            paragraph = flushParagraph(md, paragraph);
                            pendingHeader = cellTexts(line.cells());
                            pendingColXs = line.cells().stream().map(Cell::x).toList();
                        } else if (paragraph.length() > 0) {
                            // 上一行写满且未换页 → 续行拼接；否则另起段落
                            boolean prevFilledWidth = prevLineFillsWidth(lines, i - 1, rightEdge);
                            if (prevFilledWidth && !pageBreak) {
                                joinParagraph(paragraph, text);
                            } else {
                                paragraph = flushParagraph(md, paragraph);
                                paragraph.append(text);
                            }
                        } else {
                            paragraph.append(text);
                        }
                    }
                }
            }
        }
        // 收尾：吐出未完成的表格 / 表格候选 / 段落
        if (table != null) emitTable(md, table);
        if (pendingHeader != null) emitParagraphLine(md, pendingHeader, pendingColXs);
        flushParagraph(md, paragraph);

        // 图片追加在文末，路径去掉 imports/ 前缀
        for (String img : images) {
            // Only the link drops an imports/ prefix; the returned images list keeps the full
            // paths.
            String rel = img.startsWith("imports/") ? img.substring("imports/".length()) : img;
            md.append("![](").append(rel).append(")\n\n");
        }
        // Leading and trailing blank lines are removed and exactly one final newline is added.
        return md.toString().strip() + "\n";
    }

    // 页标记：Private Use Area 字符，抽取正文时会被剔除，避免与正文冲突。
    public static final char PAGE_MARKER_START = '\uE000';
    public static final char PAGE_MARKER_END = '\uE001';

    private static void emitPageMarker(StringBuilder md, int page) {
        // Keeps the marker on its own line when earlier output does not end with a newline.
        if (md.length() > 0 && md.charAt(md.length() - 1) != '\n') md.append('\n');
        // Example: page 3 produces the start character, "PAGE:3", the end character and a newline.
        md.append(PAGE_MARKER_START).append("PAGE:").append(page).append(PAGE_MARKER_END).append('\n');
    }

    /**
     * 续行判定：行的单元数少于列数，且首单元 X 贴某个中间列（colXs[k], k≥1）→ 返回该列下标；否则 null。
     */
    private static Integer continuationColumn(VisualLine line, List<Float> colXs, float tol) {
        // Returns null for single-column tables and for lines with at least as many cells as
        // columns, so such lines become new rows or close the table.
        if (colXs.size() < 2 || line.cells().size() >= colXs.size()) return null;
        float x = line.firstX();
        for (int k = 1; k < colXs.size(); k++) {
            if (Math.abs(x - colXs.get(k)) <= tol) return k;
        }
        return null;
    }

    /**
     * 把一行的单元按 X 就近放进已确认的列（不足补空）。
     * 特例：只有 1 个单元而表有 ≥2 列时，若最后一个空格后的尾段 ≤ 8 字符，拆成左右两列。
     */
    private static List<String> mapRowToColumns(VisualLine line, List<Float> colXs, float tol) {
        List<Cell> cells = line.cells();
        // Example: "Total 128" in a two-column table becomes "Total" at its own X and "128" at the
        // second column's X. sp > 0 ensures the left part is not empty.
        if (cells.size() == 1 && colXs.size() >= 2) {
            String t = cells.get(0).text();
            int sp = t.lastIndexOf(' ');
            if (sp > 0 && t.length() - sp - 1 <= 8) {   // 尾段短：放进第二列
                cells = List.of(
                        new Cell(t.substring(0, sp), cells.get(0).x(), cells.get(0).x()),
                        new Cell(t.substring(sp + 1), colXs.get(1), colXs.get(1)));
            }
        }
        List<String> row = new ArrayList<>();
        for (int k = 0; k < colXs.size(); k++) row.add("");
        // Each cell goes to the nearest column, with ties going to the lower index because of the
        // strict comparison. Several cells landing in one column are joined, so a row always has
        // exactly colXs.size() entries.
        for (Cell cell : cells) {
            int best = 0;
            float bestDist = Float.MAX_VALUE;
            for (int k = 0; k < colXs.size(); k++) {
                float d = Math.abs(cell.x() - colXs.get(k));
                if (d < bestDist) { bestDist = d; best = k; }
            }
            // 同列多个单元拼接
            row.set(best, joinCellText(row.get(best), cell.text()));
        }
        return row;
    }

    private static void emitTable(StringBuilder md, TableState table) {
        md.append("| ").append(String.join(" | ", table.header.stream().map(PdfMarkdownExtractor::escapeCell).toList())).append(" |\n");
        // The separator width comes from the header, which has as many entries as colXs and
        // therefore as each body row.
        md.append("|").append(" --- |".repeat(table.header.size())).append("\n");
        for (List<String> row : table.rows) {
            md.append("| ").append(String.join(" | ", row.stream().map(PdfMarkdownExtractor::escapeCell).toList())).append(" |\n");
        }
        md.append('\n');
    }

    private static String escapeCell(String text) {
        // Escapes pipes so cell text cannot split a table column.
        return text.replace("|", "\\|");
    }

    private static List<String> cellTexts(List<Cell> cells) {
        return cells.stream().map(Cell::text).toList();
    }

    /** 把一行的单元用空格拼成一段（续行回填用）。 */
    private static String cellTextsJoined(List<Cell> cells) {
        StringBuilder sb = new StringBuilder();
        for (Cell c : cells) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(c.text());
        }
        return sb.toString();
    }

    /**
     * 单元文字拼接：任一侧在 CJK 交界 → 直连；否则补单空格。一侧为空时返回另一侧。
     */
    private static String joinCellText(String existing, String addition) {
        // Example: "Net" + "Total" gives "Net Total", while two CJK pieces are joined with no
        // space.
        if (existing == null || existing.isEmpty()) return addition;
        if (addition == null || addition.isEmpty()) return existing;
        boolean cjkBoundary = isCjk(existing.charAt(existing.length() - 1)) || isCjk(addition.charAt(0));
        return cjkBoundary ? existing + addition : existing + " " + addition;
    }

    /** 把表格候选行当段落输出（单元用空格拼接 + 空行）。 */
    private static void emitParagraphLine(StringBuilder md, List<String> header, List<Float> colXs) {
        // Cells are joined with plain spaces whatever their script, and the trailing blank line
        // separates the next block.
        md.append(String.join(" ", header)).append("\n\n");
    }

    /** 把段落累积器吐出 + 复位。 */
    private static StringBuilder flushParagraph(StringBuilder md, StringBuilder paragraph) {
        // Returns the same builder so callers can reassign it the same way in every branch.
        if (paragraph.length() > 0) {
            md.append(paragraph).append("\n\n");
            paragraph.setLength(0);
        }
        return paragraph;
    }

    /**
     * 段落续行拼接：行尾 - 且下一行小写开头 → 去掉连字符直连；CJK 交界 → 直连；否则补空格。
     */
    private static void joinParagraph(StringBuilder paragraph, String text) {
        int pl = paragraph.length();
        // The caller guarantees a non-empty buffer. Example: "inter-" + "national" gives
        // "international", but "X-" + "Ray" gives "X- Ray" because R is not lowercase.
        boolean hyphenBreak = (paragraph.charAt(pl - 1) == '-') && startsLower(text);
        if (hyphenBreak) paragraph.setLength(pl - 1);
        else if (!endsCjk(paragraph) && !startsCjk(text)) paragraph.append(' ');
        paragraph.append(text);
    }

    /** 上一行行尾是否达到右边界 × RIGHT_FILL_RATIO（写满）。 */
    private static boolean prevLineFillsWidth(List<VisualLine> lines, int idx, float rightEdge) {
        // The bounds check makes idx -1 return false.
        return idx >= 0 && idx < lines.size() && lines.get(idx).xEnd() >= rightEdge * RIGHT_FILL_RATIO;
    }

    private static boolean startsLower(String s) { return !s.isEmpty() && Character.isLowerCase(s.charAt(0)); }

    /**
     * 粗略 CJK 判定：字符 ≥ 0x2E80。
     */
    private static boolean isCjk(char c) { return c >= 0x2E80; }

    private static boolean endsCjk(StringBuilder sb) { return sb.length() > 0 && isCjk(sb.charAt(sb.length() - 1)); }

    private static boolean startsCjk(String s) { return !s.isEmpty() && isCjk(s.charAt(0)); }

    /**
     * 判断一行是否为标题及其层级（1..MAX_HEADING_LEVEL，即 # 的个数）。0 = 非标题。
     * 规则：行最大字号 ≥ 正文 × HEADING_MIN_RATIO，且不超过 120 字。
     */
    private static int headingLevelOf(VisualLine line, float bodySize, List<Float> headingSizes) {
        // A size that passes the ratio but sits below the smallest kept bucket falls through and
        // returns 0.
        // The size is bucketed to 0.5pt like the histogram, so a line is compared with its own bucket.
        float size = Math.round(line.maxFontSize() * 2f) / 2f;
        // Returns 0 whenever the body size is unknown (0).
        if (bodySize <= 0 || size < bodySize * HEADING_MIN_RATIO) return 0;
        // 超过 120 字的长行不当标题
        if (line.text().length() > 120) return 0;
        // headingSizes 升序：从最大档位往小找第一个不超过本行字号的档位，最大档位 = #
        for (int i = headingSizes.size() - 1; i >= 0; i--) {
            if (size >= headingSizes.get(i)) {
                // Example: with sizes [14, 18, 24], 24 gives level 1, 20 and 18 give level 2, and
                // 14 gives level 3.
                return Math.min(MAX_HEADING_LEVEL, headingSizes.size() - i);
            }
        }
        // 低于所有档位 → 非标题
        return 0;
    }
}

/*
 * Turns a file into plain text chosen by its lower-case extension, and returns every outcome as an
 * ExtractResult with a status instead of throwing. Text extensions are read whole, and Word files
 * come back as one block. Slides, PDF pages and spreadsheet sheets are each gathered as a separate
 * string and handed to joined. joined concatenates them and records the line range of each through
 * an AnchorFactory that fills in the slide number, page number or sheet name. Any exception while
 * reading becomes a "failed" result.
 */
package com.aliyun.odps.agentic.memory.knowledge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextShape;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Reads the text of a document: plain text files as they are, Word, PowerPoint and Excel files
 * through POI, PDF text layers through PDFBox. Slides, pages and sheets are marked with anchors
 * giving the lines they cover.
 */
public class DocumentTextExtractor {

    public static final Set<String> IMAGE_EXTS = Set.of("jpg", "jpeg", "png", "webp", "gif", "bmp");
    public static final Set<String> TEXT_EXTS = Set.of("txt", "md", "markdown", "csv", "tsv", "json", "yaml",
            "yml", "xml", "html", "htm", "sql", "log", "ini", "properties");
    /**
     * Holds TEXT_EXTS plus the seven office and PDF extensions that extract's switch handles;
     * image extensions are in neither set.
     */
    public static final Set<String> SUPPORTED_EXTS = Set.of("txt", "md", "markdown", "csv", "tsv", "json", "yaml",
            "yml", "xml", "html", "htm", "sql", "log", "ini", "properties",
            "docx", "doc", "pptx", "ppt", "xlsx", "xls", "pdf");

    /** Where a slide, page or sheet sits in the text, by line (0-based, end exclusive). */
    public record AnchorSpan(int lineStart, int lineEnd, Integer slideNo, Integer pageNo, String sheet) {
    }

    /** The outcome: status "ok", "no_text_layer", "unsupported" or "failed". */
    public record ExtractResult(String status, String text, String error, List<AnchorSpan> anchors) {

        public ExtractResult {
            // A null anchors list becomes empty, and the copy is unmodifiable, so later changes to
            // the caller's list do not reach the result.
            anchors = anchors == null ? List.of() : List.copyOf(anchors);
        }

        public boolean ok() {
            return "ok".equals(status);
        }

        /** The markdown heading lines of the text (as sheets are written), without their marks. */
        public List<String> headings() {
            // Any line starting with "#" counts, so a text file's own markdown headings are
            // returned too; "## Sales" gives "Sales".
            return text == null ? List.of() : text.lines().filter(l -> l.startsWith("#"))
                    .map(l -> l.replaceFirst("^#+\\s*", "")).toList();
        }

        static ExtractResult failed(String status, String error) {
            return new ExtractResult(status, null, error, List.of());
        }
    }

    /** The lower-case extension of a file name, without the dot; "" when it has none. */
    public static String extOf(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        // Examples: "Report.PDF" gives "pdf", "notes." gives "", "archive.tar.gz" gives "gz", and
        // a name without a dot gives "".
        return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public ExtractResult extract(Path file) {
        String ext = extOf(file.getFileName().toString());
        try {
            // Text extensions are checked first and get no anchors; everything else goes through
            // the switch.
            if (TEXT_EXTS.contains(ext)) return new ExtractResult("ok", readText(file), null, List.of());
            return switch (ext) {
                case "docx" -> word(file, true);
                case "doc" -> word(file, false);
                case "pptx", "ppt" -> slides(file, ext.equals("pptx"));
                case "xlsx", "xls" -> sheets(file);
                case "pdf" -> pdf(file);
                default -> ExtractResult.failed("unsupported", "Unsupported file type: " + ext);
            };
        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message, so the error is
            // never null.
            return ExtractResult.failed("failed", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    private static String readText(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        String text = new String(bytes, StandardCharsets.UTF_8);
        // If decoding as UTF-8 produces any replacement character, the same bytes are decoded
        // again as GB18030.
        if (text.indexOf('\uFFFD') >= 0) text = new String(bytes, java.nio.charset.Charset.forName("GB18030"));
        // A leading byte order mark is dropped so it does not become part of the first line.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static ExtractResult word(Path file, boolean ooxml) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            if (ooxml) {
                // The ooxml flag picks XWPF for docx and HWPF for doc; neither path produces
                // anchors.
                try (XWPFWordExtractor x = new XWPFWordExtractor(new XWPFDocument(in))) {
                    return new ExtractResult("ok", x.getText(), null, List.of());
                }
            }
            try (WordExtractor x = new WordExtractor(new HWPFDocument(in))) {
                return new ExtractResult("ok", x.getText(), null, List.of());
            }
        }
    }

    private static ExtractResult slides(Path file, boolean ooxml) throws IOException {
        List<String> texts = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file)) {
            if (ooxml) {
                try (XMLSlideShow show = new XMLSlideShow(in)) {
                    for (XSLFSlide slide : show.getSlides()) {
                        StringBuilder sb = new StringBuilder();
                        for (XSLFShape shape : slide.getShapes()) {
                            // Only text shapes with non-blank text are kept, each stripped and
                            // ended with a newline. A slide without text yields "", which joined
                            // skips without an anchor, but the slides after it keep their position
                            // numbers.
                            if (shape instanceof XSLFTextShape t && !t.getText().isBlank()) sb.append(t.getText().strip()).append('\n');
                        }
                        texts.add(sb.toString());
                    }
                }
            } else {
                try (HSLFSlideShow show = new HSLFSlideShow(in)) {
                    for (HSLFSlide slide : show.getSlides()) {
                        StringBuilder sb = new StringBuilder();
                        for (HSLFShape shape : slide.getShapes()) {
                            if (shape instanceof HSLFTextShape t && !t.getText().isBlank()) sb.append(t.getText().strip()).append('\n');
                        }
                        texts.add(sb.toString());
                    }
                }
            }
        }
        // Slide numbers are 1-based positions in the deck.
        return joined(texts, (i, start, end) -> new AnchorSpan(start, end, i + 1, null, null));
    }

    private static ExtractResult sheets(Path file) throws IOException {
        List<String> texts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        DataFormatter format = new DataFormatter();
        // Opens the workbook read-only with no password.
        try (Workbook book = WorkbookFactory.create(file.toFile(), null, true)) {
            for (Sheet sheet : book) {
                // Each sheet starts with a "## name" line, which headings() later returns, so
                // every sheet part has at least one line and always gets an anchor.
                StringBuilder sb = new StringBuilder("## ").append(sheet.getSheetName()).append('\n');
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // DataFormatter gives each cell's value as text, and the cells of a row are
                    // joined with tabs.
                    for (Cell cell : row) cells.add(format.formatCellValue(cell));
                    // Rows whose cells are all blank are left out.
                    if (cells.stream().anyMatch(c -> !c.isBlank())) sb.append(String.join("\t", cells)).append('\n');
                }
                texts.add(sb.toString());
                names.add(sheet.getSheetName());
            }
        }
        return joined(texts, (i, start, end) -> new AnchorSpan(start, end, null, null, names.get(i)));
    }

    private static ExtractResult pdf(Path file) throws IOException {
        List<String> texts = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(file.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Setting the start and end page to the same number extracts one page at a time, which
            // is what lets each page get its own anchor.
            for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                texts.add(stripper.getText(doc));
            }
        }
        // An all-blank result, including a document with zero pages, is reported as
        // "no_text_layer" rather than as empty text.
        if (texts.stream().allMatch(String::isBlank)) return ExtractResult.failed("no_text_layer", "The PDF has no text layer");
        return joined(texts, (i, start, end) -> new AnchorSpan(start, end, null, i + 1, null));
    }

    /**
     * Receives the part's 0-based position and its line range, and builds the anchor that fits the
     * source kind.
     */
    private interface AnchorFactory {
        AnchorSpan at(int index, int lineStart, int lineEnd);
    }

    private static ExtractResult joined(List<String> parts, AnchorFactory anchor) {
        StringBuilder text = new StringBuilder();
        List<AnchorSpan> anchors = new ArrayList<>();
        int line = 0;
        for (int i = 0; i < parts.size(); i++) {
            // A part without a trailing newline gets one, so the next part starts on its own line;
            // an empty part stays empty.
            String part = parts.get(i).endsWith("\n") || parts.get(i).isEmpty() ? parts.get(i) : parts.get(i) + "\n";
            int lines = (int) part.chars().filter(c -> c == '\n').count();
            if (lines > 0) anchors.add(anchor.at(i, line, line + lines));
            text.append(part);
            line += lines;
        }
        return new ExtractResult("ok", text.toString(), null, anchors);
    }
}

package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.junit.jupiter.api.Test;

class BlobPreviewControllersTest extends StartedServerTest {

    /**
     * The ref is built from the absolute path and URL-encoded, so characters in the path such as
     * spaces or & can't break the query string.
     */
    private String ref(Path file) {
        return URLEncoder.encode("local://" + file.toAbsolutePath(), StandardCharsets.UTF_8);
    }

    @Test
    void previewsPptxTiffRtfAndPdfFromLocalRefs() throws Exception {
        Path dir = Files.createTempDirectory("previews");

        Path pptx = dir.resolve("deck.pptx");
        try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = Files.newOutputStream(pptx)) {
            // The first slide stays empty and only the second gets a text box, so the meta must
            // count 2 slides.
            show.createSlide();
            XSLFTextBox box = show.createSlide().createTextBox();
            box.setText("second slide");
            show.write(out);
        }
        HttpResponse<String> meta = get("/api/v1/blob/pptx/meta?connectionId=local-fs&ref=" + ref(pptx));
        assertThat(meta.body()).contains("\"success\":true").contains("\"slideCount\":2");
        // Only the status and the PNG content type are checked, not the image pixels.
        HttpResponse<String> slide = get("/api/v1/blob/pptx/slides/1.png?connectionId=local-fs&ref=" + ref(pptx));
        assertThat(slide.statusCode()).isEqualTo(200);
        assertThat(slide.headers().firstValue("Content-Type")).contains("image/png");

        Path tiff = dir.resolve("scan.tiff");
        // A blank 40 by 30 RGB image written as TIFF gives one page, and the meta must report its
        // width as 40.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "tiff", tiff.toFile());
        assertThat(get("/api/v1/blob/tiff/meta?connectionId=local-fs&ref=" + ref(tiff)).body())
                .contains("\"pageCount\":1").contains("\"width\":40");

        Path rtf = dir.resolve("note.rtf");
        // The Java string escapes its backslashes, so the file holds RTF control words. The bold
        // group around Hello has to flatten into one plain sentence with the words around it.
        Files.writeString(rtf, "{\\rtf1\\ansi {\\b Hello} RTF world\\par}");
        assertThat(get("/api/v1/blob/rtf/text?connectionId=local-fs&ref=" + ref(rtf)).body())
                .contains("Hello RTF world");

        Path pdf = dir.resolve("doc.pdf");
        // PDFBox draws one line of Helvetica text, so the page has a text layer, which is why
        // noTextLayer must be false.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Quarterly revenue grew");
                cs.endText();
            }
            doc.save(pdf.toFile());
        }
        assertThat(get("/api/v1/pdf/text?source=blob&ref=" + ref(pdf)).body())
                .contains("Quarterly revenue grew").contains("\"noTextLayer\":false");

        // Once the text cache holds 64 files, the next file still extracts.
        for (int i = 0; i < 64; i++) {
            // Each copy has a new name and is a separate cache entry. The original plus 64 copies
            // gives 65 distinct files, so the last request comes after the cache has filled.
            Path copy = Files.copy(pdf, dir.resolve("copy" + i + ".pdf"));
            assertThat(get("/api/v1/pdf/text?source=blob&ref=" + ref(copy)).body()).contains("Quarterly revenue grew");
        }
    }
}

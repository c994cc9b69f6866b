/*
 * Turns PPTX, PPT and PDF files into numbered PNG images on disk. The two slide formats open
 * through their POI slide-show types and share one drawing loop, while PDFs go through PDFBox page
 * rendering. Both routes create the work directory if needed and write through one helper that
 * names files by prefix and page number and returns them in page order.
 */
package com.mivelor.server.knowledge.vision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.xslf.usermodel.XMLSlideShow;

/** Renders whole slides and PDF pages to PNG files in a work directory, one file per page, for OCR. */
public final class SlideRenders {

    /** Slides are drawn at twice their point size so small text stays readable to OCR. */
    private static final double SLIDE_SCALE = 2.0;
    /**
     * PDF pages render at 150 DPI, so a 612 × 792 point page becomes 1275 × 1650 pixels.
     */
    private static final float PDF_DPI = 150f;

    private SlideRenders() {}

    /** pageNo starts at 1. */
    public record RenderedPage(int pageNo, Path png) {}

    public static List<RenderedPage> renderPptx(Path file, Path workDir) throws IOException {
        // The stream and the slide show both close when rendering ends, also when it throws.
        try (InputStream in = Files.newInputStream(file); XMLSlideShow show = new XMLSlideShow(in)) {
            return renderSlides(show, workDir);
        }
    }

    public static List<RenderedPage> renderPpt(Path file, Path workDir) throws IOException {
        try (InputStream in = Files.newInputStream(file); HSLFSlideShow show = new HSLFSlideShow(in)) {
            return renderSlides(show, workDir);
        }
    }

    public static List<RenderedPage> renderPdfPages(Path file, Path workDir) throws IOException {
        Files.createDirectories(workDir);
        List<RenderedPage> pages = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(file.toFile())) {
            PDFRenderer renderer = new PDFRenderer(doc);
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                // PDFBox counts pages from 0, so page index i is stored as pageNo i + 1.
                pages.add(write(renderer.renderImageWithDPI(i, PDF_DPI), workDir, "page", i + 1));
            }
        }
        return pages;
    }

    private static List<RenderedPage> renderSlides(SlideShow<?, ?> show, Path workDir) throws IOException {
        Files.createDirectories(workDir);
        Dimension size = show.getPageSize();
        List<RenderedPage> pages = new ArrayList<>();
        int no = 0;
        for (Slide<?, ?> slide : show.getSlides()) {
            no++;
            // Pixel size is the slide size times the scale, truncated to int: a 720 × 540 slide
            // gives a 1440 × 1080 image.
            BufferedImage image = new BufferedImage((int) (size.width * SLIDE_SCALE), (int) (size.height * SLIDE_SCALE),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            try {
                // An RGB image starts black, so the white fill gives slides without a background a
                // white page; it comes before the scale so it covers every pixel.
                g.setPaint(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.scale(SLIDE_SCALE, SLIDE_SCALE);
                // After scale(2, 2) the slide draws in its own point coordinates while filling the
                // doubled image.
                slide.draw(g);
            } finally {
                g.dispose();
            }
            pages.add(write(image, workDir, "slide", no));
        }
        return pages;
    }

    private static RenderedPage write(BufferedImage image, Path workDir, String prefix, int pageNo) throws IOException {
        // Names such as slide-3.png or page-3.png replace a file of the same name left in workDir
        // by an earlier render.
        Path png = workDir.resolve(prefix + "-" + pageNo + ".png");
        ImageIO.write(image, "png", png.toFile());
        return new RenderedPage(pageNo, png);
    }
}

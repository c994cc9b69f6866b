/*
 * Measures how far an edited image moved from its earlier version: both are composited over white,
 * compared pixel by pixel as Oklab distance, and summarized as a PNG heatmap plus metrics. compare
 * walks both images row by row, feeding a delta histogram with 0.001-wide bins, a 4×4 grid of
 * changed counts and a changed-pixel bounding box. quantile then reads p50 and p95 from the
 * histogram, and matte does the compositing while also returning the luma used for unchanged
 * pixels in the heatmap.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Composites both images over white, compares them in Oklab, and returns a grayscale heatmap
 * together with change metrics.
 */
final class ImageGradeDifference {
    /**
     * Oklab distance at or above which a pixel counts as changed.
     */
    static final double VISIBLE = 0.02;
    /**
     * Distance at which the heatmap reaches full white.
     */
    private static final double FULL = 0.10;
    private static final int GRID = 4;

    record Result(byte[] png, int width, int height, Map<String, Object> metrics) {
    }

    private ImageGradeDifference() {
    }

    /**
     * Both images must be the same size. Changed bounds are mapped into the crop's coordinates
     * when a crop is given, and are otherwise reported as fractions of the image.
     */
    static Result compare(BufferedImage before, BufferedImage after, ImageGradeCrop crop) {
        int width = after.getWidth();
        int height = after.getHeight();
        if (before.getWidth() != width || before.getHeight() != height) {
            throw new IllegalStateException("snapshot_difference_size_mismatch");
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] beforeRow = new int[width];
        int[] afterRow = new int[width];
        int[] outRow = new int[width];
        // Bins are 0.001 wide; the last bin, index 2000, also collects every delta of 2.0 or more.
        long[] histogram = new long[2001];
        long[] changedByCell = new long[GRID * GRID];
        long[] totalByCell = new long[GRID * GRID];
        long changed = 0;
        double maxDelta = 0;
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        double[] sourceLinear = new double[3];
        double[] targetLinear = new double[3];
        for (int y = 0; y < height; y++) {
            ImageGradeColorPipeline.readArgb8Row(before, y, beforeRow);
            ImageGradeColorPipeline.readArgb8Row(after, y, afterRow);
            for (int x = 0; x < width; x++) {
                int targetMatte = matte(afterRow[x], targetLinear);
                double delta;
                if (beforeRow[x] == afterRow[x]) {
                    // Identical source pixels are unchanged by definition.
                    delta = 0;
                } else {
                    matte(beforeRow[x], sourceLinear);
                    double[] sourceLab = ImageGradeGamut.toOklab(
                            sourceLinear[0], sourceLinear[1], sourceLinear[2]);
                    double[] targetLab = ImageGradeGamut.toOklab(
                            targetLinear[0], targetLinear[1], targetLinear[2]);
                    delta = Math.sqrt(square(targetLab[0] - sourceLab[0])
                            + square(targetLab[1] - sourceLab[1])
                            + square(targetLab[2] - sourceLab[2]));
                }
                histogram[(int) Math.min(histogram.length - 1, delta * 1000.0)]++;
                maxDelta = Math.max(maxDelta, delta);
                // Maps the pixel to one of 4×4 cells by integer division; an image 2 pixels wide
                // fills only columns 0 and 2, so the other columns keep a total of 0.
                int cell = (y * GRID / height) * GRID + x * GRID / width;
                totalByCell[cell]++;
                // Unchanged pixels use luma/5, at most 51, so they stay below the floor of 102
                // used for changed pixels.
                int base = targetMatte / 5;
                if (delta >= VISIBLE) {
                    changed++;
                    changedByCell[cell]++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    // Changed pixels scale from 102 at the threshold to 255 at FULL; a delta of
                    // 0.06 gives ratio 0.5 and gray 179.
                    double ratio = Math.min(1, (delta - VISIBLE) / (FULL - VISIBLE));
                    int magnitude = (int) Math.round(102 + 153 * ratio);
                    outRow[x] = 0xff000000 | magnitude * 0x010101;
                } else {
                    // Unchanged pixels show a dimmed grayscale copy of the target.
                    outRow[x] = 0xff000000 | base * 0x010101;
                }
            }
            out.setRGB(0, y, width, 1, outRow, 0, width);
        }

        long total = (long) width * height;
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("threshold", VISIBLE);
        metrics.put("changedRatio", (double) changed / total);
        metrics.put("deltaE", Map.of(
                "p50", quantile(histogram, total, 0.50),
                "p95", quantile(histogram, total, 0.95),
                "max", maxDelta));
        Map<String, Object> bounds = null;
        // Bounds stay null when no pixel changed. With crop x 0.25 and width 0.5, a left edge of
        // 100 in a 400-pixel image maps to 0.25 + 0.5·100/400 = 0.375.
        if (right >= 0) {
            double baseX = crop == null ? 0 : crop.x();
            double baseY = crop == null ? 0 : crop.y();
            double baseW = crop == null ? 1 : crop.width();
            double baseH = crop == null ? 1 : crop.height();
            bounds = new LinkedHashMap<>();
            bounds.put("x", baseX + baseW * left / width);
            bounds.put("y", baseY + baseH * top / height);
            bounds.put("width", baseW * (right + 1 - left) / width);
            bounds.put("height", baseH * (bottom + 1 - top) / height);
        }
        metrics.put("changedBounds", bounds);
        List<List<Double>> grid = new ArrayList<>();
        for (int row = 0; row < GRID; row++) {
            List<Double> values = new ArrayList<>();
            for (int column = 0; column < GRID; column++) {
                int index = row * GRID + column;
                // Cell ratios are rounded to four decimals, and empty cells report 0.
                double value = totalByCell[index] == 0
                        ? 0 : Math.round(changedByCell[index] * 10_000.0 / totalByCell[index]) / 10_000.0;
                values.add(value);
            }
            grid.add(values);
        }
        metrics.put("changedRatioGrid", grid);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Result(png.toByteArray(), width, height, metrics);
    }

    /**
     * Composites an ARGB pixel over white, writes its decoded linear channels, and returns the
     * composited colour's Rec. 709 luma on a 0..255 scale.
     */
    private static int matte(int argb, double[] linear) {
        double alpha = ((argb >>> 24) & 0xff) / 255.0;
        int red = ImageGradeQualityAnalyzer.compositeWhite((argb >>> 16) & 0xff, alpha);
        int green = ImageGradeQualityAnalyzer.compositeWhite((argb >>> 8) & 0xff, alpha);
        int blue = ImageGradeQualityAnalyzer.compositeWhite(argb & 0xff, alpha);
        linear[0] = ImageGradeTransfer.decode(red / 255f, 8);
        linear[1] = ImageGradeTransfer.decode(green / 255f, 8);
        linear[2] = ImageGradeTransfer.decode(blue / 255f, 8);
        return (int) Math.round(0.2126 * red + 0.7152 * green + 0.0722 * blue);
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Returns the centre of the first bin where the running count reaches ceil(total·quantile), at
     * least 1. With 100 pixels, p95 is the 95th smallest delta, so if it lies in bin 30 the result
     * is 0.0305.
     */
    private static double quantile(long[] histogram, long total, double quantile) {
        long seen = 0;
        long target = Math.max(1, (long) Math.ceil(total * quantile));
        for (int bin = 0; bin < histogram.length; bin++) {
            seen += histogram[bin];
            if (seen >= target) {
                return (bin + 0.5) / 1000.0;
            }
        }
        return (histogram.length - 0.5) / 1000.0;
    }
}

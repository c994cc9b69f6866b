/*
 * Scales an image by box-filter area averaging. Each output pixel covers a rectangle of the
 * source, and every overlapping source pixel contributes in proportion to the area it shares with
 * that rectangle. Color is summed in linear light and weighted by alpha, then re-encoded with the
 * sRGB curve, so fully transparent pixels add no color. Pixel reads and writes go through
 * ImageGradeColorPipeline.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/** Gamma-aware, alpha-weighted area resampler. */
final class ImageGradeResampler {
    private ImageGradeResampler() { }

    static BufferedImage resize(BufferedImage source, int width, int height) {
        // A matching size returns the caller's own instance rather than a new image.
        if (source.getWidth() == width && source.getHeight() == height) {
            return source;
        }
        // Sources deeper than 8 bits get a 16-bit target, and the target has alpha only if the
        // source does.
        int targetBits = ImageGradeColorPipeline.bitDepth(source) > 8 ? 16 : 8;
        BufferedImage target = ImageGradeColorPipeline.createSrgb(
                width, height, targetBits, source.getColorModel().hasAlpha());
        double xScale = source.getWidth() / (double) width;
        double yScale = source.getHeight() / (double) height;
        float[] rgba = new float[4];
        float[] premultiplied = new float[4];
        int sourceBits = ImageGradeColorPipeline.bitDepth(source);
        ColorModel colorModel = source.getColorModel();
        // ImageGradeTransfer.decode, with the source bit depth, is used only for straight-alpha
        // three-component sRGB whose color components are all 8 or 16 bits. Every other layout
        // goes through ImageGradeTransfer.linear.
        boolean integerSrgb = colorModel.getColorSpace().isCS_sRGB()
                && !source.isAlphaPremultiplied()
                && colorModel.getNumColorComponents() == 3
                && (sourceBits == 8 || sourceBits == 16);
        for (int c = 0; integerSrgb && c < 3; c++) {
            integerSrgb = colorModel.getComponentSize(c) == sourceBits;
        }
        for (int y = 0; y < height; y++) {
            double sy0 = y * yScale;
            double sy1 = (y + 1) * yScale;
            int py0 = (int) Math.floor(sy0);
            // The covered rows run from the floor of the start to the ceiling of the end minus
            // one, clamped to the last row. Shrinking 4 rows to 2 gives yScale 2, so output row 1
            // spans [2, 4) and reads rows 2 to 3. Enlarging 2 rows to 4 gives yScale 0.5, so
            // output row 1 spans [0.5, 1.0) and reads row 0 only.
            int py1 = Math.min(source.getHeight() - 1, (int) Math.ceil(sy1) - 1);
            for (int x = 0; x < width; x++) {
                double sx0 = x * xScale;
                double sx1 = (x + 1) * xScale;
                int px0 = (int) Math.floor(sx0);
                int px1 = Math.min(source.getWidth() - 1, (int) Math.ceil(sx1) - 1);
                double red = 0.0;
                double green = 0.0;
                double blue = 0.0;
                double alpha = 0.0;
                double total = 0.0;
                for (int sy = py0; sy <= py1; sy++) {
                    double yWeight = Math.min(sy1, sy + 1) - Math.max(sy0, sy);
                    for (int sx = px0; sx <= px1; sx++) {
                        // The weight is the overlap area. In the 2-to-4 enlargement each axis
                        // overlaps by 0.5, so a source pixel contributes with weight 0.25.
                        double weight = yWeight * (Math.min(sx1, sx + 1) - Math.max(sx0, sx));
                        ImageGradeColorPipeline.readSrgb(source, sx, sy, rgba);
                        double a = rgba[3];
                        // Color sums are multiplied by alpha, so each source pixel's color counts
                        // by its alpha times its overlap area.
                        alpha += a * weight;
                        red += (integerSrgb
                                ? ImageGradeTransfer.decode(rgba[0], sourceBits)
                                : ImageGradeTransfer.linear(rgba[0])) * a * weight;
                        green += (integerSrgb
                                ? ImageGradeTransfer.decode(rgba[1], sourceBits)
                                : ImageGradeTransfer.linear(rgba[1])) * a * weight;
                        blue += (integerSrgb
                                ? ImageGradeTransfer.decode(rgba[2], sourceBits)
                                : ImageGradeTransfer.linear(rgba[2])) * a * weight;
                        total += weight;
                    }
                }
                // Alpha is averaged over the covered area, while color is divided by the
                // accumulated alpha to undo the alpha weighting. A footprint that is fully
                // transparent yields black with zero alpha.
                double outputAlpha = total == 0.0 ? 0.0 : alpha / total;
                premultiplied[0] = alpha == 0.0 ? 0f : (float) srgb(red / alpha);
                premultiplied[1] = alpha == 0.0 ? 0f : (float) srgb(green / alpha);
                premultiplied[2] = alpha == 0.0 ? 0f : (float) srgb(blue / alpha);
                premultiplied[3] = (float) outputAlpha;
                ImageGradeColorPipeline.writeSrgb(target, x, y, premultiplied);
            }
        }
        return target;
    }

    private static double srgb(double linear) {
        // Standard sRGB encoding curve; negative inputs clamp to 0, but values above 1 are not
        // clamped here.
        return linear <= 0.0031308
                ? 12.92 * Math.max(0.0, linear)
                : 1.055 * Math.pow(Math.max(0.0, linear), 1.0 / 2.4) - 0.055;
    }
}

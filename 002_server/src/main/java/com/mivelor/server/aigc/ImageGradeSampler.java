/*
 * Measures a representative color of an image and derives white-balance values from it. sample
 * reads every pixel as 8-bit ARGB, flattens it onto white, and takes per-channel medians. It
 * reports those medians as 0–255 RGB, as linear RGB, and as Oklab with hue and chroma.
 * whiteBalance takes such a linear triple and computes temperature and tint shifts from its
 * channel ratios, which are zero for a neutral gray. It then adds them to the current settings and
 * clamps the totals to ±100.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Median color samples of an image region and white-balance suggestions. */
final class ImageGradeSampler {
    private ImageGradeSampler() { }

    static Map<String, Object> sample(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int total = width * height;
        int[] red = new int[total];
        int[] green = new int[total];
        int[] blue = new int[total];
        int[] row = new int[width];
        // Each 8-bit straight-alpha pixel is composited over white before the
        // per-channel medians are taken.
        for (int y = 0; y < height; y++) {
            ImageGradeColorPipeline.readArgb8Row(image, y, row);
            for (int x = 0; x < width; x++) {
                int argb = row[x];
                int index = y * width + x;
                double alpha = ((argb >>> 24) & 0xFF) / 255.0;
                red[index] = ImageGradeQualityAnalyzer.compositeWhite(
                        (argb >>> 16) & 0xFF, alpha);
                green[index] = ImageGradeQualityAnalyzer.compositeWhite(
                        (argb >>> 8) & 0xFF, alpha);
                blue[index] = ImageGradeQualityAnalyzer.compositeWhite(
                        argb & 0xFF, alpha);
            }
        }
        // Each channel is sorted on its own, so the median color combines three separate medians
        // and may match no actual pixel.
        Arrays.sort(red);
        Arrays.sort(green);
        Arrays.sort(blue);
        double r = median(red);
        double g = median(green);
        double b = median(blue);
        // The medians are scaled to 0..1 and decoded as 8-bit sRGB into linear light before the
        // Oklab conversion.
        double[] linear = {
                ImageGradeTransfer.decode((float) (r / 255), 8),
                ImageGradeTransfer.decode((float) (g / 255), 8),
                ImageGradeTransfer.decode((float) (b / 255), 8)
        };
        double[] oklab = ImageGradeGamut.toOklab(linear[0], linear[1], linear[2]);
        // atan2 returns −180..180 degrees, and negative hues are shifted into [0, 360).
        double hue = Math.toDegrees(Math.atan2(oklab[2], oklab[1]));
        if (hue < 0) {
            hue += 360.0;
        }
        Map<String, Object> lab = new LinkedHashMap<>();
        lab.put("l", oklab[0]);
        lab.put("a", oklab[1]);
        lab.put("b", oklab[2]);
        lab.put("hue", hue);
        lab.put("chroma", Math.hypot(oklab[1], oklab[2]));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rgb", new double[]{r, g, b});
        result.put("linearRgb", linear);
        result.put("oklab", lab);
        result.put("pixelCount", total);
        return result;
    }

    static Map<String, Object> whiteBalance(double[] linearRgb,
                                            double currentTemperature,
                                            double currentTint) {
        double red = linearRgb[0];
        double green = linearRgb[1];
        double blue = linearRgb[2];
        // A zero or negative channel would make the log ratios undefined, so null is returned
        // instead of a suggestion.
        if (red <= 0 || green <= 0 || blue <= 0) {
            return null;
        }
        // Temperature uses 100 × log2(blue/red) and tint uses 200/3 × log2(green²/(red·blue)). For
        // linear (0.25, 0.5, 0.5) that gives a temperature shift of 100 and a tint shift of about
        // 66.67, and a current temperature of 10 then sums to 110.
        double deltaTemperature = 100.0 * (Math.log(blue / red) / Math.log(2));
        double deltaTint = 200.0 / 3.0 * (Math.log((green * green) / (red * blue)) / Math.log(2));
        double temperature = currentTemperature + deltaTemperature;
        double tint = currentTint + deltaTint;
        // The flag reports that an unclamped sum left [−100, 100], as the 110 above does, which
        // stores 100. The deltas in the result stay unclamped.
        boolean clamped = temperature < -100 || temperature > 100
                || tint < -100 || tint > 100;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("deltaTemperature", deltaTemperature);
        result.put("deltaTint", deltaTint);
        result.put("temperature", Math.max(-100, Math.min(100, temperature)));
        result.put("tint", Math.max(-100, Math.min(100, tint)));
        result.put("clamped", clamped);
        return result;
    }

    /**
     * Expects a sorted array. An even length averages the two middle values, so [10, 20, 30, 40]
     * gives 25. An empty array, from a zero-pixel image, throws ArrayIndexOutOfBoundsException.
     */
    private static double median(int[] values) {
        int middle = values.length / 2;
        return values.length % 2 == 0
                ? (values[middle - 1] + (double) values[middle]) / 2.0
                : values[middle];
    }
}

/*
 * Removes or adds haze in linear RGB using an airlight colour that must be attached with
 * withAirlight before either apply runs. Proxy.of shrinks a source image to at most 256 pixels on
 * its longer side, and Proxy.airlight passes it to estimateAirlight, which averages the pixels
 * whose dark channel is brightest. For positive amounts the planar apply builds a per-pixel
 * transmission and a patch-minimum transmission, refines the latter with a coverage-weighted
 * guidedFilter, and divides each pixel's offset from the airlight by the larger of the two.
 * Negative amounts go through the per-pixel apply instead and move colours toward the airlight.
 * minimumFilter and boxSum are the sliding-window primitives behind both estimates.
 */
package com.mivelor.server.aigc;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Physical-model dehaze/haze operation. Positive amounts estimate airlight and veil-scattered
 * transmission from a bounded proxy and re-apply that transmission at full resolution; negative
 * amounts simply add deterministic haze toward the caller-supplied airlight.
 */
final class ImageGradeDehaze implements ImageGradeOperationRegistry.Prepared {
    /** Dark-channel patch radius at full resolution. */
    static final int PATCH_RADIUS = 7;
    /**
     * Guided-filter radius, giving a 43-pixel window.
     */
    static final int GUIDE_RADIUS = 21;
    static final int PROXY_EDGE = 256;
    private static final int PROXY_PATCH_RADIUS = 2;
    private static final double GUIDE_EPSILON = 0.001;
    /**
     * Keeps the per-pixel transmission 1 - strength·minimum at 0.05 or more for amounts up to 1.
     */
    private static final double MAXIMUM_STRENGTH = 0.95;
    /**
     * Floor on the final transmission, limiting the gain on a pixel's offset from the airlight to
     * 10 times.
     */
    private static final double MINIMUM_TRANSMISSION = 0.10;
    /**
     * At amount -1 each channel moves 60% of the way toward the airlight.
     */
    private static final double MAXIMUM_VEIL = 0.60;
    private static final double AIRLIGHT_FRACTION = 0.002;
    /**
     * Lower clamp on each airlight channel, which keeps the channel/airlight ratios in the planar
     * apply finite.
     */
    private static final double MINIMUM_AIRLIGHT = 0.05;
    /**
     * 2^40 fixed-point scale; a 43×43 window of values no larger than 1 sums to under 2^51, well
     * inside a long.
     */
    private static final double FIXED = (double) (1L << 40);

    private final double amount;
    /**
     * Null until withAirlight supplies one; requireAirlight throws IllegalStateException while it
     * is null.
     */
    private final double[] airlight;

    ImageGradeDehaze(double amount) {
        this(amount, null);
    }

    private ImageGradeDehaze(double amount, double[] airlight) {
        this.amount = amount;
        this.airlight = airlight;
    }

    /**
     * Cloning keeps later edits to the caller's array out of this operation.
     */
    ImageGradeDehaze withAirlight(double[] airlight) {
        return new ImageGradeDehaze(amount, airlight.clone());
    }

    boolean active() {
        return amount != 0;
    }

    /**
     * Only dehazing needs neighbouring pixels; haze is added per pixel by apply(double[]).
     */
    @Override
    public boolean spatial() {
        return amount > 0;
    }

    @Override
    public int supportRadius() {
        // The guided filter box-sums twice, so its radius counts twice.
        return amount > 0 ? PATCH_RADIUS + 2 * GUIDE_RADIUS : 0;
    }

    /**
     * Haze path, for negative amounts only: at amount -0.5 the veil is 0.3, so a channel of 0.2
     * under an airlight of 0.8 becomes 0.2 + 0.3·0.6 = 0.38.
     */
    @Override
    public void apply(double[] rgb) {
        if (amount >= 0) {
            return;
        }
        double[] sky = requireAirlight();
        double veil = -amount * MAXIMUM_VEIL;
        for (int channel = 0; channel < 3; channel++) {
            rgb[channel] += veil * (sky[channel] - rgb[channel]);
        }
    }

    /**
     * Planar arrays are indexed y·width + x. Coverage decides which pixels feed the estimates, and
     * alpha sets how much of the recovered colour replaces the original; pixels with zero alpha or
     * coverage are left unchanged.
     */
    @Override
    public void apply(
            float[] red,
            float[] green,
            float[] blue,
            float[] alpha,
            float[] coverage,
            int width,
            int height) {
        if (amount <= 0) {
            return;
        }
        double[] sky = requireAirlight();
        double strength = amount * MAXIMUM_STRENGTH;
        int size = width * height;
        float[] support = new float[size];
        float[] patch = new float[size];
        float[] guide = new float[size];
        float[] target = new float[size];
        // A pixel's minimum channel/airlight ratio, clamped to 0..1, is its haze density; a value
        // of 1 means every channel matches or exceeds the airlight.
        for (int i = 0; i < size; i++) {
            support[i] = Math.max(0, coverage[i]);
            double minimum = Double.POSITIVE_INFINITY;
            for (int channel = 0; channel < 3; channel++) {
                double ratio = switch (channel) {
                    case 0 -> red[i] / sky[channel];
                    case 1 -> green[i] / sky[channel];
                    default -> blue[i] / sky[channel];
                };
                minimum = Math.min(minimum, ratio);
            }
            minimum = clamp(minimum);
            // Uncovered pixels become +infinity so the patch minimum skips them; a window with no
            // covered pixel stays infinite and gets target 1, which means no correction.
            patch[i] = support[i] > 0 ? (float) minimum : Float.POSITIVE_INFINITY;
            // Per-pixel transmission, between 1 - strength and 1, which also serves as the
            // filter's guide.
            guide[i] = (float) (1 - strength * minimum);
        }
        float[] rawTransmission = minimumFilter(patch, width, height, PATCH_RADIUS);
        for (int i = 0; i < size; i++) {
            target[i] = Float.isInfinite(rawTransmission[i])
                    ? 1
                    : (float) (1 - strength * rawTransmission[i]);
        }
        // Coverage-weighted guided filter that makes the blocky 15×15 patch estimate follow edges
        // in the per-pixel guide.
        float[] smooth = guidedFilter(
                guide, target, support, width, height, GUIDE_RADIUS, GUIDE_EPSILON);
        for (int i = 0; i < size; i++) {
            if (alpha[i] <= 0 || coverage[i] <= 0) {
                continue;
            }
            // Taking the larger veil term caps mutually inconsistent local/filtered estimates, then the
            // dehaze floor prevents unbounded gain in near-opaque haze.
            double transmission = Math.min(1, Math.max(MINIMUM_TRANSMISSION,
                    Math.max(guide[i], smooth[i])));
            // Inverts the haze model: with airlight 0.8, red 0.6 and transmission 0.525, red
            // becomes 0.8 - 0.2/0.525 ≈ 0.419, and blend then applies it in proportion to alpha.
            red[i] = blend(red[i], sky[0] + (red[i] - sky[0]) / transmission, alpha[i]);
            green[i] = blend(green[i], sky[1] + (green[i] - sky[1]) / transmission, alpha[i]);
            blue[i] = blend(blue[i], sky[2] + (blue[i] - sky[2]) / transmission, alpha[i]);
        }
    }

    /** Downsampled, alpha-weighted average proxy used for airlight estimation. */
    static final class Proxy {
        final int width;
        final int height;
        final float[] red;
        final float[] green;
        final float[] blue;
        final float[] alpha;
        final int[] sourceX;
        final int[] sourceY;

        private Proxy(int width, int height) {
            this.width = width;
            this.height = height;
            int size = width * height;
            this.red = new float[size];
            this.green = new float[size];
            this.blue = new float[size];
            this.alpha = new float[size];
            this.sourceX = new int[width];
            this.sourceY = new int[height];
        }

        /**
         * At 1024×768 the scale is 0.25, giving 256×192 with spans of 4 and 4×4 samples, so every
         * source pixel is read exactly once. Larger spans read only 16 evenly spaced samples per
         * proxy pixel, and sources within 256 pixels keep their size with one sample each.
         */
        static Proxy of(BufferedImage image) {
            int sourceWidth = image.getWidth();
            int sourceHeight = image.getHeight();
            int bitDepth = ImageGradeColorPipeline.bitDepth(image);
            double scale = Math.min(1, (double) PROXY_EDGE / Math.max(sourceWidth, sourceHeight));
            Proxy proxy = new Proxy(
                    Math.max(1, (int) Math.round(sourceWidth * scale)),
                    Math.max(1, (int) Math.round(sourceHeight * scale)));
            double spanX = sourceWidth / (double) proxy.width;
            double spanY = sourceHeight / (double) proxy.height;
            int samplesX = Math.min(4, (int) Math.ceil(spanX));
            int samplesY = Math.min(4, (int) Math.ceil(spanY));
            for (int x = 0; x < proxy.width; x++) {
                proxy.sourceX[x] = Math.min(sourceWidth - 1, (int) ((x + 0.5) * spanX));
            }
            for (int y = 0; y < proxy.height; y++) {
                proxy.sourceY[y] = Math.min(sourceHeight - 1, (int) ((y + 0.5) * spanY));
            }
            float[] compositedSrgb = new float[4];
            for (int py = 0; py < proxy.height; py++) {
                for (int px = 0; px < proxy.width; px++) {
                    double weightedRed = 0;
                    double weightedGreen = 0;
                    double weightedBlue = 0;
                    double weightedAlpha = 0;
                    for (int sy = 0; sy < samplesY; sy++) {
                        for (int sx = 0; sx < samplesX; sx++) {
                            int x = Math.min(sourceWidth - 1,
                                    (int) ((px + (sx + 0.5) / samplesX) * spanX));
                            int y = Math.min(sourceHeight - 1,
                                    (int) ((py + (sy + 0.5) / samplesY) * spanY));
                            ImageGradeColorPipeline.readSrgb(image, x, y, compositedSrgb);
                            double weight = compositedSrgb[3];
                            // Sums are weighted by alpha, so transparent samples add nothing to
                            // the colour.
                            weightedRed += weight * ImageGradeTransfer.decode(compositedSrgb[0], bitDepth);
                            weightedGreen += weight * ImageGradeTransfer.decode(compositedSrgb[1], bitDepth);
                            weightedBlue += weight * ImageGradeTransfer.decode(compositedSrgb[2], bitDepth);
                            weightedAlpha += weight;
                        }
                    }
                    int index = py * proxy.width + px;
                    // Alpha is the mean over all samples, while colour is the alpha-normalized
                    // mean; fully transparent cells keep colour 0 and are skipped by
                    // estimateAirlight.
                    proxy.alpha[index] = (float) (weightedAlpha / (samplesX * samplesY));
                    if (weightedAlpha <= 0) {
                        continue;
                    }
                    proxy.red[index] = (float) (weightedRed / weightedAlpha);
                    proxy.green[index] = (float) (weightedGreen / weightedAlpha);
                    proxy.blue[index] = (float) (weightedBlue / weightedAlpha);
                }
            }
            return proxy;
        }

        double[] airlight() {
            return estimateAirlight(red, green, blue, alpha, width, height);
        }
    }

    /**
     * Averages the colour of the pixels whose dark channel is brightest; the dark channel is the
     * 5×5 minimum of each visible pixel's smallest channel. Transparent pixels are +infinity so
     * they never set a minimum, and with no visible pixel the airlight is {1, 1, 1}.
     */
    static double[] estimateAirlight(float[] red, float[] green, float[] blue,
            float[] alpha, int width, int height) {
        int size = width * height;
        float[] channelMinimum = new float[size];
        int visible = 0;
        for (int i = 0; i < size; i++) {
            boolean opaque = alpha[i] > 0;
            channelMinimum[i] = opaque
                    ? Math.max(0, Math.min(red[i], Math.min(green[i], blue[i])))
                    : Float.POSITIVE_INFINITY;
            if (opaque) {
                visible++;
            }
        }
        if (visible == 0) {
            return new double[]{1, 1, 1};
        }
        float[] darkChannel = minimumFilter(channelMinimum, width, height, PROXY_PATCH_RADIUS);
        long[] ranked = new long[visible];
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (alpha[i] > 0) {
                // Sort key: for non-negative floats the bit pattern rises with the value, so
                // Integer.MAX_VALUE minus it puts the brightest dark channel first in an ascending
                // sort. The pixel index in the low 32 bits breaks ties and is recovered by the int
                // cast below.
                ranked[count++] = ((long) (Integer.MAX_VALUE - Float.floatToIntBits(darkChannel[i])) << 32)
                        | i;
            }
        }
        Arrays.sort(ranked);
        // A 256×192 proxy with 49,152 visible pixels averages ceil(98.3) = 99 of them.
        int sample = Math.max(1, (int) Math.ceil(visible * AIRLIGHT_FRACTION));
        double[] sky = new double[3];
        for (int k = 0; k < sample; k++) {
            int index = (int) ranked[k];
            sky[0] += red[index];
            sky[1] += green[index];
            sky[2] += blue[index];
        }
        for (int channel = 0; channel < 3; channel++) {
            sky[channel] = Math.max(MINIMUM_AIRLIGHT, Math.min(1, sky[channel] / sample));
        }
        return sky;
    }

    /** Weighted guided filter; box sums run in 2^40 fixed point so they are exact integer arithmetic. */
    static float[] guidedFilter(float[] guide, float[] input, float[] alpha,
            int width, int height, int radius, double epsilon) {
        // Fits output ≈ slope·guide + intercept in each window from alpha-weighted means, then
        // averages the coefficients of every covering window with a second round of box sums.
        int size = width * height;
        long[] weight = new long[size];
        long[] sumGuide = new long[size];
        long[] sumInput = new long[size];
        long[] sumGuideInput = new long[size];
        long[] sumGuideGuide = new long[size];
        // Scratch buffers shared by all boxSum calls.
        long[] horizontal = new long[size];
        long[] vertical = new long[width];
        for (int i = 0; i < size; i++) {
            double guideValue = guide[i];
            double inputValue = input[i];
            double support = alpha[i];
            weight[i] = fixed(support);
            sumGuide[i] = fixed(support * guideValue);
            sumInput[i] = fixed(support * inputValue);
            sumGuideInput[i] = fixed(support * guideValue * inputValue);
            sumGuideGuide[i] = fixed(support * guideValue * guideValue);
        }
        // Each call replaces the array with its window sums, in place.
        boxSum(weight, horizontal, vertical, width, height, radius);
        boxSum(sumGuide, horizontal, vertical, width, height, radius);
        boxSum(sumInput, horizontal, vertical, width, height, radius);
        boxSum(sumGuideInput, horizontal, vertical, width, height, radius);
        boxSum(sumGuideGuide, horizontal, vertical, width, height, radius);
        double windowCount = (2.0 * radius + 1) * (2.0 * radius + 1);
        for (int i = 0; i < size; i++) {
            // Unsupported windows put zero coefficients and zero weight into the second pass.
            if (weight[i] <= 0) {
                sumGuide[i] = sumInput[i] = weight[i] = 0;
                continue;
            }
            double windowWeight = weight[i];
            double meanGuide = sumGuide[i] / windowWeight;
            double meanInput = sumInput[i] / windowWeight;
            double guideInputMean = sumGuideInput[i] / windowWeight;
            double guideVariance = sumGuideGuide[i] / windowWeight - meanGuide * meanGuide;
            // Clamping the slope to 0..1 keeps a window from inverting or amplifying the guide.
            double slope = clamp((guideInputMean - meanGuide * meanInput)
                    / (Math.max(0, guideVariance) + epsilon));
            // Mean support over the full 1849-cell window, counting off-image cells as zero, so
            // sparsely covered windows count less; dividing by FIXED undoes the first scaling.
            double normalized = windowWeight / FIXED / windowCount;
            weight[i] = fixed(normalized);
            sumGuide[i] = fixed(normalized * slope);
            sumInput[i] = fixed(normalized * (meanInput - slope * meanGuide));
        }
        boxSum(weight, horizontal, vertical, width, height, radius);
        boxSum(sumGuide, horizontal, vertical, width, height, radius);
        boxSum(sumInput, horizontal, vertical, width, height, radius);
        // Dividing by the summed weight cancels the scale factors, leaving the weighted mean slope
        // times the guide plus the weighted mean intercept.
        float[] output = new float[size];
        for (int i = 0; i < size; i++) {
            // Windows without any weighted support keep the input value.
            output[i] = weight[i] <= 0 ? input[i]
                    : (float) (((double) sumGuide[i] * guide[i] + (double) sumInput[i])
                            / weight[i]);
        }
        return output;
    }

    /** Bounded-radius minimum using two-pass sliding blocks; infinite border never fabricates zeros. */
    static float[] minimumFilter(float[] input, int width, int height, int radius) {
        // Splits each padded row into blocks one window wide, with prefix minima running from each
        // block start and suffix minima running to each block end. A window either starts on a
        // block, where suffix alone covers it, or straddles two blocks, where the first block's
        // suffix and the second block's prefix cover it, so each output costs one comparison
        // whatever the radius.
        int windowWidth = 2 * radius + 1;
        float[] horizontal = new float[input.length];
        float[] output = new float[input.length];
        int paddedWidth = (width + 2 * radius + windowWidth - 1) / windowWidth * windowWidth;
        float[] line = new float[paddedWidth];
        float[] prefix = new float[paddedWidth];
        float[] suffix = new float[paddedWidth];
        // Filled once: each row copy overwrites only the middle cells, so the padding stays
        // +infinity.
        Arrays.fill(line, Float.POSITIVE_INFINITY);
        for (int y = 0; y < height; y++) {
            System.arraycopy(input, y * width, line, radius, width);
            for (int blockStart = 0; blockStart < paddedWidth; blockStart += windowWidth) {
                int blockEnd = blockStart + windowWidth - 1;
                prefix[blockStart] = line[blockStart];
                for (int i = blockStart + 1; i <= blockEnd; i++) {
                    prefix[i] = Math.min(prefix[i - 1], line[i]);
                }
                suffix[blockEnd] = line[blockEnd];
                for (int i = blockEnd - 1; i >= blockStart; i--) {
                    suffix[i] = Math.min(suffix[i + 1], line[i]);
                }
            }
            int rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                // Padded cells x..x + 2·radius are centred on column x; with radius 1, x = 1 takes
                // min(suffix[1], prefix[3]).
                horizontal[rowOffset + x] = Math.min(suffix[x], prefix[x + 2 * radius]);
            }
        }
        // Same scheme over rows: padded row r is horizontal row r - radius, and off-image rows act
        // as +infinity.
        int paddedHeight = (height + 2 * radius + windowWidth - 1) / windowWidth * windowWidth;
        float[] prefixRows = new float[paddedHeight * width];
        float[] suffixRows = new float[paddedHeight * width];
        for (int blockStart = 0; blockStart < paddedHeight; blockStart += windowWidth) {
            int blockEnd = blockStart + windowWidth - 1;
            for (int row = blockStart; row <= blockEnd; row++) {
                mergeRow(prefixRows, row, row == blockStart ? -1 : row - 1,
                        horizontal, row - radius, width, height);
            }
            for (int row = blockEnd; row >= blockStart; row--) {
                mergeRow(suffixRows, row, row == blockEnd ? -1 : row + 1,
                        horizontal, row - radius, width, height);
            }
        }
        for (int y = 0; y < height; y++) {
            int rowOffset = y * width;
            int bottomOffset = (y + 2 * radius) * width;
            for (int x = 0; x < width; x++) {
                output[rowOffset + x] = Math.min(suffixRows[rowOffset + x],
                        prefixRows[bottomOffset + x]);
            }
        }
        return output;
    }

    /**
     * A negative sourceRow starts a block from the input row, or from +infinity when that row is
     * off-image. Otherwise the row is the minimum of the earlier table row and the input row, or a
     * copy of the earlier row when the input row is off-image.
     */
    private static void mergeRow(float[] output, int row, int sourceRow, float[] input,
            int inputRow, int width, int height) {
        int offset = row * width;
        boolean insideInput = inputRow >= 0 && inputRow < height;
        if (sourceRow < 0) {
            if (insideInput) {
                System.arraycopy(input, inputRow * width, output, offset, width);
            } else {
                Arrays.fill(output, offset, offset + width, Float.POSITIVE_INFINITY);
            }
            return;
        }
        if (insideInput) {
            int sourceOffset = sourceRow * width;
            int inputOffset = inputRow * width;
            for (int x = 0; x < width; x++) {
                output[offset + x] = Math.min(output[sourceOffset + x],
                        input[inputOffset + x]);
            }
            return;
        }
        System.arraycopy(output, sourceRow * width, output, offset, width);
    }

    /**
     * In-place box sum with zero outside the image: running sums along rows go into horizontal,
     * then running sums down columns go back into values. With width 5, radius 1 and all ones, a
     * row becomes 2, 3, 3, 3, 2. Each integer subtraction cancels its earlier addition exactly, so
     * long runs do not drift.
     */
    private static void boxSum(long[] values, long[] horizontal, long[] vertical,
            int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            long runningSum = 0;
            for (int x = 0; x <= Math.min(width - 1, radius); x++) {
                runningSum += values[row + x];
            }
            for (int x = 0; x < width; x++) {
                // Slides the window: adds the cell entering at x + radius + 1 and drops the one
                // leaving at x - radius.
                horizontal[row + x] = runningSum;
                if (x + radius + 1 < width) {
                    runningSum += values[row + x + radius + 1];
                }
                if (x - radius >= 0) {
                    runningSum -= values[row + x - radius];
                }
            }
        }
        Arrays.fill(vertical, 0, width, 0);
        for (int y = 0; y <= Math.min(height - 1, radius); y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                vertical[x] += horizontal[row + x];
            }
        }
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // values can be overwritten now because this pass reads only horizontal.
            System.arraycopy(vertical, 0, values, row, width);
            if (y + radius + 1 < height) {
                int rowIn = (y + radius + 1) * width;
                for (int x = 0; x < width; x++) {
                    vertical[x] += horizontal[rowIn + x];
                }
            }
            if (y - radius >= 0) {
                int rowOut = (y - radius) * width;
                for (int x = 0; x < width; x++) {
                    vertical[x] -= horizontal[rowOut + x];
                }
            }
        }
    }

    private double[] requireAirlight() {
        if (airlight == null) {
            throw new IllegalStateException("dehaze_airlight_missing");
        }
        return airlight;
    }

    private static long fixed(double value) {
        return Math.round(value * FIXED);
    }

    /**
     * Alpha 1 takes the transformed value and alpha 0 keeps the original.
     */
    private static float blend(float original, double transformed, float alpha) {
        return (float) (original + alpha * (transformed - original));
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }
}

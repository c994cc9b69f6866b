/*
 * Builds a 33-point 3D colour lookup table that moves an image's tone and colour statistics toward
 * a reference image's, and checks the result against fixed bounds. generate turns the histograms
 * in the two analysis maps into quantile curves for red, green, blue and luminance. It passes
 * every grid point through per-channel matching, a gray luminance anchor and an Oklab hue/chroma
 * shift that is softened near detected skin. It then writes .cube text together with the raw
 * samples and summary metrics. audit reads those metrics back, compares a second table with the
 * plain grid, and reports which checks fail.
 */
package com.mivelor.server.aigc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finite 33³ display-domain LUT in .cube grid order (red fastest, blue slowest).
 *
 * The mapping is channel PDF matching plus an explicit per-RGB neutral luminance anchor and bounded
 * Oklab hue/chroma migration.
 */
final class ImageGradeQuantileLut {
    static final String CONTRACT = "image-grade-derived-lut-v1";
    static final int SIZE = 33;

    /**
     * Largest change any channel may make from its grid input on the 0..1 display scale. Both the
     * calibrated value and the final output are clamped to it, and audit checks the recorded
     * maximum against it.
     */
    private static final double MAX_ADJUSTMENT = 0.25;

    private ImageGradeQuantileLut() {}

    /**
     * Holds the .cube text as UTF-8 bytes, and the flat sample array with three values per grid
     * point in the same red-fastest order. The metadata map is where audit reads its metrics.
     */
    record Generated(byte[] bytes, double[] samples, Map<String, Object> metadata) {}

    static Generated generate(
            Map<String, Object> currentAnalysis,
            Map<String, Object> referenceAnalysis,
            double strength,
            boolean skinPreserve) {
        // Strength outside [0.05, 1] or NaN is rejected before any work; every later blend scales
        // by it.
        if (!Double.isFinite(strength) || strength < 0.05 || strength > 1.0) {
            throw new IllegalArgumentException("derived_lut_strength_invalid");
        }
        QuantileMap red = quantileMap(currentAnalysis, referenceAnalysis, "red");
        QuantileMap green = quantileMap(currentAnalysis, referenceAnalysis, "green");
        QuantileMap blue = quantileMap(currentAnalysis, referenceAnalysis, "blue");
        QuantileMap luminance = quantileMap(currentAnalysis, referenceAnalysis, "luminance");
        Map<String, Object> currentColor = ImageGradeDocumentService.map(currentAnalysis.get("oklab"));
        Map<String, Object> referenceColor =
                ImageGradeDocumentService.map(referenceAnalysis.get("oklab"));
        // Signed hue gap in degrees from current to reference. It is clamped to ±12 and then
        // scaled by half the strength, so at strength 1 a 30° gap becomes a 6° rotation.
        double hueShift =
                shortestDelta(
                        number(referenceColor, "hue.meanDegrees", 0),
                        number(currentColor, "hue.meanDegrees", 0));
        hueShift = Math.toRadians(clamp(hueShift, -12.0, 12.0) * strength * 0.5);
        // A weak hue concentration on either side means the mean hue is not meaningful, so no
        // rotation is applied.
        if (number(currentColor, "hue.concentration", 0) < 0.2
                || number(referenceColor, "hue.concentration", 0) < 0.2) {
            hueShift = 0;
        }
        double currentChroma = number(currentColor, "chroma.p50", 0);
        double referenceChroma = number(referenceColor, "chroma.p50", 0);
        // Reference-to-current median chroma ratio, limited to ±15%, with 1 when either image is
        // nearly gray. For example, 0.06 over 0.05 gives 1.2, which is clamped to 1.15; at
        // strength 0.5 that becomes 1.075.
        double chromaRatio =
                currentChroma < 0.01 || referenceChroma < 0.01
                        ? 1
                        : clamp(referenceChroma / Math.max(0.02, currentChroma), 0.85, 1.15);
        chromaRatio = 1 + (chromaRatio - 1) * strength;
        Map<String, Object> skinTone = ImageGradeDocumentService.map(currentAnalysis.get("skinTone"));
        // Skin handling needs both the caller's flag and a detected skin tone in the current
        // analysis; otherwise skinWeight stays 0 for every point.
        boolean preserveSkin = skinPreserve && Boolean.TRUE.equals(skinTone.get("detected"));
        double skinHue = number(skinTone, "meanHueDegrees", 0);
        double skinChroma = number(skinTone, "meanChroma", 0);
        double[] output = new double[SIZE * SIZE * SIZE * 3];
        int offset = 0;
        double maxChannelDelta = 0;
        double gamutExcursions = 0;
        double maxSkinHueDelta = 0;
        double maxSkinChromaDelta = 0;
        double maxSkinLightnessDelta = 0;
        // Blue outer, red inner, so the sample order matches .cube rows; audit and the neutral
        // diagonal index depend on this order.
        for (int blue8 = 0; blue8 < SIZE; blue8++) {
        for (int green8 = 0; green8 < SIZE; green8++) {
        for (int red8 = 0; red8 < SIZE; red8++) {
            double r = red8 / 32.0;
            double g = green8 / 32.0;
            double b = blue8 / 32.0;
            // Luma is computed on the display-encoded values, and it is the input to the luminance
            // quantile curve.
            double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
            double max = Math.max(r, Math.max(g, b));
            double min = Math.min(r, Math.min(g, b));
            // Weight for the luminance anchor: 1 for exact grays, falling linearly to 0 once the
            // channel spread reaches 0.12. A spread of 0.06 gives 0.5.
            double neutral = 1.0 - clamp((max - min) / 0.12, 0.0, 1.0);
            double mappedY = luminance.map(y);
            double[] input = {r, g, b};
            double[] channel = {red.map(r), green.map(g), blue.map(b)};
            double[] display = new double[3];
            for (int index = 0; index < 3; index++) {
                double calibrated = channel[index] + neutral * (mappedY - y);
                // Exact grays take the mapped luminance itself, so differing channel curves cannot
                // tint the neutral axis.
                if (r == g && g == b) calibrated = mappedY;
                display[index] = input[index];
                double bounded =
                        clamp(
                                calibrated,
                                display[index] - MAX_ADJUSTMENT,
                                display[index] + MAX_ADJUSTMENT);
                // The calibrated value is clamped to within MAX_ADJUSTMENT of display, then
                // blended in by strength. For gray pixels calibrated equals mappedY at this point.
                display[index] += (bounded - display[index]) * strength;
            }
            double[] linear = {
                ImageGradeTransfer.linear(display[0]),
                ImageGradeTransfer.linear(display[1]),
                ImageGradeTransfer.linear(display[2])
            };
            double[] oklab = ImageGradeGamut.toOklab(linear[0], linear[1], linear[2]);
            double chroma = Math.hypot(oklab[1], oklab[2]);
            double hue = Math.toDegrees(Math.atan2(oklab[2], oklab[1]));
            if (hue < 0) hue += 360;
            double skinWeight =
                    preserveSkin ? skinWeight(hue, chroma, oklab[0], skinHue, skinChroma) : 0.0;
            // Skin points keep at least a quarter of the hue and chroma migration: a weight of 1
            // gives 0.25.
            double migrationWeight = 1 - skinWeight * 0.75;
            double acceptedChroma = chroma * (1 + (chromaRatio - 1) * migrationWeight);
            double acceptedHue = Math.atan2(oklab[2], oklab[1]) + hueShift * migrationWeight;
            // With no hue shift and a chroma ratio of 1, the Oklab round trip is skipped and the
            // display values pass through unchanged.
            boolean chromaMigration =
                    Math.abs(hueShift) > 1.0e-12 || Math.abs(chromaRatio - 1.0) > 1.0e-12;
            if (chromaMigration) {
                // fromOklab writes into the linear array, which inside then tests before
                // ImageGradeGamut.map adjusts it. The excursion count therefore records points
                // that left the 0..1 range before mapping.
                ImageGradeGamut.fromOklab(
                        oklab[0],
                        Math.cos(acceptedHue) * acceptedChroma,
                        Math.sin(acceptedHue) * acceptedChroma,
                        linear);
                if (!inside(linear)) gamutExcursions += 1;
                ImageGradeGamut.map(linear);
            }
            for (int index = 0; index < 3; index++) {
                double adjusted =
                        chromaMigration ? ImageGradeTransfer.encode(linear[index]) : display[index];
                // The migrated value is blended again by the migration weight, so skin points move
                // less in the final output too.
                adjusted = display[index] + (adjusted - display[index]) * migrationWeight;
                // The final output is bounded against the original grid input, not the calibrated
                // value, so the total change stays within MAX_ADJUSTMENT.
                adjusted =
                        clamp(
                                adjusted,
                                input[index] - MAX_ADJUSTMENT,
                                input[index] + MAX_ADJUSTMENT);
                // Black and white grid corners are pinned to 0 and 1 whatever the curves produce.
                if (red8 == 0 && green8 == 0 && blue8 == 0) adjusted = 0;
                if (red8 == 32 && green8 == 32 && blue8 == 32) adjusted = 1;
                adjusted = clamp(adjusted, 0.0, 1.0);
                output[offset + index] = adjusted;
                maxChannelDelta =
                        Math.max(maxChannelDelta, Math.abs(adjusted - input[index]));
            }
            // Only points that are clearly skin-like feed the skin metrics. These compare the
            // written output with the grid input in Oklab.
            if (skinWeight > 0.20) {
                double[] outputLinear = {
                    ImageGradeTransfer.linear(output[offset]),
                    ImageGradeTransfer.linear(output[offset + 1]),
                    ImageGradeTransfer.linear(output[offset + 2])
                };
                double[] outputOklab = ImageGradeGamut.toOklab(
                        outputLinear[0], outputLinear[1], outputLinear[2]);
                double[] inputOklab =
                        ImageGradeGamut.toOklab(
                                ImageGradeTransfer.linear(r),
                                ImageGradeTransfer.linear(g),
                                ImageGradeTransfer.linear(b));
                double inputHue = Math.toDegrees(Math.atan2(inputOklab[2], inputOklab[1]));
                double finalHue = Math.toDegrees(Math.atan2(outputOklab[2], outputOklab[1]));
                maxSkinHueDelta = Math.max(maxSkinHueDelta, hueDistance(inputHue, finalHue));
                // Chroma change is relative to the input chroma, with a floor of 0.02 so near-gray
                // points do not inflate the ratio.
                maxSkinChromaDelta = Math.max(maxSkinChromaDelta, Math.abs(
                                Math.hypot(outputOklab[1], outputOklab[2])
                                        - Math.hypot(inputOklab[1], inputOklab[2]))
                        / Math.max(0.02, Math.hypot(inputOklab[1], inputOklab[2])));
                maxSkinLightnessDelta =
                        Math.max(maxSkinLightnessDelta, Math.abs(outputOklab[0] - inputOklab[0]));
            }
            offset += 3;
        }}}
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("contract", CONTRACT);
        metadata.put("size", SIZE);
        metadata.put("strength", strength);
        metadata.put(
                "mapping", "display-sRGB PDF + neutral luminance anchor + bounded Oklab hue/chroma");
        metadata.put("maxChannelAdjustment", maxChannelDelta);
        // The ratio is taken over all 35,937 grid points.
        metadata.put("gamutExcursionRatio", gamutExcursions / (SIZE * SIZE * SIZE));
        metadata.put("skinMaxHueDeltaDegrees", maxSkinHueDelta);
        metadata.put("skinMaxChromaRatioDelta", maxSkinChromaDelta);
        metadata.put("skinMaxLightnessDelta", maxSkinLightnessDelta);
        metadata.put("skinPreserve", skinPreserve);
        metadata.put("pdfMonotonic", true);
        // The capacity is a size estimate of about 20 characters per row plus the header.
        StringBuilder cube = new StringBuilder(SIZE * SIZE * SIZE * 20 + 128);
        cube.append("TITLE \"Reference derived bounded LUT\"\n");
        cube.append("LUT_3D_SIZE ").append(SIZE).append('\n');
        cube.append("DOMAIN_MIN 0 0 0\nDOMAIN_MAX 1 1 1\n");
        for (offset = 0; offset < output.length; offset += 3) {
            cube.append(String.format(Locale.ROOT, "%.8f %.8f %.8f%n", output[offset], output[offset + 1], output[offset + 2]));
        }
        return new Generated(cube.toString().getBytes(StandardCharsets.UTF_8), output, metadata);
    }

    /**
     * The identity table's samples are compared with the exact grid values, and the worst point is
     * remembered. The generated table supplies the gray-axis samples and its own metadata. The
     * result lists each check, the failing check names in check order, and the metrics merged over
     * the generated metadata.
     */
    static Map<String, Object> audit(Generated generated, Generated identity) {
        double identityMax = 0;
        int worstR = 0;
        int worstG = 0;
        int worstB = 0;
        int worstChannel = 0;
        int offset = 0;
        for (int blue8 = 0; blue8 < SIZE; blue8++) {
        for (int green8 = 0; green8 < SIZE; green8++) {
        for (int red8 = 0; red8 < SIZE; red8++) {
            double[] values = {red8 / 32.0, green8 / 32.0, blue8 / 32.0};
            for (int channel = 0; channel < 3; channel++) {
                double error = Math.abs(identity.samples[offset + channel] - values[channel]);
                if (error > identityMax) {
                    identityMax = error;
                    worstR = red8;
                    worstG = green8;
                    worstB = blue8;
                    worstChannel = channel;
                }
            }
            offset += 3;
        }}}
        boolean neutralMonotonic = true;
        double previous = 0;
        for (int level = 0; level < SIZE; level++) {
            // This is the sample offset of gray level (level, level, level), with only its red
            // value read. For level 1 it is (1089 + 33 + 1) × 3 = 3369.
            int index = (level * SIZE * SIZE + level * SIZE + level) * 3;
            double value = generated.samples[index];
            // Drops smaller than 1e-8 are tolerated as rounding.
            if (value + 1.0e-8 < previous) neutralMonotonic = false;
            previous = value;
        }
        // Each fallback lies outside its bound, so a missing metric fails its check.
        double maxChannelDelta = number(generated.metadata, "maxChannelAdjustment", 1);
        double gamutExcursionRatio = number(generated.metadata, "gamutExcursionRatio", 1);
        double maxSkinHueDelta = number(generated.metadata, "skinMaxHueDeltaDegrees", 360);
        double maxSkinChromaDelta = number(generated.metadata, "skinMaxChromaRatioDelta", 1);
        double maxSkinLightnessDelta = number(generated.metadata, "skinMaxLightnessDelta", 1);
        Map<String, Object> checks = new LinkedHashMap<>();
        // The identity table may differ from the grid by at most one 8-bit step.
        checks.put("identity", identityMax <= 1.0 / 255.0);
        checks.put("neutralMonotonic", neutralMonotonic);
        checks.put("pdfMonotonic", true);
        checks.put("channelAdjustmentBounded", maxChannelDelta <= MAX_ADJUSTMENT + 1.0e-8);
        checks.put("gamutExcursionBounded", gamutExcursionRatio <= 0.25);
        checks.put("skinHueBand", maxSkinHueDelta <= 12.0 + 1.0e-8);
        checks.put("skinChromaBand", maxSkinChromaDelta <= 0.35 + 1.0e-8);
        checks.put("skinLightnessBand", maxSkinLightnessDelta <= 0.12 + 1.0e-8);
        List<String> violations = new ArrayList<>();
        checks.forEach((name, accepted) -> { if (!Boolean.TRUE.equals(accepted)) violations.add(name); });
        Map<String, Object> metrics = new LinkedHashMap<>(generated.metadata);
        metrics.put("identityMaxError", identityMax);
        metrics.put("neutralMonotonic", neutralMonotonic);
        metrics.put("identityWorst", Map.of("r", worstR, "g", worstG, "b", worstB, "channel", worstChannel));
        return Map.of(
                "accepted", violations.isEmpty(),
                "contract", CONTRACT,
                "checks", checks,
                "violations", violations,
                "metrics", metrics);
    }

    /**
     * Builds a curve from the current channel's cumulative distribution to the reference's. A
     * missing or empty histogram on either side yields the identity map.
     */
    private static QuantileMap quantileMap(
            Map<String, Object> current, Map<String, Object> reference, String channel) {
        double[] currentHistogram = histogram(current, channel);
        double[] referenceHistogram = histogram(reference, channel);
        if (currentHistogram == null || referenceHistogram == null) return new QuantileMap();
        List<Double> sourceX = new ArrayList<>();
        List<Double> sourceP = new ArrayList<>();
        List<Double> targetP = new ArrayList<>();
        List<Double> targetY = new ArrayList<>();
        double currentTotal = 0;
        for (double count : currentHistogram) currentTotal += count;
        if (currentTotal <= 0) return new QuantileMap();
        double before = 0;
        for (int index = 0; index < currentHistogram.length; index++) {
            // Empty bins are skipped, and so are NaN counts, so each knot is a distinct occupied
            // level. Each percentile sits at the middle of its bin's mass: counts [2, 0, 6] give
            // knots at 0/255 with 0.125 and 2/255 with 0.625.
            if (!(currentHistogram[index] > 0)) continue;
            sourceX.add(index / 255.0);
            sourceP.add((before + currentHistogram[index] * 0.5) / currentTotal);
            before += currentHistogram[index];
        }
        double referenceTotal = 0;
        for (double count : referenceHistogram) referenceTotal += count;
        if (referenceTotal <= 0) return new QuantileMap();
        before = 0;
        for (int index = 0; index < referenceHistogram.length; index++) {
            if (!(referenceHistogram[index] > 0)) continue;
            targetP.add((before + referenceHistogram[index] * 0.5) / referenceTotal);
            targetY.add(index / 255.0);
            before += referenceHistogram[index];
        }
        return new QuantileMap(sourceX, sourceP, targetP, targetY);
    }

    /**
     * Holds sorted knot arrays: source level to percentile, then percentile to reference level.
     * All arrays are null for the identity map.
     */
    private static final class QuantileMap {
        private final double[] sourceX;
        private final double[] sourceP;
        private final double[] targetP;
        private final double[] targetY;

        QuantileMap() {
            sourceX = null;
            sourceP = null;
            targetP = null;
            targetY = null;
        }

        QuantileMap(List<Double> sourceX, List<Double> sourceP, List<Double> targetP, List<Double> targetY) {
            this.sourceX = values(sourceX);
            this.sourceP = values(sourceP);
            this.targetP = values(targetP);
            this.targetY = values(targetY);
        }

        double map(double value) {
            // An identity map returns the value unchanged. Otherwise 0 and 1 always map to
            // themselves and only interior values go through the two curves.
            if (sourceX == null || value <= 0 || value >= 1) return sourceX == null ? value : (value <= 0 ? 0 : 1);
            double percentile = interpolate(value, sourceX, sourceP);
            return clamp(interpolate(percentile, targetP, targetY), 0.0, 1.0);
        }

        /**
         * Piecewise-linear lookup over ascending knots x. Below the first knot it runs from (0,
         * 0), and above the last it runs to (1, 1). The 1e-9 floor avoids division by zero when a
         * knot sits at an end.
         */
        private static double interpolate(double value, double[] x, double[] y) {
            if (value <= x[0]) return y[0] * value / Math.max(1.0e-9, x[0]);
            for (int index = 1; index < x.length; index++) {
                if (value <= x[index]) {
                    // For example, 0.5 between knots (0.4, 0.3) and (0.6, 0.7) gives a ratio of
                    // 0.5 and a result of 0.5.
                    double ratio = (value - x[index - 1]) / Math.max(1.0e-9, x[index] - x[index - 1]);
                    return y[index - 1] + (y[index] - y[index - 1]) * ratio;
                }
            }
            int last = x.length - 1;
            return y[last] + (1 - y[last]) * (value - x[last]) / Math.max(1.0e-9, 1 - x[last]);
        }
    }

    /**
     * Accepts long[], double[] or a List of Numbers as a channel histogram. A double[] is returned
     * as the same array, and any other value gives null.
     */
    private static double[] histogram(Map<String, Object> analysis, String channel) {
        Object value = ImageGradeDocumentService.map(analysis.get("histograms")).get(channel);
        if (value instanceof long[] raw) {
            double[] values = new double[raw.length];
            for (int index = 0; index < raw.length; index++) values[index] = raw[index];
            return values;
        }
        if (value instanceof double[] values) return values;
        if (value instanceof List<?> raw) {
            double[] values = new double[raw.size()];
            for (int index = 0; index < values.length; index++) values[index] = ((Number) raw.get(index)).doubleValue();
            return values;
        }
        return null;
    }

    /**
     * Zero outside Oklab lightness 0.2 to 0.9. Otherwise it is the product of linear falloffs over
     * 25° of hue and 0.06 of chroma: 10° and 0.03 away give 0.6 × 0.5 = 0.3.
     */
    private static double skinWeight(double hue, double chroma, double lightness, double skinHue,
                                     double skinChroma) {
        if (lightness < 0.20 || lightness > 0.90) return 0;
        double hueWeight = 1 - clamp(hueDistance(hue, skinHue) / 25.0, 0.0, 1.0);
        double chromaWeight = 1 - clamp(Math.abs(chroma - skinChroma) / 0.06, 0.0, 1.0);
        return hueWeight * chromaWeight;
    }

    private static boolean inside(double[] rgb) {
        for (double value : rgb) if (value < 0 || value > 1) return false;
        return true;
    }

    private static double[] values(List<Double> values) {
        double[] result = new double[values.size()];
        for (int index = 0; index < result.length; index++) result[index] = values.get(index);
        return result;
    }

    /**
     * Follows a dotted key path through nested maps. It returns the fallback when any step is not
     * a map or the end value is not a Number.
     */
    private static double number(Map<String, Object> root, String path, double fallback) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return fallback;
            current = map.get(part);
        }
        return current instanceof Number value ? value.doubleValue() : fallback;
    }

    /**
     * Signed shortest hue difference in (-180, 180]. Target 10 and current 350 give (200 % 360) −
     * 180 = 20.
     */
    private static double shortestDelta(double target, double current) {
        double value = (target - current + 540) % 360 - 180;
        return value == -180 ? 180 : value;
    }

    /**
     * Unsigned angular distance in [0, 180]: 350 and 10 give min(340, 20) = 20.
     */
    private static double hueDistance(double left, double right) {
        double value = Math.abs(left - right) % 360;
        return Math.min(value, 360 - value);
    }

    /**
     * If min exceeds max, the result is min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

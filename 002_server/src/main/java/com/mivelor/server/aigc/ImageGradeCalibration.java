/*
 * Turns a current analysis, an optional reference and an intent into a bounded edit plan: the
 * edited graph, per-control explanations, the target statistics, the starting residual and a hash.
 * plan first derives the target. It then estimates exposure, white-balance, Oklab
 * hue/chroma/lightness and tone-curve deltas, scaled by strength × gain × mood. Next it drops the
 * groups the Mode disables. Finally it writes the deltas either into the global adjustments or
 * into masked local operations, replacing earlier calibration operations and any earlier
 * calibration mask.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ImageGradeCalibration {
    static final String INVERSE_CONTRACT = "bounded-estimator-v1; candidate render is authoritative";
    /**
     * Sorted keys make the JSON bytes independent of Map.of iteration order, which keeps planHash
     * stable for equal inputs; the same mapper also performs deepCopy.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    /**
     * Ids of the operations plan writes; existing ones are removed first, so re-planning on its
     * own output replaces calibration instead of stacking it.
     */
    private static final List<String> OWN_OPS = List.of(
            "calibration-exposure", "calibration-tone", "calibration-color");

    /**
     * ALL enables adjustments, tone curve and colorTune; EXPOSURE keeps only adjustments
     * (exposure, temperature, tint), TONE only the curve, COLOR only colorTune, and BALANCED
     * adjustments plus colorTune without the curve.
     */
    enum Mode { ALL, EXPOSURE, TONE, COLOR, BALANCED }

    private ImageGradeCalibration() {}

    record Plan(ImageGradeEditGraph graph, List<Map<String, Object>> controllers,
                Map<String, Object> target, Map<String, Object> baselineResidual, String planHash) {}

    static Plan plan(Map<String, Object> current, Map<String, Object> reference, ImageGradeEditGraph source,
                     ImageGradeCalibrationIntent intent, double strength, double gain, String sourceMaskHash) {
        return plan(current, reference, source, intent, strength, gain, sourceMaskHash, Mode.ALL);
    }

    /**
     * A non-null sourceMaskHash makes the plan local, so deltas go into masked operations instead
     * of the global adjustments. Throws IllegalArgumentException unless strength and gain are
     * finite and within [0.05, 1].
     */
    static Plan plan(Map<String, Object> current, Map<String, Object> reference, ImageGradeEditGraph source,
                     ImageGradeCalibrationIntent intent, double strength, double gain, String sourceMaskHash,
                     Mode mode) {
        if (!Double.isFinite(strength) || strength < 0.05 || strength > 1
                || !Double.isFinite(gain) || gain < 0.05 || gain > 1) {
            throw new IllegalArgumentException("calibration_gain_invalid");
        }
        Map<String, Object> target = target(current, reference, intent);
        double moodGain = "soft".equals(intent.mood()) ? 0.65 : 1;
        // Example: strength 0.8, gain 0.5 and mood soft give 0.8 × 0.5 × 0.65 = 0.26, and every
        // estimate below is multiplied by this factor.
        double effective = strength * gain * moodGain;
        Map<String, Object> currentTonal = ImageGradeDocumentService.map(current.get("tonal"));
        Map<String, Object> targetTonal = ImageGradeDocumentService.map(target.get("tonal"));
        Map<String, Object> currentColor = ImageGradeDocumentService.map(current.get("color"));
        Map<String, Object> targetColor = ImageGradeDocumentService.map(target.get("color"));
        Map<String, Object> currentOklab = ImageGradeDocumentService.map(current.get("oklab"));
        Map<String, Object> targetOklab = ImageGradeDocumentService.map(target.get("oklab"));
        boolean local = sourceMaskHash != null;
        // Skin protection needs both the intent flag and a Boolean true at skinTone.detected; a
        // missing or non-Boolean value leaves it off. When it is on, the hue, chroma and lightness
        // gains and bounds shrink.
        boolean protectSkin = intent.skinPreserve() && ImageGradeDocumentService.map(current.get("skinTone"))
                .get("detected") instanceof Boolean detected && detected;
        List<Map<String, Object>> controllers = new ArrayList<>();
        // Exposure is the log2 ratio of luminance means, offset by 0.02 so a zero mean cannot
        // divide by zero, times 0.65. Example: target 0.5 and current 0.23 give log2(0.52 / 0.25)
        // ≈ 1.06, × 0.65 ≈ 0.69 at effective 1, just inside ±0.75.
        double exposure = clamp(Math.log((number(targetTonal, "mean", .5) + .02)
                / (number(currentTonal, "mean", .5) + .02)) / Math.log(2) * .65 * effective, -.75, .75);
        controllers.add(controller("adjustments", "exposure", exposure, -.75, .75,
                "Luminance-mean ratio estimate; clipping and residual are rechecked after rendering."));
        // Temperature follows the red change minus the blue change, in percent: red up 0.03 and
        // blue down 0.03 give (0.03 + 0.03) × 100 = 6 before scaling by effective.
        double temperature = clamp((number(targetColor, "meanRed", .5) - number(currentColor, "meanRed", .5)
                - (number(targetColor, "meanBlue", .5) - number(currentColor, "meanBlue", .5))) * 100 * effective,
                -18, 18);
        double redGreen = number(targetColor, "meanRed", .5) - number(currentColor, "meanRed", .5)
                + (number(targetColor, "meanBlue", .5) - number(currentColor, "meanBlue", .5));
        // Tint compares the green change with the average of the red and blue changes, so an equal
        // shift in all three channels yields zero tint.
        double tint = clamp((redGreen * .5 - (number(targetColor, "meanGreen", .5)
                - number(currentColor, "meanGreen", .5))) * 100 * effective, -18, 18);
        controllers.add(controller("adjustments", "temperature", temperature, -18, 18,
                "Channel-cast WB estimate, not an exact inverse."));
        controllers.add(controller("adjustments", "tint", tint, -18, 18,
                "Channel-cast WB estimate, not an exact inverse."));
        double hue = clamp(shortestDelta(number(targetOklab, "hue.meanDegrees", 0),
                number(currentOklab, "hue.meanDegrees", 0)) * effective * (protectSkin ? .35 : .7),
                protectSkin ? -8 : -15, protectSkin ? 8 : 15);
        // Chroma is relative to the current median; the 0.04 floor stops near-grey images from
        // producing huge ratios. Example: current 0.02 and target 0.05 give 0.03 / 0.04 = 0.75, ×
        // 0.7 at effective 1 = 0.525, clamped to 0.12.
        double chroma = clamp((number(targetOklab, "chroma.p50", 0) - number(currentOklab, "chroma.p50", 0))
                / Math.max(.04, number(currentOklab, "chroma.p50", 0)) * effective * (protectSkin ? .35 : .7),
                protectSkin ? -.06 : -.12, protectSkin ? .06 : .12);
        double lightness = clamp((lightness(target) - lightness(current)) * effective * (protectSkin ? .5 : 1),
                protectSkin ? -.06 : -.1, protectSkin ? .06 : .1);
        Map<String, Object> colorParameters = Map.of("hueShift", hue, "chroma", chroma, "lightness", lightness);
        controllers.add(controller("colorTune", "hueShift", hue, protectSkin ? -8 : -15, protectSkin ? 8 : 15,
                protectSkin ? "Skin-preserving hue gain attenuation." : "Oklab dominant-hue residual estimate."));
        controllers.add(controller("colorTune", "chroma", chroma, protectSkin ? -.06 : -.12, protectSkin ? .06 : .12,
                "Relative Oklab chroma estimate with bounded gain."));
        controllers.add(controller("colorTune", "lightness", lightness, protectSkin ? -.06 : -.1, protectSkin ? .06 : .1,
                "Oklab lightness residual estimate."));
        List<Map<String, Object>> points = tonePoints(current, target, effective * .65);
        controllers.add(Map.of("op", "toneCurve", "param", "points", "points", points,
                "bounds", Map.of("endpointFixed", true, "maxOffset", .20),
                "reason", "Monotone quantile-pair estimate", "inverseContract", INVERSE_CONTRACT));
        boolean exposureActive = mode == Mode.ALL || mode == Mode.EXPOSURE || mode == Mode.BALANCED;
        boolean toneActive = mode == Mode.ALL || mode == Mode.TONE;
        boolean colorActive = mode == Mode.ALL || mode == Mode.COLOR || mode == Mode.BALANCED;
        boolean monochrome = colorActive && "monochrome".equals(intent.mood());
        // Disabled groups are removed from the controllers and their deltas zeroed, because the
        // adjustments built below read these variables whatever the mode.
        if (!exposureActive) {
            controllers.removeIf(controller -> "adjustments".equals(controller.get("op")));
            exposure = 0d;
            temperature = 0d;
            tint = 0d;
        }
        if (!colorActive) {
            controllers.removeIf(controller -> "colorTune".equals(controller.get("op")));
            hue = 0d;
            chroma = 0d;
            lightness = 0d;
            colorParameters = Map.of("hueShift", 0, "chroma", 0, "lightness", 0);
        }
        if (!toneActive) {
            controllers.removeIf(controller -> "toneCurve".equals(controller.get("op")));
            points = List.of(Map.of("x", 0, "y", 0), Map.of("x", 1, "y", 1));
        }
        ImageGradeAdjustments base = source.globalAdjustments();
        // Local: the adjustments carry only the calibration deltas and zeros, and go into a masked
        // operation. Global: the deltas are added to the graph's existing global adjustments,
        // clamped to exposure ±5 and temperature/tint ±100; other fields are kept, except
        // saturation under monochrome.
        ImageGradeAdjustments adjustments = local
                ? new ImageGradeAdjustments(exposure, 0, 0, 0, 0, 0,
                monochrome ? -100 : 0, temperature, tint)
                : new ImageGradeAdjustments(
                clamp(base.exposure() + exposure, -5, 5), base.contrast(), base.highlights(), base.shadows(),
                base.whites(), base.blacks(),
                monochrome ? -100 : base.saturation(),
                clamp(base.temperature() + temperature, -100, 100), clamp(base.tint() + tint, -100, 100));
        ImageGradeEditGraph adjusted = local ? source : source.withGlobalAdjustments(adjustments);
        List<ImageGradeEditGraph.Operation> operations = new ArrayList<>();
        for (ImageGradeEditGraph.Operation operation : adjusted.operations()) {
            if (!OWN_OPS.contains(operation.operationId())) operations.add(operation);
        }
        String phase = local ? "local" : "global";
        String maskId = local ? "calibration-region" : null;
        List<ImageGradeEditGraph.Operation> additions = new ArrayList<>();
        // The local adjustments operation is added when exposure is active or monochrome needs its
        // −100 saturation; a global plan has already written these values into the graph.
        if (local && (exposureActive || monochrome)) additions.add(new ImageGradeEditGraph.Operation(
                "calibration-exposure", "adjustments", true, adjustments.toMap(), maskId, phase));
        if (toneActive) additions.add(new ImageGradeEditGraph.Operation(
                "calibration-tone", "toneCurve", true, Map.of("points", points), maskId, phase));
        if (colorActive) additions.add(new ImageGradeEditGraph.Operation(
                "calibration-color", "colorTune", true, colorParameters, maskId, phase));
        // New operations go after the leading run of operations whose phase ranks lower, so a
        // global plan inserts at index 0 and a local plan after the leading global operations. The
        // scan stops at the first operation that is not ranked lower.
        int boundary = 0;
        while (boundary < operations.size() && phaseRank(operations.get(boundary).phase()) < phaseRank(phase)) {
            boundary++;
        }
        operations.addAll(boundary, additions);
        // Any previous calibration-region mask is dropped; a local plan adds a raster mask tied to
        // sourceMaskHash, while a global plan leaves none.
        List<ImageGradeEditGraph.Mask> masks = new ArrayList<>();
        for (ImageGradeEditGraph.Mask mask : source.masks()) {
            if (!"calibration-region".equals(mask.maskId())) masks.add(mask);
        }
        if (local) masks.add(new ImageGradeEditGraph.Mask(
                "calibration-region", "raster", Map.of(), sourceMaskHash, false, 0));
        ImageGradeEditGraph graph = new ImageGradeEditGraph(source.schemaVersion(), operations, masks);
        Map<String, Object> residual = ImageGradeResidual.evaluate(target, current);
        String planHash = planHash(graph, intent, residual, strength, gain, sourceMaskHash, mode);
        return new Plan(graph, List.copyOf(controllers), target, residual, planHash);
    }

    /**
     * Starts from a deep copy of the reference, or of current when there is no reference, so the
     * edits land on a copy. It then shifts contrast, saturation, warmth, Oklab chroma and
     * percentile spread according to the intent.
     */
    private static Map<String, Object> target(Map<String, Object> current, Map<String, Object> reference,
                                              ImageGradeCalibrationIntent intent) {
        Map<String, Object> target = reference == null ? deepCopy(current) : deepCopy(reference);
        Map<String, Object> tonal = ImageGradeDocumentService.map(target.get("tonal"));
        Map<String, Object> color = ImageGradeDocumentService.map(target.get("color"));
        Map<String, Object> oklab = ImageGradeDocumentService.map(target.get("oklab"));
        // Dramatic mood with zero contrast acts as contrast 0.2; an explicit nonzero contrast is
        // used unchanged.
        double contrast = intent.contrast() + ("dramatic".equals(intent.mood()) && intent.contrast() == 0 ? .2 : 0);
        tonal.put("dynamicRange", clamp(number(tonal, "dynamicRange", .5) * (1 + .20 * contrast), 0, 1));
        double saturation = clamp(number(color, "saturationP50", .20) * (1 + .20 * intent.chroma()), 0, 1);
        color.put("saturationP50", "monochrome".equals(intent.mood()) ? 0 : saturation);
        // Warmth moves red up and blue down by 0.03 per unit: warmth 1 turns 0.50/0.50 into
        // 0.53/0.47.
        color.put("meanRed", clamp(number(color, "meanRed", .5) + .03 * intent.warmth(), 0, 1));
        color.put("meanBlue", clamp(number(color, "meanBlue", .5) - .03 * intent.warmth(), 0, 1));
        Map<String, Object> chroma = new LinkedHashMap<>(ImageGradeDocumentService.map(oklab.get("chroma")));
        oklab.put("chroma", chroma);
        for (String key : List.of("p05", "p25", "p50", "p75", "p95")) {
            chroma.put(key, "monochrome".equals(intent.mood()) ? 0 : clamp(number(chroma, key, 0) * (1 + .20 * intent.chroma()), 0, 1));
        }
        Map<String, Object> percentiles = ImageGradeDocumentService.map(target.get("percentiles"));
        // Percentiles are stretched around their median, the outer ones twice as much as the inner
        // ones. With contrast 0.5, p50 0.5 and p05 0.1, p05 becomes 0.5 − 0.4 × 1.1 = 0.06.
        if (!percentiles.isEmpty()) {
            double p50 = number(percentiles, "p50", .5);
            percentiles.put("p05", clamp(p50 + (number(percentiles, "p05", 0) - p50) * (1 + .20 * contrast), 0, 1));
            percentiles.put("p25", clamp(p50 + (number(percentiles, "p25", 0) - p50) * (1 + .10 * contrast), 0, 1));
            percentiles.put("p75", clamp(p50 + (number(percentiles, "p75", 0) - p50) * (1 + .10 * contrast), 0, 1));
            percentiles.put("p95", clamp(p50 + (number(percentiles, "p95", 0) - p50) * (1 + .20 * contrast), 0, 1));
        }
        return target;
    }

    private static List<Map<String, Object>> tonePoints(Map<String, Object> current, Map<String, Object> target, double gain) {
        Map<String, Object> before = ImageGradeDocumentService.map(current.get("percentiles"));
        Map<String, Object> after = ImageGradeDocumentService.map(target.get("percentiles"));
        List<Map<String, Object>> points = new ArrayList<>();
        points.add(Map.of("x", 0, "y", 0));
        double previousX = 0;
        double previousY = 0;
        for (String key : List.of("p05", "p25", "p50", "p75", "p95")) {
            double x = number(before, key, .5);
            // Keys whose x does not increase or that reach 1 are skipped, so x stays strictly
            // increasing; repeated 0.5 defaults from missing keys are dropped this way.
            if (x <= previousX || x >= 1) continue;
            double desired = clamp(number(after, key, x), x - .20, x + .20);
            // The target is limited to ±0.20 from x, then moved by the gain, and y is floored at
            // the previous y so the curve never falls. Example: x 0.2, target 0.35 and gain 0.5
            // give y 0.275.
            double y = clamp(x + (desired - x) * gain, previousY, 1);
            points.add(Map.of("x", x, "y", y));
            previousX = x;
            previousY = y;
        }
        points.add(Map.of("x", 1, "y", 1));
        return points;
    }

    private static Map<String, Object> controller(String op, String param, double delta,
                                                  double min, double max, String reason) {
        return Map.of("op", op, "param", param, "delta", delta,
                "bounds", Map.of("min", min, "max", max), "reason", reason, "inverseContract", INVERSE_CONTRACT);
    }

    private static String planHash(ImageGradeEditGraph graph, ImageGradeCalibrationIntent intent,
                                   Map<String, Object> residual, double strength, double gain, String maskHash,
                                   Mode mode) {
        try {
            Map<String, Object> canonical = Map.of("graph", graph.toMap(), "intentHash", intent.intentHash(),
                    "residual", residual, "strength", strength, "gain", gain,
                    "maskHash", maskHash == null ? "" : maskHash, "mode", mode.name(),
                    "inverseContract", INVERSE_CONTRACT);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(JSON.writeValueAsBytes(canonical)));
        } catch (NoSuchAlgorithmException | IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Round-trips through Jackson, producing fresh LinkedHashMaps for nested maps so later puts on
     * the copy do not reach the source.
     */
    private static Map<String, Object> deepCopy(Map<String, Object> value) {
        return JSON.convertValue(value, LinkedHashMap.class);
    }

    private static int phaseRank(String phase) {
        return "global".equals(phase) ? 0 : "local".equals(phase) ? 1 : 2;
    }

    /**
     * Returns the signed difference in (−180, 180]: target 10 and current 350 give (200 % 360) −
     * 180 = 20, and an exact half-turn yields +180.
     */
    private static double shortestDelta(double target, double current) {
        double delta = (target - current + 540) % 360 - 180;
        return delta == -180 ? 180 : delta;
    }

    /**
     * Walks a dot-separated path through nested maps; a non-map step, a missing value, a
     * non-number or a non-finite number returns the fallback.
     */
    private static double number(Map<String, Object> map, String path, double fallback) {
        Object current = map;
        for (String field : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> nested)) return fallback;
            current = nested.get(field);
        }
        return current instanceof Number value && Double.isFinite(value.doubleValue())
                ? value.doubleValue() : fallback;
    }

    private static double lightness(Map<String, Object> analysis) {
        return number(analysis, "oklab.lightness.p50", number(analysis, "percentiles.p50", .5));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

/*
 * Compares a reference analysis map with a candidate analysis map and reduces their differences to
 * one weighted score. Each metric is read by dotted path with fallbacks and becomes a signed delta
 * or an unsigned distance. That value is divided by a tolerance, capped at 1, and averaged using
 * fixed weights. Skin-tone metrics are included only when either side reports detected skin. The
 * result carries the contract name, the score, the per-component breakdown and the weight sum.
 */
package com.mivelor.server.aigc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministic preservation residual between two analyses; not an aesthetic score. */
final class ImageGradeResidual {
    static final String CONTRACT = "image-grade-residual-v1";

    private ImageGradeResidual() { }

    static Map<String, Object> evaluate(Map<String, Object> reference,
                                        Map<String, Object> candidate) {
        Map<String, Object> components = new LinkedHashMap<>();
        // Histograms are compared as half the summed absolute difference over 36 bins, and the
        // tolerance of 1.0 passes that distance through unscaled.
        add(components, "hueHistogram",
                distance(histogram(ImageGradeDocumentService.map(reference.get("oklab"))),
                        histogram(ImageGradeDocumentService.map(candidate.get("oklab")))),
                1.0, 0.30, false);
        // lightness() reads the Oklab median lightness, then percentiles.p50, then 0.5.
        add(components, "lightnessP50", lightness(reference) - lightness(candidate),
                0.25, 0.15, true);
        add(components, "chromaP50",
                delta(reference, candidate, "oklab.chroma.p50"), 0.08, 0.15, true);
        add(components, "dynamicRange",
                delta(reference, candidate, "tonal.dynamicRange"), 0.35, 0.10, true);
        add(components, "saturationP50",
                delta(reference, candidate, "color.saturationP50"), 0.35, 0.10, true);
        // The reference prefers clipping.shadow, then shadowClipRatio; the candidate reads
        // shadowClipRatio. A missing value counts as 0, and the highlight entry below follows the
        // same pattern.
        add(components, "shadowClip",
                number(reference, "clipping.shadow",
                        number(reference, "shadowClipRatio", 0.0))
                        - number(candidate, "shadowClipRatio", 0.0), 0.05, 0.05, true);
        add(components, "highlightClip",
                number(reference, "clipping.highlight",
                        number(reference, "highlightClipRatio", 0.0))
                        - number(candidate, "highlightClipRatio", 0.0), 0.05, 0.05, true);
        // The hue gap is wrapped before it is divided by 180, so opposite hues reach the cap of 1.
        add(components, "dominantHue",
                shortestDelta(number(reference, "oklab.hue.meanDegrees", 0.0),
                        number(candidate, "oklab.hue.meanDegrees", 0.0)),
                180.0, 0.10, true);
        Map<String, Object> referenceSkin =
                ImageGradeDocumentService.map(reference.get("skinTone"));
        Map<String, Object> candidateSkin =
                ImageGradeDocumentService.map(candidate.get("skinTone"));
        // The eight base weights sum to 1.00. Each of the four skin entries adds 0.025, so
        // sumWeights becomes 1.10 when skin is present.
        if (detected(referenceSkin) || detected(candidateSkin)) {
            add(components, "skinHue",
                    shortestDelta(number(referenceSkin, "meanHueDegrees", 0.0),
                            number(candidateSkin, "meanHueDegrees", 0.0)),
                    45.0, 0.025, true);
            add(components, "skinChroma",
                    number(referenceSkin, "meanChroma", 0.0)
                            - number(candidateSkin, "meanChroma", 0.0),
                    0.06, 0.025, true);
            // Skin lightness prefers meanLightness, then meanLuminance, then 0 on each side.
            add(components, "skinLightness",
                    number(referenceSkin, "meanLightness",
                            number(referenceSkin, "meanLuminance", 0.0))
                            - number(candidateSkin, "meanLightness",
                                    number(candidateSkin, "meanLuminance", 0.0)),
                    0.15, 0.025, true);
            add(components, "skinPixelRatio",
                    number(referenceSkin, "pixelRatio", 0.0)
                            - number(candidateSkin, "pixelRatio", 0.0),
                    0.20, 0.025, true);
        }
        // As an example, with no skin, hueHistogram normalized to 0.5 and every other component at
        // 0, the score is 0.5 × 0.30 / 1.00 = 0.15.
        double score = 0.0;
        double sumWeights = 0.0;
        for (Object value : components.values()) {
            Map<String, Object> component = ImageGradeDocumentService.map(value);
            score += ((Number) component.get("normalized")).doubleValue()
                    * ((Number) component.get("weight")).doubleValue();
            sumWeights += ((Number) component.get("weight")).doubleValue();
        }
        return Map.of(
                "residualContract", CONTRACT,
                "score", sumWeights == 0.0 ? 0.0 : score / sumWeights,
                "components", components,
                "sumWeights", sumWeights,
                "aestheticScore", false);
    }

    private static void add(Map<String, Object> out, String name, double distance,
                            double tolerance, double weight, boolean signed) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put(signed ? "delta" : "distance", distance);
        // For example, a lightness delta of 0.1 against a tolerance of 0.25 normalizes to 0.4,
        // while a delta of 0.4 caps at 1.
        component.put("normalized", Math.min(1.0, Math.abs(distance) / tolerance));
        component.put("weight", weight);
        out.put(name, component);
    }

    private static double distance(List<Double> reference, List<Double> candidate) {
        double total = 0.0;
        // Exactly 36 bins are compared: shorter lists are padded with zeros and entries past 36
        // are ignored. References [0.5, 0.5] against [1.0] sum to 1.0, giving a distance of 0.5.
        for (int i = 0; i < 36; i++) {
            double a = i < reference.size() ? reference.get(i) : 0.0;
            double b = i < candidate.size() ? candidate.get(i) : 0.0;
            total += Math.abs(a - b);
        }
        return total / 2.0;
    }

    private static List<Double> histogram(Map<String, Object> oklab) {
        if (oklab.get("hueHistogram") instanceof List<?> values) {
            // A missing or non-list histogram becomes empty, which compares as all zeros. An entry
            // that is not a Number throws ClassCastException.
            return values.stream().map(value -> ((Number) value).doubleValue()).toList();
        }
        return List.of();
    }

    private static boolean detected(Map<String, Object> skin) {
        // Only a Boolean true counts as detected; an absent key or the string "true" does not.
        return skin.get("detected") instanceof Boolean b && b;
    }

    private static double delta(Map<String, Object> reference,
                                Map<String, Object> candidate, String path) {
        return number(reference, path, 0.0) - number(candidate, path, 0.0);
    }

    private static double lightness(Map<String, Object> analysis) {
        return number(analysis, "oklab.lightness.p50",
                number(analysis, "percentiles.p50", 0.5));
    }

    private static double number(Map<String, Object> source, String path,
                                 double fallback) {
        Object current = source;
        // Each path segment steps one map level, so "oklab.chroma.p50" reads the map at oklab,
        // then chroma, then p50. A non-map level, a missing key, a non-number, or a NaN or
        // infinite value yields the fallback.
        for (String segment : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> values)) {
                return fallback;
            }
            current = values.get(segment);
        }
        return current instanceof Number value && Double.isFinite(value.doubleValue())
                ? value.doubleValue() : fallback;
    }

    private static double shortestDelta(double reference, double candidate) {
        // The result is wrapped into (-180, 180]. For example, reference 10 and candidate 350 give
        // (10 − 350 + 540) % 360 − 180 = 20. Reference 0 and candidate 180 give −180, which is
        // reported as 180.
        double delta = (reference - candidate + 540.0) % 360.0 - 180.0;
        return delta == -180.0 ? 180.0 : delta;
    }
}

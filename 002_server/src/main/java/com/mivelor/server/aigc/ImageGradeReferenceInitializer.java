/*
 * Derives starting grade adjustments by comparing tonal and color statistics of a reference image
 * analysis with those of the current image. Each statistic difference is scaled and clamped into
 * an adjustment: exposure, contrast, saturation, temperature and tint. Missing or non-numeric
 * statistics fall back to fixed defaults. The result packs these adjustments with a method tag,
 * both hashes and a limitations note into an immutable map.
 */
package com.mivelor.server.aigc;

import java.util.Map;

/**
 * Deterministic technical initializer; never treated as an aesthetic verdict.
 */
final class ImageGradeReferenceInitializer {
    private ImageGradeReferenceInitializer() {
    }

    /**
     * Map.of rejects null values, so both hash arguments must be non-null.
     */
    static Map<String, Object> initialize(
            Map<String, Object> currentAnalysis,
            Map<String, Object> referenceAnalysis,
            String referenceHash,
            String currentGraphHash
    ) {
        Map<String, Object> currentTonal = ImageGradeDocumentService.map(currentAnalysis.get("tonal"));
        Map<String, Object> referenceTonal = ImageGradeDocumentService.map(referenceAnalysis.get("tonal"));
        Map<String, Object> currentColor = ImageGradeDocumentService.map(currentAnalysis.get("color"));
        Map<String, Object> referenceColor = ImageGradeDocumentService.map(referenceAnalysis.get("color"));
        double currentMean = number(currentTonal, "mean", 0.5d);
        // Falling back to the current mean makes a missing reference mean yield exposure 0.
        double referenceMean = number(referenceTonal, "mean", currentMean);
        // Exposure in stops: log2 of the mean ratio, damped by 0.7. The 0.02 offset keeps black
        // means finite. Current 0.2 and reference 0.4 give log2(0.42/0.22) ≈ 0.93, times 0.7 ≈
        // 0.65.
        double exposure = clamp(Math.log((referenceMean + 0.02d) / (currentMean + 0.02d)) / Math.log(2d) * 0.70d, -2d, 2d);
        double currentRange = number(currentTonal, "dynamicRange", 0.5d);
        double referenceRange = number(referenceTonal, "dynamicRange", currentRange);
        // A dynamic range rising from 0.5 to 0.7 gives contrast 18.
        double contrast = clamp((referenceRange - currentRange) * 90d, -35d, 35d);
        double currentSaturation = number(currentColor, "saturationP50", 0.20d);
        // Unlike mean and range, a missing reference saturation falls back to 0.20 rather than the
        // current value, so a current value of 0.30 yields -10.
        double referenceSaturation = number(referenceColor, "saturationP50", 0.20d);
        double saturation = clamp((referenceSaturation - currentSaturation) * 100d, -35d, 35d);
        double referenceR = number(referenceColor, "meanRed", 0.5d);
        double referenceB = number(referenceColor, "meanBlue", 0.5d);
        double currentR = number(currentColor, "meanRed", 0.5d);
        double currentB = number(currentColor, "meanBlue", 0.5d);
        // Red gain minus blue gain: red +0.05 and blue -0.05 give 0.10 × 120 = 12.
        double temperature = clamp(((referenceR - currentR) - (referenceB - currentB)) * 120d, -30d, 30d);
        double referenceG = number(referenceColor, "meanGreen", 0.5d);
        double currentG = number(currentColor, "meanGreen", 0.5d);
        // Tint is the average red/blue shift minus the green shift; green +0.04 with red and blue
        // unchanged gives -0.04 × 120 = -4.8.
        double tint = clamp((((referenceR - currentR) + (referenceB - currentB)) * 0.5d - (referenceG - currentG)) * 120d, -30d, 30d);
        // The third and fourth adjustment slots are left at zero; no statistic feeds them.
        ImageGradeAdjustments adjustments = new ImageGradeAdjustments(exposure, contrast, 0d, 0d, saturation, temperature, tint);
        return Map.of(
                "method", "deterministic-technical-initializer-v1",
                "referenceHash", referenceHash,
                "currentGraphHash", currentGraphHash,
                "adjustments", adjustments.toMap(),
                "limitations", "Matches bounded technical statistics only; not a style-transfer or aesthetic verdict."
        );
    }

    private static double number(Map<String, Object> map, String field, double fallback) {
        // Anything that is not a Number, including null or a numeric string, uses the fallback.
        return map.get(field) instanceof Number number ? number.doubleValue() : fallback;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

/*
 * Compares skin-region measurements of a baseline image with those of a candidate grade and
 * returns a result map with an accepted flag, a status, a list of violations and, on the full
 * path, the computed metrics. evaluate accepts straight away when the baseline has no usable skin
 * region or the grade is explicitly monochrome. Otherwise it checks pixel coverage, hue, chroma,
 * lightness and texture detail against fixed limits, and each failed check adds one violation map.
 * Missing or non-finite inputs fall back to defaults through number.
 */
package com.mivelor.server.aigc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Checks that a candidate grade keeps the baseline's skin-tone metrics within fixed limits. */
final class ImageGradeSkinGuard {

    static final String CONTRACT = "image-grade-skin-guard-v1";
    private static final double MIN_PIXEL_RATIO = 0.5;
    private static final double MAX_HUE_DELTA_DEGREES = 12.0;
    private static final double MAX_CHROMA_RATIO_DELTA = 0.35;
    private static final double MAX_LIGHTNESS_DELTA = 0.12;
    private static final double MIN_DETAIL_RATIO = 0.5;

    private ImageGradeSkinGuard() {}

    static Map<String, Object> evaluate(
        Map<String, Object> baseline,
        Map<String, Object> candidate,
        boolean monochrome
    ) {
        // A baseline without a detected skin region, or with less than 0.1% skin pixels, gives a
        // pass with status not_applicable and no metrics key.
        if (!(baseline.get("detected") instanceof Boolean detected && detected)
            || number(baseline, "pixelRatio", 0.0) < 0.001) {
            return Map.of("contract", CONTRACT, "accepted", true, "status", "not_applicable",
                "violations", List.of());
        }
        List<Map<String, Object>> violations = new ArrayList<>();
        // Monochrome acceptance happens before any candidate value is read, so a monochrome grade
        // never reaches the rejection checks below.
        if (monochrome) {
            return Map.of("contract", CONTRACT, "accepted", true, "status", "monochrome_explicit",
                "violations", List.of(), "metrics", Map.of("allowMonochrome", true));
        }
        // A candidate with no detected skin is rejected at once with an actual ratio of 0, a limit
        // of half the baseline ratio and an empty metrics map.
        if (!(candidate.get("detected") instanceof Boolean afterDetected && afterDetected)) {
            violations.add(violation("skin_region_lost", "pixelRatio",
                number(baseline, "pixelRatio", 0.0), 0.0, number(baseline, "pixelRatio", 0.0) * MIN_PIXEL_RATIO));
            return result(false, violations, Map.of());
        }
        double beforePixelRatio = number(baseline, "pixelRatio", 0.0);
        double afterPixelRatio = number(candidate, "pixelRatio", 0.0);
        // Coverage must keep at least half the baseline ratio: a baseline of 0.20 and a candidate
        // of 0.09 fail against the 0.10 limit.
        if (afterPixelRatio < beforePixelRatio * MIN_PIXEL_RATIO) {
            violations.add(violation("skin_region_lost", "pixelRatio", beforePixelRatio, afterPixelRatio,
                beforePixelRatio * MIN_PIXEL_RATIO));
        }
        double beforeChroma = chroma(baseline);
        double afterChroma = chroma(candidate);
        // Hue is compared on the colour circle, so 350° and 10° are 20° apart rather than 340°.
        double hueDelta = hueDistance(number(baseline, "meanHueDegrees", 0.0),
            number(candidate, "meanHueDegrees", 0.0));
        // The hue check applies only when both chromas are at least 0.02 and the candidate's hue
        // concentration is at least 0.2, so a near-grey or scattered-hue region cannot raise a hue
        // violation.
        boolean meaningfulHue = beforeChroma >= 0.02 && afterChroma >= 0.02
            && number(candidate, "hueConcentration", 0.0) >= 0.2;
        if (!monochrome && meaningfulHue && hueDelta > MAX_HUE_DELTA_DEGREES) {
            violations.add(violation("skin_hue_delta", "hueDeltaDegrees", hueDelta, MAX_HUE_DELTA_DEGREES));
        }
        // Chroma change is measured relative to the baseline, with the divisor floored at 0.02 so
        // zero chroma cannot divide by zero: 0.10 to 0.14 gives 0.4, which exceeds 0.35.
        double chromaRatioDelta = Math.abs(afterChroma - beforeChroma) / Math.max(0.02, beforeChroma);
        if (!monochrome && chromaRatioDelta > MAX_CHROMA_RATIO_DELTA) {
            violations.add(violation("skin_chroma_delta", "chromaRatioDelta", chromaRatioDelta,
                MAX_CHROMA_RATIO_DELTA));
        }
        // Lightness uses an absolute difference on the value returned by lightness, which falls
        // back from meanLightness to meanLuminance.
        double lightnessDelta = Math.abs(lightness(candidate) - lightness(baseline));
        if (lightnessDelta > MAX_LIGHTNESS_DELTA) {
            violations.add(violation("skin_lightness_delta", "lightnessDelta", lightnessDelta,
                MAX_LIGHTNESS_DELTA));
        }
        double beforeDetail = number(baseline, "highFrequencyEnergy", 0.0);
        double afterDetail = number(candidate, "highFrequencyEnergy", 0.0);
        // The detail check is skipped when the baseline energy is essentially zero. For example,
        // 0.04 before and 0.015 after gives a ratio of 0.375, below the 0.5 limit.
        if (beforeDetail > 1.0E-6 && afterDetail < beforeDetail * MIN_DETAIL_RATIO) {
            violations.add(violation("skin_texture_loss", "highFrequencyRatio",
                afterDetail / beforeDetail, MIN_DETAIL_RATIO));
        }
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("hueDeltaDegrees", hueDelta);
        metrics.put("chromaRatioDelta", chromaRatioDelta);
        metrics.put("lightnessDelta", lightnessDelta);
        metrics.put("pixelRatioDelta", afterPixelRatio - beforePixelRatio);
        // When the baseline has no measurable detail, the reported ratio is 1.0 and not a division
        // by zero.
        metrics.put("detailRatio", beforeDetail <= 1.0E-6 ? 1.0 : afterDetail / beforeDetail);
        metrics.put("allowMonochrome", monochrome);
        return result(violations.isEmpty(), violations, metrics);
    }

    private static Map<String, Object> result(
        boolean accepted,
        List<Map<String, Object>> violations,
        Map<String, Object> metrics
    ) {
        // The status follows the accepted flag, so a call with no violations yields passed.
        return Map.of("contract", CONTRACT, "accepted", accepted,
            "status", accepted ? "passed" : "rejected", "violations", violations, "metrics", metrics);
    }

    private static Map<String, Object> violation(
        String code,
        String metric,
        double actual,
        double limit
    ) {
        // Used for single-value checks; the five-argument form also records the baseline value.
        return Map.of("code", code, "metric", metric, "actual", actual, "limit", limit);
    }

    private static Map<String, Object> violation(
        String code,
        String metric,
        double before,
        double after,
        double limit
    ) {
        return Map.of("code", code, "metric", metric, "baseline", before, "actual", after, "limit", limit);
    }

    private static double chroma(Map<String, Object> skin) {
        // Prefers meanChroma, then chromaP50, then 0.
        return number(skin, "meanChroma", number(skin, "chromaP50", 0.0));
    }

    private static double lightness(Map<String, Object> skin) {
        return number(skin, "meanLightness", number(skin, "meanLuminance", 0.0));
    }

    private static double hueDistance(double first, double second) {
        // For inputs 350 and 10 the raw delta is 340, and min(340, 20) returns 20.
        double delta = Math.abs(first - second) % 360.0;
        return Math.min(delta, 360.0 - delta);
    }

    private static double number(Map<String, Object> map, String field, double fallback) {
        // Any absent, non-numeric, NaN or infinite value yields the fallback.
        return map.get(field) instanceof Number number && Double.isFinite(number.doubleValue())
            ? number.doubleValue()
            : fallback;
    }
}

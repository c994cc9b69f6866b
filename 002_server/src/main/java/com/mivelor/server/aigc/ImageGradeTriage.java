/*
 * Reads clipping, tonal and detail metrics from a possibly nested map and adds one finding for
 * each fixed threshold that is crossed. It returns the findings together with the values it used,
 * fixed scope flags and, when given, the calibration intent with its hash. Missing or non-finite
 * values fall back to defaults: 0 for the clip ratios and detail energy, 1 for dynamic range and 8
 * for entropy.
 */
package com.mivelor.server.aigc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Produces normalised technical findings without claiming automatic reachability. */
final class ImageGradeTriage {

    static final String CONTRACT = "image-grade-triage-v1";

    private ImageGradeTriage() {}

    static Map<String, Object> evaluate(
        Map<String, Object> metrics,
        ImageGradeCalibrationIntent intent
    ) {
        List<Map<String, Object>> findings = new ArrayList<>();
        double shadowClip = number(metrics, "shadowClipRatio", 0.0);
        double highlightClip = number(metrics, "highlightClipRatio", 0.0);
        // Dotted paths are looked up through nested maps by number.
        double dynamicRange = number(metrics, "tonal.dynamicRange", 1.0);
        double highFrequency = number(metrics, "detail.highFrequencyEnergy", 0.0);
        double entropy = number(metrics, "tonal.entropy", 8.0);

        // The clipping checks include their 0.05 threshold, while the other checks compare
        // strictly.
        if (highlightClip >= 0.05)
            finding(findings, "highlight_clipping", "warning", highlightClip, 0.05,
                "Clipped highlights cannot be recovered from the flattened source; avoid promising highlight reconstruction.");
        if (shadowClip >= 0.05)
            finding(findings, "shadow_clipping", "warning", shadowClip, 0.05,
                "Clipped shadows cannot be recovered from the flattened source; protect remaining tonal separation.");
        if (dynamicRange < 0.25)
            finding(findings, "limited_dynamic_range", "info", dynamicRange, 0.25,
                "Use restrained contrast and inspect clipping after each real render.");
        if (entropy < 3.0)
            finding(findings, "limited_tonal_information", "info", entropy, 3.0,
                "Large flat regions limit what distribution matching can infer; prefer simple adjustments.");
        if (highFrequency > 0.08)
            finding(findings, "high_frequency_review", "info", highFrequency, 0.08,
                "High frequency may be texture, noise or sharpening; inspect 1:1 before choosing denoise.");
        // Low detail is flagged only for images of at least 64×64 = 4096 pixels; a missing
        // pixelCount defaults to 0 and skips this check.
        if (highFrequency < 0.002 && number(metrics, "pixelCount", 0.0) >= 64.0 * 64.0)
            finding(findings, "low_detail_review", "info", highFrequency, 0.002,
                "Low measured detail may be flat content or blur; this is not an autofocus verdict.");

        Map<String, Object> value = new LinkedHashMap<>();
        value.put("triageContract", CONTRACT);
        value.put("scope", "technical-risk-review; not an aesthetic, reachability, noise-cause or focus verdict");
        value.put("findings", findings);
        // The echoed metrics are the values actually compared, defaults included.
        value.put("metrics", Map.of("shadowClipRatio", shadowClip, "highlightClipRatio", highlightClip,
            "dynamicRange", dynamicRange, "entropy", entropy, "highFrequencyEnergy", highFrequency));
        value.put("reachabilityAssessment", "not_evaluated");
        value.put("automaticStyleDecision", false);
        // Without an intent, the intent and intentHash keys are left out.
        if (intent != null) {
            value.put("intent", intent.toMap());
            value.put("intentHash", intent.intentHash());
        }
        return value;
    }

    private static void finding(
        List<Map<String, Object>> findings,
        String code,
        String severity,
        double actual,
        double threshold,
        String action
    ) {
        findings.add(Map.of("code", code, "severity", severity, "actual", actual,
            "threshold", threshold, "action", action));
    }

    private static double number(Map<String, Object> map, String path, double fallback) {
        Object current = map;
        // Each dot-separated segment descends one map level, so tonal.entropy reads entropy inside
        // tonal; a non-map value partway along returns the fallback.
        for (String field : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> nested)) return fallback;
            current = nested.get(field);
        }
        return current instanceof Number number && Double.isFinite(number.doubleValue())
            ? number.doubleValue() : fallback;
    }
}

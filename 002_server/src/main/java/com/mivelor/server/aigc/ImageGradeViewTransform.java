/*
 * Validates the parameters of a pbrNeutral view transform and turns them into a per-pixel
 * operation that blends each RGB triple toward a tone-mapped copy by a strength in [0, 1].
 * validate and isIdentity share the strength check, and prepare runs validate before capturing the
 * strength in the returned lambda. neutral does the tone mapping in place: it lowers the color by
 * a small offset, compresses peaks at or above 0.76 toward 1, then pulls the channels toward the
 * new peak.
 */
package com.mivelor.server.aigc;

import java.util.Map;
import java.util.Set;

final class ImageGradeViewTransform {
    private static final double START_COMPRESSION = 0.76, DESATURATION = 0.15;
    private ImageGradeViewTransform() {}

    static void validate(Map<String, Object> parameters) {
        if (parameters == null || !Set.of("transform", "strength").equals(parameters.keySet())
            || !"pbrNeutral".equals(parameters.get("transform"))) {
            throw new IllegalArgumentException("view_transform_invalid");
        }
        strength(parameters);
    }

    static boolean isIdentity(Map<String, Object> parameters) {
        return strength(parameters) == 0.0;
    }

    static ImageGradeOperationRegistry.Prepared prepare(Map<String, Object> parameters) {
        validate(parameters);
        final var strength = strength(parameters);
        return rgb -> {
            // The tone map runs on a copy with negatives clamped to zero, while the blend uses the
            // unclamped input; strength 0 leaves rgb unchanged and strength 1 replaces it with the
            // target.
            final var target = new double[] {Math.max(0, rgb[0]), Math.max(0, rgb[1]), Math.max(0, rgb[2])};
            neutral(target);
            for (var channel = 0; channel < 3; ++channel) rgb[channel] += strength * (target[channel] - rgb[channel]);
        };
    }

    static void neutral(double[] color) {
        final var x = Math.min(color[0], Math.min(color[1], color[2]));
        // Near black the offset follows x minus 6.25x²: x = 0.04 gives 0.03, and x = 0.08 gives
        // 0.04, which meets the fixed offset used above.
        final var offset = x < 0.08 ? x - 6.25 * x * x : 0.04;
        for (var channel = 0; channel < 3; ++channel) color[channel] -= offset;
        final var peak = Math.max(color[0], Math.max(color[1], color[2]));
        if (peak < START_COMPRESSION) return;
        final var d = 1 - START_COMPRESSION;
        // With d = 0.24, a peak of 1 maps to 1 − 0.0576/0.48 = 0.88. At 0.76 the curve equals the
        // identity, and for any finite peak it stays below 1.
        final var newPeak = 1 - d * d / (peak + d - START_COMPRESSION);
        final var scale = newPeak / peak;
        for (var channel = 0; channel < 3; ++channel) color[channel] *= scale;
        // For that example g = 1 − 1/(0.15·0.12 + 1) ≈ 0.018, so the more a peak is compressed,
        // the further its channels move toward grey at newPeak.
        final var g = 1 - 1 / (DESATURATION * (peak - newPeak) + 1);
        for (var channel = 0; channel < 3; ++channel) color[channel] += g * (newPeak - color[channel]);
    }

    private static double strength(Map<String, Object> parameters) {
        if (!(parameters.get("strength") instanceof Number value)
            || !Double.isFinite(value.doubleValue()) || value.doubleValue() < 0 || value.doubleValue() > 1)
            throw new IllegalArgumentException("view_transform_strength_invalid");
        return value.doubleValue();
    }
}

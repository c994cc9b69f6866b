/*
 * Immutable set of nine grading sliders, checked on every construction: exposure must lie within
 * ±5, each other slider within ±100, and all must be finite. from reads a map whose keys are
 * exactly the nine field names or the older seven without whites and blacks, which then default to
 * 0. toMap always writes all nine fields in a fixed order, so a seven-field map comes back with
 * nine fields.
 */
package com.mivelor.server.aigc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public record ImageGradeAdjustments(
        double exposure,
        double contrast,
        double highlights,
        double shadows,
        double whites,
        double blacks,
        double saturation,
        double temperature,
        double tint
) {
    public static final Set<String> FIELDS = Set.of(
            "exposure", "contrast", "highlights", "shadows", "whites", "blacks",
            "saturation", "temperature", "tint");
    private static final Set<String> LEGACY_FIELDS = Set.of(
            "exposure", "contrast", "highlights", "shadows",
            "saturation", "temperature", "tint");

    /**
     * Runs for every construction path, including neutral and the seven-argument constructor, so
     * no out-of-range instance can exist.
     */
    public ImageGradeAdjustments {
        check("exposure", exposure, 5);
        check("contrast", contrast, 100);
        check("highlights", highlights, 100);
        check("shadows", shadows, 100);
        check("whites", whites, 100);
        check("blacks", blacks, 100);
        check("saturation", saturation, 100);
        check("temperature", temperature, 100);
        check("tint", tint, 100);
    }

    /**
     * Older seven-slider form; whites and blacks are set to 0.
     */
    public ImageGradeAdjustments(
            double exposure, double contrast, double highlights, double shadows,
            double saturation, double temperature, double tint) {
        this(exposure, contrast, highlights, shadows, 0, 0, saturation, temperature, tint);
    }

    public static ImageGradeAdjustments neutral() {
        return new ImageGradeAdjustments(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public static ImageGradeAdjustments from(Map<String, Object> values) {
        // The key set must match one of the two sets exactly; a map with an extra or missing key
        // is rejected rather than merged with defaults.
        if (values == null || (!values.keySet().equals(FIELDS)
                && !values.keySet().equals(LEGACY_FIELDS))) {
            throw new IllegalArgumentException("adjustments_fields_invalid");
        }
        return new ImageGradeAdjustments(
                value(values, "exposure"), value(values, "contrast"),
                value(values, "highlights"), value(values, "shadows"),
                optionalValue(values, "whites"), optionalValue(values, "blacks"),
                value(values, "saturation"), value(values, "temperature"),
                value(values, "tint"));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("exposure", exposure);
        values.put("contrast", contrast);
        values.put("highlights", highlights);
        values.put("shadows", shadows);
        values.put("whites", whites);
        values.put("blacks", blacks);
        values.put("saturation", saturation);
        values.put("temperature", temperature);
        values.put("tint", tint);
        return values;
    }

    private static double value(Map<String, Object> values, String field) {
        // A missing key gives null and fails here, just as a non-numeric value such as the string
        // "1" does.
        if (!(values.get(field) instanceof Number number)) {
            throw new IllegalArgumentException("adjustment_invalid: " + field);
        }
        return number.doubleValue();
    }

    private static double optionalValue(Map<String, Object> values, String field) {
        return values.containsKey(field) ? value(values, field) : 0;
    }

    private static void check(String field, double value, double limit) {
        // Bounds are inclusive: exposure 5 passes, 5.01 fails, and NaN or infinity always fails.
        if (!Double.isFinite(value) || Math.abs(value) > limit) {
            throw new IllegalArgumentException("adjustment_invalid: " + field);
        }
    }
}

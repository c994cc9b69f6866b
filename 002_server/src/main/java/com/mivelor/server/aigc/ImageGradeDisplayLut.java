/*
 * Validates and builds a display-LUT step that looks colours up in a cube LUT, taken either from a
 * built-in asset or from an imported artifact named by its hash, and mixes the result with the
 * input by strength. prepare repeats validate, loads and parses the LUT bytes, and returns a
 * per-pixel function that works on encoded values and converts back with
 * ImageGradeTransfer.linear.
 */
package com.mivelor.server.aigc;

import java.util.Map;
import java.util.Set;

/** Display LUT step: applies a built-in or imported cube LUT in encoded sRGB, mixed by strength. */
final class ImageGradeDisplayLut {
    private ImageGradeDisplayLut() {
    }

    /**
     * Requires exactly one source key plus exactly the three keys for that source; builtIn equal
     * to imported means both or neither was given. An imported hash must be 64 lowercase hex
     * characters, and strength is checked last.
     */
    static void validate(Map<String, Object> parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("display_lut_parameters_invalid");
        }
        boolean builtIn = parameters.get("assetId") instanceof String;
        boolean imported = parameters.get("lutHash") instanceof String;
        if (builtIn == imported) {
            throw new IllegalArgumentException("display_lut_source_invalid");
        }
        Set<String> expected = builtIn
                ? Set.of("assetId", "strength", "interpolation")
                : Set.of("lutHash", "strength", "interpolation");
        if (!expected.equals(parameters.keySet())) {
            throw new IllegalArgumentException("display_lut_parameters_invalid");
        }
        if (builtIn) {
            ImageGradeLutAssets.require(String.valueOf(parameters.get("assetId")));
        }
        if (imported && !String.valueOf(parameters.get("lutHash")).matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("display_lut_hash_invalid");
        }
        if (!(parameters.get("interpolation") instanceof String interpolation)
                || !Set.of("tetrahedral", "trilinear").contains(interpolation)) {
            throw new IllegalArgumentException("display_lut_interpolation_invalid");
        }
        strength(parameters);
    }

    /**
     * Zero strength counts as identity; strength still throws if the value is missing or out of
     * range.
     */
    static boolean isIdentity(Map<String, Object> parameters) {
        return strength(parameters) == 0;
    }

    static ImageGradeOperationRegistry.Prepared prepare(
            Map<String, Object> parameters, Map<String, byte[]> artifacts) {
        validate(parameters);
        byte[] bytes;
        if (parameters.get("assetId") instanceof String assetId) {
            bytes = ImageGradeLutAssets.bytes(assetId);
        } else {
            String hash = String.valueOf(parameters.get("lutHash"));
            bytes = artifacts.get(hash);
            if (bytes == null) {
                throw new IllegalArgumentException("display_lut_artifact_unavailable");
            }
        }
        ImageGradeCubeLut.CubeLut lut = ImageGradeCubeLut.parse(bytes);
        // The hash computed by the parser must match the requested one, so an artifact stored
        // under the wrong key is rejected.
        if (parameters.get("lutHash") instanceof String hash && !hash.equals(lut.hash())) {
            throw new IllegalArgumentException("display_lut_artifact_hash_mismatch");
        }
        boolean tetrahedral = "tetrahedral".equals(parameters.get("interpolation"));
        double mix = strength(parameters);
        // Encodes each linear channel after dropping negatives, clamps it to 0..1, applies the LUT
        // in place, then mixes in encoded space. With strength 0.5, an input of 0.4 that the LUT
        // maps to 0.6 becomes 0.5 before linear converts it back.
        return rgb -> {
            double inputRed = Math.max(0, Math.min(1, ImageGradeTransfer.encode(Math.max(0, rgb[0]))));
            double inputGreen = Math.max(0, Math.min(1, ImageGradeTransfer.encode(Math.max(0, rgb[1]))));
            double inputBlue = Math.max(0, Math.min(1, ImageGradeTransfer.encode(Math.max(0, rgb[2]))));
            rgb[0] = inputRed;
            rgb[1] = inputGreen;
            rgb[2] = inputBlue;
            ImageGradeCubeLut.apply(lut, tetrahedral, rgb);
            rgb[0] = ImageGradeTransfer.linear(inputRed + mix * (rgb[0] - inputRed));
            rgb[1] = ImageGradeTransfer.linear(inputGreen + mix * (rgb[1] - inputGreen));
            rgb[2] = ImageGradeTransfer.linear(inputBlue + mix * (rgb[2] - inputBlue));
        };
    }

    /**
     * Accepts any finite Number from 0 to 1 inclusive.
     */
    private static double strength(Map<String, Object> parameters) {
        if (!(parameters.get("strength") instanceof Number value)
                || !Double.isFinite(value.doubleValue())
                || value.doubleValue() < 0 || value.doubleValue() > 1) {
            throw new IllegalArgumentException("display_lut_strength_invalid");
        }
        return value.doubleValue();
    }
}

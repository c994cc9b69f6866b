/*
 * Validates and normalises a calibration intent and gives it a stable SHA-256 fingerprint. The
 * compact constructor fills in defaults and rejects bad values, so every instance holds a known
 * mood, gains in [-1, 1], non-null booleans and an immutable priority list. toMap feeds
 * intentHash, which ImageGradeCalibration folds into its plan hash.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record ImageGradeCalibrationIntent(String mood, Double contrast, Double chroma, Double warmth,
                                          Boolean skinPreserve, Boolean texturePreserve,
                                          List<String> regionPriorities, String referenceHash) {
    private static final Set<String> MOODS = Set.of("natural", "soft", "dramatic", "monochrome");
    private static final Set<String> ROLES = Set.of("generic", "subject", "skin", "sky", "highlight", "shadow", "texture");
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    /**
     * A null or blank mood becomes natural, null gains become 0 and null preserve flags become
     * true. regionPriorities is copied and may hold at most four known roles; List.copyOf throws
     * on null entries.
     */
    public ImageGradeCalibrationIntent {
        mood = mood == null || mood.isBlank() ? "natural" : mood;
        if (!MOODS.contains(mood)) throw new IllegalArgumentException("calibration_intent_invalid: mood");
        contrast = bounded("contrast", contrast);
        chroma = bounded("chroma", chroma);
        warmth = bounded("warmth", warmth);
        skinPreserve = skinPreserve == null || skinPreserve;
        texturePreserve = texturePreserve == null || texturePreserve;
        regionPriorities = regionPriorities == null ? List.of() : List.copyOf(regionPriorities);
        if (regionPriorities.size() > 4 || regionPriorities.stream().anyMatch(role -> !ROLES.contains(role))) {
            throw new IllegalArgumentException("calibration_intent_invalid: regionPriorities");
        }
        // A reference hash, when present, must be exactly 64 lowercase hex characters, the form
        // intentHash itself produces.
        if (referenceHash != null && !referenceHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("calibration_intent_invalid: referenceHash");
        }
    }

    /**
     * Every field is null, so all defaults apply: natural mood, zero gains and both preserve flags
     * true.
     */
    public static ImageGradeCalibrationIntent defaults() {
        return new ImageGradeCalibrationIntent(null, null, null, null, null, null, null, null);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("mood", mood);
        result.put("contrast", contrast);
        result.put("chroma", chroma);
        result.put("warmth", warmth);
        result.put("skinPreserve", skinPreserve);
        result.put("texturePreserve", texturePreserve);
        result.put("regionPriorities", regionPriorities);
        result.put("referenceHash", referenceHash);
        return result;
    }

    /**
     * Sorted-key JSON keeps the digest independent of map order, so equal intents hash equally.
     */
    public String intentHash() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.writeValueAsBytes(toMap())));
        } catch (NoSuchAlgorithmException | IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Null counts as 0; NaN, infinities and values outside [-1, 1] raise
     * calibration_intent_invalid with the field name.
     */
    private static double bounded(String field, Double value) {
        double resolved = value == null ? 0 : value;
        if (!Double.isFinite(resolved) || resolved < -1 || resolved > 1) {
            throw new IllegalArgumentException("calibration_intent_invalid: " + field);
        }
        return resolved;
    }
}

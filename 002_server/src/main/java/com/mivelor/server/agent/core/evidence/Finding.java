/*
 * An immutable record of one analysis finding. It has a map form for serialization and a one-line
 * text digest.
 */
package com.mivelor.server.agent.core.evidence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One finding of an evidence analysis mode, tied to the query it rests on.
 */
public record Finding(String id, FindingType type, Severity severity, String title, String detail,
                      double confidence, String queryRef, Map<String, Object> metrics) {

    public enum FindingType { TREND, ANOMALY, ATTRIBUTION, PATTERN, QUALITY, RELATIONSHIP, SEGMENT }

    public enum Severity { INFO, WARNING, CRITICAL, POSITIVE }

    /**
     * Expects type and severity to be non-null, since their names are read here. Null metrics
     * become an empty map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("type", type.name());
        map.put("severity", severity.name());
        map.put("title", title);
        map.put("detail", detail);
        map.put("confidence", confidence);
        map.put("queryRef", queryRef);
        map.put("metrics", metrics != null ? metrics : Map.of());
        return map;
    }

    /** One line: "[WARNING/ANOMALY] title — detail (conf 0.80, Q1)". */
    public String toDigest() {
        // A null or blank detail drops the dash part. Confidence prints with two decimals, so 0.8
        // shows as 0.80. A null queryRef prints as "null".
        return "[" + severity + "/" + type + "] " + title
                + (detail != null && !detail.isBlank() ? " — " + detail : "")
                + String.format(" (conf %.2f, %s)", confidence, queryRef);
    }
}

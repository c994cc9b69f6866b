/*
 * One diagnostic about a tool call: a code, a stage, a severity and a message, plus an optional
 * rule id, matched text and metadata. Callers build one with the factory and the three setters.
 * toMap and fromMap turn it into a plain map and back, and QueryAssessment uses them for its
 * signals list.
 */
package com.mivelor.server.agent.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/** One finding about a tool call: where it arose (stage), how bad it is, and what matched. */
public class ToolDiagnostic {

    public enum Stage { ROUTING, PREFLIGHT, LINT, EXECUTION, RESULT_ASSESSMENT }

    public enum Severity { WARNING, ERROR }

    private String code;
    private Stage stage;
    private Severity severity;
    private String message;
    private String ruleId;
    private String matchedText;
    private Map<String, Object> metadata;

    /**
     * The optional rule id, matched text and metadata stay null until their setters are called.
     */
    public static ToolDiagnostic of(String code, Stage stage, Severity severity, String message) {
        ToolDiagnostic d = new ToolDiagnostic();
        d.code = code;
        d.stage = stage;
        d.severity = severity;
        d.message = message;
        return d;
    }

    /** Reads back a map written by {@link #toMap()}; unknown enum names become null. */
    static ToolDiagnostic fromMap(Map<?, ?> map) {
        // Values go through str, so non-string values become their text form and a missing value
        // stays null; stage and severity use the lenient enum parse.
        ToolDiagnostic d = of(str(map.get("code")), parse(Stage.class, map.get("stage")),
                parse(Severity.class, map.get("severity")), str(map.get("message")));
        d.ruleId = str(map.get("ruleId"));
        d.matchedText = str(map.get("matchedText"));
        // Metadata is copied into a new map with keys converted to strings; a value that is not a
        // map leaves metadata null.
        if (map.get("metadata") instanceof Map<?, ?> m) {
            Map<String, Object> copy = new LinkedHashMap<>();
            m.forEach((k, v) -> copy.put(String.valueOf(k), v));
            d.metadata = copy;
        }
        return d;
    }

    /**
     * The four core keys are always written, possibly with null values, while the optional ones
     * appear only when set. Empty metadata is left out, so it reads back as null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("stage", stage != null ? stage.name() : null);
        map.put("severity", severity != null ? severity.name() : null);
        map.put("message", message);
        if (ruleId != null) map.put("ruleId", ruleId);
        if (matchedText != null) map.put("matchedText", matchedText);
        if (metadata != null && !metadata.isEmpty()) map.put("metadata", metadata);
        return map;
    }

    private static String str(Object o) {
        return o != null ? String.valueOf(o) : null;
    }

    /**
     * Lookup is case-sensitive: "ERROR" gives ERROR, but "error" or any unknown name gives null
     * instead of throwing.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, Object value) {
        try {
            return value != null ? Enum.valueOf(type, String.valueOf(value)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Severity getSeverity() { return severity; }
    public String getMessage() { return message; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public void setMatchedText(String matchedText) { this.matchedText = matchedText; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
}

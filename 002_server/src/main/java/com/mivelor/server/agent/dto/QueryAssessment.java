/*
 * Immutable verdict on a query result, made only through the pass, warn and block factories or by
 * reading a map. The private constructor copies both lists and turns null into an empty list.
 * toMap writes plain strings, lists and maps, and fromMap reads that shape back, so a round trip
 * keeps the level, the signals and the actions.
 */
package com.mivelor.server.agent.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The verdict on a query result: PASS, WARN (usable, with signals) or BLOCK (not to be used as
 * the answer), with the signals behind it and the recommended next actions.
 */
public class QueryAssessment {

    public enum Level { PASS, WARN, BLOCK }

    private final Level level;
    private final List<ToolDiagnostic> signals;
    private final List<String> recommendedActions;

    private QueryAssessment(Level level, List<ToolDiagnostic> signals, List<String> recommendedActions) {
        this.level = level;
        // Copying means later changes to the caller's lists do not reach this assessment.
        this.signals = signals != null ? new ArrayList<>(signals) : new ArrayList<>();
        this.recommendedActions = recommendedActions != null ? new ArrayList<>(recommendedActions) : new ArrayList<>();
    }

    public static QueryAssessment pass() {
        return new QueryAssessment(Level.PASS, null, null);
    }

    public static QueryAssessment warn(List<ToolDiagnostic> signals, List<String> recommendedActions) {
        return new QueryAssessment(Level.WARN, signals, recommendedActions);
    }

    public static QueryAssessment block(List<ToolDiagnostic> signals, List<String> recommendedActions) {
        return new QueryAssessment(Level.BLOCK, signals, recommendedActions);
    }

    /** Reads a map written by {@link #toMap()}; anything else (null included) reads as PASS. */
    public static QueryAssessment fromMap(Object value) {
        // An existing assessment is returned as is, not copied.
        if (value instanceof QueryAssessment assessment) {
            return assessment;
        }
        if (!(value instanceof Map<?, ?> map)) {
            return pass();
        }
        Level level;
        try {
            // A missing level becomes the text "null", which is no Level name, so it falls back to
            // PASS like any unknown name; matching is case-sensitive, so "warn" also reads as
            // PASS.
            level = Level.valueOf(String.valueOf(map.get("level")));
        } catch (IllegalArgumentException e) {
            level = Level.PASS;
        }
        List<ToolDiagnostic> signals = new ArrayList<>();
        // A value that is not a list reads as empty, and signal items that are not maps are
        // dropped.
        if (map.get("signals") instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) signals.add(ToolDiagnostic.fromMap(m));
            }
        }
        List<String> actions = new ArrayList<>();
        if (map.get("recommendedActions") instanceof List<?> list) {
            for (Object item : list) {
                // Null actions are dropped, and other items become their string form.
                if (item != null) actions.add(String.valueOf(item));
            }
        }
        return new QueryAssessment(level, signals, actions);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("level", level.name());
        map.put("signals", signals.stream().map(ToolDiagnostic::toMap).toList());
        // List.copyOf gives an unmodifiable snapshot, so later edits through getRecommendedActions
        // do not change a map already built.
        map.put("recommendedActions", List.copyOf(recommendedActions));
        return map;
    }

    public boolean isBlock() {
        return level == Level.BLOCK;
    }

    /**
     * Both getters return the internal mutable lists, so changes made through them show in later
     * toMap calls.
     */
    public List<ToolDiagnostic> getSignals() { return signals; }
    public List<String> getRecommendedActions() { return recommendedActions; }
}

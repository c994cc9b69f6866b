package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What semantic routing found for a goal: the pack and scenario, the tables, metrics, dimensions
 * and checks to use. "deterministic" bundles can drive a fixed plan; "hint_only" bundles are soft
 * hints for the ReAct loop. toMap/fromMap carry a bundle through the session snapshot.
 */
public class SemanticHintBundle {

    /**
     * fromMap copies matchType as any string, so a bundle read back may hold neither of these two
     * values.
     */
    public static final String DETERMINISTIC = "deterministic";
    public static final String HINT_ONLY = "hint_only";

    private String packId;
    private String packName;
    private String scenarioId;
    private String scenarioName;
    private String matchType;
    private double confidence;
    private String preferredFactTable;
    private List<String> backupTables = new ArrayList<>();
    private List<String> metrics = new ArrayList<>();
    private List<String> dimensions = new ArrayList<>();
    private List<String> checks = new ArrayList<>();
    private List<String> matchedSignals = new ArrayList<>();
    private boolean scopeLocked;
    private String scopeLockedReason;
    private List<Map<String, Object>> mediaFields = new ArrayList<>();
    private List<String> verifiedQueryHints = new ArrayList<>();
    private List<String> verifiedQueryFullSqls = new ArrayList<>();
    private List<String> terms = new ArrayList<>();
    private List<String> tableSelectionReasons = new ArrayList<>();

    public static SemanticHintBundle empty() {
        return new SemanticHintBundle();
    }

    /**
     * A deterministic bundle carries a scenario and checks, but no backup tables or verified
     * hints.
     */
    public static SemanticHintBundle deterministic(String packId, String packName, String scenarioId, String scenarioName,
                                                   String factTable, List<String> metrics, List<String> dimensions,
                                                   List<String> checks, double score) {
        SemanticHintBundle b = base(packId, packName, factTable, metrics, dimensions, score, DETERMINISTIC);
        b.scenarioId = scenarioId;
        b.scenarioName = scenarioName;
        b.checks = copy(checks);
        return b;
    }

    /**
     * A hint-only bundle carries backup tables and at most one verified hint, with no scenario and
     * no checks.
     */
    public static SemanticHintBundle hintOnly(String packId, String packName, String factTable, List<String> backupTables,
                                              List<String> metrics, List<String> dimensions, String verifiedHint,
                                              double score) {
        SemanticHintBundle b = base(packId, packName, factTable, metrics, dimensions, score, HINT_ONLY);
        b.backupTables = copy(backupTables);
        // List.of rejects null, hence the guard. The ArrayList wrapper keeps the list mutable for
        // later setters and callers.
        if (verifiedHint != null) b.verifiedQueryHints = new ArrayList<>(List.of(verifiedHint));
        return b;
    }

    /**
     * The lists are copied so that later changes to the caller's lists do not reach the bundle. A
     * null list becomes an empty one.
     */
    private static SemanticHintBundle base(String packId, String packName, String factTable, List<String> metrics,
                                           List<String> dimensions, double score, String matchType) {
        SemanticHintBundle b = new SemanticHintBundle();
        b.packId = packId;
        b.packName = packName;
        b.preferredFactTable = factTable;
        b.metrics = copy(metrics);
        b.dimensions = copy(dimensions);
        b.confidence = score;
        b.matchType = matchType;
        return b;
    }

    /**
     * A missing or blank pack id makes the whole bundle empty, whatever the other fields hold.
     */
    public boolean isEmpty() {
        return packId == null || packId.isBlank();
    }

    /**
     * Checks and backup tables alone do not count as useful. There must be a pack and also a fact
     * table, a metric, a dimension or a verified hint.
     */
    public boolean hasUsefulHints() {
        return !isEmpty() && (preferredFactTable != null || !metrics.isEmpty() || !dimensions.isEmpty()
                || !verifiedQueryHints.isEmpty());
    }

    /**
     * A hint-only bundle never qualifies, even when it has a fact table.
     */
    public boolean canBuildDeterministicPlan() {
        return DETERMINISTIC.equals(matchType) && preferredFactTable != null && !preferredFactTable.isBlank();
    }

    /**
     * At most one domain, the pack id.
     */
    public Set<String> getEffectiveDomains() {
        return isEmpty() ? Set.of() : Set.of(packId);
    }

    /** The plan's templateMatch view; empty when nothing matched. */
    public Map<String, Object> toTemplateMatch() {
        // LinkedHashMap keeps the key order. The lists go in by reference, so a change to them
        // through the map also changes this bundle.
        Map<String, Object> m = new LinkedHashMap<>();
        if (isEmpty()) return m;
        m.put("packId", packId);
        m.put("packName", packName);
        m.put("scenarioId", scenarioId);
        m.put("scenarioName", scenarioName);
        m.put("matchType", matchType);
        m.put("confidence", confidence);
        m.put("preferredFactTable", preferredFactTable);
        m.put("backupTables", backupTables);
        // The preferred table comes first, then the backups. For example, "f" with backups
        // ["a","b"] gives ["f","a","b"].
        List<String> tables = new ArrayList<>();
        if (preferredFactTable != null) tables.add(preferredFactTable);
        tables.addAll(backupTables);
        m.put("tables", tables);
        m.put("metrics", metrics);
        m.put("dimensions", dimensions);
        m.put("checks", checks);
        m.put("scopeLocked", scopeLocked);
        m.put("verifiedQueryHints", verifiedQueryHints);
        m.put("mediaFields", mediaFields);
        return m;
    }

    public Map<String, Object> toMap() {
        // This builds on the template view, which makes an empty bundle map to an empty map and
        // read back as empty. "tables" is dropped because it is derived and fromMap never reads
        // it.
        Map<String, Object> m = toTemplateMatch();
        if (m.isEmpty()) return m;
        m.remove("tables");
        m.put("matchedSignals", matchedSignals);
        m.put("scopeLockedReason", scopeLockedReason);
        m.put("verifiedQueryFullSqls", verifiedQueryFullSqls);
        m.put("terms", terms);
        m.put("tableSelectionReasons", tableSelectionReasons);
        return m;
    }

    @SuppressWarnings("unchecked")
    public static SemanticHintBundle fromMap(Map<String, Object> map) {
        SemanticHintBundle b = new SemanticHintBundle();
        if (map == null) return b;
        b.packId = text(map.get("packId"));
        b.packName = text(map.get("packName"));
        b.scenarioId = text(map.get("scenarioId"));
        b.scenarioName = text(map.get("scenarioName"));
        b.matchType = text(map.get("matchType"));
        // Any Number is accepted, so an Integer 1 reads as 1.0.
        b.confidence = map.get("confidence") instanceof Number n ? n.doubleValue() : 0.0;
        b.preferredFactTable = text(map.get("preferredFactTable"));
        b.backupTables = strings(map.get("backupTables"));
        b.metrics = strings(map.get("metrics"));
        b.dimensions = strings(map.get("dimensions"));
        b.checks = strings(map.get("checks"));
        b.matchedSignals = strings(map.get("matchedSignals"));
        // Only a Boolean true counts. The string "true" reads as false.
        b.scopeLocked = Boolean.TRUE.equals(map.get("scopeLocked"));
        b.scopeLockedReason = text(map.get("scopeLockedReason"));
        if (map.get("mediaFields") instanceof List<?> list) {
            // List items that are not maps are dropped. Maps are kept by reference, and their keys
            // are not checked to be strings.
            list.forEach(item -> { if (item instanceof Map<?, ?> f) b.mediaFields.add((Map<String, Object>) f); });
        }
        b.verifiedQueryHints = strings(map.get("verifiedQueryHints"));
        b.verifiedQueryFullSqls = strings(map.get("verifiedQueryFullSqls"));
        b.terms = strings(map.get("terms"));
        b.tableSelectionReasons = strings(map.get("tableSelectionReasons"));
        return b;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        // Null items are skipped. Every other item is turned into text with String.valueOf.
        if (value instanceof List<?> list) list.forEach(item -> { if (item != null) out.add(String.valueOf(item)); });
        return out;
    }

    private static List<String> copy(List<String> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public String getPackId() { return packId; }
    public String getPackName() { return packName; }
    public String getScenarioId() { return scenarioId; }
    public void setScenarioId(String scenarioId) { this.scenarioId = scenarioId; }
    public String getScenarioName() { return scenarioName; }
    public void setScenarioName(String scenarioName) { this.scenarioName = scenarioName; }
    public String getMatchType() { return matchType; }
    public double getConfidence() { return confidence; }
    public String getPreferredFactTable() { return preferredFactTable; }
    /**
     * Getters hand out the live lists. Setters store a copy, and a null argument becomes an empty
     * list.
     */
    public List<String> getBackupTables() { return backupTables; }
    public void setBackupTables(List<String> backupTables) { this.backupTables = copy(backupTables); }
    public List<String> getMetrics() { return metrics; }
    public List<String> getDimensions() { return dimensions; }
    public List<String> getChecks() { return checks; }
    public List<String> getMatchedSignals() { return matchedSignals; }
    public void setMatchedSignals(List<String> matchedSignals) { this.matchedSignals = copy(matchedSignals); }
    public boolean isScopeLocked() { return scopeLocked; }
    public void setScopeLocked(boolean scopeLocked) { this.scopeLocked = scopeLocked; }
    public String getScopeLockedReason() { return scopeLockedReason; }
    public void setScopeLockedReason(String scopeLockedReason) { this.scopeLockedReason = scopeLockedReason; }
    public List<Map<String, Object>> getMediaFields() { return mediaFields; }
    public void setMediaFields(List<Map<String, Object>> mediaFields) { this.mediaFields = mediaFields == null ? new ArrayList<>() : new ArrayList<>(mediaFields); }
    public List<String> getVerifiedQueryHints() { return verifiedQueryHints; }
    public void setVerifiedQueryHints(List<String> verifiedQueryHints) { this.verifiedQueryHints = copy(verifiedQueryHints); }
    public List<String> getVerifiedQueryFullSqls() { return verifiedQueryFullSqls; }
    public void setVerifiedQueryFullSqls(List<String> verifiedQueryFullSqls) { this.verifiedQueryFullSqls = copy(verifiedQueryFullSqls); }
    public List<String> getTerms() { return terms; }
    public List<String> getTableSelectionReasons() { return tableSelectionReasons; }
    public void setTableSelectionReasons(List<String> tableSelectionReasons) { this.tableSelectionReasons = copy(tableSelectionReasons); }
}

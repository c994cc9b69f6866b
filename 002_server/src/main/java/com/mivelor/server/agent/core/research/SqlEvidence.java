/*
 * Holds the SQL, result summary, key metrics and query receipts behind a hypothesis, together with
 * a provenance flag that says whether the evidence came from executed queries or was only
 * asserted. fromReceipts and the three-argument constructor give EXECUTED, while the no-argument
 * constructor and fromModelClaim give ASSERTED. fromMap restores whatever provenance is stored and
 * falls back to ASSERTED, and toMap writes back only the non-empty fields plus the provenance
 * name.
 */
package com.mivelor.server.agent.core.research;

import com.mivelor.server.agent.core.evidence.QuerySpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 假设节点的 SQL 证据（可选）
 */
public class SqlEvidence {

    public enum Provenance {
        EXECUTED,
        ASSERTED
    }

    private String sql;
    private String resultSummary;
    private Map<String, Object> keyMetrics;

    /**
     * Starts as an empty list, so toMap can test isEmpty without a null check.
     */
    private List<Map<String, Object>> queryReceipts = List.of();
    /**
     * The default for the no-argument constructor, which fromMap then overwrites.
     */
    private Provenance provenance = Provenance.ASSERTED;

    public SqlEvidence() {}

    public SqlEvidence(String sql, String resultSummary, Map<String, Object> keyMetrics) {
        this.sql = sql;
        this.resultSummary = resultSummary;
        this.keyMetrics = keyMetrics;
        this.provenance = Provenance.EXECUTED;
    }

    /** Construct EXECUTED evidence from complete successful query receipts. */
    public static SqlEvidence fromReceipts(List<Map<String, Object>> receipts, String summary) {
        // EXECUTED evidence needs at least one receipt, and every receipt must pass
        // QuerySpec.isCompleteReceipt; otherwise the call throws before anything is built.
        if (receipts == null || receipts.isEmpty()
                || !receipts.stream().allMatch(QuerySpec::isCompleteReceipt)) {
            throw new IllegalArgumentException(
                    "Complete successful query receipts required for EXECUTED evidence");
        }
        // The SQL is taken from the first receipt only; if that receipt has no "sql" entry,
        // String.valueOf stores the text "null".
        SqlEvidence evidence = new SqlEvidence(String.valueOf(receipts.getFirst().get("sql")), summary, null);
        evidence.queryReceipts = receipts.stream().map(QuerySpec::receiptHandle).toList();
        return evidence;
    }

    public boolean isExecuted() {
        return provenance == Provenance.EXECUTED;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (sql != null) m.put("sql", sql);
        if (resultSummary != null) m.put("resultSummary", resultSummary);
        if (keyMetrics != null && !keyMetrics.isEmpty()) m.put("keyMetrics", keyMetrics);
        // Empty receipt lists, null fields and empty metrics are left out, but provenance is
        // always written.
        if (!queryReceipts.isEmpty()) m.put("queryReceipts", queryReceipts);
        m.put("provenance", provenance.name());
        return m;
    }

    @SuppressWarnings("unchecked")
    public static SqlEvidence fromMap(Map<String, Object> m) {
        SqlEvidence e = new SqlEvidence();
        e.sql = (String) m.get("sql");
        e.resultSummary = (String) m.get("resultSummary");
        if (m.get("keyMetrics") instanceof Map<?, ?> km) {
            e.keyMetrics = (Map<String, Object>) km;
        }
        if (m.get("queryReceipts") instanceof List<?> receipts) {
            // Entries that are not maps are dropped before each one is converted with
            // QuerySpec.receiptHandle.
            e.queryReceipts = receipts.stream()
                    .filter(r -> r instanceof Map)
                    .map(r -> QuerySpec.receiptHandle((Map<String, Object>) r)).toList();
        }
        e.provenance = parseProvenance(m.get("provenance"));
        return e;
    }

    /** Parse model-written evidence; it is always ASSERTED and carries no query receipts. */
    public static SqlEvidence fromModelClaim(Map<String, Object> m) {
        // fromMap would keep a stored EXECUTED value, so both the provenance and the receipts are
        // reset after parsing.
        SqlEvidence e = fromMap(m);
        e.provenance = Provenance.ASSERTED;
        e.queryReceipts = List.of();
        return e;
    }

    private static Provenance parseProvenance(Object raw) {
        if (raw instanceof Provenance p) return p;
        if (raw instanceof String s) {
            // Matching ignores case and surrounding spaces, so " executed " gives EXECUTED;
            // unknown text, missing values and other types give ASSERTED.
            try { return Provenance.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        return Provenance.ASSERTED;
    }

    public Provenance getProvenance() { return provenance; }

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }

    public String getResultSummary() { return resultSummary; }
    public void setResultSummary(String resultSummary) { this.resultSummary = resultSummary; }

    public Map<String, Object> getKeyMetrics() { return keyMetrics; }
    public void setKeyMetrics(Map<String, Object> keyMetrics) { this.keyMetrics = keyMetrics; }
}

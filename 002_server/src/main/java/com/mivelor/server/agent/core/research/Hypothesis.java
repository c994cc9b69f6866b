/*
 * Holds one research-tree node and turns it into, and back from, a plain string-keyed map. The
 * node links to its parent by id and to its children by a list of ids, not by object references,
 * so the tree can be stored as flat maps. Status starts at PENDING and the anomaly score at 0.0
 * until set.
 */
package com.mivelor.server.agent.core.research;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a deep-research tree: a statement to check, the dimension it drills into, the SQL
 * evidence gathered for it and the verdict.
 */
public class Hypothesis {

    public enum Status { PENDING, IN_PROGRESS, CONFIRMED, REFUTED, ANOMALY_FOUND }

    private final String id;
    private final String parentId;
    private final String statement;
    private final int depth;
    private String dimension;
    private Status status = Status.PENDING;
    private double anomalyScore;
    private SqlEvidence evidence;
    private String insight;
    /**
     * Handed out live by getChildHypothesisIds, so callers add children to this node through that
     * list.
     */
    private final List<String> childHypothesisIds = new ArrayList<>();

    public Hypothesis(String id, String parentId, String statement, int depth) {
        this.id = id;
        this.parentId = parentId;
        this.statement = statement;
        this.depth = depth;
    }

    /** A verdict has been reached (confirmed, refuted or anomaly found). */
    public boolean isTerminal() {
        // With the five current statuses, isTerminal and isResolved are true for the same three.
        // They would differ only if a status were added to the enum.
        return status == Status.CONFIRMED || status == Status.REFUTED || status == Status.ANOMALY_FOUND;
    }

    /** Nothing is left to check on this node. */
    public boolean isResolved() {
        return status != Status.PENDING && status != Status.IN_PROGRESS;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("parentId", parentId);
        m.put("statement", statement);
        m.put("depth", depth);
        m.put("dimension", dimension);
        m.put("status", status.name());
        m.put("anomalyScore", anomalyScore);
        if (evidence != null) {
            m.put("evidence", evidence.toMap());
        }
        m.put("insight", insight);
        // Copied, so later changes to the map do not alter the node's child list, and the reverse.
        m.put("childHypothesisIds", new ArrayList<>(childHypothesisIds));
        return m;
    }

    @SuppressWarnings("unchecked")
    public static Hypothesis fromMap(Map<String, Object> m) {
        // A missing or non-numeric depth becomes 0. A non-string id, parent or statement fails the
        // cast with ClassCastException.
        Hypothesis h = new Hypothesis((String) m.get("id"), (String) m.get("parentId"), (String) m.get("statement"),
                m.get("depth") instanceof Number n ? n.intValue() : 0);
        h.dimension = (String) m.get("dimension");
        if (m.get("status") instanceof String s) {
            // Enum.valueOf needs the exact constant name, so an unknown status string throws
            // IllegalArgumentException. A missing status keeps PENDING.
            h.status = Status.valueOf(s);
        }
        if (m.get("anomalyScore") instanceof Number n) {
            h.anomalyScore = n.doubleValue();
        }
        if (m.get("evidence") instanceof Map<?, ?> e) {
            // The nested map is trusted to have string keys, as toMap writes it, and is rebuilt
            // through SqlEvidence.fromMap.
            h.evidence = SqlEvidence.fromMap((Map<String, Object>) e);
        }
        h.insight = (String) m.get("insight");
        if (m.get("childHypothesisIds") instanceof List<?> ids) {
            // Each child id is turned into its string form, so numeric ids read back as strings.
            ids.forEach(i -> h.childHypothesisIds.add(String.valueOf(i)));
        }
        return h;
    }

    public String getId() { return id; }
    public String getParentId() { return parentId; }
    public String getStatement() { return statement; }
    public int getDepth() { return depth; }
    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public double getAnomalyScore() { return anomalyScore; }
    public void setAnomalyScore(double anomalyScore) { this.anomalyScore = anomalyScore; }
    public SqlEvidence getEvidence() { return evidence; }
    public void setEvidence(SqlEvidence evidence) { this.evidence = evidence; }
    public String getInsight() { return insight; }
    public void setInsight(String insight) { this.insight = insight; }
    public List<String> getChildHypothesisIds() { return childHypothesisIds; }
}

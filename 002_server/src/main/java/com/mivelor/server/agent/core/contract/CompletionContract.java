/*
 * A mutable holder of a turn's completion requirements that round-trips through a plain map for
 * session storage. toMap writes enums as their names and copies every collection. fromMap reads
 * them back: it keeps defaults for missing or mistyped entries, but throws on enum names it
 * doesn't know. Setters copy their input, while getters return the live sets and lists.
 */
package com.mivelor.server.agent.core.contract;

import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.WorkflowType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a turn must deliver before it may finish: deliverables, evidence, allowed tools, preconditions
 * and stop conditions. Stored in the session as its map form.
 */
public class CompletionContract {

    /**
     * EnumSets iterate in declaration order, so toMap lists the deliverables in a stable order.
     */
    private Set<DeliverableType> requiredDeliverables = EnumSet.noneOf(DeliverableType.class);
    private Set<DeliverableType> optionalDeliverables = EnumSet.noneOf(DeliverableType.class);
    private Set<DeliverableType> forbiddenDeliverables = EnumSet.noneOf(DeliverableType.class);
    /**
     * Defaults to NONE. If null is set through the setter, toMap writes null.
     */
    private EvidenceRequirement requiredEvidence = EvidenceRequirement.NONE;
    private Set<String> allowedTools = new LinkedHashSet<>();
    private Set<String> allowedCapabilities = new LinkedHashSet<>();
    private List<String> finishPreconditions = new ArrayList<>();
    private List<String> stopConditions = new ArrayList<>();
    /**
     * Null until set. toMap then omits the key, and fromMap leaves it null when the key is absent.
     */
    private WorkflowType preferredWorkflow;
    /**
     * Zero by default, and also when the map holds no number for it.
     */
    private int requiredChartCount;
    private boolean allowPartialCompletion;
    /**
     * Free-form string pairs. fromMap turns every key, and every non-null value, into a string.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public boolean requiresDeliverable(DeliverableType type) {
        return requiredDeliverables.contains(type);
    }

    /**
     * Builds a snapshot with new lists and maps, so later changes to the contract don't reach a
     * map already stored.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("requiredDeliverables", names(requiredDeliverables));
        map.put("optionalDeliverables", names(optionalDeliverables));
        map.put("forbiddenDeliverables", names(forbiddenDeliverables));
        map.put("requiredEvidence", requiredEvidence != null ? requiredEvidence.name() : null);
        map.put("allowedTools", new ArrayList<>(allowedTools));
        map.put("allowedCapabilities", new ArrayList<>(allowedCapabilities));
        map.put("finishPreconditions", new ArrayList<>(finishPreconditions));
        map.put("stopConditions", new ArrayList<>(stopConditions));
        if (preferredWorkflow != null) {
            map.put("preferredWorkflow", preferredWorkflow.name());
        }
        map.put("requiredChartCount", requiredChartCount);
        map.put("allowPartialCompletion", allowPartialCompletion);
        map.put("attributes", new LinkedHashMap<>(attributes));
        return map;
    }

    public static CompletionContract fromMap(Map<String, Object> map) {
        CompletionContract c = new CompletionContract();
        // A null map yields an all-default contract: empty sets and lists, evidence NONE and no
        // workflow.
        if (map == null) {
            return c;
        }
        c.requiredDeliverables = deliverables(map.get("requiredDeliverables"));
        c.optionalDeliverables = deliverables(map.get("optionalDeliverables"));
        c.forbiddenDeliverables = deliverables(map.get("forbiddenDeliverables"));
        // Only a string value is read. A name that EvidenceRequirement does not define makes
        // valueOf throw IllegalArgumentException.
        if (map.get("requiredEvidence") instanceof String s) {
            c.requiredEvidence = EvidenceRequirement.valueOf(s);
        }
        c.allowedTools = new LinkedHashSet<>(strings(map.get("allowedTools")));
        c.allowedCapabilities = new LinkedHashSet<>(strings(map.get("allowedCapabilities")));
        c.finishPreconditions = strings(map.get("finishPreconditions"));
        c.stopConditions = strings(map.get("stopConditions"));
        if (map.get("preferredWorkflow") instanceof String s) {
            c.preferredWorkflow = WorkflowType.valueOf(s);
        }
        // Accepts any Number, such as Integer, Long or Double. A fractional value is truncated, so
        // 3.7 becomes 3.
        if (map.get("requiredChartCount") instanceof Number n) {
            c.requiredChartCount = n.intValue();
        }
        // Only a real Boolean true enables partial completion. The string "true" leaves it false.
        c.allowPartialCompletion = Boolean.TRUE.equals(map.get("allowPartialCompletion"));
        if (map.get("attributes") instanceof Map<?, ?> attrs) {
            // Null values stay null; other values become their string form, so 5 becomes "5".
            attrs.forEach((k, v) -> c.attributes.put(String.valueOf(k), v != null ? String.valueOf(v) : null));
        }
        return c;
    }

    private static List<String> names(Set<DeliverableType> types) {
        return types.stream().map(Enum::name).toList();
    }

    private static Set<DeliverableType> deliverables(Object value) {
        Set<DeliverableType> set = EnumSet.noneOf(DeliverableType.class);
        // Each element is turned into a string before valueOf, so an unknown name, or a null
        // element read as "null", throws.
        strings(value).forEach(s -> set.add(DeliverableType.valueOf(s)));
        return set;
    }

    /**
     * A value that isn't a collection, including null, gives an empty list. A null element becomes
     * the string "null".
     */
    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof Collection<?> items) {
            items.forEach(i -> list.add(String.valueOf(i)));
        }
        return list;
    }

    /**
     * Copies into a fresh EnumSet. A null argument yields an empty set.
     */
    private static Set<DeliverableType> copy(Set<DeliverableType> types) {
        Set<DeliverableType> set = EnumSet.noneOf(DeliverableType.class);
        if (types != null) {
            set.addAll(types);
        }
        return set;
    }

    /**
     * Getters return the live collections, so changes made through them alter the contract and its
     * next toMap.
     */
    public Set<DeliverableType> getRequiredDeliverables() { return requiredDeliverables; }
    public void setRequiredDeliverables(Set<DeliverableType> types) { this.requiredDeliverables = copy(types); }
    public Set<DeliverableType> getOptionalDeliverables() { return optionalDeliverables; }
    public void setOptionalDeliverables(Set<DeliverableType> types) { this.optionalDeliverables = copy(types); }
    public Set<DeliverableType> getForbiddenDeliverables() { return forbiddenDeliverables; }
    public void setForbiddenDeliverables(Set<DeliverableType> types) { this.forbiddenDeliverables = copy(types); }
    public EvidenceRequirement getRequiredEvidence() { return requiredEvidence; }
    public void setRequiredEvidence(EvidenceRequirement requiredEvidence) { this.requiredEvidence = requiredEvidence; }
    public Set<String> getAllowedTools() { return allowedTools; }
    /**
     * These setters copy their argument. Unlike the deliverable setters, they throw
     * NullPointerException when given null.
     */
    public void setAllowedTools(Set<String> allowedTools) { this.allowedTools = new LinkedHashSet<>(allowedTools); }
    public Set<String> getAllowedCapabilities() { return allowedCapabilities; }
    public void setAllowedCapabilities(Set<String> caps) { this.allowedCapabilities = new LinkedHashSet<>(caps); }
    public List<String> getFinishPreconditions() { return finishPreconditions; }
    public void setFinishPreconditions(List<String> finishPreconditions) { this.finishPreconditions = new ArrayList<>(finishPreconditions); }
    public List<String> getStopConditions() { return stopConditions; }
    public void setStopConditions(List<String> stopConditions) { this.stopConditions = new ArrayList<>(stopConditions); }
    public void setPreferredWorkflow(WorkflowType preferredWorkflow) { this.preferredWorkflow = preferredWorkflow; }
    public int getRequiredChartCount() { return requiredChartCount; }
    public void setRequiredChartCount(int requiredChartCount) { this.requiredChartCount = requiredChartCount; }
    public boolean isAllowPartialCompletion() { return allowPartialCompletion; }
    /**
     * Overwrites any value already stored under the key, but keeps the key's original position in
     * the insertion order.
     */
    public void setAttribute(String key, String value) { attributes.put(key, value); }
}

/*
 * Holds the classification of one task (its main and extra intents, expected deliverables,
 * workflow, data access mode, reasoning depth, risk, loop budget and flags) and turns it into a
 * plain string-keyed map and back. A new profile starts read-only, with no reasoning or evidence
 * demand, schema-first access, a default loop budget, confidence 1.0 and direct answers allowed.
 * fromMap starts from those same defaults and overwrites only the keys it finds. Collection
 * setters and copy() take copies, but the getters hand out the live sets and maps, which the
 * Builder changes in place. Two typed values, an execution need and a chart count, live in the
 * free-form attributes map under fixed keys.
 */
package com.mivelor.server.agent.core.profile;

import com.aliyun.odps.agentic.config.ReasoningDepth;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskProfile {

    private PrimaryIntent primaryIntent;

    /**
     * No setter or copy stores the caller's set here, so this field stays an EnumSet;
     * addSecondaryIntent and hasSecondaryIntent work on it directly.
     */
    private Set<PrimaryIntent> secondaryIntents = EnumSet.noneOf(PrimaryIntent.class);

    private Set<DeliverableType> deliverables = EnumSet.noneOf(DeliverableType.class);

    private WorkflowType workflow;

    private DataAccessMode dataAccessMode;

    private ReasoningDepth reasoningDepth;

    private EvidenceRequirement evidenceRequirement;

    private MutationRisk mutationRisk;

    private CompletionPolicyType completionPolicy;

    private LoopBudget loopBudget;

    /**
     * With the default 1.0, a profile that was never given a confidence still clears the 0.8 floor
     * in isFastPathEligible.
     */
    private double confidence = 1.0;

    private boolean requiresArtifactSave;

    private boolean requiresVisualization;

    private boolean allowDirectAnswer = true;

    private boolean needsStructuredSummary;

    private boolean needsEvidence;

    private boolean dynamicReclassificationEnabled = true;

    /**
     * This counter and refinementCount below are carried unchanged by copy, toMap and fromMap;
     * nothing in this class increments them.
     */
    private int profileVersion = 1;

    private int refinementCount = 0;

    private String refinementReason;

    private String downgradeReason;

    /**
     * Holds a score per intent; an intent with no entry reads as 0.0 through getIntentScore.
     */
    private Map<PrimaryIntent, Double> intentScores = new EnumMap<>(PrimaryIntent.class);

    /**
     * Insertion-ordered, so toMap emits attributes in the order they were first put; it also backs
     * the executionNeed and requiredChartCount accessors.
     */
    private Map<String, Object> attributes = new LinkedHashMap<>();


    /**
     * Returns a fresh EnumSet that the caller can no longer change through its own reference, and
     * a null or empty source yields an empty set. The empty check comes first because
     * EnumSet.copyOf on an empty collection that is not an EnumSet cannot tell the element type
     * and throws. The non-EnumSet path avoids copyOf altogether by adding into noneOf(type).
     */
    private static <E extends Enum<E>> EnumSet<E> safeEnumSetCopy(Set<E> source, Class<E> type) {
        if (source == null || source.isEmpty()) {
            return EnumSet.noneOf(type);
        }
        if (source instanceof EnumSet) {
            return EnumSet.copyOf(source);
        }
        EnumSet<E> result = EnumSet.noneOf(type);
        result.addAll(source);
        return result;
    }

    /**
     * A null source gives an empty map rather than null, so getIntentScore and toMap's isEmpty
     * check never meet a null field.
     */
    private static <K extends Enum<K>, V> EnumMap<K, V> safeEnumMapCopy(Map<K, V> source, Class<K> type) {
        EnumMap<K, V> result = new EnumMap<>(type);
        if (source != null) {
            result.putAll(source);
        }
        return result;
    }

    /**
     * Only these five fields get non-null defaults; primaryIntent, workflow and completionPolicy
     * stay null until set, and toMap then leaves them out.
     */
    public TaskProfile() {
        this.mutationRisk = MutationRisk.READ_ONLY;
        this.reasoningDepth = ReasoningDepth.NONE;
        this.evidenceRequirement = EvidenceRequirement.NONE;
        this.dataAccessMode = DataAccessMode.SCHEMA_FIRST;
        this.loopBudget = LoopBudget.defaults();
    }

    public boolean hasDeliverable(DeliverableType type) {
        return deliverables != null && deliverables.contains(type);
    }

    public boolean hasSecondaryIntent(PrimaryIntent intent) {
        return secondaryIntents != null && secondaryIntents.contains(intent);
    }

    /**
     * True when any secondary intent is present or at least two deliverables are; a single
     * deliverable with no extra intent, such as only ANSWER, is not composite.
     */
    public boolean isCompositeTask() {
        return (secondaryIntents != null && !secondaryIntents.isEmpty())
                || (deliverables != null && deliverables.size() > 1);
    }

    /**
     * All four conditions must hold: primary intent QUERY, deliverables exactly {ANSWER},
     * reasoning depth NONE and confidence of at least 0.8. An empty deliverable set does not equal
     * {ANSWER}, so it fails. Example: QUERY, {ANSWER}, NONE and confidence 0.79 give false, while
     * the same with 0.8 gives true.
     */
    public boolean isFastPathEligible() {
        return primaryIntent == PrimaryIntent.QUERY
                && (deliverables == null || deliverables.equals(EnumSet.of(DeliverableType.ANSWER)))
                && reasoningDepth == ReasoningDepth.NONE
                && confidence >= 0.8;
    }

    /**
     * Null is ignored rather than added, because an EnumSet rejects null elements; addDeliverable
     * below does the same.
     */
    public void addSecondaryIntent(PrimaryIntent intent) {
        if (intent != null) {
            secondaryIntents.add(intent);
        }
    }

    public void addDeliverable(DeliverableType type) {
        if (type != null) {
            deliverables.add(type);
        }
    }

    /**
     * Overwrites any existing value, including the executionNeed and requiredChartCount keys, with
     * no type check; their typed getters then cope with whatever type was stored.
     */
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Stores the enum's name, not the enum, so toMap output holds a string; null removes the key
     * entirely.
     */
    public void setExecutionNeed(ExecutionNeed executionNeed) {
        if (executionNeed == null) {
            attributes.remove("executionNeed");
        } else {
            attributes.put("executionNeed", executionNeed.name());
        }
    }

    /**
     * Accepts either form. A string, as this class's setter and a map round trip leave it, is
     * parsed by name, and an ExecutionNeed stored through setAttribute is returned as is. An
     * unknown name or any other type yields null.
     */
    public ExecutionNeed getExecutionNeed() {
        Object value = attributes.get("executionNeed");
        if (value instanceof String s) {
            try {
                return ExecutionNeed.valueOf(s);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return value instanceof ExecutionNeed n ? n : null;
    }

    /**
     * Null, zero and negative counts remove the key, so the getter falls back to 1; for example,
     * setRequiredChartCount(0) followed by getRequiredChartCount() returns 1.
     */
    public void setRequiredChartCount(Integer count) {
        if (count == null || count <= 0) {
            attributes.remove("requiredChartCount");
        } else {
            attributes.put("requiredChartCount", count);
        }
    }

    /**
     * Never returns less than 1. A Number is truncated by intValue and clamped (2.7 gives 2), and
     * a numeric string is parsed ("3" gives 3, "-2" gives 1). A missing key, an unparsable string
     * or any other type gives 1.
     */
    public int getRequiredChartCount() {
        Object value = attributes.get("requiredChartCount");
        if (value instanceof Number n) {
            return Math.max(1, n.intValue());
        }
        if (value instanceof String s) {
            try {
                return Math.max(1, Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * An EnumMap rejects a null key, so intent must not be null here.
     */
    public void setIntentScore(PrimaryIntent intent, double score) {
        intentScores.put(intent, score);
    }

    public double getIntentScore(PrimaryIntent intent) {
        return intentScores.getOrDefault(intent, 0.0);
    }

    /**
     * Starts from a default-constructed profile and overwrites every field, so none of the
     * constructor defaults leak through. The sets, score map and attribute map are new containers,
     * and the loop budget is copied with its own copy(). Attribute values themselves are shared
     * with the original, so a mutable value changed through one profile shows in the other.
     */
    public TaskProfile copy() {
        TaskProfile copy = new TaskProfile();
        copy.primaryIntent = this.primaryIntent;
        // EnumSet.copyOf works here even when the set is empty, because the field is an EnumSet,
        // which carries its own element type.
        copy.secondaryIntents = this.secondaryIntents != null ? EnumSet.copyOf(this.secondaryIntents) : EnumSet.noneOf(PrimaryIntent.class);
        copy.deliverables = this.deliverables != null ? EnumSet.copyOf(this.deliverables) : EnumSet.noneOf(DeliverableType.class);
        copy.workflow = this.workflow;
        copy.dataAccessMode = this.dataAccessMode;
        copy.reasoningDepth = this.reasoningDepth;
        copy.evidenceRequirement = this.evidenceRequirement;
        copy.mutationRisk = this.mutationRisk;
        copy.completionPolicy = this.completionPolicy;
        copy.loopBudget = this.loopBudget != null ? this.loopBudget.copy() : null;
        copy.confidence = this.confidence;
        copy.requiresArtifactSave = this.requiresArtifactSave;
        copy.requiresVisualization = this.requiresVisualization;
        copy.allowDirectAnswer = this.allowDirectAnswer;
        copy.needsStructuredSummary = this.needsStructuredSummary;
        copy.needsEvidence = this.needsEvidence;
        copy.dynamicReclassificationEnabled = this.dynamicReclassificationEnabled;
        copy.profileVersion = this.profileVersion;
        copy.refinementCount = this.refinementCount;
        copy.refinementReason = this.refinementReason;
        copy.downgradeReason = this.downgradeReason;
        copy.intentScores = new EnumMap<>(this.intentScores);
        copy.attributes = new LinkedHashMap<>(this.attributes);
        return copy;
    }

    /**
     * Builds a fresh insertion-ordered map of plain values: enums become their names, sets become
     * lists of names in enum declaration order, and the loop budget becomes its own map. Null enum
     * fields, null reasons, empty sets and empty score or attribute maps are left out, while the
     * primitive fields are always written. fromMap reads the same keys back.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();

        if (primaryIntent != null) map.put("primaryIntent", primaryIntent.name());
        if (secondaryIntents != null && !secondaryIntents.isEmpty()) {
            map.put("secondaryIntents", secondaryIntents.stream().map(Enum::name).toList());
        }
        if (deliverables != null && !deliverables.isEmpty()) {
            map.put("deliverables", deliverables.stream().map(Enum::name).toList());
        }
        if (workflow != null) map.put("workflow", workflow.name());
        if (dataAccessMode != null) map.put("dataAccessMode", dataAccessMode.name());
        if (reasoningDepth != null) map.put("reasoningDepth", reasoningDepth.name());
        if (evidenceRequirement != null) map.put("evidenceRequirement", evidenceRequirement.name());
        if (mutationRisk != null) map.put("mutationRisk", mutationRisk.name());
        if (completionPolicy != null) map.put("completionPolicy", completionPolicy.name());
        if (loopBudget != null) map.put("loopBudget", loopBudget.toMap());

        // Primitives have no null state, so these are written unconditionally and fromMap restores
        // them exactly.
        map.put("confidence", confidence);
        map.put("requiresArtifactSave", requiresArtifactSave);
        map.put("requiresVisualization", requiresVisualization);
        map.put("allowDirectAnswer", allowDirectAnswer);
        map.put("needsStructuredSummary", needsStructuredSummary);
        map.put("needsEvidence", needsEvidence);
        map.put("dynamicReclassificationEnabled", dynamicReclassificationEnabled);
        map.put("profileVersion", profileVersion);
        map.put("refinementCount", refinementCount);

        if (refinementReason != null) map.put("refinementReason", refinementReason);
        if (downgradeReason != null) map.put("downgradeReason", downgradeReason);

        if (!intentScores.isEmpty()) {
            Map<String, Double> scores = new LinkedHashMap<>();
            // Keys become names so the output holds only strings; the EnumMap iterates in
            // declaration order.
            intentScores.forEach((k, v) -> scores.put(k.name(), v));
            map.put("intentScores", scores);
        }

        if (!attributes.isEmpty()) {
            // A shallow copy: changing the map returned here does not touch the profile, but the
            // attribute values are the same objects.
            map.put("attributes", new LinkedHashMap<>(attributes));
        }

        return map;
    }

    /**
     * Returns null, not a default profile, for a null or empty map. Each key is read only when its
     * value has the expected type; otherwise the constructor default stays. Unknown names inside
     * secondaryIntents, deliverables and intentScores are skipped. An unknown name in a single
     * enum field such as primaryIntent or workflow instead throws IllegalArgumentException out of
     * this method.
     */
    @SuppressWarnings("unchecked")
    public static TaskProfile fromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }

        TaskProfile profile = new TaskProfile();

        if (map.get("primaryIntent") instanceof String s) {
            profile.primaryIntent = PrimaryIntent.valueOf(s);
        }

        if (map.get("secondaryIntents") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s) {
                    try {
                        profile.secondaryIntents.add(PrimaryIntent.valueOf(s));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        if (map.get("deliverables") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s) {
                    try {
                        profile.deliverables.add(DeliverableType.valueOf(s));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }

        if (map.get("workflow") instanceof String s) {
            profile.workflow = WorkflowType.valueOf(s);
        }
        if (map.get("dataAccessMode") instanceof String s) {
            profile.dataAccessMode = DataAccessMode.valueOf(s);
        }
        if (map.get("reasoningDepth") instanceof String s) {
            profile.reasoningDepth = ReasoningDepth.valueOf(s);
        }
        if (map.get("evidenceRequirement") instanceof String s) {
            profile.evidenceRequirement = EvidenceRequirement.valueOf(s);
        }
        if (map.get("mutationRisk") instanceof String s) {
            profile.mutationRisk = MutationRisk.valueOf(s);
        }
        if (map.get("completionPolicy") instanceof String s) {
            profile.completionPolicy = CompletionPolicyType.valueOf(s);
        }
        // The nested map is passed as is to LoopBudget.fromMap; its keys and values are not
        // checked here, hence the unchecked cast.
        if (map.get("loopBudget") instanceof Map<?, ?> m) {
            profile.loopBudget = LoopBudget.fromMap((Map<String, Object>) m);
        }

        // Any Number is accepted, so an Integer 1 becomes 1.0.
        if (map.get("confidence") instanceof Number n) {
            profile.confidence = n.doubleValue();
        }
        if (map.get("requiresArtifactSave") instanceof Boolean b) {
            profile.requiresArtifactSave = b;
        }
        if (map.get("requiresVisualization") instanceof Boolean b) {
            profile.requiresVisualization = b;
        }
        if (map.get("allowDirectAnswer") instanceof Boolean b) {
            profile.allowDirectAnswer = b;
        }
        if (map.get("needsStructuredSummary") instanceof Boolean b) {
            profile.needsStructuredSummary = b;
        }
        if (map.get("needsEvidence") instanceof Boolean b) {
            profile.needsEvidence = b;
        }
        if (map.get("dynamicReclassificationEnabled") instanceof Boolean b) {
            profile.dynamicReclassificationEnabled = b;
        }
        // intValue truncates, so a stored 2.9 becomes version 2; refinementCount below is read the
        // same way.
        if (map.get("profileVersion") instanceof Number n) {
            profile.profileVersion = n.intValue();
        }
        if (map.get("refinementCount") instanceof Number n) {
            profile.refinementCount = n.intValue();
        }

        if (map.get("refinementReason") instanceof String s) {
            profile.refinementReason = s;
        }
        if (map.get("downgradeReason") instanceof String s) {
            profile.downgradeReason = s;
        }

        if (map.get("intentScores") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                if (k instanceof String ks && v instanceof Number vn) {
                    try {
                        profile.intentScores.put(PrimaryIntent.valueOf(ks), vn.doubleValue());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            });
        }

        // Values are copied without conversion, so an executionNeed written by toMap comes back as
        // a string, which getExecutionNeed parses; entries with non-string keys are dropped.
        if (map.get("attributes") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                if (k instanceof String ks) {
                    profile.attributes.put(ks, v);
                }
            });
        }

        return profile;
    }

    public PrimaryIntent getPrimaryIntent() {
        return primaryIntent;
    }

    public void setPrimaryIntent(PrimaryIntent primaryIntent) {
        this.primaryIntent = primaryIntent;
    }

    /**
     * Returns the live set, not a copy: changes made through it change the profile, which the
     * Builder's varargs methods rely on.
     */
    public Set<PrimaryIntent> getSecondaryIntents() {
        return secondaryIntents;
    }

    /**
     * Copies the argument, so later changes to the caller's set do not reach the profile; null
     * becomes an empty set.
     */
    public void setSecondaryIntents(Set<PrimaryIntent> secondaryIntents) {
        this.secondaryIntents = safeEnumSetCopy(secondaryIntents, PrimaryIntent.class);
    }

    public Set<DeliverableType> getDeliverables() {
        return deliverables;
    }

    public void setDeliverables(Set<DeliverableType> deliverables) {
        this.deliverables = safeEnumSetCopy(deliverables, DeliverableType.class);
    }

    public WorkflowType getWorkflow() {
        return workflow;
    }

    public void setWorkflow(WorkflowType workflow) {
        this.workflow = workflow;
    }

    public DataAccessMode getDataAccessMode() {
        return dataAccessMode;
    }

    public void setDataAccessMode(DataAccessMode dataAccessMode) {
        this.dataAccessMode = dataAccessMode;
    }

    public ReasoningDepth getReasoningDepth() {
        return reasoningDepth;
    }

    public void setReasoningDepth(ReasoningDepth reasoningDepth) {
        this.reasoningDepth = reasoningDepth;
    }

    public EvidenceRequirement getEvidenceRequirement() {
        return evidenceRequirement;
    }

    public void setEvidenceRequirement(EvidenceRequirement evidenceRequirement) {
        this.evidenceRequirement = evidenceRequirement;
    }

    public MutationRisk getMutationRisk() {
        return mutationRisk;
    }

    public void setMutationRisk(MutationRisk mutationRisk) {
        this.mutationRisk = mutationRisk;
    }

    public CompletionPolicyType getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(CompletionPolicyType completionPolicy) {
        this.completionPolicy = completionPolicy;
    }

    /**
     * Returns the live budget even though setLoopBudget and copy store copies, so changes through
     * this reference affect the profile.
     */
    public LoopBudget getLoopBudget() {
        return loopBudget;
    }

    public void setLoopBudget(LoopBudget loopBudget) {
        this.loopBudget = loopBudget != null ? loopBudget.copy() : null;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public boolean isRequiresArtifactSave() {
        return requiresArtifactSave;
    }

    public void setRequiresArtifactSave(boolean requiresArtifactSave) {
        this.requiresArtifactSave = requiresArtifactSave;
    }

    public boolean isRequiresVisualization() {
        return requiresVisualization;
    }

    public void setRequiresVisualization(boolean requiresVisualization) {
        this.requiresVisualization = requiresVisualization;
    }

    public boolean isAllowDirectAnswer() {
        return allowDirectAnswer;
    }

    public void setAllowDirectAnswer(boolean allowDirectAnswer) {
        this.allowDirectAnswer = allowDirectAnswer;
    }

    public boolean isNeedsStructuredSummary() {
        return needsStructuredSummary;
    }

    public void setNeedsStructuredSummary(boolean needsStructuredSummary) {
        this.needsStructuredSummary = needsStructuredSummary;
    }

    public boolean isNeedsEvidence() {
        return needsEvidence;
    }

    public void setNeedsEvidence(boolean needsEvidence) {
        this.needsEvidence = needsEvidence;
    }

    public boolean isDynamicReclassificationEnabled() {
        return dynamicReclassificationEnabled;
    }

    public void setDynamicReclassificationEnabled(boolean dynamicReclassificationEnabled) {
        this.dynamicReclassificationEnabled = dynamicReclassificationEnabled;
    }

    public int getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(int profileVersion) {
        this.profileVersion = profileVersion;
    }

    public int getRefinementCount() {
        return refinementCount;
    }

    public void setRefinementCount(int refinementCount) {
        this.refinementCount = refinementCount;
    }

    public String getRefinementReason() {
        return refinementReason;
    }

    public void setRefinementReason(String refinementReason) {
        this.refinementReason = refinementReason;
    }

    public String getDowngradeReason() {
        return downgradeReason;
    }

    public void setDowngradeReason(String downgradeReason) {
        this.downgradeReason = downgradeReason;
    }

    /**
     * A live map, as with the sets; the Builder's intentScore writes into it directly.
     */
    public Map<PrimaryIntent, Double> getIntentScores() {
        return intentScores;
    }

    /**
     * A null argument gives an empty map, and later changes to the caller's map are not seen.
     */
    public void setIntentScores(Map<PrimaryIntent, Double> intentScores) {
        this.intentScores = safeEnumMapCopy(intentScores, PrimaryIntent.class);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Copied into a new insertion-ordered map; null gives an empty map, so the attribute accessors
     * never see a null field.
     */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes != null ? new LinkedHashMap<>(attributes) : new LinkedHashMap<>();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wraps one TaskProfile created up front; every call sets a field on it, and build() returns
     * that same instance. Calling more builder methods after build() therefore changes the profile
     * already handed out.
     */
    public static class Builder {
        private final TaskProfile profile = new TaskProfile();

        public Builder primaryIntent(PrimaryIntent primaryIntent) {
            profile.setPrimaryIntent(primaryIntent);
            return this;
        }

        public Builder secondaryIntents(Set<PrimaryIntent> secondaryIntents) {
            profile.setSecondaryIntents(secondaryIntents);
            return this;
        }

        /**
         * Adds to whatever secondaryIntents(...) set before, instead of replacing it. A null array
         * is ignored, but a null element inside it makes the EnumSet throw NullPointerException.
         */
        public Builder secondaryIntent(PrimaryIntent... intents) {
            if (intents != null) {
                profile.getSecondaryIntents().addAll(Arrays.asList(intents));
            }
            return this;
        }

        /**
         * Replaces the whole set with a copy, so deliverable(...) calls made before it are lost;
         * call order matters, as with secondaryIntents and secondaryIntent.
         */
        public Builder deliverables(Set<DeliverableType> deliverables) {
            profile.setDeliverables(deliverables);
            return this;
        }

        public Builder deliverable(DeliverableType... types) {
            if (types != null) {
                profile.getDeliverables().addAll(Arrays.asList(types));
            }
            return this;
        }

        public Builder workflow(WorkflowType workflow) {
            profile.setWorkflow(workflow);
            return this;
        }

        public Builder dataAccessMode(DataAccessMode dataAccessMode) {
            profile.setDataAccessMode(dataAccessMode);
            return this;
        }

        public Builder reasoningDepth(ReasoningDepth reasoningDepth) {
            profile.setReasoningDepth(reasoningDepth);
            return this;
        }

        public Builder evidenceRequirement(EvidenceRequirement evidenceRequirement) {
            profile.setEvidenceRequirement(evidenceRequirement);
            return this;
        }

        public Builder mutationRisk(MutationRisk mutationRisk) {
            profile.setMutationRisk(mutationRisk);
            return this;
        }

        public Builder completionPolicy(CompletionPolicyType completionPolicy) {
            profile.setCompletionPolicy(completionPolicy);
            return this;
        }

        public Builder loopBudget(LoopBudget loopBudget) {
            profile.setLoopBudget(loopBudget);
            return this;
        }

        public Builder confidence(double confidence) {
            profile.setConfidence(confidence);
            return this;
        }

        public Builder requiresArtifactSave(boolean b) {
            profile.setRequiresArtifactSave(b);
            return this;
        }

        public Builder requiresVisualization(boolean b) {
            profile.setRequiresVisualization(b);
            return this;
        }

        public Builder allowDirectAnswer(boolean b) {
            profile.setAllowDirectAnswer(b);
            return this;
        }

        public Builder needsStructuredSummary(boolean b) {
            profile.setNeedsStructuredSummary(b);
            return this;
        }

        public Builder needsEvidence(boolean b) {
            profile.setNeedsEvidence(b);
            return this;
        }

        public Builder attribute(String key, Object value) {
            profile.getAttributes().put(key, value);
            return this;
        }

        /**
         * Adds one entry to the live score map and keeps the others, unlike setIntentScores, which
         * replaces the whole map.
         */
        public Builder intentScore(PrimaryIntent intent, double score) {
            profile.getIntentScores().put(intent, score);
            return this;
        }

        public TaskProfile build() {
            return profile;
        }
    }
}

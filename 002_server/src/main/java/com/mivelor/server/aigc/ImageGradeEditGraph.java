package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The image grade edit graph: ordered operations (each of a registry type, in a phase, optionally
 * restricted to a mask) and the masks they use. The global tone sits in the "global-adjustments"
 * operation.
 */
public record ImageGradeEditGraph(int schemaVersion, List<Operation> operations, List<Mask> masks) {

    static final int SCHEMA_VERSION = 2;
    static final String GLOBAL_ADJUSTMENTS = "global-adjustments";
    /**
     * Sorting map keys makes fingerprints independent of map insertion order.
     */
    private static final ObjectMapper CANONICAL = new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    public record Operation(String operationId, String type, boolean enabled, Map<String, Object> parameters,
                            String maskId, String phase) {
        public Operation {
            if (operationId == null || operationId.isBlank()) throw new IllegalArgumentException("operation_id_invalid");
            ImageGradeOperationRegistry.validate(type, parameters);
            // A null phase takes the type's default; an explicit phase must be one of the registry
            // PHASES.
            phase = phase == null ? ImageGradeOperationRegistry.defaultPhase(type) : phase;
            if (!ImageGradeOperationRegistry.PHASES.contains(phase)) throw new IllegalArgumentException("operation_phase_invalid");
            // Copying means later changes to the caller's map do not reach this operation.
            parameters = new LinkedHashMap<>(parameters);
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("operationId", operationId);
            map.put("type", type);
            map.put("enabled", enabled);
            map.put("parameters", parameters);
            map.put("maskId", maskId);
            map.put("phase", phase);
            return map;
        }
    }

    public record Mask(String maskId, String type, Map<String, Object> parameters, String artifactHash,
                       boolean inverted, double feather) {
        public Mask {
            if (maskId == null || maskId.isBlank()) throw new IllegalArgumentException("mask_id_invalid");
            // Null parameters become an empty map.
            parameters = parameters == null ? Map.of() : new LinkedHashMap<>(parameters);
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("maskId", maskId);
            map.put("type", type);
            map.put("parameters", parameters);
            map.put("artifactHash", artifactHash);
            map.put("inverted", inverted);
            map.put("feather", feather);
            return map;
        }

        /** Pixel radius of the spatial feather; only raster and semantic masks feather in image space. */
        public int featherSupportRadius(int width, int height) {
            // Other mask types and a non-positive feather give 0. Example: feather 0.01 on a
            // 4000x3000 image gives ceil(40) = 40 pixels.
            if (feather <= 0 || !("raster".equals(type) || "semantic".equals(type))) return 0;
            return (int) Math.ceil(feather * Math.max(width, height));
        }
    }

    public ImageGradeEditGraph {
        // List.copyOf rejects null elements and returns unmodifiable lists.
        operations = List.copyOf(operations);
        masks = List.copyOf(masks);
        Map<String, Mask> byId = new LinkedHashMap<>();
        for (Mask mask : masks) {
            // Mask ids must be unique, and every operation maskId must name a mask in this graph.
            if (byId.put(mask.maskId(), mask) != null) throw new IllegalArgumentException("mask_id_duplicate");
        }
        for (Operation operation : operations) {
            if (operation.maskId() != null && !byId.containsKey(operation.maskId())) {
                throw new IllegalArgumentException("operation_mask_missing");
            }
        }
    }

    public static ImageGradeEditGraph fromAdjustments(ImageGradeAdjustments adjustments) {
        return new ImageGradeEditGraph(SCHEMA_VERSION, List.of(new Operation(
                GLOBAL_ADJUSTMENTS, "adjustments", true, adjustments.toMap(), null, "global")), List.of());
    }

    /** Reads a stored or requested graph; anything that is not a graph map falls back to the adjustments. */
    public static ImageGradeEditGraph from(Object raw, ImageGradeAdjustments fallback) {
        // Null, a non-map or a map without an "operations" list gives a graph with only the global
        // adjustments. A null fallback gives neutral.
        if (!(raw instanceof Map<?, ?> map) || !(map.get("operations") instanceof List<?> ops)) {
            return fromAdjustments(fallback == null ? ImageGradeAdjustments.neutral() : fallback);
        }
        List<Operation> operations = new ArrayList<>();
        for (Object item : ops) {
            // Once raw looks like a graph, a malformed entry throws instead of being skipped.
            if (!(item instanceof Map<?, ?> op) || !(op.get("parameters") instanceof Map<?, ?> parameters)) {
                throw new IllegalArgumentException("operation_invalid");
            }
            // Only a Boolean false disables an operation; a missing value or the string "false"
            // counts as enabled.
            operations.add(new Operation(text(op.get("operationId")), text(op.get("type")),
                    !Boolean.FALSE.equals(op.get("enabled")), strings(parameters), text(op.get("maskId")),
                    text(op.get("phase"))));
        }
        List<Mask> masks = new ArrayList<>();
        if (map.get("masks") instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> mask)) throw new IllegalArgumentException("mask_invalid");
                // inverted is set only by a Boolean true. A non-numeric feather becomes 0.
                masks.add(new Mask(text(mask.get("maskId")), text(mask.get("type")),
                        mask.get("parameters") instanceof Map<?, ?> p ? strings(p) : Map.of(),
                        text(mask.get("artifactHash")), Boolean.TRUE.equals(mask.get("inverted")),
                        mask.get("feather") instanceof Number n ? n.doubleValue() : 0));
            }
        }
        // A missing or non-numeric schemaVersion is taken as the current SCHEMA_VERSION.
        int version = map.get("schemaVersion") instanceof Number n ? n.intValue() : SCHEMA_VERSION;
        return new ImageGradeEditGraph(version, operations, masks);
    }

    /** The enabled global adjustments, or neutral when the graph has none. */
    public ImageGradeAdjustments globalAdjustments() {
        for (Operation operation : operations) {
            // Only an enabled operation with the global id counts; a disabled one is passed over
            // and yields neutral unless a later match is enabled.
            if (GLOBAL_ADJUSTMENTS.equals(operation.operationId()) && operation.enabled()) {
                return ImageGradeAdjustments.from(operation.parameters());
            }
        }
        return ImageGradeAdjustments.neutral();
    }

    public ImageGradeEditGraph withGlobalAdjustments(ImageGradeAdjustments adjustments) {
        List<Operation> next = new ArrayList<>();
        Operation global = new Operation(GLOBAL_ADJUSTMENTS, "adjustments", true, adjustments.toMap(), null, "global");
        boolean replaced = false;
        for (Operation operation : operations) {
            // Replaces the operation where it stands so the order of the others is kept. If there
            // is none, it is inserted at the front.
            if (GLOBAL_ADJUSTMENTS.equals(operation.operationId())) {
                next.add(global);
                replaced = true;
            } else {
                next.add(operation);
            }
        }
        if (!replaced) next.add(0, global);
        return new ImageGradeEditGraph(schemaVersion, next, masks);
    }

    public Map<String, Mask> masksById() {
        Map<String, Mask> byId = new LinkedHashMap<>();
        // Later entries would overwrite earlier ones, but the constructor already rules out
        // duplicate ids.
        for (Mask mask : masks) byId.put(mask.maskId(), mask);
        return byId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("schemaVersion", schemaVersion);
        map.put("operations", operations.stream().map(Operation::toMap).toList());
        map.put("masks", masks.stream().map(Mask::toMap).toList());
        return map;
    }

    /** SHA-256 of the graph's canonical JSON (keys sorted). */
    public String fingerprint() {
        try {
            byte[] json = CANONICAL.writeValueAsString(toMap()).getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 of the graph's effect (enabled, non-identity operations with their masks), so equal effects share it. */
    public String effectFingerprint() {
        try {
            byte[] json = CANONICAL.writeValueAsString(effects(null)).getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same rendered result: the same enabled, non-identity operations with the same masks, in order. */
    public boolean sameEffect(ImageGradeEditGraph other) {
        return effects(null).equals(other.effects(null));
    }

    /** Same effect in every phase other than stage. */
    public boolean sameEffectOutside(String stage, ImageGradeEditGraph other) {
        return effects(stage).equals(other.effects(stage));
    }

    /** Ids of the effective operations outside stage. */
    public List<String> describeEffectOutside(String stage) {
        List<String> ids = new ArrayList<>();
        for (Operation operation : operations) {
            if (effective(operation) && !operation.phase().equals(stage)) ids.add(operation.operationId());
        }
        return ids;
    }

    /** Operation ids added, removed and changed relative to the previous graph. */
    public Map<String, Object> changesFrom(ImageGradeEditGraph previous) {
        Map<String, Operation> before = new LinkedHashMap<>();
        for (Operation operation : previous.operations()) before.put(operation.operationId(), operation);
        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        for (Operation operation : operations) {
            Operation old = before.remove(operation.operationId());
            if (old == null) added.add(operation.operationId());
            else if (!effect(old, previous).equals(effect(operation, this)) || old.enabled() != operation.enabled()) {
                changed.add(operation.operationId());
            }
        }
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("operationsAdded", added);
        // Whatever is left in before had an id that no longer appears in this graph.
        change.put("operationsRemoved", new ArrayList<>(before.keySet()));
        change.put("operationsChanged", changed);
        return change;
    }

    private List<Map<String, Object>> effects(String excludedPhase) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Operation operation : operations) {
            if (effective(operation) && !operation.phase().equals(excludedPhase)) out.add(effect(operation, this));
        }
        return out;
    }

    private static boolean effective(Operation operation) {
        return operation.enabled() && !ImageGradeOperationRegistry.isIdentity(operation.type(), operation.parameters());
    }

    private static Map<String, Object> effect(Operation operation, ImageGradeEditGraph graph) {
        Map<String, Object> effect = new LinkedHashMap<>();
        effect.put("type", operation.type());
        effect.put("phase", operation.phase());
        // The registry decides which parameters count toward the effect.
        effect.put("parameters", normalized(ImageGradeOperationRegistry.effectParameters(operation.type(), operation.parameters())));
        Mask mask = operation.maskId() == null ? null : graph.masksById().get(operation.maskId());
        if (mask != null) {
            Map<String, Object> m = new LinkedHashMap<>(mask.toMap());
            // The mask id is dropped so two graphs naming the same mask differently compare equal.
            m.remove("maskId");
            effect.put("mask", normalized(m));
        }
        return effect;
    }

    /** Numbers compared by value, so 1 and 1.0 count as the same parameter. */
    private static Object normalized(Object value) {
        // Every number becomes a double, so integers beyond 2^53 lose precision here. The TreeMap
        // orders keys for a stable form.
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new java.util.TreeMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), normalized(v)));
            return out;
        }
        if (value instanceof List<?> list) return list.stream().map(ImageGradeEditGraph::normalized).toList();
        return value;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Map<String, Object> strings(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are turned into strings; values are kept as they are.
        map.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }
}

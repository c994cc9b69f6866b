/*
 * Validates and rebuilds a CAD specification map, then expands it into requirement results judged
 * against a geometry summary and probe readings. normalize checks the raw input for allowed keys,
 * JSON value types, nesting depth and byte budgets measured on key-sorted JSON. It then rebuilds
 * each section with fixed values for schema (2) and units (mm). requirements turns the normalized
 * spec into a list of criteria: primary dimensions become mandatory bbox checks, structured
 * acceptance entries are checked, and text entries and constraints become unknown descriptive
 * items. status folds that list into one verdict. Every rejection is an IllegalArgumentException
 * whose message is a short reason code.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CadSpecEvaluation {
    static final String CHECKER_VERSION = "cad-g0-1";
    /**
     * Top-level keys normalize accepts; any other key, or a non-string key, rejects the whole
     * spec.
     */
    private static final Set<String> FIELDS = Set.of(
            "schema", "domain", "deliveryGrade", "units", "primaryDims", "parts", "materials",
            "constraints", "acceptance", "assumptions", "measurementPlan");
    private static final Set<String> PROBE_FIELDS = Set.of(
            "id", "originMm", "direction", "expectedDistanceMm", "toleranceMm");
    private static final Set<String> ACCEPTANCE_FIELDS = Set.of(
            "id", "requirementRef", "importance", "method", "expected", "tolerance",
            "evidenceScope", "axis", "probeId");

    private CadSpecEvaluation() {
    }

    /**
     * Sorting map entries by key makes maps with equal content serialize to identical bytes
     * whatever their insertion order, so the byte lengths normalize uses as budgets do not depend
     * on ordering.
     */
    static byte[] canonical(ObjectMapper mapper, Object value) {
        try {
            return mapper.writer()
                    .with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsBytes(value);
        } catch (IOException e) {
            // Wraps the checked exception so the static helpers and their callers need not declare
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Rebuilds the value as a LinkedHashMap through Jackson conversion; normalize uses it both to
     * start its output and to produce the map it returns.
     */
    static Map<String, Object> copy(ObjectMapper mapper, Map<?, ?> value) {
        return mapper.convertValue(value, LinkedHashMap.class);
    }

    /**
     * Order matters here. Every raw value is type- and size-checked before anything is copied.
     * Each section is then validated and rewritten into out. measurementPlan must be processed
     * before acceptance so that probe ids exist when criteria reference them. The total size is
     * checked again on the rebuilt result. Sections that are absent come out as empty lists for
     * primaryDims, measurementPlan, acceptance and assumptions, and are left out for the other
     * optional fields.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> normalize(ObjectMapper mapper, Map<String, Object> input) {
        if (input == null) fail("spec_required");
        keys(input, FIELDS, "spec_unknown_field");
        for (var entry : input.entrySet()) {
            // Rejects nulls, non-finite numbers, types other than map, list, number, string and
            // boolean, and nesting deeper than 12 levels, before any bytes are measured.
            jsonValue(entry.getValue(), 0);
            // Per-field budget of 16 × 1024 = 16384 bytes of canonical JSON; the whole spec gets
            // 65536.
            if (canonical(mapper, entry.getValue()).length > 16 * 1024) {
                fail("spec_field_budget:" + entry.getKey());
            }
        }
        if (canonical(mapper, input).length > 64 * 1024) fail("spec_total_budget");

        Map<String, Object> out = copy(mapper, input);
        // An absent schema defaults to 2. number returns a double, so 2 or 2.0 pass while 1 or 2.5
        // fail.
        if (input.containsKey("schema") && number(input.get("schema"), "spec_schema") != 2) {
            fail("spec_schema");
        }
        out.put("schema", 2);
        if (input.containsKey("units") && !"mm".equals(input.get("units"))) {
            fail("spec_units_must_be_mm");
        }
        out.put("units", "mm");

        for (String field : List.of("domain", "deliveryGrade")) {
            if (input.containsKey(field)) out.put(field, text(input.get(field), 64, "spec_" + field));
        }
        // Each dimension needs name, axis and value, and tol defaults to 0. For example
        // {"name":"width","axis":"x","value":40} becomes value 40.0 and tol 0.0. A value of 0 or
        // below, or a negative tol, fails. Names must be unique.
        List<Map<String, Object>> dims = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Object o : list(input, "primaryDims", 16)) {
            var d = object(o, "spec_primaryDims_shape");
            keys(d, Set.of("name", "axis", "value", "tol"), "spec_dim_field");
            String name = text(d.get("name"), 64, "spec_dim_name");
            if (!names.add(name)) fail("spec_dim_duplicate_name");
            String axis = axis(d.get("axis"));
            double value = number(d.get("value"), "spec_dim_value");
            double tol = number(d.getOrDefault("tol", 0), "spec_dim_value");
            if (value <= 0 || tol < 0) fail("spec_dim_value");
            dims.add(Map.of("name", name, "axis", axis, "value", value, "tol", tol));
        }
        out.put("primaryDims", dims);

        List<Map<String, Object>> plan = new ArrayList<>();
        Set<String> probeIds = new HashSet<>();
        for (Object o : list(input, "measurementPlan", 16)) {
            var p = object(o, "print_probe_invalid");
            keys(p, PROBE_FIELDS, "print_probe_unknown_key");
            String id = text(p.get("id"), 64, "print_probe_id");
            if (!probeIds.add(id)) fail("print_probe_duplicate_id");
            List<Double> origin = vector(p.get("originMm"), "print_probe_origin");
            // Origin coordinates are limited to ±1e7 mm. The direction only has to be non-zero and
            // is stored as given, not rescaled.
            for (double n : origin) if (Math.abs(n) > 1e7) fail("print_probe_origin");
            List<Double> direction = vector(p.get("direction"), "print_probe_direction");
            if (direction.stream().allMatch(n -> n == 0)) fail("print_probe_direction");
            Map<String, Object> probe = new LinkedHashMap<>();
            probe.put("id", id);
            probe.put("originMm", origin);
            probe.put("direction", direction);
            // The two booleans are compared with !=, which acts as exclusive or: expected distance
            // and tolerance must appear together or not at all.
            if (p.containsKey("expectedDistanceMm") != p.containsKey("toleranceMm")) {
                fail("print_probe_expectation_pair");
            }
            if (p.containsKey("expectedDistanceMm")) {
                probe.put("expectedDistanceMm", distance(p.get("expectedDistanceMm")));
                probe.put("toleranceMm", distance(p.get("toleranceMm")));
            }
            plan.add(probe);
        }
        out.put("measurementPlan", plan);

        List<Object> acceptance = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Object o : list(input, "acceptance", 32)) {
            // A plain string entry is kept as free text of up to 2048 characters; requirements
            // later reports it as an unknown descriptive item.
            if (o instanceof String) {
                acceptance.add(text(o, 2048, "spec_acceptance_text"));
                continue;
            }
            var c = object(o, "spec_acceptance_shape");
            keys(c, ACCEPTANCE_FIELDS, "spec_acceptance_field");
            Map<String, Object> criterion = new LinkedHashMap<>();
            // All five fields are required text. requirementRef allows 256 characters and the
            // others 64.
            for (String field : List.of("id", "requirementRef", "importance", "method", "evidenceScope")) {
                criterion.put(field, text(c.get(field), "requirementRef".equals(field) ? 256 : 64,
                        "spec_acceptance_" + field));
            }
            String id = (String) criterion.get("id");
            // These prefixes are the ids that requirements generates for dimensions, constraints
            // and text entries, so user ids cannot collide with them. Duplicate ids are rejected
            // as well.
            if (id.startsWith("primaryDims:") || id.startsWith("constraints:")
                    || id.startsWith("legacy:") || !ids.add(id)) {
                fail("spec_acceptance_id");
            }
            if (!Set.of("must", "should").contains(criterion.get("importance"))) {
                fail("spec_acceptance_importance");
            }
            String method = (String) criterion.get("method");
            // bbox and first-surface-distance are compared numerically, so expected and tolerance
            // must both be distances. For any other method, expected may be any JSON value and
            // tolerance is optional.
            boolean comparable = "bbox".equals(method) || "first-surface-distance".equals(method);
            if (comparable) {
                criterion.put("expected", distance(c.get("expected")));
                criterion.put("tolerance", distance(c.get("tolerance")));
            } else {
                if (!c.containsKey("expected")) fail("spec_acceptance_expected");
                criterion.put("expected", c.get("expected"));
                if (c.containsKey("tolerance")) criterion.put("tolerance", distance(c.get("tolerance")));
            }
            // bbox needs an axis and no probeId. first-surface-distance needs a probeId already
            // declared in measurementPlan, and no axis. Any other method may carry neither.
            if ("bbox".equals(method)) {
                criterion.put("axis", axis(c.get("axis")));
                if (c.containsKey("probeId")) fail("spec_acceptance_probeId");
            } else if ("first-surface-distance".equals(method)) {
                String probeId = text(c.get("probeId"), 64, "spec_acceptance_probeId");
                if (!probeIds.contains(probeId) || c.containsKey("axis")) fail("spec_acceptance_probeId");
                criterion.put("probeId", probeId);
            } else if (c.containsKey("axis") || c.containsKey("probeId")) {
                fail("spec_acceptance_method");
            }
            acceptance.add(criterion);
        }
        out.put("acceptance", acceptance);
        // list also accepts a bare string for constraints and turns it into a one-element list.
        // Parts and materials are kept only when present.
        out.put("assumptions", new ArrayList<>(list(input, "assumptions", 32)));
        for (String field : List.of("constraints", "parts", "materials")) {
            if (input.containsKey(field)) out.put(field, new ArrayList<>(list(input, field, 32)));
        }
        // The size is checked again because the rebuilt output contains added defaults and
        // rewritten values, so it can differ in size from the input.
        if (canonical(mapper, out).length > 64 * 1024) fail("spec_total_budget");
        return copy(mapper, out);
    }

    /**
     * Results come in a fixed order: dimensions, then acceptance entries, then constraints. For
     * example, the dimension {name:"width",axis:"x",value:40.0,tol:0.5} becomes a must-level bbox
     * criterion with id "primaryDims:width" and geometry evidence scope.
     */
    static List<Map<String, Object>> requirements(Map<String, Object> spec, Map<String, Object> summary,
            List<Map<String, Object>> measurements) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object value : list(spec, "primaryDims", 16)) {
            var dim = object(value, "spec_primaryDims_shape");
            var criterion = new LinkedHashMap<>(Map.of(
                    "id", "primaryDims:" + dim.get("name"), "requirementRef", dim.get("name"),
                    "importance", "must", "method", "bbox", "expected", dim.get("value"),
                    "tolerance", dim.get("tol"), "evidenceScope", "geometry", "axis", dim.get("axis")));
            out.add(check(criterion, summary, measurements));
        }
        // Legacy ids use the item's position among all acceptance entries.
        int index = 0;
        // Text entries become must-level unknowns, so any free-text acceptance keeps the overall
        // status from reaching pass.
        for (Object value : list(spec, "acceptance", 32)) {
            out.add(value instanceof Map
                    ? check(object(value, "spec_acceptance_shape"), summary, measurements)
                    : unknown("legacy:" + index, value));
            index++;
        }
        index = 0;
        // Every constraint is a must-level unknown, so a spec with any constraint can at best be
        // judged unknown.
        for (Object value : list(spec, "constraints", 32)) {
            out.add(unknown("constraints:" + (index++), value));
        }
        return out;
    }

    /**
     * bbox criteria with geometry scope read the bounding-box size along their axis from summary.
     * first-surface-distance criteria with print scope read the probe reading whose id matches.
     * Any other pairing of method and scope stays unknown.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> check(Map<String, Object> criterion, Map<String, Object> summary,
            List<Map<String, Object>> measurements) {
        Map<String, Object> out = new LinkedHashMap<>(criterion);
        Double actual = null;
        boolean documentedMiss = false;
        if ("bbox".equals(criterion.get("method")) && "geometry".equals(criterion.get("evidenceScope"))) {
            if (summary.get("bounds") instanceof Map<?, ?> b && b.get("size") instanceof List<?> s
                    && s.size() == 3) {
                // "xyz".indexOf maps the axis letters x, y and z to indexes 0, 1 and 2 of the size
                // list.
                Object raw = s.get("xyz".indexOf((String) criterion.get("axis")));
                if (raw instanceof Number n && Double.isFinite(n.doubleValue())) actual = n.doubleValue();
            }
        } else if ("first-surface-distance".equals(criterion.get("method"))
                && "print".equals(criterion.get("evidenceScope"))) {
            for (Map<String, Object> reading : measurements) {
                if (criterion.get("probeId").equals(reading.get("id"))) {
                    // The value is reset on each match, so the last reading with this probe id
                    // decides the result.
                    actual = null;
                    if ("hit".equals(reading.get("status")) && reading.get("distanceMm") instanceof Number n) {
                        actual = n.doubleValue();
                    }
                    // A reading with status miss fails the criterion even though it has no
                    // distance. Any other status without a numeric distance leaves it unknown.
                    documentedMiss = "miss".equals(reading.get("status"));
                }
            }
        }
        String status = "unknown";
        if (actual != null) {
            // For example, with expected 40 and tolerance 0.5, an actual of 40.3 gives delta 0.3
            // and passes, while 39.4 gives −0.6 and fails. The tolerance bound is inclusive.
            double delta = actual - ((Number) criterion.get("expected")).doubleValue();
            out.put("actual", actual);
            out.put("delta", delta);
            status = Math.abs(delta) <= ((Number) criterion.get("tolerance")).doubleValue() ? "pass" : "fail";
        } else if (documentedMiss) {
            status = "fail";
        }
        out.put("status", status);
        return out;
    }

    private static Map<String, Object> unknown(String id, Object description) {
        return Map.of("id", id, "importance", "must", "method", "descriptive",
                "description", description, "status", "unknown");
    }

    /**
     * Only must-level entries count, and should-level results are ignored. Any fail gives fail,
     * any other non-pass gives unknown, and an empty must set gives not_evaluated.
     */
    static String status(List<Map<String, Object>> requirements) {
        List<Map<String, Object>> required = requirements.stream()
                .filter(r -> "must".equals(r.get("importance")))
                .toList();
        if (required.isEmpty()) return "not_evaluated";
        if (required.stream().anyMatch(r -> "fail".equals(r.get("status")))) return "fail";
        if (required.stream().anyMatch(r -> !"pass".equals(r.get("status")))) return "unknown";
        return "pass";
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> plan(Map<String, Object> spec) {
        return (List<Map<String, Object>>) spec.getOrDefault("measurementPlan", List.of());
    }

    /**
     * A missing field yields an empty list. acceptance and constraints may be a single string,
     * which is wrapped as one item. Anything else must be a list of at most max items, and one
     * reason code covers both the wrong-shape and too-long cases.
     */
    private static List<?> list(Map<String, Object> spec, String field, int max) {
        if (!spec.containsKey(field)) return List.of();
        if (Set.of("acceptance", "constraints").contains(field) && spec.get(field) instanceof String s) {
            return List.of(text(s, 2048, "spec_" + field + "_text"));
        }
        if (spec.get(field) instanceof List<?> values && values.size() <= max) return values;
        throw new IllegalArgumentException("spec_" + field + "_shape_or_budget");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, String reason) {
        if (value instanceof Map<?, ?> map) return (Map<String, Object>) map;
        throw new IllegalArgumentException(reason);
    }

    private static void keys(Map<?, ?> value, Set<String> allowed, String reason) {
        for (Object key : value.keySet()) {
            // The reason includes the offending key, for example "spec_unknown_field:color".
            if (!(key instanceof String s) || !allowed.contains(s)) fail(reason + ":" + key);
        }
    }

    private static String text(Object value, int max, String reason) {
        // Rejects non-strings, blank strings, strings longer than max UTF-16 chars and any ISO
        // control character, including tab and newline.
        if (!(value instanceof String s) || s.isBlank() || s.length() > max
                || s.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(reason);
        }
        return s;
    }

    private static String axis(Object value) {
        // A one-character limit first, then membership in x, y, z, so "X" and "xy" both fail.
        String text = text(value, 1, "spec_dim_axis");
        if (!Set.of("x", "y", "z").contains(text)) fail("spec_dim_axis");
        return text;
    }

    private static double number(Object value, String reason) {
        if (!(value instanceof Number n) || !Double.isFinite(n.doubleValue())) {
            throw new IllegalArgumentException(reason);
        }
        return n.doubleValue();
    }

    private static double distance(Object value) {
        double n = number(value, "spec_distance_invalid");
        // Distances must lie in the inclusive range 0 to 2e7 mm.
        if (n < 0 || n > 2e7) fail("spec_distance_invalid");
        return n;
    }

    private static List<Double> vector(Object value, String reason) {
        if (!(value instanceof List<?> v) || v.size() != 3) throw new IllegalArgumentException(reason);
        // Exactly three finite numbers are required; every failure reports the caller's single
        // reason.
        return List.of(number(v.get(0), reason), number(v.get(1), reason), number(v.get(2), reason));
    }

    private static void jsonValue(Object value, int depth) {
        // Depth starts at 0 for a top-level field's value and grows by one per nested map or list,
        // so a 13th level of nesting fails. Map keys are checked as text of up to 256 characters.
        if (depth > 12) fail("spec_depth_budget");
        if (value == null) fail("spec_null_value");
        if (value instanceof Map<?, ?> map) {
            for (var entry : map.entrySet()) {
                text(entry.getKey(), 256, "spec_key_invalid");
                jsonValue(entry.getValue(), depth + 1);
            }
        } else if (value instanceof List<?> list) {
            for (Object item : list) jsonValue(item, depth + 1);
        } else if (value instanceof Number) {
            number(value, "spec_number_invalid");
        } else if (!(value instanceof String) && !(value instanceof Boolean)) {
            fail("spec_type_invalid");
        }
    }

    private static void fail(String reason) {
        throw new IllegalArgumentException(reason);
    }
}

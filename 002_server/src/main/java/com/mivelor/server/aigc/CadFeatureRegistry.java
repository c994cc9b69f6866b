/*
 * Turns a parametric CAD feature template (a through-hole or a rectangular slot), read from a JSON
 * registry on the classpath, into an append-only edit for a script built from sdk calls. The
 * constructor loads and checks the registry once, and list exposes the templates without their
 * source. compile then runs its steps in order: it checks the identifiers, looks up the template
 * by id and version, and checks that the script is static and still holds the base mesh. After
 * that it normalizes the arguments against the template's parameter schema, picks a free cutter
 * name, fills the placeholders and appends the snippet after a unique anchor. The result carries a
 * search/replace pair, the full new code and a SHA-256 hash of the canonical parameters.
 */
package com.mivelor.server.aigc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.ClassPathResource;

public final class CadFeatureRegistry {
    /**
     * The system property takes precedence over the environment variable, and the default is true.
     * Only the value "false", in any case, disables the feature, so "0" or "no" leave it enabled.
     */
    public static boolean enabled() {
        var configured = System.getProperty("maxquery.cad.features.enabled",
                System.getenv().getOrDefault("CAD_FEATURES_ENABLED", "true"));
        return !"false".equalsIgnoreCase(configured);
    }
    /**
     * Identifiers are 1 to 64 characters long, start with a letter or an underscore, and contain
     * only letters, digits and underscores.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    /**
     * Group 1 is the sdk method and group 3 is the quoted result name. The backreference to group
     * 2 makes the closing quote match the opening one. A call whose first argument is not a string
     * literal is not seen.
     */
    private static final Pattern CALL = Pattern.compile("sdk\\.(box|sphere|cylinder|cone|torus|tube|lathe|extrude|text3d|blob|boolean|manifoldBoolean)\\s*\\(\\s*(['\"])([A-Za-z_][A-Za-z0-9_]*)\\2");
    /**
     * The pattern matches any loop, if, switch, function keyword or arrow anywhere in the text,
     * including inside strings.
     */
    private static final Pattern DYNAMIC = Pattern.compile("\\b(?:for\\s*\\(|while\\s*\\(|if\\s*\\(|switch\\s*\\(|function\\b)|=>");
    private final ObjectMapper mapper;
    private final List<Map<String, Object>> templates;

    public CadFeatureRegistry(ObjectMapper mapper) {
        // The mapper is copied so that sorting map keys affects only this registry. Sorted keys
        // make the hash bytes independent of map insertion order.
        this.mapper = mapper.copy().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        try (InputStream input = new ClassPathResource("cad/features/registry.json").getInputStream()) {
            var registry = this.mapper.readValue(input, Map.class);
            // The schema must be exactly the integer 1; Jackson reads a JSON 1 as an Integer, so
            // 1.0 would be rejected.
            if (!Integer.valueOf(1).equals(registry.get("schema")) || !(registry.get("templates") instanceof List<?> list)) {
                throw new IllegalArgumentException("feature_registry_invalid");
            }
            this.templates = list.stream().map(value -> {
                // Each template is re-converted into its own Map; any non-object entry rejects the
                // whole registry.
                if (value instanceof Map<?, ?> map) return (Map<String, Object>) this.mapper.convertValue(map, Map.class);
                throw new IllegalArgumentException("feature_registry_invalid");
            }).toList();
        } catch (IOException error) {
            // A missing or unreadable registry makes construction fail, so no instance exists
            // without templates.
            throw new IllegalStateException("feature_registry_unavailable", error);
        }
    }

    public record Compilation(
            String templateId,
            int templateVersion,
            String featureId,
            String cutterName,
            String oldString,
            String newString,
            String code,
            String paramsHash,
            String printNote) {
        /**
         * Map.of rejects null values, so a null sourceRevision or a null field throws here.
         */
        public Map<String, Object> audit(String sourceRevision) {
            return Map.of(
                    "id", templateId,
                    "version", templateVersion,
                    "featureId", featureId,
                    "paramsHash", paramsHash,
                    "sourceRevision", sourceRevision);
        }
    }

    public List<Map<String, Object>> list() {
        return templates.stream().<Map<String, Object>>map(item -> {
            // A copy is made so that removing the source does not alter the stored template.
            var clean = new LinkedHashMap<String, Object>(item);
            clean.remove("source");
            return clean;
        }).toList();
    }

    public Compilation compile(
            String code,
            List<?> existingUses,
            String templateId,
            int version,
            Map<String, Object> rawArgs,
            String baseMeshName,
            String semanticPartId) {
        if (code == null || code.isBlank()) throw new IllegalArgumentException("feature_base_missing");
        if (!ID.matcher(baseMeshName).matches() || !ID.matcher(semanticPartId).matches()) {
            throw new IllegalArgumentException("feature_identity_invalid");
        }
        // The first template whose id and numeric version both match is used.
        var template = templates.stream()
                .filter(item -> templateId.equals(item.get("id")) && ((Number) item.get("version")).intValue() == version)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("feature_template_version_unavailable"));
        if (Boolean.TRUE.equals(template.get("deprecated"))) {
            throw new IllegalArgumentException("feature_template_deprecated");
        }
        // Only SDK version 1 is supported; a template without minSdkVersion counts as version 1.
        if (((Number) template.getOrDefault("minSdkVersion", 1)).intValue() > 1) {
            throw new IllegalArgumentException("feature_sdk_version_unsupported");
        }
        requireStaticBase(code, baseMeshName);

        var params = normalizeParams((Map<String, Map<String, Object>>) template.get("params"), rawArgs);
        // Only these two ids have a prefix. Other registry templates pass the checks above but are
        // rejected here, after their parameters were normalized.
        var prefix = switch (templateId) {
            case "through-hole" -> "hole";
            case "rectangular-slot" -> "slot";
            default -> throw new IllegalArgumentException("feature_template_unsupported");
        };
        // Numbering starts after the existing uses. For example, two existing uses give hole_f3
        // and hole_f3_cutter; if 'hole_f3_cutter' already appears quoted in the code, hole_f4 is
        // tried next.
        int counter = (existingUses == null ? 0 : existingUses.size()) + 1;
        String featureId;
        String cutterName;
        // Skip ids whose cutter name is already used as a literal in the source
        do {
            featureId = prefix + "_f" + counter++;
            cutterName = featureId + "_cutter";
        } while (code.contains("'" + cutterName + "'") || code.contains("\"" + cutterName + "\""));

        // Parameters come first and the identity fields are added after them. A parameter with the
        // same name as an identity field is therefore overwritten.
        var values = new LinkedHashMap<String, Object>(params);
        values.put("baseMeshName", baseMeshName);
        values.put("semanticPartId", semanticPartId);
        values.put("cutterName", cutterName);
        if ("through-hole".equals(templateId)) {
            double d = number(params.get("d"));
            double diametral = number(params.get("diametralClearance"));
            double radial = number(params.get("radialClearance"));
            // Only one kind of clearance may be set. For example, d=6 with diametralClearance=0.4
            // gives radius 3+0.2=3.2, and radialClearance=0.2 alone gives 3.2 as well.
            if (diametral > 0 && radial > 0) throw new IllegalArgumentException("feature_clearance_conflict");
            values.put("radius", d / 2 + diametral / 2 + radial);
            // Example: a depth of 10 gives a cutter height of 12.
            values.put("height", number(params.get("depth")) + 2);
        } else {
            values.put("height", number(params.get("depth")) + 2);
        }
        String source = String.valueOf(template.get("source"));
        // Every occurrence of each token is replaced. Ordinary parameters may be absent from the
        // source, but the five computed or identity keys must each appear.
        for (var entry : values.entrySet()) {
            String token = "{{" + entry.getKey() + "}}";
            if (source.contains(token)) source = source.replace(token, scalar(entry.getValue()));
            else if (Set.of("baseMeshName", "semanticPartId", "cutterName", "radius", "height").contains(entry.getKey())) {
                throw new IllegalArgumentException("feature_template_placeholder:" + entry.getKey());
            }
        }
        // Braces left after substitution mean the template refers to a name that has no value.
        if (source.contains("{{") || source.contains("}}")) {
            throw new IllegalArgumentException("feature_template_placeholder_unresolved");
        }
        var patch = appendPatch(code, source.strip());
        // The hash covers the normalized parameters, where defaults are filled in and numbers are
        // doubles. Omitting an argument and passing its default value therefore give the same
        // hash.
        String paramsHash = hash(Map.of(
                "templateId", templateId,
                "version", version,
                "params", params,
                "baseMeshName", baseMeshName,
                "semanticPartId", semanticPartId));
        return new Compilation(templateId, version, featureId, cutterName, patch[0], patch[1], patch[2], paramsHash,
                String.valueOf(template.get("printNote")));
    }

    /**
     * Unknown keys are rejected first. The schema is then walked in its own order, taking each
     * value from the input or from the default. min and max are inclusive bounds.
     */
    private Map<String, Object> normalizeParams(Map<String, Map<String, Object>> schema, Map<String, Object> raw) {
        var input = raw == null ? Map.<String, Object>of() : raw;
        for (String key : input.keySet()) if (!schema.containsKey(key)) {
            throw new IllegalArgumentException("feature_param_unknown:" + key);
        }
        var out = new LinkedHashMap<String, Object>();
        for (var entry : schema.entrySet()) {
            String name = entry.getKey();
            var definition = entry.getValue();
            // A key that is present with a null value stays null and then fails the type check.
            var value = input.getOrDefault(name, definition.get("default"));
            String type = String.valueOf(definition.get("type"));
            switch (type) {
                case "number" -> {
                    if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                        throw new IllegalArgumentException("feature_param_number:" + name);
                    }
                    double actual = number.doubleValue();
                    if ((definition.get("min") instanceof Number min && actual < min.doubleValue())
                            || (definition.get("max") instanceof Number max && actual > max.doubleValue())) {
                        throw new IllegalArgumentException("feature_param_range:" + name);
                    }
                    out.put(name, actual);
                }
                case "vector" -> {
                    if (!(value instanceof List<?> list)
                            || list.size() != ((Number) definition.get("size")).intValue()) {
                        throw new IllegalArgumentException("feature_param_vector:" + name);
                    }
                    var normalized = new ArrayList<Double>();
                    for (var item : list) {
                        if (!(item instanceof Number number)
                                || !Double.isFinite(number.doubleValue())
                                || Math.abs(number.doubleValue()) > 10_000_000) {
                            throw new IllegalArgumentException("feature_param_vector:" + name);
                        }
                        normalized.add(number.doubleValue());
                    }
                    out.put(name, normalized);
                }
                default -> throw new IllegalArgumentException("feature_registry_param_type:" + type);
            }
        }
        return out;
    }

    // Tracks which named meshes are still live after boolean operations consume their operands
    private static void requireStaticBase(String code, String baseMeshName) {
        // The sdk calls are walked in text order, and each result name joins the live set. A
        // boolean call needs both operands live and consumes them. For example, box('a'),
        // box('b'), boolean('c', {a:'a', b:'b'}) leaves only c live, so base 'a' would fail.
        if (DYNAMIC.matcher(code).find()) {
            throw new IllegalArgumentException("feature_support_unavailable: dynamic source");
        }
        var live = new HashSet<String>();
        Matcher call = CALL.matcher(code);
        while (call.find()) {
            String method = call.group(1);
            String result = call.group(3);
            if ("boolean".equals(method) || "manifoldBoolean".equals(method)) {
                // Operands are searched only up to the next "sdk.", so keys of a later call are
                // not picked up.
                int next = code.indexOf("sdk.", call.end());
                String expression = code.substring(call.start(), next < 0 ? code.length() : next);
                String a = operand(expression, "a");
                String b = operand(expression, "b");
                if (a == null || b == null || !live.contains(a) || !live.contains(b)) {
                    throw new IllegalArgumentException("feature_support_unavailable: boolean dependency");
                }
                live.remove(a);
                live.remove(b);
            }
            if (!live.add(result)) throw new IllegalArgumentException("feature_base_ambiguous:" + result);
        }
        if (!live.contains(baseMeshName)) {
            throw new IllegalArgumentException("feature_base_missing:" + baseMeshName);
        }
    }

    private static String operand(String expression, String key) {
        // The first key followed by a colon and a quoted identifier is taken, with matching
        // quotes.
        var matcher = Pattern.compile("\\b" + key + "\\s*:\\s*(['\"])([A-Za-z_][A-Za-z0-9_]*)\\1").matcher(expression);
        return matcher.find() ? matcher.group(2) : null;
    }

    private static String scalar(Object value) {
        if (value instanceof String text) return text;
        // Lists are rendered recursively as bracketed lists, and doubles as String.valueOf gives
        // them: [1.0, 2.0], 12.0, 3.2.
        if (value instanceof List<?> list) return "[" + String.join(", ", list.stream().map(CadFeatureRegistry::scalar).toList()) + "]";
        return String.valueOf(value);
    }

    private static String[] appendPatch(String code, String snippet) {
        // Trailing line breaks are skipped so that the anchor starts at the last line with
        // content.
        int contentEnd = code.length();
        while (contentEnd > 0 && (code.charAt(contentEnd - 1) == '\n' || code.charAt(contentEnd - 1) == '\r')) contentEnd--;
        if (contentEnd == 0) throw new IllegalArgumentException("feature_base_missing");
        // The anchor runs from the start of that line to the end of the code, trailing line breaks
        // included.
        int start = code.lastIndexOf('\n', contentEnd - 1) + 1;
        String oldString = code.substring(start);
        // Widen the anchor line by line until it occurs only once in the source
        while (start > 0 && code.indexOf(oldString) != code.lastIndexOf(oldString)) {
            start = code.lastIndexOf('\n', start - 2) + 1;
            oldString = code.substring(start);
        }
        // An anchor made only of spaces or tabs cannot serve as a search target.
        if (oldString.isBlank()) throw new IllegalArgumentException("feature_anchor_unavailable");
        String separator = oldString.endsWith("\n") ? "" : "\n";
        String newString = oldString + separator + snippet + "\n";
        // fullCode is the original code with the anchor replaced by newString. The 512,000 limit
        // is counted in UTF-8 bytes, not characters.
        String fullCode = code.substring(0, start) + newString;
        if (fullCode.getBytes(StandardCharsets.UTF_8).length > 512_000) {
            throw new IllegalArgumentException("Source byte budget exceeded");
        }
        return new String[] {oldString, newString, fullCode};
    }

    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private String hash(Map<String, Object> value) {
        try {
            // The hash is 64 lowercase hex characters over the sorted-key JSON bytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(mapper.writeValueAsBytes(value)));
        } catch (Exception error) {
            throw new IllegalStateException("feature_params_hash", error);
        }
    }
}

/*
 * Loads two classpath JSON resources at construction: a topic catalog and an example set. It
 * requires that both share a textual catalogVersion and declare sdkVersion 1, then indexes topics
 * by id in file order. capabilities, help and examples each start their response from envelope,
 * which holds the version fields, a readOnly flag and runtimeAvailability, and then add their own
 * content. examples either returns one example by exact id, or filters by domain and feature and
 * ranks by whole-word keyword hits, returning up to three candidates with scores, reasons and a
 * SHA-256 of the example code. Bad input raises IllegalArgumentException with a short code string,
 * and bad resources make construction fail.
 */
package com.mivelor.server.copilot.tool;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Read-only CAD modeling catalog with topic help and keyword-based example lookup. */
public final class CadModelingKnowledge {
    /**
     * Caps the number of ranked examples returned; capabilities reports the same value.
     */
    private static final int MAX_CANDIDATES = 3;
    /**
     * Only these argument keys are accepted by examples, and any other key fails validation.
     */
    private static final Set<String> EXAMPLE_FIELDS = Set.of(
            "action", "query", "exampleId", "domain", "feature");
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
            new TypeReference<>() {};
    private static final List<String> TOPIC_METADATA = List.of(
            "id", "title", "summary", "kind", "apiIds");
    private static final List<String> EXAMPLE_METADATA = List.of(
            "id", "version", "sdkVersion", "provenance", "title", "description",
            "domain", "features", "topics", "tags", "units", "sourceAxis", "probeAxis",
            "notApplicable");

    private final ObjectMapper mapper;
    private final JsonNode catalog;
    private final JsonNode projects;
    /**
     * Kept in catalog file order, which is the order capabilities lists topics in; the map is
     * filled only in the constructor.
     */
    private final Map<String, JsonNode> topics = new LinkedHashMap<>();

    public CadModelingKnowledge(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        try {
            this.catalog = load("/cad/modeling-knowledge.json");
            this.projects = load("/cad/examples.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // path never returns null, and asInt on a missing node gives 0, so a missing sdkVersion
        // also fails this check.
        if (!catalog.path("topics").isArray() || !projects.path("examples").isArray()
                || !catalog.path("catalogVersion").isTextual()
                || !catalog.path("catalogVersion").equals(projects.path("catalogVersion"))
                || catalog.path("sdkVersion").asInt() != 1
                || projects.path("sdkVersion").asInt() != 1) {
            throw new IllegalStateException("cad_knowledge_catalog_invalid");
        }
        for (JsonNode topic : catalog.path("topics")) {
            // Ids must be unique, and topics without an id all map to "", so a second one is
            // reported as a duplicate.
            if (topics.putIfAbsent(topic.path("id").asText(), topic) != null) {
                throw new IllegalStateException("cad_knowledge_duplicate_topic");
            }
        }
    }

    public Map<String, Object> capabilities() {
        Map<String, Object> result = envelope(catalog);
        copyFields(catalog, result, List.of("contractIds", "scope",
                "supportedMechanisms", "unsupportedMechanisms"));
        // Lists topic metadata only; full topic bodies are returned only by help.
        result.put("topics", topics.values().stream().map(topic -> select(topic, TOPIC_METADATA)).toList());
        // The length limits here mirror the ones enforced in validateArguments.
        result.put("retrieval", Map.of(
                "maxCandidates", MAX_CANDIDATES,
                "queryMaxLength", 128,
                "exampleIdMaxLength", 64,
                "ranking", "Explicit bilingual tag/topic aliases only; no nearest fallback",
                "filters", Map.of("domain", filterValues("domain"), "feature", filterValues("features"))));
        return result;
    }

    public Map<String, Object> help(String topic) {
        if (topic == null || topic.isBlank()) throw new IllegalArgumentException("help_topic_required");
        if (!isIdentifier(topic)) throw new IllegalArgumentException("help_topic_invalid");
        JsonNode detail = topics.get(topic);
        if (detail == null) throw new IllegalArgumentException("help_topic_not_found");
        Map<String, Object> result = envelope(catalog);
        // Returns every field of the topic; sourceHash is added only when the topic has a code
        // field.
        Map<String, Object> topicValue = mapper.convertValue(detail, MAP_TYPE);
        if (detail.has("code")) {
            topicValue.put("sourceHash", sourceHash(detail.path("code").asText()));
        }
        result.put("topic", topicValue);
        result.put("adaptationPolicy", value(catalog.path("adaptationPolicy")));
        return result;
    }

    public Map<String, Object> examples(JsonNode args) {
        validateArguments(args);
        Map<String, Object> result = envelope(projects);
        // validateArguments has already rejected exampleId combined with query, domain or feature.
        // The scan is linear, and the first example with that id wins.
        if (args.has("exampleId")) {
            String id = args.path("exampleId").asText();
            for (JsonNode example : projects.path("examples")) {
                if (id.equals(example.path("id").asText())) {
                    Map<String, Object> detail = mapper.convertValue(example, MAP_TYPE);
                    detail.put("sourceHash", sourceHash(example.path("code").asText()));
                    detail.put("matchReasons", List.of("exampleId:" + id));
                    result.put("example", detail);
                    return result;
                }
            }
            throw new IllegalArgumentException("example_not_found");
        }
        // An absent query becomes "" and lists every example that passes the filters; a present
        // query is trimmed and lower-cased for matching.
        String query = args.path("query").asText("").strip().toLowerCase(Locale.ROOT);
        List<Candidate> candidates = new ArrayList<>();
        for (JsonNode example : projects.path("examples")) {
            // Domain must be equal exactly, while feature only has to appear in the example's
            // features array; both comparisons are case-sensitive.
            if (args.has("domain") && !args.path("domain").asText().equals(example.path("domain").asText())) continue;
            if (args.has("feature") && !containsValue(example.path("features"), args.path("feature").asText())) continue;
            Candidate candidate = rank(example, query);
            // With an empty query every filtered example is kept at score 0; otherwise only
            // examples scoring above zero are kept.
            if (query.isEmpty() || candidate.score() > 0) candidates.add(candidate);
        }
        // Sorts by score descending, then by id ascending; for example, ids "b" and "a" both at
        // 140 come out with "a" first.
        candidates.sort(Comparator.comparingInt(Candidate::score).reversed()
                .thenComparing(c -> c.example().path("id").asText()));
        List<Map<String, Object>> matches = candidates.stream().limit(MAX_CANDIDATES).map(candidate -> {
            Map<String, Object> value = select(candidate.example(), EXAMPLE_METADATA);
            value.put("sourceHash", sourceHash(candidate.example().path("code").asText()));
            List<String> reasons = new ArrayList<>(candidate.reasons());
            // Filter reasons are appended after the keyword reasons.
            if (args.has("domain")) reasons.add("domain:" + args.path("domain").asText());
            if (args.has("feature")) reasons.add("feature:" + args.path("feature").asText());
            value.put("matchReasons", reasons);
            value.put("score", candidate.score());
            return value;
        }).toList();
        result.put("examples", matches);
        result.put("matchScope", "Keyword-related candidates only, not task-suitability recommendations. "
                + "Negation and complete task intent are not parsed; check the user's exclusions and each "
                + "notApplicable boundary before choosing.");
        return result;
    }

    private Candidate rank(JsonNode example, String query) {
        if (query.isEmpty()) return new Candidate(example, 0, List.of("catalog-list"));
        List<String> reasons = new ArrayList<>();
        String id = example.path("id").asText();
        int score = 0;
        // An id equal to the whole query scores 1000, and an id found as a whole word inside it
        // scores 100; for example, id "gear" gives 1000 for query "gear" and 100 for "make a
        // gear".
        if (matchesAlias(query, id)) {
            score += query.equals(id) ? 1000 : 100;
            reasons.add("id:" + id);
        }
        // Each group adds its weight at most once; for example, a partial id hit, two tag hits and
        // one alias hit total 100 + 40 + 30 = 170.
        score += matchGroup(query, example.path("tags"), "tag:", 40, reasons);
        score += matchGroup(query, example.path("aliases"), "alias:", 30, reasons);
        // Each listed topic adds at most 5, either for its id or for any of its aliases; topic ids
        // missing from the catalog are skipped.
        for (JsonNode topicId : example.path("topics")) {
            JsonNode topic = topics.get(topicId.asText());
            if (topic == null) continue;
            if (matchesAlias(query, topicId.asText())) {
                score += 5;
                reasons.add("topic:" + topicId.asText());
            } else {
                score += matchGroup(query, topic.path("aliases"), "topic:" + topicId.asText() + ":", 5, reasons);
            }
        }
        return new Candidate(example, score, reasons);
    }

    /**
     * Adds weight once per group, but records every matching alias as a reason.
     */
    private static int matchGroup(String query, JsonNode aliases, String prefix, int weight, List<String> reasons) {
        boolean found = false;
        for (JsonNode alias : aliases) {
            if (matchesAlias(query, alias.asText())) {
                reasons.add(prefix + alias.asText());
                found = true;
            }
        }
        return found ? weight : 0;
    }

    /**
     * Callers pass an already lower-cased query, and the alias is lower-cased here. Word
     * boundaries apply only at an alias edge that is an ASCII letter, digit or underscore. So
     * "gear" matches in "spur gear" but not in "gears", while an alias in a script outside that
     * range matches anywhere as a substring.
     */
    private static boolean matchesAlias(String query, String alias) {
        String needle = alias.toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return false;
        // Retries from each later occurrence, so a bad first hit such as "gears gear" can still
        // match at the second.
        for (int start = query.indexOf(needle); start >= 0; start = query.indexOf(needle, start + 1)) {
            int end = start + needle.length();
            boolean left = !isLatinWord(needle.charAt(0)) || start == 0 || !isWord(query.charAt(start - 1));
            boolean right = !isLatinWord(needle.charAt(needle.length() - 1)) || end == query.length() || !isWord(query.charAt(end));
            if (left && right) return true;
        }
        return false;
    }

    private static boolean isLatinWord(char value) {
        // Only lower-case letters appear here because the alias has already been lower-cased.
        return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9') || value == '_';
    }

    private static boolean isWord(char value) {
        // Uses Unicode letters and digits, so a neighbouring "é" also blocks a Latin boundary.
        return Character.isLetterOrDigit(value) || value == '_';
    }

    private static void validateArguments(JsonNode args) {
        if (args == null || !args.isObject()) throw new IllegalArgumentException("example_args_invalid");
        args.fieldNames().forEachRemaining(name -> {
            if (!EXAMPLE_FIELDS.contains(name)) throw new IllegalArgumentException("example_field_invalid:" + name);
        });
        // action is optional, but when it is present it must be exactly "examples".
        if (args.has("action") && !"examples".equals(args.path("action").asText())) {
            throw new IllegalArgumentException("example_action_invalid");
        }
        if (args.has("query") && args.has("exampleId")) throw new IllegalArgumentException("example_query_or_id");
        if (args.has("exampleId") && (args.has("domain") || args.has("feature"))) {
            throw new IllegalArgumentException("example_id_filters_not_allowed");
        }
        for (String field : List.of("query", "exampleId", "domain", "feature")) {
            if (!args.has(field)) continue;
            JsonNode value = args.get(field);
            // query is free text up to 128 characters, and the other fields must be identifiers of
            // at most 64. Non-text values such as numbers, blank values and values like "Gear" all
            // fail.
            int max = "query".equals(field) ? 128 : 64;
            if (!value.isTextual() || value.asText().isBlank() || value.asText().length() > max
                    || ("query".equals(field) == false && !isIdentifier(value.asText()))) {
                throw new IllegalArgumentException("example_" + field + "_invalid");
            }
        }
    }

    private static boolean isIdentifier(String value) {
        // Lower-case letters and digits in groups joined by single hyphens: "spur-gear" passes,
        // while "spur--gear", "-gear" and "Gear" fail.
        return value.length() <= 64 && value.matches("[a-z0-9]+(?:-[a-z0-9]+)*");
    }

    private Map<String, Object> envelope(JsonNode source) {
        // The source supplies the schema and version fields, while runtimeAvailability always
        // comes from the catalog.
        Map<String, Object> result = select(source, List.of("schema", "catalogVersion", "sdkVersion"));
        result.put("readOnly", true);
        result.put("runtimeAvailability", value(catalog.path("runtimeAvailability")));
        return result;
    }

    private Map<String, Object> select(JsonNode source, List<String> fields) {
        Map<String, Object> result = new LinkedHashMap<>();
        copyFields(source, result, fields);
        return result;
    }

    private void copyFields(JsonNode source, Map<String, Object> target, List<String> fields) {
        for (String field : fields) {
            // Absent fields are left out rather than set to null; an explicit JSON null is copied
            // as null.
            if (source.has(field)) target.put(field, value(source.get(field)));
        }
    }

    private Object value(JsonNode node) {
        // Converts a node into plain maps, lists, strings and numbers, so that the result maps
        // hold no JsonNode values.
        return mapper.convertValue(node, Object.class);
    }

    /**
     * Collects distinct values, flattening arrays, and sorts them lexically. An example lacking
     * the field contributes "", because asText on a missing node is empty.
     */
    private List<String> filterValues(String field) {
        Set<String> values = new LinkedHashSet<>();
        for (JsonNode example : projects.path("examples")) {
            JsonNode value = example.path(field);
            if (value.isArray()) value.forEach(item -> values.add(item.asText()));
            else values.add(value.asText());
        }
        return values.stream().sorted().toList();
    }

    private static boolean containsValue(JsonNode array, String value) {
        for (JsonNode entry : array) if (value.equals(entry.asText())) return true;
        return false;
    }

    private JsonNode load(String resource) throws IOException {
        // The path is absolute from the classpath root, and a missing resource ends construction
        // with an UncheckedIOException.
        try (InputStream stream = CadModelingKnowledge.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("cad_knowledge_resource_missing:" + resource);
            return mapper.readTree(stream);
        }
    }

    private static String sourceHash(String code) {
        try {
            // Hashes the UTF-8 bytes of the code and returns 64 lower-case hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(code.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private record Candidate(JsonNode example, int score, List<String> reasons) {
    }
}

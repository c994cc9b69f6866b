/*
 * Builds the host's tool definitions for a list of tool names at a schema level, rewriting
 * description texts from each tool's ToolSchemaProfile. build looks each name up, applies any
 * per-name level override and calls definition. definition fetches the profile, falls back to one
 * made from the tool's raw description when there is none, and serves results from a cache keyed
 * by name, level, profile version and fallback flag. make extracts the function map, copies its
 * parameters and picks texts for the level before calling the host constructor; tools implementing
 * SchemaLevelAwareSkill keep their own text.
 */
package com.aliyun.odps.agentic.tool.schema;

import com.aliyun.odps.agentic.tool.ContextTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Turns tools into the host's definition type at a schema level. Texts come from the tool's
 * profile (its own when it has one, else one made from its raw description, which is counted as a
 * fallback); tools that build their own level-aware schema are used as they are. Definitions are
 * cached per tool, level and profile version.
 */
public class ToolDefinitionFactory<D> {

    /** Makes the host's definition from a function name, description and JSON-schema parameters. */
    @FunctionalInterface
    public interface DefinitionConstructor<D> {
        D create(String name, String description, Map<String, Object> parameters);
    }

    /**
     * Resolves a tool name; a null result means the name is unknown and it is skipped.
     */
    private final Function<String, ? extends ContextTool<?, ?>> lookup;
    /**
     * May return null, which makes definition use a fallback profile.
     */
    private final Function<ContextTool<?, ?>, ToolSchemaProfile> defaultProfile;
    private final DefinitionConstructor<D> constructor;
    /**
     * When false, the full level shows the tool's own description, and profile texts only fill
     * parameter descriptions that are absent.
     */
    private final boolean preferEnglish;
    private final Map<String, D> cache = new ConcurrentHashMap<>();
    /**
     * Counts every cache lookup; hits counts those served from the cache.
     */
    private final AtomicLong lookups = new AtomicLong();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong fallbacks = new AtomicLong();

    public ToolDefinitionFactory(Function<String, ? extends ContextTool<?, ?>> lookup,
                                 Function<ContextTool<?, ?>, ToolSchemaProfile> defaultProfile,
                                 DefinitionConstructor<D> constructor, boolean preferEnglish) {
        this.lookup = lookup;
        this.defaultProfile = defaultProfile;
        this.constructor = constructor;
        this.preferEnglish = preferEnglish;
    }

    public List<D> build(List<String> names, ToolSchemaLevel level) {
        return build(names, level, Map.of());
    }

    /** Definitions of the named tools in order; unknown names are skipped. */
    public List<D> build(List<String> names, ToolSchemaLevel level, Map<String, ToolSchemaLevel> overrides) {
        List<D> out = new ArrayList<>();
        // A null name list yields an empty result.
        for (String name : names == null ? List.<String>of() : names) {
            ContextTool<?, ?> tool = lookup.apply(name);
            if (tool == null) continue;
            // A per-name override wins over level, and a null level ends up as L2_FULL.
            ToolSchemaLevel effective = overrides != null && overrides.get(name) != null ? overrides.get(name) : level;
            out.add(definition(tool, effective == null ? ToolSchemaLevel.L2_FULL : effective));
        }
        return out;
    }

    /** How many tools were described from their raw text for want of a profile. */
    public long getFallbackProfileCount() {
        return fallbacks.get();
    }

    public double getCacheHitRatio() {
        long n = lookups.get();
        // With no lookups yet the ratio is 0.0 instead of a division by zero; 3 hits in 4 lookups
        // give 0.75.
        return n == 0 ? 0.0 : (double) hits.get() / n;
    }

    private D definition(ContextTool<?, ?> tool, ToolSchemaLevel level) {
        ToolSchemaProfile profile = defaultProfile.apply(tool);
        if (profile == null) {
            fallbacks.incrementAndGet();
            profile = ToolSchemaProfile.fallbackFromRaw(tool.getDescription(), null);
        }
        // A new schema version changes the key, so read|L1_COMPACT|1|false and
        // read|L1_COMPACT|2|false are cached apart.
        String key = tool.getName() + "|" + level + "|" + profile.getSchemaVersion() + "|" + profile.isFallback();
        lookups.incrementAndGet();
        D cached = cache.get(key);
        if (cached != null) {
            hits.incrementAndGet();
            return cached;
        }
        D made = make(tool, level, profile);
        cache.put(key, made);
        return made;
    }

    @SuppressWarnings("unchecked")
    private D make(ContextTool<?, ?> tool, ToolSchemaLevel level, ToolSchemaProfile profile) {
        Map<String, Object> definition = tool instanceof SchemaLevelAwareSkill aware
                ? aware.toToolDefinition(level) : tool.toToolDefinition();
        // Accepts both the wrapped form, with name and texts under function, and a flat map.
        Map<String, Object> function = definition.get("function") instanceof Map<?, ?> fn
                ? (Map<String, Object>) fn : definition;
        // Deep-copied so removing or replacing property descriptions leaves the tool's own map
        // untouched; with no parameters map, a bare object schema is used.
        Map<String, Object> parameters = function.get("parameters") instanceof Map<?, ?> p
                ? deepCopy((Map<String, Object>) p) : new LinkedHashMap<>(Map.of("type", "object"));
        String raw = String.valueOf(function.getOrDefault("description", ""));
        // Level-aware skills already shaped their definition for the level, so profile texts are
        // not applied.
        if (tool instanceof SchemaLevelAwareSkill) {
            return constructor.create(tool.getName(), raw, parameters);
        }
        // Each level falls back to the next fuller text when its own is null or blank; with no L1
        // text and an L2 of "Runs SQL. Returns rows.", L0 shows "Runs SQL."
        String description = switch (level) {
            case L2_FULL -> pick(profile.getDescriptionL2(), raw);
            case L1_COMPACT -> pick(profile.getDescriptionL1(), pick(profile.getDescriptionL2(), raw));
            case L0_MINIMAL -> ToolSchemaProfile.firstSentence(
                    pick(profile.getDescriptionL1(), pick(profile.getDescriptionL2(), raw)));
        };
        if (!preferEnglish && level == ToolSchemaLevel.L2_FULL && !raw.isBlank()) description = raw;
        if (parameters.get("properties") instanceof Map<?, ?> props) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) props).entrySet()) {
                if (!(e.getValue() instanceof Map<?, ?> prop)) continue;
                Map<String, Object> p = (Map<String, Object>) prop;
                switch (level) {
                    case L2_FULL -> replace(p, profile.getParamL2().get(e.getKey()));
                    case L1_COMPACT -> replace(p, pick(profile.getParamL1().get(e.getKey()),
                            profile.getParamL2().get(e.getKey())));
                    // L0 drops parameter descriptions and keeps types and the rest of each
                    // property.
                    case L0_MINIMAL -> p.remove("description");
                }
            }
        }
        return constructor.create(tool.getName(), description, parameters);
    }

    private void replace(Map<String, Object> prop, String text) {
        // A null text keeps the current description; without preferEnglish, a profile text only
        // fills an absent one.
        if (text != null && (preferEnglish || !prop.containsKey("description"))) prop.put("description", text);
    }

    private static String pick(String preferred, String fallback) {
        return preferred != null && !preferred.isBlank() ? preferred : fallback;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> source) {
        Map<String, Object> copy = new LinkedHashMap<>();
        // Only nested maps are copied; lists and other values are shared with the source.
        source.forEach((k, v) -> copy.put(k, v instanceof Map<?, ?> m ? deepCopy((Map<String, Object>) m) : v));
        return copy;
    }
}

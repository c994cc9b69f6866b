/*
 * Holds a tool's full and compact description texts and per-parameter texts, plus a schema version
 * and a flag marking profiles derived from raw text. Profiles come from Builder, or from
 * fallbackFromRaw, which takes the compact text from the first sentence of the full one when none
 * is given. Both paths go through the private constructor, which freezes the parameter maps.
 */
package com.aliyun.odps.agentic.tool.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/** The full (L2) and compact (L1) texts of a tool's description and parameters. */
public final class ToolSchemaProfile {

    /**
     * ToolDefinitionFactory includes it in its cache key; Builder defaults it to 1.
     */
    private final int schemaVersion;
    private final String descriptionL1;
    private final String descriptionL2;
    private final Map<String, String> paramL1;
    private final Map<String, String> paramL2;
    private final boolean fallback;

    private ToolSchemaProfile(Builder b, boolean fallback) {
        this.schemaVersion = b.schemaVersion;
        this.descriptionL1 = b.descriptionL1;
        this.descriptionL2 = b.descriptionL2;
        // Map.copyOf makes immutable copies, so later Builder changes don't reach a built profile,
        // and a null parameter name or text makes construction throw NullPointerException.
        this.paramL1 = Map.copyOf(b.paramL1);
        this.paramL2 = Map.copyOf(b.paramL2);
        this.fallback = fallback;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A profile made from a tool's own texts, for tools without one of their own. */
    public static ToolSchemaProfile fallbackFromRaw(String fullDescription, String compactDescription) {
        Builder b = builder().descriptionL2(fullDescription)
                .descriptionL1(compactDescription == null || compactDescription.isBlank()
                        ? firstSentence(fullDescription) : compactDescription);
        return new ToolSchemaProfile(b, true);
    }

    public int getSchemaVersion() { return schemaVersion; }
    public String getDescriptionL1() { return descriptionL1; }
    public String getDescriptionL2() { return descriptionL2; }
    public Map<String, String> getParamL1() { return paramL1; }
    public Map<String, String> getParamL2() { return paramL2; }
    public boolean isFallback() { return fallback; }

    static String firstSentence(String text) {
        if (text == null) return "";
        String t = text.strip();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // && binds tighter than ||, so only a period needs whitespace or the text end after
            // it: "Runs SQL. Then" cuts to "Runs SQL.", while "v1.2 tool" has no break and is
            // returned whole.
            if (c == '。' || c == '\n' || c == '.' && (i + 1 == t.length() || Character.isWhitespace(t.charAt(i + 1)))) {
                return t.substring(0, i + 1).strip();
            }
        }
        return t;
    }

    public static final class Builder {
        private int schemaVersion = 1;
        private String descriptionL1;
        private String descriptionL2;
        private final Map<String, String> paramL1 = new LinkedHashMap<>();
        private final Map<String, String> paramL2 = new LinkedHashMap<>();

        public Builder schemaVersion(int v) { this.schemaVersion = v; return this; }
        public Builder descriptionL1(String d) { this.descriptionL1 = d; return this; }
        public Builder descriptionL2(String d) { this.descriptionL2 = d; return this; }
        /**
         * Setting the same name again replaces its text.
         */
        public Builder paramL1(String name, String d) { paramL1.put(name, d); return this; }
        public Builder paramL2(String name, String d) { paramL2.put(name, d); return this; }

        public ToolSchemaProfile build() {
            return new ToolSchemaProfile(this, false);
        }
    }
}

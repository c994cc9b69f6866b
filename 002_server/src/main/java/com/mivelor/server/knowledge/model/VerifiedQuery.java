/*
 * Holds one reviewed query of a semantic domain as an immutable record, with a builder for callers
 * that set fields one at a time.
 */
package com.mivelor.server.knowledge.model;

import java.util.List;
import java.util.Map;

/**
 * A verified query of a semantic domain: reviewed SQL with its tags, the evidence it can give and
 * how to read its result.
 */
public record VerifiedQuery(
        String id,
        String name,
        String description,
        String status,
        List<String> tags,
        String sql,
        Map<String, Object> evidenceCapability,
        Double confidenceScore,
        Map<String, Object> interpretationTemplate
) {

    /**
     * Each call returns a fresh, empty builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /** Chained construction, as the runtime repository reads the fields one by one. */
    public static final class Builder {
        /**
         * Every field starts null and stays null unless its setter is called.
         */
        private String id;
        private String name;
        private String description;
        private String status;
        private List<String> tags;
        private String sql;
        private Map<String, Object> evidenceCapability;
        private Double confidenceScore;
        private Map<String, Object> interpretationTemplate;

        /**
         * Each setter stores the value as given, with no copying or checks, and returns this so
         * calls chain.
         */
        public Builder id(String id) { this.id = id; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder status(String status) { this.status = status; return this; }
        public Builder tags(List<String> tags) { this.tags = tags; return this; }
        public Builder sql(String sql) { this.sql = sql; return this; }
        public Builder evidenceCapability(Map<String, Object> evidenceCapability) { this.evidenceCapability = evidenceCapability; return this; }
        public Builder confidenceScore(Double confidenceScore) { this.confidenceScore = confidenceScore; return this; }
        public Builder interpretationTemplate(Map<String, Object> interpretationTemplate) { this.interpretationTemplate = interpretationTemplate; return this; }

        /**
         * Creates the record from whatever was set, so unset fields come out null; the builder can
         * be reused, and a later build reflects later setter calls.
         */
        public VerifiedQuery build() {
            return new VerifiedQuery(id, name, description, status, tags, sql, evidenceCapability,
                    confidenceScore, interpretationTemplate);
        }
    }
}

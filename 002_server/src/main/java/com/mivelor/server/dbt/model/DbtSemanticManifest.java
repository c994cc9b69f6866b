/*
 * Reads a semantic manifest whose content sits under one top-level semantic_manifest key. That
 * content is unwrapped into SemanticManifestBody, which holds metadata plus lists of semantic
 * models, metrics and saved queries.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DbtSemanticManifest(
        @JsonProperty("semantic_manifest") SemanticManifestBody body
) {
    /**
     * The accessor carries the same key, so writing the record nests the body under
     * semantic_manifest again.
     */
    @JsonProperty("semantic_manifest")
    public SemanticManifestBody body() { return body; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public record SemanticManifestBody(
            DbtMetadata metadata,
            List<DbtSemanticModel> semanticModels,
            List<DbtMetric> metrics,
            List<SavedQuery> savedQueries
    ) {}

    /**
     * A saved query keeps only its name, description and an untyped query_params map; other keys
     * are dropped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public record SavedQuery(
            String name,
            String description,
            Map<String, Object> queryParams
    ) {}
}

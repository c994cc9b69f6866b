/*
 * Binds one source table from the manifest: source_name groups it, identifier and loaded_at_field
 * stay strings, freshness is an untyped Object, and columns are keyed by name.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtSource(
        String uniqueId,
        String name,
        String sourceName,
        String resourceType,
        String database,
        @JsonProperty("schema") String schemaName,
        String identifier,
        String description,
        String loadedAtField,
        Object freshness,
        Map<String, DbtColumn> columns
) {
    /**
     * The JSON key schema maps to schemaName on both the field and the accessor, so reading and
     * writing agree.
     */
    @JsonProperty("schema")
    public String schemaName() { return schemaName; }
}

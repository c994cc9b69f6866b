/*
 * Binds one semantic model: its id, name, description, the referenced model string, and a
 * node_relation map. Entities, measures and dimensions are lists of raw maps, so each item's
 * fields stay untyped.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtSemanticModel(
        String uniqueId,
        String name,
        String description,
        String model,
        Map<String, Object> nodeRelation,
        List<Map<String, Object>> entities,
        List<Map<String, Object>> measures,
        List<Map<String, Object>> dimensions
) {}

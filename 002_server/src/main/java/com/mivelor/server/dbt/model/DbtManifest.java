/*
 * Top-level shape that manifest JSON is read into: metadata, maps for nodes, sources, exposures,
 * metrics and semantic models, and parent_map and child_map linking ids to related ids. Any
 * section missing from the JSON is left null.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtManifest(
        DbtMetadata metadata,
        Map<String, DbtNode> nodes,
        Map<String, DbtSource> sources,
        Map<String, DbtExposure> exposures,
        Map<String, DbtMetric> metrics,
        Map<String, DbtSemanticModel> semanticModels,
        Map<String, List<String>> parentMap,
        Map<String, List<String>> childMap
) {}

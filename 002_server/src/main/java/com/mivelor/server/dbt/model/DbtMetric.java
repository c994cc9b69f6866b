/*
 * Binds one metric definition. type_params stays an untyped map and filter an untyped Object, so
 * their inner structure is left for callers to read.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtMetric(
        String uniqueId,
        String name,
        String type,
        String description,
        String label,
        Map<String, Object> typeParams,
        Object filter
) {}

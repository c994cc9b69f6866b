/*
 * Holds one column entry from manifest JSON, where snake_case keys such as data_type map to fields
 * and other keys are ignored.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtColumn(
        String name,
        String description,
        String dataType
) {}

/*
 * Reads the manifest metadata block; snake_case naming maps keys such as adapter_type and
 * dbt_schema_version, and generatedAt stays a raw string, not a parsed time.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtMetadata(
        String adapterType,
        String projectName,
        String dbtVersion,
        String generatedAt,
        String dbtSchemaVersion
) {}

/*
 * Binds one exposure entry from the manifest: id, name, type, an owner map of string values, a url
 * and its dependencies, read from snake_case keys such as unique_id.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtExposure(
        String uniqueId,
        String name,
        String type,
        Map<String, String> owner,
        String url,
        DbtDependsOn dependsOn
) {}

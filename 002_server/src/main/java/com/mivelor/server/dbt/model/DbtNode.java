/*
 * Binds one manifest node, with resourceType telling its kind, along with its location, columns by
 * name, dependencies, config, and raw and compiled SQL. Snake_case naming maps keys such as
 * original_file_path and compiled_code.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtNode(
        String uniqueId,
        String name,
        String resourceType,
        String database,
        @JsonProperty("schema") String schemaName,
        String alias,
        String relationName,
        String description,
        String path,
        String originalFilePath,
        List<String> fqn,
        List<String> tags,
        Map<String, DbtColumn> columns,
        DbtDependsOn dependsOn,
        DbtConfig config,
        String rawCode,
        String compiledCode
) {
    /**
     * The JSON key schema maps to schemaName on both the field and the accessor, so reading and
     * writing use the same name.
     */
    @JsonProperty("schema")
    public String schemaName() { return schemaName; }
}

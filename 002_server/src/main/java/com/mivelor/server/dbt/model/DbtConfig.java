/*
 * Maps a node's config block from manifest JSON, keeping materialized and enabled and dropping
 * keys it does not model.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtConfig(
        String materialized,
        Boolean enabled,
        @JsonProperty("_extra") Map<String, Object> extra
) {
    /**
     * Annotating the accessor as well keeps the JSON name _extra when the record is written out,
     * not only when it is read.
     */
    @JsonProperty("_extra")
    public Map<String, Object> extra() { return extra; }
}

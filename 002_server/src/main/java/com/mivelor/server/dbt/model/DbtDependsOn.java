/*
 * Holds the two string lists, nodes and macros, from a manifest depends_on object; keys not
 * modelled are ignored.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record DbtDependsOn(
        List<String> nodes,
        List<String> macros
) {}

/*
 * Summary returned by a project refresh: names, model, source and metric counts, the dbt version,
 * and a nullable manifestMtime.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DbtProjectInfo(
        String projectName,
        String adapterType,
        int modelCount,
        int sourceCount,
        int metricCount,
        String dbtVersion,
        Long manifestMtime
) {}

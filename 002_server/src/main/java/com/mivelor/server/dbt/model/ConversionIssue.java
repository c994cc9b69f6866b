/*
 * One conversion problem: the affected field, the reason and a severity label; unknown JSON keys
 * are ignored.
 */
package com.mivelor.server.dbt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ConversionIssue(
        String field,
        String reason,
        String severity
) {}

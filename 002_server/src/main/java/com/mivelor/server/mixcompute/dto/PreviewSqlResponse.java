/*
 * Preview of a task's SQL, with its stages, per-step SQL and the publish strategy.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

import lombok.Data;

@Data
public class PreviewSqlResponse {
    private String sql;
    private List<String> stages;
    private List<MixComputeExecutionStepDto> steps;
    private String publishStrategy;
}

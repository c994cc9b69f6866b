/*
 * Carries a partial edit to a task's table, schema, pipeline, key columns, delta flag, publish
 * strategy and worker settings.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

import lombok.Data;

/** Null fields stay unchanged. */
@Data
public class UpdateMixComputeTaskRequest {
    private String tableName;
    private String schemaName;
    private MixComputeTaskDto.PipelineDto pipeline;
    private List<String> pkColumns;
    private Boolean isDeltaTable;
    private String publishStrategy;
    private MixComputeTaskDto.WorkerConfigDto workerConfig;
}

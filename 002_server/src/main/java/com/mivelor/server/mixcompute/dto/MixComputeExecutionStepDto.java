/*
 * Bean for one pipeline step's SQL and its run outcome: status, instance, logview, start and end
 * times and error. Boxed fields stay null until set.
 */
package com.mivelor.server.mixcompute.dto;

import lombok.Data;

/** One SQL step of a published pipeline. */
@Data
public class MixComputeExecutionStepDto {
    private Integer stepIndex;
    private String description;
    private String sql;
    private String status;
    private String instanceId;
    private String logviewUrl;
    private Long startedAt;
    private Long endedAt;
    private String error;
}

/*
 * Result of a publish: the SQL, instance, status, logview link, per-step outcomes and any error,
 * each possibly null.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

import lombok.Data;

@Data
public class PublishResult {
    private String sql;
    private String instanceId;
    private String status;
    private String logviewUrl;
    private List<MixComputeExecutionStepDto> steps;
    private String error;
}

/*
 * Carries a coding-job submission. A compact constructor turns null inputRefs into an empty list,
 * and isResume treats a blank resumeJobId like an absent one.
 */
package com.mivelor.server.coding.job;

import java.util.List;

/**
 * 提交编码作业的请求参数。
 *
 * <p>{@code resumeJobId} 非空表示续接已有作业。</p>
 */
public record CodingJobRequest(
        String kind,
        String goal,
        String parentToolCallId,
        List<String> inputRefs,
        String resumeJobId
) {
    public CodingJobRequest {
        if (inputRefs == null) {
            inputRefs = List.of();
        }
    }

    /** 是否续接已有作业。 */
    public boolean isResume() {
        return resumeJobId != null && !resumeJobId.isBlank();
    }
}

/*
 * Result of submitting or resuming a job. The accepted factory fills the id, child session and
 * status and leaves the reason null. The rejected factory keeps only kind and reason and leaves
 * the rest null.
 */
package com.mivelor.server.coding.job;

/**
 * 作业受理结果：受理时带 jobId/子会话/状态，拒绝时带拒绝原因。
 */
public record CodingJobHandle(
        boolean accepted,
        String jobId,
        String childSessionId,
        String kind,
        CodingJobStatus status,
        String rejectReason
) {
    public static CodingJobHandle accepted(String jobId, String childSessionId, String kind, CodingJobStatus status) {
        return new CodingJobHandle(true, jobId, childSessionId, kind, status, null);
    }

    public static CodingJobHandle rejected(String kind, String reason) {
        return new CodingJobHandle(false, null, null, kind, null, reason);
    }
}

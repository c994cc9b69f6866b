/*
 * Enumerates the states of a one-click generation task; isTerminal returns true only for
 * CANCELLED, COMPLETED, FAILED and INTERRUPTED.
 */
package com.mivelor.server.aigc.pipeline;

/** 一键生成任务状态；CANCELLED / COMPLETED / FAILED / INTERRUPTED 为终态。 */
public enum AigcPipelineStatus {
    PENDING, RUNNING, PAUSE_REQUESTED, PAUSED, CANCEL_REQUESTED, CANCELLED, COMPLETED, FAILED, INTERRUPTED;

    public boolean isTerminal() {
        return this == CANCELLED || this == COMPLETED || this == FAILED || this == INTERRUPTED;
    }
}

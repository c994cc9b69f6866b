/*
 * Immutable pair of a workflow type and a free-text reason, created through of(). Neither value is
 * checked, so either may be null.
 */
package com.mivelor.server.agent.core.profile;

/**
 * The workflow chosen for a turn and why.
 */
public class WorkflowResult {

    private final WorkflowType type;
    private final String reason;

    private WorkflowResult(WorkflowType type, String reason) {
        this.type = type;
        this.reason = reason;
    }

    public static WorkflowResult of(WorkflowType type, String reason) {
        return new WorkflowResult(type, reason);
    }

    public WorkflowType getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }
}

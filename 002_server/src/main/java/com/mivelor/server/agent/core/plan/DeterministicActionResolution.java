/*
 * Immutable outcome of trying to pick the next agent action without the model. It is either
 * determined, with an action, the Source that produced it and a reason, or not determined, with
 * only a reason. Instances come only from the two factories because the constructor is private.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.dto.AgentAction;

/**
 * 「确定性工具」的解析结果：是否已确定动作、动作本身、来源及原因。
 */
public final class DeterministicActionResolution {

    public enum Status {
        DETERMINED,
        NOT_DETERMINED
    }

    public enum Source {
        APPROVED_PLAN_STEP,
        PENDING_PLAN_SINGLE_TOOL,
        FOLLOW_UP_REUSE,
        FORCED_SCHEMA_FALLBACK,
        FIRST_STEP_SCHEMA
    }

    private final Status status;
    private final AgentAction action;
    private final Source source;
    private final String reason;

    private DeterministicActionResolution(Status status, AgentAction action, Source source, String reason) {
        this.status = status;
        this.action = action;
        this.source = source;
        this.reason = reason;
    }

    public boolean isDetermined() {
        return status == Status.DETERMINED;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * This is null for a not-determined result, so check isDetermined before using it.
     */
    public AgentAction getAction() {
        return action;
    }

    public Source getSource() {
        return source;
    }

    public String getReason() {
        return reason;
    }

    public static DeterministicActionResolution determined(AgentAction action, Source source, String reason) {
        return new DeterministicActionResolution(Status.DETERMINED, action, source, reason);
    }

    public static DeterministicActionResolution notDetermined(String reason) {
        // Both action and source are null here, so callers should read only the reason.
        return new DeterministicActionResolution(Status.NOT_DETERMINED, null, null, reason);
    }
}

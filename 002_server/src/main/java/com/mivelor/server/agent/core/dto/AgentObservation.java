/*
 * Serializable outcome of executing one action, built mostly through static factories that each
 * set one flag combination. success sets success and result, failure sets error, blocked marks a
 * risk interception with success false, and waitingConfirmation records a pending confirmation.
 * Readers should check isWaitingConfirmation and isBlocked before treating success false as an
 * ordinary failure, because both of those states also leave success false.
 */
package com.mivelor.server.agent.core.dto;

/**
 * 智能体观察结果
 */
public class AgentObservation implements java.io.Serializable {

    protected boolean success;

    protected Object result;

    protected String error;

    /**
     * Elapsed time as passed by the factory caller; this class does not fix its unit.
     */
    protected long duration;

    @Deprecated
    protected boolean needsIntervention;

    /** 风险拦截 */
    protected boolean blocked;

    /** 工具执行等待用户确认。 */
    protected boolean waitingConfirmation;

    /**
     * In this class the three confirmation fields have no setters and are set only by
     * waitingConfirmation.
     */
    protected String confirmationId;

    protected String confirmationToolCallId;

    protected long confirmationTimeoutMs;

    public static AgentObservation success(Object result, long duration) {
        AgentObservation observation = new AgentObservation();
        observation.setSuccess(true);
        observation.setResult(result);
        observation.setDuration(duration);
        return observation;
    }

    /**
     * Leaves result null, so callers read the message from getError.
     */
    public static AgentObservation failure(String error, long duration) {
        AgentObservation observation = new AgentObservation();
        observation.setSuccess(false);
        observation.setError(error);
        observation.setDuration(duration);
        return observation;
    }

    /** 风险拦截：result 为拦截说明 */
    public static AgentObservation blocked(Object result, long duration) {
        AgentObservation o = new AgentObservation();
        o.setSuccess(false);
        o.setResult(result);
        o.setDuration(duration);
        o.setBlocked(true);
        return o;
    }

    /** 风险拦截，同时保留错误文案 */
    public static AgentObservation blocked(Object result, String error, long duration) {
        // Builds on the two-argument blocked factory, so result, duration and the blocked flag
        // match it and only error is added.
        AgentObservation o = blocked(result, duration);
        o.setError(error);
        return o;
    }

    /** 工具执行等待用户确认。 */
    public static AgentObservation waitingConfirmation(String confirmationId, String toolCallId, long timeoutMs) {
        // Leaves result, error and duration unset; the timeout travels separately in
        // confirmationTimeoutMs.
        AgentObservation o = new AgentObservation();
        o.setSuccess(false);
        o.waitingConfirmation = true;
        o.confirmationId = confirmationId;
        o.confirmationToolCallId = toolCallId;
        o.confirmationTimeoutMs = timeoutMs;
        return o;
    }

    /** 是否在等待用户确认。 */
    public boolean isWaitingConfirmation() { return waitingConfirmation; }
    public String getConfirmationId() { return confirmationId; }
    public String getConfirmationToolCallId() { return confirmationToolCallId; }
    public long getConfirmationTimeoutMs() { return confirmationTimeoutMs; }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Reads the deprecated needsIntervention flag, which none of the factories set.
     */
    public boolean needsIntervention() {
        return needsIntervention;
    }

    public void setNeedsIntervention(boolean needsIntervention) {
        this.needsIntervention = needsIntervention;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}

/*
 * Serializable outcome of a whole agent run, whose static factories encode the kind of outcome in
 * the combination of success, reason and result. Plain success and failure carry a result or error
 * with the step list; suspended and paused are successes recognized through reason,
 * maxIterationsReached is a failure with partial output, and partialSuccess adds completion
 * metadata to a success. Callers tell the kinds apart through isSuspended, getSuspendReason,
 * isAbsorbedByActiveLoop and the reason and completionMode strings rather than through success
 * alone. The list and map setters for completion metadata and error detail store unmodifiable
 * copies.
 */
package com.mivelor.server.agent.core.dto;

import java.util.List;
import java.util.Map;

/**
 * 智能体运行时执行结果
 */
public class AgentRuntimeResult implements java.io.Serializable {

    protected boolean success;
    protected String result;
    protected String reason;
    protected String error;
    /**
     * Declared with a wildcard so lists of any AgentStep subtype can be stored; this list is kept
     * by reference, unlike the string lists below.
     */
    protected List<? extends AgentStep> steps;
    protected String partialResult;
    protected String completionMode;
    protected String finalizationReason;
    protected List<String> completionWarnings;
    protected List<String> missingDeliverables;
    protected List<String> missingEvidence;
    protected Map<String, Object> errorDetail;

    /** 标记：本轮消息已注入仍在运行的 loop。 */
    public static final String INJECTED_INTO_ACTIVE_LOOP = "injected_into_active_loop";

    /** 该 turn 是否被吸收进已有 loop。 */
    public boolean isAbsorbedByActiveLoop() {
        // The marker lives in result rather than in a separate flag, so this is true exactly when
        // result equals the constant.
        return INJECTED_INTO_ACTIVE_LOOP.equals(result);
    }

    public static AgentRuntimeResult success(String result, List<? extends AgentStep> steps) {
        AgentRuntimeResult r = new AgentRuntimeResult();
        r.setSuccess(true);
        r.setResult(result);
        r.setSteps(steps);
        return r;
    }

    public static AgentRuntimeResult failure(String error, List<? extends AgentStep> steps) {
        AgentRuntimeResult r = new AgentRuntimeResult();
        r.setSuccess(false);
        r.setError(error);
        r.setSteps(steps);
        return r;
    }

    /**
     * 挂起收敛：语义为成功，reason 以 {@code suspended:} 前缀标识，result 承载挂起文本。
     */
    public static AgentRuntimeResult suspended(String suspendReason, String payload) {
        AgentRuntimeResult r = new AgentRuntimeResult();
        r.setSuccess(true);
        // A null reason defaults to analysis_wait, giving suspended:analysis_wait; steps stay null
        // for this kind.
        r.setReason("suspended:" + (suspendReason != null ? suspendReason : "analysis_wait"));
        r.setResult(payload);
        return r;
    }

    /** 是否为挂起收敛结果（reason 以 {@code suspended:} 前缀标识）。 */
    public boolean isSuspended() { return reason != null && reason.startsWith("suspended:"); }

    /** 挂起原因（{@code suspended:} 前缀之后；非挂起结果返回 null）。 */
    public String getSuspendReason() {
        // Example: reason suspended:tool_wait yields tool_wait, reason suspended: yields an empty
        // string, and any other reason, including null, yields null.
        return (reason != null && reason.startsWith("suspended:")) ? reason.substring("suspended:".length()) : null;
    }

    public static AgentRuntimeResult maxIterationsReached(String partialResult,
                                                           List<? extends AgentStep> steps) {
        AgentRuntimeResult r = new AgentRuntimeResult();
        r.setSuccess(false);
        // This fixed reason text is the only marker of this kind; result stays null and the output
        // goes to partialResult.
        r.setReason("达到最大迭代次数");
        r.setPartialResult(partialResult);
        r.setSteps(steps);
        return r;
    }

    /** 暂停迭代等待用户编辑 Plan：steps 携带已完成步骤，result 保持 null。 */
    public static AgentRuntimeResult paused(List<? extends AgentStep> steps) {
        AgentRuntimeResult r = new AgentRuntimeResult();
        r.setSuccess(true);
        // A success whose reason is PAUSED_FOR_PLAN_EDIT, so checking success alone cannot tell a
        // pause from completion.
        r.setReason("PAUSED_FOR_PLAN_EDIT");
        r.setSteps(steps);
        return r;
    }

    /**
     * 部分满足完成：success=true，并以 {@code completionMode="partial"}、{@code finalizationReason}、
     * {@code completionWarnings} 等显式记录部分满足事实。
     */
    public static AgentRuntimeResult partialSuccess(String result,
                                                   List<? extends AgentStep> steps,
                                                   String finalizationReason,
                                                   List<String> completionWarnings,
                                                   List<String> missingDeliverables,
                                                   List<String> missingEvidence) {
        // Starts from success so success, result and steps are set, then the lists pass through
        // setters that copy them.
        AgentRuntimeResult r = success(result, steps);
        r.setCompletionMode("partial");
        r.setFinalizationReason(finalizationReason);
        r.setCompletionWarnings(completionWarnings);
        r.setMissingDeliverables(missingDeliverables);
        r.setMissingEvidence(missingEvidence);
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<? extends AgentStep> getSteps() {
        return steps;
    }

    public void setSteps(List<? extends AgentStep> steps) {
        this.steps = steps;
    }

    public String getPartialResult() {
        return partialResult;
    }

    public void setPartialResult(String partialResult) {
        this.partialResult = partialResult;
    }

    public String getCompletionMode() {
        return completionMode;
    }

    public void setCompletionMode(String completionMode) {
        this.completionMode = completionMode;
    }

    public String getFinalizationReason() {
        return finalizationReason;
    }

    public void setFinalizationReason(String finalizationReason) {
        this.finalizationReason = finalizationReason;
    }

    public List<String> getCompletionWarnings() {
        return completionWarnings;
    }

    public void setCompletionWarnings(List<String> completionWarnings) {
        // List.copyOf returns an unmodifiable copy and throws NullPointerException if any element
        // is null; a null list stays null.
        this.completionWarnings = completionWarnings != null ? List.copyOf(completionWarnings) : null;
    }

    public List<String> getMissingDeliverables() {
        return missingDeliverables;
    }

    public void setMissingDeliverables(List<String> missingDeliverables) {
        this.missingDeliverables = missingDeliverables != null ? List.copyOf(missingDeliverables) : null;
    }

    public List<String> getMissingEvidence() {
        return missingEvidence;
    }

    public void setMissingEvidence(List<String> missingEvidence) {
        this.missingEvidence = missingEvidence != null ? List.copyOf(missingEvidence) : null;
    }

    public Map<String, Object> getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(Map<String, Object> errorDetail) {
        // Map.copyOf likewise rejects null keys or values and returns an unmodifiable map that
        // does not keep insertion order.
        this.errorDetail = errorDetail != null ? Map.copyOf(errorDetail) : null;
    }
}

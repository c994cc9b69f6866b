/*
 * Mutable serializable holder for one agent action: the tool to invoke and its argument map, plus
 * optional reasoning text, the upstream tool-call id, the declared plan step and
 * confirmation-resume markers. Every field starts null or false until a setter or the two-argument
 * constructor fills it.
 */
package com.mivelor.server.agent.core.dto;

import java.util.Map;

/**
 * 智能体动作
 */
public class AgentAction implements java.io.Serializable {

    protected String tool;

    /**
     * Stored by reference, not copied, so later changes to the caller's map show through getArgs.
     */
    protected Map<String, Object> args;

    /** 动作说明/推理 */
    protected String thought;

    /** 本轮 tool_call 的上游 id */
    protected String toolCallId;

    /** 本轮动作声明要执行的计划步序号 */
    protected Integer planStepIndex;

    /** 确认恢复重入时标记：已批准执行 */
    protected boolean confirmationApproved;

    /** 确认恢复重入时携带被批准的 confirmation_id */
    protected String confirmationId;

    public AgentAction() {
    }

    /**
     * Sets only tool and args; thought, ids, step index and confirmation fields keep their
     * defaults, so confirmationApproved is false.
     */
    public AgentAction(String tool, Map<String, Object> args) {
        this.tool = tool;
        this.args = args;
    }

    public String getTool() {
        return tool;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public String getThought() {
        return thought;
    }

    public void setThought(String thought) {
        this.thought = thought;
    }

    public String getToolCallId() {
        return toolCallId;
    }

    public void setToolCallId(String toolCallId) {
        this.toolCallId = toolCallId;
    }

    public Integer getPlanStepIndex() {
        return planStepIndex;
    }

    public void setPlanStepIndex(Integer planStepIndex) {
        this.planStepIndex = planStepIndex;
    }

    public boolean isConfirmationApproved() { return confirmationApproved; }
    public void setConfirmationApproved(boolean confirmationApproved) { this.confirmationApproved = confirmationApproved; }

    public String getConfirmationId() { return confirmationId; }
    public void setConfirmationId(String confirmationId) { this.confirmationId = confirmationId; }
}

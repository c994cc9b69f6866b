/*
 * Sealed outcome of advancing a plan step for a tool call: a matched step, a tool outside the
 * plan, a warning, or a name mismatch carrying the expected and actual tool. The is* defaults let
 * callers branch without instanceof, and sealing makes switches over the four records exhaustive.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.ExecutionPlan;

/**
 * 步骤推进结果
 */
public sealed interface AdvanceResult
        permits AdvanceResult.Matched, AdvanceResult.OffPlan, AdvanceResult.Warning, AdvanceResult.Error {
    
    /**
     * 工具匹配成功，步骤已推进
     */
    record Matched(ExecutionPlan.PlanStep step, String planStepId) implements AdvanceResult {}
    
    /**
     * 工具不在计划中
     */
    record OffPlan(String toolName) implements AdvanceResult {}
    
    /**
     * 推进时产生的警告
     */
    record Warning(String message, String planStepId) implements AdvanceResult {}
    
    /**
     * 工具名称不匹配，包含期望工具与实际工具
     */
    record Error(String message, String planStepId, String expectedTool, String actualTool) implements AdvanceResult {}
    
    default boolean isMatched() {
        return this instanceof Matched;
    }
    
    default boolean isOffPlan() {
        return this instanceof OffPlan;
    }
    
    default boolean isWarning() {
        return this instanceof Warning;
    }
    
    /**
     * Error here means the nested record, which shadows java.lang.Error inside this interface.
     */
    default boolean isError() {
        return this instanceof Error;
    }
}

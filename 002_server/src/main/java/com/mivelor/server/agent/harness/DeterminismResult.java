/*
 * Immutable holder for one determinism check: the goal, the number of runs requested, the verdict
 * and the results of the runs that returned, with the success count and rate derived from those
 * results on demand.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.dto.AgentRuntimeResult;

import java.util.List;

/**
 * 确定性测试结果
 */
public class DeterminismResult {
    
    private final String goal;
    private final int runs;
    private final boolean deterministic;
    /**
     * Holds only the runs that returned without throwing, so it can be shorter than runs.
     */
    private final List<AgentRuntimeResult> results;
    
    public DeterminismResult(String goal, int runs, boolean deterministic, List<AgentRuntimeResult> results) {
        this.goal = goal;
        this.runs = runs;
        this.deterministic = deterministic;
        this.results = results;
    }
    
    public String getGoal() { return goal; }
    public int getRuns() { return runs; }
    public boolean isDeterministic() { return deterministic; }
    public List<AgentRuntimeResult> getResults() { return results; }
    
    public int getSuccessCount() {
        return (int) results.stream().filter(AgentRuntimeResult::isSuccess).count();
    }
    
    public double getSuccessRate() {
        // The rate is taken over the returned results, not over the runs requested: 5 runs with 4
        // returned and 3 successful give 0.75; no results give 0.
        return results.isEmpty() ? 0 : (double) getSuccessCount() / results.size();
    }
    
    public String getSummary() {
        return String.format("DeterminismResult{goal='%s', runs=%d, deterministic=%s, successRate=%.2f}",
                goal, runs, deterministic, getSuccessRate());
    }
}

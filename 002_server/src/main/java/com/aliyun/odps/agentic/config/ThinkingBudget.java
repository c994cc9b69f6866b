package com.aliyun.odps.agentic.config;

import java.util.Set;

/** Thinking-token budgets per request lane, bound from the host's {@code agent.thinking.*} properties. */
public class ThinkingBudget {

    /** Tools whose results are raw data the planner should digest before acting again. */
    private static final Set<String> DATA_TOOLS = Set.of(
            "executeQuery", "executeSqlSnippet", "getMultiTableSchema", "getTableSchema", "listTables",
            "searchSqlKnowledge", "webSearch", "readFile", "fileOps", "computeExpertEvidence");

    /**
     * Defaults are in tokens. The host's agent.thinking properties replace them through the
     * setters.
     */
    private int plannerBudget = 8192;
    private int toolCallBudget = 2048;
    private int verifierBudget = 2048;
    private int finalAnswerBudget = 4096;
    /** {@code lane} keeps thinking to the lanes that need it; {@code legacy} thinks on every lane. */
    private String laneThinkingPolicy = "lane";
    /**
     * These three feed escalatePlannerBudget: the multiplier caps growth, and the ceiling caps the
     * result.
     */
    private boolean adaptiveEnabled = true;
    private double adaptiveMaxMultiplier = 2.0;
    private int adaptiveBudgetCeiling = 32_768;

    /**
     * The planner budget after failures: each failure adds half the base, up to the multiplier
     * and the ceiling. Without adaptation or failures the base stays.
     */
    public static int escalatePlannerBudget(int base, int failures, boolean adaptiveEnabled,
                                            double maxMultiplier, int ceiling) {
        if (!adaptiveEnabled || failures <= 0 || base <= 0) return base;
        // The factor grows by 0.5 per failure but never past the multiplier, and a multiplier
        // below 1 counts as 1. Example: 3 failures with multiplier 2.0 gives min(2.0, 2.5) = 2.0.
        double factor = Math.min(Math.max(1.0, maxMultiplier), 1.0 + 0.5 * failures);
        // The product is computed as a long so it cannot overflow int before the ceiling applies.
        long escalated = (long) Math.floor(base * factor);
        // The result is never below base, even when the ceiling is lower. Example: 8192 * 2.0 =
        // 16384, which is under 32768, so 16384.
        return (int) Math.max(base, Math.min(escalated, ceiling));
    }

    /** True when a tool's result is data to digest: a data tool, or any result that was cut short. */
    public static boolean toolResultNeedsDigest(String toolName, boolean truncated) {
        // A truncated result always needs digesting. A null tool name alone never does.
        return truncated || toolName != null && DATA_TOOLS.contains(toolName);
    }

    public int getPlannerBudget() { return plannerBudget; }
    public void setPlannerBudget(int v) { this.plannerBudget = v; }
    public int getToolCallBudget() { return toolCallBudget; }
    public void setToolCallBudget(int v) { this.toolCallBudget = v; }
    public int getVerifierBudget() { return verifierBudget; }
    public void setVerifierBudget(int v) { this.verifierBudget = v; }
    public int getFinalAnswerBudget() { return finalAnswerBudget; }
    public void setFinalAnswerBudget(int v) { this.finalAnswerBudget = v; }
    public String getLaneThinkingPolicy() { return laneThinkingPolicy; }
    public void setLaneThinkingPolicy(String v) { this.laneThinkingPolicy = v; }
    public boolean isAdaptiveEnabled() { return adaptiveEnabled; }
    public void setAdaptiveEnabled(boolean v) { this.adaptiveEnabled = v; }
    public double getAdaptiveMaxMultiplier() { return adaptiveMaxMultiplier; }
    public void setAdaptiveMaxMultiplier(double v) { this.adaptiveMaxMultiplier = v; }
    public int getAdaptiveBudgetCeiling() { return adaptiveBudgetCeiling; }
    public void setAdaptiveBudgetCeiling(int v) { this.adaptiveBudgetCeiling = v; }
}

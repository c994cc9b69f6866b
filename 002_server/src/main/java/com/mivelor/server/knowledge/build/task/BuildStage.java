/*
 * Defines the four build stages in run order with progress weights 10, 25, 55 and 10, which total
 * 100. `overallProgress` turns the current stage plus its inner percentage into one overall
 * percentage. `fromCode` maps stored lowercase codes back to constants. Declaration order matters
 * because `ordinal()` decides which stages count as completed.
 */
package com.mivelor.server.knowledge.build.task;

/**
 * 构建任务的阶段定义。总体进度按阶段权重线性累计，单阶段内部用 stage_progress_pct 自细化。
 */
public enum BuildStage {
    MINING("mining", 10),
    DRAFT("draft", 25),
    ENHANCE("enhance", 55),
    PUBLISH("publish", 10);

    private final String code;
    private final int weightPct;

    BuildStage(String code, int weightPct) {
        this.code = code;
        this.weightPct = weightPct;
    }

    public String code() { return code; }
    public int weightPct() { return weightPct; }

    public static BuildStage fromCode(String code) {
        // Null or unrecognised codes return null instead of throwing; matching ignores case, so
        // `"ENHANCE"` finds `ENHANCE`.
        if (code == null) return null;
        for (BuildStage s : values()) {
            if (s.code.equalsIgnoreCase(code)) return s;
        }
        return null;
    }

    /**
     * 计算总体进度：已完成阶段权重累计 + 当前阶段内部进度按比例加权。
     */
    public static int overallProgress(BuildStage current, int innerProgressPct) {
        // A null stage reports 0 overall progress.
        if (current == null) return 0;
        int completedWeight = 0;
        for (BuildStage s : values()) {
            // Sums the weights of every stage declared before the current one; for `ENHANCE` that
            // is 10 + 25 = 35.
            if (s.ordinal() < current.ordinal()) completedWeight += s.weightPct;
        }
        // Clamps inner progress to 0..100, so -5 becomes 0 and 140 becomes 100.
        int safeInner = Math.max(0, Math.min(100, innerProgressPct));
        int currentWeight = current.weightPct;
        // Integer division truncates. `ENHANCE` at 50% gives 55 × 50 / 100 = 27, so the overall
        // result is 35 + 27 = 62.
        int currentContribution = currentWeight * safeInner / 100;
        // With weights summing to 100 the total cannot exceed 100 anyway; the cap guards the
        // result if weights change.
        return Math.min(100, completedWeight + currentContribution);
    }
}

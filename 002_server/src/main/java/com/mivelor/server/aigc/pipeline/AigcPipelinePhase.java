/*
 * Lists the three pipeline phases in their fixed order, each owning a weighted share of the 0–100
 * progress bar, with weights summing to 100. fromCode maps a stored phase code back to a constant.
 * overallProgress adds the weights of the earlier phases to the current phase's partial share.
 */
package com.mivelor.server.aigc.pipeline;

/**
 * 流水線 3 階段。
 *
 * <p>每階段佔 overallProgressPct 進度條的某段。
 */
public enum AigcPipelinePhase {
    /** 圖片資產生成。 */
    ASSETS("assets", 30),
    /** 視頻分段。 */
    SEGMENTS("segments", 60),
    /** 成片輸出。 */
    COMPOSE("compose", 10);

    private final String code;
    /** 進度加權（總計 100），決定 phase 完成時整體進度跳多少。 */
    private final int weightPct;

    AigcPipelinePhase(String code, int weightPct) {
        this.code = code;
        this.weightPct = weightPct;
    }

    public String code() { return code; }
    public int weightPct() { return weightPct; }

    /**
     * Matches case-insensitively and returns null for a null or unknown code instead of throwing.
     */
    public static AigcPipelinePhase fromCode(String code) {
        if (code == null) return null;
        for (AigcPipelinePhase p : values()) {
            if (p.code.equalsIgnoreCase(code)) return p;
        }
        return null;
    }

    /**
     * 計算整體進度（0-100）。
     * @param current 當前 phase（null 視為尚未開始）
     * @param innerProgressPct 當前 phase 內部進度（0-100）
     */
    public static int overallProgress(AigcPipelinePhase current, int innerProgressPct) {
        // A null phase means nothing has started, so progress is 0 whatever the inner value.
        if (current == null) return 0;
        int completedWeight = 0;
        for (AigcPipelinePhase p : values()) {
            if (p.ordinal() < current.ordinal()) completedWeight += p.weightPct;
        }
        // Inner values outside 0..100 are clamped first, so -5 counts as 0 and 140 counts as 100.
        int safeInner = Math.max(0, Math.min(100, innerProgressPct));
        // For example, SEGMENTS at inner 50 gives 30 from ASSETS plus 60*50/100 = 30, for a total
        // of 60; integer division truncates, so inner 33 adds only 19.
        int currentContribution = (current.weightPct * safeInner) / 100;
        return Math.min(100, completedWeight + currentContribution);
    }
}

/*
 * Describes one analysis mode: its name, description, required fields and defaults, together with
 * a query-count cap, a time budget in seconds and optional usage hints. The of factories fix the
 * budget at 3 queries and 120 seconds.
 */
package com.mivelor.server.agent.core.evidence;

import java.util.List;
import java.util.Map;

/**
 * 模式规约。描述一个 analysisMode 的能力与成本上限。
 */
public record ModeSpec(
        String mode,
        String description,
        List<String> requiredFields,
        Map<String, Object> defaults,
        /** 最大查询数 */
        int maxQueries,
        /** 查询时间预算（秒） */
        int costBudgetSeconds,
        /** LLM 可读的使用场景描述（什么时候选用本模式），可为空 */
        String whenToUse) {

    /** 便捷工厂：使用默认预算（maxQueries=3, costBudgetSeconds=120） */
    public static ModeSpec of(String mode, String description,
                               List<String> required,
                               Map<String, Object> defaults) {
        // whenToUse is null here, so ModeRouter.buildDescription leaves out the "| when:" segment
        // for this mode.
        return new ModeSpec(mode, description, required, defaults, 3, 120, null);
    }

    /** 便捷工厂（带 whenToUse）：描述本模式的适用场景 */
    public static ModeSpec of(String mode, String description,
                               List<String> required,
                               Map<String, Object> defaults,
                               String whenToUse) {
        return new ModeSpec(mode, description, required, defaults, 3, 120, whenToUse);
    }
}

package com.mivelor.server.agent.core.profile;

/**
 * Primary user intents.
 */
public enum PrimaryIntent {
    // 查询与检索
    QUERY,

    // 解释与理解
    EXPLAIN,

    // 分析与诊断
    ANALYZE,            // 数据分析、趋势分析
    QUALITY_ASSESS,     // 质量评估、合规检查
    DIAGNOSE,           // 异常诊断、根因分析
    COMPARE,            // 方案对比、A/B 分析

    RECOMMEND,          // 优化建议、方案推荐
    MINE,               // 数据挖掘、知识挖掘

    // 内容生成
    VISUALIZE,          // 可视化、报表生成
    MODIFY,             // 修改代码、生成方案

    EXTERNAL_RESEARCH,  // 搜索外部最新信息，调研、对标、竞品/技术选型

    CONTENT_PRODUCTION; // 内容生产：视频、文章、方案、报告、文档等制成品

    public boolean isAnalytical() {
        // EXTERNAL_RESEARCH counts as analytical but is excluded from needsSqlEvidence below.
        return this == ANALYZE || this == DIAGNOSE || this == COMPARE
            || this == RECOMMEND || this == QUALITY_ASSESS || this == MINE
            || this == EXTERNAL_RESEARCH;
    }

    public boolean isContentProduction() {
        return this == CONTENT_PRODUCTION;
    }

    /**
     * Analytical intents need SQL/data evidence, except
     * EXTERNAL_RESEARCH.
     */
    public boolean needsSqlEvidence() {
        return isAnalytical() && this != EXTERNAL_RESEARCH;
    }

    public boolean requiresDeepReasoning() {
        // These four are a subset of isAnalytical; ANALYZE, COMPARE and QUALITY_ASSESS are
        // analytical without deep reasoning.
        return this == DIAGNOSE || this == RECOMMEND || this == MINE
            || this == EXTERNAL_RESEARCH;
    }
}

/*
 * Decides by keyword substring matching whether a goal is a plain look-up or needs analysis.
 */
package com.mivelor.server.agent.core;

import java.util.List;
import java.util.Locale;

/**
 * Tells a plain look-up goal ("show the top 10 orders") from an analysis that needs a multi-step plan.
 */
public final class QueryIntentClassifier {

    private static final List<String> QUERY_WORDS = List.of(
            "查询", "查看", "列出", "显示", "获取", "多少", "query", "show", "list", "select", "count", "get");
    private static final List<String> ANALYSIS_WORDS = List.of(
            "分析", "原因", "为什么", "诊断", "对比", "趋势", "归因", "异常", "报告", "图表", "预测", "洞察",
            "analy", "why", "diagnos", "compare", "trend", "report", "chart", "forecast", "insight");

    private QueryIntentClassifier() {
    }

    public static boolean isSimpleQueryGoal(String goal) {
        // A null or blank goal is never treated as a simple query.
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        // Analysis words win over query words. "show why sales dropped" contains "show" but also
        // "why", so it is not simple. Matching is by substring, so "analy" covers analyze and
        // analysis, and "get" also matches inside "budget".
        if (ANALYSIS_WORDS.stream().anyMatch(lower::contains)) {
            return false;
        }
        return QUERY_WORDS.stream().anyMatch(lower::contains);
    }
}

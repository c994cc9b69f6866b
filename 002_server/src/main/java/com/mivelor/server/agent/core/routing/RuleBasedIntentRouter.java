/*
 * Picks a primary intent and secondary intents for a user goal by scoring keywords.
 * calculateScores gives each keyword intent a score in [0, 1] from substring matches. resolve then
 * applies override rules in order: content-production goals, continuation of an AIGC session,
 * demotion of external research when warehouse cues exist, and swaps between ANALYZE and
 * VISUALIZE. The score map is returned with the result. The source records whether keywords
 * matched, the session context decided, or nothing matched.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.IntentSource;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.RoutingContext;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RuleBasedIntentRouter implements IntentRouter {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedIntentRouter.class);

    /**
     * Keywords are matched as plain substrings of the lowercased text, so short English words also
     * match inside longer ones. For example, "get" matches within "target", and "vs" matches
     * within any word containing it.
     */
    private static final Map<PrimaryIntent, List<String>> INTENT_KEYWORDS =
            Map.of(
                    PrimaryIntent.QUERY,
                    List.of("查询", "查看", "获取", "列出", "显示", "query", "select", "show", "get"),
                    PrimaryIntent.ANALYZE,
                    List.of("分析", "统计", "计算", "汇总", "analyze", "analysis", "statistics"),
                    PrimaryIntent.DIAGNOSE,
                    List.of("诊断", "排查", "定位", "为什么", "原因", "diagnose", "why", "reason"),
                    PrimaryIntent.COMPARE,
                    List.of(
                            "对比",
                            "比较",
                            "差异",
                            "区别",
                            "compare",
                            "difference",
                            "versus",
                            "vs"),
                    PrimaryIntent.VISUALIZE,
                    List.of(
                            "图表",
                            "可视化",
                            "画图",
                            "绘制",
                            "chart",
                            "visualize",
                            "plot",
                            "graph",
                            "生成图表",
                            "生成图",
                            "做图",
                            "出图",
                            "帮我画",
                            "帮我生成",
                            "展示图",
                            "展示图表",
                            "柱状图",
                            "折线图",
                            "饼图",
                            "散点图",
                            "雷达图",
                            "热力图",
                            "趋势图",
                            "bar chart",
                            "line chart",
                            "pie chart",
                            "scatter"),
                    PrimaryIntent.EXPLAIN,
                    List.of(
                            "解释",
                            "说明",
                            "是什么",
                            "含义",
                            "explain",
                            "what",
                            "meaning"),
                    PrimaryIntent.RECOMMEND,
                    List.of("建议", "推荐", "优化", "改进", "recommend", "suggest", "improve"),
                    PrimaryIntent.MODIFY,
                    List.of("修改", "更新", "删除", "插入", "update", "delete", "insert", "modify"),
                    PrimaryIntent.EXTERNAL_RESEARCH,
                    List.of("调研", "竞品", "竞品分析", "查文档", "读网页", "外部信息"));

    /**
     * Each of these found in the text adds 0.2 to both ANALYZE and DIAGNOSE, even when neither has
     * a keyword of its own.
     */
    private static final List<String> DEEP_ANALYSIS_KEYWORDS =
            List.of("归因", "趋势", "异常", "瓶颈", "问题", "根因", "洞察");

    /**
     * 只对显式图表类型词（柱状图/折线图/饼图等）追加 VISUALIZE 加分
     */
    private static final List<String> EXPLICIT_CHART_TYPE_KEYWORDS =
            List.of(
                    "柱状图",
                    "折线图",
                    "饼图",
                    "散点图",
                    "雷达图",
                    "热力图",
                    "趋势图",
                    "bar chart",
                    "line chart",
                    "pie chart",
                    "scatter");

    /**
     * A null or blank goal returns QUERY with source DEFAULT, without any scoring.
     */
    @Override
    public IntentResult resolve(String goal, RoutingContext context) {
        if (goal == null || goal.isBlank()) {
            return IntentResult.builder()
                    .primary(PrimaryIntent.QUERY)
                    .source(IntentSource.DEFAULT)
                    .build();
        }
        String lowerGoal = goal.toLowerCase();
        // Scoring uses only the routing instructions extracted by AgentUtils, lowercased with the
        // ROOT locale. The warehouse-cue checks use the whole goal, lowercased with the default
        // locale.
        String instructions = AgentUtils.routingInstructions(goal).toLowerCase(Locale.ROOT);

        Map<PrimaryIntent, Double> scores = calculateScores(instructions);

        if (AgentUtils.isContentProductionGoal(goal)) {
            // Content-production goals win over warehouse-data intents unless the goal
            // carries a warehouse-data cue or an explicit table name.
            boolean warehouseCue = AgentUtils.hasWarehouseDataCue(lowerGoal)
                    || (context != null && context.hasExplicitTableName());
            if (!warehouseCue) {
                Set<PrimaryIntent> contentSecondary = EnumSet.noneOf(PrimaryIntent.class);
                // The two highest data intents scoring at least 0.3 become secondaries.
                // CONTENT_PRODUCTION itself is recorded with a score of 1.0.
                scores.entrySet().stream()
                        .filter(e -> e.getValue() >= 0.3)
                        .sorted(Map.Entry.<PrimaryIntent, Double>comparingByValue().reversed())
                        .limit(2)
                        .forEach(e -> contentSecondary.add(e.getKey()));
                scores.put(PrimaryIntent.CONTENT_PRODUCTION, 1.0);
                log.debug("[IntentRouter] Content-production goal detected, primary=CONTENT_PRODUCTION");
                return IntentResult.builder()
                        .primary(PrimaryIntent.CONTENT_PRODUCTION)
                        .secondary(contentSecondary)
                        .confidenceScores(scores)
                        .source(IntentSource.KEYWORD_MATCH)
                        .build();
            }
            // Warehouse context wins: the data-intent scores stand, and the AIGC cue stays as
            // a near-miss signal only when a data intent outscores it.
            double topDataScore = scores.values().stream()
                    .mapToDouble(Double::doubleValue).max().orElse(0);
            // calculateScores never scores CONTENT_PRODUCTION, so this maximum covers data intents
            // only. Example: ANALYZE at 0.6 records CONTENT_PRODUCTION at 0.3. That is below
            // ANALYZE, so it cannot be primary, but it still meets the 0.3 secondary threshold.
            if (topDataScore > 0.3) {
                scores.put(PrimaryIntent.CONTENT_PRODUCTION, 0.3);
            }
        }

        // Session-context inheritance: a zero-keyword continuation inside a session that
        // already produced AIGC content reuses CONTENT_PRODUCTION, unless the goal carries
        // a warehouse-data cue or an explicit table name.
        double topScoreBeforePrior = scores.values().stream()
                .mapToDouble(Double::doubleValue).max().orElse(0);
        boolean sessionProducedAigc = context != null && context.getAgentContext() != null
                && Boolean.TRUE.equals(context.getAgentContext().get("aigcContentProduced"));
        // A top score of 0 means no intent keyword and no bonus word matched. Any match gives at
        // least 0.2, and the 0.3 content marker also makes this nonzero.
        if (topScoreBeforePrior == 0 && sessionProducedAigc
                && !AgentUtils.hasWarehouseDataCue(lowerGoal)
                && (context == null || !context.hasExplicitTableName())) {
            log.debug("[IntentRouter] zero-keyword continuation in an AIGC session,"
                    + " inheriting CONTENT_PRODUCTION");
            return IntentResult.builder()
                    .primary(PrimaryIntent.CONTENT_PRODUCTION)
                    .secondary(EnumSet.noneOf(PrimaryIntent.class))
                    .confidenceScores(scores)
                    .source(IntentSource.CONTEXT_ENHANCED)
                    .build();
        }

        // calculateScores fills an entry for every keyword intent, so max always finds one. When
        // all scores are 0, some zero-scored intent is picked and the source becomes DEFAULT.
        PrimaryIntent initialPrimary =
                scores.entrySet().stream()
                        .max(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse(PrimaryIntent.QUERY);

        double topScore = scores.getOrDefault(initialPrimary, 0.0);

        // Secondary intents
        Set<PrimaryIntent> secondary = EnumSet.noneOf(PrimaryIntent.class);
        // A matched keyword scores at least 0.6, so every matched intent qualifies. A bonus-only
        // score of 0.2 does not. At most the top two are kept here.
        scores.entrySet().stream()
                .filter(e -> e.getKey() != initialPrimary && e.getValue() >= 0.3)
                .sorted(Map.Entry.<PrimaryIntent, Double>comparingByValue().reversed())
                .limit(2)
                .forEach(
                        e -> {
                            secondary.add(e.getKey());
                        });

        PrimaryIntent primary = initialPrimary;

        if (primary == PrimaryIntent.EXTERNAL_RESEARCH
                && (AgentUtils.hasWarehouseDataCue(lowerGoal)
                        || (context != null && context.hasExplicitTableName()))) {
            // The best remaining intent becomes primary and EXTERNAL_RESEARCH moves to the
            // secondaries. The set can then hold three intents.
            PrimaryIntent demoted =
                    scores.entrySet().stream()
                            .filter(e -> e.getKey() != PrimaryIntent.EXTERNAL_RESEARCH)
                            .max(Map.Entry.comparingByValue())
                            .map(Map.Entry::getKey)
                            .orElse(PrimaryIntent.ANALYZE);
            secondary.remove(demoted);
            secondary.add(PrimaryIntent.EXTERNAL_RESEARCH);
            primary = demoted;
        }

        // ANALYZE 主意图下显式提到图表/可视化时，追加 VISUALIZE 副意图
        if (primary == PrimaryIntent.ANALYZE
                && (instructions.contains("图表") || instructions.contains("可视化"))) {
            secondary.add(PrimaryIntent.VISUALIZE);
        }

        boolean isFollowUpContext = containsFollowUpMarker(instructions);
        // topScore is the initial winner's score. Example: VISUALIZE at 0.9 (0.6 plus the chart
        // bonus) and ANALYZE at 0.6 gives 0.6 ≤ 0.72, so VISUALIZE stays primary. With both at
        // 0.6, 0.6 > 0.48 and ANALYZE takes over. Follow-up markers skip this step entirely.
        if (primary == PrimaryIntent.VISUALIZE && !isFollowUpContext) {
            if (instructions.contains("分析") || instructions.contains("统计")) {
                secondary.add(PrimaryIntent.ANALYZE);
                if (scores.getOrDefault(PrimaryIntent.ANALYZE, 0.0) > topScore * 0.8) {
                    secondary.remove(PrimaryIntent.ANALYZE);
                    secondary.add(primary);
                    primary = PrimaryIntent.ANALYZE;
                }
            }
        }

        log.debug(
                "[IntentRouter] Goal: '{}', Primary: {}, Secondary: {}, Score: {}",
                goal,
                primary,
                secondary,
                topScore);

        return IntentResult.builder()
                .primary(primary)
                .secondary(secondary)
                .confidenceScores(scores)
                .source(topScore > 0 ? IntentSource.KEYWORD_MATCH : IntentSource.DEFAULT)
                .build();
    }

    private boolean containsFollowUpMarker(String lowerGoal) {
        // These markers refer to earlier turns or results. They block the VISUALIZE-to-ANALYZE
        // promotion in resolve.
        return AgentUtils.containsAny(
                lowerGoal, "上述", "之前", "刚才", "前面", "已有", "历史", "上面", "上轮", "前一");
    }

    private Map<PrimaryIntent, Double> calculateScores(String lowerGoal) {
        Map<PrimaryIntent, Double> scores = new EnumMap<>(PrimaryIntent.class);

        for (Map.Entry<PrimaryIntent, List<String>> entry : INTENT_KEYWORDS.entrySet()) {
            PrimaryIntent intent = entry.getKey();
            List<String> keywords = entry.getValue();

            double score = 0;
            for (String keyword : keywords) {
                if (lowerGoal.contains(keyword.toLowerCase())) {
                    // A match scores 0.6, or 0.8 when the keyword appears with a space on each
                    // side. The best match per intent is kept, not a sum.
                    score =
                            Math.max(
                                    score,
                                    lowerGoal.contains(" " + keyword + " ") ? 0.8 : 0.6);
                }
            }

            // Deep analysis bonus
            if (intent == PrimaryIntent.ANALYZE || intent == PrimaryIntent.DIAGNOSE) {
                for (String deepKeyword : DEEP_ANALYSIS_KEYWORDS) {
                    if (lowerGoal.contains(deepKeyword)) {
                        score += 0.2;
                    }
                }
            }

            // VISUALIZE 显式图表类型词加权（如“柱状图”“饼图”），只加一次
            if (intent == PrimaryIntent.VISUALIZE) {
                // The break grants the 0.3 bonus only once. Example: "柱状图" is also a VISUALIZE
                // keyword, so it scores 0.6 + 0.3 = 0.9.
                for (String chartKw : EXPLICIT_CHART_TYPE_KEYWORDS) {
                    if (lowerGoal.contains(chartKw.toLowerCase())) {
                        score += 0.3;
                        break;
                    }
                }
            }

            // The cap keeps every score within [0, 1] after the bonuses.
            scores.put(intent, Math.min(score, 1.0));
        }

        return scores;
    }
}

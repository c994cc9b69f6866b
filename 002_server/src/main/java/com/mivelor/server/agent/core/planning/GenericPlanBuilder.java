/*
 * Turns a user goal and the agent context's task profile into a fixed list of plan steps without
 * calling a model. The main entry first resolves a profile: it reuses the context's profile when
 * it is compatible and otherwise infers one from cue words. It then rejects goals that ask for
 * explicit SQL execution, explanation or modification. Otherwise it builds either a
 * knowledge-first plan or a schema-first plan over one or two resolved tables. Schema-first plans
 * chain a schema lookup, one or two queries chosen by intent, optional chart and report steps, and
 * a closing finish step, then write the profile back to the context. Table resolution, intent
 * inference and finish wording come from PlanCompatChecker, and step objects come from
 * PlanStepFactory.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ExplicitSqlExecutionDetector;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds deterministic execution plans from task profiles (knowledge-first, schema-first, etc.).
 */
@Component
public class GenericPlanBuilder {

    private static final Logger log = LoggerFactory.getLogger(GenericPlanBuilder.class);

    private final PlanCompatChecker compatChecker;
    private final PlanStepFactory stepFactory;

    public GenericPlanBuilder(PlanCompatChecker compatChecker, PlanStepFactory stepFactory) {
        this.compatChecker = compatChecker;
        this.stepFactory = stepFactory;
    }

    // ==================== Public Entry Points ====================

    /**
     * Build a generic profile-driven plan if the goal matches a recognized pattern.
     */
    public ExecutionPlan buildGenericProfilePlanIfEligible(String goal, AgentContext context) {
        // Every refusal in this method returns null, meaning "not eligible", so the caller can try
        // another plan source.
        if (goal == null || goal.isBlank() || context == null) {
            return null;
        }
        // Goals that explicitly ask to run SQL never get a generic plan.
        if (ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal)) {
            return null;
        }

        TaskProfile profile = resolveGenericPlanProfile(goal, context);
        // A profile that needs no execution, or only schema-based SQL, is left to other planners.
        if (profile == null || profile.getPrimaryIntent() == null
                || profile.getExecutionNeed() == ExecutionNeed.SCHEMA_ONLY_SQL
                || profile.getExecutionNeed() == ExecutionNeed.NONE) {
            return null;
        }
        PrimaryIntent intent = profile.getPrimaryIntent();
        if (intent == PrimaryIntent.EXPLAIN || intent == PrimaryIntent.MODIFY) {
            return null;
        }

        // The chart count is re-read from the goal only when the profile holds 0 or 1. A count
        // above 1 that was set earlier survives.
        int existingChartCount = profile.getRequiredChartCount();
        if (existingChartCount <= 1) {
            profile.setRequiredChartCount(extractRequiredChartCount(goal));
        }

        // Knowledge-first goals that name no tables get the three-step knowledge plan. If they do
        // name tables, they fall through to the schema-first path below using the same table list.
        if (profile.getDataAccessMode() == DataAccessMode.KNOWLEDGE_FIRST) {
            List<String> kfTables = compatChecker.resolveGenericPlanTables(goal, context);
            if (kfTables.isEmpty()) {
                context.setTaskProfile(profile);
                log.debug("[GenericPlanBuilder] KNOWLEDGE_FIRST without explicit tables, building knowledge-first plan");
                return buildKnowledgeFirstPlan(goal, profile);
            }
        }

        List<String> targetTables = compatChecker.resolveGenericPlanTables(goal, context);
        // The schema-first path needs one or two tables. A goal resolving to none, or to three,
        // yields no plan.
        if (targetTables.isEmpty() || targetTables.size() > 2) {
            return null;
        }

        ExecutionPlan plan = new ExecutionPlan();
        plan.setId("plan-generic-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();

        // Step ids are derived from the list size, so numbering stays consecutive whichever
        // branches add steps.
        ExecutionPlan.PlanStep schemaStep = stepFactory.createPlanStep("step-" + (steps.size() + 1),
                "获取目标表结构，确认关键字段、指标列和时间范围列",
                "getMultiTableSchema");
        // The schema step's table list is fixed up front and scopeLocked is set to true.
        schemaStep.setArgs(new LinkedHashMap<>(Map.of(
                "tables", targetTables,
                "scopeLocked", true)));
        steps.add(schemaStep);

        // QUERY and VISUALIZE each add a single executeQuery step with identical args; only the
        // description differs.
        if (intent == PrimaryIntent.QUERY) {
            ExecutionPlan.PlanStep queryStep = stepFactory.createPlanStep("step-" + (steps.size() + 1),
                    "执行目标查询并返回结果",
                    "executeQuery");
            LinkedHashMap<String, Object> queryArgs = new LinkedHashMap<>();
            queryArgs.put("tableHints", targetTables);
            queryArgs.put("metricKeywords", extractMetricKeywords(goal));
            queryArgs.put("scopeLocked", true);
            queryStep.setArgs(queryArgs);
            steps.add(queryStep);
        } else if (intent == PrimaryIntent.VISUALIZE) {
            ExecutionPlan.PlanStep queryStep = stepFactory.createPlanStep("step-" + (steps.size() + 1),
                    "执行查询并返回可视化所需结果集",
                    "executeQuery");
            LinkedHashMap<String, Object> queryArgs = new LinkedHashMap<>();
            queryArgs.put("tableHints", targetTables);
            queryArgs.put("metricKeywords", extractMetricKeywords(goal));
            queryArgs.put("scopeLocked", true);
            queryStep.setArgs(queryArgs);
            steps.add(queryStep);
        } else if ((intent.isAnalytical() && intent != PrimaryIntent.EXTERNAL_RESEARCH)
                || intent == PrimaryIntent.COMPARE
                || intent == PrimaryIntent.RECOMMEND) {
            // Analytical intents (except external research), COMPARE and RECOMMEND get two
            // queries: a baseline check of scale and totals, then the core grouping or comparison
            // query.
            ExecutionPlan.PlanStep baseQueryStep = stepFactory.createPlanStep("step-" + (steps.size() + 1),
                    "执行基础验证查询，确认数据规模和关键指标总量",
                    "executeQuery");
            LinkedHashMap<String, Object> baseQueryArgs = new LinkedHashMap<>();
            baseQueryArgs.put("tableHints", targetTables);
            baseQueryArgs.put("metricKeywords", extractMetricKeywords(goal));
            baseQueryArgs.put("scopeLocked", true);
            baseQueryStep.setArgs(baseQueryArgs);
            steps.add(baseQueryStep);

            ExecutionPlan.PlanStep coreQueryStep = stepFactory.createPlanStep("step-" + (steps.size() + 1),
                    "执行核心分析查询，返回分组、TopN 或对比结果",
                    "executeQuery");
            LinkedHashMap<String, Object> coreQueryArgs = new LinkedHashMap<>();
            coreQueryArgs.put("tableHints", targetTables);
            coreQueryArgs.put("metricKeywords", extractMetricKeywords(goal));
            coreQueryArgs.put("scopeLocked", true);
            coreQueryStep.setArgs(coreQueryArgs);
            steps.add(coreQueryStep);
        } else {
            // Any other intent yields no plan, and the schema step built above is discarded.
            return null;
        }

        // Numbering example: an analytical goal with two charts and a report gives step-1 schema,
        // step-2 and step-3 queries, step-4 and step-5 charts, step-6 report and step-7 finish.
        int nextStepNumber = steps.size() + 1;
        if (profile.hasDeliverable(DeliverableType.CHART)) {
            for (int chartIndex = 1; chartIndex <= profile.getRequiredChartCount(); chartIndex++) {
                steps.add(stepFactory.createPlanStep("step-" + nextStepNumber,
                        buildGenerateChartDescription(profile.getRequiredChartCount(), chartIndex, false),
                        "generateChart"));
                nextStepNumber++;
            }
        }
        if (profile.hasDeliverable(DeliverableType.REPORT)) {
            steps.add(stepFactory.createPlanStep("step-" + nextStepNumber,
                    "整理结论、证据和建议并生成报告",
                    "saveReport"));
            nextStepNumber++;
        }
        steps.add(stepFactory.createPlanStep("step-" + nextStepNumber,
                compatChecker.inferGenericFinishDescription(profile),
                "finish"));

        // The profile is stored only when a plan is returned; earlier null returns leave the
        // context's profile unchanged.
        context.setTaskProfile(profile);
        plan.setSteps(steps);
        return plan;
    }

    /**
     * Builds three fixed steps with no args: knowledge search, snippet execution, then finish.
     * Unlike the main entry, it does not write the profile to the context.
     */
    public ExecutionPlan buildKnowledgeFirstPlan(String goal, TaskProfile profile) {
        ExecutionPlan plan = new ExecutionPlan();
        plan.setId("plan-knowledge-first-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        steps.add(stepFactory.createPlanStep("step-1",
                "搜索相关 SQL 知识和历史模式",
                "searchSqlKnowledge"));
        steps.add(stepFactory.createPlanStep("step-2",
                "执行匹配的 SQL 片段",
                "executeSqlSnippet"));
        steps.add(stepFactory.createPlanStep("step-3",
                compatChecker.inferGenericFinishDescription(profile),
                "finish"));
        plan.setSteps(steps);
        return plan;
    }

    /**
     * Build a fallback plan when no other plan source is available.
     */
    public ExecutionPlan buildFallbackPlan(String goal) {
        ExecutionPlan fallback = new ExecutionPlan();
        fallback.setId("plan-" + System.currentTimeMillis());
        fallback.setGoal(goal);
        fallback.setStatus("planning");

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        ExecutionPlan.PlanStep schemaStep = stepFactory.createPlanStep("step-1",
                "获取相关表结构", "getMultiTableSchema");
        // Tables are resolved with a null context, so only tables the goal itself yields are used.
        // Schema args are set only when at least one is found.
        List<String> explicitTables = compatChecker != null
                ? compatChecker.resolveGenericPlanTables(goal, null) : List.of();
        if (!explicitTables.isEmpty()) {
            schemaStep.setArgs(new LinkedHashMap<>(Map.of(
                    "tables", explicitTables,
                    "scopeLocked", true)));
        }
        steps.add(schemaStep);
        steps.add(stepFactory.createPlanStep("step-2",
                "执行任务并整理最终结论", "finish"));
        fallback.setSteps(steps);
        // Marked degraded so callers can tell this minimal schema-plus-finish plan apart from a
        // profile-driven one.
        fallback.setDegraded(true);
        return fallback;
    }

    // ==================== Profile Resolution ====================

    private TaskProfile resolveGenericPlanProfile(String goal, AgentContext context) {
        // A compatible existing profile wins; inference runs only when there is none or it does
        // not match the goal.
        TaskProfile existing = context != null ? context.getTaskProfile() : null;
        if (existing != null
                && existing.getPrimaryIntent() != null
                && compatChecker.isGenericPlanProfileCompatible(existing, goal)) {
            return existing;
        }

        PrimaryIntent inferredIntent = compatChecker.inferGenericPrimaryIntent(goal);
        if (inferredIntent == null) {
            // When no intent can be inferred, the existing profile is returned even if it was
            // judged incompatible, or null when there was none.
            return existing;
        }

        TaskProfile inferred = new TaskProfile();
        inferred.setPrimaryIntent(inferredIntent);
        // Inferred profiles always start as schema-first with SQL execution required and an ANSWER
        // deliverable; chart and report are added only on cue words.
        inferred.setDataAccessMode(DataAccessMode.SCHEMA_FIRST);
        inferred.setExecutionNeed(ExecutionNeed.EXECUTE_SQL_REQUIRED);
        inferred.addDeliverable(DeliverableType.ANSWER);
        if (compatChecker.containsChartCue(goal)) {
            inferred.addDeliverable(DeliverableType.CHART);
        }
        if (compatChecker.containsReportCue(goal)) {
            inferred.addDeliverable(DeliverableType.REPORT);
        }
        // An existing multi-chart count is carried over. Otherwise the count is read from the goal
        // only when a chart was cued; if not, the TaskProfile default stays.
        if (existing != null && existing.getRequiredChartCount() > 1) {
            inferred.setRequiredChartCount(existing.getRequiredChartCount());
        } else if (inferred.hasDeliverable(DeliverableType.CHART)) {
            inferred.setRequiredChartCount(extractRequiredChartCount(goal));
        }
        return inferred;
    }

    // ==================== Helpers ====================

    private String buildGenerateChartDescription(int requiredChartCount, int chartIndex, boolean reuseOnly) {
        // With one chart the text has no index. With three charts, chart 2 reads "基于查询结果生成第 2
        // 张图表（共 3 张）".
        if (requiredChartCount <= 1) {
            return reuseOnly ? "复用已有查询结果生成图表"
                    : "基于查询结果生成图表，直观展示关键指标和差异";
        }
        String prefix = reuseOnly ? "复用已有查询结果" : "基于查询结果";
        return prefix + "生成第 " + chartIndex + " 张图表（共 " + requiredChartCount + " 张）";
    }

    /**
     * Matches a digit from 2 to 9, or 10, that is followed by an optional measure word, an
     * optional 配套, and then 图表, 可视化 or 图. "生成3张图表" yields 3.
     */
    private static final Pattern CHART_COUNT_PATTERN = Pattern.compile(
            "([2-9]|10)(?=(个|张|幅)?(配套)?(图表|可视化|图))"
    );

    /**
     * These phrase lists handle Chinese numerals that the digit pattern cannot match. They are
     * checked only after the pattern fails, with the two-chart list before the three-chart list.
     */
    private static final String[] TWO_CHART_WORDS = {
            "两个图", "2个图", "两张图", "2张图", "两幅图", "2幅图",
            "两个可视化", "2个可视化", "两个配套图表", "2个配套图表", "2个配套"
    };

    private static final String[] THREE_CHART_WORDS = {
            "三个图", "3个图", "三张图", "3张图",
            "三个可视化", "3个可视化", "三个配套图表", "3个配套图表"
    };

    /**
     * Each keyword is a plain substring test on the lowercased goal, and results keep array order.
     * "ROI 和 CTR 趋势" gives [roi, ctr, 趋势]; a goal with no matches gives an empty list.
     */
    private List<String> extractMetricKeywords(String goal) {
        if (goal == null || goal.isBlank()) return Collections.emptyList();
        String lower = goal.toLowerCase(Locale.ROOT);

        List<String> keywords = new ArrayList<>();
        String[] metrics = {"roi", "ctr", "cvr", "转化率", "点击量", "曝光量",
                "消耗", "gmv", "cost", "revenue", "趋势",
                "环比", "同比", "增长率", "留存率", "arpu",
                "dau", "mau", "uv", "pv"};
        for (String m : metrics) {
            if (lower.contains(m)) {
                keywords.add(m);
            }
        }
        return keywords;
    }

    private int extractRequiredChartCount(String goal) {
        if (goal == null || goal.isBlank()) return 1;
        // Whitespace is stripped first so that "3 张 图" matches like "3张图". A goal with no count
        // cue falls through to the default of 1.
        String normalized = goal.replaceAll("\\s+", "");

        Matcher digitMatcher = CHART_COUNT_PATTERN.matcher(normalized);
        if (digitMatcher.find()) {
            return Integer.parseInt(digitMatcher.group(1));
        }
        for (String word : TWO_CHART_WORDS) {
            if (normalized.contains(word)) return 2;
        }
        for (String word : THREE_CHART_WORDS) {
            if (normalized.contains(word)) return 3;
        }
        return 1;
    }
}

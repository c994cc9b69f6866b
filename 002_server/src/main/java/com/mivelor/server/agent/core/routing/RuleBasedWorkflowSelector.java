/*
 * Maps an intent-analysis result and a routing context to a WorkflowResult, which pairs a
 * WorkflowType with a reason text. select first handles missing input, then switches on the
 * primary intent. Most intents map to one fixed type. QUERY, ANALYZE, VISUALIZE and EXPLAIN go to
 * helper methods that test, in a fixed order, table names, earlier results, secondary intents and
 * keyword cues in the goal. The first matching rule wins, so reordering the checks changes the
 * routing.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.WorkflowResult;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 基于规则的工作流选择器
 *
 * 根据意图分析结果选择合适的工作流类型
 */
@Component
public class RuleBasedWorkflowSelector implements WorkflowSelector {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedWorkflowSelector.class);

    @Override
    public WorkflowResult select(IntentResult intentResult, RoutingContext context) {
        // A null result or null primary intent returns the schema-first default without reading
        // the context, and the debug log below is skipped.
        if (intentResult == null || intentResult.getPrimary() == null) {
            return WorkflowResult.of(WorkflowType.SCHEMA_FIRST_QUERY, "默认工作流");
        }

        PrimaryIntent primary = intentResult.getPrimary();

        // The switch expression has no default arm, so it must name every PrimaryIntent constant;
        // adding a constant to the enum needs a new arm here or compilation fails.
        WorkflowResult result = switch (primary) {
            case QUERY -> selectQueryWorkflow(context);
            case ANALYZE -> selectAnalysisWorkflow(intentResult, context);
            // For diagnosis, earlier query results in the context lead to root-cause analysis;
            // without them the anomaly-diagnosis workflow is chosen.
            case DIAGNOSE -> WorkflowResult.of(
                context.hasExistingQueryResults() ? WorkflowType.ROOT_CAUSE_ANALYSIS : WorkflowType.ANOMALY_DIAGNOSIS,
                "诊断任务需要异常定位或根因分析"
            );
            case COMPARE -> WorkflowResult.of(
                WorkflowType.MULTI_STEP_ANALYSIS,
                "对比任务需要多步骤分析"
            );
            case VISUALIZE -> selectVisualizationWorkflow(intentResult, context);
            case EXPLAIN -> selectExplainWorkflow(context);
            case RECOMMEND -> WorkflowResult.of(
                WorkflowType.MULTI_STEP_ANALYSIS,
                "建议任务需要深度分析"
            );
            case MODIFY -> WorkflowResult.of(
                WorkflowType.WRITE_WITH_APPROVAL,
                "修改操作需要审批"
            );
            case QUALITY_ASSESS -> WorkflowResult.of(
                WorkflowType.QUALITY_AUDIT,
                "质量评估使用质量审计工作流"
            );
            case MINE -> WorkflowResult.of(
                WorkflowType.MINING_PIPELINE,
                "数据挖掘使用挖掘流水线"
            );
            case EXTERNAL_RESEARCH -> WorkflowResult.of(
                WorkflowType.REPORT_GENERATION,
                "外部信息调研：无需 schema，走 webSearch/webFetch + saveReport"
            );
            case CONTENT_PRODUCTION -> WorkflowResult.of(
                WorkflowType.CONTENT_PRODUCTION,
                "内容成稿：无需 schema，走 fileOps/webSearch 取素材 + aigc 成稿与精修"
            );
        };

        log.debug("[WorkflowSelector] Intent: {}, Selected: {}, Reason: {}",
            primary, result.getType(), result.getReason());

        return result;
    }

    /**
     * 选择查询工作流
     */
    private WorkflowResult selectQueryWorkflow(RoutingContext context) {
        // Order of checks: a knowledge-base cue outranks a given table name, which outranks the
        // business-intent flag. For example, a goal that names a table and also says "SQL 知识库"
        // still routes to KNOWLEDGE_FIRST_QUERY.
        if (hasExplicitKnowledgeCue(context)) {
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "显式要求使用 SQL 知识库");
        }

        if (context.hasExplicitTableName()) {
            return WorkflowResult.of(WorkflowType.DIRECT_QUERY, "已指定表名，直接查询");
        }

        if (context.hasBusinessIntent()) {
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "未指定表名且目标偏业务查询，优先 SQL 知识库");
        }

        return WorkflowResult.of(WorkflowType.SCHEMA_FIRST_QUERY, "未指定表名，先获取表结构");
    }

    /**
     * 选择分析工作流
     */
    private WorkflowResult selectAnalysisWorkflow(IntentResult intentResult, RoutingContext context) {
        // 如果有次要意图是可视化，使用多步骤分析
        if (intentResult.hasSecondaryIntent(PrimaryIntent.VISUALIZE)) {
            // The VISUALIZE secondary intent is tested before the knowledge cue, so analysis with
            // charting goes to multi-step analysis even when the goal asks for the knowledge base.
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "分析+可视化任务");
        }

        if (hasExplicitKnowledgeCue(context)) {
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "显式要求使用 SQL 知识库");
        }

        // 如果有明确表名，优先使用多步骤分析
        if (context.hasExplicitTableName()) {
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "有明确表名，多步骤分析");
        }

        // 没有表名时，如果已有结果先复用
        if (context.hasExistingQueryResults()) {
            // Reached only with no visualize intent, no cue and no table name; earlier results
            // route to knowledge-first, and anything else falls through to multi-step analysis.
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "有已有查询结果，优先使用");
        }

        return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "默认多步骤分析");
    }

    /**
     * 选择解释工作流
     */
    private WorkflowResult selectExplainWorkflow(RoutingContext context) {
        // 含编号步骤和分析关键词的长目标走多步骤分析，而不是单步 schema
        if (context != null && isMultiStepAnalysisGoal(context.getGoal())) {
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "EXPLAIN 任务含多步骤分析特征，走多步分析");
        }
        // 其余情况先获取表结构
        return WorkflowResult.of(WorkflowType.SCHEMA_FIRST_QUERY, "解释任务优先获取表结构");
    }

    private boolean isMultiStepAnalysisGoal(String goal) {
        // A goal under 100 characters is never treated as multi-step, whatever it contains.
        if (goal == null || goal.length() < 100) {
            return false;
        }
        // 检测编号列表：1) 2) 3) 或 1. 2. 3. 或 1、2、3、
        boolean hasMultiStepNumbering =
                goal.matches("(?s).*[1-9][\\)）.、][\\s\\S]*[2-9][\\)）.、].*");
        // 检测分析/推荐关键词
        boolean hasAnalysisKeyword =
                goal.matches("(?s).*(分析|识别|找出|对比|筛选|计算|评分|排序|推荐).*");
        // Both tests must hold. The numbering pattern needs a digit 1–9 followed by ")", "）", "."
        // or "、", and later a digit 2–9 with one of those marks; (?s) lets the gap span line
        // breaks. Example: a 150-character goal "1. 统计销量 … 2. 找出排名 …" matches the numbering and
        // the keyword 找出, so it returns true.
        return hasMultiStepNumbering && hasAnalysisKeyword;
    }

    private boolean hasExplicitKnowledgeCue(RoutingContext context) {
        // A null context or null goal counts as no cue, so callers need no null check of their own
        // for this test.
        if (context == null || context.getGoal() == null) {
            return false;
        }
        String goal = context.getGoal();
        // The tool names are also checked in lower case with Locale.ROOT, so "SEARCHSQLKNOWLEDGE"
        // matches; the Chinese phrases match only in the listed spellings, so "Sql知识库" does not.
        String lower = goal.toLowerCase(Locale.ROOT);
        return goal.contains("searchSqlKnowledge")
                || goal.contains("executeSqlSnippet")
                || lower.contains("searchsqlknowledge")
                || lower.contains("executesqlsnippet")
                || goal.contains("SQL知识库")
                || goal.contains("SQL 知识库")
                || goal.contains("sql知识库")
                || goal.contains("sql 知识库")
                || goal.contains("SQL片段")
                || goal.contains("SQL 片段")
                || goal.contains("sql片段")
                || goal.contains("sql 片段");
    }

    /**
     * 选择可视化工作流
     */
    private WorkflowResult selectVisualizationWorkflow(IntentResult intentResult, RoutingContext context) {
        // 如果已有查询结果且无分析意图，直接生成图表
        if (context.hasExistingQueryResults() && !intentResult.hasSecondaryIntent(PrimaryIntent.ANALYZE)) {
            // Existing data without an ANALYZE secondary intent goes straight to charting; with
            // ANALYZE, the next check picks multi-step analysis even when data exists.
            return WorkflowResult.of(WorkflowType.VISUALIZATION, "已有数据，直接生成图表");
        }

        // 如果有分析意图，使用多步骤分析
        if (intentResult.hasSecondaryIntent(PrimaryIntent.ANALYZE)) {
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "分析+可视化组合任务");
        }

        // With no earlier results and no analysis intent, the plain visualization workflow is
        // still chosen.
        return WorkflowResult.of(WorkflowType.VISUALIZATION, "可视化任务");
    }
}

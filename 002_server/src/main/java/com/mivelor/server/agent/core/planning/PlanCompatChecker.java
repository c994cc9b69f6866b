/*
 * Decides whether a previously approved execution plan still fits a new user goal, and supplies
 * the keyword, table and result-inspection helpers behind that decision. In
 * isApprovedPlanCompatible, a probe plan is first built for the goal through the lazily injected
 * GenericPlanBuilder, using a copy of part of the context. The old plan is then rejected when the
 * goal only reuses earlier results but the plan still has pending data-fetch steps, when the goal
 * names tables the plan never mentions, when keyword cue families do not overlap, or when a long
 * multi-check plan drifts to another domain. Other public helpers infer intent from keywords,
 * summarize previous query results as a ReusableQueryContext, and resolve table names from the
 * goal or the context.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 执行计划兼容性校验器。
 *
 * <p>校验已有计划是否适用于当前用户目标，涵盖结果复用检测、数据探查检测、
 * 显式表匹配、领域漂移检测等。
 */
@Component
public class PlanCompatChecker {

    private static final Logger log = LoggerFactory.getLogger(PlanCompatChecker.class);

    /**
     * Used only by buildGenericCompatibilityProbe, which treats a null builder as "no probe".
     */
    private final GenericPlanBuilder genericPlanBuilder;

    public PlanCompatChecker(@Lazy GenericPlanBuilder genericPlanBuilder) {
        this.genericPlanBuilder = genericPlanBuilder;
    }

    /**
     * A plan is reuse-only when it has at least one step, no step uses any of the four data-fetch
     * tools, and its first normalized tool is generateChart or saveReport. Example:
     * [generateChart, finish] gives true, while [executeQuery, generateChart] gives false.
     */
    public boolean isResultReuseOnlyPlan(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return false;
        }
        boolean hasDataFetch = planHasDataFetchSteps(plan);
        if (hasDataFetch) {
            return false;
        }
        // Only the first step decides the result; later steps may use any tool that is not a fetch
        // tool.
        String firstTool = PlanStepSynchronizer.normalizePlanTool(plan.getSteps().get(0).getTool());
        return "generateChart".equals(firstTool) || "saveReport".equals(firstTool);
    }

    /**
     * Returns true at the first step whose normalized tool is getMultiTableSchema, executeQuery,
     * executeSqlSnippet or listTables, whatever the step's status; a null plan or null steps give
     * false.
     */
    public boolean planHasDataFetchSteps(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return false;
        }
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("getMultiTableSchema".equals(tool)
                    || "executeQuery".equals(tool)
                    || "executeSqlSnippet".equals(tool)
                    || "listTables".equals(tool)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same tool set as planHasDataFetchSteps but skips steps whose status AgentUtils
     * treats as terminal and non-blocking, so a plan whose fetch steps have already finished
     * counts as having none pending.
     */
    public boolean planHasPendingDataFetchSteps(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return false;
        }
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (AgentUtils.isTerminalNonBlockingPlanStatus(step.getStatus())) {
                continue;
            }
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("getMultiTableSchema".equals(tool)
                    || "executeQuery".equals(tool)
                    || "executeSqlSnippet".equals(tool)
                    || "listTables".equals(tool)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects table-like tokens from the template-match value, then from each step's description
     * and args, keeping first-seen order and dropping duplicates; a null plan yields an empty
     * mutable set.
     */
    public Set<String> extractPlanReferencedTables(ExecutionPlan plan) {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        if (plan == null) {
            return tables;
        }
        collectStructuredTableTokens(plan.getTemplateMatch(), tables);
        if (plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                collectStructuredTableTokens(step.getDescription(), tables);
                collectStructuredTableTokens(step.getArgs(), tables);
            }
        }
        return tables;
    }

    /**
     * Keeps goal tokens that look like explicit table names, de-duplicated in first-seen order,
     * and returns them as a list so callers can rely on that order.
     */
    public List<String> extractExplicitGoalTables(String goal) {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        for (String token : AgentUtils.extractStructuredTokens(goal)) {
            if (AgentUtils.isLikelyExplicitTableToken(token)) {
                tables.add(token);
            }
        }
        return new ArrayList<>(tables);
    }

    /**
     * Recurses through strings, collections and map values only, so a name that appears only as a
     * map key, or inside any other object type, is not collected. A null value or target does
     * nothing.
     */
    public void collectStructuredTableTokens(Object value, Set<String> target) {
        if (value == null || target == null) {
            return;
        }
        if (value instanceof String text) {
            for (String token : AgentUtils.extractStructuredTokens(text)) {
                if (AgentUtils.isLikelyExplicitTableToken(token)) {
                    target.add(token);
                }
            }
            return;
        }
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                collectStructuredTableTokens(item, target);
            }
            return;
        }
        if (value instanceof Map<?, ?> map) {
            for (Object item : map.values()) {
                collectStructuredTableTokens(item, target);
            }
        }
    }

    /**
     * Builds a lowercase, space-separated bag of words from five template-match entries and each
     * step's description, tool and check id, for keyword-family matching. Example: description
     * "Refund check" plus tool "executeQuery" gives " refund check executequery".
     */
    public String buildPlanCompatibilityText(ExecutionPlan plan) {
        if (plan == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (plan.getTemplateMatch() != null && !plan.getTemplateMatch().isEmpty()) {
            appendPlanCompatibilityValue(sb, plan.getTemplateMatch().get("packId"));
            appendPlanCompatibilityValue(sb, plan.getTemplateMatch().get("scenarioId"));
            appendPlanCompatibilityValue(sb, plan.getTemplateMatch().get("scenarioName"));
            appendPlanCompatibilityValue(sb, plan.getTemplateMatch().get("matchedSignals"));
            appendPlanCompatibilityValue(sb, plan.getTemplateMatch().get("terms"));
        }
        if (plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                appendPlanCompatibilityValue(sb, step.getDescription());
                appendPlanCompatibilityValue(sb, step.getTool());
                appendPlanCompatibilityValue(sb, step.getCheckId());
            }
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank strings are dropped, and each kept string is preceded by a space so that neighbouring
     * values never merge into one word; collections and map values are flattened recursively, and
     * other types are ignored.
     */
    private void appendPlanCompatibilityValue(StringBuilder sb, Object value) {
        if (sb == null || value == null) {
            return;
        }
        if (value instanceof String text) {
            if (!text.isBlank()) {
                sb.append(' ').append(text);
            }
            return;
        }
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                appendPlanCompatibilityValue(sb, item);
            }
            return;
        }
        if (value instanceof Map<?, ?> map) {
            for (Object item : map.values()) {
                appendPlanCompatibilityValue(sb, item);
            }
        }
    }

    /**
     * Maps text to zero or more of three keyword families, and one text can hit several families.
     * Matching uses substrings of the lowercased text, so short cues such as "roi" or "click" also
     * match inside longer words. Null or blank text gives an immutable empty set.
     */
    public Set<String> extractScenarioCueFamilies(String text) {
        if (text == null || text.isBlank()) {
            return Collections.emptySet();
        }
        String lower = text.toLowerCase(Locale.ROOT);
        LinkedHashSet<String> families = new LinkedHashSet<>();
        if (AgentUtils.containsAny(lower, "媒体", "渠道", "投放", "曝光", "点击", "roi", "ctr", "cvr", "cpc", "media", "channel", "impression", "click")) {
            families.add("media_efficiency");
        }
        if (AgentUtils.containsAny(lower, "退款", "新老客", "客单价", "订单频次", "类目", "refund", "customer_mix", "customer", "category_split", "aov")) {
            families.add("trade_diagnosis");
        }
        if (AgentUtils.containsAny(lower, "存储", "分区", "热表", "冷表", "storage", "partition", "table size")) {
            families.add("storage_analysis");
        }
        return families;
    }

    /**
     * Counts steps that have a non-blank check id; isApprovedPlanCompatible treats two or more
     * such steps as a plan built around scenario-specific checks.
     */
    public int countPlanSpecificChecks(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return 0;
        }
        int count = 0;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drift is strong only when one side shows a single domain and the other side shows the
     * opposite one: a media goal without trade cues against a plan with trade cues, or the
     * reverse. Example: goal "channel ctr trend" against plan text with "refund_check" gives true,
     * while a goal with both "ctr" and "refund" gives false. Null inputs become empty strings and
     * match nothing.
     */
    public boolean hasStrongPlanDomainDrift(String goal, String planText) {
        String goalLower = goal != null ? goal.toLowerCase(Locale.ROOT) : "";
        String planLower = planText != null ? planText.toLowerCase(Locale.ROOT) : "";
        boolean goalMedia = AgentUtils.containsAny(goalLower, "媒体", "渠道", "投放", "曝光", "点击", "roi", "ctr", "cvr", "cpc", "media", "channel", "impression", "click");
        boolean planMedia = AgentUtils.containsAny(planLower, "媒体", "渠道", "投放", "曝光", "点击", "roi", "ctr", "cvr", "cpc", "media", "channel", "impression", "click");
        boolean goalTradeDiagnosis = AgentUtils.containsAny(goalLower, "退款", "新老客", "客单价", "订单频次", "类目", "refund", "customer", "category", "aov");
        // The plan-side list adds underscore identifiers such as refund_check, baseline_compare
        // and category_split, while the goal-side list uses the plain word category.
        boolean planTradeDiagnosis = AgentUtils.containsAny(planLower, "退款", "新老客", "客单价", "订单频次", "类目", "refund", "customer_mix", "customer", "category_split", "refund_check", "baseline_compare", "aov");
        if (goalMedia && planTradeDiagnosis && !goalTradeDiagnosis) {
            return true;
        }
        return goalTradeDiagnosis && planMedia && !goalMedia;
    }

    /**
     * Tests keyword groups in a fixed priority (diagnose, recommend, compare, analyze, visualize,
     * query), and the first group that hits wins. Example: a goal containing both 为什么 and "chart"
     * returns DIAGNOSE. A null, blank or unmatched goal returns null.
     */
    public PrimaryIntent inferGenericPrimaryIntent(String goal) {
        String lower = goal != null ? goal.toLowerCase(Locale.ROOT) : "";
        if (lower.isBlank()) {
            return null;
        }
        if (AgentUtils.containsAny(lower, "根因", "原因", "异常", "波动", "为什么")) {
            return PrimaryIntent.DIAGNOSE;
        }
        if (AgentUtils.containsAny(lower, "建议", "推荐", "优化", "改进")) {
            return PrimaryIntent.RECOMMEND;
        }
        if (AgentUtils.containsAny(lower, "对比", "比较", "差异")) {
            return PrimaryIntent.COMPARE;
        }
        if (AgentUtils.containsAny(lower, "分析", "统计", "趋势", "分布", "占比", "roi", "ctr", "cvr")) {
            return PrimaryIntent.ANALYZE;
        }
        // Passes the original goal, because containsChartCue lowercases the text itself.
        if (containsChartCue(goal)) {
            return PrimaryIntent.VISUALIZE;
        }
        if (AgentUtils.containsAny(lower, "查询", "列出", "查看", "返回", "展示", "获取")) {
            return PrimaryIntent.QUERY;
        }
        return null;
    }

    /**
     * A null goal gives false, and "chart" matches in any case because the text is lowercased
     * first.
     */
    public boolean containsChartCue(String goal) {
        String lower = goal != null ? goal.toLowerCase(Locale.ROOT) : "";
        return AgentUtils.containsAny(lower, "图表", "可视化", "画图", "柱状图", "折线图", "饼图", "散点图", "趋势图", "chart");
    }

    public boolean containsReportCue(String goal) {
        return AgentUtils.wantsReportProduction(goal);
    }

    public boolean hasReusablePreviousQueryResults(Object previousQueryResults) {
        return inspectReusablePreviousQueryResults(previousQueryResults).hasReusableContext();
    }

    /**
     * Only the most recent usable result is inspected. It counts as reusable when it has preview
     * rows, column metadata, a positive declared row count or a non-blank resultRef. A chartable
     * preview needs at least two rows and a fully numeric column, and an archived resultRef alone
     * also makes the dataset chartable. Example: rows [{d:"a",v:1},{d:"b",v:"2"}] give two preview
     * rows, and v is numeric, so both chartable flags are true.
     */
    public ReusableQueryContext inspectReusablePreviousQueryResults(Object previousQueryResults) {
        Map<String, Object> latestResult = extractLatestReusableQueryResult(previousQueryResults);
        if (latestResult.isEmpty()) {
            return ReusableQueryContext.empty();
        }
        List<Map<String, Object>> previewRows = extractPreviewRows(latestResult.get("rows"));
        boolean hasPreviewRows = !previewRows.isEmpty();
        boolean hasNumericPreviewColumn = hasNumericLikePreviewColumn(previewRows);
        boolean hasChartablePreview = previewRows.size() >= 2 && hasNumericPreviewColumn;
        boolean hasArchivedResultReference = hasNonBlankString(latestResult.get("resultRef"));
        boolean hasColumnMetadata = !extractColumnNames(latestResult.get("columns")).isEmpty();
        // Negative or unparsable counts become 0 and therefore never make the result reusable on
        // their own.
        int declaredRowCount = asPositiveInt(latestResult.get("rowCount"));
        boolean hasReusableContext = hasPreviewRows
                || hasColumnMetadata
                || declaredRowCount > 0
                || hasArchivedResultReference;
        boolean hasChartableDataset = hasChartablePreview || hasArchivedResultReference;
        return new ReusableQueryContext(
                hasReusableContext,
                hasPreviewRows,
                hasChartablePreview,
                hasArchivedResultReference,
                hasChartableDataset,
                previewRows.size(),
                declaredRowCount
        );
    }

    /**
     * Resolves tables through a chain of fallbacks, each consulted only if the earlier ones found
     * nothing: explicit table tokens in the goal's routing instructions, then the keys of
     * previousSchemas when it is a map, then its elements when it is a collection, then the active
     * table. Returns an empty list when every source is empty.
     */
    public List<String> resolveGenericPlanTables(String goal, AgentContext context) {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        for (String token : AgentUtils.extractStructuredTokens(AgentUtils.routingInstructions(goal))) {
            if (AgentUtils.isLikelyExplicitTableToken(token)) {
                tables.add(token);
            }
        }
        if (tables.isEmpty() && context != null && context.get("previousSchemas") instanceof Map<?, ?> previousSchemas) {
            for (Object tableName : previousSchemas.keySet()) {
                if (tableName instanceof String s && !s.isBlank()) {
                    tables.add(s);
                }
            }
        }
        if (tables.isEmpty() && context != null && context.get("previousSchemas") instanceof Collection<?> previousSchemaNames) {
            for (Object tableName : previousSchemaNames) {
                if (tableName instanceof String s && !s.isBlank()) {
                    tables.add(s);
                }
            }
        }
        if (tables.isEmpty() && context != null && context.getActiveTable() != null && !context.getActiveTable().isBlank()) {
            // Only this fallback lowercases its value; tokens and schema names keep their original
            // case.
            tables.add(context.getActiveTable().toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(tables);
    }

    /**
     * Scans a list from the end, so the last entry that is a map with at least one non-blank
     * string key wins. Input that is not a list is treated as a single result map.
     */
    private Map<String, Object> extractLatestReusableQueryResult(Object previousQueryResults) {
        if (previousQueryResults instanceof List<?> results) {
            for (int index = results.size() - 1; index >= 0; index--) {
                Map<String, Object> candidate = asStringObjectMap(results.get(index));
                if (!candidate.isEmpty()) {
                    return candidate;
                }
            }
            return Collections.emptyMap();
        }
        return asStringObjectMap(previousQueryResults);
    }

    /**
     * Copies entries with non-blank string keys into an insertion-ordered map and drops the
     * others. Input that is not a map, or an empty map, gives an immutable empty map, which
     * callers read as "nothing usable".
     */
    private Map<String, Object> asStringObjectMap(Object value) {
        if (!(value instanceof Map<?, ?> rawMap) || rawMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> normalized = new LinkedHashMap<>();
        rawMap.forEach((key, item) -> {
            if (key instanceof String textKey && !textKey.isBlank()) {
                normalized.put(textKey, item);
            }
        });
        return normalized;
    }

    /**
     * Rows that are not maps, or that have no usable keys, are dropped, so the preview row count
     * can be smaller than the raw list size.
     */
    private List<Map<String, Object>> extractPreviewRows(Object rows) {
        if (!(rows instanceof List<?> rowList) || rowList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> normalized = new ArrayList<>();
        for (Object row : rowList) {
            Map<String, Object> rowMap = asStringObjectMap(row);
            if (!rowMap.isEmpty()) {
                normalized.add(rowMap);
            }
        }
        return normalized;
    }

    /**
     * Accepts plain string entries, or maps that carry the name under "name" or "field"; blank
     * names are skipped.
     */
    private List<String> extractColumnNames(Object columns) {
        if (!(columns instanceof List<?> columnList) || columnList.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (Object column : columnList) {
            if (column instanceof String name && !name.isBlank()) {
                names.add(name);
                continue;
            }
            if (column instanceof Map<?, ?> columnMap) {
                Object columnName = columnMap.get("name");
                // "field" is consulted only when "name" is not a String. Example: {name:"",
                // field:"x"} keeps the blank name, and the column is skipped.
                if (!(columnName instanceof String)) columnName = columnMap.get("field");
                if (columnName instanceof String text && !text.isBlank()) {
                    names.add(text);
                }
            }
        }
        return names;
    }

    /**
     * Candidate columns come only from the first row's keys, so a column that appears only in
     * later rows is never tested.
     */
    private boolean hasNumericLikePreviewColumn(List<Map<String, Object>> previewRows) {
        if (previewRows == null || previewRows.size() < 2) {
            return false;
        }
        Map<String, Object> firstRow = previewRows.get(0);
        if (firstRow == null || firstRow.isEmpty()) {
            return false;
        }
        for (String column : firstRow.keySet()) {
            if (isNumericLikeColumn(previewRows, column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A column is numeric-like when at least two rows hold a non-null value for it and every such
     * value is a Number, or a string that Double.parseDouble accepts after trimming. Missing keys
     * and nulls are skipped rather than counted against the column. Example: 1, "2.5", null give
     * inspected 2 and numeric 2, so true; 1, "n/a" give false.
     */
    private boolean isNumericLikeColumn(List<Map<String, Object>> rows, String column) {
        if (rows == null || rows.isEmpty() || column == null || column.isBlank()) {
            return false;
        }
        int inspected = 0;
        int numeric = 0;
        for (Map<String, Object> row : rows) {
            if (row == null || !row.containsKey(column)) {
                continue;
            }
            Object value = row.get(column);
            if (value == null) {
                continue;
            }
            inspected++;
            if (value instanceof Number) {
                numeric++;
                continue;
            }
            try {
                // parseDouble also accepts forms such as "1e3" and "NaN", so these count as
                // numeric.
                Double.parseDouble(String.valueOf(value).trim());
                numeric++;
            } catch (Exception ignored) {
            }
        }
        return inspected >= 2 && numeric == inspected;
    }

    private boolean hasNonBlankString(Object value) {
        return value instanceof String text && !text.isBlank();
    }

    /**
     * Number values go through intValue, so 3.9 becomes 3. Strings must parse as integers, so
     * "3.0" gives 0, as do negatives and other types.
     */
    private int asPositiveInt(Object value) {
        if (value instanceof Number number) {
            return Math.max(0, number.intValue());
        }
        if (value instanceof String text) {
            try {
                return Math.max(0, Integer.parseInt(text.trim()));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Immutable summary of the latest previous query result. reusableContext gates any reuse, and
     * chartableDataset is true for a chartable preview or an archived result reference.
     * previewRowCount counts normalized rows, and declaredRowCount is the clamped rowCount.
     */
    public static final class ReusableQueryContext {
        /**
         * Shared all-false instance returned by empty(), so callers always get a non-null context.
         */
        private static final ReusableQueryContext EMPTY = new ReusableQueryContext(
                false, false, false, false, false, 0, 0
        );

        private final boolean reusableContext;
        private final boolean previewRowsPresent;
        private final boolean chartablePreview;
        private final boolean archivedResultReference;
        private final boolean chartableDataset;
        private final int previewRowCount;
        private final int declaredRowCount;

        public ReusableQueryContext(boolean reusableContext,
                                    boolean previewRowsPresent,
                                    boolean chartablePreview,
                                    boolean archivedResultReference,
                                    boolean chartableDataset,
                                    int previewRowCount,
                                    int declaredRowCount) {
            this.reusableContext = reusableContext;
            this.previewRowsPresent = previewRowsPresent;
            this.chartablePreview = chartablePreview;
            this.archivedResultReference = archivedResultReference;
            this.chartableDataset = chartableDataset;
            this.previewRowCount = previewRowCount;
            this.declaredRowCount = declaredRowCount;
        }

        public static ReusableQueryContext empty() {
            return EMPTY;
        }

        public boolean hasReusableContext() {
            return reusableContext;
        }

        public boolean hasPreviewRowsPresent() {
            return previewRowsPresent;
        }

        public boolean hasChartablePreview() {
            return chartablePreview;
        }

        public boolean hasArchivedResultReference() {
            return archivedResultReference;
        }

        public boolean hasChartableDataset() {
            return chartableDataset;
        }

        public int getPreviewRowCount() {
            return previewRowCount;
        }

        public int getDeclaredRowCount() {
            return declaredRowCount;
        }
    }

    /**
     * REPORT is checked before CHART, so a profile with both deliverables gets the report wording;
     * a null profile gets the plain description.
     */
    public String inferGenericFinishDescription(TaskProfile profile) {
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            return "整理分析结论、证据与建议并完成任务";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)) {
            return "生成可视化图表并完成任务";
        }
        return "完成任务";
    }

    /**
     * Requires a primary intent. A chart or report cue in the goal must be matched by the
     * profile's deliverables, but deliverables without a matching cue are allowed.
     */
    public boolean isGenericPlanProfileCompatible(TaskProfile profile, String goal) {
        if (profile == null || profile.getPrimaryIntent() == null) {
            return false;
        }
        if (containsChartCue(goal) && !profile.hasDeliverable(DeliverableType.CHART)) {
            return false;
        }
        if (containsReportCue(goal) && !profile.hasDeliverable(DeliverableType.REPORT)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the rejection checks in order and returns false at the first that fires; otherwise the
     * plan is accepted. A null plan or a blank goal is always accepted.
     */
    public boolean isApprovedPlanCompatible(ExecutionPlan plan, String goal, AgentContext context) {
        if (plan == null || goal == null || goal.isBlank()) {
            return true;
        }
        // The probe is null when there is no context, no builder, or the builder declines the
        // goal, and that null decides which of the two reuse checks below can apply.
        ExecutionPlan genericProbe = buildGenericCompatibilityProbe(goal, context);
        // A probe that only charts or saves over existing results means the new goal is a
        // follow-up reuse, so an approved plan that still wants to fetch data is stale.
        if (genericProbe != null && isResultReuseOnlyPlan(genericProbe) && planHasPendingDataFetchSteps(plan)) {
            log.info("[PlanCompatChecker] Approved plan incompatible: current goal is follow-up reuse, but plan still has pending data fetch steps");
            return false;
        }
        // Without a probe, the same reuse case is detected directly: reusable previous results
        // plus a chart or report cue in the goal.
        if (genericProbe == null
                && hasReusablePreviousQueryResults(context != null ? context.get("previousQueryResults") : null)
                && (containsChartCue(goal) || containsReportCue(goal))
                && planHasPendingDataFetchSteps(plan)) {
            log.info("[PlanCompatChecker] Approved plan incompatible: follow-up chart/report should reuse previous results directly, but plan has pending data fetch steps");
            return false;
        }

        List<String> explicitTables = extractExplicitGoalTables(goal);
        Set<String> planTables = extractPlanReferencedTables(plan);
        // Rejects only when both sides name tables and share none; if either side is empty, this
        // check is skipped. Example: goal names orders, plan references only ad_clicks, so the
        // plan is rejected.
        if (!explicitTables.isEmpty() && !planTables.isEmpty() && explicitTables.stream().noneMatch(planTables::contains)) {
            log.info("[PlanCompatChecker] Approved plan incompatible: explicit tables {} not referenced by plan tables {}", explicitTables, planTables);
            return false;
        }

        String planText = buildPlanCompatibilityText(plan);
        Set<String> goalCueFamilies = extractScenarioCueFamilies(goal);
        Set<String> planCueFamilies = extractScenarioCueFamilies(planText);
        // Both sides need at least one family and no overlap. A goal with media and trade cues
        // still passes against a media-only plan.
        if (!goalCueFamilies.isEmpty() && !planCueFamilies.isEmpty() && Collections.disjoint(goalCueFamilies, planCueFamilies)) {
            log.info("[PlanCompatChecker] Approved plan incompatible: goal cues {} drift from plan cues {}", goalCueFamilies, planCueFamilies);
            return false;
        }
        // For goals naming at most two tables against plans with two or more check steps, the plan
        // is rejected if it has more than two steps beyond the probe and also shows strong domain
        // drift. Example: probe with 3 steps and plan with 6 steps gives 6 > 5, so the length
        // condition holds.
        if (genericProbe != null && explicitTables.size() <= 2 && countPlanSpecificChecks(plan) >= 2) {
            boolean genericStepsSubset = plan.getSteps() != null && genericProbe.getSteps() != null
                    && plan.getSteps().size() > genericProbe.getSteps().size() + 2;
            if (genericStepsSubset && hasStrongPlanDomainDrift(goal, planText)) {
                log.info("[PlanCompatChecker] Approved plan incompatible: compact explicit-table task should not reuse old multi-check plan");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a fresh context holding the session, active table, output style, new goal, task
     * profile and three context entries, so the builder plans for the new goal without the
     * caller's context being changed. Only non-null entries are copied.
     */
    private ExecutionPlan buildGenericCompatibilityProbe(String goal, AgentContext context) {
        if (context == null || genericPlanBuilder == null) {
            return null;
        }
        AgentContext probe = new AgentContext();
        probe.setSessionId(context.getSessionId());
        probe.setActiveTable(context.getActiveTable());
        probe.setOutputStyle(context.getOutputStyle());
        probe.setGoal(goal);
        if (context.getTaskProfile() != null) {
            probe.setTaskProfile(context.getTaskProfile());
        }
        Object prevResults = context.get("previousQueryResults");
        if (prevResults != null) {
            probe.put("previousQueryResults", prevResults);
        }
        Object prevSchemas = context.get("previousSchemas");
        if (prevSchemas != null) {
            probe.put("previousSchemas", prevSchemas);
        }
        Object selectedDomains = context.get("selectedDomains");
        if (selectedDomains != null) {
            probe.put("selectedDomains", selectedDomains);
        }
        return genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, probe);
    }
}

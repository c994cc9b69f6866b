/*
 * Turns the planner's raw step maps into an ExecutionPlan, and holds the keyword heuristics that
 * decide tools, profiles and clarification around that plan. buildPlanFromSteps first re-resolves
 * the TaskProfile from any execution need the planner declared. It then drops cognitive-only
 * steps, infers or keeps tools, and remaps dependencies onto the surviving steps. Last,
 * prepareGeneratedPlanSteps binds explicit goal tables to schema steps and renumbers IDs. The
 * TaskProfile and DeliverableTracker written into AgentContext here are read back by the
 * clarification and finish-description checks. The remaining methods turn plans into maps,
 * checklist items and plan_step/planning_thought events, and delegate to ChecklistSyncService when
 * one is present.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ExplicitSqlExecutionDetector;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 计划优化与生命周期管理。
 *
 * <p>负责 {@link ExecutionPlan} 的构建、工具推断与 schema 参数预填。</p>
 *
 * <p>涵盖：</p>
 * <ul>
 *   <li>Plan 优化流水线：工具推断、schema 预填</li>
 *   <li>Plan 上下文构建：profile 推断与刷新、deliverable 追踪</li>
 *   <li>Checklist 映射与事件推送</li>
 * </ul>
 */
@Component
@SuppressWarnings("PMD.TooManyMethods")
public class PlanOptimizer {

    private static final Logger log = LoggerFactory.getLogger(PlanOptimizer.class);

    /**
     * Matched against the lowercased goal; the word boundaries keep words like "this" or "helper"
     * from counting as a greeting or help request.
     */
    private static final Pattern ENGLISH_META_WORD_PATTERN = Pattern.compile("\\b(hello|hi|hey|help)\\b");

    /** 白名单：计划中允许出现的工具名。 */
    private static final Set<String> ALLOWED_PLAN_TOOLS = Set.of(
            "getMultiTableSchema",
            "getTableInfo",
            "listTables",
            "getTablePartitions",
            "getTableStatistics",
            "executeQuery",
            "searchSqlKnowledge",
            "executeSqlSnippet",
            "saveReport",
            "generateChart",
            "localFileBrowser",
            "finish"
    );

    private final PlanStepFactory planStepFactory;
    private final RoutingOrchestrator routingOrchestrator;
    private final SessionManager sessionManager;
    private final ChecklistSyncService checklistSyncService;
    private final PlanCompatChecker planCompatChecker;
    /**
     * Optional dependency set through the setter; while it is null, async query execution counts
     * as disabled and no built step is marked async.
     */
    private AgentRulesConfig rulesConfig;

    public PlanOptimizer(
            PlanStepFactory planStepFactory,
            RoutingOrchestrator routingOrchestrator,
            SessionManager sessionManager,
            ChecklistSyncService checklistSyncService,
            PlanCompatChecker planCompatChecker) {
        this.planStepFactory = planStepFactory;
        this.routingOrchestrator = routingOrchestrator;
        this.sessionManager = sessionManager;
        this.checklistSyncService = checklistSyncService;
        this.planCompatChecker = planCompatChecker;
    }

    /**
     * required=false lets the bean start without an AgentRulesConfig, leaving rulesConfig null.
     */
    @Autowired(required = false)
    public void setRulesConfig(AgentRulesConfig rulesConfig) {
        this.rulesConfig = rulesConfig;
    }

    // ─── 1. Plan 优化流水线 ──────────────────────────────────────────────

    /**
     * 对生成的计划步骤进行后处理：schema 预填 + 步骤 ID 分配。
     *
     * @param goal 原始目标
     * @param context Agent 上下文
     * @param steps 计划步骤列表
     * @return 处理后的步骤列表
     */
    public List<ExecutionPlan.PlanStep> prepareGeneratedPlanSteps(
            String goal,
            AgentContext context,
            List<ExecutionPlan.PlanStep> steps) {
        // A null list comes back as null and an empty list as the same empty list; neither is
        // prefilled nor renumbered.
        if (steps == null || steps.isEmpty()) {
            return steps;
        }
        // 1. Schema 参数预填
        prefillSchemaStepArgs(goal, context, steps);
        // 2. 按列表顺序分配连续唯一 ID
        for (int i = 0; i < steps.size(); i++) {
            // Overwrites any ID already on the step, so IDs always follow list order after
            // prefill; buildPlanFromSteps relies on this matching the positions used in
            // remapDependsOn.
            steps.get(i).setId("step-" + (i + 1));
        }
        return steps;
    }

    /**
     * 用规划阶段 LLM 显式声明的 executionNeed 重新解析 TaskProfile。
     *
     * <p>{@code declared} 为 null 时不做任何处理；若当前 profile 已是来自 planner 的同一声明值，也直接返回。
     * 缺少 {@link DeliverableTracker} 时会补建。</p>
     */
    public void applyDeclaredExecutionNeed(String goal, ExecutionNeed declared, AgentContext context) {
        // A null declared need means the planner gave no declaration, so the keyword-based profile
        // already on the context is left in place.
        if (declared == null || context == null || routingOrchestrator == null) {
            return;
        }
        TaskProfile current = context.getTaskProfile();
        // Skips a re-resolve only when the same value was already applied from the planner; a
        // keyword-derived profile with the same need is still replaced.
        if (current != null
                && current.getExecutionNeed() == declared
                && "planner".equals(current.getAttribute("executionNeedSource"))) {
            return;
        }
        // The context goal is preferred, so a rewritten or shortened goal argument does not change
        // which text the profile is resolved from.
        String profileGoal = (context.getGoal() != null && !context.getGoal().isBlank())
                ? context.getGoal() : goal;
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(profileGoal, context, declared);
        context.setTaskProfile(profile);
        // An existing tracker is kept, so deliverable progress already recorded survives a profile
        // change.
        if (context.getDeliverableTracker() == null) {
            context.setDeliverableTracker(new DeliverableTracker());
        }
        // The "keyword estimate" logged is the need of the profile being replaced, or null when
        // there was none.
        log.info("[PlanOptimizer] Planner declared executionNeed={} (keyword estimate {}), deliverables={}",
                declared,
                current != null ? current.getExecutionNeed() : null,
                profile.getDeliverables());
    }

    /**
     * 不带声明值、仅凭关键词做一次先验推断，
     * 返回此先验是否认为该目标应执行 SQL。
     */
    public boolean keywordPriorRequiresSql(String goal, AgentContext context) {
        // Returns false rather than guessing when routing or context is missing.
        if (routingOrchestrator == null || context == null) {
            return false;
        }
        // Passing null as the declared need asks for the pure keyword estimate, without the
        // planner override used in applyDeclaredExecutionNeed.
        TaskProfile prior = routingOrchestrator.resolveTaskProfile(goal, context, null);
        return prior != null && prior.getExecutionNeed() == ExecutionNeed.EXECUTE_SQL_REQUIRED;
    }

    /**
     * 若 goal 显式给出表标识，则将其绑定到每个 getMultiTableSchema step 的表参数上（并标记 scopeLocked）。
     * 已有参数与目标表一致时保持不变。
     */
    @SuppressWarnings("unchecked")
    public void prefillSchemaStepArgs(String goal, AgentContext context, List<ExecutionPlan.PlanStep> steps) {
        // Rewrites getMultiTableSchema steps in place; other steps pass through untouched.
        if (steps == null || steps.isEmpty()) {
            return;
        }
        // Tables named in the context goal win; the goal argument is consulted only when the
        // context goal yields none.
        String userGoal = context != null ? context.getGoal() : null;
        List<String> explicitGoalTables = extractExplicitGoalTables(userGoal);
        if (explicitGoalTables.isEmpty()) {
            explicitGoalTables = extractExplicitGoalTables(goal);
        }

        for (ExecutionPlan.PlanStep step : steps) {
            // Tool names are normalized first, so alias spellings of the schema tool are also
            // bound.
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if (!"getMultiTableSchema".equals(tool)) {
                continue;
            }
            // With this flag false, hasExpectedSchemaTableArgument only looks for a "tables" key
            // and applySchemaTables always writes a "tables" list.
            boolean singleSchemaTool = false;
            // Args are copied, so the step's original map is not mutated; the copy replaces it
            // only through applySchemaTables.
            Map<String, Object> args = step.getArgs() != null
                    ? new LinkedHashMap<>(step.getArgs())
                    : new LinkedHashMap<>();
            // Example: args {table: "ODS.Orders"} yields ["ods.orders"]; the lowercasing is why
            // sameOrderedSet compares case-insensitively.
            List<String> existingTables = extractSchemaArgTables(args);

            if (!explicitGoalTables.isEmpty()) {
                // Both checks are needed. Example: goal tables ["ods.orders"] with args {table:
                // "ods.orders"} match by name but lack a "tables" key, so the step is still
                // rewritten to {tables: ["ods.orders"], scopeLocked: true}.
                if (sameOrderedSet(existingTables, explicitGoalTables)
                        && hasExpectedSchemaTableArgument(args, singleSchemaTool, explicitGoalTables)) {
                    continue;
                }
                // scopeLocked is always true on this path because these tables came from the goal
                // text itself.
                applySchemaTables(step, args, explicitGoalTables, singleSchemaTool, true);
                log.info("[PlanOptimizer] Bound explicit goal tables to schema step '{}': {}",
                        step.getId(), explicitGoalTables);
                continue;
            }

            // A step that already has tables but no goal tables is kept as the planner wrote it.
            if (existingTables.isEmpty()) {
                // 没有表信息，留给下游解析
                log.info("[PlanOptimizer] Schema step '{}' has no explicit goal tables and no args.tables; leaving empty for downstream resolution",
                        step.getId());
            }
        }
    }

    /**
     * Reports whether args already carry the table under the key shape applySchemaTables would
     * write: table/tableName for a single-schema tool with one table, otherwise tables.
     */
    private boolean hasExpectedSchemaTableArgument(
            Map<String, Object> args,
            boolean singleSchemaTool,
            List<String> tables) {
        if (singleSchemaTool && tables.size() == 1) {
            return args.containsKey("table") || args.containsKey("tableName");
        }
        return args.containsKey("tables");
    }

    /**
     * Any table/tableName key is removed first, so a step never carries both a single and a list
     * form; for the multi-table shape an old "tables" value is replaced by a fresh list copy.
     */
    private void applySchemaTables(ExecutionPlan.PlanStep step,
                                   Map<String, Object> args,
                                   List<String> tables,
                                   boolean singleSchemaTool,
                                   boolean scopeLocked) {
        args.remove("table");
        args.remove("tableName");
        if (singleSchemaTool && tables.size() == 1) {
            args.remove("tables");
            args.put("table", tables.get(0));
        } else {
            if (singleSchemaTool) {
                step.setTool("getMultiTableSchema");
            }
            args.put("tables", new ArrayList<>(tables));
        }
        if (scopeLocked) {
            args.put("scopeLocked", true);
        }
        step.setArgs(args);
    }

    /**
     * The LinkedHashSet drops repeated tokens but keeps first-seen order, which matters because
     * sameOrderedSet compares by position.
     */
    private List<String> extractExplicitGoalTables(String goal) {
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        for (String token : AgentUtils.extractStructuredTokens(goal)) {
            if (AgentUtils.isLikelyExplicitTableToken(token)) {
                tables.add(token);
            }
        }
        return new ArrayList<>(tables);
    }

    /**
     * Merges table, or tableName when table is null, with tables given either as a comma-separated
     * string or as a collection. Entries are trimmed, lowercased and de-duplicated in first-seen
     * order.
     */
    @SuppressWarnings("unchecked")
    private List<String> extractSchemaArgTables(Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<String> tables = new LinkedHashSet<>();
        Object table = args.get("table");
        if (table == null) {
            table = args.get("tableName");
        }
        // A blank or non-string table value is ignored rather than added as an empty name.
        if (table instanceof String tableValue && !tableValue.isBlank()) {
            tables.add(tableValue.trim().toLowerCase(Locale.ROOT));
        }
        Object tablesObj = args.get("tables");
        if (tablesObj instanceof String tablesText) {
            for (String item : tablesText.split(",")) {
                if (!item.isBlank()) {
                    tables.add(item.trim().toLowerCase(Locale.ROOT));
                }
            }
        } else if (tablesObj instanceof Collection<?> collection) {
            // Null and blank elements are skipped; other elements are converted with
            // String.valueOf.
            for (Object item : collection) {
                if (item != null && !String.valueOf(item).isBlank()) {
                    tables.add(String.valueOf(item).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return new ArrayList<>(tables);
    }

    /**
     * Order-sensitive and case-insensitive: ["a","b"] vs ["B","A"] is false, ["a","b"] vs
     * ["A","B"] is true; null lists, differing sizes or null entries give false.
     */
    private boolean sameOrderedSet(List<String> existingTables, List<String> targetTables) {
        if (existingTables == null || targetTables == null || existingTables.size() != targetTables.size()) {
            return false;
        }
        for (int i = 0; i < targetTables.size(); i++) {
            String existing = existingTables.get(i);
            String target = targetTables.get(i);
            if (existing == null || target == null || !existing.equalsIgnoreCase(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order of precedence: a known executable tool is never cognitive, even if its
     * description reads like analysis; only then do the tool name and the description decide.
     */
    public boolean isAbstractCognitivePlanStep(String tool, String description) {
        if (isKnownPlanTool(tool)) {
            return false;
        }
        if (PlanStepSynchronizer.isCognitiveToolName(tool)) {
            return true;
        }
        return descriptionLooksCognitive(description);
    }

    /**
     * A tool counts as known if it is in the local whitelist or in the tool names
     * PlanStepSynchronizer reports as registered.
     */
    private boolean isKnownPlanTool(String tool) {
        return tool != null && (ALLOWED_PLAN_TOOLS.contains(tool) || PlanStepSynchronizer.isRegisteredToolName(tool));
    }

    /**
     * Returns true when the description has an analysis-style keyword and no concrete execution
     * signal. Example: "分析订单趋势" is cognitive unless PlanStepSynchronizer sees an execution signal
     * in it.
     */
    public boolean descriptionLooksCognitive(String description) {
        if (description == null || description.isBlank()) {
            return false;
        }
        String lower = description.toLowerCase(Locale.ROOT);
        // Checked before the keywords so that an analysis word inside a concrete step does not get
        // the step dropped.
        if (PlanStepSynchronizer.hasConcreteExecutionSignal(description)) {
            return false;
        }
        // "analy" is a prefix so both "analyze" and "analysis" match.
        return AgentUtils.containsAny(lower,
                "分析", "识别", "推荐", "判断", "总结", "洞察", "归因", "结论", "评估", "假设", "提出", "推理",
                "analy", "recommend", "identify", "insight", "summary", "conclusion", "evaluate", "hypothesis");
    }

    /**
     * Returns null when nothing matches, in which case buildPlanFromSteps keeps the original tool.
     */
    public String inferToolFromDescription(String description) {
        if (description == null || description.isBlank()) {
            return null;
        }
        String lower = description.toLowerCase(Locale.ROOT);
        // Runs before the schema check, so "查询表结构" contains "查询" and becomes executeQuery, not
        // getMultiTableSchema.
        if (looksLikeResultProducingQueryStep(lower)) {
            return "executeQuery";
        }
        if (looksLikeSchemaInspectionStep(lower)) {
            return "getMultiTableSchema";
        }
        // Writing or generating SQL maps to executeQuery rather than a schema step.
        if (AgentUtils.containsAny(lower, "编写 sql", "生成 sql", "构建 sql", "撰写 sql", "写 sql")) {
            return "executeQuery";
        }
        if (!descriptionLooksCognitive(description)
                && !AgentUtils.containsAny(lower, "查询结果", "基于查询结果", "根据查询结果")
                && AgentUtils.containsAny(lower, "查询", "执行sql", "执行 sql", "run query", "execute query")) {
            return "executeQuery";
        }
        // Report is tested before chart, so "生成报告和图表" maps to saveReport.
        if (AgentUtils.containsAny(lower, "保存报告", "生成报告", "写报告", "save report", "write report")) {
            return "saveReport";
        }
        if (AgentUtils.containsAny(lower, "图表", "可视化", "生成图表", "create chart", "generate chart")) {
            return "generateChart";
        }
        return null;
    }

    /**
     * Plain schema words always match; the weaker words metadata, 表信息 and 获取表 count only when the
     * text is not also a result-producing query.
     */
    private boolean looksLikeSchemaInspectionStep(String lower) {
        return AgentUtils.containsAny(lower,
                "表结构", "schema", "字段信息", "字段口径", "列信息", "列类型", "表定义", "表元数据")
                || (AgentUtils.containsAny(lower, "metadata", "表信息", "获取表")
                && !looksLikeResultProducingQueryStep(lower));
    }

    /**
     * Matched against already-lowercased text, so the English phrases are listed in lowercase.
     */
    private boolean looksLikeResultProducingQueryStep(String lower) {
        return AgentUtils.containsAny(lower,
                "执行 sql", "执行sql", "execute query", "run query", "查询", "统计", "聚合", "筛选", "排序",
                "排行", "top", "topn", "top n", "返回结果", "明细查询", "结果集", "存储大小", "存储占用",
                "storage size", "storage usage", "space usage", "行数", "record count",
                "数据量", "记录规模", "分区数量", "partition count",
                "任务消耗", "资源消耗", "成本排行", "明细结果");
    }

    public List<ExecutionPlan.PlanStep> ensureTerminalFinishStep(
            List<ExecutionPlan.PlanStep> steps,
            AgentContext context) {
        return steps;
    }

    public void ensureExecutablePlanHasTerminalFinishStep(String sessionId, ExecutionPlan plan, AgentContext context) {
        // 有意不追加终结步骤：Plan 只包含真实可执行的工具步骤。
        return;
    }

    private void _legacyEnsureExecutablePlanHasTerminalFinishStep(String sessionId, ExecutionPlan plan, AgentContext context) {
        if (plan == null) {
            return;
        }
        // Fast-path simple queries leave the plan untouched.
        if (Boolean.TRUE.equals(context.get("simpleQueryFastPath"))) {
            return;
        }
        List<ExecutionPlan.PlanStep> originalSteps = plan.getSteps();
        int originalSize = originalSteps != null ? originalSteps.size() : 0;
        List<ExecutionPlan.PlanStep> ensuredSteps = ensureTerminalFinishStep(originalSteps, context);
        // An unchanged step count is read as nothing having been appended, and the plan and
        // session stay as they are.
        if (ensuredSteps == null || ensuredSteps.size() == originalSize) {
            return;
        }
        // Only missing or blank IDs are filled, so IDs already referenced by dependsOn keep their
        // values.
        for (int i = 0; i < ensuredSteps.size(); i++) {
            ExecutionPlan.PlanStep step = ensuredSteps.get(i);
            if (step.getId() == null || step.getId().isBlank()) {
                step.setId("step-" + (i + 1));
            }
        }
        plan.setSteps(ensuredSteps);
        if (sessionId == null || sessionManager == null) {
            return;
        }
        // The approved plan is replaced only when one already exists, so an unapproved session
        // does not become approved here.
        sessionManager.applySessionMutation(sessionId, session -> {
            session.setPlan(plan);
            if (session.getApprovedPlan() != null) {
                session.setApprovedPlan(plan);
            }
            appendMissingFinishChecklistItemIfNeeded(session, ensuredSteps);
        });
    }

    /**
     * Does nothing when no checklist service is available.
     */
    private void appendMissingFinishChecklistItemIfNeeded(Session session, List<ExecutionPlan.PlanStep> steps) {
        if (checklistSyncService != null) {
            checklistSyncService.appendMissingFinishChecklistItemIfNeeded(session, steps);
        }
    }

    /**
     * Precedence: SCHEMA_ONLY_SQL first, then chart without report, then any report. Example: a
     * profile with both CHART and REPORT gets "整理结论并完成任务".
     */
    public String inferFinishStepDescription(AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null && profile.getExecutionNeed() == ExecutionNeed.SCHEMA_ONLY_SQL) {
            return "总结关联路径/字段口径并输出 SQL 建议";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART) && !profile.hasDeliverable(DeliverableType.REPORT)) {
            return "总结图表结论并完成任务";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            return "整理结论并完成任务";
        }
        return "完成任务总结";
    }

    /**
     * Only an AMBIGUOUS profile can require clarification; a missing profile or any resolved need
     * returns false.
     */
    public boolean requiresExecutionNeedClarification(String goal, AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        return profile != null
                && profile.getExecutionNeed() == ExecutionNeed.AMBIGUOUS
                && isExecutionNeedClarificationCandidate(goal, context, profile);
    }

    /**
     * Heuristic gate over the goal text: greetings or help requests are never clarified, SQL must
     * be mentioned, and then either both SQL-only and execution cues appear or a table reference
     * plus a data-task word appears.
     */
    private boolean isExecutionNeedClarificationCandidate(String goal, AgentContext context, TaskProfile profile) {
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        // Example: "你好，你能做什么" returns false here even if a table name is also present.
        boolean conversationalMetaCue = AgentUtils.containsAny(lower,
                "你好", "您好",
                "早上好", "下午好", "晚上好",
                "支持什么", "支持哪些", "你会什么", "你能做什么", "有哪些能力",
                "怎么用", "帮助", "介绍一下", "自我介绍", "你是谁")
                || ENGLISH_META_WORD_PATTERN.matcher(lower).find();
        if (conversationalMetaCue) {
            return false;
        }
        // 必须显式提到 SQL 相关关键词才考虑澄清
        boolean hasExplicitSqlKeyword = AgentUtils.containsAny(lower,
                "sql", "sql建议", "sql 建议", "生成sql", "生成 sql", "写sql", "写 sql",
                "给出sql", "给出 sql", "sql语句", "sql 语句");
        // The plain "sql" entry already covers the longer variants, so any goal containing "sql"
        // passes this gate.
        if (!hasExplicitSqlKeyword) {
            return false;
        }
        // Example: "写 sql 并统计订单数" has both "写 sql" and "统计", so it returns true right away.
        boolean hasSchemaOnlyCue = AgentUtils.containsAny(lower,
                "sql建议", "sql 建议", "生成sql", "生成 sql", "给出sql", "给出 sql", "写sql", "写 sql",
                "只生成sql", "只生成 sql", "无需执行", "不执行查询");
        boolean hasExecutionCue = AgentUtils.containsAny(lower,
                "查询", "执行查询", "执行 sql", "执行SQL", "跑一下", "跑数",
                "返回结果", "查询结果", "统计", "计算", "分析结果", "洞察");
        if (hasSchemaOnlyCue && hasExecutionCue) {
            return true;
        }
        // Without mixed cues, the goal must refer to a table, either a structured token in its
        // text or an active table on the context, and must also name a data task.
        boolean hasStructuredTableCue = !AgentUtils.extractStructuredTokens(goal).isEmpty();
        boolean hasSchemaContext = context != null && context.getActiveTable() != null && !context.getActiveTable().isBlank();
        boolean hasDataTaskCue = AgentUtils.containsAny(lower,
                "查询", "分析", "统计", "关联", "字段", "表结构", "表", "分区",
                "指标", "跑数", "处理", "方案", "join", "cte");
        if (!(hasStructuredTableCue || hasSchemaContext) || !hasDataTaskCue) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the execution need is already clear as either SCHEMA_ONLY_SQL or
     * EXECUTE_SQL_REQUIRED.
     */
    public boolean shouldSkipClarificationForResolvedExecutionNeed(String goal, AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        ExecutionNeed executionNeed = profile != null ? profile.getExecutionNeed() : null;
        // The goal text is read only when there is no profile need at all; a profile that says
        // AMBIGUOUS returns false even if the goal says "只生成sql".
        if (executionNeed == null && goal != null) {
            String lower = goal.toLowerCase(Locale.ROOT);
            boolean strictSqlOnly = AgentUtils.containsAny(lower,
                    "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询", "不执行查询",
                    "只要sql", "仅需sql", "仅输出sql", "仅输出 sql");
            // The strict SQL-only phrases are tested before execution intent, so a goal containing
            // both resolves to SCHEMA_ONLY_SQL.
            if (strictSqlOnly) {
                executionNeed = ExecutionNeed.SCHEMA_ONLY_SQL;
            } else if (ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal)) {
                executionNeed = ExecutionNeed.EXECUTE_SQL_REQUIRED;
            }
        }
        return executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL
                || executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED;
    }

    /**
     * Returns a fixed two-option question; the option order matches the wording of the question,
     * SQL-only first.
     */
    public Map<String, Object> buildExecutionNeedClarification(String sessionId, String goal, AgentContext context) {
        Map<String, Object> clarification = new LinkedHashMap<>();
        // The ID combines the session with the current millisecond, so repeated clarifications in
        // one session get different IDs unless built within the same millisecond.
        clarification.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
        clarification.put("question", "你希望我只生成 SQL 建议，还是直接执行查询并给出分析结果？");
        clarification.put("reason", "当前目标同时包含 SQL 设计和结果分析信号，需要先明确执行方式。");
        clarification.put("contextSummary", goal);
        clarification.put("options", List.of(
                "只生成 SQL 建议（不执行查询）",
                "执行查询并返回分析结果"));
        clarification.put("clarificationType", "executionNeed");
        return clarification;
    }

    /**
     * Resolves a TaskProfile for planning unless the existing one is still compatible with this
     * goal.
     */
    public void enrichPlanningContext(String goal, AgentContext context) {
        if (context == null || routingOrchestrator == null) {
            return;
        }
        TaskProfile existing = context.getTaskProfile();
        // A compatible profile is kept as is, which preserves a planner-declared need set earlier
        // by applyDeclaredExecutionNeed.
        if (existing != null && planCompatChecker.isGenericPlanProfileCompatible(existing, goal)) {
            return;
        }
        // The two-argument overload resolves from keywords alone, without a declared need.
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(goal, context);
        context.setTaskProfile(profile);
        if (context.getDeliverableTracker() == null) {
            context.setDeliverableTracker(new DeliverableTracker());
        }
    }

    /**
     * 判断是否可以跳过 clarification gate。
     * <p>代码/SQL 类目标通常包含单表/多表、处理方案、CTE、方言或输出字段等约束，
     * 不应因其结构化特征被误判为模糊目标。</p>
     */
    public boolean shouldSkipClarification(String goal, AgentContext context) {
        if (goal == null) {
            return false;
        }
        String normalized = goal.trim();
        if (normalized.isBlank()) {
            return false;
        }
        // Trimmed goals under 30 characters never skip clarification, however structured they
        // look.
        if (normalized.length() < 30) {
            return false;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Counts every structured token, not only those accepted as explicit table tokens.
        int explicitTableCount = AgentUtils.extractStructuredTokens(normalized).size();
        // Matches a line that starts with a number and ")", "）" or ".", optionally after "-" or
        // "*"; for example "1) 统计" or "- 2. 输出字段".
        boolean hasOrderedRequirements = Pattern.compile("(?m)^\\s*(?:[-*]\\s*)?\\d+[\\)）.]", Pattern.MULTILINE)
                .matcher(normalized)
                .find();
        boolean hasDialectConstraint = AgentUtils.containsAny(lower, "maxcompute sql", "odps sql");
        boolean hasOutputConstraint = AgentUtils.containsAny(lower, "cte", "输出字段", "字段要包含", "字段需包含", "return fields", "output fields");
        boolean hasAnalysisIntent = AgentUtils.containsAny(lower, "分析", "对比", "洞察", "建议", "报告", "统计", "查询", "sql");
        boolean hasActiveTable = context != null && context.getActiveTable() != null && !context.getActiveTable().isBlank();
        // Vague phrasing vetoes skipping, but only when the goal has no numbered requirement list.
        boolean isQuestionLikeAmbiguous = AgentUtils.containsAny(lower, "帮我看看", "分析一下", "随便看看", "大概", "相关情况") && !hasOrderedRequirements;

        // Example: two table tokens, a "1." list and "odps sql" satisfy strongStructuredPrompt
        // even without output-field wording.
        boolean strongStructuredPrompt = explicitTableCount >= 2 && hasOrderedRequirements && hasDialectConstraint;
        boolean richConstrainedPrompt = explicitTableCount >= 1 && hasDialectConstraint && hasOutputConstraint && hasAnalysisIntent;
        boolean contextBackedPrompt = hasActiveTable && hasOrderedRequirements && hasOutputConstraint;

        // Any one of the three shapes is enough once the ambiguity veto is not hit.
        return !isQuestionLikeAmbiguous && (strongStructuredPrompt || richConstrainedPrompt || contextBackedPrompt);
    }

    // ─── 2. 完成元数据 ──────────────────────────────────────────────

    public void appendCompletionMetadata(Map<String, Object> payload, AgentRuntimeResult result) {
        // Adds keys only for values that are present: blank strings and empty lists are left out,
        // not written as null. Any existing value under the same key is overwritten.
        if (payload == null || result == null) {
            return;
        }
        putIfPresent(payload, "completionMode", result.getCompletionMode());
        putIfPresent(payload, "finalizationReason", result.getFinalizationReason());
        if (result.getCompletionWarnings() != null && !result.getCompletionWarnings().isEmpty()) {
            payload.put("completionWarnings", result.getCompletionWarnings());
        }
        if (result.getMissingDeliverables() != null && !result.getMissingDeliverables().isEmpty()) {
            payload.put("missingDeliverables", result.getMissingDeliverables());
        }
        if (result.getMissingEvidence() != null && !result.getMissingEvidence().isEmpty()) {
            payload.put("missingEvidence", result.getMissingEvidence());
        }
    }

    private void putIfPresent(Map<String, Object> payload, String key, String value) {
        if (payload == null || key == null || value == null || value.isBlank()) {
            return;
        }
        payload.put(key, value);
    }

    // ─── 3. Checklist 映射 ──────────────────────────────────────

    public Map<String, Object> buildChecklistItem(ExecutionPlan.PlanStep step, int planStepIndex, String checklistId) {
        // The service owns the checklist format when present; the fallback below builds only id,
        // title and a pending status.
        if (checklistSyncService != null) {
            return checklistSyncService.buildChecklistItem(step, planStepIndex, checklistId);
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", checklistId);
        item.put("title", step.getDescription());
        item.put("status", "pending");
        return item;
    }

    /**
     * Without the service, "completed" maps to "done" and "running" to "in_progress"; null, blank
     * and every other status map to "pending".
     */
    public String mapPlanStepStatusToChecklistStatus(String status) {
        if (checklistSyncService != null) {
            return checklistSyncService.mapPlanStepStatusToChecklistStatus(status);
        }
        if (status == null || status.isBlank()) {
            return "pending";
        }
        if ("completed".equals(status)) {
            return "done";
        }
        if ("running".equals(status)) {
            return "in_progress";
        }
        return "pending";
    }

    // ─── 4. 事件推送 ────────────────────────────────────────

    public void emitPlanSteps(Consumer<Map<String, Object>> eventEmitter, ExecutionPlan plan) {
        // Emits one plan_step event per step, in list order; nothing is emitted for a missing
        // emitter, plan or step list.
        if (eventEmitter == null || plan == null || plan.getSteps() == null) {
            return;
        }
        for (int i = 0; i < plan.getSteps().size(); i++) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(i);
            Map<String, Object> payload = new LinkedHashMap<>();
            // The index is the 1-based list position, which can differ from the step ID.
            payload.put("index", i + 1);
            payload.put("description", step.getDescription() != null ? step.getDescription() : "");
            payload.put("tool", step.getTool() != null ? step.getTool() : "");
            // Always "pending" regardless of the step's own status, since these events announce
            // the plan before execution.
            payload.put("status", "pending");
            if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
                payload.put("checkId", step.getCheckId());
            }
            if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                payload.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
            }
            if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                payload.put("outputs", new ArrayList<>(step.getOutputs()));
            }
            if (step.getParallelGroup() != null && !step.getParallelGroup().isBlank()) {
                payload.put("parallelGroup", step.getParallelGroup());
            }
            if (step.getDependsOn() != null && !step.getDependsOn().isEmpty()) {
                payload.put("dependsOn", new ArrayList<>(step.getDependsOn()));
            }
            if (step.isAsync()) {
                payload.put("async", true);
            }
            // Only a flag is sent when a non-blank SQL string is bound; the SQL text itself is not
            // part of the payload.
            if (step.getArgs() != null) {
                Object boundSql = step.getArgs().get("sql");
                if (boundSql instanceof String sqlText && !sqlText.isBlank()) {
                    payload.put("sqlBound", true);
                }
            }
            AgentEventEmitter.emit(eventEmitter, "plan_step", payload);
        }
    }

    /**
     * The event name is repeated as the "type" field, so consumers that read only the payload can
     * still tell the kind.
     */
    public void emitPlanningThought(Consumer<Map<String, Object>> emitter, String content) {
        if (emitter == null || content == null || content.isBlank()) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "planning_thought");
        payload.put("content", content);
        AgentEventEmitter.emit(emitter, "planning_thought", payload);
    }

    // ─── 5. 计划构建 ────────────────────────────────────────────

    /**
     * 将 ExecutionPlan 转为结构化 Map（步骤、目标、状态及降级标记）。
     */
    public Map<String, Object> planToMap(ExecutionPlan plan) {
        // A null plan yields an immutable empty map, so callers must not add to the result.
        if (plan == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("steps", planStepsToMaps(plan.getSteps()));
        map.put("goal", plan.getGoal());
        map.put("status", plan.getStatus());
        // "degraded" is written only when true; its absence means not degraded.
        if (plan.isDegraded()) {
            map.put("degraded", true);
        }
        return map;
    }

    /**
     * 将步骤列表转为有序 List&lt;Map&gt;，跳过 null 步骤并省略空字段。
     */
    private List<Map<String, Object>> planStepsToMaps(List<ExecutionPlan.PlanStep> steps) {
        // Null steps are skipped, so the output can be shorter than the input and map positions
        // may not match step positions.
        if (steps == null || steps.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> out = new ArrayList<>(steps.size());
        for (ExecutionPlan.PlanStep step : steps) {
            if (step == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", step.getId());
            m.put("description", step.getDescription());
            m.put("tool", step.getTool());
            m.put("status", step.getStatus());
            if (step.getArgs() != null) {
                // args and result are placed as the step's own objects, while the list fields are
                // copied into new lists.
                m.put("args", step.getArgs());
            }
            if (step.getResult() != null) {
                m.put("result", step.getResult());
            }
            if (step.getError() != null) {
                m.put("error", step.getError());
            }
            if (step.getSkipReason() != null) {
                m.put("skipReason", step.getSkipReason());
            }
            if (step.getCheckId() != null) {
                m.put("checkId", step.getCheckId());
            }
            if (step.getHypothesisId() != null) {
                m.put("hypothesisId", step.getHypothesisId());
            }
            if (step.getParallelGroup() != null) {
                m.put("parallelGroup", step.getParallelGroup());
            }
            if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                m.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
            }
            if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                m.put("outputs", new ArrayList<>(step.getOutputs()));
            }
            if (step.getDependsOn() != null && !step.getDependsOn().isEmpty()) {
                m.put("dependsOn", new ArrayList<>(step.getDependsOn()));
            }
            if (step.isAsync()) {
                m.put("async", true);
            }
            if (step.getInstanceId() != null) {
                m.put("instanceId", step.getInstanceId());
            }
            if (step.getAsyncFutureId() != null) {
                m.put("asyncFutureId", step.getAsyncFutureId());
            }
            if (step.getAsyncStatus() != null) {
                m.put("asyncStatus", step.getAsyncStatus());
            }
            // Zero retry counts and zero start times are left out, so the key's absence means not
            // retried or not started.
            if (step.getRetryCount() > 0) {
                m.put("retryCount", step.getRetryCount());
            }
            if (step.getStartedAtMs() > 0L) {
                m.put("startedAtMs", step.getStartedAtMs());
            }
            out.add(m);
        }
        return out;
    }

    /**
     * Builds a plan with no declared need: applyDeclaredExecutionNeed returns at once and the
     * plan's executionNeed stays null.
     */
    @SuppressWarnings("unchecked")
    public ExecutionPlan buildPlanFromSteps(String goal, List<Map<String, Object>> stepsData, AgentContext context) {
        return buildPlanFromSteps(goal, stepsData, context, null);
    }

    /**
     * 从 LLM 交互结果构建计划，并用规划阶段声明的执行意图改写 TaskProfile。
     */
    @SuppressWarnings("unchecked")
    public ExecutionPlan buildPlanFromSteps(
            String goal,
            List<Map<String, Object>> stepsData,
            AgentContext context,
            ExecutionNeed declaredNeed) {
        // Runs before the empty check, so the context profile is updated even when no plan is
        // built and null is returned.
        applyDeclaredExecutionNeed(goal, declaredNeed, context);
        if (stepsData == null || stepsData.isEmpty()) {
            return null;
        }
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // Read after the declaration is applied, so a planner-declared NONE blocks warehouse-tool
        // inference below.
        boolean noWarehouse = profile != null
                && profile.getExecutionNeed() == ExecutionNeed.NONE;
        ExecutionPlan plan = new ExecutionPlan();
        // The plan ID is the current millisecond time.
        plan.setId("plan-" + System.currentTimeMillis());
        plan.setGoal(goal);
        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        Set<String> droppedIds = new LinkedHashSet<>();
        // Temporary IDs follow input positions, so dropped steps leave gaps; remapDependsOn and
        // prepareGeneratedPlanSteps close them later.
        for (int i = 0; i < stepsData.size(); i++) {
            Map<String, Object> stepData = stepsData.get(i);
            ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
            step.setId("step-" + (i + 1));
            // The casts require description and tool to be strings or absent; any other type
            // throws ClassCastException.
            step.setDescription((String) stepData.get("description"));
            String normalizedTool = PlanStepSynchronizer.normalizePlanTool((String) stepData.get("tool"));
            // 抽象认知类步骤直接丢弃，计划只保留可执行步骤
            if (isAbstractCognitivePlanStep(normalizedTool, step.getDescription())) {
                log.info("[PlanOptimizer] Dropping abstract cognitive plan step '{}' to keep plans executable-only: {}",
                        normalizedTool != null ? normalizedTool : "null",
                        step.getDescription());
                // Recorded so that dependencies on this step are removed rather than kept as
                // dangling references.
                droppedIds.add(step.getId());
                continue;
            }
            if (normalizedTool == null || !isKnownPlanTool(normalizedTool)) {
                String rewrittenTool = inferToolFromDescription(step.getDescription());
                // 无数仓计划：不采纳推断出的数仓查询/schema 工具，保留原值
                if (noWarehouse && ("executeQuery".equals(rewrittenTool)
                        || "getMultiTableSchema".equals(rewrittenTool))) {
                    // Only warehouse tools are suppressed; saveReport or generateChart inferred
                    // for a no-warehouse step are still applied.
                    log.info("[PlanOptimizer] Not inferring '{}' for a no-warehouse plan step: {}",
                            rewrittenTool, step.getDescription());
                    rewrittenTool = null;
                }
                // An unknown tool with no inference is kept as is and only logged; a missing tool
                // with no inference stays null.
                if (rewrittenTool != null) {
                    if (normalizedTool == null) {
                        log.info("[PlanOptimizer] Inferred missing plan tool '{}' from description: {}", rewrittenTool, step.getDescription());
                    } else {
                        log.warn("[PlanOptimizer] Rewriting unknown plan tool '{}' to '{}' based on description: {}",
                                normalizedTool, rewrittenTool, step.getDescription());
                    }
                    normalizedTool = rewrittenTool;
                } else if (normalizedTool != null) {
                    log.warn("[PlanOptimizer] Unknown plan tool '{}' not in whitelist, description: {}. Will proceed but may cause step matching issues.",
                            normalizedTool, step.getDescription());
                }
            }
            step.setTool(normalizedTool);
            // The LLM's args map is stored without copying; a schema step gets a copy only if
            // prefill rewrites it.
            if (stepData.get("args") instanceof Map) {
                Map<String, Object> args = (Map<String, Object>) stepData.get("args");
                step.setArgs(args);
            }
            Object dependsOnDecl = stepData.get("dependsOn");
            // Non-list values are ignored; null entries are dropped and others converted with
            // String.valueOf.
            if (dependsOnDecl instanceof List<?> list && !list.isEmpty()) {
                List<String> deps = new ArrayList<>();
                for (Object id : list) {
                    if (id != null) {
                        deps.add(String.valueOf(id));
                    }
                }
                step.setDependsOn(deps);
            }
            Object parallelGroupDecl = stepData.get("parallelGroup");
            if (parallelGroupDecl != null) {
                step.setParallelGroup(String.valueOf(parallelGroupDecl));
            }
            Object asyncDecl = stepData.get("async");
            // Config gates every async outcome. An explicit Boolean is honored only when async
            // queries are enabled, and without one executeQuery steps default to async.
            // Non-Boolean values such as the string "true" count as absent.
            boolean asyncQueryEnabled = rulesConfig != null && rulesConfig.isAsyncQueryEnabled();
            if (asyncDecl instanceof Boolean asyncValue) {
                step.setAsync(asyncValue && asyncQueryEnabled);
            } else if ("executeQuery".equals(normalizedTool) && asyncQueryEnabled) {
                step.setAsync(true);
            }
            steps.add(step);
        }
        // Must run while steps still carry their input-position IDs; after renumbering, the
        // old-to-new mapping could not be built.
        remapDependsOn(steps, droppedIds);
        // Renumbers to step-1..step-n in the same order remapDependsOn used, so remapped
        // dependencies stay valid.
        steps = prepareGeneratedPlanSteps(goal, context, steps);
        plan.setSteps(steps);
        // Records the declared need, which may be null, and not the profile's resolved need.
        plan.setExecutionNeed(declaredNeed);
        warnIfPlanContradictsDeclaration(declaredNeed, steps);
        return plan;
    }

    /**
     * Example: input steps 1, 2 and 3 with step-2 dropped: step-3 becomes step-2, a dependency on
     * "step-2" is removed, and one on "step-1" stays "step-1".
     */
    private void remapDependsOn(List<ExecutionPlan.PlanStep> steps, Set<String> droppedIds) {
        Map<String, String> idMap = new LinkedHashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            idMap.put(steps.get(i).getId(), "step-" + (i + 1));
        }
        for (ExecutionPlan.PlanStep step : steps) {
            List<String> deps = step.getDependsOn();
            if (deps == null || deps.isEmpty()) {
                continue;
            }
            List<String> remapped = new ArrayList<>();
            for (String dep : deps) {
                // Lookups use the alias-normalized ID, but an unmatched dependency is kept in its
                // original spelling.
                String id = PlanStepSynchronizer.normalizeStepIdAlias(dep);
                if (idMap.containsKey(id)) {
                    remapped.add(idMap.get(id));
                } else if (!droppedIds.contains(id)) {
                    remapped.add(dep);
                }
            }
            step.setDependsOn(remapped);
        }
    }

    /**
     * Only logs a mismatch between the declared need and the plan's tools; the plan is returned
     * unchanged.
     */
    private void warnIfPlanContradictsDeclaration(ExecutionNeed declaredNeed, List<ExecutionPlan.PlanStep> steps) {
        if (declaredNeed == null || steps == null) {
            return;
        }
        // Only executeQuery and executeSqlSnippet count as running SQL; schema and listing tools
        // do not.
        boolean runsSql = steps.stream().map(step -> PlanStepSynchronizer.normalizePlanTool(step.getTool()))
                .anyMatch(tool -> "executeQuery".equals(tool) || "executeSqlSnippet".equals(tool));
        // Example: a SCHEMA_ONLY_SQL declaration with an executeQuery step logs the second
        // warning; a NONE declaration without SQL steps logs nothing.
        if (declaredNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED && !runsSql) {
            log.warn("[PlanOptimizer] Planner declared EXECUTE_SQL_REQUIRED but the plan has no SQL execution step");
        } else if (declaredNeed != ExecutionNeed.EXECUTE_SQL_REQUIRED && runsSql) {
            log.warn("[PlanOptimizer] Planner declared {} but the plan executes SQL", declaredNeed);
        }
    }
}

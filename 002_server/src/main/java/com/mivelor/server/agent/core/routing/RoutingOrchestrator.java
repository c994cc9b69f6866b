/*
 * Turns a user goal and the agent context into a TaskProfile: the intent, workflow, deliverables,
 * reasoning depth, evidence needs and loop budget that later agent stages read. A RoutingContext
 * is built first. IntentRouter classifies the goal, and WorkflowSelector picks a workflow from
 * that intent. Keyword heuristics on the goal then infer an ExecutionNeed, unless the caller
 * supplies one. That need drives the workflow overrides and every later inference.
 * ReasoningConfigResolver may then adjust the inferred depth, and its details are copied onto the
 * profile as attributes; the class otherwise keeps no state beyond its injected collaborators.
 */
package com.mivelor.server.agent.core.routing;

import com.aliyun.odps.agentic.config.EffectiveReasoningConfig;
import com.aliyun.odps.agentic.config.ReasoningDepth;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExplicitSqlExecutionDetector;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.LoopBudget;
import com.mivelor.server.agent.core.profile.MutationRisk;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowResult;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RoutingOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(RoutingOrchestrator.class);
    /**
     * Runs against the lowercased goal, so only lowercase forms are listed. The word boundaries
     * keep longer words out, for example "helpful" does not match "help" and "this" does not match
     * "hi".
     */
    private static final java.util.regex.Pattern ENGLISH_META_WORD_PATTERN =
            java.util.regex.Pattern.compile("\\b(hello|hi|hey|help)\\b");

    private final IntentRouter intentRouter;
    private final WorkflowSelector workflowSelector;
    private final ReasoningConfigResolver reasoningConfigResolver;
    private final AgentRulesConfig rulesConfig;
    private final PlanCompatChecker planCompatChecker;

    public RoutingOrchestrator(IntentRouter intentRouter,
                                WorkflowSelector workflowSelector,
                                ReasoningConfigResolver reasoningConfigResolver,
                                AgentRulesConfig rulesConfig,
                                @org.springframework.context.annotation.Lazy PlanCompatChecker planCompatChecker) {
        this.intentRouter = intentRouter;
        this.workflowSelector = workflowSelector;
        this.reasoningConfigResolver = reasoningConfigResolver;
        this.rulesConfig = rulesConfig;
        this.planCompatChecker = planCompatChecker;
    }


    /**
     * Passes a null declared need, so the execution need is always inferred from the goal text.
     */
    public TaskProfile resolveTaskProfile(String goal, AgentContext context) {
        return resolveTaskProfile(goal, context, null);
    }

    /**
     * The order matters: the workflow selector reads the intent, and execution-need inference
     * reads both. A non-null declaredNeed skips inference and tags the profile with
     * executionNeedSource=planner.
     */
    public TaskProfile resolveTaskProfile(String goal, AgentContext context, ExecutionNeed declaredNeed) {
        RoutingContext routingCtx = RoutingContext.from(goal, context);

        IntentResult intent = intentRouter.resolve(goal, routingCtx);
        log.debug("[Routing] Intent resolved: primary={}, secondary={}", intent.getPrimary(), intent.getSecondary());

        WorkflowResult workflow = workflowSelector.select(intent, routingCtx);
        log.debug("[Routing] Workflow selected: type={}, reason={}", workflow.getType(), workflow.getReason());

        ExecutionNeed executionNeed = declaredNeed != null
                ? declaredNeed
                : inferExecutionNeed(goal, intent, workflow, routingCtx);
        // NONE means the goal needs no warehouse access; this flag gates both workflow overrides
        // below.
        final boolean noWarehouse = executionNeed == ExecutionNeed.NONE;

        final PrimaryIntent primaryIntent = intent.getPrimary();
        final java.util.Set<PrimaryIntent> secondaryIntents = intent.getSecondary();

        WorkflowType workflowType = workflow.getType();
        // Knowledge-first is only considered when warehouse access is needed. It does not replace
        // a VISUALIZATION or WRITE_WITH_APPROVAL workflow, though the preference is still recorded
        // as an attribute further down.
        boolean preferKnowledgeFirst = !noWarehouse
                && shouldPreferKnowledgeFirst(goal, routingCtx, workflowType);
        if (preferKnowledgeFirst
                && workflowType != WorkflowType.VISUALIZATION
                && workflowType != WorkflowType.WRITE_WITH_APPROVAL) {
            workflowType = WorkflowType.KNOWLEDGE_FIRST_QUERY;
            log.debug("[Routing] Knowledge-first override applied: workflow=KNOWLEDGE_FIRST_QUERY");
        }

        // Without warehouse access, any workflow other than content production, report generation
        // or visualization collapses to DIRECT_RESPONSE. Because preferKnowledgeFirst is false
        // when noWarehouse is set, the two overrides never both apply.
        if (noWarehouse
                && workflowType != WorkflowType.CONTENT_PRODUCTION
                && workflowType != WorkflowType.REPORT_GENERATION
                && workflowType != WorkflowType.VISUALIZATION) {
            workflowType = WorkflowType.DIRECT_RESPONSE;
        }

        ReasoningDepth reasoningDepth = inferReasoningDepth(intent, executionNeed);
        // Deliverables are inferred from the selector's original workflow, not from the overridden
        // workflowType. The visualization check inside therefore sees the selector's choice, while
        // data access mode below uses the overridden type.
        java.util.Set<DeliverableType> deliverables = inferDeliverables(goal, intent, workflow, executionNeed);
        EvidenceRequirement evidenceRequirement = inferEvidenceRequirement(primaryIntent, deliverables, executionNeed);
        CompletionPolicyType completionPolicy = CompletionPolicyResolver.resolve(
                primaryIntent, deliverables, evidenceRequirement, executionNeed);

        LoopBudget loopBudget = inferLoopBudget(primaryIntent, deliverables, reasoningDepth, executionNeed);

        // Confidence is the intent router's top score. requiresVisualization is true exactly when
        // CHART is among the deliverables.
        TaskProfile profile = TaskProfile.builder()
                .primaryIntent(primaryIntent)
                .secondaryIntents(secondaryIntents)
                .deliverables(deliverables)
                .workflow(workflowType)
                .reasoningDepth(reasoningDepth)
                .evidenceRequirement(evidenceRequirement)
                .completionPolicy(completionPolicy)
                .dataAccessMode(inferDataAccessMode(workflowType, routingCtx))
                .mutationRisk(inferMutationRisk(goal))
                .loopBudget(loopBudget)
                .confidence(intent.getTopScore())
                .requiresArtifactSave(deliverables.stream().anyMatch(DeliverableType::requiresPersistence))
                .requiresVisualization(deliverables.contains(DeliverableType.CHART))
                .allowDirectAnswer(isAllowDirectAnswer(deliverables, completionPolicy))
                .needsStructuredSummary(needsStructuredSummary(primaryIntent, deliverables, executionNeed))
                .needsEvidence(needsEvidence(deliverables, evidenceRequirement, executionNeed))
                .build();

        profile.setExecutionNeed(executionNeed);
        if (declaredNeed != null) {
            profile.setAttribute("executionNeedSource", "planner");
        }
        // Runs after build because the chart count reads the deliverables from the finished
        // profile.
        profile.setRequiredChartCount(resolveRequiredChartCount(goal, profile));
        // Set when the preference held even though a visualization or write workflow was kept, or
        // when the workflow is knowledge-first anyway.
        if (preferKnowledgeFirst || workflowType == WorkflowType.KNOWLEDGE_FIRST_QUERY) {
            profile.setAttribute("preferKnowledgeFirst", true);
        }

        // The resolver receives both the inferred depth and the built profile, and its effective
        // depth replaces the inferred one. Enum details are stored by name, and each becomes null
        // when the resolver leaves it unset.
        EffectiveReasoningConfig reasoningConfig = reasoningConfigResolver.resolve(reasoningDepth, profile);
        profile.setReasoningDepth(reasoningConfig.getEffectiveDepth());
        profile.setAttribute("reasoningAutoDepth",
                reasoningConfig.getAutoDepth() != null ? reasoningConfig.getAutoDepth().name() : null);
        profile.setAttribute("reasoningProfile", reasoningConfig.getReasoningProfile());
        profile.setAttribute("reasoningCapability",
                reasoningConfig.getCapability() != null ? reasoningConfig.getCapability().name() : null);
        profile.setAttribute("reasoningExecutionMode",
                reasoningConfig.getExecutionMode() != null ? reasoningConfig.getExecutionMode().name() : null);
        profile.setAttribute("reasoningDowngraded", reasoningConfig.isDowngraded());
        profile.setAttribute("reasoningDowngradeReason", reasoningConfig.getDowngradeReason());

        log.info("[Routing] Profile resolved: intent={}, workflow={}, deliverables={}, "
                        + "reasoning={} (profile={}, capability={})",
                profile.getPrimaryIntent(), profile.getWorkflow(), profile.getDeliverables(),
                profile.getReasoningDepth(), reasoningConfig.getReasoningProfile(),
                reasoningConfig.getCapability());

        return profile;
    }

    /**
     * An explicit cue is either a tool name or a Chinese phrase for the SQL knowledge base or SQL
     * snippets, written with or without a space. The tool-name checks run against both the raw and
     * the lowercased goal. Otherwise the soft rule applies only to schema-first or direct-query
     * workflows on a business goal that names no table.
     */
    private boolean shouldPreferKnowledgeFirst(String goal, RoutingContext context, WorkflowType workflowType) {
        if (workflowType == WorkflowType.KNOWLEDGE_FIRST_QUERY) {
            return true;
        }
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String lower = goal.toLowerCase(java.util.Locale.ROOT);
        boolean explicitCue = goal.contains("searchSqlKnowledge")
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
        if (explicitCue) {
            return true;
        }
        // Soft preference: no explicit table name and business intent detected
        return context != null
                && !context.hasExplicitTableName()
                && context.hasBusinessIntent()
                && (workflowType == WorkflowType.SCHEMA_FIRST_QUERY || workflowType == WorkflowType.DIRECT_QUERY);
    }

    /**
     * The context argument is not consulted; eligibility comes only from the profile's own flag,
     * and a null profile is never eligible.
     */
    public boolean shouldUseFastPath(TaskProfile profile, AgentContext context) {
        if (profile == null) {
            return false;
        }
        return profile.isFastPathEligible();
    }

    /**
     * ANSWER is always present. The rules then add deliverables from intent, workflow and
     * keywords, and early returns trim them by execution need. EXTERNAL_RESEARCH, for example,
     * always yields exactly {ANSWER, REPORT}. Keyword checks use the lowercased routing
     * instructions, while the content-production check uses the raw goal.
     */
    private java.util.Set<DeliverableType> inferDeliverables(String goal, IntentResult intent,
                                                       WorkflowResult workflow, ExecutionNeed executionNeed) {
        java.util.Set<DeliverableType> deliverables = EnumSet.noneOf(DeliverableType.class);
        deliverables.add(DeliverableType.ANSWER);

        PrimaryIntent primary = intent.getPrimary();
        String lowerGoal = com.mivelor.server.agent.core.AgentUtils.routingInstructions(goal).toLowerCase(java.util.Locale.ROOT);

        if (primary == PrimaryIntent.EXTERNAL_RESEARCH) {
            deliverables.add(DeliverableType.REPORT);
            return deliverables;
        }

        if (primary == PrimaryIntent.VISUALIZE || intent.hasSecondaryIntent(PrimaryIntent.VISUALIZE)) {
            deliverables.add(DeliverableType.CHART);
        }
        if (workflow.getType() == WorkflowType.VISUALIZATION) {
            deliverables.add(DeliverableType.CHART);
        }
        if (com.mivelor.server.agent.core.AgentUtils.wantsReportProduction(lowerGoal)) {
            deliverables.add(DeliverableType.REPORT);
        }
        // Plain substring matching, so any goal mentioning "sql", even in passing, gains a SQL
        // deliverable until a later rule removes it.
        if (containsAny(lowerGoal, "sql", "语句", "脚本")) {
            deliverables.add(DeliverableType.SQL);
        }
        if (containsAny(lowerGoal, "表格", "table", "明细")) {
            deliverables.add(DeliverableType.TABLE);
        }

        // Content production without warehouse access replaces every data-derived deliverable with
        // a single MEDIA_ARTIFACT, keeping only ANSWER alongside it.
        if (executionNeed == ExecutionNeed.NONE
                && (com.mivelor.server.agent.core.AgentUtils.isContentProductionGoal(goal)
                || intent.getPrimary() == PrimaryIntent.CONTENT_PRODUCTION)) {
            deliverables.remove(DeliverableType.SQL);
            deliverables.remove(DeliverableType.TABLE);
            deliverables.remove(DeliverableType.EVIDENCE_SET);
            deliverables.remove(DeliverableType.REPORT);
            deliverables.remove(DeliverableType.CHART);
            deliverables.add(DeliverableType.MEDIA_ARTIFACT);
            return deliverables;
        }

        // Any other goal without warehouse access keeps only ANSWER, CHART and REPORT, so
        // keyword-derived SQL and TABLE are dropped.
        if (executionNeed == ExecutionNeed.NONE) {
            deliverables.retainAll(EnumSet.of(
                    DeliverableType.ANSWER,
                    DeliverableType.CHART,
                    DeliverableType.REPORT));
            return deliverables;
        }

        // A metadata listing such as listing a project's tables is answered as a table, not as SQL
        // or evidence. lowerGoal is already lowercased here.
        if (isMetadataListingGoal(lowerGoal, primary)) {
            deliverables.remove(DeliverableType.SQL);
            deliverables.remove(DeliverableType.EVIDENCE_SET);
            deliverables.add(DeliverableType.TABLE);
            return deliverables;
        }

        // Schema-only SQL keeps a SQL deliverable if a keyword added one, but nothing that needs
        // executed results.
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            deliverables.remove(DeliverableType.TABLE);
            deliverables.remove(DeliverableType.EVIDENCE_SET);
            return deliverables;
        }

        // SQL and TABLE are forced only when execution is required and the goal carries a SQL or
        // data cue. AMBIGUOUS needs, or goals without a cue, keep only what the keywords added.
        boolean executeSqlWithDataCue = executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED
                && hasSqlOrDataCue(lowerGoal);
        if (executeSqlWithDataCue) {
            deliverables.add(DeliverableType.SQL);
            deliverables.add(DeliverableType.TABLE);
        }

        // Switching on an enum requires primary to be non-null here. ANALYZE, COMPARE and
        // RECOMMEND gain evidence only with the execution cue above, while DIAGNOSE and MINE
        // always do.
        switch (primary) {
            case ANALYZE:
            case COMPARE:
            case RECOMMEND:
                if (executeSqlWithDataCue) {
                    deliverables.add(DeliverableType.EVIDENCE_SET);
                }
                break;
            case DIAGNOSE:
                deliverables.add(DeliverableType.ANOMALY_LIST);
                deliverables.add(DeliverableType.EVIDENCE_SET);
                break;
            case MINE:
                deliverables.add(DeliverableType.MINING_FINDINGS);
                deliverables.add(DeliverableType.EVIDENCE_SET);
                break;
            case QUALITY_ASSESS:
                deliverables.add(DeliverableType.QUALITY_SCORECARD);
                break;
            default:
                break;
        }

        return deliverables;
    }

    /**
     * The first matching rule wins: schema-only or ambiguous need, then content production, then
     * deep, then analytical intents. EXPLAIN and COMPARE get LIGHT only when COMPARE is neither
     * deep nor analytical, since those checks come first.
     */
    private ReasoningDepth inferReasoningDepth(IntentResult intent, ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL || executionNeed == ExecutionNeed.AMBIGUOUS) {
            return ReasoningDepth.NONE;
        }

        PrimaryIntent primary = intent.getPrimary();

        if (primary == PrimaryIntent.CONTENT_PRODUCTION) {
            return ReasoningDepth.LIGHT;
        }
        if (primary.requiresDeepReasoning()) {
            return ReasoningDepth.DEEP;
        }
        if (primary.isAnalytical()) {
            return ReasoningDepth.MEDIUM;
        }
        if (primary == PrimaryIntent.EXPLAIN || primary == PrimaryIntent.COMPARE) {
            return ReasoningDepth.LIGHT;
        }

        return ReasoningDepth.NONE;
    }

    /**
     * Strict evidence is reserved for DIAGNOSE and MINE. The analytical group gets BASIC only when
     * some deliverable is evidence-like or a REPORT is requested. No need without executed data
     * can demand evidence.
     */
    private EvidenceRequirement inferEvidenceRequirement(PrimaryIntent primaryIntent,
                                                          java.util.Set<DeliverableType> deliverables,
                                                          ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL || executionNeed == ExecutionNeed.AMBIGUOUS
                || executionNeed == ExecutionNeed.NONE) {
            return EvidenceRequirement.NONE;
        }
        if (primaryIntent == null) {
            return EvidenceRequirement.NONE;
        }

        switch (primaryIntent) {
            case DIAGNOSE:
            case MINE:
                return EvidenceRequirement.STRICT;

            case ANALYZE:
            case COMPARE:
            case RECOMMEND:
            case QUALITY_ASSESS:
                if (deliverables.stream().anyMatch(DeliverableType::isEvidenceLike)
                        || deliverables.contains(DeliverableType.REPORT)) {
                    return EvidenceRequirement.BASIC;
                }
                return EvidenceRequirement.NONE;

            default:
                return EvidenceRequirement.NONE;
        }
    }

    /**
     * Uses the workflow after the knowledge-first and direct-response overrides. Any workflow not
     * listed, such as VISUALIZATION or REPORT_GENERATION, falls back to SCHEMA_FIRST. The
     * MULTI_STEP_ANALYSIS branch requires a non-null context.
     */
    private DataAccessMode inferDataAccessMode(WorkflowType workflow, RoutingContext context) {
        if (workflow == null) {
            return DataAccessMode.SCHEMA_FIRST;
        }

        switch (workflow) {
            case DIRECT_QUERY:
                return DataAccessMode.QUERY_FIRST;
            case SCHEMA_FIRST_QUERY:
                return DataAccessMode.SCHEMA_FIRST;
            case KNOWLEDGE_FIRST_QUERY:
                return DataAccessMode.KNOWLEDGE_FIRST;
            case CONTENT_PRODUCTION:
                return DataAccessMode.NONE;
            case MULTI_STEP_ANALYSIS:
                return context.hasExplicitTableName() ? DataAccessMode.SCHEMA_FIRST : DataAccessMode.HYBRID;
            case DIRECT_RESPONSE:
                return DataAccessMode.NONE;
            default:
                return DataAccessMode.SCHEMA_FIRST;
        }
    }

    /**
     * Plain substring matching on the default-locale lowercase goal. Any goal containing "update",
     * including inside a word such as "updated_at", is marked APPROVAL_REQUIRED.
     */
    private MutationRisk inferMutationRisk(String goal) {
        if (goal == null) {
            return MutationRisk.READ_ONLY;
        }
        String lower = goal.toLowerCase();
        if (lower.contains("修改") || lower.contains("更新") || lower.contains("删除")
                || lower.contains("插入") || lower.contains("update") || lower.contains("delete")
                || lower.contains("insert")) {
            return MutationRisk.APPROVAL_REQUIRED;
        }
        return MutationRisk.READ_ONLY;
    }

    /**
     * Starts from the defaults and overrides only the listed fields, and the first matching rule
     * wins. A VISUALIZE goal whose deliverables are exactly {ANSWER, CHART} gets 8 iterations. If
     * TABLE is added it falls through to the later rules instead.
     */
    private LoopBudget inferLoopBudget(PrimaryIntent primaryIntent,
                                        java.util.Set<DeliverableType> deliverables,
                                        ReasoningDepth reasoningDepth,
                                        ExecutionNeed executionNeed) {
        LoopBudget budget = LoopBudget.defaults();

        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            budget.setMaxIterations(8);
            budget.setStagnationThreshold(1);
            budget.setMaxFinishAttempts(2);
            return budget;
        }

        if (primaryIntent == PrimaryIntent.VISUALIZE
                && deliverables.equals(EnumSet.of(DeliverableType.ANSWER, DeliverableType.CHART))) {
            budget.setMaxIterations(8);
            budget.setStagnationThreshold(1);
            budget.setMaxFinishAttempts(2);
            return budget;
        }

        if (primaryIntent == PrimaryIntent.CONTENT_PRODUCTION) {
            budget.setMaxIterations(24);
            budget.setMaxSameActionRetries(3);
            budget.setMaxFinishAttempts(3);
            budget.setStagnationThreshold(3);
            return budget;
        }

        if (reasoningDepth == ReasoningDepth.DEEP
                || primaryIntent == PrimaryIntent.DIAGNOSE
                || primaryIntent == PrimaryIntent.MINE) {
            budget.setMaxIterations(24);
            budget.setMaxSameActionRetries(3);
            budget.setMaxSameSqlFailures(3);
            budget.setMaxFinishAttempts(4);
            budget.setStagnationThreshold(3);
            return budget;
        }

        if (primaryIntent != null && primaryIntent.isAnalytical()) {
            budget.setMaxIterations(18);
            budget.setMaxFinishAttempts(3);
            budget.setStagnationThreshold(2);
            return budget;
        }

        budget.setMaxIterations(10);
        budget.setStagnationThreshold(1);
        return budget;
    }

    /**
     * True for a bare-answer deliverable set, or when the completion policy already treats an
     * answer as complete.
     */
    private boolean isAllowDirectAnswer(java.util.Set<DeliverableType> deliverables,
                                         CompletionPolicyType completionPolicy) {
        return deliverables.equals(EnumSet.of(DeliverableType.ANSWER))
                || completionPolicy == CompletionPolicyType.ANSWER_COMPLETE;
    }

    /**
     * Schema-only SQL produces no executed results, so only presentation deliverables (REPORT,
     * CHART, SQL) justify a summary there. Otherwise any evidence-style deliverable or analytical
     * intent does.
     */
    private boolean needsStructuredSummary(PrimaryIntent primaryIntent,
                                            java.util.Set<DeliverableType> deliverables,
                                            ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            return deliverables.contains(DeliverableType.REPORT)
                    || deliverables.contains(DeliverableType.CHART)
                    || deliverables.contains(DeliverableType.SQL);
        }
        return deliverables.contains(DeliverableType.REPORT)
                || deliverables.contains(DeliverableType.CHART)
                || deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS)
                || (primaryIntent != null && primaryIntent.isAnalytical());
    }

    /**
     * Schema-only or ambiguous needs never require evidence, whatever the deliverables claim.
     */
    private boolean needsEvidence(java.util.Set<DeliverableType> deliverables,
                                   EvidenceRequirement evidenceRequirement,
                                   ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL || executionNeed == ExecutionNeed.AMBIGUOUS) {
            return false;
        }
        return evidenceRequirement.requiresEvidence()
                || deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS);
    }



    /**
     * Works in three stages: hard exits to NONE, hard rules that decide outright, then a keyword
     * score for schema-only versus execution. The score breaks ties only when some SQL-writing cue
     * is present. All keyword checks run on the lowercased routing instructions.
     */
    private ExecutionNeed inferExecutionNeed(String goal, IntentResult intent,
                                              WorkflowResult workflow, RoutingContext context) {
        final String lowerGoal = com.mivelor.server.agent.core.AgentUtils.routingInstructions(goal).toLowerCase(java.util.Locale.ROOT);

        // External research never needs the warehouse.
        if (intent != null && intent.getPrimary() == PrimaryIntent.EXTERNAL_RESEARCH) {
            return ExecutionNeed.NONE;
        }

        if (intent != null && intent.getPrimary() == PrimaryIntent.CONTENT_PRODUCTION) {
            return ExecutionNeed.NONE;
        }

        // Greeting or capability questions count only when the goal has no SQL or data cue. "hi"
        // alone yields NONE, but "hi" followed by a query on a named table falls through to the
        // later rules.
        boolean conversationalMetaCue = (containsAny(lowerGoal,
                        "你好", "您好",
                        "早上好", "下午好", "晚上好",
                        "支持什么", "支持哪些", "你会什么", "你能做什么", "有哪些能力",
                        "怎么用", "帮助", "介绍一下", "自我介绍", "你是谁")
                || ENGLISH_META_WORD_PATTERN.matcher(lowerGoal).find())
                && !hasSqlOrDataCue(lowerGoal);
        if (conversationalMetaCue) {
            return ExecutionNeed.NONE;
        }

        if (com.mivelor.server.agent.core.AgentUtils.isContentProductionGoal(goal)
                && !com.mivelor.server.agent.core.AgentUtils.hasWarehouseDataCue(goal)) {
            return ExecutionNeed.NONE;
        }

        // Weighted keyword scores, used only when no hard rule below decides first.
        int schemaOnlyScore = 0;
        int executeScore = 0;

        final boolean hasSqlAdviceCue = containsAny(lowerGoal,
                "sql建议", "sql 建议", "生成sql", "生成 sql", "给出sql", "给出 sql",
                "写sql", "写 sql", "关联分析sql", "关联分析的sql",
                "sql 语句", "只要sql", "仅需sql", "只生成sql", "只生成 sql");
        // Overlaps hasSqlAdviceCue on purpose: these phrases also forbid execution, so they can
        // force SCHEMA_ONLY_SQL on their own.
        final boolean hasStrictSqlOnlyCue = containsAny(lowerGoal,
                "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询", "不执行查询",
                "只要sql", "仅需sql", "仅输出sql", "仅输出 sql");
        final boolean hasNegatedExecution = containsAny(lowerGoal, "不需要执行", "无需执行", "不执行查询", "不用执行");
        final boolean hasExplicitSqlExecutionIntent = ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal);
        final boolean hasJoinGuidanceCue = containsAny(lowerGoal,
                "怎么 join", "如何 join", "join key", "join keys", "join顺序", "join 顺序",
                "join order", "join方式", "join 方式", "怎么关联", "如何关联", "关联键", "关联路径");
        // Same as hasExecutionCue except that it lacks the explicit execute-query phrase, which
        // keeps it independent of the negation checks above.
        final boolean hasPositiveExecutionIntent = containsAny(lowerGoal,
                "查询", "统计", "计算", "找出", "比较", "输出分析洞察", "输出洞察", "识别", "筛选",
                "top5", "top 5", "top3", "top 3",
                "跑一下", "跑数", "返回结果", "查询结果", "实际数据", "验证", "证明", "交集");
        final boolean hasExecutionCue = containsAny(lowerGoal,
                "查询", "统计", "计算", "找出", "比较", "输出分析洞察", "输出洞察", "识别", "筛选",
                "top5", "top 5", "top3", "top 3", "执行查询", "跑一下", "跑数", "返回结果",
                "查询结果", "实际数据", "验证", "证明", "交集");
        final boolean hasConstraintCue = hasExecutionConstraintCue(lowerGoal);
        final boolean hasInsightCue = containsAny(lowerGoal,
                "原因", "归因", "洞察", "结论", "优化方向", "建议", "recommend",
                "insight", "conclusion");

        // Checked before the explicit-execution detector. For example, a goal that says to only
        // generate SQL and not run the query has a strict cue and a negation, and with no dates or
        // metrics it returns SCHEMA_ONLY_SQL. Adding a date such as 2025-01 would make it a
        // constraint cue and block this rule.
        if (hasStrictSqlOnlyCue && (hasNegatedExecution || !hasPositiveExecutionIntent) && !hasConstraintCue) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }
        if (hasExplicitSqlExecutionIntent) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }
        // Join guidance alone, with no execution or constraint cue, only needs schema-level SQL.
        if (hasJoinGuidanceCue && !hasExecutionCue && !hasConstraintCue) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }
        // A request for SQL advice stays schema-only unless it also asks for execution,
        // constraints or insights such as causes or conclusions.
        if (hasSqlAdviceCue && !hasExecutionCue && !hasConstraintCue && !hasInsightCue) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        if (containsAny(lowerGoal, "sql建议", "sql 建议", "生成sql", "生成 sql", "给出sql", "给出 sql",
                "写sql", "写 sql", "sql 语句", "关联分析的sql", "输出对应 sql", "输出对应sql")) {
            schemaOnlyScore += 3;
        }
        if (containsAny(lowerGoal, "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询",
                "不执行查询", "只要sql", "仅需sql", "仅输出 sql")) {
            schemaOnlyScore += 5;
        }
        if (containsAny(lowerGoal, "sql方案", "sql 方案")) {
            schemaOnlyScore += 1;
        }

        // Analytic verbs and top-N phrases imply running a query.
        if (containsAny(lowerGoal, "统计", "计算", "找出", "比较", "输出分析洞察", "输出洞察", "识别", "筛选",
                "top5", "top 5", "top3", "top 3")) {
            executeScore += 3;
        }
        // Phrases asking for actual results or verification weigh more than analytic verbs.
        if (containsAny(lowerGoal, "执行查询", "跑一下", "跑数", "返回结果", "查询结果",
                "实际数据", "验证", "证明", "交集")) {
            executeScore += 4;
        }
        // Date prefixes, sort words and metric names suggest a concrete query. The single
        // character "按" matches broadly.
        if (containsAny(lowerGoal, "2024-", "2025-", "2026-", "按", "排序", "降序", "升序", "ctr", "cvr", "cpc", "roi")) {
            executeScore += 1;
        }
        if (context != null && context.hasExplicitTableName()) {
            executeScore += 1;
        }
        if (intent != null && intent.getPrimary() != null && intent.getPrimary().isAnalytical()) {
            executeScore += 1;
        }
        if (workflow != null && workflow.getType() == WorkflowType.MULTI_STEP_ANALYSIS) {
            executeScore += 1;
        }

        // Execution cues combined with constraints or requested insights make running the query
        // much more likely.
        if (hasExecutionCue && (hasConstraintCue || hasInsightCue)) {
            executeScore += 2;
        }

        // RECOMMEND/DIAGNOSE without any execution or constraint cue only needs schema-level SQL.
        if (intent != null
                && (intent.getPrimary() == PrimaryIntent.RECOMMEND
                || intent.getPrimary() == PrimaryIntent.DIAGNOSE)
                && !hasExplicitSqlExecutionIntent
                && !hasPositiveExecutionIntent
                && !hasConstraintCue) {
            log.debug("[RoutingOrchestrator] RECOMMEND/DIAGNOSE without data cue, returning SCHEMA_ONLY_SQL");
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        // With no SQL-writing cue the scores are ignored, and any SQL or data cue, business intent
        // or named table is enough to require execution.
        if (schemaOnlyScore == 0) {
            boolean warehouseCue = hasSqlOrDataCue(lowerGoal)
                    || (context != null && (context.hasBusinessIntent() || context.hasExplicitTableName()));
            return warehouseCue ? ExecutionNeed.EXECUTE_SQL_REQUIRED : ExecutionNeed.NONE;
        }
        // A margin of at least 2 is needed either way. For example, "生成sql统计各渠道ctr" scores
        // schemaOnly 3 and execute 3+1+2=6 before any context or intent points. The difference of
        // 3 returns EXECUTE_SQL_REQUIRED, assuming the detector found no explicit intent earlier.
        if (schemaOnlyScore - executeScore >= 2) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }
        if (executeScore - schemaOnlyScore >= 2) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }
        // A gap of one point or less is left AMBIGUOUS, which later yields no reasoning depth and
        // no evidence requirement.
        return ExecutionNeed.AMBIGUOUS;
    }

    /**
     * Broad by design: single characters such as "表" or "跑" count, and so do execution
     * constraints, warehouse cues from AgentUtils or any extracted structured token. Null or blank
     * input is never a cue.
     */
    private boolean hasSqlOrDataCue(String lowerGoal) {
        if (lowerGoal == null || lowerGoal.isBlank()) {
            return false;
        }
        return containsAny(lowerGoal,
                "sql", "查询", "分析", "统计", "表", "字段", "分区", "数据", "执行", "跑",
                "join", "schema", "maxcompute", "odps")
                || hasExecutionConstraintCue(lowerGoal)
                || com.mivelor.server.agent.core.AgentUtils.hasWarehouseDataCue(lowerGoal)
                || !com.mivelor.server.agent.core.AgentUtils.extractStructuredTokens(lowerGoal).isEmpty();
    }

    /**
     * Dates, sort directions, thresholds and ad metrics mark a query with concrete parameters. The
     * text must already be lowercased for the metric names to match.
     */
    private boolean hasExecutionConstraintCue(String lowerGoal) {
        return containsAny(lowerGoal,
                "2024-", "2025-", "2026-", "排序", "降序", "升序", "阈值",
                "ctr", "cvr", "cpc", "roi");
    }

    /**
     * Case-sensitive substring search, so callers pass lowercased text. Null or blank text, or no
     * keywords, returns false.
     */
    private boolean containsAny(String text, String... keywords) {
        if (text == null || text.isBlank()) {
            return false;
        }
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUERY intents, or a missing intent, qualify. A listing verb and a metadata noun must
     * both appear and no data-intent word may. "show " includes its trailing space, so "shows" or
     * "showcase" do not count. Any sort or "按" wording disqualifies the goal.
     */
    private boolean isMetadataListingGoal(String goal, PrimaryIntent primary) {
        if (goal == null || goal.isBlank()) {
            return false;
        }
        if (primary != null && primary != PrimaryIntent.QUERY) {
            return false;
        }
        String lower = goal.toLowerCase(java.util.Locale.ROOT);
        boolean listingVerb = containsAny(lower,
                "列出", "列举", "显示", "查看", "看一下", "看看", "看下",
                "有哪些", "有什么", "几张表", "几个表", "几个项目", "多少张表", "多少个项目",
                "show ", "show\t", "list ", "list\t");
        boolean metadataNoun = containsAny(lower,
                "表名", "表的名", "表名称", "项目名", "项目列表",
                "字段名", "列名", "分区列表",
                "schema", "table list", "project list", "all tables", "all projects",
                "tables in", "projects in",
                "项目下的表", "项目里的表", "项目下表", "下表的名",
                "可用项目", "可用表", "目录");
        boolean dataIntent = containsAny(lower,
                "具体内容", "实际数据", "明细数据", "记录数", "记录数量",
                "统计", "求和", "求平均", "总数", "汇总", "占比",
                "分布", "按", "排序", "降序", "升序",
                "top5", "top 5", "top3", "top 3",
                "ctr", "cvr", "cpc", "roi");
        return listingVerb && metadataNoun && !dataIntent;
    }

    /**
     * Goals without a chart deliverable still report one chart, so the count is never below 1.
     */
    private int resolveRequiredChartCount(String goal, TaskProfile profile) {
        if (profile == null || !profile.hasDeliverable(DeliverableType.CHART)) {
            return 1;
        }
        return extractRequiredChartCount(goal);
    }

    /**
     * Captures 2 to 9 or 10 only when followed by an optional measure word, an optional "配套" and a
     * chart noun. The lookahead keeps those out of the group. For "12个图" the match starts at "2"
     * and returns 2. A lone 1 never matches.
     */
    private static final java.util.regex.Pattern CHART_COUNT_PATTERN = java.util.regex.Pattern.compile(
            "([2-9]|10)(?=(个|张|幅)?(配套)?(图表|可视化|图))");

    /**
     * Checked only after the digit pattern fails. Two-chart phrases are tried first, so a goal
     * containing both a two-chart and a three-chart phrase yields 2.
     */
    private static final String[] TWO_CHART_WORDS = {"两个图", "2个图", "两张图", "2张图",
            "两幅图", "2幅图", "两个可视化", "2个可视化", "两个配套图表", "2个配套图表", "2个配套"};
    private static final String[] THREE_CHART_WORDS = {"三个图", "3个图", "三张图", "3张图",
            "三个可视化", "3个可视化", "三个配套图表", "3个配套图表"};

    private int extractRequiredChartCount(String goal) {
        if (goal == null || goal.isBlank()) {
            return 1;
        }
        // Whitespace is removed so that spaced forms such as "3 个 图表" still match the pattern and
        // the word lists.
        String normalized = goal.replaceAll("\\s+", "");
        java.util.regex.Matcher digitMatcher = CHART_COUNT_PATTERN.matcher(normalized);
        if (digitMatcher.find()) {
            return Integer.parseInt(digitMatcher.group(1));
        }
        for (String word : TWO_CHART_WORDS) {
            if (normalized.contains(word)) {
                return 2;
            }
        }
        for (String word : THREE_CHART_WORDS) {
            if (normalized.contains(word)) {
                return 3;
            }
        }
        return 1;
    }
}

/*
 * Builds a CompletionContract from a task profile and the execution plan held by the agent
 * context. It first scans the plan for SQL steps, then uses that result to trim required
 * deliverables, evidence and completion policy so the contract never demands query output that the
 * plan does not produce. Allowed capabilities combine workflow defaults with the capability codes
 * mapped from each plan step's tool. The public static helpers check a requested tool or
 * capability against a contract's allowed sets. They normalize tool names through
 * PlanStepSynchronizer first and treat a null or empty allowed set as permitting anything.
 */
package com.mivelor.server.agent.core.contract;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.core.sql.SqlPredicates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 根据 {@link TaskProfile} 构建 {@link CompletionContract}。
 */
@Component
public class CompletionContractBuilder {

    /**
     * 构建完成契约。
     *
     * @param profile 任务画像（为 null 时返回空契约）
     * @param context Agent 上下文（可为 null，用于读取执行计划）
     * @return 构建好的 CompletionContract
     */
    public CompletionContract build(TaskProfile profile, AgentContext context) {
        // A null profile yields a fresh contract with none of the fields below set.
        CompletionContract contract = new CompletionContract();
        if (profile == null) {
            return contract;
        }

        // A null context or a plan without steps makes both plan checks false, so SQL, TABLE and
        // EVIDENCE_SET are filtered out and evidence is forced to NONE.
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        boolean hasSqlGen = planHasSqlGenerationStep(plan);
        boolean hasSqlExec = planHasSqlExecutionStep(plan);
        Set<DeliverableType> filteredDeliverables = filterRequiredDeliverables(
                profile.getDeliverables(), hasSqlGen, hasSqlExec);
        contract.setRequiredDeliverables(filteredDeliverables);

        // evidence requirement alignment: if no SQL query executed, NONE
        EvidenceRequirement effectiveEvidence = hasSqlExec ? profile.getEvidenceRequirement() : EvidenceRequirement.NONE;
        contract.setRequiredEvidence(effectiveEvidence);

        // completion policy alignment: without SQL execution and without an evidence deliverable,
        // fall back to ANSWER_COMPLETE.
        CompletionPolicyType effectivePolicy = profile.getCompletionPolicy();
        // When there is no execution step, filterRequiredDeliverables has already removed
        // EVIDENCE_SET, so the deliverable clause never blocks the downgrade. In effect, any
        // non-null policy other than ANSWER_COMPLETE becomes ANSWER_COMPLETE, for example a
        // non-answer policy on a plan that only lists tables.
        if (!hasSqlExec && (filteredDeliverables == null || !filteredDeliverables.contains(DeliverableType.EVIDENCE_SET))
                && effectivePolicy != null && effectivePolicy != CompletionPolicyType.ANSWER_COMPLETE) {
            effectivePolicy = CompletionPolicyType.ANSWER_COMPLETE;
        }
        // The policy is stored as its enum name string, and a null policy leaves the attribute
        // unset.
        if (effectivePolicy != null) {
            contract.setAttribute("completionPolicy", effectivePolicy.name());
        }
        contract.setPreferredWorkflow(profile.getWorkflow());

        // The tool set returned here is empty, and isToolAllowed treats an empty set as allowing
        // any tool.
        contract.setAllowedTools(resolveAllowedTools(profile, context));
        contract.setAllowedCapabilities(resolveAllowedCapabilities(profile, context));
        // Preconditions are derived from the unfiltered profile deliverables, but the SQL, TABLE
        // and evidence entries are gated on the same plan flags, so they stay consistent with the
        // filtered required set.
        contract.setFinishPreconditions(resolveFinishPreconditions(profile, hasSqlGen, hasSqlExec));
        contract.setStopConditions(resolveStopConditions(profile));
        contract.setOptionalDeliverables(resolveOptionalDeliverables(profile));
        contract.setForbiddenDeliverables(resolveForbiddenDeliverables(profile));

        // Carry profile extensions as attributes
        contract.setAttribute("primaryIntent", profile.getPrimaryIntent() != null
                ? profile.getPrimaryIntent().name() : null);
        // The chart count is copied as is from the profile, without checking it against the
        // filtered deliverables.
        contract.setRequiredChartCount(profile.getRequiredChartCount());

        return contract;
    }

    /**
     * In isToolAllowed, either schema tool matches the other, because both expand to this same
     * pair.
     */
    private static final Set<String> SCHEMA_TOOL_FAMILY =
            Set.of("getMultiTableSchema", "getTableSchema");
    /**
     * Serves as the expansion family for the query, snippet, listTables and cognitive tools, so
     * allowing any one of them admits every name in this set.
     */
    private static final Set<String> QUERY_PREP_AND_EXECUTION_FAMILY =
            Set.of("listTables", "getMultiTableSchema", "getTableSchema",
                    "getTablePartitions", "getTableStatistics",
                    "searchSqlKnowledge",
                    "executeSqlSnippet", "executeQuery");
    /**
     * These codes are granted to every non-null workflow and include both the read-only and the
     * write SQL execution codes.
     */
    private static final Set<String> QUERY_PREP_AND_EXECUTION_CAPABILITIES =
            Set.of(
                    ToolCapability.CATALOG_LIST_TABLES.code(),
                    ToolCapability.SCHEMA_READ.code(),
                    ToolCapability.PARTITION_INSPECT.code(),
                    ToolCapability.SQL_SNIPPET_SEARCH.code(),
                    ToolCapability.SQL_SNIPPET_EXECUTE.code(),
                    ToolCapability.SQL_EXECUTE_READONLY.code(),
                    ToolCapability.SQL_EXECUTE_WRITE.code());

    private Set<String> resolveAllowedTools(TaskProfile profile, AgentContext context) {
        return Set.of();
    }

    static final List<String> SESSION_ARCHIVE_TOOLS = List.of("sessionArchive");

    private void addSessionArchiveTools(Set<String> tools, AgentContext context) {
        tools.addAll(SESSION_ARCHIVE_TOOLS);
    }

    /**
     * The LinkedHashSet keeps insertion order: workflow defaults first, then each step's codes,
     * then RUN_FINISH. For example, a null workflow plus one executeQuery step whose SQL
     * SqlPredicates reads as non-mutating gives [sql.execute.readonly, run.finish].
     */
    private Set<String> resolveAllowedCapabilities(TaskProfile profile, AgentContext context) {
        LinkedHashSet<String> allowedCapabilities = new LinkedHashSet<>();
        addWorkflowDefaultCapabilities(allowedCapabilities, profile.getWorkflow());
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                // Step args are passed through so that each executeQuery step is classified by its
                // own SQL text as read-only or write.
                allowedCapabilities.addAll(resolveCapabilityCodesForTool(step.getTool(), step.getArgs()));
            }
        }
        // Final answer is a run-control capability, not a business execution capability.
        allowedCapabilities.add(ToolCapability.RUN_FINISH.code());
        return allowedCapabilities;
    }

    private void addWorkflowDefaultTools(Set<String> allowedTools, WorkflowType workflow) {
        if (workflow == null) {
            return;
        }
        allowedTools.addAll(QUERY_PREP_AND_EXECUTION_FAMILY);
        allowedTools.add("saveReport");
        allowedTools.add("generateChart");
    }

    /**
     * The workflow value only gates the defaults: every non-null workflow type receives the same
     * capability codes.
     */
    private void addWorkflowDefaultCapabilities(Set<String> allowedCapabilities, WorkflowType workflow) {
        if (workflow == null) {
            return;
        }
        allowedCapabilities.addAll(QUERY_PREP_AND_EXECUTION_CAPABILITIES);
        allowedCapabilities.add(ToolCapability.ARTIFACT_REPORT_WRITE.code());
        allowedCapabilities.add(ToolCapability.ARTIFACT_CHART_WRITE.code());
    }

    /**
     * Blank requests and a null or empty allowed set pass. Otherwise the request passes if its
     * expanded family overlaps the family of any allowed entry. For example, allowed
     * {generateChart} and request executeQuery expand to {generateChart, executeQuery} and the
     * query family, which share executeQuery, so the check returns true.
     */
    public static boolean isToolAllowed(Set<String> allowedTools, String requestedTool) {
        if (requestedTool == null || requestedTool.isBlank()) {
            return true;
        }
        if (allowedTools == null || allowedTools.isEmpty()) {
            return true;
        }
        Set<String> requestedFamily = expandAllowedToolDescriptor(requestedTool);
        for (String allowed : allowedTools) {
            Set<String> allowedFamily = expandAllowedToolDescriptor(allowed);
            if (!Collections.disjoint(allowedFamily, requestedFamily)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tool that maps to no capability code passes, as do blank requests and a null or empty
     * allowed set. For tools that do map, one matching code is enough.
     */
    public static boolean isCapabilityAllowed(Set<String> allowedCapabilities, String requestedTool, Map<String, Object> args) {
        if (requestedTool == null || requestedTool.isBlank()) {
            return true;
        }
        if (allowedCapabilities == null || allowedCapabilities.isEmpty()) {
            return true;
        }
        Set<String> requestedCapabilities = resolveCapabilityCodesForTool(requestedTool, args);
        if (requestedCapabilities.isEmpty()) {
            return true;
        }
        for (String capability : requestedCapabilities) {
            if (allowedCapabilities.contains(capability)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names are matched after normalization, and unmapped names return an empty set, which
     * isCapabilityAllowed then lets through.
     */
    public static Set<String> resolveCapabilityCodesForTool(String tool, Map<String, Object> args) {
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        if (normalized == null || normalized.isBlank()) {
            return Set.of();
        }
        return switch (normalized) {
            case "listTables" -> Set.of(ToolCapability.CATALOG_LIST_TABLES.code());
            case "getMultiTableSchema", "getTableStatistics" -> Set.of(ToolCapability.SCHEMA_READ.code());
            case "getTablePartitions" -> Set.of(ToolCapability.PARTITION_INSPECT.code());
            case "searchSqlKnowledge" -> Set.of(ToolCapability.SQL_SNIPPET_SEARCH.code());
            case "executeSqlSnippet" -> Set.of(ToolCapability.SQL_SNIPPET_EXECUTE.code());
            // A missing SQL argument is passed to SqlPredicates as an empty string, so the result
            // depends on how it classifies "".
            case "executeQuery" -> Set.of(
                    isMutatingSql(extractSql(args))
                            ? ToolCapability.SQL_EXECUTE_WRITE.code()
                            : ToolCapability.SQL_EXECUTE_READONLY.code());
            case "generateChart" -> Set.of(ToolCapability.ARTIFACT_CHART_WRITE.code());
            case "saveReport" -> Set.of(ToolCapability.ARTIFACT_REPORT_WRITE.code());
            case "finish" -> Set.of(ToolCapability.RUN_FINISH.code());
            default -> Set.of();
        };
    }

    /**
     * The "sql" key takes precedence over "query", and non-string values are converted with
     * String.valueOf.
     */
    private static String extractSql(Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return "";
        }
        Object sql = args.get("sql");
        if (sql == null) {
            sql = args.get("query");
        }
        return sql != null ? String.valueOf(sql) : "";
    }

    private static boolean isMutatingSql(String sql) {
        return SqlPredicates.isMutatingSql(sql);
    }

    /**
     * Expansion is asymmetric by design of the returned sets: generateChart also covers
     * executeQuery, while saveReport and finish cover only themselves. Any unrecognized normalized
     * name comes back as a singleton of itself.
     */
    public static Set<String> expandAllowedToolDescriptor(String tool) {
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        if (normalized == null || normalized.isBlank()) {
            return Set.of();
        }
        if (SCHEMA_TOOL_FAMILY.contains(normalized)) {
            return SCHEMA_TOOL_FAMILY;
        }
        if ("executeQuery".equals(normalized)
                || "searchSqlKnowledge".equals(normalized)
                || "executeSqlSnippet".equals(normalized)) {
            return QUERY_PREP_AND_EXECUTION_FAMILY;
        }
        if (PlanStepSynchronizer.isCognitiveToolName(normalized)) {
            return QUERY_PREP_AND_EXECUTION_FAMILY;
        }
        if ("generateChart".equals(normalized)) {
            return Set.of("generateChart", "executeQuery");
        }
        if ("saveReport".equals(normalized)) {
            return Set.of("saveReport");
        }
        if ("finish".equals(normalized)) {
            return Set.of("finish");
        }
        if ("listTables".equals(normalized)) {
            return QUERY_PREP_AND_EXECUTION_FAMILY;
        }
        return Set.of(normalized);
    }

    /**
     * Entries follow a fixed order. For example, deliverables {REPORT, SQL} with an executeQuery
     * step give [reportSaved, sqlReady]; without any SQL step they give [reportSaved]. Null or
     * empty deliverables give only answerReady.
     */
    private List<String> resolveFinishPreconditions(TaskProfile profile,
                                                    boolean hasSqlGen, boolean hasSqlExec) {
        List<String> preconditions = new ArrayList<>();
        Set<DeliverableType> deliverables = profile.getDeliverables();
        if (deliverables == null || deliverables.isEmpty()) {
            preconditions.add("answerReady");
            return preconditions;
        }
        if (deliverables.contains(DeliverableType.ANSWER)) {
            preconditions.add("answerReady");
        }
        if (deliverables.contains(DeliverableType.REPORT)) {
            preconditions.add("reportSaved");
        }
        if (deliverables.contains(DeliverableType.CHART)) {
            preconditions.add("chartReady");
        }
        if (hasSqlExec && (deliverables.contains(DeliverableType.EVIDENCE_SET)
                || profile.getEvidenceRequirement().requiresEvidence())) {
            preconditions.add("evidenceSatisfied");
        }
        if (deliverables.contains(DeliverableType.SQL) && (hasSqlGen || hasSqlExec)) {
            preconditions.add("sqlReady");
        }
        if (deliverables.contains(DeliverableType.TABLE) && hasSqlExec) {
            preconditions.add("tableReady");
        }
        if (deliverables.contains(DeliverableType.MEDIA_ARTIFACT)) {
            preconditions.add("mediaArtifactReady");
        }
        return preconditions;
    }

    /**
     * 过滤 requiredDeliverables：
     * - 始终去掉 QUALITY_SCORECARD/ANOMALY_LIST/MINING_FINDINGS
     * - 无 SQL 执行时，去掉 TABLE/EVIDENCE_SET；若也无 SQL 生成，再去掉 SQL
     */
    private Set<DeliverableType> filterRequiredDeliverables(Set<DeliverableType> deliverables,
                                                             boolean hasSqlGen, boolean hasSqlExec) {
        // Null or empty input is returned as the same reference rather than a copy, so a null
        // deliverable set reaches the contract unchanged.
        if (deliverables == null || deliverables.isEmpty()) {
            return deliverables;
        }
        // The set is copied before removals so the profile's own set is not modified.
        EnumSet<DeliverableType> filtered = EnumSet.copyOf(deliverables);
        filtered.remove(DeliverableType.QUALITY_SCORECARD);
        filtered.remove(DeliverableType.ANOMALY_LIST);
        filtered.remove(DeliverableType.MINING_FINDINGS);
        if (hasSqlExec) {
            return filtered;
        }
        // 无查询执行：去掉 TABLE/EVIDENCE，无 SQL 生成时也去掉 SQL
        if (!hasSqlGen) {
            filtered.remove(DeliverableType.SQL);
        }
        filtered.remove(DeliverableType.TABLE);
        filtered.remove(DeliverableType.EVIDENCE_SET);
        return filtered;
    }

    /**
     * A step counts as SQL execution when its normalized tool is executeQuery or
     * executeSqlSnippet, and null tool names are skipped.
     */
    private boolean planHasSqlExecutionStep(ExecutionPlan plan) {
        return plan != null && plan.getSteps() != null
                && plan.getSteps().stream().anyMatch(s -> {
            String tool = PlanStepSynchronizer.normalizePlanTool(s.getTool());
            if (tool == null) {
                return false;
            }
            return "executeQuery".equals(tool)
                    || "executeSqlSnippet".equals(tool);
        });
    }

    private boolean planHasSqlGenerationStep(ExecutionPlan plan) {
        return plan != null && plan.getSteps() != null
                && plan.getSteps().stream().anyMatch(s -> {
            String tool = PlanStepSynchronizer.normalizePlanTool(s.getTool());
            if (tool == null) {
                return false;
            }
            return "executeQuery".equals(tool)
                    || "executeSqlSnippet".equals(tool);
        });
    }

    /**
     * At most one stop condition is produced, and only when the profile's mutation risk requires
     * approval.
     */
    private List<String> resolveStopConditions(TaskProfile profile) {
        List<String> stopConditions = new ArrayList<>();

        if (profile.getMutationRisk() != null && profile.getMutationRisk().requiresApproval()) {
            stopConditions.add("approvalRequiredBeforeMutation");
        }
        return stopConditions;
    }

    /**
     * QUALITY_ASSESS, DIAGNOSE and MINE each mark REPORT and CHART as optional. For example,
     * DIAGNOSE with required {REPORT} yields optional {CHART}.
     */
    private Set<DeliverableType> resolveOptionalDeliverables(TaskProfile profile) {
        Set<DeliverableType> optional = EnumSet.noneOf(DeliverableType.class);

        // Reports and charts are optional for these intents
        if (profile.getPrimaryIntent() != null) {
            switch (profile.getPrimaryIntent()) {
                case QUALITY_ASSESS -> {
                    optional.add(DeliverableType.REPORT);
                    optional.add(DeliverableType.CHART);
                }
                case DIAGNOSE, MINE -> {
                    optional.add(DeliverableType.REPORT);
                    optional.add(DeliverableType.CHART);
                }
                default -> { }
            }
        }

        // If a deliverable is already required, remove it from optional
        if (profile.getDeliverables() != null) {
            // The subtraction uses the profile's unfiltered deliverables, so an item that was
            // dropped from the required set by filtering is still not listed as optional.
            optional.removeAll(profile.getDeliverables());
        }
        return optional;
    }

    private Set<DeliverableType> resolveForbiddenDeliverables(TaskProfile profile) {
        return EnumSet.noneOf(DeliverableType.class);
    }
}

/*
 * Builds the texts and metadata the agent reports when a run ends, either as a normal completion
 * (buildDeterministicFinishSummary) or as a partial finish forced by a
 * `PartialFinalizationTrigger`. For a partial finish, buildPartialCompletionData asks
 * CompletionGuard for a contract decision and for a guard check on a synthetic finish action. It
 * merges those results with unfinished plan steps into a warning list and a sectioned summary, and
 * appendCompletionMetadata then copies them into a payload map. Both summary builders share
 * collectors that read plan steps and context values from AgentContext and tool observations from
 * the step list. ensureTerminalFinishStepOnContext is the one method here that changes the
 * context: it appends a finish plan step and a matching checklist item.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.SqlActionArgs;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finish 收口 / 总结构建策略类。
 * 封装部分完成收口、确定性总结与完成元数据等产出总结和收口消息的逻辑。
 */
public class FinishSummarizer {
    private static final Logger log = LoggerFactory.getLogger(FinishSummarizer.class);
    /**
     * Value stored under "completionMode" by appendCompletionMetadata; it is the only mode this
     * class writes.
     */
    private static final String COMPLETION_MODE_PARTIAL = "partial";
    /**
     * Machine-readable reason codes returned by PartialFinalizationTrigger.getReason and stored as
     * "finalizationReason" in the completion metadata.
     */
    private static final String FINALIZATION_REASON_MAX_ITERATIONS_FORCED_FINISH = "max_iterations_forced_finish";
    private static final String FINALIZATION_REASON_GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH = "generate_thought_timeout_degraded_finish";

    /**
     * Each trigger carries three strings: the reason code, the first line of the completion
     * warnings, and the heading that opens the forced-finish summary. The overloads without a
     * trigger argument default to MAX_ITERATIONS_FORCED_FINISH.
     */
    public enum PartialFinalizationTrigger {
        MAX_ITERATIONS_FORCED_FINISH(
                FINALIZATION_REASON_MAX_ITERATIONS_FORCED_FINISH,
                "已达到最大迭代上限，系统已按部分完成进行收口。",
                "已达到最大迭代上限，以下为部分完成总结。"
        ),
        GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH(
                FINALIZATION_REASON_GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH,
                "generateThought 多次超时，系统基于已验证结果进行部分完成收口。",
            "generateThought 多次超时，以下为基于已验证结果的部分完成总结。"
        );

        private final String reason;
        /**
         * Always the first entry that buildPartialCompletionData adds to completionWarnings.
         */
        private final String warningHeader;
        /**
         * First line of the text produced by buildForcedFinishSummary, followed by a blank line.
         */
        private final String summaryHeader;

        PartialFinalizationTrigger(String reason, String warningHeader, String summaryHeader) {
            this.reason = reason;
            this.warningHeader = warningHeader;
            this.summaryHeader = summaryHeader;
        }

        public String getReason() { return reason; }
        public String getWarningHeader() { return warningHeader; }
        public String getSummaryHeader() { return summaryHeader; }
    }

    /**
     * Dereferenced unconditionally in buildPartialCompletionData, so that method requires a
     * non-null guard.
     */
    private final CompletionGuard completionGuard;
    private EventEmitterRegistry eventEmitterRegistry;

    public FinishSummarizer(CompletionGuard completionGuard) {
        this.completionGuard = completionGuard;
    }

    public void setEventEmitter(Consumer<Map<String, Object>> emitter) {
        // No-op; use setEventEmitterRegistry instead
    }

    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    /**
     * Immutable result of a partial finish. The constructor turns null lists into empty lists and
     * copies the rest, so later changes to the caller's lists do not show through the getters.
     */
    public static class PartialCompletionData {
        private final String summary;
        private final List<String> completionWarnings;
        private final List<String> missingDeliverables;
        private final List<String> missingEvidence;

        public PartialCompletionData(String summary, List<String> completionWarnings, List<String> missingDeliverables,
                List<String> missingEvidence) {
            this.summary = summary;
            // List.copyOf throws NullPointerException on null elements, so each list passed in
            // must contain no null entries.
            this.completionWarnings = completionWarnings != null ? List.copyOf(completionWarnings) : List.of();
            this.missingDeliverables = missingDeliverables != null ? List.copyOf(missingDeliverables) : List.of();
            this.missingEvidence = missingEvidence != null ? List.copyOf(missingEvidence) : List.of();
        }

        public String getSummary() { return summary; }
        public List<String> getCompletionWarnings() { return completionWarnings; }
        public List<String> getMissingDeliverables() { return missingDeliverables; }
        public List<String> getMissingEvidence() { return missingEvidence; }
    }

    public PartialCompletionData buildPartialCompletionData(String goal, AgentContext context, List<? extends AgentStep> steps) {
        // Same as the four-argument form with the iteration-limit trigger.
        return buildPartialCompletionData(goal, context, steps, PartialFinalizationTrigger.MAX_ITERATIONS_FORCED_FINISH);
    }

    /**
     * The trigger must be non-null because its headers are read unconditionally. The steps list
     * must be non-null because the collectors iterate it directly.
     */
    public PartialCompletionData buildPartialCompletionData(String goal, AgentContext context, List<? extends AgentStep> steps, PartialFinalizationTrigger trigger) {
        // With a null context, the guard receives nulls for the profile, contract and context, and
        // the result is tested for null below.
        CompletionDecision contractDecision = completionGuard.evaluateCompletionContract(
                context != null ? context.getTaskProfile() : null,
                context != null ? context.getCompletionContract() : null,
                context
        );
        // Synthetic finish action, so the guard reports what would still block a finish if the
        // agent tried to finish right now.
        AgentAction finishAction = new AgentAction();
        finishAction.setTool("finish");
        CompletionGuardResult guardResult = completionGuard.runCompletionGuard(context, finishAction);

        // Missing deliverables are reported by enum name, for example "REPORT", in both the
        // warnings and the returned data.
        List<String> missingDeliverables = contractDecision != null && contractDecision.getMissingDeliverables() != null
                ? contractDecision.getMissingDeliverables().stream().map(Enum::name).toList()
                : List.of();
        List<String> missingEvidence = contractDecision != null && contractDecision.getMissingEvidence() != null
                ? contractDecision.getMissingEvidence()
                : List.of();
        List<String> unfinishedPlanSteps = collectUnfinishedPlanSteps(context);
        // Guard items about unfinished plan steps or checklist entries are dropped because
        // unfinished plan steps are already listed separately from the plan itself. Without this
        // filter the same gap would appear twice.
        List<String> pendingItems = guardResult != null && guardResult.incompleteItems != null
                ? guardResult.incompleteItems.stream()
                    .filter(item -> !item.contains("计划步骤未完成"))
                    .filter(item -> !item.contains("Checklist 未完成"))
                    .toList()
                : List.of();

        // Warnings are added in a fixed order: trigger header, missing deliverables, soft-missed
        // deliverables, missing evidence, unfinished plan steps, pending items, then the no-result
        // notice.
        List<String> completionWarnings = new ArrayList<>();
        completionWarnings.add(trigger.getWarningHeader());
        if (!missingDeliverables.isEmpty()) {
            completionWarnings.add("未完成交付物: " + String.join("、", missingDeliverables));
        }
        // 未就绪但已降级放行的软契约项：不阻断 finish，但仍在警告中披露，避免误判为完整完成。
        List<String> softMissed = softMissedDisclosures(context);
        if (!softMissed.isEmpty()) {
            completionWarnings.add("未就绪交付物（已降级放行，未阻断）: " + String.join("、", softMissed));
        }
        if (!missingEvidence.isEmpty()) {
            completionWarnings.add("缺失证据: " + String.join("；", missingEvidence));
        }
        if (!unfinishedPlanSteps.isEmpty()) {
            completionWarnings.add("未完成计划步骤: " + String.join("；", unfinishedPlanSteps));
        }
        if (!pendingItems.isEmpty()) {
            completionWarnings.add("仍存在待处理事项: " + String.join("；", pendingItems));
        }
        // The no-result notice is added only when no step has a successful observation with a
        // non-null result, whatever tool produced it.
        if (!hasMeaningfulSuccessfulResult(steps)) {
            completionWarnings.add("当前未产出有效结果。");
        }

        // The summary receives the same gap lists as the warnings. Soft-missed deliverables appear
        // only in the warnings, and they are not added to the returned missingDeliverables list.
        String summary = buildForcedFinishSummary(goal, context, steps, missingDeliverables, missingEvidence, unfinishedPlanSteps, pendingItems, trigger);
        return new PartialCompletionData(summary, completionWarnings, missingDeliverables, missingEvidence);
    }

    /**
     * 收集契约要求（必需交付物或 finish 前置条件）但尚未就绪的 REPORT / ANSWER 交付物，
     * 每项只出现一次。
     */
    private List<String> softMissedDisclosures(AgentContext context) {
        // Returns "REPORT" and/or "ANSWER", in that order. It returns an empty list when the
        // context or its completion contract is null.
        List<String> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        DeliverableTracker tracker = context.getDeliverableTracker();
        CompletionContract contract = context.getCompletionContract();
        if (contract == null) {
            return out;
        }
        // A missing tracker counts as neither the report being saved nor the answer being ready,
        // so both can be disclosed.
        boolean reportUnsaved = tracker == null || !tracker.isReportSaved();
        boolean answerNotReady = tracker == null || !tracker.isAnswerReady();
        // A null required set skips this check, but the finish preconditions below are still
        // examined.
        Set<DeliverableType> required = contract.getRequiredDeliverables();
        if (required != null) {
            if (required.contains(DeliverableType.REPORT) && reportUnsaved) {
                out.add("REPORT");
            }
            if (required.contains(DeliverableType.ANSWER) && answerNotReady) {
                out.add("ANSWER");
            }
        }
        List<String> preconditions = contract.getFinishPreconditions();
        if (preconditions != null) {
            // The contains checks stop duplicates when a deliverable is both required and named as
            // a precondition. For example, required {REPORT} plus precondition "reportSaved" with
            // an unsaved report yields ["REPORT"] once.
            if (preconditions.contains("reportSaved") && reportUnsaved && !out.contains("REPORT")) {
                out.add("REPORT");
            }
            if (preconditions.contains("answerReady") && answerNotReady && !out.contains("ANSWER")) {
                out.add("ANSWER");
            }
        }
        return out;
    }

    public String buildForcedFinishSummary(
            String goal,
            AgentContext context,
            List<? extends AgentStep> steps,
            List<String> missingDeliverables,
            List<String> missingEvidence,
            List<String> unfinishedPlanSteps,
            List<String> pendingItems
    ) {
        // Same as the eight-argument form with the iteration-limit trigger.
        return buildForcedFinishSummary(goal, context, steps, missingDeliverables, missingEvidence, unfinishedPlanSteps, pendingItems, PartialFinalizationTrigger.MAX_ITERATIONS_FORCED_FINISH);
    }

    /**
     * Produces plain text with a header and five bulleted sections: goal and stage, completed
     * steps, artifacts, key findings, and gaps. The four gap lists are read with isEmpty, so they
     * must be non-null. An empty section gets its fallback line rather than being omitted.
     */
    public String buildForcedFinishSummary(
            String goal,
            AgentContext context,
            List<? extends AgentStep> steps,
            List<String> missingDeliverables,
            List<String> missingEvidence,
            List<String> unfinishedPlanSteps,
            List<String> pendingItems,
            PartialFinalizationTrigger trigger
    ) {
        // All three collectors run before any text is built. Each returns a list, possibly empty,
        // and appendBulletSection substitutes the fallback line for an empty one.
        List<String> completedSteps = collectCompletedPlanStepSummaries(context, steps);
        List<String> artifactLines = collectArtifactLines(context, steps);
        List<String> keyFindings = collectKeyFindingLines(context, steps);

        StringBuilder summary = new StringBuilder();
        summary.append(trigger.getSummaryHeader()).append("\n\n");

        summary.append("任务目标 / 当前阶段\n");
        // The goal argument wins, then the context goal, then a placeholder. Each candidate is
        // trimmed and skipped if blank.
        summary.append("- 任务目标: ")
                .append(firstNonBlank(goal, context != null ? context.getGoal() : null, "未提供任务目标"))
                .append("\n");
        summary.append("- 当前阶段: ").append(describeCurrentStage(unfinishedPlanSteps)).append("\n\n");

        summary.append("已完成的 plan steps 与关键结果\n");
        appendBulletSection(summary, completedSteps, "暂无已确认完成的计划步骤。");
        summary.append("\n");

        summary.append("已产出的交付物与 artifact 路径\n");
        appendBulletSection(summary, artifactLines, "暂无可确认的 report/chart 产物路径。");
        summary.append("\n");

        summary.append("关键发现 / 结论摘要\n");
        appendBulletSection(summary, keyFindings, "未产出有效结果。");
        summary.append("\n");

        summary.append("未完成项 / 缺口说明\n");
        // Gap lines use "、" to join deliverable names and "；" to join the other items, matching
        // the warning list.
        List<String> gaps = new ArrayList<>();
        if (!missingDeliverables.isEmpty()) {
            gaps.add("缺失交付物: " + String.join("、", missingDeliverables));
        }
        if (!missingEvidence.isEmpty()) {
            gaps.add("缺失证据: " + String.join("；", missingEvidence));
        }
        if (!unfinishedPlanSteps.isEmpty()) {
            gaps.add("未完成计划步骤: " + String.join("；", unfinishedPlanSteps));
        }
        if (!pendingItems.isEmpty()) {
            gaps.add("待处理事项: " + String.join("；", pendingItems));
        }
        // The fallback line is printed only when all four gap lists are empty.
        appendBulletSection(summary, gaps, "当前未识别到额外缺口，但仍因迭代预算耗尽提前结束。");

        // The trim removes the trailing newline left by the last bullet.
        return summary.toString().trim();
    }

    /**
     * Summary for a normal completion. It has the same goal, steps, artifacts and findings
     * sections as the forced summary, but no stage or gap section, and its fallback lines describe
     * success.
     */
    public String buildDeterministicFinishSummary(String goal, AgentContext context, List<? extends AgentStep> steps) {
        List<String> completedSteps = collectCompletedPlanStepSummaries(context, steps);
        List<String> artifactLines = collectArtifactLines(context, steps);
        List<String> keyFindings = collectKeyFindingLines(context, steps);

        StringBuilder summary = new StringBuilder();
        summary.append("任务已完成，以下为结果总结。\n\n");

        summary.append("任务目标\n");
        summary.append("- ")
                .append(firstNonBlank(goal, context != null ? context.getGoal() : null, "未提供任务目标"))
                .append("\n\n");

        summary.append("已完成的 plan steps 与关键结果\n");
        appendBulletSection(summary, completedSteps, "系统已完成主要执行步骤。");
        summary.append("\n");

        summary.append("已产出的交付物与 artifact 路径\n");
        appendBulletSection(summary, artifactLines, "本次任务未生成额外 artifact，核心结果已在对话中返回。");
        summary.append("\n");

        summary.append("关键发现 / 结论摘要\n");
        appendBulletSection(summary, keyFindings, "核心结果已生成，请查看上方表格、图表或结果卡片。");

        // When reasoning is active and no "[结论C" tag is in the text yet, one synthetic conclusion
        // line is appended. A synthesis conclusion whose id starts with "C" already produces such
        // a tag through the key findings, so in that case no line is added.
        if (context != null && context.isReasoningActive() && !containsStrictConclusionTag(summary)) {
            summary.append("\n- ").append(buildFallbackStrictConclusionLine(context, keyFindings));
        }

        // Inject verified reasoning conclusions into deterministic finish summary
        if (context != null && context.isReasoningActive()) {
            // The snapshot goes after the findings and the fallback conclusion line. It is empty
            // when there are no supported or refuted hypotheses and no synthesis conclusions.
            String reasoningSnapshot = buildVerifiedReasoningSnapshot(context);
            if (!reasoningSnapshot.isEmpty()) {
                summary.append("\n").append(reasoningSnapshot);
            }
        }

        return summary.toString().trim();
    }

    /**
     * Checks the whole summary built so far, not only the findings section.
     */
    private boolean containsStrictConclusionTag(CharSequence text) {
        return text != null && text.toString().contains("[结论C");
    }

    /**
     * Picks the first finding that is not blank, not the no-result placeholder, and not from the
     * plan, schema or table-listing tools. If none qualifies, a generic sentence is used.
     */
    private String buildFallbackStrictConclusionLine(AgentContext context, List<String> keyFindings) {
        String conclusion = keyFindings != null
                ? keyFindings.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .filter(s -> !s.contains("未产出有效结果"))
                .filter(s -> !s.startsWith("[plan]"))
                .filter(s -> !s.startsWith("[getMultiTableSchema]"))
                .filter(s -> !s.startsWith("[getTableSchema]"))
                .filter(s -> !s.startsWith("[listTables]"))
                .findFirst()
                .orElse(null)
                : null;
        conclusion = firstNonBlank(conclusion, "已基于当前完成的工具结果形成最终总结。");
        // Strips one leading bracket tag and any spaces after it. For example, "[executeQuery]
        // total=42" becomes "total=42", giving "[结论C1] 置信度：中 | 支持证据：E3 | 要点：total=42" when the
        // first evidence id is E3.
        conclusion = conclusion.replaceFirst("^\\[[^\\]]+]\\s*", "");
        conclusion = conclusion.replaceAll("\\s+", " ").trim();
        return "[结论C1] 置信度：中 | 支持证据：" + firstEvidenceId(context) + " | 要点：" + truncateForFinish(conclusion, 120);
    }

    /**
     * Returns the first non-blank "id" found while walking the evidence lists in the map's
     * iteration order. It returns "E1" when the map is null, empty, or has no usable id.
     */
    private String firstEvidenceId(AgentContext context) {
        if (context == null || context.getEvidenceMap() == null || context.getEvidenceMap().isEmpty()) {
            return "E1";
        }
        for (List<Map<String, Object>> evidenceList : context.getEvidenceMap().values()) {
            if (evidenceList == null) {
                continue;
            }
            for (Map<String, Object> evidence : evidenceList) {
                if (evidence == null) {
                    continue;
                }
                Object id = evidence.get("id");
                if (id != null && !String.valueOf(id).isBlank()) {
                    return String.valueOf(id);
                }
            }
        }
        return "E1";
    }

    /**
     * Lists non-finish plan steps whose status is completed or skipped as "[n] description:
     * result", with n counted from 1. For example, a completed third step reads "[3] 查询成本:
     * 返回5行数据". Steps with any other status are left to collectUnfinishedPlanSteps.
     */
    private List<String> collectCompletedPlanStepSummaries(AgentContext context, List<? extends AgentStep> steps) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }
        List<String> summaries = new ArrayList<>();
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int index = 0; index < planSteps.size(); index++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(index);
            String normalizedTool = PlanStepSynchronizer.normalizePlanTool(planStep.getTool());
            if ("finish".equals(normalizedTool)) {
                continue;
            }
            String status = planStep.getStatus();
            if (!isTerminalNonBlockingPlanStatus(status)) {
                continue;
            }
            // Skipped steps get a fixed label. Completed steps use the newest successful tool step
            // linked to the same zero-based plan index, or "已完成" when there is none.
            String suffix = "skipped".equals(status) || "skipped_not_applicable".equals(status)
                    ? "已跳过"
                    : firstNonBlank(findPlanStepResultSummary(index, steps), "已完成");
            summaries.add(String.format("[%d] %s: %s",
                    index + 1,
                    firstNonBlank(planStep.getDescription(), planStep.getId(), "未命名步骤"),
                    suffix));
        }
        return summaries;
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops exact duplicate lines. A report path from
     * savedReportPath and the same path from the tracker therefore collapse into one line only
     * when both carry the same "报告: " label.
     */
    public List<String> collectArtifactLines(AgentContext context, List<? extends AgentStep> steps) {
        LinkedHashSet<String> artifacts = new LinkedHashSet<>();

        // 从 context 的 savedReportPath 与交付物跟踪器收集路径
        if (context != null) {
            if (context.get("savedReportPath") instanceof String savedReportPath && !savedReportPath.isBlank()) {
                // A missing or non-Boolean "savedReportDone" counts as done. Only an explicit
                // false marks the report as partial.
                boolean reportDone = !(context.get("savedReportDone") instanceof Boolean b) || b;
                artifacts.add((reportDone ? "报告: " : "报告(部分，未完成): ") + savedReportPath);
            }
            DeliverableTracker tracker = context.getDeliverableTracker();
            if (tracker != null) {
                if (tracker.getLastReportArtifact() != null && !tracker.getLastReportArtifact().isBlank()) {
                    artifacts.add("报告: " + tracker.getLastReportArtifact());
                }
                if (tracker.getLastChartArtifact() != null && !tracker.getLastChartArtifact().isBlank()) {
                    artifacts.add("图表: " + tracker.getLastChartArtifact());
                }
            }
        }

        // 从 steps fallback 收集路径
        for (AgentStep step : steps) {
            // Only successful steps with a Map result are considered. The steps list itself must
            // be non-null.
            if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            Object result = step.getObservation().getResult();
            if (!(result instanceof Map<?, ?> map)) {
                continue;
            }
            // Path keys are tried in priority order: path, savedPath, outputPath, artifactId. A
            // step with none of them contributes no artifact line.
            String path = firstNonBlank(map.get("path"), map.get("savedPath"), map.get("outputPath"), map.get("artifactId"));
            if (path == null) {
                continue;
            }
            if ("generateChart".equals(tool)) {
                artifacts.add("图表: " + path);
            } else if (isReportTool(tool)) {
                artifacts.add("报告: " + path);
            } else {
                // Other tools are labelled with their own name, or a generic label when the tool
                // is null.
                artifacts.add(firstNonBlank(tool, "产物") + ": " + path);
            }
        }
        return new ArrayList<>(artifacts);
    }

    /**
     * Package-private entry point that exposes the private collector to other classes in this
     * package.
     */
    List<String> collectKeyFindingLinesPublic(AgentContext context, List<? extends AgentStep> steps) {
        return collectKeyFindingLines(context, steps);
    }

    /**
     * Sorts each tool step into evidence lines or gap lines, each line prefixed with "[tool]" and
     * cut to 200 characters. It then adds verified reasoning conclusions and returns evidence
     * first, followed by gaps. The result is never empty.
     */
    private List<String> collectKeyFindingLines(AgentContext context, List<? extends AgentStep> steps) {
        List<String> evidenceLines = new ArrayList<>();
        List<String> gapLines = new ArrayList<>();
        for (AgentStep step : steps) {
            if (step == null || step.getObservation() == null) {
                continue;
            }
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            // Steps without a tool, and the finish step itself, are never findings.
            if ("finish".equals(tool) || tool == null) {
                continue;
            }
            // Branch order matters. SQL steps with rows give data conclusions, failed or zero-row
            // SQL steps give gaps, and other successful steps give their observation summary.
            // Failed steps from non-SQL tools match no branch and add nothing.
            if (step.getObservation().isSuccess() && isSuccessfulDataResult(step)) {
                String conclusion = formatDataConclusion(step);
                if (conclusion != null && !conclusion.isBlank()) {
                    String prefixed = "[" + tool + "] " + truncateForFinish(conclusion, 200);
                    // Exact-match deduplication. A repeated query that yields the same prefixed
                    // line is listed once.
                    if (!evidenceLines.contains(prefixed)) {
                        evidenceLines.add(prefixed);
                    }
                }
            } else if (isFailedOrEmptyResult(step)) {
                String gap = formatGap(step);
                if (gap != null && !gap.isBlank()) {
                    String prefixed = "[" + tool + "] " + truncateForFinish(gap, 200);
                    if (!gapLines.contains(prefixed)) {
                        gapLines.add(prefixed);
                    }
                }
            } else if (step.getObservation().isSuccess()) {
                String stepSummary = summarizeStepObservation(step);
                if (stepSummary != null && !stepSummary.isBlank()) {
                    String prefixed = "[" + tool + "] " + truncateForFinish(stepSummary, 200);
                    if (!evidenceLines.contains(prefixed)) {
                        evidenceLines.add(prefixed);
                    }
                }
            }
            // Scanning stops once evidence and gap lines together reach 12. The check runs after
            // each step, so the total cannot exceed 12 at this point.
            if (evidenceLines.size() + gapLines.size() >= 12) {
                break;
            }
        }
        if (context != null) {
            List<String> reasoningFindings = collectVerifiedReasoningConclusions(context);
            for (String rf : reasoningFindings) {
                // This limit counts evidence lines only. With gap lines present, the combined list
                // can exceed 12 after reasoning findings are added.
                if (!evidenceLines.contains(rf) && evidenceLines.size() < 12) {
                    evidenceLines.add(rf);
                }
            }
        }
        List<String> findings = new ArrayList<>(evidenceLines);
        findings.addAll(gapLines);
        // When no step produced a finding, tracker state supplies a note. A saved report takes
        // precedence over a ready chart.
        if (findings.isEmpty()) {
            DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
            if (tracker != null && tracker.isReportSaved()) {
                findings.add("已完成报告写入，但尚未形成完整最终总结。");
            } else if (tracker != null && tracker.isChartReady()) {
                findings.add("已生成图表产物，但尚未完成最终结论整合。");
            }
        }
        return findings.isEmpty() ? List.of("未产出有效结果。") : findings;
    }

    /**
     * True only for a successful executeQuery or executeSqlSnippet step with a Map result whose
     * rowCount is positive or absent. For example, rowCount 3 or "3" gives true, while 0 or "abc"
     * gives false.
     */
    private boolean isSuccessfulDataResult(AgentStep step) {
        if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
            return false;
        }
        String tool = step.getAction() != null ? step.getAction().getTool() : null;
        if (!"executeQuery".equals(tool) && !"executeSqlSnippet".equals(tool)) {
            return false;
        }
        Object result = step.getObservation().getResult();
        if (!(result instanceof Map<?, ?> map)) {
            return false;
        }
        Object rowCount = map.get("rowCount");
        if (rowCount instanceof Number n) {
            return n.intValue() > 0;
        }
        if (rowCount != null) {
            try {
                return Integer.parseInt(String.valueOf(rowCount)) > 0;
            } catch (NumberFormatException e) {
                return false; // 无法解析为数字时视为无效结果
            }
        }
        return true;
    }

    /**
     * Counterpart of isSuccessfulDataResult for SQL tools: a failed SQL step, or a successful one
     * with a rowCount of 0 or "0". An absent or unparsable rowCount is not treated as empty.
     */
    private boolean isFailedOrEmptyResult(AgentStep step) {
        if (step == null) {
            return false;
        }
        if (step.getObservation() != null && !step.getObservation().isSuccess()) {
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            return "executeQuery".equals(tool) || "executeSqlSnippet".equals(tool);
        }
        if (step.getObservation() != null && step.getObservation().isSuccess()) {
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            if (!"executeQuery".equals(tool) && !"executeSqlSnippet".equals(tool)) {
                return false;
            }
            Object result = step.getObservation().getResult();
            if (!(result instanceof Map<?, ?> map)) {
                return false;
            }
            Object rowCount = map.get("rowCount");
            if (rowCount instanceof Number n) {
                return n.intValue() == 0;
            }
            if (rowCount != null) {
                try {
                    return Integer.parseInt(String.valueOf(rowCount)) == 0;
                } catch (NumberFormatException e) {
                    return false; // 无法解析时不视为空结果
                }
            }
        }
        return false;
    }

    /**
     * Fallback chain: key-value pairs from the first rows, then the formatted summary if it
     * contains a digit, then QueryAnswerSummarizer's aggregate, then a row-count sentence. As a
     * last resort it returns the summary even without digits, which can be null.
     */
    private String formatDataConclusion(AgentStep step) {
        // A non-blank row conclusion wins even if it consists only of the row-count suffix.
        String rowConclusion = extractRowConclusion(step);
        if (rowConclusion != null && !rowConclusion.isBlank()) {
            return rowConclusion;
        }
        String summary = summarizeStepObservation(step);
        if (summary != null && !summary.isBlank() && hasConcreteDataValues(summary)) {
            return summary;
        }
        // 回退到基于 QueryAnswerSummarizer 的数值聚合，再回退为返回行数描述。
        if (step != null && step.getObservation() != null
                && step.getObservation().getResult() instanceof Map<?, ?> map) {
            Object rowsObj = map.get("rows");
            Object rcObj = map.get("rowCount");
            // A rowCount given as a string is ignored here, so such a result skips the "返回N行数据"
            // sentence.
            Integer rc = rcObj instanceof Number n ? n.intValue() : null;
            String sql = map.get("sql") instanceof String s ? s : null;
            if (rowsObj instanceof List<?> rowsList) {
                String agg = QueryAnswerSummarizer.summarize(sql, rowsList, rc);
                if (agg != null) return agg;
            }
            if (rc != null && rc > 0) {
                return "返回" + rc + "行数据";
            }
        }
        return summary;
    }

    /**
     * Uses at most the first three rows, joined with "; ". It appends " 等N行" when a numeric
     * rowCount exceeds the rows shown. For example, five rows and rowCount 5 give "a=1; a=2; a=3
     * 等5行".
     */
    private String extractRowConclusion(AgentStep step) {
        if (step == null || step.getObservation() == null || step.getObservation().getResult() == null) {
            return null;
        }
        Object result = step.getObservation().getResult();
        if (!(result instanceof Map<?, ?> map)) {
            return null;
        }
        Object rowsObj = map.get("rows");
        // Returns null for a missing or empty rows list, which makes formatDataConclusion move to
        // its next fallback.
        if (!(rowsObj instanceof List<?> rows) || rows.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int limit = Math.min(3, rows.size());
        for (int i = 0; i < limit; i++) {
            if (rows.get(i) instanceof Map<?, ?> row) {
                String keyValues = extractKeyValuesFromRow((Map<String, Object>) row);
                if (keyValues != null && !keyValues.isBlank()) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(keyValues);
                }
            }
        }
        Object rowCount = map.get("rowCount");
        if (rowCount instanceof Number n && n.intValue() > limit) {
            sb.append(" 等").append(n.intValue()).append("行");
        }
        return sb.toString();
    }

    /**
     * True when the text contains at least one digit anywhere.
     */
    private boolean hasConcreteDataValues(String summary) {
        if (summary == null || summary.isBlank()) {
            return false;
        }
        return summary.matches(".*\\d+[\\d.,]*.*");
    }

    /**
     * Builds "key=value" pairs joined by ", ", skipping null and blank values and cutting each
     * cell to 80 characters plus "...". Pairs stop being added once the text passes 240
     * characters, so the result can exceed 240 by the last pair.
     */
    private String extractKeyValuesFromRow(Map<String, Object> row) {
        if (row == null || row.isEmpty()) {
            return null;
        }
        final int CELL_LIMIT = 80;
        final int ROW_LIMIT = 240;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            String valStr = String.valueOf(e.getValue());
            if (valStr.isBlank()) {
                continue;
            }
            if (valStr.length() > CELL_LIMIT) {
                valStr = valStr.substring(0, CELL_LIMIT) + "...";
            }
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append("=").append(valStr);
            if (sb.length() > ROW_LIMIT) break;
        }
        return sb.toString();
    }

    /**
     * Gap text is an optional dimension label followed by "query failed" for a failed step, or
     * "query returned no data" otherwise.
     */
    private String formatGap(AgentStep step) {
        if (step == null) {
            return null;
        }
        if (step.getObservation() != null && !step.getObservation().isSuccess()) {
            String contextDesc = resolveStepContextDescription(step);
            return contextDesc + "查询执行失败";
        }
        String contextDesc = resolveStepContextDescription(step);
        return contextDesc + "查询未返回数据";
    }

    /**
     * Derives a dimension label from the action's primary SQL. It returns an empty string when
     * there is no action, no arguments or no SQL.
     */
    private String resolveStepContextDescription(AgentStep step) {
        if (step == null || step.getAction() == null) {
            return "";
        }
        if (step.getAction().getPlanStepIndex() != null) {
        }
        Map<String, Object> args = step.getAction().getArgs();
        if (args != null) {
            String sql = SqlActionArgs.primarySql(args);
            if (sql != null && !sql.isBlank()) {
                return inferDimensionFromSql(sql);
            }
        }
        return "";
    }

    /**
     * Substring tests on the upper-cased SQL, checked in the order shown, and the first group that
     * matches wins. For example, SQL mentioning both OWNER and COST returns the owner label, and
     * "USERS" matches the user group.
     */
    private String inferDimensionFromSql(String sql) {
        String upper = sql.toUpperCase();
        if (upper.contains("TASK_NAME") || upper.contains("TASKS_HISTORY")) {
            return "任务";
        }
        if (upper.contains("OWNER") || upper.contains("RESOURCE")) {
            return "资源Owner";
        }
        if (upper.contains("COST") || upper.contains("QUOTA")) {
            return "成本/配额";
        }
        if (upper.contains("STORAGE") || upper.contains("PARTITION")) {
            return "存储/分区";
        }
        if (upper.contains("USER") || upper.contains("ROLE")) {
            return "用户/角色";
        }
        return "";
    }

    /**
     * Lists non-finish plan steps whose status is not terminal as "[n] description（status）". A
     * blank or null status is shown as "pending".
     */
    private List<String> collectUnfinishedPlanSteps(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }
        List<String> unfinished = new ArrayList<>();
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int index = 0; index < planSteps.size(); index++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(index);
            String normalizedTool = PlanStepSynchronizer.normalizePlanTool(planStep.getTool());
            if ("finish".equals(normalizedTool)) {
                continue;
            }
            String status = firstNonBlank(planStep.getStatus(), "pending");
            if (isTerminalNonBlockingPlanStatus(status)) {
                continue;
            }
            unfinished.add(String.format("[%d] %s（%s）", index + 1,
                    firstNonBlank(planStep.getDescription(), planStep.getId(), "未命名步骤"),
                    status));
        }
        return unfinished;
    }

    /**
     * Collects up to six supported or refuted hypotheses, then synthesis conclusions until the
     * combined count reaches 10. A "synthesis" context value must be a Map whose "conclusions"
     * list holds Maps, otherwise the casts throw ClassCastException.
     */
    private List<String> collectVerifiedReasoningConclusions(AgentContext context) {
        List<String> results = new ArrayList<>();
        if (context == null || !context.isReasoningActive()) {
            return results;
        }
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        if (hypotheses != null && !hypotheses.isEmpty()) {
            for (Map<String, Object> h : hypotheses) {
                String id = String.valueOf(h.getOrDefault("id", "?"));
                String desc = String.valueOf(h.getOrDefault("description", ""));
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                if (!"supported".equals(status) && !"refuted".equals(status)) {
                    continue;
                }
                // Only the two verified statuses reach this line, so anything other than
                // "supported" is labelled refuted. Descriptions are cut to 80 characters.
                String statusLabel = "supported".equals(status) ? "✅支持" : "❌反驳";
                String truncDesc = desc.length() > 80 ? desc.substring(0, 80) + "..." : desc;
                results.add("[假设" + id + "] " + statusLabel + ": " + truncDesc);
                if (results.size() >= 6) {
                    break;
                }
            }
        }
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis != null) {
            Object conclusionsObj = synthesis.get("conclusions");
            if (conclusionsObj instanceof List<?> conclusions) {
                for (Map<String, Object> c : (List<Map<String, Object>>) conclusions) {
                    String id = String.valueOf(c.getOrDefault("id", "?"));
                    String content = String.valueOf(c.getOrDefault("content", ""));
                    // Conclusion text is cut to 120 characters. The "[结论" + id prefix is what
                    // containsStrictConclusionTag looks for.
                    String truncContent = content.length() > 120 ? content.substring(0, 120) + "..." : content;
                    results.add("[结论" + id + "] " + truncContent);
                    if (results.size() >= 10) {
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Like collectVerifiedReasoningConclusions, but keeps hypotheses of every status and labels
     * them supported, refuted, testing, or pending for any other value.
     */
    private List<String> collectReasoningConclusions(AgentContext context) {
        List<String> results = new ArrayList<>();
        if (context == null || !context.isReasoningActive()) {
            return results;
        }
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        if (hypotheses != null && !hypotheses.isEmpty()) {
            for (Map<String, Object> h : hypotheses) {
                String id = String.valueOf(h.getOrDefault("id", "?"));
                String desc = String.valueOf(h.getOrDefault("description", ""));
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                String statusLabel = switch (status) {
                    case "supported" -> "✅支持";
                    case "refuted" -> "❌反驳";
                    case "testing" -> "🔄验证中";
                    default -> "⏳待验证";
                };
                String truncDesc = desc.length() > 80 ? desc.substring(0, 80) + "..." : desc;
                results.add("[假设" + id + "] " + statusLabel + ": " + truncDesc);
                if (results.size() >= 6) {
                    break;
                }
            }
        }
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis != null) {
            Object conclusionsObj = synthesis.get("conclusions");
            if (conclusionsObj instanceof List<?> conclusions) {
                for (Map<String, Object> c : (List<Map<String, Object>>) conclusions) {
                    String id = String.valueOf(c.getOrDefault("id", "?"));
                    String content = String.valueOf(c.getOrDefault("content", ""));
                    String truncContent = content.length() > 120 ? content.substring(0, 120) + "..." : content;
                    results.add("[结论" + id + "] " + truncContent);
                    if (results.size() >= 10) {
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Builds a "verified conclusions" block listing each supported or refuted hypothesis with its
     * evidence, then the synthesis conclusions. Unlike the key-finding collectors it has no count
     * limit, and it truncates descriptions at 100, evidence summaries at 80 and conclusions at 150
     * characters.
     */
    private String buildVerifiedReasoningSnapshot(AgentContext context) {
        if (context == null || !context.isReasoningActive()) {
            return "";
        }
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        // 仅包含已验证的假设（支持/反驳）——截断版本，适合最终摘要。
        List<Map<String, Object>> verifiedHypotheses = new ArrayList<>();
        if (hypotheses != null) {
            for (Map<String, Object> h : hypotheses) {
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                if ("supported".equals(status) || "refuted".equals(status)) {
                    verifiedHypotheses.add(h);
                }
            }
        }
        // Conclusions count only when "conclusions" is a non-empty List. Otherwise, with no
        // verified hypotheses either, the method returns an empty string.
        boolean hasVerifiedConclusions = synthesis != null
                && synthesis.get("conclusions") instanceof List
                && !((List<?>) synthesis.get("conclusions")).isEmpty();
        if (verifiedHypotheses.isEmpty() && !hasVerifiedConclusions) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("已验证结论\n");
        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
        for (Map<String, Object> h : verifiedHypotheses) {
            String id = String.valueOf(h.getOrDefault("id", "?"));
            String desc = String.valueOf(h.getOrDefault("description", ""));
            String status = String.valueOf(h.getOrDefault("status", "proposed"));
            String statusLabel = "supported".equals(status) ? "✅支持" : "❌反驳";
            sb.append("- [").append(id).append("] ").append(statusLabel).append(": ")
                    .append(desc.length() > 100 ? desc.substring(0, 100) + "..." : desc).append("\n");
            // 添加每个假设的证据摘要——截断
            if (evidenceMap != null) {
                // Evidence lists are looked up by the hypothesis id string, so hypotheses with the
                // default id "?" match only an evidence entry keyed "?".
                List<Map<String, Object>> evidence = evidenceMap.get(id);
                if (evidence != null) {
                    for (Map<String, Object> ev : evidence) {
                        String eid = String.valueOf(ev.getOrDefault("id", "?"));
                        String verdict = String.valueOf(ev.getOrDefault("verdict", ""));
                        String evSummary = String.valueOf(ev.getOrDefault("summary", ""));
                        sb.append("  - [").append(eid).append("] ").append(verdict);
                        if (!evSummary.isBlank()) {
                            sb.append(": ").append(evSummary.length() > 80 ? evSummary.substring(0, 80) + "..." : evSummary);
                        }
                        sb.append("\n");
                    }
                }
            }
        }
        if (hasVerifiedConclusions) {
            List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.get("conclusions");
            sb.append("\n综合结论\n");
            for (Map<String, Object> c : conclusions) {
                String id = String.valueOf(c.getOrDefault("id", "?"));
                String content = String.valueOf(c.getOrDefault("content", ""));
                sb.append("- [").append(id).append("] ").append(content.length() > 150 ? content.substring(0, 150) + "..." : content).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Full view of every hypothesis with its raw status and evidence, followed by synthesis
     * conclusions. It returns an empty string when there are neither hypotheses nor a non-empty
     * conclusions list.
     */
    private String buildReasoningSnapshot(AgentContext context) {
        if (context == null || !context.isReasoningActive()) {
            return "";
        }
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if ((hypotheses == null || hypotheses.isEmpty())
                && (synthesis == null || !(synthesis.get("conclusions") instanceof List<?> cl) || cl.isEmpty())) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("假设验证全景\n");
        if (hypotheses != null) {
            for (Map<String, Object> h : hypotheses) {
                String id = String.valueOf(h.getOrDefault("id", "?"));
                String desc = String.valueOf(h.getOrDefault("description", ""));
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                sb.append("- [").append(id).append("] ").append(desc.length() > 100 ? desc.substring(0, 100) + "..." : desc);
                sb.append(" (状态: ").append(status).append(")\n");
                if (evidenceMap != null) {
                    List<Map<String, Object>> evidence = evidenceMap.get(id);
                    if (evidence != null) {
                        for (Map<String, Object> ev : evidence) {
                            String eid = String.valueOf(ev.getOrDefault("id", "?"));
                            String verdict = String.valueOf(ev.getOrDefault("verdict", ""));
                            String evSummary = String.valueOf(ev.getOrDefault("summary", ""));
                            sb.append("  - [").append(eid).append("] ").append(verdict);
                            if (!evSummary.isBlank()) {
                                sb.append(": ").append(evSummary.length() > 80 ? evSummary.substring(0, 80) + "..." : evSummary);
                            }
                            sb.append("\n");
                        }
                    }
                }
            }
        }
        if (synthesis != null && synthesis.get("conclusions") instanceof List<?> conclusions) {
            if (!conclusions.isEmpty()) {
                sb.append("\n综合结论\n");
                for (Map<String, Object> c : (List<Map<String, Object>>) conclusions) {
                    String id = String.valueOf(c.getOrDefault("id", "?"));
                    String content = String.valueOf(c.getOrDefault("content", ""));
                    sb.append("- [").append(id).append("] ").append(content.length() > 150 ? content.substring(0, 150) + "..." : content).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Summary chain for a Map result: ResultFormatter's text, then a report path or chart id
     * sentence for those tools, then generic summary/message/result/finalAnswer keys. A non-Map
     * result is stringified and cut to 160 characters.
     */
    private String summarizeStepObservation(AgentStep step) {
        if (step == null || step.getObservation() == null) {
            return null;
        }
        Object result = step.getObservation().getResult();
        String tool = step.getAction() != null ? step.getAction().getTool() : null;
        if (result instanceof Map<?, ?> map) {
            Map<String, Object> typedResult = (Map<String, Object>) map;
            // A null tool is passed to the formatter as "unknown".
            String summary = ResultFormatter.formatSummary(tool != null ? tool : "unknown", typedResult);
            if (summary != null && !summary.isBlank()) {
                return summary;
            }
            if (isReportTool(tool)) {
                String reportPath = firstNonBlank(typedResult.get("path"), typedResult.get("savedPath"), typedResult.get("artifactId"));
                return reportPath != null ? "已保存到 " + reportPath : "已保存报告";
            }
            if ("generateChart".equals(tool)) {
                String chartId = firstNonBlank(typedResult.get("chartId"), typedResult.get("artifactId"));
                return chartId != null ? "已生成图表 " + chartId : "已生成图表";
            }
            return firstNonBlank(typedResult.get("summary"), typedResult.get("message"), typedResult.get("result"), typedResult.get("finalAnswer"));
        }
        return result != null ? abbreviateForLog(String.valueOf(result)) : null;
    }

    /**
     * Walks from the newest step to the oldest, so the latest successful step tagged with this
     * zero-based plan index supplies the summary. Objects.equals compares the step's boxed index
     * with the autoboxed int.
     */
    private String findPlanStepResultSummary(int planStepIndex, List<? extends AgentStep> steps) {
        for (int index = steps.size() - 1; index >= 0; index--) {
            AgentStep step = steps.get(index);
            if (step == null || step.getAction() == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }
            if (!Objects.equals(step.getAction().getPlanStepIndex(), planStepIndex)) {
                continue;
            }
            String summary = summarizeStepObservation(step);
            if (summary != null) {
                return summary;
            }
        }
        return null;
    }

    /**
     * Counts any successful step with a non-null result, including schema or listing tools. The
     * steps list must be non-null.
     */
    public boolean hasMeaningfulSuccessfulResult(List<? extends AgentStep> steps) {
        return steps.stream().anyMatch(step ->
                step != null
                        && step.getObservation() != null
                        && step.getObservation().isSuccess()
                        && step.getObservation().getResult() != null);
    }

    /**
     * Returns the zero-based index of the first plan step whose normalized tool is finish, or null
     * when there is none or no plan.
     */
    public Integer resolveFinishPlanStepIndex(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int index = 0; index < planSteps.size(); index++) {
            if ("finish".equals(PlanStepSynchronizer.normalizePlanTool(planSteps.get(index).getTool()))) {
                return index;
            }
        }
        return null;
    }

    /**
     * A REPORT deliverable takes precedence over CHART when the profile lists both.
     */
    public String inferFinishStepDescription(AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            return "整理结论并完成任务";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)) {
            return "总结图表结论并完成任务";
        }
        return "完成任务总结";
    }

    /**
     * Whitespace is removed and the text lower-cased before matching. For example, "Finish Task"
     * becomes "finishtask" and matches.
     */
    public boolean isFinishChecklistTitle(String title) {
        if (title == null || title.isBlank()) {
            return false;
        }
        String normalized = title.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        return normalized.contains("finish")
                || normalized.contains("结束任务")
                || normalized.contains("完成任务");
    }

    /**
     * 在执行开始前，追加一个终端 finish 计划步骤（如果尚未存在），
     * 并在 checklist 中同步追加对应项。
     */
    public void ensureTerminalFinishStepOnContext(AgentContext context) {
        // Nothing is added on the simple-query fast path, for an empty plan, or when a finish step
        // already exists.
        if (context == null || Boolean.TRUE.equals(context.get("simpleQueryFastPath"))) {
            return;
        }
        ExecutionPlan plan = context.getPlan();
        if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return;
        }
        boolean hasFinish = plan.getSteps().stream()
                .anyMatch(step -> "finish".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())));
        if (hasFinish) {
            return;
        }
        ExecutionPlan.PlanStep finishStep = new ExecutionPlan.PlanStep();
        // The id is based on the step count. For example, a four-step plan gets "step-5".
        finishStep.setId("step-" + (plan.getSteps().size() + 1));
        finishStep.setTool("finish");
        finishStep.setStatus("pending");
        finishStep.setDescription(inferFinishStepDescription(context));
        // The plan receives a new list with the finish step appended, instead of having the
        // existing list modified.
        List<ExecutionPlan.PlanStep> updatedSteps = new ArrayList<>(plan.getSteps());
        updatedSteps.add(finishStep);
        plan.setSteps(updatedSteps);
        // 同步追加 checklist 项
        Object checklistObj = context.get("checklist");
        if (checklistObj instanceof List<?> checklistList) {
            List<Map<String, Object>> checklist = (List<Map<String, Object>>) checklistList;
            boolean checklistHasFinish = checklist.stream()
                    .anyMatch(item -> "finish".equals(PlanStepSynchronizer.normalizePlanTool(asString(item.get("tool"))))
                            || isFinishChecklistTitle(asString(item.get("title"))));
            if (!checklistHasFinish) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", "checklist-" + (checklist.size() + 1));
                item.put("title", finishStep.getDescription());
                item.put("description", "工具: finish");
                item.put("tool", "finish");
                item.put("stepId", finishStep.getId());
                // Zero-based index of the new finish step, consistent with
                // resolveFinishPlanStepIndex.
                item.put("planStepIndex", updatedSteps.size() - 1);
                item.put("status", "pending");
                checklist.add(item);
            }
        }
        log.info("[FinishSummarizer] Appended terminal finish step before execution");
    }

    public void appendCompletionMetadata(Map<String, Object> target, PartialCompletionData partialCompletionData) {
        // Same as the three-argument form with the iteration-limit trigger.
        appendCompletionMetadata(target, partialCompletionData, PartialFinalizationTrigger.MAX_ITERATIONS_FORCED_FINISH);
    }

    /**
     * Writes all five metadata keys, overwriting existing values. The lists stored are the
     * immutable copies held by PartialCompletionData.
     */
    public void appendCompletionMetadata(Map<String, Object> target, PartialCompletionData partialCompletionData, PartialFinalizationTrigger trigger) {
        if (target == null || partialCompletionData == null) {
            return;
        }
        target.put("completionMode", COMPLETION_MODE_PARTIAL);
        target.put("finalizationReason", trigger.getReason());
        target.put("completionWarnings", partialCompletionData.getCompletionWarnings());
        target.put("missingDeliverables", partialCompletionData.getMissingDeliverables());
        target.put("missingEvidence", partialCompletionData.getMissingEvidence());
    }

    /**
     * Copies only non-null payload values, so target keys already set are kept when the payload
     * lacks them.
     */
    public void copyCompletionMetadataFromPayload(Map<String, Object> target, Map<String, Object> payload) {
        if (target == null || payload == null) {
            return;
        }
        copyIfPresent(target, "completionMode", payload.get("completionMode"));
        copyIfPresent(target, "finalizationReason", payload.get("finalizationReason"));
        copyIfPresent(target, "completionWarnings", payload.get("completionWarnings"));
        copyIfPresent(target, "missingDeliverables", payload.get("missingDeliverables"));
        copyIfPresent(target, "missingEvidence", payload.get("missingEvidence"));
    }

    /**
     * Statuses treated as done for plan accounting. Any other value, including null, counts as
     * unfinished.
     */
    public static boolean isTerminalNonBlockingPlanStatus(String status) {
        return "completed".equals(status)
                || "skipped".equals(status)
                || "skipped_not_applicable".equals(status);
    }

    static boolean isReportTool(String tool) {
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        return "saveReport".equals(normalized);
    }

    /**
     * Drops lines starting with "|", such as table rows, joins the first three remaining lines
     * with spaces, and cuts the result to maxLen plus "...". If every line was a table row, it
     * returns the first maxLen characters of the raw text instead.
     */
    private String truncateForFinish(String text, int maxLen) {
        if (text == null) return "";
        String cleaned = text.lines()
                .filter(l -> !l.trim().startsWith("|"))
                .limit(3)
                .collect(Collectors.joining(" "))
                .trim();
        if (cleaned.length() > maxLen) {
            return cleaned.substring(0, maxLen) + "...";
        }
        return cleaned.isEmpty() ? text.substring(0, Math.min(text.length(), maxLen)) : cleaned;
    }

    private String describeCurrentStage(List<String> unfinishedPlanSteps) {
        if (unfinishedPlanSteps == null || unfinishedPlanSteps.isEmpty()) {
            return "执行收口";
        }
        return "仍有待完成步骤，当前停留在执行收口阶段";
    }

    // ── 通用辅助方法 ──

    private void appendBulletSection(StringBuilder sb, List<String> lines, String fallback) {
        // A null or empty list produces a single bullet holding the fallback text.
        List<String> effectiveLines = lines != null && !lines.isEmpty() ? lines : List.of(fallback);
        for (String line : effectiveLines) {
            sb.append("- ").append(line).append("\n");
        }
    }

    private void copyIfPresent(Map<String, Object> target, String key, Object value) {
        if (target != null && key != null && value != null) {
            target.put(key, value);
        }
    }

    /**
     * Values are stringified with String.valueOf and trimmed, and the first non-blank one is
     * returned already trimmed. It returns null when every value is null or blank.
     */
    private String firstNonBlank(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) {
                String text = String.valueOf(value).trim();
                if (!text.isBlank()) {
                    return text;
                }
            }
        }
        return null;
    }

    private String asString(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Collapses whitespace runs to single spaces and caps the text at 160 characters plus "...".
     */
    private String abbreviateForLog(String text) {
        if (text == null) return "<null>";
        String normalized = text.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 160) return normalized;
        return normalized.substring(0, 160) + "...";
    }
}

/*
 * Decides whether an agent may close a task, either through a `finish` tool call or through
 * end-of-turn text that `evaluateOnEndTurn` wraps as a synthetic finish.
 * `evaluateCompletionPolicy` runs its checks in a fixed order and stops at the first failing
 * layer. The layers are the structured-submission check in `prepareFinalSubmission`, a
 * success-claim versus failed-batch check, the contract check in `evaluateCompletionContract`, the
 * plan/checklist check in `runCompletionGuard`, and an optional LLM critic. State is read from,
 * and written back to, the shared `AgentContext`: plan step statuses, the deliverable tracker,
 * critic counters and keys such as "pendingConfirmationIds", "__lastBatchAllFailed" and
 * "userDeniedConfirmation". The async and critic layers stay off until `configureAsyncRegistry`
 * and `configureCritic` have supplied their collaborators. `isOffPlanBypassEligible` and
 * `isFinishBypassEligible` give cheaper yes/no answers built from the same tests.
 */
package com.mivelor.server.agent.core.completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.plan.AcceptanceCriteriaDefaults;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.core.util.PlanStepUtils;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.ResponseTextCleaner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.Heading;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完成守卫：在 finish 工具调用前强制检查所有 deliverable 是否已交付。
 */
public class CompletionGuard {

    private static final Logger log = LoggerFactory.getLogger(CompletionGuard.class);
    /**
     * Static shared mapper, used only to read the critic's JSON verdict in parseCriticResponse.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * One shared CommonMark parser. It is used both to split finalAnswer into visible blocks and
     * to parse each conclusion's text when anchoring it inside the answer.
     */
    private static final Parser MARKDOWN_PARSER = Parser.builder().build();
    /**
     * Supplies the auto-skip and auto-complete passes that runCompletionGuard runs before it
     * inspects plan steps. It also supplies normalizePlanTool, which every tool-name comparison
     * against "finish" or "plan" goes through.
     */
    private final PlanStepSynchronizer planStepSynchronizer;
    /**
     * Created per guard. It is invoked only when prepareFinalSubmission runs with backfillSignals
     * true: the validate-only path never touches it.
     */
    private final ReasoningSignalBackfillService reasoningSignalBackfillService = new ReasoningSignalBackfillService();
    /**
     * Stays null until configureAsyncRegistry sets it. While null, every async-query wait and
     * unsurfaced-result check in this class is skipped.
     */
    private AsyncQueryRegistry asyncQueryRegistry;
    /**
     * Default await budget in milliseconds. Every wait in this class takes
     * Math.min(asyncAwaitAllMs, 30_000), so the default of 300000 still waits only 30000 ms. A
     * configured smaller value, e.g. 10000, shortens each wait to 10000 ms.
     */
    private long asyncAwaitAllMs = 300_000;
    /**
     * Together with advancedConfig, this must be non-null for shouldPerformCritic to ever return
     * true; leaving either unset switches Layer 4 off.
     */
    private LLMClient criticLlmClient;
    private AgentAdvancedConfig advancedConfig;

    /** 软缺失降级放行的原因前缀。 */
    public static final String SOFT_WAIVER_REASON_PREFIX = "软缺失降级放行: ";

    public CompletionGuard(PlanStepSynchronizer planStepSynchronizer) {
        this.planStepSynchronizer = planStepSynchronizer;
    }

    /**
     * A non-positive timeout leaves the previous await budget in place. The registry itself is
     * always replaced, so passing null turns the async checks off again.
     */
    public void configureAsyncRegistry(AsyncQueryRegistry registry, long awaitAllTimeoutMs) {
        this.asyncQueryRegistry = registry;
        if (awaitAllTimeoutMs > 0) this.asyncAwaitAllMs = awaitAllTimeoutMs;
    }

    /** 注入 Layer 4 Expert Critic 使用的 LLM client 与配置。 */
    public void configureCritic(LLMClient criticLlmClient, AgentAdvancedConfig advancedConfig) {
        this.criticLlmClient = criticLlmClient;
        this.advancedConfig = advancedConfig;
    }

    /** Failure signals required before Layer 4 may evaluate a generic conversation (0 disables). */
    private int criticFailureSignalThreshold = 0;

    /**
     * Negative input clamps to 0, and 0 switches off the failure-signal route into the critic,
     * leaving only the multi_agent deep-research route.
     */
    public void configureCriticFailureSignalThreshold(int criticFailureSignalThreshold) {
        this.criticFailureSignalThreshold = Math.max(0, criticFailureSignalThreshold);
    }

    /**
     * Plan-side terminal statuses used when a checklist item is judged through its paired plan
     * step. "failed" and "running" are not terminal here, so a failed step leaves its checklist
     * item blocking.
     */
    static boolean isTerminalNonBlockingPlanStatus(String status) {
        return "completed".equals(status)
                || "skipped".equals(status)
                || "skipped_not_applicable".equals(status);
    }

    /**
     * Checklist-side terminal statuses. They accept "done", which plan statuses do not use, and
     * they do not accept "skipped_not_applicable", so an off-plan auto-skip only closes a
     * checklist item through its paired plan step.
     */
    static boolean isChecklistTerminalStatus(String status) {
        return "done".equals(status)
                || "completed".equals(status)
                || "skipped".equals(status);
    }

    /** 推理链路是否已停用；无上下文时视为停用。 */
    private boolean isReasoningDisabled(AgentContext context) {
        // Only a Boolean TRUE under "reasoningDisabled" counts as disabled; a String "true" or any
        // other value leaves reasoning enabled and the claim-coverage gate active.
        if (context == null) return true;
        Object disabled = context.get("reasoningDisabled");
        return Boolean.TRUE.equals(disabled);
    }

    /**
     * With no contract, or an empty required set, this returns true, while a missing tracker with
     * a non-empty set returns false. Each required type must satisfy the tracker, and EVIDENCE_SET
     * also needs a positive current evidence count. Example: required {EVIDENCE_SET}, tracker
     * ready, count 0 → false.
     */
    private boolean allRequiredDeliverablesSatisfied(AgentContext context) {
        if (context == null) return false;
        CompletionContract contract = context.getCompletionContract();
        TaskProfile profile = context.getTaskProfile();
        Set<DeliverableType> required = contract != null ? contract.getRequiredDeliverables() : Set.of();
        if (required == null || required.isEmpty()) return true; // 探索性无合同
        DeliverableTracker tracker = context.getDeliverableTracker();
        if (tracker == null) return false;
        for (DeliverableType d : required) {
            if (!tracker.satisfies(d)) return false;
            // EVIDENCE_SET 必须同时有实际证据内容，仅标记 ready 不算满足
            if (d == DeliverableType.EVIDENCE_SET && countEvidenceItems(context, tracker) <= 0) return false;
        }
        return true;
    }

    /**
     * 计划外旁路资格：合同要求的交付物均已达成、claim 覆盖无缺口、无待确认项且非高风险变更，
     * 并且已有非 ANSWER 交付物或已完成的非 finish 计划步骤作为实际工作证明。
     */
    public boolean isOffPlanBypassEligible(AgentContext context) {
        // Pending verified SQL steps that can still run always veto the bypass, before any
        // deliverable check runs.
        if (context == null) return false;
        if (PlanStepUtils.hasRunnablePendingVerifiedSqlSteps(context)) return false;
        CompletionContract contract = context.getCompletionContract();
        Set<DeliverableType> required = contract != null ? contract.getRequiredDeliverables() : null;
        // Unlike allRequiredDeliverablesSatisfied, an absent or empty contract makes this false,
        // because the off-plan path only applies when a contract names something to deliver.
        if (required == null || required.isEmpty()) return false;
        if (!allRequiredDeliverablesSatisfied(context)) return false;
        // 推理链路停用时 conclusions 非必需交付 → 跳过覆盖门禁，避免永久阻断
        if (!isReasoningDisabled(context) && !validateClaimCoverage(context).isEmpty()) return false;
        // 待确认项与高风险变更不可旁路
        Object pendingIds = context.get("pendingConfirmationIds");
        // The pending-confirmation gate only fires when the value is a non-empty List; any other
        // type stored under the key is ignored.
        if (pendingIds instanceof List && !((List<?>) pendingIds).isEmpty()) return false;
        TaskProfile profile = context.getTaskProfile();
        if (profile != null && profile.getMutationRisk() != null
                && profile.getMutationRisk().requiresApproval()) return false;
        // ANSWER 是 finish 本体，不足以证明实际工作；只接受非 ANSWER 交付物或已完成的计划步骤。
        DeliverableTracker tracker = context.getDeliverableTracker();
        {
            // Proof of real work needs one satisfied required deliverable other than ANSWER, or
            // else a completed plan step whose normalized tool is not finish. Example: required
            // {ANSWER, REPORT} with only ANSWER satisfied already fails at the
            // allRequiredDeliverablesSatisfied check above. Required {ANSWER} satisfied plus a
            // completed executeQuery step → true.
            boolean hasProgressEvidence = false;
            if (tracker != null) {
                for (DeliverableType d : required) {
                    if (d == DeliverableType.ANSWER) continue;
                    if (tracker.satisfies(d)) {
                        hasProgressEvidence = true;
                        break;
                    }
                }
            }
            if (!hasProgressEvidence) {
                ExecutionPlan plan = context.getPlan();
                if (plan != null && plan.getSteps() != null) {
                    for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                        // Any completed non-finish tool counts here, including tools outside
                        // CONCRETE_PLAN_TOOLS; this is looser than
                        // hasAnyCompletedConcretePlanStep.
                        if (!"completed".equals(step.getStatus())) continue;
                        String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
                        if (!"finish".equals(tool)) {
                            hasProgressEvidence = true;
                            break;
                        }
                    }
                }
            }
            if (!hasProgressEvidence) return false;
        }
        return true;
    }

    /**
     * finish 门禁旁路资格：claim 覆盖无缺口、无待确认项且非高风险变更时，
     * 若有显式交付物则要求当前 tracker 全部满足；否则要求有具体（执行）工具成功
     * 或已完成的具体计划步骤。
     */
    public boolean isFinishBypassEligible(AgentContext context, List<? extends AgentStep> steps) {
        // The checks run in order: runnable verified SQL steps, claim coverage, then the off-plan
        // shortcut. Confirmations and mutation risk are checked only after that shortcut, and the
        // shortcut applies those same two checks itself.
        if (context == null) {
            return false;
        }
        if (PlanStepUtils.hasRunnablePendingVerifiedSqlSteps(context)) {
            return false;
        }
        // 推理停用时 conclusions 非必需 → 跳过覆盖门禁
        if (!isReasoningDisabled(context) && !validateClaimCoverage(context).isEmpty()) return false;
        // off-plan 路径已覆盖完成度，直接放行
        if (isOffPlanBypassEligible(context)) {
            return true;
        }
        // 待确认项未处理 → 仍要走门禁
        Object pendingIds = context.get("pendingConfirmationIds");
        if (pendingIds instanceof List && !((List<?>) pendingIds).isEmpty()) {
            return false;
        }
        // 高风险变更不可旁路
        TaskProfile profile = context.getTaskProfile();
        if (profile != null && profile.getMutationRisk() != null
                && profile.getMutationRisk().requiresApproval()) {
            return false;
        }
        // 有显式交付物时，完成度必须由当前 tracker 证明。
        Set<DeliverableType> effective = effectiveExplicitDeliverables(context);
        if (!effective.isEmpty()) {
            DeliverableTracker tracker = context.getDeliverableTracker();
            return tracker != null && tracker.satisfies(effective)
                && (!effective.contains(DeliverableType.EVIDENCE_SET)
                    || countEvidenceItems(context, tracker) > 0);
        }
        // 无显式交付物时，仅当出现具体（执行）工具成功或具体计划步骤完成才放行。
        if (hasAnyConcreteToolSuccess(steps)) {
            return true;
        }
        ExecutionPlan plan = context.getPlan();
        return plan != null && hasAnyCompletedConcretePlanStep(plan.getSteps());
    }

    /**
     * 计算显式交付物集合：优先 contract，回退 taskProfile；
     * 都为空返回空集合（探索性无合同）。
     */
    private Set<DeliverableType> effectiveExplicitDeliverables(AgentContext context) {
        // A non-empty contract set wins outright even if the profile lists more types. The profile
        // is consulted only when the contract is null or empty, and the result is Set.of() when
        // both are empty.
        CompletionContract contract = context.getCompletionContract();
        Set<DeliverableType> required = contract != null ? contract.getRequiredDeliverables() : null;
        if (required != null && !required.isEmpty()) {
            return required;
        }
        TaskProfile profile = context.getTaskProfile();
        Set<DeliverableType> profileRequired = profile != null ? profile.getDeliverables() : null;
        return profileRequired != null && !profileRequired.isEmpty() ? profileRequired : Set.of();
    }

    /**
     * 当前 tracker 是否已满足显式交付物集合（含 EVIDENCE_SET 实际证据计数）；
     * 无显式交付物时返回 false。
     */
    public boolean areExplicitDeliverablesSatisfied(AgentContext context) {
        // Same test as the explicit-deliverable branch of isFinishBypassEligible, exposed for
        // callers. An empty explicit set returns false, not true.
        if (context == null) return false;
        Set<DeliverableType> effective = effectiveExplicitDeliverables(context);
        if (effective.isEmpty()) return false;
        DeliverableTracker tracker = context.getDeliverableTracker();
        return tracker != null
                && tracker.satisfies(effective)
                && (!effective.contains(DeliverableType.EVIDENCE_SET)
                    || countEvidenceItems(context, tracker) > 0);
    }

    /**
     * 是否存在成功的非 meta 工具调用（排除 finish 与 plan）。
     */
    private boolean hasAnyConcreteToolSuccess(List<? extends AgentStep> steps) {
        // Steps lacking an action or an observation are skipped, as are unsuccessful observations
        // and tools that normalize to null, finish or plan; the first remaining step returns true.
        if (steps == null || steps.isEmpty()) return false;
        for (AgentStep s : steps) {
            if (s == null || s.getAction() == null || s.getObservation() == null) continue;
            if (!s.getObservation().isSuccess()) continue;
            String tool = PlanStepSynchronizer.normalizePlanTool(s.getAction().getTool());
            if (tool == null || "finish".equals(tool) || "plan".equals(tool)) continue;
            return true;
        }
        return false;
    }

    /**
     * 计划内是否有某具体（执行）步骤已 completed。
     */
    private boolean hasAnyCompletedConcretePlanStep(List<ExecutionPlan.PlanStep> planSteps) {
        // Only completed steps whose normalized tool is one of CONCRETE_PLAN_TOOLS count; skipped
        // or skipped_not_applicable steps never prove work here.
        if (planSteps == null || planSteps.isEmpty()) return false;
        for (ExecutionPlan.PlanStep s : planSteps) {
            if (s == null || !"completed".equals(s.getStatus())) continue;
            String tool = PlanStepSynchronizer.normalizePlanTool(s.getTool());
            if (tool != null && !"finish".equals(tool) && CONCRETE_PLAN_TOOLS.contains(tool)) {
                return true;
            }
        }
        return false;
    }

    /** 计划内「具体（执行）工具」集合。 */
    private static final Set<String> CONCRETE_PLAN_TOOLS = Set.of(
        "executeQuery", "executeSqlSnippet", "saveReport", "generateChart");

    // ===== 完成契约评估 =====

    public CompletionDecision evaluateCompletionPolicy(AgentStep step, AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        CompletionContract contract = context != null ? context.getCompletionContract() : null;
        AgentAction action = step != null ? step.getAction() : null;

        // The structured-submission check runs first, so malformed conclusions or bad resultRefs
        // are reported before any contract or plan gap.
        CompletionDecision submission = prepareFinalSubmission(context, action);
        if (!submission.isPassed()) {
            return submission;
        }
        // answer 声称操作成功，但本轮工具批次全部失败 → 事实矛盾，不得静默收口。
        String answer = finishAnswerText(action);
        // Only a Boolean TRUE flag triggers this. Example: flag true and answer "数据已成功写入" matches
        // the success pattern → fail, even if the contract would pass. finishAnswerText returns ""
        // for a missing answer, so the matcher never sees null.
        if (context != null && Boolean.TRUE.equals(context.get("__lastBatchAllFailed"))
                && SUCCESS_CLAIM_PATTERN.matcher(answer).find()) {
            return CompletionDecision.fail("success_claim_contradicts_tool_failure",
                    "本轮工具执行全部失败，但答复声称操作已完成——请如实报告失败或未验证结果");
        }
        // 如实报告未验证结果时，未产出的完成要求按豁免处理。
        boolean honestPartial = isHonestNonVerificationReport(answer, context);
        CompletionDecision contractDecision = evaluateCompletionContract(profile, contract, context, honestPartial);
        if (!contractDecision.isPassed()) {
            return contractDecision;
        }

        // The legacy guard calls prepareFinalSubmission again internally and can change plan
        // state, e.g. auto-skip, mark steps failed or completed, so it must run before the critic
        // sees the plan.
        CompletionGuardResult legacy = runCompletionGuard(context, step != null ? step.getAction() : null);
        if (!legacy.passed) {
            return CompletionDecision.fail(
                    legacy.reason,
                    legacy.incompleteItems,
                    List.of(),
                    List.of(),
                    "LEGACY_COMPLETION_GUARD_BLOCKED",
                    legacy.suggestedActions
            );
        }

        // Layer 4: Expert Critic — 在所有其他检查通过后，用独立 LLM 角色做深度质量审查
        if (shouldPerformCritic(context, step != null ? step.getAction() : null)) {
            context.incrementCriticInvocationCount();
            CriticResult critic = performCritic(context, step != null ? step.getAction() : null);
            if (!critic.isApproved()) {
                log.info("[CompletionGuard] Layer 4 Expert Critic rejected finish (invocation #{})",
                        context.getCriticInvocationCount());
                return CompletionDecision.fail(
                        "EXPERT_CRITIC_REJECTED",
                        critic.gapsPrompt()
                );
            }
            log.info("[CompletionGuard] Layer 4 Expert Critic approved finish");
        }

        // Returns the contract decision rather than a fresh pass, so a soft-waiver reason set by
        // evaluateCompletionContract survives through a successful finish.
        return contractDecision;
    }

    /**
     * Public overload that always evaluates without the honest-partial relaxation; only the
     * user-denial flag can still trigger waivers.
     */
    public CompletionDecision evaluateCompletionContract(TaskProfile profile,
                                                         CompletionContract contract,
                                                         AgentContext context) {
        return evaluateCompletionContract(profile, contract, context, false);
    }

    private CompletionDecision evaluateCompletionContract(TaskProfile profile,
                                                          CompletionContract contract,
                                                          AgentContext context,
                                                          boolean honestPartial) {
        // Required deliverables, forbidden items, preconditions and evidence all come from the
        // contract. A profile alone therefore leaves every loop empty and ends in a pass.
        if (profile == null && contract == null) {
            return CompletionDecision.pass();
        }

        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        Set<DeliverableType> requiredDeliverables = contract != null
                ? contract.getRequiredDeliverables()
                : Set.of();
        List<String> blockers = new ArrayList<>();
        List<DeliverableType> missingDeliverables = new ArrayList<>();
        List<String> missingEvidence = new ArrayList<>();
        List<DeliverableType> forbiddenDeliverables = new ArrayList<>();

        // 用户拒绝确认或 Agent 如实报告未验证结果：未产出的硬性完成要求被豁免，
        // 合同禁止项仍然生效。
        boolean waiveUnproduced = (context != null && Boolean.TRUE.equals(context.get("userDeniedConfirmation")))
                || honestPartial;
        // Left null when nothing may be waived; every add to it sits behind waiveUnproduced, and
        // the log step below checks for null.
        List<String> waivedByDenial = waiveUnproduced ? new ArrayList<>() : null;

        // 软缺失（ANSWER/REPORT 缺失、answerReady/reportSaved 前置）降级为放行并记录；
        // 其他缺口为硬缺失，阻断 finish。
        List<String> softMisses = new ArrayList<>();

        // Soft misses are tested before waivers, so ANSWER and REPORT never land in the waived
        // list. Example: required {ANSWER, CHART}, neither ready, no waiver → softMisses [ANSWER],
        // blockers ["缺少交付物: CHART"], result fail with CONTRACT_REQUIREMENTS_UNMET.
        for (DeliverableType deliverableType : requiredDeliverables) {
            boolean satisfied = tracker != null
                    && tracker.satisfies(deliverableType)
                    && (deliverableType != DeliverableType.EVIDENCE_SET
                        || countEvidenceItems(context, tracker) > 0);
            if (satisfied) {
                continue;
            }
            if (deliverableType == DeliverableType.ANSWER || deliverableType == DeliverableType.REPORT) {
                softMisses.add(deliverableType.name());
                continue;
            }
            if (waiveUnproduced) {
                waivedByDenial.add(deliverableType.name());
                continue;
            }
            missingDeliverables.add(deliverableType);
            blockers.add("缺少交付物: " + deliverableType.name());
        }

        // 合同禁止的交付物已产出 → 硬拒，不可被豁免。
        if (contract != null && tracker != null && contract.getForbiddenDeliverables() != null) {
            for (DeliverableType forbidden : contract.getForbiddenDeliverables()) {
                if (tracker.satisfies(forbidden)) {
                    forbiddenDeliverables.add(forbidden);
                    blockers.add("出现合同禁止的交付物: " + forbidden.name());
                }
            }
        }

        // Unknown or blank precondition names count as satisfied, see
        // isFinishPreconditionSatisfied. "answerReady" and "reportSaved" become soft misses; the
        // rest block unless waived.
        if (contract != null && contract.getFinishPreconditions() != null) {
            for (String precondition : contract.getFinishPreconditions()) {
                if (!isFinishPreconditionSatisfied(precondition, tracker, context)) {
                    // answerReady/reportSaved 前置缺失归入软缺失降级
                    if ("reportSaved".equals(precondition) || "answerReady".equals(precondition)) {
                        softMisses.add(precondition);
                        continue;
                    }
                    if (waiveUnproduced) {
                        waivedByDenial.add(precondition);
                        continue;
                    }
                    blockers.add("未满足完成前置条件: " + precondition);
                }
            }
        }

        // The evidence requirement uses the same current evidence count as EVIDENCE_SET. A count
        // of 0 blocks with one missingEvidence entry, or is waived as "evidence".
        if (contract != null && contract.getRequiredEvidence() != null
                && contract.getRequiredEvidence().requiresEvidence()) {
            int evidenceCount = countEvidenceItems(context, tracker);
            if (evidenceCount <= 0) {
                if (waiveUnproduced) {
                    waivedByDenial.add("evidence");
                } else {
                    missingEvidence.add("证据要求未满足");
                    blockers.add("尚未形成足够证据");
                }
            }
        }

        // Log only. The message names denial when the userDeniedConfirmation flag is set and
        // honest reporting otherwise, even when both apply.
        if (waivedByDenial != null && !waivedByDenial.isEmpty()) {
            log.info("[CompletionGuard] {} → 豁免未产出的完成要求 {}（正文 / forbidden / pending confirmation 仍值守）",
                    context != null && Boolean.TRUE.equals(context.get("userDeniedConfirmation"))
                            ? "用户拒绝确认" : "如实报告未验证结果",
                    waivedByDenial);
        }

        // On pass, the honest-partial reason takes precedence over the soft-miss list, so a pass
        // carrying soft misses under an honest report only shows the unverified wording.
        if (blockers.isEmpty()) {
            if (honestPartial) {
                return CompletionDecision.pass(
                        SOFT_WAIVER_REASON_PREFIX + "未验证／阶段性结果，不代表完成验收");
            }
            // 软缺失降级放行：记录缺口，不计 fail。
            if (!softMisses.isEmpty()) {
                log.info("[CompletionGuard] 完成合同软缺失降级放行: {}", softMisses);
                return CompletionDecision.pass(
                        SOFT_WAIVER_REASON_PREFIX + String.join(",", softMisses));
            }
            return CompletionDecision.pass();
        }
        // 合同禁止的交付物出现 → 专用 blockCode
        String blockCode = !forbiddenDeliverables.isEmpty()
                ? "CONTRACT_FORBIDDEN_DELIVERABLE"
                : "CONTRACT_REQUIREMENTS_UNMET";
        return CompletionDecision.fail(
                "任务尚未满足完成合同",
                blockers,
                missingDeliverables,
                missingEvidence,
                blockCode,
                buildSuggestionsFromMissingContractItems(missingDeliverables, missingEvidence)
        );
    }

    // ===== Legacy completion guard =====

    public CompletionGuardResult runCompletionGuard(AgentContext context, AgentAction currentAction) {
        // A null context passes immediately. After the submission check the guard runs these in
        // order: async sync, plan auto-fixes, checklist, confirmations, plan steps, acceptance
        // criteria, claim coverage and answer substance. It then joins every gap into one reason.
        if (context == null) {
            return CompletionGuardResult.pass();
        }

        // Same check as the first layer of evaluateCompletionPolicy, repeated so direct callers of
        // this method still enforce it; its blockers become the incomplete items.
        CompletionDecision submission = prepareFinalSubmission(context, currentAction);
        if (!submission.isPassed()) {
            return CompletionGuardResult.fail(
                    submission.getReason(), submission.getBlockers(), submission.getSuggestedActions());
        }
        // The raw tool name is compared here, without normalization, so only an action literally
        // named "finish" activates the finish-specific relaxations below.
        boolean currentIsFinish = currentAction != null && "finish".equals(currentAction.getTool());
        boolean honestPartial = currentIsFinish
                && isHonestNonVerificationReport(finishAnswerText(currentAction), context);

        // ===== 异步查询结果检查 =====
        if (asyncQueryRegistry != null && context.getSessionId() != null) {
            asyncQueryRegistry.syncToPlan(context);
            if (currentIsFinish && asyncQueryRegistry.hasPending(context.getSessionId())) {
                // 机会主义 awaitAll：给仍在运行的异步查询最多 30s 完成窗口，完成后同步回计划。
                List<Map<String, Object>> describe = asyncQueryRegistry.describeSession(context.getSessionId());
                // Only entries whose status is exactly SUBMITTED or RUNNING count as still
                // pending; other statuses reported by describeSession do not trigger a wait.
                long stillPending = describe.stream()
                    .filter(m -> {
                        Object s = m.get("status");
                        return s != null && (s.equals("SUBMITTED") || s.equals("RUNNING"));
                    }).count();
                if (stillPending > 0) {
                    // The wait is capped at 30000 ms. A second syncToPlan after awaitAll pulls in
                    // results that finished during the wait; anything still running stays pending
                    // in the plan and shows up in the loop below.
                    long opportunisticWaitMs = Math.min(asyncAwaitAllMs, 30_000L);
                    log.info("[CompletionGuard] finish 触发但仍有 {} 个异步查询未完成，机会主义 awaitAll(timeoutMs={})",
                        stillPending, opportunisticWaitMs);
                    asyncQueryRegistry.awaitAll(context.getSessionId(), opportunisticWaitMs);
                    asyncQueryRegistry.syncToPlan(context);
                }
            }
        }

        // ===== 自动跳过/完成不再需要的计划步骤 =====
        planStepSynchronizer.autoSkipPendingPartitionStepsIfNotNeeded(context);
        // These synchronizer passes close or skip pending steps before the plan is read below, so
        // steps they settle are not reported as incomplete.
        planStepSynchronizer.autoCompletePendingCognitiveStepsAfterReport(context, "completion_guard");
        planStepSynchronizer.autoCompletePendingCognitiveStepsWhenConcreteStepsFinished(context, "completion_guard");

        // 交付物已经通过计划外路径满足时，把仍 pending 的非 finish 计划步骤标记为不适用。
        ExecutionPlan plan = context.getPlan();
        // Only on a real finish that passes isOffPlanBypassEligible. The inner check repeats the
        // runnable verified SQL test that eligibility already applied.
        if (currentIsFinish && plan != null && plan.getSteps() != null && isOffPlanBypassEligible(context)) {
            // 仍有可执行的已验证 SQL 步骤时不自动跳过
            if (!PlanStepUtils.hasRunnablePendingVerifiedSqlSteps(context)) {
            int autoSkipped = 0;
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                if (!"pending".equals(step.getStatus())) continue;
                String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
                if ("finish".equals(tool)) continue;
                // Every pending step other than finish becomes skipped_not_applicable, which
                // isTerminalNonBlockingPlanStatus accepts, so paired checklist items also stop
                // blocking. An existing skip reason is kept.
                step.setStatus("skipped_not_applicable");
                if (step.getSkipReason() == null) {
                    step.setSkipReason("deliverables_satisfied_via_off_plan_path");
                }
                autoSkipped++;
            }
            if (autoSkipped > 0) {
                log.info("[CompletionGuard] Auto-skipped {} pending plan steps: all required deliverables satisfied via off-plan path", autoSkipped);
            }
            }
        }

        // ===== 检查清单完成度 =====
        List<String> incompleteItems = new ArrayList<>();
        // The checklist must be a List of maps; any other stored type skips this whole section. A
        // missing item status is read as "pending".
        Object checklistObj = context.get("checklist");
        if (checklistObj instanceof List) {
            @SuppressWarnings("unchecked") List<Map<String, Object>> checklist = (List<Map<String, Object>>) checklistObj;
            int total = checklist.size();
            int completed = 0;
            ExecutionPlan guardPlan = context.getPlan();
            List<ExecutionPlan.PlanStep> guardPlanSteps = guardPlan != null ? guardPlan.getSteps() : null;
            for (int idx = 0; idx < checklist.size(); idx++) {
                Map<String, Object> item = checklist.get(idx);
                String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
                if (isChecklistTerminalStatus(status)) {
                    completed++;
                    continue;
                }
                // 跳过当前进行中的 finish 项
                if (currentIsFinish && isCurrentFinishChecklistItem(item, guardPlanSteps, idx)) {
                    completed++;
                    log.debug("[CompletionGuard] Skipping current finish checklist item in guard check");
                    continue;
                }
                boolean planStepDone = false;
                // Checklist items are paired with plan steps by list index. Example: item 2
                // pending with plan step 2 "skipped" → counted completed. With 5 items and 3
                // steps, items 3 and 4 have no pair.
                if (guardPlanSteps != null && idx < guardPlanSteps.size()) {
                    String planStatus = guardPlanSteps.get(idx).getStatus();
                    planStepDone = isTerminalNonBlockingPlanStatus(planStatus);
                }
                // An honest partial report waives every non-terminal checklist item. Otherwise the
                // item is reported by its title, or "未知项" when the title is absent.
                if (planStepDone || honestPartial) {
                    // 配对计划步骤已终态，或如实报告未验证结果：按 completed 计入。
                    completed++;
                    log.debug("[CompletionGuard] Checklist item {} closing check waived (planStepDone={}, honestPartial={}, status={})",
                            idx, planStepDone, honestPartial, status);
                } else {
                    String title = item.get("title") != null ? String.valueOf(item.get("title")) : "未知项";
                    incompleteItems.add("Checklist 未完成: " + title);
                }
            }
            // Integer percentage, e.g. 2 of 3 → 66; the log only fires while some item remains
            // open.
            if (completed < total) {
                log.info("[CompletionGuard] Checklist progress: {}/{} ({}%)", completed, total, total > 0 ? completed * 100 / total : 0);
            }
        }

        // ===== 检查是否有未处理的 pendingConfirmation =====
        Object pendingIds = context.get("pendingConfirmationIds");
        // Each non-empty pending confirmation list adds one incomplete item that states its size.
        if (pendingIds instanceof List && !((List<?>) pendingIds).isEmpty()) {
            incompleteItems.add("有 " + ((List<?>) pendingIds).size() + " 个待确认项未处理");
        }

        // ===== Checklist-Plan 同步校验 =====
        // 收集 checklist 已完成项的 index，用于识别 checklist 已完成但 plan step 仍 pending 的不同步状态
        Set<Integer> completedChecklistIndices = new HashSet<>();
        // Holds only the indices whose own checklist status is terminal. Items counted as done
        // through plan pairing or the finish exemption are not in it, so they cannot trigger the
        // auto-fix below.
        if (checklistObj instanceof List) {
            @SuppressWarnings("unchecked") List<Map<String, Object>> chk = (List<Map<String, Object>>) checklistObj;
            for (int i = 0; i < chk.size(); i++) {
                String s = chk.get(i).get("status") != null ? String.valueOf(chk.get(i).get("status")) : "pending";
                if (isChecklistTerminalStatus(s)) {
                    completedChecklistIndices.add(i);
                }
            }
        }

        // ===== 检查计划步骤是否全部完成 =====
        // - plan step completed → skip
        // - plan step pending + checklist 已完成 → auto-fix plan step 为 completed
        // - plan step pending/running + 无 checklist completed 证据 → 加入 incomplete
        // - plan step running + 超过 5 分钟 → 标记 plan step 为 failed + 报告未完成
        if (plan != null && plan.getSteps() != null) {
            // Steps that are completed, skipped or failed are left alone; only running and pending
            // steps can block. Statuses changed to failed or completed here stay on the shared
            // plan.
            List<ExecutionPlan.PlanStep> planSteps = plan.getSteps();
            for (int idx = 0; idx < planSteps.size(); idx++) {
                ExecutionPlan.PlanStep planStep = planSteps.get(idx);
                String status = planStep.getStatus();
                if ("running".equals(status)) {
                    // 跳过当前进行中的 finish 计划步骤
                    boolean isCurrentRunningFinish = currentIsFinish && "finish".equals(planStep.getTool());
                    if (isCurrentRunningFinish) {
                        log.debug("[CompletionGuard] Skipping current running finish step in guard check");
                        continue;
                    }
                    // 防止长时间卡在 running，超过 5 分钟主动标记为 failed
                    long startedAt = planStep.getStartedAtMs();
                    // startedAt of 0 or less means no start time, so no timeout. Otherwise
                    // 5*60*1000 = 300000 ms: a step started 301000 ms ago is set to failed with an
                    // error message and reported as timed out.
                    if (startedAt > 0 && System.currentTimeMillis() - startedAt > 5 * 60 * 1000L) {
                        planStep.setStatus("failed");
                        planStep.setError("执行超时（5分钟），请检查");
                        log.warn("[CompletionGuard] Plan step '{}' timed out after 5 min, marking as failed", planStep.getDescription());
                        incompleteItems.add("计划步骤执行超时: " + (planStep.getDescription() != null ? planStep.getDescription() : planStep.getId()));
                    } else {
                        incompleteItems.add("计划步骤执行中: " + (planStep.getDescription() != null ? planStep.getDescription() : planStep.getId()));
                    }
                } else if ("pending".equals(status)) {
                    // 跳过当前进行中的 finish 计划步骤（使用规范化工具名）
                    boolean isCurrentPendingFinish = currentIsFinish
                        && "finish".equals(PlanStepSynchronizer.normalizePlanTool(planStep.getTool()));
                    if (isCurrentPendingFinish) {
                        log.debug("[CompletionGuard] Skipping current pending finish step in guard check");
                        continue;
                    }
                    // Honest partial reports leave pending steps untouched and unreported.
                    // Otherwise a done checklist item at the same index promotes the step to
                    // completed, and any remaining step blocks.
                    if (honestPartial) {
                        // 如实报告未验证结果：pending 步骤不阻断
                    } else if (completedChecklistIndices.contains(idx)) {
                        // checklist 已完成但 plan step 还是 pending → auto-fix
                        log.warn("[CompletionGuard] Plan step {} desync: checklist done but plan step is 'pending', auto-fixing to completed", idx);
                        planStep.setStatus("completed");
                    } else {
                        incompleteItems.add("计划步骤未完成: " + (planStep.getDescription() != null ? planStep.getDescription() : planStep.getId()));
                    }
                }
                // completed → skip
            }
        }

        // ===== 计划步骤验收条件检查 =====
        // 已完成步骤声明了验收条件但未达成 → 阻断 finish；如实报告未验证结果时跳过。
        if (plan != null && plan.getSteps() != null && !honestPartial) {
            // Criteria are checked only for completed steps and are judged by
            // AcceptanceCriteriaDefaults from the step's tool and result. Each unmet criterion
            // adds its own item, and this whole check is skipped for honest partial reports.
            for (ExecutionPlan.PlanStep acStep : plan.getSteps()) {
                if (!"completed".equals(acStep.getStatus())) continue;
                if (acStep.getAcceptanceCriteria() == null) continue;
                for (String criterion : acStep.getAcceptanceCriteria()) {
                    if (!AcceptanceCriteriaDefaults.isCriterionMet(
                            acStep.getTool(), criterion, acStep.getResult())) {
                        incompleteItems.add("步骤 " + (acStep.getDescription() != null ? acStep.getDescription() : acStep.getId())
                                + " 的验收条件未满足: " + criterion);
                    }
                }
            }
        }

        // Under an honest partial report the finish text is passed along so claims it disclaims
        // clause by clause drop out of coverage; otherwise an empty text disables disclaimers.
        List<String> coverageGaps = isReasoningDisabled(context)
                ? List.of() : validateClaimCoverage(context, honestPartial ? finishAnswerText(currentAction) : "");
        incompleteItems.addAll(coverageGaps);

        // Even with everything else complete, a finish without any substantive content, as judged
        // by isFinishActionSubstantive, is blocked.
        if (currentIsFinish && !isFinishActionSubstantive(currentAction, context)) {
            incompleteItems.add("finish 未携带实质性回答（finalAnswer / summary / message / thought 均为空），请先给出结论或调用相应工具填充结果");
        }

        if (incompleteItems.isEmpty()) {
            return CompletionGuardResult.pass();
        }

        // Example reason with two items: "还有 2 项未完成：\n- A\n- B\n" followed by the closing
        // instruction line.
        StringBuilder reason = new StringBuilder();
        reason.append("还有 ").append(incompleteItems.size()).append(" 项未完成：\n");
        for (String item : incompleteItems) {
            reason.append("- ").append(item).append("\n");
        }
        reason.append("请先完成以上未完成项，全部完成后再调用 finish。");

        log.info("[CompletionGuard] Blocked: {} incomplete items", incompleteItems.size());
        // Recovery suggestions about evidence links are attached only when claim coverage produced
        // gaps; other failures carry an empty suggestion list.
        return CompletionGuardResult.fail(
                reason.toString(),
                incompleteItems,
                coverageGaps.isEmpty() ? List.of() : evidenceLinkRecoverySuggestions(context)
        );
    }

    /**
     * 判断 checklist item 是否是"当前进行中的 finish 项"。
     * checklist index 与 plan step index 对齐，plan tool 为 finish 时即为当前 finish 项；
     * 否则回退到标题关键词匹配。
     */
    private boolean isCurrentFinishChecklistItem(Map<String, Object> item,
                                                 List<ExecutionPlan.PlanStep> guardPlanSteps,
                                                 int idx) {
        // 方式1：plan step 直接对应且 tool 是 finish
        if (guardPlanSteps != null && idx < guardPlanSteps.size()) {
            // First rule: the plan step at the same index normalizes to finish, which relies on
            // the index pairing used by the checklist loop.
            String planTool = PlanStepSynchronizer.normalizePlanTool(guardPlanSteps.get(idx).getTool());
            if ("finish".equals(planTool)) return true;
        }
        // 方式2：fallback — 标题包含结束/finish关键词
        String title = item != null && item.get("title") != null ? String.valueOf(item.get("title")) : "";
        // Whitespace is removed and the title lowercased before keyword matching, so "Finish Task"
        // becomes "finishtask" and matches.
        String normalizedTitle = title.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        return normalizedTitle.contains("结束任务") || normalizedTitle.contains("finish") || normalizedTitle.contains("完成任务");
    }

    private boolean isFinishPreconditionSatisfied(String precondition,
                                                  DeliverableTracker tracker,
                                                  AgentContext context) {
        // Blank or null names and any name not listed below count as satisfied, so an unrecognized
        // precondition never blocks.
        if (precondition == null || precondition.isBlank()) return true;
        return switch (precondition) {
            case "answerReady" -> (tracker != null && tracker.isAnswerReady());
            case "reportSaved" -> (tracker != null && tracker.isReportSaved());
            // chartReady needs at least requiredChartCount charts, which is never below 1.
            case "chartReady" -> (tracker != null && tracker.getChartItemCount() >= requiredChartCount(context));
            // evidenceSatisfied uses the current evidence count, not a tracker flag, so it can
            // pass even with a null tracker.
            case "evidenceSatisfied" -> countEvidenceItems(context, tracker) > 0;
            case "qualityScorecardReady" -> (tracker != null && tracker.isQualityScorecardReady());
            case "anomalyListReady" -> (tracker != null && tracker.isAnomalyListReady());
            case "miningFindingsReady" -> (tracker != null && tracker.isMiningFindingsReady());
            case "sqlReady" -> (tracker != null && tracker.isSqlReady());
            case "tableReady" -> (tracker != null && tracker.isTableReady());
            case "mediaArtifactReady" -> (tracker != null && tracker.isReady(DeliverableType.MEDIA_ARTIFACT));
            default -> true;
        };
    }

    /**
     * A present contract decides even when its count is 0, because Math.max lifts 0 to 1; the
     * profile count is used only without a contract.
     */
    private int requiredChartCount(AgentContext context) {
        if (context != null && context.getCompletionContract() != null) {
            return Math.max(1, context.getCompletionContract().getRequiredChartCount());
        }
        if (context != null && context.getTaskProfile() != null) {
            return Math.max(1, context.getTaskProfile().getRequiredChartCount());
        }
        return 1;
    }

    /**
     * The count is taken from the context by DeliverableTrackerUpdater.countCurrentEvidenceItems;
     * every evidence check in this class goes through here.
     */
    private int countEvidenceItems(AgentContext context, DeliverableTracker tracker) {
        return DeliverableTrackerUpdater.countCurrentEvidenceItems(context);
    }

    /**
     * 判断 finish 工具调用是否携带了实质性回答。
     * 收集多源候选（如实未验证报告、action.args 规范 key、action.thought、
     * context.deliverableTracker、context.finalAnswer），任一满足即视为有实质内容。
     */
    private boolean isFinishActionSubstantive(AgentAction action, AgentContext context) {
        // Sources are tried in order and the first that qualifies returns true. An honest
        // unverified report counts by itself, before any deliverable or text is checked.
        if (action == null) return false;
        // 1) 如实报告未验证结果本身即是实质回答
        if (isHonestNonVerificationReport(finishAnswerText(action), context)) return true;
        // 2) 当前已有的交付物直接证明本轮具备可返回的内容
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        // A ready answer, saved report, ready table or at least one chart is enough; the finish
        // text is not inspected then.
        if (tracker != null
                && (tracker.isAnswerReady()
                || tracker.isReportSaved()
                || tracker.isTableReady()
                || tracker.getChartItemCount() > 0)) {
            return true;
        }
        // 3) args 规范 key（AnswerTextQuality.CANONICAL_ANSWER_KEYS）：
        //    非空字段值还须不是纯道歉/澄清文本。
        Map<String, Object> args = action.getArgs();
        if (args != null) {
            for (String key : AnswerTextQuality.CANONICAL_ANSWER_KEYS) {
                Object v = args.get(key);
                if (isNonEmptyAnswerValue(v)) {
                    String text = v instanceof CharSequence ? v.toString() : String.valueOf(v);
                    if (!isApologyOrClarificationOnly(text, context)) {
                        return true;
                    }
                }
            }
        }
        // 4) thought（≥10 字）且不是占位符、不是道歉/澄清也算实质内容。
        String thought = action.getThought();
        // The thought needs at least 10 characters after trimming and must not be a placeholder or
        // only an apology or clarification.
        if (thought != null) {
            String trimmed = thought.trim();
            if (trimmed.length() >= 10
                    && !isThoughtPlaceholder(trimmed)
                    && !isApologyOrClarificationOnly(trimmed, context)) {
                return true;
            }
        }
        // 5) context 中已写入的 finalAnswer，同样须过"道歉/澄清"门。
        if (context != null) {
            // Last fallback: a finalAnswer already stored in the context, gated by the same
            // apology and clarification test.
            Object finalAnswer = context.get("finalAnswer");
            if (isNonEmptyAnswerValue(finalAnswer)) {
                String text = finalAnswer instanceof CharSequence
                        ? finalAnswer.toString() : String.valueOf(finalAnswer);
                if (!isApologyOrClarificationOnly(text, context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 答案字段类型感知的非空判定：布尔值不算回答，集合/映射看是否为空，其余看去空白后的文本。
     */
    private static boolean isNonEmptyAnswerValue(Object v) {
        // Examples: Boolean.TRUE → false, empty list → false, "  " → false, 0 → true, because "0"
        // is non-empty text.
        if (v == null) return false;
        if (v instanceof Boolean) return false; // 布尔非回答
        if (v instanceof java.util.Collection<?> c) return !c.isEmpty();
        if (v instanceof java.util.Map<?, ?> m) return !m.isEmpty();
        if (v instanceof CharSequence cs) return !cs.toString().trim().isEmpty();
        // 其它数值/枚举：toString 非空即视为实质
        return !String.valueOf(v).trim().isEmpty();
    }

    /**
     * Called with trimmed text of at least 10 characters. Example: "let me check" (12 characters)
     * is a placeholder; "let me check monthly revenue by region" (38 characters) is not, because
     * of the 30-character limit.
     */
    private static boolean isThoughtPlaceholder(String trimmed) {
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("thinking...") || lower.equals("thinking…")) return true;
        if (lower.equals("思考中...") || lower.equals("思考中…")) return true;
        // 纯点号/省略号/空白
        if (lower.matches("^[.。・\\s]+$")) return true;
        // 纯数字
        if (lower.matches("^[0-9\\s]+$")) return true;
        // 纯空白
        if (lower.matches("^[\\s]+$")) return true;
        // "Let me" / "I will" 开头但长度 < 30（意图占位符）
        if (lower.startsWith("let me ") && lower.length() < 30) return true;
        if (lower.startsWith("i will ") && lower.length() < 30) return true;
        return false;
    }

    /**
     * REPORT and CHART map to specific tool hints; other types get a generic hint. Each missing
     * evidence label becomes "提供 …".
     */
    private List<String> buildSuggestionsFromMissingContractItems(List<DeliverableType> missingDeliverables,
                                                                  List<String> missingEvidence) {
        List<String> suggestions = new ArrayList<>();
        for (DeliverableType type : missingDeliverables) {
            switch (type) {
                case REPORT -> suggestions.add("调用 saveReport 保存分析报告");
                case CHART -> suggestions.add("调用 generateChart 生成可视化图表");
                default -> suggestions.add("完成 " + type.name() + " 相关步骤");
            }
        }
        for (String ev : missingEvidence) {
            suggestions.add("提供 " + ev);
        }
        return suggestions;
    }

    /**
     * Matches keywords in lowercased incomplete items. Each matching item adds its own hint, so
     * several report items add several identical saveReport hints. Only the later profile-based
     * additions avoid duplicates.
     */
    public List<String> getSuggestedActionsForGuardFailure(AgentContext context, CompletionGuardResult guardResult) {
        List<String> suggestions = new ArrayList<>();

        if (guardResult.incompleteItems != null) {
            for (String item : guardResult.incompleteItems) {
                String itemLower = item.toLowerCase();
                if (itemLower.contains("report") || itemLower.contains("报告")) {
                    suggestions.add("调用 saveReport 保存分析报告");
                } else if (itemLower.contains("chart") || itemLower.contains("图表")) {
                    suggestions.add("调用 generateChart 生成可视化图表");
                } else if (itemLower.contains("sql")) {
                    suggestions.add("执行 executeQuery 运行 SQL 查询");
                } else if (itemLower.contains("checklist")) {
                    suggestions.add("完成检查清单中的待办项");
                } else if (itemLower.contains("确认")) {
                    suggestions.add("处理待确认项");
                }
            }
        }

        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // Profile-based hints need both a tracker and a profile. The answer hint is added whenever
        // no answer is ready, whatever the profile lists.
        if (tracker != null && profile != null) {
            if (profile.hasDeliverable(DeliverableType.REPORT) && !tracker.isReportSaved()) {
                if (!suggestions.stream().anyMatch(s -> s.contains("saveReport"))) {
                    suggestions.add("调用 saveReport 保存分析报告");
                }
            }
            if (profile.hasDeliverable(DeliverableType.CHART) && tracker.getChartItemCount() < requiredChartCount(context)) {
                if (!suggestions.stream().anyMatch(s -> s.contains("generateChart"))) {
                    suggestions.add("调用 generateChart 生成可视化图表");
                }
            }
            if (!tracker.isAnswerReady()) {
                suggestions.add("提供明确的回答或结论");
            }
        }

        // Generic fallbacks are added so callers always receive at least two suggestions.
        if (suggestions.isEmpty()) {
            suggestions.add("检查执行计划中是否有未完成的步骤");
            suggestions.add("确认所有要求的交付物已生成");
        }

        return suggestions;
    }

    // 成功声称模式：答复声称操作/写入已完成。
    private static final Pattern SUCCESS_CLAIM_PATTERN = Pattern.compile(
            "已完成|已成功|操作成功|写入成功|successfully|all done",
            Pattern.CASE_INSENSITIVE);

    /**
     * END_TURN 后的完成守卫评估。
     * <p>
     * 把最终文本包装成合成 finish，走统一完成契约评估；短文本在可能时用交付物摘要回补，
     * 纯道歉/澄清、异步结果未回收、与全失败批次矛盾的成功声称以及空文本均被拒绝。
     *
     * @param finalText 模型最终文本答案（可能为空串）
     */
    public CompletionDecision evaluateOnEndTurn(String finalText, AgentContext context) {
        // The original text is kept so withBackfillOverride can tell whether a backfilled summary
        // replaced it.
        String originalFinalText = finalText;
        // 含未验证/成功声称/道歉澄清的文本保持原样，不用交付物摘要回补。
        boolean preserveReport = finalText != null && (
                UNVERIFIED_PATTERN.matcher(finalText).find()
                        || SUCCESS_CLAIM_PATTERN.matcher(finalText).find()
                        || isApologyOrClarificationOnly(finalText, context));
        // 上轮工具全部失败时也不回补，保留失败叙事。
        boolean priorBatchAllFailed = context != null
                && Boolean.TRUE.equals(context.get("__lastBatchAllFailed"));
        // Backfill applies only to text shorter than 20 characters that has no unverified wording,
        // success claim or apology, and only when the last batch did not fully fail. Example: "好的"
        // becomes the deliverable summary, if one can be built.
        if ((finalText == null || finalText.length() < 20)
                && !preserveReport && !priorBatchAllFailed) {
            String synthesized = synthesizeSummaryFromDeliverablesIfPossible(context);
            if (synthesized != null && !synthesized.isBlank()) {
                log.info("[CompletionGuard] evaluateOnEndTurn: short text backfilled ({} chars)",
                        synthesized.length());
                finalText = synthesized;
            }
        }
        // Map.of rejects null values, hence the "" substitute. The _synthetic and _via markers let
        // later code tell this finish apart from a model-issued one.
        AgentAction syntheticFinish = new AgentAction("finish", new HashMap<>(
                Map.of("finalAnswer", finalText != null ? finalText : "",
                       "_synthetic", Boolean.TRUE,
                       "_via", "end_turn")));
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // Apology or clarification-only text is rejected at once, unless it is also an honest
        // unverified report, in which case it continues to the contract checks.
        boolean apologyOnly = isApologyOrClarificationOnly(finalText, context)
                && !isHonestNonVerificationReport(finalText, context);
        if (apologyOnly) {
            log.info("[CompletionGuard] evaluateOnEndTurn: apology/clarification-only text rejected immediately (length={})",
                    finalText != null ? finalText.length() : 0);
            return CompletionDecision.fail("end_turn_apology_or_clarification_only",
                    "END_TURN 文本仅包含道歉或澄清请求，未提供有效答案——不应终止 loop");
        }
        // Unlike runCompletionGuard, this waits on unsurfaced results rather than pending ones. It
        // fails if any are still unsurfaced after the wait of at most 30000 ms, so the next turn
        // can see the real result.
        if (asyncQueryRegistry != null && context.getSessionId() != null
                && asyncQueryRegistry.hasUnsurfaced(context.getSessionId())) {
            long waitMs = Math.min(asyncAwaitAllMs, 30_000L);
            log.info("[CompletionGuard] evaluateOnEndTurn: 异步查询结果未回喂,await({}ms) 后阻止提前收尾",
                    waitMs);
            asyncQueryRegistry.awaitAll(context.getSessionId(), waitMs);
            asyncQueryRegistry.syncToPlan(context);
            if (asyncQueryRegistry.hasUnsurfaced(context.getSessionId())) {
                return CompletionDecision.fail("async_query_result_pending",
                        "存在异步查询结果尚未回收:请勿结束,下一轮会收到该查询的真实结果,请基于结果继续作答。");
            }
        }
        // Duplicates the contradiction check inside evaluateCompletionPolicy, so the END_TURN
        // message can use its own wording; the policy would reach the same fail code.
        if (context != null && Boolean.TRUE.equals(context.get("__lastBatchAllFailed")) && finalText != null
                && SUCCESS_CLAIM_PATTERN.matcher(finalText).find()) {
            log.warn("[CompletionGuard] evaluateOnEndTurn: success claim contradicts all-failed tool batch");
            return CompletionDecision.fail("success_claim_contradicts_tool_failure",
                    "本轮工具执行全部失败，但答复声称操作已完成——不得静默假成功收尾");
        }
        // Marking ANSWER, and where needed EVIDENCE_SET, ready before evaluating the policy lets
        // the contract check see this text as the answer deliverable. These tracker changes remain
        // even if the policy then fails.
        if (finalText != null && !finalText.isBlank()) {
            boolean substantive = isFinishActionSubstantive(syntheticFinish, context);
            if (tracker != null && substantive) {
                if (!tracker.isAnswerReady()) {
                    tracker.markAnswerReady("end_turn");
                    log.info("[CompletionGuard] evaluateOnEndTurn: marked ANSWER ready (length={})",
                            finalText != null ? finalText.length() : 0);
                }
                // EVIDENCE_SET is marked only when the profile asks for it and the current
                // evidence count is positive, recording that count.
                if (profile != null && profile.hasDeliverable(DeliverableType.EVIDENCE_SET)
                        && !tracker.isEvidenceSetReady()) {
                    int evidence = countEvidenceItems(context, tracker);
                    if (evidence > 0) {
                        tracker.markEvidenceSetReady("end_turn", evidence, null);
                    }
                }
            } else if (tracker != null) {
                log.info("[CompletionGuard] evaluateOnEndTurn: skipped ANSWER mark "
                                + "(substantive={}, apologyOrClarification={}, length={})",
                        isFinishActionSubstantive(syntheticFinish, context),
                        isApologyOrClarificationOnly(finalText, context),
                        finalText != null ? finalText.length() : 0);
            }
            // Iteration 0 marks a step that did not come from the loop; only its action is read by
            // the policy.
            AgentStep step = new AgentStep();
            step.setAction(syntheticFinish);
            step.setIteration(0);
            log.info("[CompletionGuard] evaluateOnEndTurn: synthetic finish, finalText.length={}",
                    finalText != null ? finalText.length() : 0);
            // 只有评估通过后才用回补文本覆盖最终答复。
            CompletionDecision decision = evaluateCompletionPolicy(step, context);
            // Blank text that backfill could not fill falls through to the empty-content failure
            // below.
            return withBackfillOverride(decision, finalText, originalFinalText);
        }
        log.warn("[CompletionGuard] evaluateOnEndTurn: empty END_TURN content rejected (no text, no deliverable backfill)");
        return CompletionDecision.fail("end_turn_empty_content",
                "模型返回了空答复（可能仅有思维链，未产出正文）——不应终止 loop");
    }

    /**
     * A failed or null decision is returned unchanged. A passed one gets the backfilled text as
     * its override only when backfill actually changed the text.
     */
    private CompletionDecision withBackfillOverride(CompletionDecision decision, String effectiveText, String originalText) {
        if (decision == null || !decision.isPassed()) {
            return decision;
        }
        boolean backfilled = effectiveText != null && !effectiveText.equals(originalText);
        return backfilled ? decision.withOverrideFinalText(effectiveText) : decision;
    }

    /**
     * 由已产出的交付物合成摘要正文，委托 DeliverableTracker.synthesizeSummary。
     */
    private String synthesizeSummaryFromDeliverablesIfPossible(AgentContext context) {
        // A null context passes a null tracker and a null locale to
        // DeliverableTracker.synthesizeSummary.
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        return DeliverableTracker.synthesizeSummary(tracker,
                context != null ? context.getInputLocale() : null);
    }

    /**
     * 判断文本是否只是"道歉/澄清/无法回答"，委托 {@link AnswerTextQuality}。
     */
    private boolean isApologyOrClarificationOnly(String text, AgentContext context) {
        return AnswerTextQuality.isApologyOrClarificationOnly(text, context);
    }

    /**
     * 文本是否含有意义的实质答案信号，委托 {@link AnswerTextQuality}。
     */
    private boolean hasSubstantiveAnswerSignal(String trimmed, String lowered, AgentContext context) {
        return AnswerTextQuality.hasSubstantiveAnswerSignal(trimmed, context);
    }

    /** 对所有产生正向断言的结论进行结构性追因：显式证据标签必须指向当前账本。 */
    private List<String> validateClaimCoverage(AgentContext context) {
        // No disclaimer text: every hypothesis and conclusion that is current and not unverified
        // must be covered.
        return validateClaimCoverage(context, "");
    }

    /**
     * Returns human-readable gaps; an empty list means covered. Coverage links the current
     * hypotheses and synthesis conclusions to complete, current tool receipts in the evidence map.
     */
    private List<String> validateClaimCoverage(AgentContext context, String nonVerificationReport) {
        TaskProfile profile = context.getTaskProfile();
        CompletionContract contract = context.getCompletionContract();
        boolean evidenceRequired = contract != null
                && (contract.requiresDeliverable(DeliverableType.EVIDENCE_SET)
                        || contract.getRequiredEvidence() != null
                                && contract.getRequiredEvidence().requiresEvidence());
        // Coverage is skipped when evidence is neither required by contract nor in play through
        // usesQueryEvidence. It is also skipped when evidence is not required and the profile has
        // a non-analytical intent. A missing profile keeps the check on.
        if (!evidenceRequired && !usesQueryEvidence(context, null)) {
            return List.of();
        }
        // profile 缺失时不放行：仍依据证据账本校验假设/结论覆盖。
        if (!evidenceRequired && profile != null
                && profile.getPrimaryIntent() != null && !profile.getPrimaryIntent().isAnalytical()) {
            return List.of();
        }

        // Conclusions come only from context "synthesis"."conclusions", and only map entries whose
        // execution scope is current, or absent, are kept.
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        List<Map<?, ?>> conclusions = new ArrayList<>();
        if (context.get("synthesis") instanceof Map<?, ?> synthesis
                && synthesis.get("conclusions") instanceof List<?> list) {
            for (Object item : list) if (item instanceof Map<?, ?> c
                    && isCurrentClaim(c, context)) {
                conclusions.add(c);
            }
        }
        List<Map<String, Object>> receipts = currentCompleteReceipts(context);

        // Referenced hypotheses come only from conclusions that are still positive assertions, so
        // an unverified conclusion does not force its hypotheses into the check.
        List<String> gaps = new ArrayList<>();
        // 明确未验证或被免责声明覆盖的结论不构成正向待证命题，也不把其引用的假设拉入覆盖检查。
        Set<String> referencedHypotheses = conclusions.stream()
                .filter(c -> !isUnverifiedClaim(c)
                        && !isClaimDisclaimed(c, nonVerificationReport))
                .flatMap(c -> DeliverableTrackerUpdater.explicitLinks(c, "hypothesisId", "hypothesisIds").stream())
                .collect(Collectors.toSet());
        Set<String> coveredHypotheses = new HashSet<>();
        // A hypothesis is checked only if its status is supported or refuted, or a live conclusion
        // references it. Example: status "open" and unreferenced → skipped, not a gap.
        for (Map<String, Object> h : hypotheses) {
            if (!isCurrentClaim(h, context)
                    || isUnverifiedClaim(h)
                    || isClaimDisclaimed(h, nonVerificationReport)) continue;
            String id = Objects.toString(h.get("id"), "");
            String status = Objects.toString(h.get("status"), "");
            boolean resolved = "supported".equalsIgnoreCase(status)
                    || "refuted".equalsIgnoreCase(status);
            if (!resolved && !referencedHypotheses.contains(id)) continue;
            // Covered means at least one evidence entry under the hypothesis id is also a current
            // complete receipt with a SUPPORT or REFUTE verdict; neutral verdicts do not cover.
            boolean covered = ((List<?>) context.getEvidenceMap().getOrDefault(id, List.of()))
                    .stream().anyMatch(e -> receipts.contains(e)
                            && isDirectionalVerdict(((Map<?, ?>) e).get("verdict")));
            if (covered) coveredHypotheses.add(id);
            else gaps.add("假设 " + id + " 缺少当前作用域的真实工具结果支撑；"
                    + "请验证或明确说明未验证");
        }

        // Each live conclusion must resolve its evidence and query references consistently. It
        // must then either be directly covered or rely only on hypotheses that are covered.
        for (Map<?, ?> c : conclusions) {
            if (isUnverifiedClaim(c) || isClaimDisclaimed(c, nonVerificationReport)) continue;
            String id = Objects.toString(c.get("id"), "");
            Set<String> hypothesesUsed = DeliverableTrackerUpdater.explicitLinks(c, "hypothesisId", "hypothesisIds");
            Set<String> evidenceUsed = DeliverableTrackerUpdater.explicitLinks(c, "evidenceId", "evidenceIds");
            Set<String> evidenceCoverage = resolveEvidenceReferences(evidenceUsed, context, receipts);
            Set<String> queryCoverage = resolveExplicitQueryReferences(c, receipts);
            // Both resolutions must succeed, i.e. be non-null, and when both are non-empty they
            // must name the same executions. Example: evidence resolves to {t1}, query refs to
            // {t2} → invalid.
            boolean validReferences = evidenceCoverage != null && queryCoverage != null
                    && (evidenceCoverage.isEmpty() || queryCoverage.isEmpty()
                            || evidenceCoverage.equals(queryCoverage));
            // Direct coverage also counts a receipt that itself links back to this conclusion id
            // through conclusionId or conclusionIds.
            boolean direct = validReferences
                    && (!evidenceCoverage.isEmpty() || !queryCoverage.isEmpty()
                            || receipts.stream()
                                    .anyMatch(e -> DeliverableTrackerUpdater
                                            .explicitLinks(e, "conclusionId", "conclusionIds").contains(id)));
            boolean viaHypotheses = !hypothesesUsed.isEmpty()
                    && coveredHypotheses.containsAll(hypothesesUsed);
            // Gap wording separates broken references from missing support, and lists the evidence
            // ids when the conclusion cited any.
            if (!validReferences || (!direct && !viaHypotheses)) {
                String detail = !validReferences
                        ? "；引用标签/回执不存在、不唯一、未绑定或指向不同执行"
                        : "；没有引用已验证假设或真实查询回执";
                if (!evidenceUsed.isEmpty()) detail += "；证据标签=" + evidenceUsed;
                gaps.add("结论 " + id + " 缺少明确关联的当前工具结果"
                        + detail + "；请补充真实引用或说明未验证");
            }
        }
        return gaps;
    }

    /**
     * Offers the distinct, sorted resultRef strings of current complete receipts; blank or
     * non-String refs are left out.
     */
    private List<String> evidenceLinkRecoverySuggestions(AgentContext context) {
        List<String> links = currentCompleteReceipts(context).stream()
                .map(e -> {
                    Object ref = e.get("resultRef");
                    return ref instanceof String value && !value.isBlank() ? value : null;
                })
                .filter(Objects::nonNull).distinct().sorted().toList();
        List<String> actions = new ArrayList<>();
        // The fixed repair instructions always come first; the next line depends on whether any
        // citable receipt exists.
        actions.add("调用 finish 重新提交完整 finalAnswer（保留用户要求的表格、SQL 和建议），并逐条修正 conclusions：先定稿 finalAnswer，再从中直接复制连续原文到 text，不要添加前缀、概括改写或拼接不相邻的句子；正文改动后重新复制。resultRefs 使用完整真实回执 ID，status=asserted 或 unverified。同一回执可以支持多条结论，比较结论可引用多个回执；中文/翻译表头用 columnMap 映射真实列名，该条 text 复制完整表头行并引用该表的回执。转置/对比表可用 cellBindings 将每个数值单元格绑定到真实回执的行列，不能因布局不同把事实表改成未验证。判定等派生列用 derivedColumns、合计等派生行用 derivedRows（从0开始且不含表头）单独声明，在正文说明推导依据；派生部分不是查询原值核验，不能将全部行列声明为派生。不要把引用修复记录、协议标签或 UUID 放进业务正文。");
        if (links.isEmpty()) {
            actions.add("当前没有可用于验收的成功完整工具结果；请验证必要数据，或明确说明对应结论未验证。旧轮、失败、运行中或截断结果不能作证。");
        } else {
            actions.add("当前可引用的完整工具回执（只选择实际支持该结论的结果）："
                    + String.join("，", links));
            actions.add("已有 SQL 成功时只修正证据引用，不要重复执行查询，也不要为修复链接而启动 deepResearch。");
        }
        actions.add("字段/值转置表请保留原表头和行数，不要改成源列平铺。字段与唯一单行回执的列名逐项一致时可直接核验；其他情况在 text 中复制完整表头行，为每个值填写 cellBindings，例如 {\"row\":0,\"column\":\"值\",\"resultRef\":\"<所引回执ID>\",\"sourceRow\":0,\"sourceColumn\":\"<真实列名>\"}；row/sourceRow 从0开始且不含表头，column 使用当前显示列名，不要用 columnMap 映射字段/值表头。");
        actions.add("无法验证的结论使用 status=unverified，并在对应 text 和正文中说明具体缺失；不能用一条免责声明掩盖其他已确认断言。");
        return actions;
    }

    /**
     * Returns the set of toolUseIds the evidence ids resolve to, or null when any id cannot be
     * resolved unambiguously. An empty input returns an empty set.
     */
    private Set<String> resolveEvidenceReferences(Set<String> evidenceIds,
                                                  AgentContext context,
                                                  List<Map<String, Object>> receipts) {
        Set<String> covered = new HashSet<>();
        for (String id : evidenceIds) {
            // Candidates are current-scope entries anywhere in the evidence map whose id matches;
            // several entries can share one id.
            List<Map<String, Object>> candidates = context.getEvidenceMap().values().stream()
                    .flatMap(Collection::stream)
                    .filter(e -> id.equals(e.get("id"))
                            && DeliverableTrackerUpdater.isCurrentEvidenceScope(e, context))
                    .toList();
            if (candidates.isEmpty()) return null;
            // 全部是真实工具回执时，覆盖的执行必须唯一。
            if (candidates.stream().allMatch(receipts::contains)) {
                Set<String> executions = candidates.stream()
                        .map(e -> Objects.toString(e.get("toolUseId"), ""))
                        .collect(Collectors.toSet());
                if (executions.size() != 1) return null;
                covered.addAll(executions);
                continue;
            }
            // 模型声明不能升级为执行结果，但可借其显式引用指向同轮唯一真实回执。
            if (candidates.size() == 1 && "ASSERTED".equals(candidates.getFirst().get("provenance"))) {
                Set<String> executions = resolveExplicitQueryReferences(candidates.getFirst(), receipts);
                if (executions == null || executions.isEmpty()) return null;
                covered.addAll(executions);
                continue;
            }
            return null;
        }
        return covered;
    }

    /** 合并所有显式查询标识，每个引用必须唯一对应一个执行；不一致或歧义时返回 null。 */
    private Set<String> resolveExplicitQueryReferences(Map<?, ?> declaration,
                                                       List<Map<String, Object>> receipts) {
        // Keys are read in a fixed order, each with its plural form, e.g. resultRef and
        // resultRefs. Example: resultRefs ["r1"] and a receipt with resultRef r1 and toolUseId t1
        // → {t1}. A ref matching no receipt or two different executions → null.
        Set<String> covered = null;
        for (String key : List.of("toolUseId", "queryId", "resultRef", "sourceId", "instanceId")) {
            Set<String> references = DeliverableTrackerUpdater.explicitLinks(declaration, key, key + "s");
            if (references.isEmpty()) continue;
            Set<String> executions = new HashSet<>();
            for (String reference : references) {
                Set<String> matches = receipts.stream()
                        .filter(receipt -> reference.equals(receipt.get(key)))
                        .map(receipt -> Objects.toString(receipt.get("toolUseId"), ""))
                        .collect(Collectors.toSet());
                if (matches.size() != 1) return null;
                executions.addAll(matches);
            }
            // Every key used must resolve to the same execution set as the previous keys, else
            // null; a declaration without any such key yields an empty set.
            if (covered != null && !covered.equals(executions)) return null;
            covered = executions;
        }
        return covered == null ? Set.of() : covered;
    }

    /**
     * Claims without an executionScope key count as current; scoped claims defer to
     * DeliverableTrackerUpdater.isCurrentEvidenceScope.
     */
    private boolean isCurrentClaim(Map<?, ?> claim, AgentContext context) {
        return !claim.containsKey("executionScope") || DeliverableTrackerUpdater.isCurrentEvidenceScope(claim, context);
    }

    /**
     * Case-insensitive, so "support" and "Refute" also count; null and other verdicts do not.
     */
    private boolean isDirectionalVerdict(Object verdict) {
        return "SUPPORT".equalsIgnoreCase(Objects.toString(verdict, ""))
                || "REFUTE".equalsIgnoreCase(Objects.toString(verdict, ""));
    }

    /**
     * Matches Chinese and English phrasings that say a claim was not, or only indirectly,
     * verified. It is used for claims, finish texts and disclaimers throughout this class.
     */
    private static final Pattern UNVERIFIED_PATTERN = Pattern.compile(
            "未(?:从\\s*(?:SQL|查询结果|查询回执)\\s*)?(?:直接)?验证|尚未验证|未经(?:数据)?验证|待验证|待进一步验证|不能确认|无法确认|无法确定|无法验证|未能验证|未证实|尚未证实|(?:尚)?未(?:查询|核查|获取)[^。！？!?；;，,\\n但已]{1,80}(?:予以|进行)(?:验证|核实|证实)|未(?:经)?(?:单独|独立|逐条|逐一|另行|实际)?(?:核验|核实|校验)|(?:未|没有)(?:经)?(?:单独|独立|逐条|逐一|另行|实际)(?:验证|确认|证实)|(?:仅|只)(?:能)?(?:由|通过|从|依据|根据)?[^。！？!?；;\\n]{0,20}间接(?:验证|确认|核验|核实|推断|证明)|(?:无|没有)[^。！？!?；;，,\\n]{0,8}回执|unverified|not (?:(?:directly|independently|separately|individually) )?verified|only indirectly (?:verified|confirmed)|not validated|not confirmed|could not verify|cannot verify|unable to verify",
            Pattern.CASE_INSENSITIVE);

    private boolean isUnverifiedClaim(Map<?, ?> claim) {
        // For structured_finish claims only an exact "unverified" status counts. For other claims
        // the status list or the unverified pattern in content, falling back to description,
        // decides.
        String status = Objects.toString(claim.get("status"), "");
        // structured_finish 的 status 是显式契约字段（asserted|unverified），优先于文本启发式。
        if ("structured_finish".equals(claim.get("declarationSource"))) {
            return "unverified".equals(status);
        }
        return java.util.Set.of("unverified", "inconclusive",
                "skipped", "not_applicable").contains(status.toLowerCase(java.util.Locale.ROOT))
                || UNVERIFIED_PATTERN.matcher(Objects.toString(claim.get("content"),
                Objects.toString(claim.get("description"), ""))).find();
    }

    /** 免责声明只能覆盖在同一分句中以 ID 或内容被未验证语义约束的断言。 */
    private boolean isClaimDisclaimed(Map<?, ?> claim, String text) {
        // 结构化 finish 的 status 已是显式契约字段，文本免责声明不得免除覆盖要求。
        if ("structured_finish".equals(claim.get("declarationSource"))) return false;
        // The disclaimer text is split into clauses at punctuation, line breaks and "but"/"但". A
        // clause disclaims a claim only if it carries unverified wording and names the claim's id
        // as a whole token or contains its full content.
        if (text == null || text.isBlank()) return false;
        String id = Objects.toString(claim.get("id"), "");
        String content = Objects.toString(claim.get("content"), Objects.toString(claim.get("description"), ""));
        for (String clause : text.split("[。.!！?？;；,，\\n]|(?i)\\bbut\\b|但是|但")) {
            if (!UNVERIFIED_PATTERN.matcher(clause).find()) continue;
            // The look-arounds stop partial id matches. Example: clause "C1 未验证" disclaims id "C1"
            // but not "C12".
            boolean namesId = !id.isBlank() && Pattern.compile(
                    "(?<![\\p{L}\\p{N}_])" + Pattern.quote(id) + "(?![\\p{L}\\p{N}_])")
                    .matcher(clause).find();
            if (namesId || (!content.isBlank() && clause.contains(content))) return true;
        }
        return false;
    }

    /** 分析型结论是否进入 SQL receipt 契约；非数据问答可无查询，但一旦引用必须符合同一协议。 */
    public boolean usesQueryEvidence(AgentContext context, AgentAction action) {
        // A missing profile always enters the receipt contract. Tasks that need no execution, or
        // whose intent needs no SQL evidence and is not QUERY, enter only with a current query
        // execution or a finish declaring table or receipt bindings.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // 非执行/非 SQL 证据任务仅在本轮有查询执行或 conclusions 声明了表格/回执绑定时进入契约。
        if (profile != null && (profile.getExecutionNeed() == ExecutionNeed.NONE
                || profile.getPrimaryIntent() != null && !profile.getPrimaryIntent().needsSqlEvidence()
                && profile.getPrimaryIntent() != PrimaryIntent.QUERY)) {
            // resultRefs only counts when it is not an empty list; any non-List value counts. The
            // other binding keys count by presence alone.
            return hasCurrentQueryExecution(context) || action != null && action.getArgs() != null
                    && action.getArgs().get("conclusions") instanceof List<?> declarations
                    && declarations.stream().anyMatch(item -> item instanceof Map<?, ?> declaration
                            && (declaration.containsKey("columnMap")
                                    || declaration.containsKey("cellBindings")
                                    || declaration.containsKey("derivedColumns")
                                    || declaration.containsKey("derivedRows")
                                    || declaration.containsKey("resultRefs")
                                    && (!(declaration.get("resultRefs") instanceof List<?> refs)
                                            || !refs.isEmpty())));
        }
        return true;
    }

    /**
     * Any current-scope EXECUTED entry counts if it is tool-backed, comes from executeQuery or
     * executeSqlSnippet, or carries sql or a resultRef.
     */
    public boolean hasCurrentQueryExecution(AgentContext context) {
        if (context == null) return false;
        return context.getEvidenceMap().values().stream()
                .flatMap(Collection::stream)
                .anyMatch(receipt -> DeliverableTrackerUpdater.isCurrentEvidenceScope(receipt, context)
                        && "EXECUTED".equals(receipt.get("provenance"))
                        && (DeliverableTrackerUpdater.isCurrentToolBackedEvidence(receipt, context)
                                || java.util.Set.of("executeQuery", "executeSqlSnippet")
                                        .contains(Objects.toString(receipt.get("source"), ""))
                                || receipt.containsKey("sql")
                                || receipt.containsKey("resultRef")));
    }

    /** 按 CommonMark 块级结构收集段落与标题的可见文本（忽略引用块）。 */
    private static List<String> markdownAnswerBlocks(String answer) {
        // Paragraphs and headings are collected wherever the default visitor reaches them, e.g.
        // inside list items. The empty BlockQuote override stops descent, so quoted text is never
        // collected.
        List<String> blocks = new ArrayList<>();
        MARKDOWN_PARSER.parse(answer).accept(new AbstractVisitor() {
            @Override public void visit(Paragraph paragraph) { addBlock(paragraph); }
            @Override public void visit(Heading heading) { addBlock(heading); }
            @Override public void visit(BlockQuote quote) {
                // 引用块不计入主答案文本
            }
            private void addBlock(Node block) {
                String text = markdownInlineText(block);
                if (text != null && !text.isBlank()) blocks.add(text);
            }
        });
        return blocks;
    }

    /** 返回仅由文本、行内代码和强调构成的节点的可见文本；含其他内联节点时返回 null。 */
    private static String markdownInlineText(Node parent) {
        // Example: "**收入** 增长 `12%`" → "收入 增长 12%". Any other inline node, such as a link or a
        // line break, makes the whole block return null, and markdownAnswerBlocks drops it.
        StringBuilder text = new StringBuilder();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
            if (node instanceof Text literal) {
                text.append(literal.getLiteral());
            } else if (node instanceof Code code) {
                text.append(code.getLiteral());
            } else if (node instanceof Emphasis || node instanceof StrongEmphasis) {
                String nested = markdownInlineText(node);
                if (nested == null) return null;
                text.append(nested);
            } else {
                return null;
            }
        }
        return text.toString();
    }

    /**
     * Public default: checks without step history and backfills signals, with receipt coverage not
     * required in table validation.
     */
    public CompletionDecision prepareFinalSubmission(AgentContext context, AgentAction action) {
        return prepareFinalSubmission(context, action, List.of(), true, false);
    }

    public CompletionDecision prepareFinalSubmission(AgentContext context,
                                                     AgentAction action,
                                                     List<? extends AgentStep> steps) {
        // With step history: backfills signals and requires receipt coverage when validating
        // answer tables.
        return prepareFinalSubmission(context, action, steps, true, true);
    }

    /** 与 prepareFinalSubmission 相同的校验，但不回填推理信号。 */
    public CompletionDecision validateFinalSubmission(AgentContext context,
                                                      AgentAction action,
                                                      List<? extends AgentStep> steps) {
        // Same as the three-argument form but without backfilling, so it can be called as a pure
        // check without changing reasoning signals.
        return prepareFinalSubmission(context, action, steps, false, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private CompletionDecision prepareFinalSubmission(AgentContext context,
                                                      AgentAction action,
                                                      List<? extends AgentStep> steps,
                                                      boolean backfillSignals,
                                                      boolean requireReceiptCoverage) {
        // Anything that is not a finish passes untouched, as does a null context or action.
        if (context == null || action == null || !"finish".equals(action.getTool())) {
            return CompletionDecision.pass();
        }
        Map<String, Object> args = action.getArgs() == null ? Map.of() : action.getArgs();
        List<Map<String, Object>> receipts = currentCompleteReceipts(context);
        TaskProfile profile = context.getTaskProfile();
        // Structured conclusions become mandatory for analytical intents once at least one
        // complete current receipt exists, even if the model sent none.
        boolean structuredRequired = profile != null
                && profile.getPrimaryIntent() != null && profile.getPrimaryIntent().isAnalytical()
                && !receipts.isEmpty();
        // Outside the receipt contract, or when conclusions are absent and not mandatory, the
        // finish passes and only summary signals are backfilled.
        if (!usesQueryEvidence(context, action)
                || (!args.containsKey("conclusions") && !structuredRequired)) {
            if (backfillSignals) {
                reasoningSignalBackfillService.backfillFinishSummarySignals(finishAnswerText(action), context, null);
            }
            return CompletionDecision.pass();
        }
        List<String> gaps = new ArrayList<>();
        List<String> textGaps = new ArrayList<>();
        // finalAnswer must be a String; any other type is treated as blank and reported.
        String answer = args.get("finalAnswer") instanceof String s ? s : "";
        List<String> markdownBlocks = null;
        ReActQueryGroundingService grounding = new ReActQueryGroundingService();
        List<ReActQueryGroundingService.MarkdownTableBlock> answerTables = grounding.extractMarkdownTableBlocks(answer);
        if (answer.isBlank()) {
            gaps.add("finalAnswer 必须包含完整业务答复，不能仅提交 summary 或引用修复说明");
        }
        Object raw = args.get("conclusions");
        // An absent, non-list or empty conclusions value is one gap, and the per-item checks are
        // skipped.
        if (!(raw instanceof List<?> declarations) || declarations.isEmpty()) {
            gaps.add("conclusions 必须是非空数组；逐条提供正文中的 text、真实 resultRefs 和 asserted/unverified 状态");
        } else {
            for (int i = 0; i < declarations.size(); i++) {
                String label = "conclusions[" + i + "]";
                if (!(declarations.get(i) instanceof Map<?, ?> declaration)) {
                    gaps.add(label + " 必须是对象");
                    continue;
                }
                String text = declaration.get("text") instanceof String s ? s.trim() : "";
                // text 须逐字出现在 finalAnswer 中；否则允许仅有加粗、强调和行内代码差异的块级匹配。
                boolean anchored = !text.isBlank() && answer.contains(text);
                if (!anchored && !text.isBlank()) {
                    if (markdownBlocks == null) markdownBlocks = markdownAnswerBlocks(answer);
                    Node claim = MARKDOWN_PARSER.parse(text).getFirstChild();
                    String visible = claim instanceof Paragraph && claim.getNext() == null
                            ? markdownInlineText(claim) : null;
                    anchored = visible != null && !visible.isBlank()
                            && markdownBlocks.stream().anyMatch(block -> block.contains(visible));
                }
                if (!anchored) textGaps.add(label + ".text 必须逐字出现在 finalAnswer 中（仅允许加粗、强调和行内代码的展示差异；未被 Markdown 识别的标记须原样保留）");
                // A missing status key defaults to asserted, but an explicit null is neither
                // allowed value and becomes a gap.
                Object status = declaration.containsKey("status") ? declaration.get("status") : "asserted";
                if (!"asserted".equals(status) && !"unverified".equals(status)) {
                    gaps.add(label + ".status 必须是 asserted 或 unverified");
                }
                // 该条 text 中包含其表头行的正文表格
                ReActQueryGroundingService.MarkdownTableBlock declarationTable = answerTables.stream()
                        .filter(table -> text.contains(table.getRawText().lines().findFirst().orElse("").trim()))
                        .findFirst().orElse(null);
                // The declaration's table is the first answer table whose trimmed header line
                // appears in this text; derived rows and columns are checked against it.
                Set<String> derivedColumns = new HashSet<>();
                Set<Integer> derivedRows = new HashSet<>();
                // Example with headers [月份, 收入, 判定]: [判定] passes; all three fail because at least
                // one column must stay query-backed; [判定, 判定] fails because the set size 1 differs
                // from the list size 2.
                if (declaration.containsKey("derivedColumns")) {
                    if (!(declaration.get("derivedColumns") instanceof List<?> columns)
                            || columns.stream().anyMatch(column -> !(column instanceof String s) || s.isBlank())) {
                        gaps.add(label + ".derivedColumns 必须是派生显示列名的字符串数组");
                    } else {
                        columns.forEach(column -> derivedColumns.add((String) column));
                        if (declarationTable == null
                                || !declarationTable.getHeaders().containsAll(derivedColumns)
                                // 至少保留一列来自查询回执，不能将整张表声明为派生
                                || derivedColumns.size() >= declarationTable.getHeaders().size()
                                || derivedColumns.size() != columns.size()) {
                            gaps.add(label + ".derivedColumns 必须对应完整表头中的部分列，不能重复或将全部列声明为派生");
                        }
                    }
                }
                // Rows count from 0 without the header. Example with 3 data rows: [2] passes, [3]
                // is out of range, and [0,1,2] fails because at least one row must stay
                // query-backed.
                if (declaration.containsKey("derivedRows")) {
                    if (!(declaration.get("derivedRows") instanceof List<?> rows)
                            || rows.stream().anyMatch(row -> !isNonNegativeIndex(row))) {
                        gaps.add(label + ".derivedRows 必须是从0开始且不含表头的非负整数数组");
                    } else {
                        rows.forEach(row -> derivedRows.add(((Number) row).intValue()));
                        if (declarationTable == null
                                || derivedRows.stream().anyMatch(row -> row >= declarationTable.getDataRowCount())
                                // 至少保留一行来自查询回执
                                || derivedRows.size() >= declarationTable.getDataRowCount()
                                || derivedRows.size() != rows.size()) {
                            gaps.add(label + ".derivedRows 必须对应表格中的部分数据行，不能重复、越界或将全部行声明为派生");
                        }
                    }
                }
                // columnMap 必须是非空的显示表头 → 查询列名字符串映射
                if (declaration.containsKey("columnMap") && (!(declaration.get("columnMap") instanceof Map<?, ?> columns)
                        || columns.isEmpty() || columns.entrySet().stream().anyMatch(entry ->
                                !(entry.getKey() instanceof String key) || key.isBlank()
                                || !(entry.getValue() instanceof String value) || value.isBlank()))) {
                    gaps.add(label + ".columnMap 必须是非空的显示表头到真实查询列名的字符串映射");
                }
                // Mapped headers plus derived columns must equal the full header set, and no
                // header may be both mapped and derived. Example: headers [月, 收入, 判定], derived
                // [判定], map {月, 收入} → valid.
                if (declaration.get("columnMap") instanceof Map<?, ?> columns) {
                    Set<Object> declaredHeaders = new HashSet<>(columns.keySet());
                    declaredHeaders.addAll(derivedColumns);
                    if (declarationTable == null
                            || !declaredHeaders.equals(new HashSet<>(declarationTable.getHeaders()))
                            || columns.keySet().stream().anyMatch(derivedColumns::contains)) {
                        gaps.add(label + ".columnMap 必须对应正文中的完整表头行及全部来源列；派生列用 derivedColumns 单独声明，不要删除原列");
                    }
                }
                // resultRefs must be a list of non-blank Strings; an empty list is allowed only
                // for unverified conclusions, whose text must then state the unverified reason.
                Object references = declaration.get("resultRefs");
                if (!(references instanceof List<?> refs)
                        || refs.stream().anyMatch(ref -> !(ref instanceof String s) || s.isBlank())) {
                    gaps.add(label + ".resultRefs 必须是实际回执 ID 的字符串数组");
                } else {
                    if ("unverified".equals(status)) {
                        if (!UNVERIFIED_PATTERN.matcher(text).find()) {
                            textGaps.add(label + " 未验证的原因必须在对应正文中明确说明");
                        }
                    } else if (refs.isEmpty()) {
                        gaps.add(label + " 缺少成功完整查询的 resultRefs");
                    }
                    // All references are resolved together, so refs pointing at different
                    // executions are fine. A ref matching no receipt, or one matching two
                    // different executions, fails.
                    if (!refs.isEmpty() && resolveExplicitQueryReferences(Map.of("resultRefs", refs), receipts) == null) {
                        gaps.add(label + " 引用了不存在、歧义、旧轮、失败或不完整的 resultRef");
                    }
                    // At least one cited receipt must hold every mapped query column itself;
                    // columns spread across several receipts do not pass.
                    if (declaration.get("columnMap") instanceof Map<?, ?> columns && !columns.isEmpty() && !refs.isEmpty()
                            && receipts.stream()
                                   .filter(receipt -> refs.contains(receipt.get("resultRef")))
                                   .noneMatch(receipt -> new ReActQueryGroundingService()
                                           .extractQueryColumns(receipt.get("columns"))
                                           .containsAll(columns.values()))) {
                        gaps.add(label + ".columnMap 引用了不存在或不属于所引回执的查询列");
                    }
                    if (declaration.containsKey("cellBindings")) {
                        if (!(declaration.get("cellBindings") instanceof List<?> cells) || cells.isEmpty()) {
                            gaps.add(label + ".cellBindings 必须是非空数组");
                        } else {
                            // 每个绑定的值必须落到所引真实回执的有效行列上。
                            ReActQueryGroundingService.MarkdownTableBlock table = answerTables.stream()
                                    .filter(candidate -> text.contains(
                                            candidate.getRawText().lines().findFirst().orElse("").trim()))
                                    .findFirst().orElse(null);
                            // Bindings need a table whose header line appears in this text, looked
                            // up the same way as declarationTable.
                            if (table == null) {
                                gaps.add(label + ".cellBindings 必须对应正文中的完整表头行");
                            } else {
                                for (int c = 0; c < cells.size(); c++) {
                                    String cellLabel = label + ".cellBindings[" + c + "]";
                                    // Shape check per binding: non-negative integer row and
                                    // sourceRow, non-blank column, resultRef and sourceColumn. A
                                    // malformed binding is reported and the range checks are
                                    // skipped for it.
                                    if (!(cells.get(c) instanceof Map<?, ?> cell)
                                            || !isNonNegativeIndex(cell.get("row"))
                                            || !isNonNegativeIndex(cell.get("sourceRow"))
                                            || !(cell.get("column") instanceof String column) || column.isBlank()
                                            || !(cell.get("resultRef") instanceof String ref) || ref.isBlank()
                                            || !(cell.get("sourceColumn") instanceof String sourceColumn) || sourceColumn.isBlank()) {
                                        gaps.add(cellLabel + " 必须提供非负整数 row/sourceRow 和非空字符串 column/resultRef/sourceColumn");
                                        continue;
                                    }
                                    // Takes the first receipt with this resultRef. The ref must
                                    // also be among the declaration's resultRefs, and the display
                                    // cell must be a non-derived header within the table's data
                                    // rows.
                                    Map<String, Object> receipt = receipts.stream()
                                            .filter(item -> ref.equals(item.get("resultRef")))
                                            .findFirst().orElse(null);
                                    // The source coordinates must fit the receipt: sourceRow below
                                    // its numeric rowCount, and sourceColumn among its extracted
                                    // columns. Example: rowCount 3 with sourceRow 3 → invalid.
                                    if (!refs.contains(ref) || receipt == null
                                            || !table.getHeaders().contains(column)
                                            // 已声明为派生的列/行不能再绑定到回执坐标
                                            || derivedColumns.contains(column)
                                            || derivedRows.contains(((Number) cell.get("row")).intValue())
                                            || ((Number) cell.get("row")).intValue() >= table.getDataRowCount()
                                            || !(receipt.get("rowCount") instanceof Number count)
                                            || ((Number) cell.get("sourceRow")).longValue() >= count.longValue()
                                            || !grounding.extractQueryColumns(receipt.get("columns")).contains(sourceColumn)) {
                                        gaps.add(cellLabel + " 的显示单元格或来源回执、行、列无效");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Structural gaps take precedence: text gaps are appended, and table grounding is not run
        // at all when the structure is already broken.
        if (!gaps.isEmpty()) {
            gaps.addAll(textGaps);
            return CompletionDecision.fail("最终答复提交不完整或证据绑定无效",
                    gaps, List.of(), List.of(), "FINAL_ANSWER_SUBMISSION_INVALID",
                    evidenceLinkRecoverySuggestions(context));
        }
        // The casts cannot fail here, because without gaps every declaration is a map whose
        // resultRefs is a list of Strings.
        Set<String> refs = ((List<?>) raw).stream()
                .map(item -> (Map<?, ?>) item)
                .flatMap(item -> ((List<?>) item.get("resultRefs")).stream())
                .map(String.class::cast)
                .collect(Collectors.toSet());
        List<String> tableGaps = grounding.validateAnswerTables(answer, refs, steps,
                (List) raw, requireReceiptCoverage);
        // Text anchoring failures are reported with any table conflicts under the
        // submission-invalid code; table conflicts alone get the grounding-mismatch code.
        if (!textGaps.isEmpty()) {
            textGaps.addAll(tableGaps);
            return CompletionDecision.fail("最终答复提交不完整或证据绑定无效",
                    textGaps, List.of(), List.of(), "FINAL_ANSWER_SUBMISSION_INVALID",
                    evidenceLinkRecoverySuggestions(context));
        }
        if (!tableGaps.isEmpty()) {
            return CompletionDecision.fail("最终答复的表格与引用的查询结果冲突", tableGaps, List.of(),
                    List.of(), "FINAL_ANSWER_GROUNDING_MISMATCH",
                    evidenceLinkRecoverySuggestions(context));
        }
        // Structured conclusions are backfilled into reasoning signals only after every check
        // passed, so rejected submissions never reach the synthesis.
        if (backfillSignals) {
            reasoningSignalBackfillService.backfillStructuredConclusions((List) raw, context);
        }
        return CompletionDecision.pass();
    }

    /**
     * Examples: 2 → true, 2.0 → true, 2.5 → false, -1 → false, 3e9 → false because it exceeds
     * Integer.MAX_VALUE.
     */
    private static boolean isNonNegativeIndex(Object value) {
        return value instanceof Number number && number.doubleValue() >= 0
                && number.doubleValue() <= Integer.MAX_VALUE
                && number.doubleValue() == number.intValue();
    }

    /**
     * Complete receipts are current tool-backed evidence minus entries marked
     * nonVerificationOutcome, which only serve the honest-report check.
     */
    private List<Map<String, Object>> currentCompleteReceipts(AgentContext context) {
        return context.getEvidenceMap().values().stream().flatMap(Collection::stream)
                .filter(e -> DeliverableTrackerUpdater.isCurrentToolBackedEvidence(e, context))
                .filter(e -> !e.containsKey("nonVerificationOutcome")).toList();
    }

    /**
     * Returns the first non-blank String under the canonical keys in their fixed order; non-String
     * values are skipped and no match yields "".
     */
    private String finishAnswerText(AgentAction action) {
        if (action == null || action.getArgs() == null) return "";
        for (String key : AnswerTextQuality.CANONICAL_ANSWER_KEYS) {
            if (action.getArgs().get(key) instanceof String s && !s.isBlank()) return s;
        }
        return "";
    }

    /**
     * 文本是否为如实的未验证报告：含未验证语义、无成功/已验证声称，
     * 且没有当前的已断言结构化结论；并须有用户拒绝确认、全失败批次或当前非验证执行结果作为依据。
     */
    private boolean isHonestNonVerificationReport(String text, AgentContext context) {
        // The text must carry unverified wording and neither a success claim nor positive
        // verification wording; "not confirmed" and "unconfirmed" stay allowed by the
        // look-behinds.
        if (context == null || text == null || text.isBlank()
                || !UNVERIFIED_PATTERN.matcher(text).find()
                || SUCCESS_CLAIM_PATTERN.matcher(text).find()
                || Pattern.compile(
                        "已证实|已验证|已确认|(?<!not )(?<!un)\\bconfirmed\\b|(?<!not )(?<!un)\\bproven\\b|verified successfully",
                        Pattern.CASE_INSENSITIVE).matcher(text).find()) return false;
        // 已有当前的已断言结构化结论时，不算未验证报告。
        if (context.get("synthesis") instanceof Map<?, ?> synthesis
                && synthesis.get("conclusions") instanceof List<?> conclusions
                && conclusions.stream().anyMatch(item -> item instanceof Map<?, ?> claim
                        && "structured_finish".equals(claim.get("declarationSource"))
                        && isCurrentClaim(claim, context) && !isUnverifiedClaim(claim))) return false;
        // An honest report also needs a ground: user denial, a fully failed last batch, or a
        // current EXECUTED evidence entry marked with a non-verification outcome.
        if (Boolean.TRUE.equals(context.get("userDeniedConfirmation"))
                || Boolean.TRUE.equals(context.get("__lastBatchAllFailed"))) return true;
        // 当前作用域内有已执行但带非验证结果标记的证据
        return context.getEvidenceMap().values().stream().flatMap(Collection::stream)
                .anyMatch(e -> DeliverableTrackerUpdater.isCurrentEvidenceScope(e, context)
                        && "EXECUTED".equals(e.get("provenance"))
                        && e.containsKey("nonVerificationOutcome"));
    }

    /**
     * Strict form of the honest-partial test. The submission must pass, and there must be no
     * pending confirmations, no unsurfaced async results and no coverage gaps outside disclaimed
     * claims. The contract must also pass with waivers.
     */
    public boolean isHonestPartialFinish(AgentContext context, AgentAction action) {
        if (context == null || action == null || !"finish".equals(action.getTool())) return false;
        CompletionDecision decision = prepareFinalSubmission(context, action);
        if (!decision.isPassed()) return false;
        String answer = finishAnswerText(action);
        return isHonestNonVerificationReport(answer, context)
                && !(context.get("pendingConfirmationIds") instanceof List<?> ids && !ids.isEmpty())
                && !(asyncQueryRegistry != null && context.getSessionId() != null
                && asyncQueryRegistry.hasUnsurfaced(context.getSessionId()))
                && validateClaimCoverage(context, answer).isEmpty()
                && evaluateCompletionContract(context.getTaskProfile(), context.getCompletionContract(), context, true).isPassed();
    }

    /** 以 blockCode（或 reason）加排序后的缺失交付物/证据构造稳定的阻断原因键。 */
    public String normalizeFinishBlockReason(CompletionDecision decision) {
        // Example: blockCode CONTRACT_REQUIREMENTS_UNMET with missing [REPORT, CHART] →
        // "CONTRACT_REQUIREMENTS_UNMET|deliverables=CHART,REPORT". Sorting keeps the key stable
        // whatever the list order.
        if (decision == null) return "unknown";
        String base = decision.getBlockCode() != null ? decision.getBlockCode() : decision.getReason();
        List<String> parts = new ArrayList<>();
        parts.add(base != null ? base : "unknown");
        if (decision.getMissingDeliverables() != null && !decision.getMissingDeliverables().isEmpty()) {
            parts.add("deliverables=" + decision.getMissingDeliverables().stream()
                    .map(Enum::name).sorted().collect(Collectors.joining(",")));
        }
        if (decision.getMissingEvidence() != null && !decision.getMissingEvidence().isEmpty()) {
            parts.add("evidence=" + decision.getMissingEvidence().stream().sorted().collect(Collectors.joining(",")));
        }
        return String.join("|", parts);
    }

    // ===== Layer 4: Expert Critic =====
    //
    // 独立 LLM 角色审查 finish 质量。熔断：同一 session 最多 expertCriticMaxInvocations 次。
    // Fail-open：LLM 调用异常不阻断 finish。

    /** Critic 结果：approved=true 表示通过；approved=false + gapsPrompt 描述具体缺口。 */
    record CriticResult(boolean approved, String gapsPrompt) {
        /**
         * Approval carries null gaps; callers only read gapsPrompt after a rejection.
         */
        static CriticResult approve() { return new CriticResult(true, null); }
        static CriticResult reject(String gaps) { return new CriticResult(false, gaps); }

        boolean isApproved() { return approved; }
    }

    /**
     * 判定本轮 finish 是否应触发 Expert Critic。
     * 需已注入 LLM client 与配置，且处于 multi_agent 深度研究会话或失败信号达到阈值；
     * 未超过调用上限，且 finish 携带至少 50 字的回答。
     */
    private boolean shouldPerformCritic(AgentContext context, AgentAction finishAction) {
        // Needs both the client and the config, then either a multi_agent session with a
        // researchTree or failure signals at the non-zero threshold.
        if (criticLlmClient == null || advancedConfig == null) {
            return false;
        }
        if (context == null) {
            return false;
        }

        boolean deepResearchPath = "multi_agent".equals(context.getSessionType())
                && context.get("researchTree") != null;
        boolean failureSignalPath = criticFailureSignalThreshold > 0
                && context.getFailureSignals() >= criticFailureSignalThreshold;
        if (!deepResearchPath && !failureSignalPath) return false;

        // Per-session 调用上限：防 reject → 修复 → re-finish 循环并控制 LLM 预算。
        int maxInvocations = advancedConfig.getExpertCriticMaxInvocations();
        // The fuse compares the count bumped by evaluateCompletionPolicy with the configured
        // maximum; a maximum of 0 turns the critic off.
        if (context.getCriticInvocationCount() >= maxInvocations) {
            log.debug("[CompletionGuard] Expert Critic fuse: count {} >= max {}",
                    context.getCriticInvocationCount(), maxInvocations);
            return false;
        }
        if (!deepResearchPath) {
            log.info("[CompletionGuard] critic 由失败信号路径触发（failureSignals={} >= 阈值 {}）",
                    context.getFailureSignals(), criticFailureSignalThreshold);
        }
        // finish 必须携带充分内容（>= 50 字）
        if (finishAction == null) {
            return false;
        }
        Map<String, Object> args = finishAction.getArgs();
        if (args == null) {
            return false;
        }
        // Only these four keys are checked, and one String of at least 50 characters is enough;
        // shorter finishes skip the critic and pass.
        for (String key : new String[]{"finalAnswer", "summary", "message", "answer"}) {
            Object v = args.get(key);
            if (v instanceof String s && s.length() >= 50) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行 Expert Critic LLM 调用。调用异常时 fail-open（返回 approve）。
     */
    private CriticResult performCritic(AgentContext context, AgentAction finishAction) {
        // Builds a JSON-only review prompt, calls the critic client once, stores the gaps it
        // reports for the next round and turns the verdict into a CriticResult.
        try {
            String analysisContent = extractAnalysisContent(finishAction);
            String goal = context.getGoal() != null ? context.getGoal() : "(unknown)";

            String systemPrompt = "You are an expert analysis quality reviewer. " +
                "Evaluate the analysis deliverable for completeness, depth, and actionability. " +
                "Respond ONLY in JSON: {\"approved\": true/false, \"gaps\": [" +
                "{\"type\": \"...\", \"description\": \"...\", \"suggestion\": \"...\"}]}. " +
                "Approve if the analysis adequately addresses the research goal with sufficient " +
                "evidence and insights. Reject only if there are clear, specific gaps that would " +
                "materially improve the analysis. " +
                "Gap types: MISSING_DIMENSION, SHALLOW_ANALYSIS, UNSUPPORTED_CLAIM, " +
                "MISSING_QUANTIFICATION, INCOMPLETE_COMPARISON.";

            // 注入上一轮 gaps，要求 critic 只报新 gap 或 approve
            java.util.List<String> previousGaps = context.getPreviousCriticGaps();
            // Earlier gaps are sent back so a repeat review reports only new material gaps, which
            // keeps reject and retry loops from restating the same issue.
            if (!previousGaps.isEmpty()) {
                systemPrompt += " Previously reported gaps (do NOT re-report if addressed): "
                    + String.join("; ", previousGaps)
                    + ". Only report NEW material gaps not covered above. "
                    + "If all previous gaps are addressed and no new material gap exists, approve.";
            }

            // Content longer than 3000 characters is cut to its first 3000 and marked as
            // truncated; the goal falls back to "(unknown)".
            String userMessage = "Research Goal: " + goal + "\n\nAnalysis Deliverable:\n"
                + (analysisContent.length() > 3000
                    ? analysisContent.substring(0, 3000) + "\n[...truncated]"
                    : analysisContent);

            LLMClient.RequestOptions options =
                new LLMClient.RequestOptions(
                    1024, 0.3, 30_000, false, LLMClient.RequestGroup.VERIFIER,
                    null, LLMClient.RequestOptions.ThinkingMode.FORCE_OFF);

            // StudioSdkTextTask.run performs the call with the VERIFIER request group and thinking
            // forced off.
            String response = StudioSdkTextTask.run(criticLlmClient, systemPrompt, userMessage, options);
            CriticResult result = parseCriticResponse(response);

            // 记录本轮 gaps，供下一轮 critic 参考
            List<String> newGaps = extractGapDescriptions(response);
            // Stored gaps are replaced on every successful call, including approvals, so the next
            // round only sees the latest gaps.
            context.setPreviousCriticGaps(newGaps);
            return result;
        } catch (Exception e) {
            log.warn("[CompletionGuard] Expert Critic call failed (fail-open): {}", e.getMessage());
            return CriticResult.approve();
        }
    }

    /** 提取 analysis 内容字符串（从 finish args 的 finalAnswer / summary / message / answer 中）。 */
    private String extractAnalysisContent(AgentAction finishAction) {
        // Uses the same four keys as shouldPerformCritic, returning the first non-blank String or
        // "".
        if (finishAction == null || finishAction.getArgs() == null) {
            return "";
        }
        Map<String, Object> args = finishAction.getArgs();
        for (String key : new String[]{"finalAnswer", "summary", "message", "answer"}) {
            Object v = args.get(key);
            if (v instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        return "";
    }

    /**
     * 解析 Critic 的 JSON 响应。格式错误时 fail-closed（approved=false）；空响应视为通过。
     */
    private CriticResult parseCriticResponse(String response) {
        // A blank response approves. Otherwise the cleaned text is cut from its first '{' to its
        // last '}', so a fenced reply such as "```json {\"approved\":true}```" still parses.
        if (response == null || response.isBlank()) {
            return CriticResult.approve(); // LLM 无输出视为 fail-open（区别于格式错误）
        }
        String json = ResponseTextCleaner.clean(response);
        int start = json.indexOf('{');
        int end = json.lastIndexOf('}');
        if (start >= 0 && end > start) {
            json = json.substring(start, end + 1);
        }
        boolean approved;
        try {
            JsonNode node = OBJECT_MAPPER.readTree(json);
            // A missing or non-boolean "approved" reads as false, and so does a parse failure, so
            // malformed replies reject.
            approved = node.has("approved") && node.get("approved").asBoolean(false);
        } catch (Exception e) {
            log.debug("[CompletionGuard] Failed to parse critic JSON (fail-closed, approved=false): {}", e.getMessage());
            approved = false;
        }
        if (approved) {
            return CriticResult.approve();
        }
        String gapsPrompt = buildGapsPromptFromResponse(json);
        return CriticResult.reject(gapsPrompt);
    }

    /** 从 Critic JSON 响应中提取 gaps[] 构造注入 prompt 文本（最多 5 条避免过长）。 */
    private String buildGapsPromptFromResponse(String json) {
        // Builds a prompt of at most five gaps, each "- [type] description → suggestion". It falls
        // back to a single generic line when no gaps array or no usable description is found.
        StringBuilder sb = new StringBuilder();
        sb.append("[Expert Critic] Your analysis has specific gaps that need addressing before completion:\n");
        // 简化解析：用字符串索引提取 type / description / suggestion 字段
        int gapsStart = json.indexOf("\"gaps\"");
        if (gapsStart < 0) {
            sb.append("- The analysis lacks sufficient depth or completeness. Please review and expand.\n");
            return sb.toString();
        }
        int arrStart = json.indexOf('[', gapsStart);
        int arrEnd = json.lastIndexOf(']');
        if (arrStart < 0 || arrEnd <= arrStart) {
            sb.append("- The analysis lacks sufficient depth or completeness. Please review and expand.\n");
            return sb.toString();
        }
        String gapsArray = json.substring(arrStart + 1, arrEnd);
        // 按 }  , { 分割每个 gap 对象（粗粒度）
        String[] gapParts = gapsArray.split("\\}\\s*,\\s*\\{");
        int count = 0;
        for (String part : gapParts) {
            if (count >= 5) break;
            String type = extractJsonField(part, "type");
            String description = extractJsonField(part, "description");
            String suggestion = extractJsonField(part, "suggestion");
            if (description != null && !description.isBlank()) {
                sb.append("- ");
                if (type != null && !type.isBlank()) sb.append("[").append(type).append("] ");
                sb.append(description);
                if (suggestion != null && !suggestion.isBlank()) sb.append(" → ").append(suggestion);
                sb.append("\n");
                count++;
            }
        }
        if (count == 0) {
            sb.append("- The analysis lacks sufficient depth or completeness. Please review and expand.\n");
        }
        sb.append("\nPlease address these gaps and then call finish again.");
        return sb.toString();
    }

    /** 提取 Critic 响应中的 gap 描述列表（最多 5 条，供下轮传给 critic）。 */
    private List<String> extractGapDescriptions(String response) {
        // Repeats the cleaning and splitting of buildGapsPromptFromResponse, keeping up to five
        // "[type] description" strings for the next review's prompt.
        if (response == null || response.isBlank()) return List.of();
        String json = ResponseTextCleaner.clean(response);
        int start = json.indexOf('{');
        int end = json.lastIndexOf('}');
        if (start >= 0 && end > start) {
            json = json.substring(start, end + 1);
        }
        int gapsStart = json.indexOf("\"gaps\"");
        if (gapsStart < 0) return List.of();
        int arrStart = json.indexOf('[', gapsStart);
        int arrEnd = json.lastIndexOf(']');
        if (arrStart < 0 || arrEnd <= arrStart) return List.of();
        String gapsArray = json.substring(arrStart + 1, arrEnd);
        String[] gapParts = gapsArray.split("\\}\\s*,\\s*\\{");
        java.util.List<String> descriptions = new java.util.ArrayList<>();
        for (String part : gapParts) {
            if (descriptions.size() >= 5) break;
            String type = extractJsonField(part, "type");
            String description = extractJsonField(part, "description");
            if (description != null && !description.isBlank()) {
                descriptions.add((type != null && !type.isBlank() ? "[" + type + "] " : "") + description);
            }
        }
        return descriptions;
    }

    /** 从 JSON 片段中提取 "field": "value" 的 value（粗粒度，仅跳过转义引号）。 */
    private static String extractJsonField(String json, String field) {
        // Finds the quoted field name, the next colon and the next quoted value, stepping past
        // quotes preceded by a backslash. Example: `"type": "SHALLOW_ANALYSIS"` →
        // SHALLOW_ANALYSIS. Non-string values return null or a later string.
        int idx = json.indexOf("\"" + field + "\"");
        if (idx < 0) return null;
        int colonIdx = json.indexOf(':', idx + field.length() + 2);
        if (colonIdx < 0) return null;
        int quoteStart = json.indexOf('"', colonIdx + 1);
        if (quoteStart < 0) return null;
        int quoteEnd = json.indexOf('"', quoteStart + 1);
        // 处理转义过的 "
        while (quoteEnd > 0 && json.charAt(quoteEnd - 1) == '\\') {
            quoteEnd = json.indexOf('"', quoteEnd + 1);
        }
        if (quoteEnd < 0) return null;
        return json.substring(quoteStart + 1, quoteEnd).replace("\\\"", "\"");
    }

}

/*
 * Takes one agent action through a fixed pipeline and returns an AgentObservation. Abort state,
 * argument checks, plan-scope approval and confirmation come first, and any of them can end the
 * call early. For executeQuery the SQL is then rewritten, pre-fixed and verified, and a finish
 * action must pass the completion guard before any skill runs. The skill then runs, optionally on
 * a shared executor under a timeout. A result that asks for user input suspends the run, and a
 * failed query gets a limited auto-fix retry plus error context. Deterministic remediation and
 * finish grounding then adjust the result. Collaborators used here are null-checked, and a missing
 * one skips its stage or falls back.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.MaxComputeSqlRewriter;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.SqlErrorContextEnricher;
import com.mivelor.server.agent.core.SqlFixer;
import com.mivelor.server.agent.core.SqlVerifier;
import com.mivelor.server.agent.core.ToolSchemaValidator;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.FinishGroundingService;
import com.mivelor.server.agent.core.completion.FinishSummaryQualityService;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.remediation.DeterministicRemediationService;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.sql.SqlReviewService;
import com.mivelor.server.agent.observability.MetricsDashboard;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one agent action: validates it, passes it through the risk and confirmation gate, checks and
 * rewrites its SQL, runs the skill, applies the remediation the result asks for, and keeps the plan
 * step it belongs to in step.
 */
public class ActionExecutor {

    private static final Logger log = LoggerFactory.getLogger(ActionExecutor.class);

    private final PlanStepSynchronizer planStepSynchronizer;
    private final ActionValidator actionValidator;
    private final SessionManager sessionManager;
    private final ConfirmationHandler confirmationHandler;
    private final PendingPlanActionFactory pendingPlanActionFactory;
    private final FinishGroundingService finishGroundingService;
    private final SkillRegistry skillRegistry;
    private final SqlErrorHandler sqlErrorHandler;
    private final AgentRulesConfig rulesConfig;
    /**
     * The time limit for one skill run, in milliseconds. Zero or less, like a missing executor,
     * runs the skill on the calling thread with no limit.
     */
    private final long stepTimeoutMs;
    private final SqlFixer sqlFixer;
    private final SqlGroundingNormalizer sqlGroundingNormalizer;
    private final AgentFeatureFlags featureFlags;
    private final SqlVerifier sqlVerifier;
    private final SqlSnippetSearchService snippetSearchService;
    private final ToolSchemaValidator toolSchemaValidator;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;
    private final MetricsDashboard metricsDashboard;
    private final DeterministicRemediationService deterministicRemediationService;
    private final FinishSummaryQualityService finishSummaryQualityService;

    /**
     * This and the fields below are set through setters after construction. While null, the finish
     * gate, the abort check, timed execution and the dialect rewrite are skipped.
     */
    private CompletionGuard completionGuard;
    private AgentRuntimeControl runtimeControl;
    private EventEmitterRegistry eventEmitterRegistry;
    private Executor sharedExecutor;
    private MaxComputeSqlRewriter sqlRewriter;
    private SqlReviewService sqlReviewService;

    public ActionExecutor(PlanStepSynchronizer planStepSynchronizer,
                          ActionValidator actionValidator,
                          SessionManager sessionManager,
                          ConfirmationHandler confirmationHandler,
                          PendingPlanActionFactory pendingPlanActionFactory,
                          FinishGroundingService finishGroundingService,
                          SkillRegistry skillRegistry,
                          SqlErrorHandler sqlErrorHandler,
                          AgentRulesConfig rulesConfig,
                          long stepTimeoutMs,
                          SqlFixer sqlFixer,
                          SqlGroundingNormalizer sqlGroundingNormalizer,
                          AgentFeatureFlags featureFlags,
                          SqlVerifier sqlVerifier,
                          SqlSnippetSearchService snippetSearchService,
                          ToolSchemaValidator toolSchemaValidator,
                          SqlErrorContextEnricher sqlErrorContextEnricher,
                          MetricsDashboard metricsDashboard,
                          DeterministicRemediationService deterministicRemediationService,
                          FinishSummaryQualityService finishSummaryQualityService) {
        this.planStepSynchronizer = planStepSynchronizer;
        this.actionValidator = actionValidator;
        this.sessionManager = sessionManager;
        this.confirmationHandler = confirmationHandler;
        this.pendingPlanActionFactory = pendingPlanActionFactory;
        this.finishGroundingService = finishGroundingService;
        this.skillRegistry = skillRegistry;
        this.sqlErrorHandler = sqlErrorHandler;
        this.rulesConfig = rulesConfig;
        this.stepTimeoutMs = stepTimeoutMs;
        this.sqlFixer = sqlFixer;
        this.sqlGroundingNormalizer = sqlGroundingNormalizer;
        this.featureFlags = featureFlags;
        this.sqlVerifier = sqlVerifier;
        this.snippetSearchService = snippetSearchService;
        this.toolSchemaValidator = toolSchemaValidator;
        this.sqlErrorContextEnricher = sqlErrorContextEnricher;
        this.metricsDashboard = metricsDashboard;
        this.deterministicRemediationService = deterministicRemediationService;
        this.finishSummaryQualityService = finishSummaryQualityService;
    }

    /**
     * Stops at the first gate that refuses and returns its observation. Because of the numbered
     * order, SQL is only rewritten once the action has been confirmed, and the skill only runs
     * after every check has passed.
     */
    public AgentObservation executeAction(AgentAction action, AgentContext context, List<AgentStep> executedSteps,
                                          TurnState turnState, int iteration) {
        long start = System.currentTimeMillis();
        // Abort is checked before any other work and reports zero elapsed time.
        if (runtimeControl != null && runtimeControl.isAborted()) {
            return AgentObservation.failure("ABORTED: " + runtimeControl.getAbortReason(), 0L);
        }
        // 1. validate
        String invalid = actionValidator != null ? actionValidator.validate(action, skillRegistry) : null;
        if (invalid != null) {
            return AgentObservation.failure(invalid, elapsed(start));
        }
        String tool = action.getTool();
        // The args are copied into a mutable ordered map and written back to the action. Later
        // edits, such as fixed SQL or verifier warnings, are therefore visible through the action.
        Map<String, Object> args = action.getArgs() != null ? new LinkedHashMap<>(action.getArgs()) : new LinkedHashMap<>();
        action.setArgs(args);
        if (toolSchemaValidator != null) {
            ToolSchemaValidator.ValidationResult schema = toolSchemaValidator.validate(tool, args);
            if (schema.hasErrors()) {
                return AgentObservation.failure("INVALID_ARGS: " + schema.getBlockReason(), elapsed(start));
            }
        }
        // 2. scope of the approved plan, then risk tier and confirmation gate
        if (confirmationHandler != null) {
            // Plan-scope approval is asked first. The confirmation gate runs only when scope
            // approval returns nothing. Any non-null gate result is returned unchanged.
            AgentObservation gate = confirmationHandler.awaitScopeApprovalIfRequired(action, context);
            if (gate == null) {
                gate = confirmationHandler.awaitConfirmationIfRequired(action, context);
            }
            if (gate != null) {
                return gate;
            }
        }
        // 3. SQL checks and rewrites
        String sql = sqlOf(args);
        // Only executeQuery SQL is prepared. Other tools that carry a sql or query arg pass
        // through untouched.
        if (sql != null && "executeQuery".equals(tool)) {
            AgentObservation refused = prepareSql(action, args, sql, context, start);
            if (refused != null) {
                return refused;
            }
        }
        // Summary args are filled in before the guard runs, so the guard judges the completed
        // summary. A failing decision is returned as blocked with its blockers and suggested
        // actions, and the finish skill never runs.
        if ("finish".equals(tool) && completionGuard != null) {
            if (finishSummaryQualityService != null) {
                finishSummaryQualityService.ensureSummaryArgs(action, context, executedSteps);
            }
            CompletionDecision decision = completionGuard.prepareFinalSubmission(context, action, executedSteps);
            if (decision != null && !decision.isPassed()) {
                Map<String, Object> blocked = new LinkedHashMap<>();
                blocked.put("success", false);
                blocked.put("error", completionGuard.normalizeFinishBlockReason(decision));
                blocked.put("blockers", decision.getBlockers());
                blocked.put("suggestedActions", decision.getSuggestedActions());
                return AgentObservation.blocked(blocked, String.valueOf(blocked.get("error")), elapsed(start));
            }
        }
        // 4. run the skill (and start its plan step)
        markStepRunning(action, context);
        Map<String, Object> result = runSkill(tool, args, context);
        // 4b. a result that waits on the user (question, UI input, file access or change, snippet write) suspends the run
        AgentObservation waiting = awaitUserIfAsked(action, result, context);
        // The first suspension handler that claims the result wins. The run stops here, before any
        // remediation.
        if (waiting != null) {
            return waiting;
        }
        // 5. remediation
        if (!Boolean.TRUE.equals(result.get("success")) && sql != null && "executeQuery".equals(tool)) {
            // Runs only for executeQuery with SQL whose result lacks a Boolean true success. A
            // missing success key also counts as failure.
            result = retryWithFix(action, args, result, context, turnState);
        }
        // Deterministic remediation sees every result, successful or not, after any SQL retry.
        if (deterministicRemediationService != null) {
            result = deterministicRemediationService.applyDeterministicRemediation(action, result, context);
        }
        if ("finish".equals(tool)) {
            // Finish results are grounded last, after remediation.
            result = groundFinish(action, result, context, executedSteps);
        }
        long duration = elapsed(start);
        // Success depends only on a Boolean true success entry. Anything else becomes a failure
        // observation that carries the whole result.
        return Boolean.TRUE.equals(result.get("success"))
                ? AgentObservation.success(result, duration)
                : failureObservation(result, duration);
    }

    /**
     * Tries the suspension handlers in a fixed order: ask-user, UI input, file permission, snippet
     * write, file mutation. The first non-null observation is returned; null means the run
     * continues.
     */
    private AgentObservation awaitUserIfAsked(AgentAction action, Map<String, Object> result, AgentContext context) {
        if (confirmationHandler == null) {
            return null;
        }
        AgentObservation waiting = confirmationHandler.handleAskUserSuspension(action, result, context);
        if (waiting == null) {
            waiting = confirmationHandler.handleRenderUIInputSuspension(action, result, context);
        }
        if (waiting == null) {
            waiting = confirmationHandler.handleFilePermissionSuspension(action, result, context);
        }
        if (waiting == null) {
            waiting = confirmationHandler.handleSnippetWriteSuspension(action, result, context);
        }
        if (waiting == null) {
            waiting = confirmationHandler.handleFileMutationSuspension(action, result, context);
        }
        return waiting;
    }

    /** Rewrites dialect slips, applies safe pre-fixes and refuses SQL the verifier blocks; null when it may run. */
    private AgentObservation prepareSql(AgentAction action, Map<String, Object> args, String sql,
                                        AgentContext context, long start) {
        String current = sql;
        if (sqlRewriter != null) {
            // The dialect rewrite runs first. Its change list is recorded in args so the edits
            // travel with the action.
            MaxComputeSqlRewriter.RewriteResult rewrite = sqlRewriter.rewrite(current);
            if (rewrite.hasChanges()) {
                current = rewrite.getSql();
                args.put("sqlRewriteChanges", rewrite.getChanges());
            }
        }
        if (sqlFixer != null) {
            SqlFixer.FixResult fix = sqlFixer.preValidateAndFix(current);
            // A pre-fix is adopted only when the fixer marks it both fixed and auto-retriable.
            // Otherwise the SQL continues unchanged.
            if (fix.isFixed() && fix.canAutoRetry()) {
                current = fix.getFixedSql();
            }
        }
        if (sqlVerifier != null) {
            SqlVerifier.VerificationResult verification = sqlVerifier.verify(current, context);
            // Verifier errors refuse the query. The refusal sets needsSqlFix and includes the SQL
            // as it was checked, so the agent sees exactly what was blocked. Warnings alone only
            // annotate args.
            if (verification.hasErrors()) {
                Map<String, Object> blocked = new LinkedHashMap<>();
                blocked.put("success", false);
                blocked.put("sql", current);
                blocked.put("error", verification.getBlockReason());
                blocked.put("errors", verification.getErrors());
                blocked.put("needsSqlFix", true);
                return AgentObservation.blocked(blocked, verification.getBlockReason(), elapsed(start));
            }
            if (verification.hasWarnings()) {
                args.put("verifierWarnings", verification.getWarnings());
            }
        }
        // The final SQL goes back under the key the caller used. "query" is used only when that
        // key exists and "sql" doesn't; otherwise it is "sql". So {query: ...} keeps query, and
        // args that hold both get sql replaced.
        args.put(args.containsKey("query") && !args.containsKey("sql") ? "query" : "sql", current);
        return null;
    }

    /** One automatic retry when the fixer knows a sure fix for the error, within the re-execute limit. */
    private Map<String, Object> retryWithFix(AgentAction action, Map<String, Object> args, Map<String, Object> result,
                                             AgentContext context, TurnState turnState) {
        String sql = sqlOf(args);
        String errorCode = result.get("errorCode") instanceof String s ? s : null;
        String error = result.get("error") != null ? String.valueOf(result.get("error")) : null;
        // Retries are counted per plan step index, or per SQL text when the action has no step.
        // The limit therefore applies to the same step across iterations of the turn.
        String key = "sqlfix:" + (action.getPlanStepIndex() != null ? action.getPlanStepIndex() : sql);
        // Without rules config the limit is one retry. With no TurnState nothing is counted, and a
        // fix is attempted on every call.
        int limit = rulesConfig != null ? rulesConfig.getRemediationReExecuteLimit() : 1;
        if (sqlFixer != null && (turnState == null || turnState.getRetryCount(key) < limit)) {
            SqlFixer.FixResult fix = sqlFixer.tryFix(sql, errorCode, error);
            // The counter is bumped only when a fix is actually applied. With limit 1, the first
            // applicable fix runs, and a later failure on the same key goes straight to
            // enrichment.
            if (fix.isFixed() && fix.canAutoRetry()) {
                if (turnState != null) {
                    turnState.incrementRetryCount(key);
                }
                log.info("[ActionExecutor] Auto-fix retry: {}", fix.getFixDescription());
                // The fixed SQL is always written under "sql", even when the action used "query".
                // Since sqlOf prefers "sql", later reads see the fix.
                args.put("sql", fix.getFixedSql());
                Map<String, Object> retried = runSkill(action.getTool(), args, context);
                // The retried result is tagged with the fix description whether it succeeded or
                // not.
                retried.put("autoFixApplied", fix.getFixDescription());
                if (Boolean.TRUE.equals(retried.get("success"))) {
                    return retried;
                }
                // A failed retry's result is returned in place of the first one.
                result = retried;
            }
        }
        // Enrichment gets the current SQL from args, which is the fixed SQL after a retry. It gets
        // the error code and message of the first run.
        if (sqlErrorContextEnricher != null) {
            result = new LinkedHashMap<>(result);
            result.put("errorContext", sqlErrorContextEnricher.enrichErrorContext(sqlOf(args), errorCode, error,
                    result.get("suggestion") instanceof String s ? s : null, context));
        }
        return result;
    }

    /**
     * Grounds the finish summary in the executed steps, aligns the result with it, and then caps
     * the summary length. Each stage is skipped when its service is absent.
     */
    private Map<String, Object> groundFinish(AgentAction action, Map<String, Object> result, AgentContext context,
                                             List<AgentStep> executedSteps) {
        Map<String, Object> out = result;
        if (finishGroundingService != null) {
            ReActQueryGroundingService.FinishSummaryGrounding grounding =
                    finishGroundingService.maybeGroundFinishSummary(action, context, executedSteps);
            out = finishGroundingService.alignFinishResultWithGroundedSummary(out, grounding);
        }
        if (finishSummaryQualityService != null) {
            out = finishSummaryQualityService.enforceLengthCap(action, out);
        }
        return out;
    }

    /**
     * Always returns a fresh mutable LinkedHashMap, so callers may add keys. Every failure becomes
     * a map with success false instead of an exception.
     */
    private Map<String, Object> runSkill(String tool, Map<String, Object> args, AgentContext context) {
        if (skillRegistry == null) {
            return new LinkedHashMap<>(Map.of("success", false, "error", "No skill registry"));
        }
        try {
            // Without an executor, or with a non-positive timeout, the skill runs inline with no
            // time limit.
            if (sharedExecutor == null || stepTimeoutMs <= 0) {
                return new LinkedHashMap<>(skillRegistry.executeSkill(tool, args, context));
            }
            return new LinkedHashMap<>(CompletableFuture
                    .supplyAsync(() -> skillRegistry.executeSkill(tool, args, context), sharedExecutor)
                    .get(stepTimeoutMs, TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            // On timeout the caller stops waiting. The future is not cancelled, so the skill may
            // still be running on the executor.
            return new LinkedHashMap<>(Map.of("success", false, "error", "TIMEOUT: " + tool + " exceeded " + stepTimeoutMs + " ms"));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return new LinkedHashMap<>(Map.of("success", false, "error", "INTERRUPTED: " + tool));
        } catch (Exception e) {
            // Covers exceptions thrown inline and ExecutionException from the async path, whose
            // message carries the text of its cause.
            log.warn("[ActionExecutor] {} failed: {}", tool, e.getMessage());
            return new LinkedHashMap<>(Map.of("success", false, "error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Moves the action's plan step from pending to running and records its start time. Missing or
     * out-of-range indexes, and steps in any other status, are left alone, so a step that runs
     * again keeps its first start time.
     */
    private static void markStepRunning(AgentAction action, AgentContext context) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        Integer index = action.getPlanStepIndex();
        if (plan == null || plan.getSteps() == null || index == null || index < 0 || index >= plan.getSteps().size()) {
            return;
        }
        ExecutionPlan.PlanStep step = plan.getSteps().get(index);
        if ("pending".equals(step.getStatus())) {
            step.setStatus("running");
            step.setStartedAtMs(System.currentTimeMillis());
        }
    }

    /**
     * Uses "failed" when the result has no error key, but an error key holding null gives "null".
     * The full result is attached to the observation.
     */
    private static AgentObservation failureObservation(Map<String, Object> result, long duration) {
        AgentObservation obs = AgentObservation.failure(String.valueOf(result.getOrDefault("error", "failed")), duration);
        obs.setResult(result);
        return obs;
    }

    /**
     * "sql" wins over "query" when both are set, and values that aren't strings are converted to
     * strings.
     */
    private static String sqlOf(Map<String, Object> args) {
        Object sql = args.get("sql") != null ? args.get("sql") : args.get("query");
        return sql != null ? String.valueOf(sql) : null;
    }

    private static long elapsed(long start) {
        return System.currentTimeMillis() - start;
    }

    public CompletionGuard getCompletionGuard() {
        return completionGuard;
    }

    /**
     * Without a guard, finish actions run with no completion check.
     */
    public void setCompletionGuard(CompletionGuard completionGuard) {
        this.completionGuard = completionGuard;
    }

    public void setRuntimeControl(AgentRuntimeControl runtimeControl) {
        this.runtimeControl = runtimeControl;
    }

    public void setEventEmitterRegistry(EventEmitterRegistry eventEmitterRegistry) {
        this.eventEmitterRegistry = eventEmitterRegistry;
    }

    /**
     * Skills run asynchronously under the timeout only when this executor is set and stepTimeoutMs
     * is positive.
     */
    public void setSharedExecutor(Executor sharedExecutor) {
        this.sharedExecutor = sharedExecutor;
    }

    public void setSqlRewriter(MaxComputeSqlRewriter sqlRewriter) {
        this.sqlRewriter = sqlRewriter;
    }

    public void setSqlReviewService(SqlReviewService sqlReviewService) {
        this.sqlReviewService = sqlReviewService;
    }
}

/*
 * Runs a named analysis mode as a batch of SQL queries and turns their rows into findings. It
 * keeps each analysis's query handles in the agent context, so a later call can resume from
 * archived results instead of resubmitting SQL. execute resolves the mode's handler, infers and
 * validates arguments, screens identifier arguments and SQL, and applies partition and join
 * runtime guards. It then runs every query in a copied child context under one shared deadline.
 * Each raw result becomes a receipt, and any receipt that is not complete stops computation with
 * pending or incomplete recovery data. The static restore and refresh methods rebuild saved
 * handles from session archives or registered async futures.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.evidence.Finding;
import com.mivelor.server.agent.core.evidence.MaxComputeSqlGuard;
import com.mivelor.server.agent.core.evidence.ModeHandler;
import com.mivelor.server.agent.core.evidence.ModeRouter;
import com.mivelor.server.agent.core.evidence.QuerySpec;
import com.mivelor.server.agent.core.execution.PerActionContext;
import com.mivelor.server.agent.core.guard.JoinFanoutGuard;
import com.mivelor.server.agent.core.guard.PartitionEnforcementGuard;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 专家证据技能——将"如何看 MaxCompute 表"的诊断逻辑固化为 Agent 可调用的技能。
 * <p>
 * 通过 ModeRouter 将 mode 参数分发到对应的 ModeHandler，实现：
 * <ul>
 *   <li>解耦 SQL 模板、参数校验和结果计算逻辑</li>
 *   <li>新增 mode 只需添加 Handler 类 + 注册，不修改本类</li>
 *   <li>通过 MaxComputeSqlGuard 做 SQL 安全校验</li>
 * </ul>
 * <p>
 * L2 查询通过 {@code BiFunction<String, AgentContext, Map>} 注入。
 *
 * @see com.mivelor.server.agent.core.evidence.ModeRouter
 * @see com.mivelor.server.agent.core.evidence.ModeHandler
 */
public class ExpertEvidenceSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(ExpertEvidenceSkill.class);

    /**
     * Tool name. The recovery text built in execute spells this name literally, so renaming it
     * means changing that message as well.
     */
    public static final String NAME = "computeExpertEvidence";
    /**
     * Wall-clock budget in milliseconds for all queries of one analysis together, not for each
     * query. analysisDeadline lowers it when the context carries a smaller step timeout.
     */
    private static final long TOTAL_TIMEOUT_MS = 110_000;

    /**
     * Supplies the handler for each mode, the list of accepted modes used by getParameters, and
     * the skill description.
     */
    private final ModeRouter modeRouter;
    /**
     * Checks every freshly built query in one call. Resumed analyses skip it because their SQL was
     * checked when it was first built.
     */
    private final MaxComputeSqlGuard sqlGuard;
    /** L2 查询执行器 */
    private final BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor;
    /**
     * Computed once in the constructor, so modes registered with the router afterwards do not
     * appear in it.
     */
    private final String description;
    /**
     * Optional pool for parallel execution. When it is null, every query runs in turn on the
     * calling thread.
     */
    private final ExecutorService executor;
    /**
     * Consulted only when restoring receipts, to find futures whose session, tool call and turn
     * still match a saved handle.
     */
    private final AsyncQueryRegistry asyncRegistry;
    /**
     * Reads archived and per-turn query results when a saved analysis is resumed. When it is null,
     * restoreReceipt can only apply the outcome of a failed or cancelled future.
     */
    private final SessionManager sessionManager;
    /** Runtime guards (partition enforcement + join fan-out). Nullable = guards on. */
    private final AgentFeatureFlags featureFlags;

    /**
     * Minimal form. With no feature flags both runtime guards run, with no executor queries run
     * sequentially, and there is no registry or session manager for resumes.
     */
    public ExpertEvidenceSkill(ModeRouter modeRouter,
                                MaxComputeSqlGuard sqlGuard,
                                BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor) {
        this(modeRouter, sqlGuard, sqlExecutor, null, null, null, null);
    }

    /**
     * Adds feature flags, which can switch off the partition or join guard and set the default
     * partition window. Execution stays sequential.
     */
    public ExpertEvidenceSkill(ModeRouter modeRouter,
                                MaxComputeSqlGuard sqlGuard,
                                BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor,
                                AgentFeatureFlags featureFlags) {
        this(modeRouter, sqlGuard, sqlExecutor, featureFlags, null, null, null);
    }

    /**
     * Full form. A null executor means sequential execution, a null featureFlags turns both guards
     * on, and a null registry or session manager limits what a resume can recover.
     */
    public ExpertEvidenceSkill(ModeRouter modeRouter,
                                MaxComputeSqlGuard sqlGuard,
                                BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor,
                                AgentFeatureFlags featureFlags,
                                ExecutorService executor,
                                AsyncQueryRegistry asyncRegistry,
                                SessionManager sessionManager) {
        this.executor = executor;
        this.asyncRegistry = asyncRegistry;
        this.sessionManager = sessionManager;
        this.modeRouter = modeRouter;
        this.sqlGuard = sqlGuard;
        this.sqlExecutor = sqlExecutor;
        this.featureFlags = featureFlags;
        // A null router gives an empty description instead of failing construction.
        this.description = modeRouter != null ? modeRouter.buildDescription() : "";
    }

    @Override
    public String getName() { return NAME; }

    @Override
    public String getDescription() { return description; }

    /**
     * At schema level only mode is required. Which other parameters a mode needs is checked by its
     * handler's validateParams inside execute.
     */
    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.enumeration("mode", "Analysis mode", true,
                        modeRouter.registeredModes()),
                new SkillParameter("analysisId", "string",
                        "Resume the returned analysisId after query completion; reads archived receipts without resubmitting SQL", false),
                new SkillParameter("tables", "array",
                        "Target table(s); required by every mode except event (event uses trigger_table/action_table)", false),
                new SkillParameter("metric", "string",
                        "Metric column or aggregate expr (window/forecast/anomaly/attribution; attribution needs a SUM(...)-style aggregate; not used by kpi)", false),
                new SkillParameter("dimensions", "array",
                        "GROUP BY dimensions", false),
                // rate mode params
                new SkillParameter("numerator", "string",
                        "Numerator column (for rate mode)", false),
                new SkillParameter("denominator", "string",
                        "Denominator column (for rate mode)", false),
                // window mode params
                new SkillParameter("windows", "string",
                        "Window sizes, comma-separated (default: 1,7,14,30)", false),
                new SkillParameter("end_date", "string",
                        "End date (yyyyMMdd or yyyy-MM-dd, auto-detected)", false),
                new SkillParameter("date_column", "string",
                        "Date partition column (default: ds)", false),
                // kpi mode params
                new SkillParameter("kpis", "array",
                        "KPI definitions [{name,expr,type}] (for kpi mode)", false),
                new SkillParameter("compare_ds", "string",
                        "Compare date for KPI mode", false),
                // cumulative mode params
                new SkillParameter("value_column", "string",
                        "Value column (for cumulative mode)", false),
                new SkillParameter("thresholds", "array", "Threshold values (for cumulative mode)", false),
                new SkillParameter("entity_column", "string", "Entity identifier column", false),
                // segment mode params
                new SkillParameter("state_column", "string", "State column (for segment mode)", false),
                new SkillParameter("time_column", "string", "Time column (for segment mode)", false),
                // concentration mode params
                new SkillParameter("identifier_columns", "array",
                        "Identifier columns (for concentration)", false),
                new SkillParameter("diversity_column", "string",
                        "Diversity column (for concentration)", false),
                // event mode params
                new SkillParameter("trigger_table", "string",
                        "Trigger event table (for event mode)", false),
                new SkillParameter("action_table", "string",
                        "Action event table (for event mode)", false),
                new SkillParameter("join_key", "string",
                        "Join key between tables (for event mode)", false),
                new SkillParameter("trigger_time", "string",
                        "Trigger time column (for event mode)", false),
                new SkillParameter("action_time", "string",
                        "Action time column (for event mode)", false),
                new SkillParameter("window_minutes", "number",
                        "Time window in minutes (for event, default: 10)", false),
                // forecast mode params
                new SkillParameter("forecast_horizon", "number",
                        "Days to predict (for forecast mode, default: 7)", false),
                new SkillParameter("history_days", "number",
                        "Days of history data (for forecast mode, default: 90)", false),
                new SkillParameter("confidence_level", "number",
                        "Confidence level 0.8/0.9/0.95 (for forecast, default: 0.9)", false),
                // anomaly mode params
                new SkillParameter("lookback_days", "number",
                        "Baseline lookback window (for anomaly mode, default: 30)", false),
                new SkillParameter("z_threshold", "number",
                        "Z-Score anomaly threshold (for anomaly, default: 2.5)", false),
                new SkillParameter("change_threshold", "number",
                        "Day-over-day change rate threshold (for anomaly, default: 0.5)", false),
                // attribution mode params
                new SkillParameter("baseline_range", "array",
                        "Baseline date range [start, end] (for attribution)", false),
                new SkillParameter("compare_range", "array",
                        "Compare date range [start, end] (for attribution)", false),
                new SkillParameter("method", "string",
                        "Attribution method: dimension_single(default)|dimension_cross|metric_factor|metric_correlation", false),
                new SkillParameter("top_n", "number",
                        "Max segments to return (default: 10)", false),
                new SkillParameter("factors", "array",
                        "Factor definitions [{name,expr}] for metric_factor", false),
                new SkillParameter("candidate_metrics", "array",
                        "Candidate metrics [{name,expr}] for metric_correlation", false),
                new SkillParameter("parent_filter", "array",
                        "Drilldown filter [{column,value}] for attribution", false),
                new SkillParameter("min_contribution_pct", "number",
                        "Min contribution% threshold (default: 1.0)", false),
        };
    }

    /**
     * Returns success with findings only when every receipt is complete. A run with any pending
     * receipt also returns success=true, but with status pending and no findings. Validation,
     * build, guard, terminal-query and computation failures all return success=false. Passing
     * analysisId reuses the saved mode, args and query handles, and never builds or submits new
     * SQL.
     */
    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // The start time feeds both the duration metric and the analysis deadline, so time spent
        // on validation and guards is taken from the query budget.
        long startMs = System.currentTimeMillis();

        // 1. Extract and validate mode
        String mode = asString(args.get("mode"));
        // mode is required even on a resume, although a resumed analysis then replaces it with the
        // saved mode.
        if (mode == null || mode.isBlank()) {
            return SkillResult.failure("参数 mode 不能为空");
        }
        // Without a string analysisId, the parent tool-call id is used, so a second call under the
        // same tool-call identity finds the analysis this one saves. A non-string analysisId value
        // is ignored here but still triggers the unknown-id check below.
        String analysisId = args.get("analysisId") instanceof String id ? id : parentCallId(context);
        Map<String, Object> saved = savedAnalysis(context, analysisId);
        // An explicit analysisId that matches no saved entry is rejected, rather than starting a
        // fresh run that would submit the SQL again.
        if (args.containsKey("analysisId") && saved == null) {
            return SkillResult.failure("Unknown analysisId; do not resubmit SQL to recover a missing receipt.");
        }
        // On resume the saved mode and args replace the caller's, so computation uses the same
        // parameters the saved queries were built from. saveAnalysis stored the args after
        // inference, so inference is not repeated.
        if (saved != null) {
            mode = asString(saved.get("mode"));
            args = (Map<String, Object>) saved.get("args");
        }
        final String analysisMode = mode;

        // 2. Resolve handler
        ModeHandler handler = modeRouter.resolve(mode);
        // resolve gives null for an unregistered mode. The failure lists the registered modes so
        // the caller can pick a valid one.
        if (handler == null) {
            return SkillResult.failure("未实现的 mode: " + mode
                    + "。可用 mode: " + modeRouter.registeredModes());
        }

        // 3.1 Apply inferParams for missing optional params (defaults)
        Map<String, Object> effectiveArgs = args;
        // Inference runs only for fresh analyses, and only when the context already holds table
        // schemas. Otherwise the args pass through unchanged.
        if (saved == null && context != null && context.getKnownTableSchemas() != null
                && !context.getKnownTableSchemas().isEmpty()) {
            effectiveArgs = handler.inferParams(args, context.getKnownTableSchemas());
        }

        // 3.2 Validate mode-specific params
        String validationError = saved == null ? handler.validateParams(effectiveArgs, context) : null;
        // Validation is skipped on resume, because an analysis is saved only after its args passed
        // this check.
        if (validationError != null) {
            return SkillResult.failure("参数校验失败: " + validationError);
        }

        // 3.2b Identifier argument whitelist: these args end up in SQL
        // identifier positions. Reject any value containing SQL punctuation
        // or whitespace (a space would let one identifier inject a whole
        // extra predicate). This is a defense-in-depth guard only.
        String identifierError = checkIdentifierArgs(effectiveArgs);
        // This check also runs on resumed args and after inference, so values a handler inferred
        // are screened too.
        if (identifierError != null) {
            log.warn("[ExpertEvidence] identifier whitelist rejected: {}", identifierError);
            return SkillResult.failure("参数校验失败: " + identifierError);
        }

        // 4. Build queries — failures return success=false for Agent self-correction
        List<QuerySpec> queries;
        try {
            // A resume rebuilds specs from the saved handles, with fixed values for the other
            // fields. These specs are never executed on that path; they only supply ids for the
            // checks below and the query count.
            queries = saved == null ? handler.buildQueries(effectiveArgs, context)
                    : ((List<Map<String, Object>>) saved.get("queries")).stream()
                            .map(handle -> new QuerySpec(asString(handle.get("id")), asString(handle.get("purpose")),
                                    asString(handle.get("sql")), List.of(), 0, 60_000, false, true)).toList();
        } catch (Exception e) {
            // Build errors, like the other failures before execution, come back as success=false
            // with a fallback hint instead of an exception.
            log.warn("[ExpertEvidence] buildQueries failed for mode={}: {}", mode, e.getMessage());
            return failWithHint(mode, "SQL 构建失败: " + e.getMessage());
        }

        // A null or empty list fails here. A resume whose saved handle list is empty also ends up
        // here.
        if (queries == null || queries.isEmpty()) {
            return failWithHint(mode, "buildQueries 返回空列表");
        }
        // Ids must be non-blank and unique because childCallId and receipt identity are built from
        // them. Two queries both named q1 under parent p would both become p/query/2:q1, and their
        // receipts could not be told apart.
        if (queries.stream().anyMatch(query -> query.id() == null || query.id().isBlank())
                || queries.stream().map(QuerySpec::id).distinct().count() != queries.size()) {
            return failWithHint(mode, "QuerySpec.id must be non-empty and unique within the parent analysis");
        }

        // 4.5 SqlGuard validation — failures return success=false for Agent self-correction
        String guardError = saved == null ? sqlGuard.checkAll(queries) : null;
        // The SQL guard runs only on freshly built SQL. Saved queries were checked before they
        // were first run.
        if (guardError != null) {
            log.warn("[ExpertEvidence] SqlGuard rejected: {}", guardError);
            return failWithHint(mode, "SQL 安全校验失败: " + guardError);
        }

        // 4.6 Runtime guards — partition enforcement + join fan-out
        // detection. Both record-don't-block: they never fail the skill.
        List<String> guardWarnings = new ArrayList<>();
        // Runtime guards may swap in specs with rewritten SQL. They only add warnings and never
        // fail the skill.
        if (saved == null) {
            queries = applyRuntimeGuards(queries, effectiveArgs, context, guardWarnings);
        }

        // 5. Execute queries (parallel when more than one query and executor available)
        final String currentAnalysisId = analysisId;
        // A resume only reads receipts back and never calls sqlExecutor. A fresh run executes
        // against a deadline measured from startMs.
        List<Map<String, Object>> receipts = saved != null ? restoreReceipts(context, (List<Map<String, Object>>) saved.get("queries"))
                : executeQueriesParallel(queries, context, currentAnalysisId, analysisDeadline(context, startMs));
        // Saved before the completeness check, so a pending or failed run can be resumed by
        // analysisId. An entry with the same id is overwritten, and the saved args are the
        // effective ones.
        saveAnalysis(context, currentAnalysisId, analysisMode, effectiveArgs, receipts);
        // Findings are computed only when every receipt is complete. A single unfinished query
        // blocks the whole analysis.
        if (!receipts.stream().allMatch(ExpertEvidenceSkill::isCompleteReceipt)) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("mode", analysisMode);
            data.put("analysisId", currentAnalysisId);
            data.put("queries", receipts);
            data.put("findings", List.of());
            // Pending wins when setting status, but a terminal failure decides the recovery text.
            // For example, one running receipt and one timeout receipt give status pending
            // together with the start-fresh instruction.
            boolean pending = receipts.stream().anyMatch(ExpertEvidenceSkill::isPendingReceipt);
            boolean terminalFailure = receipts.stream().anyMatch(ExpertEvidenceSkill::isTerminalReceiptFailure);
            data.put("status", pending ? "pending" : "incomplete");
            data.put("pending", pending);
            data.put("retryable", false);
            // Terminal failures point to a new analysis, because resuming would only restore the
            // same failed receipts. In every other case, resuming the same id recovers the
            // handles.
            String recovery = terminalFailure
                    ? "Correct the query inputs, permissions, or result-size limits, then start a fresh analysis with a new tool-call identity and without analysisId. Do not resume terminal analysisId='"
                    + currentAnalysisId + "'. Wait for any still-running queries; do not resubmit unchanged SQL."
                    : "After existing queries complete or archive access is restored, call computeExpertEvidence(mode='"
                    + analysisMode + "', analysisId='" + currentAnalysisId
                    + "') to recover the original handles and compute from archived receipts. Do not resubmit SQL.";
            data.put("nextSteps", recovery);
            SkillResult incomplete = SkillResult.success("Expert analysis " + (pending ? "pending" : "incomplete")
                    + "; no findings computed. " + recovery, data);
            // A pending result stays success=true so the caller waits and resumes. Incomplete
            // results are switched to success=false.
            if (!pending) {
                incomplete.setSuccess(false);
                incomplete.setError("Required query failed, truncated, incomplete, or unarchived");
            }
            return incomplete;
        }
        // Rows are passed in receipt order, which follows query order in both the execution and
        // restore paths. Handlers can therefore index results by the position of their queries.
        List<List<Map<String, Object>>> queryResults = receipts.stream()
                .map(ExpertEvidenceSkill::receiptRows).toList();

        // 6. Compute results — failures return success=false
        List<Finding> findings;
        try {
            // The handler receives the effective args, which on resume are the saved ones.
            findings = handler.computeResult(queryResults, effectiveArgs);
        } catch (Exception e) {
            log.warn("[ExpertEvidence] computeResult failed for mode={}: {}", mode, e.getMessage());
            // Receipts are returned even when computation fails, and the saved analysis entry
            // still points at them, so no query needs to be resubmitted.
            SkillResult failed = SkillResult.success(
                    "Computation failed; query receipts retained. Do not resubmit SQL.",
                    Map.of("mode", analysisMode, "analysisId", currentAnalysisId, "queries", receipts,
                            "findings", List.of(), "retryable", false, "status", "incomplete"));
            failed.setSuccess(false);
            failed.setError("计算失败: " + e.getMessage());
            return failed;
        }

        // Duration covers the whole call, including validation and guards, not only the time spent
        // in queries.
        long durationMs = System.currentTimeMillis() - startMs;
        log.info("[ExpertEvidence] mode={} executed in {}ms, findings={}, queries={}",
                mode, durationMs, findings.size(), queries.size());

        // 7. Build structured result. Each finding carries the analysis mode.
        Map<String, Object> result = new LinkedHashMap<>();
        // On resume, mode was replaced by the saved mode, so here it always equals analysisMode.
        result.put("mode", mode);
        // Each finding map gets a mode entry, which overwrites any mode the finding itself put
        // there.
        result.put("findings", findings.stream().map(finding -> {
            Map<String, Object> map = finding.toMap();
            map.put("mode", analysisMode);
            return map;
        }).toList());
        result.put("analysisId", currentAnalysisId);
        result.put("status", "completed");
        result.put("queries", receipts);
        // queryCount counts specs; on resume these are the specs rebuilt from saved handles.
        result.put("metrics", Map.of(
                "durationMs", durationMs,
                "queryCount", queries.size(),
                "findingCount", findings.size()
        ));
        // Warnings appear only on fresh runs, since runtime guards are skipped on resume.
        if (!guardWarnings.isEmpty()) {
            result.put("guardWarnings", guardWarnings);
            log.info("[ExpertEvidence] mode={} guardWarnings={}", mode, guardWarnings);
        }

        // 8. Build digest for LLM consumption
        StringBuilder msg = new StringBuilder();
        // The text summary has a header with mode, finding count and duration, followed by one
        // digest line per finding.
        msg.append(String.format("Expert Evidence [%s]: %d findings in %dms\n", mode, findings.size(), durationMs));
        for (Finding f : findings) {
            msg.append("  ").append(f.toDigest()).append("\n");
        }

        return SkillResult.success(msg.toString(), result);
    }

    /**
     * Runtime guards on the SQL about to execute.
     *
     * <p>For each target table, {@link PartitionEnforcementGuard#enforceOnSql}
     * may rewrite the query with a partition filter so it still runs; when
     * nothing was rewritten, missing-partition observations are recorded into
     * {@code warnings}. Join fan-out observations are recorded too.
     *
     * <p>Any thrown exception is caught per-query so a guard bug is itself
     * non-blocking.
     */
    private List<QuerySpec> applyRuntimeGuards(List<QuerySpec> queries,
                                              Map<String, Object> args,
                                              AgentContext context,
                                              List<String> warnings) {
        // A null flags object turns both guards on. With both guards off, the input list is
        // returned as it is.
        boolean partitionOn = featureFlags == null || featureFlags.isPartitionEnforcementEnabled();
        boolean joinGuardOn = featureFlags == null || featureFlags.isJoinFanoutGuardEnabled();
        if (!partitionOn && !joinGuardOn) return queries;

        // Partition window in days: 30 without flags, otherwise the configured default.
        int days = featureFlags != null ? featureFlags.getPartitionDefaultDays() : 30;
        // The same table list is applied to every query, whichever tables a given query actually
        // reads.
        List<String> tables = extractTables(args);
        List<QuerySpec> guarded = new ArrayList<>(queries.size());
        for (QuerySpec q : queries) {
            // current starts as the input spec and is replaced only after a rewrite, so if an
            // exception occurs the last good spec is kept.
            QuerySpec current = q;
            try {
                // Partition enforcement — rewrite SQL for the target tables.
                if (partitionOn && context != null) {
                    // Partition enforcement is skipped entirely when the context is null.
                    boolean rewritten = false;
                    String sql = current.sql();
                    // Each table's enforcement sees the SQL already rewritten for earlier tables.
                    // With tables [a, b], the filter for b is added on top of the filter for a.
                    for (String table : tables) {
                        PartitionEnforcementGuard.EnforcementResult res =
                                PartitionEnforcementGuard.enforceOnSql(sql, table, context, days);
                        if (res.applied()) {
                            sql = res.sql();
                            rewritten = true;
                            log.info("[ExpertEvidence] partition filter enforced on {} query {}: {}",
                                    table, current.id(), res.condition());
                        }
                    }
                    // Only the SQL changes; id, purpose, limits and flags are carried over.
                    if (rewritten) {
                        current = new QuerySpec(current.id(), current.purpose(), sql, current.expectedColumns(),
                                current.maxRows(), current.timeoutMs(), current.requiresPartition(),
                                current.allowFullScan());
                    } else {
                        // Nothing was rewritten: record the diagnostic warnings instead.
                        for (String w : PartitionEnforcementGuard
                                .analyzeMissingPartitionFilters(current.sql(), context)) {
                            // Missing-partition warnings are recorded only when no table was
                            // rewritten. A rewrite for one table suppresses the warnings for the
                            // other tables.
                            warnings.add("[" + current.id() + "] " + w);
                        }
                    }
                }
                // Join fan-out detection
                if (joinGuardOn) {
                    // Join analysis sees the SQL after any partition rewrite.
                    for (String w : JoinFanoutGuard.analyze(current.sql())) {
                        warnings.add("[" + current.id() + "] " + w);
                    }
                }
            } catch (Exception e) {
                // A guard exception is logged and the spec is kept as it stood. Warnings added
                // before the exception stay in the list.
                log.warn("[ExpertEvidence] Runtime guard failed on query {} (fail-open): {}",
                        current.id(), e.getMessage());
            }
            // The output keeps the input order and size, with one spec per query.
            guarded.add(current);
        }
        return guarded;
    }

    private static List<String> extractTables(Map<String, Object> args) {
        // Collects the tables entries, then trigger_table and action_table. Null or blank values
        // are skipped, non-string values are converted to strings, and duplicates are kept.
        List<String> tables = new ArrayList<>();
        if (args.get("tables") instanceof List<?> list) {
            for (Object t : list) if (t != null && !String.valueOf(t).isBlank()) tables.add(String.valueOf(t));
        }
        for (String key : new String[]{"trigger_table", "action_table"}) {
            Object t = args.get(key);
            if (t != null && !String.valueOf(t).isBlank()) tables.add(String.valueOf(t));
        }
        return tables;
    }

    /**
     * Execute queries in parallel using the executor, collecting a receipt for every query
     * (failed or timed-out queries get a failure receipt).
     * Falls back to sequential if executor is null or only one query.
     */
    private List<Map<String, Object>> executeQueriesParallel(List<QuerySpec> queries,
                                                                AgentContext context,
                                                                String parentId,
                                                                long deadline) {
        // The per-action snapshot and the parent tool call are captured once on the calling
        // thread. Every child, including ones run on pool threads, therefore inherits the same
        // step index and step id.
        PerActionContext.Snapshot action = PerActionContext.capture();
        AgentContext.CurrentToolCall call = context != null ? context.getCurrentToolCall() : null;
        // One context snapshot is taken up front, and each child gets its own copy of it. Children
        // therefore never share a metadata map with each other or with the caller.
        AgentContext snapshot = captureChildContext(context);
        // The dispatch turn id is stamped on every receipt, including the failure receipts created
        // in this method.
        String dispatchTurnId = snapshot.get("turnId") instanceof String turn ? turn : null;
        // A null pool or a single query runs inline, one query after another, in list order.
        if (executor == null || queries.size() == 1) {
            return queries.stream()
                    .map(query -> executeChild(query, context, sqlExecutor, parentId, deadline, call, action,
                            captureChildContext(snapshot), dispatchTurnId))
                    .toList();
        }
        List<Future<Map<String, Object>>> futures = new ArrayList<>();
        List<Map<String, Object>> results = new ArrayList<>();
        for (QuerySpec query : queries) {
            AgentContext child = captureChildContext(snapshot);
            futures.add(executor.submit(() -> executeChild(query, context, sqlExecutor, parentId,
                    deadline, call, action, child, dispatchTurnId)));
        }
        // Futures are awaited in submission order, each for the time left until the shared
        // deadline but at least 1 ms. Once the deadline has passed, a slow query gets a 1 ms wait,
        // times out, is cancelled and receives an incomplete receipt.
        for (int i = 0; i < futures.size(); i++) try {
            results.add(futures.get(i).get(Math.max(1, deadline - System.currentTimeMillis()),
                    TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            // On interrupt, the interrupt flag is restored and every future is cancelled. Later
            // futures that were cancelled then throw CancellationException into the generic branch
            // and get incomplete receipts; futures that had already finished still return their
            // results.
            Thread.currentThread().interrupt();
            futures.forEach(future -> future.cancel(true));
            results.add(queryReceipt(queries.get(i), parentId, Map.of("success", false,
                    "status", "cancelled", "error", "Analysis interrupted; do not resubmit SQL"), dispatchTurnId));
        } catch (Exception e) {
            // Timeouts and execution failures cancel only this future. Its receipt still carries
            // the query identity, so it can be matched later.
            futures.get(i).cancel(true);
            results.add(queryReceipt(queries.get(i), parentId, Map.of("success", false,
                    "status", "incomplete", "error",
                    "Query receipt unavailable: " + e.getMessage() + "; do not resubmit SQL"), dispatchTurnId));
        }
        // One receipt per query, in query order.
        return results;
    }

    public static String parentCallId(AgentContext context) {
        // Order of precedence: the context's current tool call id, then the per-action tool call
        // id, then a random id with the analysis- prefix. A random id is new on each call, so an
        // analysis saved under it can only be reached by passing it back as analysisId.
        AgentContext.CurrentToolCall current = context != null ? context.getCurrentToolCall() : null;
        String id = current != null && current.toolCallId() != null
                ? current.toolCallId() : PerActionContext.currentToolCallId();
        return id != null && !id.isBlank() ? id : "analysis-" + UUID.randomUUID();
    }

    public static String childCallId(String parentId, String queryId) {
        // The query id's length is written before the id itself. Parent p and query a/b give
        // p/query/3:a/b, so the number fixes where the query part begins and ends.
        return parentId + "/query/" + queryId.length() + ":" + queryId;
    }

    public static Map<String, Object> executeChild(QuerySpec query, AgentContext context,
                                            BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor,
                                            String parentId, long deadline) {
        // Public entry point for running a single query outside a batch. The parent call, the
        // per-action snapshot and the child context are all captured from the live context at call
        // time.
        AgentContext child = captureChildContext(context);
        String dispatchTurnId = child.get("turnId") instanceof String turn ? turn : null;
        return executeChild(query, context, sqlExecutor, parentId, deadline,
                context != null ? context.getCurrentToolCall() : null, PerActionContext.capture(),
                child, dispatchTurnId);
    }

    public static long analysisDeadline(AgentContext context, long startMs) {
        // The budget is the smaller of the fixed total and the step timeout minus 5 s, with a
        // floor of 1 ms. stepTimeoutMs 60000 gives 55000, 3000 gives 1, and 200000 leaves 110000.
        long budget = TOTAL_TIMEOUT_MS;
        if (context != null && context.get("stepTimeoutMs") instanceof Number n) {
            budget = Math.min(budget, Math.max(1, n.longValue() - 5_000));
        }
        return startMs + budget;
    }

    private static AgentContext captureChildContext(AgentContext context) {
        // A null context yields an empty child.
        AgentContext child = new AgentContext();
        if (context == null) return child;
        // Metadata is copied shallowly into a concurrent map, so child writes do not reach the
        // caller, but mutable values inside it are still shared. ConcurrentHashMap rejects null
        // keys and values, so a null entry in the metadata makes this line throw.
        child.setMetadata(new ConcurrentHashMap<>(context.getMetadata()));
        child.setSessionId(context.getSessionId());
        child.setSessionType(context.getSessionType());
        child.setConnectionId(context.getConnectionId());
        child.setProjectName(context.getProjectName());
        child.setActiveTable(context.getActiveTable());
        child.setGoal(context.getGoal());
        child.setPlan(context.getPlan());
        // Table contexts, plan and event emitter are set to the objects the getters return; no
        // copy of them is made here.
        child.setTableContexts(context.getTableContexts());
        child.setEventEmitter(context.getEventEmitter());
        // These caches are normal mutable AgentContext fields, not metadata entries.
        // Copy the initial snapshot explicitly so concurrent query children never write
        // into the caller's live caches or into each other.
        child.getKnownTableSchemas().putAll(context.getKnownTableSchemas());
        child.getKnownPartitionedTables().putAll(context.getKnownPartitionedTables());
        return child;
    }

    private static Map<String, Object> executeChild(QuerySpec query, AgentContext context,
                                                    BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor,
                                                    String parentId, long deadline,
                                                    AgentContext.CurrentToolCall parentCall,
                                                    PerActionContext.Snapshot action, AgentContext child,
                                                    String dispatchTurnId) {
        // The caller's per-action state and current tool call are captured first, so the finally
        // block can put them back when the child is done.
        PerActionContext.Snapshot previousAction = PerActionContext.capture();
        AgentContext.CurrentToolCall previousCall = context != null ? context.getCurrentToolCall() : null;
        // The child id is built from the parent id and the query id, which is why query ids must
        // be unique.
        String childId = childCallId(parentId, query.id());
        // Plan step index and step id come from the parent call when it has them, otherwise from
        // the per-action snapshot.
        Integer index = parentCall != null && parentCall.planStepIndex() != null
                ? parentCall.planStepIndex() : action.planStepIndex();
        String step = parentCall != null && parentCall.planStepId() != null
                ? parentCall.planStepId() : action.planStepId();
        // The child call carries the executeQuery tool name together with the parent's plan step.
        var childCall = new AgentContext.CurrentToolCall(childId, step, index, "executeQuery");
        try {
            // The live context points at the child call for as long as the query runs.
            if (context != null) context.setCurrentToolCall(childCall);
            long remaining = deadline - System.currentTimeMillis();
            // When the shared deadline has passed, no SQL is submitted and the receipt reports
            // not_submitted, which counts as a terminal failure.
            if (remaining <= 0) {
                return queryReceipt(query, parentId, Map.of("success", false, "status", "not_submitted",
                        "error", "Analysis budget exhausted before submission"), dispatchTurnId);
            }
            // Per-query budget: the spec's timeout, or 60 s when unset, capped by the time left
            // and by any stepTimeoutMs already in the child, with a floor of 1 ms. For example,
            // timeoutMs 0, 45 s left and a step limit of 30 s give 30000.
            long budget = Math.min(query.timeoutMs() > 0 ? query.timeoutMs() : 60_000, remaining);
            if (child.get("stepTimeoutMs") instanceof Number n) budget = Math.min(budget, n.longValue());
            child.put("stepTimeoutMs", Math.max(1, budget));
            // These entries link the child's execution to the parent analysis and to this query.
            child.put("parentToolCallId", parentId);
            child.put("queryId", query.id());
            child.put("currentToolCallId", childId);
            child.setCurrentToolCall(childCall);
            // Per-action state switches to the child id while keeping the parent's async flag.
            PerActionContext.set(childId, index, step, action.async());
            // A null result from the executor becomes an incomplete receipt, not a completed one.
            Map<String, Object> raw = sqlExecutor.apply(query.sql(), child);
            return queryReceipt(query, parentId, raw != null ? raw : Map.of("success", false,
                    "status", "incomplete", "error", "Missing query receipt; do not resubmit SQL"), dispatchTurnId);
        } catch (Exception e) {
            // An exception becomes a failed receipt. String.valueOf turns a null message into the
            // text null.
            return queryReceipt(query, parentId, Map.of("success", false, "status", "failed",
                    "error", String.valueOf(e.getMessage())), dispatchTurnId);
        } finally {
            // Cleanup runs on every exit, including the not_submitted return. The child call is
            // cleared, the live context gets its previous call back, and the caller's per-action
            // state is restored.
            child.clearCurrentToolCall();
            if (context != null) {
                context.clearCurrentToolCall();
                context.setCurrentToolCall(previousCall);
            }
            PerActionContext.clear();
            previousAction.restore();
        }
    }

    private static Map<String, Object> queryReceipt(QuerySpec query, String parentId,
                                                    Map<String, Object> raw, String dispatchTurnId) {
        // The raw result is copied, so the identity fields written here never change the
        // executor's map.
        Map<String, Object> receipt = new LinkedHashMap<>(raw);
        // The dispatch turn id overrides any turnId in the raw result.
        if (dispatchTurnId != null) {
            receipt.put("turnId", dispatchTurnId);
        }
        // Identity fields always override the raw values. toolUseId is the child call id, matching
        // the id executeChild used.
        receipt.put("id", query.id());
        receipt.put("queryId", query.id());
        receipt.put("purpose", query.purpose());
        receipt.put("parentToolCallId", parentId);
        receipt.put("toolUseId", childCallId(parentId, query.id()));
        // The SQL is filled in only when the raw result did not report its own.
        receipt.putIfAbsent("sql", query.sql());
        // Status is derived only when it is absent: success=false gives failed, a rows list gives
        // completed, and anything else gives incomplete. So a result holding only a rows list and
        // no status becomes completed.
        receipt.putIfAbsent("status", Boolean.FALSE.equals(receipt.get("success"))
                ? "failed" : (receipt.get("rows") instanceof List ? "completed" : "incomplete"));
        Object ref = receipt.get("resultRef");
        // A result stored by reference is also exposed under sourceId, the same key restoreReceipt
        // fills.
        if (ref != null) {
            receipt.put("sourceId", ref);
        }
        return receipt;
    }

    public static boolean isCompleteReceipt(Map<String, Object> receipt) {
        // Completeness is decided by QuerySpec, the same rule execute uses to allow computation.
        return QuerySpec.isCompleteReceipt(receipt);
    }

    public static boolean isPendingReceipt(Map<String, Object> receipt) {
        // A missing status becomes the string null, which matches none of the status sets below.
        String status = String.valueOf(receipt.get("status")).toLowerCase(Locale.ROOT);
        // A paused tool is not a failed query. Keep the analysis resumable
        // instead of asking the caller to start another MaxCompute job.
        // Archival failure deliberately uses the same recovery format; the logical
        // success=false envelope still prevents metrics or findings from being computed.
        if (Boolean.TRUE.equals(receipt.get("waitingConfirmation"))
                || Boolean.TRUE.equals(receipt.get("awaitingToolConfirmation"))
                || Boolean.TRUE.equals(receipt.get("suspended"))
                || receipt.containsKey("persistenceError")
                || Set.of("suspended", "waiting_confirmation").contains(status)) {
            // Paused, awaiting-confirmation and archive-failure receipts count as pending whatever
            // their status, so even status failed with persistenceError set is pending.
            return true;
        }
        // Blocked is checked only after the pause cases, so a blocked receipt that is also
        // awaiting confirmation is still pending.
        if ("blocked".equals(status) || Boolean.TRUE.equals(receipt.get("blocked"))) return false;
        // Otherwise only the statuses running, pending and submitted, or a running flag, count as
        // pending.
        return Set.of("running", "pending", "submitted").contains(status)
                || Boolean.TRUE.equals(receipt.get("running"));
    }

    static boolean isTerminalReceiptFailure(Map<String, Object> receipt) {
        // Pause and archive-failure markers rule out a terminal failure first, so they take
        // precedence over any failure status.
        if (Boolean.TRUE.equals(receipt.get("waitingConfirmation"))
                || Boolean.TRUE.equals(receipt.get("awaitingToolConfirmation"))
                || Boolean.TRUE.equals(receipt.get("suspended"))
                || receipt.containsKey("persistenceError")) return false;
        String status = String.valueOf(receipt.get("status")).toLowerCase(Locale.ROOT);
        if (Set.of("waiting_confirmation", "suspended").contains(status)) return false;
        // Terminal cases are an explicit failure status, a terminated receipt that reports
        // failure, a cancelled or truncated flag, or a blocked receipt that is not also pending.
        if (Set.of("failed", "error", "denied", "rejected", "cancelled", "canceled",
                "not_submitted", "timeout", "timed_out", "truncated", "partial").contains(status)
                || ("terminated".equals(status)
                && (Boolean.FALSE.equals(receipt.get("success"))
                || "failed".equalsIgnoreCase(String.valueOf(receipt.get("terminationStatus")))))
                || Boolean.TRUE.equals(receipt.get("cancelled"))
                || (("blocked".equals(status) || Boolean.TRUE.equals(receipt.get("blocked")))
                && !isPendingReceipt(receipt)) || Boolean.TRUE.equals(receipt.get("truncated"))) return true;
        // Pending is a resumable state, not a terminal failure.
        if (isPendingReceipt(receipt)) return false;
        // A row and result-count mismatch is a complete-result failure even when
        // the adapter omitted an explicit status/success field.
        if (receipt.get("rowCount") instanceof Number count
                && receipt.get("totalRowCount") instanceof Number total
                && count.longValue() != total.longValue()) return true;
        // A rows list must agree with its counts. A rowCount different from the list size, or a
        // totalRowCount above it, is terminal; for example, 100 rows with totalRowCount 250.
        if (receipt.get("rows") instanceof List<?> rows) {
            if (receipt.get("rowCount") instanceof Number count
                    && count.longValue() != rows.size()) return true;
            if (receipt.get("totalRowCount") instanceof Number total
                    && total.longValue() > rows.size()) return true;
        }
        // A receipt that is neither complete, pending nor terminal, such as status incomplete,
        // leads execute to the resume instructions.
        return false;
    }

    /**
     * Unchecked cast of the rows list, which gives null when rows is absent. execute calls this
     * only after every receipt has passed isCompleteReceipt.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> receiptRows(Map<String, Object> receipt) {
        return (List<Map<String, Object>>) receipt.get("rows");
    }

    public static Map<String, Object> receiptHandle(Map<String, Object> receipt) {
        // The handle form is what saveAnalysis stores and what restoreReceipt later expands.
        return QuerySpec.receiptHandle(receipt);
    }

    /**
     * Hydrate one resumable query handle from the archived result, the turn's
     * persisted query results, or the still-registered async future.
     */
    public static Map<String, Object> restoreReceipt(AgentContext context,
                                                     Map<String, Object> handle,
                                                     AsyncQueryRegistry asyncRegistry,
                                                     SessionManager sessionManager) {
        // Works on a copy of the handle. Sources are tried in this order: a failed or cancelled
        // future, the archived result named by resultRef, the handle's turn results, the origin
        // turn when it differs, then any terminal future.
        Map<String, Object> restored = new LinkedHashMap<>(handle);
        // A failed or cancelled future owns the logical outcome and must never be
        // resurrected as a completed result.
        AsyncQueryRegistry.Entry terminal = receiptEntry(context, handle, asyncRegistry);
        // A FAILED or CANCELLED future decides the outcome before any archive is read, so an
        // archived result cannot turn it into a success.
        if (terminal != null
                && (terminal.getStatus() == AsyncQueryRegistry.Status.FAILED
                || terminal.getStatus() == AsyncQueryRegistry.Status.CANCELLED)) {
            // Keep the handle fields of the future's final envelope; the lifecycle
            // status must not be replaced by a stale waiting/running value.
            if (terminal.getResult() != null) restored.putAll(receiptHandle(terminal.getResult()));
            // The handle's identity keys are written back over the future's envelope, so the
            // receipt keeps its logical ids.
            for (String key : List.of("id", "queryId", "purpose", "parentToolCallId", "toolUseId",
                    "toolCallId", "turnId", "asyncToolCallId", "asyncOriginTurnId")) {
                if (handle.containsKey(key)) restored.put(key, handle.get(key));
            }
            // Pause and archive-failure markers are dropped; otherwise isPendingReceipt would
            // still report the query as pending.
            for (String stale : List.of("persistenceError", "running", "waitingConfirmation",
                    "awaitingToolConfirmation", "suspended", "blocked")) {
                restored.remove(stale);
            }
            restored.put("success", false);
            // The registry status is written only when the merged receipt is not already a
            // terminal failure. A status running copied from the handle becomes failed or
            // cancelled, while a status timeout from the envelope is kept.
            if (!isTerminalReceiptFailure(restored)) {
                restored.put("status", terminal.getStatus().name().toLowerCase(Locale.ROOT));
            }
            // An existing error is kept; otherwise the future's error is used, or a message naming
            // the status.
            restored.putIfAbsent("error", terminal.getError() != null
                    ? terminal.getError() : "Query " + restored.get("status"));
            return restored;
        }
        // Without a session manager or a context nothing more can be read, so the handle copy is
        // returned. refreshFailedReceipt relies on this by passing no session manager.
        if (sessionManager == null || context == null) return restored;
        try {
            Map<String, Object> rawResult = null;
            boolean repairCompletedFutureTrace = false;
            AsyncQueryRegistry.Entry futureEntry = null;
            // First source: the archived result named by resultRef.
            if (handle.get("resultRef") instanceof String resultId) {
                rawResult = sessionManager.readQueryResult(context.getSessionId(), resultId);
            }
            // Second source: the handle's turn results, matched on the logical tool-use id.
            if (rawResult == null && handle.get("turnId") instanceof String turnId) {
                rawResult = sessionManager.readTurnQueryResults(context.getSessionId(), turnId).stream()
                        .filter(result -> Objects.equals(handle.get("toolUseId"), result.get("toolCallId")))
                        .findFirst().orElse(null);
            }
            // When the async origin differs from the logical location, look up the
            // result under the original turn and tool call; a hit is republished
            // under the logical location.
            if (rawResult == null
                    && handle.get("asyncOriginTurnId") instanceof String originTurnId
                    && handle.get("asyncToolCallId") instanceof String originToolCallId
                    && (!Objects.equals(originTurnId, handle.get("turnId"))
                    || !Objects.equals(originToolCallId, handle.get("toolUseId")))) {
                rawResult = sessionManager.readTurnQueryResults(context.getSessionId(), originTurnId).stream()
                        .filter(result -> originToolCallId.equals(result.get("toolCallId")))
                        .findFirst().orElse(null);
                repairCompletedFutureTrace = rawResult != null;
            }
            if (rawResult == null) {
                // Last source: the matching future, once it is terminal. A terminal future without
                // a result gets a built failure envelope that names its status.
                futureEntry = receiptEntry(context, handle, asyncRegistry);
                if (futureEntry != null && futureEntry.isTerminal()) {
                    rawResult = futureEntry.getResult();
                    if (rawResult == null) {
                        rawResult = Map.of("success", false,
                                "status", futureEntry.getStatus().name().toLowerCase(Locale.ROOT),
                                "error", futureEntry.getError() != null ? futureEntry.getError() : "Query failed");
                    }
                    // The Map.of envelope cannot be modified, so the result is copied before a
                    // status is added.
                    rawResult = new LinkedHashMap<>(rawResult);
                    rawResult.putIfAbsent("status", futureEntry.getStatus().name().toLowerCase(Locale.ROOT));
                    // Results taken from a future are marked for republishing, the same as hits
                    // found under the origin turn.
                    repairCompletedFutureTrace = true;
                }
            }
            if (rawResult != null) {
                // Copied again, so the identity overrides below never touch the map returned by
                // the session manager or the registry.
                rawResult = new LinkedHashMap<>(rawResult);
                // Preserve the logical query identity from the handle.
                for (String key : List.of("id", "queryId", "purpose", "parentToolCallId", "toolUseId",
                        "turnId", "asyncToolCallId", "asyncOriginTurnId")) {
                    // Unlike the terminal-future branch, only non-null handle values override
                    // here.
                    if (handle.get(key) != null) rawResult.put(key, handle.get(key));
                }
                // Republishing happens only for results found away from the logical location, and
                // only when SessionManager accepts them as publishable. The returned map replaces
                // rawResult.
                if (repairCompletedFutureTrace
                        && SessionManager.isPublishableQueryResult(rawResult)) {
                    // The handle's turn id is preferred; otherwise the future's origin turn is
                    // used.
                    String originTurnId = handle.get("turnId") instanceof String turn
                            ? turn : futureEntry != null ? futureEntry.getOriginTurnId() : null;
                    String logicalToolCallId = String.valueOf(handle.get("toolUseId"));
                    rawResult = sessionManager.publishQueryResult(
                            context.getSessionId(), originTurnId,
                            logicalToolCallId, rawResult);
                    // Keep the in-memory future in step with the published result.
                    if (futureEntry != null && logicalToolCallId.equals(futureEntry.getToolCallId())) {
                        // The registry entry is updated only when it is already keyed by the
                        // logical tool call id.
                        asyncRegistry.replaceCompletedResult(futureEntry, rawResult);
                    }
                }
                // Stale pause markers are removed before the merge. Any such markers the raw
                // result itself carries come back with it.
                for (String stale : List.of("persistenceError", "running", "waitingConfirmation",
                        "awaitingToolConfirmation", "suspended", "blocked")) {
                    restored.remove(stale);
                }
                restored.putAll(rawResult);
                // putAll copies resultRef, and sourceId mirrors it as queryReceipt does.
                if (rawResult.get("resultRef") != null) restored.put("sourceId", rawResult.get("resultRef"));
            }
        } catch (RuntimeException e) {
            // A storage error becomes persistenceError, which isPendingReceipt treats as pending,
            // so the analysis stays resumable instead of failing.
            restored.put("persistenceError", e.getMessage());
        }
        return restored;
    }

    /**
     * Return the still-registered future only when its {@code toolCallId},
     * session and origin turn still match the logical receipt.
     */
    private static AsyncQueryRegistry.Entry receiptEntry(AgentContext context,
                                                         Map<String, Object> handle,
                                                         AsyncQueryRegistry asyncRegistry) {
        // Only handles with a string asyncFutureId can match a future.
        if (context == null || asyncRegistry == null
                || !(handle.get("asyncFutureId") instanceof String futureId)) return null;
        // Prefer the origin metadata injected at dispatch time; fall back to
        // the logical turnId/toolUseId.
        Object originTurnId = handle.getOrDefault("asyncOriginTurnId", handle.get("turnId"));
        // getOrDefault returns a stored null as it is. A handle holding asyncToolCallId null
        // therefore matches no entry, because the tool call id must be a string.
        Object originToolCallId = handle.getOrDefault("asyncToolCallId", handle.get("toolUseId"));
        // An entry must belong to this session and to this tool call. The turn check passes when
        // either side has no turn id.
        return asyncRegistry.get(futureId)
                .filter(entry -> Objects.equals(context.getSessionId(), entry.getSessionId()))
                .filter(entry -> originToolCallId instanceof String
                        && originToolCallId.equals(entry.getToolCallId()))
                .filter(entry -> originTurnId == null
                        || entry.getOriginTurnId() == null
                        || Objects.equals(originTurnId, entry.getOriginTurnId()))
                .orElse(null);
    }

    /**
     * Reconcile every receipt retained by analysis indexes and their one-level
     * {@code queries} lists with its live future.
     */
    public static void refreshReceipts(AgentContext context, AsyncQueryRegistry asyncRegistry) {
        // Reconciliation needs both a context and a registry; if either is missing nothing
        // changes.
        if (context == null || asyncRegistry == null) {
            return;
        }
        // Compute the restoration from a metadata snapshot, then publish the
        // merged indexes back to the context.
        Map<String, Object> snapshot = AgentContext.copyAnalysisIndexes(context.getMetadata());
        // Each top-level value is cast to Map, so every index entry must be one. Inside an entry,
        // saved values that are not maps are skipped.
        for (Object value : snapshot.values()) {
            for (Object savedValue : ((Map<?, ?>) value).values()) {
                if (!(savedValue instanceof Map<?, ?> saved)) {
                    continue;
                }
                Map<String, Object> savedAnalysis = (Map<String, Object>) saved;
                // Both a single cached receipt and a list of query handles are refreshed, and each
                // is reduced back to handle form.
                if (savedAnalysis.get("receipt") instanceof Map<?, ?> cachedReceipt) {
                    savedAnalysis.put("receipt", refreshFailedReceipt(
                            context, (Map<String, Object>) cachedReceipt, asyncRegistry));
                }
                if (savedAnalysis.get("queries") instanceof List<?> queryHandles) {
                    // Entries that are not maps are dropped from the rewritten list.
                    savedAnalysis.put("queries", queryHandles.stream()
                            .filter(Map.class::isInstance)
                            .map(query -> refreshFailedReceipt(
                                    context, (Map<String, Object>) query, asyncRegistry))
                            .toList());
                }
            }
        }
        // The refreshed snapshot is published back to the context in one call.
        context.restoreAnalysisIndexes(snapshot);
    }

    private static Map<String, Object> refreshFailedReceipt(AgentContext context,
                                                            Map<String, Object> cached,
                                                            AsyncQueryRegistry asyncRegistry) {
        // No session manager is passed, so only FAILED or CANCELLED futures change a handle;
        // archives are not read during a refresh.
        return receiptHandle(restoreReceipt(context, cached, asyncRegistry, null));
    }

    private List<Map<String, Object>> restoreReceipts(AgentContext context,
                                                      List<Map<String, Object>> handles) {
        // Restores in saved order using this skill's registry and session manager, so execute gets
        // receipts aligned with the rebuilt specs.
        return handles.stream().map(handle -> restoreReceipt(
                context, handle,
                asyncRegistry,
                sessionManager)).toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> savedAnalysis(AgentContext context, String analysisId) {
        // Saved analyses live in one context map keyed by analysis id. A missing map or an entry
        // that is not a map reads as no saved analysis.
        if (context == null || analysisId == null
                || !(context.get("expertEvidenceAnalyses") instanceof Map<?, ?> all)) {
            return null;
        }
        return all.get(analysisId) instanceof Map<?, ?> single
                ? (Map<String, Object>) single : null;
    }

    private void saveAnalysis(AgentContext context, String analysisId, String mode,
                              Map<String, Object> args, List<Map<String, Object>> receipts) {
        // Without a context nothing is saved, so such an analysis cannot be resumed.
        if (context == null) return;
        // Copy-on-write under the context lock so concurrent writers don't lose entries.
        synchronized (context) {
            // The whole map is replaced rather than changed in place, so a reader holding the old
            // map never sees a half-finished update.
            Map<String, Object> analyses = context.get("expertEvidenceAnalyses") instanceof Map<?, ?> old
                    ? new LinkedHashMap<>((Map<String, Object>) old) : new LinkedHashMap<>();
            // Map.of builds an entry that cannot be modified and rejects null values; analysisId
            // and mode are non-null on every path through execute. The args are copied and the
            // receipts are stored in handle form through receiptHandle.
            analyses.put(analysisId, Map.of(
                    "analysisId", analysisId,
                    "mode", mode,
                    "args", new LinkedHashMap<>(args),
                    "queries", receipts.stream().map(ExpertEvidenceSkill::receiptHandle).toList()));
            context.put("expertEvidenceAnalyses", analyses);
        }
    }

    /**
     * Build a rich failure with a fallback hint so the Agent knows to use executeQuery.
     * All failure paths return success=false, allowing Agent self-correction.
     */
    private SkillResult failWithHint(String mode, String reason) {
        // Every failure built here is non-retryable and points the caller to analysing the data
        // manually with executeQuery.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mode", mode);
        data.put("error", reason);
        data.put("retryable", false);
        data.put("fallbackHint", "请用 executeQuery 手动分析");
        SkillResult result = new SkillResult();
        result.setSuccess(false);
        result.setError(reason);
        result.setData(data);
        return result;
    }

    private String asString(Object obj) {
        // Non-string values are converted with toString; only null stays null.
        return obj instanceof String s ? s : (obj != null ? obj.toString() : null);
    }

    /** Skill args whose values are later concatenated into SQL identifier positions. */
    private static final Set<String> IDENTIFIER_ARG_KEYS = Set.of(
            "tables", "table", "date_column",
            "entity_column", "state_column", "time_column", "value_column",
            "identifier_columns",
            "trigger_table", "action_table", "join_key", "trigger_time", "action_time");

    /** Characters an identifier value is allowed to contain (no whitespace, no SQL punctuation). */
    private static final Pattern IDENTIFIER_PATTERN =
            Pattern.compile("[A-Za-z0-9_.:-]+");

    /**
     * Reject identifier-shaped args containing SQL punctuation or whitespace.
     * A space is the meaningful case: without it `bigA=9999 AND 1=1` would
     * still concatenate a predicate into the WHERE clause.
     *
     * @return a change-instruction error message, or {@code null} if every
     *         identifier value passes
     */
    static String checkIdentifierArgs(Map<String, Object> args) {
        // Null or empty args pass. Only keys in IDENTIFIER_ARG_KEYS are screened, and the first
        // failing value is returned. Lists are checked item by item; any other value, such as a
        // map, is checked through its toString, whose braces and equals signs fail the pattern.
        if (args == null || args.isEmpty()) return null;
        for (var e : args.entrySet()) {
            if (!IDENTIFIER_ARG_KEYS.contains(e.getKey())) continue;
            Object v = e.getValue();
            if (v instanceof List<?> list) {
                for (Object item : list) {
                    String err = checkIdentifier(e.getKey(), item);
                    if (err != null) return err;
                }
            } else {
                String err = checkIdentifier(e.getKey(), v);
                if (err != null) return err;
            }
        }
        return null;
    }

    private static String checkIdentifier(String key, Object value) {
        // Null and blank values pass; whether a value is present is left to validateParams.
        if (value == null) return null;
        // The value is trimmed before matching, so ' ds ' passes, while the args keep the
        // untrimmed text.
        String s = value.toString().trim();
        if (s.isEmpty()) return null;
        // The pattern allows only letters, digits, underscore, dot, colon and hyphen. proj.tbl
        // passes, while a b, a;b or a backtick-quoted name fails.
        if (!IDENTIFIER_PATTERN.matcher(s).matches()) {
            return key + " must be a plain table/column identifier "
                    + "(only letters, digits, _ . : - allowed), got: " + s;
        }
        return null;
    }
}

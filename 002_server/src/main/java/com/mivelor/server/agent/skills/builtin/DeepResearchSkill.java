/*
 * Runs a hypothesis-tree investigation over warehouse data through four actions: initResearch
 * seeds root hypotheses from dimension names, drillDown runs SQL against one hypothesis and
 * derives a verdict, recordHypothesis sets a verdict directly, and generateReport renders the tree
 * behind a quality gate. The tree is kept in the AgentContext as a map under TREE_KEY, and each
 * action loads it, changes it and writes it back. Query receipts still running are kept per
 * hypothesis under a second context key, so a later drillDown resumes the original handle instead
 * of resubmitting SQL. execute enforces the tree's hard limit before it dispatches.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.evidence.AnomalyStatistics;
import com.mivelor.server.agent.core.evidence.QuerySpec;
import com.mivelor.server.agent.core.guard.PartitionEnforcementGuard;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.research.Hypothesis;
import com.mivelor.server.agent.core.research.ResearchReportBuilder;
import com.mivelor.server.agent.core.research.ResearchTree;
import com.mivelor.server.agent.core.research.SqlEvidence;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deep Research: hypothesis-driven SQL data exploration.
 * Builds a hypothesis tree, runs targeted SQL queries, and synthesizes
 * findings into a structured research report.
 *
 * <p>drillDown supports three analysis modes:
 * <ul>
 *   <li><strong>sql</strong> – runs a caller-provided SQL query and scores the result.</li>
 *   <li><strong>auto</strong> – generates a GROUP-BY SQL query from table/dimension/metric
 *       parameters, executes it via the configured {@code sqlExecutor}, and computes an
 *       anomaly score.</li>
 *   <li><strong>expert</strong> – delegates to
 *       {@link com.mivelor.server.agent.skills.SkillRegistry} to invoke
 *       {@code computeExpertEvidence} for factor decomposition.</li>
 * </ul>
 */
public class DeepResearchSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(DeepResearchSkill.class);

    public static final String NAME = "deepResearch";
    /**
     * Context key for the serialized tree. It is public because the static refreshReceipts also
     * reads and rewrites it.
     */
    public static final String TREE_KEY = "researchTree";

    /**
     * Source of the computeExpertEvidence skill used by expert mode; when null, expert drillDowns
     * fail with an "unavailable" message.
     */
    private final SkillRegistry skillRegistry;
    /**
     * Query runner handed to ExpertEvidenceSkill.executeChild for sql and auto modes; when null,
     * both modes fail before any query is built or restored.
     */
    private final BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor;
    /**
     * When null, auto mode still enforces partitions, using a default of 30 days.
     */
    private final AgentFeatureFlags featureFlags;
    /**
     * Used together with sessionManager only when a stored receipt handle is restored; new queries
     * do not use either.
     */
    private final AsyncQueryRegistry asyncRegistry;
    private final SessionManager sessionManager;

    /**
     * Context key for a map from hypothesis id to a pending-analysis description: receipt handles,
     * a copy of the original drillDown args, and the analysisType. initResearch and generateReport
     * drop the whole map; drillDown and refreshReceipts read it per hypothesis.
     */
    private static final String PENDING_ANALYSES_KEY = "deepResearchPendingAnalyses";
    /**
     * Returned by getDescription. Only part of the order it asks for is enforced in code:
     * generateReport's quality gate and the hard-limit check in execute. The rest is guidance for
     * the caller.
     */
    private static final String DESCRIPTION = "Hypothesis-driven SQL deep research lifecycle. "
            + "Required workflow: "
            + "Step 1: initResearch — dimensions MUST be root-cause metric dimensions (e.g. CTR/CVR/CPC/ARPU), "
            + "NOT entity breakdowns (campaign/advertiser/media). Each dimension should answer WHY a metric "
            + "changed, not just WHAT entities exist. Good: [{dim:'ctr'},{dim:'cvr'},{dim:'cpc'}]. "
            + "Bad: [{dim:'campaign'},{dim:'advertiser'}]. "
            + "Step 2: drillDown each PENDING/ANOMALY_FOUND hypothesis (use sql/expert/auto mode to gather SQL evidence). "
            + "Step 3: To go deeper, pass childHypotheses=[{statement,dimension}] on recordHypothesis or drillDown — "
            + "YOU decide when a finding deserves another level; do not wait for an anomaly score to authorize it. "
            + "Then drillDown the new child ids the tool returns. "
            + "Step 4: When ALL hypotheses are CONFIRMED/REFUTED/ANOMALY_FOUND, call generateReport. "
            + "CRITICAL: You MUST drillDown every root hypothesis before calling generateReport. "
            + "NEVER skip drillDown — the quality gate will reject reports without SQL evidence. "
            + "For factor decomposition (chain substitution / Laspeyres), use "
            + "drillDown(analysisType='expert', expertMode='attribution') instead of hand-writing the SQL. "
            + "IMPORTANT: During active deepResearch, do NOT call executeQuery separately — all SQL analysis MUST go "
            + "through drillDown(analysisType='sql'). Analysis run outside drillDown is absent from the evidence chain "
            + "and cannot appear in the report. "
            + "The report is the final deliverable.";
    /**
     * Row cap appended to every GROUP BY query that buildAutoGroupBySql generates.
     */
    private static final int AUTO_SQL_LIMIT = 10000;

    /**
     * All collaborators are null here, so only the tree bookkeeping actions work; every drillDown
     * mode returns an "unavailable" failure.
     */
    public DeepResearchSkill() {
        this(null, null);
    }

    public DeepResearchSkill(SkillRegistry skillRegistry,
                             BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor) {
        this(skillRegistry, sqlExecutor, null);
    }

    public DeepResearchSkill(SkillRegistry skillRegistry,
                             BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor,
                             AgentFeatureFlags featureFlags) {
        this(skillRegistry, sqlExecutor, featureFlags, null, null);
    }

    /**
     * Any argument may be null; each mode checks the collaborator it needs when it runs, not here.
     */
    public DeepResearchSkill(SkillRegistry skillRegistry,
                             BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor,
                             AgentFeatureFlags featureFlags,
                             AsyncQueryRegistry asyncRegistry,
                             SessionManager sessionManager) {
        this.skillRegistry = skillRegistry;
        this.sqlExecutor = sqlExecutor;
        this.featureFlags = featureFlags;
        this.asyncRegistry = asyncRegistry;
        this.sessionManager = sessionManager;
    }

    @Override
    public String getName() { return NAME; }

    @Override
    public String getDescription() { return DESCRIPTION; }

    @Override
    public boolean isOrchestration() { return true; }

    /**
     * Only action is marked required. The per-action requirements (goal and dimensions for
     * initResearch, hypothesisId and status for recordHypothesis, and so on) are checked inside
     * each handler and reported as failures there.
     */
    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.enumeration("action", "Research action to perform", true,
                        List.of("initResearch", "recordHypothesis", "drillDown", "generateReport")),
                SkillParameter.string("goal", "Research goal (for initResearch)", false),
                dimensionsParameter(),
                SkillParameter.number("maxBreadth", "Initial hypothesis breadth 2-6, default 4 (for initResearch)", false),
                SkillParameter.number("maxDepth", "Max drill depth 1-4, default 3 (for initResearch)", false),
                SkillParameter.string("hypothesisId", "Target hypothesis ID (for recordHypothesis/drillDown)", false),
                SkillParameter.enumeration("status", "Hypothesis verdict", false,
                        List.of("CONFIRMED", "REFUTED", "ANOMALY_FOUND")),
                SkillParameter.string("insight", "Compressed insight ≤200 chars", false, 200),
                SkillParameter.number("anomalyScore", "Optional dispersion signal 0-1 (advisory only — it does NOT decide whether to drill deeper; use childHypotheses for that)", false),
                new SkillParameter("evidence", "object",
                        "SQL evidence {sql, resultSummary, keyMetrics}. Only drillDown-executed queries count as verified evidence; values passed here are recorded as self-reported.", false),
                new SkillParameter("childHypotheses", "array",
                        "Sub-hypotheses to expand into [{statement, dimension, filter}]. Accepted on any verdict — this is how you request another level of drilling. The tool allocates the new ids; never invent ids yourself.", false),
                SkillParameter.enumeration("analysisType", "DrillDown analysis mode", false,
                        List.of("expert", "sql", "auto")),
                SkillParameter.string("sql", "Custom SQL query for drillDown sql mode. MUST be pure SQL — do NOT include parameter names like parentHypothesisId in this field.", false),
                SkillParameter.string("parentHypothesisId", "Parent hypothesis ID (for drillDown; must be an existing id)", false),
                SkillParameter.string("expertMode", "Expert Worker mode name (for drillDown expert)", false),
                new SkillParameter("expertArgs", "object", "Arguments for Expert Worker (for drillDown expert)", false),
                SkillParameter.string("table", "Table name (required for drillDown auto mode)", false),
                SkillParameter.string("dimension", "Dimension to analyze (for drillDown auto)", false),
                SkillParameter.string("metric", "Metric column (for drillDown auto)", false),
                SkillParameter.string("filter", "WHERE condition (for drillDown auto)", false),
        };
    }

    /**
     * The dimensions parameter with an explicit JSON schema: each item may be a
     * non-blank string or an object with a non-blank string {@code dim}.
     */
    private static SkillParameter dimensionsParameter() {
        // The parameter is not marked required because three of the four actions omit it;
        // initResearch enforces a non-empty list itself through parseDimensions. The same dimName
        // map serves as the string branch of anyOf and as the schema of the object's dim property,
        // so both forms get the same rules: at least one character, and at least one
        // non-whitespace character.
        SkillParameter p = new SkillParameter("dimensions", "array",
                "Root-cause metric dimensions as non-empty strings or objects with a non-empty "
                        + "string dim. REQUIRED for action=initResearch (at least 1; 2-4 recommended); "
                        + "may be omitted for recordHypothesis, drillDown, and generateReport. "
                        + "Examples: [\"ctr\",\"cvr\",\"cpc\"] or [{\"dim\":\"ctr\"},{\"dim\":\"cvr\"},{\"dim\":\"cpc\"}]. "
                        + "Use causal metrics (ctr/cvr/cpc/arpu/cost), not entity names (campaign/advertiser). "
                        + "Each dimension creates a hypothesis testing whether that metric explains the anomaly.",
                false);
        Map<String, Object> dimName = new LinkedHashMap<>();
        dimName.put("type", "string");
        dimName.put("minLength", 1);
        dimName.put("pattern", "\\S");
        Map<String, Object> dimObj = new LinkedHashMap<>();
        dimObj.put("type", "object");
        dimObj.put("properties", new LinkedHashMap<>(Map.of("dim", dimName)));
        dimObj.put("required", List.of("dim"));
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("anyOf", List.of(dimName, dimObj));
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "array");
        schema.put("items", items);
        schema.put("minItems", 1);
        p.setJsonSchema(schema);
        return p;
    }

    // ------------------------------------------------------------------
    // Dispatcher
    // ------------------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // str turns any non-null value into text through toString, so a non-string action is
        // matched by its text form.
        String action = str(args.get("action"));
        if (action == null) {
            return SkillResult.failure("Missing required parameter: action");
        }

        try {
            // ---- Hard limit interception for drillDown / recordHypothesis ----
            if ("drillDown".equals(action) || "recordHypothesis".equals(action)) {
                ResearchTree tree = loadTree(context);
                String targetId = str(args.get("parentHypothesisId"));
                if (targetId == null) targetId = str(args.get("hypothesisId"));
                Hypothesis target = tree != null ? tree.getHypothesis(targetId) : null;
                if (target != null) targetId = target.getId();
                boolean resumingExisting = "drillDown".equals(action)
                        && pendingAnalysis(context, targetId) != null;
                if (tree != null && tree.isHardLimitReached() && !resumingExisting) {
                    return SkillResult.failure("[Hard limit] Node/turn limit reached (nodes=" + tree.getNodes().size()
                            + ", turns=" + tree.getTurnCount() + "). Only generateReport may be called now.");
                }
            }

            return switch (action) {
                case "initResearch" -> initResearch(args, context);
                case "recordHypothesis" -> recordHypothesis(args, context);
                case "drillDown" -> drillDown(args, context);
                case "generateReport" -> generateReport(args, context);
                default -> SkillResult.failure("Unknown action: " + action);
            };
        } catch (Exception e) {
            log.error("DeepResearchSkill error: action={}", action, e);
            return SkillResult.failure("Internal error: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // initResearch
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private SkillResult initResearch(Map<String, Object> args, AgentContext context) {
        // Validation comes before any context change, so a rejected call leaves an existing tree
        // and its flags untouched.
        String goal = str(args.get("goal"));
        if (goal == null || goal.isBlank()) {
            return SkillResult.failure("Missing required parameter: goal");
        }

        // Validate the root-cause dimensions before any state mutation; without
        // dimensions there is nothing for the SQL drill-down to decompose, and the
        // response names the alternative for tasks that are not warehouse analysis.
        List<String> rootDimensions = parseDimensions(args.get("dimensions"));
        if (rootDimensions.isEmpty()) {
            return SkillResult.failure(
                    "initResearch requires a non-empty 'dimensions' array of root-cause metric "
                            + "dimensions (2-4 recommended), e.g. dimensions=[{dim:'ctr'},{dim:'cvr'},"
                            + "{dim:'cpc'}]. This skill drives hypothesis-driven analysis over warehouse "
                            + "tables via SQL drill-down. If the task has no warehouse metric to "
                            + "decompose (e.g. researching external products or public documentation), "
                            + "do NOT use deepResearch — gather material with webFetch and deliver via "
                            + "saveReport instead.");
        }

        // A second initResearch in the same session is refused unless the
        // researchTreeRestoredFromSnapshot flag is true. In that case the flag is removed and the
        // old tree is overwritten by saveTree below. Pending analyses are also dropped, so none
        // from the old tree can be resumed against the new one.
        if (loadTree(context) != null) {
            if (!Boolean.TRUE.equals(context.get("researchTreeRestoredFromSnapshot"))) {
                return SkillResult.failure("Research tree already exists for this session. Use recordHypothesis or drillDown to continue.");
            }
            // A tree restored from a previous turn is replaced so the new topic gets a fresh tree.
            log.info("[DeepResearch] Replacing research tree restored from previous turn (new research topic), session={}",
                    context.getSessionId());
            context.remove("researchTreeRestoredFromSnapshot");
        }

        // A fresh tree starts a new investigation cycle: clear the previous report-delivered flag.
        context.remove("researchTreeReported");
        // Discard stale async receipts from a previous cycle so a new hypothesis cannot attach to one.
        context.remove(PENDING_ANALYSES_KEY);

        // intOr accepts only Number values, so a string such as "5" falls back to the default, and
        // a double is truncated (3.7 becomes 3). Clamping then bounds the values: a breadth of 10
        // becomes 6, a breadth of 1 becomes 2, and a depth of 0 becomes 1.
        int maxBreadth = intOr(args.get("maxBreadth"), 4);
        int maxDepth = intOr(args.get("maxDepth"), 3);
        maxBreadth = Math.max(2, Math.min(6, maxBreadth));
        maxDepth = Math.max(1, Math.min(4, maxDepth));

        ResearchTree tree = new ResearchTree(goal, maxBreadth, maxDepth, 0.3);
        // Each parsed dimension yields one root hypothesis, with no parent and no filter, whose
        // statement is the name plus " analysis"; "ctr" becomes "ctr analysis". Marking the
        // dimension explored registers it for the dedup check that addChildHypotheses uses later.
        // parseDimensions has already removed repeats, so the guard rarely skips anything here.
        for (String dimName : rootDimensions) {
            if (!tree.isDimensionExplored(null, dimName, null)) {
                tree.addHypothesis(null, dimName + " analysis", dimName);
                tree.markDimensionExplored(null, dimName, null);
            }
        }

        saveTree(context, tree);

        // Skip pending executeQuery plan steps; deepResearch covers that analysis.
        skipConflictingPlanSteps(context);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("action", "initResearch");
        // The id is derived from the session id each time; it is not stored in the tree.
        data.put("treeId", "research_" + context.getSessionId());
        data.put("rootHypotheses", tree.getRootIds().size());
        data.put("metrics", tree.getMetrics());
        data.put("hypotheses", buildHypothesesForDisplay(tree));
        data.put("treeSummary", tree.toLLMSummary());

        // Proactive guidance for continued research
        String shortMessage = "Research tree created with " + tree.getRootIds().size() + " root hypotheses; drillDown each to validate.";
        // Lists one drillDown call per root id in tree order, using the statement when the node
        // resolves and the bare id otherwise.
        StringBuilder nextSteps = new StringBuilder();
        nextSteps.append("Call drillDown on each root hypothesis to validate:\n");
        for (String rootId : tree.getRootIds()) {
            Hypothesis rh = tree.getHypothesis(rootId);
            nextSteps.append("  - drillDown(parentHypothesisId=\"")
                    .append(rootId).append("\", analysisType=\"sql\") → ")
                    .append(rh != null ? rh.getStatement() : rootId).append("\n");
        }
        nextSteps.append("Note: you MUST drillDown all hypotheses and collect SQL evidence before calling generateReport.");
        data.put("nextSteps", nextSteps.toString());
        return SkillResult.success(shortMessage, data);
    }

    /**
     * Extract root-cause dimension names from the 'dimensions' initResearch argument.
     * Accepts a List of String ("ctr") or a List of Map with a "dim" key ({dim:'ctr'}).
     * Blank names are dropped and duplicates removed, keeping the first order.
     */
    private List<String> parseDimensions(Object raw) {
        // Trace: ["ctr", {dim:" cvr "}, "ctr", "", {x:1}] gives ["ctr", "cvr"]. The map without
        // dim and the blank string are dropped, the padded name is trimmed, and the repeat
        // collapses in the LinkedHashSet. Non-string items go through toString, so 5 becomes "5".
        // Anything other than a List gives an empty list, which initResearch rejects.
        if (raw instanceof List<?> list) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (Object item : list) {
                String dimName;
                if (item instanceof Map<?, ?> map) {
                    dimName = str(map.get("dim"));
                } else {
                    dimName = str(item);
                }
                if (dimName != null && !dimName.isBlank()) names.add(dimName.trim());
            }
            return new ArrayList<>(names);
        }
        return List.of();
    }

    // ------------------------------------------------------------------
    // recordHypothesis
    // ------------------------------------------------------------------

    private SkillResult recordHypothesis(Map<String, Object> args, AgentContext context) {
        ResearchTree tree = loadTree(context);
        if (tree == null) {
            return SkillResult.failure("No research tree found. Call initResearch first.");
        }
        String hId = str(args.get("hypothesisId"));
        if (hId == null) {
            return SkillResult.failure("Missing required parameter: hypothesisId");
        }
        // Ids must match a node; an unknown id returns the list of valid ids rather than creating
        // a node.
        Hypothesis h = tree.getHypothesis(hId);
        if (h == null) {
            // List the valid ids so the model does not invent one.
            return SkillResult.failure(unknownHypothesisGuidance(tree, hId));
        }

        String statusStr = str(args.get("status"));
        if (statusStr == null) {
            return SkillResult.failure("Missing required parameter: status");
        }
        Hypothesis.Status newStatus;
        try {
            // valueOf is case-sensitive, so "confirmed" is rejected with the invalid-status
            // message.
            newStatus = Hypothesis.Status.valueOf(statusStr);
        } catch (IllegalArgumentException e) {
            return SkillResult.failure("Invalid status: " + statusStr + ". Use CONFIRMED, REFUTED, or ANOMALY_FOUND.");
        }
        // These three setters run even when the arguments are absent. An omitted insight clears
        // the previous one, and an omitted anomalyScore resets the score to 0.0.
        h.setStatus(newStatus);
        h.setInsight(str(args.get("insight")));
        h.setAnomalyScore(doubleOr(args.get("anomalyScore"), 0.0));

        // Store model-asserted SQL evidence; it remains self-reported until a
        // drillDown actually runs a query.
        String evidenceNote = applyAssertedEvidence(h, args.get("evidence"));

        // Any verdict may open deeper branches of the hypothesis tree.
        // Depth/breadth guards apply via addChildHypotheses.
        int addedChildren = 0;
        // Children are added whatever the verdict. The returned count, not the request, decides
        // below whether this call opened new branches.
        if (args.get("childHypotheses") instanceof List<?> hypotheses) {
            addedChildren = addChildHypotheses(tree, hId, hypotheses);
        }

        // CONFIRMED findings become learnings.
        if (newStatus == Hypothesis.Status.CONFIRMED) {
            tree.addLearning(h.getInsight());
        }

        // The flag tells the tree whether this call opened new work. An ANOMALY_FOUND verdict
        // counts even when no children were added. The validation count incremented next drives
        // the every-third "[Reflect]" hint in postActionEffects.
        boolean hasNewBranching = newStatus == Hypothesis.Status.ANOMALY_FOUND || addedChildren > 0;
        tree.onToolReturn(hasNewBranching);
        tree.incrementValidationCount();

        // Apply control strategies
        String controlHints = postActionEffects(tree, "recordHypothesis");

        saveTree(context, tree);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("action", "recordHypothesis");
        data.put("hypothesisId", hId);
        data.put("status", newStatus.name());
        data.put("metrics", tree.getMetrics());
        data.put("hypotheses", buildHypothesesForDisplay(tree));
        data.put("treeSummary", tree.toLLMSummary());
        data.put("controlHints", controlHints);
        // Brief summary for LLM — just confirm what happened, don't re-inject tree details.
        String shortMessage = "Hypothesis " + hId + " updated to " + newStatus
                + (h.getInsight() != null ? ". Insight: " + h.getInsight() : "") + "."
                + (evidenceNote != null ? " " + evidenceNote : "");
        return SkillResult.success(shortMessage, data);
    }

    /**
     * Guidance for a {@code hypothesisId} that does not resolve to a node: shows the
     * ids that do exist and the supported way to add more branches.
     */
    private static String unknownHypothesisGuidance(ResearchTree tree, String requestedId) {
        // Ids appear in the order getNodes returns them, and "(none)" is shown when the tree has
        // no nodes.
        String known = String.join(", ", tree.getNodes().keySet());
        return "Hypothesis not found: " + requestedId
                + ". Existing hypothesis ids: " + (known.isEmpty() ? "(none)" : known)
                + ". Ids are assigned by the tool, never chosen by you — do not invent one. To add a "
                + "new branch, call recordHypothesis or drillDown on an EXISTING id and pass "
                + "childHypotheses=[{statement, dimension}]; the tool allocates the new id and returns it.";
    }

    /**
     * Store SQL evidence a caller asserted on a hypothesis as a model claim. Only SQL
     * actually run through {@code drillDown} counts toward the quality gate.
     *
     * <p>If this hypothesis already carries executed evidence, the asserted
     * claim is dropped (the verified evidence cannot be overwritten) and a
     * notice is returned so the model does not believe its claim was stored.</p>
     *
     * @return a model-facing notice when the asserted evidence was ignored, else null
     */
    private static String applyAssertedEvidence(Hypothesis h, Object evidenceArg) {
        // A non-map evidence argument is ignored without a notice. An existing claim that is
        // self-reported, or executed but without SQL, is replaced by the new claim.
        if (!(evidenceArg instanceof Map<?, ?> evMap)) return null;
        SqlEvidence existing = h.getEvidence();
        if (existing != null && existing.isExecuted() && existing.getSql() != null) {
            return "NOTE: the 'evidence' argument was ignored \u2014 this hypothesis already carries "
                    + "machine-captured evidence from an executed query, which cannot be overwritten. "
                    + "Put your own reading of the result in 'insight' instead.";
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> claim = (Map<String, Object>) evMap;
        h.setEvidence(SqlEvidence.fromModelClaim(claim));
        return null;
    }

    /** Add child hypotheses with breadth limit and dimension+filter dedup guard. Returns the number actually added. */
    private int addChildHypotheses(ResearchTree tree, String parentId, List<?> hypotheses) {
        // The breadth cap is taken at the CHILD's depth (parent depth + 1).
        Hypothesis parent = tree.getHypothesis(parentId);
        // An unknown parent is treated as if its children sit at depth 0 for the breadth cap.
        // Worked case: if the cap is 3 and the parent already has 2 children, remaining is 1. The
        // first acceptable map is added, and the next acceptable one logs the cap and stops the
        // loop. Non-map entries and skipped duplicates do not use up capacity.
        int childDepth = parent != null ? parent.getDepth() + 1 : 0;
        int cap = tree.effectiveBreadthAtDepth(childDepth);
        // Enforce remaining capacity, not cap per call: children may be appended
        // across multiple calls.
        int existing = tree.getChildCount(parentId);
        int remaining = Math.max(0, cap - existing);
        int added = 0;
        for (Object h : hypotheses) {
            if (!(h instanceof Map<?, ?> hMap)) continue;
            if (added >= remaining) {
                log.info("[DeepResearch] Child hypothesis cap reached at depth {} (effectiveBreadth={}, existing={})",
                        childDepth, cap, existing);
                break;
            }

            String dim = str(hMap.get("dimension"));
            String filter = str(hMap.get("filter"));
            // Dedup only applies when the child has an actual dimension; statement-only
            // children have no dimension+filter identity.
            boolean dedupable = dim != null && !dim.isBlank();
            // The dedup key is parent, dimension and filter. The same dimension with a different
            // filter under the same parent is a new child, and the same pair under another parent
            // is too.
            if (dedupable && tree.isDimensionExplored(parentId, dim, filter)) {
                log.info("[DeepResearch] Skipped duplicate dimension+filter under parent {}: {} | {}",
                        parentId, dim, filter);
                continue;
            }

            // A missing statement is passed through as null; the tree allocates the new id, and
            // callers learn it from the displayed hypotheses.
            tree.addHypothesis(parentId, str(hMap.get("statement")), dim);
            if (dedupable) {
                tree.markDimensionExplored(parentId, dim, filter);
            }
            added++;
        }
        return added;
    }

    // ------------------------------------------------------------------
    // drillDown — expert / sql / auto modes
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private SkillResult drillDown(Map<String, Object> args, AgentContext context) {
        ResearchTree tree = loadTree(context);
        if (tree == null) {
            return SkillResult.failure("No research tree found. Call initResearch first.");
        }

        // Same id resolution as the hard-limit check in execute, so both look up the same pending
        // entry.
        String parentId = str(args.get("parentHypothesisId"));
        if (parentId == null) {
            parentId = str(args.get("hypothesisId"));
        }
        if (parentId == null) {
            return SkillResult.failure("Missing required parameter: parentHypothesisId");
        }

        Hypothesis parent = tree.getHypothesis(parentId);
        if (parent == null) {
            return SkillResult.failure(unknownHypothesisGuidance(tree, parentId));
        }
        parentId = parent.getId();
        // CONFIRMED and REFUTED nodes are closed to drillDown. An ANOMALY_FOUND node may be
        // drilled again, for example to add children it still lacks.
        if (parent.getStatus() != Hypothesis.Status.ANOMALY_FOUND
                && parent.getStatus() != Hypothesis.Status.PENDING
                && parent.getStatus() != Hypothesis.Status.IN_PROGRESS) {
            return SkillResult.failure("Cannot drillDown: hypothesis " + parentId + " has status "
                    + parent.getStatus() + ". Expected PENDING, IN_PROGRESS, or ANOMALY_FOUND.");
        }
        // Example: with maxDepth 3, a node at depth 3 is refused, while a node at depth 2 may
        // still be drilled.
        if (parent.getDepth() >= tree.getMaxDepth()) {
            return SkillResult.failure("Cannot drillDown: max depth " + tree.getMaxDepth()
                    + " reached at hypothesis " + parentId + " (depth=" + parent.getDepth() + ").");
        }

        // Auto-resolve analysisType when not explicitly provided
        String analysisType = str(args.get("analysisType"));
        // Inference order: a non-null sql selects sql. An expertMode key selects expert even when
        // its value is null, and that later fails for lack of expertMode. The table, dimension and
        // metric keys together select auto. Anything else selects sql, which returns the guidance
        // hint when no SQL was given.
        if (analysisType == null) {
            if (args.containsKey("sql") && str(args.get("sql")) != null) {
                analysisType = "sql";
            } else if (args.containsKey("expertMode")) {
                analysisType = "expert";
            } else if (args.containsKey("table") && args.containsKey("dimension") && args.containsKey("metric")) {
                analysisType = "auto";
            } else {
                // Default to sql mode — most flexible, gives guidance if no SQL provided
                analysisType = "sql";
            }
        }

        // A pending analysis is resumed with its original arguments and mode.
        Map<String, Object> pendingAnalysis = pendingAnalysis(context, parentId);
        // Resuming replaces the whole argument map and the mode with the stored copies. New sql,
        // expertMode, anomalyScore, insight, childHypotheses or evidence passed on this call are
        // therefore ignored.
        if (pendingAnalysis != null) {
            args = (Map<String, Object>) pendingAnalysis.get("args");
            analysisType = str(pendingAnalysis.get("analysisType"));
        }
        // Captured because each mode handler overwrites the node's evidence once it has complete
        // receipts. The zero-row branch below puts this value back, so an empty query does not
        // replace earlier evidence.
        SqlEvidence priorEvidence = parent.getEvidence();
        SkillResult analysisResult;
        try {
            analysisResult = switch (analysisType) {
                case "expert" -> drillDownExpert(args, context, parent);
                case "sql" -> drillDownSql(args, context, parent);
                case "auto" -> drillDownAuto(args, context, parent);
                default -> SkillResult.failure("Unknown analysisType: " + analysisType);
            };
        } catch (Exception e) {
            log.warn("drillDown analysis failed: type={}, hypothesis={}", analysisType, parentId, e);
            analysisResult = SkillResult.failure("Analysis failed: " + e.getMessage());
        }
        // Checked again after the run because the handler may have stored a new recoverable
        // receipt. In that case the node becomes IN_PROGRESS and no verdict is computed. The call
        // reports success with pending=true even when the handler itself returned a failure, since
        // the query can still be recovered.
        if (pendingAnalysis(context, parentId) != null) {
            parent.setStatus(Hypothesis.Status.IN_PROGRESS);
            saveTree(context, tree);
            Map<String, Object> pendingData = analysisResult.getData() instanceof Map<?, ?> rd
                    ? new LinkedHashMap<>((Map<String, Object>) rd) : new LinkedHashMap<>();
            pendingData.put("pending", true);
            pendingData.put("status", "pending");
            pendingData.put("retryable", false);
            pendingData.put("action", "drillDown");
            pendingData.put("hypothesisId", parentId);
            pendingData.put("hypotheses", buildHypothesesForDisplay(tree));
            pendingData.put("nextSteps", "Call deepResearch(action='drillDown', parentHypothesisId='" + parentId
                    + "') to recover the original query handles. If execution completed but archival failed, retry only archival. Do not resubmit SQL or replace this pending analysis with new inputs.");
            return SkillResult.success("Hypothesis " + parentId + " analysis pending; no verdict computed.", pendingData);
        }
        // Nothing is recoverable any more, so the entry is dropped before the verdict or failure
        // is recorded. pendingAnalysis has usually cleared it already.
        clearPendingAnalysis(context, parentId);
        // A failed analysis returns the node from IN_PROGRESS to PENDING, so it can be drilled
        // again and still counts as unresolved in the quality gate. The result is built through
        // success and then flipped, so it can carry data and the handler's error together.
        // fallbackHint is removed so the only next step offered is a new query.
        if (!analysisResult.isSuccess()) {
            if (parent.getStatus() == Hypothesis.Status.IN_PROGRESS) {
                parent.setStatus(Hypothesis.Status.PENDING);
            }
            saveTree(context, tree);
            Map<String, Object> failedData = analysisResult.getData() instanceof Map<?, ?> rd
                    ? new LinkedHashMap<>((Map<String, Object>) rd) : new LinkedHashMap<>();
            failedData.put("pending", false);
            failedData.put("status", "incomplete");
            failedData.put("retryable", false);
            failedData.put("action", "drillDown");
            failedData.put("hypothesisId", parentId);
            failedData.put("hypotheses", buildHypothesesForDisplay(tree));
            failedData.remove("fallbackHint");
            failedData.put("nextSteps", "This analysis failed or is incomplete; no new verified evidence or verdict was recorded. Correct the inputs and call drillDown with a new query and tool-call identity. Do not repeatedly resume the old analysis; its failed receipts remain unverified.");
            SkillResult failed = SkillResult.success("Analysis failed or incomplete; no new verified evidence or verdict recorded.", failedData);
            failed.setSuccess(false);
            failed.setError(analysisResult.getError());
            return failed;
        }

        // Read results back
        double anomalyScore = doubleOr(args.get("anomalyScore"), 0.0);
        String insight = str(args.get("insight"));
        if (analysisResult.getData() instanceof Map<?, ?> resultData) {
            if (anomalyScore == 0.0 && resultData.containsKey("anomalyScore")) {
                anomalyScore = doubleOr(resultData.get("anomalyScore"), 0.0);
            }
            if (insight == null && resultData.containsKey("insight")) {
                insight = str(resultData.get("insight"));
            }
        }

        // Verdict: ANOMALY_FOUND when the model requests child expansion or the
        // anomaly score reaches the tree's threshold; CONFIRMED otherwise.
        boolean modelRequestsExpansion = args.get("childHypotheses") instanceof List<?> cl && !cl.isEmpty();
        // A zero-row result without requested children records no verdict: the prior evidence is
        // restored, IN_PROGRESS returns to PENDING, and neither onToolReturn nor the validation
        // count is touched, so this call advances no tree counters.
        if (!modelRequestsExpansion && analysisResult.getData() instanceof Map<?, ?> nd
                && Boolean.TRUE.equals(nd.get("noData"))) {
            parent.setEvidence(priorEvidence);
            if (parent.getStatus() == Hypothesis.Status.IN_PROGRESS) parent.setStatus(Hypothesis.Status.PENDING);
            saveTree(context, tree);
            Map<String, Object> emptyData = new LinkedHashMap<>((Map<String, Object>) nd);
            emptyData.put("action", "drillDown");
            emptyData.put("hypothesisId", parentId);
            emptyData.put("hypotheses", buildHypothesesForDisplay(tree));
            return SkillResult.success("Hypothesis " + parentId
                    + " query returned 0 rows; no verdict recorded. Adjust the query and drillDown again.", emptyData);
        }
        // drillDown never yields REFUTED; only recordHypothesis can set it. Example: if
        // getAnomalyThreshold returns 0.3, a score of 0.45 gives ANOMALY_FOUND, while 0.1 without
        // children gives CONFIRMED and adds the insight as a learning.
        Hypothesis.Status newStatus = modelRequestsExpansion || anomalyScore >= tree.getAnomalyThreshold()
                ? Hypothesis.Status.ANOMALY_FOUND
                : Hypothesis.Status.CONFIRMED;

        parent.setStatus(newStatus);
        parent.setAnomalyScore(anomalyScore);
        parent.setInsight(insight);

        // Model-asserted evidence cannot overwrite executed evidence. See applyAssertedEvidence.
        String evidenceNote = applyAssertedEvidence(parent, args.get("evidence"));

        // ANOMALY_FOUND expands the requested children; CONFIRMED records the insight as a learning.
        if (newStatus == Hypothesis.Status.ANOMALY_FOUND) {
            // Unlike recordHypothesis, the number of children actually added is not checked.
            // ANOMALY_FOUND counts as new branching even when the breadth cap or dedup accepted
            // none.
            if (args.get("childHypotheses") instanceof List<?> hypotheses) {
                addChildHypotheses(tree, parentId, hypotheses);
            }
        } else if (newStatus == Hypothesis.Status.CONFIRMED) {
            tree.addLearning(insight);
        }

        // Only an ANOMALY_FOUND verdict opens new branches the model still has to drill.
        boolean hasNewBranching = newStatus == Hypothesis.Status.ANOMALY_FOUND;
        tree.onToolReturn(hasNewBranching);
        tree.incrementValidationCount();

        // Apply control strategies
        String controlHints = postActionEffects(tree, "drillDown");

        saveTree(context, tree);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("action", "drillDown");
        data.put("hypothesisId", parentId);
        data.put("analysisType", analysisType);
        data.put("status", newStatus.name());
        data.put("anomalyScore", anomalyScore);
        if (insight != null) data.put("insight", insight);
        data.put("metrics", tree.getMetrics());
        data.put("hypotheses", buildHypothesesForDisplay(tree));
        data.put("treeSummary", tree.toLLMSummary());

        // Forward analysis-specific result data (queryResult, etc.)
        if (analysisResult.getData() instanceof Map<?, ?> innerData) {
            // Only these keys are copied from the handler's data, and only when non-null. Keys
            // such as pending or status from the handler do not reach the final result.
            for (String key : List.of("queryResult", "queries", "analysisId", "queryReceipt", "generatedSql", "partitionFilterApplied", "rowCount", "resultSummary", "noData")) {
                if (innerData.get(key) != null) data.put(key, innerData.get(key));
            }
        }

        data.put("controlHints", controlHints);
        // Brief confirmation for LLM.
        String msg = "Hypothesis " + parentId + " drilldown complete, verdict: " + newStatus
                + (insight != null ? ". " + insight : "") + "."
                + (evidenceNote != null ? " " + evidenceNote : "");
        return SkillResult.success(msg, data);
    }

    // ---- Expert mode ----

    @SuppressWarnings("unchecked")
    private SkillResult drillDownExpert(Map<String, Object> args, AgentContext context, Hypothesis parent) {
        // Both lookups fail with a message rather than an exception, so drillDown takes its
        // ordinary failure path and returns the node to PENDING if needed.
        if (skillRegistry == null) {
            return SkillResult.failure("Expert mode unavailable: SkillRegistry not configured.");
        }
        Skill expertSkill = skillRegistry.getSkill("computeExpertEvidence");
        if (expertSkill == null) {
            return SkillResult.failure("Expert mode unavailable: ExpertEvidenceSkill not registered.");
        }

        String expertMode = str(args.get("expertMode"));
        if (expertMode == null) {
            return SkillResult.failure("Missing required parameter: expertMode (for expert analysis).");
        }

        Map<String, Object> expertArgs = new LinkedHashMap<>();
        expertArgs.put("mode", expertMode);
        // expertArgs is merged after mode is set, so a "mode" key inside expertArgs overrides
        // expertMode.
        if (args.get("expertArgs") instanceof Map<?, ?> ea) {
            expertArgs.putAll((Map<String, Object>) ea);
        }
        Map<String, Object> pending = pendingAnalysis(context, parent.getId());
        // On a resume, the stored analysisId is passed to the expert skill along with the original
        // arguments.
        if (pending != null && pending.get("analysisId") instanceof String id) {
            expertArgs.put("analysisId", id);
        }
        SkillResult result = expertSkill.execute(expertArgs, context);
        // The old entry is cleared first and then written again below only if the new result still
        // holds a recoverable receipt. A finished or terminally failed run therefore leaves no
        // stale entry.
        clearPendingAnalysis(context, parent.getId());

        // Only receipt handles are stored, not full receipts. pendingReceipts can fall back to the
        // expertEvidenceAnalyses context map by analysisId when an entry lacks queries.
        if (result.getData() instanceof Map<?, ?> rd
                && rd.get("analysisId") instanceof String id && rd.get("queries") instanceof List<?> queries
                && queries.stream().anyMatch(q -> q instanceof Map<?, ?> m && isRecoverableReceipt((Map<String, Object>) m))) {
            rememberPendingAnalysis(context, parent.getId(), args, "expert", Map.of(
                    "analysisId", id,
                    "queries", queries.stream().filter(q -> q instanceof Map<?, ?>)
                            .map(q -> ExpertEvidenceSkill.receiptHandle((Map<String, Object>) q)).toList()));
        }
        // A failed expert run is returned unchanged, after any recoverable handles have been
        // remembered, so drillDown can still report it as pending.
        if (!result.isSuccess()) return result;
        // Evidence is accepted only when all of these hold: the pending flag is not true, the
        // status is not one of the listed non-final words (a missing status becomes "null" and
        // passes), and there is at least one receipt, every one of them complete.
        if (result.getData() instanceof Map<?, ?> rd && !Boolean.TRUE.equals(rd.get("pending"))
                && !Set.of("pending", "running", "submitted", "suspended", "waiting_confirmation",
                        "incomplete", "partial", "failed", "error", "blocked", "cancelled", "not_submitted", "truncated")
                        .contains(String.valueOf(rd.get("status")).toLowerCase(Locale.ROOT))
                && rd.get("queries") instanceof List<?> receipts
                && !receipts.isEmpty() && receipts.stream().allMatch(q ->
                q instanceof Map<?, ?> m && ExpertEvidenceSkill.isCompleteReceipt((Map<String, Object>) m))) {
            Map<String, Object> data = new LinkedHashMap<>((Map<String, Object>) rd);
            double score = extractAnomalyScoreFromExpert(result);
            data.put("anomalyScore", score);
            String expertInsight = extractInsightFromExpert(result);
            if (expertInsight != null) data.put("insight", expertInsight);
            parent.setEvidence(SqlEvidence.fromReceipts((List<Map<String, Object>>) rd.get("queries"), expertInsight));
            return SkillResult.success(result.getMessage(), data);
        }
        // Any other outcome becomes a failure with this fixed error. drillDown then reports it as
        // pending if a recoverable receipt was remembered above, or as incomplete otherwise.
        result.setSuccess(false);
        result.setError("Expert analysis has no complete query receipts; no verified evidence or verdict recorded.");
        return result;
    }

    // ---- SQL mode ----

    @SuppressWarnings("unchecked")
    private SkillResult drillDownSql(Map<String, Object> args, AgentContext context, Hypothesis parent) {
        // A missing or blank sql returns a failure with up to three options. The parent's SQL,
        // when present, is shown cut to 120 characters plus "...".
        String sql = str(args.get("sql"));
        if (sql == null || sql.isBlank()) {
            // Guide the LLM with concrete alternatives instead of a bare error
            StringBuilder hint = new StringBuilder("sql mode requires the 'sql' parameter.\n");
            hint.append("Options:\n");
            hint.append("  1. Provide sql='SELECT ...' with a targeted query for: ")
                    .append(parent.getStatement()).append("\n");
            hint.append("  2. Use analysisType='auto' with table/dimension/metric to auto-generate SQL\n");
            if (parent.getEvidence() != null && parent.getEvidence().getSql() != null) {
                String parentSql = parent.getEvidence().getSql();
                hint.append("  3. Reference parent SQL: ").append(parentSql.length() > 120
                        ? parentSql.substring(0, 120) + "..." : parentSql).append("\n");
            }
            return SkillResult.failure(hint.toString());
        }

        // Sanitizing happens before the executor check, so the cleaned text is what gets executed
        // or compared.
        sql = sanitizeSqlParameterLeakage(sql);
        if (sqlExecutor == null) {
            return SkillResult.failure("SQL mode unavailable: sqlExecutor not configured.");
        }
        String connectionId = context.getConnectionId();
        // A missing connection is allowed only when a pending receipt exists, because restoring an
        // old handle needs no live connection.
        if (connectionId == null && pendingAnalysis(context, parent.getId()) == null) {
            return SkillResult.failure("No active connection. Connect to a data source first.");
        }
        // Execute through the bounded child path, or restore a pending receipt.
        Map<String, Object> receipt = executeOrRestoreSql(args, context, parent, "sql", sql);
        if (!ExpertEvidenceSkill.isCompleteReceipt(receipt)) return incompleteSql(receipt);
        List<Map<String, Object>> rows = ExpertEvidenceSkill.receiptRows(receipt);
        // The SQL is re-read from the receipt, so after a restore the text recorded is the one
        // originally executed, not anything passed on this call.
        sql = str(receipt.get("sql"));
        String summary = summarizeRows(rows);
        // Evidence is set before the zero-row check. drillDown puts the previous evidence back for
        // a zero-row result unless children were requested.
        parent.setEvidence(SqlEvidence.fromReceipts(List.of(receipt), summary));
        // Return row count + summary; the receipt is forwarded as data.queryResult.
        Map<String, Object> data = new LinkedHashMap<>();
        int rowCount = rows != null ? rows.size() : 0;
        data.put("rowCount", rowCount);
        data.put("resultSummary", summary);
        data.put("queryReceipt", receipt);
        data.put("queries", List.of(receipt));
        data.put("queryResult", receipt);
        // A zero-row result has no anomalyScore or computed insight, so drillDown records no
        // verdict for it unless children are requested.
        if (rowCount == 0) {
            // Empty result — steer the LLM to retry rather than advance
            data.put("noData", true);
            data.put("insight", "Query returned no matching data; adjust the WHERE clause or try a broader query");
            return SkillResult.success("SQL executed, returned 0 rows.", data);
        }
        // A single row gives a score of 0 and no insight, because both helpers need at least two
        // rows.
        double autoScore = computeAnomalyScoreFromResults(rows);
        data.put("anomalyScore", autoScore);
        String autoInsight = buildAutoInsight(rows, autoScore);
        if (autoInsight != null) data.put("insight", autoInsight);

        return SkillResult.success("SQL executed, returned " + rowCount + " rows. Auto anomalyScore="
                + String.format("%.2f", autoScore) + ".", data);
    }

    /** Anomaly score from the first expert finding's delta, clamped to [0, 1]; 0 when absent. */
    private double extractAnomalyScoreFromExpert(SkillResult result) {
        // Examples: a first-finding delta of -0.42 gives 0.42, a delta of 1.7 gives 1.0, and a
        // non-numeric or missing delta gives 0.0.
        if (result.getData() instanceof Map<?, ?> data) {
            if (data.get("findings") instanceof List<?> findings && !findings.isEmpty()
                    && findings.getFirst() instanceof Map<?, ?> f) {
                Object delta = f.get("delta");
                if (delta instanceof Number n) {
                    return Math.min(1.0, Math.abs(n.doubleValue()));
                }
            }
            return 0.0;
        }
        return 0.0;
    }

    /** Text of the first expert finding, or null. */
    private String extractInsightFromExpert(SkillResult result) {
        if (result.getData() instanceof Map<?, ?> data) {
            if (data.get("findings") instanceof List<?> findings && !findings.isEmpty()
                    && findings.getFirst() instanceof Map<?, ?> f) {
                return str(f.get("text"));
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the sql of the first map in a "queries" list, or null when the list is missing,
     * empty, or starts with a non-map.
     */
    private String extractFirstSql(Map<?, ?> data) {
        if (data.get("queries") instanceof List<?> queries && !queries.isEmpty()
                && queries.getFirst() instanceof Map<?, ?> q) {
            return str(q.get("sql"));
        }
        return null;
    }

    /** Pipe-separated text table of the first 10 rows, with a total count when truncated. */
    private String summarizeRows(List<Map<String, Object>> rows) {
        // Columns come from the first row. Later rows print "NULL" for a missing column and drop
        // keys the first row lacks. With 25 rows the text is a header, 10 data lines and "... (25
        // rows total)".
        if (rows == null || rows.isEmpty()) return "No results";
        int limit = Math.min(rows.size(), 10);
        StringBuilder sb = new StringBuilder();
        Set<String> cols = rows.getFirst().keySet();
        sb.append(String.join(" | ", cols)).append("\n");
        for (int i = 0; i < limit; i++) {
            Map<String, Object> row = rows.get(i);
            sb.append(cols.stream().map(c -> String.valueOf(row.getOrDefault(c, "NULL")))
                    .collect(Collectors.joining(" | ")));
            sb.append("\n");
        }
        if (rows.size() > limit) {
            sb.append("... (").append(rows.size()).append(" rows total)\n");
        }
        return sb.toString();
    }

    /**
     * Compute anomaly score from arbitrary query results (not just GROUP-BY auto mode).
     *
     * <p>Numeric columns are taken from the first row; each column with at least two
     * numeric values is scored with {@link AnomalyStatistics#continuousScore}, and the
     * maximum, capped at 1.0, is returned.</p>
     */
    static double computeAnomalyScoreFromResults(List<Map<String, Object>> rows) {
        // Example: with a first row {region:"a", clicks:10, rate:0.5}, only clicks and rate are
        // scored; region is skipped as non-numeric. A column that is numeric in the first row but
        // null elsewhere may end up with fewer than two values and is then skipped. The score is
        // the maximum over the columns, capped at 1.0.
        if (rows == null || rows.size() < 2) return 0;

        double maxScore = 0.0;

        // Discover numeric columns once from the first row.
        Set<String> numericCols = new LinkedHashSet<>();
        for (String col : rows.getFirst().keySet()) {
            if (rows.getFirst().get(col) instanceof Number) numericCols.add(col);
        }

        for (String col : numericCols) {
            List<Double> values = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Object v = row.get(col);
                if (v instanceof Number n) values.add(n.doubleValue());
            }
            if (values.size() < 2) continue;
            maxScore = Math.max(maxScore, AnomalyStatistics.continuousScore(values));
        }

        return Math.min(1.0, maxScore);
    }

    /**
     * Build a natural-language insight from query results.
     * NOT used for anomaly judgment — only for describing what the data shows.
     */
    static String buildAutoInsight(List<Map<String, Object>> rows, double score) {
        // Picks the numeric column with the largest coefficient of variation: population standard
        // deviation divided by the absolute mean. Example: values 10, 20, 30 have mean 20,
        // variance (100+0+100)/3 ≈ 66.67, deviation ≈ 8.165 and CV ≈ 0.408. Columns whose mean is
        // 0 are skipped. On a tie the earlier column is kept, because the comparison is strict.
        if (rows == null || rows.size() < 2) return null;
        Map<String, Object> first = rows.getFirst();
        Set<String> numericCols = new LinkedHashSet<>();
        for (String col : first.keySet()) {
            if (first.get(col) instanceof Number) numericCols.add(col);
        }
        if (numericCols.isEmpty()) return null;

        // Calculate CV for each numeric column to find the most informative one
        String bestCol = null;
        double bestCv = -1;
        double bestMean = 0;
        for (String col : numericCols) {
            List<Double> vals = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Object v = row.get(col);
                if (v instanceof Number n) vals.add(n.doubleValue());
            }
            if (vals.size() < 2) continue;
            double mean = vals.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            if (mean == 0) continue;
            double variance = vals.stream().mapToDouble(v -> (v - mean) * (v - mean)).sum() / vals.size();
            double cv = Math.sqrt(variance) / Math.abs(mean);
            if (cv > bestCv) {
                bestCv = cv;
                bestCol = col;
                bestMean = mean;
            }
        }

        if (bestCol == null) return null;

        // Find the entity with the highest value in the most variant column
        double maxVal = Double.MIN_VALUE;
        Map<String, Object> maxRow = null;
        for (Map<String, Object> row : rows) {
            Object v = row.get(bestCol);
            if (v instanceof Number n && n.doubleValue() > maxVal) {
                maxVal = n.doubleValue();
                maxRow = row;
            }
        }

        // Find the label column (first non-numeric value in the max row)
        String entity = null;
        if (maxRow != null) {
            for (Map.Entry<String, Object> e : maxRow.entrySet()) {
                if (!(e.getValue() instanceof Number) && e.getValue() != null) {
                    entity = String.valueOf(e.getValue());
                    break;
                }
            }
        }

        // Build insight based on whether the spread is notable
        if (score >= 0.3 && bestMean > 0) {
            double ratio = maxVal / bestMean;
            String entityPart = entity != null ? entity + " " : "";
            return entityPart + "has the highest value (" + fmtNum(maxVal) + "), "
                    + String.format("%.1fx", ratio) + " the mean of " + fmtNum(bestMean);
        } else {
            // Low score — values are clustered, describe as consistent
            double minVal = Double.MAX_VALUE;
            for (Map<String, Object> row : rows) {
                Object v = row.get(bestCol);
                if (v instanceof Number n && n.doubleValue() < minVal) minVal = n.doubleValue();
            }
            double range = bestMean > 0 ? (maxVal - minVal) / bestMean * 100 : 0;
            return "Values across rows are close; mean " + fmtNum(bestMean) + ", range "
                    + String.format("%.0f%%", range);
        }
    }

    /**
     * Whole numbers print with no decimals (30.0 becomes "30"), and everything else with two (2.5
     * becomes "2.50"). Infinities and NaN fail the first test and use the two-decimal form.
     */
    private static String fmtNum(double v) {
        if (v == Math.floor(v) && !Double.isInfinite(v)) return String.format("%.0f", v);
        return String.format("%.2f", v);
    }

    /** Column descriptors (name, ODPS type) inferred from the first row. */
    static List<Map<String, Object>> inferColumns(List<Map<String, Object>> rows) {
        // Types come from the first row's values alone, so a column that is null there is reported
        // as STRING even if later rows hold numbers.
        if (rows == null || rows.isEmpty()) return List.of();
        Map<String, Object> first = rows.getFirst();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String key : first.keySet()) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("name", key);
            col.put("type", inferOdpsType(first.get(key)));
            columns.add(col);
        }
        return columns;
    }

    /**
     * Best-effort ODPS column type inference from a Java value; anything that cannot
     * be classified is reported as "STRING".
     */
    private static String inferOdpsType(Object val) {
        // The specific classes are tested before the general Number case, so other numeric types
        // such as Short or BigDecimal are reported as BIGINT. Null and non-numeric values fall
        // through to STRING.
        if (val instanceof Long) return "BIGINT";
        if (val instanceof Integer) return "INT";
        if (val instanceof Double || val instanceof Float) return "DOUBLE";
        if (val instanceof Number) return "BIGINT";
        if (val instanceof Boolean) return "BOOLEAN";
        return "STRING";
    }

    // ---- Auto mode ----

    @SuppressWarnings("unchecked")
    private SkillResult drillDownAuto(Map<String, Object> args, AgentContext context, Hypothesis parent) {
        String table = str(args.get("table"));
        String dimension = str(args.get("dimension"));
        String metric = str(args.get("metric"));
        String filter = str(args.get("filter"));

        // filter stays optional; the three required values are used as given, without trimming.
        if (table == null || dimension == null || metric == null) {
            return SkillResult.failure("Auto mode requires 'table', 'dimension' and 'metric' parameters.");
        }

        if (sqlExecutor == null) {
            return SkillResult.failure("SQL mode unavailable: sqlExecutor not configured.");
        }
        String connectionId = context.getConnectionId();
        if (connectionId == null && pendingAnalysis(context, parent.getId()) == null) {
            return SkillResult.failure("No active connection.");
        }

        // --- Partition enforcement (guard layer) ---
        // Auto mode generates SQL internally; if partition enforcement is disabled,
        // skip it and let the query pass through.
        PartitionEnforcementGuard.EnforcementResult enforcement = null;
        // With no feature flags, enforcement is on with a 30-day default. When the guard applies,
        // its returned text replaces the caller's filter entirely, and the condition it added is
        // reported back as partitionFilterApplied.
        if (featureFlags == null || featureFlags.isPartitionEnforcementEnabled()) {
            int days = featureFlags != null ? featureFlags.getPartitionDefaultDays() : 30;
            enforcement = PartitionEnforcementGuard.enforceOnFilter(
                    filter, table, context, days);
            if (enforcement.applied()) {
                filter = enforcement.sql();
                log.info("drillDown(auto) partition filter enforced on {}: {}",
                        table, enforcement.condition());
            }
        }

        // Build GROUP-BY SQL
        String sql = buildAutoGroupBySql(table, dimension, metric, filter);

        // Restore the original handle from a pending result instead of submitting the SQL again.
        Map<String, Object> receipt = executeOrRestoreSql(args, context, parent, "auto", sql);
        if (!ExpertEvidenceSkill.isCompleteReceipt(receipt)) return incompleteSql(receipt);
        List<Map<String, Object>> rows = ExpertEvidenceSkill.receiptRows(receipt);
        sql = str(receipt.get("sql"));

        // Magnitude-only anomaly score over the aggregated metric values.
        double score = computeAnomalyScore(rows, metric);

        String summary = summarizeRows(rows);
        parent.setEvidence(SqlEvidence.fromReceipts(List.of(receipt), summary));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("anomalyScore", score);
        // This fixed insight is what drillDown records when the caller gives none. Unlike sql
        // mode, auto mode never sets noData, so an empty result still reaches a verdict with a
        // score of 0.
        data.put("insight", "Auto analysis: dimension " + dimension + ", anomalyScore="
                + String.format("%.2f", score));
        data.put("rowCount", rows != null ? rows.size() : 0);
        data.put("generatedSql", sql);
        data.put("queryReceipt", receipt);
        data.put("queries", List.of(receipt));
        data.put("queryResult", receipt);
        if (enforcement != null && enforcement.applied()) {
            data.put("partitionFilterApplied", enforcement.condition());
        }

        return SkillResult.success("Auto SQL analysis complete.", data);
    }

    /**
     * Refresh async receipts, then move IN_PROGRESS hypotheses whose pending analysis
     * has terminally failed with nothing recoverable back to PENDING.
     */
    public static void refreshReceipts(AgentContext context, AsyncQueryRegistry registry) {
        // The expert skill refreshes receipts first, and the tree is checked only afterwards. A
        // node goes back to PENDING only when some receipt has failed terminally and none is
        // recoverable. The stale pending entry is left in place; pendingAnalysis removes it on the
        // next lookup for that hypothesis. The tree is written back only when a status actually
        // changed.
        ExpertEvidenceSkill.refreshReceipts(context, registry);
        if (context == null || !(context.get(TREE_KEY) instanceof Map<?, ?> treeMap)
                || !(context.get(PENDING_ANALYSES_KEY) instanceof Map<?, ?> pending)) return;
        ResearchTree tree = ResearchTree.fromMap((Map<String, Object>) treeMap);
        boolean changed = false;
        for (var entry : pending.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> analysis) {
                List<Map<String, Object>> receipts = pendingReceipts(context, (Map<String, Object>) analysis);
                if (receipts.stream().anyMatch(ExpertEvidenceSkill::isTerminalReceiptFailure)
                        && receipts.stream().noneMatch(DeepResearchSkill::isRecoverableReceipt)) {
                    Hypothesis h = tree.getHypothesis(String.valueOf(entry.getKey()));
                    if (h != null && h.getStatus() == Hypothesis.Status.IN_PROGRESS) {
                        h.setStatus(Hypothesis.Status.PENDING);
                        changed = true;
                    }
                }
            }
        }
        if (changed) context.put(TREE_KEY, tree.toMap());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pendingReceipts(AgentContext context, Map<String, Object> analysis) {
        // Collects the single receipt stored by sql or auto mode, plus any expert query handles.
        // When an entry has no queries but has an analysisId, the queries saved under that id in
        // the expertEvidenceAnalyses context map are used instead.
        List<Map<String, Object>> receipts = new ArrayList<>();
        if (analysis.get("receipt") instanceof Map<?, ?> r) receipts.add((Map<String, Object>) r);
        Object queries = analysis.get("queries");
        if (queries == null && analysis.get("analysisId") instanceof String id
                && context.get("expertEvidenceAnalyses") instanceof Map<?, ?> analyses
                && analyses.get(id) instanceof Map<?, ?> saved) queries = saved.get("queries");
        if (queries instanceof List<?> list) {
            for (Object q : list) if (q instanceof Map<?, ?> r) receipts.add((Map<String, Object>) r);
        }
        return receipts;
    }

    /** The pending analysis for a hypothesis if it is still recoverable; otherwise it is cleared and null returned. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> pendingAnalysis(AgentContext context, String hypothesisId) {
        // The lookup is not read-only: an entry with nothing recoverable, or without stored args,
        // is cleared before null is returned. The hard-limit check in execute can therefore remove
        // entries too.
        if (context.get(PENDING_ANALYSES_KEY) instanceof Map<?, ?> pending
                && pending.get(hypothesisId) instanceof Map<?, ?> value) {
            boolean recoverable = pendingReceipts(context, (Map<String, Object>) value)
                    .stream().anyMatch(DeepResearchSkill::isRecoverableReceipt);
            if (recoverable && value.get("args") instanceof Map) return (Map<String, Object>) value;
            clearPendingAnalysis(context, hypothesisId);
        }
        return null;
    }

    private static boolean isRecoverableReceipt(Map<String, Object> receipt) {
        // Trace: a terminal failure gives false. A completed, success or succeeded status that is
        // not pending gives false. Otherwise a handle (asyncFutureId or resultRef) is required, or
        // a turnId plus toolUseId while the receipt is still waiting. The status must also be
        // waiting, incomplete or unknown. So "incomplete" with a resultRef is recoverable, while
        // "incomplete" with only turn and tool ids is not.
        String status = String.valueOf(receipt.get("status")).toLowerCase(Locale.ROOT);
        if (ExpertEvidenceSkill.isTerminalReceiptFailure(receipt)) return false;
        boolean waiting = ExpertEvidenceSkill.isPendingReceipt(receipt);
        if (!waiting && Set.of("completed", "success", "succeeded").contains(status)) return false;
        boolean handle = hasText(receipt.get("asyncFutureId")) || hasText(receipt.get("resultRef"));
        boolean originalIdentity = hasText(receipt.get("turnId")) && hasText(receipt.get("toolUseId"));
        return (handle || originalIdentity && waiting)
                && (waiting || Set.of("incomplete", "unknown").contains(status));
    }

    /**
     * Only non-blank strings count, so numeric ids do not qualify as handles.
     */
    private static boolean hasText(Object value) { return value instanceof String s && !s.isBlank(); }

    private void rememberPendingAnalysis(AgentContext context, String hypothesisId,
                                         Map<String, Object> args, String type,
                                         Map<String, Object> handles) {
        // The map is copied, changed and put back under a lock on the context, so a map already
        // read by another caller is never changed in place. The args copy is shallow, and a later
        // call for the same hypothesis replaces the whole entry.
        synchronized (context) {
            Map<String, Object> pending = context.get(PENDING_ANALYSES_KEY) instanceof Map<?, ?> old
                    ? new LinkedHashMap<>((Map<String, Object>) old) : new LinkedHashMap<>();
            Map<String, Object> description = new LinkedHashMap<>(handles);
            description.put("args", new LinkedHashMap<>(args));
            description.put("analysisType", type);
            pending.put(hypothesisId, description);
            context.put(PENDING_ANALYSES_KEY, pending);
        }
    }

    private void clearPendingAnalysis(AgentContext context, String hypothesisId) {
        // The key is removed entirely when its last entry goes, so an absent key and an empty map
        // mean the same thing to readers.
        synchronized (context) {
            if (context.get(PENDING_ANALYSES_KEY) instanceof Map<?, ?> old) {
                Map<String, Object> pending = new LinkedHashMap<>((Map<String, Object>) old);
                pending.remove(hypothesisId);
                if (pending.isEmpty()) context.remove(PENDING_ANALYSES_KEY);
                else context.put(PENDING_ANALYSES_KEY, pending);
            }
        }
    }

    private Map<String, Object> executeOrRestoreSql(Map<String, Object> args, AgentContext context,
                                                    Hypothesis parent, String type, String sql) {
        // When the pending entry holds a receipt handle, the old query is restored and the sql
        // argument is ignored. Otherwise the SQL runs as a new child query labelled Q1, under the
        // parent call id and the analysis deadline. In both cases the entry is then written again
        // or cleared according to whether the new receipt is recoverable.
        Map<String, Object> pending = pendingAnalysis(context, parent.getId());
        Map<String, Object> receipt;
        if (pending != null && pending.get("receipt") instanceof Map<?, ?> handle) {
            receipt = ExpertEvidenceSkill.restoreReceipt(
                    context, (Map<String, Object>) handle, asyncRegistry, sessionManager);
        } else {
            QuerySpec spec = QuerySpec.detail("Q1", "Research " + parent.getId(), sql, List.of());
            receipt = ExpertEvidenceSkill.executeChild(
                    spec, context, sqlExecutor, ExpertEvidenceSkill.parentCallId(context),
                    ExpertEvidenceSkill.analysisDeadline(context, System.currentTimeMillis()));
        }
        if (isRecoverableReceipt(receipt)) {
            rememberPendingAnalysis(context, parent.getId(), args, type,
                    Map.of("receipt", ExpertEvidenceSkill.receiptHandle(receipt)));
        } else clearPendingAnalysis(context, parent.getId());
        return receipt;
    }

    private SkillResult incompleteSql(Map<String, Object> receipt) {
        // A recoverable receipt is reported as a successful pending result, so drillDown's pending
        // branch marks the node IN_PROGRESS. Any other incomplete receipt becomes a failure whose
        // error is the receipt's own error text, or a default text.
        boolean pending = isRecoverableReceipt(receipt);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pending", pending);
        data.put("status", pending ? "pending" : "incomplete");
        data.put("queries", List.of(receipt));
        data.put("queryReceipt", receipt);
        data.put("retryable", false);
        SkillResult result = SkillResult.success("Query receipt " + (pending ? "pending" : "incomplete")
                + "; no evidence or verdict computed. "
                + (pending ? "Recover the original handle; do not resubmit SQL."
                : "Correct the inputs and start a new drillDown query; the old receipt remains unverified."), data);
        if (!pending) {
            result.setSuccess(false);
            result.setError("SQL execution incomplete: " + receipt.getOrDefault("error", "failed or truncated result"));
        }
        return result;
    }

    private String buildAutoGroupBySql(String table, String dimension, String metric, String filter) {
        // Example: table sales, dimension region, metric cost and filter x give SELECT `region`,
        // SUM(`cost`) AS metric_value FROM sales WHERE x GROUP BY `region` ORDER BY metric_value
        // DESC LIMIT 10000. The dimension and metric are backquoted, while the table name and the
        // filter are inserted as written.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT `").append(dimension).append("`, SUM(`").append(metric).append("`) AS metric_value");
        sb.append(" FROM ").append(table);
        if (filter != null && !filter.isBlank()) {
            sb.append(" WHERE ").append(filter);
        }
        sb.append(" GROUP BY `").append(dimension).append("`");
        sb.append(" ORDER BY metric_value DESC");
        sb.append(" LIMIT ").append(AUTO_SQL_LIMIT);
        return sb.toString();
    }

    /**
     * Magnitude-only anomaly score over {@code metric_value} (or the metric column).
     * Delegates to {@link AnomalyStatistics#continuousScore}; returns 0 with fewer
     * than two numeric values.
     */
    static double computeAnomalyScore(List<Map<String, Object>> rows, String metric) {
        // metric_value is tried first in each row, with the raw metric column as a fallback, and
        // non-numeric values are skipped. Unlike computeAnomalyScoreFromResults, the result is
        // returned without a cap.
        if (rows == null || rows.size() < 2) return 0;

        List<Double> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object v = row.get("metric_value");
            if (v == null) v = row.get(metric);
            if (v instanceof Number n) values.add(n.doubleValue());
        }
        if (values.size() < 2) return 0;

        return AnomalyStatistics.continuousScore(values);
    }

    // ------------------------------------------------------------------
    // generateReport
    // ------------------------------------------------------------------

    private SkillResult generateReport(Map<String, Object> args, AgentContext context) {
        // Reporting needs only an existing tree; the report flag and pending state are changed
        // only after the gate passes.
        ResearchTree tree = loadTree(context);
        if (tree == null) {
            return SkillResult.failure("No research tree found.");
        }

        // Quality gate: bypass when hard limit reached or stalled.
        if (!tree.isHardLimitReached() && !tree.isStalled()) {
            List<String> violations = qualityChecklist(tree);
            if (!violations.isEmpty()) {
                StringBuilder fail = new StringBuilder();
                fail.append("Quality gate FAILED. Fix the following before calling generateReport:\n");
                fail.append(String.join("\n", violations));
                fail.append("\n\nRequired actions:\n");
                tree.getNodes().values().stream().filter(h -> !h.isResolved()).limit(3).forEach(h ->
                        fail.append("  - drillDown(parentHypothesisId=\"").append(h.getId())
                                .append("\", analysisType=\"sql\", sql=\"SELECT ...\") → validate: ")
                                .append(h.getStatement()).append("\n"));
                fail.append("Complete ALL hypothesis validations, then call generateReport.");
                // The rejection depends only on tree state, so retrying the same call cannot succeed.
                SkillResult fail_result = SkillResult.failure(fail.toString());
                fail_result.setData(Map.of("retryable", false));
                return fail_result;
            }
        }

        // The report follows the input locale kept in the context; only the tree is passed in, not
        // the call's arguments.
        String report = ResearchReportBuilder.buildMarkdownReport(tree, context.getInputLocale());

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("action", "generateReport");
        data.put("displayKind", "research_report");
        data.put("report", report);
        data.put("metrics", tree.getMetrics());

        // Mark the research report as delivered.
        context.put("researchTreeReported", Boolean.TRUE);
        // A delivered report closes the research cycle: expire its async receipts so a later
        // cycle cannot resume a finished investigation.
        context.remove(PENDING_ANALYSES_KEY);

        return SkillResult.success(report, data);
    }

    /**
     * Quality gate for generateReport. Checks that every root hypothesis is resolved,
     * every ANOMALY_FOUND node has children, enough hypotheses carry executed SQL
     * evidence, and the tree has at least one drilled level. Returns an empty list if
     * all gates pass.
     */
    static List<String> qualityChecklist(ResearchTree tree) {
        // Violations are collected, not returned on the first one, so the caller sees every
        // failing gate at once. Example: three roots with one still PENDING, one ANOMALY_FOUND
        // node without children and one executed-evidence node give three violations. Root ids
        // that do not resolve to a node are ignored by the first gate.
        List<String> violations = new ArrayList<>();

        // Gate 1: all root hypotheses must be resolved (CONFIRMED/REFUTED/ANOMALY_FOUND)
        long unresolved = tree.getRootIds().stream()
                .map(tree::getHypothesis)
                .filter(h -> h != null && !h.isResolved())
                .count();
        if (unresolved > 0) {
            violations.add("- " + unresolved + " root hypotheses still unresolved (PENDING/IN_PROGRESS)");
        }

        // Gate 2: every ANOMALY_FOUND node must have been drilled (has children)
        long anomalyNotDrilled = tree.getNodes().values().stream()
                .filter(h -> h.getStatus() == Hypothesis.Status.ANOMALY_FOUND)
                .filter(h -> h.getChildHypothesisIds().isEmpty())
                .count();
        if (anomalyNotDrilled > 0) {
            violations.add("- " + anomalyNotDrilled + " anomaly hypotheses not drilled (ANOMALY_FOUND without children)");
        }

        // Gate 3: minimum evidence — at least 2 hypotheses must have executed SQL evidence
        // (executed=true && sql!=null); self-reported evidence does not count.
        long withSqlEvidence = tree.getNodes().values().stream()
                .filter(h -> h.getEvidence() != null && h.getEvidence().isExecuted() && h.getEvidence().getSql() != null)
                .count();
        if (withSqlEvidence < 2) {
            violations.add("- Only " + withSqlEvidence + " hypotheses have executed SQL evidence (minimum 2 required; self-reported evidence does not count — run drillDown)");
        }

        // Gate 4: minimum depth — at least 1 level of drillDown must have happened
        int maxDepth = tree.getNodes().values().stream().mapToInt(Hypothesis::getDepth).max().orElse(0);
        if (maxDepth < 1) {
            violations.add("- Hypothesis tree depth is " + maxDepth + " (at least 1 level of drillDown analysis required)");
        }

        return violations;
    }

    // ------------------------------------------------------------------
    // Control strategy injection
    // ------------------------------------------------------------------

    /**
     * Apply control strategies after an action and return the resulting hints.
     */
    String postActionEffects(ResearchTree tree, String action) {
        // Hints are appended in a fixed order, and the whole text is returned to the caller as
        // controlHints. Only drillDown and recordHypothesis call this method, so the compression
        // step runs on every call.
        StringBuilder hints = new StringBuilder();

        // Auto-compress terminal branches
        if ("drillDown".equals(action) || "recordHypothesis".equals(action)) {
            int compressed = tree.autoCompressTerminalBranches();
            if (compressed > 0) {
                hints.append("[Compress] Auto-compressed ").append(compressed).append(" terminal branches.\n");
            }
        }

        // Reflection step every 3 validations
        if (tree.getValidationCount() > 0 && tree.getValidationCount() % 3 == 0) {
            hints.append("[Reflect] Pause and assess: Is the research direction correct? ")
                    .append("Any missing dimensions? ")
                    .append("Do multiple anomaly branches point to the same root cause?\n");
        }

        // Stall detection
        if (tree.isStalled()) {
            // The number in the message is fixed at 3; it is not read from the tree's own stall
            // rule.
            int stallRounds = 3;
            hints.append("[Warning] No new findings for ").append(stallRounds)
                    .append(" consecutive rounds. Consider switching analysis angle ")
                    .append("or call generateReport to converge.\n");
        }

        // Hard limit injection
        if (tree.shouldTerminate()) {
            hints.append("[Converge] ").append(tree.getTerminationReason())
                    .append(". Call deepResearch(action=generateReport) now. ")
                    .append("Do NOT call executeQuery — all analysis is complete.\n");
        }

        if (tree.isHardLimitReached()) {
            hints.append("[Hard Limit] Node/turn limit reached. ")
                    .append("ONLY generateReport is allowed. Do NOT call executeQuery.\n");
        }

        // Mandatory drill-down: nudge LLM to drill into ANOMALY_FOUND hypotheses without children
        List<Hypothesis> needDrilling = tree.getNodes().values().stream()
                .filter(h -> h.getStatus() == Hypothesis.Status.ANOMALY_FOUND
                        && h.getChildHypothesisIds().isEmpty())
                .toList();
        if (!needDrilling.isEmpty()) {
            hints.append("[MUST] ").append(needDrilling.size())
                    .append(" anomaly hypotheses have no children — generateReport will be BLOCKED until you drill deeper into each one. ")
                    .append("For each, call drillDown with sub-dimension SQL or provide childHypotheses via recordHypothesis:\n");
            for (Hypothesis h : needDrilling) {
                hints.append("  - drillDown(parentHypothesisId=\"").append(h.getId())
                        .append("\", analysisType=\"sql\", sql=\"SELECT ...\")");
                if (h.getDimension() != null) {
                    hints.append(" → sub-dimensions of ").append(h.getDimension());
                }
                hints.append("\n");
            }
        }

        // Next actions suggestion
        if (!tree.shouldTerminate()) {
            List<Hypothesis> pendingSorted = tree.getNodes().values().stream()
                    .filter(h -> h.getStatus() == Hypothesis.Status.PENDING
                            || h.getStatus() == Hypothesis.Status.IN_PROGRESS)
                    .sorted(Comparator.comparingInt(Hypothesis::getDepth))
                    .toList();
            if (!pendingSorted.isEmpty()) {
                int currentDepth = pendingSorted.getFirst().getDepth();
                int limit = Math.min(3, tree.effectiveBreadthAtDepth(currentDepth));
                List<Hypothesis> nextTargets = pendingSorted.subList(0, Math.min(limit, pendingSorted.size()));
                hints.append("[Next] Suggested validations: ");
                for (Hypothesis t : nextTargets) {
                    hints.append(t.getId()).append("(").append(t.getStatement(), 0,
                            Math.min(t.getStatement().length(), 40)).append(") ");
                }
                hints.append("\n");
            }

            // Include the latest confirmed learnings as context for new hypotheses
            List<String> learnings = tree.getLearnings();
            if (!learnings.isEmpty()) {
                hints.append("[Learnings] Confirmed findings so far (use as context when proposing new hypotheses):\n");
                learnings.stream().skip(Math.max(0, learnings.size() - 5)).forEach(l ->
                        hints.append("  - ").append(l).append("\n"));
            }
        }

        return hints.toString();
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private ResearchTree loadTree(AgentContext context) {
        // Each call rebuilds a new tree from the stored map, so changes reach the context only
        // through saveTree. Any non-map value counts as no tree.
        Object raw = context.get(TREE_KEY);
        if (raw instanceof Map<?, ?> m) {
            return ResearchTree.fromMap((Map<String, Object>) m);
        }
        return null;
    }

    private void saveTree(AgentContext context, ResearchTree tree) {
        context.put(TREE_KEY, tree.toMap());
    }

    /**
     * Mark pending or running plan steps that use executeQuery/runOdpsQuery as skipped
     * after initResearch, since deepResearch covers that analysis.
     */
    private void skipConflictingPlanSteps(AgentContext context) {
        // Steps are matched by index, and only pending or running steps whose tool is executeQuery
        // or runOdpsQuery are skipped, all with the reason covered_by_deep_research.
        ExecutionPlan plan = context.getPlan();
        if (plan == null || plan.getSteps() == null) {
            return;
        }
        Set<String> conflictingTools = Set.of("executeQuery", "runOdpsQuery");
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        int skipped = 0;
        for (int i = 0; i < steps.size(); i++) {
            ExecutionPlan.PlanStep step = steps.get(i);
            String status = step.getStatus();
            if (("pending".equals(status) || "running".equals(status))
                    && step.getTool() != null && conflictingTools.contains(step.getTool())) {
                PlanStepSynchronizer.skipPlanStepByIndex(context, i, "covered_by_deep_research", null);
                skipped++;
            }
        }
        if (skipped > 0) {
            log.info("[DeepResearch] Skipped {} conflicting plan steps after initResearch", skipped);
        }
    }

    /** Build a display-safe hypothesis summary for LLM context and execution state. */
    private static List<Map<String, Object>> buildHypothesesForDisplay(ResearchTree tree) {
        // The score is shown only when above 0 and parentId only for child nodes. Child ids are
        // copied with List.copyOf so the display list does not share the node's list.
        List<Map<String, Object>> list = new ArrayList<>();
        for (Hypothesis h : tree.getNodes().values()) {
            Map<String, Object> hMap = new LinkedHashMap<>();
            hMap.put("id", h.getId());
            hMap.put("statement", h.getStatement());
            hMap.put("status", h.getStatus().name());
            if (h.getAnomalyScore() > 0) hMap.put("anomalyScore", h.getAnomalyScore());
            if (h.getParentId() != null) hMap.put("parentId", h.getParentId());
            hMap.put("depth", h.getDepth());
            if (h.getInsight() != null) hMap.put("insight", h.getInsight());
            hMap.put("childHypothesisIds", List.copyOf(h.getChildHypothesisIds()));
            if (h.getEvidence() != null) {
                hMap.put("evidence", h.getEvidence().toMap());
            }
            list.add(hMap);
        }
        return list;
    }

    /**
     * Strip LLM parameter-name leakage from SQL text.
     *
     * <p>LLMs occasionally append DeepResearch skill parameter names
     * (e.g. {@code parentHypothesisId}, {@code hypothesisId}, {@code analysisType},
     * {@code anomalyScore}, {@code childHypotheses}) to the END of the SQL string
     * in the tool call, making the SQL invalid:
     * {@code SELECT COUNT(*) FROM t WHERE d='20260501', parentHypothesisId=h_0}
     *
     * <p>This method strips such trailing suffixes before execution.
     */
    static String sanitizeSqlParameterLeakage(String sql) {
        // Pattern: ", paramName=value" at the end
        sql = sql.replaceAll(",\\s*(parentHypothesisId|hypothesisId|analysisType|"
                + "anomalyScore|childHypotheses|expertMode|expertArgs)\\s*=\\s*\\S+\\s*$", "");
        // Pattern: " paramName=value" without comma
        sql = sql.replaceAll("\\s+(parentHypothesisId|hypothesisId|analysisType|"
                + "anomalyScore|childHypotheses|expertMode|expertArgs)\\s*=\\s*\\S+\\s*$", "");
        // Example: "SELECT 1 FROM t, parentHypothesisId=h_0" becomes "SELECT 1 FROM t". Each
        // pattern removes at most one trailing name=value pair whose value has no spaces, so at
        // most two pairs are stripped per call.
        return sql.trim();
    }

    private static String str(Object o) {
        // Non-string values are converted through toString rather than rejected, which is why
        // numeric ids and statuses reach the lookups as text.
        return o instanceof String s ? s : (o != null ? o.toString() : null);
    }

    private static int intOr(Object o, int def) {
        // Only Number values are read; anything else, including numeric strings, yields the
        // default.
        return o instanceof Number n ? n.intValue() : def;
    }

    private static double doubleOr(Object o, double def) {
        return o instanceof Number n ? n.doubleValue() : def;
    }
}

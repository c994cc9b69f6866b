/*
 * Routes a natural-language goal onto semantic domain knowledge and turns the result into hints or
 * an execution plan for an agent. Domain packs come from the runtime index as untyped maps. They
 * are narrowed by the caller's selected domains and, for hints, by pack status, then handed to
 * CompiledRouteMatcher, which reports a scope analysis and a scored domain/scenario match.
 * suggestHints turns that outcome, or a keyword-ranked fallback domain, into a SemanticHintBundle
 * of tables, metrics, dimensions, checks and verified-query hints. buildDeterministicPlanFromHints
 * consumes such a bundle to emit an ExecutionPlan whose query steps carry SQL resolved from the
 * domain's verified queries, while previewPlan lists the steps a match would yield without
 * building a plan.
 */
package com.mivelor.server.knowledge;

import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.QueryIntentClassifier;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.semantic.TableCandidateScorer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; the repository and table scorer arrive through the constructor, while the rules
 * config is injected by setter and may be absent.
 */
@Service
public class SemanticPlanBuilder {

    private static final Logger log = LoggerFactory.getLogger(SemanticPlanBuilder.class);
    /**
     * Separate logger name (class name plus ".DEBUG") so the verbose per-domain and per-playbook
     * scoring traces can be switched on apart from the main logger.
     */
    private static final Logger debugLog = LoggerFactory.getLogger(SemanticPlanBuilder.class.getName() + ".DEBUG");
    /**
     * Minimum match score for a deterministic bundle when the goal names no explicit tables; see
     * shouldBuildDeterministicBundle.
     */
    private static final int DETERMINISTIC_MATCH_SCORE_THRESHOLD = 26;
    /**
     * Lower minimum used instead of the one above whenever the scope analysis found explicit table
     * names in the goal.
     */
    private static final int DETERMINISTIC_MATCH_SCORE_WITH_EXPLICIT_TABLE_THRESHOLD = 22;
    /**
     * Scenario "confidence" must reach this when the deterministic gate is passed through the
     * two-signal branch, unless the goal names explicit tables.
     */
    private static final double DETERMINISTIC_SCENARIO_CONFIDENCE_THRESHOLD = 0.75;
    /**
     * Keyword score the fallback domain must reach when no domain was selected explicitly; one
     * matched term is worth 2, so a single term hit is enough.
     */
    private static final int MIN_HINT_KEYWORD_SCORE = 2;
    /**
     * Matches goals that begin, after optional whitespace, with a SQL verb; the word boundary
     * keeps "selected rows" from counting as "select".
     */
    private static final Pattern SQL_START_PATTERN = Pattern.compile(
            "^\\s*(select|with|insert|update|delete|merge|create|drop|alter|desc|describe|show)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Finds file references in a goal: an absolute path like "/tmp/a.csv" or a bare name like
     * "notes.md" with one of the listed extensions.
     */
    private static final Pattern FILE_SCOPE_PATTERN = Pattern.compile(
            "(?i)(/[^\\s]+\\.(md|json|csv|txt|log)|\\b[\\w./-]+\\.(md|json|csv|txt|log)\\b)"
    );
    /**
     * Pulls identifier-like tokens with up to two dotted qualifiers, e.g. "proj.ods.orders_di";
     * extractExplicitTables then keeps only those looksLikeTableName accepts.
     */
    private static final Pattern EXPLICIT_TABLE_CUE_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\b"
    );
    /**
     * Filler phrases removed by normalizeIntentText before signal comparison; longer phrases
     * precede the shorter ones they contain because regex alternation takes the first alternative
     * that matches at a position.
     */
    private static final Pattern INTENT_FILLER_PATTERN = Pattern.compile(
            "(为什么|为何|怎么会|怎么|如何|请问|帮我|帮忙|分析一下|看一下|一下)",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Runs of whitespace, ASCII punctuation and full-width CJK punctuation; normalizeIntentText
     * deletes them so spacing and punctuation differences do not block a signal match.
     */
    private static final Pattern INTENT_PUNCTUATION_PATTERN = Pattern.compile(
            "[\\s\\p{Punct}、。〃\u3000！？；：“”‘’（）【】《》]+"
    );

    /**
     * Source of the runtime index; each public entry point reloads it, so the index is not cached
     * in this class.
     */
    private final SemanticRuntimeRepository runtimeRepository;
    /**
     * Created here rather than injected; one instance serves every call on this service.
     */
    private final CompiledRouteMatcher routeMatcher = new CompiledRouteMatcher();
    /**
     * Optional; when null, applyDefaultAsyncToExecuteQuerySteps does nothing and the final plan
     * log reports async as disabled.
     */
    private AgentRulesConfig rulesConfig;
    private final TableCandidateScorer tableCandidateScorer;

    /**
     * required = false lets the service start without an AgentRulesConfig bean, leaving the field
     * null.
     */
    @Autowired(required = false)
    public void setRulesConfig(AgentRulesConfig rulesConfig) {
        this.rulesConfig = rulesConfig;
    }

    public SemanticPlanBuilder(SemanticRuntimeRepository runtimeRepository, TableCandidateScorer tableCandidateScorer) {
        this.runtimeRepository = runtimeRepository;
        this.tableCandidateScorer = tableCandidateScorer;
    }

    /**
     * Unfiltered variant: passing null selected domains keeps every domain in the index.
     */
    public CompiledRouteMatcher.MatchOutcome matchGoal(String goal, AgentContext context) {
        return matchGoal(goal, context, null);
    }

    /**
     * Detects whether the context already holds earlier results or schemas, lets the route matcher
     * analyse the goal's scope with that flag, then matches against the selected domains; a null
     * context counts as having neither. No packStatus filtering happens on this path.
     */
    public CompiledRouteMatcher.MatchOutcome matchGoal(String goal, AgentContext context, Set<String> selectedDomains) {
        boolean hasPreviousResultsOrSchemas = context != null
                && (context.get("previousQueryResults") != null
                || context.get("previousSchemas") != null);
        CompiledRouteMatcher.ScopeAnalysis scope = routeMatcher.analyzeScope(goal, hasPreviousResultsOrSchemas);
        Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
        List<Map<String, Object>> domains = listOfMaps(runtimeIndex.get("domains"));
        List<Map<String, Object>> filteredDomains = filterDomainsForPlanning(domains, selectedDomains);
        // The returned outcome carries its own status (matched, not matched or BYPASSED) and the
        // scope, so callers need not re-run the scope analysis.
        return routeMatcher.matchGoal(goal, filteredDomains, scope);
    }

    /**
     * Builds a hint bundle in stages: the task profile must be analytical, the index must have
     * domains, the caller must have selected at least one domain, and those domains must pass the
     * pack-status gate; any failure returns an empty bundle. A bypassed or unmatched route falls
     * back to keyword-ranked domain hints, and a matched route yields either a deterministic
     * bundle or a hint-only bundle depending on shouldBuildDeterministicBundle.
     */
    public SemanticHintBundle suggestHints(String goal, AgentContext context, Set<String> selectedDomains) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (!isEligibleAnalyticalProfile(profile)) {
            log.debug("[SemanticPlanBuilder] suggestHints: Profile not eligible, primaryIntent={}",
                    profile != null ? profile.getPrimaryIntent() : null);
            return SemanticHintBundle.empty();
        }

        Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
        List<Map<String, Object>> allDomains = listOfMaps(runtimeIndex.get("domains"));
        if (allDomains.isEmpty()) {
            log.debug("[SemanticPlanBuilder] suggestHints: No domains in runtime index");
            return SemanticHintBundle.empty();
        }
        // With nothing selected no domain is auto-matched; this returns before routing, unlike
        // matchGoal, which treats a null selection as all domains.
        if (selectedDomains == null || selectedDomains.isEmpty()) {
            log.info("[SemanticPlanBuilder] suggestHints: No selected domains, skip auto-match");
            return SemanticHintBundle.empty();
        }
        List<Map<String, Object>> filteredDomains = filterDomainsForPlanning(allDomains, selectedDomains);

        // Quality gate: exclude domains whose packStatus is not runtime-eligible
        filteredDomains = filterDomainsByQuality(filteredDomains);
        if (filteredDomains.isEmpty()) {
            log.debug("[SemanticPlanBuilder] suggestHints: No eligible domains after filtering");
            return SemanticHintBundle.empty();
        }

        // Same previous-results flag as in matchGoal, recomputed because matchGoal cannot be
        // reused here: the domains must also pass the quality filter first.
        boolean hasPreviousResultsOrSchemas = context != null
                && (context.get("previousQueryResults") != null
                || context.get("previousSchemas") != null);
        CompiledRouteMatcher.ScopeAnalysis scope = routeMatcher.analyzeScope(goal, hasPreviousResultsOrSchemas);
        CompiledRouteMatcher.MatchOutcome outcome = routeMatcher.matchGoal(goal, filteredDomains, scope);

        // A bypassed scope still gets generic hints from the best domain instead of an empty
        // bundle.
        if (outcome.status() == CompiledRouteMatcher.MatchStatus.BYPASSED) {
            log.debug("[SemanticPlanBuilder] suggestHints: Scope bypassed, reason={}", outcome.reason());
            return buildHintOnlyFromTopDomain(
                    filteredDomains,
                    goal,
                    scope,
                    context,
                    selectedDomains != null && !selectedDomains.isEmpty());
        }

        if (!outcome.matched()) {
            log.debug("[SemanticPlanBuilder] suggestHints: No scenario match, reason={}", outcome.reason());
            return buildHintOnlyFromTopDomain(
                    filteredDomains,
                    goal,
                    scope,
                    context,
                    selectedDomains != null && !selectedDomains.isEmpty());
        }

        CompiledRouteMatcher.RouteMatch match = outcome.routeMatch();
        double score = match.score();
        log.info("[SemanticPlanBuilder] suggestHints: HIT - domain={}, scenario={}, score={}",
                match.domain().get("domain"), match.scenario().get("id"), score);

        // Tables the matcher chose; ranking is skipped when the goal named explicit tables, so
        // their order then comes straight from the matcher.
        List<String> rawSelectedTables = match.selectedTables();
        List<String> scoredTables = applyTableCandidateScoring(rawSelectedTables, goal, scope.explicitTables());

        String packId = stringValue(match.domain().get("domain"));
        String packName = stringValue(match.domain().get("packName"));
        String scenarioId = stringValue(match.scenario().get("id"));
        String scenarioName = stringValue(match.scenario().get("name"));
        // Scenario-preferred metrics win only when non-empty; otherwise the domain's defaults are
        // used, and the same rule picks dimensions below.
        List<String> metrics = firstNonEmptyList(match.scenario().get("preferredMetrics"), match.domain().get("defaultMetrics"));
        // Dimensions not present in any known schema of the scored tables are dropped; when no
        // schema is known yet the list passes through unchanged.
        List<String> dimensions = filterDimensionsByKnownSchema(
                context,
                scoredTables,
                firstNonEmptyList(match.scenario().get("preferredDimensions"), match.domain().get("defaultDimensions")));

        // Deterministic path: the bundle carries a single preferred fact table, filtered checks
        // and at most one verified query so a fixed plan can be built from it.
        if (shouldBuildDeterministicBundle(match, scope, scoredTables, score)) {
            // Picks the first scored table whose lower-cased name does not start with "dim_",
            // falling back to the first table; e.g. [dim_user, orders_di] gives orders_di. The
            // gate above guarantees the list is non-empty, so get(0) is safe.
            String preferredFactTable = scoredTables.stream()
                    .filter(t -> !t.toLowerCase().startsWith("dim_"))
                    .findFirst()
                    .orElse(scoredTables.get(0));
            // Backups are positions 1 and 2 of the scored list, taken by position rather than
            // relative to the preferred table; the subList is a view over scoredTables.
            List<String> backupTables = scoredTables.size() > 1
                    ? scoredTables.subList(1, Math.min(3, scoredTables.size()))
                    : new ArrayList<>();
            List<String> scenarioChecks = listOfStrings(match.scenario().get("checks"));
            List<String> originalChecks = scenarioChecks;
            // Keeps only the scenario checks that fit the goal's intents; the log below fires only
            // when the filter removed something.
            scenarioChecks = CheckIntentFilter.filter(goal, scenarioChecks);
            if (originalChecks.size() != scenarioChecks.size()) {
                log.info("[SemanticPlanBuilder] intent-filtered checks: {} → {} (matchedIntents={}, original={}, kept={})",
                        originalChecks.size(), scenarioChecks.size(),
                        CheckIntentFilter.matchedIntents(goal),
                        originalChecks, scenarioChecks);
            }
            SemanticHintBundle bundle = SemanticHintBundle.deterministic(
                    packId,
                    packName,
                    scenarioId,
                    scenarioName,
                    preferredFactTable,
                    metrics,
                    dimensions,
                    scenarioChecks,
                    score
            );
            bundle.setBackupTables(backupTables);
            bundle.setMatchedSignals(new ArrayList<>(match.matchedSignals()));
            // Explicit table names in the goal lock the plan's scope to them; otherwise the lock
            // flag is false and the reason records a scenario match.
            bundle.setScopeLocked(!scope.explicitTables().isEmpty());
            bundle.setScopeLockedReason(scope.explicitTables().isEmpty() ? "Semantic scenario match" : "Explicit tables specified");
            bundle.setMediaFields(listOfMaps(match.domain().get("defaultMediaFields")));
            // Uses the intent-filtered checks, so verified queries matched by scenario id or a
            // surviving check id rank first.
            List<String> verifiedHints = extractVerifiedQueryHints(
                    match.domain(), scenarioId, scenarioChecks, scoredTables, goal);
            if (!verifiedHints.isEmpty()) {
                // Only first verified query hint for display
                bundle.setVerifiedQueryHints(List.of(verifiedHints.get(0)));
                // Full SQL for plan building (untruncated)
                List<String> fullSqls = extractVerifiedQueryFullSqls(
                        match.domain(), scenarioId, scenarioChecks, scoredTables, goal);
                // Both lists come from selectVerifiedQueryCandidates with identical arguments, so
                // index 0 of the full list is the same query as the displayed hint.
                if (!fullSqls.isEmpty()) {
                    bundle.setVerifiedQueryFullSqls(List.of(fullSqls.get(0)));
                }
            }
            return bundle;
        }

        // Hint-only path for a matched scenario that failed the deterministic gate; the preferred
        // table here is simply the first scored table, with no "dim_" filtering.
        String preferredFactTable = !scoredTables.isEmpty() ? scoredTables.get(0) : null;
        List<String> backupTables = scoredTables.size() > 1
                ? scoredTables.subList(1, Math.min(3, scoredTables.size()))
                : new ArrayList<>();
        // Unlike the deterministic path, the scenario's checks are passed unfiltered when ranking
        // verified queries.
        List<String> verifiedHints = extractVerifiedQueryHints(
                match.domain(), scenarioId, listOfStrings(match.scenario().get("checks")), scoredTables, goal);
        String verifiedHint = !verifiedHints.isEmpty() ? verifiedHints.get(0) : null;
        SemanticHintBundle bundle = SemanticHintBundle.hintOnly(
                packId,
                packName,
                preferredFactTable,
                backupTables,
                metrics,
                dimensions,
                verifiedHint,
                score
        );
        bundle.setScenarioId(scenarioId);
        bundle.setScenarioName(scenarioName);
        bundle.setMatchedSignals(new ArrayList<>(match.matchedSignals()));
        // The same reason text is set whichever gate condition sent the match down this path.
        bundle.setTableSelectionReasons(List.of("Semantic match but no tables selected"));
        bundle.setMediaFields(listOfMaps(match.domain().get("defaultMediaFields")));
        return bundle;
    }

    /**
     * Fallback hints when routing gives no scenario: picks a domain by keyword score and exposes
     * its default tables, metrics and dimensions with a fixed score of 0.3. Returns empty when no
     * domain scores above zero and none was explicitly selected, or when the best score is below
     * MIN_HINT_KEYWORD_SCORE without explicit selection; with explicit selection and no keyword
     * hit, the first domain in the list is used.
     */
    private SemanticHintBundle buildHintOnlyFromTopDomain(List<Map<String, Object>> domains,
                                                          String goal,
                                                          CompiledRouteMatcher.ScopeAnalysis scope,
                                                          AgentContext context,
                                                          boolean domainExplicitlySelected) {
        if (domains.isEmpty()) {
            return SemanticHintBundle.empty();
        }
        DomainKeywordMatch bestMatch = findBestDomainByKeywords(domains, goal);
        Map<String, Object> bestDomain = bestMatch != null ? bestMatch.domain() : null;
        int keywordScore = bestMatch != null ? bestMatch.score() : 0;
        if (bestDomain == null) {
            if (!domainExplicitlySelected) {
                return SemanticHintBundle.empty();
            }
            bestDomain = domains.get(0);
        } else if (!domainExplicitlySelected && keywordScore < MIN_HINT_KEYWORD_SCORE) {
            return SemanticHintBundle.empty();
        }
        String packId = stringValue(bestDomain.get("domain"));
        String packName = stringValue(bestDomain.get("packName"));
        List<String> defaultTables = listOfStrings(bestDomain.get("defaultTables"));
        List<String> defaultMetrics = listOfStrings(bestDomain.get("defaultMetrics"));
        List<String> defaultDimensions = listOfStrings(bestDomain.get("defaultDimensions"));

        // Defaults are ranked like matched tables; explicit tables in the goal skip ranking.
        List<String> scoredTables = applyTableCandidateScoring(defaultTables, goal, scope.explicitTables());
        String preferredFactTable = !scoredTables.isEmpty() ? scoredTables.get(0) : null;
        // Math.min(2, size) allows only index 1, so this fallback carries at most one backup
        // table, against two on the matched path.
        List<String> backupTables = scoredTables.size() > 1
                ? scoredTables.subList(1, Math.min(2, scoredTables.size()))
                : new ArrayList<>();
        List<String> filteredDimensions = filterDimensionsByKnownSchema(context, scoredTables, defaultDimensions);
        // No scenario id and no checks, so candidates come only from verified queries whose SQL
        // mentions one of the scored tables.
        List<String> verifiedHints = extractVerifiedQueryHints(
                bestDomain, null, List.of(), scoredTables, goal);
        String verifiedHint = !verifiedHints.isEmpty() ? verifiedHints.get(0) : null;
        SemanticHintBundle bundle = SemanticHintBundle.hintOnly(
                packId,
                packName,
                preferredFactTable,
                backupTables,
                defaultMetrics,
                filteredDimensions,
                verifiedHint,
                0.3
        );
        // The "domain_fallback" signal marks bundles that came from this path rather than from a
        // scenario match.
        bundle.setMatchedSignals(List.of("domain_fallback"));
        bundle.setTableSelectionReasons(List.of(domainExplicitlySelected
                ? "Fallback to explicitly selected domain knowledge"
                : "Fallback to keyword-matched domain knowledge"));
        bundle.setMediaFields(listOfMaps(bestDomain.get("defaultMediaFields")));
        return bundle;
    }

    /**
     * Scores each domain by substring hits in the lower-cased goal: +10 if the domain id appears,
     * +5 for the pack name, +2 for each term. E.g. a goal containing the pack name and two terms
     * scores 9. Only a strictly higher score replaces the leader, so ties keep the earlier domain;
     * a blank goal or all-zero scores give null.
     */
    private DomainKeywordMatch findBestDomainByKeywords(List<Map<String, Object>> domains, String goal) {
        if (goal == null || goal.isBlank()) {
            return null;
        }

        String lowerGoal = goal.toLowerCase(Locale.ROOT);
        Map<String, Object> bestMatch = null;
        int bestScore = 0;

        for (Map<String, Object> domain : domains) {
            String domainName = stringValue(domain.get("domain"));
            String packName = stringValue(domain.get("packName"));

            List<String> terms = extractDomainTerms(domain);

            int score = 0;
            if (!domainName.isBlank() && lowerGoal.contains(domainName.toLowerCase(Locale.ROOT))) {
                score += 10;
            }
            if (!packName.isBlank() && lowerGoal.contains(packName.toLowerCase(Locale.ROOT))) {
                score += 5;
            }
            for (String term : terms) {
                if (term != null && !term.isBlank() && lowerGoal.contains(term.toLowerCase(Locale.ROOT))) {
                    score += 2;
                }
            }

            if (score > bestScore) {
                bestScore = score;
                bestMatch = domain;
            }
        }

        return bestMatch == null ? null : new DomainKeywordMatch(bestMatch, bestScore);
    }

    /**
     * Gate for a deterministic bundle. Non-empty tables are required, and an exact prompt match
     * passes at once. Otherwise the score must reach 22 with explicit tables or 26 without, and
     * then either explicit tables or two or more matched signals are needed. E.g. score 24 with
     * explicit tables passes regardless of confidence; score 30 with no explicit tables needs two
     * signals plus a scenario confidence of at least 0.75 or none recorded.
     */
    private boolean shouldBuildDeterministicBundle(CompiledRouteMatcher.RouteMatch match,
                                                   CompiledRouteMatcher.ScopeAnalysis scope,
                                                   List<String> scoredTables,
                                                   double score) {
        if (match == null || scoredTables == null || scoredTables.isEmpty()) {
            return false;
        }
        if (match.exactPrompt()) {
            return true;
        }
        int minScore = scope != null && scope.explicitTables() != null && !scope.explicitTables().isEmpty()
                ? DETERMINISTIC_MATCH_SCORE_WITH_EXPLICIT_TABLE_THRESHOLD
                : DETERMINISTIC_MATCH_SCORE_THRESHOLD;
        if (score < minScore) {
            return false;
        }
        if ((scope != null && scope.explicitTables() != null && !scope.explicitTables().isEmpty())
                || (match.matchedSignals() != null && match.matchedSignals().size() >= 2)) {
            if (match.scenario() == null) {
                return false;
            }
            // Confidence may be stored as a number or a numeric string; an unparseable value
            // becomes null and then counts as passing.
            Double scenarioConfidence = asDouble(match.scenario().get("confidence"));
            return scenarioConfidence == null
                    || scenarioConfidence >= DETERMINISTIC_SCENARIO_CONFIDENCE_THRESHOLD
                    || (scope != null && scope.explicitTables() != null && !scope.explicitTables().isEmpty());
        }
        return false;
    }

    /**
     * Converts a Number directly, otherwise parses the string form; e.g. "0.8" gives 0.8 while
     * "high" or null give null.
     */
    private Double asDouble(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Best fallback domain plus its keyword score, so the caller can apply MIN_HINT_KEYWORD_SCORE.
     */
    private record DomainKeywordMatch(Map<String, Object> domain, int score) {
    }

    /**
     * Describes the plan a scenario match would produce without building it. Matching runs over
     * all domains, with no selection or pack-status filter, and check steps appear only for check
     * ids known to PlaybookCheckRegistry; unknown ids are skipped silently. The step order mirrors
     * buildDeterministicPlanFromHints: schema, checks, optional chart and report, then finish.
     */
    public PlanPreview previewPlan(String goal, AgentContext context) {
        debugLog.debug("[SemanticPlanBuilder] previewPlan called for goal: '{}'", goal);

        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (!isEligibleAnalyticalProfile(profile)) {
            debugLog.debug("[SemanticPlanBuilder] previewPlan: Profile not eligible, primaryIntent={}",
                    profile != null ? profile.getPrimaryIntent() : null);
            return PlanPreview.notEligible("Profile not eligible for semantic planning");
        }

        CompiledRouteMatcher.MatchOutcome outcome = matchGoal(goal, context);
        CompiledRouteMatcher.ScopeAnalysis scope = outcome.scope();
        debugLog.debug("[SemanticPlanBuilder] previewPlan: Scope analysis - explicitSql={}, explicitFileScope={}, simpleSchemaQuery={}",
                scope.explicitSql(), scope.explicitFileScope(), scope.simpleSchemaQuery());

        if (outcome.status() == CompiledRouteMatcher.MatchStatus.BYPASSED) {
            debugLog.debug("[SemanticPlanBuilder] previewPlan: Skipping due to scope conditions, reason={}", outcome.reason());
            return PlanPreview.skipped("Scope conditions prevent semantic planning: " + outcome.reason());
        }

        if (!outcome.matched()) {
            debugLog.debug("[SemanticPlanBuilder] previewPlan: No matching domain/scenario found, reason={}",
                    outcome.reason());
            return PlanPreview.noMatch("No matching domain/scenario found for the given goal");
        }

        CompiledRouteMatcher.RouteMatch match = outcome.routeMatch();
        debugLog.debug("[SemanticPlanBuilder] previewPlan: Found match - domain={}, scenario={}, score={}",
                match.domain().get("domain"), match.scenario().get("id"), match.score());

        // Checks go through the same intent filter as the deterministic bundle, so the preview
        // lists the steps a plan would contain.
        List<String> checks = listOfStrings(match.scenario().get("checks"));
        checks = CheckIntentFilter.filter(goal, checks);
        List<StepPreview> stepPreviews = new ArrayList<>();

        stepPreviews.add(new StepPreview(
                "step-schema",
                "获取相关表结构并确认字段口径",
                "getMultiTableSchema",
                null
        ));

        for (String checkId : checks) {
            PlaybookCheckRegistry.CheckDefinition definition = PlaybookCheckRegistry.get(checkId);
            if (definition != null) {
                stepPreviews.add(new StepPreview(
                        "step-" + checkId,
                        definition.stepDescription(),
                        "executeQuery",
                        checkId
                ));
            }
        }

        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)) {
            stepPreviews.add(new StepPreview(
                    "step-chart",
                    "生成图表并保留关键对比维度",
                    "generateChart",
                    null
            ));
        }

        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            stepPreviews.add(new StepPreview(
                    "step-report",
                    "整理结论、证据与待确认项并生成报告",
                    "saveReport",
                    null
            ));
        }

        stepPreviews.add(new StepPreview(
                "step-finish",
                "整理结论、证据与待确认项并完成任务",
                "finish",
                null
        ));

        // Tables, signals and score come straight from the route match, without the table ranking
        // applied in suggestHints.
        return new PlanPreview(
                true,
                stringValue(match.domain().get("domain")),
                stringValue(match.scenario().get("id")),
                stringValue(match.scenario().get("name")),
                match.selectedTables(),
                match.matchedSignals(),
                stepPreviews,
                match.score()
        );
    }

    /**
     * Builds a fixed plan from a deterministic hint bundle, or returns null when the bundle cannot
     * support one. Simple query goals with a verified query first try a single-query direct plan;
     * if that is declined, the standard plan follows: a schema step, one executeQuery step per
     * known check with bound SQL when resolvable, a generic query step if no check step was added,
     * optional chart and report steps, and a finish step.
     */
    public ExecutionPlan buildDeterministicPlanFromHints(String goal, AgentContext context, SemanticHintBundle hints) {
        if (hints == null || !hints.canBuildDeterministicPlan()) {
            return null;
        }

        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // The same templateMatch map instance is set on the plan and later on the context.
        Map<String, Object> templateMatch = hints.toTemplateMatch();

        // Verified query direct plan, only for simple query goals
        if (QueryIntentClassifier.isSimpleQueryGoal(goal)
                && hints.getVerifiedQueryHints() != null && !hints.getVerifiedQueryHints().isEmpty()) {
            // Returns null when the verified query fails the relevance gate, which falls through
            // to the standard plan below.
            ExecutionPlan directPlan = buildVerifiedQueryDirectPlan(goal, context, hints, profile);
            if (directPlan != null) {
                log.info("[SemanticPlanBuilder] Built verified query direct plan (simple query detected): goal={}", goal);
                return directPlan;
            }
        }

        // Standard deterministic plan from hints
        ExecutionPlan plan = new ExecutionPlan();
        // The id is derived from the current time in milliseconds.
        plan.setId("plan-semantic-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");
        plan.setTemplateMatch(templateMatch);

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        String preferredFactTable = hints.getPreferredFactTable();
        // Preferred fact table first, then up to two backups; this one list object is shared by
        // the schema step and every query step's args.
        List<String> tables = new ArrayList<>();
        if (preferredFactTable != null && !preferredFactTable.isBlank()) {
            tables.add(preferredFactTable);
        }
        if (hints.getBackupTables() != null && !hints.getBackupTables().isEmpty()) {
            tables.addAll(hints.getBackupTables().subList(0, Math.min(2, hints.getBackupTables().size())));
        }

        // Look up domain for verified query binding
        Map<String, Object> domain = lookupDomainByPackId(hints.getPackId());

        // Step 1: Schema fetch
        ExecutionPlan.PlanStep schemaStep = createStep("step-schema", "获取相关表结构并确认字段口径", "getMultiTableSchema", null);
        // Map.of produces an immutable map, so it is copied into a LinkedHashMap to leave the args
        // editable.
        schemaStep.setArgs(new LinkedHashMap<>(Map.of("tables", tables, "scopeLocked", hints.isScopeLocked())));
        steps.add(schemaStep);

        // Step 2-N: Checks from scenario
        List<String> checkIds = hints.getChecks();
        // Each check becomes an executeQuery step carrying the registry's acceptance criteria,
        // outputs and parallel group; ids missing from the registry are logged and skipped.
        for (String checkId : checkIds) {
            PlaybookCheckRegistry.CheckDefinition definition = PlaybookCheckRegistry.get(checkId);
            if (definition == null) {
                log.warn("[SemanticPlanBuilder] Check definition not found for checkId: {}", checkId);
                continue;
            }
            ExecutionPlan.PlanStep step = createStep("step-" + checkId, definition.stepDescription(), "executeQuery", checkId);
            step.setAcceptanceCriteria(definition.acceptanceCriteria());
            step.setOutputs(definition.outputs());
            step.setParallelGroup(definition.parallelGroup());

            Map<String, Object> args = new LinkedHashMap<>();
            args.put("checkId", checkId);
            args.put("tables", tables);
            args.put("scopeLocked", hints.isScopeLocked());
            if (preferredFactTable != null) {
                args.put("preferredFactTable", preferredFactTable);
            }
            // Bind verified SQL and its verified query id if available (Tier 1/2/3)
            ResolvedVerifiedQuery resolved = resolveVerifiedQuery(definition, domain);
            // SQL is bound only when a verified query resolves with non-blank text; otherwise the
            // step keeps only check id and tables.
            if (resolved != null && resolved.sql() != null && !resolved.sql().isBlank()) {
                // Override SQL LIMIT based on user intent (goal text)
                String finalSql = SqlLimitOverrider.overrideFromGoal(goal, resolved.sql());
                // The stored SQL may carry a LIMIT rewritten from the goal; the log below
                // distinguishes the rewritten case by comparing the text with the resolved SQL.
                args.put("sql", finalSql);
                args.put("verifiedQueryId", resolved.id());
                if (!finalSql.equals(resolved.sql())) {
                    log.info("[SemanticPlanBuilder] ✓ SQL bound for check '{}' (LIMIT overridden from goal, sqlLen={}, verifiedQueryId={})",
                            checkId, finalSql.length(), resolved.id());
                } else {
                    log.info("[SemanticPlanBuilder] ✓ SQL bound for check '{}' via fromHints (sqlLen={}, parallelGroup={}, verifiedQueryId={})",
                            checkId, resolved.sql().length(), definition.parallelGroup(), resolved.id());
                }
            } else {
                log.info("[SemanticPlanBuilder] ✗ NO SQL for check '{}' via fromHints — peer expansion will skip (parallelGroup={})",
                        checkId, definition.parallelGroup());
            }
            step.setArgs(args);
            steps.add(step);
        }

        // Fallback query step when no check step was added
        if (steps.size() == 1) {
            // Reached when the schema step is the only step, i.e. the checks list was empty or
            // none of its ids is registered; the generic query then gets the bundle's verified
            // hints instead of bound SQL.
            ExecutionPlan.PlanStep queryStep = createStep("step-query", "执行目标查询并返回结果", "executeQuery", null);
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("tables", tables);
            args.put("scopeLocked", hints.isScopeLocked());
            if (preferredFactTable != null) {
                args.put("preferredFactTable", preferredFactTable);
            }
            if (hints.getVerifiedQueryHints() != null && !hints.getVerifiedQueryHints().isEmpty()) {
                args.put("verifiedQueryHints", hints.getVerifiedQueryHints());
            }
            queryStep.setArgs(args);
            steps.add(queryStep);
        }

        // Chart step (optional)
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)) {
            steps.add(createStep("step-chart", "生成图表并保留关键对比维度", "generateChart", null));
        }

        // Report step (optional)
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            steps.add(createStep("step-report", "整理结论、证据与待确认项并生成报告", "saveReport", null));
        }

        // Finish step
        steps.add(createStep("step-finish", "整理结论、证据与待确认项并完成任务", "finish", null));

        // Default-on async: mark executeQuery steps as async when enabled
        applyDefaultAsyncToExecuteQuerySteps(steps);

        plan.setSteps(steps);

        // Store templateMatch in context
        if (context != null) {
            // The context receives the same templateMatch instance that was attached to the plan.
            context.setTemplateMatch(templateMatch);
        }

        log.info("[SemanticPlanBuilder] Built deterministic plan from hints: packId={}, scenarioId={}, tables={}, steps={}, asyncEnabled={}",
                hints.getPackId(), hints.getScenarioId(), tables, steps.size(),
                rulesConfig != null && rulesConfig.isAsyncQueryEnabled());
        return plan;
    }

    /**
     * Default-on async: when async queries are enabled in the rules config, marks every
     * {@code executeQuery} plan step as async.
     *
     * <p>No-op when the flag is off, when the step is not executeQuery, or when the step is
     * already marked async.</p>
     */
    void applyDefaultAsyncToExecuteQuerySteps(List<ExecutionPlan.PlanStep> steps) {
        // A null step list is tolerated; null steps and non-executeQuery tools are skipped, and
        // the counter only feeds the log line.
        if (rulesConfig == null || !rulesConfig.isAsyncQueryEnabled() || steps == null) {
            return;
        }
        int marked = 0;
        for (ExecutionPlan.PlanStep s : steps) {
            if (s == null) continue;
            if (!"executeQuery".equals(s.getTool())) continue;
            if (s.isAsync()) continue;
            s.setAsync(true);
            marked++;
        }
        if (marked > 0) {
            log.info("[SemanticPlanBuilder] Marked {} executeQuery steps as async (default-on)", marked);
        }
    }

    /**
     * A profile with no primary intent is ineligible; otherwise only the CHIT_CHAT and META
     * intents, compared by enum constant name, are excluded.
     */
    private boolean isEligibleAnalyticalProfile(TaskProfile profile) {
        if (profile == null) {
            return false;
        }
        if (profile.getPrimaryIntent() == null) {
            return false;
        }

        String intent = profile.getPrimaryIntent().name();
        return !"CHIT_CHAT".equals(intent) && !"META".equals(intent);
    }

    /**
     * Local scope analysis that fills this class's own ScopeAnalysis record, distinct from
     * CompiledRouteMatcher.ScopeAnalysis. It flags goals starting with SQL, goals naming files,
     * simple look-up requests and explicit table names.
     */
    private ScopeAnalysis analyzeScope(String goal, AgentContext context) {
        String lower = goal == null ? "" : goal.toLowerCase(Locale.ROOT);
        boolean explicitSql = goal != null && SQL_START_PATTERN.matcher(goal).find();
        boolean explicitFileScope = goal != null && FILE_SCOPE_PATTERN.matcher(goal).find();
        // String.matches must match the whole string and "." does not match line breaks, so a goal
        // containing a newline never counts as a simple schema query; any of the four excluded
        // analysis words also cancels it.
        boolean simpleSchemaQuery = lower.matches(".*(查看|查询|显示|列出|获取|预览).*(表|数据|记录|结构|schema|分区).*")
                && !lower.contains("分析")
                && !lower.contains("归因")
                && !lower.contains("原因")
                && !lower.contains("下滑");

        return new ScopeAnalysis(
                explicitSql,
                explicitFileScope,
                simpleSchemaQuery,
                extractExplicitTables(goal)
        );
    }

    /**
     * Collects tokens that look like table names in first-seen order; the LinkedHashSet removes
     * repeats, e.g. "orders_di vs orders_di" yields one entry.
     */
    private List<String> extractExplicitTables(String goal) {
        if (goal == null || goal.isBlank()) {
            return List.of();
        }

        Matcher matcher = EXPLICIT_TABLE_CUE_PATTERN.matcher(goal);
        Set<String> candidates = new LinkedHashSet<>();
        while (matcher.find()) {
            String token = matcher.group(1);
            if (looksLikeTableName(token)) {
                candidates.add(token);
            }
        }
        return new ArrayList<>(candidates);
    }


    /**
     * Reorders candidate tables by the scorer's inferred query intent. The input list is returned
     * unchanged when explicit tables exist, when there are at most one candidate, or when no
     * intent can be inferred; otherwise the order is whatever rankTables returns.
     */
    private List<String> applyTableCandidateScoring(List<String> rawTables,
                                                    String goal,
                                                    List<String> explicitTables) {
        if (explicitTables != null && !explicitTables.isEmpty()) {
            log.debug("[SemanticPlanBuilder] Using explicit tables, skipping scoring: {}", explicitTables);
            return rawTables;
        }

        if (rawTables == null || rawTables.size() <= 1) {
            return rawTables;
        }

        String inferredIntent = tableCandidateScorer.inferQueryIntent(goal);
        if (inferredIntent == null) {
            log.debug("[SemanticPlanBuilder] No inferred intent, using original table order: {}", rawTables);
            return rawTables;
        }

        List<Map.Entry<String, Integer>> ranked = tableCandidateScorer.rankTables(rawTables, inferredIntent);
        List<String> scoredTables = ranked.stream()
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        log.info("[SemanticPlanBuilder] Table scoring applied: intent='{}', candidates={}, ranked={}",
                inferredIntent, rawTables, scoredTables);

        return scoredTables;
    }

    /**
     * Keeps domains whose normalized id is among the normalized selections; e.g. a selection
     * "Sales-Ops" matches domain "sales_ops". A null or empty selection keeps every domain, but a
     * selection made only of blank ids matches nothing and yields an empty list.
     */
    private List<Map<String, Object>> filterDomainsBySelection(List<Map<String, Object>> domains,
                                                               Set<String> selectedDomains) {
        if (selectedDomains == null || selectedDomains.isEmpty()) {
            return domains;
        }
        Set<String> normalizedSelections = selectedDomains.stream()
                .map(this::normalizeDomainId)
                .filter(selection -> !selection.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return domains.stream()
                .filter(domain -> {
                    String domainId = normalizeDomainId(stringValue(domain.get("domain")));
                    return normalizedSelections.contains(domainId);
                })
                .collect(Collectors.toList());
    }

    /**
     * Single seam for domain filtering used by both matchGoal and suggestHints.
     */
    private List<Map<String, Object>> filterDomainsForPlanning(List<Map<String, Object>> domains,
                                                               Set<String> selectedDomains) {
        return filterDomainsBySelection(domains, selectedDomains);
    }

    /**
     * Trims, lower-cases and turns hyphens into underscores; the one id literal on the next line
     * is mapped to "information_schema" so selections under either id meet the same domain.
     */
    private String normalizeDomainId(String domainId) {
        String normalized = stringValue(domainId).trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if ("maxcompute_ops".equals(normalized)) {
            return "information_schema";
        }
        return normalized;
    }

    /**
     * Runtime-eligible domain knowledge statuses for hint/planning paths.
     * Domains with any other non-blank status are excluded.
     */
    private static final Set<String> RUNTIME_ELIGIBLE_STATUSES = Set.of("starter", "system", "published", "enhanced");

    /**
     * Missing or blank packStatus passes; any other status must be in RUNTIME_ELIGIBLE_STATUSES
     * after lower-casing, so "Published" passes while an unlisted status is logged and dropped.
     */
    private List<Map<String, Object>> filterDomainsByQuality(List<Map<String, Object>> domains) {
        return domains.stream()
                .filter(domain -> {
                    String status = stringValue(domain.get("packStatus"));
                    if (status == null || status.isBlank()) {
                        return true;
                    }
                    boolean allowed = RUNTIME_ELIGIBLE_STATUSES.contains(status.toLowerCase());
                    if (!allowed) {
                        log.info("[SemanticPlanBuilder] Domain '{}' excluded from planning: packStatus={}",
                                stringValue(domain.get("domain")), status);
                    }
                    return allowed;
                })
                .collect(Collectors.toList());
    }

    /**
     * Requires an underscore and one of the listed suffixes on the whole token, qualifiers
     * included; e.g. "proj.orders_di" passes, "orders" and "orders_daily" do not.
     */
    private boolean looksLikeTableName(String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        return lower.contains("_") && (lower.endsWith("_di")
                || lower.endsWith("_df")
                || lower.endsWith("_dd")
                || lower.endsWith("_dm")
                || lower.endsWith("_1d"));
    }

    /**
     * Exhaustive domain-by-playbook search: domains scoring zero or less are skipped, as are
     * playbooks scoring zero or less, and each surviving pair scores domain plus scenario. A later
     * pair replaces the best only with a strictly higher total, so ties keep the first pair in
     * index order; null means no pair scored.
     */
    private DomainScenarioMatch findBestMatch(String goal,
                                              ScopeAnalysis scope,
                                              List<Map<String, Object>> domains) {
        DomainScenarioMatch best = null;
        int domainIndex = 0;
        for (Map<String, Object> domain : domains) {
            domainIndex++;
            String domainId = stringValue(domain.get("domain"));
            int domainScore = scoreDomain(goal, scope, domain);
            debugLog.debug("[SemanticPlanBuilder] Domain {} ({}) scored: {}", domainIndex, domainId, domainScore);
            if (domainScore <= 0) {
                debugLog.debug("[SemanticPlanBuilder] Domain {} ({}) skipped - score <= 0", domainIndex, domainId);
                continue;
            }

            List<Map<String, Object>> playbooks = listOfMaps(domain.get("playbooks"));
            debugLog.debug("[SemanticPlanBuilder] Domain {} ({}) has {} playbooks", domainIndex, domainId, playbooks.size());
            int playbookIndex = 0;
            for (Map<String, Object> playbook : playbooks) {
                playbookIndex++;
                String scenarioId = stringValue(playbook.get("id"));
                int scenarioScore = scoreScenario(goal, playbook);
                debugLog.debug("[SemanticPlanBuilder] Playbook {} ({}/{}) scored: {}",
                        playbookIndex, domainId, scenarioId, scenarioScore);
                if (scenarioScore <= 0) {
                    debugLog.debug("[SemanticPlanBuilder] Playbook {} ({}/{}) skipped - score <= 0", playbookIndex, domainId, scenarioId);
                    continue;
                }

                // Explicit tables from the goal override the playbook; otherwise its required
                // tables are used, falling back to the domain's defaults when empty.
                List<String> selectedTables = !scope.explicitTables.isEmpty()
                        ? scope.explicitTables
                        : firstNonEmptyList(playbook.get("requiredTables"), domain.get("defaultTables"));

                // Domain and scenario signals are merged in insertion order; a text matched by
                // both appears once.
                Set<String> matchedSignals = new LinkedHashSet<>();
                matchedSignals.addAll(matchedDomainSignals(goal, domain));
                matchedSignals.addAll(matchedScenarioSignals(goal, playbook));

                DomainScenarioMatch current = new DomainScenarioMatch(
                        domain,
                        playbook,
                        selectedTables,
                        matchedSignals,
                        domainScore + scenarioScore
                );
                debugLog.debug("[SemanticPlanBuilder] Candidate match: domain={}, scenario={}, totalScore={}, matchedSignals={}",
                        domainId, scenarioId, current.score, matchedSignals);

                if (best == null || current.score > best.score) {
                    best = current;
                    debugLog.debug("[SemanticPlanBuilder] New best match: domain={}, scenario={}, score={}",
                            domainId, scenarioId, current.score);
                }
            }
        }

        if (best == null) {
            debugLog.debug("[SemanticPlanBuilder] No matching domain/scenario found after evaluating {} domains", domains.size());
        }
        return best;
    }

    /**
     * Scores a domain for findBestMatch. With explicit tables, zero table hits reject the domain
     * at once and each hit adds 5. Each distinct matched domain signal adds 1. Without explicit
     * tables a score under 2 survives only as 1 when a metric or term name or synonym matches;
     * e.g. one plain keyword hit scores 1, has no strong signal, and returns 0.
     */
    private int scoreDomain(String goal, ScopeAnalysis scope, Map<String, Object> domain) {
        int score = 0;
        List<String> defaultTables = listOfStrings(domain.get("defaultTables"));
        // Table hits use exact case-insensitive equality against default tables, not substring
        // matching.
        if (!scope.explicitTables.isEmpty()) {
            long tableHits = scope.explicitTables.stream()
                    .filter(table -> containsIgnoreCase(defaultTables, table))
                    .count();
            if (tableHits == 0) {
                debugLog.debug("[SemanticPlanBuilder] Domain {} skipped - user tables not in defaultTables", domain.get("domain"));
                return 0;
            }
            score += (int) tableHits * 5;
            debugLog.debug("[SemanticPlanBuilder] Domain scored {} from {} table hits", score, tableHits);
        }

        Set<String> matchedSignals = matchedDomainSignals(goal, domain);
        if (!matchedSignals.isEmpty()) {
            score += matchedSignals.size();
            debugLog.debug("[SemanticPlanBuilder] Domain scored {} from {} matched signals: {}", matchedSignals.size(), matchedSignals.size(), matchedSignals);
        }

        // 门限值为 2，但 explicitTables 命中表名已提供 +5/表，通常已经 >= 2。
        // 仅当无显式表名命中且语义信号不足时，才快速拒绝。
        if (score < 2 && scope.explicitTables.isEmpty()) {
            boolean hasStrongSignal = hasStrongSemanticSignal(goal, domain);
            if (hasStrongSignal) {
                debugLog.debug("[SemanticPlanBuilder] Domain has strong semantic semantic, min score set to 1");
            }
            return hasStrongSignal ? Math.max(score, 1) : 0;
        }
        return score;
    }

    /**
     * 检查 goal 中是否命中了知识包中的强语义信号（指标名/术语名及其同义词）。
     * 这些信号表明用户意图与该知识包高度相关，即使尚无显式表名命中，也应允许继续评估。
     */
    private boolean hasStrongSemanticSignal(String goal, Map<String, Object> domain) {
        // Keywords are not consulted here, only metric names, term texts and their synonyms.
        String lower = goal == null ? "" : goal.toLowerCase(Locale.ROOT);
        String normalized = normalizeIntentText(goal);

        for (Map<String, Object> metric : listOfMaps(domain.get("metrics"))) {
            if (matchesSignal(lower, normalized, stringValue(metric.get("name")))) {
                return true;
            }
            for (String synonym : listOfStrings(metric.get("synonyms"))) {
                if (matchesSignal(lower, normalized, synonym)) {
                    return true;
                }
            }
        }

        for (Map<String, Object> term : listOfMaps(domain.get("terms"))) {
            if (matchesSignal(lower, normalized, stringValue(term.get("term")))) {
                return true;
            }
            for (String synonym : listOfStrings(term.get("synonyms"))) {
                if (matchesSignal(lower, normalized, synonym)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects every domain signal found in the goal: keywords, metric names and synonyms, term
     * texts and synonyms. The set removes repeats, so the same text listed as both keyword and
     * metric name counts once in scoreDomain.
     */
    private Set<String> matchedDomainSignals(String goal, Map<String, Object> domain) {
        Set<String> hits = new LinkedHashSet<>();
        String lower = goal == null ? "" : goal.toLowerCase(Locale.ROOT);
        String normalized = normalizeIntentText(goal);
        for (String keyword : listOfStrings(domain.get("keywords"))) {
            if (matchesSignal(lower, normalized, keyword)) {
                hits.add(keyword);
            }
        }
        for (Map<String, Object> metric : listOfMaps(domain.get("metrics"))) {
            addIfMatched(hits, lower, normalized, stringValue(metric.get("name")));
            for (String synonym : listOfStrings(metric.get("synonyms"))) {
                addIfMatched(hits, lower, normalized, synonym);
            }
        }
        for (Map<String, Object> term : listOfMaps(domain.get("terms"))) {
            addIfMatched(hits, lower, normalized, stringValue(term.get("term")));
            for (String synonym : listOfStrings(term.get("synonyms"))) {
                addIfMatched(hits, lower, normalized, synonym);
            }
        }
        return hits;
    }

    /**
     * Each distinct scenario signal is worth 10, e.g. two matched intent signals give 20; no hits
     * give 0.
     */
    private int scoreScenario(String goal, Map<String, Object> playbook) {
        Set<String> hits = matchedScenarioSignals(goal, playbook);
        int score = hits.isEmpty() ? 0 : hits.size() * 10;
        if (!hits.isEmpty()) {
            debugLog.debug("[SemanticPlanBuilder] Scenario scored {} from matched signals: {}", score, hits);
        }
        return score;
    }

    /**
     * Intent signals and whole example sentences both count; an example matches only when the
     * entire example text appears in the goal, raw or after normalization.
     */
    private Set<String> matchedScenarioSignals(String goal, Map<String, Object> playbook) {
        Set<String> hits = new LinkedHashSet<>();
        String lower = goal == null ? "" : goal.toLowerCase(Locale.ROOT);
        String normalized = normalizeIntentText(goal);
        for (String signal : listOfStrings(playbook.get("intentSignals"))) {
            addIfMatched(hits, lower, normalized, signal);
        }
        for (String example : listOfStrings(playbook.get("examples"))) {
            if (matchesSignal(lower, normalized, example)) {
                hits.add(example);
            }
        }
        return hits;
    }

    private void addIfMatched(Set<String> hits, String goalLower, String goalNormalized, String signal) {
        if (matchesSignal(goalLower, goalNormalized, signal)) {
            hits.add(signal);
        }
    }

    /**
     * Tries a plain lower-case substring test first, then the normalized forms. E.g. signal "gmv,
     * trend" fails raw against "show gmv trend" but normalizes to "gmvtrend", which "showgmvtrend"
     * contains. A signal that normalizes to empty is rejected, since every string contains the
     * empty string.
     */
    private boolean matchesSignal(String goalLower, String goalNormalized, String signal) {
        if (signal == null || signal.isBlank()) {
            return false;
        }
        String signalLower = signal.toLowerCase(Locale.ROOT);
        if (goalLower.contains(signalLower)) {
            return true;
        }
        String signalNormalized = normalizeIntentText(signal);
        return !signalNormalized.isBlank() && goalNormalized.contains(signalNormalized);
    }

    /**
     * Lower-cases, strips filler phrases, then strips punctuation and whitespace; null or blank
     * input yields "".
     */
    private String normalizeIntentText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        normalized = INTENT_FILLER_PATTERN.matcher(normalized).replaceAll("");
        normalized = INTENT_PUNCTUATION_PATTERN.matcher(normalized).replaceAll("");
        return normalized;
    }

    /**
     * Exact equality after lower-casing, not substring; null entries never match.
     */
    private boolean containsIgnoreCase(Collection<String> values, String expected) {
        String target = expected == null ? "" : expected.toLowerCase(Locale.ROOT);
        return values.stream().anyMatch(value -> value != null && value.toLowerCase(Locale.ROOT).equals(target));
    }

    private ExecutionPlan.PlanStep createStep(String id, String description, String tool, String checkId) {
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId(id);
        step.setDescription(description);
        step.setTool(tool);
        step.setCheckId(checkId);
        return step;
    }

    /**
     * Accepts either a map, whose values are read in its iteration order, or a collection; non-map
     * items are dropped and any other type gives an empty list. The returned list holds the
     * original inner maps, cast in place.
     */
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : map.values()) {
                if (item instanceof Map<?, ?> itemMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typed = (Map<String, Object>) itemMap;
                    results.add(typed);
                }
            }
            return results;
        }
        if (value instanceof Collection<?> collection) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : collection) {
                if (item instanceof Map<?, ?> itemMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typed = (Map<String, Object>) itemMap;
                    results.add(typed);
                }
            }
            return results;
        }
        return List.of();
    }

    /**
     * Converts each element with String.valueOf, e.g. 5 becomes "5", and drops null or blank
     * entries; a bare string or any non-collection yields an empty list. The result of
     * Stream.toList cannot be modified.
     */
    private List<String> listOfStrings(Object value) {
        if (value instanceof Collection<?> collection) {
            return collection.stream()
                    .map(item -> item == null ? "" : String.valueOf(item))
                    .filter(item -> !item.isBlank())
                    .toList();
        }
        return List.of();
    }

    /**
     * Falls back only when the primary list is empty after blank filtering, not merely when it is
     * null.
     */
    private List<String> firstNonEmptyList(Object primary, Object fallback) {
        List<String> primaryList = listOfStrings(primary);
        if (!primaryList.isEmpty()) {
            return primaryList;
        }
        return listOfStrings(fallback);
    }

    /**
     * Null becomes "", so callers can call isBlank or equals on the result without null checks.
     */
    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Builds a partial template from the first domain only, holding defaults, term, metric, join
     * and entity hints plus verified-query hints matched by table, and stores it on the context
     * with partialMatch set. A null context or empty domain list leaves the context untouched.
     */
    private void injectDomainKnowledgeToContext(List<Map<String, Object>> filteredDomains, AgentContext context) {
        if (context == null || filteredDomains == null || filteredDomains.isEmpty()) {
            return;
        }

        // Use first domain as template for LLM planning guidance (not deterministic execution)
        Map<String, Object> domain = filteredDomains.get(0);

        Map<String, Object> templateMatch = new LinkedHashMap<>();
        templateMatch.put("packId", stringValue(domain.get("domain")));
        templateMatch.put("packName", stringValue(domain.get("packName")));
        templateMatch.put("packVersion", stringValue(domain.get("packVersion")));
        List<String> defaultTables = listOfStrings(domain.get("defaultTables"));
        templateMatch.put("tables", defaultTables);
        templateMatch.put("metrics", listOfStrings(domain.get("defaultMetrics")));
        templateMatch.put(
                "dimensions",
                filterDimensionsByKnownSchema(
                        context,
                        defaultTables,
                        listOfStrings(domain.get("defaultDimensions"))
                )
        );
        templateMatch.put("terms", extractDomainTerms(domain));
        templateMatch.put("mediaFields", listOfMaps(domain.get("defaultMediaFields")));
        templateMatch.put("entityFieldHints", extractEntityFieldHints(domain, listOfStrings(domain.get("defaultTables"))));
        templateMatch.put("metricHints", extractMetricHints(domain, listOfStrings(domain.get("defaultMetrics"))));
        templateMatch.put("termHints", extractTermHints(domain));
        templateMatch.put("joinHints", extractJoinHints(domain));
        templateMatch.put("verifiedQueryHints", extractVerifiedQueryHints(domain, null, List.of(), listOfStrings(domain.get("defaultTables")), null));
        // partialMatch and matchReason tell the consumer this template came from domain selection,
        // not a scenario match.
        templateMatch.put("partialMatch", true);
        templateMatch.put("matchReason", "domain_selected_scenario_not_matched");

        context.setTemplateMatch(templateMatch);
        log.info("[SemanticPlanBuilder] Injected domain knowledge for LLM planning: domain={}", domain.get("domain"));
    }

    /**
     * Keeps only candidates that name a known column of one of the tables, compared lower-case. If
     * the context, tables or candidates are missing, or no column is known, the candidates pass
     * unchanged. E.g. candidates [city, City, region] with known column "city" keep [city, City]:
     * distinct compares exact strings, and region is logged as removed.
     */
    private List<String> filterDimensionsByKnownSchema(AgentContext context,
                                                       List<String> tables,
                                                       List<String> candidateDimensions) {
        if (context == null || tables == null || tables.isEmpty() || candidateDimensions == null || candidateDimensions.isEmpty()) {
            return candidateDimensions != null ? candidateDimensions : List.of();
        }

        Set<String> availableColumns = collectAvailableColumns(context, tables);
        if (availableColumns.isEmpty()) {
            return candidateDimensions;
        }

        List<String> filtered = candidateDimensions.stream()
                .filter(dimension -> dimension != null && availableColumns.contains(dimension.toLowerCase(Locale.ROOT)))
                .distinct()
                .toList();

        // Removed entries are logged by exact-text comparison against the filtered list.
        if (filtered.size() != candidateDimensions.size()) {
            List<String> removed = candidateDimensions.stream()
                    .filter(dimension -> dimension != null && !filtered.contains(dimension))
                    .toList();
            log.info("[SemanticPlanBuilder] Filtered unavailable dimensions by known schema: removed={}, kept={}, tables={}",
                    removed, filtered, tables);
        }
        return filtered;
    }

    /**
     * Unions lower-cased column names over all tables. A typed schema on the context wins for a
     * table; only when it is absent is the raw "previousSchemas" map searched case-insensitively
     * for that table.
     */
    private Set<String> collectAvailableColumns(AgentContext context, List<String> tables) {
        Set<String> availableColumns = new LinkedHashSet<>();
        for (String table : tables) {
            if (table == null || table.isBlank()) {
                continue;
            }
            AgentContext.TableSchema knownSchema = context.getTableSchema(table);
            if (knownSchema != null && knownSchema.getColumns() != null) {
                availableColumns.addAll(knownSchema.getColumns().keySet().stream()
                        .map(column -> column == null ? "" : column.toLowerCase(Locale.ROOT))
                        .filter(column -> !column.isBlank())
                        .toList());
                continue;
            }

            Object previousSchemasObj = context.get("previousSchemas");
            if (previousSchemasObj instanceof Map<?, ?> previousSchemas) {
                Object schemaValue = findSchemaValue(previousSchemas, table);
                addColumnsFromSchemaValue(availableColumns, schemaValue);
            }
        }
        return availableColumns;
    }

    /**
     * Linear scan; the first key equal to the table name ignoring case wins, e.g. "Orders_DI"
     * finds key "orders_di".
     */
    private Object findSchemaValue(Map<?, ?> previousSchemas, String table) {
        if (previousSchemas == null || table == null || table.isBlank()) {
            return null;
        }
        for (Map.Entry<?, ?> entry : previousSchemas.entrySet()) {
            if (entry.getKey() != null && table.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Accepts three schema shapes: a typed TableSchema, a map whose "columns" value is a
     * name-to-definition map (keys are used), or a list of column maps or plain names. Any other
     * shape adds nothing.
     */
    private void addColumnsFromSchemaValue(Set<String> availableColumns, Object schemaValue) {
        if (availableColumns == null || schemaValue == null) {
            return;
        }
        if (schemaValue instanceof AgentContext.TableSchema tableSchema) {
            if (tableSchema.getColumns() != null) {
                availableColumns.addAll(tableSchema.getColumns().keySet().stream()
                        .map(columnKey -> columnKey == null ? "" : columnKey.toLowerCase(Locale.ROOT))
                        .filter(columnKey -> !columnKey.isBlank())
                        .toList());
            }
            return;
        }
        if (schemaValue instanceof Map<?, ?> schemaMap) {
            Object columns = schemaMap.get("columns");
            if (columns instanceof Map<?, ?> columnMap) {
                for (Object key : columnMap.keySet()) {
                    if (key != null) {
                        availableColumns.add(String.valueOf(key).toLowerCase(Locale.ROOT));
                    }
                }
                return;
            }
            if (columns instanceof Collection<?> columnList) {
                for (Object item : columnList) {
                    if (item instanceof Map<?, ?> column) {
                        // Column name lookup tries "name", then "columnName", then "fieldName"; a
                        // map with none of them is skipped.
                        Object name = column.get("name");
                        if (name == null) {
                            name = column.get("columnName");
                        }
                        if (name == null) {
                            name = column.get("fieldName");
                        }
                        if (name != null) {
                            availableColumns.add(String.valueOf(name).toLowerCase(Locale.ROOT));
                        }
                    } else if (item != null) {
                        availableColumns.add(String.valueOf(item).toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
    }

    private List<String> extractDomainTerms(Map<String, Object> domain) {
        List<String> terms = new ArrayList<>();
        for (Map<String, Object> term : listOfMaps(domain.get("terms"))) {
            String termText = stringValue(term.get("term"));
            if (!termText.isBlank()) {
                terms.add(termText);
            }
        }
        return terms;
    }

    /**
     * Upper-cases table names and strips the system-catalog information-schema prefix on both
     * sides so qualified and short names compare equal. Only fields whose description contains a
     * bracket, "JSON"/"json" or one of the listed format/example words become hints, formatted
     * "TABLE.field: description" with the upper-cased short table name.
     */
    private List<String> extractEntityFieldHints(Map<String, Object> domain, List<String> selectedTables) {
        List<String> hints = new ArrayList<>();
        Set<String> tableSet = new HashSet<>();
        for (String t : selectedTables) {
            tableSet.add(t.toUpperCase(Locale.ROOT).replace("SYSTEM_CATALOG.INFORMATION_SCHEMA.", ""));
        }
        for (Map<String, Object> entity : listOfMaps(domain.get("entities"))) {
            String table = stringValue(entity.get("table")).toUpperCase(Locale.ROOT);
            String shortTable = table.replace("SYSTEM_CATALOG.INFORMATION_SCHEMA.", "");
            if (!tableSet.contains(shortTable)) continue;
            for (Map<String, Object> field : listOfMaps(entity.get("fields"))) {
                String desc = stringValue(field.get("description"));
                if (!desc.isBlank() && (desc.contains("（") || desc.contains("(")
                        || desc.contains("JSON") || desc.contains("json")
                        || desc.contains("格式") || desc.contains("如")
                        || desc.contains("例如"))) {
                    hints.add(shortTable + "." + stringValue(field.get("name")) + ": " + desc);
                }
            }
        }
        return hints;
    }

    /**
     * Emits up to two lines per metric whose id is listed: "name = expression (unit)" when an
     * expression exists, and a unit-conversion line when a hint exists. E.g. name GMV, expression
     * sum(amt), unit USD gives "GMV = sum(amt) (USD)". An empty id list returns at once.
     */
    private List<String> extractMetricHints(Map<String, Object> domain, List<String> metricIds) {
        if (metricIds.isEmpty()) return List.of();
        Set<String> idSet = new HashSet<>(metricIds);
        List<String> hints = new ArrayList<>();
        for (Map<String, Object> metric : listOfMaps(domain.get("metrics"))) {
            String id = stringValue(metric.get("id"));
            if (!idSet.contains(id)) continue;
            String name = stringValue(metric.get("name"));
            String expression = stringValue(metric.get("expression"));
            String unit = stringValue(metric.get("unit"));
            String conversionHint = stringValue(metric.get("unitConversionHint"));
            if (!expression.isBlank()) {
                hints.add(name + " = " + expression + (unit.isBlank() ? "" : " (" + unit + ")"));
            }
            if (!conversionHint.isBlank()) {
                hints.add(name + " 单位转换: " + conversionHint);
            }
        }
        return hints;
    }

    /**
     * Matches the pack id exactly, case-sensitive and without normalizeDomainId; any exception
     * from loading the index is logged and yields null like a miss.
     */
    private Map<String, Object> lookupDomainByPackId(String packId) {
        if (packId == null || packId.isBlank() || runtimeRepository == null) {
            return null;
        }
        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            List<Map<String, Object>> domains = listOfMaps(runtimeIndex.get("domains"));
            for (Map<String, Object> d : domains) {
                if (packId.equals(stringValue(d.get("domain")))) {
                    return d;
                }
            }
        } catch (Exception e) {
            log.warn("[SemanticPlanBuilder] lookupDomainByPackId failed for {}: {}", packId, e.getMessage());
        }
        return null;
    }

    /**
     * A verified query for a check: the query {@code id} plus its {@code sql}.
     */
    public record ResolvedVerifiedQuery(String id, String sql) {}

    /**
     * Resolves a verified query for a check, returning both its id and sql, with three tiers of matching:
     * <ol>
     *   <li><b>Tier 1 — defaultBinding:</b> explicit verified query id on the check definition (highest confidence).</li>
     *   <li><b>Tier 2 — case-insensitive substring:</b> verified query id contains (or is contained by) the check id.
     *       Catches naming variants like {@code SCREEN_PKG} → {@code screen_pkg_traffic} after lowercasing.</li>
     *   <li><b>Tier 3 — token-overlap fallback:</b> tokenize both ids on {@code _} / {@code -}, ignore tokens
     *       shorter than 3 characters, pick the verified query with the highest
     *       {@code checkId ∩ verifiedQueryId} + {@code outputs ∩ verifiedQueryId} score.</li>
     * </ol>
     * Returns {@code null} when no verified query with non-empty sql matches.
     */
    ResolvedVerifiedQuery resolveVerifiedQuery(PlaybookCheckRegistry.CheckDefinition definition,
                                               Map<String, Object> domain) {
        if (definition == null || domain == null) return null;
        // Without verified queries in the domain no tier can match, so null is returned before any
        // tier runs.
        List<Map<String, Object>> queries = listOfMaps(domain.get("verifiedQueries"));
        if (queries.isEmpty()) return null;

        // Tier 1: explicit defaultBinding — highest confidence
        if (definition.defaultBinding() != null) {
            String verifiedId = definition.defaultBinding().verifiedQueryId();
            if (verifiedId != null && !verifiedId.isBlank()) {
                for (Map<String, Object> q : queries) {
                    // Ids compare ignoring case, but the returned id keeps the stored casing; a
                    // bound query whose SQL is blank falls through to the later tiers.
                    if (verifiedId.equalsIgnoreCase(stringValue(q.get("id")))) {
                        String sql = stringValue(q.get("sql")).strip();
                        if (!sql.isEmpty()) {
                            return new ResolvedVerifiedQuery(stringValue(q.get("id")), sql);
                        }
                    }
                }
            }
        }

        String checkId = definition.id();
        // A blank check id ends the search after Tier 1, since Tiers 2 and 3 both key on it.
        if (checkId == null || checkId.isBlank()) return null;
        String checkIdLower = checkId.toLowerCase(Locale.ROOT);

        // Tier 2: case-insensitive substring — bidirectional containment after lowercasing
        for (Map<String, Object> q : queries) {
            String qId = stringValue(q.get("id")).toLowerCase(Locale.ROOT);
            if (qId.isEmpty()) continue;
            // The first query in index order that passes wins, not the closest one. The reverse
            // direction lets short ids match: query "pkg" is contained in check "screen_pkg" and
            // binds to it.
            if (qId.contains(checkIdLower) || checkIdLower.contains(qId)) {
                String sql = stringValue(q.get("sql")).strip();
                if (!sql.isEmpty()) {
                    log.info("[SemanticPlanBuilder] Tier-2 fuzzy SQL bind: check={} → verifiedQuery={}",
                            checkId, qId);
                    return new ResolvedVerifiedQuery(stringValue(q.get("id")), sql);
                }
            }
        }

        // Tier 3: token-overlap fallback — match on _ / - tokens, ignore short tokens (< 3 chars), rank by overlap + output overlap
        Set<String> checkTokens = tokenize(checkIdLower);
        // Output names are tokenized like ids; with no outputs the overlap below is always zero,
        // so Tier 3 cannot match.
        Set<String> outputTokens = new HashSet<>();
        if (definition.outputs() != null) {
            for (String o : definition.outputs()) {
                outputTokens.addAll(tokenize(o.toLowerCase(Locale.ROOT)));
            }
        }

        ResolvedVerifiedQuery bestCandidate = null;
        int bestScore = 0;
        for (Map<String, Object> q : queries) {
            String qId = stringValue(q.get("id")).toLowerCase(Locale.ROOT);
            if (qId.isEmpty()) continue;
            Set<String> qTokens = tokenize(qId);
            long checkOverlap = qTokens.stream().filter(checkTokens::contains).count();
            long outputOverlap = outputTokens.isEmpty() ? 0
                    : qTokens.stream().filter(outputTokens::contains).count();
            // Require overlap with both the check id tokens and the output tokens
            if (checkOverlap <= 0 || outputOverlap <= 0) continue;
            String sql = stringValue(q.get("sql")).strip();
            if (sql.isEmpty()) continue;
            // E.g. check "screen_pkg_traffic" gives {screen, pkg, traffic}, output "traffic_trend"
            // gives {traffic, trend}, query "daily_traffic_trend" gives {daily, traffic, trend}:
            // check overlap 1 plus output overlap 2 scores 3. Only a strictly higher score
            // replaces the best, so ties keep the earlier query.
            int score = (int) (checkOverlap + outputOverlap);
            if (score > bestScore) {
                bestScore = score;
                bestCandidate = new ResolvedVerifiedQuery(stringValue(q.get("id")), sql);
            }
        }
        if (bestCandidate != null) {
            log.info("[SemanticPlanBuilder] Tier-3 token-overlap SQL bind: check={} → verifiedQuery={} (score={})",
                    checkId, bestCandidate.id(), bestScore);
            return bestCandidate;
        }

        return null;
    }

    /**
     * Deprecated convenience wrapper for callers that don't need the verifiedQueryId.
     * Equivalent to {@code Optional.ofNullable(resolveVerifiedQuery(...)).map(ResolvedVerifiedQuery::sql)}.
     */
    @Deprecated
    String resolveVerifiedQuerySql(PlaybookCheckRegistry.CheckDefinition definition,
                                   Map<String, Object> domain) {
        ResolvedVerifiedQuery resolved = resolveVerifiedQuery(definition, domain);
        return resolved == null ? null : resolved.sql();
    }

    /** Split a dash/underscore identifier on {@code _} and {@code -}, ignore tokens shorter than 3 chars. */
    private Set<String> tokenize(String s) {
        if (s == null || s.isEmpty()) return Set.of();
        Set<String> tokens = new HashSet<>();
        // The "+" collapses runs of separators; a leading separator yields an empty first piece,
        // which the length check drops, so "ab-cd_efg" gives {efg}.
        for (String t : s.split("[_\\-]+")) {
            if (t.length() >= 3) tokens.add(t);
        }
        return tokens;
    }

    /**
     * Verified-query candidate selection: scenario-matched queries first, then table-matched,
     * each sorted by confidence, then re-ranked by goal-intent affinity.
     * Both the truncated hints ({@link #extractVerifiedQueryHints}) and the full SQL list
     * ({@link #extractVerifiedQueryFullSqls}) use this order.
     *
     * @param goal user question; nullable (null → pure scenario/table order, no intent rerank)
     */
    List<Map<String, Object>> selectVerifiedQueryCandidates(Map<String, Object> domain,
                                                            String scenarioId,
                                                            List<String> checks,
                                                            List<String> selectedTables,
                                                            String goal) {
        List<Map<String, Object>> queries = listOfMaps(domain.get("verifiedQueries"));
        if (queries.isEmpty()) return List.of();

        // Short upper-case table names without the system-catalog prefix, compared below by
        // substring against upper-cased SQL.
        Set<String> shortTables = new HashSet<>();
        for (String t : selectedTables) {
            shortTables.add(t.toUpperCase(Locale.ROOT).replace("SYSTEM_CATALOG.INFORMATION_SCHEMA.", ""));
        }

        List<Map<String, Object>> scenarioMatched = new ArrayList<>();
        List<Map<String, Object>> tableMatched = new ArrayList<>();
        for (Map<String, Object> q : queries) {
            String qId = stringValue(q.get("id")).toLowerCase(Locale.ROOT);
            String sql = stringValue(q.get("sql")).toUpperCase(Locale.ROOT);
            boolean byScenario = false;
            // Scenario matching needs a scenario id; checks are consulted only then, so the
            // fallback paths, which pass null, rely on table matching alone.
            if (scenarioId != null && !scenarioId.isBlank()) {
                if (qId.contains(scenarioId.toLowerCase(Locale.ROOT))) byScenario = true;
                if (!byScenario) {
                    for (String check : checks) {
                        if (qId.contains(check.toLowerCase(Locale.ROOT))) { byScenario = true; break; }
                    }
                }
            }
            if (byScenario) {
                scenarioMatched.add(q);
                continue;
            }
            for (String st : shortTables) {
                // Substring test, so short name "ORDERS" also matches SQL that reads "ORDERS_DI";
                // a query matching neither scenario nor table is left out entirely.
                if (sql.contains(st)) {
                    tableMatched.add(q);
                    break;
                }
            }
        }

        // Descending by numeric confidenceScore, with missing or non-numeric values treated as
        // 0.0; List.sort is stable, so equal scores keep index order.
        Comparator<Map<String, Object>> byConfidence = (q1, q2) -> {
            Double c1 = q1.get("confidenceScore") instanceof Number n1 ? n1.doubleValue() : 0.0;
            Double c2 = q2.get("confidenceScore") instanceof Number n2 ? n2.doubleValue() : 0.0;
            return Double.compare(c2, c1);
        };
        scenarioMatched.sort(byConfidence);
        tableMatched.sort(byConfidence);

        List<Map<String, Object>> candidates = new ArrayList<>(scenarioMatched);
        candidates.addAll(tableMatched);
        return applyGoalIntentPriority(candidates, goal);
    }

    /**
     * Re-ranks candidates so those whose id matches the goal's intents (via {@link CheckIntentFilter})
     * come first; the rest keep their order after them. The input is returned unchanged when there are
     * fewer than two candidates, the goal is blank, or the intent filter keeps none or all of them.
     */
    private List<Map<String, Object>> applyGoalIntentPriority(List<Map<String, Object>> candidates,
                                                              String goal) {
        if (candidates.size() < 2 || goal == null || goal.isBlank()) return candidates;
        List<String> ids = candidates.stream().map(q -> stringValue(q.get("id"))).toList();
        // The check-intent filter is applied to query ids as if they were check ids; the set holds
        // the ids it keeps.
        Set<String> intentMemberIds = new HashSet<>(CheckIntentFilter.filter(goal, ids));
        if (intentMemberIds.isEmpty() || intentMemberIds.size() == ids.size()) return candidates;
        List<Map<String, Object>> prioritized = new ArrayList<>();
        List<Map<String, Object>> rest = new ArrayList<>();
        for (Map<String, Object> q : candidates) {
            if (intentMemberIds.contains(stringValue(q.get("id")))) prioritized.add(q);
            else rest.add(q);
        }
        if (prioritized.isEmpty()) return candidates;
        log.info("[SemanticPlanBuilder] goal-intent prioritized verified queries: {} (goalIntents={}, demoted={})",
                prioritized.stream().map(q -> stringValue(q.get("id"))).toList(),
                CheckIntentFilter.matchedIntents(goal),
                rest.stream().map(q -> stringValue(q.get("id"))).toList());
        prioritized.addAll(rest);
        return prioritized;
    }

    /** Top-3 verified-query hints with truncated SQL. */
    private List<String> extractVerifiedQueryHints(Map<String, Object> domain,
                                                    String scenarioId,
                                                    List<String> checks,
                                                    List<String> selectedTables,
                                                    String goal) {
        // Three at most, each formatted "name: sql" with the SQL shortened by
        // formatVerifiedQueryHint.
        List<String> hints = new ArrayList<>();
        for (Map<String, Object> q : selectVerifiedQueryCandidates(domain, scenarioId, checks, selectedTables, goal)) {
            if (hints.size() >= 3) break;
            hints.add(formatVerifiedQueryHint(q));
        }
        return hints;
    }

    /** Full (untruncated) SQL variant of extractVerifiedQueryHints, same candidate order. */
    private List<String> extractVerifiedQueryFullSqls(Map<String, Object> domain,
                                                       String scenarioId,
                                                       List<String> checks,
                                                       List<String> selectedTables,
                                                       String goal) {
        List<String> fullSqls = new ArrayList<>();
        for (Map<String, Object> q : selectVerifiedQueryCandidates(domain, scenarioId, checks, selectedTables, goal)) {
            if (fullSqls.size() >= 3) break;
            fullSqls.add(formatVerifiedQueryFullSql(q));
        }
        return fullSqls;
    }

    private String formatVerifiedQueryFullSql(Map<String, Object> query) {
        String name = stringValue(query.get("name"));
        String sql = stringValue(query.get("sql")).strip();
        // buildVerifiedQueryDirectPlan splits these entries at the first colon, treating the text
        // before it as the query name.
        return name + ": " + sql;
    }

    /**
     * Shortens a verified query for display: a leading SET statement is dropped and the rest
     * capped at 200 characters plus "...", at most 203 in all.
     */
    private String formatVerifiedQueryHint(Map<String, Object> query) {
        String name = stringValue(query.get("name"));
        String sql = stringValue(query.get("sql")).strip();
        // If SQL starts with a SET directive, drop everything up to the first ';'
        if (sql.toUpperCase(Locale.ROOT).startsWith("SET ")) {
            int idx = sql.indexOf(';');
            // Only the first SET statement is removed; e.g. "SET a=1; SELECT x" becomes "SELECT
            // x", while "SET a=1;" alone, with nothing after the semicolon, is kept whole.
            if (idx >= 0 && idx < sql.length() - 1) {
                sql = sql.substring(idx + 1).strip();
            }
        }
        // Truncate to 200 chars
        if (sql.length() > 200) {
            sql = sql.substring(0, 200) + "...";
        }
        return name + ": " + sql;
    }

    /**
     * Skips terms typed "table" and any term lacking either text or description; each hint reads
     * "term: description".
     */
    private List<String> extractTermHints(Map<String, Object> domain) {
        List<String> hints = new ArrayList<>();
        for (Map<String, Object> term : listOfMaps(domain.get("terms"))) {
            String type = stringValue(term.get("type"));
            if ("table".equals(type)) continue;
            String termText = stringValue(term.get("term"));
            String desc = stringValue(term.get("description"));
            if (!termText.isBlank() && !desc.isBlank()) {
                hints.add(termText + ": " + desc);
            }
        }
        return hints;
    }

    /**
     * Formats "left TYPE JOIN right ON condition" with the join type upper-cased; a join lacking
     * source, target or condition is skipped.
     */
    private List<String> extractJoinHints(Map<String, Object> domain) {
        List<String> hints = new ArrayList<>();
        for (Map<String, Object> j : listOfMaps(domain.get("joins"))) {
            String left = SemanticJoinFields.source(j);
            String right = SemanticJoinFields.target(j);
            String cond = SemanticJoinFields.condition(j);
            String joinType = SemanticJoinFields.joinType(j);
            if (!left.isBlank() && !right.isBlank() && !cond.isBlank()) {
                hints.add(left + " " + joinType.toUpperCase() + " JOIN " + right + " ON " + cond);
            }
        }
        return hints;
    }

    /**
     * Result of previewPlan, convertible to a map. Null tables, signals or steps become empty
     * collections, so getters never return null for them.
     */
    public static class PlanPreview {
        private final boolean matched;
        private final String domainId;
        private final String scenarioId;
        private final String scenarioName;
        private final List<String> tables;
        private final Set<String> matchedSignals;
        private final List<StepPreview> steps;
        private final int score;
        private final String reason;

        public PlanPreview(boolean matched,
                           String domainId,
                           String scenarioId,
                           String scenarioName,
                           List<String> tables,
                           Set<String> matchedSignals,
                           List<StepPreview> steps,
                           int score) {
            this(matched, domainId, scenarioId, scenarioName, tables, matchedSignals, steps, score, null);
        }

        private PlanPreview(boolean matched,
                             String domainId,
                             String scenarioId,
                             String scenarioName,
                             List<String> tables,
                             Set<String> matchedSignals,
                             List<StepPreview> steps,
                             int score,
                             String reason) {
            this.matched = matched;
            this.domainId = domainId;
            this.scenarioId = scenarioId;
            this.scenarioName = scenarioName;
            this.tables = tables != null ? tables : Collections.emptyList();
            this.matchedSignals = matchedSignals != null ? matchedSignals : Collections.emptySet();
            this.steps = steps != null ? steps : Collections.emptyList();
            this.score = score;
            this.reason = reason;
        }

        /**
         * notEligible, skipped and noMatch build identical unmatched previews that differ only in
         * the reason text.
         */
        public static PlanPreview notEligible(String reason) {
            return new PlanPreview(false, null, null, null, null, null, null, 0, reason);
        }

        public static PlanPreview skipped(String reason) {
            return new PlanPreview(false, null, null, null, null, null, null, 0, reason);
        }

        public static PlanPreview noMatch(String reason) {
            return new PlanPreview(false, null, null, null, null, null, null, 0, reason);
        }

        public boolean isMatched() {
            return matched;
        }

        public String getDomainId() {
            return domainId;
        }

        public String getScenarioId() {
            return scenarioId;
        }

        public String getScenarioName() {
            return scenarioName;
        }

        public List<String> getTables() {
            return tables;
        }

        public Set<String> getMatchedSignals() {
            return matchedSignals;
        }

        public List<StepPreview> getSteps() {
            return steps;
        }

        public int getScore() {
            return score;
        }

        public String getReason() {
            return reason;
        }

        /**
         * Insertion-ordered for stable output; "reason" is included only when set, which happens
         * only for unmatched previews.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("matched", matched);
            map.put("domainId", domainId);
            map.put("scenarioId", scenarioId);
            map.put("scenarioName", scenarioName);
            map.put("tables", tables);
            map.put("matchedSignals", matchedSignals);
            map.put("steps", steps.stream().map(StepPreview::toMap).toList());
            map.put("score", score);
            if (reason != null) {
                map.put("reason", reason);
            }
            return map;
        }
    }

    /**
     * One previewed step; checkId is set only for check steps and is omitted from toMap when null.
     */
    public static class StepPreview {
        private final String id;
        private final String description;
        private final String tool;
        private final String checkId;

        public StepPreview(String id, String description, String tool, String checkId) {
            this.id = id;
            this.description = description;
            this.tool = tool;
            this.checkId = checkId;
        }

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public String getTool() {
            return tool;
        }

        public String getCheckId() {
            return checkId;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("description", description);
            map.put("tool", tool);
            if (checkId != null) {
                map.put("checkId", checkId);
            }
            return map;
        }
    }

    /**
     * Local scope result built by analyzeScope; accessed as fields (scope.explicitTables) inside
     * this class, unlike CompiledRouteMatcher.ScopeAnalysis.
     */
    private record ScopeAnalysis(
            boolean explicitSql,
            boolean explicitFileScope,
            boolean simpleSchemaQuery,
            List<String> explicitTables
    ) {
    }

    /**
     * Best domain/playbook pair from findBestMatch, with its chosen tables, merged signals and
     * summed score.
     */
    private static final class DomainScenarioMatch {
        private final Map<String, Object> domain;
        private final Map<String, Object> scenario;
        private final List<String> selectedTables;
        private final Set<String> matchedSignals;
        private final int score;

        private DomainScenarioMatch(Map<String, Object> domain,
                                    Map<String, Object> scenario,
                                    List<String> selectedTables,
                                    Set<String> matchedSignals,
                                    int score) {
            this.domain = domain;
            this.scenario = scenario;
            this.selectedTables = selectedTables;
            this.matchedSignals = matchedSignals;
            this.score = score;
        }
    }

    /**
     * Case-sensitive substring test that ignores null or blank needles; a null or blank text never
     * matches.
     */
    private boolean containsAny(String text, String... needles) {
        if (text == null || text.isBlank() || needles == null || needles.length == 0) {
            return false;
        }
        for (String needle : needles) {
            if (needle != null && !needle.isBlank() && text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a short plan that runs one verified query: parse the first hint, prefer the
     * untruncated SQL, check relevance to the goal, then emit an optional schema step, one
     * executeQuery step, optional chart and report steps, and a finish step. Returns null when no
     * hint exists or the query looks unrelated, letting the caller fall back to the standard plan.
     */
    private ExecutionPlan buildVerifiedQueryDirectPlan(String goal, AgentContext context,
                                                       SemanticHintBundle hints, TaskProfile profile) {
        List<String> verifiedQueries = hints.getVerifiedQueryHints();
        if (verifiedQueries == null || verifiedQueries.isEmpty()) {
            return null;
        }

        String verifiedQueryHint = verifiedQueries.get(0);
        if (verifiedQueryHint == null || verifiedQueryHint.isBlank()) {
            return null;
        }

        // Parse query name and SQL from hint format: "search_result: INSERT INTO ..."
        String queryName = null;
        // The name is everything before the first colon, e.g. "daily_gmv: SELECT ..." gives
        // "daily_gmv"; SQL may contain later colons. A colon at index 0 or at the end leaves the
        // name null.
        int colonIdx = verifiedQueryHint.indexOf(':');
        if (colonIdx > 0 && colonIdx < verifiedQueryHint.length() - 1) {
            queryName = verifiedQueryHint.substring(0, colonIdx).trim();
        }

        // Prefer full untruncated SQL; extract SQL after colon from both sources
        String rawSql;
        List<String> fullSqls = hints.getVerifiedQueryFullSqls();
        if (fullSqls != null && !fullSqls.isEmpty()) {
            String fullEntry = fullSqls.get(0);
            // The full entry is split the same way; with no usable colon the whole entry is taken
            // as SQL.
            int fullColonIdx = fullEntry.indexOf(':');
            if (fullColonIdx > 0 && fullColonIdx < fullEntry.length() - 1) {
                rawSql = fullEntry.substring(fullColonIdx + 1).trim();
            } else {
                rawSql = fullEntry;
            }
        } else {
            // Fallback to the display hint, whose SQL may be cut at 200 characters.
            rawSql = verifiedQueryHint;
            if (colonIdx > 0 && colonIdx < verifiedQueryHint.length() - 1) {
                rawSql = verifiedQueryHint.substring(colonIdx + 1).trim();
            }
            // formatVerifiedQueryHint marks cut SQL with "...", so this detects a truncated query;
            // it is logged but still used.
            if (rawSql.endsWith("...")) {
                log.warn("[SemanticPlanBuilder] Verified query SQL is truncated! " +
                        "verifiedQueryFullSqls should be populated to avoid executing truncated SQL. " +
                        "sqlLength={}, preview={}", rawSql.length(),
                        rawSql.substring(0, Math.min(80, rawSql.length())));
            }
        }

        // Relevance gate: only build the direct plan when the goal relates to the verified query
        if (!isVerifiedQueryRelevantToGoal(goal, queryName, rawSql, hints)) {
            // Declining here returns control to buildDeterministicPlanFromHints, which builds the
            // standard plan.
            log.info("[SemanticPlanBuilder] Skip verified query direct plan (unrelated to goal): goal={}, verifiedQuery={}", goal, queryName);
            return null;
        }

        ExecutionPlan plan = new ExecutionPlan();
        plan.setId("plan-verified-direct-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");
        plan.setTemplateMatch(hints.toTemplateMatch());

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();

        // Step 1: Schema fetch - get table structure
        List<String> tables = new ArrayList<>();
        String preferredFactTable = hints.getPreferredFactTable();
        if (preferredFactTable != null && !preferredFactTable.isBlank()) {
            tables.add(preferredFactTable);
        }
        if (hints.getBackupTables() != null && !hints.getBackupTables().isEmpty()) {
            tables.addAll(hints.getBackupTables().subList(0, Math.min(2, hints.getBackupTables().size())));
        }

        // Unlike the standard plan, the schema step is added only when there is at least one
        // table.
        if (!tables.isEmpty()) {
            ExecutionPlan.PlanStep schemaStep = createStep("step-schema", "获取相关表结构并确认字段口径", "getMultiTableSchema", null);
            schemaStep.setArgs(new LinkedHashMap<>(Map.of("tables", tables, "scopeLocked", hints.isScopeLocked())));
            steps.add(schemaStep);
        }

        // Step 2: Execute the verified query directly
        String queryDescription = queryName != null ? "执行预验证查询：" + queryName : "执行预验证查询";
        ExecutionPlan.PlanStep queryStep = createStep("step-query", queryDescription, "executeQuery", null);
        Map<String, Object> args = new LinkedHashMap<>();
        // LIMIT may be rewritten from the goal; the same final text goes into both
        // verifiedQuerySql and sqlReference.
        String finalSql = SqlLimitOverrider.overrideFromGoal(goal, rawSql);
        if (!finalSql.equals(rawSql)) {
            log.info("[SemanticPlanBuilder] direct-plan LIMIT overridden from goal (origLen={}, newLen={})",
                    rawSql.length(), finalSql.length());
        }
        args.put("verifiedQuerySql", finalSql);
        args.put("verifiedQueryName", queryName);
        args.put("tables", tables);
        args.put("scopeLocked", hints.isScopeLocked());
        if (preferredFactTable != null) {
            args.put("preferredFactTable", preferredFactTable);
        }
        // Same SQL also under the sqlReference key
        args.put("sqlReference", finalSql);
        queryStep.setArgs(args);
        steps.add(queryStep);

        // Step: Optional chart generation
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)) {
            steps.add(createStep("step-chart", "生成图表", "generateChart", null));
        }

        // Step: Optional report generation
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            steps.add(createStep("step-report", "生成报告", "saveReport", null));
        }

        // Step: Finish
        steps.add(createStep("step-finish", "整理结论并完成任务", "finish", null));

        // Default-on async dispatch (mirrors buildDeterministicPlanFromHints).
        applyDefaultAsyncToExecuteQuerySteps(steps);

        plan.setSteps(steps);

        // Store templateMatch in context
        if (context != null) {
            context.setTemplateMatch(hints.toTemplateMatch());
        }

        // The logged length is that of the SQL before any LIMIT rewrite.
        log.info("[SemanticPlanBuilder] Verified query direct plan: tables={}, steps={}, queryName={}, sqlLen={}",
                tables, steps.size(), queryName, rawSql.length());
        return plan;
    }

    /**
     * Checks whether a verified query candidate is relevant to the goal: the goal and the query
     * share a table reference, or the query name shares a text fragment with the goal or with
     * one of the matched signals.
     */
    boolean isVerifiedQueryRelevantToGoal(String goal, String queryName, String sql,
                                                  SemanticHintBundle hints) {
        // A blank goal is never relevant, whatever the query.
        if (goal == null || goal.isBlank()) return false;

        String lowerGoal = goal.toLowerCase(Locale.ROOT);
        String upperSql = sql == null ? "" : sql.toUpperCase(Locale.ROOT);

        // 1. Table-reference match: goal mentions a table that is also in the verified SQL.
        List<String> tables = new ArrayList<>();
        if (hints != null) {
            if (hints.getPreferredFactTable() != null) tables.add(hints.getPreferredFactTable());
            if (hints.getBackupTables() != null) tables.addAll(hints.getBackupTables());
        }
        for (String table : tables) {
            if (table == null || table.isBlank()) continue;
            // Takes the part after the last dot, e.g. "proj.orders_di" gives "orders_di"; it must
            // be at least 3 characters and appear in both the lower-cased goal and the upper-cased
            // SQL.
            String shortName = table.substring(table.lastIndexOf('.') + 1);
            if (shortName.length() >= 3
                    && lowerGoal.contains(shortName.toLowerCase(Locale.ROOT))
                    && upperSql.contains(shortName.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }

        // 2. Fragment overlap: the query name shares a fragment ({@link #relevanceFragments})
        // with the goal, or with one of the semantic signals that drove the match.
        Set<String> goalFragments = relevanceFragments(goal);
        // E.g. goal "top sellers by region" gives {top, sellers, region}, and name "region_sales"
        // gives {region, sales}; they share "region", so the query is relevant. "by" is too short
        // to count, and the underscore splits the name into two tokens.
        Set<String> nameFragments = relevanceFragments(queryName);
        if (!Collections.disjoint(goalFragments, nameFragments)) {
            return true;
        }
        // Lets a query relate through the signals that drove the match even when the goal's
        // wording shares nothing with the query name.
        if (hints != null && hints.getMatchedSignals() != null) {
            for (String signal : hints.getMatchedSignals()) {
                if (signal == null || signal.isBlank()) continue;
                if (!Collections.disjoint(nameFragments, relevanceFragments(signal))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extracts overlap fragments for the relevance gate. Only CJK runs and ASCII alphanumeric
     * runs are kept: each CJK run expands into sliding bigrams, while ASCII runs are kept as
     * lowercase whole tokens when they are 3+ chars. Any other character breaks a run.
     */
    static Set<String> relevanceFragments(String text) {
        if (text == null || text.isBlank()) return Set.of();
        Set<String> fragments = new HashSet<>();
        StringBuilder ascii = new StringBuilder();
        StringBuilder cjk = new StringBuilder();
        // Each character feeds at most one buffer and flushes the other, so switching between
        // ASCII and CJK, or hitting any other character, ends the current run.
        for (char c : text.toCharArray()) {
            // Digits join letters in one token, e.g. "abc123" stays whole; underscores, dots and
            // spaces end the token.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                ascii.append(Character.toLowerCase(c));
            } else {
                flushAsciiToken(ascii, fragments);
            }
            // Only the basic CJK Unified Ideographs block counts; full-width punctuation and other
            // blocks break a run.
            if (c >= '\u4e00' && c <= '\u9fff') {
                cjk.append(c);
            } else {
                flushCjkBigrams(cjk, fragments);
            }
        }
        // Both buffers are flushed after the loop so a run ending the text is not lost.
        flushAsciiToken(ascii, fragments);
        flushCjkBigrams(cjk, fragments);
        return fragments;
    }

    /**
     * Tokens shorter than 3 characters are discarded; the buffer is always cleared for the next
     * run.
     */
    private static void flushAsciiToken(StringBuilder buf, Set<String> out) {
        if (buf.length() >= 3) out.add(buf.toString());
        buf.setLength(0);
    }

    /**
     * A run of n characters gives n-1 overlapping bigrams, e.g. ABC gives AB and BC; a single
     * character gives none.
     */
    private static void flushCjkBigrams(StringBuilder buf, Set<String> out) {
        for (int i = 0; i + 2 <= buf.length(); i++) {
            out.add(buf.substring(i, i + 2));
        }
        buf.setLength(0);
    }
}

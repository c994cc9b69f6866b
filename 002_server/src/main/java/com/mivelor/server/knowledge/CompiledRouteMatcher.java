/*
 * Decides which domain playbook (scenario) a user goal should be routed to, or reports why none
 * was chosen. matchGoal takes the ScopeAnalysis from analyzeScope and checks in a fixed order.
 * Explicit SQL or file references bypass routing. A goal that exactly matches a playbook prompt
 * wins outright. Pack-management goals and simple schema questions bypass next. Otherwise every
 * playbook is scored from domain aliases, concepts, explicit tables and prompt/example profiles,
 * and the best one is kept only if it clears a score floor and a margin over the runner-up.
 * Compiled routing data is cached inside each playbook map under "compiledRouting", so the domain
 * maps passed in are modified and must be mutable.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 以“prompt-first”方式为 goal 匹配场景路由：精确 prompt 优先通过，
 * 显式 SQL/文件 scope 旁路，其余按评分排序。
 */
public final class CompiledRouteMatcher {
    /**
     * Anchored with ^ and no MULTILINE flag, so it only fires when the goal itself starts with a
     * SQL keyword. "  SELECT * FROM t" matches, but "please select the top users" does not. A bare
     * "show" needs one of the listed objects after it, so "show me sales" is not treated as SQL.
     */
    private static final Pattern SQL_START_PATTERN = Pattern.compile(
            "^\\s*(select|with|insert|update|delete|merge|create|drop|alter|desc|describe)\\b|"
                    + "^\\s*show\\s+(tables?|partitions?|columns?|databases?|schemas?|catalogs?|functions?|views?|grants?|create)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Matches either a slash-led path or a bare dotted word ending in one of the listed
     * extensions. For example, "summarize notes.md" and "/data/run.log" both count as file scope.
     */
    private static final Pattern FILE_SCOPE_PATTERN = Pattern.compile(
            "(?i)(/[^\\s]+\\.(md|json|csv|txt|log)|\\b[\\w./-]+\\.(md|json|csv|txt|log)\\b)"
    );
    /**
     * Captures identifiers with up to two dot qualifiers, such as "db.schema.table". Most captures
     * are ordinary words, so looksLikeTableName does the real filtering.
     */
    private static final Pattern EXPLICIT_TABLE_CUE_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\b"
    );
    /**
     * Score stamped on exact-prompt matches. Those matches return before MIN_MATCH_SCORE and
     * MIN_MATCH_MARGIN are checked, so this value only labels the result.
     */
    private static final int EXACT_PROMPT_SCORE = 1000;
    /**
     * Prompt-profile weights: per shared concept, plus one bonus. Example: with prompt concepts
     * {a,b,c} and goal concepts {a,b}, overlap is 2 and coverage about 0.67. That gives 2*8+10 =
     * 26, which alone clears MIN_MATCH_SCORE.
     */
    private static final int PROMPT_CONCEPT_WEIGHT = 8;
    private static final int PROMPT_FULL_COVERAGE_BONUS = 10;
    private static final int PROMPT_PARTIAL_BONUS = 4;
    /**
     * Example profiles use the same formula with smaller weights. Two shared concepts at 50%
     * coverage give 2*2+4 = 8.
     */
    private static final int EXAMPLE_CONCEPT_WEIGHT = 2;
    private static final int EXAMPLE_FULL_COVERAGE_BONUS = 4;
    private static final int EXAMPLE_PARTIAL_BONUS = 2;
    /**
     * Per-hit weights for the playbook's intent aliases and compiled concepts. Together with the
     * profile scores, these form scenarioScore.
     */
    private static final int INTENT_ALIAS_WEIGHT = 8;
    private static final int PLAYBOOK_CONCEPT_WEIGHT = 6;
    /**
     * Domain-level weights. They only add to a playbook that already has a positive scenarioScore,
     * so domain signals alone never produce a candidate.
     */
    private static final int DOMAIN_ALIAS_WEIGHT = 2;
    private static final int DOMAIN_CONCEPT_WEIGHT = 1;
    private static final int EXPLICIT_TABLE_WEIGHT = 3;
    /**
     * Acceptance gates for scored matches. The best must reach 20 and lead the second by at least
     * 6. For example, 24 vs 20 has a margin of 4 and yields "ambiguity".
     */
    private static final int MIN_MATCH_SCORE = 20;
    private static final int MIN_MATCH_MARGIN = 6;
    /**
     * 语义包管理型意图（CRUD / 构建语义包、语义层、知识包等）的动词，
     * 此类意图不参与路由命中。
     */
    private static final List<String> PACK_MGMT_VERBS = List.of(
            "构建", "新建", "创建", "发布", "编辑", "修改", "添加", "移除", "删除",
            "删掉", "去掉", "绑定", "解绑", "编译", "维护", "更新", "启用", "激活",
            "补", "加到", "加入", "加", "建", "查看", "看看", "列出", "查", "看",
            "build", "create", "publish", "edit", "modify", "add", "remove",
            "delete", "bind", "unbind", "compile", "update", "enable", "view",
            "list", "show", "check"
    );
    /**
     * A goal needs one of these objects as well as a verb before it counts as pack management.
     */
    private static final List<String> PACK_MGMT_OBJECTS = List.of(
            "语义包", "语义层", "知识包", "语义模型",
            "semantic pack", "semantic package", "semantic layer", "semantic model"
    );
    /**
     * 数据分析 / 统计意图锚点。命中时即使同时含管理动词/包对象，也按数据意图走路由。
     */
    private static final List<String> DATA_INTENT_WORDS = List.of(
            "趋势", "分布", "占比", "排名", "对比", "同比", "环比", "多少", "统计",
            "分析", "最近", "今天", "昨天", "本周", "本月", "日均", "月均",
            "最高", "最低", "最大", "最小", "前10", "前十", "top", "trend",
            "distribution", "ratio", "rank", "compare", "yoy", "mom",
            "count", "sum", "avg"
    );

    /**
     * 判断 goal 是否语义包管理型意图。输入为用户原始 goal。
     *
     * <p>规则：命中任一管理动词 + 命中任一包对象 + 不命中任一数据意图锚点，
     * 才视为管理型意图。让“构建语义层”这种指令与“找最长连续浏览时长的用户 top10”等
     * 统计指令被区别对待。
     */
    static boolean isPackManagementIntent(String goal) {
        // Null or blank goals are never management intents.
        if (goal == null || goal.isBlank()) {
            return false;
        }
        // Lowercasing with Locale.ROOT makes the English entries case-insensitive and leaves
        // Chinese text unchanged. Trace: "构建语义层" hits verb 构建 and object 语义层 with no data word, so
        // the result is true. "查看语义层访问趋势" hits 趋势, so the result is false.
        String g = goal.toLowerCase(java.util.Locale.ROOT);
        boolean hasVerb = PACK_MGMT_VERBS.stream().anyMatch(g::contains);
        if (!hasVerb) {
            return false;
        }
        boolean hasObject = PACK_MGMT_OBJECTS.stream().anyMatch(g::contains);
        if (!hasObject) {
            return false;
        }
        boolean hasDataWord = DATA_INTENT_WORDS.stream().anyMatch(g::contains);
        return !hasDataWord;
    }

    /**
     * The same normalizer processes goals and playbook texts, which keeps their canonical concepts
     * comparable.
     */
    private final IntentNormalizer normalizer;

    public CompiledRouteMatcher() {
        this(new IntentNormalizer());
    }

    public CompiledRouteMatcher(IntentNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    /** 将 goal 交给 normalizer 规范化。 */
    public IntentNormalizer.NormalizedIntent normalize(String goal) {
        return normalizer.normalize(goal);
    }

    /**
     * For a null goal, the SQL and file checks are false and the lowercased text is empty. The
     * table list comes from extractExplicitTables, which returns an empty list for null or blank
     * goals.
     */
    public ScopeAnalysis analyzeScope(String goal, boolean hasPreviousResultsOrSchemas) {
        String lower = goal == null ? "" : goal.toLowerCase(java.util.Locale.ROOT);
        boolean explicitSql = goal != null && SQL_START_PATTERN.matcher(goal).find();
        boolean explicitFileScope = goal != null && FILE_SCOPE_PATTERN.matcher(goal).find();
        IntentNormalizer.NormalizedIntent normalizedGoal = normalizer.normalize(goal);
        // Computed from the normalized goal, not the raw text. matchGoal consults it only after
        // the exact-prompt lookup has failed.
        boolean simpleSchemaQuery = isSimpleSchemaQuery(normalizedGoal);
        return new ScopeAnalysis(
                explicitSql,
                explicitFileScope,
                simpleSchemaQuery,
                extractExplicitTables(goal),
                normalizedGoal
        );
    }

    /**
     * Eagerly compiles routing for every playbook of every domain. This replaces any existing
     * compiledRouting, whereas ensureCompiledRouting only builds when the entry is missing or
     * empty.
     */
    public void compileRoutingMetadata(List<Map<String, Object>> domains) {
        for (Map<String, Object> domain : domains) {
            compileRoutingMetadata(domain);
        }
    }

    public void compileRoutingMetadata(Map<String, Object> domain) {
        // A domain without a "playbooks" list or map yields no entries and is left unchanged.
        for (Map<String, Object> playbook : listOfMaps(domain.get("playbooks"))) {
            playbook.put("compiledRouting", buildCompiledRouting(playbook));
        }
    }

    public MatchOutcome matchGoal(String goal, List<Map<String, Object>> domains) {
        return matchGoal(goal, domains, analyzeScope(goal, false));
    }

    /**
     * Order matters. SQL and file bypasses come first, then the empty-domain check, then the exact
     * prompt. The exact prompt is checked before the management and schema bypasses, so a
     * configured prompt still routes even if it reads like pack management.
     */
    public MatchOutcome matchGoal(String goal, List<Map<String, Object>> domains, ScopeAnalysis scope) {
        if (scope.explicitSql()) {
            return MatchOutcome.bypassed(scope, "explicit_sql");
        }
        if (scope.explicitFileScope()) {
            return MatchOutcome.bypassed(scope, "explicit_file_scope");
        }
        if (domains == null || domains.isEmpty()) {
            return MatchOutcome.noMatch(scope, "empty_domains");
        }
        ExactPromptResolution exactResolution = resolveExactPrompt(scope.normalizedGoal(), domains, scope.explicitTables());
        // Exact hits on two different playbooks are refused outright, not scored.
        if (exactResolution.ambiguous) {
            return MatchOutcome.noMatch(scope, "ambiguous_exact_prompt");
        }
        if (exactResolution.match != null) {
            return MatchOutcome.matched(scope, exactResolution.match, "prompt_exact");
        }
        if (isPackManagementIntent(goal)) {
            return MatchOutcome.bypassed(scope, "pack_management_intent");
        }
        if (scope.simpleSchemaQuery()) {
            return MatchOutcome.bypassed(scope, "simple_schema_query");
        }

        // Every playbook in every domain is scored. scoreCandidate returns null for playbooks that
        // must be skipped.
        List<Candidate> candidates = new ArrayList<>();
        for (Map<String, Object> domain : domains) {
            for (Map<String, Object> playbook : listOfMaps(domain.get("playbooks"))) {
                Candidate candidate = scoreCandidate(scope.normalizedGoal(), domain, playbook, scope.explicitTables());
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
        }
        if (candidates.isEmpty()) {
            return MatchOutcome.noMatch(scope, "no_scenario_signal");
        }
        // Sorted by total score, highest first. Equal scores leave a margin of 0 below, so any tie
        // at the top ends in "ambiguity".
        candidates.sort(Comparator.comparingInt(Candidate::score).reversed());
        Candidate best = candidates.getFirst();
        // MIN_VALUE marks "no runner-up", so a lone candidate only has to pass the score floor.
        int secondBestScore = candidates.size() > 1 ? candidates.get(1).score() : Integer.MIN_VALUE;
        if (best.score() < MIN_MATCH_SCORE) {
            return MatchOutcome.noMatch(scope, "low_score");
        }
        if (secondBestScore != Integer.MIN_VALUE && (best.score() - secondBestScore) < MIN_MATCH_MARGIN) {
            return MatchOutcome.noMatch(scope, "ambiguity");
        }
        return MatchOutcome.matched(scope, best.toRouteMatch(), "scored_match");
    }

    private boolean isSimpleSchemaQuery(IntentNormalizer.NormalizedIntent normalizedGoal) {
        // True only when the goal both asks to view something and concerns schema metadata,
        // without an analytical flavour.
        return normalizedGoal.hasConcept("view_request")
                && normalizedGoal.hasConcept("schema_metadata")
                && !normalizedGoal.analytical();
    }

    /**
     * Scans every prompt profile of every playbook for an exact normalized match. Several prompts
     * of the same playbook (same id and same domain name) matching is not ambiguity; the later one
     * just replaces the earlier. A hit on a different playbook sets ambiguous, and nothing clears
     * that flag afterwards.
     */
    private ExactPromptResolution resolveExactPrompt(
            IntentNormalizer.NormalizedIntent goal,
            List<Map<String, Object>> domains,
            List<String> explicitTables
    ) {
        RouteMatch match = null;
        boolean ambiguous = false;
        for (Map<String, Object> domain : domains) {
            for (Map<String, Object> playbook : listOfMaps(domain.get("playbooks"))) {
                // Builds and caches routing on the playbook if it was never compiled.
                Map<String, Object> compiledRouting = ensureCompiledRouting(playbook);
                for (Map<String, Object> promptProfile : listOfMaps(compiledRouting.get("promptProfiles"))) {
                    String text = stringValue(promptProfile.get("text"));
                    if (!normalizer.matchesExact(goal, text)) {
                        continue;
                    }
                    // An exact match records only the prompt text as its signal. Its scores are
                    // fixed: total 1000, domain 0, scenario 1000.
                    RouteMatch current = new RouteMatch(
                            domain,
                            playbook,
                            selectTables(explicitTables, playbook, domain),
                            new LinkedHashSet<>(Set.of(text)),
                            EXACT_PROMPT_SCORE,
                            0,
                            EXACT_PROMPT_SCORE,
                            true
                    );
                    if (match == null
                            || (stringValue(match.scenario().get("id")).equals(stringValue(playbook.get("id")))
                            && stringValue(match.domain().get("domain")).equals(stringValue(domain.get("domain"))))) {
                        match = current;
                    } else {
                        ambiguous = true;
                    }
                }
            }
        }
        return new ExactPromptResolution(match, ambiguous);
    }

    /**
     * Returns null when the goal names explicit tables but none belong to this domain's
     * defaultTables, or when the playbook itself contributes nothing. Trace: two playbook-concept
     * overlaps (12) plus one intent alias (8) give scenarioScore 20. One domain alias hit adds 2,
     * for a total of 22.
     */
    private Candidate scoreCandidate(
            IntentNormalizer.NormalizedIntent goal,
            Map<String, Object> domain,
            Map<String, Object> playbook,
            List<String> explicitTables
    ) {
        Map<String, Object> compiledRouting = ensureCompiledRouting(playbook);
        // Shared accumulator. The table, alias and concept helpers write into it directly, and
        // profile hits are appended afterwards.
        Set<String> matchedSignals = new LinkedHashSet<>();
        int tableScore = scoreExplicitTables(explicitTables, domain, matchedSignals);
        int domainAliasHits = countAliasHits(goal, collectDomainAliases(domain), matchedSignals);
        int domainConceptOverlap = countConceptOverlap(goal.canonicalConcepts(), collectDomainConcepts(domain), matchedSignals);
        // Each call keeps only the single best profile of its kind, not a sum across profiles.
        ProfileScore promptScore = scoreProfiles(
                goal,
                listOfMaps(compiledRouting.get("promptProfiles")),
                PROMPT_CONCEPT_WEIGHT,
                PROMPT_FULL_COVERAGE_BONUS,
                PROMPT_PARTIAL_BONUS
        );
        ProfileScore exampleScore = scoreProfiles(
                goal,
                listOfMaps(compiledRouting.get("exampleProfiles")),
                EXAMPLE_CONCEPT_WEIGHT,
                EXAMPLE_FULL_COVERAGE_BONUS,
                EXAMPLE_PARTIAL_BONUS
        );
        int intentAliasHits = countAliasHits(goal, listOfStrings(compiledRouting.get("intentAliases")), matchedSignals);
        int playbookConceptOverlap = countConceptOverlap(
                goal.canonicalConcepts(),
                new LinkedHashSet<>(listOfStrings(compiledRouting.get("concepts"))),
                matchedSignals
        );
        matchedSignals.addAll(promptScore.hits());
        matchedSignals.addAll(exampleScore.hits());
        int scenarioScore = promptScore.score()
                + exampleScore.score()
                + intentAliasHits * INTENT_ALIAS_WEIGHT
                + playbookConceptOverlap * PLAYBOOK_CONCEPT_WEIGHT;
        int domainScore = tableScore
                + domainAliasHits * DOMAIN_ALIAS_WEIGHT
                + domainConceptOverlap * DOMAIN_CONCEPT_WEIGHT;
        // The filters run after scoring, so signals for a rejected playbook are computed and then
        // discarded.
        if (!explicitTables.isEmpty() && tableScore == 0) {
            return null;
        }
        if (scenarioScore <= 0) {
            return null;
        }
        return new Candidate(
                domain,
                playbook,
                selectTables(explicitTables, playbook, domain),
                matchedSignals,
                domainScore + scenarioScore,
                domainScore,
                scenarioScore
        );
    }

    /**
     * Scores each profile by concept overlap with the goal and returns the highest score with that
     * profile's concept hits. A strict > means the first profile wins ties, and profiles scoring 0
     * leave the hits empty.
     */
    private ProfileScore scoreProfiles(
            IntentNormalizer.NormalizedIntent goal,
            List<Map<String, Object>> profiles,
            int conceptWeight,
            int fullCoverageBonus,
            int partialBonus
    ) {
        int bestScore = 0;
        Set<String> bestHits = new LinkedHashSet<>();
        for (Map<String, Object> profile : profiles) {
            Set<String> profileConcepts = new LinkedHashSet<>(listOfStrings(profile.get("concepts")));
            String normalized = stringValue(profile.get("normalized"));
            int overlap = 0;
            Set<String> hits = new LinkedHashSet<>();
            for (String concept : profileConcepts) {
                if (goal.canonicalConcepts().contains(concept)) {
                    overlap++;
                    hits.add("concept:" + concept);
                }
            }
            // A profile with no concepts has coverage 0. Its overlap is also 0, so it can score
            // only through the text bonus.
            double coverage = profileConcepts.isEmpty() ? 0D : (double) overlap / profileConcepts.size();
            int score = overlap * conceptWeight;
            // The larger bonus needs at least two shared concepts covering half the profile. With
            // concepts {a,b,c,d} and goal {a,b}, coverage is 0.5, so the full bonus applies. A
            // single shared concept gets only the partial bonus.
            if (overlap >= 2 && coverage >= 0.5D) {
                score += fullCoverageBonus;
            } else if (overlap >= 1) {
                score += partialBonus;
            }
            // Extra partial bonus when the normalized profile text has at least 8 characters and
            // either text contains the other. This rewards near-verbatim phrasing.
            if (!normalized.isBlank()
                    && normalized.length() >= 8
                    && (goal.rawNormalized().contains(normalized) || normalized.contains(goal.rawNormalized()))) {
                score += partialBonus;
            }
            if (score > bestScore) {
                bestScore = score;
                bestHits = hits;
            }
        }
        return new ProfileScore(bestScore, bestHits);
    }

    /**
     * Each explicit table found case-insensitively in the domain's defaultTables adds 3. Tables
     * not listed there add nothing.
     */
    private int scoreExplicitTables(List<String> explicitTables, Map<String, Object> domain, Set<String> matchedSignals) {
        if (explicitTables.isEmpty()) {
            return 0;
        }
        List<String> defaultTables = listOfStrings(domain.get("defaultTables"));
        int score = 0;
        for (String table : explicitTables) {
            if (containsIgnoreCase(defaultTables, table)) {
                score += EXPLICIT_TABLE_WEIGHT;
                matchedSignals.add(table);
            }
        }
        return score;
    }

    /**
     * Whether an alias appears in the goal is decided by the normalizer. Each list entry counts at
     * most once.
     */
    private int countAliasHits(IntentNormalizer.NormalizedIntent goal, List<String> aliases, Set<String> matchedSignals) {
        int count = 0;
        for (String alias : aliases) {
            if (normalizer.containsAlias(goal, alias)) {
                count++;
                matchedSignals.add(alias);
            }
        }
        return count;
    }

    /**
     * Counts how many of the candidate's concepts the goal shares, recording each as
     * "concept:<name>".
     */
    private int countConceptOverlap(Set<String> goalConcepts, Set<String> candidateConcepts, Set<String> matchedSignals) {
        int overlap = 0;
        for (String concept : candidateConcepts) {
            if (goalConcepts.contains(concept)) {
                overlap++;
                matchedSignals.add("concept:" + concept);
            }
        }
        return overlap;
    }

    /**
     * Builds the cached routing for one playbook. Intent aliases come from "intentSignals". Prompt
     * and example texts each get a profile holding the text, its normalized form and its concepts.
     * The playbook's concept set is the union of canonical concepts from every alias, prompt and
     * example text.
     */
    private Map<String, Object> buildCompiledRouting(Map<String, Object> playbook) {
        Set<String> intentAliases = new LinkedHashSet<>(listOfStrings(playbook.get("intentSignals")));
        List<String> promptTexts = extractPromptTexts(playbook);
        Set<String> aliases = new LinkedHashSet<>(intentAliases);
        aliases.addAll(promptTexts);

        List<Map<String, Object>> promptProfiles = new ArrayList<>();
        for (String promptText : promptTexts) {
            IntentNormalizer.NormalizedIntent normalizedPrompt = normalizer.normalize(promptText);
            promptProfiles.add(new LinkedHashMap<>(Map.of(
                    "text", promptText,
                    "normalized", normalizedPrompt.rawNormalized(),
                    "concepts", new ArrayList<>(normalizedPrompt.canonicalConcepts())
            )));
        }

        List<Map<String, Object>> exampleProfiles = new ArrayList<>();
        for (String exampleText : listOfStrings(playbook.get("examples"))) {
            IntentNormalizer.NormalizedIntent normalizedExample = normalizer.normalize(exampleText);
            exampleProfiles.add(new LinkedHashMap<>(Map.of(
                    "text", exampleText,
                    "normalized", normalizedExample.rawNormalized(),
                    "concepts", new ArrayList<>(normalizedExample.canonicalConcepts())
            )));
            // Example texts join the alias set only so their concepts feed the compiled "concepts"
            // list. countAliasHits reads "intentAliases", not this set.
            aliases.add(exampleText);
        }

        Set<String> concepts = new LinkedHashSet<>();
        for (String alias : aliases) {
            concepts.addAll(normalizer.normalize(alias).canonicalConcepts());
        }

        Map<String, Object> compiledRouting = new LinkedHashMap<>();
        compiledRouting.put("aliases", new ArrayList<>(aliases));
        compiledRouting.put("intentAliases", new ArrayList<>(intentAliases));
        compiledRouting.put("concepts", new ArrayList<>(concepts));
        compiledRouting.put("promptProfiles", promptProfiles);
        compiledRouting.put("exampleProfiles", exampleProfiles);
        compiledRouting.put("negativeSignals", List.of());
        return compiledRouting;
    }

    /**
     * Reuses a cached non-empty map. An absent, empty or non-map entry is rebuilt and stored back.
     * Cached data is not refreshed when playbook fields change unless compileRoutingMetadata is
     * called again.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> ensureCompiledRouting(Map<String, Object> playbook) {
        Object existing = playbook.get("compiledRouting");
        if (existing instanceof Map<?, ?> existingMap && !existingMap.isEmpty()) {
            return (Map<String, Object>) existingMap;
        }
        Map<String, Object> compiledRouting = buildCompiledRouting(playbook);
        playbook.put("compiledRouting", compiledRouting);
        return compiledRouting;
    }

    /**
     * Domain aliases are keywords, metric names and synonyms, and term names and synonyms. Missing
     * names become "" through stringValue and are removed here.
     */
    private List<String> collectDomainAliases(Map<String, Object> domain) {
        Set<String> aliases = new LinkedHashSet<>(listOfStrings(domain.get("keywords")));
        for (Map<String, Object> metric : listOfMaps(domain.get("metrics"))) {
            aliases.add(stringValue(metric.get("name")));
            aliases.addAll(listOfStrings(metric.get("synonyms")));
        }
        for (Map<String, Object> term : listOfMaps(domain.get("terms"))) {
            aliases.add(stringValue(term.get("term")));
            aliases.addAll(listOfStrings(term.get("synonyms")));
        }
        aliases.removeIf(String::isBlank);
        return new ArrayList<>(aliases);
    }

    /**
     * Recomputed on each scoreCandidate call, normalizing every domain alias each time.
     */
    private Set<String> collectDomainConcepts(Map<String, Object> domain) {
        Set<String> concepts = new LinkedHashSet<>();
        for (String alias : collectDomainAliases(domain)) {
            concepts.addAll(normalizer.normalize(alias).canonicalConcepts());
        }
        return concepts;
    }

    /**
     * "fallbackPrompts" is read only when "suggestedPrompts" yields no map entries. Each entry's
     * "text" is used, falling back to its "prompt" field, and blank entries are skipped.
     */
    private List<String> extractPromptTexts(Map<String, Object> playbook) {
        List<Map<String, Object>> prompts = listOfMaps(playbook.get("suggestedPrompts"));
        if (prompts.isEmpty()) {
            prompts = listOfMaps(playbook.get("fallbackPrompts"));
        }
        List<String> texts = new ArrayList<>();
        for (Map<String, Object> prompt : prompts) {
            String text = stringValue(prompt.get("text"));
            if (text.isBlank()) {
                text = stringValue(prompt.get("prompt"));
            }
            if (!text.isBlank()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /**
     * Priority order: tables named in the goal, then the playbook's requiredTables, then the
     * domain's defaultTables.
     */
    private List<String> selectTables(List<String> explicitTables, Map<String, Object> playbook, Map<String, Object> domain) {
        if (!explicitTables.isEmpty()) {
            return explicitTables;
        }
        List<String> requiredTables = listOfStrings(playbook.get("requiredTables"));
        if (!requiredTables.isEmpty()) {
            return requiredTables;
        }
        return listOfStrings(domain.get("defaultTables"));
    }

    /**
     * Keeps unique qualifying tokens in first-seen order.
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
     * Accepts tokens ending in one of five suffixes. "dw.orders_df" and "ods_user_log_di" pass,
     * while "user_log" does not.
     */
    private boolean looksLikeTableName(String token) {
        String lower = token.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("_") && (lower.endsWith("_di") || lower.endsWith("_df") || lower.endsWith("_dd") || lower.endsWith("_dm") || lower.endsWith("_1d"));
    }

    /**
     * Case-insensitive membership test that skips null values. A null expected value is compared
     * as "".
     */
    private boolean containsIgnoreCase(Collection<String> values, String expected) {
        String target = expected == null ? "" : expected.toLowerCase(java.util.Locale.ROOT);
        return values.stream().anyMatch(value -> value != null && value.toLowerCase(java.util.Locale.ROOT).equals(target));
    }

    /**
     * Accepts either a map (its values are used) or a collection. Non-map items are dropped, and
     * the unchecked cast does not verify that keys are strings.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : map.values()) {
                if (item instanceof Map<?, ?> itemMap) {
                    results.add((Map<String, Object>) itemMap);
                }
            }
            return results;
        }
        if (value instanceof Collection<?> collection) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object item : collection) {
                if (item instanceof Map<?, ?> map) {
                    results.add((Map<String, Object>) map);
                }
            }
            return results;
        }
        return List.of();
    }

    /**
     * Nulls and blanks are dropped, and other objects go through String.valueOf. Stream.toList
     * returns an unmodifiable list, so callers copy it before mutating.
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

    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * MATCHED carries a RouteMatch. BYPASSED means a goal-shape check stopped routing before
     * scoring. NO_MATCH means the lookup or scoring found no acceptable playbook.
     */
    public enum MatchStatus {
        MATCHED,
        BYPASSED,
        NO_MATCH
    }

    public record ScopeAnalysis(
            boolean explicitSql,
            boolean explicitFileScope,
            boolean simpleSchemaQuery,
            List<String> explicitTables,
            IntentNormalizer.NormalizedIntent normalizedGoal
    ) {
    }

    /**
     * Created only through the three factories. The reason holds the code string chosen in
     * matchGoal.
     */
    public static final class MatchOutcome {
        private final MatchStatus status;
        private final ScopeAnalysis scope;
        private final RouteMatch routeMatch;
        private final String reason;

        private MatchOutcome(MatchStatus status, ScopeAnalysis scope, RouteMatch routeMatch, String reason) {
            this.status = status;
            this.scope = scope;
            this.routeMatch = routeMatch;
            this.reason = reason;
        }

        public static MatchOutcome matched(ScopeAnalysis scope, RouteMatch routeMatch, String reason) {
            return new MatchOutcome(MatchStatus.MATCHED, scope, routeMatch, reason);
        }

        public static MatchOutcome bypassed(ScopeAnalysis scope, String reason) {
            return new MatchOutcome(MatchStatus.BYPASSED, scope, null, reason);
        }

        public static MatchOutcome noMatch(ScopeAnalysis scope, String reason) {
            return new MatchOutcome(MatchStatus.NO_MATCH, scope, null, reason);
        }

        public MatchStatus status() {
            return status;
        }

        public ScopeAnalysis scope() {
            return scope;
        }

        public RouteMatch routeMatch() {
            return routeMatch;
        }

        public String reason() {
            return reason;
        }

        /**
         * Also requires a route, so callers can rely on routeMatch() being non-null when this is
         * true.
         */
        public boolean matched() {
            return status == MatchStatus.MATCHED && routeMatch != null;
        }
    }

    /**
     * scenario is the playbook map itself. For scored matches, score equals domainScore plus
     * scenarioScore.
     */
    public record RouteMatch(
            Map<String, Object> domain,
            Map<String, Object> scenario,
            List<String> selectedTables,
            Set<String> matchedSignals,
            int score,
            int domainScore,
            int scenarioScore,
            boolean exactPrompt
    ) {
    }

    private record ProfileScore(int score, Set<String> hits) {
    }

    /**
     * Scoring result for one playbook, later ranked against the others in matchGoal.
     */
    private record Candidate(
            Map<String, Object> domain,
            Map<String, Object> scenario,
            List<String> selectedTables,
            Set<String> matchedSignals,
            int score,
            int domainScore,
            int scenarioScore
    ) {
        /**
         * Scored matches are never flagged as exact prompts.
         */
        private RouteMatch toRouteMatch() {
            return new RouteMatch(domain, scenario, selectedTables, matchedSignals, score, domainScore, scenarioScore, false);
        }
    }

    /**
     * match holds the last same-playbook hit. ambiguous takes precedence over it in matchGoal.
     */
    private record ExactPromptResolution(RouteMatch match, boolean ambiguous) {
    }
}

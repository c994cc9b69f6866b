/*
 * Decides whether a user's free-text goal can skip the full agent loop, and which shortcut to
 * take. The possible outcomes are NONE (hand the goal to the agent), a canned meta answer
 * (capability overview, usage guide, skill list or project list), a lightweight chat reply, or a
 * direct call of one named skill with arguments built here. route runs a fixed chain of guards and
 * resolvers, and the first resolver that returns a non-null decision wins, so the order of the
 * chain sets priority. The resolvers share keyword lists, precompiled regexes and helpers that
 * pull table names, column names and limits out of the text. They also read AgentContext for the
 * active table, session project and selected domains, and ask ConnectionService which projects are
 * connected. FastRouteDecision is the immutable result handed back to the caller.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.agent.core.intent.StepListDetector;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.service.ConnectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose only instance state is the injected ConnectionService; every pattern and word
 * list is static and final. Apart from the keys route writes into the AgentContext it is given,
 * routing one goal leaves no state behind for the next.
 */
@Component
public class FastRequestRouter {

    /**
     * Route kinds a decision can carry. NONE means no shortcut applies. CAPABILITY_OVERVIEW,
     * USAGE_GUIDE, SKILL_LIST and PROJECT_LIST are the four kinds grouped by isMetaRoute.
     */
    public enum FastRouteKind {
        NONE,
        CAPABILITY_OVERVIEW,
        USAGE_GUIDE,
        SKILL_LIST,
        PROJECT_LIST,
        LIGHTWEIGHT_CHAT,
        DIRECT_SKILL
    }

    /**
     * Immutable routing result that can only be built through its static factories. The reason
     * string records which rule fired or declined, for example "blank_goal" or
     * "table_preview_request".
     */
    public static final class FastRouteDecision {

        private final FastRouteKind kind;
        private final String reason;
        private final String skillName;
        private final Map<String, Object> args;
        /**
         * Set only by lightweightChat ("lightweight_chat") and directSkill ("direct_skill"); it
         * stays null for none and meta decisions.
         */
        private final String routeCategory;
        /**
         * Capabilities the chosen skill needs, derived from the skill name by
         * resolveCapabilitiesForSkill; empty for every non-skill route.
         */
        private final java.util.Set<ToolCapability> requiredCapabilities;

        private FastRouteDecision(FastRouteKind kind, String reason, String skillName, Map<String, Object> args,
                                  String routeCategory, java.util.Set<ToolCapability> requiredCapabilities) {
            this.kind = kind;
            this.reason = reason;
            this.skillName = skillName;
            // Copies into a LinkedHashMap and wraps it, so later changes to the caller's map do
            // not leak in and iteration order is frozen. A null argument map becomes an empty map.
            this.args = args == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(args));
            this.routeCategory = routeCategory;
            // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so null
            // and empty inputs are mapped to Set.of() before the copy is attempted.
            this.requiredCapabilities = requiredCapabilities == null || requiredCapabilities.isEmpty()
                    ? java.util.Set.of() : java.util.Collections.unmodifiableSet(EnumSet.copyOf(requiredCapabilities));
        }

        /**
         * Declining decision: only kind and reason are set; skill name and category are null, args
         * and capabilities are empty.
         */
        public static FastRouteDecision none(String reason) {
            return new FastRouteDecision(FastRouteKind.NONE, reason, null, Collections.emptyMap(), null, java.util.Set.of());
        }

        /**
         * Meta decision; the caller picks the kind and nothing here checks that it is one of the
         * meta kinds.
         */
        public static FastRouteDecision meta(FastRouteKind kind, String reason) {
            return new FastRouteDecision(kind, reason, null, Collections.emptyMap(), null, java.util.Set.of());
        }

        public static FastRouteDecision lightweightChat(String reason) {
            return new FastRouteDecision(FastRouteKind.LIGHTWEIGHT_CHAT, reason, null, Collections.emptyMap(),
                    "lightweight_chat", java.util.Set.of());
        }

        /**
         * The capabilities come from the skill name alone, so a name that
         * resolveCapabilitiesForSkill does not list yields a decision with an empty capability
         * set.
         */
        public static FastRouteDecision directSkill(String skillName, Map<String, Object> args, String reason) {
            return new FastRouteDecision(FastRouteKind.DIRECT_SKILL, reason, skillName, args,
                    "direct_skill", resolveCapabilitiesForSkill(skillName));
        }

        public FastRouteKind getKind() {
            return kind;
        }

        public String getReason() {
            return reason;
        }

        public String getSkillName() {
            return skillName;
        }

        public Map<String, Object> getArgs() {
            return args;
        }

        public String getRouteCategory() {
            return routeCategory;
        }

        public java.util.Set<ToolCapability> getRequiredCapabilities() {
            return requiredCapabilities;
        }

        /**
         * True for the four meta kinds only; NONE, LIGHTWEIGHT_CHAT and DIRECT_SKILL all return
         * false.
         */
        public boolean isMetaRoute() {
            return kind == FastRouteKind.CAPABILITY_OVERVIEW
                    || kind == FastRouteKind.USAGE_GUIDE
                    || kind == FastRouteKind.SKILL_LIST
                    || kind == FastRouteKind.PROJECT_LIST;
        }

        public boolean isLightweightChatRoute() {
            return kind == FastRouteKind.LIGHTWEIGHT_CHAT;
        }

        public boolean isDirectSkillRoute() {
            return kind == FastRouteKind.DIRECT_SKILL;
        }

        /**
         * Matches skill names exactly and case-sensitively. Each listed name maps to one
         * capability; null or unlisted names map to an empty set.
         */
        private static java.util.Set<ToolCapability> resolveCapabilitiesForSkill(String skillName) {
            if (skillName == null) return java.util.Set.of();
            return switch (skillName) {
                case "listTables" -> java.util.Set.of(ToolCapability.CATALOG_LIST_TABLES);
                case "getMultiTableSchema", "getTableStatistics" -> java.util.Set.of(ToolCapability.SCHEMA_READ);
                case "getTablePartitions" -> java.util.Set.of(ToolCapability.PARTITION_INSPECT);
                case "executeQuery" -> java.util.Set.of(ToolCapability.SQL_EXECUTE_READONLY);
                case "searchSqlKnowledge" -> java.util.Set.of(ToolCapability.SQL_SNIPPET_SEARCH);
                case "executeSqlSnippet" -> java.util.Set.of(ToolCapability.SQL_SNIPPET_EXECUTE);
                case "generateChart" -> java.util.Set.of(ToolCapability.ARTIFACT_CHART_WRITE);
                case "saveReport" -> java.util.Set.of(ToolCapability.ARTIFACT_REPORT_WRITE);
                case "finish" -> java.util.Set.of(ToolCapability.RUN_FINISH);
                default -> java.util.Set.of();
            };
        }
    }

    // ── Compiled patterns ──

    private static final Pattern ENGLISH_GREETING_WORD_PATTERN = Pattern.compile("\\b(hello|hi|hey|test|testing|ping)\\b");
    /**
     * Matches a Chinese question of the form "you can/will/support/may … <feature term> …
     * <question particle>", with the parts in that order. It runs on the lowercased goal, so "SQL"
     * is seen as "sql".
     */
    private static final Pattern FEATURE_SUPPORT_QUESTION_PATTERN = Pattern.compile(
            "你(?:能|会|支持|可以).*(sql|查询|分析|图表|报告|表结构|schema|分区|统计|知识库).*(吗|么|哪些|什么|是否)");
    /**
     * Relative-time phrases such as "last N days/weeks/months/years", today, yesterday, this week
     * and this month. Several resolvers bail out on them because a time filter needs real SQL, not
     * a canned call.
     */
    private static final Pattern RELATIVE_TIME_CUE_PATTERN = Pattern.compile(
            "(最近\\d+[天日周月年]|近\\d+[天日周月年]|今天|昨天|本周|本月|近7天|近30天)");
    /**
     * Two alternatives. The first is "help me / give me" followed within 12 characters by an
     * action verb (write, generate, query, analyse, count, execute, draw, list…). The second is a
     * goal that starts with such a verb, optionally after a polite prefix. The second is anchored
     * with ^, so it is only applied to the trimmed goal.
     */
    private static final Pattern DIRECT_TASK_REQUEST_PATTERN = Pattern.compile(
            "(帮我|请帮我|给我|请给我).{0,12}(写|生成|查询|分析|统计|执行|画|做|返回|输出|列出)|^(?:请|麻烦)?(?:写|生成|查询|分析|统计|执行|画|列出|查看|返回|输出)");
    /**
     * Underscore identifiers: a letter, then letters or digits, an underscore, and at least two
     * more word characters. "raw_orders" and "user_id" match; "a_b" does not, because only one
     * character follows the underscore.
     */
    private static final Pattern STRUCTURED_TOKEN_PATTERN = Pattern.compile(
            "\\b[a-zA-Z][a-zA-Z0-9]*_[a-zA-Z0-9_]{2,}\\b");
    /**
     * Captures an identifier of up to three dot-separated parts that sits right before the Chinese
     * word for table, e.g. "orders表" or "proj.orders 表".
     */
    private static final Pattern TABLE_NAME_BEFORE_CJK_TABLE_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\s*表", Pattern.CASE_INSENSITIVE);
    private static final Pattern TABLE_NAME_BEFORE_EN_TABLE_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\s+table\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the identifier that follows the English word "table", e.g. "table proj.orders"
     * gives "proj.orders".
     */
    private static final Pattern TABLE_NAME_AFTER_EN_TABLE_PATTERN = Pattern.compile(
            "\\btable\\s+([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the identifier after for, from or in. extractLikelyTableNames only applies it when
     * the goal has table-related or aggregation cues, because these prepositions are common in
     * ordinary prose.
     */
    private static final Pattern EN_CONTEXTUAL_IDENTIFIER_PATTERN = Pattern.compile(
            "\\b(?:for|from|in)\\s+([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Preview size cues such as "top 20", "limit 5" or the Chinese "first N rows", with one to
     * three digits captured in group 1.
     */
    private static final Pattern PREVIEW_LIMIT_PATTERN = Pattern.compile(
            "(?:前\\s*|top\\s*|limit\\s*)(\\d{1,3})\\s*(?:条|行|rows?)?", Pattern.CASE_INSENSITIVE);
    /**
     * A single identifier directly followed by a column word (Chinese or English). The lookarounds
     * stop it from matching inside a longer identifier. For "amount column", group 1 is "amount".
     */
    private static final Pattern COLUMN_WITH_SUFFIX_PATTERN = Pattern.compile(
            "(?<![a-zA-Z0-9_])([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:列|字段|column|field)(?![a-zA-Z0-9_])", Pattern.CASE_INSENSITIVE);
    /**
     * Two or more identifiers separated by an ASCII comma, a full-width comma or an enumeration
     * comma, followed by a column word. For "id, name columns", group 1 is "id, name".
     */
    private static final Pattern COLUMN_LIST_WITH_SUFFIX_PATTERN = Pattern.compile(
            "(?<![a-zA-Z0-9_])([a-zA-Z][a-zA-Z0-9_]*(?:\\s*[,，、]\\s*[a-zA-Z][a-zA-Z0-9_]*)+)\\s*(?:列|字段|columns?|fields?)(?![a-zA-Z0-9_])",
            Pattern.CASE_INSENSITIVE);
    /**
     * English form with the cue first: for "columns id, name", group 1 is "id, name". At least two
     * identifiers are required.
     */
    private static final Pattern COLUMN_LIST_AFTER_EN_CUE_PATTERN = Pattern.compile(
            "(?<![a-zA-Z0-9_])(?:columns?|fields?)\\s+([a-zA-Z][a-zA-Z0-9_]*(?:\\s*[,，、]\\s*[a-zA-Z][a-zA-Z0-9_]*)+)(?![a-zA-Z0-9_])",
            Pattern.CASE_INSENSITIVE);
    /**
     * Word boundaries keep these cues to whole words; for example "summary" does not trigger SUM,
     * because no boundary follows "sum".
     */
    private static final Pattern COUNT_DISTINCT_CUE_PATTERN = Pattern.compile(
            "\\b(?:count\\s+distinct|distinct\\s+count)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUM_CUE_PATTERN = Pattern.compile("\\bsum\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern AVG_CUE_PATTERN = Pattern.compile(
            "\\b(?:avg|average|mean)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MAX_CUE_PATTERN = Pattern.compile("\\b(?:max|maximum)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIN_CUE_PATTERN = Pattern.compile("\\b(?:min|minimum)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The word "snippet" or the Chinese "SQL snippet", optionally preceded by the Chinese word for
     * execute, then an optional ":", full-width colon or "#". It captures an id made of word
     * characters, CJK characters, underscores or hyphens. "snippet: daily_uv" gives "daily_uv".
     */
    private static final Pattern EXPLICIT_SNIPPET_PATTERN = Pattern.compile(
            "(?i)(?:执行\\s*)?(?:\\bsnippet\\b|SQL\\s*片段)\\s*[:：#]?\\s*([\\w\\u4e00-\\u9fa5_-]+)");
    /**
     * A search verb (Chinese or search / look for / find), optionally "SQL", then the word
     * snippet; "find snippet" and "search SQL snippet" both match.
     */
    private static final Pattern SNIPPET_SEARCH_INTENT_PATTERN = Pattern.compile(
            "(?i)(?:查找|搜索|找|search|look\\s*for|find)\\s*(?:SQL\\s*)?(?:片段|snippet)");
    /**
     * Result-count cues: "top N", the Chinese "first N", or "most relevant N", with one or two
     * digits captured.
     */
    private static final Pattern SNIPPET_SEARCH_TOP_K_PATTERN = Pattern.compile(
            "(?:前|top\\s*|最相关的\\s*)(\\d{1,2})\\s*(?:个|条|titles?|results?|片段)?", Pattern.CASE_INSENSITIVE);
    /**
     * Lazily captures the shortest text between a pair of quote marks, which may be curly quotes,
     * straight quotes, backticks or square CJK brackets. Opening and closing marks come from the
     * same class, so mismatched pairs also match.
     */
    private static final Pattern QUOTED_QUERY_PATTERN = Pattern.compile("[“\"'`【](.+?)[”\"'`】]");
    /**
     * Chinese phrasings of "which projects are connected", "list all connected projects" and
     * "available projects", plus English "available projects" and "list projects".
     */
    private static final Pattern LIST_PROJECTS_CUE_PATTERN = Pattern.compile(
            "(?:当前\\s*(?:连了|连接了)?\\s*哪些\\s*(?:maxcompute\\s*)?项目|列出\\s*(?:所有)?\\s*(?:已连接的)?\\s*(?:maxcompute\\s*)?项目|可用的\\s*(?:maxcompute\\s*)?项目|available\\s+projects|list\\s+projects)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Chinese phrasings such as "related tables", "which tables are there", "list X's tables" and
     * "which X's tables". The middle part is lazy, so it stops at the first "'s tables".
     */
    private static final Pattern LIST_TABLES_CUE_PATTERN = Pattern.compile(
            "(?:相关的表|表\\s*[是有]\\s*哪些|列出\\s*[\\u4e00-\\u9fa5a-z0-9_]+?\\s*的表|哪些\\s*[\\u4e00-\\u9fa5a-z0-9_]+?\\s*的表)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The Chinese word for "use" followed by an identifier; the trailing "skill" word is optional.
     * CASE_INSENSITIVE only affects the literal cues: the captured name keeps its case and must
     * match the allowlist exactly.
     */
    private static final Pattern EXPLICIT_SKILL_REQUEST_PATTERN = Pattern.compile(
            "(?:请使用|使用)\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:skill|技能)?",
            Pattern.CASE_INSENSITIVE);

    // ── Identifier stopword sets ──

    private static final Set<String> IDENTIFIER_STOPWORDS = Set.of(
            "this", "that", "table", "tables", "schema", "column", "columns",
            "field", "fields", "partition", "partitions", "project", "projects",
            "preview", "sample", "samples", "row", "rows", "data", "stats",
            "statistics", "count", "record", "records", "list", "show", "a",
            "an", "the", "it", "its", "my", "your", "our", "his", "her",
            "their", "some", "any", "all", "each", "every", "no", "not",
            "and", "or", "with", "into", "about", "after", "before", "between",
            "under", "over", "specific", "certain", "particular", "given",
            "following", "above", "below", "view", "results", "include",
            "type", "value", "values", "name", "names", "home", "customer",
            "select", "where", "order", "group"
    );

    /**
     * Lowercased words that column extraction never accepts, such as aggregate keywords,
     * structural nouns and prepositions. For example, the preposition-based pattern could
     * otherwise capture "sum" or "of".
     */
    private static final Set<String> COLUMN_IDENTIFIER_STOPWORDS = Set.of(
            "sum", "avg", "average", "mean", "max", "maximum", "min", "minimum",
            "count", "distinct", "table", "tables", "column", "columns",
            "field", "fields", "row", "rows", "record", "records", "data",
            "stats", "statistics", "show", "preview", "sample", "samples",
            "from", "in", "of"
    );

    /**
     * Serves two purposes: the index of a name is its sort rank in sortSkillDefinitions, and the
     * list is the allowlist for resolveExplicitSkillRoute.
     */
    private static final List<String> PREFERRED_SKILL_ORDER = List.of(
            "listTables",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics",
            "executeQuery",
            "searchSqlKnowledge",
            "executeSqlSnippet",
            "generateChart",
            "saveReport"
    );

    /**
     * May be null; every use falls back to an empty connection list in that case.
     */
    private final ConnectionService connectionService;

    public FastRequestRouter(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    // ── Core routing logic ──

    public FastRouteDecision route(String goal, AgentContext context) {
        // A null or whitespace-only goal never routes.
        if (goal == null || goal.isBlank()) {
            return FastRouteDecision.none("blank_goal");
        }
        // Multi-agent sessions always go to the full loop; a null context skips this check and the
        // step-list bookkeeping below.
        if (context != null && "multi_agent".equals(context.getSessionType())) {
            return FastRouteDecision.none("multi_agent_session:full_react_loop");
        }
        String normalized = goal.trim();
        // Step lists are checked before any keyword rule, so a numbered multi-step goal is never
        // shortcut. The detector's reason and marker count are stored in the context so later
        // stages can see why the shortcut was declined.
        StepListDetector.Result stepListResult = StepListDetector.detect(normalized);
        if (stepListResult.stepListDetected()) {
            if (context != null) {
                context.put("stepListDetected", true);
                context.put("stepListReason", stepListResult.reason());
                context.put("stepListMarkerCount", stepListResult.markerCount());
            }
            return FastRouteDecision.none("step_list_detected:" + stepListResult.reason());
        }
        // The multi-intent check only runs on goals that span more than one line.
        if ((normalized.contains("\n") || normalized.contains("\r"))
                && StepListDetector.isComplexMultiIntent(normalized)) {
            return FastRouteDecision.none("complex_multi_intent");
        }
        // Keyword checks use the lowercased copy, while regexes that are case-insensitive or
        // anchored use the trimmed original. Locale.ROOT avoids locale-specific case rules such as
        // the Turkish dotless i.
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Follow-ups and corrections refer to earlier turns, which a one-shot skill call cannot
        // see, so they are declined before anything else.
        if (containsFollowUpCue(lower)) {
            return FastRouteDecision.none("follow_up_or_correction_detected");
        }
        // Order matters: meta questions, then light chat, then explicit read-only SQL. Explicit
        // SQL is tested before the selected-domains check, so it still runs directly when domains
        // are set.
        FastRouteDecision metaDecision = resolveMetaRoute(normalized, lower);
        if (metaDecision != null) {
            return metaDecision;
        }
        FastRouteDecision lightweightChatDecision = resolveLightweightChatRoute(normalized, lower, context);
        if (lightweightChatDecision != null) {
            return lightweightChatDecision;
        }
        FastRouteDecision explicitSqlDecision = resolveExplicitSqlRoute(normalized, lower);
        if (explicitSqlDecision != null) {
            return explicitSqlDecision;
        }
        // Skip Fast Route when the semantic domain planner has already
        // determined the domains.
        if (hasSelectedDomains(context)) {
            return FastRouteDecision.none("selected_domains_set:defer_to_semantic_plan");
        }
        // These three guards run before every table resolver, so a request to generate SQL, a
        // chained request or a long analytical goal never reaches a direct skill.
        if (containsSqlGenerationCue(lower)) {
            return FastRouteDecision.none("sql_generation_request");
        }
        if (containsCompositeUnsupportedCue(lower)) {
            return FastRouteDecision.none("composite_or_multi_intent_request");
        }
        if (isLongAnalyticalQuery(normalized, lower)) {
            return FastRouteDecision.none("long_analytical_query");
        }
        // Table resolvers in priority order: schema, preview, partitions, statistics,
        // single-column aggregate. Because schema runs first, any goal containing "column" or
        // "field" that passes its filters becomes a schema lookup even if it also asks for an
        // aggregate.
        FastRouteDecision schemaRoute = resolveSchemaRoute(normalized, lower, context);
        if (schemaRoute != null) {
            return schemaRoute;
        }
        FastRouteDecision previewRoute = resolvePreviewRoute(normalized, lower, context);
        if (previewRoute != null) {
            return previewRoute;
        }
        FastRouteDecision partitionsRoute = resolvePartitionsRoute(normalized, lower, context);
        if (partitionsRoute != null) {
            return partitionsRoute;
        }
        FastRouteDecision statsRoute = resolveStatisticsRoute(normalized, lower, context);
        if (statsRoute != null) {
            return statsRoute;
        }
        FastRouteDecision simpleAggregateRoute = resolveSimpleColumnAggregateRoute(normalized, lower, context);
        if (simpleAggregateRoute != null) {
            return simpleAggregateRoute;
        }
        // Project and table listing comes after the per-table routes, so a goal naming a specific
        // table is handled as that table first.
        FastRouteDecision projectsOrTablesRoute = resolveProjectsOrTablesRoute(normalized, lower, context);
        if (projectsOrTablesRoute != null) {
            return projectsOrTablesRoute;
        }
        // Snippet execution is tried before knowledge search; it declines when a search intent is
        // present, so "find snippet x" is routed to search instead.
        FastRouteDecision snippetExecutionRoute = resolveSnippetExecutionRoute(normalized, lower);
        if (snippetExecutionRoute != null) {
            return snippetExecutionRoute;
        }
        FastRouteDecision sqlKnowledgeSearchRoute = resolveSqlKnowledgeSearchRoute(normalized, lower);
        if (sqlKnowledgeSearchRoute != null) {
            return sqlKnowledgeSearchRoute;
        }
        FastRouteDecision explicitSkillRoute = resolveExplicitSkillRoute(normalized, lower);
        if (explicitSkillRoute != null) {
            return explicitSkillRoute;
        }
        // Fallback when no resolver produced a decision; the caller then runs the full agent.
        return FastRouteDecision.none("no_fast_route_match");
    }

    /**
     * True only when "selectedDomains" holds a List with at least one non-null element whose
     * string form is not blank. Any other type, including a Set or a plain String, counts as not
     * set.
     */
    private static boolean hasSelectedDomains(AgentContext context) {
        if (context == null) return false;
        Object raw = context.get("selectedDomains");
        if (raw instanceof java.util.List<?> list) {
            for (Object item : list) {
                if (item != null && !String.valueOf(item).isBlank()) return true;
            }
        }
        return false;
    }

    /**
     * Returns a new sorted list and leaves the input untouched; null or empty input yields an
     * immutable empty list. Names in PREFERRED_SKILL_ORDER sort by their index, every other name
     * gets Integer.MAX_VALUE, and ties are broken by lowercased name. Example: [saveReport,
     * finish, listTables, alpha] becomes [listTables, saveReport, alpha, finish].
     */
    public List<Map<String, Object>> sortSkillDefinitions(List<Map<String, Object>> definitions) {
        if (definitions == null || definitions.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> sorted = new ArrayList<>(definitions);
        // Rebuilds the name-to-rank map on each call from the static list.
        Map<String, Integer> preferredOrder = new LinkedHashMap<>();
        for (int index = 0; index < PREFERRED_SKILL_ORDER.size(); index++) {
            preferredOrder.put(PREFERRED_SKILL_ORDER.get(index), index);
        }
        sorted.sort(Comparator
                .<Map<String, Object>>comparingInt(definition -> preferredOrder.getOrDefault(extractSkillName(definition), Integer.MAX_VALUE))
                .thenComparing(definition -> extractSkillName(definition).toLowerCase(Locale.ROOT)));
        return sorted;
    }

    /**
     * Builds the Chinese reply for PROJECT_LIST routes from connections that report isConnected;
     * null entries are skipped. Each project becomes one "- " line, with a placeholder when the
     * project is null and the connection name in brackets when it is present. The reply ends with
     * the count and a hint on how to list tables. With no service or no active connection, a fixed
     * "nothing connected" message is returned instead.
     */
    public String buildProjectListResponse() {
        List<ConnectionResponse> connections = connectionService != null
                ? connectionService.listConnections()
                : Collections.emptyList();
        List<ConnectionResponse> active = new ArrayList<>();
        for (ConnectionResponse conn : connections) {
            if (conn != null && conn.isConnected()) {
                active.add(conn);
            }
        }
        if (active.isEmpty()) {
            return "当前没有已连接的 MaxCompute 项目。请先在连接管理中添加并连接。";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("当前已连接的 MaxCompute 项目：\n");
        for (ConnectionResponse conn : active) {
            sb.append("- ");
            sb.append(conn.getProject() != null ? conn.getProject() : "(未命名)");
            if (conn.getName() != null && !conn.getName().isBlank()) {
                sb.append("（连接：").append(conn.getName()).append("）");
            }
            sb.append("\n");
        }
        sb.append("共 ").append(active.size()).append(" 个项目。如需查看某个项目下的表，可以直接说「列出 <项目名> 的表」。");
        return sb.toString();
    }

    // ── Meta route resolution ──

    private FastRouteDecision resolveMetaRoute(String normalized, String lower) {
        // The first step collects five cue groups: self-introduction, capability overview, usage
        // help, skill or tool listing, and the feature-support regex. If none fires, this resolver
        // does not apply.
        boolean selfIntroCue = containsAny(lower,
                "介绍一下你自己", "介绍下你自己", "自我介绍", "你是谁", "你是做什么的");
        boolean capabilityOverviewCue = containsAny(lower,
                "你可以做什么", "你能做什么", "你会什么", "你支持什么", "你支持哪些",
                "支持哪些能力", "有哪些能力", "有什么能力", "有哪些功能", "有什么功能",
                "能力和功能", "能力边界", "能帮我做什么", "可以帮我做什么");
        boolean usageCue = containsAny(lower,
                "怎么用你", "如何用你", "怎么使用你", "如何使用你", "怎么开始用", "如何开始用",
                "怎么上手", "如何上手", "使用说明", "帮助", "how can i use you", "how do i use you");
        boolean skillListCue = containsAny(lower,
                "有哪些skill", "有什么skill", "哪些skill", "skill 列表", "skill列表",
                "有哪些方法可以调用", "可以调用哪些方法", "有哪些工具", "哪些工具可以调用",
                "what skills do you have", "what tools can you call",
                "what functions can you call", "what tools/functions can you call",
                "what methods can you call", "what api can you call");
        boolean featureSupportCue = FEATURE_SUPPORT_QUESTION_PATTERN.matcher(lower).find();
        boolean metaCue = selfIntroCue || capabilityOverviewCue || usageCue || skillListCue || featureSupportCue;
        if (!metaCue) {
            return null;
        }

        // Even with a meta cue, the goal may really be a task ("can you write SQL for table x"),
        // so three blockers follow.
        boolean pureCapabilityQuestion = isPureCapabilityQuestion(normalized, lower);
        boolean directTaskRequest = DIRECT_TASK_REQUEST_PATTERN.matcher(normalized).find();
        boolean artifactConstraintCue = containsAny(lower,
                "输出字段", "返回结果", "where 条件", "join 条件", "cte", "sql语句");
        boolean concreteContextCue = !extractStructuredTokens(normalized).isEmpty()
                || RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || containsAny(lower, "当前表", "这张表", "该表", "这个项目");
        // isPureCapabilityQuestion counts a direct-task match as delivery, so whenever
        // directTaskRequest is true this branch returns null. The pure-question exemption
        // therefore only rescues goals whose sole blocker is an artifact constraint phrase such as
        // "where 条件".
        if ((directTaskRequest || artifactConstraintCue) && !pureCapabilityQuestion) {
            return null;
        }
        // A concrete table token, a relative time phrase or a reference to the current table,
        // combined with a task request, also goes to the agent.
        if (concreteContextCue && directTaskRequest) {
            return null;
        }
        // Tool-call or fetch requests are left to the agent unless a skill list was asked for.
        if (!skillListCue && containsAny(lower,
                "调用", "webfetch", "websearch", "fileops", "http://", "https://", "抓取", "fetch")) {
            return null;
        }
        if (skillListCue) {
            return FastRouteDecision.meta(FastRouteKind.SKILL_LIST, "skill_list_prompt");
        }
        if (usageCue) {
            return FastRouteDecision.meta(FastRouteKind.USAGE_GUIDE, "usage_guide_prompt");
        }
        return FastRouteDecision.meta(FastRouteKind.CAPABILITY_OVERVIEW, "capability_overview_prompt");
    }

    private FastRouteDecision resolveLightweightChatRoute(String normalized, String lower, AgentContext context) {
        if (!isLightweightChatCandidate(normalized, lower, context)) {
            return null;
        }
        // All screening lives in isLightweightChatCandidate; a passing goal always gets the same
        // reason string.
        return FastRouteDecision.lightweightChat("lightweight_concept_explanation_prompt");
    }

    // ── Explicit SQL route ──

    private FastRouteDecision resolveExplicitSqlRoute(String normalized, String lower) {
        // Composite requests are not executed directly.
        if (containsCompositeUnsupportedCue(lower)) {
            return null;
        }
        // Three gates must all pass: non-blank SQL text extracted from the goal, an explicit
        // read-only execution intent, and a risk tier of R0_READONLY. Any other tier leaves the
        // goal to the agent. The extracted SQL is passed unchanged as the executeQuery argument.
        String explicitSql = ExplicitSqlExecutionDetector.extractExplicitSql(normalized);
        if (explicitSql == null || explicitSql.isBlank()) {
            return null;
        }
        // Only fast-route SQL that comes with an explicit read-only execution intent.
        if (!ExplicitSqlExecutionDetector.hasExplicitReadOnlyExecutionIntent(normalized)) {
            return null;
        }
        ActionRiskClassifier.RiskTier risk = ActionRiskClassifier.classifySql(explicitSql);
        if (risk != ActionRiskClassifier.RiskTier.R0_READONLY) {
            return null;
        }
        return FastRouteDecision.directSkill(
                "executeQuery",
                Map.of("sql", explicitSql),
                "explicit_read_only_sql");
    }

    // ── Schema route ──

    private FastRouteDecision resolveSchemaRoute(String normalized, String lower, AgentContext context) {
        // Entry gate: a table-structure word (Chinese or English), or any column or field word.
        if (!containsAny(lower, "表结构", "表的结构", "结构信息", "schema",
                "table structure", "字段", "field", "fields", "column", "columns")) {
            return null;
        }
        // A structure comparison is let through even though the compare word also appears in the
        // analysis list below; any other analysis, metric or detection word sends the goal to the
        // agent.
        boolean isStructureComparison = containsAny(lower, "对比")
                && containsAny(lower, "表结构", "schema", "字段", "field", "column");
        if (!isStructureComparison && containsAny(lower,
                "分析", "诊断", "对比", "计算", "统计", "趋势", "检测", "异常",
                "预测", "预报", "排名", "top", "roi", "ctr", "cvr", "基准", "贡献",
                "归因", "benchmark", "correlat", "funnel", "cohort", "evidence",
                "forecast", "anomaly", "detect", "computeevidence", "prepareevidence")) {
            return null;
        }
        // Names that the goal marks as columns (e.g. "id, name fields") are removed from the table
        // candidates. If that would leave nothing, the unfiltered set is kept.
        Set<String> tokens = extractLikelyTableNames(normalized, lower);
        Set<String> filteredTokens = filterSchemaTableCandidates(tokens, normalized);
        if (!filteredTokens.isEmpty()) {
            tokens = filteredTokens;
        }
        // With no named table, the goal may point at the session's active table through a phrase
        // such as "this table"; the active table name is lowercased to match the other candidates.
        if (tokens.isEmpty()) {
            String activeTable = resolveActiveTableReference(lower, context);
            if (activeTable == null) {
                return null;
            }
            tokens = Set.of(activeTable.toLowerCase(Locale.ROOT));
        }
        // Every candidate goes into one comma-joined "tables" argument, in order of appearance.
        // The multi-table reason is only recorded when there are two or more names and a
        // multi-table cue. Example: "schema of raw_orders and user_logs" gives
        // tables="raw_orders,user_logs" and reason multi_table_schema_request.
        List<String> names = new ArrayList<>(tokens);
        return FastRouteDecision.directSkill(
                "getMultiTableSchema",
                Map.of("tables", String.join(",", names)),
                names.size() >= 2 && hasMultiTableCue(normalized, lower)
                        ? "multi_table_schema_request"
                        : "single_table_schema_request");
    }

    // ── Preview route ──

    private FastRouteDecision resolvePreviewRoute(String normalized, String lower, AgentContext context) {
        // Partition cues belong to resolvePartitionsRoute; skip here
        if (containsAny(lower, "分区", "partitions", "partition")) {
            return null;
        }
        // Preview cues are explicit sample or preview phrases, "first few rows/records", or a
        // numeric limit phrase.
        boolean explicitPreviewCue = containsAny(lower,
                "数据样例", "样例数据", "示例数据", "数据样本", "样本数据", "预览数据", "预览一下",
                "preview data", "preview rows", "sample data", "sample rows",
                "show sample", "show preview", "preview table")
                || lower.contains("前几条") || lower.contains("前几行")
                || PREVIEW_LIMIT_PATTERN.matcher(normalized).find();
        if (!explicitPreviewCue) {
            return null;
        }
        // Ranking/superlative cues indicate aggregation intent rather than a plain preview
        boolean rankOrSuperlative = containsAny(lower,
                "最高", "最低", "最多", "最少", "最大", "最小",
                "排名", "排序", "top", "排名前", "排行");
        if (rankOrSuperlative) {
            return null;
        }
        // Time filters and SQL or analysis vocabulary mean the user wants more than SELECT *, so
        // the preview shortcut declines.
        if (RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || containsAny(lower, "where", "group by", "order by", "join", "cte",
                        "条件", "过滤", "筛选", "聚合", "分组", "排序",
                        "统计", "分析", "分布", "趋势", "异常", "归因", "结论")) {
            return null;
        }
        // The first table by position in the goal wins, falling back to the active table. Example:
        // "preview rows of raw_orders" gives "SELECT * FROM raw_orders LIMIT 10".
        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }
        int limit = extractPreviewLimit(normalized);
        String sql = "SELECT * FROM " + tableName + " LIMIT " + limit;
        return FastRouteDecision.directSkill(
                "executeQuery", Map.of("sql", sql), "table_preview_request");
    }

    // ── Partitions route ──

    private FastRouteDecision resolvePartitionsRoute(String normalized, String lower, AgentContext context) {
        // Only partition requests without analysis, advice or design words reach the partition
        // skill.
        if (!containsAny(lower, "分区", "partitions", "partition")) {
            return null;
        }
        if (containsAny(lower,
                "分析", "诊断", "对比", "计算", "统计", "趋势", "排名", "top", "roi", "ctr", "cvr", "归因",
                "效率", "优化", "建议", "方案", "设计")) {
            return null;
        }
        // Size and row-count questions about a partitioned table are left for
        // resolveStatisticsRoute, which runs next.
        if (containsAny(lower, "统计信息", "行数", "表大小", "表的大小",
                "数据大小", "数据量大小", "记录数", "总条数", "数据量",
                "多少条数据", "多少条记录", "多少行", "总行数", "有多少条数据",
                "有多少条记录", "stats", "statistics", "row count",
                "how many rows", "how many records", "table stats",
                "record count", "table size")) {
            return null;
        }
        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }
        Integer limit = extractPartitionLimit(normalized, lower);
        // A count-only cue takes precedence over a numeric limit; args stay in insertion order:
        // table, then mode or limit. Example: "raw_orders 前20个分区" gives {table=raw_orders,
        // limit="20"}.
        boolean countOnly = containsAny(lower,
                "多少分区", "多少个分区", "分区数量", "有多少分区",
                "how many partitions", "partition count");
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("table", tableName);
        if (countOnly) {
            args.put("mode", "countOnly");
        } else if (limit != null) {
            args.put("limit", String.valueOf(limit));
        }
        return FastRouteDecision.directSkill(
                "getTablePartitions", args, "table_partitions_request");
    }

    /**
     * Takes the first "N 个" (N items) in the goal and clamps it to 1..1000. Digits too long for an
     * int throw NumberFormatException, and the method then returns null, meaning no limit.
     */
    private Integer extractPartitionLimit(String normalized, String lower) {
        Pattern limitPattern = Pattern.compile("(?:前)?(\\d+)\\s*个");
        Matcher matcher = limitPattern.matcher(normalized);
        if (matcher.find()) {
            try {
                int limit = Integer.parseInt(matcher.group(1));
                return Math.min(Math.max(1, limit), 1000);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    // ── Statistics route ──

    private FastRouteDecision resolveStatisticsRoute(String normalized, String lower, AgentContext context) {
        // Comparisons, superlatives, time ranges, rankings, grouping or three enumerated items all
        // mean real analysis, so no statistics shortcut is taken.
        if (hasComplexAnalysisCue(normalized, lower)) {
            return null;
        }
        if (!containsAny(lower, "统计信息", "表大小", "表的大小", "数据大小", "数据量大小",
                "stats", "statistics", "table stats", "table size")) {
            // Also handle "记录数"/"总条数"/"数据量" queries → direct COUNT(*) query
            boolean hasRowCountCue = containsRowCountCue(lower);
            // Without a statistics word, only a row-count cue keeps this route alive.
            if (!hasRowCountCue) {
                return null;
            }
            // "计算/查询/统计/count" cues ask for an actual count query; otherwise fall through to
            // the table statistics summary.
            if (containsAny(lower, "计算", "查询", "统计", "count")) {
                String tableName = resolveSingleTableName(normalized, lower, context);
                if (tableName != null) {
                    String sql = "SELECT COUNT(*) AS total_rows FROM " + tableName;
                    return FastRouteDecision.directSkill(
                            "executeQuery", Map.of("sql", sql), "row_count_query_request");
                }
            }
        }
        // Reached for statistics words, or for row-count cues without a count verb or without a
        // resolvable table; in the last case the table still resolves to null and the route
        // declines.
        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }
        return FastRouteDecision.directSkill(
                "getTableStatistics", Map.of("table", tableName), "table_statistics_request");
    }

    /**
     * Any single cue group marks the goal as complex. The checks are ordered from cheap substring
     * tests to regex matches.
     */
    private boolean hasComplexAnalysisCue(String normalized, String lower) {
        // Comparison / multiple tables
        if (containsAny(lower, "对比", "比较", "compare", "vs ", " vs.", " versus ",
                "三个", "多个", "几个", "各个表", "三张表", "多张表")) {
            return true;
        }
        // Superlative / boundary queries
        if (containsAny(lower, "最早", "最晚", "最新", "最旧", "最近",
                "earliest", "latest", "oldest", "newest", "min(", "max(",
                "min ", "max ", "最小值", "最大值")) {
            return true;
        }
        // Relative time cue
        if (RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || normalized.matches(".*\\b(19|20)\\d{2}\\s*年.*")
                || containsAny(lower, "上个月", "上周", "去年", "今年")) {
            return true;
        }
        // Ranking / top-N / grouping / trends / proportion
        if (containsAny(lower, "top ", "top10", "top 10", "前 10", "前10", "前几",
                "排名", "趋势", "分布", "占比", "分组", "group by", "rank",
                "增长", "环比", "同比", "growth", "trend",
                "各 ", "每个", "按 ", "分别", "最多", "最少",
                "出现的", "出现次数",
                "按日期", "按月", "按月份", "按年", "按季度", "按周",
                "by date", "by month", "by year", "by quarter", "by week")) {
            return true;
        }
        // The Chinese "first N days/months…" and "top N items" forms, written with digits, also
        // count as ranking or time-window requests.
        if (normalized.matches(".*\\b前\\s*\\d+\\s*[天日月周年].*")) {
            return true;
        }
        if (normalized.matches(".*\\b前\\s*\\d+\\s*[个张条名位].*")) {
            return true;
        }
        if (lower.matches(".*\\btop\\s*\\d+\\b.*")) {
            return true;
        }
        // Multi-dimension requests (3+ dimensions = complex)
        String[] parts = normalized.split("、");
        return parts.length >= 3;
    }

    /**
     * True for explicit row or record count phrases in either language.
     */
    private boolean containsRowCountCue(String lower) {
        if (containsAny(lower, "记录数", "总条数", "数据量", "多少条数据", "多少条记录",
                "有多少条数据", "有多少条记录",
                "row count", "how many rows", "how many records", "record count")) {
            return true;
        }
        for (String kw : new String[]{"行数", "多少行", "总行数"}) {
            int idx = lower.indexOf(kw);
            if (idx >= 0) {
                // The Chinese for "row count" followed by the character for "data" forms "row
                // data", not a count, so that hit is skipped and the remaining keywords are still
                // tried. indexOf only looks at the first occurrence of each keyword.
                if ("行数".equals(kw) && idx + 2 < lower.length() && lower.charAt(idx + 2) == '据') continue;
                return true;
            }
        }
        return false;
    }

    // ── Simple column aggregate route ──

    private FastRouteDecision resolveSimpleColumnAggregateRoute(String normalized, String lower, AgentContext context) {
        // Exactly one aggregate kind must be named; see resolveSimpleAggregationKind.
        SimpleAggregationKind aggregationKind = resolveSimpleAggregationKind(lower);
        if (aggregationKind == null) {
            return null;
        }
        if (RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || containsAny(lower, "where", "group by", "order by", "join",
                        "having", "union", "cte", "条件", "过滤", "筛选", "聚合", "分组", "排序",
                        "分布", "趋势", "占比", "top", "各", "每个", "分别")) {
            return null;
        }
        // Both a table and a column distinct from it are needed. Example: "sum of amount in
        // raw_orders" resolves table raw_orders and column amount, giving "SELECT SUM(amount) AS
        // sum_amount FROM raw_orders".
        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }
        String columnName = resolveSingleColumnName(normalized, tableName);
        if (columnName == null) {
            return null;
        }
        return FastRouteDecision.directSkill(
                "executeQuery",
                Map.of("sql", buildSimpleColumnAggregateSql(tableName, columnName, aggregationKind)),
                "simple_column_aggregate_request");
    }

    // ── Projects / tables route ──

    private FastRouteDecision resolveProjectsOrTablesRoute(String normalized, String lower, AgentContext context) {
        // Asking which project is current is answered with the project list, the same as asking to
        // list projects.
        boolean currentProjectCue = containsAny(lower,
                "默认正在分析哪个项目", "默认正在分析哪个", "默认分析哪个项目",
                "默认分析哪个", "当前正在分析哪个项目", "当前分析哪个项目",
                "当前项目是哪个", "current project", "active project");
        boolean listProjectsCue = containsAny(lower,
                "哪些项目", "当前连了哪些项目", "当前连接了哪些项目",
                "可用的项目", "所有可用的项目", "列出所有项目",
                "项目列表", "列出当前连接的", "列出当前连的",
                "列出已连接的", "列出连接的", "列出所有连接")
                || LIST_PROJECTS_CUE_PATTERN.matcher(normalized).find();
        boolean listTablesCue = containsAny(lower,
                "哪些表", "可查的表", "可用的表", "所有表", "所有可用的表",
                "列出表", "列出所有表", "列出可用的表", "列出当前项目的表",
                "list tables", "what tables can i query", "available tables")
                || LIST_TABLES_CUE_PATTERN.matcher(normalized).find();

        // Project cues are checked before table cues, so a goal mentioning both gets the project
        // list.
        if (listProjectsCue || currentProjectCue) {
            return FastRouteDecision.meta(FastRouteKind.PROJECT_LIST, "list_projects_request");
        }
        if (!listTablesCue) {
            return null;
        }
        // Query-with-conditions cues — bail fast for superlative / ranking / distribution
        if (containsAny(lower, "最高", "最低", "最多", "最少", "最大", "最小",
                "排名", "排序", "top", "排名前", "排行",
                "分析", "统计", "分布", "趋势", "异常", "归因",
                "占用", "占比", "对比", "变化")) {
            return null;
        }
        // Requests for table contents are not table listings
        if (containsTableContentQueryIntent(lower)) {
            return null;
        }
        // A resolved project yields listTables with connectionId and project added only when
        // non-blank. An ambiguous scope yields the project list. Unresolved scope declines.
        ProjectResolution resolution = resolveProjectForTables(normalized, lower, context);
        if (resolution.kind == ProjectResolutionKind.RESOLVED) {
            Map<String, Object> args = new LinkedHashMap<>();
            if (resolution.connectionId != null && !resolution.connectionId.isBlank()) {
                args.put("connectionId", resolution.connectionId);
            }
            if (resolution.project != null && !resolution.project.isBlank()) {
                args.put("project", resolution.project);
            }
            return FastRouteDecision.directSkill(
                    "listTables",
                    args,
                    resolution.reason);
        }
        if (resolution.kind == ProjectResolutionKind.DOWNGRADE_TO_LIST_PROJECTS) {
            return FastRouteDecision.meta(FastRouteKind.PROJECT_LIST, resolution.reason);
        }
        return null;
    }

    // ── Snippet execution route ──

    private FastRouteDecision resolveSnippetExecutionRoute(String normalized, String lower) {
        // A search intent blocks execution, so "search snippet x" is never run directly.
        if (SNIPPET_SEARCH_INTENT_PATTERN.matcher(normalized).find()) {
            return null;
        }
        Matcher matcher = EXPLICIT_SNIPPET_PATTERN.matcher(normalized);
        if (!matcher.find()) {
            return null;
        }
        // The first snippet-like id in the goal is used. Because the id class includes CJK
        // characters, text right after the cue can become part of the id.
        String snippetId = matcher.group(1);
        if (snippetId == null || snippetId.isBlank()) {
            return null;
        }
        return FastRouteDecision.directSkill(
                "executeSqlSnippet", Map.of("snippetId", snippetId), "explicit_snippet_execution_request");
    }

    // ── SQL knowledge search route ──

    private FastRouteDecision resolveSqlKnowledgeSearchRoute(String normalized, String lower) {
        // The route applies on either a snippet or template keyword or a search-verb-plus-snippet
        // phrase.
        boolean searchCue = containsAny(lower,
                "sql 片段", "sql片段",
                "sql 模板", "sql模板",
                "sql knowledge",
                "snippet",
                "example sql", "sql examples");
        boolean isSearchIntent = SNIPPET_SEARCH_INTENT_PATTERN.matcher(normalized).find();
        if (!searchCue && !isSearchIntent) {
            return null;
        }

        // Try exact name lookup first
        if (isSearchIntent) {
            Matcher nameMatcher = EXPLICIT_SNIPPET_PATTERN.matcher(normalized);
            if (nameMatcher.find()) {
                String snippetName = nameMatcher.group(1);
                if (snippetName != null && !snippetName.isBlank()) {
                    return FastRouteDecision.directSkill(
                            "searchSqlKnowledge",
                            Map.of("query", snippetName.trim()),
                            "search_intent_with_exact_name");
                }
            }
        }

        // Example: "search sql examples for retention, top 3" gives query "retention" and topK
        // "3".
        int topK = extractRequestedTopK(normalized, 5);
        String query = extractSqlKnowledgeSearchQuery(normalized);
        // A blank extraction falls back to the whole trimmed goal as the query.
        if (query.isBlank()) query = normalized;

        Map<String, Object> args = new LinkedHashMap<>();
        args.put("query", query);
        // topK is added only when it differs from 5, so asking for exactly 5 yields the same args
        // as asking for no count.
        if (topK != 5) {
            args.put("topK", String.valueOf(topK));
        }
        return FastRouteDecision.directSkill("searchSqlKnowledge", args, "sql_knowledge_search_request");
    }

    // ── Explicit skill route ──

    private FastRouteDecision resolveExplicitSkillRoute(String normalized, String lower) {
        // Only names in PREFERRED_SKILL_ORDER, matched case-sensitively, are accepted. The skill
        // is called with empty args.
        Matcher matcher = EXPLICIT_SKILL_REQUEST_PATTERN.matcher(normalized);
        if (!matcher.find()) {
            return null;
        }
        String skillName = matcher.group(1);
        if (skillName == null || skillName.isBlank()) {
            return null;
        }
        if (!PREFERRED_SKILL_ORDER.contains(skillName)) {
            return null;
        }
        return FastRouteDecision.directSkill(skillName, Collections.emptyMap(), "explicit_skill_request");
    }

    // ── Private helpers: SQL knowledge search extraction ──

    private int extractRequestedTopK(String prompt, int defaultValue) {
        if (prompt == null || prompt.isBlank()) return defaultValue;
        Matcher matcher = SNIPPET_SEARCH_TOP_K_PATTERN.matcher(prompt);
        if (!matcher.find()) return defaultValue;
        try {
            return Math.max(1, Math.min(Integer.parseInt(matcher.group(1)), 10));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Works only on the first clause, cut at the first comma, full stop or semicolon (ASCII or
     * full-width). It then strips a leading search verb and a leading "SQL snippet" label.
     */
    private String extractSqlKnowledgeSearchQuery(String normalized) {
        if (normalized == null || normalized.isBlank()) return "";
        String candidate = normalized.split("[，,。；;]", 2)[0];
        candidate = candidate.replaceFirst(
                "^(?i)(搜索一下|搜索|查找|帮我找|找一下|search\\s+for|search)\\s*", "");
        candidate = candidate.replaceFirst(
                "^(?i)(?:执行\\s*)?(?:SQL\\s*片段|sql\\s*片段)\\s*[:：#]?\\s*", "");
        candidate = candidate.trim();

        // A quoted phrase inside that clause wins over everything else.
        Matcher quotedMatcher = QUOTED_QUERY_PATTERN.matcher(candidate);
        if (quotedMatcher.find()) {
            return quotedMatcher.group(1).trim();
        }

        // Strips an English "sql examples for" prefix and a trailing snippet or template label. If
        // nothing remains, the clause is returned as it was before stripping.
        String stripped = candidate
                .replaceFirst("(?i)^sql\\s*(?:snippet(?:s)?|examples?)\\s+for\\s+", "")
                .replaceFirst("(?i)\\s*(?:相关的?\\s*)?(?:sql\\s*(?:片段|模板|knowledge|examples?)|snippet(?:s)?|example\\s+sql)\\s*$", "")
                .trim();
        return stripped.isBlank() ? candidate : stripped;
    }

    // ── Private helpers: composite / unsupported cues ──

    private boolean containsCompositeUnsupportedCue(String lower) {
        // && binds tighter than ||, so this reads as: one of the listed phrases, or (a snippet or
        // template word and a "then execute" word).
        boolean searchThenExecuteCue = containsAny(lower,
                "最合适的一条", "最合适的一個",
                "找一个 sql 模板并执行", "找一个sql模板并执行")
                || containsAny(lower, "片段", "模板", "snippet")
                && containsAny(lower, "并执行", "然后执行");
        boolean schemaThenSqlCue = containsAny(lower,
                "并写 sql", "并写sql", "并生成 sql", "并生成sql",
                "再写 sql", "再生成 sql");
        boolean followUpAnalysisCue = containsAny(lower,
                "并给出分析", "并分析", "并给结论", "并提供建议",
                "然后分析", "然后给出结论");
        boolean visualizationCue = containsAny(lower,
                "并生成图表", "并生成可视化", "并可视化", "然后生成图表",
                "并画图", "并绘制", "并展示图表",
                "然后可视化", "生成对应的可视化", "生成对应的图表",
                "并展示为图表", "并做个图表", "并做图表", "并创建图表");
        boolean reportCue = containsAny(lower,
                "并保存报告", "并生成报告", "并保存为报告",
                "然后保存报告", "并导出报告", "并输出报告", "并写报告",
                "并生成一份报告");
        // Chained query verbs (query again, then group, then count…) mark a request with more than
        // one step.
        boolean multiQueryCue = containsAny(lower,
                "再查询", "然后再查询", "然后再查",
                "并进一步查询",
                "并按", "并分组", "并汇总",
                "然后按", "然后再按", "然后再统计", "然后再分析", "然后统计",
                "然后查询", "然后查看", "然后执行", "然后列出", "然后获取", "然后分析",
                "接着统计", "接着查询", "接着分析", "接着查看",
                "之后统计", "之后查询", "之后分析", "之后查看");
        boolean searchAndExecuteCue = containsAny(lower,
                "搜索片段并执行", "查找片段并执行", "找片段并执行",
                "搜索sql并执行", "查找sql并执行", "找sql并执行");
        return searchThenExecuteCue || schemaThenSqlCue
                || followUpAnalysisCue || visualizationCue
                || reportCue || multiQueryCue
                || searchAndExecuteCue;
    }

    /**
     * Keywords for isLongAnalyticalQuery; matching is by substring on the lowercased goal.
     */
    private static final String[] ANALYTICAL_INTENT_KEYWORDS = {
            "分析", "诊断", "对比", "计算", "统计", "趋势", "排名",
            "归因", "优化", "建议", "方案", "设计", "效率", "异常",
            "分布", "占比", "correlat", "benchmark", "funnel",
            "cohort", "evidence", "roi", "ctr", "cvr", "cpa", "arpu",
            "analyze", "analyse", "diagnose", "compare", "trend", "optimize"
    };

    /**
     * Needs at least 80 characters and two different keywords; a keyword repeated several times
     * still counts once.
     */
    private boolean isLongAnalyticalQuery(String normalized, String lower) {
        if (normalized.length() < 80) return false;
        int hits = 0;
        for (String kw : ANALYTICAL_INTENT_KEYWORDS) {
            if (lower.contains(kw)) hits++;
        }
        return hits >= 2;
    }

    /**
     * Explicit requests to only produce SQL are left to the agent instead of running a canned
     * query.
     */
    private boolean containsSqlGenerationCue(String lower) {
        return containsAny(lower,
                "只给 sql", "只给sql", "只生成 sql", "只生成sql",
                "写 sql", "生成 sql",
                "build sql", "generate sql", "sql 建议", "sql建议");
    }

    // ── Private helpers: lightweight chat classification ──

    private boolean isLightweightChatCandidate(String normalized, String lower, AgentContext context) {
        // A greeting, including "test" or "ping", only qualifies when the goal is at most 20
        // characters. Longer greetings must pass the definition checks below like any other goal.
        boolean simpleGreeting = containsAny(lower,
                "你好", "您好",
                "早上好", "下午好", "晚上好", "good morning",
                "good afternoon", "good evening",
                "测试")
                || ENGLISH_GREETING_WORD_PATTERN.matcher(lower).find();
        // A greeting only counts when the goal is 20 characters or shorter.
        if (simpleGreeting && normalized.length() <= 20) {
            return true;
        }
        // After a greeting, only definition or explanation questions can be light chat; each later
        // check can still veto.
        boolean definitionCue = containsAny(lower,
                "解释", "说明", "是什么", "什么是",
                "含义", "区别", "计算方法", "怎么算",
                "怎么用", "用法", "what is", "what's",
                "difference between", "what does", "how to use");
        if (!definitionCue) {
            return false;
        }
        // With domains selected, a business-metric definition question is left to the domain-aware
        // agent, unless it is really about a SQL concept.
        if (hasSelectedDomains(context) && isBusinessMetricQuestion(normalized, lower)) {
            return false;
        }
        if (DIRECT_TASK_REQUEST_PATTERN.matcher(normalized).find()) {
            return false;
        }
        if (containsCompositeUnsupportedCue(lower)
                || containsSqlGenerationCue(lower)) {
            return false;
        }
        if (RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()) {
            return false;
        }
        // Underscore tokens usually name tables or columns; only tokens from
        // SQL_CONCEPT_STRUCTURED_TOKENS (e.g. "count_distinct") are allowed here.
        if (hasNonConceptStructuredTokens(normalized)) {
            return false;
        }
        if (containsAny(lower,
                "跑一下", "算一下", "查一下",
                "返回数据", "看一下数据", "这个结果", "上面的结果",
                "刚才的结果", "那个结果", "导出", "export",
                "生成报告", "保存", "优化", "改写", "重写", "修复")) {
            return false;
        }
        // Mentions of tables, SQL, charts, reports, projects, files or the web disqualify the goal
        // unless it is a short, pure concept question. Example: "what is partition by in sql"
        // contains "sql" but passes isPureConceptQuery, so it stays light chat.
        if (containsAny(lower,
                "表结构", "schema", "字段", "column", "columns",
                "统计信息", "table stats", "row count",
                "行数", "大小", "sql", "查询",
                "执行", "运行", "show ", "select ", "desc ",
                "explain ", "图表", "chart", "可视化",
                "报告", "report", "项目", "project",
                "当前表", "这张表", "该表",
                "搜索", "search", "抓取", "fetch",
                "读取", "read", "写入", "write",
                "文件", "file", "目录", "directory",
                "网页", "url", "http")) {
            return Boolean.TRUE.equals(isPureConceptQuery(normalized, lower));
        }
        return true;
    }

    /**
     * At most 50 characters, one strict definition form, and no action verb such as show, list,
     * generate or execute.
     */
    private boolean isPureConceptQuery(String normalized, String lower) {
        if (normalized.length() > 50) {
            return false;
        }
        boolean hasStrictDefinitionForm = containsAny(lower,
                "是什么", "什么是", "什么意思", "怎么用",
                "怎么理解", "的含义", "的区别",
                "的用法", "的概念", "what is", "what does",
                "how to use", "difference between");
        if (!hasStrictDefinitionForm) {
            return false;
        }
        return !containsAny(lower,
                "帮我", "查看", "列出", "看看", "获取",
                "生成", "执行", "返回", "导出", "保存",
                "预览", "对比", "搜索", "search", "抓取",
                "fetch", "读取", "read", "查找", "find");
    }

    /**
     * The normalized argument is not read; the decision uses only the lowercased text.
     */
    private static boolean isBusinessMetricQuestion(String normalized, String lower) {
        return containsBusinessMetricTerm(lower) && !isPureSqlConceptTerm(lower);
    }

    private static boolean containsBusinessMetricTerm(String lower) {
        // Only the last term needs both "怎么算" (how to calculate) and a finance word, because &&
        // binds tighter than ||.
        return lower.contains("gmv") || lower.contains("roi") || lower.contains("arpu")
                || lower.contains("ctr") || lower.contains("cvr") || lower.contains("cpa")
                || lower.contains("cpc") || lower.contains("roas") || lower.contains("ltv")
                || lower.contains("转化率") || lower.contains("留存率") || lower.contains("复购率")
                || lower.contains("客单价") || lower.contains("获客成本") || lower.contains("活跃用户")
                || lower.contains("日活") || lower.contains("月活") || lower.contains("口径")
                || lower.contains("指标定义") || lower.contains("计算口径") || lower.contains("业务指标")
                || lower.contains("核心指标")
                || lower.contains("怎么算") && (lower.contains("毛利") || lower.contains("利润") || lower.contains("收入") || lower.contains("成本") || lower.contains("增长率"));
    }

    private static boolean isPureSqlConceptTerm(String lower) {
        return lower.contains("count_distinct") || lower.contains("count distinct")
                || lower.contains("窗口函数") || lower.contains("window function")
                || lower.contains("lateral view") || lower.contains("mapjoin")
                || lower.contains("group by") || lower.contains("order by")
                || lower.contains("partition by") || lower.contains("having")
                || lower.contains("cte") || lower.contains("with 子句")
                || lower.contains("left join") || lower.contains("inner join")
                || lower.contains("full join") || lower.contains("cross join")
                || lower.contains("union all") || lower.contains("子查询");
    }

    // ── Private helpers: resolve single table / column ──

    private String resolveSingleTableName(String normalized, String lower, AgentContext context) {
        // Candidates are ordered by position in the goal, so the table mentioned first wins; the
        // active table is used only when nothing is named.
        Set<String> tokens = extractLikelyTableNames(normalized, lower);
        if (!tokens.isEmpty()) {
            return tokens.iterator().next();
        }
        return resolveActiveTableReference(lower, context);
    }

    private String resolveSingleColumnName(String normalized, String tableName) {
        // Candidates from three sources go into an insertion-ordered set, and the first one wins.
        // Suffix-marked columns therefore beat table-scoped ones, which beat preposition forms.
        Set<String> candidates = new LinkedHashSet<>();
        Matcher suffixMatcher = COLUMN_WITH_SUFFIX_PATTERN.matcher(normalized);
        while (suffixMatcher.find()) {
            addColumnCandidate(candidates, suffixMatcher.group(1), tableName);
        }
        if (tableName == null || tableName.isBlank()) {
            return candidates.isEmpty() ? null : candidates.iterator().next();
        }
        // Pattern.quote makes the dots in a qualified table name literal. The identifier right
        // after the table name, optionally after a table word or "的", is taken as the column.
        Pattern tableScopedPattern = Pattern.compile(
                "(?i)" + Pattern.quote(tableName) + "\\s*(?:表|table)?(?:的)?\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:列|字段|column|field)?");
        Matcher tableScopedMatcher = tableScopedPattern.matcher(normalized);
        while (tableScopedMatcher.find()) {
            addColumnCandidate(candidates, tableScopedMatcher.group(1), tableName);
        }
        // Matches "<column> from/in/of <table>". In "sum of amount in raw_orders" it captures
        // "amount", because "sum of" is not followed by the table name.
        Pattern prepositionPattern = Pattern.compile(
                "(?i)\\b([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:列|字段|column|field)?\\s+(?:from|in|of)\\s+"
                        + Pattern.quote(tableName) + "(?:\\s+table)?\\b");
        Matcher prepositionMatcher = prepositionPattern.matcher(normalized);
        while (prepositionMatcher.find()) {
            addColumnCandidate(candidates, prepositionMatcher.group(1), tableName);
        }
        return candidates.isEmpty() ? null : candidates.iterator().next();
    }

    private String buildSimpleColumnAggregateSql(String tableName, String columnName,
                                                 SimpleAggregationKind aggregationKind) {
        // The alias is the lowercase function name plus the column. The switch covers all five
        // kinds, so it is exhaustive.
        return switch (aggregationKind) {
            case SUM -> "SELECT SUM(" + columnName + ") AS sum_" + columnName
                    + " FROM " + tableName;
            case AVG -> "SELECT AVG(" + columnName + ") AS avg_" + columnName
                    + " FROM " + tableName;
            case MAX -> "SELECT MAX(" + columnName + ") AS max_" + columnName
                    + " FROM " + tableName;
            case MIN -> "SELECT MIN(" + columnName + ") AS min_" + columnName
                    + " FROM " + tableName;
            case COUNT_DISTINCT -> "SELECT COUNT(DISTINCT " + columnName + ") AS distinct_count_"
                    + columnName + " FROM " + tableName;
        };
    }

    // ── Private helpers: table name extraction ──

    private Set<String> filterSchemaTableCandidates(Set<String> tokens, String normalized) {
        if (tokens == null || tokens.isEmpty()) {
            return Collections.emptySet();
        }
        // With no column references the token set is returned as a copy; the removal is undone
        // when it would empty the set.
        Set<String> columnReferences = extractSchemaColumnReferenceNames(normalized);
        if (columnReferences.isEmpty()) {
            return new LinkedHashSet<>(tokens);
        }
        Set<String> filtered = new LinkedHashSet<>(tokens);
        filtered.removeAll(columnReferences);
        return filtered.isEmpty() ? new LinkedHashSet<>(tokens) : filtered;
    }

    private Set<String> extractSchemaColumnReferenceNames(String normalized) {
        Set<String> columns = new LinkedHashSet<>();
        // Collects every column-like name from list-with-suffix, English list-after-cue and
        // single-suffix forms. A null table name disables self-exclusion.
        Matcher listWithSuffixMatcher = COLUMN_LIST_WITH_SUFFIX_PATTERN.matcher(normalized);
        while (listWithSuffixMatcher.find()) {
            collectDelimitedIdentifiers(columns, listWithSuffixMatcher.group(1), null);
        }
        Matcher englishListMatcher = COLUMN_LIST_AFTER_EN_CUE_PATTERN.matcher(normalized);
        while (englishListMatcher.find()) {
            collectDelimitedIdentifiers(columns, englishListMatcher.group(1), null);
        }
        Matcher suffixMatcher = COLUMN_WITH_SUFFIX_PATTERN.matcher(normalized);
        while (suffixMatcher.find()) {
            addColumnCandidate(columns, suffixMatcher.group(1), null);
        }
        return columns;
    }

    private String resolveActiveTableReference(String lower, AgentContext context) {
        // The active table is used only when the goal points at it explicitly and the context
        // holds a non-blank name; it is returned as stored.
        if (!containsAny(lower, "当前表", "这张表", "该表", "this table")) {
            return null;
        }
        if (context == null || context.getActiveTable() == null || context.getActiveTable().isBlank()) {
            return null;
        }
        return context.getActiveTable();
    }

    private boolean hasMultiTableCue(String normalized, String lower) {
        // Matching is by substring, so "and" and the Chinese conjunctions count wherever they
        // appear in the text.
        return containsAny(lower, "两张表", "多张表", "对比", "compare", "and", "和", "与", "及", "以及")
                || normalized.contains("、")
                || normalized.contains(",");
    }

    // ── Private helpers: capability question detection ──

    private boolean isPureCapabilityQuestion(String normalized, String lower) {
        // All three must hold: the goal reads as a question, the assistant is its subject, and it
        // contains no delivery request.
        boolean questionCue = normalized.endsWith("?")
                || normalized.endsWith("？")
                || containsAny(lower, "吗", "么", "什么", "哪些", "怎么", "如何", "是否");
        boolean assistantSubjectCue = containsAny(lower,
                "你能", "你会", "你支持", "你可以", "你是谁", "介绍一下", "怎么用你", "如何使用你");
        boolean deliveryCue = DIRECT_TASK_REQUEST_PATTERN.matcher(normalized).find()
                || containsAny(lower, "给出一条", "给出一个", "直接执行", "立即执行");
        return questionCue && assistantSubjectCue && !deliveryCue;
    }

    // ── Private helpers: structured tokens and identifier extraction ──

    private Set<String> extractStructuredTokens(String text) {
        // Returns lowercased, de-duplicated tokens in order of appearance.
        Set<String> tokens = new LinkedHashSet<>();
        Matcher matcher = STRUCTURED_TOKEN_PATTERN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group().toLowerCase(Locale.ROOT));
        }
        return tokens;
    }

    private boolean hasNonConceptStructuredTokens(String text) {
        Set<String> tokens = extractStructuredTokens(text);
        if (tokens.isEmpty()) return false;
        for (String token : tokens) {
            if (!SQL_CONCEPT_STRUCTURED_TOKENS.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compared against lowercased tokens, so the entries must stay lowercase.
     */
    private static final Set<String> SQL_CONCEPT_STRUCTURED_TOKENS = Set.of(
            "count_distinct", "count_if", "row_number", "dense_rank", "first_value", "last_value",
            "nth_value", "lag_lead", "lateral_view", "full_outer", "cross_join", "semi_join",
            "anti_join", "map_join", "table_valued", "user_defined", "window_function",
            "common_table", "null_safe");

    private Set<String> extractLikelyTableNames(String normalized, String lower) {
        Set<String> names = new LinkedHashSet<>();

        // Qualified table names (project.table, project.db.table)
        Set<String> qualified = extractQualifiedTableNames(normalized);
        names.addAll(qualified);

        collectIdentifiers(names, TABLE_NAME_BEFORE_CJK_TABLE_PATTERN, normalized);
        collectIdentifiers(names, TABLE_NAME_BEFORE_EN_TABLE_PATTERN, normalized);

        // Only scan for general identifiers when the query has table-related or aggregation cues
        if (containsAny(lower, "table", "schema", "column", "columns", "field", "fields",
                "preview", "sample", "rows", "stats", "statistics", "partition", "partitions")
                || resolveSimpleAggregationKind(lower) != null) {
            collectIdentifiers(names, TABLE_NAME_AFTER_EN_TABLE_PATTERN, normalized);
            collectIdentifiers(names, EN_CONTEXTUAL_IDENTIFIER_PATTERN, normalized);
        }

        // Structured tokens with underscores (raw_orders, user_logs) — exclude column-like ones
        Set<String> structuredTokens = extractStructuredTokens(normalized);
        for (String token : structuredTokens) {
            if (!looksLikeColumnName(token)) {
                names.add(token);
            }
        }

        // Example: "schema of sales.raw_orders in sales project" first collects
        // "sales.raw_orders", "sales" and "raw_orders". "sales" is dropped as a project,
        // "raw_orders" as part of the qualified name, leaving only "sales.raw_orders".
        Set<String> projectTokens = extractProjectContextTokens(normalized);
        if (!projectTokens.isEmpty()) {
            names.removeAll(projectTokens);
        }

        // Collapse plain identifiers that are parts of qualified names
        if (!qualified.isEmpty()) {
            Set<String> qualifiedParts = new LinkedHashSet<>();
            for (String q : qualified) {
                for (String part : q.split("\\.")) {
                    qualifiedParts.add(part.toLowerCase(Locale.ROOT));
                }
            }
            names.removeAll(qualifiedParts);
            names.addAll(qualified);
        }
        return orderIdentifiersByAppearance(normalized, names);
    }

    /**
     * Extract qualified table names matching "a.b" or "a.b.c" patterns.
     * Excludes SQL decimals (digits.digits), float literals, and qualified parameter
     * assignments like "set odps.sql.xxx = value".
     */
    private Set<String> extractQualifiedTableNames(String normalized) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = QUALIFIED_TABLE_PATTERN.matcher(normalized);
        while (m.find()) {
            // Skips configuration keys such as "set ab.cd = 1", which would otherwise look like
            // qualified table names.
            if (isSetParameterAssignment(normalized, m.start(), m.end())) {
                continue;
            }
            out.add(m.group().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * Detect SQL parameter assignment patterns like "set odps.sql.type.system.odps2 = true".
     * Returns true if the qualified name is immediately preceded by "set" keyword
     * or immediately followed by " =" (with optional whitespace).
     */
    private static boolean isSetParameterAssignment(String text, int matchStart, int matchEnd) {
        // Check followed by =
        int afterIdx = matchEnd;
        while (afterIdx < text.length() && Character.isWhitespace(text.charAt(afterIdx))) afterIdx++;
        // Whitespace between the name and "=" is skipped, so "ab.cd  = 1" is also treated as an
        // assignment.
        if (afterIdx < text.length() && text.charAt(afterIdx) == '=') {
            return true;
        }
        // Check preceded by "set" keyword (case-insensitive)
        int beforeIdx = matchStart - 1;
        while (beforeIdx >= 0 && Character.isWhitespace(text.charAt(beforeIdx))) beforeIdx--;
        // At least three characters must come before the match for "set" to fit. The
        // letter-or-digit check stops words like "offset" or "reset" from counting.
        if (beforeIdx >= 2) {
            String preceding = text.substring(beforeIdx - 2, beforeIdx + 1);
            if (preceding.equalsIgnoreCase("set")) {
                // Verify "set" is a whole word (preceded by start-of-string or a non-alphanumeric character)
                int setStart = beforeIdx - 2;
                if (setStart == 0 || !Character.isLetterOrDigit(text.charAt(setStart - 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two or three dot-separated segments, each starting with a letter and at least two characters
     * long; "a.b" and "1.5" do not match.
     */
    private static final Pattern QUALIFIED_TABLE_PATTERN = Pattern.compile(
            "\\b[a-zA-Z][a-zA-Z0-9_]{1,}(?:\\.[a-zA-Z][a-zA-Z0-9_]{1,}){1,2}\\b");

    /**
     * An identifier of three or more characters directly followed by the Chinese word for project
     * (alone or with a location suffix) or by "project".
     */
    private static final Pattern PROJECT_CONTEXT_PATTERN = Pattern.compile(
            "([a-zA-Z][a-zA-Z0-9_]{2,})\\s*(?:项目里|项目中|项目下|项目内|项目|project)", Pattern.CASE_INSENSITIVE);

    private Set<String> extractProjectContextTokens(String normalized) {
        Set<String> tokens = new LinkedHashSet<>();
        Matcher m = PROJECT_CONTEXT_PATTERN.matcher(normalized);
        while (m.find()) {
            String candidate = m.group(1);
            if (candidate != null && !candidate.isBlank()) {
                tokens.add(candidate.toLowerCase(Locale.ROOT));
            }
        }
        return tokens;
    }

    private Set<String> orderIdentifiersByAppearance(String text, Set<String> identifiers) {
        // Null becomes an empty set, and sets of size 0 or 1 are copied unchanged.
        if (identifiers == null || identifiers.size() <= 1) {
            return identifiers == null ? Collections.emptySet() : new LinkedHashSet<>(identifiers);
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        List<String> ordered = new ArrayList<>(identifiers);
        // Sorts by first index in the lowercased goal; List.sort is stable, so equal positions
        // keep set order.
        ordered.sort(Comparator.comparingInt(identifier -> lowerText.indexOf(identifier.toLowerCase(Locale.ROOT))));
        return new LinkedHashSet<>(ordered);
    }

    private void collectIdentifiers(Set<String> target, Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group(1);
            // Single-character captures and stopwords such as "the" or "table" are dropped;
            // survivors are stored lowercased.
            if (candidate == null || candidate.isBlank() || candidate.length() <= 1) {
                continue;
            }
            String normalized = candidate.toLowerCase(Locale.ROOT);
            if (IDENTIFIER_STOPWORDS.contains(normalized)) {
                continue;
            }
            target.add(normalized);
        }
    }

    /**
     * Default 10 rows, capped at 100; zero, no cue or an unparsable number yields 10. Example:
     * "limit 500" gives 100.
     */
    private int extractPreviewLimit(String normalized) {
        Matcher matcher = PREVIEW_LIMIT_PATTERN.matcher(normalized);
        if (matcher.find()) {
            try {
                int parsed = Integer.parseInt(matcher.group(1));
                if (parsed <= 0) {
                    return 10;
                }
                return Math.min(parsed, 100);
            } catch (NumberFormatException ignored) {
                return 10;
            }
        }
        return 10;
    }

    // ── Private helpers: aggregation kind resolution ──

    private SimpleAggregationKind resolveSimpleAggregationKind(String lower) {
        // Cues in English (whole words) and Chinese are collected into a set. Two or more kinds
        // make the request ambiguous, so null is returned. Example: "max and min of price" yields
        // null.
        Set<SimpleAggregationKind> matches = new LinkedHashSet<>();
        if (COUNT_DISTINCT_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "去重数", "去重数量", "去重计数")) {
            matches.add(SimpleAggregationKind.COUNT_DISTINCT);
        }
        if (SUM_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "总和", "求和", "合计")) {
            matches.add(SimpleAggregationKind.SUM);
        }
        if (AVG_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "平均值", "平均", "均值")) {
            matches.add(SimpleAggregationKind.AVG);
        }
        if (MAX_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "最大值", "最大")) {
            matches.add(SimpleAggregationKind.MAX);
        }
        if (MIN_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "最小值", "最小")) {
            matches.add(SimpleAggregationKind.MIN);
        }
        return matches.size() == 1 ? matches.iterator().next() : null;
    }

    /**
     * Rejects blanks, column stopwords and, case-insensitively, the table name itself; stores the
     * rest lowercased.
     */
    private void addColumnCandidate(Set<String> target, String candidate, String tableName) {
        if (candidate == null || candidate.isBlank()) {
            return;
        }
        String normalized = candidate.toLowerCase(Locale.ROOT);
        if (COLUMN_IDENTIFIER_STOPWORDS.contains(normalized)) {
            return;
        }
        if (tableName != null && normalized.equals(tableName.toLowerCase(Locale.ROOT))) {
            return;
        }
        target.add(normalized);
    }

    private void collectDelimitedIdentifiers(Set<String> target, String value, String tableName) {
        if (value == null || value.isBlank()) {
            return;
        }
        // Splits on ASCII, full-width and enumeration commas with surrounding spaces, then filters
        // each piece like a single column.
        for (String part : value.split("\\s*[,，、]\\s*")) {
            addColumnCandidate(target, part, tableName);
        }
    }

    // ── Private helpers: common utilities ──

    private boolean containsAny(String text, String... needles) {
        // Plain case-sensitive substring test; callers pass the lowercased goal with lowercase
        // needles.
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsTableContentQueryIntent(String lower) {
        // Phrases asking what a table contains or stores (in Chinese); these need a query, not a
        // listing.
        return containsAny(lower,
                "表数据", "表的数据", "表内容", "表的内容",
                "表中有哪些", "表里有哪些", "表中有什么", "表里有什么",
                "表中包含哪些", "表里包含哪些",
                "表中包含什么", "表里包含什么",
                "表中的数据", "表里的数据",
                "表的数据有", "表的内容有",
                "表中存了", "表里存了",
                "表中记录了", "表里记录了");
    }

    private static boolean containsFollowUpCue(String lower) {
        // Phrases that point back to an earlier answer or dispute it (above, just now, wrong,
        // re-analyse, why…), checked on the lowercased goal.
        return lower.contains("上面") || lower.contains("上述")
                || lower.contains("前面") || lower.contains("刚才")
                || lower.contains("之前") || lower.contains("上一次")
                || lower.contains("上一轮")
                || lower.contains("你说的") || lower.contains("你刚")
                || lower.contains("你前面") || lower.contains("你之前")
                || lower.contains("结论有问题") || lower.contains("不对吧")
                || lower.contains("不准确") || lower.contains("有误")
                || lower.contains("搞错了") || lower.contains("弄错了")
                || lower.contains("重新分析") || lower.contains("再分析一下")
                || lower.contains("换个思路") || lower.contains("换种方式")
                || lower.contains("为什么这样") || lower.contains("怎么会")
                || lower.contains("不应该是");
    }

    private static boolean looksLikeColumnName(String candidate) {
        if (candidate == null || candidate.isBlank()) return false;
        String lower = candidate.toLowerCase(Locale.ROOT);
        // Common column suffixes such as _id, _time, _status or _flag. "order_id" is therefore not
        // taken as a table name, while "user_logs" is.
        return lower.endsWith("_id") || lower.endsWith("_name")
                || lower.endsWith("_type") || lower.endsWith("_time")
                || lower.endsWith("_date") || lower.endsWith("_at")
                || lower.endsWith("_length") || lower.endsWith("_size")
                || lower.endsWith("_count") || lower.endsWith("_num")
                || lower.endsWith("_code") || lower.endsWith("_key")
                || lower.endsWith("_value") || lower.endsWith("_status")
                || lower.endsWith("_flag");
    }

    // ── Private helpers: project resolution ──

    private ProjectResolution resolveProjectForTables(String normalized, String lower, AgentContext context) {
        // Order of preference: an underscore token equal to a connected project, when the goal
        // mentions a project or "all tables under". Then a single connection. Then the context
        // project when the goal says "current project". Then the context project on its own. Then
        // downgrade to the project list when several connections exist. Otherwise unresolved.
        List<ConnectionResponse> activeConnections = listActiveConnections();
        Set<String> structuredTokens = extractStructuredTokens(normalized);

        // Only underscore tokens can name a project here; a project name without an underscore is
        // never matched from the text.
        if (!structuredTokens.isEmpty()
                && containsAny(lower, "下面的所有表", "下的所有表", "project", "项目")) {
            for (String token : structuredTokens) {
                for (ConnectionResponse connection : activeConnections) {
                    if (token.equalsIgnoreCase(connection.getProject())) {
                        return ProjectResolution.resolved(connection.getId(), connection.getProject(), "explicit_project_reference");
                    }
                }
            }
        }

        // With exactly one active connection, that project is used even if the goal names another.
        if (activeConnections.size() == 1) {
            ConnectionResponse only = activeConnections.get(0);
            return ProjectResolution.resolved(only.getId(), only.getProject(), "single_connected_project");
        }

        if (containsAny(lower, "当前项目", "this project") && context != null
                && context.getProjectName() != null && !context.getProjectName().isBlank()) {
            for (ConnectionResponse connection : activeConnections) {
                if (context.getProjectName().equalsIgnoreCase(connection.getProject())) {
                    return ProjectResolution.resolved(connection.getId(), connection.getProject(), "context_project_reference");
                }
            }
        }

        // Same match as the previous branch, without the phrase requirement; only the reason
        // string differs.
        if (context != null && context.getProjectName() != null && !context.getProjectName().isBlank()) {
            for (ConnectionResponse connection : activeConnections) {
                if (context.getProjectName().equalsIgnoreCase(connection.getProject())) {
                    return ProjectResolution.resolved(connection.getId(), connection.getProject(), "session_bound_project");
                }
            }
        }

        if (activeConnections.size() > 1) {
            return ProjectResolution.downgrade("ambiguous_project_scope_downgrade_to_project_list");
        }
        return ProjectResolution.unresolved("project_scope_unresolved");
    }

    private List<ConnectionResponse> listActiveConnections() {
        if (connectionService == null) {
            return Collections.emptyList();
        }
        List<ConnectionResponse> connections = connectionService.listConnections();
        if (connections == null || connections.isEmpty()) {
            return Collections.emptyList();
        }
        // Keeps only connections reporting isConnected, and returns an unmodifiable list.
        return connections.stream()
                .filter(ConnectionResponse::isConnected)
                .toList();
    }

    /**
     * Reads the name from a nested "function" map when present, otherwise from a top-level "name".
     * A missing name becomes "", which sorts first among unranked skills.
     */
    private String extractSkillName(Map<String, Object> definition) {
        if (definition == null) {
            return "";
        }
        Object functionObj = definition.get("function");
        if (functionObj instanceof Map<?, ?> functionMap) {
            Object name = functionMap.get("name");
            return name != null ? String.valueOf(name) : "";
        }
        Object name = definition.get("name");
        return name != null ? String.valueOf(name) : "";
    }

    // ── Inner types ──

    private enum ProjectResolutionKind {
        RESOLVED,
        /**
         * Tells the tables route to answer with the project list because several projects are
         * connected and none could be chosen.
         */
        DOWNGRADE_TO_LIST_PROJECTS,
        /**
         * Makes the tables route return null, so the goal goes to the agent.
         */
        UNRESOLVED
    }

    /**
     * Each kind maps to one SQL aggregate in buildSimpleColumnAggregateSql.
     */
    private enum SimpleAggregationKind {
        SUM,
        AVG,
        MAX,
        MIN,
        COUNT_DISTINCT
    }

    /**
     * Result of project resolution for table listing; connectionId and project are set only for
     * RESOLVED, and reason is passed on as the decision reason.
     */
    private static final class ProjectResolution {

        private final ProjectResolutionKind kind;
        private final String connectionId;
        private final String project;
        private final String reason;

        private ProjectResolution(ProjectResolutionKind kind, String connectionId, String project, String reason) {
            this.kind = kind;
            this.connectionId = connectionId;
            this.project = project;
            this.reason = reason;
        }

        private static ProjectResolution resolved(String connectionId, String project, String reason) {
            return new ProjectResolution(ProjectResolutionKind.RESOLVED, connectionId, project, reason);
        }

        private static ProjectResolution downgrade(String reason) {
            return new ProjectResolution(ProjectResolutionKind.DOWNGRADE_TO_LIST_PROJECTS, null, null, reason);
        }

        private static ProjectResolution unresolved(String reason) {
            return new ProjectResolution(ProjectResolutionKind.UNRESOLVED, null, null, reason);
        }
    }
}

/*
 * Turns a free-text request in English, Chinese or a mix of both into a NormalizedIntent used for
 * matching. normalize runs normalizeForComparison first, then derives from that string a
 * space-free copy, word tokens, two- and three-word n-grams, a set of canonical concept keys and
 * an analytical flag. Concepts come from substring checks against the alias lists in
 * CONCEPT_ALIASES. Each alias is passed through the same normalization as the input, so both sides
 * are compared in one canonical form. The pattern tables and alias map are static and never
 * changed, so one instance can serve any number of calls.
 */
package com.mivelor.server.knowledge;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IntentNormalizer {

    /**
     * Filler phrases are replaced by a single space, not deleted outright, so the words on either
     * side stay apart. For example, "pleaselist" is left alone because the word boundaries do not
     * match there.
     */
    private static final Pattern ENGLISH_FILLER_PATTERN = Pattern.compile(
            "\\b(?:please|pls|can\\s+you|could\\s+you|would\\s+you|show\\s+me|help\\s+me|tell\\s+me|i\\s+want\\s+to|i\\s+need\\s+to|kindly)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Interrogative and politeness words are stripped wherever they appear. Chinese has no word
     * boundaries, so the pattern has no \b anchors, unlike the English one.
     */
    private static final Pattern CHINESE_FILLER_PATTERN = Pattern.compile(
            "(为什么|为何|怎么会|怎么|如何|请问|帮我|帮忙|看一下|查一下|问一下|一下)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s+");
    /**
     * In Java, \p{Punct} covers only ASCII punctuation, so the full-width and CJK marks have to be
     * listed here explicitly.
     */
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile(
            "[\\s\\p{Punct}、。〃　！？；：“”‘’（）【】《》]+");
    /**
     * Collapses any "top N", "前N" or "前十"-style ranking phrase to the single marker topn. The
     * top_n and partition_count checks then only need to look for that one word.
     */
    private static final Pattern TOP_NUMBER_PATTERN = Pattern.compile(
            "(?:\\btop\\s*\\d+\\b|前\\s*\\d+|前十|前二十|topn)",
            Pattern.CASE_INSENSITIVE);
    // Chinese time period patterns
    private static final Pattern CHINESE_TIME_PERIOD_PATTERN = Pattern.compile(
            "(最近|过去|近)\\s*([一二三四五六七八九十百千万两半\\d]+)\\s*(天|日|周|个?月|年|小时|分钟)");
    /**
     * The count is optional, so "past week" matches as well as "last 30 days".
     */
    private static final Pattern ENGLISH_TIME_PERIOD_PATTERN = Pattern.compile(
            "\\b(last|past|recent|previous)\\s+(\\d+\\s+)?(day|days|week|weeks|month|months|year|years|hour|hours)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Chinese characters are kept as one token per run, not split per character. Because the input
     * is already lowercased, any letter outside a-z, such as an accented one, ends a token and is
     * dropped.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[a-z0-9]+|[\\p{IsHan}]+");

    /**
     * The rules run in list order, and order matters. For example, "jobs" is rewritten before
     * "job", so "jobs" becomes "task" and not "tasks".
     */
    private static final List<ReplacementRule> REPLACEMENT_RULES = List.of(
            new ReplacementRule(Pattern.compile("\\btables\\b"), "table"),
            new ReplacementRule(Pattern.compile("\\btable\\s+assets\\b"), "table asset"),
            new ReplacementRule(Pattern.compile("\\btasks\\b"), "task"),
            new ReplacementRule(Pattern.compile("\\bjobs\\b"), "task"),
            new ReplacementRule(Pattern.compile("\\bjob\\b"), "task"),
            new ReplacementRule(Pattern.compile("\\bpartitions\\b"), "partition"),
            new ReplacementRule(Pattern.compile("\\bdetails\\b"), "detail"),
            new ReplacementRule(Pattern.compile("\\bowners\\b"), "owner"),
            new ReplacementRule(Pattern.compile("\\btypes\\b"), "type"),
            new ReplacementRule(Pattern.compile("\\bmost\\s+partitions\\b"), "partition count topn"),
            new ReplacementRule(Pattern.compile("\\bfastest\\s+growing\\b"), "growth topn"),
            new ReplacementRule(Pattern.compile("\\bhighest\\s+growth\\b"), "growth topn"),
            new ReplacementRule(Pattern.compile("\\bresource\\s+consuming\\b"), "resource cost"),
            new ReplacementRule(Pattern.compile("\\bresource\\s+intensive\\b"), "resource cost"),
            new ReplacementRule(Pattern.compile("\\bresource\\s+hungry\\b"), "resource cost"),
            new ReplacementRule(Pattern.compile("\\bcostliest\\b"), "resource cost topn"),
            new ReplacementRule(Pattern.compile("\\bmost\\s+expensive\\b"), "resource cost topn")
    );

    /**
     * LinkedHashMap insertion order decides the order of concepts in every NormalizedIntent.
     * Derived concepts are appended after it.
     */
    private static final Map<String, List<String>> CONCEPT_ALIASES = buildConceptAliases();
    /**
     * Any one of these concepts is enough to make an intent analytical, even when no analysis
     * keyword appears in the text.
     */
    private static final Set<String> ANALYTICAL_CONCEPTS = Set.of(
            "analysis_request",
            "top_n",
            "trend",
            "growth",
            "growth_top",
            "risk",
            "bloat",
            "storage_bloat",
            "partition_count",
            "resource_cost",
            "detail",
            "breakdown",
            "anomaly",
            "failure",
            "hotness",
            "zombie_table"
    );

    /**
     * A null or blank value yields empty strings and empty sets, and original is stored as ""
     * rather than null. In that case the analytical flag is false.
     */
    public NormalizedIntent normalize(String value) {
        String rawNormalized = normalizeForComparison(value);
        // Whitespace has already been collapsed to single spaces, so removing " " removes every
        // gap. This lets "by owner" also match input written as "byowner".
        String compactNormalized = rawNormalized.replace(" ", "");
        Set<String> tokens = extractTokens(rawNormalized);
        Set<String> ngrams = buildNgrams(tokens);
        Set<String> canonicalConcepts = extractConcepts(rawNormalized, compactNormalized);
        boolean analytical = hasAnalyticalSignals(rawNormalized, canonicalConcepts);
        return new NormalizedIntent(
                value == null ? "" : value,
                rawNormalized,
                compactNormalized,
                tokens,
                ngrams,
                canonicalConcepts,
                analytical
        );
    }

    /**
     * Worked example: "Please show me the top 10 tables!" becomes "the top 10 table!", then "the
     * topn  table!". The fillers "please" and "show me" are then dropped, the "!" is removed, and
     * the spaces are squeezed, which gives "the topn table".
     */
    public String normalizeForComparison(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // NFKC folds full-width letters, digits and punctuation into their ASCII forms before
        // lowercasing. Locale.ROOT keeps the case mapping the same on every JVM.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        // Treating underscores and hyphens as spaces lets "table_asset" and "table-asset"
        // normalize the same way as "table asset".
        normalized = normalized.replace('_', ' ');
        normalized = normalized.replace('-', ' ');
        for (ReplacementRule rule : REPLACEMENT_RULES) {
            normalized = rule.pattern().matcher(normalized).replaceAll(rule.replacement());
        }
        // This must run before the Chinese phrase replacements and the filler removal. Those steps
        // insert and remove spaces, while this pattern relies on its \b boundaries around "top".
        normalized = TOP_NUMBER_PATTERN.matcher(normalized).replaceAll(" topn ");
        // Map Chinese and mixed-language phrases onto canonical English terms
        normalized = normalized.replace("增长最快", " growth topn ");
        normalized = normalized.replace("增长最高", " growth topn ");
        normalized = normalized.replace("分区数量最多", " partition count topn ");
        normalized = normalized.replace("分区数最多", " partition count topn ");
        normalized = normalized.replace("存储膨胀", " storage bloat ");
        normalized = normalized.replace("资源消耗", " resource cost ");
        normalized = normalized.replace("资源使用", " resource cost ");
        normalized = normalized.replace("resource 消耗", " resource cost ");
        normalized = normalized.replace("resource 使用", " resource cost ");
        normalized = normalized.replace("资源 consumption", " resource cost ");
        normalized = normalized.replace("资源 usage", " resource cost ");
        normalized = normalized.replace("任务名称", " task name ");
        normalized = normalized.replace("消耗详情", " cost detail ");
        // Time period normalization
        normalized = CHINESE_TIME_PERIOD_PATTERN.matcher(normalized).replaceAll(" recentperiod ");
        normalized = ENGLISH_TIME_PERIOD_PATTERN.matcher(normalized).replaceAll(" recentperiod ");
        // Fillers are removed only after the phrase mappings, because some mapped phrases contain
        // filler text. For example, "增长最快" would otherwise be cut by nothing, but "为什么…" forms are
        // stripped here.
        normalized = ENGLISH_FILLER_PATTERN.matcher(normalized).replaceAll(" ");
        normalized = CHINESE_FILLER_PATTERN.matcher(normalized).replaceAll(" ");
        // Runs of whitespace and punctuation become one space. The next line then collapses any
        // doubled spaces left by earlier steps and trims the ends.
        normalized = PUNCTUATION_PATTERN.matcher(normalized).replaceAll(" ");
        normalized = MULTI_SPACE_PATTERN.matcher(normalized).replaceAll(" ").trim();
        return normalized;
    }

    /**
     * A blank normalized intent never matches, even when text also normalizes to "".
     */
    public boolean matchesExact(NormalizedIntent intent, String text) {
        return !intent.rawNormalized().isBlank()
                && intent.rawNormalized().equals(normalizeForComparison(text));
    }

    /**
     * Uses the same test as concept extraction: a substring match on the spaced form or on the
     * compact form. A Chinese alias therefore matches even when the user put spaces between its
     * characters.
     */
    public boolean containsAlias(NormalizedIntent intent, String alias) {
        if (alias == null || alias.isBlank()) {
            return false;
        }
        String aliasNormalized = normalizeForComparison(alias);
        if (aliasNormalized.isBlank()) {
            return false;
        }
        // Removing the spaces turns "分区 数量" into "分区数量", so it can match inside the compact input.
        String aliasCompact = aliasNormalized.replace(" ", "");
        return intent.rawNormalized().contains(aliasNormalized)
                || intent.compactNormalized().contains(aliasCompact);
    }

    public boolean hasAnalyticalSignals(NormalizedIntent intent) {
        return hasAnalyticalSignals(intent.rawNormalized(), intent.canonicalConcepts());
    }

    /**
     * Besides the keywords, 诊断 and 归因 are also covered here. If no keyword is present, the result
     * falls back to whether any concept belongs to ANALYTICAL_CONCEPTS.
     */
    private boolean hasAnalyticalSignals(String rawNormalized, Set<String> concepts) {
        if (!rawNormalized.isBlank()
                && (rawNormalized.contains("分析")
                || rawNormalized.contains("统计")
                || rawNormalized.contains("诊断")
                || rawNormalized.contains("归因")
                || rawNormalized.contains("analy")
                || rawNormalized.contains("diagnos"))) {
            return true;
        }
        return concepts.stream().anyMatch(ANALYTICAL_CONCEPTS::contains);
    }

    /**
     * The set removes duplicates and keeps only the first occurrence, in order. For example,
     * "table a table b" yields [table, a, b].
     */
    private Set<String> extractTokens(String rawNormalized) {
        Set<String> tokens = new LinkedHashSet<>();
        Matcher matcher = TOKEN_PATTERN.matcher(rawNormalized);
        while (matcher.find()) {
            String token = matcher.group();
            if (token != null && !token.isBlank()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * N-grams are built over the de-duplicated token order, not the original word positions. With
     * [table, a, b] from "table a table b", the bigram "a b" appears even though those words are
     * not adjacent in the text.
     */
    private Set<String> buildNgrams(Set<String> tokens) {
        Set<String> ngrams = new LinkedHashSet<>();
        List<String> ordered = new ArrayList<>(tokens);
        // With zero or one token the loop bound is -1 or 0, so no n-grams are produced. The
        // three-word loop likewise needs at least three tokens.
        for (int i = 0; i < ordered.size() - 1; i++) {
            ngrams.add(ordered.get(i) + " " + ordered.get(i + 1));
        }
        for (int i = 0; i < ordered.size() - 2; i++) {
            ngrams.add(ordered.get(i) + " " + ordered.get(i + 1) + " " + ordered.get(i + 2));
        }
        return ngrams;
    }

    /**
     * Aliases are normalized again on every call, because the stored lists hold raw phrases. For
     * example, the alias "top 10" becomes "topn" and "fastest growing" becomes "growth topn".
     */
    private Set<String> extractConcepts(String rawNormalized, String compactNormalized) {
        Set<String> concepts = new LinkedHashSet<>();
        for (Map.Entry<String, List<String>> entry : CONCEPT_ALIASES.entrySet()) {
            for (String alias : entry.getValue()) {
                String aliasNormalized = normalizeForComparison(alias);
                if (aliasNormalized.isBlank()) {
                    continue;
                }
                String aliasCompact = aliasNormalized.replace(" ", "");
                // Matching is by plain substring, not whole word. So "top" matches inside "topn",
                // and "表" matches any text containing that character.
                if (rawNormalized.contains(aliasNormalized) || compactNormalized.contains(aliasCompact)) {
                    concepts.add(entry.getKey());
                    // One matching alias is enough to add a concept, so the remaining aliases for
                    // that key are skipped.
                    break;
                }
            }
        }
        // These combination rules add a concept when two simpler ones appear together, even if
        // none of the combined concept's own aliases matched. The set ignores a key that is
        // already present.
        if (concepts.contains("growth") && concepts.contains("top_n")) {
            concepts.add("growth_top");
        }
        // A partition request counts as partition_count when it also mentions a count or a
        // ranking. For example, "top 5 partitions" normalizes to "topn partition", which triggers
        // this rule.
        if (concepts.contains("partition") && rawNormalized.contains("count")
                || concepts.contains("partition") && rawNormalized.contains("数量")
                || concepts.contains("partition") && rawNormalized.contains("个数")
                || concepts.contains("partition") && rawNormalized.contains("topn")) {
            concepts.add("partition_count");
        }
        if (concepts.contains("storage") && concepts.contains("bloat")) {
            concepts.add("storage_bloat");
        }
        // The "analy" stem also catches forms that no alias spells out, such as "analytics".
        if (!rawNormalized.isBlank()
                && (rawNormalized.contains("分析")
                || rawNormalized.contains("统计")
                || rawNormalized.contains("diagnos")
                || rawNormalized.contains("analy"))) {
            concepts.add("analysis_request");
        }
        return concepts;
    }

    /**
     * A key can appear here under its own aliases and also be derived later in extractConcepts.
     * For example, growth_top is added either by its aliases or by the growth plus top_n rule.
     */
    private static Map<String, List<String>> buildConceptAliases() {
        Map<String, List<String>> aliases = new LinkedHashMap<>();
        aliases.put("analysis_request", List.of("分析", "统计", "诊断", "归因", "analyze", "analyse", "analysis", "diagnose", "diagnosis", "investigate"));
        aliases.put("storage", List.of("存储", "storage", "storage size", "storage usage", "存储占用", "存储大小", "空间占用", "占用存储", "表大小", "存储量", "storage top", "largest table"));
        aliases.put("space_usage", List.of("space usage", "space used", "空间占用", "占用空间"));
        aliases.put("table", List.of("表", "table", "table asset"));
        aliases.put("top_n", List.of("topn", "top", "排名", "排行", "ranking", "largest", "biggest", "most", "最大", "最多", "最高", "top 10", "top 20", "前10", "前十"));
        aliases.put("trend", List.of("趋势", "trend", "trends", "走势"));
        aliases.put("growth", List.of("增长", "growth", "growing", "grow", "increase", "increasing", "上涨"));
        aliases.put("growth_top", List.of("增长最快", "fastest growing", "highest growth", "growth topn"));
        aliases.put("partition", List.of("分区", "partition"));
        aliases.put("partition_count", List.of("分区数", "分区数量", "partition count", "number of partition", "partition count topn", "most partition"));
        aliases.put("risk", List.of("风险", "risk", "risky"));
        aliases.put("bloat", List.of("膨胀", "bloat", "bloated", "膨大"));
        aliases.put("storage_bloat", List.of("存储膨胀", "storage bloat"));
        aliases.put("anomaly", List.of("异常", "anomaly", "abnormal", "spike"));
        aliases.put("breakdown", List.of("拆解", "breakdown", "分布", "按 owner", "按任务类型", "by owner", "by type"));
        aliases.put("task", List.of("任务", "task", "作业"));
        aliases.put("resource_cost", List.of("资源消耗", "资源使用", "resource consumption", "resource usage", "resource cost", "resource consuming", "resource intensive", "resource hungry", "resource 消耗", "resource 使用", "compute cost", "cost", "成本", "扫描成本", "scan cost", "费用", "花费", "耗资源", "task cost"));
        aliases.put("revenue", List.of("收入", "营收", "gmv", "成交额", "交易额", "revenue"));
        aliases.put("drop", List.of("下降", "下滑", "掉了", "回落", "drop", "decline", "decrease"));
        aliases.put("channel", List.of("渠道", "channel"));
        aliases.put("category", List.of("类目", "category"));
        aliases.put("owner", List.of("owner", "所有者", "用户", "使用者"));
        aliases.put("task_type", List.of("任务类型", "作业类型", "task type", "job type"));
        aliases.put("detail", List.of("详情", "明细", "detail", "cost detail", "cost details", "消耗详情", "task name", "任务名称"));
        aliases.put("failure", List.of("失败", "失败率", "failure", "failed", "error", "报错", "失败趋势"));
        aliases.put("hotness", List.of("热表", "热点表", "表热度", "hot table", "访问频繁", "frequently accessed", "高频访问表", "查询最多", "most queried", "使用最多"));
        aliases.put("zombie_table", List.of("僵尸表", "zombie table", "废弃表", "无效表", "unused table"));
        aliases.put("permission", List.of("权限", "授权", "permission", "privilege", "grant"));
        aliases.put("freshness", List.of("新鲜度", "数据滞后", "freshness", "staleness", "lag"));
        aliases.put("schema_metadata", List.of("schema", "结构", "字段", "column", "metadata", "表结构", "数据", "记录", "分区信息"));
        aliases.put("view_request", List.of("查看", "查询", "显示", "列出", "获取", "预览", "show", "list", "get", "display", "view", "describe"));
        aliases.put("recent_period", List.of("recentperiod"));
        return aliases;
    }

    /**
     * rawNormalized and compactNormalized always come from the same text, the compact form being
     * the raw form with its spaces removed. The three sets keep the insertion order in which
     * normalize built them.
     */
    public record NormalizedIntent(
            String original,
            String rawNormalized,
            String compactNormalized,
            Set<String> tokens,
            Set<String> ngrams,
            Set<String> canonicalConcepts,
            boolean analytical
    ) {
        public boolean hasConcept(String concept) {
            return canonicalConcepts.contains(concept);
        }
    }

    /**
     * The replacement text goes to Matcher.replaceAll, where $ and \ would have special meaning.
     * None of the current replacements contain them.
     */
    private record ReplacementRule(Pattern pattern, String replacement) {
    }
}

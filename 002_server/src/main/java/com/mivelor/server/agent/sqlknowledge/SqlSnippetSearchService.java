/*
 * Ranks stored SQL snippets against a free-text, mostly Chinese question, and also loads snippets
 * by id, by file path or one page at a time. A search first turns the question into a query
 * profile holding the prefix-stripped text, up to eight tokens and the matched business signals.
 * It then tries an exact title match, else FTS5 full-text candidates, else a LIKE scan. Non-exact
 * candidates get a structural bonus, then a keyword-coverage penalty, and only scores at or above
 * a source-specific threshold come back, best first. Every database call goes through the injected
 * snippet JdbcTemplate and turns exceptions into empty lists, zero or null.
 */
package com.mivelor.server.agent.sqlknowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * SQL Snippet 搜索服务
 *
 * <p>检索策略：
 * <ol>
 *   <li>标题精确匹配（score 1.0）</li>
 *   <li>FTS5 全文检索（rank 归一化，rank 越小得分越高）</li>
 *   <li>LIKE fallback（模糊匹配）</li>
 *   <li>结构加权：只要 snippet 的关键字段与查询词文本相关，就按命中种类加分，最多加 0.4</li>
 * </ol>
 */
@Service
public class SqlSnippetSearchService {

    private static final Logger log = LoggerFactory.getLogger(SqlSnippetSearchService.class);
    /**
     * One mapper is shared by all calls to parseJsonList; it holds no per-call state here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 停用词：匹配前缀时移除
    private static final Set<String> STOP_PREFIXES = Set.of(
            "执行", "查询", "看一下", "查看", "看看", "帮我", "请", "运行", "拉取", "拉一下", "获取"
    );

    // 停用词列表（用于提取关键词时过滤）
    private static final Set<String> STOP_WORDS = Set.of(
            "分析", "统计", "查询", "数据", "结果", "信息", "信息表", "需要", "想要", "可以", "能够",
            "应该", "帮忙", "帮我", "一下", "看看", "查看", "获取", "根据", "按照", "基于", "通过",
            "使用", "进行", "显示", "展示", "输出", "那种", "哪些", "什么", "怎么", "如何", "为什么",
            "哪个", "多少"
    );

    // 时间词匹配
    private static final Set<String> TIME_WORDS = Set.of(
            "今日", "今天", "昨天", "昨日", "最近", "最新", "当天", "当日", "近7天", "近30天", "本周", "本月", "上周", "上月"
    );

    /**
     * Keys are canonical signal names and values the substrings that trigger them; a key is
     * recorded once whichever alias matches first. Because matching is by substring, a query such
     * as 前十 records topn through the single-character alias 前.
     */
    private static final Map<String, List<String>> SIGNAL_ALIASES = Map.ofEntries(
            Map.entry("曝光", List.of("曝光", "展现", "展示量", "impression", "impressions")),
            Map.entry("点击", List.of("点击", "click", "clicks")),
            Map.entry("转化", List.of("转化", "conversion", "conversions")),
            Map.entry("消耗", List.of("消耗", "花费", "成本", "支出", "cost", "spend")),
            Map.entry("收入", List.of("收入", "营收", "gmv", "revenue")),
            Map.entry("订单", List.of("订单", "下单", "order", "orders")),
            Map.entry("roi", List.of("roi", "投产比")),
            Map.entry("ctr", List.of("ctr", "点击率")),
            Map.entry("cvr", List.of("cvr", "转化率")),
            Map.entry("趋势", List.of("趋势", "变化", "走势", "trend")),
            Map.entry("topn", List.of("top", "排名", "排行", "前")),
            Map.entry("分区", List.of("分区", "partition", "partitions"))
    );

    /**
     * Every query in this class, including the FTS5 virtual table sql_snippet_fts, runs through
     * this template.
     */
    private final JdbcTemplate snippetJdbc;

    public SqlSnippetSearchService(@Qualifier("snippetJdbcTemplate") JdbcTemplate snippetJdbc) {
        this.snippetJdbc = snippetJdbc;
    }

    /**
     * 搜索 SQL Snippet（三级检索）
     *
     * @param query 用户查询文本
     * @param topK  返回数量上限
     * @return 排序后的命中列表
     */
    public List<SearchResult> search(String query, int topK) {
        // Drops the explain metadata and keeps only the ranked list.
        return searchWithExplain(query, topK).getResults();
    }

    /**
     * Returns the results together with the tokens, signals and threshold flag that produced them,
     * so a caller can see why a search came back empty.
     */
    public SearchOutcome searchWithExplain(String query, int topK) {
        if (query == null || query.isBlank()) {
            return new SearchOutcome(Collections.emptyList(), SearchExplain.of(null, false));
        }

        // Zero or negative topK falls back to five results, which also fixes the candidate pool at
        // twenty below.
        if (topK <= 0) topK = 5;
        // The profile is built once and shared by every stage, so FTS, LIKE and coverage scoring
        // all use the same tokens.
        SearchQueryProfile profile = buildQueryProfile(query);
        String normalizedQuery = profile.normalizedQuery();

        // L1: 标题精确匹配
        List<SearchResult> exactMatches = searchExactTitle(normalizedQuery);
        // An exact title hit ends the search with score 1.0, skipping boosting, coverage and
        // thresholds entirely; note the title is compared with the prefix-stripped query, not the
        // raw text.
        if (!exactMatches.isEmpty()) {
            // subList gives a view; SearchOutcome copies it, so the view does not escape.
            List<SearchResult> filtered = exactMatches.subList(0, Math.min(exactMatches.size(), topK));
            return new SearchOutcome(filtered, SearchExplain.of(profile, false));
        }

        // L2: FTS5 全文检索
        List<SearchResult> ftsResults = searchFts(profile, topK * 4); // 多召回候选，再按评分裁剪
        // The source decides which threshold applies later: FTS keeps 0.75 and above, LIKE keeps
        // 0.5 and above.
        MatchSource source = MatchSource.FTS;

        // L3: LIKE fallback
        if (ftsResults.isEmpty()) {
            // LIKE searches for the single token when there is exactly one. Otherwise the
            // normalised query text is used.
            String likeQuery = profile.tokensUsed().size() == 1
                    ? profile.tokensUsed().get(0)
                    : normalizedQuery;
            // Four times topK is fetched so that boosting and penalties can reorder a wider pool
            // before the cut to topK.
            ftsResults = searchLike(likeQuery, topK * 4);
            source = MatchSource.LIKE;
        }

        // Both FTS and LIKE found nothing, which is reported as an empty result rather than a
        // threshold rejection.
        if (ftsResults.isEmpty()) {
            return new SearchOutcome(Collections.emptyList(), SearchExplain.of(profile, false));
        }

        // 结构加权（基于 snippet 字段与用户问题的语义对齐）
        applyStructuralBoost(ftsResults, query, profile);

        // 混合评分（关键词覆盖率修正）
        applyHybridScoring(ftsResults, profile);

        // 分层阈值过滤
        double threshold = source == MatchSource.LIKE ? THRESHOLD_LIKE : THRESHOLD_FTS;
        // Scores were changed in place by the two passes above; here they are filtered, sorted
        // descending and cut to topK.
        List<SearchResult> filtered = ftsResults.stream()
                .filter(r -> r.score >= threshold)
                .sorted(Comparator.comparingDouble((SearchResult r) -> r.score).reversed())
                .limit(topK)
                .toList();

        // True only when candidates existed but none reached the threshold, letting callers tell a
        // weak match from no match.
        boolean rejectedByThreshold = !ftsResults.isEmpty() && filtered.isEmpty();
        return new SearchOutcome(filtered, SearchExplain.of(profile, rejectedByThreshold));
    }

    /**
     * 根据ID获取Snippet
     */
    public SqlSnippetModel getById(String snippetId) {
        // Looks up by primary key first and then treats the argument as a snippet name; any
        // database or mapping error is logged and turns into null.
        try {
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT * FROM sql_snippet WHERE id = ?", snippetId);
            // At most one row is expected for an id, so only the first is mapped.
            if (!rows.isEmpty()) {
                return mapToModel(rows.get(0));
            }
            // Fallback: 尝试用 snippet_name 精确匹配
            List<Map<String, Object>> byName = snippetJdbc.queryForList(
                    "SELECT * FROM sql_snippet WHERE snippet_name = ? LIMIT 1", snippetId);
            // Name matching takes any one row with that name because of LIMIT 1, so duplicate
            // names resolve to whichever row the database returns.
            if (!byName.isEmpty()) {
                log.info("[SnippetSearch] getById fallback to name match: '{}'", snippetId);
                return mapToModel(byName.get(0));
            }
            return null;
        } catch (Exception e) {
            // Callers cannot tell a lookup failure from an unknown id; both yield null.
            log.warn("Failed to get snippet by id {}: {}", snippetId, e.getMessage());
            return null;
        }
    }

    /**
     * 根据文件路径获取所有Snippets
     */
    public List<SqlSnippetModel> getByFilePath(String filePath) {
        try {
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT * FROM sql_snippet WHERE file_path = ? ORDER BY snippet_order", filePath);
            // Rows come back in snippet_order, so the list keeps the order the snippets had within
            // their file.
            return rows.stream()
                    .map(this::mapToModel)
                    .toList();
        } catch (Exception e) {
            log.warn("Failed to get snippets by file path {}: {}", filePath, e.getMessage());
            return Collections.emptyList();
        }
    }

    // ========== 私有方法 ==========

    /**
     * L1: 标题精确匹配
     */
    private List<SearchResult> searchExactTitle(String query) {
        // Every row whose name equals the query scores 1.0; failures are silently treated as no
        // exact match so the search moves on to FTS.
        try {
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT * FROM sql_snippet WHERE snippet_name = ?", query);

            // Several snippets can share a name, so this can return more than one hit, all tied at
            // 1.0.
            return rows.stream()
                    .map(row -> new SearchResult(mapToModel(row), 1.0, "标题精确匹配"))
                    .toList();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * L2: FTS5 全文检索
     */
    private List<SearchResult> searchFts(SearchQueryProfile profile, int limit) {
        try {
            // The MATCH expression is built from the profile tokens; an empty string here makes
            // FTS5 reject the query, which the catch turns into an empty list and so into the LIKE
            // fallback.
            String ftsQuery = buildFtsQuery(profile);

            // FTS5 rank is more negative for better matches, so ascending order puts the best
            // first and abs turns it into a value where larger means better.
            List<Map<String, Object>> rows = snippetJdbc.queryForList("""
                SELECT s.*, abs(fts.rank) AS abs_rank
                FROM sql_snippet_fts fts
                JOIN sql_snippet s ON s.rowid = fts.rowid
                WHERE sql_snippet_fts MATCH ?
                ORDER BY fts.rank LIMIT ?
            """, ftsQuery, limit);

            // 动态获取 rank 范围进行归一化，避免硬编码除数
            double minRank = Double.MAX_VALUE;
            // Starting max at 0 is enough because every abs rank is non-negative.
            double maxRank = 0;
            for (Map<String, Object> row : rows) {
                double rank = ((Number) row.get("abs_rank")).doubleValue();
                if (rank < minRank) minRank = rank;
                if (rank > maxRank) maxRank = rank;
            }

            // Min-max scaling needs at least two rows with different ranks; a single row or a tie
            // would divide by almost zero.
            boolean useNormalization = rows.size() > 1 && (maxRank - minRank) > 1e-6;

            List<SearchResult> results = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                double rank = ((Number) row.get("abs_rank")).doubleValue();
                double score;
                if (useNormalization) {
                    // Min-max normalisation maps the best (largest absolute) rank to 1.0 and the
                    // worst to just above 0, floored at 0.1. The 1e-6 in the divisor keeps it
                    // finite. For absolute ranks 2, 6 and 10: 10 gives 1.0, 6 gives 0.5, and 2
                    // gives about 0.0, lifted to 0.1.
                    score = 1.0 - ((maxRank - rank) / (maxRank - minRank + 1e-6));
                    score = Math.max(0.1, score);
                } else {
                    // 降级策略：使用固定除数
                    score = Math.max(0.0, 1.0 - (rank / 50.0));
                }
                // The fixed divisor means a lone hit with abs rank 10 scores 1 - 10/50 = 0.8 and
                // one with abs rank 50 or more scores 0; note that here a larger abs rank lowers
                // the score.
                results.add(new SearchResult(mapToModel(row), score, "全文检索匹配"));
            }
            return results;
        } catch (Exception e) {
            log.debug("FTS search failed: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * L3: LIKE fallback（模糊匹配）
     */
    private List<SearchResult> searchLike(String query, int limit) {
        try {
            // The query is wrapped as a substring pattern and checked against name, description
            // and SQL text alike.
            String likePattern = "%" + query + "%";
            List<Map<String, Object>> rows = snippetJdbc.queryForList("""
                SELECT * FROM sql_snippet
                WHERE snippet_name LIKE ? OR description LIKE ? OR sql_text LIKE ?
                LIMIT ?
            """, likePattern, likePattern, likePattern, limit);

            return rows.stream()
                    .map(row -> {
                        SqlSnippetModel model = mapToModel(row);
                        // 简单计算得分
                        double score = 0.4; // 默认中等得分
                        String reason = "模糊匹配";

                        // 检查是否在标题中匹配
                        if (model.getSnippetName() != null && model.getSnippetName().contains(query)) {
                            // A name hit scores 0.6, already above the LIKE threshold of 0.5,
                            // while a plain hit at 0.4 needs at least 0.1 of structural boost to
                            // survive, before any coverage penalty.
                            score = 0.6;
                            reason = "标题包含匹配";
                        }

                        return new SearchResult(model, score, reason);
                    })
                    .toList();
        } catch (Exception e) {
            log.debug("LIKE search failed: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 结构加权：当 snippet 的名字、描述、表名、时间语义或高频信号词与 query 存在语义对齐时，给出奖励分。
     * 只对“命中类别”加权，总加分不超过 MAX_STRUCTURAL_BOOST。
     */
    private void applyStructuralBoost(List<SearchResult> results, String originalQuery, SearchQueryProfile profile) {
        // The raw question is used here, not the normalized one, so prefixes such as 查看 still
        // count as text.
        String lowerQuery = originalQuery.toLowerCase();

        for (SearchResult result : results) {
            SqlSnippetModel s = result.snippet;
            double totalBoost = 0.0;

            // 标题命中：说明用户直接点名了这条 SQL
            if (s.getSnippetName() != null && lowerQuery.contains(s.getSnippetName().toLowerCase())) {
                // Naming the snippet alone gives 0.3; each later check runs only while the running
                // total is still under the 0.4 cap.
                totalBoost += 0.3;
            }

            // 描述命中：语义包含
            if (totalBoost < MAX_STRUCTURAL_BOOST && s.getDescription() != null && !s.getDescription().isEmpty()
                    && lowerQuery.contains(s.getDescription().toLowerCase())) {
                // Title plus description reaches 0.5, which the final cap trims to 0.4.
                totalBoost += 0.2;
            }

            // 表名匹配：任一表名出现在查询中
            if (totalBoost < MAX_STRUCTURAL_BOOST && s.getTables() != null) {
                for (String table : s.getTables()) {
                    // Only the first matching table counts, so a query naming three tables still
                    // adds 0.15 once; the table name is matched as stored against the lowercased
                    // query.
                    if (lowerQuery.contains(table)) {
                        totalBoost += 0.15;
                        break;
                    }
                }
            }

            // 时间字面量语义：只要 snippet 本身带日期扫描语义，且 query 提到了时间，就给轻量奖励
            if (totalBoost < MAX_STRUCTURAL_BOOST && s.isHasDateLiteral() && containsTimeWord(lowerQuery)) {
                totalBoost += 0.1;
            }

            // 高频业务信号词：曝光/点击/消耗/CVR/TOP N 等命中时，给予轻量 bonus
            if (totalBoost < MAX_STRUCTURAL_BOOST && profile != null && profile.matchedSignals() != null && s.getKeywords() != null) {
                // Counts how many query signals appear as substrings of any snippet keyword;
                // canonical names such as topn or roi are what is compared.
                long matchedSignals = profile.matchedSignals().stream()
                        .filter(signal -> s.getKeywords().stream().anyMatch(
                                keyword -> keyword != null && keyword.toLowerCase().contains(signal.toLowerCase())))
                        .count();
                if (matchedSignals > 0) {
                    // Each signal adds 0.05 up to 0.2, so two signals add 0.1 and five or more add
                    // 0.2.
                    totalBoost += Math.min(0.2, matchedSignals * 0.05);
                }
            }

            // The bonus is capped at 0.4 and the score at 1.0, so an FTS score of 0.8 with a 0.3
            // bonus becomes 1.0.
            result.score += Math.min(totalBoost, MAX_STRUCTURAL_BOOST);
            result.score = Math.min(result.score, 1.0);
        }
    }

    /**
     * 移除问题中的停用词前缀，返回核心查询文本
     */
    private String normalizeQuery(String query) {
        // Removes at most one leading stop prefix: for 帮我查看曝光 only 帮我 is stripped, leaving 查看曝光.
        String q = query.strip();
        for (String prefix : STOP_PREFIXES) {
            if (q.startsWith(prefix)) {
                q = q.substring(prefix.length()).strip();
                break;
            }
        }
        return q;
    }

    private String buildFtsQuery(SearchQueryProfile profile) {
        // A null profile yields an empty string, which returns an empty MATCH expression.
        String query = profile != null ? profile.normalizedQuery() : "";
        // Length is measured without whitespace, so a query of six characters after removing
        // spaces becomes one quoted phrase.
        String normalized = query.replaceAll("\\s+", "");
        if (normalized.isEmpty()) {
            return "";
        }
        // 短词直接走 phrase，避免单字爆召回。
        if (normalized.length() <= 6) {
            return "\"" + normalized + "\"";
        }

        // Up to the first three profile tokens are ANDed as phrases; because signal names come
        // first in the token list, they dominate the FTS match.
        List<String> keywords = profile != null ? profile.tokensUsed() : extractKeywords(query);
        if (!keywords.isEmpty()) {
            return keywords.stream()
                    .limit(3)
                    .map(k -> "\"" + k + "\"")
                    .collect(Collectors.joining(" AND "));
        }

        // 兜底：拆成单字 OR 查询。
        StringBuilder sb = new StringBuilder();
        // Reached only when the query is longer than six characters yet produced no tokens; each
        // non-space character becomes its own quoted OR term.
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (Character.isWhitespace(c)) continue;
            if (sb.length() > 0) {
                sb.append(" OR ");
            }
            sb.append('"').append(c).append('"');
        }
        return sb.toString();
    }

    /**
     * 检查查询是否包含时间词
     */
    private boolean containsTimeWord(String query) {
        // Plain substring test, so any query containing 最近 or 今天 anywhere counts as mentioning
        // time.
        return TIME_WORDS.stream().anyMatch(query::contains);
    }

    /**
     * 混合评分：基于关键词命中覆盖率修正得分
     *
     * <p>逻辑：覆盖率低于 0.5 时，说明语义对齐度低，
     * 给予惩罚——score = score * (0.5 + coverageRatio)
     */
    private void applyHybridScoring(List<SearchResult> results, SearchQueryProfile profile) {
        List<String> keywords = profile != null ? profile.tokensUsed() : List.of();
        // A profile with no tokens leaves every score unchanged.
        if (keywords.isEmpty()) return;

        for (SearchResult result : results) {
            double coverage = calculateKeywordCoverage(keywords, result.snippet);
            // Coverage at or above 0.5 keeps the score; below it the factor ranges from 0.5 to
            // just under 1.0, e.g. 1 of 4 tokens gives 0.25 and turns 0.9 into 0.675, which then
            // fails the 0.75 FTS threshold.
            if (coverage < 0.5) {
                // 覆盖率严重不足时，score 打折
                result.score *= (0.5 + coverage);
            }
        }
    }

    /**
     * 从用户问题中提取核心关键词
     */
    private List<String> extractKeywords(String query) {
        // Builds a whole profile just for its tokens; used only when buildFtsQuery is given no
        // profile.
        return buildQueryProfile(query).tokensUsed();
    }

    private SearchQueryProfile buildQueryProfile(String query) {
        // A blank question gives a profile whose every field is empty, so later stages add no
        // tokens or signals.
        if (query == null || query.isBlank()) {
            return new SearchQueryProfile("", "", List.of(), List.of());
        }

        String normalizedQuery = normalizeQuery(query);
        String normalizedLower = normalizedQuery.toLowerCase(Locale.ROOT);
        // Signals are detected on the full normalized text before dates, digits and time words are
        // stripped, so an alias inside a number-rich phrase is still found.
        Set<String> matchedSignals = new LinkedHashSet<>();
        // Insertion order follows the iteration order of SIGNAL_ALIASES, and the LinkedHashSet
        // keeps it.
        SIGNAL_ALIASES.forEach((canonical, aliases) -> {
            for (String alias : aliases) {
                if (normalizedLower.contains(alias.toLowerCase(Locale.ROOT))) {
                    matchedSignals.add(canonical);
                    break;
                }
            }
        });

        // 移除日期 pattern 与数字
        String withoutDates = normalizedQuery
                .replaceAll("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}", " ")
                .replaceAll("\\d{8}", " ")
                .replaceAll("\\d+", " ");

        // 移除时间词
        for (String timeWord : TIME_WORDS) {
            // Time words are removed outright, so for 昨天曝光点击 only 曝光点击 is left for gram
            // extraction.
            withoutDates = withoutDates.replace(timeWord, " ");
        }

        // 清洗标点并合并空白
        String cleaned = withoutDates
                .replaceAll("[,，。；;：:()（）\\[\\]{}'\"`_\\-]+", " ")
                .replaceAll("\\s+", " ")
                .trim();

        // Signal canonicals are placed first so they survive the limit of eight; later duplicates
        // are dropped by the set.
        Set<String> keywords = new LinkedHashSet<>(matchedSignals);

        // 先增加 2-4 字 gram token
        String compact = cleaned.replaceAll("\\s+", "");
        // Longest grams first: 曝光点击 yields 曝光点击, then 曝光点 and 光点击, then 曝光, 光点 and 点击, with 曝光 and
        // 点击 already present from signals.
        for (int len = 4; len >= 2; len--) {
            for (int i = 0; i <= compact.length() - len; i++) {
                String segment = compact.substring(i, i + len);
                // Grams that are stop words, contain a time word, or include a digit or any
                // non-letter character are skipped.
                if (isStopWord(segment) || containsTimeWord(segment) || containsDigitOrPunctuation(segment)) {
                    continue;
                }
                keywords.add(segment.toLowerCase(Locale.ROOT));
            }
        }

        // 再附加按空格拆分的 token（兼容中英混杂句子）
        for (String part : cleaned.split("\\s+")) {
            // Whitespace-separated parts add English words and mixed tokens that the compact gram
            // pass may have split or already included.
            String token = part.trim().toLowerCase(Locale.ROOT);
            if (isStopWord(token) || token.length() < 2 || containsDigitOrPunctuation(token)) {
                continue;
            }
            keywords.add(token);
        }

        // Only the first eight distinct tokens are kept, which bounds both the FTS AND clause and
        // the coverage denominator.
        List<String> tokens = keywords.stream().limit(8).toList();
        // The joined tokens form the intent string reported in the explain metadata.
        String normalizedIntent = String.join(" ", tokens);

        return new SearchQueryProfile(
                normalizedQuery,
                normalizedIntent,
                tokens,
                new ArrayList<>(matchedSignals)
        );
    }

    /**
     * 计算关键词在 Snippet 中的命中覆盖率（0.0 ~ 1.0）
     *
     * @param keywords 用户提取的关键词列表
     * @param snippet  候选 Snippet
     * @return 覆盖率（命中数 / 总关键词数）
     */
    private double calculateKeywordCoverage(List<String> keywords, SqlSnippetModel snippet) {
        // An empty keyword list or a null snippet counts as zero coverage.
        if (keywords == null || keywords.isEmpty() || snippet == null) return 0.0;

        // 构建可搜索文本：名称 + 描述 + SQL
        StringBuilder searchable = new StringBuilder();
        if (snippet.getSnippetName() != null) {
            searchable.append(snippet.getSnippetName().toLowerCase()).append(" ");
        }
        if (snippet.getDescription() != null) {
            searchable.append(snippet.getDescription().toLowerCase()).append(" ");
        }
        if (snippet.getSqlText() != null) {
            searchable.append(snippet.getSqlText().toLowerCase()).append(" ");
        }
        String searchableText = searchable.toString();

        // Each keyword is tested once as a substring of the combined name, description and SQL
        // text.
        int hits = 0;
        for (String keyword : keywords) {
            if (searchableText.contains(keyword.toLowerCase())) {
                hits++;
            }
        }

        // Result is hits over token count, e.g. 3 of 6 tokens gives 0.5, which escapes the penalty
        // exactly.
        return (double) hits / keywords.size();
    }

    /**
     * 判断词是否为停用词（引用顶部统一定义的 STOP_WORDS 和 TIME_WORDS）
     */
    private boolean isStopWord(String segment) {
        // Null, one-character and all-digit strings are treated as stop words so they never become
        // tokens.
        if (segment == null || segment.length() < 2) return true;
        if (segment.matches("[0-9]+")) return true;
        if (segment.matches("[a-zA-Z]")) return true;
        return STOP_WORDS.contains(segment) || TIME_WORDS.contains(segment);
    }

    private boolean containsDigitOrPunctuation(String segment) {
        // Letters and CJK ideographs pass; digits, spaces and any punctuation or symbol mark the
        // segment as unusable.
        return segment.chars().anyMatch(ch ->
                Character.isDigit(ch) || (!Character.isLetter(ch) && !Character.isIdeographic(ch))
        );
    }

    /**
     * 将数据库行映射为模型
     */
    private SqlSnippetModel mapToModel(Map<String, Object> row) {
        SqlSnippetModel model = new SqlSnippetModel();
        model.setId((String) row.get("id"));
        model.setFilePath((String) row.get("file_path"));
        // file_mtime, file_size and updated_at are unboxed without null checks, so a null in any
        // of them throws and the calling method's catch handles it.
        model.setFileMtime(((Number) row.get("file_mtime")).longValue());
        model.setFileSize(((Number) row.get("file_size")).longValue());
        model.setSnippetName((String) row.get("snippet_name"));
        model.setDescription((String) row.get("description"));
        model.setSqlText((String) row.get("sql_text"));

        // 解析JSON字段
        model.setTables(parseJsonList((String) row.get("tables_json")));
        model.setKeywords(parseJsonList((String) row.get("keywords_json")));
        model.setPartitionFields(parseJsonList((String) row.get("partition_fields_json")));

        // Only a numeric value of exactly 1 counts as true; null or any other number is false.
        model.setHasDateLiteral(row.get("has_date_literal") != null
                && ((Number) row.get("has_date_literal")).intValue() == 1);
        model.setRewritePolicy((String) row.get("rewrite_policy"));
        // A missing order defaults to 0.
        model.setSnippetOrder(row.get("snippet_order") != null ?
                ((Number) row.get("snippet_order")).intValue() : 0);
        model.setUpdatedAt(((Number) row.get("updated_at")).longValue());

        return model;
    }

    private List<String> parseJsonList(String json) {
        if (json == null || json.isBlank()) return Collections.emptyList();
        try {
            // Malformed or non-array JSON yields an empty list instead of failing the whole row.
            return objectMapper.readValue(json, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 匹配来源类型（用于分层阈值过滤）
     */
    public enum MatchSource {
        EXACT,   // 精确标题匹配
        FTS,     // FTS5 全文检索
        LIKE     // LIKE 模糊匹配
    }

    /** 阈值常量 */
    private static final double THRESHOLD_FTS = 0.75;
    /**
     * LIKE hits start at 0.4 or 0.6, so this lower bar keeps them reachable, while FTS scores need
     * 0.75.
     */
    private static final double THRESHOLD_LIKE = 0.5;
    /**
     * Upper limit on the combined structural bonus added to one result.
     */
    private static final double MAX_STRUCTURAL_BOOST = 0.4;

    /**
     * 搜索结果
     */
    public static class SearchResult {
        private final SqlSnippetModel snippet;
        /**
         * Mutable so the boost and coverage passes can adjust it in place; the enclosing class
         * writes the private field directly.
         */
        private double score;
        private String matchReason;

        public SearchResult(SqlSnippetModel snippet, double score, String matchReason) {
            this.snippet = snippet;
            this.score = score;
            this.matchReason = matchReason;
        }

        public SqlSnippetModel getSnippet() { return snippet; }
        public double getScore() { return score; }
        public String getMatchReason() { return matchReason; }
    }

    /**
     * 搜索结果及其解释。
     */
    public static class SearchOutcome {
        private final List<SearchResult> results;
        private final SearchExplain explain;

        public SearchOutcome(List<SearchResult> results, SearchExplain explain) {
            // The results are copied into an immutable list, so later changes to the source list
            // do not show here.
            this.results = results != null ? List.copyOf(results) : List.of();
            this.explain = explain;
        }

        public List<SearchResult> getResults() {
            return results;
        }

        public SearchExplain getExplain() {
            return explain;
        }
    }

    /**
     * 检索可解释性元数据。
     */
    public static class SearchExplain {
        private final List<String> tokensUsed;
        private final String normalizedIntent;
        private final List<String> matchedSignals;
        private final boolean rejectedByThreshold;

        private SearchExplain(List<String> tokensUsed, String normalizedIntent, List<String> matchedSignals, boolean rejectedByThreshold) {
            // Lists are copied into immutable lists; a null list becomes empty.
            this.tokensUsed = tokensUsed != null ? List.copyOf(tokensUsed) : List.of();
            this.normalizedIntent = normalizedIntent;
            this.matchedSignals = matchedSignals != null ? List.copyOf(matchedSignals) : List.of();
            this.rejectedByThreshold = rejectedByThreshold;
        }

        /**
         * A null profile gives empty tokens and signals, which is how a blank query is reported.
         */
        public static SearchExplain of(SearchQueryProfile profile, boolean rejectedByThreshold) {
            if (profile == null) {
                return new SearchExplain(List.of(), "", List.of(), rejectedByThreshold);
            }
            return new SearchExplain(
                    profile.tokensUsed(),
                    profile.normalizedIntent(),
                    profile.matchedSignals(),
                    rejectedByThreshold
            );
        }

        public List<String> getTokensUsed() {
            return tokensUsed;
        }

        public String getNormalizedIntent() {
            return normalizedIntent;
        }

        public List<String> getMatchedSignals() {
            return matchedSignals;
        }

        public boolean isRejectedByThreshold() {
            return rejectedByThreshold;
        }
    }

    /**
     * Carries one query's processed form between search stages and is never exposed outside this
     * class.
     */
    private record SearchQueryProfile(
            String normalizedQuery,
            String normalizedIntent,
            List<String> tokensUsed,
            List<String> matchedSignals
    ) {
    }

    /**
     * Lightweight listing view that leaves out SQL text and keywords.
     */
    public record SnippetSummary(
            String id,
            String snippetName,
            String description,
            String filePath,
            List<String> tables,
            boolean hasDateLiteral
    ) {
    }

    /**
     * 分页模式获取所有 Snippet
     * @param offset 起始位置
     * @param limit  每页数量
     * @return 分页结果
     */
    public SnippetListResult listSnippets(int offset, int limit) {
        try {
            // The total comes from a separate count, which itself returns 0 on failure, so hasMore
            // can only be true when the count succeeded.
            int total = countAllSnippets();
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT id, file_path, snippet_name, description, tables_json, has_date_literal, rewrite_policy, snippet_order " +
                            "FROM sql_snippet ORDER BY file_path, snippet_order LIMIT ? OFFSET ?", limit, offset);
            List<SnippetSummary> snippets = rows.stream()
                    .map(row -> new SnippetSummary(
                            (String) row.get("id"),
                            (String) row.get("snippet_name"),
                            (String) row.get("description"),
                            (String) row.get("file_path"),
                            parseJsonList((String) row.get("tables_json")),
                            row.get("has_date_literal") != null && ((Number) row.get("has_date_literal")).intValue() == 1
                    ))
                    .toList();
            // For total 25, offset 20 and limit 10 the page holds 5 rows and 25 < 25 is false, so
            // no more pages.
            boolean hasMore = (offset + snippets.size()) < total;
            return new SnippetListResult(snippets, total, hasMore);
        } catch (Exception e) {
            log.warn("Failed to list snippets: {}", e.getMessage());
            return new SnippetListResult(Collections.emptyList(), 0, false);
        }
    }

    /**
     * @deprecated 建议使用分页接口 listSnippets(offset, limit)。
     */
    @Deprecated
    public List<SnippetSummary> listAllSnippets() {
        try {
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT id, file_path, snippet_name, description, tables_json, has_date_literal, rewrite_policy, snippet_order FROM sql_snippet ORDER BY file_path, snippet_order");

            // Loads every row in one query, in the same file and order sequence as the paged
            // listing.
            return rows.stream()
                    .map(row -> new SnippetSummary(
                            (String) row.get("id"),
                            (String) row.get("snippet_name"),
                            (String) row.get("description"),
                            (String) row.get("file_path"),
                            parseJsonList((String) row.get("tables_json")),
                            row.get("has_date_literal") != null && ((Number) row.get("has_date_literal")).intValue() == 1
                    ))
                    .toList();
        } catch (Exception e) {
            log.warn("Failed to list all snippets: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 统计数据库中的 Snippet 总数
     * @return 总数量
     */
    public int countAllSnippets() {
        try {
            Integer count = snippetJdbc.queryForObject("SELECT COUNT(*) FROM sql_snippet", Integer.class);
            // A null count is reported as zero.
            return count != null ? count : 0;
        } catch (Exception e) {
            log.warn("Failed to count snippets: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * 分页结果对象
     */
    public static class SnippetListResult {
        private final List<SnippetSummary> snippets;
        private final int total;
        private final boolean hasMore;
        /**
         * The snippet list is stored as an immutable copy, and null becomes an empty list.
         */
        public SnippetListResult(List<SnippetSummary> snippets, int total, boolean hasMore) {
            this.snippets = snippets != null ? List.copyOf(snippets) : List.of();
            this.total = total;
            this.hasMore = hasMore;
        }
        public List<SnippetSummary> getSnippets() { return snippets; }
        public int getTotal() { return total; }
        public boolean isHasMore() { return hasMore; }
    }

}

/*
 * Finds signals related to a set of seed tables by reading past SQL runs from the
 * information-schema task history. A single query covers a window of at most 14 days, keeps only
 * terminated SQL tasks whose input tables name a seed table, and returns one pre-aggregated row
 * per signature. mine parses each row and feeds per-key accumulators held in local maps: TableAcc
 * for related tables, JoinAcc for equi-join edges, MetricAcc for aggregate expressions and
 * VerifiedQueryAcc for repeated query texts. The build methods then grade each accumulator as
 * high, medium or low confidence, sort the results and trim them. A query timeout, failure or
 * interrupt returns an empty MiningSignals whose reason string names the cause.
 */
package com.mivelor.server.knowledge.build.task;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.SqlQueryRunner;
import com.mivelor.server.util.SqlLiterals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * MaxCompute 查询历史挖掘器——从真实执行的 SQL 中提取表关联、JOIN 关系、聚合指标等语义信号。
 *
 * <p>通过查询 {@code INFORMATION_SCHEMA.TASKS_HISTORY} 中的 operation_text，利用 {@link SqlAstAnalyzer} 做 AST 分析，
 * 为语义包构建提供关联表/JOIN/指标/验证查询候选，<b>不调用任何 LLM</b>。
 *
 * <pre>
 * Pre-filter （WHERE instr × N + ds + task_type + status）
 *             ↓
 * TASKS_HISTORY 命中行（含 operation_text） → 按 signature 聚合
 *             ↓
 * 信号提取：
 * 1. input_tables → 表级集合
 * 2. SqlAstAnalyzer → JOIN ON 边
 * 3. SqlAstAnalyzer + MetricCanonicalizer → 聚合表达式
 * 4. SQL 指纹 → 验证查询
 *             ↓
 * 按信号类型分别排序、裁剪 → 输出 MiningSignals
 * </pre>
 *
 * <h3>关键设计决策</h3>
 * <ul>
 *   <li><b>服务端跨 ds 预聚合</b>: 按 {@code signature} 聚合让 IS 在服务端用 COUNT 算好 run/author/day 数，返回值每 signature 一行。</li>
 *   <li><b>表名匹配</b>: 规范化全名 + 短名。</li>
 *   <li><b>instr 匹配</b>: 用 instr() 替代 LIKE '%pattern%'。</li>
 * </ul>
 *
 * @see SqlAstAnalyzer 统一 AST 分析器（JOIN + Aggregate）
 * @see MiningSignals 挖掘信号输出（含 JOIN 候选 + 指标候选）
 */
@Service
public class QueryHistoryMiner {

    private static final Logger log = LoggerFactory.getLogger(QueryHistoryMiner.class);

    private final SqlQueryRunner sqlRunner;
    /**
     * Used only by parseInputTables, to read input_tables values that arrive as JSON arrays.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Value("${maxquery.semantic-build.mining.support-min:3}")
    private int supportMin = 3;

    @Value("${maxquery.semantic-build.mining.authors-min:2}")
    private int authorsMin = 2;

    @Value("${maxquery.semantic-build.mining.distinct-days-min:2}")
    private int distinctDaysMin = 2;

    @Value("${maxquery.semantic-build.mining.jaccard-min:0.15}")
    private double jaccardMin = 0.15;

    /**
     * Goes into the LIMIT of the history query, so at most this many signatures are examined per
     * call.
     */
    @Value("${maxquery.semantic-build.mining.max-rows:5000}")
    private int maxRows = 5000;

    /**
     * Caps the related-table, join and metric candidate lists; verified queries use their own
     * fixed cap of 20.
     */
    @Value("${maxquery.semantic-build.mining.top-n:20}")
    private int topN = 20;


    /**
     * Maximum time allowed for the historical SQL fetching step.
     * Default 600 seconds.
     */
    @Value("${maxquery.semantic-build.mining.sql-timeout-seconds:600}")
    private int sqlTimeoutSeconds = 600;

    @Value("${maxquery.semantic-build.mining.fetch-operation-text:true}")
    private boolean fetchOperationText = true;

    /**
     * When false, no AST analysis runs, so only related-table and verified-query signals are
     * produced, and both parse counters stay at zero.
     */
    @Value("${maxquery.semantic-build.mining.join-metric-enabled:true}")
    private boolean joinMetricEnabled = true;

    /** 每个候选表存的样本 SQL 条数（防撑爆） */
    private static final int SAMPLE_SQL_LIMIT = 2;
    /** 单条样本 SQL 最大字符数 */
    private static final int SAMPLE_SQL_TRUNCATE_LEN = 4096;

    public QueryHistoryMiner(SqlQueryRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    /**
     * 主入口：挖掘种子表的相关表信号。
     *
     * @param connectionId MaxCompute 连接 ID
     * @param project      项目名
     * @param seedTables   种子表全名列表
     * @param windowDays   查询历史窗口天数
     * @return 挖掘信号
     */
    public MiningSignals mine(String connectionId, String project,
                              List<String> seedTables, int windowDays) {
        // One timestamp is taken up front and stamped on every MiningSignals this call returns,
        // the early exits included.
        long now = System.currentTimeMillis();

        if (connectionId == null || connectionId.isBlank()) {
            return new MiningSignals(List.of(), windowDays, now, 0, "no_connection");
        }
        if (seedTables == null || seedTables.isEmpty()) {
            return new MiningSignals(List.of(), windowDays, now, 0, "no_seed_tables");
        }

        // 1. 规范化种子表名，构建短名集合
        Set<String> seedSet = new HashSet<>();
        Set<String> seedShortNames = new HashSet<>();
        // Blank entries are skipped. If every entry is blank, the match clause falls back to 1=1,
        // but no row can match a seed, so the call ends with "no_history".
        for (String t : seedTables) {
            if (t == null || t.isBlank()) continue;
            // normalize strips surrounding quotes and lowercases the name; shortName keeps the
            // text after the last dot, so "Proj.Orders" gives full name "proj.orders" and short
            // name "orders".
            String norm = normalize(t);
            seedSet.add(norm);
            seedShortNames.add(shortName(norm));
        }

        // 2. 构造 TASKS_HISTORY 查询 SQL——跨 ds 预聚合：
        //    - 一次 SQL 跑完整窗口（最多 14 天）、按 signature 分组、COUNT(*) 作为 run_cnt，
        //      返回每 signature 一行。
        //    - distinct_days_cnt / authors_cnt 由 IS 算好，结果里自带。
        //    - 种子表匹配用 instr 而非 LIKE '%pattern%'。
        int days = Math.max(1, Math.min(windowDays, 14));
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd");
        // The lower ds bound is days-1 before today, so days = 7 reads today plus six earlier
        // partitions. It is written as a yyyyMMdd number because the query compares ds
        // numerically.
        long startDs = Long.parseLong(LocalDate.now().minusDays(days - 1L).format(fmt));

        // Seeds are matched under the given project only, as the quoted token "project.short".
        String matchClause = buildInstrMatchClause(project, seedShortNames);

        // operation_text 与聚合结果在同一条 SELECT 里返回，一趟拿齐聚合结果 + 样本 SQL。
        String sql = ("""
                SET odps.namespace.schema=true;
                SELECT
                  ANY_VALUE(inst_id) AS sample_inst_id,
                  ANY_VALUE(owner_name) AS sample_owner,
                  ANY_VALUE(TO_CHAR(start_time, 'yyyy-mm-dd')) AS sample_day,
                  ANY_VALUE(input_tables) AS input_tables,
                  ANY_VALUE(operation_text) AS operation_text,
                  COUNT(*) AS run_cnt,
                  COUNT(DISTINCT owner_name) AS authors_cnt,
                  COUNT(DISTINCT TO_CHAR(start_time, 'yyyy-mm-dd')) AS distinct_days_cnt
                FROM SYSTEM_CATALOG.INFORMATION_SCHEMA.TASKS_HISTORY
                WHERE ds >= %d
                  AND task_catalog = '%s'
                  AND task_type = 'SQL'
                  AND status = 'Terminated'
                  AND input_tables IS NOT NULL
                  AND (%s)
                GROUP BY signature
                LIMIT %d
                """).formatted(startDs, escapeLiteral(project), matchClause, maxRows);

        log.info("[QueryHistoryMiner] 即将执行 IS SQL:\n{}", sql);

        // 在虚拟线程中执行单条 SQL，超时或失败时降级为空信号。
        ExecutorService sqlExecutor = Executors.newVirtualThreadPerTaskExecutor();
        Map<String, Object> result;
        try {
            Future<Map<String, Object>> future = sqlExecutor.submit(
                    () -> sqlRunner.execute(connectionId, sql));
            // The wait is at least one second, even when the setting is zero or negative.
            result = future.get(Math.max(1, sqlTimeoutSeconds), TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            log.warn("[QueryHistoryMiner] IS 查询超时 (>{}s)，降级", sqlTimeoutSeconds);
            return new MiningSignals(List.of(), windowDays, now, 0, "is_query_timeout");
        } catch (ExecutionException ee) {
            // Unwraps the ExecutionException so the reason names the real failure, in the form
            // "is_query_failed:" plus its simple class name.
            Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
            log.warn("[QueryHistoryMiner] IS 查询失败: {}", cause.getMessage());
            return new MiningSignals(List.of(), windowDays, now, 0,
                    "is_query_failed:" + cause.getClass().getSimpleName());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return new MiningSignals(List.of(), windowDays, now, 0, "is_query_interrupted");
        } catch (Exception e) {
            log.warn("[QueryHistoryMiner] IS 查询失败: {}", e.getMessage());
            return new MiningSignals(List.of(), windowDays, now, 0,
                    "is_query_failed:" + e.getClass().getSimpleName());
        } finally {
            sqlExecutor.shutdownNow();
        }

        // Diagnostic dump of the result map's shape. Lists show their size and first element;
        // other values are cut to 100 characters.
        log.info("[QueryHistoryMiner] result map keys: {}", result.keySet());
        // Dump each key's value shape so we can see where rows live in the result map.
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            Object v = entry.getValue();
            String hint;
            if (v == null) {
                hint = "null";
            } else if (v instanceof List<?> l) {
                hint = "List size=" + l.size()
                        + (l.isEmpty() ? "" : " first=" + l.get(0));
            } else if (v instanceof Map<?, ?> m) {
                hint = "Map size=" + m.size();
            } else {
                String s = String.valueOf(v);
                hint = v.getClass().getSimpleName() + "="
                        + (s.length() > 100 ? s.substring(0, 100) : s);
            }
            log.info("[QueryHistoryMiner]   result['{}'] = {}", entry.getKey(), hint);
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getOrDefault("rows", List.of());
        log.info("[QueryHistoryMiner] IS 查询返回 {} 行（windowDays={} project={} seeds={}）",
                rows.size(), days, project, seedShortNames);
        if (rows.isEmpty()) {
            return new MiningSignals(List.of(), windowDays, now, 0, "no_history");
        }

        // 4. 每行就是一个 signature 的预聚合结果：A（input_tables 反查） +
        //    B（JOIN AST）+ C（MetricCanonicalizer）三路信号都在这趟循环里出。
        Map<String, TableAcc> stats = new HashMap<>();
        // Counts only the rows that touch a seed; this becomes the denominator of the Jaccard
        // ratio below.
        int seedHitSignatures = 0;
        long seedHitTotalRuns = 0;
        Map<String, JoinAcc> joinStats = new HashMap<>();
        Map<String, MetricAcc> metricStats = new HashMap<>();
        // Index of SQL fingerprints → stats.
        //   Fingerprint = whitespace-collapsed lowercase SQL.
        //   Signatures with identical fingerprints accumulate runs/authors/distinctDays.
        Map<String, VerifiedQueryAcc> vqStats = new LinkedHashMap<>();
        // Counters for AST parse success rate
        int parsableSqlCount = 0;
        int unparsableSqlCount = 0;
        int totalScanned = 0;

        for (Map<String, Object> row : rows) {
            totalScanned++;
            // Each field falls back to its ungrouped column name (inst_id, owner_name, day), so
            // rows in either shape can be read.
            String instId = strOf(firstNonNull(row.get("sample_inst_id"), row.get("inst_id")));
            String owner = strOf(firstNonNull(row.get("sample_owner"), row.get("owner_name")));
            String day = strOf(firstNonNull(row.get("sample_day"), row.get("day")));
            String inputTablesRaw = strOf(row.get("input_tables"));
            // A missing or unreadable run_cnt counts as one run; a missing author count or day
            // count likewise counts as one.
            int runCnt = intOf(row.get("run_cnt"), 1);
            int authorsCnt = intOf(firstNonNull(row.get("authors_cnt"), 1), 1);
            int distinctDaysCnt = intOf(firstNonNull(row.get("distinct_days_cnt"), 1), 1);

            List<String> tables = parseInputTables(inputTablesRaw);
            // A row whose input_tables cannot be parsed is dropped before the seed check, so it
            // adds nothing to any signal or to the seed-hit count.
            if (tables.isEmpty()) continue;

            Set<String> normTables = new HashSet<>();
            for (String t : tables) normTables.add(normalize(t));

            // Does this signature touch any seed?
            boolean hitsSeed = false;
            // The client-side check accepts an exact normalized name or just a matching short
            // name. A returned row is still skipped if none of its parsed tables passes.
            for (String n : normTables) {
                if (seedSet.contains(n) || seedShortNames.contains(shortName(n))) {
                    hitsSeed = true;
                    break;
                }
            }
            if (!hitsSeed) continue;
            seedHitSignatures++;
            seedHitTotalRuns += runCnt;

            // ─── SQL 指纹：用指纹归并同一 SQL 的多次执行，建立 vqStats 索引 ───
            String operationText = strOf(row.get("operation_text"));
            if (operationText != null && !operationText.isBlank()) {
                String vqFp = sqlFingerprint(operationText);
                if (vqFp != null && !vqFp.isEmpty()) {
                    Set<String> involved = new LinkedHashSet<>();
                    for (String t : normTables) {
                        // Involved tables are stored as short names and include the seeds
                        // themselves.
                        involved.add(shortName(t));
                    }
                    vqStats.computeIfAbsent(vqFp, k -> new VerifiedQueryAcc())
                            .addRun(operationText, instId, owner, day, runCnt, authorsCnt, distinctDaysCnt, involved);
                }
            }

            for (String n : normTables) {
                // Each non-seed table in the signature gains one signature, plus that row's run,
                // author and day counts.
                if (seedSet.contains(n) || seedShortNames.contains(shortName(n))) continue;
                stats.computeIfAbsent(n, k -> new TableAcc())
                        .addSignature(instId, owner, day, runCnt, authorsCnt, distinctDaysCnt, operationText);
            }

            // AST-aware JOIN / Metric —— 直接用本趟返回的 operation_text
            if (joinMetricEnabled && operationText != null && !operationText.isBlank()) {
                // Analysis runs on the single sample text of the signature, not on every run in
                // it.
                SqlAstAnalyzer.AstResult ast = SqlAstAnalyzer.analyze(operationText);

                if (!ast.parsable()) {
                    unparsableSqlCount++;
                    // The continue skips only the join and metric steps for this row; the table
                    // and verified-query stats recorded above are kept.
                    continue; // 解析失败的 SQL 不进入 JOIN/Metric 信号，但之前的 A 仍有效
                }
                parsableSqlCount++;

                // B: JOIN 信号 —— equi-join 边；指纹由左表/左列 + 右表/右列拼接
                for (SqlAstAnalyzer.JoinPair jp : ast.joins()) {
                    // The key keeps the pair's left/right order as reported, so the same two
                    // columns reported in swapped order would form a separate key.
                    String fp = jp.leftTable() + "|" + jp.leftColumn()
                              + "::" + jp.rightTable() + "|" + jp.rightColumn();
                    joinStats.computeIfAbsent(fp, k -> new JoinAcc(jp))
                            .addSignature(instId, owner, day, runCnt, authorsCnt, distinctDaysCnt, operationText);
                }

                // C: Metric 信号 —— 排除 profile SQL（值域探查不是业务指标）
                //     如果 SQL 中含有 >= 2 个形如 `\w+__(min|max|non_null|distinct|p\d+|std|avg|...)` 的列别名，
                //     判为 profile SQL，此次指标信号整体丢弃（不累积 MetricAcc）。
                boolean profileSql = isProfileSql(operationText);
                if (!profileSql) {
                    for (SqlAstAnalyzer.AggregateExpr ae : ast.aggregates()) {
                        MetricCanonicalizer.CanonicalResult cr = MetricCanonicalizer.canonicalize(ae.exprText());
                        // Expressions the canonicalizer rejects (null result) produce no metric.
                        if (cr == null) continue;

                        // Metrics merge by canonical fingerprint. The table hint of the first
                        // occurrence is kept and later hints are ignored.
                        metricStats.computeIfAbsent(cr.fingerprint(),
                                        k -> new MetricAcc(cr, ae.tableHint()))
                                .addSignature(instId, owner, day, runCnt, authorsCnt, distinctDaysCnt,
                                        ae.alias(), ae.exprText(), operationText);
                    }
                }
            }
        }

        log.info("[QueryHistoryMiner] V3 聚合：seedHitSignatures={} totalRuns={} stats.size={} joinStats={} metricStats={} vqStats={}",
                seedHitSignatures, seedHitTotalRuns, stats.size(), joinStats.size(), metricStats.size(), vqStats.size());

        // All four maps can be empty even after seed hits, for example when every hit signature
        // reads only seed tables and has no operation_text.
        if (stats.isEmpty() && joinStats.isEmpty() && metricStats.isEmpty() && vqStats.isEmpty()) {
            return new MiningSignals(List.of(), windowDays, now, totalScanned, "no_history");
        }

        // 6. 以 seed 命中签名数量近似 "P(Seed)"——这里用 seedHitSignatures（non-dedup）。
        int seedHitCount = Math.max(seedHitSignatures, 1);
        List<MiningSignals.RelatedTableCandidate> candidates = new ArrayList<>();
        for (Map.Entry<String, TableAcc> e : stats.entrySet()) {
            TableAcc acc = e.getValue();
            int support = acc.sigCount;                   // 出现在多少条不同 signature 里
            long totalRuns = acc.totalRuns;
            int authors = acc.maxAuthors;
            int distinctDays = acc.maxDays;
            double jaccard = (double) support / seedHitCount;

            if (support < 1) continue;

            String confidence;
            // Examples: support 3 gives high; support 2 with 12 runs gives high; support 1 with 6
            // runs gives medium; support 1 with 3 runs gives low.
            if (support >= 3 || (support >= 2 && totalRuns >= 10)) {
                confidence = "high";
            } else if (support >= 2 || totalRuns >= 5) {
                confidence = "medium";
            } else {
                confidence = "low";
            }

            List<String> samples = new ArrayList<>(acc.instIds);
            // At most 3 sample instance ids, taken from the up to 5 kept by the accumulator, in
            // insertion order.
            if (samples.size() > 3) samples = samples.subList(0, 3);
            candidates.add(new MiningSignals.RelatedTableCandidate(
                    e.getKey(), support, authors, distinctDays,
                    Math.round(jaccard * 10000.0) / 10000.0, confidence, samples,
                    new ArrayList<>(acc.sampleSqls)
            ));
        }

        // 7. 排序（support DESC, authors DESC）+ topN 裁剪
        candidates.sort((a, b) -> {
            int s = Integer.compare(b.support(), a.support());
            if (s != 0) return s;
            return Integer.compare(b.authors(), a.authors());
        });
        if (candidates.size() > topN) {
            candidates = candidates.subList(0, topN);
        }

        // 7.5 JOIN 候选构建
        List<MiningSignals.JoinCandidate> joinCandidates = buildJoinCandidates(joinStats);

        // 7.6 指标候选构建
        List<MiningSignals.MetricCandidate> metricCandidates = buildMetricCandidates(metricStats);

        // 7.7 VerifiedQuery 候选构建
        List<MiningSignals.VerifiedQueryCandidate> vqCandidates = buildVerifiedQueryCandidates(vqStats);

        // A null reason marks a successful mine; the early returns use the shorter constructor
        // with a reason code.
        return new MiningSignals(
                candidates,          // A: 表关联
                joinCandidates,      // B: JOIN 关系
                metricCandidates,    // C: 聚合指标
                vqCandidates,        // 验证查询库
                windowDays, now, totalScanned,
                parsableSqlCount, unparsableSqlCount,
                null);
    }

    // ─── VerifiedQuery 候选构建 ───

    /**
     * Build verified query candidates from the SQL fingerprint stats.
     * Sorted by totalRuns DESC, then authors DESC, then distinct days DESC.
     * Limit to top 20 per batch.
     */
    private List<MiningSignals.VerifiedQueryCandidate> buildVerifiedQueryCandidates(
            Map<String, VerifiedQueryAcc> vqStats) {
        if (vqStats.isEmpty()) return List.of();

        List<MiningSignals.VerifiedQueryCandidate> all = new ArrayList<>(vqStats.size());
        for (Map.Entry<String, VerifiedQueryAcc> e : vqStats.entrySet()) {
            VerifiedQueryAcc acc = e.getValue();

            // 置信度分层
            String confidence;
            // Examples: 12 runs gives high; 6 runs by 1 author gives medium; 2 runs by 2 authors
            // also gives medium, since either condition is enough.
            if (acc.totalRuns >= 10 || acc.maxAuthors >= 3) {
                confidence = "high";
            } else if (acc.totalRuns >= 5 || acc.maxAuthors >= 2) {
                confidence = "medium";
            } else {
                confidence = "low";
            }

            all.add(new MiningSignals.VerifiedQueryCandidate(
                    e.getKey(),
                    acc.sqlText,
                    acc.firstInstId,
                    acc.firstOwner,
                    acc.firstDay,
                    acc.totalRuns,
                    acc.maxAuthors,
                    acc.maxDays,
                    confidence,
                    new ArrayList<>(acc.involvedTables)));
        }

        // 按 totalRuns DESC 排序，同 totalRuns 按 authors、distinctDays 排
        all.sort((a, b) -> {
            int byRuns = Long.compare(b.totalRuns(), a.totalRuns());
            if (byRuns != 0) return byRuns;
            int byAuth = Integer.compare(b.authors(), a.authors());
            if (byAuth != 0) return byAuth;
            return Integer.compare(b.distinctDays(), a.distinctDays());
        });

        // 上限 20
        if (all.size() > 20) {
            // subList returns a view of the sorted list; the cap of 20 ignores topN.
            all = all.subList(0, 20);
        }
        return all;
    }

    // ─── JOIN 候选构建 ───

    /**
     * 从 JOIN 聚合统计构建 JOIN 候选列表。
     */
    private List<MiningSignals.JoinCandidate> buildJoinCandidates(Map<String, JoinAcc> joinStats) {
        List<MiningSignals.JoinCandidate> result = new ArrayList<>();

        for (Map.Entry<String, JoinAcc> e : joinStats.entrySet()) {
            JoinAcc acc = e.getValue();
            int support = acc.sigCount;
            long totalRuns = acc.totalRuns;
            int authors = acc.maxAuthors;
            int days = acc.maxDays;

            // 有任何 JOIN 信号就收录（哪怕一次，都意味着某个人真的 JOIN 过这两张表）
            if (support < 1) continue;

            String confidence;
            // An edge flagged lowConfidence by the analyzer is graded low whatever its counts.
            if (acc.pair.lowConfidence()) {
                confidence = "low";
            } else if (support >= 3 || (support >= 2 && totalRuns >= 10)) {
                confidence = "high";
            } else if (support >= 2 || totalRuns >= 5) {
                confidence = "medium";
            } else {
                confidence = "low";
            }

            List<String> samples = new ArrayList<>(acc.instIds);
            if (samples.size() > 3) samples = samples.subList(0, 3);

            result.add(new MiningSignals.JoinCandidate(
                    e.getKey(),
                    acc.pair.leftTable(), acc.pair.rightTable(),
                    acc.pair.leftColumn(), acc.pair.rightColumn(),
                    acc.pair.joinType(),
                    support, authors, days, confidence,
                    samples, acc.pair.lowConfidence(),
                    new ArrayList<>(acc.sampleSqls)
            ));
        }

        // 按 support DESC 排序
        result.sort((a, b) -> Integer.compare(b.support(), a.support()));

        // topN 裁剪
        return result.size() > topN ? result.subList(0, topN) : result;
    }

    // ─── 指标候选构建 ───

    /**
     * 从聚合统计构建指标候选列表，按 support DESC 排序并做 topN 裁剪。
     */
    private List<MiningSignals.MetricCandidate> buildMetricCandidates(Map<String, MetricAcc> metricStats) {
        List<MiningSignals.MetricCandidate> result = new ArrayList<>();

        for (Map.Entry<String, MetricAcc> e : metricStats.entrySet()) {
            MetricAcc acc = e.getValue();
            int support = acc.sigCount;
            long totalRuns = acc.totalRuns;
            int authors = acc.maxAuthors;
            int days = acc.maxDays;

            // 单次出现也收录（confidence=low 标注），confidence 分层会把低置信项排到列表尾部。
            if (support < 1) continue;

            String confidence;
            if (support >= 3 || (support >= 2 && totalRuns >= 10)) {
                confidence = "high";
            } else if (support >= 2 || totalRuns >= 5) {
                confidence = "medium";
            } else {
                confidence = "low";
            }

            List<String> samples = new ArrayList<>(acc.instIds);
            if (samples.size() > 3) samples = samples.subList(0, 3);

            // The canonical display form is only a fallback. The most frequent raw expression text
            // replaces it, and the most frequent alias is prefixed, so alias gmv with SUM(amount)
            // shows as "gmv = SUM(amount)".
            String displayExpr = acc.canonical.displayExpression();
            // 用最常见的显示表达式版本
            String mostCommon = acc.findMostCommonDisplay();
            if (mostCommon != null) {
                displayExpr = mostCommon;
            }

            // alias: 找出现频次最高的 alias
            String alias = acc.findMostCommonAlias();
            if (alias != null && !alias.isBlank()) {
                displayExpr = alias + " = " + displayExpr;
            }

            result.add(new MiningSignals.MetricCandidate(
                    e.getKey(),
                    acc.canonical.aggregateFunction(),
                    displayExpr,
                    acc.canonical.canonicalForm(),
                    acc.tableHint,
                    acc.canonical.hasDistinct(),
                    acc.canonical.hasFilter(),
                    acc.canonical.hasWindow(),
                    support, authors, days, confidence, samples,
                    new ArrayList<>(acc.sampleSqls),
                    alias
            ));
        }

        // 按 support DESC 排序
        result.sort((a, b) -> Integer.compare(b.support(), a.support()));

        // topN 裁剪
        return result.size() > topN ? result.subList(0, topN) : result;
    }

    /**
     * 收集一条样本 operation_text 到聚合器（供 LLM 作为上下文片段）。
     * 超过 {@link #SAMPLE_SQL_LIMIT} 直接丢弃；单条超过 {@link #SAMPLE_SQL_TRUNCATE_LEN} 截断。
     * 去重：前 200 字相同的 SQL 不重复存。
     */
    private static void collectSampleSql(List<String> sampleSqls, String operationText) {
        // The limit check comes before truncation, so once two samples are stored, later texts are
        // not examined at all.
        if (operationText == null || operationText.isBlank()) return;
        if (sampleSqls.size() >= SAMPLE_SQL_LIMIT) return;
        // A 5000-character text keeps its first 4096 characters plus the "...[truncated]" marker.
        String truncated = operationText.length() > SAMPLE_SQL_TRUNCATE_LEN
                ? operationText.substring(0, SAMPLE_SQL_TRUNCATE_LEN) + "...[truncated]"
                : operationText;
        // 粗粒度去重——取头 200 字作为指纹
        String key = truncated.length() > 200 ? truncated.substring(0, 200) : truncated;
        for (String existing : sampleSqls) {
            String existingKey = existing.length() > 200 ? existing.substring(0, 200) : existing;
            if (existingKey.equals(key)) return;
        }
        sampleSqls.add(truncated);
    }

    // ─── 内部聚合器 ───

    /** JOIN 聚合器：维护单个 JOIN 边的信号频次。 */
    private static class JoinAcc {
        /**
         * sigCount is the number of signatures using this edge. totalRuns sums their runs.
         * maxAuthors and maxDays take the largest per-signature count, because counts from
         * separate signatures cannot be unioned into a distinct total.
         */
        final SqlAstAnalyzer.JoinPair pair;
        final Set<String> instIds = new LinkedHashSet<>();
        final List<String> sampleSqls = new ArrayList<>();
        int sigCount = 0;
        long totalRuns = 0;
        int maxAuthors = 0;
        int maxDays = 0;
        JoinAcc(SqlAstAnalyzer.JoinPair pair) { this.pair = pair; }

        void addSignature(String inst, String owner, String day,
                          int runCnt, int authorsCnt, int distinctDaysCnt, String operationText) {
            sigCount++;
            // Each signature adds at least one run, even if its run_cnt is zero or negative.
            totalRuns += Math.max(1, runCnt);
            maxAuthors = Math.max(maxAuthors, authorsCnt);
            maxDays = Math.max(maxDays, distinctDaysCnt);
            // Keeps up to 5 distinct non-null instance ids in first-seen order.
            if (inst != null && instIds.size() < 5) instIds.add(inst);
            collectSampleSql(sampleSqls, operationText);
        }
    }

    /** 指标聚合器：维护单个指纹的信号频次 + 候选元数据。 */
    private static class MetricAcc {
        final MetricCanonicalizer.CanonicalResult canonical;
        final String tableHint;
        final Set<String> instIds = new LinkedHashSet<>();
        final List<String> sampleSqls = new ArrayList<>();
        int sigCount = 0;
        long totalRuns = 0;
        int maxAuthors = 0;
        int maxDays = 0;
        // 显示表达式 / alias 计数映射（用于选最常见版本）
        final Map<String, Integer> displayCounts = new HashMap<>();
        final Map<String, Integer> aliasCounts = new HashMap<>();
        MetricAcc(MetricCanonicalizer.CanonicalResult canonical, String tableHint) {
            this.canonical = canonical;
            this.tableHint = tableHint;
        }

        void addSignature(String inst, String owner, String day,
                          int runCnt, int authorsCnt, int distinctDaysCnt,
                          String alias, String displayExpr, String operationText) {
            sigCount++;
            totalRuns += Math.max(1, runCnt);
            maxAuthors = Math.max(maxAuthors, authorsCnt);
            maxDays = Math.max(maxDays, distinctDaysCnt);
            if (inst != null && instIds.size() < 5) instIds.add(inst);
            if (displayExpr != null) displayCounts.merge(displayExpr, 1, Integer::sum);
            if (alias != null && !alias.isBlank()) aliasCounts.merge(alias, 1, Integer::sum);
            collectSampleSql(sampleSqls, operationText);
        }

        /**
         * On equal counts, the winner depends on HashMap iteration order.
         */
        String findMostCommonDisplay() {
            return displayCounts.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
        }

        String findMostCommonAlias() {
            return aliasCounts.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
        }
    }

    // ─── profile SQL 过滤 ───

    /**
     * 检测 SQL 是不是 profile 扫描（列值域统计 SQL）。
     *
     * <p>特征：SQL 中出现 >= 2 个形如 {@code \w+__(non_null|distinct|min|max|minlen|maxlen|pNN|std|avg|outlier)} 的别名（不区分大小写）。
     *
     * <p>命中后不进 MetricAcc，避免统计口径被当作业务指标。
     */
    private static final Pattern PROFILE_ALIAS_PATTERN = Pattern.compile(
            "\\b\\w+__(?:non_null|distinct|min|max|minlen|maxlen|p\\d+|std|avg|outlier)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Stops scanning at the second match; a null text is never a profile SQL.
     */
    static boolean isProfileSql(String operationText) {
        if (operationText == null) return false;
        Matcher m = PROFILE_ALIAS_PATTERN.matcher(operationText);
        int hits = 0;
        while (m.find()) {
            hits++;
            if (hits >= 2) return true; // >= 2 个 __stat 别名 → profile SQL
        }
        return false;
    }

    // ─── 内部工具 ───

    private List<String> parseInputTables(String raw) {
        // Accepts four shapes: a JSON array such as ["p.a","p.b"]; one quoted name; a comma list
        // with quotes and brackets removed from each piece; or a bare single name. A malformed
        // array such as ["p.a" throws, which yields an empty list, so the row is skipped.
        if (raw == null || raw.isBlank()) return List.of();
        String trimmed = raw.trim();
        try {
            if (trimmed.startsWith("[")) {
                return mapper.readValue(trimmed,
                        new TypeReference<List<String>>() {});
            }
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                return List.of(trimmed.substring(1, trimmed.length() - 1));
            }
            if (trimmed.contains(",")) {
                List<String> out = new ArrayList<>();
                for (String s : trimmed.split(",")) {
                    String c = s.trim().replace("\"", "").replace("[", "").replace("]", "");
                    if (!c.isEmpty()) out.add(c);
                }
                return out;
            }
            return List.of(trimmed);
        } catch (Exception e) {
            log.debug("[QueryHistoryMiner] parseInputTables 失败 raw=`{}`: {}", trimmed, e.getMessage());
            return List.of();
        }
    }

    /**
     * Null becomes the empty string; "\"P.Orders\"" becomes "p.orders". Only one pair of outer
     * quotes is removed.
     */
    private String normalize(String table) {
        if (table == null) return "";
        String t = table.trim();
        if (t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        return t.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the text after the last dot, or the whole input when there is no dot:
     * "proj.sch.orders" gives "orders".
     */
    private String shortName(String fqn) {
        int i = fqn.lastIndexOf('.');
        return i >= 0 ? fqn.substring(i + 1) : fqn;
    }

    /**
     * 按短名生成 LIKE '%name%' 的 OR 子句。
     */
    private String buildSeedOrClause(Set<String> seedShortNames) {
        // Builds input_tables LIKE '%name%' terms joined with OR; an empty set yields 1=1.
        if (seedShortNames.isEmpty()) return "1=1";
        List<String> parts = new ArrayList<>();
        for (String s : seedShortNames) {
            parts.add("input_tables LIKE '%" + escapeLiteral(s) + "%'");
        }
        return String.join(" OR ", parts);
    }

    /**
     * 按 project.table 生成 LIKE 匹配的 OR 子句。
     */
    private String buildFullyQualifiedOrClause(String project, Set<String> seedShortNames) {
        // Builds LIKE terms on "project.name" joined with OR; a null or empty set yields 1=1.
        if (seedShortNames == null || seedShortNames.isEmpty()) return "1=1";
        String esc = escapeLiteral(project);
        List<String> parts = new ArrayList<>();
        for (String s : seedShortNames) {
            parts.add("input_tables LIKE \"%" + esc + "." + escapeLiteral(s) + "%\"");
        }
        return String.join(" OR ", parts);
    }

    /**
     * 使用 instr() 匹配带双引号的 "project.table"，替代 LIKE '%pattern%'。
     */
    private String buildInstrMatchClause(String project, Set<String> seedShortNames) {
        // With project p and seed orders, this builds instr(input_tables, '"p.orders"') > 0. The
        // embedded quotes require the whole quoted token, so "p.orders_v2" does not match. An
        // empty set yields 1=1.
        if (seedShortNames == null || seedShortNames.isEmpty()) return "1=1";
        String esc = escapeLiteral(project);
        List<String> parts = new ArrayList<>();
        for (String s : seedShortNames) {
            parts.add("instr(input_tables, '\"" + esc + "." + escapeLiteral(s) + "\"') > 0");
        }
        return String.join(" OR ", parts);
    }

    private String escapeLiteral(String s) {
        return SqlLiterals.escape(s);
    }

    /**
     * Keeps null as null rather than the string "null", so the blank checks on operation_text
     * work.
     */
    private String strOf(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static Object firstNonNull(Object a, Object b) {
        return a != null ? a : b;
    }

    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2. Text is parsed as an integer, so "3.0"
     * or "abc" falls back to dft.
     */
    private static int intOf(Object v, int dft) {
        if (v == null) return dft;
        if (v instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (Exception e) {
            return dft;
        }
    }

    /**
     * Same counting rules as JoinAcc, keyed by a related table's normalized name.
     */
    private static class TableAcc {
        final Set<String> instIds = new LinkedHashSet<>();
        final List<String> sampleSqls = new ArrayList<>();
        int sigCount = 0;
        long totalRuns = 0;
        int maxAuthors = 0;
        int maxDays = 0;
        void addSignature(String instId, String owner, String day,
                          int runCnt, int authorsCnt, int distinctDaysCnt, String operationText) {
            sigCount++;
            totalRuns += Math.max(1, runCnt);
            maxAuthors = Math.max(maxAuthors, authorsCnt);
            maxDays = Math.max(maxDays, distinctDaysCnt);
            if (instId != null && instIds.size() < 5) instIds.add(instId);
            collectSampleSql(sampleSqls, operationText);
        }
    }

    /**
     * 验证查询聚合器。
     *
     * <p>以 SQL 指纹为键累积命中统计；最终在 {@link #buildVerifiedQueryCandidates} 里排序并裁剪。
     */
    private static class VerifiedQueryAcc {
        /**
         * Sample text, instance, owner and day all come from the first signature with this
         * fingerprint; later ones only add counts and tables.
         */
        String sqlText;               // 首次出现的 SQL 文本
        String firstInstId;
        String firstOwner;
        String firstDay;
        long totalRuns = 0;
        int maxAuthors = 0;
        int maxDays = 0;
        final Set<String> involvedTables = new LinkedHashSet<>();

        void addRun(String sql, String instId, String owner, String day,
                    int runCnt, int authorsCnt, int distinctDaysCnt, Set<String> tables) {
            if (sqlText == null) {
                sqlText = sql;
                firstInstId = instId;
                firstOwner = owner;
                firstDay = day;
            }
            totalRuns += Math.max(1, runCnt);
            maxAuthors = Math.max(maxAuthors, authorsCnt);
            maxDays = Math.max(maxDays, distinctDaysCnt);
            // Involved tables from every merged signature are unioned, in first-seen order.
            if (tables != null) involvedTables.addAll(tables);
        }
    }

    /**
     * SQL 指纹 = lowercase + 空白坍缩。只用于 miner 内部去重（vqStats 聚合键），
     * 不保证跨表达式语义等价。
     */
    private static String sqlFingerprint(String sql) {
        if (sql == null) return null;
        // "SELECT  a\nFROM t" becomes "select a from t". Only the first 512 normalized characters
        // are kept, so texts that agree that far merge into one entry.
        String n = sql.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        // 截取前 512 字作为指纹，避免超长 SQL 撑爆 HashMap key
        return n.length() > 512 ? n.substring(0, 512) : n;
    }
}

/*
 * Runs benchmark cases from a JSON dataset against the agent and keeps summarized runs in memory.
 * The dataset is loaded from the classpath at construction, and a stream upload can replace it
 * later. Each public run method filters the current case list and passes it to runCasesV2Unified.
 * That method sends each case down one of two paths. A session end-to-end case runs AgentEngine on
 * a temporary session and checks the outcome against the case's expectations. Any other case is
 * routing-only, evaluated through FastRequestRouter and, for PLAN routes, RoutingOrchestrator.
 * Verdicts and session metrics are summed into a BenchmarkRun, which goes into a history capped at
 * twenty entries.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.dto.BenchmarkCaseV2;
import com.mivelor.server.agent.dto.BenchmarkRun;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.service.ConnectionService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * Benchmark 评测服务
 * <p>
 * 委托给 RoutingOrchestrator 进行 taskProfile 解析；
 * 引入 agentEngine + sessionManager，支持 SESSION_E2E 模式真实执行。
 */
@Service
@ConditionalOnProperty(prefix = "benchmark", name = "enabled", havingValue = "true")
public class BenchmarkService {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkService.class);
    /**
     * Classpath path read once in the constructor; the same string is written into every run's
     * metadata and log line as the dataset source.
     */
    private static final String AUTHORITATIVE_BENCHMARK_DATASET = "/benchmark/dev-env-benchmark.json";

    private final RoutingOrchestrator routingOrchestrator;
    /**
     * When this is null, fastRequestRouter is null too, so every routing-only case falls through
     * to the PLAN route.
     */
    @Nullable
    private final ConnectionService connectionService;
    private final FastRequestRouter fastRequestRouter;
    private final BenchmarkDatasetLoader datasetLoader;
    /**
     * Used only to measure the serialized size of emitted events; it is handed to each per-case
     * BenchmarkEventStats.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Injected by setter after construction and may stay null; end-to-end cases are marked SKIP
     * unless both this and sessionManager are present.
     */
    @Nullable
    private AgentEngine agentEngine;
    @Nullable
    private SessionManager sessionManager;
    @Nullable
    private EventEmitterRegistry eventEmitterRegistry;

    /**
     * Optional; when present, end-to-end execution is wrapped so that the session's emitted events
     * reach a BenchmarkEventStats. Without it, clarification counts and SSE bytes come only from
     * session state and metrics.
     */
    @Autowired(required = false)
    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    /**
     * 运行历史（内存存储，最近 20 次）
     */
    private final Map<String, BenchmarkRun> runHistory = new ConcurrentHashMap<>();
    /**
     * Cap enforced by trimAndStoreRun, which evicts the run with the earliest start time once the
     * map holds this many entries.
     */
    private static final int MAX_RUN_HISTORY = 20;

    /**
     * V2 权威数据集缓存
     */
    private volatile List<BenchmarkCaseV2> loadedCasesV2 = List.of();

    public BenchmarkService(
            RoutingOrchestrator routingOrchestrator,
            @Nullable ConnectionService connectionService,
            BenchmarkDatasetLoader datasetLoader
    ) {
        this.routingOrchestrator = routingOrchestrator;
        this.connectionService = connectionService;
        // The router needs a ConnectionService, so it exists only when one was injected.
        this.fastRequestRouter = connectionService != null ? new FastRequestRouter(connectionService) : null;
        this.datasetLoader = datasetLoader;
        // The dataset loads here, before any setter injection runs; a load failure leaves an empty
        // case list instead of failing bean creation.
        loadAuthoritativeCases();
    }

    @Autowired(required = false)
    public void setAgentEngine(AgentEngine agentEngine) {
        this.agentEngine = agentEngine;
    }

    @Autowired(required = false)
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * 加载权威评测数据集 V2（dev-env-benchmark.json）
     */
    private void loadAuthoritativeCases() {
        // getResourceAsStream yields null for a missing resource, and that case is handled apart
        // from parse errors; try-with-resources closes the stream on every path.
        try (InputStream is = getClass().getResourceAsStream(AUTHORITATIVE_BENCHMARK_DATASET)) {
            if (is == null) {
                log.warn("[Benchmark] 权威数据集不存在: {}", AUTHORITATIVE_BENCHMARK_DATASET);
                loadedCasesV2 = List.of();
                return;
            }
            // The whole list is replaced in one assignment; the field is volatile, so a running
            // filter sees either the old list or the new one, never a mix.
            loadedCasesV2 = datasetLoader.loadV2Format(is);
            log.info("[Benchmark] 加载 {} 条权威 V2 用例（source={}）",
                    loadedCasesV2.size(), AUTHORITATIVE_BENCHMARK_DATASET);
        } catch (Exception e) {
            log.warn("[Benchmark] 加载权威 benchmark 数据集失败: {}", e.getMessage());
            // Any exception from the loader empties the case list, so every run method then
            // produces a run with zero cases and passRate 0.0.
            loadedCasesV2 = List.of();
        }
    }

    /**
     * 从 InputStream 加载 V2 评测用例
     */
    public int loadV2FromStream(InputStream inputStream) {
        // Unlike the startup load, a parse failure here keeps the previous case list, because the
        // assignment is never reached; the caller's stream is not closed.
        try {
            this.loadedCasesV2 = datasetLoader.loadV2Format(inputStream);
            log.info("[Benchmark] 重新加载 {} 条 V2 评测用例", loadedCasesV2.size());
            return loadedCasesV2.size();
        } catch (Exception e) {
            log.error("[Benchmark] 解析 V2 评测用例 JSON 失败", e);
            return 0;
        }
    }

    /**
     * 获取已加载的 V2 评测用例列表
     */
    public List<BenchmarkCaseV2> getLoadedCasesV2() {
        // Wraps the list current at call time; a later reload reassigns the field, so this view
        // keeps showing the old cases.
        return Collections.unmodifiableList(loadedCasesV2);
    }

    public String getAuthoritativeDatasetPath() {
        return AUTHORITATIVE_BENCHMARK_DATASET;
    }

    /**
     * 运行指定标签的用例
     */
    public BenchmarkRun runAll(String filterTag) {
        // A null or blank tag selects every case; otherwise a case matches if any of its tags
        // contains filterTag as a substring, e.g. "sql" matches tag "sql-join". Cases with null
        // tags are left out whenever a tag is given.
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> filterTag == null || filterTag.isBlank() ||
                        (c.getTags() != null && c.getTags().stream().anyMatch(t -> t.contains(filterTag))))
                .toList();
        return runCasesV2Unified(cases, "FULL");
    }

    /**
     * 按 runMode 运行
     */
    public BenchmarkRun runV2(BenchmarkCaseV2.RunMode runMode) {
        // Exact enum equality on runMode; the enum name becomes the run's mode label.
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> c.getRunMode() == runMode)
                .toList();
        return runCasesV2Unified(cases, runMode.name());
    }

    /**
     * 统一执行入口（核心）
     * <p>支持 runMode 分流执行语义，统一汇总每个用例的指标聚合结果
     *
     * @param cases   待执行用例列表
     * @param modeLabel 运行模式标签（写入 metadata.mode）
     * @return 汇总后的 BenchmarkRun
     */
    private BenchmarkRun runCasesV2Unified(List<BenchmarkCaseV2> cases, String modeLabel) {
        // The run ID is the first 8 characters of a random UUID; it is the key under which the run
        // is stored and fetched later.
        BenchmarkRun run = new BenchmarkRun();
        run.setRunId(UUID.randomUUID().toString().substring(0, 8));
        run.setStartTime(Instant.now());
        run.setTotalCases(cases.size());
        run.getMetadata().put("dataset", AUTHORITATIVE_BENCHMARK_DATASET);
        run.getMetadata().put("source", "authoritative_v2");
        run.getMetadata().put("mode", modeLabel);

        int passed = 0;
        int failed = 0;
        int skipped = 0;
        List<BenchmarkRun.CaseResult> results = new ArrayList<>();

        // 汇总指标
        long totalInputTokens = 0;
        long totalOutputTokens = 0;
        long totalSseBytes = 0;
        long totalSnapshotBytes = 0;
        long totalTurns = 0;
        int nativeToolCallingTurns = 0;
        List<Long> turnLatencies = new ArrayList<>();

        // requiresEndToEnd decides the evaluation path. Only end-to-end results carry session
        // metrics, so routing-only cases add nothing to the token, byte, turn and latency totals.
        for (BenchmarkCaseV2 bc : cases) {
            BenchmarkRun.CaseResult result;
            if (bc.requiresEndToEnd()) {
                result = evaluateCaseV2SessionE2E(bc);
            } else {
                result = evaluateCaseV2Routing(bc);
            }
            results.add(result);

            // 更新计数
            switch (result.getVerdict()) {
                // FAIL and TIMEOUT count as failed, while SKIP and ERROR count as skipped, so
                // passed, failed and skipped add up to totalCases.
                case PASS -> passed++;
                case FAIL, TIMEOUT -> failed++;
                case SKIP, ERROR -> skipped++;
            }

            // 累加评测指标
            if (result.getMetricsAggregates() != null) {
                // Keys that are missing or not numeric add 0 through getLong and getInt.
                Map<String, Object> agg = result.getMetricsAggregates();
                totalInputTokens += getLong(agg, "totalInputTokens", 0);
                totalOutputTokens += getLong(agg, "totalOutputTokens", 0);
                totalSseBytes += getLong(agg, "sessionSseBytes", 0);
                totalSnapshotBytes += getLong(agg, "snapshotBytes", 0);
                totalTurns += getLong(agg, "totalTurns", 0);
                nativeToolCallingTurns += getInt(agg, "nativeToolCallingTurns", 0);
                long p50 = getLong(agg, "p50LatencyMs", 0);
                // Each case's own p50 value, when positive, joins a list; the run's percentiles
                // are later taken over this list of per-case values.
                if (p50 > 0) turnLatencies.add(p50);
            }
        }

        run.setEndTime(Instant.now());
        run.setStatus(BenchmarkRun.Status.COMPLETED);
        run.setPassedCount(passed);
        run.setFailedCount(failed);
        run.setSkippedCount(skipped);
        // The denominator includes skipped and errored cases; e.g. 8 passes among 10 cases, 2 of
        // them skipped, gives 0.8.
        run.setPassRate(cases.isEmpty() ? 0.0 : (double) passed / cases.size());
        run.setTotalDurationMs(run.getEndTime().toEpochMilli() - run.getStartTime().toEpochMilli());
        run.setResults(results);

        // 写入汇总指标到 BenchmarkRun
        run.setTotalInputTokens((int) totalInputTokens);
        run.setTotalOutputTokens((int) totalOutputTokens);
        run.setTotalSseBytes(totalSseBytes);
        run.setTotalSnapshotBytes(totalSnapshotBytes);
        // Integer division over all cases, not just end-to-end ones; e.g. 30 turns across 4 cases
        // gives 7. Math.max keeps an empty run from dividing by zero.
        run.setAvgTurnCount((int) (totalTurns / Math.max(1, cases.size())));
        run.setNativeToolCallingTurns(nativeToolCallingTurns);
        // Share of turns that used native tool calling; e.g. 6 of 24 turns gives 0.25, and 0 when
        // no turns were recorded.
        run.setNativeToolCallingRate(totalTurns > 0 ? (double) nativeToolCallingTurns / totalTurns : 0);
        if (!turnLatencies.isEmpty()) {
            java.util.Collections.sort(turnLatencies);
            // Takes the upper middle element after sorting; for 4 values [100, 200, 300, 400]
            // index 2 gives 300.
            run.setP50LatencyMs(turnLatencies.get(turnLatencies.size() / 2));
            // Nearest-rank index: for 10 values ceil(9.5) - 1 = 9, the largest; for 1 value
            // ceil(0.95) - 1 = 0. The clamp on the next line keeps the index within the list.
            int p95Idx = (int) Math.ceil(turnLatencies.size() * 0.95) - 1;
            p95Idx = Math.max(0, Math.min(p95Idx, turnLatencies.size() - 1));
            run.setP95LatencyMs(turnLatencies.get(p95Idx));
        }

        // 存储历史
        trimAndStoreRun(run);

        log.info("[Benchmark] Unified Run {} ({}) 完成: {}/{} passed ({}%), {} failed, {} skipped, source={}",
                run.getRunId(), modeLabel, passed, cases.size(),
                String.format("%.1f", run.getPassRate() * 100),
                failed, skipped, AUTHORITATIVE_BENCHMARK_DATASET);
        return run;
    }

    /**
     * Runs one case on a fresh session that is deleted in the finally block on every path after
     * creation. A successful run is checked against all expectations. A failed run counts as a
     * pass only for the two recovery behaviors when the recovery is evidenced.
     */
    private BenchmarkRun.CaseResult evaluateCaseV2SessionE2E(BenchmarkCaseV2 bc) {
        BenchmarkRun.CaseResult result = new BenchmarkRun.CaseResult();
        result.setCaseId(bc.getId());
        result.setQuestion(bc.getQuestion());

        // Returns before any session is created, so the cleanup in finally never runs with a null
        // sessionManager.
        if (agentEngine == null || sessionManager == null) {
            result.setVerdict(BenchmarkRun.CaseResult.Verdict.SKIP);
            result.setError("AgentEngine/SessionManager not available");
            return result;
        }

        // A random 8-character suffix keeps concurrent or repeated benchmark sessions from sharing
        // an ID.
        String sessionId = "benchmark-" + UUID.randomUUID().toString().substring(0, 8);
        Session session = sessionManager.createSession(sessionId, "benchmark", "Benchmark E2E: " + bc.getId());

        // Apply session isolation from case
        if (bc.getConnectionId() != null) {
            session.setConnectionId(bc.getConnectionId());
        }
        // An explicit project wins; otherwise the project comes from the connection whose ID
        // matches the case, and if none matches, no project is set.
        if (bc.getProject() != null) {
            session.setProjectName(bc.getProject());
        } else if (bc.getConnectionId() != null && connectionService != null) {
            connectionService.listConnections().stream()
                    .filter(c -> bc.getConnectionId().equals(c.getId()))
                    .findFirst()
                    .ifPresent(conn -> session.setProjectName(conn.getProject()));
        }
        // An empty domain list is treated like an absent one and leaves the session default in
        // place.
        if (bc.getSelectedDomains() != null && !bc.getSelectedDomains().isEmpty()) {
            session.setSelectedDomains(bc.getSelectedDomains());
        }

        // Auto-approve for benchmark
        session.setPlanApprovalStatus("approved");
        // Flags are applied last, after connection, project, domains and plan approval have been
        // set on the session.
        if (bc.getFeatureFlags() != null && !bc.getFeatureFlags().isEmpty()) {
            applyFeatureFlagsToSession(session, bc.getFeatureFlags());
        }

        // Wall-clock duration covers the whole agent execution, including event recording; this is
        // the value compared with latencyBudgetMs.
        long startTime = System.currentTimeMillis();
        // A fresh accumulator for each case, so clarification counts and byte totals never carry
        // over between cases.
        BenchmarkEventStats eventStats = new BenchmarkEventStats(objectMapper);
        try {
            // With a registry, execution runs inside runWithEmitter, and each event for this
            // session ID is passed to eventStats.record. Without one, the stats stay at zero and
            // the fallbacks apply.
            AgentRuntimeResult reactResult = eventEmitterRegistry != null
                    ? eventEmitterRegistry.runWithEmitter(sessionId, eventStats::record, () -> agentEngine.execute(sessionId, bc.getQuestion()))
                    : agentEngine.execute(sessionId, bc.getQuestion());
            long duration = System.currentTimeMillis() - startTime;
            result.setDurationMs(duration);

            // The session is read again after execution to get its final metrics and pending
            // clarification; it may be null, and later checks treat that as no metrics.
            Session finalSession = sessionManager.getSession(sessionId);
            Map<String, Object> metricsAggregates = finalSession != null ? finalSession.getMetricsAggregates() : null;
            if (metricsAggregates != null) {
                result.setMetricsAggregates(metricsAggregates);
            }

            // Only on success are the SQL, row, column, turn, latency, token, SSE, answer and
            // clarification expectations checked.
            if (reactResult.isSuccess()) {
                result.setResult(reactResult.getResult() != null ? String.valueOf(reactResult.getResult()) : null);

                List<String> violations = collectSessionE2EViolations(
                        bc, reactResult, duration, metricsAggregates, eventStats, finalSession);

                if (violations.isEmpty()) {
                    result.setVerdict(BenchmarkRun.CaseResult.Verdict.PASS);
                } else {
                    result.setVerdict(BenchmarkRun.CaseResult.Verdict.FAIL);
                    result.setMismatches(violations);
                }
            } else {
                List<String> violations = new ArrayList<>();
                // A clarification mismatch is recorded even on failure, and it turns an otherwise
                // satisfied recovery into FAIL.
                if (bc.getExpectedClarificationCount() > 0) {
                    int clarificationCount = resolveClarificationCount(eventStats, finalSession);
                    if (clarificationCount != bc.getExpectedClarificationCount()) {
                        violations.add("澄清次数不匹配: expected=" + bc.getExpectedClarificationCount()
                                + " actual=" + clarificationCount);
                    }
                }
                if ("SHOULD_CLARIFY_OR_FAIL".equals(bc.getExpectedBehavior())
                        || "SHOULD_RECOVER_WITH_PARTITION".equals(bc.getExpectedBehavior())) {
                    // Example: SHOULD_CLARIFY_OR_FAIL with one clarification_required event, and
                    // an expected count of 0 or 1, gives PASS.
                    if (hasRecoveryIndication(reactResult, bc, eventStats, finalSession)) {
                        result.setVerdict(violations.isEmpty()
                                ? BenchmarkRun.CaseResult.Verdict.PASS
                                : BenchmarkRun.CaseResult.Verdict.FAIL);
                    } else {
                        violations.add("未满足预期恢复行为: " + bc.getExpectedBehavior());
                        result.setVerdict(BenchmarkRun.CaseResult.Verdict.FAIL);
                    }
                } else {
                    // For any other expected behavior a failed execution is always FAIL, and the
                    // agent's error text is quoted, or "unknown" when it has none.
                    violations.add("执行失败: " + (reactResult.getError() != null ? reactResult.getError() : "unknown"));
                    result.setVerdict(BenchmarkRun.CaseResult.Verdict.FAIL);
                }
                // Mismatches and the error are attached only when there are violations; a recovery
                // PASS leaves both unset even though the agent reported failure.
                if (!violations.isEmpty()) {
                    result.setMismatches(violations);
                    result.setError(reactResult.getError());
                }
            }
        } catch (Exception e) {
            // Exceptions from the engine or from the checks become ERROR, which the run totals
            // count as skipped.
            result.setVerdict(BenchmarkRun.CaseResult.Verdict.ERROR);
            result.setError(e.getMessage());
            log.error("[Benchmark] SESSION_E2E {} execution error: {}", bc.getId(), e.getMessage());
        } finally {
            // Cleanup temp session
            sessionManager.deleteSession(sessionId);
        }
        return result;
    }

    /**
     * Scans steps in order and returns from the first observation map with a numeric rowCount or a
     * rows list. For example {"rows":[a,b]} gives 2, and rowCount takes precedence when both
     * exist. It returns 0 when nothing is found, which fails any positive minimum.
     */
    private int extractRowCount(AgentRuntimeResult result) {
        if (result == null || result.getSteps() == null) return 0;
        // 从首个带行信息的 step 的 observation result 中提取
        for (AgentStep step : result.getSteps()) {
            if (step.getObservation() != null && step.getObservation().getResult() instanceof Map<?, ?>) {
                // Only get is called on the map, so the unchecked cast cannot fail here.
                Map<String, Object> obsResult = (Map<String, Object>) step.getObservation().getResult();
                if (obsResult.get("rowCount") instanceof Number) {
                    return ((Number) obsResult.get("rowCount")).intValue();
                }
                if (obsResult.get("rows") instanceof List<?>) {
                    return ((List<?>) obsResult.get("rows")).size();
                }
            }
        }
        return 0;
    }

    /**
     * Returns column names from the first observation map that has a columns list or a
     * schema.columnNames list, each converted with String.valueOf and lowercased for comparison.
     */
    private List<String> extractColumnNames(AgentRuntimeResult result) {
        if (result == null || result.getSteps() == null) return List.of();
        // 从 observation 的 columns 或 schema.columnNames 中提取列名
        for (AgentStep step : result.getSteps()) {
            if (step.getObservation() != null && step.getObservation().getResult() instanceof Map<?, ?>) {
                Map<String, Object> obsResult = (Map<String, Object>) step.getObservation().getResult();
                if (obsResult.get("columns") instanceof List<?>) {
                    return ((List<?>) obsResult.get("columns")).stream()
                            .map(String::valueOf).map(String::toLowerCase).toList();
                }
                if (obsResult.get("schema") instanceof Map<?, ?> schema && schema.get("columnNames") instanceof List<?>) {
                    return ((List<?>) schema.get("columnNames")).stream()
                            .map(String::valueOf).map(String::toLowerCase).toList();
                }
            }
        }
        return List.of();
    }

    /**
     * Collects every violation instead of stopping at the first, so a FAIL lists all unmet
     * expectations together.
     */
    private List<String> collectSessionE2EViolations(BenchmarkCaseV2 bc,
                                                     AgentRuntimeResult reactResult,
                                                     long duration,
                                                     Map<String, Object> metricsAggregates,
                                                     BenchmarkEventStats eventStats,
                                                     Session session) {
        List<String> violations = new ArrayList<>();
        if (!checkSqlPattern(bc, reactResult)) {
            violations.add("SQL pattern 不匹配");
        }
        int actualRowCount = extractRowCount(reactResult);
        // A row bound of zero or less disables that check; both bounds use the count from the
        // first matching observation only.
        if (bc.getExpectedMinRowCount() > 0 && actualRowCount < bc.getExpectedMinRowCount()) {
            violations.add("行数不足: min=" + bc.getExpectedMinRowCount() + " actual=" + actualRowCount);
        }
        if (bc.getExpectedMaxRowCount() > 0 && actualRowCount > bc.getExpectedMaxRowCount()) {
            violations.add("行数超出: max=" + bc.getExpectedMaxRowCount() + " actual=" + actualRowCount);
        }
        if (bc.getExpectedColumns() != null && !bc.getExpectedColumns().isEmpty()) {
            List<String> actualColumns = extractColumnNames(reactResult);
            for (String expectedCol : bc.getExpectedColumns()) {
                // Both sides are lowercased, so expected "UserId" matches an observed "userid".
                if (!actualColumns.contains(expectedCol.toLowerCase(Locale.ROOT))) {
                    violations.add("缺少列: " + expectedCol);
                }
            }
        }
        // Session totalTurns is preferred, and the number of steps is used when it is missing or
        // zero.
        int actualTurnCount = resolveActualTurnCount(metricsAggregates, reactResult);
        int maxAllowedTurns = resolveMaxAllowedTurns(bc);
        if (maxAllowedTurns > 0 && actualTurnCount > maxAllowedTurns) {
            violations.add("Turn 数超出: max=" + maxAllowedTurns + " actual=" + actualTurnCount);
        }
        // Compared with the full end-to-end duration measured around execution, not with any
        // per-turn latency.
        if (bc.getLatencyBudgetMs() > 0 && duration > bc.getLatencyBudgetMs()) {
            violations.add("超时: budget=" + bc.getLatencyBudgetMs() + "ms actual=" + duration + "ms");
        }
        // Missing token metrics total 0, which stays within any positive budget.
        long totalTokens = getTotalTokensFromMetrics(metricsAggregates);
        if (bc.getTokenBudget() > 0 && totalTokens > bc.getTokenBudget()) {
            violations.add("Token 超限: budget=" + bc.getTokenBudget() + " actual=" + totalTokens);
        }
        long sseBytes = getSseBytes(metricsAggregates, eventStats);
        if (bc.getExpectedMaxSseBytes() > 0 && sseBytes > bc.getExpectedMaxSseBytes()) {
            violations.add("SSE 超限: max=" + bc.getExpectedMaxSseBytes() + " actual=" + sseBytes);
        }
        // Fails when none of the expected keywords appear in the answer; the message lists them
        // all.
        if (!checkAnswerContentImproved(bc, reactResult)) {
            violations.add("回答缺少期望关键词: " + bc.getExpectedFinalAnswerContains());
        }
        // Checked only when a positive count is expected; an unexpected clarification in a case
        // expecting 0 is not flagged here.
        int clarificationCount = resolveClarificationCount(eventStats, session);
        if (bc.getExpectedClarificationCount() > 0
                && clarificationCount != bc.getExpectedClarificationCount()) {
            violations.add("澄清次数不匹配: expected=" + bc.getExpectedClarificationCount()
                    + " actual=" + clarificationCount);
        }
        return violations;
    }

    /**
     * No pattern means pass, and no SQL found means fail. Otherwise the regex is searched anywhere
     * in the SQL, ignoring case; e.g. "group by\s+dt" matches "SELECT ... GROUP BY dt". An invalid
     * regex counts as a mismatch, not an error.
     */
    private boolean checkSqlPattern(BenchmarkCaseV2 bc, AgentRuntimeResult result) {
        if (bc.getExpectedSqlPattern() == null || bc.getExpectedSqlPattern().isEmpty()) {
            return true;
        }
        String generatedSql = extractGeneratedSql(result);
        if (generatedSql == null) {
            return false;
        }
        try {
            return Pattern.compile(bc.getExpectedSqlPattern(), Pattern.CASE_INSENSITIVE)
                    .matcher(generatedSql)
                    .find();
        } catch (PatternSyntaxException e) {
            log.warn("[Benchmark] Invalid SQL pattern for case {}: {}", bc.getId(), bc.getExpectedSqlPattern());
            return false;
        }
    }

    /**
     * One keyword is enough, matched case-sensitively as a substring; e.g. expected ["total",
     * "sum"] passes for the answer "total is 5".
     */
    private boolean checkAnswerContentImproved(BenchmarkCaseV2 bc, AgentRuntimeResult result) {
        if (bc.getExpectedFinalAnswerContains() == null || bc.getExpectedFinalAnswerContains().isEmpty()) {
            return true;
        }
        String answer = result != null && result.getResult() != null
                ? String.valueOf(result.getResult())
                : "";
        if (answer.isEmpty()) {
            return false;
        }
        return bc.getExpectedFinalAnswerContains().stream().anyMatch(answer::contains);
    }

    /**
     * When both limits are positive the stricter applies, e.g. 5 and 3 give 3. When only one is
     * set, max picks it, e.g. 0 and 4 give 4. Both zero gives 0, which disables the turn check.
     */
    private int resolveMaxAllowedTurns(BenchmarkCaseV2 bc) {
        int expectedTurnCount = bc.getExpectedTurnCount();
        int expectedMaxTurns = bc.getExpectedMaxTurns();
        if (expectedTurnCount > 0 && expectedMaxTurns > 0) {
            return Math.min(expectedTurnCount, expectedMaxTurns);
        }
        return Math.max(expectedTurnCount, expectedMaxTurns);
    }

    private int resolveActualTurnCount(Map<String, Object> metrics, AgentRuntimeResult result) {
        int turnCount = getInt(metrics, "totalTurns", 0);
        if (turnCount > 0) {
            return turnCount;
        }
        return result != null && result.getSteps() != null ? result.getSteps().size() : 0;
    }

    private long getTotalTokensFromMetrics(Map<String, Object> metrics) {
        long input = getLong(metrics, "totalInputTokens", 0);
        long output = getLong(metrics, "totalOutputTokens", 0);
        return input + output;
    }

    /**
     * The session's metric is preferred; locally counted event bytes are used only when the metric
     * is missing or zero.
     */
    private long getSseBytes(Map<String, Object> metrics, BenchmarkEventStats eventStats) {
        long metricBytes = getLong(metrics, "sessionSseBytes", 0);
        return metricBytes > 0 ? metricBytes : eventStats.getEmittedBytes();
    }

    /**
     * Counted events are preferred; with none counted, a pending clarification left on the session
     * counts as exactly one.
     */
    private int resolveClarificationCount(BenchmarkEventStats eventStats, Session session) {
        int clarificationCount = eventStats.getClarificationCount();
        if (clarificationCount == 0 && session != null && session.getPendingClarification() != null) {
            clarificationCount = 1;
        }
        return clarificationCount;
    }

    /**
     * Decides whether a failed execution still shows the behavior the case expects. The error text
     * and steps are inspected, and for clarification cases the clarification count as well. Any
     * other expected behavior returns false.
     */
    private boolean hasRecoveryIndication(AgentRuntimeResult result,
                                          BenchmarkCaseV2 bc,
                                          BenchmarkEventStats eventStats,
                                          Session session) {
        if (result == null) return false;
        String error = result.getError();
        // Partition recovery needs two things: an error mentioning partitions or one of the listed
        // error codes, and a step whose observation carries row data.
        if ("SHOULD_RECOVER_WITH_PARTITION".equals(bc.getExpectedBehavior())) {
            boolean hasPartitionError = error != null && (error.contains("partition") || error.contains("分区")
                    || error.contains("ODPS-0130071") || error.contains("ODPS-0130016"));
            return hasPartitionError && hasSuccessfulRetryAfterError(result);
        }
        if ("SHOULD_CLARIFY_OR_FAIL".equals(bc.getExpectedBehavior())) {
            int clarificationCount = resolveClarificationCount(eventStats, session);
            if (clarificationCount > 0) {
                return true;
            }
            // Without any clarification, the error text must contain one of these phrases;
            // matching is case-sensitive.
            return error != null && (error.contains("clarif") || error.contains("澄清")
                    || error.contains("需要用户") || error.contains("无法确定")
                    || error.contains("ambiguous") || error.contains("不明确"));
        }
        return false;
    }

    /**
     * Returns true as soon as any step's observation map has a rowCount or rows key; containsKey
     * is used, so a key with a null value still counts.
     */
    private boolean hasSuccessfulRetryAfterError(AgentRuntimeResult result) {
        if (result == null || result.getSteps() == null) return false;
        for (AgentStep step : result.getSteps()) {
            AgentObservation observation = step.getObservation();
            if (observation != null && observation.getResult() instanceof Map<?, ?> obsResult) {
                if (obsResult.containsKey("rowCount") || obsResult.containsKey("rows")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Within each step, a non-blank sql argument on the action is taken before an sql string in
     * the observation; the first step that offers either one decides. A blank observation sql is
     * still returned.
     */
    private String extractGeneratedSql(AgentRuntimeResult result) {
        if (result == null || result.getSteps() == null) {
            return null;
        }
        for (AgentStep step : result.getSteps()) {
            if (step.getAction() != null && step.getAction().getArgs() instanceof Map<?, ?> actionArgs) {
                Object sql = actionArgs.get("sql");
                if (sql instanceof String sqlText && !sqlText.isBlank()) {
                    return sqlText;
                }
            }
            if (step.getObservation() != null && step.getObservation().getResult() instanceof Map<?, ?>) {
                Map<String, Object> obsResult = (Map<String, Object>) step.getObservation().getResult();
                if (obsResult.get("sql") instanceof String) {
                    return (String) obsResult.get("sql");
                }
            }
        }
        return null;
    }

    /**
     * Numbers of any type are widened to long; other values, such as the string "12", give the
     * default.
     */
    private long getLong(Map<String, Object> map, String key, long defaultVal) {
        if (map == null || key == null) return defaultVal;
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).longValue() : defaultVal;
    }

    /**
     * intValue drops the high bits of a long, so values above the int range come out wrapped.
     */
    private int getInt(Map<String, Object> map, String key, int defaultVal) {
        if (map == null || key == null) return defaultVal;
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).intValue() : defaultVal;
    }

    /**
     * Per-case accumulator fed by the emitter callback during one execution. It counts
     * clarification_required events and the serialized bytes of all events, clarification events
     * included.
     */
    private static class BenchmarkEventStats {
        private final ObjectMapper objectMapper;
        private long emittedBytes;
        private int clarificationCount;

        private BenchmarkEventStats(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        void record(Map<String, Object> event) {
            if (event == null) {
                return;
            }
            // String.valueOf turns a missing type into "null", so events without a type are never
            // counted as clarifications.
            if ("clarification_required".equals(String.valueOf(event.get("type")))) {
                clarificationCount++;
            }
            emittedBytes += estimateBytes(event);
        }

        long getEmittedBytes() {
            return emittedBytes;
        }

        int getClarificationCount() {
            return clarificationCount;
        }

        /**
         * Size of the event serialized as JSON; if serialization throws, the UTF-8 length of
         * toString is used instead.
         */
        private long estimateBytes(Map<String, Object> event) {
            try {
                return objectMapper.writeValueAsBytes(event).length;
            } catch (Exception ignored) {
                return event.toString().getBytes(StandardCharsets.UTF_8).length;
            }
        }
    }

    /**
     * Flat flags are applied first and nested runtime flags second, so nested values win. E.g.
     * flat runtimeGroundingValidator=true with runtime.groundingValidator=false leaves the session
     * at false and logs a warning.
     */
    @SuppressWarnings("unchecked")
    private void applyFeatureFlagsToSession(Session session, Map<String, Object> featureFlags) {
        applyFlatRuntimeFeatureFlagsToSession(session, featureFlags);

        Object runtimeFlags = featureFlags.get("runtime");
        if (runtimeFlags instanceof Map<?, ?> runtime) {
            warnIfFlatAndNestedRuntimeOverlap(featureFlags, runtime);
            applyRuntimeFeatureFlagsToSession(session, runtime);
        }

        log.debug("[Benchmark] Applied featureFlags to session {}: {}",
                session.getId(), featureFlags.keySet());
    }

    /**
     * 检测顶层 flat runtime flag 是否与 nested runtime 中同名字段冲突。
     * 后者会覆盖前者，因此发现冲突时输出 warn 日志提醒调用方统一来源。
     */
    private void warnIfFlatAndNestedRuntimeOverlap(Map<?, ?> featureFlags, Map<?, ?> runtime) {
        // Maps each flat flag name to its nested equivalent; currently one pair is checked.
        Map<String, String> flatToNested = Map.of(
                "runtimeGroundingValidator", "groundingValidator"
        );
        for (Map.Entry<String, String> e : flatToNested.entrySet()) {
            String flatKey = e.getKey();
            String nestedKey = e.getValue();
            // Warns only when both values are Booleans and they differ; equal values, or a
            // non-Boolean on either side, stay silent.
            if (featureFlags.get(flatKey) instanceof Boolean flatVal
                    && runtime.get(nestedKey) instanceof Boolean nestedVal
                    && !flatVal.equals(nestedVal)) {
                log.warn("[Benchmark] flat featureFlags[{}]={} 被 nested runtime.{}={} 覆盖，请统一使用其一以避免歧义",
                        flatKey, flatVal, nestedKey, nestedVal);
            }
        }
    }

    private void applyFlatRuntimeFeatureFlagsToSession(Session session, Map<?, ?> featureFlags) {
        // Non-Boolean values, such as the string "true", are ignored and leave the session setting
        // unchanged.
        if (featureFlags.get("runtimeGroundingValidator") instanceof Boolean validator) {
            session.setRuntimeGroundingValidator(validator);
        }
    }

    private void applyRuntimeFeatureFlagsToSession(Session session, Map<?, ?> runtime) {
        if (runtime.get("groundingValidator") instanceof Boolean validator) {
            session.setRuntimeGroundingValidator(validator);
        }
    }

    /**
     * V2 按指定 ID 运行
     */
    public BenchmarkRun runByIds(List<String> caseIds) {
        // Results follow dataset order, not the order of caseIds; duplicate IDs collapse and
        // unknown IDs are ignored.
        Set<String> idSet = new HashSet<>(caseIds);
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> idSet.contains(c.getId()))
                .toList();
        return runCasesV2Unified(cases, "BY_IDS");
    }

    /**
     * V2 按 IDs 运行
     */
    public BenchmarkRun runV2ByIds(List<String> caseIds) {
        // Same behavior as runByIds; the run is labelled BY_IDS.
        return runByIds(caseIds);
    }

    /**
     * 评估 V2 用例的路由和 taskProfile
     * <p>
     * 使用 FastRequestRouter 真实路由和 RoutingOrchestrator 真实 TaskProfile 解析。
     *
     * @param bc V2 评测用例
     * @return 评测结果
     */
    private BenchmarkRun.CaseResult evaluateCaseV2Routing(BenchmarkCaseV2 bc) {
        // Evaluates routing only. It compares the actual route kind, skill and PLAN workflow with
        // the case's expectations, with a latency budget checked between stages.
        BenchmarkRun.CaseResult result = new BenchmarkRun.CaseResult();
        result.setCaseId(bc.getId());
        result.setQuestion(bc.getQuestion());
        result.setExpectedRouteKind(bc.getExpectedRouteKind());
        result.setExpectedSkill(bc.getExpectedSkill());

        long start = System.currentTimeMillis();
        // A budget of zero or less means no deadline.
        long deadline = bc.getLatencyBudgetMs() > 0 ? start + bc.getLatencyBudgetMs() : Long.MAX_VALUE;

        try {
            // One fresh context per case, shared by the router and the task-profile resolution.
            AgentContext ctx = new AgentContext();

            // ── 真实路由：使用 FastRequestRouter ──
            FastRequestRouter.FastRouteDecision fastDecision =
                    fastRequestRouter != null ? fastRequestRouter.route(bc.getQuestion(), ctx) : null;

            String actualRouteKind;
            String actualSkill = null;

            // Checks run in a fixed order: direct skill, lightweight chat, then meta, which
            // reports its enum name. Anything else, including a missing router or a null decision,
            // counts as PLAN.
            if (fastDecision != null && fastDecision.isDirectSkillRoute()) {
                actualRouteKind = "DIRECT_SKILL";
                actualSkill = fastDecision.getSkillName();
            } else if (fastDecision != null && fastDecision.isLightweightChatRoute()) {
                actualRouteKind = "LIGHTWEIGHT_CHAT";
            } else if (fastDecision != null && fastDecision.isMetaRoute()) {
                // META 路由：使用决策的 kind 名称
                actualRouteKind = fastDecision.getKind().name();
            } else {
                actualRouteKind = "PLAN";
            }

            result.setActualRouteKind(actualRouteKind);
            result.setActualSkill(actualSkill);

            // ── Timeout check after routing ──
            if (System.currentTimeMillis() > deadline) {
                // The deadline is checked only between stages and does not interrupt a slow
                // router; a timeout returns with no mismatches recorded.
                result.setTimedOut(true);
                result.setVerdict(BenchmarkRun.CaseResult.Verdict.TIMEOUT);
                result.setLatencyMs(System.currentTimeMillis() - start);
                return result;
            }

            // ── PLAN 场景才调用 resolveTaskProfile ──
            if ("PLAN".equals(actualRouteKind)) {
                // Only PLAN routes resolve a task profile; intent and workflow are stored as enum
                // names, or null when absent.
                TaskProfile profile = routingOrchestrator.resolveTaskProfile(bc.getQuestion(), ctx);
                result.setActualIntent(profile.getPrimaryIntent() != null ? profile.getPrimaryIntent().name() : null);
                result.setActualWorkflow(profile.getWorkflow() != null ? profile.getWorkflow().name() : null);
            }

            // ── Timeout check after profile resolution ──
            if (System.currentTimeMillis() > deadline) {
                result.setTimedOut(true);
                result.setVerdict(BenchmarkRun.CaseResult.Verdict.TIMEOUT);
                result.setLatencyMs(System.currentTimeMillis() - start);
                return result;
            }

            // 对比结果
            List<String> mismatches = new ArrayList<>();

            // 路由对比
            if (bc.getExpectedRouteKind() != null && !bc.getExpectedRouteKind().equals(actualRouteKind)) {
                // A null expected route kind skips the route comparison entirely.
                mismatches.add("routeKind: expected=" + bc.getExpectedRouteKind() + " actual=" + actualRouteKind);
            }

            // DIRECT_SKILL 专项对比
            if ("DIRECT_SKILL".equals(bc.getExpectedRouteKind()) && bc.getExpectedSkill() != null) {
                // When the route also differs, both the route and skill mismatches are recorded; a
                // null actual skill appears as "null".
                if (!bc.getExpectedSkill().equals(actualSkill)) {
                    mismatches.add("skill: expected=" + bc.getExpectedSkill() + " actual=" + actualSkill);
                }
            }

            // PLAN 场景的 category 对比（V2 格式用 category 字段）
            if ("PLAN".equals(actualRouteKind) && "PLAN".equals(bc.getExpectedRouteKind())) {
                // The case's category is compared with the workflow name, and only when both the
                // expected and actual routes are PLAN.
                String actualCategory = result.getActualWorkflow();
                if (bc.getCategory() != null && !bc.getCategory().equals(actualCategory)) {
                    mismatches.add("category: expected=" + bc.getCategory() + " actual=" + actualCategory);
                }
            }

            result.setMismatches(mismatches);
            result.setVerdict(mismatches.isEmpty() ? BenchmarkRun.CaseResult.Verdict.PASS
                    : BenchmarkRun.CaseResult.Verdict.FAIL);

        } catch (Exception e) {
            // ERROR: 执行过程中发生未预期异常，与 FAIL（结果不匹配）区分
            result.setVerdict(BenchmarkRun.CaseResult.Verdict.ERROR);
            // Stored in errorMessage with the exception's simple class name, unlike the end-to-end
            // path, which stores the bare message in error.
            result.setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Covers both normal and exception paths; the timeout returns above set their own latency.
        result.setLatencyMs(System.currentTimeMillis() - start);

        return result;
    }

    /**
     * 获取运行历史
     */
    public BenchmarkRun getRun(String runId) {
        // Returns null for unknown IDs and for runs already evicted from history.
        return runHistory.get(runId);
    }

    /**
     * 获取所有运行历史（按开始时间倒序）
     */
    public List<BenchmarkRun> listRuns() {
        // Newest first by start time.
        return runHistory.values().stream()
                .sorted(Comparator.comparing(BenchmarkRun::getStartTime).reversed())
                .toList();
    }

    /**
     * Evicts at most one run, the one with the earliest start time, before inserting. A new run
     * whose ID matches a stored one replaces that entry.
     */
    private void trimAndStoreRun(BenchmarkRun run) {
        if (run == null) {
            return;
        }
        if (runHistory.size() >= MAX_RUN_HISTORY) {
            // 移除最旧的
            runHistory.entrySet().stream()
                    .min(Comparator.comparing(e -> e.getValue().getStartTime()))
                    .ifPresent(e -> runHistory.remove(e.getKey()));
        }
        runHistory.put(run.getRunId(), run);
    }
}

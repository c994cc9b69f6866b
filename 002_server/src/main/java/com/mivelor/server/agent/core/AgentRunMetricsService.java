/*
 * Keeps per-session agent run metrics in memory: turn records, SSE and snapshot byte totals,
 * compaction token usage and a termination code that is written once. Each recording method
 * creates the session's container on demand with computeIfAbsent, so startSession is not required
 * first, and null or blank ids record nothing. finishSession and getAggregates build
 * TurnMetrics.SessionAggregates from a container and then overlay episodic-memory counters when
 * that optional bean is injected. A container stays in the map until clearSession removes it.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.memory.EpisodicMemoryMetrics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AgentRunMetricsService - 指标收集服务
 * 
 * 功能：
 * - 收集每个会话的 TurnMetrics
 * - 聚合 SessionAggregates
 * - 统计 SSE 流量和 Snapshot 大小
 * 
 */
@Service
public class AgentRunMetricsService {

    private static final Logger log = LoggerFactory.getLogger(AgentRunMetricsService.class);

    /**
     * Only estimateSerializedSize uses this mapper, and it uses the default configuration.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 会话指标缓存：sessionId -> TurnMetrics 列表 + 累计数据
    private final Map<String, SessionMetrics> sessionMetricsMap = new ConcurrentHashMap<>();

    /** 情景记忆指标（可选依赖，未注入时为 null） */
    @Autowired(required = false)
    private EpisodicMemoryMetrics episodicMemoryMetrics;

    /**
     * 开始一个新会话的指标收集。
     * 若 sessionId 已存在，则视为「幂等重入」，不覆盖已累积的指标。
     */
    public void startSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // The get decides only which debug line is logged. computeIfAbsent still guards creation,
        // so a container made by a concurrent caller after the get is kept and its accumulated
        // metrics are never replaced.
        SessionMetrics existing = sessionMetricsMap.get(sessionId);
        if (existing == null) {
            sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
            log.debug("[Metrics] Started session metrics collection: {}", sessionId);
        } else {
            log.debug("[Metrics] startSession skipped (already initialized): {}", sessionId);
        }
    }

    /**
     * 保证 sessionId 的指标容器存在（已存在则保持不动）。
     */
    public void ensureSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // The start time comes from whichever method first creates the container. That can be a
        // record call rather than startSession.
        sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
    }

    /**
     * 记录 Turn 指标
     * @param sessionId 会话 ID
     * @param turnMetrics Turn 指标
     */
    public void recordTurn(String sessionId, TurnMetrics turnMetrics) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // A turn recorded before startSession still counts, and the session start time then
        // becomes the time of this call.
        SessionMetrics metrics = sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
        metrics.addTurn(turnMetrics);

        log.debug("[Metrics] Recorded turn {} for session {}: protocol={}, tokens={}, latency={}ms",
                turnMetrics.getTurnNumber(), sessionId, turnMetrics.getProtocolMode(),
                turnMetrics.getTotalTokens(), turnMetrics.getTotalLatencyMs());
    }

    /**
     * 记录 SSE 流量
     * @param sessionId 会话 ID
     * @param bytes SSE 字节数
     */
    public void recordSseBytes(String sessionId, long bytes) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        SessionMetrics metrics = sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
        // The byte count is added as given, with no sign check, to a running long total.
        metrics.addSseBytes(bytes);

        log.debug("[Metrics] Recorded SSE bytes for session {}: {} bytes (total: {})",
                sessionId, bytes, metrics.getTotalSseBytes());
    }

    /**
     * 记录 Snapshot 流量
     * @param sessionId 会话 ID
     * @param bytes Snapshot 字节数
     */
    public void recordSnapshotBytes(String sessionId, long bytes) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        SessionMetrics metrics = sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
        metrics.addSnapshotBytes(bytes);
        // Every call counts as one snapshot, even with 0 bytes. For example, calls with 1200 and
        // 800 bytes give a total of 2000 and a count of 2.
        metrics.incrementSnapshotCount();

        log.debug("[Metrics] Recorded snapshot bytes for session {}: {} bytes (total: {}, count: {})",
                sessionId, bytes, metrics.getTotalSnapshotBytes(), metrics.getSnapshotCount());
    }

    /**
     * 累加 LLM 压缩调用产生的 token 开销（压缩调用不会关联到任何单个 Turn，
     * 这里独立归档到会话级累计量）。
     */
    public void recordCompactionTokens(String sessionId, int promptTokens, int completionTokens, int cachedTokens) {
        if (sessionId == null || sessionId.isBlank()) return;
        // A call is skipped only when both prompt and completion are zero or negative, and cached
        // tokens alone never count. For example, (0, 0, 50) is ignored entirely, while (-5, 10, 0)
        // is recorded as +0 prompt, +10 completion and one more call, because addCompactionUsage
        // clamps negatives.
        if (promptTokens <= 0 && completionTokens <= 0) return;
        SessionMetrics metrics = sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
        metrics.addCompactionUsage(promptTokens, completionTokens, cachedTokens);
        log.debug("[Metrics] Recorded compaction tokens for session {}: +{}p/{}c (cached={}), total compaction calls={}",
                sessionId, promptTokens, completionTokens, cachedTokens, metrics.getCompactionCallCount());
    }

    /**
     * 累计压缩总 token 数（prompt + completion）
     */
    public long getCompactionTokens(String sessionId) {
        SessionMetrics m = sessionMetricsMap.get(sessionId);
        // Cached tokens are excluded from this sum, and a session with no container gives 0.
        return m != null ? m.getCompactionPromptTokens() + m.getCompactionCompletionTokens() : 0;
    }

    /**
     * 获取最后一个大于 0 的 Turn 输入 token 数
     */
    public int getLastRealPromptTokens(String sessionId) {
        SessionMetrics m = sessionMetricsMap.get(sessionId);
        if (m == null) return 0;
        // The loop walks from the newest turn backward, so trailing turns that reported zero input
        // don't hide earlier ones. For example, inputs 1200, 1500, 0 return 1500.
        java.util.List<TurnMetrics> turns = m.getTurnMetrics();
        for (int i = turns.size() - 1; i >= 0; i--) {
            int input = turns.get(i).getInputTokens();
            if (input > 0) return input;
        }
        return 0;
    }

    /**
     * 记录本会话的最终终止携带码。同一会话只记录一次（幂等）。
     */
    public void recordTerminationCode(String sessionId, TerminationCode terminationCode, String rawCode) {
        if (sessionId == null || sessionId.isBlank() || terminationCode == null) return;
        SessionMetrics metrics = sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
        // The first non-null code wins, and later calls change neither field. The enum's name() is
        // stored as a string, and rawCode is stored as passed, null included.
        if (metrics.getTerminationCode() == null) {
            metrics.setTerminationCode(terminationCode.name());
            metrics.setRawTerminationCode(rawCode);
            log.info("[Metrics] Recorded terminationCode for session {}: {} (raw={})",
                    sessionId, terminationCode.name(), rawCode);
        }
    }

    /**
     * 完成会话并生成聚合指标
     * @param sessionId 会话 ID
     * @return SessionAggregates
     */
    public TurnMetrics.SessionAggregates finishSession(String sessionId) {
        SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        // An unknown session yields null rather than an empty aggregate, so callers must check for
        // it.
        if (metrics == null) {
            log.warn("[Metrics] Session not found for finishing: {}", sessionId);
            return null;
        }

        // The end time and total latency are stored on the container but are not passed to
        // fromMetrics. Because finishing does not remove the container, a second call stamps them
        // again.
        metrics.setEndTimeMs(System.currentTimeMillis());
        metrics.setTotalSessionLatencyMs(metrics.getEndTimeMs() - metrics.getStartTimeMs());

        // 生成聚合指标
        TurnMetrics.SessionAggregates aggregates = TurnMetrics.SessionAggregates.fromMetrics(
                sessionId,
                metrics.getTurnMetrics(),
                metrics.getTotalSseBytes(),
                metrics.getTotalSnapshotBytes(),
                metrics.getSnapshotCount()
        );

        // The getters on the episodic bean take no session id, so these fields hold whatever
        // totals that bean has, not values filtered to this session.
        applyEpisodicMemorySnapshot(aggregates);

        log.info("[Metrics] Session finished: {} - turns={}, nativeRate={}, p50Latency={}ms, sseBytes={}, snapshotBytes={}",
                sessionId, aggregates.getTotalTurns(), aggregates.getNativeToolCallingRate(),
                aggregates.getP50LatencyMs(), aggregates.getSessionSseBytes(), aggregates.getSnapshotBytes());

        return aggregates;
    }

    /**
     * 获取会话聚合指标（不结束会话）
     * @param sessionId 会话 ID
     * @return SessionAggregates
     */
    public TurnMetrics.SessionAggregates getAggregates(String sessionId) {
        SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        if (metrics == null) {
            return null;
        }

        // This is the same aggregation as finishSession without stamping the end time, so it can
        // run repeatedly while the session is live.
        TurnMetrics.SessionAggregates aggregates = TurnMetrics.SessionAggregates.fromMetrics(
                sessionId,
                metrics.getTurnMetrics(),
                metrics.getTotalSseBytes(),
                metrics.getTotalSnapshotBytes(),
                metrics.getSnapshotCount()
        );

        applyEpisodicMemorySnapshot(aggregates);
        return aggregates;
    }

    /**
     * 从 {@link EpisodicMemoryMetrics} 当前累计快照填充聚合指标中的情景记忆字段。
     * 如果未注入 {@link EpisodicMemoryMetrics} bean，则情景字段保持不变，不影响其他指标。
     */
    private void applyEpisodicMemorySnapshot(TurnMetrics.SessionAggregates aggregates) {
        // Without the bean, the episodic fields keep whatever fromMetrics produced.
        if (aggregates == null || episodicMemoryMetrics == null) {
            return;
        }
        // A getter that throws is only logged at debug level, and setters that already ran stay
        // applied. For example, if getHitCount throws, the query count is already set.
        try {
            aggregates.setEpisodicQueryCount(episodicMemoryMetrics.getQueryCount());
            aggregates.setEpisodicHitCount(episodicMemoryMetrics.getHitCount());
            aggregates.setEpisodicCrossSessionHit(episodicMemoryMetrics.getCrossSessionHit());
            aggregates.setEpisodicAvgTop1Score(episodicMemoryMetrics.getAverageTop1Score());
        } catch (Exception e) {
            log.debug("[Metrics] applyEpisodicMemorySnapshot skipped: {}", e.getMessage());
        }
    }

    /**
     * 清除会话指标缓存
     * @param sessionId 会话 ID
     */
    public void clearSession(String sessionId) {
        // Removal is unconditional. A later record call for the same id creates a fresh container
        // with a new start time and empty totals.
        sessionMetricsMap.remove(sessionId);
        log.debug("[Metrics] Cleared session metrics: {}", sessionId);
    }

    /**
     * 创建会话指标容器
     */
    private SessionMetrics createSessionMetrics(String sessionId) {
        SessionMetrics metrics = new SessionMetrics();
        metrics.setSessionId(sessionId);
        // The start time is the creation moment, and finishSession measures total session latency
        // from it.
        metrics.setStartTimeMs(System.currentTimeMillis());
        return metrics;
    }

    /**
     * 估算对象序列化后的大小（以字符串序列化为代替方法）
     * @param obj 对象
     * @return 大小（字节）
     */
    public long estimateSerializedSize(Object obj) {
        try {
            String json = objectMapper.writeValueAsString(obj);
            // This measures UTF-8 bytes, not characters, so a CJK character in the JSON adds 3.
            // Serialization failures are logged and return 0.
            return json.getBytes(StandardCharsets.UTF_8).length;
        } catch (Exception e) {
            log.warn("[Metrics] Failed to estimate serialized size: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * 内部类：会话指标容器
     */
    private static class SessionMetrics {
        /**
         * Instances are reached only through sessionMetricsMap, one per session id, and are
         * mutated in place by the service's record methods.
         */
        private String sessionId;
        private long startTimeMs;                    // 会话开始时间
        private long endTimeMs;                       // 会话结束时间
        /**
         * Only finishSession sets this, to endTimeMs minus startTimeMs.
         */
        private long totalSessionLatencyMs;           // 整个会话总延迟
        /**
         * Turns are kept in record order, and getLastRealPromptTokens relies on the last element
         * being the most recent.
         */
        private final List<TurnMetrics> turnMetrics = new ArrayList<>();
        private long totalSseBytes = 0;               // 累计 SSE 字节
        private long totalSnapshotBytes = 0;          // 累计 Snapshot 字节
        private int snapshotCount = 0;                // Snapshot 保存次数

        // 压缩调用累计 token（与主 Turn 的 token 计数独立）
        private long compactionPromptTokens = 0L;
        private long compactionCompletionTokens = 0L;
        private long compactionCachedTokens = 0L;
        /**
         * Counts accepted compaction calls, including ones whose token fields were clamped to
         * zero.
         */
        private int compactionCallCount = 0;

        // 会话终止携带码：同一会话只写一次
        private String terminationCode;
        /**
         * The caller's raw code is kept next to the enum name and is set in the same single write.
         */
        private String rawTerminationCode;

        // Getters and Setters
        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public long getStartTimeMs() { return startTimeMs; }
        public void setStartTimeMs(long startTimeMs) { this.startTimeMs = startTimeMs; }
        public long getEndTimeMs() { return endTimeMs; }
        public void setEndTimeMs(long endTimeMs) { this.endTimeMs = endTimeMs; }
        public long getTotalSessionLatencyMs() { return totalSessionLatencyMs; }
        public void setTotalSessionLatencyMs(long totalSessionLatencyMs) { this.totalSessionLatencyMs = totalSessionLatencyMs; }
        /**
         * Returns the live list itself, which fromMetrics and getLastRealPromptTokens read
         * directly.
         */
        public List<TurnMetrics> getTurnMetrics() { return turnMetrics; }
        public void addTurn(TurnMetrics turn) { turnMetrics.add(turn); }
        public long getTotalSseBytes() { return totalSseBytes; }
        public void addSseBytes(long bytes) { this.totalSseBytes += bytes; }
        public long getTotalSnapshotBytes() { return totalSnapshotBytes; }
        public void addSnapshotBytes(long bytes) { this.totalSnapshotBytes += bytes; }
        public int getSnapshotCount() { return snapshotCount; }
        public void incrementSnapshotCount() { this.snapshotCount++; }

        public long getCompactionPromptTokens() { return compactionPromptTokens; }
        public long getCompactionCompletionTokens() { return compactionCompletionTokens; }
        public long getCompactionCachedTokens() { return compactionCachedTokens; }
        public int getCompactionCallCount() { return compactionCallCount; }
        /**
         * Each field is clamped at zero on its own before it is added, and the call is counted
         * either way. For example, (100, -3, 40) adds 100, 0 and 40, and raises the call count by
         * one.
         */
        public void addCompactionUsage(long prompt, long completion, long cached) {
            this.compactionPromptTokens += Math.max(0, prompt);
            this.compactionCompletionTokens += Math.max(0, completion);
            this.compactionCachedTokens += Math.max(0, cached);
            this.compactionCallCount++;
        }

        public String getTerminationCode() { return terminationCode; }
        public void setTerminationCode(String terminationCode) { this.terminationCode = terminationCode; }
        public String getRawTerminationCode() { return rawTerminationCode; }
        public void setRawTerminationCode(String rawTerminationCode) { this.rawTerminationCode = rawTerminationCode; }
    }
}

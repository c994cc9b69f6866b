/*
 * Before each model request, builds a transient shadow of the Studio history and shrinks it to fit
 * the model input. prepare applies the shadow filter and projects tool results. It then folds
 * acknowledged results, runs the compactor and checks a calibrated token estimate against the hard
 * input ceiling. If the estimate is still too high it folds every oversized result, and it throws
 * a termination exception if the history still does not fit. onResponse compares the actual prompt
 * tokens with the raw estimate stored by the previous prepare to learn a clamped calibration ratio
 * for later estimates. discardPendingEstimate drops an estimate that no response will answer.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.IntermediateStore;
import com.mivelor.server.agent.core.compaction.CompactionResult;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.LoopResponse;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.llm.LlmHistoryMessageBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Budgets SDK-owned tool history through Studio's compactor before each model I/O.
 *
 * <p>The compactor sees only a transient projection of the history.</p>
 */
public final class StudioSdkHistoryPreparer implements StudioProtocolLlmClient.HistoryPreparer {

    private static final Logger log = LoggerFactory.getLogger(StudioSdkHistoryPreparer.class);

    private final String sessionId;
    private final MessageCompactionService compaction;
    private final IntermediateStore intermediateStore;
    private final AgentSessionState sessionState;
    private final AgentRunMetricsService metrics;
    private final Consumer<Map<String, Object>> eventEmitter;
    /**
     * Number of prepare calls so far, reported as the turn in compaction events. It increments
     * even when prepare later throws.
     */
    private int modelCalls;

    /** @see #setShadowFilter(UnaryOperator) */
    private UnaryOperator<List<Message>> shadowFilter =
            UnaryOperator.identity();

    /**
     * 设置影子投影的规范化钩子：统计、折叠与压缩之前先作用于原始历史。
     */
    public void setShadowFilter(UnaryOperator<List<Message>> shadowFilter) {
        this.shadowFilter = Objects.requireNonNull(shadowFilter, "shadowFilter");
    }

    public StudioSdkHistoryPreparer(String sessionId,
                                    MessageCompactionService compaction,
                                    IntermediateStore intermediateStore,
                                    AgentSessionState sessionState,
                                    AgentRunMetricsService metrics,
                                    Consumer<Map<String, Object>> eventEmitter) {
        this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
        this.compaction = Objects.requireNonNull(compaction, "compaction");
        // The store, session state, metrics and emitter may be null. Each step that needs one of
        // them is skipped or uses a default when it is missing.
        this.intermediateStore = intermediateStore;
        this.sessionState = sessionState;
        this.metrics = metrics;
        this.eventEmitter = eventEmitter;
    }

    @Override
    public List<Message> prepare(
            List<Message> original,
            StudioProtocolLlmClient.RequestContext request,
            List<LoopRequest.ToolSchema> schemas,
            boolean forceCompaction) {
        int turn = ++modelCalls;
        // 先经影子过滤器规范化，再投影工具结果。
        List<Message> shadow =
                LlmHistoryMessageBuilder
                        .projectToolResults(shadowFilter.apply(original));

        // 折叠已被确认的工具结果。
        if (intermediateStore != null) {
            try {
                // Folding is best-effort: a failure is logged and the unfolded shadow continues to
                // compaction.
                Set<Integer> acknowledged = compaction.detectAcknowledgedResults(shadow);
                if (!acknowledged.isEmpty()) {
                    shadow = compaction.foldAcknowledgedResults(
                            sessionId, shadow, acknowledged, intermediateStore);
                }
            } catch (RuntimeException ex) {
                log.warn("SDK history result folding failed for session={}: {}", sessionId, ex.getMessage());
            }
        }

        // With no metrics, compaction receives 0 real prompt tokens.
        int realTokens = metrics != null ? metrics.getLastRealPromptTokens(sessionId) : 0;
        // consumeForceCompact runs only when forceCompaction is false, so a pending session
        // request is not used up by a call that is already forced.
        boolean forced = forceCompaction || sessionState != null && sessionState.consumeForceCompact(sessionId);
        try {
            // A compaction failure is logged, and the shadow from the earlier steps is still
            // checked against the ceiling.
            CompactionResult result = compaction.compact(sessionId, shadow, realTokens, forced);
            if (result.wasCompacted()) {
                shadow = result.messages();
                if (result.hasSummaryUsage() && metrics != null) {
                    CompactionResult.SummaryUsage usage = result.summaryUsage();
                    metrics.recordCompactionTokens(sessionId, usage.promptTokens(),
                            usage.completionTokens(), usage.cachedPromptTokens());
                }
                AgentEventEmitter.emit(eventEmitter, "context_compaction", Map.of(
                        "originalTokens", result.originalTokenEstimate(),
                        "compactedTokens", result.compactedTokenEstimate(),
                        "savedTokens", result.savedTokens(),
                        "compactedCount", result.compactedCount(),
                        "turn", turn));
            }
        } catch (RuntimeException ex) {
            log.warn("SDK shadow compaction failed for session={}: {}", sessionId, ex.getMessage());
        }

        // 输入硬上限：估算超限时折叠所有超大旧结果，仍超限则停止本次请求。
        Integer output = request.config().get("maxTokens") instanceof Number n ? n.intValue() : null;
        int ceiling = compaction.inputHardCeilingTokens(output);
        // 系统提示与工具定义计入请求开销估算。
        String prompt = request.systemEnvelope() != null ? request.systemEnvelope().getPlainText() : null;
        int overhead = compaction.estimateRequestOverheadTokens(prompt, schemas);
        // The raw estimate covers history plus system prompt and tool schemas. Only the calibrated
        // value is compared with the ceiling.
        int rawEstimate = compaction.estimateTotalTokens(shadow) + overhead;
        int estimated = calibrateEstimate(rawEstimate, inputEstimateCalibration);
        // Folding all oversized results is tried only when over the ceiling with a store
        // available. The folded shadow is kept only if it lowers the raw estimate.
        if (estimated > ceiling && intermediateStore != null) {
            try {
                List<Message> folded =
                        compaction.foldAllOversizedResults(sessionId, shadow, intermediateStore);
                int afterFold = compaction.estimateTotalTokens(folded) + overhead;
                if (afterFold < rawEstimate) {
                    shadow = folded;
                    rawEstimate = afterFold;
                    estimated = calibrateEstimate(rawEstimate, inputEstimateCalibration);
                }
            } catch (RuntimeException ex) {
                log.warn("SDK hard-ceiling result folding failed for session={}: {}",
                        sessionId, ex.getMessage());
            }
        }
        // Still over the ceiling after folding, so an event is emitted and the request is stopped
        // instead of sending an input the model would reject.
        if (estimated > ceiling) {
            AgentEventEmitter.emit(eventEmitter, "input_context_stop",
                    Map.of("estimatedTokens", estimated, "ceilingTokens", ceiling));
            throw new StudioSdkTerminationException("input_context_exhausted",
                    "[input-context] 当前会话上下文即使经过压缩与折叠，估算仍超出模型输入上限"
                            + "（约 " + estimated + " tokens，上限约 " + ceiling + " tokens），"
                            + "已停止以避免请求失败。建议缩小单次分析范围（如减少一次处理的表数量）"
                            + "或开启新会话后重试。");
        }

        // 记录本轮原始输入估算（未经校准）：与下一次 onResponse 的 promptTokens
        // 相除即得校准比例。
        pendingRawEstimate = rawEstimate;
        return shadow;
    }

    /** 实际 promptTokens 与估算之比（夹紧在钳制边界内）。 */
    private double inputEstimateCalibration = 1.0;
    private int pendingRawEstimate;

    @Override
    public void onResponse(LoopResponse response) {
        // Read and clear, so each estimate pairs with at most one response.
        int estimate = pendingRawEstimate;
        pendingRawEstimate = 0;
        // 无估算或无 promptTokens 时不更新比例，保留已有校准
        if (estimate <= 0 || response == null || response.usage() == null
                || response.usage().promptTokens() <= 0) return;
        // For example, an estimate of 10,000 with 12,000 prompt tokens gives 1.2. With 60,000
        // prompt tokens the ratio of 6.0 is clamped to 4.0.
        double ratio = (double) response.usage().promptTokens() / estimate;
        inputEstimateCalibration = Math.max(MIN_INPUT_CALIBRATION,
                Math.min(MAX_INPUT_CALIBRATION, ratio));
    }

    @Override
    public void discardPendingEstimate() {
        // 丢弃未配对的估算，避免下一次响应与陈旧估算相除。
        pendingRawEstimate = 0;
    }

    /** 校准比例的钳制边界。 */
    static final double MIN_INPUT_CALIBRATION = 0.25;
    /**
     * Bounds keep a single odd response from scaling estimates by more than four times in either
     * direction.
     */
    static final double MAX_INPUT_CALIBRATION = 4.0;

    /**
     * 按校准比例缩放原始估算，结果限制在 int 范围内。
     */
    static int calibrateEstimate(int rawEstimate, double calibration) {
        // A ratio of 1.0 or a non-positive estimate passes through unchanged. Otherwise 10,000 ×
        // 1.2 gives 12,000, and 1,000,000,000 × 4.0 is computed in long and capped at
        // Integer.MAX_VALUE.
        if (calibration == 1.0 || rawEstimate <= 0) return rawEstimate;
        long scaled = Math.round(rawEstimate * calibration);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, scaled));
    }
}

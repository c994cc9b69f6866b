/*
 * Wraps a query-grounding service for finish summaries and SQL query results, passing each call
 * straight through to it. maybeGroundFinishSummary is the only method that emits events. It hands
 * the service a callback that splits each event into its type and data. The callback then forwards
 * them to whichever emitter the registry yields at that moment. Both setters replace the shared
 * registry field, and with no registry set the emitter passed on is null.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentStep;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 终稿摘要 / SQL 结果事实对齐接线（{@link ReActQueryGroundingService} 薄封装 + 事件回调）。
 *
 * <p>职责：把 {@code maybeGroundFinishSummary} / {@code alignFinishResultWithGroundedSummary} /
 * {@code groundFinishSummaryWithQueryResults} 三个"纯委托 + 事件转发"方法集中在一处。
 *
 * <p>所有对齐判定仍由 {@link ReActQueryGroundingService} 完成；本类只持有构造器注入的
 * {@link ReActQueryGroundingService} 实例 + 一个事件投递回调。
 */
public class FinishGroundingService {
    /**
     * Constructor-injected and never reassigned; every public method ends in a call on it.
     */
    private final ReActQueryGroundingService queryGroundingService;
    /**
     * 按请求维度隔离的 emitter 注册表；事件闭包在投递时取当前线程的 emitter。
     */
    private EventEmitterRegistry eventEmitterRegistry;

    /**
     * @param queryGroundingService SQL 结果事实对齐服务（本类只透传）
     */
    public FinishGroundingService(ReActQueryGroundingService queryGroundingService) {
        this.queryGroundingService = queryGroundingService;
    }

    /**
     * 以单个 emitter 构造注册表；传 null 时清空注册表。
     */
    public void setEventEmitter(Consumer<Map<String, Object>> testEmitter) {
        // A null emitter clears any registry set earlier, so getEffectiveEmitter then returns null
        // until a new one is set.
        if (testEmitter == null) {
            this.eventEmitterRegistry = null;
            return;
        }
        // Wraps the single consumer in a registry so both setters leave the same field type
        // behind.
        this.eventEmitterRegistry = EventEmitterRegistry.forSingleEmitter(testEmitter);
    }

    /**
     * 注入按请求维度隔离的 emitter 注册表。
     */
    public void setEventEmitterRegistry(EventEmitterRegistry registry) {
        this.eventEmitterRegistry = registry;
    }

    /**
     * 取当前线程归属请求的 emitter；未设置注册表时返回 null。
     */
    private Consumer<Map<String, Object>> getEffectiveEmitter() {
        // Evaluated anew on every call, so a registry swapped in later takes effect for events
        // emitted after the swap.
        return eventEmitterRegistry != null ? eventEmitterRegistry.currentEmitter() : null;
    }

    /**
     * 纯委托：检测 finish 摘要是否需要基于本轮 query 结果修正，并透传事实对齐事件。
     */
    public ReActQueryGroundingService.FinishSummaryGrounding maybeGroundFinishSummary(AgentAction action,
                                                                                      AgentContext context,
                                                                                      List<? extends AgentStep> steps) {
        // 每次事件投递时动态取当前请求的 emitter
        return queryGroundingService.maybeGroundFinishSummary(action, context, steps, event -> {
            // The service's event map must carry a String under "type" and a Map under "data"; any
            // other type for either value makes these casts throw ClassCastException.
            String type = (String) event.get("type");
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) event.get("data");
            // The emitter is fetched per event rather than once per method call, so delivery uses
            // whatever the registry returns at emission time.
            AgentEventEmitter.emit(getEffectiveEmitter(), type, data);
        });
    }

    /**
     * 纯委托：根据 grounding 结果同步 result map。
     */
    public Map<String, Object> alignFinishResultWithGroundedSummary(Map<String, Object> result,
                                                                     ReActQueryGroundingService.FinishSummaryGrounding grounding) {
        return queryGroundingService.alignFinishResultWithGroundedSummary(result, grounding);
    }

    /**
     * 纯委托：根据本轮步骤的查询结果，对 finish 摘要做事实对齐。
     */
    public String groundFinishSummaryWithQueryResults(String summary,
                                                      AgentContext context,
                                                      List<? extends AgentStep> steps) {
        // Unlike maybeGroundFinishSummary, no event callback is passed here, so this path emits
        // nothing through the registry.
        return queryGroundingService.groundFinishSummaryWithQueryResults(summary, context, steps);
    }
}

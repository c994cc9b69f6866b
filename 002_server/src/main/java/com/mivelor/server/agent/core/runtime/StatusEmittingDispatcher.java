/*
 * Decorates a StudioToolDispatcher so that a guard-blocked outcome also sends a "blocked" tool-use
 * status delta through the emitter. Single and batch dispatch both call the delegate first and
 * inspect the results only afterwards, so the status frame never comes before the tool has run.
 * The executions are returned exactly as the delegate produced them. The two-argument batch call
 * routes to the three-argument one with no early-completion callback.
 */
package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * 前端状态联动装饰器。
 *
 * <p>包装真实 {@link StudioToolDispatcher},在其委托执行完成后:当一条 tool_use 被守卫阻断
 * (结果为 {@code isError} 且含 {@code guardBlocked=true})时,额外推送一帧
 * {@code tool_use_status_delta, status=blocked}。
 *
 * <p>只装饰、不改委托结果;非阻断路径原样透传。{@code executedSteps()} 直接转发。
 */
public final class StatusEmittingDispatcher implements StudioToolDispatcher {

    private final StudioToolDispatcher delegate;
    private final Consumer<Map<String, Object>> emitter;

    public StatusEmittingDispatcher(StudioToolDispatcher delegate, Consumer<Map<String, Object>> emitter) {
        this.delegate = Objects.requireNonNull(delegate, "delegate dispatcher required");
        // The emitter is not null-checked here; it is passed as-is to
        // AgentEventEmitter.emitToolUseStatusDelta on every blocked result.
        this.emitter = emitter;
    }

    @Override
    public List<? extends AgentStep> executedSteps() {
        return delegate.executedSteps();
    }

    @Override
    public AgentLoopProtocol.ToolExecution dispatch(ContentBlock.ToolUse toolUse, AgentContext context) {
        AgentLoopProtocol.ToolExecution exec = delegate.dispatch(toolUse, context);
        // A null tool use has no id to report, so no frame is sent for it even when its result is
        // blocked.
        if (toolUse != null && isGuardBlocked(exec)) {
            AgentEventEmitter.emitToolUseStatusDelta(emitter, toolUse.id(), "blocked");
        }
        return exec;
    }

    @Override
    public List<AgentLoopProtocol.ToolExecution> dispatchBatch(List<ContentBlock.ToolUse> toolUses,
                                                               AgentContext context) {
        return dispatchBatch(toolUses, context, null);
    }

    @Override
    public List<AgentLoopProtocol.ToolExecution> dispatchBatch(List<ContentBlock.ToolUse> toolUses,
                                                               AgentContext context,
                                                               Consumer<AgentLoopProtocol.ToolExecution> onEarlyComplete) {
        List<AgentLoopProtocol.ToolExecution> execs = delegate.dispatchBatch(toolUses, context, onEarlyComplete);
        // If either list is null there is nothing to pair, so the delegate's result is returned
        // without emitting anything.
        if (toolUses == null || execs == null) {
            return execs;
        }
        // Executions are matched to tool uses by position. When the lengths differ, only the
        // shared prefix is checked: for example, 3 uses and 2 executions inspect indices 0 and 1
        // only.
        int n = Math.min(toolUses.size(), execs.size());
        for (int i = 0; i < n; i++) {
            ContentBlock.ToolUse tu = toolUses.get(i);
            AgentLoopProtocol.ToolExecution exec = execs.get(i);
            if (tu != null && isGuardBlocked(exec)) {
                AgentEventEmitter.emitToolUseStatusDelta(emitter, tu.id(), "blocked");
            }
        }
        return execs;
    }

    /** guard 阻断的结构:map result 含 {@code guardBlocked=true},且该执行为错误。 */
    private static boolean isGuardBlocked(AgentLoopProtocol.ToolExecution exec) {
        // Only an error execution whose result is a Map with guardBlocked equal to Boolean.TRUE
        // counts. A string "true" or a non-error result does not.
        if (exec == null || !exec.isError() || !(exec.result() instanceof Map<?, ?> resultMap)) {
            return false;
        }
        return Boolean.TRUE.equals(resultMap.get("guardBlocked"));
    }
}

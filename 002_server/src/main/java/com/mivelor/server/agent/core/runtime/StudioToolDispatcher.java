package com.mivelor.server.agent.core.runtime;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Studio-owned tool execution function for the SDK runtime. It dispatches a single tool call and
 * returns its {@link AgentLoopProtocol.ToolExecution}.
 */
@FunctionalInterface
public interface StudioToolDispatcher {
    /**
     * Returns the result for exactly one call.
     */
    AgentLoopProtocol.ToolExecution dispatch(ContentBlock.ToolUse toolUse, AgentContext context);

    /**
     * Executes the call list in order and returns results in the same order and with the same identity.
     * A null or empty list yields an empty result.
     */
    default List<AgentLoopProtocol.ToolExecution> dispatchBatch(List<ContentBlock.ToolUse> toolUses,
                                                                AgentContext context) {
        // Calls run one after another on the caller's thread; a throwing dispatch aborts the rest
        // of the batch.
        if (toolUses == null || toolUses.isEmpty()) return List.of();
        // Null results are appended as-is.
        List<AgentLoopProtocol.ToolExecution> results = new ArrayList<>(toolUses.size());
        for (ContentBlock.ToolUse toolUse : toolUses) {
            results.add(dispatch(toolUse, context));
        }
        return results;
    }

    /**
     * Steps executed by this dispatcher; none by default.
     */
    default List<? extends AgentStep> executedSteps() {
        return List.of();
    }

    /**
     * Executes a tool batch while letting an implementation report early completions to the observer.
     * The default ignores the observer and delegates to {@link #dispatchBatch(List, AgentContext)}.
     */
    default List<AgentLoopProtocol.ToolExecution> dispatchBatch(List<ContentBlock.ToolUse> toolUses,
                                                                AgentContext context,
                                                                Consumer<AgentLoopProtocol.ToolExecution> onEarlyComplete) {
        // The observer is never called here, so onEarlyComplete stays unused unless an
        // implementation overrides this method.
        return dispatchBatch(toolUses, context);
    }
}

package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.model.MessagePart;

import java.util.List;
import java.util.function.Consumer;

/** Runs one batch of tool calls for the engine; results settled early go to the consumer at once. */
public interface ToolBatchExecutor {
    /**
     * onEarlyComplete may be called before this returns, for results settled ahead of the batch.
     */
    List<MessagePart.ToolResultPart> execute(List<MessagePart.ToolCallPart> calls,
                                             Consumer<MessagePart.ToolResultPart> onEarlyComplete);
}

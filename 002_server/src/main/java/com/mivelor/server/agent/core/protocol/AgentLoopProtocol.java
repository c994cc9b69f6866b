package com.mivelor.server.agent.core.protocol;

import java.util.List;

/**
 * Protocol adapter — encapsulates the provider-specific calling convention.
 */
public interface AgentLoopProtocol {

    /**
     * Call the LLM with the assembled request.
     */
    LoopResponse callLlm(LoopRequest request);

    /**
     * Append tool results to the conversation.
     * Each protocol has its own format for tool-result messages.
     *
     * <p>Each {@code ToolExecution} record carries id + name + result + isError
     * of one executed tool call.</p>
     */
    List<Message> appendToolResults(List<Message> conversationMessages, List<ToolExecution> executions);

    /** Protocol name for logging */
    String protocolName();

    /** One executed tool-use result handed back to the protocol. */
    record ToolExecution(
            String toolUseId,
            String toolName,
            Object result,
            boolean isError
    ) {}
}

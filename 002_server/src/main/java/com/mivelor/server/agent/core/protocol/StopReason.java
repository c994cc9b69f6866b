package com.mivelor.server.agent.core.protocol;

/**
 * Why the model stopped generating.
 */
public enum StopReason {
    /** Normal: model finished its response. */
    END_TURN,

    /** Model wants to call one or more tools. */
    TOOL_USE,

    /** Hit the max tokens limit — response was truncated. */
    MAX_TOKENS,

    /** Model refused to answer. */
    REFUSAL,

    /** Internal protocol error. */
    PROTOCOL_ERROR
}

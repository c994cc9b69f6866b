package com.aliyun.odps.agentic.model;

/** Author of a message. */
public enum Role {
    /**
     * There is no tool role: tool calls and results travel as parts of messages.
     */
    USER, ASSISTANT, SYSTEM
}

package com.aliyun.odps.agentic.config;

/** How hard the agent reasons before acting. */
public enum ReasoningDepth {
    /**
     * Listed from no reasoning at all to the most reasoning.
     */
    NONE, LIGHT, MEDIUM, DEEP
}

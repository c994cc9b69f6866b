package com.aliyun.odps.agentic.llm;

/** The wire format of a route's messages. */
public enum MessageFormat {
    /**
     * Model.of always uses this format.
     */
    OPENAI
}

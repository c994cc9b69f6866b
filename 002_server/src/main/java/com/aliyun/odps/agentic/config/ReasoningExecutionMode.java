package com.aliyun.odps.agentic.config;

/** How a reasoning depth is carried out: a short prompt, a structured prompt, or the model's own thinking. */
public enum ReasoningExecutionMode {
    /**
     * One mode for each of the three ways the type comment names.
     */
    MINIMAL, STRUCTURED, NATIVE_ASSISTED
}

package com.aliyun.odps.agentic.tool.schema;

/** How much of a tool's schema the model is shown. */
public enum ToolSchemaLevel {
    /** Name, short description, parameter types only. */
    L0_MINIMAL,
    /** Compact descriptions. */
    L1_COMPACT,
    /** Full descriptions. */
    L2_FULL
}

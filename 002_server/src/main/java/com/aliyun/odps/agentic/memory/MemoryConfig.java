package com.aliyun.odps.agentic.memory;

/** Memory settings of an agent. */
public record MemoryConfig(boolean enabled) {
}

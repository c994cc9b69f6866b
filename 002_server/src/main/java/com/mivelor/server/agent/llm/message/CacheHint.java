package com.mivelor.server.agent.llm.message;

/** 提示缓存断点：EPHEMERAL 在支持显式 cache_control 的端点上加 {"type":"ephemeral"}。 */
public enum CacheHint {
    /**
     * The only hint there is. Blocks and messages with no breakpoint hold null instead.
     */
    EPHEMERAL
}

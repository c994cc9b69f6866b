/*
 * Holds the token minimum for explicit cache sections and reports whether a config snapshot
 * supports cache control, treating null as unsupported.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;

public final class CacheControlGate {
    public static final int MIN_EXPLICIT_CACHE_TOKENS = 1024;

    private CacheControlGate() {
    }

    public static boolean supportsExplicitCacheControl(AIConfigSnapshot snapshot) {
        return snapshot != null && snapshot.supportsCacheControl();
    }
}

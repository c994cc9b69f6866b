/*
 * Both overloads return exactly what ContextOverflow.matches returns, so null handling and the
 * matching rules all come from that class.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.session.ContextOverflow;

/**
 * Local wrapper delegating to {@link ContextOverflow}.
 */
public final class LlmContextOverflow {

    private LlmContextOverflow() {}

    public static boolean matches(Throwable error) {
        return ContextOverflow.matches(error);
    }

    public static boolean matches(String rawMessage) {
        return ContextOverflow.matches(rawMessage);
    }
}

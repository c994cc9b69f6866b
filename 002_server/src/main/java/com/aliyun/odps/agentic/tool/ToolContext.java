package com.aliyun.odps.agentic.tool;

import java.nio.file.Path;
import java.util.Map;

/**
 * What a tool gets besides its arguments: the call's identity, the session's work folder, the
 * agent's extra values, a way to ask the user for permission and a way to report progress.
 */
public record ToolContext(String sessionId, String messageId, String callId, String agentName,
                          Path workDir, Map<String, Object> extra,
                          PermissionAsker permissionAsker, ProgressReporter progressReporter) {

    public ToolContext {
        // A null extra becomes an empty immutable map, so extra().get never meets null; the asker
        // and reporter may still be null.
        extra = extra == null ? Map.of() : extra;
    }

    /** Asks the user; true when the user allows it. */
    @FunctionalInterface
    public interface PermissionAsker {
        boolean ask(String permission, String target, String description);
    }

    /** Reports a stage of a running tool, shown to the user while the tool runs. */
    @FunctionalInterface
    public interface ProgressReporter {
        void report(String stage, Map<String, Object> metadata);
    }
}

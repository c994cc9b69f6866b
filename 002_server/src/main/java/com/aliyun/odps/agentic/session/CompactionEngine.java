package com.aliyun.odps.agentic.session;

import java.util.Locale;
import java.util.Set;

/** Rules of history compaction that hosts share. */
public final class CompactionEngine {

    private static final Set<String> COMPLETE = Set.of("stop", "end-turn", "end_turn", "eos", "completed");

    private CompactionEngine() {
    }

    /** A summary counts only when the model ended it by itself (not cut off, not a tool call). */
    public static boolean isAcceptedSummaryFinish(String finishReason) {
        // A null reason is accepted, and the comparison ignores case. Example: "length" or
        // "tool_calls" is rejected.
        return finishReason == null || COMPLETE.contains(finishReason.toLowerCase(Locale.ROOT));
    }
}

package com.mivelor.server.agent.core.compaction;

/**
 * Audit entry recording what compaction did to a specific message.
 *
 * @param sequenceId message index in the original list
 * @param role message role
 * @param toolName tool name (for tool messages)
 * @param action what was done to this message
 * @param reason human-readable reason
 * @param originalTokens original content token estimate
 * @param compactedTokens compacted content token estimate
 */
public record CompactionAuditEntry(
        long sequenceId,
        String role,
        String toolName,
        Action action,
        String reason,
        int originalTokens,
        int compactedTokens) {

    /**
     * KEPT means the message was passed through unchanged.
     */
    public enum Action {
        KEPT, TOOL_RESULT_SUMMARIZED, THINKING_TRIMMED
    }

    /**
     * Negative if the compacted form is larger than the original; zero for KEPT entries.
     */
    public int savedTokens() {
        return originalTokens - compactedTokens;
    }
}

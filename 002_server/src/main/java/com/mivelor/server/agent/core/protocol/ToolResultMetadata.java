/*
 * Immutable holder for optional tool-result fields in which any component may be null; EMPTY is
 * the shared instance with every field null.
 */
package com.mivelor.server.agent.core.protocol;

import com.mivelor.server.agent.dto.AgentDisplay;

public record ToolResultMetadata(
        String toolName,
        String status,
        String planStepId,
        Integer planStepIndex,
        AgentDisplay display,
        String errorMessage,
        Long startedAt,
        Long durationMs,
        String resultSummary
) {
    public static final ToolResultMetadata EMPTY =
            new ToolResultMetadata(null, null, null, null, null, null, null, null, null);

    /**
     * True only when all nine components are null, so any all-null instance counts as empty, not
     * just EMPTY itself.
     */
    public boolean isEmpty() {
        return toolName == null
                && status == null
                && planStepId == null
                && planStepIndex == null
                && display == null
                && errorMessage == null
                && startedAt == null
                && durationMs == null
                && resultSummary == null;
    }
}

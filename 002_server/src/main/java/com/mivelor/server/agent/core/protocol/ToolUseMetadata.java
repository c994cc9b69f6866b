/*
 * Four nullable tool-use fields; EMPTY sets every field to null.
 */
package com.mivelor.server.agent.core.protocol;

public record ToolUseMetadata(
        String status,
        String planStepId,
        Integer planStepIndex,
        Long startedAt
) {
    public static final ToolUseMetadata EMPTY =
            new ToolUseMetadata(null, null, null, null);

    /**
     * True only when all four components are null.
     */
    public boolean isEmpty() {
        return status == null
                && planStepId == null
                && planStepIndex == null
                && startedAt == null;
    }
}

/*
 * Classifies tool_result payloads using flags on the event data or on its nested rawResult map.
 * isInterception reports a guard or block flag unless isBlockedAfterExecution finds that the tool
 * already ran, so SessionMaterializer marks only blocks that stopped execution as "blocked".
 */
package com.mivelor.server.agent.core.event;

import java.util.Map;

/**
 * Shared semantics for tool_result payloads.
 *
 * <p>Results that were blocked after execution are not treated as guard
 * interceptions.
 */
public final class ToolResultBlockSemantics {

    /**
     * A blockType value that counts the same as the blockedAfterExecution flag, checked at both
     * levels.
     */
    private static final String LEGACY_EXECUTED_BLOCK_TYPE = "sql_execution_rewrite_required";

    private ToolResultBlockSemantics() {}

    public static boolean isBlockedAfterExecution(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        if (Boolean.TRUE.equals(data.get("blockedAfterExecution"))) {
            return true;
        }
        if (LEGACY_EXECUTED_BLOCK_TYPE.equals(data.get("blockType"))) {
            return true;
        }
        if (data.get("rawResult") instanceof Map<?, ?> raw) {
            return Boolean.TRUE.equals(raw.get("blockedAfterExecution"))
                    || LEGACY_EXECUTED_BLOCK_TYPE.equals(raw.get("blockType"));
        }
        return false;
    }

    public static boolean isInterception(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        boolean flagged = Boolean.TRUE.equals(data.get("guardBlocked"))
                || Boolean.TRUE.equals(data.get("blocked"))
                || (data.get("rawResult") instanceof Map<?, ?> raw
                && (Boolean.TRUE.equals(raw.get("guardBlocked")) || Boolean.TRUE.equals(raw.get("blocked"))));
        // For example, {guardBlocked:true, blockedAfterExecution:true} gives false, and a null map
        // gives false.
        return flagged && !isBlockedAfterExecution(data);
    }
}

/*
 * Holds one recovery suggestion for a tool call. It is created through of with its action, reason
 * and auto-run flag, optionally enriched through the setters, and turned into an ordered map by
 * toMap.
 */
package com.mivelor.server.agent.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/** A suggested way to recover from a failed or suspicious tool call. */
public class ToolRemediation {

    public enum Action { AUTO_RETRY, ASK_LLM_REWRITE, ASK_USER, FALLBACK_SCHEMA_FIRST, REPLAN }

    private Action action;
    private String reason;
    private boolean autoExecutable;
    private String replacementTool;
    private Map<String, Object> replacementArgs;
    private String replanHint;

    public static ToolRemediation of(Action action, String reason, boolean autoExecutable) {
        ToolRemediation r = new ToolRemediation();
        r.action = action;
        r.reason = reason;
        r.autoExecutable = autoExecutable;
        return r;
    }

    /**
     * Keys come out in insertion order. Action, reason and autoExecutable are always present, and
     * a null action becomes a null value. The replacement tool, replacement args and replan hint
     * appear only when set, and the args also only when non-empty.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("action", action != null ? action.name() : null);
        map.put("reason", reason);
        map.put("autoExecutable", autoExecutable);
        if (replacementTool != null) map.put("replacementTool", replacementTool);
        if (replacementArgs != null && !replacementArgs.isEmpty()) map.put("replacementArgs", replacementArgs);
        if (replanHint != null) map.put("replanHint", replanHint);
        return map;
    }

    public void setReplacementTool(String replacementTool) { this.replacementTool = replacementTool; }
    public void setReplacementArgs(Map<String, Object> replacementArgs) { this.replacementArgs = replacementArgs; }
    public void setReplanHint(String replanHint) { this.replanHint = replanHint; }
}

package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.skills.SkillRegistry;

/**
 * First check of an action before anything runs: it names a tool the registry knows, and a SQL tool
 * carries SQL.
 */
public class ActionValidator {

    /** Null when the action may go on, else the reason it is refused. */
    public String validate(AgentAction action, SkillRegistry skillRegistry) {
        if (action == null || action.getTool() == null || action.getTool().isBlank()) {
            return "INVALID_ACTION: no tool given";
        }
        String tool = action.getTool();
        // With no registry, the tool name is not checked.
        if (skillRegistry != null && !skillRegistry.hasSkill(tool)) {
            return "UNKNOWN_TOOL: " + tool;
        }
        if ("executeQuery".equals(tool)) {
            // Only executeQuery is checked here. It falls back to "query" when there is no "sql"
            // key.
            Object sql = action.getArgs() != null
                    ? action.getArgs().getOrDefault("sql", action.getArgs().get("query")) : null;
            if (sql == null || String.valueOf(sql).isBlank()) {
                return "INVALID_ARGS: executeQuery needs sql";
            }
        }
        return null;
    }
}

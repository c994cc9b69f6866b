/*
 * Copies an agent-core plan into a form the server can send back. fromCore reads the core plan's
 * id, goal and status, and turns each core step into an immutable Step record. The class has
 * getters only, so after conversion the only way to change it is through the list that getSteps
 * returns.
 */
package com.mivelor.server.dto;

import java.util.ArrayList;
import java.util.List;

/** The plan of an agent conversation as recorded with it: goal, status and each step's tool and outcome. */
public class ExecutionPlan {

    private String id;
    private String goal;
    private String status;
    private List<Step> steps = new ArrayList<>();

    /**
     * Returns null for a null core plan. A core plan with a null step list gives an empty steps
     * list, not a null one, so callers can loop without a check.
     */
    public static ExecutionPlan fromCore(com.mivelor.server.agent.core.ExecutionPlan core) {
        if (core == null) return null;
        ExecutionPlan plan = new ExecutionPlan();
        plan.id = core.getId();
        plan.goal = core.getGoal();
        plan.status = core.getStatus();
        if (core.getSteps() != null) {
            for (com.mivelor.server.agent.core.ExecutionPlan.PlanStep s : core.getSteps()) {
                // Copies the step's fields in the record's component order: id, description, tool,
                // status, error.
                plan.steps.add(new Step(s.getId(), s.getDescription(), s.getTool(), s.getStatus(), s.getError()));
            }
        }
        return plan;
    }

    public String getId() {
        return id;
    }

    public String getGoal() {
        return goal;
    }

    public String getStatus() {
        return status;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public record Step(String id, String description, String tool, String status, String error) {
    }
}

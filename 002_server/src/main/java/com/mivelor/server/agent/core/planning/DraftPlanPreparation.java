package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.ExecutionPlan;
import java.util.Map;

/**
 * Result of preparing a draft plan: either a plan (possibly none) or a clarification request for the user.
 */
public class DraftPlanPreparation {

    /**
     * At most one of the two fields is set. withPlan(null) leaves both null, which means no plan
     * and no question.
     */
    private final ExecutionPlan plan;
    private final Map<String, Object> clarification;

    private DraftPlanPreparation(ExecutionPlan plan, Map<String, Object> clarification) {
        this.plan = plan;
        this.clarification = clarification;
    }

    public static DraftPlanPreparation withPlan(ExecutionPlan plan) {
        return new DraftPlanPreparation(plan, null);
    }

    public static DraftPlanPreparation withClarification(Map<String, Object> clarification) {
        return new DraftPlanPreparation(null, clarification);
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public Map<String, Object> getClarification() {
        return clarification;
    }
}

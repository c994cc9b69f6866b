package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;

/** Records a plan version on a session after a plan action (SessionManager's recordPlanVersion). */
@FunctionalInterface
public interface PlanVersionRecorder {
    void record(Session session, ExecutionPlan plan, String action);
}

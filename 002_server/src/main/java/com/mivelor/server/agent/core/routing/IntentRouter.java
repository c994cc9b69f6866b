package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.RoutingContext;

/**
 * Works out the intents of a goal.
 */
public interface IntentRouter {

    /**
     * The result is what WorkflowSelector.select takes to choose a workflow.
     */
    IntentResult resolve(String goal, RoutingContext context);
}

/*
 * Contract for choosing a workflow from an already resolved intent result and the request's
 * routing context.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.WorkflowResult;

/**
 * Chooses the workflow for resolved intents.
 */
public interface WorkflowSelector {

    WorkflowResult select(IntentResult intent, RoutingContext context);
}

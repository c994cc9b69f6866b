/*
 * Checks that a successful tool call marks the matching plan step completed only once that step's
 * dependencies are done. The plan must report itself complete after every step is. Tool names need
 * not equal step tools exactly: a runSql call fills an executeQuery step and getMultiTableSchema
 * fills a getTableSchema step.
 */
package com.mivelor.server.agent.core.plan;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PlanStepSynchronizerTest {

    /**
     * Builds a step with the given id, tool and dependency ids and no status set.
     */
    private static ExecutionPlan.PlanStep step(String id, String tool, List<String> dependsOn) {
        ExecutionPlan.PlanStep s = new ExecutionPlan.PlanStep();
        s.setId(id);
        s.setTool(tool);
        s.setDependsOn(dependsOn);
        return s;
    }

    @Test
    void completedToolCallCompletesItsStepAndAdvancesThePlan() {
        ExecutionPlan plan = new ExecutionPlan();
        plan.setSteps(new ArrayList<>(List.of(
                step("step-1", "getTableSchema", List.of()),
                step("step-2", "executeQuery", List.of("step-1")))));
        AgentContext ctx = new AgentContext();
        ctx.setPlan(plan);
        // Both constructor arguments are null, and completion syncing still works from the
        // context's plan alone.
        PlanStepSynchronizer sync = new PlanStepSynchronizer(null, null);

        // executeQuery waits for its dependency, so a query first matches nothing.
        sync.syncPlanStepComplete(new AgentAction("runSql", Map.of("sql", "SELECT 1")),
                AgentObservation.success(Map.of(), 1), ctx);
        // step-2 stays pending because step-1 is not yet complete.
        assertThat(plan.getSteps().get(1).getStatus()).isEqualTo("pending");

        // getMultiTableSchema completes step-1, which unblocks step-2 for the next query.
        sync.syncPlanStepComplete(new AgentAction("getMultiTableSchema", Map.of()),
                AgentObservation.success(Map.of(), 1), ctx);
        // The same runSql call now fills step-2, whose dependency is done.
        sync.syncPlanStepComplete(new AgentAction("runSql", Map.of("sql", "SELECT 1")),
                AgentObservation.success(Map.of("rowCount", 1), 1), ctx);

        assertThat(plan.getSteps()).extracting(ExecutionPlan.PlanStep::getStatus).containsExactly("completed", "completed");
        assertThat(plan.isComplete()).isTrue();
    }
}

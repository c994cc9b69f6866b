/*
 * Turns the next batch of plan actions from PendingPlanActionFactory into tool call parts, so the
 * loop can run planned steps without asking the model. It returns an empty list while recovery
 * mode is active or confirmation ids are pending. It also returns an empty list when the factory
 * throws or returns no actions, which lets the model-driven path proceed. Each action becomes one
 * call carrying its own or a generated id and a copy of its args tagged with the plan step id,
 * serialized to JSON.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.MessagePart;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.ToolCallIdGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the next runtime-owned plan batch before asking the LLM for a tool batch.
 */
public final class StudioPlannedToolBatchSupplier
        implements Supplier<List<MessagePart.ToolCallPart>> {

    private static final Logger log =
            LoggerFactory.getLogger(StudioPlannedToolBatchSupplier.class);

    /**
     * One shared mapper serializes every argument map; it is used only for writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PendingPlanActionFactory factory;
    private final AgentContext context;

    public StudioPlannedToolBatchSupplier(
            PendingPlanActionFactory factory,
            AgentContext context) {
        this.factory = Objects.requireNonNull(factory, "factory");
        this.context = Objects.requireNonNull(context, "context");
    }

    @Override
    public List<MessagePart.ToolCallPart> get() {
        if (context.isRecoveryModeActive()
                || context.get("pendingConfirmationIds") != null) {
            // No plan actions while recovering or waiting on a confirmation.
            return List.of();
        }
        // If plan batch creation fails, fall back to the model-generated tool path.
        List<AgentAction> actions;
        try {
            actions = factory.tryCreatePlanBatch(context);
        } catch (RuntimeException ex) {
            // Only the message is logged, without the stack trace, and the failure is not
            // rethrown.
            log.warn("Studio plan batch unavailable; continuing with model: {}", ex.getMessage());
            return List.of();
        }
        if (actions == null || actions.isEmpty()) {
            return List.of();
        }
        List<MessagePart.ToolCallPart> out = new ArrayList<>(actions.size());
        // The plan's steps are read once for resolving step ids; without a plan every action falls
        // back to its index as the id.
        List<ExecutionPlan.PlanStep> steps = context.getPlan() != null
                ? context.getPlan().getSteps() : null;
        for (AgentAction action : actions) {
            // A missing step index counts as 0 for id generation, but the _planStepId tag below is
            // added only when the action actually has an index.
            int index = action.getPlanStepIndex() != null ? action.getPlanStepIndex() : 0;
            // Fall back to a generated plan id when the action has no tool call id.
            String id = action.getToolCallId() != null
                    ? action.getToolCallId()
                    : ToolCallIdGenerator.planId(index);
            // Copying the args into a new LinkedHashMap keeps adding _planStepId from touching the
            // map the action returned, and preserves key order in the JSON.
            Map<String, Object> args = action.getArgs() != null
                    ? new LinkedHashMap<>(action.getArgs())
                    : new LinkedHashMap<>();
            // A _planStepId already present in the args is left as it is.
            if (!args.containsKey("_planStepId")
                    && action.getPlanStepIndex() != null) {
                // The step's non-blank id is used when the index is within range; otherwise the
                // index itself is used, so index 2 in a plan of two steps gives "2".
                String planStepId = steps != null
                        && index >= 0 && index < steps.size()
                        && steps.get(index) != null
                        && steps.get(index).getId() != null
                        && !steps.get(index).getId().isBlank()
                        ? steps.get(index).getId() : String.valueOf(index);
                args.put("_planStepId", planStepId);
            }
            try {
                out.add(new MessagePart.ToolCallPart(
                        id, action.getTool(), MAPPER.writeValueAsString(args)));
            } catch (JsonProcessingException ex) {
                // A serialization failure aborts the whole batch with an exception instead of
                // falling back to the model, unlike the factory failure handled above.
                throw new IllegalStateException(
                        "Cannot serialize plan tool arguments", ex);
            }
        }
        return List.copyOf(out);
    }
}

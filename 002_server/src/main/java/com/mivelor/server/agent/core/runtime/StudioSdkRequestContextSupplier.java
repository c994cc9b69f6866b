/*
 * Builds the request context for each Studio protocol model call. Each call picks a request lane,
 * layers task-specific reasoning settings over a fixed base config, and rebuilds the act system
 * prompt from the shared AgentContext. The lane and the planner budget depend on the context's
 * failure signals and plan, on the call counter this instance keeps, and on the hasTools supplier.
 * hasPendingToolEvidence inspects the request's source messages to flag tool results that still
 * need attention.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Role;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.core.PromptManager;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.tools.ActiveToolSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class StudioSdkRequestContextSupplier
        implements Function<LlmRequest, StudioProtocolLlmClient.RequestContext> {

    private final AgentContext context;
    private final PromptManager promptManager;
    private final Map<String, Object> baseConfig;
    private final Supplier<Boolean> hasTools;
    /**
     * Counts apply calls on this instance and is never reset, so turn 1 means only the first call
     * made through it.
     */
    private int modelCalls;

    public StudioSdkRequestContextSupplier(
            AgentContext context,
            PromptManager promptManager,
            Map<String, Object> baseConfig,
            Supplier<Boolean> hasTools
    ) {
        this.context = Objects.requireNonNull(context, "context");
        this.promptManager = Objects.requireNonNull(promptManager, "promptManager");
        // Map.copyOf takes an immutable snapshot and throws on a null map, key or value, so later
        // changes to the caller's map never reach requests.
        this.baseConfig = Map.copyOf(baseConfig);
        this.hasTools = Objects.requireNonNull(hasTools, "hasTools");
    }

    @Override
    public StudioProtocolLlmClient.RequestContext apply(LlmRequest request) {
        int turn = ++modelCalls;
        int failures = context.getFailureSignals();
        // Any failure signal, or a first call with no plan yet, forces PLANNER. Otherwise the lane
        // is TOOL_CALL when hasTools yields TRUE (null counts as false), else FINAL_ANSWER.
        // Example: call 2 with zero failures and tools present gives TOOL_CALL, while the same
        // call after one failure gives PLANNER.
        var lane = failures > 0 || (turn == 1 && context.getPlan() == null)
                ? LoopRequest.RequestLane.PLANNER
                : Boolean.TRUE.equals(hasTools.get()) ? LoopRequest.RequestLane.TOOL_CALL
                : LoopRequest.RequestLane.FINAL_ANSWER;

        // A fresh mutable copy per call keeps the overrides below out of the shared base config,
        // and insertion order keeps the base keys first.
        Map<String, Object> config = new LinkedHashMap<>(baseConfig);
        if (context.getTaskProfile() != null) {
            if (context.getTaskProfile().getReasoningDepth() != null) {
                config.put("reasoningDepth", context.getTaskProfile().getReasoningDepth().name());
            }
            // Only a non-blank String attribute overrides reasoningProfile; any other type or
            // blank text leaves the base value.
            if (context.getTaskProfile().getAttribute("reasoningProfile") instanceof String profile
                    && !profile.isBlank()) {
                config.put("reasoningProfile", profile);
            }
        }
        // The async flag is removed from the context, so it is reported once. Because of
        // short-circuit evaluation, it stays in place when tool evidence is already pending and is
        // reported on a later call.
        config.put("thinking.evidencePending",
                hasPendingToolEvidence(request) || Boolean.TRUE.equals(context.remove("asyncEvidenceArrived")));

        // The budget is escalated only for planner calls, and only when the base config holds a
        // numeric reasoningBudgetTokens. Missing adaptive options fall back to a 2.0 multiplier
        // and an Integer.MAX_VALUE ceiling.
        if (lane == LoopRequest.RequestLane.PLANNER
                && config.get("reasoningBudgetTokens") instanceof Number n) {
            int budget = ThinkingBudgetConfig.escalatePlannerBudget(
                    n.intValue(), failures,
                    Boolean.TRUE.equals(config.get("thinking.adaptive.enabled")),
                    config.get("thinking.adaptive.maxMultiplier") instanceof Number max ? max.doubleValue() : 2.0,
                    config.get("thinking.adaptive.ceiling") instanceof Number ceiling
                            ? ceiling.intValue() : Integer.MAX_VALUE);
            config.put("reasoningBudgetTokens", budget);
        }

        // Any List stored under checklist is passed on with unchecked element types, and any other
        // value becomes null. The same applies to a non-ActiveToolSet value under activeToolSet.
        List<Map<String, Object>> checklist = context.get("checklist") instanceof List<?> raw
                ? (List<Map<String, Object>>) raw : null;
        ActiveToolSet activeTools = context.get("activeToolSet") instanceof ActiveToolSet set ? set : null;
        PromptEnvelope envelope = promptManager.buildActSystemPrompt(
                context, checklist, context.getOutputStyle(), activeTools);
        return new StudioProtocolLlmClient.RequestContext(config, lane, envelope);
    }

    /**
     * Returns true when a tool result after the latest assistant message is an error, or needs a
     * digest judged by the name of the call it answers. With no assistant message, lastAssistant
     * stays -1, every message is scanned, and every call ID looks up a null name. Example: the
     * assistant calls id a named search and the next message holds a non-error result for a; the
     * answer then rests on toolResultNeedsDigest for search.
     */
    private static boolean hasPendingToolEvidence(LlmRequest request) {
        if (request.sourceMessages() == null) return false;
        var source = request.sourceMessages();
        int lastAssistant = -1;
        for (int i = source.size() - 1; i >= 0; i--) {
            if (source.get(i).role() == Role.ASSISTANT) {
                lastAssistant = i;
                break;
            }
        }
        var currentCalls = new java.util.LinkedHashMap<String, String>();
        if (lastAssistant >= 0) {
            for (MessagePart part : source.get(lastAssistant).parts()) {
                if (part instanceof MessagePart.ToolCallPart call) {
                    currentCalls.put(call.callID(), call.name());
                }
            }
        }
        for (int i = lastAssistant + 1; i < source.size(); i++) {
            for (MessagePart part : source.get(i).parts()) {
                if (part instanceof MessagePart.ToolResultPart result
                        && (result.isError()
                        || ThinkingBudgetConfig.toolResultNeedsDigest(
                        currentCalls.get(result.callID()), false))) {
                    return true;
                }
            }
        }
        return false;
    }

}

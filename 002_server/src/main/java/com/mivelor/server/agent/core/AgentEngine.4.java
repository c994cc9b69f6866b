package com.mivelor.server.agent.core;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.completion.CompletionEvaluationInput;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.LoopRequest;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.core.runtime.StudioSdkTerminationException;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.MaxComputeEndpointResolver;
import com.mivelor.server.service.ConnectionService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final ConnectionService connectionService;
    private final AgentAdvancedConfig advancedConfig;

    private final ThinkingBudgetConfig thinkingBudgetConfig;

    private final CheckpointManager checkpointManager;

    @Autowired(required = false)
    private StudioSdkMessageStore studioSdkMessageStore;

    private EventEmitterRegistry eventEmitterRegistry;

    private MessageStore messageStore;

    private ToolActivationService toolActivationService;

    private ToolDefinitionFactory toolDefinitionFactory;

    /**
     * Maps the end of an SDK run to a failure code. The checks run in priority order: an abort
     * wins over a local interruption, which wins over a known termination code, which wins over an
     * unsupported operation. Anything else becomes a generic code that carries the root-cause
     * message.
     */
    static String resolveSdkFailureCode(
            boolean aborted,
            String abortReason,
            RuntimeException error,
            boolean locallyInterrupted) {
        if (aborted) {
            // A null or blank abort reason falls back to "user_aborted", so an abort always
            // produces a non-empty code.
            return abortReason == null || abortReason.isBlank() ? "user_aborted" : abortReason;
        }
        if (locallyInterrupted) {
            return "runtime_interrupted";
        }
        if (error instanceof StudioSdkTerminationException known) {
            return known.code();
        }
        if (error instanceof UnsupportedOperationException) {
            return "not_ready:" + error.getMessage();
        }
        return "agent_runtime_exception: " + BuiltinMaxComputeLLMClient
                .messageWithRootCause(error, "unknown error");
    }

    /**
     * Build ToolSchema list for {@link LoopRequest}. {@code activeToolSet} decides which
     * tools are exposed; schemas are built via {@link ToolDefinitionFactory}.
     */
    private List<LoopRequest.ToolSchema> buildToolSchemas(AgentContext context) {
        // Activation runs on every schema build, so the exposed tools can change from one request
        // to the next.
        ActiveToolSet activeToolSet = toolActivationService.activate(context);

        List<String> visibleTools = activeToolSet.toolNames();
        boolean planExists = context != null
                && context.getPlan() != null
                && context.getPlan().getSteps() != null
                && !context.getPlan().getSteps().isEmpty();

        boolean orchestrationActivated = context != null
                && context.get("activatedToolSkill") != null
                && context.get("researchTree") == null;

        // The "plan" tool is hidden once a non-empty plan exists, or when a tool skill has been
        // activated without a research tree. The ActiveToolSet is rebuilt so that the copy stored
        // in the context lists the same tools that are actually exposed.
        if (planExists || orchestrationActivated) {
            visibleTools = visibleTools.stream()
                    .filter(n -> !"plan".equals(n))
                    .toList();
            activeToolSet = new ActiveToolSet(
                    visibleTools, activeToolSet.finishAllowed(),
                    activeToolSet.reason(), activeToolSet.schemaLevel(),
                    activeToolSet.levelOverrides());
        }

        List<LLMClient.ToolDefinition> defs = toolDefinitionFactory.build(
                visibleTools,
                activeToolSet.schemaLevel(),
                activeToolSet.levelOverrides());
        List<LoopRequest.ToolSchema> out = new ArrayList<>(defs.size());
        for (LLMClient.ToolDefinition def : defs) {
            LLMClient.ToolDefinition.FunctionDef fn = def.getFunction();
            out.add(new LoopRequest.ToolSchema(
                    fn.getName(),
                    fn.getDescription(),
                    fn.getParameters()));
        }
        if (context != null) {
            // The tool set is stored after filtering, so later readers of "activeToolSet" see the
            // filtered list rather than the raw activation result.
            context.put("activeToolSet", activeToolSet);
        }
        // The character totals are only computed when debug logging is on, which keeps this extra
        // loop off the normal path.
        if (log.isDebugEnabled()) {
            int totalChars = 0;
            for (LoopRequest.ToolSchema t : out) {
                if (t.description() != null)
                    totalChars += t.description().length();
                if (t.jsonSchema() != null)
                    totalChars += t.jsonSchema().toString().length();
            }
            log.debug("[buildToolSchemas] tools={}, level={}, chars={}, fallbacks={}, cacheHitRatio={}%",
                    out.size(), activeToolSet.schemaLevel(), totalChars,
                    toolDefinitionFactory.getFallbackProfileCount(),
                    String.format("%.1f", toolDefinitionFactory.getCacheHitRatio() * 100));
        }
        return out;
    }

    private static List<AgentStep> combineConfirmationExecutionSteps(
            AgentContext context,
            List<? extends AgentStep> currentSteps) {
        List<AgentStep> steps = new ArrayList<>();
        // Retained steps are reused only when they were stored for the same turnId as the current
        // one. Entries in the retained list that are not AgentStep instances are dropped.
        if (context.get("confirmationExecutionTurnId") instanceof String turnId
                && !turnId.isBlank()
                && turnId.equals(context.get("turnId"))
                && context.get("confirmationExecutionSteps") instanceof List<?> retained) {
            for (Object value : retained) {
                if (value instanceof AgentStep step) steps.add(step);
            }
        }
        steps.addAll(currentSteps);
        // Steps are keyed by toolCallId so that a retained step and a current step for the same
        // call collapse into one entry. Steps without a call id are keyed by the step object
        // itself, which means each of them stays separate. LinkedHashMap keeps the position where
        // a key was first seen, while its value is the latest accepted step.
        Map<Object, AgentStep> byCall = new LinkedHashMap<>();
        for (AgentStep step : steps) {
            // Null steps are skipped here because List.copyOf below rejects null elements.
            if (step == null) continue;
            String callId = step.getAction() != null ? step.getAction().getToolCallId() : null;
            Object key = callId != null && !callId.isBlank() ? callId : step;
            AgentStep previous = byCall.get(key);
            if (previous != null
                    && previous.getObservation() != null
                    && !previous.getObservation().isWaitingConfirmation()
                    && step.getObservation() != null
                    && step.getObservation().isWaitingConfirmation()) {
                // A resolved step is not replaced by a later waiting step for the same call.
                continue;
            }
            byCall.put(key, step);
        }
        // The returned list is unmodifiable.
        return List.copyOf(byCall.values());
    }

    private void replaceWaitingConfirmationResult(
            String sessionId, String toolCallId, Object result, boolean isError) {
        if (studioSdkMessageStore != null) {
            // With the SDK store, a missing waiting-confirmation slot is treated as an error. The
            // fallback store's return value is not checked.
            if (!studioSdkMessageStore.replaceWaitingConfirmation(
                    sessionId, toolCallId, result, isError)) {
                throw new IllegalStateException("SDK confirmation slot not found: " + toolCallId);
            }
        } else if (messageStore != null) messageStore.replaceWaitingConfirmation(
                sessionId, toolCallId, result, isError);
    }

    private void appendControlMessage(String sessionId, Message message) {
        if (studioSdkMessageStore != null) {
            studioSdkMessageStore.appendExternalStudioMessage(sessionId, message);
        } else if (messageStore != null) {
            messageStore.append(sessionId, message);
        }
    }

    public void recordAcceptanceFeedback(String sessionId, String feedbackId, String feedback) {
        // The feedback id is required even though the feedback text may be empty. Blank text is
        // replaced by a default improvement prompt.
        if (feedbackId == null || feedbackId.isBlank()) {
            throw new IllegalArgumentException("Acceptance feedback identity is required");
        }
        String content = "[ACCEPTANCE FEEDBACK] "
                + (feedback == null || feedback.isBlank()
                ? "用户未接受上次结果，请根据已有结果继续改进。"
                : feedback.strip());
        if (studioSdkMessageStore != null) {
            // The system message is keyed by feedbackId, so each feedback identity gets its own
            // key in the SDK store.
            studioSdkMessageStore.appendSystemMessageOnce(
                    sessionId, "studio-acceptance-feedback-" + feedbackId, content);
        } else {
            appendControlMessage(sessionId, Message.system(
                    content, messageStore.nextSequenceId(sessionId)));
        }
    }

    /**
     * Zero or negative budgets mean "not set". The key is left out rather than sent with a
     * non-positive value.
     */
    private static void putIfPositive(Map<String, Object> cfg, String key, int value) {
        if (value > 0) {
            cfg.put(key, value);
        }
    }

    private Map<String, Object> buildAgentConfig(AgentContext context) {
        Map<String, Object> cfg = new LinkedHashMap<>();
        if (advancedConfig != null) {
        }
        if (thinkingBudgetConfig != null) {
            int plannerBudget = thinkingBudgetConfig.getPlannerBudget();
            // The planner budget is sent under a generic key, and only when it is positive.
            if (plannerBudget > 0) {
                cfg.put("reasoningBudgetTokens", plannerBudget);
            }
            // 按车道的 thinking budget 透传
            putIfPositive(cfg, "thinking.budget.toolCall", thinkingBudgetConfig.getToolCallBudget());
            putIfPositive(cfg, "thinking.budget.verifier", thinkingBudgetConfig.getVerifierBudget());
            putIfPositive(cfg, "thinking.budget.finalAnswer", thinkingBudgetConfig.getFinalAnswerBudget());
            // Unlike the per-lane budgets, the lane policy and adaptive settings are always
            // written whenever a budget config is present.
            cfg.put("thinking.lanePolicy", thinkingBudgetConfig.getLaneThinkingPolicy());
            // 自适应 budget 配置
            cfg.put("thinking.adaptive.enabled", thinkingBudgetConfig.isAdaptiveEnabled());
            cfg.put("thinking.adaptive.maxMultiplier", thinkingBudgetConfig.getAdaptiveMaxMultiplier());
            cfg.put("thinking.adaptive.ceiling", thinkingBudgetConfig.getAdaptiveBudgetCeiling());
        }
        cfg.put("preLLMBatch.enabled", true);
        // 连接身份与区域取自请求的 AgentContext
        if (context != null && context.getConnectionId() != null && !context.getConnectionId().isBlank()) {
            cfg.put("connectionId", context.getConnectionId());
            try {
                String regionId = MaxComputeEndpointResolver
                        .resolveRegionId(connectionService.getClient(context.getConnectionId()).getEndpoint());
                if (regionId != null) {
                    cfg.put("regionId", regionId);
                } else {
                    log.warn("[AgentEngine] Cannot resolve MaxCompute region from connection endpoint: connectionId={}",
                            context.getConnectionId());
                }
            } catch (RuntimeException e) {
                log.warn("[AgentEngine] Cannot load selected MaxCompute connection region: connectionId={}",
                        context.getConnectionId(), e);
            }
        }
        return cfg;
    }

    private static final class RuntimeOutcome {

        final AgentRuntimeResult result;

        final CompletionEvaluationInput input;

        RuntimeOutcome(AgentRuntimeResult result, CompletionEvaluationInput input) {
            this.result = result;
            this.input = input;
        }
    }

    /**
     * 把 {@link Message} 桥接为 SSE 事件。
     *
     * <p>
     * 按 Message role 映射：
     * <ul>
     * <li>assistant 含 ToolUse block → {@code tool_call}</li>
     * <li>assistant 含 Thinking block → {@code thought}</li>
     * <li>assistant 含非空 Text block → {@code assistant_text}</li>
     * <li>tool 消息含 ToolResult → {@code tool_result}（未早推时），并推进 stepCounter、保存 checkpoint</li>
     * <li>user 消息含 {@code [User Steering] } 前缀 Text → {@code user_steering}</li>
     * <li>system 消息以 {@code [reminder]} 开头 → {@code completion_guard_blocked}</li>
     * </ul>
     * 容错：处理失败只 WARN 跳过本条。
     * </p>
     */
    private void bridgeMessageToSse(
            Message msg,
            String sessionId,
            String goal,
            Consumer<Map<String, Object>> eventEmitter,
            int[] stepCounter,
            AgentContext context,
            Map<String, ContentBlock.ToolUse> pendingToolUses,
            long[] turnState,
            Set<String> emittedEarly) {
        if (msg == null) {
            return;
        }
        try {
            boolean isAssistant = "assistant".equals(msg.role());
            if (isAssistant) {
                // turnState[0] holds the sequence id of the latest assistant message, and
                // turnState[1] is reset to 0 at the start of each assistant turn.
                turnState[0] = msg.sequenceId();
                turnState[1] = 0L;
            }
            switch (msg.role()) {
                case "assistant" -> {
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.ToolUse tu) {
                            // putIfAbsent keeps the first ToolUse seen for an id. ToolUse blocks
                            // without an id are still emitted, but they cannot be matched to a
                            // result later.
                            if (tu.id() != null)
                                pendingToolUses.putIfAbsent(tu.id(), tu);
                            PlanStepRef ref = resolvePlanStepRef(tu, context);
                            Map<String, Object> actionData = new LinkedHashMap<>();
                            actionData.put("tool", tu.name() != null ? tu.name() : "unknown");
                            actionData.put("args", tu.input() != null ? tu.input() : Map.of());
                            actionData.put("toolCallId", tu.id() != null ? tu.id() : "");
                            if (ref.planStepId() != null) {
                                actionData.put("planStepId", ref.planStepId());
                            }
                            if (ref.planStepIndex() != null) {
                                actionData.put("planStepIndex", ref.planStepIndex());
                            }
                            Map<String, Object> canonicalToolCall = AgentEventEmitter.buildCanonicalToolCallEvent(
                                    actionData, sessionId
                            );
                            eventEmitterRegistry.emit("tool_call", (Object) canonicalToolCall);
                        } else if (block instanceof ContentBlock.Thinking th) {
                            Map<String, Object> thoughtData = new LinkedHashMap<>();
                            thoughtData.put("content", th.text() != null ? th.text() : "");
                            eventEmitterRegistry.emit("thought", (Object) thoughtData);
                        } else if (block instanceof ContentBlock.Text txt) {
                            String text = txt.text();
                            if (text != null && !text.isBlank()) {
                                Map<String, Object> textData = new LinkedHashMap<>();
                                textData.put("content", text);
                                eventEmitterRegistry.emit("assistant_text", (Object) textData);
                            }
                        }
                    }
                }
                case "user" -> {
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.Text txt) {
                            // The prefix includes a trailing space. The remainder after the prefix
                            // is trimmed before it is emitted.
                            if (txt.text() != null && txt.text().startsWith("[User Steering] ")) {
                                Map<String, Object> steeringData = new LinkedHashMap<>();
                                steeringData.put(
                                        "content", txt.text().substring("[User Steering] ".length()).trim());
                                steeringData.put("timestamp", System.currentTimeMillis());
                                AgentEventEmitter.emit(eventEmitter, "user_steering", steeringData);
                            }
                        }
                    }
                }
                case "tool" -> {
                    String tuid = firstToolResultId(msg);
                    // 已由 bridgeToolResultEarly 发出的结果不再重发，否则就地 emit。
                    boolean alreadyEmitted = tuid != null && emittedEarly.remove(tuid);
                    boolean foundToolResult = alreadyEmitted
                            || emitToolResultHalf(msg, sessionId, eventEmitter, stepCounter[0], context, pendingToolUses);
                    if (foundToolResult) {
                        // The step counter advances for early-emitted results as well, so step
                        // numbering does not depend on which path emitted the event. A checkpoint
                        // is saved after every counted tool result.
                        stepCounter[0]++;
                        if (checkpointManager != null) {
                            checkpointManager.saveRuntimeCheckpoint(sessionId, context.getGoal(), stepCounter[0], context);
                        }
                    }
                }
                case "system" -> {
                    // Only the first Text block of a system message is inspected. A reminder
                    // placed in a later block is not detected.
                    String reminder = "";
                    for (ContentBlock block : msg.blocks()) {
                        if (block instanceof ContentBlock.Text t) {
                            reminder = t.text();
                            break;
                        }
                    }
                    if (reminder != null && reminder.startsWith("[reminder]")) {
                        eventEmitterRegistry.emit(
                                "completion_guard_blocked",
                                AgentEventEmitter.completionGuardBlockedEvent(reminder, null)
                        );
                    }
                }
                default -> {
                }
            }
        } catch (Exception ex) {
            log.warn(
                    "[AgentEngine] bridgeMessageToSse failed: role={}, seq={}, error={}",
                    msg.role(),
                    msg.sequenceId(),
                    ex.getMessage()
            );
        }
    }

    /**
     * 批次工具结果的早推入口：单个工具结果一到即发出 {@code tool_result}。
     *
     * <p>
     * stepIndex 取 {@code stepCounter[0] + batchIndex}（batchIndex 负数按 0 计）。发出成功的 toolCallId
     * 记入 {@code emittedEarly}，使 {@link #bridgeMessageToSse} 处理同一条 tool 消息时不再重发。
     * 任何异常只 WARN。
     * </p>
     */
    private void bridgeToolResultEarly(
            Message toolMsg,
            int batchIndex,
            String sessionId,
            Consumer<Map<String, Object>> eventEmitter,
            int[] stepCounter,
            AgentContext context,
            Map<String, ContentBlock.ToolUse> pendingToolUses,
            Set<String> emittedEarly) {
        if (toolMsg == null) return;
        String tuid = firstToolResultId(toolMsg);
        // A message without a ToolResult id is ignored here and left to bridgeMessageToSse.
        if (tuid == null) return;
        try {
            // Results within a batch are numbered from the current counter. For example,
            // stepCounter 4 with batchIndex 2 gives stepIndex 6, and a batchIndex of -1 gives 4.
            int stepIndex = stepCounter[0] + Math.max(batchIndex, 0);
            boolean emitted = emitToolResultHalf(
                    toolMsg, sessionId, eventEmitter, stepIndex, context, pendingToolUses);
            if (emitted) {
                // The id is recorded only after a successful emit. If emitting failed or found no
                // result, bridgeMessageToSse emits the result again when the tool message is
                // appended.
                emittedEarly.add(tuid);
            }
        } catch (Exception ex) {
            log.warn(
                    "[AgentEngine] bridgeToolResultEarly failed: tuid={}, error={} — 批末 append 将兜底重发 canonical",
                    tuid,
                    ex.getMessage()
            );
        }
    }

    private static String firstToolResultId(Message msg) {
        if (msg == null || msg.blocks() == null)
            return null;
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.ToolResult tr)
                return tr.toolUseId();
        }
        return null;
    }

    /**
     * 从工具失败结果中取出可读的错误原因（errorMessage 优先，缺省回退 error）。
     *
     * @param errMap 结果载荷 map（可为 null）
     * @return 非空白的 errorMessage，否则非空白的 error，都缺返回 null
     */
    static String resolveToolErrorText(Map<?, ?> errMap) {
        if (errMap == null) return null;
        // "errorMessage" is checked before "error". Values that are blank or not strings are
        // skipped.
        for (String key : new String[] {"errorMessage", "error"}) {
            if (errMap.get(key) instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /**
     * 把消息中的第一个 {@link ContentBlock.ToolResult} 作为 {@code tool_result} 事件发出。
     *
     * <p>
     * 仅当消息含 {@link ContentBlock.ToolResult} 时返回 {@code true}（用于 {@link #bridgeMessageToSse}
     * 推进 stepCounter）。
     */
    private boolean emitToolResultHalf(
            Message msg,
            String sessionId,
            Consumer<Map<String, Object>> eventEmitter,
            int stepIndex,
            AgentContext context,
            Map<String, ContentBlock.ToolUse> pendingToolUses) {

        boolean foundToolResult = false;
        boolean success = true;
        // Only the first ToolResult block is handled, because the loop breaks after it. The
        // returned flag and the emitted success state refer to that block alone.
        for (ContentBlock block : msg.blocks()) {
            if (block instanceof ContentBlock.ToolResult tr) {
                foundToolResult = true;
                success = !tr.isError();
                Object resultPayload = tr.content();
                String toolUseId = tr.toolUseId();

                // The originating ToolUse is looked up by id. If it is missing, the event reports
                // the tool as "unknown" and carries no plan link and no toolInput.
                ContentBlock.ToolUse origin = toolUseId != null ? pendingToolUses.get(toolUseId) : null;

                Map<String, Object> resultMap = resultPayload instanceof Map<?, ?> m
                        ? (Map<String, Object>) m
                        : null;

                // A failed result that is plain non-blank text is wrapped as a map, so the error
                // text can be resolved below. A successful non-map payload is sent with a null
                // result.
                if (!success && resultMap == null && resultPayload instanceof String text && !text.isBlank()) {
                    resultMap = Map.of("success", false, "error", text);
                }

                Map<String, Object> obsData = new LinkedHashMap<>();
                obsData.put("tool", origin != null && origin.name() != null ? origin.name() : "unknown");
                obsData.put("toolCallId", toolUseId != null ? toolUseId : "");
                obsData.put("success", success);
                obsData.put("result", resultMap);
                obsData.put("stepIndex", stepIndex);

                // executeCommand 命令回显：把调用入参透传为 toolInput
                if (origin != null && "executeCommand".equals(origin.name())
                        && origin.input() != null) {
                    obsData.put("toolInput", origin.input());
                }

                // 失败且非 guard 拦截时附上可读的错误原因
                if (!success && resultMap != null && !Boolean.TRUE.equals(resultMap.get("guardBlocked"))) {
                    String errorMsg = resolveToolErrorText(resultMap);
                    if (errorMsg != null) {
                        obsData.put("error", errorMsg);
                    }
                }

                // Plan 步骤关联：同 bridgeMessageToSse
                if (origin != null) {
                    PlanStepRef obsRef = resolvePlanStepRef(origin, context);
                    if (obsRef.planStepId() != null)
                        obsData.put("planStepId", obsRef.planStepId());
                    if (obsRef.planStepIndex() != null)
                        obsData.put("planStepIndex", obsRef.planStepIndex());
                }

                {
                    Map<String, Object> canonicalToolResult = AgentEventEmitter.buildCanonicalToolResultEvent(obsData);
                    eventEmitterRegistry.emit("tool_result", (Object) canonicalToolResult);

                    // 只把成功的工具结果写入工作内存
                    if (success && origin != null) {
                        try {
                            recordToolResultToWorkingMemory(context, origin, resultPayload);
                        } catch (Exception wmEx) {
                            // 工作内存写入失败不影响已发出的事件
                            log.warn("[AgentEngine] recordToolResultToWorkingMemory failed (canonical 已发出，不影响渲染): tuid={}, error={}", toolUseId, wmEx.getMessage());
                        }
                    }
                }

                // 清理已消费的 ToolUse
                if (toolUseId != null)
                    pendingToolUses.remove(toolUseId);
                break;
            }
        }
        return foundToolResult;
    }

    /**
     * 解析工具调用的 Plan 步骤关联。
     *
     * <p>
     * 解析顺序：
     * <ol>
     * <li>读取入参中的 {@code _planStepId} 字段</li>
     * <li>Number → planStepIndex 与 planStepId 都取其整数值</li>
     * <li>{@code off-plan} → 只保留 planStepId</li>
     * <li>其它 String id → 在 plan.steps 中按 id 匹配获取 index，匹配不到时尝试按整数解析</li>
     * <li>缺失 → 两者皆为 null</li>
     * </ol>
     *
     * @param tu      工具调用
     * @param context AgentContext
     * @return PlanStepRef（planStepId 可 null，planStepIndex 可 null）
     */
    private PlanStepRef resolvePlanStepRef(ContentBlock.ToolUse tu, AgentContext context) {
        // A tool call without input has no plan link at all.
        if (tu == null || tu.input() == null) return PlanStepRef.EMPTY;
        Object planStepHint = tu.input().get("_planStepId");
        String planStepId = null;
        Integer planStepIndex = null;
        // A numeric hint is truncated to an int and used for both fields. For example, 2.7 gives
        // index 2 and id "2".
        if (planStepHint instanceof Number n) {
            planStepIndex = n.intValue();
            planStepId = String.valueOf(n.intValue());
        } else if (planStepHint instanceof String s && !s.isBlank()) {
            planStepId = s;
            // "off-plan" is matched case-insensitively. It keeps the id as given and never
            // receives an index.
            if (!"off-plan".equalsIgnoreCase(s) && context != null
                    && context.getPlan() != null && context.getPlan().getSteps() != null) {
                List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
                // Matching by step id takes precedence over parsing the hint as a number. For
                // example, a step at index 0 whose id is "3" yields index 0, not 3.
                for (int i = 0; i < steps.size(); i++) {
                    if (s.equals(steps.get(i).getId())) {
                        planStepIndex = i;
                        break;
                    }
                }
                // If no step id matches and the hint does not parse as an integer, the index stays
                // null while the id is kept.
                if (planStepIndex == null) {
                    try { planStepIndex = Integer.parseInt(s); } catch (NumberFormatException ignored) {}
                }
            }
        }
        return new PlanStepRef(planStepId, planStepIndex);
    }

    private record PlanStepRef(String planStepId, Integer planStepIndex) {

        /**
         * Shared result for tool calls that carry no plan-step hint.
         */
        static final PlanStepRef EMPTY = new PlanStepRef(null, null);
    }
}

/*
 * Runs one pre-planned tool call through the SDK harness so that it follows the normal batch and
 * message lifecycle without any model call. execute wires three pieces together. The policy's
 * beforeModelCall injects the planned call once. The batch executor accepts only that call,
 * invokes the supplier and records the result and summary. afterToolBatch then finishes the turn
 * with that summary. The atomic references are shared state that the lambdas fill in and that
 * execute checks after runUntilPause. Any other route through the engine throws, because NO_MODEL
 * cannot stream and beforeFinish always throws.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.llm.LLMClient;
import com.aliyun.odps.agentic.llm.LLMEvent;
import com.aliyun.odps.agentic.llm.LlmRequest;
import com.aliyun.odps.agentic.llm.Model;
import com.aliyun.odps.agentic.llm.ModelLimit;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.session.RunOutcome;
import com.aliyun.odps.agentic.session.RunPolicy;
import com.aliyun.odps.agentic.session.ToolBatchExecutor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/** One-batch SDK session for direct skill execution; the run cannot finish without the batch. */
@Component
public final class StudioSdkDirectSkillRun {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Fixed model identity handed to the engine; no request ever reaches a provider because
     * NO_MODEL rejects streaming.
     */
    private static final Model MODEL = Model.of("studio", "direct-skill",
            new ModelLimit(100_000, null, 4096));
    /**
     * Stub client. If the engine ever asks for a model turn instead of running the planned batch,
     * stream throws and the run fails. supports returns true so the engine accepts this client for
     * any provider id.
     */
    private static final LLMClient NO_MODEL = new LLMClient() {
        @Override public void stream(LlmRequest request, Consumer<LLMEvent> events) {
            throw new IllegalStateException("Direct skill must finish without a model call");
        }

        @Override public boolean supports(String providerId) { return true; }

        @Override public boolean requiresProviderProjection() { return false; }
    };

    /**
     * Store handed to each engine, so the planned call, its result and the finish message are
     * persisted with the session's other messages.
     */
    private final StudioSdkMessageStore messages;
    private final WorkspaceService workspace;

    public StudioSdkDirectSkillRun(StudioSdkMessageStore messages, WorkspaceService workspace) {
        this.messages = Objects.requireNonNull(messages, "messages");
        this.workspace = Objects.requireNonNull(workspace, "workspace");
    }

    /** Invokes a structured action inside the SDK batch/lifecycle. */
    public Map<String, Object> execute(String sessionId, String goal, String callId, String toolName,
                                      Map<String, Object> args, Supplier<Map<String, Object>> invoke,
                                      Function<Map<String, Object>, String> summarize) {
        Objects.requireNonNull(invoke, "invoke");
        Objects.requireNonNull(summarize, "summarize");
        // Guards the injection so that only the first beforeModelCall yields the planned call.
        AtomicBoolean planned = new AtomicBoolean();
        AtomicReference<Map<String, Object>> result = new AtomicReference<>();
        AtomicReference<String> summary = new AtomicReference<>();
        // Rejects any batch that is not exactly the planned call, checked by count, call id and
        // tool name. The early argument is not used.
        ToolBatchExecutor batch = (calls, early) -> {
            if (calls.size() != 1 || !callId.equals(calls.getFirst().callID()) || !toolName.equals(calls.getFirst().name())) {
                throw new IllegalStateException("Unexpected direct skill batch");
            }
            // A null supplier result fails the batch. The result and summary are stored before the
            // part is built so that afterToolBatch and the final check can read them.
            Map<String, Object> value = Objects.requireNonNull(invoke.get(), "Direct skill returned null");
            result.set(value);
            summary.set(summarize.apply(value));
            // The result counts as an error only when "success" is exactly Boolean.FALSE. For
            // example, {"success": false} is an error, while {} or {"success": "no"} is not.
            MessagePart.ToolResultPart settled = new MessagePart.ToolResultPart(
                    callId, toolName, toJson(value), Boolean.FALSE.equals(value.get("success")),
                    Map.of("studioResultType", "json"));
            return List.of(settled);
        };
        RunPolicy policy = new RunPolicy() {
            @Override public FinishDecision beforeFinish(Session session, AgentDef agent,
                                                         Message candidateFinal, List<Message> history) {
                // Finishing through any route other than afterToolBatch's finishWith is treated as
                // a broken run.
                throw new IllegalStateException("Direct skill must finish after its planned tool batch");
            }

            @Override public List<MessagePart.ToolCallPart> beforeModelCall(Session session, AgentDef agent,
                                                                            List<Message> history) {
                // The first call returns the planned call with args serialized to JSON, and every
                // later call returns an empty list. If the engine then asked the model, NO_MODEL
                // would throw.
                return planned.compareAndSet(false, true)
                        ? List.of(new MessagePart.ToolCallPart(callId, toolName, toJson(args))) : List.of();
            }

            @Override public ToolBatchDecision afterToolBatch(Session session, AgentDef agent, Message assistant,
                                                              List<MessagePart.ToolResultPart> results,
                                                              List<Message> history) {
                // Ends the turn with the summary that the batch executor set. This relies on the
                // batch having run before this hook.
                return ToolBatchDecision.finishWith(summary.get());
            }
        };
        StudioSdkAgentDef agent = new StudioSdkAgentDef("Execute the planned direct skill.",
                List.of(), batch, policy, 2);
        // A fresh engine is built per execution, rooted at the workspace, and is always shut down
        // in the finally block, even when the run throws.
        HarnessEngine sdk = HarnessEngine.builder().llmClient(NO_MODEL).model(MODEL)
                .messageStore(messages).workDir(workspace.getWorkspaceRootPath()).build();
        try {
            // The goal is the only user text, and agent events are discarded.
            RunOutcome outcome = sdk.runUntilPause(new Session(sessionId, "Studio"), agent,
                    List.of(new MessagePart.TextPart(goal)), event -> {});
            // The run counts as settled only if it is not suspended, the batch produced a result
            // and the final message text equals the summary. Otherwise the caller gets an
            // exception instead of a partial result.
            if (outcome.suspended() || result.get() == null || outcome.message() == null
                    || !Objects.equals(summary.get(), outcome.message().getTextContent())) {
                throw new IllegalStateException("Direct skill SDK turn did not settle");
            }
            return result.get();
        } finally {
            sdk.shutdown();
        }
    }

    /**
     * Wraps Jackson's checked exception so it can be thrown from inside the lambdas above.
     */
    private static String toJson(Object value) {
        try { return JSON.writeValueAsString(value); }
        catch (JsonProcessingException ex) {
            throw new IllegalStateException("Could not serialize direct skill value", ex);
        }
    }
}

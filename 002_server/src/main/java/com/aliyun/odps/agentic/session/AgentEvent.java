package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Tokens;
import com.aliyun.odps.agentic.permission.PermissionReply;
import com.aliyun.odps.agentic.permission.PermissionRequest;

import java.util.List;
import java.util.Map;

/** What a run reports while it goes. Steps count from 1. */
public sealed interface AgentEvent {

    /** A message was written to the store. */
    record MessagePersisted(String sessionId, Message message) implements AgentEvent {
    }

    /** A host batch executor settled one result before the batch ended. */
    record HostToolResultSettled(MessagePart.ToolResultPart result, int batchIndex) implements AgentEvent {
    }

    /** A model call is about to start; the message is the last assistant message, if any. */
    record BeforeLLMCall(String sessionId, int step, Message assistantMessage) implements AgentEvent {
    }

    record AfterLLMCall(String sessionId, int step, Message assistantMessage) implements AgentEvent {
    }

    record LlmStart(int step) implements AgentEvent {
    }

    record StepFinish(int step, String reason) implements AgentEvent {
    }

    record TextDelta(String delta) implements AgentEvent {
    }

    record TextEnd() implements AgentEvent {
    }

    record ReasoningStart(String id) implements AgentEvent {
    }

    record ReasoningDelta(String id, String delta) implements AgentEvent {
    }

    record ReasoningEnd(String id, String signature) implements AgentEvent {
    }

    /** The model is still writing a tool call's arguments. */
    record ToolInputProgress(String callId, String tool) implements AgentEvent {
    }

    record BeforeToolCall(String callId, String tool, String input) implements AgentEvent {
    }

    record ToolCallStarted(String callId, String tool, String argsJson) implements AgentEvent {
    }

    record ToolCallCompleted(String callId, String tool, String output, boolean isError) implements AgentEvent {
    }

    record ToolCallFailed(String callId, String tool, String error) implements AgentEvent {
    }

    record ToolCallProgress(String callId, String tool, String title, Map<String, Object> metadata)
            implements AgentEvent {
    }

    /**
     * inFlight reports a tool call entering (true) or leaving (false) execution.
     */
    record ToolExecutionState(String callId, String tool, boolean inFlight) implements AgentEvent {
    }

    /** Token use of one model call; the costs are in the model's currency, 0 when unknown. */
    record CostUpdate(String sessionId, Tokens tokens, double stepCost, double totalCost) implements AgentEvent {
    }

    enum CompactionReason { OVERFLOW, THRESHOLD, MANUAL }

    record CompactionStart(CompactionReason reason) implements AgentEvent {
    }

    record CompactionProgress(String detail) implements AgentEvent {
    }

    record CompactionEnd(CompactionReason reason, boolean overflow, String summary) implements AgentEvent {
    }

    record PermissionAsked(PermissionRequest request) implements AgentEvent {
    }

    record PermissionReplied(String requestId, PermissionReply reply) implements AgentEvent {
    }

    record PromptPrepared(PromptSnapshot snapshot) implements AgentEvent {
    }

    /** A model request went out carrying these user messages for the first time. */
    record ModelRequestSubmitted(List<String> messageIds) implements AgentEvent {
    }

    /**
     * inFlight reports whether a model request is currently outstanding for the session.
     */
    record ModelRequestState(String sessionId, boolean inFlight) implements AgentEvent {
    }

    /**
     * delayMs is the wait before the given attempt begins.
     */
    record Retrying(int attempt, long delayMs, String reason) implements AgentEvent {
    }

    /** Steering messages were added to the history. */
    record SteeringConsumed(List<String> messageIds) implements AgentEvent {
    }

    record SessionAborted(String sessionId) implements AgentEvent {
    }

    record Error(String message, Throwable cause, String code) implements AgentEvent {
        /**
         * Leaves code null.
         */
        public Error(String message, Throwable cause) {
            this(message, cause, null);
        }
    }

    record Finished(String reason, int totalSteps) implements AgentEvent {
    }
}

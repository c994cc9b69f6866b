/*
 * Runs one SDK tool-call batch through a StudioToolDispatcher and turns the results back into SDK
 * result parts. Each call's JSON input is parsed first. Calls that fail to parse get an error
 * result and are never dispatched, and the rest are reordered so finish calls run last. Returned
 * executions are checked by position for matching id and name, stored by call id, then read back
 * in the SDK's original call order. Non-string results are serialized and tagged json, which
 * StudioSdkWatchdog.resultValue reads to parse them back. Each completed batch sets a context flag
 * when every result is an error and reports its elapsed milliseconds.
 */
package com.mivelor.server.agent.core.runtime;

import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.session.ToolBatchExecutor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Adapts Studio's tool dispatcher to the SDK {@link ToolBatchExecutor} contract. Results are returned in
 * the original call order; calls with unparseable arguments get an error result instead of being dispatched.
 */
public final class StudioToolBatchExecutor implements ToolBatchExecutor {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> ARG_TYPE = new TypeReference<>() {};

    private final StudioToolDispatcher dispatcher;
    private final AgentContext context;
    /**
     * Receives the wall time of each completed execute call in milliseconds.
     */
    private final LongConsumer batchDurationObserver;

    public StudioToolBatchExecutor(StudioToolDispatcher dispatcher, AgentContext context) {
        this(dispatcher, context, ignored -> {});
    }

    public StudioToolBatchExecutor(StudioToolDispatcher dispatcher, AgentContext context,
                                   LongConsumer batchDurationObserver) {
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
        this.context = Objects.requireNonNull(context, "context");
        this.batchDurationObserver = Objects.requireNonNull(batchDurationObserver, "batchDurationObserver");
    }

    public List<? extends AgentStep> executedSteps() {
        return dispatcher.executedSteps();
    }

    @Override
    public List<MessagePart.ToolResultPart> execute(List<MessagePart.ToolCallPart> calls,
                                                    Consumer<MessagePart.ToolResultPart> onEarlyComplete) {
        // Timing starts before validation, so the reported duration includes argument parsing and
        // result conversion.
        long started = System.currentTimeMillis();
        Objects.requireNonNull(calls, "calls");
        List<ContentBlock.ToolUse> valid = new ArrayList<>();
        Map<String, MessagePart.ToolResultPart> byId = new HashMap<>();
        for (MessagePart.ToolCallPart call : calls) {
            try {
                // Arguments must be a JSON object; input such as [1] or broken JSON fails here and
                // gets an error result in place of a dispatch.
                Map<String, Object> args = MAPPER.readValue(call.input(), ARG_TYPE);
                valid.add(new ContentBlock.ToolUse(call.callID(), call.name(), args));
            } catch (JsonProcessingException | IllegalArgumentException ex) {
                byId.put(call.callID(), new MessagePart.ToolResultPart(call.callID(), call.name(),
                        "Invalid tool arguments: " + ex.getMessage(), true));
            }
        }

        // `finish` runs after every other call in the batch.
        List<ContentBlock.ToolUse> ordered = new ArrayList<>(valid.size());
        // Stable two-pass partition: [finish, read, write] becomes [read, write, finish], and
        // multiple finish calls keep their relative order.
        valid.stream().filter(use -> !"finish".equals(use.name())).forEach(ordered::add);
        valid.stream().filter(use -> "finish".equals(use.name())).forEach(ordered::add);

        // When every call failed parsing, or the batch is empty, the dispatcher is not called at
        // all.
        if (!ordered.isEmpty()) {
            List<AgentLoopProtocol.ToolExecution> executions = dispatcher.dispatchBatch(
                    List.copyOf(ordered), context,
                    early -> {
                        // Forward early completions reported by the dispatcher to the SDK.
                        if (onEarlyComplete != null) onEarlyComplete.accept(toSdkResult(early));
                    });
            if (executions == null || executions.size() != ordered.size()) {
                throw new IllegalStateException("Studio dispatcher returned an incomplete tool batch");
            }
            for (int i = 0; i < ordered.size(); i++) {
                AgentLoopProtocol.ToolExecution exec = executions.get(i);
                ContentBlock.ToolUse call = ordered.get(i);
                // Results must line up by position with the ordered calls; any mismatch in id or
                // name aborts the whole batch.
                if (exec == null || !Objects.equals(call.id(), exec.toolUseId())
                        || !Objects.equals(call.name(), exec.toolName())) {
                    throw new IllegalStateException("Studio dispatcher changed tool identity or result order");
                }
                byId.put(call.id(), toSdkResult(exec));
            }
        }

        // Rebuilds the output in the caller's original order, so moving finish to the end never
        // changes the order of the returned results.
        List<MessagePart.ToolResultPart> results = new ArrayList<>(calls.size());
        for (MessagePart.ToolCallPart call : calls) {
            MessagePart.ToolResultPart result = byId.get(call.callID());
            if (result == null) {
                throw new IllegalStateException("Studio dispatcher omitted result for " + call.callID());
            }
            results.add(result);
        }
        // Record in the shared context whether every call of this batch failed.
        if (!results.isEmpty()) {
            // Argument-parse failures count as errors here too; an empty batch leaves the previous
            // flag value unchanged.
            context.put("__lastBatchAllFailed", results.stream().allMatch(MessagePart.ToolResultPart::isError));
        }
        // Called only when the batch completes; any exception thrown above skips it.
        batchDurationObserver.accept(System.currentTimeMillis() - started);
        return List.copyOf(results);
    }

    private static MessagePart.ToolResultPart toSdkResult(AgentLoopProtocol.ToolExecution exec) {
        if (exec == null) throw new IllegalStateException("Studio dispatcher returned null tool result");
        Object value = exec.result();
        final String output;
        // Strings pass through unchanged and are tagged string; any other value, e.g. a map
        // {success=true}, becomes {"success":true} and is tagged json.
        if (value instanceof String text) {
            output = text;
        } else {
            try {
                output = MAPPER.writeValueAsString(value);
            } catch (JsonProcessingException ex) {
                throw new IllegalStateException("Could not serialize Studio tool result", ex);
            }
        }
        return new MessagePart.ToolResultPart(exec.toolUseId(), exec.toolName(), output, exec.isError(),
                Map.of("studioResultType", value instanceof String ? "string" : "json"));
    }
}

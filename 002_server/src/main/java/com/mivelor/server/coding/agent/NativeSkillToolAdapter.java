/*
 * Adapts one registry skill to the agent framework's tool interface. execute converts the JSON
 * arguments to a map, marks the call as current on the shared AgentContext, passes it through the
 * optional ChildToolGate, runs the skill through SkillRegistry, emits a tool_result_ready event
 * and returns the serialized result capped for the model. A denial from the gate short-circuits:
 * the skill does not run and no event is emitted. The current tool call is cleared in a finally
 * block, so it is reset even when the gate or skill throws.
 */
package com.mivelor.server.coding.agent;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class NativeSkillToolAdapter implements ToolDef {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};
    /**
     * Outputs longer than this are cut to a 19,200-char head plus a 9,600-char tail in capForLlm.
     */
    private static final int MAX_OUTPUT_CHARS = 32_000;

    private final String id;
    private final String description;
    private final ObjectNode parametersSchema;
    private final SkillRegistry skillRegistry;
    private final AgentContext agentContext;
    private final ObjectMapper objectMapper;
    private final ChildToolGate toolGate;

    NativeSkillToolAdapter(LLMClient.ToolDefinition definition, SkillRegistry skillRegistry,
            AgentContext agentContext, ObjectMapper objectMapper) {
        this(definition, skillRegistry, agentContext, objectMapper, null);
    }

    NativeSkillToolAdapter(LLMClient.ToolDefinition definition, SkillRegistry skillRegistry,
            AgentContext agentContext, ObjectMapper objectMapper, ChildToolGate toolGate) {
        LLMClient.ToolDefinition.FunctionDef function = definition.getFunction();
        this.id = function.getName();
        this.description = function.getDescription();
        JsonNode schema = objectMapper.valueToTree(function.getParameters());
        // Anything other than an ObjectNode, including null, is replaced by a minimal object
        // schema so getParametersSchema never returns null.
        this.parametersSchema = schema instanceof ObjectNode object
                ? object
                : JsonNodeFactory.instance.objectNode().put("type", "object");
        this.skillRegistry = skillRegistry;
        this.agentContext = agentContext;
        this.objectMapper = objectMapper;
        this.toolGate = toolGate;
    }

    @Override public String getId() { return id; }

    @Override public String getDescription() { return description; }

    /**
     * A deep copy is returned so callers cannot mutate the schema cached in this adapter.
     */
    @Override public ObjectNode getParametersSchema() { return parametersSchema.deepCopy(); }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        long startedNanos = System.nanoTime();
        long startedAt = System.currentTimeMillis();
        // convertValue yields a map the gate may modify by adding confirmed=true before the skill
        // receives the same map.
        Map<String, Object> input = args == null || args.isNull()
                ? Map.of()
                : objectMapper.convertValue(args, MAP_TYPE);
        if (agentContext != null) {
            // Only the framework call id and this tool's id are known here; the other fields stay
            // null.
            agentContext.setCurrentToolCall(new AgentContext.CurrentToolCall(
                    context == null ? null : context.callId(), null, null, id));
        }
        try {
            // Risky non-read operations may need user confirmation first.
            if (toolGate != null) {
                // A null result means the call may proceed; evaluate can block while the user is
                // asked to confirm.
                Map<String, Object> denied = toolGate.evaluate(id, input, agentContext);
                if (denied != null) {
                    String deniedOutput;
                    try { deniedOutput = objectMapper.writeValueAsString(denied); }
                    catch (Exception serializationError) { deniedOutput = String.valueOf(denied); }
                    // The denial is serialized like a normal result, titled Error and flagged with
                    // error metadata so the model sees it as a failed call.
                    return new ToolResult(
                            "Error", Map.of("error", true), capForLlm(deniedOutput), List.of());
                }
            }
            Map<String, Object> result = skillRegistry.executeSkill(id, input, agentContext);
            // Only a Boolean true under success counts; a missing key or any other value is
            // treated as failure.
            boolean success = Boolean.TRUE.equals(result.get("success"));
            // Duration uses nanoTime, which is monotonic, while startedAt keeps wall-clock time
            // for display.
            emitNativeResult(result, success, context, startedAt,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos));

            Map<String, Object> metadata = new LinkedHashMap<>();
            if (!success) {
                metadata.put("error", true);
            }
            // Only these three keys are copied, and only when non-null, so metadata stays small
            // and free of null values.
            copyMetadata(result, metadata, "outputPath");
            copyMetadata(result, metadata, "artifactPath");
            copyMetadata(result, metadata, "draftId");

            String output;
            try {
                output = objectMapper.writeValueAsString(result);
            } catch (Exception serializationError) {
                output = String.valueOf(result);
            }
            output = capForLlm(output);
            // The result is titled with the tool id on success and Error otherwise.
            return new ToolResult(success ? id : "Error", metadata, output, List.of());
        } finally {
            if (agentContext != null) {
                agentContext.clearCurrentToolCall();
            }
        }
    }

    /**
     * Caps oversized tool output before it is fed back to the LLM,
     * keeping head + tail.
     */
    static String capForLlm(String output) {
        // Example: a 50,000-char output becomes the first 19,200 chars, the truncation marker and
        // the last 9,600 chars; 32,000 chars or fewer pass unchanged.
        if (output == null || output.length() <= MAX_OUTPUT_CHARS) return output;
        int headChars = (MAX_OUTPUT_CHARS * 3) / 5;
        int tailChars = (MAX_OUTPUT_CHARS * 3) / 10;
        String head = output.substring(0, headChars);
        String tail = output.substring(output.length() - tailChars);
        // The marker tells the model the truncated text is no longer valid JSON.
        return head + "\n\n...[TRUNCATED: tool output was " + output.length()
                + " chars, over the " + MAX_OUTPUT_CHARS
                + "-char limit. This text is NO LONGER VALID JSON — do not parse it. "
                + "Re-run with a LIMIT clause, aggregate in SQL, or write the full "
                + "result to a file instead.]...\n\n" + tail;
    }

    private static void copyMetadata(Map<String, Object> source, Map<String, Object> target, String key) {
        Object value = source.get(key);
        if (value != null) {
            target.put(key, value);
        }
    }

    private void emitNativeResult(Map<String, Object> result, boolean success, ToolContext context,
            long startedAt, long durationMs) {
        if (agentContext == null || agentContext.getEventEmitter() == null) {
            return;
        }
        // Copies the result so the event fields added below do not alter the map already
        // serialized for the model.
        Map<String, Object> data = new LinkedHashMap<>(result);
        data.put("toolName", id);
        data.put("status", success ? "success" : "error");
        data.put("startedAt", startedAt);
        data.put("durationMs", durationMs);
        // A callId the skill put in its result is dropped when the framework supplied none, so the
        // event only carries the framework's call id.
        if (context == null || context.callId() == null) {
            data.remove("callId");
        } else {
            data.put("callId", context.callId());
        }
        // Fall back to outputPath when no artifactPath is set.
        if (data.get("artifactPath") == null && data.get("outputPath") != null) {
            data.put("artifactPath", data.get("outputPath"));
        }
        // The event goes to the context's emitter synchronously, on the thread running the tool.
        agentContext.getEventEmitter().accept(Map.of(
                "type", "tool_result_ready",
                "data", data
        ));
    }
}

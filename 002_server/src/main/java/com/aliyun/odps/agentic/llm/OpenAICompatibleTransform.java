/*
 * Builds the streaming chat-completions JSON body for one LlmRequest. The joined system prompt
 * comes first, then the history converted by MessageConverter, then the final-step hint as a
 * trailing user message. Tools are declared only when the step is not final. Sampling and thinking
 * fields are copied from the request options only when they are set, and SseLlmClient posts the
 * result to the route's URL.
 */
package com.aliyun.odps.agentic.llm;

import com.aliyun.odps.agentic.tool.ToolDef;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Builds the OpenAI chat-completions request body of a model call. */
public class OpenAICompatibleTransform {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String providerId;

    public OpenAICompatibleTransform(String providerId) {
        this.providerId = providerId;
    }

    public String providerId() {
        return providerId;
    }

    /**
     * The streaming body: model, messages (system first), tools unless this is the final step,
     * sampling options, and the provider's thinking switches when the request sets them.
     */
    public ObjectNode buildRequestBody(LlmRequest request, String baseUrl) {
        ObjectNode body = JSON.createObjectNode();
        // With no model the body names "default".
        body.put("model", request.model() != null ? request.model().apiId() : "default");
        ArrayNode messages = body.putArray("messages");
        // System parts are joined with blank lines into one message, and a blank result adds no
        // system message.
        String system = String.join("\n\n", request.system());
        if (!system.isBlank()) {
            messages.addObject().put("role", "system").put("content", system);
        }
        boolean images = request.model() != null && request.model().acceptsImages();
        MessageConverter.appendMessages(messages, request.messages(), images);
        // The hint follows the whole history, so it is the last thing the model reads.
        if (request.finalStep() && request.finalStepHint() != null && !request.finalStepHint().isBlank()) {
            messages.addObject().put("role", "user").put("content", request.finalStepHint());
        }
        if (!request.finalStep() && !request.tools().isEmpty()) {
            ArrayNode tools = body.putArray("tools");
            for (ToolDef tool : request.tools()) {
                ObjectNode fn = tools.addObject().put("type", "function").putObject("function");
                // Uses the same sanitizing as replayed tool calls, so declared names match the
                // names in earlier calls.
                fn.put("name", MessageConverter.toolNameForReplay(tool.getId()));
                fn.put("description", tool.getDescription() == null ? "" : tool.getDescription());
                ObjectNode schema = tool.getParametersSchema();
                // A tool without a schema is declared as taking an object with no listed
                // properties.
                fn.set("parameters", schema != null ? schema : JSON.createObjectNode().put("type", "object"));
            }
        }
        LlmRequest.Options o = request.options();
        if (o.temperature() != null) body.put("temperature", o.temperature());
        if (o.topP() != null) body.put("top_p", o.topP());
        // An explicit maxTokens wins, then the model's output limit, else none; with maxTokens
        // null and a limit whose output is 4096, the body gets max_tokens 4096.
        Integer maxTokens = o.maxTokens() != null ? o.maxTokens()
                : request.model() != null && request.model().limit() != null ? request.model().limit().output() : null;
        if (maxTokens != null) body.put("max_tokens", maxTokens);
        if (o.enableThinking() != null) body.put("enable_thinking", o.enableThinking());
        // The budget is sent when thinking is on or unspecified, but dropped when thinking was
        // explicitly switched off.
        if (o.thinkingBudget() != null && !Boolean.FALSE.equals(o.enableThinking())) {
            body.put("thinking_budget", o.thinkingBudget());
        }
        if (o.reasoningEffort() != null) body.put("reasoning_effort", o.reasoningEffort());
        body.put("stream", true);
        // Asks the server for a usage chunk in the stream, which StreamParser turns into a Usage
        // event.
        body.putObject("stream_options").put("include_usage", true);
        return body;
    }
}

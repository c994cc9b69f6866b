/*
 * Reads OpenAI-style chat-completion JSON bodies with Jackson and uses only the first choice.
 * parseContent returns just the message text; parseToolResponse fills a ChatCompletionResponse
 * with content, finish reason, token usage, model, reasoning text and tool calls. extractToolCalls
 * gathers calls from both the standard tool_calls array and typed items of a content array. Any
 * parse failure is logged and rethrown as a RuntimeException carrying only the exception's
 * message.
 */
package com.mivelor.server.agent.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stateless parser for OpenAI-compatible chat-completion response bodies. */
final class OpenAIResponseParser {

    private static final Logger log = LoggerFactory.getLogger(OpenAIResponseParser.class);

    private OpenAIResponseParser() {}

    static String parseContent(ObjectMapper objectMapper, String responseBody) {
        try {
            JsonNode root = objectMapper.readTree(responseBody);
            JsonNode choices = root.path("choices");
            // Missing or empty choices give "" rather than an error.
            if (!choices.isArray() || choices.size() <= 0) {
                return "";
            }
            // Jackson's asText returns "" for array or object nodes, so content given as an array
            // yields "" here.
            return choices.get(0).path("message").path("content").asText("");
        } catch (Exception e) {
            log.error("[LLM] Failed to parse response", e);
            throw new RuntimeException("解析 LLM 响应失败: " + e.getMessage());
        }
    }

    static LLMClient.ChatCompletionResponse parseToolResponse(ObjectMapper objectMapper,
                                                              String responseBody) {
        try {
            JsonNode root = objectMapper.readTree(responseBody);

            JsonNode choices = root.path("choices");
            if (!choices.isArray() || choices.size() == 0) {
                // With no choices the result carries only empty content; usage and model are not
                // read even if present.
                return new LLMClient.ChatCompletionResponse("");
            }

            JsonNode firstChoice = choices.get(0);
            JsonNode message = firstChoice.path("message");

            LLMClient.ChatCompletionResponse response = new LLMClient.ChatCompletionResponse();
            // Array-form content yields "" here; tool calls inside such an array are recovered by
            // extractToolCalls.
            response.setContent(message.path("content").asText(""));
            response.setFinishReason(firstChoice.path("finish_reason").asText(""));

            JsonNode usage = root.path("usage");
            if (!usage.isMissingNode()) {
                response.setPromptTokens(usage.path("prompt_tokens").asInt(0));
                response.setCompletionTokens(usage.path("completion_tokens").asInt(0));
                JsonNode details = usage.path("prompt_tokens_details");
                // Prefers prompt_tokens_details.cached_tokens, then a top-level
                // usage.cached_tokens, then 0; usage {prompt_tokens:100, cached_tokens:40} with no
                // details gives 40.
                response.setCachedPromptTokens(details.path("cached_tokens")
                        .asInt(usage.path("cached_tokens").asInt(0)));
                response.setCacheCreationInputTokens(details.path("cache_creation_input_tokens").asInt(0));
                // 优先取 completion_tokens_details.reasoning_tokens,
                // 缺失时回退到 output_tokens_details.reasoning_tokens
                int reasoningTokens = usage.path("completion_tokens_details").path("reasoning_tokens")
                        .asInt(usage.path("output_tokens_details").path("reasoning_tokens").asInt(0));
                response.setReasoningTokens(reasoningTokens);
            }

            String model = root.path("model").asText("");
            // An empty model string leaves the response's model unset.
            if (!model.isEmpty()) {
                response.setModel(model);
            }

            JsonNode reasoningContent = message.path("reasoning_content");
            // Only a JSON string is accepted; null, numbers or objects leave reasoning content
            // unset.
            if (!reasoningContent.isMissingNode() && reasoningContent.isTextual()) {
                response.setReasoningContent(reasoningContent.asText(""));
                log.debug("[LLM] Parsed reasoning_content: {} chars", reasoningContent.asText("").length());
            }

            String finishReason = firstChoice.path("finish_reason").asText("");
            // The same raw finish_reason is stored both as finishReason and as
            // providerFinishReason.
            response.setProviderFinishReason(finishReason);

            List<LLMClient.ToolCall> calls = extractToolCalls(message);
            // Tool calls are set only when at least one was found.
            if (!calls.isEmpty()) {
                response.setToolCalls(calls);
            }
            return response;
        } catch (Exception e) {
            log.error("[LLM] Failed to parse tool response", e);
            throw new RuntimeException("解析 LLM 工具响应失败: " + e.getMessage());
        }
    }

    private static List<LLMClient.ToolCall> extractToolCalls(JsonNode message) {
        List<LLMClient.ToolCall> calls = new ArrayList<>();

        JsonNode toolCalls = message.path("tool_calls");
        // Standard calls come first, then content-array items; both sources are kept with no dedup
        // by id.
        if (toolCalls.isArray() && toolCalls.size() > 0) {
            for (JsonNode tc : toolCalls) {
                LLMClient.ToolCall call = parseStandardToolCall(tc);
                if (call != null) {
                    calls.add(call);
                }
            }
        }

        JsonNode content = message.path("content");
        if (content.isArray() && content.size() > 0) {
            for (JsonNode item : content) {
                LLMClient.ToolCall call = parseContentArrayToolCall(item);
                if (call != null) {
                    calls.add(call);
                }
            }
        }

        return calls;
    }

    private static LLMClient.ToolCall parseStandardToolCall(JsonNode tc) {
        if (tc == null || tc.isMissingNode() || tc.isNull()) {
            return null;
        }
        LLMClient.ToolCall call = new LLMClient.ToolCall();
        call.setId(tc.path("id").asText(""));
        // Missing id becomes "" and missing type becomes "function"; arguments given as a JSON
        // object rather than a string read as "".
        call.setType(tc.path("type").asText("function"));

        JsonNode func = tc.path("function");
        LLMClient.ToolCall.FunctionCall funcCall = new LLMClient.ToolCall.FunctionCall();
        funcCall.setName(func.path("name").asText(""));
        funcCall.setArguments(func.path("arguments").asText(""));
        call.setFunction(funcCall);
        return call;
    }

    private static LLMClient.ToolCall parseContentArrayToolCall(JsonNode item) {
        if (item == null || item.isMissingNode() || item.isNull()) {
            return null;
        }
        String type = item.path("type").asText("");
        // Only items typed tool_call or function_call count; text and other item types are
        // skipped.
        if (!"tool_call".equals(type) && !"function_call".equals(type)) {
            return null;
        }

        String name = item.path("name").asText("");
        String arguments = item.path("arguments").asText("");
        JsonNode function = item.path("function");
        // Flat name and arguments win over the nested function object; {type:"function_call",
        // function:{name:"f", arguments:"{}"}} yields name "f" and arguments "{}".
        if (name.isEmpty() && !function.isMissingNode()) {
            name = function.path("name").asText("");
        }
        if (arguments.isEmpty() && !function.isMissingNode()) {
            arguments = function.path("arguments").asText("");
        }
        // An item with no name from either place is dropped; kept items always get type
        // "function".
        if (name.isEmpty()) {
            return null;
        }

        LLMClient.ToolCall call = new LLMClient.ToolCall();
        call.setId(item.path("id").asText(""));
        call.setType("function");
        LLMClient.ToolCall.FunctionCall funcCall = new LLMClient.ToolCall.FunctionCall();
        funcCall.setName(name);
        funcCall.setArguments(arguments);
        call.setFunction(funcCall);
        return call;
    }
}

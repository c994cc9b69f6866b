/*
 * Appends system-prompt messages and cache_control breakpoints to a Jackson chat messages array,
 * mutating the array it is given. addSystemPromptWithCaching splits a prompt at a marker. The text
 * before the marker becomes a system message whose single text block is marked ephemeral, and the
 * text after it follows as a plain system message. Because each call appends, call order sets
 * message order. addTailCacheMarker is separate and rewrites the last message in place.
 */
package com.mivelor.server.agent.llm;

import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheControlBreakpointPolicy {
    private static final Logger log = LoggerFactory.getLogger(CacheControlBreakpointPolicy.class);

    private CacheControlBreakpointPolicy() {
    }

    public static void addCachedSystemPrompt(ArrayNode messagesArray, String cachedPart) {
        if (cachedPart == null || cachedPart.isBlank()) {
            return;
        }
        // If the estimate is under CacheControlGate.MIN_EXPLICIT_CACHE_TOKENS (1024), e.g. about
        // 800 tokens, the text is still sent, but as a plain system message without a breakpoint.
        int estimatedTokens = QwenTokenEstimator.estimate(cachedPart);
        if (estimatedTokens < CacheControlGate.MIN_EXPLICIT_CACHE_TOKENS) {
            log.debug("[LLM] Skip cache_control: cached part too short ({} chars, ~{} tokens, min {}); fallback to plain system",
                    cachedPart.length(), estimatedTokens, CacheControlGate.MIN_EXPLICIT_CACHE_TOKENS);
            addPlainSystemPrompt(messagesArray, cachedPart, false);
            return;
        }
        ObjectNode cachedMsg = messagesArray.addObject();
        cachedMsg.put("role", "system");
        // The content is an array of blocks because cache_control is attached to a text block, not
        // to a string content.
        ArrayNode contentArray = cachedMsg.putArray("content");
        ObjectNode textBlock = contentArray.addObject();
        textBlock.put("type", "text");
        textBlock.put("text", cachedPart);
        ObjectNode cacheControl = textBlock.putObject("cache_control");
        cacheControl.put("type", "ephemeral");
        log.debug("[LLM] Added cached system prompt section: {} chars, ~{} tokens",
                cachedPart.length(), estimatedTokens);
    }

    public static void addPlainSystemPrompt(ArrayNode messagesArray, String prompt, boolean dynamicSection) {
        if (prompt == null || prompt.isBlank()) {
            return;
        }
        ObjectNode msg = messagesArray.addObject();
        msg.put("role", "system");
        msg.put("content", prompt);
        if (dynamicSection) {
            log.debug("[LLM] Added uncached system prompt section: {} chars", prompt.length());
        }
    }

    public static void addSystemPromptWithCaching(ArrayNode messagesArray, String systemPrompt) {
        String boundary = "__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__";
        // Only the first marker counts; any later copies stay inside the uncached part. A null
        // systemPrompt throws here.
        int boundaryIndex = systemPrompt.indexOf(boundary);
        // With no marker the whole prompt becomes one plain message, and unlike the other paths it
        // is not checked for blankness.
        if (boundaryIndex == -1) {
            ObjectNode systemMsg = messagesArray.addObject();
            systemMsg.put("role", "system");
            systemMsg.put("content", systemPrompt);
            return;
        }
        // For "A __SYSTEM_PROMPT_DYNAMIC_BOUNDARY__ B", cached is "A" and uncached is "B". A blank
        // side is skipped by the method that receives it.
        String cachedPart = systemPrompt.substring(0, boundaryIndex).trim();
        String uncachedPart = systemPrompt.substring(boundaryIndex + boundary.length()).trim();
        addCachedSystemPrompt(messagesArray, cachedPart);
        addPlainSystemPrompt(messagesArray, uncachedPart, true);
    }

    /**
     * Attach cache_control: ephemeral to the last message in the history array
     * by wrapping its text content in a text block, marking a cache breakpoint
     * at the end of the history.
     */
    public static void addTailCacheMarker(ArrayNode messagesArray, ObjectMapper objectMapper) {
        if (messagesArray == null || messagesArray.size() == 0) {
            return;
        }
        JsonNode lastNode = messagesArray.get(messagesArray.size() - 1);
        if (!(lastNode instanceof ObjectNode lastObj)) {
            return;
        }
        JsonNode contentNode = lastObj.get("content");
        // Content that is already an array, such as text wrapped by an earlier call, is left
        // alone, so repeated calls do not wrap it twice.
        if (contentNode == null || !contentNode.isTextual()) {
            return;
        }
        String text = contentNode.asText();
        ArrayNode contentArray = objectMapper.createArrayNode();
        ObjectNode block = contentArray.addObject();
        block.put("type", "text");
        block.put("text", text);
        ObjectNode cc = block.putObject("cache_control");
        cc.put("type", "ephemeral");
        // The message object is replaced in place, so the change shows in the caller's array.
        lastObj.set("content", contentArray);
        log.debug("[LLM] Tail cache_control marker on last message (role={}, len={})",
                lastObj.path("role").asText(""), text.length());
    }

    public static void addToolsCacheMarker(ArrayNode toolsArray, AIConfigSnapshot snapshot) {
    }
}

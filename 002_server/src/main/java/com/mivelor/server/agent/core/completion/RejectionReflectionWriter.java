/*
 * Turns a rejected agent turn into an LLM-written self-diagnosis that the caller shows as a
 * reminder. compose first checks isAvailable, then builds a fixed system prompt and a user prompt
 * from the goal, the rejection reason and the tail-truncated recent context. It sends one request
 * through StudioSdkTextTask and hands the raw reply to format. format pulls out the JSON body,
 * reads three fields and renders the non-empty ones as a bulleted block. A disabled flag, an
 * exception, a blank reply, missing JSON, a parse error or three empty fields all yield null.
 */
package com.mivelor.server.agent.core.completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.ResponseTextCleaner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 被拒收后的自省调用。把"目标 + 拒绝原因 + 最近活动尾部"喂给 LLM，
 * 让它说 (root_cause, missed_evidence, next_action)。
 *
 * <p>开关关闭或调用失败时返回 null，由调用方退回固定 reminder 文本。
 *
 * <p>提示词要求严格 JSON、分三个字段、每个字段不超过 2 句。
 */
@Component
public class RejectionReflectionWriter {

    private static final Logger log = LoggerFactory.getLogger(RejectionReflectionWriter.class);
    /**
     * Static and shared by every instance; it is only used for readTree in format.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** recentContext 截断上限。超出时只保留尾部。 */
    private static final int MAX_CONTEXT_CHARS = 2_000;

    private final LLMClient llmClient;
    private final AgentFeatureFlags featureFlags;

    public RejectionReflectionWriter(@Autowired(required = false) LLMClient llmClient,
                                     @Autowired(required = false) AgentFeatureFlags featureFlags) {
        this.llmClient = llmClient;
        this.featureFlags = featureFlags;
    }

    /** feature flag 关则永不调用 LLM。 */
    public boolean isAvailable() {
        // Both collaborators are optional injections and may be null, so the flag check alone is
        // not enough.
        return llmClient != null && featureFlags != null && featureFlags.isRejectionReflectionEnabled();
    }

    /**
     * 调一次 LLM 做自省；返回格式化后的 reminder 文本；任何异常或空响应返回 null
     * 让调用方退回固定文本。
     *
     * @param goal             session 目标（可为 null）
     * @param rejectionReason  拒绝原因（可为 null）
     * @param recentContext    最近活动尾部（调用方自行抓取）
     */
    public String compose(String goal, String rejectionReason, String recentContext) {
        if (!isAvailable()) return null;
        try {
            String systemPrompt = "You are diagnosing why an autonomous agent's turn was rejected. "
                    + "Respond ONLY in JSON: {\"root_cause\": \"...\", \"missed_evidence\": \"...\", \"next_action\": \"...\"}. "
                    + "root_cause: why the previous turn failed to satisfy the completion requirement. "
                    + "missed_evidence: which concrete data/tool output is still missing. "
                    + "next_action: the single most useful next tool call, named explicitly. "
                    + "Be specific and terse — each field at most 2 sentences. No preamble.";
            StringBuilder user = new StringBuilder();
            // Null inputs become fixed placeholders, so the prompt always has both the Goal and
            // the Rejection reason lines.
            user.append("Goal: ").append(goal == null ? "(unknown)" : goal).append('\n');
            user.append("Rejection reason: ").append(rejectionReason == null ? "(none)" : rejectionReason);
            // A null or blank context omits the whole "Recent activity" section instead of sending
            // an empty heading.
            if (recentContext != null && !recentContext.isBlank()) {
                user.append("\n\nRecent activity:\n").append(truncateTail(recentContext));
            }
            // Positional options with thinking forced off, sent in the VERIFIER request group.
            LLMClient.RequestOptions options = new LLMClient.RequestOptions(
                    512, 0.2, 20_000, false,
                    LLMClient.RequestGroup.VERIFIER, null, LLMClient.RequestOptions.ThinkingMode.FORCE_OFF);
            String raw = StudioSdkTextTask.run(llmClient, systemPrompt, user.toString(), options);
            return format(raw);
        } catch (Exception e) {
            log.warn("[ReflectionWriter] 自省调用失败，退回固定 reminder 文本: {}", e.getMessage());
            return null;
        }
    }

    private static String truncateTail(String s) {
        // Keeps the end of the text, because the most recent activity sits there. For example,
        // 2,500 chars keep the last 2,000, and the "[...truncated]\n" marker adds 15 more.
        if (s.length() <= MAX_CONTEXT_CHARS) return s;
        return "[...truncated]\n" + s.substring(s.length() - MAX_CONTEXT_CHARS);
    }

    private String format(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String cleaned = ResponseTextCleaner.clean(raw);
        // Spans from the first '{' to the last '}', so prose or code fences around the JSON are
        // dropped and nested braces stay intact.
        int start = cleaned.indexOf('{');
        int end = cleaned.lastIndexOf('}');
        // end <= start covers both a missing brace and a '}' that comes before the first '{'.
        if (start < 0 || end <= start) {
            log.debug("[ReflectionWriter] 响应里没有 JSON 主体，忽略");
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(cleaned.substring(start, end + 1));
            String rootCause = text(node, "root_cause");
            String missed = text(node, "missed_evidence");
            String next = text(node, "next_action");
            // When all three fields are absent or blank, null lets the caller fall back to the
            // fixed reminder instead of showing a bare heading.
            if (rootCause == null && missed == null && next == null) return null;
            StringBuilder sb = new StringBuilder("Self-diagnosis of the previous turn:");
            if (rootCause != null) sb.append("\n- Root cause: ").append(rootCause);
            if (missed != null) sb.append("\n- Missing evidence: ").append(missed);
            if (next != null) sb.append("\n- Next action: ").append(next);
            return sb.toString();
        } catch (Exception e) {
            log.debug("[ReflectionWriter] JSON 解析失败，忽略: {}", e.getMessage());
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        if (v == null || v.isNull()) return null;
        // Non-string values are converted with asText. Values that are empty after trimming count
        // as missing, the same as an absent key or JSON null.
        String s = v.asText("").trim();
        return s.isEmpty() ? null : s;
    }
}

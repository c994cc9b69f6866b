/*
 * Gives a session a short title by asking the LLM to summarise its goal, without making the caller
 * wait. maybeGenerateTitleAsync reads the session from SessionManager and checks it with
 * shouldAutoName. It captures the goal and starts an async text task. When the reply arrives,
 * applyTitle cleans it with sanitize and writes it inside a SessionManager mutation. The mutation
 * checks the lock, the goal and the title again, because any of them may have changed while the
 * call was in flight.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.LLMClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 用 LLM 给会话自动起一个简短标题。异步执行，失败一律只记日志、不影响调用方；
 * 用户手动 rename 过（titleLocked）则永不覆盖。
 */
@Service
public class SessionTitleService {

    private static final Logger log = LoggerFactory.getLogger(SessionTitleService.class);

    /**
     * Sent as the system prompt, while the session goal is sent as the user text.
     */
    private static final String SYSTEM_PROMPT =
        "你是会话标题生成器。根据用户的第一条消息，生成一个简洁的标题。"
        + "要求：不超过12个字（中文）或6个词（英文），概括核心意图，只输出标题本身，"
        + "不要引号、不要标点、不要解释、不要换行。";

    /** 标题生成调用的最大输出 token 数。 */
    private static final int MAX_TOKENS = 24;
    /** 自动标题调用的超时上限（毫秒）：超时只放弃本次自动命名，不影响主流程。 */
    private static final int TIMEOUT_MS = 8000;
    /** 未配置廉价模型时使用的模型。 */
    private static final String FALLBACK_MODEL = "qwen-turbo";

    private final LLMClient llmClient;
    private final SessionManager sessionManager;
    private final AgentAdvancedConfig advancedConfig;

    /**
     * Defaults to true when the property is absent; when false, maybeGenerateTitleAsync returns
     * before reading the session.
     */
    @Value("${agent.session.auto-title.enabled:true}")
    private boolean enabled;

    public SessionTitleService(LLMClient llmClient,
                               SessionManager sessionManager,
                               AgentAdvancedConfig advancedConfig) {
        this.llmClient = llmClient;
        this.sessionManager = sessionManager;
        this.advancedConfig = advancedConfig;
    }

    /**
     * 若该会话仍是自动命名状态（未锁、标题为默认式），异步生成标题并写入。立即返回，绝不阻塞调用方。
     * 写入前会再次校验，已锁或标题已被改过则跳过。
     */
    public void maybeGenerateTitleAsync(String sessionId) {
        if (!enabled || sessionId == null) return;
        Session session = sessionManager.getSession(sessionId);
        if (session == null || !shouldAutoName(session)) return;
        // This captured goal is compared again in applyTitle, so a reply produced for an older
        // goal is dropped.
        final String goal = session.getGoal();   // 不可变快照（final 便于 lambda 捕获）
        try {
            // 优先用工具调用通道配置的模型，未配置则用回退模型。
            String cheapModel = advancedConfig.getToolCallLaneModel();
            // Picks the model override: a null or blank tool-call lane model falls back to
            // FALLBACK_MODEL, and any other value is used as is.
            LLMClient.RequestOptions options = LLMClient.RequestOptions
                .withMaxTokensAndTimeout(MAX_TOKENS, TIMEOUT_MS)
                .withModelOverride(cheapModel != null && !cheapModel.isBlank() ? cheapModel : FALLBACK_MODEL);

            // exceptionally returns null, so a failed or timed-out call ends as a normal
            // completion and the title stays unchanged.
            StudioSdkTextTask.runAsync(llmClient, SYSTEM_PROMPT, goal, options)
                .thenAccept(raw -> applyTitle(sessionId, goal, raw))
                // 任何异步失败（超时/异常）都降级为「保持默认」，只记日志。
                .exceptionally(ex -> { log.debug("[SessionTitle] auto-name failed for {}: {}", sessionId, ex.toString()); return null; });
        } catch (Exception e) {
            // 同步异常同样降级，只记日志，不向外抛出。
            log.debug("[SessionTitle] auto-name dispatch failed for {}: {}", sessionId, e.toString());
        }
    }

    /** 自动命名的判据：标题仍是默认式（空/「新对话」/由目标派生的标题）。用户改过即不命中。 */
    private boolean shouldAutoName(Session session) {
        // Returns false for a locked session before anything else, so a manual rename is never
        // overwritten.
        if (session.isTitleLocked()) return false;
        String goal = session.getGoal();
        // A null or blank goal gives nothing to summarise, so no request is sent.
        if (goal == null || goal.isBlank()) return false;
        String title = session.getTitle();
        if (title == null || title.isBlank() || "新对话".equals(title)) return true;
        // 标题等于由目标派生的默认标题时仍视为自动命名状态
        return title.equals(SessionManager.deriveSessionTitle(goal));
    }

    private void applyTitle(String sessionId, String goal, String raw) {
        // Cleaning happens before the mutation, so an empty or default-looking reply never touches
        // the session.
        String clean = sanitize(raw);
        if (clean == null) return;
        // The lambda receives the current session instance, and the checks inside repeat the ones
        // in shouldAutoName against that fresh state.
        sessionManager.applySessionMutation(sessionId, s -> {
            if (s.isTitleLocked()) return;
            // CAS on goal：仅当会话 Goal 仍是发起命名时捕获的那一条才写入。Goal 变了
            // → 迟到的 stale async 结果被丢弃，避免用旧 goal 覆盖据新 goal 得出的标题。
            if (!goal.equals(s.getGoal())) return;
            String cur = s.getTitle();
            // 仅当仍是「自动命名前」的默认/派生标题时才覆盖；期间用户 rename 过则放弃（乐观锁）
            boolean stillAuto = cur == null || cur.isBlank() || "新对话".equals(cur)
                || cur.equals(SessionManager.deriveSessionTitle(goal));
            if (!stillAuto) return;
            s.setTitle(clean);
        });
    }

    /**
     * 清洗模型返回：去换行、首尾引号/括号和前后空白，再经 {@link SessionManager#deriveSessionTitle} 规范化。
     * 空或结果为默认标题时返回 null（不写入）。
     */
    private static String sanitize(String raw) {
        if (raw == null) return null;
        // Line breaks become spaces before trimming, so a multi-line reply collapses to one line.
        String s = raw.replace("\r", " ").replace("\n", " ").trim();
        // 剥去首尾的引号和括号（中英文）
        s = s.replaceAll("^[\"'“”『』「」\\[\\(]+", "").replaceAll("[\"'“”『』「」\\]\\)]+$", "").trim();
        if (s.isEmpty()) return null;
        // Passing the text through deriveSessionTitle applies the same normalisation as default
        // titles, and a result of "新对话" is treated as no title.
        String normalized = SessionManager.deriveSessionTitle(s);
        return "新对话".equals(normalized) ? null : normalized;
    }
}

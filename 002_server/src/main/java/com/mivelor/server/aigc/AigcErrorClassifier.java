/*
 * Maps a raw generation error string to a normalized code, a user-facing Chinese message and a
 * fallback-retry flag, using substring checks in a fixed order.
 */
package com.mivelor.server.aigc;

/**
 * 生成错误归类：把原始报错（如 DataInspectionFailed、Throttling.RateQuota）
 * 映射成面向用户的状态码与说明。仅做纯函数归类，不依赖 Spring。
 */
public final class AigcErrorClassifier {

    private AigcErrorClassifier() {}

    /** 归一化状态码。 */
    public static final String CODE_CONTENT_BLOCKED = "CONTENT_BLOCKED";
    public static final String CODE_RATE_LIMITED    = "RATE_LIMITED";
    /** 生成内容超出模型单次输出上限被截断（LLM finish_reason=length）。 */
    public static final String CODE_OUTPUT_TRUNCATED = "OUTPUT_TRUNCATED";
    public static final String CODE_GENERIC         = "GENERIC";
    /** 原始报错中表示输出被截断的标记。 */
    public static final String OUTPUT_TRUNCATED_MARKER = "finish_reason=length";

    /**
     * 归类结果。
     * @param code        归一化状态码
     * @param message     面向用户的中文说明
     * @param canFallback 是否提供「降级重试」（用安全改写版本重试）
     */
    public record Classified(String code, String message, boolean canFallback) {}

    /**
     * The checks run in order and the first match wins. A text containing both
     * DataInspectionFailed and HTTP 429 is classed CONTENT_BLOCKED, and only that class allows
     * fallback retry.
     */
    public static Classified classify(String rawError) {
        // Null is treated as empty text, which matches nothing and yields GENERIC with the default
        // message.
        String raw = rawError == null ? "" : rawError;
        String lower = raw.toLowerCase();
        if (raw.contains("DataInspectionFailed") || lower.contains("inappropriate content")
                || lower.contains("data may contain")) {
            return new Classified(CODE_CONTENT_BLOCKED,
                    "内容安全审核未通过，可点击「降级重试」用安全改写版本重试，或手动修改场景描述后重试。",
                    true);
        }
        if (raw.contains("Throttling.RateQuota") || raw.contains("HTTP 429")
                || lower.contains("rate limit") || lower.contains("too many requests")) {
            return new Classified(CODE_RATE_LIMITED,
                    "请求过于频繁（接口限流），请稍后点击「重试」。", false);
        }
        // Unlike the lowercase checks above, this marker is matched case-sensitively.
        if (raw.contains(OUTPUT_TRUNCATED_MARKER)) {
            return new Classified(CODE_OUTPUT_TRUNCATED,
                    "生成内容超出模型单次输出上限被截断。请减少本次生成的页数或篇幅后重试（长稿建议分批导入）。",
                    false);
        }
        return new Classified(CODE_GENERIC, truncate(raw), false);
    }

    private static String truncate(String s) {
        if (s == null || s.isBlank()) return "生成失败，请稍后重试。";
        // For example, a 250-character error becomes its first 200 characters plus an ellipsis,
        // 201 characters in all.
        return s.length() <= 200 ? s : s.substring(0, 200) + "…";
    }
}

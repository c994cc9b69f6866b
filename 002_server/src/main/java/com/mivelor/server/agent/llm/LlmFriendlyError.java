package com.mivelor.server.agent.llm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates raw LLM HTTP error payloads into user-facing messages.
 */
public final class LlmFriendlyError {

    private LlmFriendlyError() {}

    /**
     * Captures the first run of digits after "maximum", with commas allowed; "maximum context
     * length is 32,768" gives "32,768".
     */
    private static final Pattern MAX_TOKENS = Pattern.compile(
        "maximum[^0-9]*(\\d[\\d,]+)"
    );
    private static final Pattern ACTUAL_TOKENS = Pattern.compile(
        "resulted in[^0-9]*(\\d[\\d,]+)"
    );

    /** Prefix of raw HTTP error messages. */
    public static final String HTTP_ERROR_PREFIX = "LLM API 返回错误: HTTP ";

    /**
     * Matches {@link #HTTP_ERROR_PREFIX} followed by the HTTP status and an optional body.
     * Group 1 = HTTP status; group 2 = raw response body (may be missing).
     */
    public static final Pattern HTTP_ERROR_PATTERN = Pattern.compile(
        Pattern.quote(HTTP_ERROR_PREFIX) + "(\\d{3})(?:\\s*-\\s*(.*))?",
        Pattern.DOTALL
    );

    /**
     * Build a human-readable error message from an HTTP status + raw body.
     *
     * @param statusCode HTTP status code returned by the LLM endpoint
     * @param rawBody    HTTP response body (may be empty/null)
     * @return a friendly user-facing message; never empty
     */
    public static String of(int statusCode, String rawBody) {
        String body = rawBody == null ? "" : rawBody;

        // Only a 400 is checked for context overflow. The numbers are stripped of commas, and each
        // is shown only if it was found; "32,768" appears as 32768.
        if (statusCode == 400 && (body.contains("context length")
                || body.contains("context_length")
                || (body.contains("token") && body.contains("maximum")))) {
            Matcher mMax = MAX_TOKENS.matcher(body);
            Matcher mActual = ACTUAL_TOKENS.matcher(body);
            String maxTokens = mMax.find() ? mMax.group(1).replace(",", "") : null;
            String actualTokens = mActual.find() ? mActual.group(1).replace(",", "") : null;

            StringBuilder msg = new StringBuilder("对话上下文超出模型最大长度限制");
            if (maxTokens != null) msg.append("（上限 ").append(maxTokens).append(" tokens");
            if (actualTokens != null) msg.append("，当前 ").append(actualTokens).append(" tokens");
            // The closing bracket goes with the opening one, which only the max value adds. The
            // actual count on its own therefore leaves no unbalanced bracket.
            if (maxTokens != null) msg.append("）");
            msg.append("。建议：开启新对话，或缩短单次提问内容。");
            return msg.toString();
        }

        if (statusCode == 429) {
            return "LLM 请求频率超限（HTTP 429），请稍后重试。";
        }
        if (statusCode == 401 || statusCode == 403) {
            return "LLM 鉴权失败（HTTP " + statusCode + "）：API Key 无效或无权限，请在设置中检查后重试。";
        }
        if (statusCode >= 500) {
            return "LLM 服务暂时不可用（HTTP " + statusCode + "），请稍后重试。";
        }

        // Other statuses show at most the first 200 characters of the body, followed by "...".
        String truncated = body.length() > 200 ? body.substring(0, 200) + "..." : body;
        return "LLM 调用失败 (HTTP " + statusCode + "): " + truncated;
    }

    /**
     * Recover the status/body encoded in a raw HTTP error message and produce
     * a friendly message; returns {@code null} when {@code detail} doesn't match
     * {@link #HTTP_ERROR_PATTERN}.
     */
    public static String friendlyIfRawHttpError(String detail) {
        if (detail == null) {
            return null;
        }
        Matcher m = HTTP_ERROR_PATTERN.matcher(detail);
        // find() rather than matches() lets the prefix appear anywhere in detail, for example
        // after wrapping text.
        if (!m.find()) {
            return null;
        }
        int status;
        try {
            // The group is always three digits, so this parse cannot fail in practice; the catch
            // only yields null.
            status = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        String body = m.group(2);
        return of(status, body == null ? "" : body.trim());
    }
}

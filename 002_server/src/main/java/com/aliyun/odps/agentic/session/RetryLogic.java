package com.aliyun.odps.agentic.session;

import com.aliyun.odps.agentic.llm.LlmApiException;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** When a failed model call may be tried again, and after how long. */
public final class RetryLogic {

    /** The model service's error answer, as far as it is known. */
    public record ApiError(String message, Integer statusCode, boolean retryable,
                           Map<String, String> responseHeaders, String responseBody) {
    }

    /** An exception that carries an {@link ApiError}. */
    public static class ApiErrorException extends RuntimeException {
        private final ApiError apiError;

        public ApiErrorException(ApiError apiError, Throwable cause) {
            super(apiError == null ? null : apiError.message(), cause);
            this.apiError = apiError;
        }

        public ApiError apiError() {
            return apiError;
        }
    }

    public static final int MAX_ATTEMPTS = 3;

    /**
     * Checked against both the message and the response body, ignoring case, anywhere in the text.
     */
    private static final Pattern TERMINAL_QUOTA = Pattern.compile(
            "insufficient[_ ]quota|quota exceeded|exceeded your current quota|billing|arrearage|欠费|额度.*(?:不足|超限|用尽)|余额不足",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TRANSIENT = Pattern.compile(
            "timed? ?out|timeout|connection reset|connection refused|broken pipe|temporarily unavailable"
                    + "|overloaded|rate limit|too many requests|server error|bad gateway|service unavailable",
            Pattern.CASE_INSENSITIVE);

    private RetryLogic() {
    }

    /** The first ApiError found along the cause chain, or null. */
    public static ApiError extractApiError(Throwable error) {
        // The first typed error along the chain wins. An LlmApiException is converted into an
        // ApiError.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof ApiErrorException typed && typed.apiError() != null) return typed.apiError();
            if (t instanceof LlmApiException llm) {
                return new ApiError(llm.getMessage(), llm.statusCode(), llm.retryable(), llm.responseHeaders(),
                        llm.responseBody());
            }
            if (t instanceof AgentErrorException agent && agent.error() instanceof AgentError.ApiError api) {
                return api.detail();
            }
            if (t.getCause() == t) break;
        }
        return null;
    }

    /**
     * Why the error may be retried, or null when it may not: a terminal quota, a client error
     * (other than 408/409/429) and an error marked not retryable are final; a rate limit, a
     * server error or a network failure are not. With no ApiError the message decides.
     */
    public static String retryable(ApiError error, String message) {
        if (error == null) {
            // Without an ApiError, the message must name a transient failure and must not name a
            // quota problem. Example: "rate limit: insufficient quota" gives null.
            return message != null && TRANSIENT.matcher(message).find() && !isTerminalQuota(message, null)
                    ? "transient" : null;
        }
        // Quota and explicit non-retryable checks come before the status codes, so even a 429 or
        // 5xx with quota wording is not retried.
        if (isTerminalQuota(error.message(), error.responseBody()) || isExplicitlyNonRetryable(error)) return null;
        Integer status = error.statusCode();
        // With no status, the retryable flag alone decides.
        if (status == null) return error.retryable() ? "network" : null;
        if (status == 429) return "rate_limited";
        if (status == 408 || status == 409) return "timeout";
        // A 5xx is retried even when the retryable flag is false. Only 503 and 529 are labelled
        // overloaded.
        if (status >= 500) return status == 529 || status == 503 ? "overloaded" : "server_error";
        // Only statuses below 400 with the retryable flag set get here; the others were rejected
        // above.
        return error.retryable() ? "retryable" : null;
    }

    /** True when the service said plainly that retrying will not help. */
    public static boolean isExplicitlyNonRetryable(ApiError error) {
        if (error == null) return false;
        Integer status = error.statusCode();
        if (status != null && status >= 400 && status < 500 && status != 408 && status != 409 && status != 429) {
            return true;
        }
        // A status below 500 that is marked not retryable is final. Without a status the error is
        // never final here.
        return !error.retryable() && status != null && status < 500;
    }

    /** True when the account is out of quota or credit, which a retry cannot fix. */
    public static boolean isTerminalQuota(String message, String body) {
        return (message != null && TERMINAL_QUOTA.matcher(message).find())
                || (body != null && TERMINAL_QUOTA.matcher(body).find());
    }

    /** The wait a Retry-After (seconds or date) or retry-after-ms header asks for; -1 when none. */
    public static long retryAfterMillis(Map<String, String> headers) {
        if (headers == null) return -1;
        String ms = null;
        String seconds = null;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String key = e.getKey().toLowerCase(Locale.ROOT);
            // Header names are compared without regard to case. retry-after-ms takes precedence
            // over retry-after.
            if (key.equals("retry-after-ms")) ms = e.getValue().trim();
            else if (key.equals("retry-after")) seconds = e.getValue().trim();
        }
        try {
            // Fractional milliseconds are truncated and negatives become 0. An unparseable value
            // falls through to Retry-After.
            if (ms != null) return Math.max(0, (long) Double.parseDouble(ms));
        } catch (NumberFormatException ignored) {
        }
        if (seconds == null) return -1;
        try {
            // Seconds may be fractional: "1.5" gives 1500.
            return Math.max(0, (long) (Double.parseDouble(seconds) * 1000));
        } catch (NumberFormatException notNumber) {
            try {
                // An HTTP date; a date already past gives 0.
                long at = ZonedDateTime.parse(seconds, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                return Math.max(0, at - System.currentTimeMillis());
            } catch (Exception ignored) {
                return -1;
            }
        }
    }

    /** The wait before the given attempt (1-based): the service's hint, else doubling from 1 s. */
    public static long delayMillis(int attempt, ApiError error) {
        long hint = error == null ? -1 : retryAfterMillis(error.responseHeaders());
        // A hint is capped at 60 s. Otherwise attempt 1 waits 1000, attempt 2 waits 2000, attempt
        // 3 waits 4000, and attempt 6 (32000) is capped to 30000. An attempt of 0 or less counts
        // as 1.
        return hint >= 0 ? Math.min(hint, 60_000) : Math.min(1000L << Math.max(0, attempt - 1), 30_000);
    }
}

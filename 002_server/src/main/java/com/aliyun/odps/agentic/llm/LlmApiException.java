/*
 * Carries a failed model call as an unchecked exception with an optional HTTP status, a retryable
 * flag, response headers and body. fromHttpStatus handles an error response that arrived, and
 * fromNetwork handles failures before any response. Callers read retryable to decide whether to
 * try again.
 */
package com.aliyun.odps.agentic.llm;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.Map;

/** A failed model call, with the HTTP status, headers and body when there was a response. */
public class LlmApiException extends RuntimeException {

    /**
     * Null when no response arrived, as for every exception built by fromNetwork.
     */
    private final Integer statusCode;
    private final boolean retryable;
    private final Map<String, String> responseHeaders;
    private final String responseBody;

    public LlmApiException(String message, Integer statusCode, boolean retryable,
                           Map<String, String> responseHeaders, String responseBody, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.retryable = retryable;
        // Headers are never null after construction, so readers can iterate them without a check.
        this.responseHeaders = responseHeaders == null ? Map.of() : responseHeaders;
        this.responseBody = responseBody;
    }

    /** 408, 409, 429 and 5xx are worth retrying; other statuses are not. */
    public static LlmApiException fromHttpStatus(int status, Map<String, String> headers, String body) {
        boolean retryable = status == 408 || status == 409 || status == 429 || status >= 500;
        // The message keeps at most 500 characters of the body plus "...", while responseBody
        // keeps it whole; a 1200-character body yields a 503-character detail.
        String detail = body == null ? "" : body.length() > 500 ? body.substring(0, 500) + "..." : body;
        return new LlmApiException("LLM API error " + status + (detail.isBlank() ? "" : ": " + detail),
                status, retryable, headers, body, null);
    }

    /** A failure before any response; timeouts and I/O errors are retryable. */
    public static LlmApiException fromNetwork(Throwable cause) {
        // An LlmApiException passed in comes back unchanged, keeping its status and retry flag.
        if (cause instanceof LlmApiException e) return e;
        // Any other cause, including a RuntimeException or a null cause, is marked not retryable.
        boolean retryable = cause instanceof IOException || cause instanceof HttpTimeoutException;
        String msg = cause == null ? "LLM network error"
                : "LLM network error: " + (cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
        return new LlmApiException(msg, null, retryable, null, null, cause);
    }

    public Integer statusCode() {
        return statusCode;
    }

    public boolean retryable() {
        return retryable;
    }

    public Map<String, String> responseHeaders() {
        return responseHeaders;
    }

    public String responseBody() {
        return responseBody;
    }
}

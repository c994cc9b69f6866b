/*
 * Classifies an error as a context-window overflow by searching lowercased text for known English
 * or Chinese phrasing. The Throwable overload walks the cause chain and checks each message, plus
 * the raw response body of an ApiErrorException, so a wrapped error still counts.
 */
package com.aliyun.odps.agentic.session;

import java.util.Locale;
import java.util.regex.Pattern;

/** Tells from an error whether the request was too long for the model's context window. */
public final class ContextOverflow {

    private static final Pattern OVERFLOW = Pattern.compile(
            "context[_ ]length[_ ]exceeded|maximum context length|context window|context length"
                    + "|prompt is too long|too many tokens|input (?:is )?too long|input length"
                    + "|exceeds? the (?:model'?s? )?(?:maximum|max)|range of input length|token limit exceeded"
                    + "|上下文长度|超出.*(?:上下文|长度)|输入过长");

    private ContextOverflow() {
    }

    public static boolean matches(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (matches(t.getMessage())) return true;
            if (t instanceof RetryLogic.ApiErrorException api && api.apiError() != null
                    && matches(api.apiError().responseBody())) {
                return true;
            }
            // Stops the walk when a cause points to itself, so it cannot loop forever.
            if (t.getCause() == t) break;
        }
        return false;
    }

    public static boolean matches(String message) {
        // Uses find rather than matches, so the phrase may appear anywhere; lowercasing the
        // message makes the lower-case pattern ignore case.
        return message != null && OVERFLOW.matcher(message.toLowerCase(Locale.ROOT)).find();
    }
}

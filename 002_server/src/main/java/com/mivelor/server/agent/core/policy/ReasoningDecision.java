/*
 * Immutable pass-or-fail outcome with an optional message, built only through the static
 * factories. The no-argument valid() gives a passing decision whose message is null.
 */
package com.mivelor.server.agent.core.policy;

/**
 * Outcome of a reasoning policy check.
 */
public class ReasoningDecision {

    private final boolean valid;
    private final String message;

    private ReasoningDecision(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public static ReasoningDecision valid() {
        return valid(null);
    }

    public static ReasoningDecision valid(String message) {
        return new ReasoningDecision(true, message);
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}

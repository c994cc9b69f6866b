package com.aliyun.odps.agentic.session;

/** A failure of a run that callers tell apart by kind. */
public sealed interface AgentError {

    String message();

    /** The model service answered with an error. */
    record ApiError(String message, RetryLogic.ApiError detail) implements AgentError {
    }

    /** The request did not fit the model's context window. */
    record ContextOverflowError(String message) implements AgentError {

        public static boolean isInstance(Throwable error) {
            // A typed overflow anywhere in the cause chain wins. Otherwise the error text decides.
            for (Throwable t = error; t != null; t = t.getCause()) {
                if (t instanceof AgentErrorException typed && typed.error() instanceof ContextOverflowError) {
                    return true;
                }
            }
            return ContextOverflow.matches(error);
        }
    }
}

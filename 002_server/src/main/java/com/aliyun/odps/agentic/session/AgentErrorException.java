package com.aliyun.odps.agentic.session;

/** Carries an {@link AgentError} out of a run. */
public class AgentErrorException extends RuntimeException {

    private final AgentError error;

    public AgentErrorException(AgentError error, Throwable cause) {
        // The exception's message is the error's message, so error must not be null.
        super(error.message(), cause);
        this.error = error;
    }

    public AgentError error() {
        return error;
    }
}

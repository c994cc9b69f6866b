package com.mivelor.server.maxframe.service;

/** A notebook cell edit that was refused, with a code the agent can act on. */
public class MaxFrameCellEditException extends RuntimeException {
    /**
     * The exception is unchecked, so it passes up through callers without throws clauses.
     */
    private final String code;

    public MaxFrameCellEditException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}

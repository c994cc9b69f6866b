/*
 * Unchecked exception that ends a run with a termination code, an optional detail and an optional
 * partial answer. Its message is built from the code and detail, and the accessors return the raw
 * constructor values.
 */
package com.mivelor.server.agent.core.runtime;

/**
 * 携带终止码、详情和部分回答的终止异常。
 */
public final class StudioSdkTerminationException extends RuntimeException {

    private final String code;
    private final String detail;
    private final String partialAnswer;

    public StudioSdkTerminationException(String code) {
        this(code, null, null);
    }

    public StudioSdkTerminationException(String code, String detail) {
        this(code, detail, null);
    }

    public StudioSdkTerminationException(String code, String detail, String partialAnswer) {
        // A null or blank detail leaves the message as the bare code; otherwise code X with detail
        // y gives "X: y". The partial answer never appears in the message.
        super(detail == null || detail.isBlank() ? code : code + ": " + detail);
        this.code = code;
        this.detail = detail;
        this.partialAnswer = partialAnswer;
    }

    public String code() {
        return code;
    }

    public String detail() {
        return detail;
    }

    public String partialAnswer() {
        return partialAnswer;
    }
}

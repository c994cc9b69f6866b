/*
 * Unchecked exception for a failed pre-check that carries a sub-code next to the message, so
 * callers can tell failure kinds apart.
 */
package com.mivelor.server.udf.register.exception;

/**
 * pre-check 阶段失败，携带子错误码。
 */
public class RegisterPreCheckFailedException extends RuntimeException {
    private final String subcode;

    public RegisterPreCheckFailedException(String subcode, String message) {
        super(message);
        this.subcode = subcode;
    }

    public String subcode() { return subcode; }
}

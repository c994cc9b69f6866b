package com.mivelor.server.udf.deps.python;

/**
 * Thrown when a wheel's computed SHA-256 doesn't match the expected digest.
 */
public class WheelSha256MismatchException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public WheelSha256MismatchException(String msg) {
        super(msg);
    }
}

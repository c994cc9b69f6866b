/*
 * Thrown when the fallback wheel is not a pure py3 'any' wheel.
 */
package com.mivelor.server.udf.deps.python;

public class NoMatchingServerWheelException extends RuntimeException {
    public NoMatchingServerWheelException(String msg) { super(msg); }
}

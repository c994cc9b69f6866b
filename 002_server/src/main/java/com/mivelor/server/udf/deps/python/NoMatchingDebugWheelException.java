/*
 * Thrown when no wheel matches the local interpreter for a debug run.
 */
package com.mivelor.server.udf.deps.python;

public class NoMatchingDebugWheelException extends RuntimeException {
    public NoMatchingDebugWheelException(String msg) { super(msg); }
}

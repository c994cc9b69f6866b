/*
 * Thrown by PyPiResolver when even the fallback download finds no wheel.
 */
package com.mivelor.server.udf.deps.python;

public class NoBinaryWheelException extends RuntimeException {
    public NoBinaryWheelException(String msg) { super(msg); }
}

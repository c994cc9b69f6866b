/*
 * Unchecked error for a debug run that is refused a slot, either because its session is already
 * running or because the wait timed out.
 */
package com.mivelor.server.udf.debug;

public class DebugBusyException extends RuntimeException {
    public DebugBusyException(String message) { super(message); }
}

/*
 * Unchecked exception that carries only a message.
 */
package com.mivelor.server.udf.debug;

public class SamplingFailedException extends RuntimeException {
    public SamplingFailedException(String message) { super(message); }
}

/*
 * Unchecked error thrown when no client can be obtained for a connection id.
 */
package com.mivelor.server.udf.debug;

public class OdpsConnectionMissingException extends RuntimeException {
    public OdpsConnectionMissingException(String message) { super(message); }
}

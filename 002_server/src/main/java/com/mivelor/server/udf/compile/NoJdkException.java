/*
 * Unchecked signal that no Java compiler is available; CompileService turns it into a NO_JDK
 * result.
 */
package com.mivelor.server.udf.compile;

public class NoJdkException extends RuntimeException {
    public NoJdkException() { super("No JDK available for compile"); }
}

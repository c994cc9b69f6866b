/*
 * Unchecked failure of a pip step; stderrTail holds trimmed stderr, the command line, or an empty
 * string.
 */
package com.mivelor.server.udf.deps.python;

public class PypiResolveFailedException extends RuntimeException {
    private final String stderrTail;
    public PypiResolveFailedException(String msg, String stderrTail) {
        super(msg);
        this.stderrTail = stderrTail;
    }
    public String getStderrTail() { return stderrTail; }
}

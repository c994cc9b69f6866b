/*
 * Unchecked exception that carries only a message for RuntimeException.
 */
package com.mivelor.server.udf.deps.python;

public class DuplicatePythonDependencyException extends RuntimeException {
    public DuplicatePythonDependencyException(String m) { super(m); }
}

package com.mivelor.server.udf.compile.python;

/**
 * Raised when the embedded Python interpreter itself fails — non-zero exit, timeout,
 * unreadable or non-JSON output, or unavailable binary.
 */
public class PythonCompileRunnerCrashException extends RuntimeException {
    /**
     * Unchecked, so it reaches callers without being declared, and it stays separate from a syntax
     * error in the user's source.
     */
    public PythonCompileRunnerCrashException(String message) { super(message); }
    public PythonCompileRunnerCrashException(String message, Throwable cause) { super(message, cause); }
}

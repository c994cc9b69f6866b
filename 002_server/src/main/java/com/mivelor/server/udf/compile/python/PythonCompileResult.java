/*
 * Immutable outcome of one Python syntax check: either ok with only a duration, or a failure whose
 * line, column and message may each be null.
 */
package com.mivelor.server.udf.compile.python;

public record PythonCompileResult(boolean ok, Integer line, Integer col,
                                  String message, long durationMs) {
    public static PythonCompileResult ok(long durationMs) { return new PythonCompileResult(true, null, null, null, durationMs); }
    public static PythonCompileResult syntaxError(Integer line, Integer col, String message, long durationMs) {
        return new PythonCompileResult(false, line, col, message, durationMs);
    }
}

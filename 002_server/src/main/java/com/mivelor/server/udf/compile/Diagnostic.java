/*
 * One compiler or scanner message with its file, position, severity and text.
 */
package com.mivelor.server.udf.compile;

public record Diagnostic(String file, long line, long column, String severity, String message) {}

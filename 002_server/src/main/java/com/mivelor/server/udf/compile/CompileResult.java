/*
 * Outcome of one compile: status, jar path and hash, capped diagnostics, optional log key, and
 * duration in milliseconds.
 */
package com.mivelor.server.udf.compile;

import java.util.List;

public record CompileResult(String status, String jarPath, String sha256, long sizeBytes,
                            List<Diagnostic> diagnostics, boolean diagnosticsTruncated,
                            String fullLogTs, long durationMs) {}

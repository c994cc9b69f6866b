/*
 * Lint result: the diagnostics found and the elapsed milliseconds.
 */
package com.mivelor.server.maxframe.api.dto;

import java.util.List;

public record MaxFrameLintResponse(
        List<MaxFrameDiagnostic> diagnostics,
        long durationMs
) {}

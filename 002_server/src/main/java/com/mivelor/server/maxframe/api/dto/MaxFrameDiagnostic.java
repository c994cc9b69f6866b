/*
 * One advisor finding with code, severity, message, position and suggestion.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameDiagnostic(
        String code,
        String severity,
        String message,
        Integer line,
        Integer column,
        String suggestion
) {}

/*
 * Step-run request: node id, line, label, expression and timeout seconds.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameRunStepRequest(
        String nodeId,
        Integer line,
        String label,
        String expression,
        Integer timeoutSeconds
) {}

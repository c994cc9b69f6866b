/*
 * A draft summary paired with its source text and path.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameDraftDetail(
        MaxFrameDraftSummary summary,
        String source,
        String sourcePath
) {}

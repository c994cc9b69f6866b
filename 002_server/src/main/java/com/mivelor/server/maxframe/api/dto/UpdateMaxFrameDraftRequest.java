/*
 * Update request carrying a draft's source text and description.
 */
package com.mivelor.server.maxframe.api.dto;

public record UpdateMaxFrameDraftRequest(
        String source,
        String description
) {}

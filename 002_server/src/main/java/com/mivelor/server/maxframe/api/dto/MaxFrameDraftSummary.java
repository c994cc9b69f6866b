/*
 * Flat view of a stored draft: identity, connection, project and schema, context and output table
 * coordinates, settings kept as JSON strings, image, quota and creation and update timestamps.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameDraftSummary(
        String id,
        String connectionId,
        String projectName,
        String schemaName,
        String name,
        String description,
        String sourcePath,
        String contextTableName,
        String contextTableProject,
        String contextTableSchema,
        String outputTableName,
        String outputTableProject,
        String outputTableSchema,
        String engineOrderJson,
        String sqlSettingsJson,
        String sessionSettingsJson,
        String requirementsJson,
        String image,
        String quotaName,
        String envVarsJson,
        long createdAt,
        long updatedAt
) {}

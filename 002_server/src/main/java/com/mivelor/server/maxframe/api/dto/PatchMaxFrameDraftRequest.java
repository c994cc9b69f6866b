/*
 * Fields for a partial draft change: separate Boolean flags for clearing the context and output
 * tables, their coordinates, JSON settings strings, image, quota and environment variables.
 */
package com.mivelor.server.maxframe.api.dto;

public record PatchMaxFrameDraftRequest(
        Boolean clearContextTable,
        String contextTableName,
        String contextTableProject,
        String contextTableSchema,
        Boolean clearOutputTable,
        String outputTableName,
        String outputTableProject,
        String outputTableSchema,
        String engineOrderJson,
        String sqlSettingsJson,
        String sessionSettingsJson,
        String requirementsJson,
        String image,
        String quotaName,
        String envVarsJson
) {}

/*
 * Request body for creating a draft: connection, project and name are declared non-blank and
 * length-limited, while schema, description and table coordinates stay optional.
 */
package com.mivelor.server.maxframe.api.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record CreateMaxFrameDraftRequest(
        @NotBlank @Size(max = 128) String connectionId,
        @NotBlank @Size(max = 256) String projectName,
        String schemaName,
        @NotBlank @Size(max = 128) String name,
        String description,
        String contextTableName,
        String contextTableProject,
        String contextTableSchema,
        String outputTableName,
        String outputTableProject,
        String outputTableSchema
) {}

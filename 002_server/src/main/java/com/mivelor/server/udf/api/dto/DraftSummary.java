/*
 * Read view of a draft, including its registered function name, a flag for changes since
 * registration, the context table, the context columns as a JSON string, and long creation and
 * update times.
 */
package com.mivelor.server.udf.api.dto;

public record DraftSummary(
        String id, String connectionId, String projectName, String schemaName,
        String name, String language, String kind, String mainClass, String description,
        String registeredFunctionName, boolean dirtySinceRegistered,
        String contextTableName, String contextTableProject, String contextTableSchema,
        String contextColumnsJson,
        long createdAt, long updatedAt) {}

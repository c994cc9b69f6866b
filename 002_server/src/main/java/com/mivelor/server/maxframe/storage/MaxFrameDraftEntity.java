/*
 * An immutable row of maxframe_draft, with copy methods that each return a new record. Each
 * with-method changes only its named group of fields plus updatedAt. id, the connection, project,
 * schema and name, and createdAt pass through unchanged. The constructor is positional with many
 * adjacent String parameters, so any new field must be added in the same place in the record,
 * every copy method, the repository mapper and the SQL.
 */
package com.mivelor.server.maxframe.storage;

/** One MaxFrame notebook draft, a row of maxframe_draft. */
public record MaxFrameDraftEntity(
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
) {
    /**
     * Copies every field and replaces only updatedAt with the given time.
     */
    public MaxFrameDraftEntity withUpdatedAt(long now) {
        return new MaxFrameDraftEntity(id, connectionId, projectName, schemaName, name, description, sourcePath,
                contextTableName, contextTableProject, contextTableSchema,
                outputTableName, outputTableProject, outputTableSchema,
                engineOrderJson, sqlSettingsJson, sessionSettingsJson, requirementsJson, image, quotaName,
                envVarsJson, createdAt, now);
    }

    /**
     * Replaces the whole context table triple at once; passing nulls clears it. updatedAt becomes
     * now.
     */
    public MaxFrameDraftEntity withContextTable(String table, String project, String schema, long now) {
        return new MaxFrameDraftEntity(id, connectionId, projectName, schemaName, name, description, sourcePath,
                table, project, schema,
                outputTableName, outputTableProject, outputTableSchema,
                engineOrderJson, sqlSettingsJson, sessionSettingsJson, requirementsJson, image, quotaName,
                envVarsJson, createdAt, now);
    }

    /**
     * Replaces the output table name, project and schema together, leaving the context table as it
     * was, and stamps updatedAt with now.
     */
    public MaxFrameDraftEntity withOutputTable(String table, String project, String schema, long now) {
        return new MaxFrameDraftEntity(id, connectionId, projectName, schemaName, name, description, sourcePath,
                contextTableName, contextTableProject, contextTableSchema,
                table, project, schema,
                engineOrderJson, sqlSettingsJson, sessionSettingsJson, requirementsJson, image, quotaName,
                envVarsJson, createdAt, now);
    }
}

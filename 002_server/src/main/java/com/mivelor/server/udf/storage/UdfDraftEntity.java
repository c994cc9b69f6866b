/*
 * Immutable snapshot of a udf_draft row: identity, source and build artifacts, registration
 * markers, bytecode flag, context-table settings and timestamps.
 */
package com.mivelor.server.udf.storage;

public record UdfDraftEntity(
        String id,
        String connectionId,
        String projectName,
        String schemaName,
        String name,
        String language,
        String kind,
        String mainClass,
        String description,
        String sourcePath,
        String buildJarPath,
        String buildJarSha256,
        String registeredResourceName,
        String registeredFunctionName,
        Long registeredAt,
        boolean allowHigherBytecode,
        String contextTableName,
        String contextTableProject,
        String contextTableSchema,
        String contextColumnsJson,
        long createdAt,
        long updatedAt) {

    /**
     * Copies every field unchanged except sourcePath. updatedAt is left as is, so callers that
     * want a fresh timestamp chain withUpdatedAt.
     */
    public UdfDraftEntity withSourcePath(String p) {
        return new UdfDraftEntity(id, connectionId, projectName, schemaName, name, language, kind,
                mainClass, description, p, buildJarPath, buildJarSha256,
                registeredResourceName, registeredFunctionName, registeredAt, allowHigherBytecode,
                contextTableName, contextTableProject, contextTableSchema, contextColumnsJson,
                createdAt, updatedAt);
    }

    /**
     * Copies every field unchanged except updatedAt, which takes the given epoch ms.
     */
    public UdfDraftEntity withUpdatedAt(long ts) {
        return new UdfDraftEntity(id, connectionId, projectName, schemaName, name, language, kind,
                mainClass, description, sourcePath, buildJarPath, buildJarSha256,
                registeredResourceName, registeredFunctionName, registeredAt, allowHigherBytecode,
                contextTableName, contextTableProject, contextTableSchema, contextColumnsJson,
                createdAt, ts);
    }
}

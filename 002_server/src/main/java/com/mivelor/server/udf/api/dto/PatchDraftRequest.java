/*
 * The Boolean flags are boxed, so each may be null; the context table name, project and schema sit
 * alongside them.
 */
package com.mivelor.server.udf.api.dto;

public record PatchDraftRequest(
        Boolean allowHigherBytecode,
        String contextTableName,
        String contextTableProject,
        String contextTableSchema,
        Boolean clearContextTable) {}

/*
 * Fields for creating a draft, including a context table given by name, project and schema and its
 * columns; ColumnSpec pairs each column name with a type string.
 */
package com.mivelor.server.udf.api.dto;

import java.util.List;

public record CreateDraftRequest(
        String connectionId,
        String projectName,
        String schemaName,
        String name,
        String language,
        String kind,
        String mainClass,
        String description,
        String contextTableName,
        String contextTableProject,
        String contextTableSchema,
        List<ColumnSpec> contextColumns,
        String typeSignature) {
    public record ColumnSpec(String name, String type) {}
}

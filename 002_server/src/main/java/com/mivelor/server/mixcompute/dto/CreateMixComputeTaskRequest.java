/*
 * Request body for creating a task on a table, given by connection, project, table name and
 * schema.
 */
package com.mivelor.server.mixcompute.dto;

import lombok.Data;

@Data
public class CreateMixComputeTaskRequest {
    private String connectionId;
    private String project;
    private String tableName;
    private String schemaName;
}

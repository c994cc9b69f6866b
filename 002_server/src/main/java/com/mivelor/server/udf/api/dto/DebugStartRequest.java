/*
 * Names a table, columns, a partition and a row limit for a debug run.
 */
package com.mivelor.server.udf.api.dto;

import java.util.List;

public record DebugStartRequest(String table, List<String> columns, String partition, int rowLimit) {}

/*
 * Describes where one output column comes from: its target name and alias, the source model
 * columns it reads, and a transformation label.
 */
package com.mivelor.server.dbt.model;

import java.util.List;

public record ColumnLineage(
        String targetColumn,
        String targetAlias,
        List<ColumnSource> sources,
        String transformation
) {
    public enum TransformationType {
        PASSTHROUGH, RENAME, TRANSFORMATION, RAW, UNKNOWN
    }

    public record ColumnSource(
            String sourceModel,
            String sourceColumn,
            String tableAlias
    ) {}
}

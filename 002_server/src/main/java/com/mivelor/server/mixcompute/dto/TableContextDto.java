package com.mivelor.server.mixcompute.dto;

import java.util.List;

import lombok.Data;

/** Columns, primary key and publish strategy of a task's table. */
@Data
public class TableContextDto {
    private List<ColumnDto> columns;
    /**
     * pkColumns, isDeltaTable and publishStrategy match the task fields of the same name.
     */
    private List<String> pkColumns;
    private Boolean isDeltaTable;
    private String publishStrategy;

    @Data
    public static class ColumnDto {
        private String name;
        private String type;
        private String normalizedType;
        private Boolean isPartition;
    }
}

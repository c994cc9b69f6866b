/*
 * Request body that holds the rows to export, each a map from key to value, together with column
 * definitions that give each column's name and type.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/** Rows and column definitions to write to a file. */
public class ExportRequest {

    private List<Map<String, Object>> rows;
    /**
     * Nothing here checks that the row map keys match these column names. Either list stays null
     * if it is never set.
     */
    private List<ColumnDef> columns;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<ColumnDef> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDef> columns) {
        this.columns = columns;
    }

    public static class ColumnDef {

        private String name;
        private String type;

        /**
         * With this empty constructor and the setters, frameworks that fill beans field by field
         * can build a definition.
         */
        public ColumnDef() {
        }

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}

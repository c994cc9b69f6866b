/*
 * Carries one query result: column descriptions, rows as maps keyed by column, and counts.
 * truncated, totalRowCount and totalRowCountCapped describe rows beyond those held here. Every
 * field is set on its own, so the counts agree with the rows only as far as the code filling them
 * makes them.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/** Rows of a query result; when truncated, totalRowCount counts all rows (a lower bound if totalRowCountCapped). */
public class QueryResultDTO {

    private List<ColumnInfo> columns;
    private List<Map<String, Object>> rows;
    /**
     * Set separately from rows, and nothing here keeps it equal to rows.size(). Being an int, it
     * cannot go past about 2.1 billion, unlike the long totalRowCount.
     */
    private int rowCount;
    private boolean truncated;
    /**
     * A long, so a total beyond the int range still fits. Example: 500 rows held, truncated true
     * and totalRowCount 12000 means 11500 rows were left out. If totalRowCountCapped is also true,
     * the real total may be higher.
     */
    private long totalRowCount;
    private boolean totalRowCountCapped;

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnInfo> columns) {
        this.columns = columns;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public long getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(long totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public boolean isTotalRowCountCapped() {
        return totalRowCountCapped;
    }

    public void setTotalRowCountCapped(boolean totalRowCountCapped) {
        this.totalRowCountCapped = totalRowCountCapped;
    }

    public static class ColumnInfo {

        private String name;
        private String type;
        /**
         * A second type string kept beside type. The two-argument constructor leaves it null, and
         * every constructor leaves comment null.
         */
        private String odpsType;
        private String comment;

        public ColumnInfo() {
        }

        public ColumnInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public ColumnInfo(String name, String type, String odpsType) {
            this.name = name;
            this.type = type;
            this.odpsType = odpsType;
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

        public String getOdpsType() {
            return odpsType;
        }

        public void setOdpsType(String odpsType) {
            this.odpsType = odpsType;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}

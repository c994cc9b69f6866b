/*
 * Record of one SQL statement: its text, an execution time, a row count, the amount of data
 * scanned, a status and any error message. It is a plain bean, so unset fields keep Java defaults:
 * executionTime and rowCount read 0 and the strings read null.
 */
package com.mivelor.server.dto;

/** A SQL statement run during an agent conversation. */
public class SQLRecord {

    private String sql;
    private long executionTime;
    private int rowCount;
    /**
     * Kept as a string rather than a number, so the scanned amount stays in whatever text form the
     * setter receives, and nothing here parses it.
     */
    private String dataScanned;
    private String status;
    private String errorMessage;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public String getDataScanned() {
        return dataScanned;
    }

    public void setDataScanned(String dataScanned) {
        this.dataScanned = dataScanned;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

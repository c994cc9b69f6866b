/*
 * Request body that names an uploaded file, gives a sample of its rows, and names the target table
 * and project for the generated DDL.
 */
package com.mivelor.server.dto;

import java.util.List;

/** Asks for a CREATE TABLE that fits an uploaded file's sample. */
public class GenerateDDLRequest {

    private String fileName;
    /**
     * Sample as a list of rows, each row an inner list of cell values. Values are plain Objects
     * and may be of mixed types.
     */
    private List<List<Object>> sampleData;
    private String targetTable;
    private String targetProject;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<List<Object>> getSampleData() {
        return sampleData;
    }

    public void setSampleData(List<List<Object>> sampleData) {
        this.sampleData = sampleData;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getTargetProject() {
        return targetProject;
    }

    public void setTargetProject(String targetProject) {
        this.targetProject = targetProject;
    }
}

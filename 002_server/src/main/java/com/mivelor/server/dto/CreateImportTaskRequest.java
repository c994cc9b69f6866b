/*
 * Mutable request body that names the uploaded file or files, the target project and table, how to
 * create or reuse the table, and which connection to use. Every object field starts null and
 * fileSize starts at 0; nothing here validates the values or how they combine.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/** Starts loading uploaded files into a table; importMode is new_table or existing_table. */
public class CreateImportTaskRequest {

    /**
     * A single-file id next to a fileIds list; both may be set at once and this class does not
     * reconcile them.
     */
    private String fileId;
    private List<String> fileIds;
    private String fileName;
    /**
     * A primitive, so an absent size reads as 0 rather than null.
     */
    private long fileSize;
    private String fileType;
    private String targetProject;
    private String targetTable;
    /**
     * Held as free text, so any string passes through; the class neither normalises case nor
     * rejects other values.
     */
    private String importMode;
    /**
     * Free-text table definition; it is stored as given and not parsed here.
     */
    private String ddl;
    private String partitionInfo;
    private String connectionId;
    /**
     * Map of string to string stored by reference as given, so later changes to the caller's map
     * show through.
     */
    private Map<String, String> blobMapping;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public List<String> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getTargetProject() {
        return targetProject;
    }

    public void setTargetProject(String targetProject) {
        this.targetProject = targetProject;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getImportMode() {
        return importMode;
    }

    public void setImportMode(String importMode) {
        this.importMode = importMode;
    }

    public String getDdl() {
        return ddl;
    }

    public void setDdl(String ddl) {
        this.ddl = ddl;
    }

    public String getPartitionInfo() {
        return partitionInfo;
    }

    public void setPartitionInfo(String partitionInfo) {
        this.partitionInfo = partitionInfo;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public Map<String, String> getBlobMapping() {
        return blobMapping;
    }

    public void setBlobMapping(Map<String, String> blobMapping) {
        this.blobMapping = blobMapping;
    }
}

/*
 * Snapshot of a file import task sent back to the client. It holds the source file's name, size
 * and type, the destination project, table and import mode, the DDL, and the task's status,
 * progress and error. It is a plain bean with a setter for every field and no validation, so
 * status, progress and timestamps agree only as far as the code filling them makes them.
 */
package com.mivelor.server.dto;

/** An import task as the client sees it. */
public class ImportTaskResponse {

    private String id;
    private String fileName;
    /**
     * Primitive long, so a size that was never set reads 0 rather than null.
     */
    private long fileSize;
    private String fileType;
    private String targetProject;
    private String targetTable;
    private String importMode;
    private String ddl;
    private String status;
    /**
     * Primitive int that defaults to 0. Its range or scale is not checked here.
     */
    private int progress;
    private String error;
    /**
     * Boxed timestamps, so null means not set. completedAt stays null until something sets it,
     * unlike the primitive fields, which read 0.
     */
    private Long createdAt;
    private Long completedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Long completedAt) {
        this.completedAt = completedAt;
    }
}

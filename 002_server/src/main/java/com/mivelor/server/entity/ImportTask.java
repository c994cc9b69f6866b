/*
 * Records one file import as a mutable bean: where the file is, where it should go and how far the
 * import has got. Every field has a plain getter and setter with no validation. The class relies
 * on its implicit no-argument constructor, so reference fields start null and fileSize and
 * progress start at 0. Status, mode and type are free strings, so any allowed values are set by
 * the code that fills them.
 */
package com.mivelor.server.entity;

/** One row of import_tasks: a file being loaded into a table. */
public class ImportTask {

    private String id;
    private String fileName;
    private String filePath;
    /**
     * Primitive long, so an unset size reads as 0 rather than null.
     */
    private long fileSize;
    private String fileType;
    private String targetProject;
    private String targetTable;
    private String importMode;
    /**
     * Free text held verbatim; this class never parses or runs it.
     */
    private String ddl;
    private String partitionInfo;
    private String status;
    /**
     * No range is enforced; any int, including negatives or values above 100, is stored as given.
     */
    private int progress;
    private Long createdAt;
    /**
     * Stays null until set, independently of status; nothing here keeps the two consistent.
     */
    private Long completedAt;
    private String errorMessage;
    /**
     * Stored as a single string; any appending to it happens outside this class.
     */
    private String importLog;
    private String connectionId;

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getImportLog() {
        return importLog;
    }

    public void setImportLog(String importLog) {
        this.importLog = importLog;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }
}

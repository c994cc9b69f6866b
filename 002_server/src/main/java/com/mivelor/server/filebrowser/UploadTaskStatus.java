/*
 * Mutable progress record for one upload task, with file and byte counts done versus total, the
 * file in flight and its bytes so far, and an error text. The status is free text: nothing here
 * checks it against the four values or keeps the counters consistent with each other.
 */
package com.mivelor.server.filebrowser;

/** 上传任务进度：uploading / completed / failed / cancelled。 */
public class UploadTaskStatus {

    private String taskId;
    private String status;
    /**
     * Any int is stored as is; this class sets no bound on it.
     */
    private int progress;
    private int totalFiles;
    private int processedFiles;
    private long totalBytes;
    private long processedBytes;
    /**
     * Counts bytes of the current file only, kept apart from processedBytes.
     */
    private long currentFileUploadedBytes;
    private String currentFileName;
    private String error;

    /**
     * With setters, this lets the object be built empty and filled field by field.
     */
    public UploadTaskStatus() {
    }

    /**
     * Leaves the byte counters at 0 and the file name and error null; set them later through the
     * setters.
     */
    public UploadTaskStatus(String taskId, String status, int progress, int totalFiles, int processedFiles) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
        this.totalFiles = totalFiles;
        this.processedFiles = processedFiles;
    }

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getTotalFiles() { return totalFiles; }
    public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
    public int getProcessedFiles() { return processedFiles; }
    public void setProcessedFiles(int processedFiles) { this.processedFiles = processedFiles; }
    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    public long getProcessedBytes() { return processedBytes; }
    public void setProcessedBytes(long processedBytes) { this.processedBytes = processedBytes; }
    public long getCurrentFileUploadedBytes() { return currentFileUploadedBytes; }
    public void setCurrentFileUploadedBytes(long currentFileUploadedBytes) { this.currentFileUploadedBytes = currentFileUploadedBytes; }
    public String getCurrentFileName() { return currentFileName; }
    public void setCurrentFileName(String currentFileName) { this.currentFileName = currentFileName; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
}

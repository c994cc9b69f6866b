/*
 * Mutable bean filled from one docsync_tasks row by the repository's row mapper. The configuration
 * and per-item results stay raw JSON strings and are not parsed here; the stored selection JSON is
 * not part of this bean and is read separately.
 */
package com.mivelor.server.docsync.dto;

/**
 * A sync task as stored: what it copies where, its status (pending, running, success, partial,
 * failed), the item counts and the per-item results as JSON.
 */
public class SyncTaskDto {

    private String id;
    private String sourceId;
    private String name;
    private String targetProject;
    private String tablePrefix;
    private String mode;
    private String configJson;
    /**
     * Like the other counts, an int that reads 0 when unset, matching the column default; a NULL
     * column also reads as 0 through getInt.
     */
    private int resourceCount;
    /**
     * Starts as the column default 'pending' and changes only through the repository's
     * updateTaskStatus.
     */
    private String status;
    private int successCount;
    private int failCount;
    /**
     * Null until updateTaskStatus is first given a result; later null updates keep the stored
     * text.
     */
    private String resultJson;
    /**
     * SQLite datetime('now') text in UTC, e.g. 2000-01-01 12:00:00, which sorts correctly as a
     * string.
     */
    private String createdAt;
    private String updatedAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTargetProject() { return targetProject; }
    public void setTargetProject(String targetProject) { this.targetProject = targetProject; }

    public String getTablePrefix() { return tablePrefix; }
    public void setTablePrefix(String tablePrefix) { this.tablePrefix = tablePrefix; }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public String getConfigJson() { return configJson; }
    public void setConfigJson(String configJson) { this.configJson = configJson; }

    public int getResourceCount() { return resourceCount; }
    public void setResourceCount(int resourceCount) { this.resourceCount = resourceCount; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public int getSuccessCount() { return successCount; }
    public void setSuccessCount(int successCount) { this.successCount = successCount; }

    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }

    public String getResultJson() { return resultJson; }
    public void setResultJson(String resultJson) { this.resultJson = resultJson; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}

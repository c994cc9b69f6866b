/*
 * Mutable list-row view of a dashboard, with a tile count in place of the full tile structure,
 * plus the refresh schedule and the result of the most recent refresh. The timestamp fields are
 * boxed Longs that stay null when unknown, while tileCount and notifyOnRefresh default to 0 and
 * false.
 */
package com.mivelor.server.dto;

/** A dashboard as the list shows it; nextRefreshAt is in epoch seconds. */
public class DashboardSummaryDTO {

    private String id;
    private String name;
    private String description;
    /**
     * A count only; the tiles themselves are not part of the summary.
     */
    private int tileCount;
    /**
     * Cron text stored as given, with no syntax check here.
     */
    private String refreshCron;
    private String status;
    private Long updatedAt;
    /**
     * Null until a refresh has been recorded; the class does not state its unit.
     */
    private Long lastRefreshAt;
    /**
     * Free text as the caller set it; the class defines no fixed set of values.
     */
    private String lastRefreshResult;
    private Long nextRefreshAt;
    /**
     * A primitive, so a summary built without it reports false.
     */
    private boolean notifyOnRefresh;
    /**
     * A plain string that is null unless the caller sets it; nothing here checks it against any
     * session.
     */
    private String originSessionId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTileCount() {
        return tileCount;
    }

    public void setTileCount(int tileCount) {
        this.tileCount = tileCount;
    }

    public String getRefreshCron() {
        return refreshCron;
    }

    public void setRefreshCron(String refreshCron) {
        this.refreshCron = refreshCron;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getLastRefreshAt() {
        return lastRefreshAt;
    }

    public void setLastRefreshAt(Long lastRefreshAt) {
        this.lastRefreshAt = lastRefreshAt;
    }

    public String getLastRefreshResult() {
        return lastRefreshResult;
    }

    public void setLastRefreshResult(String lastRefreshResult) {
        this.lastRefreshResult = lastRefreshResult;
    }

    public Long getNextRefreshAt() {
        return nextRefreshAt;
    }

    public void setNextRefreshAt(Long nextRefreshAt) {
        this.nextRefreshAt = nextRefreshAt;
    }

    public boolean isNotifyOnRefresh() {
        return notifyOnRefresh;
    }

    public void setNotifyOnRefresh(boolean notifyOnRefresh) {
        this.notifyOnRefresh = notifyOnRefresh;
    }

    public String getOriginSessionId() {
        return originSessionId;
    }

    public void setOriginSessionId(String originSessionId) {
        this.originSessionId = originSessionId;
    }
}

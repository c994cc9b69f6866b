/*
 * Carries one dashboard record as a mutable bean with one getter and one setter per field and no
 * logic of its own. Layout, tiles, filters and theme are opaque JSON strings that this class never
 * parses, so their shape is checked, if at all, by whatever code reads or writes them. Only the
 * implicit no-argument constructor exists, so every reference field starts null, version starts at
 * 0 and notifyOnRefresh starts false.
 */
package com.mivelor.server.entity;

/** One row of dashboards; layout, tiles, filters and theme are kept as JSON text. */
public class Dashboard {

    /**
     * A string id set by the caller; nothing here generates or checks it.
     */
    private String id;
    private String name;
    private String description;
    private String connectionId;
    private String layoutJson;
    private String tilesJson;
    private String filtersJson;
    private String themeJson;
    /**
     * Kept as raw text; no cron parsing or validation happens in this class.
     */
    private String refreshCron;
    /**
     * Boxed, so null is possible here, which a primitive int could not express.
     */
    private Integer defaultTtl;
    /**
     * Primitive int: an unset version reads 0, not null, and nothing in this class increments it.
     */
    private int version;
    private String status;
    private Long createdAt;
    private Long updatedAt;
    /**
     * Stays null until setLastRefreshAt is called, so readers must handle a missing value.
     */
    private Long lastRefreshAt;
    private String lastRefreshResult;
    /**
     * Defaults to false when never set, because it is a primitive boolean.
     */
    private boolean notifyOnRefresh;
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

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getLayoutJson() {
        return layoutJson;
    }

    public void setLayoutJson(String layoutJson) {
        this.layoutJson = layoutJson;
    }

    public String getTilesJson() {
        return tilesJson;
    }

    public void setTilesJson(String tilesJson) {
        this.tilesJson = tilesJson;
    }

    public String getFiltersJson() {
        return filtersJson;
    }

    public void setFiltersJson(String filtersJson) {
        this.filtersJson = filtersJson;
    }

    public String getThemeJson() {
        return themeJson;
    }

    public void setThemeJson(String themeJson) {
        this.themeJson = themeJson;
    }

    public String getRefreshCron() {
        return refreshCron;
    }

    public void setRefreshCron(String refreshCron) {
        this.refreshCron = refreshCron;
    }

    public Integer getDefaultTtl() {
        return defaultTtl;
    }

    public void setDefaultTtl(Integer defaultTtl) {
        this.defaultTtl = defaultTtl;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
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

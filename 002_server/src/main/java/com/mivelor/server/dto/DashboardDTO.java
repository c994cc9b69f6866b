/*
 * Mutable full view of one dashboard, combining identity, the connection it queries, four
 * structured parts, refresh scheduling, and version and status fields. The layout, tiles, filters
 * and theme are typed as Object, so any parsed JSON structure such as maps and lists passes
 * through unchanged without a fixed schema. Scheduling is described by refreshCron and defaultTtl,
 * with notifyOnRefresh as a flag beside them.
 */
package com.mivelor.server.dto;

/** A dashboard with its layout, tiles, filters and theme parsed from JSON. */
public class DashboardDTO {

    private String id;
    private String name;
    private String description;
    private String connectionId;
    /**
     * Typed as Object so the parsed JSON keeps its own shape; callers must cast or inspect it
     * themselves.
     */
    private Object layout;
    private Object tiles;
    private Object filters;
    private Object theme;
    /**
     * The cron text is stored as given; nothing here checks its syntax.
     */
    private String refreshCron;
    /**
     * Boxed, so a dashboard without a default TTL leaves it null rather than zero.
     */
    private Integer defaultTtl;
    /**
     * A primitive that starts at 0 until set; this class does not increment it.
     */
    private int version;
    private String status;
    /**
     * Boxed timestamps that stay null until set; their unit is not fixed by this class.
     */
    private Long createdAt;
    private Long updatedAt;
    /**
     * A primitive, so it defaults to false when not set.
     */
    private boolean notifyOnRefresh;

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

    public Object getLayout() {
        return layout;
    }

    public void setLayout(Object layout) {
        this.layout = layout;
    }

    public Object getTiles() {
        return tiles;
    }

    public void setTiles(Object tiles) {
        this.tiles = tiles;
    }

    public Object getFilters() {
        return filters;
    }

    public void setFilters(Object filters) {
        this.filters = filters;
    }

    public Object getTheme() {
        return theme;
    }

    public void setTheme(Object theme) {
        this.theme = theme;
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

    public boolean isNotifyOnRefresh() {
        return notifyOnRefresh;
    }

    public void setNotifyOnRefresh(boolean notifyOnRefresh) {
        this.notifyOnRefresh = notifyOnRefresh;
    }
}

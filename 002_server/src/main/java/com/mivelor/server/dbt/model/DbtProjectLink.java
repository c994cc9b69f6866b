/*
 * Mutable bean for one linked dbt project: a no-argument constructor with setters for frameworks
 * that fill it field by field, plus a full constructor for building it in one step. It holds no
 * logic or validation.
 */
package com.mivelor.server.dbt.model;

/**
 * A linked local dbt project, one row of dbt_project_links; createdAt is the SQLite text timestamp.
 */
public class DbtProjectLink {

    /**
     * A primitive long, so it reads 0 until set.
     */
    private long id;
    private String name;
    private String path;
    private String adapterType;
    /**
     * Kept as text, so no date parsing happens here.
     */
    private String createdAt;

    public DbtProjectLink() {
    }

    public DbtProjectLink(long id, String name, String path, String adapterType, String createdAt) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.adapterType = adapterType;
        this.createdAt = createdAt;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getAdapterType() { return adapterType; }
    public void setAdapterType(String adapterType) { this.adapterType = adapterType; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}

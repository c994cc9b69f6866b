/*
 * Mutable summary row for the connection list, built either empty and filled by setters or with
 * the four-argument constructor for the core fields. The connected flag defaults to false, and the
 * endpoint, auth type, data source type and database name stay null unless set.
 */
package com.mivelor.server.dto;

/** A saved connection as the connection list shows it; never carries secrets. */
public class ConnectionResponse {

    private String id;
    private String name;
    private String project;
    /**
     * A primitive, so a response made with the no-argument constructor reports not connected until
     * setConnected(true) is called.
     */
    private boolean connected;
    private String endpoint;
    /**
     * Plain text rather than the AuthType enum; no mapping or check happens here.
     */
    private String authType;
    private String dataSourceType;
    private String databaseName;

    public ConnectionResponse() {
    }

    /**
     * Sets only id, name, project and connected; endpoint, authType, dataSourceType and
     * databaseName remain null and need their setters.
     */
    public ConnectionResponse(String id, String name, String project, boolean connected) {
        this.id = id;
        this.name = name;
        this.project = project;
        this.connected = connected;
    }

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

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }
}

/*
 * Mutable holder for one connection's full view, combining stored settings with what a live
 * identity lookup returned. It has no constructor beyond the default, so every field starts at
 * null, or false for connected, and callers set only the parts they know. Stored settings cover
 * name, project, endpoint, auth type and profile, creation and update times, data source type,
 * database, and JDBC port and user. The lookup result is spread over connected, identityError,
 * whoami, accountName and sourceIp, and the project fields carry the owner, status and comment of
 * the project.
 */
package com.mivelor.server.dto;

import java.util.Map;

/** One connection in detail, with the AccessKey id masked and the identity the endpoint reports. */
public class ConnectionDetailResponse {

    private String id;
    private String name;
    private String project;
    private String endpoint;
    /**
     * Kept as text rather than as the AuthType enum, so whatever string the caller sets is passed
     * through unchecked.
     */
    private String authType;
    private String authProfile;
    /**
     * Only the masked form of the key id lives here; the class has no field for the secret.
     */
    private String maskedAccessKeyId;
    /**
     * Timestamps are plain strings, so their format is whatever the caller wrote into them.
     */
    private String createdAt;
    private String updatedAt;
    private String dataSourceType;
    private String databaseName;
    /**
     * Boxed so that a connection without a JDBC port leaves it null rather than zero.
     */
    private Integer jdbcPort;
    private String jdbcUsername;
    /**
     * Defaults to false, so a response whose identity lookup was never run reads as not connected.
     */
    private boolean connected;
    /**
     * Meant to sit next to connected; nothing in the class keeps the two consistent, so a caller
     * may set an error and still leave connected true.
     */
    private String identityError;
    /**
     * Free-form map of whatever the identity lookup returned; the setter stores the caller's map
     * itself, not a copy.
     */
    private Map<String, Object> whoami;
    private String accountName;
    private String sourceIp;
    private String projectOwner;
    private String projectStatus;
    private String projectComment;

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

    public String getAuthProfile() {
        return authProfile;
    }

    public void setAuthProfile(String authProfile) {
        this.authProfile = authProfile;
    }

    public String getMaskedAccessKeyId() {
        return maskedAccessKeyId;
    }

    public void setMaskedAccessKeyId(String maskedAccessKeyId) {
        this.maskedAccessKeyId = maskedAccessKeyId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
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

    public Integer getJdbcPort() {
        return jdbcPort;
    }

    public void setJdbcPort(Integer jdbcPort) {
        this.jdbcPort = jdbcPort;
    }

    public String getJdbcUsername() {
        return jdbcUsername;
    }

    public void setJdbcUsername(String jdbcUsername) {
        this.jdbcUsername = jdbcUsername;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getIdentityError() {
        return identityError;
    }

    public void setIdentityError(String identityError) {
        this.identityError = identityError;
    }

    public Map<String, Object> getWhoami() {
        return whoami;
    }

    public void setWhoami(Map<String, Object> whoami) {
        this.whoami = whoami;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public String getProjectOwner() {
        return projectOwner;
    }

    public void setProjectOwner(String projectOwner) {
        this.projectOwner = projectOwner;
    }

    public String getProjectStatus() {
        return projectStatus;
    }

    public void setProjectStatus(String projectStatus) {
        this.projectStatus = projectStatus;
    }

    public String getProjectComment() {
        return projectComment;
    }

    public void setProjectComment(String projectComment) {
        this.projectComment = projectComment;
    }
}

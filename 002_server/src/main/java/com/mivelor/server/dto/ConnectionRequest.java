/*
 * Mutable request body for creating a connection: display name, endpoint, project, and the
 * AccessKey id and secret. Every field starts null and nothing here validates or trims them.
 */
package com.mivelor.server.dto;

/** A new connection with an AccessKey pair. */
public class ConnectionRequest {

    private String name;
    private String endpoint;
    private String project;
    private String accessKeyId;
    /**
     * Holds the secret in plain form exactly as received, so this object should not be logged or
     * echoed back in a response.
     */
    private String accessKeySecret;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }
}

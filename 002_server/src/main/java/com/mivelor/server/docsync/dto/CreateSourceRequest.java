/*
 * Plain request bean bound from the JSON body field by field; nothing is checked here, so any
 * field is null when the client leaves it out.
 */
package com.mivelor.server.docsync.dto;

/** Body of POST /api/v1/docsync/sources: the app credentials and how the source authorizes. */
public class CreateSourceRequest {

    private String type;
    private String appId;
    /**
     * DocSyncSourceDto has no field for this value, so it goes into storage but not back into
     * responses.
     */
    private String appSecret;
    private String authMode;
    private String name;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    public String getAppSecret() { return appSecret; }
    public void setAppSecret(String appSecret) { this.appSecret = appSecret; }

    public String getAuthMode() { return authMode; }
    public void setAuthMode(String authMode) { this.authMode = authMode; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}

/*
 * Holds one row of Citywalk settings as a plain mutable bean: the upstream endpoint URL, its key,
 * a model name, an enabled switch and two timestamps, exposed through getters and setters with no
 * validation or defaults.
 */
package com.mivelor.server.citywalk;

/** Citywalk（HappyOyster 世界模型）配置，对应 citywalk_config 表。 */
public class CitywalkConfig {

    private Long id;
    private String apiUrl;
    private String apiKey;
    private String model;
    /**
     * Primitive boolean, so a bean that was never set reads as disabled rather than null.
     */
    private boolean enabled;
    /**
     * Both timestamps are boxed Long, so they stay null until set; this class fixes no unit for
     * them.
     */
    private Long createdAt;
    private Long updatedAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }
}

/*
 * Holds one AI endpoint setting as a plain mutable bean: a URL, key, model name and built-in flag,
 * plus an id and two Long timestamps. Every setter stores its value unchanged, with no checks.
 */
package com.mivelor.server.entity;

/** AI endpoint settings, one row of ai_config; the api key is plaintext here (the repository encrypts it at rest). */
public class AIConfig {

    private Long id;
    private String apiUrl;
    private String apiKey;
    private String modelName;
    /**
     * A primitive, so it reads false when never set, unlike the Long fields, which can be null.
     */
    private boolean useBuiltinAI;
    private Long createdAt;
    private Long updatedAt;

    public AIConfig() {
    }

    /**
     * Sets only the four settings; id, createdAt and updatedAt stay null until their setters are
     * called.
     */
    public AIConfig(String apiUrl, String apiKey, String modelName, boolean useBuiltinAI) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.modelName = modelName;
        this.useBuiltinAI = useBuiltinAI;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public boolean isUseBuiltinAI() {
        return useBuiltinAI;
    }

    public void setUseBuiltinAI(boolean useBuiltinAI) {
        this.useBuiltinAI = useBuiltinAI;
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
}

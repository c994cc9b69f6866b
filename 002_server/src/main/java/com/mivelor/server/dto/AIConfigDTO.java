/*
 * Holds one AI endpoint setting as a mutable bean: URL, key, model, whether the built-in AI is
 * used, a connection id, and a flag for whether a key is set.
 */
package com.mivelor.server.dto;

public class AIConfigDTO {
    private String apiUrl;
    private String apiKey;
    private String model;
    /**
     * A primitive, so it reads false unless a constructor or setter sets it.
     */
    private boolean useBuiltinAI;
    private String connectionId;
    private Boolean apiKeySet; // 是否已设置 API 密钥

    public AIConfigDTO() {}

    /**
     * Delegates with useBuiltinAI fixed to false; the parameter modelName is stored in the model
     * field.
     */
    public AIConfigDTO(String apiUrl, String apiKey, String modelName) {
        this(apiUrl, apiKey, modelName, false);
    }

    /**
     * Leaves connectionId and apiKeySet null; those two are written only by their setters.
     */
    public AIConfigDTO(String apiUrl, String apiKey, String modelName, boolean useBuiltinAI) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.model = modelName;
        this.useBuiltinAI = useBuiltinAI;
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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isUseBuiltinAI() {
        return useBuiltinAI;
    }

    public void setUseBuiltinAI(boolean useBuiltinAI) {
        this.useBuiltinAI = useBuiltinAI;
    }

    public Boolean getApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(Boolean apiKeySet) {
        this.apiKeySet = apiKeySet;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }
}

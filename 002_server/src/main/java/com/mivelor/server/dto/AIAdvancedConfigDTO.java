/*
 * Carries advanced AI agent settings as a mutable bean with a getter and setter per field. Every
 * field uses a wrapper type such as Integer, Double or Boolean, so a setting that was never given
 * stays null instead of becoming 0 or false, and code reading it can tell unset from zero. The two
 * value constructors fill only part of the fields; the SQL timeouts, fastRouteEnabled and the
 * three model names can be set only through their setters. No method checks ranges or relations
 * between fields, such as sqlSoftTimeout against sqlMaxTimeout; each getter returns exactly what
 * was last stored.
 */
package com.mivelor.server.dto;

public class AIAdvancedConfigDTO {
    private Integer contextLength;
    private Integer maxSteps;
    private Double temperature;
    private Integer stepTimeout;
    /**
     * Neither value constructor sets this field or sqlMaxTimeout, so both stay null until their
     * setters are called.
     */
    private Integer sqlSoftTimeout;
    private Integer sqlMaxTimeout;
    private Integer maxParallelTools;
    private Integer sessionHistorySize;
    private String reasoningProfile;
    private String fixedReasoningDepth;
    private String reasoningCapabilityMode;
    private Boolean memoryEnabled;
    /**
     * Set only through its setter; unlike memoryEnabled it is not a constructor parameter.
     */
    private Boolean fastRouteEnabled;
    /**
     * This field, rerankModel and translateModel are plain strings set only through their setters,
     * and no method checks their values.
     */
    private String embeddingModel;
    private String rerankModel;
    private String translateModel;

    /**
     * Leaves every field null, so the bean can be built first and filled through setters.
     */
    public AIAdvancedConfigDTO() {
    }

    /**
     * Sets six fields in an order that differs from the field order, with maxParallelTools right
     * after stepTimeout, so positional arguments must follow this signature; the remaining ten
     * fields stay null.
     */
    public AIAdvancedConfigDTO(Integer contextLength, Integer maxSteps, Double temperature,
                               Integer stepTimeout, Integer maxParallelTools, Integer sessionHistorySize) {
        this.contextLength = contextLength;
        this.maxSteps = maxSteps;
        this.temperature = temperature;
        this.stepTimeout = stepTimeout;
        this.maxParallelTools = maxParallelTools;
        this.sessionHistorySize = sessionHistorySize;
    }

    /**
     * Extends the six-argument form with the three reasoning strings and memoryEnabled; six fields
     * are still left null.
     */
    public AIAdvancedConfigDTO(Integer contextLength, Integer maxSteps, Double temperature,
                               Integer stepTimeout, Integer maxParallelTools, Integer sessionHistorySize,
                               String reasoningProfile, String fixedReasoningDepth,
                               String reasoningCapabilityMode, Boolean memoryEnabled) {
        // Delegating keeps the assignment of the six shared fields in one constructor, so the two
        // constructors cannot set them differently.
        this(contextLength, maxSteps, temperature, stepTimeout, maxParallelTools, sessionHistorySize);
        this.reasoningProfile = reasoningProfile;
        this.fixedReasoningDepth = fixedReasoningDepth;
        this.reasoningCapabilityMode = reasoningCapabilityMode;
        this.memoryEnabled = memoryEnabled;
    }

    public Integer getContextLength() {
        return contextLength;
    }

    public void setContextLength(Integer contextLength) {
        this.contextLength = contextLength;
    }

    public Integer getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(Integer maxSteps) {
        this.maxSteps = maxSteps;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Integer getStepTimeout() {
        return stepTimeout;
    }

    public void setStepTimeout(Integer stepTimeout) {
        this.stepTimeout = stepTimeout;
    }

    public Integer getSqlSoftTimeout() {
        return sqlSoftTimeout;
    }

    public void setSqlSoftTimeout(Integer sqlSoftTimeout) {
        this.sqlSoftTimeout = sqlSoftTimeout;
    }

    public Integer getSqlMaxTimeout() {
        return sqlMaxTimeout;
    }

    public void setSqlMaxTimeout(Integer sqlMaxTimeout) {
        this.sqlMaxTimeout = sqlMaxTimeout;
    }

    public Integer getMaxParallelTools() {
        return maxParallelTools;
    }

    public void setMaxParallelTools(Integer maxParallelTools) {
        this.maxParallelTools = maxParallelTools;
    }

    public Integer getSessionHistorySize() {
        return sessionHistorySize;
    }

    public void setSessionHistorySize(Integer sessionHistorySize) {
        this.sessionHistorySize = sessionHistorySize;
    }

    public String getReasoningProfile() {
        return reasoningProfile;
    }

    public void setReasoningProfile(String reasoningProfile) {
        this.reasoningProfile = reasoningProfile;
    }

    public String getFixedReasoningDepth() {
        return fixedReasoningDepth;
    }

    public void setFixedReasoningDepth(String fixedReasoningDepth) {
        this.fixedReasoningDepth = fixedReasoningDepth;
    }

    public String getReasoningCapabilityMode() {
        return reasoningCapabilityMode;
    }

    public void setReasoningCapabilityMode(String reasoningCapabilityMode) {
        this.reasoningCapabilityMode = reasoningCapabilityMode;
    }

    public Boolean getMemoryEnabled() {
        return memoryEnabled;
    }

    public void setMemoryEnabled(Boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    public Boolean getFastRouteEnabled() {
        return fastRouteEnabled;
    }

    public void setFastRouteEnabled(Boolean fastRouteEnabled) {
        this.fastRouteEnabled = fastRouteEnabled;
    }

    public String getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(String embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public String getRerankModel() {
        return rerankModel;
    }

    public void setRerankModel(String rerankModel) {
        this.rerankModel = rerankModel;
    }

    public String getTranslateModel() {
        return translateModel;
    }

    public void setTranslateModel(String translateModel) {
        this.translateModel = translateModel;
    }
}

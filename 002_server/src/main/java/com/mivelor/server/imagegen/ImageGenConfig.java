/*
 * Mutable bean for the single image and video generation settings: endpoint URL and key, model
 * names for generation and editing, default size, style, negative prompt, an enabled flag and two
 * timestamps.
 */
package com.mivelor.server.imagegen;

/**
 * 图像/视频生成配置（单例）。对应 image_gen_config 表；seed 只在请求内使用，不落库。
 */
public class ImageGenConfig {
    private Long id;
    private String apiUrl;
    private String apiKey;
    private String model;
    private String editModel;
    private String videoModel;
    private String videoEditModel;
    /**
     * Kept as a plain string; this class does not parse or check its format.
     */
    private String defaultSize;
    private String style;
    private String negativePrompt;
    /**
     * Boxed, so an unset seed stays null instead of becoming 0.
     */
    private Integer seed;
    /**
     * Primitive, so a new instance starts disabled.
     */
    private boolean enabled;
    /**
     * Boxed and null until set; nothing in this class fills the timestamps.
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
    public String getEditModel() { return editModel; }
    public void setEditModel(String editModel) { this.editModel = editModel; }
    public String getVideoModel() { return videoModel; }
    public void setVideoModel(String videoModel) { this.videoModel = videoModel; }
    public String getVideoEditModel() { return videoEditModel; }
    public void setVideoEditModel(String videoEditModel) { this.videoEditModel = videoEditModel; }
    public String getDefaultSize() { return defaultSize; }
    public void setDefaultSize(String defaultSize) { this.defaultSize = defaultSize; }
    public String getStyle() { return style; }
    public void setStyle(String style) { this.style = style; }
    public String getNegativePrompt() { return negativePrompt; }
    public void setNegativePrompt(String negativePrompt) { this.negativePrompt = negativePrompt; }
    public Integer getSeed() { return seed; }
    public void setSeed(Integer seed) { this.seed = seed; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }
}

/*
 * Holds the AI generation settings as a plain mutable bean: the endpoint URL and key, one model
 * name per generation slot, a preview playback rate, an on/off switch and the archive target
 * fields. AigcConfigRepository fills it from the table row with the highest id and writes it back.
 * It encrypts the key on the way in and decrypts it on the way out, so instances handed to callers
 * carry the plaintext key.
 */
package com.mivelor.server.aigc;

/**
 * AIGC 全局配置（单例）。对应 aigc_config 表。
 */
public class AigcConfig {
    /**
     * Null until the bean is saved or loaded; AigcConfigRepository.save sets it to the id of the
     * row it inserted or updated.
     */
    private Long id;
    private String apiUrl;
    private String apiKey;               // 存储时加密，读取时解密
    private String llmModel;             // 内部槽位 LLM（大纲/文案）
    private String t2iModel;             // 内部槽位 文生图
    private String editModel;            // 内部槽位 图像编辑
    private String i2vModel;             // 内部槽位 图生视频
    private String r2vModel;             // 内部槽位 参考生视频
    private String t2vModel;             // 内部槽位 文生视频
    private String visionModel;          // 内部槽位 结构化视觉
    private String ttsModel;               // 内部槽位 TTS（语音合成）
    /**
     * The 1.0 default applies only to beans built in code. One loaded from the table takes the
     * column value, and a SQL NULL there reads back as 0.0 through ResultSet.getDouble.
     */
    private double playbackRate = 1.0;   // 视频预览播放速度倍率
    private String musicModel;           // 内部槽位 文生配乐
    /**
     * Both enabled and archiveEnabled are stored as integer columns: true is written as 1, and on
     * load any nonzero value reads as true.
     */
    private boolean enabled;
    private boolean archiveEnabled;
    /**
     * The three archive fields are stored and loaded verbatim, with no checks tied to
     * archiveEnabled.
     */
    private String archiveConnId;
    private String archiveProject;
    private String archiveTable;
    /**
     * Both timestamps are Unix seconds set by SQLite on save, and values set on the bean are never
     * written. createdAt stays fixed once the row exists.
     */
    private Long createdAt;
    private Long updatedAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getLlmModel() { return llmModel; }
    public void setLlmModel(String llmModel) { this.llmModel = llmModel; }
    public String getT2iModel() { return t2iModel; }
    public void setT2iModel(String t2iModel) { this.t2iModel = t2iModel; }
    public String getEditModel() { return editModel; }
    public void setEditModel(String editModel) { this.editModel = editModel; }
    public String getI2vModel() { return i2vModel; }
    public void setI2vModel(String i2vModel) { this.i2vModel = i2vModel; }
    public String getR2vModel() { return r2vModel; }
    public void setR2vModel(String r2vModel) { this.r2vModel = r2vModel; }
    public String getT2vModel() { return t2vModel; }
    public void setT2vModel(String t2vModel) { this.t2vModel = t2vModel; }
    public String getVisionModel() { return visionModel; }
    public void setVisionModel(String visionModel) { this.visionModel = visionModel; }
    public String getTtsModel() { return ttsModel; }
    public void setTtsModel(String ttsModel) { this.ttsModel = ttsModel; }
    public double getPlaybackRate() { return playbackRate; }
    public void setPlaybackRate(double playbackRate) { this.playbackRate = playbackRate; }
    public String getMusicModel() { return musicModel; }
    public void setMusicModel(String musicModel) { this.musicModel = musicModel; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isArchiveEnabled() { return archiveEnabled; }
    public void setArchiveEnabled(boolean archiveEnabled) { this.archiveEnabled = archiveEnabled; }
    public String getArchiveConnId() { return archiveConnId; }
    public void setArchiveConnId(String archiveConnId) { this.archiveConnId = archiveConnId; }
    public String getArchiveProject() { return archiveProject; }
    public void setArchiveProject(String archiveProject) { this.archiveProject = archiveProject; }
    public String getArchiveTable() { return archiveTable; }
    public void setArchiveTable(String archiveTable) { this.archiveTable = archiveTable; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }
}

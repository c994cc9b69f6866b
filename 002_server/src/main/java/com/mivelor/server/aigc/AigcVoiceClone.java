package com.mivelor.server.aigc;

/**
 * 复刻音色记录。对应 aigc_voice_clones 表；createdAt / lastUsedAt 为秒级时间戳。
 */
public class AigcVoiceClone {
    /**
     * All fields are boxed types, so unset values stay null rather than 0.
     */
    private Long id;
    private String voiceId;
    private String name;
    private String targetModel;
    private String originalAudioPath;
    private Double duration;
    /**
     * Status is free text; this class does not restrict its values.
     */
    private String status;
    private Long createdAt;
    private Long lastUsedAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getVoiceId() { return voiceId; }
    public void setVoiceId(String voiceId) { this.voiceId = voiceId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTargetModel() { return targetModel; }
    public void setTargetModel(String targetModel) { this.targetModel = targetModel; }
    public String getOriginalAudioPath() { return originalAudioPath; }
    public void setOriginalAudioPath(String originalAudioPath) { this.originalAudioPath = originalAudioPath; }
    public Double getDuration() { return duration; }
    public void setDuration(Double duration) { this.duration = duration; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getLastUsedAt() { return lastUsedAt; }
    public void setLastUsedAt(Long lastUsedAt) { this.lastUsedAt = lastUsedAt; }
}

/*
 * Mutable settings holder for a realtime agent, with a factory for default values and plain
 * getters and setters for everything else. Only the caption mode getter computes anything: it
 * derives a value when none is stored. Fields that defaults() leaves unset, namely id, the two
 * timestamps and the two daily token counters, stay null or 0.
 */
package com.mivelor.server.realtime;

import java.util.Set;

/** 实时 Agent 配置。 */
public class RealtimeAgentConfig {

    /**
     * Set.of gives an immutable set of the four caption mode names; setCaptionMode does not check
     * a value against it.
     */
    public static final Set<String> CAPTION_MODES = Set.of("off", "floating", "statusbar", "cinematic");
    /**
     * Used both by defaults() and as the derived caption mode when none is stored and transcripts
     * are on.
     */
    public static final String DEFAULT_CAPTION_MODE = "cinematic";

    private Long id;
    private boolean enabled;
    private String model;
    private String voice;
    private String vadMode;
    private int silenceDurationMs;
    private boolean interruptEnabled;
    private boolean transcriptEnabled;
    private String captionMode;
    private String outputMode;
    private String customInstructions;
    private String language;
    private boolean glEffects;
    private String orbStyle;
    private boolean proactiveBroadcast;
    private boolean enableSearch;
    private int idleSleepSec;
    private int dailyTokenCapK;
    private int historyLimit;
    /**
     * Boxed, so they can be null, as they are after defaults().
     */
    private Long createdAt;
    private Long updatedAt;
    /**
     * Left at 0 by both the no-argument constructor and defaults().
     */
    private long dailyTokensUsed;
    private long dailyTokensDay;

    /**
     * Returns a new instance on each call, so callers can change it freely; the values are
     * literals, e.g. silenceDurationMs 500 and idleSleepSec 180.
     */
    public static RealtimeAgentConfig defaults() {
        RealtimeAgentConfig c = new RealtimeAgentConfig();
        c.enabled = true;
        c.model = "qwen3.8-omni-flash-realtime";
        c.voice = "Tina";
        c.vadMode = "semantic_vad";
        c.silenceDurationMs = 500;
        c.interruptEnabled = true;
        c.transcriptEnabled = true;
        c.captionMode = DEFAULT_CAPTION_MODE;
        c.outputMode = "text_audio";
        // Explicitly null, which getCustomInstructions returns unchanged.
        c.customInstructions = null;
        c.language = "auto";
        c.glEffects = false;
        c.orbStyle = "wave";
        c.proactiveBroadcast = true;
        c.enableSearch = false;
        c.idleSleepSec = 180;
        c.dailyTokenCapK = 2000;
        c.historyLimit = 500;
        return c;
    }

    /**
     * Id and timestamps have no defaults and are set only through these setters.
     */
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getVoice() { return voice; }
    public void setVoice(String voice) { this.voice = voice; }
    public String getVadMode() { return vadMode; }
    public void setVadMode(String vadMode) { this.vadMode = vadMode; }
    public int getSilenceDurationMs() { return silenceDurationMs; }
    public void setSilenceDurationMs(int silenceDurationMs) { this.silenceDurationMs = silenceDurationMs; }
    public boolean isInterruptEnabled() { return interruptEnabled; }
    public void setInterruptEnabled(boolean interruptEnabled) { this.interruptEnabled = interruptEnabled; }
    public boolean isTranscriptEnabled() { return transcriptEnabled; }
    public void setTranscriptEnabled(boolean transcriptEnabled) { this.transcriptEnabled = transcriptEnabled; }
    /**
     * A stored value is returned as is; when it is null, transcriptEnabled picks the fallback. A
     * config from the plain constructor has transcriptEnabled false and so reports "off". Setting
     * captionMode to null on a defaults() instance reports "cinematic".
     */
    public String getCaptionMode() { return captionMode != null ? captionMode : (transcriptEnabled ? DEFAULT_CAPTION_MODE : "off"); }
    public void setCaptionMode(String captionMode) { this.captionMode = captionMode; }
    public String getOutputMode() { return outputMode; }
    public void setOutputMode(String outputMode) { this.outputMode = outputMode; }
    public String getCustomInstructions() { return customInstructions; }
    public String getLanguage() { return language; }
    public boolean isGlEffects() { return glEffects; }
    public String getOrbStyle() { return orbStyle; }
    public void setOrbStyle(String orbStyle) { this.orbStyle = orbStyle; }
    public void setGlEffects(boolean glEffects) { this.glEffects = glEffects; }
    public void setLanguage(String language) { this.language = language; }
    public void setCustomInstructions(String customInstructions) { this.customInstructions = customInstructions; }
    public boolean isProactiveBroadcast() { return proactiveBroadcast; }
    public void setProactiveBroadcast(boolean proactiveBroadcast) { this.proactiveBroadcast = proactiveBroadcast; }
    public boolean isEnableSearch() { return enableSearch; }
    public void setEnableSearch(boolean enableSearch) { this.enableSearch = enableSearch; }
    public int getIdleSleepSec() { return idleSleepSec; }
    public void setIdleSleepSec(int idleSleepSec) { this.idleSleepSec = idleSleepSec; }
    public int getDailyTokenCapK() { return dailyTokenCapK; }
    public void setDailyTokenCapK(int dailyTokenCapK) { this.dailyTokenCapK = dailyTokenCapK; }
    public int getHistoryLimit() { return historyLimit; }
    public void setHistoryLimit(int historyLimit) { this.historyLimit = historyLimit; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }
    /**
     * These counters are only stored here; nothing in this class increments or resets them.
     */
    public long getDailyTokensUsed() { return dailyTokensUsed; }
    public void setDailyTokensUsed(long dailyTokensUsed) { this.dailyTokensUsed = dailyTokensUsed; }
    public long getDailyTokensDay() { return dailyTokensDay; }
    public void setDailyTokensDay(long dailyTokensDay) { this.dailyTokensDay = dailyTokensDay; }
}

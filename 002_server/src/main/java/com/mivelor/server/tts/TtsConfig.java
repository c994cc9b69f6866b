/*
 * Holds the settings one speech-synthesis call needs: endpoint, key, model, voice, an optional
 * instruction, an on/off switch and a playback rate, as plain mutable getters and setters with no
 * checks.
 */
package com.mivelor.server.tts;

/**
 * 语音合成配置，字段对应 tts_config 表；AIGC 侧按调用临时填充。
 */
public class TtsConfig {
    private String apiUrl;
    private String apiKey;
    private String model;
    private String voice;
    private String instruction;
    private boolean enabled;
    /**
     * Starts at 1.0 so an unset rate reads as normal speed; every other field starts as null or
     * false.
     */
    private double playbackRate = 1.0;

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getVoice() { return voice; }
    public void setVoice(String voice) { this.voice = voice; }
    public String getInstruction() { return instruction; }
    public void setInstruction(String instruction) { this.instruction = instruction; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public double getPlaybackRate() { return playbackRate; }
    public void setPlaybackRate(double playbackRate) { this.playbackRate = playbackRate; }
}

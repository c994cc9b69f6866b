package com.mivelor.server.dto;

/** The logview link of an instance and its status. */
public class LogviewInfoDTO {

    /**
     * Both fields may be null. status is a free string, not an enum.
     */
    private String logviewUrl;
    private String status;

    public String getLogviewUrl() {
        return logviewUrl;
    }

    public void setLogviewUrl(String logviewUrl) {
        this.logviewUrl = logviewUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

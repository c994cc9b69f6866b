/*
 * Tracks one tool call: a name and call id, its parameters, and an outcome set by markSuccess or
 * markFailed. success is a Boolean with three states: null while pending, TRUE after markSuccess
 * and FALSE after markFailed.
 */
package com.mivelor.server.dto;

import java.util.Map;

/** A tool call made during an agent conversation; success stays null while the call is pending. */
public class ToolCallRecord {

    private String name;
    private String toolCallId;
    private Map<String, Object> parameters;
    private Boolean success;
    private Object result;
    private String error;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToolCallId() {
        return toolCallId;
    }

    public void setToolCallId(String toolCallId) {
        this.toolCallId = toolCallId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Sets success and stores the result, and clears any earlier error so a retried call that now
     * succeeds shows no stale message.
     */
    public void markSuccess(Object result) {
        this.success = Boolean.TRUE;
        this.result = result;
        this.error = null;
    }

    /**
     * Sets the failure and the error but leaves result as it was, so a record that succeeded
     * before keeps its old result beside the new error.
     */
    public void markFailed(String error) {
        this.success = Boolean.FALSE;
        this.error = error;
    }
}

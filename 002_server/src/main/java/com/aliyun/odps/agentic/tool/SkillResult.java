package com.aliyun.odps.agentic.tool;

import java.util.LinkedHashMap;
import java.util.Map;

/** The result of a skill: success or failure, a message, data and an optional output file. */
public class SkillResult {

    private boolean success;
    private String message;
    private String error;
    private Object data;
    private String outputPath;

    public static SkillResult success() {
        return success(null);
    }

    public static SkillResult success(String message) {
        return success(message, null);
    }

    public static SkillResult success(String message, Object data) {
        return success(message, data, null);
    }

    public static SkillResult success(String message, Object data, String outputPath) {
        SkillResult r = new SkillResult();
        r.success = true;
        r.message = message;
        r.data = data;
        r.outputPath = outputPath;
        return r;
    }

    /**
     * A failure carries no message and no data unless they are set afterwards.
     */
    public static SkillResult failure(String error) {
        SkillResult r = new SkillResult();
        r.success = false;
        r.error = error;
        return r;
    }

    /**
     * The result as the registry hands it on: the entries of a map payload, then {@code success},
     * {@code message}, {@code error} and {@code outputPath}; any other payload goes under {@code data}.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (data instanceof Map<?, ?> m) {
            // Keys of a map payload are turned into text, so a key 1 becomes "1".
            m.forEach((k, v) -> map.put(String.valueOf(k), v));
        } else if (data != null) {
            map.put("data", data);
        }
        // Set after the payload entries, so a payload can never override success.
        map.put("success", success);
        // putIfAbsent: a message in the payload wins over this result's message.
        if (message != null) map.putIfAbsent("message", message);
        // The result's own error wins, then the payload's error, else "failed".
        if (!success) map.put("error", error != null ? error : map.getOrDefault("error", "failed"));
        // Overwrites any outputPath entry of the payload.
        if (outputPath != null) map.put("outputPath", outputPath);
        return map;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public String getOutputPath() { return outputPath; }
    public void setOutputPath(String outputPath) { this.outputPath = outputPath; }
}

/*
 * Collects the result of one agent tool call and turns it into an ordered map through toMap. The
 * success and failure factories set the outcome and copy the raw map; everything else is set
 * through setters afterwards. The collection setters copy their input and replace null with an
 * empty container, while the getters return the live internal collections. toMap writes keys in a
 * fixed order, skips null or empty parts, and puts some values under two keys.
 */
package com.mivelor.server.agent.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgentToolResponseV2 {

    private boolean success;
    private String summary;
    private AgentDisplay display;
    /**
     * Starts empty and is replaced by a copy in setRaw. Entries added through getRaw() still reach
     * toMap, because the getter returns this live map.
     */
    private Map<String, Object> raw = new LinkedHashMap<>();

    private String error;
    private String errorCode;
    private String errorType;
    private String errorSubtype;
    /**
     * Both flags are always written by toMap, even when false, unlike the nullable error fields.
     */
    private boolean needsSqlFix;
    private boolean needsRetry;

    private List<ToolDiagnostic> diagnostics = new ArrayList<>();
    private List<ToolRemediation> remediation = new ArrayList<>();
    private Map<String, Object> retryPolicy = new LinkedHashMap<>();
    private Map<String, Object> cost = new LinkedHashMap<>();
    private QueryAssessment assessment;

    public static AgentToolResponseV2 success(String summary, Map<String, Object> raw) {
        AgentToolResponseV2 response = new AgentToolResponseV2();
        response.setSuccess(true);
        response.setSummary(summary);
        response.setRaw(raw);
        return response;
    }

    /**
     * The failure factory sets only error and raw. errorCode, errorType and the retry flags must
     * be set separately if needed.
     */
    public static AgentToolResponseV2 failure(String error, Map<String, Object> raw) {
        AgentToolResponseV2 response = new AgentToolResponseV2();
        response.setSuccess(false);
        response.setError(error);
        response.setRaw(raw);
        return response;
    }

    /**
     * Writes keys in this order: success, summary, display, raw, error fields, flags, lists,
     * policy, cost, assessment. Later put calls override raw keys with the same name, while
     * putIfAbsent calls keep them.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", success);
        if (summary != null) map.put("summary", summary);
        if (display != null) {
            Map<String, Object> displayMap = new LinkedHashMap<>();
            displayMap.put("type", display.getType());
            if (display.getTitle() != null) displayMap.put("title", display.getTitle());
            if (display.getPayload() != null) displayMap.put("payload", display.getPayload());
            if (display.getActions() != null) displayMap.put("actions", display.getActions());
            map.put("display", displayMap);
        }
        if (raw != null && !raw.isEmpty()) {
            // 同时保留 rawResult 包裹态和平铺态（平铺不覆盖已有键）。
            map.put("rawResult", new LinkedHashMap<>(raw));
            // Raw entries appear once nested under "rawResult" and again at top level, without
            // replacing keys already written. For example, raw {"rows":5,"success":false} with
            // success=true gives top-level success=true and rows=5, while rawResult keeps both
            // original values.
            raw.forEach(map::putIfAbsent);
        }
        if (error != null) {
            map.put("error", error);
            // 同时以 errorMessage 别名输出错误信息。
            map.putIfAbsent("errorMessage", error);
        }
        if (errorCode != null) map.put("errorCode", errorCode);
        if (errorType != null) map.put("errorType", errorType);
        if (errorSubtype != null) map.put("errorSubtype", errorSubtype);
        // These plain put calls replace any raw key named needsSqlFix or needsRetry that was
        // copied in earlier.
        map.put("needsSqlFix", needsSqlFix);
        map.put("needsRetry", needsRetry);
        if (diagnostics != null && !diagnostics.isEmpty()) {
            // Each diagnostic is converted through its own toMap. Stream.toList gives an
            // unmodifiable list.
            map.put("diagnostics", diagnostics.stream().map(ToolDiagnostic::toMap).toList());
        }
        if (remediation != null && !remediation.isEmpty()) {
            map.put("remediation", remediation.stream().map(ToolRemediation::toMap).toList());
        }
        if (retryPolicy != null && !retryPolicy.isEmpty()) map.put("retryPolicy", new LinkedHashMap<>(retryPolicy));
        if (cost != null && !cost.isEmpty()) {
            // 双键别名：同时输出 cost 与 cost_breakdown。
            map.put("cost", new LinkedHashMap<>(cost));
            // Two separate copies are made, so changing the map under one key does not affect the
            // other.
            map.put("cost_breakdown", new LinkedHashMap<>(cost));
        }
        if (assessment != null) map.put("assessment", assessment.toMap());
        return map;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public AgentDisplay getDisplay() {
        return display;
    }

    public void setDisplay(AgentDisplay display) {
        this.display = display;
    }

    public Map<String, Object> getRaw() {
        return raw;
    }

    public void setRaw(Map<String, Object> raw) {
        // The incoming map is copied and null becomes an empty map, so the caller's later changes
        // do not reach this object.
        this.raw = raw != null ? new LinkedHashMap<>(raw) : new LinkedHashMap<>();
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorSubtype() {
        return errorSubtype;
    }

    public void setErrorSubtype(String errorSubtype) {
        this.errorSubtype = errorSubtype;
    }

    public boolean isNeedsSqlFix() {
        return needsSqlFix;
    }

    public void setNeedsSqlFix(boolean needsSqlFix) {
        this.needsSqlFix = needsSqlFix;
    }

    public boolean isNeedsRetry() {
        return needsRetry;
    }

    public void setNeedsRetry(boolean needsRetry) {
        this.needsRetry = needsRetry;
    }

    public List<ToolDiagnostic> getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(List<ToolDiagnostic> diagnostics) {
        this.diagnostics = diagnostics != null ? new ArrayList<>(diagnostics) : new ArrayList<>();
    }

    public List<ToolRemediation> getRemediation() {
        return remediation;
    }

    public void setRemediation(List<ToolRemediation> remediation) {
        this.remediation = remediation != null ? new ArrayList<>(remediation) : new ArrayList<>();
    }

    public Map<String, Object> getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(Map<String, Object> retryPolicy) {
        this.retryPolicy = retryPolicy != null ? new LinkedHashMap<>(retryPolicy) : new LinkedHashMap<>();
    }

    public Map<String, Object> getCost() {
        return cost;
    }

    public void setCost(Map<String, Object> cost) {
        this.cost = cost != null ? new LinkedHashMap<>(cost) : new LinkedHashMap<>();
    }

    public QueryAssessment getAssessment() {
        return assessment;
    }

    public void setAssessment(QueryAssessment assessment) {
        this.assessment = assessment;
    }
}

/*
 * Plain mutable holder for what error detection found: whether there was an error, its ErrorType
 * and subtype, codes, severity, source, raw message and suggestion, and flags asking for a retry
 * or a SQL fix. Callers fill it through setters; it carries no logic of its own.
 */
package com.mivelor.server.agent.core;

/**
 * What an error detector found in a failure: its type, codes, message and the advice for the agent.
 */
public class ErrorDetectionResult {

    private boolean hasError;
    private ErrorType errorType;
    private String errorSubtype;
    private String errorCode;
    private String fullErrorCode;
    private String moduleCode;
    /**
     * No range is enforced here; 0 when never set.
     */
    private int severity;
    private String errorSource;
    private String rawMessage;
    private String suggestion;
    private boolean needsRetry;
    private boolean needsSqlFix;

    /**
     * A fresh instance with Java defaults: hasError, needsRetry and needsSqlFix false, severity 0,
     * and every reference field, errorType included, null.
     */
    public static ErrorDetectionResult noError() {
        return new ErrorDetectionResult();
    }

    public boolean isHasError() { return hasError; }
    public void setHasError(boolean hasError) { this.hasError = hasError; }
    public ErrorType getErrorType() { return errorType; }
    public void setErrorType(ErrorType errorType) { this.errorType = errorType; }
    public String getErrorSubtype() { return errorSubtype; }
    public void setErrorSubtype(String errorSubtype) { this.errorSubtype = errorSubtype; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getFullErrorCode() { return fullErrorCode; }
    public void setFullErrorCode(String fullErrorCode) { this.fullErrorCode = fullErrorCode; }
    public String getModuleCode() { return moduleCode; }
    public void setModuleCode(String moduleCode) { this.moduleCode = moduleCode; }
    public int getSeverity() { return severity; }
    public void setSeverity(int severity) { this.severity = severity; }
    public String getErrorSource() { return errorSource; }
    public void setErrorSource(String errorSource) { this.errorSource = errorSource; }
    public String getRawMessage() { return rawMessage; }
    public void setRawMessage(String rawMessage) { this.rawMessage = rawMessage; }
    public String getSuggestion() { return suggestion; }
    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    public boolean isNeedsRetry() { return needsRetry; }
    public void setNeedsRetry(boolean needsRetry) { this.needsRetry = needsRetry; }
    public boolean isNeedsSqlFix() { return needsSqlFix; }
    public void setNeedsSqlFix(boolean needsSqlFix) { this.needsSqlFix = needsSqlFix; }
}

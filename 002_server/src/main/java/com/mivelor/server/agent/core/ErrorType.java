package com.mivelor.server.agent.core;

/**
 * Kind of a failed SQL run, as reported to the agent (errorType).
 */
public enum ErrorType {
    SQL_ERROR, PERMISSION_ERROR, RESOURCE_ERROR, TRANSIENT_ERROR, SYSTEM_ERROR, UNKNOWN;

    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the reported code.
        return name();
    }
}

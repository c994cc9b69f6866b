/*
 * Unchecked exception for a failed MaxCompute call that keeps the ODPS error code and request ID
 * next to the message. The ODPS services set the code to UNKNOWN or IO_ERROR, with a null request
 * ID, when no OdpsException is among the causes.
 */
package com.mivelor.server.udf.register.exception;

/**
 * MC 调用失败，携带 ODPS errorCode 与 requestId。
 */
public class RegisterOdpsException extends RuntimeException {
    private final String odpsErrorCode;
    private final String requestId;

    public RegisterOdpsException(String odpsErrorCode, String requestId, String message) {
        super(message);
        this.odpsErrorCode = odpsErrorCode;
        this.requestId = requestId;
    }

    public RegisterOdpsException(String odpsErrorCode, String requestId, String message, Throwable cause) {
        super(message, cause);
        this.odpsErrorCode = odpsErrorCode;
        this.requestId = requestId;
    }

    public String odpsErrorCode() { return odpsErrorCode; }
    public String requestId() { return requestId; }
}

/*
 * Unchecked error for a failed upstream call that keeps the HTTP status beside the message; status
 * 0 marks a local failure.
 */
package com.mivelor.server.citywalk;

/** HappyOyster 调用失败；httpStatus 为上游 HTTP 码，0 表示本地配置或参数错误。 */
public class HappyOysterException extends RuntimeException {

    private final int httpStatus;

    public HappyOysterException(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}

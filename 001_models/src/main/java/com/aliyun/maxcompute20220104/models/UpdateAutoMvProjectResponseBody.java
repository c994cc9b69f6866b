/*
 * Holds the reply to an AutoMv project update: a data string plus an error code, an error message,
 * an HTTP code and a request id. It uses the same five keys as
 * UpdateComputePayAsYouGoQuotaResponseBody, with data as a plain String rather than a nested
 * object. build fills it from a response map with TeaModel.build, and each setter returns the
 * object for chaining.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UpdateAutoMvProjectResponseBody extends TeaModel {
    /**
     * A plain String, so any structure inside it is left for the caller to interpret.
     */
    @NameInMap("data")
    public String data;

    @NameInMap("errorCode")
    public String errorCode;

    @NameInMap("errorMsg")
    public String errorMsg;

    /**
     * An Integer rather than an int, so a missing code stays null and must be checked before
     * unboxing.
     */
    @NameInMap("httpCode")
    public Integer httpCode;

    @NameInMap("requestId")
    public String requestId;

    /**
     * Creates an empty instance and lets TeaModel.build fill it. It is declared to throw
     * Exception, so a failed conversion reaches the caller.
     */
    public static UpdateAutoMvProjectResponseBody build(java.util.Map<String, ?> map) throws Exception {
        UpdateAutoMvProjectResponseBody self = new UpdateAutoMvProjectResponseBody();
        return TeaModel.build(map, self);
    }

    public UpdateAutoMvProjectResponseBody setData(String data) {
        this.data = data;
        return this;
    }
    public String getData() {
        return this.data;
    }

    public UpdateAutoMvProjectResponseBody setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
    public String getErrorCode() {
        return this.errorCode;
    }

    public UpdateAutoMvProjectResponseBody setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }
    public String getErrorMsg() {
        return this.errorMsg;
    }

    public UpdateAutoMvProjectResponseBody setHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
        return this;
    }
    public Integer getHttpCode() {
        return this.httpCode;
    }

    public UpdateAutoMvProjectResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

}

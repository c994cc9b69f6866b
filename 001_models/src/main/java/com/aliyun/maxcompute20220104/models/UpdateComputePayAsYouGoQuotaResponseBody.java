/*
 * Holds the reply to a pay-as-you-go quota update: a data string plus an error code, an error
 * message, an HTTP code and a request id. It uses the same keys as
 * UpdateAutoMvProjectResponseBody. build turns a response map into this object through
 * TeaModel.build, and the setters return the object for chaining. No field is checked or derived,
 * and each getter returns the stored value.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UpdateComputePayAsYouGoQuotaResponseBody extends TeaModel {
    /**
     * data is a plain String here, not a nested model, so any structure in it must be parsed by
     * the caller.
     */
    @NameInMap("data")
    public String data;

    @NameInMap("errorCode")
    public String errorCode;

    @NameInMap("errorMsg")
    public String errorMsg;

    /**
     * A boxed Integer, so an unset code is null, and unboxing it throws NullPointerException.
     */
    @NameInMap("httpCode")
    public Integer httpCode;

    @NameInMap("requestId")
    public String requestId;

    /**
     * Declared to throw Exception, so callers must catch or pass on a failed conversion of the
     * map.
     */
    public static UpdateComputePayAsYouGoQuotaResponseBody build(java.util.Map<String, ?> map) throws Exception {
        UpdateComputePayAsYouGoQuotaResponseBody self = new UpdateComputePayAsYouGoQuotaResponseBody();
        return TeaModel.build(map, self);
    }

    public UpdateComputePayAsYouGoQuotaResponseBody setData(String data) {
        this.data = data;
        return this;
    }
    public String getData() {
        return this.data;
    }

    public UpdateComputePayAsYouGoQuotaResponseBody setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
    public String getErrorCode() {
        return this.errorCode;
    }

    public UpdateComputePayAsYouGoQuotaResponseBody setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }
    public String getErrorMsg() {
        return this.errorMsg;
    }

    public UpdateComputePayAsYouGoQuotaResponseBody setHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
        return this;
    }
    public Integer getHttpCode() {
        return this.httpCode;
    }

    public UpdateComputePayAsYouGoQuotaResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

}

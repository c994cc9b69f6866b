/*
 * Holds the ListMaxAgentQuotaUsage answer once the client's TeaModel.toModel has filled it from a
 * map keyed by the NameInMap names headers, statusCode and body. build fills a new instance the
 * same way from any such map, and each setter returns the instance so calls can be chained.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

/**
 * The whole HTTP answer: response headers, status code and the parsed JSON body.
 */
public class ListMaxAgentQuotaUsageResponse extends TeaModel {
    @NameInMap("headers")
    public java.util.Map<String, String> headers;

    @NameInMap("statusCode")
    public Integer statusCode;

    /**
     * Only the body carries a required Validation rule; headers and status code may stay null.
     */
    @NameInMap("body")
    @Validation(required = true)
    public ListMaxAgentQuotaUsageResponseBody body;

    public static ListMaxAgentQuotaUsageResponse build(java.util.Map<String, ?> map) throws Exception {
        ListMaxAgentQuotaUsageResponse self = new ListMaxAgentQuotaUsageResponse();
        return TeaModel.build(map, self);
    }

    public ListMaxAgentQuotaUsageResponse setHeaders(java.util.Map<String, String> headers) {
        this.headers = headers;
        return this;
    }
    public java.util.Map<String, String> getHeaders() {
        return this.headers;
    }

    public ListMaxAgentQuotaUsageResponse setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
        return this;
    }
    public Integer getStatusCode() {
        return this.statusCode;
    }

    public ListMaxAgentQuotaUsageResponse setBody(ListMaxAgentQuotaUsageResponseBody body) {
        this.body = body;
        return this;
    }
    public ListMaxAgentQuotaUsageResponseBody getBody() {
        return this.body;
    }

}

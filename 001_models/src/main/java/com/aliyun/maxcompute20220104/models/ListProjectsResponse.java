/*
 * Holds the ListProjects answer once the client's TeaModel.toModel has filled it from a map keyed
 * headers, statusCode and body; build does the same for any such map, and the setters return the
 * instance for chaining.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;
import com.aliyun.tea.Validation;

/**
 * The whole HTTP answer: response headers, status code and the parsed JSON body.
 */
public class ListProjectsResponse extends TeaModel {
    @NameInMap("headers")
    public java.util.Map<String, String> headers;

    @NameInMap("statusCode")
    public Integer statusCode;

    /**
     * Only the body is marked required for validation; headers and status code may stay null.
     */
    @NameInMap("body")
    @Validation(required = true)
    public ListProjectsResponseBody body;

    /**
     * Fills a new response from a map with the same three keys.
     */
    public static ListProjectsResponse build(java.util.Map<String, ?> map) throws Exception {
        ListProjectsResponse self = new ListProjectsResponse();
        return TeaModel.build(map, self);
    }

    public ListProjectsResponse setHeaders(java.util.Map<String, String> headers) {
        this.headers = headers;
        return this;
    }
    public java.util.Map<String, String> getHeaders() {
        return this.headers;
    }

    public ListProjectsResponse setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
        return this;
    }
    public Integer getStatusCode() {
        return this.statusCode;
    }

    public ListProjectsResponse setBody(ListProjectsResponseBody body) {
        this.body = body;
        return this;
    }
    public ListProjectsResponseBody getBody() {
        return this.body;
    }

}

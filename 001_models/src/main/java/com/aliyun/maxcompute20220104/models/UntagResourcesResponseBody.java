/*
 * Holds the reply to an untag request, a request id and a data string; build fills it from a
 * response map through TeaModel.build, and the setters chain.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UntagResourcesResponseBody extends TeaModel {
    /**
     * The key RequestId is capitalised while data is lower case, as written in the annotations.
     * Renaming a Java field leaves its key unchanged.
     */
    @NameInMap("RequestId")
    public String requestId;

    @NameInMap("data")
    public String data;

    public static UntagResourcesResponseBody build(java.util.Map<String, ?> map) throws Exception {
        UntagResourcesResponseBody self = new UntagResourcesResponseBody();
        return TeaModel.build(map, self);
    }

    public UntagResourcesResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

    public UntagResourcesResponseBody setData(String data) {
        this.data = data;
        return this;
    }
    public String getData() {
        return this.data;
    }

}

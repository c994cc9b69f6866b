package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

/**
 * Query of ListProjects. Both keys go on the query string in lowerCamel case; marker is the paging
 * token of the page before and is left out on the first call.
 */
public class ListProjectsRequest extends TeaModel {
    /**
     * Sent under the query key marker only when non-null. Leave it null for the first page.
     */
    @NameInMap("marker")
    public String marker;

    /**
     * Sent under the query key region only when non-null.
     */
    @NameInMap("region")
    public String region;

    public static ListProjectsRequest build(java.util.Map<String, ?> map) throws Exception {
        ListProjectsRequest self = new ListProjectsRequest();
        return TeaModel.build(map, self);
    }

    public ListProjectsRequest setMarker(String marker) {
        this.marker = marker;
        return this;
    }
    public String getMarker() {
        return this.marker;
    }

    public ListProjectsRequest setRegion(String region) {
        this.region = region;
        return this;
    }
    public String getRegion() {
        return this.region;
    }

}

/*
 * Maps one ListProjects answer body onto a request id and a single data object. That object holds
 * the paging tokens and a list of project entries, each carrying only a name. Each of the three
 * classes has a build that fills a fresh instance from a map through TeaModel.build, and setters
 * that return the instance for chaining. Values are held as mapped, with no checks.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

/**
 * Response model of ListProjects: one page of projects under data, with the token of the next page
 * as nextToken or marker (absent on the last page).
 */
public class ListProjectsResponseBody extends TeaModel {
    /**
     * A single object rather than a list: the projects themselves sit one level down, under
     * data.projects.
     */
    @NameInMap("data")
    public ListProjectsResponseBody.ListProjectsResponseBodyData data;

    @NameInMap("requestId")
    public String requestId;

    public static ListProjectsResponseBody build(java.util.Map<String, ?> map) throws Exception {
        ListProjectsResponseBody self = new ListProjectsResponseBody();
        return TeaModel.build(map, self);
    }

    public ListProjectsResponseBody setData(ListProjectsResponseBody.ListProjectsResponseBodyData data) {
        this.data = data;
        return this;
    }
    public ListProjectsResponseBody.ListProjectsResponseBodyData getData() {
        return this.data;
    }

    public ListProjectsResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * One project entry; the name is the only field this class declares.
     */
    public static class ListProjectsResponseBodyDataProjects extends TeaModel {
        @NameInMap("name")
        public String name;

        public static ListProjectsResponseBody.ListProjectsResponseBodyDataProjects build(java.util.Map<String, ?> map) throws Exception {
            ListProjectsResponseBody.ListProjectsResponseBodyDataProjects self = new ListProjectsResponseBody.ListProjectsResponseBodyDataProjects();
            return TeaModel.build(map, self);
        }

        public ListProjectsResponseBody.ListProjectsResponseBodyDataProjects setName(String name) {
            this.name = name;
            return this;
        }
        public String getName() {
            return this.name;
        }

    }

    public static class ListProjectsResponseBodyData extends TeaModel {
        /**
         * Both tokens are kept as sent and nothing here chooses between them; the client sends
         * ListProjectsRequest.marker as the marker query key of the next call.
         */
        @NameInMap("marker")
        public String marker;

        @NameInMap("nextToken")
        public String nextToken;

        /**
         * Kept in the order of the answer, with no sorting or deduplication.
         */
        @NameInMap("projects")
        public java.util.List<ListProjectsResponseBody.ListProjectsResponseBodyDataProjects> projects;

        /**
         * Builds the data object from the map found under the body's data key.
         */
        public static ListProjectsResponseBody.ListProjectsResponseBodyData build(java.util.Map<String, ?> map) throws Exception {
            ListProjectsResponseBody.ListProjectsResponseBodyData self = new ListProjectsResponseBody.ListProjectsResponseBodyData();
            return TeaModel.build(map, self);
        }

        public ListProjectsResponseBody.ListProjectsResponseBodyData setMarker(String marker) {
            this.marker = marker;
            return this;
        }
        public String getMarker() {
            return this.marker;
        }

        public ListProjectsResponseBody.ListProjectsResponseBodyData setNextToken(String nextToken) {
            this.nextToken = nextToken;
            return this;
        }
        public String getNextToken() {
            return this.nextToken;
        }

        public ListProjectsResponseBody.ListProjectsResponseBodyData setProjects(java.util.List<ListProjectsResponseBody.ListProjectsResponseBodyDataProjects> projects) {
            this.projects = projects;
            return this;
        }
        public java.util.List<ListProjectsResponseBody.ListProjectsResponseBodyDataProjects> getProjects() {
            return this.projects;
        }

    }

}

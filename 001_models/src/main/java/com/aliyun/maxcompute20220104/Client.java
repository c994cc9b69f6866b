/*
 * Sends the two GET operations of the MaxCompute 2022-01-04 API and turns each JSON answer into a
 * typed response. Both public methods put the caller's headers into an OpenApiRequest, plus the
 * optional query keys for ListProjects. They take the fixed call description from params, pass
 * both to the inherited callApi, and map the returned map onto a new response model with
 * TeaModel.toModel. The constructor lets the base client set itself up from the Config before
 * checkConfig inspects it.
 */
package com.aliyun.maxcompute20220104;

import com.aliyun.maxcompute20220104.models.ListMaxAgentQuotaUsageResponse;
import com.aliyun.maxcompute20220104.models.ListProjectsRequest;
import com.aliyun.maxcompute20220104.models.ListProjectsResponse;
import com.aliyun.tea.TeaModel;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teaopenapi.models.OpenApiRequest;
import com.aliyun.teaopenapi.models.Params;
import com.aliyun.teautil.Common;
import com.aliyun.teautil.models.RuntimeOptions;

/**
 * MaxCompute OpenAPI client (version 2022-01-04, ROA style: GET calls on /api/v1 paths with JSON
 * answers). The endpoint and protocol come from the Config as given.
 */
public class Client extends com.aliyun.teaopenapi.Client {

    public Client(Config config) throws Exception {
        super(config);
        // Called only after the base constructor has run; an exception here means no client is
        // returned.
        this.checkConfig(config);
    }

    public ListProjectsResponse listProjectsWithOptions(ListProjectsRequest request, java.util.Map<String, String> headers, RuntimeOptions runtime) throws Exception {
        Common.validateModel(request);
        java.util.Map<String, String> query = new java.util.HashMap<>();
        // Unset keys are left off the query, so a first-page call sends no marker key at all.
        if (!Common.isUnset(request.marker)) {
            query.put("marker", request.marker);
        }
        if (!Common.isUnset(request.region)) {
            query.put("region", request.region);
        }
        OpenApiRequest req = new OpenApiRequest().setHeaders(headers).setQuery(query);
        return TeaModel.toModel(this.callApi(params("ListProjects", "/api/v1/projects"), req, runtime), new ListProjectsResponse());
    }

    public ListMaxAgentQuotaUsageResponse listMaxAgentQuotaUsageWithOptions(java.util.Map<String, String> headers, RuntimeOptions runtime) throws Exception {
        OpenApiRequest req = new OpenApiRequest().setHeaders(headers);
        return TeaModel.toModel(this.callApi(params("ListMaxAgentQuotaUsage", "/api/v1/maxAgent/quotaUsage"), req, runtime), new ListMaxAgentQuotaUsageResponse());
    }

    /**
     * Both operations share this description and differ only in action name and path; neither
     * method sets a request body.
     */
    private static Params params(String action, String pathname) {
        return new Params().setAction(action).setVersion("2022-01-04").setProtocol("HTTPS").setPathname(pathname)
                .setMethod("GET").setAuthType("AK").setStyle("ROA").setReqBodyType("json").setBodyType("json");
    }
}

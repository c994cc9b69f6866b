/*
 * Carries the four string values of a request that starts a diagnosis of a SQL job, identified by
 * instance, project, region and tenant. Each field is sent under the key in its NameInMap
 * annotation, and build fills a new object from a map by those keys. The setters return the same
 * object, so calls can be chained.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class TriggerSQLJobDiagnosisRequest extends TeaModel {
    @NameInMap("instanceId")
    public String instanceId;

    @NameInMap("projectName")
    public String projectName;

    @NameInMap("region")
    public String region;

    @NameInMap("tenantId")
    public String tenantId;

    /**
     * Creates an empty instance and hands it to TeaModel.build with the map. It is declared to
     * throw Exception, so callers must catch or pass on a failed conversion.
     */
    public static TriggerSQLJobDiagnosisRequest build(java.util.Map<String, ?> map) throws Exception {
        TriggerSQLJobDiagnosisRequest self = new TriggerSQLJobDiagnosisRequest();
        return TeaModel.build(map, self);
    }

    public TriggerSQLJobDiagnosisRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }
    public String getInstanceId() {
        return this.instanceId;
    }

    public TriggerSQLJobDiagnosisRequest setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }
    public String getProjectName() {
        return this.projectName;
    }

    public TriggerSQLJobDiagnosisRequest setRegion(String region) {
        this.region = region;
        return this;
    }
    public String getRegion() {
        return this.region;
    }

    public TriggerSQLJobDiagnosisRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
    public String getTenantId() {
        return this.tenantId;
    }

}

/*
 * Carries the settings sent to update a pay-as-you-go compute quota: two Boolean switches, for
 * priority and for reserved minimum, a nickname, a scheduler type and a per-job CU limit. Each
 * value is sent under its NameInMap key, and build fills a new object from a map by those keys.
 * The setters return the object, so a request can be built in one chained expression.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UpdateComputePayAsYouGoQuotaRequest extends TeaModel {
    /**
     * Both flags are Boolean objects, so each one can be true, false or null, and null means the
     * flag was left unset on this object.
     */
    @NameInMap("enablePriority")
    public Boolean enablePriority;

    @NameInMap("forceReservedMin")
    public Boolean forceReservedMin;

    @NameInMap("nickname")
    public String nickname;

    /**
     * Free text, not an enum, so this class accepts any string.
     */
    @NameInMap("schedulerType")
    public String schedulerType;

    /**
     * A Long with no bounds check here, so zero or negative limits are stored as given.
     */
    @NameInMap("singleJobCULimit")
    public Long singleJobCULimit;

    public static UpdateComputePayAsYouGoQuotaRequest build(java.util.Map<String, ?> map) throws Exception {
        UpdateComputePayAsYouGoQuotaRequest self = new UpdateComputePayAsYouGoQuotaRequest();
        return TeaModel.build(map, self);
    }

    public UpdateComputePayAsYouGoQuotaRequest setEnablePriority(Boolean enablePriority) {
        this.enablePriority = enablePriority;
        return this;
    }
    public Boolean getEnablePriority() {
        return this.enablePriority;
    }

    public UpdateComputePayAsYouGoQuotaRequest setForceReservedMin(Boolean forceReservedMin) {
        this.forceReservedMin = forceReservedMin;
        return this;
    }
    public Boolean getForceReservedMin() {
        return this.forceReservedMin;
    }

    public UpdateComputePayAsYouGoQuotaRequest setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }
    public String getNickname() {
        return this.nickname;
    }

    public UpdateComputePayAsYouGoQuotaRequest setSchedulerType(String schedulerType) {
        this.schedulerType = schedulerType;
        return this;
    }
    public String getSchedulerType() {
        return this.schedulerType;
    }

    public UpdateComputePayAsYouGoQuotaRequest setSingleJobCULimit(Long singleJobCULimit) {
        this.singleJobCULimit = singleJobCULimit;
        return this;
    }
    public Long getSingleJobCULimit() {
        return this.singleJobCULimit;
    }

}

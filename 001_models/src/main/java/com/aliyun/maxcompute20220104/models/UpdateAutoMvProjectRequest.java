/*
 * Carries a request that updates a project's AutoMv settings, an enable flag and a storage size;
 * build fills it from a map through TeaModel.build, and the setters chain.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UpdateAutoMvProjectRequest extends TeaModel {
    @NameInMap("enable")
    public Boolean enable;

    /**
     * A Long with no range check, so zero, negative or null values are stored unchanged.
     */
    @NameInMap("storageSize")
    public Long storageSize;

    public static UpdateAutoMvProjectRequest build(java.util.Map<String, ?> map) throws Exception {
        UpdateAutoMvProjectRequest self = new UpdateAutoMvProjectRequest();
        return TeaModel.build(map, self);
    }

    public UpdateAutoMvProjectRequest setEnable(Boolean enable) {
        this.enable = enable;
        return this;
    }
    public Boolean getEnable() {
        return this.enable;
    }

    public UpdateAutoMvProjectRequest setStorageSize(Long storageSize) {
        this.storageSize = storageSize;
        return this;
    }
    public Long getStorageSize() {
        return this.storageSize;
    }

}

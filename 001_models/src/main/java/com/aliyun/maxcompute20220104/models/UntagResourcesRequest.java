/*
 * Carries a request to remove tags from resources: an All field, a region, a resource type and two
 * lists, one of resource ids and one of tag keys. The NameInMap keys begin with a capital letter,
 * so they differ from the Java field names, and renaming a field leaves its key unchanged. build
 * fills the object from a map, and the setters chain. UntagResourcesShrinkRequest uses the same
 * keys but holds the two lists as single strings.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UntagResourcesRequest extends TeaModel {
    /**
     * All is a String, not a Boolean, so the text that is set is held as is; nothing here turns it
     * into true or false.
     */
    @NameInMap("All")
    public String all;

    @NameInMap("RegionId")
    public String regionId;

    /**
     * The setter stores the caller's list reference rather than a copy, so later changes to that
     * list show through this object.
     */
    @NameInMap("ResourceId")
    public java.util.List<String> resourceId;

    @NameInMap("ResourceType")
    public String resourceType;

    /**
     * The same reference rule applies to tagKey: the stored list is the caller's own list object.
     */
    @NameInMap("TagKey")
    public java.util.List<String> tagKey;

    public static UntagResourcesRequest build(java.util.Map<String, ?> map) throws Exception {
        UntagResourcesRequest self = new UntagResourcesRequest();
        return TeaModel.build(map, self);
    }

    public UntagResourcesRequest setAll(String all) {
        this.all = all;
        return this;
    }
    public String getAll() {
        return this.all;
    }

    public UntagResourcesRequest setRegionId(String regionId) {
        this.regionId = regionId;
        return this;
    }
    public String getRegionId() {
        return this.regionId;
    }

    public UntagResourcesRequest setResourceId(java.util.List<String> resourceId) {
        this.resourceId = resourceId;
        return this;
    }
    public java.util.List<String> getResourceId() {
        return this.resourceId;
    }

    public UntagResourcesRequest setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }
    public String getResourceType() {
        return this.resourceType;
    }

    public UntagResourcesRequest setTagKey(java.util.List<String> tagKey) {
        this.tagKey = tagKey;
        return this;
    }
    public java.util.List<String> getTagKey() {
        return this.tagKey;
    }

}

/*
 * Carries the same untag request as UntagResourcesRequest under the same keys. The difference is
 * that ResourceId and TagKey are held as single strings, in resourceIdShrink and tagKeyShrink,
 * instead of lists. The other three fields match that class field for field. build fills it from a
 * map and the setters chain; nothing here converts between the list and string forms.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class UntagResourcesShrinkRequest extends TeaModel {
    @NameInMap("All")
    public String all;

    @NameInMap("RegionId")
    public String regionId;

    /**
     * The Java name ends in Shrink, but the key is still ResourceId, so a map for this class uses
     * the same key as the list form does.
     */
    @NameInMap("ResourceId")
    public String resourceIdShrink;

    @NameInMap("ResourceType")
    public String resourceType;

    /**
     * Same pattern for TagKey. Because this class holds no list, any tag keys must already be
     * combined into this one string before it is set.
     */
    @NameInMap("TagKey")
    public String tagKeyShrink;

    public static UntagResourcesShrinkRequest build(java.util.Map<String, ?> map) throws Exception {
        UntagResourcesShrinkRequest self = new UntagResourcesShrinkRequest();
        return TeaModel.build(map, self);
    }

    public UntagResourcesShrinkRequest setAll(String all) {
        this.all = all;
        return this;
    }
    public String getAll() {
        return this.all;
    }

    public UntagResourcesShrinkRequest setRegionId(String regionId) {
        this.regionId = regionId;
        return this;
    }
    public String getRegionId() {
        return this.regionId;
    }

    public UntagResourcesShrinkRequest setResourceIdShrink(String resourceIdShrink) {
        this.resourceIdShrink = resourceIdShrink;
        return this;
    }
    public String getResourceIdShrink() {
        return this.resourceIdShrink;
    }

    public UntagResourcesShrinkRequest setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }
    public String getResourceType() {
        return this.resourceType;
    }

    public UntagResourcesShrinkRequest setTagKeyShrink(String tagKeyShrink) {
        this.tagKeyShrink = tagKeyShrink;
        return this;
    }
    public String getTagKeyShrink() {
        return this.tagKeyShrink;
    }

}

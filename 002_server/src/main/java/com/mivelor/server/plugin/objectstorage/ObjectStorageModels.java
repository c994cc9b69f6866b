/*
 * Holds immutable records for bucket and object listings that do not depend on any one storage
 * service. Some records add JavaBean-style getters beside their accessors, so code expecting getX
 * or isX names can read those components. Components without such a getter are reachable only
 * through the record accessor.
 */
package com.mivelor.server.plugin.objectstorage;

import java.util.List;
import java.util.Map;

/**
 * Provider-neutral value types returned by {@link ObjectStorageClient}.
 */
public final class ObjectStorageModels {

    /**
     * Never instantiated; the class only groups the nested records.
     */
    private ObjectStorageModels() {}

    public record BucketInfo(String name, String location, String region, String creationDate) {
        public String getName() { return name; }
        public String getRegion() { return region; }
        public String getCreationDate() { return creationDate; }
    }

    /**
     * Has no getters, so size(), objects() and multipart() are its only accessors.
     */
    public record BucketStatInfo(long size, long objects, long multipart) {}

    public record ObjectSummary(String key, long sizeBytes, long lastModified, String etag, String storageClass) {
        public String getKey() { return key; }
        public long getSizeBytes() { return sizeBytes; }
    }

    public record ListObjectsResult(List<ObjectSummary> objects, List<String> commonPrefixes,
                                    boolean truncated, String nextMarker) {
        public List<ObjectSummary> getObjects() { return objects; }
        public boolean isTruncated() { return truncated; }
        public String getNextMarker() { return nextMarker; }
    }

    public record ObjectMetadata(String key, long sizeBytes, long lastModified, String etag,
                                 String contentType, Map<String, String> extra) {
        public long getSizeBytes() { return sizeBytes; }
        public String getEtag() { return etag; }
    }
}

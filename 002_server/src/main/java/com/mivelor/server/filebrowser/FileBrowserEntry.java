/*
 * Describes one directory or file entry as a mutable bean with one-line accessors and no logic.
 * Callers fill it field by field through the implicit no-argument constructor. Nothing here
 * derives name or parentPath from path, so the writer must keep the three consistent.
 */
package com.mivelor.server.filebrowser;

/** 文件浏览器中的一条目录或文件。path 相对于 root；blobRef 指向文件内容。 */
public class FileBrowserEntry {

    private String path;
    private String parentPath;
    private String name;
    /**
     * A free string; nothing in this class limits it to directory or file values.
     */
    private String entryType;
    /**
     * version and updatedAtMs are primitive longs and read 0 when unset, while createdAtMs and
     * sizeBytes below are boxed and can be null.
     */
    private long version;
    private long updatedAtMs;
    private Long createdAtMs;
    /**
     * Nullable, unlike version and updatedAtMs, so a missing size can be told apart from a size of
     * 0.
     */
    private Long sizeBytes;
    private String mimeType;
    private String etag;
    private String versionId;
    private String storageClass;
    private String sourceType;
    /**
     * JSON kept as raw text and never parsed here.
     */
    private String sourceMetadataJson;
    /**
     * tags and customMetadata are plain strings; any encoding inside them is fixed by the code
     * that writes them.
     */
    private String tags;
    private String customMetadata;
    /**
     * Stored as given; this class never resolves it to content.
     */
    private String blobRef;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getParentPath() { return parentPath; }
    public void setParentPath(String parentPath) { this.parentPath = parentPath; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEntryType() { return entryType; }
    public void setEntryType(String entryType) { this.entryType = entryType; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public long getUpdatedAtMs() { return updatedAtMs; }
    public void setUpdatedAtMs(long updatedAtMs) { this.updatedAtMs = updatedAtMs; }
    public Long getCreatedAtMs() { return createdAtMs; }
    public void setCreatedAtMs(Long createdAtMs) { this.createdAtMs = createdAtMs; }
    public Long getSizeBytes() { return sizeBytes; }
    public void setSizeBytes(Long sizeBytes) { this.sizeBytes = sizeBytes; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public String getVersionId() { return versionId; }
    public void setVersionId(String versionId) { this.versionId = versionId; }
    public String getStorageClass() { return storageClass; }
    public void setStorageClass(String storageClass) { this.storageClass = storageClass; }
    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public String getSourceMetadataJson() { return sourceMetadataJson; }
    public void setSourceMetadataJson(String sourceMetadataJson) { this.sourceMetadataJson = sourceMetadataJson; }
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
    public String getCustomMetadata() { return customMetadata; }
    public void setCustomMetadata(String customMetadata) { this.customMetadata = customMetadata; }
    public String getBlobRef() { return blobRef; }
    public void setBlobRef(String blobRef) { this.blobRef = blobRef; }
}

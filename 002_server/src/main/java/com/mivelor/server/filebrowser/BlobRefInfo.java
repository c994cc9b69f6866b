/*
 * Bundles a blob reference with the file name, MIME type and byte size that describe it, as a
 * mutable bean with a no-argument and an all-fields constructor.
 */
package com.mivelor.server.filebrowser;

/** 条目解析出的 blob 引用及其文件名、MIME 与大小。 */
public class BlobRefInfo {

    private String blobRef;
    private String fileName;
    private String mimeType;
    /**
     * Primitive long, so the no-argument constructor leaves it at 0 rather than null.
     */
    private long size;

    public BlobRefInfo() {
    }

    public BlobRefInfo(String blobRef, String fileName, String mimeType, long size) {
        this.blobRef = blobRef;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
    }

    public String getBlobRef() { return blobRef; }
    public void setBlobRef(String blobRef) { this.blobRef = blobRef; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
}

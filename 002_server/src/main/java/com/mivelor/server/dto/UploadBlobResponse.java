/*
 * Response that lists uploaded files, each described by an id, a name, a size and a MIME type. It
 * is a plain bean built either empty or from a ready list.
 */
package com.mivelor.server.dto;

import java.util.List;

/** Files uploaded to be stored as BLOB values. */
public class UploadBlobResponse {

    /**
     * Null until set when the object is built with the empty constructor. The other constructor
     * stores the given list reference, not a copy.
     */
    private List<BlobFileMetadata> files;

    public UploadBlobResponse() {
    }

    public UploadBlobResponse(List<BlobFileMetadata> files) {
        this.files = files;
    }

    public List<BlobFileMetadata> getFiles() {
        return files;
    }

    public void setFiles(List<BlobFileMetadata> files) {
        this.files = files;
    }

    public static class BlobFileMetadata {

        private String fileId;
        private String name;
        /**
         * Primitive long, so an unset size reads 0 rather than null.
         */
        private long size;
        private String mime;

        public BlobFileMetadata() {
        }

        /**
         * Takes fileId, name, size and mime in that order. The two leading strings can be swapped
         * without a compile error.
         */
        public BlobFileMetadata(String fileId, String name, long size, String mime) {
            this.fileId = fileId;
            this.name = name;
            this.size = size;
            this.mime = mime;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getMime() {
            return mime;
        }

        public void setMime(String mime) {
            this.mime = mime;
        }
    }
}

/*
 * Answers an upload with the file's id and a sample of its rows, where each row is a list of cell
 * values.
 */
package com.mivelor.server.dto;

import java.util.List;

/** An uploaded file's id and the first rows read from it. */
public class UploadResponse {

    private String fileId;
    /**
     * Rows are nested lists. How many rows the sample holds is decided by the code that builds it,
     * not fixed here.
     */
    private List<List<Object>> sample;

    public UploadResponse() {
    }

    public UploadResponse(String fileId, List<List<Object>> sample) {
        this.fileId = fileId;
        this.sample = sample;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public List<List<Object>> getSample() {
        return sample;
    }

    public void setSample(List<List<Object>> sample) {
        this.sample = sample;
    }
}

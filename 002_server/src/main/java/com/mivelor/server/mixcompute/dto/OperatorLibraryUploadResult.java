/*
 * Outcome of a library upload; success is primitive and defaults to false, while the other fields
 * may stay null.
 */
package com.mivelor.server.mixcompute.dto;

import lombok.Data;

@Data
public class OperatorLibraryUploadResult {
    private boolean success;
    private String error;
    private String path;
    private Integer operatorCount;
}

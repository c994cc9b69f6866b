/*
 * One file or directory entry with size and modification time.
 */
package com.mivelor.server.maxframe.api.dto;

public record MaxFrameDataFile(
        String path,
        String name,
        boolean directory,
        long sizeBytes,
        long modifiedAt
) {}

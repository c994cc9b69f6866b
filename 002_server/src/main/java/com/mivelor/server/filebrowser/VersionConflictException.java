/*
 * Unchecked exception that carries only a message for a version mismatch.
 */
package com.mivelor.server.filebrowser;

/** 条目版本与请求的 expectedVersion 不一致（控制器映射为 409）。 */
public class VersionConflictException extends RuntimeException {

    public VersionConflictException(String message) {
        super(message);
    }
}

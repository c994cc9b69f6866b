package com.mivelor.server.maxframe.service;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Raised when deleting a draft whose run is currently executing.
 * Maps to HTTP 409.
 */
@ResponseStatus(HttpStatus.CONFLICT)
public class MaxFrameDraftBusyException extends RuntimeException {
    /**
     * The message carries the draft id.
     */
    public MaxFrameDraftBusyException(String id) {
        super("MaxFrame draft is running and cannot be deleted: " + id);
    }
}

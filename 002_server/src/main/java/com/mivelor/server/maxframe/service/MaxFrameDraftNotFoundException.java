package com.mivelor.server.maxframe.service;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Raised when a MaxFrame draft id does not resolve to a draft.
 * Maps to HTTP 404.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class MaxFrameDraftNotFoundException extends RuntimeException {
    /**
     * The message carries the draft id.
     */
    public MaxFrameDraftNotFoundException(String id) {
        super("MaxFrame draft not found: " + id);
    }
}

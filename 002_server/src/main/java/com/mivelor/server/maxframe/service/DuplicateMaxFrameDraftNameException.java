/*
 * Unchecked error for a draft name that already exists; if it escapes a Spring MVC handler, the
 * response status is 409 Conflict.
 */
package com.mivelor.server.maxframe.service;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
public class DuplicateMaxFrameDraftNameException extends RuntimeException {
    public DuplicateMaxFrameDraftNameException(String name) {
        super("MaxFrame draft already exists: " + name);
    }
}

package com.mivelor.server.filebrowser;

/** Thrown when an upload task cannot be found. */
public class UploadTaskNotFoundException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public UploadTaskNotFoundException(String message) { super(message); }
}

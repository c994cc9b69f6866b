package com.mivelor.server.exception;

/** A BLOB value could not be read: gone, expired or unreachable. */
public class BlobNotFoundException extends RuntimeException {

    /**
     * The only constructor requires a cause, keeping the underlying read error.
     */
    public BlobNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

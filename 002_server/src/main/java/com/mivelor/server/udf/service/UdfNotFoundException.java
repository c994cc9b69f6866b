package com.mivelor.server.udf.service;

/** No UDF draft has the given id. */
public class UdfNotFoundException extends RuntimeException {
    /**
     * Thrown by get and by every method that looks a draft up first.
     */
    public UdfNotFoundException(String id) { super("UDF draft not found: " + id); }
}

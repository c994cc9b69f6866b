package com.mivelor.server.udf.api;

/** The draft has no dependency with the given spec. */
public class DependencyNotFoundException extends RuntimeException {
    /**
     * The message names the spec; this controller answers it with 404.
     */
    public DependencyNotFoundException(String spec) { super("dependency not found: " + spec); }
}

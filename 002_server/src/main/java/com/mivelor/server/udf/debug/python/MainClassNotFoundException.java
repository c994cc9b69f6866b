package com.mivelor.server.udf.debug.python;

/** The Python UDF's main class could not be found in its source. */
public class MainClassNotFoundException extends RuntimeException {
    /**
     * Unchecked, and holds only a message; no cause is kept.
     */
    public MainClassNotFoundException(String message) { super(message); }
}

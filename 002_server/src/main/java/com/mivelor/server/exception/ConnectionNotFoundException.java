package com.mivelor.server.exception;

/** No connection is saved under the given id. */
public class ConnectionNotFoundException extends RuntimeException {

    public ConnectionNotFoundException(String connectionId) {
        // The id goes into the message as is; a null id shows as "null".
        super("Connection not found: " + connectionId);
    }
}

package com.mivelor.server.dbt.service;

/**
 * Thrown when attempting to create a domain that already exists.
 */
public class DomainExistsException extends RuntimeException {

    /**
     * The id is kept apart from the message.
     */
    private final String domainId;

    public DomainExistsException(String domainId) {
        // The message holds the id verbatim.
        super("Semantic domain already exists: " + domainId);
        this.domainId = domainId;
    }

    public String getDomainId() {
        return domainId;
    }
}

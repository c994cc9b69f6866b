package com.mivelor.server.agent.core.profile;

/**
 * How much query evidence an answer must rest on.
 */
public enum EvidenceRequirement {
    NONE, BASIC, STRICT;

    /**
     * BASIC and STRICT both require evidence; only NONE does not.
     */
    public boolean requiresEvidence() {
        return this != NONE;
    }
}

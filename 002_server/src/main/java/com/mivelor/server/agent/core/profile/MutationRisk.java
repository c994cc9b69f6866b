package com.mivelor.server.agent.core.profile;

/**
 * Whether a task may change data, and so needs the user's approval before it does.
 */
public enum MutationRisk {
    READ_ONLY, APPROVAL_REQUIRED;

    /**
     * Only APPROVAL_REQUIRED needs approval; READ_ONLY never does.
     */
    public boolean requiresApproval() {
        return this == APPROVAL_REQUIRED;
    }
}

package com.mivelor.server.agent.core.profile;

public enum MutationRisk {
    READ_ONLY, APPROVAL_REQUIRED
}

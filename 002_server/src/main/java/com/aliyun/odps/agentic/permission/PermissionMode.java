package com.aliyun.odps.agentic.permission;

/** How much a run may do without asking the user. */
public enum PermissionMode {
    /** Asks for everything that writes. */
    ASK,
    /** Asks only for remote writes and destructive actions. */
    AUTO,
    /** Asks for nothing. */
    FULL_ACCESS;

    public enum Risk {
        READ_ONLY, LOCAL_WRITE, REMOTE_WRITE, DESTRUCTIVE
    }

    public boolean requiresConfirmation(Risk risk) {
        // An unknown risk needs confirmation in every mode but FULL_ACCESS.
        if (risk == null) return this != FULL_ACCESS;
        return switch (this) {
            // ASK also confirms local writes.
            case ASK -> risk != Risk.READ_ONLY;
            case AUTO -> risk == Risk.REMOTE_WRITE || risk == Risk.DESTRUCTIVE;
            case FULL_ACCESS -> false;
        };
    }
}

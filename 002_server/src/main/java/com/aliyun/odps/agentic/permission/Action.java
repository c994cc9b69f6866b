package com.aliyun.odps.agentic.permission;

/** What a permission rule decides. */
public enum Action {
    /**
     * ASK is also what PermissionEngine answers when no rule matches.
     */
    ALLOW, ASK, DENY
}

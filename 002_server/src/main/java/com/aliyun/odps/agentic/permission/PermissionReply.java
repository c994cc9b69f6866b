package com.aliyun.odps.agentic.permission;

/** The user's answer to a permission request. */
public enum PermissionReply {
    ONCE, ALWAYS, REJECT
}

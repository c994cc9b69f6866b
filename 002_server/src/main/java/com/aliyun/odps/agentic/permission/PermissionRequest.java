package com.aliyun.odps.agentic.permission;

/** A tool's request to do something that needs the user's consent. */
public record PermissionRequest(String id, String sessionId, String permission, String target,
                                String tool, String callId, String description) {
}

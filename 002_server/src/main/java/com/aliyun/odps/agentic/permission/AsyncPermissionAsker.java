package com.aliyun.odps.agentic.permission;

import java.util.concurrent.CompletableFuture;

/** Asks the user, and completes when the user answers. */
public interface AsyncPermissionAsker {
    /**
     * Returns at once; the reply comes when the future completes.
     */
    CompletableFuture<PermissionReply> askAsync(PermissionRequest request);
}

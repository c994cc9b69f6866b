package com.aliyun.odps.agentic.permission;

/** A permission rule: for a permission and a target glob ({@code *} within a path segment, {@code **} across segments). */
public record Rule(String permission, String pattern, Action action) {

    /**
     * Other actions use the constructor.
     */
    public static Rule allow(String permission, String pattern) {
        return new Rule(permission, pattern, Action.ALLOW);
    }
}

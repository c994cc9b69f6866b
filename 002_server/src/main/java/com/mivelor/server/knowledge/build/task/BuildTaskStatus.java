/*
 * Eight lifecycle states split into two disjoint sets of four: `ACTIVE` (`PENDING`, `RUNNING`,
 * `WAITING_USER`, `CANCEL_REQUESTED`) and `TERMINAL` (the rest). Every constant is in exactly one
 * set, so `isActive()` and `isTerminal()` are always opposites.
 */
package com.mivelor.server.knowledge.build.task;

import java.util.Set;

/**
 * 一次富语义构建任务的生命周期状态。
 *
 * <p>{@link #ACTIVE} 为活跃状态集合，{@link #TERMINAL} 为终态集合。
 */
public enum BuildTaskStatus {
    PENDING,
    RUNNING,
    WAITING_USER,
    CANCEL_REQUESTED,
    COMPLETED,
    FAILED,
    CANCELLED,
    INTERRUPTED;

    /** "活跃中"状态集合。 */
    public static final Set<BuildTaskStatus> ACTIVE = Set.of(PENDING, RUNNING, WAITING_USER, CANCEL_REQUESTED);

    /** 终态集合。 */
    public static final Set<BuildTaskStatus> TERMINAL = Set.of(COMPLETED, FAILED, CANCELLED, INTERRUPTED);

    public boolean isActive() {
        return ACTIVE.contains(this);
    }

    public boolean isTerminal() {
        return TERMINAL.contains(this);
    }
}

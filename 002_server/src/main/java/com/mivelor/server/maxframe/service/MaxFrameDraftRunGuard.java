package com.mivelor.server.maxframe.service;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Tracks which MaxFrame draft currently has an active holder, so a draft
 * cannot be run twice at the same time, and so lifecycle operations such
 * as delete can refuse while a run is in progress.
 *
 * <p>Process-local and in-memory only.
 */
@Component
public class MaxFrameDraftRunGuard {
    private final ConcurrentHashMap<String, String> runningByDraft = new ConcurrentHashMap<>();

    /**
     * Marks {@code runId} as the active holder of {@code draftId} if no
     * other run currently holds it.
     *
     * @return false if another run already holds the draft
     */
    public boolean tryAcquire(String draftId, String runId) {
        // A null draft or run id skips tracking and always succeeds, so such calls are never
        // blocked.
        if (draftId == null || runId == null) {
            return true;
        }
        // putIfAbsent makes check-and-claim atomic, so of two concurrent callers only one wins.
        return runningByDraft.putIfAbsent(draftId, runId) == null;
    }

    /**
     * Releases the draft's hold iff {@code runId} is the current holder,
     * so another run's hold is never released.
     */
    public void release(String draftId, String runId) {
        if (draftId == null || runId == null) {
            return;
        }
        // The two-argument remove only frees the hold if runId is still the value stored for the
        // draft.
        runningByDraft.remove(draftId, runId);
    }

    public String holder(String draftId) {
        return draftId == null ? null : runningByDraft.get(draftId);
    }
}

package com.mivelor.server.maxframe.service;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Draft-level lifecycle operations that keep the draft and its persistent kernel consistent.
 *
 * <p>Deletion holds the draft's run guard under a {@code delete-} owner, so a draft whose run is in
 * progress cannot be deleted. Inside the guarded section the draft's kernel is stopped first
 * ({@link MaxFrameNotebookKernelService#stopForDraft}), then the draft itself is deleted.
 */
@Service
public class MaxFrameDraftLifecycleService {
    private final MaxFrameDraftService draftService;
    private final MaxFrameNotebookKernelService kernelService;
    private final MaxFrameDraftRunGuard runGuard;

    public MaxFrameDraftLifecycleService(MaxFrameDraftService draftService,
            MaxFrameNotebookKernelService kernelService,
            MaxFrameDraftRunGuard runGuard) {
        this.draftService = draftService;
        this.kernelService = kernelService;
        this.runGuard = runGuard;
    }

    /**
     * Stops the draft's kernel and deletes the draft.
     *
     * @throws MaxFrameDraftBusyException if a run is currently in progress for the draft (409)
     */
    public void delete(String draftId) {
        // The unique owner token ensures that release only frees this call's own hold and never a
        // concurrent run's hold.
        String owner = "delete-" + UUID.randomUUID();
        // Fails fast instead of waiting: any current holder, whether a run or another delete,
        // causes a 409.
        if (!runGuard.tryAcquire(draftId, owner)) {
            throw new MaxFrameDraftBusyException(draftId);
        }
        try {
            // Stop the kernel before the draft is deleted.
            kernelService.stopForDraft(draftId);
            draftService.delete(draftId);
        } finally {
            // The hold is released even when stopping the kernel or deleting the draft throws.
            runGuard.release(draftId, owner);
        }
    }
}

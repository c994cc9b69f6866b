package com.mivelor.server.coding.job;

import com.aliyun.odps.agentic.config.AgentFeatureSettings;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Coding Sub-Agent Jobs — orchestration service.
 *
 * <p>Validates parent eligibility (kill switch, depth fuse, concurrency caps,
 * doom-loop guard), publishes lifecycle events to the job event log, and
 * delegates the actual long-running work to {@link CodingJobExecutor}.
 *
 * <p>{@link #submit} and {@link #resume} are {@code synchronized}, so the
 * concurrency-cap check and the job insert happen atomically. Persistence
 * lives in {@link CodingJobRepository}, not here.
 *
 * <p>After {@link #submit}, the record sits in {@link CodingJobStatus#PENDING}.
 * The {@link CodingJobExecutor} drives lifecycle transitions
 * (RUNNING / SUCCEEDED / FAILED / AWAITING_CONFIRM) via the public mark*
 * methods on this service.
 */
@Service
public class CodingJobService {

    /**
     * Shared by every submit, resume, lifecycle transition and confirmation log line, all prefixed
     * with the class name so they can be grepped together.
     */
    private static final Logger log = LoggerFactory.getLogger(CodingJobService.class);

    private final CodingJobRepository repository;
    private final AgentFeatureFlags featureFlags;
    private final ObjectMapper objectMapper;

    /**
     * Optional bean: when no executor is wired, submit and resume reject every request and cancel
     * falls back to marking the row cancelled directly.
     */
    @Autowired(required = false)
    private CodingJobExecutor executor;

    /** An outstanding confirmation: the per-request token and the future the child waits on. */
    private record PendingDecision(String token, CompletableFuture<Boolean> waiter) {}

    /** In-memory map of jobId → outstanding confirmation handshake. */
    private final ConcurrentHashMap<String, PendingDecision> pendingConfirms = new ConcurrentHashMap<>();

    /**
     * jobId → fingerprints for which the user granted a session permission.
     * Keyed by JOB (not session) so two concurrent coding-job children never
     * share each other's grants. Cleared on every terminal transition.
     */
    private final ConcurrentHashMap<String, Set<String>> tierGrants = new ConcurrentHashMap<>();

    /**
     * jobId → pending "remember this decision" flag carried by a remember-approval.
     * Consumed once by {@link #consumeRememberFlag}; dropped at terminal so
     * unrelated jobs can't inherit it.
     */
    private final ConcurrentHashMap<String, Boolean> pendingRemember = new ConcurrentHashMap<>();

    /** True when the user has granted session permission for {@code fingerprint} in this job. */
    public boolean hasTierGrant(String jobId, String fingerprint) {
        // A job with no grants has no set at all, so the null check is what turns "never granted"
        // into false rather than an exception.
        Set<String> grants = tierGrants.get(jobId);
        return grants != null && grants.contains(fingerprint);
    }

    /** Record a session-scoped permission grant for {@code jobId}. */
    public void grantTier(String jobId, String fingerprint) {
        // The per-job set is a concurrent key set because grants can be added while another thread
        // checks hasTierGrant for the same job.
        tierGrants.computeIfAbsent(jobId, k -> ConcurrentHashMap.newKeySet()).add(fingerprint);
    }

    /**
     * Consume (read-and-clear) the "remember" flag the user set when approving
     * this job's pending confirmation. Returns true at most once per approval;
     * a single-shot approve never sets it.
     */
    public boolean consumeRememberFlag(String jobId) {
        // remove makes this read-once: a second call for the same approval finds nothing and
        // returns false; an absent key also yields false.
        return Boolean.TRUE.equals(pendingRemember.remove(jobId));
    }

    /** Drop a job's grant entries on terminal so it can't leak into a later job. */
    private void clearTierGrants(String jobId) {
        // Both maps are dropped together so neither a session grant nor an unconsumed remember
        // flag survives into a resumed attempt or a reused job id.
        tierGrants.remove(jobId);
        pendingRemember.remove(jobId);
    }

    /** Optional source of parent reasoning that is copied onto newly submitted jobs. */
    @Autowired(required = false)
    private CodingReasoningInheritance reasoningInheritance;

    /** Upper bound on the number of events returned by one event-log read. */
    private static final int EVENT_PAGE_LIMIT = 500;

    /** Cap on outcomes surfaced to the parent in one call. */
    private static final int OUTCOME_BACKFEED_LIMIT = 8;

    /**
     * The executor and reasoning source are field-injected and optional, so only the three
     * required collaborators come through the constructor.
     */
    public CodingJobService(CodingJobRepository repository, AgentFeatureFlags featureFlags,
                            ObjectMapper objectMapper) {
        this.repository = repository;
        this.featureFlags = featureFlags;
        this.objectMapper = objectMapper;
    }

    /** Reasoning inherited by {@code jobId}, or null. */
    public String inheritedReasoning(String jobId) {
        return repository.findInheritedReasoning(jobId);
    }

    /**
     * Submit a new coding job (or resume an existing one) from a parent agent
     * context. Performs eligibility checks and either accepts or rejects with a
     * structured reason. Accepted jobs are persisted in {@code PENDING} state and
     * handed to the executor.
     */
    public synchronized CodingJobHandle submit(CodingJobRequest request, AgentContext parentContext) {
        String kind = request.kind();
        // Read once so the depth, doom-loop and concurrency limits below all come from the same
        // settings snapshot.
        AgentFeatureSettings.CodingFlags flags = featureFlags.getCoding();

        // The kill switch is checked before anything else, so a disabled feature rejects even
        // resumes and never touches the repository.
        if (!featureFlags.isCodingEnabled()) {
            return CodingJobHandle.rejected(kind,
                    "coding sub-agent disabled (agent.coding.enabled=false)");
        }
        if (executor == null) {
            return CodingJobHandle.rejected(kind, "coding executor not available");
        }

        // A missing parent context counts as depth 0, so a top-level call is only blocked when
        // maxDepth is 0 or less.
        int depth = parentContext != null ? parentContext.getCodingDepth() : 0;
        if (depth >= flags.getMaxDepth()) {
            return CodingJobHandle.rejected(kind,
                    "delegation depth limit reached (maxDepth=" + flags.getMaxDepth() + ")");
        }

        String parentSessionId = parentContext != null ? parentContext.getSessionId() : null;
        // Every later check and the child session id are keyed on the parent session, so a blank
        // id cannot be allowed to group unrelated jobs.
        if (parentSessionId == null || parentSessionId.isBlank()) {
            return CodingJobHandle.rejected(kind, "missing parent session id");
        }

        // --- Resume of an existing job ---
        // A resume continues the SAME job (same jobId + child session) in place,
        // instead of forking a new sub-session. The doom-loop guard and the
        // concurrency caps are skipped here: resuming the same job_id is the
        // recovery, not a fresh delegation.
        if (request.isResume()) {
            // Resume is looked up by id only; the parent session of the request is not compared
            // with the job's own parent.
            Optional<CodingJob> prior = repository.findById(request.resumeJobId());
            if (prior.isEmpty()) {
                return CodingJobHandle.rejected(kind,
                        "resume target not found: " + request.resumeJobId());
            }
            CodingJob job = prior.get();
            // These two states mean a worker owns the job; a second enqueue would run it twice.
            if (job.status() == CodingJobStatus.RUNNING || job.status() == CodingJobStatus.AWAITING_CONFIRM) {
                return CodingJobHandle.rejected(job.kind(),
                        "job " + job.jobId() + " is still " + job.status().name()
                                + " — a worker is already attached; inspect or cancel it instead of resuming");
            }
            // A worker still attached in this JVM means the job is queued or still
            // finishing; resuming now would run two workers for the same job.
            if (executor.isAttached(job.jobId())) {
                // Covers rows that are PENDING or just terminal in the database while a worker in
                // this JVM has not yet detached.
                return CodingJobHandle.rejected(job.kind(),
                        "job " + job.jobId() + " (status " + job.status().name()
                                + ") still has an attached worker: it is queued or"
                                + " still finishing its previous run. Do not resume it now —"
                                + " follow it with inspectJob{wait:true} and resume only if it"
                                + " then ends unfinished");
            }
            // Atomically move the job back to PENDING (compare-and-set on the
            // current status), so two racing resumes can't both re-enqueue it.
            if (!job.status().name().equals("PENDING")
                    && !repository.updateIfStatus(job.jobId(), job.status().name(), "status = 'PENDING'")) {
                // The compare-and-set failed because another thread changed the status after
                // findById; rejecting leaves the newer state untouched.
                return CodingJobHandle.rejected(job.kind(),
                        "job " + job.jobId() + " state changed concurrently"
                                + " — inspect it before resuming");
            }
            // A new resume attempt must not inherit the previous attempt's
            // outcome receipt.
            repository.clearOutcomeReported(job.jobId());
            // Written before enqueue so the resume marker precedes any job_started event from the
            // worker.
            appendEvent(job.jobId(), "job_resumed", "resume requested by parent", null);
            executor.enqueue(job, request, parentContext);
            return CodingJobHandle.accepted(job.jobId(), job.childSessionId(), job.kind(),
                    CodingJobStatus.PENDING);
        }

        // --- Doom-loop guard: hard-block re-delegation that keeps failing ---
        // Once the parent has already delegated the SAME (kind, normalized-goal)
        // task at least `doomLoopThreshold` times, refuse further attempts and
        // hand control back to the model.
        int similar = countRecentSimilar(parentSessionId, kind, request.goal(),
                flags.getDoomLoopThreshold());
        // With threshold 3, a fourth submit of the same kind and goal is refused once three
        // matching jobs are in the scanned history, whatever their status.
        if (similar >= flags.getDoomLoopThreshold()) {
            log.warn("[CodingJobService] doom-loop guard tripped: parent={} kind={} similar={}",
                    parentSessionId, kind, similar);
            return CodingJobHandle.rejected(kind,
                    "doom-loop guard: the same subtask (kind=" + kind
                            + ", same goal) was already delegated " + similar
                            + " times in this session without resolving it."
                            + " Do NOT re-delegate the same task — change approach:"
                            + " refine the goal with the concrete error, handle it inline,"
                            + " or ask the user.");
        }

        // --- Confirmation dedup: no SECOND job while one already waits on the user ---
        // If the parent already has a job of the same kind sitting in
        // AWAITING_CONFIRM, a second job cannot make progress until that decision
        // lands, so reject and hand control back to the model.
        for (CodingJob prior : repository.findRecentByParent(parentSessionId, OUTCOME_BACKFEED_LIMIT)) {
            // Only jobs of the same kind block; a job of another kind may still be delegated while
            // this one waits. Only the last OUTCOME_BACKFEED_LIMIT jobs are scanned.
            if (prior.status() == CodingJobStatus.AWAITING_CONFIRM && kind.equals(prior.kind())) {
                log.warn("[CodingJobService] delegate blocked: parent={} already has {} awaiting user confirmation",
                        parentSessionId, prior.jobId());
                return CodingJobHandle.rejected(kind,
                        "job " + prior.jobId() + " (kind=" + kind
                                + ") is already waiting for the USER to approve a high-risk action in the AI Coding panel."
                                + " Do NOT delegate it again — a second sub-task cannot"
                                + " make progress either. Tell the user to approve or reject it, then end your turn.");
            }
        }

        // --- Fresh-work concurrency caps (only fresh work reserves a new job_id) ---
        int perParent = repository.countActiveByParent(parentSessionId);
        // Counted only after the resume branch has returned, so resumes never consume or check a
        // slot.
        if (perParent >= flags.getMaxConcurrentJobs()) {
            return CodingJobHandle.rejected(kind, "per-parent concurrency limit reached ("
                    + perParent + "/" + flags.getMaxConcurrentJobs() + ")");
        }
        int global = repository.countActiveGlobal();
        // The check and the insert below are atomic only within this JVM, through the synchronized
        // method.
        if (global >= flags.getMaxGlobalJobs()) {
            return CodingJobHandle.rejected(kind, "global concurrency limit reached ("
                    + global + "/" + flags.getMaxGlobalJobs() + ")");
        }
        // 16 hex characters from a random UUID with dashes removed, e.g. "cj-3f2a9c0b7d1e4a55".
        String jobId = "cj-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // The child id embeds the parent session id plus 8 UUID characters, e.g.
        // "sess42-sub-1a2b3c4d".
        String childSessionId = parentSessionId + "-sub-"
                + UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();

        // New rows start at progress 0 with no heartbeat or outcome fields, and created and
        // updated times both set to now.
        CodingJob job = new CodingJob(
                jobId, parentSessionId, childSessionId,
                kind, request.goal(), CodingJobStatus.PENDING,
                0, request.parentToolCallId(),
                parentContext != null ? parentContext.getConnectionId() : null,
                parentContext != null ? parentContext.getProjectName() : null,
                null, null, null, null, 0L, null,
                now, now, null, null);
        repository.insert(job);
        // Inherited reasoning is attached after the insert, because the update targets an existing
        // row; a null snapshot leaves the column unset.
        if (reasoningInheritance != null) {
            String inherited = reasoningInheritance.snapshotJson();
            if (inherited != null) {
                repository.updateInheritedReasoning(jobId, inherited);
            }
        }

        // Map.of rejects null values, so a missing parentToolCallId is written as an empty string.
        appendEvent(jobId, "job_created", "delegated: " + kind, Map.of(
                "kind", kind,
                "childSessionId", childSessionId,
                "parentToolCallId", request.parentToolCallId() == null ? "" : request.parentToolCallId()));

        log.info("[CodingJobService] Submitted coding job {} kind={} parent={} child={}",
                jobId, kind, parentSessionId, childSessionId);

        // Hand off to executor.
        executor.enqueue(job, request, parentContext);
        // Returns PENDING even if the worker has already started, because the executor runs
        // asynchronously.
        return CodingJobHandle.accepted(jobId, childSessionId, kind, CodingJobStatus.PENDING);
    }

    /**
     * Count recent per-parent jobs whose kind matches and whose goal matches
     * {@code goal} (normalized). Scans the last {@code max(6, window*2)}
     * per-parent jobs. Compares goals (not parentToolCallId) so a re-delegation
     * with a freshly-generated tool-call id is still detected.
     */
    private int countRecentSimilar(String parentSessionId, String kind, String goal, int window) {
        String norm = normalizeGoal(goal);
        // Goals that are null or only whitespace never count as duplicates, so they never trip the
        // guard.
        if (norm.isEmpty()) {
            return 0;
        }
        // Scans at least 6 jobs. With a threshold of 5 it scans 10, so older repeats outside that
        // window are forgotten.
        int scan = Math.max(6, window * 2);
        int n = 0;
        for (CodingJob j : repository.findRecentByParent(parentSessionId, scan)) {
            if (kind.equals(j.kind()) && norm.equals(normalizeGoal(j.goal()))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Goal normalization for doom-loop similarity: trim, lowercase, collapse
     * whitespace. Deliberately conservative — genuinely distinct goals still
     * compare differently, so only true near-duplicate re-delegations trip the guard.
     */
    private static String normalizeGoal(String goal) {
        // For example, "  Fix   Build\n" and "fix build" both normalize to "fix build".
        // Lowercasing uses the default locale.
        return goal == null ? "" : goal.trim().toLowerCase().replaceAll("\\s+", " ");
    }

    // ------------------------------------------------------------------
    // Lifecycle helpers — call these from CodingJobExecutor / child loop
    // ------------------------------------------------------------------

    /** Move a job from PENDING to RUNNING. Returns false if the job was no longer PENDING. */
    public boolean markRunning(String jobId) {
        // The conditional update is the claim: only one worker can move a job out of PENDING.
        // COALESCE keeps the first start time across resumes.
        boolean won = repository.updateIfStatus(jobId, "PENDING",
                "status = 'RUNNING', started_at = COALESCE(started_at, strftime('%s','now')*1000), heartbeat_at = strftime('%s','now')*1000");
        if (won) {
            appendEvent(jobId, "job_started", null, null);
        } else {
            // Worker lost the race (job was cancelled while queued) — same
            // abort semantics as markSucceeded/markFailed below: don't touch
            // the row, don't append a misleading "job_started" event.
            log.info("[CodingJobService] markRunning skipped for {} (not PENDING — cancelled or another worker won)", jobId);
        }
        return won;
    }

    /** Bump progress percentage (0-100). */
    public void updateProgress(String jobId, int progressPct) {
        // Out-of-range input is clamped, not rejected: -5 becomes 0 and 140 becomes 100.
        int clamped = Math.max(0, Math.min(100, progressPct));
        repository.updateProgressIfChanged(jobId, clamped);
    }

    /** Append an awaiting_confirm event and transition state. */
    public void markAwaitingConfirm(String jobId, String message, Map<String, Object> payload) {
        // Only active jobs can enter the wait, so a cancelled or finished job gets no
        // awaiting_confirm event.
        if (repository.updateIfActive(jobId, "status = 'AWAITING_CONFIRM'")) {
            appendEvent(jobId, "awaiting_confirm", message, payload);
        }
    }

    /** Record confirm_resolved and return to RUNNING. */
    public void markConfirmResolved(String jobId) {
        // Only a job that is actually waiting returns to RUNNING; for example, a concurrent cancel
        // keeps its terminal state.
        if (repository.updateIfStatus(jobId, "AWAITING_CONFIRM", "status = 'RUNNING'")) {
            appendEvent(jobId, "confirm_resolved", "确认已决议，继续执行", null);
        }
    }

    // ------------------------------------------------------------------
    // Confirmation handshake (with parent agent / user)
    // ------------------------------------------------------------------

    /**
     * Block a coding job on a user decision.
     *
     * <p>The returned {@link CompletableFuture} is resolved by
     * {@link #resolveConfirmation(String, boolean, String)} when the user
     * approves/rejects the proposal through the AI Coding panel or equivalent UI.
     */
    public CompletableFuture<Boolean> requestConfirmation(String jobId, String message,
                                                          Map<String, Object> payload) {
        // Mint a per-request token so a stale decision can never cross-resolve this
        // one: only a token matching THIS request is accepted (see resolveConfirmation).
        String token = UUID.randomUUID().toString();
        // Reset before publishing the confirmation so an Approve & Remember response
        // cannot be consumed by an older request for the same job.
        pendingRemember.remove(jobId);
        // The map holds one handshake per job. A newer request replaces the older one, and the
        // older waiter is released with false instead of being left hanging.
        PendingDecision entry = new PendingDecision(token, new CompletableFuture<>());
        PendingDecision stale = pendingConfirms.put(jobId, entry);
        if (stale != null) {
            stale.waiter().complete(false);
        }
        // Copied so the caller's map, which may be immutable, is never changed by adding the
        // token.
        Map<String, Object> payloadWithToken = payload != null ? new LinkedHashMap<>(payload) : new LinkedHashMap<>();
        payloadWithToken.put("confirmToken", token);
        markAwaitingConfirm(jobId, message, payloadWithToken);

        // If the job did not actually enter AWAITING_CONFIRM (e.g. it was cancelled
        // or already finished), fail fast so the child never parks on a handshake
        // the job no longer wants, and drop the now-orphaned waiter.
        if (getJob(jobId).map(j -> j.status() != CodingJobStatus.AWAITING_CONFIRM).orElse(true)) {
            // The two-argument remove only drops this entry, so a newer request that raced in is
            // not discarded.
            pendingConfirms.remove(jobId, entry);
            entry.waiter().complete(false);
        }
        return entry.waiter();
    }

    /**
     * Resolve an outstanding confirmation request. Returns {@code true} if the
     * job was awaiting a decision and the future was completed; {@code false}
     * means the job isn't in the confirm-wait queue (stale call).
     */
    public boolean resolveConfirmation(String jobId, boolean approved, String reason) {
        // Without a token, any pending decision for the job is resolved.
        return resolveConfirmation(jobId, approved, reason, null, false);
    }

    /**
     * Resolve an outstanding confirmation, additionally requiring the per-request
     * {@code confirmToken} the UI echoed back. A mismatch (or a stale decision
     * arriving after a newer request replaced the entry) is REFUSED instead of
     * resolving. A {@code null} or blank token skips the check.
     */
    public boolean resolveConfirmation(String jobId, boolean approved, String reason, String confirmToken) {
        return resolveConfirmation(jobId, approved, reason, confirmToken, false);
    }

    /**
     * Reject an outstanding confirmation because it timed out. Returns
     * {@code true} if a pending confirmation was found and completed.
     */
    public boolean timeoutConfirmation(String jobId, String reason) {
        // Compare-and-remove ensures a timeout and a user decision cannot both complete the same
        // waiter.
        PendingDecision current = pendingConfirms.get(jobId);
        if (current != null && pendingConfirms.remove(jobId, current)) {
            pendingRemember.remove(jobId);
            current.waiter().complete(false);
            String detail = reason != null && !reason.isBlank() ? reason : "confirmation timed out";
            appendEvent(jobId, "confirm_timed_out", "确认已超时：" + detail,
                    java.util.Map.of("outcome", "TIMED_OUT", "reason", detail));
            // The status moves back to RUNNING even on timeout, and the child receives false.
            markConfirmResolved(jobId);
            return true;
        }
        return false;
    }

    /**
     * Resolve an outstanding confirmation, optionally carrying the "Approve &amp;
     * Remember" intent. {@code remember} is recorded (via {@link #pendingRemember})
     * ONLY when this request is actually approved; a reject never records it.
     */
    public boolean resolveConfirmation(String jobId, boolean approved, String reason,
                                       String confirmToken, boolean remember) {
        // A supplied token must match the current entry exactly; a decision for a replaced request
        // is refused and the newer request stays pending.
        PendingDecision current = pendingConfirms.get(jobId);
        if (confirmToken != null && !confirmToken.isBlank()
                && (current == null || !current.token().equals(confirmToken))) {
            log.info("[CodingJobService] confirm token mismatch for {} — stale decision refused", jobId);
            return false;
        }
        // Only the thread that removes this exact entry goes on to complete it, record the
        // decision and transition status.
        if (current != null && pendingConfirms.remove(jobId, current)) {
            if (approved && remember) {
                // Set before the waiter is completed, so the child sees the flag when it wakes up
                // and calls consumeRememberFlag.
                pendingRemember.put(jobId, Boolean.TRUE);
            }
            current.waiter().complete(approved);
            appendEvent(jobId, approved ? "confirm_approved" : "confirm_rejected",
                    approved ? "用户已批准" : "用户已拒绝" + (reason == null || reason.isBlank() ? "" : "：" + reason),
                    java.util.Map.of("outcome", approved ? "APPROVED" : "REJECTED"));
            markConfirmResolved(jobId);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Terminal transitions
    // ------------------------------------------------------------------

    /** Mark a job as succeeded with the produced artifact path + summary. */
    public void markSucceeded(String jobId, String artifactPath, String resultSummary) {
        // Grants are cleared even if this write then loses to an earlier terminal state.
        clearTierGrants(jobId);
        boolean won = repository.updateIfActive(jobId,
                "status = 'SUCCEEDED', progress_pct = 100, artifact_path = ?, result_summary = ?, finished_at = strftime('%s','now')*1000",
                artifactPath, resultSummary);
        if (won) {
            appendEvent(jobId, "job_succeeded", resultSummary,
                    artifactPath == null ? null : Map.of("artifactPath", artifactPath));
        } else {
            // Already terminal — another path already wrote the final
            // state. Don't append a second, contradictory terminal event.
            log.info("[CodingJobService] markSucceeded skipped for {} (already terminal)", jobId);
        }
    }

    /** Mark a job as failed with an error code and message. */
    public void markFailed(String jobId, String errorCode, String errorMessage) {
        // Same order as markSucceeded: grants first, then a conditional terminal write that only
        // an active job accepts.
        clearTierGrants(jobId);
        boolean won = repository.updateIfActive(jobId,
                "status = 'FAILED', error_code = ?, error_message = ?, finished_at = strftime('%s','now')*1000",
                errorCode, errorMessage);
        if (won) {
            appendEvent(jobId, "job_failed", errorMessage,
                    errorCode == null ? null : Map.of("errorCode", errorCode));
        } else {
            // Already terminal — another path already wrote the final
            // state. Don't append a second, contradictory terminal event.
            log.info("[CodingJobService] markFailed skipped for {} (already terminal)", jobId);
        }
    }

    /** Cancel a job. No-op if no longer active. */
    public void markCancelled(String jobId, String reason) {
        // Cancellation records CANCELLED as its own error code, alongside the caller's reason.
        clearTierGrants(jobId);
        boolean won = repository.updateIfActive(jobId,
                "status = 'CANCELLED', error_code = 'CANCELLED', error_message = ?, finished_at = strftime('%s','now')*1000",
                reason);
        if (won) {
            appendEvent(jobId, "job_cancelled", reason, null);
        } else {
            // Race loser: the job was already finalized elsewhere.
            // Keep the first terminal state; drop our write.
            log.info("[CodingJobService] markCancelled skipped for {} (already terminal)", jobId);
        }
    }

    // ------------------------------------------------------------------
    // Liveness: heartbeat + stale-running reconciliation
    // ------------------------------------------------------------------

    /**
     * Worker liveness heartbeat for a job. Returns the repository's result;
     * false signals the worker that the heartbeat was not recorded.
     */
    public boolean heartbeat(String jobId) {
        return repository.updateHeartbeat(jobId);
    }

    /**
     * Mark RUNNING jobs whose heartbeat is older than {@code heartbeatBefore}
     * (absolute epoch-ms cutoff) as INTERRUPTED, so they can be resumed.
     */
    public int markStaleRunningInterrupted(long heartbeatBefore) {
        return repository.markStaleRunningInterrupted(heartbeatBefore);
    }

    /** Delete event-log rows older than {@code updatedBefore}; returns the number deleted. */
    public int pruneEventsBefore(long updatedBefore) {
        return repository.pruneEventsBefore(updatedBefore);
    }

    // ------------------------------------------------------------------
    // Event log
    // ------------------------------------------------------------------

    /** Append an arbitrary event (transcript line, log line, etc.). */
    public void appendEvent(String jobId, String eventType, String message, Object payload) {
        String payloadJson = null;
        if (payload != null) {
            try {
                // A payload that fails to serialize is logged and the event is still stored,
                // without a payload, rather than dropped.
                payloadJson = objectMapper.writeValueAsString(payload);
            } catch (Exception e) {
                log.warn("[CodingJobService] failed to serialize event payload for job {}: {}",
                        jobId, e.getMessage());
            }
        }
        repository.appendEvent(jobId, eventType, message, payloadJson);
    }

    /** Read events after the given id (low-level for pagination). */
    public List<CodingJobEvent> getEventsSince(String jobId, long sinceEventId, int limit) {
        // The limit is clamped to between 1 and 500, so 0 or a negative value still returns at
        // most one event.
        return repository.findEventsSince(jobId, sinceEventId, Math.max(1, Math.min(limit, EVENT_PAGE_LIMIT)));
    }

    /** Tail of a job's event log. */
    public List<CodingJobEvent> getRecentEvents(String jobId, int limit) {
        return repository.findRecentEvents(jobId, Math.max(1, Math.min(limit, EVENT_PAGE_LIMIT)));
    }

    // ------------------------------------------------------------------
    // Read API for tools / panel
    // ------------------------------------------------------------------

    public Optional<CodingJob> getJob(String jobId) {
        return repository.findById(jobId);
    }

    /**
     * True only when a live worker for this job is attached to THIS JVM
     * instance. A durable RUNNING database status with no attached worker is an
     * orphan after a restart.
     */
    public boolean isWorkerAttached(String jobId) {
        return executor != null && executor.isAttached(jobId);
    }

    public List<CodingJob> listRecent(int limit) {
        // Listing limits are clamped to between 1 and 200.
        return repository.findRecent(Math.max(1, Math.min(limit, 200)));
    }

    public List<CodingJob> listRecentByParent(String parentSessionId, int limit) {
        return repository.findRecentByParent(parentSessionId, Math.max(1, Math.min(limit, 200)));
    }

    public List<CodingJob> listActive() {
        return repository.findActiveAll();
    }

    /**
     * Read the next parent-visible terminal outcomes without acknowledging
     * them. The caller acknowledges the delivered outcomes via
     * {@link #acknowledgeOutcomes}.
     *
     * @param parentSessionId the parent session these children belong to
     * @return unreported outcomes — each map carries jobId / kind / status and,
     *         when present, summary / artifactPath / errorCode / errorMessage.
     *         Empty if no outcomes were pending.
     */
    public List<Map<String, Object>> consumeOutcomes(String parentSessionId) {
        if (parentSessionId == null || parentSessionId.isBlank()) {
            return List.of();
        }
        // At most OUTCOME_BACKFEED_LIMIT (8) outcomes per call; the rest stay unreported until
        // earlier ones are acknowledged.
        List<CodingJob> jobs = repository.findUnreportedOutcomesByParent(parentSessionId, OUTCOME_BACKFEED_LIMIT);
        if (jobs.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> outcomes = new ArrayList<>(jobs.size());
        for (CodingJob job : jobs) {
            // A LinkedHashMap keeps keys in insertion order, so serialized rows always list jobId,
            // kind and status first.
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("jobId", job.jobId());
            row.put("kind", job.kind());
            row.put("status", job.status().name());
            if (job.resultSummary() != null) {
                row.put("summary", job.resultSummary());
            }
            if (job.artifactPath() != null) {
                row.put("artifactPath", job.artifactPath());
            }
            if (job.errorCode() != null) {
                row.put("errorCode", job.errorCode());
            }
            if (job.errorMessage() != null) {
                row.put("errorMessage", job.errorMessage());
            }
            outcomes.add(row);
        }
        return outcomes;
    }

    /**
     * Acknowledge delivered outcomes, regardless of each outcome's status.
     *
     * @param outcomes the outcomes passed to the UI
     * @return true when every row was acknowledged
     */
    public boolean acknowledgeOutcomes(List<Map<String, Object>> outcomes) {
        if (outcomes == null || outcomes.isEmpty()) {
            return true;
        }
        boolean allAcknowledged = true;
        for (Map<String, Object> row : outcomes) {
            if (row == null) {
                continue;
            }
            Object jobId = row.get("jobId");
            // Rows with no string jobId are skipped, and a skipped row does not make the result
            // false.
            if (jobId instanceof String id && !id.isBlank()) {
                try {
                    repository.markOutcomeReported(id);
                } catch (RuntimeException e) {
                    // One failed row does not stop the loop; later rows are still acknowledged.
                    allAcknowledged = false;
                    log.warn("[CodingJob] Failed to acknowledge outcome {}; "
                            + "leaving it eligible for retry", id, e);
                }
            }
        }
        return allAcknowledged;
    }

    /** True when the parent has unreported terminal non-CANCELLED child outcomes. */
    public boolean hasUnreportedNonCancelledOutcomes(String parentSessionId) {
        if (parentSessionId == null || parentSessionId.isBlank()) return false;
        return repository.hasUnreportedNonCancelledOutcomes(parentSessionId);
    }

    /** Count unreported outcomes that are not cancellations. */
    public int countUnreportedNonCancelledOutcomes(String parentSessionId) {
        if (parentSessionId == null || parentSessionId.isBlank()) {
            return 0;
        }
        return repository.countUnreportedNonCancelledOutcomes(parentSessionId);
    }

    /**
     * Acknowledge a surfaced outcome while preserving its terminal status in the
     * durable jobs row.
     */
    public void markOutcomeObserved(String jobId) {
        if (jobId == null || jobId.isBlank()) {
            return;
        }
        repository.markOutcomeReported(jobId);
    }

    /**
     * Locate the jobId of the parent session's latest active job, falling back
     * to its most recent job; null if there is none.
     */
    public String findLatestJobIdByParent(String parentSessionId) {
        if (parentSessionId == null || parentSessionId.isBlank()) return null;
        Optional<CodingJob> active = repository.findLatestActiveByParent(parentSessionId);
        if (active.isPresent()) return active.get().jobId();
        List<CodingJob> recent = repository.findRecentByParent(parentSessionId, 1);
        return recent.isEmpty() ? null : recent.get(0).jobId();
    }

    /** Cancel a job; delegates to the executor if a worker is running. */
    public boolean cancel(String jobId) {
        Optional<CodingJob> job = repository.findById(jobId);
        if (job.isEmpty()) return false;
        // Already finished counts as success, and neither the row nor the event log is touched.
        if (job.get().status().isTerminal()) return true;

        // If the executor delivered the cancel signal to a worker, that worker
        // finalizes the row; otherwise the job is marked cancelled here.
        boolean delivered = executor != null && executor.cancel(jobId);
        // Cancel must not leave the child parked forever on an outstanding
        // confirmation. Safe to call unconditionally: resolveConfirmation is a
        // no-op when no confirmation is pending for this job.
        resolveConfirmation(jobId, false, "job cancelled");

        if (!delivered) {
            // No worker took the signal, so this is the only path that finalizes the row.
            markCancelled(jobId, "cancelled by user");
        } else {
            appendEvent(jobId, "cancel_requested", "cancel signal delivered to child", null);
        }
        return true;
    }

    /**
     * Resume an INTERRUPTED coding job: re-submits the SAME job (same jobId, same
     * childSessionId) through {@link #submit(CodingJobRequest, AgentContext)}.
     */
    public synchronized CodingJobHandle resume(String jobId) {
        Optional<CodingJob> opt = repository.findById(jobId);
        if (opt.isEmpty()) {
            return CodingJobHandle.rejected(null, "resume target not found: " + jobId);
        }
        CodingJob job = opt.get();
        // submit would also accept FAILED or CANCELLED rows as resume targets; this entry point
        // narrows that to INTERRUPTED.
        if (job.status() != CodingJobStatus.INTERRUPTED) {
            return CodingJobHandle.rejected(job.kind(),
                    "only INTERRUPTED jobs can be resumed (current: " + job.status().name() + ")");
        }
        // Rebuild the parent context from the surviving row; the resume request
        // carries the original goal and toolCallId (it continues the original job).
        AgentContext parentContext = new AgentContext();
        parentContext.setSessionId(job.parentSessionId());
        CodingJobRequest req = new CodingJobRequest(
                job.kind(), job.goal(), job.parentToolCallId(),
                List.of(), jobId);
        // Safe to call while holding the lock because synchronized locks are reentrant on the same
        // instance.
        return submit(req, parentContext);
    }

}

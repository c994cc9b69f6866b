package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.permission.AsyncPermissionAsker;
import com.aliyun.odps.agentic.permission.PermissionMode;
import com.aliyun.odps.agentic.permission.PermissionReply;
import com.aliyun.odps.agentic.permission.PermissionRequest;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Bridges the SDK's permission broker to the copilot UI: a request is parked as a
 * {@link CompletableFuture}, and the user's reply completes it. If no reply arrives before the
 * timeout, the request is rejected.
 *
 * <p>Always-approve memory is kept per backend session. Each session has an approval token that
 * also records the copilot conversation it belonged to, so clearing either side invalidates
 * replies that are still queued.
 */
@Component
public class CopilotPermissionAsker implements AsyncPermissionAsker {

    /**
     * Per-run approval policy, keyed by conversation id while the run is active.
     *
     * @param permissionMode resolves the mode at ask time, so a mid-wait mode switch (see
     *     {@link #modeChanged}) takes effect without waiting for the next request
     * @param onTimeout called when one of this scope's requests times out, before it is rejected
     */
    public record ApprovalScope(
            Supplier<PermissionMode> permissionMode,
            Consumer<PermissionRequest> onTimeout) {}

    private static final Logger log = LoggerFactory.getLogger(CopilotPermissionAsker.class);

    private final long timeoutSeconds;
    private final CopilotSessionStore sessions;
    /**
     * Daemon thread so a pending timeout never keeps the JVM alive; shutdown stops it after
     * rejecting everything.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "copilot-permission-timer");
        t.setDaemon(true);
        return t;
    });

    public CopilotPermissionAsker(
            CopilotSessionStore sessions,
            @Value("${maxquery.copilot.permission.timeout-seconds:300}") long timeoutSeconds) {
        this.sessions = sessions;
        this.timeoutSeconds = timeoutSeconds;
        // Also sweeps expired confirmations every 60s, so they do not pile up when nothing
        // consumes them.
        timer.scheduleWithFixedDelay(this::expireExplicitConfirmations, 60, 60, TimeUnit.SECONDS);
    }

    @PreDestroy
    void shutdown() {
        rejectAll();
        timer.shutdownNow();
    }

    private final ConcurrentHashMap<String, CompletableFuture<PermissionReply>> pending =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> sessionByRequest = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> toolByRequest = new ConcurrentHashMap<>();
    /** requestId -> permission name, for the always-approve eligibility check on reply. */
    private final ConcurrentHashMap<String, String> permissionByRequest = new ConcurrentHashMap<>();
    /** requestId -> resolved target. */
    private final ConcurrentHashMap<String, String> targetByRequest = new ConcurrentHashMap<>();
    /** SQL session -> always-approve keys (see {@link #approveKey} and "toolId:*" wildcards)
     *  remembered since the session's memory was last cleared. */
    private final ConcurrentHashMap<String, Set<String>> sessionAutoApprove = new ConcurrentHashMap<>();

    /** Cleanup generation for one SQL session. Approval carries it into the worker task so queued
     *  replies cannot complete after a clear has been requested. */
    private record ApprovalToken(String sessionId, String conversationId) {}

    /**
     * A plain HashMap; it is accessed only while holding this object's monitor.
     */
    private final Map<String, ApprovalToken> approvalTokens = new HashMap<>();

    private static final int MAX_EXPLICIT_CONFIRMATIONS = 256;
    private record Approval(
            CompletableFuture<PermissionReply> future, PermissionRequest request, CopilotRunHandle run,
            boolean scoped, ApprovalToken token) {}
    private static final long EXPLICIT_CONFIRMATION_TTL_NANOS = TimeUnit.SECONDS.toNanos(60);
    private record ConfirmationKey(String permission, String target) {}
    private record ExplicitConfirmation(Approval approval, long expiresAtNanos) {}
    private final Map<String, Approval> explicitApprovalsByRequest = new HashMap<>();
    private final Map<ConfirmationKey, ExplicitConfirmation> explicitConfirmations =
            new LinkedHashMap<>();

    /** Permissions whose always-approve key includes the exact target. */
    private static final Set<String> TARGET_SCOPED_PERMISSIONS =
            Set.of("runSql");

    /** Key under which a permission's always-approvals are stored: target-scoped permissions get
     *  the non-blank target appended, so approving one target never grants a different one;
     *  other permissions stay scoped to their toolId. */
    private static String approveKey(String tool, String permission, String target) {
        String key = tool + ":" + permission;
        // Blank targets fall back to the tool:permission key, so a runSql approval on a blank
        // target is remembered without a target.
        if (permission != null && TARGET_SCOPED_PERMISSIONS.contains(permission)
                && target != null && !target.isBlank()) {
            key = key + ":" + target;
        }
        return key;
    }

    /** Permissions that are never remembered by always-approve: a "don't ask again" choice is
     *  ignored for them, so they prompt every time. */
    private static final Set<String> DESTRUCTIVE_PERMISSIONS = Set.of("localFileBrowser:deleteFiles");

    private static boolean wildcardEligible(String permission) {
        return permission != null && !DESTRUCTIVE_PERMISSIONS.contains(permission)
                && !CopilotPermissionRisk.requiresExplicitConfirmation(permission)
                && !"localFileBrowser:readTextFile".equals(permission)
                && !TARGET_SCOPED_PERMISSIONS.contains(permission);
    }

    // — conversation/run attribution: lets one mode apply to every live request of the copilot
    // conversation and lets completion clear only the run that created it —

    /** requestId -> conversationId that owns the request. */
    private final ConcurrentHashMap<String, String> conversationByRequest = new ConcurrentHashMap<>();
    /** requestId -> run id that owns the request. */
    private final ConcurrentHashMap<String, String> runByRequest = new ConcurrentHashMap<>();
    /** requestId -> the request itself, kept so a mid-wait mode switch can re-derive the verdict
     *  without asking again (rejection only needs the id, but classification needs the request). */
    private final ConcurrentHashMap<String, PermissionRequest> requestDetails = new ConcurrentHashMap<>();
    private record RunScope(String runId, ApprovalScope approval) {}
    /** conversationId -> approval policy while that exact run owns the conversation. */
    private final ConcurrentHashMap<String, RunScope> scopes = new ConcurrentHashMap<>();

    /** Register the approval scope for a run (keyed by conversation). Call before dispatching. */
    public void beginRun(String conversationId, ApprovalScope scope) {
        CopilotRunHandle run = sessions.currentRun(conversationId);
        beginRun(conversationId, run == null ? UUID.randomUUID().toString() : run.runId, scope);
    }

    /**
     * Sessions are not cleared here; only explicit confirmations are retired, including ones from
     * earlier runs of this conversation.
     */
    public synchronized void beginRun(String conversationId, String runId, ApprovalScope scope) {
        if (conversationId == null || scope == null) {
            return;
        }
        // Retire every confirmation owned by this conversation before the new run becomes active.
        invalidateExplicitApprovals(approval -> ownsConversation(approval, conversationId));
        scopes.put(conversationId, new RunScope(runId, scope));
    }

    /** Drop the conversation's scope (run finished). */
    public synchronized void endRun(String conversationId) {
        if (conversationId != null) {
            scopes.remove(conversationId);
            // Explicit confirmations are valid only while their run owns this same active scope.
            invalidateExplicitApprovals(approval -> ownsConversation(approval, conversationId));
        }
    }

    public synchronized void endRun(String conversationId, String runId) {
        // Removes the scope only if it still belongs to this run, so a late endRun from an old run
        // cannot remove the scope of a newer one.
        scopes.computeIfPresent(conversationId, (id, scope) ->
                scope.runId().equals(runId) ? null : scope);
        invalidateExplicitApprovals(approval -> ownsRun(approval, conversationId, runId));
    }

    /** Is a permission request currently parked for this copilot conversation? */
    public boolean hasPending(String conversationId) {
        return conversationId != null && conversationByRequest.containsValue(conversationId);
    }

    public boolean hasPending(String conversationId, String runId) {
        // Assumes non-null arguments, unlike the single-argument overload.
        return conversationByRequest.entrySet().stream().anyMatch(e ->
                conversationId.equals(e.getValue())
                        && runId.equals(runByRequest.get(e.getKey())));
    }

    @Override
    public synchronized CompletableFuture<PermissionReply> askAsync(PermissionRequest request) {
        String conversationId = sessions == null
                ? null : sessions.conversationIdFor(request.sessionId());
        // Created before any shortcut returns, so the session has a token even for requests that
        // are auto-approved.
        ApprovalToken token = approvalToken(request, conversationId);
        RunScope runScope = conversationId == null ? null : scopes.get(conversationId);
        ApprovalScope scope = runScope == null ? null : runScope.approval();
        if (scope != null) {
            CopilotRunHandle run = sessions.currentRun(conversationId);
            // A scoped request from a run that is not the scope's current, live run is rejected
            // immediately, without being parked or prompting.
            if (run == null || !run.runId.equals(runScope.runId()) || run.finished || run.cancelled()) {
                return CompletableFuture.completedFuture(PermissionReply.REJECT);
            }
        }
        // Mode shortcut: approve without a prompt when the current mode does not require one.
        if (allowsByMode(request, scope)) {
            return CompletableFuture.completedFuture(PermissionReply.ONCE);
        }
        // Remembered always-approvals; never used for destructive or explicit-confirmation
        // permissions.
        if (!DESTRUCTIVE_PERMISSIONS.contains(request.permission())
                && !CopilotPermissionRisk.requiresExplicitConfirmation(request.permission())
                && request.sessionId() != null) {
            Set<String> memo = sessionAutoApprove.getOrDefault(request.sessionId(), Set.of());
            if (memo.contains(approveKey(request.tool(), request.permission(), request.target()))
                    || (wildcardEligible(request.permission())
                            && memo.contains(request.tool() + ":*"))) {
                return CompletableFuture.completedFuture(PermissionReply.ONCE);
            }
        }
        CompletableFuture<PermissionReply> future = new CompletableFuture<>();
        pending.put(request.id(), future);
        if (request.sessionId() != null) {
            sessionByRequest.put(request.id(), request.sessionId());
        }
        toolByRequest.put(request.id(), request.tool());
        permissionByRequest.put(request.id(), request.permission());
        if (request.target() != null) {
            targetByRequest.put(request.id(), request.target());
        }
        if (conversationId != null) {
            conversationByRequest.put(request.id(), conversationId);
        }
        if (runScope != null) {
            runByRequest.put(request.id(), runScope.runId());
        }
        requestDetails.put(request.id(), request);
        // Only explicit-confirmation prompts keep their ask-time Approval, which pins the run
        // handle and token to the moment of asking.
        if (CopilotPermissionRisk.requiresExplicitConfirmation(request.permission())) {
            explicitApprovalsByRequest.put(request.id(), new Approval(future, request,
                    runScope == null ? null : sessions.currentRun(conversationId), runScope != null, token));
        }

        // The timeout starts after the prompt has been registered in every map, so onTimeout
        // always finds the request details.
        ScheduledFuture<?> deadline = timer.schedule(
                () -> onTimeout(request, scope), timeoutSeconds, TimeUnit.SECONDS);
        // Runs on whichever thread completes the future. It cancels the deadline and removes every
        // per-request entry, so each map holds only requests that are still open.
        future.whenComplete((reply, ex) -> {
            deadline.cancel(false);
            synchronized (this) {
                explicitApprovalsByRequest.remove(request.id());
                // A confirmation survives only if its prompt ended with ONCE; a rejection or an
                // exception also withdraws any confirmation already issued from it.
                if (ex != null || reply != PermissionReply.ONCE) {
                    explicitConfirmations.values().removeIf(c -> c.approval().future() == future);
                }
            }
            pending.remove(request.id());
            sessionByRequest.remove(request.id());
            toolByRequest.remove(request.id());
            permissionByRequest.remove(request.id());
            targetByRequest.remove(request.id());
            conversationByRequest.remove(request.id());
            runByRequest.remove(request.id());
            requestDetails.remove(request.id());
        });
        return future;
    }

    /** Timeout: run the scope's timeout hook and REJECT the request so the worker unblocks. */
    private void onTimeout(PermissionRequest request, ApprovalScope scope) {
        CompletableFuture<PermissionReply> future;
        synchronized (this) {
            future = pending.remove(request.id());
            // The removal under the lock decides the race with approve and reject; whoever takes
            // the future out of pending owns its completion.
            if (future == null || future.isDone()) return;
            String conversationId = conversationByRequest.get(request.id());
            String runId = runByRequest.get(request.id());
            invalidateExplicitApprovals(approval ->
                    runId == null ? Objects.equals(approval.request().sessionId(), request.sessionId())
                            : ownsRun(approval, conversationId, runId));
        }
        log.warn("Copilot permission request timed out after {}s; aborting the turn ({} on {})",
                timeoutSeconds, request.permission(), request.target());
        if (scope != null && scope.onTimeout() != null) {
            try {
                scope.onTimeout().accept(request);
            } catch (Exception e) {
                log.debug("Permission timeout hook failed: {}", e.getMessage());
            }
        }
        // Completed last, after the hook, so the worker unblocks only once the timeout has been
        // handled.
        future.complete(PermissionReply.REJECT);
    }

    /** Whether the scope's mode (ASK when absent) lets the request through without a prompt.
     *  Requests that require a grant always prompt. */
    private static boolean allowsByMode(PermissionRequest request, ApprovalScope scope) {
        if (CopilotPermissionRisk.requiresGrant(request)) return false;
        PermissionMode mode = scope != null && scope.permissionMode() != null
                ? scope.permissionMode().get() : PermissionMode.ASK;
        // The supplier may itself return null, which also means ASK.
        if (mode == null) mode = PermissionMode.ASK;
        return !mode.requiresConfirmation(CopilotPermissionRisk.classify(request));
    }

    /**
     * The user switched mode mid-wait. Always-approve memory of the conversation's sessions is
     * cleared, then every waiting request of the conversation's current run is re-evaluated:
     * requests whose run is no longer active are rejected, and requests the new mode allows are
     * approved.
     */
    public void modeChanged(String conversationId) {
        if (conversationId == null) return;
        synchronized (this) {
            // Clearing the sessions replaces their tokens; explicit prompts still waiting are
            // re-registered under the new token so they stay answerable.
            List<Approval> waitingExplicit = explicitApprovalsByRequest.values().stream()
                    .filter(approval -> ownsConversation(approval, conversationId)
                            && pending.get(approval.request().id()) == approval.future()
                            && !approval.future().isDone())
                    .toList();
            // Clears both the session currently mapped to the conversation and every session whose
            // token names it, since a conversation may have had several sessions.
            clearSession(sessions == null ? null : sessions.sessionIdFor(conversationId));
            for (ApprovalToken token : new ArrayList<>(approvalTokens.values())) {
                if (conversationId.equals(token.conversationId())) {
                    clearSession(token.sessionId());
                }
            }
            for (Approval approval : waitingExplicit) {
                explicitApprovalsByRequest.put(approval.request().id(), new Approval(approval.future(),
                        approval.request(), approval.run(), approval.scoped(),
                        approvalToken(approval.request(), conversationId)));
            }
        }
        // Read outside the lock: a run that ended meanwhile leaves no scope, and nothing is
        // re-evaluated.
        RunScope scope = scopes.get(conversationId);
        if (scope == null) return;
        for (var entry : requestDetails.entrySet()) {
            String id = entry.getKey();
            if (conversationId.equals(conversationByRequest.get(id))
                    && scope.runId().equals(runByRequest.get(id))) {
                if (!activeRequest(id)) {
                    // Rejects requests whose run is no longer active, even when the new mode would
                    // allow them.
                    reject(id);
                } else if (allowsByMode(entry.getValue(), scope.approval())) {
                    approve(id);
                }
            }
        }
    }

    public long timeoutSeconds() {
        return timeoutSeconds;
    }

    /** Test hook: the parked request for a session + tool pair. */
    String pendingIdForTest(String sessionId, String tool) {
        return sessionByRequest.entrySet().stream()
                .filter(e -> sessionId.equals(e.getValue()) && tool.equals(toolByRequest.get(e.getKey())))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "no pending request for " + sessionId + "/" + tool));
    }

    /** Approve only this exact request, without remembering it. */
    public void approve(String requestId) {
        approve(requestId, false);
    }

    /** Remember the wildcard for an approved tool (same toolId + live session only). */
    public void approveAll(String requestId) {
        // A request that is no longer pending has a null permission here and takes the regular
        // path, which then rejects or ignores it.
        if (!wildcardEligible(permissionByRequest.get(requestId))) {
            // Not wildcard-eligible: fall back to a regular always-approve.
            approve(requestId, true);
            return;
        }
        if (!activeRequest(requestId)) {
            reject(requestId);
            return;
        }
        Approval approval = claimApproval(requestId);
        if (approval == null) return;
        // Completion decides ownership; a reply that lost the race remembers nothing.
        boolean won = approval.future().complete(PermissionReply.ONCE);
        if (won && approval.token() != null && approval.request().tool() != null) {
            // If the token went stale, nothing is remembered and no other requests are swept.
            if (!rememberApproval(approval, approval.request().tool() + ":*")) return;
            // Approve the other waiting requests of the same session and tool that the wildcard covers.
            for (String other : new ArrayList<>(pending.keySet())) {
                // Each sibling is re-checked and removed under the run and token locks, so a clear
                // in between stops the sweep.
                CompletableFuture<PermissionReply> future = withApproval(approval, () -> {
                    if (Objects.equals(sessionByRequest.get(other), approval.request().sessionId())
                            && Objects.equals(toolByRequest.get(other), approval.request().tool())
                            && wildcardEligible(permissionByRequest.get(other))
                            && activeRequest(other)) {
                        // Removing the sibling from pending claims it, so a concurrent reply or
                        // timeout cannot also complete it.
                        return pending.remove(other);
                    }
                    return null;
                });
                if (future != null) future.complete(PermissionReply.ONCE);
            }
        }
    }

    public void approve(String requestId, boolean always) {
        // Answering a request whose run has ended turns into a rejection instead of an approval.
        if (!activeRequest(requestId)) {
            reject(requestId);
            return;
        }
        Approval approval = claimApproval(requestId);
        if (approval == null) return;
        String permission = approval.request().permission();
        String target = approval.request().target();
        // Explicit-confirmation permissions are never remembered, whatever the value of always.
        if (CopilotPermissionRisk.requiresExplicitConfirmation(permission)) {
            completeExplicitApproval(approval);
            return;
        }
        boolean won = approval.future().complete(PermissionReply.ONCE);
        if (won && always) {
            // Destructive permissions and unclassified targets are never remembered.
            if (DESTRUCTIVE_PERMISSIONS.contains(permission)) {
                log.info("Destructive permission {} is not eligible for always-approve; asking again"
                        + " next time", permission);
            } else if (target != null && target.contains("UNCLASSIFIED")) {
                log.info("Unclassifiable SQL scope {} is not eligible for always-approve; asking"
                        + " again next time", target);
            } else if (approval.token() != null && approval.request().tool() != null) {
                rememberApproval(approval, approveKey(approval.request().tool(), permission, target));
            }
        }
    }

    public void reject(String requestId) {
        CompletableFuture<PermissionReply> future;
        synchronized (this) {
            // Confirmations are retired before the future is removed, so a confirmation can no
            // longer be consumed once its prompt is rejected.
            invalidateExplicitApprovals(approval -> requestId.equals(approval.request().id()));
            future = pending.remove(requestId);
        }
        if (future != null) {
            future.complete(PermissionReply.REJECT);
        }
    }

    /** Reject whatever is still waiting — service shutdown must not strand turn workers. */
    public void rejectAll() {
        var rejected = new ArrayList<CompletableFuture<PermissionReply>>();
        synchronized (this) {
            // Dropping every token makes any queued withApproval action return null.
            approvalTokens.clear();
            sessionAutoApprove.clear();
            explicitApprovalsByRequest.clear();
            explicitConfirmations.clear();
            pending.forEach((id, future) -> {
                // The two-argument remove claims only the exact future seen, so a concurrent
                // completion keeps ownership of its own.
                if (pending.remove(id, future)) rejected.add(future);
            });
        }
        // Completed outside the lock, because whenComplete callbacks take this lock again.
        rejected.forEach(future -> future.complete(PermissionReply.REJECT));
    }

    /** Clear a session's always-approve memory (session torn down / re-opened). */
    public synchronized void clearSession(String sessionId) {
        if (sessionId != null) {
            approvalTokens.remove(sessionId);
            sessionAutoApprove.remove(sessionId);
            invalidateExplicitApprovals(approval -> sessionId.equals(approval.request().sessionId()));
        }
    }

    /** Conversation deleted: end its scope and retire its explicit confirmations. */
    public void clearConversation(String conversationId) {
        endRun(conversationId);
    }

    /** Reject every parked prompt for one session. */
    public void rejectBySession(String sessionId) {
        if (sessionId == null) return;
        synchronized (this) {
            invalidateExplicitApprovals(approval -> sessionId.equals(approval.request().sessionId()));
        }
        // Iterates the concurrent map without the lock; entries added after the call starts may be
        // missed.
        sessionByRequest.forEach((requestId, owner) -> {
            if (sessionId.equals(owner)) reject(requestId);
        });
    }

    /** Reject every parked prompt owned by one run. */
    public void rejectByRun(String conversationId, String runId) {
        synchronized (this) {
            invalidateExplicitApprovals(approval -> ownsRun(approval, conversationId, runId));
        }
        conversationByRequest.forEach((requestId, owner) -> {
            if (conversationId.equals(owner) && runId.equals(runByRequest.get(requestId))) {
                reject(requestId);
            }
        });
    }

    private CopilotRunHandle requestRun(String requestId) {
        String runId = runByRequest.get(requestId);
        if (runId == null) return null;
        // Returns null when the conversation's current run is not the one that created the
        // request.
        CopilotRunHandle run = sessions.currentRun(conversationByRequest.get(requestId));
        return run != null && runId.equals(run.runId) ? run : null;
    }

    private ApprovalToken approvalToken(PermissionRequest request, String conversationId) {
        // Tokens are not refreshed once created: the conversationId recorded is whichever one the
        // first request after a clear saw.
        return request.sessionId() == null ? null : approvalTokens.computeIfAbsent(
                request.sessionId(), id -> new ApprovalToken(id, conversationId));
    }

    private synchronized Approval claimApproval(String requestId) {
        PermissionRequest request = requestDetails.get(requestId);
        CopilotRunHandle run = requestRun(requestId);
        // Scoped is true whenever the request was tagged with a run, even if that run is no longer
        // current; withApproval then refuses it.
        boolean scoped = runByRequest.containsKey(requestId);
        CompletableFuture<PermissionReply> future = pending.remove(requestId);
        if (future != null && request != null) {
            if (CopilotPermissionRisk.requiresExplicitConfirmation(request.permission())) {
                // Prefers the Approval captured at ask time, with its token, so a token replaced
                // since then fails withApproval. The fallback carries a null token and therefore
                // can never act.
                return explicitApprovalsByRequest.getOrDefault(requestId,
                        new Approval(future, request, run, scoped, null));
            }
            return new Approval(future, request, run, scoped,
                    approvalToken(request, conversationByRequest.get(requestId)));
        }
        return null;
    }

    private void completeExplicitApproval(Approval approval) {
        PermissionRequest request = approval.request();
        ConfirmationKey key = new ConfirmationKey(request.permission(), request.target());
        ExplicitConfirmation confirmation = withApproval(approval, () -> {
            // Confirmations are issued only for the "cad" tool with a non-blank target, and only
            // while this exact Approval is still registered for the request and its future is
            // unanswered.
            if (!"cad".equals(request.tool())
                    || request.target() == null || request.target().isBlank()
                    || explicitApprovalsByRequest.get(request.id()) != approval
                    || approval.future().isDone()
                    || !explicitRunActive(approval)) return null;
            expireExplicitConfirmations();
            // At most one confirmation per permission and target pair; a second approval while one
            // is outstanding is rejected rather than stacked.
            if (explicitConfirmations.containsKey(key)) return null;
            // The map is insertion-ordered, so the first key is the oldest. With 256 entries,
            // issuing a 257th evicts the earliest.
            if (explicitConfirmations.size() >= MAX_EXPLICIT_CONFIRMATIONS) {
                // Evict the oldest confirmation when the cap is reached.
                explicitConfirmations.remove(explicitConfirmations.keySet().iterator().next());
            }
            ExplicitConfirmation issued = new ExplicitConfirmation(approval,
                    System.nanoTime() + EXPLICIT_CONFIRMATION_TTL_NANOS);
            explicitConfirmations.put(key, issued);
            return issued;
        });
        // An explicit approval that could not be issued is answered with REJECT instead of ONCE,
        // so the worker never proceeds without a consumable confirmation.
        boolean won = approval.future().complete(
                confirmation == null ? PermissionReply.REJECT : PermissionReply.ONCE);
        // If another completion won the race, or the run ended just after completing, the freshly
        // issued confirmation is withdrawn so it cannot authorize anything.
        if (confirmation != null && (!won || !Boolean.TRUE.equals(
                withApproval(approval, () -> explicitRunActive(approval))))) {
            synchronized (this) {
                explicitConfirmations.remove(key, confirmation);
            }
        }
    }

    /** Atomically consume one human-approved confirmation for the exact permission and target. */
    public boolean consumeExplicitConfirmation(String permission, String target) {
        if (!CopilotPermissionRisk.requiresExplicitConfirmation(permission) || target == null) return false;
        ConfirmationKey key = new ConfirmationKey(permission, target);
        ExplicitConfirmation confirmation;
        synchronized (this) {
            expireExplicitConfirmations();
            confirmation = explicitConfirmations.get(key);
        }
        if (confirmation == null) return false;
        Approval approval = confirmation.approval();
        boolean consumed = Boolean.TRUE.equals(withApproval(approval, () -> {
            // Every condition is rechecked under the run and token locks: the confirmation must
            // still be the one read above, its run active, its TTL unexpired, and its prompt
            // completed normally with ONCE. Any failure discards the confirmation, so it can never
            // be consumed later.
            if (explicitConfirmations.get(key) != confirmation || !explicitRunActive(approval)
                    || System.nanoTime() - confirmation.expiresAtNanos() >= 0
                    || !approval.future().isDone() || approval.future().isCompletedExceptionally()
                    || approval.future().getNow(null) != PermissionReply.ONCE) return false;
            explicitConfirmations.remove(key);
            return true;
        }));
        // The removal is conditional on identity, so a newer confirmation issued for the same key
        // in the meantime survives.
        if (!consumed) synchronized (this) { explicitConfirmations.remove(key, confirmation); }
        return consumed;
    }

    private boolean explicitRunActive(Approval approval) {
        // Assumes a non-null token; only approvals built with a token reach this point through
        // withApproval.
        String conversationId = approval.token().conversationId();
        if (conversationId == null) {
            // Standalone request: valid only if it was not run-scoped and its session still
            // belongs to no conversation.
            return !approval.scoped()
                    && (sessions == null || sessions.conversationIdFor(approval.request().sessionId()) == null);
        }
        if (!approval.scoped()) {
            return false;
        }
        RunScope scope = scopes.get(conversationId);
        // The captured run must still be the same instance that owns the conversation's scope.
        return scope != null && approval.run() != null
                && scope.runId().equals(approval.run().runId)
                && sessions.currentRun(conversationId) == approval.run()
                && conversationId.equals(sessions.conversationIdFor(approval.request().sessionId()));
    }

    private synchronized void expireExplicitConfirmations() {
        long now = System.nanoTime();
        explicitConfirmations.values().removeIf(c -> now - c.expiresAtNanos() >= 0);
    }

    private void invalidateExplicitApprovals(Predicate<Approval> matches) {
        explicitApprovalsByRequest.values().removeIf(matches);
        explicitConfirmations.values().removeIf(c -> matches.test(c.approval()));
    }

    private static boolean ownsConversation(Approval approval, String conversationId) {
        return approval.token() != null
                && Objects.equals(conversationId, approval.token().conversationId());
    }

    private static boolean ownsRun(Approval approval, String conversationId, String runId) {
        return ownsConversation(approval, conversationId)
                && approval.run() != null && Objects.equals(runId, approval.run().runId);
    }

    private boolean rememberApproval(Approval approval, String key) {
        return Boolean.TRUE.equals(withApproval(approval, () -> {
            sessionAutoApprove
                    .computeIfAbsent(approval.token().sessionId(), id -> ConcurrentHashMap.newKeySet())
                    .add(key);
            return true;
        }));
    }

    private <T> T withApproval(Approval approval, Supplier<T> action) {
        CopilotRunHandle run = approval.run();
        if (run == null) {
            // A run-scoped approval whose run handle is gone must never act, while an unscoped one
            // only needs a live token.
            return approval.scoped() ? null : withApprovalToken(approval.token(), action);
        }
        // Locks the run first and this object second (withApprovalToken is synchronized); callers
        // must not take these locks in the opposite order.
        synchronized (run) {
            // Hold the run's lock so it cannot finish or be cancelled between the check and the action.
            if (run.finished || run.cancelled()) return null;
            return withApprovalToken(approval.token(), action);
        }
    }

    private synchronized <T> T withApprovalToken(
            ApprovalToken token, Supplier<T> action) {
        // A token is live only while it is the very instance stored for its session, so
        // clearSession or modeChanged (which replace or drop the token) silently turn every queued
        // action holding the old token into a no-op that returns null.
        if (token == null || approvalTokens.get(token.sessionId()) != token) return null;
        return action.get();
    }

    private boolean activeRequest(String requestId) {
        if (!runByRequest.containsKey(requestId)) return true;
        CopilotRunHandle run = requestRun(requestId);
        return run != null && !run.finished && !run.cancelled();
    }
}

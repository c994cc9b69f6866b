/*
 * Decides whether an agent tool call may run now or must wait for the user, and turns tool results
 * that ask for input into pending interactions. Before execution, awaitConfirmationIfRequired and
 * awaitScopeApprovalIfRequired check the session's confirmation policy, risk tier, always-allow
 * grants, earlier approvals and scope contract. After execution, the handle…Suspension methods
 * read result flags such as awaitingResponse, waitForInput, awaitingFilePermission,
 * awaitingToolConfirmation and awaitingFileMutation. Each suspending path creates or acquires a
 * record in PendingConfirmationStore, registers its id with SessionManager, emits an
 * interaction_required event plus a pending_confirmation status delta, and returns a waiting
 * observation. resolveConfirmation later maps the user's decision back onto the action.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.ConfirmationPolicy;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.sql.SqlPredicates;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; every pending record lives in the store and every
 * session-side list lives in the session manager, so one instance can serve many sessions.
 */
public class ConfirmationHandler {

    /**
     * Logs each suspension, auto-approval and busy slot at info level, keyed by tool and
     * confirmation id.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfirmationHandler.class);

    private final PendingConfirmationStore pendingConfirmationStore;
    private final SessionManager sessionManager;
    /**
     * Passed as the wait time for tool confirmations, snippet writes and scope approvals; askUser,
     * renderUI, file-permission and file-mutation suspensions pass 0L instead.
     */
    private final long confirmationTimeoutMs;
    /**
     * Target of every interaction_required and auto-approval event, and the source of the current
     * emitter used for tool-use status deltas.
     */
    private final EventEmitterRegistry eventEmitterRegistry;
    /**
     * Optional; when null, the auto-approval branches skip writing audit records and the action
     * still proceeds.
     */
    private final AuditTrailService auditTrailService;

    /**
     * Plain wiring with no validation. A null store or session manager makes the confirmation and
     * suspension paths return null without creating a record.
     */
    public ConfirmationHandler(PendingConfirmationStore pendingConfirmationStore,
                               SessionManager sessionManager,
                               long confirmationTimeoutMs,
                               EventEmitterRegistry eventEmitterRegistry,
                               AuditTrailService auditTrailService) {
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.sessionManager = sessionManager;
        this.confirmationTimeoutMs = confirmationTimeoutMs;
        this.eventEmitterRegistry = eventEmitterRegistry;
        this.auditTrailService = auditTrailService;
    }

    /**
     * Returns null when the action may run now and a non-null observation when it must not run
     * yet. The checks run in this order: already approved, policy says no prompt, grant hit,
     * earlier approval, and finally a new prompt.
     */
    public AgentObservation awaitConfirmationIfRequired(AgentAction action, AgentContext context) {
        // An action that carries an approval, for example after resolveConfirmation marked it, is
        // never prompted again.
        if (action == null || context == null || action.isConfirmationApproved()) {
            return null;
        }

        // When the policy does not require a prompt, the call is audited as an auto-pass and
        // mutating executeCommand or fileOps calls receive confirmed=true before returning null.
        if (!requiresUserConfirmation(action, context)) {
            auditModeAutoPass(action, context);

            // Post-confirmation execution receipt: tool proceeds with confirmed=true
            injectApprovalReceipt(action);
            return null;
        }

        // Without a store or session manager there is nowhere to keep a prompt, so the action
        // proceeds as if no confirmation were needed.
        if (pendingConfirmationStore == null || sessionManager == null) {
            return null;
        }

        // The grant is matched on session, tool and args together. A hit marks the action
        // approved, announces the auto-approval, audits it with grant session_always_allow and
        // injects the receipt, so no record is created.
        if (pendingConfirmationStore.hasAlwaysAllowGrant(
                context.getSessionId(), action.getTool(), action.getArgs())) {
            log.info("[ConfirmationHandler] Session always-allow grant hit, auto-approving: sessionId={}, tool={}",
                    context.getSessionId(), action.getTool());
            action.setConfirmationApproved(true);
            // The event names the session and tool, and adds toolCallId only when the action has
            // one.
            if (eventEmitterRegistry != null) {
                Map<String, Object> autoEvent = new LinkedHashMap<>();
                autoEvent.put("sessionId", context.getSessionId());
                autoEvent.put("tool", action.getTool());
                if (action.getToolCallId() != null) autoEvent.put("toolCallId", action.getToolCallId());
                eventEmitterRegistry.emit("tool_confirmation_auto_approved", autoEvent);
            }
            if (auditTrailService != null) {
                Map<String, Object> details = new LinkedHashMap<>();
                details.put("tool", action.getTool());
                details.put("autoApproved", true);
                details.put("grant", "session_always_allow");
                // For executeQuery the audited SQL is the "sql" arg, falling back to "query"; for
                // example args {query: "SELECT 1"} record sql "SELECT 1". Other tools get no sql
                // detail.
                if ("executeQuery".equals(action.getTool()) && action.getArgs() != null) {
                    Object sql = action.getArgs().getOrDefault("sql", action.getArgs().get("query"));
                    if (sql != null) details.put("sql", String.valueOf(sql));
                }
                auditTrailService.record(context.getSessionId(), "tool_auto_approved", details);
            }
            // Inject execution receipt for the auto-approved case:
            // the tool call proceeds (executeCommand / fileOps) → attach confirmed=true.
            injectApprovalReceipt(action);
            return null;
        }

        // Looks for an approval already given to this exact session, tool, args and toolCallId.
        // When one is found, no new prompt is raised.
        Map<String, Object> priorApproval = pendingConfirmationStore.consumeApprovedToolConfirmation(
                context.getSessionId(),
                action.getTool(),
                action.getArgs(),
                action.getToolCallId());
        if (priorApproval != null) {
            // directExecutionStarted means the approval already ran the tool, so the stored
            // outcome is replayed instead of running it a second time.
            if (Boolean.TRUE.equals(priorApproval.get("directExecutionStarted"))) {
                // A Map result is copied into a fresh LinkedHashMap for the observation. Any other
                // value counts as no result.
                Map<String, Object> priorResult = priorApproval.get("directExecutionResult") instanceof Map<?, ?> result
                        ? new LinkedHashMap<>((Map<String, Object>) result) : null;
                // A completed run with a stored result maps to success when its "success" is TRUE.
                // Otherwise it maps to failure using its "error" text, or a fixed text when
                // "error" is absent.
                if (Boolean.TRUE.equals(priorApproval.get("directExecutionCompleted")) && priorResult != null) {
                    return Boolean.TRUE.equals(priorResult.get("success"))
                            ? AgentObservation.success(priorResult, 0L)
                            : AgentObservation.failure(String.valueOf(priorResult.getOrDefault("error", "Confirmed tool execution failed")), 0L);
                }
                // Started but not completed, or completed without a result: the outcome is
                // unknown, so the call fails instead of re-running.
                return AgentObservation.failure(
                        "Confirmed tool execution was already started; verify its outcome before retrying.",
                        0L);
            }
            // A plain approval without direct execution only marks the action approved; returning
            // null lets the caller run it.
            log.info("[ConfirmationHandler] Consumed prior approval for tool={}, skipping re-confirmation",
                    action.getTool());
            action.setConfirmationApproved(true);
            return null;
        }

        // From here a new prompt is created. The message is a fixed header, a blank line, then the
        // tool-specific reason from buildConfirmationReason.
        String sessionId = context.getSessionId();
        String riskReason = buildConfirmationReason(action);
        String title = "批准后继续执行工具";
        String message = "当前步骤涉及潜在写操作或高风险动作，需用户确认后继续。\n\n" + riskReason;
        // The record type is tool_confirmation_required. Args are copied into a new map, and a
        // null args map becomes an empty one.
        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId,
                "tool_confirmation_required",
                title,
                message,
                action.getTool(),
                new LinkedHashMap<>(action.getArgs() != null ? action.getArgs() : Collections.emptyMap()));
        String confirmationId = (String) confirmation.get("id");
        // Always-allow is offered only when the store can derive a grant key for this tool and
        // args; a null key means the UI must not offer it.
        confirmation.put("alwaysAllowAllowed",
                PendingConfirmationStore.alwaysAllowGrantKey(action.getTool(),
                        action.getArgs() != null ? action.getArgs() : Collections.emptyMap()) != null);
        if (action.getToolCallId() != null) {
            confirmation.put("toolCallId", action.getToolCallId());
        }
        // Runs after alwaysAllowAllowed and toolCallId are put on the record; keep any new record
        // keys above this call.
        pendingConfirmationStore.persistCurrent(confirmationId);
        // Links the action to its record so the decision can later be matched to this call, and
        // lists the id on the session as pending.
        action.setConfirmationId(confirmationId);
        sessionManager.addPendingConfirmation(sessionId, confirmationId);

        // Both "confirmationId" and "id" carry the same value, and the message is sent as both
        // "message" and "question". Title, message and args are read back from the stored record.
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("confirmationId", confirmationId);
        eventData.put("id", confirmationId);
        eventData.put("interactionType", "confirm");
        eventData.put("source", "guard");
        eventData.put("title", confirmation.get("title"));
        eventData.put("message", confirmation.get("message"));
        eventData.put("question", confirmation.get("message"));
        eventData.put("tool", action.getTool());
        eventData.put("args", confirmation.get("args"));
        eventData.put("alwaysAllowAllowed", Boolean.TRUE.equals(confirmation.get("alwaysAllowAllowed")));
        if (action.getToolCallId() != null) eventData.put("toolCallId", action.getToolCallId());
        eventEmitterRegistry.emit("interaction_required", eventData);
        // Moves the tool-use status of this call to pending_confirmation with the interaction kind
        // "confirm".
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "confirm");

        log.info("[ConfirmationHandler] Confirmation required, suspending: tool={}, confirmationId={}, timeoutMs={}",
                action.getTool(), confirmationId, confirmationTimeoutMs);
        // Waits for the configured timeout; the caller stops executing this action until a
        // decision arrives.
        return AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), confirmationTimeoutMs);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Resume: resolve confirmation and continue/fail
    // ═══════════════════════════════════════════════════════════════

    /**
     * Resolve a confirmation decision.
     *
     * @return AgentObservation to feed back, or null if approved (action should proceed)
     */
    public AgentObservation resolveConfirmation(AgentAction action,
                                                String confirmationId,
                                                Map<String, Object> decision) {
        // The decision map must be non-null. A missing status reads as "pending", which matches
        // neither branch and ends in the final failure; for example {"status":"pending"} fails
        // with the status text appended.
        String status = String.valueOf(decision.getOrDefault("status", "pending"));

        // Approval marks the action approved and returns null so the caller runs it.
        if ("approved".equals(status)) {
            action.setConfirmationApproved(true);
            // A Map under "args" replaces the action's args wholesale with a copy, so args edited
            // in the prompt take effect. A missing or non-Map value keeps the original args.
            Object approvedArgs = decision.get("args");
            if (approvedArgs instanceof Map<?, ?> approvedArgMap) {
                Map<String, Object> typedArgs = new LinkedHashMap<>((Map<String, Object>) approvedArgMap);
                action.setArgs(typedArgs);
            }
            // Moves this call's tool-use status from pending_confirmation to running.
            AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                    action.getToolCallId(), "running");
            return null;
        }

        if ("rejected".equals(status)) {
            // A rejection fails the action with the user's reason when one is given, or with a
            // fixed default text otherwise.
            String reason = decision.get("reason") != null ? String.valueOf(decision.get("reason"))
                    : "用户拒绝执行该操作";
            return AgentObservation.failure(reason, 0L);
        }

        return AgentObservation.failure("确认状态异常: " + status, 0L);
    }

    // ═══════════════════════════════════════════════════════════════
    //  ask_user suspension
    // ═══════════════════════════════════════════════════════════════

    /**
     * Handle askUser suspension — when the tool returns awaitingResponse=true,
     * create a pendingQuestion and return a waiting observation.
     *
     * @return AgentObservation waiting for answer, or null to continue
     */
    public AgentObservation handleAskUserSuspension(AgentAction action,
                                                     Map<String, Object> result,
                                                     AgentContext context) {
        // Returns null (no suspension) unless the tool is askUser and its result sets
        // awaitingResponse to TRUE.
        if (action == null || result == null || context == null) return null;
        String toolName = action.getTool();
        // renderUI results are handled by handleRenderUIInputSuspension, not here.
        if ("renderUI".equals(toolName)) {
            return null;
        }
        if (!"askUser".equals(toolName)) return null;
        if (!Boolean.TRUE.equals(result.get("awaitingResponse"))) return null;
        // Without a store or session manager no question can be kept, so the run continues.
        if (pendingConfirmationStore == null || sessionManager == null) return null;

        String sessionId = context.getSessionId();
        // A non-String question becomes "". Options are each turned into text, so [1, "b"] becomes
        // ["1", "b"]; a non-List value gives no options.
        String question = result.get("question") instanceof String q ? q : "";
        List<String> options = result.get("options") instanceof List<?> l
                ? l.stream().map(String::valueOf).toList() : List.of();
        // Free text is always allowed alongside the options.
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("question", question);
        args.put("options", options);
        args.put("freeTextAllowed", true);

        // The record's type is the tool name, askUser, rather than tool_confirmation_required; the
        // question serves as the record's message.
        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId, toolName, "Agent 需要你的输入", question, toolName, args);
        String confirmationId = (String) confirmation.get("id");
        if (action.getToolCallId() != null) confirmation.put("toolCallId", action.getToolCallId());
        // Persisted after toolCallId is put on the record.
        pendingConfirmationStore.persistCurrent(confirmationId);
        action.setConfirmationId(confirmationId);
        sessionManager.addPendingConfirmation(sessionId, confirmationId);

        // The event uses interaction kind "ask" and source "llm", because the agent itself asked,
        // unlike the "guard" prompts raised by policy checks.
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("id", confirmationId);
        eventData.put("confirmationId", confirmationId);
        eventData.put("interactionType", "ask");
        eventData.put("source", "llm");
        eventData.put("title", "Agent 需要你的输入");
        eventData.put("question", question);
        eventData.put("message", question);
        eventData.put("options", options);
        eventData.put("freeTextAllowed", true);
        eventData.put("tool", toolName);
        if (action.getToolCallId() != null) eventData.put("toolCallId", action.getToolCallId());
        eventEmitterRegistry.emit("interaction_required", eventData);
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "ask");

        log.info("[ConfirmationHandler] askUser suspension: confirmationId={}, question={}",
                confirmationId, question);
        // Waits with 0L, not the configured timeout used for tool confirmations.
        return AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), 0L);
    }

    /**
     * renderUI with waitForInput: the card's Form/Confirmation is answered under a pending
     * confirmation, and the run waits for it as for an askUser question. The result keeps the
     * card (spec) and carries the confirmation's id.
     */
    public AgentObservation handleRenderUIInputSuspension(AgentAction action,
                                                          Map<String, Object> result,
                                                          AgentContext context) {
        // Suspends only renderUI calls whose result sets waitForInput to TRUE; any other result
        // returns null.
        if (action == null || result == null || context == null) return null;
        if (!"renderUI".equals(action.getTool()) || !Boolean.TRUE.equals(result.get("waitForInput"))) return null;
        if (pendingConfirmationStore == null || sessionManager == null) return null;

        String sessionId = context.getSessionId();
        // vizTitle is used when it is a String, and the same text serves as both the record's
        // title and its message.
        String title = result.get("vizTitle") instanceof String t ? t : "Agent 需要你的输入";
        Map<String, Object> args = new LinkedHashMap<>();
        // Only the card's spec is stored, under "spec".
        args.put("spec", result.get("spec"));
        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId, "renderUI", title, title, "renderUI", args);
        String confirmationId = (String) confirmation.get("id");
        if (action.getToolCallId() != null) confirmation.put("toolCallId", action.getToolCallId());
        pendingConfirmationStore.persistCurrent(confirmationId);
        action.setConfirmationId(confirmationId);
        sessionManager.addPendingConfirmation(sessionId, confirmationId);
        // The id is written into the tool result itself, so the card returned to the caller
        // carries it.
        result.put("confirmationId", confirmationId);

        // The event uses interaction kind "render_ui" and forwards the spec so the card can be
        // shown.
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("id", confirmationId);
        eventData.put("confirmationId", confirmationId);
        eventData.put("interactionType", "render_ui");
        eventData.put("source", "llm");
        eventData.put("title", title);
        eventData.put("spec", result.get("spec"));
        eventData.put("tool", "renderUI");
        if (action.getToolCallId() != null) eventData.put("toolCallId", action.getToolCallId());
        eventEmitterRegistry.emit("interaction_required", eventData);
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "render_ui");

        // Unlike the other waits, this observation also carries the result, so the card is kept
        // while the run waits.
        AgentObservation waiting = AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), 0L);
        waiting.setResult(result);
        return waiting;
    }

    // ═══════════════════════════════════════════════════════════════
    //  File access confirmation for external paths
    // ═══════════════════════════════════════════════════════════════

    /**
     * Handle file access permission suspension — when a tool result carries
     * {@code awaitingFilePermission=true}, this method creates a {@code file_access_required}
     * interaction and returns a waiting observation (same pattern as {@link #handleAskUserSuspension}).
     *
     * @return AgentObservation waiting for user decision, or null if not a file permission request
     */
    public AgentObservation handleFilePermissionSuspension(AgentAction action,
                                                            Map<String, Object> result,
                                                            AgentContext context) {
        // Suspends only when the result sets awaitingFilePermission to TRUE.
        if (action == null || result == null || context == null) return null;
        if (!Boolean.TRUE.equals(result.get("awaitingFilePermission"))) return null;
        if (pendingConfirmationStore == null || sessionManager == null) return null;

        String sessionId = context.getSessionId();
        // Target defaults to "" and permission to "file:read". Description defaults to a fixed
        // text followed by the target.
        String target = result.get("target") instanceof String t ? t : "";
        String permission = result.get("permission") instanceof String p ? p : "file:read";
        boolean isDir = Boolean.TRUE.equals(result.get("isDir"));
        String description = result.get("description") instanceof String d ? d
                : "访问工作区外文件：" + target;

        // Store target, permission kind, and directory flag in args alongside the original tool args.
        Map<String, Object> args = new LinkedHashMap<>(
                action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
        // These three keys are read back from the stored record by emitFileAccessInteraction and
        // fileAccessSlotTarget.
        args.put("__permTarget", target);
        args.put("__permKind", permission);
        args.put("__permIsDir", isDir);

        // One file-permission slot per session: if another call already holds it, this call is not
        // suspended but gets a failure observation and should be retried after the open prompt is answered.
        Map<String, Object> confirmation = pendingConfirmationStore.acquireFileAccessConfirmation(
                sessionId, "Agent 请求访问文件", description, action.getTool(), args, action.getToolCallId());
        String confirmationId = (String) confirmation.get("id");
        String slotToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
        // The call owns the slot when the slot has no toolCallId, the action has none, or the two
        // match. For example, slot "c1" and action "c2" is not owned, while slot "c1" and a null
        // action id is owned.
        boolean ownsSlot = slotToolCallId == null || action.getToolCallId() == null
                || slotToolCallId.equals(action.getToolCallId());

        if (!ownsSlot) {
            // Re-emit the open question so the UI still shows it, then fail this call without suspending.
            emitFileAccessInteraction(confirmation);
            // The message names the target the open slot is waiting on, not this call's target.
            String heldTarget = fileAccessSlotTarget(confirmation);
            log.info("[ConfirmationHandler] file permission slot busy (tool={} heldBy={} target={}), deferring target={}",
                    action.getTool(), confirmationId, heldTarget, target);
            return AgentObservation.failure(
                    "文件访问权限确认排队中：正在等待用户批准访问 " + heldTarget + "。"
                            + "本次对 " + target + " 的访问未执行 —— 请在该文件获得授权后重新调用 " + action.getTool() + " 读取它。",
                    0L);
        }

        // We own the open slot — summon the picker for it and suspend.
        action.setConfirmationId(confirmationId);
        // Only the owning call registers the id with the session and suspends; a non-owner returns
        // a failure and registers nothing.
        sessionManager.addPendingConfirmation(sessionId, confirmationId);
        emitFileAccessInteraction(confirmation);
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "file_permission");

        log.info("[ConfirmationHandler] file permission suspension: tool={}, confirmationId={}, permission={}, target={}",
                action.getTool(), confirmationId, permission, target);
        // Waits with 0L, like the askUser path.
        return AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), 0L);
    }

    /**
     * Broadcast a pending file_access_required interaction, built solely from the
     * stored confirmation record.
     */
    private void emitFileAccessInteraction(Map<String, Object> confirmation) {
        // Built only from the record, so re-emitting a busy slot shows the holder's target,
        // permission and tool, not the caller's.
        if (eventEmitterRegistry == null || confirmation == null) return;
        // A record without a Map under "args" yields empty slot args, so target, permission and
        // isDir fall back to "", file:read and false.
        Map<String, Object> slotArgs = confirmation.get("args") instanceof Map<?, ?> m
                ? castArgs(m) : Collections.emptyMap();
        String confirmationId = (String) confirmation.get("id");
        String message = confirmation.get("message") instanceof String s ? s : "";
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("id", confirmationId);
        eventData.put("confirmationId", confirmationId);
        eventData.put("interactionType", "file_permission");
        eventData.put("source", "guard");
        eventData.put("type", "file_access_required");
        eventData.put("title", confirmation.get("title") instanceof String t ? t : "Agent 请求访问文件");
        eventData.put("message", message);
        eventData.put("question", message);
        eventData.put("target", fileAccessSlotTarget(confirmation));
        // Permission and directory flag come from the __permKind and __permIsDir keys written by
        // handleFilePermissionSuspension.
        eventData.put("permission", slotArgs.get("__permKind") instanceof String k ? k : "file:read");
        eventData.put("isDir", Boolean.TRUE.equals(slotArgs.get("__permIsDir")));
        // The tool that raised the request; falls back to fileOps when the record has none.
        eventData.put("tool", confirmation.get("tool") instanceof String tn && !tn.isBlank() ? tn : "fileOps");
        // toolCallId is included only when the record holds it as a String.
        if (confirmation.get("toolCallId") instanceof String tcId) eventData.put("toolCallId", tcId);
        eventEmitterRegistry.emit("interaction_required", eventData);
    }

    /** The target a file-access slot is for, from its stored __permTarget arg ("" when unknown). */
    private static String fileAccessSlotTarget(Map<String, Object> confirmation) {
        // A null record or one without Map args yields "".
        Map<String, Object> slotArgs = confirmation != null && confirmation.get("args") instanceof Map<?, ?> m
                ? castArgs(m) : Collections.emptyMap();
        return slotArgs.get("__permTarget") instanceof String s ? s : "";
    }

    // ═══════════════════════════════════════════════════════════════
    //  Snippet write confirmation (write-type SQL in knowledge snippets)
    // ═══════════════════════════════════════════════════════════════

    /**
     * When the tool result contains awaitingToolConfirmation=true, wrap the resolved
     * snippet SQL into a confirmation flow so approval works through resolveConfirmation.
     */
    public AgentObservation handleSnippetWriteSuspension(AgentAction action,
                                                          Map<String, Object> result,
                                                          AgentContext context) {
        // Suspends only when the result sets awaitingToolConfirmation to TRUE and carries
        // non-blank resolvedSql; a blank resolvedSql returns null without a prompt.
        if (action == null || result == null || context == null) return null;
        if (!Boolean.TRUE.equals(result.get("awaitingToolConfirmation"))) return null;
        if (pendingConfirmationStore == null || sessionManager == null) return null;

        String sessionId = context.getSessionId();
        String resolvedSql = result.get("resolvedSql") instanceof String s ? s : "";
        String snippetName = result.get("snippetName") instanceof String n ? n : "";
        if (resolvedSql.isBlank()) return null;

        // Args are copied from the action. The pre-set confirmed flag is dropped and sql is
        // overwritten with the resolved snippet text shown in the prompt.
        Map<String, Object> args = new LinkedHashMap<>(
                action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
        args.remove("confirmed");
        args.put("sql", resolvedSql);

        // The message names the snippet and embeds the SQL in a fenced sql block.
        String message = "执行 SQL 片段「" + snippetName + "」（写入型）：\n\n"
                + "```sql\n" + resolvedSql + "\n```";

        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId, "tool_confirmation_required",
                "批准后执行 SQL 片段", message, action.getTool(), args);
        String confirmationId = (String) confirmation.get("id");
        // Always-allow is never offered for snippet writes, whatever the grant key would be.
        confirmation.put("alwaysAllowAllowed", false);
        if (action.getToolCallId() != null) confirmation.put("toolCallId", action.getToolCallId());
        // Persisted after alwaysAllowAllowed and toolCallId are set.
        pendingConfirmationStore.persistCurrent(confirmationId);
        action.setConfirmationId(confirmationId);
        sessionManager.addPendingConfirmation(sessionId, confirmationId);

        // Same event shape as the tool confirmation in awaitConfirmationIfRequired, with
        // interaction kind "confirm" and source "guard".
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("confirmationId", confirmationId);
        eventData.put("id", confirmationId);
        eventData.put("interactionType", "confirm");
        eventData.put("source", "guard");
        eventData.put("title", confirmation.get("title"));
        eventData.put("message", confirmation.get("message"));
        eventData.put("question", confirmation.get("message"));
        eventData.put("tool", action.getTool());
        eventData.put("args", confirmation.get("args"));
        eventData.put("alwaysAllowAllowed", Boolean.TRUE.equals(confirmation.get("alwaysAllowAllowed")));
        if (action.getToolCallId() != null) eventData.put("toolCallId", action.getToolCallId());
        eventEmitterRegistry.emit("interaction_required", eventData);
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "confirm");

        log.info("[ConfirmationHandler] snippet write suspension: confirmationId={}, snippet={}",
                confirmationId, snippetName);
        // Uses the configured timeout, like other tool confirmations.
        return AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), confirmationTimeoutMs);
    }

    // ═══════════════════════════════════════════════════════════════
    //  File mutation confirmation
    // ═══════════════════════════════════════════════════════════════

    /**
     * When a tool result carries {@code awaitingFileMutation=true}, this method creates a
     * {@code file_mutation_required} interaction and returns a waiting observation
     * (same pattern as {@link #handleFilePermissionSuspension}).
     */
    public AgentObservation handleFileMutationSuspension(AgentAction action,
                                                          Map<String, Object> result,
                                                          AgentContext context) {
        // Suspends only when the result sets awaitingFileMutation to TRUE.
        if (action == null || result == null || context == null) return null;
        if (!Boolean.TRUE.equals(result.get("awaitingFileMutation"))) return null;
        if (pendingConfirmationStore == null || sessionManager == null) return null;

        String sessionId = context.getSessionId();
        // Action comes from the result's "action", else from the args' "action", else "". It is
        // used only in the log line and the busy message.
        String mutationAction = result.get("action") instanceof String a ? a
                : (action.getArgs() != null && action.getArgs().get("action") instanceof String aa ? aa : "");
        // The tool's own approval text is used when given, otherwise a fixed text.
        String approvalMessage = result.get("approvalMessage") instanceof String m ? m
                : "Agent 请求执行文件变更操作";

        Map<String, Object> args = new LinkedHashMap<>(
                action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
        // Remove "confirmed" from the stored args
        args.remove("confirmed");

        // The file-mutation slot works like the file-permission slot: the returned record may
        // belong to another call.
        Map<String, Object> confirmation = pendingConfirmationStore.acquireFileMutationConfirmation(
                sessionId, "Agent 请求执行文件变更", approvalMessage, action.getTool(), args, action.getToolCallId());
        String confirmationId = (String) confirmation.get("id");
        String slotToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
        // Same rule as for file permission: no toolCallId on either side, or matching ids, means
        // this call owns the slot.
        boolean ownsSlot = slotToolCallId == null || action.getToolCallId() == null
                || slotToolCallId.equals(action.getToolCallId());

        if (!ownsSlot) {
            // Another call holds the slot: re-emit its question and fail this call without suspending.
            emitFileMutationInteraction(confirmation);
            // The busy message names the action the open slot is waiting on, taken from the
            // holder's stored args.
            String heldAction = fileMutationSlotAction(confirmation);
            log.info("[ConfirmationHandler] file mutation slot busy (tool={} heldBy={} action={}), deferring action={}",
                    action.getTool(), confirmationId, heldAction, mutationAction);
            return AgentObservation.failure(
                    "文件变更确认排队中：正在等待用户批准 " + heldAction + " 操作。"
                            + "本次 " + mutationAction + " 未执行 —— 请在该操作获批后重新调用 " + action.getTool() + "。",
                    0L);
        }

        // Only the owner links the id, registers it with the session and then emits. A non-owner
        // has already returned a failure above.
        action.setConfirmationId(confirmationId);
        sessionManager.addPendingConfirmation(sessionId, confirmationId);
        emitFileMutationInteraction(confirmation);
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "file_mutation");

        log.info("[ConfirmationHandler] file mutation suspension: tool={}, confirmationId={}, action={}",
                action.getTool(), confirmationId, mutationAction);
        // Waits with 0L, like the other file suspension.
        return AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), 0L);
    }

    /** Broadcast a pending file_mutation_required interaction (self-contained from the record). */
    private void emitFileMutationInteraction(Map<String, Object> confirmation) {
        // Nothing is sent when the registry or record is null. The event is built only from the
        // record, as in emitFileAccessInteraction.
        if (eventEmitterRegistry == null || confirmation == null) return;
        Map<String, Object> slotArgs = confirmation.get("args") instanceof Map<?, ?> m
                ? castArgs(m) : Collections.emptyMap();
        String confirmationId = (String) confirmation.get("id");
        String message = confirmation.get("message") instanceof String s ? s : "";
        Map<String, Object> eventData = new LinkedHashMap<>();
        eventData.put("id", confirmationId);
        eventData.put("confirmationId", confirmationId);
        eventData.put("interactionType", "file_mutation");
        eventData.put("source", "guard");
        eventData.put("type", "file_mutation_required");
        eventData.put("title", confirmation.get("title") instanceof String t ? t : "Agent 请求执行文件变更");
        eventData.put("message", message);
        eventData.put("question", message);
        // Action is read from the stored args, so a busy-slot re-emit shows the holder's action.
        eventData.put("action", fileMutationSlotAction(confirmation));
        // Only keys present with non-null values are forwarded; absent ones are left out of the
        // event instead of being sent as null.
        copyIfPresent(eventData, slotArgs, "operations");
        copyIfPresent(eventData, slotArgs, "files");
        copyIfPresent(eventData, slotArgs, "targetDir");
        copyIfPresent(eventData, slotArgs, "tags");
        copyIfPresent(eventData, slotArgs, "keepPaths");
        // The mutating tool; falls back to localFileBrowser when the record has none.
        eventData.put("tool", confirmation.get("tool") instanceof String tn && !tn.isBlank() ? tn : "localFileBrowser");
        if (confirmation.get("toolCallId") instanceof String tcId) eventData.put("toolCallId", tcId);
        eventEmitterRegistry.emit("interaction_required", eventData);
    }

    /** The action a file-mutation slot is for, from its stored slot args ("" when unknown). */
    private static String fileMutationSlotAction(Map<String, Object> confirmation) {
        // A null record, or one without Map args, yields "".
        Map<String, Object> slotArgs = confirmation != null && confirmation.get("args") instanceof Map<?, ?> m
                ? castArgs(m) : Collections.emptyMap();
        return slotArgs.get("action") instanceof String s ? s : "";
    }

    /**
     * Skips null values, so an existing key in the target is never overwritten with null.
     */
    private static void copyIfPresent(Map<String, Object> target, Map<String, Object> source, String key) {
        Object v = source.get(key);
        if (v != null) target.put(key, v);
    }

    /**
     * An unchecked view of the same map with no copy and no key check; any map passes through and
     * is read by key lookups only.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castArgs(Map<?, ?> raw) {
        return (Map<String, Object>) raw;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Scope change detection
    // ═══════════════════════════════════════════════════════════════

    public AgentObservation awaitScopeApprovalIfRequired(AgentAction action, AgentContext context) {
        // Returns null (no approval needed) when any collaborator or argument is missing or the
        // session id is blank.
        if (action == null || context == null || pendingConfirmationStore == null || sessionManager == null) {
            return null;
        }
        String sessionId = context.getSessionId();
        if (sessionId == null || sessionId.isBlank()) return null;

        Session session = sessionManager.getSession(sessionId);
        // A session without a scope contract, or with an empty one, is never asked for scope
        // approval.
        if (session == null || session.getScopeContract() == null || session.getScopeContract().isEmpty()) {
            return null;
        }

        ScopeDecision decision = evaluateScopeDecision(action, session.getScopeContract());
        if (!decision.requiresApproval()) return null;

        // Confirmation args are the action's args plus the decision's flags. In every decision
        // evaluateScopeDecision builds, the three allow flags are false, and mutatingSql is true
        // only for a write-type executeQuery.
        Map<String, Object> confirmationArgs = new LinkedHashMap<>(
                action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
        confirmationArgs.put("allowFileWrite", decision.allowFileWrite());
        confirmationArgs.put("allowSchemaMutation", decision.allowSchemaMutation());
        confirmationArgs.put("allowDataMutation", decision.allowDataMutation());
        confirmationArgs.put("mutatingSql", decision.mutatingSql());

        // The record type is scope_change_detected, and its message is the decision's reason.
        Map<String, Object> confirmation = pendingConfirmationStore.create(
                sessionId,
                "scope_change_detected",
                "确认任务范围变更",
                decision.reason(),
                action.getTool(),
                confirmationArgs);
        String confirmationId = (String) confirmation.get("id");
        // toolCallId is added, and persistCurrent is called, only inside this branch when the
        // action has a toolCallId.
        if (action.getToolCallId() != null) {
            confirmation.put("toolCallId", action.getToolCallId());
            pendingConfirmationStore.persistCurrent(confirmationId);
        }
        sessionManager.addPendingConfirmation(sessionId, confirmationId);
        // The session's run context is updated with "act" and "paused" before the event goes out.
        sessionManager.updateRunContext(sessionId, "act", "paused", null);

        // Unlike the tool confirmation event, this one also carries type scope_change_detected and
        // a fixed riskLevel of "high".
        Map<String, Object> scopeEventData = new LinkedHashMap<>();
        scopeEventData.put("confirmationId", confirmationId);
        scopeEventData.put("id", confirmationId);
        scopeEventData.put("interactionType", "confirm");
        scopeEventData.put("source", "guard");
        scopeEventData.put("type", "scope_change_detected");
        scopeEventData.put("title", confirmation.get("title"));
        scopeEventData.put("message", confirmation.get("message"));
        scopeEventData.put("question", confirmation.get("message"));
        scopeEventData.put("tool", action.getTool());
        scopeEventData.put("args", confirmation.get("args"));
        scopeEventData.put("riskLevel", "high");
        if (action.getToolCallId() != null) scopeEventData.put("toolCallId", action.getToolCallId());
        eventEmitterRegistry.emit("interaction_required", scopeEventData);
        AgentEventEmitter.emitToolUseStatusDelta(eventEmitterRegistry.currentEmitter(),
                action.getToolCallId(), "pending_confirmation", "scope_change_detected");

        log.info("[ConfirmationHandler] Scope approval required, suspending: tool={}, confirmationId={}, timeoutMs={}",
                action.getTool(), confirmationId, confirmationTimeoutMs);
        // Waits for the configured timeout, the same as tool confirmations.
        return AgentObservation.waitingConfirmation(confirmationId, action.getToolCallId(), confirmationTimeoutMs);
    }

    /**
     * Package-private so it can be called without a session. A missing action or contract returns
     * none().
     */
    ScopeDecision evaluateScopeDecision(AgentAction action, Map<String, Object> scopeContract) {
        if (action == null || scopeContract == null) return ScopeDecision.none();
        // A missing requiresApprovalOnScopeChange counts as TRUE. Any other value, including false
        // or the string "true", turns scope checks off.
        if (!Boolean.TRUE.equals(scopeContract.getOrDefault("requiresApprovalOnScopeChange", Boolean.TRUE))) {
            return ScopeDecision.none();
        }

        String tool = action.getTool();
        boolean mutatingQuery = false;
        // Only executeQuery is checked for mutating SQL, using the "sql" arg, else "query", else
        // "". For other tools mutatingQuery stays false.
        if ("executeQuery".equals(tool)) {
            String sql = action.getArgs() != null
                    ? String.valueOf(action.getArgs().getOrDefault("sql", action.getArgs().getOrDefault("query", "")))
                    : "";
            mutatingQuery = SqlPredicates.isMutatingSql(sql);
        }

        // A non-List forbiddenActions is treated as empty. Entries are compared to the tool name
        // by equality.
        List<String> forbiddenActions = scopeContract.get("forbiddenActions") instanceof List<?>
                ? (List<String>) scopeContract.get("forbiddenActions") : Collections.emptyList();
        // The forbidden check runs first, so a forbidden tool gets this reason even when its
        // capability is allowed.
        if (tool != null && forbiddenActions.contains(tool)) {
            return new ScopeDecision(true, "工具 " + tool + " 已被明确禁止，需要用户确认后才能使用。",
                    false, false, false, mutatingQuery);
        }

        List<String> allowedCapabilities = scopeContract.get("allowedCapabilities") instanceof List<?>
                ? (List<String>) scopeContract.get("allowedCapabilities") : Collections.emptyList();
        // An empty allowedCapabilities list places no restriction. Otherwise the tool and args
        // must pass CompletionContractBuilder.isCapabilityAllowed against the list turned into a
        // set.
        if (tool != null && !allowedCapabilities.isEmpty()
                && !CompletionContractBuilder.isCapabilityAllowed(
                new LinkedHashSet<>(allowedCapabilities), tool, action.getArgs())) {
            // The capabilities this call would need appear in the reason in Set text form, for
            // example "[a, b]".
            Set<String> requestedCapabilities = CompletionContractBuilder.resolveCapabilityCodesForTool(tool, action.getArgs());
            return new ScopeDecision(true,
                    "该操作缺少执行能力授权，需要用户确认后才能继续。\n\n新增 capability: " + requestedCapabilities,
                    false, false, false, mutatingQuery);
        }

        return ScopeDecision.none();
    }

    // ═══════════════════════════════════════════════════════════════
    //  Helpers
    // ═══════════════════════════════════════════════════════════════

    private boolean requiresUserConfirmation(AgentAction action, AgentContext context) {
        // A null action or tool never needs confirmation, which also keeps a null tool out of
        // buildConfirmationReason's switch.
        if (action == null || action.getTool() == null) return false;
        String tool = action.getTool();
        // Delegate to ActionRiskClassifier and the session's confirmation policy.
        ConfirmationPolicy policy = ConfirmationPolicy.AUTO;
        if (context != null && sessionManager != null) {
            String sessionId = context.getSessionId();
            if (sessionId != null) {
                com.mivelor.server.agent.session.Session session =
                        sessionManager.getSession(sessionId);
                if (session != null && session.getConfirmationPolicy() != null) {
                    policy = ConfirmationPolicy.fromString(session.getConfirmationPolicy());
                }
            }
        }
        // The risk tier comes from the tool and args; the policy alone decides whether that tier
        // needs a prompt.
        ActionRiskClassifier.RiskTier tier = ActionRiskClassifier.classify(tool, action.getArgs());
        return policy.requiresConfirmation(tier);
    }

    /**
     * Called only when no prompt is needed, and re-derives tier and policy the same way as
     * requiresUserConfirmation. Read-only or unclassified calls, or missing audit service or
     * session id, produce no record.
     */
    private void auditModeAutoPass(AgentAction action, AgentContext context) {
        if (auditTrailService == null || context == null || context.getSessionId() == null) return;
        ActionRiskClassifier.RiskTier tier = ActionRiskClassifier.classify(action.getTool(), action.getArgs());
        if (tier == null || tier == ActionRiskClassifier.RiskTier.R0_READONLY) return;
        ConfirmationPolicy policy = ConfirmationPolicy.AUTO;
        if (sessionManager != null) {
            com.mivelor.server.agent.session.Session session =
                    sessionManager.getSession(context.getSessionId());
            if (session != null && session.getConfirmationPolicy() != null) {
                policy = ConfirmationPolicy.fromString(session.getConfirmationPolicy());
            }
        }
        // Mirrors the caller's decision: if this policy would have prompted, nothing is audited as
        // auto-approved.
        if (policy.requiresConfirmation(tier)) return;
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("tool", action.getTool());
        details.put("tier", tier.name());
        details.put("mode", policy.name());
        details.put("autoApproved", true);
        // permission_mode marks approval by the session's mode, as opposed to session_always_allow
        // used for grant hits.
        details.put("grant", "permission_mode");
        auditTrailService.record(context.getSessionId(), "tool_auto_approved", details);
    }

    /**
     * Inject {@code confirmed=true} into mutating tool calls that were
     * just fast-tracked through confirmation (by permission mode or
     * always-allow grant).  This converts the pre-execution prompt
     * into a post-confirmation execution receipt.
     */
    private void injectApprovalReceipt(AgentAction action) {
        // Only executeCommand and fileOps calls with non-null args and a non-read-only tier are
        // changed. The action's own args map gets confirmed=true in place, so the tool runs as
        // already confirmed.
        if (action.getArgs() == null) return;
        String tool = action.getTool();
        if (!("executeCommand".equals(tool) || "fileOps".equals(tool))) return;
        ActionRiskClassifier.RiskTier tier = ActionRiskClassifier.classify(tool, action.getArgs());
        if (tier == null || tier == ActionRiskClassifier.RiskTier.R0_READONLY) return;
        action.getArgs().put("confirmed", true);
    }

    /**
     * On the only call path the tool is non-null, because requiresUserConfirmation returns false
     * for a null tool. The text returned is appended to the prompt message.
     */
    private String buildConfirmationReason(AgentAction action) {
        if (action == null) return "检测到高风险动作。";
        return switch (action.getTool()) {
            case "saveReport" -> "该操作会将分析结果写入 Workspace 报告文件。";
            // For aigc the reason depends on args.action: removeSlide, then removeElement, else a
            // generic edit text. Missing args or action give the generic text.
            case "aigc" -> {
                Object aigcAction = action.getArgs() != null ? action.getArgs().get("action") : null;
                yield "removeSlide".equals(aigcAction)
                        ? "该操作将删除一个幻灯片页面及其全部元素。"
                        : "removeElement".equals(aigcAction)
                        ? "该操作将删除幻灯片页面上的一个元素。"
                        : "该操作将修改 AIGC 项目内容。";
            }
            case "executeSqlSnippet" -> "该操作会执行 SQL 知识库片段，可能包含多语句或写入行为。";
            // executeQuery reads "sql", else "query", else "", and picks the write/DDL text only
            // when SqlPredicates.isMutatingSql reports it.
            case "executeQuery" -> {
                String sql = action.getArgs() != null
                        ? String.valueOf(action.getArgs().getOrDefault("sql", action.getArgs().getOrDefault("query", "")))
                        : "";
                yield SqlPredicates.isMutatingSql(sql)
                        ? "该 SQL 被识别为写入/DDL 类语句，继续执行将对数据或对象产生影响。"
                        : "该操作将执行 SQL 查询。";
            }
            // Any other tool that needs a prompt gets a generic side-effect text.
            default -> "该操作存在潜在副作用。";
        };
    }

    // ═══════════════════════════════════════════════════════════════
    //  Types
    // ═══════════════════════════════════════════════════════════════

    record ScopeDecision(boolean requiresApproval, String reason,
                                boolean allowFileWrite, boolean allowSchemaMutation,
                                boolean allowDataMutation, boolean mutatingSql) {
        /**
         * No approval, an empty reason and all flags false; returned for every case that must not
         * prompt.
         */
        static ScopeDecision none() {
            return new ScopeDecision(false, "", false, false, false, false);
        }
    }

}

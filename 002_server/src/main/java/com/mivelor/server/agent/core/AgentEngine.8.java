package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.DeliverableTrackerUpdater;
import com.mivelor.server.agent.core.execution.DirectSkillExecutor;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resumes an agent loop after the user answers a pending confirmation, turning the answer into a
 * tool result and a control message before the loop continues.
 */
@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final AgentSessionState state;
    private final DirectSkillExecutor directSkillExecutor;

    @Autowired(required = false)
    private StudioSdkMessageStore studioSdkMessageStore;

    private final ExecutionContextBuilder executionContextBuilder;
    private final DeliverableTrackerUpdater deliverableTrackerUpdater = new DeliverableTrackerUpdater();

    @Autowired(required = false)
    private FilePermissionService filePermissionService;

    private EventEmitterRegistry eventEmitterRegistry;

    private MessageStore messageStore;

    /**
     * A rejection or failure result is returned without running the loop when another continuation
     * holds the session slot, when activation fails, or when an abort arrives before the tool
     * starts.
     */
    public AgentRuntimeResult resumeAfterConfirmation(String sessionId, String confirmationId, boolean approved, String reason) {
        log.info("[AgentEngine] Resuming after confirmation: session={}, confirmationId={}, approved={}",
                sessionId, confirmationId, approved);

        String confirmationTurnId = null;
        // A missing store or unknown confirmation id leaves the type empty, which routes the
        // resume to the generic branch at the end of the chain.
        Map<String, Object> confirmation = pendingConfirmationStore != null
                ? pendingConfirmationStore.get(confirmationId) : null;
        String confirmationType = confirmation != null
                ? String.valueOf(confirmation.getOrDefault("type", ""))
                : "";
        // A continuation control queued for this session is reused so the caller that queued it
        // and this resume share one control; otherwise a fresh one is created.
        final AgentRuntimeControl queuedControl = state.getContinuationControl(sessionId);
        final AgentRuntimeControl control = queuedControl != null ? queuedControl : AgentRuntimeControl.fresh();
        AgentRuntimeControl predecessor;
        // The successor slot is reserved before waiting so no second continuation can queue behind
        // the same predecessor; a second resume while one is reserved fails immediately with
        // resume_in_progress.
        try {
            // 1. Reserve the successor slot before waiting for the predecessor.
            predecessor = state.reserveSuccessor(sessionId, control);
        } catch (AgentSessionState.SuccessorAlreadyReservedException ex) {
            // Another continuation owns the session slot. Leave the queued control intact for the owner.
            log.info("[AgentEngine] Continuation already in flight; deferring resume: session={}", sessionId);
            return AgentRuntimeResult.failure("resume_in_progress: another continuation is executing", Collections.emptyList());
        }
        // Stays true until the control is handed to executeReserved; every earlier return or
        // exception leaves it true, so the finally block retires the control exactly when no loop
        // took ownership of it.
        boolean rejectedBeforeActivation = true;
        try {
            // 2. Wait for that predecessor to exit. This wait must precede claim/execute/session mutation.
            if (predecessor != null) {
                log.info("[AgentEngine] Confirmation resume reserved successor; waiting for prior loop teardown: session={}", sessionId);
                predecessor.awaitTermination();
            }
            // 3. Only once the slot is actually free, may this resume become the active loop.
            if (!control.tryActivate()) {
                String abortReason = control.getAbortReason();
                return AgentRuntimeResult.failure(abortReason != null && !abortReason.isBlank() ? abortReason : "user_aborted", Collections.emptyList());
            }

            String injectionText;

            // Answers are summarized with the selected option first and free text as an addition;
            // with neither, a plain continue message is used. A blank selected option falls
            // through to the free-text check.
            if ("askUser".equals(confirmationType) && approved) {
                // Normal askUser approval: user selected option(s) or provided free text.
                // Inject user response as plain system message and resume loop.
                Map<String, Object> args = confirmation.get("args") instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                String selectedOption = args.get("selectedOption") instanceof String s ? s : null;
                String freeText = args.get("freeText") instanceof String s ? s : null;
                String userAnswerSummary;
                if (selectedOption != null && !selectedOption.isBlank()) {
                    userAnswerSummary = "用户选择了: \"" + selectedOption + "\""
                            + (freeText != null && !freeText.isBlank() ? " (补充说明: " + freeText + ")" : "");
                    injectionText = "[USER RESPONSE] " + userAnswerSummary + ". 请根据用户的选择继续执行。";
                } else if (freeText != null && !freeText.isBlank()) {
                    userAnswerSummary = "用户回复: \"" + freeText + "\"";
                    injectionText = "[USER RESPONSE] " + userAnswerSummary + ". 请根据用户的回复继续执行。";
                } else {
                    userAnswerSummary = "用户已确认继续执行";
                    injectionText = "[USER RESPONSE] " + userAnswerSummary + "。";
                }
                // Replace placeholder askUser result with real user response
                String askToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> askUserResult = new LinkedHashMap<>();
                askUserResult.put("success", true);
                askUserResult.put("userResponse", userAnswerSummary);
                // A blank selected option is still stored in the result, while blank free text is
                // left out.
                if (selectedOption != null) askUserResult.put("selectedOption", selectedOption);
                if (freeText != null && !freeText.isBlank()) askUserResult.put("freeText", freeText);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, askToolCallId, askUserResult, false);
                }
                if (askToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), askToolCallId, "running");
                    // Build canonical tool_result data for askUser
                    Map<String, Object> askResultEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            "askUser", askToolCallId, null, true, null, askUserResult);
                    eventEmitterRegistry.emit("tool_result", askResultEvent);
                }
            } else if ("askUser".equals(confirmationType) && !approved) {
                // Rejected — inform agent via plain system message
                String rejectSummary = "用户拒绝了该操作"
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[USER RESPONSE] " + rejectSummary + ". 请停止当前操作并告知用户。";
                // Replace placeholder with rejection result
                String askToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> rejectResult = new LinkedHashMap<>();
                rejectResult.put("success", false);
                rejectResult.put("userResponse", rejectSummary);
                rejectResult.put("error", rejectSummary);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, askToolCallId, rejectResult, true);
                }
                if (askToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), askToolCallId, "running");
                    Map<String, Object> rejectEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            "askUser", askToolCallId, null, false, rejectSummary, rejectResult);
                    eventEmitterRegistry.emit("tool_result", rejectEvent);
                }
            } else if ("scope_change_detected".equals(confirmationType)) {
                // Scope-change decisions never claim the tool-execution lease; the tool itself is not run here.
                String scopeToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                String scopeDecision = approved ? "用户已批准本次任务范围变更" : "用户拒绝了任务范围变更";
                Map<String, Object> scopeResult = new LinkedHashMap<>();
                scopeResult.put("success", approved);
                scopeResult.put("scopeChangeApproved", approved);
                scopeResult.put("executed", false);
                scopeResult.put("retryRequired", approved);
                scopeResult.put("message", scopeDecision);
                if (!approved) {
                    scopeResult.put("error", scopeDecision);
                }
                if (approved) {
                    // A copy of the confirmation record is marked approved so the stored record
                    // itself is not changed.
                    Map<String, Object> approvalResult = new LinkedHashMap<>(confirmation);
                    approvalResult.put("status", "approved");
                    sessionManager.applyApprovedScopeChange(sessionId, approvalResult);
                    injectionText = "[SCOPE CHANGE] 用户已批准本次任务范围变更。The scope contract has been updated; "
                            + "the original operation has not executed. Re-execute the tool with its original arguments. "
                            + "Do not add authorization fields to the tool arguments.";
                } else {
                    injectionText = "[SCOPE CHANGE] 用户拒绝了任务范围变更"
                            + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "")
                            + ". Do not repeat this denied operation or use another tool to bypass the scope. "
                            + "Report the limitation and continue only within the unchanged scope.";
                }
                // Without a tool call id no placeholder is replaced and no event is emitted, but
                // the control message is still injected.
                if (scopeToolCallId != null && messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, scopeToolCallId, scopeResult, !approved);
                }
                if (scopeToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), scopeToolCallId, "running");
                    String scopeTool = confirmation.get("tool") instanceof String s ? s : "unknown";
                    eventEmitterRegistry.emit("tool_result", AgentEventEmitter.buildCanonicalToolResultData(
                            scopeTool,
                            scopeToolCallId,
                            null,
                            approved,
                            approved ? null : scopeDecision,
                            scopeResult));
                }
            } else if ("file_access_required".equals(confirmationType) && !approved) {
                // User denied local file access: inform the agent and stop
                Map<String, Object> args = confirmation.get("args") instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                String target = args.get("__permTarget") instanceof String s ? s : "该文件";
                String rejectSummary = "用户拒绝了对 " + target + " 的访问"
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[FILE ACCESS] " + rejectSummary + "，请停止访问该文件并告知用户。";
                // Replace placeholder with rejection result
                String fpToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> rejectResult = new LinkedHashMap<>();
                rejectResult.put("success", false);
                rejectResult.put("error", rejectSummary);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, fpToolCallId, rejectResult, true);
                }
                if (fpToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), fpToolCallId, "running");
                    // Use the tool name from the confirmation record; fall back to "fileOps" if missing.
                    String fpTool = confirmation.get("tool") instanceof String s && !s.isBlank()
                            ? s : "fileOps";
                    Map<String, Object> rejectEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            fpTool, fpToolCallId, null, false, rejectSummary, rejectResult);
                    eventEmitterRegistry.emit("tool_result", rejectEvent);
                }
            } else if ("file_mutation".equals(confirmationType) && !approved) {
                // User denied local file mutation: mirror file_access_required rejection handling.
                // Replace the placeholder tool_result, emit a canonical tool_result, and steer
                // the agent to NOT retry the mutation.
                Map<String, Object> fmArgs = confirmation.get("args") instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                String mutationAction = fmArgs.get("action") instanceof String s ? s : "文件变更";
                String fmRejectSummary = "用户拒绝了" + mutationAction + "操作"
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[FILE MUTATION] " + fmRejectSummary + "，请勿重试该变更操作；如实告知用户并根据只读操作继续。";
                String fmToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                Map<String, Object> fmRejectResult = new LinkedHashMap<>();
                fmRejectResult.put("success", false);
                fmRejectResult.put("error", fmRejectSummary);
                if (messageStore != null) {
                    replaceWaitingConfirmationResult(sessionId, fmToolCallId, fmRejectResult, true);
                }
                if (fmToolCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), fmToolCallId, "running");
                    String fmTool = confirmation.get("tool") instanceof String s && !s.isBlank()
                            ? s : "localFileBrowser";
                    Map<String, Object> fmRejectEvent = AgentEventEmitter.buildCanonicalToolResultData(
                            fmTool, fmToolCallId, null, false, fmRejectSummary, fmRejectResult);
                    eventEmitterRegistry.emit("tool_result", fmRejectEvent);
                }
            } else if ("tool_confirmation_required".equals(confirmationType) && !approved) {
                String rejectedTool = confirmation.get("tool") instanceof String s ? s : "tool";
                String rejectedCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                String rejection = "用户拒绝执行工具 " + rejectedTool
                        + (reason != null && !reason.isBlank() ? " (原因: " + reason + ")" : "");
                injectionText = "[TOOL CONFIRMATION] " + rejection
                        + "，请勿重试该操作；如实告知用户。";
                Map<String, Object> rejectedResult = new LinkedHashMap<>();
                rejectedResult.put("success", false);
                rejectedResult.put("error", rejection);
                // Unlike the other rejection branches this call is not guarded by a messageStore
                // check.
                replaceWaitingConfirmationResult(sessionId, rejectedCallId, rejectedResult, true);
                if (rejectedCallId != null && eventEmitterRegistry != null) {
                    AgentEventEmitter.emitToolUseStatusDelta(
                            eventEmitterRegistry.currentEmitter(), rejectedCallId, "running");
                    eventEmitterRegistry.emit("tool_result", AgentEventEmitter.buildCanonicalToolResultData(
                            rejectedTool, rejectedCallId, null, false, rejection, rejectedResult));
                }
            } else if (approved && ("tool_confirmation_required".equals(confirmationType)
                    || "file_access_required".equals(confirmationType)
                    || "file_mutation".equals(confirmationType))) {
                // The copy keeps the pending record's args unchanged while the __ markers are
                // removed and the confirmed flag is added below.
                String tool = confirmation != null ? (String) confirmation.get("tool") : null;
                Map<String, Object> toolArgs = confirmation != null && confirmation.get("args") instanceof Map<?, ?> argsMap
                        ? new LinkedHashMap<String, Object>((Map<String, Object>) argsMap)
                        : null;
                // Committing the action start happens before the ownership claim, so an abort that
                // arrives first leaves the confirmation unclaimed and returns the abort reason
                // instead of starting a side effect.
                if (!control.tryCommitActionStart()) {
                    String abortReason = control.getAbortReason();
                    return AgentRuntimeResult.failure(abortReason != null && !abortReason.isBlank() ? abortReason : "user_aborted", Collections.emptyList());
                }
                // Only the caller that wins this claim may run the tool; a second approval of the
                // same confirmation takes the other branch and replays what the first one
                // recorded, so the side effect happens at most once per confirmation id. With no
                // store there is nothing to claim against and execution always proceeds.
                boolean directExecutionOwned = pendingConfirmationStore == null
                        || pendingConfirmationStore.claimDirectExecution(confirmationId);
                if (!directExecutionOwned) {
                    // Another approval is already the side-effect owner. Never execute again.
                    String toolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                    // Completion is recorded only after the first owner's tool returns, so a
                    // claimed but uncompleted record means execution started and its outcome is
                    // unknown; the persisted result is then forced to failure rather than guessed.
                    boolean completed = Boolean.TRUE.equals(confirmation.get("directExecutionCompleted"));
                    Map<String, Object> previousResult = confirmation.get("directExecutionResult") instanceof Map<?, ?> rm
                            ? new LinkedHashMap<String, Object>((Map<String, Object>) rm)
                            : new LinkedHashMap<>();
                    if (!completed) {
                        previousResult.put("success", false);
                        previousResult.put("error", "The approved tool execution was already started; its outcome is unknown.");
                    }
                    // Success is read from the replayed result itself, so an empty persisted
                    // result counts as a failure and the placeholder is replaced with an error
                    // entry.
                    boolean previousSuccess = Boolean.TRUE.equals(previousResult.get("success"));
                    if (messageStore != null) {
                        replaceWaitingConfirmationResult(sessionId, toolCallId, previousResult, !previousSuccess);
                    }
                    if (eventEmitterRegistry != null) {
                        Map<String, Object> resultEvent = AgentEventEmitter.buildCanonicalToolResultData(
                                tool,
                                toolCallId,
                                null,
                                previousSuccess,
                                previousResult.get("error") instanceof String error ? error : null,
                                previousResult);
                        eventEmitterRegistry.emit("tool_result", resultEvent);
                    }
                    // confirmationTurnId stays null on this path.
                    injectionText = completed
                            ? "[TOOL CONFIRMATION] The approved tool was already executed. Summarize the persisted result and do not call it again."
                            : "[TOOL CONFIRMATION] The approved tool execution started previously, but completion was not recorded. Do not execute it again; verify current state before reporting the outcome.";
                } else {
                boolean isFilePermResume = "file_access_required".equals(confirmationType);
                boolean isFileMutationResume = "file_mutation".equals(confirmationType);
                // once-scope file permissions must be released after this retry:
                // capture the grant parameters before stripping the __perm markers.
                boolean fileGrantOnce = false;
                String fileGrantTarget = null, fileGrantKind = null;
                boolean fileGrantIsDir = false;
                if (isFilePermResume && toolArgs != null) {
                    String permTarget = toolArgs.get("__permTarget") instanceof String s ? s : null;
                    // The permission kind defaults to file:read when the record carries none.
                    String permKind = toolArgs.get("__permKind") instanceof String s ? s : "file:read";
                    boolean permIsDir = Boolean.TRUE.equals(toolArgs.get("__permIsDir"));
                    // A missing scope is treated as once, and any value other than always,
                    // ignoring case, also counts as once; for example "ALWAYS" keeps the grant but
                    // "session" is released after this retry.
                    String scope = toolArgs.get("__permissionScope") instanceof String s ? s : "once";
                    fileGrantOnce = !"always".equalsIgnoreCase(scope);
                    fileGrantTarget = permTarget;
                    fileGrantKind = permKind;
                    fileGrantIsDir = permIsDir;
                    if (filePermissionService != null && permTarget != null) {
                        filePermissionService.grant(sessionId, permKind, permTarget, permIsDir, scope);
                    }
                    // Remove internal fields before re-executing the tool
                    toolArgs.remove("__permTarget");
                    toolArgs.remove("__permKind");
                    toolArgs.remove("__permIsDir");
                    toolArgs.remove("__permissionScope");
                }
                // file_mutation approve: strip any internal __ fields and mark the retried
                // args as explicitly confirmed.
                if (isFileMutationResume && toolArgs != null) {
                    // Every key starting with two underscores is removed, not just the __perm
                    // ones, so no internal marker reaches the tool; null keys are skipped.
                    toolArgs.keySet().removeIf(k -> k != null && k.startsWith("__"));
                    toolArgs.put("confirmed", true);
                }
                // tool_confirmation_required: mark approved executeCommand/fileOps retries
                // as explicitly confirmed.
                boolean isToolConfirmResume = "tool_confirmation_required".equals(confirmationType);
                // Only executeCommand and fileOps receive the confirmed flag on this path; other
                // tools are re-run with their original arguments.
                if (isToolConfirmResume && toolArgs != null
                        && ("executeCommand".equals(tool) || "fileOps".equals(tool))) {
                    toolArgs.put("confirmed", true);
                }
                // Direct tool execution after confirmation approval
                if (confirmation != null && tool != null && toolArgs != null && skillRegistry != null && messageStore != null) {
                    try {
                        AgentContext cachedCtx = state.getSessionContext(sessionId);
                        // Fall back to building a context when none is cached.
                        AgentContext directCtx = cachedCtx != null ? cachedCtx
                                : executionContextBuilder != null ? executionContextBuilder.resolveExecutionContext(sessionId)
                                : null;

                        // File mutation and SQL execution need a context even when none could be resolved.
                        Set<String> directExecutionTools = Set.of("executeQuery", "executeSqlSnippet");
                        boolean isSqlDirectExecution = directExecutionTools.contains(tool);

                        // Only file mutations and SQL tools get a minimal context when none is
                        // cached or resolvable; other tools may run with a null context, so the
                        // later context writes are guarded by null checks.
                        if ((isFileMutationResume || isSqlDirectExecution) && directCtx == null) {
                            directCtx = new AgentContext();
                            directCtx.setSessionId(sessionId);
                        }

                        // No null check is needed here because a file mutation resume always gets
                        // a context from the block above.
                        if (isFileMutationResume) {
                            directCtx.put("fileMutationApproved", Boolean.TRUE);
                        }
                        if (isFilePermResume && directCtx != null) {
                            directCtx.put("fileAccessApproved", Boolean.TRUE);
                        }

                        String toolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;

                        if (toolCallId != null && eventEmitterRegistry != null) {
                            AgentEventEmitter.emitToolUseStatusDelta(
                                    eventEmitterRegistry.currentEmitter(), toolCallId, "running");
                        }

                        Map<String, Object> toolResult;
                        try {
                            // An approved SQL snippet that carries its SQL runs as executeQuery,
                            // without its snippet fields.
                            String executionTool = tool;
                            Map<String, Object> executionArgs = toolArgs;
                            // Only a snippet that still carries non-blank SQL is rerouted; a
                            // snippet without SQL runs as executeSqlSnippet with its original
                            // arguments. The arguments are copied so toolArgs, which is reused for
                            // the deliverable update, keeps snippetId and rewriteMode.
                            if ("executeSqlSnippet".equals(tool)
                                    && toolArgs.get("sql") instanceof String approvedSql
                                    && !approvedSql.isBlank()) {
                                executionTool = "executeQuery";
                                executionArgs = new LinkedHashMap<String, Object>(toolArgs);
                                executionArgs.remove("snippetId");
                                executionArgs.remove("rewriteMode");
                            }
                            if (isSqlDirectExecution) {
                                Session directSession = sessionManager.getSession(sessionId);
                                // A turn id from a cached context is kept; a freshly built context
                                // or a missing id falls back to the session's current turn, and
                                // only when that is blank is a new turn id taken from the session.
                                String turnId = directCtx.get("turnId") instanceof String s && !s.isBlank() ? s : null;
                                if ((cachedCtx == null || turnId == null) && directSession != null) {
                                    String sessionTurnId = directSession.getCurrentTurnId();
                                    turnId = sessionTurnId != null && !sessionTurnId.isBlank()
                                            ? sessionTurnId : directSession.nextTurnId();
                                }
                                // Reached only when no session exists, since every path with a
                                // session assigns a turn id above.
                                if (turnId == null) {
                                    // Without a session, fall back to a random turn id.
                                    turnId = directSession != null ? directSession.nextTurnId() : UUID.randomUUID().toString();
                                }
                                // The session adopts this turn id only when it has none, so an
                                // existing current turn is never overwritten.
                                if (directSession != null
                                        && (directSession.getCurrentTurnId() == null || directSession.getCurrentTurnId().isBlank())) {
                                    directSession.setCurrentTurnId(turnId);
                                }
                                if ((directCtx.getGoal() == null || directCtx.getGoal().isBlank()) && directSession != null) {
                                    directCtx.setGoal(directSession.getGoal());
                                }
                                directCtx.put("turnId", turnId);
                                // Set only on the SQL path; for other tools executeReserved
                                // receives a null turn id.
                                confirmationTurnId = turnId;
                                toolResult = directSkillExecutor.executeAndPublish(
                                        sessionId,
                                        turnId,
                                        toolCallId,
                                        executionTool,
                                        executionArgs,
                                        directCtx);
                            } else {
                                // Other confirmed tools run through the skill registry.
                                toolResult = skillRegistry.executeSkill(tool, toolArgs, directCtx);
                            }
                        } finally {
                            // The approval flags are one-shot: clear them even when execution throws.
                            if (isFileMutationResume) {
                                directCtx.remove("fileMutationApproved");
                            }
                            if (isFilePermResume && directCtx != null) {
                                directCtx.remove("fileAccessApproved");
                            }
                        }

                        // Record completion before the result replaces the waiting placeholder.
                        if (pendingConfirmationStore != null) {
                            pendingConfirmationStore.completeDirectExecution(confirmationId, toolResult);
                        }

                        // A result without a success entry, or with a non-boolean one, counts as a
                        // failure.
                        boolean toolSuccess = Boolean.TRUE.equals(toolResult.get("success"));

                        // Bridge deliverable state after successful direct execution so subsequent
                        // loop iterations see updated state.
                        if (toolSuccess && directCtx != null) {
                            try {
                                AgentAction directAction = new AgentAction(tool, toolArgs);
                                directAction.setToolCallId(toolCallId);
                                AgentObservation directObs = AgentObservation.success(toolResult, 0L);
                                deliverableTrackerUpdater.update(directAction, directObs, directCtx);

                                // Record the confirmed result as an execution step for the resumed turn.
                                AgentStep approvedStep = new AgentStep();
                                approvedStep.setAction(directAction);
                                approvedStep.setObservation(directObs);
                                // Steps are combined with any recorded earlier for this context
                                // rather than replacing them, and are tagged with the context's
                                // turn id so the resumed turn can find them.
                                directCtx.put("confirmationExecutionSteps",
                                        combineConfirmationExecutionSteps(directCtx, List.of(approvedStep)));
                                directCtx.put("confirmationExecutionTurnId", directCtx.get("turnId"));

                                // Marks the cached context as already prepared so the resumed loop
                                // continues from it; it is written back to the session state only
                                // on this success path.
                                directCtx.put("resumePrepared", true);
                                state.putSessionContext(sessionId, directCtx);
                            } catch (Exception bridgeEx) {
                                log.warn("[AgentEngine] Deliverable bridge after direct execution failed (non-fatal): {}",
                                        bridgeEx.getMessage());
                            }
                        }

                        replaceWaitingConfirmationResult(sessionId, toolCallId, toolResult, !toolSuccess);

                        // Emit canonical tool_result
                        if (eventEmitterRegistry != null) {
                            Map<String, Object> resultEvent = AgentEventEmitter.buildCanonicalToolResultData(
                                    tool, toolCallId, null, toolSuccess, toolResult.get("error") instanceof String e ? e : null, toolResult);
                            eventEmitterRegistry.emit("tool_result", resultEvent);
                        }

                        log.info("[AgentEngine] Direct tool execution after confirmation: tool={}, success={}", tool, toolSuccess);

                        String resultSummary = toolSuccess
                                ? "执行成功" : "执行失败: " + toolResult.get("error");
                        injectionText = isFilePermResume
                                ? "[FILE ACCESS] 用户已授权访问，工具 '" + tool + "' 已直接执行。结果: " + resultSummary
                                + "。请据此为用户总结，勿重复调用该工具。"
                                : isFileMutationResume
                                ? "[FILE MUTATION] 用户已批准变更，工具 '" + tool + "' 已直接执行。结果: " + resultSummary
                                + "。请据此为用户总结，勿重复调用该工具。"
                                : "[TOOL CONFIRMATION] User approved. Tool '" + tool + "' executed directly. Result: "
                                + resultSummary + ". Summarize the outcome for the user. Do NOT call the tool again.";
                    } catch (Exception ex) {
                        log.warn("[AgentEngine] Direct tool execution failed after launch; automatic retry is suppressed", ex);
                        Map<String, Object> failedResult = new LinkedHashMap<>();
                        failedResult.put("success", false);
                        // An exception without a message is reported with a fixed text so the
                        // error field is never null.
                        failedResult.put("error", ex.getMessage() != null ? ex.getMessage() : "Confirmed tool execution failed");
                        if (pendingConfirmationStore != null) {
                            pendingConfirmationStore.completeDirectExecution(confirmationId, failedResult);
                        }
                        String failedToolCallId = confirmation.get("toolCallId") instanceof String s ? s : null;
                        if (failedToolCallId != null && messageStore != null) {
                            replaceWaitingConfirmationResult(sessionId, failedToolCallId, failedResult, true);
                        }
                        if (failedToolCallId != null && eventEmitterRegistry != null) {
                            eventEmitterRegistry.emit("tool_result", AgentEventEmitter.buildCanonicalToolResultData(
                                    tool, failedToolCallId, null, false, String.valueOf(failedResult.get("error")), failedResult));
                        }
                        injectionText = "[TOOL CONFIRMATION] The approved tool execution failed or may have partially completed. Do not execute it again automatically; verify current state before reporting the outcome.";
                    }
                } else {
                    // Without direct execution, ask the agent to re-execute the tool
                    injectionText = "[TOOL CONFIRMATION] User APPROVED the operation (confirmationId=" + confirmationId
                            + "). Re-execute the tool with confirmationApproved=true.";
                }
                // Release a once-scope grant now that the retry has consumed it (success or failure).
                if (isFilePermResume && fileGrantOnce && filePermissionService != null && fileGrantTarget != null) {
                    filePermissionService.clearOnce(sessionId, fileGrantKind, fileGrantTarget, fileGrantIsDir);
                }
                } // end ownership gate (direct tool execution)
            } else {
                // Other confirmation types — inject generic result message
                injectionText = approved
                        ? "[TOOL CONFIRMATION] User APPROVED the operation (confirmationId=" + confirmationId
                        + "). Re-execute the tool with confirmationApproved=true."
                        : "[TOOL CONFIRMATION] User REJECTED the operation (confirmationId=" + confirmationId
                        + ", reason=" + (reason != null ? reason : "no reason given")
                        + "). Do NOT retry. Inform the user and proceed.";
            }

            // Mark rejected file and tool confirmations as user-denied on the session
            if (!approved && ("file_access_required".equals(confirmationType)
                    || "tool_confirmation_required".equals(confirmationType)
                    || "file_mutation".equals(confirmationType))) {
                sessionManager.applySessionMutation(sessionId, sess ->
                        sess.setUserDeniedConfirmation(true));
            }

            // Append the confirmation result as a control message BEFORE running the loop.
            if (studioSdkMessageStore != null) {
                long seq = studioSdkMessageStore.nextStudioSequenceId(sessionId);
                appendControlMessage(sessionId, Message.system(injectionText, seq));
            } else if (messageStore != null) {
                // Ensure messageStore is hot-seeded before appending; otherwise the resumed loop
                // would see only the control message and lose the full conversation history
                if (!messageStore.isHotCached(sessionId)) {
                    List<Message> coldMessages = messageStore.loadAll(sessionId);
                    if (!coldMessages.isEmpty()) {
                        messageStore.seed(sessionId, coldMessages);
                        log.info("[AgentEngine] Seeded {} messages from cold-tier before resume append, session={}",
                                coldMessages.size(), sessionId);
                    }
                }
                long seq = messageStore.nextSequenceId(sessionId);
                appendControlMessage(sessionId, Message.system(injectionText, seq));
            }

            // Continue the agent loop after confirmation with the reserved successor control.
            if (!state.isActiveControl(sessionId, control)) {
                throw new IllegalStateException("Confirmation successor was not activated for session " + sessionId);
            }
            rejectedBeforeActivation = false;
            // The empty input means no new user message; the stored control message carries the
            // decision. From here executeReserved owns the control and the finally block no longer
            // retires it.
            AgentRuntimeResult result = executeReserved(sessionId, "", confirmationTurnId, control);
            log.info("[AgentEngine] Resume after confirmation completed: session={}, success={}",
                    sessionId, result != null ? result.isSuccess() : "null");
            return result;
        } finally {
            // Retire the reserved control unless it was handed to executeReserved.
            if (rejectedBeforeActivation) {
                retireControl(sessionId, control);
            }
        }
    }

}

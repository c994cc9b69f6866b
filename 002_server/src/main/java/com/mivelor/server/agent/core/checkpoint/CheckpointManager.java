/*
 * Builds agent checkpoints, saves them to the workspace, and later rebuilds session and agent
 * state from them. There are four save entry points: the runtime cadence, the end-of-turn flush,
 * the phase boundary and the final save. Each fills a Checkpoint with a plan snapshot, a message
 * anchor, reasoning state taken from the AgentContext, session fields and an async-query snapshot.
 * Each then hands it to persist, which flushes messages.ndjson, records the checkpoint in
 * AgentSessionState, writes it through WorkspaceService and prunes old files. Restore reverses
 * this: it truncates messages at the anchor, re-registers async queries and restarts their
 * polling, reinstates confirmations, mutates the session, and reinstalls reasoning state and
 * working memory. Lookups read the in-memory AgentSessionState cache first and fall back to the
 * workspace disk index.
 */
package com.mivelor.server.agent.core.checkpoint;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.Checkpoint;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.core.async.AsyncPollingResumer;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.event.BufferedExecutionEventForwarder;
import com.mivelor.server.agent.core.memory.WorkingMemory;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.core.protocol.WorkspaceServiceMessageBridge;
import com.mivelor.server.agent.core.research.ResearchTree;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.session.SessionStateSupport;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AgentRuntime 检查点管理器。
 *
 * <p>负责：
 * <ul>
 *   <li>运行时检查点保存（每 {@value #CHECKPOINT_INTERVAL} 步）</li>
 *   <li>终态检查点保存</li>
 *   <li>检查点持久化到 workspace</li>
 *   <li>Checkpoint + MessageAnchor 状态恢复</li>
 *   <li>异步查询自动续接</li>
 *   <li>中间步骤结果摘要构建</li>
 * </ul>
 *
 * <p>恢复路径按 {@code messageSequenceId} 锚点重建消息与会话状态。
 *
 * @see WorkspaceService
 */
@Component
public class CheckpointManager {

    private static final Logger log = LoggerFactory.getLogger(CheckpointManager.class);

    /** 检查点保存间隔（每 N 步保存一次） */
    public static final int CHECKPOINT_INTERVAL = 2;
    /** Sidecar 检查点保留 24h，清理旧文件时不删除恢复路径依赖项。 */
    public static final long CHECKPOINT_TTL = 24L * 60L * 60L * 1000L;
    /**
     * Maximum number of checkpoint files kept per session. persist passes it to
     * pruneSessionCheckpoints together with CHECKPOINT_TTL and the session's resume checkpoint id,
     * which is excluded from pruning.
     */
    public static final int CHECKPOINT_KEEP_PER_SESSION = 5;

    private final WorkspaceService workspaceService;
    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;
    /**
     * In-memory per-session checkpoint cache. persist adds to it before the disk write,
     * clearCheckpoints empties it, and getCheckpoints and getLastCheckpointId read it before
     * falling back to the disk index.
     */
    private final AgentSessionState state;
    /**
     * Hot message store. Its largest sequenceId becomes the checkpoint's message anchor, and on
     * restore it is reseeded with the messages at or below that anchor. Several paths check it for
     * null and skip their message work when it is null.
     */
    private final MessageStore messageStore;
    /**
     * Writes messages.ndjson. flush confirms that pending writes reached disk, and rewriteAll
     * replaces the whole file; both take PERSIST_FLUSH_TIMEOUT_MS as their timeout.
     */
    private final WorkspaceServiceMessageBridge messageBridge;

    /**
     * Optional. When present and the checkpoint has an anchor, restore truncates messages through
     * this store and skips the messages.ndjson filtering path.
     */
    private StudioSdkMessageStore studioSdkMessageStore;
    /** 可选：异步查询注册表（null 时不序列化 async query） */
    private AsyncQueryRegistry asyncQueryRegistry;

    /** 可选：异步轮询续接器（null 时不自动续接 polling loop） */
    private AsyncPollingResumer asyncPollingResumer;

    /**
     * Optional. When present, each polling loop restarted by restoreAsyncQueries forwards its
     * events through it under the session id. When absent, the loops get a null callback.
     */
    private BufferedExecutionEventForwarder eventForwarder;

    /**
     * Takes only the required collaborators. The four optional ones come in through the setters
     * marked required = false, so the bean is still created when they are absent and their fields
     * stay null.
     */
    public CheckpointManager(WorkspaceService workspaceService,
                              SessionManager sessionManager,
                              PendingConfirmationStore pendingConfirmationStore,
                              AgentSessionState state,
                              MessageStore messageStore,
                              WorkspaceServiceMessageBridge messageBridge) {
        this.workspaceService = workspaceService;
        this.sessionManager = sessionManager;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.state = state;
        this.messageStore = messageStore;
        this.messageBridge = messageBridge;
    }

    /**
     * A null registry turns off both sides of async handling: captureAsyncQuerySnapshot returns
     * null and restoreAsyncQueries returns 0.
     */
    @Autowired(required = false)
    public void setAsyncQueryRegistry(AsyncQueryRegistry asyncQueryRegistry) {
        this.asyncQueryRegistry = asyncQueryRegistry;
    }

    @Autowired(required = false)
    public void setStudioSdkMessageStore(StudioSdkMessageStore studioSdkMessageStore) {
        this.studioSdkMessageStore = studioSdkMessageStore;
    }

    @Autowired(required = false)
    public void setAsyncPollingResumer(AsyncPollingResumer resumer) {
        this.asyncPollingResumer = resumer;
    }

    @Autowired(required = false)
    public void setBufferedExecutionEventForwarder(BufferedExecutionEventForwarder forwarder) {
        this.eventForwarder = forwarder;
    }

    /** @return 当前注入的异步查询注册表（用于外部检查或测试） */
    AsyncQueryRegistry getAsyncQueryRegistry() {
        return asyncQueryRegistry;
    }

    /**
     * Returns null instead of an empty snapshot when there is no registry or session id, when the
     * registry returns null, or when "entries" is an empty list. A null snapshot makes
     * restoreAsyncQueries a no-op. If "entries" is missing or is not a List, the snapshot is
     * returned unchanged.
     */
    private Map<String, Object> captureAsyncQuerySnapshot(String sessionId) {
        if (asyncQueryRegistry == null || sessionId == null) {
            return null;
        }
        Map<String, Object> snap = asyncQueryRegistry.snapshot(sessionId);
        if (snap == null) {
            return null;
        }
        Object entries = snap.get("entries");
        if (entries instanceof List<?> list && list.isEmpty()) {
            return null;
        }
        return snap;
    }

    /**
     * Periodic runtime checkpoint. Persists only when
     * {@code stepIndex > 0 && stepIndex % CHECKPOINT_INTERVAL == 0}; the
     * cadence guard is the single source of truth for runtime saves.
     */
    @SuppressWarnings("unchecked")
    public void saveRuntimeCheckpoint(String sessionId, String goal, int stepIndex, AgentContext context) {
        // With CHECKPOINT_INTERVAL = 2, steps 2, 4 and 6 are saved, while steps 1 and 3 and any
        // index of 0 or below return without writing.
        if (stepIndex <= 0 || stepIndex % CHECKPOINT_INTERVAL != 0) {
            return;
        }
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        // Runtime and end-turn checkpoints record no completed steps. Only saveFinalCheckpoint
        // fills this list from the result.
        checkpoint.setCompletedSteps(new ArrayList<>());
        // The anchor is read before persist flushes messages. That flush makes the messages up to
        // this anchor readable from messages.ndjson.
        checkpoint.setMessageSequenceId(currentMessageAnchor(sessionId));
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, context));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        // contextData must be attached before captureSessionStateIntoCheckpoint runs, because that
        // method reads and extends checkpoint.getContextData().
        Map<String, Object> contextData = new HashMap<>();
        if (context != null && context.getUserFeedback() != null) {
            contextData.put("userFeedback", context.getUserFeedback());
        }
        if (context != null) {
            // This puts analysisIndexesSnapshot into contextData first, so
            // captureSessionStateIntoCheckpoint then keeps these context-derived indexes and
            // research tree instead of taking the session's copies. With a null context, the
            // session's copies are used.
            captureReasoningState(context, contextData);
        }
        checkpoint.setContextData(contextData);

        captureSessionStateIntoCheckpoint(sessionId, checkpoint);
        checkpoint.setAsyncQuerySnapshot(captureAsyncQuerySnapshot(sessionId));

        persist(checkpoint, "runtime");
    }

    /**
     * Checkpoint flushed at the end of a turn or on abort, capturing the
     * latest state regardless of the periodic cadence.
     */
    @SuppressWarnings("unchecked")
    public void flushOnEndTurn(String sessionId, String goal, int stepIndex, AgentContext context) {
        // Unlike the runtime save, there is no cadence check here: step 0 is accepted, and only a
        // null or blank session id or a negative step index returns early.
        if (sessionId == null || sessionId.isBlank() || stepIndex < 0) {
            return;
        }
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        checkpoint.setCompletedSteps(new ArrayList<>());
        checkpoint.setMessageSequenceId(currentMessageAnchor(sessionId));
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, context));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        Map<String, Object> contextData = new HashMap<>();
        if (context != null && context.getUserFeedback() != null) {
            contextData.put("userFeedback", context.getUserFeedback());
        }
        if (context != null) {
            captureReasoningState(context, contextData);
        }
        // Marks the checkpoint as an end-turn or abort flush, so it can be told apart from a
        // cadence save with the same fields.
        contextData.put("flushReason", "end_turn_or_abort");
        checkpoint.setContextData(contextData);

        captureSessionStateIntoCheckpoint(sessionId, checkpoint);
        checkpoint.setAsyncQuerySnapshot(captureAsyncQuerySnapshot(sessionId));

        persist(checkpoint, "end-turn flush");
    }

    /** Phase-boundary checkpoint built from the current session state. */
    @SuppressWarnings("unchecked")
    public void savePhaseCheckpoint(String sessionId, String reason) {
        // Built from the session alone, with no AgentContext, so no reasoning state is captured. A
        // missing session means nothing is saved.
        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            return;
        }
        String goal = session.getGoal() != null ? session.getGoal() : "";
        // There is no step counter at phase boundaries, so the index comes from
        // AgentSessionState's estimate for the session.
        int stepIndex = estimateCurrentStepIndex(sessionId);

        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        // A null context makes the plan snapshot come from the session's approved plan, or else
        // from its current plan.
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, null));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        Map<String, Object> contextData = new HashMap<>();
        // Only the reason goes in here, so captureSessionStateIntoCheckpoint finds no
        // analysisIndexesSnapshot key and fills the indexes and research tree from the session.
        contextData.put("phaseCheckpointReason", reason);
        checkpoint.setContextData(contextData);

        captureSessionStateIntoCheckpoint(sessionId, checkpoint);
        checkpoint.setAsyncQuerySnapshot(captureAsyncQuerySnapshot(sessionId));
        persist(checkpoint, "phase(" + reason + ")");
    }

    /** Final checkpoint without context state. */
    public void saveFinalCheckpoint(String sessionId, String goal, AgentRuntimeResult result) {
        // Delegates with a null context, so the checkpoint takes its indexes and research tree
        // from the session and records no reasoning state.
        saveFinalCheckpoint(sessionId, goal, result, null);
    }

    /** Final checkpoint with explicit context state. */
    @SuppressWarnings("unchecked")
    public void saveFinalCheckpoint(String sessionId, String goal, AgentRuntimeResult result, AgentContext context) {
        // The step index is the number of steps in the result; for example, a result with 7 steps
        // gives stepIndex 7.
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, result.getSteps().size());
        checkpoint.setMessageSequenceId(currentMessageAnchor(sessionId));
        List<AgentStep> completedSteps = (List<AgentStep>) result.getSteps();
        checkpoint.setCompletedSteps(completedSteps);
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, context));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        Map<String, Object> contextData = new HashMap<>();
        if (context != null) {
            captureReasoningState(context, contextData);
            if (context.getUserFeedback() != null) {
                contextData.put("userFeedback", context.getUserFeedback());
            }
        }
        // error and reason are stored even when null, which HashMap allows, so the keys are always
        // present in a final checkpoint.
        contextData.put("error", result.getError());
        contextData.put("reason", result.getReason());
        checkpoint.setContextData(contextData);

        captureSessionStateIntoCheckpoint(sessionId, checkpoint);
        checkpoint.setAsyncQuerySnapshot(captureAsyncQuerySnapshot(sessionId));

        persist(checkpoint, "final");
    }

    /**
     * Common persist + cleanup path used by runtime/phase/final checkpoint
     * variants. Reads existing {@code CHECKPOINT_INTERVAL} guard from the
     * runtime caller only — this method persists unconditionally.
     */
    private void persist(Checkpoint checkpoint, String kind) {
        String sessionId = checkpoint.getSessionId();
        // Messages are flushed first so that the anchor stored in the checkpoint has readable data
        // behind it on disk.
        ensureMessagesPersisted(sessionId);
        // The in-memory cache is updated before the disk write. A checkpoint whose write fails is
        // therefore still listed by getCheckpoints and returned by getLastCheckpointId until the
        // state is cleared.
        state.addCheckpoint(sessionId, checkpoint);
        try {
            // A write failure is only logged, and the early return also skips pruning. Callers
            // receive no exception.
            workspaceService.saveCheckpoint(checkpoint.toMap());
        } catch (Exception e) {
            log.warn("[CheckpointManager] Failed to persist {} checkpoint: {}", kind, e.getMessage());
            return;
        }
        log.info("[CheckpointManager] {} checkpoint saved: id={} stepIndex={} messageAnchor={}",
                kind, checkpoint.getId(), checkpoint.getStepIndex(), checkpoint.getMessageSequenceId());
        try {
            // The session's resume checkpoint id is passed as protected, so pruning by count or
            // TTL leaves the checkpoint that a resume depends on.
            Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
            String protectedId = session != null ? session.getResumeCheckpointId() : null;
            int pruned = workspaceService.pruneSessionCheckpoints(
                    sessionId,
                    CHECKPOINT_KEEP_PER_SESSION,
                    CHECKPOINT_TTL,
                    protectedId);
            if (pruned > 0) {
                log.debug("[CheckpointManager] Pruned {} stale checkpoint file(s) for session {}", pruned, sessionId);
            }
        } catch (Exception e) {
            // A pruning failure is logged at debug level only. The checkpoint written above stays
            // saved.
            log.debug("[CheckpointManager] Checkpoint prune skipped for session {}: {}", sessionId, e.getMessage());
        }
    }

    /** Largest {@link Message#sequenceId()} currently in the hot store ({@code null} when empty). */
    private Long currentMessageAnchor(String sessionId) {
        // Scans the hot snapshot for the largest sequenceId. For example, ids 3, 9 and 5 give 9.
        // An empty store, or one whose ids are all 0 or below, gives null, and restore then skips
        // message truncation.
        if (messageStore == null) {
            return null;
        }
        List<Message> snapshot = messageStore.snapshot(sessionId);
        long max = 0L;
        for (Message m : snapshot) {
            if (m != null && m.sequenceId() > max) {
                max = m.sequenceId();
            }
        }
        return max > 0 ? max : null;
    }

    /**
     * Block briefly until any pending messages.ndjson writes for
     * {@code sessionId} are durably on disk so a subsequent checkpoint /
     * messageSequenceId is always paired with a readable sidecar. If the
     * confirmation fails, rewrite the authoritative file synchronously from
     * the current hot snapshot so the checkpoint anchor still has backing data.
     */
    private void ensureMessagesPersisted(String sessionId) {
        // A null or blank id skips the flush entirely.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // If the bridge confirms within 3000 ms that pending writes for the session are on disk,
        // nothing else is done.
        if (messageBridge.flush(sessionId, PERSIST_FLUSH_TIMEOUT_MS)) {
            return;
        }
        // When there is no store or the hot snapshot is empty, there is nothing to rewrite, so the
        // unconfirmed flush is left as it is.
        List<Message> snapshot = messageStore != null ? messageStore.snapshot(sessionId) : List.of();
        if (snapshot.isEmpty()) {
            return;
        }
        log.warn("[CheckpointManager] messages.ndjson unconfirmed for session {} — rewriting from hot snapshot ({} messages)",
                sessionId, snapshot.size());
        rewriteMessagesNdjson(sessionId, snapshot);
    }

    /**
     * Shared timeout, in milliseconds, for both the flush and the full rewrite.
     */
    private static final long PERSIST_FLUSH_TIMEOUT_MS = 3000L;

    private void rewriteMessagesNdjson(String sessionId, List<Message> messages) {
        // An unconfirmed rewrite is only logged. Both callers carry on as if the file had been
        // written.
        if (!messageBridge.rewriteAll(sessionId, messages, PERSIST_FLUSH_TIMEOUT_MS)) {
            log.warn("[CheckpointManager] messages.ndjson rewrite unconfirmed for session {} ({} messages)",
                    sessionId, messages.size());
        }
    }

    /**
     * 加载检查点。
     *
     * @param checkpointId 检查点 ID
     * @return 检查点，不存在返回 {@code null}
     */
    public Checkpoint loadCheckpoint(String checkpointId) {
        // Returns null both when the workspace has no data for the id and when loading or parsing
        // throws. Callers cannot tell these two cases apart.
        try {
            Map<String, Object> data = workspaceService.loadCheckpoint(checkpointId);
            if (data == null) return null;
            return Checkpoint.fromMap(data);
        } catch (Exception e) {
            log.warn("[CheckpointManager] Failed to load checkpoint: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Re-register recoverable async polling loops for a session from its latest checkpoint.
     *
     * @return number of async query entries restored
     */
    public int reconnectAsyncQueriesFromLatestCheckpoint(String sessionId) {
        // Returns 0 when there is no last checkpoint, when it fails to load, or when it belongs to
        // a different session than the one requested.
        String checkpointId = getLastCheckpointId(sessionId);
        Checkpoint checkpoint = checkpointId != null ? loadCheckpoint(checkpointId) : null;
        if (checkpoint == null || !sessionId.equals(checkpoint.getSessionId())) {
            return 0;
        }
        return restoreAsyncQueries(sessionId, checkpoint);
    }

    /**
     * 清理指定会话的所有检查点。
     *
     * @param sessionId 会话 ID
     */
    public void clearCheckpoints(String sessionId) {
        // The in-memory cache is cleared first. A failure to clear the disk files is logged at
        // debug level only, so the disk index may still list them, and the fallback paths of
        // getCheckpoints and getLastCheckpointId would then return them.
        state.removeCheckpoints(sessionId);
        try {
            workspaceService.clearSessionCheckpoints(sessionId);
        } catch (Exception e) {
            log.debug("[CheckpointManager] Failed to clear checkpoints: {}", e.getMessage());
        }
    }

    /** Get all checkpoints for a session.
     *
     * <p>Authoritative path reads from the in-memory cache maintained by
     * {@link AgentSessionState}; missing caches fall back to the disk index
     * + per-checkpoint load (oldest-first). */
    public List<Map<String, Object>> getCheckpoints(String sessionId) {
        // A non-empty cache is returned as it is, with each checkpoint converted by toMap. An
        // empty cache triggers the disk fallback below.
        List<Checkpoint> checkpoints = state.getCheckpoints(sessionId);
        if (!checkpoints.isEmpty()) {
            List<Map<String, Object>> result = new ArrayList<>(checkpoints.size());
            for (Checkpoint cp : checkpoints) {
                result.add(cp.toMap());
            }
            return result;
        }
        // Fallback: disk index
        try {
            // Copied into a new list before reversing, because Collections.reverse reorders the
            // list it is given and the service's list should stay unchanged. Reversing turns the
            // newest-first order into oldest-first, matching the cache.
            List<String> ids = new ArrayList<>(workspaceService.listSessionCheckpointIds(sessionId));
            Collections.reverse(ids); // WorkspaceService returns newest-first
            List<Map<String, Object>> result = new ArrayList<>(ids.size());
            for (String id : ids) {
                Map<String, Object> data = workspaceService.loadCheckpoint(id);
                // Ids whose data loads as null are skipped, and any exception from the service
                // gives an empty list.
                if (data != null) result.add(data);
            }
            return result;
        } catch (Exception e) {
            log.debug("[CheckpointManager] Disk checkpoint listing failed for session {}: {}",
                sessionId, e.getMessage());
            return List.of();
        }
    }

    /** Get the last checkpoint ID for a session.
     *
     * <p>Authoritative path reads from the in-memory cache maintained by
     * {@link AgentSessionState}; missing caches fall back to the disk index. */
    public String getLastCheckpointId(String sessionId) {
        String inMemory = state.getLastCheckpointId(sessionId);
        if (inMemory != null) return inMemory;
        try {
            List<String> ids = workspaceService.listSessionCheckpointIds(sessionId);
            // The disk index is newest-first, so element 0 is the latest id. An empty index gives
            // null.
            return ids.isEmpty() ? null : ids.get(0);
        } catch (Exception e) {
            log.debug("[CheckpointManager] Disk lastCheckpointId lookup failed for session {}: {}",
                sessionId, e.getMessage());
            return null;
        }
    }

    // ---- Session state capture/restore ----

    /**
     * 将 Session 的当前状态快照捕获到 Checkpoint 中。Captures:
     * mode, runState, analysis indexes / research tree, pending confirmations,
     * checklist and scope contract.
     *
     * @param sessionId  会话 ID
     * @param checkpoint 已构造的 Checkpoint 对象（将被写入额外数据）
     */
    public void captureSessionStateIntoCheckpoint(String sessionId, Checkpoint checkpoint) {
        // Does nothing when the session does not exist, which leaves the checkpoint's mode, run
        // state and extra snapshots unset.
        Session session = sessionManager.getSession(sessionId);
        if (session == null) return;

        checkpoint.setMode(session.getMode());
        checkpoint.setRunState(session.getRunState());

        Map<String, Object> contextData = checkpoint.getContextData();
        // Keeps indexes that captureReasoningState already put in. The session's indexes and a
        // deep copy of its research tree are used only when the caller supplied none.
        if (!contextData.containsKey("analysisIndexesSnapshot")) {
            contextData.put("analysisIndexesSnapshot", session.getAnalysisIndexesSnapshot());
            contextData.put("researchTree", SessionStateSupport.deepCopyObject(session.getResearchTreeSnapshot()));
        }

        // Ids are copied as they are. The snapshots come from the store and are copied one map at
        // a time, and ids the store no longer holds are skipped, so the snapshot list can be
        // shorter than the id list.
        if (session.getPendingConfirmationIds() != null && !session.getPendingConfirmationIds().isEmpty()) {
            checkpoint.setPendingConfirmationIds(new ArrayList<>(session.getPendingConfirmationIds()));

            List<Map<String, Object>> confirmationSnapshots = new ArrayList<>();
            for (String confirmId : session.getPendingConfirmationIds()) {
                Map<String, Object> confirmation = pendingConfirmationStore.get(confirmId);
                if (confirmation != null) {
                    confirmationSnapshots.add(new LinkedHashMap<>(confirmation));
                }
            }
            checkpoint.setPendingConfirmations(confirmationSnapshots);
        }

        // Each checklist item is copied into a new LinkedHashMap. The copy is one level deep:
        // values nested inside an item are shared with the session.
        if (session.getChecklist() != null && !session.getChecklist().isEmpty()) {
            List<Map<String, Object>> checklistCopy = new ArrayList<>();
            for (Map<String, Object> item : session.getChecklist()) {
                checklistCopy.add(new LinkedHashMap<>(item));
            }
            checkpoint.setChecklistSnapshot(checklistCopy);
        }

        if (session.getScopeContract() != null) {
            checkpoint.setScopeContractSnapshot(new LinkedHashMap<>(session.getScopeContract()));
        }
    }

    /**
     * 从 Checkpoint 恢复 Session 的结构化状态。
     *
     * <p>按限定作用域恢复 mode、runState、pendingConfirmations、checklist
     * 和 scopeContract，不全量覆盖当前 session 的所有结构化状态。
     *
     * @param sessionId    会话 ID
     * @param checkpoint   已加载的 Checkpoint
     * @param agentContext 当前 Agent 上下文（用于注入恢复数据）
     */
    public void restoreSessionStateFromCheckpoint(String sessionId, Checkpoint checkpoint, AgentContext agentContext) {
        // Restore order: message truncation, async queries and polling, pending confirmations,
        // session fields in one mutation, reasoning state, then working memory. A missing session
        // stops everything.
        Session session = sessionManager.getSession(sessionId);
        if (session == null) return;

        Long messageAnchor = checkpoint.getMessageSequenceId();
        // The Studio store is used for any non-null anchor. The messages.ndjson path below also
        // requires the anchor to be greater than 0.
        if (studioSdkMessageStore != null && messageAnchor != null) {
            // StudioSdkMessageStore truncates its messages at the anchor itself.
            studioSdkMessageStore.truncateAtSequence(sessionId, messageAnchor);
        } else if (messageStore != null && messageAnchor != null && messageAnchor > 0L) {
            // Filter the available filesystem sidecar by sequenceId at/below
            // messageAnchor, seed the hot store with the truncated slice,
            // and rewrite the file only if entries were actually dropped.
            List<Message> available = messageStore.loadAll(sessionId);
            // Example: available ids 1 to 10 with anchor 6 keep 6 messages, seed the store with
            // them, and rewrite the file because 6 < 10. With anchor 12, all 10 messages are kept
            // and seeded, and the file is not rewritten.
            List<Message> truncated = new ArrayList<>(available.size());
            for (Message m : available) {
                if (m != null && m.sequenceId() <= messageAnchor) {
                    truncated.add(m);
                }
            }
            // If nothing is at or below the anchor, the hot store and the file are left untouched
            // rather than emptied.
            if (!truncated.isEmpty()) {
                messageStore.seed(sessionId, truncated);
                if (truncated.size() < available.size()) {
                    rewriteMessagesNdjson(sessionId, truncated);
                }
                log.info("[CheckpointManager] Seeded MessageStore from messages.ndjson at anchor {}: sessionId={} messages={}/{}",
                        messageAnchor, sessionId, truncated.size(), available.size());
            } else {
                log.warn("[CheckpointManager] No messages at/below anchor {} for session {} (available={}) — leaving MessageStore untouched",
                        messageAnchor, sessionId, available.size());
            }
        }

        // Async queries are restored before confirmations and session fields. The returned count
        // is ignored here.
        restoreAsyncQueries(sessionId, checkpoint);

        // 恢复 pendingConfirmations
        if (checkpoint.getPendingConfirmations() != null) {
            for (Map<String, Object> confirmSnapshot : checkpoint.getPendingConfirmations()) {
                // Only snapshots that have an id and a status of "pending" are restored, and an
                // entry already in the store is never overwritten by the checkpoint copy.
                String confirmId = (String) confirmSnapshot.get("id");
                String status = (String) confirmSnapshot.get("status");
                if (confirmId != null && "pending".equals(status)) {
                    if (pendingConfirmationStore.get(confirmId) == null) {
                        pendingConfirmationStore.restore(confirmSnapshot);
                    }
                }
            }
        }

        // 恢复独立持久化的确认记录
        if (pendingConfirmationStore != null) {
            try {
                // Records persisted separately for the session are loaded after the checkpoint
                // snapshots. A scan failure is logged and the restore continues.
                pendingConfirmationStore.loadPersistedForSession(sessionId);
            } catch (Exception e) {
                log.warn("[CheckpointManager] PendingConfirmationStore filesystem scan failed for session {}: {}",
                        sessionId, e.getMessage());
            }
        }

        // 恢复分析索引 / goal / mode / runState / checklist / scopeContract / plan
        sessionManager.applySessionMutation(sessionId, current -> {
            // The indexes are copied from the checkpoint. If the tree was already reported, or is
            // not a compatible snapshot, the tree is cleared and the pending DeepResearch analyses
            // are removed from the restored indexes.
            Map<String, Object> savedContext = checkpoint.getContextData();
            if (savedContext != null) {
                Object savedIndexes = savedContext.get("analysisIndexesSnapshot");
                if (savedIndexes instanceof Map<?, ?> indexes) {
                    Map<String, Object> restoredIndexes = AgentContext.copyAnalysisIndexes((Map<String, Object>) indexes);
                    Object tree = savedContext.get("researchTree");
                    Map<String, Object> restoredTree = tree instanceof Map<?, ?> map
                            ? (Map<String, Object>) map : null;
                    if (Boolean.TRUE.equals(savedContext.get("researchTreeReported"))
                            || !ResearchTree.isCompatibleSnapshot(restoredTree)) {
                        restoredTree = null;
                        restoredIndexes.remove("deepResearchPendingAnalyses");
                    }
                    current.setResearchTreeSnapshot(restoredTree);
                    current.setAnalysisIndexesSnapshot(restoredIndexes);
                }
            }
            // A null or blank saved goal, a null mode or run state, and an empty checklist leave
            // the session's current values in place instead of clearing them.
            if (checkpoint.getGoal() != null && !checkpoint.getGoal().isBlank()) {
                current.setGoal(checkpoint.getGoal());
            }
            if (checkpoint.getMode() != null) {
                current.setMode(checkpoint.getMode());
            }
            if (checkpoint.getRunState() != null) {
                current.setRunState(checkpoint.getRunState());
            }
            if (checkpoint.getChecklistSnapshot() != null && !checkpoint.getChecklistSnapshot().isEmpty()) {
                current.setChecklist(new ArrayList<>(checkpoint.getChecklistSnapshot()));
            }
            if (checkpoint.getScopeContractSnapshot() != null) {
                current.setScopeContract(new LinkedHashMap<>(checkpoint.getScopeContractSnapshot()));
            }
            if (checkpoint.getPendingConfirmationIds() != null && !checkpoint.getPendingConfirmationIds().isEmpty()) {
                current.setPendingConfirmationIds(new ArrayList<>(checkpoint.getPendingConfirmationIds()));
            }
            // An empty plan snapshot, such as the empty map from buildCheckpointPlanSnapshot when
            // no plan existed, leaves the session's plan unchanged.
            if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
                ExecutionPlan plan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
                current.setPlan(plan);
                // The restored plan also becomes the approved plan when the session's approval
                // status is "approved" or the checkpoint was taken in "act" mode. For example, a
                // checkpoint in act mode re-approves the plan even if the session currently shows
                // another status.
                if ("approved".equals(current.getPlanApprovalStatus()) || "act".equals(checkpoint.getMode())) {
                    current.setApprovedPlan(plan);
                }
            }
        });

        // Restore reasoning state from checkpoint
        if (agentContext != null && checkpoint.getContextData() != null) {
            // Runs after the session mutation and writes only into the given AgentContext, never
            // into the session.
            restoreReasoningState(agentContext, checkpoint.getContextData());
        }

        // Restore WorkingMemory from workspace persistence
        if (agentContext != null && workspaceService != null) {
            try {
                // Working memory is loaded from its own workspace record, not from the checkpoint.
                // It is installed only when that record is non-empty and the context has a
                // WorkingMemory, and a failure is logged without stopping the restore.
                Map<String, Object> wmSnapshot = workspaceService.loadSessionWorkingMemory(sessionId);
                if (wmSnapshot != null && !wmSnapshot.isEmpty()) {
                    WorkingMemory wm = agentContext.getWorkingMemory();
                    if (wm != null) {
                        wm.installSnapshot(wmSnapshot);
                        log.info("[CheckpointManager] Restored WorkingMemory from workspace: sessionId={} snapshot keys={}",
                                sessionId, wmSnapshot.keySet());
                    }
                }
            } catch (Exception e) {
                log.warn("[CheckpointManager] Failed to restore WorkingMemory for session {}: {}",
                        sessionId, e.getMessage());
            }
        }

        log.info("[CheckpointManager] Restored session state from checkpoint: mode={}, runState={}, "
                        + "pendingConfirmations={}, checklistItems={}",
                checkpoint.getMode(), checkpoint.getRunState(),
                checkpoint.getPendingConfirmationIds() != null
                        ? checkpoint.getPendingConfirmationIds().size() : 0,
                checkpoint.getChecklistSnapshot() != null
                        ? checkpoint.getChecklistSnapshot().size() : 0);
    }

    /**
     * Returns the number of entries the registry restored from the snapshot. A null registry or a
     * null snapshot returns 0 before any polling is resumed.
     */
    private int restoreAsyncQueries(String sessionId, Checkpoint checkpoint) {
        if (asyncQueryRegistry == null || checkpoint.getAsyncQuerySnapshot() == null) {
            return 0;
        }
        int restoredCount = asyncQueryRegistry.restore(sessionId, checkpoint.getAsyncQuerySnapshot());
        if (restoredCount > 0) {
            log.info("[CheckpointManager] Restored AsyncQueryRegistry from checkpoint: sessionId={} entries={}",
                    sessionId, restoredCount);
        }
        // 对所有恢复的 in-flight 条目重新启动 polling loop。
        if (asyncPollingResumer != null) {
            // Resumes polling for every entry the registry lists as in flight for the session,
            // whether or not it came from this snapshot, and does so even when restoredCount is 0.
            for (AsyncQueryRegistry.Entry e : asyncQueryRegistry.listInFlight(sessionId)) {
                asyncPollingResumer.resumeAsyncPolling(
                        sessionId,
                        e.getConnectionId(),
                        e.getInstanceId(),
                        e.getSql(),
                        e.getPlanStepId(),
                        e.getFuture(),
                        e.getToolCallId(),
                        e.getPlanStepIndex(),
                        eventForwarder != null ? event -> eventForwarder.forward(sessionId, event) : null);
            }
        }
        return restoredCount;
    }

    // ==========================================
    // 中间步骤结果摘要
    // ==========================================

    /**
     * 从已完成的 AgentStep 构建中间结果摘要。
     * 摘要会被注入到 prompt context 中，帮助模型在恢复后理解已完成的工作。
     *
     * @param completedSteps 已完成的步骤列表
     * @return 格式化的摘要文本，无步骤时返回 {@code null}
     */
    public String buildIntermediateResultsSummary(List<AgentStep> completedSteps) {
        // Builds a fixed header, then one line per step of the form "number. tool → result". Null
        // or empty input returns null, which callers can read as having no summary to inject.
        if (completedSteps == null || completedSteps.isEmpty()) {
            return null;
        }
        StringBuilder summary = new StringBuilder();
        summary.append("以下是之前执行中已完成的步骤摘要（从检查点恢复）：\n\n");

        // 单步结果截断至 300 字符，总上限 2000 字符
        int maxSummaryChars = 2000;
        // The 2000-character budget counts only step lines, not the header. A line is checked
        // before it is appended, so the body never goes over the budget.
        int currentChars = 0;

        for (int i = 0; i < completedSteps.size(); i++) {
            AgentStep step = completedSteps.get(i);
            StringBuilder stepSummary = new StringBuilder();
            stepSummary.append(i + 1).append(". ");
            if (step.getAction() != null) {
                stepSummary.append(step.getAction().getTool());
            } else {
                // Steps without an action are labelled with the thinking marker in place of a tool
                // name.
                stepSummary.append("思考");
            }
            if (step.getObservation() != null) {
                if (step.getObservation().isSuccess()) {
                    Object result = step.getObservation().getResult();
                    String resultStr;
                    // Map results are condensed by ResultFormatter using the step's tool name. Any
                    // other result goes through String.valueOf, so a null result becomes the text
                    // "null", and the success fallback applies only when the formatter returns
                    // null.
                    if (result instanceof Map) {
                        resultStr = ResultFormatter.summarizeForLLM(
                                step.getAction() != null ? step.getAction().getTool() : null,
                                (Map<String, Object>) result);
                    } else {
                        resultStr = String.valueOf(result);
                    }
                    // 限制单步结果长度
                    if (resultStr != null && resultStr.length() > 300) {
                        // Example: a 450-character result is cut to its first 300 characters
                        // followed by "...".
                        resultStr = resultStr.substring(0, 300) + "...";
                    }
                    stepSummary.append(" → ").append(resultStr != null ? resultStr : "成功");
                } else {
                    String error = step.getObservation().getError();
                    if (error != null && error.length() > 100) {
                        // Errors get a tighter cap of 100 characters plus "...".
                        error = error.substring(0, 100) + "...";
                    }
                    stepSummary.append(" → 失败: ").append(error);
                }
            }
            stepSummary.append("\n");

            // 检查是否超过总长度上限
            if (currentChars + stepSummary.length() > maxSummaryChars) {
                summary.append("... (共 ").append(completedSteps.size()).append(" 步，已省略后续)\n");
                break;
            }
            summary.append(stepSummary);
            currentChars += stepSummary.length();
        }
        return summary.toString();
    }

    // ==========================================
    // Helpers
    // ==========================================

    @SuppressWarnings("unchecked")
    public Map<String, Object> buildCheckpointPlanSnapshot(String sessionId, AgentContext context) {
        // A plan in the context takes precedence. Otherwise the session's approved plan is used,
        // then its current plan. A missing session or plan gives an immutable empty map, which
        // restore treats as no plan.
        if (context != null && context.getPlan() != null) {
            return new LinkedHashMap<>(context.getPlan().toMap());
        }
        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            return Collections.emptyMap();
        }
        ExecutionPlan plan = session.getApprovedPlan() != null ? session.getApprovedPlan() : session.getPlan();
        return plan != null ? new LinkedHashMap<>(plan.toMap()) : Collections.emptyMap();
    }

    private int estimateCurrentStepIndex(String sessionId) {
        // Delegates to AgentSessionState, which supplies the step index for phase checkpoints,
        // since those have no step counter of their own.
        return state.estimateCheckpointStepIndex(sessionId);
    }

    /**
     * Capture the reasoning engine state for a single checkpoint.
     *
     * <p>Persists analysis indexes, the research tree, task profile,
     * completion contract, hypotheses, evidenceMap, synthesis, semantic
     * hints and template match into the Checkpoint context. Pending
     * DeepResearch analyses are dropped once the research tree is reported.
     */
    private void captureReasoningState(AgentContext context, Map<String, Object> contextData) {
        // Indexes are copied from the context metadata. Once the research tree has been reported,
        // pending DeepResearch analyses are removed from the copy, and the stored reported flag
        // lets restore drop the tree as well.
        Map<String, Object> indexes = AgentContext.copyAnalysisIndexes(context.getMetadata());
        boolean reported = Boolean.TRUE.equals(context.get("researchTreeReported"));
        if (reported) {
            indexes.remove("deepResearchPendingAnalyses");
        }
        contextData.put("analysisIndexesSnapshot", indexes);
        // The tree is deep-copied so that later changes to the context's tree do not change this
        // checkpoint.
        contextData.put("researchTree", SessionStateSupport.deepCopyObject(context.get("researchTree")));
        contextData.put("researchTreeReported", reported);

        if (context.getTaskProfile() != null) {
            contextData.put("taskProfile", context.getTaskProfile().toMap());
        }
        if (context.getCompletionContract() != null) {
            contextData.put("completionContract", context.getCompletionContract().toMap());
        }

        // Hypotheses, evidenceMap and synthesis are captured only while reasoning is active.
        // Restore brings them back only when reasoningActive is true.
        if (context.isReasoningActive()) {
            contextData.put("reasoningActive", true);
            contextData.put("hypotheses", context.getHypotheses());
            contextData.put("evidenceMap", context.getEvidenceMap());
            contextData.put("synthesis", context.get("synthesis"));
        }
        Object hintSnapshot = context.get("semanticHintSnapshot");
        // Saved only when it is a Map, as a one-level copy. On restore it takes precedence over
        // templateMatch.
        if (hintSnapshot instanceof Map<?, ?> hintSnapshotMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typedHintSnapshot = (Map<String, Object>) hintSnapshotMap;
            contextData.put("semanticHintSnapshot", new LinkedHashMap<>(typedHintSnapshot));
        }
        Map<String, Object> templateMatch = context.getTemplateMatch();
        // An empty template match is not stored, so restore falls back to nothing for it.
        if (templateMatch != null && !templateMatch.isEmpty()) {
            contextData.put("templateMatch", new LinkedHashMap<>(templateMatch));
        }
    }

    /**
     * Re-inject the captured reasoning state into a fresh {@link AgentContext}
     * during recovery.
     */
    private void restoreReasoningState(AgentContext ctx, Map<String, Object> ctxData) {
        // Analysis indexes are restored first, so a later step in this method can still remove
        // deepResearchPendingAnalyses from them.
        if (ctxData.get("analysisIndexesSnapshot") instanceof Map<?, ?> indexes) {
            ctx.restoreAnalysisIndexes((Map<String, Object>) indexes);
        }
        // Handles the case where the key is present, including with a null value. The three tree
        // keys are cleared first so that flags from an older tree do not survive. A non-map or
        // incompatible tree removes the pending DeepResearch analyses, and a reported tree sets
        // the flag and removes them too, even when the tree itself is kept.
        if (ctxData.containsKey("researchTree")) {
            ctx.remove("researchTree");
            ctx.remove("researchTreeRestoredFromSnapshot");
            ctx.remove("researchTreeReported");
            Object tree = ctxData.get("researchTree");
            if (tree instanceof Map<?, ?> map
                    && ResearchTree.isCompatibleSnapshot((Map<String, Object>) map)) {
                ctx.put("researchTree", SessionStateSupport.deepCopyObject(map));
                ctx.put("researchTreeRestoredFromSnapshot", true);
            } else {
                ctx.remove("deepResearchPendingAnalyses");
            }
            if (Boolean.TRUE.equals(ctxData.get("researchTreeReported"))) {
                ctx.put("researchTreeReported", true);
                ctx.remove("deepResearchPendingAnalyses");
            }
        }
        // Profile and contract are rebuilt from their maps only when the saved value is a Map.
        // Otherwise the context keeps whatever it had.
        if (ctxData.get("taskProfile") instanceof Map<?, ?> profileMap) {
            ctx.setTaskProfile(TaskProfile.fromMap((Map<String, Object>) profileMap));
        }
        if (ctxData.get("completionContract") instanceof Map<?, ?> contractMap) {
            ctx.setCompletionContract(CompletionContract.fromMap((Map<String, Object>) contractMap));
        }
        if (Boolean.TRUE.equals(ctxData.get("reasoningActive"))) {
            ctx.put("reasoningActive", true);
            // Only non-null values are written, so existing context entries are not overwritten
            // with nulls.
            if (ctxData.get("hypotheses") != null) {
                ctx.put("hypotheses", ctxData.get("hypotheses"));
            }
            if (ctxData.get("evidenceMap") != null) {
                ctx.put("evidenceMap", ctxData.get("evidenceMap"));
            }
            if (ctxData.get("synthesis") != null) {
                ctx.put("synthesis", ctxData.get("synthesis"));
            }
            log.info("[CheckpointManager] Restored reasoning state: {} hypotheses", ctx.getHypotheses().size());
        }

        // When a hint snapshot exists, the template match is rebuilt from it, and the saved
        // templateMatch is not consulted even if the rebuilt match is empty. The saved
        // templateMatch is used only when no hint snapshot was captured.
        if (ctxData.get("semanticHintSnapshot") instanceof Map<?, ?> hintSnapshotMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typedHintSnapshotMap = (Map<String, Object>) hintSnapshotMap;
            ctx.put("semanticHintSnapshot", new LinkedHashMap<>(typedHintSnapshotMap));
            Map<String, Object> restoredTemplateMatch = buildTemplateMatchFromHintSnapshot(typedHintSnapshotMap);
            if (!restoredTemplateMatch.isEmpty()) {
                ctx.setTemplateMatch(restoredTemplateMatch);
            }
        } else if (ctxData.get("templateMatch") instanceof Map<?, ?> templateMatchMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typedTemplateMatchMap = (Map<String, Object>) templateMatchMap;
            if (!typedTemplateMatchMap.isEmpty()) {
                ctx.setTemplateMatch(typedTemplateMatchMap);
            }
        }
    }

    /**
     * Instance wrapper around SemanticHintSyncService's static builder, so that
     * restoreReasoningState and other holders of this bean use one conversion from hint snapshot
     * to template match.
     */
    public Map<String, Object> buildTemplateMatchFromHintSnapshot(Map<String, Object> snapshot) {
        // Null, empty, or hint bundles that yield no match all return the shared immutable empty
        // map. Callers must not modify the result. Terms and table-selection reasons are restored
        // as injectHintsToContext added them.
        return SemanticHintSyncService.buildTemplateMatchFromHintSnapshot(snapshot);
    }
}

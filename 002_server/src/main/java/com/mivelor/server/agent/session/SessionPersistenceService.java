/*
 * Persists and restores agent sessions through the workspace service. saveSession serializes
 * writes per session on one of 64 shared monitors and drops stale writes by comparing the incoming
 * stateVersion and terminal flag with the last accepted SavedState. saveSessionLocked then writes
 * the message, plan-version, query-result and execution-view archives before it writes the
 * snapshot map. loadSession reads the primary snapshot or falls back to the previous one, rebuilds
 * a Session and aligns its archive watermarks. It then migrates older inline layouts into separate
 * archives and rewrites the primary snapshot on a best-effort basis.
 */
package com.mivelor.server.agent.session;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 会话快照持久化服务。
 *
 * <p>将会话状态序列化后通过 {@link WorkspaceService#saveSessionState} 写入，
 * 消息、计划版本、查询结果与执行视图分别归档。</p>
 */
@Service
public class SessionPersistenceService {
	private static final Logger log = LoggerFactory.getLogger(SessionPersistenceService.class);
    /**
     * Archive name checked during migration to decide whether inline plan versions still have to
     * be moved out of the snapshot.
     */
    private static final String ARCHIVE_PLAN_VERSIONS = "plan-versions.ndjson";
    private static final String ARCHIVE_QUERY_RESULTS = "query-results/";

    private final WorkspaceService workspaceService;
    /**
     * Used only to serialize the snapshot map a second time, so its UTF-8 size can be reported to
     * the metrics service.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Optional dependency: when no bean is present this stays null and snapshot byte sizes are not
     * recorded.
     */
    @Autowired(required = false)
    private AgentRunMetricsService metricsService;

    /**
     * Incremented only in repairPersistedSnapshotBestEffort, when a repair failure is classified
     * by isMissingTmpFailure.
     */
    private final AtomicLong repairSkippedCounter = new AtomicLong(0);

    public static final String METRIC_REPAIR_SKIPPED = "session_persistence_repair_skipped";

    public long getRepairSkippedCount() {
        return repairSkippedCounter.get();
    }

    public SessionPersistenceService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /**
     * 对外公开的保存入口：按会话 id 分桶加锁，检查版本单调性后持久化并记录 savedState。
     *
     * <p>以下情况视为过期写入而跳过：
     * <ul>
     *   <li>本次 stateVersion 小于已保存的版本</li>
     *   <li>已保存的是终态，本次为非终态且版本不大于已保存版本</li>
     * </ul>
     */
    public void saveSession(Session session) {
        // A null session or a session without an id is ignored silently; nothing is written and no
        // SavedState is recorded.
        if (session != null && session.getId() != null) {
            String sessionId = session.getId();
            // floorMod keeps the stripe index in 0..63 even for negative hash codes; for example,
            // a hash of -5 maps to stripe 59. Unrelated sessions that land on the same stripe wait
            // for each other but are still handled correctly.
            Object monitor = PERSIST_LOCKS[Math.floorMod(sessionId.hashCode(), PERSIST_LOCKS.length)];
            synchronized (monitor) {
                long version = session.getStateVersion();
                boolean terminal = SessionStateSupport.isTerminalSession(session);
                SavedState prev = savedStates.get(sessionId);
                // Example: if the saved state is v=7 and terminal, an incoming v=7 non-terminal
                // save is skipped while v=8 is accepted. If the saved state is v=7 and
                // non-terminal, an incoming v=7 terminal save passes, because equal versions count
                // as a regression only for terminal-to-non-terminal.
                boolean versionRegress = prev != null && version < prev.version();
                boolean terminalMonotonicRegress = prev != null
                        && prev.terminal() && !terminal && version <= prev.version();
                if (versionRegress || terminalMonotonicRegress) {
                    log.debug("[SessionPersistence] Skip stale save for {}: runState={} v={} (saved v={}, terminal={})",
                            sessionId, session.getRunState(), version, prev.version(), prev.terminal());
                    return;
                }
                saveSessionLocked(session);
                // Recorded only if saveSessionLocked returns normally. That method logs snapshot
                // write failures instead of rethrowing them, so the version is recorded in that
                // case as well.
                savedStates.put(sessionId, new SavedState(version, terminal));
            }
        }
    }

    /**
     * Static, so every instance of this service shares the same 64 monitors; the static block
     * below fills each slot before first use.
     */
    private static final Object[] PERSIST_LOCKS = new Object[64];

    /**
     * Version and terminal flag of the last accepted save for one session, kept in savedStates for
     * the regression checks.
     */
    private record SavedState(long version, boolean terminal) {}

    /**
     * Gains one entry per saved session id and shrinks only through forgetSession.
     */
    private final Map<String, SavedState> savedStates = new ConcurrentHashMap<>();

    static {
        for (int i = 0; i < PERSIST_LOCKS.length; i++) {
            PERSIST_LOCKS[i] = new Object();
        }
    }

    /**
     * Row cap applied to execution-view display payloads on disk. It is separate from the preview
     * limit that buildQueryResultSummary takes from SessionManager.
     */
    private static final int PERSIST_PREVIEW_ROW_LIMIT = 50;

    /**
     * 清理会话的 savedState 条目，防止 {@code savedStates} 无限增长。
     */
    public void forgetSession(String sessionId) {
        // After removal the next save for this id has no prior state, so it is accepted whatever
        // its version.
        if (sessionId != null) savedStates.remove(sessionId);
    }

    /** 内部实际 I/O 入口。调用方必须持有该会话在 {@code PERSIST_LOCKS} 中对应的锁。 */
    private void saveSessionLocked(Session session) {
        // Messages go first because the trim below must happen only after everything it drops has
        // been archived.
        boolean archiveOk = persistMessageArchiveWithPerRecordCommit(session);
        if (archiveOk) {
            session.trimHotMessagesAfterPersistence();
        } else {
            //归档失败时不 trim，热消息留在内存供下次保存重试归档。
            log.warn("[SessionPersistence] skip trim fail-closed: legacy archive append failed, session={}",
                    session.getId());
        }
        // Each of these three methods catches and logs its own storage failures, so a failing
        // archive does not stop the snapshot from being written.
        persistPlanVersionArchiveWithPerRecordCommit(session);
        persistQueryResultArchives(session);
        persistExecutionViewArchive(session);
        // Built after the trim, so the snapshot reflects the reduced hot message list.
        Map<String, Object> state = session.toPersistedStateMap();
        //快照中的 executionView 裁掉带 resultRef 的 displayPayload.payload.rows 大块数组，
        //完整数据已另行归档，resultRef 保留。
        if (state.get("executionView") instanceof Map<?, ?> ev) {
            @SuppressWarnings("unchecked")
            Map<String, Object> evMap = (Map<String, Object>) ev;
            // The stripping works on a deep copy, and that copy replaces the entry in state.
            evMap = stripDisplayRowsForPersistence(evMap);
            state.put("executionView", evMap);
        }
        //仅在 metricsService 注入时记录快照 JSON 字节数。
        if (metricsService != null && session.getId() != null) {
            try {
                // Any serialization failure here only loses the metric; it is logged at debug and
                // the snapshot write still proceeds.
                String json = objectMapper.writeValueAsString(state);
                long bytes = json.getBytes(StandardCharsets.UTF_8).length;
                metricsService.recordSnapshotBytes(session.getId(), bytes);
            } catch (Exception e) {
                log.debug("[SessionPersistence] Failed to estimate snapshot bytes: {}", e.getMessage());
            }
        }
        try {
            // A write failure is logged, not rethrown, so callers of saveSession cannot see it.
            workspaceService.saveSessionState(session.getId(), state);
        } catch (Exception e) {
            log.error("[SessionPersistence] Failed to write snapshot for session {}: {}", session.getId(), e.getMessage());
        }
    }

    /**
     * 从 workspace 加载会话；主快照缺失或损坏时回退到上一份快照。
     *
     * @param sessionId 目标会话 ID
     * @return 重建的 Session；无可用快照或重建失败返回 null
     */
    public Session loadSession(String sessionId) {
        return loadSession(sessionId, null);
    }

    /**
     * @param sessionId     目标会话 ID
     * @param prefetchedRaw 调用方已读取的主快照（可为 null 或空，此时在内部读取）
     * @return 重建的 Session；无可用快照或重建失败返回 null
     */
    public Session loadSession(String sessionId, Map<String, Object> prefetchedRaw) {
        // An empty prefetched map is treated like null, which triggers a fresh read of the primary
        // snapshot.
        Map<String, Object> state = prefetchedRaw;
        boolean primaryFailed = false;
        if (state == null || state.isEmpty()) {
            try {
                state = workspaceService.loadSessionState(sessionId);
                // An empty primary map counts as a failure, just as an exception does, and leads
                // to the previous-snapshot fallback with a warn-level log.
                if (state != null && state.isEmpty()) {
                    primaryFailed = true;
                    state = null;
                }
            } catch (Exception e) {
                primaryFailed = true;
                log.warn("[SessionPersistence] Primary snapshot corrupted for session {}, falling back to previous: {}",
                        sessionId, e.getMessage());
            }
        }
        boolean recoveredFromPrev = false;
        // A null primary without an exception also reaches the fallback; primaryFailed stays
        // false, so recovery is logged only at debug.
        if (state == null) {
            try {
                state = workspaceService.loadPreviousSessionState(sessionId);
                if (state != null && state.isEmpty()) state = null;
            } catch (Exception e) {
                log.warn("[SessionPersistence] Previous snapshot also unavailable for session {}: {}", sessionId, e.getMessage());
            }
            // Both snapshots are absent, empty or unreadable, so there is nothing to rebuild.
            if (state == null) {
                return null;
            }
            recoveredFromPrev = true;
            if (primaryFailed) {
                log.warn("[SessionPersistence] Recovered session {} from previous snapshot (data may be slightly stale)", sessionId);
            } else {
                log.debug("[SessionPersistence] Session {} only has previous snapshot, recovering from prev", sessionId);
            }
        }
        try {
            Session session = Session.fromMap(state);
            //恢复后将归档水位同步为当前计数，避免再次保存时重复追加。
            session.setPersistedMessageCount((int) session.getMessageCount());
            session.setPersistedPlanVersionCount(session.getPlanVersionCount());
            // Clearing the reset flag makes the next execution-view save merge with the archived
            // view instead of replacing it.
            session.setResetExecutionViewArchive(false);
            // Migration can throw on workspace errors; the catch below then returns null, even if
            // some archives were already written.
            boolean migrated = migrateLegacySessionState(sessionId, state, session);
            // Runs only when migration changed something or the data came from the previous
            // snapshot.
            repairPersistedSnapshotBestEffort(session, migrated, recoveredFromPrev);
            return session;
        } catch (Exception e) {
            log.warn("[SessionPersistence] Failed to reconstruct session {}: {}", sessionId, e.getMessage());
            return null;
        }
    }

    /**
     * 迁移或从上一份快照恢复后，尽力回写主快照。失败只记日志，不影响加载结果。
     *
     * <p>异常链中出现 state.json 临时文件的 {@link java.nio.file.NoSuchFileException} 时，
     * 只累加跳过计数并记 debug 日志；其它异常记 warn 日志。</p>
     *
     * <p>即使本方法捕获了异常，写入过程也可能已经改动了磁盘上的快照文件。</p>
     */
    void repairPersistedSnapshotBestEffort(Session session, boolean migrated, boolean recoveredFromPrev) {
        if (session == null || (!migrated && !recoveredFromPrev)) return;
        try {
            // Recovery from the previous snapshot uses restorePrimarySessionState; a migration
            // alone rewrites the primary through saveSessionState.
            if (recoveredFromPrev) {
                workspaceService.restorePrimarySessionState(session.getId(), session.toPersistedStateMap());
            } else {
                workspaceService.saveSessionState(session.getId(), session.toPersistedStateMap());
            }
        } catch (Exception repairEx) {
            // Missing-temp-file failures are counted and logged at debug; every other failure is
            // logged at warn. Both are swallowed, so loading still succeeds.
            if (isMissingTmpFailure(repairEx)) {
                long count = repairSkippedCounter.incrementAndGet();
                log.debug("[SessionPersistence] Skip repair for session {} (orphan tmp vanished, counter={}): {}",
                        session.getId(), count, repairEx.getMessage());
            } else {
                log.warn("[SessionPersistence] Session {} reconstructed but failed to repair primary snapshot: {}",
                        session.getId(), repairEx.getMessage());
            }
        }
    }

    /**
     * 异常链中第一个 {@link java.nio.file.NoSuchFileException} 的 file/otherFile 均为 null，
     * 或文件名匹配 {@code state.json.tmp} / {@code state.json.<任意>.tmp} 时返回 true。
     * 最多检查 8 层 cause。
     *
     * <p>其它文件的 NoSuchFileException 不算此类，不应被静默忽略。</p>
     */
    public static boolean isMissingTmpFailure(Throwable e) {
        // Walks at most eight throwables, e and its first seven causes. Example: a
        // RuntimeException wrapping an IOException wrapping NoSuchFileException for
        // "/ws/s1/state.json.9.tmp" matches at depth 2.
        int depth = 0;
        Throwable cur = e;
        while (cur != null && depth < 8) {
            if (cur instanceof NoSuchFileException nsfe) {
                String src = nsfe.getFile();
                String dst = nsfe.getOtherFile();
                //null 路径保留;只有显式指定了 file/otherFile 才校验名称
                if (src == null && dst == null) return true;
                if (matchesStateTmpPath(src) || matchesStateTmpPath(dst)) return true;
                return false;
            }
            cur = cur.getCause();
            depth++;
        }
        return false;
    }

    /** 文件名匹配 {@code state.json.tmp} 或 {@code state.json.<anything>.tmp}。 */
    private static boolean matchesStateTmpPath(String pathOrName) {
        if (pathOrName == null) return false;
        // Both separator styles are handled, so "C:\ws\state.json.tmp" and "/ws/state.json.tmp"
        // both reduce to the name "state.json.tmp".
        int slash = Math.max(pathOrName.lastIndexOf('/'), pathOrName.lastIndexOf('\\'));
        String name = slash >= 0 ? pathOrName.substring(slash + 1) : pathOrName;
        if ("state.json.tmp".equals(name)) return true;
        // Example: "state.json.abc.tmp" matches, while "state.json" and "messages.ndjson.tmp" do
        // not.
        return name.startsWith("state.json.") && name.endsWith(".tmp");
    }
    public boolean persistMessageArchiveWithPerRecordCommit(Session session) {
        // Message ids are ensured first, because failure logs read "id" from archived messages.
        session.ensureMessageIds();
        long pendingCount = session.getMessageCount() - session.getPersistedMessageCount();
        // Even with nothing new pending, the hot list may still exceed the trim threshold, so the
        // legacy archiving step still runs.
        if (pendingCount <= 0) {
            return archiveLegacyMessagesIfTrimImminent(session);
        }
        //legacy 归档必须在 trim 之前落盘，否则被 trim 掉的热消息会丢失。
        boolean archiveOk = archiveLegacyMessagesIfTrimImminent(session);
        //这里不追加消息，只推进已持久化计数。
        session.setPersistedMessageCount((int) session.getMessageCount());
        return archiveOk;
    }

    /**
     * 将即将被热限制丢弃的消息写入 legacy 归档。
     *
     * <p><b>契约</b>：必须在 {@link Session#trimHotMessagesAfterPersistence()} 之前调用；否则 trim 后
     * {@link Session#getMessages()} 仅剩尾窗口，无法恢复头部段。</p>
     *
     * <p><b>累计水位线</b>：{@link Session#getLegacyArchivedCount()}，写失败时下一轮可从该位置重试。</p>
     *
     * <p><b>Fail-closed</b>：append 异常时终止本轮归档并返回 {@code false},由 caller 跳过 trim 防数据丢失;
     * cursor 仅在写成功后递增。</p>
     *
     * @return true = 归档段已全部落盘(或无需归档);false = 某条 append 失败,调用方应跳过 trim
     */
    private boolean archiveLegacyMessagesIfTrimImminent(Session session) {
        List<Map<String, Object>> hot = session.getMessages();
        // Up to 100 hot messages nothing is archived and true is returned; the caller's trim
        // proceeds.
        if (hot == null || hot.size() <= 100) return true;
        // Example: 130 hot messages give toArchive = 30, the oldest 30 entries of the hot list.
        int toArchive = hot.size() - 100;
        boolean appendFailed = false;
        long cursor = session.getLegacyArchivedCount();
        // A negative cursor means the archived count is unknown. It is read from the archive once,
        // treated as 0 if counting fails, and stored on the session.
        if (cursor < 0) {
            try {
                cursor = workspaceService.countSessionLegacyMessages(session.getId());
            } catch (Exception e) {
                log.debug("[SessionPersistence] count legacy archive failed (treat as 0) for {}: {}",
                        session.getId(), e.getMessage());
                cursor = 0;
            }
            session.setLegacyArchivedCount(cursor);
        }
        //只归档全局序号不小于 cursor、且位于即将被 trim 的前缀中的消息。
        long firstHotGlobalIdx = session.getMessageCount() - hot.size();
        int archived = 0;
        // Locks the hot list object itself, so other code synchronizing on the same list cannot
        // change it during the loop.
        synchronized (hot) {
            // The size check keeps the loop in bounds if the list is shorter than toArchive when
            // the lock is taken.
            for (int i = 0; i < toArchive && i < hot.size(); i++) {
                long globalIdx = firstHotGlobalIdx + i;
                if (globalIdx < cursor) continue;
                Map<String, Object> msg = hot.get(i);
                // Null entries are skipped without moving the cursor; a later successful append
                // moves the cursor past them.
                if (msg == null) continue;
                //cursor 仅 append 成功后写回：失败则 fail-closed,本轮返回 false 阻止 caller trim。
                try {
                    workspaceService.appendSessionLegacyMessage(session.getId(), msg);
                    cursor = globalIdx + 1;
                    session.setLegacyArchivedCount(cursor);
                    archived++;
                } catch (Exception e) {
                    Object id = msg.get("id");
                    log.warn("[SessionPersistence] legacy archive append failed for {} id={}: {}",
                            session.getId(), id, e.getMessage());
                    appendFailed = true;
                    // The loop stops at the first failed append; later messages are not tried
                    // until the next save.
                    break;
                }
            }
        }
        if (archived > 0) {
            log.debug("[SessionPersistence] archived {} legacy messages before trim (session={}, cursor={})",
                    archived, session.getId(), cursor);
        }
        return !appendFailed;
    }

    public void persistPlanVersionArchiveWithPerRecordCommit(Session session) {
        // Pending plan versions are those beyond the persisted watermark; zero or a negative value
        // means nothing to append.
        int pendingCount = session.getPlanVersionCount() - session.getPersistedPlanVersionCount();
        if (pendingCount <= 0) return;
        List<Map<String, Object>> hotPlanVersions = session.getPlanVersions();
        if (hotPlanVersions == null) return;
        int hotSize = hotPlanVersions.size();
        // Example: 10 versions with 7 persisted and 5 hot gives delta 3 and start 2, so hot[2..4]
        // are appended and the watermark moves 8, 9, 10. If only 2 are hot while 3 are pending,
        // both are appended and the count is set to 10 at the end.
        int delta = Math.min(pendingCount, hotSize);
        int start = Math.max(0, hotSize - delta);
        int committed = session.getPersistedPlanVersionCount();
        for (int i = start; i < hotSize; i++) {
            //fail-closed：只推进真正 append 成功的条目，失败的条目下次保存时重试。
            try {
                workspaceService.appendSessionPlanVersion(session.getId(), hotPlanVersions.get(i));
                committed++;
                session.setPersistedPlanVersionCount(committed);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to append plan version {} for session {}: {}",
                        i, session.getId(), e.getMessage());
                // The watermark stays at the last successful append, so the next save starts again
                // from the failed entry.
                return;
            }
        }
        //全部追加成功后，将已持久化计数校正为当前计划版本数。
        session.setPersistedPlanVersionCount(session.getPlanVersionCount());
    }

    public void persistQueryResultArchives(Session session) {
        // getPendingArchivedQueryResults must return a non-null map; an empty one skips the work
        // and the clear.
        if (session.getPendingArchivedQueryResults().isEmpty()) return;
        //按 resultRef 逐条写入；任一条失败即 fail-closed 返回，pending map 不清空，下次保存时重试。
        //同一 resultRef 重复写入会覆盖，重试不会产生重复条目。
        for (Map.Entry<String, Map<String, Object>> entry : session.getPendingArchivedQueryResults().entrySet()) {
            try {
                workspaceService.saveSessionQueryResult(session.getId(), entry.getKey(), entry.getValue());
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to archive query result {} for session {}: {}",
                        entry.getKey(), session.getId(), e.getMessage());
                return;
            }
        }
        //仅当全部归档成功才清空 pending map。
        session.clearPendingArchivedQueryResults();
    }

    public void persistExecutionViewArchive(Session session) {
        Map<String, Object> currentView = session.getExecutionView();
        if (currentView != null && !currentView.isEmpty()) {
            try {
                // With the reset flag set, the archived view is ignored and the current view
                // starts from an empty base; otherwise it is merged onto the archived view.
                Map<String, Object> base = session.isResetExecutionViewArchive()
                        ? new LinkedHashMap<>()
                        : workspaceService.loadSessionExecutionView(session.getId());
                Map<String, Object> merged = mergeExecutionViewArchive(base, currentView);
                //归档落盘时把带 resultRef 的 displayPayload.payload.rows 裁到 50 行；
                //完整行集以 resultRef 对应的查询结果归档为准。
                Map<String, Object> stripped = stripDisplayRowsForPersistence(merged);
                workspaceService.saveSessionExecutionView(session.getId(), stripped);
                // The reset flag is cleared only after a successful write, so a failed reset is
                // retried on the next save.
                session.setResetExecutionViewArchive(false);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to persist execution view archive for session {}: {}",
                        session.getId(), e.getMessage());
            }
            // When a current view exists, this path always returns here, whether it succeeded or
            // not.
            return;
        }

        // With no current view, the archive is changed only when a reset was requested, and then
        // it is overwritten with an empty map.
        if (session.isResetExecutionViewArchive()) {
            try {
                workspaceService.saveSessionExecutionView(session.getId(), Collections.emptyMap());
                session.setResetExecutionViewArchive(false);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to reset execution view archive for session {}: {}",
                        session.getId(), e.getMessage());
            }
        }
    }

    /**
     * Workspace failures propagate to the caller; loadSession then treats the whole load as
     * failed.
     */
    public boolean migrateLegacySessionState(String sessionId, Map<String, Object> state, Session session) throws Exception {
        boolean migrated = false;

        //旧格式：整段 messages 内嵌在 state.json 中，迁入 messages.ndjson。
        if (!state.containsKey("agentMessageArchiveSchema")
                && state.get("messages") instanceof List<?> rawMessages
                && !workspaceService.sessionArchiveExists(sessionId, "messages.ndjson")) {
            // Only the list is copied, so generated ids are written into the message maps taken
            // from state. Ordinals start at 1 because this list is the full history.
            List<Map<String, Object>> fullMessages = normalizePersistedMessages(
                    sessionId, new ArrayList<>((List<Map<String, Object>>) rawMessages), 1L);
            if (!fullMessages.isEmpty()) {
                workspaceService.saveSessionMessages(sessionId, fullMessages);
                session.setMessageCount(fullMessages.size());
                session.setMessages(fullMessages);
                session.setPersistedMessageCount((int) session.getMessageCount());
                migrated = true;
            }
        }

        // Plan versions are migrated whenever the archive file is missing, whether or not the
        // schema marker is present.
        if (state.get("planVersions") instanceof List<?> rawPlanVersions
                && !workspaceService.sessionArchiveExists(sessionId, ARCHIVE_PLAN_VERSIONS)) {
            List<Map<String, Object>> fullPlanVersions = new ArrayList<>((List<Map<String, Object>>) rawPlanVersions);
            if (!fullPlanVersions.isEmpty()) {
                workspaceService.saveSessionPlanVersions(sessionId, fullPlanVersions);
                session.setPlanVersions(fullPlanVersions);
                session.setPersistedPlanVersionCount(fullPlanVersions.size());
                migrated = true;
            }
        }

        // There is no emptiness check here, so even an empty inline execution view is written out
        // and marks the state as migrated.
        if (state.get("executionView") instanceof Map<?, ?> rawExecutionView
                && !workspaceService.sessionArchiveExists(sessionId, "execution-view.json")) {
            Map<String, Object> fullExecutionView = new LinkedHashMap<>((Map<String, Object>) rawExecutionView);
            workspaceService.saveSessionExecutionView(sessionId, fullExecutionView);
            session.setExecutionView(fullExecutionView);
            session.setResetExecutionViewArchive(false);
            migrated = true;
        }

        //快照带 agentMessageArchiveSchema 时 queryResults 已是摘要，不再重做摘要、不再回写。
        if (!state.containsKey("agentMessageArchiveSchema")
                && state.get("queryResults") instanceof List<?> rawQueryResults) {
            List<Map<String, Object>> legacyDetailedResults = new ArrayList<>((List<Map<String, Object>>) rawQueryResults);
            List<Map<String, Object>> persistedSummary = new ArrayList<>();
            boolean legacyArchivedMigrated = false;
            int legacyIndex = 0;
            for (Map<String, Object> legacyResult : legacyDetailedResults) {
                if (legacyResult == null) continue;

                //已归档的条目不再重写，只保留摘要（精简存盘）
                String resultRef = legacyResult.get("resultRef") != null ? String.valueOf(legacyResult.get("resultRef")) : null;
                // Rows without a resultRef are archived in full under a generated ref made of
                // "legacy-", the entry index, "-" and the current milliseconds. The snapshot keeps
                // only a summary of that entry.
                if ((resultRef == null || resultRef.isBlank()) && legacyResult.containsKey("rows")) {
                    resultRef = "legacy-" + legacyIndex + "-" + System.currentTimeMillis();
                    Map<String, Object> fullResult = new LinkedHashMap<>(legacyResult);
                    fullResult.put("resultRef", resultRef);
                    workspaceService.saveSessionQueryResult(sessionId, resultRef, fullResult);
                    persistedSummary.add(buildQueryResultSummary(fullResult, resultRef));
                    legacyArchivedMigrated = true;
                } else {
                    Map<String, Object> summaryOnly = buildQueryResultSummary(legacyResult, resultRef);
                    persistedSummary.add(summaryOnly);
                }
                // The index counts only non-null entries, because null ones hit continue before
                // this line.
                legacyIndex++;
            }

            // Any non-null legacy entry makes the summary list non-empty, so the session's query
            // results are replaced. A list containing only nulls leaves them unchanged.
            if (legacyArchivedMigrated || !persistedSummary.isEmpty()) {
                session.setQueryResults(persistedSummary);
                migrated = true;
            }
        }

        if (migrated) {
            // Migration can load the full history into the hot list, so it is trimmed here just as
            // after a regular save.
            session.trimHotMessagesAfterPersistence();
        }
        return migrated;
    }

    public Map<String, Object> mergeExecutionViewArchive(Map<String, Object> existing, Map<String, Object> current) {
        // The existing map is deep-copied, so neither input is changed; a null existing map starts
        // from an empty one.
        Map<String, Object> merged = existing != null ? deepCopyObject(existing) : new LinkedHashMap<>();
        if (current == null || current.isEmpty()) return merged;

        Map<String, Object> currentCopy = deepCopyObject(current);

        //用复合键（id + turnId）去重，避免不同 turn 中相同 id 的条目互相覆盖
        List<Map<String, Object>> existingSteps = merged.get("steps") instanceof List ? (List<Map<String, Object>>) merged.get("steps") : new ArrayList<>();
        // The current lists are removed from currentCopy so the putAll below cannot overwrite the
        // merged lists with current-only lists. The existing lists stay in merged and are replaced
        // afterwards.
        List<Map<String, Object>> currentSteps = currentCopy.get("steps") instanceof List ? (List<Map<String, Object>>) currentCopy.remove("steps") : new ArrayList<>();

        List<Map<String, Object>> existingToolCalls = merged.get("toolCalls") instanceof List ? (List<Map<String, Object>>) merged.get("toolCalls") : new ArrayList<>();
        List<Map<String, Object>> currentToolCalls = currentCopy.get("toolCalls") instanceof List ? (List<Map<String, Object>>) currentCopy.remove("toolCalls") : new ArrayList<>();

        List<Map<String, Object>> existingDiagnostics = merged.get("diagnostics") instanceof List ? (List<Map<String, Object>>) merged.get("diagnostics") : new ArrayList<>();
        List<Map<String, Object>> currentDiagnostics = currentCopy.get("diagnostics") instanceof List ? (List<Map<String, Object>>) currentCopy.remove("diagnostics") : new ArrayList<>();

        //标量字段（currentCopy 中剩余的键）直接覆盖
        merged.putAll(currentCopy);
        //列表字段用复合键去重合并
        merged.put("steps", mergeExecutionViewEntries(existingSteps, currentSteps));
        merged.put("toolCalls", mergeExecutionViewEntries(existingToolCalls, currentToolCalls));
        merged.put("diagnostics", mergeExecutionViewEntries(existingDiagnostics, currentDiagnostics));
        return merged;
    }

    /**
     * 用复合键（id + turnId）合并 execution view 列表条目，current 中的条目覆盖 existing 中同键条目。
     */
    public List<Map<String, Object>> mergeExecutionViewEntries(List<Map<String, Object>> existing,
            List<Map<String, Object>> current) {
        // These shortcuts return an input list itself rather than a copy.
        if (current == null || current.isEmpty()) return existing != null ? existing : new ArrayList<>();
        if (existing == null || existing.isEmpty()) return current;

        // Insertion order is kept: a current entry whose key already exists replaces the value in
        // its original slot, and new keys go to the end. Example: existing [a:t1, b:t1] with
        // current [b:t1 updated, c] gives [a:t1, b:t1 updated, c].
        Map<String, Map<String, Object>> byCompositeKey = new LinkedHashMap<>();
        for (Map<String, Object> entry : existing) {
            String compositeKey = compositeEntryKey(entry);
            byCompositeKey.put(compositeKey, entry);
        }
        for (Map<String, Object> entry : current) {
            String compositeKey = compositeEntryKey(entry);
            byCompositeKey.put(compositeKey, entry);
        }
        return new ArrayList<>(byCompositeKey.values());
    }

    private static String compositeEntryKey(Map<String, Object> entry) {
        String id = entry.get("id") instanceof String s ? s : null;
        String turnId = entry.get("turnId") instanceof String s ? s : null;
        // An entry without a String id is keyed by the identity hash of its map object, so it is
        // not matched to other entries by content.
        if (id == null) return "no-id-" + System.identityHashCode(entry);
        // Example: id "s1" with turnId "t2" gives "s1:t2", and without a turnId it gives "s1", so
        // these two are kept as different entries.
        return turnId != null ? id + ":" + turnId : id;
    }

    public List<Map<String, Object>> normalizePersistedMessages(String sessionId, List<Map<String, Object>> messages, Long startOrdinal) {
        // Null or empty input is returned as it is.
        if (messages == null || messages.isEmpty()) return messages;
        long ordinal = startOrdinal != null ? startOrdinal : 1L;
        for (Map<String, Object> msg : messages) {
            // The ordinal advances for every message, including those that already have ids, so a
            // generated id reflects the list position. Example: start 1, second message without an
            // id, role "user", session "abc" gives "abc-msg-2-user".
            if (msg.get("id") == null) {
                // The role value must be a String or null for this cast.
                msg.put("id", buildPersistedMessageId(sessionId, (String) msg.get("role"), ordinal));
            }
            ordinal++;
        }
        return messages;
    }

    public String buildPersistedMessageId(String sessionId, String role, long ordinal) {
        // A null or blank role falls back to "assistant".
        String safeRole = (role == null || role.isBlank()) ? "assistant" : role;
        return sessionId + "-msg-" + ordinal + "-" + safeRole;
    }

    public Map<String, Object> buildQueryResultSummary(Map<String, Object> fullResult, String explicitResultRef) {
        Map<String, Object> summary = new LinkedHashMap<>();
        if (fullResult == null) return summary;
        Object columns = fullResult.get("columns");
        Object rows = fullResult.get("rows");
        Object rowCount = fullResult.get("rowCount");
        if (columns instanceof List<?> colList) summary.put("columnCount", colList.size());
        // An explicit numeric rowCount wins over the size of the rows list.
        if (rowCount instanceof Number) summary.put("rowCount", ((Number) rowCount).intValue());
        else if (rows instanceof List<?> rowList) summary.put("rowCount", rowList.size());
        // With a null ref the summary has no resultRef key at all.
        if (explicitResultRef != null) {
            summary.put("resultRef", explicitResultRef);
        }
        if (rows instanceof List<?> rowList && !rowList.isEmpty()) {
            // The two keys get separate lists built by two calls; both are capped by
            // SessionManager.HOT_QUERY_RESULT_PREVIEW_ROWS.
            summary.put("previewRows", extractQueryResultPreviewRows(rows));
            summary.put("rows", extractQueryResultPreviewRows(rows));
        }
        return summary;
    }

    public List<Map<String, Object>> extractQueryResultPreviewRows(Object rows) {
        if (!(rows instanceof List<?> rowList) || rowList.isEmpty()) return List.of();
        int limit = Math.min(SessionManager.HOT_QUERY_RESULT_PREVIEW_ROWS, rowList.size());
        List<Map<String, Object>> preview = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            Object row = rowList.get(i);
            // Rows that are not maps are dropped, so the preview can be shorter than the limit.
            // Kept rows are the original map objects, not copies.
            if (row instanceof Map<?, ?> rowMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> r = (Map<String, Object>) rowMap;
                preview.add(r);
            }
        }
        return preview;
    }

    public Map<String, Object> deepCopyObject(Object value) {
        // Null or non-map input yields a new empty LinkedHashMap rather than null.
        if (value == null) return new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                Object val = entry.getValue();
                //非 String 键直接跳过；嵌套的 Map/List 递归复制，其余值原样保留。
                if (key instanceof String strKey) {
                    if (val instanceof Map<?, ?> nested) {
                        copy.put(strKey, deepCopyObject(nested));
                    } else if (val instanceof List<?> list) {
                        copy.put(strKey, deepCopyList(list));
                    } else {
                        copy.put(strKey, val);
                    }
                }
            }
            return copy;
        }
        return new LinkedHashMap<>();
    }

    private List<Object> deepCopyList(List<?> list) {
        List<Object> copy = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> map) copy.add(deepCopyObject(map));
            else if (item instanceof List<?> nestedList) copy.add(deepCopyList(nestedList));
            else copy.add(item);
        }
        return copy;
    }

    /**
     * 复制 execution view 后遍历 steps / toolCalls 列表，对带有 <code>resultRef</code>
     * 的 displayPayload.payload.rows 应用 {@link #PERSIST_PREVIEW_ROW_LIMIT}。
     * 不碰没有 resultRef 的通用工具结果。
     */
    private Map<String, Object> stripDisplayRowsForPersistence(Map<String, Object> executionView) {
        // Null or empty input is returned unchanged; otherwise all edits happen on a deep copy,
        // and the caller's map is never changed.
        if (executionView == null || executionView.isEmpty()) return executionView;
        Map<String, Object> copy = deepCopyObject(executionView);
        // Only steps and toolCalls are scanned; diagnostics entries are copied but never trimmed.
        for (String listKey : List.of("steps", "toolCalls")) {
            Object listObj = copy.get(listKey);
            if (!(listObj instanceof List<?> list)) continue;
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> entry)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> entryMap = (Map<String, Object>) entry;
                Object dpObj = entryMap.get("displayPayload");
                if (!(dpObj instanceof Map<?, ?> dp)) continue;
                Object payloadObj = dp.get("payload");
                if (!(payloadObj instanceof Map<?, ?> payloadRaw)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> payload = (Map<String, Object>) payloadRaw;
                if (payload.get("resultRef") == null) continue; // 仅对真正走 resultRef 路径的 SQL 表格生效
                Object rowsObj = payload.get("rows");
                if (!(rowsObj instanceof List<?> rowList)) continue;
                // Example: 120 rows keep the first 50 and gain rowsTruncated=true. Exactly 50 rows
                // are left untouched and no flag is added.
                if (rowList.size() > PERSIST_PREVIEW_ROW_LIMIT) {
                    // The sublist is copied into a new list so the stored value does not depend on
                    // the longer list.
                    List<Object> trimmed = new ArrayList<>(rowList.subList(0, PERSIST_PREVIEW_ROW_LIMIT));
                    payload.put("rows", trimmed);
                    payload.put("rowsTruncated", Boolean.TRUE);
                }
            }
        }
        return copy;
    }

    /**
     * Holds one entry per session id for which the deprecation warning was logged; entries are
     * never removed here.
     */
    private final Set<String> deprecatedWarnEmitted = ConcurrentHashMap.newKeySet();

    /**
     * 合并 messages.ndjson、messages-legacy.ndjson 归档与内存热消息，按 id 去重后返回。
     * 每个会话首次调用时输出一次 WARN 日志。
     *
     * @deprecated 新代码应使用 {@link Session#getMessages()}。
     */
    @Deprecated
    public List<Map<String, Object>> getMessages(String sessionId, Session session) {
        if (deprecatedWarnEmitted.add(sessionId)) {
            log.warn("[SessionPersistence] getMessages() 被调用 sessionId={} —— 此方法 @Deprecated，"
                    + "新代码应走 session.getMessages() 内存 + AgentController.enrichMessagesWithContentBlocks 读时"
                    + " materialize（event-log JSONL 单一事实源）。本会话后续重复调用不再告警。", sessionId);
        }
        // Works out the global ordinal of the first hot message, at least 1. Example: 250 messages
        // with 130 hot gives 121.
        long hotStartOrdinal = Math.max(1L, session.getMessageCount() - session.getMessages().size() + 1);
        List<Map<String, Object>> normalizedHot = normalizePersistedMessages(
                sessionId,
                new ArrayList<>(session.getMessages()),
                hotStartOrdinal);
        // Later puts replace earlier values with the same id but keep the first insertion
        // position. Precedence is therefore messages.ndjson, then the legacy archive, then hot
        // messages.
        LinkedHashMap<String, Map<String, Object>> mergedById = new LinkedHashMap<>();
        try {
            // Archived messages are numbered from 1, since that archive is read as the full
            // history.
            List<Map<String, Object>> archived = workspaceService.loadSessionMessages(sessionId);
            if (!archived.isEmpty()) {
                List<Map<String, Object>> normalizedArchived = normalizePersistedMessages(sessionId, archived, 1L);
                for (Map<String, Object> m : normalizedArchived) {
                    if (m == null || m.get("id") == null) continue;
                    Object copied = deepCopyObject(m);
                    mergedById.put(String.valueOf(m.get("id")), copied instanceof Map ? (Map<String, Object>) copied : m);
                }
            }
        } catch (Exception e) {
            log.debug("[SessionPersistence] load messages.ndjson failed for {}: {}", sessionId, e.getMessage());
        }
        try {
            List<Map<String, Object>> legacyArchived = workspaceService.loadSessionLegacyMessages(sessionId);
            for (Map<String, Object> m : legacyArchived) {
                if (m == null || m.get("id") == null) continue;
                Object copied = deepCopyObject(m);
                mergedById.put(String.valueOf(m.get("id")), copied instanceof Map ? (Map<String, Object>) copied : m);
            }
        } catch (Exception e) {
            log.debug("[SessionPersistence] load messages-legacy.ndjson failed for {}: {}", sessionId, e.getMessage());
        }
        for (Map<String, Object> m : normalizedHot) {
            if (m == null || m.get("id") == null) continue;
            Object copied = deepCopyObject(m);
            mergedById.put(String.valueOf(m.get("id")), copied instanceof Map ? (Map<String, Object>) copied : m);
        }
        // When no source yields an identified message, such as empty archives and an empty hot
        // list, the normalized hot copy is returned.
        if (mergedById.isEmpty()) {
            return normalizedHot;
        }
        return new ArrayList<>(mergedById.values());
    }

}

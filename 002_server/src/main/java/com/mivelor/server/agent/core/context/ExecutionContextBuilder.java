/*
 * Builds the AgentContext used for an agent turn. buildContext starts from a fresh context and
 * adds environment info, the session's domains and workspace, a connection, workspace preferences
 * and table contexts. The connection comes from the session binding, then a persisted preference,
 * then the first connected connection. buildResumeContext calls buildContext and then layers saved
 * Session state on top: schemas, results, the semantic and AIGC bindings, images, coding job
 * outcomes, an adopted build task, snapshots and the output style. resolveExecutionContext is the
 * entry point: it returns a cached context flagged resumePrepared once and otherwise rebuilds.
 * Cached schemas and contexts are shared through AgentSessionState.
 */
package com.mivelor.server.agent.core.context;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.OutputStyle;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.research.ResearchTree;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.build.task.BuildTask;
import com.mivelor.server.knowledge.build.task.BuildTaskService;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the runtime {@link AgentContext} for an agent turn.
 * Resolves connection context from the session binding or persisted defaults,
 * restores session state when a SessionManager is available,
 * and keeps semantic binding in an explicit AgentContext slot.
 */
@Component
public class ExecutionContextBuilder {

    private static final Logger log = LoggerFactory.getLogger(ExecutionContextBuilder.class);

    /**
     * Preference keys read only when the session has no bound connection id. The stored project
     * name overrides the connection's own project.
     */
    static final String PREF_KEY_CONNECTION_ID = "active.connectionId";
    static final String PREF_KEY_PROJECT_NAME  = "active.projectName";

    private final SessionManager sessionManager;
    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final AgentSessionState state;
    private final AgentAdvancedConfig advancedConfig;
    private final CheckpointManager checkpointManager;
    private final PreferenceRepository preferenceRepository;

    /**
     * Optional field injection. When it is null, buildResumeContext skips the coding job step. The
     * same holds for buildTaskService and the build task step.
     */
    @Autowired(required = false)
    private CodingJobService codingJobService;
    /** 语义包构建任务服务：用于在恢复会话上下文时把进行中的构建任务接回上下文（断点恢复）。 */
    @Autowired(required = false)
    private BuildTaskService buildTaskService;

    public ExecutionContextBuilder(SessionManager sessionManager,
                                   ConnectionService connectionService,
                            WorkspaceService workspaceService,
                            AgentSessionState state,
                            AgentAdvancedConfig advancedConfig,
                            CheckpointManager checkpointManager,
                            PreferenceRepository preferenceRepository,
                            @Autowired(required = false) SemanticRuntimeRepository ignoredSemanticRuntimeRepository) {
        this.sessionManager = sessionManager;
        this.connectionService = connectionService;
        this.workspaceService = workspaceService;
        this.state = state;
        this.advancedConfig = advancedConfig;
        this.checkpointManager = checkpointManager;
        this.preferenceRepository = preferenceRepository;
    }
    /**
     * Resolve AgentContext for system prompt injection.
     * Reuses a cached context once if it was marked as a prepared resume context;
     * otherwise rebuilds it from the session (or fresh when no session id is given).
     *
     * @param sessionId agent session identifier
     * @return resolved AgentContext
     */
    public AgentContext resolveExecutionContext(String sessionId) {
        if (sessionId != null && !sessionId.isBlank()) {
            AgentContext cachedContext = state.getSessionContext(sessionId);
            // Boolean.TRUE.equals treats a missing or non-Boolean flag as false, so only an
            // explicit TRUE triggers reuse.
            if (cachedContext != null && Boolean.TRUE.equals(cachedContext.get("resumePrepared"))) {
                log.info("[ExecutionContextBuilder] Reusing prepared resume context for session: {}", sessionId);
                // Removing the flag before returning means the next call for this session
                // rebuilds, so a prepared context is reused at most once.
                cachedContext.remove("resumePrepared");
                return cachedContext;
            }
            // A non-blank id always goes through the resume path, so saved session state is
            // restored on every rebuilt turn.
            return buildResumeContext(sessionId);
        }
        return buildContext(sessionId);
    }
    public AgentContext buildResumeContext(String sessionId) {
        AgentContext context = buildContext(sessionId);
        // buildResumeContext is public, so it repeats the id check. A missing id, manager or
        // session returns the plain buildContext result.
        if (sessionId == null || sessionId.isBlank() || sessionManager == null) {
            return context;
        }
        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            return context;
        }
        Map<String, Map<String, Object>> savedSchemas = session.getAccumulatedSchemas();
        if (savedSchemas != null && !savedSchemas.isEmpty()) {
            context.put("previousSchemas", savedSchemas);
            // Saved schemas are merged into the shared cache held by AgentSessionState. Entries
            // with the same key are overwritten by the saved values.
            Map<String, Map<String, Object>> cachedSchemas = state.computeSessionSchemas(sessionId);
            cachedSchemas.putAll(savedSchemas);
            log.info("[ExecutionContextBuilder] Loaded {} saved schema(s) from session", savedSchemas.size());
        }

        List<Map<String, Object>> savedQueryResults = session.getQueryResults();
        if (savedQueryResults != null && !savedQueryResults.isEmpty()) {
            context.put("previousQueryResults", savedQueryResults);
            log.info("[ExecutionContextBuilder] Loaded {} saved query result(s) from session", savedQueryResults.size());
        }

        List<Map<String, Object>> savedIntermediateResults = session.getIntermediateResults();
        if (savedIntermediateResults != null && !savedIntermediateResults.isEmpty()) {
            context.put("previousIntermediateResults", savedIntermediateResults);
            log.info("[ExecutionContextBuilder] Loaded {} saved intermediate result(s) from session", savedIntermediateResults.size());
        }

        List<String> selectedDomains = session.getSelectedDomains();
        // Unlike buildContext, this stores the list even when it is empty, replacing whatever
        // buildContext put there.
        if (selectedDomains != null) {
            context.put("selectedDomains", selectedDomains);
            log.info("[ExecutionContextBuilder] Loaded selectedDomains from session: {}", selectedDomains);
        }

        // Session flags are copied only when true, so a false flag leaves the key absent rather
        // than storing false.
        if (session.isArchiveToolsUsed()) {
            context.put("archiveToolsUsed", true);
            log.info("[ExecutionContextBuilder] Restored archiveToolsUsed flag from session");
        }

        if (session.isAigcContentProduced()) {
            context.put("aigcContentProduced", true);
        }

        if (session.isUserDeniedConfirmation()) {
            context.put("userDeniedConfirmation", true);
        }

        // Blank or null semantic values are skipped, so they never clear a binding on the context.
        if (session.getSemanticPath() != null && !session.getSemanticPath().isBlank()) {
            context.setSemanticPath(session.getSemanticPath());
            log.info("[ExecutionContextBuilder] Restored semanticPath from session: {}", session.getSemanticPath());
        }
        if (session.getMatchedDomain() != null && !session.getMatchedDomain().isBlank()) {
            context.setMatchedDomain(session.getMatchedDomain());
            log.info("[ExecutionContextBuilder] Restored matchedDomain from session: {}", session.getMatchedDomain());
        }
        if (session.getMatchedScenario() != null && !session.getMatchedScenario().isBlank()) {
            context.setMatchedScenario(session.getMatchedScenario());
            log.info("[ExecutionContextBuilder] Restored matchedScenario from session: {}", session.getMatchedScenario());
        }
        // The snapshot is stored as a copy. A template match is derived from it only when a
        // CheckpointManager is present, and an empty result is not set.
        if (session.getSemanticHintSnapshot() != null && !session.getSemanticHintSnapshot().isEmpty()) {
            context.put("semanticHintSnapshot", new LinkedHashMap<>(session.getSemanticHintSnapshot()));
            Map<String, Object> restoredTemplateMatch = checkpointManager != null
                    ? checkpointManager.buildTemplateMatchFromHintSnapshot(session.getSemanticHintSnapshot())
                    : Map.of();
            if (!restoredTemplateMatch.isEmpty()) {
                context.setTemplateMatch(restoredTemplateMatch);
            }
            log.info("[ExecutionContextBuilder] Restored semanticHintSnapshot from session");
        }

        Map<String, Object> tableRefSchemas = session.getTableReferenceSchemas();
        if (tableRefSchemas != null && !tableRefSchemas.isEmpty()) {
            context.put("tableReferenceSchemas", tableRefSchemas);
            log.info("[ExecutionContextBuilder] Loaded tableReferenceSchemas from session ({} keys)",
                    tableRefSchemas.size());
        }

        // AIGC 绑定恢复 —— 跨轮"记住上一次生成"的关键。
        Map<String, Object> aigcCtx = session.getAigcContext();
        if (aigcCtx != null && !aigcCtx.isEmpty()) {
            // Pattern-matching instanceof ignores non-String and blank values instead of failing
            // on them.
            if (aigcCtx.get("projectId") instanceof String pid && !pid.isBlank()) {
                context.setAigcProjectId(pid);
            }
            if (aigcCtx.get("projectType") instanceof String ptype && !ptype.isBlank()) {
                context.setAigcProjectType(ptype);
            }
            // Only Map values are accepted. The cast does not check that the keys are Strings,
            // hence the suppressed warning.
            if (aigcCtx.get("snapshot") instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> snap = (Map<String, Object>) aigcCtx.get("snapshot");
                context.setAigcSnapshot(snap);
            }
            if (aigcCtx.get("lastEditOutcome") instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> outcome = (Map<String, Object>) aigcCtx.get("lastEditOutcome");
                context.setAigcLastEditOutcome(outcome);
            }
            log.info("[ExecutionContextBuilder] Loaded aigcContext from session (projectId={}, type={})",
                    context.getAigcProjectId(), context.getAigcProjectType());
        }

        // AIGC 粘滞绑定 —— 本轮没有 aigcContext 时，沿用会话记住的项目 id / 类型。
        if (context.getAigcProjectId() == null
                && session.getAigcStickyProjectId() != null
                && !session.getAigcStickyProjectId().isBlank()) {
            // The sticky binding applies only when aigcContext did not supply a project id. The
            // sticky type is restored only alongside the sticky id, and only when it is not blank.
            context.setAigcProjectId(session.getAigcStickyProjectId());
            if (session.getAigcStickyProjectType() != null
                    && !session.getAigcStickyProjectType().isBlank()) {
                context.setAigcProjectType(session.getAigcStickyProjectType());
            }
            log.info("[ExecutionContextBuilder] Restored aigc sticky binding (projectId={}, type={}) — frontend sent no aigcContext this turn",
                    context.getAigcProjectId(), context.getAigcProjectType());
        }

        // 图片附件：搬到 AgentContext，Session 侧此处不清空。
        List<ContentBlock.Image> attachedImages = session.getAttachedImages();
        if (attachedImages != null && !attachedImages.isEmpty()) {
            // The session's list is passed in as-is, so both sides refer to the same list.
            context.setAttachedImages(attachedImages);
            log.info("[ExecutionContextBuilder] Loaded {} attached image(s) for this turn", attachedImages.size());
        }

        // 把已完成 / 失败的 coding job 摘要注入本轮上下文。
        // 子 session（id 含 "-sub-"）不消费。
        if (codingJobService != null && !sessionId.contains("-sub-")) {
            // sessionId is non-blank here because of the early return above. Session ids
            // containing "-sub-" are skipped entirely.
            try {
                List<Map<String, Object>> outcomes = codingJobService.consumeOutcomes(sessionId);
                if (outcomes != null && !outcomes.isEmpty()) {
                    context.setCodingJobOutcomes(outcomes);
                    log.info("[ExecutionContextBuilder] Loaded {} coding job outcome(s) for parent {}",
                            outcomes.size(), sessionId);
                }
                // 顺带把 latest jobId 放进 context
                if (context.getCodingJobId() == null) {
                    // The latest job id only fills an empty slot, so it never replaces an id
                    // already set on the context.
                    String latestJobId = codingJobService.findLatestJobIdByParent(sessionId);
                    if (latestJobId != null) context.setCodingJobId(latestJobId);
                }
            } catch (RuntimeException e) {
                // A RuntimeException from the job service is logged at debug level, and the turn
                // continues without outcomes or a job id.
                log.debug("[ExecutionContextBuilder] consumeOutcomes for {} failed: {}", sessionId, e.getMessage());
            }
        }

        // Breakpoint resume: adopt the single active semantic build task in scope (if any).
        if (buildTaskService != null && context.getSemanticPackTaskId() == null) {
            // Adoption needs exactly one candidate. With selected domains [sales] and active tasks
            // in domains sales and hr, the sales task is adopted. Two sales tasks, or none, adopt
            // nothing. Without selected domains, exactly one active task overall is required.
            try {
                List<String> selected = session.getSelectedDomains();
                List<BuildTask> active = buildTaskService.findActive();
                BuildTask adopted = null;
                if (selected != null && !selected.isEmpty()) {
                    List<BuildTask> inScope = active.stream()
                            .filter(t -> t.domain() != null && selected.contains(t.domain())).toList();
                    if (inScope.size() == 1) adopted = inScope.get(0);
                } else if (active.size() == 1) {
                    adopted = active.get(0);
                }
                if (adopted != null) {
                    context.setSemanticPackTaskId(adopted.taskId());
                    log.info("[ExecutionContextBuilder] Adopted active semantic build task {} (domain={})",
                            adopted.taskId(), adopted.domain());
                }
            } catch (RuntimeException e) {
                log.debug("[ExecutionContextBuilder] semantic build task adoption failed: {}", e.getMessage());
            }
        }

        // Restore TaskProfile snapshot when the new AgentContext has none.
        if (context.getTaskProfile() == null && session.getTaskProfileSnapshot() != null) {
            // Snapshots only fill an empty slot, so a profile already on the context is kept.
            context.setTaskProfile(TaskProfile.fromMap(session.getTaskProfileSnapshot()));
            log.info("[ExecutionContextBuilder] Restored TaskProfile from session snapshot");
        }
        // Restore CompletionContract snapshot when the new AgentContext has none.
        if (context.getCompletionContract() == null && session.getCompletionContractSnapshot() != null) {
            // Same rule as the profile: an existing contract is never replaced by the snapshot.
            context.setCompletionContract(CompletionContract.fromMap(session.getCompletionContractSnapshot()));
            log.info("[ExecutionContextBuilder] Restored CompletionContract from session snapshot");
        }
        // Restore ResearchTree snapshot across agent runs; an incompatible snapshot is dropped and only logged.
        Map<String, Object> treeSnapshot = session.getResearchTreeSnapshot();
        // A compatible snapshot is stored as a copy and flagged as restored. An incompatible one
        // is only logged, which leaves researchTree absent.
        if (context.get("researchTree") == null && treeSnapshot != null) {
            if (ResearchTree.isCompatibleSnapshot(treeSnapshot)) {
                context.put("researchTree", new LinkedHashMap<>(treeSnapshot));
                // Marker: ResearchTree came from a historical snapshot
                context.put("researchTreeRestoredFromSnapshot", Boolean.TRUE);
                log.info("[ExecutionContextBuilder] Restored ResearchTree from session snapshot (nodes={})",
                        treeSnapshot.get("nodes") instanceof List<?> l ? l.size() : 0);
            } else {
                log.info("[ExecutionContextBuilder] Dropped incompatible ResearchTree snapshot (schemaVersion={})",
                        treeSnapshot.get("schemaVersion"));
            }
        }
        // Restore analysis index snapshot
        context.restoreAnalysisIndexes(session.getAnalysisIndexesSnapshot());
        // If ResearchTree is not rebuilt, also clear the corresponding deep-search pending marker
        if (context.get("researchTree") == null) {
            // Without a research tree, a leftover pending deep-search marker would refer to
            // analyses that no longer exist, so it is cleared.
            context.remove("deepResearchPendingAnalyses");
        }
        // Restore output style from session
        String styleName = session.getOutputStyle();
        // A null or blank style name leaves the context's output style untouched.
        if (styleName != null && !styleName.isBlank()) {
            OutputStyle style = OutputStyle.fromName(styleName);
            context.setOutputStyle(style);
            log.debug("[ExecutionContextBuilder] Loaded output style from session: {}", styleName);
        }
        return context;
    }
    /**
     * 构建新的上下文
     * <p>
     * 加载内容：
     * <ul>
     *   <li>环境信息</li>
     *   <li>会话选中的域与工作空间路径</li>
     *   <li>连接/项目配置</li>
     *   <li>用户偏好</li>
     *   <li>工作空间上下文(tableContexts)</li>
     * </ul>
     * </p>
     *
     * @param sessionId 会话ID
     * @return 构建好的上下文
     */
    public AgentContext buildContext(String sessionId) {
        // Each call creates a new context, so nothing carries over unless buildResumeContext or
        // the cache adds it.
        AgentContext context = new AgentContext();
        context.setSessionId(sessionId);

        // 1. Always inject environment info (deterministic, per-turn fresh)
        String wsRoot = null;
        // Any exception while reading the workspace root is swallowed, and wsRoot stays null in
        // EnvironmentInfo.
        try {
            if (workspaceService != null && workspaceService.getWorkspaceRootPath() != null) {
                wsRoot = workspaceService.getWorkspaceRootPath().toString();
            }
        } catch (Exception ignored) { /* workspace may not be initialized yet */ }
        // Recomputed on every call, so it reflects the current process environment and workspace
        // root.
        context.put("environmentInfo", EnvironmentInfo.current(wsRoot));

        // 2. Resolve session-scoped metadata first (needed by connection resolution)
        Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
        // The session is looked up before connection resolution because its binding takes
        // precedence there.
        if (session != null) {
            List<String> selectedDomains = session.getSelectedDomains();
            // An empty domain list is not stored here.
            if (selectedDomains != null && !selectedDomains.isEmpty()) {
                context.put("selectedDomains", selectedDomains);
            }
            if (session.getWorkspacePath() != null && !session.getWorkspacePath().isBlank()) {
                context.put("workspacePath", session.getWorkspacePath());
                // Instructions are recorded only when a workspace path is also set.
                if (session.getWorkspaceInstructions() != null && !session.getWorkspaceInstructions().isBlank()) {
                    context.put("workspaceInstructions", session.getWorkspaceInstructions());
                }
            }
        }

        // 3. Resolve connection context
        if (session != null && session.getConnectionId() != null) {
            // A bound connection is used without checking that it is connected, and its project
            // name may be null.
            context.setConnectionId(session.getConnectionId());
            context.setProjectName(session.getProjectName());
            log.info("[ExecutionContextBuilder] Session {} using bound context: connectionId={}, project={}",
                    sessionId, session.getConnectionId(), session.getProjectName());
        } else if (connectionService != null) {
            // Only reached when the session has no bound connection id, including when there is no
            // session at all.
            List<ConnectionResponse> connections = connectionService.listConnections();
            String prefConnectionId = preferenceRepository != null ? preferenceRepository.get(PREF_KEY_CONNECTION_ID) : null;
            String prefProjectName  = preferenceRepository != null ? preferenceRepository.get(PREF_KEY_PROJECT_NAME) : null;

            // Try persisted default context
            ConnectionResponse prefConn = (prefConnectionId != null && !prefConnectionId.isBlank())
                    ? connections.stream()
                        .filter(c -> prefConnectionId.equals(c.getId()) && c.isConnected())
                        .findFirst()
                        .orElse(null)
                    : null;

            // The preferred id counts only if that connection is listed and connected. For
            // example, pref id c2 with c2 connected and project "p" uses c2 and "p". With a blank
            // project preference, c2's own project is used.
            if (prefConn != null) {
                context.setConnectionId(prefConn.getId());
                String project = (prefProjectName != null && !prefProjectName.isBlank())
                        ? prefProjectName : prefConn.getProject();
                context.setProjectName(project);
                log.debug("[ExecutionContextBuilder] Session {} using persisted default: {}, project: {}",
                        sessionId, prefConn.getId(), project);
            } else if (!connections.isEmpty()) {
                // Fallback: first connected
                ConnectionResponse conn = connections.stream()
                        .filter(c -> c.isConnected())
                        .findFirst()
                        .orElse(null);
                // Falls back to the first connected entry in listing order. Disconnected entries
                // are skipped.
                if (conn != null) {
                    context.setConnectionId(conn.getId());
                    context.setProjectName(conn.getProject());
                    log.debug("[ExecutionContextBuilder] Session {} using first-connected fallback: {}, project: {}",
                            sessionId, conn.getId(), conn.getProject());
                } else {
                    log.warn("[ExecutionContextBuilder] No active connection found for session {}", sessionId);
                }
            } else {
                // With no connections at all, the context has no connection id, and the turn
                // proceeds with only a warning logged.
                log.warn("[ExecutionContextBuilder] No connections available for session {}", sessionId);
            }
        }

        // 4. Load workspace context (preferences + tableContexts)
        if (workspaceService != null) {
            // Failures here are logged at debug level. The context is still returned with whatever
            // was set before the failure.
            try {
                String preferences = workspaceService.getPreferences();
                if (preferences != null) {
                    context.put("preferences", preferences);
                }

                // 注入工作空间上下文
                List<Map<String, Object>> tableContexts = workspaceService.getTableContexts();
                // An empty list is not set, so the table contexts slot stays unset instead of
                // holding an empty list.
                if (tableContexts != null && !tableContexts.isEmpty()) {
                    context.setTableContexts(tableContexts);
                }
            } catch (Exception e) {
                log.debug("[ExecutionContextBuilder] Failed to load workspace context: {}", e.getMessage());
            }
        }

        return context;
    }

    /**
     * Agent LLM 调用超时时间：取 step 超时配置，未配置或非正时为 600000 ms，上限 Integer.MAX_VALUE
     */
    public int resolveAgentLlmTimeoutMs() {
        // A missing config or a value <= 0 gives 600000 ms. A value of 3,000,000,000 is capped to
        // Integer.MAX_VALUE (2147483647) before the int cast.
        long configuredTimeoutMs = advancedConfig != null ? advancedConfig.getStepTimeoutMs() : 600_000L;
        if (configuredTimeoutMs <= 0L) {
            configuredTimeoutMs = 600_000L;
        }
        return (int) Math.min(Integer.MAX_VALUE, configuredTimeoutMs);
    }
}

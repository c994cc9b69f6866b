package com.mivelor.server.agent;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.OutputStyle;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.runtime.AgentRuntimeControl;
import com.mivelor.server.agent.multimodal.AttachmentImagePreparer;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AgentController implements ParentResumeTrigger {
    private static final Logger log = LoggerFactory.getLogger(AgentController.class);
    private static final LongAdder META_FAST_PATH_HITS = new LongAdder();
    private static final LongAdder LIGHTWEIGHT_CHAT_HITS = new LongAdder();
    private static final LongAdder DIRECT_SKILL_HITS = new LongAdder();
    private static final LongAdder NORMAL_FALLBACKS = new LongAdder();

    private final AgentEngine agentEngine;
    private final SessionManager sessionManager;
    private final AttachmentImagePreparer imagePreparer;

    @Autowired
    private AgentToolService agentToolService;

    @Autowired
    private AgentEventBuffer eventBuffer;

    @Autowired(required = false)
    private EventEmitterRegistry eventEmitterRegistry;

    /**
     * 已决定自动续跑、但执行循环尚未启动的 sessionId 集合。
     */
    private final Set<String> autoResumeInFlight =
            ConcurrentHashMap.newKeySet();

    public ResponseEntity<Map<String, Object>> executeAccepted(Map<String, Object> request) {
        // sessionId is required for every path. A blank value is treated as missing, and the
        // request is rejected with 400 before any session state is touched.
        String sessionId = request.get("sessionId") != null ? String.valueOf(request.get("sessionId")) : null;
        if (sessionId != null && sessionId.isBlank()) {
            sessionId = null;
        }
        if (sessionId == null) {
            log.warn("[Agent] ExecuteAccepted rejected: missing sessionId");
            return ResponseEntity.badRequest().body(Map.of(
                    "accepted", false,
                    "error", "sessionId is required",
                    "code", "MISSING_SESSION_ID"));
        }
        String goal = request.get("goal") != null ? String.valueOf(request.get("goal")) : null;
        String responseAnchorId = request.get("responseAnchorId") != null ? String.valueOf(request.get("responseAnchorId")) : null;
        // A turn whose anchor is already cancelled is answered immediately, with nothing written
        // to the session and no execution submitted.
        if (isExecutionAnchorCancelled(sessionId, responseAnchorId)) {
            return turnCancelledResponse(sessionId, responseAnchorId);
        }
        @SuppressWarnings("unchecked")
        List<String> selectedDomains = extractStringList(request.get("selectedDomains"));
        String outputStyleStr = request.get("outputStyle") != null ? String.valueOf(request.get("outputStyle")) : null;
        OutputStyle outputStyle = OutputStyle.fromName(outputStyleStr);
        String reqConnectionId = request.get("connectionId") != null ? String.valueOf(request.get("connectionId")) : null;
        String reqProjectName = request.get("projectName") != null ? String.valueOf(request.get("projectName")) : null;
        String analysisMode = request.get("analysisMode") != null ? String.valueOf(request.get("analysisMode")) : null;

        // 保存原始用户请求（不含附件元信息），供后续存入会话消息使用
        String requestGoalRaw = goal;

        // 处理附件文件：将文件信息注入到 goal 描述中，让 LLM 知道用户上传了哪些文件
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachedFiles = request.get("attachedFiles") instanceof List<?> rawList
                ? ((List<?>) rawList).stream().filter(item -> item instanceof Map).map(item -> (Map<String, Object>) item).toList()
                : null;

        // 处理图片附件：由 imagePreparer 准备可随本轮消息发送的图片
        AttachmentImagePreparer.Prepared preparedImages =
                (imagePreparer != null && attachedFiles != null && !attachedFiles.isEmpty())
                ? imagePreparer.prepare(attachedFiles, AttachmentImagePreparer.defaultAttachmentDir())
                : AttachmentImagePreparer.Prepared.NONE;

        // Attachment notes are appended only when the request carries a non-blank goal. A goal
        // restored from the session below never receives them, and requestGoalRaw keeps the text
        // without this suffix.
        if (attachedFiles != null && !attachedFiles.isEmpty() && goal != null && !goal.isBlank()) {
            // 附件文件服务器落盘目录；文件按 fileId 存放且无后缀，附上绝对路径让 LLM 能用 executeCommand(python) 读取图片/视频等多模态内容。
            Path attachmentDir = Paths.get(System.getProperty("java.io.tmpdir"), "maxquery-import");
            StringBuilder fileSuffix = new StringBuilder("\n\nThe user has attached the following files:\n");
            // 已作为图片随本轮消息发送的 fileId：明确告知 LLM 可直接查看，无需再用 python 打开。
            Set<String> sentImageIds = new HashSet<>();
            for (ContentBlock.Image img : preparedImages.images()) {
                sentImageIds.add(img.fileId());
            }
            for (Map<String, Object> af : attachedFiles) {
                String fileId = String.valueOf(af.getOrDefault("fileId", ""));
                String fileName = String.valueOf(af.getOrDefault("fileName", ""));
                String fileType = String.valueOf(af.getOrDefault("fileType", ""));
                Object fileSizeObj = af.get("fileSize");
                long fileSize = fileSizeObj instanceof Number n ? n.longValue() : 0;
                String purpose = String.valueOf(af.getOrDefault("purpose", ""));
                String purposeLabel = "import".equals(purpose) ? "data import"
                        : "context".equals(purpose) ? "analysis context"
                        : "blob".equals(purpose) ? "binary file"
                        : purpose;
                // Size formatting example: 512 gives "512 B", 2048 gives "2.0 KB", 3,145,728 gives
                // "3.0 MB". A missing or non-numeric fileSize is shown as "0 B".
                String sizeStr = fileSize < 1024 ? fileSize + " B"
                        : fileSize < 1024 * 1024 ? String.format("%.1f KB", fileSize / 1024.0)
                        : String.format("%.1f MB", fileSize / (1024.0 * 1024));
                fileSuffix.append(String.format("- [fileId: %s] %s (%s, %s) — purpose: %s", fileId, fileName, fileType, sizeStr, purposeLabel));
                // 校验 fileId 防路径穿越后再拼绝对路径
                if (fileId.matches("[A-Za-z0-9._-]+") && !fileId.contains("..")) {
                    fileSuffix.append(" — server path: ").append(attachmentDir.resolve(fileId));
                }
                // An image note from the preparer takes precedence over the "directly visible"
                // hint. A file with a note is never also described as attached to this message.
                String imageNote = preparedImages.notes().get(fileId);
                if (imageNote != null) {
                    fileSuffix.append(" — image ").append(imageNote);
                } else if (sentImageIds.contains(fileId)) {
                    fileSuffix.append(" — this image is attached to this message and directly visible to you");
                }
                fileSuffix.append('\n');
            }
            fileSuffix.append("\nFor import files, use the dataImport tool. For context files, use dataImport(action=\"read_file\") to read their content.");
            // PPT 由 aigc importFile 直接解析，无需 LLM 用 python 自己读。
            fileSuffix.append("\nPPT/PPTX: import directly with aigc(action=importFile, params={fileId}); the result includes a per-slide text outline you can continue from — do NOT parse PPT with python (it is redundant and pulls in external dependencies).");
            // 给幻灯片配图只用 importFile + fillImage，由排版引擎选位。
            fileSuffix.append("\nImages meant for a slide deck: import with aigc(action=importFile, params={fileId}) — it reports an assetPath — then place it with aigc(action=fillImage, params={slideId, assetPath}); the layout engine picks the position, so never send coordinates and never re-generate the image with a prompt.");
            // 本轮是否已随消息发送图片（决定下文的引导语）
            boolean sentNative = preparedImages.hasImages();
            if (sentNative) {
                fileSuffix.append("\nVideos and other binary multimodal files you need to READ: use executeCommand(action=python) at the server path above (files are stored by fileId with no extension; determine the format from the original file name). Images marked as attached above are already visible to you — do NOT open them with python.");
            } else {
                fileSuffix.append("\nImages/videos you only need to READ (extract text, inspect content) and other binary multimodal files: use executeCommand(action=python) at the server path above (files are stored by fileId with no extension; determine the format from the original file name).");
            }
            // From here on, goal includes the attachment instructions and is what the engine
            // executes. userVisibleGoal keeps the raw input for stored messages, titles and the
            // user_message event.
            goal = goal + fileSuffix;
        }

        // The event sequence is read before any event of this turn is buffered, so the client can
        // replay from nextEventSeq and see every event this request emits, including
        // clarification, route_decision and mode_changed.
        int streamStartSeq = eventBuffer.getNextSeq(sessionId != null ? sessionId : "");
        System.currentTimeMillis();

        // 用 sessionId 取已有 session（此处不创建）
        Session existingSession = sessionManager.getSession(sessionId);
        // Context is bound to an existing session before the type check. A new session is bound
        // again right after it is created below, since existingSession is null at this point.
        bindContextToSession(existingSession, reqConnectionId, reqProjectName);

        // session 类型校验：只有 agent / multi_agent session 可执行，其他类型直接拒绝。
        if (existingSession != null && !"agent".equals(existingSession.getType())
                && !"multi_agent".equals(existingSession.getType())) {
            log.warn("[Agent] ExecuteAccepted rejected: session {} is not agent type (actual: {})",
                    sessionId, existingSession.getType());
            return ResponseEntity.badRequest().body(Map.of(
                    "accepted", false,
                    "error", "Only agent session can execute",
                    "code", "INVALID_SESSION_TYPE",
                    "actualType", existingSession.getType()));
        }

        // 支持仅凭 sessionId 执行（不传 goal 时从 session 恢复）；用户可见消息只用原始输入
        if ((goal == null || goal.isBlank()) && existingSession != null) {
            goal = existingSession.getGoal();
        }
        String userVisibleGoal = (requestGoalRaw != null && !requestGoalRaw.isBlank())
                ? requestGoalRaw : (goal != null ? goal : "");
        log.info("[Agent] ExecuteAccepted request: sessionId={}, goal={}", sessionId, goal);

        // 校验通过后才创建 session；标题由用户可见的问句导出。
        if (existingSession == null && goal != null && !goal.isBlank()) {
            existingSession = sessionManager.createSession(sessionId, "agent", SessionManager.deriveSessionTitle(userVisibleGoal));
            bindContextToSession(existingSession, reqConnectionId, reqProjectName);
        }

        // Per-turn 边界：分配新 turnId 并写入 session
        String turnId;
        // turnId stays null when there is no session; the engine and message metadata then carry
        // no turn boundary.
        if (existingSession != null) {
            turnId = existingSession.nextTurnId();
            existingSession.setCurrentTurnId(turnId);
        } else {
            // 无 session 时不生成 turnId
            turnId = null;
        }

        // 记录用户消息（附带附件元信息）
        String clientUserMessageId = sanitizeClientMessageId(request.get("userMessageId"));
        Map<String, Object> userMsgMetadata = new LinkedHashMap<>(buildUserMessageMetadata(turnId, clientUserMessageId));
        if (attachedFiles != null && !attachedFiles.isEmpty()) {
            userMsgMetadata.put("attachments", attachedFiles.stream().map(a -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("fileId", String.valueOf(a.getOrDefault("fileId", "")));
                m.put("fileName", String.valueOf(a.getOrDefault("fileName", "")));
                m.put("fileType", String.valueOf(a.getOrDefault("fileType", "")));
                Object fs = a.get("fileSize");
                m.put("fileSize", fs instanceof Number n ? n.longValue() : 0L);
                // A missing purpose is stored as "blob" here. The goal suffix above shows it as an
                // empty label instead.
                m.put("purpose", String.valueOf(a.getOrDefault("purpose", "blob")));
                return m;
            }).toList());
        }
        // 写入会话消息时用 userVisibleGoal（原始用户输入），goal（含附件说明）仅供 AgentEngine 执行
        if (existingSession != null && goal != null && !goal.isBlank()) {
            String previousGoal = existingSession.getGoal();
            String approvedPlanGoal = existingSession.getApprovedPlan() != null ? existingSession.getApprovedPlan().getGoal() : null;
            // A null previous goal is not counted as a change, so the first goal in a session just
            // appends a message. A reset needs either a different prior goal or a mismatch with
            // the approved plan goal.
            boolean goalChanged = previousGoal != null && !goal.equals(previousGoal);
            boolean planGoalMismatch = approvedPlanGoal != null && !goal.equals(approvedPlanGoal);
            // 执行中/续跑中（activeLoop 活着，或自动续跑已登记）收到的是给本轮引导的
            // 运行中用户消息：并入本轮执行语境，不重置计划。重置仅适用于本轮无执行在跑时的新目标。
            boolean absorbAsSteering = agentEngine.hasActiveLoop(sessionId)
                    || (sessionId != null && autoResumeInFlight.contains(sessionId));
            if ((goalChanged || planGoalMismatch) && !absorbAsSteering) {
                sessionManager.resetPlanForNewGoal(sessionId, goal, userVisibleGoal, userMsgMetadata);
                // resetPlanForNewGoal is expected to record the user message itself, so only the
                // else branch appends it. The session is reloaded so later writes go to the reset
                // state.
                existingSession = sessionManager.getSession(sessionId);
            } else {
                // 普通续聊（goal 未变且与审批计划一致），或执行中引导并入：只追加一条用户消息。
                appendSessionMessageIfNeeded(sessionId, "user", userVisibleGoal, userMsgMetadata);
            }
        } else {
            appendSessionMessageIfNeeded(sessionId, "user", userVisibleGoal, userMsgMetadata);
        }

        // 保存选择的业务域（直接设到会话中）
        if (selectedDomains != null) {
            sessionManager.setSelectedDomains(sessionId, selectedDomains);
        }

        // 保存 @ 表格引用（上限 10 张）
        @SuppressWarnings("unchecked")
        List<String> tableReferences = extractStringList(request.get("tableReferences"));
        // References are capped at the first 10 in request order.
        if (tableReferences != null && tableReferences.size() > 10) {
            tableReferences = tableReferences.subList(0, 10);
        }
        if (existingSession != null) {
            if (tableReferences != null && !tableReferences.isEmpty()) {
                existingSession.setTableReferences(tableReferences);
            } else {
                existingSession.setTableReferences(null);
                existingSession.setTableReferenceSchemas(null);
            }
        }
        // @表名结构在异步块中解析，不阻塞请求线程；异步块只捕获此处的不可变副本。
        final List<String> pendingTableRefs = (existingSession != null && tableReferences != null && !tableReferences.isEmpty())
                ? new ArrayList<>(tableReferences) : null;

        // 本轮图片暂存到 session，供 AgentEngine 使用
        if (existingSession != null) {
            // Images are replaced on every request, so images from an earlier turn are never
            // reused.
            existingSession.setAttachedImages(preparedImages.hasImages() ? preparedImages.images() : null);
        }

        // AIGC 上下文写入 session；请求未携带时清空
        if (existingSession != null) {
            // aigcContext is per request: a missing or non-map value clears the previous context.
            if (request.get("aigcContext") instanceof Map<?, ?> aigcCtx) {
                @SuppressWarnings("unchecked")
                Map<String, Object> aigcCtxMap = (Map<String, Object>) aigcCtx;
                existingSession.setAigcContext(aigcCtxMap);
            } else {
                existingSession.setAigcContext(null);
            }
        }

        // goal 仍为空时：若有待续跑的 checkpoint 则放行走 resume 分支，否则创建澄清请求。
        if ((goal == null || goal.isBlank())
                && (existingSession == null
                    || existingSession.getResumeCheckpointId() == null
                    || existingSession.getResumeCheckpointId().isBlank())) {
            Map<String, Object> clarification = agentEngine.createClarificationRequest(sessionId, goal);
            sessionManager.setPendingClarification(sessionId, clarification);
            // 通知前端进入澄清状态并渲染澄清卡片
            emitToBuffer(sessionId, "mode_changed", Map.of(
                    "mode", "clarify",
                    "runState", "clarifying"
            ));
            emitToBuffer(sessionId, "clarification_required", clarification);
            return ResponseEntity.accepted().body(Map.of(
                    "accepted", true,
                    "sessionId", sessionId != null ? sessionId : "",
                    "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                    "nextEventSeq", streamStartSeq
            ));
        }

        // The configuration check comes after the clarification branch, so a blank goal can still
        // produce a clarification card without an LLM configured.
        if (!agentEngine.isConfigured()) {
            return ResponseEntity.status(503).body(Map.of(
                    "accepted", false,
                    "error", "请先在设置中配置 AI API",
                    "code", "LLM_NOT_CONFIGURED"));
        }

        // 同 session 已有活跃执行循环，或自动续跑已决定但尚未启动时，不并发启动新循环，
        // 而是把本轮消息作为引导注入正在进行的执行。
        boolean autoResumePending = sessionId != null && autoResumeInFlight.contains(sessionId);
        // Two loops are never started for one session from here. A busy session gets the goal
        // injected into the running execution, and the response carries injected=true with no new
        // execution submitted.
        if (sessionId != null && (agentEngine.hasActiveLoop(sessionId) || autoResumePending)) {
            log.info("[Agent] ExecuteAccepted concurrent guard: session {} busy (activeLoop={}, autoResumePending={}), downgrading to inject (goal={})",
                    sessionId, agentEngine.hasActiveLoop(sessionId), autoResumePending,
                    goal != null ? goal.substring(0, Math.min(50, goal.length())) : "");
            if (goal != null && !goal.isBlank()) {
                // 仅有自动续跑待启动（无活跃循环）时，先补写一条用户消息再注入。
                if (autoResumePending && !agentEngine.hasActiveLoop(sessionId)) {
                    sessionManager.addMessage(sessionId, "user", goal);
                }
                agentEngine.injectMessage(sessionId, goal);
            }
            return ResponseEntity.accepted().body(Map.of(
                    "accepted", true,
                    "injected", true,
                    "sessionId", sessionId,
                    "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                    "nextEventSeq", streamStartSeq));
        }

        // analysisMode=force: upgrade session type to multi_agent
        if ("force".equals(analysisMode) && existingSession != null && !"multi_agent".equals(existingSession.getType())) {
            existingSession.upgradeType("multi_agent");
            log.info("[Agent] Session type upgraded to multi_agent: sessionId={}", sessionId);
        }

        String finalGoal = goal;

        // 快速路由：meta-skill、轻量文本问答或直达 skill 走快路径。
        long routeDecisionStartedAt = System.nanoTime();
        // A blank goal is routed as none("blank_goal") without asking the router. It then
        // continues to the normal or resume branch.
        FastRequestRouter.FastRouteDecision fastDecision = (goal != null && !goal.isBlank())
                ? agentEngine.resolveFastRoute(sessionId, finalGoal)
                : FastRequestRouter.FastRouteDecision.none("blank_goal");
        long routeDecisionLatencyMs = elapsedMillis(routeDecisionStartedAt);
        String routeLabel = resolveRouteLabel(fastDecision, existingSession, analysisMode);
        // route_decision is emitted for every route, before anything is submitted, so the client
        // sees the chosen route ahead of any execution events.
        emitToBuffer(sessionId, "route_decision", Map.of(
                "routeKind", fastDecision.getKind().name(),
                "routeLabel", routeLabel,
                "reason", fastDecision.getReason() != null ? fastDecision.getReason() : "",
                "latencyMs", routeDecisionLatencyMs));

        String finalSessionId = sessionId;
        Session finalSession = existingSession;

        // Meta and lightweight chat routes skip this block and run the fast chat path at the end
        // of the method. Direct skill returns inside it. Everything else falls back to resume or
        // normal execution.
        if (!fastDecision.isMetaRoute() && !fastDecision.isLightweightChatRoute()) {
            if (fastDecision.isDirectSkillRoute()) {
                ensureMetricsSessionRegistered(sessionId);
                FastRequestRouter.FastRouteDecision directDecision = fastDecision;
                long fastRouteStartedAt = System.nanoTime();
                // 直达 skill 也提交到执行池，避免阻塞请求线程
                submitBufferedAgentRequest(sessionId, true, () -> {
                    // terminalEmitted records whether a complete or error event has already
                    // reached the client. The finally block emits a backstop terminal event only
                    // when it is still false, so the stream always ends exactly once even if error
                    // reporting fails.
                    AtomicBoolean terminalEmitted = new AtomicBoolean(false);
                    Throwable abnormalCause = null;
                    try {
                        if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                            return;
                        }
                        executeFastDirectSkillBuffered(finalSessionId, finalGoal, responseAnchorId, directDecision);
                        terminalEmitted.set(true);
                    } catch (Throwable t) {
                        abnormalCause = t;
                        log.error("[Agent] ExecuteAccepted direct skill error", t);
                        try {
                            sessionManager.updateSession(finalSessionId, "failed", Map.of(
                                    "error", String.valueOf(t.getMessage()),
                                    "mode", "act",
                                    "runState", "failed",
                                    "planApprovalStatus", "not_required"));
                            emitToBuffer(finalSessionId, "error", Map.of(
                                    "error", t.getMessage() != null ? t.getMessage() : "直达 skill 执行失败",
                                    "errorClass", t.getClass().getName()));
                            terminalEmitted.set(true);
                        } catch (Throwable inner) {
                            // emit error 自身抛错 — 由 finally 的 backstop 兜底（terminalEmitted 仍 false）
                            log.error("[Agent] Failed to emit error event in direct-skill catch (will rely on backstop)", inner);
                        }
                    } finally {
                        emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause);
                        // The metric is logged in finally, so failed and cancelled direct skill
                        // runs are counted too. Elapsed time is measured from just before
                        // submission.
                        logRouteMetric("direct_skill_hit",
                                directDecision.getKind().name(),
                                directDecision.getReason(),
                                directDecision.getSkillName(),
                                null,
                                elapsedMillis(fastRouteStartedAt),
                                routeDecisionLatencyMs,
                                DIRECT_SKILL_HITS);
                    }
                });
                return ResponseEntity.accepted().body(Map.of(
                        "accepted", true,
                        "sessionId", sessionId != null ? sessionId : "",
                        "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                        "nextEventSeq", streamStartSeq));
            }

            // The fallback metric uses the route decision latency for both timings, because no
            // fast-path execution time exists for this route.
            logRouteMetric("normal_fallback",
                    fastDecision.getKind().name(),
                    fastDecision.getReason(),
                    null,
                    fastDecision.getReason(),
                    routeDecisionLatencyMs,
                    routeDecisionLatencyMs,
                    NORMAL_FALLBACKS);

            // A stored checkpoint takes priority over normal execution, even when a new goal was
            // given.
            String resumeCheckpointId = existingSession != null ? existingSession.getResumeCheckpointId() : null;
            if (resumeCheckpointId != null && !resumeCheckpointId.isBlank()) {
                // A null control means another continuation already holds this session. The
                // request is rejected with 409 rather than starting a second resume.
                AgentRuntimeControl continuationControl = agentEngine.tryBeginContinuation(sessionId);
                if (continuationControl == null) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                            "accepted", false,
                            "sessionId", sessionId,
                            "code", "RESUME_IN_PROGRESS"));
                }
                // 消费 checkpoint；提交被拒时归还，避免静默退化成普通执行。
                String checkpointId = sessionManager.consumeResumeCheckpointId(sessionId);
                // The checkpoint is consumed before submission. If the executor refuses the task,
                // the branch below restores it and releases the continuation slot, so the next
                // request still takes the resume path instead of silently running a normal
                // execution.
                boolean resumeAccepted = submitBufferedAgentRequest(sessionId, true, () -> {
                    AtomicBoolean terminalEmitted = new AtomicBoolean(false);
                    Throwable abnormalCause = null;
                    AgentRuntimeResult outcome = null;
                    try {
                        if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                            return;
                        }
                        Consumer<Map<String, Object>> resumeEmitter =
                                trackTerminalEvents(terminalEmitted, event -> emitToBuffer(finalSessionId, (String) event.get("type"), event.get("data")));
                        outcome = (eventEmitterRegistry != null)
                                ? eventEmitterRegistry.runWithReplacementEmitter(
                                        finalSessionId,
                                        resumeEmitter,
                                        () -> agentEngine.resumeFromCheckpoint(finalSessionId, checkpointId))
                                : agentEngine.resumeFromCheckpoint(finalSessionId, checkpointId);
                        // 续跑被延后时视为已有终态，跳过终态兜底。
                        if (isDeferredResume(outcome)) {
                            terminalEmitted.set(true);
                        }
                    } catch (Throwable t) {
                        abnormalCause = t;
                        log.error("[Agent] ExecuteAccepted resume from checkpoint error", t);
                        try {
                            sessionManager.updateRunContext(finalSessionId, "act", "failed", null);
                            sessionManager.updateSession(finalSessionId, "failed",
                                    Map.of("error", String.valueOf(t.getMessage())));
                            emitToBuffer(finalSessionId, "error",
                                    Map.of("error", String.valueOf(t.getMessage()), "errorClass", t.getClass().getName()));
                            terminalEmitted.set(true);
                        } catch (Throwable inner) {
                            log.error("[Agent] Failed to emit error event in resume catch (will rely on backstop)", inner);
                        }
                    } finally {
                        try {
                            emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause, outcome);
                        } finally {
                            // This sits in a nested finally so the continuation slot is released
                            // even when the backstop emission itself throws. Otherwise later
                            // resume attempts for this session would keep getting CONFLICT.
                            agentEngine.endContinuation(finalSessionId, continuationControl);
                        }
                    }
                });
                // Order matters here: the continuation slot is ended before the checkpoint is put
                // back. While the slot is held, another request would get null from
                // tryBeginContinuation and answer RESUME_IN_PROGRESS.
                if (!resumeAccepted) {
                    agentEngine.endContinuation(sessionId, continuationControl);
                    sessionManager.setResumeCheckpoint(sessionId, checkpointId);
                    return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of(
                            "accepted", false,
                            "sessionId", sessionId,
                            "code", "EXECUTOR_REJECTED"));
                }
                return ResponseEntity.accepted().body(Map.of(
                        "accepted", true,
                        "sessionId", sessionId != null ? sessionId : "",
                        "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                        "nextEventSeq", streamStartSeq));
            }

            // 正常分支：提前把 session 状态推到执行中，再异步提交执行。
            ensureMetricsSessionRegistered(sessionId);
            // The session is moved to executing on the request thread before submission. A client
            // polling right after the 202 therefore sees the running state, not the previous one.
            sessionManager.prepareForDirectExecution(sessionId, goal, goal, responseAnchorId, "正在执行任务…");
            // Both the default and unknown styles clear the stored style, so a style from an
            // earlier turn does not persist.
            if (outputStyle != null && !outputStyle.isDefault()) {
                sessionManager.setOutputStyle(sessionId, outputStyle.getName());
            } else {
                sessionManager.setOutputStyle(sessionId, null);
            }
            // 通知前端进入执行状态
            emitToBuffer(sessionId, "mode_changed", Map.of(
                    "mode", "act",
                    "runState", "executing",
                    "planApprovalStatus", "not_required"
            ));
            submitBufferedAgentRequest(sessionId, true, () -> {
                AtomicBoolean terminalEmitted = new AtomicBoolean(false);
                Throwable abnormalCause = null;
                AgentRuntimeResult outcome = null;
                try {
                    // 用户在排队期间已取消时直接退出，不读表、不发 thought。
                    if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                        return;
                    }
                    // SSE: 用户消息
                    // 用 userVisibleGoal（原始输入）而非 goal（含附件说明）
                    emitToBuffer(finalSessionId, "user_message", Map.of("content", userVisibleGoal));
                    // SSE: Agent 分析/规划中提示；含表格引用时提示先读取表结构。
                    // 携带 messageParams 以便前端按当前语言本地化。
                    emitToBuffer(finalSessionId, "thought",
                            pendingTableRefs != null
                                    ? AgentEventEmitter.statusThoughtEvent("statusReadingReferencedTables", Map.of("count", pendingTableRefs.size()),
                                            "正在读取你 @ 引用的 " + pendingTableRefs.size() + " 张表结构并规划执行…")
                                    : AgentEventEmitter.statusThoughtEvent("statusAnalyzingAndPlanning", "正在分析你的问题并规划执行…"));
                    // 异步构建表格引用上下文
                    if (pendingTableRefs != null && finalSession != null) {
                        String connId = finalSession.getConnectionId();
                        String project = finalSession.getProjectName();
                        Map<String, Object> resolvedSchemas = null;
                        // Without both a connection and a project, no lookup is made and the
                        // schemas are cleared.
                        if (connId != null && project != null) {
                            try {
                                Map<String, Object> schemas = agentToolService.getMultiTableSchema(
                                        connId, project, pendingTableRefs);
                                if (Boolean.TRUE.equals(schemas.get("success"))) {
                                    resolvedSchemas = schemas;
                                }
                            } catch (Exception e) {
                                log.warn("[Agent] Failed to resolve @table references (async): {}", e.getMessage());
                            }
                        }
                        finalSession.setTableReferenceSchemas(resolvedSchemas);
                    }
                    Consumer<Map<String, Object>> normalEmitter =
                            trackTerminalEvents(terminalEmitted, event -> handleBufferedExecutionEvent(finalSessionId, event));
                    // Without a registry, the engine runs with no emitter bound. Terminal events
                    // are then not tracked, and the backstop decides alone.
                    outcome = (eventEmitterRegistry != null)
                            ? eventEmitterRegistry.runWithEmitter(finalSessionId, normalEmitter,
                                    () -> agentEngine.execute(finalSessionId, finalGoal, turnId))
                            : agentEngine.execute(finalSessionId, finalGoal, turnId);

                    if (outcome != null) {
                        log.info("[Agent] ExecuteAccepted completed: success={}", outcome.isSuccess());
                    }
                } catch (Throwable t) {
                    abnormalCause = t;
                    log.error("[Agent] ExecuteAccepted error", t);
                    try {
                        // 与 resume 分支对称：runContext 置为 failed，并发送 error 事件。
                        sessionManager.updateRunContext(finalSessionId, "act", "failed", null);
                        sessionManager.updateSession(finalSessionId, "failed", Map.of("error", String.valueOf(t.getMessage())));
                        emitToBuffer(finalSessionId, "error",
                                Map.of("error", String.valueOf(t.getMessage()), "errorClass", t.getClass().getName()));
                        terminalEmitted.set(true);
                    } catch (Throwable inner) {
                        log.error("[Agent] Failed to emit error event in catch (will rely on backstop)", inner);
                    }
                } finally {
                    emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause, outcome);
                    // 执行结束后，若空闲则续接 coding 任务。
                    enqueueCodingContinuationIfIdle(finalSessionId);
                }
            });
            return ResponseEntity.accepted().body(Map.of(
                    "accepted", true,
                    "sessionId", sessionId != null ? sessionId : "",
                    "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                    "nextEventSeq", streamStartSeq));
        }

        // The fast chat path also creates the session if it is missing. Its title uses goal, which
        // here has no attachment suffix only when no files were attached.
        if (finalSession == null) {
            Session created = sessionManager.createSession(sessionId, "agent", SessionManager.deriveSessionTitle(goal));
            bindContextToSession(created, reqConnectionId, reqProjectName);
        }

        ensureMetricsSessionRegistered(sessionId);
        String progressMessage = buildFastChatProgressMessage(fastDecision);
        sessionManager.prepareForDirectExecution(sessionId, goal, goal, responseAnchorId, progressMessage);
        FastRequestRouter.FastRouteDecision chatDecision = fastDecision;
        long fastRouteStartedAt = System.nanoTime();
        submitBufferedAgentRequest(sessionId, true, () -> {
            AtomicBoolean sawComplete = new AtomicBoolean(false);
            AtomicBoolean sawError = new AtomicBoolean(false);
            AtomicBoolean terminalEmitted = new AtomicBoolean(false);
            Throwable abnormalCause = null;
            try {
                // 用户在排队期间已取消时直接退出。
                if (skipCancelledAcceptedExecution(finalSessionId, responseAnchorId, terminalEmitted)) {
                    return;
                }
                // 快速问答分支显式通知前端进入执行状态。
                emitToBuffer(finalSessionId, "mode_changed", Map.of(
                        "mode", "act",
                        "runState", "executing",
                        "planApprovalStatus", "not_required"
                ));
                // Fast chat tracks complete and error separately from terminalEmitted, because
                // chat() can report a failure through an error event and still return normally
                // with error text.
                Consumer<Map<String, Object>> fastChatEmitter = event -> {
                    String type = event != null ? String.valueOf(event.get("type")) : null;
                    if ("complete".equals(type)) {
                        sawComplete.set(true);
                        terminalEmitted.set(true);
                    } else if ("error".equals(type)) {
                        sawError.set(true);
                        terminalEmitted.set(true);
                    }
                    forwardFastChatEventToBuffer(finalSessionId, event);
                };
                String chatResponse = (eventEmitterRegistry != null)
                        ? eventEmitterRegistry.runWithEmitter(finalSessionId, fastChatEmitter,
                                () -> agentEngine.chat(finalSessionId, finalGoal, chatDecision))
                        : agentEngine.chat(finalSessionId, finalGoal, chatDecision);
                // chat() 部分失败时不抛异常，而是发出 error 事件并返回错误文本：
                // 仅当收到 error 事件、且未收到 complete 时按失败归档，不写成 completed。
                if (sawError.get() && !sawComplete.get()) {
                    Map<String, Object> updates = new LinkedHashMap<>();
                    // The returned text holds the error message in this case, so it is stored as
                    // the error. The fixed fallback text is used when it is null or blank.
                    updates.put("error", (chatResponse != null && !chatResponse.isBlank()) ? chatResponse : "快速问答失败");
                    updates.put("mode", "review");
                    updates.put("runState", "failed");
                    updates.put("planApprovalStatus", "not_required");
                    updates.put("currentThought", null);
                    if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                        updates.put("currentResponseAnchorId", responseAnchorId);
                    }
                    updates.put("latestProgressSnapshot", Map.of("message", "快速问答失败",
                            "error", (chatResponse != null && !chatResponse.isBlank()) ? chatResponse : "快速问答失败"));
                    sessionManager.updateSession(finalSessionId, "failed", updates);
                } else {
                    sessionManager.updateSession(finalSessionId, "completed",
                            buildFastChatCompletionUpdates(responseAnchorId, sessionManager.getSession(finalSessionId), chatResponse));
                }
            } catch (Throwable t) {
                abnormalCause = t;
                log.error("[Agent] ExecuteAccepted fast chat error", t);
                try {
                    // 落失败状态（清空 currentThought、写失败快照）并发送 error 事件。
                    Map<String, Object> updates = new LinkedHashMap<>();
                    updates.put("error", t.getMessage() != null ? t.getMessage() : "能力咨询处理失败");
                    updates.put("mode", "review");
                    updates.put("runState", "failed");
                    updates.put("planApprovalStatus", "not_required");
                    updates.put("currentThought", null);
                    if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                        updates.put("currentResponseAnchorId", responseAnchorId);
                    }
                    // latest snapshot 换成 failed 终态。
                    updates.put("latestProgressSnapshot", Map.of("message", "快速问答失败",
                            "error", t.getMessage() != null ? t.getMessage() : "能力咨询处理失败"));
                    sessionManager.updateSession(finalSessionId, "failed", updates);
                    emitToBuffer(finalSessionId, "error",
                            Map.of("error", t.getMessage() != null ? t.getMessage() : "能力咨询处理失败",
                                    "errorClass", t.getClass().getName()));
                    terminalEmitted.set(true);
                } catch (Throwable inner) {
                    // terminalEmitted 仍 false - 由 finally 的 backstop 兜底补发
                    log.error("[Agent] Failed to emit error event in fast-chat catch (will rely on backstop)", inner);
                }
            } finally {
                // This backstop call takes no outcome, unlike the normal and resume branches. Only
                // the terminal flag and the exception decide whether a complete event is sent.
                emitBackstopCompleteIfNeeded(finalSessionId, terminalEmitted, abnormalCause);
                // Meta routes and lightweight chat share this path but are counted in separate
                // metrics.
                boolean metaFastPath = chatDecision.isMetaRoute();
                logRouteMetric(metaFastPath ? "meta_fast_path_hit" : "lightweight_chat_hit",
                        chatDecision.getKind().name(),
                        chatDecision.getReason(),
                        chatDecision.getSkillName(),
                        null,
                        elapsedMillis(fastRouteStartedAt),
                        routeDecisionLatencyMs,
                        metaFastPath ? META_FAST_PATH_HITS : LIGHTWEIGHT_CHAT_HITS);
            }
        });
        return ResponseEntity.accepted().body(Map.of(
                "accepted", true,
                "sessionId", sessionId != null ? sessionId : "",
                "responseAnchorId", responseAnchorId != null ? responseAnchorId : "",
                "nextEventSeq", streamStartSeq));
    }
}

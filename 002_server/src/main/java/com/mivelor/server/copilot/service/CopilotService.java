/*
 * Runs one copilot chat turn per call to chat, on the caller's thread. It first checks that an AI
 * config exists and that CAD or image-grade conversations stay bound to one project. It then takes
 * a lock keyed by draft or conversation, replays saved history into a new live session, saves the
 * user message, and routes to a draft-specific agent or to the SQL/local-files agent. Engine
 * events flow through surfaceEmptyRun, the telemetry probe wrapper, guardedSink and PersistingSink
 * before reaching the caller's sink. A shared scheduler runs a per-run watchdog, and every cancel
 * or timeout in this class goes through stopOwnedRun, which chat's finally block waits for before
 * releasing the lock, the run and the permission scope. Steering, approval, cancel and reset calls
 * act on the run that the session store currently has registered for the conversation.
 */
package com.mivelor.server.copilot.service;

import com.aliyun.odps.agentic.HarnessEngine;
import com.aliyun.odps.agentic.agent.AgentDef;
import com.aliyun.odps.agentic.config.AIConfigSnapshot;
import com.aliyun.odps.agentic.model.Message;
import com.aliyun.odps.agentic.model.MessagePart;
import com.aliyun.odps.agentic.model.Session;
import com.aliyun.odps.agentic.permission.PermissionMode;
import com.aliyun.odps.agentic.permission.PermissionRequest;
import com.aliyun.odps.agentic.session.AgentError;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.aliyun.odps.agentic.tool.FileReadTracker;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.aigc.CadDocumentService;
import com.mivelor.server.aigc.CadSnapshotService;
import com.mivelor.server.aigc.ImageGradeDocumentService;
import com.mivelor.server.copilot.CadImageInput;
import com.mivelor.server.copilot.CopilotContextHolder;
import com.mivelor.server.copilot.CopilotModelFactory;
import com.mivelor.server.copilot.CopilotPermissionAsker;
import com.mivelor.server.copilot.CopilotRunAgent;
import com.mivelor.server.copilot.CopilotRunHandle;
import com.mivelor.server.copilot.CopilotSessionStore;
import com.mivelor.server.copilot.CopilotSettingsService;
import com.mivelor.server.copilot.CopilotThoughtTracker;
import com.mivelor.server.copilot.ImageGradeImageInput;
import com.mivelor.server.copilot.agent.CadCopilotAgent;
import com.mivelor.server.copilot.agent.ImageGradeCopilotAgent;
import com.mivelor.server.copilot.agent.LocalFilesCopilotAgent;
import com.mivelor.server.copilot.agent.MaxFrameCopilotAgent;
import com.mivelor.server.copilot.agent.SqlCopilotAgent;
import com.mivelor.server.copilot.agent.UdfCopilotAgent;
import com.mivelor.server.copilot.api.CopilotStreamController;
import com.mivelor.server.maxframe.service.MaxFrameDraftNotFoundException;
import com.mivelor.server.maxframe.service.MaxFrameDraftService;
import com.mivelor.server.maxframe.service.MaxFrameNotebookCellEditor;
import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.udf.service.UdfDraftService;
import com.mivelor.server.udf.service.UdfNotFoundException;
import com.mivelor.server.udf.storage.CopilotConversationRepository;
import com.mivelor.server.udf.storage.UdfDraftEntity;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Per-conversation state kept in this class is limited to the two draft-binding maps. Locks,
 * registered runs and live sessions are held by CopilotSessionStore and reached through the
 * sessions field.
 */
@Service
public class CopilotService {

    private static final Logger log = LoggerFactory.getLogger(CopilotService.class);
    private static final ObjectMapper M = new ObjectMapper();
    private static final long WATCHDOG_TICK_SECONDS = 5;
    /**
     * How long acquireLock keeps polling when the lock is held by the same conversation, which
     * covers a previous run of that conversation that has not yet released. At LOCK_POLL_MS = 50
     * this allows about 24 attempts.
     */
    private static final long SAME_CONV_GRACE_MS = 1_200L;
    private static final long LOCK_POLL_MS = 50L;
    /**
     * Field-injected, and the code below treats a null value as absent: the permission mode falls
     * back to AUTO, and runStreaming uses the bare agent without writing any model override.
     */
    @Autowired
    private CopilotSettingsService settingsService;
    @Autowired
    private CadImageInput cadImages;
    @Autowired
    private CadSnapshotService cadSnapshots;
    @Autowired
    private ImageGradeImageInput imageGradeImages;
    @Autowired
    private ImageGradeCopilotAgent imageGradeAgent;
    @Autowired
    private ImageGradeDocumentService imageGradeDocuments;
    /**
     * Period of each run's watchdog. It is read once when the task is scheduled, so a change
     * affects only runs started afterwards.
     */
    private volatile long watchdogTickMs = 5_000L;
    /**
     * Step timeout in milliseconds, defaulting to 600000 (ten minutes) until configureStepTimeout
     * replaces it. It is read on every watchdog tick and on every tool start, so a configuration
     * change also applies to runs already in progress.
     */
    private LongSupplier stepTimeoutMs = () -> 600_000L;

    /**
     * Stores a method reference rather than the current value, so each read of stepTimeoutMs calls
     * the config getter again.
     */
    @Autowired
    void configureStepTimeout(AgentAdvancedConfig config) {
        this.stepTimeoutMs = config::getStepTimeoutMs;
    }

    /**
     * Shortens the watchdog period so that tests can observe timeouts quickly. Only runs started
     * after the call are affected.
     */
    void setWatchdogTimingForTest(long tickMs) {
        this.watchdogTickMs = tickMs;
    }

    /**
     * One daemon thread shared by every run's watchdog. A slow tick therefore delays the others,
     * and the thread does not keep the JVM alive on shutdown.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "copilot-idle-watchdog");
        t.setDaemon(true);
        return t;
    });
    private final ObjectProvider<HarnessEngine> engineProvider;
    private final CopilotSessionStore sessions;
    private final CopilotPermissionAsker permissionAsker;
    private final UdfDraftService draftService;
    private final MaxFrameDraftService maxFrameDraftService;
    private final AgentToolService toolService;
    private final SqlCopilotAgent sqlAgent;
    private final UdfCopilotAgent udfAgent;
    private final MaxFrameCopilotAgent maxFrameAgent;
    private final LocalFilesCopilotAgent localFilesAgent;
    private final CadCopilotAgent cadAgent;
    private final CadDocumentService cadDocuments;
    private final JdbcTemplate conversationJdbc;
    /**
     * Maps a conversation id to the full "cad::" draft id it was first validated with. Entries are
     * added through putIfAbsent in validateCadBinding and are never removed in this class,
     * resetConversation included, so a conversation stays bound to that project for the life of
     * this service.
     */
    private final ConcurrentHashMap<String, String> cadDraftBindings = new ConcurrentHashMap<>();
    /**
     * Same rule as cadDraftBindings, for "image-grade::" draft ids.
     */
    private final ConcurrentHashMap<String, String> imageGradeDraftBindings = new ConcurrentHashMap<>();
    private final AIConfigService aiConfigService;
    private final CopilotModelFactory modelFactory;
    private final CopilotConversationRepository convRepo;
    private final MaxFrameNotebookSourceParser notebookParser;
    private final CopilotTelemetryProbe telemetryProbe;
    private final String dataDir;

    /**
     * dataDir comes from maxquery.data.dir and is the base that toAbsolutePath resolves relative
     * active-file paths against. conversationJdbc is the qualified udfJdbcTemplate, which the
     * binding checks query directly.
     */
    public CopilotService(ObjectProvider<HarnessEngine> engineProvider,
            CopilotSessionStore sessions,
            CopilotPermissionAsker permissionAsker,
            UdfDraftService draftService,
            MaxFrameDraftService maxFrameDraftService,
            AgentToolService toolService,
            SqlCopilotAgent sqlAgent,
            UdfCopilotAgent udfAgent,
            MaxFrameCopilotAgent maxFrameAgent,
            LocalFilesCopilotAgent localFilesAgent,
            CadCopilotAgent cadAgent,
            CadDocumentService cadDocuments,
            @Qualifier("udfJdbcTemplate") JdbcTemplate conversationJdbc,
            AIConfigService aiConfigService,
            CopilotModelFactory modelFactory,
            CopilotConversationRepository convRepo,
            MaxFrameNotebookSourceParser notebookParser,
            CopilotTelemetryProbe telemetryProbe,
            @Value("${maxquery.data.dir}") String dataDir) {
        this.engineProvider = engineProvider;
        this.sessions = sessions;
        this.permissionAsker = permissionAsker;
        this.draftService = draftService;
        this.maxFrameDraftService = maxFrameDraftService;
        this.toolService = toolService;
        this.sqlAgent = sqlAgent;
        this.udfAgent = udfAgent;
        this.maxFrameAgent = maxFrameAgent;
        this.localFilesAgent = localFilesAgent;
        this.cadAgent = cadAgent;
        this.cadDocuments = cadDocuments;
        this.conversationJdbc = conversationJdbc;
        this.aiConfigService = aiConfigService;
        this.telemetryProbe = telemetryProbe;
        this.modelFactory = modelFactory;
        this.convRepo = convRepo;
        this.notebookParser = notebookParser;
        this.dataDir = dataDir;
    }

    /**
     * Each shorter overload fills in defaults and delegates down to the full variant: no model,
     * cell or engine, a random run id, and no attachments.
     */
    public void chat(String draftId, String conversationId, String userMessage,
            String activeFile, String currentContent, String connectionId,
            String projectName, Consumer<AgentEvent> sink) {
        chat(draftId, conversationId, userMessage, activeFile, currentContent,
                connectionId, projectName, null, null, null, sink);
    }

    public void chat(String draftId, String conversationId, String userMessage,
            String activeFile, String currentContent, String connectionId,
            String projectName, String modelId, String cellId,
            Consumer<AgentEvent> sink) {
        chat(draftId, conversationId, userMessage, activeFile, currentContent,
                connectionId, projectName, modelId, cellId, null, sink);
    }

    /**
     * The generated run id is not returned, so a caller of this overload can target the run only
     * through sessions.currentRun, as the three-argument steer and cancelConversation do.
     */
    public void chat(String draftId, String conversationId, String userMessage,
            String activeFile, String currentContent, String connectionId,
            String projectName, String modelId, String cellId, String engine,
            Consumer<AgentEvent> sink) {
        chat(draftId, conversationId, userMessage, activeFile, currentContent,
                connectionId, projectName, modelId, cellId, engine,
                UUID.randomUUID().toString(), sink);
    }

    public void chat(String draftId, String conversationId, String userMessage,
            String activeFile, String currentContent, String connectionId,
            String projectName, String modelId, String cellId, String engine,
            String runId, Consumer<AgentEvent> sink) {
        chat(draftId, conversationId, userMessage, activeFile, currentContent,
                connectionId, projectName, modelId, cellId, engine, runId, List.of(), sink);
    }

    /**
     * Blocks the calling thread for the whole turn, and that thread is stored in the run handle so
     * a cancel can interrupt it. Every early return below emits an Error followed by
     * Finished("error", 0), so the client always sees a terminal event.
     */
    public void chat(String draftId, String conversationId, String userMessage,
            String activeFile, String currentContent, String connectionId,
            String projectName, String modelId, String cellId, String engine,
            String runId, List<CopilotStreamController.ImageAttachment> attachments,
            Consumer<AgentEvent> sink) {
        // List.copyOf takes an unmodifiable snapshot of the attachments and throws
        // NullPointerException if any element is null.
        var images = attachments == null ? List.<CopilotStreamController.ImageAttachment>of() : List.copyOf(attachments);
        // Checked before any lock is taken, so a missing configuration never leaves a lock held.
        if (aiConfigService.getActiveConfigSnapshot() == null) {
            sink.accept(new AgentEvent.Error("AI_CONFIG_MISSING: configure AI settings first", null));
            sink.accept(new AgentEvent.Finished("error", 0));
            return;
        }
        // && binds tighter than ||, so the check also runs when a conversation already bound to a
        // CAD project arrives with a different or null draft id. validateCadBinding rejects any id
        // without the "cad::" prefix, which stops a bound conversation from switching mode.
        if (isCadDraft(draftId) || conversationId != null && cadDraftBindings.containsKey(conversationId)) {
            try {
                validateCadBinding(draftId, conversationId);
            } catch (Exception e) {
                sink.accept(new AgentEvent.Error("CAD_CONTEXT_REJECTED: " + e.getMessage(), e));
                sink.accept(new AgentEvent.Finished("error", 0));
                return;
            }
        }
        if (isImageGradeDraft(draftId) || conversationId != null && imageGradeDraftBindings.containsKey(conversationId)) {
            try {
                validateImageGradeBinding(draftId, conversationId);
            } catch (Exception e) {
                sink.accept(new AgentEvent.Error("IMAGE_GRADE_CONTEXT_REJECTED: " + e.getMessage(), e));
                sink.accept(new AgentEvent.Finished("error", 0));
                return;
            }
        }
        // Two conversations on the same draft share a lock and so run one at a time. Without a
        // draft, the conversation id is the key, so each SQL conversation is locked separately.
        String lockKey = draftId != null ? draftId : conversationId;
        // A null token means the lock is busy. For another conversation's holder this is decided
        // at once; only the holding conversation itself waits up to SAME_CONV_GRACE_MS.
        Object lockToken = acquireLock(lockKey, conversationId);
        if (lockToken == null) {
            String busy = "BUSY: 这个资源仍有运行未退出。请停止该运行并等待资源释放后再继续。";
            log.warn("Copilot BUSY: lock still held after grace+preempt (conv={}, lockKey={}, holder={})",
                    conversationId, lockKey, sessions.holderConversation(lockKey));
            sink.accept(new AgentEvent.Error(busy, null));
            sink.accept(new AgentEvent.Finished("error", 0));
            return;
        }
        sessions.trackLock(conversationId, lockKey, lockToken);
        String effectiveMessage = userMessage;
        // A fresh live session gets the saved history replayed as plain text context.
        if (!sessions.exists(conversationId)) {
            // History is read before the new user message is saved below, so the replay never
            // contains the message being sent. A null block means there was nothing to replay, and
            // the message stays as typed.
            String historyBlock = buildHistoryReplay(fetchMessagesSafe(conversationId));
            if (historyBlock != null) {
                effectiveMessage = historyBlock + userMessage;
            }
        }

        String contextId = draftId == null && connectionId != null
                ? "sql::" + connectionId + "::" + (activeFile != null ? activeFile : conversationId) : null;
        // A 75-character message becomes its first 60 characters plus "…", which is 61 characters.
        String title = userMessage.length() > 60 ? userMessage.substring(0, 60) + "…" : userMessage;
        // Saved with a message count of 1, the user row, which is also where
        // PersistingSink.msgCount starts. Failures are only logged, so the chat goes ahead even if
        // storage is down.
        persistSafe(() -> {
            convRepo.upsertConversation(conversationId, draftId, contextId, title, userMessage, 1, null);
            convRepo.saveMessage(conversationId, "user",
                    toJson(Map.of("text", userMessage, "attachments", images)),
                    System.currentTimeMillis());
        });

        PersistingSink persistingSink = persistEvents(conversationId, sink);
        // The handle receives persistingSink rather than the guarded chain, so notices sent by
        // stopOwnedRun are persisted without passing guardedSink's cancel check.
        CopilotRunHandle run = new CopilotRunHandle(runId, lockKey, lockToken, Thread.currentThread(), persistingSink);
        try {
            // The finally block below has not been entered yet, so if registration fails the lock
            // must be released and untracked here before rethrowing.
            sessions.beginRun(conversationId, run);
        } catch (RuntimeException e) {
            sessions.release(lockKey, lockToken);
            sessions.untrackLock(conversationId, lockToken);
            throw e;
        }
        // Every engine event passes through this sink. A finished tool state is ended before the
        // cancel check, so a cancelled run does not keep a timed tool. Throwing
        // RunCancelledException from inside the callback is how a cancelled run unwinds the
        // engine's call stack.
        Consumer<AgentEvent> guardedSink = event -> {
            if (event instanceof AgentEvent.ToolExecutionState s && !s.inFlight()) {
                run.endTool(s.callId());
            }
            if (run.cancelled()) {
                throw new RunCancelledException();
            }
            trackProgress(run, event);
            persistingSink.accept(event);
        };
        // The telemetry wrapper sits outside guardedSink, so it sees each event before the cancel
        // check and progress tracking run.
        Consumer<AgentEvent> probedSink = telemetryProbe.wrap(
                conversationId, draftId, modelId, guardedSink);
        // Opens this run's approval scope. The permission mode is read lazily from the
        // conversation's settings, and an approval that times out stops the run with code
        // APPROVAL_TIMEOUT and a message naming the permission and the timeout in seconds.
        permissionAsker.beginRun(conversationId, runId, new CopilotPermissionAsker.ApprovalScope(
                () -> settingsService == null
                        ? PermissionMode.AUTO
                        : settingsService.permissionMode(conversationId),
                request -> timeoutRun(conversationId, run, "APPROVAL_TIMEOUT",
                        "等待确认「" + describePermission(request) + "」超过 "
                                + permissionAsker.timeoutSeconds() + " 秒，正在中止本轮。")));
        // Lets the periodic task cancel itself. The reference is set just after scheduling, so an
        // early tick may find it null and simply return; the next tick then cancels.
        AtomicReference<ScheduledFuture<?>> watchdogRef = new AtomicReference<>();
        // Aborts the run when a tool or an idle phase exceeds the step timeout.
        ScheduledFuture<?> watchdog = WATCHDOG.scheduleAtFixedRate(() -> {
            try {
                // Once the run has finished or been cancelled, the watchdog cancels its own future
                // and does nothing more.
                if (run.finished || run.cancelled()) {
                    var self = watchdogRef.get();
                    if (self != null) {
                        self.cancel(false);
                    }
                    return;
                }
                long now = System.nanoTime();
                // Per-tool time limits are checked first, so they apply even while an approval is
                // pending or a model request is in flight.
                String expiredTool = run.expiredToolMessage(now);
                if (expiredTool != null) {
                    timeoutRun(conversationId, run, "TIMEOUT", expiredTool);
                    return;
                }
                // While an approval is pending the idle clock is reset on each tick, so waiting
                // for the user never counts as idle time. The approval has its own timeout through
                // the scope above.
                if (permissionAsker.hasPending(conversationId, runId)) {
                    run.lastProgressNanos.set(now);
                    return;
                }
                // The idle timeout does not apply while the model is answering or a tool step is
                // active. Tool steps are bounded by expiredToolMessage instead.
                if (run.modelRequestInFlight || run.hasToolSteps()) {
                    return;
                }
                // With the 600000 ms default and a 5000 ms tick, the timeout fires between 600 and
                // 605 seconds after the last progress event, and the message reports "600" seconds
                // through the integer division.
                long timeoutMs = stepTimeoutMs.getAsLong();
                if (now - run.lastProgressNanos.get() >= TimeUnit.MILLISECONDS.toNanos(timeoutMs)) {
                    timeoutRun(conversationId, run, "TIMEOUT",
                            "AI 在「" + run.phase + "」阶段超过单步超时 " + timeoutMs / 1000
                                    + " 秒没有进展，正在中止本轮。");
                }
            } catch (Exception stepError) {
                log.warn("Copilot watchdog failed for run {}", runId, stepError);
            }
        }, watchdogTickMs, watchdogTickMs, TimeUnit.MILLISECONDS);
        watchdogRef.set(watchdog);
        try {
            if (draftId != null) {
                chatWithDraft(draftId, conversationId, effectiveMessage, modelId, cellId, images, probedSink);
            } else {
                chatSqlMode(conversationId, effectiveMessage, activeFile, currentContent, connectionId, projectName, modelId, engine, probedSink);
            }
        } catch (RunCancelledException cancelled) {
            log.info("Copilot run cancelled: {}", runId);
        } catch (Exception e) {
            // The engine may wrap the cancellation exception in another one, so the cause chain is
            // also checked before treating the failure as an internal error.
            if (run.cancelled() || causedByCancellation(e)) {
                log.info("Copilot run cancelled: {}", runId);
            } else {
                log.error("Copilot chat error", e);
                // These two events go to the caller's sink directly, so PersistingSink does not
                // save them as conversation rows.
                sink.accept(new AgentEvent.Error("INTERNAL: " + e.getMessage(), e));
                sink.accept(new AgentEvent.Finished("error", 0));
            }
        } finally {
            // stopOwnedRun checks finished under the same monitor, so exactly one of the two wins.
            // Either this turn completes normally, or the canceller claims the run and this thread
            // must wait for it.
            synchronized (run) {
                if (!run.cancelled()) {
                    run.finished = true;
                }
            }
            // Wait until the canceller has finished its cleanup before releasing the run.
            if (run.cancelled()) {
                // stopOwnedRun interrupts this very thread, so await is retried until the latch
                // opens. The swallowed interrupt flag is cleared below by Thread.interrupted.
                boolean interrupted = true;
                while (interrupted) {
                    try {
                        run.cancellationDone.await();
                        interrupted = false;
                    } catch (InterruptedException waiting) {
                    }
                }
            }
            // Flushes buffered text, pending thoughts and the message count before the lock is
            // released, so the next turn's history replay sees them.
            persistingSink.finish();
            // Teardown runs under the run's monitor so that steer, which checks finished under the
            // same monitor, cannot queue a message midway. Thread.interrupted clears any leftover
            // interrupt so the caller's thread is not returned with the flag set.
            synchronized (run) {
                run.finished = true;
                watchdog.cancel(false);
                permissionAsker.endRun(conversationId, runId);
                CopilotContextHolder.clear();
                sessions.release(lockKey, lockToken);
                sessions.untrackLock(conversationId, lockToken);
                sessions.finishRun(conversationId, run);
                Thread.interrupted();
            }
            // A cancelled run ends with Finished carrying the reason set by stopOwnedRun, "abort"
            // or "timeout". The event passes through persistingSink, whose second finish writes
            // nothing new unless the message count changed.
            if (run.cancelled()) {
                persistingSink.accept(new AgentEvent.Finished(run.cancellationReason, 0));
            }
        }
    }

    /**
     * Keeps the run's phase label, which the watchdog's idle-timeout message quotes, and refreshes
     * the idle clock on every event except three bookkeeping events.
     */
    private void trackProgress(CopilotRunHandle run, AgentEvent event) {
        switch (event) {
            case AgentEvent.BeforeLLMCall ignored -> run.phase = "waiting_model";
            // This flag is what lets the watchdog skip the idle check during a long model call.
            case AgentEvent.ModelRequestState state -> run.modelRequestInFlight = state.inFlight();
            case AgentEvent.ToolExecutionState state -> {
                if (state.inFlight()) {
                    // The tool is registered with the current step timeout as its time limit. A
                    // false return is treated as cancellation, so the tool does not start on a run
                    // that is stopping.
                    if (!run.startTool(state.tool(), state.callId(), stepTimeoutMs.getAsLong())) {
                        throw new RunCancelledException();
                    }
                    run.phase = "executing_tool";
                }
            }
            case AgentEvent.TextDelta ignored -> run.phase = "generating";
            case AgentEvent.ToolInputProgress ignored -> run.phase = "generating";
            case AgentEvent.ReasoningDelta ignored -> run.phase = "thinking";
            case AgentEvent.CompactionStart ignored -> run.phase = "compacting";
            case AgentEvent.CompactionProgress ignored -> run.phase = "compacting";
            case AgentEvent.CompactionEnd ignored -> run.phase = "running";
            case AgentEvent.ToolCallStarted ignored -> run.phase = "executing_tool";
            // Pauses the tool's clock for this request id, so time spent waiting for approval is
            // not charged against the tool's limit.
            case AgentEvent.PermissionAsked asked -> {
                run.pauseTool(asked.request().id(), asked.request().callId());
                run.phase = "awaiting_approval";
            }
            case AgentEvent.PermissionReplied replied -> {
                run.resumeTool(replied.requestId());
                run.phase = "executing_tool";
            }
            case AgentEvent.ToolCallCompleted ignored -> run.phase = "running";
            case AgentEvent.Retrying ignored -> run.phase = "retrying";
            default -> { }
        }
        // Consuming a steering message, submitting a model request or persisting a message does
        // not count as progress, so these events alone cannot keep a stalled run alive.
        if (!(event instanceof AgentEvent.SteeringConsumed)
                && !(event instanceof AgentEvent.ModelRequestSubmitted)
                && !(event instanceof AgentEvent.MessagePersisted)) {
            run.lastProgressNanos.set(System.nanoTime());
        }
    }

    /**
     * Always uses the reason "timeout". The code, "TIMEOUT" or "APPROVAL_TIMEOUT", travels on the
     * Error event so the client can tell the two apart.
     */
    private void timeoutRun(String conversationId, CopilotRunHandle run, String code, String message) {
        stopOwnedRun(conversationId, run, "timeout",
                new AgentEvent.Error(message, null, code));
    }

    private boolean stopOwnedRun(String conversationId, CopilotRunHandle run, String reason) {
        return stopOwnedRun(conversationId, run, reason, null);
    }

    /**
     * Returns false without side effects if the run has already finished or been claimed, so
     * repeated timeouts and cancels act at most once. The notice is sent before the engine session
     * is cancelled. The nested finally blocks make sure the latch that chat's finally waits on is
     * counted down even if the notice or any cleanup step throws.
     */
    private boolean stopOwnedRun(String conversationId, CopilotRunHandle run, String reason,
            AgentEvent.Error notice) {
        synchronized (run) {
            if (run.finished || run.cancelled()) {
                return false;
            }
            // Recorded under the run's monitor, which chat's finally also holds when it decides
            // whether to set finished.
            run.cancellationReason = reason;
        }
        try {
            if (notice != null) {
                run.sink.accept(notice);
            }
        } finally {
            try {
                cancelHarnessSession(conversationId);
                permissionAsker.rejectByRun(conversationId, run.runId);
                run.interruptTools();
                run.thread.interrupt();
            } finally {
                run.cancellationDone.countDown();
            }
        }
        return true;
    }

    private PersistingSink persistEvents(String convId, Consumer<AgentEvent> downstream) {
        return new PersistingSink(convId, downstream);
    }

    /**
     * One instance per chat turn. It turns the stream into conversation rows: thoughts, assistant
     * text, tool results and errors. msgCount starts at 1 for the user row that chat saves, and
     * savedCount starts at -1 so the first finish always writes the count.
     */
    private final class PersistingSink implements Consumer<AgentEvent> {
        private final String convId;
        private final Consumer<AgentEvent> downstream;
        private final CopilotThoughtTracker thoughts = new CopilotThoughtTracker();
        /**
         * A thought is inserted the first time it completes. Later completions of the same id
         * update the stored row, but only when they carry a positive reasoning-token count.
         */
        private final Set<String> insertedThoughtIds = new HashSet<>();
        private final StringBuilder textBuf = new StringBuilder();
        private final Map<String, Long> callStarts = new HashMap<>();
        private int msgCount = 1;
        private int savedCount = -1;

        private PersistingSink(String convId, Consumer<AgentEvent> downstream) {
            this.convId = convId;
            this.downstream = downstream;
        }

        private void persistThoughts(List<CopilotThoughtTracker.Thought> completed) {
            for (var thought : completed) {
                if (insertedThoughtIds.add(thought.thoughtId())) {
                    persistSafe(() -> convRepo.saveMessage(convId, "thought",
                            toJson(thought.content()), thought.startedAt()));
                    msgCount++;
                } else if (thought.reasoningTokens() != null && thought.reasoningTokens() > 0) {
                    persistSafe(() -> convRepo.updateThought(convId, thought.thoughtId(),
                            toJson(thought.content())));
                }
            }
        }

        /**
         * "progress" marks text cut off by a tool call, compaction or error, and "final" marks the
         * text flushed at finish. buildHistoryReplay skips progress rows, so only final answers
         * are replayed.
         */
        private void flushText(String presentation) {
            if (textBuf.isEmpty()) {
                return;
            }
            persistSafe(() -> convRepo.saveMessage(convId, "assistant",
                    toJson(Map.of("text", textBuf.toString(),
                            "presentation", presentation)),
                    System.currentTimeMillis()));
            msgCount++;
            textBuf.setLength(0);
        }

        /**
         * Reached both from a Finished event and from chat's finally block. A second call finds
         * the buffers empty and the count already saved, and so writes nothing.
         */
        private synchronized void finish() {
            persistThoughts(thoughts.finish(null));
            flushText("final");
            callStarts.clear();
            insertedThoughtIds.clear();
            if (savedCount != msgCount) {
                persistSafe(() -> convRepo.updateMessageCount(convId, msgCount));
                savedCount = msgCount;
            }
        }

        @Override
        public void accept(AgentEvent event) {
            // Error messages are cut to 600 characters plus "…", and a null message becomes "".
            // The shortened event is what both persistence and the downstream sink see.
            event = event instanceof AgentEvent.Error error
                    ? new AgentEvent.Error(truncate(error.message() == null ? "" : error.message(), 600),
                    error.cause(), error.code())
                    : event;
            synchronized (this) {
                persistThoughts(thoughts.accept(event, null));
                switch (event) {
                    case AgentEvent.TextDelta td -> textBuf.append(td.delta());
                    // TextEnd does not flush, so consecutive text segments build up in one row
                    // until a tool call, compaction, error or finish.
                    case AgentEvent.TextEnd ignored -> {
                    }
                    case AgentEvent.ToolInputProgress progress -> {
                        flushText("progress");
                    }
                    case AgentEvent.CompactionStart ignored ->
                            flushText("progress");
                    case AgentEvent.ToolCallStarted started -> {
                        flushText("progress");
                        // Whichever of ToolCallStarted or BeforeToolCall arrives first fixes the
                        // start time for that call id.
                        callStarts.putIfAbsent(started.callId(), System.nanoTime());
                    }
                    case AgentEvent.BeforeToolCall before ->
                            callStarts.putIfAbsent(before.callId(), System.nanoTime());
                    case AgentEvent.ToolCallCompleted tc -> {
                        Long start = callStarts.remove(tc.callId());
                        // A completion with no recorded start gets duration 0. A start recorded
                        // 1.5e9 ns earlier gives 1500 ms.
                        long durationMs = start == null
                                ? 0L : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                        persistSafe(() -> convRepo.saveMessage(convId, "tool_executed",
                                toJson(Map.of("actionId", tc.callId(), "tool", tc.tool(),
                                        "durationMs", durationMs, "result", tc.output() != null ? tc.output() : "",
                                        "success", !tc.isError())),
                                System.currentTimeMillis()));
                        msgCount++;
                    }
                    case AgentEvent.Error e -> {
                        flushText("progress");
                        persistSafe(() -> convRepo.saveMessage(convId, "error",
                                toJson(Map.of("code", e.code(), "message", e.message() != null ? e.message() : "")),
                                System.currentTimeMillis()));
                        msgCount++;
                    }
                    // Flushing happens before the Finished event is forwarded, so the rows are
                    // written before the client sees the end.
                    case AgentEvent.Finished ignored -> finish();
                    default -> {
                    }
                }
            }
            // Called outside the monitor, so a slow client sink does not block persistence of
            // events from other threads, such as stopOwnedRun's notice.
            downstream.accept(event);
        }
    }

    /** Stackless signal used to unwind a run that has been cancelled. */
    private static final class RunCancelledException extends RuntimeException {
        /**
         * Suppression and stack-trace capture are disabled, which keeps throwing it from the
         * per-event sink cheap.
         */
        RunCancelledException() {
            super(null, null, false, false);
        }
    }

    /**
     * Follows getCause until it is null, so a cancellation wrapped at any depth is recognised.
     */
    private static boolean causedByCancellation(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof RunCancelledException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Failures are logged at debug level with only the message, so a storage outage never
     * interrupts a chat.
     */
    private void persistSafe(Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            log.debug("Failed to persist copilot conversation: {}", e.getMessage());
        }
    }

    /**
     * A failed read yields an empty list, which makes buildHistoryReplay return null and leaves
     * the user message unchanged.
     */
    private List<CopilotConversationRepository.MessageRow> fetchMessagesSafe(String conversationId) {
        try {
            return convRepo.getMessages(conversationId);
        } catch (Exception e) {
            log.debug("Failed to load persisted copilot messages for replay: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Replay limits: at most 20 lines, a shared character budget of 4000, and each message cut to
     * 800 characters plus "…".
     */
    static final int REPLAY_MAX_TURNS = 20;
    static final int REPLAY_TOTAL_BUDGET = 4_000;
    static final int REPLAY_PER_MESSAGE_BUDGET = 800;
    /**
     * Walks from the newest row to the oldest and keeps only user rows and non-progress assistant
     * rows with text. addFirst restores chronological order. The budget is checked before each
     * line is added, so the last line can overshoot: with 100 left, an 808-character line is still
     * added and the loop then stops. Package-private and static so it can be called without a
     * service instance.
     */
    static String buildHistoryReplay(List<CopilotConversationRepository.MessageRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        LinkedList<String> turns = new LinkedList<>();
        int budget = REPLAY_TOTAL_BUDGET;
        for (int i = rows.size() - 1; i >= 0 && turns.size() < REPLAY_MAX_TURNS && budget > 0; i--) {
            CopilotConversationRepository.MessageRow row = rows.get(i);
            if (!"user".equals(row.kind()) && !"assistant".equals(row.kind())) {
                continue;
            }
            if ("assistant".equals(row.kind()) && isProgressText(row.contentJson())) {
                continue;
            }
            String text = extractText(row.contentJson());
            if (text == null || text.isBlank()) {
                continue;
            }
            text = truncate(text.strip(), REPLAY_PER_MESSAGE_BUDGET);
            String line = ("user".equals(row.kind()) ? "User: " : "Assistant: ") + text;
            turns.addFirst(line);
            budget -= line.length();
        }
        if (turns.isEmpty()) {
            return null;
        }
        return "[Earlier conversation in this session, restored from saved history"
                + " — treat it as prior context when replying to the message below]\n"
                + String.join("\n", turns)
                + "\n[End of restored history]\n\n";
    }

    /**
     * Unparseable JSON counts as non-progress. extractText then returns null for the same row, so
     * the row is skipped anyway.
     */
    private static boolean isProgressText(String contentJson) {
        try {
            return "progress".equals(M.readTree(contentJson).path("presentation").asText());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing "text" field gives "". A row with attachments gets a note appended, so an
     * images-only user message still replays as the note alone, which keeps it from being dropped
     * as blank.
     */
    private static String extractText(String contentJson) {
        try {
            JsonNode node = M.readTree(contentJson);
            String text = node.has("text") ? node.get("text").asText() : "";
            if (node.path("attachments").isArray() && !node.path("attachments").isEmpty()) {
                text += "\n[Prior image attachments are not restored as pixels. Ask for reattachment if visual details are needed.]";
            }
            return text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "{}" when serialisation fails, so a row is still written.
     */
    private String toJson(Object obj) {
        try {
            return M.writeValueAsString(obj);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * The approval and rejection methods are thin delegates. Matching a request id to its run and
     * session is left to CopilotPermissionAsker.
     */
    public void approve(String requestId) {
        permissionAsker.approve(requestId);
    }

    public void approve(String requestId, boolean always) {
        permissionAsker.approve(requestId, always);
    }

    public void approveAll(String requestId) {
        permissionAsker.approveAll(requestId);
    }

    public long permissionTimeoutSeconds() {
        return permissionAsker.timeoutSeconds();
    }

    /**
     * Uses the permission name, falling back to the tool name, and adds " → target" only when a
     * target is present. With a null permission, tool "runSql" and a blank target, the result is
     * "runSql".
     */
    private static String describePermission(PermissionRequest request) {
        String action = request.permission() != null ? request.permission() : request.tool();
        String target = request.target();
        return target == null || target.isBlank()
                ? String.valueOf(action) : action + " → " + target;
    }

    public void reject(String requestId) {
        permissionAsker.reject(requestId);
    }

    /**
     * Refuses while any run is registered for the conversation, so it never tears down state under
     * a live engine call. After removal, the next chat finds no live session and replays saved
     * history. The draft bindings are left in place.
     */
    public void resetConversation(String conversationId) {
        if (sessions.currentRun(conversationId) != null) {
            throw new IllegalStateException("RUN_ACTIVE: stop and wait for the worker before resetting");
        }
        permissionAsker.rejectBySession(sessions.sessionIdFor(conversationId));
        permissionAsker.clearSession(sessions.sessionIdFor(conversationId));
        permissionAsker.clearConversation(conversationId);
        sessions.remove(conversationId);
    }

    /**
     * Applies the same binding checks as chat but reports them as IllegalArgumentException. For
     * other drafts it only checks that the id exists as a UDF draft or, failing that, a MaxFrame
     * draft. A null draft id outside a binding passes.
     */
    public void validateContext(String draftId, String conversationId) {
        if (isCadDraft(draftId) || cadDraftBindings.containsKey(conversationId)) {
            try {
                validateCadBinding(draftId, conversationId);
            } catch (Exception e) {
                throw new IllegalArgumentException("CAD_CONTEXT_REJECTED: " + e.getMessage(), e);
            }
            return;
        }
        if (isImageGradeDraft(draftId) || imageGradeDraftBindings.containsKey(conversationId)) {
            try {
                validateImageGradeBinding(draftId, conversationId);
            } catch (Exception e) {
                throw new IllegalArgumentException("IMAGE_GRADE_CONTEXT_REJECTED: " + e.getMessage(), e);
            }
            return;
        }
        if (draftId == null) {
            return;
        }
        try {
            draftService.get(draftId);
        } catch (UdfNotFoundException udfMissing) {
            try {
                maxFrameDraftService.get(draftId);
            } catch (MaxFrameDraftNotFoundException maxframeMissing) {
                throw new IllegalArgumentException("DRAFT_NOT_FOUND: " + draftId, maxframeMissing);
            }
        }
    }

    /**
     * Targets whichever run is registered at this moment, with a fresh client message id, and
     * returns false when there is none.
     */
    public boolean steer(String draftId, String conversationId, String userMessage) {
        CopilotRunHandle observed = sessions.currentRun(conversationId);
        return observed != null && steer(draftId, conversationId, userMessage,
                observed.runId, UUID.randomUUID().toString());
    }

    public boolean steer(String draftId, String conversationId, String userMessage,
            String runId, String clientMessageId) {
        return steer(draftId, conversationId, userMessage, runId, clientMessageId, List.of());
    }

    /**
     * Returns false for a blank message, a missing run or a runId that does not match, so a steer
     * meant for an earlier run cannot reach a newer one. validateContext is called first and
     * throws rather than returning false.
     */
    public boolean steer(String draftId, String conversationId, String userMessage,
            String runId, String clientMessageId,
            List<CopilotStreamController.ImageAttachment> attachments) {
        var images = attachments == null ? List.<CopilotStreamController.ImageAttachment>of() : List.copyOf(attachments);
        if (conversationId == null || userMessage == null || userMessage.isBlank()) {
            return false;
        }
        validateContext(draftId, conversationId);
        CopilotRunHandle run = sessions.currentRun(conversationId);
        if (run == null || !run.runId.equals(runId)) {
            return false;
        }
        // Holding the run's monitor keeps this from racing chat's teardown, which sets finished
        // under the same lock.
        synchronized (run) {
            if (run.finished || run.cancelled()) {
                return false;
            }
            // Image references use the image-grade format for image-grade drafts and the
            // CadImageInput format for every other draft or mode.
            boolean accepted = images.isEmpty()
                    ? sessions.steer(conversationId, userMessage, clientMessageId)
                    : sessions.steer(
                    conversationId,
                    isImageGradeDraft(draftId) ? ImageGradeImageInput.references(userMessage, images) : CadImageInput.references(userMessage, images),
                    clientMessageId);
            if (!accepted) {
                return false;
            }
            // Saved only after the session store accepts the message, so a rejected steer leaves
            // no row. The clientMessageId is stored with the text.
            persistSafe(() -> convRepo.saveMessage(conversationId, "user",
                    toJson(Map.of("text", userMessage, "clientMessageId", clientMessageId, "attachments", images)),
                    System.currentTimeMillis()));
            return true;
        }
    }

    /**
     * A run counts only while it is registered, has the same id and has not set finished.
     */
    public boolean hasRun(String conversationId, String runId) {
        CopilotRunHandle run = sessions.currentRun(conversationId);
        return run != null && run.runId.equals(runId) && !run.finished;
    }

    public void cancelConversation(String conversationId) {
        CopilotRunHandle observed = sessions.currentRun(conversationId);
        if (observed != null) {
            cancelRun(conversationId, observed.runId);
        }
    }

    /**
     * A cancel for any run id other than the registered one is ignored, so a stale cancel cannot
     * stop a newer run.
     */
    public void cancelRun(String conversationId, String runId) {
        CopilotRunHandle run = sessions.currentRun(conversationId);
        if (run != null && run.runId.equals(runId)) {
            stopOwnedRun(conversationId, run, "abort");
        }
    }

    /**
     * Does nothing when no engine bean is available or the conversation has no engine session yet.
     */
    private void cancelHarnessSession(String conversationId) {
        String engineSessionId = sessions.sessionIdFor(conversationId);
        HarnessEngine engine = engineProvider.getIfAvailable();
        if (engine != null && engineSessionId != null) {
            engine.cancel(engineSessionId);
        }
    }

    /** Takes the lock at once; only the holding conversation gets a short grace wait. */
    private Object acquireLock(String lockKey, String conversationId) {
        // A conversation other than the holder gets null at once, which chat reports as BUSY.
        Object immediate = sessions.tryAcquire(lockKey);
        if (immediate != null) {
            return immediate;
        }
        if (conversationId.equals(sessions.holderConversation(lockKey))) {
            Object graced = awaitLock(lockKey, SAME_CONV_GRACE_MS);
            if (graced != null) {
                return graced;
            }
        }
        return null;
    }

    /**
     * Polls every LOCK_POLL_MS until the deadline. An interrupt restores the flag and gives up,
     * returning null as if the lock were busy.
     */
    private Object awaitLock(String lockKey, long budgetMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        while (true) {
            Object token = sessions.tryAcquire(lockKey);
            if (token != null) {
                return token;
            }
            if (System.nanoTime() >= deadline) {
                return null;
            }
            try {
                Thread.sleep(LOCK_POLL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Returns the size of the map from activeRuns, which can be larger than the number of runs
     * actually stopped, because cancelRun skips runs that have since been replaced or ended.
     */
    public int killAll() {
        Map<String, CopilotRunHandle> active = sessions.activeRuns();
        active.forEach((convId, run) -> cancelRun(convId, run.runId));
        return active.size();
    }

    /**
     * Draft ids are typed only by prefix. The remainder after the prefix is the project id passed
     * to the document service.
     */
    private static boolean isCadDraft(String draftId) {
        return draftId != null && draftId.startsWith("cad::");
    }

    private static boolean isImageGradeDraft(String draftId) {
        return draftId != null && draftId.startsWith("image-grade::");
    }

    /**
     * Checks in this order: a well-formed id, the in-memory binding, at most one persisted row
     * with a matching draft, and no unbound live session. A conversation with no persisted row
     * must also have no saved messages, so only a brand-new conversation can be bound. Exceptions
     * from loading the project propagate, and putIfAbsent catches a concurrent binding to another
     * project.
     */
    private void validateImageGradeBinding(String draftId, String conversationId) throws Exception {
        if (!isImageGradeDraft(draftId)
                || draftId.substring("image-grade::".length()).isBlank()
                || conversationId == null || conversationId.isBlank()) {
            throw new IllegalArgumentException("An image grading project and conversation id are required");
        }
        String inMemory = imageGradeDraftBindings.get(conversationId);
        if (inMemory != null && !inMemory.equals(draftId)) {
            throw new IllegalArgumentException("Conversation is bound to another image grading project");
        }
        var persisted = conversationJdbc.queryForList(
                "SELECT draft_id FROM copilot_conversation WHERE conv_id = ?", conversationId);
        // Zero rows is allowed and means a new conversation. More than one row, or a null result,
        // cannot be matched to a single binding.
        if (persisted == null || persisted.size() > 1) {
            throw new IllegalStateException("Cannot verify persisted conversation binding");
        }
        if (!persisted.isEmpty() && !draftId.equals(persisted.getFirst().get("draft_id"))) {
            throw new IllegalArgumentException("Persisted conversation is bound to a different draft or mode");
        }
        if (sessions.exists(conversationId) && inMemory == null) {
            throw new IllegalArgumentException("Existing live session has no verified image grading binding");
        }
        if (persisted.isEmpty()) {
            var messages = convRepo.getMessages(conversationId);
            if (messages == null || !messages.isEmpty()) {
                throw new IllegalArgumentException("Existing conversation has no verified image grading binding");
            }
        }
        imageGradeDocuments.get(draftId.substring("image-grade::".length()));
        String existing = imageGradeDraftBindings.putIfAbsent(conversationId, draftId);
        if (existing != null && !existing.equals(draftId)) {
            throw new IllegalArgumentException("Conversation is bound to another image grading project");
        }
    }

    /**
     * Same sequence of checks as validateImageGradeBinding, applied to "cad::" ids and
     * cadDraftBindings.
     */
    private void validateCadBinding(String draftId, String conversationId) throws Exception {
        if (!isCadDraft(draftId)
                || draftId.substring("cad::".length()).isBlank()
                || conversationId == null || conversationId.isBlank()) {
            throw new IllegalArgumentException("A CAD project and conversation id are required");
        }
        String inMemory = cadDraftBindings.get(conversationId);
        if (inMemory != null && !inMemory.equals(draftId)) {
            throw new IllegalArgumentException("Conversation is bound to another CAD project");
        }
        var persisted = conversationJdbc.queryForList(
                "SELECT draft_id FROM copilot_conversation WHERE conv_id = ?", conversationId);
        if (persisted == null || persisted.size() > 1) {
            throw new IllegalStateException("Cannot verify persisted conversation binding");
        }
        if (!persisted.isEmpty() && !draftId.equals(persisted.getFirst().get("draft_id"))) {
            throw new IllegalArgumentException("Persisted conversation is bound to a different draft or mode");
        }
        if (sessions.exists(conversationId) && inMemory == null) {
            throw new IllegalArgumentException("Existing live session has no verified CAD binding");
        }
        if (persisted.isEmpty()) {
            var messages = convRepo.getMessages(conversationId);
            if (messages == null || !messages.isEmpty()) {
                throw new IllegalArgumentException("Existing conversation has no verified CAD binding");
            }
        }
        cadDocuments.get(draftId.substring("cad::".length()));
        String existing = cadDraftBindings.putIfAbsent(conversationId, draftId);
        if (existing != null && !existing.equals(draftId)) {
            throw new IllegalArgumentException("Conversation is bound to another CAD project");
        }
    }

    /**
     * Image-grade and CAD drafts are recognised by prefix and re-checked here. Everything else is
     * looked up as a UDF draft first and then as a MaxFrame draft, and a miss in both stores
     * becomes DRAFT_NOT_FOUND.
     */
    private void chatWithDraft(String draftId, String conversationId,
            String userMessage, String modelId, String cellId,
            List<CopilotStreamController.ImageAttachment> images,
            Consumer<AgentEvent> sink) {
        if (isImageGradeDraft(draftId)) {
            String projectId = draftId.substring("image-grade::".length());
            try {
                imageGradeDocuments.get(projectId);
            } catch (Exception e) {
                sink.accept(new AgentEvent.Error("IMAGE_GRADE_CONTEXT_REJECTED: " + e.getMessage(), e));
                sink.accept(new AgentEvent.Finished("error", 0));
                return;
            }
            // Tools running during the turn read the project from CopilotContextHolder, which
            // chat's finally clears.
            CopilotContextHolder.setImageGrade(projectId);
            Session session = sessions.getOrCreate(conversationId, imageGradeAgent);
            // The session is rebuilt with the model from the active AI config on every turn, so a
            // configuration change takes effect without resetting the conversation.
            session = applyCurrentModel(session, modelId);
            var engine = engineProvider.getIfAvailable();
            if (engine == null) {
                sink.accept(new AgentEvent.Error("AI_CONFIG_MISSING: configure AI settings first", null));
                sink.accept(new AgentEvent.Finished("error", 0));
                return;
            }
            // The project id is prepended to the message, and the image attachments become extra
            // message parts through ImageGradeImageInput.references.
            String enriched = "[Context] Current image grading project: " + projectId
                    + ". Use imageGrade read for the authoritative document.\n\n"
                    + userMessage;
            runStreaming(engine, session, imageGradeAgent, conversationId, "imageGrade", modelId,
                    ImageGradeImageInput.references(enriched, images), surfaceEmptyRun(sink)::accept);
            return;
        }
        if (isCadDraft(draftId)) {
            String projectId = draftId.substring("cad::".length());
            try {
                cadDocuments.get(projectId);
            } catch (Exception e) {
                sink.accept(new AgentEvent.Error("CAD_CONTEXT_REJECTED: " + e.getMessage(), e));
                sink.accept(new AgentEvent.Finished("error", 0));
                return;
            }
            CopilotContextHolder.setCad(projectId);
            Session session = sessions.getOrCreate(conversationId, cadAgent);
            session = applyCurrentModel(session, modelId);
            var engine = engineProvider.getIfAvailable();
            if (engine == null) {
                sink.accept(new AgentEvent.Error("AI_CONFIG_MISSING: configure AI settings first", null));
                sink.accept(new AgentEvent.Finished("error", 0));
                return;
            }
            String enriched = "[Context] Current CAD project: " + projectId
                    + ". Use cad read for the authoritative document.\n\n" + userMessage;
            runStreaming(engine, session, cadAgent, conversationId, "cad", modelId, CadImageInput.references(enriched, images), surfaceEmptyRun(sink)::accept);
            return;
        }
        try {
            UdfDraftEntity draft = draftService.get(draftId);
            chatWithUdfDraft(draftId, conversationId, userMessage, draft, modelId, sink);
        } catch (UdfNotFoundException e) {
            try {
                MaxFrameDraftEntity mfDraft = maxFrameDraftService.get(draftId);
                chatWithMaxFrameDraft(draftId, conversationId, userMessage, mfDraft, modelId, cellId, sink);
            } catch (MaxFrameDraftNotFoundException mfe) {
                sink.accept(new AgentEvent.Error("DRAFT_NOT_FOUND: " + draftId, null));
                sink.accept(new AgentEvent.Finished("error", 0));
            }
        }
    }

    private void chatWithUdfDraft(String draftId, String conversationId,
            String userMessage, UdfDraftEntity draft, String modelId,
            Consumer<AgentEvent> sink) {
        // Drafts whose language is exactly "SQL" use the SQL agent and the "sql" settings
        // namespace. Every other language uses the UDF agent and "udf".
        AgentDef agent = "SQL".equals(draft.language()) ? sqlAgent : udfAgent;
        Session session = sessions.getOrCreate(conversationId, agent);
        session = applyCurrentModel(session, modelId);

        CopilotContextHolder.set(draftId, draft);

        String enrichedMessage = enrichWithContext(draft, userMessage);

        var engine = engineProvider.getIfAvailable();
        if (engine == null) {
            sink.accept(new AgentEvent.Error("AI_CONFIG_MISSING: configure AI settings first", null));
            sink.accept(new AgentEvent.Finished("error", 0));
            return;
        }

        runStreaming(engine, session, agent, conversationId, "SQL".equals(draft.language()) ? "sql" : "udf", modelId, enrichedMessage, surfaceEmptyRun(sink)::accept);
    }

    private void chatWithMaxFrameDraft(String draftId, String conversationId,
            String userMessage, MaxFrameDraftEntity draft, String modelId,
            String cellId, Consumer<AgentEvent> sink) {
        Session session = sessions.getOrCreate(conversationId, maxFrameAgent);
        session = applyCurrentModel(session, modelId);

        CopilotContextHolder.setMaxFrame(draftId, draft);

        String enrichedMessage = enrichMaxFrameContext(draft, userMessage, cellId);

        var engine = engineProvider.getIfAvailable();
        if (engine == null) {
            sink.accept(new AgentEvent.Error("AI_CONFIG_MISSING: configure AI settings first", null));
            sink.accept(new AgentEvent.Finished("error", 0));
            return;
        }

        runStreaming(engine, session, maxFrameAgent, conversationId, "maxframe", modelId, enrichedMessage, surfaceEmptyRun(sink)::accept);
    }

    private void chatSqlMode(String conversationId, String userMessage,
            String activeFile, String currentContent, String connectionId,
            String projectName, String modelId, String engine,
            Consumer<AgentEvent> sink) {
        // Local-files mode is chosen either by the conversation id prefix or by the connection id.
        // In that mode the message is sent as typed and no SQL context is set.
        boolean localMode = (conversationId != null && conversationId.startsWith("local-fs::"))
                || "local-fs".equals(connectionId);
        AgentDef agent = localMode ? localFilesAgent : sqlAgent;
        Session session = sessions.getOrCreate(conversationId, agent);
        session = applyCurrentModel(session, modelId);

        String enrichedMessage;
        if (localMode) {
            enrichedMessage = userMessage;
        } else {
            // The SQL context is set only when both values are present. The prompt prefix below is
            // built either way.
            if (connectionId != null && projectName != null) {
                CopilotContextHolder.setSqlMode(connectionId, projectName);
            }
            enrichedMessage = enrichSqlContext(activeFile, currentContent,
                    userMessage, engine, projectName);
        }

        var runEngine = engineProvider.getIfAvailable();
        if (runEngine == null) {
            sink.accept(new AgentEvent.Error("AI_CONFIG_MISSING: configure AI settings first", null));
            sink.accept(new AgentEvent.Finished("error", 0));
            return;
        }

        runStreaming(runEngine, session, agent, conversationId, localMode ? "localFiles" : "sql", modelId,
                enrichedMessage, surfaceEmptyRun(sink)::accept);
    }

    /** Turns silent, failed or truncated model turns into a visible error before the finish event. */
    private Consumer<AgentEvent> surfaceEmptyRun(Consumer<AgentEvent> downstream) {
        // Fresh flags for each turn, because surfaceEmptyRun is called once per routed chat.
        AtomicBoolean producedOutput = new AtomicBoolean(false);
        AtomicBoolean errorReported = new AtomicBoolean(false);
        AtomicBoolean truncationReported = new AtomicBoolean(false);
        AtomicReference<String> lastLlmError = new AtomicReference<>();
        return event -> {
            // Context-overflow errors are held back rather than forwarded and are remembered as
            // the last model error. A later successful AfterLLMCall clears that memory, so a
            // recovered overflow never reaches the client.
            if (event instanceof AgentEvent.Error error
                    && AgentError.ContextOverflowError.isInstance(
                            new IllegalStateException(error.message()))) {
                lastLlmError.set(error.message());
                return;
            }
            switch (event) {
                // Resetting per model call means an error reported for an earlier call does not
                // hide a silent failure of a later retry.
                case AgentEvent.BeforeLLMCall ignored -> errorReported.set(false);
                case AgentEvent.AfterLLMCall a -> {
                    Message msg = a.assistantMessage();
                    if (msg != null) {
                        String llmError = msg.error();
                        if (llmError != null && !llmError.isBlank()) {
                            lastLlmError.set(llmError);
                        } else {
                            lastLlmError.set(null);
                            String text = msg.getTextContent();
                            if (text != null && !text.isBlank()) {
                                producedOutput.set(true);
                            }
                        }
                    }
                }
                case AgentEvent.ToolCallCompleted ignored -> producedOutput.set(true);
                case AgentEvent.Error ignored -> {
                    producedOutput.set(true);
                    errorReported.set(true);
                }
                default -> {
                }
            }
            // Before forwarding Finished, a "max-tokens" finish gets one OUTPUT_TRUNCATED error.
            // Otherwise, if no error was sent since the last model call, a remembered model error
            // becomes LLM_ERROR, or a turn with no text and no completed tool becomes a generic
            // failure. For example, one AfterLLMCall with blank text and no error produces the
            // generic error.
            if (event instanceof AgentEvent.Finished finished) {
                if ("max-tokens".equals(finished.reason())) {
                    if (truncationReported.compareAndSet(false, true)) {
                        downstream.accept(new AgentEvent.Error(
                                "输出已截断：模型达到本轮输出长度限制，任务未完成。"
                                        + "已生成的部分内容和工具结果已保留。",
                                null, "OUTPUT_TRUNCATED"));
                    }
                } else if (!errorReported.get()) {
                    String llmError = lastLlmError.get();
                    if (llmError != null) {
                        downstream.accept(new AgentEvent.Error(
                                "模型调用失败：" + truncate(llmError, 600), null, "LLM_ERROR"));
                    } else if (!producedOutput.get()) {
                        downstream.accept(new AgentEvent.Error(
                                "执行失败：模型未返回有效响应，请检查 AI 设置中的模型名称与接口地址。", null));
                    }
                }
            }
            downstream.accept(event);
        };
    }

    /**
     * Counts UTF-16 chars. With max 600, a 605-character message becomes 600 characters plus "…".
     */
    private static String truncate(String message, int max) {
        return message.length() <= max ? message : message.substring(0, max) + "…";
    }

    private void runStreaming(HarnessEngine engine, Session session, AgentDef agent,
            String conversationId, String configNamespace, String modelOverride,
            String message, Consumer<AgentEvent> sink) {
        runStreaming(engine, session, agent, conversationId, configNamespace, modelOverride,
                List.of(new MessagePart.TextPart(message)), sink);
    }

    /**
     * Refuses to start a turn on a run that is already cancelled. A model override is written into
     * the conversation's settings for this namespace as a patch carrying only the trimmed model
     * id. CopilotRunAgent then wraps the agent with the settings, the run handle and the image
     * inputs for the engine call.
     */
    private void runStreaming(HarnessEngine engine, Session session, AgentDef agent,
            String conversationId, String configNamespace, String modelOverride,
            List<MessagePart> parts,
            Consumer<AgentEvent> sink) {
        CopilotRunHandle run = sessions.currentRun(conversationId);
        if (run != null && run.cancelled()) {
            throw new RunCancelledException();
        }
        if (settingsService != null && modelOverride != null) {
            settingsService.update(conversationId, configNamespace,
                    new CopilotSettingsService.Patch(null, null, null,
                            modelOverride.trim(), null, null));
        }
        AgentDef runAgent = settingsService == null ? agent
                : new CopilotRunAgent(agent, settingsService, conversationId,
                        run, configNamespace, cadImages, cadSnapshots, imageGradeImages);
        engine.runStreaming(session, runAgent, parts, sink::accept);
    }

    /**
     * With no active snapshot the session's model is left unchanged. Otherwise the model is
     * rebuilt from the snapshot with the optional override.
     */
    private Session applyCurrentModel(Session session, String modelOverride) {
        AIConfigSnapshot snap = aiConfigService.getActiveConfigSnapshot();
        if (snap == null) {
            return session;
        }
        return session.withModel(modelFactory.fromSnapshot(snap, modelOverride));
    }

    /**
     * The prefix is built from up to three parts: an engine note for recognised engine codes only,
     * the absolute path of the active file, and the current content in a json fence for the MILVUS
     * code or a sql fence otherwise. With an unknown engine, no file and blank content, the
     * message is returned untouched.
     */
    private String enrichSqlContext(String activeFile, String currentContent,
            String userMessage, String engine, String connectionLabel) {
        var prefix = new StringBuilder();
        String engineLabel = engineLabel(engine);
        if (engineLabel != null) {
            prefix.append("[Context] Current datasource engine: ").append(engineLabel);
            if (connectionLabel != null && !connectionLabel.isBlank()) {
                prefix.append(" (connection: ").append(connectionLabel).append(")");
            }
            if ("MILVUS".equalsIgnoreCase(engine)) {
                prefix.append(". The active file is a Milvus JSON operation script, not SQL. ")
                      .append("runSql executes it directly on the Milvus connection: pass the JSON script as the ")
                      .append("'sql' argument (read ops search/searchById/query/get/listCollections/describeCollection ")
                      .append("run immediately; write ops insert/upsert/delete/createCollection/dropCollection ask ")
                      .append("the user for approval first). fetchTableSchema/sampleTableData accept collection ")
                      .append("names. Script contract: single JSON object — search {collection, vectors, topK, ")
                      .append("filter?, outputFields?}, searchById {collection, id, topK, filter?, outputFields?} ")
                      .append("(anchor-row vector, no raw vectors needed), fullTextSearch {collection, text, topK?} ")
                      .append("(BM25 keyword search over analyzer-enabled text fields, server-side), ")
                      .append("query {collection, filter, limit?}, ")
                      .append("get {collection, ids}. Milvus filter syntax: field == 'value', AND/OR/NOT, IN, ")
                      .append("LIKE — never emit SQL for this engine.\n");
            } else {
                prefix.append(". The active SQL file targets ").append(engineLabel)
                      .append(", not MaxCompute. runSql executes SQL on")
                      .append(" this engine directly (dangerous statements ask the user for approval first);")
                      .append(" fetchTableSchema/sampleTableData work too. Write in the current engine's")
                      .append(" dialect (StarRocks is MySQL-compatible, Hologres is PostgreSQL-compatible)")
                      .append(". Never assume a MaxCompute environment and never warn the user that they are on MaxCompute.\n");
            }
        }
        if (activeFile != null) {
            prefix.append("[当前文件: ").append(toAbsolutePath(activeFile)).append("]\n");
        }
        if (currentContent != null && !currentContent.isBlank()) {
            String fence = "MILVUS".equalsIgnoreCase(engine) ? "json" : "sql";
            prefix.append("```").append(fence).append("\n")
                  .append(currentContent)
                  .append("\n```\n\n");
        }
        if (prefix.isEmpty()) {
            return userMessage;
        }
        prefix.append(userMessage);
        return prefix.toString();
    }

    /**
     * Case-insensitive. Unrecognised or null codes give null, which leaves out the engine note
     * entirely.
     */
    private static String engineLabel(String engine) {
        if ("STARROCKS".equalsIgnoreCase(engine)) {
            return "StarRocks";
        }
        if ("HOLOGRES".equalsIgnoreCase(engine)) {
            return "Hologres";
        }
        if ("MILVUS".equalsIgnoreCase(engine)) {
            return "Milvus";
        }
        return null;
    }

    /**
     * Relative paths are resolved against dataDir and normalised. With dataDir "/data",
     * "a/../b.sql" becomes "/data/b.sql".
     */
    private String toAbsolutePath(String activeFile) {
        var p = Path.of(activeFile);
        if (p.isAbsolute()) {
            return activeFile;
        }
        return Path.of(dataDir).resolve(activeFile).normalize().toString();
    }

    /**
     * Lists project, language, name, description, the absolute source path, the notebook cells,
     * the tables, the image and the quota, in that order. Blank or null optional fields are left
     * out, and the user message follows after a blank line.
     */
    private String enrichMaxFrameContext(MaxFrameDraftEntity draft, String userMessage, String cellId) {
        var prefix = new StringBuilder();
        prefix.append("[Context] Product: MaxFrame Workbench");
        prefix.append(", Project: ").append(draft.projectName());
        prefix.append(", Language: PYTHON");
        if (draft.name() != null) {
            prefix.append(", Name: ").append(draft.name());
        }
        if (draft.description() != null && !draft.description().isBlank()) {
            prefix.append("\nDescription: ").append(draft.description());
        }
        prefix.append("\nCurrent source absolute path: ")
                .append(maxFrameDraftService.getDraftDir(draft.id())).append("/").append(draft.sourcePath());
        appendNotebookCells(prefix, draft, cellId);
        if (draft.contextTableName() != null) {
            prefix.append("\nContext table: ").append(qualifiedTable(
                    draft.contextTableProject(), draft.contextTableSchema(), draft.contextTableName()));
            try {
                // The schema lookup uses only project.table, while the displayed name from
                // qualifiedTable also includes the schema. Any lookup failure is logged, and the
                // prefix goes on without a column list.
                String qualifiedTable = draft.contextTableProject() != null
                        ? draft.contextTableProject() + "." + draft.contextTableName()
                        : draft.contextTableName();
                Map<String, Object> schema = toolService.getTableSchema(draft.connectionId(), draft.projectName(), qualifiedTable);
                if (Boolean.TRUE.equals(schema.get("success"))) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> cols = (List<Map<String, Object>>) schema.get("columns");
                    if (cols != null && !cols.isEmpty()) {
                        prefix.append("\nColumns: ");
                        for (var c : cols) {
                            // Each column is written as name:type followed by ", ", so the list
                            // ends with a trailing separator.
                            prefix.append(c.get("name")).append(":").append(c.get("type")).append(", ");
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to fetch MaxFrame context table schema: {}", e.getMessage());
            }
        }
        if (draft.outputTableName() != null) {
            prefix.append("\nOutput table: ").append(qualifiedTable(
                    draft.outputTableProject(), draft.outputTableSchema(), draft.outputTableName()));
        }
        if (draft.image() != null && !draft.image().isBlank()) {
            prefix.append("\nRuntime image: ").append(draft.image());
        }
        if (draft.quotaName() != null && !draft.quotaName().isBlank()) {
            prefix.append("\nQuota: ").append(draft.quotaName());
        }
        return prefix + "\n\n" + userMessage;
    }

    private static final int NOTEBOOK_CONTEXT_CHAR_BUDGET = 12_000;

    /**
     * If reading or parsing the source fails, the whole notebook section is left out and no
     * baseline is recorded.
     */
    private void appendNotebookCells(StringBuilder prefix, MaxFrameDraftEntity draft, String cellId) {
        String source;
        List<MaxFrameNotebookSourceParser.Cell> cells;
        try {
            source = maxFrameDraftService.readSource(draft);
            cells = notebookParser.parse(source);
            // Record the source fingerprint the model saw, so later edits can detect stale reads.
            if (CopilotContextHolder.get().containsKey("__copilot_maxframe_draft_id__")) {
                CopilotContextHolder.get().put(
                        "__copilot_maxframe_source_baseline__",
                        new AtomicReference<>(FileReadTracker.fingerprint(source)));
            }
        } catch (Exception e) {
            log.debug("Failed to read MaxFrame notebook source for context: {}", e.getMessage());
            return;
        }
        prefix.append("\n\nNotebook cells (").append(cells.size()).append("):");
        for (var cell : cells) {
            prefix.append("\n- ").append(cell.id())
                    .append(" [").append(cell.type().name().toLowerCase(Locale.ROOT)).append("]")
                    .append(" lines ").append(cell.startLine()).append('-').append(cell.endLine());
            String firstLine = firstNonBlankLine(
                    MaxFrameNotebookCellEditor.displaySource(cell));
            if (!firstLine.isEmpty()) {
                prefix.append(": ").append(truncate(firstLine, 80));
            }
        }
        // The selected cell is matched by trimmed id, ignoring case. An id that matches no cell
        // adds no focus block.
        var focused = (cellId == null || cellId.isBlank()) ? null
                : cells.stream().filter(c -> c.id().equalsIgnoreCase(cellId.trim())).findFirst().orElse(null);
        if (focused != null) {
            prefix.append("\n\nThe user has selected ").append(focused.id())
                    .append(". Unless they clearly ask for something else, change ONLY that cell, ")
                    .append("using editNotebookCell(cellId=\"").append(focused.id()).append("\").")
                    .append("\n--- ").append(focused.id()).append(" current content (")
                    .append(focused.type().name().toLowerCase(Locale.ROOT))
                    .append(", editor form — pass newSource back in this same form) ---\n")
                    .append(MaxFrameNotebookCellEditor.displaySource(focused))
                    .append("\n--- end ").append(focused.id()).append(" ---");
        }
        // Notebooks up to 12000 characters are inlined in full. Larger ones get only their length
        // and directions to edit cell by cell.
        if (source.length() <= NOTEBOOK_CONTEXT_CHAR_BUDGET) {
            prefix.append("\n\nFull notebook source (already provided — do NOT call read on it; ")
                    .append("this is the on-disk percent format, so markdown cells appear commented with '# '")
                    .append("):\n```python\n").append(source).append("\n```");
        } else {
            prefix.append("\n\n(Notebook is ").append(source.length()).append(" chars — too large to inline. Use the cell list above and ")
                    .append("editNotebookCell to change one cell at a time; read the file only if you ")
                    .append("really need a cell body that is not shown here.)");
        }
    }

    /**
     * split with limit -1 keeps trailing empty strings. Blank lines are skipped, and "" means the
     * text had no visible content.
     */
    private static String firstNonBlankLine(String source) {
        if (source == null) {
            return "";
        }
        for (String line : source.split("\n", -1)) {
            String trimmed = line.strip();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return "";
    }

    /**
     * Blank project or schema parts are left out, so (null, "s", "t") gives "s.t".
     */
    private String qualifiedTable(String project, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        if (project != null && !project.isBlank()) {
            sb.append(project).append('.');
        }
        if (schema != null && !schema.isBlank()) {
            sb.append(schema).append('.');
        }
        sb.append(table);
        return sb.toString();
    }

    /**
     * An unregistered function is stated explicitly in the prefix. The context table is shown by
     * bare name, while the schema lookup uses project.table when a project is set, the same way
     * the MaxFrame context does.
     */
    private String enrichWithContext(UdfDraftEntity draft, String userMessage) {
        var prefix = new StringBuilder();
        prefix.append("[Context] Project: ").append(draft.projectName());
        prefix.append(", Language: ").append(draft.language());
        if (draft.kind() != null) {
            prefix.append(", Kind: ").append(draft.kind());
        }
        if (draft.name() != null) {
            prefix.append(", Name: ").append(draft.name());
        }
        prefix.append("\nSource path: ").append(draftService.getDraftDir(draft.id()))
                .append("/").append(draft.sourcePath());
        if (draft.registeredFunctionName() != null) {
            prefix.append("\nRegistered function: ").append(draft.registeredFunctionName());
        } else {
            prefix.append("\nRegistered function: (NOT REGISTERED — do not reference this UDF in SQL until registerUdf succeeds)");
        }
        if (draft.contextTableName() != null) {
            prefix.append("\nContext table: ").append(draft.contextTableName());
            try {
                String qualifiedTable = draft.contextTableProject() != null
                        ? draft.contextTableProject() + "." + draft.contextTableName()
                        : draft.contextTableName();
                Map<String, Object> schema = toolService.getTableSchema(
                        draft.connectionId(), draft.projectName(), qualifiedTable);
                if (Boolean.TRUE.equals(schema.get("success"))) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> cols = (List<Map<String, Object>>) schema.get("columns");
                    if (cols != null && !cols.isEmpty()) {
                        prefix.append("\nColumns: ");
                        for (var c : cols) {
                            prefix.append(c.get("name")).append(":").append(c.get("type")).append(", ");
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to fetch context table schema: {}", e.getMessage());
            }
        }
        return prefix + "\n\n" + userMessage;
    }
}

/*
 * Runs Coding Copilot chats on a bounded worker pool and stores their progress as numbered
 * repository events, so clients can submit, steer, cancel and replay a run without holding a
 * connection open. submit validates a request and deduplicates it by conversation and client
 * message id. It then either queues the request as extra input for the conversation's live run, or
 * creates a new run and hands it to a worker. The worker calls the chat service, and each agent
 * event it produces goes through onEvent to become repository events and phase updates. A
 * scheduler thread calls tick every 200 ms to copy new events to SSE subscribers from their
 * cursors, send heartbeats and close expired or finished streams; every piece of shared state is
 * read and changed under the single gate monitor.
 */
package com.mivelor.server.copilot;

import com.aliyun.odps.agentic.model.Role;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.copilot.api.CopilotStreamController;
import com.mivelor.server.copilot.service.CopilotService;
import com.mivelor.server.service.SqlFileSystemService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Durable server-owned Coding Copilot execution coordinator. */
@Service
public class CopilotRuntimeService {
    private static final Logger log = LoggerFactory.getLogger(CopilotRuntimeService.class);
    /**
     * Equals the pool size built by the public constructor; submit refuses a new run once active
     * holds this many, and handles executor rejection separately.
     */
    private static final int MAX_RUNS = 8;
    /**
     * Caps checked in subscribe: 64 subscribers in total and 4 for any one run.
     */
    private static final int MAX_SUBSCRIBERS = 64;
    private static final int MAX_SUBSCRIBERS_PER_RUN = 4;
    /**
     * Limits on queued follow-up inputs for one run, checked in submit.
     */
    private static final int MAX_INPUTS = 32;
    /**
     * Upper bound in UTF-8 bytes for a single message (in validate) and for the outstanding text
     * of a run plus the new message (in submit).
     */
    private static final int MAX_TEXT = 65_536;
    /**
     * Used both as the SseEmitter timeout and as the age at which tick drains and detaches a
     * subscriber.
     */
    private static final long CONNECTION_MS = 60_000;
    /**
     * Minimum interval between keepalive comments sent by tick to a subscriber.
     */
    private static final long HEARTBEAT_MS = 15_000;

    /**
     * The single monitor guarding active, subscribers, stopping and the mutable ActiveRun fields;
     * Java monitors are reentrant, so nested calls such as cancel from cancelAll or publishConfig
     * from a settings callback on the same thread do not deadlock.
     */
    private final Object gate = new Object();
    private final CopilotService service;
    private final CopilotRunRepository repository;
    private final SqlFileSystemService sqlFiles;
    private final ExecutorService workers;
    private final ScheduledExecutorService scheduler;
    private final LongSupplier clock;
    /**
     * Runs started by this instance, keyed by run id; an entry is removed in execute's final
     * cleanup or when the executor rejects the task.
     */
    private final Map<String, ActiveRun> active = new HashMap<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    /**
     * Set once by shutdown and never cleared; submit then answers 503, and execute skips the chat
     * call.
     */
    private boolean stopping;

    /**
     * Optional collaborator, null when no such bean exists; every use is guarded by a null check.
     */
    private CopilotSettingsService settings;

    @Autowired(required = false)
    void configureSettings(CopilotSettingsService settings) { this.settings = settings; }

    /**
     * With core and maximum both MAX_RUNS, a SynchronousQueue and the default abort policy, the
     * pool never queues tasks: execute throws when all threads are busy. The clock is monotonic
     * milliseconds from nanoTime and is used only for subscriber ages and heartbeat intervals, not
     * as wall time.
     */
    @Autowired
    public CopilotRuntimeService(CopilotService service,
                                 CopilotRunRepository repository,
                                 SqlFileSystemService sqlFiles) {
        this(service, repository, sqlFiles,
                new ThreadPoolExecutor(MAX_RUNS, MAX_RUNS, 0, TimeUnit.MILLISECONDS,
                        new SynchronousQueue<>(), r -> {
                            Thread t = new Thread(r, "copilot-run");
                            t.setDaemon(true);
                            return t;
                        }),
                () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    /**
     * Takes the executor and clock as parameters, while the polling scheduler is always created
     * here as a single daemon thread.
     */
    CopilotRuntimeService(CopilotService service,
                          CopilotRunRepository repository,
                          SqlFileSystemService sqlFiles,
                          ExecutorService workers,
                          LongSupplier clock) {
        this.service = service;
        this.repository = repository;
        this.sqlFiles = sqlFiles;
        this.workers = workers;
        this.clock = clock;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "copilot-runtime-poll");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Calls the repository's unreleased-run handling with true before polling begins, then
     * schedules tick at a fixed 200 ms delay, starting immediately.
     */
    @PostConstruct
    public void start() {
        repository.interruptUnreleased(true);
        scheduler.scheduleWithFixedDelay(this::tickSafely, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Immutable copy of the persisted run fields that status, cancel and other callers return.
     */
    public record RunStatus(String convId, String runId, String status, String phase,
                            long seq, boolean released) {}

    /**
     * Carries an HTTP status and a JSON-ready body; code and message are put after the extra
     * payload is copied, so they override any keys with the same names.
     */
    public static final class ProtocolException extends RuntimeException {
        private final int httpStatus;
        private final Map<String, Object> payload;

        ProtocolException(int httpStatus, String code, String message,
                          Map<String, Object> payload) {
            super(message);
            this.httpStatus = httpStatus;
            this.payload = new LinkedHashMap<>(payload);
            this.payload.put("code", code);
            this.payload.put("message", message);
        }

        public int httpStatus() { return httpStatus; }

        public Map<String, Object> payload() { return payload; }
    }

    /**
     * Shorthand for a ProtocolException with no extra payload fields.
     */
    private static ProtocolException error(int status, String code, String message) {
        return new ProtocolException(status, code, message, Map.of());
    }

    /**
     * Validation, serialization and hashing happen before taking gate. Every lookup and change to
     * runs happens inside it, so two submits for the same conversation cannot both see no live run
     * and each start one.
     */
    public CopilotRunRepository.Receipt submit(CopilotStreamController.ChatRequest request) {
        validate(request);
        String requestJson = CopilotRunRepository.json(request);
        String hash = hash(requestJson);
        String binding = binding(request);
        synchronized (gate) {
            // Idempotent replay: a repeated clientMessageId with identical JSON returns the stored
            // receipt, even during shutdown, because this check comes before the stopping check.
            // Both hash and full JSON must match, so a hash match alone is never accepted.
            CopilotRunRepository.Input duplicate = repository.findInput(
                    request.conversationId(), request.clientMessageId());
            if (duplicate != null) {
                if (duplicate.requestHash().equals(hash)
                        && duplicate.requestJson().equals(requestJson)) {
                    return CopilotRunRepository.receipt(duplicate);
                }
                throw error(409, "MESSAGE_ID_CONFLICT",
                        "clientMessageId was already used with a different request");
            }
            if (stopping) throw error(503, "SERVER_STOPPING", "Server is shutting down");

            // Only IllegalArgumentException from the context check becomes a 400; any other
            // exception propagates unchanged.
            try {
                service.validateContext(request.draftId(), request.conversationId());
            } catch (IllegalArgumentException rejected) {
                throw error(400, "CONTEXT_REJECTED", rejected.getMessage());
            }
            // The binding is the JSON list of draft id, connection, project and engine, and it
            // must match the conversation's latest run. The model is not part of the binding, so
            // it may change between messages.
            CopilotRunRepository.Run previous = repository.latestConversationRun(
                    request.conversationId());
            if (previous != null && !previous.bindingJson().equals(binding)) {
                throw error(409, "CONTEXT_CONFLICT",
                        "A conversation cannot change its draft or execution profile");
            }
            // An unreleased previous run takes the steering path. The request gets a 409 with run
            // details if that run is not tracked in active, is already retiring or terminal, or is
            // being cancelled.
            if (previous != null && !previous.released()) {
                ActiveRun run = active.get(previous.runId());
                if (run == null || run.retiring || previous.terminal()
                        || "cancelling".equals(previous.status())) {
                    throw retiring(previous);
                }
                // Example: 32 pending inputs gives 429; so do 60,000 outstanding plus a 6,000-byte
                // message, because 66,000 exceeds 65,536.
                if (repository.pending(run.id).size() >= MAX_INPUTS
                        || repository.outstandingCharacters(run.id)
                        + request.message().getBytes(StandardCharsets.UTF_8).length > MAX_TEXT) {
                    throw error(429, "INPUT_LIMIT", "At most " + MAX_INPUTS
                            + " outstanding messages and " + 64 + " KiB of outstanding text are allowed");
                }
                // The input is stored before inject tries to deliver it. If delivery is not
                // possible yet, the input stays pending, and onEvent tries inject again on later
                // events.
                CopilotRunRepository.Receipt receipt = repository.addInput(request.conversationId(),
                        run.id, request.clientMessageId(), requestJson, hash, request.message());
                inject(run);
                return receipt;
            }

            // The draft id, when present, is the contested resource, so another conversation
            // holding the same draft blocks this one; without a draft, the conversation id stands
            // in.
            String resource = request.draftId() == null ? request.conversationId()
                    : request.draftId();
            CopilotRunRepository.Run holder = repository.occupyingResource(resource);
            if (holder != null) throw retiring(holder);
            // Checked after the resource test, so a blocked resource reports RUN_RETIRING rather
            // than RUN_LIMIT.
            if (active.size() >= MAX_RUNS) {
                throw error(429, "RUN_LIMIT", "All Coding Copilot workers are occupied");
            }
            // The run row is created before the worker starts, so status and subscribe can find it
            // as soon as submit returns.
            String id = UUID.randomUUID().toString();
            CopilotRunRepository.Receipt receipt = repository.createRun(request.conversationId(), id,
                    request.draftId(), resource, binding, requestJson, request.clientMessageId(),
                    hash, request.message());
            ActiveRun run = new ActiveRun(id, request);
            active.put(id, run);
            // Each applied settings change is appended to this run's event stream as a config
            // event through publishConfig, which takes gate again.
            if (settings != null) {
                settings.observeRun(id, applied -> publishConfig(id, Map.of(
                        "settings", applied,
                        "revision", applied.revision(),
                        "effective", applied.effective())));
            }
            // If the pool rejects the task, the observer and active entry are dropped and the run
            // is finished as failed with reason executor_rejected. The caller then gets a receipt
            // built from the stored input instead of an error.
            try {
                workers.execute(() -> execute(run));
            } catch (RuntimeException rejected) {
                if (settings != null) settings.stopObserving(id);
                active.remove(id);
                repository.finish(id, "failed", true, Map.of("reason", "executor_rejected"));
                return CopilotRunRepository.receipt(repository.findInput(
                        request.conversationId(), request.clientMessageId()));
            }
            return receipt;
        }
    }

    /**
     * The 409 body includes the blocking run's ids, status and released flag.
     */
    private static ProtocolException retiring(CopilotRunRepository.Run run) {
        return new ProtocolException(409, "RUN_RETIRING",
                "Previous worker has not released its resources",
                Map.of("convId", run.convId(), "runId", run.runId(),
                        "status", run.status(), "released", run.released()));
    }

    /**
     * Worker body. The chat call runs outside gate, so other requests and event handling are not
     * blocked for the run's whole length; each event callback takes gate itself. The thread is
     * recorded so that cancel and shutdown can interrupt it.
     */
    private void execute(ActiveRun run) {
        Throwable failure = null;
        synchronized (gate) {
            run.thread = Thread.currentThread();
            repository.phase(run.id, "running", "starting", Map.of());
        }
        try {
            // A cancel or shutdown that arrives between handoff and start skips the chat entirely,
            // but the run still goes through the finishing block below.
            boolean skip;
            synchronized (gate) {
                skip = run.cancelRequested || stopping;
            }
            if (!skip) {
                var r = run.request;
                service.chat(r.draftId(), r.conversationId(), r.message(), r.activeFile(),
                        r.currentContent(), r.connectionId(), r.projectName(), r.model(),
                        r.targetCellId(), r.engine(), run.id, r.attachments(),
                        event -> onEvent(run, event));
            }
        } catch (Throwable failure2) {
            failure = failure2;
            log.warn("Copilot run {} failed: {}", run.id, failure2.toString());
        } finally {
            synchronized (gate) {
                // Marked retiring first, so events still arriving from the chat service are
                // dropped by onEvent, except Finished and Error.
                run.retiring = true;
                try {
                    if (failure != null) {
                        repository.append(run.id, "error", Map.of("code",
                                "EXECUTION_ERROR", "message", failure.toString()));
                    }
                    // Gives the usage's thought tracker a chance to append its closing events
                    // before the terminal record is written.
                    run.usage.thoughts.finish((type, data) ->
                            repository.append(run.id, type, data));
                    // Precedence: a cancel beats a failure, and a failure beats the finish reason.
                    // For example, if a cancel was requested and chat then threw, the status is
                    // cancelled.
                    String status = run.cancelRequested ? "cancelled"
                            : failure != null ? "failed" : outcome(run.finished);
                    // An open text message is closed here, presented as final only when the run
                    // succeeded and as progress otherwise.
                    if (run.hasText[0]) {
                        repository.append(run.id, "message_done",
                                Map.of("presentation", "succeeded".equals(status)
                                        ? "final" : "progress"));
                    }
                    // Without a Finished event, the step count is 0 and the reason is
                    // execution_eof, which covers chat returning or throwing without finishing.
                    Map<String, Object> payload = new LinkedHashMap<>(
                            CopilotStreamController.buildDonePayload(
                                    run.finished == null ? 0 : run.finished.totalSteps(),
                                    run.usage));
                    payload.put("reason", run.finished == null ? "execution_eof"
                            : safe(run.finished.reason()));
                    repository.finish(run.id, status, true, payload);
                } finally {
                    // Inner finally, so cleanup happens even if a repository write above throws.
                    // The two-argument remove deletes the entry only if it still maps to this run.
                    if (settings != null) settings.stopObserving(run.id);
                    active.remove(run.id, run);
                    run.thread = null;
                }
            }
        }
    }

    /**
     * Accepts both hyphen and underscore spellings; a null reason becomes an empty string and is
     * not successful.
     */
    public static boolean isSuccessfulFinish(String reason) {
        return switch (safe(reason)) {
            case "end-turn", "end_turn", "stop", "stop-sequence", "stop_sequence" -> true;
            default -> false;
        };
    }

    /**
     * Maps a finish reason to a run status. For example, null gives interrupted, max-tokens gives
     * failed, aborted gives cancelled, timed_out gives timed_out, and an unrecognized reason is
     * logged and gives failed.
     */
    private static String outcome(AgentEvent.Finished finished) {
        if (finished == null) return "interrupted";
        if (isSuccessfulFinish(finished.reason())) return "succeeded";
        return switch (safe(finished.reason())) {
            case "error", "max-tokens", "max_steps", "max-steps",
                    "completion-policy-rejected-max-steps", "context-compaction-failed",
                    "cad_invalid_args_limit" -> "failed";
            case "abort", "aborted", "cancelled" -> "cancelled";
            case "timeout", "timed_out" -> "timed_out";
            default -> {
                log.warn("Unknown Copilot finish reason: {}; marking run failed",
                        finished.reason());
                yield "failed";
            }
        };
    }

    /**
     * Called on the worker thread for every agent event. Under gate it drops events once the
     * persisted run is terminal, and once the run is retiring it passes only Finished and Error.
     */
    private void onEvent(ActiveRun run, AgentEvent event) {
        synchronized (gate) {
            CopilotRunRepository.Run persisted = repository.findRun(run.id);
            if (persisted == null || persisted.terminal()) return;
            if (run.retiring && !(event instanceof AgentEvent.Finished)
                    && !(event instanceof AgentEvent.Error)) {
                return;
            }
            // A Finished event retires the run, so any later non-terminal events are ignored.
            if (event instanceof AgentEvent.Finished f) {
                run.finished = f;
                run.retiring = true;
            } else if (!run.retiring) {
                // The first persisted USER message is bound as the run's initial message. inject
                // refuses to run until this happens, so queued follow-ups cannot go ahead of it.
                if (event instanceof AgentEvent.MessagePersisted persistedMessage
                        && !run.initialMessageBound
                        && persistedMessage.message().role() == Role.USER) {
                    repository.bindInitialMessage(run.id, persistedMessage.message().id());
                    run.initialMessageBound = true;
                }
                // Message ids that the model request or a steering step reports are passed to
                // consume with false.
                if (event instanceof AgentEvent.ModelRequestSubmitted submitted) {
                    repository.consume(run.id, submitted.messageIds(), false);
                }
                if (event instanceof AgentEvent.SteeringConsumed consumed) {
                    repository.consume(run.id, consumed.messageIds(), false);
                }
                // Each accepted non-retiring event retries delivery of inputs that arrived while
                // injection was not possible.
                inject(run);
            }
            String phase = phaseOf(event);
            boolean outputProgress = event instanceof AgentEvent.ToolInputProgress
                    || event instanceof AgentEvent.CompactionProgress
                    || event instanceof AgentEvent.ReasoningDelta
                    || event instanceof AgentEvent.TextDelta;
            // Streaming delta events write the phase only when it changes, which avoids one write
            // per token. For example, the first TextDelta after reasoning writes generating, and
            // the following deltas skip the write; other phase events write every time.
            if (phase != null && (!outputProgress || !phase.equals(persisted.phase()))) {
                Map<String, Object> phaseData = event instanceof AgentEvent.Retrying r
                        ? Map.of("attempt", r.attempt(), "delayMs", r.delayMs(),
                        "reason", safe(r.reason())) : Map.of();
                repository.phase(run.id, "running", phase, phaseData);
            }
            // Tracks at most 64 distinct tool call ids; the exception propagates to the caller of
            // the event callback, the chat service.
            String newCall = switch (event) {
                case AgentEvent.ToolCallStarted started -> started.callId();
                case AgentEvent.BeforeToolCall before -> before.callId();
                default -> null;
            };
            if (newCall != null && run.callStarts.size() >= 64
                    && !run.callStarts.containsKey(newCall)) {
                throw new IllegalStateException("Too many outstanding Copilot tool calls");
            }
            // A max-tokens finish with open text closes the message as progress. The flag is
            // cleared so that execute's final block does not emit a second message_done.
            if (event instanceof AgentEvent.Finished finished
                    && "max-tokens".equals(finished.reason()) && run.hasText[0]) {
                repository.append(run.id, "message_done", Map.of("presentation", "progress"));
                run.hasText[0] = false;
            }
            // Translates the event into stream events appended to the run. The run's hasText,
            // callArgs, callStarts and usage are shared across calls, so their state carries over
            // from event to event.
            CopilotStreamController.mapEvent((type, data) ->
                            repository.append(run.id, type, data), event, run.hasText,
                    run.callArgs, run.callStarts, run.usage, service, sqlFiles);
        }
    }

    /**
     * Returns null for events that leave the phase unchanged.
     */
    private static String phaseOf(AgentEvent event) {
        return switch (event) {
            case AgentEvent.BeforeLLMCall ignored -> "waiting_llm";
            case AgentEvent.ReasoningStart ignored -> "reasoning";
            case AgentEvent.ReasoningDelta ignored -> "reasoning";
            case AgentEvent.TextDelta ignored -> "generating";
            case AgentEvent.ToolInputProgress ignored -> "generating";
            case AgentEvent.CompactionStart ignored -> "compacting";
            case AgentEvent.CompactionProgress ignored -> "compacting";
            case AgentEvent.CompactionEnd ignored -> "running";
            case AgentEvent.ToolCallStarted ignored -> "tool_running";
            case AgentEvent.PermissionAsked ignored -> "awaiting_permission";
            case AgentEvent.ToolCallCompleted ignored -> "tool_completed";
            case AgentEvent.ToolCallFailed ignored -> "tool_completed";
            case AgentEvent.Retrying ignored -> "retrying";
            default -> null;
        };
    }

    /**
     * Callers hold gate. The injecting flag stops a nested call on the same thread, which the
     * reentrant gate would otherwise allow, from walking the same pending list twice.
     */
    private void inject(ActiveRun run) {
        if (run.injecting || !run.initialMessageBound || run.retiring
                || run.cancelRequested
                || !service.hasRun(run.request.conversationId(), run.id)) return;
        run.injecting = true;
        try {
            // Stops at the first input that cannot be delivered, so a later input never goes ahead
            // of an earlier one; the rest stay pending for the next attempt.
            for (CopilotRunRepository.Input input : repository.pending(run.id)) {
                if (input.initial() || input.injected()) continue;
                try {
                    // Attachments are read back from the stored request JSON, because the pending
                    // input record is used here only for its message and ids.
                    var request = new ObjectMapper()
                            .readValue(input.requestJson(),
                                    CopilotStreamController.ChatRequest.class);
                    if (!service.steer(run.request.draftId(), run.request.conversationId(),
                            input.message(), run.id, input.sdkMessageId(),
                            request.attachments())) {
                        // A false result from steer leaves this input and all later ones pending.
                        return;
                    }
                    repository.injected(input);
                } catch (Exception e) {
                    log.debug("Copilot input {} remains pending: {}",
                            input.clientMessageId(), e.toString());
                    return;
                }
            }
        } finally {
            run.injecting = false;
        }
    }

    /** Emit an authoritative configuration snapshot on the run event cursor. */
    public void publishConfig(String runId, Map<String, Object> payload) {
        // requireRun rejects unknown or malformed ids with 400 or 404 before anything is appended.
        synchronized (gate) {
            requireRun(runId);
            repository.append(runId, "config", payload);
        }
    }

    /**
     * Reads the persisted run, so it also works for runs that are no longer in active.
     */
    public RunStatus status(String runId) {
        synchronized (gate) {
            return snapshot(requireRun(runId));
        }
    }

    /**
     * Idempotent: it acts only on a non-terminal run tracked in active with no earlier cancel. In
     * that case it sets the flags, persists the cancelling phase, asks the service to cancel and
     * interrupts the worker. The snapshot is read again afterwards, so it shows the new phase.
     */
    public RunStatus cancel(String runId) {
        synchronized (gate) {
            CopilotRunRepository.Run persisted = requireRun(runId);
            ActiveRun run = active.get(runId);
            if (!persisted.terminal() && run != null && !run.cancelRequested) {
                run.cancelRequested = true;
                run.retiring = true;
                repository.phase(runId, "cancelling", "cancelling", Map.of());
                service.cancelRun(persisted.convId(), runId);
                if (run.thread != null) run.thread.interrupt();
            }
            return snapshot(requireRun(runId));
        }
    }

    /**
     * Refuses with RUN_RETIRING while the conversation's latest run still holds its resources.
     */
    public void resetConversation(String convId) {
        synchronized (gate) {
            CopilotRunRepository.Run run = repository.latestConversationRun(convId);
            if (run != null && !run.released()) throw retiring(run);
            service.resetConversation(convId);
        }
    }

    /** Idempotently request cancellation of a conversation without deleting it. */
    public void cancelConversation(String convId) {
        // Does nothing when the conversation has no run or its latest run is already released.
        synchronized (gate) {
            CopilotRunRepository.Run run = repository.latestConversationRun(convId);
            if (run != null && !run.released()) cancel(run.runId());
        }
    }

    /**
     * The count includes runs that were already cancelling, since cancel skips them without error.
     */
    public int cancelAll() {
        synchronized (gate) {
            List<String> ids = List.copyOf(active.keySet());
            ids.forEach(this::cancel);
            return ids.size();
        }
    }

    /**
     * The effective cursor is the larger of since and Last-Event-ID. For example, since=10 with
     * header 15 resumes from 15; a cursor beyond the run's current sequence is rejected. Events
     * are delivered later by tick, not here.
     */
    public SseEmitter subscribe(String runId, long since, String lastEventId) {
        synchronized (gate) {
            CopilotRunRepository.Run run = requireRun(runId);
            if (since < 0) throw error(400, "INVALID_CURSOR", "since cannot be negative");
            if (lastEventId != null) {
                try {
                    long last = Long.parseLong(lastEventId);
                    if (last < 0) throw new NumberFormatException();
                    since = Math.max(since, last);
                } catch (NumberFormatException e) {
                    throw error(400, "INVALID_CURSOR",
                            "Last-Event-ID must be a nonnegative sequence number");
                }
            }
            if (since < 0 || since > run.seq()) {
                throw error(400, "INVALID_CURSOR", "since must be between zero and the current run sequence");
            }
            // Rejects when 64 subscribers exist overall, or 4 already follow this run.
            if (subscribers.size() >= MAX_SUBSCRIBERS || subscribers.stream()
                    .filter(s -> s.runId.equals(runId)).count() >= MAX_SUBSCRIBERS_PER_RUN) {
                throw error(429, "SUBSCRIBER_LIMIT", "Too many event subscribers; reconnect later");
            }
            SseEmitter emitter = new SseEmitter(CONNECTION_MS);
            Subscriber sub = new Subscriber(runId, since, clock.getAsLong(), emitter);
            subscribers.add(sub);
            // Emitter completion, timeout and error all remove the subscriber without draining.
            emitter.onCompletion(() -> detach(sub, false));
            emitter.onTimeout(() -> detach(sub, false));
            emitter.onError(ignored -> detach(sub, false));
            // Padding is sent through the subscriber's writer before any events.
            CopilotStreamController.sendInitialPadding(sub.writer);
            return emitter;
        }
    }

    /**
     * Idempotent, because only the first call finds the subscriber in the list. Draining lets
     * queued writes finish before completing, while close ends the stream at once.
     */
    private void detach(Subscriber sub, boolean drain) {
        synchronized (gate) {
            if (!subscribers.remove(sub)) return;
            if (drain) sub.writer.completeAfterPendingWrites();
            else sub.writer.close();
        }
    }

    /**
     * Catches everything, because the scheduler would stop future runs of a periodic task after
     * one exception.
     */
    private void tickSafely() {
        try {
            tick();
        } catch (Throwable e) {
            log.warn("Copilot runtime maintenance failed", e);
        }
    }

    /** Test hook: wait briefly for all already-enqueued SSE writes to flush. */
    void flushSubscribersForTest() {
        // Flushing happens outside gate; waiting up to 2 seconds per writer while holding the lock
        // would stall tick and event handling.
        List<Subscriber> copy;
        synchronized (gate) {
            copy = List.copyOf(subscribers);
        }
        for (Subscriber sub : copy) {
            if (!sub.writer.flush(2_000)) {
                throw new IllegalStateException("SSE writer did not drain");
            }
        }
    }

    /**
     * For each subscriber: drop it if closed, drain it once older than CONNECTION_MS, otherwise
     * forward new events and then either finish the stream or send a heartbeat.
     */
    void tick() {
        synchronized (gate) {
            long now = clock.getAsLong();
            // Iterates over a copy, because detach removes entries from subscribers.
            for (Subscriber sub : List.copyOf(subscribers)) {
                if (sub.writer.isClosed()) {
                    detach(sub, false);
                    continue;
                }
                // Example: a subscriber started at 1,000 ms is drained at 61,000 ms, and the
                // client reconnects with Last-Event-ID to resume.
                if (now - sub.started >= CONNECTION_MS) {
                    detach(sub, true);
                    continue;
                }
                try {
                    // At most 128 events per subscriber per tick, which bounds time spent under
                    // gate; with the 200 ms delay this is at most about 640 events per second per
                    // subscriber.
                    for (CopilotRunRepository.Event event : repository.events(
                            sub.runId, sub.cursor, 128)) {
                        if (!sub.writer.send(SseEmitter.event()
                                .id(Long.toString(event.seq()))
                                .name(event.type())
                                .data(event.dataJson(), MediaType.APPLICATION_JSON))) {
                            detach(sub, false);
                            break;
                        }
                        // The cursor advances only after the writer accepts the event, and the SSE
                        // id equals the sequence, so a reconnect resumes at the last event
                        // accepted.
                        sub.cursor = event.seq();
                    }
                    // A run that can no longer be found throws here, and the catch below detaches
                    // the subscriber.
                    CopilotRunRepository.Run run = requireRun(sub.runId);
                    // The stream is finished only when the run is terminal, released, and the
                    // subscriber has caught up to its last sequence.
                    if (run.terminal() && run.released() && sub.cursor >= run.seq()) {
                        detach(sub, true);
                    } else if (now - sub.heartbeat >= HEARTBEAT_MS) {
                        sub.writer.sendComment("ka");
                        sub.heartbeat = now;
                    }
                } catch (RuntimeException e) {
                    detach(sub, false);
                }
            }
        }
    }

    /**
     * stopping is set first, so new submits are refused while live runs are marked cancelled,
     * cancelled in the service and interrupted. Subscribers are drained, and the worker pool is
     * shut down without waiting; active entries are removed by each worker's own final block.
     */
    @PreDestroy
    public void shutdown() {
        synchronized (gate) {
            stopping = true;
            repository.interruptUnreleased(false);
            for (ActiveRun run : active.values()) {
                run.retiring = true;
                run.cancelRequested = true;
                service.cancelRun(run.request.conversationId(), run.id);
                if (run.thread != null) run.thread.interrupt();
            }
            for (Subscriber sub : List.copyOf(subscribers)) detach(sub, true);
            scheduler.shutdownNow();
            workers.shutdown();
        }
    }

    /**
     * The id length is checked before the repository lookup; a null or over-128-character id gives
     * 400.
     */
    private CopilotRunRepository.Run requireRun(String id) {
        if (id == null || id.length() > 128) {
            throw error(400, "INVALID_RUN_ID", "Invalid runId");
        }
        CopilotRunRepository.Run run = repository.findRun(id);
        if (run == null) throw error(404, "RUN_NOT_FOUND", "Run not found");
        return run;
    }

    private static RunStatus snapshot(CopilotRunRepository.Run r) {
        return new RunStatus(r.convId(), r.runId(), r.status(), r.phase(), r.seq(), r.released());
    }

    /**
     * Maps null to an empty string, so switches and map values never see null.
     */
    private static String safe(String text) { return text == null ? "" : text; }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the UTF-8 text; checked exceptions are
     * wrapped as IllegalStateException.
     */
    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Arrays.asList keeps null entries, so a missing draft and a present one give different
     * binding strings.
     */
    private static String binding(CopilotStreamController.ChatRequest r) {
        return CopilotRunRepository.json(Arrays.asList(
                r.draftId(), r.connectionId(), r.projectName(), r.engine()));
    }

    /**
     * Checks run in a fixed order, and the first failure decides the error code; for example, a
     * blank message is reported before a bad clientMessageId.
     */
    private static void validate(CopilotStreamController.ChatRequest r) {
        if (r == null || r.message() == null || r.message().isBlank()) {
            throw error(400, "INVALID_INPUT", "message is required");
        }
        // 8 to 128 characters starting with a letter or digit: "a1234567" passes, "abc" and
        // "-1234567" fail.
        if (r.clientMessageId() == null
                || !r.clientMessageId().matches("[A-Za-z0-9][A-Za-z0-9_-]{7,127}")) {
            throw error(400, "INVALID_MESSAGE_ID",
                    "clientMessageId must be an 8–128 character UUID-like identifier");
        }
        // 1 to 256 characters, with the first one alphanumeric.
        if (r.conversationId() == null
                || !r.conversationId().matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,255}")) {
            throw error(400, "INVALID_CONVERSATION_ID",
                    "A preassigned conversationId is required");
        }
        // Sizes are counted in UTF-8 bytes, so 30,000 three-byte characters give 90,000 bytes,
        // which exceeds the 65,536-byte message limit.
        if (r.message().getBytes(StandardCharsets.UTF_8).length > MAX_TEXT
                || r.currentContent() != null
                && r.currentContent().getBytes(StandardCharsets.UTF_8).length > 256 * 1024) {
            throw error(413, "INPUT_TOO_LARGE", "message exceeds 64 KiB or currentContent exceeds 256 KiB");
        }
        // Images are accepted only for drafts prefixed cad:: or image-grade::, at most four per
        // request. Each needs a bounded id, a name without NUL, one of six image MIME types and a
        // size from 1 byte to 32 MiB.
        if (r.attachments() != null && !r.attachments().isEmpty()) {
            if (r.draftId() == null
                    || !r.draftId().startsWith("cad::") && !r.draftId().startsWith("image-grade::")
                    || r.attachments().size() > 4) {
                throw error(400, "INVALID_ATTACHMENTS",
                        "Only CAD and image-grading conversations accept up to four images");
            }
            for (var file : r.attachments()) {
                if (file == null || file.fileId() == null
                        || !file.fileId().matches("[A-Za-z0-9_-]{8,128}")
                        || file.fileName() == null || file.fileName().length() > 256
                        || file.fileName().indexOf('\0') >= 0
                        || file.fileType() == null
                        || !Set.of("image/png", "image/jpeg", "image/gif",
                        "image/webp", "image/bmp", "image/tiff").contains(file.fileType())
                        || file.fileSize() < 1 || file.fileSize() > 32L * 1024 * 1024) {
                    throw error(400, "INVALID_ATTACHMENTS",
                            "Invalid image metadata or 32 MiB image budget exceeded");
                }
            }
        }
        // A present draftId must contain non-whitespace text.
        if (r.draftId() != null && r.draftId().isBlank()) {
            throw error(400, "INVALID_CONTEXT", "draftId cannot be blank");
        }
        // Each optional context field is limited to 2,048 characters with no NUL; null fields are
        // allowed.
        for (String field : Arrays.asList(r.draftId(), r.connectionId(),
                r.projectName(), r.model(), r.targetCellId(), r.engine(), r.activeFile())) {
            if (field != null && (field.length() > 2048 || field.indexOf('\0') >= 0)) {
                throw error(400, "INVALID_CONTEXT",
                        "Context fields must be bounded and contain no NUL characters");
            }
        }
    }

    /**
     * In-memory state of a live run, changed under gate by the worker, onEvent, cancel and
     * shutdown.
     */
    private static final class ActiveRun {
        final String id;
        final CopilotStreamController.ChatRequest request;
        /**
         * A one-element array, so that mapEvent can flip the open-text flag for the run.
         */
        final boolean[] hasText = {false};
        final Map<String, String> callArgs = new HashMap<>();
        final Map<String, Long> callStarts = new HashMap<>();
        final CopilotStreamController.RunUsage usage =
                new CopilotStreamController.RunUsage();
        /**
         * Set while a worker thread executes the run, so that cancel and shutdown can interrupt
         * it.
         */
        Thread thread;
        /**
         * Once true, onEvent drops ordinary events and inject delivers nothing more.
         */
        boolean retiring;
        boolean cancelRequested;
        boolean initialMessageBound;
        /**
         * Guards inject against running twice at once for the same run.
         */
        boolean injecting;
        AgentEvent.Finished finished;

        ActiveRun(String id, CopilotStreamController.ChatRequest request) {
            this.id = id;
            this.request = request;
        }
    }

    /**
     * Non-static, so its writer callback can call detach on the enclosing service.
     */
    private final class Subscriber {
        final String runId;
        final SerializedSseWriter writer;
        final long started;
        /**
         * Sequence of the last event the writer accepted, starting at the validated subscribe
         * cursor.
         */
        long cursor;
        long heartbeat;

        Subscriber(String runId, long cursor, long started, SseEmitter emitter) {
            this.runId = runId;
            this.cursor = cursor;
            this.started = started;
            // Starting at the connection time means the first keepalive comes 15 seconds after
            // subscribing.
            this.heartbeat = started;
            // A writer error detaches the subscriber without draining.
            this.writer = new SerializedSseWriter(emitter,
                    (type, error) -> detach(this, false));
        }
    }
}

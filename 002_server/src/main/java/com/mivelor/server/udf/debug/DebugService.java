/*
 * Orchestrates one debug run of a UDF draft and streams its progress to a caller-supplied sink as
 * named events with JSON payloads. On the calling thread, start reserves a slot in
 * DebugProcessGuard and inserts a RUNNING history row. It then hands the rest to a daemon worker,
 * which samples table rows into the local warehouse, builds the draft and runs it in a child JVM
 * through JavaLocalRunnerDebugger. The worker registers a DebugSession so that cancel can kill the
 * child. Its finally block updates history, unregisters the session and frees the slot, in that
 * order.
 */
package com.mivelor.server.udf.debug;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.compile.CompileResult;
import com.mivelor.server.udf.compile.CompileService;
import com.mivelor.server.udf.service.UdfDraftService;
import com.mivelor.server.udf.storage.UdfDebugHistoryEntity;
import com.mivelor.server.udf.storage.UdfDebugHistoryRepository;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class DebugService {

    /**
     * One shared instance serializes every event payload.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final UdfDraftService draftService;
    private final LocalSamplingService sampler;
    private final CompileService compileService;
    private final JavaLocalRunnerDebugger runner;
    private final DebugProcessGuard guard;
    private final DebugSessionRegistry registry;
    private final UdfDebugHistoryRepository historyRepo;
    private final ProcessRssWatchdog watchdog;
    private final UdfFileSystemLayout layout;

    /**
     * Unbounded pool, but a worker is submitted only after the guard grants a slot and frees it in
     * finally, so at most three workers run at once. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "udf-debug-orch");
        t.setDaemon(true);
        return t;
    });

    public DebugService(UdfDraftService draftService, LocalSamplingService sampler,
                        CompileService compileService, JavaLocalRunnerDebugger runner,
                        DebugProcessGuard guard, DebugSessionRegistry registry,
                        UdfDebugHistoryRepository historyRepo, ProcessRssWatchdog watchdog,
                        UdfFileSystemLayout layout) {
        this.draftService = draftService;
        this.sampler = sampler;
        this.compileService = compileService;
        this.runner = runner;
        this.guard = guard;
        this.registry = registry;
        this.historyRepo = historyRepo;
        this.watchdog = watchdog;
        this.layout = layout;
    }

    /**
     * Returns once the worker is submitted, and every result reaches the caller through sink. If
     * no slot is granted within 30,000 ms, one error event (DEBUG_BUSY or INTERRUPTED) is sent and
     * no history row is written.
     */
    public void start(String sessionId, String draftId, Request req, Consumer<Event> sink) {
        // the runner's log file, known up front: the history row's log_path is NOT NULL
        String plannedLog = layout.debugLogsDir(draftService.getDraftDir(draftId)).resolve(sessionId + ".log").toString();
        try {
            guard.acquire(sessionId, 30_000);
        } catch (InterruptedException e) {
            sendError(sink, "INTERRUPTED", e.getMessage());
            return;
        } catch (DebugBusyException e) {
            sendError(sink, "DEBUG_BUSY", e.getMessage());
            return;
        }

        // t0 is the start for both the history row and the reported durationMs, so durations
        // include sampling and build time.
        long t0 = System.currentTimeMillis();
        try {
            historyRepo.insert(new UdfDebugHistoryEntity(sessionId, draftId, t0, 0L, -1,
                    req.table, req.rowLimit, "RUNNING", plannedLog));
        } catch (RuntimeException e) {
            // No worker will run to free the slot, so it is returned here before the exception
            // propagates.
            guard.release(sessionId);
            throw e;
        }

        pool.execute(() -> {
            // Defaults that finally records when the worker returns early or throws: FAILED, exit
            // code -1 and the log path planned up front.
            String status = "FAILED";
            int exitCode = -1;
            String logPath = plannedLog;
            // Set from the watchdog callback and read once the runner returns.
            AtomicBoolean rssOver = new AtomicBoolean(false);
            try {
                // 1. Load draft
                UdfDraftEntity draft = draftService.get(draftId);
                // A bare name is qualified with the draft's project: "sales" in project "demo"
                // becomes "demo.sales". A name that already has a dot is kept, because the sampler
                // and the runner both split on the first dot.
                String fullTable = req.table.contains(".") ? req.table : draft.projectName() + "." + req.table;
                // A null list means every column, read from the table schema. A non-null list,
                // even an empty one, is used as given.
                List<String> columns = req.columns != null ? req.columns : sampler.columnNames(draft.connectionId(), fullTable);

                // 2. Sample
                send(sink, "phase", Map.of("phase", "SAMPLING"));
                LocalSamplingService.SampleResult sr = sampler.sample(
                        draft.connectionId(), fullTable, req.partition, columns, req.rowLimit);
                send(sink, "phase", Map.of("phase", "SAMPLED", "rows", sr.rowCount()));

                // 3. Build
                send(sink, "phase", Map.of("phase", "BUILDING"));
                CompileResult cr = compileService.ensureBuild(draftId);
                // Only OK and CACHED let the run go on. Any other compile status ends it with a
                // BUILD_FAILED result event.
                if (!cr.status().equals("OK") && !cr.status().equals("CACHED")) {
                    send(sink, "result", Map.of("status", "BUILD_FAILED", "compileStatus", cr.status()));
                    status = "FAILED";
                    // early return; finally block handles history
                    return;
                }

                // 4. Run
                send(sink, "phase", Map.of("phase", "RUNNING"));
                Path draftRoot = draftService.getDraftDir(draftId);
                // Filled by the runner's stdout pump thread and read here after run returns, hence
                // the synchronized list.
                List<String> outputs = Collections.synchronizedList(new ArrayList<>());
                JavaLocalRunnerDebugger.Spec spec = new JavaLocalRunnerDebugger.Spec(
                        draftRoot, draft.mainClass(), fullTable, columns, req.partition,
                        req.rowLimit, 60, sessionId);
                // The session starts with no process and no emitter. The process is attached when
                // the runner reports that it started.
                DebugSession session = new DebugSession(sessionId, draftId, null);
                spec.onProcessStart(p -> {
                    session.process = p;
                    // 512L * 1024 * 1024 = 536,870,912 bytes, the same 512 MiB as the child JVM's
                    // -Xmx.
                    watchdog.attach(p.pid(), 512L * 1024 * 1024, 1.5, () -> rssOver.set(true));
                });
                // Registered before the runner starts so cancel can find the session. Until the
                // start callback fires, cancel finds no process to kill.
                registry.put(session);

                JavaLocalRunnerDebugger.Result rr = runner.run(spec,
                        line -> {
                            outputs.add(line);
                            sendQuiet(sink, "stdout", Map.of("line", line));
                        },
                        line -> {
                            sendQuiet(sink, "stderr", Map.of("line", line));
                        }
                );

                logPath = rr.logPath();
                exitCode = rr.exitCode();
                // Precedence of the final status: KILLED by cancel, then HOST_LIMIT from the
                // watchdog, then OOM, TIMEOUT, SUCCESS for exit 0, and FAILED for any other exit
                // code.
                if ("KILLED".equals(session.status)) {
                    // cancelled: the forced kill's exit code 137 is no OOM
                    status = "KILLED";
                } else if (rssOver.get()) {
                    status = "HOST_LIMIT";
                } else {
                    if (rr.oom()) {
                        status = "OOM";
                    } else if (rr.timedOut()) {
                        status = "TIMEOUT";
                    } else if (exitCode == 0) {
                        status = "SUCCESS";
                    } else {
                        status = "FAILED";
                    }
                }

                // outputRows holds every stdout line captured during the run, and rowCount is the
                // size of that list.
                send(sink, "result", Map.of(
                        "exitCode", exitCode,
                        "durationMs", System.currentTimeMillis() - t0,
                        "outputRows", outputs,
                        "rowCount", outputs.size(),
                        "status", status));

            } catch (DebugBusyException e) {
                // Known failures get their own error codes and anything else is reported as
                // INTERNAL. For exceptions thrown before the result is classified, status stays
                // FAILED.
                sendError(sink, "DEBUG_BUSY", e.getMessage());
            } catch (SamplingFailedException e) {
                sendError(sink, "SAMPLING_FAILED", e.getMessage());
            } catch (OdpsConnectionMissingException e) {
                sendError(sink, "NO_ODPS_CONNECTION", e.getMessage());
            } catch (Exception e) {
                sendError(sink, "INTERNAL", e.getMessage());
            } finally {
                long dur = System.currentTimeMillis() - t0;
                // Runs on every exit path, including the build-failure return. History is closed
                // before the slot and session id are freed, so the same session id cannot start
                // again until its row is updated.
                historyRepo.updateOnFinish(sessionId, dur, exitCode, status, logPath);
                registry.remove(sessionId);
                guard.release(sessionId);
            }
        });
    }

    /**
     * 取消调试会话。
     *
     * @param sessionId 要取消的 session id
     * @return true 会话存在（进程在跑则 destroyForcibly），false 无此会话
     */
    public boolean cancel(String sessionId) {
        return registry.cancel(sessionId);
    }

    /**
     * Serialization and sink failures are swallowed, so a disconnected client never aborts the
     * run.
     */
    private void send(Consumer<Event> sink, String name, Object data) {
        try { sink.accept(new Event(name, MAPPER.writeValueAsString(data))); } catch (Exception ignored) {}
    }

    /**
     * Carries the stdout and stderr line streams and behaves exactly like send.
     */
    private void sendQuiet(Consumer<Event> sink, String name, Object data) {
        try { sink.accept(new Event(name, MAPPER.writeValueAsString(data))); } catch (Exception ignored) {}
    }

    private void sendError(Consumer<Event> sink, String code, String msg) {
        try {
            // Map.of rejects null values, and exception messages may be null
            sink.accept(new Event("error", MAPPER.writeValueAsString(
                    Map.of("code", code, "message", msg == null ? "" : msg))));
        } catch (Exception ignored) {}
    }

    /**
     * table may be bare or project-qualified. A null columns means all columns, and a null or
     * empty partition samples without one. rowLimit caps both the sampled rows and the runner's
     * record limit.
     */
    public record Request(String table, List<String> columns, String partition, int rowLimit) {}
    /**
     * event is the event name and dataJson is its already serialized payload.
     */
    public record Event(String event, String dataJson) {}
}

/*
 * Runs notebook code for MaxFrame drafts on long-lived Python driver processes and streams each
 * run's events to a caller's sink. A run takes the draft's run guard, resolves the code, reuses or
 * starts the kernel for its key and arms an optional timeout. The kernel writes one JSON request
 * to the driver and reads JSON event lines until a done event or end of stream. Kernels sit in a
 * map keyed by draft id, or draft id plus mode for isolated runs, and a run-id map lets cancel
 * reach a running cell. The outcome becomes error and result events and a history row.
 */
package com.mivelor.server.maxframe.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.maxframe.api.dto.MaxFrameRunStepRequest;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;
import com.mivelor.server.maxframe.storage.MaxFrameFileSystemLayout;
import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryEntity;
import com.mivelor.server.secrets.SecretService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.runtime.PythonLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import jakarta.annotation.PreDestroy;

/**
 * One long-lived Python process per draft, so a cell sees the variables of the cells run before it.
 * Cells stream the events session, stdout, stderr, metadata, error and result to the sink; each
 * run is recorded in the run history with its stdout and stderr log files.
 */
@Service
public class MaxFrameNotebookKernelService {

    private static final ObjectMapper M = new ObjectMapper();
    /**
     * Caps the recent-line buffers for both stderr and stdout at 40 lines each; older lines
     * survive only in the log files.
     */
    private static final int STDERR_TAIL_LINES = 40;

    private final MaxFrameDraftService drafts;
    private final MaxFrameNotebookSourceParser parser;
    private final MaxFrameFileSystemLayout layout;
    private final MaxFrameDraftRunGuard guard;
    private final MaxFrameRunHistoryStorageService historyStorage;
    private final ConnectionService connections;
    private final SecretService secrets;
    private final PythonLocator pythonLocator;
    private final Environment environment;
    /** Where the kernel finds the maxframe package when it is not installed (the stand-in in stubs/). */
    @Value("${maxframe.python.path:}")
    private String pythonPath;

    /**
     * One kernel per key: the draft id for notebook cells, draft id + '#' + mode for isolated
     * runs, so the two never share Python state.
     */
    private final Map<String, Kernel> kernels = new ConcurrentHashMap<>();
    /**
     * Holds a kernel only while one of its cells is executing, so cancel finds nothing before the
     * cell starts or after it ends.
     */
    private final Map<String, Kernel> runningByRunId = new ConcurrentHashMap<>();
    /**
     * A single daemon thread runs every timeout callback and does not keep the JVM alive.
     */
    private final ScheduledExecutorService timeouts = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "maxframe-kernel-timeout");
        t.setDaemon(true);
        return t;
    });

    public MaxFrameNotebookKernelService(MaxFrameDraftService drafts, MaxFrameNotebookSourceParser parser,
                                         MaxFrameFileSystemLayout layout, MaxFrameDraftRunGuard guard,
                                         MaxFrameRunHistoryStorageService historyStorage,
                                         ConnectionService connections, SecretService secrets,
                                         PythonLocator pythonLocator, Environment environment) {
        this.drafts = drafts;
        this.parser = parser;
        this.layout = layout;
        this.guard = guard;
        this.historyStorage = historyStorage;
        this.connections = connections;
        this.secrets = secrets;
        this.pythonLocator = pythonLocator;
        this.environment = environment;
    }

    /** Runs one cell: the request's expression, or else the source of the cell named by nodeId. */
    public void runCell(String draftId, MaxFrameRunStepRequest req, BiConsumer<String, String> sink) {
        run(draftId, draftId, "NOTEBOOK_CELL", req, sink);
    }

    /** Runs code on a kernel of its own that is stopped afterwards, leaving the notebook's state alone. */
    void runIsolated(String draftId, String mode, MaxFrameRunStepRequest req, BiConsumer<String, String> sink) {
        // The distinct key gives a separate kernel, but the guard is still taken on draftId, so an
        // isolated run and a notebook cell of one draft cannot run together; the finally stops
        // this kernel whether the run succeeded or failed.
        String key = draftId + "#" + mode;
        try {
            run(draftId, key, mode, req, sink);
        } finally {
            stopForDraft(key);
        }
    }

    private void run(String draftId, String kernelKey, String mode, MaxFrameRunStepRequest req,
                     BiConsumer<String, String> sink) {
        // The run id is sent as the first event, even when the draft turns out busy, so the client
        // can address this run.
        String runId = UUID.randomUUID().toString();
        send(sink, "session", Map.of("runId", runId));
        // A busy draft ends here with error and result events and no history row; nothing is
        // released because the guard was not acquired.
        if (!guard.tryAcquire(draftId, runId)) {
            send(sink, "error", Map.of("code", "DRAFT_BUSY", "message", "another run holds this draft"));
            send(sink, "result", Map.of("status", "CELL_FAILED", "durationMs", 0));
            return;
        }
        long t0 = Instant.now().toEpochMilli();
        try {
            MaxFrameDraftEntity draft = drafts.get(draftId);
            // A non-null expression wins over nodeId; otherwise the cell is looked up in the
            // draft's current source, and an unknown id fails the run as CELL_FAILED.
            String code = req.expression() != null ? req.expression() : cellSource(draft, req.nodeId());
            Path logs = layout.runLogsDir(drafts.getDraftDir(draftId));
            Files.createDirectories(logs);
            Path stdoutLog = logs.resolve(runId + ".stdout.log");
            Path stderrLog = logs.resolve(runId + ".stderr.log");
            // compute reuses a live kernel or replaces a missing or exited one in one atomic step
            // per key, so two callers cannot start two kernels for the same key.
            Kernel kernel = kernels.compute(kernelKey, (id, k) -> k != null && k.process.isAlive() ? k : start(draft));
            runningByRunId.put(runId, kernel);
            Outcome outcome;
            // A null or non-positive timeout means no timer; otherwise on expiry the kernel is
            // marked timedOut and sent SIGINT, which turns the driver's cancelled status into
            // TIMEOUT.
            ScheduledFuture<?> timer = req.timeoutSeconds() == null || req.timeoutSeconds() <= 0 ? null
                    : timeouts.schedule(() -> { kernel.timedOut = true; kernel.interrupt(); },
                            req.timeoutSeconds(), TimeUnit.SECONDS);
            try (Writer out = Files.newBufferedWriter(stdoutLog); Writer err = Files.newBufferedWriter(stderrLog)) {
                outcome = kernel.execute(code, req.label(), sink, out, err);
            } catch (Exception e) {
                kernels.remove(kernelKey, kernel);
                kernel.process.destroyForcibly();
                throw e;
            } finally {
                // Cancelling the timer and dropping the run id happen on every path, so cancel
                // stops finding this run once the cell ends.
                if (timer != null) timer.cancel(false);
                runningByRunId.remove(runId);
            }
            String status = outcome.status;
            // A driver that exited during the cell is dropped now rather than left in the map
            // until the next run replaces it.
            if (!kernel.process.isAlive()) kernels.remove(kernelKey, kernel);
            long duration = Instant.now().toEpochMilli() - t0;
            String errorJson = null;
            // Every status other than CELL_OK, including CANCELLED and TIMEOUT, emits an error
            // event coded with that status and the last stderr lines, and the same JSON goes into
            // history.
            if (!"CELL_OK".equals(status)) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", status);
                error.put("message", outcome.error != null ? outcome.error : status);
                error.put("stderrTail", String.join("\n", outcome.stderrTail));
                send(sink, "error", error);
                errorJson = M.writeValueAsString(error);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", status);
            result.put("durationMs", duration);
            result.put("stdoutLogPath", stdoutLog.toString());
            result.put("stderrLogPath", stderrLog.toString());
            send(sink, "result", result);
            // History keeps the kernel's session id, the stdout tail as a JSON array and the paths
            // of the full log files.
            historyStorage.record(new MaxFrameRunHistoryEntity(runId, draftId, kernel.sessionId, mode, t0,
                    duration, status, outcome.logviewUrl, outcome.metadataJson, null,
                    M.writeValueAsString(outcome.stdoutTail), outcome.outputTablesJson, stdoutLog.toString(),
                    stderrLog.toString(), errorJson, req.nodeId(), req.label(), req.line()));
        } catch (Exception e) {
            // Failures outside the cell itself, such as a missing draft, an unknown cell, or a log
            // directory or kernel start error, end as CELL_FAILED with the exception message;
            // String.valueOf turns a null message into the text null.
            send(sink, "error", Map.of("code", "CELL_FAILED", "message", String.valueOf(e.getMessage())));
            send(sink, "result", Map.of("status", "CELL_FAILED", "durationMs", Instant.now().toEpochMilli() - t0));
        } finally {
            // Released on every path once acquired, failures included.
            guard.release(draftId, runId);
        }
    }

    /** Stops the draft's kernel; the next cell starts a fresh one. */
    public void restart(String draftId) {
        stopForDraft(draftId);
    }

    /**
     * Returns false when no cell of that run is executing; true only means SIGINT was sent, and
     * the cell then ends as CANCELLED unless a timeout fired first.
     */
    public boolean cancel(String runId) {
        Kernel kernel = runningByRunId.get(runId);
        if (kernel == null) return false;
        kernel.interrupt();
        return true;
    }

    /**
     * Removes before killing, so the next run for this key starts a fresh kernel; a key without a
     * kernel is a no-op, and isolated keys use this too.
     */
    public void stopForDraft(String draftId) {
        Kernel kernel = kernels.remove(draftId);
        if (kernel != null) kernel.process.destroyForcibly();
    }

    @PreDestroy
    void shutdown() {
        // Kills every kernel still in the map and drops pending timeouts when the context closes.
        kernels.values().forEach(k -> k.process.destroyForcibly());
        timeouts.shutdownNow();
    }

    /**
     * Matches the cell id ignoring case; a null id is compared as the text null.
     */
    private String cellSource(MaxFrameDraftEntity draft, String cellId) {
        return parser.runnablePythonCells(drafts.readSource(draft)).stream()
                .filter(c -> c.id().equalsIgnoreCase(String.valueOf(cellId)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no runnable cell '" + cellId + "'"))
                .source();
    }

    private Kernel start(MaxFrameDraftEntity draft) {
        try {
            Path root = drafts.getDraftDir(draft.id());
            // The driver script is copied into the run-logs directory, which run has already
            // created, on every start, replacing any earlier copy; the process then runs with the
            // draft directory as its working directory.
            Path driver = layout.runLogsDir(root).resolve("notebook_kernel.py");
            try (InputStream in = getClass().getResourceAsStream("/maxframe/notebook_kernel.py")) {
                Files.copy(in, driver, StandardCopyOption.REPLACE_EXISTING);
            }
            // Uses the located interpreter or falls back to python3 on the PATH; -u keeps the
            // driver's stdout unbuffered so events arrive line by line.
            String python = pythonLocator.locate().map(Path::toString).orElse("python3");
            ProcessBuilder pb = new ProcessBuilder(python, "-u", driver.toString()).directory(root.toFile());
            // Cells write through the driver's stdout; its stderr holds only the driver's own failures.
            pb.redirectError(layout.runLogsDir(root).resolve("kernel.stderr.log").toFile());
            // The environment is filled before start so the driver and every cell inherit it.
            environmentFor(draft, pb.environment());
            return new Kernel(pb.start());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to start the notebook kernel: " + e.getMessage(), e);
        }
    }

    /** ODPS credentials of the draft's connection, its settings, env vars and granted secrets. */
    void environmentFor(MaxFrameDraftEntity draft, Map<String, String> env) throws IOException {
        // Later puts win: envVarsJson entries can replace the ODPS and MAXFRAME values above,
        // granted secrets can replace both, and the entries set after the secrets keep their
        // values; only an Aliyun account contributes access id and key.
        Odps odps = connections.getClient(draft.connectionId());
        if (odps.getAccount() instanceof AliyunAccount account) {
            env.put("ODPS_ACCESS_ID", account.getAccessId());
            env.put("ODPS_ACCESS_KEY", account.getAccessKey());
        }
        env.put("ODPS_ENDPOINT", odps.getEndpoint());
        env.put("ODPS_PROJECT", draft.projectName());
        if (draft.schemaName() != null) env.put("ODPS_SCHEMA", draft.schemaName());
        putIfPresent(env, "MAXFRAME_QUOTA_NAME", draft.quotaName());
        putIfPresent(env, "MAXFRAME_IMAGE", draft.image());
        putIfPresent(env, "MAXFRAME_SQL_SETTINGS", draft.sqlSettingsJson());
        putIfPresent(env, "MAXFRAME_SESSION_SETTINGS", draft.sessionSettingsJson());
        putIfPresent(env, "MAXFRAME_ENGINE_ORDER", draft.engineOrderJson());
        if (draft.envVarsJson() != null && !draft.envVarsJson().isBlank()) {
            // Each top-level property becomes one variable with its value as text; a nested object
            // or array gives an empty string through asText.
            M.readTree(draft.envVarsJson()).properties()
                    .forEach(e -> env.put(e.getKey(), e.getValue().asText()));
        }
        env.putAll(secrets.envFor(draft.id()));
        env.put("MAXQUERY_SECRETS_TOKEN", secrets.mintToken(draft.id()));
        // The port comes from local.server.port, or 8080 when that property is absent.
        env.put("MAXQUERY_SECRETS_URL", "http://127.0.0.1:"
                + environment.getProperty("local.server.port", "8080") + "/api/v1/secrets/userdata");
        // the URL is behind the session-token filter: the cell sends this as X-Session-Token (or ?st=)
        putIfPresent(env, "MAXQUERY_SESSION_TOKEN", environment.getProperty("maxquery.session-token"));
        env.put("PYTHONUNBUFFERED", "1");
        // Left unset when the property is blank, which is its default.
        if (!pythonPath.isBlank()) env.put("PYTHONPATH", pythonPath);
    }

    private static void putIfPresent(Map<String, String> env, String key, String value) {
        // Null and blank values are skipped, so an unset draft option never reaches the driver as
        // an empty variable.
        if (value != null && !value.isBlank()) env.put(key, value);
    }

    /**
     * Serialization and sink failures are swallowed, so a client that went away does not abort the
     * run or its history record.
     */
    private static void send(BiConsumer<String, String> sink, String event, Object data) {
        try {
            sink.accept(event, M.writeValueAsString(data));
        } catch (Exception ignored) {
        }
    }

    /** metadataJson is the run's last metadata event (instance id, logview, output tables), kept as its DAG record. */
    private record Outcome(String status, String error, List<String> stderrTail, String outputTablesJson,
                           String metadataJson, String logviewUrl, List<String> stdoutTail) {}

    /** One Python driver process; cells run on it one at a time. */
    private static final class Kernel {
        final Process process;
        /**
         * Fresh for each process, so history rows share a session id exactly when they ran on the
         * same kernel.
         */
        final String sessionId = UUID.randomUUID().toString();
        /**
         * The driver reads requests from stdin and writes events to stdout; both are wrapped once
         * per process as UTF-8.
         */
        final BufferedWriter stdin;
        final BufferedReader events;
        /**
         * Written by the timer thread and read while decoding the done event; volatile makes the
         * write visible across threads.
         */
        volatile boolean timedOut;

        Kernel(Process process) {
            this.process = process;
            this.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
            this.events = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Sends SIGINT, which the driver turns into a cancelled cell. */
        void interrupt() {
            // Runs the system kill command on the process id; if that cannot run, the kernel is
            // killed outright instead.
            try {
                new ProcessBuilder("kill", "-INT", Long.toString(process.pid())).start().waitFor();
            } catch (Exception e) {
                process.destroyForcibly();
            }
        }

        /**
         * synchronized keeps one cell per kernel at a time: a second caller blocks until the first
         * reaches its done event or end of stream.
         */
        synchronized Outcome execute(String code, String label, BiConsumer<String, String> sink,
                                     Writer stdoutLog, Writer stderrLog) throws IOException {
            // Cleared at the start of each cell so an earlier timeout does not mark this one.
            timedOut = false;
            // The request is one JSON line with the code and a name, <cell> when no label is
            // given; the flush is needed or the driver would wait on buffered input.
            stdin.write(M.writeValueAsString(Map.of("code", code, "name", label == null ? "<cell>" : label)));
            stdin.newLine();
            stdin.flush();
            Deque<String> stderrTail = new ArrayDeque<>(), stdoutTail = new ArrayDeque<>();
            String outputTables = null, metadata = null, logviewUrl = null;
            String line;
            // Each line must be a JSON object with an event field; that field is stripped before
            // the rest is forwarded under its name.
            while ((line = events.readLine()) != null) {
                JsonNode ev = M.readTree(line);
                String name = ev.path("event").asText();
                ((com.fasterxml.jackson.databind.node.ObjectNode) ev).remove("event");
                switch (name) {
                    // done is the only event that ends the loop, and it is not forwarded; the
                    // caller emits its own error and result events instead.
                    case "done" -> {
                        String status = switch (ev.path("status").asText()) {
                            case "ok" -> "CELL_OK";
                            case "cancelled" -> timedOut ? "TIMEOUT" : "CANCELLED";
                            default -> "CELL_FAILED";
                        };
                        // Only an explicit JSON null gives a null error; a missing field gives an
                        // empty string.
                        return new Outcome(status, ev.path("error").isNull() ? null : ev.path("error").asText(),
                                List.copyOf(stderrTail), outputTables, metadata, logviewUrl, List.copyOf(stdoutTail));
                    }
                    case "stdout" -> {
                        stdoutLog.write(ev.path("line").asText() + "\n");
                        stdoutTail.addLast(ev.path("line").asText());
                        // Fixed-size tail: the oldest line is dropped once the deque holds more
                        // than 40, while the log writer keeps every line.
                        if (stdoutTail.size() > STDERR_TAIL_LINES) stdoutTail.removeFirst();
                    }
                    case "stderr" -> {
                        stderrLog.write(ev.path("line").asText() + "\n");
                        stderrTail.addLast(ev.path("line").asText());
                        if (stderrTail.size() > STDERR_TAIL_LINES) stderrTail.removeFirst();
                    }
                    case "metadata" -> {
                        // Each metadata event replaces the previous one, so the outcome keeps the
                        // last metadata, and outputTables and logviewUrl keep their last values
                        // present.
                        if (ev.has("outputTables")) outputTables = ev.get("outputTables").toString();
                        if (ev.path("logviewUrl").isTextual()) logviewUrl = ev.path("logviewUrl").asText();
                        metadata = ev.toString();
                    }
                    default -> {}
                }
                // Events of any other name are still forwarded, unchanged apart from the removed
                // event field.
                sink.accept(name, ev.toString());
            }
            // End of stream means the driver exited; it is reported as TIMEOUT if the timer had
            // fired, otherwise as KERNEL_DIED.
            return new Outcome(timedOut ? "TIMEOUT" : "KERNEL_DIED", "the notebook kernel exited",
                    List.copyOf(stderrTail), outputTables, metadata, logviewUrl, List.copyOf(stdoutTail));
        }
    }
}

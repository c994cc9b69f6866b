/*
 * Exposes a "runDebug" agent tool that runs the bound UDF draft against sample rows of a table and
 * returns what the run produced. execute checks for a bound draft and a passing latest build,
 * reads table, columns and rowLimit, asks the user for permission, then starts a daemon worker
 * that hands the request to the Python or Java debug service, chosen by draft language. Each event
 * from the service goes to handleSseEvent, which fills shared atomics, a synchronized row list and
 * a stderr buffer, and releases a one-shot latch. The calling thread waits on that latch for up to
 * TIMEOUT_SECONDS and builds the result from the shared state.
 */
package com.mivelor.server.copilot.tool;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.udf.debug.DebugService;
import com.mivelor.server.udf.debug.python.PythonDebugService;
import com.mivelor.server.udf.storage.UdfCompileHistoryEntity;
import com.mivelor.server.udf.storage.UdfCompileHistoryRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Component;

@Component
public class RunDebugTool implements ToolDef {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long TIMEOUT_SECONDS = 60;

    private final DebugService javaSvc;
    private final PythonDebugService pythonSvc;
    private final UdfCompileHistoryRepository compileRepo;

    public RunDebugTool(DebugService javaSvc, PythonDebugService pythonSvc,
                        UdfCompileHistoryRepository compileRepo) {
        this.javaSvc = javaSvc;
        this.pythonSvc = pythonSvc;
        this.compileRepo = compileRepo;
    }

    @Override public String getId() { return "runDebug"; }
    @Override public String getDescription() {
        return "Run the UDF against a table with sample data for local debugging. Requires a successful build first.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        ObjectNode schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        ObjectNode props = schema.putObject("properties");
        props.putObject("table").put("type", "string").put("description", "Input table name");
        ObjectNode cols = props.putObject("columns");
        cols.put("type", "array"); cols.putObject("items").put("type", "string");
        cols.put("description", "Input columns (optional, default all)");
        props.putObject("rowLimit").put("type", "integer").put("description", "Max input rows (1-50, default 10)");
        schema.putArray("required").add("table");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        CopilotToolExtra extra = CopilotToolExtra.from(context);
        if (extra.draftId() == null || extra.draftId().isBlank() || extra.draft() == null) {
            return ToolResult.error("DRAFT_REQUIRED: no bound current draft");
        }
        Optional<UdfCompileHistoryEntity> lastCompile = compileRepo.findLatestByDraftId(extra.draftId());
        // Only OK or CACHED as the latest compile status passes; any other status, or no compile
        // history at all, gives BUILD_REQUIRED.
        if (lastCompile.isEmpty() || (!"OK".equals(lastCompile.get().status())
                && !"CACHED".equals(lastCompile.get().status()))) {
            return ToolResult.error("BUILD_REQUIRED: run build first and ensure it passes");
        }

        String table = ToolDef.extractString(args, "table", "table");
        if (table == null || table.isBlank()) {
            return ToolResult.error("Parameter 'table' is required");
        }

        List<String> columns = null;
        // Columns stay null when absent or not an array, which the schema describes as "default
        // all". Each element goes through asText, so a number such as 3 becomes "3".
        if (args.has("columns") && args.get("columns").isArray()) {
            columns = StreamSupport.stream(args.get("columns").spliterator(), false)
                    .map(JsonNode::asText).collect(Collectors.toList());
        }
        // A missing rowLimit falls back to 10 and is then clamped to 1..50, e.g. 0 becomes 1, 200
        // becomes 50 and 25 stays 25.
        int rowLimit = args.has("rowLimit") ? args.get("rowLimit").asInt(10) : 10;
        rowLimit = Math.max(1, Math.min(50, rowLimit));

        // The random session id also names the worker thread.
        String sessionId = "ai-" + UUID.randomUUID();
        // Released by the first terminal event (done or error) or by a failure to start.
        CountDownLatch latch = new CountDownLatch(1);
        // These holders are written on the event callback's thread and read here after the latch
        // await, which orders those writes before the reads.
        AtomicBoolean success = new AtomicBoolean(false);
        AtomicInteger rowCount = new AtomicInteger(0);
        AtomicReference<String> errorMsg = new AtomicReference<>();
        List<String> outputRows = Collections.synchronizedList(new ArrayList<>());
        StringBuilder stderrAcc = new StringBuilder();
        long startMs = System.currentTimeMillis();

        DebugService.Request request = new DebugService.Request(table, columns, null, rowLimit);

        // The worker is built before the permission prompt but only started after approval, so a
        // denial or an interrupt never starts a debug run.
        Thread worker = new Thread(() -> {
            try {
                // The language is compared to PYTHON ignoring case; any other value, null
                // included, goes to the Java service.
                if ("PYTHON".equalsIgnoreCase(extra.draft().language())) {
                    pythonSvc.start(sessionId, extra.draftId(), request,
                            event -> handleSseEvent(event.event(), event.dataJson(),
                                    success, errorMsg, rowCount, outputRows, stderrAcc, latch));
                } else {
                    javaSvc.start(sessionId, extra.draftId(), request,
                            event -> handleSseEvent(event.event(), event.dataJson(),
                                    success, errorMsg, rowCount, outputRows, stderrAcc, latch));
                }
            } catch (Exception e) {
                // A failure to start releases the latch at once, so the caller reports
                // DEBUG_FAILED with this message instead of waiting for the timeout.
                errorMsg.set(e.getMessage());
                latch.countDown();
            }
        }, "copilot-debug-" + sessionId);
        worker.setDaemon(true);

        // A context with no permission asker is treated the same as a denial.
        if (context.permissionAsker() == null || !context.permissionAsker().ask(
                "runDebug", extra.draftId(), "Debug current draft against " + table)) {
            return ToolResult.error("Permission denied for runDebug: " + extra.draftId());
        }
        if (Thread.currentThread().isInterrupted()) {
            return ToolResult.error("DEBUG_INTERRUPTED");
        }
        worker.start();

        try {
            if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return ToolResult.error("DEBUG_TIMEOUT: exceeded " + TIMEOUT_SECONDS + "s");
            }
            // startMs was taken before the permission prompt, so the duration includes time spent
            // waiting for the user.
            long durationMs = System.currentTimeMillis() - startMs;
            // success is set only by a done or result event; an error event or a failed start
            // leaves it false and the stored message is returned.
            if (success.get()) {
                return ToolResult.success("runDebug", MAPPER.writeValueAsString(Map.of(
                        "status", "OK",
                        "rowCount", rowCount.get(),
                        "outputRows", outputRows,
                        "stderr", stderrAcc.toString(),
                        "durationMs", durationMs)));
            } else {
                return ToolResult.error("DEBUG_FAILED: " + errorMsg.get());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by await so callers further up can still see it.
            Thread.currentThread().interrupt();
            return ToolResult.error("DEBUG_INTERRUPTED");
        } catch (Exception e) {
            return ToolResult.error("INTERNAL: " + e.getMessage());
        }
    }

    /**
     * Maps service event names onto the shared state; a null type and any unlisted type are
     * ignored.
     */
    private void handleSseEvent(String type, String dataJson, AtomicBoolean success,
                                AtomicReference<String> errorMsg, AtomicInteger rowCount,
                                List<String> outputRows, StringBuilder stderrAcc,
                                CountDownLatch latch) {
        if (type == null) return;
        switch (type) {
            case "debug-row" -> {
                rowCount.incrementAndGet();
                if (dataJson != null) outputRows.add(dataJson);
            }
            case "debug-row-error", "debug-stderr", "stderr" -> {
                if (dataJson != null) stderrAcc.append(dataJson).append('\n');
            }
            // Rows from the final payload's outputRows array are appended after rows from earlier
            // debug-row events, but rowCount counts only debug-row events. Unparseable payload
            // JSON is skipped and the run still counts as a success.
            case "debug-done", "result" -> {
                if (dataJson != null) {
                    try {
                        JsonNode node = MAPPER.readTree(dataJson);
                        if (node.has("outputRows") && node.get("outputRows").isArray()) {
                            for (JsonNode row : node.get("outputRows")) outputRows.add(row.asText());
                        }
                    } catch (Exception ignore) {}
                }
                success.set(true);
                latch.countDown();
            }
            case "debug-error", "error" -> {
                errorMsg.set(dataJson != null ? dataJson : "Unknown error");
                latch.countDown();
            }
            // A JSON payload with a "line" field adds that text, JSON without it adds nothing, and
            // a payload that does not parse is added raw.
            case "stdout" -> {
                if (dataJson != null) {
                    try {
                        JsonNode node = MAPPER.readTree(dataJson);
                        if (node.has("line")) outputRows.add(node.get("line").asText());
                    } catch (Exception ignore) { outputRows.add(dataJson); }
                }
            }
            default -> {}
        }
    }
}

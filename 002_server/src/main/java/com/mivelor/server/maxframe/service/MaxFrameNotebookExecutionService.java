/*
 * Runs a draft notebook's runnable Python cells in order after one kernel restart, stopping at the
 * first cell that fails or is cancelled. For each cell a CellEventCollector receives the kernel's
 * event callbacks, parses their JSON payloads and builds a CellRunResult with bounded output
 * tails, a status, an error and runtime metadata. run wraps those results in a NotebookRunResult
 * whose status is RUN_OK or RUN_FAILED, with metadata merged across cells. Thread interruption is
 * checked before and after each cell and turned into a CANCELLED error, and exceptions become a
 * failed result rather than propagating.
 */
package com.mivelor.server.maxframe.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.maxframe.api.dto.MaxFrameRunStepRequest;
import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser.Cell;
import com.mivelor.server.maxframe.service.MaxFrameRuntimeMetadata.OutputTable;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class MaxFrameNotebookExecutionService {
    /**
     * One shared mapper parses every event payload.
     */
    private static final ObjectMapper M = new ObjectMapper();
    /**
     * Each cell keeps only its last 200 stdout and stderr lines.
     */
    private static final int MAX_CAPTURED_LINES = 200;
    /**
     * An error's stderrTail is cut to its final 8192 characters.
     */
    private static final int MAX_ERROR_TEXT = 8192;

    private final MaxFrameDraftService drafts;
    private final MaxFrameNotebookSourceParser sourceParser;
    private final MaxFrameNotebookKernelService kernelService;

    public MaxFrameNotebookExecutionService(
            MaxFrameDraftService drafts,
            MaxFrameNotebookSourceParser sourceParser,
            MaxFrameNotebookKernelService kernelService) {
        this.drafts = drafts;
        this.sourceParser = sourceParser;
        this.kernelService = kernelService;
    }

    /**
     * progress may be null; when given, it is called once before each cell with 1-based position
     * and total.
     */
    public NotebookRunResult run(String draftId, Integer timeoutSeconds, Consumer<CellProgress> progress) {
        long startedAt = Instant.now().toEpochMilli();
        try {
            MaxFrameDraftEntity draft = drafts.get(draftId);
            String source = drafts.readSource(draft);
            List<Cell> cells = sourceParser.runnablePythonCells(source);
            // Returns before touching the kernel, with cellCount 0 and no cell results.
            if (cells.isEmpty()) {
                return failedResult(
                        startedAt,
                        0,
                        List.of(),
                        null,
                        new RunError("NO_RUNNABLE_CELLS", "Notebook has no runnable Python cells.", null));
            }
            // The kernel is restarted once per run, before any cell executes.
            kernelService.restart(draftId);
            List<CellRunResult> results = new ArrayList<>();
            for (int index = 0; index < cells.size(); index++) {
                // Checked before each cell; a cancel here reports no failed cell id.
                if (Thread.currentThread().isInterrupted()) {
                    return cancelledResult(startedAt, cells.size(), results, null);
                }
                Cell cell = cells.get(index);
                String label = "Cell " + (index + 1);
                if (progress != null) {
                    progress.accept(new CellProgress(index + 1, cells.size(), cell.id(), label));
                }
                CellEventCollector collector = new CellEventCollector(cell, label);
                // collector.result() is read right after runCell returns, so only events delivered
                // by then reach the cell's result.
                kernelService.runCell(
                        draftId,
                        new MaxFrameRunStepRequest(
                                cell.id(), cell.endLine(), label, cell.source(), timeoutSeconds),
                        collector::accept);
                CellRunResult cellResult = collector.result();
                results.add(cellResult);
                // Either a CANCELLED status or an interrupt during the cell ends the run,
                // recording this cell's id.
                if ("CANCELLED".equals(cellResult.status()) || Thread.currentThread().isInterrupted()) {
                    return cancelledResult(startedAt, cells.size(), results, cell.id());
                }
                // Any status other than CELL_OK stops the run; the collector's error is used, or a
                // generic CELL_FAILED one.
                if (!"CELL_OK".equals(cellResult.status())) {
                    return failedResult(
                            startedAt,
                            cells.size(),
                            results,
                            cell.id(),
                            cellResult.error() != null
                                    ? cellResult.error()
                                    : new RunError("CELL_FAILED", label + " failed.", null));
                }
            }
            return new NotebookRunResult(
                    "RUN_OK",
                    Instant.now().toEpochMilli() - startedAt,
                    cells.size(),
                    results.size(),
                    List.copyOf(results),
                    aggregateMetadata(results),
                    null,
                    null);
        } catch (Exception e) {
            // Results gathered before the exception are not included: cellCount is 0 and the cell
            // list is empty. A null message falls back to the exception's simple class name.
            return failedResult(
                    startedAt,
                    0,
                    List.of(),
                    null,
                    new RunError("NOTEBOOK_RUN_FAILED", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), null));
        }
    }

    private static NotebookRunResult cancelledResult(
            long startedAt, int cellCount, List<CellRunResult> cells, String cancelledCellId) {
        // Re-sets the interrupt flag so code further up the stack still sees the thread as
        // interrupted.
        Thread.currentThread().interrupt();
        return failedResult(
                startedAt,
                cellCount,
                cells,
                cancelledCellId,
                new RunError("CANCELLED", "Notebook run was cancelled before completion.", null));
    }

    private static NotebookRunResult failedResult(
            long startedAt, int cellCount, List<CellRunResult> cells, String failedCellId, RunError error) {
        // completedCells counts the failing cell too: with 5 cells and the third failing,
        // cellCount is 5 and completedCells is 3.
        return new NotebookRunResult(
                "RUN_FAILED",
                Instant.now().toEpochMilli() - startedAt,
                cellCount,
                cells.size(),
                List.copyOf(cells),
                aggregateMetadata(cells),
                failedCellId,
                error);
    }

    /**
     * The last non-blank instanceId and logviewUrl across cells win.
     */
    private static MaxFrameRuntimeMetadata aggregateMetadata(List<CellRunResult> cells) {
        String instanceId = null;
        String logviewUrl = null;
        Map<String, OutputTable> outputTables = new LinkedHashMap<>();
        for (CellRunResult cell : cells) {
            if (cell.instanceId() != null && !cell.instanceId().isBlank()) {
                instanceId = cell.instanceId();
            }
            if (cell.logviewUrl() != null && !cell.logviewUrl().isBlank()) {
                logviewUrl = cell.logviewUrl();
            }
            for (OutputTable table : cell.outputTables()) {
                // Tables are keyed by name plus partition; a later duplicate replaces the value
                // but keeps the first key's position.
                outputTables.put(table.name() + "\n" + table.partition(), table);
            }
        }
        return new MaxFrameRuntimeMetadata(instanceId, logviewUrl, List.copyOf(outputTables.values()));
    }

    public record CellProgress(int current, int total, String cellId, String label) {}

    public record NotebookRunResult(
            String status,
            long durationMs,
            int cellCount,
            int completedCells,
            List<CellRunResult> cells,
            MaxFrameRuntimeMetadata metadata,
            String failedCellId,
            RunError error) {}

    public record CellRunResult(
            String runId,
            String cellId,
            String label,
            int line,
            String status,
            long durationMs,
            List<String> stdout,
            List<String> stderr,
            String stdoutLogPath,
            String stderrLogPath,
            String instanceId,
            String logviewUrl,
            List<OutputTable> outputTables,
            RunError error) {
        public CellRunResult {
            // Null becomes an empty list; otherwise an unmodifiable copy is stored.
            outputTables = outputTables == null ? List.of() : List.copyOf(outputTables);
        }
    }

    public record RunError(String code, String message, String stderrTail) {}

    /**
     * Holds mutable state for one cell run; a new collector is made per cell and discarded after
     * result().
     */
    private static final class CellEventCollector {
        private final Cell cell;
        private final String label;
        private final TailLines stdout = new TailLines(MAX_CAPTURED_LINES);
        private final TailLines stderr = new TailLines(MAX_CAPTURED_LINES);
        private String runId;
        private String status;
        private long durationMs;
        private String stdoutLogPath;
        private String stderrLogPath;
        private String instanceId;
        private String logviewUrl;
        private final List<OutputTable> outputTables = new ArrayList<>();
        private RunError error;

        private CellEventCollector(Cell cell, String label) {
            this.cell = cell;
            this.label = label;
        }

        private void accept(String event, String dataJson) {
            try {
                // Null data is read as an empty object, so every field lookup yields null.
                JsonNode data = M.readTree(dataJson == null ? "{}" : dataJson);
                switch (event) {
                    case "session" -> runId = text(data, "runId");
                    case "stdout" -> stdout.add(text(data, "line"));
                    case "stderr" -> stderr.add(text(data, "line"));
                    case "metadata" -> updateMetadata(data);
                    // Missing code or message fall back to CELL_FAILED and "<label> failed.".
                    case "error" -> error =
                            new RunError(
                                    firstNonBlank(text(data, "code"), "CELL_FAILED"),
                                    firstNonBlank(text(data, "message"), label + " failed."),
                                    truncate(text(data, "stderrTail"), MAX_ERROR_TEXT));
                    case "result" -> {
                        // A result event without a status is treated as a failure; durationMs
                        // defaults to 0.
                        status = firstNonBlank(text(data, "status"), "CELL_FAILED");
                        durationMs = data.path("durationMs").asLong(0);
                        stdoutLogPath = text(data, "stdoutLogPath");
                        stderrLogPath = text(data, "stderrLogPath");
                        updateMetadata(data);
                    }
                    default -> {}
                }
            } catch (Exception ignored) {
            }
        }

        private CellRunResult result() {
            String finalStatus = firstNonBlank(status, "CELL_FAILED");
            RunError finalError = error;
            // Without a result event the status is CELL_FAILED; any non-OK status without a
            // reported error gets NO_TERMINAL_RESULT.
            if (!"CELL_OK".equals(finalStatus) && finalError == null) {
                finalError = new RunError("NO_TERMINAL_RESULT", label + " ended without a successful result.", null);
            }
            return new CellRunResult(
                    runId,
                    cell.id(),
                    label,
                    cell.endLine(),
                    finalStatus,
                    durationMs,
                    stdout.values(),
                    stderr.values(),
                    stdoutLogPath,
                    stderrLogPath,
                    instanceId,
                    logviewUrl,
                    List.copyOf(outputTables),
                    finalError);
        }

        private void updateMetadata(JsonNode data) {
            String nextInstanceId = text(data, "instanceId");
            String nextLogviewUrl = text(data, "logviewUrl");
            // Blank or absent values never overwrite ones already seen.
            if (nextInstanceId != null && !nextInstanceId.isBlank()) {
                instanceId = nextInstanceId;
            }
            if (nextLogviewUrl != null && !nextLogviewUrl.isBlank()) {
                logviewUrl = nextLogviewUrl;
            }
            JsonNode tables = data.get("outputTables");
            if (tables == null || !tables.isArray()) {
                return;
            }
            for (JsonNode table : tables) {
                String name = text(table, "name");
                // Tables without a name are skipped.
                if (name == null || name.isBlank()) {
                    continue;
                }
                OutputTable outputTable =
                        new OutputTable(
                                name,
                                text(table, "partition"),
                                table.hasNonNull("overwrite") ? table.get("overwrite").asBoolean() : null);
                // Duplicates are detected with contains, so they depend on OutputTable's equals.
                if (!outputTables.contains(outputTable)) {
                    outputTables.add(outputTable);
                }
            }
        }
    }

    private static final class TailLines {
        private final int maxLines;
        private final Deque<String> lines = new ArrayDeque<>();

        private TailLines(int maxLines) {
            this.maxLines = maxLines;
        }

        /**
         * Null lines are stored as empty; after 205 adds, the first 5 are gone and the last 200
         * remain.
         */
        private void add(String line) {
            lines.addLast(line == null ? "" : line);
            while (lines.size() > maxLines) {
                lines.removeFirst();
            }
        }

        private List<String> values() {
            return List.copyOf(lines);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Absent fields and JSON null give null; other nodes use asText, so numbers come back as
        // their text.
        return value != null && !value.isNull() ? value.asText() : null;
    }

    private static String firstNonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        // Keeps the end of the text: a 10000-character value yields its last 8192 characters.
        return value.substring(value.length() - maxLength);
    }
}

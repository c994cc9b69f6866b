/*
 * Runs one step of a draft and streams the run's events back to the caller. runStep reads the
 * draft's source through the draft service and turns it into code with stepCode, which uses the
 * parser's runnable python cells. It hands that code to the kernel service's isolated runner in
 * RUN mode and forwards every event to the caller's sink. The run id from the first session event
 * goes into a shared concurrent set. cancel only reaches the kernel for ids in that set, and
 * runStep removes the id once the runner returns or throws.
 */
package com.mivelor.server.maxframe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.maxframe.api.dto.MaxFrameRunStepRequest;
import com.mivelor.server.maxframe.service.MaxFrameNotebookSourceParser.Cell;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.springframework.stereotype.Service;

/**
 * Runs a draft from the top up to a line (or a cell, or all of it) on a fresh Python process and,
 * when an expression is given, prints it as the preview. Events as in the notebook kernel.
 */
@Service
public class MaxFrameRunService {

    private static final ObjectMapper M = new ObjectMapper();

    private final MaxFrameDraftService drafts;
    private final MaxFrameNotebookSourceParser parser;
    private final MaxFrameNotebookKernelService kernels;
    /**
     * Run ids of step runs that have started here and not yet finished; cancel consults this set,
     * which may be read and written from different threads.
     */
    private final Set<String> stepRuns = ConcurrentHashMap.newKeySet();

    public MaxFrameRunService(MaxFrameDraftService drafts, MaxFrameNotebookSourceParser parser,
                              MaxFrameNotebookKernelService kernels) {
        this.drafts = drafts;
        this.parser = parser;
        this.kernels = kernels;
    }

    public void runStep(String draftId, MaxFrameRunStepRequest req, BiConsumer<String, String> sink) {
        // A one-element array lets the event lambda store the run id, since Java lambdas cannot
        // assign to a local variable.
        String[] runId = new String[1];
        try {
            String code = stepCode(drafts.readSource(drafts.get(draftId)), req);
            // The rebuilt request keeps the caller's node, line, label and timeout but carries the
            // generated code instead of the caller's value in that slot.
            kernels.runIsolated(draftId, "RUN", new MaxFrameRunStepRequest(req.nodeId(), req.line(), req.label(),
                    code, req.timeoutSeconds()), (event, data) -> {
                if ("session".equals(event) && runId[0] == null) {
                    // Pulls the runId string out of the JSON event data: {"runId":"r1","x":1}
                    // becomes r1. Only the first session event is captured.
                    runId[0] = data.replaceAll(".*\"runId\":\"([^\"]*)\".*", "$1");
                    stepRuns.add(runId[0]);
                }
                sink.accept(event, data);
            });
        } catch (MaxFrameDraftNotFoundException e) {
            // Only a missing draft becomes an error event; the message is embedded as a JSON
            // string literal.
            sink.accept("error", "{\"code\":\"DRAFT_NOT_FOUND\",\"message\":" + quote(e.getMessage()) + "}");
        } finally {
            // Runs on both normal return and exception, so a finished or failed run can no longer
            // be cancelled through this service.
            if (runId[0] != null) stepRuns.remove(runId[0]);
        }
    }

    public boolean cancel(String runId) {
        // Short-circuits, so the kernel is asked to cancel only ids registered by runStep; any
        // other id returns false.
        return stepRuns.contains(runId) && kernels.cancel(runId);
    }

    /** The python cells up to the cell holding the line (or the node's cell), then the expression. */
    String stepCode(String source, MaxFrameRunStepRequest req) {
        StringBuilder code = new StringBuilder();
        for (Cell cell : parser.runnablePythonCells(source)) {
            if (req.line() != null && cell.startLine() > req.line()) break;
            code.append(cell.source()).append('\n');
            // The node's own cell is appended before the break, so it is included. Ids come from
            // parse and count markdown cells too. If no cell matches and no line is given, every
            // python cell runs.
            if (cell.id().equals(req.nodeId())) break;
        }
        if (req.expression() != null && !req.expression().isBlank()) {
            // The expression is wrapped in print so its value appears in the run output; a null or
            // blank expression adds nothing.
            code.append("print(").append(req.expression()).append(")\n");
        }
        return code.toString();
    }

    /**
     * Jackson turns a null message into the literal null. If serialization fails, an empty JSON
     * string is used instead.
     */
    private static String quote(String s) {
        try {
            return M.writeValueAsString(s);
        } catch (Exception e) {
            return "\"\"";
        }
    }
}

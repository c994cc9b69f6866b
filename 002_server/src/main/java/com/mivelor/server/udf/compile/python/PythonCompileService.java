/*
 * Runs a syntax check on a stored Python UDF draft and streams its progress to an event sink
 * supplied by the caller. check loads the draft, rejects other languages, sends a phase event,
 * reads the source file from the draft's directory and hands it to PythonSyntaxCheckRunner. The
 * outcome is written as a compile-history row, then sent as a final result event, then returned.
 */
package com.mivelor.server.udf.compile.python;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.compile.CompileService;
import com.mivelor.server.udf.storage.UdfCompileHistoryRepository;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

@Service
public class PythonCompileService {

    private static final ObjectMapper M = new ObjectMapper();

    private final UdfDraftRepository draftRepo;
    private final UdfCompileHistoryRepository historyRepo;
    private final PythonSyntaxCheckRunner runner;
    private final UdfFileSystemLayout layout;

    public PythonCompileService(UdfDraftRepository draftRepo,
                                UdfCompileHistoryRepository historyRepo,
                                PythonSyntaxCheckRunner runner,
                                UdfFileSystemLayout layout) {
        this.draftRepo = draftRepo;
        this.historyRepo = historyRepo;
        this.runner = runner;
        this.layout = layout;
    }

    public PythonCompileResult check(String draftId,
                                     Consumer<CompileService.SseEvent> sink) throws Exception {
        UdfDraftEntity draft = draftRepo.findById(draftId).orElseThrow(
                () -> new IllegalArgumentException("draft not found: " + draftId));
        if (!"PYTHON".equalsIgnoreCase(draft.language())) {
            throw new IllegalStateException("not a python draft: " + draft.language());
        }

        // The phase event is sent before the source is read. A missing file or a runner crash
        // therefore leaves the sink with a phase but no result, and writes no history row.
        sink.accept(new CompileService.SseEvent("phase", M.writeValueAsString(Map.of("phase", "PY_COMPILING"))));

        Path draftRoot = layout.draftRoot(draft.connectionId(), draft.projectName(), draft.name());
        String source = Files.readString(draftRoot.resolve(draft.sourcePath()));
        PythonCompileResult r = runner.check(source);

        long ts = System.currentTimeMillis();
        String status = r.ok() ? "OK" : "SOURCE_ERROR";
        // Only non-null fields are stored. A failure at 3:5 becomes
        // {"ok":false,"line":3,"col":5,"msg":...}, and a pass becomes {"ok":true}.
        Map<String, Object> diagMap = new LinkedHashMap<>();
        diagMap.put("ok", r.ok());
        if (r.line() != null) diagMap.put("line", r.line());
        if (r.col() != null) diagMap.put("col", r.col());
        if (r.message() != null) diagMap.put("msg", r.message());
        String diag = M.writeValueAsString(diagMap);
        historyRepo.insertPython(draftId, ts, status, diag, null, r.durationMs());

        // Map.of rejects null values, so a missing line or column falls back to 0 and a missing
        // message to the empty string. A pass sends an empty list.
        List<Map<String, Object>> diagnostics = r.ok() ? List.of() : List.of(Map.of(
                "file", "",
                "line", r.line() == null ? 0 : r.line(),
                "column", r.col() == null ? 0 : r.col(),
                "severity", "ERROR",
                "message", r.message() == null ? "" : r.message()));

        // A LinkedHashMap keeps status, diagnostics and durationMs in that order in the JSON.
        Map<String, Object> resultEnvelope = new LinkedHashMap<>();
        resultEnvelope.put("status", r.ok() ? "PY_SYNTAX_OK" : "PY_SYNTAX_ERROR");
        resultEnvelope.put("diagnostics", diagnostics);
        resultEnvelope.put("durationMs", r.durationMs());
        sink.accept(new CompileService.SseEvent("result", M.writeValueAsString(resultEnvelope)));

        return r;
    }
}

/*
 * Checks one draft, streams the progress to a caller-supplied sink as event names with JSON
 * strings, and keeps a history row for the run. The row is created as RUNNING before any work, and
 * the work inside the try finishes it through updateOnFinish with CHECK_OK or CHECK_FAILED on
 * success, or with FAILED after an error. The verdict comes from the advisor's diagnostics, while
 * the DAG is only reported and stored.
 */
package com.mivelor.server.maxframe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.maxframe.api.dto.MaxFrameDiagnostic;
import com.mivelor.server.maxframe.storage.MaxFrameDraftEntity;
import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryEntity;
import com.mivelor.server.maxframe.storage.MaxFrameRunHistoryRepository;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.springframework.stereotype.Service;

/**
 * Check run: reads the draft source, extracts the DAG and runs the advisor.
 * Emits events (session / phase / dag / advisor / result / error) to the sink and records the run in history.
 */
@Service
public class MaxFrameCheckService {

    /**
     * A single default mapper serializes both event payloads and the JSON stored in history.
     */
    private static final ObjectMapper M = new ObjectMapper();

    private final MaxFrameDraftService draftService;
    private final MaxFrameAdvisorService advisorService;
    private final MaxFrameDagService dagService;
    private final MaxFrameRunHistoryRepository historyRepo;
    private final MaxFrameRunHistoryStorageService historyStorage;

    public MaxFrameCheckService(MaxFrameDraftService draftService,
                                MaxFrameAdvisorService advisorService,
                                MaxFrameDagService dagService,
                                MaxFrameRunHistoryRepository historyRepo,
                                MaxFrameRunHistoryStorageService historyStorage) {
        this.draftService = draftService;
        this.advisorService = advisorService;
        this.dagService = dagService;
        this.historyRepo = historyRepo;
        this.historyStorage = historyStorage;
    }

    /**
     * Blocks until the run ends; exceptions inside the try become an error event instead of
     * propagating, while a failure in the initial history write reaches the caller.
     */
    public void check(String draftId, BiConsumer<String, String> sink) {
        String runId = UUID.randomUUID().toString();
        long t0 = Instant.now().toEpochMilli();
        // Declared outside the try so a failure after extraction can still store the DAG with the
        // FAILED record.
        MaxFrameDagService.MaxFrameDag currentDag = null;
        send(sink, "session", Map.of("runId", runId));
        // Written before the try, so if this write throws, the sink has seen only the session
        // event.
        historyStorage.record(new MaxFrameRunHistoryEntity(
                runId, draftId, null, "CHECK", t0, null, "RUNNING",
                null, null, null, null, null, null, null, null, null, null, null
        ));
        try {
            send(sink, "phase", Map.of("phase", "READING_SOURCE"));
            MaxFrameDraftEntity draft = draftService.get(draftId);
            String source = draftService.readSource(draft);

            MaxFrameDagService.MaxFrameDag dag = dagService.extract(runId, draft, source);
            currentDag = dag;
            send(sink, "dag", dag);

            send(sink, "phase", Map.of("phase", "ADVISING"));
            List<MaxFrameDiagnostic> diagnostics = advisorService.check(draft, source);
            send(sink, "advisor", Map.of("diagnostics", diagnostics));

            // Any diagnostic with error severity, such as MF002 for a missing execute, gives
            // CHECK_FAILED, and only warnings or info give CHECK_OK. Duration is measured again
            // for history, so the two values can differ slightly.
            send(sink, "result", Map.of("status", hasErrors(diagnostics) ? "CHECK_FAILED" : "CHECK_OK",
                    "durationMs", Instant.now().toEpochMilli() - t0));
            // If serializing the diagnostics throws here, control reaches the catch after the
            // result event, so the sink then also gets an error event and the row is stored as
            // FAILED.
            historyRepo.updateOnFinish(runId, Instant.now().toEpochMilli() - t0,
                    hasErrors(diagnostics) ? "CHECK_FAILED" : "CHECK_OK", toJson(dag), M.writeValueAsString(diagnostics), null);
        } catch (Exception e) {
            // String.valueOf is used because Map.of rejects null values; a missing message becomes
            // the text null.
            send(sink, "error", Map.of("code", "CHECK_FAILED", "message", String.valueOf(e.getMessage())));
            // A failure while recording the FAILED state is dropped, so check still returns
            // normally.
            try {
                historyRepo.updateOnFinish(runId, Instant.now().toEpochMilli() - t0,
                        "FAILED", toJson(currentDag), null, M.writeValueAsString(Map.of("message", String.valueOf(e.getMessage()))));
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean hasErrors(List<MaxFrameDiagnostic> diagnostics) {
        return diagnostics.stream().anyMatch(d -> "error".equalsIgnoreCase(d.severity()));
    }

    /**
     * Returns null instead of throwing, so a DAG that cannot be serialized is stored as null
     * rather than failing the run.
     */
    private static String toJson(Object data) {
        try {
            return M.writeValueAsString(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serialization or sink failures are dropped, so a broken sink does not stop the check or its
     * history updates.
     */
    private static void send(BiConsumer<String, String> sink, String event, Object data) {
        try {
            sink.accept(event, M.writeValueAsString(data));
        } catch (Exception ignored) {
        }
    }
}

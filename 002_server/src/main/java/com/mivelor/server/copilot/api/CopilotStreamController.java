/*
 * Exposes the Copilot REST endpoints and turns a run's AgentEvent stream into named SSE events
 * with map payloads. Most endpoints hand straight off to CopilotRuntimeService, while approve and
 * reject go to CopilotService. mapEvent is called once per event and shares mutable per-run state
 * across calls: the hasText flag, the callArgs and callStarts maps keyed by tool call id, and a
 * RunUsage. Tool arguments and start times are recorded when a call starts and removed when it
 * completes or fails. buildDonePayload later turns the accumulated RunUsage into a summary map.
 */
package com.mivelor.server.copilot.api;

import com.aliyun.odps.agentic.model.Tokens;
import com.aliyun.odps.agentic.permission.PermissionRequest;
import com.aliyun.odps.agentic.session.AgentEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.copilot.CopilotRunRepository;
import com.mivelor.server.copilot.CopilotRuntimeService;
import com.mivelor.server.copilot.CopilotThoughtTracker;
import com.mivelor.server.copilot.service.CopilotService;
import com.mivelor.server.service.SqlFileSystemService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Copilot run endpoints.
 *
 * Endpoints:
 * - POST /api/copilot/chat              → submit a run (202 with a receipt)
 * - GET  /api/copilot/runs/{id}/events  → SSE stream of the run's events
 * - POST /api/copilot/approve/{id}      → resolve a pending permission grant
 * - POST /api/copilot/reject/{id}       → reject a pending permission grant
 * - POST /api/copilot/reset/{conv}      → reset conversation
 */
@RestController
@RequestMapping("/api/copilot")
public class CopilotStreamController {

    private static final Logger log = LoggerFactory.getLogger(CopilotStreamController.class);
    /**
     * A single shared mapper is used for tool arguments, tool output and the snapshot path lookup.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Only BeforeToolCall events whose tool name is in this set trigger a pre-edit SQL file
     * snapshot.
     */
    private static final Set<String> FILE_TOOLS = Set.of("edit", "write");

    private final CopilotService copilotService;
    private final CopilotRuntimeService runtime;

    public CopilotStreamController(CopilotService copilotService, CopilotRuntimeService runtime) {
        this.copilotService = copilotService;
        this.runtime = runtime;
    }

    @PostMapping(value = "/chat", produces = "application/json")
    public ResponseEntity<CopilotRunRepository.Receipt> chat(@RequestBody ChatRequest req) {
        // Replies with 202 Accepted and the receipt from submit, and the run's output is read
        // separately through the events endpoint.
        return ResponseEntity.accepted().body(runtime.submit(req));
    }

    @GetMapping("/runs/{runId}")
    public CopilotRuntimeService.RunStatus run(@PathVariable String runId) {
        return runtime.status(runId);
    }

    @GetMapping(value = "/runs/{runId}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<SseEmitter> events(@PathVariable String runId,
                                             @RequestParam(defaultValue = "0") long since,
                                             @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId) {
        // The since value (default 0) and the optional Last-Event-ID header are both passed to
        // subscribe, and the content type is set explicitly so that it carries the UTF-8 charset.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("text/event-stream;charset=UTF-8"))
                .body(runtime.subscribe(runId, since, lastEventId));
    }

    @PostMapping("/runs/{runId}/cancel")
    public CopilotRuntimeService.RunStatus cancelRun(@PathVariable String runId) {
        return runtime.cancel(runId);
    }

    @ExceptionHandler(CopilotRuntimeService.ProtocolException.class)
    public ResponseEntity<Map<String, Object>> protocolError(CopilotRuntimeService.ProtocolException e) {
        // Any ProtocolException thrown by these handlers becomes a response with the exception's
        // own status and payload, not a generic error.
        return ResponseEntity.status(e.httpStatus()).body(e.payload());
    }

    /**
     * Approve a pending permission request by handing the request id to
     * {@link CopilotService}.
     */
    @PostMapping("/approve/{requestId}")
    public void approve(@PathVariable String requestId,
            @RequestParam(required = false, defaultValue = "false") boolean always,
            @RequestParam(required = false, defaultValue = "false") boolean all) {
        // all takes precedence: when it is true, the always flag is not used at all.
        if (all) {
            copilotService.approveAll(requestId);
        } else {
            copilotService.approve(requestId, always);
        }
    }

    @PostMapping("/reject/{requestId}")
    public void reject(@PathVariable String requestId) {
        copilotService.reject(requestId);
    }

    @PostMapping("/reset/{conversationId}")
    public void reset(@PathVariable String conversationId) { runtime.resetConversation(conversationId); }

    @PostMapping("/cancel/{conversationId}")
    public void cancel(@PathVariable String conversationId) { runtime.cancelConversation(conversationId); }

    @PostMapping("/kill")
    public Map<String, Object> kill() {
        // The count returned by cancelAll is reported as cancellationRequested.
        int requested = runtime.cancelAll();
        return Map.of("cancellationRequested", requested, "released", 0);
    }

    // ------------------------------------------------------------------
    // Event mapping
    // ------------------------------------------------------------------

    /** Elapsed ms for a tool call; removes the entry. Returns 0 if start unknown. */
    private static long elapsedMs(Map<String, Long> callStarts, String callId) {
        // Removing the entry means each call id is timed only once, and Math.max clamps a
        // backwards clock to 0. For example, a start of 1000 and a current time of 1250 gives 250.
        Long start = callStarts.remove(callId);
        return start != null ? Math.max(0, System.currentTimeMillis() - start) : 0;
    }

    /**
     * Per-run usage carrier, accumulated from {@code CostUpdate} events and
     * surfaced on the terminal {@code done} SSE payload. Also holds the run's
     * {@link CopilotThoughtTracker}.
     */
    public static final class RunUsage {
        public final CopilotThoughtTracker thoughts = new CopilotThoughtTracker();
        /**
         * Set by the first CostUpdate, this separates "no usage reported" from "usage reported as
         * zero".
         */
        boolean seen;
        Tokens tokens = Tokens.empty();
        double totalCost;

        void accumulate(Tokens t, double cum) {
            seen = true;
            // Cost is overwritten with the cumulative figure, whereas tokens are summed. Updates
            // with costs of 0.01 then 0.03 leave totalCost at 0.03, while their token counts add
            // together.
            totalCost = cum;
            if (t != null) {
                tokens = tokens.add(t);
            }
        }
    }

    /**
     * Build the terminal {@code done} SSE payload: {@code iterations} plus, when a
     * {@code CostUpdate} was seen, the run's token usage. Reasoning and cache-read
     * tokens are only added when positive, and {@code costUsd} only when the
     * cumulative cost is above zero.
     */
    public static Map<String, Object> buildDonePayload(int iterations, RunUsage usage) {
        // Insertion order is kept, so iterations always comes first, followed by the token fields
        // in the order they are added.
        var done = new LinkedHashMap<String, Object>();
        done.put("iterations", iterations);
        // Without any CostUpdate, the payload holds only iterations and omits every token and cost
        // field.
        if (!usage.seen) {
            return done;
        }
        Tokens t = usage.tokens;
        done.put("totalTokens", t.total());
        done.put("inputTokens", t.input());
        done.put("outputTokens", t.output());
        if (t.reasoning() > 0) {
            done.put("reasoningTokens", t.reasoning());
        }
        if (t.cacheRead() > 0) {
            done.put("cacheReadTokens", t.cacheRead());
        }
        if (usage.totalCost > 0.0) {
            done.put("costUsd", usage.totalCost);
        }
        return done;
    }

    /** Dispatch a single [AgentEvent] to the SSE sender. */
    public static void mapEvent(BiConsumer<String, Map<String, Object>> send, AgentEvent event,
                         boolean[] hasText, Map<String, String> callArgs, Map<String, Long> callStarts,
                         RunUsage usage,
                         CopilotService copilotService, SqlFileSystemService sfs) {
        // The thought tracker sees every event before dispatch, including event types that the
        // switch below ignores.
        usage.thoughts.accept(event, send);
        if (event instanceof AgentEvent.TextDelta) {
            hasText[0] = true;
        }

        // While text is streaming (hasText set), tool input progress, compaction, tool starts,
        // finishes and errors first emit message_done and clear the flag, so each text block is
        // closed exactly once.
        switch (event) {
            case AgentEvent.TextDelta td -> send.accept("message_delta", Map.of("text", td.delta()));
            case AgentEvent.TextEnd ignored -> {}

            case AgentEvent.ToolInputProgress ignored -> {
                if (hasText[0]) {
                    send.accept("message_done", Map.of("presentation", "progress"));
                    hasText[0] = false;
                }
            }
            case AgentEvent.CompactionStart ignored -> {
                if (hasText[0]) {
                    send.accept("message_done", Map.of("presentation", "progress"));
                    hasText[0] = false;
                }
            }

            case AgentEvent.ToolCallStarted tc -> {
                if (hasText[0]) {
                    send.accept("message_done", Map.of("presentation", "progress"));
                    hasText[0] = false;
                }
                // Because of putIfAbsent, whichever of ToolCallStarted or BeforeToolCall arrives
                // first fixes the start time used for durationMs.
                callStarts.putIfAbsent(tc.callId(), System.currentTimeMillis());
                if (tc.argsJson() != null) {
                    callArgs.put(tc.callId(), tc.argsJson());
                }
                // Arguments are read back from the map, so those recorded earlier by
                // BeforeToolCall are still used when this event carries none.
                String startArgs = callArgs.get(tc.callId());
                Object parsedStartArgs;
                // Missing or unparseable arguments become an empty object, so a bad argument
                // string does not stop the event from being sent.
                try { parsedStartArgs = startArgs != null ? MAPPER.readTree(startArgs) : Map.of(); }
                catch (Exception ex) { parsedStartArgs = Map.of(); }
                send.accept("tool_call_executing", Map.of("actionId", tc.callId(), "tool", tc.tool(), "args", parsedStartArgs));
            }

            case AgentEvent.BeforeToolCall btc -> {
                // Record start time (ms) and args; snapshot the target SQL file
                // before an edit/write tool changes it.
                callStarts.putIfAbsent(btc.callId(), System.currentTimeMillis());
                if (btc.input() != null) {
                    callArgs.put(btc.callId(), btc.input());
                }
                // The snapshot is taken before the tool changes the file, so the file's prior
                // content is recorded.
                if (FILE_TOOLS.contains(btc.tool()) && btc.input() != null) {
                    snapshotBeforeEdit(sfs, btc.input(), btc.tool());
                }
            }

            case AgentEvent.PermissionAsked pa -> {
                PermissionRequest pr = pa.request();
                String argsJson = callArgs.get(pr.callId());
                Object args;
                // When no arguments were recorded for the call, or they fail to parse, the
                // permission target (or an empty string) is sent as the only argument.
                try { args = argsJson != null ? MAPPER.readTree(argsJson) : Map.of("target", pr.target() != null ? pr.target() : ""); }
                catch (Exception ex) { args = Map.of("target", pr.target() != null ? pr.target() : ""); }

                send.accept("tool_call_pending", pendingPayload(pr, args,
                        copilotService.permissionTimeoutSeconds()));
            }

            case AgentEvent.PermissionReplied reply ->
                    send.accept("tool_call_permission_resolved",
                            Map.of("actionId", reply.requestId(), "reply", reply.reply().name()));

            case AgentEvent.ToolCallCompleted tc -> {
                // The arguments are removed here and in ToolCallFailed, so finished calls do not
                // stay in the map.
                String completedArgs = callArgs.remove(tc.callId());
                Object parsedArgs;
                try { parsedArgs = completedArgs != null ? MAPPER.readTree(completedArgs) : Map.of(); } catch (Exception e) { parsedArgs = Map.of(); }
                // success is the inverse of isError, and durationMs comes from elapsedMs, which
                // also clears the start entry.
                send.accept("tool_call_executed", Map.of("actionId", tc.callId(), "tool", tc.tool(), "args", parsedArgs,
                        "result", parseToolResult(tc.output()), "success", !tc.isError(), "durationMs", elapsedMs(callStarts, tc.callId())));
            }

            case AgentEvent.ToolCallFailed tf -> {
                String failedArgs = callArgs.remove(tf.callId());
                Object parsedFailedArgs;
                try { parsedFailedArgs = failedArgs != null ? MAPPER.readTree(failedArgs) : Map.of(); } catch (Exception e) { parsedFailedArgs = Map.of(); }
                // A failure result is a plain string prefixed with "ERROR: " and is never parsed
                // as JSON.
                send.accept("tool_call_executed", Map.of("actionId", tf.callId(), "tool", tf.tool(), "args", parsedFailedArgs,
                        "result", "ERROR: " + tf.error(), "success", false, "durationMs", elapsedMs(callStarts, tf.callId())));
            }

            case AgentEvent.ToolCallProgress tp -> {
                var payload = new LinkedHashMap<String, Object>();
                payload.put("actionId", tp.callId());
                payload.put("tool", tp.tool());
                // Metadata is merged after actionId and tool, so metadata keys with those same
                // names overwrite them.
                if (tp.metadata() != null && !tp.metadata().isEmpty()) {
                    payload.putAll(tp.metadata());
                }
                send.accept("tool_call_executing", payload);
            }

            case AgentEvent.CostUpdate cu -> {
                // CostUpdate sends nothing itself; its totals appear only through
                // buildDonePayload.
                usage.accumulate(cu.tokens(), cu.totalCost());
            }

            case AgentEvent.Finished f -> {
                // The closing presentation is final only when isSuccessfulFinish accepts the
                // reason, and progress otherwise.
                if (hasText[0]) {
                    send.accept("message_done", Map.of(
                        "presentation",
                        CopilotRuntimeService.isSuccessfulFinish(f.reason()) ? "final" : "progress"
                    ));
                    hasText[0] = false;
                }
            }

            case AgentEvent.Error e -> {
                if (hasText[0]) {
                    send.accept("message_done", Map.of("presentation", "progress"));
                    hasText[0] = false;
                }
                String msg = e.message() != null ? e.message() : "Unknown error";
                // Messages are cut to 600 characters, so a 1000-character message sends only its
                // first 600.
                send.accept("error", Map.of("code", e.code(), "message", msg.substring(0, Math.min(msg.length(), 600))));
            }

            default -> {}
        }
    }

    public static void sendInitialPadding(SerializedSseWriter writer) {
        // Sends a 4096-space SSE comment, which clients do not treat as event data.
        writer.send(SseEmitter.event().comment(" ".repeat(4096)));
    }

    private static void send(BiConsumer<String, Map<String, Object>> sender, String event, Map<String, Object> data) {
        sender.accept(event, data);
    }

    /**
     * reason falls back to an empty string when there is no description, and callId is added only
     * when it is present.
     */
    static Map<String, Object> pendingPayload(PermissionRequest pr, Object args, long timeoutSeconds) {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("actionId", pr.id());
        payload.put("tool", pr.tool());
        payload.put("args", args);
        payload.put("reason", pr.description() != null ? pr.description() : "");
        payload.put("timeoutSeconds", timeoutSeconds);
        if (pr.callId() != null) {
            payload.put("callId", pr.callId());
        }
        return payload;
    }

    /**
     * Parsing starts at the first '{' or '[', so leading text is dropped: "Result: {\"a\":1}"
     * yields the object {"a":1}. In that branch, content after the JSON value is not rejected.
     * With no bracket, the whole trimmed text must be a single JSON value: "42" becomes a number,
     * while "done" fails. Any parse failure returns the original untrimmed output string.
     */
    static Object parseToolResult(String output) {
        if (output == null) return "";
        String trimmed = output.trim();
        if (trimmed.isEmpty()) return "";
        int objectStart = trimmed.indexOf('{');
        int arrayStart = trimmed.indexOf('[');
        int jsonStart;
        if (objectStart < 0) {
            jsonStart = arrayStart;
        } else if (arrayStart < 0) {
            jsonStart = objectStart;
        } else {
            jsonStart = Math.min(objectStart, arrayStart);
        }
        String candidate = jsonStart > 0 ? trimmed.substring(jsonStart) : trimmed;
        try {
            return jsonStart < 0
                    ? MAPPER.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(candidate)
                    : MAPPER.readTree(candidate);
        } catch (Exception ignored) {
            return output;
        }
    }

    private static void snapshotBeforeEdit(SqlFileSystemService sfs, String argsJson, String tool) {
        try {
            // Both file_path and filePath are accepted as the argument name, and if neither is
            // present the path is null and no snapshot is made.
            JsonNode args = MAPPER.readTree(argsJson);
            String filePath = args.has("file_path") ? args.get("file_path").asText()
                    : args.has("filePath") ? args.get("filePath").asText() : null;
            String sqlRelative = extractSqlRelativePath(filePath);
            if (sqlRelative == null) return;

            String content = sfs.readFile(sqlRelative);
            // A file that readFile reports as null is not snapshotted.
            if (content == null) return;

            sfs.createSnapshot(sqlRelative, content, "pre-execution", "Before Copilot " + tool);
        } catch (Exception e) {
            // Failures are logged at debug level and swallowed, so snapshot problems never stop
            // the tool event from being handled.
            log.debug("Failed to create pre-AI-edit snapshot: {}", e.getMessage());
        }
    }

    /**
     * Examples: "/home/x/SQL/a/b.sql" becomes "a/b.sql", "/tmp/q.sql" becomes "q.sql", and
     * "reports/x.sql" is returned unchanged. Null or blank input gives null.
     */
    private static String extractSqlRelativePath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) return null;
        int sqlIdx = rawPath.indexOf("SQL/");
        if (sqlIdx >= 0) return rawPath.substring(sqlIdx + 4);
        if (rawPath.startsWith("/")) {
            int lastSlash = rawPath.lastIndexOf('/');
            return lastSlash >= 0 ? rawPath.substring(lastSlash + 1) : rawPath;
        }
        return rawPath;
    }

    // ------------------------------------------------------------------
    // Request DTO
    // ------------------------------------------------------------------

    public record ChatRequest(
            String draftId,
            String conversationId,
            String message,
            String activeFile,
            String currentContent,
            String connectionId,
            String projectName,
            String model,
            String targetCellId,
            String engine,
            String clientMessageId,
            List<ImageAttachment> attachments
    ) {}

    /**
     * Carries only identifiers and metadata for each attachment in ChatRequest.attachments, with
     * no image content.
     */
    public record ImageAttachment(
            String fileId, String fileName, String fileType, long fileSize
    ) {}
}

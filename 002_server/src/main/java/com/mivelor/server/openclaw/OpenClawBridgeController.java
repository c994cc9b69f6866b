/*
 * Maps the OpenClaw bridge HTTP endpoints onto OpenClawBridgeService, with one service call per
 * request. The createRun and continueRun handlers check the JSON body first: the prompt must not
 * be blank, and only the string entries of selectedDomains are kept. The other handlers pass path,
 * query and body values straight through. For handlers that address an existing run, a null result
 * from the service means an unknown run and becomes 404. The SSE handler always returns an emitter
 * instead. The controller keeps no state beyond the injected service.
 */
package com.mivelor.server.openclaw;

import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * REST bridge for the OpenClaw Python plugin.  All endpoints are at /api/openclaw/...
 *
 * Protected by OpenClawAuthFilter.
 */
@RestController
@RequestMapping("/api/openclaw")
public class OpenClawBridgeController {

    private final OpenClawBridgeService bridgeService;

    public OpenClawBridgeController(OpenClawBridgeService bridgeService) {
        this.bridgeService = bridgeService;
    }

    /**
     * GET /api/openclaw/capabilities
     * Returns the bridge capabilities.
     */
    @GetMapping("/capabilities")
    public ResponseEntity<Map<String, Object>> capabilities() {
        return ResponseEntity.ok(bridgeService.capabilities());
    }

    /**
     * POST /api/openclaw/runs
     * Body: { "prompt": "...", "title": "...", "selectedDomains": [...] }
     * Returns the created run object.
     */
    @PostMapping("/runs")
    public ResponseEntity<Map<String, Object>> createRun(@RequestBody Map<String, Object> request) {
        // String.valueOf turns any JSON value into text, so a numeric prompt such as 42 becomes
        // "42" and passes. Only a missing key, a JSON null or whitespace-only text is rejected
        // with 400, before the service is called.
        String prompt = request.get("prompt") != null ? String.valueOf(request.get("prompt")) : null;
        if (prompt == null || prompt.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "prompt is required"));
        }
        // The title stays null when it is absent. Unlike the prompt, it is not checked for blank,
        // so an empty string is forwarded unchanged.
        String title = request.get("title") != null ? String.valueOf(request.get("title")) : null;
        // selectedDomains is optional; only string entries are kept, anything else stays null.
        java.util.List<String> selectedDomains = null;
        Object domainsObj = request.get("selectedDomains");
        // The pattern match also fails on null, so a missing key or a non-list value such as a
        // plain string leaves selectedDomains null rather than empty. A list like ["sales", 3,
        // null] is reduced to ["sales"], and the list returned by Stream.toList cannot be
        // modified.
        if (domainsObj instanceof java.util.List<?> rawList) {
            selectedDomains = rawList.stream()
                    .filter(e -> e instanceof String)
                    .map(e -> (String) e)
                    .toList();
        }
        // The result of createRun is sent with 200 whatever it contains; this endpoint has no 404
        // path.
        return ResponseEntity.ok(bridgeService.createRun(prompt, title, selectedDomains));
    }

    /**
     * GET /api/openclaw/runs/{runId}
     * Returns the current state of a run.
     */
    @GetMapping("/runs/{runId}")
    public ResponseEntity<Map<String, Object>> getRun(@PathVariable String runId) {
        Map<String, Object> run = bridgeService.getRun(runId);
        // A null map means the service knows no run with this id, which becomes a 404 with an
        // empty body.
        return run != null ? ResponseEntity.ok(run) : ResponseEntity.notFound().build();
    }

    /**
     * GET /api/openclaw/runs/{runId}/events?after=N&ack=M
     * Returns the run's events, passing the optional after/ack sequence numbers to the service.
     */
    @GetMapping("/runs/{runId}/events")
    public ResponseEntity<Map<String, Object>> getEvents(
            @PathVariable String runId,
            @RequestParam(name = "after", required = false) Long afterSeq,
            @RequestParam(name = "ack", required = false) Long ack) {
        // after and ack are boxed Longs, so an omitted parameter reaches the service as null, not
        // 0. What each number filters or acknowledges is decided inside getEvents.
        Map<String, Object> events = bridgeService.getEvents(runId, afterSeq, ack);
        return events != null ? ResponseEntity.ok(events) : ResponseEntity.notFound().build();
    }

    /**
     * GET /api/openclaw/runs/{runId}/sse?after=N
     * Opens an SSE stream for the run's events.
     *
     * <p>当 run 不存在时，返回一个立刻 {@code complete()} 的零超时 emitter，而非 404。
     */
    @GetMapping(value = "/runs/{runId}/sse", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamEvents(
            @PathVariable String runId,
            @RequestParam(name = "after", required = false) Long afterSeq) {
        // A null emitter from openSseChannel is the service's signal that the run does not exist.
        SseEmitter emitter = bridgeService.openSseChannel(runId, afterSeq);
        if (emitter == null) {
            SseEmitter dead = new SseEmitter(0L);
            // Any exception from complete() is swallowed, so a failure to close the placeholder
            // cannot escape the handler, and the emitter is still returned.
            try { dead.complete(); } catch (Exception ignored) {}
            return dead;
        }
        return emitter;
    }

    /**
     * POST /api/openclaw/runs/{runId}/input
     * Submits user input for the run.
     */
    @PostMapping("/runs/{runId}/input")
    public ResponseEntity<Map<String, Object>> submitInput(
            @PathVariable String runId,
            @RequestBody Map<String, Object> request) {
        // The raw request body is forwarded without checks, so its expected fields are whatever
        // submitInput reads. A null reply becomes 404.
        Map<String, Object> resp = bridgeService.submitInput(runId, request);
        return resp != null ? ResponseEntity.ok(resp) : ResponseEntity.notFound().build();
    }

    /**
     * POST /api/openclaw/runs/{runId}/continue
     * Body: { "prompt": "...", "selectedDomains": [...] }
     * Continues the run with a new prompt.
     */
    @PostMapping("/runs/{runId}/continue")
    public ResponseEntity<Map<String, Object>> continueRun(
            @PathVariable String runId,
            @RequestBody Map<String, Object> request) {
        // The prompt rule is the same as in createRun, but no title is read from this body.
        String prompt = request.get("prompt") != null ? String.valueOf(request.get("prompt")) : null;
        if (prompt == null || prompt.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "prompt is required"));
        }
        // This copies the selectedDomains filtering in createRun. Keep the two in step so both
        // endpoints accept the same bodies.
        java.util.List<String> selectedDomains = null;
        Object domainsObj = request.get("selectedDomains");
        if (domainsObj instanceof java.util.List<?> rawList) {
            selectedDomains = rawList.stream()
                    .filter(e -> e instanceof String)
                    .map(e -> (String) e)
                    .toList();
        }
        // The body is checked before the run is looked up, so a blank prompt sent to an unknown
        // run id gets 400, not 404.
        Map<String, Object> resp = bridgeService.continueRun(runId, prompt, selectedDomains);
        return resp != null ? ResponseEntity.ok(resp) : ResponseEntity.notFound().build();
    }

    /**
     * POST /api/openclaw/runs/{runId}/cancel
     * Cancels a running analysis.
     */
    @PostMapping("/runs/{runId}/cancel")
    public ResponseEntity<Map<String, Object>> cancelRun(@PathVariable String runId) {
        // A null reply means there is no such run and gives 404; otherwise the service's map is
        // returned with 200.
        Map<String, Object> resp = bridgeService.cancelRun(runId);
        return resp != null ? ResponseEntity.ok(resp) : ResponseEntity.notFound().build();
    }

    /**
     * GET /api/openclaw/runs/{runId}/artifacts
     * Returns the artifact list for a run.
     */
    @GetMapping("/runs/{runId}/artifacts")
    public ResponseEntity<Map<String, Object>> getArtifacts(@PathVariable String runId) {
        // The artifact map comes back unchanged on success; null from the service means an unknown
        // run and gives 404.
        Map<String, Object> artifacts = bridgeService.getArtifacts(runId);
        return artifacts != null ? ResponseEntity.ok(artifacts) : ResponseEntity.notFound().build();
    }
}

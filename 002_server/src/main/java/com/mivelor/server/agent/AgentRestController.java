/*
 * Exposes the agent's HTTP API under /api/agent. Most handlers pass their path variables and
 * request bodies straight to AgentController and return its response unchanged. Background-task
 * cancel and status go to BackgroundProcessRegistry. Context-stats and compact work on the stored
 * message history through MessageStore and MessageCompactionService, taking token counts from
 * AgentRunMetricsService or ContextWindowGuard. Every collaborator except the delegate may be
 * absent, so each handler that uses one checks for null and answers with a fallback instead of
 * failing.
 */
package com.mivelor.server.agent;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.ContextWindowGuard;
import com.mivelor.server.agent.core.compaction.CompactionResult;
import com.mivelor.server.agent.core.compaction.MessageCompactionService;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.MessageStore;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for agent session and tool management.
 *
 * Delegates to AgentController for session CRUD and tool confirmation,
 * adding RESTful URL paths.
 */
@RestController
@RequestMapping("/api/agent")
public class AgentRestController {

    /**
     * The only required dependency, and it handles all session, plan, confirmation and checkpoint
     * endpoints.
     */
    private final AgentController delegate;
    private final MessageStore messageStore;
    private final MessageCompactionService compactionService;
    private final AgentAdvancedConfig advancedConfig;
    private final AgentRunMetricsService metricsService;
    private final AgentSessionState sessionState;
    private final ContextWindowGuard tokenEstimator;
    private final BackgroundProcessRegistry backgroundProcessRegistry;

    /**
     * Each parameter marked required = false is injected as null when no such bean exists. That is
     * why the handlers below test these fields before use.
     */
    public AgentRestController(
            AgentController delegate,
            @Autowired(required = false) MessageStore messageStore,
            @Autowired(required = false) MessageCompactionService compactionService,
            @Autowired(required = false) AgentAdvancedConfig advancedConfig,
            @Autowired(required = false) AgentRunMetricsService metricsService,
            @Autowired(required = false) AgentSessionState sessionState,
            @Autowired(required = false) ContextWindowGuard tokenEstimator,
            @Autowired(required = false) BackgroundProcessRegistry backgroundProcessRegistry) {
        this.delegate = delegate;
        this.messageStore = messageStore;
        this.compactionService = compactionService;
        this.advancedConfig = advancedConfig;
        this.metricsService = metricsService;
        this.sessionState = sessionState;
        this.tokenEstimator = tokenEstimator;
        this.backgroundProcessRegistry = backgroundProcessRegistry;
    }

    @PostMapping("/sessions")
    public ResponseEntity<Map<String, Object>> createSession(@RequestBody Map<String, String> request) {
        return delegate.createSession(request);
    }

    @GetMapping("/sessions/{id}")
    public ResponseEntity<Map<String, Object>> getSession(@PathVariable String id) {
        return delegate.getSession(id);
    }

    @GetMapping("/sessions")
    public ResponseEntity<Map<String, Object>> listSessions() {
        return delegate.listSessions();
    }

    @PatchMapping("/sessions/{id}")
    public ResponseEntity<Map<String, Object>> renameSession(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.renameSession(id, request);
    }

    @PostMapping("/sessions/{id}/workspace")
    public ResponseEntity<Map<String, Object>> updateSessionWorkspace(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.updateSessionWorkspace(id, request);
    }

    @PostMapping("/sessions/{id}/permission-mode")
    public ResponseEntity<Map<String, Object>> updatePermissionMode(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.updatePermissionMode(id, request);
    }

    @DeleteMapping("/sessions/{id}")
    public ResponseEntity<Map<String, Object>> deleteSession(@PathVariable String id) {
        return delegate.deleteSession(id);
    }

    @PostMapping("/sessions/{id}/interrupt")
    public ResponseEntity<Map<String, Object>> interruptSession(
            @PathVariable String id,
            @RequestBody(required = false) Map<String, String> request) {
        // The body is optional. Without one, a null anchor id is passed on.
        return delegate.interruptSession(id, request != null ? request.get("responseAnchorId") : null);
    }

    @PostMapping("/tasks/{taskId}/cancel")
    public ResponseEntity<Map<String, Object>> cancelBackgroundTask(@PathVariable String taskId) {
        // A missing registry gives 503 with success false, so callers can tell an unavailable
        // service from an unknown task.
        if (backgroundProcessRegistry == null) {
            return ResponseEntity.status(503).body(Map.of(
                    "success", false, "error", "Background task registry unavailable"));
        }
        // A false result is treated as "no such task" and answered with 404.
        boolean cancelled = backgroundProcessRegistry.cancel(taskId);
        if (!cancelled) {
            return ResponseEntity.status(404).body(Map.of(
                    "success", false, "error", "Task not found: " + taskId));
        }
        return ResponseEntity.ok(Map.of(
                "success", true, "taskId", taskId, "cancelled", true));
    }

    @GetMapping("/tasks/{taskId}/status")
    public ResponseEntity<Map<String, Object>> backgroundTaskStatus(@PathVariable String taskId) {
        if (backgroundProcessRegistry == null) {
            return ResponseEntity.status(503).body(Map.of(
                    "success", false, "error", "Background task registry unavailable"));
        }
        Map<String, Object> st = backgroundProcessRegistry.status(taskId);
        // Unlike cancel, an unknown or finished task is not a 404. It returns 200 with status
        // "gone", so a poller can stop cleanly.
        if (st == null) {
            return ResponseEntity.ok(Map.of(
                    "success", true, "taskId", taskId, "status", "gone"));
        }
        // The registry's map is copied so that adding "success" does not write into the map the
        // registry returned.
        Map<String, Object> body = new LinkedHashMap<>(st);
        body.put("success", true);
        return ResponseEntity.ok(body);
    }

    @PostMapping("/sessions/{id}/resume")
    public ResponseEntity<Map<String, Object>> resumeSession(@PathVariable String id) {
        return delegate.resumeSession(id);
    }

    @PostMapping("/sessions/{id}/message")
    public ResponseEntity<Map<String, Object>> injectMessage(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.injectMessage(id, request);
    }

    @PostMapping("/confirm")
    public ResponseEntity<Map<String, Object>> confirmTool(@RequestBody Map<String, Object> request) {
        return delegate.confirmTool(request);
    }

    @PostMapping("/sessions/{id}/confirmations/{confirmationId}/approve")
    public ResponseEntity<Map<String, Object>> approveConfirmation(
            @PathVariable String id,
            @PathVariable String confirmationId,
            @RequestBody(required = false) Map<String, Object> request) {
        return delegate.approveConfirmation(id, confirmationId, request);
    }

    @PostMapping("/sessions/{id}/confirmations/{confirmationId}/reject")
    public ResponseEntity<Map<String, Object>> rejectConfirmation(
            @PathVariable String id,
            @PathVariable String confirmationId,
            @RequestBody(required = false) Map<String, String> request) {
        return delegate.rejectConfirmation(id, confirmationId, request);
    }

    @PostMapping("/sessions/{id}/clarification")
    public ResponseEntity<Map<String, Object>> answerClarification(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.answerClarification(id, request);
    }

    @PostMapping("/sessions/{id}/plan/approve")
    public ResponseEntity<Map<String, Object>> approvePlan(@PathVariable String id) {
        return delegate.approvePlan(id);
    }

    @PostMapping("/sessions/{id}/plan/reject")
    public ResponseEntity<Map<String, Object>> rejectPlan(
            @PathVariable String id,
            @RequestBody(required = false) Map<String, String> request) {
        return delegate.rejectPlan(id, request);
    }

    @PostMapping("/sessions/{id}/plan/revise")
    public ResponseEntity<Map<String, Object>> revisePlan(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.revisePlan(id, request);
    }

    @GetMapping("/sessions/{id}/plans")
    public ResponseEntity<Map<String, Object>> getPlans(@PathVariable String id) {
        return delegate.getPlans(id);
    }

    @GetMapping("/sessions/{id}/plan-versions")
    public ResponseEntity<Map<String, Object>> getPlanVersions(@PathVariable String id) {
        return delegate.getPlanVersions(id);
    }

    @PostMapping("/sessions/{id}/plan/pause")
    public ResponseEntity<Map<String, Object>> pauseForPlanEdit(@PathVariable String id) {
        return delegate.pauseForPlanEdit(id);
    }

    @PostMapping("/sessions/{id}/plan/steps/{stepId}/skip")
    public ResponseEntity<Map<String, Object>> skipPlanStep(
            @PathVariable String id,
            @PathVariable String stepId,
            @RequestBody(required = false) Map<String, String> body) {
        return delegate.skipPlanStep(id, stepId, body);
    }

    @PostMapping("/sessions/{id}/plan/steps/insert")
    public ResponseEntity<Map<String, Object>> insertPlanStep(
            @PathVariable String id, @RequestBody Map<String, Object> body) {
        return delegate.insertPlanStep(id, body);
    }

    @PostMapping("/sessions/{id}/plan/steps/reorder")
    public ResponseEntity<Map<String, Object>> reorderPlanSteps(
            @PathVariable String id, @RequestBody Map<String, Object> body) {
        return delegate.reorderPlanSteps(id, body);
    }

    @PostMapping("/sessions/{id}/plan/resume")
    public ResponseEntity<Map<String, Object>> resumeFromPlanEdit(@PathVariable String id) {
        return delegate.resumeFromPlanEdit(id);
    }

    @GetMapping("/sessions/{id}/plan/diff")
    public ResponseEntity<Map<String, Object>> getPlanDiff(
            @PathVariable String id, @RequestParam int fromVersion, @RequestParam int toVersion) {
        // Both versions are required integer query parameters. If one is missing or not a number,
        // Spring rejects the request with 400 before the delegate is called.
        return delegate.getPlanDiff(id, fromVersion, toVersion);
    }

    @PostMapping("/sessions/{id}/acceptance/reject-and-continue")
    public ResponseEntity<Map<String, Object>> rejectAndContinue(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.rejectAndContinue(id, request);
    }

    @GetMapping("/sessions/{id}/audit")
    public ResponseEntity<Map<String, Object>> getAuditEvents(@PathVariable String id) {
        return delegate.getAuditEvents(id);
    }

    @GetMapping("/sessions/{id}/checkpoints")
    public ResponseEntity<Map<String, Object>> listCheckpoints(@PathVariable String id) {
        return delegate.listCheckpoints(id);
    }

    @PostMapping("/sessions/{id}/resume/from-checkpoint")
    public ResponseEntity<Map<String, Object>> resumeFromCheckpoint(
            @PathVariable String id, @RequestBody Map<String, String> request) {
        return delegate.resumeFromCheckpoint(id, request);
    }

    @GetMapping("/sessions/{id}/context-stats")
    public ResponseEntity<Map<String, Object>> getContextStats(@PathVariable String id) {
        // Unavailability is reported as 200 with an error key, not as an HTTP error status.
        if (messageStore == null || compactionService == null) {
            return ResponseEntity.ok(Map.of("error", "compaction service unavailable"));
        }

        // Every content block of every stored message is estimated and summed, giving the size of
        // the raw history.
        List<Message> messages = messageStore.loadAll(id);
        int rawHistoryTokens = 0;
        for (Message msg : messages) {
            for (ContentBlock block : msg.blocks()) {
                rawHistoryTokens += estimateBlockTokens(block);
            }
        }

        // A missing metrics service, or a session with no recorded prompt size, yields 0. A value
        // of 0 means "no real figure".
        int realPromptTokens = metricsService != null
                ? metricsService.getLastRealPromptTokens(id) : 0;
        // A real prompt size wins whenever it is positive. Example: real 12000 and estimate 9000
        // give totalTokens 12000 with basis "real". Real 0 and estimate 9000 give 9000 with basis
        // "estimated".
        int totalTokens = realPromptTokens > 0 ? realPromptTokens : rawHistoryTokens;
        // The default window of 400_000 tokens is used only when no advanced config bean exists.
        int contextWindow = advancedConfig != null
                ? advancedConfig.getContextLengthTokens() : 400_000;
        // A window of 0 or less would divide by zero, so the ratio is forced to 0.0 instead.
        double usageRatio = contextWindow > 0 ? (double) totalTokens / contextWindow : 0.0;

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("totalTokens", totalTokens);
        stats.put("rawHistoryTokens", rawHistoryTokens);
        stats.put("basis", realPromptTokens > 0 ? "real" : "estimated");
        stats.put("contextWindow", contextWindow);
        // The ratio is rounded to three decimals. Example: 123456 / 400000 = 0.30864, then 308.64
        // is rounded to 309, which gives 0.309.
        stats.put("usageRatio", Math.round(usageRatio * 1000.0) / 1000.0);
        stats.put("messageCount", messages.size());
        // The budget depends only on the window size, not on this session's messages.
        stats.put("budget", MessageCompactionService.computeBudget(contextWindow));

        return ResponseEntity.ok(Map.of("success", true, "data", stats));
    }

    @PostMapping("/sessions/{id}/compact")
    public ResponseEntity<Map<String, Object>> compactSession(@PathVariable String id) {
        // As with context-stats, a missing store or compaction service returns 200, here with
        // success false.
        if (messageStore == null || compactionService == null) {
            return ResponseEntity.ok(Map.of("success", false,
                    "error", "compaction service unavailable"));
        }

        List<Message> messages = messageStore.loadAll(id);
        // An empty history is reported as a successful no-op, and the compaction service is not
        // called.
        if (messages.isEmpty()) {
            return ResponseEntity.ok(Map.of("success", true,
                    "data", Map.of("compacted", false, "reason", "no messages")));
        }

        CompactionResult result = compactionService.compact(id, messages);

        // When messages were compacted, the session state is asked to force compaction on the
        // session's next turn. This is skipped when no session state bean exists.
        if (result.wasCompacted() && sessionState != null) {
            sessionState.requestForceCompact(id);
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("compacted", result.wasCompacted());
        data.put("originalTokens", result.originalTokenEstimate());
        data.put("compactedTokens", result.compactedTokenEstimate());
        data.put("savedTokens", result.savedTokens());
        data.put("compactedCount", result.compactedCount());
        // forceNextTurn mirrors wasCompacted directly. It is not derived from whether the force
        // request above was actually made.
        data.put("forceNextTurn", result.wasCompacted());

        return ResponseEntity.ok(Map.of("success", true, "data", data));
    }

    /**
     * Estimates tokens for one block. Text counts its text, ToolUse counts its name plus its
     * input's toString, and ToolResult counts String.valueOf of its content. Any other block, a
     * Text with null text, a ToolResult with null content, or a missing estimator counts a flat
     * 10. Example: with no estimator, three messages of two blocks each give rawHistoryTokens 60.
     */
    private int estimateBlockTokens(ContentBlock block) {
        if (tokenEstimator == null) return 10;
        if (block instanceof ContentBlock.Text t && t.text() != null) {
            return tokenEstimator.estimateTokens(t.text());
        } else if (block instanceof ContentBlock.ToolUse tu) {
            int tokens = tu.name() != null ? tokenEstimator.estimateTokens(tu.name()) : 0;
            if (tu.input() != null) {
                // The input's toString form is estimated, so the count depends on how that object
                // prints itself.
                tokens += tokenEstimator.estimateTokens(tu.input().toString());
            }
            return tokens;
        } else if (block instanceof ContentBlock.ToolResult tr) {
            if (tr.content() != null) {
                return tokenEstimator.estimateTokens(String.valueOf(tr.content()));
            }
        }
        return 10;
    }
}

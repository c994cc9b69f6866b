package com.mivelor.server.agent;

import com.aliyun.odps.agentic.config.AgentFeatureSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.EventEmitterRegistry;
import com.mivelor.server.agent.core.dto.AgentRuntimeResult;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);

    private static final ObjectMapper EVENT_JSON = new ObjectMapper();

    private final AgentEngine agentEngine;
    private final SessionManager sessionManager;

    @Autowired(required = false) private EventEmitterRegistry eventEmitterRegistry;
    @Autowired(required = false) @Qualifier("agentRequestExecutor")
    private ExecutorService agentRequestExecutor;

    /**
     * Optional coding job service, injected lazily; auto-resume stays inactive when it is absent.
     */
    @Autowired(required = false) @Lazy
    private CodingJobService codingJobService;

    @Autowired(required = false) private AgentFeatureFlags agentFeatureFlags;

    // ── Auto-resume guard ──
    /**
     * Single-flight resume: sessions with a continuation queued or running. Failed enqueues
     * clear the marker immediately so executor pressure cannot strand a session.
     */
    private final Set<String> autoResumeInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Circuit breaker that counts consecutive auto-resume rounds per session in which the number
     * of unreported outcomes did not drop. Reset whenever it drops or no unreported outcomes
     * remain. After two such rounds the active resume is no longer dispatched.
     */
    private final Map<String, Integer> autoResumeNoProgress = new ConcurrentHashMap<>();
    /** 瞬时基础设施故障（如 llm_unreachable）的退避连续次数，按 session。 */
    private final Map<String, Integer> autoResumeInfraStreak = new ConcurrentHashMap<>();
    /**
     * A single daemon thread handles delayed re-enqueues only, so pending backoffs never block JVM
     * shutdown or occupy request executor slots.
     */
    private final ScheduledExecutorService infraResumeScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "infra-resume-backoff");
                t.setDaemon(true);
                return t;
            });

    /**
     * Returns whether the task was accepted. When updateSessionOnReject is true, a missing or
     * saturated executor marks the session failed and emits a busy error to its buffer.
     */
    private boolean submitBufferedAgentRequest(String sessionId, boolean updateSessionOnReject, Runnable task) {
        if (agentRequestExecutor == null) {
            log.error("[Agent] agentRequestExecutor unavailable for sessionId={}", sessionId);
            if (updateSessionOnReject) {
                handleRejectedBufferedRequest(sessionId);
            }
            return false;
        }

        try {
            agentRequestExecutor.execute(task);
            return true;
        } catch (RejectedExecutionException rejected) {
            log.warn("[Agent] Agent request rejected for sessionId={}", sessionId);
            if (updateSessionOnReject) {
                handleRejectedBufferedRequest(sessionId);
            }
            return false;
        }
    }

    // ── ParentResumeTrigger ──────────────────────────────
    // Lets the parent LLM auto-resume and pick up a child's outcome without user input.
    // Guard logic (single-flight + circuit-breaker) is enforced inside
    // enqueueCodingContinuationIfIdle(), not here.

    @Override
    public void onChildOutcomeReady(String parentSessionId) {
        enqueueCodingContinuationIfIdle(parentSessionId);
    }

    private void enqueueCodingContinuationIfIdle(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // Cheap feature gate: treat null flags/coding or autoResume=false as no-op.
        try {
            AgentFeatureSettings.CodingFlags coding = agentFeatureFlags != null ? agentFeatureFlags.getCoding() : null;
            if (coding == null || !coding.isAutoResume()) {
                return;
            }
            if (codingJobService == null) {
                return;
            }
            Session session = sessionManager != null ? sessionManager.getSession(sessionId) : null;
            if (session == null) {
                return;
            }
            if ("interrupted".equals(session.getStatus())) {
                return;
            }
            // A running loop will pick up outcomes itself; starting a second execution would run
            // concurrently for the same session.
            if (agentEngine.hasActiveLoop(sessionId)) {
                return;
            }
            // With nothing left to report, both counters are reset so a future child outcome
            // starts from a clean slate.
            if (!codingJobService.hasUnreportedNonCancelledOutcomes(sessionId)) {
                autoResumeNoProgress.remove(sessionId);
                autoResumeInfraStreak.remove(sessionId);
                return;
            }
            // Circuit breaker: after two rounds in a row without progress, stop dispatching
            // active resumes for this session.
            if (autoResumeNoProgress.getOrDefault(sessionId, 0) >= 2) {
                log.warn("[Agent] autoResume circuit-open for sessionId={} after {} no-progress rounds; "
                        + "giving up active resume (passive backfeed on next user turn still applies)",
                        sessionId, 2);
                return;
            }
            // add() returns false when the session already has a continuation queued or running;
            // this is the single-flight gate.
            if (!autoResumeInFlight.add(sessionId)) {
                return;
            }
            // If submission is refused or throws, the marker is dropped here so a later outcome
            // can trigger a new attempt.
            boolean submitted = false;
            try {
                // Passes false so executor rejection does not mark the session failed; an
                // auto-resume that could not be queued leaves the session state untouched.
                submitted = submitBufferedAgentRequest(sessionId, false, buildCodingContinuationTask(sessionId));
            } finally {
                if (!submitted) {
                    autoResumeInFlight.remove(sessionId);
                }
            }
        } catch (RuntimeException ex) {
            // Any runtime failure in the gates or submission must also release the marker;
            // otherwise the session would stay blocked from auto-resume.
            autoResumeInFlight.remove(sessionId);
            log.warn("[Agent] autoResume enqueue failed for sessionId={}: {}", sessionId, ex.toString());
        }
    }

    /**
     * 判定 auto-resume 轮次失败是否属于"瞬时基础设施故障"（目前：LLM 端点连不上）。
     * 这类失败不消耗 no-progress 断路器，而是退避重试。
     */
    private static boolean isInfraTransientResumeFailure(AgentRuntimeResult outcome, Throwable abnormalCause) {
        if (outcome != null && outcome.getErrorDetail() != null
                && "llm_unreachable".equals(outcome.getErrorDetail().get("failureClass"))) {
            return true;
        }
        // Walks the whole cause chain because network exceptions usually arrive wrapped inside
        // runtime or execution exceptions.
        for (Throwable t = abnormalCause; t != null; t = t.getCause()) {
            if (t instanceof ConnectException
                    || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException
                    || t instanceof HttpConnectTimeoutException) {
                return true;
            }
            // A SocketTimeoutException counts only when its message mentions "connect". A null
            // message or a read timeout falls through and is treated as ordinary lack of progress.
            if (t instanceof SocketTimeoutException) {
                // 只把"连接阶段"超时算作基础设施故障，读超时按业务进展判定
                String m = t.getMessage();
                if (m != null && m.toLowerCase(Locale.ROOT).contains("connect")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Runnable buildCodingContinuationTask(String sessionId) {
        return () -> {
            // Set once a terminal event reaches the buffer, either through the tracked emitter or
            // the catch block, so the backstop does not emit a second completion.
            AtomicBoolean terminalEmitted = new AtomicBoolean(false);
            // Track the execute() result and any abnormal throwable so the finally block can
            // classify the round (infra-transient failure vs. no progress).
            AgentRuntimeResult outcome = null;
            Throwable abnormalCause = null;
            // Snapshot the unreported count so finally can tell whether this round made progress.
            int unreportedBefore = codingJobService != null
                    ? codingJobService.countUnreportedNonCancelledOutcomes(sessionId) : 0;
            try {
                Session session = sessionManager.getSession(sessionId);
                if (session == null) {
                    return;
                }
                String goal = session.getGoal();
                String turnId = session.nextTurnId();
                session.setCurrentTurnId(turnId);
                // Each auto-resume gets a random anchor id so it is distinct from user-initiated
                // turns and from other resumes.
                String anchorId = "auto-resume-" + UUID.randomUUID();
                sessionManager.prepareForDirectExecution(
                        sessionId,
                        null,
                        goal,
                        anchorId,
                        "正在根据子任务结果继续…");
                // Announce the act/executing state to the buffer.
                emitToBuffer(sessionId, "mode_changed", Map.of(
                        "mode", "act",
                        "runState", "executing",
                        "planApprovalStatus", "not_required"
                ));
                Consumer<Map<String, Object>> normalEmitter = trackTerminalEvents(
                        terminalEmitted,
                        event -> handleBufferedExecutionEvent(sessionId, event));
                // When a registry exists, events raised during execute are routed through the
                // tracking emitter; without one, execution still runs but only the backstop
                // reports completion.
                outcome = (eventEmitterRegistry != null
                        ? eventEmitterRegistry.runWithEmitter(sessionId, normalEmitter,
                                () -> agentEngine.execute(sessionId, goal, turnId))
                        : agentEngine.execute(sessionId, goal, turnId));
            } catch (Throwable t) {
                // Kept for the finally block so connection-level failures can be classified as
                // infra-transient rather than no progress.
                abnormalCause = t;
                log.error("[Agent] autoResume continuation error for sessionId={}", sessionId, t);
                try {
                    sessionManager.updateRunContext(sessionId, "act", "failed", null);
                    sessionManager.updateSession(sessionId, "failed", Map.of("error", String.valueOf(t.getMessage())));
                    emitToBuffer(sessionId, "error", Map.of("error", String.valueOf(t.getMessage()), "errorClass", t.getClass().getName()));
                    // Marked terminal only after the error event is emitted; if emitting throws,
                    // the flag stays false and the backstop still emits.
                    terminalEmitted.set(true);
                } catch (Throwable inner) {
                    log.error("[Agent] autoResume failed to emit error event (will rely on backstop)", inner);
                }
            } finally {
                // Runs before classification so the buffer always receives a terminal event, even
                // when the task returned early or the error path itself threw.
                emitBackstopCompleteIfNeeded(sessionId, terminalEmitted, abnormalCause, outcome);
                // 基础设施瞬时故障（LLM 端点连不上等）不消耗 no-progress 断路器，改用独立退避计数重试。
                boolean infra = isInfraTransientResumeFailure(outcome, abnormalCause);
                int unreportedAfter = codingJobService != null
                        ? codingJobService.countUnreportedNonCancelledOutcomes(sessionId) : 0;
                // Progress means the unreported count fell during this round. Progress clears both
                // counters, an infra failure without progress bumps only the backoff streak, and
                // anything else counts toward the circuit breaker.
                if (codingJobService != null) {
                    if (unreportedAfter < unreportedBefore) {
                        autoResumeNoProgress.remove(sessionId);
                        autoResumeInfraStreak.remove(sessionId);
                    } else if (infra) {
                        autoResumeInfraStreak.merge(sessionId, 1, Integer::sum);
                    } else {
                        autoResumeNoProgress.merge(sessionId, 1, Integer::sum);
                    }
                }
                // The in-flight marker must be released before re-enqueueing, otherwise the
                // recursive enqueueCodingContinuationIfIdle call would see the session as busy and
                // drop the follow-up.
                autoResumeInFlight.remove(sessionId);
                int infraStreak = autoResumeInfraStreak.getOrDefault(sessionId, 0);
                // Infra failures retry on a timer up to eight consecutive times; after that the
                // session waits for a manual or user-driven turn instead of looping forever.
                if (infra && infraStreak > 0 && infraStreak <= 8) {
                    // Backoff doubles from 5s per consecutive infra failure, with the exponent
                    // capped at 4: streak 1→5s, 2→10s, 3→20s, 4→40s, 5 and later→80s. The 90s
                    // ceiling is never reached with these values.
                    long delayMs = Math.min(5_000L * (1L << Math.min(infraStreak - 1, 4)), 90_000L);
                    log.info("[Agent] infra-transient resume failure; backoff re-enqueue "
                            + "in {}ms (streak={}) sessionId={}", delayMs, infraStreak, sessionId);
                    infraResumeScheduler.schedule(
                            () -> enqueueCodingContinuationIfIdle(sessionId), delayMs, TimeUnit.MILLISECONDS);
                } else if (infra) {
                    log.warn("[Agent] infra backoff streak exhausted ({}); leaving to manual/next user turn sessionId={}",
                            infraStreak, sessionId);
                } else {
                    // A non-infra round immediately tries the next continuation; the enqueue gates
                    // (no unreported outcomes, two no-progress rounds, active loop) are what stop
                    // this chain.
                    enqueueCodingContinuationIfIdle(sessionId);
                }
            }
        };
    }

    private void handleRejectedBufferedRequest(String sessionId) {
        String message = "系统繁忙，请稍后重试";
        if (sessionId != null && !sessionId.isBlank()) {
            Session session = sessionManager.getSession(sessionId);
            if (session != null) {
                sessionManager.updateRunContext(sessionId,
                        session.getMode() != null ? session.getMode() : "act",
                        "failed",
                        session.getPlanApprovalStatus());
                sessionManager.updateSession(sessionId, "failed", Map.of("error", message));
            }
        }
        // Emits even when sessionId is blank or the session is unknown, so a waiting client still
        // receives the busy error.
        emitToBuffer(sessionId, "error", Map.of("error", message));
    }

    private String toJson(Object obj) {
        try {
            return EVENT_JSON.writeValueAsString(obj);
        } catch (JsonProcessingException failure) {
            throw new IllegalArgumentException("Unable to serialize agent event payload", failure);
        }
    }

    /**
     * Returns null for null or unsupported types. List elements that are null are skipped and the
     * rest are converted with String.valueOf.
     */
    private List<String> extractStringList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
            return result;
        }
        if (value instanceof String[] array) {
            // Returns an immutable list, unlike the mutable list built for List input.
            return List.of(array);
        }
        return null;
    }
}

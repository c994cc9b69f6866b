package com.mivelor.server.agent;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionLifecycleEvent;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import jakarta.servlet.http.HttpServletResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Agent API 控制器
 * 提供会话管理和 SSE 流式执行接口
 */
@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);

    // ==================== 快速路由指标计数器 ====================

    /** 总直连命中次数 */
    private static final LongAdder DIRECT_SKILL_HITS = new LongAdder();

    /** 各 routeKind 的命中次数 */
    private static final Map<String, LongAdder> ROUTE_HIT_COUNTS = new ConcurrentHashMap<>();
    /** 各 routeKind 的累计延迟（毫秒） */
    private static final Map<String, LongAdder> ROUTE_LATENCY_TOTAL_MS = new ConcurrentHashMap<>();
    /** 各 routeKind 的延迟计数 */
    private static final Map<String, LongAdder> ROUTE_LATENCY_COUNTS = new ConcurrentHashMap<>();

    private final AgentEngine agentEngine;
    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;

    /**
     * 发射器手柄
     * 持有 SseEmitter 引用和按会话串行发送的 SerializedSseWriter
     */
    private static final class EmitterHandle {
        final SseEmitter emitter;
        final SerializedSseWriter writer;
        final String sessionId;
        final long createdAt = System.currentTimeMillis();
        final AtomicBoolean closed = new AtomicBoolean(false);

        // Per-handle guard so padding is sent at most once.
        final AtomicBoolean paddingSent = new AtomicBoolean(false);

        // SSE 心跳相关字段
        final AtomicInteger heartbeatFailures = new AtomicInteger(0);
        volatile ScheduledFuture<?> heartbeatTask;

        EmitterHandle(SseEmitter emitter, String sessionId, SerializedSseWriter.SendErrorHandler errorHandler) {
            this.emitter = emitter;
            this.sessionId = sessionId;
            this.writer = new SerializedSseWriter(emitter, errorHandler);
        }

        boolean isActive() {
            return !closed.get();
        }

        /**
         * compareAndSet makes only the first caller see true. Only that caller cancels the
         * heartbeat, with cancel(false) so a heartbeat already running is not interrupted. Callers
         * use the return value to run cleanup exactly once.
         */
        boolean markClosed() {
            boolean first = closed.compareAndSet(false, true);
            if (first && heartbeatTask != null) {
                heartbeatTask.cancel(false);
            }
            return first;
        }
    }

    private final Map<String, EmitterHandle> activeHandles = new ConcurrentHashMap<>();
    private final Map<SseEmitter, EmitterHandle> emitterHandles = new ConcurrentHashMap<>();

    // 一次性 WARN 标记 — 记录已对哪些 session 发过"无 active SSE client"WARN；
    // 后续同 session 的事件只打 DEBUG 级。
    private final Set<String> noListenerWarnedSessions = ConcurrentHashMap.newKeySet();

    private final AgentRunMetricsService metricsService;

    /**
     * 最近消息指纹缓存（用于 2 秒窗口内去重）。
     */
    private final ConcurrentHashMap<String, Long> recentMessageFingerprints =
        new ConcurrentHashMap<>();

    /** 统一事件记录服务 — 用于记录 SSE 事件 */
    @Autowired(required = false)
    private EventRecorder eventRecorder;

    /** 工具激活服务 — 用于拦截子任务内部专用 skill 的直接调用 */
    @Autowired(required = false)
    private ToolActivationService toolActivationService;

    /**
     * 从检查点恢复执行
     * Body: { "checkpointId": "cp_abc123" }
     */
    public ResponseEntity<Map<String, Object>> resumeFromCheckpoint(
            String id,
            Map<String, String> request) {
        String checkpointId = request.get("checkpointId");
        if (checkpointId == null || checkpointId.isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "error", "checkpointId is required"));
        }
        // 校验检查点合法性
        if (!agentEngine.isCheckpointResumable(checkpointId)) {
            return ResponseEntity.badRequest()
                    .body(Map.of("success", false, "resumed", false, "error", "checkpoint not found or expired"));
        }
        // The checkpoint is stored on the session before resuming, so resumeSession can pick it
        // up.
        sessionManager.setResumeCheckpoint(id, checkpointId);
        return resumeSession(id);
    }

    /**
     * Sends an event through the emitter's active handle; when there is none, the event is
     * dropped and logged (WARN once per session, DEBUG afterwards).
     */
    private boolean sendEvent(SseEmitter emitter, String type, Object data) {
        EmitterHandle handle = emitterHandles.get(emitter);
        if (handle == null || !handle.isActive()) {
            // Every emitter with no registered handle shares the key "unknown", so only the first
            // such emitter ever gets a WARN. Real sessions each get one WARN, after which further
            // skips are logged at DEBUG.
            String warnKey = handle != null ? handle.sessionId : "unknown";
            if (noListenerWarnedSessions.add(warnKey)) {
                log.warn("[Agent] Skipping event {} - no active SSE client (emitter completed/detached, session={}); backend run continues but its events reach no listener",
                         type, warnKey);
            } else {
                log.debug("[Agent] Skipping event {} - emitter already completed", type);
            }
            return false;
        }
        return sendEmitterPayload(handle, type, data);
    }

    private boolean sendRawBufferedEvent(SerializedSseWriter writer, Map<String, Object> event) {
        if (writer == null) {
            return false;
        }
        SseEmitter.SseEventBuilder builder = SseEmitter.event().data(toJson(event));
        // The SSE id is set only when eventId is a String; any other type is left out of the id
        // field.
        if (event.get("eventId") instanceof String eventId) {
            builder.id(eventId);
        }
        return writer.send(builder);
    }

    /**
     * Send an event through the per-session writer, recording it with
     * {@code eventRecorder} first when SSE recording is enabled and counting the sent bytes.
     */
    private boolean sendEmitterPayload(EmitterHandle handle, String type, Object data) {
        if (handle == null) {
            return false;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("data", data);
        // The event is recorded before it is written, so a recorded event may never have reached
        // the client.
        if (eventRecorder != null && eventRecorder.isSseRecordingEnabled()) {
            eventRecorder.recordSseEvent(handle.sessionId, event);
        }
        String jsonPayload = toJson(event);
        boolean queued = handle.writer.sendEvent(type, jsonPayload);
        // Bytes are counted only for queued events, and are measured as UTF-8 byte length rather
        // than character count.
        if (queued && metricsService != null) {
            long bytes = jsonPayload.getBytes(StandardCharsets.UTF_8).length;
            metricsService.recordSseBytes(handle.sessionId, bytes);
        }
        return queued;
    }

    /**
     * Clean up EmitterHandle and associated resources when an SSE send fails.
     */
    private void cleanupHandleOnSendFailure(EmitterHandle handle, SseEmitter emitter) {
        if (handle == null) {
            return;
        }
        // When the handle was already closed, the maps are left untouched and nothing is logged a
        // second time.
        if (!handle.markClosed()) {
            return; // Already closed
        }
        // The two-argument remove drops the session entry only while it still maps to this handle.
        // A newer handle registered for the same session stays in place.
        activeHandles.remove(handle.sessionId, handle);
        emitterHandles.remove(emitter);
        log.info("[Agent] SSE channel detached for session {} after send failure; backend run remains active",
            handle.sessionId);
    }

    private String describeError(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        return error.getClass().getSimpleName();
    }

    private boolean isExpectedClientDisconnect(Throwable error) {
        Throwable current = error;
        // The whole cause chain is walked, so a disconnect wrapped inside other exceptions is
        // still recognised. Classes are matched by simple name, which needs no compile-time
        // dependency on the servlet container's exception types.
        while (current != null) {
            String simpleName = current.getClass().getSimpleName();
            if ("ClientAbortException".equals(simpleName) ||
                "EofException".equals(simpleName) ||
                "EOFException".equals(simpleName)) {
                return true;
            }

            String message = current.getMessage();
            if (message != null) {
                // Messages are lower-cased with Locale.ROOT so the substring match does not depend
                // on the server's default locale.
                String normalized = message.toLowerCase(Locale.ROOT);
                if (normalized.contains("broken pipe") ||
                    normalized.contains("connection reset") ||
                    normalized.contains("forcibly closed") ||
                    normalized.contains("response not usable after response errors")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    private boolean sendSessionDetailLifecycleEvent(SerializedSseWriter writer, String sessionId, SessionLifecycleEvent event) {
        // Returning true means "nothing failed". Events that are null, or that belong to another
        // session, count as handled, not as send failures.
        if (event == null || sessionId == null) {
            return true;
        }

        switch (event.type()) {
            case CREATED:
            case UPDATED:
                if (!sessionId.equals(event.sessionId())) {
                    return true;
                }
                Session session = sessionManager.getSession(sessionId);
                if (session == null) {
                    return true;
                }
                return writer.sendEvent("session_state", toJson(Map.of(
                    "type", "session_state",
                    "data", Map.of(
                        "session", toLiveSessionPayload(session),
                        "timestamp", event.timestamp()
                    )
                )));
            // Keepalive is the only type forwarded without checking that the event's session
            // matches this stream.
            case KEEPALIVE:
                return writer.sendEvent("keepalive", toJson(Map.of(
                    "type", "keepalive",
                    "data", Map.of("timestamp", event.timestamp())
                )));
            case DELETED:
                if (!sessionId.equals(event.sessionId())) {
                    return true;
                }
                boolean deletedSent = writer.sendEvent("session_deleted", toJson(Map.of(
                    "type", "session_deleted",
                    "data", Map.of("sessionId", sessionId, "timestamp", event.timestamp())
                )));
                // After the deletion notice is queued, the stream is closed once pending writes
                // drain. The notice goes out before completion, and this happens whether or not
                // the send succeeded.
                writer.completeAfterPendingWrites();
                return deletedSent;
            case DELETE_FAILED:
                if (!sessionId.equals(event.sessionId())) {
                    return true;
                }
                boolean deleteFailedSent = writer.sendEvent("session_delete_failed", toJson(Map.of(
                    "type", "session_delete_failed",
                    "data", Map.of("sessionId", sessionId, "timestamp", event.timestamp())
                )));
                writer.completeAfterPendingWrites();
                return deleteFailedSent;
            default:
                return true;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asEventMap(Object data) {
        // Always returns a fresh copy, so later changes made by the session layer do not alter the
        // engine's map. Non-map data becomes an empty map.
        if (data instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) data);
        }
        return new LinkedHashMap<>();
    }

    /** Client-supplied user message id; null if absent, blank or longer than 128 chars. */
    private static String sanitizeClientMessageId(Object raw) {
        // Examples: " abc " becomes "abc", "   " becomes null, and a 129-character id becomes
        // null. Non-strings are also treated as absent.
        if (raw instanceof String s) {
            String t = s.trim();
            return (t.isEmpty() || t.length() > 128) ? null : t;
        }
        return null;
    }

    /**
     * Builds user_message metadata for {@link Session#addMessage}: {@code turnId} plus
     * optional {@code id} (client message id) so appendSessionMessageIfNeeded can dedupe by id.
     */
    private static Map<String, Object> buildUserMessageMetadata(String turnId, String clientUserMessageId) {
        // Returns the shared immutable empty map when there is nothing to add; callers treat empty
        // metadata as no metadata.
        if (turnId == null && clientUserMessageId == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        if (turnId != null) {
            meta.put("turnId", turnId);
        }
        if (clientUserMessageId != null) {
            meta.put("id", clientUserMessageId);
        }
        return meta;
    }

    /**
     * 追加消息到 Session 历史（如果不是重复的）
     * 通过 SessionManager.applySessionMutation 写入
     */
    private void appendSessionMessageIfNeeded(String sessionId, String role, String content, Map<String, Object> metadata) {
        // Null or blank content is never appended. The 2-second fingerprint check runs before the
        // session mutation, so a rapid repeat never reaches the session at all.
        if (sessionId == null || role == null || content == null || content.isBlank()) {
            return;
        }
        if (isDuplicateMessage(sessionId, role, content)) {
            log.debug("[Agent] Skipping duplicate message within dedup window: sessionId={}, role={}", sessionId, role);
            return;
        }
        // 带客户端 id 时：同 id 且 role/content 一致视为重试，跳过；同 id 但内容不同则去掉 id 再追加。
        sessionManager.applySessionMutation(sessionId, s -> {
            List<Map<String, Object>> currentMessages = s.getMessages();
            Object clientId = metadata == null ? null : metadata.get("id");
            Map<String, Object> effectiveMetadata = metadata;
            // The client id takes part only when it is a non-blank String. It is matched against
            // the "id" field of every existing message, not just the last one.
            if (clientId instanceof String cid && !cid.isBlank()) {
                Map<String, Object> hit = currentMessages == null
                        ? null
                        : currentMessages.stream()
                        .filter(m -> cid.equals(m.get("id")))
                        .findFirst()
                        .orElse(null);
                if (hit != null) {
                    if (role.equals(String.valueOf(hit.get("role")))
                            && content.equals(String.valueOf(hit.get("content")))) {
                        log.warn("[Agent] userMessageId retry dedup hit, skip append: sessionId={}, id={}",
                            sessionId, cid);
                        return;
                    }
                    log.warn("[Agent] userMessageId collides with existing row (role/content mismatch), ignore client id and fallback append: sessionId={}, id={}",
                        sessionId, cid);
                    // The caller's metadata map is copied before the id is removed, so the
                    // caller's map is left unchanged.
                    effectiveMetadata = new LinkedHashMap<>(metadata);
                    effectiveMetadata.remove("id");
                }
            }
            // 与最后一条消息 role/content 相同时不再追加
            Map<String, Object> lastMsg = (currentMessages != null && !currentMessages.isEmpty())
                    ? currentMessages.get(currentMessages.size() - 1) : null;
            String lastRole = lastMsg != null ? String.valueOf(lastMsg.get("role")) : null;
            String lastContent = lastMsg != null ? String.valueOf(lastMsg.get("content")) : null;
            if (!Objects.equals(lastRole, role)
                    || !Objects.equals(lastContent, content)) {
                // 无 metadata 时走无 metadata 分支；有 metadata 再带上 metadata 字段。
                if (effectiveMetadata != null && !effectiveMetadata.isEmpty()) {
                    s.addMessage(role, content, effectiveMetadata);
                } else {
                    s.addMessage(role, content);
                }
            }
        });
    }

    /**
     * 检查消息是否在去重窗口内（2 秒）
     */
    private boolean isDuplicateMessage(String sessionId, String role, String content) {
        // The fingerprint is the raw concatenation of session, role and content. Two calls count
        // as duplicates only when all three match exactly, including whitespace.
        String fingerprint = sessionId + ":" + role + ":" + content;
        long now = System.currentTimeMillis();

        // 清理过期的指纹（超过 2 秒的）
        recentMessageFingerprints.entrySet().removeIf(e -> now - e.getValue() > 2000);

        // putIfAbsent returns the earlier timestamp, or null on the first sighting, in which case
        // it records now. For example, a fingerprint seen at t=1000 and again at t=2500 gives 1500
        // < 2000, so the second call is a duplicate.
        Long prev = recentMessageFingerprints.putIfAbsent(fingerprint, now);
        if (prev != null && now - prev < 2000) {
            return true; // 2 秒内重复
        }
        // An entry older than the window but not yet pruned (exactly 2000 ms old) is refreshed
        // rather than reported as a duplicate.
        if (prev != null) {
            // 指纹已存在但不在窗口内：刷新时间戳
            recentMessageFingerprints.put(fingerprint, now);
        }
        return false;
    }

    private void emitCanonicalExecutionEvent(SseEmitter emitter, String sessionId, String type, Map<String, Object> data) {
        sendEvent(emitter, type, data);
        // The event is sent to the client first and then applied to the session. Session state is
        // still updated when the client has gone.
        if (sessionId != null && sessionManager != null) {
            sessionManager.applyExecutionEvent(sessionId, type, data);
        }
    }

    /**
     * 直接执行 skill（快速路径）
     * 引擎事件经 handleExecutionEvent 转发
     */
    private void executeFastDirectSkill(SseEmitter emitter, String sessionId,
                                         String userMessage, String turnId,
                                         FastRequestRouter.FastRouteDecision decision) {
        sessionManager.prepareForDirectExecution(
            sessionId,
            userMessage,
            userMessage,
            turnId,
            "已识别为可直接执行的只读请求，正在调用 " + decision.getSkillName() + "…");
        // Events without a type are dropped here, before handleExecutionEvent's switch would
        // receive a null.
        agentEngine.executeDirectSkill(sessionId, userMessage, decision, event -> {
            if (event == null || event.get("type") == null) {
                return;
            }
            handleExecutionEvent(emitter, event, sessionId);
        });
    }

    /**
     * 通过 Slash 命令显式调用 skill（bypass LLM）
     * Body: { "sessionId": "uuid", "skillName": "mysql_metadata", "args": { "database": "mydb" } }
     */
    @SuppressWarnings("unchecked")
    public SseEmitter invokeSkillBySlash(Map<String, Object> request, HttpServletResponse httpResponse) {
        applyAntiBufferHeaders(httpResponse);
        String sessionId = request.get("sessionId") != null ? String.valueOf(request.get("sessionId")) : null;
        String skillName = request.get("skillName") != null ? String.valueOf(request.get("skillName")).trim() : null;
        Object rawArgs = request.get("args");
        Map<String, Object> args = rawArgs instanceof Map<?, ?>
                ? new LinkedHashMap<>((Map<String, Object>) rawArgs) : new LinkedHashMap<>();
        // confirmed/__perm* 系统字段不允许从用户 args 注入
        args.keySet().removeIf(k -> k != null && (k.equals("confirmed") || k.startsWith("__perm")));

        SseEmitter emitter = createExecuteEmitter();

        if (sessionId == null || sessionId.isBlank()) {
            // Validation errors are written straight to the emitter before any handle exists, so
            // they skip the per-session writer and the recorder. Send failures here are ignored
            // because the emitter is completed right after.
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "sessionId is required", "code", "MISSING_SESSION_ID"))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        if (skillName == null || skillName.isEmpty()) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "skillName is required", "code", "MISSING_SKILL_NAME"))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        if (!skillRegistry.hasSkill(skillName)) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                            "error", "skill not found: " + skillName, "code", "SKILL_NOT_FOUND"))); }
            catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        // 子任务内部专用工具不允许通过 Slash 直接调用
        if (toolActivationService != null && toolActivationService.isChildOnlyTool(skillName)) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "该工具为 AI Coding 子任务内部专用，无法直接调用。"
                            + "请用自然语言描述任务，AI 将通过 code 工具委派执行。",
                    "code", "CHILD_ONLY_SKILL", "skillName", skillName))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        Session existingSession = sessionManager.getSession(sessionId);
        // A session that does not exist yet passes this check; only an existing session of another
        // type is rejected.
        if (existingSession != null && !"agent".equals(existingSession.getType())
                && !"multi_agent".equals(existingSession.getType())) {
            try { emitter.send(SseEmitter.event().name("error").data(Map.of(
                    "error", "Only agent session can invoke skill", "code", "INVALID_SESSION_TYPE",
                    "actualType", existingSession.getType()))); } catch (Exception ignored) {}
            completeUnregisteredEmitter(emitter);
            return emitter;
        }

        EmitterHandle handle = configureEmitter(sessionId, emitter);
        String goal = "调用 skill: " + skillName;
        String responseAnchorId = request.get("responseAnchorId") != null
                ? String.valueOf(request.get("responseAnchorId")) : null;
        // Slash 命令显式触发的 skill 调用直接执行
        FastRequestRouter.FastRouteDecision decision = FastRequestRouter.FastRouteDecision.directSkill(
                skillName, args, "manual_slash_invoke");
        long startedAt = System.nanoTime();

        // Both branches return the same emitter; a rejected submission is left to
        // submitAgentRequest to report.
        if (!submitAgentRequest(sessionId, handle, true, () -> {
            try {
                executeFastDirectSkill(emitter, sessionId, goal, responseAnchorId, decision);
                handle.writer.completeAfterPendingWrites();
            } catch (Exception e) {
                log.error("[Agent] Slash direct skill invoke error: skill={}", skillName, e);
                if (sessionManager != null) {
                    sessionManager.updateSession(sessionId, "failed", Map.of(
                            "error", e.getMessage() != null ? e.getMessage() : "slash skill invoke failed",
                            "mode", "act",
                            "runState", "failed",
                            "planApprovalStatus", "not_required"
                    ));
                }
                // The error is sent while the handle is still active. Calling markClosed first
                // would make sendEvent drop it.
                sendEvent(emitter, "error", Map.of(
                        "error", e.getMessage() != null ? e.getMessage() : "slash skill invoke failed"
                ));
                handle.markClosed();
                handle.writer.completeAfterPendingWrites();
            } finally {
                // Runs on both success and failure, so every slash invocation adds one to
                // DIRECT_SKILL_HITS and to the per-kind counters.
                logRouteMetric("slash_direct_skill", decision.getKind().name(),
                        decision.getReason(), skillName, null,
                        elapsedMillis(startedAt), 0L, DIRECT_SKILL_HITS);
            }
        })) {
            return emitter;
        }
        return emitter;
    }

    private long elapsedMillis(long startedAtNanos) {
        // Clamped to zero so a negative difference between nanoTime readings never produces a
        // negative latency.
        return Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
    }

    /**
     * 根据路由决策生成路由标签
     */
    private String resolveRouteLabel(FastRequestRouter.FastRouteDecision decision, Session session, String analysisMode) {
        // Precedence: a multi_agent session or force mode wins over any routing decision.
        // Otherwise direct-skill, meta and lightweight-chat routes all map to fast_path, and
        // everything else maps to react.
        if (session != null && "multi_agent".equals(session.getType())) {
            return "multi_agent";
        }
        if ("force".equals(analysisMode)) {
            return "multi_agent";
        }
        if (decision.isDirectSkillRoute()) {
            return "fast_path";
        }
        if (decision.isMetaRoute() || decision.isLightweightChatRoute()) {
            return "fast_path";
        }
        return "react";
    }

    /**
     * 记录路由指标
     */
    private void logRouteMetric(String metricName, String routeKind, String reason,
                                String matchedSkill, String fallbackReason,
                                long latencyMs, long routingLatencyMs, LongAdder overallCounter) {
        overallCounter.increment();
        RouteMetricSnapshot snapshot = recordRouteMetric(routeKind, latencyMs);
        log.info("[Agent] Route metric: metric={}, routeKind={}, matchedSkill={}, reason={}, fallbackReason={}, latencyMs={}, routingLatencyMs={}, totalHits={}, routeHits={}, avgLatencyMs={}",
                metricName, routeKind, matchedSkill, reason, fallbackReason, latencyMs, routingLatencyMs,
                overallCounter.sum(), snapshot.routeHits(), snapshot.averageLatencyMs());
    }

    /**
     * 记录路由级别指标
     */
    private RouteMetricSnapshot recordRouteMetric(String routeKind, long latencyMs) {
        // computeIfAbsent creates one counter per routeKind on first use. The three maps are
        // updated separately, so the sums read at the same moment need not match exactly.
        LongAdder hitCounter = ROUTE_HIT_COUNTS.computeIfAbsent(routeKind, ignored -> new LongAdder());
        hitCounter.increment();
        LongAdder totalLatency = ROUTE_LATENCY_TOTAL_MS.computeIfAbsent(routeKind, ignored -> new LongAdder());
        totalLatency.add(Math.max(0L, latencyMs));
        LongAdder latencyCount = ROUTE_LATENCY_COUNTS.computeIfAbsent(routeKind, ignored -> new LongAdder());
        latencyCount.increment();
        long count = latencyCount.sum();
        // The average is integer division of total latency by count. For example, 3 hits totalling
        // 250 ms give 83 ms.
        long averageLatencyMs = count > 0 ? totalLatency.sum() / count : 0L;
        return new RouteMetricSnapshot(hitCounter.sum(), averageLatencyMs);
    }

    private record RouteMetricSnapshot(long routeHits, long averageLatencyMs) {
    }

    /**
     * 返回第一个非空的字符串值
     */
    private String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate != null) {
                // Blank candidates are skipped and the returned value is trimmed, so (null, "  ",
                // " ab ") yields "ab". Null candidates are skipped rather than turned into the
                // string "null".
                String value = String.valueOf(candidate).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * 处理引擎事件并转发到 SSE
     * 部分事件同时通过 {@code emitCanonicalExecutionEvent} 写入 Session
     */
    private void handleExecutionEvent(SseEmitter emitter, Map<String, Object> event, String sessionId) {
        // A null type would make the switch on a String throw. executeFastDirectSkill filters out
        // such events before they get here.
        String type = (String) event.get("type");
        Object data = event.get("data");

        switch (type) {
            case "plan_start":
                // 只转发 SSE；handle 不可用时丢弃
                sendEvent(emitter, "plan_start", data);
                break;
            case "plan":
                sendEvent(emitter, "plan", data);
                break;
            case "thought":
                emitCanonicalExecutionEvent(emitter, sessionId, "thought", asEventMap(data));
                break;
            case "tool_call":
                emitCanonicalExecutionEvent(emitter, sessionId, "tool_call", asEventMap(data));
                break;
            case "tool_result":
                emitCanonicalExecutionEvent(emitter, sessionId, "tool_result", asEventMap(data));
                break;
            case "step_start":
            case "step_complete":
            case "finish_deferred":
            case "completion_guard_blocked":
            case "task_type_changed":
            case "query_status":
            case "checklist_updated":
                // checklist_updated 只转发 SSE，其余同时写入 Session
                if ("checklist_updated".equals(type)) {
                    sendEvent(emitter, "checklist_updated", data);
                } else {
                    emitCanonicalExecutionEvent(emitter, sessionId, type, asEventMap(data));
                }
                break;
            case "complete":
                emitCanonicalExecutionEvent(emitter, sessionId, "complete", asEventMap(data));
                break;
            // This event updates session state only; clients on the stream never see it.
            case "plan_step_auto_skipped":
                // 不广播 SSE，仅持久化到 Session
                if (sessionId != null && sessionManager != null) {
                    sessionManager.applyExecutionEvent(sessionId, type, asEventMap(data));
                }
                break;
            case "plan_step_skipped_not_applicable":
            case "plan_step_skipped_by_tool":
                emitCanonicalExecutionEvent(emitter, sessionId, type, asEventMap(data));
                break;
            default:
                // 其他事件只转发 SSE
                sendEvent(emitter, type, data);
                break;
        }
    }

}

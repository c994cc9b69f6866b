package com.mivelor.server.agent;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionEventPublisher;
import com.mivelor.server.agent.session.SessionLifecycleEvent;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.sse.SerializedSseWriter;
import com.mivelor.server.coding.job.ParentResumeTrigger;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class AgentController implements ParentResumeTrigger {

    private static final Logger log = LoggerFactory.getLogger(AgentController.class);

    private final SessionManager sessionManager;
    private final SessionEventPublisher sessionEventPublisher;
    private final PendingConfirmationStore pendingConfirmationStore;

    @Autowired
    private AgentEventBuffer eventBuffer;

    public ResponseEntity<Map<String, Object>> renameSession(String id, Map<String, String> request) {
        if (sessionManager.getSession(id) == null) return ResponseEntity.notFound().build();
        String rawTitle = request != null ? request.get("title") : null;
        if (rawTitle == null || rawTitle.isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "error", "title required"));
        }
        // The raw title goes through deriveSessionTitle, and the response returns the title
        // actually stored. The title is locked so it is no longer derived automatically.
        String title = SessionManager.deriveSessionTitle(rawTitle);
        Session updated = sessionManager.applySessionMutation(id, session -> {
            session.setTitle(title);
            session.setTitleLocked(true);
        });
        // The session can disappear between the existence check and the mutation, so a null result
        // is handled as not found.
        if (updated == null) return ResponseEntity.notFound().build();
        return ResponseEntity.ok(Map.of("success", true, "id", id, "title", updated.getTitle()));
    }

    public SseEmitter streamSessionIndex(HttpServletResponse httpResponse) {
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createSessionIndexEmitter();
        AtomicBoolean closed = new AtomicBoolean(false);
        // These one-element arrays let the lambdas below reach the unsubscribe and close actions.
        // Those actions are only assigned after the writer and the subscription exist. Until then
        // they are no-ops, so an early call does nothing.
        Runnable[] unsubscribeRef = new Runnable[]{() -> {}};
        Runnable[] closeRef = new Runnable[]{() -> {}};

        SerializedSseWriter writer = createSerializedSseWriter(emitter, (eventType, error) -> {
            if (error instanceof IOException) {
                IOException io = (IOException) error;
                if (isExpectedClientDisconnect(io)) {
                    log.debug("[Agent] Client disconnected while sending event {}: {}", eventType, describeError(io));
                } else {
                    log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(io));
                }
            } else if (error != null) {
                log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(error));
            }
            // Every send failure ends the stream, whatever kind of error it was. Only the log
            // level depends on whether the client simply went away.
            closeRef[0].run();
        });

        Runnable close = () -> {
            // Timeout, completion, error, a failed send and the send-error handler can all reach
            // this. The compare-and-set makes sure unsubscribe and writer close run once.
            if (!closed.compareAndSet(false, true)) return;
            unsubscribeRef[0].run();
            writer.close();
        };
        closeRef[0] = close;

        // The subscription is live before the snapshot is sent. A lifecycle event that arrives in
        // between may therefore go out before the snapshot.
        unsubscribeRef[0] = sessionEventPublisher.subscribe(event -> {
            if (writer.isClosed()) return;
            if (!sendSessionIndexLifecycleEventSerialized(writer, event)) {
                close.run();
            }
        });

        emitter.onTimeout(close);
        emitter.onCompletion(close);
        emitter.onError(ex -> close.run());

        // The snapshot is sent after the timeout, completion and error callbacks are registered.
        // If it fails, close runs and the subscription is released.
        if (!writer.sendEvent("session_snapshot", toJson(Map.of(
                "type", "session_snapshot",
                "data", Map.of(
                        "sessions", listAgentSessionIndexItems(),
                        "timestamp", System.currentTimeMillis()
                )
        )))) {
            close.run();
        }
        return emitter;
    }

    protected SerializedSseWriter createSerializedSseWriter(SseEmitter emitter,
                                                            SerializedSseWriter.SendErrorHandler errorHandler) {
        return new SerializedSseWriter(emitter, errorHandler);
    }

    private boolean sendSessionIndexLifecycleEventSerialized(SerializedSseWriter writer,
                                                             SessionLifecycleEvent event) {
        if (writer.isClosed() || event == null) return false;
        // A missing session id is sent as an empty string, because Map.of rejects null values and
        // would throw inside the switch.
        String sessionId = event.sessionId() != null ? event.sessionId() : "";
        return switch (event.type()) {
            case KEEPALIVE -> writer.sendComment("ka");
            case CREATED, UPDATED -> {
                String eventType = event.type() == SessionLifecycleEvent.Type.CREATED
                        ? "session_created" : "session_updated";
                // The session is re-read at send time, so the index entry reflects its current
                // state, not the state when the event was raised. If it is already gone, only the
                // id is sent.
                Session session = event.sessionId() != null ? sessionManager.getSession(event.sessionId()) : null;
                Map<String, Object> sessionPayload = session != null
                        ? toSessionIndexPayload(session)
                        : Map.<String, Object>of("id", sessionId);
                yield writer.sendEvent(eventType, toJson(Map.of(
                        "type", eventType,
                        "data", Map.of(
                                "session", sessionPayload,
                                "sessionId", sessionId,
                                "timestamp", event.timestamp()
                        )
                )));
            }
            case DELETED -> writer.sendEvent("session_deleted", toJson(Map.of(
                    "type", "session_deleted",
                    "data", Map.of(
                            "sessionId", sessionId,
                            "timestamp", event.timestamp()
                    )
            )));
            case DELETE_FAILED -> writer.sendEvent("session_delete_failed", toJson(Map.of(
                    "type", "session_delete_failed",
                    "data", Map.of(
                            "sessionId", sessionId,
                            "timestamp", event.timestamp()
                    )
            )));
        };
    }

    public ResponseEntity<SseEmitter> streamSessionDetail(String id, HttpServletResponse httpResponse) {
        Session session = sessionManager.getSession(id);
        if (session == null) return ResponseEntity.notFound().build();
        applyAntiBufferHeaders(httpResponse);
        SseEmitter emitter = createSessionDetailEmitter();
        AtomicBoolean closed = new AtomicBoolean(false);
        Runnable[] unsubscribeRef = new Runnable[]{() -> {}};
        Runnable[] closeRef = new Runnable[]{() -> {}};

        SerializedSseWriter writer = createSerializedSseWriter(emitter, (eventType, error) -> {
            if (error instanceof IOException) {
                IOException io = (IOException) error;
                if (isExpectedClientDisconnect(io)) {
                    log.debug("[Agent] Client disconnected while sending event {}: {}", eventType, describeError(io));
                } else {
                    log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(io));
                }
            } else if (error != null) {
                log.warn("[Agent] Failed to send event {}: {}", eventType, describeError(error));
            }
            closeRef[0].run();
        });

        Runnable close = () -> {
            if (!closed.compareAndSet(false, true)) return;
            unsubscribeRef[0].run();
            writer.close();
        };
        closeRef[0] = close;

        unsubscribeRef[0] = sessionEventPublisher.subscribe(event -> {
            if (writer.isClosed()) return;
            // Only the id filter inside sendSessionDetailLifecycleEvent limits this stream to one
            // session. Any false return from it closes the stream.
            if (!sendSessionDetailLifecycleEvent(writer, id, event)) {
                close.run();
            }
        });

        emitter.onTimeout(close);
        emitter.onCompletion(close);
        emitter.onError(ex -> close.run());

        if (!writer.sendEvent("session_state", toJson(Map.of(
                "type", "session_state",
                "data", Map.of(
                        "session", toLiveSessionPayload(session),
                        "timestamp", System.currentTimeMillis()
                )
        )))) {
            close.run();
        }
        return ResponseEntity.ok(emitter);
    }

    private Map<String, Object> toFullSessionPayload(Session session) {
        // 无快照：enrich 与 carrier 投影各自读取 live 缓冲区。
        return toFullSessionPayload(session, null);
    }

    /**
     * 构建全量会话呈现载荷；{@code nextEventSeq}、{@code snapshotSequence} 及就地 enrich 的
     * contentBlocks 全部基于 {@code fixedSnapshot}，使同一次呈现共享同一 seq 坐标系。
     *
     * @param fixedSnapshot 本次呈现使用的单一物化快照；为 {@code null} 时回退到 live-buffer 路径。
     */
    private Map<String, Object> toFullSessionPayload(Session session,
                                                     AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        Map<String, Object> payload = session != null ? sessionManager.buildFullSessionPayload(session.getId()) : null;
        if (payload == null) return null;
        List<Map<String, Object>> pendingConfirmations = collectPendingConfirmations(session);
        if (!pendingConfirmations.isEmpty()) {
            payload.put("pendingConfirmations", pendingConfirmations);
        }
        int nextEventSeq;
        if (fixedSnapshot != null) {
            // With a fixed snapshot, the next expected seq is one past its last sequence. For
            // example, snapshotSequence 41 gives nextEventSeq 42, so a client resumes from the
            // same coordinates the blocks were built from.
            nextEventSeq = fixedSnapshot.snapshotSequence() + 1;
        } else {
            // Without a buffer, nextEventSeq is 0.
            nextEventSeq = eventBuffer != null ? eventBuffer.getNextSeq(session.getId()) : 0;
        }
        payload.put("nextEventSeq", nextEventSeq);
        if (fixedSnapshot != null) {
            payload.put("snapshotSequence", fixedSnapshot.snapshotSequence());
        }
        // 将事件缓冲区的 blocks 合并进助手消息的 contentBlocks。
        enrichMessagesWithContentBlocks(payload, session.getId(), fixedSnapshot);
        // 为仍在进行中的回复追加一个助手 carrier，blocks 取自同一快照。
        projectInFlightAssistantCarrier(payload, session, fixedSnapshot);
        return payload;
    }

    /**
     * 会话仍在运行且有当前 anchor 或 turn 时，若消息中尚无同一 identity 的助手消息，
     * 则向本次呈现的 {@code messages} 追加一个合成的 {@code assistant} carrier，
     * 其 {@code contentBlocks} 取自 {@code fixedSnapshot}（或 live 缓冲区）。
     * carrier 只存在于本次 payload 中。
     */
    private void projectInFlightAssistantCarrier(Map<String, Object> payload, Session session,
                                                 AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        if (eventBuffer == null || session == null) {
            return;
        }
        String runState = session.getRunState();
        // A null run state, or any of these finished or idle states, means no reply is in flight.
        // Any other state value counts as running.
        if (runState == null || "completed".equals(runState) || "cancelled".equals(runState)
                || "failed".equals(runState) || "stopped_early".equals(runState)
                || "idle".equals(runState)) {
            return;
        }
        String anchorId = session.getCurrentResponseAnchorId();
        String turnId = session.getCurrentTurnId();
        boolean hasAnchor = anchorId != null && !anchorId.isBlank();
        boolean hasTurn = turnId != null && !turnId.isBlank();
        if (!hasAnchor && !hasTurn) {
            return;
        }
        Object msgsObj = payload.get("messages");
        if (!(msgsObj instanceof List<?>)) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> messages = (List<Map<String, Object>>) msgsObj;
        // The anchor id takes priority over the turn id, matching resolveEnrichIdentity. The "a:"
        // and "t:" prefixes keep an anchor and a turn that share the same text from being treated
        // as equal.
        String targetIdentity = hasAnchor ? "a:" + anchorId : "t:" + turnId;
        // 已有同一 identity 的助手消息时不追加
        for (Map<String, Object> existing : messages) {
            if (existing == null || !"assistant".equals(existing.get("role"))) {
                continue;
            }
            if (targetIdentity.equals(resolveEnrichIdentity(existing))) {
                return;
            }
        }
        List<Map<String, Object>> blocks = materializedBlocksFor(session.getId(), anchorId, turnId, fixedSnapshot);
        // Null is checked here because the fixed snapshot path may return it. The live-buffer
        // result is only checked for emptiness.
        if (blocks == null || blocks.isEmpty()) {
            return;
        }
        Map<String, Object> carrier = new LinkedHashMap<>();
        carrier.put("role", "assistant");
        carrier.put("content", "");
        if (hasAnchor) {
            carrier.put("responseAnchorId", anchorId);
        }
        if (hasTurn) {
            carrier.put("turnId", turnId);
        }
        carrier.put("contentBlocks", blocks);
        // The timestamp is stored as a string, the same form that latestSessionMessage parses back
        // with Long.parseLong.
        carrier.put("timestamp", String.valueOf(session.getUpdatedAt()));
        // This marks the entry as synthetic. It is only added to this payload's message list.
        carrier.put("_inFlightProjection", true);
        messages.add(carrier);
    }

    /**
     * 就地为助手消息补充 contentBlocks。同一 identity 的多条助手消息只处理最后一条；
     * 已带 contentBlocks 的消息仅在传入 {@code fixedSnapshot} 时才重新填充。
     *
     * @param fixedSnapshot 本次呈现所用的单一物化快照；为 {@code null} 时回退 live 路径。
     */
    private void enrichMessagesWithContentBlocks(Map<String, Object> payload, String sessionId,
                                                 AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        if (eventBuffer == null) return;
        Object msgsObj = payload.get("messages");
        if (!(msgsObj instanceof List<?>)) return;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> messages = (List<Map<String, Object>>) msgsObj;

        // 每个 identity 最后一条助手消息的索引
        String[] identityOf = new String[messages.size()];
        Map<String, Integer> lastIndexByIdentity = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> msg = messages.get(i);
            if (msg == null || !"assistant".equals(msg.get("role"))) continue;
            String identity = resolveEnrichIdentity(msg);
            identityOf[i] = identity;
            if (identity != null) {
                // Later messages overwrite earlier ones, so each identity maps to the highest
                // index that has it.
                lastIndexByIdentity.put(identity, i);
            }
        }

        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> msg = messages.get(i);
            if (msg == null || !"assistant".equals(msg.get("role"))) continue;
            // metadata 不是 Map 时以消息本身代替
            Object metaObj = msg.get("metadata");
            // When the message has no metadata Map, the message itself is checked for
            // contentBlocks.
            Map<String, Object> metadata = metaObj instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : msg;

            // A fixed snapshot overwrites existing blocks so the whole payload uses one seq
            // coordinate system. Without one, only messages that lack blocks are filled in.
            if (!metadata.containsKey("contentBlocks") || fixedSnapshot != null) {
                String anchorId = metadata.get("responseAnchorId") instanceof String s ? s : null;
                String turnId = metadata.get("turnId") instanceof String s ? s : null;
                // 兼容顶层元数据字段
                if (anchorId == null && turnId == null) {
                    anchorId = msg.get("responseAnchorId") instanceof String s ? s : null;
                    turnId = msg.get("turnId") instanceof String s ? s : null;
                }
                if (anchorId != null || turnId != null) {
                    if (identityOf[i] != null) {
                        Integer lastIdx = lastIndexByIdentity.get(identityOf[i]);
                        if (lastIdx != null && lastIdx != i) {
                            // 同一 identity 的较早条目保持原样
                            continue;
                        }
                    }

                    List<Map<String, Object>> blocks = materializedBlocksFor(sessionId, anchorId, turnId, fixedSnapshot);
                    // Empty results leave the message unchanged. Blocks are always written on the
                    // message itself, even when metadata is a separate Map.
                    if (!blocks.isEmpty()) {
                        msg.put("contentBlocks", blocks);
                    }
                }
            }
        }
    }

    /**
     * 按 anchor/turn 取物化 blocks：{@code fixedSnapshot} 非 null 时取自该快照，
     * 否则取自 live 缓冲区。
     */
    private List<Map<String, Object>> materializedBlocksFor(String sessionId, String anchorId, String turnId,
                                                            AgentEventBuffer.MaterializedSnapshot fixedSnapshot) {
        if (fixedSnapshot != null) {
            return fixedSnapshot.blocksFor(anchorId, turnId);
        }
        return eventBuffer.getMaterializedBlocks(sessionId, anchorId, turnId);
    }

    /**
     * 助手消息的投影 identity(无则 null)：优先 {@code responseAnchorId},否则 {@code turnId}。
     */
    private static String resolveEnrichIdentity(Map<String, Object> msg) {
        Object metaObj = msg.get("metadata");
        Map<String, Object> metadata = metaObj instanceof Map<?, ?> m
                ? (Map<String, Object>) m : msg;
        String anchorId = metadata.get("responseAnchorId") instanceof String s ? s : null;
        String turnId = metadata.get("turnId") instanceof String s ? s : null;
        // Top-level fields are only consulted when metadata holds neither key. A metadata map with
        // just one of them hides both top-level fields.
        if (anchorId == null && turnId == null) {
            anchorId = msg.get("responseAnchorId") instanceof String s ? s : null;
            turnId = msg.get("turnId") instanceof String s ? s : null;
        }
        // Blank ids are treated as absent, so a blank anchor falls through to the turn.
        if (anchorId != null && !anchorId.isBlank()) return "a:" + anchorId;
        if (turnId != null && !turnId.isBlank()) return "t:" + turnId;
        return null;
    }

    private Map<String, Object> toLiveSessionPayload(Session session) {
        Map<String, Object> payload = session != null ? sessionManager.buildLiveSessionPayload(session.getId()) : null;
        if (payload == null) return null;
        List<Map<String, Object>> pendingConfirmations = collectPendingConfirmations(session);
        if (!pendingConfirmations.isEmpty()) {
            payload.put("pendingConfirmations", pendingConfirmations);
        }
        return payload;
    }

    private List<Map<String, Object>> listAgentSessionIndexItems() {
        return sessionManager.listSessions().stream()
                .filter(session -> "agent".equals(session.getType()))
                .map(this::toSessionIndexPayload)
                .collect(Collectors.toList());
    }

    private List<Map<String, Object>> collectPendingConfirmations(Session session) {
        if (session == null || session.getPendingConfirmationIds() == null || session.getPendingConfirmationIds().isEmpty()) {
            return Collections.emptyList();
        }
        return session.getPendingConfirmationIds().stream()
                .map(pendingConfirmationStore::get)
                .filter(Objects::nonNull)
                .map(LinkedHashMap::new)
                .collect(Collectors.toList());
    }

    private Map<String, Object> toSessionIndexPayload(Session session) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", session.getId());
        payload.put("type", session.getType());
        payload.put("title", session.getTitle());
        payload.put("titleLocked", session.isTitleLocked());
        payload.put("status", session.getStatus());
        payload.put("goal", session.getGoal());
        payload.put("createdAt", session.getCreatedAt());
        payload.put("updatedAt", session.getUpdatedAt());
        payload.put("mode", session.getMode());
        payload.put("runState", session.getRunState());
        payload.put("planApprovalStatus", session.getPlanApprovalStatus());
        payload.put("detailStatus", "index");
        payload.put("stateVersion", session.getStateVersion());
        payload.put("messageCount", session.getMessageCount());
        payload.put("latestUserMessage", latestSessionMessage(session, "user"));
        Map<String, Object> latestAssistant = latestSessionMessage(session, "assistant");
        String latestSummary = latestAssistantSummary(session);
        Map<String, Object> latestProgress = session.getLatestProgressSnapshot() != null
                ? new LinkedHashMap<>(session.getLatestProgressSnapshot())
                : null;
        payload.put("latestAssistantMessage", latestAssistant);
        payload.put("latestAssistantSummary", latestSummary);
        payload.put("pendingClarification", session.getPendingClarification());
        payload.put("pendingConfirmationIds",
                session.getPendingConfirmationIds() != null
                        ? new ArrayList<>(session.getPendingConfirmationIds())
                        : Collections.emptyList());
        payload.put("pendingConfirmations", collectPendingConfirmations(session));
        payload.put("checklist", session.getChecklist() != null
                ? new ArrayList<>(session.getChecklist())
                : Collections.emptyList());
        payload.put("bridgeMetadata", session.getBridgeMetadata() != null
                ? new LinkedHashMap<>(session.getBridgeMetadata())
                : null);
        payload.put("latestProgressSnapshot", latestProgress);
        // This must run after latestAssistant and latestProgress are put into the payload. It
        // removes text in place from those same copied maps.
        deduplicateTerminalIndexText(session.getRunState(), latestAssistant, latestSummary, latestProgress);
        payload.put("plan", extractPlanSnapshot(session));
        payload.put("currentResponseAnchorId", session.getCurrentResponseAnchorId());
        payload.put("scheduledTaskId", session.getScheduledTaskId());
        payload.put("triggerType", session.getTriggerType());
        return payload;
    }

    private static void deduplicateTerminalIndexText(String runState,
                                                     Map<String, Object> latestAssistant,
                                                     String latestSummary,
                                                     Map<String, Object> latestProgress) {
        // This list of terminal states differs from latestAssistantSummary, which checks status
        // and leaves out "cancelled". The two checks are not interchangeable.
        boolean terminal = "completed".equals(runState)
                || "failed".equals(runState)
                || "stopped_early".equals(runState)
                || "cancelled".equals(runState);
        if (!terminal || latestSummary == null) return;
        // When the summary text equals the assistant content or the progress text, the duplicate
        // field is removed. The text is then sent only once, as latestAssistantSummary.
        if (latestAssistant != null && latestSummary.equals(latestAssistant.get("content"))) {
            latestAssistant.remove("content");
        }
        if (latestProgress != null) {
            if (latestSummary.equals(latestProgress.get("summary"))) {
                latestProgress.remove("summary");
            }
            if (latestSummary.equals(latestProgress.get("message"))) {
                latestProgress.remove("message");
            }
        }
    }

    private Map<String, Object> latestSessionMessage(Session session, String role) {
        if (session == null || session.getMessages() == null) return null;
        List<Map<String, Object>> messages = session.getMessages();
        for (int index = messages.size() - 1; index >= 0; index--) {
            Map<String, Object> message = messages.get(index);
            // A null entry in the message list would throw here. Blank or non-string content is
            // skipped, so the result is the newest message with real text.
            if (!role.equals(message.get("role"))) continue;
            if (!(message.get("content") instanceof String content) || content.isBlank()) continue;
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("role", message.get("role"));
            payload.put("content", message.get("content"));
            Object timestampObj = message.get("timestamp");
            String timestamp = timestampObj != null ? String.valueOf(timestampObj) : null;
            if (timestamp != null) {
                // A timestamp that does not parse as a long falls back to the session's updatedAt.
                // For example, "1700" becomes 1700L, while "abc" becomes updatedAt.
                try { payload.put("timestamp", Long.parseLong(timestamp)); }
                catch (NumberFormatException e) { payload.put("timestamp", session.getUpdatedAt()); }
            } else {
                payload.put("timestamp", session.getUpdatedAt());
            }
            return payload;
        }
        return null;
    }

    private Map<String, Object> extractPlanSnapshot(Session session) {
        // Precedence is current plan, then approved plan, then draft plan.
        if (session.getPlan() != null) return session.getPlan().toMap();
        if (session.getApprovedPlan() != null) return session.getApprovedPlan().toMap();
        if (session.getDraftPlan() != null) return session.getDraftPlan().toMap();
        return null;
    }

    private String latestAssistantSummary(Session session) {
        if (session == null) return null;
        // A result string only takes priority in a terminal status. Otherwise the fallbacks apply
        // in order: the final summary from the execution view, then the progress summary, then the
        // latest assistant text.
        boolean isTerminal = "completed".equals(session.getStatus())
                || "failed".equals(session.getStatus())
                || "stopped_early".equals(session.getStatus());
        if (isTerminal) {
            Object result = session.getResult();
            if (result instanceof String && !((String) result).isBlank()) {
                return (String) result;
            }
        }
        if (session.getExecutionView() instanceof Map<?, ?> executionView) {
            Object finalSummary = executionView.get("finalSummary");
            if (finalSummary instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        if (session.getLatestProgressSnapshot() instanceof Map<?, ?> progress) {
            Object summary = progress.get("summary");
            if (summary instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        Map<String, Object> latestAssistant = latestSessionMessage(session, "assistant");
        if (latestAssistant != null) {
            Object content = latestAssistant.get("content");
            if (content instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        return null;
    }

}

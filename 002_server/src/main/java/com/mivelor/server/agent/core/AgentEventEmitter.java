/*
 * Builds the JSON-ready payload maps that the agent loop sends to the front end, and wraps each
 * one as a {type, data} event handed to a caller-supplied Consumer. The builders replace nulls
 * with defaults or leave optional fields out, so every payload has a fixed shape. The emit*
 * helpers are the only methods that call the consumer, and each one goes through the general emit
 * method. The tool-result path works in layers: buildCanonicalToolResultEvent reads a raw
 * observation map, buildCanonicalToolResultData formats it with ResultFormatter,
 * sanitizeToolResultRawResult strips large fields, and copyCompletionMetadata merges completion
 * fields. No state is shared between calls.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.dto.AgentDisplay;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent 事件发射器 —— 将 Agent 循环各阶段的状态转换为前端可消费的事件。
 *
 * <p>所有事件经 Consumer&lt;Map&gt; 回调发射，由调用方转为实际的数据帧。</p>
 *
 * <p>无状态工具类，所有方法均为静态方法。</p>
 */
public final class AgentEventEmitter {

    /**
     * Used for two things: events that failed to emit, and tool events that arrive without a
     * toolCallId.
     */
    private static final Logger log = LoggerFactory.getLogger(AgentEventEmitter.class);

    /** 思考内容 kind：纯状态 chip 更新 */
    public static final String THOUGHT_KIND_STATUS = "status";

    /**
     * The class holds only static helpers, so the private constructor prevents instances.
     */
    private AgentEventEmitter() {
    }

    /**
     * 发射一条事件。统一入口——所有事件最终经过此方法构建 Map 后回调。
     *
     * @param emitter Consumer 回调，由调用方注入
     * @param type    事件类型标识
     * @param data    事件数据负载
     */
    public static void emit(Consumer<Map<String, Object>> emitter, String type, Object data) {
        // A null consumer or a blank type drops the event silently, so callers can pass an
        // optional emitter without checking it first.
        if (emitter == null || type == null || type.isBlank()) {
            return;
        }
        // A HashMap is used because data may be null, which immutable Map.of would reject.
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("data", data);
        // Anything the consumer throws is caught and logged here, so a failed send never stops the
        // caller's flow.
        try {
            emitter.accept(event);
        } catch (Exception e) {
            log.warn("[AgentEventEmitter] Failed to emit event: type={}, error={}", type, e.getMessage());
        }
    }

    /**
     * 发射事件（Map 形式）。便捷重载——使用方已有 Map 数据时免转换。
     */
    public static void emit(Consumer<Map<String, Object>> emitter, String type, Map<String, Object> data) {
        // The cast to Object is required: without it, overload resolution picks this Map overload
        // again and the method recurses forever.
        emit(emitter, type, (Object) data);
    }

    // ========== 思考事件 ==========

    /**
     * 构建 status kind 思考事件数据载荷。
     *
     * <p>content 文本为 key 的兜底显示。</p>
     */
    public static Map<String, Object> statusThoughtEvent(String statusKey, String content) {
        // Passes null params, so the statusParams field is left out.
        return statusThoughtEvent(statusKey, null, content);
    }

    /**
     * 构建 status kind 思考事件数据载荷（带 statusParams）。
     *
     * <p>与 2-arg 重载的区别：附带 statusParams map，供渲染本地化文案时使用。</p>
     *
     * @param statusKey    后端状态键
     * @param statusParams 动态参数（可为 null，为 null 或 empty 时不附加该字段）
     * @param content      兜底文本
     */
    public static Map<String, Object> statusThoughtEvent(String statusKey, Map<String, Object> statusParams, String content) {
        // A LinkedHashMap keeps the keys in the order content, kind, statusKey, statusParams when
        // serialized.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", content != null ? content : "");
        data.put("kind", THOUGHT_KIND_STATUS);
        data.put("statusKey", statusKey);
        if (statusParams != null && !statusParams.isEmpty()) {
            // The params are copied, so later changes to the caller's map do not alter this
            // payload.
            data.put("statusParams", new LinkedHashMap<>(statusParams));
        }
        return data;
    }

    // ========== 计划事件 ==========

    /**
     * 构建 plan 事件数据载荷。
     *
     * <p>格式与 ExecutionPlan.toMap(false) 一致。</p>
     */
    public static Map<String, Object> planEvent(ExecutionPlan plan) {
        // A null plan gives an empty immutable map instead of a map with a null plan entry.
        if (plan == null) {
            return Map.of();
        }
        return Map.of("plan", plan.toMap(false));
    }

    /**
     * 构建 planComplete 事件数据载荷。
     *
     * <p>格式与 planEvent 一致（ExecutionPlan.toMap(false)）。</p>
     */
    public static Map<String, Object> planCompleteEvent(ExecutionPlan plan) {
        // Same shape as planEvent; only the event type the caller pairs it with is different.
        if (plan == null) {
            return Map.of();
        }
        return Map.of("plan", plan.toMap(false));
    }

    // ========== 错误事件 ==========

    /**
     * 构建 error 事件数据载荷。
     *
     * @param message   错误消息（面向用户）
     * @param details   技术详情（面向调试，可选）
     */
    public static Map<String, Object> errorEvent(String message, String details) {
        Map<String, Object> data = new HashMap<>();
        // A null message becomes "Unknown error". Details are kept only when they contain
        // non-whitespace text.
        data.put("message", message != null ? message : "Unknown error");
        if (details != null && !details.isBlank()) {
            data.put("details", details);
        }
        return data;
    }

    // ========== 进度事件 ==========

    /**
     * 构建 progress 事件数据载荷。
     *
     * @param completedSteps 已完成步骤数
     * @param totalSteps     总步骤数
     * @param currentPhase   当前阶段描述
     */
    public static Map<String, Object> progressEvent(int completedSteps, int totalSteps, String currentPhase) {
        Map<String, Object> data = new HashMap<>();
        data.put("completedSteps", completedSteps);
        data.put("totalSteps", totalSteps);
        // The ratio is computed in double. For example, 3 of 4 steps gives 0.75. A totalSteps of 0
        // or less gives 0.0 instead of dividing by zero. The ratio is not clamped, so 5 of 4 gives
        // 1.25.
        data.put("progress", totalSteps > 0 ? (double) completedSteps / totalSteps : 0.0);
        if (currentPhase != null) {
            data.put("currentPhase", currentPhase);
        }
        return data;
    }

    /**
     * 构建 user feedback 事件数据载荷。
     */
    public static Map<String, Object> userFeedbackEvent(String message) {
        // Map.of rejects null values, so a null message is replaced with "".
        return Map.of("message", message != null ? message : "");
    }

    /**
     * mode always appears and defaults to "unknown"; previousMode appears only when it is
     * non-null.
     */
    public static Map<String, Object> modeChangedEvent(String mode, String previousMode) {
        Map<String, Object> data = new HashMap<>();
        data.put("mode", mode != null ? mode : "unknown");
        if (previousMode != null) {
            data.put("previousMode", previousMode);
        }
        return data;
    }

    /**
     * taskType defaults to "unknown"; source and reason are added only when they are non-null.
     */
    public static Map<String, Object> taskTypeChangedEvent(String taskType, String source, String reason) {
        Map<String, Object> data = new HashMap<>();
        data.put("taskType", taskType != null ? taskType : "unknown");
        if (source != null) {
            data.put("source", source);
        }
        if (reason != null) {
            data.put("reason", reason);
        }
        return data;
    }

    /**
     * attempts is boxed, so that null can mean "leave the field out" rather than zero.
     */
    public static Map<String, Object> completionGuardBlockedEvent(String reason, Integer attempts) {
        Map<String, Object> data = new HashMap<>();
        data.put("reason", reason != null ? reason : "unknown");
        if (attempts != null) {
            data.put("attempts", attempts);
        }
        return data;
    }

    /**
     * Both fields are always present; missing values become "unknown" and "pending".
     */
    public static Map<String, Object> deliverableUpdatedEvent(String type, String status) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type != null ? type : "unknown");
        data.put("status", status != null ? status : "pending");
        return data;
    }

    // ========== 工具调用状态增量事件 ==========

    /** SSE 事件类型常量：工具调用状态变更。 */
    public static final String EVENT_TOOL_USE_STATUS_DELTA = "tool_use_status_delta";

    /** SSE 事件类型常量：Agent 工作记忆更新。 */
    public static final String EVENT_WORKING_MEMORY_UPDATED = "working_memory_updated";

    /** SSE 事件类型常量：用户反馈记录。 */
    public static final String EVENT_FEEDBACK_RECORDED = "feedback_recorded";

    /** SSE 事件类型常量：会话看板证据新增。 */
    public static final String EVENT_BOARD_EVIDENCE_ADDED = "board_evidence_added";

    /** SSE 事件类型常量：会话看板指标更新。 */
    public static final String EVENT_BOARD_METRICS_UPDATED = "board_metrics_updated";

    /** SSE 事件类型常量：会话健康度变化。 */
    public static final String EVENT_BOARD_HEALTH_CHANGED = "board_health_changed";

    /**
     * 构建 {@code tool_use_status_delta} 事件数据载荷。
     *
     * @param toolUseId 工具调用 ID
     * @param status    新状态
     */
    public static Map<String, Object> toolUseStatusDeltaEvent(String toolUseId, String status) {
        // Delegates with a null interactionType, so that field is left out.
        return toolUseStatusDeltaEvent(toolUseId, status, null);
    }

    /**
     * 构建 {@code tool_use_status_delta} 事件数据载荷（带 interactionType）。
     *
     * <p>{@code interactionType} 为空白时不附加该字段。
     *
     * @param toolUseId       工具调用 ID
     * @param status          新状态
     * @param interactionType 工具交互类型，可为 null
     */
    public static Map<String, Object> toolUseStatusDeltaEvent(String toolUseId, String status, String interactionType) {
        // Null ids and statuses become "". This builder does not reject blanks; only
        // emitToolUseStatusDelta does.
        Map<String, Object> data = new HashMap<>();
        data.put("toolUseId", toolUseId != null ? toolUseId : "");
        data.put("status", status != null ? status : "");
        if (interactionType != null && !interactionType.isBlank()) {
            data.put("interactionType", interactionType);
        }
        return data;
    }

    /**
     * 发射 {@code tool_use_status_delta} 事件到 SSE 流。
     *
     * @param emitter   SSE 回调
     * @param toolUseId 工具调用 ID
     * @param status    新状态
     */
    public static void emitToolUseStatusDelta(Consumer<Map<String, Object>> emitter, String toolUseId, String status) {
        // Delegates with a null interactionType.
        emitToolUseStatusDelta(emitter, toolUseId, status, null);
    }

    /**
     * 发射 {@code tool_use_status_delta} 事件到 SSE 流（带 interactionType）。
     *
     * <p>toolUseId 或 status 为空白时不发射。
     *
     * @param emitter         SSE 回调
     * @param toolUseId       工具调用 ID
     * @param status          新状态
     * @param interactionType 工具交互类型（可为 null）
     */
    public static void emitToolUseStatusDelta(Consumer<Map<String, Object>> emitter,
                                              String toolUseId, String status,
                                              String interactionType) {
        // A blank id or status means there is nothing for the client to update, so nothing is
        // emitted.
        if (toolUseId == null || toolUseId.isBlank() || status == null || status.isBlank()) {
            return;
        }
        emit(emitter, EVENT_TOOL_USE_STATUS_DELTA,
             toolUseStatusDeltaEvent(toolUseId, status, interactionType));
    }

    // ========== 工作记忆事件 ==========

    /**
     * 工作记忆事实类型。
     */
    public enum WorkingMemoryFactType {
        /**
         * These constants are sent over the wire only through wireName(), for example SQL becomes
         * "sql".
         */
        SCHEMA,
        SQL,
        RESULT,
        ANALYSIS;

        public String wireName() {
            // Locale.ROOT makes the lower-casing independent of the server's default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * 构建一条结构化 WorkingMemory 事实。
     *
     * @param type        事实类型
     * @param summary     用户可见摘要
     * @param timestamp   写入时间（epoch millis）
     * @param ttlAt       过期时间（epoch millis，null 表示不过期）
     * @param metadata    扩展元数据
     * @return 可直接发射到 SSE data.facts 的 Map
     */
    public static Map<String, Object> workingMemoryFact(WorkingMemoryFactType type,
                                                        String summary,
                                                        long timestamp,
                                                        Long ttlAt,
                                                        Map<String, Object> metadata) {
        Map<String, Object> fact = new HashMap<>();
        // A null type falls back to "result".
        fact.put("type", type != null ? type.wireName() : WorkingMemoryFactType.RESULT.wireName());
        fact.put("summary", summary != null ? summary : "");
        fact.put("timestamp", timestamp);
        // ttlAt is stored even when it is null, so the key is always present and null means the
        // fact never expires.
        fact.put("ttlAt", ttlAt);
        // The caller's metadata map is stored as given; a new empty map is created only when it is
        // null.
        fact.put("metadata", metadata != null ? metadata : new HashMap<>());
        return fact;
    }

    /**
     * 构建 {@code working_memory_updated} 事件数据载荷。
     */
    public static Map<String, Object> workingMemoryUpdatedEvent(String sessionId,
                                                                List<Map<String, Object>> facts) {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId != null ? sessionId : "");
        // A null list becomes an empty immutable list, so clients always receive an array.
        data.put("facts", facts != null ? facts : List.of());
        return data;
    }

    /**
     * 发射 {@code working_memory_updated} 事件到 SSE 流。
     */
    public static void emitWorkingMemoryUpdated(Consumer<Map<String, Object>> emitter,
                                                String sessionId,
                                                List<Map<String, Object>> facts) {
        emit(emitter, EVENT_WORKING_MEMORY_UPDATED,
             workingMemoryUpdatedEvent(sessionId, facts));
    }

    // ========== 用户反馈事件 ==========

    /**
     * 反馈通道。
     */
    public enum FeedbackCategory {
        /**
         * Each constant is sent as its lower-case name, for example TOOL_CHOICE becomes
         * "tool_choice".
         */
        ACCURACY,
        COMPLETENESS,
        RELEVANCE,
        CLARITY,
        LATENCY,
        TOOL_CHOICE,
        FORMAT;

        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * 构建 {@code feedback_recorded} 事件数据载荷。
     *
     * @param sessionId 所属会话
     * @param messageId 被反馈的消息 ID
     * @param category  反馈通道
     * @param score     评分（归一化为 -1 / 0 / 1）
     * @param note      可选评论（超过 200 字符时截断）
     * @param timestamp 记录时间（epoch millis）
     */
    public static Map<String, Object> feedbackRecordedEvent(String sessionId,
                                                            String messageId,
                                                            FeedbackCategory category,
                                                            int score,
                                                            String note,
                                                            long timestamp) {
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId != null ? sessionId : "");
        data.put("messageId", messageId != null ? messageId : "");
        // A null category falls back to "accuracy".
        data.put("category", category != null ? category.wireName() : FeedbackCategory.ACCURACY.wireName());
        data.put("score", normalizeScore(score));
        if (note != null && !note.isBlank()) {
            // Notes longer than 200 chars are cut to 200 UTF-16 units and an ellipsis character is
            // added. For example, a 250-char note becomes 201 chars. Blank notes are left out.
            data.put("note", note.length() > 200 ? note.substring(0, 200) + "\u2026" : note);
        }
        data.put("timestamp", timestamp);
        return data;
    }

    /**
     * 发射 {@code feedback_recorded} 事件到 SSE 流。
     */
    public static void emitFeedbackRecorded(Consumer<Map<String, Object>> emitter,
                                            String sessionId,
                                            String messageId,
                                            FeedbackCategory category,
                                            int score,
                                            String note,
                                            long timestamp) {
        // Builds the payload with the same defaults, truncation and score normalization, then
        // sends it through emit.
        emit(emitter, EVENT_FEEDBACK_RECORDED,
             feedbackRecordedEvent(sessionId, messageId, category, score, note, timestamp));
    }

    /** 评分归一化到 [-1, 0, 1]，非法值（如 2 / -5）收敛为合法值。 */
    private static int normalizeScore(int score) {
        // Only the sign of the score is kept: 5 becomes 1, -3 becomes -1, and 0 stays 0.
        if (score > 0) return 1;
        if (score < 0) return -1;
        return 0;
    }

    // ========== 事件标准化 ==========

    /**
     * 构建标准化的 tool call 事件数据，确保 toolCallId 字段非空。
     *
     * <p>三项原则：
     * <ol>
     *   <li>字段名统一为 {@code toolCallId}（action / observation 双方对齐）</li>
     *   <li>透传 {@code planStepIndex / planStepId / description / stepIndex}</li>
     *   <li>缺失时生成 fallback id（{@code tc-<sessionId>-<nanoTime>}）+ 日志警告</li>
     * </ol>
     *
     * @param actionData action 事件原始数据
     * @param sessionId  当前会话 ID（仅 fallback 时使用）
     * @return 标准化后的 toolCall 事件 Map
     */
    public static Map<String, Object> buildCanonicalToolCallEvent(Map<String, Object> actionData, String sessionId) {
        // Insertion order puts tool, args and toolCallId first, followed by the optional plan
        // fields.
        Map<String, Object> toolCallEvent = new LinkedHashMap<>();
        // The tool and toolCallId entries are cast to String, so a value of another type raises
        // ClassCastException. actionData must be non-null.
        String toolName = (String) actionData.get("tool");
        toolCallEvent.put("tool", toolName);
        toolCallEvent.put("args", actionData.get("args"));

        String upstreamToolCallId = (String) actionData.get("toolCallId");

        String emittedToolCallId;
        // A toolCallId that is present and non-blank is passed through unchanged, so it matches
        // the id in the observation event.
        if (upstreamToolCallId != null && !upstreamToolCallId.isBlank()) {
            emittedToolCallId = upstreamToolCallId;
        } else {
            String sid = sessionId != null ? sessionId : "unknown";
            // For example, session "s1" gives an id like "tc-s1-" followed by the current
            // nanoTime. A null session is written as "unknown".
            emittedToolCallId = "tc-" + sid + "-" + System.nanoTime();
            log.warn("[AgentEventEmitter] action event missing toolCallId, fallback generated id={}; "
                            + "this signals an upstream emitter that does not pass a toolCallId",
                    emittedToolCallId);
        }
        toolCallEvent.put("toolCallId", emittedToolCallId);

        // Each optional field is copied only when it is non-null, so absent fields stay absent and
        // are never sent as null.
        if (actionData.get("planStepIndex") != null) {
            toolCallEvent.put("planStepIndex", actionData.get("planStepIndex"));
        }
        if (actionData.get("planStepId") != null) {
            toolCallEvent.put("planStepId", actionData.get("planStepId"));
        }
        if (actionData.get("description") != null) {
            toolCallEvent.put("description", actionData.get("description"));
        }
        if (actionData.get("stepIndex") != null) {
            toolCallEvent.put("stepIndex", actionData.get("stepIndex"));
        }

        return toolCallEvent;
    }

    /**
     * 构建标准化的 tool result 事件数据。
     *
     * <p>三项原则：
     * <ol>
     *   <li>字段名统一为 {@code toolCallId}（与 action 双方对齐）</li>
     *   <li>透传 {@code tool}，缺失时为 {@code "unknown"}</li>
     *   <li>toolCallId 缺失时记录警告但保持 {@code toolCallId=null}，不生成 fallback</li>
     * </ol>
     *
     * <p>若 observation 带有 {@code toolInput}，其 action / command / code 会并入 display 的 payload。</p>
     */
    public static Map<String, Object> buildCanonicalToolResultEvent(Map<String, Object> obsData) {
        String obsToolName = (String) obsData.get("tool");
        String obsToolCallId = (String) obsData.get("toolCallId");

        // A blank or missing tool name becomes "unknown", and a blank toolCallId becomes null, so
        // the id is never an empty string.
        String effectiveToolName = (obsToolName != null && !obsToolName.isBlank()) ? obsToolName : "unknown";
        String effectiveToolCallId = (obsToolCallId != null && !obsToolCallId.isBlank()) ? obsToolCallId : null;

        if (effectiveToolCallId == null) {
            log.warn("[AgentEventEmitter] observation event missing toolCallId; "
                    + "multi-tool concurrent scenarios may misbind");
        }

        // The result entry must be a Map or null; any other type raises ClassCastException.
        Map<String, Object> resultData = (Map<String, Object>) obsData.get("result");
        // Only a real Boolean TRUE counts as success; a missing value or the string "true" is
        // treated as failure.
        boolean success = Boolean.TRUE.equals(obsData.get("success"));

        Map<String, Object> toolResultData = buildCanonicalToolResultData(
                effectiveToolName,
                effectiveToolCallId,
                obsData.get("stepIndex") instanceof Number stepIndex ? stepIndex.intValue() : null,
                success,
                firstNonBlankString(obsData.get("error"), obsData.get("errorMessage")),
                resultData);

        // Plan fields are added here because buildCanonicalToolResultData has no parameters for
        // them.
        if (obsData.get("planStepIndex") != null) {
            toolResultData.put("planStepIndex", obsData.get("planStepIndex"));
        }
        if (obsData.get("planStepId") != null) {
            toolResultData.put("planStepId", obsData.get("planStepId"));
        }
        // The observation map is passed as the first source, so its completion fields override any
        // that were already copied from resultData.
        copyCompletionMetadata(toolResultData, obsData, resultData);
        Map<String, Object> toolInput = obsData.get("toolInput") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        // This block runs only when a display was built and the observation includes the tool
        // input.
        if (toolInput != null && toolResultData.get("display") instanceof Map<?, ?> displayMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> display = (Map<String, Object>) displayMap;
            // The payload is copied before it is changed, because toDisplayMap put the
            // AgentDisplay's own payload map into the display.
            Map<String, Object> payload = display.get("payload") instanceof Map<?, ?> p
                    ? new LinkedHashMap<>((Map<String, Object>) p) : new LinkedHashMap<>();
            Object action = toolInput.get("action");
            if (action != null) payload.put("action", action);
            Object command = toolInput.get("command");
            if (command != null) payload.put("command", command);
            Object code = toolInput.get("code");
            if (code != null) payload.put("code", code);
            // The merged copy replaces the payload. The tool input's action, command and code
            // overwrite payload keys with the same names.
            display.put("payload", payload);
        }
        return toolResultData;
    }

    /**
     * Builds the tool-result map from already-extracted fields. On success, ResultFormatter
     * produces the text result, the display and the summary. On failure, only a display is built,
     * and only when resultData exists. Error and guard fields from resultData are then added,
     * followed by the completion metadata.
     */
    public static Map<String, Object> buildCanonicalToolResultData(
        String toolName,
        String toolCallId,
        Integer stepIndex,
        boolean success,
        String explicitError,
        Map<String, Object> resultData
    ) {
        String formattedResult = null;
        AgentDisplay display = null;
        String summary = null;
        if (success) {
            formattedResult = ResultFormatter.format(toolName, resultData);
            display = ResultFormatter.formatDisplay(toolName, resultData);
            summary = ResultFormatter.formatSummary(toolName, resultData);
        } else if (resultData != null) {
            display = ResultFormatter.formatDisplay(toolName, resultData);
        }
        // A guard-blocked result has its explicit error cleared, so error is sent as "" and
        // guardBlocked tells the client what happened.
        boolean guardBlocked = resultData != null && Boolean.TRUE.equals(resultData.get("guardBlocked"));
        String resolvedExplicitError = explicitError;
        if (guardBlocked) {
            resolvedExplicitError = null;
        }
        Map<String, Object> toolResultData = new LinkedHashMap<>();
        toolResultData.put("success", success);
        // A blank formatted result leaves out the result key rather than sending empty text.
        if (formattedResult != null && !formattedResult.isBlank()) {
            toolResultData.put("result", formattedResult);
        }
        // rawResult is always present: a sanitized copy, or null when there was no resultData.
        toolResultData.put("rawResult", sanitizeToolResultRawResult(toolName, resultData));
        // error is always present, as "" when there is none, so clients do not need a key check.
        toolResultData.put("error", resolvedExplicitError != null ? resolvedExplicitError : "");
        // toolCallId is always present and may be null when the observation had no id.
        toolResultData.put("toolCallId", toolCallId);
        toolResultData.put("tool", toolName);
        if (stepIndex != null) {
            toolResultData.put("stepIndex", stepIndex);
        }
        if (display != null) {
            toolResultData.put("display", toDisplayMap(display));
        }
        if (summary != null) {
            toolResultData.put("summary", summary);
        }
        if (resultData != null) {
            if (resultData.get("errorCode") != null) {
                toolResultData.put("errorCode", resultData.get("errorCode"));
            }
            if (resultData.get("errorType") != null) {
                toolResultData.put("errorType", resultData.get("errorType"));
            }
            if (resultData.get("errorSubtype") != null) {
                toolResultData.put("errorSubtype", resultData.get("errorSubtype"));
            }
            Object errorMessageSource = resultData.get("errorMessage");
            // errorMessage is added only when its string form differs from the original
            // explicitError, so the same text is not sent twice. The comparison uses explicitError
            // even when a guard block cleared the error.
            if (errorMessageSource != null && !Objects.equals(String.valueOf(errorMessageSource), explicitError)) {
                toolResultData.put("errorMessage", errorMessageSource);
            }
            if (resultData.get("sqlFixSuggestion") != null) {
                toolResultData.put("sqlFixSuggestion", resultData.get("sqlFixSuggestion"));
            }
            if (resultData.get("needsSqlFix") != null) {
                toolResultData.put("needsSqlFix", resultData.get("needsSqlFix"));
            }
            if (resultData.get("needsRetry") != null) {
                toolResultData.put("needsRetry", resultData.get("needsRetry"));
            }
            if (guardBlocked) {
                toolResultData.put("guardBlocked", true);
            }
            if (Boolean.TRUE.equals(resultData.get("blockedAfterExecution"))) {
                toolResultData.put("blockedAfterExecution", true);
            }
            if (resultData.get("guardType") != null) {
                toolResultData.put("guardType", resultData.get("guardType"));
            }
            if (resultData.get("reason") != null) {
                // resultData's reason is sent under the name errorReason.
                toolResultData.put("errorReason", resultData.get("reason"));
            }
            // Pending-step lists and the next-step map are added only when they are non-empty.
            if (resultData.get("pendingPlanSteps") instanceof java.util.List<?> pending && !pending.isEmpty()) {
                toolResultData.put("pendingPlanSteps", pending);
            }
            if (resultData.get("nextPendingStep") instanceof java.util.Map<?, ?> next && !next.isEmpty()) {
                toolResultData.put("nextPendingStep", next);
            }
        }
        // This call receives only resultData; the event-level caller merges the observation's own
        // metadata afterwards.
        copyCompletionMetadata(toolResultData, resultData);
        return toolResultData;
    }

    /**
     * Returns a copy of resultData without large fields, so the raw result can travel with the
     * event without repeating rows or content that the display already carries.
     */
    public static Map<String, Object> sanitizeToolResultRawResult(
        String toolName,
        Map<String, Object> resultData
    ) {
        if (resultData == null) {
            return null;
        }
        Map<String, Object> sanitized = new LinkedHashMap<>(resultData);
        // For finish, only taskComplete and finalAnswer are removed, and the nested rawResult is
        // not processed.
        if ("finish".equals(toolName)) {
            sanitized.remove("taskComplete");
            sanitized.remove("finalAnswer");
            return sanitized;
        }
        // A switch on a String throws NullPointerException for a null value, so toolName must be
        // non-null when this line is reached. For example, executeQuery drops rows and columns; a
        // tool not listed drops content, data, rows, sample and body.
        List<String> bulkyKeys = switch (toolName) {
            case "executeQuery", "executeSqlSnippet" -> List.of("rows", "columns");
            case "generateChart" -> List.of("rows", "columns", "config");
            case "localFileBrowser" -> List.of("rows", "columns", "connections", "entries", "sample", "content");
            case "auxDataSource" -> List.of("rows", "columns", "connections", "buckets", "entries", "sample", "content", "sampleRows");
            case "getMultiTableSchema" -> List.of("schemas");
            case "getTablePartitions" -> List.of("partitions");
            case "listTables" -> List.of("tables");
            case "searchSqlSnippets" -> List.of("matches");
            case "saveReport" -> List.of("reportContent");
            default -> List.of("content", "data", "rows", "sample", "body");
        };
        bulkyKeys.forEach(sanitized::remove);
        // The same keys are removed from a nested rawResult map, but only one level deep, and it
        // is copied first so the input map is not changed.
        if (sanitized.get("rawResult") instanceof Map<?, ?> nested) {
            Map<String, Object> nestedCopy = new LinkedHashMap<>((Map<String, Object>) nested);
            bulkyKeys.forEach(nestedCopy::remove);
            sanitized.put("rawResult", nestedCopy);
        }
        return sanitized;
    }

    /**
     * For each of the five completion keys, the first source that has a non-null value wins, so
     * source order sets precedence. A key with no value in any source leaves the target unchanged.
     * Null sources are skipped.
     */
    @SafeVarargs
    public static void copyCompletionMetadata(Map<String, Object> target, Map<String, Object>... sources) {
        if (target == null || sources == null) {
            return;
        }
        for (String key : List.of("completionMode", "finalizationReason", "completionWarnings", "missingDeliverables", "missingEvidence")) {
            for (Map<String, Object> source : sources) {
                if (source == null) {
                    continue;
                }
                Object value = source.get(key);
                if (value != null) {
                    target.put(key, value);
                    break;
                }
            }
        }
    }

    /** 将 AgentDisplay 转换为 Map（kind 与 type 均取 display 的类型）。 */
    public static Map<String, Object> toDisplayMap(AgentDisplay display) {
        // kind and type hold the same value. Title, payload and actions are added only when
        // present; the payload is stored as the same map, not a copy.
        if (display == null) return null;
        Map<String, Object> displayMap = new LinkedHashMap<>();
        displayMap.put("kind", display.getType());
        displayMap.put("type", display.getType());
        if (display.getTitle() != null) {
            displayMap.put("title", display.getTitle());
        }
        if (display.getPayload() != null) {
            displayMap.put("payload", display.getPayload());
        }
        if (display.getActions() != null) {
            displayMap.put("actions", display.getActions());
        }
        return displayMap;
    }

    // ========== 会话看板事件 ==========

    /**
     * 构建 {@code board_evidence_added} 事件数据载荷。
     */
    public static Map<String, Object> boardEvidenceAddedEvent(String sessionId, String evidenceId, String kind, String title) {
        Map<String, Object> data = new HashMap<>();
        // Ids and kind default to ""; title is left out when null.
        data.put("sessionId", sessionId != null ? sessionId : "");
        data.put("evidenceId", evidenceId != null ? evidenceId : "");
        data.put("kind", kind != null ? kind : "");
        if (title != null) {
            data.put("title", title);
        }
        return data;
    }

    /**
     * 构建 {@code board_metrics_updated} 事件数据载荷。
     */
    public static Map<String, Object> boardMetricsUpdatedEvent(String sessionId,
                                                                int evidenceCount,
                                                                int claimCount,
                                                                int riskCount,
                                                                int queryCount,
                                                                long scanBytes,
                                                                long durationMs) {
        // All metrics are stored exactly as passed; none are checked or derived.
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId != null ? sessionId : "");
        data.put("evidenceCount", evidenceCount);
        data.put("claimCount", claimCount);
        data.put("riskCount", riskCount);
        data.put("queryCount", queryCount);
        data.put("scanBytes", scanBytes);
        data.put("durationMs", durationMs);
        return data;
    }

    /**
     * 构建 {@code board_health_changed} 事件数据载荷。
     */
    public static Map<String, Object> boardHealthChangedEvent(String sessionId, int score, String level) {
        // score is sent unchanged; it is not normalized like the feedback score.
        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId != null ? sessionId : "");
        data.put("score", score);
        data.put("level", level != null ? level : "");
        return data;
    }

    /**
     * Returns the first candidate whose string form is not blank after trimming, as the trimmed
     * value. For example, (null, "  ", " x ") returns "x". A null array or no match returns null.
     */
    public static String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate != null) {
                String value = String.valueOf(candidate).trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return null;
    }
}

/*
 * Folds each appended agent event into the session's ordered list of display blocks, changing that
 * list in place. apply dispatches on the event type. Most types append a new block stamped with
 * the event's turn, response-anchor and session ids. Tool results, query progress, status deltas,
 * plan steps and step completions instead find earlier blocks by tool-use id or step id and update
 * them. sameEventIdentity limits those lookups to blocks of the same response anchor or turn, and
 * withToolIdentity borrows that identity from the matching tool_use block when a tool_result event
 * carries none. Query events may create a running tool_result placeholder, which a later
 * tool_result or query_result_ready event replaces or fills in.
 */
package com.mivelor.server.agent.core.event;

import com.mivelor.server.agent.session.SessionStateSupport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Updates session.blocks when an event is appended.
 *
 * Tool rendering: each tool_call becomes one tool_use block. Matching tool_result
 * events update existing tool_use blocks and append (or replace a placeholder with)
 * a tool_result block for full data.
 */
public class SessionMaterializer {

    /**
     * Identity keys copied from event data onto new blocks, so later events can be matched to
     * blocks of the same turn or response.
     */
    private static final String FIELD_TURN_ID = "turnId";
    private static final String FIELD_RESPONSE_ANCHOR_ID = "responseAnchorId";
    private static final String FIELD_SESSION_ID = "sessionId";

    /**
     * Copies only non-null values, so a block built from an event without a turnId lacks that key
     * rather than holding null. withToolIdentity calls this with the arguments swapped, so
     * identity flows from a block into event data.
     */
    private static void stampEventIdentity(Map<String, Object> eventData, Map<String, Object> block) {
        copyIfPresent(eventData, block, FIELD_TURN_ID);
        copyIfPresent(eventData, block, FIELD_RESPONSE_ANCHOR_ID);
        copyIfPresent(eventData, block, FIELD_SESSION_ID);
    }

    private static void copyIfPresent(Map<String, Object> source, Map<String, Object> target, String key) {
        Object value = source.get(key);
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Returns the first candidate that is a non-blank String, untrimmed. Numbers, maps and other
     * non-String values are skipped, not converted, so firstNonBlank(null, 42, " x ") yields " x
     * ".
     */
    private static Object firstNonBlank(Object... candidates) {
        for (Object c : candidates) {
            if (c instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /**
     * The anchor id takes priority: if the event has a non-blank responseAnchorId, only that is
     * compared and turnId is ignored. Otherwise a non-blank turnId is compared, and an event with
     * neither matches every block. The blank check uses the string form, but the match uses equals
     * on the raw objects, so the number 7 and the string "7" do not match. A block lacking the key
     * fails whenever the event has it.
     */
    private static boolean sameEventIdentity(Map<String, Object> block, Map<String, Object> eventData) {
        Object eventAnchorId = eventData.get(FIELD_RESPONSE_ANCHOR_ID);
        if (eventAnchorId != null && !String.valueOf(eventAnchorId).isBlank()) {
            return eventAnchorId.equals(block.get(FIELD_RESPONSE_ANCHOR_ID));
        }
        Object eventTurnId = eventData.get(FIELD_TURN_ID);
        if (eventTurnId != null && !String.valueOf(eventTurnId).isBlank()) {
            return eventTurnId.equals(block.get(FIELD_TURN_ID));
        }
        return true;
    }

    /**
     * Trims the string form of any value, and null, empty and whitespace-only all become null; for
     * example "  t1 " gives "t1" and 7 gives "7".
     */
    private static String trimToNull(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Scans from the end so the most recent tool_result for the id wins. Unlike indexOfToolResult
     * it ignores turn and anchor identity; the query events use it and match by tool call id
     * alone.
     */
    private static int indexOfLastToolResult(List<Map<String, Object>> blocks, String toolUseId) {
        if (toolUseId == null) {
            return -1;
        }
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Map<String, Object> b = blocks.get(i);
            if ("tool_result".equals(b.get("type")) && toolUseId.equals(b.get("toolUseId"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only events with no non-blank turn or anchor id but with a non-blank toolCallId are
     * enriched. The newest tool_use block whose toolUseId equals the trimmed id supplies its
     * turnId, responseAnchorId and sessionId, and these overwrite the same keys in a copy. The
     * copy leaves the caller's event map unchanged. When no block matches, the original map is
     * returned as is.
     */
    static Map<String, Object> withToolIdentity(List<Map<String, Object>> blocks, Map<String, Object> eventData) {
        if (trimToNull(eventData.get(FIELD_RESPONSE_ANCHOR_ID)) != null
                || trimToNull(eventData.get(FIELD_TURN_ID)) != null) {
            return eventData;
        }
        String toolCallId = trimToNull(eventData.get("toolCallId"));
        if (toolCallId == null) {
            return eventData;
        }
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Map<String, Object> block = blocks.get(i);
            if ("tool_use".equals(block.get("type")) && toolCallId.equals(block.get("toolUseId"))) {
                Map<String, Object> enriched = new LinkedHashMap<>(eventData);
                stampEventIdentity(block, enriched);
                return enriched;
            }
        }
        return eventData;
    }

    /**
     * Same backward scan as indexOfLastToolResult but also requires sameEventIdentity. A
     * tool_result from another turn that reuses the tool call id is therefore not chosen as the
     * block to replace.
     */
    private static int indexOfToolResult(List<Map<String, Object>> blocks, String toolUseId, Map<String, Object> eventData) {
        if (toolUseId == null) {
            return -1;
        }
        for (int i = blocks.size() - 1; i >= 0; i--) {
            Map<String, Object> block = blocks.get(i);
            if ("tool_result".equals(block.get("type"))
                    && toolUseId.equals(block.get("toolUseId"))
                    && sameEventIdentity(block, eventData)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the map already stored under the key, or stores and returns a new empty one; a
     * non-map value under the key is overwritten.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> ensureNestedMap(Map<String, Object> block, String key) {
        Object existing = block.get(key);
        if (existing instanceof Map) {
            return (Map<String, Object>) existing;
        }
        Map<String, Object> created = new LinkedHashMap<>();
        block.put(key, created);
        return created;
    }

    /**
     * Fills a key only when the source value is non-null and the target has no non-null value for
     * it yet, so meta already set on a result block is kept.
     */
    private static void putIfAbsentPresent(Map<String, Object> source, Map<String, Object> target, String key) {
        Object value = source.get(key);
        if (value != null) {
            target.putIfAbsent(key, value);
        }
    }

    /**
     * Events whose type is null, or whose data is missing or not a Map, are ignored and the list
     * is left unchanged; unknown types also change nothing.
     */
    @SuppressWarnings("unchecked")
    public void apply(List<Map<String, Object>> blocks, Map<String, Object> event) {
        String type = (String) event.get("type");
        Object data = event.get("data");
        if (type == null || data == null || !(data instanceof Map)) return;

        Map<String, Object> eventData = (Map<String, Object>) data;
        String toolCallId;
        switch (type) {
            // Each tool_call appends one running tool_use block. Its toolCallId is stored as
            // toolUseId, the key that every later tool event uses to find the block.
            case "tool_call" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "tool_use");
                stampEventIdentity(eventData, block);
                block.put("toolUseId", eventData.get("toolCallId"));
                block.put("name", eventData.get("tool"));
                block.put("input", eventData.get("args"));
                block.put("status", "running");
                if (eventData.get("planStepId") != null) {
                    block.put("planStepId", eventData.get("planStepId"));
                }
                blocks.add(block);
            }
            case "tool_result" -> {
                // Identity is filled in first, so the status update and the placeholder lookup
                // below match only blocks of the right turn even when the result event omits its
                // turnId.
                eventData = withToolIdentity(blocks, eventData);
                toolCallId = (String) eventData.get("toolCallId");
                boolean interception = ToolResultBlockSemantics.isInterception(eventData);
                boolean guardBlocked = Boolean.TRUE.equals(eventData.get("guardBlocked"));
                boolean isError = Boolean.FALSE.equals(eventData.get("success"));
                // Precedence is interception, then error, then success, and a missing success flag
                // counts as success. For example, {success:false, guardBlocked:true} resolves to
                // "blocked", because isInterception is true unless the result was blocked after
                // execution.
                String resolvedStatus = interception ? "blocked" : (isError ? "error" : "success");

                // Every matching tool_use block is updated, not only the first, and the same
                // status goes into the result metadata below.
                for (Map<String, Object> b : blocks) {
                    if ("tool_use".equals(b.get("type")) && toolCallId != null && toolCallId.equals(b.get("toolUseId"))
                            && sameEventIdentity(b, eventData)) {
                        b.put("status", resolvedStatus);
                    }
                }

                // The result block is always built fresh; below, it either takes the slot of an
                // earlier tool_result with the same id and identity or is appended.
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "tool_result");
                stampEventIdentity(eventData, block);
                block.put("toolUseId", toolCallId);
                // Guard-blocked results are reported as errors too.
                block.put("isError", isError || guardBlocked);
                if (eventData.get("display") != null) {
                    block.put("display", eventData.get("display"));
                }
                if (eventData.get("rawResult") != null) {
                    block.put("rawResult", eventData.get("rawResult"));
                }
                // metadata holds the UI-facing outcome (status, tool name, timing, guard and error
                // details), while meta holds execution details from SessionStateSupport.
                Map<String, Object> metadata = new LinkedHashMap<>();
                metadata.put("status", resolvedStatus);
                if (eventData.get("tool") != null) {
                    metadata.put("toolName", eventData.get("tool"));
                }
                copyIfPresent(eventData, metadata, "startedAt");
                copyIfPresent(eventData, metadata, "durationMs");
                if (guardBlocked) metadata.put("guardBlocked", true);
                if (eventData.get("guardType") != null) {
                    metadata.put("guardType", eventData.get("guardType"));
                }
                if (eventData.get("errorReason") != null) {
                    metadata.put("errorReason", eventData.get("errorReason"));
                }
                if (eventData.get("errorMessage") != null) {
                    metadata.put("errorMessage", eventData.get("errorMessage"));
                }
                // Error outcomes without an errorMessage fall back to the raw error
                // payload, then to the event's own error/message fields.
                if (isError && metadata.get("errorMessage") == null) {
                    // For example, rawResult {error:"", message:"timeout"} gives "timeout". When
                    // rawResult is not a map or has no non-blank text, the event's own error then
                    // message fields are tried. If nothing is found, errorMessage stays absent.
                    Object em = null;
                    if (eventData.get("rawResult") instanceof Map<?, ?> rawErr) {
                        em = firstNonBlank(rawErr.get("error"), rawErr.get("errorMessage"), rawErr.get("message"));
                    }
                    if (em == null) {
                        em = firstNonBlank(eventData.get("error"), eventData.get("message"));
                    }
                    if (em instanceof String ems && !ems.isBlank()) {
                        metadata.put("errorMessage", ems);
                    }
                }
                block.put("metadata", metadata);

                // The extracted execution metadata is attached only when it is non-empty, so a
                // result without it has no meta key unless the placeholder merge below creates
                // one.
                Map<String, Object> meta = SessionStateSupport.extractExecutionResultMeta(eventData);
                if (!meta.isEmpty()) {
                    block.put("meta", meta);
                }
                // The earlier block may be a query_status placeholder or an earlier result for the
                // same tool call in the same turn.
                int placeholderIdx = indexOfToolResult(blocks, toolCallId, eventData);
                if (placeholderIdx >= 0) {
                    Map<String, Object> previous = blocks.get(placeholderIdx);
                    Object placeholderMeta = previous.get("meta");
                    // When the earlier block is still a running placeholder with non-empty meta,
                    // its entries are merged in without overriding keys the new result already
                    // set. An earlier block that is not running is replaced with no merge, so its
                    // meta is lost.
                    if (previous.get("metadata") instanceof Map<?,?> previousMetadata
                            && "running".equals(previousMetadata.get("status"))
                            && placeholderMeta instanceof Map<?,?> pm && !pm.isEmpty()) {
                        Map<String, Object> mergedMeta = ensureNestedMap(block, "meta");
                        for (Map.Entry<?,?> e : pm.entrySet()) {
                            mergedMeta.putIfAbsent(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    // set keeps the replaced block's position in the list, so the result stays
                    // where its placeholder was shown.
                    blocks.set(placeholderIdx, block);
                } else {
                    blocks.add(block);
                }
            }
            // query_status marks each matching tool_use block with queryStatus. It then either
            // adds missing details to the newest tool_result for the id, or creates a placeholder
            // when none exists.
            case "query_status" -> {
                toolCallId = trimToNull(eventData.get("toolCallId"));
                if (toolCallId == null) break;
                for (Map<String, Object> b : blocks) {
                    if ("tool_use".equals(b.get("type")) && toolCallId.equals(b.get("toolUseId"))) {
                        b.put("queryStatus", eventData.get("status"));
                    }
                }
                int existingIdx = indexOfLastToolResult(blocks, toolCallId);
                if (existingIdx >= 0) {
                    // On an existing result, only missing meta keys are filled, so a late status
                    // event does not overwrite values already recorded.
                    Map<String, Object> meta = ensureNestedMap(blocks.get(existingIdx), "meta");
                    putIfAbsentPresent(eventData, meta, "instanceId");
                    putIfAbsentPresent(eventData, meta, "logviewUrl");
                    putIfAbsentPresent(eventData, meta, "connectionId");
                    meta.putIfAbsent("queryStatus", eventData.get("status"));
                } else {
                    // The placeholder has isError false and metadata status "running". The
                    // tool_result branch checks that status before merging this block's meta.
                    Map<String, Object> block = new LinkedHashMap<>();
                    block.put("type", "tool_result");
                    stampEventIdentity(eventData, block);
                    block.put("toolUseId", toolCallId);
                    block.put("isError", false);
                    Map<String, Object> metadata = new LinkedHashMap<>();
                    metadata.put("toolName", "executeQuery");
                    metadata.put("status", "running");
                    block.put("metadata", metadata);
                    Map<String, Object> meta = new LinkedHashMap<>();
                    copyIfPresent(eventData, meta, "instanceId");
                    copyIfPresent(eventData, meta, "logviewUrl");
                    copyIfPresent(eventData, meta, "connectionId");
                    if (eventData.get("status") != null) {
                        meta.put("queryStatus", eventData.get("status"));
                    }
                    if (!meta.isEmpty()) {
                        block.put("meta", meta);
                    }
                    blocks.add(block);
                }
            }
            // query_result_ready resolves a query. The status is lowercased and defaults to
            // "completed"; any other value counts as failure. For example, "TIMEOUT" becomes
            // "timeout" and yields error status with the timeout summary.
            case "query_result_ready" -> {
                toolCallId = trimToNull(eventData.get("toolCallId"));
                if (toolCallId == null) break;
                String status = eventData.get("status") != null
                        ? String.valueOf(eventData.get("status")).toLowerCase()
                        : "completed";
                boolean completed = "completed".equals(status);
                for (Map<String, Object> b : blocks) {
                    if ("tool_use".equals(b.get("type")) && toolCallId.equals(b.get("toolUseId"))) {
                        b.put("status", completed ? "success" : "error");
                    }
                }
                Object rowCount = eventData.get("rowCount");
                Object error = eventData.get("error");
                // A non-blank message wins. Otherwise a fixed summary is chosen by status, and the
                // completed summary includes the row count only when rowCount is a Number;
                // intValue truncates, so 12.7 shows as 12.
                String summary = trimToNull(eventData.get("message"));
                if (summary == null) {
                    if (completed) {
                        summary = rowCount instanceof Number n
                                ? "查询完成，返回 " + n.intValue() + " 行"
                                : "查询完成";
                    } else if ("cancelled".equals(status)) {
                        summary = "查询已取消";
                    } else if ("timeout".equals(status)) {
                        summary = "查询超时";
                    } else {
                        summary = error != null ? "查询失败：" + error : "查询失败";
                    }
                }
                int existingIdx = indexOfLastToolResult(blocks, toolCallId);
                // The newest tool_result for the id is updated in place, otherwise a new one is
                // built. Identity is stamped only on a new block, so an existing block keeps its
                // own ids.
                Map<String, Object> block = existingIdx >= 0 ? blocks.get(existingIdx) : new LinkedHashMap<>();
                if (existingIdx < 0) {
                    block.put("type", "tool_result");
                    stampEventIdentity(eventData, block);
                    block.put("toolUseId", toolCallId);
                }
                block.put("isError", !completed);
                block.put("content", List.of(Map.of("type", "text", "text", summary)));
                // metadata is replaced outright, so earlier keys such as startedAt from a
                // tool_result are dropped; meta below is merged into instead.
                Map<String, Object> metadata = new LinkedHashMap<>();
                metadata.put("toolName", "executeQuery");
                metadata.put("status", completed ? "success" : "error");
                metadata.put("resultSummary", summary);
                if (!completed) {
                    // A failure's errorMessage prefers the raw error value, else the chosen
                    // summary.
                    metadata.put("errorMessage", error != null ? String.valueOf(error) : summary);
                }
                if (eventData.get("durationMs") != null) {
                    metadata.put("durationMs", eventData.get("durationMs"));
                }
                if (eventData.get("display") != null) {
                    metadata.put("display", eventData.get("display"));
                }
                block.put("metadata", metadata);
                Map<String, Object> meta = ensureNestedMap(block, "meta");
                copyIfPresent(eventData, meta, "instanceId");
                copyIfPresent(eventData, meta, "logviewUrl");
                copyIfPresent(eventData, meta, "connectionId");
                // queryStatus is set with put, unlike the putIfAbsent in query_status, so the
                // final status replaces any earlier progress value.
                meta.put("queryStatus", status);
                if (rowCount != null) {
                    meta.put("rowCount", rowCount);
                }
                if (eventData.get("durationMs") != null) {
                    meta.put("durationMs", eventData.get("durationMs"));
                }
                if (existingIdx < 0) {
                    blocks.add(block);
                }
            }
            // Matches on the toolUseId key rather than toolCallId, and needs both the id and the
            // new status. interactionType is copied only when the event has one.
            case "tool_use_status_delta" -> {
                String toolUseId = (String) eventData.get("toolUseId");
                String newStatus = (String) eventData.get("status");
                if (toolUseId != null && newStatus != null) {
                    for (Map<String, Object> b : blocks) {
                        if ("tool_use".equals(b.get("type")) && toolUseId.equals(b.get("toolUseId"))
                                && sameEventIdentity(b, eventData)) {
                            b.put("status", newStatus);
                            copyIfPresent(eventData, b, "interactionType");
                        }
                    }
                }
            }
            // Only flags matching tool_use blocks; their status is left unchanged.
            case "tool_confirmation_auto_approved" -> {
                toolCallId = (String) eventData.get("toolCallId");
                if (toolCallId == null) break;
                for (Map<String, Object> b : blocks) {
                    if ("tool_use".equals(b.get("type")) && toolCallId.equals(b.get("toolUseId"))
                            && sameEventIdentity(b, eventData)) {
                        b.put("autoApproved", true);
                    }
                }
            }
            case "thought" -> {
                // Thoughts of kind "status" produce no block; every other thought appends a
                // thinking block, even with null content.
                if ("status".equals(eventData.get("kind"))) break;
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "thinking");
                stampEventIdentity(eventData, block);
                block.put("thinking", eventData.get("content"));
                blocks.add(block);
            }
            case "assistant_text" -> {
                // Blank or missing text produces no block; the stored text is trimmed.
                String text = trimToNull(eventData.get("content"));
                if (text == null) break;
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "text");
                stampEventIdentity(eventData, block);
                block.put("text", text);
                blocks.add(block);
            }
            case "user_steering" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "user_steering");
                stampEventIdentity(eventData, block);
                block.put("text", eventData.get("content"));
                // The event's timestamp is preferred; otherwise the server clock at
                // materialization time is used.
                block.put("timestamp", eventData.get("timestamp") != null
                        ? eventData.get("timestamp")
                        : System.currentTimeMillis());
                blocks.add(block);
            }
            // Both event names produce a plan block. A plan with skipped true is ignored, and when
            // no plan key exists the whole event data is stored as the plan.
            case "plan_updated", "plan" -> {
                if (Boolean.TRUE.equals(eventData.get("skipped"))) break;
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "plan");
                stampEventIdentity(eventData, block);
                block.put("plan", eventData.get("plan") != null ? eventData.get("plan") : eventData);
                block.put("timestamp", System.currentTimeMillis());
                blocks.add(block);
            }
            case "plan_step" -> {
                Object idx = eventData.get("index");
                // The incoming index is treated as 1-based and turned into a 0-based step clamped
                // at 0: 3 gives 2, 0 gives 0, and a non-number gives 0. Only the newest plan block
                // of the same identity is updated.
                int stepIndex = idx instanceof Number n ? Math.max(0, n.intValue() - 1) : 0;
                for (int i = blocks.size() - 1; i >= 0; i--) {
                    if ("plan".equals(blocks.get(i).get("type"))
                            && sameEventIdentity(blocks.get(i), eventData)) {
                        blocks.get(i).put("currentStep", stepIndex);
                        break;
                    }
                }
            }
            // Wraps the discard in an info diagnostic whose id is a fixed prefix plus the current
            // millisecond. The message key supplies the summary, with a fixed text used when the
            // key is absent.
            case "confirmation_discarded" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "diagnostic");
                stampEventIdentity(eventData, block);
                Map<String, Object> diag = new LinkedHashMap<>();
                diag.put("id", "confirmation-discarded-" + System.currentTimeMillis());
                diag.put("type", "confirmation_discarded");
                diag.put("summary", eventData.getOrDefault("message", "会话已终止，确认未获答复"));
                diag.put("severity", "info");
                diag.put("timestamp", System.currentTimeMillis());
                diag.put("details", eventData);
                block.put("diagnostic", diag);
                blocks.add(block);
            }
            // Same shape as confirmation_discarded but with warning severity and its own default
            // summary.
            case "confirmation_timeout" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "diagnostic");
                stampEventIdentity(eventData, block);
                Map<String, Object> diag = new LinkedHashMap<>();
                diag.put("id", "confirmation-timeout-" + System.currentTimeMillis());
                diag.put("type", "confirmation_timeout");
                diag.put("summary", eventData.getOrDefault("message", "Confirmation timed out"));
                diag.put("severity", "warning");
                diag.put("timestamp", System.currentTimeMillis());
                diag.put("details", eventData);
                block.put("diagnostic", diag);
                blocks.add(block);
            }
            // Each step_start appends a running step block keyed by stepId, which step_complete
            // later finds.
            case "step_start" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "step");
                stampEventIdentity(eventData, block);
                block.put("stepId", eventData.get("stepId"));
                block.put("status", "running");
                blocks.add(block);
            }
            // Marks every step block with this stepId and identity as completed; a null stepId
            // changes nothing.
            case "step_complete" -> {
                String stepId = (String) eventData.get("stepId");
                for (Map<String, Object> b : blocks) {
                    if ("step".equals(b.get("type")) && stepId != null && stepId.equals(b.get("stepId"))
                            && sameEventIdentity(b, eventData)) {
                        b.put("status", "completed");
                    }
                }
            }
            // The event data is stored whole as the diagnostic payload, with no defaults added.
            case "diagnostic" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "diagnostic");
                stampEventIdentity(eventData, block);
                block.put("diagnostic", eventData);
                blocks.add(block);
            }
            // Records routing decisions as planning diagnostics, using the event's reason as the
            // summary when present.
            case "task_type_changed" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "diagnostic");
                stampEventIdentity(eventData, block);
                Map<String, Object> diag = new LinkedHashMap<>();
                diag.put("id", "routing-" + System.currentTimeMillis());
                diag.put("type", "task_routing");
                diag.put("summary", eventData.getOrDefault("reason", "routing resolved"));
                diag.put("severity", "info");
                diag.put("category", "planning");
                diag.put("timestamp", System.currentTimeMillis());
                diag.put("details", eventData);
                block.put("diagnostic", diag);
                blocks.add(block);
            }
            // The event data is stored whole as the metrics map.
            case "turn_metrics" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "turn_metrics");
                stampEventIdentity(eventData, block);
                block.put("metrics", eventData);
                blocks.add(block);
            }
            case "mode_changed" -> {
                // No block is materialized for mode changes.
            }
            // The block type is the event type itself. A Boolean success flag is used as given;
            // otherwise complete counts as success and error as failure.
            case "complete", "error" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", type);
                stampEventIdentity(eventData, block);
                Object successFlag = eventData.get("success");
                block.put("success", successFlag instanceof Boolean b ? b : !"error".equals(type));
                if (eventData.get("runState") != null) {
                    block.put("runState", eventData.get("runState"));
                }
                if (eventData.get("startedAt") != null) {
                    block.put("startedAt", eventData.get("startedAt"));
                }
                if (eventData.get("completedAt") != null) {
                    block.put("completedAt", eventData.get("completedAt"));
                }
                if (eventData.get("terminationCode") != null) {
                    block.put("terminationCode", eventData.get("terminationCode"));
                }
                blocks.add(block);
            }
            case "context_compaction" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "diagnostic");
                stampEventIdentity(eventData, block);
                // Absent counts are 0, and the summary shows thousands by integer division. For
                // example, originalTokens 12500, compactedTokens 4200 and savedTokens 8300 show as
                // 12k, 4k and 8k.
                int saved = eventData.containsKey("savedTokens") ? ((Number) eventData.get("savedTokens")).intValue() : 0;
                int orig = eventData.containsKey("originalTokens") ? ((Number) eventData.get("originalTokens")).intValue() : 0;
                int comp = eventData.containsKey("compactedTokens") ? ((Number) eventData.get("compactedTokens")).intValue() : 0;
                Map<String, Object> diag = new LinkedHashMap<>();
                diag.put("id", "context-compaction-" + System.currentTimeMillis());
                diag.put("type", "context_compaction");
                diag.put("summary", String.format("上下文压缩: %dk → %dk tokens (节省 %dk)", orig / 1000, comp / 1000, saved / 1000));
                diag.put("severity", "info");
                diag.put("category", "compression");
                diag.put("timestamp", System.currentTimeMillis());
                diag.put("details", eventData);
                block.put("diagnostic", diag);
                blocks.add(block);
            }
            // Both guard events share one shape: the event type serves as the id prefix, the
            // diagnostic type and the default summary, with warning severity.
            case "completion_guard_blocked", "finish_deferred" -> {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("type", "diagnostic");
                stampEventIdentity(eventData, block);
                Map<String, Object> diag = new LinkedHashMap<>();
                diag.put("id", type + "-" + System.currentTimeMillis());
                diag.put("type", type);
                diag.put("summary", eventData.getOrDefault("reason", type));
                diag.put("severity", "warning");
                diag.put("category", "guard");
                diag.put("timestamp", System.currentTimeMillis());
                diag.put("details", eventData);
                block.put("diagnostic", diag);
                blocks.add(block);
            }
            default -> { /* no materialization for other types */ }
        }
    }
}

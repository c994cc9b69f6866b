/*
 * Runs a skill chosen by the fast router directly and streams a fixed sequence of events to the
 * caller's emitter: mode_changed, a risk gate, task_type_changed, a thought, tool_call, then
 * tool_result, step_complete and finally complete or error. The skill itself runs inside
 * sdkRun.execute. That call receives executeAndPublish as the work and formatDirectSkillSummary as
 * the summarizer. executeAndPublish swaps the per-call tool context in and out, binds async query
 * futures to the turn, and archives publishable query results. Afterwards the result becomes an
 * assistant message with trace metadata and content blocks, and the session state is updated;
 * failures at that stage are only logged. User-facing failure text comes from
 * buildFriendlyFailureMessage, which strips exception prefixes, truncates, and adds a
 * keyword-matched hint.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.runtime.StudioSdkDirectSkillRun;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 直达 skill 执行器：直接执行快路由选定的 skill，并发出事件、持久化会话消息。
 */
@Component
public class DirectSkillExecutor {

    private static final Logger log = LoggerFactory.getLogger(DirectSkillExecutor.class);

    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;
    private final StudioSdkDirectSkillRun sdkRun;
    private final AuditTrailService auditTrailService;
    /**
     * Not final and filled by setter injection; executeAndPublish checks it for null before use.
     */
    private AsyncQueryRegistry asyncQueryRegistry;

    @Autowired
    public void setAsyncQueryRegistry(AsyncQueryRegistry asyncQueryRegistry) {
        this.asyncQueryRegistry = asyncQueryRegistry;
    }

    public DirectSkillExecutor(
            SkillRegistry skillRegistry,
            SessionManager sessionManager,
            @Lazy AgentEngine agentEngine,
            StudioSdkDirectSkillRun sdkRun,
            AuditTrailService auditTrailService) {
        this.skillRegistry = skillRegistry;
        this.sessionManager = sessionManager;
        // agentEngine is injected through @Lazy, so Spring hands in a proxy and resolves the real
        // engine on its first call (createFastRouteContext below), not at construction.
        this.agentEngine = agentEngine;
        this.sdkRun = sdkRun;
        this.auditTrailService = auditTrailService;
    }

    /**
     * 执行直达 skill，发出事件并持久化会话消息。
     */
    public AgentEngine.DirectSkillResult execute(String sessionId, String goal, FastRequestRouter.FastRouteDecision decision, Consumer<Map<String, Object>> eventEmitter) {
        String skillName = decision.getSkillName();
        // Copied once so the risk classifier, events, trace, content blocks and the skill call all
        // share this one map, independent of the decision's own map. A null args map from the
        // decision would throw here.
        Map<String, Object> args = new LinkedHashMap<>(decision.getArgs());
        // One random id per call links the tool_call, tool_result and step_complete events, the
        // trace, the content blocks, any async future binding and the published query result.
        String toolCallId = "direct-skill-" + UUID.randomUUID();
        log.info("[DirectSkillExecutor] Direct skill execution: session={}, skill={}, args={}", sessionId, skillName, args);

        // Emitted before the risk gate, so even a call that is then rejected first announces an
        // executing act mode.
        AgentEventEmitter.emit(eventEmitter, "mode_changed", Map.of(
                "mode", "act",
                "runState", "executing",
                "planApprovalStatus", "not_required"
        ));

        // 风险分级守门 —— 快路由只承载只读流程，非只读分级在此处硬拒，绝不直达执行。
        String derivedRisk = ActionRiskClassifier.classify(skillName, args)
                == ActionRiskClassifier.RiskTier.R0_READONLY
                ? "READ_ONLY" : "WRITE_ALLOWED";
        // manual_slash_invoke = 用户主动斜杠调用，允许放行。
        if (!"READ_ONLY".equals(derivedRisk) && !("manual_slash_invoke".equals(decision.getReason()))) {
            // Rejection path: taken when the tier is anything but R0_READONLY and the reason is
            // not manual_slash_invoke. It writes an audit record and returns success=false with a
            // null summary. No tool_call, tool_result, step_complete or error event is emitted,
            // and nothing is persisted to the session.
            String msg = "FAST_ROUTE_WRITE_NOT_ALLOWED: 快路由直达只承载只读技能，" + skillName
                    + " 被分级为写面，已拒绝执行（请改走主会话确认门）。";
            log.warn("[DirectSkillExecutor] {} session={}", msg, sessionId);
            Map<String, Object> auditDetail = new LinkedHashMap<>();
            auditDetail.put("tool", skillName);
            auditDetail.put("reason", decision.getReason());
            auditTrailService.record(sessionId, "fast_route_write_blocked", auditDetail);
            return new AgentEngine.DirectSkillResult(false, null, msg, Map.of("success", false, "error", msg));
        }

        // Emit a task_type so the frontend knows this is the direct-skill path.
        AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                "source", "direct_skill_router",
                "routeCategory", "direct_skill",
                "directSkillRoute", true,
                "directSkillName", skillName,
                "workflow", "DIRECT_SKILL",
                "primaryIntent", "QUERY",
                "reasoningDepth", "NONE",
                "mutationRisk", derivedRisk,
                "reason", decision.getReason()
        ));

        String skillLabel = String.valueOf(skillName);
        AgentEventEmitter.emit(eventEmitter, "thought", AgentEventEmitter.statusThoughtEvent(
                "statusInvokingDirectSkill", Map.of("skill", skillLabel),
                "已识别为可直接执行的只读请求，正在调用 " + skillLabel + "…"));

        // Emit canonical tool_call so the frontend creates a ToolCallBlock
        Map<String, Object> actionData = new LinkedHashMap<>();
        actionData.put("tool", skillName);
        actionData.put("args", args);
        actionData.put("toolCallId", toolCallId);
        actionData.put("stepIndex", 0);
        actionData.put("description", "Direct skill execution: " + skillName);
        Map<String, Object> canonicalToolCall = AgentEventEmitter.buildCanonicalToolCallEvent(actionData, sessionId);
        AgentEventEmitter.emit(eventEmitter, "tool_call", (Object) canonicalToolCall);

        // Taken before the context is created and the skill runs; it becomes _traceMeta.startedAt.
        long executionStartMs = System.currentTimeMillis();

        // The context's own event sink discards everything, so the only events that reach
        // eventEmitter are the ones emitted explicitly in this method.
        AgentContext context = agentEngine.createFastRouteContext(sessionId, goal, event -> {
            // No-op: events from the fast-route context are dropped
        });
        // Reuses a non-blank String turnId already in the context, otherwise mints one. It is
        // written back so that executeAndPublish, the published result and the message metadata
        // all carry the same id.
        String turnId = context.get("turnId") instanceof String s && !s.isBlank()
                ? s : UUID.randomUUID().toString();
        context.put("turnId", turnId);
        // The summarizer lambda applies the same success and error rules as the code right after
        // this call, so both paths judge a result map identically.
        Map<String, Object> result = sdkRun.execute(
                sessionId,
                goal,
                toolCallId,
                skillName,
                args,
                () -> executeAndPublish(sessionId, turnId, toolCallId, skillName, args, context),
                resultValue -> formatDirectSkillSummary(
                        skillName,
                        resultValue,
                        !Boolean.FALSE.equals(resultValue.get("success")),
                        extractFirstNonBlank(resultValue.get("error"), resultValue.get("errorMessage"))
                )
        );

        // Only an explicit Boolean.FALSE counts as failure. A map with no "success" key, or with
        // the string "false", is treated as success.
        boolean success = !Boolean.FALSE.equals(result.get("success"));
        // "error" wins over "errorMessage", and blank values are skipped. For example, error "  "
        // with errorMessage "timeout" yields "timeout".
        String error = extractFirstNonBlank(result.get("error"), result.get("errorMessage"));
        // A pending write confirmation forces failure with a fixed message, even when the result
        // reported success=true.
        if (Boolean.TRUE.equals(result.get("awaitingToolConfirmation"))) {
            success = false;
            error = "该 SQL 片段包含写操作，需要确认后才能执行。请在 Studio 会话中发起执行（会弹出确认卡）。";
        }
        // Never null: failure yields the friendly message, and success falls back through
        // formatSummary, then format, then a fixed text.
        String summary = formatDirectSkillSummary(skillName, result, success, error);

        // Emit canonical tool_result so the frontend completes the ToolCallBlock
        Map<String, Object> observationData = new LinkedHashMap<>();
        observationData.put("tool", skillName);
        observationData.put("toolCallId", toolCallId);
        observationData.put("stepIndex", 0);
        observationData.put("success", success);
        observationData.put("result", result);
        // The error key is added only when an error exists, so successful results carry no "error"
        // entry.
        if (error != null) observationData.put("error", error);
        Map<String, Object> canonicalToolResult = AgentEventEmitter.buildCanonicalToolResultEvent(observationData);
        AgentEventEmitter.emit(eventEmitter, "tool_result", (Object) canonicalToolResult);

        // Emit step_complete so the frontend marks the step as done
        Map<String, Object> stepCompleteData = new LinkedHashMap<>();
        stepCompleteData.put("stepIndex", 0);
        stepCompleteData.put("toolCallId", toolCallId);
        stepCompleteData.put("tool", skillName);
        stepCompleteData.put("success", success);
        stepCompleteData.put("status", success ? "completed" : "failed");
        // 成功时附 summary，失败时附 error
        if (success && summary != null && !summary.isBlank()) {
            stepCompleteData.put("summary", summary);
        }
        if (!success && error != null && !error.isBlank()) {
            stepCompleteData.put("error", error);
        }
        AgentEventEmitter.emit(eventEmitter, "step_complete", stepCompleteData);

        // Runs after step_complete and before the trace is built. It only acts on successful
        // getMultiTableSchema results.
        persistDirectSkillArtifacts(sessionId, skillName, result);

        // trace 中记录完整格式化结果；失败时记录错误文本。
        String toolResultText = success
                ? ResultFormatter.format(skillName, result)
                : (error != null ? error : String.valueOf(result));
        // 超过 500 字符才截断并加省略号
        if (toolResultText != null && toolResultText.length() > 500) {
            // A 520-character text becomes its first 500 characters plus "...", 503 characters in
            // total; text of exactly 500 characters is kept whole.
            toolResultText = toolResultText.substring(0, 500) + "...";
        }

        Map<String, Object> toolCallData = new LinkedHashMap<>();
        toolCallData.put("name", skillName);
        toolCallData.put("input", args);
        toolCallData.put("result", toolResultText);
        toolCallData.put("status", success ? "success" : "error");
        toolCallData.put("toolCallId", toolCallId);

        Map<String, Object> stepData = new LinkedHashMap<>();
        stepData.put("description", "Direct skill execution: " + skillName);
        stepData.put("status", success ? "completed" : "error");
        stepData.put("toolCalls", List.of(toolCallData));

        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("status", success ? "completed" : "error");
        trace.put("steps", List.of(stepData));

        // Put turnId first; other metadata follows.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("turnId", turnId);
        // A reference is recorded only when the result carries a String resultRef; otherwise
        // queryResultRefs is absent.
        if (result.get("resultRef") instanceof String rr) {
            metadata.put("queryResultRefs", List.of(rr));
        }
        metadata.put("executionTrace", trace);
        metadata.put("taskType", Map.of(
                "taskType", "fast",
                "source", "direct_skill_router",
                "directSkillRoute", true,
                "directSkillName", skillName,
                "reason", decision.getReason()
        ));

        // contentBlocks：一个 tool_use 块与一个 tool_result 块。
        long now = System.currentTimeMillis();
        // now is taken after event emission but before persistence, so completedAt does not
        // include the session writes.
        List<Map<String, Object>> contentBlocks = new ArrayList<>();
        // tool_use 仅 {type/toolUseId/name/input/status}；tool_result 带 display。
        Map<String, Object> toolUseBlock = new LinkedHashMap<>();
        toolUseBlock.put("type", "tool_use");
        toolUseBlock.put("toolUseId", toolCallId);
        toolUseBlock.put("name", skillName);
        toolUseBlock.put("input", args);
        toolUseBlock.put("status", success ? "success" : "error");
        contentBlocks.add(toolUseBlock);
        Map<String, Object> toolResultBlock = new LinkedHashMap<>();
        toolResultBlock.put("type", "tool_result");
        toolResultBlock.put("toolUseId", toolCallId);
        toolResultBlock.put("isError", !success);
        // display is copied even when absent, leaving a null value under the key.
        if (result != null) toolResultBlock.put("display", result.get("display"));
        contentBlocks.add(toolResultBlock);
        metadata.put("contentBlocks", contentBlocks);
        long startedAt = executionStartMs;
        metadata.put("_traceMeta", Map.of(
                "startedAt", startedAt,
                "completedAt", now,
                "status", success ? "completed" : "error"
        ));

        if (success) {
            // The summary is sent under both result and summary.
            AgentEventEmitter.emit(eventEmitter, "complete", Map.of("success", true, "result", summary, "summary", summary));
        } else {
            // This equals the summary on failure, because formatDirectSkillSummary builds the same
            // message from the same skill and error.
            String failMsg = buildFriendlyFailureMessage(skillName, error);
            AgentEventEmitter.emit(eventEmitter, "error", Map.of("error", failMsg, "skillName", skillName, "source", "direct_skill"));
        }

        // Persistence is best-effort: failures are logged and not surfaced to the caller.
        try {
            // The message body is the summary, so failed runs store the friendly failure text as
            // the assistant message.
            sessionManager.addMessage(sessionId, "assistant", summary, metadata);

            if (success) {
                Map<String, Object> persistUpdates = new LinkedHashMap<>();
                persistUpdates.put("result", summary);
                persistUpdates.put("mode", "review");
                persistUpdates.put("runState", "completed");
                persistUpdates.put("planApprovalStatus", "not_required");
                persistUpdates.put("currentThought", null);
                persistUpdates.put("latestProgressSnapshot", Map.of("message", "Direct Skill 执行完成", "summary", summary));
                // Success leaves the session completed in review mode and clears currentThought;
                // the failure branch mirrors this with runState failed and the friendly message as
                // error.
                sessionManager.updateSession(sessionId, "completed", persistUpdates);
            } else {
                String failMsg = buildFriendlyFailureMessage(skillName, error);
                Map<String, Object> persistUpdates = new LinkedHashMap<>();
                persistUpdates.put("error", failMsg);
                persistUpdates.put("mode", "review");
                persistUpdates.put("runState", "failed");
                persistUpdates.put("planApprovalStatus", "not_required");
                persistUpdates.put("currentThought", null);
                persistUpdates.put("latestProgressSnapshot", Map.of("message", failMsg, "error", failMsg));
                sessionManager.updateSession(sessionId, "failed", persistUpdates);
            }
        } catch (Exception persistErr) {
            // Exceptions from addMessage or updateSession are swallowed here, so the caller still
            // receives the result below.
            log.warn("[DirectSkillExecutor] post-emit persistence failed (non-fatal, EventBuffer JSONL is durable): {}", persistErr.getMessage());
        }

        // Returns the raw error, not the friendly message, together with the full result map.
        return new AgentEngine.DirectSkillResult(success, summary, error, result);
    }

    /** 生成直达 skill 的可读摘要；失败时返回友好错误消息。 */
    private String formatDirectSkillSummary(String skillName, Map<String, Object> result, boolean success, String error) {
        if (!success) {
            return buildFriendlyFailureMessage(skillName, error);
        }
        String formatted = ResultFormatter.formatSummary(skillName, result);
        if (formatted != null && !formatted.isBlank()) {
            return formatted;
        }
        String full = ResultFormatter.format(skillName, result);
        if (full != null && !full.isBlank()) {
            return full;
        }
        return "Direct Skill 执行完成";
    }

    public Map<String, Object> executeAndPublish(String sessionId, String turnId, String toolCallId, String skillName, Map<String, Object> args, AgentContext context) {
        // Saves the previous current tool call and per-action snapshot before installing this
        // call's id. The finally block restores both even when executeSkill throws, so this id
        // never leaks to later calls. Exceptions still propagate after the restore.
        AgentContext.CurrentToolCall previousCall = context.getCurrentToolCall();
        PerActionContext.Snapshot previousAction = PerActionContext.capture();
        context.setCurrentToolCall(new AgentContext.CurrentToolCall(toolCallId, null, null, skillName));
        PerActionContext.set(toolCallId, null, null, false);
        Map<String, Object> value;
        try {
            value = skillRegistry.executeSkill(skillName, args, context);
        } finally {
            // Clears first, then reinstates the prior call, which may be null.
            context.clearCurrentToolCall();
            context.setCurrentToolCall(previousCall);
            previousAction.restore();
        }
        // The future is bound only when the registry is present, the result names a String
        // asyncFutureId, and that entry belongs to the same session. Otherwise nothing is bound
        // and nothing fails.
        if (asyncQueryRegistry != null && value != null
                && value.get("asyncFutureId") instanceof String futureId) {
            asyncQueryRegistry.get(futureId)
                    .filter(entry -> sessionId.equals(entry.getSessionId()))
                    .ifPresent(entry -> entry.bindOriginTurn(turnId, toolCallId));
        }
        // Results that are not publishable are returned unchanged.
        if (!SessionManager.isPublishableQueryResult(value)) return value;
        try {
            return sessionManager.publishQueryResult(sessionId, turnId, toolCallId, value);
        } catch (RuntimeException e) {
            log.error("[DirectSkillExecutor] query result publication failed", e);
            return Map.of("success", false, "errorCode", "RESULT_PERSIST_FAILED",
                    "retryable", false,
                    "error", "RESULT_PERSIST_FAILED: 查询已完成但结果归档失败，请勿重新执行 SQL。原因: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void persistDirectSkillArtifacts(String sessionId, String skillName, Map<String, Object> result) {
        // Skips blank sessions, null results and explicit failures. Only getMultiTableSchema
        // results with a Map under "schemas" reach the session mutation.
        if (sessionId == null || sessionId.isBlank() || result == null || Boolean.FALSE.equals(result.get("success"))) {
            return;
        }
        if (!"getMultiTableSchema".equals(skillName) || !(result.get("schemas") instanceof Map<?, ?>)) {
            return;
        }
        sessionManager.applySessionMutation(sessionId, session -> {
            // Each entry needs a non-null key and a Map value; other entries are skipped. The key
            // is stored in its String.valueOf form.
            if ("getMultiTableSchema".equals(skillName) && result.get("schemas") instanceof Map<?, ?> schemas) {
                for (Map.Entry<?, ?> entry : schemas.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() instanceof Map<?, ?> schema) {
                        // A top-level copy, so later changes to the result map do not alter the
                        // stored schema map itself.
                        Map<String, Object> schemaMap = new LinkedHashMap<>((Map<String, Object>) schema);
                        session.addSchema(String.valueOf(entry.getKey()), schemaMap);
                    }
                }
            }
        });
    }

    // ── 友好错误消息：让用户看得懂"执行死哪儿了"，而不是只看到 RuntimeException 之类的 Java 栈描述 ──

    /**
     * 构造直达 skill 失败时给前端 / SSE error 事件用的"人话"消息。
     * 结构："执行『{skillTitle}』失败：{原因}"，必要时附带下一步恢复建议。
     *
     * @param skillName 失败的 skill 名（用于显示用户友好的标题）
     * @param rawError  原始错误描述（来自 result.get("error")/errorMessage 等）
     */
    static String buildFriendlyFailureMessage(String skillName, String rawError) {
        // Example: executeQuery with "java.lang.RuntimeException: Table foo not found" yields
        // "执行『执行 SQL 查询』失败：Table foo not found", followed by a new line with the listTables hint.
        String title = friendlySkillTitle(skillName);
        String cleaned = cleanRawError(rawError);
        // When cleaning leaves nothing, a fixed message without a hint is returned.
        if (cleaned == null || cleaned.isBlank()) {
            return "执行『" + title + "』失败，未返回具体原因。";
        }
        String hint = recoveryHint(cleaned);
        StringBuilder sb = new StringBuilder("执行『").append(title).append("』失败：").append(cleaned);
        if (hint != null) {
            sb.append("\n💡 ").append(hint);
        }
        return sb.toString();
    }

    /** 把内部 skill name 映射成用户可读的中文动作名。 */
    private static String friendlySkillTitle(String skillName) {
        // Null or blank names get a generic title; unknown names are shown as they are.
        if (skillName == null || skillName.isBlank()) return "直达 skill";
        return switch (skillName) {
            case "executeSqlSnippet" -> "执行 SQL 片段";
            case "executeQuery" -> "执行 SQL 查询";
            case "listTables" -> "列出表";
            case "getTableStatistics" -> "查看表统计信息";
            case "getTablePartitions" -> "查看表分区";
            case "getMultiTableSchema" -> "查看多表结构";
            case "searchSqlKnowledge" -> "搜索 SQL 知识库";
            case "generateChart" -> "生成图表";
            case "saveReport" -> "保存报告";
            case "finish" -> "标记任务完成";
            default -> skillName;
        };
    }

    /**
     * 清洗原始错误：剥掉 Java 异常类名前缀、折叠过长的多行堆栈、限制长度。
     */
    private static String cleanRawError(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // 去掉常见异常前缀（形如 "java.lang.RuntimeException: "）
        String[] prefixes = {
                "java.lang.RuntimeException: ",
                "java.lang.IllegalArgumentException: ",
                "java.lang.IllegalStateException: ",
                "java.util.concurrent.CompletionException: ",
                "java.util.concurrent.ExecutionException: "
        };
        boolean changed;
        // Repeats until a full pass removes nothing, so nested wrappers in any order unwrap. For
        // example, "java.util.concurrent.CompletionException: java.lang.RuntimeException: boom"
        // becomes "boom".
        do {
            changed = false;
            for (String p : prefixes) {
                if (s.startsWith(p)) {
                    s = s.substring(p.length()).trim();
                    changed = true;
                }
            }
        } while (changed);
        // 首行之后超过 400 字时只取首行
        int nl = s.indexOf('\n');
        // Cuts to the first line only when the text from the first newline onward is longer than
        // 400 characters. A 50-character first line followed by 450 more characters keeps just the
        // first line, while shorter multi-line text is kept whole.
        if (nl > 0 && (s.length() - nl) > 400) {
            s = s.substring(0, nl).trim();
        }
        // 上限 600 字
        if (s.length() > 600) {
            // Applied after the first-line cut. A 700-character single line becomes its first 600
            // characters, trimmed, plus "…".
            s = s.substring(0, 600).trim() + "…";
        }
        return s;
    }

    /** 根据错误内容识别常见 MaxCompute 失败模式，给出简短的下一步建议。无匹配返回 null。 */
    private static String recoveryHint(String cleanedError) {
        if (cleanedError == null) return null;
        // Checks run in order and the first match wins. "connection timeout" gets the timeout
        // hint, not the connection hint. The sensitive-access check comes before the generic
        // "denied" check, so "access denied: sensitive column" gets no hint at all.
        String lower = cleanedError.toLowerCase();
        if ((lower.contains("table") && (lower.contains("not found") || lower.contains("does not exist")))
                || cleanedError.contains("表不存在")) {
            return "建议：调用 listTables 确认表名是否正确，或检查 projectName。";
        }
        if ((lower.contains("column") && (lower.contains("not found") || lower.contains("cannot be resolved")))
                || cleanedError.contains("字段不存在")) {
            return "建议：先调用 getMultiTableSchema 确认字段名（区分大小写、注意分区列）。";
        }
        if ((lower.contains("partition") && (lower.contains("not exist") || lower.contains("missing")))
                || cleanedError.contains("分区不存在")) {
            return "建议：调用 getTablePartitions 获取实际分区值，避免猜测。";
        }
        if (lower.contains("timeout") || cleanedError.contains("超时")) {
            return "建议：可适当缩小查询时间范围或增加分区过滤后重试。";
        }
        if ((lower.contains("access denied") && lower.contains("sensitive"))
                || cleanedError.contains("命中敏感")) {
            // 敏感访问拦截不附加建议。
            return null;
        }
        if (lower.contains("permission") || lower.contains("forbidden") || lower.contains("denied")
                || cleanedError.contains("无权限")) {
            return "建议：当前账号可能无访问该资源的权限，请联系管理员授权。";
        }
        if (lower.contains("connection") || cleanedError.contains("连接")) {
            return "建议：连接异常，请确认 MaxCompute 连接配置或网络可达性。";
        }
        return null;
    }

    /**
     * Non-String candidates go through String.valueOf and every value is trimmed. Returns the
     * first non-blank value, or null when all are null or blank.
     */
    private String extractFirstNonBlank(Object... candidates) {
        if (candidates == null) return null;
        for (Object candidate : candidates) {
            if (candidate == null) continue;
            String value = String.valueOf(candidate).trim();
            if (!value.isBlank()) return value;
        }
        return null;
    }
}

package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.execution.DirectSkillExecutor;
import com.mivelor.server.agent.core.memory.WorkingMemory;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.protocol.AgentDisplayKind;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.protocol.ToolResultMetadata;
import com.mivelor.server.agent.core.protocol.ToolUseMetadata;
import com.mivelor.server.agent.core.routing.PlanProfileReconciler;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;
import com.mivelor.server.agent.dto.AgentDisplay;
import com.mivelor.server.workspace.WorkspaceService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Main ReAct Agent engine.
 */
@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    // ── Service fields ──
    private final WorkspaceService workspaceService;
    private final RoutingOrchestrator routingOrchestrator;
    private final PlanProfileReconciler planProfileReconciler;
    private final DirectSkillExecutor directSkillExecutor;
    private final PlanOptimizer planOptimizer;
    private final ChatService chatService;
    private EventEmitterRegistry eventEmitterRegistry;

    // ═══════════════════════════════════════════════════════════
    // 工具消息元数据自动增强
    // ═══════════════════════════════════════════════════════════

    /**
     * 工具调用对应的计划步骤引用（planStepId + planStepIndex）。
     */
    private record PlanStepRef(String planStepId, Integer planStepIndex) {
        /**
         * Used when a tool call maps to no plan step; both fields stay null so the metadata omits
         * the step reference.
         */
        static final PlanStepRef EMPTY = new PlanStepRef(null, null);
    }

    /**
     * 工具消息元数据自动增强：填充 ToolUse 的 metadata.planStepId/planStepIndex/status/startedAt；
     * 填充 ToolResult 的 metadata.status/planStepId/planStepIndex。
     *
     * @param pendingToolUses 本轮 turn 中已增强的 ToolUse 映射 (toolUseId → enriched ToolUse)，
     *                        用于 ToolResult 查找对应 ToolUse 的 input/startedAt
     * @return 增强后的 Message（如无需增强则原样返回）
     */
    private Message enrichMessageBlocks(Message msg, AgentContext context, Map<String, ContentBlock.ToolUse> pendingToolUses) {
        if (msg == null || msg.blocks() == null || msg.blocks().isEmpty()) {
            return msg;
        }
        boolean changed = false;
        java.util.List<ContentBlock> enrichedBlocks = new ArrayList<>(msg.blocks().size());
        for (ContentBlock block : msg.blocks()) {
            // Only blocks whose metadata is the shared EMPTY instance are enriched; the check is
            // by identity, so a block that already carries metadata passes through unchanged and a
            // second pass over the same message changes nothing.
            if (block instanceof ContentBlock.ToolUse tu && tu.metadata() == ToolUseMetadata.EMPTY) {
                // 工具调用：填充 planStepId/planStepIndex/status/startedAt
                PlanStepRef ref = resolvePlanStepRef(tu, context);
                ToolUseMetadata meta = new ToolUseMetadata(
                        "running", ref.planStepId(), ref.planStepIndex(), System.currentTimeMillis());
                ContentBlock.ToolUse enrichedTu = new ContentBlock.ToolUse(tu.id(), tu.name(), tu.input(), meta);
                enrichedBlocks.add(enrichedTu);
                // A ToolUse with a null id is still enriched but never registered, so its later
                // ToolResult finds no origin and gets no tool name, plan step, display or
                // duration.
                if (tu.id() != null) pendingToolUses.put(tu.id(), enrichedTu);
                changed = true;
            } else if (block instanceof ContentBlock.ToolResult tr && tr.metadata() == ToolResultMetadata.EMPTY) {
                // 工具结果：填充 metadata（含 display 自动格式化）
                ContentBlock.ToolUse origin = tr.toolUseId() != null ? pendingToolUses.get(tr.toolUseId()) : null;
                ToolResultMetadata meta = buildToolResultMetadata(tr, origin, context);
                enrichedBlocks.add(new ContentBlock.ToolResult(tr.toolUseId(), tr.content(), tr.isError(), meta));
                changed = true;
            } else {
                enrichedBlocks.add(block);
            }
        }
        // Returning the same instance when nothing changed lets callers detect "no enrichment" by
        // identity and avoids building a new message.
        if (!changed) return msg;
        return msg.withBlocks(enrichedBlocks);
    }

    // ── 渲染 enrichment — 自动把工具结果的 display 写入 metadata ──

    /**
     * 构造 ToolResult 的 metadata：含结构化工具名/状态/错误/显示时间/display 负载。
     * display 的填充规则：
     * <ul>
     *   <li>错误结果：type="error"，payload 包含 errorMessage/errorCode/errorReason/guardBlocked/guardType/
     *       sqlFixSuggestion/pendingPlanSteps/nextPendingStep</li>
     *   <li>成功结果：调用 {@link ResultFormatter#formatDisplay}；
     *       返回 null 或异常时仅设 type（由 resolveDisplayKind 推导），原始结果作 payload</li>
     * </ul>
     */
    private ToolResultMetadata buildToolResultMetadata(ContentBlock.ToolResult tr,
                                                         ContentBlock.ToolUse origin,
                                                         AgentContext context) {
        String toolName = origin != null ? origin.name() : null;
        String status = tr.isError() ? "error" : "success";
        String planStepId = null;
        Integer planStepIndex = null;
        if (origin != null) {
            PlanStepRef ref = resolvePlanStepRef(origin, context);
            planStepId = ref.planStepId();
            planStepIndex = ref.planStepIndex();
        }

        AgentDisplay display = null;
        String errorMessage = null;

        // 错误结果：构建 type="error" 渲染负载
        if (tr.isError() && tr.content() instanceof Map<?, ?> errMap) {
            java.util.Map<String, Object> payload = new LinkedHashMap<>();
            String resolvedText = resolveToolErrorText(errMap);
            if (resolvedText != null) {
                errorMessage = resolvedText;
                payload.put("errorMessage", resolvedText);
            }
            Object codeObj = errMap.get("errorCode");
            if (codeObj instanceof String cs && !cs.isBlank()) payload.put("errorCode", cs);
            Object reasonObj = errMap.get("reason");
            if (reasonObj instanceof String rs && !rs.isBlank()) payload.put("errorReason", rs);
            if (Boolean.TRUE.equals(errMap.get("guardBlocked"))) payload.put("guardBlocked", true);
            Object guardType = errMap.get("guardType");
            if (guardType instanceof String gt && !gt.isBlank()) payload.put("guardType", gt);
            Object fix = errMap.get("sqlFixSuggestion");
            if (fix instanceof String fs && !fs.isBlank()) payload.put("sqlFixSuggestion", fs);
            Object pending = errMap.get("pendingPlanSteps");
            if (pending instanceof java.util.List<?> pl && !pl.isEmpty()) {
                payload.put("pendingPlanSteps", pl);
            }
            Object next = errMap.get("nextPendingStep");
            if (next instanceof java.util.Map<?, ?> nm && !nm.isEmpty()) {
                payload.put("nextPendingStep", nm);
            }
            // An error map that yields none of the known keys gets no display, so the client sees
            // status "error" with no error payload.
            if (!payload.isEmpty()) {
                display = new AgentDisplay("error", errorMessage, payload);
            }
        } else if (!tr.isError() && origin != null && tr.content() instanceof Map<?, ?> rawMap) {
            // 规则：
            //   1) formatDisplay 返回非 null → 完整 display
            //   2) formatDisplay 返回 null 或抛异常，且 displayKind 非 null
            //      → 兜底产出 type-only，rawMap 作 payload
            //   3) 其余情况 → display 保持 null
            String displayKind = resolveDisplayKind(origin.name(), tr.content());

            // The cast is unchecked: a result map with non-String keys is passed on as is, and
            // formatDisplay or the fallback payload sees those keys unchanged.
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> rawTyped = (java.util.Map<String, Object>) rawMap;
            // Any exception from formatDisplay, including one raised while merging executeCommand
            // input, falls back to the type-only display instead of failing the whole message.
            try {
                AgentDisplay formatted = ResultFormatter.formatDisplay(origin.name(), rawTyped);
                if (formatted != null) {
                    // executeCommand：把调用入参中的 action/command/code 合并到 display 负载
                    if ("executeCommand".equals(origin.name()) && origin.input() != null) {
                        // The formatter's payload is copied before merging, so the AgentDisplay
                        // returned by formatDisplay is never modified in place; input values
                        // overwrite any payload entry with the same key.
                        java.util.Map<String, Object> enrichedPayload = new LinkedHashMap<>(formatted.getPayload());
                        Object action = origin.input().get("action");
                        if (action != null) enrichedPayload.put("action", action);
                        Object command = origin.input().get("command");
                        if (command != null) enrichedPayload.put("command", command);
                        Object code = origin.input().get("code");
                        if (code != null) enrichedPayload.put("code", code);
                        formatted = new AgentDisplay(formatted.getType(), formatted.getTitle(), enrichedPayload);
                    }
                    display = formatted;
                } else if (displayKind != null) {
                    // 兜底：formatDisplay 不支持此工具 → resolveDisplayKind 给类型，rawMap 作 payload
                    display = new AgentDisplay(displayKind, null, rawTyped);
                }
            } catch (Exception e) {
                // formatDisplay 内部异常时也走兜底，保证 metadata.display 至少是 type-only
                if (displayKind != null) {
                    display = new AgentDisplay(displayKind, null, rawTyped);
                }
            }
        }

        // ═══ 填充 startedAt/durationMs/resultSummary ═══
        Long startedAt = origin != null && origin.metadata() != null && origin.metadata() != ToolUseMetadata.EMPTY
                ? origin.metadata().startedAt() : null;
        // Wall-clock difference, e.g. started at 1000 ms and finished at 1350 ms gives 350; a
        // system clock change between the two calls can make it negative.
        Long durationMs = startedAt != null ? System.currentTimeMillis() - startedAt : null;
        // The summary prefers a non-blank display title, then the error text, otherwise null; a
        // success result with an untitled display has no summary.
        String resultSummary = display != null && display.getTitle() != null && !display.getTitle().isBlank()
                ? display.getTitle() : (errorMessage != null ? errorMessage : null);

        return new ToolResultMetadata(toolName, status, planStepId, planStepIndex, display, errorMessage, startedAt,
                durationMs, resultSummary);
    }

    /**
     * 把工具结果的核心字段回填 {@link WorkingMemory}。
     * <p>
     * 设计要点：
     * <ul>
     *   <li>只对核心语义工具记录（executeQuery/executeSqlSnippet/generateChart），其它工具（startAnalysis/
     *       saveReport 等）不污染 Memory</li>
     *   <li>所有异常都在 log 里吞掉——Memory 写入失败不应传播到主流程</li>
     *   <li>SQL 摘要优先取 result.summary，其次由 rows 结构化生成，再次退化为返回行数</li>
     *   <li>不依赖 ToolResultMetadata——该 record 未携带 rowCount/chartType 这类结构化字段，
     *       从 result map 中按 key 软取值，保持鲁棒性</li>
     * </ul>
     */
    private void recordToolResultToWorkingMemory(AgentContext context,
                                                   ContentBlock.ToolUse origin,
                                                   Object resultPayload) {
        if (context == null || origin == null) return;
        WorkingMemory wm;
        // An exception from getWorkingMemory is treated like an absent memory, so recording is
        // skipped without logging.
        try { wm = context.getWorkingMemory(); } catch (Exception e) { return; } // 无 memory 则静默跳过
        if (wm == null) return;

        String toolName = origin.name();
        if (toolName == null) return;

        // A null input becomes an immutable empty map, so the key lookups below stay free of null
        // checks.
        java.util.Map<String, Object> input = origin.input() != null ? origin.input() : java.util.Map.of();
        java.util.Map<?, ?> resultMap = (resultPayload instanceof java.util.Map<?, ?> m) ? m : null;

        try {
            switch (toolName) {
                case "executeQuery", "executeSqlSnippet" -> {
                    // SQL 文本：优先 input.sql，其次 input.snippet，再次 result.sql
                    String sql = asString(input.get("sql"));
                    if (sql == null) sql = asString(input.get("snippet"));
                    if (sql == null && resultMap != null) sql = asString(resultMap.get("sql"));
                    // Without SQL text nothing is recorded, even when the result has rows or a row
                    // count.
                    if (sql == null || sql.isBlank()) return; // 无 SQL 原文无法回放，跳过
                    Integer rowCount = null;
                    String instanceId = null;
                    String summary = null;
                    if (resultMap != null) {
                        Object rc = resultMap.get("rowCount");
                        // Any Number is narrowed with intValue; a long count above
                        // Integer.MAX_VALUE wraps around.
                        if (rc instanceof Number n) rowCount = n.intValue();
                        instanceId = asString(resultMap.get("instanceId"));
                        summary = asString(resultMap.get("summary"));
                        // 结构化摘要优先
                        if (summary == null) {
                            Object rowsObj = resultMap.get("rows");
                            if (rowsObj instanceof java.util.List<?> rowsList) {
                                // The structured summary is used only when the result has no
                                // "summary" key and "rows" is a List; it may itself return null
                                // and fall through to the row-count text.
                                summary = QueryAnswerSummarizer.summarize(sql, rowsList, rowCount);
                            }
                        }
                        // Last fallback, e.g. rowCount 42 gives "查询返回 42 行"; with no rowCount the
                        // summary stays null.
                        if (summary == null && rowCount != null) summary = "查询返回 " + rowCount + " 行";
                    }
                    wm.recordSql(sql, summary, rowCount, instanceId);
                }
                case "generateChart" -> {
                    String chartType = asString(input.get("chartType"));
                    // Both camelCase and snake_case input keys are accepted before the result map
                    // is tried.
                    if (chartType == null) chartType = asString(input.get("chart_type"));
                    if (chartType == null && resultMap != null) chartType = asString(resultMap.get("chartType"));
                    if (chartType == null || chartType.isBlank()) return;
                    String summary = null;
                    String artifactId = null;
                    if (resultMap != null) {
                        summary = asString(resultMap.get("summary"));
                        if (summary == null) summary = asString(resultMap.get("title"));
                        artifactId = asString(resultMap.get("artifactId"));
                        if (artifactId == null) artifactId = asString(resultMap.get("chartId"));
                    }
                    wm.recordChart(chartType, summary, artifactId);
                }
                default -> {
                    // 其它工具（startAnalysis / saveReport / listTables / renderUI 等）不入 Memory
                }
            }
        } catch (Exception ex) {
            // Only logged at debug level, so memory write failures are normally invisible and
            // never reach the caller.
            log.debug("[AgentEngine] WorkingMemory record skip: tool={}, err={}", toolName, ex.getMessage());
        }
    }

    /**
     * Blank strings count as missing so that the fallback chains move on to the next key;
     * non-string values are turned into their toString form, for example a number id.
     */
    private static String asString(Object o) {
        if (o == null) return null;
        if (o instanceof String s) return s.isBlank() ? null : s;
        return o.toString();
    }

    /**
     * 按 tool 名 + payload 形态决策 displayKind；未知工具一律为 TEXT。
     */
    static String resolveDisplayKind(String toolName, Object payload) {
        // A null tool name gets the TEXT type and never reaches the switch, which would throw on a
        // null String.
        if (toolName == null) return AgentDisplayKind.TEXT.wireName();
        AgentDisplayKind kind = switch (toolName) {
            // ── 查询结果族 ──
            case "executeQuery", "executeSqlSnippet",
                 "getTablePreview",
                 "runOdpsQuery", "listTables" ->
                    AgentDisplayKind.QUERY_RESULT;
            // ── auxDataSource：含 rows/entries/buckets/connections 或 columns+sampleRows → QUERY_RESULT，否则 TEXT ──
            case "auxDataSource" -> {
                // Map shape decides the type: any of rows, entries, buckets or connections, or
                // columns together with sampleRows, is shown as a table.
                if (payload instanceof java.util.Map<?, ?> m
                        && (m.containsKey("rows") || m.containsKey("entries")
                            || m.containsKey("buckets") || m.containsKey("connections")
                            || (m.containsKey("columns") && m.containsKey("sampleRows")))) {
                    yield AgentDisplayKind.QUERY_RESULT;
                }
                yield AgentDisplayKind.TEXT;
            }
            // ── 图表族 ──
            case "generateChart", "renderChart" -> AgentDisplayKind.CHART;
            // ── Schema 族：多表结构 ──
            case "getMultiTableSchema" -> AgentDisplayKind.MULTI_SCHEMA;
            // ── 分区族 ──
            case "getTablePartitions", "getPartitions" -> AgentDisplayKind.PARTITIONS;
            // ── 知识族 ──
            case "searchSqlKnowledge", "snippetSearch" -> AgentDisplayKind.SNIPPET_SPLIT;
            // ── 报告族 ──
            case "saveReport" -> AgentDisplayKind.LINK;
            // ── 计划族 ──
            case "plan_generated", "replan" -> AgentDisplayKind.PLAN;
            // ── 命令/文件族 ──
            case "executeCommand" -> AgentDisplayKind.TERMINAL;
            // ── 分析运行族 ──
            case "runAnalysis", "startAnalysis",
                 "prepareEvidence", "computeEvidence" -> AgentDisplayKind.ANALYSIS_RUN;
            case "sessionArchive" -> AgentDisplayKind.TEXT;
            // ── 渲染 UI ──
            case "renderUI" -> AgentDisplayKind.RENDER_UI;
            // ── 数据导入：含 importTaskId → LINK；其它情况 TEXT ──
            case "dataImport" ->
                payload instanceof java.util.Map<?, ?> m && m.containsKey("importTaskId")
                        ? AgentDisplayKind.LINK : AgentDisplayKind.TEXT;
            // ── 多步研究族：deepResearch 研究进展 ──
            case "deepResearch" -> AgentDisplayKind.RESEARCH_PROGRESS;
            // ── 图像生成 ──
            case "image" -> AgentDisplayKind.IMAGE;
            // ── AIGC 编辑器 ──
            // payload 为 Map 且缺少字符串型 displayKind → TEXT，否则 AIGC_EDIT
            case "aigc" -> payload instanceof java.util.Map<?, ?> m
                    && !(m.get("displayKind") instanceof String)
                    ? AgentDisplayKind.TEXT : AgentDisplayKind.AIGC_EDIT;
            default -> AgentDisplayKind.TEXT;
        };
        return kind.wireName();
    }

    /**
     * 将 WorkingMemory 快照持久化到 Session。
     * 本方法内部吞异常——Memory 持久化不应阻断主流程。
     */
    private void persistWorkingMemoryOnTerminal(String sessionId, AgentContext context) {
        // A missing service, a blank session id or a null context is skipped without logging; only
        // save or snapshot failures are logged.
        if (workspaceService == null || sessionId == null || sessionId.isBlank()) return;
        if (context == null) return;
        try {
            WorkingMemory wm = context.getWorkingMemory();
            if (wm == null) return;
            java.util.Map<String, Object> snapshot = wm.toSnapshot();
            workspaceService.saveSessionWorkingMemory(sessionId, snapshot);
        } catch (Exception e) {
            log.warn("[AgentEngine] persistWorkingMemoryOnTerminal failed for session {}: {}", sessionId, e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 用户显式领域（语义包选择）检测
    // ═══════════════════════════════════════════════════════════

    /**
     * 用户是否显式选择了领域（context 中 selectedDomains 为非空列表）。
     */
    static boolean hasSelectedDomains(AgentContext context) {
        if (context == null) return false;
        Object raw = context.get("selectedDomains");
        // Any other value type, including a non-list collection, counts as no selection.
        if (raw instanceof java.util.List<?> list) {
            return !list.isEmpty();
        }
        return false;
    }

    /**
     * 判断简单查询是否可走 simpleQueryFast。
     * 当用户显式领域存在时，始终返回 false（强制走 playbook 路径）。
     *
     * @param isFastPath  fastPath 标志
     * @param isSimpleQuery  simpleQuery 标志
     * @param hasSelectedDomains  用户是否显式选择了领域
     * @return true = 可走快速路径
     */
    static boolean canSkipPlanForSimpleQuery(boolean isFastPath, boolean isSimpleQuery,
                                              boolean hasSelectedDomains) {
        // An explicit domain selection outranks both fast-path flags.
        if (hasSelectedDomains) {
            return false; // 用户显式选域，强制走 playbook
        }
        return isFastPath || isSimpleQuery;
    }

    /**
     * 简单查询快速路径判定。
     *
     * <p>用户显式选域时强制走 playbook 确定性路径。
     */
    private void applySimpleQueryFastPathIfEligible(String goal, AgentContext context,
                                                    Consumer<Map<String, Object>> eventEmitter) {
        // 已有 TaskProfile 且 goal 为空时直接复用，不重新路由
        if (context.getTaskProfile() != null && (goal == null || goal.isBlank())) {
            return;
        }
        if (routingOrchestrator == null) {
            // routingOrchestrator 缺席时降级到 chatService.isSimpleQuery 判定
            if (chatService != null && chatService.isSimpleQuery(goal, context)) {
                context.put("simpleQueryFastPath", true);
                // 简单查询跳过 thinking
                context.put("reasoningDisabled", true);
                // This emit goes through the registry, not through the eventEmitter parameter,
                // which this method never calls.
                eventEmitterRegistry.emit("task_type_changed", Map.of(
                        "source", "simple_query_fast_path",
                        "routeCategory", "profile_route",
                        "directSkillRoute", false,
                        "simpleQueryFastPath", true,
                        "reason", "简单查询任务，跳过复杂推理"));
            }
            return;
        }
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(goal, context);
        // 将 TaskProfile 存入上下文，并重置 DeliverableTracker
        context.setTaskProfile(profile);
        // Every new profile starts with a fresh tracker, so deliverables counted against an
        // earlier profile are dropped.
        context.setDeliverableTracker(new DeliverableTracker());
        // 用户选域时强制绕过 fastpath，确保走 playbook 确定性路径
        List<String> selectedDomains = context != null
                ? (List<String>) context.get("selectedDomains") : null;
        boolean hasSelectedDomains = selectedDomains != null && !selectedDomains.isEmpty();
        // The fast path needs both the router's approval and no selected domains; when domains are
        // selected the profile is still stored but the full path is taken.
        if (routingOrchestrator.shouldUseFastPath(profile, context) && !hasSelectedDomains) {
            context.put("simpleQueryFastPath", true);
            // 简单查询跳过 thinking
            context.put("reasoningDisabled", true);
            eventEmitterRegistry.emit("task_type_changed", Map.of(
                    "source", "profile_router",
                    "routeCategory", "profile_route",
                    "directSkillRoute", false,
                    "simpleQueryFastPath", true,
                    "reason", "通过 TaskProfile 路由识别为简单查询任务",
                    "profile", profile.toMap()));
            log.info("[AgentEngine] TaskProfile resolved: primaryIntent={}, workflow={}, fastPath={}",
                    profile.getPrimaryIntent(),
                    profile.getWorkflow(),
                    true);
        } else {
            // 纯 QUERY 画像时跳过 thinking
            // QUERY 画像 = 只取数返回结果，无证据取证，无报告生成
            // profile 含证据/报告交付物时不跳过 thinking
            if (profile != null
                    && profile.getPrimaryIntent() == PrimaryIntent.QUERY
                    && !profile.isNeedsEvidence()
                    && !profile.hasDeliverable(DeliverableType.EVIDENCE_SET)
                    && !profile.hasDeliverable(DeliverableType.MINING_FINDINGS)
                    && !profile.hasDeliverable(DeliverableType.REPORT)
                    && isQueryOnlyDeliverables(profile.getDeliverables())) {
                context.put("reasoningDisabled", true);
                log.info("[AgentEngine] QUERY-only profile without evidence/report: reasoningDisabled=true");
            }
            String reason = hasSelectedDomains
                    ? ("语义包选中(" + String.join(",", selectedDomains) + ")，优先走确定性 playbook 路径")
                    : "通过 TaskProfile 路由识别";
            // Map.of rejects null values, so a null profile from the router makes toMap throw here
            // even though the checks above allow null.
            eventEmitterRegistry.emit("task_type_changed", Map.of(
                    "source", "profile_router",
                    "routeCategory", "profile_route",
                    "directSkillRoute", false,
                    "simpleQueryFastPath", false,
                    "reason", reason,
                    "profile", profile.toMap()));
            log.info("[AgentEngine] TaskProfile resolved: primaryIntent={}, workflow={}, fastPath={}, selectedDomains={}",
                    profile != null ? profile.getPrimaryIntent() : null,
                    profile != null ? profile.getWorkflow() : null,
                    false,
                    hasSelectedDomains ? selectedDomains : List.of());
        }
    }

    /**
     * 检查 deliverables 是否全部属于纯查询类型（ANSWER + SQL + TABLE）。
     * 用于判断 QUERY 画像是否可以安全跳过 LLM thinking。
     *
     * @param deliverables 画像的期望交付物集合
     * @return true 表示所有交付物都是纯查询类型
     */
    private static boolean isQueryOnlyDeliverables(Set<DeliverableType> deliverables) {
        if (deliverables == null || deliverables.isEmpty()) {
            // A profile that declares no deliverables is treated as query-only and can have
            // reasoning switched off.
            return true; // 空集合视为纯查询
        }
        for (DeliverableType d : deliverables) {
            if (d != DeliverableType.ANSWER && d != DeliverableType.SQL && d != DeliverableType.TABLE) {
                return false;
            }
        }
        return true;
    }

    // ===== Direct Skill Execution =====

    /**
     * Result of a direct skill execution.
     */
    public record DirectSkillResult(
            boolean success,
            String summary,
            String error,
            Map<String, Object> rawResult
    ) {
    }

    /**
     * Execute a skill directly bypass ReAct loop — thin wrapper delegating to DirectSkillExecutor.
     *
     * @param sessionId session identifier
     * @param goal raw user request text
     * @param decision the fast-route decision with skill and pre-extracted args
     * @param eventEmitter SSE event sink
     * @return execution result (success/failure summary, raw output map)
     */
    public DirectSkillResult executeDirectSkill(String sessionId, String goal,
                                                 FastRequestRouter.FastRouteDecision decision,
                                                 Consumer<Map<String, Object>> eventEmitter) {
        return directSkillExecutor.execute(sessionId, goal, decision, eventEmitter);
    }

    // ── Plan-Aware TaskProfile Reconciliation ────────────────

    /**
     * After initial planning, reconcile TaskProfile deliverables with the plan.
     * This ensures profile deliverables match what the plan intends to do.
     *
     * @param context the agent context (may be null)
     * @param eventEmitter when non-null, a task type change event is emitted on reconciliation
     */
    private void reconcileProfileFromPlan(AgentContext context,
                                           Consumer<Map<String, Object>> eventEmitter) {
        if (context == null) return;

        ExecutionPlan plan = context.getPlan();
        // 计划声明了 executionNeed 时交由执行优化器应用
        if (plan != null && plan.getExecutionNeed() != null && planOptimizer != null) {
            planOptimizer.applyDeclaredExecutionNeed(plan.getGoal(), plan.getExecutionNeed(), context);
        }

        if (planProfileReconciler == null) return;

        TaskProfile current = context.getTaskProfile();
        if (current == null) return;

        TaskProfile reconciled = planProfileReconciler.reconcile(current, context);
        // Reference comparison: the reconciler signals "no change" by returning the same instance,
        // and only then are the profile, log and event skipped.
        if (reconciled != current) {
            context.setTaskProfile(reconciled);
            log.info("[AgentEngine] Profile reconciled from plan: deliverables={}, completionPolicy={}",
                    reconciled.getDeliverables(), reconciled.getCompletionPolicy());
            // The parameter only decides whether an event is sent; the event itself goes out
            // through the registry.
            if (eventEmitter != null) {
                eventEmitterRegistry.emit("task_type_changed", Map.of(
                        "source", "plan_reconciler",
                        "routeCategory", "profile_route",
                        "directSkillRoute", false,
                        "reason", "Plan-aware profile reconciliation",
                        "profile", reconciled.toMap()));
            }
        }
    }

}

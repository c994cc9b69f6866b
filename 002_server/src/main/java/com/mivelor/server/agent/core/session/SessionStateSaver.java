/*
 * Writes the outcome of one agent run into its Session. saveSessionState turns the success flag
 * and termination code into a run state and updates the session's top-level fields. It then
 * gathers this turn's published query results and per-tool intermediate summaries and applies them
 * in one applySessionMutation. That mutation writes the recovery snapshot, schemas, resultRef
 * links and intermediate results, plus one assistant message whose metadata links refs, timing,
 * citations and termination details. Citation indexing and SQL provenance are optional and are
 * skipped when absent or failing.
 */
package com.mivelor.server.agent.core.session;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.citation.AnswerCitationIndexer;
import com.mivelor.server.agent.core.citation.SqlProvenanceExtractor;
import com.mivelor.server.agent.core.completion.CompletionEvaluationInput;
import com.mivelor.server.agent.core.event.AgentEventBuffer;
import com.mivelor.server.agent.core.protocol.AgentLoopProtocol;
import com.mivelor.server.agent.core.protocol.ContentBlock;
import com.mivelor.server.agent.core.protocol.Message;
import com.mivelor.server.agent.core.runtime.TerminationCode;
import com.mivelor.server.agent.core.runtime.TerminationCodeTranslator;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Session状态保存器：从 CompletionEvaluationInput 构建 Session 并保存
 *
 * 成功/失败路径统一到 saveSessionState()；失败时状态与用户消息由 TerminationCode 翻译得出。
 */
@Component
public class SessionStateSaver {

    private static final Logger log = LoggerFactory.getLogger(SessionStateSaver.class);

    private final SessionManager sessionManager;
    /**
     * Source of the schemas collected per session; saveSessionState reads them by session id and
     * adds them to the session.
     */
    private final AgentSessionState state;
    private final AgentAdvancedConfig advancedConfig;
    private final AgentEventBuffer eventBuffer;
    /** 最终答案句级引用索引（null 表示特性禁用） */
    private final AnswerCitationIndexer citationIndexer;
    /** SQL Provenance 抽取（null 表示特性禁用） */
    private final SqlProvenanceExtractor provenanceExtractor;

    public SessionStateSaver(
            SessionManager sessionManager,
            AgentSessionState state,
            AgentAdvancedConfig advancedConfig,
            AgentEventBuffer eventBuffer,
            AnswerCitationIndexer citationIndexer,
            SqlProvenanceExtractor provenanceExtractor) {
        this.sessionManager = sessionManager;
        this.state = state;
        this.advancedConfig = advancedConfig;
        this.eventBuffer = eventBuffer;
        this.citationIndexer = citationIndexer;
        this.provenanceExtractor = provenanceExtractor;
    }

    /**
     * 把句级引用索引写入 traceMeta。citationIndexer 未注入时静默跳过。
     */
    private void attachCitationIndex(Map<String, Object> traceMeta, String finalText, String goal,
                                      List<AnswerCitationIndexer.QueryCitationSource> sources) {
        // Each missing piece (indexer, trace map, answer text, sources) ends the method quietly;
        // an empty index adds nothing, so citationIndex appears only when at least one citation
        // was built.
        if (citationIndexer == null || traceMeta == null) return;
        if (finalText == null || finalText.isBlank()) return;
        if (sources == null || sources.isEmpty()) return;
        try {
            AnswerCitationIndexer.CitationIndex index =
                    citationIndexer.buildCitationIndex(finalText, goal, sources);
            if (!index.isEmpty()) {
                traceMeta.put("citationIndex", index.toMetaMap());
            }
        } catch (Exception e) {
            // Indexing failures are logged at debug level and leave traceMeta without
            // citationIndex; the message is still saved.
            log.debug("[SessionStateSaver] citation indexing skipped: {}", e.getMessage());
        }
    }

    /**
     * 在 fromResultMap 之后给 source 注入 provenance（SQL 抽出的表名 + 分区谓词）。
     * 已知 partition 表清单取自 AgentContext.knownPartitionedTables；特性关闭时原样返回。
     */
    private AnswerCitationIndexer.QueryCitationSource attachProvenance(
            AnswerCitationIndexer.QueryCitationSource src,
            Map<String, Object> resultMap,
            AgentContext context) {
        // Any missing input returns the source unchanged, so the caller can always add the return
        // value to its citation list.
        if (provenanceExtractor == null || src == null || resultMap == null) return src;
        try {
            Object sqlObj = resultMap.get("sql");
            // Only a non-blank String under "sql" is analysed; a result whose sql is absent,
            // non-text or "  " keeps its original source.
            if (!(sqlObj instanceof String sqlStr) || sqlStr.isBlank()) return src;
            // Partitioned table names from the context let the extractor report partition
            // predicates; a null context passes null.
            Map<String, List<String>> known = context != null ? context.getKnownPartitionedTables() : null;
            SqlProvenanceExtractor.Provenance prov = provenanceExtractor.extract(sqlStr, known);
            if (prov == null || prov.isEmpty()) return src;
            // A null or empty provenance returned above, or any exception, keeps the source as it
            // was.
            return src.withProvenance(prov.tables(), prov.partitionPredicate());
        } catch (Exception e) {
            log.debug("[SessionStateSaver] provenance extraction skipped: {}", e.getMessage());
            return src;
        }
    }

    /**
     * 保存会话状态（主入口）
     *
     * @param sessionId Session ID
     * @param context   AgentContext
     * @param input     不可变评估输入
     * @param isSuccess 是否成功
     * @param resultText 结果摘要文本
     * @param error     TerminationCode 的 stringCode（null=成功；非null=失败）
     */
    public void saveSessionState(
            String sessionId, AgentContext context,
            CompletionEvaluationInput input, boolean isSuccess,
            String resultText, String error) {
        // 委托到带 errorDetail 的重载（null detail）
        saveSessionState(sessionId, context, input, isSuccess, resultText, error, null);
    }

    /**
     * 保存会话状态（附带结构化错误细节 errorDetail）。
     *
     * 与另一重载的区别：把非空的 errorDetail 写入助手消息 meta 的 `errorDetail` 字段，
     * 前端可据此展示"为什么失败"而非只显示笼统错误文本。
     *
     * @param errorDetail 结构化错误细节
     */
    public void saveSessionState(
            String sessionId, AgentContext context,
            CompletionEvaluationInput input, boolean isSuccess,
            String resultText, String error,
            Map<String, Object> errorDetail) {
        // One try covers the whole save, so a failure at any step is logged and the later steps
        // are skipped; the top-level update may already be applied when the mutation fails.
        try {
            // 状态从终止码翻译派生
            String status;
            String terminationCodeStr;      // 终止码名称，写入 traceMeta
            String terminationErrorMsg;      // 用户友好错误消息
            // On the success path no termination details are produced, so traceMeta gets neither
            // terminationCode nor errorMessage.
            if (isSuccess) {
                status = "completed";
                terminationCodeStr = null;
                terminationErrorMsg = null;
            } else {
                // 翻译为用户友好消息
                TerminationCodeTranslator.Translation t =
                        TerminationCodeTranslator.translate(error, error);
                // On failure, error holds the termination code's string form; the translation
                // gives both the runState saved below and the user-facing message placed in
                // traceMeta.
                status = t.runState();
                // 反向获取codeName用于流水审计
                TerminationCode tc = TerminationCode.fromStringCode(error, false);
                // The enum name is what traceMeta stores as terminationCode.
                terminationCodeStr = tc.name();
                terminationErrorMsg = t.userMessage();
            }

            // 1. 构建 Session 更新字段
            Map<String, Object> updates = new HashMap<>();
            updates.put("goal", context.getGoal());
            updates.put("result", resultText);
            updates.put("runState", status);
            // error is stored whenever it is non-null, even when isSuccess is true.
            if (error != null) {
                updates.put("error", error);
            }

            // 2. 更新 Session 一级字段
            if (sessionManager != null) {
                // Top-level fields are written separately from, and before, the mutation below.
                sessionManager.updateSession(sessionId, status, updates);
            }

            // 3. 读取待写入 Session 的 schemas
            String turnId = context.get("turnId") instanceof String ? (String) context.get("turnId") : null;
            // May be null or empty, in which case no schemas are added.
            Map<String, Map<String, Object>> schemas = state.getSessionSchemas(sessionId);

            // 3b. 构建中间结果摘要（统一由 applySessionMutation 写入）
            List<Map<String, Object>> intermediateSummaries = extractIntermediateResultSummaries(input);
            // Merges this turn's stored query results with async results referenced by new user
            // messages; see collectPublishedQueryResults.
            List<Map<String, Object>> publishedResults = collectPublishedQueryResults(
                    sessionId, turnId, context, input);
            // turnId is used only when the context holds it as a String; each summary is stamped
            // with it and with a timestamp, and putIfAbsent keeps a timestamp already present.
            for (Map<String, Object> summary : intermediateSummaries) {
                if (turnId != null) {
                    summary.put("turnId", turnId);
                }
                summary.putIfAbsent("timestamp", System.currentTimeMillis());
            }

            // 无 finalText 时 fallback 到 resultText
            String rawFinalText = input != null ? input.finalText() : null;
            // Example: finalText "  " with resultText "Done" gives "Done"; when both are blank the
            // value is null, which selects the anchor-only branch below.
            String finalText = (rawFinalText != null && !rawFinalText.isBlank())
                    ? rawFinalText
                    : (resultText != null && !resultText.isBlank() ? resultText : null);

            // 4. 通过 applySessionMutation 写入
            if (sessionManager != null) {
                Session s = sessionManager.applySessionMutation(sessionId, session -> {
                    // Recovery state is written in the same mutation as the rest of the turn's
                    // data.
                    copyRecoverySnapshot(session, context);
                    // schemas 写入
                    if (schemas != null && !schemas.isEmpty()) {
                        for (Map.Entry<String, Map<String, Object>> entry : schemas.entrySet()) {
                            session.addSchema(entry.getKey(), entry.getValue());
                        }
                    }

                    // Refs keep first-seen order without duplicates; toolCallResultRefs keeps the
                    // last ref seen for each tool call id.
                    List<String> turnQueryResultRefs = new ArrayList<>();
                    List<AnswerCitationIndexer.QueryCitationSource> citationSources = new ArrayList<>();
                    // toolCallId → resultRef 映射，供后续注入 displayPayload
                    Map<String, String> toolCallResultRefs = new LinkedHashMap<>();
                    for (Map<String, Object> resultMap : publishedResults) {
                        // A result without resultRef yields the string "null" here.
                        String resultRef = String.valueOf(resultMap.get("resultRef"));
                        String toolCallId = resultMap.get("toolCallId") instanceof String
                                ? (String) resultMap.get("toolCallId") : null;
                        if (!turnQueryResultRefs.contains(resultRef)) {
                            turnQueryResultRefs.add(resultRef);
                        }
                        AnswerCitationIndexer.QueryCitationSource src =
                                AnswerCitationIndexer.QueryCitationSource.fromResultMap(toolCallId, resultRef, resultMap);
                        // Results that fromResultMap cannot turn into a source are left out of
                        // citation indexing, but their ref is still listed.
                        if (src != null) {
                            citationSources.add(attachProvenance(src, resultMap, context));
                        }
                        if (toolCallId != null) {
                            toolCallResultRefs.put(toolCallId, resultRef);
                        }
                    }
                    // 将 resultRef 注入 executionView 中对应 displayPayload
                    if (!toolCallResultRefs.isEmpty()) {
                        // Links the displayed tool output in the execution view to its stored
                        // result.
                        injectResultRefIntoDisplayPayloads(session, toolCallResultRefs);
                    }
                    // 中间结果写入
                    List<String> turnIntermediateResultRefs = new ArrayList<>();
                    for (Map<String, Object> intermediateSummary : intermediateSummaries) {
                        // Summaries without a resultRef get a random UUID, and the ref, whether
                        // existing or new, is listed in the message metadata.
                        intermediateSummary.putIfAbsent("resultRef", UUID.randomUUID().toString());
                        session.addIntermediateResult(intermediateSummary);
                        turnIntermediateResultRefs.add(String.valueOf(intermediateSummary.get("resultRef")));
                    }
                    // messages 写入
                    if (finalText != null && !finalText.isBlank()) {
                        // With answer text an assistant message is always added; its _traceMeta
                        // gathers the timing, the citation index built from finalText (possibly
                        // the resultText fallback) and the goal, and any termination details.
                        Map<String, Object> msgMetadata = new LinkedHashMap<>();
                        if (turnId != null) msgMetadata.put("turnId", turnId);
                        String anchorId = session.getCurrentResponseAnchorId();
                        if (anchorId != null && !anchorId.isBlank()) {
                            msgMetadata.put("responseAnchorId", anchorId);
                        }
                        if (!turnQueryResultRefs.isEmpty()) msgMetadata.put("queryResultRefs", turnQueryResultRefs);
                        if (!turnIntermediateResultRefs.isEmpty()) {
                            msgMetadata.put("intermediateResultRefs", turnIntermediateResultRefs);
                        }
                        // 结构化时间线：调查起点/完成时间
                        Map<String, Object> traceMeta = buildTraceMeta(context);
                        // 句级引用索引
                        attachCitationIndex(traceMeta, finalText, context.getGoal(), citationSources);
                        // 终止码（仅失败路径写入）
                        if (terminationCodeStr != null) {
                            traceMeta.put("terminationCode", terminationCodeStr);
                        }
                        if (terminationErrorMsg != null && !terminationErrorMsg.isBlank()) {
                            traceMeta.put("errorMessage", terminationErrorMsg);
                        }
                        // 结构化错误细节（可据此展示"为什么失败"）
                        if (errorDetail != null && !errorDetail.isEmpty()) {
                            traceMeta.put("errorDetail", errorDetail);
                        }
                        if (!traceMeta.isEmpty()) msgMetadata.put("_traceMeta", traceMeta);
                        session.addMessage("assistant", finalText, msgMetadata);
                    } else {
                        // Without answer text a message is added only when the session has a
                        // current response anchor, so the anchor still receives result refs and
                        // termination details; with no anchor nothing is appended.
                        String anchorId = session.getCurrentResponseAnchorId();
                        if (anchorId != null && !anchorId.isBlank()) {
                            Map<String, Object> msgMetadata = new LinkedHashMap<>();
                            if (turnId != null) msgMetadata.put("turnId", turnId);
                            msgMetadata.put("responseAnchorId", anchorId);
                            if (!turnQueryResultRefs.isEmpty()) msgMetadata.put("queryResultRefs", turnQueryResultRefs);
                            if (!turnIntermediateResultRefs.isEmpty()) {
                                msgMetadata.put("intermediateResultRefs", turnIntermediateResultRefs);
                            }
                            Map<String, Object> traceMeta = buildTraceMeta(context);
                            // 无 finalText 时也写终止码
                            if (terminationCodeStr != null) {
                                traceMeta.put("terminationCode", terminationCodeStr);
                            }
                            if (terminationErrorMsg != null && !terminationErrorMsg.isBlank()) {
                                traceMeta.put("errorMessage", terminationErrorMsg);
                            }
                            // 无 finalText 时同样写入 errorDetail
                            if (errorDetail != null && !errorDetail.isEmpty()) {
                                traceMeta.put("errorDetail", errorDetail);
                            }
                            if (!traceMeta.isEmpty()) msgMetadata.put("_traceMeta", traceMeta);
                            // The raw error code goes into message metadata only on this path,
                            // next to an empty message body.
                            if (error != null && !error.isBlank()) msgMetadata.put("error", error);
                            session.addMessage("assistant", "", msgMetadata);
                        }
                    }
                });
                // s is used only for logging; a null result skips the counts.
                if (s != null) {
                    if (schemas != null && !schemas.isEmpty()) {
                        log.info("[SessionStateSaver] Saved {} schema(s) to session", schemas.size());
                    }
                    if (!intermediateSummaries.isEmpty()) {
                        log.info("[SessionStateSaver] Appended {} intermediate result summaries to session (turnId={})", intermediateSummaries.size(), turnId);
                    }
                }
            }

        } catch (Exception e) {
            log.warn("[SessionStateSaver] Failed to save session state (new paradigm): {}", e.getMessage());
        }
    }

    /**
     * 独立写入 recovery 快照（研究树 + 延迟分析索引）。
     * 使用 applySessionMutation 写入。
     */
    public void saveRecoverySnapshot(String sessionId, AgentContext context) {
        if (sessionManager == null || context == null) return;
        // Not wrapped in try, so exceptions from the mutation reach the caller.
        sessionManager.applySessionMutation(sessionId, session -> copyRecoverySnapshot(session, context));
    }

    /**
     * 把研究树快照 + 延迟分析索引从 AgentContext copy 到 Session。
     */
    @SuppressWarnings("unchecked")
    private static void copyRecoverySnapshot(Session session, AgentContext context) {
        // researchTreeReported true means the tree was already shown, so the saved tree is cleared
        // and pending deep-research analyses are dropped from the saved indexes.
        boolean reported = Boolean.TRUE.equals(context.get("researchTreeReported"));
        // 研究树快照——已呈现则清空
        Map<String, Object> tree = context.get("researchTree") instanceof Map
                ? (Map<String, Object>) context.get("researchTree") : null;
        if (reported) {
            session.setResearchTreeSnapshot(null);
        } else if (tree != null && !tree.isEmpty()) {
            // When the tree is not reported, a null or empty tree leaves the session's existing
            // tree snapshot untouched instead of clearing it.
            session.setResearchTreeSnapshot(tree);
        }
        // 延迟分析索引——已呈现则去掉待处理分析
        Map<String, Object> indexes = AgentContext.copyAnalysisIndexes(context.getMetadata());
        if (reported) {
            indexes.remove("deepResearchPendingAnalyses");
        }
        // The analysis indexes snapshot is always replaced, whether reported or not.
        session.setAnalysisIndexesSnapshot(indexes);
    }

    /**
     * 收集本轮 run 生成的查询结果：
     * 先收集本轮已发布的查询结果，再合并本次执行开始后 user 消息中
     * "[异步查询结果] resultRef=..." 头所引用的结果（按 resultRef 去重）。
     */
    private List<Map<String, Object>> collectPublishedQueryResults(
            String sessionId, String turnId, AgentContext context, CompletionEvaluationInput input) {
        // With no session manager there is nothing to read, so the turn has no query refs.
        if (sessionManager == null) {
            return List.of();
        }
        // Keyed by resultRef in insertion order: turn results come first, and a later turn result
        // with the same ref replaces the earlier one in its original position.
        Map<String, Map<String, Object>> byRef = new LinkedHashMap<>();
        // 1. 本轮已发布的查询结果
        for (Map<String, Object> result : sessionManager.readTurnQueryResults(sessionId, turnId)) {
            byRef.put(String.valueOf(result.get("resultRef")), result);
        }
        // 2. 执行开始后的 user 消息中引用的异步查询结果（去重）
        if (input != null && context.get("executionStartMs") instanceof Number start) {
            // The header must start the text block and carry a lowercase 8-4-4-4-12 hex UUID
            // followed by whitespace or the end; e.g. "[异步查询结果]
            // resultRef=123e4567-e89b-12d3-a456-426614174000 rows=5" yields that UUID, while
            // uppercase hex or text before the header does not match.
            Pattern header = Pattern.compile("^\\[异步查询结果\\] resultRef=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})(?:\\s|$)");
            for (Message message : input.messages()) {
                // The async merge needs input and a numeric executionStartMs; only user messages
                // with a createdAt at or after that start are scanned.
                if (!"user".equals(message.role()) || message.createdAt() == null
                        || message.createdAt().toEpochMilli() < start.longValue()) {
                    continue;
                }
                for (ContentBlock block : message.blocks()) {
                    if (!(block instanceof ContentBlock.Text text) || text.text() == null) continue;
                    Matcher match = header.matcher(text.text());
                    if (!match.find()) continue;
                    String ref = match.group(1);
                    // Refs already collected, from the turn or an earlier block, are not read
                    // again.
                    if (byRef.containsKey(ref)) continue;
                    Map<String, Object> result = sessionManager.readQueryResult(sessionId, ref);
                    if (result != null) {
                        // The ref is written into the map that was read back, so every collected
                        // result carries its resultRef.
                        result.put("resultRef", ref);
                        byRef.put(ref, result);
                    }
                }
            }
        }
        return new ArrayList<>(byRef.values());
    }

    /**
     * 从完成评估输入中提取中间结果摘要。
     * 每个成功的工具执行贡献1个摘要。
     *
     * @param input 不可变评估输入
     * @return 中间结果摘要列表
     */
    public List<Map<String, Object>> extractIntermediateResultSummaries(CompletionEvaluationInput input) {
        List<Map<String, Object>> summaries = new ArrayList<>();
        // A null input gives an empty, mutable list.
        if (input == null) return summaries;

        // 遍历成功的工具执行
        for (AgentLoopProtocol.ToolExecution exec : input.successful()) {
            // Only successful executions are summarised, one summary each in input order; a
            // missing tool name becomes "unknown".
            String tool = exec.toolName() != null ? exec.toolName() : "unknown";
            summaries.add(buildIntermediateSummary(tool, exec.result()));
        }
        return summaries;
    }

    /**
     * 从 Tool 执行结果构建摘要（事实型，不生成描述性文本）。
     */
    private Map<String, Object> buildIntermediateSummary(String tool, Object obsResult) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("tool", tool);
        summary.put("success", true);

        // Only rowCount, tableName and sql are copied, and only when present as keys (a null value
        // is copied too); results that are not maps give just tool and success.
        if (obsResult instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) obsResult;
            if (resultMap.containsKey("rowCount")) {
                summary.put("rowCount", resultMap.get("rowCount"));
            }
            if (resultMap.containsKey("tableName")) {
                summary.put("tableName", resultMap.get("tableName"));
            }
            if (resultMap.containsKey("sql")) {
                summary.put("sql", resultMap.get("sql"));
            }
        }

        return summary;
    }

    /**
     * 结构化时间线：为本轮助手消息构建 _traceMeta（调查起点/完成时间，以及最多3条后续追问）。
     */
    private Map<String, Object> buildTraceMeta(AgentContext context) {
        Map<String, Object> meta = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        // Without a numeric executionStartMs, startedAt equals completedAt.
        long startedAt = now;
        if (context != null) {
            Object startMs = context.get("executionStartMs");
            if (startMs instanceof Number) {
                startedAt = ((Number) startMs).longValue();
            }
        }
        meta.put("startedAt", startedAt);
        meta.put("completedAt", now);
        if (context != null) {
            Object pending = context.get("pendingFollowUps");
            if (pending instanceof List<?> list && !list.isEmpty()) {
                // Example: [" a ", "a", 5, "", "b", "c", "d"] gives ["a", "b", "c"]: non-strings
                // are dropped, text is trimmed, blanks removed, duplicates collapsed after
                // trimming, and the first three kept.
                List<String> followUps = list.stream()
                        .filter(item -> item instanceof String)
                        .map(item -> ((String) item).trim())
                        .filter(s -> !s.isEmpty())
                        .distinct()
                        .limit(3)
                        .collect(Collectors.toList());
                if (!followUps.isEmpty()) {
                    meta.put("followUps", followUps);
                }
            }
        }
        return meta;
    }

    /**
     * 在 session mutation 内将 resultRef 注入含 rows 的 displayPayload。
     */
    @SuppressWarnings("unchecked")
    private void injectResultRefIntoDisplayPayloads(Session session,
                                                     Map<String, String> toolCallResultRefs) {
        // Edits the session's execution view maps in place, inside the caller's mutation.
        Map<String, Object> executionView = session.getExecutionView();
        if (executionView == null) return;
        // Both the toolCalls and steps lists are scanned, so the same tool call id can be tagged
        // in each.
        for (String listKey : List.of("toolCalls", "steps")) {
            Object listObj = executionView.get(listKey);
            if (!(listObj instanceof List<?> list)) continue;
            for (Object item : list) {
                if (!(item instanceof Map<?, ?>)) continue;
                Map<String, Object> entry = (Map<String, Object>) item;
                String id = entry.get("id") instanceof String ? (String) entry.get("id") : null;
                // Entries are matched by their id against the tool call ids of the published
                // results.
                if (id == null || !toolCallResultRefs.containsKey(id)) continue;
                Object dpObj = entry.get("displayPayload");
                if (!(dpObj instanceof Map<?, ?>)) continue;
                Map<String, Object> dp = (Map<String, Object>) dpObj;
                Object payloadObj = dp.get("payload");
                if (!(payloadObj instanceof Map<?, ?>)) continue;
                Map<String, Object> payload = (Map<String, Object>) payloadObj;
                // Only tabular payloads with a rows key get the ref, and putIfAbsent keeps any ref
                // already set.
                if (payload.containsKey("rows")) {
                    payload.putIfAbsent("resultRef", toolCallResultRefs.get(id));
                }
            }
        }
    }
}

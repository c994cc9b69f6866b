/*
 * Answers one chat message per call to chat, either from canned text when the router classifies it
 * as a meta query (usage, skills, projects, capabilities) or from a single LLM call wrapped in a
 * Studio SDK session that supplies history. In both paths a ConversationRecord is registered in
 * the shared AgentSessionState for the session id. The answer is emitted as assistant_message and
 * then complete events before the record is finalised and the reply is appended to the session.
 * The record is removed from the state on every exit. The class also exposes stateless helpers
 * used by other callers: a SQL-intent test, a simple-query heuristic, the LLM timeout and session
 * feature-flag merging.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.FeatureFlagsMergeHelper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.prompt.MaxComputeDialectPromptFragment;
import com.mivelor.server.agent.core.runtime.StudioSdkMessageStore;
import com.mivelor.server.agent.core.runtime.StudioSdkTextTask;
import com.mivelor.server.agent.llm.BuiltinMaxComputeLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.dto.ConversationRecord;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Simple Q&amp;A / chat service.
 */
@Component
public class ChatService {

    private static final Logger log = LoggerFactory.getLogger(ChatService.class);

    private final LLMClient llmClient;
    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final FastRequestRouter fastRequestRouter;
    private final ExecutionContextBuilder executionContextBuilder;
    /**
     * Holds the in-flight conversation per session id; chat puts the record here before its try
     * block and removes it in finally.
     */
    private final AgentSessionState state;
    private final PlanOptimizer planOptimizer;
    private final AgentAdvancedConfig advancedConfig;
    private final StudioSdkMessageStore sdkMessages;
    private final WorkspaceService workspaceService;

    public ChatService(LLMClient llmClient,
                       SkillRegistry skillRegistry,
                       SessionManager sessionManager,
                       FastRequestRouter fastRequestRouter,
                       ExecutionContextBuilder executionContextBuilder,
                       AgentSessionState state,
                       PlanOptimizer planOptimizer,
                       AgentAdvancedConfig advancedConfig,
                       StudioSdkMessageStore sdkMessages,
                       WorkspaceService workspaceService) {
        this.llmClient = llmClient;
        this.skillRegistry = skillRegistry;
        this.sessionManager = sessionManager;
        this.fastRequestRouter = fastRequestRouter;
        this.executionContextBuilder = executionContextBuilder;
        this.state = state;
        this.planOptimizer = planOptimizer;
        this.advancedConfig = advancedConfig;
        this.sdkMessages = sdkMessages;
        this.workspaceService = workspaceService;
    }

    // ===== Simple Q&A / Chat =====

    /**
     * LLM-powered chat.
     * {@code preResolved} can carry a route decision already computed by the caller
     * to avoid redundant routing.
     */
    public String chat(String sessionId, String message, Consumer<Map<String, Object>> eventEmitter,
                       FastRequestRouter.FastRouteDecision preResolved) {
        log.info("[ChatService] Chat message for session: {}", sessionId);
        // The record's id is the session id plus the current millisecond, so two calls for one
        // session in the same millisecond get equal ids.
        ConversationRecord conversation = initConversationRecord(sessionId, message);
        conversation.setType("chat");

        // Registered before the try, so the finally below removes it on every path, including the
        // early return for an unconfigured LLM client.
        state.putConversation(sessionId, conversation);

        try {
            // Fast path: meta / capability / usage queries can be answered without any LLM call.
            // Reuse the route decision passed in from the caller; fall back to local
            // classification when not pre-resolved.
            FastRequestRouter.FastRouteDecision chatRouteDecision = (preResolved != null)
                    ? preResolved
                    : (fastRequestRouter != null ? fastRequestRouter.route(message, null) : null);
            // The decision is null when no decision was passed in and there is no router, and then
            // the LLM path is taken.
            if (chatRouteDecision != null && chatRouteDecision.isMetaRoute()) {
                AgentEventEmitter.emit(eventEmitter, "thought", metaRouteStatusThought(chatRouteDecision.getKind()));
                // Computed before the SDK task runs, so the supplier below only hands back this
                // fixed string and no model is called.
                String staticResponse = buildDirectChatResponse(chatRouteDecision.getKind());
                String response = StudioSdkTextTask.runInSession(
                        sdkMessages,
                        workspaceService.getWorkspaceRootPath(),
                        sessionId,
                        "Return the host-provided Studio capability information verbatim.",
                        message,
                        () -> staticResponse);
                AgentEventEmitter.emit(eventEmitter, "assistant_message", Map.of("content", response));
                AgentEventEmitter.emit(eventEmitter, "complete", Map.of(
                        "success", true,
                        "result", response));
                // Keep post-emit persistence isolated so a write failure cannot
                // turn an already-delivered answer into an error event.
                try {
                    // Duration is recorded as 0 because no model call was timed on this path.
                    finalizeChatConversation(sessionId, message, conversation, response, 0);
                } catch (Exception persistErr) {
                    log.warn("[ChatService] finalizeChatConversation post-emit failed "
                            + "(non-fatal, EventBuffer JSONL is durable): {}",
                            persistErr.getMessage());
                }
                return response;
            }

            // This return emits no events and skips finalizeChatConversation, so the record never
            // gets an assistant message or a status before the finally removes it.
            if (!llmClient.isConfigured()) {
                return "请先在设置中配置 AI API。";
            }

            AgentEventEmitter.emit(eventEmitter, "thought",
                    AgentEventEmitter.statusThoughtEvent("statusAnalyzingQuestion", "正在分析你的问题..."));

            // The fallback context carries only the session id, so the prompt then leaves out the
            // project and table lines.
            AgentContext context = executionContextBuilder != null
                    ? executionContextBuilder.buildContext(sessionId)
                    : buildContextFallback(sessionId);

            // Chat mode injects no memory context.
            String memoryContext = "";

            // Build system prompt
            String systemPrompt = buildChatSystemPrompt(context, memoryContext, message);

            long startTime = System.currentTimeMillis();

            String response = StudioSdkTextTask.runInSessionWithHistory(
                    sdkMessages,
                    workspaceService.getWorkspaceRootPath(),
                    sessionId,
                    systemPrompt,
                    message,
                    sdkHistory -> {
                        // The system prompt goes in as a separate argument, and the history that
                        // runInSessionWithHistory assembles goes in as the message list.
                        String reply = llmClient.chat(systemPrompt, sdkHistory,
                                LLMClient.RequestOptions.withTimeoutOnly(resolveAgentLlmTimeoutMs()));
                        // LLM self-check: detect ROUTE_AGENT_REQUIRED signal
                        if (reply != null && reply.startsWith("ROUTE_AGENT_REQUIRED:")) {
                            // For example, "ROUTE_AGENT_REQUIRED: needs table data" gives the
                            // reason "needs table data", which is only logged.
                            String reason = reply.substring("ROUTE_AGENT_REQUIRED:".length()).trim();
                            log.warn("[ChatService] LLM self-check triggered ROUTE_AGENT_REQUIRED, reason={}, message={}", reason, message);
                            // The route reason is logged only, not shown to the user
                            return "这个问题需要查询数据或调用工具才能准确回答，请重新发送您的问题，我将为您进行完整分析。";
                        }
                        return reply;
                    });

            // Emit the answer first; persistence runs AFTER emit so that any failure there
            // cannot turn an already-delivered answer into an error event.
            AgentEventEmitter.emit(eventEmitter, "assistant_message", Map.of("content", response));
            // Sent only after assistant_message, so a client sees the content before the success
            // signal.
            AgentEventEmitter.emit(eventEmitter, "complete", Map.of(
                    "success", true,
                    "result", response));

            try {
                // The duration covers the SDK task and the model call, measured from just before
                // runInSessionWithHistory.
                finalizeChatConversation(sessionId, message, conversation, response,
                        System.currentTimeMillis() - startTime);
            } catch (Exception persistErr) {
                log.warn("[ChatService] finalizeChatConversation post-emit failed "
                        + "(non-fatal, EventBuffer JSONL is durable): {}",
                        persistErr.getMessage());
            }

            return response;
        } catch (Exception e) {
            log.error("[ChatService] Chat failed", e);
            conversation.setStatus("failed");
            // The fallback text is used when the exception message gives nothing usable to show.
            String errorMessage = AgentUtils.safeErrorMessage(e.getMessage(), null, "未知错误");
            AgentEventEmitter.emit(eventEmitter, "error",
                    BuiltinMaxComputeLLMClient.frontendErrorPayload(e, errorMessage));
            return "抱歉，处理您的请求时发生错误: " + errorMessage;
        } finally {
            // Runs after every return and after the catch, so no conversation record outlives its
            // chat call.
            state.removeConversation(sessionId);
        }
    }

    /**
     * Fills in the terminal conversation fields and records the assistant message.
     * Called AFTER the response has been emitted to the client; failures here are
     * logged by the caller.
     */
    private void finalizeChatConversation(String sessionId, String userMessage, ConversationRecord conversation,
                                          String response, long duration) {
        // The fields are set before the session write, so if addMessage throws, the record already
        // shows completed while the session lacks the reply.
        conversation.setAssistantMessage(response);
        conversation.setDuration(duration);
        conversation.setUpdatedAt(System.currentTimeMillis());
        conversation.setStatus("completed");
        // This appends the assistant reply to the session's stored messages, which later history
        // can draw on.
        sessionManager.addMessage(sessionId, "assistant", response);
    }

    private static Map<String, Object> metaRouteStatusThought(FastRequestRouter.FastRouteKind kind) {
        // Kinds without their own case fall to the generic capability thought, matching the last
        // branch of buildDirectChatResponse.
        return switch (kind) {
            case USAGE_GUIDE -> AgentEventEmitter.statusThoughtEvent("statusComposingUsageGuide", "正在整理使用说明...");
            case SKILL_LIST -> AgentEventEmitter.statusThoughtEvent("statusComposingSkillList", "正在整理可调用能力列表...");
            case PROJECT_LIST -> AgentEventEmitter.statusThoughtEvent("statusComposingProjectList", "正在整理当前项目列表...");
            default -> AgentEventEmitter.statusThoughtEvent("statusComposingCapabilityGuide", "正在整理能力说明...");
        };
    }

    /**
     * USAGE_GUIDE and the default branch return fixed text; SKILL_LIST and PROJECT_LIST build
     * their text from live registry or router data.
     */
    private String buildDirectChatResponse(FastRequestRouter.FastRouteKind kind) {
        if (kind == FastRequestRouter.FastRouteKind.USAGE_GUIDE) {
            // Static usage guidance.
            return "我是 AI Query，你的智能数据分析助手。\n"
                    + "你可以这样使用我：\n"
                    + "1. 只生成 SQL：告诉我表名、指标、时间范围和输出字段，我可以直接生成或优化 MaxCompute SQL。\n"
                    + "2. 直接执行并分析：告诉我想看的数据、分析目标和范围，我可以读取表结构、执行查询并总结结果。\n"
                    + "3. 导入本地文件：附加 CSV/Excel/Parquet 文件，我可以自动推断 schema 并导入到 MaxCompute 表。\n"
                    + "4. 数据处理：执行 Python/Shell 脚本做数据清洗、转换、统计。\n"
                    + "5. 继续产出图表或报告：我可以基于查询结果继续生成图表、报告和结论建议。\n"
                    + "如果你现在要开始，可以直接发：\n"
                    + "- 基于 dws_order_day 统计近7天订单量，只生成 SQL\n"
                    + "- 查询 dws_campaign_day_summary 最近30天 ROI 趋势，并给出分析结论\n"
                    + "- 附加一个 CSV 文件并说\"导入到 my_table\"\n";
        }
        if (kind == FastRequestRouter.FastRouteKind.SKILL_LIST) {
            return buildDynamicSkillListResponse();
        }
        if (kind == FastRequestRouter.FastRouteKind.PROJECT_LIST) {
            // Without a router the project list cannot be built, so a fixed "no project list"
            // message is returned.
            return fastRequestRouter != null
                    ? fastRequestRouter.buildProjectListResponse()
                    : "当前没有可用的项目列表。";
        }
        // Any other meta route: general capability statement.
        return "我是 AI Query，你的智能数据分析助手。\n"
                + "我主要可以：\n"
                + "1. 查询和分析 MaxCompute 数据；\n"
                + "2. 生成、优化和解释 SQL；\n"
                + "3. 查看项目、表结构、字段、分区和统计信息；\n"
                + "4. 导入本地文件（CSV/Excel/Parquet）到 MaxCompute 表；\n"
                + "5. 执行 Python/Shell 脚本做数据处理和分析；\n"
                + "6. 联网搜索获取参考资料；\n"
                + "7. 复用 SQL 知识库与已有查询片段；\n"
                + "8. 基于查询结果生成图表、报告和结论建议。\n"
                + "如果你要我直接开始，告诉我表名、业务目标、时间范围，以及希望\"只生成 SQL\"还是\"直接执行并分析结果\"即可。你也可以直接附加文件让我帮你导入到 MaxCompute。\n";
    }

    private String buildDynamicSkillListResponse() {
        // Lists the registered skill definitions by name and description.
        List<Map<String, Object>> sortedDefinitions = fastRequestRouter != null
                ? fastRequestRouter.sortSkillDefinitions(skillRegistry.getSkillDefinitions())
                : new ArrayList<>(skillRegistry.getSkillDefinitions());
        // Only an empty definition list reaches this branch; if every entry is skipped in the loop
        // below, the header and closing hint are still returned with no items.
        if (sortedDefinitions.isEmpty()) {
            return "我是 AI Query，当前没有检测到可用的工具。\n你仍然可以直接描述目标，我会尽量通过常规 Agent 流程帮助你完成。\n";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("我是 AI Query，当前可直接调用的工具包括：\n");
        for (Map<String, Object> definition : sortedDefinitions) {
            // Entries whose "function" is not a map are treated as empty and then skipped by the
            // blank-name check.
            Map<String, Object> function = definition.get("function") instanceof Map<?, ?> fn
                    ? (Map<String, Object>) fn : Collections.emptyMap();
            String name = function.get("name") != null ? String.valueOf(function.get("name")) : "";
            String description = function.get("description") != null ? String.valueOf(function.get("description")) : "";
            if (name.isBlank()) {
                continue;
            }
            sb.append("- ").append(name);
            if (!description.isBlank()) {
                // The full-width colon separates name and description, for example "- run_sql：runs
                // a query".
                sb.append("：").append(description);
            }
            sb.append("\n");
        }
        sb.append("\n");
        sb.append("你可以直接说\"看看可以查询哪些表\"、\"查询 dwd_order_day 的表结构\"或\"执行这条 SQL: select ...\"，我会优先走快速直达路径。");
        return sb.toString();
    }

    /**
     * Builds the prompt in a fixed order: identity and abilities, optional memory, current project
     * and table, answer rules, the route-out instruction, then the dialect rules.
     */
    private String buildChatSystemPrompt(AgentContext context, String memoryContext, String userMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是 AI Query，智能数据分析助手。\n\n");
        sb.append("你的能力:\n");
        sb.append("- 查询和分析 MaxCompute 数据\n");
        sb.append("- 生成和优化 SQL 查询\n");
        sb.append("- 解释数据和业务指标\n");
        sb.append("- 导入本地文件（CSV/Excel/Parquet）到 MaxCompute 表\n");
        sb.append("- 执行 Python/Shell 脚本做数据处理\n");
        sb.append("- 创建数据报告和可视化建议\n\n");

        if (memoryContext != null && !memoryContext.isBlank()) {
            sb.append(memoryContext).append("\n");
        }

        // These lines appear only when the context has a value; a context built from the session
        // id alone omits both.
        if (context.getProjectName() != null) {
            sb.append("当前项目: ").append(context.getProjectName()).append("\n");
        }
        if (context.getActiveTable() != null) {
            sb.append("当前表: ").append(context.getActiveTable()).append("\n");
        }

        sb.append("\n请用中文回答。如果需要生成 SQL，请用 ```sql ``` 代码块包裹。\n");
        // LLM self-check: instruct the model to signal when the question requires tool execution
        sb.append("如果问题需要查询真实数据、执行 SQL、访问表结构、读取项目上下文或生成/优化 SQL，");
        // This wording has to stay in line with the prefix check in chat's lambda, or the
        // route-out reply would be shown to the user as is.
        sb.append("你必须回答（不带引号）：ROUTE_AGENT_REQUIRED: <一句话原因>\n");
        sb.append("不要编造项目名、表名、数据结果。\n");
        if (isSqlWritingIntent(userMessage)) {
            // The MaxCompute dialect rules are appended only when isSqlWritingIntent is true,
            // which keeps the prompt shorter for plain questions.
            sb.append("\n").append(com.mivelor.server.agent.core.prompt.MaxComputeDialectPromptFragment.coreRulesZh());
        }
        return sb.toString();
    }

    /** True when the message asks to write or see SQL: it mentions "sql", contains
     *  SQL keywords, or uses explicit Chinese query-writing phrases. The MaxCompute
     *  dialect rules are injected into the prompt only in this case. */
    static boolean isSqlWritingIntent(String message) {
        // Null or blank messages are never SQL intent, so the dialect rules stay out of the
        // prompt.
        if (message == null || message.isBlank()) {
            return false;
        }
        // Lower-casing makes the English checks case-insensitive; the Chinese phrases are
        // unaffected.
        String lower = message.toLowerCase();
        if (lower.contains("sql")) {
            return true;
        }
        // Most keywords carry a trailing space, so "select" at the very end of a message does not
        // match, while ordinary English such as "help me with this" does match through "with ".
        if (lower.contains("select ") || lower.contains("with ")
                || lower.contains("join ")
                || lower.contains("group by") || lower.contains("order by")
                || lower.contains("where ")) {
            return true;
        }
        // Explicit Chinese phrasing for writing/producing a query — but not the
        // bare 生成 word on its own.
        return lower.contains("生成查询") || lower.contains("写一段")
                || lower.contains("写一条") || lower.contains("写个")
                || lower.contains("帮我写") || lower.contains("改写")
                || lower.contains("查询语句")
                || (lower.contains("生成") && lower.contains("查询"));
    }

    /**
     * Detect if the request is a simple query that doesn't need full agent planning.
     */
    public boolean isSimpleQuery(String goal, AgentContext context) {
        // The context is read only in the chart branch, so it may be null unless the goal mentions
        // both 生成 and 图表.
        if (goal == null) return false;
        String lower = goal.toLowerCase();

        // If the context already has query results, chart generation can use them directly
        if (lower.contains("生成") && lower.contains("图表")) {
            // Chart requests count as simple only when earlier results exist as a non-empty list;
            // otherwise the 生成 and 图表 term below marks them complex.
            Object prevResults = context.get("previousQueryResults");
            if (prevResults instanceof List<?> && !((List<?>) prevResults).isEmpty()) {
                log.info("[ChatService] Chart generation with existing data detected, treating as simple task");
                return true;
            }
        }

        // String.matches must match the whole string, and "." does not cross line breaks, so a
        // goal spread over several lines fails these patterns.
        boolean isQuery = lower.matches(".*(查看|查询|显示|列出|获取|预览).*(表|数据|记录|结构|分区).*")
            || lower.matches(".*show.*table.*")
            || lower.matches(".*list.*table.*")
            || lower.matches(".*get.*schema.*");

        // Any analysis-style word vetoes the simple path: "查看 orders 表结构" is simple, while
        // "查询表数据并分析" is not.
        boolean isComplex = lower.contains("分析") || lower.contains("对比")
            || lower.contains("报告") || lower.contains("趋势") || lower.contains("统计")
            || lower.contains("优化") || (lower.contains("生成") && lower.contains("图表"));

        return isQuery && !isComplex;
    }

    // ===== Shared helpers =====

    public int resolveAgentLlmTimeoutMs() {
        // The fallback is 600,000 ms, ten minutes, used only when no context builder is present.
        return executionContextBuilder != null ? executionContextBuilder.resolveAgentLlmTimeoutMs() : 600_000;
    }

    /**
     * Merge session-level feature-flag overrides into the global flags.
     */
    public AgentFeatureFlags mergeSessionFeatureFlags(String sessionId, AgentFeatureFlags globalFlags) {
        // A null global set yields null, and without a session manager the global flags come back
        // unchanged.
        if (globalFlags == null) return null;
        if (sessionManager == null) return globalFlags;
        // The session may be null for an unknown id; it is passed to the merge helper as it is.
        Session session = sessionManager.getSession(sessionId);
        return FeatureFlagsMergeHelper.merge(globalFlags, session);
    }

    private ConversationRecord initConversationRecord(String sessionId, String message) {
        ConversationRecord conversation = new ConversationRecord();
        conversation.setId(sessionId + "-" + System.currentTimeMillis());
        conversation.setUserMessage(message);
        // Read in a separate clock call from the id, so createdAt can differ by a millisecond from
        // the timestamp inside the id.
        conversation.setCreatedAt(System.currentTimeMillis());
        return conversation;
    }

    private AgentContext buildContextFallback(String sessionId) {
        // Only the session id is set, so project, table and stored values start empty.
        AgentContext context = new AgentContext();
        context.setSessionId(sessionId);
        return context;
    }
}

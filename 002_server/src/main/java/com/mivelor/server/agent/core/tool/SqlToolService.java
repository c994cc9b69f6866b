/*
 * Runs agent-issued SQL against a MaxCompute project and turns each outcome into one structured
 * tool response. executeQuery first applies guards: input normalization, a keyword check, a
 * single-statement check and a connection-type check. It then prepares the SQL with semicolon
 * repair, rewriting, linting, schema preflight, an automatic row limit and a partition-filter
 * check. After submission it polls the instance on a shared scheduler until the instance reaches a
 * terminal state, hands off to background polling at a soft timeout, or uses up the step budget.
 * Each result it returns passes through finalizeExecuteQueryResult, which classifies failures that
 * are not yet classified, clears metadata caches after DDL, assesses how plausible the result is
 * and adds diagnostics, remediation and cost. Snippet search and snippet execution reuse the same
 * pipeline, and background polling completes a registered future and stops the server instance on
 * cancellation or timeout.
 */
package com.mivelor.server.agent.core.tool;

import com.aliyun.odps.Odps;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AuditTrailService;
import com.mivelor.server.agent.core.ConfirmationPolicy;
import com.mivelor.server.agent.core.ErrorDetectionResult;
import com.mivelor.server.agent.core.ErrorType;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.FailureAnalyticsService;
import com.mivelor.server.agent.core.MaxComputeSqlLinter;
import com.mivelor.server.agent.core.MaxComputeSqlRewriter;
import com.mivelor.server.agent.core.OdpsErrorDetector;
import com.mivelor.server.agent.core.SchemaPreflightService;
import com.mivelor.server.agent.core.SqlToolInputNormalizer;
import com.mivelor.server.agent.core.TimeoutBudget;
import com.mivelor.server.agent.core.async.AsyncPollingResumer;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.dto.AgentAction;
import com.mivelor.server.agent.core.dto.AgentObservation;
import com.mivelor.server.agent.core.dto.AgentStep;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.agent.core.execution.PerActionContext;
import com.mivelor.server.agent.core.sql.QueryAnswerSummarizer;
import com.mivelor.server.agent.dto.AgentToolResponseV2;
import com.mivelor.server.agent.dto.QueryAssessment;
import com.mivelor.server.agent.dto.ToolDiagnostic;
import com.mivelor.server.agent.dto.ToolRemediation;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetModel;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetRewriter;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * SQL 执行工具服务
 * 包括 executeQuery、SQL 知识库检索、SQL 片段执行以及异步查询的轮询恢复。
 */
@Service
public class SqlToolService implements AsyncPollingResumer {

    private static final Logger log = LoggerFactory.getLogger(SqlToolService.class);

    /** SQL 语法守卫：检测 SQL 关键词，防止自然语言被误当作 SQL 执行 */
    private static final java.util.regex.Pattern SQL_KEYWORD_GUARD = java.util.regex.Pattern.compile(
            "\\b(SELECT|WITH|INSERT|UPDATE|DELETE|MERGE|UPSERT|REPLACE|"
            + "CREATE|DROP|ALTER|TRUNCATE|SHOW|DESC|DESCRIBE|USE|SET|SETPROJECT|"
            + "EXPLAIN|GRANT|REVOKE|CALL|LOAD)\\b",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /** 未注入 AgentRulesConfig 时的轮询节奏 — 2s */
    private static final long POLL_INTERVAL_MS_FALLBACK = 2000;
    /** 未注入 AgentRulesConfig 时的 INFO 进度日志节奏(秒) — 30s */
    private static final long POLL_INFO_LOG_INTERVAL_SEC_FALLBACK = 30;

    /** 注入配置时返回配置中的轮询节奏 */
    private long rulePollIntervalMs() {
        // Every rule accessor repeats this null check, so a null rules config yields the built-in
        // fallback values instead of failing.
        return rulesConfig != null ? rulesConfig.getPollIntervalMs() : POLL_INTERVAL_MS_FALLBACK;
    }

    private long rulePollInfoLogIntervalSec() {
        // Gives the number of seconds between repeated INFO lines for an unchanged poll status;
        // shouldLogPollProgressInfo compares elapsed seconds against this value.
        return rulesConfig != null ? rulesConfig.getPollInfoLogIntervalSec() : POLL_INFO_LOG_INTERVAL_SEC_FALLBACK;
    }

    /**
     * 解析当前有效策略：优先取 live session(parentSessionId 优先于自身 sessionId)上的策略,
     * 其次取 ctx.parentConfirmationPolicy,都没有时为 AUTO。
     */
    private ConfirmationPolicy resolveSessionPolicy(AgentContext context) {
        // 1) session 是否存活
        if (sessionManager != null && context != null) {
            // A non-blank parentSessionId is used in place of the context's own session ID, so a
            // child agent reads the policy of its live parent session; a missing, blank or
            // non-String value falls back to the own ID.
            String liveId = (context.get("parentSessionId") instanceof String p && !p.isBlank())
                    ? p : context.getSessionId();
            if (liveId != null) {
                // A session that no longer exists, or one without a stored policy, drops through
                // to the context fallback below instead of returning.
                Session session = sessionManager.getSession(liveId);
                if (session != null && session.getConfirmationPolicy() != null) {
                    // The stored policy string is parsed by ConfirmationPolicy.fromString, so the
                    // live session always takes priority over any value cached in the context.
                    return ConfirmationPolicy.fromString(session.getConfirmationPolicy());
                }
            }
        }
        // 2) ctx fallback — ctx 缺 session 时使用父 ctx 写入的策略
        if (context != null && context.get("parentConfirmationPolicy") instanceof String s && !s.isBlank()) {
            // Reached when no session manager is wired, the session is gone or it holds no policy;
            // the value is read from parentConfirmationPolicy when it is a non-blank string.
            return ConfirmationPolicy.fromString(s);
        }
        // With neither source present the policy is AUTO, and executeSqlSnippet then asks AUTO
        // whether the risk tier needs confirmation.
        return ConfirmationPolicy.AUTO;
    }

    /** TOOL_GUARD 策略层自动放行留痕 */
    private void auditSnippetAutoPass(AgentContext context,
                                       com.mivelor.server.agent.sqlknowledge.SqlSnippetModel snippet,
                                       ActionRiskClassifier.RiskTier tier,
                                       ConfirmationPolicy mode) {
        // Recording is skipped without an audit service, a context or a session ID, because each
        // trail entry is keyed by session ID.
        if (auditTrailService == null || context == null || context.getSessionId() == null) return;
        java.util.Map<String, Object> d = new java.util.LinkedHashMap<>();
        d.put("tool", "executeSqlSnippet");
        d.put("snippetId", snippet.getId());
        d.put("tier", tier.name());
        d.put("mode", mode.name());
        d.put("autoApproved", true);
        // grant=permission_mode records that the session's confirmation policy, not a confirmation
        // step, let the snippet run.
        d.put("grant", "permission_mode");
        auditTrailService.record(context.getSessionId(), "tool_auto_approved", d);
    }

    /**
     * 根据已等待时长计算下一次轮询延迟（毫秒）。
     * 前 5s 快速探测（500ms），5s-30s 中速（1s），30s-2min 慢速（2s），2min+ 稳定（3s）。
     * 减少短查询的总延迟，同时控制长查询的 API 调用量。
     */
    private long computePollingDelay(long elapsedMs) {
        // Bands use whole seconds: 12500 ms elapsed gives 12 s and a 1000 ms delay, while 4999 ms
        // gives 4 s and a 500 ms delay.
        long elapsedSec = elapsedMs / 1000;
        if (elapsedSec < 5) return 500;
        if (elapsedSec < 30) return 1000;
        if (elapsedSec < 120) return 2000;
        return 3000;
    }

    /** 注入配置时返回配置的行数膨胀阈值 — 默认 1000 */
    private int ruleRowExplosionThreshold() {
        // With the default of 1000, a bare SELECT that fills the automatic LIMIT 1000 reaches this
        // threshold in assessQueryResult.
        return rulesConfig != null ? rulesConfig.getRowExplosionThreshold() : 1000;
    }

    /** 注入配置时返回配置的陈旧分区天数 — 默认 90 */
    private long ruleStalePartitionDays() {
        // detectStalePartitionCondition reports partition date literals that are more than this
        // many days old.
        return rulesConfig != null ? rulesConfig.getStalePartitionDays() : 90;
    }

    private final ConnectionService connectionService;
    private final QueryService queryService;
    private final OdpsErrorDetector errorDetector;
    private final SqlSnippetSearchService snippetSearchService;
    private final SqlSnippetRewriter snippetRewriter;
    private final MaxComputeSqlLinter sqlLinter;
    private final MaxComputeSqlRewriter sqlRewriter;
    private final SchemaPreflightService schemaPreflightService;
    private final FailureAnalyticsService failureAnalyticsService;
    /**
     * One scheduler is shared by the synchronous poll loop, the bounded initial logview fetch and
     * background async polling; poll tasks reschedule themselves on it instead of sleeping on a
     * thread.
     */
    private final ScheduledExecutorService queryPollingExecutor;

    /** 可调规则配置 — 为 null 时使用内置默认值 */
    private final AgentRulesConfig rulesConfig;

    /** 异步查询注册表 — 软超时后移交后台执行用 */
    private final AsyncQueryRegistry asyncQueryRegistry;

    /** Schema 工具 — 提供分区表信息 */
    private final SchemaToolService schemaToolService;

    /** 元数据缓存 — DDL 执行成功后失效项目级缓存 */
    private final com.mivelor.server.service.MetadataCacheService metadataCacheService;

    /** 读取 live session 的 confirmationPolicy,决定 snippet 是否需要确认 */
    private final com.mivelor.server.agent.session.SessionManager sessionManager;

    /** TOOL_GUARD 策略层自动放行留痕 */
    private final AuditTrailService auditTrailService;

    /** DDL 识别正则 — 用于 DDL 成功后触发缓存失效 */
    private static final Pattern DDL_PATTERN = Pattern.compile(
            "^\\s*(CREATE|ALTER|DROP|RENAME)\\s", Pattern.CASE_INSENSITIVE);

    /** 执行类(非查询)语句：提交后无结果集,跳过结果评估 */
    private static final Pattern NO_RESULTSET_PATTERN = Pattern.compile(
            "^\\s*(CREATE|ALTER|DROP|RENAME|TRUNCATE|INSERT|UPDATE|DELETE|MERGE|SET|USE|GRANT|REVOKE)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * 不带 sessionManager / auditTrailService 的构造器,两者置为 null。
     */
    public SqlToolService(
            ConnectionService connectionService,
            QueryService queryService,
            OdpsErrorDetector errorDetector,
            SqlSnippetSearchService snippetSearchService,
            SqlSnippetRewriter snippetRewriter,
            MaxComputeSqlLinter sqlLinter,
            MaxComputeSqlRewriter sqlRewriter,
            SchemaPreflightService schemaPreflightService,
            FailureAnalyticsService failureAnalyticsService,
            ScheduledExecutorService queryPollingExecutor,
            AgentRulesConfig rulesConfig,
            AsyncQueryRegistry asyncQueryRegistry,
            SchemaToolService schemaToolService,
            com.mivelor.server.service.MetadataCacheService metadataCacheService) {
        // Delegates with a null session manager and audit service, so resolveSessionPolicy falls
        // back to context values and snippet auto-approvals are not recorded.
        this(connectionService, queryService, errorDetector, snippetSearchService,
             snippetRewriter, sqlLinter, sqlRewriter, schemaPreflightService,
             failureAnalyticsService, queryPollingExecutor, rulesConfig,
             asyncQueryRegistry, schemaToolService, metadataCacheService,
             null, null);
    }

    /**
     * 完整构造器 — 供 Spring 依赖注入使用
     * sessionManager(读策略) 与 auditTrailService(TOOL_GUARD 自动放行留痕) 可为 null。
     */
    @org.springframework.beans.factory.annotation.Autowired
    public SqlToolService(
            ConnectionService connectionService,
            QueryService queryService,
            OdpsErrorDetector errorDetector,
            SqlSnippetSearchService snippetSearchService,
            SqlSnippetRewriter snippetRewriter,
            MaxComputeSqlLinter sqlLinter,
            MaxComputeSqlRewriter sqlRewriter,
            SchemaPreflightService schemaPreflightService,
            FailureAnalyticsService failureAnalyticsService,
            ScheduledExecutorService queryPollingExecutor,
            AgentRulesConfig rulesConfig,
            AsyncQueryRegistry asyncQueryRegistry,
            SchemaToolService schemaToolService,
            com.mivelor.server.service.MetadataCacheService metadataCacheService,
            com.mivelor.server.agent.session.SessionManager sessionManager,
            AuditTrailService auditTrailService) {
        // rulesConfig, asyncQueryRegistry, sessionManager and auditTrailService are null-checked
        // where used; the other collaborators are called without checks, so they must be supplied.
        this.connectionService = connectionService;
        this.queryService = queryService;
        this.errorDetector = errorDetector;
        this.snippetSearchService = snippetSearchService;
        this.snippetRewriter = snippetRewriter;
        this.sqlLinter = sqlLinter;
        this.sqlRewriter = sqlRewriter;
        this.schemaPreflightService = schemaPreflightService;
        this.failureAnalyticsService = failureAnalyticsService;
        this.queryPollingExecutor = queryPollingExecutor;
        this.rulesConfig = rulesConfig;
        this.asyncQueryRegistry = asyncQueryRegistry;
        this.schemaToolService = schemaToolService;
        this.metadataCacheService = metadataCacheService;
        this.sessionManager = sessionManager;
        this.auditTrailService = auditTrailService;
    }

    /**
     * Overload without an event emitter; it passes null down the chain, so executeQueryInternal
     * runs with no context and no default hints.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, AgentToolService.InterruptChecker interruptChecker) {
        return executeQuery(connectionId, sql, interruptChecker, null);
    }

    /**
     * SQL 执行（支持任务中断检查 + 执行进度推送）
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, AgentToolService.InterruptChecker interruptChecker,
                                                  Consumer<Map<String, Object>> eventEmitter) {
        // Adds progress events but still no context, so this call gets no schema preflight, no
        // session dedup and no async handoff.
        return executeQuery(connectionId, sql, interruptChecker, eventEmitter, null);
    }

    /**
     * Default hints are copied into the submit hints before any automatic ones, so the automatic
     * fullscan hint overrides a caller value for the same key.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, AgentToolService.InterruptChecker interruptChecker,
                                                  Consumer<Map<String, Object>> eventEmitter, AgentContext ctx,
                                                  Map<String, String> defaultHints) {
        return executeQueryInternal(connectionId, sql, interruptChecker, eventEmitter, ctx, defaultHints);
    }

    /**
     * Context-aware overload for callers without default hints.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, AgentToolService.InterruptChecker interruptChecker,
                                                  Consumer<Map<String, Object>> eventEmitter, AgentContext ctx) {
        return executeQueryInternal(connectionId, sql, interruptChecker, eventEmitter, ctx, null);
    }

    /**
     * Runs the full pipeline for one call: cheap input guards, then client-side SQL preparation,
     * then submission and polling. Each early exit builds a result map and returns it through
     * finalizeExecuteQueryResult. Guards that fire before submission never reach the server, so
     * their results carry needsSqlFix or a connection message instead of an instance ID. The
     * calling thread blocks for at most the soft wait or the step budget while the scheduler
     * polls.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> executeQueryInternal(String connectionId, String sql, AgentToolService.InterruptChecker interruptChecker,
                                                           Consumer<Map<String, Object>> eventEmitter, AgentContext ctx,
                                                           Map<String, String> defaultHints) {
        // Start time for the cost block; finalize reports the larger of the wall time since this
        // point and the server duration.
        long startedAt = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();
        // Keeps the caller's text from before normalization, so results and resubmission checks
        // can compare both forms.
        String requestedSql = sql;
        // Checked first because nothing else can run without a connection; the message tells the
        // user how to connect.
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "❌ 请先连接 MaxCompute 数据源。\n\n" +
                    "连接步骤：\n" +
                    "1. 点击左侧边栏的「连接」按钮\n" +
                    "2. 填写 Access ID、Access Key 和 Project\n" +
                    "3. 点击「连接」建立连接\n" +
                    "4. 重新发送您的问题");
            log.warn("[Agent] executeQuery: no connection available");
            // connectionId is passed even when blank; finalize writes it back to the result only
            // when it is non-blank.
            return finalizeExecuteQueryResult(connectionId, sql, sql, result, ctx, startedAt);
        }
        // Null or blank input is rejected before the normalizer sees it.
        if (sql == null || sql.isBlank()) {
            result.put("success", false);
            result.put("error", "SQL 语句不能为空");
            return finalizeExecuteQueryResult(connectionId, sql, sql, result, ctx, startedAt);
        }

        // The normalizer can strip a code fence, unwrap a quoted string or decode escapes; its
        // flags are copied into the result whenever it changed the text.
        SqlToolInputNormalizer.Result normalizedInput = SqlToolInputNormalizer.normalize(sql);
        String normalizedSql = normalizedInput.getNormalizedSql();
        // Non-blank input can still normalize to blank; it is rejected here, and the normalization
        // details are recorded against the requested text.
        if (normalizedSql == null || normalizedSql.isBlank()) {
            result.put("success", false);
            result.put("error", "SQL 语句不能为空");
            recordSqlInputNormalization(result, requestedSql, normalizedInput);
            return finalizeExecuteQueryResult(connectionId, requestedSql, requestedSql, result, ctx, startedAt);
        }
        // The sql_input_normalized event is emitted only on an actual change, so clients see it
        // only when the executed text differs from the text that was sent.
        if (normalizedInput.isChanged()) {
            sql = normalizedSql;
            recordSqlInputNormalization(result, requestedSql, normalizedInput);
            emitSqlInputNormalized(eventEmitter, requestedSql, normalizedInput);
        } else {
            // Both branches continue with the normalized text; the branch only decides whether the
            // change is reported.
            sql = normalizedSql;
        }
        // SQL_KEYWORD_GUARD needs only one of its listed keywords, as a whole word and in any
        // case, anywhere in the text. Input without one stops here with NON_SQL_INPUT before any
        // connection work.
        if (!SQL_KEYWORD_GUARD.matcher(sql).find()) {
            result.put("success", false);
            result.put("sql", sql);
            result.put("errorCode", "NON_SQL_INPUT");
            result.put("errorType", "SQL_ERROR");
            result.put("needsSqlFix", true);
            String errorMessage = "The sql parameter does not contain any SQL keywords "
                    + "(SELECT/INSERT/WITH/CREATE/SHOW/DESC/USE/SET). It appears to be a "
                    + "natural-language description instead of valid SQL. Write the SQL yourself "
                    + "based on the table schema, then call executeQuery with the actual SQL.";
            result.put("error", errorMessage);
            result.put("errorMessage", errorMessage);
            result.put("sqlFixSuggestion",
                    "Write valid MaxCompute SQL based on the table schema and user intent, "
                            + "then pass it as the sql parameter to executeQuery. Do not pass "
                            + "the user's natural-language question as the sql parameter.");
            log.warn("[Agent] executeQuery: non-SQL input blocked, first 80 chars: {}",
                    sql.length() > 80 ? sql.substring(0, 80) : sql);
            // requestedSql is the text before normalization and sql is the normalized text, so the
            // result can show both.
            return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
        }

        // The normalizer splits the statements; a single statement skips the composition check
        // entirely.
        List<String> executableStatements = SqlToolInputNormalizer.splitExecutableStatements(sql);
        if (executableStatements.size() > 1) {
            long nonExecutableCount = executableStatements.stream()
                    .filter(SqlToolInputNormalizer::isNonExecutableStatement)
                    .count();
            // Example: SET a, SET b and one SELECT give three statements, two of them
            // non-executable, so executableCount is 1 and the batch is allowed; two SELECTs give 2
            // and the call is refused.
            long executableCount = executableStatements.size() - nonExecutableCount;
            /* SET/USE 等环境语句前置于单条可执行 SQL 时放行;
             * 多条可执行 SQL(脚本)一律拒收,返回 single-statement-required 错误。 */
            if (executableCount > 1) {
                result.put("success", false);
                result.put("sql", sql);
                result.put("errorCode", "MULTI_STATEMENT_SQL");
                result.put("errorType", "SQL_ERROR");
                result.put("statementCount", executableStatements.size());
                result.put("detectedStatements", executableStatements);
                result.put("needsSqlFix", true);
                String errorMessage = "executeQuery 一次只能执行一条可执行 SQL"
                        + "（SET/USE 等环境语句可与该条同批），"
                        + "请将 Step1/Step2/Step3 分别单独调用。";
                result.put("error", errorMessage);
                result.put("errorMessage", errorMessage);
                result.put("sqlFixSuggestion",
                        "请只把当前这一步的单条可执行 SQL 放进 executeQuery.args.sql；"
                                + "SET/USE 等环境语句必须与该条同批保留（如 odps.sql.type.vector.enable）。"
                                + "不要传入整段多步脚本、Markdown 代码块或包含字面量换行的拼接文本。");
                result.put("allowedComposition", "SET/USE + single executable statement");
                return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
            }
        }

        // Hologres / StarRocks (JDBC) 连接：Agent SQL 执行仅支持 MaxCompute。
        // 用户应在 JDBC 数据源自己的 SQL 编辑器 Tab 中直接运行（顶栏有「运行」按钮）。
        if (connectionService.isJdbcConnection(connectionId)) {
            // JDBC-type connections are refused here, before any MaxCompute client is requested;
            // the message points the user to that source's own editor.
            result.put("success", false);
            result.put("error", "❌ 当前连接是 Hologres/StarRocks 数据源。\n\n"
                    + "Agent SQL 执行当前仅支持 MaxCompute 连接。\n"
                    + "请在该数据源的 SQL 编辑器 Tab 中直接运行查询（顶栏「运行」按钮）。");
            return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
        }
        // OSS 对象存储连接：不走 SQL；
        // SQL 分析请用 auxDataSource 的 registerExternalTable 桥接为 MaxCompute 外部表。
        if (connectionService.isObjectStorageConnection(connectionId)) {
            // Object-storage connections are refused the same way, with directions to the
            // auxiliary data-source tool.
            result.put("success", false);
            result.put("error", "❌ 当前连接是 OSS 对象存储数据源。\n\n"
                    + "Agent SQL 执行仅支持 MaxCompute 连接。\n"
                    + "浏览/读取 OSS 请使用 auxDataSource 工具（listBuckets/listObjects/readObject）；\n"
                    + "要 SQL 分析 OSS 数据，用 auxDataSource 的 registerExternalTable 桥接为 MaxCompute 外部表。");
            return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
        }
        // Milvus 向量数据库连接：不走 SQL；
        // 操作请用 auxDataSource 的 milvusQuery action(JSON 脚本:search/query/get/listCollections/describeCollection)。
        if (connectionService.isVectorStoreConnection(connectionId)) {
            // Vector-store connections are refused too, because they take JSON operation scripts
            // instead of SQL.
            result.put("success", false);
            result.put("error", "❌ 当前连接是 Milvus 向量数据库。\n\n"
                    + "Agent SQL 执行仅支持 MaxCompute 连接；Milvus 不走 SQL。\n"
                    + "请使用 auxDataSource 工具的 milvusQuery action（JSON 操作脚本："
                    + "search/query/get/listCollections/describeCollection），或在该连接的 Milvus 脚本 Tab 中直接运行（顶栏「运行」按钮）。");
            return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
        }

        // Declared outside the try so the catch block can reuse the logview fetched after
        // submission instead of requesting it again.
        String initialLogviewUrl = null;
        // Becomes true just before submitSQL; the catch passes it on, so a connection failure
        // without an instance ID is marked with an unknown submission state.
        boolean submissionAttempted = false;

        try {
            // Any failure to get the client or the project lands in the outer catch and becomes a
            // classified failure result.
            Odps odps = connectionService.getClient(connectionId);
            // The default project is stored in the result so that preventUnknownResubmission can
            // later match earlier failures by project.
            String projectName = odps.getDefaultProject();
            result.put("projectName", projectName);

            // 支持 DESC 语句
            if (queryService.isDescStatement(sql)) {
                // DESC statements are answered directly and return before the semicolon fix,
                // rewriting, linting, preflight, automatic LIMIT and partition checks.
                QueryResultDTO descResult = queryService.executeDescStatement(odps, sql, projectName);
                result.put("success", true);
                result.put("sql", sql);
                result.put("type", "DESC");

                List<Map<String, Object>> columnMaps = new ArrayList<>();
                for (com.mivelor.server.dto.QueryResultDTO.ColumnInfo col : descResult.getColumns()) {
                    Map<String, Object> colMap = new LinkedHashMap<>();
                    colMap.put("name", col.getName());
                    colMap.put("type", col.getType());
                    columnMaps.add(colMap);
                }
                result.put("columns", columnMaps);
                result.put("rows", descResult.getRows());
                result.put("rowCount", descResult.getRowCount());
                log.info("[Agent] executeQuery (DESC): returned {} rows", descResult.getRowCount());
                // Columns are flattened to name/type maps, the same shape that normal query
                // results use.
                return finalizeExecuteQueryResult(connectionId, sql, sql, result, ctx, startedAt);
            }

            // 自动修复注释后丢失分号的问题
            String processedSql = sql.trim();
            // Inserts a semicolon where trailing comments would otherwise leave the statement
            // without one; processedSql takes the fixed text only when it differs.
            String fixedSql = com.mivelor.server.agent.core.SqlFixer.ensureSemicolonBeforeTrailingComments(processedSql);
            if (!fixedSql.equals(processedSql)) {
                processedSql = fixedSql;
                log.info("[Agent] executeQuery: auto-added semicolon to SQL");
            }

            // SQL 重写：ctx 处于 information_schema 模板上下文，
            // 或 SQL 中包含 INFORMATION_SCHEMA 但未加 system_catalog 前缀时，启用 INFORMATION_SCHEMA 限定
            boolean qualifyInfoSchema = isInformationSchemaContext(ctx);
            // A context already in the information-schema template pack turns qualification on;
            // otherwise the SQL text itself is inspected.
            if (!qualifyInfoSchema) {
                // 主动检测：如果 SQL 中有裸 INFORMATION_SCHEMA 引用（不含 system_catalog 前缀），也启用限定
                String sqlUpper = processedSql.toUpperCase();
                // Upper-casing makes the check case-insensitive; a reference already qualified as
                // SYSTEM_CATALOG.INFORMATION_SCHEMA leaves qualification off.
                if (sqlUpper.contains("INFORMATION_SCHEMA") && !sqlUpper.contains("SYSTEM_CATALOG.INFORMATION_SCHEMA")) {
                    qualifyInfoSchema = true;
                    log.info("[AgentToolService] Auto-detected bare INFORMATION_SCHEMA table reference, enabling qualification");
                }
            }
            // processedSql always takes the rewriter's output; change details and the pre-rewrite
            // text are recorded only when the rewriter reports changes, and the failure path
            // reuses them.
            MaxComputeSqlRewriter.RewriteResult rewriteResult = sqlRewriter.rewrite(processedSql, qualifyInfoSchema);
            processedSql = rewriteResult.getSql();
            if (rewriteResult.hasChanges()) {
                log.info("[Agent] executeQuery: SQL rewritten with {} changes: {}",
                        rewriteResult.getChanges().size(), rewriteResult.getChangesSummary());
                result.put("sqlRewritten", true);
                result.put("rewriteChanges", rewriteResult.getChanges());
                result.put("originalSql", rewriteResult.getOriginalSql());
            }

            // SQL 引用 SYSTEM_CATALOG.INFORMATION_SCHEMA 但未设置
            // odps.namespace.schema 时,自动注入 SET 前缀
            {
                // Runs after the rewrite because qualification may have just introduced
                // SYSTEM_CATALOG; the SET is prepended only when no namespace-schema setting is
                // already in the text.
                String sqlUpperAfterRewrite = processedSql.toUpperCase();
                if (sqlUpperAfterRewrite.contains("SYSTEM_CATALOG")
                        && sqlUpperAfterRewrite.contains("INFORMATION_SCHEMA")
                        && !sqlUpperAfterRewrite.contains("ODPS.NAMESPACE.SCHEMA")) {
                    // From here on processedSql can start with SET, so checks that look at its
                    // beginning, such as the automatic LIMIT, no longer see SELECT first.
                    processedSql = "SET odps.namespace.schema=true;\n" + processedSql;
                    log.info("[AgentToolService] Auto-injected SET odps.namespace.schema=true for INFORMATION_SCHEMA query");
                }
            }

            // SQL 静态分析：在执行前检查常见问题
            List<MaxComputeSqlLinter.LintWarning> lintWarnings = sqlLinter.lint(processedSql, null);
            // Lint runs on the fully prepared text; warnings are always reported, but only
            // blocking errors stop execution.
            if (!lintWarnings.isEmpty()) {
                // 记录警告信息
                List<String> warningMessages = lintWarnings.stream()
                        .map(MaxComputeSqlLinter.LintWarning::toString)
                        .toList();
                result.put("lintWarnings", warningMessages);

                // 如果有错误级别的警告，阻止执行并返回错误
                if (sqlLinter.hasBlockingErrors(lintWarnings)) {
                    log.warn("[Agent] executeQuery: SQL blocked by linter with {} errors",
                            lintWarnings.stream().filter(w -> "error".equals(w.getSeverity())).count());
                    // A lint-blocked result carries the formatted warnings in both error and
                    // errorMessage; finalize maps LINT_BLOCKED to the lint diagnostic and a
                    // rewrite remediation.
                    result.put("success", false);
                    result.put("sql", processedSql);
                    result.put("errorCode", "LINT_BLOCKED");
                    result.put("error", sqlLinter.formatWarnings(lintWarnings));
                    result.put("errorMessage", sqlLinter.formatWarnings(lintWarnings));
                    result.put("needsSqlFix", true);
                    return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                }
                // 仅有 warning 级别时，记录警告但允许执行
            }

            // Schema 预检：SQL 中引用的表/列与已知 schema 不一致时，在执行前告知 LLM
            Map<String, AgentContext.TableSchema> knownSchemas = ctx != null
                    ? ctx.getKnownTableSchemas()
                    : Map.of();

            // Preflight needs table schemas already learned in this context; without a context, or
            // with none learned, it is skipped.
            if (!knownSchemas.isEmpty()) {
                SchemaPreflightService.PreflightResult preflightResult =
                    schemaPreflightService.preflight(processedSql, knownSchemas);
                // Warnings are recorded as readable lines with an optional arrow-separated
                // suggestion, even when execution continues.
                if (preflightResult.hasWarnings()) {
                    List<String> preflightMessages = preflightResult.getWarnings().stream()
                        .map(w -> "[" + w.getType() + "] " + w.getMessage()
                                + (w.getSuggestion() != null ? " → " + w.getSuggestion() : ""))
                        .toList();
                    result.put("schemaPreflightWarnings", preflightMessages);

                    // 阻塞性错误直接返回
                    if (preflightResult.isBlocking()) {
                        log.warn("[Agent] executeQuery: SQL blocked by schema preflight: code={}",
                                preflightResult.getBlockingCode());
                        result.put("success", false);
                        result.put("sql", processedSql);
                        // A blocking preflight that gives no code of its own is reported as
                        // SCHEMA_PREFLIGHT, which finalize maps to the preflight diagnostic.
                        String blockingCode = preflightResult.getBlockingCode() != null
                                ? preflightResult.getBlockingCode() : "SCHEMA_PREFLIGHT";
                        result.put("errorCode", blockingCode);
                        result.put("errorType", "SQL_ERROR");
                        // Only the two structural codes get an errorSubtype, and
                        // structuredResponse copies it to the response.
                        if (isStructuralSqlErrorCode(blockingCode)) {
                            // 结构性 SQL 错误（缺失 FROM、标识符归类错误）额外标注 errorSubtype
                            result.put("errorSubtype", blockingCode);
                        }
                        result.put("error", preflightResult.formatWarnings());
                        result.put("errorMessage", preflightResult.formatWarnings());
                        // The first non-blank suggestion among the error-level warnings becomes
                        // sqlFixSuggestion; without one the key is left out.
                        String sqlFixSuggestion = preflightResult.getErrors().stream()
                                .map(SchemaPreflightService.PreflightWarning::getSuggestion)
                                .filter(Objects::nonNull)
                                .filter(s -> !s.isBlank())
                                .findFirst()
                                .orElse(null);
                        if (sqlFixSuggestion != null) {
                            result.put("sqlFixSuggestion", sqlFixSuggestion);
                        }
                        result.put("needsSqlFix", true);
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }
                    // 存在错误级别的预检问题时同样阻止执行，并附带第一条可用的修复建议
                    if (!preflightResult.getErrors().isEmpty()) {
                        // A non-blocking preflight that still has error-level warnings is refused
                        // as well, always under the generic SCHEMA_PREFLIGHT code.
                        log.warn("[Agent] executeQuery: SQL blocked by schema preflight with {} errors",
                                preflightResult.getErrors().size());
                        result.put("success", false);
                        result.put("sql", processedSql);
                        result.put("errorCode", "SCHEMA_PREFLIGHT");
                        result.put("errorType", "SQL_ERROR");
                        result.put("error", preflightResult.formatWarnings());
                        result.put("errorMessage", preflightResult.formatWarnings());
                        String sqlFixSuggestion = preflightResult.getErrors().stream()
                                .map(SchemaPreflightService.PreflightWarning::getSuggestion)
                                .filter(Objects::nonNull)
                                .filter(s -> !s.isBlank())
                                .findFirst()
                                .orElse(null);
                        if (sqlFixSuggestion != null) {
                            result.put("sqlFixSuggestion", sqlFixSuggestion);
                        }
                        result.put("needsSqlFix", true);
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }
                }
            }

            // Only text that starts with SELECT and contains LIMIT nowhere, in any case, is
            // capped; e.g. SELECT a FROM t; becomes SELECT a FROM t LIMIT 1000;. Text that starts
            // with WITH, a comment or an injected SET is not capped.
            if (processedSql.toUpperCase().startsWith("SELECT") && !processedSql.toUpperCase().contains("LIMIT")) {
                // A trailing semicolon and any whitespace after it are removed before appending,
                // so the result ends with exactly one semicolon.
                processedSql = processedSql.replaceAll(";\\s*$", "") + " LIMIT 1000;";
            }

            // 分区表缺少分区条件时，强制要求补充分区过滤
            Map<String, List<String>> knownPartitionedTables = ctx != null
                    ? ctx.getKnownPartitionedTables()
                    : schemaToolService.getKnownPartitionedTables();
            // Partition info comes from the context when one is given, otherwise from the schema
            // tool; the check runs on the lower-cased final SQL, including any automatic LIMIT.
            String sqlLower = processedSql.toLowerCase();
            for (Map.Entry<String, List<String>> entry : knownPartitionedTables.entrySet()) {
                String tableName = entry.getKey();
                // A known partitioned table counts as referenced when its name occurs as a
                // substring anywhere in the SQL.
                if (sqlLower.contains(tableName.toLowerCase())) {
                    // 检查是否包含分区字段的过滤条件
                    boolean hasPartitionFilter = entry.getValue().stream()
                            .anyMatch(partCol -> sqlLower.contains(partCol.toLowerCase()));
                    // Any occurrence of any of its partition column names counts as a filter, even
                    // outside WHERE; the first table without one ends the loop with
                    // MISSING_PARTITION.
                    if (!hasPartitionFilter) {
                        String partCols = String.join(", ", entry.getValue());
                        log.warn("[Agent] executeQuery: missing partition filter for table {}, partition columns: {}", tableName, partCols);
                        result.put("success", false);
                        result.put("sql", processedSql);
                        result.put("errorCode", "MISSING_PARTITION");
                        result.put("error", "表 " + tableName + " 是分区表（分区列: " + partCols + "），必须在 WHERE 中指定分区条件，避免全表扫描");
                        // The suggestion names only the table's first partition column.
                        result.put("suggestion", "请添加分区过滤条件，如 WHERE " + entry.getValue().get(0) + " = 'value'");
                        result.put("needsSqlFix", true);
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }
                }
            }

            // INFORMATION_SCHEMA 查询自动添加 fullscan hint
            Map<String, String> submitHints = new HashMap<>();
            // Copied into a fresh map so the automatic hints added below never modify the caller's
            // map.
            if (defaultHints != null) {
                submitHints.putAll(defaultHints);
            }
            // Tested on the final text, so a reference introduced by the rewrite also gets the
            // fullscan hint.
            if (processedSql.toUpperCase().contains("INFORMATION_SCHEMA")) {
                submitHints.put("odps.sql.allow.fullscan", "true");
                log.info("[Agent] executeQuery: auto-enabled fullscan for INFORMATION_SCHEMA query");
            }

            // 异步查询开启时，同一会话中相同 SQL 仍在后台执行则不重复提交。
            // ctx.sessionId 为空时无法去重。
            if (rulesConfig != null && rulesConfig.isAsyncQueryEnabled()
                    && asyncQueryRegistry != null) {
                // Dedup is keyed by session and the processed SQL text; without a session ID every
                // call submits.
                String dedupSessionId = ctx != null ? ctx.getSessionId() : null;
                if (dedupSessionId != null) {
                    java.util.Optional<AsyncQueryRegistry.Entry> dup =
                            asyncQueryRegistry.findInFlightBySql(dedupSessionId, processedSql);
                    // A hit returns a running result that points at the existing instance and
                    // future, so the agent waits for the pending delivery instead of starting a
                    // second job.
                    if (dup.isPresent()) {
                        AsyncQueryRegistry.Entry e = dup.get();
                        log.info("[Agent] executeQuery: 命中在途异步查询去重, sessionId={} instanceId={} asyncFutureId={} — 跳过重复提交",
                                dedupSessionId, e.getInstanceId(), e.getAsyncFutureId());
                        result.put("success", true);
                        result.put("async", true);
                        result.put("status", "running");
                        result.put("instanceId", e.getInstanceId());
                        result.put("asyncFutureId", e.getAsyncFutureId());
                        result.put("deduplicated", true);
                        result.put("message",
                                "该查询已在后台执行中(相同 SQL 已提交)，请勿重复提交。"
                                + "结果完成后会自动回喂给你，请直接等待，**勿**轮询、**勿**再次执行此查询。");
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }
                }
            }

            // 提交查询
            result.put("sql", processedSql);
            // Runs after the sql key is set, so a prevented call still reports the SQL it would
            // have run; the guard's own keys then overwrite the success and error fields.
            if (preventUnknownResubmission(connectionId, projectName, sql, processedSql, result)) {
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
            }
            // Set before the call, so an exception thrown by submitSQL itself is treated as a
            // submission that may have been accepted.
            submissionAttempted = true;
            // From here on a server instance may exist, so later exits record the instance ID and
            // try to keep history and logview up to date.
            String instanceId = queryService.submitSQL(odps, processedSql, projectName, submitHints);
            result.put("instanceId", instanceId);

            // 记录一次执行
            failureAnalyticsService.recordExecution();
            log.info("[Agent] executeQuery: submitted SQL, instanceId={}", instanceId);

            // 默认自动阻塞等待查询完成
            // 1. 获取初始 LogView URL
            log.info("[Agent] executeQuery: fetching initial logview, instanceId={}", instanceId);
            // Limited to two seconds on the scheduler; a missing logview does not stop the query,
            // and one is generated later wherever a result needs it.
            initialLogviewUrl = fetchInitialLogviewUrl(odps, instanceId);
            // Effectively final copy for the poll lambda, which cannot read initialLogviewUrl
            // because that local is reassigned.
            String knownLogviewUrl = initialLogviewUrl;

            // 2. 提交后立即保存历史记录（使用初始 LogView URL)
            try {
                // History is saved right after submission so the instance is recorded even if
                // polling fails later; a save error is only logged.
                queryService.saveInitialHistoryRecord(instanceId, processedSql, connectionId, initialLogviewUrl);
                log.debug("[Agent] executeQuery: saved initial history record, instanceId={}", instanceId);
            } catch (Exception e) {
                log.warn("[Agent] Failed to save initial history record: {}", e.getMessage());
            }

            // 在推送事件前捕获 toolCallId/planStepIndex/planStepId:优先 PerActionContext,其次 ctx
            final String capturedToolCallId = PerActionContext.currentToolCallId() != null
                    ? PerActionContext.currentToolCallId()
                    : (ctx != null && ctx.get("currentToolCallId") != null
                            ? String.valueOf(ctx.get("currentToolCallId")) : "");
            // PerActionContext values take priority over context keys; the index defaults to -1
            // and the tool call ID to an empty string because Map.of below rejects nulls.
            final Object capturedPlanStepIndex = PerActionContext.currentPlanStepIndex() != null
                    ? PerActionContext.currentPlanStepIndex()
                    : (ctx != null && ctx.get("currentPlanStepIndex") != null
                            ? ctx.get("currentPlanStepIndex") : -1);
            // The step ID may stay null, so it is added to event maps separately.
            final String capturedPlanStepId = PerActionContext.currentPlanStepId() != null
                    ? PerActionContext.currentPlanStepId()
                    : (ctx != null && ctx.get("currentPlanStepId") != null
                            ? String.valueOf(ctx.get("currentPlanStepId")) : null);

            if (eventEmitter != null) {
                // Map.of 不可放 null：planStepId 可能为 null，单独放入
                Map<String, Object> qsEvt = new LinkedHashMap<>(Map.of(
                        "status", "submitted",
                        "instanceId", instanceId,
                        "connectionId", connectionId,
                        "message", "查询已提交，等待执行...",
                        "toolCallId", capturedToolCallId,
                        "planStepIndex", capturedPlanStepIndex
                ));
                // Map.of returns an immutable map, so the event is copied into a LinkedHashMap
                // before the optional planStepId is added.
                if (capturedPlanStepId != null) qsEvt.put("planStepId", capturedPlanStepId);
                emitEvent(eventEmitter, "query_status", qsEvt);
            }

            // 3. 轮询等待查询完成（自适应间隔，减少短查询延迟）
            // ctx.stepTimeoutMs 优先，缺省 120s
            long stepTimeoutMs = getStepTimeoutFromContext(ctx);
            // TimeoutBudget derives the poll deadline from the step timeout; it limits the
            // blocking wait below, not the poll task itself.
            long remainingMs = TimeoutBudget.sqlPollDeadline(stepTimeoutMs);
            // Used only to show elapsed/limit seconds in poll log lines.
            long totalPollLimitSec = remainingMs / 1000;
            // Completed with null on success, with a result map on interrupt, cancel or failure,
            // and exceptionally on a polling error; because a timeout also leaves the result null,
            // completedFlag is needed to tell them apart.
            CompletableFuture<Map<String, Object>> pollFuture = new CompletableFuture<>();
            AtomicInteger pollCount = new AtomicInteger(0);
            // Set only on a successful finish, which separates it from a soft timeout, since both
            // leave earlyResult null.
            AtomicBoolean completedFlag = new AtomicBoolean(false);
            // 成功终态时 InstanceStatusDTO 上的 durationMs,供循环外组装结果使用
            AtomicReference<Long> terminalDurationMs = new AtomicReference<>();
            // INFO 进度日志去重：仅状态变化立即记录，同一状态稳定运行时按配置间隔记录。
            AtomicReference<String> lastLoggedStatus = new AtomicReference<>("");
            // -1 means no INFO line has been written yet for the current status.
            AtomicInteger lastInfoLoggedSec = new AtomicInteger(-1);
            // Captured copies for the lambda, because processedSql and sql are reassigned earlier
            // and cannot be read inside it.
            final String finalProcessedSql = processedSql;
            // 软超时移交后台所需字段（lambda 内须 effectively-final）
            final String capturedConnectionId = connectionId;
            final String capturedSql = sql;
            // Poll timing starts after submission, history saving and the logview fetch, so it
            // measures waiting time only.
            final long pollStartMs = System.currentTimeMillis();
            // 轮询任务通过 executor 自我重新调度
            final java.util.concurrent.atomic.AtomicReference<java.util.concurrent.ScheduledFuture<?>> pollTaskRef =
                    new java.util.concurrent.atomic.AtomicReference<>();
            // Holds the runnable so it can schedule itself again, since a lambda cannot refer to
            // itself by name.
            final java.util.concurrent.atomic.AtomicReference<Runnable> pollRunnableRef =
                    new java.util.concurrent.atomic.AtomicReference<>();
            // Makes sure the first-poll INFO line is written once, even though each run is a new
            // scheduled task.
            final java.util.concurrent.atomic.AtomicBoolean firstPollLogged =
                    new java.util.concurrent.atomic.AtomicBoolean(false);

            Runnable pollRunnable = () -> {
                try {
                    if (firstPollLogged.compareAndSet(false, true)) {
                        log.info("[Agent] executeQuery: first poll started, instanceId={}", instanceId);
                    }
                    // The interrupt check runs before each status request, so a user stop is
                    // noticed within one poll interval; the result is marked interrupted with
                    // status cancelled.
                    if (interruptChecker != null && interruptChecker.isInterrupted()) {
                        Map<String, Object> interruptedResult = new LinkedHashMap<>();
                        interruptedResult.put("success", false);
                        interruptedResult.put("error", "任务已被用户中断");
                        interruptedResult.put("interrupted", true);
                        interruptedResult.put("status", "cancelled");
                        interruptedResult.put("instanceId", instanceId);
                        log.info("[Agent] executeQuery: interrupted by user, instanceId={}", instanceId);
                        pollFuture.complete(interruptedResult);
                        return;
                    }

                    // Each run makes one status request; an exception from it ends the loop
                    // through completeExceptionally below.
                    InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);
                    String statusStr = status.getStatus();
                    // Counts only status requests that returned, and drives the heartbeat sent on
                    // every fifth poll.
                    int count = pollCount.incrementAndGet();
                    long elapsedMs = System.currentTimeMillis() - pollStartMs;
                    long elapsedSec = elapsedMs / 1000L;

                    // Terminal states end the loop without rescheduling; each branch returns right
                    // after completing the future.
                    if ("TERMINATED".equalsIgnoreCase(statusStr)) {
                        String terminationStatus = status.getTerminationStatus();
                        log.info("[Agent] executeQuery: query TERMINATED, instanceId={}, terminationStatus={}", instanceId, terminationStatus);
                        if ("Success".equalsIgnoreCase(terminationStatus)) {
                            // 取回 DTO 上的 durationMs 供后续构造 result 使用
                            terminalDurationMs.set(status.getDurationMs());
                            // Set before the future completes, so the waiting thread sees both the
                            // flag and the duration once get returns.
                            completedFlag.set(true);
                            pollFuture.complete(null);
                            return;
                        }
                        if ("Cancelled".equalsIgnoreCase(terminationStatus)) {
                            log.info("[Agent] executeQuery: instance CANCELLED, instanceId={}", instanceId);
                            // A cancellation on the server is reported as cancelled, with no error
                            // classification.
                            pollFuture.complete(buildCancelledResult(instanceId, finalProcessedSql));
                            return;
                        }
                        // Failed 或其他终态
                        log.warn("[Agent] executeQuery: instance FAILED/unknown, instanceId={}, terminationStatus={}",
                                instanceId, terminationStatus);
                        // Any termination other than Success or Cancelled counts as failed;
                        // rewrite details are passed only when the rewriter changed the SQL, so
                        // the failure can show the pre-rewrite text.
                        Map<String, Object> failedResult = buildFailedResult(
                                odps, instanceId, finalProcessedSql,
                                knownLogviewUrl,
                                status.getDurationMs(),
                                rewriteResult.hasChanges() ? rewriteResult.getOriginalSql() : null,
                                rewriteResult.hasChanges() ? rewriteResult.getChanges() : null,
                                ctx);
                        pollFuture.complete(failedResult);
                        return;
                    }

                    // INFO 进度日志：状态变化立即记，稳定运行按配置间隔记一次。
                    if (shouldLogPollProgressInfo(statusStr, elapsedSec, lastLoggedStatus, lastInfoLoggedSec)) {
                        // INFO when the status changes or after the configured interval, DEBUG
                        // otherwise; see shouldLogPollProgressInfo.
                        log.info("[Agent] executeQuery: polling status, instanceId={}, status={}, elapsedSec={}/{}",
                                instanceId, statusStr, elapsedSec, totalPollLimitSec);
                    } else {
                        log.debug("[Agent] executeQuery: polling status, instanceId={}, status={}, elapsedSec={}/{}",
                                instanceId, statusStr, elapsedSec, totalPollLimitSec);
                    }

                    // 每 5 次轮询推送一次 heartbeat
                    if (eventEmitter != null && count % 5 == 0) {
                        // Map.of 不可放 null：planStepId 为 null 时单独放入
                        Map<String, Object> hbEvt = new LinkedHashMap<>(Map.of(
                                "status", "running",
                                "instanceId", instanceId,
                                "connectionId", connectionId,
                                "elapsedSeconds", elapsedSec,
                                "message", "查询执行中，已等待 " + elapsedSec + " 秒...",
                                "toolCallId", capturedToolCallId,
                                "planStepIndex", capturedPlanStepIndex
                        ));
                        // With 500 ms delays in the first five seconds, the fifth poll, and with
                        // it the first heartbeat, arrives after roughly 2.5 seconds plus request
                        // time.
                        if (capturedPlanStepId != null) hbEvt.put("planStepId", capturedPlanStepId);
                        emitEvent(eventEmitter, "query_status", hbEvt);
                    }

                    // 未完成则按 delay 重新调度；deadline 由外层 future.get(softWaitMs) 触发
                    if (!pollFuture.isDone()) {
                        // The delay is recomputed from the elapsed time on every run, so the
                        // interval moves through the 500, 1000, 2000 and 3000 ms bands as the
                        // query runs longer.
                        long poolElapsed = System.currentTimeMillis() - pollStartMs;
                        // Rescheduling stops once the future is done, for example after the caller
                        // completes it during an async handoff.
                        java.util.concurrent.ScheduledFuture<?> next = queryPollingExecutor.schedule(
                                pollRunnableRef.get(),
                                computePollingDelay(poolElapsed),
                                java.util.concurrent.TimeUnit.MILLISECONDS);
                        // The newest scheduled task replaces the previous one so that the waiting
                        // thread can cancel the pending run.
                        pollTaskRef.set(next);
                    }
                } catch (Exception e) {
                    // The error is logged with the instance ID and reaches the waiting thread as
                    // an ExecutionException.
                    log.error("[Agent] executeQuery: polling error, instanceId={}", instanceId, e);
                    pollFuture.completeExceptionally(e);
                }
            };
            // Must be set before the first schedule call, because the first run reads it to
            // reschedule itself.
            pollRunnableRef.set(pollRunnable);

            // computePollingDelay(0) gives 500 ms, the fast-probe band.
            long initialPollDelay = computePollingDelay(0);
            log.info("[Agent] executeQuery: scheduling first poll, instanceId={}, delayMs={}",
                    instanceId, initialPollDelay);
            pollTaskRef.set(queryPollingExecutor.schedule(pollRunnable, initialPollDelay,
                    java.util.concurrent.TimeUnit.MILLISECONDS));

            // 异步查询开启时最多等待软超时，之后移交后台；否则等待整个剩余预算
            long softWaitMs = (rulesConfig != null && rulesConfig.isAsyncQueryEnabled())
                    ? Math.min(rulesConfig.getAsyncSoftTimeoutMs(), remainingMs)
                    : remainingMs;

            // softWaitMs is the async soft timeout capped by the remaining budget when async is
            // on, and the whole budget otherwise; e.g. a 30 s soft timeout with 100 s left waits
            // 30 s.
            Map<String, Object> earlyResult = null;
            try {
                // get returns the result map, or null on success; a TimeoutException only means
                // the wait stopped, while the instance keeps running.
                earlyResult = pollFuture.get(softWaitMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException te) {
                // 等待超时：查询仍在执行，下面按运行中处理
                earlyResult = null;
            } catch (InterruptedException ie) {
                // 当前线程被中断时停止 ODPS 实例，避免查询在服务端继续运行
                Thread.currentThread().interrupt();
                log.warn("[Agent] executeQuery interrupted, stopping ODPS instance: {}", instanceId);
                // Stopping the instance keeps the query from running on in the server after the
                // caller has given up.
                tryStopOdpsInstance(odps, instanceId);
                // The method's outer catch handles this exception, so the caller still gets a
                // classified failure result while the thread's interrupt flag stays set.
                throw new RuntimeException("executeQuery interrupted (likely outer timeout)", ie);
            } catch (java.util.concurrent.ExecutionException ee) {
                // Unwraps the poll task's exception so the outer catch classifies the real cause;
                // a cause that is not an Exception is rethrown still wrapped.
                Throwable cause = ee.getCause();
                throw cause instanceof Exception ? (Exception) cause : ee;
            } finally {
                // Cancelling without interruption stops the next scheduled poll on every exit from
                // the wait, including a timeout; a run that is already executing is not
                // interrupted.
                java.util.concurrent.ScheduledFuture<?> f = pollTaskRef.get();
                if (f != null) f.cancel(false);
            }

            // 中断/取消/失败结果 → 直接透出
            if (earlyResult != null) {
                // Interrupted, cancelled and failed maps are returned as the poll task built them,
                // in place of result, so keys gathered earlier, such as projectName and
                // lintWarnings, are not carried over.
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, earlyResult, ctx, startedAt);
            }

            // Not completed here means the soft wait or the budget ran out while the instance was
            // still running.
            boolean completed = completedFlag.get();
            if (!completed) {
                // A logview is generated on demand only if the initial fetch timed out or failed.
                String logviewUrl = knownLogviewUrl != null ? knownLogviewUrl : queryService.generateLogviewUrl(odps, instanceId);
                // 软超时移交 — 注册 Entry 供回喂寻址，并重挂轮询
                String sessionId = ctx != null ? ctx.getSessionId() : null;
                // Handoff needs async mode, a registry and a session ID to address the later
                // delivery; otherwise a plain running result is returned.
                boolean asyncEnabled = rulesConfig != null && rulesConfig.isAsyncQueryEnabled()
                        && asyncQueryRegistry != null && sessionId != null;
                if (asyncEnabled) {
                    // Completing the sync future keeps any poll run still in progress from
                    // scheduling again; polling continues in resumeAsyncPollingWithEmitter.
                    pollFuture.complete(null); // 释放原 poll 任务引用,改由 resume 方法重挂
                    // This is the future the registry hands out; background polling completes it
                    // with the final result.
                    java.util.concurrent.CompletableFuture<Map<String, Object>> asyncFut = new java.util.concurrent.CompletableFuture<>();
                    // A step index that is not a Number is registered as null.
                    String asyncFutureId = asyncQueryRegistry.register(sessionId, capturedPlanStepId, instanceId,
                            connectionId, processedSql, asyncFut, capturedToolCallId,
                            capturedPlanStepIndex instanceof Number n ? n.intValue() : null);
                    // 异步取消闭环：CancellationException 或 cancelled=true 结果都停止 ODPS 实例,避免孤立查询继续跑
                    final com.aliyun.odps.Odps odpsForCancel = odps;
                    final String instForCancel = instanceId;
                    // Cancelling the future, or completing it with cancelled=true, stops the
                    // server instance, so a cancelled background query does not keep running.
                    asyncFut.whenComplete((r, ex) -> {
                        boolean cancelled = ex instanceof java.util.concurrent.CancellationException
                                || (r != null && Boolean.TRUE.equals(r.get("cancelled")));
                        if (cancelled) {
                            tryStopOdpsInstance(odpsForCancel, instForCancel);
                        }
                    });
                    // Background polling reuses the known logview and the captured tool call and
                    // step IDs for its terminal event.
                    resumeAsyncPollingWithEmitter(sessionId, connectionId, instanceId, processedSql, capturedPlanStepId,
                            asyncFut, eventEmitter, capturedToolCallId, capturedPlanStepIndex, logviewUrl);

                    // The running status event tells the client that the tool call has returned
                    // while the query continues.
                    if (eventEmitter != null) {
                        Map<String, Object> qsEvt = new LinkedHashMap<>();
                        qsEvt.put("status", "running");
                        qsEvt.put("instanceId", instanceId);
                        qsEvt.put("connectionId", capturedConnectionId);
                        qsEvt.put("toolCallId", capturedToolCallId);
                        qsEvt.put("planStepIndex", capturedPlanStepIndex);
                        if (capturedPlanStepId != null) qsEvt.put("planStepId", capturedPlanStepId);
                        if (logviewUrl != null) qsEvt.put("logviewUrl", logviewUrl);
                        emitEvent(eventEmitter, "query_status", qsEvt);
                    }
                    // Success here means the handoff worked, not that the query finished; status
                    // running makes finalize skip assessment.
                    result.put("success", true);
                    result.put("async", true);
                    result.put("status", "running");
                    result.put("instanceId", instanceId);
                    result.put("asyncFutureId", asyncFutureId);
                    result.put("logviewUrl", logviewUrl);
                    result.put("message", "查询已提交且仍在后台执行。完成后结果会自动回喂给你，**请勿** sleep、轮询等待，也**请勿**用 bgTask 等工具查询此 instanceId，可先做其它工作。");
                    if (capturedPlanStepId != null) result.put("planStepId", capturedPlanStepId);
                    log.info("[Agent] executeQuery: soft-timeout → handed off to async, instanceId={} asyncFutureId={}",
                            instanceId, asyncFutureId);
                } else {
                    // Without async no background polling is attached here; the result only gives
                    // the instance ID and logview.
                    result.put("success", true);
                    result.put("status", "running");
                    result.put("instanceId", instanceId);
                    result.put("logviewUrl", logviewUrl);
                    result.put("message", "查询正在执行中，可能需要较长时间。您可以使用 instanceId 查询结果。");
                    log.info("[Agent] executeQuery: query still running, instanceId={}", instanceId);
                }
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
            }

            // Results are fetched only after a Success termination.
            QueryResultDTO queryResult = queryService.getQueryResult(odps, instanceId);
            String logviewUrl = knownLogviewUrl != null ? knownLogviewUrl : queryService.generateLogviewUrl(odps, instanceId);
            Long terminalDuration = terminalDurationMs.get();
            // Duration comes from the terminal status DTO; a missing value becomes 0, and finalize
            // then reports the wall time instead.
            long duration = terminalDuration != null ? terminalDuration : 0L;

            // 查询完成
            result.put("success", true);
            // sql is overwritten with the executed text, including any rewrite, injected SET and
            // automatic LIMIT.
            result.put("sql", processedSql);
            result.put("instanceId", instanceId);

            // columns 需要转换为 Map 列表
            List<Map<String, Object>> columnMaps = new ArrayList<>();
            for (com.mivelor.server.dto.QueryResultDTO.ColumnInfo col : queryResult.getColumns()) {
                Map<String, Object> colMap = new LinkedHashMap<>();
                colMap.put("name", col.getName());
                colMap.put("type", col.getType());
                columnMaps.add(colMap);
            }
            result.put("columns", columnMaps);
            result.put("rows", queryResult.getRows());
            result.put("rowCount", queryResult.getRowCount());
            // truncated and totalRowCount come from the result fetch and are reported next to
            // rowCount.
            result.put("truncated", queryResult.isTruncated());
            result.put("totalRowCount", queryResult.getTotalRowCount());
            result.put("logviewUrl", logviewUrl);
            result.put("duration", duration);

            // 4. 更新历史记录为完成状态
            try {
                // History update failures are logged and leave the successful result unchanged.
                queryService.updateHistoryWithResult(instanceId, queryResult);
                if (logviewUrl != null) {
                    queryService.updateHistoryLogview(instanceId, logviewUrl);
                }
                log.debug("[Agent] executeQuery: updated history record, instanceId={}", instanceId);
            } catch (Exception e) {
                log.warn("[Agent] Failed to update history record: {}", e.getMessage());
            }

            // Classified from the executed text; detectSqlType skips leading comments and SET
            // prefixes.
            String sqlType = detectSqlType(processedSql);
            result.put("sqlType", sqlType);
            result.put("type", "query_result");

            log.info("[Agent] executeQuery: completed ({}), returned {} rows", sqlType, queryResult.getRowCount());

        } catch (Exception e) {
            // Every exception inside the try ends here, including rethrown poll failures and the
            // interrupt wrapper.
            log.error("[Agent] executeQuery failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
            // putIfAbsent keeps the processed SQL if it was recorded before the failure.
            result.putIfAbsent("sql", sql);
            // Classifies with the exception itself and the submission flag; finalize's later
            // classification then returns early because errorType is already set.
            classifyUnattributedFailure(result, e, submissionAttempted);

            // Only a failure after submission has an instance ID, so only then are logview and
            // history touched.
            if (result.containsKey("instanceId")) {
                try {
                    // Getting the client again can fail too; that is logged at debug level and the
                    // logview is left out.
                    String logviewUrl = initialLogviewUrl != null ? initialLogviewUrl :
                            queryService.generateLogviewUrl(connectionService.getClient(connectionId), (String) result.get("instanceId"));
                    result.put("logviewUrl", logviewUrl);
                } catch (Exception ex) {
                    log.debug("[Agent] Failed to get logview for failed query: {}", ex.getMessage());
                }
                try {
                    // History is marked failed with the raw exception message.
                    queryService.updateHistoryFailure((String) result.get("instanceId"), e.getMessage(), (String) result.get("logviewUrl"));
                } catch (Exception ex) {
                    log.warn("[Agent] Failed to update history record after exception: {}", ex.getMessage());
                }
            }
        }

        // The recorded sql key, when it is a string, is the text prepared for execution; otherwise
        // the normalized input is used for assessment and diagnostics.
        Object executedSql = result.get("sql");
        return finalizeExecuteQueryResult(connectionId, sql, executedSql instanceof String ? (String) executedSql : sql, result, ctx, startedAt);
    }

    /**
     * 若此前同一连接/项目下相同 SQL 的失败结果提交状态未知，则阻止本次重复提交并写入说明。
     *
     * @return true 表示已阻止提交
     */
    private boolean preventUnknownResubmission(String connectionId, String projectName,
                                               String requestedSql, String processedSql,
                                               Map<String, Object> result) {
        // Reads the steps already executed in the current action context; with none there is
        // nothing to compare.
        List<AgentStep> actionLog = PerActionContext.executedSteps();
        if (actionLog.isEmpty()) return false;
        // SqlNormalizer identity tokens are compared as lists, and both the caller's text and the
        // prepared text are tried against each earlier step.
        List<String> requestedIdentity = com.mivelor.server.agent.core.sql.SqlNormalizer.identityTokens(requestedSql);
        List<String> processedIdentity = com.mivelor.server.agent.core.sql.SqlNormalizer.identityTokens(processedSql);
        for (AgentStep logged : actionLog) {
            AgentAction prior = logged.getAction();
            AgentObservation obs = logged.getObservation();
            // Only failed executeQuery or executeSqlSnippet steps with a Map result can count as
            // an earlier unknown submission.
            if (prior == null || (!"executeQuery".equals(prior.getTool()) && !"executeSqlSnippet".equals(prior.getTool()))
                    || obs == null || obs.isSuccess() || !(obs.getResult() instanceof Map<?, ?> map)) continue;
            // A wrapped result keeps the tool's own map under rawResult, so each key is looked up
            // at both levels.
            Map<?, ?> raw = map.get("rawResult") instanceof Map<?, ?> nested ? nested : map;
            // Only failures marked with submissionState unknown, as set by
            // classifyUnattributedFailure, block a resubmission.
            if (!"unknown".equals(map.get("submissionState")) && !"unknown".equals(raw.get("submissionState"))) continue;
            // Results produced by this guard also carry submissionState unknown; skipping them
            // keeps earlier refusals from counting as new unknown submissions.
            if (Boolean.TRUE.equals(map.get("resubmissionPrevented")) || Boolean.TRUE.equals(raw.get("resubmissionPrevented"))) continue;
            // The connection ID is taken from the result at either level, or else from the earlier
            // call's arguments.
            Object priorConnection = map.get("connectionId") != null ? map.get("connectionId") : raw.get("connectionId");
            if (priorConnection == null && prior.getArgs() != null) priorConnection = prior.getArgs().get("connectionId");
            Object priorProject = map.get("projectName") != null ? map.get("projectName") : raw.get("projectName");
            Object priorSql = map.get("sql") != null ? map.get("sql") : raw.get("sql");
            // The earlier requested SQL is read from the sql argument, or from query when sql is
            // absent.
            Object priorRequested = prior.getArgs() != null ? prior.getArgs().get("sql") : null;
            if (priorRequested == null && prior.getArgs() != null) priorRequested = prior.getArgs().get("query");
            // A known connection or project that differs rules the earlier step out; an unknown
            // one does not, so that step stays a candidate.
            if (priorConnection != null && !priorConnection.equals(connectionId)
                    || priorProject != null && !priorProject.equals(projectName)) continue;
            List<String> priorIdentity = com.mivelor.server.agent.core.sql.SqlNormalizer.identityTokens(priorSql instanceof String text ? text : null);
            List<String> priorRequestedIdentity = com.mivelor.server.agent.core.sql.SqlNormalizer.identityTokens(priorRequested instanceof String text ? text : null);
            // Four comparisons, current requested or processed text against the earlier executed
            // or requested text; any match blocks the call.
            if (requestedIdentity.equals(priorIdentity) || processedIdentity.equals(priorIdentity)
                    || requestedIdentity.equals(priorRequestedIdentity) || processedIdentity.equals(priorRequestedIdentity)) {
                String message = "上次 SQL 的服务端受理状态仍未知，本次未重复提交。查询历史或本地存档为空不能证明未受理；"
                        + "请核实服务端状态，仍无法确认时由用户决定是否承担重复执行风险并重新发起请求。";
                // retryable and needsRetry are false and submissionState is set, so finalize adds
                // no auto-retry remediation, and resubmissionPrevented lets later scans skip this
                // result.
                result.putAll(Map.of("success", false, "error", message, "errorMessage", message,
                        "errorType", "TRANSIENT_ERROR", "submissionState", "unknown",
                        "retryable", false, "needsRetry", false, "needsSqlFix", false,
                        "resubmissionPrevented", true));
                return true;
            }
        }
        return false;
    }

    /** 推送事件（在 emitter != null 时） */
    private void emitEvent(Consumer<Map<String, Object>> emitter, String eventType, Object data) {
        // Events are wrapped as {type, data}; a null emitter makes every emit a no-op.
        if (emitter != null) {
            Map<String, Object> evt = new LinkedHashMap<>();
            evt.put("type", eventType);
            evt.put("data", data);
            emitter.accept(evt);
        }
    }

    /**
     * 异步查询终态事件(query_result_ready)。status ∈ "completed"/"failed"/"timeout"/"cancelled"。
     * 携带 message、toolCallId/planStepIndex 回填字段，completed 时附带 rowCount 与 display 结果载荷。
     */
    private void emitAsyncTerminalEvent(Consumer<Map<String, Object>> emitter, String status, String instanceId,
                                        String connectionId, String toolCallId, Object planStepIndex,
                                        String errorMsg, String logviewUrl, int rowCount, long durationMs,
                                        Map<String, Object> display) {
        // Nothing is built when there is no emitter.
        if (emitter == null) return;
        Map<String, Object> evt = new LinkedHashMap<>();
        evt.put("status", status);
        // 终态描述文本
        String msg = switch (status) {
            // The message depends on the status; any status other than the three named ones,
            // including failed, uses the error text when there is one.
            case "completed" -> "查询完成，返回 " + rowCount + " 行";
            case "cancelled" -> "查询已取消";
            case "timeout" -> "查询超时";
            default -> errorMsg != null ? "查询失败：" + errorMsg : "查询失败";
        };
        evt.put("message", msg);
        if (instanceId != null) evt.put("instanceId", instanceId);
        if (connectionId != null) evt.put("connectionId", connectionId);
        if (toolCallId != null) evt.put("toolCallId", toolCallId);
        if (planStepIndex != null) evt.put("planStepIndex", planStepIndex);
        if (errorMsg != null) evt.put("error", errorMsg);
        if (logviewUrl != null) evt.put("logviewUrl", logviewUrl);
        // rowCount is included in completed events even when it is zero, and otherwise only when
        // it is positive.
        if ("completed".equals(status) || rowCount > 0) evt.put("rowCount", rowCount);
        // Zero or negative durations are left out.
        if (durationMs > 0) evt.put("durationMs", durationMs);
        if (display != null) evt.put("display", display);
        emitEvent(emitter, "query_result_ready", evt);
    }

    private void recordSqlInputNormalization(Map<String, Object> result, String requestedSql,
                                             SqlToolInputNormalizer.Result normalizedInput) {
        // Writes nothing unless the normalizer changed the text; the requested text is kept in
        // full together with the three flags.
        if (result == null || requestedSql == null || normalizedInput == null || !normalizedInput.isChanged()) return;
        result.put("requestedSql", requestedSql);
        result.put("sqlInputNormalized", true);
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("strippedCodeFence", normalizedInput.isStrippedCodeFence());
        details.put("unwrappedQuotedString", normalizedInput.isUnwrappedQuotedString());
        details.put("decodedEscapes", normalizedInput.isDecodedEscapes());
        result.put("sqlInputNormalization", details);
    }

    private void emitSqlInputNormalized(Consumer<Map<String, Object>> eventEmitter, String requestedSql,
                                        SqlToolInputNormalizer.Result normalizedInput) {
        // Same condition as recordSqlInputNormalization, but the event carries only previews
        // limited to 300 characters.
        if (eventEmitter == null || requestedSql == null || normalizedInput == null || !normalizedInput.isChanged()) return;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("requestedSqlPreview", previewSql(requestedSql));
        payload.put("normalizedSqlPreview", previewSql(normalizedInput.getNormalizedSql()));
        payload.put("strippedCodeFence", normalizedInput.isStrippedCodeFence());
        payload.put("unwrappedQuotedString", normalizedInput.isUnwrappedQuotedString());
        payload.put("decodedEscapes", normalizedInput.isDecodedEscapes());
        emitEvent(eventEmitter, "sql_input_normalized", payload);
    }

    private String previewSql(String sql) {
        if (sql == null) {
            return null;
        }
        String trimmed = sql.strip();
        // Surrounding whitespace is stripped first; longer text becomes its first 300 characters
        // plus an ellipsis, so the preview is at most 303 characters.
        return trimmed.length() <= 300 ? trimmed : trimmed.substring(0, 300) + "...";
    }

    /**
     * 控制查询轮询的 INFO 进度日志节奏：状态变化立即记 INFO，
     * 同一状态稳定运行时按配置间隔(默认 30s)记一次，避免长查询刷屏。
     */
    private boolean shouldLogPollProgressInfo(String currentStatus, long elapsedSec,
                                               AtomicReference<String> lastLoggedStatus,
                                               AtomicInteger lastInfoLoggedSec) {
        // Swaps in the current status and compares it with the previous one, ignoring case; the
        // first call compares against an empty string, so any non-empty first status is logged.
        String previous = lastLoggedStatus.getAndSet(currentStatus);
        boolean statusChanged = !currentStatus.equalsIgnoreCase(previous);
        if (statusChanged) {
            lastInfoLoggedSec.set((int) elapsedSec);
            return true;
        }
        int prevLogSec = lastInfoLoggedSec.get();
        // Example with the default 30 s: RUNNING first seen at 3 s is logged and 3 is recorded; at
        // 20 s it is skipped (17 < 30); at 33 s it is logged again and 33 is recorded.
        if (prevLogSec < 0 || (elapsedSec - prevLogSec) >= rulePollInfoLogIntervalSec()) {
            lastInfoLoggedSec.set((int) elapsedSec);
            return true;
        }
        return false;
    }

    /**
     * 兼容旧调用
     */
    public Map<String, Object> executeQuery(String connectionId, String sql) {
        // Oldest entry point, with no interrupt checker, emitter or context.
        return executeQuery(connectionId, sql, null);
    }

    /**
     * 检测 SQL 类型
     * 识别 MaxCompute 常见语句类别。
     * 对前导注释（-- 和 /* * /）和 SET 语句前缀做剥离，确保注释后跟实际 SQL 也能正确检类。
     */
    private String detectSqlType(String sql) {
        // Null or blank text is UNKNOWN, and so is text left empty after stripping.
        if (sql == null || sql.isBlank()) {
            return "UNKNOWN";
        }
        String trimmed = sql.trim();

        // 剥离前导注释和 SET 行（可能有多种组合）
        // 例如: "-- 注释\nSET mapreduce.job.queuename=...;\nSELECT ..." → "SELECT ..."
        // 只剥离注释和 SET 语句，不剥离 WITH（因为 WITH 是 CTE 语法的一部分）
        boolean changed = true;
        // Repeats until no prefix is removed, so any mix of line comments, block comments and SET
        // statements is peeled off in order; e.g. a line comment, then a SET ending in a
        // semicolon, then SELECT leaves SELECT.
        while (changed) {
            changed = false;
            if (trimmed.startsWith("--")) {
                int nl = trimmed.indexOf('\n');
                trimmed = nl >= 0 ? trimmed.substring(nl + 1).trim() : "";
                changed = true;
            } else if (trimmed.startsWith("/*")) {
                int end = trimmed.indexOf("*/");
                trimmed = end >= 0 ? trimmed.substring(end + 2).trim() : "";
                changed = true;
            } else if (trimmed.toUpperCase().startsWith("SET ")) {
                // SET 语句以分号结尾
                int semi = trimmed.indexOf(';');
                // A SET without a semicolon removes all of the remaining text, which is then
                // classed as UNKNOWN.
                trimmed = semi >= 0 ? trimmed.substring(semi + 1).trim() : "";
                changed = true;
            }
        }

        // 所有注释/SET 被剥离后，若剩余内容为空，则归为 UNKNOWN
        if (trimmed.isEmpty()) {
            return "UNKNOWN";
        }

        String upper = trimmed.toUpperCase();
        // Reachable because the SET stripping above needs a space after SET, so SETPROJECT
        // survives and is classed as DDL.
        if (upper.startsWith("SETPROJECT ") || upper.equals("SETPROJECT") || upper.startsWith("SETPROJECT;")) {
            return "DDL"; // SETPROJECT 是项目级配置，归入 DDL
        }
        // These are prefix tests only, so the first keyword decides; e.g. WITH followed later by
        // INSERT is DQL.
        if (upper.startsWith("SELECT") || upper.startsWith("WITH") || upper.startsWith("DESC")
                || upper.startsWith("SHOW") || upper.startsWith("EXPLAIN")) {
            return "DQL";
        }
        if (upper.startsWith("INSERT") || upper.startsWith("UPDATE") || upper.startsWith("DELETE")
                || upper.startsWith("MERGE")) {
            return "DML";
        }
        if (upper.startsWith("CREATE") || upper.startsWith("ALTER") || upper.startsWith("DROP")
                || upper.startsWith("TRUNCATE")) {
            return "DDL";
        }
        if (upper.startsWith("GRANT") || upper.startsWith("REVOKE")) {
            return "DCL";
        }
        return "UNKNOWN";
    }

    /**
     * 构建异常完成结果（获取错误信息）
     */
    private Map<String, Object> buildFailedResult(
            Odps odps,
            String instanceId,
            String sql,
            String knownLogviewUrl,
            Long durationMs,
            String originalSql,
            List<String> rewriteChanges,
            AgentContext context) {

        // Builds the failure result, classifies the server's error message, marks history as
        // failed and records analytics; classification, the history update and analytics each
        // catch their own errors.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("instanceId", instanceId);
        // sql 为 null 时写入空串
        result.put("sql", sql != null ? sql : "");
        // status and terminationStatus are fixed to TERMINATED/Failed, since both callers use this
        // only for terminal states that are neither success nor cancellation.
        result.put("status", "TERMINATED");
        result.put("terminationStatus", "Failed");

        // 获取 LogView URL：优先使用已知的初始 LogView URL
        String logviewUrl = knownLogviewUrl != null ? knownLogviewUrl : queryService.generateLogviewUrl(odps, instanceId);
        // A known logview avoids a second request; otherwise one is generated here.
        result.put("logviewUrl", logviewUrl);

        if (durationMs != null) {
            result.put("duration", durationMs);
        }

        // 提取详细错误信息
        try {
            // sql 为空时退回 originalSql 作为诊断输入
            String classificationSql = (sql != null && !sql.isBlank()) ? sql : originalSql;
            // Detection uses the executed SQL, or the pre-rewrite text when the executed one is
            // blank, together with the known schemas from the context.
            ErrorDetectionResult failureDetails = extractFailureDetails(odps, instanceId, classificationSql, context);
            result.put("errorCode", failureDetails.getFullErrorCode());
            result.put("errorType", failureDetails.getErrorType() != null ? failureDetails.getErrorType().getCode() : "UNKNOWN");
            if (failureDetails.getErrorSubtype() != null) {
                result.put("errorSubtype", failureDetails.getErrorSubtype());
            }

            // errorMessage: 使用原始错误信息
            String errorMsg = failureDetails.getRawMessage();
            // An absent message, or the detector's generic unknown-error text, is replaced by one
            // that names the instance and, if known, its logview.
            if (errorMsg == null || "未知错误".equals(errorMsg)) {
                errorMsg = "SQL 执行失败 (instanceId: " + instanceId + ")";
                if (logviewUrl != null) {
                    errorMsg = errorMsg + ". LogView: " + logviewUrl;
                }
            }
            // errorMessage is capped at 500 characters plus an ellipsis; rawError below keeps the
            // detector's full message.
            result.put("errorMessage", truncateMessage(errorMsg, 500));

            // rawError: 未截断的原始错误信息
            result.put("rawError", failureDetails.getRawMessage());

            // needsSqlFix follows the detector, and only TRANSIENT_ERROR is marked retryable.
            result.put("needsSqlFix", failureDetails.isNeedsSqlFix());
            result.put("retryable", isRetryableError(failureDetails.getErrorType()));
            result.put("sqlFixSuggestion", failureDetails.getSuggestion());
        } catch (Exception e) {
            log.warn("[Agent] Failed to extract error details: {}", e.getMessage());
            String fallbackMsg = e.getMessage() != null ? e.getMessage() : "";
            // 尝试从异常消息里提取 ODPS 错误码
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("ODPS-\\d{7}").matcher(fallbackMsg);
            // Pulls the first ODPS- code with seven digits out of the exception text when
            // classification failed.
            if (m.find()) {
                result.put("errorCode", m.group());
            }
            fallbackMsg = fallbackMsg.isEmpty() ? "SQL 执行失败 (instanceId: " + instanceId + ")" : fallbackMsg;
            if (logviewUrl != null) {
                fallbackMsg = fallbackMsg + ". LogView: " + logviewUrl;
            }
            result.put("errorMessage", fallbackMsg);
            // 异常兜底：无法判型时标 UNKNOWN + needsSqlFix
            result.put("errorType", "UNKNOWN");
            // Without a classification the failure is treated as needing an SQL fix and as not
            // retryable.
            result.put("needsSqlFix", true);
            result.put("retryable", false);
        }

        // SQL 重写信息
        if (originalSql != null && !originalSql.equals(sql)) {
            // Rewrite details are added only when the pre-rewrite text is known and differs from
            // the executed SQL.
            result.put("sqlRewritten", true);
            result.put("originalSql", originalSql);
            if (rewriteChanges != null) {
                result.put("rewriteChanges", rewriteChanges);
            }
        }

        // 更新历史记录为失败状态
        try {
            // History receives errorMessage, which may be truncated, not rawError.
            String failureMessage = (String) result.get("errorMessage");
            queryService.updateHistoryFailure(instanceId, failureMessage, logviewUrl);
        } catch (Exception e) {
            log.warn("[Agent] Failed to persist failed history record: {}", e.getMessage());
        }

        log.warn("[Agent] executeQuery: returning failed result, instanceId={}, error={}", instanceId, result.get("errorCode"));

        // 记录失败分析数据
        try {
            // Analytics receive the executed SQL, code, message and whether a rewrite happened;
            // failures here are only logged at debug level.
            failureAnalyticsService.recordFailure(sql,
                    (String) result.get("errorCode"),
                    (String) result.get("errorMessage"),
                    null, // originalSql (SQL rewrite 信息)
                    result.containsKey("sqlRewritten"), true,
                    rewriteChanges);
        } catch (Exception e) {
            log.debug("[Agent] Failed to record failure analytics: {}", e.getMessage());
        }

        return result;
    }

    /**
     * 构建取消结果
     */
    private Map<String, Object> buildCancelledResult(String instanceId, String sql) {
        // cancelled=true is what the completion handlers on async futures treat as a cancellation.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("cancelled", true);
        result.put("instanceId", instanceId);
        result.put("sql", sql);
        result.put("status", "TERMINATED");
        result.put("terminationStatus", "Cancelled");
        result.put("message", "任务已被取消");
        return result;
    }

    /**
     * Overload without SQL or context, so the detector classifies from the message alone, with no
     * known schemas.
     */
    private ErrorDetectionResult extractFailureDetails(Odps odps, String instanceId) {
        return extractFailureDetails(odps, instanceId, null, null);
    }

    /**
     * 获取实例失败信息并交给 OdpsErrorDetector 分类。
     * 获取失败时返回 UNKNOWN 兜底结果。
     *
     * @param odps        ODPS 客户端实例
     * @param instanceId  查询实例 ID
     * @param originalSql 用于诊断的 SQL，可为 null
     * @param context     AgentContext，非空时提供已知表结构
     */
    private ErrorDetectionResult extractFailureDetails(
            Odps odps,
            String instanceId,
            java.lang.String originalSql,
            AgentContext context) {

        try {
            // Fetches the instance's failure text and classifies it with the SQL and known
            // schemas; a call without a context passes an empty schema map.
            String errorMsg = queryService.extractFailureMessage(odps, instanceId);
            return errorDetector.detectFromMessage(
                    errorMsg, originalSql,
                    context != null ? context.getKnownTableSchemas() : Map.of());

        } catch (Exception e) {
            log.error("[Agent] Failed to extract failure details: {}", e.getMessage());
            // Any fetch or detection error yields an UNKNOWN result whose raw message says the
            // details were unavailable.
            ErrorDetectionResult result = new ErrorDetectionResult();
            result.setHasError(true);
            result.setErrorType(ErrorType.UNKNOWN);
            result.setRawMessage("无法获取错误详情: " + e.getMessage());
            result.setSuggestion("执行失败，请查看 LogView 了解详情");
            return result;
        }
    }

    /**
     * 判断错误是否可重试
     */
    private boolean isRetryableError(ErrorType errorType) {
        // Null and every type other than TRANSIENT_ERROR count as not retryable.
        if (errorType == null) return false;
        // 仅临时性错误可重试
        return errorType == ErrorType.TRANSIENT_ERROR;
    }

    /**
     * 截断长消息
     */
    private String truncateMessage(String message, int maxLength) {
        // Null becomes an empty string; longer text keeps maxLength characters plus an ellipsis.
        if (message == null) return "";
        if (message.length() <= maxLength) return message;
        return message.substring(0, maxLength) + "...";
    }

    // ===== SQL 知识库搜索 =====

    /**
     * 搜索 SQL 知识库中的 SQL 片段
     */
    public Map<String, Object> searchSqlKnowledge(String query, int topK) {
        // Both hits and misses return a success response; only an exception produces a failure
        // response.
        long startedAt = System.currentTimeMillis();
        try {
            // topK is clamped to 1..10, so 0 becomes 1 and 25 becomes 10.
            int normalizedTopK = Math.max(1, Math.min(topK, 10));
            // searchWithExplain returns the hits together with an explain record that may be null,
            // and every use below checks for that.
            SqlSnippetSearchService.SearchOutcome outcome = snippetSearchService.searchWithExplain(query, normalizedTopK);
            List<SqlSnippetSearchService.SearchResult> results = outcome.getResults();
            SqlSnippetSearchService.SearchExplain explain = outcome.getExplain();

            // A miss still counts as success: it carries a warning diagnostic and an
            // auto-executable fallback to schema-first lookup.
            if (results.isEmpty()) {
                Map<String, Object> raw = new LinkedHashMap<>();
                raw.put("matches", List.of());
                raw.put("count", 0);
                raw.put("requestedTopK", normalizedTopK);
                raw.put("message", "未找到匹配的 SQL 片段。若用户在查本地知识库/资料/文档内容，请改用 memoryKnowledge 的 search;查表结构走 schema 查询");
                if (explain != null) {
                    raw.put("tokensUsed", explain.getTokensUsed());
                    raw.put("normalizedIntent", explain.getNormalizedIntent());
                    raw.put("matchedSignals", explain.getMatchedSignals());
                    raw.put("rejectedByThreshold", explain.isRejectedByThreshold());
                }
                // The diagnostic metadata records whether the explain marks the match as rejected
                // by a threshold.
                List<ToolDiagnostic> diagnostics = List.of(diagnostic(
                        "NO_SNIPPET_MATCH", ToolDiagnostic.Stage.ROUTING, ToolDiagnostic.Severity.WARNING,
                        "SQL 片段检索未命中，建议回退到 schema-first 查询路径。",
                        "sql_knowledge.no_match", query, Map.of(
                                "requestedTopK", normalizedTopK,
                                "rejectedByThreshold", explain != null && explain.isRejectedByThreshold()
                        )
                ));
                // The remediation names getMultiTableSchema as the replacement tool with empty
                // arguments, leaving the choice of tables to the planner.
                List<ToolRemediation> remediation = List.of(remediation(
                        ToolRemediation.Action.FALLBACK_SCHEMA_FIRST,
                        "知识库未命中，跳过 SQL 片段执行步骤并回退到 schema-first。",
                        true,
                        "getMultiTableSchema",
                        Collections.emptyMap(),
                        "如暂无明确表名，先探索候选表或受约束重规划剩余步骤"
                ));
                // The token estimate in the cost is the number of tokens the explain reports as
                // used, or 0 without an explain.
                return structuredResponse(
                        true,
                        "SQL 片段未命中，已建议回退到 schema-first。",
                        null,
                        null,
                        null,
                        false,
                        false,
                        raw,
                        diagnostics,
                        remediation,
                        null,
                        buildCost(System.currentTimeMillis() - startedAt, 0, System.currentTimeMillis() - startedAt, 0, null,
                                explain != null ? explain.getTokensUsed().size() : 0));
            }

            // Each hit is flattened to plain fields; the full SQL is included for reference, while
            // executeSqlSnippet reloads the snippet by ID.
            List<Map<String, Object>> matches = new ArrayList<>();
            for (SqlSnippetSearchService.SearchResult r : results) {
                SqlSnippetModel s = r.getSnippet();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", s.getId());
                // Scores are rounded to two decimals, e.g. 0.8765 becomes 0.88.
                m.put("score", Math.round(r.getScore() * 100.0) / 100.0);
                m.put("snippetName", s.getSnippetName());
                m.put("description", s.getDescription());
                // usageSummary：帮助 Agent 低成本判断命中片段是否适合当前问题。
                m.put("usageSummary", buildSnippetUsageSummary(s, r));
                m.put("filePath", s.getFilePath());
                // sql：完整 SQL。executeSqlSnippet 走 snippetId 路径自行加载；
                // 此处的 sql 供 Agent 参考模板，sqlPreview 为压缩后的摘要。
                m.put("sql", s.getSqlText());
                m.put("sqlPreview", buildSqlPreview(s.getSqlText()));
                m.put("tables", s.getTables());
                m.put("matchReason", r.getMatchReason());
                // Map.of rejects nulls, so a missing rewrite policy becomes an empty string.
                m.put("rewriteHints", Map.of(
                        "hasDateLiteral", s.isHasDateLiteral(),
                        "partitionField", s.getRewritePolicy() != null ? s.getRewritePolicy() : ""
                ));
                matches.add(m);
            }
            Map<String, Object> raw = new LinkedHashMap<>();
            raw.put("matches", matches);
            raw.put("count", matches.size());
            raw.put("requestedTopK", normalizedTopK);
            if (explain != null) {
                raw.put("tokensUsed", explain.getTokensUsed());
                raw.put("normalizedIntent", explain.getNormalizedIntent());
                raw.put("matchedSignals", explain.getMatchedSignals());
                raw.put("rejectedByThreshold", explain.isRejectedByThreshold());
            }
            return structuredResponse(
                    true,
                    "已找到 " + matches.size() + " 条 SQL 片段候选。",
                    null,
                    null,
                    null,
                    false,
                    false,
                    raw,
                    List.of(),
                    List.of(),
                    null,
                    buildCost(System.currentTimeMillis() - startedAt, 0, System.currentTimeMillis() - startedAt, matches.size(),
                            null, explain != null ? explain.getTokensUsed().size() : 0));
        } catch (Exception e) {
            // Any exception, including one from the search service, becomes a TOOL_ERROR failure
            // with a replan remediation that does not run automatically.
            log.error("[Agent] searchSqlKnowledge failed", e);
            Map<String, Object> raw = new LinkedHashMap<>();
            raw.put("query", query);
            // Recomputes the 1..10 clamp because the clamped value was only in scope inside the
            // try block.
            raw.put("requestedTopK", Math.max(1, Math.min(topK, 10)));
            return structuredResponse(
                    false,
                    null,
                    "SQL 知识库搜索失败: " + e.getMessage(),
                    "SQL_KNOWLEDGE_SEARCH_FAILED",
                    "TOOL_ERROR",
                    false,
                    false,
                    raw,
                    List.of(diagnostic(
                            "SQL_KNOWLEDGE_SEARCH_FAILED",
                            ToolDiagnostic.Stage.EXECUTION,
                            ToolDiagnostic.Severity.ERROR,
                            "SQL 知识库搜索失败: " + e.getMessage(),
                            "sql_knowledge.search_failed",
                            query,
                            Map.of()
                    )),
                    List.of(remediation(
                            ToolRemediation.Action.REPLAN,
                            "检索服务异常，建议走 schema-first 查询路径或稍后重试。",
                            false,
                            null,
                            Collections.emptyMap(),
                            "切换到 schema-first 或重试检索"
                    )),
                    null,
                    buildCost(System.currentTimeMillis() - startedAt, 0, System.currentTimeMillis() - startedAt, 0, null, null)
            );
        }
    }

    /** 从 SQL 片段构建 Agent 可读的知识摘要。 */
    private String buildSnippetUsageSummary(SqlSnippetModel snippet,
                                            SqlSnippetSearchService.SearchResult searchResult) {
        // Order of preference: trimmed description, then up to three non-blank table names, then
        // the match reason, else an empty string.
        if (snippet != null && snippet.getDescription() != null && !snippet.getDescription().isBlank()) {
            return snippet.getDescription().trim();
        }
        if (snippet != null && snippet.getTables() != null && !snippet.getTables().isEmpty()) {
            List<String> tables = snippet.getTables().stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(table -> !table.isEmpty())
                    .limit(3)
                    .toList();
            // The filter can leave no tables when every entry is null or blank; the match reason
            // is used then.
            if (!tables.isEmpty()) {
                return "适用于表: " + String.join(", ", tables);
            }
        }
        return searchResult != null && searchResult.getMatchReason() != null ? searchResult.getMatchReason() : "";
    }

    /** 构建轻量 SQL 摘要(压缩空白,最长 180 字符)。 */
    private String buildSqlPreview(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        // Runs of whitespace, newlines included, collapse to single spaces before the length is
        // measured.
        String normalized = sql.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 180) {
            return normalized;
        }
        // 177 characters plus the ellipsis keep the preview at exactly 180.
        return normalized.substring(0, 177) + "...";
    }

    /**
     * 执行知识库中的 SQL 片段（混合方案：单条直接执行，多条拆分为独立步骤）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeSqlSnippet(String connectionId, String projectName, String snippetId, String rewriteModeStr,
                                                       AgentToolService.InterruptChecker interruptChecker,
                                                       Consumer<Map<String, Object>> eventEmitter,
                                                       AgentContext context) {
        // An unknown ID returns a bare immutable map without the structured response fields.
        SqlSnippetModel snippet = snippetSearchService.getById(snippetId);
        if (snippet == null) {
            return Map.of("success", false, "error", "SQL 片段未找到: " + snippetId);
        }

        // 重写 SQL（latestPartition 需要查询表分区确定最新日期）
        SqlSnippetRewriter.RewriteMode mode = SqlSnippetRewriter.parseMode(rewriteModeStr);
        SqlSnippetRewriter.RewriteResult rewrite;
        // LATEST_PARTITION looks up the table's partitions first; every other mode rewrites from
        // the snippet text and its rewrite policy.
        if (mode == SqlSnippetRewriter.RewriteMode.LATEST_PARTITION) {
            rewrite = resolveLatestPartitionAndRewrite(connectionId, projectName, snippet);
        } else {
            rewrite = snippetRewriter.rewrite(snippet.getSqlText(), mode, snippet.getRewritePolicy());
        }
        log.info("[Agent] executeSqlSnippet: {} (rewrite={})", snippet.getSnippetName(), rewrite.isWasRewritten());

        // 检测 SQL 数量：如果有多条 SQL，拆分为独立步骤加入执行计划
        String sqlText = rewrite.getRewrittenSql();
        // Splitting keeps only pieces that start with a recognised keyword, so SET lines and
        // pieces made only of comments drop out.
        List<String> sqls = splitSqlStatements(sqlText);
        // Splitting into plan steps needs a plan in the context; without one only the first
        // statement is executed below.
        if (sqls.size() > 1 && context != null && context.getPlan() != null) {
            return handleMultiStatementSnippet(sqls, rewrite, snippet, context, eventEmitter);
        }

        // When no piece qualifies, the whole rewritten text is executed and left to executeQuery's
        // own guards.
        String sqlToExecute = sqls.isEmpty() ? sqlText : sqls.get(0);

        // 非只读 SQL 先做风险评级与策略决策：需要确认时返回待确认结果，否则记录自动放行。
        ActionRiskClassifier.RiskTier snippetTier = ActionRiskClassifier.classifySql(sqlToExecute);
        // Read-only SQL skips the policy check and is never audited as an auto-approval.
        if (snippetTier != ActionRiskClassifier.RiskTier.R0_READONLY) {
            ConfirmationPolicy mode2 = resolveSessionPolicy(context);
            // A pending result returns the resolved SQL without running it; success is false and
            // awaitingToolConfirmation marks it for the confirmation flow.
            if (mode2.requiresConfirmation(snippetTier)) {
                Map<String, Object> pending = new LinkedHashMap<>();
                pending.put("success", false);
                pending.put("awaitingToolConfirmation", true);
                pending.put("resolvedSql", sqlToExecute);
                pending.put("snippetName", snippet.getSnippetName());
                pending.put("snippetId", snippet.getId());
                return pending;
            }
            // Only SQL that is not read-only and that the policy lets through is recorded as
            // auto-approved.
            auditSnippetAutoPass(context, snippet, snippetTier, mode2);
        }

        // 单条 SQL：直接执行
        Map<String, Object> queryResult = executeQuery(connectionId, sqlToExecute, interruptChecker, eventEmitter, context);

        // 在结果中添加片段元信息
        Map<String, Object> result = new LinkedHashMap<>(queryResult);
        // Snippet metadata is added on top of a copy of executeQuery's structured response, so the
        // response keys stay as they were returned.
        result.put("snippetName", snippet.getSnippetName());
        result.put("snippetId", snippet.getId());
        result.put("originalSql", rewrite.getOriginalSql());
        result.put("rewrittenSql", rewrite.getRewrittenSql());
        result.put("rewriteReason", rewrite.getRewriteReason());
        result.put("wasRewritten", rewrite.isWasRewritten());
        result.put("sourceFile", snippet.getFilePath());

        return result;
    }

    /**
     * 处理多条 SQL 的片段：拆分成独立执行步骤，插入到当前步骤之后
     */
    private Map<String, Object> handleMultiStatementSnippet(List<String> sqls, SqlSnippetRewriter.RewriteResult rewrite,
                                                                   SqlSnippetModel snippet, AgentContext context,
                                                                   Consumer<Map<String, Object>> eventEmitter) {
        log.info("[Agent] executeSqlSnippet: 检测到 {} 条SQL，拆分注入执行计划", sqls.size());

        // Changes the live plan in the context: the running snippet step is marked completed and
        // new steps are inserted after it.
        ExecutionPlan plan = context.getPlan();
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();

        // 找到当前正在执行的 executeSqlSnippet 步骤（status=running）
        int currentIdx = -1;
        // Finds the first executeSqlSnippet step whose status is running; only that step is
        // completed, with a split note.
        for (int i = 0; i < steps.size(); i++) {
            ExecutionPlan.PlanStep s = steps.get(i);
            if ("executeSqlSnippet".equals(s.getTool()) && "running".equals(s.getStatus())) {
                currentIdx = i;
                // 标记当前步骤已完成（拆分任务）
                s.setStatus("completed");
                s.setResult(Map.of("action", "split", "message", "片段包含 " + sqls.size() + " 条SQL，已拆分为独立执行步骤"));
                break;
            }
        }

        // 在当前步骤之后插入 N 条 executeQuery 步骤
        if (currentIdx >= 0) {
            int insertAt = currentIdx + 1;
            String rewriteNote = rewrite.isWasRewritten() ? "（" + rewrite.getRewriteReason() + "）" : "";

            // Inserting in reverse at the same index gives ascending order; e.g. three statements
            // inserted as 3, 2, 1 at index k+1 end up as 1, 2, 3.
            for (int i = sqls.size() - 1; i >= 0; i--) {
                ExecutionPlan.PlanStep newStep = new ExecutionPlan.PlanStep();
                newStep.setId("snippet-sql-" + (i + 1));
                newStep.setTool("executeQuery");
                newStep.setDescription("执行片段SQL第 " + (i + 1) + "/" + sqls.size() + " 条" + rewriteNote);
                // Each new step runs one statement through executeQuery; IDs are numbered from 1
                // by position within this snippet.
                newStep.setArgs(Map.of("sql", sqls.get(i)));
                newStep.setStatus("pending");
                steps.add(insertAt, newStep);
            }

            // Stamps the plan with the time of the change.
            plan.setUpdatedAt(System.currentTimeMillis());

            // 推送 plan 事件让前端更新执行计划
            if (eventEmitter != null) {
                // The plan event is built directly instead of through emitEvent, but uses the same
                // type/data shape.
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", "plan");
                event.put("data", Map.of("plan", plan.toMap(false)));
                eventEmitter.accept(event);
            }
        }

        // The split result is returned even when no running step was found, in which case the plan
        // stays unchanged.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("type", "snippet_split");
        result.put("snippetName", snippet.getSnippetName());
        result.put("snippetId", snippet.getId());
        result.put("sourceFile", snippet.getFilePath());
        result.put("totalStatements", sqls.size());
        result.put("statements", sqls);
        result.put("wasRewritten", rewrite.isWasRewritten());
        result.put("rewriteReason", rewrite.getRewriteReason());
        result.put("message", "SQL片段「" + snippet.getSnippetName() + "」包含 " + sqls.size() + " 条SQL，已自动拆分并加入执行计划，请按计划依次执行 executeQuery");

        return result;
    }

    /**
     * 按分号拆分 SQL 语句，仅保留可执行语句
     */
    private List<String> splitSqlStatements(String sql) {
        if (sql == null || sql.isBlank()) {
            return List.of();
        }
        // 按分号拆分，过滤注释、空语句和非 SQL 语句
        return Arrays.stream(sql.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .filter(this::isExecutableSql)
                .collect(Collectors.toList());
    }

    /**
     * 判断解析后的 SQL 是否为可执行 SQL（非注释、非空、且为有效 SQL 语句）
     */
    private boolean isExecutableSql(String sql) {
        // 移除注释行后看是否还有实际内容
        String[] lines = sql.split("\n");
        // Only lines starting with -- are dropped; the remaining lines are joined with spaces
        // before the keyword test.
        StringBuilder sqlPart = new StringBuilder();

        for (String line : lines) {
            String trimmedLine = line.trim();
            // 跳过注释行
            if (trimmedLine.startsWith("--")) {
                continue;
            }
            sqlPart.append(trimmedLine).append(" ");
        }

        String clean = sqlPart.toString().trim().toUpperCase();
        // 必须以有效 SQL 关键字开头
        if (clean.isEmpty()) {
            return false;
        }
        // Only these eight leading keywords are accepted, so pieces starting with SET, USE, SHOW
        // or DESC are not kept.
        return clean.startsWith("SELECT") || clean.startsWith("WITH")
                || clean.startsWith("INSERT") || clean.startsWith("UPDATE")
                || clean.startsWith("DELETE") || clean.startsWith("CREATE")
                || clean.startsWith("ALTER") || clean.startsWith("DROP");
    }

    /**
     * latestPartition 模式：查询表的最新分区，再按该日期重写片段 SQL；无法确定时降级为 YESTERDAY
     */
    private SqlSnippetRewriter.RewriteResult resolveLatestPartitionAndRewrite(
            String connectionId, String projectName, SqlSnippetModel snippet) {
        // 提取第一张表名和分区字段
        String tableName = null;
        // The first listed table is used, with any dotted prefix removed; e.g. a.b.c becomes c.
        if (snippet.getTables() != null && !snippet.getTables().isEmpty()) {
            tableName = snippet.getTables().get(0);
            // 去掉 schema 前缀
            if (tableName.contains(".")) {
                tableName = tableName.substring(tableName.lastIndexOf('.') + 1);
            }
        }
        // The snippet's rewrite policy also serves as the partition field name.
        String partitionField = snippet.getRewritePolicy();
        // If either value is missing, the rewrite falls back to YESTERDAY.
        if (tableName == null || partitionField == null) {
            log.warn("[Agent] latestPartition: 无法确定表名或分区字段，降级为 YESTERDAY");
            return snippetRewriter.rewrite(snippet.getSqlText(),
                    SqlSnippetRewriter.RewriteMode.YESTERDAY, partitionField);
        }

        // 查表的最新分区
        try {
            // Asks for at most 500 partitions.
            Map<String, Object> partResult = schemaToolService.getTablePartitions(
                    connectionId, projectName, tableName, 500);
            if (Boolean.TRUE.equals(partResult.get("success"))) {
                // 分区被截断时最后一个可能非最新，降级为 YESTERDAY
                Boolean truncated = (Boolean) partResult.get("truncated");
                List<Map<String, Object>> partitions = (List<Map<String, Object>>) partResult.get("partitions");
                if (partitions != null && !partitions.isEmpty()) {
                    // A truncated list may leave out the newest partition, so the rewrite falls
                    // back.
                    if (Boolean.TRUE.equals(truncated)) {
                        log.warn("[Agent] latestPartition: 分区表 {} 分区数超过限制，latestPartition 可能不准确，降级为 YESTERDAY",
                                tableName);
                    } else {
                        // The last entry of the returned list is taken as the latest partition.
                        String latestSpec = (String) partitions.get(partitions.size() - 1).get("spec");
                        LocalDate latestDate = parseDateFromSpec(latestSpec, partitionField);
                        if (latestDate != null) {
                            log.info("[Agent] latestPartition: {} 最新分区 {}={}", tableName, partitionField, latestDate);
                            // The reason text names the field and the resolved date, so the result
                            // shows why the SQL changed.
                            return snippetRewriter.rewriteWithDate(snippet.getSqlText(), partitionField, latestDate,
                                    "最新分区（" + partitionField + "=" + latestDate + "）");
                        }
                    }
                }
            }
            // Reached when the lookup fails, the list is empty or truncated, or the spec cannot be
            // parsed.
            log.warn("[Agent] latestPartition: 查询分区失败或无分区，降级为 YESTERDAY");
        } catch (Exception e) {
            log.warn("[Agent] latestPartition: 查询分区异常，降级为 YESTERDAY: {}", e.getMessage());
        }

        // 降级：使用 YESTERDAY
        return snippetRewriter.rewrite(snippet.getSqlText(),
                SqlSnippetRewriter.RewriteMode.YESTERDAY, partitionField);
    }

    /**
     * 从分区 spec 中解析日期（支持 "pt=20240101" 或 "ds=2024-01-01/hour=12"）
     */
    private LocalDate parseDateFromSpec(String spec, String partitionField) {
        if (spec == null || spec.isEmpty()) return null;
        // 支持 / 和 , 分隔的多级分区，逐段匹配
        String[] segments = spec.split("[/,]");
        // Segments are split on slashes or commas; keys are stripped and compared with the field
        // name ignoring case.
        for (String segment : segments) {
            String[] kv = segment.split("=", 2);
            if (kv.length == 2 && kv[0].strip().equalsIgnoreCase(partitionField)) {
                String dateStr = kv[1].strip();
                try {
                    // A value containing a dash is parsed as an ISO date.
                    if (dateStr.contains("-")) {
                        return LocalDate.parse(dateStr);
                    }
                    // Otherwise only eight-character values are tried as yyyyMMdd; values of other
                    // lengths move on to the next segment.
                    if (dateStr.length() != 8) {
                        continue;
                    }
                    return LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyyMMdd"));
                } catch (Exception ignored) {
                    // A parse failure returns null at once, without trying the later segments.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 获取初始 LogView URL（提交后立即获取）。在轮询线程池中执行，最多等待 2 秒；
     * 拿不到时返回 null，不影响查询本身。
     */
    private String fetchInitialLogviewUrl(Odps odps, String instanceId) {
        // Runs on the polling scheduler so a slow logview request cannot block the caller for more
        // than two seconds.
        java.util.concurrent.Future<String> future = queryPollingExecutor.submit(() ->
                queryService.generateLogviewUrl(odps, instanceId));
        try {
            String result = future.get(2, java.util.concurrent.TimeUnit.SECONDS);
            log.info("[Agent] executeQuery: initial logview fetched, instanceId={}, hasLogview={}",
                    instanceId, result != null && !result.isBlank());
            return result;
        } catch (java.util.concurrent.TimeoutException timeoutException) {
            // cancel(true) interrupts the pending task; a logview is generated later wherever a
            // result needs it.
            future.cancel(true);
            log.warn("[Agent] executeQuery: initial logview timed out, continuing without it, instanceId={}",
                    instanceId);
            return null;
        } catch (Exception e) {
            log.debug("[Agent] executeQuery: initial logview unavailable, instanceId={}, reason={}",
                                    instanceId, e.getMessage());
            return null;
        }
    }

    /**
     * 从 AgentContext 获取步骤超时时间（毫秒）。
     * 未设置 stepTimeoutMs 时默认 120s。
     */
    private long getStepTimeoutFromContext(AgentContext context) {
        // Only a Number stored under stepTimeoutMs is used; a value of any other type falls back
        // to the default.
        if (context != null) {
            Object timeout = context.get("stepTimeoutMs");
            if (timeout instanceof Number) {
                return ((Number) timeout).longValue();
            }
        }
        return 120_000L; // 默认 120 秒
    }

    /**
     * 构造带结构化诊断的标准化响应(供执行层统一消费)
     */
    private Map<String, Object> structuredResponse(
            boolean success,
            String summary,
            String error,
            String errorCode,
            String errorType,
            boolean needsSqlFix,
            boolean needsRetry,
            Map<String, Object> raw,
            List<ToolDiagnostic> diagnostics,
            List<ToolRemediation> remediation,
            QueryAssessment assessment,
            Map<String, Object> cost) {
        // Builds the V2 response from raw and sets the error fields even on success; an
        // errorSubtype string in raw is lifted onto the response.
        AgentToolResponseV2 response = success
                ? AgentToolResponseV2.success(summary, raw)
                : AgentToolResponseV2.failure(error, raw);
        response.setError(error);
        response.setErrorCode(errorCode);
        response.setErrorType(errorType);
        if (raw != null && raw.get("errorSubtype") instanceof String subtype) {
            response.setErrorSubtype(subtype);
        }
        response.setNeedsSqlFix(needsSqlFix);
        response.setNeedsRetry(needsRetry);
        response.setDiagnostics(diagnostics);
        response.setRemediation(remediation);
        response.setAssessment(assessment);
        response.setCost(cost);
        return response.toMap();
    }

    private ToolDiagnostic diagnostic(String code,
                                      ToolDiagnostic.Stage stage,
                                      ToolDiagnostic.Severity severity,
                                      String message,
                                      String ruleId,
                                      String matchedText,
                                      Map<String, Object> metadata) {
        ToolDiagnostic diagnostic = ToolDiagnostic.of(code, stage, severity, message);
        diagnostic.setRuleId(ruleId);
        diagnostic.setMatchedText(matchedText);
        diagnostic.setMetadata(metadata);
        return diagnostic;
    }

    private ToolRemediation remediation(ToolRemediation.Action action,
                                        String reason,
                                        boolean autoExecutable,
                                        String replacementTool,
                                        Map<String, Object> replacementArgs,
                                        String replanHint) {
        ToolRemediation remediation = ToolRemediation.of(action, reason, autoExecutable);
        remediation.setReplacementTool(replacementTool);
        remediation.setReplacementArgs(replacementArgs);
        remediation.setReplanHint(replanHint);
        return remediation;
    }

    private Map<String, Object> buildCost(long durationMs,
                                          long queueMs,
                                          long executionMs,
                                          int rows,
                                          Long bytesScanned,
                                          Integer tokenEstimate) {
        Map<String, Object> cost = new LinkedHashMap<>();
        // The four numeric costs are clamped at zero; scanned bytes and the token estimate are
        // included only when known.
        cost.put("durationMs", Math.max(durationMs, 0));
        cost.put("queueMs", Math.max(queueMs, 0));
        cost.put("executionMs", Math.max(executionMs, 0));
        cost.put("rows", Math.max(rows, 0));
        if (bytesScanned != null) {
            cost.put("bytesScanned", bytesScanned);
        }
        if (tokenEstimate != null) {
            cost.put("tokenEstimate", tokenEstimate);
        }
        return cost;
    }

    /**
     * 检查 AgentContext 是否处于 information_schema 上下文中。
     * 通过 AgentContext 的 templateMatch 标识判断，而不是全局共享状态。
     */
    private boolean isInformationSchemaContext(AgentContext ctx) {
        // A null context or template match means the context is not an information-schema one.
        if (ctx == null) return false;
        Map<String, Object> tm = ctx.getTemplateMatch();
        if (tm == null) return false;
        // Only the packId of the context's template match decides, so the flag is per request.
        return "information_schema".equals(tm.get("packId"));
    }

    /**
     * 为尚未归因的失败结果补齐 errorType / errorCode / errorMessage 以及重试、改写建议。
     * 成功、运行中或已带 errorType 的结果保持不变。
     */
    void classifyUnattributedFailure(Map<String, Object> raw) {
        // Package-level entry that finalize uses; it passes no exception and no attempted
        // submission, so it cannot mark a submission state as unknown on its own.
        classifyUnattributedFailure(raw, null, false);
    }

    /**
     * @param failure             异常来源（非空时走 detectFromException）
     * @param submissionAttempted 本次是否已尝试提交 SQL；已尝试但未取得实例 ID 时提交状态记为 unknown
     */
    private void classifyUnattributedFailure(Map<String, Object> raw,
                                             Throwable failure,
                                             boolean submissionAttempted) {
        // Success, a running status or an existing errorType leave the map untouched.
        boolean success = Boolean.TRUE.equals(raw.get("success"));
        // running 状态（异步查询已提交但未完成）不下失败结论
        Object statusObj = raw.get("status");
        boolean running = statusObj instanceof String s && "running".equalsIgnoreCase(s);

        // 已成功 / 仍在运行 / 已自分类 → 跳过
        if (success || running || raw.get("errorType") != null) return;
        Object msgObj = raw.get("error");
        // A failure without a non-blank error string is also left unclassified.
        String msg = msgObj instanceof String s && !s.isBlank() ? s : null;
        if (msg == null) return;

        // 有异常时按异常分类，否则按错误消息分类
        ErrorDetectionResult ed = failure != null
                ? errorDetector.detectFromException(failure)
                : errorDetector.detectFromMessage(msg);

        // When the detector gives no type, UNKNOWN is stored, so errorType is always set after
        // this point.
        ErrorType finalType = ed.getErrorType() != null ? ed.getErrorType() : ErrorType.UNKNOWN;
        raw.put("errorType", finalType.getCode());

        // The detector's code takes priority; otherwise a code is extracted from the message text,
        // and none is stored if neither finds one.
        String fullErrorCode = ed.getFullErrorCode() != null
                ? ed.getFullErrorCode()
                : OdpsErrorDetector.extractErrorCode(msg);
        if (fullErrorCode != null) raw.putIfAbsent("errorCode", fullErrorCode);
        // putIfAbsent keeps codes and messages set by earlier stages such as preflight.
        raw.putIfAbsent("errorMessage", truncateMessage(msg, 500));

        boolean retryable;
        // A transient error with no code is treated as a connection failure whose submission state
        // must be worked out.
        if (finalType == ErrorType.TRANSIENT_ERROR && fullErrorCode == null) {
            // 无错误码的临时性错误：按是否已取得实例 ID / 是否已尝试提交确定提交状态
            boolean submitted = raw.get("instanceId") instanceof String id && !id.isBlank();
            // Example: submitSQL throws with no instance ID after submissionAttempted was set, so
            // the state is unknown and retry is off; the same error before submission gives
            // not_submitted with retry on.
            boolean uncertain = !submitted
                    && (submissionAttempted || msg.startsWith("SQL 提交失败:"));
            String submissionState = submitted
                    ? "submitted"
                    : uncertain ? "unknown" : "not_submitted";
            raw.put("submissionState", submissionState);
            raw.put("needsSqlFix", false);
            // Only not_submitted may be retried; submitted and unknown both forbid it, so the SQL
            // is not sent twice.
            raw.put("retryable", !submitted && !uncertain);
            raw.put("needsRetry", !submitted && !uncertain);
            raw.put("sqlFixSuggestion", submitted
                    ? "网络连接失败，但已有查询实例；请检查现有实例的状态或结果，保留原 SQL，不要重新提交。"
                    : uncertain
                    ? "SQL 提交连接失败，尚未取得实例 ID，无法确认服务端是否已受理；本地查询历史或会话存档为空不能证明未受理。保留原 SQL，不要自动重复提交、改写后重提，也不要声称已确认未提交；请核实服务端状态，仍无法确认时由用户决定是否重新发起请求。"
                    : "查询尚未提交，网络连接暂时失败；保留原 SQL，恢复连接后重试，不要改写 SQL。");
        } else if (finalType == ErrorType.PERMISSION_ERROR) {
            // 权限错误不可重试，重写 SQL 无法解决
            retryable = false;
            // Permission errors override any earlier retryable value, but an existing suggestion
            // is kept.
            raw.put("retryable", retryable);
            raw.putIfAbsent("sqlFixSuggestion",
                    "当前账号无目标项目/表的访问权限，重写 SQL 无法解决；请更换连接或申请权限后重试。");
        } else {
            retryable = isRetryableError(finalType);
            // Other types only fill retryable and the suggestion when these are absent.
            raw.putIfAbsent("retryable", retryable);
            if (ed.getSuggestion() != null) raw.putIfAbsent("sqlFixSuggestion", ed.getSuggestion());
        }

        // ODPS-0130161 且提示 full qualified name：三段名需要显式开启 schema 语法
        if ("ODPS-0130161".equals(fullErrorCode) && msg.contains("full qualified name")) {
            // For this code with this message text, the suggestion is replaced outright and
            // needsSqlFix is forced on, whichever branch ran above.
            raw.put("sqlFixSuggestion",
                    "目标项目未开启 schema 语法，三段名（project.schema.table）需显式开启："
                            + "请在 SQL 首行加 `SET odps.namespace.schema=true;` 后重试，"
                            + "并把同一语句中的两段名改写为三段名（如 meta.m_task → meta.default.m_task），"
                            + "否则两段名会被重新解释为 schema.table。");
            raw.put("needsSqlFix", true);
        }
    }

    /**
     * executeQuery 统一出口的最小结构化收口层。
     *
     * @param connectionId 连接 ID（用于 DDL 后缓存失效并回写到结果）
     * @param originalSql 原始 SQL（用于结果评估）
     * @param executedSql 实际执行的 SQL（用于结果评估）
     * @param rawResult 各执行路径的原始结果
     * @param context AgentContext（传递给诊断）
     * @param startedAt 执行开始时间
     */
    private Map<String, Object> finalizeExecuteQueryResult(
            String connectionId,
            String originalSql,
            String executedSql,
            Map<String, Object> rawResult,
            AgentContext context,
            long startedAt) {
        // 防御性兜底：rawResult 为 null 时使用空结果
        Map<String, Object> raw = rawResult != null ? new LinkedHashMap<>(rawResult) : new LinkedHashMap<>();
        // success and status are read before classification, which changes neither of them.
        boolean success = Boolean.TRUE.equals(raw.get("success"));
        String status = raw.get("status") instanceof String s ? s : null;
        boolean running = "running".equalsIgnoreCase(status);
        // Fills errorType and the related fields for failures that earlier stages left
        // unclassified.
        classifyUnattributedFailure(raw);

        // DDL 执行成功后失效项目级元数据缓存；执行失败不刷缓存。
        if (success && executedSql != null && DDL_PATTERN.matcher(executedSql).find()) {
            // Only successful text that begins with CREATE, ALTER, DROP or RENAME followed by
            // whitespace counts as DDL, so text that starts with a SET prefix does not.
            try {
                com.aliyun.odps.Odps odps = connectionService.getClient(connectionId);
                String project = (odps != null) ? odps.getDefaultProject() : null;
                // Invalidates by project when the client is available; any exception falls back to
                // clearing the whole connection.
                metadataCacheService.invalidateProject(connectionId, project);
                log.debug("[SqlToolService] DDL detected, invalidated metadata cache for project {}", project);
            } catch (Exception ignored) {
                // 兜底：连接拿不到时退化为按 connectionId 清除
                metadataCacheService.invalidateConnection(connectionId);
            }
        }

        // 结果中透出 connectionId
        if (connectionId != null && !connectionId.isBlank()) {
            // Only a non-blank connection ID is written back.
            raw.put("connectionId", connectionId);
        }

        QueryAssessment assessment = null;
        // 已有 assessment 时复用；成功且非 running 且带结果数据时执行结果评估。
        boolean hasResultData = raw.containsKey("rows") || raw.containsKey("rowCount");
        // An existing assessment is parsed instead of recomputed.
        if (raw.get("assessment") != null) {
            assessment = QueryAssessment.fromMap(raw.get("assessment"));
        } else if (success && !running && hasResultData) {
            // Only successful, finished results that have rows or rowCount are assessed, using the
            // executed SQL when it is known.
            assessment = assessQueryResult(executedSql != null && !executedSql.isBlank() ? executedSql : originalSql, raw, context);
            raw.put("assessment", assessment.toMap());
        }

        // Diagnostics and remediation are both derived from the same raw map and assessment.
        List<ToolDiagnostic> diagnostics = deriveExecuteQueryDiagnostics(raw, originalSql, executedSql, assessment);
        List<ToolRemediation> remediation = deriveExecuteQueryRemediation(raw, assessment);

        String summary = deriveExecuteQuerySummary(raw);
        String error = deriveExecuteQueryError(raw);
        String errorCode = raw.get("errorCode") instanceof String s ? s : null;
        String errorType = raw.get("errorType") instanceof String s ? s : null;
        boolean needsSqlFix = Boolean.TRUE.equals(raw.get("needsSqlFix"));
        boolean needsRetry = Boolean.TRUE.equals(raw.get("needsRetry"));
        // Negative row counts are reported as 0.
        int rows = raw.get("rowCount") instanceof Number n ? Math.max(n.intValue(), 0) : 0;
        Long bytesScanned = raw.get("bytesScanned") instanceof Number n ? n.longValue() : null;
        // Duration is the larger of the server value and the wall time since the call began; e.g.
        // 800 ms from the server with 1200 ms elapsed gives 1200.
        long durationMs = raw.get("duration") instanceof Number n
                ? Math.max(n.longValue(), System.currentTimeMillis() - startedAt)
                : System.currentTimeMillis() - startedAt;

        // summary is set only on success and error only on failure; queue time is reported as 0
        // and execution time equals the duration.
        return structuredResponse(
                success,
                success ? summary : null,
                success ? null : error,
                errorCode,
                errorType,
                needsSqlFix,
                needsRetry,
                raw,
                diagnostics,
                remediation,
                assessment,
                buildCost(durationMs, 0, durationMs, rows, bytesScanned, null)
        );
    }

    /**
     * 从原始执行结果中推导收口诊断
     */
    private List<ToolDiagnostic> deriveExecuteQueryDiagnostics(
            Map<String, Object> raw,
            String originalSql,
            String executedSql,
            QueryAssessment assessment) {
        List<ToolDiagnostic> diagnostics = new ArrayList<>();
        String errorCode = raw.get("errorCode") instanceof String s ? s : null;
        String errorMessage = deriveExecuteQueryError(raw);
        // The executed SQL is preferred; the requested text is used when it is absent or blank.
        String sql = executedSql != null && !executedSql.isBlank() ? executedSql : originalSql;

        // Each pre-execution code maps to its own stage and rule ID; any other failure falls
        // through to the generic EXECUTION diagnostic.
        if ("MULTI_STATEMENT_SQL".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "MULTI_STATEMENT_SQL",
                    ToolDiagnostic.Stage.PREFLIGHT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "sql_input.single_statement_required",
                    sql,
                    Map.of(
                            "statementCount", rawValueOrDefault(raw, "statementCount", 0),
                            "detectedStatements", rawValueOrDefault(raw, "detectedStatements", List.of())
                    )
            ));
        } else if ("LINT_BLOCKED".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "LINT_BLOCKED",
                    ToolDiagnostic.Stage.LINT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "sql_lint.blocked",
                    sql,
                    Map.of("lintWarnings", rawValueOrDefault(raw, "lintWarnings", List.of()))
            ));
        } else if ("SCHEMA_PREFLIGHT".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "SCHEMA_PREFLIGHT",
                    ToolDiagnostic.Stage.PREFLIGHT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "schema_preflight.blocked",
                    sql,
                    Map.of("schemaPreflightWarnings",
                            rawValueOrDefault(raw, "schemaPreflightWarnings", List.of()))
            ));
        } else if ("MISSING_PARTITION".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "MISSING_PARTITION",
                    ToolDiagnostic.Stage.PREFLIGHT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "partition_filter.missing",
                    sql,
                    Map.of("suggestion", rawValueOrDefault(raw, "suggestion", ""))
            ));
        } else if ("CROSS_JOIN_NO_HINT".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "CROSS_JOIN_NO_HINT",
                    ToolDiagnostic.Stage.LINT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "cross_join.forbidden",
                    sql,
                    Map.of("suggestion",
                           rawValueOrDefault(raw, "sqlFixSuggestion", ""))
            ));
        } else if (!Boolean.TRUE.equals(raw.get("success"))) {
            // The generic diagnostic uses the error code as both code and rule ID, with
            // SQL_EXECUTION_ERROR as the code when none is set.
            diagnostics.add(diagnostic(
                    errorCode != null ? errorCode : "SQL_EXECUTION_ERROR",
                    ToolDiagnostic.Stage.EXECUTION,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    errorCode,
                    sql,
                    Map.of(
                            "instanceId", rawValueOrDefault(raw, "instanceId", ""),
                            "logviewUrl", rawValueOrDefault(raw, "logviewUrl", "")
                    )
            ));
        }
        // 合并结果评估产生的诊断
        if (assessment != null && assessment.getSignals() != null
                && !assessment.getSignals().isEmpty()) {
            // Assessment signals are appended even when a diagnostic was already added above.
            diagnostics.addAll(assessment.getSignals());
        }
        return diagnostics;
    }

    private Object rawValueOrDefault(Map<String, Object> raw, String key, Object defaultValue) {
        // Map.of rejects nulls, so missing values are replaced by the given default.
        Object value = raw.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 从原始执行结果中推导恢复建议（含结果评估驱动的重规划/降级建议）
     */
    private List<ToolRemediation> deriveExecuteQueryRemediation(Map<String, Object> raw,
                                                                QueryAssessment assessment) {
        List<ToolRemediation> remediation = new ArrayList<>();
        String errorCode = raw.get("errorCode") instanceof String s ? s : null;
        String errorType = raw.get("errorType") instanceof String s ? s : null;

        // 查询成功但评估为 BLOCK → 结果级恢复：改写 SQL / 询问用户 / 重规划
        if (assessment != null
                && assessment.isBlock()
                && Boolean.TRUE.equals(raw.get("success"))) {
            // A BLOCK assessment on a successful query returns only the result-level remediation
            // and skips the error-code rules below.
            List<String> recommendedActions = assessment.getRecommendedActions();
            // The message of the first ERROR signal becomes the reason; in assessQueryResult only
            // ALL_METRICS_NULL produces an ERROR signal.
            String blockReason = assessment.getSignals().stream()
                    .filter(s -> s.getSeverity() == ToolDiagnostic.Severity.ERROR)
                    .map(ToolDiagnostic::getMessage)
                    .findFirst()
                    .orElse("查询结果异常");
            if (recommendedActions != null && !recommendedActions.isEmpty()) {
                // 根据首条建议内容选择恢复路径
                String firstAction = recommendedActions.get(0);
                // The path is chosen by matching Chinese keywords in the first recommended action:
                // wording about rewriting or checking fields, then about the user or confirmation,
                // then about replanning, else rewrite. The ALL_METRICS_NULL action matches none of
                // them, so it takes the default rewrite branch.
                if (firstAction.contains("重写") || firstAction.contains("改写") || firstAction.contains("检查字段")) {
                    remediation.add(remediation(
                            ToolRemediation.Action.ASK_LLM_REWRITE,
                            "查询结果校验异常：" + blockReason,
                            false,
                            "executeQuery",
                            Collections.emptyMap(),
                            "根据结果校验诊断改写 SQL，" + firstAction
                    ));
                } else if (firstAction.contains("用户") || firstAction.contains("确认")) {
                    remediation.add(remediation(
                            ToolRemediation.Action.ASK_USER,
                            "查询结果需要用户确认：" + blockReason,
                            false,
                            null,
                            Collections.emptyMap(),
                            firstAction
                    ));
                } else if (firstAction.contains("重规划") || firstAction.contains("调整计划")) {
                    remediation.add(remediation(
                            ToolRemediation.Action.REPLAN,
                            "查询结果表明执行计划需要调整：" + blockReason,
                            false,
                            null,
                            Collections.emptyMap(),
                            firstAction
                    ));
                } else {
                    // 默认走 ASK_LLM_REWRITE
                    remediation.add(remediation(
                            ToolRemediation.Action.ASK_LLM_REWRITE,
                            "查询结果校验异常：" + blockReason,
                            false,
                            "executeQuery",
                            Collections.emptyMap(),
                            recommendedActions.stream()
                                    .findFirst()
                                    .orElse("改写 SQL 以解决结果异常")
                    ));
                }
            } else {
                remediation.add(remediation(
                        ToolRemediation.Action.ASK_LLM_REWRITE,
                        "查询结果校验异常：" + blockReason,
                        false,
                        "executeQuery",
                        Collections.emptyMap(),
                        "改写 SQL 以解决结果异常"
                ));
            }
            return remediation;
        }

        // Pre-execution refusals and both cross-join codes all call for an LLM rewrite.
        if ("MULTI_STATEMENT_SQL".equals(errorCode)
                || "LINT_BLOCKED".equals(errorCode)
                || "SCHEMA_PREFLIGHT".equals(errorCode)
                || "CROSS_JOIN_NO_HINT".equals(errorCode)
                || "CROSS_JOIN_BLOCKED".equals(errorCode)) {
            remediation.add(remediation(
                    ToolRemediation.Action.ASK_LLM_REWRITE,
                    "SQL 需要根据 lint/schema 诊断改写后再执行。",
                    false,
                    "executeQuery",
                    Collections.emptyMap(),
                    "根据具体规则改写 SQL，保留业务目标不变"
            ));
        } else if ("MISSING_PARTITION".equals(errorCode)) {
            remediation.add(remediation(
                    ToolRemediation.Action.ASK_LLM_REWRITE,
                    "补充分区过滤条件后再执行，避免全表扫描。",
                    false,
                    "executeQuery",
                    Collections.emptyMap(),
                    "优先查询表分区或最新分区，再重写 SQL"
            ));
        } else if (!Boolean.TRUE.equals(raw.get("success"))) {
            // 已记录提交状态或明确不可重试时，不建议自动重试
            if (!raw.containsKey("submissionState") && !Boolean.FALSE.equals(raw.get("retryable"))
                    && (Boolean.TRUE.equals(raw.get("needsRetry")) || "TRANSIENT_ERROR".equals(errorType))) {
                // Auto-retry is offered only when no submission state is recorded, retryable is
                // not explicitly false, and the error is transient or flagged for retry; e.g. a
                // transient error with a code gets it, while one without a code has
                // submissionState set and does not.
                remediation.add(remediation(
                        ToolRemediation.Action.AUTO_RETRY,
                        "检测到临时性执行错误，可自动重试。",
                        true,
                        "executeQuery",
                        Collections.emptyMap(),
                        "保留当前 SQL，等待 runtime 自动重试"
                ));
            }
            // These checks are independent, so one failure can receive more than one remediation.
            if (Boolean.TRUE.equals(raw.get("needsSqlFix"))) {
                remediation.add(remediation(
                        ToolRemediation.Action.ASK_LLM_REWRITE,
                        "执行引擎已返回可修复 SQL 线索，需要改写后重试。",
                        false,
                        "executeQuery",
                        Collections.emptyMap(),
                        "结合 errorCode 与 sqlFixSuggestion 生成改写后的 SQL"
                ));
            }
            if ("PERMISSION_ERROR".equals(errorType)) {
                remediation.add(remediation(
                        ToolRemediation.Action.ASK_USER,
                        "当前账号权限不足，需要用户或管理员介入。",
                        false,
                        null,
                        Collections.emptyMap(),
                        "提示用户确认权限或切换连接"
                ));
            }
        }
        return remediation;
    }

    /**
     * 向后兼容：用于不提供 assessment 参数的路径
     */
    private List<ToolRemediation> deriveExecuteQueryRemediation(Map<String, Object> raw) {
        // Form without an assessment; it delegates with null, so only the error-code rules apply.
        return deriveExecuteQueryRemediation(raw, null);
    }

    /**
     * 为成功查询推导 summary：
     * <ul>
     *   <li>running：优先使用结果中的 message，否则给出执行中提示</li>
     *   <li>带 message 时直接使用</li>
     *   <li>DESC：统计返回行数</li>
     *   <li>其他：优先使用 QueryAnswerSummarizer 的摘要，否则统计行数</li>
     * </ul>
     */
    private String deriveExecuteQuerySummary(Map<String, Object> raw) {
        // Failures have no summary; running results prefer their own message.
        if (!Boolean.TRUE.equals(raw.get("success"))) return null;
        if ("running".equalsIgnoreCase(String.valueOf(raw.get("status")))) {
            return raw.get("message") instanceof String message && !message.isBlank()
                    ? message
                    : "查询已提交，仍在执行中。";
        }
        // Any non-blank message, such as the dedup or async text, takes priority over row
        // statistics.
        if (raw.get("message") instanceof String message && !message.isBlank()) {
            return message;
        }
        int rowCount = raw.get("rowCount") instanceof Number n ? n.intValue() : 0;
        if ("DESC".equals(raw.get("type"))) {
            return "表结构查询完成，共返回 " + rowCount + " 行。";
        }
        Object rowsObj = raw.get("rows");
        String sql = raw.get("sql") instanceof String s ? s : null;
        if (rowsObj instanceof List<?> rows) {
            // QueryAnswerSummarizer receives the SQL, the row list and rowCount; a null answer
            // falls back to the plain row-count line.
            String agg = QueryAnswerSummarizer.summarize(sql, rows, rowCount);
            if (agg != null) return agg;
        }
        return "查询执行完成，共返回 " + rowCount + " 行。";
    }

    /**
     * 从原始执行结果中推导错误信息
     */
    private String deriveExecuteQueryError(Map<String, Object> raw) {
        // Order: error, then errorMessage, then message on a failure only, then a fixed default,
        // so a success message is never used as the error.
        Object error = raw.get("error");
        if (error instanceof String text && !text.isBlank()) return text;
        if (raw.get("errorMessage") instanceof String text && !text.isBlank()) return text;
        if (raw.get("message") instanceof String text && !Boolean.TRUE.equals(raw.get("success")) && !text.isBlank()) {
            return text;
        }
        return "查询执行失败";
    }

    /**
     * 判断 SQL 的首条可执行语句是否为执行类语句(DDL/DML/SET/USE/授权),此类语句无结果集。
     * 无可执行语句时按整段 SQL 判断。
     */
    boolean producesNoResultSet(String sql) {
        if (sql == null || sql.isBlank()) return false;
        // Returns on the first statement that the normalizer does not mark as non-executable,
        // testing it after its leading comments are stripped.
        for (String stmt : SqlToolInputNormalizer.splitExecutableStatements(sql)) {
            if (SqlToolInputNormalizer.isNonExecutableStatement(stmt)) continue;
            String effective = SqlToolInputNormalizer.stripLeadingCommentsAndWhitespace(stmt);
            return NO_RESULTSET_PATTERN.matcher(effective).find();
        }
        // When there is no such statement the whole text is tested, so text that starts with SET
        // or USE counts as producing no result set.
        String effective = SqlToolInputNormalizer.stripLeadingCommentsAndWhitespace(sql);
        return NO_RESULTSET_PATTERN.matcher(effective).find();
    }

    private boolean isStructuralSqlErrorCode(String errorCode) {
        return "MISSING_FROM_CLAUSE".equals(errorCode)
                || "IDENTIFIER_MISCLASSIFICATION".equals(errorCode);
    }

    /**
     * 执行查询结果正确性评估
     * 分析成功查询的结果，检测行数异常、陈旧分区、指标异常、重复维度等问题
     * 返回 QueryAssessment 对象，由调用方决定如何处理。
     */
    private QueryAssessment assessQueryResult(String sql, Map<String, Object> result, AgentContext context) {
        // 执行类语句无结果集，跳过评估
        if (producesNoResultSet(sql)) return QueryAssessment.pass();

        // Checks run in a fixed order and accumulate warnings; only ALL_METRICS_NULL returns
        // early, as a block, skipping the GROUP BY and duplicate checks.
        int rowCount = result.get("rowCount") instanceof Number n ? n.intValue() : 0;
        List<ToolDiagnostic> diagnostics = new ArrayList<>();
        List<String> actions = new ArrayList<>();

        // 异常行数检测
        if (rowCount == 0) {
            // Zero rows is only a warning, since an empty result may itself be the answer.
            diagnostics.add(diagnostic(
                    "ZERO_ROWS_DIAGNOSIS",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    "查询返回 0 行，请检查过滤条件、分区日期或确认\u201c无数据\u201d是否本身就是答案。",
                    "result.zero_rows",
                    null,
                    Map.of("rowCount", 0, "sql", sql != null ? sql : "")
            ));
            actions.add("检查分区日期或时间范围是否过窄");
            actions.add("放宽过滤条件后重试");
        }

        // 行数异常——使用可配置阈值(默认 1000)
        if (rowCount >= ruleRowExplosionThreshold()) {
            // The test uses >=, so a result exactly at the threshold counts, e.g. 1000 rows from
            // the automatic LIMIT 1000.
            diagnostics.add(diagnostic(
                    "ROW_EXPLOSION",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    "查询返回结果达到当前行数上限，可能存在结果过大或被 LIMIT 截断。",
                    "result.row_explosion",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("增加聚合或过滤条件，缩小结果规模");
        }

        // TopN 不完整：结果命中行数上限且 SQL 含 ORDER BY
        if (rowCount >= ruleRowExplosionThreshold() && sql != null && sql.toUpperCase(Locale.ROOT).contains("ORDER BY")) {
            // Same threshold plus ORDER BY anywhere in the text, so a capped, sorted result gets
            // ROW_EXPLOSION and TOPN_INCOMPLETE together.
            diagnostics.add(diagnostic(
                    "TOPN_INCOMPLETE",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    "排序查询命中结果上限，TopN 结果可能不完整。",
                    "result.topn_incomplete",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("显式添加更小的 LIMIT，或改为分层聚合");
        }

        // 分区数据时效性检测：SQL 中分区字段日期与当前日期差超过配置天数
        String stalePartitionWarning = detectStalePartitionCondition(sql, context);
        // The context is passed on, but the stale check reads only the SQL text.
        if (stalePartitionWarning != null) {
            diagnostics.add(diagnostic(
                    "STALE_PARTITION",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    stalePartitionWarning,
                    "result.stale_partition",
                    null,
                    Map.of("sql", sql != null ? sql : "")
            ));
            actions.add("检查分区日期是否与当前日期过远，考虑使用最新分区");
        }

        // 关键指标异常检测：多数列为 NULL / 全为 0 / 存在负值
        String metricOutlierWarning = detectKeyMetricOutlier(result);
        if (metricOutlierWarning != null) {
            diagnostics.add(diagnostic(
                    "KEY_METRIC_OUTLIER",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    metricOutlierWarning,
                    "result.key_metric_outlier",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查过滤条件是否导致数据异常，确认关键指标值的合理性");
        }

        // 结果自相矛盾检测：比率指标值超出合理范围(>100% / 负比率)
        String contradictionWarning = detectSelfContradiction(result);
        if (contradictionWarning != null) {
            diagnostics.add(diagnostic(
                    "SELF_CONTRADICTORY_RESULT",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    contradictionWarning,
                    "result.self_contradictory",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查聚合逻辑是否正确，排除数据逻辑矛盾");
        }

        // 聚合结果中数值指标列全为 NULL → 阻断
        String allNullBlock = detectAllMetricsNullBlock(sql, result);
        if (allNullBlock != null) {
            diagnostics.add(diagnostic(
                    "ALL_METRICS_NULL",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.ERROR,
                    allNullBlock,
                    "result.all_metrics_null",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查 SELECT 中的字段名是否与表结构一致，字段名可能引用错误");
            // The all-NULL check is the only ERROR-severity signal and returns a block at once
            // with every diagnostic gathered so far.
            return QueryAssessment.block(diagnostics, actions);
        }

        // GROUP BY 单行可疑检测
        String groupBySingletonWarning = detectGroupBySingleton(sql, result);
        if (groupBySingletonWarning != null) {
            diagnostics.add(diagnostic(
                    "GROUP_BY_SINGLETON",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    groupBySingletonWarning,
                    "result.group_by_singleton",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查 GROUP BY 维度是否正确，确认是否缺少分组字段或 WHERE 条件过窄");
        }

        // TopN 重复维度值检测
        String duplicateDimensionWarning = detectDuplicateDimensionTuples(sql, result);
        if (duplicateDimensionWarning != null) {
            diagnostics.add(diagnostic(
                    "DUPLICATE_DIMENSION_TUPLES",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    duplicateDimensionWarning,
                    "result.duplicate_dimension_tuples",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查 JOIN 条件是否导致行膨胀，确认维度列组合是否唯一");
        }

        // PASS when nothing fired; otherwise WARN with all diagnostics and suggested actions.
        if (diagnostics.isEmpty()) return QueryAssessment.pass();

        return QueryAssessment.warn(diagnostics, actions);
    }

    /**
     * 检测单行聚合查询结果中所有数值指标列是否均为 NULL
     * 该信号通常意味着字段名引用错误或聚合输入为空
     */
    private String detectAllMetricsNullBlock(String sql, Map<String, Object> result) {
        // Only a single-row result from SQL that contains an aggregate call is examined.
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.isEmpty() || rows.size() != 1) return null;
        if (sql == null || sql.isBlank()) return null;

        // 仅对聚合查询(含 SUM/AVG/MAX/MIN/COUNT)才检测
        String upperSql = sql.toUpperCase(java.util.Locale.ROOT);
        // Aggregates are found by upper-cased text such as SUM( with no space before the
        // parenthesis.
        boolean hasAggregation = upperSql.contains("SUM(")
                || upperSql.contains("AVG(")
                || upperSql.contains("MAX(")
                || upperSql.contains("MIN(")
                || upperSql.contains("COUNT(");
        if (!hasAggregation) return null;

        Map<String, Object> row = rows.get(0);
        List<String> numericNullColumns = new java.util.ArrayList<>();
        int numericColumnCount = 0;
        // Null values count only under metric-like column names; non-null numbers always count,
        // and strings and other values are ignored.
        for (var entry : row.entrySet()) {
            Object val = entry.getValue();
            if (val == null) {
                // 仅当列名看起来是指标列时才统计(避免把普通维度列误判)
                String colName = entry.getKey().toLowerCase(java.util.Locale.ROOT);
                // The name hints are lower-case substrings in English or Chinese, so a column such
                // as region_num also counts.
                boolean looksLikeMetric = colName.contains("sum") || colName.contains("avg")
                        || colName.contains("max") || colName.contains("min")
                        || colName.contains("count") || colName.contains("cnt")
                        || colName.contains("amount") || colName.contains("qty")
                        || colName.contains("value") || colName.contains("total")
                        || colName.contains("num") || colName.contains("数值")
                        || colName.contains("金额") || colName.contains("数量");
                if (looksLikeMetric) {
                    numericNullColumns.add(entry.getKey());
                    numericColumnCount++;
                }
            } else if (val instanceof Number) {
                numericColumnCount++;
            }
        }
        // 至少 1 个数值指标列且全部为 NULL → 阻断
        if (numericNullColumns.size() >= 1
                && numericNullColumns.size() == numericColumnCount) {
            // Example: a row with total_amt null and region a string gives one metric column, all
            // null, so the block fires; adding cnt = 5 makes it 1 of 2 and it does not.
            return String.format(
                    "聚合查询结果中数值列 %s 均为 NULL，很可能字段名引用错误。",
                    numericNullColumns.stream().collect(java.util.stream.Collectors.joining(", ")));
        }
        return null;
    }

    /**
     * 检测 GROUP BY 查询是否只返回 1 行。
     * 仅当 SQL 可解析为单个 PlainSelect、带 GROUP BY 且无 WHERE/HAVING/LIMIT/TOP/FETCH 时告警；
     * 超过 64KB 或解析失败的 SQL 不检测。
     */
    private String detectGroupBySingleton(String sql, Map<String, Object> result) {
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.size() != 1) return null;
        if (sql == null || sql.isBlank()) return null;

        try {
            // SQL longer than 65536 characters is not parsed.
            int maxSqlLength = 64 * 1024;
            if (sql.length() > maxSqlLength) return null;
            // A parse failure, or any runtime error from the parser, returns null instead of a
            // warning.
            var statement = CCJSqlParserUtil.parse(sql);
            // Only a statement that parses to a PlainSelect qualifies; set operations and
            // statements that are not queries return null.
            if (!(statement instanceof PlainSelect select)) return null;
            // Any WHERE, HAVING, LIMIT, TOP or FETCH can explain a single row, so only an
            // unfiltered GROUP BY warns.
            if (select.getGroupBy() == null || select.getWhere() != null || select.getHaving() != null
                    || select.getLimit() != null || select.getTop() != null || select.getFetch() != null) {
                return null;
            }
            return "GROUP BY 查询仅返回 1 行，可能缺少分组维度或 WHERE 条件过窄。";
        } catch (JSQLParserException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 检测 TopN 排序查询结果中维度列组合是否重复
     * 对 ORDER BY 查询结果,若非数值列(维度列)组合的重复行超过 50%,
     * 提示 JOIN 条件可能导致行膨胀。
     */
    private String detectDuplicateDimensionTuples(String sql, Map<String, Object> result) {
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        // Needs at least three rows and ORDER BY somewhere in the SQL.
        if (rows == null || rows.size() < 3) return null;
        if (sql == null || sql.toUpperCase(java.util.Locale.ROOT).contains("ORDER BY") == false) return null;

        // 提取维度列(非数值列):若值不是 Number 则视为维度列
        List<String> dimensionCols = new java.util.ArrayList<>();
        // Dimension columns are taken from the first row only: every value that is not a Number,
        // nulls included.
        if (!rows.isEmpty()) {
            Map<String, Object> firstRow = rows.get(0);
            for (var entry : firstRow.entrySet()) {
                Object val = entry.getValue();
                if (!(val instanceof Number)) {
                    dimensionCols.add(entry.getKey());
                }
            }
        }
        if (dimensionCols.isEmpty()) return null;

        // 统计维度列组合重复率
        java.util.Set<String> seen = new java.util.HashSet<>();
        int duplicateCount = 0;
        for (Map<String, Object> row : rows) {
            // Values are joined with | after String.valueOf, so null becomes the text null.
            String key = dimensionCols.stream()
                    .map(col -> String.valueOf(row.get(col)))
                    .collect(java.util.stream.Collectors.joining("|"));
            // Every repeat after the first sighting counts once.
            if (!seen.add(key)) duplicateCount++;
        }
        double duplicateRate = (double) duplicateCount / rows.size();
        // Needs strictly more than half: A, A, A, B gives 2 of 4 = 0.5 and no warning; A, A, A, A
        // gives 3 of 4 = 0.75 and a warning.
        if (duplicateRate > 0.5) {
            return String.format(
                    "TopN 结果中 %d/%d 行维度组合重复，可能 JOIN 条件导致行膨胀。",
                    duplicateCount, rows.size());
        }
        return null;
    }

    // 分区字段与日期字面量的比较条件
    private static final java.util.regex.Pattern PARTITION_DATE_LITERAL_PATTERN =
            java.util.regex.Pattern.compile(
                    "(?:pt|ds|dt|partition|p_date|bizdate|biz_date)\\s*[=<>!]+\\s*['\"]?(\\d{4}[\\-/]?\\d{2}[\\-/]?\\d{2})['\"]?",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * 检测 SQL 中分区字段日期是否明显陈旧
     * 根据配置的阈值(默认 90 天)判断,超出则提示数据可能不再时效
     */
    private String detectStalePartitionCondition(String sql, AgentContext context) {
        if (sql == null || sql.isBlank()) return null;

        // The pattern takes eight digits, with optional - or / separators, after one of the listed
        // field names and a comparison operator; quotes around the date are optional.
        java.util.regex.Matcher matcher = PARTITION_DATE_LITERAL_PATTERN.matcher(sql);
        java.time.LocalDate today = java.time.LocalDate.now();
        // The threshold comes from the rules config, 90 days by default.
        long staleDaysThreshold = ruleStalePartitionDays();

        while (matcher.find()) {
            String dateStr = matcher.group(1);
            try {
                // Separators are removed so that both dashed and compact forms parse as yyyyMMdd.
                String normalized = dateStr.replaceAll("[\\-/]", "");
                if (normalized.length() != 8) continue;
                // An impossible date such as month 13 throws, and that literal is skipped; a
                // future date gives a negative difference and is never stale.
                java.time.LocalDate partDate = java.time.LocalDate.parse(
                        normalized, java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd"));
                // Example with the default of 90: a literal 120 days before today gives 120 > 90
                // and returns a warning naming the literal and 120; the first stale match ends the
                // scan.
                long daysBetween = java.time.temporal.ChronoUnit.DAYS.between(partDate, today);
                if (daysBetween > staleDaysThreshold) {
                    return String.format(
                            "查询中分区日期 %s 距今已超过 %d 天，数据可能不再时效。请确认是否应该使用更新的分区。",
                            dateStr, daysBetween);
                }
            } catch (Exception ignored) {
                // 日期解析失败,跳过
            }
        }
        return null;
    }

    /**
     * 检测结果中关键指标异常：多数列 NULL / 全 0 / 计数列负值
     * 逐列统计空值、零值、负值,超过阈值时告警。
     */
    private String detectKeyMetricOutlier(Map<String, Object> result) {
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        // At least two rows are needed; the NULL and zero rules also need more than three values
        // in the column.
        if (rows == null || rows.size() < 2) return null;

        // Per column: [0] nulls, [1] zeros, [2] negatives, [3] values seen, collected across all
        // rows in the order columns are first seen.
        Map<String, int[]> colStats = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            for (var entry : row.entrySet()) {
                String colName = entry.getKey();
                Object val = entry.getValue();
                int[] stats = colStats.computeIfAbsent(colName, k -> new int[4]);
                stats[3]++; // total
                if (val == null) {
                    stats[0]++; // nullCount
                } else if (val instanceof Number num) {
                    // Zero and negative are tested on doubleValue, so 0.0 counts as zero;
                    // non-numeric values count only toward the total.
                    if (num.doubleValue() == 0) stats[1]++; // zeroCount
                    if (num.doubleValue() < 0) stats[2]++; // negativeCount
                }
            }
        }

        List<String> warnings = new java.util.ArrayList<>();
        for (var entry : colStats.entrySet()) {
            int[] stats = entry.getValue();
            if (stats[3] == 0) continue; // 无行数据

            // Example: 5 rows with 5 nulls give nullRate 1.0 > 0.8 and a warning; 4 nulls in 5
            // give exactly 0.8 and no warning.
            double nullRate = (double) stats[0] / stats[3];
            double zeroRate = (double) stats[1] / stats[3];

            // 空值率 > 80% 告警
            if (nullRate > 0.8 && stats[3] > 3) {
                warnings.add("列 " + entry.getKey() + " 空值率超过 80%");
            }
            // 零值率 100% 告警
            if (zeroRate >= 1.0 && stats[3] > 3 && stats[1] + stats[0] == stats[3]) {
                // zeroRate reaches 1.0 only when every value is a numeric zero, so a column that
                // mixes zeros and nulls does not fire this rule.
                warnings.add("列 " + entry.getKey() + " 所有数值均为零或空");
            }
            // 负值出现在计数列
            if (stats[2] > 0) {
                String lower = entry.getKey().toLowerCase(java.util.Locale.ROOT);
                // Negatives are flagged only in columns whose lower-cased name looks like a count.
                if (lower.contains("count") || lower.contains("cnt") || lower.contains("num")
                        || lower.contains("数量") || lower.contains("次数")) {
                    warnings.add("计数列 " + entry.getKey() + " 存在负值");
                }
            }
        }

        // Warnings from all columns are joined into one message.
        return warnings.isEmpty() ? null
                : String.join("；", warnings) + "。请确认数据是否合理。";
    }

    /**
     * 检测结果中比率列是否超出合理范围
     * 比率类列(rate/ratio/率/pct/percent)的值 > 1.01 或 < -0.001 视为逻辑矛盾,
     * 提示聚合逻辑可能有误。
     */
    private String detectSelfContradiction(Map<String, Object> result) {
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.isEmpty()) return null;

        List<String> warnings = new java.util.ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (var entry : row.entrySet()) {
                String colName = entry.getKey().toLowerCase(java.util.Locale.ROOT);
                Object val = entry.getValue();
                if (val instanceof Number num) {
                    double val_ = num.doubleValue();
                    // Ratio values are checked against 0..1 with a small tolerance: 1.005 passes,
                    // 1.25 is reported as 1.2500, and each offending row adds its own warning.
                    if ((colName.contains("rate") || colName.contains("ratio")
                            || colName.contains("率") || colName.contains("pct")
                            || colName.contains("percent"))
                            && (val_ > 1.01 || val_ < -0.001)) {
                        warnings.add("列 " + entry.getKey() + " 值为 " + String.format("%.4f", val_)
                                + "，超出百分比合理范围");
                    }
                }
            }
        }

        return warnings.isEmpty() ? null
                : String.join("；", warnings) + "。建议检查聚合逻辑是否正确。";
    }

    /**
     * 停止 ODPS 实例(线程中断、异步取消或异步超时时调用),避免查询在服务端继续运行。
     * 失败仅记 warn 不抛出。
     */
    private void tryStopOdpsInstance(com.aliyun.odps.Odps odps, String instanceId) {
        // A null client or a blank instance ID does nothing.
        if (odps == null || instanceId == null || instanceId.isBlank()) return;
        try {
            com.aliyun.odps.Instance inst = odps.instances().get(instanceId);
            if (inst != null) {
                // Errors from the lookup or the stop call are only logged.
                inst.stop();
                log.info("[Agent] executeQuery: stopped ODPS instance {} after interruption", instanceId);
            }
        } catch (Exception e) {
            log.warn("[Agent] executeQuery: failed to stop ODPS instance {}: {}", instanceId, e.getMessage());
        }
    }

    // ───────────────────────── AsyncPollingResumer 接口实现 ─────────────────────────

    @Override
    public void resumeAsyncPolling(String sessionId, String connectionId, String instanceId, String sql,
                                   String planStepId, CompletableFuture<Map<String, Object>> asyncFuture) {
        // Six-argument form without tool call, step index or emitter, so no terminal events are
        // pushed.
        resumeAsyncPolling(sessionId, connectionId, instanceId, sql, planStepId, asyncFuture, null, null, null);
    }

    /**
     * 为恢复后的异步查询重新挂接取消补偿与轮询。
     * future 被取消(或结果带 cancelled=true)时停止对应的 ODPS 实例。
     */
    @Override
    public void resumeAsyncPolling(String sessionId, String connectionId, String instanceId, String sql,
                                   String planStepId, CompletableFuture<Map<String, Object>> asyncFuture,
                                   String toolCallId, Integer planStepIndex,
                                   Consumer<Map<String, Object>> eventEmitter) {
        // The stop-on-cancel hook needs both connection and instance IDs, and it gets the client
        // again at completion time.
        if (asyncFuture != null && connectionId != null && instanceId != null) {
            asyncFuture.whenComplete((result, error) -> {
                boolean cancelled = error instanceof java.util.concurrent.CancellationException
                        || (result != null && Boolean.TRUE.equals(result.get("cancelled")));
                if (!cancelled) return;
                try {
                    com.aliyun.odps.Odps odps = connectionService.getClient(connectionId);
                    tryStopOdpsInstance(odps, instanceId);
                } catch (Exception e) {
                    log.warn("[Agent] Restored async query stop unavailable: instanceId={} reason={}",
                            instanceId, e.getMessage());
                }
            });
        }
        // Resumed polling has no known logview, so the success path generates one.
        resumeAsyncPollingWithEmitter(sessionId, connectionId, instanceId, sql, planStepId, asyncFuture,
                eventEmitter, toolCallId, planStepIndex, null);
    }

    /**
     * 在后台轮询异步查询直至终态，推送 query_result_ready 终态事件并完成 future。
     * 成功时结果经 finalizeExecuteQueryResult 收口；失败/取消/超时分别给出对应结果。
     * 超过 asyncQueryTimeoutMs(默认 600s)时停止服务端查询。
     *
     * @param capturedToolCallId    提交阶段捕获的 toolCallId（用于事件回填）
     * @param capturedPlanStepIndex 提交阶段捕获的 planStepIndex（用于事件回填）
     */
    private void resumeAsyncPollingWithEmitter(String sessionId, String connectionId, String instanceId, String sql,
                                               String planStepId,
                                               java.util.concurrent.CompletableFuture<Map<String, Object>> asyncFuture,
                                               java.util.function.Consumer<Map<String, Object>> eventEmitter,
                                               String capturedToolCallId, Object capturedPlanStepIndex,
                                               String knownLogviewUrl) {
        // A future that is already done, e.g. one that was cancelled, gets no poll loop.
        if (asyncFuture == null || asyncFuture.isDone()) return;
        // Without a connection or instance ID nothing can be polled, so the future completes at
        // once with resume_unavailable.
        if (connectionId == null || instanceId == null || instanceId.isBlank()) {
            // 缺 connectionId/instanceId 无法重挂轮询，返回不可恢复结果
            log.warn("[Agent] resumeAsyncPolling: 缺少 connectionId/instanceId,无法重挂 sessionId={} instanceId={}", sessionId, instanceId);
            asyncFuture.complete(buildResumeUnavailableResult(instanceId, sql));
            return;
        }
        final long pollStartMs = System.currentTimeMillis();
        // Total background wait from the rules config, 600000 ms (600 s) by default, measured from
        // this call.
        final long timeoutMs = rulesConfig != null ? rulesConfig.getAsyncQueryTimeoutMs() : 600_000L;
        // Taken at the same moment as pollStartMs and passed to finalize as the call's start time.
        final long startedAt = System.currentTimeMillis(); // 完成态 result.duration 起点
        log.info("[Agent] resumeAsyncPolling: re-attaching poll sessionId={} instanceId={} planStepId={}", sessionId, instanceId, planStepId);

        // 连续 poll 异常计数(任一次成功即清零);未达上限时继续重排
        final int MAX_CONSEC_POLL_ERRORS = 3;
        // The counter sits in a one-element array so the lambda can change it; any successful
        // status request resets it.
        final int[] consecutiveErrors = {0};

        // Same self-reference trick as the synchronous loop: the lambda reads itself from the
        // holder when it reschedules.
        final Runnable[] pollHolder = new Runnable[1];
        pollHolder[0] = () -> {
            // Stops as soon as the future is completed or cancelled elsewhere, so a cancellation
            // ends the loop at the next run.
            if (asyncFuture.isDone()) return; // 已由外部完成或取消
            try {
                com.aliyun.odps.Odps odps = connectionService.getClient(connectionId);
                // A null client ends polling with resume_unavailable.
                if (odps == null) {
                    asyncFuture.complete(buildResumeUnavailableResult(instanceId, sql));
                    return;
                }
                // The timeout is checked before each status request; when it expires the instance
                // is stopped and the future completes with status timeout.
                if (System.currentTimeMillis() - pollStartMs > timeoutMs) {
                    // 轮询总超时：停止服务端查询,通知前端并完成 future
                    tryStopOdpsInstance(odps, instanceId);
                    long durMs = System.currentTimeMillis() - pollStartMs;
                    emitAsyncTerminalEvent(eventEmitter, "timeout", instanceId, connectionId, capturedToolCallId,
                            capturedPlanStepIndex, "异步查询超时（" + (timeoutMs / 1000) + "s 上限）", null, 0, durMs, null);
                    Map<String, Object> timedOut = new LinkedHashMap<>();
                    timedOut.put("success", false);
                    timedOut.put("status", "timeout");
                    timedOut.put("instanceId", instanceId);
                    timedOut.put("error", "异步查询超时（" + (timeoutMs / 1000) + "s 上限），已停止服务端查询。");
                    asyncFuture.complete(timedOut);
                    return;
                }
                InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);
                // Reset only after a status request succeeds, so only consecutive errors add up.
                consecutiveErrors[0] = 0; // poll 成功即清零
                if ("TERMINATED".equalsIgnoreCase(status.getStatus())) {
                    String term = status.getTerminationStatus();
                    // Success builds the same result shape as the synchronous path, plus
                    // async=true and status completed.
                    if ("Success".equalsIgnoreCase(term)) {
                        // 拉取完整结果
                        com.mivelor.server.dto.QueryResultDTO qr = queryService.getQueryResult(odps, instanceId);
                        String lvUrl = knownLogviewUrl != null ? knownLogviewUrl : queryService.generateLogviewUrl(odps, instanceId);
                        // The duration here is the server's value, while the terminal event
                        // reports wall time since polling started.
                        long durMs = status.getDurationMs() != null ? status.getDurationMs() : 0L;
                        Map<String, Object> done = new LinkedHashMap<>();
                        done.put("success", true);
                        done.put("async", true);
                        done.put("status", "completed");
                        done.put("sql", sql);
                        done.put("instanceId", instanceId);
                        List<Map<String, Object>> cols = new ArrayList<>();
                        for (com.mivelor.server.dto.QueryResultDTO.ColumnInfo col : qr.getColumns()) {
                            Map<String, Object> cm = new LinkedHashMap<>();
                            cm.put("name", col.getName());
                            cm.put("type", col.getType());
                            cols.add(cm);
                        }
                        done.put("columns", cols);
                        done.put("rows", qr.getRows());
                        done.put("rowCount", qr.getRowCount());
                        done.put("truncated", qr.isTruncated());
                        done.put("totalRowCount", qr.getTotalRowCount());
                        done.put("type", "query_result");
                        if (lvUrl != null) done.put("logviewUrl", lvUrl);
                        done.put("duration", durMs);

                        // display 载荷携带 columns/rows/rowCount/truncated/totalRowCount/logviewUrl/sql/duration,
                        // 供结果面板渲染表格
                        Map<String, Object> displayPayload = new LinkedHashMap<>();
                        // The display payload repeats columns and rows for the result panel and
                        // adds connectionId.
                        displayPayload.put("columns", cols);
                        displayPayload.put("rows", qr.getRows());
                        displayPayload.put("rowCount", qr.getRowCount());
                        displayPayload.put("truncated", qr.isTruncated());
                        displayPayload.put("totalRowCount", qr.getTotalRowCount());
                        if (lvUrl != null) displayPayload.put("logviewUrl", lvUrl);
                        if (sql != null) displayPayload.put("sql", sql);
                        if (connectionId != null) displayPayload.put("connectionId", connectionId);
                        displayPayload.put("duration", durMs);
                        Map<String, Object> displayMap = new LinkedHashMap<>();
                        displayMap.put("kind", "query_result");
                        displayMap.put("title", "查询结果");
                        displayMap.put("payload", displayPayload);

                        // 推送完成事件
                        emitAsyncTerminalEvent(eventEmitter, "completed", instanceId, connectionId, capturedToolCallId,
                                capturedPlanStepIndex, null, lvUrl, qr.getRowCount(), System.currentTimeMillis() - pollStartMs, displayMap);

                        // 与同步路径共用 finalizeExecuteQueryResult 收口
                        Map<String, Object> finalized = finalizeExecuteQueryResult(
                                connectionId, sql, sql, done, null, startedAt);
                        // Finalize runs without a context, yet still assesses the result because
                        // it is successful and not running; the event goes out before the future
                        // completes.
                        asyncFuture.complete(finalized);
                    } else if ("Cancelled".equalsIgnoreCase(term)) {
                        emitAsyncTerminalEvent(eventEmitter, "cancelled", instanceId, connectionId, capturedToolCallId,
                                capturedPlanStepIndex, "查询已取消", null, 0, System.currentTimeMillis() - pollStartMs, null);
                        // A cancellation on the server completes with cancelled=true, which also
                        // triggers any stop hook registered on this future.
                        asyncFuture.complete(buildCancelledResult(instanceId, sql));
                    } else {
                        // Failures are classified without rewrite details or a context; the event
                        // takes its message and logview from the built result.
                        Map<String, Object> failed = buildFailedResult(odps, instanceId, sql, knownLogviewUrl, status.getDurationMs(), null, null, null);
                        Object errMsg = failed.get("errorMessage");
                        Object lv = failed.get("logviewUrl");
                        emitAsyncTerminalEvent(eventEmitter, "failed", instanceId, connectionId, capturedToolCallId,
                                capturedPlanStepIndex, errMsg != null ? String.valueOf(errMsg) : "查询失败",
                                lv != null ? String.valueOf(lv) : null, 0, System.currentTimeMillis() - pollStartMs, null);
                        asyncFuture.complete(failed);
                    }
                    return;
                }
                // 进行中 → 按自适应间隔继续轮询
                queryPollingExecutor.schedule(pollHolder[0],
                        computePollingDelay(System.currentTimeMillis() - pollStartMs),
                        java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // 连续异常达到上限或已超时时以异常完成 future，否则继续轮询
                consecutiveErrors[0]++;
                // Example: errors on polls 1 and 2 followed by a success on poll 3 reset the
                // count; three errors in a row, or any error after the timeout, complete the
                // future exceptionally.
                if (consecutiveErrors[0] >= MAX_CONSEC_POLL_ERRORS
                        || System.currentTimeMillis() - pollStartMs > timeoutMs) {
                    log.error("[Agent] resumeAsyncPolling: poll failed after {} consecutive errors sessionId={} instanceId={}",
                            consecutiveErrors[0], sessionId, instanceId, e);
                    asyncFuture.completeExceptionally(e);
                    return;
                }
                log.warn("[Agent] resumeAsyncPolling: transient poll error {}/{} sessionId={} instanceId={}: {}",
                        consecutiveErrors[0], MAX_CONSEC_POLL_ERRORS, sessionId, instanceId, e.getMessage());
                // Below the limit, the same adaptive delay is used before the next attempt.
                queryPollingExecutor.schedule(pollHolder[0],
                        computePollingDelay(System.currentTimeMillis() - pollStartMs),
                        java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        };
        // The first run comes after computePollingDelay(0), which is 500 ms.
        queryPollingExecutor.schedule(pollHolder[0], computePollingDelay(0),
                java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** 连接不可用时无法重挂轮询的兜底结果（status=resume_unavailable）。 */
    private Map<String, Object> buildResumeUnavailableResult(String instanceId, String sql) {
        // Used in place of polling; success is false and the error asks the user to run the query
        // again if the result is still needed.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("status", "resume_unavailable");
        m.put("instanceId", instanceId);
        m.put("sql", sql);
        m.put("error", "会话恢复后无法重连该异步查询（连接不可用），如仍需结果请重新执行。");
        return m;
    }

}

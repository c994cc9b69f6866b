package com.mivelor.server.copilot.tool;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolDef;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.aliyun.odps.task.SQLCostTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.core.SqlToolInputNormalizer;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.agent.core.tool.SqlToolService;
import com.mivelor.server.copilot.CopilotRunHandle;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcQueryService;
import com.mivelor.server.service.milvus.MilvusQueryService;
import com.mivelor.server.service.milvus.MilvusScript;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Executes a query on the current connection (MaxCompute, JDBC or Milvus).
 *
 * <p>Dangerous, mutating and expensive SQL must be approved through the context's
 * permission asker before it runs; the logview URL is reported as progress.
 */
@Component
public class RunSqlTool implements ToolDef {

    private static final Logger log = LoggerFactory.getLogger(RunSqlTool.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SqlToolService sqlSvc;
    private final ConnectionService connectionService;
    private final JdbcQueryService jdbcQueryService;
    private final MilvusQueryService milvusQueryService;

    public RunSqlTool(SqlToolService sqlSvc, ConnectionService connectionService,
                      JdbcQueryService jdbcQueryService, MilvusQueryService milvusQueryService) {
        this.sqlSvc = sqlSvc;
        this.connectionService = connectionService;
        this.jdbcQueryService = jdbcQueryService;
        this.milvusQueryService = milvusQueryService;
    }

    @Override public String getId() { return "runSql"; }

    @Override
    public String getDescription() {
        return "Execute a query on the current connection and return results. "
             + "MaxCompute/ODPS + Hologres/StarRocks: pass SQL. "
             + "Milvus: pass a JSON operation script "
             + "(search/searchById/query/get/listCollections/describeCollection read ops "
             + "run directly; insert/upsert/delete/createCollection/dropCollection/"
             + "loadCollection/releaseCollection ask the user first). "
             + "MaxCompute queries scanning over 100 GB will be blocked — tell the user "
             + "to add filters or partitions.";
    }

    @Override
    public ObjectNode getParametersSchema() {
        var schema = MAPPER.createObjectNode();
        schema.put("type", "object");
        var props = schema.putObject("properties");
        props.putObject("sql").put("type", "string").put("description", "The SQL statement to execute");
        schema.putArray("required").add("sql");
        return schema;
    }

    @Override
    public ToolResult execute(JsonNode args, ToolContext context) {
        String sql = ToolDef.extractString(args, "sql", "sql");
        if (sql == null || sql.isBlank()) {
            return ToolResult.error("Parameter 'sql' is required");
        }

        var extra = CopilotToolExtra.from(context);
        if (extra.connectionId() == null) {
            return ToolResult.error("No connection context available");
        }

        // Milvus path
        if (connectionService.isVectorStoreConnection(extra.connectionId())) {
            // Milvus input is a JSON operation script, not SQL, so it skips SQL normalization,
            // classification and the cost gate below.
            return executeMilvus(extra, sql, context);
        }

        // JDBC path (Hologres, StarRocks)
        if (connectionService.isJdbcConnection(extra.connectionId())) {
            return executeJdbc(extra, sql, context);
        }

        // MaxCompute path
        // Approval and cost estimation use the normalized SQL when available;
        // dangerous-SQL approval happens before anything is executed.
        var normalization = SqlToolInputNormalizer.normalize(sql);
        // A null normalization or a null normalized SQL falls back to the raw input, so
        // classification never runs on null.
        String approvalSql = normalization != null && normalization.getNormalizedSql() != null
                ? normalization.getNormalizedSql()
                : sql;
        var classification = DangerousSqlClassifier.classifyDetailed(approvalSql);
        var dangerousKinds = classification.kinds();
        if (!dangerousKinds.isEmpty()) {
            if (context.permissionAsker() == null) {
                // Without a permission asker, dangerous SQL is refused outright rather than run
                // unapproved.
                return ToolResult.error("高危 SQL 需要用户确认后才能执行（" + joinDisplayKinds(classification) + "）");
            }
            // Target is stable per (conn, family, kinds)
            String approveTarget = sqlApprovalTarget(extra.connectionId(), "dangerous", dangerousKinds);
            // The prompt shows the raw SQL the user sent, while the target is built from the
            // normalized form.
            String approveDesc = "AI 请求执行高危 SQL（" + joinDisplayKinds(classification) + "），确认后才会执行：\n" + sql;
            boolean approved = context.permissionAsker().ask("runSql", approveTarget, approveDesc);
            if (!approved) {
                return ToolResult.error("用户拒绝执行高危 SQL（" + joinDisplayKinds(classification) + "）");
            }
        } else {
            // R0 reads run directly; mutations need approval and fail closed without a permission asker.
            String denial = approveMutation(extra.connectionId(), approvalSql, context);
            if (denial != null) {
                return ToolResult.error(denial);
            }
        }

        // SQL cost pre-gate via SQLCostTask
        String denial = estimateCost(extra.connectionId(), approvalSql, context);
        if (denial != null) {
            return ToolResult.error(denial);
        }

        // Python drafts run with the cp311 runtime hint; plain SQL keeps the default settings.
        Map<String, String> hints = null;
        if (extra.draft() != null && "PYTHON".equals(extra.draft().language())) {
            hints = Map.of("odps.sql.python.version", "cp311");
        }

        // Cancellation: the query stops when the worker thread is interrupted
        // or the coding run is cancelled.
        Thread worker = Thread.currentThread();
        // This is read once before execution; the lambda below checks the handle's cancelled flag
        // on every poll.
        Object codingRun = context.extra() == null ? null : context.extra().get("codingRun");
        try {
            // The raw sql is executed here, while approval and cost estimation used the normalized
            // SQL.
            Map<String, Object> raw = sqlSvc.executeQuery(
                    extra.connectionId(), sql,
                    () -> worker.isInterrupted()
                            || (codingRun instanceof CopilotRunHandle handle && handle.cancelled()),
                    null,
                    null,
                    hints);
            // Report executeQuery's own failure instead of returning an empty result.
            Boolean success = (Boolean) raw.get("success");
            if (success == null || !success) {
                // The message falls back to "Query failed" only when the key is absent; a present
                // key holding null would throw here and be caught below.
                String errMsg = raw.containsKey("errorMessage") ? raw.get("errorMessage").toString() : "Query failed";
                return ToolResult.error("QUERY_FAILED: " + errMsg);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            // Only these keys are copied, so any other entries in the raw map stay out of the tool
            // result.
            if (raw.containsKey("columns")) result.put("columns", raw.get("columns"));
            if (raw.containsKey("rows")) result.put("rows", raw.get("rows"));
            if (raw.containsKey("rowCount")) result.put("rowCount", raw.get("rowCount"));
            if (raw.containsKey("sql")) result.put("sql", raw.get("sql"));
            // Report the logview URL as progress.
            Object logviewUrl = raw.get("logviewUrl");
            if (logviewUrl != null && context.progressReporter() != null) {
                context.progressReporter().report("logview", Map.of("logviewUrl", logviewUrl));
            }
            return ToolResult.success("runSql", MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            // Exceptions, including serialization and cast failures, become a QUERY_FAILED tool
            // error instead of propagating.
            return ToolResult.error("QUERY_FAILED: " + e.getMessage());
        }
    }

    /**
     * Classify a mutating/unknown SQL op and ask for approval via the context's permission asker.
     * Returns an agent-facing denial message, or {@code null} to proceed.
     * R0 short-circuits (no prompt); other tiers require approval and fail closed
     * without a permission asker.
     */
    private static String approveMutation(String connectionId, String sql, ToolContext context) {
        // R0 statements return before the asker is checked, so read-only SQL runs even without a
        // permission gate.
        ActionRiskClassifier.RiskTier tier = ActionRiskClassifier.classifySql(sql);
        if (tier == ActionRiskClassifier.RiskTier.R0_READONLY) {
            return null;
        }
        if (context.permissionAsker() == null) {
            return "SQL_APPROVAL_REQUIRED: mutating SQL requires a permission gate";
        }
        // Each non-blank statement contributes a verb label; a null label or CALL is bucketed as
        // UNCLASSIFIED.
        List<String> kinds = ActionRiskClassifier.splitStatementsForFingerprint(sql).stream()
                .filter(stmt -> !stmt.isBlank())
                .map(ActionRiskClassifier::statementVerbLabel)
                .map(label -> label == null || "CALL".equals(label) ? "UNCLASSIFIED" : label)
                .toList();
        // The risk tier is appended so approval for one tier is not reused for a higher tier with
        // the same verbs.
        String target = sqlApprovalTarget(connectionId, "mutation", kinds) + ":risk:" + tier.name();
        // The description holds only the SQL text, so the same SQL always yields the same prompt.
        String stableDescription = "Execute mutating SQL:\n" + sql;
        boolean approved = context.permissionAsker().ask("runSql", target, stableDescription);
        return approved ? null : "SQL_NOT_APPROVED: user rejected the SQL operation";
    }

    /**
     * Build the approval target for a SQL execution: "conn:&lt;id&gt;:&lt;reason&gt;", followed by
     * a sorted, deduped, "+"-joined set of kinds when any are given.
     */
    private static String sqlApprovalTarget(String connectionId, String reason, List<String> kinds) {
        // With empty or null kinds the target is just the base, for example "conn:7:expensive".
        String base = "conn:" + connectionId + ":" + reason;
        if (kinds == null || kinds.isEmpty()) {
            return base;
        }
        // Example: kinds [UPDATE, DELETE, UPDATE] give "conn:7:mutation:DELETE+UPDATE".
        String fingerprint = kinds.stream().distinct().sorted().collect(Collectors.joining("+"));
        return base + ":" + fingerprint;
    }

    private static String joinDisplayKinds(DangerousSqlClassifier.Classification c) {
        return c.kinds().stream()
                .map(k -> "UNCLASSIFIED".equals(k) ? "含无法可靠解析的语句" : k)
                .collect(Collectors.joining(", "));
    }

    /**
     * Estimate SQL execution cost using MaxCompute's SQLCostTask.
     * Returns null if the query may proceed (cheap, approved, or the estimate failed),
     * or an error message if approval is required but unavailable or was refused.
     */
    private String estimateCost(String connectionId, String sql, ToolContext context) {
        // Skip cost estimation for SHOW, DESC and EXPLAIN statements
        String upperSql = sql.trim().toUpperCase();
        // This is a prefix test on the trimmed, upper-cased text, so "DESCRIBE" and "SHOWCASE..."
        // also skip the estimate.
        if (upperSql.startsWith("SHOW") || upperSql.startsWith("DESC") || upperSql.startsWith("EXPLAIN")) {
            return null;
        }

        try {
            Odps odps = connectionService.getClient(connectionId);
            SQLCostTask costTask = new SQLCostTask();
            costTask.setName("AnonymousSQLCostTask");
            costTask.setQuery(sql);
            Instance instance = odps.instances().create(costTask);
            // This blocks until the cost task finishes; any failure lands in the catch blocks and
            // lets the query run.
            instance.waitForSuccess();

            // Task results are keyed by the task's name, so the lookup must use the same costTask
            // instance.
            String costJson = instance.getTaskResults().get(costTask.getName());
            if (costJson == null) {
                // This gate fails open: a missing result, an unparseable result, or an exception
                // all let the query proceed.
                return null; // No result, assume safe
            }

            var estimate = SqlCostApprovalPolicy.fromCostJson(costJson);
            if (estimate == null) {
                return null; // Can't parse, assume safe
            }

            String sizeStr = humanReadableBytes(estimate.inputBytes());
            log.info("[RunSqlTool] Cost estimate: {} input, complexity {}, estimated cost {} for SQL: {}",
                    sizeStr, estimate.complexity(), estimate.estimatedCostYuan(),
                    sql.length() > 80 ? sql.substring(0, 80) + "..." : sql);

            if (!estimate.requiresApproval()) {
                return null; // Cost within limits, proceed
            }

            // Cost exceeds threshold — require user approval
            if (context.permissionAsker() == null) {
                return "昂贵 SQL 需要用户确认后才能执行（预估成本 " + estimate.estimatedCostYuan() + "）";
            }

            boolean approved = context.permissionAsker().ask(
                    "runSql",
                    sqlApprovalTarget(connectionId, "expensive", null),
                    "AI 请求执行昂贵 SQL，确认后才会执行：\n"
                    + "预估输入数据量: " + sizeStr + "\n"
                    + "SQL 复杂度: " + estimate.complexity() + "\n"
                    + "预估成本: " + estimate.estimatedCostYuan() + "\n"
                    + sql);
            if (!approved) {
                return "用户拒绝执行昂贵 SQL（预估成本 " + estimate.estimatedCostYuan() + "）";
            }
            return null; // User approved

        } catch (OdpsException e) {
            // Cost estimation failure should not block execution —
            // fall back to proceeding without cost info
            log.warn("[RunSqlTool] Cost estimation failed (proceeding anyway): {}", e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("[RunSqlTool] Cost estimation error (proceeding anyway): {}", e.getMessage());
            return null;
        }
    }

    private static String humanReadableBytes(long bytes) {
        // Each step divides by 1024; for example 1536 bytes gives "1.5 KB", and 5 * 1024^3 gives
        // "5.0 GB".
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f MB", mb);
        double gb = mb / 1024.0;
        if (gb < 1024) return String.format("%.1f GB", gb);
        double tb = gb / 1024.0;
        // Sizes of 1024 TB and above stay in TB, so the unit never goes past TB.
        return String.format("%.1f TB", tb);
    }

    /**
     * Execute a Milvus operation script and return columns, rows and row count.
     * Write operations ask the user for approval before executing.
     */
    private ToolResult executeMilvus(CopilotToolExtra extra, String script, ToolContext context) {
        boolean writeOp = false;
        String opName = null;
        // opName is set before isWriteOp, so a parse that fails midway leaves writeOp false.
        try {
            var parsed = MilvusScript.parse(script);
            opName = parsed.op.name();
            writeOp = MilvusScript.isWriteOp(parsed.op);
        } catch (IllegalArgumentException ignored) {
            // Unparseable script is treated as a non-write op
        }
        if (writeOp) {
            if (context.permissionAsker() == null) {
                return ToolResult.error("Milvus 写操作（" + opName + "）需要用户确认后才能执行");
            }
            // Target is stable per (conn, family, op)
            String approveTarget = "conn:" + extra.connectionId() + ":milvus:write:" + opName;
            String approveDesc = "AI 请求执行 Milvus 写操作（" + opName + "），确认后才会执行：\n" + script;
            boolean approved = context.permissionAsker().ask("runSql", approveTarget, approveDesc);
            if (!approved) {
                return ToolResult.error("用户拒绝执行 Milvus 写操作（" + opName + "）");
            }
        }

        try {
            // Both the Milvus and JDBC calls pass a 300 timeout, with units as defined by
            // executeSync.
            QueryResultDTO dto = milvusQueryService.executeSync(extra.connectionId(), script, extra.projectName(), 300);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("columns", dto.getColumns());
            result.put("rows", dto.getRows());
            result.put("rowCount", dto.getRowCount());
            result.put("script", script);
            return ToolResult.success("runSql", MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            return ToolResult.error("QUERY_FAILED: " + e.getMessage());
        }
    }

    /**
     * Execute SQL via JDBC (Hologres, StarRocks) synchronously.
     * Dangerous SQL and mutations require user approval; there is no cost estimation here.
     */
    private ToolResult executeJdbc(CopilotToolExtra extra, String sql, ToolContext context) {
        // Normalize SQL before approval so approval sees what actually runs.
        var normalization = SqlToolInputNormalizer.normalize(sql);
        // Unlike the MaxCompute path, execSql is both approved and executed, and it is what "sql"
        // in the result reports.
        String execSql = normalization != null && normalization.getNormalizedSql() != null
                ? normalization.getNormalizedSql()
                : sql;

        // Dangerous SQL approval gate
        var classification = DangerousSqlClassifier.classifyDetailed(execSql);
        var dangerousKinds = classification.kinds();
        if (!dangerousKinds.isEmpty()) {
            if (context.permissionAsker() == null) {
                return ToolResult.error("高危 SQL 需要用户确认后才能执行（" + joinDisplayKinds(classification) + "）");
            }
            String approveTarget = sqlApprovalTarget(extra.connectionId(), "dangerous", dangerousKinds);
            // The prompt shows the raw SQL, even though execSql is what runs.
            String approveDesc = "AI 请求执行高危 SQL（" + joinDisplayKinds(classification) + "），确认后才会执行：\n" + sql;
            boolean approved = context.permissionAsker().ask("runSql", approveTarget, approveDesc);
            if (!approved) {
                return ToolResult.error("用户拒绝执行高危 SQL（" + joinDisplayKinds(classification) + "）");
            }
        } else {
            String denial = approveMutation(extra.connectionId(), execSql, context);
            if (denial != null) {
                return ToolResult.error(denial);
            }
        }

        try {
            QueryResultDTO dto = jdbcQueryService.executeSync(extra.connectionId(), execSql, extra.projectName(), 300);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("columns", dto.getColumns());
            result.put("rows", dto.getRows());
            result.put("rowCount", dto.getRowCount());
            result.put("sql", execSql);
            return ToolResult.success("runSql", MAPPER.writeValueAsString(result));
        } catch (Exception e) {
            return ToolResult.error("QUERY_FAILED: " + e.getMessage());
        }
    }
}

/*
 * Exposes one agent tool that fans a single action argument out to JDBC SQL, Milvus scripts, OSS
 * browsing and OSS downloads, and advertises either a one-action discovery schema or the full
 * schema depending on the requested level. Calls enter through execute, which flags the context
 * and passes the arguments to a ToolSkill built in the constructor. That core routes to dispatch,
 * which validates arguments, delegates to injected services and turns any exception into a
 * success=false map. Downloads are two-phase: a first call returns an approval-pending map, and
 * only a call carrying both confirmed=true and the context's approval flag reaches the download
 * service.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.aliyun.odps.agentic.tool.schema.SchemaLevelAwareSkill;
import com.aliyun.odps.agentic.tool.schema.ToolSchemaLevel;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.ToolSkill;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcQueryService;
import com.mivelor.server.service.ObjectStorageService;
import com.mivelor.server.service.OssFolderDownloadService;
import com.mivelor.server.service.RowFileLoader;
import com.mivelor.server.service.milvus.MilvusQueryService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Aux data-source tool family — ONE {@code auxDataSource} tool covering JDBC
 * (Hologres/StarRocks) SQL, OSS object storage and Milvus.
 *
 *  - Discovery level → the schema exposes only {@code {action:list}} and a
 *    short stub description.
 *  - {@link ToolSchemaLevel#L2_FULL} → the full 14-action enum + all
 *    parameters and the full description.
 *
 * {@code execute()} marks the aux source as active in the context on every call.
 */
@Component
public class AuxDataSourceToolFamily implements Skill, SchemaLevelAwareSkill {

    private static final Logger log = LoggerFactory.getLogger(AuxDataSourceToolFamily.class);

    /**
     * Used both when registering the ToolSkill and as the function name in toToolDefinition, so
     * the name the model calls matches the name the core is registered under.
     */
    public static final String TOOL_NAME = "auxDataSource";
    /**
     * Action enum offered at discovery level; a model that sees only this schema can call nothing
     * but list.
     */
    private static final List<String> DISCOVERY_ACTIONS = List.of("list");
    /**
     * The full 14-entry enum feeds the L2 schema, the allowed values of the action parameter and
     * the unknown-action error text. Adding an action here without a matching case in dispatch
     * sends it to the default branch, which fails.
     */
    private static final List<String> FULL_ACTIONS = List.of(
            "list", "query", "importRows", "listBuckets", "listObjects", "statObject", "readObject",
            "sampleObject", "probeQuery", "registerExternalTable",
            "downloadObject", "downloadFolder", "downloadFolderStatus", "milvusQuery");

    /**
     * connectionService, jdbcQueryService, milvusQueryService and objectStorageService are
     * null-checked before use in the methods below, so an absent one produces an error reply
     * rather than a NullPointerException.
     */
    private final ConnectionService connectionService;
    private final JdbcQueryService jdbcQueryService;
    private final ObjectStorageService objectStorageService;
    private final MilvusQueryService milvusQueryService;
    private final OssFolderDownloadService ossFolderDownloadService;
    /**
     * Default local destination for downloads, derived from the data directory: a dataDir of
     * /srv/data gives /srv/data/workspace/downloads. Both resolveTargetPath and resolveTargetDir
     * fall back to it.
     */
    private final Path defaultDownloadRoot;

    /** Execution core: carries the full parameter schema, capabilities and output
     * schema; execute() delegates to it and it routes to dispatch(). */
    private final ToolSkill executionCore;

    /**
     * Spring constructor injection; dataDir comes from the maxquery.data.dir property and is only
     * used to derive the default download root.
     */
    public AuxDataSourceToolFamily(ConnectionService connectionService,
                                   JdbcQueryService jdbcQueryService,
                                   ObjectStorageService objectStorageService,
                                   MilvusQueryService milvusQueryService,
                                   OssFolderDownloadService ossFolderDownloadService,
                                   @Value("${maxquery.data.dir}") String dataDir) {
        this.connectionService = connectionService;
        this.jdbcQueryService = jdbcQueryService;
        this.objectStorageService = objectStorageService;
        this.milvusQueryService = milvusQueryService;
        this.ossFolderDownloadService = ossFolderDownloadService;
        this.defaultDownloadRoot = Paths.get(dataDir, "workspace", "downloads");
        // The core is built once with the full description and parameters and this::dispatch as
        // its handler. Its output schema requires only success, because each action fills a
        // different subset of the optional properties listed here.
        this.executionCore = new ToolSkill(TOOL_NAME, fullDescription(), fullParameters(),
                this::dispatch,
                Set.of(ToolCapability.SQL_EXECUTE_READONLY, ToolCapability.SCHEMA_READ))
                .withOutputSchema(Map.of(
                        "required", List.of("success"),
                        "properties", Map.of(
                                "success", Map.of("type", "boolean"),
                                "connections", Map.of("type", "array"),
                                "rows", Map.of("type", "array"),
                                "columns", Map.of("type", "array"),
                                "rowCount", Map.of("type", "integer"),
                                "buckets", Map.of("type", "array"),
                                "entries", Map.of("type", "array"),
                                "count", Map.of("type", "integer"),
                                "ddl", Map.of("type", "string"),
                                "sql", Map.of("type", "string"))));
    }

    /**
     * Name, description and parameters always report the full form; only toToolDefinition varies
     * by level, so callers using these getters see all 14 actions.
     */
    @Override public String getName() { return TOOL_NAME; }
    @Override public String getDescription() { return fullDescription(); }
    @Override public SkillParameter[] getParameters() { return fullParameters(); }
    /**
     * Capabilities and output schema are read back from the core, so they are declared in one
     * place, the constructor.
     */
    @Override public Set<ToolCapability> getRequiredCapabilities() { return executionCore.getRequiredCapabilities(); }
    @Override public Map<String, Object> getOutputSchema() { return executionCore.getOutputSchema(); }

    // ---------------- Schema disclosure ----------------

    public Map<String, Object> toToolDefinition(ToolSchemaLevel level) {
        // Builds a function-calling definition shaped {type:function, function:{name, description,
        // parameters}}. Any level other than L2_FULL, including null, is treated as discovery,
        // because the comparison is a plain equality check.
        boolean full = level == ToolSchemaLevel.L2_FULL;
        Map<String, Object> actionProp = new LinkedHashMap<>();
        actionProp.put("type", "string");
        actionProp.put("description", full
                ? "Action: list | query | importRows | listBuckets | listObjects | statObject | "
                  + "readObject | sampleObject | probeQuery | registerExternalTable | "
                  + "downloadObject | downloadFolder | downloadFolderStatus | milvusQuery"
                : "Discover available auxiliary data source connections");
        // A fresh ArrayList is inserted on each call, so the returned map never shares the
        // immutable constant lists and a caller may modify it.
        actionProp.put("enum", new ArrayList<>(full ? FULL_ACTIONS : DISCOVERY_ACTIONS));

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("action", actionProp);
        // At full level every parameter except action is copied from fullParameters as a plain
        // type/description pair; action was already added above with its enum. At discovery level
        // properties holds only action, so no other argument is offered.
        if (full) {
            for (SkillParameter p : fullParameters()) {
                if ("action".equals(p.getName())) continue;
                prop(properties, p.getName(), p.getType(), p.getDescription());
            }
        }
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("type", "object");
        parameters.put("properties", properties);
        // Only action is required in either form; per-action requirements such as sql, bucket or
        // taskId are checked at dispatch time instead.
        parameters.put("required", List.of("action"));
        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", TOOL_NAME);
        function.put("description", full ? fullDescription() : stubDescription());
        function.put("parameters", parameters);
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("type", "function");
        tool.put("function", function);
        return tool;
    }

    /**
     * Short text used at discovery level; it directs the model to list as the one call available.
     */
    private String stubDescription() {
        return "Discover auxiliary data sources beyond the primary MaxCompute connection — "
                + "Hologres, StarRocks (JDBC SQL), OSS object storage and Milvus vector database. "
                + "Call {action:'list'} to enumerate available connections with their ids, engines "
                + "and scopes; the full action palette (query SQL, browse OSS buckets/objects, "
                + "sample data, bridge OSS into MaxCompute, Milvus vector operations) unlocks after that call.";
    }

    /**
     * Full text for L2, also returned by getDescription and given to the core. Several rules in
     * it, such as dialect advice and Milvus script shapes, are not checked by this class; sql and
     * script are passed through unchanged.
     */
    private String fullDescription() {
        return "Access auxiliary data sources beyond the primary MaxCompute connection — the unified tool for "
                + "Hologres/StarRocks JDBC SQL, OSS object storage and Milvus vector database. Only invoke when the user explicitly asks about an auxiliary source, OSS or vector search.\n"
                + "list{} — enumerate all aux connections {id, name, engine, source(jdbc|oss|milvus), scope}. "
                + "JDBC engines: PostgreSQL (Hologres) / MySQL (StarRocks).\n"
                + "query{connectionId, sql} — execute SQL on a JDBC aux connection. Use standard PG/MySQL dialect; "
                + "do NOT use ODPS dialect (no MAPJOIN hints, use NOW() not GETDATE()); discover schema via information_schema.\n"
                + "importRows{connectionId, table, rowsFromFile} — bulk-load a JDBC table from a local .jsonl/.json file "
                + "(keys = column names; server batches 500/INSERT internally). NEVER type row data into SQL yourself — stage to a file and pass its path.\n"
                + "milvusQuery{connectionId, script} — run one Milvus operation on a Milvus connection. script is a single JSON object: "
                + "search: {operation:'search', collection, vectorField?, vectors:[[...]], topK, filter?, outputFields?} (vectorField optional when the collection has exactly one vector field); "
                + "searchById: {operation:'searchById', collection, id, topK, filter?, outputFields?} (anchor row's vector — no raw vectors needed); "
                + "query: {operation:'query', collection, filter, outputFields?, limit?, offset?}; "
                + "get: {operation:'get', collection, ids:[...], outputFields?}; "
                + "fullTextSearch: {operation:'fullTextSearch', collection, text, topK?, filter?} (BM25 keyword full-text over analyzer-enabled text fields — server-side, no embedding model needed); "
                + "metadata: {operation:'listCollections'} / {operation:'describeCollection', collection}. "
                + "createCollection full schema: {operation:'createCollection', collection, fields:[{name, type:Int64|VarChar|Double|Float|Int32|Bool|JSON|FloatVector, "
                + "primaryKey?:true (exactly one), dimension?:int (required for FloatVector), maxLength?:int (VarChar)}], metricType?:COSINE|L2|IP} (key aliases accepted: is_primary/primary_key, dim, max_length). "
                + "insert/upsert: rows (inline array) or rowsFromFile (.jsonl/.json path — REQUIRED for bulk; never type bulk vectors inline, server batches internally). "
                + "Write ops (insert/upsert/delete/createCollection/dropCollection/...) require user approval. On write-op timeout do NOT blindly retry (insert/upsert retry = duplicate rows). "
                + "Milvus filter syntax: field == 'value', AND/OR/NOT, IN, LIKE — NOT SQL. Discover collections/fields first via listCollections/describeCollection.\n"
                + "OSS family (connectionId identifies an OSS source): listBuckets{connectionId} — buckets {name, region, objectCount, sizeBytes}. "
                + "listObjects{connectionId, bucket, prefix?, marker?, maxKeys?} — keys under a prefix (prefix + delimiter '/' = directory semantics; paginate by nextMarker; maxKeys<=1000). "
                + "statObject{connectionId, bucket, key} — object metadata (uri, sizeBytes, contentType, uiPreview, textReadable). "
                + "readObject{connectionId, bucket, key, maxBytes?} — small TEXT object content (<=1MB, textReadable=true only; binary objects — images/video/pdf/archives — will refuse: do NOT probe them with readObject, reference their uri instead, the UI previews it). "
                + "Object global address: oss://<connectionId>/<bucket>/<key> (results carry a uri field; reference objects by this URI in answers — it is clickable to preview in the UI). "
                + "sampleObject{connectionId, bucket, key, rows?} — format-aware sampling: CSV → inferred columns+types (feeds registerExternalTable), JSON → shape, Parquet → use probeQuery. "
                + "probeQuery{connectionId, bucket, key, columns?} — generates Schemaless SQL SELECT * FROM TABLE(READ_FILE('oss://bucket/key')) — execute it via executeQuery. "
                + "registerExternalTable{connectionId, bucket, key, format, targetTable, ramRoleArn?} — generates CREATE EXTERNAL TABLE DDL (csv|text|parquet) over oss://bucket/prefix, execute via executeQuery — after that OSS data is fully SQL-queryable. Requires odps.properties.rolearn (RAM role) authorization.\n"
                + "OSS download family (writes to the LOCAL filesystem — [SUSPENDS FOR USER APPROVAL]: call WITHOUT confirmed and present the plan; the system re-executes automatically after user approval; never assert confirmed yourself): downloadObject{connectionId, bucket, key, targetPath?} — download one object to a local file (default <workspace>/downloads/<filename>). "
                + "downloadFolder{connectionId, bucket, prefix, targetDir?} — download an entire prefix tree as a background task (default <workspace>/downloads/); returns {taskId, totalCount, totalBytes} — the download runs asynchronously, you MUST poll progress with downloadFolderStatus{taskId} until status leaves RUNNING; already-downloaded objects (same size) are skipped so re-running the same prefix resumes. "
                + "downloadFolderStatus{taskId} — task progress {status, doneCount/totalCount, bytesDone/totalBytes, skippedCount, failedTop20, failedCount}.";
    }

    /**
     * Builds a new array on each call. Only action is marked required and restricted to
     * FULL_ACTIONS; the rest are optional so one schema can serve every action.
     */
    private SkillParameter[] fullParameters() {
        List<SkillParameter> params = new ArrayList<>();
        params.add(SkillParameter.enumeration("action",
                "Action: list | query | importRows | listBuckets | listObjects | statObject | "
                        + "readObject | sampleObject | probeQuery | registerExternalTable | "
                        + "downloadObject | downloadFolder | downloadFolderStatus | milvusQuery",
                true, FULL_ACTIONS));
        params.add(SkillParameter.string("connectionId",
                "Aux connection id (JDBC or OSS; required for all actions except list — obtain from action=list)",
                false));
        params.add(SkillParameter.string("sql",
                "SQL in PostgreSQL or MySQL dialect matching the JDBC target's engine "
                        + "(required when action=query)", false));
        params.add(SkillParameter.string("script",
                "Milvus JSON operation script (required when action=milvusQuery)", false));
        params.add(SkillParameter.string("bucket",
                "OSS bucket name (required for object-level actions)", false));
        params.add(SkillParameter.string("key",
                "OSS object key / path (required for statObject/readObject/sampleObject/probeQuery; "
                        + "registerExternalTable uses it as prefix or file path)", false));
        params.add(SkillParameter.string("prefix",
                "Key prefix filter for listObjects (optional)", false));
        params.add(SkillParameter.string("marker",
                "Pagination marker for listObjects (optional)", false));
        // Integer parameters go through positiveIntOrNull at dispatch, which rejects zero,
        // negatives, fractions and values beyond the int range. The defaults and caps quoted in
        // these descriptions are not applied by this class; it forwards null when the argument is
        // absent.
        params.add(new SkillParameter("maxKeys", "integer",
                "Max entries for listObjects (default 200, max 1000)", false));
        params.add(new SkillParameter("maxBytes", "integer",
                "Max bytes for readObject (default 256KB, max 1MB)", false));
        params.add(new SkillParameter("rows", "integer",
                "Max rows for sampleObject (default 20, max 50)", false));
        params.add(SkillParameter.string("format",
                "External table format: csv | text | parquet", false));
        params.add(SkillParameter.string("targetTable",
                "Target MaxCompute table name for registerExternalTable", false));
        params.add(SkillParameter.string("ramRoleArn",
                "RAM role ARN for TBLPROPERTIES odps.properties.rolearn (optional)", false));
        params.add(SkillParameter.string("columns",
                "Explicit column spec for probeQuery CSV (optional; default *)", false));
        params.add(SkillParameter.string("targetPath",
                "Absolute local file path for downloadObject (optional)", false));
        params.add(SkillParameter.string("targetDir",
                "Absolute local directory for downloadFolder (optional; default <workspace>/downloads/)", false));
        params.add(SkillParameter.string("taskId",
                "Task id for downloadFolderStatus", false));
        params.add(SkillParameter.string("table",
                "Target table name for importRows (schema.table allowed)", false));
        params.add(SkillParameter.string("rowsFromFile",
                "Local .jsonl/.json file path for importRows / milvusQuery insert|upsert bulk load (keys = column/field names; server batches internally — never inline bulk rows)", false));
        return params.toArray(new SkillParameter[0]);
    }

    /**
     * Writes a {type, description} entry under name. Putting an existing name again replaces its
     * value but keeps its original position, since LinkedHashMap order is set by first insertion.
     */
    private static void prop(Map<String, Object> properties, String name, String type, String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        p.put("description", description);
        properties.put(name, p);
    }

    // ---------------- Execution ----------------

    @Override
    public SkillResult execute(Map<String, Object> params, AgentContext context) {
        // Runs before delegation and regardless of the action or its outcome, so even a failed
        // call counts as activating the aux source. A null context is tolerated and simply skips
        // the flagging.
        if (context != null) {
            context.setAuxSourceActive(true);
            // Mark tool schemas dirty so the unlocked palette is pushed.
            context.put("__toolSchemasDirty", Boolean.TRUE);
        }
        return executionCore.execute(params, context);
    }

    /**
     * Returns a fresh map per call. action, connectionId, bucket and key are read once here
     * through str, so non-string values such as numbers arrive as their String.valueOf text.
     */
    private Map<String, Object> dispatch(Map<String, Object> args, AgentContext ctx) {
        Map<String, Object> result = new LinkedHashMap<>();
        String action = str(args == null ? null : args.get("action"));
        // A missing or blank action fails before any other argument is read; a null args map also
        // ends here, because str then receives null.
        if (action == null || action.isBlank()) {
            result.put("success", false);
            result.put("error", "Missing required parameter: action (list | query | importRows | listBuckets | "
                    + "listObjects | statObject | readObject | sampleObject | probeQuery | "
                    + "registerExternalTable | milvusQuery)");
            return result;
        }
        String connectionId = str(args.get("connectionId"));
        String bucket = str(args.get("bucket"));
        String key = str(args.get("key"));
        try {
            // Each case returns directly. OSS cases pass connectionId, bucket and key to the
            // storage service without checking them, while query, milvusQuery, importRows and the
            // download handlers validate their own required arguments first.
            switch (action) {
                case "list":
                    return mergedList();
                case "query":
                    return jdbcQuery(args, connectionId, result);
                case "milvusQuery":
                    return milvusQuery(args, connectionId, result);
                case "listBuckets":
                    return requireOss(action).listBuckets(connectionId);
                case "listObjects": {
                    // maxKeys is parsed before requireOss, so a bad value such as 0 or abc fails
                    // with the parameter error even when OSS is unavailable; 250.0 is accepted as
                    // 250.
                    Integer maxKeys = positiveIntOrNull(args.get("maxKeys"), "maxKeys");
                    return requireOss(action).listObjects(connectionId, bucket,
                            str(args.get("prefix")), str(args.get("marker")), maxKeys);
                }
                case "statObject":
                    return requireOss(action).statObject(connectionId, bucket, key);
                case "readObject": {
                    Integer maxBytes = positiveIntOrNull(args.get("maxBytes"), "maxBytes");
                    return requireOss(action).readObject(connectionId, bucket, key, maxBytes);
                }
                case "sampleObject": {
                    Integer rows = positiveIntOrNull(args.get("rows"), "rows");
                    return requireOss(action).sampleObject(connectionId, bucket, key, rows);
                }
                case "probeQuery":
                    return requireOss(action).probeQuery(connectionId, bucket, key,
                            str(args.get("columns")));
                case "registerExternalTable": {
                    // targetTable is the only argument checked for this action, and
                    // whitespace-only values fail too; format and ramRoleArn are forwarded even
                    // when null.
                    String targetTable = str(args.get("targetTable"));
                    if (targetTable == null || targetTable.isBlank()) {
                        result.put("success", false);
                        result.put("error", "Missing required parameter: targetTable "
                                + "for registerExternalTable");
                        return result;
                    }
                    return requireOss(action).registerExternalTable(connectionId, bucket, key,
                            str(args.get("format")), targetTable, str(args.get("ramRoleArn")));
                }
                case "importRows":
                    return importRows(args, connectionId, result);
                case "downloadObject":
                    return dispatchDownloadObject(args, connectionId, ctx);
                case "downloadFolder":
                    return dispatchDownloadFolder(args, connectionId, ctx);
                case "downloadFolderStatus":
                    return dispatchDownloadFolderStatus(args, result);
                default:
                    // Accepted names are listed in List.toString form, e.g. "[list, query,
                    // importRows, ...]".
                    result.put("success", false);
                    result.put("error", "Unknown action: " + action
                            + " (expected: " + FULL_ACTIONS + ")");
                    return result;
            }
        } catch (Exception e) {
            // Any exception from a handler or service, including requireOss's
            // IllegalStateException and positiveIntOrNull's IllegalArgumentException, becomes
            // success=false. When the message is null, the simple class name such as
            // NullPointerException is reported instead.
            result.put("success", false);
            result.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            return result;
        }
    }

    // ── OSS download family (suspends for user approval) ──

    private static boolean isConfirmedArg(Map<String, Object> args) {
        // Accepts Boolean true or any value whose text is "true" in any case, so "TRUE" and "True"
        // pass. A null map or missing key stringifies to "null" and yields false.
        Object v = args != null ? args.get("confirmed") : null;
        return Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    /**
     * Context key read by hasApprovalReceipt; the stored value must be exactly Boolean.TRUE, not
     * the string "true".
     */
    private static final String CTX_KEY_DOWNLOAD_APPROVED = "fileMutationApproved";

    /** 下载批准收据：上下文中须带有本轮的文件变更批准标记。 */
    private boolean hasApprovalReceipt(AgentContext ctx) {
        // A null context always counts as unapproved, so a download attempted without a context
        // can only ever produce the pending reply.
        return ctx != null && Boolean.TRUE.equals(ctx.get(CTX_KEY_DOWNLOAD_APPROVED));
    }

    private java.util.Map<String, Object> awaitingDownload(String action, java.util.Map<String, Object> args,
                                                           String targetDisplay, String scaleNote) {
        // success is true here even though nothing was written; the awaitingFileMutation flag and
        // the bracketed message prefix are what distinguish this reply from a completed download.
        java.util.Map<String, Object> r = new java.util.LinkedHashMap<>();
        r.put("success", true);
        r.put("message", "[AWAITING_FILE_MUTATION] " + action);
        r.put("awaitingFileMutation", true);
        r.put("action", action);
        r.put("targetDir", targetDisplay);
        Object bucket = args.get("bucket");
        Object key = args.get("key");
        Object prefix = args.get("prefix");
        if (bucket != null) r.put("bucket", bucket);
        // If both key and prefix are supplied, the prefix entry written second replaces files; the
        // prefix form carries a whole-tree suffix.
        if (key != null) r.put("files", java.util.List.of(String.valueOf(key)));
        if (prefix != null) r.put("files", java.util.List.of(prefix + "（整树）"));
        // downloadObject passes no scale note, so only the folder reply gets the parenthesised
        // object count and size.
        r.put("approvalMessage", "OSS 下载将写入本地磁盘——请确认目标位置"
                + (scaleNote.isEmpty() ? "" : "与规模（" + scaleNote + "）"));
        r.put("securityNote", "Agent 不可自批。用户批准后系统以 confirmed=true 自动重执；拒绝则明确失败。");
        return r;
    }

    private String resolveTargetPath(java.util.Map<String, Object> args) {
        // A non-blank targetPath is used as given; otherwise the key's last segment goes under the
        // default root, e.g. raw/events/app.csv becomes <root>/app.csv. A key without a slash is
        // used whole, since lastIndexOf returns -1 and substring starts at 0. The download.bin
        // fallback only covers a null key.
        String explicit = str(args.get("targetPath"));
        if (explicit != null && !explicit.isBlank()) return explicit;
        String key = str(args.get("key"));
        String fileName = (key == null) ? "download.bin" : key.substring(key.lastIndexOf('/') + 1);
        return defaultDownloadRoot.resolve(fileName).toString();
    }

    /**
     * Same rule for folders: a non-blank targetDir is used as given, otherwise the shared default
     * root.
     */
    private String resolveTargetDir(java.util.Map<String, Object> args) {
        String explicit = str(args.get("targetDir"));
        if (explicit != null && !explicit.isBlank()) return explicit;
        return defaultDownloadRoot.toString();
    }

    private java.util.Map<String, Object> dispatchDownloadObject(java.util.Map<String, Object> args,
                                                                 String connectionId, com.mivelor.server.agent.core.AgentContext ctx) {
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        String bucket = str(args.get("bucket"));
        String key = str(args.get("key"));
        // Only null is rejected; empty strings for bucket or key pass through to the service.
        if (bucket == null || key == null) {
            result.put("success", false);
            result.put("error", "Missing required parameter: bucket and key for downloadObject");
            return result;
        }
        // Resolved before the approval check so the pending reply shows the exact destination that
        // the approved re-run will use, as long as its arguments are unchanged.
        String targetPath = resolveTargetPath(args);
        // Both the confirmed argument and the context flag are required; confirmed=true sent alone
        // still returns the pending reply.
        if (!isConfirmedArg(args) || !hasApprovalReceipt(ctx)) {
            return awaitingDownload("downloadObject", args, targetPath, "");
        }
        // Only path and bytes are copied from the service's result; any other keys it returns are
        // not passed on.
        java.util.Map<String, Object> out = ossFolderDownloadService.downloadSingleObject(
                connectionId, bucket, key, targetPath);
        result.put("success", true);
        result.put("path", out.get("path"));
        result.put("bytes", out.get("bytes"));
        return result;
    }

    private java.util.Map<String, Object> dispatchDownloadFolder(java.util.Map<String, Object> args,
                                                                 String connectionId, com.mivelor.server.agent.core.AgentContext ctx) {
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        String bucket = str(args.get("bucket"));
        String prefix = str(args.get("prefix"));
        if (bucket == null || prefix == null) {
            result.put("success", false);
            result.put("error", "Missing required parameter: bucket and prefix for downloadFolder");
            return result;
        }
        String targetDir = resolveTargetDir(args);
        // Unapproved calls still contact storage through preview so the approval text can state
        // the tree's size; a preview failure propagates to dispatch's catch and becomes an error
        // reply instead of a pending one.
        if (!isConfirmedArg(args) || !hasApprovalReceipt(ctx)) {
            OssFolderDownloadService.CreateResult preview = ossFolderDownloadService.preview(
                    connectionId, bucket, prefix, targetDir);
            // Bytes are shown in whole mebibytes by integer division, rounding down: 5,000,000
            // bytes gives 4 MB, and anything under 1,048,576 bytes shows 0 MB.
            String scale = preview.task().totalCount + " objects, "
                    + (preview.task().totalBytes / (1024 * 1024)) + " MB";
            return awaitingDownload("downloadFolder", args, targetDir, scale);
        }
        // The approved path registers a task and replies with its id and planned totals only; per
        // the tool description the transfer itself runs in the background, so progress must be
        // read through downloadFolderStatus.
        OssFolderDownloadService.CreateResult created = ossFolderDownloadService.create(
                connectionId, bucket, prefix, targetDir, true);
        result.put("success", true);
        result.put("taskId", created.task().id);
        result.put("totalCount", created.task().totalCount);
        result.put("totalBytes", created.task().totalBytes);
        result.put("note", "下载已在后台启动——必须用 downloadFolderStatus{taskId} 轮询直至 status 离开 RUNNING");
        return result;
    }

    private java.util.Map<String, Object> dispatchDownloadFolderStatus(java.util.Map<String, Object> args,
                                                                       java.util.Map<String, Object> result) {
        // Reuses dispatch's result map and needs no connectionId, since tasks are looked up by id
        // alone.
        String taskId = str(args.get("taskId"));
        if (taskId == null) {
            result.put("success", false);
            result.put("error", "Missing required parameter: taskId for downloadFolderStatus");
            return result;
        }
        // A task id the service does not return a state for yields success=false with the id
        // echoed.
        OssFolderDownloadService.TaskState t = ossFolderDownloadService.get(taskId);
        if (t == null) {
            result.put("success", false);
            result.put("error", "task not found: " + taskId);
            return result;
        }
        // Counters are read one after another at call time. failedCount is the full size, while
        // failedTop20 keeps the first 20 entries in the collection's iteration order. A task error
        // is reported alongside success=true.
        result.put("success", true);
        result.put("status", t.status);
        result.put("doneCount", t.doneCount.get());
        result.put("totalCount", t.totalCount);
        result.put("bytesDone", t.bytesDone.get());
        result.put("totalBytes", t.totalBytes);
        result.put("skippedCount", t.skippedCount.get());
        result.put("currentKey", t.currentKey);
        result.put("failedCount", t.failed.size());
        result.put("failedTop20", t.failed.stream().limit(20L).toList());
        if (t.error != null) result.put("error", t.error);
        return result;
    }

    /**
     * Turns an absent storage service into an exception naming the action; dispatch's catch
     * converts it into an error reply.
     */
    private ObjectStorageService requireOss(String action) {
        if (objectStorageService == null) {
            throw new IllegalStateException(
                    "OSS subsystem unavailable — action '" + action + "' cannot run (no ObjectStorageService)");
        }
        return objectStorageService;
    }

    // ---------------- list (JDBC registry ∪ OSS registry) ----------------

    private Map<String, Object> mergedList() {
        // Merges two registries for action=list. Each side is skipped when its service is null, so
        // the list may be empty while success is still true.
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> conns = new ArrayList<>();
        if (connectionService != null) {
            for (ConnectionResponse c : connectionService.listConnections()) {
                String type = c.getDataSourceType();
                // ODPS connections are the primary source and OSS entries are taken from the
                // storage registry below instead, so both are skipped here, as are entries with no
                // type.
                if (type == null || "ODPS".equals(type) || "OSS".equals(type)) continue; // non-aux
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", c.getId());
                m.put("name", c.getName());
                // Every remaining type except MILVUS is labelled jdbc: HOLOGRES becomes source
                // jdbc with engine PostgreSQL, and an unrecognised type also lands under jdbc with
                // its raw name as engine.
                m.put("source", "MILVUS".equals(type) ? "milvus" : "jdbc");
                m.put("dataSourceType", type);
                m.put("engine", engineOf(type));
                m.put("database", c.getDatabaseName());
                m.put("connected", c.isConnected());
                conns.add(m);
            }
        }
        if (objectStorageService != null) {
            Map<String, Object> oss = objectStorageService.listConnections();
            Object ossConns = oss.get("connections");
            // Only a List under connections is read, and only its Map elements. Each entry is
            // copied before source, dataSourceType and engine are overwritten, so these puts do
            // not touch the storage service's maps.
            if (ossConns instanceof List<?> list) {
                for (Object o : list) {
                    if (!(o instanceof Map<?, ?> c)) continue;
                    Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) c);
                    m.put("source", "oss");
                    m.put("dataSourceType", "OSS");
                    m.put("engine", "OSS");
                    // database falls back to the entry's bucket when absent or null, so OSS rows
                    // fill the same field that JDBC rows use for their database name.
                    m.putIfAbsent("database", m.get("bucket"));
                    conns.add(m);
                }
            }
        }
        result.put("success", true);
        result.put("connections", conns);
        result.put("count", conns.size());
        result.put("hint", "source=jdbc connections support action=query (SQL); source=oss "
                + "connections support listBuckets/listObjects/readObject/sampleObject/probeQuery/"
                + "registerExternalTable; source=milvus connections support action=milvusQuery "
                + "(JSON operation script).");
        return result;
    }

    // ---------------- milvusQuery ----------------

    private Map<String, Object> milvusQuery(Map<String, Object> args, String connectionId,
                                            Map<String, Object> result) {
        // Checks run in order: service wiring, connectionId, script, then connection kind. Each
        // failure returns before the service is called, so a script aimed at a JDBC id is rejected
        // without running.
        if (milvusQueryService == null || connectionService == null) {
            result.put("success", false);
            result.put("error", "Milvus query unavailable (MilvusQueryService/ConnectionService not wired)");
            return result;
        }
        String script = str(args.get("script"));
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "Missing required parameter: connectionId (call action=list first to discover ids)");
            return result;
        }
        if (script == null || script.isBlank()) {
            result.put("success", false);
            result.put("error", "Missing required parameter: script (JSON operation, e.g. "
                    + "{\"operation\":\"query\",\"collection\":\"my_collection\",\"filter\":\"\",\"limit\":100})");
            return result;
        }
        if (!connectionService.isVectorStoreConnection(connectionId)) {
            result.put("success", false);
            result.put("error", "connectionId " + connectionId + " is not a Milvus (vector store) source. "
                    + "Use query for JDBC sources, executeQuery for MaxCompute.");
            return result;
        }
        // Connection details serve only to add name and engine to the reply; if the id is absent
        // from the list those fields are omitted, but the script still runs.
        ConnectionResponse conn = connectionService.listConnections().stream()
                .filter(c -> connectionId.equals(c.getId())).findFirst().orElse(null);
        // Runs synchronously with 300 as the limit argument, half the value importRows uses per
        // batch; exceptions here reach dispatch's catch.
        QueryResultDTO r = milvusQueryService.executeSync(connectionId, script, null, 300);
        List<Map<String, Object>> columnMaps = new ArrayList<>();
        // Columns become plain maps and odpsType is included only when supplied. Null columns and
        // null rows both become empty lists, so callers can iterate either without a null check.
        if (r.getColumns() != null) {
            for (QueryResultDTO.ColumnInfo col : r.getColumns()) {
                Map<String, Object> colMap = new LinkedHashMap<>();
                colMap.put("name", col.getName());
                colMap.put("type", col.getType());
                if (col.getOdpsType() != null) colMap.put("odpsType", col.getOdpsType());
                columnMaps.add(colMap);
            }
        }
        result.put("success", true);
        result.put("columns", columnMaps);
        result.put("rows", r.getRows() != null ? r.getRows() : List.of());
        result.put("rowCount", r.getRowCount());
        // The script is echoed so the reply shows exactly what ran on which connection.
        result.put("script", script);
        result.put("connectionId", connectionId);
        if (conn != null) {
            result.put("connectionName", conn.getName());
            result.put("engine", engineOf(conn.getDataSourceType()));
        }
        return result;
    }

    // ---------------- query (JDBC) ----------------

    private Map<String, Object> jdbcQuery(Map<String, Object> args, String connectionId,
                                          Map<String, Object> result) {
        // Same check order and reply shape as milvusQuery, but the connection must pass
        // isJdbcConnection and the SQL is echoed under sql.
        if (jdbcQueryService == null || connectionService == null) {
            result.put("success", false);
            result.put("error", "JDBC aux query unavailable (JdbcQueryService/ConnectionService not wired)");
            return result;
        }
        String sql = str(args.get("sql"));
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "Missing required parameter: connectionId (call action=list first to discover ids)");
            return result;
        }
        if (sql == null || sql.isBlank()) {
            result.put("success", false);
            result.put("error", "Missing required parameter: sql");
            return result;
        }
        if (!connectionService.isJdbcConnection(connectionId)) {
            result.put("success", false);
            result.put("error", "connectionId " + connectionId + " is not a JDBC (Hologres/StarRocks) source. "
                    + "Use executeQuery for MaxCompute, or the OSS actions for object storage.");
            return result;
        }
        ConnectionResponse conn = connectionService.listConnections().stream()
                .filter(c -> connectionId.equals(c.getId())).findFirst().orElse(null);
        // The SQL is passed unchanged; matching it to the engine's dialect is left to the caller.
        QueryResultDTO r = jdbcQueryService.executeSync(connectionId, sql, null, 300);
        List<Map<String, Object>> columnMaps = new ArrayList<>();
        if (r.getColumns() != null) {
            for (QueryResultDTO.ColumnInfo col : r.getColumns()) {
                Map<String, Object> colMap = new LinkedHashMap<>();
                colMap.put("name", col.getName());
                colMap.put("type", col.getType());
                if (col.getOdpsType() != null) colMap.put("odpsType", col.getOdpsType());
                columnMaps.add(colMap);
            }
        }
        result.put("success", true);
        result.put("columns", columnMaps);
        result.put("rows", r.getRows() != null ? r.getRows() : List.of());
        result.put("rowCount", r.getRowCount());
        result.put("sql", sql);
        result.put("connectionId", connectionId);
        if (conn != null) {
            result.put("connectionName", conn.getName());
            result.put("engine", engineOf(conn.getDataSourceType()));
        }
        return result;
    }

    /** JDBC 供数入库：jsonl行文件→分批(500)多行 INSERT，经 jdbcQueryService.executeSync 写入。 */
    @SuppressWarnings("unchecked")
    private Map<String, Object> importRows(Map<String, Object> args, String connectionId, Map<String, Object> result) {
        // Unlike the query paths, argument checks (connectionId, table name, rowsFromFile) run
        // before the service wiring check; the connection must then be JDBC.
        String table = str(args.get("table"));
        String rowsFromFile = str(args.get("rowsFromFile"));
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false); result.put("error", "Missing required parameter: connectionId (call action=list first to discover ids)"); return result;
        }
        if (table == null || table.isBlank()) { result.put("success", false); result.put("error", "Missing required parameter: table"); return result; }
        // The table name is placed into the SQL without quoting, so only letters, digits,
        // underscore, dot and double quote are accepted: schema.table and "Sales"."Daily" pass,
        // while spaces, hyphens or semicolons are refused.
        if (!table.matches("[A-Za-z0-9_.\"]+")) { result.put("success", false); result.put("error", "table 含非法字符(只收字母数字/下划线/点/双引号): " + table); return result; }
        if (rowsFromFile == null || rowsFromFile.isBlank()) {
            result.put("success", false); result.put("error", "Missing required parameter: rowsFromFile (.jsonl/.json 文件路径)"); return result;
        }
        if (jdbcQueryService == null || connectionService == null) {
            result.put("success", false); result.put("error", "importRows unavailable (JdbcQueryService/ConnectionService not wired)"); return result;
        }
        if (!connectionService.isJdbcConnection(connectionId)) {
            result.put("success", false);
            result.put("error", "connectionId " + connectionId + " is not a JDBC (Hologres/StarRocks) source. importRows 只服务 JDBC 辅助源;");
            return result;
        }
        // The whole file is loaded into memory before any INSERT is sent.
        List<Map<String, Object>> rows = RowFileLoader.loadRows(rowsFromFile);
        // Columns are the union of keys across all rows in first-seen order, and a row lacking a
        // key gets NULL there. Rows {a:1,b:"x"} and {b:"y",c:true} give columns a,b,c and values
        // (1,'x',NULL),(NULL,'y',true).
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (String k : row.keySet()) {
                if (!columns.contains(k)) columns.add(k);
            }
        }
        // An empty file, or rows that carry no keys, end here because no columns were found; this
        // also means the batch loop never runs on zero rows.
        if (columns.isEmpty()) { result.put("success", false); result.put("error", "rowsFromFile 行内无任何字段"); return result; }
        for (String col : columns) {
            // Column names may not contain a dot, unlike the table name.
            if (!col.matches("[A-Za-z0-9_\"]+")) { result.put("success", false); result.put("error", "列名含非法字符: " + col); return result; }
        }
        // Each column is wrapped in double quotes with embedded quotes doubled, so my"col becomes
        // "my""col"; the names are joined with comma and space.
        String colList = columns.stream().map(c -> "\"" + c.replace("\"", "\"\"") + "\"")
                .reduce((a, b) -> a + ", " + b).orElse("");
        // Rows go out in batches of 500, one multi-row INSERT each: 1,201 rows give batches
        // starting at 0, 500 and 1000 with sizes 500, 500 and 201, so batches=3 and inserted=1201.
        int batchSize = 500;
        long inserted = 0;
        int batches = 0;
        for (int from = 0; from < rows.size(); from += batchSize) {
            List<Map<String, Object>> batch = rows.subList(from, Math.min(rows.size(), from + batchSize));
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table)
                    .append(" (").append(colList).append(") VALUES ");
            for (int i = 0; i < batch.size(); i++) {
                if (i > 0) sql.append(',');
                sql.append('(');
                for (int c = 0; c < columns.size(); c++) {
                    if (c > 0) sql.append(',');
                    // Literals are built while a batch is assembled, so an array or object value
                    // throws partway through; batches already sent stay sent, and dispatch reports
                    // success=false without the inserted count.
                    sql.append(toSqlLiteral(batch.get(i).get(columns.get(c))));
                }
                sql.append(')');
            }
            // Each batch is executed synchronously with limit 600 before the next is built;
            // inserted counts rows submitted, not a row count reported back by the database.
            jdbcQueryService.executeSync(connectionId, sql.toString(), null, 600);
            inserted += batch.size();
            batches++;
        }
        result.put("success", true);
        result.put("table", table);
        result.put("inserted", inserted);
        result.put("batches", batches);
        result.put("connectionId", connectionId);
        return result;
    }

    /**
     * Numbers and booleans are written bare, e.g. 3.5 and true. Any other non-collection value is
     * single-quoted with inner quotes doubled, so O'Brien becomes 'O''Brien'. Lists and maps are
     * refused, and the message asks for JSON columns to be stored as JSON strings in the file.
     */
    private static String toSqlLiteral(Object v) {
        if (v == null) return "NULL";
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof java.util.List || v instanceof java.util.Map) {
            throw new IllegalArgumentException("importRows 暂不支持数组/对象值(JSON 列请先在文件里写成 JSON 字符串)");
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /**
     * Converts any non-null argument with String.valueOf and keeps null as null, so callers can
     * tell an absent argument from a blank one.
     */
    private static String str(Object raw) {
        return raw != null ? String.valueOf(raw) : null;
    }

    /**
     * Returns null for a missing or blank value so the service can use its own default; otherwise
     * the value must be an exact positive int. " 20 ", 20.0 and 2e1 all give 20, while 20.5,
     * 3000000000, 0, -5 and abc all end in the exception naming the field.
     */
    private static Integer positiveIntOrNull(Object raw, String name) {
        String value = str(raw);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            int parsed = new BigDecimal(value.trim()).intValueExact();
            if (parsed > 0) {
                return parsed;
            }
        } catch (NumberFormatException | ArithmeticException ignored) {
            // Falls through to the field-specific exception below.
        }
        throw new IllegalArgumentException(name + " must be a positive integer within the 32-bit range");
    }

    /**
     * Maps registry types to the engine family shown to the model. Unlisted types pass through
     * unchanged and null becomes "unknown"; ODPS never arrives from mergedList, which filters it
     * out.
     */
    private static String engineOf(String dataSourceType) {
        if (dataSourceType == null) return "unknown";
        return switch (dataSourceType) {
            case "HOLOGRES" -> "PostgreSQL";
            case "STARROCKS" -> "MySQL";
            case "OSS" -> "OSS";
            case "MILVUS" -> "Milvus";
            default -> dataSourceType;
        };
    }
}

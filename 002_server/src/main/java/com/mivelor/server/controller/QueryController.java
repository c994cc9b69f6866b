/*
 * Exposes the MaxCompute, JDBC and Milvus query lifecycle over REST: submit SQL on a connection,
 * then poll status, stage progress, fetch progress, result, job info, logview and logs, or cancel,
 * by instance id. Submission picks the backend from the connection type: object storage is
 * rejected, vector store goes to the Milvus service, JDBC to the JDBC service, and anything else
 * gets a MaxCompute client. The later calls route by instance id prefix instead: "JDBC-" and
 * "MILVUS-" ids go to their services, and "DESC-" and "SETPROJECT-" pseudo ids are run inside
 * getResult. Every other id goes to QueryService. For ordinary MaxCompute submissions, executeSQL
 * writes an initial history row and getResult later marks it with the result or the failure.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.ExecuteSQLRequest;
import com.mivelor.server.dto.FetchStatusDTO;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.LogviewInfoDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.AsyncQueryService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.JdbcQueryService;
import com.mivelor.server.service.QueryService;
import com.mivelor.server.service.SqlFileSystemService;
import com.mivelor.server.service.milvus.MilvusQueryService;
import com.mivelor.server.service.query.FetchProgressTracker;
import com.mivelor.server.service.query.FetchState;
import com.mivelor.server.service.query.InstanceLogStreamer;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/v1/queries")
@Tag(name = "查询管理", description = "MaxCompute SQL 查询管理 API")
public class QueryController {

    /**
     * The six services below are constructor-injected and final. The fetch tracker and log
     * streamer are field-injected, so they are only set after construction.
     */
    private static final Logger log = LoggerFactory.getLogger(QueryController.class);
    private final QueryService queryService;
    private final ConnectionService connectionService;
    private final AsyncQueryService asyncQueryService;
    private final SqlFileSystemService sqlFileSystemService;
    private final JdbcQueryService jdbcQueryService;
    private final MilvusQueryService milvusQueryService;

    /** Runs the JDBC / Milvus async polling off the MVC thread. Threads are daemons created on demand. */
    private static final ExecutorService JDBC_ASYNC_EXECUTOR =
            Executors.newCachedThreadPool(r -> {
                // Every pool thread gets this same name. An execute-async request on a JDBC or
                // Milvus connection holds one thread for its whole polling loop, which can last
                // about 300 seconds.
                Thread t = new Thread(r, "jdbc-async-poll");
                // Daemon threads do not keep the JVM alive at shutdown, so a polling loop still in
                // progress will not block exit.
                t.setDaemon(true);
                return t;
            });

    /** Per-instance result fetch progress. */
    @Autowired
    private FetchProgressTracker fetchTracker;

    /** Streams backend-emitted instance logs to the frontend via SSE. */
    @Autowired
    private InstanceLogStreamer logStreamer;

    public QueryController(QueryService queryService, ConnectionService connectionService,
                           AsyncQueryService asyncQueryService, SqlFileSystemService sqlFileSystemService,
                           JdbcQueryService jdbcQueryService, MilvusQueryService milvusQueryService) {
        this.queryService = queryService;
        this.connectionService = connectionService;
        this.asyncQueryService = asyncQueryService;
        this.sqlFileSystemService = sqlFileSystemService;
        this.jdbcQueryService = jdbcQueryService;
        this.milvusQueryService = milvusQueryService;
    }

    /**
     * 同步执行查询 - 提交 SQL 并返回实例 ID
     */
    @PostMapping("/execute")
    @Operation(summary = "同步执行查询", description = "提交 SQL 查询并返回实例 ID（异步轮询模式）")
    public ApiResponse<Map<String, String>> executeSQL(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestBody ExecuteSQLRequest req) {
        // Pre-execution snapshot: capture the SQL file state before each execution
        if (req.getFilePath() != null && !req.getFilePath().isEmpty()) {
            // A snapshot failure is only logged, so SQL execution always continues. A null SQL
            // string also fails inside this try and only skips the snapshot.
            try {
                // When the client sends the editor content, that content is written to the file
                // and snapshotted. Otherwise the current stored file is read and snapshotted as it
                // stands.
                if (req.getFileContent() != null) {
                    // The description keeps at most the first 60 characters of the SQL. A
                    // 100-character statement contributes its first 60, and a 20-character one
                    // contributes all 20.
                    String desc = "执行前: " + req.getSql().substring(0, Math.min(60, req.getSql().length()));
                    sqlFileSystemService.writeFileAndSnapshot(req.getFilePath(), req.getFileContent(), "pre-execution", desc);
                } else {
                    String content = sqlFileSystemService.readFile(req.getFilePath());
                    // A null read result means there is nothing to snapshot, so this case is
                    // skipped silently.
                    if (content != null) {
                        String desc = "执行前: " + req.getSql().substring(0, Math.min(60, req.getSql().length()));
                        sqlFileSystemService.createSnapshot(req.getFilePath(), content, "pre-execution", desc);
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to create pre-execution snapshot for {}: {}", req.getFilePath(), e.getMessage());
            }
        }

        // OSS object-storage connections are not a SQL engine; reject them with a clean error.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return ApiResponse.error("OSS 对象存储连接不支持 SQL 执行；"
                    + "可用 auxDataSource skill 的 registerExternalTable 桥接为 MaxCompute "
                    + "外部表后查询");
        }

        // Milvus: submit the script and return its instance id.
        if (connectionService.isVectorStoreConnection(connectionId)) {
            // The Milvus and JDBC branches write no history row and set no MDC; the response only
            // carries the instance id.
            String instanceId = milvusQueryService.submitScript(connectionId, req.getSql(), req.getProject());
            Map<String, String> result = new HashMap<>();
            result.put("instanceId", instanceId);
            return ApiResponse.ok(result);
        }

        // JDBC: submit the SQL and return its instance id.
        if (connectionService.isJdbcConnection(connectionId)) {
            String instanceId = jdbcQueryService.submitSQL(connectionId, req.getSql(), req.getProject());
            Map<String, String> result = new HashMap<>();
            result.put("instanceId", instanceId);
            return ApiResponse.ok(result);
        }

        // The client is fetched before the DESC and SET checks, even though those branches do not
        // use it here.
        Odps odps = connectionService.getClient(connectionId);

        // DESC 语句返回 DESC- 前缀伪实例ID，结果在 getResult 中执行
        if (queryService.isDescStatement(req.getSql())) {
            // No statement runs now. The id is "DESC-" plus the first 8 characters of a random
            // UUID, for example "DESC-3f2a9c1b". getResult runs the statement later, using the sql
            // query parameter the client sends back.
            String instanceId = "DESC-" + UUID.randomUUID().toString().substring(0, 8);
            return ApiResponse.ok(Map.of("instanceId", instanceId, "type", "desc"));
        }
        // 兼容 SET project=xxx 命令：返回 SETPROJECT- 前缀实例ID
        if (QueryService.isSetProjectCommand(req.getSql())) {
            // Works the same way as DESC: the SET command itself only runs when getResult is
            // called with this id.
            String instanceId = "SETPROJECT-" + UUID.randomUUID().toString().substring(0, 8);
            return ApiResponse.ok(Map.of("instanceId", instanceId, "type", "setproject"));
        }

        String instanceId = queryService.submitSQL(odps, req.getSql(), req.getProject());
        // Tags every log line of this request with the instance id. The finally block removes it
        // so the reused servlet thread does not carry the tag into its next request.
        MDC.put("instanceId", instanceId);
        try {
            // Fetch the logviewUrl at submit time; it is persisted with the initial history record.
            String logviewUrl = queryService.generateLogviewUrl(odps, instanceId);

            // Write a history record up front so the history tab reflects this submission even
            // if the client never polls getResult(). A later getResult() success or failure
            // updates this row with the terminal status.
            try {
                // A failure here is only logged and does not fail the submission. The client still
                // receives the instance id.
                queryService.saveInitialHistoryRecord(instanceId, req.getSql(), connectionId, logviewUrl);
                // The log line keeps at most the first 50 characters of the SQL.
                log.info("Initial history record saved: instanceId={}, sql={}",
                        instanceId, req.getSql().substring(0, Math.min(50, req.getSql().length())));
            } catch (Exception e) {
                log.warn("Failed to save initial history record for instanceId={}: {}", instanceId, e.getMessage());
            }

            Map<String, String> result = new HashMap<>();
            result.put("instanceId", instanceId);
            // The logviewUrl key appears only when a URL was produced, so clients must treat it as
            // optional.
            if (logviewUrl != null) {
                result.put("logviewUrl", logviewUrl);
            }
            return ApiResponse.ok(result);
        } finally {
            MDC.remove("instanceId");
        }
    }

    /**
     * 异步执行查询 - 立即返回 CompletableFuture
     */
    @PostMapping("/execute-async")
    @Operation(summary = "异步执行查询", description = "提交 SQL 查询并等待结果返回（使用 CompletableFuture，默认超时 300 秒）")
    public CompletableFuture<ApiResponse<Map<String, Object>>> executeSQLAsync(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestBody ExecuteSQLRequest req) {
        // Rejects object storage right away with an already completed future, before any thread is
        // used.
        if (connectionService.isObjectStorageConnection(connectionId)) {
            return CompletableFuture.completedFuture(
                    ApiResponse.error("OSS 对象存储连接不支持 SQL 执行"));
        }
        // Milvus/JDBC: submit, poll the status once per second until terminated (at most 300 times),
        // then return the result payload directly.
        if (connectionService.isVectorStoreConnection(connectionId)) {
            // Runs on the dedicated executor so that the blocking sleep loop stays off the MVC
            // thread and the common pool.
            return CompletableFuture.supplyAsync(() -> {
                String id = milvusQueryService.submitScript(connectionId, req.getSql(), req.getProject());
                // Polls at most 300 times with a 1 s sleep between polls. After the loop the
                // result is fetched whether or not the status ever reached a terminated state.
                int MAX_TIMEOUT_SECONDS = 300;
                int i = 0;
                while (i < MAX_TIMEOUT_SECONDS) {
                    // Any status whose text begins with "TERMINATED" ends the wait.
                    if (milvusQueryService.getInstanceStatus(id).getStatus().startsWith("TERMINATED")) break;
                    // On interrupt, the flag is restored and polling stops; the code then goes
                    // straight on to fetch the result.
                    try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                    i++;
                }
                QueryResultDTO r = milvusQueryService.getQueryResult(id);
                // Map.of rejects null values, so a null column or row list throws here. Unlike the
                // MaxCompute branch, exceptions on this path are not turned into
                // ApiResponse.error; the returned future completes exceptionally instead.
                return ApiResponse.ok(Map.of("columns", r.getColumns(), "rows", r.getRows(), "rowCount", r.getRowCount()));
            }, JDBC_ASYNC_EXECUTOR);
        }
        // The JDBC branch uses the same submit, poll once per second up to 300 times, then fetch
        // sequence as the Milvus branch above.
        if (connectionService.isJdbcConnection(connectionId)) {
            return CompletableFuture.supplyAsync(() -> {
                String id = jdbcQueryService.submitSQL(connectionId, req.getSql(), req.getProject());
                int MAX_TIMEOUT_SECONDS = 300;
                int i = 0;
                while (i < MAX_TIMEOUT_SECONDS) {
                    if (jdbcQueryService.getInstanceStatus(id).getStatus().startsWith("TERMINATED")) break;
                    try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                    i++;
                }
                QueryResultDTO r = jdbcQueryService.getQueryResult(id);
                return ApiResponse.ok(Map.of("columns", r.getColumns(), "rows", r.getRows(), "rowCount", r.getRowCount()));
            }, JDBC_ASYNC_EXECUTOR);
        }

        Odps odps = connectionService.getClient(connectionId);

        // The 300 passed here matches the 300-second default timeout described on the endpoint.
        return asyncQueryService.submitAndExecute(odps, req.getSql(), req.getProject(), 300)
                .thenApply(result -> ApiResponse.ok(Map.of(
                        "columns", result.getColumns(),
                        "rows", result.getRows(),
                        "rowCount", result.getRowCount()
                )))
                .exceptionally(ex -> {
                    // Any failure in the submit-or-result chain is logged and turned into an error
                    // response carrying the exception message.
                    log.error("异步查询失败", ex);
                    return ApiResponse.error(ex.getMessage());
                });
    }

    @GetMapping("/{instanceId}/status")
    public ApiResponse<InstanceStatusDTO> getStatus(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String instanceId) {
        // JDBC and Milvus lookups use only the id. The X-Connection-Id header is still required by
        // the mapping, even though these branches ignore it.
        if (instanceId.startsWith("JDBC-")) {
            InstanceStatusDTO status = jdbcQueryService.getInstanceStatus(instanceId);
            return ApiResponse.ok(status);
        }

        if (instanceId.startsWith("MILVUS-")) {
            InstanceStatusDTO status = milvusQueryService.getInstanceStatus(instanceId);
            return ApiResponse.ok(status);
        }

        // For MaxCompute ids, the MDC tag is set only around the client lookup and the status
        // call, and removed in finally.
        MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);
            InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);
            return ApiResponse.ok(status);
        } finally {
            MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/progress")
    public ApiResponse<List<InstanceStatusDTO.StageProgressDTO>> getProgress(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String instanceId) {
        // Both prefixes get an empty list rather than an error, so a client polling progress can
        // treat every backend the same way.
        if (instanceId.startsWith("JDBC-") || instanceId.startsWith("MILVUS-")) {
            // JDBC/Milvus instances have no MaxCompute-style stage progress, so return empty.
            return ApiResponse.ok(List.of());
        }

        MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);
            List<InstanceStatusDTO.StageProgressDTO> progress = queryService.getInstanceProgress(odps, instanceId);
            return ApiResponse.ok(progress);
        } finally {
            MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/fetch-status")
    public ApiResponse<FetchStatusDTO> getFetchStatus(@PathVariable String instanceId) {
        // Attach the instance id to the log context, as getStatus/getProgress/getResult do.
        MDC.put("instanceId", instanceId);
        try {
            // A null state means the tracker holds nothing for this id. The endpoint then returns
            // success with a null body instead of an error.
            FetchState state = fetchTracker.get(instanceId);
            if (state == null) {
                return ApiResponse.ok(null);
            }
            return ApiResponse.ok(new FetchStatusDTO(
                    state.phase().name(),
                    state.attempt(),
                    state.rowsRead(),
                    state.rowsTotal(),
                    state.boundaryPercent(),
                    state.message()
            ));
        } finally {
            MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/result")
    public ApiResponse<QueryResultDTO> getResult(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String instanceId,
            @RequestParam(required = false) String sql,
            @RequestParam(required = false) String project) {

        // JDBC and Milvus results do not touch the history rows handled below.
        if (instanceId.startsWith("JDBC-")) {
            QueryResultDTO result = jdbcQueryService.getQueryResult(instanceId);
            return ApiResponse.ok(result);
        }

        if (instanceId.startsWith("MILVUS-")) {
            QueryResultDTO result = milvusQueryService.getQueryResult(instanceId);
            return ApiResponse.ok(result);
        }

        MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);

            // DESC runs only when a non-empty sql parameter comes with the id. Without it, the
            // pseudo id falls through to the normal getQueryResult call.
            if (instanceId.startsWith("DESC-") && sql != null && !sql.isEmpty()) {
                QueryResultDTO result = queryService.executeDescStatement(odps, sql, project);
                return ApiResponse.ok(result);
            }
            // 处理 SET project=xxx 伪实例：执行 SET 命令并返回结果
            if (instanceId.startsWith("SETPROJECT-")) {
                // Unlike DESC, this branch runs even when sql is null or empty, and passes that
                // value on as is. No history update happens on either pseudo path.
                QueryResultDTO result = queryService.executeSetProject(odps, sql, project);
                return ApiResponse.ok(result);
            }

            QueryResultDTO result;
            try {
                result = queryService.getQueryResult(odps, instanceId);
            } catch (Exception e) {
                String msg = e.getMessage();
                // A message containing "InstanceNotTerminate" means the instance is still running.
                // The history row is left as it is, and the exception is rethrown so the client
                // can poll again. Any other error, including one with a null message, marks the
                // history row failed before rethrowing.
                boolean transientNotTerminated = msg != null && msg.contains("InstanceNotTerminate");
                if (!transientNotTerminated) {
                    try {
                        queryService.updateHistoryFailure(instanceId, msg, null);
                    } catch (Exception ignore) {
                        // The history write is best-effort, so its failure is only logged and the
                        // original exception still propagates.
                        log.warn("Failed to mark history failed for instanceId={}: {}", instanceId, ignore.getMessage());
                    }
                }
                throw e;
            }

            try {
                // A failed history update is only logged, and the fetched result is still returned
                // to the client.
                queryService.updateHistoryWithResult(instanceId, result);
                log.debug("History record updated with result: instanceId={}, rowCount={}",
                        instanceId, result.getRowCount());
            } catch (Exception e) {
                log.warn("Failed to update history record for instanceId={}: {}", instanceId, e.getMessage());
            }

            return ApiResponse.ok(result);
        } finally {
            MDC.remove("instanceId");
        }
    }

    @PostMapping("/{instanceId}/cancel")
    public ApiResponse<Void> cancelQuery(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String instanceId) {
        // The JDBC and Milvus services cancel by id alone; only the MaxCompute path needs the
        // connection's client.
        if (instanceId.startsWith("JDBC-")) {
            jdbcQueryService.cancelInstance(instanceId);
            return ApiResponse.ok(null, "查询已取消");
        }

        if (instanceId.startsWith("MILVUS-")) {
            milvusQueryService.cancelInstance(instanceId);
            return ApiResponse.ok(null, "查询已取消");
        }

        MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);
            queryService.cancelInstance(odps, instanceId);
            return ApiResponse.ok(null, "查询已取消");
        } finally {
            MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/job-info")
    @Operation(summary = "作业监控信息",
               description = "JDBC（Hologres/StarRocks）/ Milvus 执行；数据仅取自本次执行自身返回")
    public ApiResponse<Map<String, Object>> getJobInfo(
            @RequestHeader(value = "X-Connection-Id", required = false) String connectionId,
            @PathVariable String instanceId) {
        // The connection header is optional here, because routing uses only the id prefix. A null
        // map means the service no longer holds a handle for that id.
        if (instanceId.startsWith("MILVUS-")) {
            Map<String, Object> info = milvusQueryService.getJobInfo(instanceId);
            if (info == null) {
                return ApiResponse.error("作业句柄不存在或已清理: " + instanceId);
            }
            return ApiResponse.ok(info);
        }
        // Any id other than MILVUS- or JDBC-, including MaxCompute and pseudo ids, gets an error
        // response.
        if (!instanceId.startsWith("JDBC-")) {
            return ApiResponse.error("作业监控信息仅支持 JDBC（Hologres/StarRocks）/ Milvus 执行");
        }
        Map<String, Object> info = jdbcQueryService.getJobInfo(instanceId);
        if (info == null) {
            return ApiResponse.error("作业句柄不存在或已清理: " + instanceId);
        }
        return ApiResponse.ok(info);
    }

    @GetMapping("/{instanceId}/logview")
    public ApiResponse<LogviewInfoDTO> getLogview(
            @RequestHeader(value = "X-Connection-Id", required = false) String connectionId,
            @RequestParam(value = "connectionId", required = false) String queryConnectionId,
            @PathVariable String instanceId) {
        // Support both header and query param; the query param wins
        String effectiveConnectionId = queryConnectionId != null ? queryConnectionId : connectionId;

        // The connection id can come from the query parameter or the header, and the parameter
        // wins: header "a" with parameter "b" resolves to "b". If neither is present, the request
        // fails with this exception.
        if (effectiveConnectionId == null) {
            throw new IllegalArgumentException("Connection ID is required");
        }

        // Non-MaxCompute connections have no logview; return a static TERMINATED status.
        boolean nonOdps = connectionService.isJdbcConnection(effectiveConnectionId)
                || connectionService.isObjectStorageConnection(effectiveConnectionId)
                || connectionService.isVectorStoreConnection(effectiveConnectionId);
        // JDBC, object storage and vector store connections get a null URL and a fixed TERMINATED
        // status, with no backend call.
        if (nonOdps) {
            LogviewInfoDTO empty = new LogviewInfoDTO();
            empty.setLogviewUrl(null);
            empty.setStatus("TERMINATED");
            return ApiResponse.ok(empty);
        }

        Odps odps = connectionService.getClient(effectiveConnectionId);
        LogviewInfoDTO info = queryService.getLogviewInfo(odps, instanceId);
        return ApiResponse.ok(info);
    }

    /**
     * 订阅一个实例的后端日志流（SSE）。先回放缓冲快照，再推实时 line 事件。
     */
    @GetMapping("/{instanceId}/logs/stream")
    @Operation(summary = "订阅实例后端日志流",
               description = "SSE 推送：先发 snapshot 事件回放缓冲，再实时发 line 事件")
    public SseEmitter streamLogs(@PathVariable String instanceId) {
        // The subscription is keyed only by instance id. No connection header is read, and the
        // returned emitter carries both the replayed buffer and the live lines.
        return logStreamer.subscribe(instanceId);
    }
}

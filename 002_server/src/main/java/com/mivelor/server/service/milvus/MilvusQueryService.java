/*
 * Runs Milvus scripts in the background and lets callers poll for the outcome. submitScript
 * records an entry in activeQueries and hands executeScript to a daemon thread pool. executeScript
 * parses the script, resolves the database and calls dispatch, which runs the matching handler
 * against the Milvus v2 SDK inside the client's withDatabase scope. Callers poll getInstanceStatus
 * and then getQueryResult, and the fetch removes the entry; afterwards only the jobInfoCache
 * snapshot and the persisted history remain to answer. Read handlers share a 60-second
 * describeCollection cache, which createCollection and dropCollection clear for their collection.
 * A job scheduled every minute expires stale entries, snapshots and cached schemas.
 */
package com.mivelor.server.service.milvus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.plugin.vectorstore.builtin.MilvusErrors;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.RowFileLoader;
import com.mivelor.server.service.history.HistoryStorageService;

import io.milvus.common.clientenum.FunctionType;
import io.milvus.v2.common.DataType;
import io.milvus.v2.common.IndexParam;
import io.milvus.v2.service.collection.request.AddFieldReq;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.collection.request.DescribeCollectionReq;
import io.milvus.v2.service.collection.request.DropCollectionReq;
import io.milvus.v2.service.collection.request.LoadCollectionReq;
import io.milvus.v2.service.collection.request.ReleaseCollectionReq;
import io.milvus.v2.service.collection.response.DescribeCollectionResp;
import io.milvus.v2.service.collection.response.ListCollectionsResp;
import io.milvus.v2.service.vector.request.DeleteReq;
import io.milvus.v2.service.vector.request.InsertReq;
import io.milvus.v2.service.vector.request.QueryReq;
import io.milvus.v2.service.vector.request.SearchReq;
import io.milvus.v2.service.vector.request.UpsertReq;
import io.milvus.v2.service.vector.request.data.BaseVector;
import io.milvus.v2.service.vector.request.data.EmbeddedText;
import io.milvus.v2.service.vector.request.data.FloatVec;
import io.milvus.v2.service.vector.response.DeleteResp;
import io.milvus.v2.service.vector.response.QueryResp;
import io.milvus.v2.service.vector.response.SearchResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Milvus 脚本执行引擎（异步提交 + 轮询取结果）：
 * submit → 线程池执行 → registry 暂存 → poll → 缓存清理。
 *
 * <p><b>执行模型</b>：
 * <ul>
 *   <li>{@code submitScript} 立刻返回 instanceId，提交到共享线程池</li>
 *   <li>{@code executeScript} 解析脚本 → 取 Milvus client → 调用对应 SDK 方法</li>
 *   <li>{@code getInstanceStatus} / {@code getQueryResult} 由 controller 轮询</li>
 * </ul>
 *
 * <p><b>取消语义</b>：标记 {@code cancelRequested=true} 并丢弃结果。已发出的 SDK 请求不会被中断，
 * 服务端实际请求可能仍在跑，但状态立刻变为 TERMINATED，结果被丢弃。
 *
 * <p><b>预览</b>：{@code previewCollection} 走 {@code doQuery} 用空 filter 拉前 N 行，
 * 同步返回，不落 registry/history。
 */
@Service
public class MilvusQueryService {

    private static final Logger log = LoggerFactory.getLogger(MilvusQueryService.class);

    /**
     * 单次返回行数上限。
     */
    static final int MAX_ROWS = 10000;

    /**
     * 含向量字段时的单页行数上限。想要更多数据请翻 offset。
     */
    static final int MAX_ROWS_WITH_VECTOR = 500;

    private final ConnectionService connectionService;
    private final HistoryStorageService historyStorageService;
    /**
     * Used for three jobs: serializing insert rows before Gson parses them, writing result columns
     * into history, and reading columns and rows back out of history JSON.
     */
    private final ObjectMapper objectMapper;

    /**
     * instanceId → 完整 entry（含结果）。fetch 后移除，未取走的由定时清理按 TTL 移除。
     */
    private final ConcurrentHashMap<String, MilvusQueryEntry> activeQueries = new ConcurrentHashMap<>();

    /**
     * 历史 job info 缓存：fetch 后留,供 getJobInfo 查询。
     */
    private final ConcurrentHashMap<String, Map<String, Object>> jobInfoCache = new ConcurrentHashMap<>();

    // ─────── describeCollection 缓存 ───────
    //
    // doSearch / doQuery / doGet 等热路径都需要 schema，缓存 60s 以省去重复的 describeCollection RPC。
    //
    // 缓存 key = connectionId|database|collection；失效点 = createCollection / dropCollection，
    // 其他情况等待 TTL 自然过期。
    private final ConcurrentHashMap<String, SchemaCacheEntry> schemaCache = new ConcurrentHashMap<>();
    /**
     * Read side and cleanup side both use this value. A schema cached at t=0 ms is served until
     * t=59,999 ms, and a read at t=60,000 ms triggers a new RPC.
     */
    private static final long SCHEMA_CACHE_TTL_MS = 60_000L;

    /**
     * The cached pool starts a thread whenever none is idle, so concurrent scripts do not queue
     * behind one another. Daemon threads keep a Milvus call that never returns from holding the
     * JVM open at shutdown, and every worker carries the same name in thread dumps.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "milvus-query-executor");
        t.setDaemon(true);
        return t;
    });

    public MilvusQueryService(ConnectionService connectionService,
                               HistoryStorageService historyStorageService,
                               ObjectMapper objectMapper) {
        this.connectionService = connectionService;
        this.historyStorageService = historyStorageService;
        this.objectMapper = objectMapper;
    }

    // ─────────────────────────── Submit / Execute ───────────────────────────

    /**
     * 供无法轮询的同步调用方使用：内部仍走异步执行链路，
     * 但阻塞等结果最多 {@code timeoutSec} 秒。超时则 cancelInstance 后抛错。
     *
     * @param database 数据库名（空则回落到脚本指定库或客户端默认库）
     */
    public QueryResultDTO executeSync(String connectionId, String script, String database, int timeoutSec) {
        String instanceId = submitScript(connectionId, script, database);
        // The deadline is held in epoch milliseconds. Multiplying by 1000L does the arithmetic in
        // long, so a timeoutSec of 30 gives now + 30,000.
        long deadline = System.currentTimeMillis() + (timeoutSec * 1000L);
        while (System.currentTimeMillis() < deadline) {
            MilvusQueryEntry entry = activeQueries.get(instanceId);
            // A missing entry means the result was already fetched through getQueryResult or the
            // scheduled cleanup removed it. Only the job-info snapshot and persisted history are
            // left to answer from.
            if (entry == null) {
                // entry 已被取走或清理：尝试从历史记录加载，否则抛错
                Map<String, Object> info = jobInfoCache.get(instanceId);
                // The snapshot is checked first so that a failure surfaces as an exception
                // carrying the stored error, not as a one-row error table from history.
                if (info != null && "Failed".equals(info.get("terminationStatus"))) {
                    throw new RuntimeException(info.get("error") != null ? String.valueOf(info.get("error")) : "Query failed");
                }
                QueryResultDTO fromHistory = loadResultFromHistory(instanceId);
                if (fromHistory != null) return fromHistory;
                throw new RuntimeException("Query handle lost: " + instanceId);
            }
            // Success is delegated to getQueryResult, which also removes the entry from
            // activeQueries and stamps fetchedAt. The polling caller therefore consumes the result
            // exactly as a UI fetch would.
            if ("TERMINATED".equals(entry.status)) {
                if ("Success".equals(entry.terminationStatus)) {
                    return getQueryResult(instanceId);
                }
                // Both Cancelled and Failed end here as exceptions. A cancellation made through
                // cancelInstance leaves error null, so the message becomes "Query failed".
                String err = entry.error != null ? entry.error : "Query failed";
                throw new RuntimeException(err);
            }
            try {
                // Polls every 200 ms, so a 10-second timeout makes about 50 registry checks before
                // giving up.
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag for code further up the stack. It then cancels the
                // job so its eventual result is discarded and not left waiting in the registry.
                Thread.currentThread().interrupt();
                cancelInstance(instanceId);
                throw new RuntimeException("Interrupted while awaiting Milvus query result");
            }
        }
        // 超时：取消任务并抛错
        cancelInstance(instanceId);
        throw new RuntimeException("Milvus query timeout after " + timeoutSec + "s: " + instanceId);
    }

    public String submitScript(String connectionId, String script, String database) {
        // The id is "MILVUS-" followed by the first 8 characters of a random UUID, which are hex
        // digits. The same id keys the registry, the job-info snapshot and the history record.
        String instanceId = "MILVUS-" + UUID.randomUUID().toString().substring(0, 8);
        MilvusQueryEntry entry = new MilvusQueryEntry();
        entry.instanceId = instanceId;
        entry.connectionId = connectionId;
        entry.script = script;
        // user-chosen database (may be null/blank → resolved per-script later)
        entry.database = database;
        entry.status = "RUNNING";
        entry.submittedAt = System.currentTimeMillis();
        // The entry is registered before the task is scheduled. A status poll made right after
        // submitScript returns then sees RUNNING and not UNKNOWN, and the worker always finds the
        // entry it is updating.
        activeQueries.put(instanceId, entry);

        // executeScript catches every Exception itself and records the outcome on the entry, so
        // the returned future is never inspected.
        CompletableFuture.runAsync(() -> executeScript(entry), executor);
        log.info("Submitted Milvus script: instanceId={}, connectionId={}", instanceId, connectionId);
        return instanceId;
    }

    private void executeScript(MilvusQueryEntry entry) {
        entry.startedAt = System.currentTimeMillis();

        try {
            MilvusScript.Parsed op = MilvusScript.parse(entry.script);
            // The first cancel checkpoint comes after parsing. A job cancelled while still queued
            // never fetches a client or reaches Milvus.
            if (entry.cancelRequested) { markCancelled(entry); return; }

            VectorStoreClient vsClient = connectionService.getVectorStoreClient(entry.connectionId);
            // database priority: user-chosen value > script `db` prefix > client default > "default"
            String db = entry.database != null && !entry.database.isBlank() ? entry.database.trim()
                    : op.database != null && !op.database.isBlank() ? op.database.trim()
                    : vsClient.getDefaultDatabase() != null && !vsClient.getDefaultDatabase().isBlank()
                        ? vsClient.getDefaultDatabase()
                        : "default";

            // dispatch runs the handler inside the client's withDatabase scope for the resolved
            // db. Handlers also pass db explicitly on most requests.
            QueryResultDTO result = dispatch(vsClient, op, db, entry);
            // The second cancel checkpoint: a result that arrives after cancelInstance is thrown
            // away. markCancelled rewrites completedAt to the moment the result was dropped.
            if (entry.cancelRequested) { markCancelled(entry); return; }

            // Result, terminationStatus and completedAt are written before the volatile status
            // write. A poller that reads TERMINATED through that volatile field is guaranteed to
            // see the earlier writes as well.
            entry.result = result;
            entry.terminationStatus = "Success";
            entry.completedAt = System.currentTimeMillis();
            entry.status = "TERMINATED";
            // History is written after the status flips, so a poller may fetch the in-memory
            // result before persistence finishes. persistSuccessHistory logs and swallows its own
            // errors.
            persistSuccessHistory(entry);
            log.info("Milvus script completed: instanceId={}, op={}, rows={}",
                     entry.instanceId, op.op, result.getRowCount());
        } catch (Exception e) {
            // An exception counts as Cancelled when cancellation was requested, and no failure
            // history is written then. Otherwise it is Failed, with explainError's readable text
            // stored as the error.
            entry.terminationStatus = entry.cancelRequested ? "Cancelled" : "Failed";
            entry.error = explainError(e);
            entry.completedAt = System.currentTimeMillis();
            entry.status = "TERMINATED";
            if (!entry.cancelRequested) persistFailureHistory(entry);
            log.error("Milvus script failed: instanceId={}", entry.instanceId, e);
        } finally {
            // Every path that reaches here normally has set TERMINATED. The snapshot saved now is
            // what getJobInfo and executeSync fall back on once the entry leaves activeQueries.
            if ("TERMINATED".equals(entry.status)) {
                jobInfoCache.put(entry.instanceId, buildJobInfoMap(entry));
            }
        }
    }

    private void markCancelled(MilvusQueryEntry entry) {
        // No history is written and error stays null, so a cancelled job is known only through the
        // registry and the job-info snapshot.
        entry.terminationStatus = "Cancelled";
        entry.completedAt = System.currentTimeMillis();
        entry.status = "TERMINATED";
        log.info("Milvus script cancelled: instanceId={}", entry.instanceId);
    }

    private QueryResultDTO dispatch(VectorStoreClient vsClient, MilvusScript.Parsed op,
                                     String db, MilvusQueryEntry entry) throws Exception {
        // The lambda passes RuntimeExceptions through unchanged, so explainError still sees the
        // SDK's own exception type. Checked exceptions are wrapped in a RuntimeException. The
        // switch has no default, so each constant of MilvusScript.Op needs a case here.
        return vsClient.withDatabase(db, () -> {
            try {
                return switch (op.op) {
                    case SEARCH -> doSearch(vsClient, op, db, entry.connectionId);
                    case SEARCH_BY_ID -> doSearchById(vsClient, op, db, entry.connectionId);
                    case FULL_TEXT_SEARCH -> doFullTextSearch(vsClient, op, db, entry.connectionId);
                    case QUERY -> doQuery(vsClient, op, db, entry.connectionId);
                    case GET -> doGet(vsClient, op, db, entry.connectionId);
                    // listCollections takes no request object and so lists whatever database
                    // withDatabase selected.
                    case LIST_COLLECTIONS -> doListCollections(vsClient);
                    case DESCRIBE_COLLECTION -> doDescribeCollection(vsClient, db, op);
                    // INSERT and UPSERT share one handler. The boolean picks the SDK call and the
                    // key of the reported count.
                    case INSERT, UPSERT -> doInsert(vsClient, op, db, op.op == MilvusScript.Op.UPSERT);
                    case DELETE -> doDelete(vsClient, op, db);
                    case CREATE_COLLECTION -> doCreateCollection(vsClient, op, db, entry.connectionId);
                    case DROP_COLLECTION ->
                            doDropCollection(vsClient, op, db, entry.connectionId);
                    case LOAD_COLLECTION -> doLoadRelease(vsClient, op, db, true);
                    case RELEASE_COLLECTION -> doLoadRelease(vsClient, op, db, false);
                };
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // ─────────────────────────── Op Handlers ───────────────────────────

    private QueryResultDTO doSearch(VectorStoreClient vsClient, MilvusScript.Parsed op, String db, String connectionId) {
        // 拿 schema 以确定向量字段名（用户未指定时取首个 VECTOR 字段）
        DescribeCollectionResp desc = describeWithCache(connectionId, vsClient, db, op.collection);
        // An explicit vectorField in the script wins. Otherwise the first name in the schema's
        // vector field list is used, which matters for collections with several vector fields.
        String vectorField = op.vectorField != null
                ? op.vectorField
                : (desc.getVectorFieldNames() != null && !desc.getVectorFieldNames().isEmpty()
                        ? desc.getVectorFieldNames().get(0) : null);
        if (vectorField == null) {
            throw new IllegalArgumentException("collection " + op.collection + " 没有向量字段，且脚本未指定 vectorField");
        }

        // Each script vector becomes one FloatVec query. Two input vectors produce two hit lists
        // in the response.
        List<BaseVector> vectors = new ArrayList<>();
        for (List<Float> v : op.vectors) {
            vectors.add(new FloatVec(v));
        }

        // A null filter becomes "", which applies no filter, and null outputFields becomes an
        // empty list.
        var builder = SearchReq.builder()
                .collectionName(op.collection)
                .annsField(vectorField)
                .data(vectors)
                .topK(op.topK)
                .filter(op.filter != null ? op.filter : "")
                .outputFields(op.outputFields != null ? op.outputFields : Collections.emptyList());
        // The database name is set only when non-blank. executeScript always resolves a non-blank
        // db, but previewCollection passes through whatever its caller supplied.
        if (db != null && !db.isBlank()) builder.databaseName(db);
        if (op.metricType != null && !op.metricType.isBlank()) {
            // The metric name is trimmed and upper-cased before the enum lookup, so "cosine" maps
            // to COSINE. An unknown name makes valueOf throw IllegalArgumentException.
            builder.metricType(IndexParam.MetricType.valueOf(op.metricType.trim().toUpperCase()));
        }
        if (op.searchParams != null && !op.searchParams.isEmpty()) builder.searchParams(op.searchParams);

        SearchResp resp = vsClient.getNativeClient().search(builder.build());
        // Result columns come from the cached schema filtered by outputFields. The row cap falls
        // to 500 as soon as any of those columns is a vector.
        List<QueryResultDTO.ColumnInfo> schemaColumns = MilvusResultMapper.columnsFromSchema(desc.getCollectionSchema(), op.outputFields);
        int maxRows = effectiveMaxRows(schemaColumns);
        return MilvusResultMapper.fromSearch(resp.getSearchResults(), schemaColumns,
                MilvusResultMapper.pkColumnFromSchema(desc.getCollectionSchema(), desc.getPrimaryFieldName()),
                maxRows);
    }

    /**
     * searchById：以集合里某行的向量作为锚点做相似查询。
     *
     * <p>先取锚点向量，再 search top-k（Milvus search 本身只接受向量，得先取）。
     * topK=N 时返回语义最近的 N 个邻居，可选 excludeSelf 把锚点自己去掉（排除 id 等于锚点的命中）。
     *
     * <p>锚点向量字段优先用 op.vectorField，没给就取 schema 里第一个 VECTOR 字段（与 doSearch 一致）。
     * 锚点行若不存在或向量字段为空，抛 {@link IllegalArgumentException}，由 {@link #explainError} 转成可读错误。
     */
    @SuppressWarnings("unchecked")
    private QueryResultDTO doSearchById(VectorStoreClient vsClient, MilvusScript.Parsed op, String db, String connectionId) {
        DescribeCollectionResp desc = describeWithCache(connectionId, vsClient, db, op.collection);
        String vectorField = op.vectorField != null
                ? op.vectorField
                : (desc.getVectorFieldNames() != null && !desc.getVectorFieldNames().isEmpty()
                        ? desc.getVectorFieldNames().get(0) : null);
        if (vectorField == null) {
            throw new IllegalArgumentException("collection " + op.collection + " 没有向量字段，且脚本未指定 vectorField");
        }

        // 1) 按锚点 id 取出向量字段（仅取锚点向量一列）
        var getBuilder = QueryReq.builder()
                .collectionName(op.collection)
                .ids(List.of(op.anchorId))
                .outputFields(List.of(vectorField));
        if (db != null && !db.isBlank()) getBuilder.databaseName(db);
        // The anchor fetch is a primary-key query for the single anchorId that returns only the
        // vector column.
        QueryResp anchorResp = vsClient.getNativeClient().query(getBuilder.build());
        if (anchorResp.getQueryResults() == null || anchorResp.getQueryResults().isEmpty()) {
            throw new IllegalArgumentException("锚点行不存在: id=" + op.anchorId + "（collection " + op.collection + "）");
        }
        // Only the first returned row is read, because a single id was requested.
        Object vecObj = anchorResp.getQueryResults().get(0).getEntity().get(vectorField);
        // The vector must arrive as a non-empty List, and the pattern match both checks the type
        // and binds vecList.
        if (!(vecObj instanceof List<?> vecList) || vecList.isEmpty()) {
            throw new IllegalArgumentException("锚点行 id=" + op.anchorId + " 的向量字段 " + vectorField + " 为空或非法");
        }
        // Each element is converted through Number.floatValue, so a Double 0.25 becomes 0.25f. Any
        // non-numeric element aborts the search.
        List<Float> anchorVec = new ArrayList<>(vecList.size());
        for (Object o : vecList) {
            if (o instanceof Number num) {
                anchorVec.add(num.floatValue());
            } else {
                throw new IllegalArgumentException("锚点向量含非数字元素: " + o);
            }
        }

        // 2) 用锚点向量做相似查询。excludeSelf → 多取 1 条以便去掉锚点自身还能凑够 topK
        int fetchK = Boolean.TRUE.equals(op.excludeSelf) ? op.topK + 1 : op.topK;
        // With excludeSelf and topK 5, fetchK is 6, so five neighbours remain after the anchor's
        // own hit is removed.
        var builder = SearchReq.builder()
                .collectionName(op.collection)
                .annsField(vectorField)
                .data(List.of(new FloatVec(anchorVec)))
                .topK(fetchK)
                .filter(op.filter != null ? op.filter : "")
                .outputFields(op.outputFields != null ? op.outputFields : Collections.emptyList());
        if (db != null && !db.isBlank()) builder.databaseName(db);
        if (op.metricType != null && !op.metricType.isBlank()) {
            builder.metricType(IndexParam.MetricType.valueOf(op.metricType.trim().toUpperCase()));
        }
        if (op.searchParams != null && !op.searchParams.isEmpty()) builder.searchParams(op.searchParams);

        SearchResp resp = vsClient.getNativeClient().search(builder.build());
        List<List<SearchResp.SearchResult>> results = resp.getSearchResults();

        // 3) 排除锚点自身：过滤 id 等于锚点 id 的命中行，保持 score 顺序;并把单 query 的命中裁到 topK
        if (Boolean.TRUE.equals(op.excludeSelf) && results != null && !results.isEmpty()) {
            // Only the first hit list is taken, since exactly one anchor vector was searched. It
            // is copied because removeIf and subList must work on a mutable list.
            List<SearchResp.SearchResult> hits = new ArrayList<>(results.get(0));
            String anchorStr = String.valueOf(op.anchorId);
            // Ids are compared as strings, so a numeric anchorId 42 and a hit id 42L both become
            // "42" and match.
            hits.removeIf(h -> h.getId() != null && String.valueOf(h.getId()).equals(anchorStr));
            // When the anchor was not among the hits, the six results are trimmed back to the
            // requested five.
            if (hits.size() > op.topK) hits = hits.subList(0, op.topK);
            results = List.of(hits);
        }

        List<QueryResultDTO.ColumnInfo> schemaColumns = MilvusResultMapper.columnsFromSchema(desc.getCollectionSchema(), op.outputFields);
        int maxRows = effectiveMaxRows(schemaColumns);
        return MilvusResultMapper.fromSearch(results, schemaColumns,
                MilvusResultMapper.pkColumnFromSchema(desc.getCollectionSchema(), desc.getPrimaryFieldName()),
                maxRows);
    }

    /**
     * fullTextSearch：Milvus BM25 全文检索。op.text 作为搜索串，用
     * {@link EmbeddedText} 把文本直接作为 ANN 查询（服务端走 BM25 function 自动 tokenize + 打分）。
     *
     * <p>BM25 稀疏向量字段由集合 schema 定义，本引擎不硬编码 —— 优先 op.sparseField，
     * 否则取 BM25 function 的输出字段或任一 SparseFloatVector 字段。集合没有这样的字段时
     * 抛 {@link IllegalArgumentException}，用户可走普通 search 路径。
     */
    private QueryResultDTO doFullTextSearch(VectorStoreClient vsClient, MilvusScript.Parsed op,
                                             String db, String connectionId) {
        // The cached schema serves two purposes: locating a BM25 output field when none was named,
        // and building the result columns.
        DescribeCollectionResp desc = describeWithCache(connectionId, vsClient, db, op.collection);
        // 取 BM25 sparse 字段：用户显式指定优先，否则扫 schema 找 SparseFloatVector（BM25 function 输出）
        String sparseField = op.sparseField;
        // A blank sparseField counts as unset and falls back to scanning the schema.
        if (sparseField == null || sparseField.isBlank()) {
            sparseField = findBm25SparseField(desc);
        }
        if (sparseField == null) {
            throw new IllegalArgumentException(
                "collection " + op.collection + " 没有 BM25 全文检索字段（挂 BM25 function 的 SparseFloatVector 字段）。"
                + "可重建集合开启：createCollection 带 \"textSearchField\":\"<文本字段名>\"");
        }

        // The raw text is sent as EmbeddedText and the metric is fixed to BM25. The script's
        // metricType and searchParams are not applied on this path.
        var builder = SearchReq.builder()
                .collectionName(op.collection)
                .annsField(sparseField)
                .data(List.of(new EmbeddedText(op.text)))
                .topK(op.topK)
                .filter(op.filter != null ? op.filter : "")
                .outputFields(op.outputFields != null ? op.outputFields : Collections.emptyList())
                .metricType(IndexParam.MetricType.BM25);
        if (db != null && !db.isBlank()) builder.databaseName(db);

        SearchResp resp = vsClient.getNativeClient().search(builder.build());
        List<QueryResultDTO.ColumnInfo> schemaColumns = MilvusResultMapper.columnsFromSchema(desc.getCollectionSchema(), op.outputFields);
        // This path uses the flat MAX_ROWS cap and not effectiveMaxRows.
        return MilvusResultMapper.fromSearch(resp.getSearchResults(), schemaColumns,
                MilvusResultMapper.pkColumnFromSchema(desc.getCollectionSchema(), desc.getPrimaryFieldName()),
                MAX_ROWS);
    }

    /** 在集合 schema 里找 BM25 输出字段：优先有 BM25 function 的 SparseFloatVector 字段，否则任一 SparseFloatVector。 */
    @SuppressWarnings("unchecked")
    private static String findBm25SparseField(DescribeCollectionResp desc) {
        // Returns null without a schema, and doFullTextSearch turns that into its "no BM25 field"
        // error.
        if (desc.getCollectionSchema() == null) return null;
        // 1) 有 BM25 function 的集合：取 function 输出字段
        List<io.milvus.v2.service.collection.request.CreateCollectionReq.Function> functions =
                desc.getCollectionSchema().getFunctionList();
        if (functions != null) {
            for (io.milvus.v2.service.collection.request.CreateCollectionReq.Function fn : functions) {
                // The function type is compared by enum name, and the first BM25 function that
                // declares an output field wins.
                if (fn.getFunctionType() != null && "BM25".equals(fn.getFunctionType().name())
                        && fn.getOutputFieldNames() != null && !fn.getOutputFieldNames().isEmpty()) {
                    // Only the first output field of that function is used.
                    return fn.getOutputFieldNames().get(0);
                }
            }
        }
        // 2) 兜底：任一 SparseFloatVector 字段
        for (var f : desc.getCollectionSchema().getFieldSchemaList()) {
            if (f.getDataType() == io.milvus.v2.common.DataType.SparseFloatVector) {
                return f.getName();
            }
        }
        return null;
    }

    private QueryResultDTO doQuery(VectorStoreClient vsClient, MilvusScript.Parsed op, String db, String connectionId) {
        DescribeCollectionResp desc = describeWithCache(connectionId, vsClient, db, op.collection);
        // Filter, limit and offset come straight from the parsed script. Paging past the row cap
        // is done with offset, for example offset 500 for the second page of a vector query.
        var builder = QueryReq.builder()
                .collectionName(op.collection)
                .filter(op.filter != null ? op.filter : "")
                .outputFields(op.outputFields != null ? op.outputFields : Collections.emptyList())
                .limit(op.limit)
                .offset(op.offset);
        if (db != null && !db.isBlank()) builder.databaseName(db);

        QueryResp resp = vsClient.getNativeClient().query(builder.build());
        List<QueryResultDTO.ColumnInfo> schemaColumns = MilvusResultMapper.columnsFromSchema(desc.getCollectionSchema(), op.outputFields);
        // fromQuery truncates to effectiveMaxRows, which is 500 when a vector column is selected
        // and 10000 otherwise.
        return MilvusResultMapper.fromQuery(resp.getQueryResults(), schemaColumns, effectiveMaxRows(schemaColumns));
    }

    /**
     * 数据预览：复用 query 路径用空 filter 拉前 N 行。同步执行，不登记 registry，
     * 不落历史记录——由调用方直接把 DTO 序列化返回前端。
     *
     * <p>{@code withDatabase} 包裹保证跨库预览能查到正确的 collection。
     * 异常不抛出，转成友好错误信息作为单行结果返回。
     *
     * <p><b>limit cap</b>：&lt; 1 → 1；&gt; 500 → 500（向量场景容量上限）。
     */
    public QueryResultDTO previewCollection(String connectionId, VectorStoreClient client,
                                             String db, String collection, int limit) {
        // Runs synchronously on the caller's thread and never touches activeQueries, jobInfoCache
        // or history.
        return client.withDatabase(db, () -> {
            try {
                // The limit is clamped to the range 1..500: 0 becomes 1, 2000 becomes 500, and 50
                // stays 50.
                int safeLimit = Math.min(Math.max(limit, 1), MAX_ROWS_WITH_VECTOR);
                // A synthetic parsed op lets preview reuse doQuery with no script parsing.
                // outputFields stays null, so every schema column is requested.
                MilvusScript.Parsed op = new MilvusScript.Parsed();
                op.op = MilvusScript.Op.QUERY;
                op.collection = collection;
                op.filter = "";  // empty filter = 扫集合
                op.limit = (long) safeLimit;
                op.offset = 0L;
                return doQuery(client, op, db, connectionId);
            } catch (Exception e) {
                log.warn("Milvus preview failed: {}.{}, {}", db, collection, e.getMessage());
                QueryResultDTO dto = new QueryResultDTO();
                QueryResultDTO.ColumnInfo errCol = new QueryResultDTO.ColumnInfo();
                errCol.setName("error");
                errCol.setType("STRING");
                dto.setColumns(List.of(errCol));
                Map<String, Object> errRow = new LinkedHashMap<>();
                errRow.put("error", explainError(e));
                dto.setRows(List.of(errRow));
                dto.setRowCount(1);
                return dto;
            }
        });
    }

    private QueryResultDTO doGet(VectorStoreClient vsClient, MilvusScript.Parsed op, String db, String connectionId) {
        DescribeCollectionResp desc = describeWithCache(connectionId, vsClient, db, op.collection);
        // A primary-key lookup with no filter, limit or offset. Ids absent from the collection
        // simply produce no rows.
        var builder = QueryReq.builder()
                .collectionName(op.collection)
                .ids(op.ids)
                .outputFields(op.outputFields != null ? op.outputFields : Collections.emptyList());
        if (db != null && !db.isBlank()) builder.databaseName(db);

        QueryResp resp = vsClient.getNativeClient().query(builder.build());
        List<QueryResultDTO.ColumnInfo> schemaColumns = MilvusResultMapper.columnsFromSchema(desc.getCollectionSchema(), op.outputFields);
        return MilvusResultMapper.fromQuery(resp.getQueryResults(), schemaColumns, effectiveMaxRows(schemaColumns));
    }

    private QueryResultDTO doListCollections(VectorStoreClient vsClient) {
        // Takes no database argument and relies on the withDatabase scope set by dispatch.
        ListCollectionsResp resp = vsClient.getNativeClient().listCollections();
        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
        // A single STRING column holding one row per collection name.
        col.setName("collection_name"); col.setType("STRING"); col.setOdpsType("STRING");
        columns.add(col);
        List<Map<String, Object>> rows = new ArrayList<>();
        // A null name list yields zero rows, not an error.
        if (resp.getCollectionNames() != null) {
            for (String name : resp.getCollectionNames()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("collection_name", name);
                rows.add(row);
            }
        }
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(columns);
        dto.setRows(rows);
        dto.setRowCount(rows.size());
        return dto;
    }

    private QueryResultDTO doDescribeCollection(VectorStoreClient vsClient, String db, MilvusScript.Parsed op) {
        // describeCollection 必须绕过 schemaCache 拿最新值
        DescribeCollectionResp resp = describeFresh(vsClient, db, op.collection);

        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        // Six STRING columns describe each field, in a fixed order.
        for (String name : List.of("field_name", "type", "dimension", "primary_key", "auto_id", "description")) {
            QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
            col.setName(name); col.setType("STRING"); col.setOdpsType("STRING");
            columns.add(col);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (resp.getCollectionSchema() != null) {
            // One row per schema field, in the order Milvus returns them.
            for (CreateCollectionReq.FieldSchema f : resp.getCollectionSchema().getFieldSchemaList()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("field_name", f.getName());
                row.put("type", f.getDataType() != null ? f.getDataType().name() : "");
                // Scalar fields have no dimension, so the cell is an empty string.
                row.put("dimension", f.getDimension() != null ? String.valueOf(f.getDimension()) : "");
                // Boolean.TRUE.equals makes a null flag print as "false".
                row.put("primary_key", Boolean.TRUE.equals(f.getIsPrimaryKey()) ? "true" : "false");
                row.put("auto_id", Boolean.TRUE.equals(f.getAutoID()) ? "true" : "false");
                row.put("description", f.getDescription() != null ? f.getDescription() : "");
                rows.add(row);
            }
        }
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(columns);
        dto.setRows(rows);
        dto.setRowCount(rows.size());
        return dto;
    }

    private QueryResultDTO doInsert(VectorStoreClient vsClient, MilvusScript.Parsed op,
                                     String db, boolean upsert) {
        // 行数据可来自内联 rows，或从文件加载
        List<Map<String, Object>> rows = op.rows;
        // A file source replaces any inline rows entirely.
        if (op.rowsFromFile != null) {
            rows = RowFileLoader.loadRows(op.rowsFromFile);
        }
        // 分批提交：含向量时按 MAX_ROWS_WITH_VECTOR 行/批，纯标量按 MAX_ROWS 行/批
        boolean hasVector = rows.stream().anyMatch(r -> r.values().stream().anyMatch(List.class::isInstance));
        int batchSize = hasVector ? MAX_ROWS_WITH_VECTOR : MAX_ROWS;
        long total = 0;
        for (int from = 0; from < rows.size(); from += batchSize) {
            // Each batch is a separate SDK call, and the reported total is the sum of the counts
            // Milvus returns. Batches already written stay written if a later batch throws.
            total += writeBatch(vsClient, op, db, upsert,
                    rows.subList(from, Math.min(rows.size(), from + batchSize)));
        }
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put(upsert ? "upsert_count" : "insert_count", String.valueOf(total));
        // The batch count is reported only when more than one batch ran. It is computed by ceiling
        // division: (1200 + 499) / 500 = 3.
        if (rows.size() > batchSize) {
            extra.put("batches", String.valueOf((rows.size() + batchSize - 1L) / batchSize));
        }
        return MilvusResultMapper.statusResult(upsert ? "upsert" : "insert", "OK", extra);
    }

    private long writeBatch(VectorStoreClient vsClient, MilvusScript.Parsed op, String db,
                             boolean upsert, List<Map<String, Object>> rows) {
        List<JsonObject> data = new ArrayList<>();
        try {
            // 先用 Jackson 序列化成字符串，再用 Gson 解析成 JsonObject，保留嵌套结构
            for (Map<String, Object> row : rows) {
                // Each row is serialized by Jackson and re-parsed by Gson because the SDK's insert
                // and upsert requests take Gson JsonObjects. getAsJsonObject throws if a row does
                // not serialize to a JSON object, and that is rethrown as
                // IllegalArgumentException.
                data.add(JsonParser
                        .parseString(objectMapper.writeValueAsString(row)).getAsJsonObject());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("rows 序列化失败: " + e.getMessage());
        }
        if (upsert) {
            var builder = UpsertReq.builder()
                    .collectionName(op.collection).data(data);
            if (db != null && !db.isBlank()) builder.databaseName(db);
            // Returns the upserted count from the response for doInsert to add to its total.
            return vsClient.getNativeClient().upsert(builder.build()).getUpsertCnt();
        }
        var builder = InsertReq.builder()
                .collectionName(op.collection).data(data);
        if (db != null && !db.isBlank()) builder.databaseName(db);
        return vsClient.getNativeClient().insert(builder.build()).getInsertCnt();
    }

    private QueryResultDTO doDelete(VectorStoreClient vsClient, MilvusScript.Parsed op, String db) {
        var builder = DeleteReq.builder()
                .collectionName(op.collection);
        if (db != null && !db.isBlank()) builder.databaseName(db);
        // Non-empty ids take precedence, and a filter given alongside them is ignored. Without ids
        // the script's filter expression selects the rows.
        if (op.ids != null && !op.ids.isEmpty()) {
            builder.ids(op.ids);
        } else {
            builder.filter(op.filter);
        }
        DeleteResp resp = vsClient.getNativeClient().delete(builder.build());
        Map<String, Object> extra = new LinkedHashMap<>();
        // The count comes from the delete response.
        extra.put("delete_count", String.valueOf(resp.getDeleteCnt()));
        return MilvusResultMapper.statusResult("delete", "OK", extra);
    }

    private QueryResultDTO doCreateCollection(VectorStoreClient vsClient, MilvusScript.Parsed op,
                                               String db, String connectionId) {
        var schema = vsClient.getNativeClient().createSchema();
        // The dynamic field lets inserted rows carry keys that the schema does not declare.
        schema.setEnableDynamicField(true);
        List<io.milvus.v2.common.IndexParam> indexParams = new ArrayList<>();
        String vectorFieldForReport;

        if (op.fields != null && !op.fields.isEmpty()) {
            // 自定义 schema 模式
            vectorFieldForReport = null;
            for (MilvusScript.FieldDef f : op.fields) {
                // Unsupported type names fail here, before any request is sent to Milvus.
                DataType dt = parseDataType(f.type);
                var fb = AddFieldReq.builder().fieldName(f.name).dataType(dt);
                if (Boolean.TRUE.equals(f.primaryKey)) fb.isPrimaryKey(true);
                if (f.dimension != null) fb.dimension(f.dimension);
                if (f.maxLength != null) fb.maxLength(f.maxLength);
                else if (dt == DataType.VarChar) fb.maxLength(1024);  // VarChar 必须设 maxLength
                schema.addField(fb.build());
                // Each FloatVector field gets an AUTOINDEX with the script's metric or COSINE.
                // When several are declared, the last one is the one reported as vector_field.
                if (dt == DataType.FloatVector) {
                    vectorFieldForReport = f.name;
                    indexParams.add(IndexParam.builder().fieldName(f.name)
                            .indexType(IndexParam.IndexType.AUTOINDEX)
                            .metricType(op.metricType != null
                                ? IndexParam.MetricType.valueOf(op.metricType.trim().toUpperCase())
                                : IndexParam.MetricType.COSINE).build());
                }
            }
        } else {
            // 默认 quickSetup 模式
            String vectorField = op.vectorField != null ? op.vectorField : "embedding";
            // Quick setup builds exactly two fields: "id" as Int64, or VarChar when idType is
            // "varchar" in any case, and the vector field, "embedding" unless named. autoID is on
            // only when explicitly true.
            vectorFieldForReport = vectorField;
            schema.addField(AddFieldReq.builder().fieldName("id")
                    .dataType("VarChar".equalsIgnoreCase(op.idType) ? DataType.VarChar : DataType.Int64)
                    .isPrimaryKey(true).autoID(Boolean.TRUE.equals(op.autoID)).build());
            schema.addField(AddFieldReq.builder().fieldName(vectorField)
                    .dataType(DataType.FloatVector).dimension(op.dimension).build());
            indexParams.add(IndexParam.builder().fieldName(vectorField)
                    .indexType(IndexParam.IndexType.AUTOINDEX)
                    .metricType(op.metricType != null
                        ? IndexParam.MetricType.valueOf(op.metricType.trim().toUpperCase())
                        : IndexParam.MetricType.COSINE).build());
        }

        // 全文检索（BM25）：开启后给集合挂上 BM25 function + SparseFloatVector 输出字段 + 稀疏索引。
        if (op.textSearchField != null && !op.textSearchField.isBlank()) {
            String textField = op.textSearchField.trim();
            // The text field "content" yields the sparse field "content_sparse" and the function
            // "content_bm25".
            String sparseField = textField + "_sparse";
            // A text field the user already declared is reused as is. Otherwise a VarChar(4096)
            // with an analyzer is added, tokenised by "jieba" unless textSearchAnalyzer names
            // another tokenizer.
            boolean textFieldDeclared = op.fields != null
                    && op.fields.stream().anyMatch(f -> f.name.equals(textField));
            if (!textFieldDeclared) {
                String analyzer = op.textSearchAnalyzer != null && !op.textSearchAnalyzer.isBlank()
                        ? op.textSearchAnalyzer.trim() : "jieba";
                schema.addField(AddFieldReq.builder().fieldName(textField).dataType(DataType.VarChar)
                        .maxLength(4096).enableAnalyzer(true)
                        .analyzerParams(Map.of("tokenizer", analyzer)).build());
            }
            schema.addField(AddFieldReq.builder().fieldName(sparseField)
                    .dataType(DataType.SparseFloatVector).build());
            schema.addFunction(CreateCollectionReq.Function.builder()
                    .functionType(FunctionType.BM25)
                    .name(textField + "_bm25")
                    .inputFieldNames(List.of(textField))
                    .outputFieldNames(List.of(sparseField))
                    .build());
            // The sparse output field is indexed with SPARSE_INVERTED_INDEX under the BM25 metric,
            // the metric doFullTextSearch queries with.
            indexParams.add(IndexParam.builder().fieldName(sparseField)
                    .indexType(IndexParam.IndexType.SPARSE_INVERTED_INDEX)
                    .metricType(IndexParam.MetricType.BM25).build());
        }

        // Index definitions travel in the same create request, so no separate index step follows.
        var builder = CreateCollectionReq.builder()
                .collectionName(op.collection)
                .collectionSchema(schema)
                .indexParams(indexParams)
                .description(op.description != null ? op.description : "");
        if (db != null && !db.isBlank()) builder.databaseName(db);
        vsClient.getNativeClient().createCollection(builder.build());
        // 建 collection = schema 变更入口之一 → 清该 collection 的 schema 缓存
        schemaCache.remove(schemaCacheKey(connectionId, db, op.collection));

        Map<String, Object> extra = new LinkedHashMap<>();
        if (op.dimension != null) extra.put("dimension", String.valueOf(op.dimension));
        if (vectorFieldForReport != null) extra.put("vector_field", vectorFieldForReport);
        // field_count counts only script-declared fields, or 2 for quick setup. Fields added for
        // full-text search are not included.
        extra.put("field_count", String.valueOf(op.fields != null ? op.fields.size() : 2));
        if (op.textSearchField != null && !op.textSearchField.isBlank()) {
            extra.put("full_text_search", op.textSearchField.trim() + "（BM25）");
        }
        return MilvusResultMapper.statusResult("createCollection", "OK（已自动建索引并加载）", extra);
    }

    /** 字段类型名 → Milvus v2 {@link DataType}。不支持的类型抛 IllegalArgumentException。 */
    private static DataType parseDataType(String type) {
        // Matching is case-sensitive after trimming, so "VarChar" and the alias "String" are
        // accepted but "varchar" is rejected.
        return switch (type.trim()) {
            case "Int64" -> DataType.Int64;
            case "Int32" -> DataType.Int32;
            case "Int16" -> DataType.Int16;
            case "Int8" -> DataType.Int8;
            case "Float" -> DataType.Float;
            case "Double" -> DataType.Double;
            case "Bool", "Boolean" -> DataType.Bool;
            case "VarChar", "String" -> DataType.VarChar;
            case "JSON" -> DataType.JSON;
            case "FloatVector" -> DataType.FloatVector;
            default -> throw new IllegalArgumentException("不支持的字段类型: " + type
                    + "（支持 Int64/Int32/Int16/Int8/Float/Double/Bool/VarChar/JSON/FloatVector）");
        };
    }

    private QueryResultDTO doDropCollection(VectorStoreClient vsClient, MilvusScript.Parsed op,
                                             String db, String connectionId) {
        var builder = DropCollectionReq.builder().collectionName(op.collection);
        if (db != null && !db.isBlank()) builder.databaseName(db);
        // The cache entry is removed only after the drop RPC returns. A failed drop leaves the
        // cached schema in place.
        vsClient.getNativeClient().dropCollection(builder.build());
        // 删 collection = schema 变更入口之一 → 清该 collection 的 schema 缓存
        schemaCache.remove(schemaCacheKey(connectionId, db, op.collection));
        return MilvusResultMapper.statusResult("dropCollection", "OK", null);
    }

    private QueryResultDTO doLoadRelease(VectorStoreClient vsClient, MilvusScript.Parsed op, String db, boolean load) {
        if (load) {
            // loadCollection 显式带 databaseName；releaseCollection 不传，依赖 withDatabase 设置的库
            var builder = LoadCollectionReq.builder()
                    .collectionName(op.collection);
            if (db != null && !db.isBlank()) builder.databaseName(db);
            vsClient.getNativeClient().loadCollection(builder.build());
            return MilvusResultMapper.statusResult("loadCollection", "OK", null);
        } else {
            // The release request carries no database name, so it acts on the database selected by
            // dispatch's withDatabase.
            vsClient.getNativeClient().releaseCollection(
                    ReleaseCollectionReq.builder().collectionName(op.collection).build());
            return MilvusResultMapper.statusResult("releaseCollection", "OK", null);
        }
    }

    // ─────────────────────────── Schema Cache ───────────────────────────

    /**
     * 60s TTL 的 describeCollection 缓存条目。
     *
     * <p>失效点：{@link #doCreateCollection} / {@link #doDropCollection} 入口清缓存。
     * 外部修改 schema 时，60s TTL 内本服务可能看到旧值。
     */
    private record SchemaCacheEntry(DescribeCollectionResp resp, long cachedAt) {}

    private String schemaCacheKey(String connectionId, String db, String collection) {
        // A null db contributes an empty segment, so null and "" share one key. For example ("c1",
        // "default", "docs") gives "c1|default|docs".
        return connectionId + "|" + (db != null ? db : "") + "|" + collection;
    }

    /**
     * 取 collection schema：未过期用缓存，过期/未命中才打 describeCollection RPC。
     *
     * <p>并发场景下两个线程同时 miss 会各打一次 RPC + 各 put 一次，幂等无害，不上锁。
     */
    private DescribeCollectionResp describeWithCache(String connectionId, VectorStoreClient vsClient,
                                                       String db, String collection) {
        String key = schemaCacheKey(connectionId, db, collection);
        SchemaCacheEntry cached = schemaCache.get(key);
        // The comparison is strict: an entry exactly 60,000 ms old counts as expired and is
        // fetched again.
        if (cached != null && (System.currentTimeMillis() - cached.cachedAt()) < SCHEMA_CACHE_TTL_MS) {
            return cached.resp();
        }
        DescribeCollectionResp fresh = describeFresh(vsClient, db, collection);
        // The put overwrites any stale entry for the key, and its timestamp is taken after the RPC
        // completes.
        schemaCache.put(key, new SchemaCacheEntry(fresh, System.currentTimeMillis()));
        return fresh;
    }

    /** 直接打 describeCollection RPC（绕过缓存）—— 给 describeWithCache / doDescribeCollection 用。 */
    private DescribeCollectionResp describeFresh(VectorStoreClient vsClient, String db, String collection) {
        var builder = DescribeCollectionReq.builder().collectionName(collection);
        if (db != null && !db.isBlank()) builder.databaseName(db);
        return vsClient.getNativeClient().describeCollection(builder.build());
    }

    /**
     * 含向量字段时把 maxRows 压到 {@link #MAX_ROWS_WITH_VECTOR}，避免大量浮点数据撑爆结果。
     * 用户想要更多行就靠分页。
     */
    private int effectiveMaxRows(List<QueryResultDTO.ColumnInfo> columns) {
        for (QueryResultDTO.ColumnInfo c : columns) {
            // Vector columns are recognised by the "VECTOR(" type prefix produced for schema
            // columns. An empty column list leaves the 10000 cap.
            if (c.getType() != null && c.getType().startsWith("VECTOR(")) {
                return MAX_ROWS_WITH_VECTOR;
            }
        }
        return MAX_ROWS;
    }

    // ─────────────────────────── Public API ───────────────────────────

    public InstanceStatusDTO getInstanceStatus(String instanceId) {
        MilvusQueryEntry entry = activeQueries.get(instanceId);
        // An entry that was fetched or cleaned up reports UNKNOWN, because this method does not
        // consult jobInfoCache or history.
        if (entry == null) {
            InstanceStatusDTO dto = new InstanceStatusDTO();
            dto.setInstanceId(instanceId);
            dto.setStatus("UNKNOWN");
            return dto;
        }
        InstanceStatusDTO dto = new InstanceStatusDTO();
        dto.setInstanceId(instanceId);
        dto.setStatus(entry.status);
        // Cancelled and Failed states put their reason into the status string, for example
        // "TERMINATED: " followed by the error text.
        if ("TERMINATED".equals(entry.status)) {
            if ("Success".equals(entry.terminationStatus)) {
                dto.setTerminationStatus("Success");
            } else if ("Cancelled".equals(entry.terminationStatus)) {
                dto.setTerminationStatus("Cancelled");
                dto.setStatus("TERMINATED: Cancelled by user");
            } else {
                dto.setTerminationStatus("Failed");
                dto.setStatus("TERMINATED: " + (entry.error != null ? entry.error : "Unknown error"));
            }
        }
        return dto;
    }

    public QueryResultDTO getQueryResult(String instanceId) {
        MilvusQueryEntry entry = activeQueries.get(instanceId);
        // Once the entry is gone, a history record answers. Without one the caller gets an empty
        // result, not an error.
        if (entry == null) {
            QueryResultDTO fromHistory = loadResultFromHistory(instanceId);
            if (fromHistory != null) return fromHistory;
            QueryResultDTO dto = new QueryResultDTO();
            dto.setColumns(Collections.emptyList());
            dto.setRows(Collections.emptyList());
            dto.setRowCount(0);
            return dto;
        }
        // While the job runs the caller gets an empty result and the entry is kept for the next
        // poll.
        if (!"TERMINATED".equals(entry.status)) {
            QueryResultDTO dto = new QueryResultDTO();
            dto.setColumns(Collections.emptyList());
            dto.setRows(Collections.emptyList());
            dto.setRowCount(0);
            return dto;
        }
        // The first fetch time is recorded once. It is also written into the job-info snapshot,
        // whose map getJobInfo hands out after the entry is removed.
        if (entry.fetchedAt == 0) {
            entry.fetchedAt = System.currentTimeMillis();
            Map<String, Object> cached = jobInfoCache.get(instanceId);
            if (cached != null) cached.put("fetchedAt", entry.fetchedAt);
        }
        // A failure is returned as a one-row "error" table and the entry is removed.
        if ("Failed".equals(entry.terminationStatus)) {
            QueryResultDTO dto = failedResult(entry.error);
            activeQueries.remove(instanceId);
            return dto;
        }
        // A successful or cancelled entry is removed here. A cancelled one has no result and
        // yields an empty DTO, and any later call for this id goes to history.
        activeQueries.remove(instanceId);
        return entry.result != null ? entry.result : new QueryResultDTO();
    }

    /** A one-row result whose "error" column holds the failure message. */
    private static QueryResultDTO failedResult(String error) {
        // The same error shape serves live failures and failures loaded from history.
        QueryResultDTO dto = new QueryResultDTO();
        List<QueryResultDTO.ColumnInfo> cols = new ArrayList<>();
        QueryResultDTO.ColumnInfo errCol = new QueryResultDTO.ColumnInfo();
        errCol.setName("error"); errCol.setType("STRING");
        cols.add(errCol);
        dto.setColumns(cols);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> errRow = new LinkedHashMap<>();
        errRow.put("error", error != null ? error : "Unknown error");
        rows.add(errRow);
        dto.setRows(rows);
        dto.setRowCount(1);
        return dto;
    }

    public void cancelInstance(String instanceId) {
        MilvusQueryEntry entry = activeQueries.get(instanceId);
        // Unknown or already finished instances are left untouched.
        if (entry == null) return;
        if ("TERMINATED".equals(entry.status)) return;
        // cancelRequested is set before status flips, so the worker's checkpoints and its catch
        // block see the cancellation.
        entry.cancelRequested = true;
        entry.terminationStatus = "Cancelled";
        entry.completedAt = System.currentTimeMillis();
        entry.status = "TERMINATED";
        // The snapshot is written immediately, so job info shows the cancellation even if the
        // worker never returns.
        jobInfoCache.put(entry.instanceId, buildJobInfoMap(entry));
        log.info("Cancelled Milvus script: instanceId={}", instanceId);
    }

    // ─────────────────────────── History Persistence ───────────────────────────

    private void persistSuccessHistory(MilvusQueryEntry entry) {
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            // History is keyed by instanceId, which lets loadResultFromHistory find it later by
            // the same id.
            entity.setId(entry.instanceId);
            entity.setSqlText(entry.script);
            entity.setConnectionId(entry.connectionId);
            entity.setStatus("success");
            entity.setTimestamp(entry.submittedAt);
            // Duration is measured from submission, so it includes time spent waiting for a pool
            // thread.
            entity.setDuration(entry.completedAt - entry.submittedAt);
            entity.setRowCount(entry.result != null ? entry.result.getRowCount() : 0);
            try {
                // If the columns cannot be serialized, "[]" is stored and the result itself is
                // still persisted.
                entity.setColumnsJson(objectMapper.writeValueAsString(
                        entry.result != null ? entry.result.getColumns() : Collections.emptyList()));
            } catch (Exception ser) { entity.setColumnsJson("[]"); }
            historyStorageService.persistResult(entity, entry.script, entry.result);
        } catch (Exception e) {
            log.warn("Milvus result persist failed (non-fatal): instanceId={}, {}", entry.instanceId, e.getMessage());
        }
    }

    private void persistFailureHistory(MilvusQueryEntry entry) {
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            entity.setId(entry.instanceId);
            entity.setSqlText(entry.script);
            entity.setConnectionId(entry.connectionId);
            // The "failed" status is the marker loadResultFromHistory checks to rebuild an error
            // result.
            entity.setStatus("failed");
            entity.setError(entry.error);
            entity.setTimestamp(entry.submittedAt);
            entity.setDuration(entry.completedAt - entry.submittedAt);
            entity.setRowCount(0);
            entity.setColumnsJson("[]");
            entity.setRowsJson("[]");
            historyStorageService.persistResult(entity, entry.script, emptyResult());
        } catch (Exception e) {
            log.warn("Milvus failure history persist failed (non-fatal): instanceId={}, {}", entry.instanceId, e.getMessage());
        }
    }

    private QueryResultDTO emptyResult() {
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(Collections.emptyList());
        dto.setRows(Collections.emptyList());
        dto.setRowCount(0);
        return dto;
    }

    private QueryResultDTO loadResultFromHistory(String instanceId) {
        try {
            // Any history record is resolved through the storage service by instance id, and a
            // missing record means null.
            QueryHistoryRepository.QueryHistoryEntity entity = historyStorageService.findByIdResolved(instanceId);
            if (entity == null) return null;
            // Failed records are rebuilt as the same one-row error table that getQueryResult
            // returns live.
            if ("failed".equals(entity.getStatus())) {
                return failedResult(entity.getError());
            }
            QueryResultDTO dto = new QueryResultDTO();
            // Columns are read back as ColumnInfo objects, and rows as raw Maps in stored JSON
            // order.
            if (entity.getColumnsJson() != null && !entity.getColumnsJson().isEmpty()) {
                dto.setColumns(objectMapper.readValue(entity.getColumnsJson(),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, QueryResultDTO.ColumnInfo.class)));
            } else { dto.setColumns(Collections.emptyList()); }
            if (entity.getRowsJson() != null && !entity.getRowsJson().isEmpty()) {
                dto.setRows(objectMapper.readValue(entity.getRowsJson(),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, Map.class)));
            } else { dto.setRows(Collections.emptyList()); }
            dto.setRowCount(entity.getRowCount());
            return dto;
        } catch (Exception e) {
            log.warn("Load Milvus result from history failed: instanceId={}, {}", instanceId, e.getMessage());
            return null;
        }
    }

    // ─────────────────────────── History Page Cache ───────────────────────────

    public Map<String, Object> getJobInfo(String instanceId) {
        MilvusQueryEntry entry = activeQueries.get(instanceId);
        // A live entry produces a freshly built map. Otherwise the last snapshot is returned, or
        // null when both are gone.
        if (entry != null) return buildJobInfoMap(entry);
        return jobInfoCache.get(instanceId);
    }

    private Map<String, Object> buildJobInfoMap(MilvusQueryEntry entry) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("instanceId", entry.instanceId);
        m.put("connectionId", entry.connectionId);
        m.put("database", entry.database);
        m.put("sql", entry.script);
        m.put("status", entry.status);
        m.put("terminationStatus", entry.terminationStatus);
        m.put("error", entry.error);
        m.put("submittedAt", entry.submittedAt);
        m.put("startedAt", entry.startedAt);
        m.put("completedAt", entry.completedAt);
        m.put("fetchedAt", entry.fetchedAt);
        // updateCount is always -1 and warnings always empty. These keys exist only to complete
        // the job-info shape.
        m.put("updateCount", -1);
        m.put("warnings", List.of());
        if (entry.result != null) {
            m.put("rowCount", entry.result.getRowCount());
            // Only the name and type of each column are exposed, with a null type shown as "".
            m.put("columns", entry.result.getColumns().stream().map(c -> {
                Map<String, Object> cm = new LinkedHashMap<>();
                cm.put("name", c.getName());
                cm.put("type", c.getType() == null ? "" : c.getType());
                return cm;
            }).collect(Collectors.toList()));
        } else {
            m.put("rowCount", 0);
            m.put("columns", Collections.emptyList());
        }
        return m;
    }

    // ─────────────────────────── Cleanup ───────────────────────────

    @Scheduled(fixedRate = 60_000)
    public void cleanupStaleQueries() {
        // Runs every 60 seconds. All ages are measured from submittedAt, not from completion.
        long now = System.currentTimeMillis();
        // Finished entries older than 30 minutes are dropped. Entries still running after 60
        // minutes are cancelled and evicted, so a job submitted 61 minutes ago goes in this pass.
        long ttlCutoff = now - 30 * 60_000L;
        long runningCutoff = now - 60 * 60_000L;
        // ConcurrentHashMap iterators are weakly consistent and support remove, so entries added
        // by concurrent submits during the sweep do not break the loop.
        Iterator<Map.Entry<String, MilvusQueryEntry>> it = activeQueries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MilvusQueryEntry> entry = it.next();
            MilvusQueryEntry q = entry.getValue();
            if ("TERMINATED".equals(q.status) && q.submittedAt < ttlCutoff) {
                it.remove();
            } else if ("RUNNING".equals(q.status) && q.submittedAt < runningCutoff) {
                // cancelInstance writes a fresh snapshot first, but its submittedAt is already
                // past the 30-minute cutoff. The removeIf below therefore drops it in the same
                // pass.
                cancelInstance(entry.getKey());
                it.remove();
                log.warn("Evicted long-running Milvus query (>60min): {}", entry.getKey());
            }
        }
        // Snapshots expire by their submittedAt value, which is a long autoboxed to Long when the
        // map was built.
        jobInfoCache.entrySet().removeIf(e -> {
            Object submitted = e.getValue().get("submittedAt");
            return submitted instanceof Long && (Long) submitted < ttlCutoff;
        });
        // schema 缓存同样按 60s TTL 清（lazy eviction 在 get 时已过滤，这里防止内存泄漏）
        schemaCache.entrySet().removeIf(e -> now - e.getValue().cachedAt() > SCHEMA_CACHE_TTL_MS);
    }

    // ─────────────────────────── Error Helpers ───────────────────────────

    /**
     * Milvus SDK 异常 → 友好中文（委托给 {@link MilvusErrors}）。
     */
    static String explainError(Exception e) {
        // Package-private and static, so any code in this package can produce the same readable
        // message for an exception.
        return MilvusErrors.friendly(e);
    }

    // ─────────────────────────── Internal Entry ───────────────────────────

    private static class MilvusQueryEntry {
        /**
         * instanceId, connectionId, script and database are set by submitScript before the entry
         * is published and never change after.
         */
        String instanceId;
        String connectionId;
        String script;
        String database;
        /**
         * status and cancelRequested are the only volatile fields. They carry state between the
         * worker thread and the threads that poll or cancel, and the other fields are written
         * before status changes.
         */
        volatile String status;
        volatile boolean cancelRequested;
        String terminationStatus;
        QueryResultDTO result;
        String error;
        /**
         * Timestamps are epoch milliseconds, and 0 means the step has not happened yet.
         * getQueryResult relies on that for fetchedAt.
         */
        long submittedAt;
        long startedAt;
        long completedAt;
        long fetchedAt;
    }

}

/*
 * Runs SQL against a configured data source on a background thread pool and lets callers poll,
 * fetch or cancel each run through a generated handle. submitSQL registers an entry in
 * activeQueries and hands it to executeQuery, which opens a connection, checks for cancellation
 * after each setup step, rejects multi-statement SQL, executes, converts the result, writes
 * success or failure to history, and only then marks the entry TERMINATED. Callers poll
 * getInstanceStatus or use executeSync, then call getQueryResult, which removes the entry; later
 * reads fall back to the persisted history. jobInfoCache keeps a snapshot of each finished entry
 * for getJobInfo, and a scheduled sweep evicts old finished entries and cancels runs that have
 * gone on too long.
 */
package com.mivelor.server.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.execution.ActionRiskClassifier;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.DefaultDataSourceClient;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.service.history.HistoryStorageService;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * JDBC 查询执行服务 —— JDBC 引擎的异步执行入口。
 *
 * 执行流程：
 * 1. submitSQL() 生成 instanceId（JDBC-xxx） → 提交到线程池 → 立即返回
 * 2. 后台线程通过 ConnectionService.getDataSourceClient() 获取 Connection → 创建 Statement → 执行 SQL
 * 3. 调用方通过 getInstanceStatus() 轮询状态直到 TERMINATED
 * 4. getQueryResult() 取回结果，取回后从 activeQueries 移除条目
 *
 * 并发：
 * - 每查询独享连接（stmt + conn），finally 中确保 close 执行
 *
 * 两阶段生命周期：
 * - 活跃态：RUNNING，Connection+Statement 有效
 * - 终态后：TERMINATED，连接已关闭，jobInfo 转入 jobInfoCache，
 *           result 保留在内存中供 getQueryResult 返回
 */
@Service
public class JdbcQueryService {

    private static final Logger log = LoggerFactory.getLogger(JdbcQueryService.class);

    /**
     * Supplies the DataSourceClient that executeQuery casts to get the connection and the
     * connection's default database.
     */
    private final ConnectionService connectionService;
    /**
     * Stores results on completion and serves them back through findByIdResolved once the
     * in-memory entry is gone.
     */
    private final HistoryStorageService historyStorageService;
    /**
     * Turns the column list into JSON for history and parses stored column and row JSON back in
     * loadResultFromHistory.
     */
    private final ObjectMapper objectMapper;

    /**
     * Keyed by instanceId, holding each run from submission until getQueryResult removes it or the
     * scheduled sweep evicts it. Request threads, worker threads and the scheduler all read and
     * write this map at the same time.
     */
    private final ConcurrentHashMap<String, JdbcQueryEntry> activeQueries = new ConcurrentHashMap<>();
    /**
     * Holds a snapshot map for every run that reaches TERMINATED. It outlives the activeQueries
     * entry and is pruned by the sweep 30 minutes after submission. getQueryResult patches
     * fetchedAt into it in place.
     */
    private final ConcurrentHashMap<String, Map<String, Object>> jobInfoCache = new ConcurrentHashMap<>();
    /**
     * A cached pool has no upper bound on threads, so each submission reuses an idle thread or
     * starts a new one. The threads are daemons so they don't keep the JVM alive, and all of them
     * share one name.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jdbc-query-executor");
        t.setDaemon(true);
        return t;
    });

    public JdbcQueryService(ConnectionService connectionService,
                            HistoryStorageService historyStorageService,
                            ObjectMapper objectMapper) {
        this.connectionService = connectionService;
        this.historyStorageService = historyStorageService;
        this.objectMapper = objectMapper;
    }

    /** 同步等待 JDBC 结果：提交后轮询状态，超时或中断时取消查询 */
    public QueryResultDTO executeSync(String connectionId, String sql, String database, int timeoutSec) {
        // Polls the shared entry every 200 ms instead of blocking on the future. For example,
        // timeoutSec 30 gives a deadline 30,000 ms ahead, which is about 150 polls.
        String instanceId = submitSQL(connectionId, sql, database);

        // Multiplying by 1000L keeps the arithmetic in long. A timeoutSec of zero or less skips
        // the loop entirely, so the query is cancelled at once and a timeout is thrown.
        long deadline = System.currentTimeMillis() + timeoutSec * 1000L;
        while (System.currentTimeMillis() < deadline) {
            JdbcQueryEntry entry = activeQueries.get(instanceId);
            // A missing entry means the handle was already fetched or evicted by
            // cleanupStaleQueries; a finished run is read back from history (a failure as its
            // error row), and one that never reached history surfaces as a lost handle.
            if (entry == null) {
                QueryResultDTO fromHistory = loadResultFromHistory(instanceId);
                if (fromHistory != null) return fromHistory;
                throw new RuntimeException("Query handle lost: " + instanceId);
            }
            // A Cancelled run set by cancelInstance has no error, so it reaches the caller as
            // "Query failed".
            if ("TERMINATED".equals(entry.status)) {
                if ("Success".equals(entry.terminationStatus)) {
                    // getQueryResult also removes the entry, so the handle is consumed here.
                    return getQueryResult(instanceId);
                }
                String err = entry.error != null ? entry.error : "Query failed";
                throw new RuntimeException(err);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored first, then the run is cancelled so the statement
                // doesn't keep running after the waiter has given up.
                cancelInstance(instanceId);
                throw new RuntimeException("Interrupted while awaiting JDBC query result");
            }
        }
        // Reaching the deadline cancels the run before throwing. The worker sees the flag or the
        // cancelled statement and does not write history for it.
        cancelInstance(instanceId);
        throw new RuntimeException("JDBC query timeout after " + timeoutSec + "s: " + instanceId);
    }

    /**
     * 提交 SQL 到线程池执行。
     * 立即返回 instanceId，后台线程异步执行，调用方通过轮询获取结果。
     */
    public String submitSQL(String connectionId, String sql, String database) {
        // The handle is the prefix plus the first 8 characters of a random UUID, for example
        // JDBC-3f2a9c1b.
        String instanceId = "JDBC-" + UUID.randomUUID().toString().substring(0, 8);

        JdbcQueryEntry entry = new JdbcQueryEntry();
        entry.instanceId = instanceId;
        entry.connectionId = connectionId;
        entry.sql = sql;
        entry.database = database;
        // The status is set before the entry is published, so a poller never reads a null status.
        entry.status = "RUNNING";
        entry.submittedAt = System.currentTimeMillis();

        // The entry is put in the map before the task starts, so both the worker and a poll made
        // right after return find it as RUNNING.
        activeQueries.put(instanceId, entry);

        // The returned future is dropped because executeQuery catches its own exceptions and
        // records the outcome on the entry.
        CompletableFuture.runAsync(() -> executeQuery(entry), executor);

        log.info("Submitted JDBC query: instanceId={}, connectionId={}", instanceId, connectionId);
        return instanceId;
    }

    /** 后台执行查询（异步，在线程池中运行） */
    private void executeQuery(JdbcQueryEntry entry) {
        // The gap between submittedAt and startedAt is the time spent waiting for a pool thread.
        entry.startedAt = System.currentTimeMillis();

        // Declared outside the try so the catch can pass it to explainJdbcError. It stays null if
        // the failure happens before the client is read.
        String defaultDatabase = null;
        try {
            DataSourceClient dsClient = connectionService.getDataSourceClient(entry.connectionId);

            // A client of any other type throws ClassCastException, which the catch below records
            // as a Failed run.
            defaultDatabase = ((DefaultDataSourceClient) dsClient).getDefaultDatabase();
            Connection conn = ((DefaultDataSourceClient) dsClient).getConnection();
            // The connection is published on the entry so the finally block can close it whichever
            // path ends the run.
            entry.connection = conn;
            if (entry.cancelRequested) {
                // 窗口 (a)：getConnection 返回之后、createStatement 之前取消。
                // 此时 entry.connection 已发布但 entry.statement 还是 null。
                // 关掉 connection，server 端会话随之释放。
                entry.terminationStatus = "Cancelled";
                entry.completedAt = System.currentTimeMillis();
                entry.status = "TERMINATED";
                try { conn.close(); } catch (SQLException ignored) {}
                entry.connection = null;
                log.info("JDBC query cancelled during connect: instanceId={}", entry.instanceId);
                return;
            }

            Statement stmt = conn.createStatement();
            entry.statement = stmt;
            if (entry.cancelRequested) {
                // 窗口 (b)：createStatement 之后、execute 之前取消。
                // entry.statement 已可见，调用 stmt.cancel() 兜底。
                try { stmt.cancel(); } catch (SQLException ignored) {}
                entry.terminationStatus = "Cancelled";
                entry.completedAt = System.currentTimeMillis();
                entry.status = "TERMINATED";
                try { conn.close(); } catch (SQLException ignored) {}
                entry.connection = null;
                log.info("JDBC query cancelled at statement-publish window: instanceId={}", entry.instanceId);
                return;
            }
            // When the driver's 300-second limit is reached, execute throws, and the catch records
            // the run as Failed.
            stmt.setQueryTimeout(300);    // 最大 5 分钟
            
            if (entry.cancelRequested) {
                // 窗口 (c)：setQueryTimeout 到 execute 之间取消。
                try { stmt.cancel(); } catch (SQLException ignored) {}
                entry.terminationStatus = "Cancelled";
                entry.completedAt = System.currentTimeMillis();
                entry.status = "TERMINATED";
                try { conn.close(); } catch (SQLException ignored) {}
                entry.connection = null;
                log.info("JDBC query cancelled pre-execute: instanceId={}", entry.instanceId);
                return;
            }

            // 只允许单条语句：多条语句直接拒绝并抛 SQLException，
            // 下方 catch 会把 status 设置成 TERMINATED + error。
            assertSingleStatement(entry.sql, conn);

            // execute returns true only when the first result is a result set, and only that first
            // result is read below.
            boolean hasResultSet = stmt.execute(entry.sql);

            // The warning chain is walked in driver order into the entry's list, which getJobInfo
            // exposes.
            SQLWarning w = stmt.getWarnings();
            while (w != null) {
                entry.warnings.add(w.getMessage());
                w = w.getNextWarning();
            }
            // updateCount keeps its -1 default for statements that return rows.
            if (!hasResultSet) {
                entry.updateCount = stmt.getUpdateCount();
            }

            if (hasResultSet) {
                ResultSet rs = stmt.getResultSet();
                QueryResultDTO result = extractResult(rs);
                entry.result = result;
            } else {
                QueryResultDTO result = new QueryResultDTO();
                result.setColumns(Collections.emptyList());
                result.setRows(Collections.emptyList());
                // For a non-query the update count becomes rowCount with no columns or rows. For
                // example, an UPDATE touching 3 rows gives rowCount 3.
                result.setRowCount(stmt.getUpdateCount());
                entry.result = result;
            }

            // The flag is read again because a cancel can arrive while execute finishes normally.
            // Such a run is labelled Cancelled and is not written to history.
            entry.terminationStatus = entry.cancelRequested ? "Cancelled" : "Success";
            entry.completedAt = System.currentTimeMillis();
            // status is the volatile field and is written last, so a poller that reads TERMINATED
            // also sees the result, the outcome and completedAt written above.
            entry.status = "TERMINATED";

            // 取消的查询结果可能不完整，不落历史
            if (!entry.cancelRequested) {
                persistSuccessHistory(entry);
            }

            log.info("JDBC query completed: instanceId={}, rows={}", entry.instanceId,
                    entry.result != null ? entry.result.getRowCount() : 0);

        } catch (Exception e) {
            // A cancel during execute usually surfaces here as a driver SQLException. The flag
            // turns it into Cancelled instead of Failed.
            entry.terminationStatus = entry.cancelRequested ? "Cancelled" : "Failed";
            entry.error = explainJdbcError(e, defaultDatabase);
            entry.completedAt = System.currentTimeMillis();
            entry.status = "TERMINATED";
            // 取消引起的异常不落失败历史
            if (!entry.cancelRequested) {
                persistFailureHistory(entry);
            }
            log.error("JDBC query failed: instanceId={}", entry.instanceId, e);
        } finally {
            // 终态后才缓存 jobInfo
            if ("TERMINATED".equals(entry.status)) {
                // Each return and catch path above sets TERMINATED before reaching here, so the
                // snapshot records the final outcome.
                jobInfoCache.put(entry.instanceId, buildJobInfoMap(entry));
            }

            // 关闭连接并清理 statement/connection 引用
            if (entry.connection != null) {
                try { entry.connection.close(); } catch (SQLException ignored) {}
                entry.connection = null;
                entry.statement = null;
            }
            // entry 保留在 activeQueries 中供 getInstanceStatus/getQueryResult 读取，
            // 由 getQueryResult 或 cleanupStaleQueries 移除。
        }
    }

    /**
     * 把 driver 抛出的"未选择/不存在数据库"类异常改写成可操作的提示。
     * PG: SQLSTATE 3D000；
     * MySQL: 错误码 1046。
     * 仅在连接未配置默认数据库时改写（实例级连接 + SQL 里写 db.table 是典型触发点），其他情况原样透传。
     */
    static String explainJdbcError(Exception e, String defaultDatabase) {
        // When the exception has no message, the exception's simple class name is used, for
        // example "NullPointerException".
        String raw = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // A non-blank default database means the connection already names a database, so the
        // driver message is returned unchanged.
        if (defaultDatabase != null && !defaultDatabase.isBlank()) return raw;

        // The whole cause chain is walked, so a SQLException wrapped in another exception still
        // matches, and the first matching link wins.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                SQLException se = (SQLException) t;
                // Either code on any SQLException in the chain is enough, whatever the other field
                // holds.
                if ("3D000".equals(se.getSQLState()) || se.getErrorCode() == 1046) {
                    // The driver message is kept first, and a fixed explanatory hint is appended
                    // after it.
                    return raw + " \u2014\u2014 \u8be5\u8fde\u63a5\u4e3a\u5b9e\u4f8b\u7ea7\u8fde\u63a5\uff08\u5efa\u8fde\u65f6\u672a\u6307\u5b9a\u9ed8\u8ba4\u6570\u636e\u5e93\uff09\uff0c"
                        + "SQL \u91cc\u7684\u8868\u540d\u9700\u5199\u6210 database.table \u9650\u5b9a\u540d\uff0c\u4f8b\u5982 SELECT * FROM my_db.my_table\u3002";
                }
            }
        }
        return raw;
    }

    public InstanceStatusDTO getInstanceStatus(String instanceId) {
        // UNKNOWN is returned both for a handle that never existed and for one already fetched or
        // evicted.
        JdbcQueryEntry entry = activeQueries.get(instanceId);
        if (entry == null) {
            InstanceStatusDTO dto = new InstanceStatusDTO();
            dto.setInstanceId(instanceId);
            dto.setStatus("UNKNOWN");
            return dto;
        }
        InstanceStatusDTO dto = new InstanceStatusDTO();
        dto.setInstanceId(instanceId);
        dto.setStatus(entry.status);

        // Success keeps the plain "TERMINATED" status. The other outcomes fold the reason into the
        // status text, for example error "syntax error" gives "TERMINATED: syntax error".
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
        JdbcQueryEntry entry = activeQueries.get(instanceId);
        if (entry == null) {
            // 内存中已无该条目时从历史记录取回
            QueryResultDTO fromHistory = loadResultFromHistory(instanceId);
            if (fromHistory != null) return fromHistory;
            // With nothing in memory or history, an empty result is returned instead of an error,
            // unlike executeSync, which throws.
            QueryResultDTO dto = new QueryResultDTO();
            dto.setColumns(Collections.emptyList());
            dto.setRows(Collections.emptyList());
            dto.setRowCount(0);
            return dto;
        }
        // A run that is still going gets an empty placeholder and is left in the map, so the
        // caller can fetch again later.
        if (!"TERMINATED".equals(entry.status)) {
            QueryResultDTO dto = new QueryResultDTO();
            dto.setColumns(Collections.emptyList());
            dto.setRows(Collections.emptyList());
            dto.setRowCount(0);
            return dto;
        }
        // 首次取回时记录 fetchedAt，并同步到 jobInfoCache，
        // 避免 getJobInfo 显示"已终止但从未 fetch"的快照。
        if (entry.fetchedAt == 0L) {
            entry.fetchedAt = System.currentTimeMillis();
            Map<String, Object> cached = jobInfoCache.get(instanceId);
            if (cached != null) {
                // The cached value is the mutable LinkedHashMap built by buildJobInfoMap, so it
                // can be updated in place. It is null if the worker hasn't written the snapshot
                // yet.
                cached.put("fetchedAt", entry.fetchedAt);
            }
        }
        // Cancelled runs skip this branch and fall through to the success path, which returns
        // whatever result exists. They were never written to history, so a later read gets nothing
        // back from it.
        if ("Failed".equals(entry.terminationStatus)) {
            QueryResultDTO dto = failedResult(entry.error);
            // 失败结果读取后移除条目（与 success 分支对齐），重复 remove 是幂等的。
            removeFailedHandleAfterRead(instanceId);
            return dto;
        }
        // Success 路径：结果已在执行完成时落历史，移除后仍可通过 loadResultFromHistory 取回。
        activeQueries.remove(instanceId);
        // A run cancelled before execute has no result, so a default DTO is returned.
        return entry.result != null ? entry.result : new QueryResultDTO();
    }

    /** A one-row result whose "error" column holds the failure message. */
    private static QueryResultDTO failedResult(String error) {
        // The shape matches what loadResultFromHistory builds for a failed record, so memory and
        // history reads return the same table.
        QueryResultDTO dto = new QueryResultDTO();
        List<QueryResultDTO.ColumnInfo> cols = new ArrayList<>();
        QueryResultDTO.ColumnInfo errCol = new QueryResultDTO.ColumnInfo();
        errCol.setName("error");
        errCol.setType("STRING");
        cols.add(errCol);
        dto.setColumns(cols);
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> errRow = new HashMap<>();
        errRow.put("error", error != null ? error : "Unknown error");
        rows.add(errRow);
        dto.setRows(rows);
        dto.setRowCount(1);
        return dto;
    }

    private void removeFailedHandleAfterRead(String instanceId) {
        activeQueries.remove(instanceId);
    }

    /** 成功结果写入历史；失败不影响查询本身 */
    private void persistSuccessHistory(JdbcQueryEntry entry) {
        // Any exception in this block is caught below, so a history failure never changes the
        // run's outcome.
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            entity.setId(entry.instanceId);
            entity.setSqlText(entry.sql);
            entity.setConnectionId(entry.connectionId);
            entity.setStatus("success");
            entity.setTimestamp(entry.submittedAt);
            // Duration counts from submission and so includes time spent waiting in the queue. For
            // example, submitted at 1000 and completed at 1450 gives 450 ms.
            entity.setDuration(entry.completedAt - entry.submittedAt);
            // This is the number of rows returned, at most 10,000, not the truncation total.
            entity.setRowCount(entry.result != null ? entry.result.getRowCount() : 0);
            try {
                // Only the columns are put on the entity here; the rows go to persistResult as the
                // result object.
                entity.setColumnsJson(objectMapper.writeValueAsString(
                    entry.result != null ? entry.result.getColumns() : Collections.emptyList()));
            } catch (Exception ser) {
                // If the columns can't be serialized, "[]" is stored so the record is still
                // written.
                entity.setColumnsJson("[]");
            }
            historyStorageService.persistResult(entity, entry.sql, entry.result);
        } catch (Exception e) {
            log.warn("JDBC result persist failed (non-fatal): instanceId={}, {}", entry.instanceId, e.getMessage());
        }
    }

    /** 失败记录写入历史，只带错误信息和空结果 */
    private void persistFailureHistory(JdbcQueryEntry entry) {
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            entity.setId(entry.instanceId);
            entity.setSqlText(entry.sql);
            entity.setConnectionId(entry.connectionId);
            // loadResultFromHistory checks for this exact "failed" string to rebuild the error
            // table.
            entity.setStatus("failed");
            entity.setError(entry.error);
            entity.setTimestamp(entry.submittedAt);
            entity.setDuration(entry.completedAt - entry.submittedAt);
            entity.setRowCount(0);
            entity.setColumnsJson("[]");
            entity.setRowsJson("[]");
            // The record is built with empty columns, rows and result, so a later read of a failed
            // run yields only its error.
            historyStorageService.persistResult(entity, entry.sql, emptyResult());
        } catch (Exception e) {
            log.warn("JDBC failure history persist failed (non-fatal): instanceId={}, {}", entry.instanceId,
                e.getMessage());
        }
    }

    private QueryResultDTO emptyResult() {
        QueryResultDTO dto = new QueryResultDTO();
        dto.setColumns(Collections.emptyList());
        dto.setRows(Collections.emptyList());
        dto.setRowCount(0);
        return dto;
    }

    /**
     * 从已落盘的历史记录恢复结果，用于 activeQueries 中已无该条目的情况。
     * 找不到或解析失败时返回 null。
     */
    private QueryResultDTO loadResultFromHistory(String instanceId) {
        try {
            QueryHistoryRepository.QueryHistoryEntity entity =
                historyStorageService.findByIdResolved(instanceId);
            if (entity == null) return null;
            // A failed record is rebuilt as the same one-row error table that getQueryResult
            // returns from memory.
            if ("failed".equals(entity.getStatus())) {
                return failedResult(entity.getError());
            }
            QueryResultDTO dto = new QueryResultDTO();
            // A null or empty column string gives an empty list instead of a parse error.
            if (entity.getColumnsJson() != null && !entity.getColumnsJson().isEmpty()) {
                dto.setColumns(objectMapper.readValue(entity.getColumnsJson(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, QueryResultDTO.ColumnInfo.class)));
            } else {
                dto.setColumns(Collections.emptyList());
            }
            if (entity.getRowsJson() != null && !entity.getRowsJson().isEmpty()) {
                // Rows come back as plain maps with Jackson's default value types. Values that
                // extractResult turned into strings come back as strings.
                dto.setRows(objectMapper.readValue(entity.getRowsJson(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, Map.class)));
            } else {
                dto.setRows(Collections.emptyList());
            }
            dto.setRowCount(entity.getRowCount());
            return dto;
        } catch (Exception e) {
            // A lookup or parse error is logged and becomes null, which callers treat as "not in
            // history".
            log.warn("Load JDBC result from history failed: instanceId={}, {}", instanceId, e.getMessage());
            return null;
        }
    }

    /**
     * 构建查询结果 DTO：最多保留前 {@code maxRows} 行，超出时标记
     * {@code truncated=true}，并继续向后计数得到 totalRowCount；
     * 计数达到 {@code countCap} 后停止，此时 totalRowCountCapped=true，
     * totalRowCount 仅为下界（lower bound）。
     */
    private QueryResultDTO extractResult(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();

        List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= columnCount; i++) {
            QueryResultDTO.ColumnInfo col = new QueryResultDTO.ColumnInfo();
            // Rows are keyed by column name, so a repeated label gets a numeric suffix starting at
            // 2: a join selecting both tables' id gives "id" and "id_2".
            String name = metaData.getColumnLabel(i);
            // Each clash retries from the original label with the next suffix. For example, labels
            // id, name, id, id become id, name, id_2, id_3.
            for (int suffix = 2; names.contains(name); suffix++) name = metaData.getColumnLabel(i) + "_" + suffix;
            names.add(name);
            col.setName(name);
            col.setType(metaData.getColumnTypeName(i));
            // Both type fields get the driver's type name.
            col.setOdpsType(metaData.getColumnTypeName(i));
            columns.add(col);
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        int rowCount = 0;
        int maxRows = 10000;    // 只返回前 maxRows 行，其余仅统计总数
        boolean stoppedByCap = false;
        while (rs.next()) {
            // The check comes before reading the row. The 10,001st row has already been fetched by
            // rs.next but is not stored, which is why counting resumes at maxRows + 1.
            if (rowCount >= maxRows) {
                // 提前 break 走这里，不设 rowCount++；rowCount 仅代表实际返回的行数。
                stoppedByCap = true;
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++) {
                String colName = names.get(i - 1);
                Object value = rs.getObject(i);
                // Long and BigInteger values are turned into strings, while Integer, BigDecimal
                // and other types stay as returned by the driver.
                if (value instanceof Long || value instanceof BigInteger) value = String.valueOf(value);
                if (value instanceof Timestamp) value = value.toString();
                // Binary values are replaced by a size label, for example 16 bytes gives "[BLOB:16
                // bytes]".
                if (value instanceof byte[]) value = "[BLOB:" + ((byte[]) value).length + " bytes]";
                row.put(colName, value);
            }
            rows.add(row);
            rowCount++;
        }

        QueryResultDTO result = new QueryResultDTO();
        result.setColumns(columns);
        result.setRows(rows);
        result.setRowCount(rowCount);
        if (stoppedByCap) {
            // 触发截断的那一行已读出，因此从 maxRows + 1 开始继续计数剩余行。
            long total = maxRows + 1;
            long countCap = 50_000L;        // 避免无限计数
            boolean countCapped = false;
            try {
                while (total < countCap && rs.next()) total++;
                if (total == countCap && rs.next()) {
                    total++;
                    countCapped = true;
                }
            } catch (SQLException countErr) {
                // 计数失败时降级而不是抛出，total 视为下界
                countCapped = true;
                log.warn("JDBC truncation total-count failed: instanceRows={}, {}", rowCount, countErr.getMessage());
            }
            // rowCount stays at the 10,000 rows returned, while totalRowCount carries the larger
            // count.
            result.setTruncated(true);
            result.setTotalRowCount(total);
            result.setTotalRowCountCapped(countCapped);
            log.warn("JDBC result truncated at maxRows={}: totalRowCount={}(lower bound if capped)",
                maxRows, total);
        }
        return result;
    }

    /** 查询作业详情：活跃条目实时构建，否则读取 jobInfoCache */
    public Map<String, Object> getJobInfo(String instanceId) {
        // A live entry gives a fresh map built from the current fields. After removal the cached
        // snapshot is used, and null is returned when neither exists.
        JdbcQueryEntry entry = activeQueries.get(instanceId);
        if (entry != null) {
            return buildJobInfoMap(entry);
        }
        return jobInfoCache.get(instanceId);
    }

    private Map<String, Object> buildJobInfoMap(JdbcQueryEntry entry) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("instanceId", entry.instanceId);
        m.put("connectionId", entry.connectionId);
        m.put("database", entry.database);
        m.put("sql", entry.sql);
        m.put("status", entry.status);
        m.put("terminationStatus", entry.terminationStatus);
        m.put("error", entry.error);
        m.put("submittedAt", entry.submittedAt);
        m.put("startedAt", entry.startedAt);
        m.put("completedAt", entry.completedAt);
        m.put("fetchedAt", entry.fetchedAt);
        m.put("updateCount", entry.updateCount);
        // The entry's own warnings list is put in the map, not a copy.
        m.put("warnings", entry.warnings);
        if (entry.result != null) {
            m.put("rowCount", entry.result.getRowCount());
            // Columns are reduced to name and type, and a null type becomes "".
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

    /**
     * 每分钟执行一次：
     *  - 已终态 entry 超过 30 分钟 TTL → 从 activeQueries 清理，jobInfoCache 同样按 30 分钟清理；
     *  - RUNNING entry 超过 60 分钟 → 取消并移除，兜底覆盖长期未结束的查询。
     */
    @Scheduled(fixedRate = 60000)
    public void cleanupStaleQueries() {
        long now = System.currentTimeMillis();
        // Both cutoffs are measured from submission time. 30 * 60 * 1000 is 1,800,000 ms, which
        // fits in an int.
        long ttlCutoff = now - 30 * 60 * 1000;
        long runningCutoff = now - 60 * 60 * 1000;
        // The ConcurrentHashMap iterator supports remove and does not throw
        // ConcurrentModificationException when other threads add entries during the sweep.
        Iterator<Map.Entry<String, JdbcQueryEntry>> it = activeQueries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JdbcQueryEntry> entry = it.next();
            JdbcQueryEntry q = entry.getValue();
            if ("TERMINATED".equals(q.status) && q.submittedAt < ttlCutoff) {
                it.remove();
                log.debug("Cleaned up stale JDBC query: {}", entry.getKey());
                continue;
            }
            if ("RUNNING".equals(q.status) && q.submittedAt < runningCutoff) {
                // cancelInstance looks the entry up by key, so it has to run before it.remove, or
                // it would find nothing and do nothing.
                cancelInstance(entry.getKey());    // 复用 cancelInstance 的 stmt.cancel 路径
                it.remove();
                log.warn("Evicted long-running JDBC query (>60min): {}", entry.getKey());
            }
        }
        jobInfoCache.entrySet().removeIf(e -> {
            // submittedAt is stored autoboxed as a Long by buildJobInfoMap, so the instanceof
            // check matches every snapshot built there.
            Object ts = e.getValue().get("submittedAt");
            return ts instanceof Long && (Long) ts < ttlCutoff;
        });
    }

    /** 取消运行中的查询：设置取消标志，调用 Statement.cancel()，并标记终态。连接由执行线程关闭。 */
    public void cancelInstance(String instanceId) {
        // A missing or already terminated entry returns at once, so repeated cancels are no-ops.
        JdbcQueryEntry entry = activeQueries.get(instanceId);
        if (entry == null) return;
        if ("TERMINATED".equals(entry.status)) {
            // 已经终结，幂等处理
            return;
        }
        // 1. 标记取消标志：执行线程在尚未拿到 statement 的窗口内也能识别取消。
        entry.cancelRequested = true;
        // 2. statement 已发布时让驱动发送 cancel；失败只记录日志。
        if (entry.statement != null) {
            try {
                // While execute is blocked, the driver's cancel makes it throw, and the worker's
                // catch then sees the flag and records the run as Cancelled.
                entry.statement.cancel();
                log.info("Cancelled JDBC query: instanceId={}", instanceId);
            } catch (SQLException e) {
                log.warn("Failed to cancel JDBC query: instanceId={}", instanceId, e);
            }
        }
        // 3. 最后标记终结状态
        entry.terminationStatus = "Cancelled";
        // A poller can see TERMINATED here while the worker is still closing the connection. The
        // worker later writes the same outcome again.
        entry.status = "TERMINATED";
    }

    /**
     * 入口 SQL 必须是单条语句：
     *   - 非 PG 方言：用 {@link
     *     ActionRiskClassifier#splitStatementsForFingerprint}。
     *   - PG 方言（PgJDBC 驱动）：用 PG 驱动自带的解析器。
     * 切出后若 &gt; 1 段，抛出 SQLException。
     */
    static void assertSingleStatement(String sql, Connection conn) throws SQLException {
        // Null or blank SQL returns without any check and is passed on to the driver as is.
        if (sql == null || sql.isBlank()) return;
        boolean pg = false;
        try {
            DatabaseMetaData md = conn.getMetaData();
            String driver = md != null ? md.getDriverName() : null;
            // The driver name is lower-cased with Locale.ROOT so the "postgres" match doesn't
            // depend on the server's default locale.
            pg = driver != null && driver.toLowerCase(Locale.ROOT).contains("postgres");
        } catch (Exception ignored) {
            // 无法判定方言时按非 PG 处理，由 ActionRiskClassifier 切分
        }

        int segments;
        if (pg) {
            try {
                // The standard_conforming_strings setting changes how backslashes in string
                // literals are read, so the parser needs it to find statement boundaries
                // correctly.
                boolean scs = conn.unwrap(BaseConnection.class).getStandardConformingStrings();
                segments = Parser.parseJdbcSql(
                    sql, scs, false, true, false, false, new String[0]).size();
            } catch (Exception e) {
                // 解析失败则拒绝执行：未识别 = 不安全。
                throw new SQLException("MULTI_STATEMENT_GUARD: SQL \u89e3\u6790\u5931\u8d25\uff0c\u6309\u62d2\u7edd\u6267\u884c\u5904\u7406", e);
            }
        } else {
            segments = ActionRiskClassifier
                .splitStatementsForFingerprint(sql).size();
        }

        // Any count above one throws, and the message includes the count, for example "2" for two
        // statements. The catch in executeQuery turns this into a Failed run.
        if (segments > 1) {
            throw new SQLException("MULTI_STATEMENT_SQL: \u4ec5\u652f\u6301\u5355\u6761\u8bed\u53e5\u6267\u884c\uff08\u8bcd\u6cd5\u5207\u51fa "
                + segments + " \u6bb5\uff09");
        }
    }

    /**
     * One mutable record per run, shared by the submitting thread, the worker, pollers,
     * cancelInstance and the scheduled sweep.
     */
    private static class JdbcQueryEntry {
        String instanceId;
        String connectionId;
        String sql;
        String database;
        /**
         * Only status and cancelRequested are volatile; the outcome fields are written before
         * status becomes TERMINATED, so a poller that reads TERMINATED also sees them.
         */
        volatile String status;
        volatile boolean cancelRequested;
        String terminationStatus;
        QueryResultDTO result;
        String error;
        long submittedAt;
        long startedAt;
        long completedAt;
        long fetchedAt;
        /**
         * -1 is the JDBC value for "no update count", and it stays unless the statement returned
         * no result set.
         */
        int updateCount = -1;
        List<String> warnings = new ArrayList<>();
        /**
         * Set by the worker while the run is active and nulled once closed. cancelInstance reads
         * statement to send the driver cancel.
         */
        Connection connection;
        Statement statement;
    }
}

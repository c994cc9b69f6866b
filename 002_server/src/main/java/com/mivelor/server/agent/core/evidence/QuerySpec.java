/*
 * Describes one Worker query with its id, purpose, SQL, expected columns, row cap, timeout and
 * partition or full-scan flags. Static helpers judge a result receipt map and project it to a
 * handle. isCompleteReceipt decides whether a receipt is successful, publishable and untruncated.
 * receiptHandle copies only whitelisted keys. The agg and detail factories build specs with 100 or
 * 30 max rows, a 60-second timeout, a required partition filter and no full scan.
 */
package com.mivelor.server.agent.core.evidence;

import com.mivelor.server.agent.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker 查询规约。
 */
public record QuerySpec(
        String id,
        String purpose,
        String sql,
        List<String> expectedColumns,
        /** 最大返回行数 */
        int maxRows,
        /** 查询超时（毫秒） */
        int timeoutMs,
        /** 是否要求分区过滤 */
        boolean requiresPartition,
        /** 是否允许全表扫描 */
        boolean allowFullScan) {

    /** 默认查询超时（毫秒） */
    public static final int DEFAULT_TIMEOUT_MS = 60_000;
    /**
     * Row caps used as maxRows by the agg (aggregated) and detail factories.
     */
    public static final int DEFAULT_AGG_LIMIT = 100;
    public static final int DEFAULT_DETAIL_LIMIT = 30;

    /** Receipt 的 refs-only 投影字段白名单，不含 preview rows。 */
    private static final List<String> HANDLE_FIELDS = List.of(
            "id", "queryId", "purpose",
            "sql", "parentToolCallId", "toolUseId", "toolCallId", "turnId", "status", "success", "async", "asyncFutureId", "asyncToolCallId", "asyncOriginTurnId", "instanceId",
            "resultRef", "sourceId", "truncated", "rowCount", "totalRowCount", "duration", "durationMs",
            "error", "errorCode", "errorType", "retryable", "persistenceError",
            "running", "cancelled", "blocked", "waitingConfirmation", "awaitingToolConfirmation", "suspended");

    public static boolean isCompleteReceipt(Map<String, Object> receipt) {
        // Any failure flag, a persistence error or a non-publishable result makes the receipt
        // incomplete before the rows are inspected.
        if (!Boolean.TRUE.equals(receipt.get("success"))
                || !SessionManager.isPublishableQueryResult(receipt)
                || Boolean.TRUE.equals(receipt.get("truncated"))
                || receipt.containsKey("persistenceError")) {
            return false;
        }
        // "rows" must hold a List once the checks above pass. A missing key makes this
        // cast-and-size throw NullPointerException.
        int rows = ((List<?>) receipt.get("rows")).size();
        // A rowCount that differs from the rows returned means the receipt is incomplete. With 50
        // rows, rowCount 50 passes but rowCount 60 fails.
        if (receipt.get("rowCount") instanceof Number n && n.longValue() != rows) {
            return false;
        }
        // A totalRowCount above the rows returned means only part of the result is present. With
        // 50 rows, 120 fails and 50 passes.
        if (receipt.get("totalRowCount") instanceof Number n && n.longValue() > rows) {
            return false;
        }
        return true;
    }

    /** 提取 refs-only 投影 handle，不含 preview rows。 */
    public static Map<String, Object> receiptHandle(Map<String, Object> receipt) {
        // The output keeps the whitelist order. Keys absent from the receipt are skipped, but a
        // key present with a null value is copied. The rows are never copied.
        Map<String, Object> handle = new LinkedHashMap<>();
        for (String key : HANDLE_FIELDS) {
            if (receipt.containsKey(key)) {
                handle.put(key, receipt.get(key));
            }
        }
        return handle;
    }

    public static QuerySpec agg(String id, String purpose, String sql, List<String> expectedColumns) {
        return new QuerySpec(id, purpose, sql, expectedColumns, DEFAULT_AGG_LIMIT, DEFAULT_TIMEOUT_MS, true, false);
    }

    public static QuerySpec detail(String id, String purpose, String sql, List<String> expectedColumns) {
        return new QuerySpec(id, purpose, sql, expectedColumns, DEFAULT_DETAIL_LIMIT, DEFAULT_TIMEOUT_MS, true, false);
    }
}

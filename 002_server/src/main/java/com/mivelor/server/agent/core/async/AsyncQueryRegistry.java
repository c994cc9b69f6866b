/*
 * Tracks asynchronous SQL queries per session in one concurrent map keyed by a generated id, and
 * turns each query's future completion into a status of the handle. register creates an Entry and
 * attaches a completion listener that writes result, error, timestamps and a terminal status.
 * Readers use listBySession-based queries to find, wait on, cancel, describe or drain those
 * entries. drainCompletedUnsurfaced marks each finished entry as surfaced, once, under the entry's
 * own lock. snapshot and restore move entries across sessions as plain maps, and syncToPlan copies
 * their state onto the async steps of an execution plan.
 */
package com.mivelor.server.agent.core.async;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 异步查询注册中心 —— session 级生命周期。
 *
 * <h3>线程模型</h3>
 *
 * <ul>
 *   <li>entries map 用 ConcurrentHashMap；handle 状态字段在 future 完成监听线程写，surfaced flag 在调用方线程写，
 *       均为 volatile；</li>
 *   <li>drainCompletedUnsurfaced 内对每个 entry 加 entry 级 synchronized，防止 surfaced flag 双写。</li>
 * </ul>
 */
@Component
public class AsyncQueryRegistry {

    private static final Logger log = LoggerFactory.getLogger(AsyncQueryRegistry.class);

    /**
     * handle 生命周期状态。COMPLETED/FAILED/CANCELLED 为终态。
     */
    public enum Status {
        /** 已注册未启动 */
        SUBMITTED,
        /** future 在跑 */
        RUNNING,
        /** future 正常完成 */
        COMPLETED,
        /** future 异常完成 */
        FAILED,
        /** future 被取消 */
        CANCELLED
    }

    /**
     * 单次异步查询的 handle。
     *
     * <p>字段约束：
     * <ul>
     *   <li>构造后只读引用字段：asyncFutureId / sessionId / planStepId / instanceId / connectionId / sql /
     *       future / submittedAtMs；</li>
     *   <li>状态字段（status / result / error / completedAtMs / surfaced）由 future tracking 与
     *       surface 流程改写，用 volatile 保证可见性。</li>
     * </ul>
     */
    public static class Entry {
        /** 唯一 id */
        private final String asyncFutureId;
        /** 与 SessionManager 的 session id 一致 */
        private final String sessionId;
        /** 提交侧 plan step id（可空） */
        private final String planStepId;
        /** thread / instance id */
        private final String instanceId;
        /** JDBC connection id */
        private final String connectionId;
        /** SQL 文本（snapshot 持久化 + 复用检测都用它） */
        private final String sql;
        /** 提交该 async 工具的 LLM tool_call id（可空） */
        private final String toolCallId;
        /** 该 step 在 plan 内的序号（snapshot/事件用；可空） */
        private final Integer planStepIndex;
        /** 提交时间（毫秒）—— snapshot 持久化保留原值。 */
        private final long submittedAtMs;
        /** 真正的 future —— whenComplete 监听其 completion 写回 status/result/error/completedAtMs */
        private final CompletableFuture<Map<String, Object>> future;

        /** 状态字段：由 future tracking lambda + drainCompletedUnsurfaced 写 */
        private volatile Status status = Status.SUBMITTED;
        /**
         * Written by the completion listener, and by replaceCompletedResult after completion; null
         * while the query is still running or when it failed.
         */
        private volatile Map<String, Object> result;
        private volatile String error;
        /**
         * Stays 0 until the future completes, so toEventPayload treats any value above 0 as
         * "finished" and only then reports a duration.
         */
        private volatile long completedAtMs;
        /** done 的 entry 是否已经被 push 给 LLM 过（防止重复 push）。 */
        private volatile boolean surfaced;
        /** 异步查询真正归属的用户 turn。一旦绑定不可更换。 */
        private volatile String originTurnId;

        public String getOriginTurnId() { return originTurnId; }

        /**
         * Synchronized on the entry, the same monitor that drainCompletedUnsurfaced and
         * replaceCompletedResult lock, so binding cannot interleave with a drain. Binding only
         * happens when turnId is non-blank and originalToolCallId equals this entry's own
         * toolCallId. An entry registered without a toolCallId therefore never gets an origin
         * turn. The first turn that passes wins, and later calls with the same turn do nothing.
         */
        public synchronized void bindOriginTurn(String turnId, String originalToolCallId) {
            if (turnId == null || turnId.isBlank()
                    || toolCallId == null
                    || !toolCallId.equals(originalToolCallId)) {
                // 非 async 提交工具永远不能成为异步 handle 的 origin turn。
                return;
            }
            // Example: bind("t1", "call-7") on an entry whose toolCallId is "call-7" sets t1. A
            // second bind("t1", "call-7") is a no-op, and bind("t2", "call-7") throws.
            if (originTurnId == null) {
                originTurnId = turnId;
            } else if (!originTurnId.equals(turnId)) {
                // A mismatch is an error rather than a silent ignore, so a handle cannot be
                // claimed by two different user turns.
                throw new IllegalStateException("Async query origin turn cannot change");
            }
        }

        /**
         * Used by register: status starts as SUBMITTED from the field initializer, and the submit
         * time is taken here rather than passed in.
         */
        private Entry(String asyncFutureId, String sessionId, String planStepId,
                      String instanceId, String connectionId, String sql,
                      String toolCallId, Integer planStepIndex,
                      CompletableFuture<Map<String, Object>> future) {
            this.asyncFutureId = asyncFutureId;
            this.sessionId = sessionId;
            this.planStepId = planStepId;
            this.instanceId = instanceId;
            this.connectionId = connectionId;
            this.sql = sql;
            this.toolCallId = toolCallId;
            this.planStepIndex = planStepIndex;
            // listBySession sorts on this wall-clock value, so it sets the order every list and
            // drain returns. When two values are equal, their order follows the map's iteration
            // order.
            this.submittedAtMs = System.currentTimeMillis();
            this.future = future;
        }

        /**
         * 反序列化构造。把 snapshot 持久化字段直接灌回。
         * surfaced / originTurnId 由外部写。
         */
        Entry(String asyncFutureId, String sessionId, String planStepId,
              String instanceId, String connectionId, String sql,
              String toolCallId, Integer planStepIndex, long submittedAtMs,
              Status status, Map<String, Object> result, String error,
              long completedAtMs, CompletableFuture<Map<String, Object>> future) {
            this.asyncFutureId = asyncFutureId;
            this.sessionId = sessionId;
            this.planStepId = planStepId;
            this.instanceId = instanceId;
            this.connectionId = connectionId;
            this.sql = sql;
            this.toolCallId = toolCallId;
            this.planStepIndex = planStepIndex;
            this.submittedAtMs = submittedAtMs;
            // A snapshot without a usable status comes back as SUBMITTED, which restore then
            // treats as in flight.
            this.status = (status != null) ? status : Status.SUBMITTED;
            this.result = result;
            this.error = error;
            this.completedAtMs = completedAtMs;
            this.future = future;
        }

        public String getAsyncFutureId() { return asyncFutureId; }
        public String getSessionId() { return sessionId; }
        public String getPlanStepId() { return planStepId; }
        public String getInstanceId() { return instanceId; }
        public String getConnectionId() { return connectionId; }
        public String getSql() { return sql; }
        public String getToolCallId() { return toolCallId; }
        public Integer getPlanStepIndex() { return planStepIndex; }
        public long getSubmittedAtMs() { return submittedAtMs; }
        public Status getStatus() { return status; }
        public Map<String, Object> getResult() { return result; }
        public String getError() { return error; }
        public long getCompletedAtMs() { return completedAtMs; }
        public CompletableFuture<Map<String, Object>> getFuture() { return future; }

        /**
         * 是否已终态（完成/失败/取消）。
         */
        public boolean isTerminal() {
            // SUBMITTED and RUNNING are the non-terminal states. Within this class RUNNING only
            // appears on entries rebuilt by restore.
            return status == Status.COMPLETED || status == Status.FAILED || status == Status.CANCELLED;
        }

        /** 转事件 payload。 */
        public Map<String, Object> toEventPayload() {
            // An insertion-ordered map keeps event keys in a fixed order. connectionId, sql and
            // result are left out of the event view; optional fields appear only when set.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("asyncFutureId", asyncFutureId);
            m.put("sessionId", sessionId);
            m.put("planStepId", planStepId);
            m.put("instanceId", instanceId);
            if (toolCallId != null) {
                m.put("toolCallId", toolCallId);
            }
            if (planStepIndex != null) {
                m.put("planStepIndex", planStepIndex);
            }
            m.put("status", status.name());
            m.put("submittedAtMs", submittedAtMs);
            // Example: submitted at 1000 and completed at 1750 gives durationMs 750. An entry
            // still at 0 gets neither key.
            if (completedAtMs > 0) {
                m.put("completedAtMs", completedAtMs);
                m.put("durationMs", completedAtMs - submittedAtMs);
            }
            if (error != null) {
                m.put("error", error);
            }
            return m;
        }
    }

    private SessionManager sessionManager;

    @Autowired
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** asyncFutureId → Entry（全局唯一，session 之间 id 不重叠）。 */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    // ===========================================================================
    // 注册 + future tracking
    // ===========================================================================

    /**
     * 注册一个刚提交的异步查询。注册后立即挂 whenComplete 监听 future completion，
     * 自动把 status 推到 COMPLETED/FAILED/CANCELLED，无需 caller 轮询。
     *
     * @return 新分配的 asyncFutureId
     */
    public String register(String sessionId,
                           String planStepId,
                           String instanceId,
                           String connectionId,
                           String sql,
                           CompletableFuture<Map<String, Object>> future) {
        // Registers with no toolCallId and no planStepIndex, so the resulting entry can never bind
        // an origin turn.
        return register(sessionId, planStepId, instanceId, connectionId, sql, future, null, null);
    }

    /**
     * 注册一个刚提交的异步查询，并记录出处。
     *
     * @param toolCallId    提交该 async 工具的 LLM tool_call id；可空
     * @param planStepIndex 该 step 在 plan 内的序号；可空
     */
    public String register(String sessionId,
                           String planStepId,
                           String instanceId,
                           String connectionId,
                           String sql,
                           CompletableFuture<Map<String, Object>> future,
                           String toolCallId,
                           Integer planStepIndex) {
        // Both checks run before an id is generated, so bad input leaves the map untouched.
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId 不能为空");
        }
        if (future == null) {
            throw new IllegalArgumentException("future 不能为空");
        }
        // The id is "afut-" followed by a random UUID, which makes it unique across all sessions
        // sharing this map.
        String asyncFutureId = "afut-" + UUID.randomUUID();
        Entry entry = new Entry(asyncFutureId, sessionId, planStepId, instanceId, connectionId, sql,
                toolCallId, planStepIndex, future);
        // The entry is stored before the listener is attached. If the future is already done, the
        // listener runs right away on this thread, and register returns an entry that is already
        // terminal.
        entries.put(asyncFutureId, entry);

        // future tracking：完成时自动写回 status/result/error/completedAt
        trackCompletion(entry);

        log.info("[AsyncQueryRegistry] registered asyncFutureId={} sessionId={} planStepId={} instanceId={}",
                asyncFutureId, sessionId, planStepId, instanceId);
        return asyncFutureId;
    }

    /** 给 future 挂完成监听，把完成态同步到 entry.status/result/error/completedAtMs。
     *  抽出来供 register（新注册）与 restore（恢复 SUBMITTED/RUNNING entry）共用。 */
    private static void trackCompletion(Entry entry) {
        // The callback runs on the thread that completes the future, or immediately on the caller
        // if it is already complete. Result and error are written before status, so any thread
        // that reads a terminal status through the volatile field also sees them. completedAtMs is
        // written first of all.
        entry.future.whenComplete((res, err) -> {
            entry.completedAtMs = System.currentTimeMillis();
            // An exceptional completion maps a CancellationException, which is what cancel
            // delivers, to CANCELLED. Every other exception maps to FAILED, and its message,
            // possibly null, is kept as the error.
            if (err != null) {
                entry.error = err.getMessage();
                entry.status = (err instanceof CancellationException)
                        ? Status.CANCELLED
                        : Status.FAILED;
                log.warn("[AsyncQueryRegistry] future 失败 asyncFutureId={} status={} error={}",
                        entry.asyncFutureId, entry.status, err.getMessage());
            } else {
                // A normal completion is classified from flags in the result map. cancelled=true
                // wins first. Next, a Boolean success=false means FAILED and copies "error".
                // Anything else, including a null map or a map without "success", is COMPLETED.
                entry.result = res;
                // 结果里 success=false 也算 FAILED，cancelled=true 算 CANCELLED
                Object successFlag = res != null ? res.get("success") : null;
                Object cancelledFlag = res != null ? res.get("cancelled") : null;
                if (Boolean.TRUE.equals(cancelledFlag)) {
                    entry.status = Status.CANCELLED;
                } else if (successFlag instanceof Boolean b && !b) {
                    entry.status = Status.FAILED;
                    Object errMsg = res != null ? res.get("error") : null;
                    if (errMsg != null) {
                        entry.error = String.valueOf(errMsg);
                    }
                } else {
                    entry.status = Status.COMPLETED;
                }
                log.info("[AsyncQueryRegistry] future 完成 asyncFutureId={} status={} planStepId={}",
                        entry.asyncFutureId, entry.status, entry.planStepId);
            }
        });
    }

    /** 查询单个 handle，未命中返回空。 */
    public Optional<Entry> get(String asyncFutureId) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        if (asyncFutureId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(entries.get(asyncFutureId));
    }

    /**
     * 按 SQL 在 session 内查找 in-flight handle（尚未终态）。
     *
     * <p>命中则可复用既有 future 而非重启同 SQL。
     *
     * <p>SQL 比对：原文字符串相等；空白 SQL 不匹配。
     *
     * @param sessionId 必须和 register 时一致
     * @param sql       要匹配的 SQL 文本
     * @return 命中非终态 handle（如有）
     */
    public Optional<Entry> findInFlightBySql(String sessionId, String sql) {
        // A null sessionId or null SQL never matches anything; null and blank SQL are then
        // rejected together through normalizeSql.
        if (sessionId == null || sql == null) {
            return Optional.empty();
        }
        String key = normalizeSql(sql);
        if (key.isEmpty()) {
            return Optional.empty();
        }
        // Matching is exact text equality, so "SELECT 1" and "select 1" are different queries.
        // When several match, the earliest submitted non-terminal entry is returned.
        return listBySession(sessionId).stream()
                .filter(e -> !e.isTerminal())
                .filter(e -> key.equals(normalizeSql(e.sql)))
                .findFirst();
    }

    /**
     * SQL 规范化（复用检测用）—— null/空白归为空串，其余原样返回，不做 case/whitespace 折叠（防误匹配）。
     */
    static String normalizeSql(String sql) {
        // Collapses only null and blank input to an empty string, which callers treat as "no key".
        // Every other string is returned unchanged.
        return sql == null || sql.isBlank() ? "" : sql;
    }

    // ===========================================================================
    // 查询类
    // ===========================================================================

    /** 列出属于指定 session 的全部 handle（按 submittedAtMs 升序）。 */
    public List<Entry> listBySession(String sessionId) {
        // Each call scans every entry of every session and returns a new sorted list, so callers
        // can iterate it while the map changes.
        if (sessionId == null) {
            return Collections.emptyList();
        }
        return entries.values().stream()
                .filter(e -> sessionId.equals(e.sessionId))
                .sorted((a, b) -> Long.compare(a.submittedAtMs, b.submittedAtMs))
                .collect(Collectors.toList());
    }

    /** 该 session 是否还有未完成的异步 future。 */
    public boolean hasPending(String sessionId) {
        // True while any entry of the session is SUBMITTED or RUNNING.
        return listBySession(sessionId).stream().anyMatch(e -> !e.isTerminal());
    }

    /**
     * 该 session 是否还有 {@code surfaced=false} 的异步条目（含尚未终态的在途 future）。
     */
    public boolean hasUnsurfaced(String sessionId) {
        // Entries still in flight count too, because surfaced only becomes true when a drain picks
        // up a finished entry.
        return listBySession(sessionId).stream().anyMatch(e -> !e.surfaced);
    }

    /**
     * 所有含"已终态且未 surfaced"条目的 sessionId。
     */
    public Set<String> completedUnsurfacedSessionIds() {
        // Looks across all sessions, so a caller can find which sessions have finished results
        // waiting to be drained.
        return entries.values().stream()
                .filter(e -> e.isTerminal() && !e.surfaced)
                .map(Entry::getSessionId)
                .collect(Collectors.toSet());
    }

    /**
     * session 内**尚未终态**的 handle（仍在后台跑）。只读·不动 drain。
     */
    public List<Entry> listInFlight(String sessionId) {
        // Returns only non-terminal entries and, unlike a drain, changes no flags.
        return listBySession(sessionId).stream()
                .filter(e -> !e.isTerminal())
                .collect(Collectors.toList());
    }

    // ===========================================================================
    // surface：统一 drain 已 done 未 surfaced 的 handle
    // ===========================================================================

    /**
     * 找出该 session 内所有"已终态但尚未 surfaced"的 handle，标记为 surfaced 并返回。
     *
     * <p><b>语义</b>：原子化"消耗"—— 一旦返回给 caller，registry 即标 surfaced=true，下次该 session 调用
     * 不会再返回同一 handle，防止 push 重复。
     *
     * <p><b>不影响 pending entry</b>：未 done 的 future 不会被返回。
     *
     * @param sessionId session id
     * @return 已终态 + 未 surfaced 的 handle 列表（按 submittedAtMs 升序）
     */
    public List<Entry> drainCompletedUnsurfaced(String sessionId) {
        // With a predicate that accepts everything, every finished, unsurfaced entry of the
        // session is marked and returned.
        return drainCompletedUnsurfaced(sessionId, e -> true);
    }

    /**
     * drain 的条件版。{@code prepare} 返回 true 后才在 entry 锁内标 surfaced；
     * 返回 false 时 entry 保持未 surfaced，下轮可重试。
     */
    public List<Entry> drainCompletedUnsurfaced(String sessionId,
                                                Predicate<Entry> prepare) {
        // A null session drains nothing and marks nothing.
        if (sessionId == null) {
            return Collections.emptyList();
        }
        List<Entry> drained = new ArrayList<>();
        for (Entry e : listBySession(sessionId)) {
            // Entries that are not terminal are skipped without taking the lock; they can be
            // picked up by a later drain once their future finishes.
            if (!e.isTerminal()) {
                continue;
            }
            // The surfaced check, the prepare call and the flag write all happen under the entry
            // lock. When two threads drain the same session at once, only one of them returns a
            // given entry.
            synchronized (e) {
                if (e.surfaced) {
                    continue;
                }
                // A rejected entry stays unsurfaced and is offered again on the next drain. An
                // exception thrown by prepare leaves the loop, and entries already marked earlier
                // in the same call stay surfaced.
                if (!prepare.test(e)) {
                    continue;
                }
                e.surfaced = true;
                drained.add(e);
            }
        }
        return drained;
    }

    /** 在 entry 锁内替换已完成 handle 的结果；非 COMPLETED 时抛异常。 */
    public void replaceCompletedResult(Entry entry, Map<String, Object> result) {
        // Holds the same monitor as drain and bindOriginTurn, and checks status inside it, so only
        // results of COMPLETED entries are replaced.
        synchronized (entry) {
            if (entry.status != Status.COMPLETED) throw new IllegalStateException("Query is not completed");
            entry.result = result;
        }
    }

    /**
     * 把 Entry 结果描述成可注入 LLM 的观察文本（摘要 + 状态）。
     *
     * <p>包含 resultRef、instanceId、planStep、截断后的 SQL 与状态；总长超过 4000 字符时截断。
     */
    public static String describeResultForObservation(Entry e) {
        // Builds a header with resultRef when present, instanceId, and the plan step when set. It
        // then adds the shortened SQL and a status line. SUBMITTED and RUNNING entries get no
        // status line.
        if (e == null) {
            return "";
        }
        // SQL longer than 200 characters is cut to its first 200 and followed by an ellipsis. A
        // 250-character query keeps 200 characters plus the marker.
        String sqlAbbrev = e.sql == null ? "" :
                e.sql.length() > 200 ? e.sql.substring(0, 200) + "…" : e.sql;
        StringBuilder sb = new StringBuilder();
        sb.append("[异步查询结果]");
        // resultRef is read from the result map only; an entry without a result shows no
        // reference.
        if (e.result != null && e.result.get("resultRef") != null) {
            sb.append(" resultRef=").append(e.result.get("resultRef"));
        }
        sb.append(" instanceId=").append(e.instanceId);
        if (e.planStepId != null) {
            sb.append(" planStep=").append(e.planStepId);
        }
        sb.append('\n').append("SQL: ").append(sqlAbbrev).append('\n');
        if (e.status == Status.COMPLETED) {
            Map<String, Object> r = e.result;
            Object rowCount = r != null ? r.get("rowCount") : null;
            sb.append("状态: 完成");
            if (rowCount != null) {
                sb.append(",rowCount=").append(rowCount);
            }
            sb.append('\n');
            // The row preview is only built for COMPLETED entries that have a result map.
            String preview = r != null ? summarizeRows(r) : null;
            if (preview != null && !preview.isBlank()) {
                sb.append(preview);
            }
        } else if (e.status == Status.FAILED) {
            sb.append("状态: 失败");
            if (e.error != null) {
                sb.append(" — ").append(e.error);
            }
        } else if (e.status == Status.CANCELLED) {
            sb.append("状态: 已取消");
        }
        String out = sb.toString();
        // The cap applies to the whole text. A 4500-character description keeps its first 4000
        // characters, then the truncation note, so the output is slightly longer than 4000.
        return out.length() > 4000 ? out.substring(0, 4000) + "\n…[结果过长已截断,完整数据见对应 plan step]" : out;
    }

    /** 用前 20 行摘要结果，避免把全量数据塞进 prompt。 */
    private static String summarizeRows(Map<String, Object> result) {
        // Without a "rows" value of type List, or with an empty list, there is no preview, and the
        // caller then appends nothing.
        Object rowsObj = result.get("rows");
        if (!(rowsObj instanceof List<?> rows) || rows.isEmpty()) {
            return "";
        }
        // The header shows the number of rows actually printed. Example: 35 rows give the header
        // count 20 and exactly 20 row lines; 7 rows give 7.
        StringBuilder sb = new StringBuilder("前 ").append(Math.min(rows.size(), 20)).append(" 行:\n");
        int n = 0;
        for (Object row : rows) {
            // The post-increment check breaks on the 21st row, after 20 rows have been appended.
            if (n++ >= 20) {
                break;
            }
            sb.append(String.valueOf(row)).append('\n');
        }
        return sb.toString();
    }

    // ===========================================================================
    // await / cancel
    // ===========================================================================

    /**
     * 阻塞等待该 session 所有未终态 handle 完成（done/failed/cancelled）。
     *
     * @param sessionId 等待对象 session
     * @param timeoutMs 总超时
     * @return true=全部完成；false=超时
     */
    public boolean awaitAll(String sessionId, long timeoutMs) {
        // Only entries that are pending at this moment are awaited; ones registered afterwards are
        // not part of the wait.
        List<Entry> pending = listBySession(sessionId).stream()
                .filter(e -> !e.isTerminal())
                .toList();
        if (pending.isEmpty()) {
            return true;
        }
        log.info("[AsyncQueryRegistry] awaitAll sessionId={} pending={} timeoutMs={}",
                sessionId, pending.size(), timeoutMs);
        // allOf finishes only once every listed future has finished, normally or not, so failures
        // and cancellations end the wait too.
        CompletableFuture<Void> all = CompletableFuture.allOf(
                pending.stream().map(Entry::getFuture).toArray(CompletableFuture[]::new));
        try {
            // 超时返回 false
            all.get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            // The pending list is rebuilt for the log, because some of the original futures may
            // have finished during the wait.
            log.warn("[AsyncQueryRegistry] awaitAll 超时 sessionId={} pending={}",
                    sessionId, listBySession(sessionId).stream()
                            .filter(en -> !en.isTerminal()).map(Entry::getAsyncFutureId).toList());
            return false;
        } catch (Exception e) {
            // 其他异常（失败/取消/中断）：以是否仍有未终态 handle 判定
            return !hasPending(sessionId);
        }
    }

    /**
     * 取消该 session 所有 pending handle 的 future（调 cancel(true)）。
     *
     * <p>cancel 后完成监听会把 status 更新为 CANCELLED。
     *
     * @param sessionId session id
     * @return 实际成功 cancel 的 handle 数量
     */
    public int cancelAll(String sessionId) {
        // Takes a snapshot of the non-terminal entries. cancel returns false for a future that
        // finished in the meantime, so the count can be lower than pending.size(). For
        // CompletableFuture itself the interrupt flag has no effect; cancel completes the future
        // with CancellationException, which the listener maps to CANCELLED.
        List<Entry> pending = listBySession(sessionId).stream()
                .filter(e -> !e.isTerminal())
                .toList();
        int cancelled = 0;
        for (Entry e : pending) {
            if (e.future.cancel(true)) {
                cancelled++;
            }
        }
        log.info("[AsyncQueryRegistry] cancelAll sessionId={} cancelled={}/{}",
                sessionId, cancelled, pending.size());
        return cancelled;
    }

    /** 不带清理回调的 {@link #cleanupSession(String, Runnable)}。 */
    public int cleanupSession(String sessionId) {
        // Runs the full cleanup with a callback that does nothing.
        return cleanupSession(sessionId, () -> {});
    }

    /**
     * 主动销毁 session 的收口 —— 先 {@link #cancelAll} 停掉仍 in-flight 的查询，
     * 再钉住待删 entry（已终态，且非 COMPLETED、已 surfaced 或结果不可发布），
     * 然后执行 {@code beforeRemoval}，最后只移除钉住的 entry。
     *
     * @param sessionId  待收口 session
     * @param beforeRemoval  entry 移除前的清理回调；在 cancel 后、entry 移除前运行
     * @return 移除条数
     */
    public int cleanupSession(String sessionId, Runnable beforeRemoval) {
        // Steps, in order: cancel all in-flight queries, pin the ids to remove, run the callback,
        // then remove only the pinned ids. Terminal entries are pinned unless they are COMPLETED,
        // unsurfaced and hold a result that SessionManager.isPublishableQueryResult accepts. Those
        // stay in the map so they can still be delivered. Entries still non-terminal at pin time
        // are kept as well.
        if (sessionId == null) {
            return 0;
        }
        // 1) 取消 in-flight
        cancelAll(sessionId);
        // 2) 先钉住待删集合，再跑 beforeRemoval，最后精确删掉它们：
        //    beforeRemoval 期间新注册的 entry 不会被误删
        List<String> ids = entries.values().stream()
                .filter(e -> sessionId.equals(e.sessionId))
                .filter(Entry::isTerminal)
                .filter(e -> e.status != Status.COMPLETED
                        || e.surfaced
                        || !SessionManager.isPublishableQueryResult(e.result))
                .map(Entry::getAsyncFutureId)
                .collect(Collectors.toList());
        // 3) entry 移除之前的清理回调
        beforeRemoval.run();
        // 4) 只删钉住的 entry；未 surfaced 且结果可发布的 COMPLETED 保留
        for (String id : ids) {
            // Only pinned ids are removed, so anything registered or restored during beforeRemoval
            // survives.
            entries.remove(id);
        }
        log.info("[AsyncQueryRegistry] cleanupSession sessionId={} removed={}", sessionId, ids.size());
        // Returns the number of ids pinned in step 2.
        return ids.size();
    }

    /** 当前 registry 总条数（含跨 session）。 */
    public int size() {
        // Counts entries of all sessions together.
        return entries.size();
    }

    // ===========================================================================
    // 快照持久化支持
    // ===========================================================================

    /**
     * 导出指定 session 下所有 entry 的当前状态（终态 + 非终态）供持久化。
     *
     * <p>字段覆盖：asyncFutureId/sessionId/planStepId/instanceId/connectionId/sql/toolCallId/originTurnId/
     * planStepIndex/submittedAtMs/status/completedAtMs/surfaced/result/error。future 引用本身不导出。
     *
     * @param sessionId 待导出的 session id
     * @return {sessionId, entries}（LinkedHashMap 保证序列化稳定顺序）
     */
    public Map<String, Object> snapshot(String sessionId) {
        // A null session still yields the same two keys, with a null id and an empty list.
        Map<String, Object> snap = new java.util.LinkedHashMap<>();
        if (sessionId == null) {
            snap.put("sessionId", null);
            snap.put("entries", Collections.emptyList());
            return snap;
        }
        List<Map<String, Object>> entriesData = new ArrayList<>();
        for (Entry e : listBySession(sessionId)) {
            // Optional fields are left out when null. The future object is never exported, only
            // its state.
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("asyncFutureId", e.asyncFutureId);
            m.put("sessionId", e.sessionId);
            m.put("planStepId", e.planStepId);
            m.put("instanceId", e.instanceId);
            m.put("connectionId", e.connectionId);
            m.put("sql", e.sql);
            if (e.toolCallId != null) {
                m.put("toolCallId", e.toolCallId);
            }
            if (e.originTurnId != null) {
                m.put("originTurnId", e.originTurnId);
            }
            if (e.planStepIndex != null) {
                m.put("planStepIndex", e.planStepIndex);
            }
            m.put("submittedAtMs", e.submittedAtMs);
            m.put("status", e.status.name());
            m.put("completedAtMs", e.completedAtMs);
            m.put("surfaced", e.surfaced);
            if (e.result != null) {
                // The result map is copied at top level only; nested values such as row lists are
                // shared with the live entry.
                m.put("result", new java.util.LinkedHashMap<>(e.result));
            }
            if (e.error != null) {
                m.put("error", e.error);
            }
            entriesData.add(m);
        }
        snap.put("sessionId", sessionId);
        snap.put("entries", entriesData);
        return snap;
    }

    /**
     * 从快照恢复 entry。
     *
     * <p>恢复语义：
     * <ul>
     *   <li>终态 entry（COMPLETED/FAILED/CANCELLED）→ 重建 status/result/error，future 为
     *       已终态 placeholder（不实际跑）；</li>
     *   <li>非终态 entry（SUBMITTED/RUNNING）→ 保留原状态，给新建的 future 挂完成监听。</li>
     * </ul>
     *
     * <p>同 id 已存在则覆盖。
     *
     * @param sessionId 新 session id
     * @param snapshot  snapshot() 输出（同结构）
     * @return 恢复的 entry 数量
     */
    public int restore(String sessionId, Map<String, Object> snapshot) {
        // Entries are rebuilt under the sessionId passed here; any sessionId recorded inside the
        // snapshot is ignored.
        if (sessionId == null || snapshot == null) {
            return 0;
        }
        Object entriesObj = snapshot.get("entries");
        // A missing, non-list or empty entries value restores nothing.
        if (!(entriesObj instanceof List<?> entriesList) || entriesList.isEmpty()) {
            return 0;
        }
        int restored = 0;
        for (Object item : entriesList) {
            // Items that are not maps, or that have no usable id, are skipped without being
            // counted.
            if (!(item instanceof Map<?, ?> raw)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) raw;
            // These casts require String values. Any other type throws ClassCastException and ends
            // the restore, and entries already put by this call remain in the map.
            String asyncFutureId = (String) m.get("asyncFutureId");
            if (asyncFutureId == null || asyncFutureId.isBlank()) {
                continue;
            }
            String planStepId = (String) m.get("planStepId");
            String instanceId = (String) m.get("instanceId");
            String connectionId = (String) m.get("connectionId");
            String sql = (String) m.get("sql");
            String toolCallId = (String) m.get("toolCallId");
            // Any Number is accepted, since deserializers may produce Integer, Long or Double; it
            // is narrowed with intValue.
            Integer planStepIndex = m.get("planStepIndex") instanceof Number n ? n.intValue() : null;
            Object subRaw = m.get("submittedAtMs");
            // A missing or non-numeric submit time falls back to the current time, which moves
            // that entry to the end of the submit order.
            long submittedAtMs = subRaw instanceof Number n1 ? n1.longValue() : System.currentTimeMillis();
            // A missing key yields "SUBMITTED". A key present with a null value makes valueOf
            // throw, and so does an unknown name; both are caught below and become SUBMITTED.
            String statusName = (String) m.getOrDefault("status", Status.SUBMITTED.name());
            Status status;
            try {
                status = Status.valueOf(statusName);
            } catch (Exception ex) {
                status = Status.SUBMITTED;
            }
            Object cmpRaw = m.get("completedAtMs");
            // A missing value becomes 0, so the restored entry reports no duration.
            long completedAtMs = cmpRaw instanceof Number n2 ? n2.longValue() : 0L;
            @SuppressWarnings("unchecked")
            Map<String, Object> result = m.get("result") instanceof Map<?, ?> rmap
                    ? new java.util.LinkedHashMap<>((Map<String, Object>) rmap) : null;
            String error = (String) m.get("error");

            // 终态用 placeholder future 表示已完结；非终态保持未完成
            CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
            switch (status) {
                // When a COMPLETED entry has no stored result, the placeholder future holds
                // {success:true, restored:true}, but the entry's own result field stays null.
                case COMPLETED -> future.complete(result != null ? result :
                        Map.of("success", true, "restored", true));
                case FAILED -> {
                    Map<String, Object> failed = new java.util.LinkedHashMap<>();
                    failed.put("success", false);
                    if (error != null) {
                        failed.put("error", error);
                    }
                    failed.put("restored", true);
                    future.complete(failed);
                }
                // Cancelling the placeholder makes it finish with CancellationException, matching
                // how a live cancellation looks.
                case CANCELLED -> future.cancel(true);
                default -> {
                    // SUBMITTED / RUNNING：future 保持未完成
                }
            }

            // The restore constructor sets status directly. No listener is attached to terminal
            // entries, so their restored completedAtMs and error are not overwritten.
            Entry entry = new Entry(asyncFutureId, sessionId, planStepId, instanceId, connectionId,
                    sql, toolCallId, planStepIndex, submittedAtMs, status, result, error, completedAtMs, future);
            // Only a stored Boolean true restores surfaced; anything else leaves the entry
            // drainable again.
            entry.surfaced = Boolean.TRUE.equals(m.get("surfaced"));
            entry.originTurnId = m.get("originTurnId") instanceof String tid ? tid : null;
            // An existing entry with the same id is replaced.
            entries.put(asyncFutureId, entry);
            // 非终态（SUBMITTED/RUNNING）→ 挂完成监听
            if (status == Status.SUBMITTED || status == Status.RUNNING) {
                // The new future stays incomplete until something completes or cancels it through
                // getFuture, such as cancelAll; the listener then moves the entry to its terminal
                // status.
                trackCompletion(entry);
            }
            restored++;
        }
        log.info("[AsyncQueryRegistry] restore sessionId={} restored={} entries", sessionId, restored);
        return restored;
    }

    // ===========================================================================
    // 观测接口
    // ===========================================================================

    /**
     * 列出指定 session 当下所有 async 的"事件视图"。
     *
     * @param sessionId session id
     * @return async future 进度列表（含状态、时间戳、错误），按提交顺序
     */
    public List<Map<String, Object>> describeSession(String sessionId) {
        // Returns one event map per entry, in submit order; an unknown or null session gives an
        // empty list.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Entry e : listBySession(sessionId)) {
            out.add(e.toEventPayload());
        }
        return out;
    }

    // ===========================================================================
    // plan 同步：把 registry 的异步状态写回 plan step
    // ===========================================================================

    /**
     * 把 registry 内 entry 的状态同步到 context plan 中绑定了 asyncFutureId 的 async step。
     *
     * <ul>
     *   <li>step 的 asyncStatus 更新为 entry status 的小写名；</li>
     *   <li>COMPLETED → step 补 result（如缺）并置 completed；</li>
     *   <li>FAILED → step 补 error（如缺）并置 failed；</li>
     *   <li>CANCELLED → step 若既非 skipped 也非 failed 则置 skipped。</li>
     * </ul>
     *
     * @return step status 被更新的数量
     */
    public int syncToPlan(AgentContext context) {
        // A context without a plan or steps, or without a session id, changes nothing and returns
        // 0.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return 0;
        }
        String sessionId = context.getSessionId();
        if (sessionId == null) {
            return 0;
        }
        int synced = 0;
        for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
            // Only async steps that carry an asyncFutureId are synced.
            if (!step.isAsync()) {
                continue;
            }
            String fid = step.getAsyncFutureId();
            if (fid == null) {
                continue;
            }
            // Looks the id up directly, without checking that the entry belongs to this context's
            // session.
            Entry e = entries.get(fid);
            if (e == null) {
                log.debug("[AsyncQueryRegistry] syncToPlan: planStep {} 的 asyncFutureId={} 未在 registry 命中（可能已 cleanup）",
                        step.getId(), fid);
                continue;
            }
            String prevAsync = step.getAsyncStatus();
            // The step's asyncStatus mirrors the entry status in lower case, for example COMPLETED
            // becomes "completed". It is updated even while the query is still running.
            String newAsync = e.status.name().toLowerCase();
            if (!Objects.equals(prevAsync, newAsync)) {
                step.setAsyncStatus(newAsync);
            }
            if (!e.isTerminal()) {
                continue;
            }
            if (e.status == Status.COMPLETED) {
                // An existing step result is never overwritten; the entry result only fills an
                // empty one.
                if (step.getResult() == null && e.result != null) {
                    step.setResult(e.result);
                }
                // Only status changes are counted. A step already marked "completed" can still get
                // its result filled without raising the count.
                if (!"completed".equals(step.getStatus())) {
                    step.setStatus("completed");
                    synced++;
                }
                continue;
            }
            if (e.status == Status.FAILED) {
                if (e.error != null && step.getError() == null) {
                    step.setError(e.error);
                }
                if (!"failed".equals(step.getStatus())) {
                    step.setStatus("failed");
                    synced++;
                }
                continue;
            }
            // A CANCELLED entry marks its step "skipped" unless the step is already "skipped" or
            // "failed".
            if (e.status == Status.CANCELLED && !"skipped".equals(step.getStatus())
                    && !"failed".equals(step.getStatus())) {
                step.setStatus("skipped");
                synced++;
            }
        }
        if (synced > 0) {
            log.info("[AsyncQueryRegistry] syncToPlan sessionId={} updated={} steps", sessionId, synced);
        }
        // The returned count covers only changes to step status, not changes to asyncStatus,
        // result or error.
        return synced;
    }

}

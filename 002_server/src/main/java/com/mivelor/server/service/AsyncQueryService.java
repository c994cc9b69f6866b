/*
 * Turns an already submitted ODPS instance into a CompletableFuture by polling its status on a
 * scheduler instead of blocking a caller thread. executeQueryAsync schedules a once-a-second
 * status check and a one-shot timeout task that both act on the same future. Whichever completes
 * the future first wins, and a completion hook then cancels both tasks. submitAndExecute submits
 * the SQL through QueryService, picks the timeout and whether a Logview URL is produced, then
 * chains a history save onto success and logging onto failure. The scheduler is either injected
 * and left to its owner, or built by the protected constructor, in which case shutdown stops it.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.QueryResultDTO;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 异步查询服务
 * 使用 CompletableFuture 实现非阻塞的查询状态轮询和结果提取
 */
@Service
public class AsyncQueryService {

    private static final Logger log = LoggerFactory.getLogger(AsyncQueryService.class);

    /** 最大轮询时间（秒） */
    private static final int MAX_POLLING_TIME = 300;

    /** Logview 生成阈值（秒）- 总超时时间达到此值时启用 Logview 生成 */
    private static final int LOGVIEW_THRESHOLD = 300;

    private final QueryService queryService;

    /** 定时任务调度器（用于状态检查） */
    private final ScheduledExecutorService scheduler;

    /**
     * True only when the protected constructor built the scheduler itself; shutdown checks it so
     * an injected, shared executor is not stopped here.
     */
    private final boolean ownsScheduler;

    @Autowired
    public AsyncQueryService(QueryService queryService,
                             @Qualifier("queryPollingExecutor") ScheduledExecutorService scheduler) {
        this.queryService = queryService;
        this.scheduler = scheduler;
        this.ownsScheduler = false;
    }

    /**
     * Creates a private single-thread scheduler instead of taking the injected one, so callers of
     * this constructor need to call shutdown to release that thread.
     */
    protected AsyncQueryService(QueryService queryService) {
        this.queryService = queryService;
        this.scheduler = Executors.newScheduledThreadPool(1, r -> new Thread(r, "query-status-checker-test"));
        this.ownsScheduler = true;
    }

    /**
     * 异步执行查询（非阻塞）
     *
     * @param odps MaxCompute ODPS 客户端
     * @param instanceId 任务实例 ID
     * @param sql 原始 SQL 语句
     * @param timeoutSeconds 超时时间（秒）
     * @return CompletableFuture<QueryResultDTO> 异步结果
     */
    public CompletableFuture<QueryResultDTO> executeQueryAsync(Odps odps, String instanceId, String sql,
                                                               long timeoutSeconds) {
        // Delegates with Logview generation off, so only status polling and the timeout apply.
        return executeQueryAsync(odps, instanceId, sql, timeoutSeconds, false);
    }

    /**
     * 异步执行查询（非阻塞）
     *
     * @param odps MaxCompute ODPS 客户端
     * @param instanceId 任务实例 ID
     * @param sql 原始 SQL 语句
     * @param timeoutSeconds 超时时间（秒）
     * @param enableLogviewFallback 是否启用 Logview 生成（超过阈值时生成 Logview URL）
     * @return CompletableFuture<QueryResultDTO> 异步结果
     */
    public CompletableFuture<QueryResultDTO> executeQueryAsync(Odps odps, String instanceId, String sql,
                                                               long timeoutSeconds, boolean enableLogviewFallback) {
        CompletableFuture<QueryResultDTO> future = new CompletableFuture<>();
        long startTime = System.currentTimeMillis();
        // One-element arrays let the lambdas below read and write values that must be effectively
        // final; the task handles are filled in only after the lambdas are created.
        @SuppressWarnings("unchecked")
        ScheduledFuture<?>[] scheduledCheckRef = new ScheduledFuture[1];
        @SuppressWarnings("unchecked")
        ScheduledFuture<?>[] timeoutTaskRef = new ScheduledFuture[1];
        boolean[] logviewGenerated = {false};  // 标记是否已生成 Logview

        // Registered before scheduling so any completion, whether success, failure or timeout,
        // cancels both tasks; a handle that is still null is tolerated by cancelScheduledTask.
        future.whenComplete((ignored, throwable) -> {
            cancelScheduledTask(scheduledCheckRef[0]);
            cancelScheduledTask(timeoutTaskRef[0]);
        });

        // 定时检查任务
        scheduledCheckRef[0] = scheduler.scheduleAtFixedRate(() -> {
            try {
                // Whole seconds since the call, truncated by integer division, so a check at 299.9
                // s still counts as 299.
                long elapsed = (System.currentTimeMillis() - startTime) / 1000;

                // 检查是否需要生成 Logview（超过阈值且尚未生成）
                if (enableLogviewFallback && elapsed >= LOGVIEW_THRESHOLD && !logviewGenerated[0]) {
                    // The flag is set before generating, so the URL is attempted at most once even
                    // if generation yields null; an exception from it reaches the catch below and
                    // fails the query.
                    logviewGenerated[0] = true;
                    String logviewUrl = queryService.generateLogviewUrl(odps, instanceId);
                    if (logviewUrl != null) {
                        log.info("查询超过5分钟未完成，生成 Logview URL: instanceId={}", instanceId);
                        // 更新历史记录的 Logview URL
                        queryService.updateHistoryLogview(instanceId, logviewUrl);
                    }
                }

                InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);
                String statusStr = status.getStatus();

                log.debug("查询状态检查：instanceId={}, status={}, elapsed={}s",
                        instanceId, statusStr, elapsed);

                // Only a terminated instance resolves the future; any other status leaves it
                // pending for the next one-second tick or for the timeout task.
                if ("TERMINATED".equalsIgnoreCase(statusStr) || "Terminated".equals(statusStr)) {
                    String terminationStatus = status.getTerminationStatus();

                    // Failed and Cancelled map to different exception types; any other termination
                    // status counts as success, and the result is fetched on this scheduler
                    // thread.
                    if ("Failed".equals(terminationStatus)) {
                        future.completeExceptionally(new RuntimeException("查询执行失败"));
                    } else if ("Cancelled".equals(terminationStatus)) {
                        future.completeExceptionally(new CancellationException("查询已被取消"));
                    } else {
                        log.info("查询完成：instanceId={}, elapsed={}s", instanceId, elapsed);
                        // 获取查询结果
                        QueryResultDTO result = queryService.getQueryResult(odps, instanceId);
                        future.complete(result);
                    }
                }
            } catch (Exception e) {
                log.error("查询状态检查异常：instanceId={}", instanceId, e);
                // Any error in a check completes the future exceptionally, which through the
                // whenComplete hook also stops further checks.
                future.completeExceptionally(e);
            }
        }, 1, 1, TimeUnit.SECONDS);

        // 超时处理（直接超过 timeoutSeconds 就算超时）
        timeoutTaskRef[0] = scheduler.schedule(() -> {
            // Fires once after timeoutSeconds; if a status check already completed the future,
            // this does nothing.
            if (!future.isDone()) {
                log.warn("查询超时：instanceId={}, timeout={}s", instanceId, timeoutSeconds);
                future.completeExceptionally(new TimeoutException("查询超时：" + timeoutSeconds + "秒"));
            }
        }, timeoutSeconds, TimeUnit.SECONDS);

        return future;
    }

    /**
     * 异步提交并执行查询（完整流程）
     *
     * @param odps MaxCompute ODPS 客户端
     * @param sql SQL 查询语句
     * @param project 项目名称
     * @param timeoutSeconds 超时时间（秒），<=0 使用默认值
     * @return CompletableFuture<QueryResultDTO> 异步结果
     */
    public CompletableFuture<QueryResultDTO> submitAndExecute(Odps odps, String sql, String project, long timeoutSeconds) {
        // A non-positive timeout falls back to 300 s. The Logview threshold is also 300, so the
        // default turns Logview on, while a timeout of 120 s leaves it off.
        long actualTimeout = timeoutSeconds > 0 ? timeoutSeconds : MAX_POLLING_TIME;

        // 超过阈值时启用 Logview 生成
        boolean enableLogview = actualTimeout >= LOGVIEW_THRESHOLD;

        // 1. 提交 SQL
        String instanceId = queryService.submitSQL(odps, sql, project);
        // The instance ID comes from a synchronous submit on the caller's thread, so a submission
        // failure is thrown from this method rather than through the returned future.
        log.info("SQL 提交成功：instanceId={}, project={}", instanceId, project);

        // 2. 异步执行查询
        return executeQueryAsync(odps, instanceId, sql, actualTimeout, enableLogview)
                .thenApply(result -> {
                    // 3. 保存历史记录（异步）
                    CompletableFuture.runAsync(() -> {
                        try {
                            // Runs on the common pool through runAsync and is not awaited, so the
                            // result is returned before the history save finishes, and a save
                            // failure is only logged.
                            queryService.saveHistoryResult(instanceId, sql, null);
                        } catch (Exception e) {
                            log.warn("保存查询历史失败：{}", e.getMessage());
                        }
                    });
                    return result;
                })
                .exceptionally(ex -> {
                    // Logs, then rethrows wrapped in CompletionException so dependent stages still
                    // see the failure instead of a null result.
                    log.error("异步查询失败：instanceId={}, error={}", instanceId, ex.getMessage());
                    throw new CompletionException(ex);
                });
    }

    /**
     * 关闭自建的调度器（注入的调度器不在此关闭）
     */
    public void shutdown() {
        // Injected schedulers belong to their provider and are left running.
        if (!ownsScheduler) {
            return;
        }
        scheduler.shutdown();
        try {
            // Gives running checks five seconds to end before forcing cancellation; on interrupt
            // it forces shutdown and restores the thread's interrupt flag.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void cancelScheduledTask(ScheduledFuture<?> task) {
        // Skips null handles (task not yet scheduled) and tasks that have already finished;
        // cancel(true) may interrupt a run in progress.
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
    }
}

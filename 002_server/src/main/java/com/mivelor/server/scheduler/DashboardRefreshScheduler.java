/*
 * Keeps one cron-driven refresh job per dashboard on the userScheduledTaskScheduler pool, storing
 * each job's future in futures keyed by dashboard id. At startup init registers every dashboard
 * that findAllWithCron returns. After that, onScheduleChanged and onDashboardRemoved replace or
 * drop a single job. Each fired job calls dataService.refreshAll for its dashboard id, and
 * shutdown cancels whatever jobs remain.
 */
package com.mivelor.server.scheduler;

import com.mivelor.server.entity.Dashboard;
import com.mivelor.server.repository.DashboardRepository;
import com.mivelor.server.service.DashboardService;
import com.mivelor.server.service.dashboard.DashboardDataService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * 看板定时刷新调度器 <p>
 *
 * 管理看板的 refresh_cron 定时任务，每个看板独立注册/注销 <p>
 *
 * 依赖 {@code userScheduledTaskScheduler} 线程池 <p>
 *
 * futures 使用 ConcurrentHashMap 保证线程安全
 */
@Component
@DependsOn("databaseConfig")
public class DashboardRefreshScheduler implements DashboardService.DashboardScheduleSync {

    private static final Logger log = LoggerFactory.getLogger(DashboardRefreshScheduler.class);

    private final TaskScheduler scheduler;
    private final DashboardRepository repository;
    private final DashboardDataService dataService;

    private final ConcurrentHashMap<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();

    public DashboardRefreshScheduler(
            @Qualifier("userScheduledTaskScheduler") TaskScheduler scheduler,
            DashboardRepository repository,
            DashboardDataService dataService) {
        this.scheduler = scheduler;
        this.repository = repository;
        this.dataService = dataService;
    }

    /**
     * Runs once after injection. A failing repository scan is only logged, so the application
     * still starts with no dashboard jobs. The logged count covers only dashboards whose
     * registration succeeded.
     */
    @PostConstruct
    public void init() {
        try {
            var dashboards = repository.findAllWithCron();
            for (Dashboard d : dashboards) {
                register(d.getId(), d.getRefreshCron());
            }
            log.info("[DashboardRefreshScheduler] 启动注册 {} 个定时看板", futures.size());
        } catch (Exception e) {
            log.warn("[DashboardRefreshScheduler] 启动扫表失败: {}", e.getMessage());
        }
    }

    @PreDestroy
    public void shutdown() {
        // cancel(false) lets a refresh that is already running finish instead of interrupting it.
        futures.values().forEach(f -> f.cancel(false));
        futures.clear();
    }

    @Override
    public void onScheduleChanged(String dashboardId, String cron) {
        register(dashboardId, cron);
    }

    @Override
    public void onDashboardRemoved(String dashboardId) {
        cancel(dashboardId);
    }

    /**
     * Cancelling first makes every call a replace, so re-registering an id never leaves two jobs,
     * and a null or blank cron simply unregisters. The old job is gone before the new cron is
     * parsed, so an invalid cron leaves the dashboard with no job; the error is logged, not
     * thrown. This and cancel are both synchronized on the instance, and the nested cancel call
     * reuses the held lock.
     */
    private synchronized void register(String dashboardId, String cron) {
        cancel(dashboardId);
        if (cron == null || cron.isBlank()) return;

        try {
            String normalized = DashboardService.normalizeCron(cron);
            ScheduledFuture<?> future = scheduler.schedule(() -> {
                // Catching here turns a failed refresh into a warning tagged with this dashboard's
                // id instead of letting the exception leave the scheduled task.
                try {
                    dataService.refreshAll(dashboardId);
                } catch (Exception e) {
                    log.warn("[DashboardRefreshScheduler] 定时刷新失败 dash={}: {}", dashboardId, e.getMessage());
                }
            }, new CronTrigger(normalized));
            // Only a non-null future is recorded, so futures holds just the jobs that were
            // actually scheduled.
            if (future != null) {
                futures.put(dashboardId, future);
                log.info("[DashboardRefreshScheduler] 注册定时刷新 dash={} cron={}", dashboardId, cron);
            }
        } catch (Exception e) {
            log.warn("[DashboardRefreshScheduler] 注册 cron 失败 dash={} cron={}: {}",
                    dashboardId, cron, e.getMessage());
        }
    }

    private synchronized void cancel(String dashboardId) {
        ScheduledFuture<?> future = futures.remove(dashboardId);
        if (future != null) {
            future.cancel(false);
            log.info("[DashboardRefreshScheduler] 注销定时刷新 dash={}", dashboardId);
        }
    }
}
